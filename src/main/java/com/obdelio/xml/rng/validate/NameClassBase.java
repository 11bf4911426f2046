package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.NameClass;

/**
 * The name class of an element or attribute field.
 */
abstract class NameClassBase implements NameClass
{
    /**
     * A name that no schema can name: the sample name of the wildcards which contain it.
     */
    protected static final Name PRIVATE_NAME = Name.NOT_A_NAME;

    /**
     * Appends a label of this name class to <tt>buffer</tt>; names are written with their
     * prefixes if <tt>colon</tt> is true.
     */
    public abstract void toLabel(boolean colon,
                                 NamespaceToPrefixes namespaceToPrefixes,
                                 StringBuffer buffer);

    /**
     * Double dispatch: each subclass calls the one visitor method matching its own kind.
     */
    public abstract void accept(NameClassVisitor visitor);

    /**
     * Returns a name contained in this name class; null if none can be given.
     */
    public abstract Name getInstance();

    /**
     * Default is false; a subclass that contains every name must override this.
     */
    public boolean containsAnyName()
    {
        return false;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Colon is true but no prefix map is given, so labelling must accept a null map.
        toLabel(true, null, buffer);
        return buffer.toString();
    }
}
