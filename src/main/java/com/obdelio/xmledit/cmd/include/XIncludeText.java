/*
 * Inserts an xi:include element with parse="text" at a collapsed caret inside an editable text
 * node, then expands it in place. prepare checks the document, caret and parent element and may
 * parse a URL argument into includedURL. doExecute relies on those checks: it asks the user for a
 * file when no URL was given, splits the caret's text node around the new element within one
 * document edit, and runs XIncluder on the parent. lastSelectedURL persists between executions, so
 * the file chooser reopens at the previous choice.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;
import java.util.ArrayList;

/**
 * Command inserting an xi:include element with parse="text" at the caret.
 */
public class XIncludeText extends RecordableCommand {
    /**
     * Target of the inclusion, set by prepare from the argument, or by doExecute from the file
     * chooser when prepare left it null.
     */
    private URL includedURL;
    private URL lastSelectedURL;

    public XIncludeText() {
    }

    /**
     * Returns false unless the document has an XIncludeScheme, the selection is empty, the dot is
     * in an editable TEXT node whose parent is editable and has a base URL, and any non-blank url
     * parses. A null or blank url is accepted and defers the choice to doExecute.
     */
    public boolean prepare(DocumentView docView, String url,
			   int x, int y) {
	Document document = docView.getDocument();
	if (document == null ||
	    XIncludeText.xIncludeScheme(document) == null) {
	    return false;
	}

	MarkManager markManager = docView.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return false;
	}

	TextLocation mark = markManager.getMark();
	// A mark at another node or offset means a range is selected, and this command only inserts at
	// a bare caret.
	if (mark != null) {
	    if (mark.getTextNode() != dot.getTextNode() ||
		mark.getOffset() != dot.getOffset()) {
		return false;
	    }
	}

	TextNode textNode = dot.getTextNode();
	if (!(textNode.getType() == Node.Type.TEXT &&
	      textNode.isEditable())) {
	    return false;
	}

	Element parent = textNode.getParentElement();
	if (!(parent != null &&
	      parent.isEditable() &&
	      parent.getBaseURL() != null)) {
	    return false;
	}

	includedURL = null;
	if (url != null) {
	    url = url.trim();
	    if (url.length() > 0) {
		includedURL = URLUtil.urlOrFile(url);
		if (includedURL == null) {
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * Returns the first XIncludeScheme among the document's inclusion schemes, or null when the
     * property is absent or holds none.
     */
    private static final XIncludeScheme xIncludeScheme(Document doc) {
	XIncludeScheme scheme = null;

	XInclusionScheme[] schemes = (XInclusionScheme[])
	    doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
	if (schemes != null) {
	    for (int i = 0; i < schemes.length; ++i) {
		if (schemes[i] instanceof XIncludeScheme) {
		    scheme = (XIncludeScheme) schemes[i];
		    break;
		}
	    }
	}

	return scheme;
    }

    public Object doExecute(DocumentView docView, String url,
			    int x, int y) {
	Document doc = docView.getDocument();

	if (includedURL == null) {
	    // The chooser starts from the previous pick, or else from the document's own source URL.
	    URL current = lastSelectedURL;
	    if (current == null) {
		current = doc.getSourceURL();
	    }

	    includedURL = ChooseURL.chooseOpenFileURL(
		docView.getPanel(), current, null);
	    if (includedURL == null) { // cancelled
		return EXECUTION_FAILED;
	    }

	    lastSelectedURL = includedURL;
	}

	XIncluder xIncluder = new XIncluder(
	    new XInclusionScheme[] { xIncludeScheme(doc) });

	MarkManager markManager = docView.getMarkManager();
	TextLocation dot = markManager.getDot();
	Text textNode = (Text) dot.getTextNode();
	int offset = dot.getOffset();
	String text = textNode.getText(); // entire text
	int textLength = textNode.getTextLength(); // of entire text

	Element parent = textNode.getParentElement();
	URL baseURL = parent.getBaseURL(); // non null

	String href;
	// The href is written relative to the parent's base URL, so the included resource is resolved
	// from where the parent element comes from.
	if (includedURL.equals(baseURL)) {
	    href = ""; // same-document reference
	} else {
	    href = URLUtil.getRawRelativePath(includedURL, baseURL);
	}

	Element includeElement = new Element(Name.XI_INCLUDE);
	includeElement.putAttribute(Name.get("href"), href);
	includeElement.putAttribute(Name.get("parse"), "text");

	Node[] replacement;
	// The text node is split at the caret. For text "abcd", offset 2 gives "ab", include, "cd",
	// while offset 0 gives include, "abcd", so no empty text node is created at either end.
	if (offset == 0) {
	    replacement = new Node[] { includeElement, new Text(text) };
	} else if (offset == textLength) {
	    replacement = new Node[] { new Text(text), includeElement };
	} else {
	    replacement = new Node[] {
		new Text(text.substring(0, offset)), includeElement,
		new Text(text.substring(offset)) };
	}

	markManager.beginMark();

	doc.beginEdit();
	// The next sibling is taken before the removal, and each replacement is inserted before it in
	// order, so the new nodes land where the text node was.
	Node referenceNode = textNode.getNextSibling();

	parent.removeChild(textNode);
	for (int i = 0; i < replacement.length; ++i) {
	    parent.insertChild(referenceNode, replacement[i]);
	}

	ArrayList fatalExceptions = new ArrayList();
	ArrayList recoverableExceptions = new ArrayList();

	// Expands the new include among the parent's children. Problems are gathered into the two
	// lists and shown only after endEdit closes the edit.
	xIncluder.process(parent, null, null,
			  fatalExceptions, recoverableExceptions);

	doc.endEdit();

	LoadDocument.showErrors(docView.getPanel(), null,
				fatalExceptions, recoverableExceptions);

	docView.describeUndo(Msg.msg("XIT.xIncludeText"));
        // These mark updates sit between beginMark and endMark: the parent becomes the selection
        // and the dot moves into it, because the old text node is gone.
        markManager.remove("MARK");
	markManager.remove("SELECTED2");
        markManager.set("SELECTED", parent);

	// Put the dot back into the modified parent element.
	docView.moveDotInto(parent);

        markManager.endMark();

	return null;
    }
}
