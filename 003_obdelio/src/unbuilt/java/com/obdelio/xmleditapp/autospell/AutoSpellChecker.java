/*
 * Keeps a live spell check of an XML document. Text nodes that need checking are queued and then
 * checked later on the Swing event thread, and each misspelled word is marked by a pair of named
 * marks that the view draws as a highlight. Attaching through setDocument collects every eligible
 * text node under the root. After that, document, caret and undo events re-queue changed nodes and
 * schedule one deferred check. A check selects a dictionary per language, applies the checker's
 * auto-corrections as a single undoable batch edit, and records start and end marks for each node.
 * A popup menu on a highlighted word can fix or unmark every equal word in the same language.
 */
package com.obdelio.xmleditapp.autospell;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementMatcher;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.DocumentUtil;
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
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.spell.SimpleCharSequence;
import com.obdelio.xmledit.spell.SpellCheckOptions;
import com.obdelio.xmledit.spell.SpellCheckerFactory;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Registered as document, caret-context and undo listener only while attached. Every listener
 * returns early while fixingErrors is set, so the edits and marks this class makes itself never
 * re-queue text.
 */
final class AutoSpellChecker
    implements DocumentListener, ContextChangeListener, UndoListener, Constants
{
    // AutoSpellChecker //////////////////////////////////////////////////////

    private Document document;
    /**
     * Taken from the document's "MARK_MANAGER" property. It owns the marks that delimit misspelled
     * words, and the class cannot attach without it.
     */
    private MarkManager markManager;
    /**
     * One checker shared by automatic checks and popup menus. Its language is switched with
     * SpellCheckerFactory.selectLanguage before each use.
     */
    private SpellChecker spellCheck;

    /**
     * Attribute whose value names an element's language. When null, every node falls back to
     * defaultLanguage.
     */
    private Name languageAttribute;
    private String defaultLanguage;
    private boolean checkComments;
    /**
     * Keys are processing-instruction targets. Only instructions whose target is a key are
     * checked, and a null table means none are.
     */
    private LinearHashtable checkedProcessingInstructions;
    /**
     * An element matching this matcher is excluded from checking, and so is everything below it.
     */
    private ElementMatcher skippedElements;

    /**
     * Queue of text nodes waiting for the next check, mapped to Unchecked records that carry their
     * language. Keys compare by identity, and putting a node again replaces its record, so a node
     * is queued at most once.
     */
    private IdentityHashMap textNodeToUnchecked;

    /**
     * Maps each text node to its marks, stored as start and end pairs: index 2k is the start of
     * the k-th bad word and 2k+1 is its end. Array length is therefore always even, and a node
     * with no marks has no entry.
     */
    private IdentityHashMap textNodeToLocations;

    /**
     * True while this class edits the document or sets marks itself. The listeners then skip the
     * resulting events.
     */
    private boolean fixingErrors;
    /**
     * True between the start and completion of a batch edit made by someone else. While it is set,
     * checks are queued but not scheduled.
     */
    private boolean batchEditing;
    /**
     * Read when a check is scheduled. A check scheduled during an undo runs without
     * auto-correction.
     */
    private boolean undoingAction;

    /**
     * Grows with each mark pair so that mark names stay distinct. It is reset to zero only on
     * detach, after all marks are removed.
     */
    private int markCounter;
    /**
     * Coalesces requests, so at most one deferred check is pending. Clearing it makes a pending
     * Runnable do nothing.
     */
    private boolean checkScheduled;

    /**
     * Detaches from any current document first, then attaches to the given one. A null argument
     * only detaches, and so does any failure to attach.
     */
    public void setDocument(Document document)
    {
        if(this.document != null) {
            cancelCheck();

            markManager.removeContextChangeListener(this);
            // Must run before textNodeToLocations is nulled below, because it reads that map.
            removeAllMarks();

            UndoManager undoManager = (UndoManager)
              this.document.getProperty("UNDO_MANAGER");
            if(undoManager != null)
                undoManager.removeUndoListener(this);

            this.document.removeDocumentListener(this);
            // Saves the personal dictionaries that any learn action has flagged for saving.
            SpellCheckerFactory.savePersonalDictionaries();

            fixingErrors = false;
            batchEditing = false;
            undoingAction = false;
            markCounter = 0;

            textNodeToLocations = null;
            textNodeToUnchecked = null;

            initOptions(null);

            this.document = null;
            markManager = null;
            spellCheck = null;
        }

        // On either early return below, document stays null, so the instance remains detached and
        // its maps stay null.
        if(document != null) {
            markManager = (MarkManager)
              document.getProperty("MARK_MANAGER");

            // The MarkManager counts only if it is already registered as a listener of this
            // document; otherwise it is treated as absent.
            if(markManager != null &&
               document.indexOfDocumentListener(markManager, false) < 0) {
                // MarkManager not (yet) registered.
                markManager = null;
            }

            if(markManager == null) {
                System.err.println("AutoSpellChecker cannot be activated for '" +
                                   document.getLocation() +
                                   "': no MarkManager (yet) or MarkManager not (yet)" +
                                   " registered as a DocumentListener");
                return;
            }

            spellCheck = SpellCheckerFactory.createSpellChecker();

            if(spellCheck == null) {
                markManager = null;

                System.err.println("AutoSpellChecker cannot be activated for '" +
                                   document.getLocation() +
                                   "': cannot create a SpellChecker:" +
                                   " no dictionaries at all?");
                return;
            }

            // Must precede collecting, because collectTextNodes and lookupLang read the language
            // and skip options it sets.
            initOptions(document);

            textNodeToUnchecked = new IdentityHashMap();
            textNodeToLocations = new IdentityHashMap();

            this.document = document;
            document.addDocumentListener(this, false);
            markManager.addContextChangeListener(this);

            UndoManager undoManager = (UndoManager)
                document.getProperty("UNDO_MANAGER");
            if(undoManager != null)
                undoManager.addUndoListener(this);

            // Queues every eligible text node of the whole tree, starting with the root's own
            // language.
            Element root = document.getRootElement();
            collectTextNodes(root, lookupLang(root));

            if(textNodeToUnchecked.size() > 0)
                scheduleCheck();
        }
    }

    /**
     * With a null document, or a document that has no "SPELL_CHECK_OPTIONS" property, every option
     * is cleared: no language attribute, no default language, no comments, no processing
     * instructions and no skipped elements.
     */
    private void initOptions(Document document)
    {
        languageAttribute = null;
        defaultLanguage = null;
        checkComments = false;
        checkedProcessingInstructions = null;
        skippedElements = null;

        if(document != null) {
            SpellCheckOptions options = (SpellCheckOptions)
                document.getProperty("SPELL_CHECK_OPTIONS");

            if(options != null) {
                languageAttribute = options.languageAttribute;
                defaultLanguage = options.defaultLanguage;
                checkComments = options.checkComments;
                checkedProcessingInstructions =
                    options.checkedProcessingInstructions;
                skippedElements = options.skippedElements;
            }
        }
    }

    /**
     * Removes every mark by id, in one batch so the mark manager sees a single change. The node
     * map itself is left untouched.
     */
    private void removeAllMarks()
    {
        if(textNodeToLocations.size() == 0)
            return;

        markManager.beginBatchMarking();

        // Remove all highlighted marks.
        for(Iterator i = textNodeToLocations.values().iterator();
            i.hasNext(); ) {
            TextLocation[] textLocations = (TextLocation[]) i.next();
            for(int j = 0; j < textLocations.length; ++j) {
                TextLocation textLocation = textLocations[j];
                markManager.remove(textLocation.getId());
            }
        }

        markManager.endBatchMarking();
    }

    public Document getDocument()
    {
        return document;
    }

    // Popup menu ////////////////////////////////////////////////////////////

    public boolean canPopupMenu(DocumentView view, int x, int y)
    {
        // True only when the point lies on a misspelled-word highlight.
        return (getMisspelledText(view, x, y) != null);
    }

    /**
     * Reused by every call to getMisspelledText, so each returned range is overwritten by the next
     * call.
     */
    private TextRange textRange = new TextRange();

    /**
     * Finds the first misspelled-word highlight under the point and turns its two marks into a
     * node, offset and length. For example, marks at 4 and 9 give offset 4 and count 5.
     */
    private TextRange getMisspelledText(DocumentView view, int x, int y)
    {
        Highlight[] highlights = view.getAllHighlights();
        for(int i = 0; i < highlights.length; ++i) {
            Highlight highlight = highlights[i];
            if(highlight instanceof MisspelledTextHighlight) {
                Rectangle bounds = highlight.getBounds();
                // Cheap bounds test first; the exact shape test via contains runs only inside the
                // rectangle.
                if(x >= bounds.x && x < (bounds.x + bounds.width) &&
                   y >= bounds.y && y < (bounds.y + bounds.height) &&
                   highlight.contains(x, y)) {
                    MisspelledTextHighlight misspelledTextHighlight =
                        (MisspelledTextHighlight) highlight;

                    TextLocation textLocation =
                        misspelledTextHighlight.getTextLocation();
                    TextLocation textLocation2 =
                        misspelledTextHighlight.getTextLocation2();

                    textRange.text = textLocation.getTextNode();
                    textRange.offset = textLocation.getOffset();
                    textRange.count = textLocation2.getOffset() -
                        textRange.offset;
                    return textRange;
                }
            }
        }

        return null;
    }

    /**
     * Holds one popup menu's word and language. It serves every item of that menu, and the action
     * string tells the items apart.
     */
    private final class PopupMenuCommand implements Command
    {
        private String badWord;
        private boolean canReplace;
        private String misspelledTextLang;
        private String replacement;

        public PopupMenuCommand(TextRange textRange, String misspelledTextLang)
        {
            // Copies the word now, because textRange is a shared buffer that later lookups
            // overwrite.
            badWord = new String(textRange.text.getTextChars(),
                                 textRange.offset, textRange.count);
            canReplace = textRange.text.isEditable();
            this.misspelledTextLang = misspelledTextLang;
        }

        /**
         * Enables an item. Ignore and learn items are always enabled. Replace and auto-correct
         * items need text after the prefix and an editable node.
         */
        public boolean prepareCommand(Gadget gadget, String action, int x, int y)
        {
            replacement = null;

            String prefix;
            if(action.startsWith("replace")) {
                prefix = "replace";
            } else if(action.startsWith("autoCorrect")) {
                prefix = "autoCorrect";
            } else {
                return true;
            }

            // For "replace house" the prefix is 7 characters long, so substring(8) yields "house".
            // A bare "replace", used for the no-suggestions item, leaves replacement null and
            // disables the item.
            if(action.length() > prefix.length() + 1)
                replacement = action.substring(prefix.length() + 1);
            return (replacement != null && canReplace);
        }

        /**
         * First records ignore, learn or auto-correct in the checker. Then it walks every mark in
         * nodes of the same language: an occurrence of the word is replaced if a replacement is
         * set, and its marks are removed either way.
         */
        public Object executeCommand(Gadget gadget, String action, int x, int y)
        {
            DocumentView view = (DocumentView) gadget;

            try {
                if("ignore".equals(action)) {
                    spellCheck.learnWord(badWord, "<temporary>");
                } else if("learn".equals(action)) {
                    // With a personal dictionary path the word is learned permanently and flagged
                    // for saving. Otherwise it is learned only in the temporary dictionary.
                    if(SpellCheckerFactory.getPersonalDictionaryPath() != null) {
                        // Learn in the personal dictionary.
                        spellCheck.learnWord(badWord, "<personal>");
                        SpellCheckerFactory.mustSavePersonalDictionaries(spellCheck);
                    } else {
                        spellCheck.learnWord(badWord, "<temporary>");
                    }
                } else if(action.startsWith("autoCorrect")) {
                    spellCheck.learnAutoReplacement(badWord, replacement, "<temporary>");
                }
            } catch(SpellException e) {
                reportSpellException(view, e);
                return Command.EXECUTION_FAILED;
            }

            // Set before any edit or mark removal, so the listeners ignore the events that the
            // replacements raise.
            fixingErrors = true;

            boolean markingStarted = false;
            boolean editingStarted = false;

            // A replacement equal to the word would change nothing, so only its marks are removed.
            if(replacement != null && replacement.equals(badWord))
                replacement = null;

            for(Iterator i = textNodeToLocations.entrySet().iterator();
                i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();

                TextNode textNode = (TextNode) entry.getKey();
                Element parent = textNode.getParentElement();

                // Words are matched only within nodes that resolve to the same language as the
                // clicked word, because the word may be valid in another language.
                if(!MiscUtil.eq(lookupLang(parent), misspelledTextLang))
                    continue;

                TextLocation[] textLocations =
                    (TextLocation[]) entry.getValue();
                int nTextLocations = textLocations.length;
                int remain = 0;

                // Steps through the pairs. A pair is kept, counted by remain, when its text
                // differs from the word. A matching pair is removed and its slots nulled for the
                // compaction below.
                for(int j = 0; j < nTextLocations; j += 2) {
                    TextLocation textLocation = textLocations[j];
                    TextLocation textLocation2 = textLocations[j + 1];

                    int locationOffset = textLocation.getOffset();
                    int locationCount = textLocation2.getOffset() -
                        locationOffset;

                    // Reads the word from the node's current text, so occurrences already replaced
                    // or changed no longer match.
                    String word = new String(textNode.getTextChars(),
                                             locationOffset,
                                             locationCount);

                    if(!word.equals(badWord)) {
                        remain += 2;
                        continue;
                    }

                    if(!markingStarted) {
                        markingStarted = true;
                        markManager.beginBatchMarking();
                    }

                    if(replacement != null) {
                        if(!editingStarted) {
                            editingStarted = true;
                            document.beginBatchEditing();
                        }

                        textNode.replaceText(locationOffset, locationCount,
                                             replacement);
                    }

                    textLocation.remove();
                    textLocation2.remove();

                    textLocations[j + 1] = null;
                    textLocations[j] = null;
                }

                // If nothing was removed, the array stays as it is. If every pair was removed, the
                // entry is dropped, so nodes with no marks never keep an entry. Otherwise the
                // surviving pairs are copied in order into an array of size remain.
                if(remain != nTextLocations) {
                    if(remain == 0) {
                        i.remove();
                    } else {
                        TextLocation[] newTextLocations =
                            new TextLocation[remain];
                        int k = 0;
                        for(int j = 0; j < nTextLocations; j += 2) {
                            TextLocation textLocation = textLocations[j];
                            if(textLocation != null) {
                                TextLocation textLocation2 =
                                    textLocations[j + 1];

                                newTextLocations[k++] = textLocation;
                                newTextLocations[k++] = textLocation2;
                            }
                        }

                        entry.setValue(newTextLocations);
                    }
                }
            }

            // Each begin has its matching end, and the batch edit is closed first so it becomes a
            // single undo step labelled as a spelling fix.
            if(editingStarted) {
                document.endBatchEditing();
                view.describeUndo(Msg.msg("fixSpelling"));
            }

            if(markingStarted)
                markManager.endBatchMarking();

            fixingErrors = false;

            // Nodes queued while fixingErrors was set are not affected. This only resumes checks
            // that were already pending.
            if(textNodeToUnchecked.size() > 0)
                scheduleCheck();

            return null;
        }
    };

    /**
     * Re-checks the whole text node to get the suggestions for the word at the clicked offset,
     * then shows a menu. The menu has up to six replace items, a separator, ignore and learn, and
     * an auto-correct submenu whenever there are suggestions.
     */
    public void popupMenu(DocumentView view, int x, int y)
    {
        TextRange textRange = getMisspelledText(view, x, y);
        if(textRange == null) // Cannot happen.
            return;

        Element parent = textRange.text.getParentElement();

        String misspelledTextLang = lookupLang(parent);

        // Fall back to the last selected language.
        String lang = misspelledTextLang;
        // A node with no language of its own, and no default language, uses the language the user
        // selected last.
        if(lang == null)
            lang = SpellCheckerFactory.getLastSelectedLanguage();
        if(lang == null) {
            // No default dictionary selected at all.
            return;
        }

        boolean failed = true;
        try {
            if(SpellCheckerFactory.selectLanguage(spellCheck, lang))
                failed = false;
        } catch(IOException e) {
            reportSpellException(view, e);
            return;
        } catch(SpellException e) {
            reportSpellException(view, e);
            return;
        }

        if(failed) {
            // No dictionary available for this language.
            return;
        }

        String[] suggestions = null;

        char[] text = textRange.text.getTextChars();
        // The sequence starts at node offset 0, so checker positions equal node offsets and can be
        // compared with textRange.offset.
        charSeq.initialize(text, 0, text.length);
        spellCheck.setInput(charSeq);

        checkLoop:
        while(true) {
            int status = 0;
            try {
                status = spellCheck.checkNext();
            } catch(SpellException e) {
                reportSpellException(view, e);
                charSeq.initialize(null, 0, 0);
                return;
            }

            switch(status) {
            case 0: // Checking done.
                break checkLoop;

            case 2: // Misspelled word.
            case 3:
                // Only the misspelled word that starts at the clicked offset supplies suggestions.
                // Earlier bad words are skipped, and the loop ends once the checker reports that
                // checking is done.
                if(spellCheck.getPosition() != textRange.offset)
                    break;

                try {
                    suggestions = spellCheck.getSuggestions().toArray();
                } catch(SpellException e) {
                    reportSpellException(view, e);
                    charSeq.initialize(null, 0, 0);
                    return;
                }
                break checkLoop;
            }
        }

        // Releases the node's text so the shared sequence does not keep it.
        charSeq.initialize(null, 0, 0);

        // Present a menu to the user.
        PopupMenuCommand command =
            new PopupMenuCommand(textRange, misspelledTextLang);
        MenuSpec menu;

        int nSuggestions, nItems;

        // Nine suggestions, for example, give six shown and 6 + 4 = 10 items: six replaces, the
        // separator, ignore, learn and the submenu. With no suggestions there are 4: the disabled
        // "no suggestions" item, the separator, ignore and learn.
        if(suggestions != null && suggestions.length != 0) {
            nSuggestions = Math.min(6, suggestions.length);
            nItems = nSuggestions + 4;
        } else {
            nSuggestions = 0;
            nItems = 4;
        }

        MenuItemSpec[] items = new MenuItemSpec[nItems];
        int k = 0;

        if(nSuggestions != 0) {
            for(int j = 0; j < nSuggestions; ++j) {
                String suggestion = suggestions[j];
                items[k++] = new MenuItemSpec(
                    suggestion, null, command, "replace " + suggestion);
            }
        } else {
            items[k++] = new MenuItemSpec(
                Msg.msg("noSuggestions"), null, command, "replace");
        }

        items[k++] = new MenuItemSpec();
        items[k++] = new MenuItemSpec(
            Msg.msg("ignore"), null, command, "ignore");
        items[k++] = new MenuItemSpec(
            Msg.msg("learn"), null, command, "learn");

        if(nSuggestions > 0) {
            MenuItemSpec[] autoCorrectItems =
                new MenuItemSpec[nSuggestions];
            for(int j = 0; j < nSuggestions; ++j) {
                String suggestion = suggestions[j];
                autoCorrectItems[j] = new MenuItemSpec(
                    suggestion, null, command, "autoCorrect " + suggestion);
            }

            items[k++] = new MenuSpec(Msg.msg("autoCorrect"),
                                      autoCorrectItems);
        }

        menu = new MenuSpec(null, items);

        view.showMenu(menu, x, y);
    }

    private void reportSpellException(DocumentView view, Exception e)
    {
        Alert.showError(view.getPanel(),
            Msg.msg("spellCheckerFailure", MiscUtil.reason(e)));
    }

    // DocumentListener //////////////////////////////////////////////////////

    public void batchEditingStarted(BatchEditingEvent e, int phase)
    {
        // Batch edits this class starts itself do not set the flag; otherwise checkTextNodes would
        // block its own later scheduling.
        if(fixingErrors)
            return;

        batchEditing = true;
    }

    public void batchEditingCompleted(BatchEditingEvent e, int phase)
    {
        // Checks queued during another party's batch edit are scheduled here in one go.
        if(fixingErrors)
            return;

        batchEditing = false;

        if(textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    public void elementStructureChanged(ElementStructureEvent e, int phase)
    {
        if(fixingErrors)
            return;

        // Drops the removed subtree's queue entries and marks, then queues the inserted subtree
        // unless it sits under a skipped element.
        Node oldChild = e.getOldChild();
        if(oldChild != null)
            uncollectNode(oldChild);

        Node newChild = e.getNewChild();
        if(newChild != null) {
            Element parent;

            // An inserted element is its own language and skip context, while another node uses
            // its parent's.
            if(newChild instanceof Element) {
                parent = (Element) newChild;
            } else {
                parent = newChild.getParentElement();
            }

            if(!hasSkippedAncestor(parent))
                collectNode(newChild, lookupLang(parent));
        }

        if(!batchEditing && textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    public void elementAttributeChanged(ElementAttributeEvent e, int phase)
    {
        if(fixingErrors)
            return;

        // Names are compared by reference. Only a change of the language attribute matters, and it
        // re-queues every text node under the element with the new language, which replaces any
        // queued record.
        if(languageAttribute != null && e.getName() == languageAttribute) {
            Element elem = e.getElementSource();
            if(!hasSkippedAncestor(elem))
                collectTextNodes(elem, lookupLang(elem));

            if(!batchEditing && textNodeToUnchecked.size() > 0)
                scheduleCheck();
        }
    }

    public void textChanged(TextEvent e, int phase)
    {
        if(fixingErrors)
            return;

        TextNode textNode = e.getTextSource();

        // The same eligibility rule as collectTextNode, so a comment or instruction that is not
        // checked is never queued by an edit.
        if((textNode instanceof Comment && !checkComments) ||
           (textNode instanceof ProcessingInstruction &&
            (checkedProcessingInstructions == null ||
             !checkedProcessingInstructions.containsKey(
                 ((ProcessingInstruction) textNode).getTarget())))) {
            return;
        }

        // Typing, replacing or deleting a single letter or digit inside a word leaves the check to
        // a later trigger, such as a caret move or the end of a batch. Only the marks touching the
        // edit are dropped, so a stale highlight disappears at once.
        boolean recheck = true;
        boolean insertion = false;

        switch(e.getId()) {
        case 0: // Insertion.
            insertion = true;

            String newString = e.getNewString();
            if(newString.length() == 1 &&
               Character.isLetterOrDigit(newString.charAt(0))) {
                recheck = false;
            }
            break;

        case 1: // Replacement.
            String oldString = e.getOldString();
            newString = e.getNewString();

            if(oldString.length() == 1 &&
               Character.isLetterOrDigit(oldString.charAt(0)) &&
               newString.length() == 1 &&
               Character.isLetterOrDigit(newString.charAt(0))) {
                recheck = false;
            }
            break;

        case 2: // Deletion.
            oldString = e.getOldString();
            if(oldString.length() == 1 &&
               Character.isLetterOrDigit(oldString.charAt(0))) {
                recheck = false;
            }
            break;
        }

        if(!recheck) {
            TextLocation[] textLocations =
                (TextLocation[]) textNodeToLocations.get(textNode);

            if(textLocations != null) {
                int offset = e.getOffset();
                int nTextLocations = textLocations.length;
                int remain = 0;

                for(int j = 0; j < nTextLocations; j += 2) {
                    TextLocation textLocation = textLocations[j];
                    TextLocation textLocation2 = textLocations[j + 1];

                    // A pair where either mark has already been deleted, for example with its
                    // text, is discarded entirely.
                    if(textLocation.isRemoved() ||
                       textLocation2.isRemoved()) {
                        // One of the marks has already been removed.
                        textLocation.remove();
                        textLocation2.remove();

                        textLocations[j + 1] = null;
                        textLocations[j] = null;
                        continue;
                    }

                    int offset2 = textLocation.getOffset();
                    int offset3 = textLocation2.getOffset();

                    if(insertion) {
                        // Insertion also drops a mark when the offset lies one position before its
                        // start. With a word marked at 4 to 9, inserting at 3 through 9 removes
                        // it, while inserting at 2 or 10 keeps it.
                        if(offset >= (offset2 - 1) && offset <= offset3) {
                            textLocation.remove();
                            textLocation2.remove();

                            textLocations[j + 1] = null;
                            textLocations[j] = null;
                        } else {
                            remain += 2;
                        }
                    } else {
                        // Replacements and deletions drop a mark only when the offset lies within
                        // start to end inclusive.
                        if(offset >= offset2 && offset <= offset3) {
                            textLocation.remove();
                            textLocation2.remove();

                            textLocations[j + 1] = null;
                            textLocations[j] = null;
                        } else {
                            remain += 2;
                        }
                    }
                }

                // The same compaction as in executeCommand: leave the array alone, drop the entry,
                // or keep the surviving pairs in order.
                if(remain != nTextLocations) {
                    if(remain == 0) {
                        textNodeToLocations.remove(textNode);
                    } else {
                        TextLocation[] newTextLocations =
                            new TextLocation[remain];
                        int k = 0;
                        for(int j = 0; j < nTextLocations; j += 2) {
                            TextLocation textLocation = textLocations[j];
                            if(textLocation != null) {
                                TextLocation textLocation2 =
                                    textLocations[j + 1];

                                newTextLocations[k++] = textLocation;
                                newTextLocations[k++] = textLocation2;
                            }
                        }

                        textNodeToLocations.put(textNode, newTextLocations);
                    }
                }
            }
        }

        // The node is queued even when the check is deferred, so the next check includes it. A
        // node already queued keeps its existing language record.
        if(!textNodeToUnchecked.containsKey(textNode) &&
           !hasSkippedAncestor(textNode.getParentElement())) {
            String lang = lookupLang(textNode.getParentElement());
            textNodeToUnchecked.put(textNode, new Unchecked(textNode, lang));
        }

        // Single-character word edits schedule nothing. Inside a batch edit, batchEditingCompleted
        // schedules the check instead.
        if(!batchEditing && recheck)
            scheduleCheck();
    }

    public void processingInstructionChanged(ProcessingInstructionEvent e,
                                             int phase)
    {
        if(fixingErrors)
            return;

        // Without any checked targets no instruction is ever queued, so changes are ignored.
        if(checkedProcessingInstructions != null) {
            ProcessingInstruction pi = e.getProcessingInstructionSource();
            Element parent = pi.getParentElement();

            if(!hasSkippedAncestor(parent)) {
                // Removes the old entry and marks first. collectTextNode then queues the node
                // again only if its current target is still checked.
                uncollectTextNode(pi);
                collectTextNode(pi, lookupLang(parent));
            }

            if(!batchEditing && textNodeToUnchecked.size() > 0)
                scheduleCheck();
        }
    }

    public void customEventHappened(DocumentEvent e, int phase)
    {
        // Other custom event ids are ignored.
        int id = e.getId();

        // Detach from the document.
        if(id == 202)
            setDocument(null);
    }

    // Collection of text nodes //////////////////////////////////////////////

    private void uncollectTextNodes(Element elem)
    {
        // Walks the subtree recursively. Every text node below loses its queue entry and its
        // marks.
        for(Node node = elem.getFirstChild(); node != null;
            node = node.getNextSibling()) {
            uncollectNode(node);
        }
    }

    private void uncollectNode(Node node)
    {
        if(node instanceof Element) {
            uncollectTextNodes((Element) node);
        } else if(node instanceof TextNode) {
            uncollectTextNode((TextNode) node);
        }
    }

    private void uncollectTextNode(TextNode textNode)
    {
        // Both maps are cleared for the node, so a removed node is neither checked later nor left
        // holding marks.
        textNodeToUnchecked.remove(textNode);
        TextLocation[] textLocations =
            (TextLocation[]) textNodeToLocations.remove(textNode);

        if(textLocations != null) {
            markManager.beginBatchMarking();
            for(int j = 0; j < textLocations.length; ++j)
                markManager.remove(textLocations[j].getId());
            markManager.endBatchMarking();
        }
    }

    private boolean hasSkippedAncestor(Element elem)
    {
        // The element itself counts as its own ancestor. The walk stops at the first match or when
        // it passes the root.
        if(skippedElements != null) {
            while(elem != null) {
                if(skippedElements.match(elem))
                    return true;

                elem = elem.getParentElement();
            }

            return false;
        }

        return false;
    }

    private String lookupLang(Element parent)
    {
        String lang = null;
        // Uses the attribute value found for the element, if any, and falls back to
        // defaultLanguage, which may also be null.
        if(languageAttribute != null && parent != null)
            lang = parent.lookupAttribute(languageAttribute, null);
        if(lang == null)
            lang = defaultLanguage;

        return lang;
    }

    private void collectTextNodes(Element elem, String lang)
    {
        // A skipped element hides its whole subtree. Nothing below it is queued.
        if(skippedElements != null && skippedElements.match(elem))
            return;

        // An element's own language attribute overrides the one inherited from above, and is
        // passed down to its children.
        if(languageAttribute != null) {
            String lang2 = elem.getAttribute(languageAttribute);
            if(lang2 != null)
                lang = lang2;
        }

        for(Node node = elem.getFirstChild(); node != null;
            node = node.getNextSibling()) {
            collectNode(node, lang);
        }
    }

    private void collectNode(Node node, String lang)
    {
        if(node instanceof Element) {
            collectTextNodes((Element) node, lang);
        } else if(node instanceof TextNode) {
            collectTextNode((TextNode) node, lang);
        }
    }

    private void collectTextNode(TextNode textNode, String lang)
    {
        // Comments are queued only when comments are checked. Processing instructions are queued
        // only when their target is listed. Other text nodes are always queued.
        if((textNode instanceof Comment && !checkComments) ||
           (textNode instanceof ProcessingInstruction &&
            (checkedProcessingInstructions == null ||
             !checkedProcessingInstructions.containsKey(
                 ((ProcessingInstruction) textNode).getTarget())))) {
            return;
        }

        textNodeToUnchecked.put(textNode, new Unchecked(textNode, lang));
    }

    // ContextChangeListener /////////////////////////////////////////////////

    public void contextChanged(ContextChangeEvent e)
    {
        // Events raised by this class's own edits do not count as caret moves.
        if(fixingErrors)
            return;

        // Any kind of caret movement.
        // The idea: check the words being moved away from.
        if(!batchEditing && textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    // UndoListener //////////////////////////////////////////////////////////

    public void performingUndoAction(UndoEvent e)
    {
        // Clears only at the end of the undo, so any check scheduled in between runs without
        // auto-correction.
        undoingAction = true;
    }

    public void undoActionPerformed(UndoEvent e)
    {
        undoingAction = false;
    }

    // Auto check ////////////////////////////////////////////////////////////

    private void scheduleCheck()
    {
        // At most one Runnable is pending at a time, and repeated requests before it runs are
        // folded into it.
        if(!checkScheduled) {
            checkScheduled = true;

            // Captured when scheduling, not when running, so the state at the moment of the
            // triggering event decides whether auto-correction applies.
            final boolean autoCorrect = !undoingAction;

            // Defers the check so that a burst of events produces one pass over the queue on the
            // event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(checkScheduled) {
                        checkScheduled = false;
                        checkTextNodes(autoCorrect);
                    }
                }
            });
        }
    }

    private void cancelCheck()
    {
        // Makes a pending Runnable a no-op. This matters on detach, because the maps it would use
        // are nulled.
        checkScheduled = false;
    }

    /**
     * Queue record of a text node and its language. Records order by language, so a check can
     * group nodes that share a dictionary.
     */
    private static final class Unchecked implements Comparable
    {
        public TextNode textNode;
        public String language;

        public Unchecked(TextNode textNode, String language)
        {
            this.textNode = textNode;
            this.language = language;
        }

        public int compareTo(Object v)
        {
            String lang = language;
            // A null language compares as "???", so all records without a language sort next to
            // each other.
            if(lang == null)
                lang = "???";
            Unchecked u = (Unchecked) v;
            String lang2 = u.language;
            if(lang2 == null)
                lang2 = "???";

            return lang.compareTo(lang2);
        }
    }

    /**
     * Reused buffer. toArray fills it when at most ten nodes are queued and allocates a new array
     * otherwise, so only the first nTextNodes slots are valid.
     */
    private Unchecked[] unchecked10 = new Unchecked[10];

    /**
     * Shared view over the text being checked. It is cleared after each use so that it does not
     * keep the text.
     */
    private SimpleCharSequence charSeq = new SimpleCharSequence();

    private void checkTextNodes(boolean autoCorrect)
    {
        int nTextNodes = textNodeToUnchecked.size();
        if(nTextNodes == 0)
            return;

        // The queue is emptied up front, so nodes queued while this check runs wait for the next
        // one.
        Unchecked[] uncheckedArray = (Unchecked[])
            textNodeToUnchecked.values().toArray(unchecked10);
        textNodeToUnchecked.clear();

        // Sorting by language means selectLanguage runs once per run of equal languages instead of
        // once per node.
        if(nTextNodes > 1)
            Arrays.sort(uncheckedArray, 0, nTextNodes);

        // Every edit and mark change made by this check is ignored by this class's own listeners.
        fixingErrors = true;

        boolean markingStarted = false;
        boolean editingStarted = false;

        String currentLang = null;
        boolean spellCheckerOK = false;
        String lastSelectedLang = SpellCheckerFactory.getLastSelectedLanguage();

        for(int i = 0; i < nTextNodes; ++i) {
            Unchecked unchecked = uncheckedArray[i];

            TextNode textNode = unchecked.textNode;

            // The old marks are removed whatever the outcome. A node in a language with no
            // dictionary therefore ends up unmarked until it is edited again.
            TextLocation[] oldTextLocations = (TextLocation[])
                textNodeToLocations.remove(textNode);
            if(oldTextLocations != null) {
                if(!markingStarted) {
                    markingStarted = true;
                    markManager.beginBatchMarking();
                }

                // Remove highlighted marks left over by a previous check.
                for(int j = 0; j < oldTextLocations.length; ++j) {
                    TextLocation textLocation = oldTextLocations[j];
                    markManager.remove(textLocation.getId());
                }
            }

            // A null language falls back to the language selected last, read once when the check
            // starts.
            String lang = unchecked.language;
            if(lang == null)
                lang = lastSelectedLang;

            // Switches dictionaries only when the language changes from the previous node. A
            // failed selection, including one that throws, skips every following node of that
            // language.
            if(currentLang == null || !currentLang.equals(lang)) {
                currentLang = lang;
                spellCheckerOK = false;

                try {
                    if(currentLang != null) {
                        if(SpellCheckerFactory.selectLanguage(spellCheck, currentLang))
                            spellCheckerOK = true;
                    }
                } catch(SpellException e) {
                } catch(IOException e) {
                }
            }

            if(!spellCheckerOK)
                continue;

            boolean editable = textNode.isEditable();
            char[] text = textNode.getTextChars();

            // offset is where charSeq starts in the node's text. It moves forward after each
            // auto-correction, so the checker's positions are translated back to node offsets.
            int offset = 0; /// Position of charSeq in text.
            charSeq.initialize(text, 0, text.length);
            spellCheck.setInput(charSeq);

            checkLoop:
            while(true) {
                int status = 0;
                try {
                    // An exception leaves status at 0, which ends checking of this node.
                    status = spellCheck.checkNext();
                } catch(SpellException e) {
                }

                switch(status) {
                case 0: // Checking done.
                    // Next text node.
                    break checkLoop;

                case 1: // Auto-corrected word.
                    // Without auto-correction, or in a read-only node, the word is left as it is
                    // and is not marked either.
                    if(autoCorrect) {
                        String badWord = spellCheck.getWord();
                        int badOffset = offset + spellCheck.getPosition();

                        String suggestion = null;
                        try {
                            suggestion = spellCheck.getReplacement(badWord);
                        } catch(SpellException e) {
                        }

                        if(suggestion != null && !suggestion.equals(badWord)) {
                            // Editable and has a new suggestion.
                            if(editable) {
                                if(!markingStarted) {
                                    markingStarted = true;
                                    markManager.beginBatchMarking();
                                }

                                if(!editingStarted) {
                                    editingStarted = true;
                                    document.beginBatchEditing();
                                }

                                // Inside one batch edit, so every correction made in this pass
                                // becomes a single undo step.
                                textNode.replaceText(
                                    badOffset, badWord.length(), suggestion);

                                // Restarts checking just after the replacement, on the node's new
                                // text. For example, with offset 0, a three-letter word at 10
                                // corrected to four letters gives offset 14, and a later word at
                                // position 2 then lies at node offset 16.
                                text = textNode.getTextChars();
                                offset = badOffset + suggestion.length();

                                charSeq.initialize(text, offset,
                                                   text.length - offset);
                                spellCheck.setInput(charSeq);
                            }
                        }
                    }
                    break;

                case 2: // Misspelled word.
                case 3:
                    String badWord = spellCheck.getWord();
                    int badOffset = offset + spellCheck.getPosition();

                    if(!markingStarted) {
                        markingStarted = true;
                        markManager.beginBatchMarking();
                    }

                    // Mark the bad word by a highlighted mark.
                    String suffix = Integer.toString(markCounter++, 36);
                    // Mark names share a base-36 suffix from markCounter: counter 35 gives "z" and
                    // 36 gives "10". The start mark and the end mark of one word therefore differ
                    // only in their prefix.
                    TextLocation textLocation = markManager.set(
                        "misspelled." + suffix, textNode, badOffset);
                    TextLocation textLocation2 = markManager.set(
                        "misspelled2." + suffix, textNode,
                        badOffset + badWord.length());

                    // Keeps the start mark before the end mark, preserving the even pair layout of
                    // textNodeToLocations.
                    addTextLocations(textNode, textLocation, textLocation2);

                    break;
                }
            }
        }

        // Release the text held by the SimpleCharSequence.
        charSeq.initialize(null, 0, 0);

        // The edit batch closes before the mark batch, which is the reverse of the order they are
        // usually opened in.
        if(editingStarted) {
            document.endBatchEditing();
            DocumentUtil.describeUndo(document, Msg.msg("fixSpelling"));
        }
        if(markingStarted)
            markManager.endBatchMarking();

        // Cleared only after both batches have ended, so events that their completion raises are
        // ignored as well.
        fixingErrors = false;
    }

    private void addTextLocations(TextNode textNode,
                                  TextLocation textLocation,
                                  TextLocation textLocation2)
    {
        // Appends one pair by copying into a new array two slots longer. An existing array is
        // never resized in place.
        TextLocation[] locations = (TextLocation[])
            textNodeToLocations.get(textNode);
        TextLocation[] newLocations;

        if(locations == null) {
            newLocations = new TextLocation[] {textLocation, textLocation2};
        } else {
            int n = locations.length;
            newLocations = new TextLocation[n + 2];

            System.arraycopy(locations, 0, newLocations, 0, n);
            newLocations[n]     = textLocation;
            newLocations[n + 1] = textLocation2;
        }

        textNodeToLocations.put(textNode, newLocations);
    }
}
