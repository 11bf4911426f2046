/*
 * Treats an element as a block group that reports itself as a table row group, with everything
 * else inherited from BlockGroupView.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

public class RowGroupView extends BlockGroupView {
	public RowGroupView(Element element, Style style)
	{
		super(element, style);
	}

	public Display getDisplay() 
	{
		return Display.TABLE_ROW_GROUP;
	}
}
