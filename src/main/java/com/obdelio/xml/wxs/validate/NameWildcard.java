/*
 * Represents a schema namespace wildcard in one of three forms, decides which names it admits, and
 * works out how two wildcards combine. When both fields are null it admits any namespace. A
 * non-null excludedNamespace admits every namespace except that one and no-namespace. A non-null
 * includedNamespaces admits only the listed namespaces. match, union, intersection and isSubsetOf
 * branch on the form of each operand. Every namespace comparison is by reference, so two
 * namespaces count as equal only when they are the same object.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.io.Serializable;

public class NameWildcard implements NameClass, Serializable
{
    /**
     * Shared instance of the any form; union and intersection may return it, so callers must not
     * change its public fields.
     */
    public static final NameWildcard ANY = new NameWildcard();
    /**
     * Shared instance that admits any namespace except no-namespace; union returns it when two
     * different exclusions meet or when an exclusion absorbs a list.
     */
    public static final NameWildcard NAMESPACE_NOT_NONE =
	new NameWildcard(Namespace.NONE);

    /**
     * Non-null only in the exclusion form; match, hashCode and equals test this field first, so it
     * takes priority if both fields are set.
     */
    public Namespace excludedNamespace;
    public Namespace[] includedNamespaces; // with excludedNamespace null,
					   // null means "##any" 
    
    // ANY
    public NameWildcard()
    {
	this.excludedNamespace = null;
	this.includedNamespaces = null;
    }
    
    // Any namespace other than excludedNamespace and other than no namespace.
    public NameWildcard(Namespace excludedNamespace)
    {
	this.excludedNamespace = excludedNamespace;
	this.includedNamespaces = null;
    }

    // Only the namespaces found in includedNamespaces.
    public NameWildcard(Namespace[] includedNamespaces)
    {
	this.includedNamespaces = includedNamespaces;
	this.excludedNamespace = null;
    }

    public Namespace getExcludedNamespace()
    {
	return excludedNamespace;
    }

    public Namespace[] getIncludedNamespaces()
    {
	return includedNamespaces;
    }

    public boolean match(Name name)
    {
	// Exclusion form: the name's namespace must differ from the excluded one and must not be
	// no-namespace; with NAMESPACE_NOT_NONE both tests reject the same case.
	if (excludedNamespace != null) {
	    Namespace namespace = name.namespace;
	    
	    return namespace != excludedNamespace && 
		   namespace != Namespace.NONE;
	} else if (includedNamespaces != null) {
	    Namespace namespace = name.namespace;

	    int i;
	    // Linear scan by reference; an empty list admits no name.
	    for (i = 0; i < includedNamespaces.length; ++i) {
		if (namespace == includedNamespaces[i]) {
		    return true;
		}
	    }
	    return false;
	} else {
	    // Both fields are null, so any namespace matches.
	    return true;
	}
    }

    public int hashCode()
    {
	// The XOR of identity hashes ignores element order, in line with equals comparing lists
	// without regard to order; the any form hashes to 0.
	if (excludedNamespace != null) {
	    return System.identityHashCode(excludedNamespace);
	} else if (includedNamespaces != null) {
	    int value = 0;
	    int i;
	    for (i = 0; i < includedNamespaces.length; ++i) {
		value ^= System.identityHashCode(includedNamespaces[i]);
	    }
	    return value;
	} else {
	    return 0;
	}
    }

    public boolean equals(Object obj)
    {
	if (obj == null || (obj instanceof NameWildcard) == false) {
	    return false;
	}

	NameWildcard other = (NameWildcard)obj;
	
	if (excludedNamespace != null) {
	    // Only the excluded namespace is compared, by reference.
	    return other.excludedNamespace == excludedNamespace;
	} else if (includedNamespaces != null) {
	    if (other.includedNamespaces == null || 
		other.includedNamespaces.length != includedNamespaces.length) {
		return false;
	    }

	    int length = includedNamespaces.length;
	    int i;
	    int j;

	    // Each entry of this list must appear somewhere in the other list, which has the same
	    // length; for example [A,B] equals [B,A].
	    for (i = 0; i < length; ++i) {
		Namespace namespace = includedNamespaces[i];
		
		boolean found = false;
		for (j = 0; j < length; ++j) {
		    if (other.includedNamespaces[j] == namespace) {
			found = true;
			break;
		    }
		}
		if (!found) {
		    return false;
		}
	    }
	    return true;
	} else {
	    // This is the any form, so the other wildcard must be too.
	    return other.excludedNamespace == null && 
		   other.includedNamespaces == null;
	}
    }

    public NameWildcard union(NameWildcard other)
    {
	// Returns a wildcard that admits every name either operand admits, or null when no form here
	// can express the result; equal operands return this, and any any-form operand gives ANY.
	if (equals(other)) {
	    return this;
	} else {
	    if ((excludedNamespace == null && includedNamespaces == null) ||
		(other.excludedNamespace == null && 
		 other.includedNamespaces == null)) {
		return ANY;
	    }

	    if (includedNamespaces != null && other.includedNamespaces != null){
		// Worked example: [A,B] with [B,C] allocates 4 slots, copies A and B (count 2), appends C
		// (count 3), then trims the array to [A,B,C].
		Namespace[] list = new Namespace[includedNamespaces.length +
						 other.includedNamespaces.length];

		int count = includedNamespaces.length;
		System.arraycopy(includedNamespaces, 0, list, 0, count);

		int i;
		int j;

		for (i = 0; i < other.includedNamespaces.length; ++i) {
		    Namespace namespace = other.includedNamespaces[i];

		    boolean found = false;
		    for (j = 0; j < includedNamespaces.length; ++j) {
			if (namespace == includedNamespaces[j]) {
			    found = true;
			    break;
			}
		    }
		    if (!found) {
			list[count++] = namespace;
		    }
		}

		if (count != list.length) {
		    Namespace[] tmp = new Namespace[count];
		    System.arraycopy(list, 0, tmp, 0, count);
		    list = tmp;
		}

		return new NameWildcard(list);
	    } else if (excludedNamespace != null && 
		       other.excludedNamespace != null) {

		// Unequal exclusions each admit the other's excluded namespace, so together they reject
		// only no-namespace.
		return NAMESPACE_NOT_NONE;
	    } else if ((excludedNamespace != null && 
			other.includedNamespaces != null) ||
		       (includedNamespaces != null && 
			other.excludedNamespace != null)) {
		NameWildcard excluded;
		NameWildcard included;

		if (excludedNamespace != null) {
		    excluded = this;
		    included = other;
		} else {
		    excluded = other;
		    included = this;
		}

		// When the excluded namespace X is a real namespace, the result depends on whether the
		// list supplies X and no-namespace: not-X with [X, NONE] gives ANY, with [X] gives
		// NAMESPACE_NOT_NONE, with [NONE] gives null, and with [Y] gives the exclusion unchanged.
		if (excluded.excludedNamespace != Namespace.NONE) {
		    boolean found = false;
		    boolean none = false;

		    int i;
		    for (i = 0; i < included.includedNamespaces.length; ++i) {
			Namespace namespace = included.includedNamespaces[i];

			if (excluded.excludedNamespace == namespace) {
			    found = true;
			} else if (Namespace.NONE == namespace) {
			    none = true;
			}
		    }

		    if (found) {
			if (none) {
			    return ANY;
			} else {
			    return NAMESPACE_NOT_NONE;
			}
		    } else {
			if (none) {
			    return null;
			} else {
			    return excluded;
			}
		    }
		} else {
		    // The exclusion already admits every real namespace, so the only question is whether
		    // the list adds no-namespace.
		    boolean found = false;

		    int i;
		    for (i = 0; i < included.includedNamespaces.length; ++i) {
			if (Namespace.NONE == included.includedNamespaces[i]) {
			    found = true;
			    break;
			}
		    }

		    if (found) {
			return ANY;
		    } else {
			return NAMESPACE_NOT_NONE;
		    }
		}
	    } else {
		return null;
	    }
	}
    }
    
    public NameWildcard intersection(NameWildcard other)
    {
	// Returns a wildcard that admits only names both operands admit, or null for the remaining
	// combinations; equal operands return this, and an any-form operand yields the other operand.
	if (equals(other)) {
	    return this;
	} else {
	    if (excludedNamespace == null && includedNamespaces == null) {
		return other;
	    } else if (other.excludedNamespace == null && 
		       other.includedNamespaces == null) {
		return this;
	    }

	    if ((excludedNamespace != null && other.includedNamespaces != null)|| 
		(includedNamespaces != null && other.excludedNamespace != null)){

		NameWildcard excluded;
		NameWildcard included;

		if (excludedNamespace != null) {
		    excluded = this;
		    included = other;
		} else {
		    excluded = other;
		    included = this;
		}

		int count = 0;
		Namespace namespaces[] = new Namespace[included.includedNamespaces.length];

		int i;
		for (i = 0; i < included.includedNamespaces.length; ++i) {
		    Namespace namespace = included.includedNamespaces[i];

		    // Keeps the list entries the exclusion admits; for example not-A with [A, B, NONE]
		    // gives [B].
		    if (namespace != excluded.excludedNamespace && 
			namespace != Namespace.NONE) {
			namespaces[count++] = namespace;
		    }
		}

		if (count != namespaces.length) {
		    Namespace[] tmp = new Namespace[count];
		    System.arraycopy(namespaces, 0, tmp, 0, count);
		    namespaces = tmp;
		}

		return new NameWildcard(namespaces);
	    } else if (includedNamespaces != null && 
		       other.includedNamespaces != null) {

		// The result cannot be longer than the shorter list; entries keep the other list's order,
		// so [A,B,C] with [C,A] gives [C,A], and the array is trimmed when fewer entries match.
		Namespace namespaces[] = 
		    new Namespace[Math.min(includedNamespaces.length, 
					   other.includedNamespaces.length)];

		int count = 0;

		int i;
		int j;

		for (i = 0; i < other.includedNamespaces.length; ++i) {
		    Namespace namespace = other.includedNamespaces[i];

		    boolean found = false;
		    for (j = 0; j < includedNamespaces.length; ++j) {
			if (namespace == includedNamespaces[j]) {
			    found = true;
			    break;
			}
		    }
		    if (found) {
			namespaces[count++] = namespace;
		    }
		}

		if (count != namespaces.length) {
		    Namespace[] tmp = new Namespace[count];
		    System.arraycopy(namespaces, 0, tmp, 0, count);
		    namespaces = tmp;
		}

		return new NameWildcard(namespaces);
	    } else if (excludedNamespace != null &&
		       excludedNamespace != Namespace.NONE &&
		       other.excludedNamespace == Namespace.NONE) {

		// not-X already rejects no-namespace, so against NAMESPACE_NOT_NONE it is itself the
		// intersection.
		return this;
	    } else if (other.excludedNamespace != null &&
		       other.excludedNamespace != Namespace.NONE &&
		       excludedNamespace == Namespace.NONE) {

		return other;
	    } else {
		// Intersection is empty.
		return null;
	    }
	}
    }

    public boolean isSubsetOf(NameWildcard other)
    {
	// Every wildcard is a subset of the any form.
	if (other.excludedNamespace == null && other.includedNamespaces == null) {
	    return true;
	} else if (excludedNamespace != null && 
		   (excludedNamespace == other.excludedNamespace ||
		    other.excludedNamespace == Namespace.NONE)) {
	    // An exclusion fits inside the same exclusion, or inside NAMESPACE_NOT_NONE, which every
	    // exclusion narrows.
	    return true;
	} else if (includedNamespaces != null) {
	    if (other.includedNamespaces != null) {
		int i;
		int j;
		// List inside list: each entry must appear in the other list.
		for (i = 0; i < includedNamespaces.length; ++i) {
		    Namespace namespace = includedNamespaces[i];
		    
		    boolean found = false;
		    for (j = 0; j < other.includedNamespaces.length; ++j) {
			if (namespace == other.includedNamespaces[j]) {
			    found = true;
			    break;
			}
		    }
		    if (!found) {
			return false;
		    }		    
		}
		return true;
	    } else {
		int i;
		// List inside exclusion: no entry may be the excluded namespace or no-namespace.
		for (i = 0; i < includedNamespaces.length; ++i) {
		    Namespace namespace = includedNamespaces[i];

		    if (other.excludedNamespace == namespace || 
			Namespace.NONE == namespace) {
			return false;
		    }
		}
		return true;
	    }
	} else {
	    // The any form against a narrower wildcard, an exclusion against a list, and an exclusion
	    // against a different real exclusion are not subsets.
	    return false;
	}
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Implementation of NameClass.
    //
    ///////////////////////////////////////////////////////////////////////
    
    public boolean containsName(Name name)
    {
	return match(name);
    }

    public boolean containsAnyName()
    {
	// Only the form with both fields null reports that it admits every name.
	return excludedNamespace == null && includedNamespaces == null;
    }
}
