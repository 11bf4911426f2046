/*
 * Destination that collects gadgets, one at a time or as an array slice.
 */
package com.obdelio.xmledit.gadget;

public interface GadgetList
{
	void appendGadget(Gadget gadget);
	
	void appendGadgets(Gadget[] gadgets, int offset, int length);
}
