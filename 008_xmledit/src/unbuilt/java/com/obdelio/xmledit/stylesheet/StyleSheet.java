/*
 * Holds a style sheet's rules, media lists and namespace prefixes, and finds which rules apply to
 * an element, its before/after pseudo-elements, the comments and processing instructions inside
 * it, or its attributes. Rules are first collected in a building state keyed by selector. The
 * first getRules or findRules call compiles them into an array sorted by specificity and then
 * insertion order, plus indexes keyed by the first test of each selector. Adding a rule after that
 * returns the sheet to the building state and drops the indexes. findRules merges the index
 * entries for one element name into six rule lists, one per pseudo-element, and caches them. The
 * findStyleSpec overloads walk one of those lists, match each selector against the element and put
 * each matching spec into the caller's StyleSpec in list order.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A style sheet.
 */
public final class StyleSheet implements StyleSpecs, NamespacePrefixMap
{
    /** The pseudo-element "#comment". */
    public static final int COMMENT = 3;

    /** The pseudo-element "#pi". */
    public static final int PI = 4;

    /** The pseudo-element "#attribute". */
    public static final int ATTRIBUTE = 5;

    /** Mask bit of the pseudo-element "#comment". */
    public static final int COMMENT_MASK = 0x8;

    /** Mask bit of the pseudo-element "#pi". */
    public static final int PI_MASK = 0x10;

    /** Mask bit of the pseudo-element "#attribute". */
    public static final int ATTRIBUTE_MASK = 0x20;

    private URL url = null;

    private String[] defaultMedia = null;

    /**
     * Stays null until the first non-empty addOtherMedia call, then only grows and holds no
     * duplicates.
     */
    private String[] otherMedia = null;

    /**
     * One namespace per prefix; adding a prefix again replaces its earlier namespace.
     */
    private HashMap prefixToNS = new HashMap(); // prefix =>Namespace
    /**
     * Inverse of prefixToNS; null means it must be rebuilt before use.
     */
    private HashMap nsToPrefixes = null; // Namespace => String[] prefixes
    private String[] extensionInfo = null;

    /**
     * Never reset, so ids keep increasing across recompilations and record the order in which each
     * selector was first added.
     */
    private int nextRuleId = 0;
    /**
     * Non-null only in the building state; sortRules sets it to null and addRules() rebuilds it.
     */
    private HashMap ruleSet = new HashMap();
    /**
     * Null in the building state; once compiled it holds every rule sorted by ruleCompare.
     */
    private Rule[] rules = null;

    /**
     * Each value is a Rule[6][] indexed by pseudo-element (0 none, 1 before, 2 after, then
     * COMMENT, PI, ATTRIBUTE), and each inner array is sorted.
     */
    private HashMap nameToRules = null;
    /**
     * Holds rules whose first test is "*|name", keyed by the local part alone so they match that
     * name in any namespace.
     */
    private HashMap localPartToRules = null;
    private HashMap namespaceToRules = null;
    /**
     * Rules that cannot be indexed by name or namespace, so findRules adds them for every element;
     * null when there are none.
     */
    private Rule[][] fallbackRules = null;

    // Cache of the rules found for each element name.
    private HashMap elementNameToRules = null;

    /**
     * Sets the URL of this style-sheet.
     */
    public void setURL(URL url)
    {
        this.url = url;
    }

    public URL getURL()
    {
        return url;
    }

    public void setDefaultMedia(String[] medium)
    {
        defaultMedia = medium;
    }

    /**
     * Returns the media this style-sheet defines rules for when invoked
     * in the context of the "default" media.
     */
    public String[] getDefaultMedia()
    {
        return defaultMedia;
    }

    public void addOtherMedia(String[] medium)
    {
        // A null or empty array leaves otherMedia unchanged, and may leave it null.
        if( medium == null || medium.length <= 0 )
            return;

        for(int i=0; i<medium.length; i++)
        {
            String m = medium[i];

            // Duplicates are skipped even within one call: with {"screen"} stored, adding
            // {"print","screen","print"} gives {"screen","print"}.
            if( otherMedia == null )
                otherMedia = new String[] { m };
            else if( !StringUtil.contains(otherMedia, m) )
                otherMedia = StringUtil.append(otherMedia, m);
        }
    }

    /**
     * Returns the media this style-sheet defines rules for when invoked
     * in the context of other media.
     */
    public String[] getOtherMedia()
    {
        return otherMedia;
    }

