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
 * A collection of {@link ElementTemplate}s.
 */
public final class ElementTemplates {
    /**
     * Constructor for this class.
    */
    public ElementTemplates() {
    }
    
    /**
     * Add a template to this collection of templates.
     *
     * @param template a template. Must not be <code>null</code>.
     */
    public void put(ElementTemplate template) {
	// The key pairs the element name with the title, so putting a second template with the same
	// name and title replaces the first.
	templates.put(new ElementTemplateKey(template.template.getName(),
					     template.title),
		      template);
	// Any change to the collection drops the cached arrays; they are rebuilt lazily on the next
	// read.
	uncompile();
    }

    /**
     * Remove a template from this collection of templates.
     * @param name name of an element.
     * @param title template title.
     * @return a removed {@link ElementTemplate} or <code>null</code> if
     * there is no such template.
     */
    public ElementTemplate remove(Name name, String title) {
	// The shared probe key avoids an allocation per lookup, which makes this method not reentrant
	// across threads.
	probe.name = name;
	probe.title = title;

	ElementTemplate template = templates.remove(probe);
	if (template != null) {
	    uncompile();
	}

	return template;
    }

    /**
     * Remove the templates with the given title from this collection of
     * templates.
     * @param title template title.
     * @return <code>true</code> if at least one template has been removed.
     */
    public boolean removeAll(String title) {
	boolean removed = false;
	for (Iterator i = templates.values().iterator(); i.hasNext(); ) {
	    ElementTemplate template = (ElementTemplate) i.next();
	    if (template.title.equals(title)) {
		removed = true;
		i.remove();
	    }
	}

	if (removed) {
	    uncompile();
	}

	return removed;
    }

    /**
     * Remove all templates from this collection of templates.
     */
    public void removeAll() {
	templates.clear();
	uncompile();
    }

    /**
     * Clears all three caches together, because compile() rebuilds all three in one pass.
     */
    private void uncompile() {
	templateList = null;
	selectableList = null;
	override = null;
    }

    /**
     * Returns a particular {@link ElementTemplate}.
     *
     * @param name name of an element.
     * @param title template title.
     * @return a particular {@link ElementTemplate} or <code>null</code> if
     * there is no such template.
     */
    public ElementTemplate get(Name name, String title) {
	probe.name = name;
	probe.title = title;

	return templates.get(probe);
    }

    /**
     * Returns the number of {@link ElementTemplate}s in this collection of
     * templates.
     * @return the number of {@link ElementTemplate}s in this collection
     * of templates.
     */
    public int size() {
	return templates.size();
    }

    /**
     * Retrieves all the {@link ElementTemplate}s contained in this collection
     * of templates.
     * @return all the {@link ElementTemplate}s contained in this collection
     * of templates. The returned array should not be modified.
     */
    public ElementTemplate[] getAll() {
	if (templateList == null) {
	    compile();
	}

	return templateList;
    }

    /**
     * Retrieves all the {@link ElementTemplate}s contained in this collection
     * of templates and which may be explicitly selected by the user.
     * @return all the selectable {@link ElementTemplate}s contained in this
     * collection of templates. The returned array should not be modified.
     */
    public ElementTemplate[] getAllSelectable() {
	if (selectableList == null) {
	    compile();
	}

	return selectableList;
    }

    /**
     * Checks whether this collection of templates contains overrides for
     * a given element type.
     * @param name an element type Name.
     * @return the list of all the {@link ElementTemplate}s contained in this
     * collection of templates which override <tt>name</tt>. The returned array
     * should not be modified. Returned value is <code>null</code> if no
     * overrides exist for <tt>name</tt>.
     */
    public ElementTemplate[] getOverride(Name name) {
	// Once compiled, the map is never null, so an element type with no overrides yields null from
	// get().
	if (override == null) {
	    compile();
	}

	return override.get(name);
    }

