/*
 * Runs an interactive, step-by-step search and replace over the active DocumentView from a panel
 * that holds a SearchReplacePane and five buttons. Each button, and each function key registered
 * on the panel, sends an action command to actionPerformed, which dispatches to start, stop, skip,
 * skipElement, replace, replaceAll or cancel. start validates the pane's options in
 * getSearchReplaceInfo, builds a SearchReplaceText anchored at the current selection in
 * createSearchReplaceText, and selects each hit through searchSuccessful; the later steps reuse
 * that same SearchReplaceText. The session state lives in the fields that setDone resets, and
 * editingContextChanged ends the session once the view's selection differs from the one the last
 * hit produced.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.dialog.SearchReplacePane;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.SearchReplaceText;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * A tool panel for interactive search and replace.
 */
public class SearchReplaceTool extends JPanel implements ActionListener {

    //-----------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------

    private App app;

    /**
     * The TextIcon's that are used to draw the F9, F2, ..., F6 labels next
     * to the "Start"/"Stop", "Skip", "Skip element", "Replace" and
     * "Replace all" buttons respectively.
     */
    private TextIcon functionKeyIcons[] = new TextIcon[6]; // F9, F2, ..., F6

    /**
     * The actual SearchReplacePane.
     */
    private SearchReplacePane searchReplacePane;

    /**
     * The label and action command of this button switch between start and stop in setDone, so one
     * button both begins and aborts a session.
     */
    private JButton startButton;	// "Start" or "Stop" (F2)
    private JButton skipButton;		// F3
    private JButton skipElementButton;	// F4
    private JButton replaceButton;	// F5
    private JButton replaceAllButton;	// F6, Escape cancels.

    /**
     * True while no session is in progress; setDone clears every session field below each time it
     * is called, so they are set only between a successful start and the next reset.
     */
    private boolean done = true;

    //
    // State of the search/replace in progress.
    //

    private SearchReplacePane.Info searchReplaceInfo = null;
    /**
     * Created by start and then shared by skip, skipElement, replace and replaceAll; findAgain
     * never touches it.
     */
    private SearchReplaceText searchReplaceText = null;
    
    // The selected interval is currently between these two text locations.
    private TextOffset expectedMark = null;
    /**
     * Copies of the last hit's bounds, stored as the mark and dot of its selection;
     * editingContextChanged compares the view's selection with them, and replace and replaceAll
     * clear them before editing.
     */
    private TextOffset expectedDot = null;

    /**
     * A single matcher is reused for every ordering test in createSearchReplaceText; its
     * searchedNode is overwritten before each traversal.
     */
    private Traversal.TextNodeMatcher textNodeMatcher =
	new Traversal.TextNodeMatcher();

    //-----------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------

    public SearchReplaceTool(App app) {
	super(new GridBagLayout());

	this.app = app;

	Help.setHelpId(this, "searchReplaceTool");
	registerKeyBoardActions();
	createFunctionKeyIcons();

	// One constraints object is shared by all components, which form a single column; gridy is
	// advanced after each add, and any inset, fill or weight set for one row carries over to the
	// following rows until it is changed.
	GridBagConstraints c = new GridBagConstraints();
	c.insets.left = 5; c.insets.right = 5;
	c.gridx = 0; c.gridy = 0;
	c.anchor = GridBagConstraints.WEST;
	
	// - SearchReplacePane --------------------------------------------

	// Create the pane without mnemonics.
	boolean addingMnemonics = DialogUtil.isAddingMnemonics();
	// Mnemonics are a global DialogUtil setting, so it is switched off only while the pane is
	// built and then restored, which leaves other dialogs unaffected.
	DialogUtil.setAddingMnemonics(false);

	searchReplacePane = new SearchReplacePane();

	// Restore the previous setting.
	DialogUtil.setAddingMnemonics(addingMnemonics);

	searchReplacePane.setInfo(defaultInfo());

	// The pane's action starts the search.
	searchReplacePane.setActionCommand("start");
	// With the command "start", the pane's own action begins a search just as the start button
	// does; setDone disables the pane while a search runs.
	searchReplacePane.addActionListener(this);

	// The pane takes all spare space in both directions, while the buttons below get weighty 0 and
	// fill only horizontally.
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0; c.weighty = 1.0;
	c.insets.top = 5;
	add(searchReplacePane, c);

	c.gridy++;

	// - Start --------------------------------------------------------

	String label = Msg.msg("start");

	startButton = new JButton(label);
	startButton.setActionCommand("start");
	startButton.addActionListener(this);

	c.fill = GridBagConstraints.HORIZONTAL;
	c.weighty = 0.0;
	add(startButton, c);

	c.gridy++;

	configureButton(startButton);

	// - Skip ---------------------------------------------------------

	label = Msg.msg("skip");

	skipButton = new JButton(label);
	skipButton.setActionCommand("skip");
	skipButton.addActionListener(this);

	// From here on a top inset of 1 packs the remaining buttons closely under the start button,
	// which kept the inset of 5.
	c.insets.top = 1;
	add(skipButton, c);

	c.gridy++;

	configureButton(skipButton);

	// - Skip element -------------------------------------------------

	label = Msg.msg("skipElement");

	skipElementButton = new JButton(label);
	skipElementButton.setActionCommand("skipElement");
	skipElementButton.addActionListener(this);

	add(skipElementButton, c);

	c.gridy++;

	configureButton(skipElementButton);

	// - Replace ------------------------------------------------------

	label = Msg.msg("doReplace");

	replaceButton = new JButton(label);
	replaceButton.setActionCommand("replace");
	replaceButton.addActionListener(this);

	add(replaceButton, c);

	c.gridy++;

	configureButton(replaceButton);

	// - Replace all --------------------------------------------------

	label = Msg.msg("replaceAll");

	replaceAllButton = new JButton(label);
	replaceAllButton.setActionCommand("replaceAll");
	replaceAllButton.addActionListener(this);

	// Only the last row gets a bottom margin of 5.
	c.insets.bottom = 5;
	add(replaceAllButton, c);

	configureButton(replaceAllButton);

	// -----------------------------------------------------------------

	setDone(true);
    }

