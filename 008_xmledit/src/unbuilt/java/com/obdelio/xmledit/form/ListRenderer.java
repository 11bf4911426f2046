/*
 * Shows an element's value as a Swing list of items inside a scroll pane, in single or multiple
 * selection mode. setParameters fills the items, row count, selection mode and separator from
 * style parameters. createList and configureScroller then size the list and its scroll bars from
 * those fields, both for the cached template and for each component that doCreateComponent builds.
 * setValue maps a value string onto selected items, and getValue maps the selection back to a
 * string. The "settingValue" client property on the scroll pane keeps selection changes made by
 * setValue from being committed as edits.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// ----------------------------------------------------------------------------
// ListRenderer
// ----------------------------------------------------------------------------

final public class ListRenderer extends ValueEditorRenderer
{
    /**
     * A table of values and optional labels. Default is an empty array.
     */
    public ListItem[] items = new ListItem[0];

    /**
     * Number of rows.
     * If &lt;= 0, the number of rows depend on the number of items in the list.
     * <p>
     * Default is -1.
     */
    public int rows = -1;

    /**
     * Whether list allows multiple selection.
     * <p>
     * Default is false.
     */
    public boolean multiple = false;

    /**
     * Separator used to create a list of values from the selected items when
     * multiple=true. 
     * <p>
     * Used only when multiple=true.
     * <p>
     * '\0' means space. Default is '\0'.
     */
    public char separator = '\0';

    /**
     * Built by getTemplate from the fields as they are at its first call, then reused on later
     * calls.
     */
    private JList template = null;
    private JScrollPane templateScroller = null;

    /**
     * Upper bound, in characters, on the prototype cell string; a prototype that reaches it also
     * turns the horizontal scroll bar on.
     */
    private static final int MAX_WIDTH = 60;

    public ListRenderer()
    {
    }

    public void setParameters(
	StyleValue[] parameters, Style style,
        StyledViewFactory svf, Element elem, Name editor)
    {
	super.setParameters(parameters, style, svf, elem, editor);

	// A null result is replaced by an empty array, so the rest of the class can read items.length
	// without a null check.
	items = FormUtil.parametersToItems(parameters, style, svf, elem, editor);
	if (items == null) {
	    items = new ListItem[0];
	}

	// Rounds the count down to an even number so every name has a value after it; with 5
	// parameters n is 4 and the last one is ignored.
	int n = (parameters.length / 2) * 2;

	for (int i = 0; i < n; i += 2) {
	    StyleValue param = parameters[i];

	    // The scan stops at the first pair whose name entry is not of type 2, so later pairs leave
	    // the fields at the values they already hold.
	    if (param.type != 2) {
		return;
	    }

	    String name = param.string;
	    StyleValue value = parameters[i + 1];

	    if ("rows".equals(name)) {
		rows = value.intValue(elem, -1);
	    } else if ("selection".equals(name)) {
		// Any selection value other than exactly "multiple" turns multiple selection off.
		multiple = "multiple".equals(value.stringValue(elem));
	    } else if ("separator".equals(name)) {
                String sep = value.stringValue(elem);
                // Only the first character is kept; a null or empty value leaves the separator as
                // it was.
                if (sep != null && sep.length() > 0) {
                    separator = sep.charAt(0);
                }
            }
	}
    }

    public int hashCode()
    {
        // Folds in exactly the fields that equals compares, so equal renderers hash alike; because
        // XOR is used, the order of the items has no effect on the hash.
        int hash = super.hashCode();

	for (int i = 0; i < items.length; ++i) {
	    hash ^= items[i].hashCode();
	}

        return hash ^ rows ^ (multiple ? 1 : 0) ^ separator;
    }

    public boolean equals(Object object)
    {
	if (object == null || !(object instanceof ListRenderer)) {
	    return false;
	} else {
	    if (!super.equals(object)) {
		return false;
	    }

	    ListRenderer renderer = (ListRenderer) object;

	    // The scalar and length checks come first, so the item loop below can index both arrays
	    // without running past either one.
	    if (rows != renderer.rows ||
		multiple != renderer.multiple ||
		separator != renderer.separator ||
		items.length != renderer.items.length) {
		return false;
	    }

	    // Items must match pairwise and in the same order.
	    for (int i = 0; i < items.length; ++i) {
		if (!items[i].equals(renderer.items[i])) {
		    return false;
		}
	    }

	    return true;
	}
    }

    public Component getTemplate()
    {
        // Creates the template list and its scroll pane lazily, on first use.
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

	// set prototype

	int width = 5;

	// Width is the length of the longest item text, starting from 5. For example, a longest item
	// "Yellow" gives 6, plus 1 is 7, so the prototype is "xxxxxxx"; an 80-character item gives 81,
	// which is capped to 60.
	for (int i = 0; i < items.length; ++i) {
	    int w = items[i].toString().length();
	    if (w > width) {
		width = w;
	    }
	}

	width += 1;
	if (width > MAX_WIDTH) {
	    width = MAX_WIDTH;
	}

	StringBuffer prototype = new StringBuffer();

	while (width > 0) {
	    prototype.append('x');
	    --width;
	}

	// With a prototype, the list sizes every cell from this one string instead of measuring each
	// item.
	list.setPrototypeCellValue(prototype.toString());

	list.setVisibleRowCount(getVisibleRowCount());

	return list;
    }

    private int getVisibleRowCount()
    {
	int visibleRows;

	// A positive rows wins; otherwise the count follows the items: 3 for an empty list, else the
	// item count capped at 10, so 25 items give 10 and 4 items give 4.
	if (rows > 0) {
	    visibleRows = rows;
	} else {
	    if (items.length == 0) {
		visibleRows = 3;
	    } else {
		if (items.length > 10) {
		    visibleRows = 10;
		} else {
		    visibleRows = items.length;
		}
	    }
	}

	return visibleRows;
    }

    private void configureScroller(final JScrollPane scroller, JList list)
    {
	String prototype = (String) list.getPrototypeCellValue();

	// The prototype only reaches MAX_WIDTH when the longest item text was capped or was exactly 59
	// characters long, so only then is a horizontal bar shown.
	if (prototype.length() < MAX_WIDTH) {
	    scroller.setHorizontalScrollBarPolicy(
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	} else {
	    scroller.setHorizontalScrollBarPolicy(
		JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	    // The scroll bars are taken out of the focus cycle, so Tab moves straight to the list.
	    scroller.getHorizontalScrollBar().setFocusable(false);
	}

	// The vertical bar is shown only when there are more items than visible rows.
	if (items.length <= list.getVisibleRowCount()) {
	    scroller.setVerticalScrollBarPolicy(
		JScrollPane.VERTICAL_SCROLLBAR_NEVER);
	} else {
	    scroller.setVerticalScrollBarPolicy(
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    scroller.getVerticalScrollBar().setFocusable(false);
	}
    }

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        // Each call builds a fresh list from the current fields, separate from the cached
        // template.
        final JList list = createList();
        final JScrollPane scroller = new JScrollPane(list);

        configureScroller(scroller, list);

        // ----------------------------------------------------------------

        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // setValue sets this property to TRUE while it changes the selection, so those
                // changes are not committed back as user edits.
                if (!Boolean.TRUE.equals(scroller.getClientProperty("settingValue"))) {
                    // Waits for the final event of a drag; in single mode a cleared selection,
                    // which gives null, does not commit.
                    if (!e.getValueIsAdjusting() && 
                        (multiple || list.getSelectedValue() != null)) {

                        setCommitNeeded(editor, scroller, true);
                        commit(editor, scroller, true);
                    }
                }
            }
        });

        // ----------------------------------------------------------------

        scroller.putClientProperty("settingValue", Boolean.FALSE);

        return scroller;
    }

    protected boolean setValue(ValueEditorVP editor, Component component, 
	String value)
    {
	JScrollPane scroller = (JScrollPane) component;
	JList list = (JList) scroller.getViewport().getView();

	boolean valueSet = false;

        // With no items, nothing is selected or cleared, and false is returned.
        if (items.length > 0) {
            // Raised before any selection change so the listener added in doCreateComponent
            // ignores these changes; it is lowered again at the end.
            scroller.putClientProperty("settingValue", Boolean.TRUE);

            if (value != null) {
                if (multiple) {
                    // Select all values contained in value.

                    String[] vals; 
                    // A separator of '\0' means the list is split with XMLUtil.splitList; any
                    // other separator splits on that character.
                    if (separator == '\0') {
                        vals = XMLUtil.splitList(value);
                    } else {
                        vals = StringUtil.split(value, separator);
                    }

                    int[] indices = new int[vals.length];
                    int nIndices = 0;

                    // Each token is matched to the first item with that value, and an item that is
                    // already recorded is not added a second time.
                    for (int i = 0; i < vals.length; ++i) {
                        String val = vals[i];

                        for (int j = 0; j < items.length; ++j) {
                            if (val.equals(items[j].getValue())) {
                                boolean newVal = true;
                                for (int k = 0; k < nIndices; ++k) {
                                    if (indices[k] == j) {
                                        newVal = false;
                                        break;
                                    } 
                                }
                                if (newVal) {
                                    indices[nIndices++] = j;
                                }

                                break;
                            }
                        }
                    }

                    list.clearSelection();

                    // True only when every token matched a distinct item; "a b a" over items a and
                    // b gives nIndices 2 against 3 tokens, so the result is false and nothing is
                    // selected. The equality also means indices is fully filled before
                    // setSelectedIndices reads the whole array. If the split yields no tokens, the
                    // result is true and the selection stays empty.
                    valueSet = (nIndices == vals.length);

                    if (valueSet && nIndices > 0) {
                        list.setSelectedIndices(indices);
                        // Scrolls to the last selected index.
                        list.ensureIndexIsVisible(indices[nIndices - 1]);
                    } else {
                        // Just make sure that the first element is visible.
                        list.ensureIndexIsVisible(0);
                    }
                } else {
		    // Select first value found.

                    int index = -1;

                    // The first item whose value equals the string is selected; if none matches,
                    // the selection is cleared and false is returned.
                    for (int i = 0; i < items.length; ++i) {
                        if (value.equals(items[i].getValue())) {
                            valueSet = true;
                            index = i;
                            break;
                        }
                    }

                    if (index < 0) {
                        list.clearSelection();
                        // Just make sure that the first element is visible.
                        list.ensureIndexIsVisible(0);
                    } else {
                        list.setSelectedIndex(index);
                        list.ensureIndexIsVisible(index);
                    }
		}
            } else {
		// A null value clears the selection and returns false.
		list.clearSelection();
		// Just make sure that the first element is visible.
		list.ensureIndexIsVisible(0);
	    }

            scroller.putClientProperty("settingValue", Boolean.FALSE);
        }

	return valueSet;
    }

    protected String getValue(ValueEditorVP editor, Component component)
    {
	JScrollPane scroller = (JScrollPane) component;
	JList list = (JList) scroller.getViewport().getView();

	String value;

	// The values of the selected items are joined with the separator, or with a space when it is
	// '\0'; an empty selection yields "" rather than null, while in single mode null means that
	// nothing is selected.
	if (multiple) {
	    Object[] selObjs = list.getSelectedValues();

	    char sep = separator == '\0' ? ' ' : separator;
	    StringBuffer sbuf = new StringBuffer();

	    for (int i = 0; i < selObjs.length; ++i) {
	        ListItem selObj = (ListItem) selObjs[i];
		if (i > 0) {
		    sbuf.append(sep);
		}
		sbuf.append(selObj.getValue());
	    }

	    value = sbuf.toString();
	} else {
	    ListItem selObj = (ListItem) list.getSelectedValue();

	    if (selObj == null) {
	        value = null;
	    } else {
	        value = selObj.getValue();
	    }
	}

	return value;
    }

    protected void showError(ValueEditorVP editor, Component component)
    {
	JScrollPane scroller = (JScrollPane) component;
	JList list = (JList) scroller.getViewport().getView();

	// Beeps, moves focus to the list, then calls configure with the same editor and component.
	list.getToolkit().beep();

	list.requestFocus();

	configure(editor, component);
    }

    // ------------------------------------------------------------------------

    protected void setFont(ValueEditorVP editor, Component component, Font font)
    {
	JScrollPane scroller = (JScrollPane) component;
	JList list = (JList) scroller.getViewport().getView();

	// The font and colors are set on the list, not on the scroll pane, because the list draws the
	// items.
	list.setFont(font);
    }

    protected void setForeground(
	ValueEditorVP editor, Component component, Color c)
    {
	JScrollPane scroller = (JScrollPane) component;
	JList list = (JList) scroller.getViewport().getView();

	list.setForeground(c);
    }

    protected void setBackground(
	ValueEditorVP editor, Component component, Color c)
    {
	JScrollPane scroller = (JScrollPane) component;
	JList list = (JList) scroller.getViewport().getView();

	list.setBackground(c);
    }

    // ------------------------------------------------------------------------

    public int getFirstBaseLine(ComponentImageBox box)
    {
        // Passes the visible row count to FormUtil.getBaseLine; the only difference from
        // getLastBaseLine is the boolean argument, which is false here and true there.
        return FormUtil.getBaseLine((ValueEditorVP) box, getVisibleRowCount(), 
            false);
    }

    public int getLastBaseLine(ComponentImageBox box)
    {
        return FormUtil.getBaseLine((ValueEditorVP) box, getVisibleRowCount(), 
            true);
    }
}