    public void addNamespacePrefix(String prefix, String uri)
    {
        addNamespacePrefix(prefix, Namespace.get(uri));
    }

    public void addNamespacePrefix(String prefix, Namespace namespace)
    {
        prefixToNS.put(prefix, namespace);
        // Any change to prefixes makes the cached inverse map stale.
        nsToPrefixes = null; // will recompute
    }

    /**
     * Returns all namespace prefixes defined for this style-sheet.
     *
     * @return never {@code null}
     */
    public PrefixEntry[] getAllNamespacePrefixes()
    {
        // Entries follow HashMap iteration order, which is unspecified.
        PrefixEntry[] result = new PrefixEntry[prefixToNS.size()];

        int n = 0;
        for(Iterator i=prefixToNS.keySet().iterator(); i.hasNext(); )
        {
            String prefix = (String) i.next();
            Namespace namespace = (Namespace) prefixToNS.get(prefix);

            result[n++] = new PrefixEntry(prefix, namespace);
        }

        return result;
    }

    /**
     * Converts {@code prefix} to the corresponding namespace &emdash;by
     * looking up this style-sheet's namespace prefixes.
     * <p>
     * Always returns {@link Namespace#XML Namespace.XML} when prefix is
     * "xml".
     *
     * @return {@code null} if {@code prefix} is undeclared
     */
    public Namespace prefixToNamespace(String prefix)
    {
        Namespace result = (Namespace) prefixToNS.get(prefix);
        // "xml" maps to Namespace.XML only when no explicit declaration for "xml" exists; a
        // declared mapping wins.
        if( result == null && "xml".equals(prefix) )
            result = Namespace.XML;

        return result;
    }

    /**
     * Converts {@code ns} to the corresponding prefixes &emdash;by
     * looking up this style-sheet's namespace prefixes.
     * <p>
     * Always returns {@link NamespaceToPrefixes#XML_PREFIXES
     * NamespaceToPrefixes.XML_PREFIXES} when namespace is "http://www.w3.org/XML/1998/namespace".
     *
     * @return {@code null} if no prefixes are mapped to {@code ns}
     */
    public String[] namespaceToPrefixes(Namespace ns)
    {
        // Rebuilt lazily only after addNamespacePrefix has cleared it.
        if( nsToPrefixes == null )
            nsToPrefixes = createInverseMap(prefixToNS);

        String[] result = (String[]) nsToPrefixes.get(ns);
        if( result == null && ns == Namespace.XML )
            result = NamespaceToPrefixes.XML_PREFIXES;

        return result;
    }

    /**
     * Groups prefixes by namespace: with "a" and "b" both mapped to N, N maps to a two-element
     * array whose order follows HashMap iteration.
     */
    private static final HashMap createInverseMap(HashMap prefixToNamespace)
    {
        HashMap nsToPrefixes = new HashMap();

        for(Iterator i=prefixToNamespace.keySet().iterator(); i.hasNext(); )
        {
            String prefix = (String) i.next();
            Namespace ns = (Namespace) prefixToNamespace.get(prefix);

            String[] prefixes = (String[]) nsToPrefixes.get(ns);
            if( prefixes == null )
                prefixes = new String[] { prefix };
            else
                prefixes = StringUtil.append(prefixes, prefix);

            nsToPrefixes.put(ns, prefixes);
        }

        return nsToPrefixes;
    }

    public void setExtensionInfo(String[] info)
    {
        extensionInfo = info;
    }

    public String[] getExtensionInfo()
    {
        return extensionInfo;
    }

    public void addRules(StyleSheet styleSheet)
    {
        // A null ruleSet means the sheet is compiled, so it must be switched back before a rule
        // can be stored.
        if( ruleSet == null )
            // Style-sheet already "compiled".
            addRules();

        // This local shadows the field; getRules compiles the other sheet if needed.
        Rule[] rules = styleSheet.getRules();
        for(int i=0; i<rules.length; i++)
        {
            Rule rule = rules[i];

            // The other sheet's rules are re-added in its sorted order, so here they get fresh ids
            // in that order.
            doAddRule(rule.getSelector(), rule.getStyleSpec());
        }
    }

    public void addRule(Selector selector, StyleSpec styleSpec)
    {
        if( ruleSet == null )
            // Style-sheet already "compiled".
            addRules();

        doAddRule(selector, styleSpec);
    }

