/*
 * Builds a Swing form for preprocessing options and moves values between its widgets and a
 * PreProcessOptions object. The constructor lays out label and widget pairs row by row in a
 * two-column GridBagLayout. Its combo boxes are filled from static LabeledValue arrays that are
 * built on first construction and then shared by every instance. setOptions loads an options
 * object into the widgets and disables each group whose bit is set in a lock mask. getOptions
 * reads the widgets back into a new object, or shows an error and returns null when the language
 * text is malformed.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.Console;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PreProcessOptionsPane extends JPanel
{
    /**
     * Bits of the lock mask taken by setOptions; OR them to lock several groups, e.g.
     * LOCK_LANG|LOCK_MEDIA = 17 disables the language field and the media combo.
     */
    public static final int LOCK_LANG = 1;
    public static final int LOCK_FRONT_BACK_MATTER = 2;
    public static final int LOCK_RESOURCE_PATH = 4;
    public static final int LOCK_CHUNKING = 8;
    public static final int LOCK_MEDIA = 16;
    public static final int LOCK_VERBOSITY = 32;

    private JTextField langField;

    /**
     * Shared by all five front/back-matter combos; entry order none, front, back must stay in step
     * with the indices returned by indexOfFrontBackMatter.
     */
    private static LabeledValue[] frontBackMatterValues;
    private JComboBox tocCombo;
    private JComboBox figurelistCombo;
    private JComboBox tablelistCombo;
    private JComboBox examplelistCombo;
    private JComboBox indexlistCombo;

    private JTextField resourcePathField;

    private static LabeledValue[] chunkingValues;
    private JComboBox chunkingCombo;

    private static LabeledValue[] mediaValues;
    private JComboBox mediaCombo;

    private static LabeledValue[] verbosityValues;
    private JComboBox verbosityCombo;

    public PreProcessOptionsPane()
    {
	setLayout(new GridBagLayout());
	// One constraints object is reused for every cell: each row resets gridx to 0 and bumps gridy,
	// and inset, fill and weight changes carry into later cells unless rewritten, which is why
	// each row sets them again.
	GridBagConstraints c = new GridBagConstraints();

	////////////////////////////////////////////////////////////////
	// Language
	////////////////////////////////////////////////////////////////

	c.anchor = GridBagConstraints.WEST;
	c.insets.top = 5;
	c.insets.left = 5;

	String lang = Msg.msg("PPOP.lang");
	// Label text and mnemonic both come from the same message; setLabelFor makes the mnemonic move
	// focus to the paired widget.
	JLabel label = new JLabel(DialogUtil.buttonLabel(lang));
	DialogUtil.setDisplayedMnemonic(label, lang);
	c.gridx = 0; c.gridy = 0;
	add(label, c);

	langField = new JTextField(6);
	c.gridx++;
	c.insets.right = 5;
	add(langField, c);
	label.setLabelFor(langField);

	////////////////////////////////////////////////////////////////
	// Front- or back-matter
	////////////////////////////////////////////////////////////////

	if (frontBackMatterValues == null)
	    frontBackMatterValues = frontBackMatterValues();

	String toc = Msg.msg("PPOP.toc");
	label = new JLabel(DialogUtil.buttonLabel(toc));
	DialogUtil.setDisplayedMnemonic(label, toc);
	c.gridx = 0; c.gridy++;
	// The wider top gap separates this group from the language row; the other rows in the group
	// drop it to 2.
	c.insets.top = 10;
	c.insets.left = 5;
	c.insets.right = 0;
	add(label, c);

	tocCombo = new JComboBox(frontBackMatterValues);
	c.gridx++;
	c.insets.right = 5;
	add(tocCombo, c);
	label.setLabelFor(tocCombo);

	String figurelist = Msg.msg("PPOP.figurelist");
	label = new JLabel(DialogUtil.buttonLabel(figurelist));
	DialogUtil.setDisplayedMnemonic(label, figurelist);
	c.gridx = 0; c.gridy++;
	c.insets.top = 2;
	c.insets.right = 0;
	add(label, c);

	figurelistCombo = new JComboBox(frontBackMatterValues);
	c.gridx++;
	c.insets.right = 5;
	add(figurelistCombo, c);
	label.setLabelFor(figurelistCombo);

	String tablelist = Msg.msg("PPOP.tablelist");
	label = new JLabel(DialogUtil.buttonLabel(tablelist));
	DialogUtil.setDisplayedMnemonic(label, tablelist);
	c.gridx = 0; c.gridy++;
	c.insets.right = 0;
	add(label, c);

	tablelistCombo = new JComboBox(frontBackMatterValues);
	c.gridx++;
	c.insets.right = 5;
	add(tablelistCombo, c);
	label.setLabelFor(tablelistCombo);

	String examplelist = Msg.msg("PPOP.examplelist");
	label = new JLabel(DialogUtil.buttonLabel(examplelist));
	DialogUtil.setDisplayedMnemonic(label, examplelist);
	c.gridx = 0; c.gridy++;
	c.insets.right = 0;
	add(label, c);

	examplelistCombo = new JComboBox(frontBackMatterValues);
	c.gridx++;
	c.insets.right = 5;
	add(examplelistCombo, c);
	label.setLabelFor(examplelistCombo);

	String indexlist = Msg.msg("PPOP.indexlist");
	label = new JLabel(DialogUtil.buttonLabel(indexlist));
	DialogUtil.setDisplayedMnemonic(label, indexlist);
	c.gridx = 0; c.gridy++;
	c.insets.right = 0;
	add(label, c);

	indexlistCombo = new JComboBox(frontBackMatterValues);
	c.gridx++;
	c.insets.right = 5;
	add(indexlistCombo, c);
	label.setLabelFor(indexlistCombo);

	////////////////////////////////////////////////////////////////
	// Output resource files here!
	////////////////////////////////////////////////////////////////

	String resourcePath = Msg.msg("PPOP.resourcePath");
	label = new JLabel(DialogUtil.buttonLabel(resourcePath));
	DialogUtil.setDisplayedMnemonic(label, resourcePath);
	c.gridx = 0; c.gridy++;
	c.insets.top = 10;
	c.insets.left = 5;
	c.insets.right = 0;
	add(label, c);

	resourcePathField = new JTextField(20);
	c.gridx++;
	// Only the resource path field stretches with the panel; fill and weightx are put back on the
	// next row so later combos keep their natural width.
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.insets.right = 5;
	add(resourcePathField, c);
	label.setLabelFor(resourcePathField);

	////////////////////////////////////////////////////////////////
	// Chunking
	////////////////////////////////////////////////////////////////

	String chunking = Msg.msg("PPOP.chunking");
	label = new JLabel(DialogUtil.buttonLabel(chunking));
	DialogUtil.setDisplayedMnemonic(label, chunking);
	c.gridx = 0; c.gridy++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;
	c.insets.top = 10;
	c.insets.right = 0;
	add(label, c);

	if (chunkingValues == null)
	    chunkingValues = chunkingValues();

	chunkingCombo = new JComboBox(chunkingValues);
	c.gridx++;
	c.insets.right = 5;
	add(chunkingCombo, c);
	label.setLabelFor(chunkingCombo);

	////////////////////////////////////////////////////////////////
	// Media
	////////////////////////////////////////////////////////////////

	String media = Msg.msg("PPOP.media");
	label = new JLabel(DialogUtil.buttonLabel(media));
	DialogUtil.setDisplayedMnemonic(label, media);
	c.gridx = 0; c.gridy++;
	c.insets.top = 10;
	c.insets.right = 0;
	add(label, c);

	if (mediaValues == null)
	    mediaValues = mediaValues();

	mediaCombo = new JComboBox(mediaValues);
	c.gridx++;
	c.insets.right = 5;
	add(mediaCombo, c);
	label.setLabelFor(mediaCombo);

	////////////////////////////////////////////////////////////////
	// Verbosity
	////////////////////////////////////////////////////////////////

	String verbosity = Msg.msg("PPOP.verbosity");
	label = new JLabel(DialogUtil.buttonLabel(verbosity));
	DialogUtil.setDisplayedMnemonic(label, verbosity);
	c.gridx = 0; c.gridy++;
	c.insets.top = 10;
	c.insets.right = 0;
	add(label, c);

	if (verbosityValues == null)
	    verbosityValues = verbosityValues();

	verbosityCombo = new JComboBox(verbosityValues);
	c.gridx++;
	c.insets.right = 5;
	// The bottom inset is set only on the last row, giving a margin under the whole grid.
	c.insets.bottom = 5;
	add(verbosityCombo, c);
	label.setLabelFor(verbosityCombo);
    }

    /**
     * The Integer values 0, 1 and 2 equal each entry's index; getOptions switches on them through
     * intValue.
     */
    private static LabeledValue[] frontBackMatterValues()
    {
	return new LabeledValue[] {
	    new LabeledValue(
		Msg.msg("PPOP.frontBackMatter.none"),
		Integer.valueOf(0)),
	    new LabeledValue(
		Msg.msg("PPOP.frontBackMatter.front"),
		Integer.valueOf(1)),
	    new LabeledValue(
		Msg.msg("PPOP.frontBackMatter.back"),
		Integer.valueOf(2))
	};
    }

    private static LabeledValue[] chunkingValues()
    {
	// The first entry is what setOptions selects when options.chunking is not in this list, e.g.
	// when it is null.
	return new LabeledValue[] {
	    new LabeledValue(
		Msg.msg("PPOP.chunking.auto"),
		Chunking.AUTO),
	    new LabeledValue(
		Msg.msg("PPOP.chunking.single"),
		Chunking.SINGLE),
	    new LabeledValue(
		Msg.msg("PPOP.chunking.none"),
		Chunking.NONE)
	};
    }

    private static LabeledValue[] mediaValues()
    {
	return new LabeledValue[] {
	    new LabeledValue(
		Msg.msg("PPOP.media.screen"),
		Media.SCREEN),
	    new LabeledValue(
		Msg.msg("PPOP.media.print"),
		Media.PRINT)
	};
    }

    private static LabeledValue[] verbosityValues()
    {
	return new LabeledValue[] {
	    new LabeledValue(
		Msg.msg("PPOP.verbosity.quiet"),
		Console.MessageType.WARNING),
	    new LabeledValue(
		Msg.msg("PPOP.verbosity.info"),
		Console.MessageType.INFO),
	    new LabeledValue(
		Msg.msg("PPOP.verbosity.verbose"),
		Console.MessageType.VERBOSE),
	    new LabeledValue(
		Msg.msg("PPOP.verbosity.debug"),
		Console.MessageType.DEBUG)
	};
    }

    ////////////////////////////////////////////////////////////////
    // setOptions & getOptions
    ////////////////////////////////////////////////////////////////

    public void setOptions(PreProcessOptions options, int lock)
    {
	// A null language shows as empty text, and getOptions turns empty text back into an unset
	// lang.
	langField.setText(options.lang != null ? options.lang : "");
	// Locking only disables the widget; its value is still loaded here and still read by
	// getOptions.
	if ((lock & LOCK_LANG) != 0)
	    langField.setEnabled(false);

	// Item flags: 1=toc, 2=figurelist, 4=tablelist, 8=examplelist,
	// 16=indexlist.
	tocCombo.setSelectedIndex(
	    indexOfFrontBackMatter(options, 1));
	figurelistCombo.setSelectedIndex(
	    indexOfFrontBackMatter(options, 2));
	tablelistCombo.setSelectedIndex(
	    indexOfFrontBackMatter(options, 4));
	examplelistCombo.setSelectedIndex(
	    indexOfFrontBackMatter(options, 8));
	indexlistCombo.setSelectedIndex(
	    indexOfFrontBackMatter(options, 16));

	if ((lock & LOCK_FRONT_BACK_MATTER) != 0) {
	    tocCombo.setEnabled(false);
	    figurelistCombo.setEnabled(false);
	    tablelistCombo.setEnabled(false);
	    examplelistCombo.setEnabled(false);
	    indexlistCombo.setEnabled(false);
	}

	resourcePathField.setText(options.resourcePath != null ?
	    options.resourcePath : ""); 
	if ((lock & LOCK_RESOURCE_PATH) != 0)
	    resourcePathField.setEnabled(false);

	// indexOfValue gives a negative index when the value is absent, so the first entry is selected
	// instead.
	int i = LabeledValue.indexOfValue(chunkingValues, options.chunking);
	if (i < 0)
	    i = 0;
	chunkingCombo.setSelectedIndex(i);
	if ((lock & LOCK_CHUNKING) != 0)
	    chunkingCombo.setEnabled(false);

	i = LabeledValue.indexOfValue(mediaValues, options.media);
	if (i < 0)
	    i = 0;
	mediaCombo.setSelectedIndex(i);
	if ((lock & LOCK_MEDIA) != 0)
	    mediaCombo.setEnabled(false);

	i = LabeledValue.indexOfValue(verbosityValues, options.verbosity);
	if (i < 0)
	    i = 0;
	verbosityCombo.setSelectedIndex(i);
	if ((lock & LOCK_VERBOSITY) != 0)
	    verbosityCombo.setEnabled(false);
    }

    /**
     * Maps one item flag to a combo index. Front matter is checked first, so an item found in both
     * arrays shows as front. Example: frontmatter {3} with what = 2 gives 3 & 2 != 0, so 1 is
     * returned.
     */
    private static int indexOfFrontBackMatter(PreProcessOptions options, int what)
    {
	if (options.frontmatter != null && 
	    findFrontBackMatter(options.frontmatter, what)) {

	    return 1; // front matter
	}

	if (options.backmatter != null &&
	    findFrontBackMatter(options.backmatter, what)) {

	    return 2; // back matter
	}

	return 0; // none
    }

    /**
     * An element may hold several flags OR'd together; any shared bit counts as a match. The
     * caller must rule out a null array.
     */
    private static boolean findFrontBackMatter(int[] whereList, int what)
    {
	for (int i = 0; i < whereList.length; ++i) {
	    if ((whereList[i] & what) != 0)
		return true;
	}

	return false;
    }

    public void setFocus()
    {
	langField.requestFocus();
    }

    /**
     * Builds a fresh object each call; a field stays unset when its text is empty or its combo has
     * no selection.
     */
    public PreProcessOptions getOptions()
    {
	PreProcessOptions options = new PreProcessOptions();
	LabeledValue item;

	String lang = langField.getText().trim();
	if (lang.length() > 0) {
	    // Two-letter language code, optionally followed by a
	    // two-letter region code.
	    if (!lang.matches("[a-zA-Z][a-zA-Z](-[a-zA-Z][a-zA-Z])?")) {
		// Null here signals invalid input, distinct from an options object with every field unset;
		// "en" and "en-US" pass, "eng" does not.
		Alert.showError(this, Msg.msg("PPOP.invalidLang", lang));
		DialogUtil.badField(langField);
		return null;
	    }

	    options.lang = lang;
	}

	// Each item placed in front or back matter appends its own element, e.g. toc and tablelist
	// both in front give frontmatter {1, 4}, not {5}.
	item = (LabeledValue) tocCombo.getSelectedItem();
	if (item != null) {
	    switch (item.intValue()) {
	    case 1: // front
		options.frontmatter =
		    addInt(options.frontmatter, 1);
		break;
	    case 2: // back
		options.backmatter = 
		    addInt(options.backmatter, 1);
		break;
	    default:
		break;
	    };
	}

	item = (LabeledValue) figurelistCombo.getSelectedItem();
	if (item != null) {
	    switch (item.intValue()) {
	    case 1: // front
		options.frontmatter =
		    addInt(options.frontmatter, 2);
		break;
	    case 2: // back
		options.backmatter = 
		    addInt(options.backmatter, 2);
		break;
	    default:
		break;
	    };
	}

	item = (LabeledValue) tablelistCombo.getSelectedItem();
	if (item != null) {
	    switch (item.intValue()) {
	    case 1: // front
		options.frontmatter =
		    addInt(options.frontmatter, 4);
		break;
	    case 2: // back
		options.backmatter = 
		    addInt(options.backmatter, 4);
		break;
	    default:
		break;
	    };
	}

	item = (LabeledValue) examplelistCombo.getSelectedItem();
	if (item != null) {
	    switch (item.intValue()) {
	    case 1: // front
		options.frontmatter =
		    addInt(options.frontmatter, 8);
		break;
	    case 2: // back
		options.backmatter = 
		    addInt(options.backmatter, 8);
		break;
	    default:
		break;
	    };
	}

	item = (LabeledValue) indexlistCombo.getSelectedItem();
	if (item != null) {
	    switch (item.intValue()) {
	    case 1: // front
		options.frontmatter =
		    addInt(options.frontmatter, 16);
		break;
	    case 2: // back
		options.backmatter = 
		    addInt(options.backmatter, 16);
		break;
	    default:
		break;
	    };
	}

	String resourcePath = resourcePathField.getText().trim();
	if (resourcePath.length() > 0)
	    options.resourcePath = resourcePath;

	item = (LabeledValue) chunkingCombo.getSelectedItem();
	if (item != null)
	    options.chunking = (Chunking) item.value;

	item = (LabeledValue) mediaCombo.getSelectedItem();
	if (item != null)
	    options.media = (Media) item.value;

	item = (LabeledValue) verbosityCombo.getSelectedItem();
	if (item != null)
	    options.verbosity = (Console.MessageType) item.value;

	return options;
    }

    /**
     * Returns a new array one longer with value at the end; a null input is treated as empty.
     */
    private static int[] addInt(int[] array, int value)
    {
	if (array == null)
	    return new int[] { value };

	int len = array.length;
	int[] a = new int[len + 1];
	System.arraycopy(array, 0, a, 0, len);
	a[len] = value;
	return a;
    }
}
