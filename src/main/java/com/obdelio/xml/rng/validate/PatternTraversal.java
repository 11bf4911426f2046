/*
 * Walks a pattern graph depth first, calling the handler method for each pattern's kind before
 * descending into its children. Each handler result is checked at once: null keeps walking, the
 * sentinel prunes one subtree, and anything else unwinds every pending level and becomes the
 * return value of traverse. Element fields are recorded in an identity map shared by the whole
 * walk, so each is handed to the handler at most once. HandlerBase returns null for every kind, so
 * a subclass overrides only what it needs.
 */
package com.obdelio.xml.rng.validate;

import java.util.IdentityHashMap;

final class PatternTraversal {
    /**
     * Sentinel matched with ==, so only this exact object prunes a subtree.
     */
    public static final Object LEAVE_PATTERN = new Object();

    /**
     * One callback per pattern kind, each called before that pattern's children are visited.
     */
    public interface Handler {
	Object choicePattern(ChoicePattern p);

	Object groupPattern(GroupPattern p);

	Object interleavePattern(InterleavePattern p);

	Object oneOrMorePattern(OneOrMorePattern p);

	Object elementField(ElementField p);

	Object attributeField(AttributeField p);

	Object textPattern(TextPattern p);

	Object emptyPattern(EmptyPattern p);

	Object dataPattern(DataPattern p);

	Object valuePattern(ValuePattern p);

	Object listPattern(ListPattern p);

	Object dataExceptPattern(DataExceptPattern p);

	Object notAllowedPattern(NotAllowedPattern p);
    }

    /**
     * Its null results mean a subclass that overrides nothing walks the whole graph and returns
     * null.
     */
    public static class HandlerBase implements Handler {
	public Object choicePattern(ChoicePattern p)
	{
	    return null;
	}

	public Object groupPattern(GroupPattern p)
	{
	    return null;
	}

	public Object interleavePattern(InterleavePattern p)
	{
	    return null;
	}

	public Object oneOrMorePattern(OneOrMorePattern p)
	{
	    return null;
	}

	public Object elementField(ElementField p)
	{
	    return null;
	}

	public Object attributeField(AttributeField p)
	{
	    return null;
	}

	public Object textPattern(TextPattern p)
	{
	    return null;
	}

	public Object emptyPattern(EmptyPattern p)
	{
	    return null;
	}

	public Object dataPattern(DataPattern p)
	{
	    return null;
	}

	public Object valuePattern(ValuePattern p)
	{
	    return null;
	}

	public Object listPattern(ListPattern p)
	{
	    return null;
	}

	public Object dataExceptPattern(DataExceptPattern p)
	{
	    return null;
	}

	public Object notAllowedPattern(NotAllowedPattern p)
	{
	    return null;
	}
    }

    public static Object traverse(Pattern p, Handler handler)
    {
	// A fresh map per call means element fields seen in one traversal are visited again by the
	// next.
	return doTraverse(p, handler, new IdentityHashMap());
    }

