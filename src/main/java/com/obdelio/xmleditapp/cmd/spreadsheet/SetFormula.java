/*
 * Sets or edits a spreadsheet formula stored as an "xxe-formula" processing instruction. prepare
 * reads the selection or caret and picks one of three targets: an existing formula instruction to
 * replace, an empty element to fill, or a caret offset in text. It records that target in instance
 * fields once the element editor allows the edit. doExecute takes and clears those fields, asks
 * for the formula text through a cached dialog, and makes the insertion or replacement as one
 * marked edit that ends with the new instruction selected.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

public class SetFormula extends RecordableCommand
{
    public SetFormula()
    {
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
        // Clears any target left by an earlier call, so a rejected selection never leaves stale
        // state for doExecute.
        parentElement = null;
        formulaPI = null;
        textNode = null;
        textOffset = -1;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        NodeMark mark = markManager.getSelected();
        Node node;

        if (mark != null)
        {
            if (markManager.getSelected2() != null) {
                return false;
            }
            node = mark.getNode();
        }
        else
        {
            // With no selected node, a caret with no range mark is required; its offset is kept
            // for the text case.
            if (markManager.getMark() != null) {
                return false;
            }

            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return false;
            }

            node = dot.getTextNode();
            textOffset = dot.getOffset();
        }

        switch (node.getType())
        {
            case PROCESSING_INSTRUCTION :
            {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                if (pi.getTarget().equals("xxe-formula"))
                {
                    parentElement = pi.getParentElement();
                    formulaPI = pi;
                    textNode = null;
                    textOffset = -1;

                    ElementEditor editor = view.getElementEditor();
                    editor.editElement(parentElement);
                    // The check uses piTemplate, an empty instruction with the same target,
                    // because the real formula text is only known in doExecute.
                    return editor.canReplace(formulaPI, formulaPI, piTemplate);
                }
                break;
            }

            case ELEMENT :
            {
                Element element = (Element) node;
                // An element qualifies only when it has no content; the formula then goes in with
                // a null insertion anchor.
                if (element.hasNoContent())
                {
                    parentElement = element;
                    formulaPI = null;
                    textNode = null;
                    textOffset = -1;

                    ElementEditor editor = view.getElementEditor();
                    editor.editElement(parentElement);
                    return editor.canInsert(null, piTemplate);
                }
                break;
            }

            case TEXT :
            {
                // Holds only when the node came from the caret; a text node selected as a whole
                // node keeps offset -1 and is rejected.
                if (textOffset >= 0)
                {
                    parentElement = node.getParentElement();
                    formulaPI = null;
                    textNode = (Text) node;

                    ElementEditor editor = view.getElementEditor();
                    editor.editElement(parentElement);
                    return editor.canInsert(textNode, textOffset, piTemplate);
                }
                break;
            }

            default :
            {
                break;
            }
        }

        return false;
    }

    protected Object doExecute(
        DocumentView view, String param, int x, int y)
    {
        // Copies and then clears the prepared target before the dialog opens, so the fields are
        // empty even if a later step throws.
        Element parentElement = this.parentElement;
        ProcessingInstruction formulaPI = this.formulaPI;
        Text textNode = this.textNode;
        int textOffset = this.textOffset;
        this.parentElement = null;
        this.formulaPI = null;
        this.textNode = null;
        this.textOffset = -1;

        Container parent = view.getPanel();
        // A null existing text opens the dialog for a new formula; parentElement is passed to the
        // dialog as well.
        String formula = getFormulaEditor(parent).editFormula(
            (formulaPI == null) ? null : formulaPI.getText(),
            parentElement);

        // A null result from the dialog makes the command report failure without touching the
        // document.
        if (formula == null)
        {
            return EXECUTION_FAILED;
        }

        Document doc = view.getDocument();
        Object spreadsheet = doc.getProperty(Constants.SPREADSHEET_PROPERTY);
        // Attaches spreadsheet support to a document that does not yet carry the spreadsheet
        // property.
        if (spreadsheet == null)
        {
            SpreadsheetHelper.setSpreadsheet(doc, parent);
        }

        MarkManager markManager = view.getMarkManager();
        // beginMark and endMark enclose the edit, its undo label and the new selection.
        markManager.beginMark();

        ElementEditor editor = view.getElementEditor();
        editor.editElement(parentElement);
        ProcessingInstruction newFormulaPI =
            new ProcessingInstruction("xxe-formula", formula);

        String key;

        // With no prepared instruction the formula is inserted: at the caret offset in the text
        // case, otherwise into the empty element.
        if (formulaPI == null)
        {
            key = "insertFormula";

            if (textNode != null) {
                editor.insert(textNode, textOffset, newFormulaPI);
            } else {
                editor.insert(null, newFormulaPI);
            }
        }
        else
        {
            key = "editFormula";
            editor.replace(formulaPI, formulaPI, newFormulaPI);
        }

        view.describeUndo(Msg.msg(key));
        view.selectNode(newFormulaPI);
        markManager.endMark();

        return null;
    }

    public FormulaEditor getFormulaEditor(Component child)
    {
        Window owner = AWTUtil.getDialogOwner(child);

        // The dialog is reused until the dialog owner found for the given component differs from
        // the cached dialog's owner; then a new one is built.
        if (formulaEditor == null || formulaEditor.getOwner() != owner)
        {
            formulaEditor = new FormulaEditor(child);
        }

        return formulaEditor;
    }

    /**
     * Empty formula instruction used only for the canInsert and canReplace checks in prepare.
     */
    private ProcessingInstruction
        piTemplate = new ProcessingInstruction("xxe-formula", "");

    /**
     * Target recorded by prepare and consumed by doExecute; textNode and textOffset are set only
     * in the caret-in-text case, and -1 means no offset.
     */
    private Element parentElement;
    private ProcessingInstruction formulaPI;
    private Text textNode;
    private int textOffset;

    private FormulaEditor formulaEditor;
}