    public void doAddRule(Selector selector, StyleSpec styleSpec)
    {
        // Rules are keyed by selector equality, so a repeated selector merges into the existing
        // rule instead of adding a new one.
        Rule rule = (Rule) ruleSet.get(selector);
        if( rule == null )
        {
            // The id is assigned only when a selector is first added; merging keeps the earlier id
            // and thus its place among rules of equal specificity.
            rule = new Rule(nextRuleId++, selector, styleSpec);
            ruleSet.put(selector, rule);
        }
        else
        {
            // Add new properties or override existing ones.
            rule.getStyleSpec().put(styleSpec);
        }
    }

    /**
     * Needs the compiled state, where rules is non-null; it keeps the existing Rule objects and
     * their ids.
     */
    private void addRules()
    {
        // Reconstruct ruleSet from rules[].
        ruleSet = new HashMap();
        for(int i=0; i<rules.length; i++)
        {
            Rule rule = rules[i];
            ruleSet.put(rule.getSelector(), rule);
        }

        // Effectively destroy structures used for optimized searches.
        rules = null;
        // Clearing the indexes and the per-name cache makes the next lookup recompile; otherwise
        // findRules would return lists without the new rules.
        nameToRules = null;
        localPartToRules = null;
        namespaceToRules = null;
        fallbackRules = null;
        elementNameToRules = null;
    }

    public Rule[] getRules()
    {
        // Compiles on first use, so every caller gets the sorted array.
        if( rules == null )
            sortRules();

        return rules;
    }

    private void sortRules()
    {
        rules = new Rule[ruleSet.size()];

        int i = 0;
        for(Iterator j=ruleSet.values().iterator(); j.hasNext(); )
            rules[i++] = (Rule) j.next();

        // Sorted by ascending specificity, then by id, so in each index list the later a rule is
        // put, the more it wins.
        Arrays.sort(rules, ruleCompare);

        ruleSet = null; // effectively switches to optimized search

        // One rule list per pseudo-element (6 kinds).
        HashMap nameToRuleArrays = new HashMap();
        HashMap localPartToRuleArrays = new HashMap();
        HashMap namespaceToRuleArrays = new HashMap();
        boolean needFallbackRules = false;
        // Lists for rules whose first test is neither a name test nor a namespace test, one per
        // pseudo-element.
        ArrayList[] fallbackRuleArrays = new ArrayList[6];

        for(i=0; i<6; i++)
            fallbackRuleArrays[i] = new ArrayList();

        for(i=0; i<rules.length; i++)
        {
            Rule rule = rules[i];
            Selector selector = rule.getSelector();

            // Key is either a Name, a String (local-part) or a Namespace.
            HashMap classToRuleArrays = null;
            Object key = null;

            // Selectors are grouped wrt the 1st test of their 1st matcher.
            Selector.Matcher m = selector.getMatchers()[0];

            // A first matcher with no tests cannot be indexed and goes to the fallback lists.
            if( m.tests.length > 0 )
            {
                Selector.Test test = m.tests[0];

                // Only test types 0 and 1 are indexed; any other type leaves classToRuleArrays
                // null and the rule falls back.
                switch( test.type )
                {
                    case 0: // name test

                        // Selector.ANY_NAMESPACE marks "*|name", which must match the local part
                        // in any namespace.
                        if( test.name.getNamespace() == Selector.ANY_NAMESPACE )
                        {
                            // Special treatment for "*|name".
                            classToRuleArrays = localPartToRuleArrays;
                            key = test.name.getLocalPart();
                        }
                        else
                        {
                            classToRuleArrays = nameToRuleArrays;
                            key = test.name;
                        }
                        
                        break;

                    case 1: // namespace test

                        classToRuleArrays = namespaceToRuleArrays;
                        key = test.name.getNamespace();

                        break;
                }
            }

            ArrayList[] pseudoArrays;

            if( classToRuleArrays != null )
            {
                // Six lists are created for a key when it is first seen.
                pseudoArrays = (ArrayList[]) classToRuleArrays.get(key);
                if( pseudoArrays == null )
                {
                    pseudoArrays = new ArrayList[6];

                    for(int j=0; j<6; j++)
                        pseudoArrays[j] = new ArrayList();
        
                    classToRuleArrays.put(key, pseudoArrays);
                }
            }
            else
            {
                pseudoArrays = fallbackRuleArrays;
                needFallbackRules = true;
            }

            // The pseudo-element number is the list index; a value outside these six cases is
            // stored in no list.
            switch( selector.getPseudoElement() )
            {
                case 0: // no pseudo-element
                    pseudoArrays[0].add(rule);
                    break;

                case 1: // before
                    pseudoArrays[1].add(rule);
                    break;

                case 2: // after
                    pseudoArrays[2].add(rule);
                    break;

                case COMMENT:
                    pseudoArrays[COMMENT].add(rule);
                    break;

                case PI:
                    pseudoArrays[PI].add(rule);
                    break;
                    
                case ATTRIBUTE:
                    pseudoArrays[ATTRIBUTE].add(rule);
                    break;
            }
        }

        nameToRules = new HashMap();
        localPartToRules = new HashMap();
        namespaceToRules = new HashMap();
        fallbackRules = null;
        // A fresh per-name cache, since cached results depend on these indexes.
        elementNameToRules = new HashMap();

        for(Iterator j=nameToRuleArrays.keySet().iterator(); j.hasNext(); )
        {
            Name name = (Name) j.next();
            ArrayList[] ruleArrays = (ArrayList[]) nameToRuleArrays.get(name);

            Rule[][] ruleSets = new Rule[6][];
            for(i=0; i<6; i++)
                ruleSets[i] = (Rule[]) ruleArrays[i].toArray(NO_RULES);
                
            nameToRules.put(name, ruleSets);
        }

        for(Iterator j=localPartToRuleArrays.keySet().iterator(); j.hasNext();)
        {
            String localPart = (String) j.next();
            ArrayList[] ruleArrays = (ArrayList[])
                localPartToRuleArrays.get(localPart);

            Rule[][] ruleSets = new Rule[6][];
            for(i=0; i<6; i++)
                ruleSets[i] = (Rule[]) ruleArrays[i].toArray(NO_RULES);
                
            localPartToRules.put(localPart, ruleSets);
        }

        for(Iterator j=namespaceToRuleArrays.keySet().iterator(); j.hasNext();)
        {
            Namespace namespace = (Namespace) j.next();
            ArrayList[] ruleArrays = (ArrayList[])
                namespaceToRuleArrays.get(namespace);

            Rule[][] ruleSets = new Rule[6][];
            for(i=0; i<6; i++)
                ruleSets[i] = (Rule[]) ruleArrays[i].toArray(NO_RULES);
                
            namespaceToRules.put(namespace, ruleSets);
        }

        // fallbackRules stays null when no rule fell back, and findRules checks for that.
        if( needFallbackRules )
        {
            fallbackRules = new Rule[6][];

            for(i=0; i<6; i++)
                fallbackRules[i] = (Rule[]) fallbackRuleArrays[i].toArray(NO_RULES);
        }
    }

