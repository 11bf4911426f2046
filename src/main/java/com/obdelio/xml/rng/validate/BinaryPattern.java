package com.obdelio.xml.rng.validate;

import java.util.IdentityHashMap;

/**
 * This class captures the things that are common to binary patterns.
 * It uses structural equality rather than identity equality to see
 * if two Binary patterns represent the same pattern. This is
 * not formally correct but works ok in practice and avoids the need
 * for fixups once patterns are constructed. It relies on the property
 * the if p1 == p2 and q1 == q2, then op(p1, q1) == op(p2, q2) where
 * op is a binary pattern constructor. The property will be satisfied
 * here because all construction of patterns is done via the Builder
 * class and the binary pattern constructors are never called directly.
 * The Builder does not allocate patterns equivalent to EmptyPattern
 * and NotAllowedPattern.
 */
abstract class BinaryPattern extends Pattern
{
    public Pattern pattern1;
    public Pattern pattern2;

    /**
     * The children are kept as given; their identity is what hashCode and the subclass equals
     * compare.
     */
    protected BinaryPattern(Pattern pattern1, Pattern pattern2,
                            boolean nullable)
    {
        super(nullable);

        this.pattern1 = pattern1;
        this.pattern2 = pattern2;
    }

    /**
     * Identity hashes of the children agree with subclass equals, which compares children with ==.
     */
    public int hashCode()
    {
        return
	    System.identityHashCode(pattern1) ^
	    System.identityHashCode(pattern2);
    }

    protected int scan(PatternStack path, IdentityHashMap attributeFieldToRequired, 
		       IdentityHashMap childElementFields)
    {
	// This pattern stays on the path while its children are scanned, so they can see it as an
	// ancestor, e.g. AttributeField.scan looking for a choice.
	path.push(this);

	int result1 = pattern1.scan(path, attributeFieldToRequired, childElementFields);
        int result2 = pattern2.scan(path, attributeFieldToRequired, childElementFields);

	path.pop();

        // For example (1,0) gives 1, (1,3) gives 5, and (2,3) gives 3.
        if (result1 == 1)
            return (result2 <= 1) ? 1 : 5;
        else if (result2 == 1)
            return (result1 <= 1) ? 1 : 5;
        else
            return Math.max(result1, result2);
    }

    protected AttributeField findAttributeField()
    {
	AttributeField field = pattern1.findAttributeField();
	if (field == null) 
	    field = pattern2.findAttributeField();
	return field;
    }

    protected Pattern findDataPattern()
    {
	Pattern pattern = pattern1.findDataPattern();
	if (pattern == null) 
	    pattern = pattern2.findDataPattern();
	return pattern;
    }

    protected int getComplexity(final boolean resolvePattern)
    {
	return 
	    pattern1.getComplexity(resolvePattern) + 
	    pattern2.getComplexity(resolvePattern);
    }

    /**
     * If pattern2 fails, the list is truncated back to its size before pattern1 added items.
     */
    protected boolean expand(int flags, ItemList list)
    {
	int size = list.size;
	if (!pattern1.expand(flags, list))
	    return false;
	if (!pattern2.expand(flags, list)) {
	    list.setSize(size);
	    return false;
	}
	return true;
    }

    protected BinaryPattern() // for Builder.java
    {
    }
}
