package com.obdelio.xmleditapp.command;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.XMLText;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
<p>A dialog which allows resizing the root &lt;svg&gt; element of a
Scalable Vector Graphics document: viewport size, how the viewBox fits
in the viewport and how it is aligned in the viewport.</p>
*/
public class ResizeSVGDialog extends DialogBase
{
    public static final int UNIT_PX = 0; // Pixels.
    public static final int UNIT_IN = 1; // Inches.
    public static final int UNIT_CM = 2; // Centimeters.
    public static final int UNIT_MM = 3; // Millimeters.
    public static final int UNIT_PT = 4; // Points (= 1/72 in).
    public static final int UNIT_PC = 5; // Picas (= 1/6 in).
    public static final int UNIT_EM = 6; // Font height.
    public static final int UNIT_EX = 7; // Half the font ascent.

    private static final String UNIT_NAMES[] = {
        "px", "in", "cm", "mm", "pt", "pc", "em", "ex"
    };

    public static final int ASPECT_RATIO_MEET = 0;
    public static final int ASPECT_RATIO_SLICE = 1;
    public static final int ASPECT_RATIO_NONE = 2;

    public static final int HALIGN_CENTER = 0;
    public static final int HALIGN_LEFT = 1;
    public static final int HALIGN_RIGHT = 2;

    public static final int VALIGN_MIDDLE = 0;
    public static final int VALIGN_BOTTOM = 1;
    public static final int VALIGN_TOP = 2;

    /**
    Class Info contains all the properties whose value is loaded in this
    dialog before it is displayed and that are updated by
    {@link ResizeSVGDialog#preview preview}.
    */
    public static final class Info implements Cloneable
    {
    /**
    Usable resolution in pixels/inch. Used for converting inch,
    centimeter, millimeter, point and pica lengths to number of pixels.
    Must be > 0.
    */
    public double resolution;

    /**
    Reference font metrics used for converting lengths expressed in
    <i>em</i> (font height) and <i>ex</i> (half the font ascent) to pixels.
    Must not be null.
    */
    public FontMetrics fontMetrics;

    /** Original width of the &lt;svg&gt; element. In pixels. Must be > 0. */
    public int defaultWidth;
    /** Original height of the &lt;svg&gt; element. In pixels. Must be > 0. */
    public int defaultHeight;

    /**
    Maximum available width/height for the viewport rectangle.
    Must be <= 0 when useless.
    */
    public int availableWidth;
    public int availableHeight;

    /**
    Original values of the viewBox attribute, in pixels.
    Must be <= 0 when useless.
    */
    public double actualViewBoxX;
    public double actualViewBoxY;
    public double actualViewBoxWidth;
    public double actualViewBoxHeight;

    /**
    Current values of the viewBox attribute, in pixels.
    Copied from the corresponding <code>viewBox</code> attribute, if
    present.
    */
    public double viewBoxX;
    public double viewBoxY;
    public double viewBoxWidth;
    public double viewBoxHeight;

    /**
    Current width and height of the viewport rectangle. Changed by
    the user. Must be > 0.
    */
    public double width;
    public int widthUnit;
    public double height;
    public int heightUnit;

    /**
    Current value of the preserveAspectRatio attribute.
    */
    public int aspectRatio; // ASPECT_RATIO_MEET, etc.
    public int hAlign; // HALIGN_CENTER, etc.
    public int vAlign; // VALIGN_MIDDLE, etc.

    /**
    Loads the "width" attribute. The value of the attribute is in the form
    <code><i>number</i><i>units</i>?</code>, where <i>units</i> is one of
    <code>px in cm mm pt pc em ex</code> (see {@link
    ResizeSVGDialog#UNIT_NAMES}). <i>units</i> defaults to pixels when
    omitted. The number is stored in field <code>width</code> and the
    units in field <code>widthUnit</code>.
    @return true on success, false on error (null or bad
    attribute value).*/
    public boolean setWidthAttribute(String widthAttrVal)
    {
	if( widthAttrVal == null ) {
	    // Just to make the caller's life easier.
	    return false;
	}

	// Trimming first lets the unit suffix be recognized despite trailing spaces. The two-character
	// substring works because every unit name has exactly two characters.
	widthAttrVal = widthAttrVal.trim();
	int unit = lengthUnit(widthAttrVal);

	if( unit < 0 ) {
	    unit = UNIT_PX;
	} else {
	    widthAttrVal = widthAttrVal.substring(
		0, widthAttrVal.length() - 2
	    );
	}

	double w = -1;

	try {
	    w = Double.parseDouble(widthAttrVal);
	} catch( NumberFormatException exc ) {
	    return false;
	}

	// Zero and negative widths are rejected, as are NaN values: NaN fails the test in the range
	// checks of applyInfo in the same way.
	if( w <= 0 ) {
	    return false;
	}

	width = w;
	widthUnit = unit;
	return true;
    }

    /**
    Analogous to {@link #setWidthAttribute setWidthAttribute}.
    */
    public boolean setHeightAttribute(String heightAttrVal)
    {
	if( heightAttrVal == null ) {
	    // Just to make the caller's life easier.
	    return false;
	}

	heightAttrVal = heightAttrVal.trim();
	int unit = lengthUnit(heightAttrVal);

	if( unit < 0 ) {
	    unit = UNIT_PX;
	} else {
	    heightAttrVal = heightAttrVal.substring(
		0, heightAttrVal.length() - 2
	    );
	}

	double h = -1;

	try {
	    h = Double.parseDouble(heightAttrVal);
	} catch( NumberFormatException exc ) {
	    return false;
	}

	if( h <= 0 ) {
	    return false;
	}

	height = h;
	heightUnit = unit;
	return true;
    }

