/*
 * Lets the user pick a file or directory, through a URL chooser dialog or ChooseURL, and returns
 * the choice as a URL or a File. prepareCommand parses the parameter into a title, three mode
 * flags and an optional template, then fills a missing template from the last selection made in
 * the same mode. doExecuteCommand shows the chooser seeded with that template and, on success,
 * records the choice through setDefaultTemplate. Subclasses hook into parseAction,
 * getDefaultTemplate and setDefaultTemplate, which share the protected mode fields.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.ChooseURL;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.vdrive.URLChooserDialog;

import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;

/** Select a file or a directory (or the URL of a file or of a directory)
 * and return it.
 *
 * <p>The syntax of the parameter is:
 *
 * <blockquote><code>
 * [[<i>title</i>]] <i>action</i> [<i>template</i>]
 * </code></blockquote>
 *
 * <p>where:
 * <ul>
 * <li><i>title</i> is an optional title enclosed by '[' and ']'.</li>
 * <li><i>action</i> is one of "openFile", "saveFile", "openDirectory",
 *   "saveDirectory", "openFileURL", "saveFileURL", "openDirectoryURL",
 *   "saveDirectoryURL".</li>
 * <li><i>template</i> is the optional URL presented to the user as a default.
 *   If omitted, the URL last selected for the same kind of action is
 *   used instead.</li>
 * </ul>
 *
 * <p>The "*URL" actions return the selected {@link java.net.URL}; the other
 * actions return the selected {@link java.io.File}.
 */
public class SelectFile extends RecordableCommand {
    /**
     * Dialog title taken from the bracketed part of the parameter, or null.
     */
    protected String title = null;
    /**
     * Together with saveMode and dirMode, selects one of eight actions: urlMode picks the URL
     * dialog and a URL result, and all three choose which last-selection field is used.
     */
    protected boolean urlMode = false;
    protected boolean saveMode = false;
    protected boolean dirMode = false;
    /**
     * Initial URL for the chooser, set by parseAction from the parameter or by getDefaultTemplate;
     * it may stay null.
     */
    protected URL template = null;
    
    /**
     * Last selection for each of the eight actions, indexed by the three mode flags and written
     * only by setDefaultTemplate.
     */
    private URL lastOpenFileURL;
    private URL lastSaveFileURL;
    private URL lastOpenDirectoryURL;
    private URL lastSaveDirectoryURL;
    
    /**
     * Non-URL actions also keep their last selection as a URL; only the returned value is
     * converted to a File.
     */
    private URL lastOpenFile;
    private URL lastSaveFile;
    private URL lastOpenDirectory;
    private URL lastSaveDirectory;
    
    /** Constructor. */
    public SelectFile() {
        lastOpenFileURL = null;
        lastSaveFileURL = null;
        lastOpenDirectoryURL = null;
        lastSaveDirectoryURL = null;
        
        lastOpenFile = null;
        lastSaveFile = null;
        lastOpenDirectory = null;
        lastSaveDirectory = null;
    }
    
////////////////////////////////////////////////////////////////////////
// Overriding-RecordableCommand
////////////////////////////////////////////////////////////////////////
    
    public boolean prepareCommand(Gadget gadget, String param,
    int mask, int rank) {
        // The gadget must be a DocumentView; without a document the command is not available.
        DocumentView docView = (DocumentView) gadget;
        if (docView.getDocument() == null)
            return false;
        
        // A null parameter means an untitled openFile with no explicit template.
        if (param == null) {
            this.title = null;
            this.urlMode = false;
            this.saveMode = false;
            this.dirMode = false;
            this.template = null;
        } else {
            if (!parseParameter(docView, param))
                return false;
        }
        
        // Runs after parsing because the default depends on the mode flags just set.
        if (template == null)
            this.template = getDefaultTemplate(docView);
        
        return true;
    }
    
    protected boolean parseParameter(DocumentView docView, String param) {
        // Reset first so a title from a previous parameter does not survive.
        title = null;
        
        // First extract the title which is enclosed by [ and ].
        if (param.startsWith("[")) {
            // For "[Save as] saveFile", the title is "Save as" and the spaces and control
            // characters after ']' are skipped, leaving "saveFile". Without ']' the whole
            // parameter, '[' included, reaches parseAction, which rejects it.
            int k = param.indexOf(']', 1);
            if (k >= 1) {
                title = param.substring(1, k);
                
                ++k;
                int j = param.length();
                while (k < j && param.charAt(k) <= ' ')
                    ++k;
                param = param.substring(k);
            }
        }
        
        return parseAction(docView, param);
    }
    
