package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.config.IfDef;

import java.util.List;

import org.xml.sax.Attributes;

/**
* Merge item+.
*/
final class MergeSpec
{
	/**
	 * A value of 0 or more marks a spec built from an `<insert>` child: the inherited items go at
	 * that index. Located insert or replace specs keep -1.
	 */
	private int insertIndex;
	private boolean replacing;
	private String fromSpec;
	private String toSpec;

	private static final String FIRST_LOCATION = "##first";
	private static final String LAST_LOCATION = "##last";

	/**
	* Constructor used to process {@code <insert>}.
	*/
	public MergeSpec(int insertIndex)
	{
		this.insertIndex = insertIndex;
		this.replacing = false;
		this.fromSpec = null;
		this.toSpec = null;
	}

	public static MergeSpec fromAttributes(Attributes attrs)
	{
		String fromSpec = null;
		boolean replacing = false;

		// The "insert" attribute wins over "replace". With neither, null is returned and no merge
		// takes place.
		fromSpec = GUIItemSpec.getNonEmptyToken(attrs, "insert", null);

		if (fromSpec == null)
		{
			fromSpec = GUIItemSpec.getNonEmptyToken(attrs, "replace", null);
			if (fromSpec == null)
			{
				return null;
			}

			replacing = true;
		}

		String toSpec = null;

		if (replacing)
		{
			// Read only when replacing. Null means that only the single located item is replaced.
			toSpec = GUIItemSpec.getNonEmptyToken(attrs, "replaceEnd", null);
		}

		return new MergeSpec(replacing, fromSpec, toSpec);
	}

	/**
	* @param fromSpec An explicit location. Examples: "<em>item</em>",
	*    "<em>after item</em>", "<em>before item</em>", "<em>into item</em>".
	* @param toSpec Only defined if replacing: the end of the replaced range.
	*/
	private MergeSpec(boolean replace, String fromSpec, String toSpec)
	{
		this.insertIndex = -1;
		this.replacing = replace;
		this.fromSpec = fromSpec;
		this.toSpec = toSpec;
	}

	/**
	* Returns whether this {@code MergeSpec} should be processed.
	*
	* @return true for insert; otherwise, whether the location is defined
	*   according to {@code IfDef}.
	*/
	public boolean checkIfDefined()
	{
		if (insertIndex >= 0)
		{
			return true;
		}

		// The name returned by IfDef replaces fromSpec, so merge() parses that name and not the
		// raw attribute.
		String name = IfDef.check(fromSpec);
		if (name == null)
		{
			return false;
		}

		// For use in merge().
		fromSpec = name;
		return true;
	}

