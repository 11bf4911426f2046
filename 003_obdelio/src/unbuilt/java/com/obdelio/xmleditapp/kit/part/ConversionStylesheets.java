/*
 * Holds one named group of conversion settings: XSLT stylesheets with a selected entry, optional
 * CSS stylesheets, parameter and attribute-set documents, and property names. It supports copying,
 * comparing by value, and ordering and display by label alone.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.ObjectUtil;

import java.net.URL;
import java.util.Arrays;

final class ConversionStylesheets
    implements Comparable<ConversionStylesheets>
{
    public String label;
    public String paramsDoc;
    public String attrSetsDoc;
    public URL docBase;

    /**
     * Never null when copy() runs, since it clones this array without a check.
     */
    public ConversionStylesheet[] xslt;
    public int selectedXSLT;
    public String userXSLTPropertyName;
    public String selectXSLTPropertyName;
    
    /**
     * May be null. In that case copy() leaves every CSS field of the copy at its default.
     */
    public ConversionStylesheet[] css;
    public int selectedCSS;
    public String userCSSPropertyName; // null if none
    public String selectCSSPropertyName; // null if none
    
    ConversionStylesheets()
    {
    }
    
    /**
     * The copy is shallow: the arrays are cloned, but the ConversionStylesheet elements and the
     * URL are shared with this object.
     */
    public ConversionStylesheets copy()
    {
        ConversionStylesheets c = new ConversionStylesheets();
        c.label = label;
        c.paramsDoc = paramsDoc;
        c.attrSetsDoc = attrSetsDoc;
        c.docBase = docBase;
        c.xslt = (ConversionStylesheet[]) xslt.clone();
        c.selectedXSLT = selectedXSLT;
        c.userXSLTPropertyName = userXSLTPropertyName;
        c.selectXSLTPropertyName = selectXSLTPropertyName;
        
        if (css != null) {
            c.css = (ConversionStylesheet[]) css.clone();
            c.selectedCSS = selectedCSS;
            c.userCSSPropertyName = userCSSPropertyName;
            c.selectCSSPropertyName = selectCSSPropertyName;
        }
        
        return c;
    }
    
    /**
     * Each element is copied through copy(), so the result shares no arrays with the input, though
     * the stylesheet objects are still shared.
     */
    public static ConversionStylesheets[] copy(ConversionStylesheets[] a)
    {
        int len = a.length;
        ConversionStylesheets[] c = new ConversionStylesheets[len];
        for (int i = 0; i < len; ++i) {
            c[i] = a[i].copy();
        }
        
        return c;
    }

    /**
     * Arrays.equals compares the stylesheet arrays element by element, and two null css arrays
     * count as equal.
     */
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof ConversionStylesheets) {
            ConversionStylesheets t = (ConversionStylesheets) obj;
            // label and selectXSLTPropertyName must not be null here. The other fields may be null
            // (userXSLTPropertyName is null when no alternate stylesheets property is declared).
            return
                label.equals(t.label) &&
                ObjectUtil.equals(paramsDoc, t.paramsDoc) &&
                ObjectUtil.equals(attrSetsDoc, t.attrSetsDoc) &&
                ObjectUtil.equals(docBase, t.docBase) &&
                Arrays.equals(xslt, t.xslt) &&
                selectedXSLT == t.selectedXSLT &&
                ObjectUtil.equals(userXSLTPropertyName, t.userXSLTPropertyName) &&
                selectXSLTPropertyName.equals(t.selectXSLTPropertyName) &&
                Arrays.equals(css, t.css) &&
                selectedCSS == t.selectedCSS &&
                ObjectUtil.equals(userCSSPropertyName, t.userCSSPropertyName) &&
                ObjectUtil.equals(selectCSSPropertyName, t.selectCSSPropertyName);
        } else {
            return false;
        }
    }
    
    public String toString()
    {
        return label;
    }

    /**
     * Orders only by label. Two groups with the same label but different stylesheets compare as 0,
     * although equals tells them apart.
     */
    public int compareTo(ConversionStylesheets t)
    {
        return label.compareTo(t.label);
    }
}
