/*
 * Inserts an XInclude element with parse set to text at the caret, splitting the caret's text node
 * around it, then lets an XIncluder load the referenced content under the parent element. prepare
 * accepts only a collapsed caret in an editable text node whose parent element is editable and has
 * a base URL, and reads an optional URL argument. doExecute asks for a URL when none was given,
 * replaces the text node inside one edit, shows any load problems and selects the parent element.
 * lastSelectedURL outlives each run to seed the next file chooser.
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
import com.obdelio.xml.load.LoadError;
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
 * Inserts at the caret an XInclude element which includes a document as
 * parsed text.
 */
public class XIncludeText extends RecordableCommand
{
    // Command arguments.

    // The URL of the document being included as parsed text, or null if the
    // user has not yet been asked to type or select an URL.
    private URL includedURL;

    // The last URL selected by the user or null if not any.
    // Not guaranted to be the URL of a file which still exists.
    private URL lastSelectedURL;

    public XIncludeText() {}

    public boolean prepare(
	DocumentView view, String args, int offset, int length) 
    {
	Document document = view.getDocument();
	if (document == null || xIncludeScheme(document) == null)
	    return false;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null)
	    return false;
	TextLocation dot = markManager.getDot();
	if (dot == null)
	    return false;
	TextLocation mark = markManager.getMark();
	// A mark that differs from the dot in node or offset is a selection, which makes the command
	// unavailable.
	if (mark != null &&
	    (mark.getTextNode() != dot.getTextNode() ||
	     mark.getOffset() != dot.getOffset()))
	{
	    return false;
	}

	TextNode textNode = dot.getTextNode();
	if (textNode.getType() != Node.Type.TEXT || !textNode.isEditable())
	    return false;

	Element elem = textNode.getParentElement();
	// includedURL is reset so a previous run's URL is not reused; a blank argument leaves it null,
	// making doExecute ask the user, while an argument urlOrFile cannot convert disables the
	// command.
	if (elem != null && elem.isEditable() && elem.getBaseURL() != null) {
	    this.includedURL = null;
	    if (args != null) {
		String sureth = args.trim();
		if (sureth.length() > 0) {
		    this.includedURL = URLUtil.urlOrFile(sureth);
		    if (this.includedURL == null)
			return false;
		}
	    }

	    return true;
	}

	return false;
    }

    /**
     * Returns the first XIncludeScheme among the schemes stored in the document property, or null
     * when the property is absent or holds none.
     */
    private static final XIncludeScheme xIncludeScheme(Document doc) {
	Object obj = doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
	XInclusionScheme[] schemes = (XInclusionScheme[]) obj;
	if (schemes == null)
	    return null;

	for (XInclusionScheme scheme : schemes) {
	    if (scheme instanceof XIncludeScheme)
		return (XIncludeScheme) scheme;
	}
	return null;
    }

    public Object doExecute(
	DocumentView view, String args, int offset, int length)
    {
	Document document = view.getDocument();

	// The chooser starts from the last chosen URL, else from the document's source URL; a null
	// result from the chooser makes the command fail.
	if (this.includedURL == null) {
	    URL from = lastSelectedURL;
	    if (from == null)
		from = document.getSourceURL();

	    this.includedURL = ChooseURL.chooseOpenFileURL(
		view.getPanel(),
		from, 
		null); // fileFilter[]

	    if (this.includedURL == null)
		return EXECUTION_FAILED;

	    this.lastSelectedURL = this.includedURL;
	}

	XIncluder includer = new XIncluder(
	    new XInclusionScheme[] { xIncludeScheme(document) });

	MarkManager markManager = view.getMarkManager();
	TextLocation dot = markManager.getDot();
	Text textNode = (Text) dot.getTextNode();
	int offset2 = dot.getOffset();
	String text = textNode.getText();
	int textLength = textNode.getTextLength();

	Element elem = textNode.getParentElement();
	URL baseURL = elem.getBaseURL();
	String rawHref;

	// An empty href is used when the chosen URL is the parent's base URL; otherwise the href is
	// made relative to that base.
	if (this.includedURL.equals(baseURL))
	    rawHref = "";
	else
	    rawHref = URLUtil.getRawRelativePath(this.includedURL, baseURL);

	Element incl = new Element(Name.XI_INCLUDE);
	incl.putAttribute(Name.get("href"), rawHref);
	incl.putAttribute(Name.get("parse"), "text");

	Node[] nodes; // To insert.
	// Example: text "hello" with the caret at offset 2 becomes Text("he"), the include element,
	// Text("llo"); at offset 0 or 5 the whole text stays on one side.
	if (offset2 == 0) {
	    nodes = new Node[] { incl, new Text(text) };
	} else if (offset2 == textLength) {
	    nodes = new Node[] { new Text(text), incl };
	} else {
	    nodes = new Node[] { new Text(text.substring(0, offset2)), incl,
		new Text(text.substring(offset2)) };
	}

	// ---

	markManager.beginMark();
	document.beginEdit();

	// Each node is inserted before the removed node's old next sibling, in array order, so
	// together they take its place.
	Node nextSibling = textNode.getNextSibling();
	elem.removeChild(textNode);
	for (int i = 0; i < nodes.length; ++i)
	    elem.insertChild(nextSibling, nodes[i]);

	// Load the included text into the newly inserted element.
	ArrayList<LoadError> errors = new ArrayList<LoadError>();
	ArrayList<LoadError> warnings = new ArrayList<LoadError>();
	// Running the includer inside the edit makes the loaded text part of the same change.
	includer.process(elem, null, null, errors, warnings); // logger

	document.endEdit();

	LoadDocument.showErrors(view.getPanel(), null, errors, warnings);

	// ---

	view.describeUndo(Msg.msg("XIT.xIncludeText"));

	// Clears the mark and secondary selection and selects the element now holding the inclusion.
	markManager.remove("MARK");
	markManager.remove("SELECTED2");
	markManager.set("SELECTED", elem);

	view.moveDotInto(elem);

	markManager.endMark();

	return null;
    }
}
