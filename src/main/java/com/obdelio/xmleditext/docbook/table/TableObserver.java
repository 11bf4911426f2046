/*
 * Watches document edits and rebuilds the view of every table group (tgroup or entrytbl) whose
 * cell layout they may change. elementChanged maps each tree, attribute or inclusion event to the
 * nearest tgroup or entrytbl at or above its source element. It gathers the distinct groups in
 * tableGroups and asks the DocumentView to rebuild each one once the whole batch has been scanned.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public class TableObserver extends Object
    implements CustomViewManager.BasicElementObserver
{
    private DocumentView docView;

    /**
     * Scratch list of distinct table groups for one elementChanged call; cleared at its start and
     * at its end.
     */
    private ArrayList<Element> tableGroups;

    public TableObserver(StyledViewFactory factory)
    {
        docView = factory.getDocumentView();
        tableGroups = new ArrayList<Element>();
    }

    public void customViewAdded()
    {
    }

    public void customViewRemoved()
    {
    }

    public void elementChanged(DocumentEvent[] events)
    {
        tableGroups.clear();

        for (int i = 0; i < events.length; ++i) {
            DocumentEvent e = events[i];

            switch (e.getType()) {
            case CHILD_ADDED:
            case CHILD_REPLACED:
            case CHILD_REMOVED:
            {
                Element parent = ((TreeEvent) e).getElementSource();
                // Edits inside a cell leave the cell layout as it is.
                if (parent == null || parent.getLocalName().equals("entry"))
                    continue;

                Element tableGroup = findTableGroup(parent);
                // The contains check keeps each group once, so several edits in one table trigger
                // a single rebuild.
                if (tableGroup != null && tableGroups.contains(tableGroup) == false)
                    tableGroups.add(tableGroup);
            }
            break;

            case ATTRIBUTE_ADDED:
            case ATTRIBUTE_CHANGED:
            case ATTRIBUTE_REMOVED:
            {
                Element element = ((AttributeEvent) e).getElementSource();
                String localName = element.getLocalName();

                // Among attribute changes, only those on colspec, spanspec and entry trigger a
                // rebuild (tgroup and entrytbl attributes rebuild their own view).
                if (localName.equals("colspec") || localName.equals("spanspec") ||
                    localName.equals("entry")) {
                    Element tableGroup = findTableGroup(element);
                    if (tableGroup != null && tableGroups.contains(tableGroup) == false)
                        tableGroups.add(tableGroup);
                }
            }
            break;

            case INCLUSION_UPDATED:
            {
                // Inclusion updates are handled like structural changes under their source
                // element.
                Element parent = ((InclusionUpdatedEvent) e).getElementSource();
                if (parent == null)
                    continue;

                Element tableGroup = findTableGroup(parent);
                if (tableGroup != null && tableGroups.contains(tableGroup) == false)
                    tableGroups.add(tableGroup);
            }
            break;

            }
        }

        // Rebuilds run only after every event is scanned, so a group touched by many events is
        // rebuilt once.
        int size = tableGroups.size();
        if (size > 0) {
            for (int i = 0; i < size; ++i)
                docView.rebuildView(tableGroups.get(i));

            tableGroups.clear();
        }
    }

    /**
     * Starts at the element itself, so a tgroup or entrytbl source is its own table group. The
     * nearest match wins, so an edit inside an entrytbl rebuilds that entrytbl rather than the
     * outer tgroup. Returns null when no ancestor matches.
     */
    private static final Element findTableGroup(Element element)
    {
        for (; element != null; element = element.getParentElement()) {
            String localName = element.getLocalName();
            if (localName.equals("tgroup") ||
                localName.equals("entrytbl"))
                break;
        }

        return element; // or null
    }
}
