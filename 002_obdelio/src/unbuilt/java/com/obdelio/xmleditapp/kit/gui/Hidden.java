/*
 * Parses a hidden element that lists parts, actions, accelerators, commands, properties and
 * opened-document hooks by name, and later instantiates each through the loader's spec sets. Child
 * tags add distinct HiddenRef entries to refList. The end tag freezes them into refs and may merge
 * the layout's inherited hidden list at an insert point. The result is stored in the enclosing
 * LayoutSpec, and createHidden then looks up and creates each reference.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.AppAction;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;

/*package*/ 
final class Hidden extends GUIItemSpec
{
    public Hidden()
    {
    }
    
    @Override
    public void startElement(String identifier, Attributes attrs, 
                             GUISpec loader)
    {
        if ("hidden".equals(identifier)) {
            if (this.systemId == null) {
                this.recordLocation(loader);
                this.refList = new ArrayList<HiddenRef>();
                // An insert attribute names a position, as a String, where this list's refs go
                // inside the inherited list.
                this.insertPos = getNonEmptyToken(attrs, "insert", null);
            } else {
                this.unknownChildElement(identifier, loader);
            }
        } else if ("part".equals(identifier)) {
            // Each reference tag needs a valid NMTOKEN name; a missing or invalid name is reported
            // and the tag adds nothing.
            String name = getNMTOKEN(attrs, "name", null);
            if (name == null) {
                this.missingOrInvalidAttribute("name", loader);
            } else {
                this.addRef(new HiddenRef(HiddenRef.Type.PART, name));
            }
        } else if ("action".equals(identifier)) {
            String name = getNMTOKEN(attrs, "name", null);
            if (name == null) {
                this.missingOrInvalidAttribute("name", loader);
            } else {
                this.addRef(new HiddenRef(HiddenRef.Type.ACTION, name));
            }
        } else if ("accelerator".equals(identifier)) {
            String name = getNMTOKEN(attrs, "name", null);
            if (name == null) {
                this.missingOrInvalidAttribute("name", loader);
            } else {
                this.addRef(new HiddenRef(HiddenRef.Type.ACCELERATOR, name));
            }
        } else if ("command".equals(identifier)) {
            String name = getNMTOKEN(attrs, "name", null);
            if (name == null) {
                this.missingOrInvalidAttribute("name", loader);
            } else {
                this.addRef(new HiddenRef(HiddenRef.Type.COMMAND, name));
            }
        } else if ("property".equals(identifier)) {
            String name = getNMTOKEN(attrs, "name", null);
            if (name == null) {
                this.missingOrInvalidAttribute("name", loader);
            } else {
                this.addRef(new HiddenRef(HiddenRef.Type.PROPERTY, name));
            }
        } else if ("openedDocumentHook".equals(identifier)) {
            String name = getNMTOKEN(attrs, "name", null);
            if (name == null) {
                this.missingOrInvalidAttribute("name", loader);
            } else {
                this.addRef(new HiddenRef(HiddenRef.Type.OPENED_DOCUMENT_HOOK, 
                            name));
            }
        } else if ("insert".equals(identifier)) {
            if (this.insertPos == null) {
                // Records how many refs precede the insert tag, the index where inherited refs
                // will be spliced in. A second insert point, by attribute or tag, is reported and
                // ignored.
                this.insertPos = new Integer(this.refList.size());
            } else {
                this.multipleInserts(loader);
            }
        } else {
            this.unknownChildElement(identifier, loader);
        }
    }
    
    private void addRef(HiddenRef ref)
    {
        // Entries with the same type and name are kept once.
        if (!this.refList.contains(ref)) {
            this.refList.add(ref);
        }
    }
    
    @Override
    public void endElement(String identifier, char[] ch, int length, 
                           GUISpec loader)
    {
        if ("hidden".equals(identifier)) {
            loader.popLoader();
            
            // An empty list is reported and leaves the layout's hidden list untouched.
            if (this.refList.size() == 0) {
                this.invalidElement(identifier, loader);
            } else {
                this.refs = new HiddenRef[this.refList.size()];
                this.refList.toArray(this.refs);
                
                // Merging happens only when the layout already has a hidden list and this one
                // names an insert point; otherwise this list replaces any inherited one outright.
                if (loader.layout != null) {
                    Hidden inherited = loader.layout.hidden;
                    if (inherited != null && this.insertPos != null) {
                        this.merge(inherited, loader);
                    }
                }
                
                LayoutSpec layout = (LayoutSpec) loader.topLoader();
                if (this.insertPos != null) {
                    // Set whenever an insert point was given, even if no inherited list was
                    // merged.
                    layout.insert = true;
                }
                layout.hidden = this;
            }
        }
    }
    
