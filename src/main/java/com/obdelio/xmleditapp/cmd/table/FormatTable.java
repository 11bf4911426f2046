package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

abstract public class FormatTable extends RecordableCommand {
    protected FormatTable() {
    }

    // prepare
    //---------------------------------------------------------------------
    
    protected ArrayList<Element> selectedElements =
        new ArrayList<Element>();

    // Determined by prepare(). Corresponds to the table elements
    // included in the selection: cell, row, table.
    protected int propertySet;
    
    @Override
    public boolean prepare(DocumentView view, String parameter,
        int x, int y) {
        boolean status;
        
        // Do this here in case prepare() is later invoked more than
        // once on the same FormatTable instance.
        selectedElements.clear();
        propertySet = 0;
        
        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }
        
        NodeMark selected = mm.getSelected();
        
        if (selected != null) {
            Node first = selected.getNode();
            
            if (first.getType() != Node.Type.ELEMENT ||
                first.isEditable() == false) {// belt and suspender
                status = false;
            } else {
                Node last = null;
                
                NodeMark selected2 = mm.getSelected2();
                
                if (selected2 != null) {
                    last = selected2.getNode();
                    
                    if (last.getType() != Node.Type.ELEMENT ||
                        last.isEditable() == false) {// belt and suspender
                        return false;
                    }
                }
                
                propertySet = checkNodeSelection(view, 
                    (Element) first, (Element) last, selectedElements);
                status = (propertySet != (byte) 0);
            }
        } else {
            TextLocation tl = mm.getDot();
            
            if (tl == null) {
                status = false;
            } else {
                TextLocation tl2 = mm.getMark();
                
                if (tl2 != null && (tl2.getTextNode() != tl.getTextNode() ||
                    tl2.getOffset() != tl.getOffset())) {
                    status = false;
                } else {
                    Element parent = tl.getTextNode().getParentElement();
                    
                    if (parent == null) {
                        status = false;
                    } else {
                        propertySet = checkImplicitElement(
                            view, parent, selectedElements);
                        status = (propertySet != (byte) 0);
                    }
                }
            }
        }
        
        if (status == false) {
            if (selectedElements != null) {
                selectedElements.clear();
            }
            propertySet = 0;
            
            return false;
        }
        