    /**
    Loads the "viewBox" attribute. Each of the four values is converted
    to pixels.
    @return true on success, false on error (null or bad
    attribute value).*/
    public boolean setViewBoxAttribute(String viewBoxAttrVal)
    {
	if( viewBoxAttrVal == null ) {
	    // Just to make the caller's life easier.
	    return false;
	}

	// Each of the four values may carry its own unit and is converted to pixels. The x and y
	// values may be zero or negative, but width and height must be positive.
	String token[] = XMLText.splitList(
	    viewBoxAttrVal
	);

	if( token.length != 4 ) {
	    return false;
	}

	double x = -1;
	double y = -1;
	double w = -1;
	double h = -1;

	try {
	    x = lengthToPixels(token[0], this);
	    y = lengthToPixels(token[1], this);
	    w = lengthToPixels(token[2], this);
	    h = lengthToPixels(token[3], this);
	} catch( NumberFormatException exc ) {
	    return false;
	}

	if( w <= 0 || h <= 0 ) {
	    return false;
	}

	viewBoxX = x;
	viewBoxY = y;
	viewBoxWidth = w;
	viewBoxHeight = h;
	return true;
    }

    /**
    Loads the "preserveAspectRatio" attribute.
    @param aspectRatioAttrVal the value of the corresponding attribute.
    May be null.
    @return true on success, false on error (null or bad
    attribute value).*/
    public boolean setPreserveAspectRatioAttribute(
	String aspectRatioAttrVal)
    {
	if( aspectRatioAttrVal == null ) {
	    // Just to make the caller's life easier.
	    return false;
	}

	String firstToken = null;
	String secondToken = null;
	String token[] = XMLText.splitList(
	    aspectRatioAttrVal
	);

	// One token is an alignment alone. Two tokens are either "defer" followed by an alignment, or
	// an alignment followed by meet or slice. With three tokens, the first is skipped as "defer"
	// without being checked. Any other count fails.
	switch( token.length ) {
	case 1:
	    firstToken = token[0];
	    break;

	case 2:
	    // Skip defer if present.
	    if( "defer".equals(token[0]) ) {
		firstToken = token[1];
	    } else {
		firstToken = token[0];
		secondToken = token[1];
	    }
	    break;

	case 3:
	    // Skip defer.
	    firstToken = token[1];
	    secondToken = token[2];
	    break;

	default:
	    return false;
	}

	int hAlign = HALIGN_CENTER;
	int vAlign = VALIGN_MIDDLE;
	int aspectRatio = ASPECT_RATIO_MEET;

	// With "none", any meet or slice token is ignored and the alignment stays at its default,
	// xMidYMid.
	if( "none".equals(firstToken) ) {
	    aspectRatio = ASPECT_RATIO_NONE;
	} else {
	    if( "xMinYMin".equals(firstToken) ) {
		hAlign = HALIGN_LEFT;
		vAlign = VALIGN_TOP;
	    } else if( "xMidYMin".equals(firstToken) ) {
		hAlign = HALIGN_CENTER;
		vAlign = VALIGN_TOP;
	    } else if( "xMaxYMin".equals(firstToken) ) {
		hAlign = HALIGN_RIGHT;
		vAlign = VALIGN_TOP;
	    } else if( "xMinYMid".equals(firstToken)  ) {
		hAlign = HALIGN_LEFT;
		vAlign = VALIGN_MIDDLE;
	    } else if( "xMidYMid".equals(firstToken) ) {
		hAlign = HALIGN_CENTER;
		vAlign = VALIGN_MIDDLE;
	    } else if( "xMaxYMid".equals(firstToken) ) {
		hAlign = HALIGN_RIGHT;
		vAlign = VALIGN_MIDDLE;
	    } else if( "xMinYMax".equals(firstToken) ) {
		hAlign = HALIGN_LEFT;
		vAlign = VALIGN_BOTTOM;
	    } else if( "xMidYMax".equals(firstToken)  ) {
		hAlign = HALIGN_CENTER;
		vAlign = VALIGN_BOTTOM;
	    } else if( "xMaxYMax".equals(firstToken)  ) {
		hAlign = HALIGN_RIGHT;
		vAlign = VALIGN_BOTTOM;
	    } else {
		return false;
	    }

	    if( "slice".equals(secondToken) ) {
		aspectRatio = ASPECT_RATIO_SLICE;
	    } else if( secondToken == null || "meet".equals(secondToken) ) {
		aspectRatio = ASPECT_RATIO_MEET;
	    } else {
		return false;
	    }
	}

	// The fields are assigned only after the whole value has parsed, so a bad value leaves this
	// Info unchanged. The same holds for the other set*Attribute methods.
	this.hAlign = hAlign;
	this.vAlign = vAlign;
	this.aspectRatio = aspectRatio;
	return true;
    }

    /**
    Builds a width="..." attribute with correct syntax by catenating
    the width and widthUnit members. The user must ensure that the
    members are valid (as they should be).
    */
    public String getWidthAttribute()
    {
	StringBuffer buf = new StringBuffer();
	buf.append(Double.toString(width));

	// Pixels are written without a suffix, because a number without units is read back as pixels;
	// for example, 100 px gives "100.0".
	if( widthUnit > UNIT_PX && widthUnit <= UNIT_EX ) {
	    buf.append(UNIT_NAMES[widthUnit]);
	}

	return buf.toString();
    }

    /**
    Analogous to {@link #getWidthAttribute() getWidthAttribute()}.
    */
    public String getHeightAttribute()
    {
	StringBuffer buf = new StringBuffer();
	buf.append(Double.toString(height));

	if( heightUnit > UNIT_PX && heightUnit <= UNIT_EX ) {
	    buf.append(UNIT_NAMES[heightUnit]);
	}

	return buf.toString();
    }

