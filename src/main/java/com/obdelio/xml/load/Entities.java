package com.obdelio.xml.load;

import java.util.LinkedHashMap;

/**
 * The general entities declared in the DTD of a loaded document, stored
 * in its {@link com.obdelio.xml.doc.Constants#ENTITIES_PROPERTY entities}
 * property.
 */
public final class Entities
{
    /**
     * Keeps declaration order. Keys are entity names.
     */
    private final LinkedHashMap<String, EntityDecl> decls =
        new LinkedHashMap<String, EntityDecl>();
    private final CharEntities charEntities = new CharEntities();

    /**
     * Adds the declaration of a general entity. As in XML, only the first
     * declaration of an entity is binding. An internal entity whose
     * replacement text is a single character is also a character entity.
     *
     * @param internal true for an internal entity, whose origin is its
     *   replacement text
     */
    public void add(EntityDecl decl, boolean internal)
    {
        // A later declaration is ignored even when its origin differs, and the character entities
        // are left unchanged.
        if (decls.containsKey(decl.name)) {
            return;
        }
        decls.put(decl.name, decl);

        // Replacement text of one char, e.g. an entity "lt" standing for "<", gives a character
        // entity. A character outside the BMP is two chars and is not added. External origins are
        // URLs and never qualify.
        if (internal && decl.origin.length() == 1) {
            charEntities.add(decl.name, decl.origin.charAt(0));
        }
    }

    /**
     * Returns the declaration of the entity having specified name, or
     * null.
     */
    public EntityDecl get(String name)
    {
        return decls.get(name);
    }

    /**
     * Returns the number of declared entities.
     */
    public int size()
    {
        return decls.size();
    }

    /**
     * Returns the character entities, possibly empty, never null.
     */
    public CharEntities getCharEntities()
    {
        return charEntities;
    }
}
