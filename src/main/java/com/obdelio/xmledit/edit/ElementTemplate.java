package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;

/**
 * Description of an element template: a titled element, an optional
 * parent XPath and a selectable setting.
 * <p>
 * The element of a template may contain descendant elements having a
 * cfg:template attribute. Such descendants are replaced by the
 * corresponding templates when the template is expanded using
 * {@link ElementTemplates#expandElement}.
 */
public final class ElementTemplate
{
    /**
     * @exclude
     */
    public static enum Selectable
    {
        FALSE, TRUE, OVERRIDE;
        
        public String toString()
        {
            switch (this) {
            case TRUE:
                return "true";
            case FALSE:
                return "false";
            case OVERRIDE:
                return "override";
            default:
                // Unreachable while the enum has only these three constants.
                return "???";
            }
        }
    }
    
    /**
     * @exclude
     */
    String title;
    /**
     * @exclude
     */
    Element template;
    /**
     * @exclude
     */
    XPath parentXPath;
    /**
     * @exclude
     */
    Selectable selectable;

    // The "expanded" version of template: all children of template
    // recursively expanded as per ElementTemplates.expandElement.
    Element expandedTemplate;

    //-----------------------------------------------------------------------

    /**
     * @exclude
     */
    public ElementTemplate(String title, Element template, XPath parentXPath,
        Selectable selectable)
    {
        this.title = title;
        this.template = template;
        this.parentXPath = parentXPath;
        this.selectable = selectable;
        
        // Expansion is deferred until getElement(ElementTemplates) is first called.
        expandedTemplate = null;
    }
    
    public String getTitle()
    {
        return title;
    }

    public Element getElement()
    {
        return template;
    }
    
    public Name getElementName()
    {
        return template.getName();
    }

    //---

    private static final Name[] REMOVED_PROP_NAMES = {
        Constants.SOURCE_URL_PROPERTY, 
        Constants.DECLARED_PREFIXES_PROPERTY,
        Constants.LINE_COLUMN_PROPERTY
    };

    public static final ElementTemplate[] EMPTY_LIST = new ElementTemplate[0];
    
    // Copy of the template without its source URL, declared prefixes
    // and line/column properties.
    public Element copyElement()
    {
        // The stored template is never modified; callers receive a copy.
        Element elem = (Element) template.copy();
        // Strips properties tied to the template's source file so the copy carries no stale
        // location information.
        elem.removeProperties(REMOVED_PROP_NAMES, true);
        return elem;
    }

    // The expanded template, computed once and then cached.
    public Element getElement(ElementTemplates templates)
    {
        if (expandedTemplate == null) {
            // Cached after the first call even if a different ElementTemplates is passed later;
            // clearExpandedTemplates resets the cache.
            expandedTemplate = templates.expandElement(template);
        }

        return expandedTemplate;
    }

    // Copy of the expanded template without its source URL, declared
    // prefixes and line/column properties.
    public Element copyElement(ElementTemplates templates)
    {
        // Copies the cached expansion so callers cannot alter it.
        Element elem = (Element) getElement(templates).copy();
        elem.removeProperties(REMOVED_PROP_NAMES, true);
        return elem;
    }
    
    //---

    public XPath getParentXPath()
    {
        return parentXPath;
    }

    public Selectable getSelectable()
    {
        return selectable;
    }
}
