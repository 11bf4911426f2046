/*
 * Asks the user to pick a file or directory, for opening or for saving, and returns the pick.
 * Picking uses either a URL chooser dialog or the file chooser behind ChooseURL. prepare resets
 * the mode flags, title and template, or parses them from the parameter, then falls back to the
 * last pick made in the same mode. doExecute runs the dialog, remembers the result for that mode
 * and, in URL mode, adds it to a list of recent URLs capped at 15. The flags and template are
 * instance state written by prepare and read by doExecute, so prepare must run first.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SelectFile extends RecordableCommand {
    protected String title = null;
    protected boolean urlMode = false;
    protected boolean saveMode = false;
    protected boolean dirMode = false;
    protected URL template = null;

    /**
     * Each of the eight last* fields holds the latest pick for one combination of urlMode,
     * saveMode and dirMode. The *URL set serves the URL chooser and the other set serves the file
     * chooser, so the two dialogs never share a remembered location.
     */
    protected URL lastOpenFileURL = null;
    protected URL lastSaveFileURL = null;
    protected URL lastOpenDirectoryURL = null;
    protected URL lastSaveDirectoryURL = null;

    protected URL lastOpenFile = null;
    protected URL lastSaveFile = null;
    protected URL lastOpenDirectory = null;
    protected URL lastSaveDirectory = null;

    public SelectFile() {
    }

    public boolean prepare(DocumentView view, String parameter, int start, int end) {
	if(view.getDocument() == null) {
	    return false;
	}

	// With no parameter every flag is cleared, which gives the untitled openFile behaviour.
	if(parameter == null) {
	    title = null;
	    urlMode = false;
	    saveMode = false;
	    dirMode = false;
	    template = null;
	} else {
	    // Fails (command not enabled) on an unknown action or on a template that URLUtil cannot
	    // turn into a URL.
	    if(!parseParameter(view, parameter)) {
		return false;
	    }
	}

	// A template given in the parameter wins over the remembered pick for the same mode. That
	// remembered pick is null until this mode has been used once.
	if(template == null) {
	    template = getDefaultTemplate(view);
	}
	return true;
    }

    protected boolean parseParameter(DocumentView view, String parameter) {
	title = null;

	// Example: "[Pick one]  saveFile file:/tmp/a.xml" sets title "Pick one", skips the characters
	// <= ' ' and passes "saveFile file:/tmp/a.xml" on. Without a ']' the title stays null and the
	// text, '[' included, reaches parseAction, which matches no action and fails.
	if(parameter.startsWith("[")) {
	    // "[title]action template"

	    int index = parameter.indexOf(']', 1);
	    if(index >= 1) {
		title = parameter.substring(1, index);
		++index;

		for(int len = parameter.length();
		    index < len && parameter.charAt(index) <= ' '; ++index) {
		    // Skip white space.
		}
		parameter = parameter.substring(index);
	    }
	}

	return parseAction(view, parameter);
    }

    protected boolean parseAction(DocumentView view, String parameter) {
	int afterAction;

	// The URL variants are tested first because each plain action is a prefix of its URL variant.
	// Testing "openFile" first would also match "openFileURL" and leave "URL" as template text.
	if(parameter.startsWith("openFileURL")) {
	    urlMode = true;
	    saveMode = false;
	    dirMode = false;
	    afterAction = "openFileURL".length();
	} else if(parameter.startsWith("saveFileURL")) {
	    urlMode = true;
	    saveMode = true;
	    dirMode = false;
	    afterAction = "saveFileURL".length();
	} else if(parameter.startsWith("openDirectoryURL")) {
	    urlMode = true;
	    saveMode = false;
	    dirMode = true;
	    afterAction = "openDirectoryURL".length();
	} else if(parameter.startsWith("saveDirectoryURL")) {
	    urlMode = true;
	    saveMode = true;
	    dirMode = true;
	    afterAction = "saveDirectoryURL".length();
	} else {
	    if(parameter.startsWith("openFile")) {
		urlMode = false;
		saveMode = false;
		dirMode = false;
		afterAction = "openFile".length();
	    } else if(parameter.startsWith("saveFile")) {
		urlMode = false;
		saveMode = true;
		dirMode = false;
		afterAction = "saveFile".length();
	    } else if(parameter.startsWith("openDirectory")) {
		urlMode = false;
		saveMode = false;
		dirMode = true;
		afterAction = "openDirectory".length();
	    } else if(parameter.startsWith("saveDirectory")) {
		urlMode = false;
		saveMode = true;
		dirMode = true;
		afterAction = "saveDirectory".length();
	    } else {
		return false;
	    }
	}

	// Whatever follows the action name, trimmed, becomes the template. Example: "openFile
	// file:/x/" gives afterAction 8 and a template built from "file:/x/". No separator is required
	// after the action name.
	template = null;
	if(afterAction < parameter.length()) {
	    String templateStr = parameter.substring(afterAction).trim();
	    if(templateStr.length() > 0) {
		try {
		    template = URLUtil.createURL(templateStr);
		} catch(MalformedURLException ex) {
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * Reads the remembered pick for the current flag combination; setDefaultTemplate writes the
     * same slots.
     */
    protected URL getDefaultTemplate(DocumentView view) {
	if(urlMode) {
	    if(saveMode) {
		if(dirMode) {
		    return lastSaveDirectoryURL;
		} else {
		    return lastSaveFileURL;
		}
	    } else {
		if(dirMode) {
		    return lastOpenDirectoryURL;
		} else {
		    return lastOpenFileURL;
		}
	    }
	} else {
	    if(saveMode) {
		if(dirMode) {
		    return lastSaveDirectory;
		} else {
		    return lastSaveFile;
		}
	    } else {
		if(dirMode) {
		    return lastOpenDirectory;
		} else {
		    return lastOpenFile;
		}
	    }
	}
    }

    protected Object doExecute(DocumentView view, String parameter,
			       int start, int end) {
	Container frame = view.getPanel();

	final URL selected;
	if(urlMode) {
	    URL dir = null;
	    String name = null;

	    // The template's parent is the starting directory. When saving, its raw base name
	    // pre-fills the name, and an empty name is passed as null.
	    if(template != null) {
		dir = URLUtil.getParent(template);

		if(saveMode) {
		    name = URLUtil.getRawBaseName(template);
		    if(name != null && name.length() == 0) {
			name = null;
		    }
		}
	    }

	    URLChooserDialog chooser = new URLChooserDialog(frame);

	    selected = chooser.selectURL(title, dirMode, saveMode, dir, name,
					 getLastSelectedURLs());
	} else {
	    // File mode hands the whole template to ChooseURL, with the title carried in the options.
	    ChooseFileOptions options = new ChooseFileOptions();
	    options.title = title;
	    selected = ChooseURL.chooseURL(frame, template, dirMode, saveMode,
					   options);
	}

	// A null result fails the command without touching any remembered state.
	if(selected == null) {
	    return EXECUTION_FAILED;
	}

	// Stored under the current mode, so the next prepare without an explicit template starts from
	// this pick.
	setDefaultTemplate(view, selected);

	Object returnValue;
	// URL mode returns the URL and records it as recent. File mode returns whatever
	// URLUtil.urlToFile makes of it.
	if(urlMode) {
	    addLastSelectedURL(selected);
	    returnValue = selected;
	} else {
	    returnValue = URLUtil.urlToFile(selected);
	}

	return returnValue;
    }

    private static final int MAX_LAST_SELECTED_URLS = 15;

    protected List<URL> lastSelectedURLs = null;

    /**
     * Returns null rather than an empty array when nothing has been picked. The copy is reversed
     * so the newest comes first: a list [a, b, c] gives [c, b, a].
     */
    protected URL[] getLastSelectedURLs() {
	if(lastSelectedURLs == null) {
	    lastSelectedURLs = createLastSelectedURLs();
	}

	int count = lastSelectedURLs.size();
	if(count == 0) {
	    return null;
	}

	// Most recently selected first.
	URL[] urls = new URL[count];
	int i = 0;
	for(int j = count-1; j >= 0; --j) {
	    urls[i++] = (URL) lastSelectedURLs.get(j);
	}

	return urls;
    }

    /**
     * Override point for supplying a different list implementation.
     */
    protected List<URL> createLastSelectedURLs() {
	return new ArrayList<URL>();
    }

    /**
     * Removing url first moves an existing entry to the end instead of duplicating it. The loop
     * then evicts the oldest entries from the front until there is room, so the list never exceeds
     * MAX_LAST_SELECTED_URLS.
     */
    protected void addLastSelectedURL(URL url) {
	if(lastSelectedURLs == null) {
	    lastSelectedURLs = createLastSelectedURLs();
	}

	lastSelectedURLs.remove(url);

	while(lastSelectedURLs.size() >= MAX_LAST_SELECTED_URLS) {
	    lastSelectedURLs.remove(0);
	}

	lastSelectedURLs.add(url);
    }

    protected void setDefaultTemplate(DocumentView view, URL selected) {
	if(urlMode) {
	    if(saveMode) {
		if(dirMode) {
		    lastSaveDirectoryURL = selected;
		} else {
		    lastSaveFileURL = selected;
		}
	    } else {
		if(dirMode) {
		    lastOpenDirectoryURL = selected;
		} else {
		    lastOpenFileURL = selected;
		}
	    }
	} else {
	    if(saveMode) {
		if(dirMode) {
		    lastSaveDirectory = selected;
		} else {
		    lastSaveFile = selected;
		}
	    } else {
		if(dirMode) {
		    lastOpenDirectory = selected;
		} else {
		    lastOpenFile = selected;
		}
	    }
	}
    }
}
