/*
 * Builds a dialog that edits the value of one CSS-style property chosen from a fixed table. A
 * static initializer parses each grammar string in WELL_KNOWN_STYLES into a StyleSpec, keyed by
 * property name. editStyle looks up that spec, and fillForm builds one ValuePane for each value
 * type the spec allows, plus a keyword pane. All the panes' radio buttons share one ButtonGroup,
 * and each pane selects itself when it can parse the initial value. ok asks the panes for a value
 * in order, and editStyle returns the stored result once setVisible(true) returns; the public
 * static parse helpers serve both the panes and outside callers.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A dialog used to edit a (CSS) style property or formatting attribute.
 */
public final class StyleEditor extends DialogBase
{
    /**
     * Describes one property's allowed values: which pane types to build, whether numeric input
     * must be non-negative, and which bare keywords are accepted.
     */
    private static final class StyleSpec
    {
	public final String name;
	/**
	 * Bitwise OR of the TYPE_* constants; fillForm tests each bit to decide which panes to add.
	 */
	public final int types;
	/**
	 * A single flag for the whole property, so it applies to every numeric pane built for it. For
	 * line-height, the length, number and percentage panes all reject negatives.
	 */
	public final boolean isPositive;
	/**
	 * Sorted ascending by parseStyleSpec; KeywordPane lists them in this order after its
	 * placeholder entry.
	 */
	public final String[] keywords;

	public StyleSpec(String name, int types, boolean isPositive,
	    String[] keywords)
	{
	    this.name = name;
	    this.types = types;
	    this.isPositive = isPositive;
	    this.keywords = keywords;
	}
    }

    /**
     * Words starting with '<' are type names, OR'ed into the mask; all other words are keywords.
     * For example, "<positive-length> thin medium thick inherit" gives TYPE_LENGTH, isPositive
     * true and keywords [inherit, medium, thick, thin]. An unrecognised type name throws, and
     * because the static initializer calls this method, that throw fails class initialisation.
     */
    private static StyleSpec parseStyleSpec(String name, String grammar)
    {
	final String[] words = StringUtil.split(grammar);
	final int length = words.length;

	int keywordCount = 0;
	int types = 0;
	boolean isPositive = false;

	for (int i = 0; i < length; i++)
	{
	    final String word = words[i];

	    if (word.charAt(0) == '<') // a type
	    {
		if ("<color>".equals(word))
		    types |= TYPE_COLOR;
		else if ("<positive-length>".equals(word))
		{
		    types |= TYPE_LENGTH;
		    isPositive = true;
		}
		else if ("<length>".equals(word))
		    types |= TYPE_LENGTH;
		else if ("<font-family>".equals(word))
		    types |= TYPE_FONT_FAMILY;
		else if ("<positive-percentage>".equals(word))
		{
		    types |= TYPE_PERCENTAGE;
		    isPositive = true;
		}
		else if ("<percentage>".equals(word))
		    types |= TYPE_PERCENTAGE;
		else if ("<positive-number>".equals(word))
		{
		    types |= TYPE_NUMBER;
		    isPositive = true;
		}
		else if ("<number>".equals(word))
		    types |= TYPE_NUMBER;
		else if ("<uri>".equals(word))
		    types |= TYPE_URI;
		else
		    throw new RuntimeException("'" + word + "', unknown type");

		// Type words are nulled out so that the second pass below can copy only the keywords.
		words[i] = null;
	    }
	    else // a keyword
		++keywordCount;
	}

	String[] keywords;

	// When every word is a keyword, the split array itself becomes the keyword list and is sorted
	// in place.
	if (keywordCount == length) // all are keywords
	    keywords = words; 
	else if (keywordCount == 0) // no keywords
	    keywords = StringUtil.EMPTY_LIST;
	else // between 1 and length-1 keywords
	{
	    keywords = new String[keywordCount];

	    for (int i = 0, j = 0; i < length; i++)
	    {
		final String word = words[i];

		if (word != null)
		    keywords[j++] = word;
	    }
	}

	// Sorting is skipped for zero or one keyword. Keywords such as "100" to "900" compare as
	// strings.
	if (keywords.length > 1)
	    Arrays.sort(keywords);

	return new StyleSpec(name, types, isPositive, keywords);
    }

    //
    
