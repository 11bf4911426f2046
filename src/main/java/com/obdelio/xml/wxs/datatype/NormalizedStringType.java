/*
 * Defines the built-in normalizedString type as StringType with a different whiteSpace setting.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class NormalizedStringType extends StringType
{
    /**
     * Singleton instance.
     */
    public static final NormalizedStringType BASE = new NormalizedStringType();

    // ---

    protected NormalizedStringType()
    {
	facets |= 0x20;
	// Sets bit 0x20 and whiteSpace 1 but adds nothing to fixedFacets, whereas NonStringType also
	// marks that bit as fixed.
	whiteSpace = 1;
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "normalizedString";
    }
}
