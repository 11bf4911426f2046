package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Stores element templates, keyed by element name and title.
 */
public final class ElementTemplates
{
    /**
     * Lookup key where the element name is compared by identity and the title by value.
     */
    private static final class ElementTemplateKey 
    {
        public Name name;
        public String title;
       
        public ElementTemplateKey(Name name, String title)
        {
            this.name = name;
            this.title = title;
        }
        
        public int hashCode() 
        {
	    // The identity hash matches the == test in equals, so two Name objects with equal text but
	    // different identity are different keys. A null title throws NullPointerException here, so
	    // every stored template and every get() needs a non-null title.
	    return (System.identityHashCode(name) ^ title.hashCode()); 
        }
        
        public boolean equals(Object object) 
        {
            if (object == null || !(object instanceof ElementTemplateKey)) {
                return false;
            }
            
            ElementTemplateKey other = (ElementTemplateKey) object;
            return (name==other.name && title.equals(other.title));
        }
    }
    
    private HashMap templates;
    private ElementTemplate[] templateList;
    private ElementTemplate[] selectableList;
    // element name -> ElementTemplate[].
    private IdentityHashMap override;
    /**
     * Reused by get() so a lookup allocates no key; its fields keep the last lookup until
     * overwritten.
     */
    private ElementTemplateKey probe;
    
    public ElementTemplates()
    {
        templates = new HashMap();
        override = null;
        probe = new ElementTemplateKey(null, null);
    }
    
    /**
     * Adds an element template to this ElementTemplates object.
     * If there is already a template with the same name and title,
     * replaces old template with new one.
     */
    public void put(ElementTemplate template)
    {
        String title = template.title;
        Name name = template.template.getName();
        ElementTemplateKey key = new ElementTemplateKey(name, title);
        templates.put(key, template);
        // Drops the cached arrays; the next getAll, getAllSelectable or getOverride rebuilds them.
        uncompile();
    }

    /**
     * Removes all templates having the specified title.
     */
    public void removeAll(String title)
    {
        Iterator I = templates.values().iterator();
        while (I.hasNext()) {
            ElementTemplate template = (ElementTemplate) I.next();
            if (template.title.equals(title)) {
                I.remove();
            }
        }
        uncompile();
    }

    /**
     * Removes all templates.
     */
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
    
    /**
     * Returns the element template with the specified name and title.
     */
    public ElementTemplate get(Name name, String title) 
    {
        probe.name = name;
        probe.title = title;
        return (ElementTemplate) templates.get(probe);
    }
    
    /**
     * Returns all the element templates that override the element type
     * whose name is specified. The returned array may be null.
     */
    public ElementTemplate[] getOverride(Name name) 
    {
        if (override == null) {
            // compile() rebuilds all three caches together, so testing any one of them is enough.
            compile();
        }
        return (ElementTemplate[]) override.get(name);
    }

    /**
     * Returns all element templates.
     */
    public ElementTemplate[] getAll() 
    {
        if (templateList == null) {
            compile();
        }
        return templateList;
    }

    /**
     * Returns the number of element templates.
     */
    public int size() 
    {
        return templates.size();
    }

    /**
     * Returns all selectable element templates.
     */
    public ElementTemplate[] getAllSelectable()
    {
        if (selectableList == null) {
            compile();
        }
        return selectableList;
    }
    
    /**
     * Array order follows HashMap iteration, not insertion order. A selectable value of 1 goes to
     * selectableList and 2 goes into override, grouped by element name; any other value appears
     * only in templateList.
     */
    private void compile()
    {
        templateList = new ElementTemplate[templates.size()];

        int i = 0;
        ArrayList list = new ArrayList();
        override = new IdentityHashMap();

        Iterator J = templates.values().iterator();
        while (J.hasNext()) {
            ElementTemplate template = (ElementTemplate) J.next();
            templateList[i++] = template;
            switch (template.selectable) {
            case 1: // selectable
                list.add(template);
                break;
            case 2: { // overrides the element type
                Name name = template.template.getName();
                ElementTemplate[] array = (ElementTemplate[])
                    override.get(name);
                ElementTemplate[] array2;
                if (array == null) {
                    array2 = new ElementTemplate[1];
                    array2[0] = template;
                } else {
                    // Grows the array by one for each template sharing this name, keeping earlier
                    // ones first.
                    array2 = new ElementTemplate[array.length + 1];
                    System.arraycopy(array, 0, array2, 0, array.length);
                    array2[array.length] = template;
                }
                override.put(name, array2);
                break;
            }
            }
        }

        selectableList = new ElementTemplate[list.size()];
        list.toArray(selectableList);
    }    
}
