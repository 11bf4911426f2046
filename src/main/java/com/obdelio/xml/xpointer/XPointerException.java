package com.obdelio.xml.xpointer;

/**
 * Signals an XPointer which cannot be parsed or evaluated.
 */
public class XPointerException extends Exception
{
    public XPointerException(String message)
    {
        // Only a message is held; callers fold the reason of any cause into it.
        super(message);
    }
}
