/*
 * Document handling for a viewer: it opens documents but cannot create, save or validate them.
 * Both opening paths replace the caller's readOnly with true before delegating to the base class.
 * newFromTemplate, save and saveAs pass HookStatus.FAILED to the base class hooks created, saved
 * and savedAs and return whatever those give back.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.net.URL;

public class ViewedDocument extends OpenedDocument {
    public ViewedDocument(App app) {
        super(app);
    }

    //---------------------------------------------------------------------
    // Creating a brand new document
    //---------------------------------------------------------------------

    public boolean newFromTemplate(
        URL templateURL, URL dest, boolean copyNow)
    {
        return created(HookStatus.FAILED);
    }

    public boolean opening(
        URL url, boolean readOnly)
    {
        // A viewed document is always opened read-only, whatever the caller passes as readOnly.
        return super.opening(url, true);
    }

    public boolean open(
        URL url, boolean readOnly)
    {
        // Read-only here too, ignoring readOnly.
        return super.open(url, true);
    }

    //---------------------------------------------------------------------
    // Modifying a document
    //---------------------------------------------------------------------

    protected SavedDocument createSavedDocument(
        URL url)
    {
        // Returns null: no saved-document object is made for a viewed document.
        return null;
    }

    public boolean save() {
        return saved(HookStatus.FAILED);
    }

    public boolean saveAs(URL url) {
        return savedAs(HookStatus.FAILED);
    }

    //---------------------------------------------------------------------
    // Validating a document
    //---------------------------------------------------------------------

    public boolean canCheckValidity() {
        // Validation is reported as unavailable, and checkValidity returns null instead of an
        // array of diagnostics.
        return false;
    }

    public Diagnostic[] checkValidity(Reason reason, URL url) {
        return null;
    }

}
