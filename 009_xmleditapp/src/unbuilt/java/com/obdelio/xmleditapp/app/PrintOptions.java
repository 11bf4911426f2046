/*
 * Builds the print page of the options dialog: a screen-resolution field, then titled Header and
 * Footer panels that each hold begin, middle and end text fields, a color button and a line
 * checkbox, and finally a help label. fillTab copies stored preferences into these widgets, using
 * defaults for missing keys. validateTab rejects an out-of-range resolution before storing
 * anything, and only then writes every widget back. Enter in any text field sends "ok" to the
 * dialog. The color buttons send "selectColor" to this tab's own listener, and each chosen color
 * is kept as that button's foreground.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.util.Preferences;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PrintOptions extends OptionsTab
{
    private JTextField screenResolutionWhenPrinting;
    private JTextField headerBegin;
    private JTextField headerMiddle;
    private JTextField headerEnd;
    private JButton headerColor;
    private JCheckBox underlineHeader;
    private JTextField footerBegin;
    private JTextField footerMiddle;
    private JTextField footerEnd;
    private JButton footerColor;
    private JCheckBox overlineFooter;

    public PrintOptions(OptionsDialog dialog)
    {
        super(dialog, new GridBagLayout());

        // One constraints object is reused for every add, so each setting persists until changed;
        // later blocks reset gridwidth and anchor for that reason.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

	MultiLineLabel label = MultiLineLabelUtil.newLabel(
	    Msg.msg("opt.screenResolutionWhenPrinting"));
        c.gridx = 0;
        c.gridy = 0;
	add(label, c);

        screenResolutionWhenPrinting = new JTextField(15);
        c.gridx = 1;
        c.gridy = 0;
	add(screenResolutionWhenPrinting, c);
        // The "ok" command sent to the dialog lets Enter in this field confirm the dialog without
        // clicking a button.
        screenResolutionWhenPrinting.setActionCommand("ok");
        screenResolutionWhenPrinting.addActionListener(dialog);

	JPanel headerPanel = new JPanel(new GridBagLayout());
	Border border;
	border = new EtchedBorder();
	border = new TitledBorder(border, Msg.msg("opt.header"));
	headerPanel.setBorder(border);

        c.gridx = 0;
        c.gridy = 1;
	// Width 2 makes the header panel span both the label and field columns; it stays set, so the
	// footer panel added at row 2 spans them too.
	c.gridwidth = 2;
	add(headerPanel, c);

	JPanel footerPanel = new JPanel(new GridBagLayout());
	border = new EtchedBorder();
	border = new TitledBorder(border, Msg.msg("opt.footer"));
	footerPanel.setBorder(border);

        c.gridy = 2;
	add(footerPanel, c);

        // Inside headerPanel the grid rows restart at 0; the labels use one column and the fields
        // span two, so the color button and checkbox can share the last row.
        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.headerBegin"));
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 0;
	headerPanel.add(label, c);

        headerBegin = new JTextField(25);
        c.gridx = 1;
        c.gridwidth = 2;
        c.gridy = 0;
	headerPanel.add(headerBegin, c);
        headerBegin.setActionCommand("ok");
        headerBegin.addActionListener(dialog);

        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.headerMiddle"));
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 1;
	headerPanel.add(label, c);

        headerMiddle = new JTextField(25);
        c.gridx = 1;
        c.gridwidth = 2;
        c.gridy = 1;
	headerPanel.add(headerMiddle, c);
        headerMiddle.setActionCommand("ok");
        headerMiddle.addActionListener(dialog);

        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.headerEnd"));
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 2;
	headerPanel.add(label, c);

        headerEnd = new JTextField(25);
        c.gridx = 1;
	c.gridwidth = 2;
        c.gridy = 2;
	headerPanel.add(headerEnd, c);
        headerEnd.setActionCommand("ok");
        headerEnd.addActionListener(dialog);

        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.headerColor"));
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 3;
	headerPanel.add(label, c);

        // The button carries no text; its icon shows the color, which fillTab and validateTab keep
        // in the button's foreground.
        headerColor = new JButton(new ColorIcon(40, 20)); 
        c.gridx = 1;
        c.gridy = 3;
        headerPanel.add(headerColor, c);
	headerColor.setActionCommand("selectColor");
	headerColor.addActionListener(this);

        underlineHeader = 
	    new JCheckBox(Msg.msg("opt.underlineHeader"));
        c.gridx = 2;
        c.gridy = 3;
        // The EAST anchor pushes the checkbox to the right edge of column 2; it carries over to
        // later adds until the footer block resets it to WEST.
        c.anchor = GridBagConstraints.EAST;
        headerPanel.add(underlineHeader, c);

        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.footerBegin"));
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
	footerPanel.add(label, c);

        footerBegin = new JTextField(25);
        c.gridx = 1;
        c.gridwidth = 2;
        c.gridy = 0;
	footerPanel.add(footerBegin, c);
        footerBegin.setActionCommand("ok");
        footerBegin.addActionListener(dialog);

        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.footerMiddle"));
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 1;
	footerPanel.add(label, c);

        footerMiddle = new JTextField(25);
        c.gridx = 1;
        c.gridwidth = 2;
        c.gridy = 1;
	footerPanel.add(footerMiddle, c);
        footerMiddle.setActionCommand("ok");
        footerMiddle.addActionListener(dialog);

        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.footerEnd"));
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 2;
	footerPanel.add(label, c);

        footerEnd = new JTextField(25);
        c.gridx = 1;
	c.gridwidth = 2;
        c.gridy = 2;
	footerPanel.add(footerEnd, c);
        footerEnd.setActionCommand("ok");
        footerEnd.addActionListener(dialog);

        label = MultiLineLabelUtil.newLabel(Msg.msg("opt.footerColor"));
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 3;
	footerPanel.add(label, c);

        footerColor = new JButton(new ColorIcon(40, 20)); 
        c.gridx = 1;
        c.gridy = 3;
        footerPanel.add(footerColor, c);
	footerColor.setActionCommand("selectColor");
	footerColor.addActionListener(this);

        overlineFooter = 
	    new JCheckBox(Msg.msg("opt.overlineFooter"));
        c.gridx = 2;
        c.gridy = 3;
        c.anchor = GridBagConstraints.EAST;
        footerPanel.add(overlineFooter, c);

        label = MultiLineLabelUtil.newHelpLabel(
	     Msg.msg("opt.helpAboutPrintVariables"));
        c.gridx = 0;
        c.gridwidth = 2;
        c.gridy = 3;
        // Rows 0 to 2 of the tab hold the resolution field and the two panels, so the help text
        // sits at row 3, centered across both columns.
        c.anchor = GridBagConstraints.CENTER;
	add(label, c);
    }

    public void fillTab(Preferences options)
    {
	// The same 50 and 150 bounds are used here as in validateTab, so the value shown at load
	// matches the accepted range, with 100 as the default.
	screenResolutionWhenPrinting.setText(
	    Double.toString(
		options.getDouble("screenResolutionWhenPrinting", 
				  50, 150, 100)));

	headerBegin.setText(
	    options.getString("headerBegin", ""));
	headerMiddle.setText(
	    options.getString("headerMiddle", ""));
	headerEnd.setText(
	    options.getString("headerEnd", ""));
	// The color goes into the button's foreground, which validateTab reads back as the value to
	// store.
	headerColor.setForeground(
	    options.getColor("headerColor", Color.gray));
	underlineHeader.setSelected(
	    options.getBoolean("underlineHeader", true));
	
	// The footer defaults to the print variables %F at the start and %P at the end, which the help
	// label explains; the header defaults to empty.
	footerBegin.setText(
	    options.getString("footerBegin", "%F"));
	footerMiddle.setText(
	    options.getString("footerMiddle", ""));
	footerEnd.setText(
	    options.getString("footerEnd", "%P"));
	footerColor.setForeground(
	    options.getColor("footerColor", Color.gray));
	overlineFooter.setSelected(
	    options.getBoolean("overlineFooter", true));
    }

    public boolean validateTab(Preferences options)
    {
	// Validate.

	double value = checkDoubleField(screenResolutionWhenPrinting,
					50, 150,
					-1);
	// -1 is the failure value passed to checkDoubleField; it lies outside 50 to 150, so it can't
	// be a valid value. Returning here leaves every preference unchanged, so no partial update is
	// stored.
	if (value == -1)
	    return false;

	// Apply.

	options.putDouble("screenResolutionWhenPrinting", value);

	// Text is trimmed, so a field holding only spaces is stored as an empty string.
	options.putString("headerBegin",
			   headerBegin.getText().trim());
	options.putString("headerMiddle",
			   headerMiddle.getText().trim());
	options.putString("headerEnd",
			   headerEnd.getText().trim());
	options.putColor("headerColor",
			   headerColor.getForeground());
	options.putBoolean("underlineHeader",
			    underlineHeader.isSelected());
	
	options.putString("footerBegin",
			   footerBegin.getText().trim());
	options.putString("footerMiddle",
			   footerMiddle.getText().trim());
	options.putString("footerEnd",
			   footerEnd.getText().trim());
	options.putColor("footerColor",
			   footerColor.getForeground());
	options.putBoolean("overlineFooter",
			    overlineFooter.isSelected());

	return true;
    }

}
