/*
 * Holds the stylesheets offered for one conversion: a label, parameter and attribute-set documents
 * with a base URL, plus an XSLT group and a CSS group, each made of a ConversionStylesheet array,
 * a selected index and two property names. copy gives each instance its own arrays, and equals
 * compares every field, with the arrays compared element by element. compareTo and toString both
 * use label, so sorting and display follow it.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.ObjectUtil;

import java.net.URL;
import java.util.Arrays;

final class ConversionStylesheets
    implements Comparable<ConversionStylesheets>
{
    // Parameters

    public String label;
    public String paramsDoc;
    public String attrSetsDoc;
    public URL docBase;
    
    // XSLT stylesheets

    public ConversionStylesheet[] xslt;
    public int selectedXSLT;
    public String userXSLTPropertyName;
    public String selectXSLTPropertyName;

    // CSS stylesheets

    public ConversionStylesheet[] css;
    public int selectedCSS;
    public String userCSSPropertyName;
    public String selectCSSPropertyName;

    // Functions

    public ConversionStylesheets copy()
    {
        // Array clone is shallow, so the copy has its own arrays but shares the
        // ConversionStylesheet elements and the URL; xslt must be non-null here, while css may be
        // null.
        ConversionStylesheets cs = new ConversionStylesheets();
        cs.label = this.label;
        cs.paramsDoc = this.paramsDoc;
        cs.attrSetsDoc = this.attrSetsDoc;
        cs.docBase = this.docBase;

        cs.xslt = this.xslt.clone();
        cs.selectedXSLT = this.selectedXSLT;
        cs.userXSLTPropertyName = this.userXSLTPropertyName;
        cs.selectXSLTPropertyName = this.selectXSLTPropertyName;

        // When css is null, the four CSS fields of the copy stay at their defaults, null and 0,
        // rather than taking the source's values.
        if (this.css != null) {
            cs.css = this.css.clone(); 
            cs.selectedCSS = this.selectedCSS; 
            cs.userCSSPropertyName = this.userCSSPropertyName;
            cs.selectCSSPropertyName = this.selectCSSPropertyName;
        }

        return cs;
    }

    public static ConversionStylesheets[] copy(ConversionStylesheets[] sheets)
    {
        int n = sheets.length;
        ConversionStylesheets[] copy = new ConversionStylesheets[n];
        // Each element is copied with copy(), so the returned array shares no arrays with the
        // source.
        for (int i = 0; i < n; ++i)
            copy[i] = sheets[i].copy();
        
        return copy;
    }

    // Overridden instance methods

    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof ConversionStylesheets))
            return false;
        
        ConversionStylesheets cs = (ConversionStylesheets) o;

        // label and selectXSLTPropertyName are dereferenced directly, so they must be non-null;
        // the other fields may be null (userXSLTPropertyName is null when the transform names no
        // alternateStylesheets property).
        return label.equals(cs.label) && 
               ObjectUtil.equals(paramsDoc, cs.paramsDoc) &&
               ObjectUtil.equals(attrSetsDoc, cs.attrSetsDoc) &&
               ObjectUtil.equals(docBase, cs.docBase) &&
               Arrays.equals(xslt, cs.xslt) &&
               selectedXSLT == cs.selectedXSLT &&
               ObjectUtil.equals(userXSLTPropertyName, cs.userXSLTPropertyName) &&
               selectXSLTPropertyName.equals(cs.selectXSLTPropertyName) &&
               Arrays.equals(css, cs.css) &&
               selectedCSS == cs.selectedCSS &&
               ObjectUtil.equals(userCSSPropertyName, cs.userCSSPropertyName) &&
               ObjectUtil.equals(selectCSSPropertyName, cs.selectCSSPropertyName);
    }

    public String toString()
    {
        return label;
    }

    // Implementation of the Comparable<> interface

    // Orders by the label field.
    public int compareTo(ConversionStylesheets theOther)
    {
        // String.compareTo orders by UTF-16 code units and is case-sensitive, so Zeta sorts before
        // alpha; a null label on either side throws.
        return this.label.compareTo(theOther.label);
    }
}
