/*
 * SAXParseException whose message and position come from a given Locator when it is constructed.
 */
package com.obdelio.xml.rng.validate;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

class SAXTraversalException extends SAXParseException
{
    public SAXTraversalException(String message, Locator locator)
    {
        super(message, locator);
    }
}
