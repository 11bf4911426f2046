/*
 * A recordable command that sets or removes the profiling attributes of the selected element.
 * prepare stores the selected element and the document's profile set in fields, and doExecute uses
 * them and clears them before each return, so the two calls must come in that order. Values come
 * either from the command argument, which is the form written to the command history for replay,
 * or from a ProfilingAttributesEditor dialog filled with the element's current values. The changes
 * are applied through the view's ElementEditor as one undoable edit.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;

import java.util.Arrays;

/**
  Command for implementing Set Profiling Attributes.

  <p>Prompt the user for setting or editing the values of all the profiling
  attributes which can be applied to the selected element.
*/
public final class SetProfilingAttributes extends RecordableCommand
{
    private ProfileSet profileSet;
    private Element selectedElement;

    /**
     * Fails when there is no editable selected element or when ProfileHelp finds no profile set
     * for the document.
     */
    @Override
    public boolean prepare(DocumentView docView, String arg, int x, int y)
    {
        profileSet = null;
        selectedElement = docView.getSelectedElement(true);

        if (selectedElement == null || !selectedElement.isEditable()) {
            return false;
        }

        profileSet = ProfileHelp.getProfileSet(
            App.getApp(docView), docView.getDocument(), null, null);

        if (profileSet == null) {
            selectedElement = null;
            return false;
        }

        return true;
    }

    @Override
    protected Object doExecute(DocumentView docView, String arg,
                               int x, int y)
    {
        Attribute[] setAttrs = null;

        // parseParameter always returns an array, so the dialog is shown only when there is no
        // argument.
        if (arg != null) {
            setAttrs = parseParameter(arg, selectedElement, profileSet);
        }

        if (setAttrs == null) {
            Attribute[] attrs =
                getProfilingAttributes(selectedElement, profileSet);

            ProfilingAttributesEditor editor =
                new ProfilingAttributesEditor(
                    docView.getPanel(), repeatShortcut(docView));
            setAttrs = editor.edit(attrs, profileSet);

            if (setAttrs == null) { // Cancel.
                profileSet = null;
                selectedElement = null;
                return null;
            }
        }

        ElementEditor elementEditor = docView.getElementEditor();
        elementEditor.editElement(selectedElement);

        MarkManager markManager = docView.getMarkManager();
        Document doc = docView.getDocument();

        // Editing begins at the first real change, so a run that changes nothing opens no mark and
        // no edit, and adds no undo entry or history record.
        boolean edited = false;

        for (Attribute a : setAttrs) {
            // A null value means remove, which is done only when the element has the attribute and
            // the editor allows the removal.
            if (a.value == null) {
                if (selectedElement.hasAttribute(a.name) &&
                    elementEditor.canRemoveAttribute(a.name)) {
                    if (!edited) {
                        edited = true;
                        markManager.beginMark();
                        doc.beginEdit();
                    }

                    elementEditor.removeAttribute(a.name);
                    elementEditor.setEditedElement(selectedElement);
                }
            } else {
                // A non-null value is written only when it differs from the current one and the
                // editor accepts it.
                if (!a.value.equals(selectedElement.getAttribute(a.name)) &&
                    elementEditor.canPutAttribute(a.name, a.value)) {
                    if (!edited) {
                        edited = true;
                        markManager.beginMark();
                        doc.beginEdit();
                    }

                    elementEditor.putAttribute(a.name, a.value);
                    elementEditor.setEditedElement(selectedElement);
                }
            }
        }

        // The edit is ended and described for undo, and the command is recorded with its argument
        // form. The selection marks are reduced to SELECTED on the element, and endMark comes last
        // to pair with the beginMark above.
        if (edited) {
            doc.endEdit();

            String description = Msg.msg("SPA.setProfilingAttributes");
            docView.describeUndo(description);
            docView.addToCommandHistory(
                this, formatParameter(setAttrs), description);

            markManager.remove("SELECTED2");
            markManager.remove("MARK");
            markManager.set("SELECTED", selectedElement);
            docView.ensureDotIsInside(selectedElement);

            markManager.endMark();
        }

        profileSet = null;
        selectedElement = null;

        return null;
    }

