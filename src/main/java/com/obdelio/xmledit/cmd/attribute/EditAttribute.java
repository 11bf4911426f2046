/*
 * Sets one attribute on a single target element, taking its name and optionally its value from a
 * bracket-flagged argument string. prepare parses the arguments through doPrepare, which also
 * resolves the target element and loads it into the view's ElementEditor; doExecute then obtains
 * the value and writes it through that same editor, so prepare must run first. The value comes
 * from the arguments, from an automatic mode (empty, a placeholder or a generated id), or from a
 * dialog. The RecordMacro.Paste methods read and replace the value token of a recorded argument
 * string.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;

public class EditAttribute extends RecordableCommand
                           implements RecordMacro.Paste {
    /**
     * Modes chosen by the [empty], [dummy] and [id] flags; NONE means the user is asked.
     */
    protected enum AutoValue {
        NONE, EMPTY, DUMMY, ID;
    }

    protected boolean simplePrompt;
    protected AutoValue autoValue;
    protected Name attributeName;
    /**
     * Holds the value given in the arguments; after execution it keeps the value actually used.
     */
    protected String attributeValue;

    /**
     * The argument "[implicitElement] [empty|dummy|id] [normalDialog|simplePrompt]
     * attrName" or "[implicitElement] [empty|dummy|id] [normalDialog|simplePrompt]
     * attrName attrValue".
     * prepare() checks that the attribute belongs to the current element.
     */
    public boolean prepare(DocumentView docView, String args, int x, int y) {
        ElementEditor elemEd = doPrepare(docView, args);
        if (elemEd == null) {
            return false;
        }

        // Beyond parsing, the element must allow this attribute and be editable.
        return elemEd.isAttribute(attributeName) && elemEd.canEditElement();
    }

    protected ElementEditor doPrepare(DocumentView docView, String args) {
        // Resets all parsed state so a failed parse leaves nothing from a previous call.
        simplePrompt = false;
        autoValue = AutoValue.NONE;
        attributeName = null;
        attributeValue = null;

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return null;
        }

        if (args == null) { // better safe than sorry
            return null;
        }

        String[] args2 = StringUtil.splitArguments(args);
        // At most five tokens: three optional flags, the name and the value.
        if (args2.length < 1 || args2.length > 5) {
            return null;
        }

        boolean implicit = false;
        int j = 0;

        // Flags are recognised only in this fixed order; a flag out of order falls through and is
        // parsed as the attribute name.
        if ("[implicitElement]".equals(args2[j])) {
            implicit = true;
            ++j;
        }

        if (j == args2.length) {
            return null;
        }

        if ("[empty]".equals(args2[j])) {
            autoValue = AutoValue.EMPTY;
            ++j;
        } else if ("[dummy]".equals(args2[j])) {
            autoValue = AutoValue.DUMMY;
            ++j;
        } else if ("[id]".equals(args2[j])) {
            autoValue = AutoValue.ID;
            ++j;
        }

        if (j == args2.length) {
            return null;
        }

        if ("[simplePrompt]".equals(args2[j])) {
            simplePrompt = true;
            ++j;
        } else if ("[normalDialog]".equals(args2[j])) {
            simplePrompt = false;
            ++j;
         }

        if (j == args2.length) {
            return null;
        }

        // Example: "[dummy] [simplePrompt] title" sets DUMMY, simplePrompt and the name title,
        // leaving j at the end with no value.
        attributeName = Name.fromString(args2[j++]);
        if (attributeName == null) {
            return null;
        }

        // Exactly one remaining token is taken as the value; more than one makes the whole
        // argument invalid.
        if (j == args2.length - 1) {
           attributeValue = args2[j];
        } else if (j != args2.length) {
           return null;
        }

        // A literal value cannot be combined with an automatic mode.
        if (attributeValue != null && autoValue != AutoValue.NONE) {
            return null;
        }

        boolean okay = true;

        boolean nodeSelected = (markManager.getSelected() != null);
        Node explicitNode = null;
        if (nodeSelected) {
            // A second selected node rejects the command; only a single node selection names the
            // target.
            if (markManager.getSelected2() != null) {
                okay = false;
            } else {
                explicitNode = markManager.getSelected().getNode();
            }
        } else {
            TextLocation start = markManager.getDot();
            if (start == null) {
                okay = false;
            } else {
                TextLocation end = markManager.getMark();
                // A non-empty text selection is rejected; only a caret, with no mark or a mark at
                // the dot, is accepted.
                if (end != null &&
                    (end.getTextNode() != start.getTextNode() ||
                     end.getOffset() != start.getOffset())) {
                    // not a zero length TextSelection
                    okay = false;
                } else if (implicit == false) {
                    okay = false; // not allowed
                } else {
                    // With [implicitElement], the parent element of the caret's text node becomes
                    // the target.
                    explicitNode = start.getTextNode().getParentElement();
                }
            }
        }

        if (okay == false) {
            return null;
        }

        // The target must be an element node.
        if (explicitNode == null || explicitNode.getType() != Node.Type.ELEMENT) {
            return null;
        }

        ElementEditor elemEd = docView.getElementEditor();
        // Loading the element here is what isAttribute in prepare and putAttribute in doExecute
        // rely on.
        elemEd.editElement((Element) explicitNode);

        return elemEd;
    }

    protected Object doExecute(DocumentView docView, String args,
                               int x, int y) {
        boolean[] prompted = new boolean[1];
        attributeValue = getAttributeValue(docView, prompted);
        // Null means no value was obtained, for example a cancelled dialog, and nothing is
        // changed.
        if (attributeValue == null) {
            return EXECUTION_FAILED;
        }

        ElementEditor elemEd = docView.getElementEditor();
        elemEd.putAttribute(attributeName, attributeValue);
        // The undo entry is labelled with the attribute name formatted relative to the edited
        // element.
        docView.describeUndo(Msg.msg("PA.title",
            attributeName.format(true, elemEd.getEditedElement())));
        docView.notifyContextChangeListeners();

        return attributeValue;
    }

    protected String getAttributeValue(DocumentView docView, boolean[] prompted) {
        // prompted[0] tells the caller how the value was obtained: false for the automatic modes,
        // true otherwise, including a value given in the arguments.
        prompted[0] = true;

        // A value already set, from the arguments or an earlier call, is returned without asking
        // again.
        if (attributeValue == null) {
            switch (autoValue) {
            case EMPTY:
                prompted[0] = false;
                attributeValue = "";
                break;
            case DUMMY:
                prompted[0] = false;
                attributeValue = "???";
                break;
            case ID:
                prompted[0] = false;
                attributeValue = DocumentTypeUtil.generateUniqueId();
                break;
            case NONE:
                attributeValue = selectAttributeValue(docView,
                                                      simplePrompt);
                break;
            }
        }

        return attributeValue;
    }

    private String selectAttributeValue(DocumentView docView,
                                        boolean simplePrompt) {
        Element elem = docView.getElementEditor().getEditedElement();
        DataType type =
            DocumentTypeUtil.getAttributeDataType(elem, attributeName);

        // Pre-fills the dialog with what getElementAttribute returns for this attribute, with null
        // as the fallback.
        String defaultValue =
            DocumentTypeUtil.getElementAttribute(elem, attributeName, null);

        Container parent = docView.getPanel();

        // The plain text prompt is used when requested, when no data type is known, or when
        // SetAttribute.canSet rejects the type; otherwise SetAttribute.set obtains the value.
        if (simplePrompt || type == null ||
            SetAttribute.canSet(elem, attributeName, type) == false) {
            PromptDialog dialog = new PromptDialog(parent);
            String message = prompt(elem, attributeName);

            // The element's base URL is passed to the dialog along with the default value.
            return dialog.getValue(DialogUtil.dialogTitle(message),
                                   message, defaultValue,
                                   elem.getBaseURL(), true);
        } else {
            return SetAttribute.set(elem, attributeName,
                                    defaultValue, type,
                                    parent);
        }
    }

    public static final String prompt(Element elem, Name attributeName) {
        return Msg.msg("PA.message",
                       attributeName.format(true, elem));
    }

    /**
     * Returns the value token of a recorded argument string, or null when the string does not end
     * in a name and a value.
     */
    public String getPossiblyPastedText(String pasted) {
        String[] args = splitPossiblyPastedText(pasted);
        if (args == null) {
            return null;
        }

        return args[args.length - 1];
    }

    public String[] splitPossiblyPastedText(String text) {
        if (text == null) {
            return null;
        }

        String[] args = StringUtil.splitArguments(text);
        int len = args.length;
        if (len < 1 || len > 5) {
            return null;
        }

        int j;
        // Skips leading bracketed flags; j stops at the first other token.
        for (j = 0; j < len && args[j].startsWith("["); ++j) {
            // NOOP
        }

        // Exactly two tokens must follow the flags. "[dummy] title foo" gives j = 1 and length 3,
        // so it matches with value foo; "[dummy] title" gives j = 1, length 2, and null.
        return j + 2 == len ? args : null;
    }

    public String setPossiblyPastedText(String pasted, String newValue) {
        String[] args = splitPossiblyPastedText(pasted);
        if (args == null) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();

        // Rejoins every token except the old value with single spaces, re-emitting each token as
        // split rather than as originally quoted.
        for (int i = 0, last = args.length - 1; i < last; ++i) {
            if (i > 0) {
                buffer.append(' ');
            }

            buffer.append(args[i]);
        }

        buffer.append(' ');

        // The new value is passed through quoteArgument and wrapped in double quotes when that
        // leaves it without a leading quote, so the rebuilt string always ends in a quoted value.
        newValue = StringUtil.quoteArgument(newValue);

        if (newValue.startsWith("\"") == false) {
            buffer.append('"');
            buffer.append(newValue);
            buffer.append('"');
        } else {
            buffer.append(newValue);
        }

        return buffer.toString();
    }
}
