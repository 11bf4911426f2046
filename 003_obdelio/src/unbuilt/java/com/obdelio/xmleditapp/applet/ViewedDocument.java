/*
 * An opened document that can only be read and viewed: creating from a template, save and saveAs
 * all report HookStatus.FAILED, no saved-document object is produced, and validity checking is
 * reported as unavailable. Both opening steps pass uiVisible as true whatever the caller asked
 * for.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.net.URL;

public class ViewedDocument extends OpenedDocument
{
    public ViewedDocument(App app)
    {
	super(app);
    }

    public boolean newFromTemplate(URL templateURL, URL documentURL, 
				   boolean uiVisible)
    {
	// Template creation is always refused; the result is whatever created returns for a FAILED
	// status.
	return created(HookStatus.FAILED);
    }

    public boolean opening(URL documentURL, OpenedDocument existingDoc, 
			   boolean uiVisible)
    {
	// The uiVisible argument is ignored and true is passed on.
	return super.opening(documentURL, existingDoc, true);
    }

    public boolean open(URL documentURL, OpenedDocument replacedDoc, 
			boolean uiVisible)
    {
	return super.open(documentURL, replacedDoc, true);
    }

    protected SavedDocument createSavedDocument(URL documentURL) 
    {
	// Returns null, so there is no saved-document object for any URL.
	return null;
    }

    public boolean save()
    {
	return saved(HookStatus.FAILED);
    }

    public boolean saveAs(URL documentURL)
    {
	return savedAs(HookStatus.FAILED);
    }

    public boolean canCheckValidity()
    {
	return false;
    }

    public Diagnostic[] checkValidity(Reason reason, URL base)
    {
	// Returns null, matching canCheckValidity returning false.
	return null;
    }
}
