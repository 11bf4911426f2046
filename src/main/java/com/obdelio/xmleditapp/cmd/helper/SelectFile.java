/*
 * Lets the user choose a file or directory, for opening or saving, and returns it as a URL or a
 * java.io.File. prepare resets the mode fields and title, then parseParameter reads optional
 * bracketed options, the first of which becomes the dialog title, followed by an action keyword
 * that sets urlMode, saveMode and dirMode plus an optional start URL; without one, the last choice
 * made in the same mode combination is used. doExecute relies on that prepared state: it shows a
 * URLChooserDialog in URL mode or the ChooseURL chooser otherwise, records the choice as the new
 * default for the mode, and in URL mode adds it to a recent list of at most 15 URLs.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/*
  The parameter may be:
  openFileURL [startURL]
  saveFileURL [startURL]
  openDirectoryURL [startURL]
  saveDirectoryURL [startURL]
  openFile [startURL]
  saveFile [startURL]
  openDirectory [startURL]
  saveDirectory [startURL]
*/

/** 
 * Let the user input (select) a file or a directory and return it as a URL
 * or as a File.
 */
public class SelectFile extends RecordableCommand {
    protected String title;
    // Dialog's title. Reset in prepare(), used in execute().

    protected boolean urlMode;
    // Used just by prepare() and execute(). True when a URL (rather than
    // a File) must be input.

    protected boolean saveMode;
    // Used just by prepare() and execute(). True when input is used
    // for saving a file.

    protected boolean dirMode;
    // Used just by prepare() and execute(). True when input is directory.

    protected URL template;
    // Initial template URL. May be null. Reset in prepare(), used in
    // execute().

    protected URL lastOpenFileURL;
    protected URL lastSaveFileURL;
    protected URL lastOpenDirectoryURL;
    protected URL lastSaveDirectoryURL;

    /**
     * These hold URLs too, because both choosers return URLs; conversion to File happens only when
     * doExecute returns.
     */
    protected URL lastOpenFile;
    protected URL lastSaveFile;
    protected URL lastOpenDirectory;
    protected URL lastSaveDirectory;

    /*-------------------------------------------------------------------
     * URLChooserDialog
     *-----------------------------------------------------------------*/

    protected List<URL> lastSelectedURLs;

    /*-------------------------------------------------------------------
     * SelectFile
     *-----------------------------------------------------------------*/

    public SelectFile()  {
    }

    public boolean prepare(DocumentView view, String param, int x, int y) {
	// All per-run state is reset first because parseAction sets only what its action needs and a
	// failed parse must not reuse an earlier run's title or template; with a null parameter the
	// flags stay false, which is openFile behavior.
	title = null;
	urlMode = false;
	saveMode = false;
	dirMode = false;
	template = null;

	if (view.getDocument() == null) {
	    return false;
	}

	boolean ok = true;

	if (param != null) {
	    ok = parseParameter(view, param);
	}

	if (ok) {
	    if (title != null) {
		// An empty bracket pair such as "[]" yields an empty title, which is treated like no
		// title.
		if (title.length() == 0) {
		    title = null;
		}
	    }

	    // Filled in after parsing so getDefaultTemplate sees the mode flags set by the action.
	    if (template == null) {
		template = getDefaultTemplate(view);
	    }

	    return true;
	} else {
	    return false;
	}
    }

    protected boolean parseParameter(DocumentView view, String param) {
	while (true) {
	    // Consumes leading "[...]" groups one by one, skipping whitespace after each; for
	    // "[Export] saveFile file:/tmp/a.xml" the option is "Export" and the action string is
	    // "saveFile file:/tmp/a.xml". A "[" without a closing bracket stops the loop and the whole
	    // rest reaches parseAction, which matches no keyword and fails.
	    if (param.startsWith("[")) {
		int end = param.indexOf(']', 1);

		if (end >= 1) {
		    parseOption(view, param.substring(1, end));

		    ++end;
		    int len = param.length();
		    while (end < len && Character.isWhitespace(param.charAt(end))) {
			++end;
		    }

		    param = param.substring(end);
		} else {
		    break;
		}
	    } else {
		break;
	    }
	}

	return parseAction(view, param);
    }

    /*-----------------------------------------------------------------
     * Options
     *
     * [Dialog title]
     *---------------------------------------------------------------*/

    protected boolean parseOption(DocumentView view, String option) {
	// Only the first option sets the title; later bracketed options are ignored.
	if (title == null) {
	    title = option.trim();
	}

	return true;
    }

    /*-----------------------------------------------------------------
     * Action
     *---------------------------------------------------------------*/

    protected boolean parseAction(DocumentView view, String action) {
	int endOfAction;

	// Longer keywords are tested before their prefixes (openFileURL before openFile,
	// openDirectoryURL before openDirectory, and so on), since startsWith would otherwise match
	// the shorter one. endOfAction is the keyword's length, where the optional start URL begins.
	if (action.startsWith("openFileURL")) {
	    urlMode = true;
	    saveMode = false;
	    dirMode = false;

	    endOfAction = 11;
	} else if (action.startsWith("saveFileURL")) {
	    urlMode = true;
	    saveMode = true;
	    dirMode = false;

	    endOfAction = 11;
	} else if (action.startsWith("openDirectoryURL")) {
	    urlMode = true;
	    saveMode = false;
	    dirMode = true;

	    endOfAction = 16;
	} else if (action.startsWith("saveDirectoryURL")) {
	    urlMode = true;
	    saveMode = true;
	    dirMode = true;

	    endOfAction = 16;
	} else if (action.startsWith("openFile")) {
	    urlMode = false;
	    saveMode = false;
	    dirMode = false;

	    endOfAction = 8;
	} else if (action.startsWith("saveFile")) {
	    urlMode = false;
	    saveMode = true;
	    dirMode = false;

	    endOfAction = 8;
	} else if (action.startsWith("openDirectory")) {
	    urlMode = false;
	    saveMode = false;
	    dirMode = true;

	    endOfAction = 13;
	} else if (action.startsWith("saveDirectory")) {
	    urlMode = false;
	    saveMode = true;
	    dirMode = true;

	    endOfAction = 13;
	} else {
	    return false;
	}

	template = null;

	// The rest after the keyword is trimmed and parsed as the start URL; a blank rest leaves
	// template null for prepare to fill in, and a malformed URL makes prepare return false.
	if (endOfAction < action.length()) {
	    String templateStr = action.substring(endOfAction).trim();

	    if (templateStr.length() > 0) {
		try {
		    template = URLUtil.createURL(templateStr);
		} catch (MalformedURLException e) {
		    return false;
		}
	    }
	}

	return true;
    }

