/*
 * Describes a window layout made of a mandatory center pane and optional panes at top, right,
 * bottom and left. Each pane can be tied to a style sheet by its title. load accepts at most one
 * child element per position and rejects unknown elements and a missing center, and save writes
 * the panes back. getPanes(StyleSheetInfo[]) resolves the css names against the available style
 * sheets on copies of the panes and returns null when no center pane survives.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.edit.StyleSheetInfo;

import java.util.ArrayList;
import java.util.List;

public final class WindowLayoutInfo extends Info
{
	public static enum Position
	{
		CENTER, TOP, RIGHT, BOTTOM, LEFT;

		/**
		 * The lowercase strings equal the element local names, and savePane relies on this to
		 * build each element name.
		 */
		public String toString()
		{
			switch (this)
			{
			case CENTER:
				return "center";
			case TOP:
				return "top";
			case RIGHT:
				return "right";
			case BOTTOM:
				return "bottom";
			case LEFT:
				return "left";
			}

			return null;
		}
	}

	public static final class Pane implements Cloneable, Comparable<Pane>
	{
		public final Position position;
		public final String cssName; // can be null
		public final double size; // relative size if not CENTER

		/**
		 * This is the only field set after construction. getPanes sets it on copies, never on the
		 * stored panes.
		 */
		private StyleSheetInfo styleSheetInfo; // can be null

		/**
		 * Size is clamped: a center pane always gets 1.0, and other panes are kept within 0.01 to
		 * 0.99. For example, a size of 0.995 accepted by load is stored as 0.99.
		 */
		public Pane(Position position, String cssName, double size)
		{
			this.position = position;
			this.cssName = cssName;

			if (position == Position.CENTER)
			{
				size = 1.0;
			}
			else
			{
				if (size < 0.01)
				{
					size = 0.01;
				}
				else if (size > 0.99)
				{
					size = 0.99;
				}
			}

			this.size = size;
		}

		public void setStyleSheetInfo(StyleSheetInfo styleSheetInfo)
		{
			this.styleSheetInfo = styleSheetInfo;
		}

		public StyleSheetInfo getStyleSheetInfo()
		{
			return styleSheetInfo;
		}

		/**
		 * Shallow clone: the copy shares cssName and the current styleSheetInfo. Pane implements
		 * Cloneable, so the catch branch is not expected to run.
		 */
		public Pane copy()
		{
			try
			{
				return (Pane) clone();
			}
			catch (CloneNotSupportedException ex)
			{
				return null;
			}
		}

		/**
		 * Equality uses position only, so the contains check in load rejects a second pane at the
		 * same position whatever its css name or size.
		 */
		public boolean equals(Object object)
		{
			if (object == null || !(object instanceof Pane))
			{
				return false;
			}

			Pane pane = (Pane) object;
			return position == pane.position;
		}

		/**
		 * Uses the enum's declaration order, so reordering the Position constants changes the sort
		 * order.
		 */
		public int compareTo(Pane pane)
		{
			// center < top < right < bottom < left
			return position.ordinal() - pane.position.ordinal();
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("WindowLayoutInfo.Pane[position=");
			sb.append(position);

			if (cssName != null)
			{
				sb.append(",cssName=");
				sb.append(cssName);
			}

			sb.append(",size=");
			sb.append(size);
			sb.append(']');

			return sb.toString();
		}
	}

	/**
	 * Never null after construction. load replaces it only when the whole layout is valid.
	 */
	private Pane[] panes;

	/**
	 * Used when a side pane has no size attribute. savePane omits the size when it equals this
	 * value, so a default size is written back as absent.
	 */
	private static final double DEFAULT_SIZE = 0.25;

	public static final Name CENTER_ELEMENT = Name.get(Namespace.CONFIGURATION, "center");
	public static final Name TOP_ELEMENT = Name.get(Namespace.CONFIGURATION, "top");
	public static final Name RIGHT_ELEMENT = Name.get(Namespace.CONFIGURATION, "right");
	public static final Name BOTTOM_ELEMENT = Name.get(Namespace.CONFIGURATION, "bottom");
	public static final Name LEFT_ELEMENT = Name.get(Namespace.CONFIGURATION, "left");

	public static final Name CSS_ATTRIBUTE = Name.get(Namespace.NONE, "css");
	public static final Name SIZE_ATTRIBUTE = Name.get(Namespace.NONE, "size");

	public WindowLayoutInfo()
	{
		this(null);
	}

	/**
	 * Stores the given array itself, so copy() shares its array with the original.
	 */
	public WindowLayoutInfo(Pane[] panes)
	{
		if (panes == null)
		{
			panes = new Pane[0];
		}

		this.panes = panes;
	}

	public WindowLayoutInfo copy()
	{
		return new WindowLayoutInfo(getPanes());
	}

	public Pane[] getPanes()
	{
		return panes;
	}

	/**
	 * A pane without a css name is always kept. A pane with one is kept only when some style
	 * sheet's title matches it, and the first match is attached to the copy. For example, if the
	 * center has css="A" and the sheets are titled B and C, the center is dropped and the method
	 * returns null. A null styleSheetInfo drops every css pane.
	 */
	public Pane[] getPanes(StyleSheetInfo[] styleSheetInfo)
	{
		boolean foundCentralPane = false;

		Pane[] panes = new Pane[this.panes.length];
		int n = 0;

		for (Pane pane : this.panes)
		{
			if (pane.cssName == null)
			{
				panes[n++] = pane.copy();

				if (pane.position == Position.CENTER)
				{
					foundCentralPane = true;
				}
			}
			else if (styleSheetInfo != null)
			{
				for (StyleSheetInfo ssi : styleSheetInfo)
				{
					if (pane.cssName.equals(ssi.title))
					{
						Pane p = pane.copy();
						p.setStyleSheetInfo(ssi);

						if (pane.position == Position.CENTER)
						{
							foundCentralPane = true;
						}

						panes[n++] = p;
						break;
					}
				}
			}
		}

		// Ignore this window layout if no central pane found.

		if (!foundCentralPane)
		{
			return null;
		}

		// Trims the array when panes were dropped.
		if (n != panes.length)
		{
			Pane[] pa = new Pane[n];
			System.arraycopy(panes, 0, pa, 0, n);
			panes = pa;
		}

		return panes;
	}

	/**
	 * Skips non-element children and stops at the first error, leaving the existing panes
	 * untouched. A size attribute on the center element is ignored.
	 */
	public boolean load(Element element, LoadContext context, List<LoadError> loadErrors)
	{
		ArrayList<Pane> paneList = new ArrayList<Pane>();
		boolean foundCentralPane = false;

		Node child = element.getFirstChild();
		while (child != null)
		{
			if (child.getType() == Node.Type.ELEMENT)
			{
				Element e = (Element) child;
				Name name = e.getName();

				if (name != CENTER_ELEMENT &&
				    name != TOP_ELEMENT &&
				    name != RIGHT_ELEMENT &&
				    name != BOTTOM_ELEMENT &&
				    name != LEFT_ELEMENT)
				{
					LoadError.add(loadErrors, e, "unknownElement", name.localPart);
					return false;
				}

				String cssName = e.getTokenAttribute(CSS_ATTRIBUTE, null);

				if (cssName != null && cssName.length() == 0)
				{
					LoadError.add(loadErrors, e, "invalidAttribute", "css");
					return false;
				}

				double size = DEFAULT_SIZE;

				if (name == CENTER_ELEMENT)
				{
					foundCentralPane = true;
				}
				else if (e.hasAttribute(SIZE_ATTRIBUTE))
				{
					// A negative result, which can only be the -1.0 fallback passed in here, is
					// treated as an invalid size.
					size = e.getDoubleAttribute(SIZE_ATTRIBUTE, 0.001, 0.999, -1.0);

					if (size < 0.0)
					{
						LoadError.add(loadErrors, e, "invalidAttribute", "size");
						return false;
					}
				}

				Position position;

				if (name == TOP_ELEMENT)
				{
					position = Position.TOP;
				}
				else if (name == RIGHT_ELEMENT)
				{
					position = Position.RIGHT;
				}
				else if (name == BOTTOM_ELEMENT)
				{
					position = Position.BOTTOM;
				}
				else if (name == LEFT_ELEMENT)
				{
					position = Position.LEFT;
				}
				else
				{
					position = Position.CENTER;
				}

				Pane pane = new Pane(position, cssName, size);

				// The duplicate check relies on Pane.equals comparing positions only.
				if (paneList.contains(pane))
				{
					LoadError.add(loadErrors, element, "invalidElement2", "windowLayout", Msg.msg("multipleChild", name.localPart));
					return false;
				}

				paneList.add(pane);
			}

			child = child.getNextSibling();
		}

		// Central pane is mandatory.

		if (!foundCentralPane)
		{
			LoadError.add(loadErrors, element, "invalidElement2", "windowLayout", Msg.msg("missingChild", "center"));
			return false;
		}

		panes = new Pane[paneList.size()];
		paneList.toArray(panes);

		return true;
	}

	/**
	 * Writes nothing and returns false when there are no panes. Otherwise it writes a windowLayout
	 * element with one child per pane, in array order.
	 */
	public boolean save(NamespaceToPrefixes namespaceToPrefixes, Element element)
	{
		if (panes.length == 0)
		{
			return false;
		}

		Element e = new Element(Name.get(Namespace.CONFIGURATION, "windowLayout"));
		element.appendChild(e);

		for (Pane pane : panes)
		{
			savePane(pane, e);
		}

		return true;
	}

	private void savePane(Pane pane, Element element)
	{
		Element e = new Element(Name.get(Namespace.CONFIGURATION, pane.position.toString()));
		element.appendChild(e);

		if (pane.cssName != null)
		{
			e.putAttribute(CSS_ATTRIBUTE, pane.cssName);
		}

		// Exact double comparison: only a size of exactly 0.25 is omitted.
		if (pane.position != Position.CENTER && pane.size != DEFAULT_SIZE)
		{
			e.putAttribute(SIZE_ATTRIBUTE, Double.toString(pane.size));
		}
	}
}
