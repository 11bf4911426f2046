package com.obdelio.xml.wxs.datatype;

/**
 * Base of all types whose lexical space is not free text.
 */
public abstract class NonStringType extends DataType
{
    protected NonStringType()
    {
	// Whitespace is always collapsed and this facet is fixed.
	facets |= 0x20;
	whiteSpace = 2;
	fixedFacets |= 0x20;
    }
}
