/*
 * Parses leftPanes or rightPanes into an ordered array of PaneRef entries and later builds the
 * matching side of the window from them. While parsing, pane children collect in paneList and
 * later duplicates by name are dropped. At the end tag the list becomes panes. If the layout
 * already has a side of the same kind and a merge spec is present, the new entries are merged into
 * a copy of that parent's panes. As a MergeList it exposes panes to MergeSpec. createPanes returns
 * null, a single pane or a TabbedSplitPane of tabs.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.guiutil.TearOffTab;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
* &lt;leftPanes&gt; and &lt;rightPanes&gt;.
*/
final class Panes extends GUIItemSpec implements MergeList
{
	/**
	* Default width of split pane containing panes.
	*/
	public static final double DEFAULT_WIDTH = 0.25;

	/**
	* Default height of top (higher) side/strip.
	*/
	public static final double DEFAULT_TOP_HEIGHT = 0.5;

	//--------------------------------------------------------------------

	public PaneRef[] panes;

	public double width;
	private ArrayList<PaneRef> paneList; // during parsing

	public double topHeight;

	public boolean isLeftPanes;

	private String elementLocalName;

	private MergeSpec mergeSpec;

	public Panes(String localName)
	{
		this.elementLocalName = localName;
		this.isLeftPanes = localName.equals("leftPanes");
	}

	@Override
	public void startElement(String localName, Attributes attrs, GUISpec spec)
	{
		if (elementLocalName.equals(localName))
		{
			if (systemId == null)
			{
				recordLocation(spec);

				paneList = new ArrayList<PaneRef>();

				// The -1.0 argument marks the size as unset; endElement and merge later replace
				// any negative value from the parent or with the default.
				width = getDouble(attrs, "width", 0.0, 1.0, -1.0);

				topHeight = getDouble(attrs, "topHeight", 0.0, 1.0, -1.0);

				// Stays null unless the element carries an insert or replace attribute; an insert
				// child can set it later.
				mergeSpec = MergeSpec.fromAttributes(attrs);
			}
			else
			{
				unknownChildElement(localName, spec);
			}
		}
		else if ("pane".equals(localName))
		{
			String paneName = getNMTOKEN(attrs, "name", null);
			if (paneName == null)
			{
				missingOrInvalidAttribute("name", spec);
			}
			else
			{
				boolean atBottom;
				String position = getNMTOKEN(attrs, "position", null);

				// Any position other than bottom, including none, puts the pane in the top strip.
				if ("bottom".equals(position))
				{
					atBottom = true;
				}
				else
				{
					atBottom = false;
				}

				boolean selected = getBoolean(attrs, "selected", false);

				PaneRef ref =
					new PaneRef(paneName, atBottom, selected);

				// PaneRef.equals compares names only, so a repeated name is ignored and the first
				// entry's position and selection are kept.
				if (! paneList.contains(ref))
				{
					paneList.add(ref);
				}
			}
		}
		else if ("insert".equals(localName))
		{
			// The insert point is the number of panes read so far. For example, own panes a, b,
			// then insert, then c, merged with parent panes x, y, give a, b, x, y, c.
			mergeSpec = new MergeSpec(paneList.size());
		}
		else
		{
			unknownChildElement(localName, spec);
		}
	}

	@Override
	public void endElement(String localName, char[] text, int length, GUISpec spec)
	{
		if (elementLocalName.equals(localName))
		{
			spec.popLoader();

			// From here on panes is what merge and the MergeList methods work on; paneList is
			// needed only while parsing.
			this.panes = new PaneRef[paneList.size()];
			paneList.toArray(panes);
			paneList = null;

			Panes parent = null;
			if (spec.layout != null)
			{
				if (isLeftPanes)
				{
					parent = spec.layout.leftPanes;
				}
				else
				{
					parent = spec.layout.rightPanes;
				}
			}

			// Without a parent side or a merge spec this element defines the side alone, so unset
			// sizes take the defaults.
			if (parent != null && mergeSpec != null)
			{
				merge(parent, spec);
			}
			else
			{
				if (width < 0)
				{
					width = DEFAULT_WIDTH;
				}
				if (topHeight < 0)
				{
					topHeight = DEFAULT_TOP_HEIGHT;
				}
			}

			// After popLoader the top of the stack is taken to be the enclosing LayoutSpec, which
			// receives this side and, when merging, the merge flag.
			LayoutSpec parentLoader = (LayoutSpec) spec.topLoader();
			if (mergeSpec != null)
			{
				parentLoader.merge = true;
			}

			if (isLeftPanes)
			{
				parentLoader.leftPanes = this;
			}
			else
			{
				parentLoader.rightPanes = this;
			}
		}
	}

