/*
 * Holds one element template: its titles, the root element copied on use, an optional XPath
 * restricting the parents it applies to, and its selectable mode. Editor picks templates by that
 * XPath and inserts copies from copyTemplate.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.xmlutil.Name;

// A titled element template, optionally restricted to the parents
// matched by an XPath.

public final class ElementTemplate {
    public static final int NOT_SELECTABLE = 0;
    public static final int SELECTABLE = 1;
    public static final int OVERRIDE_ELEMENT = 2;

    String title, localizedTitle;
    Element template;
    XPath parentXPath;
    byte selectable;

    public ElementTemplate(String title,
                           String localizedTitle, // may be null
                           Element template,
                           XPath parentXPath, // may be null
                           int selectable) // NOT_SELECTABLE, SELECTABLE, OVERRIDE_ELEMENT
    {
        this.title = title;
        // A missing localized title falls back to title, so getLocalizedTitle returns non-null
        // whenever title is non-null.
        this.localizedTitle = (localizedTitle != null) ? localizedTitle : title;
        this.template = template;
        this.parentXPath = parentXPath;
        this.selectable = (byte) selectable;
    }

    public String getTitle() {
        return title;
    }

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public Element getTemplate() {
        return template;
    }

    public Element copyTemplate() {
        // Editor inserts these copies into documents, never the stored template element itself.
        Element e = (Element) template.copy();
        e.removeProperties(7);
        return e;
    }

    public Name getTemplateName() {
        return template.getName();
    }

    public XPath getParentXPath() {
        return parentXPath;
    }

    public int getSelectable() {
        return selectable;
    }
}
