/*
 * Growable gadget array whose size and list fields are public, so callers read the first size
 * entries directly.
 */
package com.obdelio.xmledit.gadget;

public final class GadgetListImpl implements GadgetList
{
	public int size = 0;
	public Gadget[] list = new Gadget[0];

	private final static int CAPACITY_LIMIT = 100;

	public void appendGadget(Gadget gadget)
	{
		if (size + 1 > list.length)
		{
			// Capacity goes 0, 10, 20, 40, doubling after the first 10 slots.
			Gadget[] tmp = new Gadget[Math.max(10, 2 * list.length)];

			if (size > 0)
				System.arraycopy(list, 0, tmp, 0, size);

			list = tmp;
		}

		list[size++] = gadget;
	}
	
	public void appendGadgets(Gadget[] gadgets, int offset, int length)
	{
		if (size + length > list.length)
		{
			// Grows to exactly the needed size when doubling is not enough: 4 of 10 slots used
			// plus 25 new gives 29 slots.
			Gadget[] tmp = 
				new Gadget[(size + length > 2 * list.length) ? (size + length) : 
					(2 * list.length)];

			if (size > 0)
				System.arraycopy(list, 0, tmp, 0, size);

			list = tmp;
		}

		System.arraycopy(gadgets, offset, list, size, length);
		size += length;
	}

	public void removeAll()
	{
		// Storage is cut back to 100 slots only after more than 100 gadgets were held.
		if (size > CAPACITY_LIMIT)
			list = new Gadget[CAPACITY_LIMIT];

		size = 0;
	}
}