    private static final String[] WELL_KNOWN_STYLES = {
	// Pairs of style name and value grammar, sorted by name.

	"background-color", 
	"<color> transparent inherit",
	"background-image", 
	"<uri> none inherit",
	"background-position-horizontal", 
	"<percentage> <length> left center right inherit",
	"background-position-vertical",
	"<percentage> <length> top center bottom inherit",
	"background-repeat", 
	"repeat repeat-x repeat-y no-repeat inherit",
	"border-bottom-color", 
	"<color> inherit",
	"border-bottom-style",
	"none hidden dotted dashed solid double groove ridge inset outset inherit",
	"border-bottom-width", 
	"<positive-length> thin medium thick inherit",
	"border-left-color", 
	"<color> inherit",
	"border-left-style",
	"none hidden dotted dashed solid double groove ridge inset outset inherit",
	"border-left-width", 
	"<positive-length> thin medium thick inherit",
	"border-right-color", 
	"<color> inherit",
	"border-right-style", 
	"none hidden dotted dashed solid double groove ridge inset outset inherit",
	"border-right-width", 
	"<positive-length> thin medium thick inherit",
	"border-top-color", 
	"<color> inherit",
	"border-top-style", 
	"none hidden dotted dashed solid double groove ridge inset outset inherit",
	"border-top-width", 
	"<positive-length> thin medium thick inherit",
	"color", 
	"<color> inherit",
	"font-family", 
	"<font-family> inherit",
	"font-size", 
	"xx-small x-small small medium large x-large xx-large larger smaller <positive-length> <positive-percentage> inherit",
	"font-style", 
	"normal italic oblique backslant inherit",
	"font-variant", 
	"normal small-caps inherit",
	"font-weight", 
	"normal bold bolder lighter 100 200 300 400 500 600 700 800 900 inherit",
	"line-height", 
	"normal <positive-length> <positive-number> <positive-percentage> inherit",
	"margin-bottom", 
	"auto <length> <percentage> inherit",
	"margin-left", 
	"auto <length> <percentage> inherit",
	"margin-right", 
	"auto <length> <percentage> inherit",
	"margin-top", 
	"auto <length> <percentage> inherit",
	"padding-bottom", 
	"<positive-length> <positive-percentage> inherit",
	"padding-left", 
	"<positive-length> <positive-percentage> inherit",
	"padding-right", 
	"<positive-length> <positive-percentage> inherit",
	"padding-top", 
	"<positive-length> <positive-percentage> inherit",
	"space-after.maximum", 
	"<positive-length>",
	"space-after.minimum", 
	"<positive-length>",
	"space-after.optimum", 
	"<positive-length>",
	"space-before.maximum", 
	"<positive-length>",
	"space-before.minimum", 
	"<positive-length>",
	"space-before.optimum", 
	"<positive-length>",
	"text-align", 
	"left right center justify inherit",
	"text-decoration", 
	"none underline overline line-through inherit",
	"text-indent", 
	"<length> <percentage> inherit",
	"text-transform", 
	"capitalize uppercase lowercase none inherit",
	"vertical-align", 
	"baseline middle sub super text-top text-bottom top bottom <percentage> <length> inherit"
    };

    /**
     * Property names in table order (the table is sorted by name); getStyleNames returns this
     * array as is.
     */
    private static String[] styleNames;
    private static HashMap<String,StyleSpec> styleSpecs;

    /**
     * The table holds name and grammar pairs, so a table of length L yields L/2 names. Each
     * grammar is parsed once, at class load.
     */
    static
    {
	final int length = WELL_KNOWN_STYLES.length;

	styleNames = new String[length/2];

	int n = 0;
	styleSpecs = new HashMap<String,StyleSpec>();

	for (int i = 0; i < length; i += 2)
	{
	    final String name = WELL_KNOWN_STYLES[i];
	    final String grammar = WELL_KNOWN_STYLES[i+1];

	    styleNames[n++] = name;
	    styleSpecs.put(name, parseStyleSpec(name, grammar));
	}
    }
    
    public static String[] getStyleNames()
    {
	return styleNames;
    }

    /**
     * True only for names present in WELL_KNOWN_STYLES; editStyle returns null without showing
     * anything for any other name.
     */
    public static boolean canEditStyle(String name)
    {
	return styleSpecs.containsKey(name);
    }

    //
    // One style only.
    //

    private JPanel valuePaneContainer;
    /**
     * Rebuilt by each fillForm call in a fixed type order; ok and focusForm both walk it in this
     * order.
     */
    private ArrayList<ValuePane> valuePanes;
    /**
     * Written by ok and cancel, and read by editStyle after setVisible(true) returns; null means
     * nothing was chosen.
     */
    private String result;

    public StyleEditor(Component dialogAnchor)
    {
	super(dialogAnchor, "", 25);
    }

    /**
     * Returns an empty grid container; its content is replaced by fillForm on every editStyle
     * call.
     */
    protected Component createForm() // DialogBase callback
    {
	valuePaneContainer = new JPanel(new GridBagLayout());
	return valuePaneContainer;
    }

