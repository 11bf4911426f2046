package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Structure;

/**
 * StructureInfo pairs a Structure with an ElementType.
 */
public final class StructureInfo
{
	/**
	 * Both fields are public and mutable; the constructor stores them unchecked.
	 */
	public Structure structure;
	public ElementType elementType; // May be null.

	/**
	 * Constructor.
	 */
	public StructureInfo(Structure structure, ElementType elementType)
	{
		this.structure = structure;
		this.elementType = elementType;
	}
}