    /**
     * Builds one Attribute for each defined profiling attribute, all null, then fills values from
     * the name/value pairs in arg. Any defined attribute not given a nonblank value stays null and
     * is therefore removed by doExecute. An odd trailing word is dropped, e.g. 5 words give n = 4.
     * Pairs with a blank value or an unparsable name are skipped, and names that match no
     * definition are ignored. Names are matched by reference with ==.
     */
    private static Attribute[] parseParameter(String arg, Element selectedElem,
                                              ProfileSet profileSet)
    {
        AttributeDefinitions attrDefs = profileSet.attributes;
        AttributeDefinition[] attrs = attrDefs.attributes;
        final int nb_attrs = attrs.length;

        Attribute[] setAttrs = new Attribute[nb_attrs];

        for (int i = 0; i < nb_attrs; ++i) {
            setAttrs[i] = new Attribute(selectedElem, attrs[i].name, null);
        }

        String argv[] = StringUtil.splitArguments(arg);
        int n = argv.length/2*2; // Even.

        for (int i = 0; i < n; i += 2) {
            String argName = argv[i];
            String argValue;

            if ((argValue = argv[i+1].trim()).length() == 0) {
                // Ignore this name/value arg.
                continue;
            }

            Name name = Name.fromString(argName);

            if (name == null) {
                // Not a valid name. Ignore this name/value arg.
                continue;
            }

            for (int j = 0; j < nb_attrs; ++j) {
                if (name == setAttrs[j].name) {
                    setAttrs[j].value = argValue;
                    break;
                }
            }
        }

        // Sort by name.
        if (nb_attrs > 1) {
            Arrays.sort(setAttrs, Attribute.COMPARE_BY_NAME);
        }

        return setAttrs;
    }

    /**
     * Reads the element's current value for each defined profiling attribute, trimming it and
     * turning a blank value into null. The result is sorted by name, like the array from
     * parseParameter.
     */
    private static Attribute[] getProfilingAttributes(Element selectedElem,
                                                      ProfileSet profileSet)
    {
        AttributeDefinitions attrDefs = profileSet.attributes;
        AttributeDefinition[] attrs = attrDefs.attributes;

        final int nb_attrs = attrs.length;
        Attribute[] attrUses = new Attribute[nb_attrs];

        for (int i = 0; i < nb_attrs; ++i) {
            AttributeDefinition attrDef = attrs[i];

            String value = selectedElem.getAttribute(attrDef.name);
            if (value != null) {
                value = value.trim();
                if (value.length() == 0) {
                    value = null;
                }
            }

            attrUses[i] = new Attribute(selectedElem, attrDef.name, value);
        }

        if (nb_attrs > 1) {
            Arrays.sort(attrUses, Attribute.COMPARE_BY_NAME);
        }

        return attrUses;
    }

    /**
     * Text of the key binding of the "repeat" command in this view, for the dialog; null when the
     * command is unknown or is not bound to a key.
     */
    private static String repeatShortcut(DocumentView docView)
    {
        String shortcut = null;

        Command cmd = Commands.getCommand("repeat");
        if (cmd != null) {
            Binding b = docView.findBinding(cmd, null);
            if (b != null && b.isKeyBinding()) {
                shortcut = b.triggerToString();
            }
        }

        return shortcut;
    }

    // ---------------------------------------------------------------------

    private static String formatParameter(Attribute[] attrs)
    {
        // Writes the non-null attributes as space-separated quoted words, name then value, the
        // form parseParameter reads back; e.g. audience=expert and platform=linux give audience
        // expert platform linux. Removed attributes are left out, and parseParameter turns their
        // absence back into removals.
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (Attribute a : attrs) {
            if (a.value != null) {
                if (first) {
                    first = false;
                } else {
                    sb.append(' ');
                }

                sb.append(StringUtil.quoteArgument(a.name.toString()));
                sb.append(' ');
                sb.append(StringUtil.quoteArgument(a.value));
            }
        }

        return sb.toString();
    }
}
