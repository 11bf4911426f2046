/*
 * Extends the file selection command with two save actions that carry an output extension, and
 * remembers per source document where its converted output was last saved. In save mode
 * getDefaultTemplate derives the proposed output from a preference keyed by the document URL,
 * falling back to the document URL itself, by changing its extension; setDefaultTemplate writes
 * that preference back after a choice. Its URL chooser adds a preview check box and, in the
 * evaluation edition, an information label, and the check box outcome is stored on the document
 * panel, where getPreviewedURL reads it later. On Windows, doExecute also probes whether a chosen
 * existing output file can be opened for writing and asks for confirmation if not.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/*
  In addition to the actions of SelectFile, the parameter may be:
  saveFileURLWithExtension=ext [startURL]
  saveFileWithExtension=ext [startURL]
*/
/** 
 * Select the output file to be created by some converter and return it as
 * a URL or as a File.
 */
public class SelectConvertedFile extends SelectFile {
    /**
     * File extension parsed from a ...WithExtension= action; null otherwise, in which case
     * getDefaultTemplate uses "out".
     */
    protected String extension;
    // Used only in saveMode.

    /*-------------------------------------------------------------------
     * SelectConvertedFile
     *-----------------------------------------------------------------*/

    public SelectConvertedFile() {
    }

    public boolean prepare(DocumentView view, String param, int x, int y) {
	// Cleared before parsing because parseAction assigns it only for the two extension actions and
	// then tests it for null; a value left from an earlier run would otherwise be reused.
	extension = null;
	return super.prepare(view, param, x, y);
    }