    private void merge(Hidden inherited, GUISpec loader)
    {
        // Null, from a failed condition, keeps only a copy of the inherited refs. An Integer
        // splices the inherited refs into this list: own a, b with insert after a gives a,
        // inherited, b. A String starts from the inherited copy and places this list's refs by
        // entry name. If that name is not found, refs keeps only the inherited copy and an error
        // is recorded.
        Object insertPos = checkIfDefined(this.insertPos);
        
        if (insertPos == null) {
            this.refs = (HiddenRef[]) inherited.refs.clone();
        } else if (insertPos instanceof Integer) {
            this.refs = (HiddenRef[]) ArrayUtil.insert(this.refs, 
                                                       ((Integer) insertPos).intValue(), 
                                                       inherited.refs);
        } else {
            HiddenRef[] refs = this.refs;
            this.refs = (HiddenRef[]) inherited.refs.clone();
            
            if (!insert(this, "refs", false, insertPos, refs)) {
                this.insertPosNotFound(insertPos, loader);
            }
        }
    }
    
    @Override
    public void list(PrintWriter out)
    {
        // Sorts refs in place, by type and then name, before printing one line each.
        int n = this.refs.length;
        if (n > 1) Arrays.sort(this.refs);
        
        out.println("hidden:");
        for (int i = 0; i < n; ++i) {
            HiddenRef ref = this.refs[i];
            out.print("\t** "); 
            out.print(ref.type); out.print(' '); out.println(ref.name);
        }
    }
    
    private ArrayList<HiddenRef> refList;
    private Object insertPos = null; // String or Integer
    
    public HiddenRef[] refs;
    
    public void createHidden(GUISpec loader)
    {
        int n = this.refs.length;
        // The in-place sort fixes creation order by type: commands, properties, hooks, parts, then
        // actions, each kind by name.
        if (n > 1) Arrays.sort(this.refs);
        
        for (int i = 0; i < n; ++i) {
            HiddenRef ref = this.refs[i];
            
            switch (ref.type) {
            case COMMAND:
                {
                    CommandSpec spec = (CommandSpec) loader.commandSet.get(ref.name);
                    // A name missing from the matching set is reported and the loop goes on.
                    if (spec == null) {
                        this.componentNotDefined("command", ref.name, loader);
                    } else {
                        spec.createCommand(loader);
                    }
                }
                break;
            case PROPERTY:
                {
                    PropertySpec spec = (PropertySpec) loader.propertySet.get(ref.name);
                    if (spec == null) {
                        this.componentNotDefined("property", ref.name, loader);
                    } else {
                        spec.createProperty(loader);
                    }
                }
                break;
            case OPENED_DOCUMENT_HOOK:
                {
                    OpenedDocumentHookSpec spec = (OpenedDocumentHookSpec) loader.openedDocumentHookSet.get(ref.name);
                    if (spec == null) {
                        this.componentNotDefined("openedDocumentHook", ref.name, loader);
                    } else {
                        spec.createOpenedDocumentHook(loader);
                    }
                }
                break;
            case PART:
                {
                    PartSpec spec = (PartSpec) loader.partSet.get(ref.name);
                    if (spec == null) {
                        this.componentNotDefined("part", ref.name, loader);
                    } else {
                        spec.createPart(loader);
                    }
                }
                break;
            // Both create the action, but a plain action reference clears its accelerator, while
            // an accelerator reference keeps it.
            case ACTION:
            case ACCELERATOR:
                {
                    ActionSpec spec = (ActionSpec) loader.actionSet.get(ref.name);
                    if (spec == null) {
                        this.componentNotDefined("action", ref.name, loader);
                    } else {
                        AppAction action = spec.createAction(loader);
                        if (action != null) {
                            if (ref.type != HiddenRef.Type.ACCELERATOR) {
                                action.setAccelerator(null);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