    /**
    Builds a viewBox="..." attribute with correct syntax by catenating
    the viewBoxX, viewBoxY, viewBoxWidth, and viewBoxHeight members. The user
    must ensure that the members are valid (as they should be).
    */
    public String getViewBoxAttribute()
    {
	StringBuffer buf = new StringBuffer();
	buf.append(Double.toString(viewBoxX));
	buf.append(' ');
	buf.append(Double.toString(viewBoxY));
	buf.append(' ');
	buf.append(Double.toString(viewBoxWidth));
	buf.append(' ');
	buf.append(Double.toString(viewBoxHeight));

	return buf.toString();
    }

    /**
    Builds a preserveAspectRatio="..." attribute with correct syntax
    based on the aspectRatio, hAlign and vAlign members.
    */
    public String getPreserveAspectRatioAttribute()
    {
	if( aspectRatio == ASPECT_RATIO_NONE ) {
	    return "none";
	}

	StringBuffer buf = new StringBuffer();

	// Out-of-range values fall back to the middle alignment, matching the defaults used when
	// parsing.
	switch( hAlign ) {
	case HALIGN_LEFT:
	    buf.append("xMin");
	    break;
	case HALIGN_RIGHT:
	    buf.append("xMax");
	    break;
	default:
	    buf.append("xMid");
	    break;
	}

	switch( vAlign ) {
	case VALIGN_BOTTOM:
	    buf.append("YMax");
	    break;
	case VALIGN_TOP:
	    buf.append("YMin");
	    break;
	default:
	    buf.append("YMid");
	    break;
	}

	if( aspectRatio == ASPECT_RATIO_SLICE ) {
	    buf.append(" slice");
	} else {
	    buf.append(" meet");
	}

	return buf.toString();
    }

    /**
    Returns some of the members as a string.
    @see #getWidthAttribute
    @see #getHeightAttribute
    @see #getViewBoxAttribute
    @see #getPreserveAspectRatioAttribute
    */
    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	buf.append("width='");
	buf.append(getWidthAttribute());
	buf.append('\'');
	buf.append(" height='");
	buf.append(getHeightAttribute());
	buf.append('\'');
	buf.append(" viewBox='");
	buf.append(getViewBoxAttribute());
	buf.append('\'');
	buf.append(" preserveAspectRatio='");
	buf.append(getPreserveAspectRatioAttribute());
	buf.append('\'');
	return buf.toString();
    }

