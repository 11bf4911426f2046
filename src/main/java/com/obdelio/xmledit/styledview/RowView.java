/*
 * Treats an element as a block group that reports itself as a table row, with everything else
 * inherited from BlockGroupView.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

public class RowView extends BlockGroupView {
	public RowView(Element element, Style style)
	{
		super(element, style);
	}

	public Display getDisplay() 
	{
		return Display.TABLE_ROW;
	}
}
