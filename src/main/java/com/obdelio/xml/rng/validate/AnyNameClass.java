/*
 * Name class that matches every name: containsName and containsAnyName always return true. It
 * prints as "*" and reports itself to a visitor through visitAnyName. Any two instances are equal,
 * and each hashes to the hash of the AnyNameClass Class object, so equal instances give equal
 * hashes.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class AnyNameClass extends NameClassBase
{
    public int hashCode()
    {
        // The Class object is looked up by name on first use and cached in the static field; later
        // calls reuse it.
        if (anyNameClass == null) {
            anyNameClass = loadClass("com.obdelio.xml.rng.validate.AnyNameClass");
        }
        return anyNameClass.hashCode();
    }

    public boolean equals(Object obj)
    {
        return obj != null && obj instanceof AnyNameClass;
    }

    public void toLabel(boolean colon, NamespaceToPrefixes namespaces,
			StringBuffer buf)
    {
        buf.append('*');
    }

    public void accept(NameClassVisitor visitor)
    {
	visitor.visitAnyName();
    }

    public Name getInstance()
    {
        // Any name is matched, so the shared PRIVATE_NAME always serves as a sample.
        return PRIVATE_NAME;
    }

    public boolean containsName(Name name)
    {
        return true;
    }

    public boolean containsAnyName()
    {
        return true;
    }

    // Loaded and cached on first use.
    static Class anyNameClass;

    /**
     * A missing class becomes a NoClassDefFoundError, so callers have no checked exception to
     * handle.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ee) {
            throw new NoClassDefFoundError(ee.getMessage());
        }
    }
}