    /**
     * Binds F2 to "Stop", F3 to "Skip", F4 to "Skip element", F5 to
     * "Replace", F6 to "Replace all" and Escape to cancel.
     */
    private void registerKeyBoardActions() {
	// Used to stop interactive search/replace.
	registerKeyboardAction(this, "stop",
	    KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	// These keystrokes are registered on the panel, not on the buttons, so they fire whenever
	// focus is inside the panel, even while the matching button is disabled; this is why skip,
	// skipElement, replace and replaceAll check done themselves.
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

	// Used to cancel search/replace.
	registerKeyboardAction(this, "cancel",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Creates a bunch of TextIcon's that are used to draw the F9, F2, ...,
     * F6 keys next to the "Start"/"Stop", "Skip", "Skip element", "Replace"
     * and "Replace all" buttons, respectively.
     */
    private void createFunctionKeyIcons() {
	// The key labels use a bold font two points smaller than the panel's but never under 10: a
	// size of 14 gives 12, and a size of 11 gives 10.
	Font font = getFont();
	font = new Font(font.getFamily(), Font.BOLD,
	    Math.max(10, font.getSize() - 2));

	Color darkColor = getBackground().darker().darker();
	// The colour is the background darkened twice, with its blue component raised to at least 192.
	Color color = 
	    new Color(darkColor.getRed(),
		darkColor.getGreen(),
		Math.max(192, darkColor.getBlue()));

	int i = 0;

	// Index 0 holds the F9 icon, drawn with null colours, and the loop fills indexes 1 to 5 with
	// F2 to F6: for i = 1 the label is "F" + 2, and for i = 5 it is "F6". setDone gives every
	// button index 0 when idle and indexes 1 to 5 during a session.
	functionKeyIcons[i++] = new TextIcon(this, "F9", font, null, null);

	for (; i < functionKeyIcons.length; ++i) {
	    functionKeyIcons[i] = 
		new TextIcon(this, "F" + (1 + i), font, color, null);
	}
    }

    /**
     * Creates a default instance of SearchReplacePane.Info.
     */
    private static final SearchReplacePane.Info defaultInfo() {
	SearchReplacePane.Info info = new SearchReplacePane.Info();
	info.searched = "";
	info.replacement = null;
	info.ignoreCase = true;
	info.wholeWord = false;
	info.regularExpression = false;
	info.allowSmartMode = true;
	info.smartMode = true;
	info.backwards = false;

	return info;
    }

    /**
     * Decorates a "Start", "Replace" or the like button.
     */
    private void configureButton(JButton button) {
	// Every button starts with the F9 icon; setDone swaps in the per-button key icons once a
	// session begins.
	button.setIcon(functionKeyIcons[0]);
	DialogUtil.setIconic(button);
	button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    //-----------------------------------------------------------------
    // Public methods for SearchReplaceTool
    //-----------------------------------------------------------------

    public void search(boolean backwards) {
	// Any running session is aborted and the pane is prepared for a new one, but no search starts
	// until the user triggers start.
	if (!done)
	    // Abort current search.
	    setDone(true);

	setReplacing(false);

	setDirection(backwards);

	JTextField field = getSearchedField();
	field.selectAll();
	field.requestFocus();
    }

    public void searchReplace(boolean backwards) {
	if (!done)
	    // Abort current search/replace.
	    setDone(true);

	setReplacing(true);
	setDirection(backwards);

	// The replacement text is preselected so that typing over it is easy later, but keyboard focus
	// goes to the searched field.
	getReplacementField().selectAll();

	JTextField field = getSearchedField();
	field.selectAll();
	field.requestFocus();
    }

    private void setDirection(boolean backwards) {
	Component radio;

	// Direction radio buttons of the SearchReplacePane.
	if (backwards)
	    radio = searchReplacePane.getComponentById(7);
	else
	    radio = searchReplacePane.getComponentById(8);

	((JRadioButton) radio).setSelected(true);
    }

    private void setReplacing(boolean yes) {
	JCheckBox cbox = (JCheckBox) searchReplacePane.getComponentById(1);
	cbox.setSelected(yes);
    }

    private JTextField getSearchedField() {
	// The searched and replacement texts are edited in combo boxes; the cast requires the combo
	// editor's component to be a JTextField.
	JComboBox cbox = (JComboBox) searchReplacePane.getComponentById(0);
	return (JTextField) (cbox.getEditor().getEditorComponent());
    }

    private JTextField getReplacementField() {
	JComboBox cbox = (JComboBox) searchReplacePane.getComponentById(2);
	return (JTextField) (cbox.getEditor().getEditorComponent());
    }

    public void findAgain(boolean backwards) {
	if (!done)
	    // Abort current search.
	    setDone(true);

	// Do not use current values of searchReplaceInfo/Text.
	Object[] ret = getSearchReplaceInfo();
	if (ret == null)
	    return;

	// findAgain reads fresh options from the pane and builds a throwaway SearchReplaceText, so it
	// leaves the session fields alone and done stays true.
	SearchReplacePane.Info info = (SearchReplacePane.Info) ret[0];
	Matcher m = (Matcher) ret[1];
	
	info.backwards = backwards;
	// Clearing the replacement turns this into a pure search, whatever the replacement field
	// holds.
	info.replacement = null;

	SearchReplaceText srtext = createSearchReplaceText(info, m);

	if (srtext == null)
	    return;

	TextOffset[] offs = srtext.search();

	if (offs == null) {
	    app.showStatus(Msg.msg(
		    "searchedTextNotFound", shorten(info.searched, 20)));

	    return;
	}

	app.showStatus("", true);

	final DocumentView view = app.getActiveDocumentView();

	if (view == null)
	    return;

	// The search returns the hit's bounds in document order; backwards, they are swapped so that
	// the caret (offset2 of selectText) lands at the start of the hit, where the next backward
	// search begins.
	int i0, i1;
	if (info.backwards) {
	    i0 = 1; i1 = 0;
	} else {
	    i0 = 0; i1 = 1;
	}

	TextOffset start = offs[i0];
	TextOffset end = offs[i1];	

	selectText(view, start.text, start.offset, end.text, end.offset);
    }

    /**
     * Select the text between the two specified TextNode's. Then ensure
     * that the caret offset (= the TextLocation at offset2) is visible.
     */
    public static final boolean selectText(DocumentView view,
	TextNode tnode1, int offset1, TextNode tnode2, int offset2) {

	// Expansion and scrolling happen only when the view accepted the selection; the result is
	// returned so callers can tell.
	boolean selected = view.selectText(tnode1, offset1, tnode2, offset2);

	if (selected) {
	    // Both ends are expanded in case the hit spans two text nodes; when they are the same node
	    // it is expanded only once.
	    view.ensureViewIsExpanded(tnode2);

	    if (tnode1 != tnode2)
		view.ensureViewIsExpanded(tnode1);

	    // Scroll if needed.
	    Rectangle area = view.modelToView(tnode2, offset2);
	    if (area != null)
		view.makeRectangleVisible(area);
	}

	return selected;
    }

    //-----------------------------------------------------------------
    // Handling the DocumentView
    //-----------------------------------------------------------------

    public void editorChanged() {
	if (!done)
	    // Abort current search/replace.
	    setDone(true);

	boolean editable = (app.getActiveDocumentView() != null);

	// The pane and the start button are updated only when availability actually changes, and both
	// follow whether any document view is active.
	if (startButton.isEnabled() != editable) {
	    searchReplacePane.setEnabled(editable);
	    startButton.setEnabled(editable);
	}
    }

    private void setDone(boolean yes) {
	done = yes;

	// These are always cleared, even when a session starts, so anything a session needs must be
	// set after this call.
	searchReplaceInfo = null;
	searchReplaceText = null;
	expectedMark = null;
	expectedDot = null;

	String text;
	String command;

	if (done) {
	    text = Msg.msg("start");
	    command = "start";
	} else {
	    text = Msg.msg("stop");
	    command = "stop";
	}

	startButton.setText(text);
	startButton.setActionCommand(command);

	// Idle buttons all show the F9 icon, and during a session each button shows its own key, F2 to
	// F6.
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

	// Enable the search options unless searching is in progress.
	searchReplacePane.setEnabled(done);
	// Skipping makes sense only inside a session, so these buttons follow !done.
	skipButton.setEnabled(!done);
	skipElementButton.setEnabled(!done);

	// Enabled when a search with a replacement text is started.
	replaceButton.setEnabled(false);
	// The replace buttons are always disabled here; start re-enables them after its setDone(false)
	// call when a replacement was given, so that order must be kept.
	replaceAllButton.setEnabled(false);
    }

    public void editingContextChanged() {
	// Nothing is checked when idle or while expectedMark and expectedDot are cleared, which is the
	// case during replace and replaceAll.
	if (done ||
	    expectedMark == null || expectedDot == null)
	    return;

	DocumentView view = app.getActiveDocumentView();

	if (view == null) {
	    setDone(true); // return to start
	    return;
	}

	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    setDone(true); // return to start
	    return;
	}

	// Any selected element, from either getter, means the user has moved away from the text
	// selection made by the search.
	if (markManager.getSelected() != null ||
	    markManager.getSelected2() != null) {
	    setDone(true); // return to start
	    return;
	}

	TextLocation mark = markManager.getMark();
	TextLocation dot = markManager.getDot();

	// The selection is no longer the one made by the search.
	if ((mark == null ||
	     mark.getTextNode() != expectedMark.text ||
	     mark.getOffset() != expectedMark.offset) ||

	    (dot == null ||
	     dot.getTextNode() != expectedDot.text ||
	     dot.getOffset() != expectedDot.offset)) {

	    // The session stays alive only while mark and dot match the stored hit exactly, in the
	    // same TextNode and at the same offset.
	    setDone(true); // return to start
	}
    }

    //-----------------------------------------------------------------
    // Search/replace logic
    //-----------------------------------------------------------------

    public void actionPerformed(ActionEvent ev) {
	String command = ev.getActionCommand();

	// Commands come from the buttons, the pane and the registered keystrokes; an unknown command
	// is ignored.
	if (command.equals("start"))
	    start();

	else if (command.equals("stop"))
	    stop();

	else if (command.equals("skip"))
	    skip();

	else if (command.equals("skipElement"))
	    skipElement();

	else if (command.equals("replace"))
	    replace();

	else if (command.equals("replaceAll"))
	    replaceAll();

	else if (command.equals("cancel"))
	    cancel();
    }

    private void start() {
	// setDone(false) runs first because it clears every session field and disables the replace
	// buttons; the steps below fill them in again, and each failure path calls setDone(true) to go
	// back to the idle state.
	setDone(false);

	Object ret[] = getSearchReplaceInfo();
	if (ret == null) {
	    setDone(true);
	    return;
	}

	searchReplaceInfo = (SearchReplacePane.Info) ret[0];
	Matcher m = (Matcher) ret[1];
	
	// A null replacement means search only, so replace and replace all stay disabled.
	if (searchReplaceInfo.replacement != null) {
	    replaceButton.setEnabled(true);
	    replaceAllButton.setEnabled(true);
	}

	searchReplaceText = createSearchReplaceText(searchReplaceInfo, m);

	if (searchReplaceText == null) {
	    setDone(true);
	    return;
	}

	TextOffset[] offs = searchReplaceText.search();

	if (offs == null)
	    searchFailed();
	else
	    searchSuccessful(offs);
    }

    private void searchFailed() {
	// The message names at most 20 characters of the searched text.
	app.showStatus(Msg.msg(
		"searchedTextNotFound", shorten(searchReplaceInfo.searched, 20)));

	// Return to "Start" but allow user to change search options and
	// parameters before hitting start again.
	setDone(true);
    }

    private static final String shorten(String s, int max) {
	// A text longer than max keeps max - 3 characters plus "...": a 26-letter string with max 20
	// becomes 17 letters and "...", 20 characters in all.
	if (s.length() > max)
	    s = s.substring(0, max - 3) + "...";
	return s;
    }

    private void searchSuccessful(TextOffset[] offs) {
	app.showStatus("", true);

	final DocumentView view = app.getActiveDocumentView();

	if (view == null)
	    return;

	// Same ordering as in findAgain: backwards, mark is the end of the hit and dot its start.
	int i0, i1;
	if (searchReplaceInfo.backwards) {
	    i0 = 1; i1 = 0;
	} else {
	    i0 = 0; i1 = 1;
	}

	// They are stored before the selection is made, and the selection is then made from these
	// values, so a later editingContextChanged sees a mark and dot that match them exactly.
	expectedMark = offs[i0].copy();
	expectedDot = offs[i1].copy();

	selectText(
	    view,
	    expectedMark.text, expectedMark.offset,
	    expectedDot.text, expectedDot.offset);
    }

    /**
     * Returns a Object[] that contains a SearchReplacePane.Info and a
     * java.util.regex.Matcher, or null if the searched pattern is missing
     * or if it is an invalid regular expression.
     */
    private Object[] getSearchReplaceInfo() {
	SearchReplacePane.Info info = searchReplacePane.getInfo();

	// An empty searched text marks the field as bad, shows an error and aborts.
	if (info.searched.length() == 0) {
	    DialogUtil.badField(getSearchedField());

	    CommonDialog.showError(app.getFrame(),
		Msg.msg("noSearchedText"));		

	    return null;
	}

	Matcher m = null;

	if (info.regularExpression) {
	    // MULTILINE is always set, and CASE_INSENSITIVE only when ignoreCase is set.
	    int flags = Pattern.MULTILINE;

	    if (info.ignoreCase)
		flags |= Pattern.CASE_INSENSITIVE;

	    try {
		Pattern p = Pattern.compile(info.searched, flags);
		// Compiling here means a syntax error is reported against the searched field before any
		// search starts.
		m = p.matcher("dummy");
	    } catch (PatternSyntaxException ex) {
		DialogUtil.badField(getSearchedField());

		CommonDialog.showError(app.getFrame(),
		    Msg.msg("invalidRegexp", ex.getMessage()));

		return null;
	    }
	}

	// The histories are updated only after validation has passed.
	searchReplacePane.addToSearchHistory(info.searched);
	searchReplacePane.addToReplaceHistory(info.replacement);

	return new Object[] { info, m };
    }

    private SearchReplaceText createSearchReplaceText(
	SearchReplacePane.Info info, Matcher m) {

	DocumentView view = app.getActiveDocumentView();

	if (view == null)
	    return null;

	MarkManager markManager = view.getMarkManager();

	if (markManager == null)
	    return null;

	// A missing dot means the view has no caret position, which is reported as a document with no
	// text.
	TextLocation dot = markManager.getDot();

	if (dot == null) {
	    CommonDialog.showError(app.getFrame(),
		Msg.msg("documentContainsNoText"));

	    return null;
	}

	// Forwards: start at the end of the selection.
	// Backwards: start at the beginning of the selection.
	TextLocation location = dot;

	// location becomes the later of mark and dot: with both in one node, mark at 3 and dot at 8
	// give the dot at 8. Backwards then switches to the other end, here the mark at 3, so neither
	// direction finds the current selection again.
	TextLocation mark = markManager.getMark();
	if (mark != null) {
	    TextNode markTnode = mark.getTextNode();
	    int markOffset = mark.getOffset();

	    TextNode dotTnode = dot.getTextNode();
	    int dotOffset = dot.getOffset();

	    if (markTnode == dotTnode) {
		if (markOffset > dotOffset)
		    location = mark;
	    } else {
		// When the nodes differ, the dot counts as later only if it is found while traversing
		// after the mark's node; otherwise the mark is taken.
		textNodeMatcher.searchedNode = dotTnode;

		if (Traversal.traverseAfter(markTnode, textNodeMatcher) == null)
		    location = mark;
	    }

	    if (info.backwards) {
		if (location == dot)
		    location = mark;
		else
		    location = dot;
	    }
	}

	TextOffset start = new TextOffset(
	    location.getTextNode(), location.getOffset());

	// The option word is built from the info flags: smartMode chooses between bits 4 and 2, and
	// ignoreCase, wholeWord and backwards each add one more bit.
	int options = 0;

	if (info.smartMode)
	    options |= 4;

	else
	    options |= 2;

	if (info.ignoreCase)
	    options |= 8;

	if (info.wholeWord)
	    options |= 0x10;

	if (info.backwards)
	    options |= 0x20;

	SearchReplaceText srtext;
	// Forwards, the start goes in the first position with the second null; backwards, the order is
	// reversed. Regular expressions pass the compiled Matcher, and plain searches pass the
	// searched string.
	if (info.backwards) {
	    if (info.regularExpression)
		srtext = new SearchReplaceText(
		    null, start,
		    m, info.replacement, options);
	    else
		srtext = new SearchReplaceText(
		    null, start,
		    info.searched, info.replacement, options);

	} else { // Forwards.
	    if (info.regularExpression)
		srtext = new SearchReplaceText(
		    start, null,
		    m, info.replacement, options);
	    else
		srtext = new SearchReplaceText(
		    start, null,
		    info.searched, info.replacement, options);
	}
	
	return srtext;
    }

    private void stop() {
	cancel();
    }

    private void skip() {
	if (done)
	    return;

	// The current hit is left unchanged and the search moves on from the shared SearchReplaceText.
	TextOffset[] offsets = searchReplaceText.search();
	if (offsets == null) {
	    searchFailed();
	} else {
	    searchSuccessful(offsets);
	}
    }

    private void skipElement() {
	if (done)
	    return;

	// Same as skip, but SearchReplaceText.skipElement supplies the next hit.
	TextOffset[] offsets = searchReplaceText.skipElement();

	if (offsets == null) {
	    searchFailed();
	} else {
	    searchSuccessful(offsets);
	}
    }

    private void replace() {
	if (done)
	    return;

	DocumentView view = app.getActiveDocumentView();
	if (view == null)
	    return;

	// Cleared before editing so that editingContextChanged returns early instead of ending the
	// session because of the replacement's own changes.
	expectedMark = null;
	expectedDot = null;

	// A null range means nothing was replaced, and then no undo description is set.
	TextRange range = searchReplaceText.replace();

	if (range != null) {
	    view.describeUndo(Msg.msg("searchReplaceText"));
	}

	// After the replacement the search continues: a further hit is selected, otherwise the session
	// ends.
	TextOffset[] offsets = searchReplaceText.search();

	// The count message is built before setDone, because setDone nulls searchReplaceText and
	// searchReplaceInfo.
	if (offsets == null) {
	    // No more occurrences to find.
	    String countText = Msg.msg(
		"replacedText",
		new Integer(searchReplaceText.getReplacementCount()),
		shorten(searchReplaceInfo.searched, 20));

	    setDone(true);

	    // Select the last replacement.
	    if (range != null) {
		// The last replacement lies inside one text node, so a range at offset 4 with count 3
		// selects offsets 4 to 7.
		selectText(
		    view,
		    range.text, range.offset,
		    range.text, range.offset + range.count);
	    }

	    app.showStatus(countText);

	} else {
	    searchSuccessful(offsets);
	}
    }

    private void replaceAll() {
	if (done)
	    return;

	DocumentView view = app.getActiveDocumentView();
	if (view == null)
	    return;

	expectedMark = null;
	expectedDot = null;

	// Unlike replace, the session always ends here, whether or not anything was replaced.
	TextRange ranges[] = searchReplaceText.replaceAll();

	if (ranges.length > 0) {
	    view.describeUndo(Msg.msg("searchReplaceAllText"));
	}

	// Built before setDone for the same reason as in replace.
	String countText = Msg.msg(
	    "replacedText",
	    new Integer(searchReplaceText.getReplacementCount()),
	    shorten(searchReplaceInfo.searched, 20));

	setDone(true);

	// Only the last range is selected, which leaves the caret after the final replacement.
	if (ranges.length > 0) {
	    TextRange range = ranges[ranges.length - 1];
	    selectText(
		view,
		range.text, range.offset,
		range.text, range.offset + range.count);	
	}

	app.showStatus(countText);
    }

    /**
     * cancel ends any session, and keyboard focus returns to the view's panel even when already
     * idle; stop and Escape both end up here.
     */
    private void cancel() {
	if (!done)
	    setDone(true);

	// Return keyboard focus to the View panel.
	DocumentView view = app.getActiveDocumentView();
	if (view != null)
	    view.getPanel().requestFocus();
    }
}