    protected boolean parseAction(DocumentView view, String action) {
	int len = action.length();
	int endOfAction;

	// These prefixes are tested before delegating because the superclass's
	// startsWith("saveFileURL") and startsWith("saveFile") would also match them and treat the
	// rest as a start URL. The extension runs from just after the '=' (index 25 here, 22 below) to
	// the first space or the end; for example "saveFileWithExtension=pdf file:/tmp/out.pdf" gives
	// end 25 and extension "pdf".
	if (action.startsWith("saveFileURLWithExtension=")) {
	    urlMode = true;
	    saveMode = true;
	    dirMode = false;

	    endOfAction = action.indexOf(' ');
	    if (endOfAction < 0) {
		endOfAction = len;
	    }

	    if (endOfAction > 26) {
		extension = action.substring(25, endOfAction);
	    }

	    if (extension == null) {
		return false;
	    }
	} else if (action.startsWith("saveFileWithExtension=")) {
	    urlMode = false;
	    saveMode = true;
	    dirMode = false;

	    endOfAction = action.indexOf(' ');
	    if (endOfAction < 0) {
		endOfAction = len;
	    }

	    if (endOfAction > 23) {
		extension = action.substring(22, endOfAction);
	    }

	    if (extension == null) {
		return false;
	    }
	} else {
	    return super.parseAction(view, action);
	}

	// Same start URL handling as SelectFile.parseAction: the text after the extension is trimmed
	// and parsed as a URL, and a malformed URL makes prepare fail.
	template = null;

	if (endOfAction < len) {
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
	if (!saveMode) {
	    return super.getDefaultTemplate(view);
	}

	URL docURL = view.getDocument().getSourceURL();
	if (docURL == null) {
	    return null;
	}

	// The stored value is the output last chosen for this document, or the document URL itself
	// when none has been stored yet.
	URL url = Preferences.getPreferences().getURLEntry(
			"lastConvertURLForDocument", 
			docURL,
			docURL);

	URL templateURL = null;

	if (dirMode) {
	    templateURL = URLUtil.setExtension(url, null);
	} else {
	    String path = url.getPath();
	    if (path == null) {
		return null;
	    }

	    // A trailing slash is dropped, except for the root path, so the extension is applied to
	    // the last path segment rather than after the slash.
	    if (path.endsWith("/") && !"/".equals(path)) {
		path = path.substring(0, path.length() - 1);
	    }

	    String ext = (extension != null? extension : "out");
	    path = URIComponent.setExtension(path, ext);
		
	    // The URL is rebuilt from the original's protocol, user info, host and port with the new
	    // path, the remaining components passed as null; a malformed result leaves templateURL
	    // null.
	    String build = URIComponent.joinQuotedComponents(
					  url.getProtocol(), 
					  url.getUserInfo(), 
					  null,
					  url.getHost(),
					  url.getPort(),
					  path,
					  null, 
					  null);
	    try {
		templateURL = URLUtil.createURL(build);
	    } catch (MalformedURLException e) {
		// templateURL remains null.
	    }
	}

	// The source document itself is not proposed as the output, as happens for example when
	// nothing was remembered and the document already has the target extension.
	if (templateURL != null && docURL.equals(templateURL)) {
	    templateURL = null;
	}

	return templateURL;
    }

    /*-------------------------------------------------------------------
     * URL chooser
     *-----------------------------------------------------------------*/

    protected Object doExecute(DocumentView view, String param, int x, int y) {
	// The superclass result (a URL, a File or EXECUTION_FAILED) is post-checked; by then
	// setDefaultTemplate has already recorded the choice.
	Object ret = super.doExecute(view, param, x, y);
	return checkWriteLock(view, ret);
    }

    protected Object checkWriteLock(DocumentView view, Object ret) {
	// Only for an existing regular file in file save mode: opening it with mode "rw" does not
	// truncate it, so the probe leaves its content alone, and any IOException's reason is shown in
	// a confirmation dialog.
	if (SystemUtil.IS_WINDOWS &&
	    saveMode && !dirMode) {
	    File file = null;
	    
	    if (ret instanceof URL) {
		file = URLUtil.urlToFile((URL) ret);
	    } else if (ret instanceof File) {
		file = (File) ret;
	    }

	    if (file != null && file.isFile()) {
		String msg = null;
		
		RandomAccessFile raf = null;
		try {
		    raf = new RandomAccessFile(file, "rw");
		} catch (IOException e) {
		    msg = ThrowableUtil.reason(e);
		}
		
		if (raf != null) {
		    try {
			raf.close();
		    } catch (IOException e) {
			// Fall through.
		    }
		}
				
		if (msg != null) {
		    boolean ok = com.obdelio.guiutil.Alert.confirm(
				      view.getPanel(), 
				      Msg.msg("SCF.confirmSelection", 
                                              file, msg));
		    // Declining turns the selection into a failed execution.
		    if (!ok) {
			ret = EXECUTION_FAILED;
		    }
		}
	    }
	}

	return ret;
    }

    /*-------------------------------------------------------------------
     * URLChooserDialog
     *-----------------------------------------------------------------*/

    protected URL selectURL(DocumentView view, 
			    String title, 
			    boolean directoriesOnly,
			    boolean save,
			    URL baseURL,
			    String fileName,
			    URL[] lastSelectedURLs) {

	URLChooserDialog dialog = new URLChooserDialog(view.getPanel());
	// previewToggle must be created here, before dialog.selectURL, because its state is read after
	// that call returns.
	setURLChooserAccessory(view, dialog);
	setURLChooserAccessory2(view, dialog);

	URL url = dialog.selectURL(
			   title, 
			   directoriesOnly, 
			   save,
			   baseURL,
			   fileName,
			   lastSelectedURLs);

	// The check box state is kept in lastPreviewChoice so the next dialog starts with it, and
	// previewToggle is dropped once the dialog has returned. The previewed URL is cleared on
	// cancel or when preview is unchecked, so a stale choice is not left on the panel.
	lastPreviewChoice = false;

	if (previewToggle != null) {
	    lastPreviewChoice = previewToggle.isSelected();
	    previewToggle = null;
	}

	if (url != null && lastPreviewChoice) {
	    setPreviewedURL(view, url);
	} else {
	    setPreviewedURL(view, null);
	}

	return url;
    }
    
    /*-------------------------------------------------------------------
     * Preview
     *-----------------------------------------------------------------*/

    protected JCheckBox previewToggle;
    // Non-null just while the URL chooser dialog is displayed.

    protected boolean lastPreviewChoice;

    protected void setURLChooserAccessory(DocumentView view, 
					  URLChooserDialog dialog) {
	previewToggle = createPreviewToggle();
	previewToggle.setSelected(lastPreviewChoice);
	dialog.setAccessory(previewToggle);
    }

    protected static final JCheckBox createPreviewToggle() {
	String labelWithMnemonic = Msg.msg("SCF.preview");

	JCheckBox button = new JCheckBox(DialogUtil.buttonLabel( 
						labelWithMnemonic));
	DialogUtil.setMnemonic(button, labelWithMnemonic);
	return button;
    }

    protected void setURLChooserAccessory2(DocumentView view, 
                                           URLChooserDialog dialog) {
	if (Edition.IS_EVALUATION_EDITION) {
	    dialog.setAccessory2(createMangledInfo());
	}
    }

    protected static final JLabel createMangledInfo() {
	JLabel label = 
	    new JLabel(DialogUtil.multiLineToHTML(Msg.msg("SCF.mangledInfo")));

	label.setIcon(new IconResource(SelectConvertedFile.class, "info.png"));
	label.setVerticalTextPosition(JLabel.TOP);

	{
	    // Plain font one point smaller, an opaque light background, a one-pixel border in that
	    // color darkened by 0.15, and 5-pixel inner padding.
	    Font font = label.getFont();
	    label.setFont(new Font(font.getFamily(), Font.PLAIN, 
		                   font.getSize() - 1));
	}

	label.setOpaque(true);
	Color info = new Color(255, 255, 240);
	label.setBackground(info);
	label.setForeground(Color.black);
	label.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(
			AWTUtil.changeBrightness(info, -0.15f), 1),
		DialogUtil.pxEmptyBorder(5, 5, 5, 5)));

