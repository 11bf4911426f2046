/*
 * Keeps misspelled-word marks current for one XML document while it is being edited. setDocument
 * registers this object as a listener on the document, its mark manager and its undo manager. It
 * then queues every checkable text node, with its language, in textNodeToUnchecked. Document
 * events add nodes to that queue or drop nodes and their marks. scheduleCheck defers one
 * checkTextNodes run to the Swing event thread, which spell-checks the queued nodes, applies
 * auto-replacements and stores begin/end mark pairs in textNodeToLocations. The popup menu finds
 * the word under the pointer from MisspelledTextHighlight objects and offers replace, ignore,
 * learn and auto-correct; while fixingErrors is set, every document listener here ignores the
 * class's own edits.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import static com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY;
import static com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY;
import static com.obdelio.xmleditapp.cmd.autospell.Msg.msg;

import com.obdelio.guiutil.Alert;
import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xmledit.cmd.spell.SimpleCharSequence;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;
import com.obdelio.xmledit.cmd.spell.SpellCheckerFactory;
import com.obdelio.xmledit.edit.ClosingDocumentEvent;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.UndoEvent;
import com.obdelio.xmledit.edit.UndoListener;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * Serves at most one document at a time; the state fields only matter while document is non-null.
 * textRange and charSeq are single shared instances, so each call reuses and overwrites them.
 */
