/*
 * Renders an attribute value as a Swing list inside a scroll pane, with single or multiple
 * selection. setParameters reads items, row count, selection mode and separator. createList and
 * configureScroller turn these into a sized list and a scrollbar policy, both for one lazily built
 * template and for each editor's own component. setValue maps an attribute string onto selected
 * indices while a client property on the scroller mutes the selection listener, and getValue turns
 * the selection back into a string.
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

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListRenderer extends ValueEditorRenderer
{
    /**
     * Never null: setParameters replaces a null item list with an empty array, so the loops below
     * need no null check.
     */
    public ListItem[] items = new ListItem[0];
    
    /**
     * Zero or less means the visible row count is derived from the item count in
     * getVisibleRowCount.
     */
    public int rows = -1;
    
    public boolean multiple = false;
    
    /**
     * The NUL character means no separator: values are split as an XML whitespace list and joined
     * with single spaces.
     */
    public char separator = '\0';
    
    // Lazily created by getTemplate.
    private JList template = null;
    private JScrollPane templateScroller = null;
    
    // Maximum width, in characters, of the prototype cell value.
    private static final int MAX_WIDTH = 60;
    
    public ListRenderer()
    {
        super("list");
    }
    
    public void setParameters(StyleValue[] params,
        Style style, StyledViewFactory vf, Element element, Name attrName)
    {
        super.setParameters(params, style, vf, element, attrName);
        
        // Items are read before the loop, so they are set even if the loop stops early.
        items = FormUtil.parametersToItems(params, style, vf, element, attrName);
        if(items == null) {
            items = new ListItem[0];
        }
        
        for(int i = 0, n = (params.length/2)*2; i < n; i += 2) {
            StyleValue pi = params[i];
            if(pi.type != StyleValue.Type.IDENTIFIER) {
                // The first name that is not an identifier ends parsing; later pairs are ignored,
                // and settings read earlier stay.
                return;
            }
            
            String name = pi.string;
            StyleValue value = params[i + 1];
            
            if("rows".equals(name)) {
                rows = value.intValue(element, -1);

            } else if("selection".equals(name)) {
                // Any value other than multiple, null included, gives single selection.
                multiple = "multiple".equals(value.stringValue(element));

            } else if("separator".equals(name)) {
                String sep = value.stringValue(element);
                // Only the first character is used, so ", " gives ','; an empty or null value
                // keeps the previous separator.
                if(sep != null && sep.length() > 0) {
                    separator = sep.charAt(0);
                }
            }
        }
    }
    
    public int hashCode()
    {
        int code = super.hashCode();
        
        for(int i = 0; i < items.length; ++i) {
            code ^= items[i].hashCode();
        }
        
        // XOR mixes the items without regard to order while equals also checks order, so renderers
        // that are equal still get equal codes.
        return code ^ (rows) ^ (multiple ? 1 : 0) ^ (separator);
    }
    
    public boolean equals(Object obj)
    {
        if(obj == null || !(obj instanceof ListRenderer)) {
            return false;
        }
        
        if(super.equals(obj) == false) {
            return false;
        }
        
        ListRenderer r = (ListRenderer) obj;
        if(rows != r.rows ||
           multiple != r.multiple ||
           separator != r.separator ||
           items.length != r.items.length) {
            return false;
        }
        
        // Items are compared position by position, so the same items in another order are not
        // equal.
        for(int i = 0; i < items.length; ++i) {
            if(items[i].equals(r.items[i]) == false) {
                return false;
            }
        }
        
        return true;
    }
    
    //--------------------------------------------------------------------
    // getTemplate
    //--------------------------------------------------------------------
    
    public Component getTemplate()
    {
        // The template list and scroller are built once and reused on every later call; editors
        // get their own through doCreateComponent.
        if(template == null) {
            template = createList();
            
            templateScroller = new JScrollPane(template);
            configureScroller(templateScroller, template);
        }
        
        return templateScroller;
    }
    
    private JList createList()
    {
        JList asList = new JList(items);
        
        asList.setSelectionMode(
            multiple ? 
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
                ListSelectionModel.SINGLE_SELECTION);
        
        // The prototype width is the longest item text, at least 5, plus one, capped at MAX_WIDTH.
        // Items "red" and "green" give 5 + 1 = 6, so the prototype is "xxxxxx"; an 80-character
        // label gives 81, which is cut to 60.
        int width = 5;
        for(int i = 0; i < items.length; ++i) {
            int len = items[i].toString().length();
            if(len > width) {
                width = len;
            }
        }
        width += 1;
        if(width > MAX_WIDTH) {
            width = MAX_WIDTH;
        }
        
        StringBuilder buffer = new StringBuilder();
        while(width > 0) {
            buffer.append('x');
            --width;
        }
        asList.setPrototypeCellValue(buffer.toString());
        
        asList.setVisibleRowCount(getVisibleRowCount());
        
        return asList;
    }
    
    private int getVisibleRowCount()
    {
        // A positive rows value is used as is. Otherwise the item count is used, capped at 10, and
        // an empty list shows 3 rows; 14 items give 10.
        int n = rows;
        if(rows <= 0) {
            if(items.length == 0) {
                n = 3;
            } else {
                n = items.length;
                if(n > 10) {
                    n = 10;
                }
            }
        }
        
        return n;
    }
    
    private void configureScroller(JScrollPane scroller, JList asList)
    {
        String proto = (String) asList.getPrototypeCellValue();
        // A prototype shorter than MAX_WIDTH means the longest text had at most 58 characters and
        // gets no horizontal bar; 59 or more reaches the cap and always gets one.
        if(proto.length() < MAX_WIDTH) {
            // Never show horizontal scrollbar.
            scroller.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            // Always show horizontal scrollbar.
            scroller.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            // Scrollbars are kept out of focus traversal, so keyboard focus goes to the list.
            scroller.getHorizontalScrollBar().setFocusable(false);
        }
        
        // With 14 items and 10 visible rows the vertical bar is always shown; with 8 items and
        // rows unset it never is.
        if(items.length <= asList.getVisibleRowCount()) {
            // Never show vertical scrollbar.
            scroller.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        } else {
            // Always show vertical scrollbar.
            scroller.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scroller.getVerticalScrollBar().setFocusable(false);
        }
    }
    
    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        // Unlike getTemplate, each call builds a fresh list and scroller for one editor.
        final JList asList = createList();
        final JScrollPane scroller = new JScrollPane(asList);
        configureScroller(scroller, asList);
        
        asList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                // Ignore selection changes made by setValue.
                if(Boolean.TRUE.equals(
                       scroller.getClientProperty("settingValue"))) {
                    return;
                }
                
                // Events fired while a selection is still being adjusted, such as during a drag,
                // are skipped; only the final state commits.
                if(e.getValueIsAdjusting()) {
                    return;
                } 
                // In single mode a cleared selection is not committed; in multiple mode even an
                // empty selection commits.
                if(multiple || asList.getSelectedValue() != null) {
                    setCommitNeeded(editor, scroller, true);
                    commit(editor, scroller, true);
                }
            }
        });
        
        // The flag starts false so user selections commit from the first change.
        scroller.putClientProperty("settingValue", Boolean.FALSE);
        
        return scroller;
    }

    protected boolean setValue(ValueEditorVP editor, Component g, String value)
    {
        JScrollPane scroller = (JScrollPane) g;
        JList asList = (JList) scroller.getViewport().getView();
        
        boolean ok = false;
        
        // With no items nothing is touched and false is returned.
        if(items.length > 0) {
            // Raised around every selection change made here, so the listener from
            // doCreateComponent returns early instead of committing.
            scroller.putClientProperty("settingValue", Boolean.TRUE);
            
            // A null value clears the selection and reports false.
            if(value == null) {
                asList.clearSelection();
                asList.ensureIndexIsVisible(0);
            } else if(multiple == false) {
                int crsr = -1;
                
                // Only item values are compared, not labels; the first match is selected.
                for(int i = 0; i < items.length; ++i) {
                    if(value.equals(items[i].value)) {
                        crsr = i;
                        ok = true;
                        break;
                    }
                }
                
                if(crsr < 0) {
                    asList.clearSelection();
                    asList.ensureIndexIsVisible(0);
                } else {
                    asList.setSelectedIndex(crsr);
                    asList.ensureIndexIsVisible(crsr);
                }
                
            } else {
                String[] strs;
                if(separator == '\0') {
                    strs = XMLText.splitList(value);
                } else {
                    strs = StringUtil.split(value, separator);
                }
                
                // indices has room for every token. A token that matches no item, or that repeats
                // an earlier match, is not added, so n then falls short.
                int[] indices = new int[strs.length];
                int n = 0;
                
                for(int i = 0; i < strs.length; ++i) {
                    String str = strs[i];
                    
                    for(int j = 0; j < items.length; ++j) {
                        if(str.equals(items[j].value)) {
                            boolean add = true;

                            for(int k = 0; k < n; ++k) {
                                if(indices[k] == j) {
                                    add = false;
                                    break;
                                }
                            }

                            if(add) {
                                indices[n] = j;
                                ++n;
                            }
                            
                            break;
                        }
                    }
                }
                
                asList.clearSelection();
                // Success needs every token matched exactly once. With items a and b, "a b"
                // selects both, while "a b a" gives n = 2 against 3 tokens, so ok is false and
                // nothing is selected. No tokens give ok true with an empty selection.
                ok = n == strs.length;
                
                if(ok && n > 0) {
                    // When ok, n equals the array length, so every entry of indices is valid; the
                    // view scrolls to the last matched item.
                    asList.setSelectedIndices(indices);
                    asList.ensureIndexIsVisible(indices[n - 1]);
                } else {
                    asList.ensureIndexIsVisible(0);
                }
            }
            
            // Lowered again so that later user changes commit.
            scroller.putClientProperty("settingValue", Boolean.FALSE);
        }
        
        return ok;
    }

    protected String getValue(ValueEditorVP editor, Component g)
    {
        JScrollPane scroller = (JScrollPane) g;
        JList asList = (JList) scroller.getViewport().getView();
        
        // Values are joined in list order with the separator or a space: with separator ',' and a
        // and c selected, the result is "a,c". An empty selection gives an empty string, not null.
        if(multiple) {
            Object[] selectedValues = asList.getSelectedValues();
            char sep = (separator == '\0') ? ' ' : separator;
            
            StringBuilder buffer = new StringBuilder();
            
            for(int i = 0; i < selectedValues.length; ++i) {
                ListItem item = (ListItem) selectedValues[i];
                if(i > 0) {
                    buffer.append(sep);
                }
                buffer.append(item.value);
            }
            
            return buffer.toString();
            
        } else {
            ListItem selectedValue = (ListItem) asList.getSelectedValue();
            
            return (selectedValue == null) ? null : selectedValue.value;
        }
    }
    
    protected void showError(ValueEditorVP editor, Component g)
    {
        JScrollPane scroller = (JScrollPane) g;
        JList asList = (JList) scroller.getViewport().getView();
        // Beeps and moves focus to the list before the scroller is passed to configure.
        asList.getToolkit().beep();
        asList.requestFocus();
        
        configure(editor, scroller);
    }

    protected void setFont(ValueEditorVP editor, Component g, Font f)
    {
        JScrollPane scroller = (JScrollPane) g;
        JList asList = (JList) scroller.getViewport().getView();
        // Styling goes to the inner list, because the component passed in is the scroller.
        asList.setFont(f);
    }

    protected void setForeground(ValueEditorVP editor, Component g, Color c)
    {
        JScrollPane scroller = (JScrollPane) g;
        JList asList = (JList) scroller.getViewport().getView();
        asList.setForeground(c);
    }

    protected void setBackground(ValueEditorVP editor, Component g, Color c)
    {
        JScrollPane scroller = (JScrollPane) g;
        JList asList = (JList) scroller.getViewport().getView();
        asList.setBackground(c);
    }
    
    public int getFirstBaseLine(ComponentImageBox image)
    {
        // Baselines come from FormUtil using the same visible row count the list is built with;
        // the flag is false for the first baseline and true for the last.
        return FormUtil.getBaseLine((ValueEditorVP) image,
            getVisibleRowCount(), false);
    }

    public int getLastBaseLine(ComponentImageBox image)
    {
        return FormUtil.getBaseLine((ValueEditorVP) image,
            getVisibleRowCount(), true);
    }
}
