package com.obdelio.xmledit.cmd.attribute;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.view.DocumentViews;

import org.junit.Test;

/**
 * The table of the Attributes tool: the attributes of the edited element,
 * kept in step with the document.
 */
public class AttributeTableModelTest
{
    @Test
    public void reloadedInclusionHoldingTheEditedElementEmptiesTheTable()
        throws Exception
    {
        Document doc = DocumentViews.load(
            "<doc><sec id='s1'><p n='1'/></sec><sec id='s2'/></doc>",
            "file:/tmp/attrtable.xml");
        Element root = doc.getRootElement();
        Element sec1 = root.getChildElement(0);
        Element sec2 = root.getChildElement(1);
        Element p = sec1.getChildElement(0);

        AttributeTableModel model = new AttributeTableModel();
        model.setDocument(doc);
        model.setElement(p);
        // This checks that the element was set before the event arrives.
        assertSame(p, model.getElement());

        // Both sections are replaced; the first one held the edited element.
        model.inclusionUpdated(
            new InclusionUpdatedEvent(root, null, new Node[] { sec1, sec2 },
                                      new Node[0]),
            0);

        // p lay inside sec1, one of the replaced nodes, so the model drops it and the table has no
        // rows.
        assertNull(model.getElement());
        assertEquals(0, model.getRowCount());
    }
}
