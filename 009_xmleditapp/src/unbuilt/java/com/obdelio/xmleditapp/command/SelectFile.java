/*
 * Lets a command show a dialog to pick a file or directory for opening or saving, and returns the
 * choice as a URL or as a File. prepareCommand parses a parameter such as "saveFile" or
 * "openDirectoryURL <url>" into three mode flags and an optional starting template. executeCommand
 * then opens the URL chooser when the URL flag is set, or the common dialog otherwise, and
 * remembers the selection. Each of the eight flag combinations keeps its own last selection, which
 * becomes the starting template when the parameter names none.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.urlchooser.URLChooserDialog;

import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;

/**
   Select an open/save file or directory.
*/
public class SelectFile implements Command
{
    public SelectFile() {
    }

    public boolean prepareCommand(Gadget source, String param, 
				  int x, int y) {
	// source must be a DocumentView; without a document the command is unavailable.
	DocumentView dview = (DocumentView) source;
	if (dview.getDocument() == null)
	    return false;

	// A null parameter means a plain open-file dialog with no explicit template.
	if (param == null) {
	    this.urlMode = false;
	    this.saveMode = false;
	    this.dirMode = false;

	    this.template = null;

	} else {
	    if (! parseParameter(dview, param))
		return false;
	}

	// An explicit template wins; otherwise the one remembered for the current mode is used, which
	// may be null.
	if (template == null)
	    template = getDefaultTemplate(dview);

	return true;
    }

