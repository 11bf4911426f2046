/*
 * Saves the active document under a new URL. init picks the target with a chooser that starts in
 * the directory last used for saves from the document's directory, and records that directory;
 * prepareCommand can take the target from its parameter instead, and execute then skips init.
 * doExec closes any other document open at the target, checks validity and saves.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("serial")
public class SaveAsAction extends LengthyAction 
    implements Command, RecordCommandSupport.ExecutableStep
{
    /**
     * Target URL; null makes execute run init and ask the user.
     */
    protected URL outURL;

    public SaveAsAction()
    {
    }

    protected boolean init()
    {
	OpenedDocument oDoc = app.getActiveOpenedDocument();
	if(oDoc == null)  {
	    return false;
	}

	URL currentBase = oDoc.getLocation();
	URL base = null;
	    
	 // Is there a local "last save directory"?

	Preferences prefs = app.getPreferences();
	// The document's directory is the key of the "lastSaveURLForDir" preference.
	URL currentDir = URLUtil.getParent(currentBase);

	if(currentDir != null)  {
	    URL lastDir = prefs.getURLEntry("lastSaveURLForDir", 
		currentDir, null);

	    // Example: a document in directory A last saved into directory B makes the chooser start
	    // at B plus the document's raw base name.
	    if(lastDir != null)  {
		String baseName = URLUtil.getRawBaseName(currentBase);

		if(baseName != null)  {
		    try  {
			base = URLUtil.createURL(lastDir, baseName);
		    } catch(MalformedURLException e)  {
		    }
		}
	    }
	}

	// A missing entry, missing base name or malformed URL falls back to the document's own
	// location.
	if(base == null)  {
	    base = currentBase;
	}

	outURL = ChooseURLSupport.getInstance(app).selectSaveURL(base,
	    ChooseURLSupport.extensionOrXML(base));
	if(outURL == null)  {
	    return false;
	}

	 // Remember "last save directory".

	if(currentDir != null)  {
	    URL newLastDir = URLUtil.getParent(outURL);
	    // Saving back into the document's own directory stores null instead of that directory.
	    if(newLastDir != null && newLastDir.equals(currentDir))  {
		newLastDir = null;
	    }

	    prefs.putURLEntry("lastSaveURLForDir", currentDir, newLastDir, 10);
	}

	return true;
    }

    protected void exec()
    {
	doExec();
    }

    protected Object doExec()
    {
	// Another document open at the target must be discarded and closed first, or the save fails.
	if(! checkOpenedDocument(outURL))  {
	    return Command.EXECUTION_FAILED;
	}

	OpenedDocument oDoc = app.getActiveOpenedDocument();
	Preferences prefs = app.getPreferences();

	// Validity is checked only to maybe show the pane; an invalid result does not stop the save.
	if(oDoc.canCheckValidity())  {
	    if(oDoc.checkValidity(Reason.SAVE_AS, outURL) != null)  {
		if(prefs.getBoolean("showValidityPaneOnSave", false))  {
		    app.ensurePartIsVisible("checkValidityPane");
		}
	    }
	}

	String label = URLUtil.toLabel(outURL);

	app.showStatus(Msg.msg("savingDocument", label), false);

	boolean ok = oDoc.savingAs(outURL) && oDoc.saveAs(outURL);

	if(ok)  {
	    app.showStatus(Msg.msg("documentSaved", label), true);
	    // Only a successful save adds the target to the chooser history.
	    ChooseURLSupport.getInstance(app).addToHistory(outURL);
	} else  {
	    app.showStatus("", true);
    
	    return Command.EXECUTION_FAILED;
	}

	return null;
    }

    protected boolean checkOpenedDocument(URL url)
    {
	OpenedDocument oDoc1 = app.getActiveOpenedDocument();

	// The same URL as the active document means there is no other document to close.
	if(url.equals(oDoc1.getLocation()))  {
	    return true;
	}

	OpenedDocument oDoc2 = app.getOpenedDocument(url);

	if(oDoc2 != null)  {
	    // A modified document at the target needs the user's confirmation; then its closing()
	    // check must pass before it is removed from the app.
	    if(oDoc2.isSaveNeeded() && 
		! canDiscardOpenedDocument(url, oDoc1.getLabel()))  {
		return false;
	    } else  {
		if(! oDoc2.closing())  {
		    return false;
		}
	    
		app.removeOpenedDocument(oDoc2);
	    }
	}

	return true;
    }

    protected boolean canDiscardOpenedDocument(URL url, String label)
    {
	return Alert.confirm(app.getDialogParent(), 
	    Msg.msg("saveAsOpenedDocument", URLUtil.toLabel(url), label));
    }

    public void updateEnabled()
    {
	OpenedDocument oDoc = app.getActiveOpenedDocument();

	setEnabled(oDoc != null);
    }

     // Command
     // .................................................................

    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
	// Accepted only when enabled and the gadget shows the active document; outURL is reset each
	// time so an earlier target is not reused.
	if(isEnabled() && app.getActiveDocument() == 
	    ((DocumentView)gadget).getDocument())  {

	    outURL = null;

	    // The parameter is tried as a URL, then as a file path; a null or empty parameter leaves
	    // outURL null, so execute prompts through init.
	    if(parameter != null && parameter.length() != 0)  {
		try  {
		    outURL = new URL(parameter);
		} catch(MalformedURLException e)  {
		}
		if(outURL == null)  {
		    outURL = FileUtil.fileToURL(new File(parameter));
		}
		if(outURL == null)  {
		    return false;
		}
	    }

	    return true;
	}

	return false;
    }

    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        return RecordCommandSupport.execute(this, gadget, parameter, x, y);
    }

    public Object execute(DocumentView view, String parameter, int x, int y)
    {
	if(outURL == null && ! init())  {
	    return Command.EXECUTION_FAILED;
	}

	app.waitCursor(true);
	try  {
	    return doExec();
	} finally  {
	    app.waitCursor(false);
	}
    }
}