    public Rule[][] findRules(Name name)
    {
        // Compiles lazily, so the indexes below are always built.
        if( rules == null )
            sortRules();

        // Results are cached per element name until rules are added again.
        Rule[][] result = (Rule[][])
            elementNameToRules.get(name);

        if( result != null )
            return result;

        // Up to four sources may apply: exact name, local part with any namespace, namespace, and
        // fallback.
        Rule[][] ruleSets1 = (Rule[][]) nameToRules.get(name);
        Rule[][] ruleSets2 = (Rule[][]) localPartToRules.get(name.getLocalPart());
        Rule[][] ruleSets3 = (Rule[][]) namespaceToRules.get(name.getNamespace());

        result = new Rule[6][];

        // Each pseudo-element list is merged on its own.
        for(int i=0; i<6; i++)
        {
            int nonEmptyRuleSets = 0;
            Rule[] singleRuleSet = null;

            int ruleCount = 0;
            int len;

            if( ruleSets1 != null && (len = ruleSets1[i].length) > 0 )
            {
                nonEmptyRuleSets++;
                singleRuleSet = ruleSets1[i];
                ruleCount += len;
            }

            if( ruleSets2 != null && (len = ruleSets2[i].length) > 0 )
            {
                nonEmptyRuleSets++;
                singleRuleSet = ruleSets2[i];
                ruleCount += len;
            }

            if( ruleSets3 != null && (len = ruleSets3[i].length) > 0 )
            {
                nonEmptyRuleSets++;
                singleRuleSet = ruleSets3[i];
                ruleCount += len;
            }

            if( fallbackRules != null && (len = fallbackRules[i].length) > 0 )
            {
                nonEmptyRuleSets++;
                singleRuleSet = fallbackRules[i];
                ruleCount += len;
            }
            
            // The count of non-empty sources decides whether an array can be reused or must be
            // merged.
            switch( nonEmptyRuleSets )
            {
                case 0:
                    result[i] = NO_RULES;
                    break;

                // Optimization: no need to recreate and sort a rule set.
                case 1:
                    // The index array itself is returned, so callers share it with the index.
                    result[i] = singleRuleSet;
                    break;

                default:
                {
                    // Each source is sorted, but their concatenation is not: with source 1 holding
                    // B(specificity 2, id 5) and source 3 holding A(1, id 0) and C(3, id 1), the
                    // copy is B,A,C and the sort gives A,B,C.
                    Rule[] ruleSet = new Rule[ruleCount];
                    int pos = 0;

                    if( ruleSets1 != null && (len = ruleSets1[i].length) > 0 )
                    {
                        System.arraycopy(ruleSets1[i], 0, ruleSet, pos, len);
                        pos += len;
                    }

                    if( ruleSets2 != null && (len = ruleSets2[i].length) > 0 )
                    {
                        System.arraycopy(ruleSets2[i], 0, ruleSet, pos, len);
                        pos += len;
                    }

                    if( ruleSets3 != null && (len = ruleSets3[i].length) > 0 )
                    {
                        System.arraycopy(ruleSets3[i], 0, ruleSet, pos, len);
                        pos += len;
                    }

                    if( fallbackRules != null && (len = fallbackRules[i].length) > 0 )
                    {
                        System.arraycopy(fallbackRules[i], 0, ruleSet, pos, len);
                        pos += len;
                    }

                    // Need to sort as, e.g., "name myns:myname" should be
                    // applied before "myns:*".
                    Arrays.sort(ruleSet, ruleCompare);
                    
                    result[i] = ruleSet;
                    break;
                }
            }
        }

        // Empty results are cached too, so a later lookup of the same name skips the merge.
        elementNameToRules.put(name, result);

        return result;
    }

