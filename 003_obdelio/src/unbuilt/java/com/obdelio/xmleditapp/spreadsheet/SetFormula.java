/*
 * Lets the user insert or edit a spreadsheet formula, kept as a processing instruction with target
 * FORMULA_PI_TARGET, at the caret or selection of a document view. prepareCommand reads the
 * MarkManager and records in fields where the formula goes: an empty element to append to, a text
 * node and offset to insert into, or an existing formula instruction to replace. doExecuteCommand
 * reads only those fields, so it depends on a successful prepareCommand just before it. Execution
 * opens a FormulaEditor dialog, attaches a spreadsheet to the document on first use, makes the
 * change inside a batch of mark updates, sets the undo label and selects the new instruction.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

public class SetFormula extends RecordableCommand implements SpreadsheetConstants
{                                   
    /**
     * Element that receives or already holds the formula instruction; each accepted case of
     * prepareCommand sets it.
     */
    private Element parentElement = null;
    /**
     * Existing formula instruction; non-null only when one was selected, and then doExecuteCommand
     * replaces it instead of inserting.
     */
    private ProcessingInstruction formulaPI = null;
    /**
     * Text node to insert into at textOffset when working from a caret; null in the other two
     * cases.
     */
    private Text textNode = null;
    /**
     * Caret offset within textNode; -1 means no caret position was taken.
     */
    private int textOffset = -1;

    public SetFormula()
    {}

    public boolean prepareCommand(
        Gadget gadget, String command, int mx, int my)
    {
        // All targets are reset first so that a rejected call never leaves a target from an
        // earlier call for doExecuteCommand.
        parentElement = null;
        formulaPI = null;
        textNode = null;
        textOffset = -1;

        DocumentView view = (DocumentView) gadget; 
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        // Two accepted starting points: exactly one selected node (a second selection rejects), or
        // a bare caret with no mark set (a range mark rejects).
        NodeMark mark = markManager.getSelected();
        Node node = null;

        if (mark != null) {
            if (markManager.getSelected2() != null) {
                return false;
            }

            node = mark.getNode();
        } else {
            if (markManager.getMark() != null) {
                return false;
            }

            TextLocation xloc = markManager.getDot();
            if (xloc == null) {
                return false;
            }

            node = xloc.getTextNode();
            textOffset = xloc.getOffset();
        }

        // Make sure the cursor is not in a weird place.

        switch (node.getNodeType()) {
        // An element is accepted only when hasNoContent is true, so the appended instruction
        // becomes its only child.
        case 4: // Element
            // Elements must be completely empty.
            if (((Element) node).hasNoContent())
            {
                // Append the formula processing instruction to this element.
                parentElement = (Element) node;
                return true;
            }
            break;

        case 0: // Text
            // textOffset is set only on the caret branch; a Text node reached through a selected
            // mark keeps -1 and is rejected here.
            if (textOffset >= 0)
            {
                // Insert the formula processing instruction into this Text node.
                parentElement = node.getParentElement();
                textNode = (Text) node;
                return true;
            }
            break;

        case 2: // Processing instruction
            // Only an instruction whose target is the formula target can be edited; any other
            // processing instruction is rejected.
            if (((ProcessingInstruction) node).getTarget().equals(FORMULA_PI_TARGET))
            {
                // Edit selected formula processing instruction.
                parentElement = node.getParentElement();
                formulaPI = (ProcessingInstruction) node;
                return true;
            }
            break;

        default:
            break;
        }

        return false;
    }

    /**
     * Returns EXECUTION_FAILED when editFormula returns null, leaving the document untouched;
     * otherwise returns null after the change.
     */
    protected Object doExecuteCommand(
        DocumentView view, String command, int mx, int my)
    {
        Container panel = view.getPanel();
        FormulaEditor editor = getFormulaEditor(panel);
        // The old formula text is passed when editing and null when inserting; parentElement is
        // given to the editor as the formula's element.
        String text = editor.editFormula(
            ((formulaPI == null) ? null : formulaPI.getText()), parentElement);

        if (text == null) {
            return Command.EXECUTION_FAILED;
        }

        Document document = view.getDocument();
        // The first formula in a document attaches a Spreadsheet; setSpreadsheet itself skips
        // configuration documents, so the property can stay null.
        if (document.getProperty(SPREADSHEET_PROPERTY) == null) {
            SpreadsheetHelper.setSpreadsheet(document, panel);
        }

        MarkManager markManager = view.getMarkManager();
        // Mark changes caused by the insertion and by selectNode are grouped until endBatchMarking
        // below.
        markManager.beginBatchMarking();

        String undoMessage;
        ProcessingInstruction pi = new ProcessingInstruction(FORMULA_PI_TARGET, text);

        if (formulaPI == null) {
            // A caret insertion goes through the ElementEditor, which must first be pointed at
            // parentElement; the empty-element case appends directly.
            if (textNode != null) {
                ElementEditor elementEditor = view.getElementEditor();
                elementEditor.editElement(parentElement);
                elementEditor.insert(textNode, textOffset, pi);
            } else {
                parentElement.appendChild(pi);
            }
            undoMessage = "insertFormula";
        } else {
            // Editing swaps in a new instruction at the old one's position rather than changing
            // the old one's text.
            parentElement.replaceChild(formulaPI, pi);
            undoMessage = "editFormula";
        }

        view.describeUndo(Msg.msg(undoMessage));

        // Selecting the new instruction means that running the command again edits it through the
        // processing-instruction case.
        view.selectNode(pi);

        markManager.endBatchMarking();

        return null;
    }

    //--------------------------------------------------------------------
    // FormulaEditor
    //--------------------------------------------------------------------

    // Instantiated lazily; recreated when the dialog owner changes.
    private FormulaEditor formulaEditor = null;

    /**
     * Keeps one FormulaEditor while its owner equals the dialog owner window found for component;
     * a component under another window gets a newly built editor.
     */
    public FormulaEditor getFormulaEditor(Component component) 
    {
        Window window = AWTUtil.getDialogOwner(component);
        if (formulaEditor == null || formulaEditor.getOwner() != window) {
            formulaEditor = new FormulaEditor(component);
        }
        
        return formulaEditor;
    }
}
