/*
 * Edits a text value as a Swing list inside a scroll pane, built from items and options read from
 * style parameters. setParameters fills the items, row count, selection mode and separator;
 * createList and configureScroller turn them into a sized list, used both for a cached template
 * and for each live editor made by doCreateComponent. setValue maps a stored string onto the list
 * selection and getValue maps the selection back, with the separator splitting or joining several
 * values. A "settingValue" client property on the scroll pane is set around setValue's changes so
 * the selection listener does not commit them back to the editor.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListRenderer extends ValueEditorRenderer
{
    /**
     * Never null once setParameters has run, because a null result from FormUtil is replaced with
     * an empty array.
     */
    public ListItem[] items;
    /**
     * Rows requested by the "rows" parameter; zero or less (initially -1) lets getVisibleRowCount
     * pick a count from the number of items.
     */
    public int rows;
    public boolean multiple;
    /**
     * Zero means no "separator" parameter was given: setValue then splits with XMLText.splitList
     * and getValue joins with a space.
     */
    public char separator;
    
    public ListRenderer()
    {
        super("list");
        items = new ListItem[0];
        rows = -1;
        multiple = false;
        separator = 0;
    }

    public void setParameters(StyleValue values[],
                              Style style,
                              StyledViewFactory factory,
                              Element context,
                              Name roleForInitialContent)
    {
        super.setParameters(
            values, style, factory, context, roleForInitialContent);

        items = FormUtil.parametersToItems(
            values, style, factory, context, roleForInitialContent);
        if (items == null)
            items = new ListItem[0];

        // Rounds the count down to even so a trailing key without a value is ignored; for 5
        // values, n is 4 and the pairs (0,1) and (2,3) are read.
        int n = (values.length/2)*2;

        for (int i = 0; i < n; i += 2) {
            StyleValue key = values[i];
            // A key that is not an identifier ends parsing, so later pairs are left unread and
            // their fields keep their previous values.
            if (key.type != StyleValue.Type.IDENTIFIER)
                return;

            String keyString = key.string;
            StyleValue value = values[i + 1];

            if ("rows".equals(keyString)) {
                rows = value.intValue(context, -1);
            } else if ("selection".equals(keyString)) {
                // Any selection value other than "multiple" gives single selection.
                multiple = "multiple".equals(value.stringValue(context));
            } else if ("separator".equals(keyString)) {
                String s = value.stringValue(context);
                // Only the first character is used; a null or empty string leaves the separator as
                // it was.
                if (s != null && s.length() > 0)
                    separator = s.charAt(0);
            }
        }
    }

    public int hashCode()
    {
        int hashCode = super.hashCode();

        // XOR ignores order, so renderers with the same items in a different order hash alike even
        // though sameListRenderer compares items position by position.
        for (int i = 0; i < items.length; ++i)
            hashCode ^= items[i].hashCode();

        return hashCode ^ rows ^ (multiple ? 1 : 0) ^ separator;
    }
    
    public boolean equals(Object object)
    {
        if (object != null && object instanceof ListRenderer)
            return sameListRenderer((ListRenderer) object);
        return false;
    }

    protected boolean sameListRenderer(ListRenderer renderer)
    {
        if (!sameValueEditorRenderer(renderer))
            return false;

        if (rows != renderer.rows)
            return false;

        if (multiple != renderer.multiple)
            return false;

        if (separator != renderer.separator)
            return false;

        if (items.length != renderer.items.length)
            return false;

        for (int i = 0; i < items.length; ++i)
            if (!items[i].equals(renderer.items[i]))
                return false;

        return true;
    }

    /**
     * Built on the first getTemplate call and reused afterwards, so it reflects the parameters in
     * force at that call.
     */
    private JList template = null;
    private JScrollPane templateScroller = null;

    public Component getTemplate()
    {
        if (template == null) {
            template = createList();
            templateScroller = new JScrollPane(template);
            configureScroller(templateScroller, template);
        }
        
        return templateScroller;
    }

    private JList createList()
    {
        JList list = new JList(items);
        list.setSelectionMode(multiple ?
            ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
            ListSelectionModel.SINGLE_SELECTION);

        // The prototype cell holds one 'x' per column: the longest item text, at least 5, plus
        // one, capped at MAX_COLUMNS. Items of lengths 3 and 12 give 13 x's; an item of 70
        // characters gives 60.
        int columns = 5;

        for (int i = 0; i < items.length; ++i) {
            int n = items[i].toString().length();
            if (n > columns)
                columns = n;
        }

        if (++columns > MAX_COLUMNS)
            columns = MAX_COLUMNS;

        StringBuilder buf = new StringBuilder();

        while (columns > 0) {
            buf.append('x');
            --columns;
        }

        list.setPrototypeCellValue(buf.toString());
        // The visible row count set here is what configureScroller compares against the item
        // count.
        list.setVisibleRowCount(getVisibleRowCount());

        return list;

    }

    private int getVisibleRowCount()
    {
        // With no positive rows, an empty list shows 3 rows, up to 10 items show one row each, and
        // more than 10 items show 10.
        int count = rows;

        if (rows <= 0) {
            if (items.length == 0)
                count = 3;
            else if (items.length > 10)
                count = 10;
            else
                count = items.length;
        }

        return count;
    }

    private static final int MAX_COLUMNS = 60;

    private void configureScroller(JScrollPane scroller, JList list)
    {
        // The cast holds because createList sets a String prototype. A prototype at the cap means
        // some item has at least 59 characters (59 + 1 = 60), so the horizontal bar is shown; with
        // 58 or fewer it is never shown.
        String prototype = (String) list.getPrototypeCellValue();
        if (prototype.length() < MAX_COLUMNS) {
            scroller.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            scroller.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            // A shown scroll bar is kept out of the focus cycle so keyboard focus lands on the
            // list.
            scroller.getHorizontalScrollBar().setFocusable(false);
        }

        // The vertical bar appears only when items outnumber visible rows; with rows = 4 and 6
        // items it is shown.
        if (items.length <= list.getVisibleRowCount()) {
            scroller.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        } else {
            scroller.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scroller.getVerticalScrollBar().setFocusable(false);
        }
    }

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JList list = createList();
        final JScrollPane scroller = new JScrollPane(list);
        configureScroller(scroller, list);

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // If list being set by setValue() ignore.
                Object value = scroller.getClientProperty("settingValue");
                if (Boolean.TRUE.equals(value))
                    return;

                // Commits only once a selection gesture has settled; in single mode a change that
                // leaves nothing selected does not commit, while in multiple mode emptying the
                // selection does.
                if (!e.getValueIsAdjusting() && (multiple ||
                    list.getSelectedValue() != null)) {
                    setCommitNeeded(editor, scroller, true);
                    commit(editor, scroller, true);
                }
            }
        });

        // Starts cleared so user selections commit until setValue raises it.
        scroller.putClientProperty("settingValue", Boolean.FALSE);
        return scroller;
    }

    protected boolean setValue(ValueEditorVP editor,
                               Component view,
                               String value)
    {
        boolean invalid = false;

        // The view is the scroll pane from doCreateComponent, whose viewport holds the list.
        JScrollPane scroller = (JScrollPane) view;
        JList list = (JList) scroller.getViewport().getView();

        // With no items nothing is touched and false is returned.
        if (items.length > 0) {
            // Raised before any selection change so the listener skips them, and lowered at the
            // end of this block.
            scroller.putClientProperty("settingValue", Boolean.TRUE);

            // A null value clears the selection, scrolls to the top and returns false.
            if (value == null) {
                list.clearSelection();
                list.ensureIndexIsVisible(0);
            } else if (!multiple) {
                int selIdx = -1;

                for (int i = 0; i < items.length; ++i) {
                    // Matches item values, not displayed text; the result is true only when a
                    // match is found, otherwise the selection is cleared and false is returned.
                    if (value.equals(items[i].value)) {
                        selIdx = i;
                        invalid = true;
                        break;
                    }
                }

                if (selIdx < 0) {
                    list.clearSelection();
                    list.ensureIndexIsVisible(0);
                } else {
                    list.setSelectedIndex(selIdx);
                    list.ensureIndexIsVisible(selIdx);
                }
            } else {
                // Each token is matched to the first item with that value; tokens with no match,
                // or matching an index already taken, are not counted.
                String tokens[];
                if (separator == 0)
                    tokens = XMLText.splitList(value);
                else
                    tokens = StringUtil.split(value, separator);

                int selIdx[] = new int[tokens.length];
                int n = 0;

                for (int i = 0; i < tokens.length; ++i) {
                    String token = tokens[i];

                    for (int j = 0; j < items.length; ++j) {
                        if (token.equals(items[j].value)) {
                            boolean unique = true;

                            // Prevent adding the same selection twice.
                            for (int k = 0; k < n; ++k) {
                                if (selIdx[k] == j) {
                                    unique = false;
                                    break;
                                }
                            }

                            if (unique)
                                selIdx[n++] = j;

                            break;
                        }
                    }
                }

                list.clearSelection();
                // True only when every token found a distinct item: "a b" with both present gives
                // n = 2 and true, while "a a" gives n = 1 against 2 tokens, so false and nothing
                // selected.
                invalid = (n == tokens.length);

                if (invalid && n > 0) {
                    // selIdx is passed whole, which holds no unused zero slots here because n
                    // equals its length; the last matched item is scrolled into view.
                    list.setSelectedIndices(selIdx);
                    list.ensureIndexIsVisible(selIdx[n - 1]);
                } else {
                    list.ensureIndexIsVisible(0);
                }
            }

            scroller.putClientProperty("settingValue", Boolean.FALSE);
        }

        return invalid;
    }

    protected String getValue(ValueEditorVP editor, Component view)
    {
        JScrollPane scroller = (JScrollPane) view;
        JList list = (JList) scroller.getViewport().getView();

        // Multiple mode joins the selected values in list order with the separator, or a space
        // when none is set, and gives "" with no selection; single mode returns the selected
        // item's value or null.
        if (multiple) {
            Object array[] = list.getSelectedValues();
            char separator2 = this.separator == 0 ? ' ' : this.separator;
            StringBuilder buf = new StringBuilder();

            for (int i = 0; i < array.length; ++i) {
                ListItem item = (ListItem) array[i];
                if (i > 0)
                    buf.append(separator2);
                buf.append(item.value);
            }

            return buf.toString();

        } else {
            ListItem item = (ListItem) list.getSelectedValue();
            return item == null ? null : item.value;
        }
    }

    protected void showError(ValueEditorVP editor, Component view)
    {
        JScrollPane scroller = (JScrollPane) view;
        JList list = (JList) scroller.getViewport().getView();

        // Beeps and moves focus to the list before handing over to configure.
        Toolkit toolkit = list.getToolkit();
        toolkit.beep();
        list.requestFocus();
        configure(editor, view);
    }

    protected void setFont(ValueEditorVP editor, Component view, Font font)
    {
        // Font and colours go to the list itself rather than the scroll pane that serves as the
        // editor's view.
        JScrollPane scroller = (JScrollPane) view;
        JList list = (JList) scroller.getViewport().getView();
        list.setFont(font);
    }

    protected void setForeground(ValueEditorVP editor, Component view, Color color)
    {
        JScrollPane scroller = (JScrollPane) view;
        JList list = (JList) scroller.getViewport().getView();
        list.setForeground(color);
    }

    protected void setBackground(ValueEditorVP editor, Component view, Color color)
    {
        JScrollPane scroller = (JScrollPane) view;
        JList list = (JList) scroller.getViewport().getView();
        list.setBackground(color);
    }

    public int getFirstBaseLine(ComponentImageBox cib)
    {
        // Both baselines use the same visible row count that createList applies; the final flag
        // tells FormUtil which of the two is wanted.
        return FormUtil.getBaseLine(
            (ValueEditorVP) cib, getVisibleRowCount(), false);
    }

    public int getLastBaseLine(ComponentImageBox cib)
    {
        return FormUtil.getBaseLine(
            (ValueEditorVP) cib, getVisibleRowCount(), true);
    }
}
