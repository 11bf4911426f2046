/*
 * Runs an interactive search, or search and replace, over the text of a DocumentView from a Swing
 * panel of form, wrap toggle and five buttons, also reachable through the F2 to F6 keys. start
 * validates the form through getSearchReplaceInfo, builds a SearchReplaceText through SearchUtil
 * and asks findNext for the first match, which may offer to wrap around after a confirmation. The
 * fields done, searchReplaceInfo, matcher, searchReplaceText and the selection offsets hold one
 * ongoing search shared by skip, skipElement, replace and replaceAll, and setDone clears them and
 * switches labels, icons and enabled states. search, searchReplace and findAgain are outside entry
 * points that first end any ongoing search; findAgain searches once without entering the ongoing
 * state.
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
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * "Search/Replace" pane. Embeds a SearchReplaceForm.
 */
public class SearchReplacePane
    extends JPanel
    implements ActionListener
{
    // 0 -> neutral icon used when no search is ongoing,
    // 1 -> F2 (stop),
    // 2 -> F3 (skip),
    // 3 -> F4 (skip element),
    // 4 -> F5 (replace),
    // 5 -> F6 (replace all).
    protected TextIcon[] functionKeyIcons = new TextIcon[6];

    protected SearchReplaceForm searchReplaceForm;
    protected JCheckBox wrapSearchToggle;
    protected JButton startButton;
    protected JButton skipButton, skipElementButton;
    protected JButton replaceButton, replaceAllButton;

    // The search has not been started: true; the search is ongoing: false.
    protected boolean done = true;
    // When done is false.
    protected SearchReplaceForm.Info searchReplaceInfo;
    // When done is false.
    protected Matcher matcher;
    // When done is false.
    protected SearchReplaceText searchReplaceText;

    // When done is false.
    protected TextOffset selectionMark, selectionDot;

    /**
     * View being searched; null when there is none, and start stays disabled unless it also has a
     * document.
     */
    protected DocumentView docView;

    /**
     * With sideBySide the form fills column 0 and the six controls stack in column 1; otherwise
     * every component goes in a single column, one row below the previous one.
     */
    public SearchReplacePane(boolean sideBySide) {
        super(new GridBagLayout());

        registerKeyBoardActions();
        createFunctionKeyIcons();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;

        searchReplaceForm = new SearchReplaceForm();
        searchReplaceForm.setActionCommand("start");
        searchReplaceForm.addActionListener(this);

        constraints.gridx = 0;
        constraints.gridy = 0;
        // Six rows, matching the wrap toggle plus the five buttons placed beside the form.
        if (sideBySide) {
            constraints.gridheight = 6;
        }
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        add(searchReplaceForm, DialogUtil.px(constraints));

        String s = Msg.msg("SRP.wrapSearch");

        wrapSearchToggle = new JCheckBox(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(wrapSearchToggle, s);
        wrapSearchToggle.setActionCommand("toggleWrapSearch");
        wrapSearchToggle.addActionListener(this);

        // The same constraints object is reused for every control, so insets and fill set here
        // carry over to the buttons below unless changed again.
        if (sideBySide) {
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.gridheight = 1;
        } else {
            ++constraints.gridy;
        }
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        if (sideBySide) {
            constraints.insets.top = 2;
            constraints.insets.left = 7;
        } else {
            constraints.insets.left = 2;
        }
        constraints.insets.right = 2;
        add(wrapSearchToggle, DialogUtil.px(constraints));

        s = Msg.msg("SRP.start");

        startButton = new JButton(s);
        startButton.setActionCommand("start");
        startButton.addActionListener(this);

        ++constraints.gridy;

        // The one-pixel top inset set here stays in force for all following buttons.
        constraints.insets.top = 1;
        add(startButton, DialogUtil.px(constraints));
        configureButton(startButton);

        // ------------------------------------------------------------

        s = Msg.msg("SRP.skip");

        skipButton = new JButton(s);
        skipButton.setActionCommand("skip");
        skipButton.addActionListener(this);

        ++constraints.gridy;

        add(skipButton, DialogUtil.px(constraints));
        configureButton(skipButton);

        // ------------------------------------------------------------

        s = Msg.msg("SRP.skipElement");

        skipElementButton = new JButton(s);
        skipElementButton.setActionCommand("skipElement");
        skipElementButton.addActionListener(this);

        ++constraints.gridy;

        add(skipElementButton, DialogUtil.px(constraints));
        configureButton(skipElementButton);

        // ------------------------------------------------------------ 

        s = Msg.msg("SRP.doReplace");

        replaceButton = new JButton(s);
        replaceButton.setActionCommand("replace");
        replaceButton.addActionListener(this);

        ++constraints.gridy;

        add(replaceButton, DialogUtil.px(constraints));
        configureButton(replaceButton);

        // ------------------------------------------------------------

        s = Msg.msg("SRP.replaceAll");

        replaceAllButton = new JButton(s);
        replaceAllButton.setActionCommand("replaceAll");
        replaceAllButton.addActionListener(this);

        ++constraints.gridy;

        // Only the last button gets a bottom inset, since the constraints are shared.
        constraints.insets.bottom = 2;
        add(replaceAllButton, DialogUtil.px(constraints));
        configureButton(replaceAllButton);

        // ------------------------------------------------------------

        searchReplaceForm.setInfo(defaultInfo());
        // Puts the pane in its idle state: start label, neutral icons and skip buttons disabled;
        // the start button is enabled or disabled later by setDocumentView.
        setDone(true);
    }

    /**
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while focus is in any child, such as
     * the searched text field. Keys bypass button enablement, so the handlers themselves check
     * done.
     */
    protected void registerKeyBoardActions() {
        registerKeyboardAction(this, "stop",
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "skip",
            KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "skipElement",
            KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "replace",
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "replaceAll",
            KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Icon 0 is the neutral one with null colors; icons 1 to 5 are labeled by the loop with 1+n,
     * so n=1 gives "F2" and n=5 gives "F6", matching the key bindings. The font is monospaced bold
     * and two points smaller than the panel's font.
     */
    protected void createFunctionKeyIcons() {
        Font baseFont = getFont();
        Font font = new Font(Font.MONOSPACED, Font.BOLD, baseFont.getSize()-2);

        Color background = getBackground();
        // Background darkened twice, then its blue component raised to at least 0xC0 (192) while
        // red and green are kept.
        Color color = background.darker().darker();
        // Make sure the blue component is strong enough.
        color = new Color(color.getRed(), color.getGreen(),
                          Math.max(0xC0, color.getBlue()));

        int n = 0;
        TextIcon icon = new TextIcon("F9", font, null, null, this);
        functionKeyIcons[n++] = icon;

        for ( ; n < functionKeyIcons.length; ++n) {
            icon = new TextIcon("F" + (1+n), font, color, null, this);
            // A disabled button's key label is drawn in the background color and so does not stand
            // out.
            icon.setDisabledForeground(background);
            functionKeyIcons[n] = icon;
        }
    }

    /**
     * Initial form values: empty searched text, no replacement (null means search only),
     * case-insensitive, smart mode and forward direction.
     */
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

    /**
     * Buttons show the neutral icon until a search starts, when setDone swaps in the key icons.
     */
    protected void configureButton(JButton button) {
        button.setIcon(functionKeyIcons[0]);
        DialogUtil.setIconic(button);

        button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * The per-search fields are cleared whatever b is, so start calls this with false before
     * filling them in.
     */
    protected void setDone(boolean b) {
        // Update done and related variables first,
        // then modify the presentation.

        done = b;

        searchReplaceInfo = null;
        matcher = null;
        searchReplaceText = null;
        selectionMark = null;
        selectionDot = null;

        String s;
        String actionCommand;
        if (b) {
            s = Msg.msg("SRP.start");
            actionCommand = "start";
        } else {
            s = Msg.msg("SRP.stop");
            actionCommand = "stop";
        }
        startButton.setText(s);
        startButton.setActionCommand(actionCommand);

        if (b) {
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

        // The form and wrap toggle can be edited only while idle, and skip buttons work only
        // during a search. Both replace buttons are always disabled here; start enables them only
        // when a replacement was entered.
        searchReplaceForm.setEnabled(b);
        wrapSearchToggle.setEnabled(b);
        skipButton.setEnabled(!b);
        skipElementButton.setEnabled(!b);
        replaceButton.setEnabled(false);
        replaceAllButton.setEnabled(false);
    }

    /**
     * Longest document selection copied into the searched field; zero or less turns the copying
     * off.
     */
    protected int textSelectionMaxLength;

    public void setUseTextSelection(int maxLength) {
        textSelectionMaxLength = maxLength;
    }

    public int getUseTextSelection() {
        return textSelectionMaxLength;
    }

    // Initialize "Searched Text" field from the current text selection.

    protected boolean useTextSelection() {
        // Returns true only when the field was actually overwritten. A selection that is empty or
        // longer than the limit leaves the field unchanged; with ignore case the text is
        // lowercased, so "Foo" becomes "foo".
        boolean s = false;

        if (textSelectionMaxLength > 0 && docView != null) {
            String chars = docView.getSelectedChars();

            if (chars != null) {
                int n = chars.length();

                if (n > 0 && n <= textSelectionMaxLength) {
                    if (searchReplaceForm.isIgnoreCase()) {
                        chars = chars.toLowerCase();
                    }
                    searchReplaceForm.setSearchedText(chars);
                    s = true;
                }
            }
        }

        return s;
    }

    public JTextField getSearchedField() {
        return searchReplaceForm.getSearchedField();
    }

    /**
     * An ongoing search is ended first because its SearchReplaceText and offsets belong to the
     * previous view.
     */
    public void setDocumentView(DocumentView docView0) {
        if (!done) {
            setDone(true);
        }

        docView = docView0;

        boolean b = (docView != null && docView.getDocument() != null);
        // The form and start button are enabled exactly when the new view has a document; they are
        // touched only when that state changes.
        if (startButton.isEnabled() != b) {
            searchReplaceForm.setEnabled(b);
            startButton.setEnabled(b);
        }
    }

    public DocumentView getDocumentView() {
        return docView;
    }

    /**
     * Prepares the form for a search (without replacement).
     * 
     * @param backwards true iff the search is to be done backwards.
     */
    public void search(boolean backwards) {
        if (docView == null || docView.getDocument() == null) {
            return;
        }

        if (!done) {
            setDone(true);
        }

        // Reconfigures the form for search only, copies the selection if allowed, then selects the
        // whole field so typing replaces it.
        searchReplaceForm.setReplacing(false);
        searchReplaceForm.setBackwards(backwards);

        useTextSelection();

        JTextField searchedField = searchReplaceForm.getSearchedField();
        searchedField.selectAll();
        searchedField.requestFocus();
    }

    /**
     * Prepares the form for a search/replace.
     * 
     * @param backwards true iff the search is to be done backwards.
     */
    public void searchReplace(boolean backwards) {
        if (docView == null || docView.getDocument() == null) {
            return;
        }

        if (!done) {
            setDone(true);
        }

        searchReplaceForm.setReplacing(true);
        searchReplaceForm.setBackwards(backwards);

        JTextField replacementField = searchReplaceForm.getReplacementField();
        // Replacement text is preselected too, so it is overwritten when the user tabs to it.
        replacementField.selectAll();

        // The document selection that supplied the searched text is collapsed later on the event
        // thread, after the focus and field changes below.
        if (useTextSelection()) {
            final boolean backwards0 = backwards;

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clearTextSelection(backwards0);
                }
            });
        }

        JTextField searchedField = searchReplaceForm.getSearchedField();
        searchedField.selectAll();
        searchedField.requestFocus();
    }

    /**
     * Collapses the mark and dot selection to a single caret at one of its two ends, doing nothing
     * when the view, mark manager, dot or mark is missing.
     */
    private void clearTextSelection(boolean backwards) {
        if (docView == null) {
            return;
        }

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return;
        }

        TextLocation mark = markManager.getMark();
        if (mark == null) {
            return;
        }

        // Compute whether mark or dot occurs before in document.

        TextNode markText = mark.getTextNode();
        int markOffset = mark.getOffset();
        TextNode dotText = dot.getTextNode();
        int dotOffset = dot.getOffset(); 

        // After this block other is the later of the two positions. In one node with mark at 3 and
        // dot at 8 it stays dot; with mark at 8 and dot at 3 it becomes mark. Across nodes, when
        // dot's node is not found after mark's node, dot comes first and mark is later.
        TextLocation other = dot;

        if (markText == dotText) {
            if (markOffset > dotOffset) {
                other = mark;
            }
        } else {
            Traversal.TextNodeMatcher matcher =
                new Traversal.TextNodeMatcher();

            matcher.searchedNode = dotText;

            if (Traversal.traverseAfter(markText, matcher) == null) {
                other = mark;
            }
        }

        // Decide about the position of the insertion point.

        if (!backwards) {
            if (other == dot) {
                other = mark;
            } else {
                other = dot;
            }
        }

        // Clear the text selection.

        TextNode text = other.getTextNode();
        int offset = other.getOffset();

        // The removal of MARK and the move of DOT are bracketed by beginMark and endMark as one
        // mark change.
        markManager.beginMark();
        {
            markManager.remove("MARK");
            markManager.set("DOT", text, offset, true);
        }
        markManager.endMark();
    }

    /**
     * Searches the next occurrence of the searched text using the current
     * information of the form and the direction given by the "backwards"
     * flag.
     */
    public void findAgain(boolean backwards) {
        if (docView == null || docView.getDocument() == null) {
            return;
        }

        if (!done) {
            setDone(true);
        }

        // The form's info is read fresh each time; the direction comes from the argument and
        // replacement is forced to null after getSearchReplaceInfo has already recorded the
        // histories.
        useTextSelection();

        Object[] param = getSearchReplaceInfo();
        if (param == null) {
            return;
        }

        SearchReplaceForm.Info info = (SearchReplaceForm.Info) param[0];
        Matcher regex = (Matcher) param[1];

        info.backwards = backwards;
        info.replacement = null;

        // The SearchReplaceText is local, so the pane's ongoing-search fields are not touched and
        // no buttons change.
        SearchReplaceText searchReplaceText =
            SearchUtil.createSearchReplaceText(docView, true, info, regex);
        if (searchReplaceText == null) {
            return;
        }

        TextOffset[] offsets = findNext(searchReplaceText, info, regex);
        if (offsets == null) {
            ShowStatus.showStatus(
                docView.getPanel(),
                Msg.msg("SRP.searchedTextNotFound",
                ShowStatus.shorten(info.searched, 20)));
        } else {
            ShowStatus.showStatus(docView.getPanel(), "");

            // Index 1 becomes the mark and index 0 the dot when searching backwards, and the
            // reverse when searching forwards.
            int markIndex, dotIndex;
            if (info.backwards) {
                markIndex = 1;
                dotIndex = 0;
            } else {
                markIndex = 0;
                dotIndex = 1;
            }

            TextOffset textMark = offsets[markIndex];
            TextOffset textDot = offsets[dotIndex];

            // The location is taken before the selection moves and added after, so the navigation
            // history records where the user was before the match.
            NavigationHistory.Location startLocation =
                NavigationHistory.locationFromMarks(docView.getMarkManager());

            docView.selectShowText(textMark.text, textMark.offset,
                                   textDot.text, textDot.offset);

            NavigationHistory.add(docView.getPanel(), startLocation);
        }
    }

    // Search "next" occurence of current "searched text". If not found and
    // "wrap search" is allowed, let the user wrap search.

    protected TextOffset[] findNext(SearchReplaceText searchReplaceText,
                                    SearchReplaceForm.Info info,
                                    Matcher matcher)
    {
        // Returns the match offsets or null. Wrapping is offered only when the toggle is selected,
        // and declining it, or a null from createSearchReplaceText, also leaves null.
        TextOffset[] offsets = searchReplaceText.search();

        if (offsets == null && wrapSearchToggle.isSelected()) {
            String message = Msg.msg("SRP.searchedTextNotFound",
                ShowStatus.shorten(info.searched, 20));

            String confirmation;
            // The confirmation names the document end for backward searches and the beginning for
            // forward ones.
            if (info.backwards) {
                confirmation = message + "\n" +
                    Msg.msg("SRP.confirmWrapSearchFromEnd");
            } else {
                confirmation = message + "\n" +
                    Msg.msg("SRP.confirmWrapSearchFromBegin");
            }

            if (Alert.confirm(docView.getPanel(), confirmation)) {
                // Passing false instead of true to createSearchReplaceText builds the
                // wrapped-around search.
                SearchReplaceText wrapped = 
                    SearchUtil.createSearchReplaceText(docView, false,
                                                       info, matcher);
                if (wrapped != null) {
                    // Only the ongoing search's object is replaced; findAgain passes its own local
                    // instance, which leaves the field as it is.
                    if (searchReplaceText == this.searchReplaceText) {
                        // The ongoing search continues with the new SRT.
                        this.searchReplaceText = wrapped;
                    }
                    offsets = wrapped.search();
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

    // Returns {SearchReplaceForm.Info, Matcher} or null.
    protected Object[] getSearchReplaceInfo() {
        // Returns null after marking the field bad when the searched text is empty, or when
        // regular-expression mode is on and createMatcher returns null. Otherwise the matcher is
        // null unless regular-expression mode is on.
        SearchReplaceForm.Info info = searchReplaceForm.getInfo();

        if (info.searched.length() == 0) {
            DialogUtil.badField(searchReplaceForm.getSearchedField());
            Alert.showError(docView.getPanel(),
                Msg.msg("SRP.noSearchedText"));
            return null;
        }

        Matcher matcher = null;

        if (info.regularExpression) {
            matcher = SearchUtil.createMatcher(info.searched, info.ignoreCase,
                                               docView.getPanel());
            if (matcher == null) {
                DialogUtil.badField(searchReplaceForm.getSearchedField());
                return null;
            }
        }

        // Histories are updated only for input that passed the checks; replacement may be null for
        // search-only runs.
        searchReplaceForm.addToSearchHistory(info.searched);
        searchReplaceForm.addToReplaceHistory(info.replacement);

        return new Object[] {info, matcher};
    }

    // Interface ActionListener ---------------------------------------------

    public void actionPerformed(ActionEvent event) {
        // Each command maps to one handler, and unknown commands are ignored.
        String action = event.getActionCommand();

        if ("start".equals(action)) {
            start();
        } else if ("stop".equals(action)) {
            stop();
        } else if ("skip".equals(action)) {
            skip();
        } else if ("skipElement".equals(action)) {
            skipElement();
        } else if ("replace".equals(action)) {
            replace();
        } else if ("replaceAll".equals(action)) {
            replaceAll();
        } else if ("cancel".equals(action)) {
            cancel();
        } else if ("toggleWrapSearch".equals(action)) {
            toggleWrapSearch();
        }
    }

    // Does nothing by default.
    protected void toggleWrapSearch() {
    }

    /**
     * setDone(false) locks the form and shows the stop label before validation; every failure path
     * turns back to idle, either directly or through searchFailed.
     */
    protected boolean start() {
        setDone(false);

        Object[] param = getSearchReplaceInfo();
        if (param == null) {
            setDone(true);
            return false;
        }

        searchReplaceInfo = (SearchReplaceForm.Info) param[0];
        matcher = (Matcher) param[1];

        // Replace and Replace All become usable only when the form supplied a replacement string.
        if (searchReplaceInfo.replacement != null) {
            replaceButton.setEnabled(true);
            replaceAllButton.setEnabled(true);
        }

        searchReplaceText = SearchUtil.createSearchReplaceText(docView, true,
                                                searchReplaceInfo, matcher);
        if (searchReplaceText == null) {
            setDone(true);
            return false;
        }

        TextOffset[] offsets = findNext(searchReplaceText, searchReplaceInfo,
                                        matcher);
        if (offsets == null) {
            searchFailed();
            return false;
        }

        // As in findAgain, the pre-search location is captured before searchSuccessful moves the
        // selection.
        NavigationHistory.Location startLocation =
            NavigationHistory.locationFromMarks(docView.getMarkManager());

        searchSuccessful(offsets);
        NavigationHistory.add(docView.getPanel(), startLocation);
        return true;
    }

    /**
     * A failed search always ends the ongoing search after showing the status.
     */
    protected void searchFailed() {
        ShowStatus.showStatus(
            docView.getPanel(),
            Msg.msg("SRP.searchedTextNotFound",
                    ShowStatus.shorten(searchReplaceInfo.searched, 20)));
        setDone(true);
    }

    protected void searchSuccessful(TextOffset[] offsets) {
        ShowStatus.showStatus(docView.getPanel(), "");

        // The same index choice as findAgain: backwards makes offsets[1] the mark and offsets[0]
        // the dot.
        int markIndex, dotIndex;
        if (searchReplaceInfo.backwards) {
            markIndex = 1;
            dotIndex = 0;
        } else {
            markIndex = 0;
            dotIndex = 1;
        }

        // Copies are stored rather than the array's own objects.
        selectionMark = offsets[markIndex].copy();
        selectionDot = offsets[dotIndex].copy();

        docView.selectShowText(selectionMark.text, selectionMark.offset,
                               selectionDot.text, selectionDot.offset);
    }

    protected void stop() {
        cancel();
    }

    /**
     * Moves to the next match from the current state; a miss ends the search.
     */
    protected void skip() {
        if (done) {
            return;
        }

        TextOffset[] offsets = findNext(searchReplaceText, searchReplaceInfo,
                                        matcher);
        if (offsets == null) {
            searchFailed();
            return;
        }

        searchSuccessful(offsets);
    }

    protected void skipElement() {
        if (done) {
            return;
        }

        // Lets the SearchReplaceText jump past the current element; null ends the search like a
        // miss.
        TextOffset[] offsets = searchReplaceText.skipElement();
        if (offsets == null) {
            searchFailed();
            return;
        }

        searchSuccessful(offsets);
    }

    protected void replace() {
        if (done) {
            return;
        }

        // The stored selection is cleared before the text changes.
        selectionMark = null;
        selectionDot = null;

        TextRange textRange = searchReplaceText.replace();
        if (textRange != null) {
            // An undo description is set only when something was replaced.
            docView.describeUndo(Msg.msg("SRP.searchReplaceText"));
        }

        TextOffset[] offsets = findNext(searchReplaceText, searchReplaceInfo,
                                        matcher);
        if (offsets != null) {
            searchSuccessful(offsets);
            return;
        }

        // The message is built before setDone, which nulls searchReplaceText and
        // searchReplaceInfo.
        String message = 
            Msg.msg("SRP.replacedText",
                new Integer(searchReplaceText.getReplacementCount()),
                ShowStatus.shorten(
                    searchReplaceInfo.searched, 20));

        setDone(true);

        // After the last replacement the final replaced range is selected; a count of 0 at offset
        // 10 gives an empty selection, a caret at 10.
        if (textRange != null) {
            // Notice: textRange.count may equal 0.
            docView.selectShowText(
                textRange.text, textRange.offset,
                textRange.text, textRange.offset + textRange.count);
        }

        ShowStatus.showStatus(docView.getPanel(), message);
    }

    /**
     * Replaces the remaining matches in one call and always ends the search afterwards.
     */
    protected void replaceAll() {
        if (done) {
            return;
        }

        selectionMark = null;
        selectionDot = null;

        TextRange[] textRanges = searchReplaceText.replaceAll();

        // Describe the undoable edits only if something has been replaced.
        if (textRanges.length > 0) {
            docView.describeUndo(Msg.msg("SRP.searchReplaceAllText"));
        }

        // Built before setDone for the same reason as in replace, since setDone clears the fields
        // it reads.
        String message = 
            Msg.msg("SRP.replacedText",
                new Integer(searchReplaceText.getReplacementCount()),
                ShowStatus.shorten(
                    searchReplaceInfo.searched, 20));

        setDone(true);

        if (textRanges.length > 0) {
            // Only the last replaced range is selected and shown.
            TextRange textRange = textRanges[textRanges.length-1];
            // Notice: textRange.count may equal 0.
            docView.selectShowText(
                textRange.text, textRange.offset,
                textRange.text, textRange.offset + textRange.count);
        }

        ShowStatus.showStatus(docView.getPanel(), message);
    }
}
