package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of a cascading stylesheet i.e. a CSS document. See also
 * {@link Selector} and {@link StyleSpec}.
 *
 * <p>StyleSheet implements also the {@link NamespacePrefixMap} interface.</p>
 */
public final class StyleSheet
    implements StyleSpecs, NamespacePrefixMap
{
    /**
     * Index of the "comment" style-type.
     */
    public static final int COMMENT = 3;

    /**
     * Index of the "pi" style-type.
     */
    public static final int PI = 4;

    /**
     * Index of the "attribute" style-type.
     */
    public static final int ATTRIBUTE = 5;    

    /**
     * Bit mask of the "comment" style-type.
     */
    public static final int COMMENT_MASK = 1 << COMMENT;

    /**
     * Bit mask of the "pi" style-type.
     */
    public static final int PI_MASK = 1 << PI;
    
    /**
     * Bit mask of the "attribute" style-type.
     */
    public static final int ATTRIBUTE_MASK = 1 << ATTRIBUTE;
    
    /**
     * Information about an extension.
     *
     * @see StyleSheet#putExtensionInfo(ExtensionInfo)
     * @see StyleSheet#getAllExtensionInfo()
     */
    public static final class ExtensionInfo
    {
        /**
         * Class name of the extension.
         */
        public String className;

        /**
         * Parameters of the extension.
         */
        public String[] parameters;

        /**
         * Constructs an information about an extension.
         *
         * @param className class name of the extension.
         * @param parameters parameters of the extension.
         */
        public ExtensionInfo(String className, String[] parameters)
        {
            // A null parameter list is normalized to an empty array so readers never need a null
            // check.
            if (parameters == null) {
                parameters = new String[0];
            }
            
            this.className = className;
            this.parameters = parameters;
        }
    }

    private URL url = null;

    private String[] defaultMedia =null;
    private String[] otherMedia = null;
    
    private HashMap<String,Namespace> prefixToNS = new HashMap<String,Namespace>();
    // Inverse prefixToNS.
    private IdentityHashMap<Namespace,String[]> nsToPrefixes = null;

    private ExtensionInfo[] extensionInfos = null; 

    // -----------------------------------------------------------------------
    
    private int nextRuleId = 0;
    
    private HashMap<Selector,Rule> ruleSet = new HashMap<Selector,Rule>();
    // Built by sortRules().
    private Rule[] rules = null;
    private IdentityHashMap<Name,Rule[][]> nameToRules = null;
    private HashMap<String,Rule[][]> localPartToRules = null;
    private IdentityHashMap<Namespace,Rule[][]> namespaceToRules = null;
    private Rule[][] fallbackRules = null;
    // Based on the above built by findRules().
    private IdentityHashMap<Name,Rule[][]> elementNameToRules = null;

    /**
     * Sets the URL of the style sheet.
     */
    public void setURL(URL url)
    {
        this.url = url;
    }

    /**
     * Returns the URL of the style sheet as set by {@link #setURL(URL)}.
     */
    public URL getURL()
    {
        return url;
    }

    /**
     * Sets the default media of the style sheet.
     */
    public void setDefaultMedia(String[] defaultMedia)
    {
        this.defaultMedia = defaultMedia;
    }

    /**
     * Returns the default media of the style sheet as set by {@link
     * #setDefaultMedia(String[])}.
     */
    public String[] getDefaultMedia()
    {
        return defaultMedia;
    }

    /**
     * Adds the given media to the list of "other" media of the style sheet.
     */
    public void addOtherMedia(String[] media)
    {
        if (media == null || media.length <= 0) {
            return;
        }
        
        for (int i = 0; i < media.length; ++i) {
            String medium = media[i];

            // Media are deduplicated by StringList.contains, and first-seen order is kept. An
            // empty or null input leaves otherMedia unchanged, possibly null.
            if (otherMedia == null) {
                otherMedia = new String[] {medium};
            } else {
                if (!StringList.contains(otherMedia, medium)) {
                    otherMedia = StringList.append(otherMedia, medium);
                }
            }
        }
    }

    /**
     * Returns the other media of the style sheet as set by {@link
     * #addOtherMedia(String[])}.
     */
    public String[] getOtherMedia()
    {
        return otherMedia;
    }
    
    /**
     * Adds a prefix to namespace mapping to this style sheet.
     */
    public void addNamespacePrefix(String prefix, String uri)
    {
        addNamespacePrefix(prefix, Namespace.get(uri));
    }

    /**
     * Adds a prefix to namespace mapping to this style sheet.
     */
    public void addNamespacePrefix(String prefix, Namespace namespace)
    {
        prefixToNS.put(prefix, namespace);
        // The inverse map is rebuilt lazily on the next lookup, so it never goes stale after a
        // mapping is added or replaced.
        nsToPrefixes = null;
    }

    /**
     * Returns all the prefix to namespace mappings declared in this style
     * sheet. The prefixes are given in no particular order.
     */
    public PrefixEntry[] getAllNamespacePrefixes()
    {
        // The returned order follows HashMap iteration, which is why no order is promised.
        PrefixEntry[] array = new PrefixEntry[prefixToNS.size()];
        int j = 0;

        for (String prefix : prefixToNS.keySet()) {
            Namespace namespace = prefixToNS.get(prefix);
            array[j++] = new PrefixEntry(prefix, namespace);
        }
        
        return array;
    }

    // -----------------------------------------------------------------------
    // Implementation of NamespacePrefixMap.

    @Override
    public Namespace prefixToNamespace(String prefix)
    {
        Namespace namespace = prefixToNS.get(prefix);
        // The xml prefix resolves even when the sheet does not declare it, but an explicit mapping
        // for xml takes precedence.
        if (namespace == null && "xml".equals(prefix)) {
            namespace = Namespace.XML;
        }
        return namespace;
    }

    @Override
    public String[] namespaceToPrefixes(Namespace namespace)
    {
        if (nsToPrefixes == null) {
            nsToPrefixes = createInverseMap(prefixToNS);
        }

        String[] prefixes = nsToPrefixes.get(namespace);
        // The XML namespace falls back to the shared prefix list only when the sheet maps no
        // prefix to it.
        if (prefixes == null && namespace == Namespace.XML) {
            prefixes = XML_PREFIXES;
        }
        
        return prefixes;
    }

    private static final IdentityHashMap<Namespace,String[]> createInverseMap(HashMap<String,Namespace> prefixToNS)
    {
        IdentityHashMap<Namespace,String[]>
            nsToPrefixes = new IdentityHashMap<Namespace,String[]>();
        
        for (String prefix : prefixToNS.keySet()) {
            Namespace namespace = prefixToNS.get(prefix);

            String[] prefixes = nsToPrefixes.get(namespace);
            // prefixes is never modified after being stored in nsToPrefixes.
            // => We can safely share it between several prefix to object
            // mappings.
            
            if (prefixes == null) {
                // Arrays stored in the map are replaced, never modified in place, so the same
                // array can be returned to several callers.
                prefixes = new String[] {prefix};
            } else {
                // Quite un-efficient (but easy) when many prefixes must be
                // appended.
                prefixes = StringList.append(prefixes, prefix);
            }

            nsToPrefixes.put(namespace, prefixes);
        }

        return nsToPrefixes;
    }

    // -----------------------------------------------------------------------

    /**
     * Registers a new extension info. If the extension info is already
     * defined, the new information replaces the old information.
     */
    public void putExtensionInfo(ExtensionInfo extensionInfo)
    {
        if (extensionInfos == null) {
            extensionInfos = new ExtensionInfo[] {extensionInfo};
        } else {
            int length = extensionInfos.length;

            for (int i = 0; i < length; ++i) {
                // Extensions are identified by class name. Re-registering one replaces it in place
                // and keeps its position. A null className in a stored entry would throw here.
                if (extensionInfos[i].className.equals(extensionInfo.className)) {
                    extensionInfos[i] = extensionInfo;
                    return;
                }
            }

            ExtensionInfo[] array = new ExtensionInfo[length + 1];
            System.arraycopy(extensionInfos, 0, array, 0, length);
            array[length] = extensionInfo;
            extensionInfos = array;
        }
    }

    /**
     * @see #putExtensionInfo(ExtensionInfo)
     */
    public ExtensionInfo[] getAllExtensionInfo()
    {
        return extensionInfos;
    }
    
    // -----------------------------------------------------------------------

    public void addRules(StyleSheet other)
    {
        // A null ruleSet means sortRules() already ran. The set must be rebuilt from rules before
        // adding, and the cached lookup tables must be dropped so the new rule is seen.
        if (ruleSet == null) {
            createRuleSet();
        }

        Rule[] rules = other.getRules();
        for (int i = 0; i < rules.length; ++i) {
            Rule rule = rules[i];
            // The style spec is copied because merging into an existing rule mutates its
            // StyleSpec. Sharing the spec would let this sheet change the other sheet's rules.
            doAddRule(rule.getSelector(),
                            rule.getStyleSpec().copy());
        }
    }

    public void addRule(Selector selector, StyleSpec styleSpec)
    {
        if (ruleSet == null) {
            createRuleSet();
        }
        
        doAddRule(selector, styleSpec);
    }
    
    /**
     * This method assumes ruleSet is not null. Callers outside addRule/addRules must make sure
     * sortRules() has not run since the last add, or this line throws a NullPointerException.
     */
    public void doAddRule(Selector selector, StyleSpec styleSpec)
    {
        Rule rule = ruleSet.get(selector);

        if (rule == null) {
            rule = new Rule(nextRuleId++, selector, styleSpec);
            ruleSet.put(selector, rule);
        } else {
            // Merge into the existing rule's styleSpec and renumber it.
            rule.getStyleSpec().put(styleSpec);
            // Giving the merged rule a fresh, higher id makes it rank as if it had been declared
            // at this point. This matches CSS, where a repeated selector takes effect at its last
            // position.
            rule.setId(nextRuleId++);
        }
    }

    private void createRuleSet()
    {
        ruleSet = new HashMap<Selector,Rule>();
        
        // ruleSet was null => sortRules() was invoked and rules is not null.
        for (int i = 0; i < rules.length; ++i) {
            Rule rule = rules[i];
            ruleSet.put(rule.getSelector(), rule);
        }
        
        // Data structures built by sortRules(), now obsolete.
        rules = null;
        nameToRules = null;
        localPartToRules = null;
        namespaceToRules = null;
        fallbackRules = null;

        // Lookup-time data structures.
        elementNameToRules = null;
    }

    public Rule[] getRules()
    {
        // Calling getRules switches the sheet into sorted mode. The next addRule pays for
        // rebuilding the set and invalidating all indexes.
        if (rules == null) {
            sortRules();
        }

        return rules;
    }
    
    // -----------------------------------------------------------------------

    public static class RuleCompare
        implements Comparator<Rule>
    {
        @Override
        public int compare(Rule a, Rule b)
        {
            int as = a.getSelector().getSpecificity();
            int bs = b.getSelector().getSpecificity();
            
            if (as == bs) {
                // Ties in specificity fall back to the id, so a rule declared or merged later
                // wins. The subtraction cannot overflow because ids only count up from 0.
                return a.getId() - b.getId();
            } else {
                return as - bs;
            }
        }
    }

    public static RuleCompare ruleCompare = new RuleCompare();

    private static final Rule[] NO_RULES = new Rule[0];

    private void sortRules()
    {
        // Instantiate rules.
        
        rules = new Rule[ruleSet.size()];
        
        int i = 0;
        Iterator iter = ruleSet.values().iterator();
        while (iter.hasNext()) {
            rules[i++] = (Rule) iter.next();
        }
        
        // Sorting ascends by specificity, then by id, so later rules override earlier ones when
        // their style specs are put in order. Each bucket list below keeps this order because
        // rules are added while walking the sorted array.
        Arrays.sort(rules, ruleCompare);
        // Setting ruleSet to null marks the sorted form as current. From here on, adding a rule
        // goes through createRuleSet(), which rebuilds the set from rules and drops every derived
        // index.
        ruleSet = null;

        // Dispatch rules by category.
        // Each bucket has 6 lists, one per style-type: 0 = all,
        // 1 = before, 2 = after, 3 = comment, 4 = pi, 5 = attribute.

        IdentityHashMap<Name,List[]> nameToRules = new IdentityHashMap<Name,List[]>();
        HashMap<String,List[]> localPartToRules = new HashMap<String,List[]>();
        IdentityHashMap<Namespace,List[]> namespaceToRules = new IdentityHashMap<Namespace,List[]>();
        boolean hasFallbackRules = false;
        ArrayList[] fallbackRules = new ArrayList[6];
        for (int j = 0; j < 6; ++j) {
            fallbackRules[j] = new ArrayList();
        }

        for (int k = 0; k < rules.length; ++k) {
            Rule rule = rules[k];
            Selector selector = rule.getSelector();

            // Only the first test of the first Matcher is used to dispatch
            // rules.
            Selector.Matcher matcher = selector.getMatchers()[0];

            // First pass: select in which list our rule must be added.
            
            List[] bucket = null;
            if (matcher.tests.length > 0) {
                Selector.Test test = matcher.tests[0];
                
                switch (test.type) {
                  case ELEMENT_NAME_IS:
                    // A name with a real namespace is keyed by identity on the Name. A name that
                    // accepts any namespace is keyed by its local part only, so it is found for
                    // that local part in every namespace.
                    if (test.name.namespace != Namespace.ANY_NAMESPACE) {
                        bucket = (List[]) nameToRules.get(test.name);
                        if (bucket == null) {
                            bucket = new ArrayList[6];
                            for (int j = 0; j < 6; ++j) {
                                bucket[j] = new ArrayList();
                            }

                            nameToRules.put(test.name, bucket);
                        }
                    } else {
                        bucket = (List[]) localPartToRules.get(test.name.localPart);
                        if (bucket == null) {
                            bucket = new ArrayList[6];
                            for (int j = 0; j < 6; ++j) {
                                bucket[j] = new ArrayList();
                            }
                            localPartToRules.put(test.name.localPart,
                                                             bucket);
                        }
                    }
                    break;
                  case ELEMENT_NAMESPACE_IS:
                    bucket = (List[]) namespaceToRules.get(test.name.namespace);
                    if (bucket == null) {
                        bucket = new ArrayList[6];
                        for (int j = 0; j < 6; ++j) {
                            bucket[j] = new ArrayList();
                        }
                        namespaceToRules.put(test.name.namespace,
                                                         bucket);
                    }
                    break;
                  default:
                    // Rules whose leading test is not a name or namespace test, or that have no
                    // tests, go to the fallback bucket. They become candidates for every element.
                    bucket = fallbackRules;
                    hasFallbackRules = true;
                }
            } else {
                bucket = fallbackRules;
                hasFallbackRules = true;
            }
            
            // Second pass: for which CSS style-type our rule applies.

            Selector.PseudoElement pseudoElement =
                selector.getPseudoElement();

            if (pseudoElement == null) {
                bucket[0].add(rule);                
            } else {
                switch (pseudoElement) {
                case BEFORE:
                    bucket[1].add(rule);
                    break;
                case AFTER:
                    bucket[2].add(rule);
                    break;
                case COMMENT:
                    bucket[3].add(rule);
                    break;
                case PI:
                    bucket[4].add(rule);
                    break;
                case ATTRIBUTE:
                    bucket[5].add(rule);
                    break;
                // Pseudo-elements other than the five listed never enter any list, so no lookup
                // here returns them.
                default:
                    // can be ignored safely
                    break;
                }
            }
        }

        this.nameToRules = new IdentityHashMap<Name,Rule[][]>();
        this.localPartToRules = new HashMap<String,Rule[][]>();
        this.namespaceToRules = new IdentityHashMap<Namespace,Rule[][]>();
        this.fallbackRules = null;
        this.elementNameToRules = new IdentityHashMap<Name,Rule[][]>();
         
        for (Name name : nameToRules.keySet()) {
            List[] bucket = (List[]) nameToRules.get(name);

            // Each bucket is frozen into arrays indexed by style-type. Empty lists become the
            // shared NO_RULES, so lookups never see null inner arrays.
            Rule[][] styledRules = new Rule[6][];
            for (int j = 0; j < 6; ++j) {
                styledRules[j] = (Rule[]) bucket[j].toArray(NO_RULES);
            }

            this.nameToRules.put(name, styledRules);
        }

        for (String localPart : localPartToRules.keySet()) {
            List[] bucket = (List[]) localPartToRules.get(localPart);

            Rule[][] styledRules = new Rule[6][];
            for (int j = 0; j < 6; ++j) {
                styledRules[j] = (Rule[]) bucket[j].toArray(NO_RULES);
            }

            this.localPartToRules.put(localPart, styledRules);
        }

        for (Namespace namespace : namespaceToRules.keySet()) {
            List[] bucket = (List[]) namespaceToRules.get(namespace);

            Rule[][] styledRules = new Rule[6][];
            for (int j = 0; j < 6; ++j) {
                styledRules[j] = (Rule[]) bucket[j].toArray(NO_RULES);
            }

            this.namespaceToRules.put(namespace, styledRules);
        }

        // fallbackRules stays null when no rule fell back, which lets findRules skip that source
        // entirely.
        if (hasFallbackRules) {
            this.fallbackRules = new Rule[6][];
            for (int j = 0; j < 6; ++j) {
                Rule[] array = (Rule[]) fallbackRules[j].toArray(NO_RULES);
                this.fallbackRules[j] = array;
            }
        }
    }
    
    // -----------------------------------------------------------------------
    
    public Rule[][] findRules(Name elementName)
    {
        if (rules == null) {
            sortRules();
        }

        // This local rules hides the field. Here it is the per-style-type table for this name, not
        // the flat sorted array.
        Rule[][] rules = (Rule[][])
            elementNameToRules.get(elementName);

        // The merged candidate lists are cached per element name. The cache is cleared whenever
        // rules are added, through createRuleSet().
        if (rules == null) {
            Rule[][] nameRules = (Rule[][]) nameToRules.get(elementName);
            Rule[][] localPartRules = (Rule[][]) localPartToRules.get(elementName.localPart);
            Rule[][] namespaceRules = (Rule[][]) namespaceToRules.get(elementName.namespace);

            rules = new Rule[6][];
            for (int k = 0; k < 6; ++k) {
                // Determine array length, then create new array and return
                // it, taking care not to create any unnecessary array, as
                // much as possible.
                int nrules = 0;
                Rule[] array = null;
                int count = 0;
                int length;

                if (nameRules != null && (length = nameRules[k].length) > 0) {
                    count += length;
                    ++nrules;
                    array = nameRules[k];
                }

                if (localPartRules != null && (length = localPartRules[k].length) > 0) {
                    count += length;
                    ++nrules;
                    array = localPartRules[k];
                }

                if (namespaceRules != null && (length = namespaceRules[k].length) > 0) {
                    count += length;
                    ++nrules;
                    array = namespaceRules[k];
                }

                if (fallbackRules != null && (length = fallbackRules[k].length) > 0) {
                    count += length;
                    ++nrules;
                    array = fallbackRules[k];
                }

                // With one source, its array is returned as is, so callers must never modify the
                // returned arrays. Example: only nameRules[0] has 3 rules, so rules[0] is that
                // same array.
                switch (nrules) {
                case 0:
                    // No rules: use the shared empty array.
                    rules[k] = NO_RULES;
                    break;
                case 1:
                    // A single non-empty source: share its array.
                    rules[k] = array;
                    break;
                default:
                    rules[k] = new Rule[count];
                    int dstPos = 0;
                    if (nameRules != null && (length = nameRules[k].length) > 0) {
                        System.arraycopy(nameRules[k], 0, rules[k], dstPos, length);
                        dstPos += length;
                    }

                    if (localPartRules != null && (length = localPartRules[k].length) > 0) {
                        System.arraycopy(localPartRules[k], 0, rules[k], dstPos, length);
                        dstPos += length;
                    }

                    if (namespaceRules != null && (length = namespaceRules[k].length) > 0) {
                        System.arraycopy(namespaceRules[k], 0, rules[k], dstPos, length);
                        dstPos += length;
                    }

                    if (fallbackRules != null && (length = fallbackRules[k].length) > 0) {
                        System.arraycopy(fallbackRules[k], 0, rules[k], dstPos, length);
                        dstPos += length;
                    }

                    // Each source is already sorted, but concatenating them breaks the global
                    // order. Re-sorting restores specificity-then-id order across sources.
                    // Example: name rules with ids 4 and 9 followed by a fallback rule with id 2
                    // at equal specificity end up ordered 2, 4, 9.
                    Arrays.sort(rules[k], ruleCompare);
                }
            }

            elementNameToRules.put(elementName, rules);
        }

        return rules;
    }
    
    // -----------------------------------------------------------------------

    /**
     * Computes the styleSpecs of specified CSS style-types of a given element.
     * The matching rules found are applied in CSS specificity order: the first
     * rule has the lowest specificity whereas the last rule has the highest
     * specificity.
     */
    @Override
    public int findStyleSpec(Element element, StyleSpec[] styleSpecs)
    {
        Rule[][] candidates = findRules(element.getName());
        int rv = 0;
        
        // Style-types 0 (all), 1 (before) and 2 (after).
        for (int i = 0; i <= 2; ++i) {
            StyleSpec styleSpec = styleSpecs[i];
            
            if (styleSpec == null) {
                continue;
            }

            Rule[] rules = candidates[i];
            // Example: i = 2 (after) gives mask 4, which is the bit set in the return value.
            int mask = 1 << i;

            for (int j = 0; j < rules.length; ++j) {
                Rule rule = rules[j];

                if (rule.getSelector().match(element)) {
                    styleSpec.put(rule.getStyleSpec());
                    rv |= mask;
                }
            }

            // A before/after bit is cleared when the merged content property is still null,
            // because such a pseudo-element generates nothing. Note the check reads the merged
            // spec, which may also hold content put there by the caller.
            switch (i) {
            case 1:
            case 2:
                // If the matching before/after rules did not define the
                // content CSS property, the before/after rule(s) did not
                // apply.
                if ((rv & mask) != 0 && styleSpec.content == null) {
                    rv &= ~mask;
                }
                break;
            }
        }

        return rv;
    }

    /**
     * Computes the styleSpec of the "text" pseudo-element of a given text
     * node. Return true if the styleSpec previously passed to {@link
     * #findStyleSpec(Text,StyleSpec)} contains the styleSpec(s) of rule(s)
     * matching selectors of the form: "elementName::text".
     */
    public boolean findStyleSpec(Text text, StyleSpec styleSpec)
    {
        Element parentElement = text.getParentElement();
        // A text, comment or pi node with no parent element cannot match any element selector, so
        // nothing is applied.
        if (parentElement == null) {
            return false;
        }
        
        Rule[][] candidates =
            findRules(parentElement.getName());
        boolean rv = false;

        // Rules for the text pseudo-element are dispatched into list 0 together with rules that
        // have no pseudo-element. The two-argument match is what tells them apart.
        for (Rule rule : candidates[0]) {
            // Passing text allows to match selectors of the form
            // elementName::text.
            if (rule.getSelector().match(parentElement, text)) {
                styleSpec.put(rule.getStyleSpec());
                rv = true;
            }
        }

        return rv;
    }

    /**
     * Computes the styleSpec of "comment" pseudo-elements of a given comment.
     * Return true if the styleSpec previously passed to {@link
     * #findStyleSpec(Comment,StyleSpec)} contains the styleSpec(s) of rule(s)
     * matching selectors of the form: "elementName::comment".
     */
    @Override
    public boolean findStyleSpec(Comment comment, StyleSpec styleSpec)
    {
        Element parentElement = comment.getParentElement();
        if (parentElement == null) {
            return false;
        }
        
        Rule[][] candidates =
            findRules(parentElement.getName());
        boolean rv = false;

        for (Rule rule : candidates[COMMENT]) {
            if (rule.getSelector().match(parentElement)) {
                styleSpec.put(rule.getStyleSpec());
                rv = true;
            }
        }

        return rv;
    }

    // -----------------------------------------------------------------------
    
    /**
     * Computes the styleSpec of "pi" pseudo-elements of a given processing
     * instruction. Return true if the styleSpec previously passed to {@link
     * #findStyleSpec(ProcessingInstruction,StyleSpec)} contains the
     * styleSpec(s) of rule(s) matching selectors of the form:
     * "elementName::pi" and "elementName::pi(targetName)".
     */
    @Override
    public boolean findStyleSpec(ProcessingInstruction pi, StyleSpec styleSpec)
    {
        Element parentElement = pi.getParentElement();
        if (parentElement == null) {
            return false;
        }
        
        Rule[][] candidates =
            findRules(parentElement.getName());
        boolean rv = false;

        // Unparameterized ::pi rules are applied first, then ::pi(target) rules. So a
        // target-specific rule always overrides a generic one, whatever the specificity.
        for (Rule rule : candidates[PI]) {
            Selector selector = rule.getSelector();
            if (selector.getPseudoElementParameter() == null) {
                if (selector.match(parentElement)) {
                    styleSpec.put(rule.getStyleSpec());
                    rv = true;
                }
            }
        }

        String target = pi.getTarget();

        // The parameter is compared with equals to the target string, so only an exact,
        // case-sensitive match of the target applies.
        for (Rule rule : candidates[PI]) {
            Selector selector = rule.getSelector();
            Object parameter = selector.getPseudoElementParameter();

            if (parameter != null && parameter.equals(target)) {
                if (selector.match(parentElement)) {
                    styleSpec.put(rule.getStyleSpec());
                    rv = true;
                }
            }
        }

        return rv;
    }

    /**
     * Computes the styleSpec of "attribute" pseudo-elements of a given
     * element. Return true if the styleSpec previously passed to {@link
     * #findStyleSpec(Element,Name,StyleSpec)} contains the styleSpec(s) of
     * rule(s) matching selectors of the form: "elementName::attribute" and
     * "elementName::attribute(attributeName)".
     *
     * @param attributeName the name of the attribute or null if the
     * pseudo-element is "attribute" rather than "attribute(attributeName)".
     */
    public boolean findStyleSpec(Element element, Name attributeName,
                                 StyleSpec styleSpec)
    {
        Rule[][] candidates = findRules(element.getName());
        boolean rv = false;

        // Generic ::attribute rules go first, so ::attribute(name) rules applied afterwards
        // override them.
        for (Rule rule : candidates[ATTRIBUTE]) {
            Selector selector = rule.getSelector();
            if (selector.getPseudoElementParameter() == null) {
                if (selector.match(element)) {
                    styleSpec.put(rule.getStyleSpec());
                    rv = true;
                }
            }
        }

        if (attributeName != null) {
            for (Rule rule : candidates[ATTRIBUTE]) {
                Selector selector = rule.getSelector();
                // Identity comparison relies on Name instances being shared. An equal but distinct
                // Name would not match.
                if (selector.getPseudoElementParameter() == attributeName) {
                    if (selector.match(element)) {
                        styleSpec.put(rule.getStyleSpec());
                        rv = true;
                    }
                }
            }
        }
                
        return rv;
    }
}
