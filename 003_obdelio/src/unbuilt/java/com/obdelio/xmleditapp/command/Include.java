/*
 * Inserts into the current document view a copy of an element taken from another XML document, set
 * up so the paste command turns it into an inclusion. prepareCommand parses the parameter into the
 * position (before, into, after, replace), an optional implicit-target modifier, an optional
 * inclusion type, and an optional location with an XPointer, and stores them all in fields.
 * executeCommand then either resolves that prepared location or opens a chooser dialog, formats
 * the chosen element with a dummy xi:include mark, and hands it to a PasteCmd. The class also
 * serves the chooser in two ways: it loads candidate documents, preferring ones already open,
 * through a small cache, and it filters ID entries down to elements that can be pasted at the
 * current selection. Because state passes through instance fields, prepareCommand must run on the
 * same instance just before executeCommand.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.CommandUtil;
import com.obdelio.xmledit.dialog.LoadDocument;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.LocationInfo;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.Loader;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SimpleDocumentCache;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.Trimmer;
import com.obdelio.xmledit.edit.XInclude;
import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.ElementXPointer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Include
	implements Command, InclusionChooser.DocumentManager,
	InclusionChooser.IdEntryFilter, InclusionConstants
{
	/**
	 * Position codes held in op. makeIncludeParameter maps them back to the same keywords, while
	 * makePasteParameter writes "to" for REPLACE instead of "replace".
	 */
	private static final int INSERT_BEFORE = 0;
	private static final int INSERT_INTO  = 1;
	private static final int INSERT_AFTER = 2;
	private static final int REPLACE = 3;

	private int op;
	private boolean implicitElement;
	private boolean implicitNode;
	/**
	 * -1 means no modifier, 0 means [useEntity], 1 means [useXInclude] and 2 means [chooseBest]; a
	 * non-negative value overrides the paste command's default through
	 * PasteCmd.preferredInclusionType.
	 */
	private int inclusionType;

	private URL includingDocURL;
	/**
	 * Set only while executeCommand runs and cleared by resetCommand; getDocument, filterIdEntries
	 * and the cache loader all read it, so they only work during a command.
	 */
	protected DocumentView currentDocView;

	/**
	 * The location text as the user gave it, without the '#' part; null means no location was
	 * prepared, which makes executeCommand open the chooser.
	 */
	private String includedDocLocation;
	private URL includedDocURL;
	private boolean isRelativeLocation;
	private ElementXPointer xpointer;

	/**
	 * Created lazily by initIncludedDocCache on the first getDocument or discardDocument call.
	 */
	private IncludedDocCache includedDocCache = null;
	private Command openCmd = null;
	private InclusionChooser inclusionChooser = null;

	public Include()
	{
	}

	// Command interface.
	//-------------------

	public boolean prepareCommand(Gadget gadget, final String parameter,
		int x, int y)
	{
		Document document = ((DocumentView)gadget).getDocument();
		if (document == null) return false;

		// The command is unavailable unless the document has an "XInclude" inclusion processor.
		if (DocumentUtil.getInclusionProcessor(document, "XInclude") == null)
			return false;

		// Parse the parameter.

		if (parameter == null) return false;

		// k is where parsing resumes after each recognized prefix; for
		// "after[implicitNode][useXInclude] a.xml#e1", k becomes 5, then 19, then 32, leaving
		// "a.xml#e1" as the location.
		int k;
		if (parameter.startsWith("before"))
		{
			op = INSERT_BEFORE;
			k = "before".length();
		}
		else if (parameter.startsWith("into"))
		{
			op = INSERT_INTO;
			k = "into".length();
		}
		else if (parameter.startsWith("after"))
		{
			op = INSERT_AFTER;
			k = "after".length();
		}
		else if (parameter.startsWith("replace"))
		{
			op = REPLACE;
			k = "replace".length();
		}
		else
		{
			return false;
		}

		implicitElement = false;
		implicitNode = false;
		// indexOf(..., k) == k accepts a modifier only when it starts exactly at k, so at most one
		// implicit modifier is taken and it must come before the inclusion-type modifier.
		if (parameter.indexOf("[implicitElement]", k) == k)
		{
			implicitElement = true;
			k += "[implicitElement]".length();
		}
		else if (parameter.indexOf("[implicitNode]", k) == k)
		{
			implicitNode = true;
			k += "[implicitNode]".length();
		}

		inclusionType = -1;
		if (parameter.indexOf("[useEntity]", k) == k)
		{
			inclusionType = 0;
			k += "[useEntity]".length();
		}
		else if (parameter.indexOf("[useXInclude]", k) == k)
		{
			inclusionType = 1;
			k += "[useXInclude]".length();
		}
		else if (parameter.indexOf("[chooseBest]", k) == k)
		{
			inclusionType = 2;
			k += "[chooseBest]".length();
		}

		String location = null;
		// Whatever follows the modifiers is the location; a blank remainder counts as no location.
		if (k < parameter.length())
		{
			location = parameter.substring(k).trim();
			if (location.length() == 0) location = null;
		}

		// Handle location.

		 includingDocURL = document.getLocation();

		 // These fields are cleared so values from an earlier run on this instance don't carry
		 // over when no location is given.
		 includedDocLocation = null;
		 includedDocURL = null;
		 isRelativeLocation = false;
		 xpointer = null;
		 if (location != null)
		 {
			String includedDocURLForm = null;
			String xpointerForm = null;
			// The split is at the last '#': "doc.xml#chap1" gives "doc.xml" and the XPointer
			// "chap1", and a trailing '#' leaves no XPointer.
			int hasharrow = location.lastIndexOf('#');
			if (hasharrow < 0)
			{
				includedDocURLForm = location;
				xpointerForm = null;
			}
			else
			{
				includedDocURLForm = location.substring(0, hasharrow);
				xpointerForm = location.substring(hasharrow+1);
				if (xpointerForm.length() == 0) xpointerForm = null;
			}

			includedDocLocation = includedDocURLForm;

			try
			{
				// An absolute URL is tried first; only if that fails is the form resolved against
				// the including document and flagged relative, which later becomes useAbsoluteURL
				// == false.
				includedDocURL = new URL(includedDocURLForm); //absolute
			}
			catch (MalformedURLException ignored) {}

			if (includedDocURL == null)
			{
				try
				{
					includedDocURL = new URL(includingDocURL, includedDocURLForm);
					isRelativeLocation = true;
				}
				catch (MalformedURLException ex)
				{
				}
			}

			// An unresolvable location or an unparsable XPointer makes the command unavailable.
			if (includedDocURL == null) return false;

			if (xpointerForm != null)
			{
				xpointer = ElementXPointer.parse(xpointerForm);
				if (xpointer == null) return false;
			}
		}

		return true;
	}

	public Object executeCommand(Gadget gadget, String parameter, int x, int y)
	{
		currentDocView = (DocumentView)gadget;

		// Select an included element.

		InclusionChoice choice = getPreparedInclusionChoice(currentDocView);
		// The sentinel is compared by identity: NO_CHOICE means the prepared location failed and
		// the error was already shown, while null means nothing was prepared and the user must
		// choose.
		if (choice == InclusionChoice.NO_CHOICE)
		{
			resetCommand();
			return Command.EXECUTION_FAILED;
		}
		else if (choice == null)
			// No document, xpointer or xpointed element specified in
			// the prepared command parameter.
		{
			choice = chooseInclusion(currentDocView);
			if (choice == null)
			{
				resetCommand();
				return Command.EXECUTION_FAILED;
			}
		}

		Object result = executeCommand(currentDocView, parameter, choice);

		// Cleared so the view is no longer referenced once the command has finished.
		resetCommand();

		return result;
	}

	protected void resetCommand()
	{
		currentDocView = null;
	}

	// DocumentManager interface.
	//---------------------------

	public Document getDocument(URL url)
	{
		if (includedDocCache == null) initIncludedDocCache();

		// Check whether this URL is already opened in XMLEdit.

		Document doc = getOpenedDocument(url);
		// A document already open in the editor takes precedence, and any cached copy of that URL
		// is dropped so the cache doesn't hold a second copy.
		if (doc != null)
		{
			// Remove from included document cache.

			includedDocCache.remove(url);
			return doc;
		}

		// Otherwise, get it from includedDocCache, which loads it if needed.

		try
		{
			// A load failure is swallowed, so callers see null instead of an exception.
			doc = includedDocCache.get(url);
		}
		catch (IOException ignored) {}
		return doc;
	}

	// IdEntryFilter interface.
	//-------------------------

	public IdEntry[] filterIdEntries(IdEntry[] entries)
	{
		// There are two modes. With a non-empty text range, textEditor.canPaste is checked;
		// otherwise the elementEditor is checked, and whichever of start, insertionTextNode or
		// insertionNode gets set selects canReplace, canInsert at an offset, or canInsert before a
		// node.
		TextEditor textEditor = null;
		Node[] nodes = null;
		TextNode markTextNode = null;
		int markOffset = -1;
		TextNode dotTextNode = null;
		int dotOffset = -1;

		ElementEditor elementEditor = null;
		Node start = null;
		Node end = null;
		TextNode insertionTextNode = null;
		int insertionOffset = -1;
		Node insertionNode = null;

		// Null, rather than an empty array, is returned whenever no insertion point can be
		// determined.
		MarkManager markManager = currentDocView.getMarkManager();
		if (markManager == null) return null;

		NodeMark selected = markManager.getSelected();
		NodeMark selected2 = markManager.getSelected2();
		TextLocation dot = markManager.getDot();
		TextLocation mark = markManager.getMark();

		// Determine where the included element would be pasted.

		if (mark != null && dot != null &&
			(mark.getTextNode() != dot.getTextNode() || // not the same
			mark.getOffset() != dot.getOffset()))
			// Selection not empty.
		{
			// A text range can't be the target of before or after, so nothing is offered; into and
			// replace both paste over the range.
			switch (op)
			{
			case INSERT_AFTER:
			case INSERT_BEFORE:
				return null;

			default:
				markTextNode = mark.getTextNode();
				markOffset = mark.getOffset();
				dotTextNode = dot.getTextNode();
				dotOffset = dot.getOffset();

				textEditor = currentDocView.getTextEditor();
				// A one-element array, refilled for each entry in the loop below.
				nodes = new Node[1];
				break;
			}
		}
		else
		{
			Element parent = null;
			Object constraint = null;
			switch (op)
			{
			case INSERT_AFTER:
			case INSERT_BEFORE:
				// Without a node selection, before and after need the caret and an implicit
				// modifier: implicitElement targets the caret's parent element, and implicitNode
				// targets the caret's text node itself.
				if (selected == null)
				{
					if (dot == null) return null;

					if (implicitElement)
					{
						end = dot.getTextNode().getParentElement();
					}
					else if (implicitNode)
					{
						end = dot.getTextNode();
					}
					else
					{
						return null;
					}
				}
				else
				{
					end = CommandUtil.whichNode(op == INSERT_BEFORE,
						selected, selected2);
				}

				parent = end.getParentElement();
				if (op == INSERT_BEFORE)
				{
					insertionNode = end;
				}
				else // if (op == INSERT_AFTER)
				{
					// Inserting after end is expressed as inserting before end's next sibling, so
					// the same canInsert(node, node) call serves both cases.
					insertionNode = end.getNextSibling();
				}
				break;

			case INSERT_INTO:
				if (selected == null)
				{
					if (dot == null) return null;

					insertionTextNode = dot.getTextNode();
					insertionOffset = dot.getOffset();
					parent = insertionTextNode.getParentElement();
				}
				else if (selected2 != null)
				{
					// A two-node selection can't be an "into" target.
					return null;
				}
				else // if (selected != null && selected2 == null)
				{
					Node selectedNode = selected.getNode();
					// Node type 4: element.
					if (selectedNode.getNodeType() == 4 &&
						((Element)selectedNode).hasNoChildren())
					{
						parent = (Element)selectedNode;
					}
					else if (dot != null)
					{
						TextNode textNode = dot.getTextNode();
						if (textNode.isDescendantOf(selectedNode))
						{
							insertionTextNode = textNode;
							insertionOffset = dot.getOffset();
							parent = insertionTextNode.getParentElement();
						}
						else
						{
							return null;
						}
					}
					else
					{
						return null;
					}
				}
				break;

			case REPLACE:
				if (selected == null)
				{
					if (dot == null) return null;

					if (implicitElement)
					{
						start = end = dot.getTextNode().getParentElement();
					}
					else if (implicitNode)
					{
						start = end = dot.getTextNode();
					}
					else
					{
						return null;
					}
				}
				else
				{
					// With a selection, start and end span the selected nodes; with a single
					// selection, both are the same node.
					start = selected.getNode();
					end = (selected2 == null) ? start : selected2.getNode();
				}
				parent = start.getParentElement();
				break;
			}

			// Without a parent element there is nowhere to check insertion against, so nothing is
			// offered.
			if (parent == null) return null;

			elementEditor = currentDocView.getElementEditor();
			// editElement must run first because canInsert and canReplace below check against the
			// element being edited.
			elementEditor.editElement(parent); //for canInsert, canReplace
		}

		// Sized for every entry, then trimmed to count.
		IdEntry[] filtered = new IdEntry[entries.length];
		int count = 0;

		for (int i = 0; i < entries.length; ++i)
		{
			IdEntry entry = entries[i];

			// Find the first element which is not inside an inclusion.

			Element includableElement = null;
			Element[] elements = entry.elements;
			// Only the first element of the entry that is not inside an existing inclusion is
			// considered; an entry whose elements are all inside inclusions is dropped.
			for (int n = 0; n < elements.length; ++n)
			{
				Element element = elements[n];
				Element includedAncestor =
					ClipboardFormatInclusionEnabled.findIncludedAncestor(element);
				if (includedAncestor == null)
				{
					includableElement = element;
					break;
				}
			}

			if (includableElement != null) // non-null if includable
			{
				boolean ok;

				if (textEditor != null)
				{
					nodes[0] = (Node)includableElement;
					ok = textEditor.canPaste(markTextNode, markOffset,
						dotTextNode, dotOffset, nodes);
				}
				else
				{
					if (start != null) //REPLACE
					{
						ok = elementEditor.canReplace(start, end,
							(Node)includableElement);
					}
					else if (insertionTextNode != null) //INSERT_INTO
					{
						ok = elementEditor.canInsert(insertionTextNode,
							insertionOffset, (Node)includableElement);
					}
					else //INSERT_{BEFORE,AFTER}
					{
						ok = elementEditor.canInsert(insertionNode,
							(Node)includableElement);
					}
				}

				if (ok)
				{
					// This overwrites the caller's array in place, so the entry's first element
					// becomes the includable one that the chooser will use.
					entries[i].elements[0] = includableElement;
					filtered[count++] = entry;
				}
			}
		}

		filtered = (IdEntry[])MiscUtil.trimToSize(filtered, count);
		return filtered;
	}

	// -----------------------------------------------------------------------

	private void initIncludedDocCache()
	{
		// Also fetches the open command; if openCmd ends up null, getOpenedDocument returns null
		// and only the cache is used.
		includedDocCache = new IncludedDocCache(this);

		openCmd = getOpenCommand();
	}

	private static class IncludedDocCache extends SimpleDocumentCache
	{
		private final Include include;

		public IncludedDocCache(Include include)
		{
			super(5, null);

			this.include = include;
		}

		/**
		 * Called by the cache for a URL it doesn't hold; it shows a status message while loading
		 * and clears it afterwards.
		 */
		protected Document load(URL url)
			throws IOException
		{
			ShowStatus.showStatus(
				Msg.msg("I.loadingDocument",
				URLUtil.toShortDisplayForm(url, 40)));

			Document doc = LoadDocument.loadDocument(url, (Loader)loader,
				include.currentDocView.getPanel());

			ShowStatus.showStatus("");

			// A null result becomes an IOException, which getDocument turns back into null.
			if (doc == null) throw new IOException();

			// Configure this document like the current document.

			if (!DocumentTypeUtil.isConstrainedDocumentType((DocumentType)
				doc.getProperty("DOCUMENT_TYPE")))
			{
				// When the loaded document lacks a constrained document type but the including
				// document has one, it adopts that type and is trimmed with it, so it is
				// configured like the including document.
				DocumentType currentDocType =
					(DocumentType)include.currentDocView.getDocument().
						getProperty("DOCUMENT_TYPE");

				if (DocumentTypeUtil.isConstrainedDocumentType(currentDocType))
				{
					doc.putProperty("DOCUMENT_TYPE", currentDocType);
					new Trimmer(currentDocType).trim(doc);
				}
			}

			return doc;
		}
	}

	protected Command getOpenCommand()
	{
		return Commands.getCommand("XXE.open");
	}

	protected Document getOpenedDocument(URL url)
	{
		if (openCmd != null)
		{
			// Asks the open command whether the URL is already open by passing "[checkIsOpened] "
			// plus the URL; if prepare accepts it, the execution result is taken as the open
			// Document.
			String parameter = "[checkIsOpened] " + url.toExternalForm();
			if (openCmd.prepareCommand(currentDocView, parameter, -1, -1))
			{
				return (Document)openCmd.executeCommand(currentDocView,
					parameter, -1, -1);
			}
		}

		return null;
	}

	public void discardDocument(URL url)
	{
		if (includedDocCache == null) initIncludedDocCache();

		includedDocCache.remove(url);
	}

	// -----------------------------------------------------------------------

	// Executes the include command with the given inclusion choice.
	public Object executeCommand(DocumentView docView, String parameter,
		InclusionChoice choice)
	{
		// Without listeners the command runs directly and exceptions propagate to the caller; with
		// listeners they are reported and turned into EXECUTION_FAILED.
		if (!docView.hasCommandListeners()) //optimization
		{
			return doExecuteCommand(docView, choice);
		}

		// Status 0: before execution.
		if (!docView.notifyCommandListeners(this, parameter, -1, -1,
			0, null))
		{
			return Command.EXECUTION_FAILED; // Canceled by a CommandListener.
		}

		Object result;
		int status;
		try
		{
			result = doExecuteCommand(docView, choice);
			// Listener status codes: 0 before execution, 3 on success, 2 after an exception.
			status = 3;
		}
		catch (Exception ex)
		{
			Bindings.reportCommandError(ex, this, parameter);

			result = Command.EXECUTION_FAILED;
			status = 2;
		}

		docView.notifyCommandListeners(this, parameter, -1, -1,
			status, result);

		return result;
	}

	private Object doExecuteCommand(DocumentView docView, InclusionChoice choice)
	{
		// Compute includedDocLocation, xpointer using choice.

		includingDocURL = docView.getDocument().getLocation();
		includedDocURL = choice.includedDocument.getLocation();

		// For a prepared choice this is !isRelativeLocation, so a location given as absolute stays
		// absolute; otherwise it is rewritten relative to the including document.
		if (choice.useAbsoluteURL)
		{
			includedDocLocation = includedDocURL.toExternalForm(); //ABSOLUTE
		}
		else
		{
			includedDocLocation = URLUtil.toRelativeForm(includedDocURL, includingDocURL); //RELATIVE
		}

		// Replaces any XPointer from prepareCommand with the chosen one, which
		// makeIncludeParameter and formatIncludedElement both use.
		xpointer = choice.includedElementXPointer;

		// Create a clipboard copy of included element.

		String formattedIncludedElement =
			formatIncludedElement(choice.includedElement);

		// Built from the resolved location, so the history entry replays through prepareCommand
		// without the chooser, for example "after ch2.xml#" followed by the XPointer text.
		String includeParameter = makeIncludeParameter();
		String includeDescription = getTitle();

		// Insert formattedIncludedElement.

		Object result = invokePaste(docView, formattedIncludedElement);

		// Add to command history.

		if (result != Command.EXECUTION_FAILED)
		{
			// Only pastes that didn't fail are recorded.
			docView.addToCommandHistory(this, includeParameter, includeDescription);
			docView.notifyContextChangeListeners();
		}

		return result;
	}

	private String makeIncludeParameter()
	{
		StringBuffer buf = new StringBuffer();

		switch (op)
		{
		case INSERT_BEFORE:
			buf.append("before");
			break;

		case INSERT_INTO:
			buf.append("into");
			break;

		case INSERT_AFTER:
			buf.append("after");
			break;

		case REPLACE:
			buf.append("replace");
			break;
		}

		if (implicitElement)
		{
			buf.append("[implicitElement]");
		}
		else if (implicitNode)
		{
			buf.append("[implicitNode]");
		}

		switch (inclusionType)
		{
		case 0:
			buf.append("[useEntity]");
			break;

		case 1:
			buf.append("[useXInclude]");
			break;

		case 2:
			buf.append("[chooseBest]");
			break;
		}

		// The space separates the modifiers from the location, which prepareCommand trims back
		// off.
		buf.append(' ');

		buf.append(includedDocLocation);

		if (xpointer != null)
		{
			buf.append('#');
			buf.append(xpointer.toString());
		}

		return buf.toString();
	}

	// -----------------------------------------------------------------------

	// Returns formatted included element.
	private String formatIncludedElement(Element includedElement)
	{
		// The working document carries the including document's location, and the copy carries the
		// included location, so formatNodes can see both.
		Document workingDoc = new Document();
		workingDoc.putProperty("LOCATION_INFO",
			new LocationInfo(includingDocURL.toExternalForm(), false));

		// The copy, not the original element, is attached to the working document.
		Element copy = (Element)includedElement.copy();
		workingDoc.appendChild(copy);
		copy.putProperty("LOCATION_INFO",
			new LocationInfo(includedDocLocation, false));

		// Create a dummy <xi:include> so that ClipboardFormat believes
		// it comes from an <xi:include>.

		String includedXPointer = (xpointer != null) ? xpointer.toString() : null;
		Element inclusionMarkup =
			ClipboardFormatInclusionEnabled.xincludeElement(includedDocLocation, includedXPointer);
		// The XInclude mark makes formatNodes serialize the copy as content that came from an
		// xi:include of includedDocLocation.
		copy.putProperty("INCLUSION_MARK", //dummy
			new XInclude(includedDocLocation, includedXPointer, inclusionMarkup, null));

		return clipboardFormat.formatNodes(copy, copy);
	}

	private ClipboardFormatInclusionEnabled clipboardFormat =
		new ClipboardFormatInclusionEnabled();

	// -----------------------------------------------------------------------

	private Object invokePaste(DocumentView docView, String formattedIncludedElement)
	{
		String parameter = makePasteParameter(formattedIncludedElement);

		// If the paste command rejects the parameter, an error alert is shown and the command
		// fails.
		if (!pasteCmd.prepareCommand(docView, parameter, -1, -1))
		{
			Alert.showError(docView.getPanel(), Msg.msg("I.cannotInclude"));
			return Command.EXECUTION_FAILED;
		}

		return pasteCmd.executeCommand(docView, parameter, -1, -1);
	}

	/**
	 * REPLACE becomes "to", and INSERT_INTO drops the implicit modifiers; for example, REPLACE
	 * with implicitElement gives "to[implicitElement] " plus the formatted element. The inclusion
	 * type travels through PasteCmd instead of this string.
	 */
	private String makePasteParameter(String formattedIncludedElement)
	{
		StringBuffer buf = new StringBuffer();

		switch (op)
		{
		case INSERT_BEFORE:
			buf.append("before");
			break;

		case INSERT_INTO:
			buf.append("into");
			break;

		case INSERT_AFTER:
			buf.append("after");
			break;

		case REPLACE:
			buf.append("to");
			break;
		}

		if (op != INSERT_INTO)
		{
			if (implicitElement)
			{
				buf.append("[implicitElement]");
			}
			else if (implicitNode)
			{
				buf.append("[implicitNode]");
			}
		}

		buf.append(' ');

		buf.append(formattedIncludedElement);

		return buf.toString();
	}

	// Paste command whose preferred inclusion type is the one specified
	// in the include command parameter, if any.
	private static final class PasteCmd extends PasteInclusionEnabled
	{
		private final Include include;

		private PasteCmd(Include include)
		{
			this.include = include;
		}

		/**
		 * -1 (no modifier given) falls back to the paste command's global preference.
		 */
		protected int preferredInclusionType()
		{
			return (include.inclusionType < 0) ?
				PasteInclusionEnabled.getPreferredInclusionType() :
				include.inclusionType;
		}
	}

	/**
	 * Each Include has one PasteCmd bound to it, which reads inclusionType at paste time.
	 */
	private PasteCmd pasteCmd = new PasteCmd(this);

	// -----------------------------------------------------------------------

	protected InclusionChoice chooseInclusion(DocumentView docView)
	{
		// The chooser is created once and reused, with this object as both its document manager
		// and its ID-entry filter.
		if (inclusionChooser == null)
		{
			inclusionChooser = new InclusionChooser();
			inclusionChooser.setDocumentManager(this);
			inclusionChooser.setIdEntryFilter(this);
		}

		InclusionChooserDialog inclusionChooserDialog =
			new InclusionChooserDialog(docView.getPanel(), getTitle(), inclusionChooser);
		// includingDocURL still holds the value set in prepareCommand.
		InclusionChoice choice = inclusionChooserDialog.chooseInclusion(includingDocURL);
		// The dialog registered itself as a listener in its constructor, so it is removed here to
		// keep the reused chooser from collecting stale dialogs.
		inclusionChooser.removeInclusionChooserListener(inclusionChooserDialog);

		return choice;
	}

	private String getTitle()
	{
		// The title is used both for the dialog and as the description in the command history.
		String title = null;
		switch (op)
		{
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

		return title;
	}

	// -----------------------------------------------------------------------

	private InclusionChoice getPreparedInclusionChoice(DocumentView docView)
	{
		// Returns null when no location was prepared, NO_CHOICE on any failure, and otherwise a
		// choice built from the prepared fields.
		if (includedDocLocation == null) return null; //no prepared choice

		// Get the included document.

		Document includedDocument = getDocument(includedDocURL);
		if (includedDocument == null) return InclusionChoice.NO_CHOICE;

		Element includedElement;
		if (xpointer != null)
		{
			includedElement = DocumentTypeUtil.findElement(includedDocument, xpointer);
			if (includedElement == null)
			{
				Alert.showError(docView.getPanel(),
					Msg.msg("I.xpointerNotFound", xpointer,
					URLUtil.toLabel(includedDocURL)));

				return InclusionChoice.NO_CHOICE;
			}

			// When the pointer resolves to the root element, it is replaced by the same fixed
			// pointer (no id, path {1}) used below when the root is implied.
			if (includedElement == includedDocument.getRootElement())
			{
				xpointer = new ElementXPointer(null, new int[] {1});
			}
		}
		else // if (xpointer == null): xpointer not specified
		{
			includedElement = includedDocument.getRootElement();
			// When the root element is the document's only child, no XPointer is needed; otherwise
			// the fixed root pointer is set.
			if (includedDocument.getChildCount() > 1) // beware PIs...
			{
				xpointer = new ElementXPointer(null, new int[] {1});
			}
		}

		// Already included?

		Element includedAncestor =
			ClipboardFormatInclusionEnabled.findIncludedAncestor(includedElement);
		// An element that is already inside an inclusion is refused; the XPointer is filled in
		// only so the error message has something to show.
		if (includedAncestor != null)
		{
			if (xpointer == null)
			{
				xpointer = new ElementXPointer(null, new int[] {1});
			}

			Alert.showError(docView.getPanel(),
				Msg.msg("I.elementInsideInclusion", xpointer,
				URLUtil.toLabel(includedDocURL)));

			return InclusionChoice.NO_CHOICE;
		}

		return new InclusionChoice(includedDocument, includedElement, xpointer,
			!isRelativeLocation);
	}

	// -----------------------------------------------------------------------
}