	private void merge(Panes parent, GUISpec spec)
	{
		// If the location is not defined, the element's own panes are dropped and the parent's
		// sizes and panes are copied unchanged.
		if (! mergeSpec.checkIfDefined())
		{
			width = parent.width;
			topHeight = parent.topHeight;
			panes = parent.panes.clone();
			return;
		}

		if (width < 0)
		{
			width = parent.width;
		}
		if (topHeight < 0)
		{
			topHeight = parent.topHeight;
		}

		// The element's own panes become the items to insert, and the merge works on a clone, so
		// the parent's array is left as it was.
		MergeItem[] before = panes;

		panes = parent.panes.clone();

		// nested is false because PaneRef is not a MergeList; errors go to the spec's error list
		// with this element as their source.
		mergeSpec.merge(false, this, before, spec.errorList, this);
	}

	//--------------------------------------------------------------------
	// interface MergeList

	@Override
	public MergeItem[] getMergeItems()
	{
		return panes;
	}

	@Override
	public void setMergeItems(MergeItem[] items)
	{
		// The array must have the runtime type PaneRef[]; an array of any other component type
		// fails this cast.
		panes = (PaneRef[]) items;
	}

	@Override
	public void list(PrintWriter out)
	{
		out.print(elementLocalName);

		// Only sizes that differ from the defaults are printed.
		if (width != DEFAULT_WIDTH)
		{
			out.print(" width=");
			out.print(width);
		}

		if (topHeight != DEFAULT_TOP_HEIGHT)
		{
			out.print(" topHeight=");
			out.print(topHeight);
		}

		out.println(':');

		for (PaneRef ref: panes)
		{
			out.print('\t');

			out.print(ref.name);

			if (ref.atBottom)
			{
				out.print(" position=bottom");
			}

			if (ref.selected)
			{
				out.print(" selected");
			}

			out.println();
		}
	}

	//--------------------------------------------------------------------

	/**
	* Creates left or right split pane or returns {@code null} if there is
	* no panes in that side.
	*/
	public java.awt.Component createPanes(GUISpec spec, App app)
	{
		// panes.length might be 0
		AppPane[] appPanes = new AppPane[panes.length];
		// With exactly one created pane this holds it, and it is returned directly with no split
		// pane around it.
		AppPane onlyPane = null;
		int nAppPanes = 0;
		Map<String, GUIItemSpec> paneSet = spec.paneSet;

		for (int i=0; i < appPanes.length; ++i)
		{
			PaneRef ref = panes[i];

			PaneSpec paneSpec = (PaneSpec) paneSet.get(ref.name);
			if (paneSpec == null)
			{
				// Undefined panes and panes that fail to build leave a null slot in appPanes,
				// which compose skips.
				componentNotDefined("pane", ref.name, spec);
			}
			else
			{
				AppPane pane = paneSpec.createPane(spec, app);

				if (pane != null)
				{
					onlyPane = pane;
					appPanes[i] = pane;
					++nAppPanes;
				}
			}
		}

		switch (nAppPanes)
		{
		case 0:
			return null;

		case 1:
			return (java.awt.Component) onlyPane;
		}

		return compose(appPanes);
	}

	private TabbedSplitPane compose(AppPane[] appPanes)
	{
		TabbedSplitPane tabs =
			createTabbedSplitPane(isLeftPanes, topHeight);

		TearOffTab topTab = null;
		TearOffTab bottomTab = null;

		for (int i=0; i < panes.length; ++i)
		{
			AppPane pane = appPanes[i];
			if (pane == null)
			{
				continue;
			}

			PaneRef ref = panes[i];
			// end is true for top-strip panes, so a pane at the bottom is added as a non-end tab.
			boolean end = !ref.atBottom;

			((java.awt.Component) pane).setName(pane.getId());

			TearOffTab tab = new TearOffTab(pane.getLabel(),
				pane.getIcon(), (java.awt.Component) pane,
				end, true, false);

			if (ref.selected)
			{
				// Only the first selected pane of each strip is remembered; later selected panes
				// in the same strip are ignored.
				if (topTab == null && end)
				{
					topTab = tab;
				}
				else if (bottomTab == null && !end)
				{
					bottomTab = tab;
				}
			}

			tabs.addTab(tab);
		}

		if (topTab != null)
		{
			tabs.selectTab(topTab);
		}

		if (bottomTab != null)
		{
			tabs.selectTab(bottomTab);
		}

		return tabs;
	}

	static TabbedSplitPane createTabbedSplitPane(boolean left, double topHeight)
	{
		TabbedSplitPane tabs = new TabbedSplitPane();

		tabs.setTabPlacement(left ? Tab.Side.LEFT : Tab.Side.RIGHT);
		tabs.setVerticalSplit(false);
		tabs.setEndTabAtOppositeSide(false);
		// The top strip's share, topHeight, is passed as the horizontal ratio of the split.
		tabs.setHorizontalRatio(topHeight);
		tabs.setSeparatorRelief(false);
		tabs.setSeparatorHandle(true);

		return tabs;
	}
}