        return true;
    }

    // Return 0 if the first element or the first and last elements
    // included in the selection (given by the last two arguments)
    // do not correspond to a cell, a row, or the table. Otherwise,
    // return the property set for the valid selection and add the
    // elements which must be modified to list.
    protected abstract int checkNodeSelection(DocumentView view,
        Element first, Element last, List<Element> list);

    protected static final boolean addSelectedElements(
        Element first, Element last, List<Element> list, Name... names) {
        assert (ArrayUtil.find(names, first.getName()) >= 0);
        
        if(last == null) {
            list.add(first);
            return true;
        }
        
        switch (EditUtil.checkRange(first.getParent(), first, last)) {
        case INVALID:
            return false;
        case REVERSED:
            {
                Element swap = first;
                first = last;
                last = swap;
                // Make sure that first does precede last:-).
            }
            break;
        default:
            break;
        }
        
        list.add(first);
        
        for (Node next = first.getNextSibling(); next != last;
            next = next.getNextSibling()) {
            if (next.getType() != Node.Type.ELEMENT ||
                next.isEditable() == false) {// belt and suspender
                list.clear(); // Do it clean.
                return false;
            }
            
            Element e = (Element) next;
            if (ArrayUtil.find(names, e.getName()) < 0) {
                list.clear(); // Do it clean.
                return false;
            }
            
            list.add(e);
        }
        
        if (ArrayUtil.find(names, first.getName()) < 0 ||
            ArrayUtil.find(names, last.getName()) < 0) {
            list.clear(); // Do it clean.
            return false;
        }
        
        list.add(last);
        
        return true;
    }

    protected static final boolean addSelectedElements(
        Element first, Element last, List<Element> list, String... localNames) {
        assert (StringList.indexOf(localNames, first.getLocalName()) >= 0);
        
        if(last == null) {
            list.add(first);
            return true;
        }
        
        switch (EditUtil.checkRange(first.getParent(), first, last)) {
        case INVALID:
            return false;
        case REVERSED:
            {
                Element swap = first;
                first = last;
                last = swap;
                // Make sure that first does precede last:-).
            }
            break;
        default:
            break;
        }
        
        list.add(first);
        
        for (Node next = first.getNextSibling(); next != last;
            next = next.getNextSibling()) {
            if (next.getType() != Node.Type.ELEMENT ||
                next.isEditable() == false) {// belt and suspender
                list.clear(); // Do it clean.
                return false;
            }
            
            Element e = (Element) next;
            if (StringList.indexOf(localNames, e.getLocalName()) < 0) {
                list.clear(); // Do it clean.
                return false;
            }
            
            list.add(e);
        }
        
        if (StringList.indexOf(localNames, first.getLocalName()) < 0 ||
            StringList.indexOf(localNames, last.getLocalName()) < 0) {
            list.clear(); // Do it clean.
            return false;
        }
        
        list.add(last);
        
        return true;
    }

    // Return 0 if parent does not correspond to a cell. Otherwise,
    // return the property set for the valid case and add the
    // elements which must be modified to list.
    protected abstract int checkImplicitElement(
        DocumentView view, Element parent, List<Element> list);
    
    protected static final Element addImplicitCellElement(
        Element start, List<Element> list, Name... names) {
        Element e = start;
        
        while (e != null) {
            if (ArrayUtil.find(names, e.getName()) < 0) {
                e = e.getParentElement();
            } else {
                if (e.isEditable()) {
                    list.add(e);
                    return e;
                } else {
                    break; // out-of-while
                }
            }
        }
        
        return null;
    }

    protected static final Element addImplicitCellElement(
        Element start, List<Element> list, String... localNames) {
        Element e = start;
        
        while (e != null) {
            if (StringList.indexOf(localNames, e.getLocalName()) < 0) {
                e = e.getParentElement();
            } else {
                if (e.isEditable()) {
                    list.add(e);
                    return e;
                } else {    
                    break; // out-of-while
                }
            }
        }
        
        return null;
    }

    // execute
    //---------------------------------------------------------------------

    @Override
    protected Object doExecute(DocumentView view, String parameter,
        int x, int y) {
        boolean status;
        
        TableFormat format = new TableFormat(propertySet);
        
        if (parameter == null) {
            status = true;
        } else {
            status = !format.parse(parameter);
        }
        
        if (status) { // Let the user edit the format.
            int nelements = selectedElements.size();
            
            initTableFormat(view, selectedElements, format);
            
            TableFormatEditor editor;
            String title;
            
            if (nelements == 1) {
                Element e = selectedElements.get(0);
                String name = e.getName().format(false, e);
                title = Msg.msg("formatSelectedElement", name);
            } else {
                title = Msg.msg("formatSelectedElements");
            }
            
            editor = createTableFormatEditor(view.getPanel(), 
                title, propertySet);
            
            format = editor.edit(format);
            
            if (format == null) {
                if (selectedElements != null) { // not strictly necessary
                    selectedElements.clear();
                }
                propertySet = 0;
                
                return EXECUTION_FAILED;
            }
        }
        
        MarkManager mm = view.getMarkManager();
        
        mm.beginMark();
        
        if (applyTableFormat(view, selectedElements, format)) {
            String title = Msg.msg("formatTable");
            
            view.describeUndo(title);
            
            view.addToCommandHistory(this, format.toString(), title);
        }
        
        mm.endMark();
        
        if (selectedElements != null) { // not strictly necessary
            selectedElements.clear();
        }
        propertySet = 0;
        
        return null;
    }

    protected TableFormatEditor createTableFormatEditor(Component parent, 
        String title, int propertySet) {
        return new TableFormatEditor(parent, title, propertySet);
    }
    
    protected abstract void initTableFormat(DocumentView view, 
        List<Element> selected, TableFormat format);
    
    protected abstract boolean applyTableFormat(DocumentView view, 
        List<Element> selected, TableFormat format);
    
    protected static final boolean changeAttribute(Element e, 
        Name name, String value, boolean[] editStarted) {
        if (ObjectUtil.equals(e.getAttribute(name), value)) {
            return false;
        }
        
        if (editStarted != null && editStarted[0] == false) {
            editStarted[0] = true;
            
            Document doc = e.getDocument();
            
            if (doc != null) {
                doc.beginEdit();
            }
        }
        
        if (value == null) {
            e.removeAttribute(name);
        } else {
            e.putAttribute(name, value);
        }
        
        return true;
    }
    
    protected static final Name STYLE_ATTR = Name.get(Namespace.NONE, "style");
    
    protected static boolean changeStyleProp(Element element, String name,
        String value, boolean[] editStarted) {
        
        String[] props = getStyleProps(element);
        
        if (props == null) {
            props = StringList.EMPTY_LIST;
        }// else don't copy
        
        props = changeStyleProp(props, name, value);
        
        String newStyle;
        
        if (props.length == 0) {
            newStyle = null;
        } else {
            newStyle = joinStyleProps(props);
        }
        
        return changeAttribute(element, STYLE_ATTR, newStyle, editStarted);
    }
    
    // Sets property name to value in src, appending it if absent.
    // A null value removes the property.
    //
    // src may be modified in place.
    protected static String[] changeStyleProp(
        String[] src, String name, String value) {
        String dst;
        
        if (value == null) {
            dst = null;
        } else {
            StringBuilder buffer = new StringBuilder(name);
            buffer.append(": ");
            buffer.append(value);
            
            dst =  buffer.toString();
        }
        
        int i = indexOfStyleProp(src, name);
        if (i < 0) {
            if (dst != null) {
                src = StringList.append(src, dst);
            }
        } else {
            if (dst == null) {
                src = StringList.removeAt(src, i);
            } else {
                src[i] = dst;
            }
        }
        
        return src;
    }
    
    protected static String joinStyleProps(String... props) {
        StringBuilder buffer = new StringBuilder();
        
        boolean first = true;
        
        for (String prop : props) {
            if (first) {
                first = false;
            } else {
                buffer.append(' ');
            }
            
            buffer.append(prop);
            buffer.append(';');
        }
        
        return buffer.toString();
    }
    
    protected static String getStyleProp(Element element, String name) {
        String[] props = getStyleProps(element);
        if (props == null) {
            return null;
        }
        
        return getStyleProp(props, name);
    }
    
    protected static String[] getStyleProps(Element element) {
        String styleValue = element.getAttribute(STYLE_ATTR);
        if (styleValue == null) {
            return null;
        }
        
        String[] props = splitStyleProps(styleValue);
        if (props.length == 0) {
            return null;
        }
        
        return props;
    }   
    
    protected static String getStyleProp(String[] props, String name) {
        int i = indexOfStyleProp(props, name);
        if (i < 0) {
            return null;
        }
        
        String prop = props[i];
        String value = prop.substring(name.length() + 1).trim();
        if (value.length() == 0) {
            value = null;
        }
        
        return value;
    }
    
    protected static int indexOfStyleProp(String[] props, String name) {
        final String prefix = name + ":";
        
        for (int i = 0, n = props.length; i < n; ++i) {
            if (props[i].startsWith(prefix)) {
                return i;
            }
        }
        
        return -1;
    }
    
    protected static String[] splitStyleProps(String style) {
        ArrayList<String> props = new ArrayList<String>();
        
        char quoted = '\u0000';
        
        StringBuilder buffer = null;
        
        for (int i = 0, n = style.length(); i < n; ++i) {
            char c = style.charAt(i);
            
            switch (c) {
            case ';':
                if (quoted != '\u0000') {
                    buffer.append(c);
                } else {
                    if (buffer != null) {
                        String prop = buffer.toString().trim();
                        
                        if (prop.length() > 0) {
                            props.add(prop);
                        }
                        
                        buffer = null;
                    }
                }
                break;
            
            case '"':
            case '\'':
                if (quoted != '\u0000') {
                    if (c == quoted) {
                        int last = buffer.length() - 1;
                        
                        if (last < 0 || buffer.charAt(last) != '\\') {
                            quoted = '\u0000';
                        }
                    }
                } else {
                    quoted = c;
                }
                // and no break;
                
            default:
                if (buffer == null) {
                    buffer = new StringBuilder();
                }
                buffer.append(c);
                
                break;
            }
        }
        
        if (buffer != null) {
            String prop = buffer.toString().trim();
            
            if (prop.length() > 0) {
                props.add(prop);
            }
        }
        
        return props.toArray(new String[props.size()]);
    }
}
