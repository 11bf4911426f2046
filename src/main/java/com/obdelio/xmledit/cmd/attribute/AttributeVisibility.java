/*
 * Keeps named categories of attribute names, each with a visibility flag, and answers whether a
 * given attribute name is currently visible. The answer comes from a lazily built identity map of
 * every name in a hidden category; any visibility change sets that map to null so the next
 * isVisible call rebuilds it. When a preferences key is set, flags are loaded from and written to
 * Preferences as a flat array of name and "true"/"false" pairs. An instance is stored as a
 * Document property so code holding an Element can find it.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.util.IdentityHashMap;

public final class AttributeVisibility {
    /**
     * Categories compare, hash and test equality by name only; label and flags play no part.
     */
    public static final class Category implements Comparable<Category> {
        public final String name;
        private String label;
        public final Name[] attributeNames;
        public final boolean defaultVisibility;

        private boolean visible;

        // The AttributeVisibility which contains this category.
        private AttributeVisibility container;

        public Category(String name, String label, Name[] attributeNames,
                        boolean defaultVisibility) {
            assert (name != null && name.length() > 0);
            assert (attributeNames != null && attributeNames.length >= 0);

            this.name = name;
            setLabel(label);
            this.attributeNames = attributeNames;
            this.defaultVisibility = defaultVisibility;

            // A new category starts at its default visibility; applyPreferences may override it
            // later.
            visible = defaultVisibility;
        }

        public void setLabel(String label) {
            if (label == null) {
                // A null label falls back to the category name, so getLabel never returns null.
                label = name;
            }

            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Does nothing when the flag is unchanged. Otherwise, for a category owned by an
         * AttributeVisibility, it invalidates the hidden-name cache and saves preferences at once,
         * so every toggle is persisted.
         */
        public void setVisible(boolean visible) {
            if (visible != this.visible) {
                this.visible = visible;

                if (container != null) {
                    container.hiddenAttributeNames = null; // dirty

                    container.savePreferences();
                }
            }
        }

        public boolean isVisible() {
            return visible;
        }

        public int hashCode() {
            return name.hashCode();
        }

        public boolean equals(Object o) {
            if (o != null && o instanceof Category) {
                return name.equals(((Category) o).name);
            } else {
                return false;
            }
        }

        public int compareTo(Category other) {
            return name.compareTo(other.name);
        }
    }

    /**
     * Shared empty array, giving an AttributeVisibility in which every attribute is visible.
     */
    public static final Category[] NO_CATEGORIES = new Category[0];

    public final Category[] categories;

    private String preferencesKey;
    /**
     * Names from hidden categories; null means it must be rebuilt. Keys are compared by reference,
     * so only the very Name instances held by the categories are found.
     */
    private IdentityHashMap<Name,Name> hiddenAttributeNames;

    /**
     * An empty categories array means that all attributes are always
     * visible.
     */
    public AttributeVisibility(Category[] categories) {
        this.categories = categories;

        // Claims ownership so each category's setVisible updates this instance; a Category passed
        // to two constructors ends up owned by the later one.
        for (Category c : categories) {
            c.container = this;
        }
    }

    public AttributeVisibility copy() {
        // clone() only supplies an array of the right size; every slot is replaced by a fresh
        // Category so the copy's categories belong to the new instance and toggling them leaves
        // this one alone.
        Category[] newCategories = categories.clone();

        for (int i = 0; i < newCategories.length; ++i) {
            Category c = newCategories[i];
            // The copy takes the current visibility as its default, so for the copy a category
            // counts as changed only relative to this state.
            newCategories[i] = new Category(c.name, c.label,
                                            c.attributeNames,
                                            c.visible);
        }

        AttributeVisibility newInstance =
            new AttributeVisibility(newCategories);

        // With a non-null key this loads stored preferences into the copy, because the copy's key
        // starts as null.
        newInstance.setPreferencesKey(preferencesKey);
        return newInstance;
    }

    public boolean isVisible(Name attributeName) {
        // Rebuilds the cache on first use after any change.
        if (hiddenAttributeNames == null) {
            hiddenAttributeNames = new IdentityHashMap<Name,Name>();

            for (Category category : categories) {
                if (category.visible == false) {
                    for (Name name : category.attributeNames) {
                        hiddenAttributeNames.put(name, name);
                    }
                }
            }
        }

        // Names in no hidden category, including names in no category at all, count as visible.
        return (hiddenAttributeNames.containsKey(attributeName) == false);
    }

    /**
     * May be null. If null, no preferences will be loaded/saved.
     */
    public void setPreferencesKey(String preferencesKey) {
        // Preferences are applied only when the key actually changes, so setting the same key
        // again does not reload stored values over the current flags.
        if (ObjectUtil.equals(preferencesKey, this.preferencesKey) == false) {
            this.preferencesKey = preferencesKey;

            applyPreferences();
        }
    }

    /**
     * May return null.
     */
    public String getPreferencesKey() {
        return preferencesKey;
    }

    private void applyPreferences() {
        if (preferencesKey == null) {
            return;
        }

        Preferences prefs = Preferences.getPreferences();

        // Ex: { "A", "false", "B", "true" }
        String[] values = prefs.getStrings(preferencesKey, null);
        if (values == null) {
            return;
        }

        String name;
        boolean visible;
        // Rounds down to an even count so a trailing unpaired name is ignored; a length of 5 gives
        // 4 and reads two pairs.
        int l = values.length/2*2;
        for (int i = 0; i < l; i += 2) {
            name = values[i];
            // Any value other than exactly "true" means hidden.
            visible = "true".equals(values[i+1]);

            // Stored names that match no category are skipped. Flags are assigned directly rather
            // than through setVisible, so loading does not save back.
            for (Category category : categories) {
                if (name.equals(category.name)) {
                    if (visible != category.visible) {
                        category.visible = visible;

                        hiddenAttributeNames = null; // dirty
                    }

                    break;
                }
            }
        }
    }

    /**
     * Writes every category's pair, but only when at least one category differs from its default;
     * when all match, the key is removed so defaults apply next time.
     */
    public void savePreferences() {
        if (preferencesKey == null) {
            return;
        }

        int sz = categories.length;
        String[] values = new String[2*sz];

        boolean saveAll = false;
        Category category;
        for (int i = 0; i < sz; ++i) {
            category = categories[i];
            values[2*i] = category.name;
            values[2*i + 1] = category.visible ? "true" : "false";

            if (category.visible != category.defaultVisibility) {
                saveAll = true;
            }
        }

        Preferences prefs = Preferences.getPreferences();
        if (saveAll == false) {
            prefs.remove(preferencesKey);
        } else {
            prefs.putStrings(preferencesKey, values);
        }
    }

    private static final Name ATTRIBUTE_VISIBILITY_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "attributeVisibility");

    public static void setAttributeVisibility(Document doc,
                                              AttributeVisibility av) {
        // A null or empty instance is represented by having no property at all.
        if (av == null || av.categories.length == 0) {
            doc.removeProperty(ATTRIBUTE_VISIBILITY_PROPERTY);
        } else {
            doc.putProperty(ATTRIBUTE_VISIBILITY_PROPERTY, av);
        }
    }

    /**
     * May return null.
     */
    public static AttributeVisibility getAttributeVisibility(Element elem) {
        // Returns null when the element is null or detached from any document, or when no instance
        // was stored.
        if (elem == null) {
            return null;
        }

        Document doc = elem.getDocument();
        if (doc == null) {
            return null;
        }

        return (AttributeVisibility)
            doc.getProperty(ATTRIBUTE_VISIBILITY_PROPERTY);
    }
}
