/*
 * Runs an interactive spell check over the XML document shown in a DocumentView and shows each
 * finding in a Swing panel. start() prepares a SpellChecker and a SpellCheckHelper, and initHelper
 * picks the starting text position. checkNext then returns a result code, and showResult either
 * handles that code itself or stops to wait for the user. Each user action (replace, replace all,
 * ignore, ignore all, skip element, learn, language change) updates the helper, asks it for the
 * next code and calls showResult again. The fields done, checkResult, helper and spellCheck hold
 * the state of a run. setDone resets them and switches every control between the idle and running
 * states.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.InfoBorder;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.spellchecker.SpellChecker;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SpellCheckPane extends JPanel
    implements ActionListener, ListSelectionListener
{
    //
    // Key accelerated command buttons. //////////////////////////////////
    //

    protected TextIcon[] functionKeyIcons = new TextIcon[8];
    
    protected JComboBox languageCombo;
    protected JTextField errorField;
    protected JTextField curLangField;
    protected JTextField badWordField;
    protected JTextField replacementField;
    protected JList suggestionList;
    protected JCheckBox startFromCaretToggle;

    protected JButton startButton;
    protected JButton replaceButton;
    protected JButton replaceAllButton;
    protected JButton ignoreButton;
    protected JButton ignoreAllButton;
    protected JButton skipElementButton;
    protected JButton learnButton;

    /**
     * Language codes that run parallel to the combo model built from getAvailableLanguages(true),
     * because start and selectLanguage index this array with the combo's selected index.
     */
    protected String[] languages;

    protected DocumentView docView;
    protected SpellChecker spellCheck = null;
    protected SpellCheckHelper helper = null;
    /**
     * Last code returned by the helper, interpreted by showResult: 0 means the check is complete,
     * and 1 to 5 are the findings listed there. replace reads it to decide whether to learn a
     * suggestion.
     */
    protected int checkResult = 0;
    /**
     * True while no check is running, which is also the state the panel is built in; every action
     * method returns early while it is set.
     */
    protected boolean done = true;
    /**
     * Record what selectWord last highlighted: the element owning an attribute, or the start and
     * end of a word in a text node. setDone and selectWord both clear them.
     */
    protected Element selectedElement = null;
    protected TextOffset selectionMark = null;
    protected TextOffset selectionDot = null;
    /**
     * Reused by initHelper to look for the dot's text node among the nodes after the mark's node.
     */
    protected Traversal.TextNodeMatcher textNodeMatcher =
	new Traversal.TextNodeMatcher();

    /**
     * When buttonsBeside is true, the form fills column 0 across seven rows and the buttons stack
     * in column 1. Otherwise the buttons stack in column 0 below the form. The icons must exist
     * before the first configureButton call reads functionKeyIcons[0]. setDone(true) runs last
     * because it touches every field and button.
     */
    public SpellCheckPane(boolean buttonsBeside)
    {
	super(new GridBagLayout());

	registerKeyBoardActions();
	createFunctionKeyIcons();

	final int d = 2;

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.left = d;
	gbc.insets.right = d;
	gbc.anchor = GridBagConstraints.NORTHWEST;

	JPanel p;

	p = createForm();

	gbc.gridx = 0;
	gbc.gridy = 0;
	if(buttonsBeside) {
	    // Seven rows is the height of the stacked start, replace, replace all, ignore, ignore all,
	    // skip element and learn buttons.
	    gbc.gridheight = 7;
	}
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	add(p, DialogUtil.px(gbc));

	//

	String s;

	s = Msg.msg("SCP.start");
	startButton = new JButton(s);
	startButton.setActionCommand("start");
	startButton.addActionListener(this);

	// Outer separation of 2px.

	if(buttonsBeside) {
	    gbc.gridx = 1;
	    gbc.gridy = 0;
	    gbc.gridheight = 1;
	} else {
	    // gridheight is still 1 here, so the buttons take the rows below the form, starting at row
	    // 1.
	    ++gbc.gridy;
	}

	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 0.0;
	gbc.weighty = 0.0;
	if(buttonsBeside) {
	    gbc.insets.top = d;
	    // The wider left inset separates the button column from the form.
	    gbc.insets.left = 7;
	} else {
	    gbc.insets.left = d;
	}
	add(startButton, DialogUtil.px(gbc));

	configureButton(startButton);

	//

	s = Msg.msg("SCP.replace");
	replaceButton = new JButton(s);
	replaceButton.setActionCommand("replace");
	replaceButton.addActionListener(this);

	// Inner separation of 1px.
	++gbc.gridy;
	gbc.insets.top = 1;
	add(replaceButton, DialogUtil.px(gbc));

	configureButton(replaceButton);

	//

	s = Msg.msg("SCP.replaceAll");
	replaceAllButton = new JButton(s);
	replaceAllButton.setActionCommand("replaceAll");
	replaceAllButton.addActionListener(this);

	++gbc.gridy;
	add(replaceAllButton, DialogUtil.px(gbc));

	configureButton(replaceAllButton);

	//

	s = Msg.msg("SCP.ignore");
	ignoreButton = new JButton(s);
	ignoreButton.setActionCommand("ignore");
	ignoreButton.addActionListener(this);

	++gbc.gridy;
	add(ignoreButton, DialogUtil.px(gbc));

	configureButton(ignoreButton);
	
	//

	s = Msg.msg("SCP.ignoreAll");
	ignoreAllButton = new JButton(s);
	ignoreAllButton.setActionCommand("ignoreAll");
	ignoreAllButton.addActionListener(this);

	++gbc.gridy;
	add(ignoreAllButton, DialogUtil.px(gbc));

	configureButton(ignoreAllButton);
	
	//

	s = Msg.msg("SCP.skipElement");
	skipElementButton = new JButton(s);
	skipElementButton.setActionCommand("skipElement");
	skipElementButton.addActionListener(this);

	++gbc.gridy;
	add(skipElementButton, DialogUtil.px(gbc));

	configureButton(skipElementButton);

	//

	s = Msg.msg("SCP.learn");
	learnButton = new JButton(s);
	learnButton.setActionCommand("learn");
	learnButton.addActionListener(this);

	++gbc.gridy;
	// Only the last button gets a bottom inset, giving the outer 2px margin.
	gbc.insets.bottom = d;
	add(learnButton, DialogUtil.px(gbc));

	configureButton(learnButton);

	//
	
	initLanguages();
	initStartFromCaret();

	setDone(true);
    }

    /**
     * Rows from top to bottom: the language label and combo across both columns; the error field
     * (weight 0.75) beside the current-language field (weight 0.25); the bad word; the "replace
     * with" label and field; the suggestions label; the suggestion list, which takes all extra
     * space; and the start-from-caret checkbox.
     */
    protected JPanel createForm()
    {
	final int d = 2;

	JPanel p = new JPanel(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = d;
	gbc.insets.left = d;
	gbc.anchor = GridBagConstraints.WEST;

	JLabel l;
	String s;

	JPanel p2 = new JPanel(DialogUtil.pxBorderLayout(2, 2));

	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 2;
	gbc.insets.right = d;
	p.add(p2, DialogUtil.px(gbc));

	s = Msg.msg("SCP.defaultLanguage");
	l = new JLabel(DialogUtil.buttonLabel(s));
	DialogUtil.setDisplayedMnemonic(l, s);
	p2.add(l, BorderLayout.WEST);

	languageCombo = new JComboBox();
	languageCombo.setEditable(false);
	p2.add(languageCombo, BorderLayout.CENTER);

	l.setLabelFor(languageCombo);

	// Error field and Current language field.
	//

	JTextField f;

	f = new JTextField(18);
	errorField = f;
	f.setForeground(Color.red.darker());
	InfoBorder.configureField(f);

	++gbc.gridy;
	gbc.gridwidth = 1;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 0.75;
	gbc.insets.right = 0;
	p.add(f, DialogUtil.px(gbc));

	f = new JTextField(2);
	curLangField = f;
	InfoBorder.configureField(f);

	++gbc.gridx;
	gbc.weightx = 0.25;
	gbc.insets.left = 1;
	gbc.insets.right = d;
	p.add(f, DialogUtil.px(gbc));

	// "Bad word".
	//

	f = new JTextField(20);
	badWordField = f;
	InfoBorder.configureField(f);

	gbc.gridx = 0;
	++gbc.gridy;
	gbc.gridwidth = 2;
	gbc.insets.top = 1;
	gbc.insets.left = d;
	gbc.weightx = 1.0;
	p.add(f, DialogUtil.px(gbc));

	//

	s = Msg.msg("SCP.replaceWith");
	l = new JLabel(DialogUtil.buttonLabel(s));
	DialogUtil.setDisplayedMnemonic(l, s);

	gbc.insets.top = d;
	++gbc.gridy;
	p.add(l, DialogUtil.px(gbc));

	//
	
	f = new JTextField();
	replacementField = f;
	// Enter in the replacement field fires the same "replace" command as the button.
	f.setActionCommand("replace");
	f.addActionListener(this);

	++gbc.gridy;
	gbc.insets.top = 1;
	p.add(f, DialogUtil.px(gbc));

	l.setLabelFor(f);

	//

	s = Msg.msg("SCP.suggestions");
	l = new JLabel(DialogUtil.buttonLabel(s));
	DialogUtil.setDisplayedMnemonic(l, s);

	++gbc.gridy;
	gbc.insets.top = d;
	p.add(l, DialogUtil.px(gbc));

	//

	JList list = new JList();
	suggestionList = list;
	list.addListSelectionListener(this);
	list.addMouseListener
	    (new MouseAdapter() 
		{
		    // The first click of a double click already selects the item, so valueChanged has
		    // copied it into the replacement field before replace() reads that field.
		    public void mouseClicked(MouseEvent e)
		    {
			if(e.getClickCount() == 2) {
			    replace();
			}
		    }
		});

	l.setLabelFor(list);

	JScrollPane sp = new JScrollPane(list);

	++gbc.gridy;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.insets.top = 1;
	p.add(sp, DialogUtil.px(gbc));

	//

	s = Msg.msg("SCP.startFromCaret");
	JCheckBox c = new JCheckBox(DialogUtil.buttonLabel(s));
	startFromCaretToggle = c;
	DialogUtil.setMnemonic(c, s);
	c.setActionCommand("toggleStartFromCaret");
	c.addActionListener(this);

	++gbc.gridy;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0.0;
	gbc.weighty = 0.0;
	gbc.insets.top = d;
	gbc.insets.bottom = d;
	p.add(c, DialogUtil.px(gbc));

	return p;
    }

    /**
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while focus is in any child, such as
     * the replacement field. F2 sends "stop" rather than "start", so it only ends a running check;
     * when idle, stop reaches cancel, which does nothing.
     */
    protected void registerKeyBoardActions()
    {
	int facing = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;

	registerKeyboardAction(this, "stop",
	    KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), facing);

	registerKeyboardAction(this, "replace",
	    KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), facing);

	registerKeyboardAction(this, "replaceAll",
	    KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), facing);

	registerKeyboardAction(this, "ignore",
	    KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), facing);

	registerKeyboardAction(this, "ignoreAll",
	    KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), facing);

	registerKeyboardAction(this, "skipElement",
	    KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), facing);

	registerKeyboardAction(this, "learn",
	    KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), facing);
    }

    /**
     * Builds a bold monospaced font two points smaller than the panel font. The key colour is the
     * background darkened twice with blue raised to at least 192. For example, background
     * (238,238,238) becomes 166 and then 116, giving (116,116,192). The disabled foreground equals
     * the background, so key labels vanish on disabled buttons.
     */
    protected void createFunctionKeyIcons()
    {
	Font f = this.getFont();
	Font boldMono = new Font("Monospaced", Font.BOLD, f.getSize() - 2);

	Color bg = this.getBackground();
	Color c = bg.darker().darker();
	Color fg = new Color(c.getRed(), c.getGreen(), 
	    Math.max(192, c.getBlue()));

	int k = 0;
	TextIcon i;

	i = new TextIcon("F9", boldMono, null, null, this);
	functionKeyIcons[k++] = i;

        for(int e = functionKeyIcons.length; k < e; ++k) {
	    i = new TextIcon("F" + (1 + k), boldMono, fg, null, this);
	    i.setDisabledForeground(bg);
	    functionKeyIcons[k] = i;
	}
    }

    protected void configureButton(JButton button)
    {
	button.setIcon(functionKeyIcons[0]);
	DialogUtil.setIconic(button);
	button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * Picks the first candidate present in languages: the last selected language, then "en", then
     * "en-US", then the first available one. For example, with no last selection and languages
     * {"de","en-US"}, "en" is not found and "en-US" gives index 1. With no languages, null is
     * stored as the last selection. The listener is added after setSelectedIndex, so the initial
     * selection does not trigger selectLanguage.
     */
    protected void initLanguages()
    {
	languages = SpellCheckEnv.getAvailableLanguages(false);
	languageCombo.setModel
	    (new DefaultComboBoxModel(SpellCheckEnv.getAvailableLanguages(true)));
	int selected = -1;

	String language = null;	

	if(languages.length > 0) {
	    String t[] = {
		SpellCheckEnv.getLastSelectedLanguage(),
		"en", "en-US",
		languages[0]
	    };

	    for(String e : t) {
		if(e != null) {
		    selected = StringList.indexOf(languages, e);

		    if(selected >= 0) {
			language = e;
			break;
		    }
		}
	    }
	}

	if(selected >= 0) {
	    languageCombo.setSelectedIndex(selected);
	}

	SpellCheckEnv.setLastSelectedLanguage(language);

	languageCombo.setActionCommand("selectLanguage");
	languageCombo.addActionListener(this);
    }

    protected void initStartFromCaret()
    {
	startFromCaretToggle.setSelected(SpellCheckEnv.getStartFromCaret());
    }

    public void valueChanged(ListSelectionEvent e)
    {
	// Null when the selection is cleared, for example by setListData; the replacement field is
	// then left as it is.
	String s = (String)suggestionList.getSelectedValue();

	if(s != null) {
	    replacementField.setText(s);
	}
    }
    
    /**
     * Receives commands from the buttons, the replacement field, the combo, the checkbox and the
     * F-key bindings; unmatched commands are ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
	String actionCommand = e.getActionCommand();

	if("start".equals(actionCommand)) {
	    start();
	} else if("stop".equals(actionCommand)) {
	    stop();
	} else if("replace".equals(actionCommand)) {
	    replace();
	} else if("replaceAll".equals(actionCommand)) {
	    replaceAll();
	} else if("ignore".equals(actionCommand)) {
	    ignore();
	} else if("ignoreAll".equals(actionCommand)) {
	    ignoreAll();
	} else if("skipElement".equals(actionCommand)) {
	    skipElement();
	} else if("learn".equals(actionCommand)) {
	    learn();
	} else if("selectLanguage".equals(actionCommand)) {
	    selectLanguage();
	} else if("toggleStartFromCaret".equals(actionCommand)) {
	    toggleStartFromCaret();
	} else if("cancel".equals(actionCommand)) {
	    cancel();
	}
    }

    public JTextField getReplacementField()
    {
	return replacementField;
    }

    /**
     * A running check is ended first, because the helper's positions belong to the previous
     * document. Start is enabled only when the view has a document.
     */
    public void setDocumentView(DocumentView docView)
    {
	if(!done) {
	    setDone(true);
	}

	this.docView = docView;

	startButton.setEnabled(docView != null && docView.getDocument() != null);
    }

    public DocumentView getDocumentView()
    {
	return docView;
    }

    /**
     * Returns true at once when there is no document. Otherwise it restarts the check and returns
     * done. That value is true if the check completed without any finding for the user, or could
     * not start. It is false if the check stopped on a word that is waiting for the user.
     */
    public boolean spellCheck()
    {
	if(docView == null || docView.getDocument() == null) {
	    return true;
	}

	if(!done) {
	    setDone(true);
	}

	start();
	return done;
    }

    public void cancel()
    {
	if(!done) {
	    setDone(true);
	}
    }

    /**
     * Resets all per-run state and empties every field and the suggestion list. Ending a run also
     * resets the spell checker and drops the helper. The start button switches between "start" and
     * "stop", and F-key icons are shown only while running. The action controls are enabled only
     * while running, and the checkbox only while idle.
     */
    protected void setDone(boolean b)
    {
	done = b;
	checkResult = 0;
	selectedElement = null;
	selectionMark = null;
	selectionDot = null;

	showStatus("", false);

	if(done) {
	    if(spellCheck != null) {
		SpellCheckEnv.resetSpellChecker(spellCheck);
	    }

	    helper = null;
	}

	errorField.setText("");
	curLangField.setText("");
	badWordField.setText("");
	replacementField.setText("");
	suggestionList.setListData(StringUtil.EMPTY_LIST);

	String s;
	String actionCommand;

	if(done) {
	    s = Msg.msg("SCP.start");
	    actionCommand ="start";
	} else {
	    s = Msg.msg("SCP.stop");
	    actionCommand = "stop";
	}

	startButton.setText(s);
	startButton.setActionCommand(actionCommand);

	if(done) {
	    startButton.setIcon(functionKeyIcons[0]);
	    replaceButton.setIcon(functionKeyIcons[0]);
	    replaceAllButton.setIcon(functionKeyIcons[0]);
	    ignoreButton.setIcon(functionKeyIcons[0]);
	    ignoreAllButton.setIcon(functionKeyIcons[0]);
	    skipElementButton.setIcon(functionKeyIcons[0]);
	    learnButton.setIcon(functionKeyIcons[0]);
	} else {
	    startButton.setIcon(functionKeyIcons[1]);
	    replaceButton.setIcon(functionKeyIcons[2]);
	    replaceAllButton.setIcon(functionKeyIcons[3]);
	    ignoreButton.setIcon(functionKeyIcons[4]);
	    ignoreAllButton.setIcon(functionKeyIcons[5]);
	    skipElementButton.setIcon(functionKeyIcons[6]);
	    learnButton.setIcon(functionKeyIcons[7]);
	}

	replacementField.setEnabled(!done);
      	suggestionList.setEnabled(!done);
	startFromCaretToggle.setEnabled(done);
	replaceButton.setEnabled(!done);
	replaceAllButton.setEnabled(!done);
	ignoreButton.setEnabled(!done);
	ignoreAllButton.setEnabled(!done);
	skipElementButton.setEnabled(!done);
	learnButton.setEnabled(!done);
    }

    protected void showStatus(String message, boolean raised)
    {
	ShowStatus.showStatus(this, message);
    }

    /**
     * With no languages, spellCheck stays null and an error is shown. The dialog is parented to
     * docView's panel, so docView must be set; the start button is enabled only when it has a
     * document. setDone(false) runs before the helper is created because it clears the fields. A
     * failed initHelper undoes it with setDone(true).
     */
    protected void start()
    {
	if(spellCheck == null) {
	    if(languages.length > 0) {
		// Create and setup a new SpellChecker.
		spellCheck = SpellCheckEnv.newSpellChecker();
	    }

	    if(spellCheck == null) {
		Alert.showError
		    (docView.getPanel(), Msg.msg("SCP.noDictionaries"));
		return;
	    }
	} else {
	    // Reset the SpellChecker, possibly modified by an earlier run.
	    SpellCheckEnv.resetSpellChecker(spellCheck);
	}

	SpellCheckEnv.setLastSelectedLanguage
	    (languages[languageCombo.getSelectedIndex()]);

	boolean fromCaret = startFromCaretToggle.isSelected();
	SpellCheckEnv.setStartFromCaret(fromCaret);

	setDone(false);

	helper = new SpellCheckHelper(spellCheck);

	if(!initHelper(fromCaret)) {
	    setDone(true);
	    return;
	}

	checkResult = helper.checkNext();
	showResult();
    }

    /**
     * Returns false without a message when there is no mark manager or the document has no text
     * node. Otherwise there are three starting points: offset 0 of the document's first text node,
     * a selected element, or the later of mark and dot. For example, with mark at offset 5 and dot
     * at offset 2 in the same node, checking starts at offset 5, the end of the selection.
     */
    protected boolean initHelper(boolean fromCaret)
    {
	MarkManager markManager = docView.getMarkManager();

	if(markManager == null) {
	    return false;
	}

	TextLocation dot = markManager.getDot();

	if(dot == null) {
	    Alert.showError
		(docView.getPanel(), Msg.msg("SCP.documentContainsNoText"));
	    return false;
	}

	if(!fromCaret) {
	    // Check the entire document.

	    TextNode firstTextNode;
	    firstTextNode = (TextNode)
		Traversal.traverse(docView.getDocument().getRootElement(), 
				   Traversal.textNodeFinder);

	    if(firstTextNode == null) {
		return false;
	    }

	    helper.initCheck(firstTextNode, 0);
	    return true;
	} else {
	    // Check content of the selected element.

	    Element el = docView.getSelectedElement(false);

	    if(el != null) {
		helper.initCheck(el);
		return true;
	    }

	    // Start from whichever of mark and dot comes last.

	    TextLocation startLocation = dot;

	    TextLocation mark = markManager.getMark();
	    if(mark != null) {
		TextNode markNode = mark.getTextNode();
		int markOffset = mark.getOffset();

		TextNode dotNode = dot.getTextNode();
		int dotOffset = dot.getOffset();

		if(markNode == dotNode) {
		    if(markOffset > dotOffset) {
			startLocation = mark;
		    }
		} else {
		    // The matcher is shared, so its target must be set before every traversal.
		    textNodeMatcher.searchedNode = dotNode;
		    // Search for dot after mark;
		    if(Traversal.traverseAfter(markNode, 
		        textNodeMatcher) == null) {
			// Not found: mark comes after dot.
			startLocation = mark;
		    }
		}
	    }

	    helper.initCheck(startLocation.getTextNode(),
		startLocation.getOffset());
	    return true;
	}
    }

    /**
     * Loops without returning to the user while codes are automatic. Code 1 replaces the word with
     * its learned replacement and asks for the next code, and any unlisted code also just
     * advances. Codes 2 to 5 fill the form and return to wait for a user action. Code 0 ends the
     * run.
     */
    protected void showResult()
    {
	for(;;) {
	    switch(checkResult) {
	    case 0: // Completed.
		{
		    setDone(true);
		    showStatus(Msg.msg("SCP.spellCheckingCompleted"), true);
		    return;
		}

	    case 1: // Word having a learned automatic replacement.
		{
		    String badWord = helper.getWord();
		    replaceBadWord(helper.getReplacement(badWord));
		    break;
		}

	    case 2: // Unknown word.
	    case 3: // Wrong capitalization.
	    case 4: // Duplicated words.
	    case 5: // Bad punctuation.
		{
		    String badWord = helper.getWord();

		    setField(badWordField, badWord);

		    selectWord
			(helper.getCurrentXNode(), helper.getCurrentOffset(),
			    badWord.length());

		    boolean hasSuggestions = false;

		    switch(checkResult) {
		    case 2:
			setField(errorField, Msg.msg("SCP.unknownWord"));
			hasSuggestions = true;
			break;
		    case 3:
			setField(errorField, Msg.msg("SCP.wrongCap"));
			hasSuggestions = true;
			break;
		    case 4:
			setField(errorField, Msg.msg("SCP.duplicatedWords"));
			break;
		    case 5:
			setField(errorField, Msg.msg("SCP.badPunctuation"));
			break;
		    }

		    String language = helper.getCurrentLanguage();
		    setField(curLangField, (language == null) ? "" : language);

		    // Replace all, ignore all and learn are offered only for unknown words and wrong
		    // capitalisation. Their action methods also check isEnabled, so F4, F6 and F8 cannot
		    // bypass this.
		    replaceAllButton.setEnabled(hasSuggestions);
		    ignoreAllButton.setEnabled(hasSuggestions);
		    learnButton.setEnabled(hasSuggestions);
	
		    if(hasSuggestions) {
			String[] suggestions = helper.getSuggestions();
			suggestionList.setListData(suggestions);
			if(suggestions.length > 0) {
			    replacementField.setText(suggestions[0]);
			} else {
			    replacementField.setText(badWord);
			    replacementField.selectAll();
			}
		    } else {
			suggestionList.setListData(StringUtil.EMPTY_LIST);
			replacementField.setText("");
		    }

		    // Scrolls the freshly loaded list back to its top.
		    suggestionList.ensureIndexIsVisible(0);

		    // Focus goes to the replacement field so Enter applies the replacement.
		    replacementField.requestFocus();
		    return;
		}
	    }

	    checkResult = helper.checkNext();
	}
    }

    /**
     * Moving the caret to 0 keeps the start of a long text visible in the narrow field.
     */
    protected static final void setField(JTextField field, String text)
    {
	field.setText(text);

	if(text != null && text.length() > 0) {
	    field.setCaretPosition(0);
	}
    }

    /**
     * Text in an attribute cannot be highlighted, so the owning element is selected instead. The
     * value is shown in the status bar with the word enclosed in markers and trimmed to about 54
     * characters. The end marker is inserted first so that offset still points at the word's
     * start. Example: value length 100, word at offset 60, length 5. buf becomes 102 long and
     * wordLength 7. n = (102-54)/2 = 24, so the length becomes 81 and the offset 39. Then e =
     * 81-max(54,46) = 27 is cut from the end, giving 57 characters that still contain the word.
     */
    protected void selectWord(XNode xnode, int offset, int wordLength)
    {
	selectedElement = null;
	selectionMark = null;
	selectionDot = null;

	if(xnode instanceof Attribute) {
	    Attribute attr = (Attribute)xnode;
	    
	    selectedElement = attr.element;
	    docView.selectShowNode(selectedElement);

	    StringBuilder buf = new StringBuilder(attr.value);
	    buf.insert(offset + wordLength, '\u00ab');
	    buf.insert(offset, '\u00bb');

	    wordLength += 2; // Because of added \u00bb and \u00ab.

	    // Following preserves both the beginning and end of the word.

	    int length = buf.length();
	    final int max = 54;

	    if(length > max) {
		if(offset > 3) {
		    // Beginning of the attribute value is cut.

		    int n = (length - Math.max(max, wordLength)) / 2;
		    if(n > 0) {
			n = Math.min(n, offset);
		    } else {
			n = offset;
		    }

		    buf.delete(0, n);
		    buf.insert(0, "...");

		    length = length - n + 3;
		    offset = offset - n + 3;
		}

		if(length > max) {
		    // Still too long: end of attr value is cut.

		    int e = length - Math.max(max, offset + wordLength);

		    if(e > 0) {
			buf.delete(length - e, length);
			buf.append("...");
		    }
		}
	    }

	    String text =
		Msg.msg("SCP.checkingAttribute",
		    attr.name.format(true, attr.element), buf.toString());

	    showStatus(text, false);
	} else {
	    // For a text node, the word is highlighted in the view from offset to offset plus
	    // wordLength.
	    TextNode t = (TextNode)xnode;
	    selectionMark = new TextOffset(t, offset);
	    selectionDot = new TextOffset(t, offset + wordLength);

	    docView.selectShowText(selectionMark.text, selectionMark.offset,
		selectionDot.text, selectionDot.offset);

	    showStatus("", false);
	}
    }

    /**
     * Returns null when the replacement is null or equals the bad word. Otherwise it returns the
     * bad word, even when the node is not editable and nothing was changed. The edit, the undo
     * description and the reselection of the new, possibly longer word run between beginMark and
     * endMark.
     */
    protected String replaceBadWord(String replacement)
    {
	String badWord = helper.getWord();

	if(replacement != null && !replacement.equals(badWord)) {
	    XNode xnode = helper.getCurrentXNode();
	    int offset = helper.getCurrentOffset();

	    boolean enabled;

	    if(xnode instanceof Attribute) {
		Attribute attr = (Attribute)xnode;
		enabled = attr.element.isEditable();
	    } else {
		TextNode t = (TextNode)xnode;
		enabled = t.isEditable();
	    }

	    if(!enabled) {
		return badWord;
	    }

	    MarkManager markManager = docView.getMarkManager();
	    markManager.beginMark();

	    helper.replaceBadWord(badWord, replacement);

	    docView.describeUndo(Msg.msg("SCP.fixSpelling"));
		
	    selectWord(xnode, offset, replacement.length());

	    markManager.endMark();
	    return badWord;
	}

	return null;
    }

    protected void stop()
    {
	cancel();
    }

    /**
     * Advances even when nothing was replaced. A suggestion is learned only for unknown words and
     * wrong capitalisation.
     */
    protected void replace()
    {
	if(done) {
	    return;
	}

	String replacement = replacementField.getText();
	String badWord = replaceBadWord(replacement);

	if(badWord != null) {
	    if(checkResult == 2 ||
		checkResult == 3) {
		// badWord is assumed to have been NOT recognized.

		// Next time user requests spellchecking, suggest this learned
		// replacement as an alternative if a matching bad word is
		// found.

		learnSuggestion(badWord, replacement);
	    }
	}
	
	checkResult = helper.checkNext();
	showResult();
    }

    /**
     * Reads the list model, which still holds the current word's suggestions because showResult
     * has not run yet. A blank replacement is never learned. A replacement counts as new unless it
     * is among the first three suggestions. For example, with {"their","there","the","they"},
     * choosing "they" at index 3 is still learned.
     */
    protected void learnSuggestion(String badWord, String replacement)
    {
	if(replacement.trim().length() == 0) {
	    return;
	}

	ListModel m = suggestionList.getModel();
	
	int max = Math.min(3, m.getSize());

	boolean newSuggestion = true;

	for(int k = 0; k < max; ++k) {
	    if(replacement.equals((String)m.getElementAt(k))) {
		newSuggestion = false;
		break;
	    }
	}

	if(newSuggestion) {
	    // Remember the replacement as a suggestion for this word.
	    helper.learnSuggestion(badWord, replacement);
	}
    }

    /**
     * Recording an automatic replacement makes later occurrences come back as code 1, which
     * showResult replaces without stopping.
     */
    protected void replaceAll()
    {
	if(done || !replaceAllButton.isEnabled()) {
	    return;
	}

	String replacement = replacementField.getText();
	String badWord = replaceBadWord(replacement);

	if(badWord != null) {
	    // Always auto-replace.
	    helper.learnAutoReplacement(badWord, replacement);

	    learnSuggestion(badWord, replacement);
	}
	
	checkResult = helper.checkNext();
	showResult();
    }

    /**
     * Moves on without changing the document or the helper's word lists.
     */
    protected void ignore()
    {
	if(done) {
	    return;
	}

	checkResult = helper.checkNext();
	showResult();
    }

    /**
     * Calls learnWord with false; learn uses true.
     */
    protected void ignoreAll()
    {
	if(done || !ignoreAllButton.isEnabled()) {
	    return;
	}

	String badWord = helper.getWord();
	helper.learnWord(badWord, false);

	checkResult = helper.checkNext();
	showResult();
    }

    /**
     * Resumes after the current element through checkAfterElement instead of checkNext.
     */
    protected void skipElement()
    {
	if(done) {
	    return;
	}

	checkResult = helper.checkAfterElement(); 
	showResult();
    }

    protected void learn()
    {
	if(done || !learnButton.isEnabled()) {
	    return;
	}

	String badWord = helper.getWord();
	helper.learnWord(badWord, true);

	checkResult = helper.checkNext();
	showResult();
    }

    /**
     * Always stores the choice. During a run it also switches the helper's language and asks for
     * the next code, so the form reflects the new language.
     */
    protected void selectLanguage()
    {
	int k = languageCombo.getSelectedIndex();

	SpellCheckEnv.setLastSelectedLanguage(languages[k]);

	if(!done) {
	    helper.selectLanguage(languages[k]);
	    checkResult = helper.checkNext(); 
	    showResult();
	}
    }

    /**
     * The choice is saved as soon as it changes; start saves it again when a run begins.
     */
    protected void toggleStartFromCaret()
    {
	SpellCheckEnv.setStartFromCaret(startFromCaretToggle.isSelected());
    }
}