    // A handler returning LEAVE_PATTERN skips the children of that pattern;
    // any other non-null value stops the traversal and is returned.
    private static Object doTraverse(Pattern p, Handler handler, 
	IdentityHashMap elementFields)
    {
Object o;

	if( p instanceof ChoicePattern ) {
	    ChoicePattern cp = (ChoicePattern) p;

	    o = handler.choicePattern(cp);
	    if( o == LEAVE_PATTERN ) {
		return null;
	    }
	    if( o != null ) {
		return o;
	    }

	    // The first non-null result wins: for a choice of A and B where only B's handler returns
	    // "x", A yields null, B yields "x", and the choice returns "x" without further siblings.
	    o = doTraverse(cp.pattern1, handler, elementFields);
	    if( o != null ) {
		return o;
	    }

	    o = doTraverse(cp.pattern2, handler, elementFields);
	    if( o != null ) {
		return o;
	    }

	} else if( p instanceof GroupPattern ) {
	    GroupPattern gp = (GroupPattern) p;

	    o = handler.groupPattern(gp);
	    if( o == LEAVE_PATTERN ) {
		return null;
	    }
	    if( o != null ) {
		return o;
	    }

	    o = doTraverse(gp.pattern1, handler, elementFields);
	    if( o != null ) {
		return o;
	    }

	    o = doTraverse(gp.pattern2, handler, elementFields);
	    if( o != null ) {
		return o;
	    }

	} else if( p instanceof InterleavePattern ) {
	    InterleavePattern ip = (InterleavePattern) p;

	    o = handler.interleavePattern(ip);
	    if( o == LEAVE_PATTERN ) {
		return null;
	    }
	    if( o != null ) {
		return o;
	    }

	    o = doTraverse(ip.pattern1, handler, elementFields);
	    if( o != null ) {
		return o;
	    }

	    o = doTraverse(ip.pattern2, handler, elementFields);
	    if( o != null ) {
		return o;
	    }

	} else if( p instanceof OneOrMorePattern ) {
	    OneOrMorePattern omop = (OneOrMorePattern) p;

	    o = handler.oneOrMorePattern(omop);
	    if( o == LEAVE_PATTERN ) {
		return null;
	    }
	    if( o != null ) {
		return o;
	    }

	    // The child's result is returned as is; null tells the caller to go on with its next
	    // sibling.
	    return doTraverse(omop.pattern, handler, elementFields);

	} else if( p instanceof ElementField ) {
	    // Skipping an already-seen element field lets a grammar whose element refers to itself
	    // terminate.
	    if( elementFields.containsKey(p) ) {
		return null;
	    }
	    // Marked before the handler runs, so the field stays marked even when the handler prunes
	    // its children.
	    elementFields.put(p, p);

	    ElementField ef = (ElementField) p;

	    o = handler.elementField(ef);
	    if( o == LEAVE_PATTERN ) {
		return null;
	    }
	    if( o != null ) {
		return o;
	    }

	    return doTraverse(ef.pattern, handler, elementFields);

	} else if( p instanceof AttributeField ) {
	    AttributeField af = (AttributeField) p;

	    o = handler.attributeField(af);
	    if( o == LEAVE_PATTERN ) {
		return null;
	    }
	    if( o != null ) {
		return o;
	    }

	    return doTraverse(af.pattern, handler, elementFields);

	} else if( p instanceof TextPattern ) {
	    // Leaf kinds have no children; any non-null result, the sentinel included, is passed up
	    // and ends the walk.
	    o = handler.textPattern((TextPattern) p);
	    if( o != null ) {
		return o;
	    }

	} else if( p instanceof EmptyPattern ) {
	    o = handler.emptyPattern((EmptyPattern) p);
	    if( o != null ) {
		return o;
	    }

	} else if( p instanceof DataPattern ) {
	    o = handler.dataPattern((DataPattern) p);
	    if( o != null ) {
		return o;
	    }

	} else if( p instanceof ValuePattern ) {
	    o = handler.valuePattern((ValuePattern) p);
	    if( o != null ) {
		return o;
	    }

	} else if( p instanceof ListPattern ) {
	    ListPattern lp = (ListPattern) p;

	    o = handler.listPattern(lp);
	    if( o == LEAVE_PATTERN ) {
		return null;
	    }
	    if( o != null ) {
		return o;
	    }

	    return doTraverse(lp.pattern, handler, elementFields);

	} else if( p instanceof DataExceptPattern ) {
	    DataExceptPattern dep = (DataExceptPattern) p;

	    o = handler.dataExceptPattern(dep);
	    if( o == LEAVE_PATTERN ) {
		return null;
	    }
	    if( o != null ) {
		return o;
	    }

	    return doTraverse(dep.pattern, handler, elementFields);

	} else if( p instanceof NotAllowedPattern ) {
	    o = handler.notAllowedPattern((NotAllowedPattern) p);
	    if( o != null ) {
		return o;
	    }
	}

	// Reached when nothing stopped the walk, or when p is null or of no listed kind, so the caller
	// keeps going.
	return null;
    }
}
