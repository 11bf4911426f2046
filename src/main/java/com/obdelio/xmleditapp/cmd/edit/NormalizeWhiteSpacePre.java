/*
 * Runs as a recordable command on the selected element. prepare() checks the selection and an
 * optional tab width, and doExecute() prompts for a width when none was given. The element's text
 * nodes are collected in document order into TextChars buffers. Two passes rewrite those buffers:
 * expandTabs() turns tabs into spaces, then unindent() removes the smallest line indentation. Only
 * buffers marked modified whose parent is editable are swapped for new Text nodes, inside one edit
 * and one mark group. Column and indentation state carries from one text node to the next, because
 * a line can span several nodes.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.PromptDialog;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
   Expands tabs and removes the common indentation in the selected element,
   provided that this element preserves white space.
 */
public final class NormalizeWhiteSpacePre extends RecordableCommand {
    /**
     * Fails when no element is selected, when its space attribute is not "preserve", or when it is
     * not editable. A null tabWidthString defers the width to a prompt in doExecute(). A given
     * string that is not a number from 1 to 16 makes it fail and clears pre.
     */
    public boolean prepare(DocumentView view, String tabWidthString,
        int x, int y) {
        pre = view.getSelectedElement(true);
        if (pre != null) {
            if (!"preserve".equals(DocumentTypeUtil.getElementSpaceAttribute(pre)) ||
                !pre.isEditable())
                pre = null;
        }

        if (pre == null)
            return false;

        tabWidth = -1;
        if (tabWidthString != null) {
            tabWidth = parseTabWidth(tabWidthString);
            if (tabWidth <= 0) {
                pre = null;
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the trimmed integer when it lies in 1 to 16, else -1; e.g. " 4 " gives 4, while "0",
     * "17" and "x" give -1.
     */
    private static int parseTabWidth(String tabWidthString) {
        int tabWidth = -1;

        try {
            tabWidth = Integer.parseInt(tabWidthString.trim());
        } catch (NumberFormatException ignored) {
        }

        if (tabWidth < 1 || tabWidth > 16)
            tabWidth = -1;
        return tabWidth;
    }

    protected Object doExecute(DocumentView view, String tabWidthString,
        int x, int y) {
        String operation = 
            Msg.msg("normalizeWhiteSpace");

        // tabWidth is still -1 here only when prepare() received no width.
        if (tabWidth <= 0) {
            PromptDialog prompt = 
                new PromptDialog(view.getPanel(), false, false) {
                    // Normalizes typed text to its plain number, e.g. " 04" to "4", and returns
                    // null for invalid input.
                    protected String checkValue(String value) {
                        value = value.trim();
                        int tabWidth = parseTabWidth(value);
                        if (tabWidth <= 0)
                            value = null;
                        else
                            value = Integer.toString(tabWidth);
                        return value;
                    }
                };

            String value = prompt.getValue(
                operation,
                Msg.msg("expandTabs", Integer.valueOf(1), Integer.valueOf(16)),
                Integer.toString(lastSelectedTabWidth),
                null, false);

            if (value == null)
                return EXECUTION_FAILED;

            tabWidth = parseTabWidth(value);
            if (tabWidth <= 0)
                return EXECUTION_FAILED;

            // Becomes the default of the next prompt on this command instance.
            lastSelectedTabWidth = tabWidth;
        }

        // Text nodes of pre and of all nested elements, depth first, in document order.
        ArrayList collected = new ArrayList();
        collectTextChars(pre, collected);

        // Tabs must become spaces first, because the indentation measured by unindent() counts
        // spaces only.
        expandTabs(collected, tabWidth);
        unindent(collected);

        // Check if there is anything to do.
        
        boolean shouldNormalize = false;
        TextChars tc;
        Iterator iter = collected.iterator();
        // Nothing is written unless some modified node has an editable parent, so no edit or undo
        // entry is recorded for a no-op.
        while (iter.hasNext()) {
            tc = (TextChars)iter.next();
            if (!tc.modified)
                continue;

            Element parent = tc.node.getParentElement();
            if (parent != null && parent.isEditable()) {
                shouldNormalize = true;
                break;
            }
        }

        if (!shouldNormalize) {
            ShowStatus.showStatus(
                view.getPanel(), Msg.msg("whiteSpaceNotNormalized"));
            pre = null;
            return null;
        }

        // Replaces Text objects modified by expandTabs() and unindent() by
        // new Text objects.

        MarkManager marks = view.getMarkManager();
        marks.beginMark();

        Document document = view.getDocument();
        document.beginEdit();

        // Each qualifying node is replaced by a fresh Text built from its rewritten chars, all
        // within one beginEdit()/endEdit() pair.
        iter = collected.iterator();
        while (iter.hasNext()) {
            tc = (TextChars)iter.next();
            if (!tc.modified)
                continue;

            Element parent = tc.node.getParentElement();
            if (parent != null && parent.isEditable()) {
                Text text = new Text(tc.chars, 0, tc.chars.length);
                parent.replaceChild(tc.node, text);
            }
        }

        document.endEdit();

        view.describeUndo(operation);
        // Records the width actually used, so a replay passes it to prepare() and skips the
        // prompt.
        view.addToCommandHistory(
            this, Integer.toString(tabWidth), operation);

        // Resets the selection to pre and puts the caret inside it after the text nodes were
        // replaced.
        marks.remove("MARK");
        marks.remove("SELECTED2");
        marks.set("SELECTED", pre);
        view.ensureDotIsInside(pre);
        marks.endMark();

        pre = null; // For GC.

        return null;
    }

    //--------------------------------------------------------------------
    // private
    //--------------------------------------------------------------------

    private Element pre;
    /**
     * -1 means the width is still to be asked for; otherwise it lies in 1 to 16.
     */
    private int tabWidth;
    /**
     * Default offered in the prompt; updated after each prompted run.
     */
    private int lastSelectedTabWidth = 8;

    /**
     * Working copy of one text node's characters. modified is set when a pass rewrote chars, and
     * only such nodes are replaced.
     */
    private final static class TextChars {
        public final Text node;
        public char[] chars;
        public boolean modified;

        public TextChars(Text node) {
            this.node = node;
            chars = node.getTextChars();
        }
    }

    /**
     * Children of any type other than text and element are skipped.
     */
    private static void collectTextChars(Element e, List collected) {
        Node child = e.getFirstChild();
        while (child != null) {
            switch (child.getType()) {
            case TEXT:
                collected.add(new TextChars((Text)child));
                break;
            case ELEMENT:
                collectTextChars((Element)child, collected);
                break;
            }

            child = child.getNextSibling();
        }
    }

    //--------------------------------------------------------------------
    // expandTabs()
    //--------------------------------------------------------------------

    private static void expandTabs(List collected, int tabWidth) {
        // A one-element array lets the column survive from one node to the next; "ab" in one node
        // followed by a tab in the next expands from column 2.
        int column[] = new int[1];
        Iterator iter = collected.iterator();
        while (iter.hasNext()) {
            TextChars tc = (TextChars)iter.next();
            expandTabs(tc, tabWidth, column);
        }
    }

    private static void expandTabs(TextChars tc, int tabWidth, int column[]) {
        StringBuilder out = new StringBuilder();
        boolean modified = false;

        char chars[] = tc.chars;

        int iter = 0;
        int lim = chars.length;

        while (iter < lim) {
            char ch = chars[iter];

            switch (ch) {
            case '\n':
                out.append(ch);
                column[0] = 0;
                break;

            case '\t':
                {
                    // Pads to the next multiple of tabWidth. With width 8 at column 3, n = 8 - 3 =
                    // 5 spaces and the column becomes 8; at column 8 a full 8 spaces are added.
                    int n = tabWidth - (column[0] % tabWidth);
                    column[0] += n;
                    while (n > 0) {
                        out.append(' ');
                        --n;
                    }
                    modified = true;
                }
                break;

            case '\r':
                // A \r followed by \n is dropped.
                if (iter + 1 < lim && chars[iter + 1] == '\n')
                    break;
                // Fall through

            default:
                out.append(ch);
                ++column[0];
                break;
            }

            ++iter;
        }

        // Only tab expansion sets modified, so a node whose only change is a dropped \r keeps its
        // original characters.
        if (modified) {
            tc.chars = out.toString().toCharArray();
            tc.modified = true;
        }
    }

    //--------------------------------------------------------------------
    // unindent()
    //--------------------------------------------------------------------

    private static void unindent(List collected) {
        // Uses the encoding of indentation(): -1 at line start, -1-k after k leading spaces, and k
        // once a non-space follows them. minIndentation stays -1 until some line has been
        // measured.
        int indentation = -1;
        int minIndentation[] = { -1 };

        Iterator iter = collected.iterator();
        while (iter.hasNext()) {
            TextChars tc = (TextChars)iter.next();
            // The indentation of the current line may continue in the next
            // text node, hence it is passed to the next invocation.
            indentation = indentation(tc, indentation, minIndentation);
        }

        // This is the last line.
        if (indentation != -1) {
            // A last line made only of k spaces is held as -1-k and turned into k here, as at a
            // line end.
            if (indentation < -1)
                indentation = -indentation - 1;

            if (minIndentation[0] < 0 || indentation < minIndentation[0])
                minIndentation[0] = indentation;
        }

        int commonIndentation = minIndentation[0];
        // Nothing is removed when the smallest indentation is 0 or when no line was measured.
        if (commonIndentation > 0) {
            // Starts at the full amount, so the element's first line is unindented too.
            int localIndentation = commonIndentation;

            iter = collected.iterator();
            while (iter.hasNext()) {
                TextChars tc = (TextChars)iter.next();
                // The number of spaces still to be removed from the current
                // line is passed to the next invocation.
                localIndentation = 
                    unindent(tc, commonIndentation, localIndentation);
            }
        }
    }

    /**
     * Example: "   x\n" moves the value through -1, -2, -3, -4; x turns it into 3, and the newline
     * records 3 as a candidate minimum and resets it to -1. Spaces after the first non-space are
     * ignored. An empty line, still -1 at its newline, is not counted.
     */
    private static int indentation(
        TextChars tc, int indentation, int minIndentation[]) {
        char chars[] = tc.chars;

        int iter = 0;
        int lim = chars.length;

        while (iter < lim) {
            char ch = chars[iter];

            switch (ch) {
            case '\n':
                // A line of spaces only is counted by its space count, so it can lower the
                // minimum.
                if (indentation != -1) {
                    // End of line.
                    if (indentation < -1)
                        indentation = -indentation - 1;

                    if (minIndentation[0] < 0 || indentation < minIndentation[0])
                        minIndentation[0] = indentation;

                    indentation = -1;
                }
                break;

            case ' ':
                if (indentation <= -1)
                    --indentation; // One more SPACE.
                break;

            default:
                if (indentation <= -1) {
                    // Start of line.
                    indentation = -indentation - 1;
                }
                break;
            }

            ++iter;
        }

        return indentation;
    }

    /**
     * localIndentation is the number of leading spaces still to drop on the current line; a
     * newline resets it and any other character zeroes it. Example: with a common indentation of
     * 4, the line "      y" loses four spaces and keeps "  y". Returns the remainder for the next
     * node.
     */
    private static int unindent(TextChars tc, 
        int commonIndentation, int localIndentation) {
        StringBuilder out = new StringBuilder();
        boolean modified = false;

        char[] chars = tc.chars;
        int lim = chars.length;
        for (int iter = 0; iter < lim; ++iter) {
            char ch = chars[iter];

            switch (ch) {
            case '\n':
                // Remove trailing white space.
                for (int jter = out.length() - 1; jter >= 0; --jter) {
                    if (out.charAt(jter) != ' ')
                        break;
                    out.deleteCharAt(jter);
                }

                out.append(ch);
                localIndentation = commonIndentation;
                break;

            case ' ':
                if (localIndentation > 0) {
                    // Ignore this SPACE.
                    --localIndentation;
                    // Trimming trailing spaces alone does not set modified; it only takes effect
                    // when this node also lost leading spaces.
                    modified = true;
                } else
                    out.append(ch);
                break;

            default:
                out.append(ch);
                localIndentation = 0;
                break;
            }
        }

        if (modified) {
            tc.chars = out.toString().toCharArray();
            tc.modified = true;
        }

        return localIndentation;
    }
}
