package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Font;

/**
 * A multi-line text used to show some useful information ("hints")
 * that help the user to fill in some form or generally quickly understand
 * some GUI.
 * 
 * <p>Compared to other components, a HintLabel has a smaller, plain font
 * and a darker foreground. Furthermore it is a multi-line component.
 */
public class HintLabel extends MultiLineJLabel {
    /**
     * Creates an empty single-line hint (thus invisible).
     */
    public HintLabel() {
        this("");
    }

    /**
     * Creates a single-line hint with the specified text.
     * 
     * @param text the text of this hint. Often a very short textual message.
     */
    public HintLabel(String text) {
        this(text, 1);
    }
    
    /**
     * Creates a multi-line hint with the specified preferred number of lines.
     * 
     * @param text the text of this hint. Often a very short textual message.
     * 
     * @param prefLines preferred number of lines of this hint.
     */
    public HintLabel(String text, int prefLines) {
        this(text, prefLines, 0);
    }
    
    /**
     * Creates a multi-line hint with the specified lines and horizontal 
     * alignment.
     * 
     * @param text the text of this hint. Often a very short textual message.
     * 
     * @param prefLines preferred number of lines of this hint.
     * 
     * @param alignment horizontal alignment.
     */
    public HintLabel(String text, int prefLines, int alignment) {
        super(text, prefLines, alignment);
        
        // The font and color are computed once and shared by every hint.
        if (hintFont == null) {
            init();
        }
        
        setFont(hintFont);
        setForeground(hintForeground);
        // No useful background...
    }
    
    protected static Font hintFont;
    protected static Color hintForeground;    
    
    /**
     * Returns the font used by all hints.
     */
    public static Font getHintFont() {
        if (hintFont == null) {
            init();
        }
        
        return hintFont;
    }    
    
    /**
     * Returns the foreground color used by all hints.
     */
    public static Color getHintForeground() {
        if (hintForeground == null) {
            init();
        }
        
        return hintForeground;
    }    

    /**
     * Sets both the font and the foreground, whichever getter triggered it.
     */
    protected static void init() {
        // The hint style derives from the label font and background of MultiLineJLabel, which must
        // be set first.
        if (labelFont == null) {
            MultiLineJLabel.init();
        }
        
        // Two points smaller and always plain: a 12-point bold label font gives a 10-point plain
        // hint.
        hintFont = new Font(labelFont.getFamily(), Font.PLAIN,  
                            labelFont.getSize() - 2);

        // Each darker() keeps 70% of each component. A background of (238, 238, 238) gives (116,
        // 116, 116), and raising blue then gives (116, 116, 192).
        hintForeground = labelBackground.darker().darker();
        // Ensure the blue component is at least 0xc0.
        hintForeground = new Color(hintForeground.getRed(), 
                                   hintForeground.getGreen(),
                                   Math.max(0xc0, hintForeground.getBlue()));
    }    
}
