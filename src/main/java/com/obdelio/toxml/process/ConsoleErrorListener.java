package com.obdelio.toxml.process;

import com.obdelio.util.Console;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Reports the warnings and errors of a stylesheet compilation or transform to a console. Warnings
 * and recoverable errors are only reported; a fatal error is reported, then rethrown, which stops
 * the compilation or transform.
 */
public final class ConsoleErrorListener implements ErrorListener
{
    private final Console console;

    public ConsoleErrorListener(Console console)
    {
        this.console = console;
    }

    public void warning(TransformerException exception)
        throws TransformerException
    {
        // The shown text includes the location in the source, when the exception carries one.
        console.showMessage(exception.getMessageAndLocation(),
                            Console.MessageType.WARNING);
    }

    public void error(TransformerException exception)
        throws TransformerException
    {
        console.showMessage(exception.getMessageAndLocation(),
                            Console.MessageType.ERROR);
    }

    public void fatalError(TransformerException exception)
        throws TransformerException
    {
        console.showMessage(exception.getMessageAndLocation(),
                            Console.MessageType.ERROR);
        // A fatal error is shown at the same ERROR level as a recoverable one. Only this rethrow
        // tells them apart.
        throw exception;
    }
}