    protected boolean parseAction(DocumentView docView, String param) {
        int k = 0;
        
        // Each URL variant is tested before the action it extends, since "openFileURL" also starts
        // with "openFile"; k is the length of the matched name. Matching is by prefix only, so
        // "openFileX" reads as openFile with template "X", which is not a URL and fails.
        if (param.startsWith("openFileURL")) {
            urlMode = true;
            saveMode = false;
            dirMode = false;
            
            k = 11;
        } else if (param.startsWith("saveFileURL")) {
            urlMode = true;
            saveMode = true;
            dirMode = false;
            
            k = 11;
        } else if (param.startsWith("openDirectoryURL")) {
            urlMode = true;
            saveMode = false;
            dirMode = true;
            
            k = 16;
        } else if (param.startsWith("saveDirectoryURL")) {
            urlMode = true;
            saveMode = true;
            dirMode = true;
            
            k = 16;
            
        } else if (param.startsWith("openFile")) {
            urlMode = false;
            saveMode = false;
            dirMode = false;
            
            k = 8;
        } else if (param.startsWith("saveFile")) {
            urlMode = false;
            saveMode = true;
            dirMode = false;
            
            k = 8;
        } else if (param.startsWith("openDirectory")) {
            urlMode = false;
            saveMode = false;
            dirMode = true;
            
            k = 13;
        } else if (param.startsWith("saveDirectory")) {
            urlMode = false;
            saveMode = true;
            dirMode = true;
            
            k = 13;
        } else {
            return false;
        }
        
        // Reset so an earlier template is not reused; it stays null when only blanks follow the
        // action.
        this.template = null;
        if (k < param.length()) {
            String templateString = param.substring(k).trim();
            if (templateString.length() > 0) {
                try {
                    this.template = new URL(templateString);
                } catch (MalformedURLException ex) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Returns the last selection for the current flags, or null before the first selection in that
     * mode.
     */
    protected URL getDefaultTemplate(DocumentView docView) {
        URL url = null;
        if (urlMode) {
            if (saveMode) {
                if (dirMode)
                    url = lastSaveDirectoryURL;
                else
                    url = lastSaveFileURL;
            } else {
                if (dirMode)
                    url = lastOpenDirectoryURL;
                else
                    url = lastOpenFileURL;
            }
        } else {
            if (saveMode) {
                if (dirMode)
                    url = lastSaveDirectory;
                else
                    url = lastSaveFile;
            } else {
                if (dirMode)
                    url = lastOpenDirectory;
                else
                    url = lastOpenFile;
            }
        }
        
        return url;
    }
    
    protected Object doExecuteCommand(
    DocumentView docView, String operand, int mask, int rank) {
        Container parent = docView.getPanel();
        URL url = null;
        
        if (urlMode) {
            // The URL dialog takes the template split into a directory and, when saving, a base
            // name; an empty base name is passed as null.
            URLChooserDialog dialog = new URLChooserDialog(parent);
            URL dirURL = null;
            String fileBase = null;
            if (template != null) {
                dirURL = URLUtil.getDirectory(template);
                if (saveMode) {
                    fileBase = URLUtil.getRawBaseName(template);
                    if (fileBase != null && fileBase.length() == 0)
                        fileBase = null;
                }
            }
            url = dialog.selectURL(
                title, dirMode, saveMode,
                dirURL, fileBase, null);
        } else {
            // Other modes hand the whole template to ChooseURL.
            url = ChooseURL.chooseURL(parent, template, dirMode, saveMode, title);
        }
        
        // No selection makes the command fail and leaves the remembered selection unchanged.
        if (url == null)
            return Command.EXECUTION_FAILED;
        
        // Remembered before the conversion to File, so the next prepareCommand in this mode
        // proposes this choice.
        setDefaultTemplate(docView, url);
        
        if (urlMode)
            return url;
        else
            return FileUtil.urlToFile(url);
    }
    
    /**
     * Writes the field that getDefaultTemplate reads for the same flags, so subclasses override
     * both together.
     */
    protected void setDefaultTemplate(DocumentView docView, URL url) {
        if (urlMode) {
            if (saveMode) {
                if (dirMode)
                    lastSaveDirectoryURL = url;
                else
                    lastSaveFileURL = url;
            } else {
                if (dirMode)
                    lastOpenDirectoryURL = url;
                else
                    lastOpenFileURL = url;
            }
        } else {
            if (saveMode) {
                if (dirMode)
                    lastSaveDirectory = url;
                else
                    lastSaveFile = url;
            } else {
                if (dirMode)
                    lastOpenDirectory = url;
                else
                    lastOpenFile = url;
            }
        }
    }
}