final class AutoSpellChecker
	implements DocumentListener, ContextChangeListener, UndoListener
{
    // Result of getMisspelledText.
    private TextRange textRange = new TextRange();

    // Unchecked specified the text node which must be spell-checked.
    //
    private static final class Unchecked implements Comparable<Unchecked>
    {
	// language is used as in SpellCheckerFactory.selectLanguage(). 
	public Unchecked(TextNode textNode, String language)
	{
	    this.textNode = textNode;
	    this.language = language;
	}
	
	/**
	 * Whenever this node is checked, all of its marks are removed and recomputed from scratch.
	 */
	public final TextNode textNode;
	/**
	 * May be null when lookupLang found no attribute and the configured default is null;
	 * checkTextNodes then uses the last selected language.
	 */
	public final String language;

	/**
	 * Orders records by language only, so that checkTextNodes can group them; it is not consistent
	 * with equals.
	 */
	public int compareTo(Unchecked other)
	{
	    // Null sorts as "???"; since '?' comes before lowercase letters, null languages sort
	    // before "de", and "de" sorts before "en".
	    return (language == null ? "???" : language).compareTo
		(other.language == null ? "???" : other.language);
	}
    }

    // Reused buffer for checkTextNodes.
    private Unchecked[] unchecked10 = new Unchecked[10];
	
    /**
     * Null while inactive, including after a failed setDocument call.
     */
    private Document document;
    private MarkManager markManager;
    private SpellChecker spellCheck;

    // From SpellCheckOptions.
    private Name languageAttribute;
    private String defaultLanguage;
    private boolean checkComments;
    /**
     * Keys are processing-instruction targets to check; when null, no processing instruction is
     * checked.
     */
    private LinearHashtable<String,String> checkedProcessingInstructions;
    /**
     * When null, no element is skipped.
     */
    private ElementMatcher skippedElements;

    /**
     * Nodes waiting to be checked, keyed by identity; put replaces an existing record, so each
     * node is queued once.
     */
    private IdentityHashMap<TextNode,Unchecked> textNodeToUnchecked;
    /**
     * Per node, an even-length array of mark pairs: begin at even indexes, end at the following
     * odd index.
     */
    private IdentityHashMap<TextNode,TextLocation[]> textNodeToLocations;

    /**
     * Set while this class itself edits text or marks, so the listeners ignore those changes
     * instead of queueing nodes again.
     */
    private boolean fixingErrors;
    /**
     * True between editStarted and editCompleted of an outside edit; during that time checks wait
     * for editCompleted.
     */
    private boolean editSequence;
    /**
     * Read by scheduleCheck to turn off auto-correction for a check scheduled during an undo.
     */
    private boolean undoingAction;
    /**
     * Only ever incremented, which keeps mark ids unique for the lifetime of this object.
     */
    private int markCounter;
    /**
     * Guarantees at most one pending invokeLater runnable; clearing the flag turns a pending run
     * into a no-op.
     */
    private boolean checkScheduled;
    
    public void setDocument(Document document)
    {
	if (this.document != null) {
	    // Cancel first, so that a pending runnable does not run against the maps nulled below.
	    cancelCheck();
	    markManager.removeContextChangeListener(this);
	    // Needs markManager and textNodeToLocations, so it must come before they are nulled.
	    removeAllMarks();
	    
	    UndoManager undoManager = (UndoManager)
		this.document.getProperty(UNDO_MANAGER_PROPERTY);
	    if (undoManager != null) {
		undoManager.removeUndoListener(this);
	    }

	    this.document.removeDocumentListener(this);
	    // Might as well do this here.
	    SpellCheckerFactory.savePersonalDictionaries();

	    fixingErrors = false;
	    editSequence = false;
	    undoingAction = false;
	    markCounter = 0;

	    textNodeToUnchecked = null;
	    textNodeToLocations = null;
	    // Restores the built-in defaults rather than leaving the old document's options behind.
	    initOptions(null);

	    this.document = null;
	    markManager = null;
	    spellCheck = null;
	}
	    
	if (document != null) {
	    markManager = (MarkManager)
		document.getProperty(MARK_MANAGER_PROPERTY);
	    // Only a mark manager that is already listening to the document is accepted; otherwise
	    // activation fails and the instance stays inactive.
	    if ((markManager != null) &&
		(document.indexOfDocumentListener(markManager, false) < 0)) {
		markManager = null;
	    }
	    if (markManager == null) {
		System.err.println("AutoSpellChecker cannot be activated " +
				   "for '" + document.getSourceURL() +
				   "': no MarkManager (yet) or MarkManager " +
				   "not (yet) registered as a " +
				   "DocumentListener");
		return;
	    }

	    spellCheck = SpellCheckerFactory.createSpellChecker();
	    if (spellCheck == null) {
		// Cleared so that a failed activation leaves no half-set state.
		markManager = null;
		System.err.println("AutoSpellChecker cannot be activated " +
				   "for '" + document.getSourceURL() +
				   "': cannot create a SpellChecker: no " +
				   "dictionaries at all?");
		return;
	    }

	    initOptions(document);

	    textNodeToUnchecked = new IdentityHashMap<TextNode,Unchecked>();
	    textNodeToLocations = new IdentityHashMap<TextNode,TextLocation[]>();

	    // document is set only after both required services exist, so every early return above
	    // leaves document null.
	    this.document = document;

	    // Added after the maps are created, because every listener method uses them.
	    document.addDocumentListener(this, false);

	    markManager.addContextChangeListener(this);

	    UndoManager undoManager = (UndoManager)
		document.getProperty(UNDO_MANAGER_PROPERTY);
	    if (undoManager != null) {
		undoManager.addUndoListener(this);
	    }

	    Element rootElement = document.getRootElement();
	    // Initial scan of the whole tree; collectTextNodes re-reads the language attribute at each
	    // element below the root.
	    collectTextNodes(rootElement,
			     lookupLang(rootElement));
	    if (textNodeToUnchecked.size() > 0) {
		scheduleCheck();
	    }
	}
    }

    /**
     * Resets five options to defaults: no language attribute, "en", no comments, no processing
     * instructions and no skipped elements. If the document holds SpellCheckOptions, all five are
     * copied from it, including a null default language.
     */
    private void initOptions(Document document)
    {
	languageAttribute = null;
	defaultLanguage = "en";
	checkComments = false;
	checkedProcessingInstructions = null;
	skippedElements = null;

	if (document != null) {
	    SpellCheckOptions opts = (SpellCheckOptions)
		document.getProperty(SpellCheckOptions.
				     SPELL_CHECK_OPTIONS_PROPERTY);
	    if (opts != null) {
		languageAttribute = opts.languageAttribute;
		defaultLanguage = opts.defaultLanguage;
		checkComments = opts.checkComments;
		checkedProcessingInstructions = opts.checkedProcessingInstructions;
		skippedElements = opts.skippedElements;
	    }
	}
    }

    private void removeAllMarks()
    {
	// Nothing to remove; this also avoids an empty beginMark/endMark pair.
	if (textNodeToLocations.size() == 0) {
	    return;
	}

	// Removals are grouped in one beginMark/endMark bracket. The map itself is left as is;
	// setDocument nulls it afterwards.
	markManager.beginMark();

	for (TextLocation[] arr : textNodeToLocations.values()) {
	    for (int i = 0; i < arr.length; ++i) {
		markManager.remove(arr[i].getId());
	    }
	}

	markManager.endMark();
    }

    //-----------------------------------------------------------------------
    // Util
    //-----------------------------------------------------------------------

    private SimpleCharSequence charSeq = new SimpleCharSequence();

    //-----------------------------------------------------------------------

    public Document getDocument()
    {
	return document;
    }

    //-----------------------------------------------------------------------
    // Interactive spell check.
    //-----------------------------------------------------------------------

    public boolean canPopupMenu(DocumentView docView, int x, int y)
    {
	// True only when the point lies on a misspelling highlight.
	return (getMisspelledText(docView, x, y) != null);
    }

    /**
     * Scans every view highlight for a MisspelledTextHighlight that contains the point. It fills
     * the shared textRange from that highlight's two text locations, or returns null.
     */
    private TextRange getMisspelledText(DocumentView docView, int x, int y)
    {
	Highlight[] highlights = docView.getAllHighlights();
	Rectangle bounds;

	for (int h = 0; h < highlights.length; ++h) {
	    Highlight highlight = highlights[h];

	    if (highlight instanceof MisspelledTextHighlight) {
		bounds = highlight.getBounds();
		
		// The bounding-rectangle test is a quick prefilter; contains gives the exact answer.
		if (x >= bounds.x && x < bounds.x + bounds.width &&
		    y >= bounds.y && y < bounds.y + bounds.height &&
		    highlight.contains(x, y)) {
		    MisspelledTextHighlight spellMark = (MisspelledTextHighlight)
			highlight;

		    TextLocation begin = spellMark.getTextLocation();
		    TextLocation end = spellMark.getTextLocation2();

		    textRange.text = begin.getTextNode();
		    textRange.offset = begin.getOffset();
		    // For example, a begin offset of 4 and an end offset of 9 give a count of 5
		    // characters.
		    textRange.count = end.getOffset() - textRange.offset;
		    
		    return textRange;
		}
	    }
	}

	return null;
    }

    public void popupMenu(DocumentView docView, int x, int y)
    {
	TextRange textRange = getMisspelledText(docView, x, y);
	if (textRange == null) {
	    return;
	}

	// The unresolved language is kept separately because executeCommand compares it with other
	// nodes' languages, where a null must match a null.
	String language = lookupLang(textRange.text.getParentElement());
	final String misspelledTextLang = language;
	if (language == null) {
	    language = SpellCheckerFactory.getLastSelectedLanguage();
	}
	// No language to check against.
	if (language == null) {
	    return;
	}
	
	boolean failed = true;
	try {
	    // Both an exception and a false result end the method without showing a menu.
	    if (SpellCheckerFactory.selectLanguage(spellCheck, language)) {
		failed = false;
	    }
	} catch (IOException e) {
	    reportSpellException(docView, e);
	    return;
	} catch (SpellException e) {
	    reportSpellException(docView, e);
	    return;
	}
	if (failed) {
	    // Language could not be selected.
	    return;
	}

	// Locate the bad word.

	String[] suggestions = null;

	int result;
	// Rescans the whole node from offset 0, so checker positions equal node offsets. It stops at
	// the misspelling that starts where the highlight starts.
	char[] textChars = textRange.text.getTextChars();
	charSeq.initialize(textChars, 0, textChars.length);
	spellCheck.setInput(charSeq);
	
	do {
	    result = 0;
	    try {
		result = spellCheck.checkNext();
	    } catch (SpellException e) {
		reportSpellException(docView, e);
		charSeq.initialize(null, 0, 0);
		return;
	    }

	    // Codes 2 and 3 are misspellings, as in checkTextNodes; reaching 0 ends the scan with no
	    // suggestions.
	    if (result == 2 || result == 3) {
		if (spellCheck.getPosition() == textRange.offset) {
		    try {
			suggestions = spellCheck.getSuggestions().toArray();
		    } catch (SpellException e) {
			reportSpellException(docView, e);
			charSeq.initialize(null, 0, 0);
			return;
		    }

		    break;
		}
	    }
	} while (result != 0);

	// Drops the reference to the node's characters on the normal path, as the exception paths
	// above do.
	charSeq.initialize(null, 0, 0);

	// Show popup menu.

	PopupMenuCommand command = new PopupMenuCommand(textRange,
							 misspelledTextLang);

	int nsugg;
	int nitems;

	// At most 6 suggestions. With 8 suggestions: 6 replace items, a separator, ignore, learn and
	// the auto-correct submenu give 10 items. With none: the no-suggestions item, separator,
	// ignore and learn give 4.
	if (suggestions != null && suggestions.length != 0) {
	    nsugg = Math.min(6, suggestions.length);
	    nitems = 4 + nsugg;
	} else {
	    nsugg = 0;
	    nitems = 4;
	}

	MenuItemSpec[] menuItems = new MenuItemSpec[nitems];
	int k = 0;

	// Suggestions.
	if (nsugg == 0) {
	    // Plain "replace" carries no word, so prepareCommand disables this item.
	    menuItems[k++] = new MenuItemSpec(msg("noSuggestions"), null,
					      command, "replace");
	} else {
	    for (int i = 0; i < nsugg; ++i) {
		String replacement = suggestions[i];
		// The action is "replace " followed by the word; prepareCommand takes the word as the text
		// after the space.
		menuItems[k++] = new MenuItemSpec(replacement, null,
						  command, "replace " +
						  replacement);
	    }
	}

	menuItems[k++] = new MenuItemSpec(); // separator

	menuItems[k++] = new MenuItemSpec(msg("ignore"), null,
					  command, "ignore");
	menuItems[k++] = new MenuItemSpec(msg("learn"), null,
					  command, "learn");

	// AutoCorrect.
	if (nsugg > 0) {
	    MenuItemSpec[] menuItems2 = new MenuItemSpec[nsugg];

	    for (int i = 0; i < nsugg; ++i) {
		String replacement = suggestions[i];
		menuItems2[i] = new MenuItemSpec(replacement, null,
						 command, "autoCorrect " +
						 replacement);
	    }

	    menuItems[k++] = new MenuSpec(msg("autoCorrect"), menuItems2);
	}

	docView.showMenu(new MenuSpec(null, menuItems), x, y);
    }

    /**
     * Copies the bad word out of the shared textRange at construction time, because later calls
     * overwrite textRange.
     */
    private final class PopupMenuCommand implements Command
    {
	private String badWord;
	private boolean canReplace;
	private String replacement;
	private String misspelledTextLang;

	public PopupMenuCommand(TextRange textRange, String misspelledTextLang)
	{
	    this.badWord = new String(textRange.text.getTextChars(),
				      textRange.offset, textRange.count);

	    canReplace = textRange.text.isEditable();
	    this.misspelledTextLang = misspelledTextLang;
	}

	// From Command.
	
	public boolean prepareCommand(Gadget gadget,
				      String action,
				      int x, int y)
	{
	    // Actions other than replace and autoCorrect (ignore, learn) are always enabled. Those two
	    // need a word and an editable node. For example, "replace colour" has 14 characters, more
	    // than 8, so replacement is "colour".
	    replacement = null;

	    String replace = "replace";
	    if (!action.startsWith(replace)) {
		replace = "autoCorrect";
		if (!action.startsWith(replace)) {
		    return true;
		}
	    }

	    if (action.length() > replace.length() + 1) {
		replacement = action.substring(replace.length() + 1);
	    }
	    
	    return (replacement != null && canReplace);
	}

	/**
	 * Updates the spell checker's dictionaries first. Then, in every node with the same language,
	 * it removes the mark pair of each occurrence of the bad word, replacing the text when a
	 * replacement was chosen. Finally it schedules a check of anything still queued.
	 */
	public Object executeCommand(Gadget gadget,
				     String action,
				     int x, int y)
	{
	    DocumentView docView = (DocumentView) gadget;

	    try {
		if ("ignore".equals(action)) {
		    spellCheck.learnWord(badWord, "<temporary>");
		} else if ("learn".equals(action)) {
		    if (SpellCheckerFactory.getPersonalDictionaryPath() != null) {
			// A personal dictionary path exists, so the word goes to "<personal>" and the
			// dictionaries are flagged for saving; otherwise it is learned only in "<temporary>".
			spellCheck.learnWord(badWord, "<personal>");
			SpellCheckerFactory.mustSavePersonalDictionaries(spellCheck);
		    } else {
			spellCheck.learnWord(badWord, "<temporary>");
		    }
		} else if (action.startsWith("autoCorrect")) {
		    spellCheck.learnAutoReplacement(badWord, replacement,
						    "<temporary>");
		}
	    } catch (SpellException e) {
		reportSpellException(docView, e);
		return EXECUTION_FAILED;
	    }

	    // Set before any edit, so the text-change events caused below do not queue nodes again.
	    fixingErrors = true;

	    // Fix misspelled text in every text location containing
	    // badWord and whose parent has misspelledTextLang as its
	    // language.

	    boolean markStarted = false;
	    boolean editStarted = false;

	    // Replacing a word with itself would be a no-op edit, so only the marks are removed.
	    if (replacement != null && replacement.equals(badWord)) {
		replacement = null;
	    }

	    Iterator<IdentityHashMap.Entry<TextNode,TextLocation[]>> iter =
		textNodeToLocations.entrySet().iterator();

	    while (iter.hasNext()) {
		IdentityHashMap.Entry<TextNode,TextLocation[]> entry =
		    iter.next();
		
		TextNode textNode = entry.getKey();

		Element parent = textNode.getParentElement();
		// Only nodes whose language matches the clicked word's language are considered.
		if (!ObjectUtil.equals(lookupLang(parent), misspelledTextLang)) {
		    continue;
		}

		TextLocation[] locations = entry.getValue();

		int arrayLen = locations.length;
		int nremaining = 0;

		for (int i = 0; i < arrayLen; i += 2) {
		    TextLocation begin = locations[i];
		    TextLocation end = locations[i + 1];

		    int offsetBegin = begin.getOffset();
		    int count = end.getOffset() - offsetBegin;

		    // Each marked word is read from the node's current text using its mark offsets.
		    String word = new String(textNode.getTextChars(),
					     offsetBegin, count);

		    if (!word.equals(badWord)) {
			nremaining += 2;
			continue;
		    }
		    
		    if (!markStarted) {
			markStarted = true;
			markManager.beginMark();
		    }

		    if (replacement != null) {
			if (!editStarted) {
			    editStarted = true;
			    document.beginEdit();
			}

			textNode.replaceText(offsetBegin, count,
					     replacement);
		    }
		    
		    begin.remove();
		    end.remove();

		    // Nulled slots flag removed pairs for the compaction below.
		    locations[i] = locations[i + 1] = null;
		}

		// The array is unchanged, so the entry is left as it is.
		if (nremaining == arrayLen) {
		    // No mark of this text node was removed.
		    continue;
		}

		if (nremaining == 0) {
		    // No mark left for this text node.
		    iter.remove();
		    continue;
		}

		// Compacts the surviving pairs in their original order. For example, with 3 pairs where
		// the middle one was removed, nremaining is 4 and the new array holds pairs 0 and 2.
		TextLocation[] arr = new TextLocation[nremaining];
		int k = 0;

		for (int i = 0; i < arrayLen; i += 2) {
		    TextLocation begin = locations[i];
		    if (begin == null) {
			continue;
		    }
		    TextLocation end = locations[i + 1];

		    arr[k++] = begin;
		    arr[k++] = end;
		}

		// Replaces the value through the entry, so the map is not modified structurally during
		// iteration.
		entry.setValue(arr);
	    }

	    if (editStarted) {
		// The edit bracket is closed before the mark bracket, the reverse of how they were opened,
		// and the undo entry gets a label.
		document.endEdit();
		docView.describeUndo(msg("fixSpelling"));
	    }
		    
	    if (markStarted) {
		markManager.endMark();
	    }

	    // Cleared before scheduling, so the deferred check runs as a normal check.
	    fixingErrors = false;
	    if (textNodeToUnchecked.size() > 0) {
		scheduleCheck();
	    }

	    return null;
	}
    }
    
    private void reportSpellException(DocumentView docView, Exception e)
    {
	Alert.showError(docView.getPanel(),
			msg("spellCheckerFailure", ThrowableUtil.reason(e)));
    }

    //-----------------------------------------------------------------------
    // DocumentListener
    //-----------------------------------------------------------------------

    public void editStarted(EditEvent event, int changeLevel)
    {
	// Edits made by this class do not start an edit sequence.
	if (fixingErrors) {
	    return;
	}

	// From here until editCompleted, the listeners queue nodes but do not schedule checks.
	editSequence = true;
    }

    public void editCompleted(EditEvent event, int changeLevel)
    {
	if (fixingErrors) {
	    return;
	}

	// Ends the sequence and checks everything queued during it in one run.
	editSequence = false;
	if (textNodeToUnchecked.size() > 0) {
	    scheduleCheck();
	}
    }
    
    public void inclusionUpdated(InclusionUpdatedEvent event, int changeLevel)
    {
	if (fixingErrors) {
	    return;
	}

	// Forgets the replaced subtrees' pending records and marks before collecting the new children.
	Node[] oldChildren = event.getOldChildren();
	for (int i = 0; i < oldChildren.length; ++i) {
	    uncollectNode(oldChildren[i]);
	}

	Node[] newChildren = event.getNewChildren();
	for (int i = 0; i < newChildren.length; ++i) {
	    Node node = newChildren[i];
	    // For an element, the element's own language attribute applies; for other nodes, the
	    // parent's does.
	    Element parent = (node.getType() == Node.Type.ELEMENT ?
			      (Element) node : node.getParentElement());

	    if (!hasSkippedAncestor(parent)) {
		collectNode(node, lookupLang(parent));
	    }
	}

	if (!editSequence && textNodeToUnchecked.size() > 0) {
	    scheduleCheck();
	}
    }

    public void treeChanged(TreeEvent event, int changeLevel)
    {
	if (fixingErrors) {
	    return;
	}

	// Ignore events without an element source.
	Element elemSource = event.getElementSource();
	if (elemSource == null) {
	    return;
	}

	// A replaced or removed child is forgotten, and its marks are dropped.
	Node node = event.getOldChild();
	if (node != null) {
	    uncollectNode(node);
	}

	node = event.getNewChild();
	if (node != null) {
	    Element parent = (node.getType() == Node.Type.ELEMENT ?
			      (Element) node : node.getParentElement());
	    if (!hasSkippedAncestor(parent)) {
		collectNode(node, lookupLang(parent));
	    }
	}
	
	if (!editSequence && textNodeToUnchecked.size() > 0) {
	    scheduleCheck();
	}
    }

    public void attributeChanged(AttributeEvent event, int changeLevel)
    {
	if (fixingErrors) {
	    return;
	}

	// Names are compared with ==. A change of the language attribute re-queues every text node
	// below the element with the new language, replacing any earlier records.
	if (languageAttribute != null &&
	    event.getName() == languageAttribute) {

	    Element elem = event.getElementSource();
	    if (!hasSkippedAncestor(elem)) {
		collectTextNodes(elem, lookupLang(elem));
	    }

	    if (!editSequence && textNodeToUnchecked.size() > 0) {
		scheduleCheck();
	    }
	}
    }

    public void textChanged(TextEvent event, int changeLevel)
    {
	if (fixingErrors) {
	    return;
	}

	TextNode node = event.getTextSource();
	// The same filter as collectTextNode: comments only when checkComments is set, processing
	// instructions only for listed targets.
	if ((node.getType() == Node.Type.COMMENT && !checkComments) ||
	    (node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
	     (checkedProcessingInstructions == null ||
	      !checkedProcessingInstructions.
	      containsKey(((ProcessingInstruction) node).getTarget())))) {
	    // We are not interested in these node types.
	    return;
	}

	// Stays true for every edit that is not a single letter or digit, including other event types.
	boolean word = true;
	boolean insertion = false;

	switch (event.getType()) {
	case TEXT_INSERTED:
	    insertion = true;
	    String str = event.getNewString();
	    if (str.length() == 1 && Character.isLetterOrDigit(str.charAt(0))) {
		word = false;
	    }	    
	    break;
	case TEXT_DELETED:
	    str = event.getOldString();
	    if (str.length() == 1 && Character.isLetterOrDigit(str.charAt(0))) {
		word = false;
	    }
	    break;
	case TEXT_REPLACED:
	    str = event.getOldString();
	    String str2 = event.getNewString();
	    if (str.length() == 1 && Character.isLetterOrDigit(str.charAt(0)) &&
		str2.length() == 1 && Character.isLetterOrDigit(str2.charAt(0))) {
		word = false;
	    }
	    break;
	default:
	    break;
	}

	// A one-character edit only drops the marks it touches and does not schedule a check. The node
	// is still queued and gets checked by the next word-level edit or context change; for example,
	// typing "a" drops the marks, and typing a space then triggers a check.
	if (!word) {
	    //
	    // A single letter or digit was edited: remove the marks
	    // around the edited offset.
	    // 

	    TextLocation[] locations = textNodeToLocations.get(node);

	    if (locations != null) {
		int offset = event.getOffset();
		int arrayLen = locations.length;
		int nremaining = 0;

		for (int i = 0; i < arrayLen; i += 2) {
		    TextLocation begin = locations[i];
		    TextLocation end = locations[i + 1];
		    
		    // A pair with one side already removed is dropped entirely.
		    if (begin.isRemoved() || end.isRemoved()) {
			// Add some resilience.
			begin.remove();
			end.remove();
			locations[i] = locations[i + 1] = null;
			continue;
		    }

		    int offsetBegin = begin.getOffset();
		    int offsetEnd = end.getOffset();

		    if (insertion) {
			// An insertion from one character before the word through its end removes the mark.
			// For a mark at 4..9, inserting at 3 through 9 drops it; a deletion must fall within
			// 4..9.
			if (offset >= offsetBegin - 1 && offset <= offsetEnd) {
			    begin.remove();
			    end.remove();
			    locations[i] = locations[i + 1] = null;
			} else {
			    nremaining += 2;
			}
		    } else {
			if (offset >= offsetBegin && offset <= offsetEnd) {
			    begin.remove();
			    end.remove();
			    locations[i] = locations[i + 1] = null;
			} else {
			    nremaining += 2;
			}
		    }
		}

		// The compaction works as in executeCommand; when no pairs remain, the map entry is
		// removed.
		if (nremaining != arrayLen) {
		    // Some marks were removed.

		    if (nremaining == 0) {
			textNodeToLocations.remove(node);
		    } else {
			TextLocation[] arr = new TextLocation[nremaining];
			int k = 0;

			for (int i = 0; i < arrayLen; i += 2) {
			    TextLocation begin = locations[i];
			    if (begin == null) {
				continue;
			    }
			    TextLocation end = locations[i + 1];

			    arr[k++] = begin;
			    arr[k++] = end;
			}

			textNodeToLocations.put(node, arr);
		    }
		}
	    }
	}

	// Queues the node unless it is already queued or lies under a skipped element; the language
	// comes from the parent element.
	if (!textNodeToUnchecked.containsKey(node) &&
	    !hasSkippedAncestor(node.getParentElement())) {
	    String language = lookupLang(node.getParentElement());
	    textNodeToUnchecked.put(node, new Unchecked(node, language));
	}
	
	if (!editSequence && word) {
	    scheduleCheck();
	}
    }

    public void processingInstructionChanged(ProcessingInstructionEvent event,
					     int changeLevel)
    {
	if (fixingErrors) {
	    return;
	}

	if (checkedProcessingInstructions == null) {
	    // We are not interested in ProcessingInstruction events.
	    // Ignore event.
	    return;
	}

	// The node is re-collected from scratch; collectTextNode applies the target filter again.
	ProcessingInstruction node = event.getProcessingInstructionSource();
	Element parent = node.getParentElement();
	if (!hasSkippedAncestor(parent)) {
	    uncollectTextNode(node);
	    collectTextNode(node, lookupLang(parent));
	}

	if (!editSequence && textNodeToUnchecked.size() > 0) {
	    scheduleCheck();
	}
    }
    
    // From event w/o a specific type.
    public void eventHappened(DocumentEvent event, int changeLevel)
    {
	if (event instanceof ClosingDocumentEvent) {
	    // Closing the document detaches this object.
	    setDocument(null);
	}
    }

    //-----------------------------------------------------------------------

    private void uncollectTextNodes(Element elem)
    {
	for (Node child = elem.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    uncollectNode(child);
	}
    }

    /**
     * Elements recurse into their children; text, comment and processing-instruction nodes are
     * dropped. Other node types are ignored.
     */
    private void uncollectNode(Node node)
    {
	switch (node.getType()) {
	case ELEMENT:
	    uncollectTextNodes((Element) node);
	    break;
	case TEXT:
	case COMMENT:
	case PROCESSING_INSTRUCTION:
	    uncollectTextNode((TextNode) node);
	    break;
	default:
	    break;
	}
    }

    /**
     * Drops the pending record and removes any marks inside their own mark bracket.
     */
    private void uncollectTextNode(TextNode node)
    {
	textNodeToUnchecked.remove(node);
	TextLocation[] arr = textNodeToLocations.remove(node);

	if (arr != null) {
	    markManager.beginMark();
	    for (int i = 0; i < arr.length; ++i) {
		markManager.remove(arr[i].getId());
	    }
	    markManager.endMark();
	}
    }

    /**
     * Checks the element itself and then each ancestor; a null element, or no skip matcher, gives
     * false.
     */
    private boolean hasSkippedAncestor(Element elem)
    {
	if (skippedElements != null) {
	    while (elem != null) {
		if (skippedElements.match(elem)) {
		    return true;
		}
		elem = elem.getParentElement();
	    }
	}

	return false;
    }

    /**
     * Returns the attribute value when found, otherwise defaultLanguage, which may itself be null.
     */
    private String lookupLang(Element elem)
    {
	String lang = null;

	if (languageAttribute != null && elem != null) {
	    lang = elem.lookupAttribute(languageAttribute);
	}

	return (lang != null ? lang : defaultLanguage);
    }

    /**
     * A matching skipped element excludes its whole subtree. Otherwise an element's own attribute
     * overrides the language inherited from its parent, and the result is passed down the
     * recursion.
     */
    private void collectTextNodes(Element elem, String lang)
    {
	if (skippedElements != null && skippedElements.match(elem)) {
	    // lang of this element and its descendants is irrelevant.
	    return;
	}

	if (languageAttribute != null) {
	    String value = elem.getAttribute(languageAttribute);
	    if (value != null) {
		lang = value;
	    }
	}

	for (Node node = elem.getFirstChild(); node != null;
	     node = node.getNextSibling()) {
	    collectNode(node, lang);
	}
    }

    private void collectNode(Node node, String lang)
    {
	switch (node.getType()) {
	case ELEMENT:
	    collectTextNodes((Element) node, lang);
	    break;
	case TEXT:
	case COMMENT:
	case PROCESSING_INSTRUCTION:
	    collectTextNode((TextNode) node, lang);
	    break;
	default:
	    break;
	}
    }

    private void collectTextNode(TextNode node, String lang)
    {
	if ((node.getType() == Node.Type.COMMENT && !checkComments) ||
	    (node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
	     (checkedProcessingInstructions == null ||
	      !checkedProcessingInstructions.
	      containsKey(((ProcessingInstruction) node).getTarget())))) {
	    // We are not interested in these node types.
	    return;
	}

	// Overwrites any earlier record for the node, for example after a language change.
	textNodeToUnchecked.put(node, new Unchecked(node, lang));
    }

    //-----------------------------------------------------------------------
    // Check mechanics
    //-----------------------------------------------------------------------

    public void contextChanged(ContextChangeEvent event)
    {
	if (fixingErrors) {
	    return;
	}

	if (!editSequence && textNodeToUnchecked.size() > 0) {
	    scheduleCheck();
	}
    }

    // From UndoListener.
    
    public void performingUndoAction(UndoEvent event)
    {
	undoingAction = true;
    }

    public void undoActionPerformed(UndoEvent event)
    {
	undoingAction = false;
    }

    /**
     * Posts at most one runnable. autoCorrect is captured when the check is scheduled, so a check
     * scheduled during an undo only marks words and does not auto-replace the restored text.
     */
    private void scheduleCheck()
    {
	if (!checkScheduled) {
	    checkScheduled = true;

	    final boolean autoCorrect = !undoingAction;

	    SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			// Re-tested at run time, so cancelCheck, for example from setDocument(null), turns
			// this run into a no-op.
			if (checkScheduled) {
			    checkScheduled = false;
			    checkTextNodes(autoCorrect);
			}
		    }
		});
	}
    }

    private void cancelCheck()
    {
	checkScheduled = false;
    }

    // ---

    private void checkTextNodes(boolean autoCorrect)
    {
	int count = textNodeToUnchecked.size();
	if (count == 0) {
	    return;
	}

	// Fills the reused 10-slot buffer, or a new array when there are more records. Only the first
	// count entries are read.
	Unchecked[] textNodesToCheck =
	    textNodeToUnchecked.values().toArray(unchecked10);

	// Cleared up front; because fixingErrors is set below, the edits made in this run do not queue
	// nodes.
	textNodeToUnchecked.clear();

	if (count > 1) {
	    // Sort textNodesToCheck by ascending language so that each
	    // language is selected only once per group of text nodes.

	    Arrays.sort(textNodesToCheck, 0, count);
	}

	fixingErrors = true;

	boolean markStarted = false;
	boolean editStarted = false;

	// This language is used when language is null (Unchecked-record).
	String defaultLanguage = SpellCheckerFactory.getLastSelectedLanguage();
	String language = null;
	boolean failed = true;
	
	for (int i = 0; i < count; ++i) {
	    Unchecked unchecked = textNodesToCheck[i];
	    TextNode textNode = unchecked.textNode;

	    // Remove all existing marks associated with textNode; they are
	    // recomputed below.

	    TextLocation[] textLocations = textNodeToLocations.remove(textNode);
	    if (textLocations != null) {
		if (!markStarted) {
		    markStarted = true;
		    markManager.beginMark();
		}
		for (int j = 0; j < textLocations.length; ++j) {
		    markManager.remove(textLocations[j].getId());
		}
	    }

	    String lang = unchecked.language;
	    if (lang == null) {
		lang = defaultLanguage;
	    }
	    
	    // The language is reselected only when it changes. A failure therefore carries over to
	    // later nodes with the same language, which are skipped without another try.
	    if (language == null || !language.equals(lang)) {
		language = lang;

		failed = true;
		if (language != null) {
		    try {
			if (SpellCheckerFactory.selectLanguage(spellCheck, language)) {
			    failed = false;
			}
		    } catch (SpellException e) {
			// Cannot select language: ignore.
			failed = true;
		    } catch (IOException e) {
			// Cannot select language: ignore.
			failed = true;
		    }
		}
	    }
	    
	    if (failed) {
		continue;
	    }

	    boolean editable = textNode.isEditable();
	    char[] textChars = textNode.getTextChars();
	    // This is where charSeq starts within the node text. Checker positions are relative to it,
	    // so a word's node offset is offset plus position.
	    int offset = 0;

	    charSeq.initialize(textChars, 0, textChars.length);
	    spellCheck.setInput(charSeq);

	    int result;
	    do {
		result = 0;
		try {
		    // An exception leaves result at 0, which ends the loop for this node.
		    result = spellCheck.checkNext();
		} catch (SpellException e) {
		    // Drop this spelling error.
		}
		
		switch (result) {
		case 1: // auto-replacement
		    if (autoCorrect) {
			String word = spellCheck.getWord();
			int wordOffset = offset + spellCheck.getPosition();

			String replacement = null;
			try {
			    replacement = spellCheck.getReplacement(word);
			} catch (SpellException e) {
			    // Ignore.
			}

			// The replacement is applied only for an editable node and a replacement that differs
			// from the word.
			if (replacement != null && !replacement.equals(word) &&
			    editable) {
			    // Must apply replacement.

			    if (!markStarted) {
				markStarted = true;
				markManager.beginMark();
			    }
			    if (!editStarted) {
				editStarted = true;
				document.beginEdit();
			    }

			    textNode.replaceText(wordOffset, word.length(),
						 replacement);
			    
			    // Re-reads the text after the edit and restarts the input after the replacement.
			    // For example, replacing "teh" at 10 with "the" gives an offset of 13.
			    textChars = textNode.getTextChars();
			    offset = wordOffset + replacement.length();
			    charSeq.initialize(textChars, offset,
					       textChars.length - offset);
			    spellCheck.setInput(charSeq);
			}
		    }
		    break;
		case 2: // misspelling
		case 3:
		    String word = spellCheck.getWord();
		    int wordOffset = offset + spellCheck.getPosition();

		    if (!markStarted) {
			markStarted = true;
			markManager.beginMark();
		    }

		    // The base-36 counter gives ids such as "z" for 35 and "10" for 36, so the two marks
		    // are named "misspelled.z" and "misspelled2.z".
		    String uniq = Integer.toString(markCounter++, 36);

		    // Marks delimiting the misspelled word.
		    TextLocation begin = markManager.set("misspelled." + uniq,
							  textNode, wordOffset);
		    TextLocation end = markManager.set("misspelled2." + uniq,
							textNode, wordOffset +
							word.length());

		    addTextLocations(textNode, begin, end);

		    break;
		}
	    } while (result != 0);
	}

	// Drops the reference to the last node's characters.
	charSeq.initialize(null, 0, 0);

	if (editStarted) {
	    document.endEdit();
	    // Labels the undo entry through the static UndoManager call, since no view is available
	    // here.
	    UndoManager.describeUndo(document, msg("fixSpelling"));
	}
	if (markStarted) {
	    markManager.endMark();
	}
	
	fixingErrors = false;
    }

    /**
     * Appends one pair by copying into an array two slots longer; for example, a 4-element array
     * becomes 6. A node with no array gets a new 2-element one.
     */
    private void addTextLocations(TextNode textNode,
				  TextLocation begin, TextLocation end)
    {
	TextLocation[] arr = textNodeToLocations.get(textNode);
	
	if (arr == null) {
	    arr = new TextLocation[2];
	    arr[0] = begin;
	    arr[1] = end;
	} else {
	    int j = arr.length;

	    TextLocation[] arr2 = new TextLocation[j + 2];
	    System.arraycopy(arr, 0, arr2, 0, j);

	    arr2[j] = begin;
	    arr2[j + 1] = end;

	    arr = arr2;
	}

	textNodeToLocations.put(textNode, arr);
    }
}
