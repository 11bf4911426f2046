/*
 * Runs an interactive spell check over the document shown in a DocumentView and presents each
 * error in a Swing form with buttons and F-key bindings. start() creates or resets a SpellChecker,
 * wraps it in a SpellCheckHelper and positions it in one of three ways: at the first text node of
 * the document, at the selected element, or at the later of the caret's dot and mark. After that,
 * every user action applies its effect, advances the helper with checkNext or checkAfterElement,
 * and calls showResult. showResult keeps advancing past automatic replacements and unhandled codes
 * until it reaches an error to show or the end. The done flag, checkResult, helper and the
 * selection fields make up the shared session state, which setDone resets while also switching
 * button states.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.ThinBorder;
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

/**
 * Registers itself as the action listener for every button, the combo, the checkbox, the
 * replacement field and the key bindings, and as the selection listener of the suggestion list;
 * actionPerformed dispatches on the command string.
 */
public class SpellCheckPane extends JPanel 
    implements ActionListener, ListSelectionListener
{
    /**
     * Index 0 holds an "F9" icon built with no background colour, and every button shows it while
     * no check runs. Indices 1 to 7 read F2 to F8, in the same order as the bindings in
     * registerKeyBoardActions.
     */
    protected TextIcon functionKeyIcons[] = new TextIcon[8];
    protected JComboBox languageCombo;
    protected JTextField errorField, curLangField;
    protected JTextField badWordField, replacementField;
    protected JList suggestionList;
    protected JCheckBox startFromCaretToggle;
    protected JButton startButton, replaceButton, replaceAllButton;
    protected JButton ignoreButton, ignoreAllButton, skipElementButton;
    protected JButton learnButton;
    /**
     * Language codes, parallel to the display names in languageCombo, so the combo's selected
     * index picks the code.
     */
    protected String languages[];

    protected DocumentView docView;
    protected SpellChecker spellCheck = null;
    protected SpellCheckHelper helper = null;
    /**
     * Last code returned by the helper. replace() reads it to decide whether to learn a
     * suggestion, so it must still hold the current error when that check runs.
     */
    protected int checkResult = 0;
    /**
     * True while no check is in progress. Every action handler returns early when it is set, so
     * the F-key bindings do nothing outside a check.
     */
    protected boolean done = true;
    /**
     * Written by selectWord and cleared there and in setDone; nothing else in this class reads
     * them.
     */
    protected Element selectedElement = null;
    protected TextOffset selectionMark = null;
    protected TextOffset selectionDot = null;

    /**
     * Reused for each caret-relative start; initHelper sets its searchedNode before every
     * traversal.
     */
    protected Traversal.TextNodeMatcher textNodeMatcher = new Traversal.TextNodeMatcher();

    /**
     * With compact set, the buttons form a column to the right of the form, which spans seven rows
     * (one per button). Otherwise the buttons are stacked below the form. The icons must exist
     * before configureButton runs, createForm must build languageCombo before initLanguages, and
     * setDone(true) comes last because it touches every button.
     */
    public SpellCheckPane(boolean compact) {
        super(new GridBagLayout());

        registerKeyBoardActions();
        createFunctionKeyIcons();

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.left = 2;
        gbc.insets.right = 2;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        JPanel form = createForm();
        gbc.gridx = 0;
        gbc.gridy = 0;
        if (compact) {
            gbc.gridheight = 7;
        }
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        add(form, gbc);

        String label = Msg.msg("SCP.start");
        startButton = new JButton(label);
        startButton.setActionCommand("start");
        startButton.addActionListener(this);

        if (compact) {
            gbc.gridx = 1;
            gbc.gridy = 0; 
            gbc.gridheight = 1;
        } else {
            // Non-compact layout: the start button takes row 1 under the form, and each later
            // button takes the next row.
            ++ gbc.gridy;
        }
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0;
        gbc.weighty = 0;

        if (compact) {
            // The wider left inset separates the button column from the form in the compact
            // layout.
            gbc.insets.top = 2;
            gbc.insets.left = 7;
        } else {
            gbc.insets.left = 2;
        }

        add(startButton, gbc);
        configureButton(startButton);

        label = Msg.msg("SCP.replace");
        replaceButton = new JButton(label);
        replaceButton.setActionCommand("replace");
        replaceButton.addActionListener(this);

        ++ gbc.gridy;
        gbc.insets.top = 1;
        add(replaceButton, gbc);
        configureButton(replaceButton);

        label = Msg.msg("SCP.replaceAll");
        replaceAllButton = new JButton(label);
        replaceAllButton.setActionCommand("replaceAll");
        replaceAllButton.addActionListener(this);

        ++ gbc.gridy;
        add(replaceAllButton, gbc);
        configureButton(replaceAllButton);

        label = Msg.msg("SCP.ignore");
        ignoreButton = new JButton(label);
        ignoreButton.setActionCommand("ignore");
        ignoreButton.addActionListener(this);

        ++ gbc.gridy;
        add(ignoreButton, gbc);
        configureButton(ignoreButton);

        label = Msg.msg("SCP.ignoreAll");
        ignoreAllButton = new JButton(label);
        ignoreAllButton.setActionCommand("ignoreAll");
        ignoreAllButton.addActionListener(this);

        ++ gbc.gridy;
        add(ignoreAllButton, gbc);
        configureButton(ignoreAllButton);

        label = Msg.msg("SCP.skipElement");
        skipElementButton = new JButton(label);
        skipElementButton.setActionCommand("skipElement");
        skipElementButton.addActionListener(this);

        ++ gbc.gridy;
        add(skipElementButton, gbc);
        configureButton(skipElementButton);

        label = Msg.msg("SCP.learn");
        learnButton = new JButton(label);
        learnButton.setActionCommand("learn");
        learnButton.addActionListener(this);

        ++ gbc.gridy;
        // The insets carry over between buttons because gbc is shared, so only the last button
        // gets a bottom inset.
        gbc.insets.bottom = 2;
        add(learnButton, gbc);
        configureButton(learnButton);

        initLanguages();
        setDone(true);
    }

    /**
     * Builds the rows from top to bottom: language selector, error kind with current language, bad
     * word, replacement label and field, suggestions label and list, and the start-from-caret
     * checkbox.
     */
    protected JPanel createForm() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 2;
        gbc.insets.left = 2;
        gbc.anchor = GridBagConstraints.WEST;

        JPanel p1 = new JPanel(new BorderLayout(2, 2));
        gbc.gridx = 0;   gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.insets.right = 2;
        panel.add(p1, gbc);

        String label = Msg.msg("SCP.defaultLanguage");
        JLabel languageLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(languageLabel, label);
        p1.add(languageLabel, BorderLayout.WEST);
        
        languageCombo = new JComboBox();
        languageCombo.setEditable(false);
        p1.add(languageCombo, BorderLayout.CENTER);
        languageLabel.setLabelFor(languageCombo);

        errorField = new JTextField(18);
        errorField.setEditable(false);
        // A single ThinBorder instance is shared by the three read-only fields.
        ThinBorder border = new ThinBorder(getBackground(), false, 0, 0);
        errorField.setBorder(border);
        errorField.setForeground(Color.red.darker());

        ++ gbc.gridy;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.75;
        gbc.insets.right = 0;
        panel.add(errorField, gbc);

        curLangField = new JTextField(2);
        curLangField.setEditable(false);
        curLangField.setBorder(border);

        ++ gbc.gridx;
        gbc.weightx = 0.25;
        gbc.insets.left = 1;
        gbc.insets.right = 2;
        panel.add(curLangField, gbc);

        badWordField = new JTextField(20);
        badWordField.setEditable(false);
        badWordField.setBorder(border);

        gbc.gridx = 0;    ++ gbc.gridy;
        gbc.gridwidth = 2;
        gbc.insets.top = 1;
        gbc.insets.left = 2;
        gbc.weightx = 1;
        panel.add(badWordField, gbc);

        label = Msg.msg("SCP.replaceWith");
        JLabel replaceWithLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(replaceWithLabel, label);

        gbc.insets.top = 2;
        ++ gbc.gridy;
        panel.add(replaceWithLabel, gbc);

        replacementField = new JTextField();
        // Pressing Enter in the field fires the same "replace" command as the button.
        replacementField.setActionCommand("replace");
        replacementField.addActionListener(this);

        ++ gbc.gridy;
        gbc.insets.top = 1;
        panel.add(replacementField, gbc);
        replaceWithLabel.setLabelFor(replacementField);

        label = Msg.msg("SCP.suggestions");
        JLabel suggestionsLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(suggestionsLabel, label);

        ++ gbc.gridy;
        gbc.insets.top = 2;
        panel.add(suggestionsLabel, gbc);

        suggestionList = new JList();
        suggestionList.addListSelectionListener(this);

        // The first click of a double click already selects an entry, and valueChanged copies it
        // into replacementField, so replace() applies the suggestion that was clicked.
        suggestionList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev) {
                if (ev.getClickCount() == 2) {
                    replace();
                }
            }
        });

        suggestionsLabel.setLabelFor(suggestionList);

        JScrollPane scroller = new JScrollPane(suggestionList);

        ++ gbc.gridy;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets.top = 1;
        panel.add(scroller, gbc);

        label = Msg.msg("SCP.startFromCaret");
        startFromCaretToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(startFromCaretToggle, label);
        startFromCaretToggle.setSelected(SpellCheckEnv.getStartFromCaret());
        startFromCaretToggle.setActionCommand("toggleStartFromCaret");
        startFromCaretToggle.addActionListener(this);

        ++ gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets.top = 2;
        gbc.insets.bottom = 2;
        panel.add(startFromCaretToggle, gbc);

        return panel;
    }

    /**
     * F2 sends "stop", not "start". When idle, that lands in cancel(), which does nothing, so
     * these keys cannot begin a check.
     */
    protected void registerKeyBoardActions() {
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

    /**
     * Icon font is bold and two points smaller than the panel font, but never below 10. The
     * background is the panel colour darkened twice, with blue raised to at least 192.
     */
    protected void createFunctionKeyIcons() {
        Font font = getFont();
        font = new Font(font.getFamily(), Font.BOLD, Math.max(10, font.getSize()-2));

        Color panelBg = getBackground();
        Color color = panelBg.darker().darker();

        Color bg = new Color(color.getRed(), color.getGreen(), 
            Math.max(192, color.getBlue()));

        int k = 0;
        TextIcon icon = new TextIcon("F9", font, null, null, this);
        functionKeyIcons[k++] = icon;
        for (; k<functionKeyIcons.length; ++k) {
            // Loop starts at k = 1, so the labels run "F2" to "F8".
            icon = new TextIcon("F" + (1 + k), font, bg, null, this);
            // Disabled icons paint their text in the panel background colour.
            icon.setDisabledForeground(panelBg);
            functionKeyIcons[k] = icon;
        }
    }

    /**
     * Every button starts with the idle icon at index 0; setDone swaps in the key icons while a
     * check runs.
     */
    protected void configureButton(JButton button) {
        button.setIcon(functionKeyIcons[0]);
        DialogUtil.setIconic(button);
        button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * The false and true calls return codes and display names, and both are indexed with the same
     * position. The preferred language is the first of these found in the codes: last selected,
     * "en", "en-US", then the first available. For codes {de, en-US, fr} with nothing stored, "en"
     * misses and "en-US" hits at index 1.
     */
    protected void initLanguages() {
        languages = SpellCheckEnv.getAvailableLanguages(false);
        String languageNames[] = SpellCheckEnv.getAvailableLanguages(true);

        languageCombo.setModel(new DefaultComboBoxModel(languageNames));

        int idx = -1;
        String lang = null;

        if (languages.length > 0) {
            String candidates[] = {
                SpellCheckEnv.getLastSelectedLanguage(),
                "en",
                "en-US",
                languages[0]
            };

            for (int i=0; i<candidates.length; ++i) {
                String candidate = candidates[i];
                // A null candidate (no stored language) is skipped instead of searched for.
                if (candidate != null) {
                    idx = StringList.indexOf(languages, candidate);
                    if (idx >= 0) {
                        lang = candidate;
                        break;
                    }
                }
            }
        }

        if (idx >= 0) {
            languageCombo.setSelectedIndex(idx);
        }

        // With no languages, lang stays null and that null is stored.
        SpellCheckEnv.setLastSelectedLanguage(lang);
        // The listener is attached only after the initial selection, so setSelectedIndex above
        // does not trigger selectLanguage.
        languageCombo.setActionCommand("selectLanguage");
        languageCombo.addActionListener(this);
    }
    
    // --------------------------------------------------------
    // ListSelectionListener
    // --------------------------------------------------------
    
    public void valueChanged(ListSelectionEvent ev) {
        String suggestion = (String) suggestionList.getSelectedValue();
        // Null when the selection is cleared, for example by setListData; the field keeps its text
        // in that case.
        if (suggestion != null) {
            replacementField.setText(suggestion);
        }
    }

    // --------------------------------------------------------
    // ActionListener
    // --------------------------------------------------------

    public void actionPerformed(ActionEvent ev) {
        String action = ev.getActionCommand();

        if ("start".equals(action)) {
            start();
        } else if ("stop".equals(action)) {
            stop();
        } else if ("replace".equals(action)) {
            replace();
        } else if ("replaceAll".equals(action)) {
            replaceAll();
        } else if ("ignore".equals(action)) {
            ignore();
        } else if ("ignoreAll".equals(action)) {
            ignoreAll();
        } else if ("skipElement".equals(action)) {
            skipElement();
        } else if ("learn".equals(action)) {
            learn();
        } else if ("selectLanguage".equals(action)) {
            selectLanguage();
        } else if ("toggleStartFromCaret".equals(action)) {
            toggleStartFromCaret();
        } else if ("cancel".equals(action)) {
            cancel();
        }
    }

    public JTextField getReplacementField() {
        return replacementField;
    }

    /**
     * A running check is ended before switching views, so helper state built from the previous
     * document is dropped. Start is enabled only when the view has a document.
     */
    public void setDocumentView(DocumentView dv) {
        if (!done) {
            setDone(true);
        }

        docView = dv;

        startButton.setEnabled(dv != null && dv.getDocument() != null);
    }

    public DocumentView getDocumentView() {
        return docView;
    }

    /**
     * Returns true when there is nothing to check, when the check could not start, or when it ran
     * to completion. Returns false when it stopped at an error that now waits for the user.
     */
    public boolean spellCheck() {
        if (docView == null || docView.getDocument() == null) {
            return true;
        }

        if (!done) {
            setDone(true);
        }

        start();

        return done;
    }

    public void cancel() {
        if (!done) {
            setDone(true);
        }
    }

    // -----------------------------------------------------------------------
    // setDone
    // -----------------------------------------------------------------------

    protected void setDone(boolean flag) {
        // Even setDone(false) clears checkResult, the selection fields and all form fields;
        // start() relies on this to reset the form before a new run.
        done = flag;
        checkResult = 0;
        selectedElement = null;
        selectionMark = null;
        selectionDot = null;

        showStatus("", false);

        if (done) {
            // The checker is reset, not discarded, so the next start() reuses it; only the helper
            // is dropped.
            if (spellCheck != null) {
                SpellCheckEnv.resetSpellChecker(spellCheck);
            }
            helper = null;
        }

        setField(errorField, "");
        setField(curLangField, "");
        setField(badWordField, "");
        setField(replacementField, "");
        suggestionList.setListData(StringUtil.EMPTY_LIST);

        String label, command;

        // One button serves as both start and stop by swapping its text and action command.
        if (done) {
            label = Msg.msg("SCP.start");
            command = "start";
        } else {
            label = Msg.msg("SCP.stop");
            command = "stop";
        }

        startButton.setText(label);
        startButton.setActionCommand(command);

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

        replacementField.setEnabled(!done);
        suggestionList.setEnabled(!done);

        // The checkbox only affects where start() begins, so it is usable only while idle.
        startFromCaretToggle.setEnabled(done);
        replaceButton.setEnabled(!done);
        replaceAllButton.setEnabled(!done);
        ignoreButton.setEnabled(!done);
        ignoreAllButton.setEnabled(!done);
        skipElementButton.setEnabled(!done);
        learnButton.setEnabled(!done);
    }

    /**
     * Ignores the error flag and sends every message to the shared status display.
     */
    protected void showStatus(String s, boolean error) {
        ShowStatus.showStatus(s);
    }

    // -----------------------------------------------------------------------
    // start
    // -----------------------------------------------------------------------

    protected void start() {
        // The checker is created lazily, and only if languages exist. If none can be made, an
        // alert is shown and done stays as it was.
        if (spellCheck == null) {
            if (languages.length > 0) {
                spellCheck = SpellCheckEnv.newSpellChecker();
            }

            if (spellCheck == null) {
                Alert.showError(docView.getPanel(), Msg.msg("SCP.noDictionaries"));
                return;
            }
        } else {
            SpellCheckEnv.resetSpellChecker(spellCheck);
        }

        // Stores the language chosen in the combo at the start of each run.
        SpellCheckEnv.setLastSelectedLanguage(languages[languageCombo.getSelectedIndex()]);

        boolean fromCaret = startFromCaretToggle.isSelected();
        SpellCheckEnv.setStartFromCaret(fromCaret);

        // setDone(false) must run before the helper is created, because only setDone(true) clears
        // helper; the reverse order would leave no helper for initHelper.
        setDone(false);
        helper = new SpellCheckHelper(spellCheck);

        // A failed positioning returns the pane to idle, which also resets the checker and drops
        // the new helper.
        if (!initHelper(fromCaret)) {
            setDone(true);
            return;
        }

        checkResult = helper.checkNext();
        showResult();
    }

    /**
     * Returns false with no message when the view has no MarkManager or the document has no text
     * node. It shows an alert when there is no caret dot. This check comes before the fromCaret
     * branch, so it applies even to whole-document checks.
     */
    protected boolean initHelper(boolean fromCaret) {
        MarkManager mm = docView.getMarkManager();
        if (mm == null) {
            return false;
        }

        TextLocation dot = mm.getDot();
        if (dot == null) {
            Alert.showError(docView.getPanel(), Msg.msg("SCP.documentContainsNoText"));
            return false;
        }

        TextNode textNode;
        TextLocation from;
        TextLocation to;

        if (!fromCaret) {
            Element root = docView.getDocument().getRootElement();

            // Whole-document mode begins at offset 0 of the text node that the textNodeFinder
            // traversal returns from the root.
            textNode = (TextNode) Traversal.traverse(root, Traversal.textNodeFinder);
            if (textNode == null) {
                return false;
            }

            helper.initCheck(textNode, 0);

            return true;
        } 
 
        // A selected element takes precedence over the caret, and the helper is handed the whole
        // element.
        Element element = docView.getSelectedElement(false);

        if (element != null) {
            helper.initCheck(element);

            return true;
        }
        
        // Start from whichever of the dot and the mark comes last.
        from = dot;
        to = mm.getMark();
        
        if (to != null) {
            int offset1 = to.getOffset();
            int offset2 = dot.getOffset();
            TextNode node1 = to.getTextNode();
            TextNode node2 = dot.getTextNode();
            
            // Within one node the larger offset wins: mark at 12 and dot at 5 starts at 12.
            if (node1 == node2) {
                if (offset1 > offset2) {
                    from = to;
                } 
            } else {
                // Across nodes, the dot's node is searched for after the mark's node. If it is not
                // found, the dot lies before the mark, so checking starts at the mark.
                textNodeMatcher.searchedNode = node2;
                if (Traversal.traverseAfter(node1, textNodeMatcher) == null) {
                    from = to;
                }
            }
        }

        helper.initCheck(from.getTextNode(), from.getOffset());
        
        return true;
    }

    /**
     * Loops until a case returns. Completion and displayable errors return; automatic replacements
     * and unknown codes fetch the next result and loop again, so several can be handled within one
     * call.
     */
    protected void showResult() {
   	    String word;

       	while (true) {
            switch (checkResult) {
            case SpellChecker.ERR_NONE: // COMPLETED
                setDone(true);
                // Placed after setDone, because setDone clears the status line.
                showStatus(Msg.msg("SCP.spellCheckingCompleted"), true);
                return;

            case SpellChecker.ERR_REPLACE: // AUTO_REPLACE
                word = helper.getWord();
                // getReplacement supplies the stored replacement for the word. replaceBadWord does
                // nothing if that is null or equal to the word.
                replaceBadWord(helper.getReplacement(word));
                checkResult = helper.checkNext();
                break;

            case SpellChecker.ERR_UNKNOWN_WORD:
            case SpellChecker.ERR_WRONG_CAP:
            case SpellChecker.ERR_DUPLICATE:
            case SpellChecker.ERR_PUNCTUATION:
                // Only unknown words and wrong capitalisation get suggestions and the all/learn
                // actions. For duplicates and punctuation the replacement field is left empty, and
                // replacing with the empty string removes the flagged text.
                boolean replaceable = false;
                String s;

                word = helper.getWord();

                setField(badWordField, word);
                XNode node = helper.getCurrentXNode();
                int offset = helper.getCurrentOffset();
                // Highlights the flagged word in the view before the form is updated.
                selectWord(node, offset, word.length());

                switch (checkResult) {
                case SpellChecker.ERR_UNKNOWN_WORD:
                    setField(errorField, Msg.msg("SCP.unknownWord"));
                    replaceable = true;
                    break;

                case SpellChecker.ERR_WRONG_CAP:
                    setField(errorField, Msg.msg("SCP.wrongCap"));
                    replaceable = true;
                    break;

                case SpellChecker.ERR_DUPLICATE:
                    setField(errorField, Msg.msg("SCP.duplicatedWords"));
                    break;

                case SpellChecker.ERR_PUNCTUATION:
                    setField(errorField, Msg.msg("SCP.badPunctuation"));
                    break;
                }

                s = helper.getCurrentLanguage();
                setField(curLangField, (s != null) ? s : "");

                // The replaceAll, ignoreAll and learn handlers test these enabled states, so their
                // F-keys are blocked for non-replaceable errors too.
                replaceAllButton.setEnabled(replaceable);
                ignoreAllButton.setEnabled(replaceable);
                learnButton.setEnabled(replaceable);

                if (replaceable) {
                    String suggestions[] = helper.getSuggestions();
                    suggestionList.setListData(suggestions);
                    // The first suggestion is prefilled. With no suggestions, the word itself is
                    // put in the field and selected, so typing overwrites it.
                    if (suggestions.length > 0) {
                        replacementField.setText(suggestions[0]);
                    } else {
                        replacementField.setText(word);
                        replacementField.selectAll();
                    }
                } else {
                    suggestionList.setListData(StringUtil.EMPTY_LIST);
                    replacementField.setText("");
                }

                suggestionList.ensureIndexIsVisible(0);
                // Focus moves to the replacement field so Enter triggers replace.
                replacementField.requestFocus();

                return;

            default:
                // Any other code is skipped silently and checking continues.
                checkResult = helper.checkNext();
                break;
            }
        }
    }

    /**
     * Resets the caret to 0 so the start of long text is visible; empty or null text leaves the
     * caret alone.
     */
    protected static final void setField(JTextField field, String s) {
        field.setText(s);
        if (s != null && s.length() > 0) {
            field.setCaretPosition(0);
        }
    }

    /**
     * Text nodes are selected directly in the view. Attribute values cannot be, so the owning
     * element is selected and shown, and the value appears in the status line with the word
     * wrapped in guillemet markers.
     */
    protected void selectWord(XNode node, int offset, int len) {
        selectedElement = null;
        selectionMark = null;
        selectionDot = null;

        if (node instanceof Attribute) {
            Attribute attr = (Attribute) node;
            
            selectedElement = attr.element;
            docView.selectShowNode(selectedElement);

            StringBuilder sb = new StringBuilder(attr.value);
            // The closing marker is inserted first, so inserting the opening one at offset does
            // not shift its position. len += 2 then counts both markers.
            sb.insert(offset + len, '\u00ab');
            sb.insert(offset, '\u00bb');
            len += 2;

            int n = sb.length();

            // Elide the attribute value around the word when it is too long.
            if (n > 54) {
                if (offset > 3) {
                    // Half of the excess over 54 (or over the marked word, if that is longer) is
                    // cut from the front, but never past the opening marker.
                    int d = (n - Math.max(54, len)) / 2;
                    int m = 0;
                    if (d > 0) {
                        m = Math.min(d, offset);
                    } else {
                        m = offset;
                    }

                    sb.delete(0, m);
                    sb.insert(0, "...");

                    // The net shortening is m - 3, because "..." was prepended.
                    m -= 3;
                    n -= m;
                    offset -= m;
                }

                if (n > 54) {
                    // The tail is cut to 54 chars, but never before offset + len, so the closing
                    // marker survives.
                    int d = n - Math.max(54, offset + len);
                    if (d > 0) {
                        sb.delete(n - d, n);
                        sb.append("...");
                    }
                }
            }

            String s = attr.name.format(true, attr.element);
            String t = sb.toString();
            s = Msg.msg("SCP.checkingAttribute", s, t);
            showStatus(s, false);
        } else {
            // Any node that is not an attribute is treated as a text node.
            TextNode textNode = (TextNode) node;

            selectionMark = new TextOffset(textNode, offset);
            selectionDot = new TextOffset(textNode, offset + len);

            docView.selectShowText(selectionMark.text, selectionMark.offset,
                                   selectionDot.text, selectionDot.offset);
            
            showStatus("", false);
        }
    }

    /**
     * Returns null only when the replacement is null or equal to the word. It returns the original
     * word both after replacing and when the node is not editable, so callers treat a non-null
     * result as a word to learn from.
     */
    protected String replaceBadWord(String replacement) {
        String word = helper.getWord();

        if (replacement == null || replacement.equals(word)) {
            return null;
        }

        XNode node = helper.getCurrentXNode();
        int offset = helper.getCurrentOffset();
        boolean editable = false;

        if (node instanceof Attribute) {
            editable = ((Attribute) node).element.isEditable();
        } else {
            editable = ((TextNode) node).isEditable();
        }

        if (!editable) {
            return word;
        }

        MarkManager mm = docView.getMarkManager();
        // The replacement, its undo label and the reselection all happen between one beginMark and
        // endMark pair.
        mm.beginMark();
        {
            helper.replaceBadWord(word, replacement);
            docView.describeUndo(Msg.msg("SCP.fixSpelling"));

            // Reselects using the replacement's length so the highlight covers the new text.
            selectWord(node, offset, replacement.length());
        }
        mm.endMark();

        return word;
    }

    protected void stop() {
        cancel();
    }

    protected void replace() {
        if (done) {
            return;
        }
        
        String replacement = replacementField.getText();
        String word = replaceBadWord(replacement);

        // checkResult still holds the current error at this point, because checkNext is called
        // only afterwards.
        if (word != null &&
            (checkResult == SpellChecker.ERR_UNKNOWN_WORD ||
             checkResult == SpellChecker.ERR_WRONG_CAP)) { 
            learnSuggestion(word, replacement);
        }

        checkResult = helper.checkNext();
        showResult();
    }

    /**
     * A blank choice is never learned. Otherwise a suggestion is learned unless it is already
     * among the first three listed. For {the, then, they, them}, choosing "them" is learned and
     * "then" is not.
     */
    protected void learnSuggestion(String word, String suggestion) {
        if (suggestion.trim().length() == 0) {
            return;
        }

        ListModel model = suggestionList.getModel();
        int n = Math.min(3, model.getSize());

        boolean learn = true;
        for (int i=0; i<n; ++i) {
            String s = (String) model.getElementAt(i);
            if (suggestion.equals(s)) {
                learn = false;
                break;
            }
        }

        if (learn) {
            helper.learnSuggestion(word, suggestion);
        }
    }

    protected void replaceAll() {
        if (done || !replaceAllButton.isEnabled()) {
            return;
        }

        String replacement = replacementField.getText();
        String word = replaceBadWord(replacement);

        if (word != null) {
            // Registers the pair with the helper, whose getReplacement is what showResult applies
            // for ERR_REPLACE results.
            helper.learnAutoReplacement(word, replacement);
            learnSuggestion(word, replacement);
        }

        checkResult = helper.checkNext();
        showResult();
    }

    /**
     * Leaves the word untouched and moves to the next result.
     */
    protected void ignore() {
        if (done) {
            return;
        }

        checkResult = helper.checkNext();
        showResult();
    }

    protected void ignoreAll() {
        if (done || !ignoreAllButton.isEnabled()) {
            return;
        }

        String word = helper.getWord();
        // The false flag separates ignore-all from learn(), which passes true.
        helper.learnWord(word, false); // ignore

        checkResult = helper.checkNext();
        showResult();
    }

    protected void skipElement() {
        if (done) {
            return;
        }

        // Resumes checking past the current element instead of at the next word.
        checkResult = helper.checkAfterElement();
        showResult();
    }

    protected void learn() {
        if (done || !learnButton.isEnabled()) {
            return;
        }

        String word = helper.getWord();
        helper.learnWord(word, true);

        checkResult = helper.checkNext();
        showResult();
    }

    /**
     * The new language is always stored. During a check it is also passed to the helper, and
     * checking continues with checkNext.
     */
    protected void selectLanguage() {
        int index = languageCombo.getSelectedIndex();
        SpellCheckEnv.setLastSelectedLanguage(languages[index]);
    
        if (!done) {
            helper.selectLanguage(languages[index]);

            checkResult = helper.checkNext();
            showResult();
        }
    }

    /**
     * Only persists the choice; start() reads the checkbox again when a run begins.
     */
    protected void toggleStartFromCaret() {
        SpellCheckEnv.setStartFromCaret(startFromCaretToggle.isSelected());
    }
}
