/*
 * Replaces the selected element with an inclusion of a new document built from that element's
 * content. prepare accepts only an element that has no inclusion found by lookupInclusion, has an
 * editable parent, and belongs to a document offering a SimpleInclusionScheme; it keeps the
 * element and scheme in fields for doExecute. doExecute then finds a template whose root name
 * matches the element and asks the user where to save. It creates the new document from the
 * template under a random URL, copies the element into its root, saves it, and pastes an inclusion
 * reference. Every exit from doExecute clears the two fields, but loaded templates stay cached in
 * urlToTemplate between runs.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.cmd.include.CopyAsInclusion;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.NewDocumentService;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SaveDocumentService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public final class Modularize extends RecordableCommand
{
	/**
	 * Set by prepare and read by every helper of doExecute; reset to null whenever prepare rejects
	 * the selection.
	 */
	private Element replacedElement;
	private SimpleInclusionScheme inclusionScheme;
	/**
	 * Created on first use and never cleared, so each template URL is loaded at most once per
	 * command instance, failed loads included.
	 */
	private HashMap<URL,Document> urlToTemplate;
	/**
	 * Created lazily in includeDoc and reused by later runs.
	 */
	private Paste pasteCmd;

	public boolean prepare(
		DocumentView docView, String argument, int x, int y)
	{
		// Cleared first so a rejected call never leaves a scheme from an earlier call behind.
		inclusionScheme = null;

		replacedElement = docView.getSelectedElement(false);
		if (replacedElement == null) {
			return false;
		}

		if (replacedElement.lookupInclusion() != null) {
			replacedElement = null;
			return false;
		}

		Element parent = replacedElement.getParentElement();
		// A parent is required, so the root element can never be modularized.
		if (parent == null || !parent.isEditable()) {
			replacedElement = null;
			return false;
		}

		XInclusionScheme[] schemes = (XInclusionScheme[])
			docView.getDocument().getProperty(
				Constants.XINCLUSION_SCHEMES_PROPERTY);
		if (schemes == null) {
			replacedElement = null;
			return false;
		}

		// Only the first SimpleInclusionScheme in the array is used; other scheme types are
		// ignored.
		for (XInclusionScheme scheme : schemes) {
			if (scheme instanceof SimpleInclusionScheme) {
				inclusionScheme =
					(SimpleInclusionScheme ) scheme;
				break;
			}
		}

		if (inclusionScheme == null) {
			replacedElement = null;
			return false;
		}

		return true;
	}

	protected Object doExecute(
		DocumentView docView, String argument, int x, int y)
	{
		App app = App.getApp(docView);
		if (app == null) {
			trace("no App");
			cleanUp();
			return EXECUTION_FAILED;
		}

		Document document = docView.getDocument();

		// The template is checked before the file chooser opens, so a missing template is reported
		// without prompting the user for a file name.
		URL templateURL = findTemplateDocURL(app, document);
		if (templateURL == null) {
			cleanUp();
			return EXECUTION_FAILED;
		}

		URL includedURL =
			chooseIncludedDocURL(app, document);
		if (includedURL == null) {
			cleanUp();
			return EXECUTION_FAILED;
		}

		// A temporary name for the new document, used until it is saved under includedURL.
		URL newURL = newDocURL(document);
		if (newURL == null) {
			cleanUp();
			return EXECUTION_FAILED;
		}

		Document includedDoc =
			createIncludedDoc(app, templateURL, newURL, includedURL);
		if (includedDoc == null) {
			cleanUp();
			return EXECUTION_FAILED;
		}

		Object result =
			includeDoc(docView, includedDoc);
		cleanUp();

		return result;
	}

	private static final void trace(String s)
	{
	}

	private void cleanUp()
	{
		this.replacedElement = null;
		this.inclusionScheme = null;
	}

	/**
	 * Reads the configuration named by the document property, then scans its template entries in
	 * order and takes the first one whose loaded root element name is the same Name object (==) as
	 * the replaced element's. If none matches, an error dialog is shown and null is returned.
	 */
	private URL findTemplateDocURL(App app, Document document)
	{
		String configName = 
			(String) document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
		if (configName == null) {
			trace("no CONFIGURATION_NAME_PROPERTY");
			return null;
		}

		Configuration configuration = app.getConfiguration(configName);
		if (configuration == null) {
			trace("no configuration '" + configName + "'");
			return null;
		}

		URL templateURL = null;
		Name name = replacedElement.getName();

		TemplateInfo templates = (TemplateInfo)
			configuration.get("template");
		if (templates != null) {
			for (TemplateInfo.Entry entry : templates.getEntries()) {
				Document templateDoc =
					getTemplateDoc(entry.location.url);

				if (templateDoc != null &&
				    templateDoc.getRootElement().getName() == name) {
					templateURL = entry.location.url;
					break;
				}
			}
		}

		if (templateURL == null) {
			Alert.showError(
				app.getHostComponent(),
				Msg.msg("M.noMatchingTemplate", configName, 
					name.format(false, replacedElement)));
		}

		return templateURL;
	}

	/**
	 * Loads a template on first request and caches it by URL; a load failure caches a placeholder
	 * document so the same URL is not retried.
	 */
	private Document getTemplateDoc(URL templateURL)
	{
		if (urlToTemplate == null) {
			urlToTemplate = new HashMap<URL,Document>();
		}

		Document templateDoc = urlToTemplate.get(templateURL);
		if (templateDoc == null) {
			try {
				templateDoc = LoadDocument.load(templateURL);
			} catch (IOException e) {
				trace("cannot load template document '" + templateURL + 
				      "': " + e);
				// Cache a placeholder whose root matches no element.
				templateDoc = new Document();
				templateDoc.appendChild(new Element(Name.get("NEVER_MATCHES")));
			}

			urlToTemplate.put(templateURL, templateDoc);
		}

		return templateDoc;
	}

	private URL chooseIncludedDocURL(App app, Document document)
	{
		URL docURL = document.getSourceURL();
		if (docURL == null) {
			trace("including document has no source URL");
			return null;
		}

		// Example: element chapter in book.xml -> chapter.xml

		String fileName = replacedElement.getLocalName();
		// The extension is appended only when non-empty: for chapter in book.xml the proposal is
		// chapter.xml, and for an extensionless book it is just chapter.
		String ext = URLUtil.getRawExtension(docURL);
		if (ext != null && ext.length() > 0) {
			fileName += "." + ext;
		}

		try {
			// Resolved against the including document's URL, so the proposed file sits beside it.
			docURL = URLUtil.createURL(docURL, fileName);
		} catch (MalformedURLException e) {
			trace("cannot create URL base='" + docURL + "', spec='" + fileName + "'");	
			return null;
		}

		// A cancelled chooser yields null, which makes doExecute fail.
		return ChooseURL.chooseSaveFileURL(
			app.getHostComponent(), docURL, null);
	}

	private static URL newDocURL(Document document)
	{
		URL url = null;

		URL docURL = document.getSourceURL();

		// A random UUID is resolved against the source URL to give a name no open document is
		// likely to use.
		String uuid = UUID.randomUUID().toString();
		try {
			url = URLUtil.createURL(docURL, uuid);
		} catch (MalformedURLException e) {
			trace("cannot create URL base='" + docURL + "', spec='" + uuid + "'");
		}

		return url;
	}

	/**
	 * Creates a document from the template under newURL and fetches it from the opened documents
	 * by that same URL. It then fills it through editIncludedDoc and saves it to includedURL. The
	 * first step that fails returns null.
	 */
	private Document createIncludedDoc(
		App app, URL templateURL, URL newURL, URL includedURL)
	{
		NewDocumentService newDocumentService =
			app.getNewDocumentService();
		if (newDocumentService == null) {
			trace("no NewDocumentService");
			return null;
		}

		SaveDocumentService saveDocumentService =
			app.getSaveDocumentService();
		if (saveDocumentService == null) {
			trace("no SaveDocumentService");
			return null;
		}

		if (!newDocumentService.newDocument(templateURL, newURL, false)) {
			trace("failed to create new document using template '" + templateURL + "'");
			return null;
		}

		OpenedDocument odoc = app.getOpenedDocument(newURL);
		if (odoc == null) {
			trace("cannot get newly created document '" + newURL + "'");
			return null;
		}

		Document doc = odoc.getDocument();
		editIncludedDoc(doc);

		if (!saveDocumentService.saveDocument(odoc, includedURL)) {
			trace("failed to save newly created document to '" + includedURL + "'");
			return null;
		}

		return doc;
	}

	/**
	 * Wraps all changes in one mark and one beginEdit/endEdit pair, labelled with a single undo
	 * description.
	 */
	private void editIncludedDoc(Document doc)
	{
		MarkManager markMgr = (MarkManager)
			doc.getProperty(
				com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY);
		if (markMgr != null) {
			markMgr.beginMark();
		}
		doc.beginEdit();

		Element root = doc.getRootElement();

		// The template's own content is dropped, so the root ends up holding copies of exactly the
		// replaced element's children, in order.
		root.removeAllChildren();
		for (Node node = replacedElement.getFirstChild(); node != null;
		     node = node.getNextSibling()) {
			root.appendChild(node.copy());
		}

		Iterator it = replacedElement.getAttributes(false);
		while (it.hasNext()) {
			Attribute a = (Attribute) it.next();

			String value = root.getAttribute(a.name);
			// An attribute is copied only where the template root lacks it or holds "???": with
			// template id="???" and element id="c1" the root gets c1, but a real template value is
			// kept.
			if (value == null || "???".equals(value)) {
				root.putAttribute(a.name, a.value);
			}
		}

		// xml:lang, when lookupAttribute finds one, is written unconditionally, overriding
		// whatever the loop above left.
		String lang = replacedElement.lookupAttribute(Name.XML_LANG);
		if (lang != null) {
			root.putAttribute(Name.XML_LANG, lang);
		}

		doc.endEdit();
		UndoManager.describeUndo(doc, Msg.msg("M.initModule"));
		if (markMgr != null) {
			markMgr.endMark();
		}
	}

	private Object includeDoc(DocumentView docView, Document includedDoc)
	{
		Element root = includedDoc.getRootElement();
		// Formats the inclusion text that points at the new document's root, using the scheme
		// chosen in prepare.
		String pg = CopyAsInclusion.formatInclusion(
			root, root, inclusionScheme, false, null, null, false, null);
		if (pg == null) {
			trace("failed to create pastable using inclusion scheme '" +
			      inclusionScheme.getSchemeName() + "'");
			return EXECUTION_FAILED;
		}

		if (pasteCmd == null) {
			pasteCmd = new Paste();
		}

		// Paste receives "to " followed by the formatted inclusion. It is prepared and executed on
		// the current view with coordinates -1, -1, and its result becomes the command's result.
		String argument = "to " + pg;
		if (!pasteCmd.prepare(docView, argument, -1, -1)) {
			trace("cannot execute 'paste to " + argument + "'");
			return EXECUTION_FAILED;
		}
		return pasteCmd.execute(docView, argument, -1, -1);
	}
}
