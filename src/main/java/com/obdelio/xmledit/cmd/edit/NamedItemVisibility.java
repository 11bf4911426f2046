/*
 * Decides whether an XML name should be shown, by grouping name patterns into categories that can
 * each be switched on or off. Each Category points back to its container, so toggling one clears
 * the container's shared cache of hidden items and saves the new states to preferences. isVisible
 * builds that cache lazily from every hidden category; an item with a "!" clause is passed, with
 * the element, to the subclass's testIsVisible. Category states are stored under a preferences key
 * as name/visibility string pairs and are read back whenever that key changes.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.IdentityHashMap;

/**
 Abstract helper for hiding named items in the UI. The items are grouped
 in categories, each of which may be made visible or hidden. The
 visibility of the categories may be persisted in the preferences.
*/
public abstract class NamedItemVisibility
{
    public final static class NamedItem implements Comparable<NamedItem>
    {
	/**
	 * Accepts "name" or "name!n1|n2|..." and returns null as soon as any of those names fails to
	 * parse.
	 */
	public static NamedItem parse(String s, PrefixToNamespace ptns)
	{
	    Name name = null;
	    Name[] visibleInside = null;

	    int bangPos = s.indexOf('!');
	    // A "!" at index 0 or as the last character is not taken as a separator, so a string such
	    // as "p!" is parsed whole as one name.
	    if (bangPos <= 0 || bangPos + 1 >= s.length()) {
		// No visibleInside (clause) is attached to this 
		// NamedItem.
		name = Name.parse(s, true, ptns);
		if (name == null)
		    return null;
	    } else {
		name = Name.parse(s.substring(0, bangPos), true, ptns);
		if (name == null)
		    return null;

		String[] q = StringUtil.split(s.substring(bangPos + 1), '|');
		if (q.length > 0) {
		    visibleInside = new Name[q.length];

		    for (int i = 0; i < visibleInside.length; ++i) {
			visibleInside[i] = Name.parse(q[i], true, ptns);
			if (visibleInside[i] == null)
			    return null;
		    }
		}
	    }

	    return new NamedItem(name, visibleInside);
	}

	public final Name name;
	/**
	 * Null when no clause is attached, which isVisible treats as hidden everywhere.
	 */
	public final Name[] visibleInside;

	private NamedItem(Name name, Name[] visibleInside)
	{
	    this.name = name;
	    this.visibleInside = visibleInside;
	}

	/**
	 * Produces the same "name!n1|n2" layout that parse reads.
	 */
	public String format(NamespaceToPrefixes ntps)
	{
	    StringBuilder b = new StringBuilder();
	
	    b.append(this.name.format(true, ntps));

	    if (this.visibleInside != null) {
		b.append('!');
		for (int i = 0; i < this.visibleInside.length; ++i) {
		    if (i > 0)
			b.append('|');
		    b.append(this.visibleInside[i].format(true, ntps));
		}
	    }

	    return b.toString();
	}

	/**
	 * Orders by name alone; visibleInside plays no part.
	 */
	public int compareTo(NamedItem o)
	{
	    return this.name.compareTo(o.name);
	}
    }

    public final static NamedItem[] NO_NAMED_ITEM = new NamedItem[0];

    public final static class Category implements Comparable<Category>
    {
	public final String name;
	private String label;
	public final NamedItem[] namedItems;
	public final boolean defaultVisibility;
	private boolean visible;
	/**
	 * Set by the NamedItemVisibility constructor; while it is null, setVisible neither clears a
	 * cache nor saves.
	 */
	private NamedItemVisibility container;

	public Category(String name, String label, NamedItem[] namedItems,
	    boolean defaultVisibility)
	{
	    assert name != null && name.length() > 0;
	    assert namedItems != null && namedItems.length >= 0;

	    this.name = name;
	    this.setLabel(label);
	    this.namedItems = namedItems;
	    this.defaultVisibility = defaultVisibility;
	    // Starts at the default; applyPreferences may override it later.
	    this.visible = defaultVisibility;
	}

	public void setLabel(String label)
	{
	    if (label == null)
		label = this.name;
	    this.label = label;
	}

	public String getLabel()
	{
	    return this.label;
	}

	public void setVisible(boolean visible)
	{
	    if (visible != this.visible) {
		this.visible = visible;

		if (this.container != null) {
		    // Force recomputation of hiddenNamedItems.
		    this.container.hiddenNamedItems = null;
		    this.container.savePreferences();
		}
	    }
	}

	public boolean isVisible()
	{
	    return this.visible;
	}
	
	public int hashCode()
	{
	    return this.name.hashCode();
	}