    protected URL getDefaultTemplate(DocumentView view) {
	// Picks, by the three flags, one of eight fields holding the last choice; each is null until
	// doExecute has stored a choice in that combination.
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

    /*-------------------------------------------------------------------
     * URL chooser
     *-----------------------------------------------------------------*/

    protected Object doExecute(DocumentView view, String param, int x, int y) {
	URL url;

	if (urlMode) {
	    String fileName = null;
	    URL startURL = null;

	    // The chooser starts at the template's parent; only when saving is the template's last
	    // name also proposed as file name, an empty name counting as none.
	    if (template != null) {
		startURL = URLUtil.getParent(template);

		if (saveMode) {
		    fileName = URLUtil.getRawBaseName(template);
		    if (fileName != null && fileName.length() == 0) {
			fileName = null;
		    }
		}
	    }

	    url = selectURL(view, title, dirMode, saveMode, startURL, fileName, getLastSelectedURLs()); 
	} else {
	    ChooseFileOptions options = new ChooseFileOptions();
	    options.title = title;

	    // ChooseURL receives the whole template rather than a parent and a name.
	    url = ChooseURL.chooseURL(view.getPanel(), template, dirMode, 
                                      saveMode, options);
	}

	// On cancel nothing is recorded and the failure marker is returned.
	if (url == null) {
	    return EXECUTION_FAILED;
	}

	// Recorded first so the next run in the same mode starts from this choice; only URL-mode
	// choices enter the recent list.
	setDefaultTemplate(view, url);

	if (urlMode) {
	    addLastSelectedURL(url);
	    return url;
	} else {
	    return URLUtil.urlToFile(url);
	}
    }

    /*-------------------------------------------------------------------
     * URLChooserDialog
     *-----------------------------------------------------------------*/

    /**
     * Lets the user select a URL using a URLChooserDialog.
     */
    protected URL selectURL(DocumentView view, 
			    String title, 
			    boolean directoriesOnly,
			    boolean save,
			    URL startURL,
			    String fileName,
			    URL[] lastSelectedURLs) {
	URLChooserDialog dialog = new URLChooserDialog(view.getPanel());

	return dialog.selectURL(title, directoriesOnly, save,
			        startURL, fileName, lastSelectedURLs);
    }

    protected URL[] getLastSelectedURLs() {
	// Created lazily through the overridable createLastSelectedURLs. The list is kept oldest
	// first, so it is copied in reverse: [a, b, c] becomes {c, b, a}. An empty list gives null
	// rather than an empty array.
	if (lastSelectedURLs == null) {
	    lastSelectedURLs = createLastSelectedURLs();
	}

	int size = lastSelectedURLs.size();
	if (size == 0) {
	    return null;
	} else {
	    URL[] a = new URL[size];

	    // Most recent first.
	    int j = 0;
	    for (int i = size - 1; i >= 0; --i) {
		a[j++] = lastSelectedURLs.get(i);
	    }

	    return a;
	}
    }

    protected List<URL> createLastSelectedURLs() {
	// Starts empty here; SelectConvertedFile fills it from preferences.
	return new ArrayList<URL>();
    }

    protected void addLastSelectedURL(URL url) {
	// Re-selecting a URL already present (by equals) moves it to the end instead of duplicating
	// it; with 15 entries and a new URL, index 0 is removed before appending, so the size stays
	// 15.
	final int MAX_SIZE = 15;

	if (lastSelectedURLs == null) {
	    lastSelectedURLs = createLastSelectedURLs();
	}

	// Remove equivalent entry.
	lastSelectedURLs.remove(url);

	// Remove oldest entries until there is room.
	while (lastSelectedURLs.size() >= MAX_SIZE) {
	    lastSelectedURLs.remove(0);
	}

	lastSelectedURLs.add(url);
    }

    /*-------------------------------------------------------------------
     * Default template
     *-----------------------------------------------------------------*/

    protected void setDefaultTemplate(DocumentView view, URL url) {
	// Mirror of getDefaultTemplate: stores the choice in the field for the current flag
	// combination, in memory only, per command instance.
	if (urlMode) {
	    if (saveMode) {
		if (dirMode) {
		    lastSaveDirectoryURL = url;
		} else {
		    lastSaveFileURL = url;
		}
	    } else {
		if (dirMode) {
		    lastOpenDirectoryURL = url;
		} else {
		    lastOpenFileURL = url;
		}
	    }
	} else {
	    if (saveMode) {
		if (dirMode) {
		    lastSaveDirectory = url;
		} else {
		    lastSaveFile = url;
		}
	    } else {
		if (dirMode) {
		    lastOpenDirectory = url;
		} else {
		    lastOpenFile = url;
		}
	    }
	}
    }
}
