/*
 * Holds the iframe attributes edited by IframeInfoEditor: src, width, height and sandbox.
 * createFromElement reads them with the same src clean-up as the preview, and applyToElement
 * writes them back, removing attributes for absent values. equals compares all four fields, which
 * lets Iframe skip an edit when the dialog returns unchanged values.
 */
package com.obdelio.xmleditext.xhtml.iframe;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;

import java.util.Arrays;

final class IframeInfo
{
    public final String src;
    /**
     * Non-positive means the attribute is absent; createFromElement uses -1.
     */
    public final int width;
    public final int height;
    /**
     * Sandbox tokens, or null when the attribute is absent.
     */
    public final String[] sandbox;
    
    public IframeInfo(String src, int width, int height, String[] sandbox)
    {
        this.src = src;
        this.width = width;
        this.height = height;
        this.sandbox = sandbox;
    }
    
    public static IframeInfo createFromElement(com.obdelio.xml.doc.Element element)
    {
        String src = element.getAnyURIAttribute(Name.get("src"), null);
        if (src != null) {
            // An empty src or the literal ??? is read as null, as in Iframe.updateContent.
            if (src.length() == 0 || "???".equals(src)) {
                src = null;
            }
        }

        int width = element.getIntAttribute(Name.get("width"), 1, 
                                            Integer.MAX_VALUE, -1);
        int height = element.getIntAttribute(Name.get("height"), 1, 
                                            Integer.MAX_VALUE, -1);
        
        String[] sandbox = element.getListAttribute(Name.get("sandbox"), null);
        if (sandbox != null) {
            for (int i = 0, len = sandbox.length; i < len; ++i) {
                // Lower-cased in place so equals is not thrown off by case differences in the
                // document.
                sandbox[i] = sandbox[i].toLowerCase();
            }
        }

        return new IframeInfo(src, width, height, sandbox);
    }

    /**
     * Every attribute is attempted, even after one has changed; the result is true if any of the
     * four was written or removed.
     */
    public boolean applyToElement(com.obdelio.xml.doc.Element element)
    {
        boolean changed = false;
        
        if (setAttribute(element, Name.get("src"), src)) {
            changed = true;
        }
        
        // A non-positive width or height removes the attribute instead of writing it.
        if (setAttribute(element, Name.get("width"), 
                         (width > 0)? Integer.toString(width) : null)) {
            changed = true;
        }

        if (setAttribute(element, Name.get("height"), 
                         (height > 0)? Integer.toString(height) : null)) {
            changed = true;
        }

        if (setAttribute(element, Name.get("sandbox"), 
                         (sandbox != null)? StringUtil.join(' ', sandbox) : null)) {
            changed = true;
        }
        
        return changed;
    }

    private static boolean setAttribute(
        com.obdelio.xml.doc.Element element, Name attrName,
        String value)
    {
        // Returns false without touching the element when the current text already equals the
        // value, so no-op edits are not reported as changes.
        if (ObjectUtil.equals(element.getAttribute(attrName), value)) {
            return false;
        }
            
        if (value == null) {
            element.removeAttribute(attrName);
        } else {
            element.putAttribute(attrName, value);
        }
        
        return true;
    }
    
    @Override
    public boolean equals(Object that) {
        // Arrays.equals treats two null sandbox arrays as equal.
        if (that != null && that instanceof IframeInfo) {
            IframeInfo other = (IframeInfo) that;
            return (ObjectUtil.equals(src, other.src) && 
                    width == other.width && 
                    height == other.height && 
                    Arrays.equals(sandbox, other.sandbox));
        } else {
            return false;
        }
    }
}