    protected boolean parseParameter(DocumentView dview, String param) {
	int paramLen = param.length();

	int templateStart;

	// Longer prefixes are tested first: "openFile" is also a prefix of "openFileURL", so this
	// order decides the mode.
	if (param.startsWith("openFileURL")) {
	    // openFileURL <template as an URL>
	    this.urlMode = true;
	    this.saveMode = false;
	    this.dirMode = false;

	    // templateStart is the prefix length, so the template is whatever follows the keyword.
	    templateStart = 11;

	} else if (param.startsWith("saveFileURL")) {
	    // saveFileURL <template as an URL>
	    this.urlMode = true;
	    this.saveMode = true;
	    this.dirMode = false;

	    templateStart = 11;

	} else if (param.startsWith("openDirectoryURL")) {
	    // openDirectoryURL <template as an URL>
	    this.urlMode = true;
	    this.saveMode = false;
	    this.dirMode = true;

	    templateStart = 16;

	} else if (param.startsWith("saveDirectoryURL")) {
	    // saveDirectoryURL <template as an URL>
	    this.urlMode = true;
	    this.saveMode = true;
	    this.dirMode = true;

	    templateStart = 16;

	} else if (param.startsWith("openFile")) {
	    // openFile <template>
	    this.urlMode = false;
	    this.saveMode = false;
	    this.dirMode = false;

	    templateStart = 8;

	} else if (param.startsWith("saveFile")) {
	    // saveFile <template>
	    this.urlMode = false;
	    this.saveMode = true;
	    this.dirMode = false;

	    templateStart = 8;

	} else if (param.startsWith("openDirectory")) {
	    // openDirectory <template>
	    this.urlMode = false;
	    this.saveMode = false;
	    this.dirMode = true;

	    templateStart = 13;

	} else if (param.startsWith("saveDirectory")) {
	    // saveDirectory <template>
	    this.urlMode = false;
	    this.saveMode = true;
	    this.dirMode = true;

	    templateStart = 13;

	} else {
	    // Syntax error.
	    return false;
	}

	// Trailing text, once trimmed, must parse as a URL even in the non-URL modes, and an
	// unparsable one fails the whole parameter. E.g. "openFile file:/tmp/" gives the template
	// file:/tmp/, while "openFile" alone gives none.
	this.template = null;

	if (templateStart < paramLen) {
	    String s = param.substring(templateStart).trim();

	    if (s.length() > 0) {
		try {
		    this.template = new URL(s);
		} catch (MalformedURLException ex) {
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * Returns the last selection stored for the current flags, or null before the first one.
     */
    protected URL getDefaultTemplate(DocumentView dview) {
	if (urlMode) {
	    if (saveMode) {
		if (dirMode) {
		    return lastSaveDirectoryURL;
		} else {
		    return lastSaveFileURL;
		}
	    } else {
		if (dirMode) {
		    return lastOpenDirectoryURL;
		} else {
		    return lastOpenFileURL;
		}
	    }
	} else {
	    if (saveMode) {
		if (dirMode) {
		    return lastSaveDirectory;
		} else {
		    return lastSaveFile;
		}
	    } else {
		if (dirMode) {
		    return lastOpenDirectory;
		} else {
		    return lastOpenFile;
		}
	    }
	}
    }

    public Object executeCommand(Gadget source, String param, 
                                 int x, int y) {
	// Relies on the flags and template set by a successful prepareCommand on this instance.
	DocumentView dview = (DocumentView) source;

	Frame frame = AWTUtil.getFrame(dview.getPanel());

	URL selection = null;

	if (urlMode) {
	    URLChooserDialog fc = new URLChooserDialog(frame);
	    if (saveMode) {
		if (dirMode) {
		    selection = fc.selectSaveDirectory(template);
		} else {
		    selection = fc.selectSaveFile(template);
		}
	    } else {
		if (dirMode) {
		    selection = fc.selectOpenDirectory(template);
		} else {
		    selection = fc.selectOpenFile(template);
		}
	    }

	} else {
	    if (saveMode) {
		if (dirMode) {
		    selection = 
			CommonDialog.defaultChooseSaveDirectoryURL(frame,
								   template);
		} else {
		    selection = 
			CommonDialog.defaultChooseSaveFileURL(frame,
							      template);
		}

	    } else {
		if (dirMode) {
		    selection = 
			CommonDialog.defaultChooseOpenDirectoryURL(frame,
								   template);
		} else {
		    selection = 
			CommonDialog.defaultChooseOpenFileURL(frame,
							      template);
		}
	    }
	}

	// A null selection is reported as failure and leaves the remembered selections unchanged.
	if (selection == null)
	    return Command.EXECUTION_FAILED;

	setDefaultTemplate(dview, selection);

	if (urlMode) {
	    return selection;
        } else {
	    // Non-URL modes hand back a File converted from the selected URL.
	    return FileUtil.urlToFile(selection);
        }
    }

    /**
     * Stores the selection in the field that getDefaultTemplate reads for the same flags, so the
     * next dialog of that kind starts there.
     */
    protected void setDefaultTemplate(DocumentView dview, URL selection) {
	if (urlMode) {
	    if (saveMode) {
		if (dirMode) {
		    lastSaveDirectoryURL = selection;
		} else {
		    lastSaveFileURL = selection;
		}
	    } else {
		if (dirMode) {
		    lastOpenDirectoryURL = selection;
		} else {
		    lastOpenFileURL = selection;
		}
	    }
	} else {
	    if (saveMode) {
		if (dirMode) {
		    lastSaveDirectory = selection;
		} else {
		    lastSaveFile = selection;
		}
	    } else {
		if (dirMode) {
		    lastOpenDirectory = selection;
		} else {
		    lastOpenFile = selection;
		}
	    }
	}
    }

    // -----------------------------------------------------------------------

    protected boolean urlMode = false;
    /**
     * Together with urlMode and dirMode, these flags pick one of eight dialogs and one of eight
     * last-selection fields.
     */
    protected boolean saveMode = false;
    protected boolean dirMode = false;

    /**
     * Starting point passed to the dialog, set either by parsing or from the remembered default.
     */
    protected URL template = null;

    /**
     * Last selections for the URL chooser, one per save and directory combination.
     */
    private URL lastOpenFileURL = null;
    private URL lastSaveFileURL = null;
    private URL lastOpenDirectoryURL = null;
    private URL lastSaveDirectoryURL = null;

    /**
     * Last selections for the common dialogs, also stored as URLs.
     */
    private URL lastOpenFile = null;
    private URL lastSaveFile = null;
    private URL lastOpenDirectory = null;
    private URL lastSaveDirectory = null;
}