	/**
	 * Equality and hashing use only the name, so two categories with the same name but different
	 * items are equal.
	 */
	public boolean equals(Object o)
	{
	    if (o == null || !(o instanceof Category))
		return false;
	    else
		return this.name.equals(((Category) o).name);
	}

	public int compareTo(Category o)
	{
	    return this.name.compareTo(o.name);
	}
    }

    public final static Category[] NO_CATEGORIES = new Category[0];

    public final Category[] categories;
    protected String preferencesKey;
    /**
     * Keyed by Name identity rather than equals, so a lookup only hits when the caller passes the
     * very Name instance held by a NamedItem; null means stale and is rebuilt on the next
     * isVisible call.
     */
    protected IdentityHashMap<Name, NamedItem> hiddenNamedItems;

    protected NamedItemVisibility(Category[] categories)
    {
	this.categories = categories;
	for (Category c :categories)
	    c.container = this;
    }

    public NamedItemVisibility copy()
    {
	// Each category is rebuilt with its current visibility as the new default, so the copies get
	// the copy as container while the namedItems arrays stay shared.
	Category[] categories2 = this.categories.clone();
	for (int i = 0; i < categories2.length; ++i) {
	    Category c = categories2[i];
	    categories2[i] = new Category(c.name, c.label, c.namedItems,
	        c.visible);
	}
    
	NamedItemVisibility clone = null;

	// The copy is created using the Category[] constructor of the
	// actual subclass.
	try {
	    // Needs a public Category[] constructor on the actual subclass; on any exception the
	    // method returns null.
	    clone = (NamedItemVisibility) this.getClass().
		getConstructor(Category[].class).
		    newInstance(new Object[] {categories2});
	    // With a non-null key this loads the stored states into the copy at once.
	    clone.setPreferencesKey(this.preferencesKey);
	} catch (Exception e) {
	    // Fail silently.
	}

	return clone;
    }

    public boolean isVisible(Name name, Element node)
    {
	// If two hidden categories list the same name, the item from the later category replaces the
	// earlier one in the map.
	if (this.hiddenNamedItems == null) {
	    this.hiddenNamedItems = new IdentityHashMap<Name, NamedItem>();

	    for (Category c : this.categories) {
		if (c.isVisible())
		    continue;
		
		for (NamedItem namedItem : c.namedItems)
		    this.hiddenNamedItems.put(namedItem.name, namedItem);
	    }
	}

	// Names not in the map are visible, items with no clause are hidden, and everything else is
	// left to the subclass.
	NamedItem namedItem = this.hiddenNamedItems.get(name);
	if (namedItem == null)
	    return true;
	else if (namedItem.visibleInside == null)
	    return false;
	else
	    return this.testIsVisible(namedItem, node);
    }

    protected abstract boolean testIsVisible(NamedItem namedItem, 
	Element node);

    public void setPreferencesKey(String preferencesKey)
    {
	// Setting the same key again does nothing; a different non-null key loads its stored states
	// immediately.
	if (!ObjectUtil.equals(preferencesKey, this.preferencesKey)) {
	    this.preferencesKey = preferencesKey;
	    this.applyPreferences();
	}
    }

    public String getPreferencesKey()
    {
	return this.preferencesKey;
    }

    private void applyPreferences()
    {
	if (this.preferencesKey == null)
	    return;

	String[] q = Preferences.getPreferences().getStrings(
	    this.preferencesKey, null);
	if (q == null)
	    return;

	// Values are read as name/visibility pairs and an odd last string is dropped, e.g. 5 strings
	// give n = 4; any value but "true" means hidden and unknown names are skipped.
	for (int i = 0, n = (q.length / 2) * 2; i < n; i += 2) {
	    String cname = q[i];
	    boolean visible = "true".equals(q[i + 1]);

	    // Sequential search over the categories.
	    for (Category c : this.categories) {
		if (!cname.equals(c.name))
		    continue;

		if (visible != c.visible) {
		    // Writes the field directly instead of calling setVisible, so loading does not save
		    // straight back to preferences.
		    c.visible = visible;
		    this.hiddenNamedItems = null;
		}

		break;
	    }
	}
    }

    public void savePreferences()
    {
	if (this.preferencesKey == null)
	    return;

	int n = this.categories.length;
	String[] q = new String[2 * n];
	boolean save = false;

	for (int i = 0; i < n; ++i) {
	    Category c = this.categories[i];			
	    q[2 * i] = c.name;
	    q[2 * i + 1] = c.visible ? "true" : "false";
	
	    if (c.visible != c.defaultVisibility)
		save = true;
	}

	Preferences preferences = Preferences.getPreferences();
	// When every category is at its default the key is removed, so only differing states are kept.
	if (!save)
	    preferences.remove(this.preferencesKey);
	else 
	    preferences.putStrings(this.preferencesKey, q);
    }
}
