/*
 * A no-op ValidateHook for subclasses to override selectively: checkingDocument does nothing, and
 * documentChecked returns the given diagnostics unchanged.
 */
package com.obdelio.xmleditapp.validatehook;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

public abstract class ValidateHookBase implements ValidateHook
{
    public void checkingDocument(
        Document doc, Reason reason, URL url)
    {
    }

    public Diagnostic[] documentChecked(
        Document doc, boolean failed, Diagnostic[] diagnostics)
    {
        return diagnostics;
    }
}
