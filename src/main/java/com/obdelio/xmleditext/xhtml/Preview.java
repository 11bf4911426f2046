/*
 * Command that shows the current document, whose root element must be the Name.HTML instance, in
 * the default viewer. doExecute needs the document's source URL. If any node carries an inclusion,
 * a copy without its inclusion and read-only properties is saved to a temp file, and that file's
 * URL is shown. Otherwise the user may be asked to save first, and the source URL is shown. Any
 * failure on the way returns EXECUTION_FAILED.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.SavedDocument;

import java.io.File;
import java.net.URL;

public final class Preview extends RecordableCommand
{
    // Callbacks from Command
    //----------------------

    public boolean prepare(
	DocumentView view, String param, int x, int y)
    {
	Document document = view.getDocument();

	return (document != null &&
		document.getRootElement().getName() == Name.HTML);
    }

    protected Object doExecute(
	DocumentView view, String param, int x, int y)
    {
	Document document = view.getDocument();

	// URL of document.
	URL url = document.getSourceURL();

	// With no source URL there is nothing to show, and null is returned, so this is not reported
	// as a failure.
	if (url == null)
	    return null;

	DocumentPane pane = (DocumentPane) view.getPanel();

	// When any node holds an inclusion, the viewer gets a freshly saved copy and not the source
	// file.
	if (containsInclusions(document)) {
	    // Save document to a temp file and use URL of this temp file.

	    url = saveDocumentToTempFile(document, url, pane);

	    if (url == null)
		return EXECUTION_FAILED;
	} else {
	    // checkIsSaved may prompt and run the save command. A refusal or a failed save aborts the
	    // preview.
	    if (! checkIsSaved(url, view, pane))
		return EXECUTION_FAILED;
	}

	// A false result from the viewer launch counts as failure, and this method shows no message of
	// its own.
	if (! HelperApplications.invokeDefaultViewer(url, pane))
	    return EXECUTION_FAILED;

	return null;
    }

    // Multi-file support
    //-------------------

    private static boolean containsInclusions(Tree tree)
    {
	// Depth-first walk that descends only into elements and returns true at the first node with an
	// inclusion.
	for (Node child = tree.getFirstChild(); child != null;
	     child = child.getNextSibling())
	{
	    if (child.getInclusion() != null)
		return true;

	    if (child.getType() == Node.Type.ELEMENT &&
		containsInclusions((Element) child))
	    {
		return true;
	    }
	}

	return false;
    }

    private static URL saveDocumentToTempFile(
	Document document, URL url, DocumentPane pane)
    {
	// Options come from the app preferences plus the configuration named in the document
	// properties, if any. A default SaveOptions is used when there is no App or getSaveOptions
	// returns null.
	SaveOptions options = null;

	App app = App.getApp(pane);

	if (app != null) {
	    Configuration conf = null;

	    String confName = (String)
		document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

	    if (confName != null)
		conf = app.getConfiguration(confName);

	    options =
		SavedDocument.getSaveOptions(app.getPreferences(), conf);
	}

	if (options == null)
	    options = new SaveOptions();

	String basename = URLUtil.getBaseName(url);
	String extension = null;

	if (basename != null) {
	    extension = FileUtil.getExtension(basename);
	    basename = FileUtil.setExtension(basename, null);
	}

	if (basename == null) {
	    basename = "Preview";
	} else {
	    // File.createTempFile rejects prefixes shorter than three characters, so a base name such
	    // as "ab" is padded to "ab_".
	    while (basename.length() < 3)
		basename += "_";
	}

	// A missing or empty extension defaults to "html", which gives the temp file a ".html" suffix.
	if (extension == null || extension.length() == 0)
	    extension = "html";

	URL newURL = null;

	try {
	    // Create an empty temporary file that was not previously 
	    // existing. And make sure it gets deleted on exit.

	    File file = File.createTempFile(basename, "." + extension);
	    // Each preview creates a new file, and deleteOnExit removes it only when the JVM exits
	    // normally.
	    file.deleteOnExit();

	    ShowStatus.showStatus(
		pane, Msg.msg("P.savingDocumentToTempFile",
		    URLUtil.toShortLabel(url, 60), file));

	    // We work on a copy of document.

	    document = (Document) document.copy();
	    // Drop the inclusion and read-only properties from the copy.
	    document.removeProperties(
		new Name[] {
		    Constants.INCLUSION_PROPERTY,
		    Constants.READ_ONLY_PROPERTY
		}, true);

	    // Rebases relative references from the source URL to the temp file URL. It also sets the
	    // copy's source URL, which is read back after the save as the return value.
	    prepareSaveAs(document, url, FileUtil.fileToURL(file));

	    // Do save document to temporary file.
	    SaveDocument.save(document, file, options);

	    // Returned value.
	    newURL = document.getSourceURL();

	} catch (Exception ex) {
	    // Any exception from creating or saving the temp file is reported here and leaves newURL
	    // null, which doExecute turns into EXECUTION_FAILED.
	    Alert.showError(pane,
		Msg.msg("P.cannotSaveDocumentToTempFile",
		    URLUtil.toLabel(url), ThrowableUtil.reason(ex)));
	}

	return newURL;
    }

    private static void prepareSaveAs(Document doc, URL oldURL, URL newURL) 
    {
	// Turn all relative references, found in properties or resources,
	// from an old to a new base URL.

	ResourceSelector[] existingResources =
	    (ResourceSelector[]) doc.getProperty(
		Constants.DOCUMENT_RESOURCES_PROPERTY);

	// Without a resources property, only the source URL property is changed.
	if (existingResources != null) {
	    SaveDocument.prepareSaveAs2(
		doc, existingResources, oldURL, newURL, null);
	}

	doc.putProperty(Constants.SOURCE_URL_PROPERTY, newURL);
    }

    // Miscellaneous
    //--------------

    private static boolean checkIsSaved(
	URL url, DocumentView view, DocumentPane pane)
    {
	Command save = Commands.getCommand("XXE.save");

	// If no "XXE.save" command is registered, the document is treated as saved.
	if (save == null)
	    return true;

	// A true answer from prepareCommand with the "[checkIsSaved]" parameter is taken to mean no
	// save is needed, so no prompt appears.
	if (save.prepareCommand(view, "[checkIsSaved]", -1, -1))
	    return true;

	if (! Alert.confirm(pane, Msg.msg("P.confirmSave", URLUtil.toLabel(url))))
	    return false;

	// The save counts as successful only if it prepares and executeCommand returns null.
	return
	    save.prepareCommand(view, null, -1, -1) &&
	    save.executeCommand(view, null, -1, -1) == null;
    }

    public Preview()
    {
    }
}
