/*
 * Builds a grid-bag form with a font family combo box, a style combo box and a size spinner on two
 * rows, and a read-only preview text area beneath them spanning all three columns. Any change in
 * one of the three controls calls updatePreview, which asks getSelectedFont for a font built from
 * the current selections and applies it to the preview. The families array fills the family combo
 * box and is searched again by setSelectedFont. The list of platform font families is fetched once
 * and kept in a static cache.
 */
package com.obdelio.guiutil;

import com.obdelio.util.StringList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel to select a font by choosing from the available font family names,
 * the style and the font size.
 */
public class FontChooserPane extends JPanel {
    /** 
     * {@link #options Option} used to select only among the standard fonts
     * (SansSerif, Serif and Monospaced).
     */
    public final static int SHOW_MINIMAL_FONTS = 1;
    
    /** 
     * {@link #options Option} used to show only logical fonts (SansSerif,
     * Serif, Monospaced, Dialog and DialogInput).
     */
    public final static int SHOW_LOGICAL_FONTS = 2;
    
    /** 
     * {@link #options Option} used to show all fonts present on the user's 
     * platform.
     */
    public final static int SHOW_ALL_FONTS = 4;    
   
    /**
     * Default minimum font size (used when unspecified).
     */
    public final static int DEFAULT_FONT_MIN_SIZE = 6;
    
     /**
     * Default maximum font size (used when unspecified).
     */
    public final static int DEFAULT_FONT_MAX_SIZE = 72;
     
    /**
     * Creates a form to choose a font among all fonts, with sizes ranging
     * from {@link #DEFAULT_FONT_MIN_SIZE} to {@link #DEFAULT_FONT_MAX_SIZE}.
     */
    public FontChooserPane() {
        this(SHOW_ALL_FONTS, DEFAULT_FONT_MIN_SIZE, DEFAULT_FONT_MAX_SIZE);
    }
            
