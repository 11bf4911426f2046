/*
 * Collects an element's allowed attributes and child-node items in growable arrays, where
 * attributeNames and attributeFields are parallel by index and the count fields mark how many
 * leading entries are in use. Add methods double capacity when full, clear only resets the counts,
 * and copy produces arrays trimmed to those counts.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

/**
 * Results of a call to {@link ElementType#getStructure getStructure}.
 */

public final class Structure
{
    /**
     * Shared empty arrays let a new Structure allocate nothing until its first add.
     */
    public static final Name[] NO_NAMES = new Name[0];
    public static final Field[] NO_FIELDS = new Field[0];
    public static final Item[] NO_ITEMS = new Item[0];

    /** Can be empty but never <code>null</code>. */
    public Name[] attributeNames = NO_NAMES;

    /** Can be empty but never <code>null</code>. */
    public Field[] attributeFields = NO_FIELDS;

    /** Number of used entries in attributeNames and attributeFields. */
    public int attributeFieldCount;


    public Item[] childNodeItems = NO_ITEMS;

    /** Number of used entries in childNodeItems. */
    public int childNodeItemCount;


    public Structure()
    {
    }

    public void addAttributeField(Name name, Field field)
    {
	if (attributeFieldCount == attributeFields.length) {
	    // Capacity doubles with a floor of two, so an empty array grows 0, 2, 4, 8; both arrays
	    // grow together to keep indexes aligned.
	    int n = Math.max(2, 2 * attributeFields.length);
	    Name[] tmp1 = new Name[n];
	    Field[] tmp2 = new Field[n];

	    // Copies attributeFields.length entries from attributeNames as well, which relies on both
	    // arrays having the same length.
	    System.arraycopy(attributeNames, 0, tmp1, 0, attributeFields.length);
	    System.arraycopy(attributeFields, 0, tmp2, 0, attributeFields.length);

	    attributeNames = tmp1;
	    attributeFields = tmp2;
	}

	attributeNames[attributeFieldCount] = name;
	attributeFields[attributeFieldCount] = field;

	++attributeFieldCount;
    }

    public void addChildNodeItem(Item item)
    {
	if (childNodeItemCount == childNodeItems.length) {
	    Item[] tmp1 = new Item[Math.max(2, 2*childNodeItems.length)];
	    System.arraycopy(childNodeItems, 0, tmp1, 0, childNodeItems.length);
	    childNodeItems = tmp1;
	}

	childNodeItems[ childNodeItemCount ] = item;
	++childNodeItemCount;
    }

    public void addTextItem()
    {
	addChildNodeItem( TextItem.INSTANCE );
    }

    public void addCommentItem()
    {
	addChildNodeItem( CommentItem.INSTANCE );
    }

    public void addProcessingInstructionItem()
    {
	addChildNodeItem( ProcessingInstructionItem.INSTANCE );
    }

    public void clear()
    {
	// Arrays keep their capacity and old references; later adds overwrite them.
	attributeFieldCount = 0;
	childNodeItemCount = 0;
    }

    public Structure copy()
    {
	// The clone shares the same Name, Field and Item objects, but its arrays are new and sized to
	// the counts.
	Structure clone = new Structure();

	// Tests capacity rather than count, so after clear the clone gets new zero-length arrays; with
	// no capacity it keeps the shared empty constants.
	if (attributeFields.length > 0) {
	    clone.attributeNames = new Name[ attributeFieldCount ];
	    System.arraycopy(attributeNames, 0, clone.attributeNames, 0,
		attributeFieldCount);

	    clone.attributeFields = new Field[ attributeFieldCount ];
	    System.arraycopy(attributeFields, 0, clone.attributeFields, 0,
		attributeFieldCount);

	    clone.attributeFieldCount = attributeFieldCount;
	}

	if (childNodeItems.length > 0) {
	    clone.childNodeItems = new Item[ childNodeItemCount ];
	    System.arraycopy(childNodeItems, 0, clone.childNodeItems, 0,
		childNodeItemCount);

	    clone.childNodeItemCount = childNodeItemCount;
	}

	return clone;
    }
}
