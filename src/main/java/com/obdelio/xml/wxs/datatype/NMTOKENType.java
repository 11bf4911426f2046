/*
 * Defines the built-in NMTOKEN type on top of TokenType: text passing XMLText.isNmtoken is kept
 * unchanged as a StringValue, and anything else raises InvalidDataException. NMTOKENSType uses
 * BASE as its item type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.util.XMLText;

import java.io.ObjectStreamException;

public class NMTOKENType extends TokenType
{
    /**
     * Singleton instance.
     */
    public static final NMTOKENType BASE = new NMTOKENType();

    // ---

    protected NMTOKENType()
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
	if (!XMLText.isNmtoken(s)) {
	    // The rejected text is passed into the nmtokenSyntax message.
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
		Msg.msg("nmtokenSyntax", s));
	}

	return new StringValue(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "NMTOKEN";
    }
}
