/*
 * Keeps templates in a hash map keyed by element name and title, and lazily builds three cached
 * views from it: every template, the selectable ones, and OVERRIDE templates grouped by element
 * name. Each change made through put, remove or removeAll clears these views, and the next getter
 * call rebuilds all three at once in compile. expandElement copies an element and walks its
 * descendants, replacing each one marked with cfg:template by a copy of the matching template, or
 * removing the marker when nothing matches. get and remove work by overwriting one shared probe
 * key rather than creating a new key for each call.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A collection of element templates, each one identified by its element
 * name and its title.
 */
public final class ElementTemplates
{
    /**
     * @exclude
     */
    private HashMap<ElementTemplateKey, ElementTemplate> templates;
    
    /**
     * Lookup-only probe, never stored in the map.
     * @exclude
     */
    private ElementTemplateKey probe;
    
    /**
     * Null means stale; whichever getter sees a null rebuilds all three views together.
     */
    private ElementTemplate[] templateList;
    private ElementTemplate[] selectableList;
    /**
     * Identity lookup matches ElementTemplateKey, which also compares names with == rather than
     * equals.
     */
    private IdentityHashMap<Name, ElementTemplate[]> override;
    
    private static final Name TEMPLATE_ATTRIBUTE =
        Name.get(Namespace.CONFIGURATION, "template");

    //-----------------------------------------------------------------------
    
    public ElementTemplates()
    {
        templates = new HashMap<ElementTemplateKey, ElementTemplate>(); 
        probe = new ElementTemplateKey(null, null);
    }
    
    /**
     * Only the map is new; the ElementTemplate objects and their cached expanded forms are shared
     * with this instance, and the copy's views start out null.
     */
    public ElementTemplates copy()
    {
        ElementTemplates copy = new ElementTemplates();
        copy.templates.putAll(this.templates);
        return copy;
    }
    
    //---

    /**
     * @exclude
     */
    public void put(ElementTemplate template)
    {
        // A template with the same name and title as an existing entry replaces it.
        templates.put(new ElementTemplateKey(template.template.getName(),
                template.title), template);
        uncompile();
    }
    
    public ElementTemplate remove(Name name, String title)
    {
        // The probe is overwritten on every call and never stored, so mutating it cannot change a
        // key held by the map.
        probe.name = name;
        probe.title = title;
        
        ElementTemplate old = templates.remove(probe);
        if (old != null) {
            uncompile();
        }
        
        return old;
    }
    
    public boolean removeAll(String title)
    {
        boolean removed = false;
        
        // Removing through the iterator is what allows entries to be deleted while the map is
        // being traversed.
        Iterator iter = templates.values().iterator();
        while (iter.hasNext()) {
            ElementTemplate template = (ElementTemplate) iter.next();
            if (template.title.equals(title)) {
                removed = true;
                iter.remove();
            }
        }
        
        if (removed) {
            uncompile();
        }
        
        return removed;
    }    
    
    public void removeAll()
    {
        templates.clear();
        uncompile();
    }
    
    private void uncompile()
    {
        templateList = null;
        selectableList = null;
        override = null;
    }
    
    //---

    public ElementTemplate get(Name name, String title)
    {
        probe.name = name;
        probe.title = title;
        return templates.get(probe);
    }    
    
    //--- UTILITY
    
    public int size()
    {
        return templates.size();
    } 
    
    /**
     * @exclude
     */
    public ElementTemplate[] getAll()
    {
        if (templateList == null) {
            compile();
        }
        
        return templateList;
    }

    /**
     * @exclude
     */
    public ElementTemplate[] getAllSelectable()
    {
        if (selectableList == null) {
            compile();
        }
        
        return selectableList;        
    }
    
    /**
     * Returns null for a name that has no OVERRIDE template.
     */
    public ElementTemplate[] getOverride(Name name)
    {
        if (override == null) {
            compile();
        }
        
        return override.get(name);        
    }
    