    /**
     * Finds and appends the properties associated to the rules matching
     * {@code atElement} to {@code styleSpecs}.
     *
     * @return a mask of {@code 1 << pseudo-element} bits telling
     * which of atElement, atElement#before and atElement#after are
     * matched by a rule
     */
    public int findStyleSpec(Element atElement, StyleSpec[] styleSpecs)
    {
        Rule[][] ruleSets = findRules(atElement.getName());
        int result = 0;

        // Only the element itself and its before and after pseudo-elements are handled, matching
        // styleSpecs indexes 0 to 2.
        for(int i=0; i<=2; i++)
        {
            StyleSpec styleSpec = styleSpecs[i];
            // A null entry tells this method to skip that pseudo-element, and its bit stays clear.
            if( styleSpec == null )
                continue;
            
            Rule[] ruleSet = ruleSets[i];
            // Bit values are 1 for the element, 2 for before and 4 for after.
            int pseudoMask = 1 << i;

            for(int j=0; j<ruleSet.length; j++)
            {
                Rule rule = ruleSet[j];

                // Each selector is matched against the element itself; the rule's list already
                // fixes the pseudo-element.
                if( rule.getSelector().match(atElement) )
                {
                    styleSpec.put(rule.getStyleSpec());
                    result |= pseudoMask;
                }
            }

            switch( i )
            {
                // If atElement#before or atElement#after matches a
                // selector but no content property is defined, act as
                // if no such rule exists.

                case 1: // before
                case 2: // after
                    // For example, if the element matches a rule (bit 1) and a before rule lacks
                    // content, bit 2 is set then cleared, and the result is 1.
                    if( (result & pseudoMask) != 0 && styleSpec.content == null )
                        result &= ~pseudoMask;

                    break;
            }
        }

        return result;
    }

    /**
     * Finds and appends the properties associated to the rules matching
     * atComment to {@code styleSpec}.
     *
     * @return {@code true} if there is a rule matching
     * atComment#comment
     */
    public boolean findStyleSpec(Comment atComment, StyleSpec styleSpec)
    {
        // Comment rules are looked up and matched through the enclosing element, so a comment
        // without a parent element gets no style.
        Element atElement = atComment.getParentElement();
        if( atElement == null )
            return false;

        Rule[][] ruleSets = findRules(atElement.getName());
        boolean result = false;

        Rule[] ruleSet = ruleSets[COMMENT];

        for(int i=0; i<ruleSet.length; i++)
        {
            Rule rule = ruleSet[i];

            if( rule.getSelector().match(atElement) )
            {
                styleSpec.put(rule.getStyleSpec());
                result = true;
            }
        }

        return result;
    }

