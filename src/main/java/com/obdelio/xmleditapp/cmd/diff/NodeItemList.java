/*
 * Growable array of NodeItem objects reused between runs: slots past size hold preallocated items,
 * so each append overwrites every field of the next slot instead of allocating. The three append
 * overloads match the three kinds of NodeItem and null the fields of the other kinds, so equals
 * sees exactly one kind. clear resets size and trims oversized storage.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;

final class NodeItemList
{
    // ---------------------------------------------------------------------
    // Public instance fields
    // ---------------------------------------------------------------------

    public int size = 0;
    /**
     * Callers read list[0] to list[size - 1]; entries from size upward are spare items kept for
     * reuse.
     */
    public NodeItem[] list = new NodeItem[0];

    private static final int CAPACITY_LIMIT = 100;

    // ---------------------------------------------------------------------
    // Public instance constructors/methods
    // ---------------------------------------------------------------------

    public NodeItemList()
    {
    }

    public void append(Text text, int offset, int length)
    {
	checkCapacity();
	NodeItem item = list[size++];

	item.text = text;
	item.offset = offset;
	item.length = length;

	item.node = null;
	item.serialNumber = null;

	item.inclusion = null;
	item.firstIncluded = item.lastIncluded = null;
    }

    public void append(Node node, SerialNumber serialNumber)
    {
	checkCapacity();
	NodeItem item = list[size++];

	item.text = null;
	item.offset = item.length = 0;

	item.node = node;
	item.serialNumber = serialNumber;

	item.inclusion = null;
	item.firstIncluded = item.lastIncluded = null;
    }

    public void append(Inclusion inclusion, Node firstIncluded,
	Node lastIncluded)
    {
	checkCapacity();
	NodeItem item = list[size++];

	item.text = null;
	item.offset = item.length = 0;

	item.node = null;
	item.serialNumber = null;

	item.inclusion = inclusion;
	item.firstIncluded = firstIncluded;
	item.lastIncluded = lastIncluded;
    }

    private void checkCapacity()
    {
	if (size + 1 > list.length) {
	    // Capacity grows from 0 to 10 and then doubles (10, 20, 40), and new slots get fresh
	    // items, so list[size] is never null when append takes it.
	    int newCapacity = Math.max(10, 2 * list.length);
	    NodeItem[] newList = new NodeItem[newCapacity];

	    if (size > 0) {
		System.arraycopy(list, 0, newList, 0, size);
	    }

	    for (int i = size; i < newCapacity; i++) {
		newList[i] = new NodeItem();
	    }

	    list = newList;
	}
    }

    public void clear()
    {
	// After a run of more than 100 items only the first 100 slots are kept; a smaller list keeps
	// its capacity.
	if (size > CAPACITY_LIMIT) {
	    NodeItem[] newList = new NodeItem[CAPACITY_LIMIT];
	    System.arraycopy(list, 0, newList, 0, CAPACITY_LIMIT);

	    list = newList;
	}

	size = 0;
    }
}
