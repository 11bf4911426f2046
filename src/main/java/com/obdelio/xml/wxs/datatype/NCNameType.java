/*
 * Defines the built-in NCName type on top of NameType: text passing XMLText.isNCName is kept
 * unchanged as a StringValue. Rejected text raises InvalidDataException with the ncnameSyntax
 * message, which receives the text itself so the report can show it.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.util.XMLText;

import java.io.ObjectStreamException;

public class NCNameType extends NameType
{
    /**
     * Singleton instance.
     */
    public static final NCNameType BASE = new NCNameType();

    // ---

    protected NCNameType()
    {
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	// Deserializing the built-in type yields the singleton.
	return (baseType == null) ? BASE : this;
    }

    protected Value doParse(String s, PrefixToNamespace p2n, UnparsedEntities unparsedEntities)
	throws InvalidDataException
    {
	// Do not accept leading or trailing space characters.
	if (!XMLText.isNCName(s)) {
	    // Uses the same constraint name as the other syntax checks here; only the message key
	    // differs.
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("ncnameSyntax", s));
	}

	return new StringValue(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "NCName";
    }
}
