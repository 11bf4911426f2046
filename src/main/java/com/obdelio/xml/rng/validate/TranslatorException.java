/*
 * Checked exception Translator throws when a schema cannot be translated.
 */
package com.obdelio.xml.rng.validate;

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
