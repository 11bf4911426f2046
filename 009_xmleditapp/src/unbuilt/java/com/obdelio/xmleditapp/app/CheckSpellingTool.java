/*
 * Runs an interactive spell check over the text of the active document view, inside a Swing panel
 * with buttons, function-key bindings, a suggestion list and a language chooser. At construction
 * it builds a SpellChecker from the "/default" entries of every ".dar" archive the app lists, and
 * it points the personal dictionaries at a settings or temp directory. A session starts at the
 * caret or selection. showResult calls checkNext until it reaches an error that needs a decision,
 * selects that word and records the selection in expectedMark/expectedDot. Each action button then
 * advances the checker and calls showResult again. setDone ends a session and resets the
 * per-session fields and the button states; editingContextChanged calls it when the user moves the
 * selection away from the one the tool set.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.spellcheck.engine.DictionaryManager;
import com.obdelio.spellcheck.engine.DictionaryManagerItem;
import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.dialog.ThinBorder;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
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

public class CheckSpellingTool
	extends JPanel
	implements ActionListener, ListSelectionListener
{
    private App app;
    /**
     * Slot 0 holds the plain "F9" icon shown on all buttons while idle. Slots 1 to 7 are labelled
     * "F2" to "F8" (slot i reads "F" + (i+1)) and match the keys bound in registerKeyBoardActions,
     * from stop/start to learn.
     */
    private TextIcon[] functionKeyIcons = new TextIcon[8];

    private JTextField errorField;
    private JTextField badWordField;
    private JTextField replacementField;
    private JList suggestionList;
    private JComboBox languageCombo;
    private JButton startButton;
    private JButton replaceButton;
    private JButton replaceAllButton;
    private JButton ignoreButton;
    private JButton ignoreAllButton;
    private JButton skipElementButton;
    private JButton learnButton;

    private SpellChecker spellChecker;
    private String[] languages;
    /**
     * True while no session is running; a session runs between start and the next setDone(true).
     */
    private boolean done = true;

    /**
     * Selection the tool itself last set: start and end of the shown bad word or of an inserted
     * replacement; editingContextChanged compares the view's mark and dot against these.
     */
    private TextOffset expectedMark = null;
    private TextOffset expectedDot = null;

    /**
     * Last code from checkNext, as showResult reads it: 0 no more errors, 2 unknown word, 3 wrong
     * capitalization, 4 duplicated words, 5 bad punctuation; any other code is skipped.
     */
    private int checkResult = 0;
    /**
     * Text the checker is reading; spellChecker.getPosition() is an index into it, turned back
     * into node/offset pairs with getTextOffset.
     */
    private CheckableCharSequence charInput = null;

    /**
     * Used as a set (key equals value). setDone does not clear it, so "Ignore All" words stay
     * skipped in later sessions of this panel.
     */
    private HashMap ignoredWords = new HashMap();
    /**
     * Maps a bad word to the text chosen with "Replace All"; showResult applies it to later
     * matches without asking. Cleared by setDone at the end of each session.
     */
    private HashMap replacedWords = new HashMap();
    /**
     * Set by learn; setDone saves the personal dictionaries once and clears it.
     */
    private boolean mustSavePersonalDictionaries = false;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public CheckSpellingTool(App app)
    {
	// Single-column grid: every component sits at gridx 0 and each add is followed by gridy++ to
	// open the next row.
	super(new GridBagLayout());
	this.app = app;
	Help.setHelpId(this, "checkSpellingTool");

	// Both must run before the buttons are built, because configureButton reads
	// functionKeyIcons[0]; an earlier call would give the buttons a null icon.
	registerKeyBoardActions();
	createFunctionKeyIcons();

	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.left = 5;
	constraints.insets.right = 5;
	constraints.gridx = 0;
	constraints.gridy = 0;

	// ------------------------------------------------------------------------

	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1.0;
	constraints.anchor = GridBagConstraints.WEST;

	errorField = new JTextField();
	errorField.setEditable(false);

	Color background = getBackground();
	errorField.setBorder(new ThinBorder(background, false, 0, 0));
	
	errorField.setForeground(Color.red.darker());

	constraints.insets.top = 5;
	add(errorField, constraints);
	constraints.gridy++;

	// ------------------------------------------------------------------------

	badWordField = new JTextField();
	badWordField.setEditable(false);
	badWordField.setBorder(new ThinBorder(background, false, 0, 0));

	constraints.insets.top = 1;
	add(badWordField, constraints);
	constraints.gridy++;

	// ------------------------------------------------------------------------

	String replaceWithLabel = Msg.msg("spell.replaceWith");
	JLabel label = new JLabel(replaceWithLabel);

	constraints.insets.top = 5;
	add(label, constraints);
	constraints.gridy++;

	// ------------------------------------------------------------------------

	replacementField = new JTextField();
	// Pressing Enter in this field sends the same "replace" command as the Replace button.
	replacementField.setActionCommand("replace");
	replacementField.addActionListener(this);

	constraints.insets.top = 1;
	add(replacementField, constraints);
	constraints.gridy++;

	label.setLabelFor(replacementField);

	// ------------------------------------------------------------------------

	String suggestionsLabelText = Msg.msg("spell.suggestions");
	JLabel label1 = new JLabel(suggestionsLabelText);

	constraints.insets.top = 5;
	add(label1, constraints);
	constraints.gridy++;

	// ------------------------------------------------------------------------

	suggestionList = new JList();
	suggestionList.addListSelectionListener(this);
	// A first click selects the item, and valueChanged copies it into replacementField; the double
	// click then replaces with that text.
	suggestionList.addMouseListener(new MouseAdapter()
		{
		    public void mouseClicked(MouseEvent event)
		    {
			if (event.getClickCount() == 2)
			    replace();
		    }
		});

	label1.setLabelFor(suggestionList);

	JScrollPane pane = new JScrollPane(suggestionList);

	// The suggestion list is the only row with weighty 1.0, so it takes all extra vertical space;
	// the next rows reset weighty to 0.
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;

	constraints.insets.top = 1;
	add(pane, constraints);
	constraints.gridy++;

	// ----

	String languageLabelText = Msg.msg("spell.language");
	JLabel label2 = new JLabel(languageLabelText);

	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weighty = 0.0;

	constraints.insets.top = 5;
	add(label2, constraints);
	constraints.gridy++;

	// ------------------------------------------------------------------------

	languageCombo = new JComboBox();
	languageCombo.setEditable(false);

	// The combo keeps its preferred width: no fill and no horizontal weight.
	constraints.fill = GridBagConstraints.NONE;
	constraints.weightx = 0.0;
	constraints.weighty = 0.0;

	constraints.insets.top = 1;
	add(languageCombo, constraints);
	constraints.gridy++;

	label2.setLabelFor(languageCombo);

	// ------------------------------------------------------------------------

	String startLabelText = Msg.msg("spell.start");
	startButton = new JButton(startLabelText);
	startButton.setActionCommand("start");
	startButton.addActionListener(this);

	// Restores horizontal fill and weight for the button column after the combo turned them off.
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1.0;

	constraints.insets.top = 5;
	add(startButton, constraints);
	constraints.gridy++;
	configureButton(startButton);

	// ----

	String replaceLabelText = Msg.msg("spell.replace");
	replaceButton = new JButton(replaceLabelText);
	replaceButton.setActionCommand("replace");
	replaceButton.addActionListener(this);

	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1.0;

	constraints.insets.top = 1;
	add(replaceButton, constraints);
	constraints.gridy++;
	configureButton(replaceButton);

	// ----

	String replaceAllLabelText = Msg.msg("spell.replaceAll");
	replaceAllButton = new JButton(replaceAllLabelText);
	replaceAllButton.setActionCommand("replaceAll");
	replaceAllButton.addActionListener(this);

	add(replaceAllButton, constraints);
	constraints.gridy++;
	configureButton(replaceAllButton);

	// ----

	String ignoreLabelText = Msg.msg("spell.ignore");
	ignoreButton = new JButton(ignoreLabelText);
	ignoreButton.setActionCommand("ignore");
	ignoreButton.addActionListener(this);

	add(ignoreButton, constraints);
	constraints.gridy++;
	configureButton(ignoreButton);

	// ----

	String ignoreAllLabelText = Msg.msg("spell.ignoreAll");
	ignoreAllButton = new JButton(ignoreAllLabelText);
	ignoreAllButton.setActionCommand("ignoreAll");
	ignoreAllButton.addActionListener(this);

	add(ignoreAllButton, constraints);
	constraints.gridy++;
	configureButton(ignoreAllButton);

	// ----

	String skipElementLabelText = Msg.msg("spell.skipElement");
	skipElementButton = new JButton(skipElementLabelText);
	skipElementButton.setActionCommand("skipElement");
	skipElementButton.addActionListener(this);

	add(skipElementButton, constraints);
	constraints.gridy++;
	configureButton(skipElementButton);

	// ----

	String learnLabelText = Msg.msg("spell.learn");
	learnButton = new JButton(learnLabelText);
	learnButton.setActionCommand("learn");
	learnButton.addActionListener(this);

	// Only the last row gets a bottom inset, and gridy is not advanced after it.
	constraints.insets.bottom = 5;
	add(learnButton, constraints);
	configureButton(learnButton);

	// ----------------------------------------
	
	initialize();
    }

    /**
     * Shared empty array used to clear the suggestion list.
     */
    final private static String[] NO_SUGGESTIONS = new String[0];

    /**
     * The bindings fire whenever focus is anywhere inside this panel. F2 sends "stop" only, so it
     * ends a session but cannot start one; Escape sends "cancel", which has the same effect.
     */
    private void registerKeyBoardActions()
    {
	registerKeyboardAction(this, "stop",
		KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "replace",
		KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "replaceAll",
		KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "ignore",
		KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "ignoreAll",
		KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "skipElement",
		KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "learn",
		KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "cancel",
		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    private void createFunctionKeyIcons()
    {
	Font f = getFont();
	// Bold, two points smaller than the panel font but never below 10: a 12-point font gives 10,
	// an 11-point font also gives 10, a 14-point font gives 12.
	Font font = new Font(f.getFamily(), Font.BOLD, Math.max(10, f.getSize()-2));

	Color c = getBackground().darker();
	Color textColor = c.darker();
	// Same red and green as the text colour, but blue is raised to at least 192: a text colour of
	// (64,64,64) becomes (64,64,192).
	Color textColorSoft = new Color(textColor.getRed(),
		textColor.getGreen(), Math.max(192, textColor.getBlue()));

	int i = 0;
	// The idle "F9" icon passes null colours, unlike the session icons, which use textColorSoft.
	functionKeyIcons[i++] =	new TextIcon(this, "F9", font, null, null);
	while (i < functionKeyIcons.length) {
	    functionKeyIcons[i] =
		new TextIcon(this, "F" + (1+i), font, textColorSoft, null);
	    i++;
	}
    }

    private void configureButton(JButton button)
    {
	// Every button starts with the idle icon; setDone swaps in the per-key icons when a session
	// starts.
	button.setIcon(functionKeyIcons[0]);
	DialogUtil.setIconic(button);
	button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    // ------------------------------------------------------------------------
    // Language and general preferences
    // ------------------------------------------------------------------------

    private void initialize()
    {
	// Spell checking stays off (spellChecker null) when building fails with an IOException or no
	// language is listed. Then the combo stays empty, never gets its listener, and start only
	// shows the "no dictionaries" error.
	DictionaryManagerItem[] dictItems = null;

	try {
	    spellChecker = createSpellChecker();
	    if (spellChecker != null) {
		dictItems = spellChecker.listLanguages();
		if (dictItems.length == 0)
		    spellChecker = null;
	    }
	} catch (IOException e) {
	    // Ignore
	    spellChecker = null;
	}

	if (spellChecker != null) {
	    languages = new String[dictItems.length];
	    for (int i = 0; i < languages.length; ++i) {
		DictionaryManagerItem di = dictItems[i];
		languages[i] = di.name;
		// Dictionary names keep the archive entry name, so "en/default" loses its 8-character
		// suffix and becomes "en". The item's name is updated too, and languages[i] stays aligned
		// with combo item i, which shows di.local.
		if (languages[i].endsWith("/default")) {
		    languages[i] = languages[i].substring(
			0, languages[i].length()-8);
		    di.name = languages[i];
		}
		languageCombo.addItem(di.local);
	    }

	    // Runs before the listener is added, so setSelectedIndex inside applyOptions does not fire
	    // "selectLanguage".
	    applyOptions();

	    languageCombo.setActionCommand("selectLanguage");
	    languageCombo.addActionListener(this);
	}

	// Puts the panel into its idle state: Start label and command, idle icons, action buttons
	// disabled.
	setDone(true);
    }

    private SpellChecker createSpellChecker() throws IOException
    {
	DictionaryManager dictionaryManager = new DictionaryManager();

	URL[] locations = app.getDictionaryLocations();
	if (locations != null) {
	    for (int i = 0; i < locations.length; ++i) {
		URL url = locations[i];

		// Locations that do not map to a local file are skipped.
		File file = FileUtil.urlToFile(url);
		if (file == null)
		    continue;
		String filename = file.getName();
		// Only files named "*.dar" with at least one character before the extension are read as
		// zip archives.
		if (filename.length() <= 4 || !filename.endsWith(".dar"))
		    continue;
		
		// ----

		String urlString = url.toExternalForm();

		// An IOException while opening or reading the archive propagates to initialize, which then
		// disables spell checking.
		ZipFile zip = new ZipFile(file);
		for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
		    ZipEntry ze = (ZipEntry) e.nextElement();
		    String name = ze.getName();
		    // Only entries whose name ends in "/default" with something before it are used;
		    // "en/default" (10 characters) passes, a bare "/default" (8) does not.
		    if (name.length() <= 8 || !name.endsWith("/default"))
			continue;

		    // ----------------------------------------

		    URL dictURL = null;

		    // Builds a "jar:" URL of the form jar:<archive URL>!/<entry name>, so the dictionary
		    // is read straight from inside the archive; if the URL cannot be formed, the entry is
		    // skipped.
		    StringBuffer buffer = new StringBuffer();
		    buffer.append("jar:");
		    buffer.append(urlString);
		    buffer.append("!/");
		    buffer.append(name);

		    try {
			dictURL = new URL(buffer.toString());
		    } catch (MalformedURLException e2) {
			// Ignore
		    }
		    if (dictURL == null)
			continue;

		    // Registered under the full entry name, suffix included; initialize strips the suffix
		    // for display and selection.
		    dictionaryManager.defineDictionary(name, dictURL);
		}
		zip.close();
	    }
	}

	// ----------------------------------------

	SpellChecker spellChecker = new SpellChecker(dictionaryManager);

	// Personal dictionaries go to the "spell" subdirectory of the user settings directory when it
	// exists. Otherwise they go to the platform temp directory, or to the current directory when
	// that is null.
	File dir = null;
	File settingsDir = app.getUserSettingsDirectory();
	if (settingsDir != null) {
	    dir = new File(settingsDir, "spell");
	    if (!dir.isDirectory())
		dir = null;
	}
	if (dir == null) {
	    String tmpDir = PlatformUtil.tmpDir();
	    dir = new File(tmpDir != null ? tmpDir : ".");
	}
	// The "%L%" token is passed through as written; getCanonicalPath can throw an IOException,
	// which also disables spell checking.
	spellChecker.setPersonalDictionaryPath(dir.getCanonicalPath() +
		File.separatorChar + "dict_%L%.txt");

	return spellChecker;
    }

    /**
     * Pushes the stored preferences, each with its default, into the checker and selects a
     * language; does nothing while spell checking is off.
     */
    public void applyOptions()
    {
	if (spellChecker == null)
	    return;

	AppPreferences preferences = app.getPreferences();

	boolean ignoreCase = preferences.getBoolean("ignoreCase", false);
	boolean ignoreMixedCase =
	    preferences.getBoolean("ignoreMixedCase", false);
	boolean ignoreDigits = preferences.getBoolean("ignoreDigits", true);
	boolean ignoreURL = preferences.getBoolean("ignoreURL", true);
	boolean ignoreDuplicates =
	    preferences.getBoolean("ignoreDuplicates", false);
	boolean checkPunctuation = preferences.getBoolean("checkPunctuation", false);

	boolean allowCompound = preferences.getBoolean("allowCompound", true);
	boolean allowPrefixes = preferences.getBoolean("allowPrefixes", true);
	boolean allowFileExtensions =
	    preferences.getBoolean("allowFileExtensions", true);

	boolean maxSuggestionForce =
	    preferences.getBoolean("maxSuggestionForce", false);

	spellChecker.setIgnoreCase(ignoreCase);
	spellChecker.setIgnoreMixedCase(ignoreMixedCase);
	spellChecker.setIgnoreDigits(ignoreDigits);
	spellChecker.setIgnoreURL(ignoreURL);
	spellChecker.setIgnoreDuplicates(ignoreDuplicates);
	spellChecker.setCheckPunctuation(checkPunctuation);

	spellChecker.setAllowCompound(allowCompound);
	spellChecker.setAllowPrefixes(allowPrefixes);
	spellChecker.setAllowFileExtensions(allowFileExtensions);

	// The "max" preference raises the suggestion force from 3 to 5.
	spellChecker.setSuggestionForce(maxSuggestionForce ? 5 : 3);

	// ----

	String selectedLanguage =
	    preferences.getString("selectedLanguage", "en");

	// Fallback order: the stored language, then "en", then the first listed language. languages is
	// non-empty here because initialize drops the checker when no language exists.
	int pos = StringUtil.indexOf(languages, selectedLanguage);
	if (pos < 0) {
	    selectedLanguage = "en";
	    pos = StringUtil.indexOf(languages, selectedLanguage);

	    if (pos < 0) {
		selectedLanguage = languages[0];
		pos = 0;
	    }
	}

	// If the language cannot be set, spell checking is switched off entirely and the combo
	// selection is left as it was.
	try {
	    spellChecker.setSelectedLanguage(selectedLanguage);
	} catch (Exception e) {
	    // Ignore.
	    spellChecker = null;
	    return;
	}
	languageCombo.setSelectedIndex(pos);
    }

    // ------------------------------------------------------------------------
    // Exported
    // ------------------------------------------------------------------------

    public boolean checkSpelling()
    {
	// Ends any running session first, which also saves personal dictionaries that need it.
	if (!done)
	    setDone(true);

	start();
	// True when no error was found or the session could not start; false when it stopped on an
	// error that awaits the user.
	return done;
    }

    public JTextField getReplacementField()
    {
	return replacementField;
    }

    public void editorChanged()
    {
	// Recorded positions belong to the previous view, so a running session cannot go on.
	if (!done)
	    setDone(true);

	// Enable Start button when there is an active document view.
	startButton.setEnabled(app.getActiveDocumentView() != null);
    }

    private void setDone(boolean done)
    {
	// Everything below runs for both true and false, so starting a session also clears the
	// previous session's state and UI.
	this.done = done;

	expectedMark = null;
	expectedDot = null;

	checkResult = 0;
	charInput = null;
	// Only the replacement map is per session; ignoredWords is kept.
	replacedWords.clear();

	if (mustSavePersonalDictionaries) {
	    // The flag is cleared before the save, so a failed save is not retried at the next
	    // setDone.
	    mustSavePersonalDictionaries = false;

	    try {
		spellChecker.savePersonalDictionaries();
	    } catch (IOException e) {
		// Ignore.
	    }
	}

	// ----

	errorField.setText("");
	badWordField.setText("");
	replacementField.setText("");

	suggestionList.setListData(NO_SUGGESTIONS);

	String startText;
	String startCommand;

	// One button toggles between Start and Stop by swapping both its label and its action command.
	if (done) {
	    startText = Msg.msg("spell.start");
	    startCommand = "start";

	} else {
	    startText = Msg.msg("spell.stop");
	    startCommand = "stop";
	}

	startButton.setText(startText);
	startButton.setActionCommand(startCommand);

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

	// The editing controls work only during a session; the Start button's enabled state is set in
	// editorChanged, not here.
	replacementField.setEnabled(!done);
	suggestionList.setEnabled(!done);
	replaceButton.setEnabled(!done);
	replaceAllButton.setEnabled(!done);
	ignoreButton.setEnabled(!done);
	ignoreAllButton.setEnabled(!done);
	skipElementButton.setEnabled(!done);
	learnButton.setEnabled(!done);
    }

    /**
     * Ends the session when the view, its mark manager or the mark/dot no longer match what the
     * tool set. A node selection (getSelected or getSelected2) also ends it.
     */
    public void editingContextChanged()
    {
	// Checks run only when a session is active and the tool has recorded a selection.
	if (!done && expectedMark != null && expectedDot != null) {
	    DocumentView view = app.getActiveDocumentView();
	    if (view == null) {
		setDone(true);
		return;
	    }

	    MarkManager markManager = view.getMarkManager();
	    if (markManager == null) {
		setDone(true);
		return;
	    }

	    if (markManager.getSelected() != null ||
		markManager.getSelected2() != null)
	    {
		setDone(true);
		return;
	    }

	    // ----
	    
	    TextLocation mark = markManager.getMark();
	    TextLocation dot = markManager.getDot();

	    // Text nodes are compared by identity and offsets by value, so any move of the mark, even
	    // inside the same node, ends the session.
	    if (mark == null ||
		mark.getTextNode() != expectedMark.text ||
		mark.getOffset() != expectedMark.offset)
	    {
		setDone(true); // Mark position has changed.
		return;
	    }
	    if (dot == null ||
		dot.getTextNode() != expectedDot.text ||
		dot.getOffset() != expectedDot.offset)
	    {
		setDone(true); // Dot position has changed.
		return;
	    }
	}
    }

    public void valueChanged(ListSelectionEvent event)
    {
	// A null value, for example when the list is cleared, leaves the replacement text unchanged.
	String s = (String) suggestionList.getSelectedValue();
	if (s != null)
	    replacementField.setText(s);
    }

    public void actionPerformed(ActionEvent event)
    {
	// Commands come from the buttons, the replacement field, the key bindings and the combo; an
	// unknown command does nothing.
	String what = event.getActionCommand();

	if (what.equals("start"))
	    start();

	else if (what.equals("stop"))
	    stop();

	else if (what.equals("replace"))
	    replace();

	else if (what.equals("replaceAll"))
	    replaceAll();

	else if (what.equals("ignore"))
	    ignore();

	else if (what.equals("ignoreAll"))
	    ignoreAll();

	else if (what.equals("skipElement"))
	    skipElement();

	else if (what.equals("learn"))
	    learn();

	else if (what.equals("cancel"))
	    cancel();

	else if (what.equals("selectLanguage"))
	    selectLanguage();
    }

    // ------------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------------

    private void start()
    {
	// Without a checker the tool only reports that no dictionaries exist.
	if (spellChecker == null) {
	    CommonDialog.showError(app.getFrame(),
				   Msg.msg("spell.noDictionaries"));
	    return;
	}

	// ----

	setDone(false);
	app.showStatus("");

	charInput = createCharSequence();
	if (charInput == null) {
	    setDone(true);
	    return;
	}
	spellChecker.setInput(charInput);

	try {
	    // The first checkNext runs here; showResult then stops at the first error or ends the
	    // session.
	    checkResult = spellChecker.checkNext();
	    showResult();
	} catch (SpellException e) {
	    spellCheckerError(e);
	}
    }

    private void spellCheckerError(Exception e)
    {
	// Shows the exception class and message, then ends the session.
	CommonDialog.showError(app.getFrame(), Msg.msg("spell.spellCheckerError",
			e.getClass().getName(), e.getMessage()));
	setDone(true);
    }

    /**
     * Returns null when there is no view or mark manager, or when the dot is null; in that last
     * case it also shows a "no text" error.
     */
    private CheckableCharSequence createCharSequence()
    {
	DocumentView documentView = app.getActiveDocumentView();
	if (documentView == null)
	    return null;

	MarkManager markManager = documentView.getMarkManager();
	if (markManager == null)
	    return null;

	TextLocation dot = markManager.getDot();

	if (dot == null) {
	    CommonDialog.showError(app.getFrame(),
		    Msg.msg("documentContainsNoText"));
	    return null;
	}

	TextLocation mark = markManager.getMark();

	if (mark != null) {
	    TextNode markText = mark.getTextNode();
	    int markOffset = mark.getOffset();
	    TextNode dotText = dot.getTextNode();
	    int dotOffset = dot.getOffset();

	    // Checking starts at the later of mark and dot, that is, at the end of a selection. With
	    // mark 3 and dot 8 in one node it starts at 8, and with mark 8 and dot 3 it also starts at
	    // 8.
	    if (markText == dotText) { // Same text node.
		if (markOffset > dotOffset)
		    dot = mark;

	    } else {
		// Lookup dotText in the text following markText. If not
		// found, the mark comes after the dot: start from the mark.
		textNodeMatcher.searchedNode = dotText;
		// The shared matcher is told which node to find, then text after the mark's node is
		// searched for the dot's node.
		TextNode located =
		    Traversal.traverseAfter(markText, textNodeMatcher);
		if (located == null) {
		    dot = mark;
		}
	    }
	}
	
	// ----

	TextOffset start = new TextOffset(dot.getTextNode(), dot.getOffset());

	// Find beginning of word.

	char[] chars = start.text.getTextChars();
	// Backs up to the start of the word under the offset, within this text node only. In "hello
	// world", offset 8 ('r') backs up to 6 ('w'). An offset on a space or at the end of the text
	// stays where it is.
	if ((start.offset < chars.length) &&
	    !XMLUtil.isXMLSpace(chars[start.offset]))
	{
	    while (start.offset > 0) {
		if (XMLUtil.isXMLSpace(chars[start.offset-1]))
		    break;
		--start.offset;
	    }
	}

	// Checking runs from this start offset onward.
	return new CheckableCharSequence(null, start, null, null, 1, null);
    }

    /**
     * Reused for each lookup; its searchedNode is overwritten before every traversal.
     */
    private Traversal.TextNodeMatcher textNodeMatcher =
	new Traversal.TextNodeMatcher();

    private void showResult()
	throws SpellException
    {
	// Loops over checkNext results until one needs the user (break) or the text ends (code 0).
	booucle:
	for (;;) {
	    String replacedWord;

	    switch (checkResult) {
	    case 2: // Unknown word.
	    case 3: // Wrong capitalization.
		replacedWord = spellChecker.getWord();

		// Words marked "Ignore All" are passed over without showing them.
		if (ignoredWords.containsKey(replacedWord)) {
		    checkResult = spellChecker.checkNext();
		    continue booucle;
		}

		// A word recorded by "Replace All" is replaced at once. replaceBadWord resets the input
		// after the new text, so checkNext goes on from there.
		replacedWord = (String) replacedWords.get(replacedWord);
		if (replacedWord != null) {
		    replaceBadWord(replacedWord);
		    checkResult = spellChecker.checkNext();
		    continue booucle;
		}
		// Fall through.

	    case 5: // Bad punctuation.
	    case 4: // Duplicated words.
		replacedWord = spellChecker.getWord();
		badWordField.setText(replacedWord);

		// The checker's position and the word length are turned back into node/offset pairs, so a
		// word that spans text nodes is selected whole.
		int pos = spellChecker.getPosition();
		TextOffset start = charInput.getTextOffset(pos);
		TextOffset upto = charInput.getTextOffset(
			pos + replacedWord.length());

		// Select bad word.
		selectText(start, upto);

		boolean spellingError = false;

		switch (checkResult) {
		case 2:
		    errorField.setText(Msg.msg("spell.unknownWord"));
		    spellingError = true;
		    break;
		case 3:
		    errorField.setText(Msg.msg("spell.wrongCap"));
		    spellingError = true;
		    break;
		case 4:
		    errorField.setText(Msg.msg("spell.duplicatedWords"));
		    break;
		case 5:
		    errorField.setText(Msg.msg("spell.badPunctuation"));
		    break;
		}
		// Replace All, Ignore All and Learn apply only to word errors (codes 2 and 3), not to
		// duplicates or punctuation.
		replaceAllButton.setEnabled(spellingError);
		ignoreAllButton.setEnabled(spellingError);
		learnButton.setEnabled(spellingError);

		if (spellingError) {
		    String[] suggestions = spellChecker.getSuggestions().toArray();
		    suggestionList.setListData(suggestions);
		    // The first suggestion is proposed as the replacement. With no suggestions the bad
		    // word itself is filled in and selected so it can be retyped.
		    if (suggestions.length > 0)
			replacementField.setText(suggestions[0]);
		    else {
			replacementField.setText(replacedWord);
			replacementField.selectAll();
		    }

		} else {
		    // For duplicates and punctuation the replacement starts empty; replacing with empty
		    // text deletes the flagged text.
		    suggestionList.setListData(NO_SUGGESTIONS);
		    replacementField.setText("");
		}
		suggestionList.ensureIndexIsVisible(0);
		replacementField.requestFocus();
		break booucle;

	    case 0: // No more errors.
		app.showStatus(Msg.msg("spell.spellCheckingCompleted"));
		setDone(true);
		break booucle;
	    
	    // Other codes are not shown to the user; checking simply continues.
	    default:
		checkResult = spellChecker.checkNext();
		continue booucle;
	    }
	}
    }

    /**
     * Replaces the current bad word by the specified word. Returns null
     * if nothing was done, otherwise the bad word.
     */
    private String replaceBadWord(String replacedWord)
    {
	// Returns null when there is no view or the replacement equals the word, and the text is then
	// left unchanged. When the range cannot be edited it returns the bad word without editing.
	DocumentView documentView = app.getActiveDocumentView();
	if (documentView == null)
	    return null;

	String badWord = spellChecker.getWord();
	if (badWord.equals(replacedWord))
	    return null; // Not needed.

	int pos = spellChecker.getPosition();

	TextOffset start = charInput.getTextOffset(pos);
	TextOffset upto = charInput.getTextOffset(pos + badWord.length());

	TextEditor textEditor = documentView.getTextEditor();

	if (!textEditor.canEdit(start.text, start.offset, upto.text, upto.offset))
	    return badWord;

	MarkManager markManager = documentView.getMarkManager();
	// The cut, the insert and the reselection are wrapped in batch marking and batch editing, and
	// the change is labelled for undo.
	markManager.beginBatchMarking();

	Document doc = documentView.getDocument();
	doc.beginBatchEditing();

	textEditor.cutChars(start.text, start.offset, upto.text, upto.offset);

	// An empty replacement only cuts, which deletes the bad word.
	if (replacedWord.length() > 0)
	    start.text.insertText(start.offset, replacedWord);

	doc.endBatchEditing();
	documentView.describeUndo(Msg.msg("spell.fixSpelling"));

	// Marks the inserted text: a 5-letter replacement at offset 10 gives mark 10 and dot 15. These
	// are recorded before the selection is set, so a context-change notification raised during
	// that call already finds matching positions.
	expectedMark = start.copy();

	start.offset += replacedWord.length();
	expectedDot = start.copy();
	SearchReplaceTool.selectText(documentView,
				     expectedMark.text, expectedMark.offset,
				     expectedDot.text, expectedDot.offset);
	markManager.endBatchMarking();

	// Earlier positions no longer match the edited text, so the input restarts just after the
	// replacement and checking goes on from there.
	charInput = new CheckableCharSequence(null, start, null, null, 1, null);
	spellChecker.setInput(charInput);

	return badWord;
    }

    private void selectText(TextOffset start, TextOffset upto)
    {
	DocumentView documentView = app.getActiveDocumentView();
	if (documentView == null)
	    return;

	// Records the selection before setting it, for the same reason as in replaceBadWord; with no
	// view, nothing is recorded or selected.
	expectedMark = start.copy();
	expectedDot = upto.copy();
	SearchReplaceTool.selectText(documentView,
				     expectedMark.text, expectedMark.offset,
				     expectedDot.text, expectedDot.offset);
    }

    private void stop()
    {
	// Stop and Escape behave the same.
	cancel();
    }

    final void replace()
    {
	// Reached through Enter, double-click or F3 even while idle, so every action first ignores
	// calls outside a session.
	if (done)
	    return;

	String replacedWord = replacementField.getText();

	try {
	    String badWord = replaceBadWord(replacedWord);

	    // Only word errors teach a suggestion; replacing a duplicate or punctuation error just
	    // edits the text.
	    if (badWord != null && (checkResult == 2 || checkResult == 3))
	    {
		learnSuggestion(badWord, replacedWord);
	    }

	    checkResult = spellChecker.checkNext();
	    showResult();

	} catch (SpellException e) {
	    spellCheckerError(e);
	}
    }

    private void learnSuggestion(String badWord, String replacedWord)
	throws SpellException
    {
	// A blank replacement, for example a deletion, is never learned.
	if (replacedWord.trim().length() == 0)
	    return;

	// Add word (with "<temporary>" log) if and only if it is not
	// already present in the first 3 suggestions.

	boolean addWord = true;

	// The list still shows the suggestions for the word just replaced, because showResult has not
	// run yet. Given "there, three, theirs, their", choosing "three" learns nothing, while
	// choosing "their" (fourth) is learned.
	ListModel suggestions = suggestionList.getModel();
	int n = Math.min(3, suggestions.getSize());
	for (int i = 0; i < n; ++i) {
	    if (replacedWord.equals((String) suggestions.getElementAt(i))) {
		addWord = false;
		break;
	    }
	}

	if (addWord)
	    spellChecker.learnSuggestion(badWord, replacedWord, "<temporary>");
    }

    private void replaceAll()
    {
	if (done)
	    return;

	String replacedWord = replacementField.getText();

	try {
	    String badWord = replaceBadWord(replacedWord);

	    // Unlike replace, this records and learns without checking checkResult; the mapping
	    // applies to later matches until the session ends.
	    if (badWord != null) {
		replacedWords.put(badWord, replacedWord);
		learnSuggestion(badWord, replacedWord);
	    }

	    checkResult = spellChecker.checkNext();
	    showResult();

	} catch (SpellException e) {
	    spellCheckerError(e);
	}
    }

    private void ignore()
    {
	if (done)
	    return;

	try {
	    // Skips only this occurrence; nothing is recorded.
	    checkResult = spellChecker.checkNext();
	    showResult();

	} catch (SpellException e) {
	    spellCheckerError(e);
	}
    }

    private void ignoreAll()
    {
	if (done)
	    return;

	try {
	    String badWord = spellChecker.getWord();
	    // Later occurrences are skipped by showResult in this and in later sessions.
	    ignoredWords.put(badWord, badWord);

	    checkResult = spellChecker.checkNext();
	    showResult();

	} catch (SpellException e) {
	    spellCheckerError(e);
	}
    }

    private void skipElement()
    {
	if (done)
	    return;

	// Find parent element of the current text and move to next element.

	int pos = spellChecker.getPosition();
	TextOffset start = new TextOffset();
	charInput.getTextOffset(pos, start);

	TextNode prevText = start.text;

	Tree parent = prevText.getParent();

	int length = charInput.length();
	for (++pos; pos < length; ++pos) {
	    charInput.getTextOffset(pos, start);
	    TextNode text = start.text;

	    // Characters in the same node as the previous one need no parent check.
	    if (text == prevText)
		continue;

	    Tree parent2 = text.getParent();
	    if (!parent2.isDescendantOf(parent))
		break;

	    prevText = text;
	}

	// Reaching the end of the input ends the session, just as when no errors remain.
	if (pos >= length) { // all done.
	    app.showStatus(Msg.msg("spell.spellCheckingCompleted"));
	    setDone(true);
	    return;
	}

	// ----

	try {
	    // start now holds the node and offset of the first character after the skipped element,
	    // and checking restarts there.
	    charInput = new CheckableCharSequence(null, start, null, null, 1, null);
	    spellChecker.setInput(charInput);

	    checkResult = spellChecker.checkNext();
	    showResult();

	} catch (SpellException e) {
	    spellCheckerError(e);
	}
    }

    private void learn()
    {
	if (done)
	    return;

	try {
	    String badWord = spellChecker.getWord();
	    // The word goes to the personal dictionary; the flag makes setDone save it when the
	    // session ends.
	    spellChecker.learnWord(badWord, "<personal>");
	    mustSavePersonalDictionaries = true;

	    checkResult = spellChecker.checkNext();
	    showResult();

	} catch (SpellException e) {
	    spellCheckerError(e);
	}
    }

    private void cancel()
    {
	// Focus goes back to the document panel even when no session was running.
	if (!done)
	    setDone(true);

	DocumentView documentView = app.getActiveDocumentView();
	if (documentView != null)
	    documentView.getPanel().requestFocus();
    }

    private void selectLanguage()
    {
	int sel = languageCombo.getSelectedIndex();
	try {
	    spellChecker.setSelectedLanguage(languages[sel]);
	    // The choice is stored in the preferences; applyOptions reads it at the next start.
	    app.getPreferences().putString("selectedLanguage", languages[sel]);

	    // During a session the input restarts at the current error, so that word and the rest of
	    // the text are checked in the new language.
	    if (!done) {
		int pos = spellChecker.getPosition();
		TextOffset start = charInput.getTextOffset(pos);
		charInput = new CheckableCharSequence(null, start, null, null, 1, null);
		spellChecker.setInput(charInput);

		checkResult = spellChecker.checkNext();
		showResult();
	    }

	} catch (Exception e) {
	    // Any failure, including one while setting the language, is reported and ends the session.
	    spellCheckerError(e);
	}
    }
}
