/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import org.relaxng.datatype.ValidationContext;

/**
 * The <tt>token</tt> datatype of the built-in datatype library: the value of a string is this
 * string with its whitespace collapsed.
 */
public class TokenDatatype extends StringDatatype
{
    static final TokenDatatype INSTANCE = new TokenDatatype();

    public Object createValue(String str, ValidationContext vc)
    {
        StringBuilder buf = new StringBuilder();
        for (String token : str.split("[ \\t\\r\\n]+")) {
            if (token.length() > 0) {
                if (buf.length() > 0) {
                    buf.append(' ');
                }
                buf.append(token);
            }
        }
        return buf.toString();
    }
}
