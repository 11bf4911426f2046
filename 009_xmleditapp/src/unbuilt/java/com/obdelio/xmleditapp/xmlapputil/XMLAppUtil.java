/*
 * Converts a colour string into an AWT Color. It accepts three forms: "#" hex notation decoded by
 * ParseUtil, "rgb(r, g, b)" with decimal components from 0 to 255, and any other text looked up as
 * a colour name. A null, blank or rejected string yields null.
 */
package com.obdelio.xmleditapp.xmlapputil;

import com.obdelio.xmledit.cssparser.ParseUtil;

import java.awt.Color;
import java.util.StringTokenizer;

public class XMLAppUtil
{
    public static final Color parseColor(String s)
    {
        // The trimmed value replaces s, so every later check sees the string without surrounding
        // whitespace.
        if(s == null || (s = s.trim()).length() == 0) {
            return null;
        }
        
        int r, g, b;
        
        if(s.startsWith("#")) {
            int[] rgb = ParseUtil.lexemeToHexColor(s); 
            if(rgb == null) {
                return null;
            }
            
            r = rgb[0];
            g = rgb[1];
            b = rgb[2];
        } else if(s.startsWith("rgb(")) {
            int n = s.length();
            // A length of 5 with a final ')' is the empty form "rgb()".
            if(n == 5 || s.charAt(n - 1) != ')') {
                return null;
            }
            
            // Commas and whitespace both separate tokens, so "rgb(255, 0 ,10)" yields exactly
            // three.
            StringTokenizer st = new StringTokenizer(
                s.substring(4, n - 1), ", \t\r\n");
            if(st.countTokens() != 3) {
                return null;
            }
            
            try {
                r = Integer.parseInt(st.nextToken());
                g = Integer.parseInt(st.nextToken());
                b = Integer.parseInt(st.nextToken());
            } catch(NumberFormatException ex) {
                // Marks a non-numeric component as -1 so the range check below rejects it.
                r = g = b = -1;
            }
        
            if(r < 0 || r > 255 || 
               g < 0 || g > 255 || 
               b < 0 || b > 255) {
                return null;
            }
        } else {
            int[] rgb = ParseUtil.nameToRGB(s); 
            if(rgb == null) {
                return null;
            }
            
            r = rgb[0];
            g = rgb[1];
            b = rgb[2];
        }
        
        return new Color(r, g, b);
    }
}
