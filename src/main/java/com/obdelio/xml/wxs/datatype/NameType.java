/*
 * Defines the built-in Name type on top of TokenType: text passing XMLText.isName is kept
 * unchanged as a StringValue, and anything else raises InvalidDataException. NCNameType extends it
 * and replaces the test with a narrower one.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.util.XMLText;

import java.io.ObjectStreamException;

public class NameType extends TokenType
{
    /**
     * Singleton instance.
     */
    public static final NameType BASE = new NameType();

    // ---

    protected NameType()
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
	if (!XMLText.isName(s)) {
	    // The rejected text is passed into the nameSyntax message.
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("nameSyntax", s));

	}

	return new StringValue(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	return "Name";
    }
}
