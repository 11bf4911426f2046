/*
 * Specification of a "toolBarItems" part. PartSpec handles the common parsing and registers the
 * part in spec.toolBarItemsSet. This class adds an optional positive count attribute and creates
 * an AppToolBarItems object attached to a given tool bar. Creation goes through instantiation,
 * bean properties, registration with addPart, then initToolBar, and returns null at the first
 * failure.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppToolBarItems;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JToolBar;

import org.xml.sax.Attributes;

final class ToolBarItemsSpec extends PartSpec
{
	/**
	 * -1 means no count was given; list prints count only when it is positive.
	 */
	public int count = -1;

	// ---------------------------------------------------------------------
	// Overrided methods
	// ---------------------------------------------------------------------

	public ToolBarItemsSpec()
	{
		super("toolBarItems");
	}

	protected Map<String,GUIItemSpec> getPartSet(GUISpec spec)
	{
		return spec.toolBarItemsSet;
	}

	public void startElement(String localName, Attributes atts,
		GUISpec spec)
	{
		// Evaluated before calling super, so the test sees systemId as it was when this start
		// event arrived.
		boolean rootElement =
			"toolBarItems".equals(localName) &&
			systemId == null;

		super.startElement(localName, atts, spec);

		if (rootElement) {
			count = getInt(atts, "count", 1, Integer.MAX_VALUE, -1);
		}
	}

	// ---------------------------------------------------------------------
	// List
	// ---------------------------------------------------------------------

	protected void doListAttributes(PrintWriter out)
	{
		if (count > 0) {
			out.print(" count=");
			out.print(count);
		}
	}

	// ---------------------------------------------------------------------
	// App
	// ---------------------------------------------------------------------

	/**
	 * @param toolBar passed to {@link AppToolBarItems#initToolBar}.
	 */
	public AppToolBarItems createToolBarItems(JToolBar toolBar,
		GUISpec spec, App app)
	{
		AppToolBarItems object = null;

		try {
			// Any failure reports an error and returns null.
			object = (AppToolBarItems) Class.forName(className).newInstance();
		} catch (Throwable e) {
			cannotInstantiate(className, e, spec);
			return null;
		}

		// Bean properties are applied before the part is registered, so it is fully configured
		// when addPart sees it.
		setBeanProperties(object, spec);

		// When addPart refuses the part, initToolBar is never called and null is returned.
		if (!addPart(object, name, spec, app))
			return null;

		// The tool bar is attached once the part is configured and registered.
		try {
			object.initToolBar(toolBar);
		} catch (Throwable e) {
			// An exception from initToolBar is reported the same way as an instantiation failure.
			cannotInstantiate(className, e, spec);
			return null;
		}

		return object;
	}
}