    /**
     * Only the pane whose radio is selected can return non-null. If no pane is selected, or the
     * selected pane's input does not parse, result stays null and the dialog stays open with focus
     * moved back to the form.
     */
    public void ok() // DialogBase callback
    {
	result = null;

	for (ValuePane valuePane : valuePanes)
	{
	    result = valuePane.getValue();

	    if (result != null)
		break;
	}

	if (result == null)
	    focusForm();
	else
	{
	    setVisible(false);
	    dispose();
	}
    }

    /**
     * Clearing result makes editStyle return null after a cancel.
     */
    public void cancel() // DialogBase callback
    {
	result = null;

	setVisible(false);
	dispose();
    }

    /**
     * Returns the edited value in CSS syntax, or null when the name is null or unknown, or when
     * the user cancelled.
     */
    public String editStyle(String name, String value, URL baseURL)
    {
	setTitle(Msg.msg("editStyle", name));

	StyleSpec spec;
	
	if (name != null && (spec = styleSpecs.get(name)) != null)
	{
	    // A null value is replaced by "" so that every pane constructor and parser receives a
	    // string.
	    if (value == null)
		value = "";

	    fillForm(spec, value, baseURL);

	    // Sets the first of the dialog's buttons as the root pane's default button, so Enter
	    // triggers it.
	    getRootPane().setDefaultButton(dialogButtons[0]);

	    pack();
	    setLocationRelativeTo(dialogAnchor);
	    focusForm();

	    // Reset before showing, so that a value from an earlier edit on this dialog cannot leak
	    // into this call's return value.
	    result = null;
	    setVisible(true);

	    return result;
	}
	else
	    return null;
    }