	return label;
    }

    public static void setPreviewedURL(DocumentView view, URL value) {
	// The value lives as a client property of the view's panel, which must be a DocumentPane, so
	// any code holding the same view can read it back through getPreviewedURL.
	DocumentPane panel = (DocumentPane) view.getPanel();
	panel.putClientProperty(PREVIEWED_URL_PROP, value);
    }

    /**
     * Returns null when no preview must be done.
     */
    public static URL getPreviewedURL(DocumentView view) {
	DocumentPane panel = (DocumentPane) view.getPanel();
	return (URL) panel.getClientProperty(PREVIEWED_URL_PROP);
    }

    /*-------------------------------------------------------------------
     * Preferences
     *-----------------------------------------------------------------*/

    protected List<URL> createLastSelectedURLs() {
	ArrayList<URL> list = new ArrayList<URL>();

	Preferences prefs = Preferences.getPreferences();
	// The preference holds alternating document-URL keys and chosen-URL values; stepping back by
	// two from the last index takes only the values, e.g. indexes 5, 3 and 1 for six entries.
	// Building the list backwards means the reversal in getLastSelectedURLs yields them in stored
	// order.
	URL[] urls = prefs.getURLs("lastConvertURLForDocument", null);

	if (urls != null) {
	    for (int i = urls.length - 1; i >= 0; i -= 2) {
		// Ignore keys.
		list.add(urls[i]);
	    }
	}

	return list;
    }

    protected void setDefaultTemplate(DocumentView view, URL url) {
	// In save mode the choice goes only into the preference keyed by the source document, not into
	// the inherited last* fields, and nothing is stored for a document without a source URL.
	if (!saveMode) {
	    super.setDefaultTemplate(view, url);
	    return;
	}

	URL docURL = view.getDocument().getSourceURL();
	if (docURL != null) {
	    Preferences prefs = Preferences.getPreferences();

	    prefs.putURLEntry("lastConvertURLForDocument", docURL, 
                              url, 10);
	}
    }

    // ---

    protected static final String PREVIEWED_URL_PROP = 
	"com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile.previewedURL";
}
