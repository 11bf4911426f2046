/*
 * Rebuilds the view of each DocBook tgroup or entrytbl touched by a batch of element changes.
 * elementChanged collects the enclosing groups of changed elements into tableGroups without
 * duplicates, calls rebuildView once per group, then empties the list. Structure events count for
 * any element inside a table; attribute events count only for colspec and spanspec elements.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public class TableObserver implements CustomViewManager.BasicElementObserver
{
    private DocumentView docView;
    /**
     * Scratch list for one elementChanged call, cleared on entry and after the rebuild.
     */
    private ArrayList tableGroups = new ArrayList();

    public TableObserver(StyledViewFactory factory)
    {
        this.docView = factory.getDocumentView();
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

        for (int i = 0; i < events.length; ++i)
        {
            DocumentEvent event = events[i];

            switch (event.getId())
            {
              // Element structure events.
              case 10:
              case 11:
              case 12:
                {
                    Element node = 
                        ((ElementStructureEvent) event).getElementSource();

                    Element group = findTableGroup(node);
                    // The contains check keeps each group once, so a batch touching many cells of
                    // one tgroup rebuilds it a single time.
                    if (group != null && !tableGroups.contains(group))
                        tableGroups.add(group);
                }
                break;
                
              // Element attribute events.
              case 20:
              case 21:
              case 22:
                {
                    Element node = 
                        ((ElementAttributeEvent) event).getElementSource();

                    String localName = node.getLocalName();

                    // Attribute changes on other elements, such as an entry, trigger no rebuild
                    // here.
                    if (localName.equals("colspec") || 
                        localName.equals("spanspec"))
                    {
                        Element group = findTableGroup(node);
                        if (group != null && !tableGroups.contains(group))
                            tableGroups.add(group);
                    }
                }
                break;
            }
        }

        // An empty list means no table was affected, so nothing is rebuilt.
        final int len = tableGroups.size();
        if (len <= 0)
            return;

        // Rebuild the views of the affected tgroups and entrytbls.

        for (int i = 0; i < len; ++i)
        {
            Element group = (Element) tableGroups.get(i);
            docView.rebuildView(group);
        }

        tableGroups.clear();
    }

    /**
     * Returns node itself or its nearest ancestor named tgroup or entrytbl, or null if none
     * exists.
     */
    private static final Element findTableGroup(Element node)
    {
        Element container = node;

        while (container != null)
        {
            String localName = container.getLocalName();
            if (localName.equals("tgroup") || localName.equals("entrytbl"))
                return container;

            container = container.getParentElement();
        }

        return null;
    }
}
