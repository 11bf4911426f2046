/*
 * Single-selection scrolling list of strings. The constructor sizes the list from a prototype cell
 * made of prototypeLength 'x' characters and a visible row count. setItems replaces the contents,
 * optionally sorted, and getItem reads the current selection.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.util.StringUtil;

import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Item selector.
 */
public class ItemSelector extends JScrollPane
{
    private JList list;

    public ItemSelector(int visibleRowCount, int prototypeLength)
    {
        this.list = new JList();
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // For example, a prototypeLength of 3 gives "xxx", and 0 or less gives an empty prototype.
        StringBuffer buffer = new StringBuffer();
        while (prototypeLength > 0) {
            buffer.append('x');
	    --prototypeLength;
        }
        this.list.setPrototypeCellValue(buffer.toString());

        this.list.setVisibleRowCount(visibleRowCount);

        getViewport().setView(this.list);
    }

    /**
     * @param sort sort items or not.
     * @param selectItem pre-selected item or not.
     */
    public void setItems(String[] items, boolean sort, String selectItem)
    {
        if (sort && items.length > 1) {
            // Sorting works on a copy, so the caller's array keeps its order.
            String[] sorted = new String[items.length];
            System.arraycopy(items, 0, sorted, 0, items.length);
            Arrays.sort(sorted);
            items = sorted;
        }

        // A preselection that is not among the items is dropped, so the list scrolls to the top
        // instead.
        if (selectItem != null && !StringUtil.contains(items, selectItem)) {
            selectItem = null;
        }

        this.list.setListData(items);

        if (selectItem != null) {
            this.list.setSelectedValue(selectItem, true); 
        } else {
            this.list.ensureIndexIsVisible(0);
        }
    }

    public String getItem()
    {
        // Null when nothing is selected.
        return (String) this.list.getSelectedValue();
    }
}