    /**
     * Walks the map once to fill templateList, selectableList and the override map. The order
     * follows HashMap iteration, not insertion order.
     */
    private void compile() {
	templateList = new ElementTemplate[templates.size()];
	int n = 0;

	ArrayList list = new ArrayList();
	override = new IdentityHashMap<Name, ElementTemplate[]>();

	for (Iterator i = templates.values().iterator(); i.hasNext(); ) {
	    ElementTemplate template = (ElementTemplate) i.next();
	    templateList[n++] = template;

	    // A template that is neither TRUE nor OVERRIDE appears only in templateList.
	    switch (template.selectable) {
	    case TRUE:
		list.add(template);
		break;

	    case OVERRIDE:
	    {
		Name name = template.template.getName();

		ElementTemplate[] newTemplates;
		ElementTemplate[] oldTemplates = override.get(name);
		if (oldTemplates == null) {
		    newTemplates = new ElementTemplate[1];
		    newTemplates[0] = template;

		} else {
		    // Grows the array by one per override, so a name with k overrides costs k copies; e.g.
		    // three overrides end as an array of length 3.
		    newTemplates = new ElementTemplate[oldTemplates.length + 1];
		    System.arraycopy(oldTemplates, 0, newTemplates, 0,
				     oldTemplates.length);
		    newTemplates[oldTemplates.length] = template;
		}

		override.put(name, newTemplates);
		break;
	    }
	    }
	}

	// The array is sized exactly to the selectable count, which may be zero; it is never null
	// after compile().
	selectableList = new ElementTemplate[list.size()];
	list.toArray(selectableList);
    }

    /* 
     * Expanding the template references found in an element.
    */

    public Element expandElement(Element element) {
	// Works on a copy, so the caller's element is left untouched. Only the descendants are
	// expanded, never the copied root itself.
	Element newElement = (Element) element.copy();

	for (Node node = newElement.getFirstChild(); node != null; ) {
	    // The next sibling is taken first because doExpandElement may replace the current node in
	    // its parent.
	    Node nextNode = node.getNextSibling();

	    if (node instanceof Element) {
		doExpandElement((Element) node);
	    }

	    node = nextNode;
	}

	return newElement;
    }

    private final void doExpandElement(Element element) {
	String usedTemplate = element.getAttribute(TEMPLATE_ATTRIBUTE);

	if (usedTemplate != null) {
	    ElementTemplate template =
		get(element.getName(), XMLText.collapseWhiteSpace(usedTemplate));

	    if (template == null) {
		// Unknown template: just drop the reference to it.
		element.removeAttribute(TEMPLATE_ATTRIBUTE);

	    } else {
		// Replace the element by a copy of the template.
		Element newElement = template.copyElement();
		// The element must have a parent here; expandElement only passes children of the copied
		// root.
		element.getParent().replaceChild(element, newElement);

		// Recursion continues inside the inserted copy, so template references nested in a
		// template are expanded too.
		element = newElement;
	    }
	}

	for (Node node = element.getFirstChild(); node != null; ) {
	    Node nextNode = node.getNextSibling();

	    if (node instanceof Element) {
		doExpandElement((Element) node);
	    }

	    node = nextNode;
	}
    }

    public void clearExpandedTemplates() {
	for (Iterator i = templates.values().iterator(); i.hasNext(); ) {
	    ElementTemplate template = (ElementTemplate) i.next();
	    template.expandedTemplate = null;
	}
    }

    /**
     * The template reference is an attribute in the configuration namespace, so it never clashes
     * with a document attribute of the same local name.
     */
    private static final Name TEMPLATE_ATTRIBUTE =
	Name.get(Namespace.CONFIGURATION, "template");

    private HashMap<ElementTemplateKey, ElementTemplate> templates =
	new HashMap<ElementTemplateKey, ElementTemplate>();
    /**
     * Both fields are null until the first get or remove sets them.
     */
    private ElementTemplateKey probe = new ElementTemplateKey(null, null);

    private ElementTemplate[] templateList;
    private ElementTemplate[] selectableList;
    /**
     * Keyed by identity, which relies on Name instances being unique per name, as the key class
     * also assumes.
     */
    private IdentityHashMap<Name, ElementTemplate[]> override;

    private static final class ElementTemplateKey {
	public ElementTemplateKey(Name name, String title) {
	    this.name = name;
	    this.title = title;
	}

	/**
	 * Returns a hash code value for the object. This method is
	 * supported for the benefit of hashtables such as those provided by
	 * <code>java.util.Hashtable</code>.
	 *
	 * @return a hash code value for this object.
	 */
	public int hashCode() {
	    // Name is hashed by identity to match the == test in equals. A null title throws here, so
	    // every key needs a title.
	    return System.identityHashCode(name) ^ title.hashCode();
	}

	/**
	 * Indicates whether some other object is "equal to" this one. 
	 *
	 * @param obj the reference object with which to compare.
	 * @return <code>true</code> if this object is the same as the
	 * obj argument; <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
	    if (obj == null || !(obj instanceof ElementTemplateKey)) {
		return false;
	    }

	    ElementTemplateKey other = (ElementTemplateKey) obj;
	    return (name == other.name) && title.equals(other.title);
	}

	public Name name;
	public String title;
    }
}
