/*
 * Callback pair around document checking: the first receives document, Reason and URL; the second
 * returns diagnostics.
 */
package com.obdelio.xmleditapp.validatehook;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

public interface ValidateHook 
{
     public void checkingDocument(
         Document doc, Reason reason, URL url);

     public Diagnostic[] documentChecked(
         Document doc, boolean failed, Diagnostic[] diagnostics);
}
