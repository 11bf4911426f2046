/*
 * Builds a Swing panel that runs an interactive spell check over the document shown in a
 * DocumentView, stopping at each problem so the user can decide what to do. start() obtains or
 * reconfigures a SpellChecker, wraps it in a SpellCheckHelper, and positions it with initHelper.
 * The result codes from checkNext then feed showResult, which keeps advancing until a problem
 * needs the user or checking ends. Buttons, the F2–F8 keys, Enter in the replacement field and a
 * double-click on a suggestion all reach actionPerformed, whose handlers act on the current word
 * and resume checking. The shared state is done, helper and checkResult, and setDone is where it
 * is reset and the controls are switched between idle and running.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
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
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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

public class SpellCheckPane
    extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * Index 0 holds the plain icon that every button shows while idle; indexes 1 to 7 hold the
     * F2–F8 key hints that setDone assigns, in order, to the start, replace, replaceAll, ignore,
     * ignoreAll, skipElement and learn buttons while a check runs.
     */
    protected TextIcon[] functionKeyIcons = new TextIcon[8];
    
    // The form fields.
    
    protected JComboBox languageCombo;
    protected JTextField errorField;
    protected JTextField curLangField;
    protected JTextField badWordField;
    protected JTextField replacementField;
    protected JList suggestionList;
    protected JCheckBox startFromCaretToggle;

    // The buttons.

    protected JButton startButton;
    protected JButton replaceButton, replaceAllButton;
    protected JButton ignoreButton, ignoreAllButton;
    protected JButton skipElementButton;
    protected JButton learnButton;
    
    /**
     * Language codes parallel to the combo box entries, so a combo index maps directly to a code;
     * stays null if no spell checker could be created.
     */
    protected String[] languages;
    
    protected DocumentView docView;

    /**
     * Created on the first start() and then kept across runs; later runs only reconfigure it
     * through SpellCheckerFactory.
     */
    protected SpellChecker spellCheck = null;
    /**
     * Exists only during a running check; setDone(true) drops it, and every handler tests done
     * before touching it.
     */
    protected SpellCheckHelper helper = null;
    /**
     * Last code from the helper: 0 ends the check, 1 asks for an automatic replacement, and 2 to 5
     * are problems shown to the user (unknown word, wrong capitalization, duplicated words, bad
     * punctuation); showResult skips any other value.
     */
    protected int checkResult = 0;
    /**
     * True while idle; false from start() until the check ends, fails or is cancelled.
     */
    protected boolean done = true;
    
    /**
     * Set by selectWord, which records either the element owning a checked attribute or the
     * mark/dot pair of a checked text range; setDone clears them.
     */
    protected Element selectedElement = null;
    protected TextOffset selectionMark = null;
    protected TextOffset selectionDot = null;
    
    protected static final String[] NO_SUGGESTIONS = new String[0];
    
    /**
     * With buttonsBeside the form spans seven rows in column 0 and the seven buttons take rows 0
     * to 6 of column 1; otherwise each button is stacked in a new row below the form, all in
     * column 0.
     */
    public SpellCheckPane(boolean buttonsBeside)
    {
        super(new GridBagLayout());

        registerKeyBoardActions();
        // The icons must exist before configureButton runs for each button, and they take their
        // font and colors from this panel's current defaults.
        createFunctionKeyIcons();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.left = 2;
        constraints.insets.right = 2;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        
        JPanel form = createForm();
        constraints.gridx = 0;
        constraints.gridy = 0;
        if (buttonsBeside) {
            // Seven rows, one for each button placed beside the form.
            constraints.gridheight = 7;
        }
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        add(form, constraints);
        
        String text = Msg.msg("SCP.start");
        startButton = new JButton(text);
        startButton.setActionCommand("start");
        startButton.addActionListener(this);
        if (buttonsBeside) {
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.gridheight = 1;
        } else {
            ++constraints.gridy;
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
        add(startButton, constraints);
        configureButton(startButton);

        text = Msg.msg("SCP.replace");
        replaceButton = new JButton(text);
        replaceButton.setActionCommand("replace");
        replaceButton.addActionListener(this);
        ++constraints.gridy;
        constraints.insets.top = 1;
        add(replaceButton, constraints);
        configureButton(replaceButton);

        text = Msg.msg("SCP.replaceAll");
        replaceAllButton = new JButton(text);
        replaceAllButton.setActionCommand("replaceAll");
        replaceAllButton.addActionListener(this);
        ++constraints.gridy;
        add(replaceAllButton, constraints);
        configureButton(replaceAllButton);

        text = Msg.msg("SCP.ignore");
        ignoreButton = new JButton(text);
        ignoreButton.setActionCommand("ignore");
        ignoreButton.addActionListener(this);
        ++constraints.gridy;
        add(ignoreButton, constraints);
        configureButton(ignoreButton);

        text = Msg.msg("SCP.ignoreAll");
        ignoreAllButton = new JButton(text);
        ignoreAllButton.setActionCommand("ignoreAll");
        ignoreAllButton.addActionListener(this);
        ++constraints.gridy;
        add(ignoreAllButton, constraints);
        configureButton(ignoreAllButton);

        text = Msg.msg("SCP.skipElement");
        skipElementButton = new JButton(text);
        skipElementButton.setActionCommand("skipElement");
        skipElementButton.addActionListener(this);
        ++constraints.gridy;
        add(skipElementButton, constraints);
        configureButton(skipElementButton);

        text = Msg.msg("SCP.learn");
        learnButton = new JButton(text);
        learnButton.setActionCommand("learn");
        learnButton.addActionListener(this);
        ++constraints.gridy;
        constraints.insets.bottom = 2;
        add(learnButton, constraints);
        configureButton(learnButton);

        // setDone must come last because it writes to every field and button created above and
        // puts them into the idle state.
        initLanguages();
        setDone(true);
    }

    /**
     * Lays out the language chooser, the error and current-language read-only fields, the bad
     * word, the replacement field, the scrollable suggestion list and the start-from-caret option
     * in one grid; the suggestion list row alone takes the extra vertical space.
     */
    protected JPanel createForm()
    {
        JPanel p = new JPanel(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 2;
        constraints.insets.left = 2;
        constraints.anchor = GridBagConstraints.WEST;
        
        // Language.

        JPanel pp = new JPanel(new BorderLayout(2, 2));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.insets.right = 2;
        p.add(pp, constraints);

        String text = Msg.msg("SCP.defaultLanguage");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        pp.add(label, "West");

        languageCombo = new JComboBox();
        languageCombo.setEditable(false);
        pp.add(languageCombo, "Center");
        
        label.setLabelFor(languageCombo);

        // Status.

        errorField = new JTextField(18);
        errorField.setEditable(false);
        // One border is shared by the three read-only fields so that they look like labels instead
        // of input boxes.
        ThinBorder border = new ThinBorder(getBackground(), false, 0, 0);
        errorField.setBorder(border);
        errorField.setForeground(Color.red.darker());
        ++constraints.gridy;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The error message and the current language share a row in a 3 to 1 width ratio.
        constraints.weightx = 0.75;
        constraints.insets.right = 0;
        p.add(errorField, constraints);

        curLangField = new JTextField(2);
        curLangField.setEditable(false);
        curLangField.setBorder(border);
        ++constraints.gridx;
        constraints.weightx = 0.25;
        constraints.insets.left = 1;
        constraints.insets.right = 2;
        p.add(curLangField, constraints);

        // Bad word.

        badWordField = new JTextField(20);
        badWordField.setEditable(false);
        badWordField.setBorder(border);
        constraints.gridx = 0;
        ++constraints.gridy;
        constraints.gridwidth = 2;
        constraints.insets.top = 1;
        constraints.insets.left = 2;
        constraints.weightx = 1.0;
        p.add(badWordField, constraints);

        // Replacement.

        text = Msg.msg("SCP.replaceWith");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        constraints.insets.top = 2;
        ++constraints.gridy;
        p.add(label, constraints);

        replacementField = new JTextField();
        // Pressing Enter in the replacement field sends the same "replace" command as the Replace
        // button.
        replacementField.setActionCommand("replace");
        replacementField.addActionListener(this);
        ++constraints.gridy;
        constraints.insets.top = 1;
        p.add(replacementField, constraints);
        
        label.setLabelFor(replacementField);

        // Suggestions.

        text = Msg.msg("SCP.suggestions");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        ++constraints.gridy;
        constraints.insets.top = 2;
        p.add(label, constraints);

        suggestionList = new JList();
        suggestionList.addListSelectionListener(this);
        // A double-click on a suggestion first puts it into the replacement field through
        // valueChanged, and then replace() applies it at once.
        suggestionList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    if (event.getClickCount() == 2) {
                        replace();
                    }
                }
            });
        label.setLabelFor(suggestionList);

        JScrollPane scroller = new JScrollPane(suggestionList);
        ++constraints.gridy;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets.top = 1;
        p.add(scroller, constraints);

        // Start from caret.

        text = Msg.msg("SCP.startFromCaret");
        startFromCaretToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(startFromCaretToggle, text);
	// The checkbox starts from the stored preference, and toggleStartFromCaret writes every change
	// back.
	startFromCaretToggle.setSelected(SpellCheckerFactory.getStartFromCaret());
        startFromCaretToggle.setActionCommand("toggleStartFromCaret");
        startFromCaretToggle.addActionListener(this);
        ++constraints.gridy;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets.top = 2;
        constraints.insets.bottom = 2;
        p.add(startFromCaretToggle, constraints);

        return p;
    }

    /**
     * Binds F2 to F8 to the same commands as the buttons; the bindings fire whenever focus is
     * anywhere inside this panel, and each handler ignores them while idle.
     */
    protected void registerKeyBoardActions()
    {
        registerKeyboardAction(this, "stop",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), 
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "replace",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), 
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "replaceAll",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), 
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "ignore",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), 
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "ignoreAll",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), 
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "skipElement",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), 
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "learn",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), 
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    protected void createFunctionKeyIcons()
    {
	// The hint font is bold and two points smaller, but never below 10; for example, a 12-point
	// base gives 10 and a 14-point base gives 12.
	Font font = getFont();
	Font mediumFont = new Font(font.getFamily(), Font.BOLD,
				   Math.max(10, font.getSize()-2));

	Color bg = getBackground();
	// The hint color is the background darkened twice, with its blue component raised to at least
	// 0xC0 so the hint keeps a bluish tint.
	Color fg = new Color(bg.darker().darker().getRed(), 
			     bg.darker().darker().getGreen(), 
			     Math.max(0xC0, bg.darker().darker().getBlue()));

	int i = 0;
	TextIcon functionKeyIcon = new TextIcon("F9", mediumFont, null, null, 
						this);
	functionKeyIcons[i++] = functionKeyIcon;

	// Fills indexes 1 to 7 with "F2" to "F8"; for example, i = 1 gives "F" + (2 + 1 - 1) = "F2".
	// When a button is disabled its hint is drawn in the background color, so the hint disappears.
	for (; i < functionKeyIcons.length; ++i) {
	    functionKeyIcon = new TextIcon("F" + (2 + i - 1), mediumFont, fg, 
					   null, this);
	    functionKeyIcon.setDisabledForeground(bg);
	    functionKeyIcons[i] = functionKeyIcon;
	}
    }

    protected void configureButton(JButton button)
    {
	// Every button starts with the idle icon; setDone swaps in the key hints only while a check
	// runs.
	button.setIcon(functionKeyIcons[0]);
	DialogUtil.setIconic(button);

	button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * Fills the combo box and selects a language. If no spell checker can be created, the method
     * returns early, leaving the combo box empty, languages null and no listener attached.
     */
    protected void initLanguages()
    {
        if (SpellCheckerFactory.createSpellChecker() == null) {
            return;
        }
        
        // The codes (false) and the display texts (true) are fetched separately; the code relies
        // on both arrays listing languages in the same order, because one combo index is used for
        // both.
        languages = SpellCheckerFactory.getAvailableLanguages(false);

        String[] texts = SpellCheckerFactory.getAvailableLanguages(true);
        languageCombo.setModel(new DefaultComboBoxModel(texts));

        // Falls back in this order: the last language chosen, then "en", then the first entry. For
        // example, a stored "xx" that is not available with no "en" present either selects index
        // 0.
        String lang = SpellCheckerFactory.getLastSelectedLanguage();
        if (lang == null) {
            lang = "en";
        }
        
        int index = StringList.indexOf(languages, lang);
        if (index < 0) {
            index = StringList.indexOf(languages, "en");
            if (index < 0) {
                index = 0;
            }
        }

        languageCombo.setSelectedIndex(index);
        // Stores the resolved choice, so that a fallback also becomes the remembered language.
        SpellCheckerFactory.setLastSelectedLanguage(languages[index]);
        
        // The listener is attached only after the initial selection, so setting that selection
        // does not trigger selectLanguage.
        languageCombo.setActionCommand("selectLanguage");
        languageCombo.addActionListener(this);
    }
    
    /**
     * Copies the clicked suggestion into the replacement field; a null value, as happens when
     * setListData clears the list, leaves the field unchanged.
     */
    public void valueChanged(ListSelectionEvent event)
    {
        String s = (String) suggestionList.getSelectedValue();
        if (s != null) {
            replacementField.setText(s);
        }
    }
    
    /**
     * Routes each command string, whether it comes from a button, a key binding, the replacement
     * field, the combo box or the checkbox, to its handler; unknown commands are ignored.
     */
    public void actionPerformed(ActionEvent event)
    {
        String name = event.getActionCommand();
        
        if ("start".equals(name)) {
            start();
        } else if ("stop".equals(name)) {
            stop();
        } else if ("replace".equals(name)) {
            replace();
        } else if ("replaceAll".equals(name)) {
            replaceAll();
        } else if ("ignore".equals(name)) {
            ignore();
        } else if ("ignoreAll".equals(name)) {
            ignoreAll();
        } else if ("skipElement".equals(name)) {
            skipElement();
        } else if ("learn".equals(name)) {
            learn();
        } else if ("selectLanguage".equals(name)) {
            selectLanguage();
        } else if ("toggleStartFromCaret".equals(name)) {
            toggleStartFromCaret();
        } else if ("cancel".equals(name)) {
            cancel();
        }
    }

    public JTextField getReplacementField() {
        return replacementField;
    }
    
    /**
     * Ends any running check before switching views, because the helper's position refers to the
     * old document; Start is enabled only for a view that actually has a document.
     */
    public void setDocumentView(DocumentView docView)
    {
        if (!done) {
            setDone(true);
        }
        
        this.docView = docView;
        startButton.setEnabled(docView != null && 
                               docView.getDocument() != null);
    }
    
    public DocumentView getDocumentView() {
        return docView;
    }
    
    /**
     * Restarts checking from scratch. The return value is done: true when there was no document or
     * the check finished or failed without stopping, and false when it stopped at a problem that
     * awaits the user.
     */
    public boolean spellCheck()
    {
        if (docView == null || docView.getDocument() == null) {
            return true;
        }
        
        if (!done) {
            setDone(true);
        }
        
        start();
        return done;
    }
    
    public void cancel()
    {
        if (!done) {
            setDone(true);
        }
    }
    
    /**
     * The single place where the session state is reset. Passing true also saves the personal
     * dictionaries and drops the helper; either way the fields are cleared, the start button
     * switches between start and stop, and the controls are enabled for the new mode.
     */
    protected void setDone(boolean done)
    {
        this.done = done;

        // The result code and the selection are cleared in both modes, so that nothing from a
        // previous problem leaks into the next one.
        checkResult = 0;
        selectedElement = null; // just in case
        selectionMark = null;
        selectionDot = null;
        showStatus("", false);

        if (done) {
            SpellCheckerFactory.savePersonalDictionaries();
            helper = null;
        }
        
        errorField.setText("");
        curLangField.setText("");
        badWordField.setText("");
        replacementField.setText("");
        suggestionList.setListData(NO_SUGGESTIONS);

        String text, name;
        if (done) {
            text = Msg.msg("SCP.start");
            name = "start";
        } else {
            text = Msg.msg("SCP.stop");
            name = "stop";
        }
        startButton.setText(text);
        startButton.setActionCommand(name);

	if (done) {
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

        // While running, the start-from-caret option is locked because it only matters when a
        // check begins; the editing controls work only while running.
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

    protected void showStatus(String s, boolean log)
    {
	ShowStatus.showStatus(s);
    }

    /**
     * The order matters here: the language and start-from-caret preferences are stored before
     * setDone(false) switches the UI, and the new helper must exist before initHelper positions
     * it. If positioning fails, setDone(true) puts the panel back to idle.
     */
    protected void start()
    {
        if (spellCheck == null) {
            spellCheck = SpellCheckerFactory.createSpellChecker();
            if (spellCheck == null) {
                Alert.showError(docView.getPanel(),
				Msg.msg("SCP.noDictionaries"));
                return;		
            }
        } else {
            SpellCheckerFactory.configureSpellChecker(spellCheck);
         }
        
        SpellCheckerFactory.setLastSelectedLanguage(
            languages[languageCombo.getSelectedIndex()]);
        
        boolean fromCaret = startFromCaretToggle.isSelected();
	SpellCheckerFactory.setStartFromCaret(fromCaret);
	
        setDone(false);

        helper = new SpellCheckHelper(spellCheck);

        // initHelper returns false when the view has no mark manager, no caret position or no text
        // node to check.
        if (!initHelper(fromCaret)) {
            setDone(true);
            return;
        }
        
        try {
            checkResult = helper.checkNext();
            showResult();
        } catch (Exception e) {
            spellCheckerError(e);
        }
    }

    /**
     * Without fromCaret, checking starts at offset 0 of the first text node under the root. With
     * fromCaret, a selected element is checked as a whole; otherwise checking starts at whichever
     * of dot and mark comes later.
     */
    protected boolean initHelper(boolean fromCaret)
    {
	MarkManager markManager = docView.getMarkManager();
	if (markManager == null) {
	    return false;
	}
	
        TextLocation dot = markManager.getDot();
        // A null dot is the code's signal that the document holds no text.
        if (dot == null) {
            // The document does not contain any text.
            Alert.showError(docView.getPanel(),
			    Msg.msg("SCP.documentContainsNoText"));
            return false;
        }

        if (!fromCaret) {
            TextNode firstTextNode = (TextNode)
                Traversal.traverse(docView.getDocument().getRootElement(),
                                   Traversal.textNodeFinder);
            if (firstTextNode == null) {
                return false;
            }

            helper.initCheck(firstTextNode, 0);
            return true;
        }

        Element inElement = docView.getSelectedElement(false);
        if (inElement != null) {
            helper.initCheck(inElement);
            return true;
        }

        // Start at whichever of dot and mark comes last in the document.
        TextLocation start = dot; // by default
        TextLocation mark = markManager.getMark();
        if (mark != null) {
            TextNode markText = mark.getTextNode();
            int markOffset = mark.getOffset();
            
            TextNode dotText = dot.getTextNode();
            int dotOffset = dot.getOffset();
            
            // Within one text node the larger offset is the later one; for example, a mark at 8
            // and a dot at 3 start the check at the mark.
            if (markText == dotText) {
                if (markOffset > dotOffset) {
                    start = mark;
                }
            } else {
                // For different nodes, the code searches forward from the mark's node for the
                // dot's node; a null result is taken to mean that the dot lies before the mark, so
                // the check starts at the mark.
                textNodeMatcher.searchedNode = dotText;
                if (Traversal.traverseAfter(markText, textNodeMatcher) == null) {
                    start = mark;
                }
            }
        }
        
        helper.initCheck(start.getTextNode(), start.getOffset());
        return true;
    }

    /**
     * Every failure during checking ends the session after the reason has been shown, which leaves
     * the panel idle and consistent.
     */
    protected void spellCheckerError(Exception e)
    {
        Alert.showError(docView.getPanel(),
                        Msg.msg("SCP.spellCheckerFailure",
                                ThrowableUtil.reason(e)));
        setDone(true);
    }

    /**
     * Loops until the user is needed: code 0 finishes the check, code 1 applies the helper's
     * replacement and advances, codes 2 to 5 display the problem and return, and any other code
     * simply advances.
     */
    protected void showResult() throws IOException, SpellException
    {
        while (true) {
            switch (checkResult) {
            case 0:
                {
                    setDone(true);

                    showStatus(Msg.msg("SCP.spellCheckingCompleted"), true);
                    return;
                }

            case 1:
                {
                    // Automatic replacement.
                    String word = helper.getWord();
                    replaceBadWord(helper.getReplacement(word));
                    break;
                }

            case 2: 
            case 3:
            case 4:
            case 5:
                {
                    String word = helper.getWord();
                    setField(badWordField, word);
                    selectWord(helper.getCurrentXNode(),
                               helper.getCurrentOffset(),
                               word.length());
                    
                    // Replace all, ignore all and learn make sense only for a single misspelled or
                    // miscapitalized word (codes 2 and 3), not for duplicated words or
                    // punctuation.
                    boolean activateReplaceAllIgnoreAllLearn = false;
                    
                    switch (checkResult) {
                    case 2:
                        setField(errorField, Msg.msg("SCP.unknownWord")); 
                        activateReplaceAllIgnoreAllLearn = true;
                        break;
                    case 3:
                        setField(errorField, Msg.msg("SCP.wrongCap")); 
                        activateReplaceAllIgnoreAllLearn = true;
                        break;
                    case 4:
                        setField(errorField, Msg.msg("SCP.duplicatedWords")); 
                        break;
                    case 5:
                        setField(errorField, Msg.msg("SCP.badPunctuation")); 
                        break;
                    default:
                        // Never here.
                        break;
                    }

                    String[] suggestions;
                    String s = helper.getCurrentLanguage();
                    setField(curLangField, (s == null) ? "" : s); 
                    replaceAllButton.setEnabled(activateReplaceAllIgnoreAllLearn);
                    ignoreAllButton.setEnabled(activateReplaceAllIgnoreAllLearn);
                    learnButton.setEnabled(activateReplaceAllIgnoreAllLearn);
                    
                    // For codes 2 and 3 the first suggestion is proposed. When there are no
                    // suggestions, the bad word itself is placed in the field and selected, so
                    // that typing overwrites it.
                    if (activateReplaceAllIgnoreAllLearn) {
                        suggestions = helper.getSuggestions().toArray();
                        suggestionList.setListData(suggestions);
                        
                        if (suggestions.length > 0) {
                            replacementField.setText(suggestions[0]);
                        } else {
                            replacementField.setText(word);
                            replacementField.selectAll();
                        }
                    } else {
                        suggestions = NO_SUGGESTIONS;
                        suggestionList.setListData(suggestions);
                        replacementField.setText("");
                    }

                    suggestionList.ensureIndexIsVisible(0);
                    // Focus goes to the replacement field, so that Enter or typing acts on the
                    // problem just shown.
                    replacementField.requestFocus();

                    return;
                }
            default:
                break;
            }
            
            checkResult = helper.checkNext();
	}
    }
    
    /**
     * Moving the caret to 0 keeps the start of long text visible in these narrow read-only fields.
     */
    protected static final void setField(JTextField field, String s) {
        field.setText(s);
        if (s != null && s.length() > 0) {
            field.setCaretPosition(0);
        }
    }
    
    /**
     * A word in an attribute cannot be highlighted in the text, so the owning element is selected
     * instead and the attribute value is shown in the status bar with the word marked. A word in a
     * text node is highlighted directly as a text range.
     */
    protected void selectWord(XNode xnode, int offset, int length)
    {
        selectedElement = null; // just in case
        selectionMark = null;
        selectionDot = null;

        if (xnode instanceof Attribute) {
            Attribute attr = (Attribute) xnode;
            selectedElement = attr.element;
            docView.selectShowNode(selectedElement);

            StringBuilder buffer = new StringBuilder(attr.value);

            {
                // The higher position is inserted first so that offset stays valid; the word ends
                // up framed as »word«, and length now counts both marks.
                buffer.insert(offset + length, '\u00ab'); // left guillemet 
                buffer.insert(offset, '\u00bb'); // right guillemet 
                length += 2;
                
                final int MAX_CHARS = 54;                
                int size = buffer.length();

                // Shortens the display to about MAX_CHARS around the word. For example, a 100-char
                // value with the word at offset 60 and length 5 becomes size 102 and length 7; the
                // cut is (102-54)/2 = 24, which gives size 81 and offset 39; the tail cut is then
                // 81-max(54,46) = 27, leaving 54 chars plus "...".
                if (size > MAX_CHARS) {
                    // The front is trimmed only when more than three chars precede the word,
                    // because the "..." prefix itself takes three chars.
                    if (offset > 3) {
                        int cut = (size - Math.max(MAX_CHARS, length)) / 2;
                        if (cut > 0) {
                            cut = Math.min(cut, offset);
                        } else {
                            cut = offset;
                        }
                        buffer.delete(0, cut);
                        buffer.insert(0, "...");
                        size = size - cut + 3;
                        offset = offset - cut + 3;
                    }

                    if (size > MAX_CHARS) {
                        int cut = size - Math.max(MAX_CHARS, offset + length);
                        if (cut > 0) {
                            buffer.delete(size - cut, size);
                            buffer.append("...");
                        }
                    }
                }
            }

            showStatus(Msg.msg("SCP.checkingAttribute", 
                               attr.name.format(true, attr.element),
                               buffer.toString()),
                       /* log = */false);
        } else {
            TextNode text = (TextNode) xnode;

            // Both ends are kept as fields so that the highlighted range is on record for the
            // current problem.
            selectionMark = new TextOffset(text, offset);
            selectionDot = new TextOffset(text, offset+length);
	    docView.selectShowText(selectionMark.text, selectionMark.offset,
				   selectionDot.text, selectionDot.offset);

            showStatus("", false);
        }
    }

    /**
     * Returns null when the replacement is null or equal to the word. Otherwise it returns the
     * original word, both when the text was replaced and when the node could not be edited and
     * nothing changed.
     */
    protected String replaceBadWord(String replacement)
    {
        String word = helper.getWord();
        
        if (replacement != null && !replacement.equals(word)) {
            XNode xnode = helper.getCurrentXNode();
            int offset = helper.getCurrentOffset();

            boolean canEdit;

            // For an attribute, the owning element decides whether the text can be edited.
            if (xnode instanceof Attribute) {
                canEdit = ((Attribute) xnode).element.isEditable();
            } else {
                canEdit = ((TextNode) xnode).isEditable();
            }

            if (!canEdit) {
                return word;
            }

	    MarkManager markManager = docView.getMarkManager();

	    // The edit, its undo description and the reselection happen between beginMark and endMark,
	    // so they form one unit with a single undo label.
	    markManager.beginMark();

            helper.replaceBadWord(word, replacement);

	    docView.describeUndo(Msg.msg("SCP.fixSpelling"));

	    // Reselects using the replacement's length, so the highlight covers the new text.
	    selectWord(xnode, offset, replacement.length());
		
	    markManager.endMark();

            return word;
        }
        
        return null;
    }
    
    protected void stop() {
        cancel();
    }

    protected void replace()
    {
        if (done) {
            return;
        }
        
        String replacement = replacementField.getText();

        try {
            String word = replaceBadWord(replacement);

            if (word != null) {
                // Only real misspellings (codes 2 and 3) teach the chosen replacement as a
                // suggestion.
                if ((checkResult == 2 || 
                     checkResult == 3)) {
                    learnSuggestion(word, replacement); // temporary
                }
            }

            // Checking always continues afterwards, whether or not anything was replaced.
            checkResult = helper.checkNext();
            showResult();
        } catch (Exception e) {
            spellCheckerError(e);
        }
    }

    /**
     * Records badWord to replacement as a session-only suggestion, unless the replacement is blank
     * or already among the first three suggestions shown. For example, with suggestions [a, b, c,
     * d], choosing d is learned and choosing b is not.
     */
    protected void learnSuggestion(String badWord, String replacement)
        throws SpellException
    {
        if (replacement.trim().length() == 0) {
            // Just in case.
            return;
        }

        boolean learn = true;
        
        ListModel model = suggestionList.getModel();
        int active = Math.min(3, model.getSize());
        
        for (int i = 0; i < active; ++i) {
            if (replacement.equals((String) model.getElementAt(i))) {
                learn = false;
                break;
            }
        }

        if (learn) {
            helper.learnSuggestion(badWord, replacement, "<temporary>");
        }
    }

    protected void replaceAll()
    {
        // Because the key binding fires even when the button is disabled, the button state is
        // checked again here.
        if (done || !replaceAllButton.isEnabled()) {
            return;
        }
    
        String replacement = replacementField.getText();

        try {
            String word = replaceBadWord(replacement);

            if (word != null) {
                // Besides fixing this occurrence, the pair is stored in the temporary dictionary
                // as an automatic replacement.
                helper.learnAutoReplacement(word, replacement, "<temporary>");

                learnSuggestion(word, replacement); // temporary
            }

            checkResult = helper.checkNext();
            showResult();
        } catch (Exception e) {
            spellCheckerError(e);
        }    
    }

    protected void ignore()
    {
        if (done) {
            return;
        }

        try {
            checkResult = helper.checkNext();
            showResult();
        } catch (Exception e) {
            spellCheckerError(e);
        }
    }
    
    /**
     * The word goes into the temporary dictionary only, never into the personal one, so the choice
     * lasts only for this spell checker session.
     */
    protected void ignoreAll()
    {
        if (done || !ignoreAllButton.isEnabled()) {
            return;
        }
        
        try {
            String word = helper.getWord();
            helper.learnWord(word, "<temporary>");
            
            checkResult = helper.checkNext();
            showResult();
        } catch (Exception e) {
            spellCheckerError(e);
        }    
    }

    protected void skipElement()
    {
        if (done) {
            return;
        }

        try {
            // Resumes after the current element instead of after the current word, so the rest of
            // that element is not checked.
            checkResult = helper.checkAfterElement();
            showResult();
        } catch (Exception e) {
            spellCheckerError(e);
        }
    }

    protected void learn()
    {
        if (done || !learnButton.isEnabled()) {
            return;
        }
        
        try {
            String word = helper.getWord();

            // When a personal dictionary path is configured, the word goes there and the
            // dictionaries are flagged for saving, which setDone(true) does; otherwise the word is
            // kept only for the session.
            if (SpellCheckerFactory.getPersonalDictionaryPath() != null) {
                helper.learnWord(word, "<personal>");
                SpellCheckerFactory.mustSavePersonalDictionaries(spellCheck);
            } else {
                helper.learnWord(word, "<temporary>");
            }

            checkResult = helper.checkNext();
            showResult();
        } catch (Exception e) {
            spellCheckerError(e);
        }
    }
    
    /**
     * Always remembers the choice. During a check it also switches the helper's language and then
     * advances with checkNext, so the problem currently shown is not re-examined.
     */
    protected void selectLanguage()
    {
        int index = languageCombo.getSelectedIndex();
        SpellCheckerFactory.setLastSelectedLanguage(languages[index]);

        if (!done) {
            try {
                helper.selectLanguage(languages[index]);
                
                checkResult = helper.checkNext();
                showResult();
            } catch (Exception e) {
                spellCheckerError(e);
            }
        }
    }

    protected void toggleStartFromCaret() {
	SpellCheckerFactory.setStartFromCaret(startFromCaretToggle.isSelected());
    }

    /**
     * One matcher shared by initHelper, whose searchedNode is overwritten before each forward
     * search.
     */
    protected Traversal.TextNodeMatcher textNodeMatcher = 
	new Traversal.TextNodeMatcher();
}