    /**
     * Panes are added in the order color, font family, URI, length, percentage, number, keywords,
     * one grid row each.
     */
    private void fillForm(StyleSpec spec, String value, URL baseURL)
    {
	// The dialog may be reused for several properties, so panes from a previous call are removed
	// first.
	valuePaneContainer.removeAll();

	GridBagConstraints gbc = new GridBagConstraints();
	// gridy keeps its default of GridBagConstraints.RELATIVE (-1) unless the color pane sets it to
	// 0. So whichever pane comes first gets row 0, either by assignment or by -1 + 1, and each
	// later pane takes the next row.
	gbc.gridx = 0;

	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets.top = 5;
	gbc.insets.bottom = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	
	valuePanes = new ArrayList<ValuePane>();
	// The shared group makes the panes' radio buttons mutually exclusive, so at most one pane
	// contributes a value.
	ButtonGroup buttonGroup = new ButtonGroup();
	// On any toggle change, enables the controls of the selected pane and disables all the others.
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e)
		{
		    for (ValuePane valuePane : valuePanes)
			valuePane.enablePane(valuePane.toggle.isSelected());
		}
	    };

	if ((spec.types & TYPE_COLOR) != 0)
	{
	    ColorPane valuePane = new ColorPane(value, buttonGroup, 
		itemListener);

	    valuePanes.add(valuePane);
	    gbc.gridy = 0;
	    valuePaneContainer.add(valuePane, DialogUtil.px(gbc));
	}

	if ((spec.types & TYPE_FONT_FAMILY) != 0)
	{
	    FontFamilyPane valuePane = new FontFamilyPane(value, buttonGroup, 
		itemListener);

	    valuePanes.add(valuePane);
	    gbc.gridy += 1;
	    valuePaneContainer.add(valuePane, DialogUtil.px(gbc));
	}

	if ((spec.types & TYPE_URI) != 0)
	{
	    URIPane valuePane = new URIPane(value, baseURL, buttonGroup, 
		itemListener);

	    valuePanes.add(valuePane);
	    gbc.gridy += 1;
	    valuePaneContainer.add(valuePane, DialogUtil.px(gbc));
	}

	if ((spec.types & TYPE_LENGTH) != 0)
	{
	    LengthPane valuePane = new LengthPane(value, spec.isPositive, 
		buttonGroup, itemListener);

	    valuePanes.add(valuePane);
	    gbc.gridy += 1;
	    valuePaneContainer.add(valuePane, DialogUtil.px(gbc));
	}

	if ((spec.types & TYPE_PERCENTAGE) != 0)
	{
	    PercentagePane valuePane = new PercentagePane(value, 
		spec.isPositive, buttonGroup, itemListener);

	    valuePanes.add(valuePane);
	    gbc.gridy += 1;
	    valuePaneContainer.add(valuePane, DialogUtil.px(gbc));
	}
	    
	if ((spec.types & TYPE_NUMBER) != 0)
	{
	    NumberPane valuePane = new NumberPane(value, spec.isPositive, 
		buttonGroup, itemListener);

	    valuePanes.add(valuePane);
	    gbc.gridy += 1;
	    valuePaneContainer.add(valuePane, DialogUtil.px(gbc));
	}

	if (spec.keywords.length > 0)
	{
	    KeywordPane valuePane = new KeywordPane(spec.keywords, value, 
		buttonGroup, itemListener);

	    valuePanes.add(valuePane);
	    gbc.gridy += 1;
	    valuePaneContainer.add(valuePane, DialogUtil.px(gbc));
	}
    }
    
    /**
     * Focuses the selected pane's editing control. If no pane is selected, focuses the first
     * pane's radio instead; every grammar in the table yields at least one pane.
     */
    private void focusForm()
    {
	for (ValuePane valuePane : valuePanes)
	{
	    if (valuePane.toggle.isSelected())
	    {
		valuePane.focusPane();
		return;
	    }
	}

	valuePanes.get(0).toggle.requestFocus();
    }
    
    //
    // Various panes to edit the different types of style values.
    //

    private static abstract class ValuePane extends JPanel
    {
	/**
	 * Added to the caller's ButtonGroup; its selection state decides both whether getValue returns
	 * anything and whether the pane is enabled.
	 */
	public final JRadioButton toggle;

	protected ValuePane(String toggleLabel, ButtonGroup group, 
	    ItemListener itemListener)
	{
	    super(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 2, 2));

	    toggle = new JRadioButton(DialogUtil.buttonLabel(toggleLabel));
	    DialogUtil.setMnemonic(toggle, toggleLabel);

	    toggle.addItemListener(itemListener);
	    add(toggle);
	    group.add(toggle);
	}

	public abstract void enablePane(boolean enabled);
	public abstract void focusPane();

	/**
	 * Strips a trailing ':' from the radio label so it can serve as a window title, for example in
	 * the color chooser.
	 */
	protected String getTitle()
	{
	    String title = toggle.getText();

	    if (title.endsWith(":"))
		title = title.substring(0, title.length()-1); // Eat label indicator

	    return title;
	}
	
	/**
	 * Unselected panes return null so that ok skips them; selected panes return null when their
	 * input is invalid.
	 */
	public String getValue() // null means "invalid pane-value"
	{
	    if (toggle.isSelected())
		return doGetValue();
	    else
		return null;
	}

	protected abstract String doGetValue();
    }

    //
    // Pane to accept a color.
    //

    private static final class ColorPane extends ValuePane
	implements ActionListener
    {
	/**
	 * The button's foreground color holds the current choice; selectColor writes it and doGetValue
	 * reads it back.
	 */
	private JButton colorButton;
	
	public ColorPane(String value, ButtonGroup group, 
	    ItemListener itemListener)
	{
	    super(Msg.msg("colorValue"), group, itemListener);
	    
	    colorButton = new JButton(
		new ColorIcon(DialogUtil.pxDimension(40, 20)));
	    colorButton.addActionListener(this);
	    colorButton.setActionCommand("selectColor");

	    add(colorButton);

	    // If the initial value parses as a color, this pane starts selected; otherwise its button
	    // starts disabled.
	    Color color = parseColor(value);

	    if (color != null)
	    {
		colorButton.setForeground(color);
		toggle.setSelected(true);
	    }
	    else
		enablePane(false);
	}

	public void actionPerformed(ActionEvent e)
	{
	    if ("selectColor".equals(e.getActionCommand()))
		selectColor();
	}
	
	private void selectColor()
	{
	    Component dialogAnchor = DialogUtil.getDialogAnchor(this);
	    final String title = getTitle();

	    // showDialog returns null when the chooser is cancelled, in which case the previous color
	    // is kept.
	    Color color = JColorChooser.showDialog(dialogAnchor, title,
		colorButton.getForeground());

	    if (color != null)
		colorButton.setForeground(color);
	}

	public void enablePane(boolean enabled)
	{
	    colorButton.setEnabled(enabled);
	}
	
	public void focusPane()
	{
	    colorButton.requestFocus();
	}
	
	protected String doGetValue() // ValuePane callback
	{
	    // Always yields a value when this pane is selected, because the button always has a
	    // foreground color.
	    return AWTUtil.toHexString(colorButton.getForeground());
	}
    }

    /**
     * Parses the CSS color-value <code>value</code>.
     * See {@link com.obdelio.xmledit.stylesheet.StyleValue#parseColor}.
     *
     * @param value a CSS color-value
     *
     * @return a <code>Color</code> instance which corresponds to the 
     * <code>value</code> or null.
     *
     * @see #parseFontFamily
     */
    public static Color parseColor(String value)
    {
        // Delegates to StyleValue.parseColor.
        return StyleValue.parseColor(value);
    }

    //
    
    private static final class FontFamilyPane extends ValuePane
    {
	private JComboBox familyCombo;

	public FontFamilyPane(String value, ButtonGroup group, 
	    ItemListener itemListener)
	{
	    super(Msg.msg("fontFamilyValue"), group, itemListener);
	    
	    //
	    
	    String[] families = AWTUtil.getFontFamilies();
	    final int length = families.length;

	    // Sized for the "-" placeholder, the generic families and every installed family. The
	    // skipped logical and Adobe MM fonts leave unused slots, so with 40 installed families of
	    // which 5 are skipped, 46 slots give n = 41 and the array is trimmed.
	    LabeledValue[] items = 
		new LabeledValue[1+GENERIC_FONT_FAMILIES.length+length];
	    int n = 0;

	    // 1st item = null

	    items[n++] = new LabeledValue("-", null);

	    // Then, generic font families.
	    
	    for (String family : GENERIC_FONT_FAMILIES)
		items[n++] = new LabeledValue(family, family);

	    // Various Java font families, except logical and Adobe MM fonts.

	    for (int i = 0; i < length; i++)
	    {
		String family = families[i];

		if (!"Serif".equals(family) &&
		    !"SansSerif".equals(family) &&
		    !"Monospaced".equals(family) &&
		    !"Dialog".equals(family) &&
		    !"DialogInput".equals(family) &&
		    !"Adobe Sans MM".equals(family) &&
		    !"Adobe Serif MM".equals(family))
		{
		    items[n++] = new LabeledValue(family, family);
		}
	    }

	    if (n != items.length)
		items = ArrayUtil.trimToSize(items, n);

	    // Except the first item, sorted by label.

	    Arrays.sort(items, 1, n, LabeledValue.compareByLabel);

	    //
	    
	    if (allFonts == null)
	    {
		Font defaultFont = MultiLineJLabel.getLabelFont();

		String defaultFamily = defaultFont.getFamily();
		int defaultStyle = defaultFont.getStyle();
		int defaultSize = defaultFont.getSize();

		allFonts = new Font[n]; // Same indices as items

		// Generic family names are rendered in the default label font, since they are not Java
		// font names. Installed families are rendered in their own face at AWTUtil.px(14).
		for (int i = 1; i < n; i++)
		{
		    String family = (String)items[i].value;

		    String name = family;
		    int style = 0;
		    int size = AWTUtil.px(14);

		    if (StringList.contains(GENERIC_FONT_FAMILIES, family))
		    {
			name = defaultFamily;
			style = defaultStyle;
			size = defaultSize;
		    }

		    // These fonts are used by FontFamilyRenderer.
		    allFonts[i] = new Font(name, style, size);
		}
	    }
	    
	    //
	    
	    familyCombo = new JComboBox(items);
	    familyCombo.setEditable(false);
	    familyCombo.setRenderer(new FontFamilyRenderer());

	    add(familyCombo);

	    //

	    int selectedIndex = -1;

	    // Tokens are tried in the order they appear in the value, and the first one matching an
	    // item case-insensitively wins. For "Arial, sans-serif", Arial is selected if installed,
	    // otherwise sans-serif.
	    String[] tokens = parseFontFamily(value);
	    
	    if (tokens != null)
	    {
		outer: for (String token : tokens)
		{
		    for (int i = 1; i < n; i++)
		    {
			if (token.equalsIgnoreCase((String)items[i].value))
			{
			    selectedIndex = i;
			    break outer;
			}
		    }
		}
	    }
	    
	    if (selectedIndex >= 0)
	    {
		familyCombo.setSelectedIndex(selectedIndex);
		toggle.setSelected(true);
	    }
	    else
		enablePane(false);
	}

	public void enablePane(boolean enabled)
	{
	    familyCombo.setEnabled(enabled);
	}
	
	public void focusPane()
	{
	    familyCombo.requestFocus();
	}
	
	/**
	 * Returns the chosen family passed through StringUtil.quoteArgument, or null when the "-"
	 * placeholder is selected, which keeps the dialog open on ok.
	 */
	protected String doGetValue() // ValuePane callback
	{
	    LabeledValue item = (LabeledValue)familyCombo.getSelectedItem();
	    String value = null;

	    if (item != null && item.value != null)
		value = StringUtil.quoteArgument((String)item.value);

	    return value;
	}
    }

    private static final class FontFamilyRenderer extends DefaultListCellRenderer
    {
	public FontFamilyRenderer()
	{
	}

	/**
	 * Index -1 is the combo box's closed display area, and index 0 is the placeholder; both keep
	 * the default font. Every other row uses the allFonts entry with the same index.
	 */
	public Component getListCellRendererComponent(JList list,
	    Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
	    Component renderComponent = 
		super.getListCellRendererComponent(list, value, 
		    index, isSelected, cellHasFocus);

	    if (index > 0)
		renderComponent.setFont(allFonts[index]);

	    return renderComponent;
	} 
    }

    // Generic CSS font families.
    private static String[] GENERIC_FONT_FAMILIES =
    {
	"cursive", "fantasy", "monospace",
	"sans-serif", "serif"
    };
    
    private static Font[] allFonts;

    /**
     * Parses the CSS font-family-value <code>value</code>.
     *
     * @param value a CSS font-family-value
     *
     * @return an array consisting of the tokens specified by the 
     * font-family-value or null. A family-name is case-preserved.
     *
     * @see #parseColor
     */
    public static String[] parseFontFamily(String value)
    {
	// Splits on commas and the whitespace around them, strips one pair of matching single or
	// double quotes, collapses whitespace in unquoted tokens, and drops empty tokens. "'Times New
	// Roman', serif" gives ["Times New Roman", "serif"]. A blank value gives null, but a value of
	// only commas gives an empty array.
	if (value != null && (value = value.trim()).length() != 0)
	{
	    final String[] tokens = value.split("\\s*,\\s*");
	    final int length = tokens.length;

	    String[] families = new String[length];
	    int n = 0;

	    for (String token : tokens)
	    {
		boolean quoted = false;
		final int tokenLength = token.length();

		if (tokenLength >= 2 &&
		    ((token.charAt(0) == '\'' && 
		      token.charAt(tokenLength-1) == '\'') ||	
		     (token.charAt(0) == '"' && 
		      token.charAt(tokenLength-1) == '"')))
		{
		    token = token.substring(1, tokenLength-1);
		    quoted = true;
		}

		if (!quoted)
		    token = XMLText.collapseWhiteSpace(token);
		    
		if (token.length() == 0)
		    token = null;

		if (token != null)
		    families[n++] = token;
	    }

	    if (n != length)
	    {
		families = ArrayUtil.trimToSize(families, n);
	    }

	    return families;
	}
	else
	    return null;
    }

    //

    private static final class URIPane extends ValuePane
	implements ActionListener
    {
	/**
	 * Passed to the browse button when the user picks a location.
	 */
	private URL baseURL;
	private JTextField uriField;
	private BrowseButton browseButton;

	public URIPane(String value, URL baseURL, ButtonGroup group, 
	    ItemListener itemListener)
	{
	    super(Msg.msg("uriValue"), group, itemListener);
	    
	    this.baseURL = baseURL;

	    uriField = new JTextField(50);
	    add(uriField);

	    browseButton = new BrowseButton();
	    browseButton.setSaveMode(false, true);
	    browseButton.setDirectoryMode(false, true);
	    browseButton.setAbsoluteMode(true, false);
	    browseButton.setURLMode(true, true);
	    browseButton.addActionListener(this);
	    browseButton.setActionCommand("selectURI");
	    add(browseButton);

	    // parseURI with bareURI false returns the url(...) form, so the text field holds full CSS
	    // syntax. doGetValue re-parses the field in the same way, so a bare location typed into it
	    // yields null.
	    String uri = parseURI(value, false);

	    if (uri != null)
	    {
		uriField.setText(uri);
		toggle.setSelected(true);
	    }
	    else
		enablePane(false);
	}

	public void actionPerformed(ActionEvent e)
	{
	    if ("selectURI".equals(e.getActionCommand()))
		selectURI();
	}
	
	private void selectURI()
	{
	    String uri = browseButton.getSelection(this, baseURL);

	    if (uri != null)
	    {
		// The browsed location is wrapped in url(...) so that doGetValue can parse it back.
		uri = locationToURI(uri);
		uriField.setText(uri);
	    }
	}

	public void enablePane(boolean enabled)
	{
	    uriField.setEnabled(enabled);
	    browseButton.setEnabled(enabled);
	}

	public void focusPane()
	{
	    uriField.selectAll();
	    uriField.requestFocus();
	}
	
	protected String doGetValue() // ValuePane callback
	{
	    String uri = uriField.getText().trim();
	    return parseURI(uri, false);
	}
    }

    /**
     * Parses the CSS uri-value <code>value</code>.
     *
     * @param value a CSS uri-value.
     *
     * @param bareURI if true, the returned URI is stripped off its
     * 'url(...)' wrapper. <code>url(http:/some/file.xml)</code> becomes
     * <code>http:/some/file.xml</code>.
     *
     * @return the URI (or relative URI) specified by the uri-value or null.
     *
     * @see #locationToURI
     */
    public static String parseURI(String value, boolean bareURI)
    {
	// Only values of the form url(...) are accepted; anything else returns null. One pair of
	// matching quotes inside is stripped, and the remainder must parse as java.net.URI.
	// url("img/x.png") gives url(img/x.png), or img/x.png when bareURI is true, while url('a
	// b.png') gives null because the space makes the URI syntax invalid.
	if (value != null && (value = value.trim()).length() != 0)
	{
	    String uri = null;

	    if (value.startsWith("url(") && value.endsWith(")"))
	    {
		uri = value.substring(4, value.length()-1).trim();
		final int length = uri.length();

		if (length >= 2 &&
		    ((uri.charAt(0) == '\'' && 
		      uri.charAt(length-1) == '\'') ||	
		     (uri.charAt(0) == '"' && 
		      uri.charAt(length-1) == '"')))
		{
		    uri = uri.substring(1, length-1).trim();
		}

		if (uri.length() == 0)
		    uri = null;
		else
		{
		    try // validate the URI
		    {
			new URI(uri);
		    }
		    catch (URISyntaxException ex)
		    {
			uri = null;
		    }
		}

		if (uri != null && !bareURI)
		    uri = locationToURI(uri);
	    }

	    return uri;
	}
	else
	    return null;
    }

    /**
     * Converts the location <code>location</code> to its
     * CSS encoding.
     *
     * @param location a location, for example: http://some/file.xml
     *
     * @return its CSS encoding as an uri-value, for example:
     * url(http://some/file.xml)
     *
     * @see #parseURI
     */
    public static String locationToURI(String location)
    {
	// The location is inserted as is, with no quoting or escaping: "img/x.png" becomes
	// "url(img/x.png)".
	StringBuilder b = new StringBuilder("url(");
	b.append(location);
	b.append(')');

	return b.toString();
    }

    //

    private static class NumberPane extends ValuePane
    {
	private boolean isPositive;
	/**
	 * Null for plain numbers. For a single unit, that unit is shown as a label; for several, they
	 * are offered in a combo.
	 */
	private String[] units;
	private JTextField numberField;
	private JComboBox unitCombo;

	public NumberPane(String value, boolean isPositive, ButtonGroup group, 
	    ItemListener itemListener)
	{
	    this(isPositive ? Msg.msg("positiveNumberValue") : 
		Msg.msg("numberValue"), 
		value, isPositive, group, itemListener, null);
	}

	protected NumberPane(String toggleLabel, String value, boolean isPositive,
	    ButtonGroup group, ItemListener itemListener, String[] units)
	{
	    super(toggleLabel, group, itemListener);

	    this.isPositive = isPositive;
	    this.units = units;

	    numberField = new JTextField(10);
	    add(numberField);

	    // One-slot output parameter, allocated only when units exist, so that parseNumber can
	    // report which unit the initial value used.
	    String[] unit = null;

	    if (units != null)
	    {
		if (units.length > 1)
		{
		    unitCombo = new JComboBox(units);
		    unitCombo.setEditable(false);
		    add(unitCombo);

		    // "pt" is the preset unit, replaced below when the initial value carries one of the
		    // units.
		    unitCombo.setSelectedItem("pt");
		}
		else
		    add(new JLabel(units[0]));

		unit = new String[1];
	    }

	    String number = parseNumber(value, isPositive, units, unit);

	    if (number != null)
	    {
		numberField.setText(number);

		if (unitCombo != null)
		    unitCombo.setSelectedItem(unit[0]);

		toggle.setSelected(true);
	    }
	    else
		enablePane(false);
	}

	public void enablePane(boolean enabled)
	{
	    numberField.setEnabled(enabled);

	    if (unitCombo != null)
		unitCombo.setEnabled(enabled);
	}

	public void focusPane()
	{
	    numberField.selectAll();
	    numberField.requestFocus();
	}
	
	protected String doGetValue() // ValuePane callback
	{
	    String number = numberField.getText().trim();
	    // The field must hold a bare number; the unit comes from the combo or the single unit. For
	    // example, "12.5" with "mm" selected yields "12.5mm".
	    number = parseNumber(number, isPositive, null, null);

	    if (number == null)
		return null;

	    if (units != null)
	    {
		if (unitCombo != null)
		    number += (String)unitCombo.getSelectedItem();
		else
		    number += units[0];
	    }

	    return number;
	}
    }

    /**
     * Parses a CSS <code>number</code> or <code>positive-number</code>
     * value, optionally followed by one of <code>units</code>.
     * When <code>units</code> is not null, the value must end with one of
     * them; the matching unit is stored in <code>unitOut[0]</code>.
     *
     * @return the number without its unit or null.
     */
    public static String parseNumber(String value, boolean isPositive, 
	String[] units, String[] unitOut)
    {
	// Units are tried in array order with endsWith, and the first match is removed; with units
	// given, a value lacking all of them returns null. A leading '+' is then dropped, only digits,
	// '.' and '-' may remain, and the rest must pass Double.parseDouble. "2.5em" gives "2.5",
	// "+007" gives "007", "1-2" and "pt" give null, and "-10%" gives null when isPositive is set.
	if (value != null && (value = value.trim()).length() != 0)
	{
	    String number = null;

	    if (units != null)
	    {
		String unit = null;

		for (String s : units)
		{
		    if (value.endsWith(s))
		    {
			unit = s;
			if (unitOut != null)
			    unitOut[0] = unit;

			value = value.substring(0, value.length()-unit.length()); 
			break;
		    }
		}

		if (unit == null)
		    value = null; // number must have a unit
	    }

	    if (value != null)
	    {
		if (value.startsWith("+"))
		    value = value.substring(1);

		final int length = value.length();

		boolean parsed = true;

		for (int i = 0; i < length; i++)
		{
		    char c = value.charAt(i);

		    if (!((c >= '0' && c <= '9') || (c == '.') || (c == '-')))
		    {
			parsed = false;
			break;
		    }
		}

		// The returned string is the stripped input text, not a reformatted double.
		number = value;
		if (parsed)
		{
		    try
		    {
			Double d = Double.parseDouble(value);

		       if (isPositive && d < 0)
			    number = null;
		    }
		    catch (NumberFormatException ex)
		    {
			number = null;
		    }
		}
		else
		    number = null;
	    }

	    return number;
	}
	else
	    return null;
    }

    //

    private static final class PercentagePane extends NumberPane
    {
	/**
	 * A single "%" unit, so the pane shows a label instead of a unit combo and appends "%" to the
	 * number.
	 */
	public PercentagePane(String value, boolean isPositive, ButtonGroup group, 
	    ItemListener itemListener)
	{
	    super(
		isPositive ? 
		    Msg.msg("positivePercentageValue") : Msg.msg("percentageValue"), 
		value, isPositive, group, itemListener, new String[] { "%" }
		);
	}
    }

    //

    private static final class LengthPane extends NumberPane
    {
	/**
	 * With several units the pane shows a combo preset to "pt". parseNumber tries these units in
	 * this order.
	 */
	public LengthPane(String value, boolean isPositive, ButtonGroup group, 
	    ItemListener itemListener)
	{
	    super(
		isPositive ?
		    Msg.msg("positiveLengthValue") : Msg.msg("lengthValue"), 
		value, isPositive, group, itemListener, 
		new String[] { "cm", "em", "ex", "in", "mm", "pc", "pt", "px" }
		);
	}
    }

    //

    private static final class KeywordPane extends ValuePane
    {
	private JComboBox keywordCombo;

	public KeywordPane(String[] keywords, String value, 
	    ButtonGroup group, ItemListener itemListener)
	{
	    super(Msg.msg("keywordValue"), group, itemListener);
	    
	    final int length = keywords.length;
	    // Slot 0 is a "-" placeholder with a null value, so keyword i sits at combo index 1+i.
	    LabeledValue[] keywordList = new LabeledValue[1+length];
	    
	    int n = 0;
	    keywordList[n++] = new LabeledValue("-", null);

	    for (String k : keywords)
		keywordList[n++] = new LabeledValue(k, k);

	    keywordCombo = new JComboBox(keywordList);
	    keywordCombo.setEditable(false);

	    add(keywordCombo);

	    // The pane starts selected only when the initial value is found among the keywords;
	    // otherwise the combo is disabled.
	    int i = StringList.indexOf(keywords, value);

	    if (i >= 0)
	    {
		keywordCombo.setSelectedIndex(1+i);
		toggle.setSelected(true);
	    }
	    else
		enablePane(false);
	}

	public void enablePane(boolean enabled)
	{
	    keywordCombo.setEnabled(enabled);
	}

	public void focusPane()
	{
	    keywordCombo.requestFocus();
	}
	
	/**
	 * The placeholder has a null value, so selecting it makes this pane report no value and ok
	 * keeps the dialog open.
	 */
	protected String doGetValue() // ValuePane callback
	{
	    LabeledValue item = (LabeledValue)keywordCombo.getSelectedItem();
	    String value;

	    if (item != null && item.value != null)
		value = (String)item.value;
	    else
		value = null;

	    return value;
	}
    }

    // ValuePane type indicators. All bitwise-combinable.

    private static final int TYPE_NUMBER = 0x01; 
    /**
     * Bit flags combined into StyleSpec.types by parseStyleSpec and tested one by one in fillForm;
     * a property can have several, such as font-size with length and percentage.
     */
    private static final int TYPE_PERCENTAGE = 0x02; 
    private static final int TYPE_LENGTH = 0x04;
    private static final int TYPE_URI = 0x10; 
    private static final int TYPE_COLOR = 0x20; 
    private static final int TYPE_FONT_FAMILY = 0x40; 
}
