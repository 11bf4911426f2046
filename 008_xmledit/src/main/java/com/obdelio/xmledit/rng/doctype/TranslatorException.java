package com.obdelio.xmledit.rng.doctype;

/**
 * Signals a pattern, name class or datatype that cannot be translated.
 */
class TranslatorException extends Exception
{
    public TranslatorException(String msg)
    {
	super(msg);
    }

    protected TranslatorException()
    {
    }
}
