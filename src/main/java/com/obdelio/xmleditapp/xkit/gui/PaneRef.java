package com.obdelio.xmleditapp.xkit.gui;

/**
* Reference to a pane in a left or right separator strip.
*/
final class PaneRef implements MergeItem
{
	public final String name;
	public final boolean atBottom;
	public final boolean selected;

	public PaneRef(String name, boolean atBottom, boolean selected)
	{
		this.name = name;
		this.atBottom = atBottom;
		this.selected = selected;
	}

	@Override
	public String getMergeItemName()
	{
		return name;
	}

	// Used by containment check required by ArrayList.

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || ! (obj instanceof PaneRef))
		{
			return false;
		}

		// Equality uses the name only. A later pane with the same name is therefore treated as a
		// duplicate, whatever its position or selection.
		return name.equals(((PaneRef) obj).name);
	}
}
