/*
 * Includes an element from another XML document into the open document, placing it before, into or
 * after the selection, or in its place. prepareCommand parses the command string and stores the
 * operation, the implicit flags, the inclusion type and an optional location in fields.
 * executeCommand reads those fields and, when no location was given, asks for one through a
 * chooser dialog. It then loads the document, picks the element and annotates it with its source,
 * and passes a built paste command to the nested PasteCmd. Because the fields carry state between
 * the two calls, prepareCommand must run first on the same instance.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.LoaderUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.edit.ClipboardFormat;
import com.obdelio.xmledit.edit.Trimmer;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.ElementXPointer;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;

public class Include implements Command
{
    public Include() 
    {
    }

    // public
    //------------------------------------------------------------------------

    public boolean prepareCommand(Gadget gadget, String command,
                                  int modifiers, int repeat)
    {
	// The cast assumes the gadget is a DocumentView; any other gadget throws ClassCastException.
	Document document = ((DocumentView) gadget).getDocument();
	if (document == null) { 
	    return false;
	}

	if (command == null) {
	    return false;
	}

	// pos is the index just past what has been consumed. For example, "after[useXInclude] a.xml"
	// gives pos 5, then 5 + 13 = 18, and the rest " a.xml" trims to "a.xml".
	int pos;
	if (command.startsWith("before")) {
	    op = INSERT_BEFORE;
	    pos = 6;
	} else if (command.startsWith("into")) {
	    op = INSERT_INTO;
	    pos = 4;
	} else if (command.startsWith("after")) {
	    op = INSERT_AFTER;
	    pos = 5;
	} else if (command.startsWith("replace")) {
	    op = REPLACE;
	    pos = 7;
	} else {
	    return false;
	}

	implicitElement = false;
	implicitNode = false;
	// indexOf(option, pos) == pos accepts an option only when it starts exactly at pos. At most
	// one of the two implicit options is consumed.
	if (command.indexOf("[implicitElement]", pos) == pos) {
	    implicitElement = true;
	    pos += 17;
	} else if (command.indexOf("[implicitNode]", pos) == pos) {
	    implicitNode = true;
	    pos += 14;
	}

	// -1 means: use the preferred inclusion type.
	inclusionType = -1;
	// An inclusion-type option is recognized only after any implicit option. In any other order it
	// stays in the location text.
	if (command.indexOf("[useEntity]", pos) == pos) {
	    inclusionType = 0;
	    pos += 11;
	} else if (command.indexOf("[useXInclude]", pos) == pos) {
	    inclusionType = 1;
	    pos += 13;
	} else if (command.indexOf("[chooseBest]", pos) == pos) {
	    inclusionType = 2;
	    pos += 12;
	}

	// Can be null.
	String location = null;

	// A missing or whitespace-only remainder leaves location null, which makes executeCommand open
	// the chooser dialog.
	if (pos < command.length()) {
	    location = command.substring(pos).trim();
	    if (location.length() == 0) {
		location = null;
	    }
	}

	// Resetting these fields keeps values from an earlier invocation from carrying over into this
	// one.
	includingDocURL = document.getLocation();
	isRelativeLocation = false;
	xpointer = null;
	includedDocURL = null;

	if (location != null) {
	    URL url = null;

	    // An absolute URL is tried first; if it is malformed, the location is resolved against the
	    // including document's URL and marked relative.
	    try {
		url = new URL(location);
	    } catch (MalformedURLException e) {
	    }

	    if (url == null) {
		try {
		    url = new URL(includingDocURL, location);
		    isRelativeLocation = true;
		} catch (MalformedURLException e) {
		}
	    }

	    if (url == null) {
		return false;
	    }

	    // A fragment must parse as an element XPointer or the command is rejected. The fragment is
	    // then stripped from the stored document URL.
	    String ref = url.getRef();
	    if (ref != null) {
		xpointer = ElementXPointer.parse(ref);
		if (xpointer == null) {
		    return false;
		}

		includedDocURL = URLUtil.trimFragment(url);
	    } else {
		xpointer = null;
		includedDocURL = url;
	    }
	}

	return true;
    }

    public Object executeCommand(Gadget gadget, String command,
				 int modifiers, int repeat)
    {
	DocumentView view = (DocumentView) gadget;
	Document document = view.getDocument();
	Frame frame = AWTUtil.getFrame(view.getPanel());

	// A null URL here means the command named no location. The dialog is reused unless its owner
	// frame has changed.
	if (includedDocURL == null) {
	    if (chooserDialog == null || chooserDialog.getOwner() != frame) {
		chooserDialog = new InclusionChooserDialog(frame);
	    }

	    String title = null;

	    switch (op) {
	    case INSERT_BEFORE:
		title = Msg.msg("I.includeBefore");
		break;
	    case INSERT_INTO:
		title = Msg.msg("I.includeInto");
		break;
	    case INSERT_AFTER:
		title = Msg.msg("I.includeAfter");
		break;
	    case REPLACE:
		title = Msg.msg("I.includeReplace");
		break;
	    }

	    InclusionChooserDialog.Info info =
		chooserDialog.chooseInclusion(title, includingDocURL);
	    if (info == null) {
		// Cancel button clicked.
		return Command.EXECUTION_FAILED;
	    }

	    includedDocURL = info.includedDocURL;
	    isRelativeLocation = info.isRelativeLocation;
	    xpointer = info.xpointer;
	}

	// The status line shows during the load and is cleared whether or not loading succeeded.
	CommonDialog.showStatus(Msg.msg("I.loadingDocument",
					URLUtil.toLabel(includedDocURL)));
	Document includedDocument = LoaderUtil.loadDocument(includedDocURL, 
							    frame);
	CommonDialog.showStatus("");
	if (includedDocument == null) {
	    return Command.EXECUTION_FAILED;
	}

	// The included document's own constrained type wins. Otherwise a constrained type on the
	// including document is used, after the loaded document is trimmed against it. If neither is
	// constrained, the unconstrained type is kept.
	DocumentType docType = UnconstrainedDocumentType.INSTANCE;
	DocumentType includedDocType = (DocumentType)
	    includedDocument.getProperty("DOCUMENT_TYPE");

	if (DocumentTypeUtil.isConstrainedDocumentType(includedDocType)) {
	    docType = includedDocType;
	} else {
	    DocumentType includingDocType = (DocumentType)
		document.getProperty("DOCUMENT_TYPE");

	    if (DocumentTypeUtil.isConstrainedDocumentType(includingDocType)) {
		new Trimmer(includingDocType).trim(includedDocument);	
		docType = includingDocType;
	    }
	}

	Element element;

	if (xpointer != null) {
	    element = DocumentTypeUtil.findElement(includedDocument, xpointer,
						   docType);
	    if (element == null) {
		CommonDialog.showError(frame, Msg.msg("I.xpointerNotFound",
				       xpointer, URLUtil.toLabel(includedDocURL)));
		return Command.EXECUTION_FAILED;
	    }
	} else {
	    element = includedDocument.getRootElement();

	    // With more than one top-level node, an explicit pointer {1} is recorded for the
	    // annotation. With a single child, the annotation carries only the URL.
	    if (includedDocument.getChildCount() > 1) {
		xpointer = new ElementXPointer(null, new int[] { 1 });
	    }
	}

	element = CopyAsInclusion.
	    createAnnotatedElement(element, includedDocURL.toExternalForm(),
				   (xpointer != null) ? xpointer.toString() :
				   null);

	PrefixEntry[] preferredPrefixes =
	    includedDocument.getPreferredPrefixes(false);

	// nodes1 is a one-slot array reused on every call to pass the single element to formatNodes.
	nodes1[0] = element;
	String nodesText = clipboardFormat.formatNodes(nodes1, 1,
						       preferredPrefixes);

	StringBuffer buffer = new StringBuffer();

	// REPLACE becomes the paste keyword "to". For example, INSERT_AFTER with implicitElement
	// yields "after[implicitElement] " followed by the formatted XML.
	switch (op) {
	case INSERT_BEFORE:
	    buffer.append("before");
	    break;
	case INSERT_INTO:
	    buffer.append("into");
	    break;
	case INSERT_AFTER:
	    buffer.append("after");
	    break;
	case REPLACE:
	    buffer.append("to");
	    break;
	}

	// Implicit options are never passed for INSERT_INTO.
	if (op != INSERT_INTO) {
	    if (implicitElement) {
		buffer.append("[implicitElement]");
	    } else if (implicitNode) {
		buffer.append("[implicitNode]");
	    }
	}

	buffer.append(' ');
	buffer.append(nodesText);

	String pasteCommand = buffer.toString();

	// The built command goes through the paste command's own prepare/execute pair. A rejected
	// prepare shows an error instead of pasting.
	if (pasteCmd.prepareCommand(gadget, pasteCommand, modifiers, repeat)) {
	    return pasteCmd.executeCommand(gadget, pasteCommand, modifiers, 
					   repeat);
	} else {
	    CommonDialog.showError(frame, Msg.msg("I.cannotInclude"));
	    return Command.EXECUTION_FAILED;
	}
    }

    // private
    //------------------------------------------------------------------------

    private ClipboardFormat clipboardFormat = new ClipboardFormat();

    /**
     * The back-reference lets PasteCmd read inclusionType and isRelativeLocation as set by the
     * latest prepareCommand.
     */
    private PasteCmd pasteCmd = new PasteCmd(this);

    // private
    //------------------------------------------------------------------------

    private static final int INSERT_BEFORE = 0;
    private static final int INSERT_INTO = 1;
    private static final int INSERT_AFTER = 2;
    private static final int REPLACE = 3;

    private InclusionChooserDialog chooserDialog = null;

    private int op;
    private boolean implicitElement;
    private boolean implicitNode;
    /**
     * -1 means the preferred type; 0, 1 and 2 come from [useEntity], [useXInclude] and
     * [chooseBest].
     */
    private int inclusionType;

    private ElementXPointer xpointer;
    private boolean isRelativeLocation;

    // May be null.
    private URL includedDocURL;

    private URL includingDocURL;

    private Node[] nodes1 = new Node[1];

    //------------------------------------------------------------------------

    private static final class PasteCmd extends PasteInclusionEnabled
    {
	private final Include owner;

	private PasteCmd(Include owner) {
	    this.owner = owner;
	}

	/**
	 * A negative value falls back to the type reported by
	 * PasteInclusionEnabled.getPreferredInclusionType().
	 */
	protected int preferredInclusionType() {
	    return (owner.inclusionType < 0) ?
		PasteInclusionEnabled.getPreferredInclusionType() :
		owner.inclusionType;
	}

	/**
	 * Returns true without prompting, copying the relative-or-absolute decision already made when
	 * the location was resolved.
	 */
	protected boolean confirmInclusion(DocumentView view,
		Element annotatedElement, URL includedDocURL, 
		ElementXPointer xpointer, URL xiIncludeLocation) {
	    // Resolution of relative location is already computed.
	    this.useRelativeLocation = owner.isRelativeLocation;
	    return true;
	}
    }

}