    /**
     * Creates a form to choose a font. 
     *
     * @param options either {@link #SHOW_MINIMAL_FONTS}, {@link 
     * #SHOW_LOGICAL_FONTS} or {@link #SHOW_ALL_FONTS}.
     *
     * @param fontMinSize minimum font size.
     *
     * @param fontMaxSize maximum font size.
     */
    public FontChooserPane(int options, int fontMinSize, int fontMaxSize) {
        super(new GridBagLayout());
        
        this.options = options;
        
        // Both bounds are replaced together, even if only one is invalid; for example 10 and 8
        // become 6 and 72.
        if (fontMinSize <= 0 || fontMaxSize <= 0 ||
            fontMinSize > fontMaxSize) {
            fontMinSize = DEFAULT_FONT_MIN_SIZE;
            fontMaxSize = DEFAULT_FONT_MAX_SIZE;
        }
        
        this.fontMinSize = fontMinSize;
        this.fontMaxSize = fontMaxSize;
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = gbc.WEST;
        
        String labelText;
        JLabel label;

        // A single listener instance is shared by the family and style combo boxes.
        ActionListener updatePreviewAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updatePreview();
                }
            };

        {
            labelText = Msg.msg("FCP.fontFamily");
            label = new JLabel(DialogUtil.buttonLabel(labelText));
            DialogUtil.setDisplayedMnemonic(label, labelText);
        
            gbc.gridx = 0;
            gbc.gridy = 0;
            add(label, DialogUtil.px(gbc));
        
            // The flags are tested as bits, with SHOW_ALL_FONTS checked first, so it wins over any
            // other bit; 0 or any value without the first three bits gives the three minimal
            // families.
            if ((options & SHOW_ALL_FONTS) != 0) {
                families = getAllFontFamilies();
            } else if ((options & SHOW_LOGICAL_FONTS) != 0) {
                families = new String[] {
                    "SansSerif",
                    "Serif",
                    "Monospaced",
                    "Dialog",
                    "DialogInput"
                };
            } else {
                families = new String[] {
                    "SansSerif",
                    "Serif",
                    "Monospaced"
                };
            }

            fontFamily = new JComboBox(families);
            fontFamily.addActionListener(updatePreviewAction);
            
            gbc.gridy++;
            gbc.insets.top = 2;
            add(fontFamily, DialogUtil.px(gbc));
        
            // Linking the label to the combo box lets the label's mnemonic move focus to it.
            label.setLabelFor(fontFamily);
        }
        
        {
            labelText = Msg.msg("FCP.fontStyle");
            label = new JLabel(DialogUtil.buttonLabel(labelText));
            DialogUtil.setDisplayedMnemonic(label, labelText);
        
            // Each control block moves one column right and back to row 0, so labels sit on row 0
            // and controls on row 1.
            gbc.gridx++;
            gbc.gridy = 0;
            gbc.insets.top = 5;
            add(label, DialogUtil.px(gbc));
            
            // The order matters: setSelectedFont falls back to index 0, the plain style, when a
            // style is not found here.
            styles = new LabeledValue[] {
                new LabeledValue(Msg.msg("FCP.plain"), Font.PLAIN),
                new LabeledValue(Msg.msg("FCP.bold"), Font.BOLD),
                new LabeledValue(Msg.msg("FCP.italic"), Font.ITALIC),
                new LabeledValue(Msg.msg("FCP.boldItalic"), 
                                 Font.BOLD | Font.ITALIC)                
            };
        
            fontStyle = new JComboBox(styles);
            fontStyle.addActionListener(updatePreviewAction);
        
            gbc.gridy++;
            gbc.insets.top = 2;
            add(fontStyle, DialogUtil.px(gbc));
        
            label.setLabelFor(fontStyle);
        }
        
        {        
            labelText = Msg.msg("FCP.fontSize");
            label = new JLabel(DialogUtil.buttonLabel(labelText));
            DialogUtil.setDisplayedMnemonic(label, labelText);
        
            gbc.gridx++;
            gbc.gridy = 0;
            gbc.insets.top = 5;
            // The right inset is set only from the last column on, and it stays in effect for the
            // preview.
            gbc.insets.right = 5;
            add(label, DialogUtil.px(gbc));
                
            // The initial size must lie within [fontMinSize, fontMaxSize].
            int initialSize = Math.min(Math.max(12, fontMinSize), fontMaxSize);
            // For example, with a range of 14 to 20 the spinner starts at 14, and with 6 to 10 it
            // starts at 10.
            fontSizeModel = new SpinnerNumberModel(initialSize, 
                                                   fontMinSize, fontMaxSize, 1);
            fontSize = new JSpinner(fontSizeModel);
            // When both bounds are equal there is only one possible size, so the spinner is
            // disabled.
            fontSize.setEnabled(fontMinSize < fontMaxSize);
            fontSize.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        updatePreview();
                    }
                });
            
            gbc.gridy++;
            gbc.insets.top = 2;
            add(fontSize, DialogUtil.px(gbc));
        
            label.setLabelFor(fontSize);
        }
        
        {
            String sample = Msg.msg("FCP.samplePhrase");
            preview = new JTextArea(sample);
            preview.setBorder(BorderFactory.createCompoundBorder(
                                  BorderFactory.createEtchedBorder(),
                                  DialogUtil.pxEmptyBorder(5, 5, 5, 5)
                                  ));
            
            // This font stays on the preview until setSelectedFont or a control change calls
            // updatePreview, and its metrics are used below to size the preview.
            Font font = new Font("Monospaced", Font.BOLD | Font.ITALIC,
                                 AWTUtil.px(24));
            preview.setFont(font);            
            preview.setForeground(Color.black);
            preview.setBackground(Color.white);
            preview.setEditable(false);
            preview.setFocusable(false);
            preview.setLineWrap(true);
            preview.setWrapStyleWord(true);
            
            gbc.gridx = 0;
            gbc.gridy++;
            // gridy is 2 here, because the control row left it at 1; the preview spans the three
            // columns and takes all extra space when the panel grows.
            gbc.gridwidth = 3;
            gbc.fill = gbc.BOTH;
            gbc.weightx = 1.0d;
            gbc.weighty = 1.0d;
            gbc.insets.top = 5;
            gbc.insets.bottom = 5;
            add(preview, DialogUtil.px(gbc));
            
            // Number of lines and width of preview are a few guesses.
            
            FontMetrics fm = getFontMetrics(font);
            int fontWidth = fm.stringWidth(sample);
            int lineHeight = fm.getHeight();

            // The width is a third of the sample's width but no less than the scaled 250; for
            // example a 900-pixel sample gives 300, while a 600-pixel one gives 200, which is
            // raised to the minimum.
            int previewMinWidth = fontWidth / 3;
            final int MAYBE_TOO_HARCODED = AWTUtil.px(250);
            if (previewMinWidth < MAYBE_TOO_HARCODED) {
                previewMinWidth = MAYBE_TOO_HARCODED;
            }

            // Four lines of the 24-point preview font set the preferred height.
            int previewMinHeight = 4 * lineHeight;
            preview.setPreferredSize(new Dimension(previewMinWidth, 
                                                   previewMinHeight));
        }
    }        
    
    /**
     * Filled on the first call to getAllFontFamilies and then returned to every caller and every
     * instance.
     */
    private static String[] allFontFamilies = null;
    
    public final static String[] getAllFontFamilies() {
        // The platform is queried only while the cache is empty.
        if (allFontFamilies == null) {
            try {
                GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
                allFontFamilies = ge.getAvailableFontFamilyNames();
            } catch (Exception e) {
                // The fallback is cached too, so the platform query is not attempted again after
                // it fails.
                allFontFamilies = new String[] {
                    "SansSerif",
                    "Serif",
                    "Monospaced",
                    "Dialog",
                    "DialogInput"
                };
            }
        }
        
        return allFontFamilies;
    }

    /**
     * Sets the selected font.
     * 
     * @param font the font to show. If the font family is not one of those
     * selectable using this form, then the default font family is selected
     * and simply the font size and style are shown.
     */
    public void setSelectedFont(Font font) {
        // A negative index means the family is not among those offered by this form; font must not
        // be null because its family is read here.
        int index = StringList.indexOf(families, font.getFamily());
        if (index < 0) {
            fontFamily.setSelectedItem("SansSerif");
        } else {
            fontFamily.setSelectedIndex(index);
        }

        index = LabeledValue.indexOfValue(styles, font.getStyle());
        if (index < 0) {
            fontStyle.setSelectedIndex(0);
        } else {
            fontStyle.setSelectedIndex(index);
        }
        
        // The size is clamped into the spinner's range; for example 80 with a maximum of 72
        // becomes 72, since the model would not accept values outside it.
        int size = font.getSize();
        if (size < fontMinSize) {
            size = fontMinSize;
        } else if (size > fontMaxSize) {
            size = fontMaxSize;
        }
        fontSizeModel.setValue(new Integer(size));
        
        // Refreshes the preview from the final selection after all three controls are set.
        updatePreview();
    }

    /**
     * Gets the selected font.
     *
     * @return the selected font.
     */
    public Font getSelectedFont() {
        // Builds a new Font from the three controls on each call; the style comes from the value
        // of the selected LabeledValue, not from its label.
        String family = (String) fontFamily.getSelectedItem();
        int style = ((LabeledValue) fontStyle.getSelectedItem()).
            intValue();
        int size = fontSizeModel.getNumber().intValue();
        
        return new Font(family, style, size);
    }

    /**
     * Called by the listeners of all three controls and by setSelectedFont.
     */
    private void updatePreview() { 
        Font font = getSelectedFont();
        
        preview.setFont(font);
    }  
    
    /**
     * Gives the focus to the form.
     */
    public void focusForm() {
        // Focus goes to the family combo box, the first control of the form.
        fontFamily.requestFocus();
    }
    
    private int options;
    private int fontMinSize;
    private int fontMaxSize;
    /**
     * The same array is shown by the family combo box and is searched by setSelectedFont.
     */
    private String[] families;
    private JComboBox fontFamily;
    private LabeledValue[] styles;
    private JComboBox fontStyle;
    private SpinnerNumberModel fontSizeModel;
    private JSpinner fontSize;
    private JTextArea preview;
}