    /**
     * Finds and appends the properties associated to the rules matching
     * atProcessingInstruction to {@code styleSpec}.
     *
     * @return {@code true} if there is a rule matching
     * atProcessingInstruction#pi
     */
    public boolean findStyleSpec(ProcessingInstruction atPI, StyleSpec styleSpec)
    {
        // As for comments, the parent element's name selects the rules and the parent is what each
        // selector matches.
        Element atElement = atPI.getParentElement();
        if( atElement == null )
            return false;

        Rule[][] ruleSets = findRules(atElement.getName());
        boolean result = false;

        Rule[] ruleSet = ruleSets[PI];

        for(int i=0; i<ruleSet.length; i++)
        {
            Rule rule = ruleSet[i];
            Selector selector = rule.getSelector();

            // The first pass applies only rules without a target parameter, so every
            // target-specific rule is put later and takes precedence.
            if( selector.getPseudoElementParameter() == null &&
                selector.match(atElement) )
            {
                styleSpec.put(rule.getStyleSpec());
                result = true;
            }
        }

        // The second pass applies rules whose parameter equals this PI's target, in sorted order.
        String target = atPI.getTarget();
        for(int i=0; i<ruleSet.length; i++)
        {
            Rule rule = ruleSet[i];
            Selector selector = rule.getSelector();
            Object parameter = selector.getPseudoElementParameter();

            if( parameter != null &&
                parameter.equals(target) &&
                selector.match(atElement) )
            {
                styleSpec.put(rule.getStyleSpec());
                result = true;
            }
        }

        return result;
    }

    /**
     * Finds and appends the properties associated to the rules matching
     * the attribute atName of atElement to {@code styleSpec}.
     * Only parameterless rules are used if atName is {@code null}.
     *
     * @return {@code true} if there is a rule matching
     * the attribute
     */
    public boolean findStyleSpec(Element atElement, Name atName, StyleSpec styleSpec)
    {
        // Attribute rules live in the element's ATTRIBUTE list, matched against the element that
        // owns the attribute.
        Rule[][] ruleSets = findRules(atElement.getName());
        boolean result = false;

        Rule[] ruleSet = ruleSets[ATTRIBUTE];

        for(int i=0; i<ruleSet.length; i++)
        {
            Rule rule = ruleSet[i];
            Selector selector = rule.getSelector();

            if( selector.getPseudoElementParameter() == null &&
                selector.match(atElement) )
            {
                styleSpec.put(rule.getStyleSpec());
                result = true;
            }
        }

        // Rules with a parameter are considered only when an attribute name is given, and are put
        // after every parameterless rule.
        if( atName != null )
        {
            for(int i=0; i<ruleSet.length; i++)
            {
                Rule rule = ruleSet[i];
                Selector selector = rule.getSelector();

                // The parameter is compared with ==, so a rule applies only when it holds the same
                // Name object as atName.
                if( selector.getPseudoElementParameter() == atName &&
                    selector.match(atElement) )
                {
                    styleSpec.put(rule.getStyleSpec());
                    result = true;
                }
            }
        }

        return result;
    }

    // -----------------------------------------------------------------------
    // Miscellanea
    // -----------------------------------------------------------------------

    public static class RuleCompare implements Comparator
    {
        /**
         * Orders rules for both sorting steps: specificity first, then addition order.
         */
        public int compare(Object o1, Object o2)
        {
            Rule r1 = (Rule) o1;
            Rule r2 = (Rule) o2;

            int spec1 = r1.getSelector().getSpecificity();
            int spec2 = r2.getSelector().getSpecificity();

            // Equal specificity falls back to ids, so the rule added first sorts first and is
            // applied first.
            if( spec1 == spec2 )
                // Same specificity: order of addition.
                return r1.getId() - r2.getId();

            // A lower specificity sorts earlier, so more specific rules are put later.
            return spec1 - spec2;
        }
    }

    /**
     * Shared by sortRules and findRules.
     */
    public static RuleCompare ruleCompare = new RuleCompare();

    /**
     * A shared empty result, also used as the type argument for toArray.
     */
    private static final Rule[] NO_RULES = new Rule[0];
}
