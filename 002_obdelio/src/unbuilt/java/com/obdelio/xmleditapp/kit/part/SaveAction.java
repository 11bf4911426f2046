/*
 * Saves the active document, either in place or, when isSaveAsNeeded says so, to a URL the user
 * picks. init decides which and fills outURL, doExec checks validity and saves, and the Command
 * methods run the same steps through RecordCommandSupport, with "[ifNeeded]" and "[checkIsSaved]"
 * as special parameters.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.net.URL;

@SuppressWarnings("serial")
public class SaveAction extends LengthyAction 
    implements Command, RecordCommandSupport.ExecutableStep
{
    /**
     * Null means save to the current location; otherwise it is the save-as target chosen in init.
     */
    protected URL outURL;

    public SaveAction()
    {
    }

    protected boolean init()
    {
	OpenedDocument oDoc = app.getActiveOpenedDocument();
	if(oDoc == null)  {
	    return false;
	}

	// init fails when nothing needs saving; execute then returns EXECUTION_FAILED.
	if(! oDoc.isSaveNeeded())  {
	    return false;
	}

	if(oDoc.isSaveAsNeeded())  {
	    URL base = oDoc.getLocation();
	    outURL = ChooseURLSupport.getInstance(app).selectSaveURL(base,
		ChooseURLSupport.extensionOrXML(base));

	    // Cancelling the chooser leaves outURL null and makes init fail.
	    return (outURL != null);
	} else  {
	    outURL = null;
	}

	return true;
    }

    protected void exec()
    {
	doExec();
    }

    protected Object doExec() 
    {
	 // Check validity if possible.

	OpenedDocument oDoc = app.getActiveOpenedDocument();
	Preferences prefs = app.getPreferences();

	// An invalid result never stops the save; it can only reveal the validity pane when
	// "showValidityPaneOnSave" is set.
	if(oDoc.canCheckValidity())  {
	    if(oDoc.checkValidity(outURL == null ? 
		Reason.SAVE : Reason.SAVE_AS, outURL) != null)  {
		if(prefs.getBoolean("showValidityPaneOnSave", false))  {
		    app.ensurePartIsVisible("checkValidityPane");
		}
	    }
	}

	 // Save.

	String label = (outURL == null ? oDoc.getLabel() : 
	    URLUtil.toLabel(outURL));

	app.showStatus(Msg.msg("savingDocument", label), false);

	boolean ok;

	if(outURL == null)  {
	    // save or saveAs runs only if saving or savingAs first returns true.
	    ok = oDoc.saving() && oDoc.save();
	} else  {
	    ok = oDoc.savingAs(outURL) && oDoc.saveAs(outURL);
	}

	if(ok)  {
	    app.showStatus(Msg.msg("documentSaved", label), true);

	    if(outURL != null)  {
		ChooseURLSupport.getInstance(app).addToHistory(outURL);
	    }
	} else  {
	    // Failure blanks the status message and returns EXECUTION_FAILED; success returns null.
	    app.showStatus("", true);

	    return Command.EXECUTION_FAILED;
	}

	return null;
    }

    public void updateEnabled()
    {
	OpenedDocument oDoc = app.getActiveOpenedDocument();

	setEnabled(oDoc != null && oDoc.isSaveNeeded());
    }

     // SaveStateListener
     // .................................................................
    
    public void saveStateChanged()
    {
	updateEnabled();
    }

     // Command
     // .................................................................

    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
	Document doc = ((DocumentView)gadget).getDocument();

	if(doc != null && doc == app.getActiveDocument())  {
	    boolean enabled = isEnabled();

	    // "[ifNeeded]" is always accepted so an already saved document becomes a no-op;
	    // "[checkIsSaved]" succeeds only when nothing needs saving.
	    if("[ifNeeded]".equals(parameter))  {
		return true;
	    } else if("[checkIsSaved]".equals(parameter))  {
		 // Used as a predicate: true when the document is already
		 // saved.

		return (! enabled);
	    }

	    return enabled;
	}

	return false;
    }

    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        return RecordCommandSupport.execute(this, gadget, parameter, x, y);
    }

    public Object execute(DocumentView view, String parameter, int x, int y) 
    {
	// When disabled, "[ifNeeded]" returns null without saving; "[checkIsSaved]" never saves.
	if("[ifNeeded]".equals(parameter))  {
	    if(! isEnabled())  {
		return null;
	    }
	} else if("[checkIsSaved]".equals(parameter))  {
	    return null;
	}

	if(! init())  {
	    return Command.EXECUTION_FAILED;
	}

	// The finally block restores the cursor even when doExec throws.
	app.waitCursor(true);
	try  {
	    return doExec();
	} finally  {
	    app.waitCursor(false);
	}
    }
}
