/*
 * Builds a Swing panel that runs an interactive search, or search and replace, over the document
 * shown in a DocumentView. The form, the wrap toggle and five buttons all send action commands to
 * actionPerformed, and F2 to F6 send the same commands while focus is inside the panel. A session
 * starts with start(), which validates the form and builds a SearchReplaceText. It then stays open
 * while skip, skipElement and replace step from match to match, and it ends through setDone(true),
 * which clears all per-session state. findAgain and the search entry points work outside a session
 * and first close any open one.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SearchReplacePane extends JPanel implements ActionListener {
    /**
     * Longest editor selection, in characters, that is copied into the searched field; zero or
     * less turns the copy off.
     */
    protected int textSelectionMaxLength;

    /**
     * Index 0 is the "F9" icon every button shows while idle; indices 1 to 5 are labelled F2 to F6
     * and line up with the keys registered for stop, skip, skipElement, replace and replaceAll.
     */
    protected TextIcon[] functionKeyIcons = new TextIcon[6];
    protected SearchReplaceForm searchReplaceForm;
    protected JCheckBox wrapSearchToggle;
    protected JButton startButton;
    protected JButton skipButton;
    protected JButton skipElementButton;
    protected JButton replaceButton;
    protected JButton replaceAllButton;

    /**
     * True while no session is open; skip, skipElement and replace return at once when it is set.
     */
    protected boolean done = true;
    /**
     * Set by start() and reset to null by every setDone call, so these five fields are only valid
     * during a session.
     */
    protected SearchReplaceForm.Info searchReplaceInfo;
    protected Matcher matcher;
    protected SearchReplaceText searchReplaceText;
    protected TextOffset selectionMark;
    protected TextOffset selectionDot;

    protected DocumentView docView;

    /**
     * With sideBySide the form spans six rows of column 0 and the toggle plus five buttons fill
     * rows 0 to 5 of column 1; otherwise everything is stacked in column 0, rows 0 to 6.
     */
    public SearchReplacePane(boolean sideBySide) {
        super(new GridBagLayout());
        this.registerKeyBoardActions();
        this.createFunctionKeyIcons();

        // One constraints object is reused and changed between adds; GridBagLayout copies the
        // constraints on each add, so later changes do not affect components already added.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;

        searchReplaceForm = new SearchReplaceForm();
        searchReplaceForm.setActionCommand("start");
        searchReplaceForm.addActionListener(this);

        c.gridx = 0;
        c.gridy = 0;
        if (sideBySide) {
            c.gridheight = 6;
        }
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(searchReplaceForm, c);

        String s = Msg.msg("SRP.wrapSearch");
        wrapSearchToggle = new JCheckBox(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(wrapSearchToggle, s);

        if (sideBySide) {
            c.gridx = 1;
            c.gridy = 0;
            c.gridheight = 1;
        } else {
            ++c.gridy;
        }
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.0;
        c.weighty = 0.e0;
        if (sideBySide) {
            c.insets.top = 2;
            c.insets.left = 7;
        } else {
            c.insets.left = 2;
        }
        c.insets.right = 2;
        add(wrapSearchToggle, c);

        s = Msg.msg("SRP.start");
        startButton = new JButton(s);
        startButton.setActionCommand("start");
        startButton.addActionListener(this);

        ++c.gridy;
        c.insets.top = 1;
        add(startButton, c);

        configureButton(startButton);

        s = Msg.msg("SRP.skip");
        skipButton = new JButton(s);
        skipButton.setActionCommand("skip");
        skipButton.addActionListener(this);

        ++c.gridy;
        add(skipButton, c);

        configureButton(skipButton);

        s = Msg.msg("SRP.skipElement");
        skipElementButton = new JButton(s);
        skipElementButton.setActionCommand("skipElement");
        skipElementButton.addActionListener(this);

        ++c.gridy;
        add(skipElementButton, c);

        configureButton(skipElementButton);

        s = Msg.msg("SRP.doReplace");
        replaceButton = new JButton(s);
        replaceButton.setActionCommand("replace");
        replaceButton.addActionListener(this);

        ++c.gridy;
        add(replaceButton, c);

        configureButton(replaceButton);

        s = Msg.msg("SRP.replaceAll");
        replaceAllButton = new JButton(s);
        replaceAllButton.setActionCommand("replaceAll");
        replaceAllButton.addActionListener(this);

        ++c.gridy;
        c.insets.bottom = 2;
        add(replaceAllButton, c);

        configureButton(replaceAllButton);

        // setDone must run after every button exists, because it sets the text, icon and enabled
        // state of all of them.
        searchReplaceForm.setInfo(defaultInfo());
        setDone(true);
    }

    protected void registerKeyBoardActions() {
        // Actually, the order in which the following keystrokes are
        // registered does not matter.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
        // F2 always sends "stop"; while idle this reaches cancel(), which does nothing when done
        // is already set.
        this.registerKeyboardAction(this, "stop", ks,
                                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
        this.registerKeyboardAction(this, "skip", ks,
                                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);
        this.registerKeyboardAction(this, "skipElement", ks,
                                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
        this.registerKeyboardAction(this, "replace", ks,
                                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
        this.registerKeyboardAction(this, "replaceAll", ks,
                                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    protected void createFunctionKeyIcons() {
        Font defFont = this.getFont();
        // Bold, two points smaller than the panel font, but never below 10 points.
        Font font = new Font(defFont.getFamily(),
                             Font.BOLD, Math.max(10, defFont.getSize()-2));

        Color bk = this.getBackground();
        Color fg = bk.darker().darker();
        // Background darkened twice, with blue raised to at least 0xc0 for a bluish label colour.
        Color fg2 = new Color(fg.getRed(),
                              fg.getGreen(),
                              Math.max(0xc0, fg.getBlue()));

        int i = 0;

        // Built with no colours, unlike the F2 to F6 icons, which get fg2 and fade to the
        // background when their button is disabled.
        TextIcon ti = new TextIcon("F9", font, null, null, this);
        functionKeyIcons[i++] = ti;

        // i starts at 1 here, so "F" + (1+i) yields F2 for slot 1 through F6 for slot 5.
        for( ; i < functionKeyIcons.length; ++i) {
            ti = new TextIcon("F" + (1+i), font, fg2, null, this);
            ti.setDisabledForeground(bk);
            functionKeyIcons[i] = ti;
        }
    }

    protected SearchReplaceForm.Info defaultInfo() {
        SearchReplaceForm.Info info = new SearchReplaceForm.Info();
        info.searched = "";
        info.replacement = null;
        info.ignoreCase = true;
        info.wholeWord = false;
        info.regularExpression = false;
        info.smartMode = true;
        info.backwards = false;
        return info;
    }

    protected void configureButton(JButton button) {
        button.setIcon(functionKeyIcons[0]);
        DialogUtil.setIconic(button);
        button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * Ends or opens a session: it drops the info, matcher, search object and saved selection
     * either way, then rewires the start button between "start" and "stop".
     */
    protected void setDone(boolean done) {
        this.done = done;

        searchReplaceInfo = null;
        matcher = null;
        searchReplaceText = null;
        selectionMark = null;
        selectionDot = null;

        String s;
        String actionCommand;

        if( done ) {
            s = Msg.msg("SRP.start");
            actionCommand = "start";
        } else {
            s = Msg.msg("SRP.stop");
            actionCommand = "stop";
        }

        startButton.setText(s);
        startButton.setActionCommand(actionCommand);

        // Only during a session do the buttons show their F-key labels; while idle all share the
        // index 0 icon.
        if( done ) {
            startButton.setIcon(functionKeyIcons[0]);
            skipButton.setIcon(functionKeyIcons[0]);
            skipElementButton.setIcon(functionKeyIcons[0]);
            replaceButton.setIcon(functionKeyIcons[0]);
            replaceAllButton.setIcon(functionKeyIcons[0]);
        } else {
            startButton.setIcon(functionKeyIcons[1]);
            skipButton.setIcon(functionKeyIcons[2]);
            skipElementButton.setIcon(functionKeyIcons[3]);
            replaceButton.setIcon(functionKeyIcons[4]);
            replaceAllButton.setIcon(functionKeyIcons[5]);
        }

        // Search options can be edited only while idle, and the skip buttons work only during a
        // session.
        searchReplaceForm.setEnabled(done);
        wrapSearchToggle.setEnabled(done);
        skipButton.setEnabled(!done);
        skipElementButton.setEnabled(!done);

        // Both replace buttons are always turned off here; start() turns them back on only when
        // the form gave a replacement.
        replaceButton.setEnabled(false);
        replaceAllButton.setEnabled(false);
    }

    public void setUseTextSelection(int maxLength) {
        textSelectionMaxLength = maxLength;
    }

    public int getUseTextSelection() {
        return textSelectionMaxLength;
    }

    /**
     * Copies the editor selection into the searched field when it is non-empty and no longer than
     * the limit. With a limit of 40, a selection "Foo" and ignore case set, the field becomes
     * "foo". Returns whether the copy happened.
     */
    protected boolean useTextSelection() {
        boolean used = false;

        if (textSelectionMaxLength > 0 && docView != null) {
            String selection = docView.getSelectedChars();

            if (selection != null) {
                int len = selection.length();

                if (len > 0 && len <= textSelectionMaxLength) {
                    // Never use uppercase searched text.
                    if (searchReplaceForm.isIgnoreCase()) {
                        selection = selection.toLowerCase();
                    }

                    searchReplaceForm.setSearchedText(selection);
                    used = true;
                }
            }
        }

        return used;
    }

    public JTextField getSearchedField() {
        return searchReplaceForm.getSearchedField();
    }

    /**
     * Ends any open session before switching views, because the session objects belong to the old
     * view.
     */
    public void setDocumentView(DocumentView docView) {
        if (!done) {
            setDone(true);
        }

        this.docView = docView;

        boolean enable = (docView != null && docView.getDocument() != null);

        // The form and start button are toggled together only when the start button's state
        // differs from the new one.
        if (startButton.isEnabled() != enable) {
            searchReplaceForm.setEnabled(enable);
            startButton.setEnabled(enable);
        }
    }

    public DocumentView getDocumentView() {
        return docView;
    }

    /**
     * Prepares the form for a plain search in the given direction and puts focus on the searched
     * field; the search itself waits for the start command.
     */
    public void search(boolean backwards) {
        if (docView == null || docView.getDocument() == null) {
            return;
        }

        if (!done) {
            setDone(true);
        }

        searchReplaceForm.setReplacing(false);
        searchReplaceForm.setBackwards(backwards);
        this.useTextSelection();

        JTextField searchedField = searchReplaceForm.getSearchedField();
        searchedField.selectAll();
        searchedField.requestFocus();
    }

    public void searchReplace(boolean backwards) {
        if (docView == null || docView.getDocument() == null) {
            return;
        }

        if (!done) {
            setDone(true);
        }

        searchReplaceForm.setReplacing(true);
        searchReplaceForm.setBackwards(backwards);
        searchReplaceForm.getReplacementField().selectAll();
        // The selection is collapsed only when it was actually copied into the searched field.
        boolean useSelection = this.useTextSelection();

        if (useSelection) {
            // Collapsing is queued on the event thread, so it runs after this method has finished
            // setting up the form and focus.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        clearTextSelection(backwards);
                    }
                });
        }

        JTextField searchedField = searchReplaceForm.getSearchedField();
        searchedField.selectAll();
        searchedField.requestFocus();
    }

    /**
     * Replaces the selection with a caret at one of its ends: at the start when searching
     * forwards, at the end when searching backwards. Returns quietly if the view, mark manager,
     * dot or mark is missing.
     */
    private void clearTextSelection(boolean backwards) {
        if (docView == null) {
            return;
        }

        MarkManager mm = docView.getMarkManager();

        if (mm == null) {
            return;
        }

        TextLocation dotLoc = mm.getDot();

        if (dotLoc == null) {
            return;
        }

        TextLocation markLoc = mm.getMark();

        if (markLoc == null) {
            return;
        }

        // End of the text selection.
        TextLocation startLoc;

        TextNode markNode = markLoc.getTextNode();
        int markOffset = markLoc.getOffset();

        TextNode dotNode = dotLoc.getTextNode();
        int dotOffset = dotLoc.getOffset();

        startLoc = dotLoc;

        // In one text node the larger offset is the end: mark at 3 and dot at 8 give the dot as
        // end.
        if (markNode == dotNode) {
            if (markOffset <= dotOffset) {
                startLoc = dotLoc;
            } else {
                startLoc = markLoc;
            }
        } else {
            // Across nodes, the dot is the end only when dotNode is found by traversing the text
            // nodes after markNode.
            Traversal.TextNodeMatcher matcher = new Traversal.TextNodeMatcher();
            matcher.searchedNode = dotNode;

            if (Traversal.traverseAfter(markNode, matcher) != null) {
                // dotNode after markNode.
                startLoc = dotLoc;
            } else {
                startLoc = markLoc;
            }
        }

        // Searching forwards starts from the beginning of the selection.
        if (!backwards) {
            if (startLoc == dotLoc) {
                startLoc = markLoc;
            } else {
                startLoc = dotLoc;
            }
        }

        dotNode = startLoc.getTextNode();
        dotOffset = startLoc.getOffset();

        // Removing MARK and moving DOT are bracketed by beginMark and endMark as one mark change.
        mm.beginMark();
        mm.remove("MARK");
        mm.set("DOT", dotNode, dotOffset, true);
        mm.endMark();
    }

    /**
     * Finds one match from form settings without opening a session. It uses local info, matcher
     * and search objects, forces replacement to null and leaves the session fields untouched.
     */
    public void findAgain(boolean backwards) {
        if (docView == null || docView.getDocument() == null) {
            return;
        }

        if (!done) {
            setDone(true);
        }

        this.useTextSelection();

        Object objects[] = this.getSearchReplaceInfo();

        if (objects == null) {
            return;
        }

        SearchReplaceForm.Info info = (SearchReplaceForm.Info) objects[0];
        Matcher matcher = (Matcher) objects[1];

        info.backwards = backwards;
        info.replacement = null;

        SearchReplaceText srt;
        srt = SearchUtil.createSearchReplaceText(docView, true, info,
                                                 matcher);

        if (srt == null) {
            return;
        }

        TextOffset offsets[] = this.findNext(srt, info, matcher);

        if (offsets == null) {
            ShowStatus.
                showStatus(Msg.msg("SRP.searchedTextNotFound",
                                   ShowStatus.shorten(info.searched, 20)));
        } else {
            ShowStatus.showStatus("");

            int iBegin, iEnd;

            // Searching backwards puts the dot (caret) at offsets[0] and the mark at offsets[1];
            // forwards does the reverse.
            if (info.backwards) {
                iBegin = 1;
                iEnd = 0;
            } else {
                iBegin = 0;
                iEnd = 1;
            }

            TextOffset mark = offsets[iBegin];
            TextOffset dot = offsets[iEnd];

            // The position is read before the match is selected and added to the history only
            // afterwards, so the history records where the caret was before the jump.
            NavigationHistory.Location loc =
                NavigationHistory.locationFromMarks(docView.getMarkManager());

            docView.selectShowText(mark.text, mark.offset,
                                   dot.text, dot.offset);

            NavigationHistory.add(loc);
        }
    }

    /**
     * Runs srt.search(). If nothing is found and wrap is on, it asks the user, then searches once
     * more with a fresh object built with false as second argument. Returns the two bounds of the
     * match, or null.
     */
    protected TextOffset[] findNext(SearchReplaceText srt,
                                    SearchReplaceForm.Info info,
                                    Matcher matcher) {
        TextOffset offsets[] = srt.search();

        if (offsets == null && wrapSearchToggle.isSelected()) {
            String message;
            message = Msg.msg("SRP.searchedTextNotFound",
                              ShowStatus.shorten(info.searched, 20));

            if (info.backwards) {
                message += "\n" +
                    Msg.msg("SRP.confirmWrapSearchFromEnd");
            } else {
                message += "\n" +
                    Msg.msg("SRP.confirmWrapSearchFromBegin");
            }

            if (Alert.confirm(docView.getPanel(), message)) {
                SearchReplaceText wrappedSrt =
                    SearchUtil.createSearchReplaceText(docView, false, info,
                                                       matcher);

                if (wrappedSrt != null) {
                    // Only the session's own search object is swapped for the wrapped one, so
                    // later skips continue from it; findAgain passes a local object and leaves the
                    // field unchanged.
                    if (srt == searchReplaceText) {
                        searchReplaceText = wrappedSrt;
                    }

                    offsets = wrappedSrt.search();
                }
            }
        }

        return offsets;
    }

    public void cancel() {
        if (!done) {
            setDone(true);
        }
    }

    /**
     * Reads the form and returns {info, matcher}, where matcher is null unless regular expressions
     * are on. Returns null after flagging the field, for an empty search text or a pattern
     * createMatcher rejects. Histories are updated only on success.
     */
    protected Object[] getSearchReplaceInfo() {
        SearchReplaceForm.Info info = searchReplaceForm.getInfo();

        if (info.searched.length() == 0) {
            DialogUtil.badField(searchReplaceForm.getSearchedField());
            Alert.showError(docView.getPanel(), Msg.msg("SRP.noSearchedText"));
            return null;
        }

        Matcher matcher = null;

        if (info.regularExpression) {
            matcher =
                SearchUtil.createMatcher(info.searched, info.ignoreCase,
                                         docView.getPanel());

            if (matcher == null) {
                DialogUtil.badField(searchReplaceForm.getSearchedField());
                return null;
            }
        }

        searchReplaceForm.addToSearchHistory(info.searched);
        searchReplaceForm.addToReplaceHistory(info.replacement);

        return new Object[] {
            info, matcher
        };
    }

    /**
     * Dispatches buttons, the form and F-key commands by action command; any other command is
     * ignored.
     */
    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();

        if( "start".equals(actionCommand) ) {
            start();
        } else if( "stop".equals(actionCommand) ) {
            stop();
        } else if( "skip".equals(actionCommand) ) {
            skip();
        } else if( "skipElement".equals(actionCommand) ) {
            skipElement();
        } else if( "replace".equals(actionCommand) ) {
            replace();
        } else if( "replaceAll".equals(actionCommand) ) {
            replaceAll();
        } else if( "cancel".equals(actionCommand) ) {
            this.cancel();
        }
    }

    /**
     * setDone(false) runs first, so the buttons switch to session mode and stale state is cleared,
     * then setDone(true) undoes that on any failure. Returns whether a first match was selected.
     */
    protected boolean start() {
        this.setDone(false);

        Object objects[] = this.getSearchReplaceInfo();

        if( objects == null ) {
            this.setDone(true);
            return false;
        }

        searchReplaceInfo = (SearchReplaceForm.Info) objects[0];
        matcher = (Matcher) objects[1];

        // Replace buttons open only when the form supplied a replacement; a null replacement makes
        // the session search-only.
        if( searchReplaceInfo.replacement != null ) {
            replaceButton.setEnabled(true);
            replaceAllButton.setEnabled(true);
        }

        searchReplaceText = SearchUtil.
            createSearchReplaceText(docView, true, searchReplaceInfo, matcher);

        if( searchReplaceText == null ) {
            this.setDone(true);
            return false;
        }

        TextOffset offsets[] =
            this.findNext(searchReplaceText, searchReplaceInfo, matcher);

        if( offsets == null ) {
            this.searchFailed();
            return false;
        } else {
            NavigationHistory.Location loc =
                NavigationHistory.locationFromMarks(docView.getMarkManager());

            this.searchSuccessful(offsets);

            NavigationHistory.add(loc);
            return true;
        }
    }

    /**
     * Reads the searched text before setDone(true) clears searchReplaceInfo, so this order must
     * stay.
     */
    protected void searchFailed() {
        ShowStatus.
            showStatus(Msg.msg("SRP.searchedTextNotFound",
                               ShowStatus.shorten(searchReplaceInfo.searched, 20)));
        this.setDone(true);
    }

    /**
     * Keeps copies of the match bounds in selectionMark and selectionDot, then selects and shows
     * the match with the caret at the end the search moves toward.
     */
    protected void searchSuccessful(TextOffset offsets[]) {
        ShowStatus.showStatus("");

        int iBegin, iEnd;

        if( searchReplaceInfo.backwards ) {
            iBegin = 1;
            iEnd = 0;
        } else {
            iBegin = 0;
            iEnd = 1;
        }

        selectionMark = offsets[iBegin].copy();
        selectionDot = offsets[iEnd].copy();

        docView.selectShowText(selectionMark.text, selectionMark.offset,
                               selectionDot.text, selectionDot.offset);
    }

    protected void stop() {
        this.cancel();
    }

    protected void skip() {
        if( done ) return;

        TextOffset offsets[] =
            this.findNext(searchReplaceText, searchReplaceInfo, matcher);

        if( offsets == null ) {
            this.searchFailed();
        } else {
            this.searchSuccessful(offsets);
        }
    }

    /**
     * Asks the search object to skip the current element instead of calling findNext, so reaching
     * the end here never prompts to wrap.
     */
    protected void skipElement() {
        if( done ) return;

        TextOffset offsets[] = searchReplaceText.skipElement();

        if( offsets == null ) {
            this.searchFailed();
        } else {
            this.searchSuccessful(offsets);
        }
    }

    /**
     * Replaces the current match, then moves on to the next one. When none remains, the session
     * ends with the last replaced range selected and the replacement count shown.
     */
    protected void replace() {
        if( done ) return;

        // Just in case.
        selectionMark = null;
        selectionDot = null;

        // Returns null when nothing was replaced, and then no undo label is set.
        TextRange lastReplaced = searchReplaceText.replace();

        if( lastReplaced != null ) {
            docView.describeUndo(Msg.msg("SRP.searchReplaceText"));
        }

        TextOffset offsets[] =
            this.findNext(searchReplaceText, searchReplaceInfo, matcher);

        if (offsets != null) {
            this.searchSuccessful(offsets);
        } else {
            // The message is built before setDone(true) because that call nulls searchReplaceText
            // and searchReplaceInfo, which the count and searched text come from.
            String message;
            message = Msg.msg("SRP.replacedText",
                              new Integer(searchReplaceText.getReplacementCount()),
                              ShowStatus.shorten(searchReplaceInfo.searched, 20));
            this.setDone(true);

            if (lastReplaced != null) {
                // The range is selected as offset to offset + count in one text node: offset 10
                // with count 4 selects 10 to 14.
                docView.selectShowText(lastReplaced.text, lastReplaced.offset,
                                       lastReplaced.text,
                                       lastReplaced.offset + lastReplaced.count);
            }

            ShowStatus.showStatus(message);
        }
    }

    /**
     * Replaces every remaining match at once and always ends the session, selecting the last range
     * in the returned array, if there is one.
     */
    protected void replaceAll() {
        if( done ) return;

        // Just in case.
        selectionMark = null;
        selectionDot = null;

        TextRange lastReplaceds[] = searchReplaceText.replaceAll();

        if( lastReplaceds.length > 0 ) {
            docView.describeUndo(Msg.msg("SRP.searchReplaceAllText"));
        }

        // As in replace(), the count and searched text must be read before setDone clears the
        // session objects.
        String message = Msg.msg("SRP.replacedText",
                                  new Integer(searchReplaceText.getReplacementCount()),
                                  ShowStatus.shorten(searchReplaceInfo.searched, 20));
        this.setDone(true);

        if( lastReplaceds.length > 0 ) {
            TextRange tr = lastReplaceds[lastReplaceds.length - 1];

            docView.selectShowText(tr.text, tr.offset,
                                   tr.text, tr.offset+tr.count);
        }

        ShowStatus.showStatus(message);
    }
}
