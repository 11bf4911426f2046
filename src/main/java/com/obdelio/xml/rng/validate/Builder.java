/*
 * Builds group, interleave, choice and oneOrMore patterns. It first applies shortcuts with the
 * empty and notAllowed singletons. Whatever remains is interned: each kind has a HashMap and a
 * reusable probe whose fields are filled in before the lookup, and a new pattern is stored only on
 * a miss. Equal requests therefore return the same instance. The probes and the choices map are
 * shared scratch fields, so calls on one Builder must not overlap.
 */
package com.obdelio.xml.rng.validate;

import java.util.HashMap;
import java.util.IdentityHashMap;

final class Builder
{
    public Pattern makeGroup(Pattern p1, Pattern p2)
    {
        // Empty is the identity for group. notAllowed absorbs the whole group, so grouping
        // anything with notAllowed gives notAllowed.
        if (p1 == EmptyPattern.INSTANCE)
            return p2;

        if (p2 == EmptyPattern.INSTANCE)
            return p1;

        if (p1 == NotAllowedPattern.INSTANCE ||
            p2 == NotAllowedPattern.INSTANCE)
            return NotAllowedPattern.INSTANCE;

        groupProbe.pattern1 = p1;
        groupProbe.pattern2 = p2;

        // The probe is used only for the lookup. On a miss a fresh GroupPattern is stored, so the
        // next call can refill the probe without disturbing the map.
        GroupPattern result = (GroupPattern) groupPatterns.get(groupProbe);
        if (result == null) {
            result = new GroupPattern(p1, p2);
            groupPatterns.put(result, result);
        }

        return result;
    }

    public Pattern makeInterleave(Pattern p1, Pattern p2)
    {
        // Interleave uses the same shortcuts as group: empty drops out and notAllowed absorbs.
        if (p1 == EmptyPattern.INSTANCE)
            return p2;

        if (p2 == EmptyPattern.INSTANCE)
            return p1;

        if (p1 == NotAllowedPattern.INSTANCE ||
            p2 == NotAllowedPattern.INSTANCE)
            return NotAllowedPattern.INSTANCE;

        interleaveProbe.pattern1 = p1;
        interleaveProbe.pattern2 = p2;

        InterleavePattern result =
            (InterleavePattern) interleavePatterns.get(interleaveProbe);
        if (result == null) {
            result = new InterleavePattern(p1, p2);
            interleavePatterns.put(result, result);
        }

        return result;
    }

    public Pattern makeChoice(Pattern p1, Pattern p2)
    {
	// A choice between identical patterns is that pattern. notAllowed is the identity for choice.
	if (p1 == p2)
	    return p1;

        if (p1 == NotAllowedPattern.INSTANCE)
            return p2;

        if (p2 == NotAllowedPattern.INSTANCE)
            return p1;

	// If only one side is a choice and it already holds the other side as a leaf, the choice is
	// returned unchanged; a|b with b gives a|b.
	if (!(p1 instanceof ChoicePattern)) {
	    if (containsChoice(p2, p1)) {
		return p2;
            }
        } else if (!(p2 instanceof ChoicePattern)) {
	    if (containsChoice(p1, p2)) {
		return p1;
            }
        } else {
            // When both sides are choices, the leaves of p1 are collected and any duplicates are
            // pruned from p2. The map is then cleared for the next call. For example, a|b with b|c
            // reduces p2 to c and gives (a|b)|c.
            collectChoices(p1, choices);
            p2 = removeRedundantChoices(choices, p2);
            choices.clear();
	}

	// Empty adds nothing to a side that is already nullable, because that side accepts empty
	// content on its own.
	if (p1 == EmptyPattern.INSTANCE && p2.nullable)
            return p2;

	if (p2 == EmptyPattern.INSTANCE && p1.nullable)
            return p1;

        return doMakeChoice(p1, p2);
    }

    private static boolean containsChoice(Pattern p, Pattern ref)
    {
        // Walks the choice tree and compares its leaves with ref by identity.
        if (p instanceof ChoicePattern) {
            ChoicePattern choice = (ChoicePattern) p;
            return containsChoice(choice.pattern1, ref) ||
                containsChoice(choice.pattern2, ref);
        } else
            return p == ref;
    }

    private static void collectChoices(Pattern p, IdentityHashMap choices)
    {
        if (p instanceof ChoicePattern) {
            ChoicePattern choice = (ChoicePattern) p;
            collectChoices(choice.pattern1, choices);
            collectChoices(choice.pattern2, choices);
        } else
	    choices.put(p, p);
    }

    private Pattern removeRedundantChoices(IdentityHashMap choices,
                                           Pattern p)
    {
        // Rebuilds the choice tree of p2 bottom-up. The original node is kept when neither branch
        // changed, and a branch that became notAllowed is dropped in favour of its sibling.
        if (p instanceof ChoicePattern) {
            ChoicePattern choice = (ChoicePattern) p;

            Pattern np1 = removeRedundantChoices(choices, choice.pattern1);
            Pattern np2 = removeRedundantChoices(choices, choice.pattern2);
            Pattern result;

            if (np1 == choice.pattern1 && np2 == choice.pattern2)
                result = p;
            else if (np1 == NotAllowedPattern.INSTANCE)
                result = np2;
            else if (np2 == NotAllowedPattern.INSTANCE)
                result = np1;
            else
                result = doMakeChoice(np1, np2);

            return result;
        } else {
	    // A leaf already present on the other side becomes notAllowed, which tells the parent to
	    // prune it.
	    if (choices.containsKey(p))
                return NotAllowedPattern.INSTANCE;
	    else
                return p;
        }
    }

    /**
     * Interns the choice without applying any shortcuts.
     */
    private Pattern doMakeChoice(Pattern p1, Pattern p2)
    {
        choiceProbe.pattern1 = p1;
        choiceProbe.pattern2 = p2;

        ChoicePattern result = (ChoicePattern) choicePatterns.get(choiceProbe);
        if (result == null) {
            result = new ChoicePattern(p1, p2);
            choicePatterns.put(result, result);
        }

        return result;
    }

    public Pattern makeOneOrMore(Pattern p)
    {
        // These inputs are returned unchanged, since repeating them one or more times matches the
        // same content, and a oneOrMore is never nested in another oneOrMore.
        if (p == EmptyPattern.INSTANCE ||
            p == TextPattern.INSTANCE ||
            p == NotAllowedPattern.INSTANCE ||
            p instanceof OneOrMorePattern)
            return p;

        oneOrMoreProbe.pattern = p;

        OneOrMorePattern result = 
            (OneOrMorePattern) oneOrMorePatterns.get(oneOrMoreProbe);
        if (result == null) {
            result = new OneOrMorePattern(p);
            oneOrMorePatterns.put(result, result);
        }

        return result;
    }

    // "private" hereafter

    HashMap groupPatterns = new HashMap();
    HashMap interleavePatterns = new HashMap();
    HashMap choicePatterns = new HashMap();
    HashMap oneOrMorePatterns = new HashMap();

    /**
     * One probe per pattern kind, overwritten on every lookup and never stored in a map.
     */
    GroupPattern groupProbe = new GroupPattern();
    InterleavePattern interleaveProbe = new InterleavePattern();
    ChoicePattern choiceProbe = new ChoicePattern();
    OneOrMorePattern oneOrMoreProbe = new OneOrMorePattern();

    /**
     * Identity-keyed set of leaves from p1, used within a single makeChoice call and empty between
     * calls.
     */
    IdentityHashMap choices = new IdentityHashMap(); // makeChoice
}