    private void compile()
    {
        // Both arrays follow HashMap iteration order, so callers get no guaranteed order.
        templateList = new ElementTemplate[templates.size()];
        int t = 0;
        
        ArrayList<ElementTemplate> l = new ArrayList<ElementTemplate>();
        override = new IdentityHashMap<Name, ElementTemplate[]>();

        for (Iterator<ElementTemplate> iter = templates.values().iterator();
            iter.hasNext(); /**/) {
            
            ElementTemplate template = iter.next();            
            templateList[t++] = template;
            
            switch (template.selectable) {
            case TRUE:
                l.add(template);
                break;
                
            case OVERRIDE:
                {
                    Name name = template.template.getName();
                    // The array grows by one slot per template; for example, a third OVERRIDE
                    // template for a name copies the 2-element array into a new 3-element one.
                    ElementTemplate[] a = override.get(name);
                    if (a == null) {
                        a = new ElementTemplate[1];
                        a[0] = template;
                    } else {
                        ElementTemplate[] aa = new ElementTemplate[a.length + 1];
                        System.arraycopy(a, 0, aa, 0, a.length);
                        aa[a.length] = template;
                        a = aa;
                    }
                    
                    override.put(name, a);
                }
                break;
                
            // FALSE templates are listed only in templateList.
            default:
                // Nothing to do.
                break;
            }            
        }
        
        selectableList = new ElementTemplate[l.size()];
        l.toArray(selectableList);
    }
    
   /**
    * Replaces the descendant XML elements having a cfg:template attribute
    * by the corresponding ElementTemplates (as defined by this 
    * ElementTemplates instance). When there is no such template, the
    * cfg:template attribute is removed.
    * @return a copy of element expanded as above
    * @exclude
    */
    public Element expandElement(Element element)
    {
        // Only the copy's descendants are examined, so a cfg:template attribute on the root
        // element itself is left in place.
        Element copy = (Element) element.copy();
        
        Node child = copy.getFirstChild();
        while (child != null) {
            // The next sibling is read before recursing because replaceChild detaches child from
            // its sibling chain.
            Node next = child.getNextSibling();
            
            if (child instanceof Element) {
                doExpandElement((Element) child);
            }
            
            child = next;
        }
        
        return copy;
    } 
    
    private final void doExpandElement(Element element)
    {
        String cfgTemplate = element.getAttribute(TEMPLATE_ATTRIBUTE);
        
        if (cfgTemplate != null) {
            // The lookup uses the element's own name, so only a template for that same element
            // name can match; whitespace in the value is collapsed first, e.g. "  my   title "
            // becomes "my title".
            ElementTemplate template =
                get(element.getName(), XMLText.collapseWhiteSpace(cfgTemplate));
            
            if (template == null) {
                element.removeAttribute(TEMPLATE_ATTRIBUTE);
            } else {
                // The unexpanded template copy is inserted, and the loop below then walks the
                // replacement's children, so cfg:template markers nested inside it are expanded as
                // well.
                Element replacement = template.copyElement();
                element.getParent().replaceChild(element, replacement); 
                element = replacement;
            }
        }
        
        Node child = element.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            
            if (child instanceof Element) {
                doExpandElement((Element) child);
            }
            
            child = next;
        }           
    }
    
    /**
     * @exclude
     */
    public void clearExpandedTemplates()
    {
        // Call this after the set of templates changes, because each cached expanded form was
        // built from the old set.
        Iterator iter = templates.values().iterator();
        while (iter.hasNext()) {
            ElementTemplate template = (ElementTemplate) iter.next();
            template.expandedTemplate = null;
        }
    }

    //-----------------------------------------------------------------------

    private static final class ElementTemplateKey
    {
        public Name name;
        public String title;
        
        public ElementTemplateKey(Name name, String title)
        {
            this.name = name;
            this.title = title;
        }
        
        /**
         * Titles must be non-null, since a null title throws here on put, get or remove.
         */
        public int hashCode()
        {
            // Names are internalized.
            return System.identityHashCode(name) ^ title.hashCode();
        }
        
        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof ElementTemplateKey)) {
                return false;
            }
            
            ElementTemplateKey other = (ElementTemplateKey) obj;
            return name == other.name && title.equals(other.title);
        }            
    }    
}