	/**
	* Merges this {@code MergeSpec} into a {@code MergeList}.
	*
	* @param nested If true, the anchor is also searched for in the nested
	*   {@code MergeList} items of {@code mergeList}. This option is needed
	*   when {@code MergeList} is a tree.
	*/
	public void merge(boolean nested, MergeList mergeList, MergeItem[] before,
		List<GUISpec.Error> errorList, GUIItemSpec spec)
	{
		if (insertIndex >= 0)
		{
			MergeItem[] items = mergeList.getMergeItems();
			// The list's current items are placed into before at insertIndex, so the locally
			// declared items surround them.
			mergeList.setMergeItems(ArrayUtil.insert(before, insertIndex, items));
			return;
		}

		boolean into = false;
		int shift1 = 0;
		String f = fromSpec;

		if (f.startsWith("after "))
		{
			f = f.substring(6);
			shift1 = 1;
		}
		else if (f.startsWith("before "))
		{
			f = f.substring(7);
			// When replacing, "before X" starts the range one slot earlier, so the item preceding
			// X is replaced. When inserting, the new items go at X's own index.
			shift1 = replacing ? -1 : 0;
		}
		else if (f.startsWith("into "))
		{
			f = f.substring(5);
			// "into" applies only to inserts. For a replace, the prefix is stripped and the rest
			// is used as a plain item name.
			into = !replacing;
		}

		// These must be the constant instances, because matchAnchor and findAnchor compare them
		// with ==.
		if (FIRST_LOCATION.equals(f))
		{
			// interned
			f = FIRST_LOCATION;
		}
		else if (LAST_LOCATION.equals(f))
		{
			// interned
			f = LAST_LOCATION;
		}

		int shift2 = 0;
		String t = toSpec;

		if (t != null)
		{
			if (t.startsWith("after "))
			{
				t = t.substring(6);
				shift2 = 1;
			}
			else if (t.startsWith("before "))
			{
				t = t.substring(7);
				shift2 = -1;
			}

			if (FIRST_LOCATION.equals(t))
			{
				// interned
				t = FIRST_LOCATION;
			}
			else if (LAST_LOCATION.equals(t))
			{
				// interned
				t = LAST_LOCATION;
			}
		}

		int[] found = { -1, -1 };
		boolean failed = false;

		MergeList p = findAnchor(nested, mergeList, f, t, found);
		if (p == null)
		{
			failed = true;
		}
		else if (into)
		{
			failed = true;

			MergeItem[] items = p.getMergeItems();
			int anchor = found[0];
			if (anchor >= 0 && anchor < items.length)
			{
				MergeItem item = items[anchor];
				if (item instanceof MergeList)
				{
					p = (MergeList) item;
					// "into" appends at the end of the nested list: both ends of the range are set
					// to its length.
					found[0] = found[1] = p.getMergeItems().length;
					failed = false;
				}
			}
		}
		else
		{
			if (replacing)
			{
				found[0] += shift1;
				// Without an end of range, only the single located item is replaced.
				found[1] = (t == null) ? found[0] : found[1] + shift2;
			}
			else // insert
			{
				found[0] += shift1;
				// An insert is an empty range, so both ends take the same index.
				found[1] = found[0];
			}

			// An insert may go one past the end (append), but a replaced range must cover existing
			// items. With 3 items, an insert accepts 0..3 and a replace accepts 0..2.
			int lastIndex = p.getMergeItems().length;
			if (replacing)
			{
				--lastIndex;
			}

			if (found[0] < 0 || found[0] > lastIndex)
			{
				failed = true;
			}
			else if (found[1] < found[0] || found[1] > lastIndex)
			{
				failed = true;
			}
		}

		if (failed)
		{
			String msg;
			if (toSpec == null)
			{
				msg = Msg.msg("locationNotFound", fromSpec);
			}
			else
			{
				msg = Msg.msg("rangeNotFound", fromSpec, toSpec);
			}

			GUISpec.Error error =
				new GUISpec.Error(spec, msg);
			errorList.add(error);
			return;
		}

		MergeItem[] items = p.getMergeItems();

		if (replacing)
		{
			// Range 1..2 removes 2 items. The new items are then inserted at index 1.
			items = ArrayUtil.removeAt(items,
				found[0], found[1]-found[0]+1);
		}

		p.setMergeItems(ArrayUtil.insert(items, found[0], before));
	}

	/**
	* @param to If null, then anchor means an individual item. Otherwise,
	*   anchor means the first item in a range ending with {@code to}.
	* @return the list containing the anchor or {@code null}.
	*   {@code found[0]...found[1]} contains the location of the range
	*   or of the item.
	*/
	private static MergeList findAnchor(boolean nested, MergeList mergeList,
		String from, String to, int[] found)
	{
		MergeItem[] items = mergeList.getMergeItems();
		int lastIndex = items.length - 1;

		MergeItem item;
		for (int i=0; i <= lastIndex; ++i)
		{
			item = items[i];

			if (matchAnchor(from, item, i, lastIndex))
			{
				found[0] = i;

				if (to == null)
				{
					found[1] = i;
				}
				else
				{
					found[1] = -1;
					// The last match of "to" at or after i wins, so the range stretches to the
					// farthest match. Since j starts at i, "to" may be the same item as "from".
					for (int j=i; j <= lastIndex; ++j)
					{
						if (matchAnchor(to, items[j], j, lastIndex))
						{
							found[1] = j;
						}
					}

					if (found[1] < 0)
					{
						// Did not find range.
						mergeList = null;
					}
				}

				// The first item matching "from" ends the search, even when no end of range was
				// found. Nested lists are then not tried.
				return mergeList;
			}

			// ##first and ##last are positions in the top list only, so nested lists are not
			// searched for them.
			if (nested && item instanceof MergeList &&
				from != FIRST_LOCATION && from != LAST_LOCATION &&
				to != FIRST_LOCATION && to != LAST_LOCATION)
			{
				MergeList value = findAnchor(true,
					(MergeList) item, from, to, found);
				if (value != null)
				{
					return value;
				}
			}
		}

		return null;
	}

	private static boolean matchAnchor(String anchor, MergeItem item,
		int index, int lastIndex)
	{
		return (index == 0 && anchor == FIRST_LOCATION) ||
			(index == lastIndex && anchor == LAST_LOCATION) ||
			anchor.equals(item.getMergeItemName());
	}
}
