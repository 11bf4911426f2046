/*
 * Each batch of document events is scanned to collect the distinct tables affected. Tree changes
 * and inclusion updates on a table or colgroup count only when a col or colgroup node was added or
 * removed, while an attribute change counts on any col or colgroup. The tables list is cleared at
 * the start and end of each call and holds each table once, so every affected table is rebuilt
 * once per batch, after all events are read. Subclasses can widen which names count as tables or
 * column elements through the overridable predicates.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Element observer which rebuilds the view of a table whenever its col or
 * colgroup elements are added, removed, replaced or have their attributes
 * changed.
 */
public class TableObserver implements CustomViewManager.BasicElementObserver {
    private DocumentView docView;
    private ArrayList<Element> tables = new ArrayList<Element>();

    public TableObserver(StyledViewFactory svFactory) {
	docView = svFactory.getDocumentView();
    }

    public void customViewAdded() {
    }

    public void customViewRemoved() {
    }

    public void elementChanged(DocumentEvent[] events) {
	tables.clear();

	for (int i = 0; i < events.length; ++i) {
	    DocumentEvent event = events[i];

	    switch (event.getType()) {
	    case CHILD_ADDED:
	    case CHILD_REPLACED:
	    case CHILD_REMOVED:
		{
		    TreeEvent e = (TreeEvent) event;
		    Element eSource = e.getElementSource();

		    // Events with no element source are skipped.
		    if (eSource == null) {
			break;
		    }

		    String eSource_localname = eSource.getLocalName();

		    if ((isTable(eSource) || 
			 eSource_localname.equals("colgroup"))
			&&
			 (isTableStyleModifier(e.getOldChild()) ||
			  isTableStyleModifier(e.getNewChild()))) {

			// findTable walks up from the source, so a colgroup change resolves to its enclosing
			// table, and a table source resolves to itself.
			Element table = findTable(eSource);

			if (table != null && !tables.contains(table)) {
			    tables.add(table);
			}
		    }
		}
		break;
		
	    case ATTRIBUTE_CHANGED:
	    case ATTRIBUTE_ADDED:
	    case ATTRIBUTE_REMOVED:
		{
		    AttributeEvent e = (AttributeEvent) event;
		    Element eSource = e.getElementSource();
		    String eSource_localname = eSource.getLocalName();

		    if (eSource_localname.equals("colgroup") ||
			eSource_localname.equals("col")) {
			Element table = findTable(eSource);

			if (table != null && !tables.contains(table)) {
			    tables.add(table);
			}
		    }
		}
		break;

	    case INCLUSION_UPDATED:
		{
		    InclusionUpdatedEvent e = (InclusionUpdatedEvent) event;
		    Element eSource = e.getElementSource();

		    if (eSource == null) {
			break;
		    }

		    String eSource_localname = eSource.getLocalName();

		    if (!isTable(eSource) &&
			!eSource_localname.equals("colgroup")) {
			break;
		    }

		    // Old children are checked first, and new children only when none of the old ones
		    // matched.
		    boolean isTableReference = false;

		    Node[] oldChildren = e.getOldChildren();
		    for (int k = 0; k < oldChildren.length; ++k) {
			if (isTableStyleModifier(oldChildren[k])) {
			    isTableReference = true;
			    break;
			}
		    }

		    if (!isTableReference) {
			Node[] newChildren = e.getNewChildren();
			for (int k = 0; k < newChildren.length; ++k) {
			    if (isTableStyleModifier(newChildren[k])) {
				isTableReference = true;
				break;
			    }
			}
		    }

		    if (isTableReference) {
			Element table = findTable(eSource);

			if (table != null && !tables.contains(table)) {
			    tables.add(table);
			}
		    }
		}
		break;

	    default:
		break;
	    }
	}

	int nTables = tables.size();

	if (nTables > 0) {
	    for (int i = 0; i < nTables; ++i) {
		// Rebuilding runs after the whole batch is scanned, so several events on one table cause a
		// single rebuild.
		docView.rebuildView(tables.get(i));
	    }

	    tables.clear();
	}
    }

    // ---
    // Overridables

    protected boolean isTableStyleModifier(Node node) {
	// Null, such as a missing old or new child, and nodes other than elements are not modifiers.
	if (node != null && node.getType() == Node.Type.ELEMENT) {
	    Element e = (Element) node;
	    String localName = e.getLocalName();
	    return isTableStyleModifierName(localName);
	}

	return false;
    }

    /**
     * Override to treat other element names as column markup that changes a table's layout.
     */
    protected boolean isTableStyleModifierName(String localName) {
	return localName.equals("colgroup") || localName.equals("col");
    }

    protected boolean isTable(Element e) {
	String localName = e.getLocalName();
	return isTableName(localName);
    }

    protected boolean isTableName(String localName) {
	return "table".equals(localName);
    }

    /**
     * Returns the nearest element, the start included, whose name is a table name, or null.
     */
    protected Element findTable(Element e) {
	while (e != null) {
	    String localName = e.getLocalName();
	    if (isTableName(localName)) {
		return e;
	    }

	    e = e.getParentElement();
	}

	return null;
    }
}
