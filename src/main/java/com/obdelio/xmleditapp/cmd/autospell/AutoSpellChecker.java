/*
 * Keeps spelling-error marks for one document current while the user edits it. setDocument
 * attaches the checker to a document, which needs a MarkManager that is already a document
 * listener and a spell checker with a dictionary. It then queues every checkable text node, with
 * its language, in textNodeToUnchecked. The document, context and undo callbacks drop the marks of
 * changed nodes and re-queue them. scheduleCheck then defers checkTextNodes to the Swing event
 * queue, where the queue is drained, auto-replacements are applied and each misspelled word gets a
 * start/end TextLocation pair in textNodeToLocations. popupMenu finds the pair under the pointer
 * and builds the menu that PopupMenuCommand carries out. The fixingErrors flag makes the listeners
 * ignore the checker's own edits.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmledit.cmd.spell.SimpleCharSequence;
import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;
import com.obdelio.xmledit.edit.ClosingDocumentEvent;
import com.obdelio.xmledit.edit.Constants;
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
import com.obdelio.xmledit.spellchecker.SpellChecker;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Receives document events, context changes and undo notifications. All of them feed one queue of
 * pending text nodes and one table of marks.
 */
final class AutoSpellChecker
    implements DocumentListener, ContextChangeListener, UndoListener
{
    /**
     * Null while detached. It is assigned only after every activation check in setDocument has
     * passed.
     */
    private Document document;
    /**
     * Read from the document's properties. It is kept only if the document already lists it as a
     * document listener.
     */
    private MarkManager markManager;
    /**
     * Obtained from SpellCheckEnv on attach and handed back with resetSpellChecker on detach.
     */
    private SpellChecker spellCheck;

    // Option values.
    private Name[] languageAttributes;
    /**
     * Used by lookupLang when none of the language attributes is found, so it also becomes the
     * language of unmarked text.
     */
    private String defaultLanguage;
    /**
     * Comment nodes are queued only when this is true.
     */
    private boolean checkComments;
    /**
     * Keyed by processing-instruction target. A processing instruction is checked only if its
     * target is a key; null means no processing instruction is checked.
     */
    private LinearHashtable<String,String> checkedProcessingInstructions;
    /**
     * An element that matches, and everything below it, is never queued.
     */
    private ElementMatcher skippedElements;

    /**
     * Nodes waiting to be checked, keyed by identity so a node is queued at most once. A later put
     * replaces the earlier entry and its language.
     */
    private IdentityHashMap<TextNode,Unchecked> textNodeToUnchecked;
    /**
     * Marks per node as a flat array: even index is the start of a word, the next odd index its
     * end. The length is therefore always even.
     */
    private IdentityHashMap<TextNode,TextLocation[]> textNodeToLocations;

    private boolean fixingErrors; // true to ignore document changes
        // made by this spell checker itself.

    private boolean editSequence; // true in-between
        // editStarted()/editCompleted() calls.
    private boolean undoingAction; // true in-between
        // performingUndoAction()/undoActionPerformed() calls.

    private int markCounter; // for generating unique mark IDs.

    /**
     * True while a Runnable posted by scheduleCheck is still pending. Clearing it turns that
     * Runnable into a no-op.
     */
    private boolean checkScheduled;

    /**
     * Pairs a queued node with its language. The natural ordering groups equal languages, so
     * checkTextNodes switches dictionaries as rarely as possible.
     */
    private static final class Unchecked implements Comparable<Unchecked>
    {
        public final TextNode textNode;
        // ID of the language this textNode is written in. May be null.
        public final String language;

        public Unchecked(TextNode textNode, String language)
        {
            this.textNode = textNode;
            this.language = language;
        }

        public int compareTo(Unchecked other)
        {
            // A null language sorts as "???". Since '?' comes before letters, null entries sort
            // first: languages "fr", null, "en" come out as null, "en", "fr".
            final String language_ = (language == null) ? "???" : language;
            final String language2 = (other.language == null) ? "???" : other.language;

            return language_.compareTo(language2);
        }
    }

    public void setDocument(Document document)
    {
        // Detach in roughly the reverse order of attach. cancelCheck runs first so that a Runnable
        // already posted finds checkScheduled false and does nothing.
        if (this.document != null) {
            cancelCheck();

            markManager.removeContextChangeListener(this);

            // Must run while textNodeToLocations still exists; the map is nulled a few lines
            // below.
            removeAllMarks();

            UndoManager undoManager = (UndoManager)
                this.document.getProperty(
                    Constants.UNDO_MANAGER_PROPERTY);

            if (undoManager != null) {
                undoManager.removeUndoListener(this);
            }

            this.document.removeDocumentListener(this);

            fixingErrors = false;
            editSequence = false;
            undoingAction = false;
            markCounter = 0;

            textNodeToLocations = null;
            textNodeToUnchecked = null;

            // Passing null resets every option field to its default.
            initOptions(null);

            this.document = null;
            this.markManager = null;

            if (spellCheck != null) {
                SpellCheckEnv.resetSpellChecker(spellCheck);
                spellCheck = null;
            }
        }

        if (document != null) {
            markManager = (MarkManager)document.getProperty(
                Constants.MARK_MANAGER_PROPERTY);

            // A MarkManager that the document does not list among its listeners is dropped, and
            // activation then fails below.
            if (markManager != null &&
                document.indexOfDocumentListener(markManager, false) < 0) {
                // Don't access that MarkManager at all.
                markManager = null;
            }

            if (markManager == null) {
                System.err.println(
                    "AutoSpellChecker cannot be activated for '" +
                    document.getSourceURL() + "': " +
                    "no MarkManager yet or MarkManager not yet" +
                    " registered as a DocumentListener"
                );
                // Returning here leaves this.document null, so the checker stays inactive for this
                // document.
                return;
            }

            if (SpellCheckEnv.hasAvailableLanguages()) {
                spellCheck = SpellCheckEnv.newSpellChecker();
            }

            // spellCheck stays null when no language is available or no checker could be created.
            // markManager is cleared as well so no half-attached state remains.
            if (spellCheck == null) {
                markManager = null;

                System.err.println(
                    "AutoSpellChecker cannot be activated for '" +
                    document.getSourceURL() + "': " +
                    "cannot find any dictionary."
                );
                return;
            }

            // Options must be loaded before collecting, because collectTextNodes and
            // collectTextNode filter by them.
            initOptions(document);

            textNodeToUnchecked =
                new IdentityHashMap<TextNode,Unchecked>();
            textNodeToLocations =
                new IdentityHashMap<TextNode,TextLocation[]>();

            // Assigned only now, after both the MarkManager and the dictionary checks have
            // succeeded.
            this.document = document;

            document.addDocumentListener(this, false);

            markManager.addContextChangeListener(this);

            UndoManager undoManager = (UndoManager)document.getProperty(
                Constants.UNDO_MANAGER_PROPERTY);

            if (undoManager != null) {
                undoManager.addUndoListener(this);
            }

            // The language found here is only the inherited default. collectTextNodes reads the
            // root's own language attributes again before descending.
            Element rootElement = document.getRootElement();
            String language = lookupLang(rootElement);

            collectTextNodes(rootElement, language);

            // The first check runs later on the event queue, not inside setDocument.
            if (textNodeToUnchecked.size() > 0) {
                // The document text nodes were collected. Check them now!
                scheduleCheck();
            }
        }
    }

    /**
     * Clears all option fields, then copies them from the document's SpellCheckOptions if there
     * are any. An empty languageAttributes array becomes null, so later code only has to test for
     * null.
     */
    private void initOptions(Document document)
    {
        this.languageAttributes = null;
        this.defaultLanguage = null;
        this.checkComments = false;
        this.checkedProcessingInstructions = null;
        this.skippedElements = null;

        if (document != null) {
            SpellCheckOptions options = (SpellCheckOptions)
                document.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);

            if (options != null) {
                this.languageAttributes = options.languageAttributes;

                if (this.languageAttributes != null &&
                    this.languageAttributes.length == 0) {
                    this.languageAttributes = null;
                }

                this.defaultLanguage = options.defaultLanguage;

                this.checkComments = options.checkComments;
                this.checkedProcessingInstructions = options.checkedProcessingInstructions;

                this.skippedElements = options.skippedElements;
            }
        }
    }

    /**
     * Removes every recorded mark inside a single beginMark/endMark bracket. The map itself is
     * left as it is; setDocument discards it afterwards.
     */
    private void removeAllMarks()
    {
        // Returning early avoids opening an empty mark bracket.
        if (textNodeToLocations.size() == 0) {
            return;
        }

        markManager.beginMark();

        Iterator iter = textNodeToLocations.values().iterator();

        while (iter.hasNext()) {
            TextLocation[] locations = (TextLocation[]) iter.next();

            for (TextLocation location : locations) {
                markManager.remove(location.getId());
            }
        }

        markManager.endMark();
    }

    public Document getDocument()
    {
        return document;
    }

    /**
     * True when a misspelling highlight lies under (xi, yi). The shared point field serves as
     * scratch space.
     */
    public boolean canPopupMenu(DocumentView documentView, int xi, int yi)
    {
        point.x = xi;
        point.y = yi;

        return getMisspelledText(documentView, point) != null;
    }

    /**
     * Scans all highlights of the view, testing the cheap rectangle bounds before the exact
     * contains test. On a hit it fills the shared textRange field, so the returned object is only
     * valid until the next call. Its count is end offset minus start offset: marks at 4 and 9 give
     * offset 4 and count 5.
     */
    private TextRange getMisspelledText(DocumentView documentView,
                                        Point yPoint)
    {
        final int xi = yPoint.x;
        final int yi = yPoint.y;

        for (Highlight highlight :
                 documentView.getAllHighlights()) {
            if (highlight instanceof MisspelledTextHighlight) {
                final Rectangle bounds = highlight.getBounds();

                if (xi >= bounds.x && xi < bounds.x+bounds.width &&
                    yi >= bounds.y && yi < bounds.y+bounds.height) {
                    if (highlight.contains(xi, yi)) {
                        MisspelledTextHighlight misspelledTextHighlight =
                            (MisspelledTextHighlight) highlight;

                        TextLocation tl1 =
                            misspelledTextHighlight.getTextLocation();
                        TextLocation tl2 =
                            misspelledTextHighlight.getTextLocation2();

                        textRange.text = tl1.getTextNode();
                        textRange.offset = tl1.getOffset();
                        textRange.count = tl2.getOffset() - textRange.offset;

                        // Changes the caller's point to the bottom row of the highlight, so
                        // popupMenu opens the menu just below the word.
                        yPoint.y = bounds.y + bounds.height - 1;
                        return textRange;
                    }
                }
            }
        }

        return null;
    }

    // ------------------------------------------------------------------------
    // Context-sensitive menu.
    // ------------------------------------------------------------------------

    private Point point = new Point();

    /**
     * Reused by getMisspelledText on every call, never allocated again.
     */
    private TextRange textRange = new TextRange();

    /**
     * Finds the word under the pointer, re-runs the checker on its node to get suggestions for
     * that offset, then builds the menu. Menu commands are handled by a PopupMenuCommand bound to
     * this word.
     */
    public void popupMenu(DocumentView documentView, int xi, int yi)
    {
        point.x = xi;
        point.y = yi;

        TextRange badWord = getMisspelledText(documentView, point);

        if (badWord == null) {
            return;
        }

        String language =
            lookupLang(badWord.text.getParentElement());
        // Keeps the node's own language, which may be null. The command uses it to limit fixes to
        // nodes of the same language; the fallback below only picks a dictionary.
        String misspelledTextLang = language;

        if (language == null) {
            language = SpellCheckEnv.getLastSelectedLanguage();
        }

        if (language == null) {
            return;
        }

        // If no dictionary can be selected for the language, no menu is shown.
        if (!SpellCheckEnv.selectLanguage(spellCheck, language)) {
            return;
        }

        int count = 0;
        boolean havePopupMenu = false;
        String[] suggestions = null;

        // Feed the characters of the text node to the spell checker.
        char[] textChars = badWord.text.getTextChars();
        // Because the whole node text is fed from index 0, checker positions are node offsets and
        // can be compared with badWord.offset directly.
        charSeq.initialize(textChars, 0, textChars.length);
        spellCheck.setInput(charSeq);

        // Stops at end of text (code 0) or at a misspelling (code 2 or 3) starting exactly at the
        // word. If the word is no longer reported there, suggestions stays null and the menu shows
        // "no suggestions".
        while (true) {
            switch (spellCheck.checkNext()) {
            case 0: // End of text.
                havePopupMenu = true;
                break;

            case 2: // Misspelled words.
            case 3:
                if (spellCheck.getPosition() == badWord.offset) {
                    suggestions = spellCheck.getSuggestions();
                    havePopupMenu = true;
                }
                break;

            default:
                break;
            }

            if (havePopupMenu) {
                break;
            }
        }

        charSeq.initialize(null, 0, 0); // Release the text buffer.

        PopupMenuCommand command =
            new PopupMenuCommand(badWord, misspelledTextLang);
        MenuItemSpec[] specs;
        int i = 0;

        // Without suggestions the menu has 4 entries: the "no suggestions" item, a separator,
        // ignore and learn. Its plain "replace" command makes prepareCommand return false, because
        // it carries no word.
        if (suggestions == null || suggestions.length == 0) {
            specs = new MenuItemSpec[4];

            specs[i++] = new MenuItemSpec(Msg.msg("noSuggestions"),
                                          null, null, null,
                                          command, "replace");
        } else {
            // At most six suggestions are shown. For 9 suggestions count is 6, and the array holds
            // 6 + separator + ignore + learn + submenu = 10 entries.
            count = Math.min(6, suggestions.length);

            specs = new MenuItemSpec[4+count];

            for (int j = 0; j < count; ++j) {
                String suggestion = suggestions[j];

                specs[i++] = new MenuItemSpec(suggestion,
                                              null, null, null,
                                              command, "replace "+suggestion);
            }
        }

        specs[i++] = new MenuItemSpec();

        specs[i++] = new MenuItemSpec(Msg.msg("ignore"), null, null, null,
                                      command, "ignore");

        specs[i++] = new MenuItemSpec(Msg.msg("learn"), null, null, null,
                                      command, "learn");

        // The auto-correct submenu repeats the same capped suggestions with "autoCorrect "
        // commands.
        if (count > 0) {
            MenuItemSpec[] moreSpecs = new MenuItemSpec[count];

            for (int j = 0; j < count; ++j) {
                String suggestion = suggestions[j];

                moreSpecs[j] =
                    new MenuItemSpec(suggestion, null, null, null,
                                     command, "autoCorrect "+suggestion);
            }

            specs[i++] = new MenuSpec(Msg.msg("autoCorrect"), moreSpecs);
        }

        // point.y was moved to the bottom of the highlight by getMisspelledText.
        documentView.showMenu(new MenuSpec(null, specs), point.x, point.y);
    }

    /**
     * Holds one misspelled word for the lifetime of its menu. It turns the chosen item into
     * learning, ignoring or replacing, and applies that to every matching mark in nodes of the
     * same language.
     */
    private final class PopupMenuCommand implements Command
    {
        private String badWord;
        private boolean canReplace;

        private String misspelledTextLang;
        private String replacement;

        public PopupMenuCommand(TextRange badWord, String misspelledTextLang)
        {
            // Copies the word's characters now, so later edits to the node do not change the word
            // this command acts on.
            this.badWord = new String(
                badWord.text.getTextChars(), badWord.offset, badWord.count
            );

            // Captured once; prepareCommand refuses replacements when the node was not editable.
            this.canReplace = badWord.text.isEditable();
            this.misspelledTextLang = misspelledTextLang;
        }

        /**
         * For "replace X" and "autoCorrect X" the replacement is the text after the prefix and one
         * space, so "replace colour" gives "colour". Those commands are refused when there is no
         * such text or the node is not editable. Every other command is accepted.
         */
        public boolean prepareCommand(Gadget gadget, String cmd,
                                      int x, int y)
        {
            this.replacement = null;
            String name;

            if (cmd.startsWith(name = "replace") ||
                cmd.startsWith(name = "autoCorrect")) {
                if (cmd.length() > name.length()+1) {
                    this.replacement = cmd.substring(name.length()+1);
                }

                return (this.replacement != null) && this.canReplace;
            }

            return true;
        }

        /**
         * Applies the chosen action to the checker first. Then it walks every marked node, fixing
         * and unmarking each mark whose current text equals the word. replacement is whatever the
         * last prepareCommand call stored, null for ignore and learn.
         */
        public Object executeCommand(Gadget gadget, String cmd,
                                     int x, int y)
        {
            DocumentView documentView = (DocumentView) gadget;

            if ("ignore".equals(cmd)) {
                spellCheck.learnWord(this.badWord, false);
            } else if ("learn".equals(cmd)) {
                spellCheck.learnWord(this.badWord, true);
            } else if (cmd.startsWith("autoCorrect")) {
                spellCheck.learnAutoReplacement(this.badWord, this.replacement);
            }

            boolean finalMarkBegun = false, finalEditBegun = false;
            // Set so that the listener callbacks ignore the replaceText events caused below.
            fixingErrors = true;

            if (this.replacement != null) {
                // A replacement equal to the word is treated as none, so matching marks are only
                // removed.
                if (this.replacement.equals(this.badWord)) {
                    this.replacement = null;
                }
            }

            Iterator iter = textNodeToLocations.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                TextNode textNode = (TextNode) entry.getKey();
                Element parent = textNode.getParentElement();

                // Only nodes whose current language equals the word's language are touched; a null
                // language matches only null.
                if (!ObjectUtil.equals(lookupLang(parent),
                                       this.misspelledTextLang)) {
                    continue;
                }

                TextLocation[] locations = (TextLocation[]) entry.getValue();
                int count = locations.length;

                int kept = 0;

                // Steps over start/end pairs.
                for (int i = 0; i < count; i += 2) {
                    TextLocation start = locations[i];
                    TextLocation end = locations[i+1];

                    int offset = start.getOffset();
                        // start.offset == word.offset
                    int length = end.getOffset() - offset;
                        // end.offset-start.offset == word.count == length

                    String actual = new String(textNode.getTextChars(),
                                               offset, length);

                    // Marks over different text survive and are counted in kept, two entries per
                    // pair.
                    if (!actual.equals(this.badWord)) {
                        kept += 2;
                        continue;
                    }

                    if (!finalMarkBegun) {
                        finalMarkBegun = true;
                        markManager.beginMark();
                    }

                    if (this.replacement != null) {
                        if (!finalEditBegun) {
                            finalEditBegun = true;
                            document.beginEdit();
                        }

                        textNode.replaceText(offset, length, this.replacement);
                    }

                    start.remove();
                    end.remove();

                    // Null slots flag removed pairs for the compaction below.
                    locations[i+1] = null;
                    locations[i] = null;
                }

                // Compacts the array: the entry is dropped through the iterator when nothing
                // survives, otherwise the surviving pairs are copied in order. Six entries with
                // the middle pair removed become four: pairs 0 and 2.
                if (kept != count) {
                    if (kept == 0) {
                        iter.remove();
                    } else {
                        TextLocation[] remaining =
                            new TextLocation[kept];
                        int i2 = 0;

                        for (int i = 0; i < count; i += 2) {
                            TextLocation start = locations[i];

                            if (start != null) {
                                TextLocation end = locations[i+1];

                                remaining[i2++] = start;
                                remaining[i2++] = end;
                            }
                        }

                        entry.setValue(remaining);
                    }
                }
            }

            // The edit is closed before the mark bracket, mirroring the order they were opened.
            // The undo step is then labelled "fixSpelling".
            if (finalEditBegun) {
                document.endEdit();
                documentView.describeUndo(Msg.msg("fixSpelling"));
            }

            if (finalMarkBegun) {
                markManager.endMark();
            }

            fixingErrors = false;

            // Nodes already pending need a check here, because editCompleted returned early while
            // fixingErrors was set and so scheduled nothing.
            if (textNodeToUnchecked.size() > 0) {
                // Check the text nodes collected in the meantime.
                scheduleCheck();
            }

            return null;
        }
    }

    // ------------------------------------------------------------------------- 
    // DocumentListener.
    // ------------------------------------------------------------------------- 

    public void editStarted(EditEvent editEvent, int listener)
    {
        // The checker's own edits must not toggle editSequence.
        if (fixingErrors) {
            return;
        }

        // While this is true, callbacks queue nodes without scheduling; editCompleted schedules
        // once at the end.
        editSequence = true;
    }

    public void editCompleted(EditEvent editEvent, int listener)
    {
        if (fixingErrors) {
            return;
        }

        editSequence = false;

        if (textNodeToUnchecked.size() > 0) {
            // Check text nodes that have been collected.
            scheduleCheck();
        }
    }

    /**
     * Nodes that left the document lose their pending entry and marks. Nodes that entered it are
     * queued with their inherited language unless an ancestor is skipped.
     */
    public void inclusionUpdated(InclusionUpdatedEvent event, int listener)
    {
        if (fixingErrors) {
            return;
        }

        Node[] oldChildren = event.getOldChildren();

        for (Node child : oldChildren) {
            uncollectNode(child);
        }

        Node[] newChildren = event.getNewChildren();

        for (Node child : newChildren) {
            Element newParent;

            // For an element child the child itself is used, so a skipped element excludes itself
            // and its own language attributes take part in the lookup.
            if (child.getType() == Node.Type.ELEMENT) {
                newParent = (Element) child;
            } else {
                newParent = child.getParentElement();
            }

            if (!hasSkippedAncestor(newParent)) {
                String ancestorLang = lookupLang(newParent);
                collectNode(child, ancestorLang);
            }
        }

        if (!editSequence && textNodeToUnchecked.size() > 0) {
            // Check text nodes that have been collected.
            scheduleCheck();
        }
    }

    /**
     * The replaced node is forgotten and the inserted node is queued, following the same skip and
     * language rules as inclusionUpdated.
     */
    public void treeChanged(TreeEvent treeEvent, int listener)
    {
        if (fixingErrors) {
            return;
        }

        // A null element source means the change happened at document level; it is ignored.
        if (treeEvent.getElementSource() == null) { // Document
            return;
        }

        Node oldChild = treeEvent.getOldChild();

        if (oldChild != null) {
            uncollectNode(oldChild);
        }

        Node newChild = treeEvent.getNewChild();

        if (newChild != null) {
            Element newParent;

            if (newChild.getType() == Node.Type.ELEMENT) {
                newParent = (Element) newChild;
            } else {
                newParent = newChild.getParentElement();
            }

            if (!hasSkippedAncestor(newParent)) {
                String ancestorLang = lookupLang(newParent);
                collectNode(newChild, ancestorLang);
            }
        }

        if (!editSequence && textNodeToUnchecked.size() > 0) {
            // Check text nodes that have been collected.
            scheduleCheck();
        }
    }

    /**
     * Renaming can change whether skippedElements matches. The element's content is therefore
     * forgotten, including its marks, and then re-queued for a fresh check.
     */
    public void elementNameChanged(ElementNameEvent elementNameEvent, int listener)
    {
        if (fixingErrors) {
            return;
        }

        Element element = elementNameEvent.getElementSource();

        if (element == null) { // Document
            return;
        }

        uncollectNode(element);

        if (!hasSkippedAncestor(element)) {
            String ancestorLang = lookupLang(element);
            collectNode(element, ancestorLang);
        }

        if (!editSequence && textNodeToUnchecked.size() > 0) {
            // Check text nodes that have been collected.
            scheduleCheck();
        }
    }

    /**
     * Only changes to one of the configured language attributes matter. The element's text is
     * re-queued with the new language. Existing marks stay until checkTextNodes removes them when
     * it reaches the node.
     */
    public void attributeChanged(AttributeEvent attributeEvent, int listener)
    {
        if (fixingErrors) {
            return;
        }

        if (this.languageAttributes == null) {
            return;
        }

        if (!containsName(this.languageAttributes, attributeEvent.getName())) {
            return;
        }

        Element element = attributeEvent.getElementSource();

        if (!hasSkippedAncestor(element)) {
            String ancestorLang = lookupLang(element);
            collectTextNodes(element, ancestorLang);
        }

        if (!editSequence && textNodeToUnchecked.size() > 0) {
            // Check text nodes that have been collected.
            scheduleCheck();
        }
    }

    /**
     * Compares names by reference, not with equals.
     */
    private static boolean containsName(Name[] names, Name name)
    {
        for (Name name_ : names) {
            if (name_ == name) {
                return true;
            }
        }

        return false;
    }

    /**
     * Filters out unchecked comments and processing instructions, drops marks near a one-character
     * edit, queues the node, and schedules a check unless a word seems to be in the middle of
     * being typed.
     */
    public void textChanged(TextEvent textEvent, int listener)
    {
        if (fixingErrors) {
            return;
        }

        TextNode textNode = textEvent.getTextSource();

        // Same filter as collectTextNode, so an excluded node is neither queued nor has its marks
        // adjusted.
        if ((textNode.getType() == Node.Type.COMMENT && !this.checkComments) ||
            (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION &&
             (this.checkedProcessingInstructions == null ||
              !this.checkedProcessingInstructions.containsKey(
                  ((ProcessingInstruction) textNode).getTarget())))) {
            return;
        }

        // ----------
        // Forget markers located around a single letter or digit which has
        // been typed, deleted or replaced. Checking is then deferred.

        boolean couldInsert = false;
        // True when a single letter or digit was inserted or deleted, or replaced by another
        // single letter or digit. Typing "a" qualifies; pasting "ab" or typing a space does not.
        boolean isolatedTypo = false;

        switch (textEvent.getType()) {
        case TEXT_INSERTED:
            {
                couldInsert = true;
                String text = textEvent.getNewString();

                if (text.length() == 1 &&
                    Character.isLetterOrDigit(text.charAt(0))) {
                    isolatedTypo = true;
                }
            }
            break;

        case TEXT_DELETED:
            {
                String text = textEvent.getOldString();

                if (text.length() == 1 &&
                    Character.isLetterOrDigit(text.charAt(0))) {
                    isolatedTypo = true;
                }
            }
            break;

        case TEXT_REPLACED:
            {
                String text = textEvent.getOldString();
                String newText = textEvent.getNewString();

                if (text.length() == 1 &&
                    Character.isLetterOrDigit(text.charAt(0)) &&
                    newText.length() == 1 &&
                    Character.isLetterOrDigit(newText.charAt(0))) {
                    isolatedTypo = true;
                }
            }
            break;

        default:
            break;
        }

        // Marks whose word contains the edit offset are dropped so the stale highlight disappears;
        // the node is rechecked later.
        if (isolatedTypo) {
            TextLocation[] locations =
                textNodeToLocations.get(textNode);

            if (locations != null) {
                int offset = textEvent.getOffset();
                int count = locations.length;

                int kept = 0;

                for (int i = 0; i < count; i += 2) {
                    TextLocation start = locations[i];
                    TextLocation end = locations[i+1];

                    // Pairs with a mark already removed elsewhere are discarded as well.
                    if (start.isRemoved() || end.isRemoved()) {
                        start.remove();
                        end.remove();
                        locations[i+1] = null;
                        locations[i] = null;
                        continue;
                    }

                    int beginOffset = start.getOffset(); // inclusive
                    int endOffset = end.getOffset();     // inclusive

                    // For a mark at 4..7, an insertion at any offset from 3 to 7 drops it, which
                    // covers typing right before or right after the word. A deletion or
                    // replacement must fall within 4..7.
                    if (couldInsert) {
                        // Also forget markers starting right after the
                        // insertion point.
                        if (offset >= beginOffset-1 &&
                            offset <= endOffset) {
                            start.remove();
                            end.remove();
                            locations[i+1] = null;
                            locations[i] = null;
                            continue;
                        }
                    } else {
                        if (offset >= beginOffset &&
                            offset <= endOffset) {
                            start.remove();
                            end.remove();
                            locations[i+1] = null;
                            locations[i] = null;
                            continue;
                        }
                    }

                    kept += 2;
                }

                // Same compaction as in executeCommand, except that the shorter array is put back
                // into the map.
                if (kept != count) {
                    if (kept == 0) {
                        textNodeToLocations.remove(textNode);
                    } else {
                        TextLocation[] remaining =
                            new TextLocation[kept];
                        int i2 = 0;

                        for (int i = 0; i < count; i += 2) {
                            TextLocation start = locations[i];

                            if (start != null) {
                                TextLocation end = locations[i+1];

                                remaining[i2++] = start;
                                remaining[i2++] = end;
                            }
                        }

                        textNodeToLocations.put(textNode, remaining);
                    }
                }
            }
        }

        // ----------

        if (!textNodeToUnchecked.containsKey(textNode) &&
            !hasSkippedAncestor(textNode.getParentElement())) {
            // A node already queued keeps its earlier language. A node under a skipped element is
            // never queued.
            String language =
                lookupLang(textNode.getParentElement());
            textNodeToUnchecked.put(textNode, new Unchecked(textNode, language));
        }

        // After an isolated typo no new check is scheduled here. The node waits for a later
        // trigger such as editCompleted or contextChanged, so a half-typed word is not flagged.
        if (!editSequence && !isolatedTypo) {
            // Check now unless a word is being typed.
            scheduleCheck();
        }
    }

    /**
     * A processing instruction whose target changed may start or stop qualifying. Forgetting and
     * re-collecting it applies the target filter again, together with its marks.
     */
    public void processingInstructionChanged(ProcessingInstructionEvent pie,
                                             int listener)
    {
        if (fixingErrors) {
            return;
        }

        if (this.checkedProcessingInstructions == null) {
            return;
        }

        ProcessingInstruction pi = pie.getProcessingInstructionSource();
        Element parent = pi.getParentElement();

        if (!hasSkippedAncestor(parent)) {
            String ancestorLang = lookupLang(parent);

            uncollectTextNode(pi);
            collectTextNode(pi, ancestorLang);
        }

        if (!editSequence && textNodeToUnchecked.size() > 0) {
            // Check text nodes that have been collected.
            scheduleCheck();
        }
    }

    /**
     * A closing document detaches the checker completely, releasing marks, listeners and the spell
     * checker.
     */
    public void eventHappened(DocumentEvent event, int listener)
    {
        if (event instanceof ClosingDocumentEvent) {
            setDocument(null);
        }
    }

    /**
     * Forgets every node below the element, descending through nested elements via uncollectNode.
     */
    private void uncollectTextNodes(Element element)
    {
        Node child = element.getFirstChild();

        while (child != null) {
            uncollectNode(child);
            child = child.getNextSibling();
        }
    }

    private void uncollectNode(Node node)
    {
        switch (node.getType()) {
        case TEXT:
        case COMMENT:
        case PROCESSING_INSTRUCTION:
            uncollectTextNode((TextNode) node);
            break;
        case ELEMENT:
            uncollectTextNodes((Element) node);
            break;
        default:
            break;
        }
    }

    /**
     * Drops the node from the queue and removes all its marks inside a single bracket per node.
     */
    private void uncollectTextNode(TextNode textNode)
    {
        // Remove references to the node that is about to be forgotten.
        textNodeToUnchecked.remove(textNode);
        TextLocation[] locations = textNodeToLocations.remove(textNode);

        if (locations != null) {
            markManager.beginMark();

            for (TextLocation location : locations) {
                markManager.remove(location.getId());
            }

            markManager.endMark();
        }
    }

    /**
     * Tests the element itself and then each ancestor. It returns false for a null element or when
     * no matcher is configured.
     */
    private boolean hasSkippedAncestor(Element element)
    {
        if (this.skippedElements != null) {
            while (element != null) {
                if (this.skippedElements.match(element)) {
                    return true;
                }

                element = element.getParentElement();
            }
        }

        return false;
    }

    /**
     * Tries the configured language attributes through AttributeUtil, then falls back to
     * defaultLanguage. The result is null when neither gives a value.
     */
    private String lookupLang(Element element)
    {
        String language = null;

        if (this.languageAttributes != null) {
            language = AttributeUtil.lookupAttribute(element,
                                                     this.languageAttributes,
                                                     null);
        }

        if (language == null) {
            language = this.defaultLanguage;
        }

        return language;
    }

    /**
     * Queues checkable nodes below the element. A skipped element stops the descent at itself. The
     * first configured language attribute present on the element overrides the inherited language,
     * so list order is priority: with [xml:lang, lang] and only lang="de" present, its content
     * gets "de".
     */
    private void collectTextNodes(Element element, String ancestorLang)
    {
        if (this.skippedElements != null &&
            this.skippedElements.match(element)) {
            return;
        }

        if (this.languageAttributes != null) {
            for (Name attrName : this.languageAttributes) {
                String attrValue = element.getAttribute(attrName);

                if (attrValue != null) {
                    ancestorLang = attrValue;
                    break;
                }
            }
        }

        Node child = element.getFirstChild();

        while (child != null) {
            collectNode(child, ancestorLang);
            child = child.getNextSibling();
        }
    }

    /**
     * Node types other than text, comment, processing instruction and element are ignored.
     */
    private void collectNode(Node node, String ancestorLang)
    {
        switch (node.getType()) {
        case TEXT:
        case COMMENT:
        case PROCESSING_INSTRUCTION:
            collectTextNode((TextNode) node, ancestorLang);
            break;
        case ELEMENT:
            collectTextNodes((Element) node, ancestorLang);
            break;
        default:
            break;
        }
    }

    /**
     * The put replaces any pending entry, so the latest language wins.
     */
    private void collectTextNode(TextNode textNode, String ancestorLang)
    {
        if ((textNode.getType() == Node.Type.COMMENT && !this.checkComments) ||
            (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION &&
             (this.checkedProcessingInstructions == null ||
              !this.checkedProcessingInstructions.containsKey(
                  ((ProcessingInstruction) textNode).getTarget())))) {
            return;
        }

        textNodeToUnchecked.put(textNode,
                                new Unchecked(textNode, ancestorLang));
    }

    // ----------
    // Text nodes checking.
    // ----------

    public void contextChanged(ContextChangeEvent contextChangeEvent)
    {
        // Schedules nodes that textChanged left pending after an isolated typo.
        if (fixingErrors) {
            return;
        }

        if (!editSequence && textNodeToUnchecked.size() > 0) {
            scheduleCheck();
        }
    }

    public void performingUndoAction(UndoEvent undoEvent)
    {
        // Read only by scheduleCheck, which turns auto-correction off for checks scheduled while
        // an undo is running.
        undoingAction = true;
        // Don't attempt to fix spelling in this state.
    }

    public void undoActionPerformed(UndoEvent undoEvent)
    {
        undoingAction = false;
    }

    /**
     * Initial size of the reusable array. toArray allocates a larger array when more nodes are
     * pending.
     */
    private static int MAX_UNCHECKED = 10;

    private Unchecked[] unchecked10 = new Unchecked[MAX_UNCHECKED];
    /**
     * Shared input buffer for the checker. It is reset to null after each use so it does not hold
     * on to a node's text.
     */
    private SimpleCharSequence charSeq = new SimpleCharSequence();

    /**
     * Posts at most one check at a time. autocorrect is captured when scheduling, so a check
     * scheduled during an undo never auto-replaces, even if it runs after the undo has finished.
     */
    private void scheduleCheck()
    {
        if (!checkScheduled) {
            checkScheduled = true;

            final boolean autocorrect = !undoingAction;

            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        // Re-testing the flag lets cancelCheck turn an already posted Runnable
                        // into a no-op.
                        if (checkScheduled) {
                            checkScheduled = false;

                            checkTextNodes(autocorrect);
                        }
                    }
                }
            );
        }
    }

    private void cancelCheck()
    {
        checkScheduled = false;
    }

    /**
     * Drains the queue in language order. For each node it removes the old marks, selects a
     * dictionary when the language changes and runs the checker. Code 0 ends a node, code 1 offers
     * an auto-replacement, codes 2 and 3 mark a misspelling. All edits and marks share one bracket
     * each.
     */
    private void checkTextNodes(boolean autocorrect)
    {
        int count = textNodeToUnchecked.size();

        if (count == 0) {
            return;
        }

        // Fills unchecked10 when it is large enough, otherwise a new array; only the first count
        // entries are meaningful.
        Unchecked[] unchecked = 
            textNodeToUnchecked.values().toArray(unchecked10);

        // Cleared before checking. Because fixingErrors is set, replacements made below do not
        // queue their nodes again.
        textNodeToUnchecked.clear();

        if (count > 1) {
            // Sorts only the first count entries, since the array may be longer.
            Arrays.sort(unchecked, 0, count);
        }

        boolean markBegun = false, editBegun = false;
        fixingErrors = true;

        TextNode textNode;

        String lastSelectedLanguage = SpellCheckEnv.getLastSelectedLanguage();
        String previousLanguage = null;
        String language = null;
        boolean languageMismatch = true;

        for (int i = 0; i < count; ++i) {
            Unchecked u = unchecked[i];
            textNode = u.textNode;

            // Old marks are removed even when the node ends up unchecked for lack of a dictionary,
            // so such a node is left with no marks.
            TextLocation[] markers = textNodeToLocations.remove(textNode);

            if (markers != null) {
                if (!markBegun) {
                    markBegun = true;
                    markManager.beginMark();
                }

                for (TextLocation marker : markers) {
                    markManager.remove(marker.getId());
                }
            }

            language = u.language;

            if (language == null) {
                // A node without a language uses the language last selected in the environment,
                // read once before the loop.
                language = lastSelectedLanguage;
            }

            // The dictionary is selected again only when the language changes. If selection fails,
            // every following node of that same language is skipped until a different language
            // comes up.
            if (previousLanguage == null ||
                !previousLanguage.equals(language)) {
                previousLanguage = language;
                languageMismatch = true;

                if (previousLanguage != null &&
                    SpellCheckEnv.selectLanguage(spellCheck, previousLanguage)) {
                    languageMismatch = false;
                }
            }

            // Fill the text buffer of the CharSequence with the contents
            // of textNode.

            if (!languageMismatch) {
                // Node offset at which the current input starts. Checker positions are relative to
                // it and change after each replacement.
                int offset = 0;
                boolean editable = textNode.isEditable();

                char[] textChars = textNode.getTextChars();
                charSeq.initialize(textChars, 0, textChars.length);
                spellCheck.setInput(charSeq);

                while (true) {
                    switch (spellCheck.checkNext()) {
                    case 0:
                        // End of text: stop checking this textNode.
                        break;

                    case 1:
                        // Word which may have an automatic replacement.
                        if (autocorrect) {
                            String word = spellCheck.getWord();
                            int wordOffset = offset + spellCheck.getPosition();

                            String replacement = spellCheck.getReplacement(word);
                            if (replacement != null && !replacement.equals(word)) {
                                // Auto-replacement needs both an auto-correcting check and an
                                // editable node; otherwise the word is passed over.
                                if (editable) {
                                    if (!markBegun) {
                                        markBegun = true;
                                        markManager.beginMark();
                                    }

                                    if (!editBegun) {
                                        editBegun = true;
                                        document.beginEdit();
                                    }

                                    // Runs under fixingErrors, so textChanged ignores this edit.
                                    textNode.replaceText(wordOffset, word.length(),
                                                         replacement);

                                    // Resume checking after the replacement.
                                    textChars = textNode.getTextChars();
                                    offset = wordOffset + replacement.length();
                                    charSeq.initialize(textChars, offset, textChars.length-offset);
                                    spellCheck.setInput(charSeq);
                                }
                            }
                        }

                        // continue keeps checking this node; only code 0 reaches the break after
                        // the switch.
                        continue;

                    case 2: // Misspelled words.
                    case 3:
                        {
                            String misspelled = spellCheck.getWord();
                            int wordOffset = offset + spellCheck.getPosition();

                            // Mark misspelled text with a pair of
                            // TextLocations.
                            if (!markBegun) {
                                markBegun = true;
                                markManager.beginMark();
                            }

                            // A base-36 counter keeps mark IDs distinct while attached: 35 gives
                            // "z", 36 gives "10". setDocument resets it to 0 on detach.
                            String suffix = Integer.toString(markCounter++, 36);

                            // The start mark sits at the word's offset and the end mark at offset
                            // plus word length: a 4-letter word at 12 gives 12 and 16.
                            TextLocation start =
                                markManager.set("misspelled."+suffix,
                                                textNode, wordOffset);
                            TextLocation end =
                                markManager.set("misspelled2."+suffix,
                                                textNode, wordOffset+misspelled.length());

                            addTextLocations(textNode, start, end);
                        }

                        continue;

                    default:
                        continue;
                    }

                    break;
                }
            }
        }

        charSeq.initialize(null, 0, 0); // Release the text buffer.

        // The static describeUndo is used because no view is at hand. As in executeCommand, the
        // edit closes before the mark bracket.
        if (editBegun) {
            document.endEdit();

            UndoManager.describeUndo(document, Msg.msg("fixSpelling"));
        }

        if (markBegun) {
            markManager.endMark();
        }

        fixingErrors = false;
    }

    // Appends a start/end pair of misspelling marks to those of textNode.
    private void addTextLocations(TextNode textNode,
                                  TextLocation start, TextLocation end)
    {
        // Grows the array by copying it into one two entries longer. The length stays even and
        // pairs stay in the order they were found.
        TextLocation[] locations = textNodeToLocations.get(textNode);

        if (locations == null) {
            locations = new TextLocation[2];
            locations[0] = start;
            locations[1] = end;
        } else {
            int count = locations.length;

            TextLocation[] more = new TextLocation[count+2];
            System.arraycopy(locations, 0, more, 0, count);

            locations = more;

            locations[count] = start;
            locations[count+1] = end;
        }

        textNodeToLocations.put(textNode, locations);
    }
}
