/*
 * Reads a <hidden> element listing parts, actions, accelerators, commands, properties and
 * opened-document hooks by name, and optionally merges that list into the base layout's hidden
 * list. Each child element only adds a typed HiddenRef; the named specs are looked up in the sets
 * of GUISpec when createHidden runs. When parsing ends, the refs are frozen into an array and the
 * result is installed on the enclosing LayoutSpec.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;

final class Hidden extends GUIItemSpec implements MergeList {
    // <hidden>
    // --------------------------------------------------------------------

    public HiddenRef[] refs;

    private ArrayList<HiddenRef> refList;

    /**
     * Set from the attributes of the <hidden> element and replaced by an <insert> child; when it
     * ends up null, the list stands alone and no merge happens.
     */
    private MergeSpec mergeSpec;

    @Override
    public void startElement(String localName, Attributes attributes,
            GUISpec guiSpec) {
        if ("hidden".equals(localName)) {
            if (systemId == null) {
                recordLocation(guiSpec);

                refList = new ArrayList<HiddenRef>();
                mergeSpec = MergeSpec.fromAttributes(attributes);
            } else {
                unknownChildElement(localName, guiSpec);
            }
        } else if ("part".equals(localName)) {
            // Every child kind requires a valid name token; without one, an error is recorded at
            // the current position and no ref is added.
            String name = getNMTOKEN(attributes, "name", null);
            if (name == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addRef(new HiddenRef(HiddenRef.Type.PART, name));
        } else if ("action".equals(localName)) {
            String name = getNMTOKEN(attributes, "name", null);
            if (name == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addRef(new HiddenRef(HiddenRef.Type.ACTION, name));
        } else if ("accelerator".equals(localName)) {
            String name = getNMTOKEN(attributes, "name", null);
            if (name == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addRef(new HiddenRef(HiddenRef.Type.ACCELERATOR, name));
        } else if ("command".equals(localName)) {
            String name = getNMTOKEN(attributes, "name", null);
            if (name == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addRef(new HiddenRef(HiddenRef.Type.COMMAND, name));
        } else if ("property".equals(localName)) {
            String name = getNMTOKEN(attributes, "name", null);
            if (name == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addRef(new HiddenRef(HiddenRef.Type.PROPERTY, name));
        } else if ("openedDocumentHook".equals(localName)) {
            String name = getNMTOKEN(attributes, "name", null);
            if (name == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addRef(new HiddenRef(HiddenRef.Type.OPENED_DOCUMENT_HOOK,
                        name));
        } else if ("insert".equals(localName)) {
            // The insert point is the number of refs read so far: <part name="a"/><insert/><action
            // name="b"/> gives position 1.
            mergeSpec = new MergeSpec(refList.size());
        } else {
            unknownChildElement(localName, guiSpec);
        }
    }

    private void addRef(HiddenRef ref) {
        // Duplicates are judged on type and name together, so an action and an accelerator with
        // the same name are both kept.
        if (!refList.contains(ref))
            refList.add(ref);
    }

    @Override
    public void endElement(String localName, char[] chars, int len,
            GUISpec guiSpec) {
        // Closing tags of the known children need no handling; only </hidden> finishes the spec.
        if ("hidden".equals(localName)) {
            guiSpec.popLoader();

            refs = new HiddenRef[refList.size()];
            refList.toArray(refs);
            refList = null;

            // Merging needs a base layout that already has a hidden list, plus a merge spec;
            // otherwise this list is used as read.
            if (guiSpec.layout != null) {
                Hidden base = guiSpec.layout.hidden;
                if (base != null) {
                    if (mergeSpec != null)
                        merge(base, guiSpec);
                }
            }

            LayoutSpec loader = (LayoutSpec) guiSpec.topLoader();
            // The merge flag is set whenever a merge spec exists, even if no base was there to
            // merge with.
            if (mergeSpec != null)
                loader.merge = true;
            loader.hidden = this;
        }
    }

    private void merge(Hidden base, GUISpec guiSpec) {
        // Without a defined insert point, the refs read from this element are replaced wholesale
        // by a copy of the base refs.
        if (!mergeSpec.checkIfDefined()) {
            // All base.refs are used.
            refs = base.refs.clone();
            return;
        }

        HiddenRef[] a = refs;
        // The base array is cloned because list and createHidden sort refs in place, which would
        // otherwise reorder the base too.
        refs = base.refs.clone();

        // This object now holds the base copy and receives the locally read refs through
        // MergeSpec, with problems going to errorList.
        mergeSpec.merge(false, this, a, guiSpec.errorList, this);
    }

    // MergeList.
    // --------------------------------------------------------------------

    @Override
    public MergeItem[] getMergeItems() {
        return refs;
    }

    @Override
    public void setMergeItems(MergeItem[] value) {
        refs = (HiddenRef[]) value;
    }

    // Listing
    // --------------------------------------------------------------------

    @Override
    public void list(PrintWriter out) {
        // Sorts refs in place by type, then name, before printing each as a tab, two asterisks,
        // the type word and the name.
        if (refs.length > 1)
            Arrays.sort(refs);

        out.println("hidden:");
        for (HiddenRef ref : refs) {
            out.print("\t** ");

            out.print(ref.type);
            out.print(' ');
            out.println(ref.name);
        }
    }

    // Creation
    // --------------------------------------------------------------------

    public void createHidden(GUISpec guiSpec, App app) {
        // Sorting fixes the creation order: by type in enum order (commands, properties, hooks,
        // parts, actions, accelerators), then alphabetically by name within each type.
        if (refs.length > 1)
            Arrays.sort(refs);

        for (HiddenRef ref : refs) {
            switch (ref.type) {
            case ACTION:
            case ACCELERATOR: {
                ActionSpec spec = (ActionSpec) guiSpec.actionSet.get(ref.name);
                if (spec == null) {
                    // A name missing from the matching set is reported against this spec, and
                    // processing continues with the next ref.
                    componentNotDefined("action", ref.name, guiSpec);
                } else {
                    AppAction action = spec.createAction(guiSpec, app);
                    if (action != null) {
                        // An action ref clears the created action's accelerator; an accelerator
                        // ref leaves it set.
                        if (ref.type != HiddenRef.Type.ACCELERATOR)
                            action.setAccelerator(null);
                    }
                }
                break;
            }

            case PART: {
                PartSpec spec = (PartSpec) guiSpec.partSet.get(ref.name);
                if (spec == null) {
                    componentNotDefined("part", ref.name, guiSpec);
                } else {
                    spec.createPart(guiSpec, app);
                }
                break;
            }

            case PROPERTY: {
                PropertySpec spec = (PropertySpec) guiSpec.propertySet
                        .get(ref.name);
                if (spec == null) {
                    componentNotDefined("property", ref.name, guiSpec);
                } else {
                    spec.createProperty(guiSpec, app);
                }
                break;
            }

            case OPENED_DOCUMENT_HOOK: {
                OpenedDocumentHookSpec spec = (OpenedDocumentHookSpec) guiSpec.openedDocumentHookSet
                        .get(ref.name);
                if (spec == null) {
                    componentNotDefined("openedDocumentHook", ref.name, guiSpec);
                } else {
                    spec.createOpenedDocumentHook(guiSpec, app);
                }
                break;
            }

            case COMMAND: {
                CommandSpec spec = (CommandSpec) guiSpec.commandSet
                        .get(ref.name);
                if (spec == null) {
                    componentNotDefined("command", ref.name, guiSpec);
                } else {
                    spec.createCommand(guiSpec, app);
                }
                break;
            }

            default:
                break;
            }
        }
    }
}