    /**
     * Object.clone copies the fields one by one, so the copy shares the same FontMetrics object.
     */
    public Info copy()
    {
	try {
	    return (Info) clone();
	} catch( CloneNotSupportedException exc ) {
	    // Should not happen.
	    exc.printStackTrace();
	    return null;
	}
    }
    }

    private Info previewInfo = null;
    private Info result = null;

    private PreviewCanvas previewCanvas;
    private JTextField widthField;
    private JComboBox widthUnitCombo;
    private JTextField heightField;
    private JComboBox heightUnitCombo;
    private ButtonGroup aspectRatioGroup;
    private JRadioButton aspectRatioMeetToggle;
    private JRadioButton aspectRatioSliceToggle;
    private JRadioButton aspectRatioNoneToggle;
    private JComboBox hAlignCombo;
    private JComboBox vAlignCombo;

    // ------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------

    /**
    Creates a modal dialog with given parent dialog.
    */
    public ResizeSVGDialog(Dialog parent)
    {
	super(parent, Msg.msg("RS.resizeSVG"), true);
	initialize(parent, 24);
    }

    /**
    Creates a modal dialog with given parent component.
    */
    public ResizeSVGDialog(Component parent)
    {
	super(parent, Msg.msg("RS.resizeSVG"), true);
	initialize(parent, 24);
    }

    // ------------------------------------------------------------------
    // Template methods
    // ------------------------------------------------------------------

    private static LabeledValue unitItems[];
    private static LabeledValue hAlignItems[];
    private static LabeledValue vAlignItems[];

    protected Component createForm()
    {
	JPanel form = new JPanel(new GridBagLayout());

	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.top = 5;
	constraints.insets.left = 5;
	constraints.insets.right = 5;
	constraints.insets.bottom = 5;
	constraints.anchor = GridBagConstraints.WEST;

	// Illustration/preview canvas ------------------------------

	previewCanvas = new PreviewCanvas(this);

	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.gridheight = 3;
	constraints.fill = GridBagConstraints.VERTICAL;

	form.add(previewCanvas, constraints);

	// "Viewport size" panel -------------------------------------

	JPanel panel = new JPanel(new GridBagLayout());
	panel.setBorder(new TitledBorder(
	    new EtchedBorder(),
	    Msg.msg("RSD.viewportSize")
	));

	constraints.gridx = 1;
	constraints.gridy = 0;
	constraints.gridheight = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;

	form.add(panel, constraints);

	// "Fit in viewport" panel -----------------------------------

	JPanel panel1 = new JPanel(new GridBagLayout());
	panel1.setBorder(new TitledBorder(
	    new EtchedBorder(),
	    Msg.msg("RSD.fitInViewport")
	));
	constraints.gridy++;

	form.add(panel1, constraints);

	// "Align in viewport" panel ---------------------------------

	JPanel panel2 = new JPanel(new GridBagLayout());
	panel2.setBorder(new TitledBorder(
	    new EtchedBorder(),
	    Msg.msg("RSD.alignInViewport")
	));
	constraints.gridy++;

	form.add(panel2, constraints);

	// Init ------------------------------------------------------

	if( unitItems == null ) {
	    unitItems = new LabeledValue[UNIT_NAMES.length];
	    for( int i = 0; i < UNIT_NAMES.length; ++i ) {
		unitItems[i] = new LabeledValue(UNIT_NAMES[i], i);
	    }

	    String checkBoxNames[] = {
		"center", "left", "right"
	    };

	    hAlignItems = new LabeledValue[checkBoxNames.length];
	    for( int i = 0; i < checkBoxNames.length; ++i ) {
		hAlignItems[i] = new LabeledValue(
		    Msg.msg("RSD."+checkBoxNames[i]), i
		);
	    }

	    checkBoxNames = new String[] {
		"middle", "bottom", "top"
	    };

	    vAlignItems = new LabeledValue[checkBoxNames.length];
	    for( int i = 0; i < checkBoxNames.length; ++i ) {
		vAlignItems[i] = new LabeledValue(
		    Msg.msg("RSD."+checkBoxNames[i]), i
		);
	    }
	}

	// "Viewport size" children ----------------------------------

	GridBagConstraints constraints1 = new GridBagConstraints();
	constraints1.insets.top = 5;
	constraints1.insets.left = 5;
	constraints1.anchor = GridBagConstraints.WEST;
	constraints1.fill = GridBagConstraints.NONE;
	constraints1.weightx = 1.0;

	// width ...
	constraints1.gridx = 0;
	constraints1.gridy = 0;

	String mnemonicName = Msg.msg("RSD.width");
	// The earlier marker icon (styledgadget.Icon) is in no part: the labels have no icon.
	ImageIcon icon = null;

	JLabel label = new JLabel(
	    DialogUtil.buttonLabel(mnemonicName),
	    icon,
	    JLabel.LEADING
	);

	label.setHorizontalTextPosition(JLabel.LEADING);
	label.setIconTextGap(1);
	DialogUtil.setDisplayedMnemonic(label, mnemonicName);
	panel.add(label, constraints1);

	constraints1.gridx++;
	widthField = new JTextField(10);
	widthField.setActionCommand("preview");
	widthField.addActionListener(this);
	panel.add(widthField, constraints1);

	constraints1.gridx++;
	label.setLabelFor(widthField);

	widthUnitCombo = new JComboBox(unitItems);
	widthUnitCombo.setEditable(false);
	widthUnitCombo.setActionCommand("preview");
	widthUnitCombo.addActionListener(this);
	constraints1.insets.right = 5;
	panel.add(widthUnitCombo, constraints1);

	// height ...
	constraints1.gridx = 0;
	constraints1.gridy++;

	mnemonicName = Msg.msg("RSD.height");
	label = new JLabel(
	    DialogUtil.buttonLabel(mnemonicName),
	    icon,
	    JLabel.LEADING
	);

	label.setHorizontalTextPosition(JLabel.LEADING);
	label.setIconTextGap(1);
	DialogUtil.setDisplayedMnemonic(label, mnemonicName);
	constraints1.insets.right = 0;
	panel.add(label, constraints1);

	constraints1.gridx++;
	heightField = new JTextField(10);
	heightField.setActionCommand("preview");
	heightField.addActionListener(this);
	panel.add(heightField, constraints1);

	constraints1.gridx++;
	label.setLabelFor(heightField);

	heightUnitCombo = new JComboBox(unitItems);
	heightUnitCombo.setEditable(false);
	heightUnitCombo.setActionCommand("preview");
	heightUnitCombo.addActionListener(this);
	constraints1.insets.right = 5;
	panel.add(heightUnitCombo, constraints1);

	// Fit in window button ...
	mnemonicName = Msg.msg("RSD.fitInWindow");
	fitInWindowButton = new JButton(
	    DialogUtil.buttonLabel(mnemonicName)
	);
	DialogUtil.setMnemonic(fitInWindowButton, mnemonicName);
	fitInWindowButton.addActionListener(this);
	fitInWindowButton.setActionCommand("fitInWindow");

	constraints1.gridx = 0;
	constraints1.gridy++;
	constraints1.gridwidth = 3;
	constraints1.fill = GridBagConstraints.NONE;
	constraints1.anchor = GridBagConstraints.CENTER;
	constraints1.insets.top = 15;

	panel.add(fitInWindowButton, constraints1);

	// Fit in window help ...
	HintLabel hintLabel = new HintLabel(
	    Msg.msg("RSD.fitInWindowHelp"),
	    JLabel.CENTER
	);
	constraints1.gridy++;
	constraints1.insets.top = 1;
	constraints1.insets.bottom = 5;

	panel.add(hintLabel, constraints1);

	// "Fit in viewport" children --------------------------------

	GridBagConstraints constraints2 = new GridBagConstraints();
	constraints2.insets.top = 5;
	constraints2.insets.left = 5;
	constraints2.insets.right = 5;
	constraints2.anchor = GridBagConstraints.WEST;
	constraints2.fill = GridBagConstraints.NONE;
	constraints2.weightx = 1.0;

	// aspect ratio meet ...
	constraints2.gridx = 0;
	constraints2.gridy = 0;

	mnemonicName = Msg.msg("RSD.aspectRatioMeet");
	JRadioButton button = new JRadioButton(
	    DialogUtil.buttonLabel(mnemonicName)
	);
	DialogUtil.setMnemonic(button, mnemonicName);
	button.setActionCommand("preview");
	button.addActionListener(this);
	aspectRatioMeetToggle = button;

	panel1.add(button, constraints2);

	// aspect ratio none ...
	constraints2.gridy++;

	mnemonicName = Msg.msg("RSD.aspectRatioNone");
	button = new JRadioButton(
	    DialogUtil.buttonLabel(mnemonicName)
	);
	DialogUtil.setMnemonic(button, mnemonicName);
	button.setActionCommand("preview");
	button.addActionListener(this);
	aspectRatioNoneToggle = button;

	panel1.add(button, constraints2);

	// aspect ratio slice ...
	constraints2.gridy++;

	mnemonicName = Msg.msg("RSD.aspectRatioSlice");
	button = new JRadioButton(
	    DialogUtil.buttonLabel(mnemonicName)
	);
	DialogUtil.setMnemonic(button, mnemonicName);
	button.setActionCommand("preview");
	button.addActionListener(this);
	aspectRatioSliceToggle = button;
	constraints2.insets.bottom = 5;

	panel1.add(button, constraints2);

	aspectRatioGroup = new ButtonGroup();
	aspectRatioGroup.add(aspectRatioMeetToggle);
	aspectRatioGroup.add(aspectRatioNoneToggle);
	aspectRatioGroup.add(aspectRatioSliceToggle);

	// "Align in viewport" children ------------------------------

	GridBagConstraints constraints3 = new GridBagConstraints();
	constraints3.insets.top = 5;
	constraints3.insets.left = 5;
	constraints3.anchor = GridBagConstraints.WEST;
	constraints3.fill = GridBagConstraints.NONE;
	constraints3.weightx = 1.0;

	// horizontal ...
	constraints3.gridx = 0;
	constraints3.gridy = 0;

	mnemonicName = Msg.msg("RSD.horizontal");
	label = new JLabel(
	    DialogUtil.buttonLabel(mnemonicName)
	);
	DialogUtil.setDisplayedMnemonic(label, mnemonicName);
	panel2.add(label, constraints3);

	constraints3.gridx++;
	hAlignCombo = new JComboBox(hAlignItems);
	hAlignCombo.setEditable(false);
	hAlignCombo.setActionCommand("preview");
	hAlignCombo.addActionListener(this);
	constraints3.insets.right = 5;
	panel2.add(hAlignCombo, constraints3);

	// vertical ...
	constraints3.gridy++;
	constraints3.gridx = 0;

	label.setLabelFor(hAlignCombo);

	mnemonicName = Msg.msg("RSD.vertical");
	label = new JLabel(
	    DialogUtil.buttonLabel(mnemonicName)
	);
	DialogUtil.setDisplayedMnemonic(label, mnemonicName);
	constraints3.insets.right = 0;
	constraints3.insets.bottom = 5;
	panel2.add(label, constraints3);

	constraints3.gridx++;
	vAlignCombo = new JComboBox(vAlignItems);
	vAlignCombo.setEditable(false);
	vAlignCombo.setActionCommand("preview");
	vAlignCombo.addActionListener(this);
	constraints3.insets.right = 5;
	panel2.add(vAlignCombo, constraints3);

	label.setLabelFor(vAlignCombo);

	return form;
    }

    // ------------------------------------------------------------------

    public Info getInfo(Info initVal)
    {
	applyInfo(initVal.copy());

	pack();
	setLocationRelativeTo(dialogAnchor);
	widthField.requestFocus();
	setVisible(true);
	return result;
    }

    private void applyInfo(Info info)
    {
	// Rejects values that the combos, the toggles or the pixel conversions cannot represent. A
	// width or height that is not positive is accepted here and replaced by the default just
	// below.
	if(
	    info.resolution <= 0 || info.fontMetrics == null ||
	    info.defaultWidth <= 0 || info.defaultHeight <= 0 ||
	    info.viewBoxWidth <= 0 || info.viewBoxHeight <= 0 ||
	    info.widthUnit < UNIT_PX || info.widthUnit > UNIT_EX ||
	    info.heightUnit < UNIT_PX || info.heightUnit > UNIT_EX ||
	    info.aspectRatio < ASPECT_RATIO_MEET ||
		info.aspectRatio > ASPECT_RATIO_NONE ||
	    info.hAlign < HALIGN_CENTER || info.hAlign > HALIGN_RIGHT ||
	    info.vAlign < VALIGN_MIDDLE || info.vAlign > VALIGN_TOP
	) {
	    throw new IllegalArgumentException(
		"invalid Info: '"+info+"'"
	    );
	}

	// Default to the original size of the <svg> element.
	if( info.width <= 0 ) {
	    info.width = info.defaultWidth;
	}
	if( info.height <= 0 ) {
	    info.height = info.defaultHeight;
	}

	// Disables preview() while the fields are being filled.
	previewInfo = null;

	// Fill "Viewport size" fields.

	widthField.setText(Double.toString(info.width));
	widthField.selectAll();
	widthUnitCombo.setSelectedIndex(info.widthUnit);

	heightField.setText(Double.toString(info.height));
	heightField.selectAll();
	heightUnitCombo.setSelectedIndex(info.heightUnit);

	// Fill "Fit in viewport" fields.

	switch( info.aspectRatio ) {
	case ASPECT_RATIO_NONE:
	    aspectRatioNoneToggle.setSelected(true);
	    break;

	case ASPECT_RATIO_SLICE:
	    aspectRatioSliceToggle.setSelected(true);
	    break;

	default:
	    aspectRatioMeetToggle.setSelected(true);
	    break;
	}

	// Fill "Align in viewport" children.

	hAlignCombo.setSelectedIndex(info.hAlign);
	vAlignCombo.setSelectedIndex(info.vAlign);

	// -------------------------------------------------------------

	fitInWindowButton.setEnabled(
	    info.availableWidth > 0 && info.availableHeight > 0
	);

	// previewInfo is assigned last because paintComponent dereferences it and must see a complete,
	// validated Info.
	previewInfo = info;

	previewCanvas.repaint();
    }

    /**
    Updates {@link ResizeSVGDialog.Info#width width},
    {@link ResizeSVGDialog.Info#widthUnit widthUnit}, etc. according
    to the fields.
    @return true on success, false if the widthField or
    heightField field does not contain a valid length
    (in which case this field receives the focus).
    */
    public boolean preview()
    {
	if( previewInfo == null ) {
	    return false;
	}

	ViewportDimension dim = parseDimension(widthField);
	if( dim == null ) {
	    DialogUtil.badField(widthField);
	    return false;
	}

	ViewportDimension dim1 = parseDimension(heightField);
	if( dim1 == null ) {
	    DialogUtil.badField(heightField);
	    return false;
	}

	Info info = previewInfo.copy();
	// Disables preview() while the fields are being updated.
	previewInfo = null;

	info.width = dim.length;

	if( dim.unit >= 0 ) {
	    widthUnitCombo.setSelectedIndex(dim.unit);
	    widthField.setText(Double.toString(dim.length));
	}

	info.widthUnit = widthUnitCombo.getSelectedIndex();

	// -------------------------------------------------------------

	info.height = dim1.length;

	if( dim1.unit >= 0 ) {
	    heightUnitCombo.setSelectedIndex(dim1.unit);
	    heightField.setText(Double.toString(dim1.length));
	}

	info.heightUnit = heightUnitCombo.getSelectedIndex();

	// -------------------------------------------------------------

	// Update "Fit in viewport" members.

	if( aspectRatioSliceToggle.isSelected() ) {
	    info.aspectRatio = ASPECT_RATIO_SLICE;
	} else if( aspectRatioNoneToggle.isSelected() ) {
	    info.aspectRatio = ASPECT_RATIO_NONE;
	} else {
	    // aspectRatioMeetToggle.isSelected()
	    info.aspectRatio = ASPECT_RATIO_MEET;
	}

	// -------------------------------------------------------------

	// Update "Align in viewport" members.

	info.hAlign = hAlignCombo.getSelectedIndex();
	info.vAlign = vAlignCombo.getSelectedIndex();

	// -------------------------------------------------------------

	previewInfo = info;

	previewCanvas.repaint();

	return true;
    }

    private static final class ViewportDimension
    {
	double length; // <= 0 on error.
	int unit; // -1, UNIT_PX, etc.
    }

    /**
     * Unlike lengthUnit, this trims again after removing the suffix, so "10 mm" is accepted as 10
     * millimeters. unit stays -1 when the text has no suffix, which tells preview to keep the unit
     * currently selected in the combo. Zero, negative and unparsable numbers all give null.
     */
    private static final ViewportDimension parseDimension(JTextField field)
    {
	ViewportDimension dim = new ViewportDimension();
	dim.length = -1;
	dim.unit = -1; // Indicates no unit specifier.

	String s = field.getText().trim();

	for( int i = 0; i < UNIT_NAMES.length; ++i ) {
	    String unit = UNIT_NAMES[i];

	    if( s.endsWith(unit) ) {
		dim.unit = i;
		s = s.substring(0, s.length() - unit.length()).trim();
		break;
	    }
	}

	try {
	    dim.length = Double.parseDouble(s);
	} catch( NumberFormatException exc ) {
	    dim.length = -1;
	}

	if( dim.length <= 0 ) {
	    return null;
	}

	return dim;
    }

    /**
    Updates width, height, viewBoxX, viewBoxY, viewBoxWidth, and viewBoxHeight
    as to fit the viewport rectangle into the available space, while
    keeping the aspect ratio of the viewBox. The original viewBox is used
    when known. Units are reset to pixels and preserveAspectRatio to
    xMidYMid meet.
    */
    public void fitInWindow()
    {
	Info info = previewInfo.copy();

	// The original viewBox, when known, replaces any viewBox edited since, so repeated fits start
	// from the same box.
	if( info.actualViewBoxWidth > 0 && info.actualViewBoxHeight > 0 ) {
	    // Start from original viewBox.
	    info.viewBoxX = info.actualViewBoxX;
	    info.viewBoxY = info.actualViewBoxY;
	    info.viewBoxWidth = info.actualViewBoxWidth;
	    info.viewBoxHeight = info.actualViewBoxHeight;
	}

	double scale = Math.min(
	    info.availableWidth / info.viewBoxWidth,
	    info.availableHeight / info.viewBoxHeight
	);
	info.width = Math.ceil(info.viewBoxWidth * scale);
	info.height = Math.ceil(info.viewBoxHeight * scale);

	info.widthUnit = UNIT_PX;
	info.heightUnit = UNIT_PX;

	info.aspectRatio = ASPECT_RATIO_MEET;
	info.hAlign = HALIGN_CENTER;
	info.vAlign = VALIGN_MIDDLE;

	applyInfo(info);
    }

    public void ok()
    {
	// preview also copies the current field values into previewInfo, so result reflects the form
	// as the user left it. On invalid input the dialog stays open and the faulty field receives
	// the focus.
	if( !preview() ) {
	    return;
	}

	// The Info becomes the caller's to keep. The dialog is disposed and no longer updates it.
	result = previewInfo;
	setVisible(false);
	dispose();
    }

    public void cancel()
    {
	result = null;
	setVisible(false);
	dispose();
    }

    // ------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------

    private JButton fitInWindowButton;

    // ------------------------------------------------------------------
    // Private - PreviewCanvas
    // ------------------------------------------------------------------

    private static final int PREVIEW_CANVAS_MARGIN = 5; // In screen pixels.

    public static final class PreviewCanvas extends JPanel
    {
	private Stroke normalStroke;
	private Stroke dashStroke;
	private final ResizeSVGDialog dialog;

	public PreviewCanvas(ResizeSVGDialog dialog)
	{
	    this.dialog = dialog;
	    setFont(new Font("SansSerif", Font.PLAIN, 10));
	    setBorder(new BevelBorder(BevelBorder.LOWERED));

	    normalStroke = new BasicStroke();

	    // Line width 1, with dashes 2 pixels on and 3 pixels off.
	    dashStroke = new BasicStroke(
		1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
		10, new float[] {2, 3}, 0
	    );
	}

	/**
	 * Returning the preferred size keeps the layout from shrinking the canvas below its square of
	 * at least 250 pixels.
	 */
	public Dimension getMinimumSize()
	{
	    return getPreferredSize();
	}

	public Dimension getPreferredSize()
	{
	    FontMetrics fm = getFontMetrics(getFont());
	    int w = Math.max(
		fm.stringWidth(Msg.msg("RSD.graphics")),
		fm.stringWidth(Msg.msg("RSD.viewport"))
	    );
	    int h = fm.getHeight();
	    // The side leaves a 5-pixel margin on each side of the widest label. The 250 floor usually
	    // dominates.
	    int side = Math.max(w, h) + 5 + 5;

	    side = Math.max(side, 250);

	    Insets in = getInsets();
	    return new Dimension(in.left + side + in.right,
		in.top + side + in.bottom);
	}

	/**
	 * Lays out the viewBox inside the viewport in document pixels, then scales both to fit the
	 * canvas. For example, a 200x100 viewport with a 100x100 viewBox gives, with meet, scale 1, a
	 * 100x100 box and left = 50. With slice it gives scale 2, a 200x200 box and top = -50.
	 */
	protected void paintComponent(Graphics g)
	{
	    super.paintComponent(g);

	    double w = lengthToPixels(dialog.previewInfo.width,
		dialog.previewInfo.widthUnit, dialog.previewInfo
	    );
	    double h = lengthToPixels(dialog.previewInfo.height,
		dialog.previewInfo.heightUnit, dialog.previewInfo
	    );

	    double left = 0;
	    double top = 0;
	    double scaledViewBoxWidth;
	    double scaledViewBoxHeight;

	    if( dialog.previewInfo.aspectRatio == ASPECT_RATIO_NONE ) {
		scaledViewBoxWidth = w;
		scaledViewBoxHeight = h;
	    } else {
		double sx = w / dialog.previewInfo.viewBoxWidth;
		double sy = h / dialog.previewInfo.viewBoxHeight;
		double scale;

		if( dialog.previewInfo.aspectRatio == ASPECT_RATIO_SLICE ) {
		    // Cover the whole viewport; part of the graphics may
		    // be clipped by the viewport edges.
		    scale = Math.max(sx, sy);
		} else {
		    // Fit the whole viewBox inside the viewport.
		    scale = Math.min(sx, sy);
		}

		scaledViewBoxWidth = dialog.previewInfo.viewBoxWidth * scale;
		scaledViewBoxHeight = dialog.previewInfo.viewBoxHeight * scale;

		switch( dialog.previewInfo.hAlign ) {
		case HALIGN_LEFT:
		    left = 0;
		    break;

		case HALIGN_RIGHT:
		    left = w - scaledViewBoxWidth;
		    break;

		default: // HALIGN_CENTER
		    left = (w - scaledViewBoxWidth) / 2;
		    break;
		}

		switch( dialog.previewInfo.vAlign ) {
		case VALIGN_BOTTOM:
		    top = h - scaledViewBoxHeight;
		    break;

		case VALIGN_TOP:
		    top = 0;
		    break;

		default: // VALIGN_MIDDLE
		    top = (h - scaledViewBoxHeight) / 2;
		    break;
		}
	    }

	    // Preserve the aspect ratio of the viewport drawing area.

	    Font font = getFont();
	    FontMetrics fm = g.getFontMetrics(font);

	    Dimension size = getSize();
	    Insets in = getInsets();

	    int labelHeight = fm.getHeight();

	    int x = in.left + PREVIEW_CANVAS_MARGIN;
	    // Room for the "viewport" label is reserved above the drawing area.
	    int y = in.top + labelHeight + PREVIEW_CANVAS_MARGIN;
	    int viewportWidth = size.width - in.right -
		PREVIEW_CANVAS_MARGIN - x;
	    int viewportHeight = size.height - in.bottom -
		PREVIEW_CANVAS_MARGIN - y;

	    // scale1 fits the viewport in the drawing area, and scale2 fits the scaled viewBox. With
	    // slice the viewBox is larger than the viewport, so taking the smaller scale keeps the
	    // overflowing part of the graphics visible on the canvas.
	    double scale1 = Math.min(
		viewportWidth / w,
		viewportHeight / h
	    );
	    double scale2 = Math.min(
		viewportWidth / scaledViewBoxWidth,
		viewportHeight / scaledViewBoxHeight
	    );
	    double scale = Math.min(scale1, scale2);

	    int wPx = (int) Math.rint(w*scale);
	    int hPx = (int) Math.rint(h*scale);
	    int leftPx = (int) Math.rint(left*scale);
	    int topPx = (int) Math.rint(top*scale);
	    int scaledViewBoxWidthPx = (int) Math.rint(scaledViewBoxWidth*scale);
	    int scaledViewBoxHeightPx = (int) Math.rint(scaledViewBoxHeight*scale);

	    String label = Msg.msg("RSD.viewport");
	    String label1 = Msg.msg("RSD.graphics");

	    Graphics2D g2 = (Graphics2D) g.create();
	    // Centers the scaled viewport in the drawing area. Coordinates below are relative to the
	    // viewport's top-left corner.
	    g2.translate(
		x + (viewportWidth - wPx)/2,
		y + (viewportHeight - hPx)/2
	    );

	    g2.setFont(font);

	    // Painting order matters. First the whole graphics box is drawn dashed. The white viewport
	    // fill then hides the part lying inside the viewport, and the graphics are redrawn solid,
	    // clipped to the viewport. What remains dashed is the part of the graphics that falls
	    // outside the viewport.
	    g2.setColor(Color.blue);
	    paintImage(g2, label1, true,
		leftPx, topPx, scaledViewBoxWidthPx, scaledViewBoxHeightPx);

	    g2.setColor(Color.white);
	    g2.fillRect(0, 0, wPx, hPx);

	    g2.setColor(Color.black);
	    // The border is drawn one pixel outside the filled area, so it surrounds the wPx x hPx
	    // viewport without covering it.
	    g2.drawRect(-1, -1, wPx+2-1, hPx+2-1);

	    // The baseline is placed above the border by the descent plus one pixel on each side, so
	    // descenders do not touch the frame.
	    g2.drawString(label, 0, -1 - fm.getDescent() - 1);

	    g2.clipRect(0, 0, wPx, hPx);
	    g2.setColor(Color.blue);

	    paintImage(g2, label1, false,
		leftPx, topPx, scaledViewBoxWidthPx, scaledViewBoxHeightPx);

	    g2.dispose();
	}

	private void paintImage(Graphics2D g2, String label, boolean box,
	    int x, int y, int w, int h)
	{
	    if( box ) {
		g2.setStroke(dashStroke);
	    }

	    // Sizes are reduced by one so that the rectangle and its diagonals cover exactly w x h
	    // pixels.
	    g2.drawRect(x, y, w-1, h-1);

	    g2.drawLine(x, y, x+w-1, y+h-1);
	    g2.drawLine(x+w-1, y, x, y+h-1);

	    // The solid stroke is restored for the second call, which draws with box false.
	    if( box ) {
		g2.setStroke(normalStroke);
	    }

	    g2.drawString(
		label,
		x+1, y+1+g2.getFontMetrics().getAscent()
	    );
	}
    }

    // ------------------------------------------------------------------
    // Private - Helpers
    // ------------------------------------------------------------------

    /**
    Helper method suitable for {@link
    ResizeSVGDialog.Info#setWidthAttribute setWidthAttribute},
    {@link ResizeSVGDialog.Info#setHeightAttribute setHeightAttribute},
    {@link ResizeSVGDialog.Info#setViewBoxAttribute setViewBoxAttribute}.
    @param s a string of the form <code><i>number</i><i>units</i>?</code>.
    @return -1 if the given string does not end with one of <code>px in
    cm mm pt pc em ex</code>; otherwise, an index in {@link
    ResizeSVGDialog#UNIT_NAMES}.
    */
    public static final int lengthUnit(String s)
    {
	// The first matching suffix wins. The names are distinct, so the result is the unit whose name
	// ends s, for example "12mm" gives UNIT_MM.
	for( int i = 0; i < UNIT_NAMES.length; ++i ) {
	    String unit = UNIT_NAMES[i];

	    if( s.endsWith(unit) ) {
		return i;
	    }
	}

	return -1;
    }

    /**
    Helper method suitable for processing values of the width, height or
    viewBox attributes. The given string is converted to a number of
    pixels.
    @param s a length of the form <code><i>number</i><i>units</i>?</code>.
    @throws NumberFormatException if <code><i>number</i></code> does not
    designate a number or when <i>units</i> is different from one of
    <code>px in cm mm pt pc em ex</code>.
    */
    public static final double lengthToPixels(String s, Info info)
	throws NumberFormatException
    {
	// A unit suffix, when present, is always two characters, because every entry of UNIT_NAMES is
	// two characters long; the substring below strips exactly that many. With no suffix, unit
	// stays -1 and the switch in the numeric overload leaves the number unchanged, so it is taken
	// as pixels.
	int unit = lengthUnit(s);

	if( unit >= 0 ) {
	    s = s.substring(0, s.length()-2);
	}

	double number = Double.parseDouble(s);
	return lengthToPixels(number, unit,
	    info.resolution, info.fontMetrics);
    }

    public static final double lengthToPixels(double length, int unit,
	Info info)
    {
	return lengthToPixels(length, unit,
	    info.resolution, info.fontMetrics);
    }

    public static final double lengthToPixels(double length, int unit,
	double resolution, FontMetrics fontMetrics)
    {
	double result = length;

	// Example at a resolution of 96 pixels/inch: 2.54 cm, 25.4 mm, 72 pt and 6 pc all give 96
	// pixels. An unknown unit, including -1, leaves the length as pixels.
	switch( unit ) {
	case UNIT_PX:
	    break;

	case UNIT_IN:
	    result = length * resolution;
	    break;

	case UNIT_CM:
	    result = (length / 2.54) * resolution;
	    break;

	case UNIT_MM:
	    result = (length / 25.4) * resolution;
	    break;

	case UNIT_PT:
	    result = (length / 72) * resolution;
	    break;

	case UNIT_PC:
	    result = (length / 6) * resolution;
	    break;

	case UNIT_EM:
	    result = length * fontMetrics.getHeight();
	    break;

	case UNIT_EX:
	    // ex is taken as half the ascent; for example, an ascent of 12 gives 6 pixels per ex.
	    result = (length * fontMetrics.getAscent()) / 2;
	    break;
	}

	return result;
    }
}
