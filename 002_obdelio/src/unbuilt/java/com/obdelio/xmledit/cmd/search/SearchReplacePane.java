/*
 * Provides a search-and-replace panel that runs one search session at a time over the document of
 * a DocumentView. The done flag separates an idle state, where the form can be edited, from an
 * active session. In the active state the session fields hold the form's Info, the optional regex
 * Matcher and the SearchReplaceText cursor, and the skip and replace buttons act on them. The
 * start command reads and checks the form, builds the cursor and selects the first match; skip,
 * skipElement, replace and replaceAll then move that cursor forward, and setDone(true) ends the
 * session. findAgain and the wrap prompt in findNext give a one-shot search that leaves no session
 * behind.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.TextIcon;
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

/**
 * A modeless panel used to search and replace text in a document.
 */
@SuppressWarnings("serial")
public class SearchReplacePane extends JPanel
    implements ActionListener
{
    /**
     * True while no session is active; when true, skip, skipElement, replace and replaceAll return
     * at once.
     */
    protected boolean done;

    public SearchReplacePane(boolean buttonsBeside) {
	super(new GridBagLayout());

        done = true;

        registerKeyBoardActions();
        createFunctionKeyIcons();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;

        searchReplaceForm = new SearchReplaceForm();
        searchReplaceForm.setActionCommand("start");
        searchReplaceForm.addActionListener(this);

        constraints.gridx = 0;
        constraints.gridy = 0;
        // With buttons beside, the form spans the six rows that the wrap toggle and the five
        // buttons take up in column 1; otherwise those controls stack below it in column 0, on
        // rows 1 to 6.
        if (buttonsBeside) {
            constraints.gridheight = 6;
        }
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        add(searchReplaceForm, constraints);

        String wrapSearchLabel = 
            Msg.msg("SRP.wrapSearch");
        wrapSearchToggle = 
            new JCheckBox(DialogUtil.buttonLabel(wrapSearchLabel));
        DialogUtil.setMnemonic(wrapSearchToggle, wrapSearchLabel);

        if (buttonsBeside) {
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.gridheight = 1;
        } else {
            constraints.gridy++;
        }
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        if (buttonsBeside) {
            constraints.insets.top = 2;
            constraints.insets.left = 7;
        } else {
            constraints.insets.left = 2;
        }
        constraints.insets.right = 2;
        add(wrapSearchToggle, constraints);

        String startLabel = 
            Msg.msg("SRP.start");
        startButton = new JButton(startLabel);
        startButton.setActionCommand("start");
        startButton.addActionListener(this);

        constraints.gridy++;
        constraints.insets.top = 1;
        add(startButton, constraints);

        // Needs functionKeyIcons, so createFunctionKeyIcons must run before any button is
        // configured.
        configureButton(startButton);

        String skipLabel = 
            Msg.msg("SRP.skip");
        skipButton = new JButton(skipLabel);
        skipButton.setActionCommand("skip");
        skipButton.addActionListener(this);

        constraints.gridy++;
        add(skipButton, constraints);

        configureButton(skipButton);

        String skipElementLabel = 
            Msg.msg("SRP.skipElement");
        skipElementButton = new JButton(skipElementLabel);
        skipElementButton.setActionCommand("skipElement");
        skipElementButton.addActionListener(this);

        constraints.gridy++;
        add(skipElementButton, constraints);

        configureButton(skipElementButton);

        String replaceLabel = 
            Msg.msg("SRP.doReplace");
        replaceButton = new JButton(replaceLabel);
        replaceButton.setActionCommand("replace");
        replaceButton.addActionListener(this);

        constraints.gridy++;
        add(replaceButton, constraints);

        configureButton(replaceButton);

        String replaceAllLabel = 
            Msg.msg("SRP.replaceAll");
        replaceAllButton = new JButton(replaceAllLabel);
        replaceAllButton.setActionCommand("replaceAll");
        replaceAllButton.addActionListener(this);

        constraints.gridy++;
        constraints.insets.bottom = 2;
        add(replaceAllButton, constraints);

        configureButton(replaceAllButton);

        searchReplaceForm.setInfo(defaultInfo());
        // Must come last because setDone touches every button and the wrap toggle.
        setDone(true);
    }

    /**
     * F2 is bound to stop in both states; while idle, stop reaches cancel, which does nothing. F3
     * to F6 match the icons that setDone puts on the skip, skip element, replace and replace all
     * buttons.
     */
    protected void registerKeyBoardActions() {
        registerKeyboardAction(this, "stop",
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "skip",
            KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "skipElement",
            KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "replace",
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "replaceAll",
            KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    protected void createFunctionKeyIcons() {
        Font font = getFont();
        // The icon font is two points smaller than the panel font but at least 10 points: a
        // 12-point font gives 10 and a 16-point font gives 14.
        Font iconFont = new Font(font.getFamily(), Font.BOLD, 
            Math.max(10, font.getSize() - 2));

        Color bg = getBackground();
        Color fg = bg.darker().darker();
        // Keeps the darkened background's red and green and raises blue to at least 192, so the
        // key labels are tinted blue.
        Color iconFg = new Color(fg.getRed(), fg.getGreen(), 
            Math.max(192, fg.getBlue()));

        int i = 0;
        // Index 0 is built without the colours that the other icons get; setDone puts it on every
        // button while idle.
        TextIcon icon = new TextIcon("F9", iconFont, null, null, this);
        functionKeyIcons[i++] = icon;

        // Indices 1 to 5 read F2 to F6 (for i = 1 the text is "F" + 2), in the same order as the
        // bindings in registerKeyBoardActions.
        for (; i < functionKeyIcons.length; i++) {
            icon = new TextIcon("F" + (1+i), iconFont, iconFg, null, this);
            icon.setDisabledForeground(bg);
            functionKeyIcons[i] = icon;
        }
    }

    /**
     * Starting values for the form: empty search text, no replacement, forward case-insensitive
     * literal search with smart mode on.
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

    protected void configureButton(JButton button) {
        button.setIcon(functionKeyIcons[0]);
        DialogUtil.setIconic(button);
        button.setHorizontalAlignment(JButton.LEFT);
    }

    /**
     * Every call, whatever its argument, clears all session fields. A new session therefore always
     * starts from getSearchReplaceInfo and never reuses a stale cursor or matcher.
     */
    protected void setDone(boolean v) {
        done = v;
        searchReplaceInfo = null;
        matcher = null;
        searchReplaceText = null;
        selectionMark = null;
        selectionDot = null;

        String label, command;
        // The start button doubles as the stop button during a session by swapping both its label
        // and its action command.
        if (done) {
            label = Msg.msg("SRP.start");
            command = "start";
        } else {
            label = Msg.msg("SRP.stop");
            command = "stop";
        }

        startButton.setText(label);
        startButton.setActionCommand(command);

        if (done) {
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

        // The form and wrap option can only be changed while idle, so the settings of a running
        // session can't change under it.
        searchReplaceForm.setEnabled(done);
        wrapSearchToggle.setEnabled(done);

        skipButton.setEnabled(!done);
        skipElementButton.setEnabled(!done);

        // Replacing is always disabled here; start turns it back on only when the form supplied a
        // replacement text.
        replaceButton.setEnabled(false);
        replaceAllButton.setEnabled(false);
    }

    public JTextField getSearchedField() {
        return searchReplaceForm.getSearchedField();
    }

    //--------------------------------------------------------------------
    // Search & replace
    //--------------------------------------------------------------------

    public void setDocumentView(DocumentView docView) {
        // Any session bound to the previous view ends before the view changes.
        if (!done) {
            setDone(true);
        }

        this.docView = docView;

        boolean enabled =
            (docView != null) &&
            (docView.getDocument() != null);
        // Only the form and start button follow whether a document is present; the other buttons
        // depend on the session state set by setDone.
        if (startButton.isEnabled() != enabled) {
            searchReplaceForm.setEnabled(enabled);
            startButton.setEnabled(enabled);
        }
    }

    public DocumentView getDocumentView() {
        return docView;
    }

    /**
     * Only prepares the form in find mode and focuses the search field; the search itself runs
     * when the user triggers start.
     */
    public void search(boolean backwards) {
        if (docView == null ||
            docView.getDocument() == null) {
            return;
        }
        if (!done) {
            setDone(true);
        }

        searchReplaceForm.setReplacing(false);
        searchReplaceForm.setBackwards(backwards);

        JTextField searchedField = searchReplaceForm.getSearchedField();
        searchedField.selectAll();
	searchedField.requestFocus();
    }

    public void searchReplace(boolean backwards) {
        if (docView == null ||
            docView.getDocument() == null) {
            return;
        }
        if (!done) {
            setDone(true);
        }

        searchReplaceForm.setReplacing(true);
        searchReplaceForm.setBackwards(backwards);

        // Selecting the replacement text first, then the search text, leaves the focus in the
        // search field with both fields ready to be overtyped.
        JTextField replacementField = searchReplaceForm.getReplacementField();
        replacementField.selectAll();

        JTextField searchedField = searchReplaceForm.getSearchedField();
        searchedField.selectAll();
	searchedField.requestFocus();
    }

    /**
     * Runs one search from the current form values without starting a session. The Info, Matcher
     * and cursor stay local, so skip and replace remain disabled afterwards.
     */
    public void findAgain(boolean backwards) {
        if (docView == null ||
            docView.getDocument() == null) {
            return;
        }
        if (!done) {
            setDone(true);
        }

        Object[] objs = getSearchReplaceInfo();
        if (objs == null) {
            return;
        }

        SearchReplaceForm.Info info = (SearchReplaceForm.Info) objs[0];
        Matcher matcher = (Matcher) objs[1];

        info.backwards = backwards;
        // A null replacement makes this a pure find even when the form is in replace mode.
        info.replacement = null;

        // The true flag is the same one that start uses. findNext passes false when it wraps to
        // the other end of the document.
        SearchReplaceText searchReplaceText = 
            SearchUtil.createSearchReplaceText(
                docView, true, info, matcher);
        if (searchReplaceText == null) {
            return;
        }

        TextOffset[] offsets = findNext(searchReplaceText, info, matcher);
        if (offsets == null) {
            String msg = 
                Msg.msg("SRP.searchedTextNotFound", 
                    ShowStatus.shorten(info.searched, 20));
            ShowStatus.showStatus(msg);
        } else {
            ShowStatus.showStatus("");

            int si, ei;
            // For a backward search the two offsets are swapped, so the dot is placed at
            // offsets[0] instead of offsets[1].
            if (info.backwards) {
                si = 1; ei = 0;
            } else {
                si = 0; ei = 1;
            }
            TextOffset mark = offsets[si];
            TextOffset dot = offsets[ei];

            docView.selectShowText(mark.text, mark.offset, dot.text, dot.offset);
        }
    }

    /**
     * Returns the two match offsets or null. On a miss with wrap checked, the user is asked to
     * confirm, and a new cursor built with the false flag is searched once. A null result means
     * not found, declined, or no wrapped cursor could be built.
     */
    protected TextOffset[] findNext(SearchReplaceText searchReplaceText,
        SearchReplaceForm.Info info, Matcher matcher) 
    {
        TextOffset[] offsets = searchReplaceText.search();
        if (offsets == null && wrapSearchToggle.isSelected()) {
            String msg = 
                Msg.msg("SRP.searchedTextNotFound", 
                    ShowStatus.shorten(info.searched, 20));
            if (info.backwards) {
                msg += "\n" + 
                    Msg.msg("SRP.confirmWrapSearchFromEnd");
            } else {
                msg += "\n" + 
                    Msg.msg("SRP.confirmWrapSearchFromBegin");
            }

            if (Alert.confirm(docView.getPanel(), msg)) {
                // Search again from the other end of the document.
                SearchReplaceText wrappedText =
                    SearchUtil.createSearchReplaceText(
                        docView, false, info, matcher);
                if (wrappedText != null) {
                    // When the caller passed the session cursor, the session switches to the
                    // wrapped one so later skips and replaces continue from there; findAgain's
                    // local cursor never matches.
                    if (searchReplaceText == this.searchReplaceText) {
                        this.searchReplaceText = wrappedText;
                    }

                    offsets = wrappedText.search();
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
     * Returns {Info, Matcher} or null after showing the problem. The Matcher is null when regular
     * expressions are off, so callers must allow for a null second element.
     */
    protected Object[] getSearchReplaceInfo() {
        SearchReplaceForm.Info info = searchReplaceForm.getInfo();

        if (info.searched.length() == 0) {
            DialogUtil.badField(searchReplaceForm.getSearchedField());
            Alert.showError(docView.getPanel(), 
                Msg.msg("SRP.noSearchedText"));

            return null;
        }

        Matcher matcher = null;
        if (info.regularExpression) {
            matcher = 
                SearchUtil.createMatcher(info.searched, info.ignoreCase, 
                    docView.getPanel());
            // createMatcher is given the panel, so the null case returns quietly here with the
            // field marked bad.
            if (matcher == null) {
                DialogUtil.badField(searchReplaceForm.getSearchedField());
                return null;
            }
        }

        // History is recorded only after the input has passed its checks.
        searchReplaceForm.addToSearchHistory(info.searched);
        searchReplaceForm.addToReplaceHistory(info.replacement);

        return new Object[]{ info, matcher };
    }

    /**
     * Commands come from the buttons, the form and the F2 to F6 key bindings; unknown commands are
     * ignored.
     */
    @Override // ActionListener
    public void actionPerformed(ActionEvent event) {
	String command = event.getActionCommand();

        if ("start".equals(command)) {
            start();
        } else if ("stop".equals(command)) {
            stop();
        } else if ("skip".equals(command)) {
            skip();
        } else if ("skipElement".equals(command)) {
            skipElement();
        } else if ("replace".equals(command)) {
            replace();
        } else if ("replaceAll".equals(command)) {
            replaceAll();
        } else if ("cancel".equals(command)) {
            cancel();
        }
    }

    protected boolean start() {
        // Marks the session active before validation and rolls back with setDone(true) on each
        // failure path.
        setDone(false);

        Object[] objs = getSearchReplaceInfo();
        if (objs == null) {
            setDone(true);
            return false;
        }

        searchReplaceInfo = (SearchReplaceForm.Info) objs[0];
        matcher = (Matcher) objs[1];

        // A null replacement means a find-only session, so the replace buttons stay disabled from
        // setDone.
        if (searchReplaceInfo.replacement != null) {
            replaceButton.setEnabled(true);
            replaceAllButton.setEnabled(true);
        }

        searchReplaceText =
            SearchUtil.createSearchReplaceText(
                docView, true, searchReplaceInfo, matcher);
        if (searchReplaceText == null) {
            setDone(true);
            return false;
        }

        TextOffset[] offsets = 
            findNext(searchReplaceText, searchReplaceInfo, matcher);
        // No first match, even after an offered wrap, ends the session through searchFailed.
        if (offsets == null) {
            searchFailed();
            return false;
        }

        searchSuccessful(offsets);

        return true;
    }
    
    /**
     * Reads searchReplaceInfo before setDone clears it.
     */
    protected void searchFailed() {
        String msg = 
            Msg.msg("SRP.searchedTextNotFound", 
                ShowStatus.shorten(searchReplaceInfo.searched, 20));
        ShowStatus.showStatus(msg);

        setDone(true);
    }

    protected void searchSuccessful(TextOffset[] offsets) {
        ShowStatus.showStatus("");

        int si, ei;
        if (searchReplaceInfo.backwards) {
            si = 1; ei = 0;
        } else {
            si = 0; ei = 1;
        }
        // Stores copies of the two offsets as the session's selection.
        selectionMark = offsets[si].copy();
        selectionDot = offsets[ei].copy();

        docView.selectShowText(selectionMark.text, selectionMark.offset,
            selectionDot.text, selectionDot.offset);
    }

    protected void stop() {
        cancel();
    }

    /**
     * Continues with the session cursor, possibly wrapping through findNext; a miss ends the
     * session.
     */
    protected void skip() {
        if (done) {
            return;
        }

        TextOffset[] offsets = 
            findNext(searchReplaceText, searchReplaceInfo, matcher);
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

        // Unlike skip, this never offers to wrap.
        TextOffset[] offsets = searchReplaceText.skipElement();
        if (offsets == null) {
            searchFailed();
            return;
        }

        searchSuccessful(offsets);
    }

    /**
     * Replaces the current match, then moves on to the next one. If no further match is found, the
     * session ends and the text just replaced is selected.
     */
    protected void replace() {
        if (done) {
            return;
        }

        selectionMark = null;
        selectionDot = null;

        TextRange textRange = searchReplaceText.replace();
        if (textRange != null) {
            // The undo label is set only when something was actually replaced.
            docView.describeUndo(Msg.msg("SRP.searchReplaceText"));
        }

        TextOffset[] offsets = 
            findNext(searchReplaceText, searchReplaceInfo, matcher);
        if (offsets != null) {
            searchSuccessful(offsets);
        } else {
            // The message is built before setDone, because setDone nulls searchReplaceText and
            // searchReplaceInfo, which it reads.
            String msg =
                Msg.msg("SRP.replacedText", 
                    new Integer(searchReplaceText.getReplacementCount()),
                    ShowStatus.shorten(searchReplaceInfo.searched, 20));

            setDone(true);

            if (textRange != null) {
                // Selects the replaced text: a range at offset 10 with count 4 selects offsets 10
                // to 14 in the same text node.
                docView.selectShowText(textRange.text, textRange.offset,
                    textRange.text, textRange.offset + textRange.count);
            }
            ShowStatus.showStatus(msg);
        }
    }

    /**
     * Replaces every remaining match in one call and always ends the session, whatever the count.
     */
    protected void replaceAll() {
        if (done) {
            return;
        }

        selectionMark = null;
        selectionDot = null;

        TextRange[] ranges = searchReplaceText.replaceAll();
        if (ranges.length > 0) {
            docView.describeUndo(
                Msg.msg("SRP.searchReplaceAllText"));
        }

        // Built before setDone clears the session cursor that supplies the count.
        String msg =
            Msg.msg("SRP.replacedText", 
                new Integer(searchReplaceText.getReplacementCount()),
                ShowStatus.shorten(searchReplaceInfo.searched, 20));

        setDone(true);

        if (ranges.length > 0) {
            // Selects the last range returned by replaceAll.
            TextRange r = ranges[ranges.length - 1];
            docView.selectShowText(r.text, r.offset,
                r.text, r.offset + r.count);
        }
        ShowStatus.showStatus(msg);
    }

    //--------------------------------------------------------------------
    // Variables
    //--------------------------------------------------------------------

    protected TextIcon[] functionKeyIcons = new TextIcon[6];
    protected SearchReplaceForm searchReplaceForm;
    protected JCheckBox wrapSearchToggle;
    protected JButton startButton;
    protected JButton skipButton;
    protected JButton skipElementButton;
    protected JButton replaceButton;
    protected JButton replaceAllButton;

    /**
     * Session state, valid only while done is false; setDone resets all five to null.
     */
    protected SearchReplaceForm.Info searchReplaceInfo = null;
    protected Matcher matcher = null;    
    protected SearchReplaceText searchReplaceText = null;
    protected TextOffset selectionMark = null;
    protected TextOffset selectionDot = null;
    /**
     * Null until setDocumentView is called; the search entry points check it before use.
     */
    protected DocumentView docView = null;
}
