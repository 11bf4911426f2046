/*
 * Holds a CSS-like style sheet for XML documents: media lists, font faces, namespace prefixes,
 * extension entries and rules keyed by selector. Rules live in one of two modes. While rules are
 * added they sit in a HashMap by selector, and a repeated selector merges into the existing rule.
 * On the first lookup they become an array sorted by specificity and then by insertion id, plus
 * tables keyed by element name, local part and namespace, each split into six pseudo-element
 * slots. findRules merges those tables per element name and caches the result, and the
 * findStyleSpec methods run Selector.match on those candidates, putting each match into the
 * caller's StyleSpec in sorted order.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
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

public final class StyleSheet
	implements StyleSpecs, NamespacePrefixMap
{
	/**
	 * Slot indexes into the six-slot Rule[][] arrays built by sortRules: 0 holds rules without a
	 * pseudo-element, 1 before, 2 after, and these three name slots 3 to 5.
	 */
	public static final int COMMENT = 3;
	public static final int PI = 4;
	public static final int ATTRIBUTE = 5;

	/**
	 * Bit masks for the slots above: COMMENT_MASK is 8, PI_MASK 16 and ATTRIBUTE_MASK 32, in the
	 * same 1 << i scheme that findStyleSpec(Element, StyleSpec[]) uses for slots 0 to 2.
	 */
	public static final int COMMENT_MASK = (1 << COMMENT);
	public static final int PI_MASK = (1 << PI);
	public static final int ATTRIBUTE_MASK = (1 << ATTRIBUTE);
	
	public StyleSheet()
	{
	}

	/**
	 * The URL and defaultMedia array are shared, while otherMedia, fontFaces and extensionInfos
	 * get shallow clones, so their elements are shared. Each rule's StyleSpec is copied through
	 * addRules.
	 */
	public StyleSheet copy()
	{
		StyleSheet copy = new StyleSheet();
		copy.url = this.url;

		copy.defaultMedia = this.defaultMedia;
		if (this.otherMedia != null) 
			copy.otherMedia = this.otherMedia.clone();

		copy.fontFaces = (ArrayList<FontFace>) this.fontFaces.clone();
		
		PrefixEntry[] prefixes = this.getAllNamespacePrefixes();
		for (PrefixEntry prefixEntry : prefixes)
			copy.addNamespacePrefix(prefixEntry.prefix, prefixEntry.namespace);

		if (this.extensionInfos != null)
			copy.extensionInfos = this.extensionInfos.clone();

		// Calls getRules() on this sheet, so the source is left in its sorted, indexed mode as a
		// side effect.
		copy.addRules(this);
		
		return copy;
	}

	/**
	 * Prefixes already bound here are rebound to the other sheet's namespace, and extensions with
	 * a matching class name are replaced. A rule whose selector already exists here gets the other
	 * sheet's spec merged into it.
	 */
	public void merge(StyleSheet style)
	{
		if (style.otherMedia != null)
			this.addOtherMedia(style.otherMedia);
			
		// Do _not_ merge url.

		// Do _not_ merge defaultMedia.

		// If fontFaces with same font-family exist in both style sheets
		// then keep them both.
		this.fontFaces.addAll(style.fontFaces);

		PrefixEntry[] prefixes = style.getAllNamespacePrefixes();
		for (PrefixEntry prefixEntry : prefixes)
			this.addNamespacePrefix(prefixEntry.prefix, prefixEntry.namespace);

		if (style.extensionInfos != null) 
		{
			for (ExtensionInfo extensionInfo : style.extensionInfos)
				this.putExtensionInfo(extensionInfo);
		}

		this.addRules(style);
	}

	//--------------------------------------------------------------------------
	// 
	//--------------------------------------------------------------------------

	private URL url;

	public void setURL(URL url)
	{
		this.url = url;
	}

	public URL getURL()
	{
		return url;
	}

	//--------------------------------------------------------------------------
	// 
	//--------------------------------------------------------------------------

	private String[] defaultMedia;
	
	public void setDefaultMedia(String[] media)
	{
		this.defaultMedia = media;
	}

	public String[] getDefaultMedia()
	{
		return defaultMedia;
	}

	// Must not contain duplicates.
	private String[] otherMedia;

	/**
	 * Skips a medium already present, including one repeated within the argument, because each
	 * check sees the array as updated so far. For example, {print} plus {screen, print, screen}
	 * gives {print, screen}. Null or empty input leaves otherMedia unchanged, possibly null.
	 */
	public void addOtherMedia(String[] media)
	{
		if (media != null && media.length > 0)
		{
			for (String medium : media)
			{
				if (otherMedia == null)
					otherMedia = new String[] {medium};
				else if (! StringList.contains(otherMedia, medium))
					otherMedia = StringList.append(otherMedia, medium);
			}
		}
	}

	public String[] getOtherMedia()
	{
		return otherMedia;
	}

	//--------------------------------------------------------------------------
	// 
	//--------------------------------------------------------------------------

	// List of FontFace's.
	private ArrayList<FontFace> fontFaces = new ArrayList<FontFace>();

	public void addFontFace(FontFace fontFace)
	{
		fontFaces.add(fontFace);
	}

	/**
	 * Returns the live list, so callers adding to it change this sheet.
	 */
	public List<FontFace> getFontFaces()
	{
		return fontFaces;
	}

	//--------------------------------------------------------------------------
	// Namespace prefixes.
	//--------------------------------------------------------------------------

	private HashMap<String, Namespace> prefixToNS =
		new HashMap<String, Namespace>();
	/**
	 * Inverse of prefixToNS, built lazily by namespaceToPrefixes and reset to null by every
	 * addNamespacePrefix, so it never goes stale.
	 */
	private IdentityHashMap<Namespace, String[]> nsToPrefixes;

	public void addNamespacePrefix(String prefix, String namespace)
	{
		addNamespacePrefix(prefix, Namespace.get(namespace));
	}

	public void addNamespacePrefix(String prefix, Namespace namespace)
	{
		// Rebinding an existing prefix replaces its namespace, and the old namespace then loses
		// that prefix in the rebuilt inverse map.
		prefixToNS.put(prefix, namespace);
		nsToPrefixes = null; // no longer valid
	}

	/**
	 * The entries follow HashMap iteration order, not the order in which prefixes were added.
	 */
	public PrefixEntry[] getAllNamespacePrefixes() 
	{
		PrefixEntry[] prefixes = new PrefixEntry[prefixToNS.size()];
		
		int i = 0;
		for (String prefix : prefixToNS.keySet()) 
		{
			Namespace namespace = prefixToNS.get(prefix);
			prefixes[i++] = new PrefixEntry(prefix, namespace);
		}

		return prefixes;
	}

	@Override
	public Namespace prefixToNamespace(String prefix) 
	{
		Namespace namespace = prefixToNS.get(prefix);
		// "xml" resolves to Namespace.XML only when the sheet has not bound that prefix itself;
		// other unbound prefixes return null.
		if (namespace == null && "xml".equals(prefix)) 
			namespace = Namespace.XML;
			
		return namespace;
	}

	@Override
	public String[] namespaceToPrefixes(Namespace namespace) 
	{
		// Rebuilt here after any prefix change, because addNamespacePrefix discards the old map.
		if (nsToPrefixes == null)
			nsToPrefixes = createInverseMap(prefixToNS);
		
		String[] prefixes = nsToPrefixes.get(namespace);
		
		// Returns null for a namespace with no prefix, except the XML namespace, which falls back
		// to the XML_PREFIXES constant.
		if (prefixes == null && namespace == Namespace.XML)
			prefixes = XML_PREFIXES;
		
		return prefixes;
	}

	/**
	 * Keys are compared by reference, so two distinct Namespace objects for one URI would get
	 * separate entries. Each array lists the prefixes of one namespace in HashMap iteration order;
	 * for example, a and b both bound to one namespace give {a, b} or {b, a}.
	 */
	private static final IdentityHashMap<Namespace, String[]> 
	createInverseMap(HashMap<String, Namespace> map)
	{
		IdentityHashMap<Namespace, String[]> inverse = 
			new IdentityHashMap<Namespace, String[]>();
		
		for (String prefix : map.keySet())
		{
			Namespace namespace = map.get(prefix);
			
			String[] prefixes = inverse.get(namespace);
			if (prefixes == null)
				prefixes = new String[] {prefix};
			else
				prefixes = StringList.append(prefixes, prefix);
			
			inverse.put(namespace, prefixes);
		}
				
 		return inverse;
	}

	//--------------------------------------------------------------------------
	// Extensions.
	//--------------------------------------------------------------------------

	// @extension "className arg..."
	public static final class ExtensionInfo
	{
		public String className;
		public String[] parameters;

		/**
		 * A null parameter list becomes StringUtil.EMPTY_LIST, so toString and other readers never
		 * see null parameters.
		 */
		public ExtensionInfo(String className, String[] parameters)
		{
			if (parameters == null)
				parameters = StringUtil.EMPTY_LIST;

			this.className = className;
			this.parameters = parameters;
		}

		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("@extension \"");
			builder.append(className);

			for (String parameter : parameters)
			{
				builder.append(' ');	
				builder.append(StringUtil.quoteArgument(parameter));
			}

			builder.append('"');

			return builder.toString();
		}
	}

	// Can be null.
	private ExtensionInfo[] extensionInfos;
	
	// Replace any entry with same class name.
	public void putExtensionInfo(ExtensionInfo extensionInfo)
	{
		// The first entry creates a one-element array. A later entry replaces one with an equal
		// class name at the same position, or else is appended by copying into an array one
		// longer.
		if (this.extensionInfos == null)
			this.extensionInfos = new ExtensionInfo[] {extensionInfo};
		else
		{
			int n = this.extensionInfos.length;
			for (int i = 0; i < n; ++i)
			{
				if (this.extensionInfos[i].className.equals(
					extensionInfo.className))
				{
					this.extensionInfos[i] = extensionInfo;
					return;
				}
			}

			ExtensionInfo[] tmp = new ExtensionInfo[n + 1];
			System.arraycopy(this.extensionInfos, 0, tmp, 0, n);
			tmp[n] = extensionInfo;

			this.extensionInfos = tmp;
		}
	}

	/**
	 * Returns the internal array, or null when no extension was ever put.
	 */
	public ExtensionInfo[] getAllExtensionInfo()
	{
		return this.extensionInfos;
	}

	//--------------------------------------------------------------------------
	// 
	//--------------------------------------------------------------------------

	private HashMap<Selector, Rule> ruleSet = new HashMap<Selector, Rule>();
	/**
	 * Incremented for every added or merged rule, so ids follow insertion order and break ties
	 * between rules of equal specificity.
	 */
	private int nextRuleId;
	// Active only when ruleSet == null.
	private Rule[] rules;

	/**
	 * Specs are copied so the two sheets never share a StyleSpec, but Selector objects are shared.
	 * Calling getRules() on the source forces it into sorted mode.
	 */
	public void addRules(StyleSheet style)
	{
		if (ruleSet == null)
			createRuleSet();

		Rule[] rules = style.getRules();
		for (Rule rule : rules)
			doAddRule(rule.getSelector(), rule.getStyleSpec().copy());
	}

	// If ruleSet contains a Rule with same selector then added StyleSpec
	// is merged into existing one.
	public void addRule(Selector selector, StyleSpec styleSpec)
	{
		// Any add switches back from sorted mode to map mode, discarding the sorted array and all
		// lookup caches.
		if (ruleSet == null)
			createRuleSet();

		doAddRule(selector, styleSpec);
	}

	/**
	 * Expects ruleSet to be non-null, which addRule and addRules ensure. A new selector stores the
	 * given StyleSpec itself, not a copy. A known selector gets a new id, so it sorts after
	 * earlier rules of the same specificity. For example, A (id 0) and B (id 1) sort A, B, but
	 * re-adding A gives it id 2 and the order becomes B, A.
	 */
	public void doAddRule(Selector selector, StyleSpec styleSpec)
	{
		Rule rule = ruleSet.get(selector);
		if (rule == null)
		{
			rule = new Rule(nextRuleId++, selector, styleSpec);

			ruleSet.put(selector, rule);
		}
		else
		{
			StyleSpec tmp = rule.getStyleSpec();
			tmp.put(styleSpec);
			rule.setId(nextRuleId++); // now ordered as the most recent rule
		}
	}

	/**
	 * Existing Rule objects are reused, so their ids survive the switch; the caches are dropped so
	 * the next lookup re-sorts and re-indexes.
	 */
	private void createRuleSet()
	{
		this.ruleSet = new HashMap<Selector, Rule>();

		for (Rule rule : this.rules)
			ruleSet.put(rule.getSelector(), rule);

		this.rules = null;
		this.nameToRules = null;
		this.localPartToRules = null;
		this.namespaceToRules = null;
		this.fallbackRules = null;
		this.elementNameToRules = null;
	}

	/**
	 * Returns the internal sorted array; the first call after any add does the sort and switches
	 * the sheet to sorted mode.
	 */
	public Rule[] getRules()
	{
		if (rules == null)
			sortRules();

		return rules;
	}

	//--------------------------------------------------------------------------
	// 
	//--------------------------------------------------------------------------

	private void sortRules()
	{
		// Starts from HashMap order, which is arbitrary, so the sort below alone fixes the order.
		this.rules = new Rule[ruleSet.size()];

		int index = 0;
		Iterator<Rule> iter = ruleSet.values().iterator();
		while (iter.hasNext())
			rules[index++] = iter.next();

		Arrays.sort(this.rules, ruleCompare);
		this.ruleSet = null; // rules is now the active list

		IdentityHashMap<Name, ArrayList[]> nameLists = 
			new IdentityHashMap<Name, ArrayList[]>();
		HashMap<String, ArrayList[]> localLists = 
			new HashMap<String, ArrayList[]>();
		IdentityHashMap<Namespace, ArrayList[]> nsLists = 
			new IdentityHashMap<Namespace, ArrayList[]>();
		boolean hasFallback = false;
		// Collects rules whose first test is not a name or namespace test, or that have no tests
		// at all. Such rules may apply to any element, so findRules adds them to every name's
		// candidates.
		ArrayList<Rule>[] fallbackLists = new ArrayList[6];
		for (int i = 0; i < 6; ++i)
			fallbackLists[i] = new ArrayList<Rule>();

		// Because rules are visited in sorted order, every per-key list is built already sorted.
		for (Rule rule : this.rules)
		{
			Selector selector = rule.getSelector();
			ArrayList<Rule>[] lists;

			// Rules are indexed by the first test of the first matcher.
			Selector.Matcher matcher = selector.matchers[0];
			if (matcher.tests.length > 0)
			{
				Selector.Test test = matcher.tests[0];

				switch (test.type)
				{
				case ELEMENT_NAME_IS:
					// A name test with ANY_NAMESPACE is keyed by local part alone, so it reaches
					// elements of that local name in every namespace.
					if (test.name.namespace == Namespace.ANY_NAMESPACE)
					{
						lists = localLists.get(test.name.localPart);
						if (lists == null)
						{
							lists = new ArrayList[6];
							for (int i = 0; i < 6; ++i)
								lists[i] = new ArrayList<Rule>();
							
							localLists.put(test.name.localPart, lists);
						}
					}
					else
					{
						lists = nameLists.get(test.name);
						if (lists == null)
						{
							lists = new ArrayList[6];
							for (int i = 0; i < 6; ++i)
								lists[i] = new ArrayList<Rule>();
							
							nameLists.put(test.name, lists);
						}
					}
					break;

				case ELEMENT_NAMESPACE_IS:
					lists = nsLists.get(test.name.namespace);
					if (lists == null)
					{
						lists = new ArrayList[6];
						for (int i = 0; i < 6; ++i)
							lists[i] = new ArrayList<Rule>();
						
						nsLists.put(test.name.namespace, lists);
					}
					break;

				default:
					lists = fallbackLists;
					hasFallback = true;
					break;
				}
			}
			else
			{
				lists = fallbackLists;
				hasFallback = true;
			}

			// The slot is picked by pseudo-element; a rule with none goes to slot 0, matching the
			// COMMENT, PI and ATTRIBUTE constants for slots 3 to 5.
			Selector.PseudoElement pseudoElement = selector.pseudoElement;
			if (pseudoElement == null)
				lists[0].add(rule);
			else
			{
				switch (pseudoElement)
				{
				case BEFORE:
					lists[1].add(rule);
					break;
				case AFTER:
					lists[2].add(rule);
					break;
				case COMMENT:
					lists[3].add(rule);
					break;
				case PI:
					lists[4].add(rule);
					break;
				case ATTRIBUTE:
					lists[5].add(rule);
					break;
				}
			}
		}

		nameToRules = new IdentityHashMap<Name, Rule[][]>();
		localPartToRules = new HashMap<String, Rule[][]>();
		namespaceToRules = new IdentityHashMap<Namespace, Rule[][]>();
		fallbackRules = null;
		// Cleared together with the index maps, because cached combinations would otherwise keep
		// rules from before the last sort.
		elementNameToRules = new IdentityHashMap<Name, Rule[][]>();

		for (Name name : nameLists.keySet())
		{
			ArrayList[] lists = nameLists.get(name);

			Rule[][] tmp = new Rule[6][];
			for (int i = 0; i < 6; ++i)
				tmp[i] = (Rule[]) lists[i].toArray(NO_RULES);

			nameToRules.put(name, tmp);
		}

		for (String localPart : localLists.keySet())
		{
			ArrayList[] lists = localLists.get(localPart);

			Rule[][] tmp = new Rule[6][];
			for (int i = 0; i < 6; ++i)
				tmp[i] = (Rule[]) lists[i].toArray(NO_RULES);

			localPartToRules.put(localPart, tmp);
		}

		for (Namespace namespace : nsLists.keySet())
		{
			ArrayList[] lists = nsLists.get(namespace);

			Rule[][] tmp = new Rule[6][];
			for (int i = 0; i < 6; ++i)
				tmp[i] = (Rule[]) lists[i].toArray(NO_RULES);

			namespaceToRules.put(namespace, tmp);
		}

		// fallbackRules stays null when no rule needed it, which findRules tests before reading
		// it.
		if (hasFallback)
		{
			this.fallbackRules = new Rule[6][];
			for (int i = 0; i < 6; ++i)
				this.fallbackRules[i] = fallbackLists[i].toArray(NO_RULES);
		}
	}

	private IdentityHashMap<Name, Rule[][]> nameToRules;
	private HashMap<String, Rule[][]> localPartToRules;
	private IdentityHashMap<Namespace, Rule[][]> namespaceToRules;
	private Rule[][] fallbackRules;

	private IdentityHashMap<Name, Rule[][]> elementNameToRules;

	// Select and sort list of Rule's which might possibly apply to
	// an Element of given Name. This avoids calling Selector.match()
	// on every Rule to determine whether the Rule applies or not.
	// The result is cached per Name.
	//
	// Return a Rule[6][].
	public Rule[][] findRules(Name name)
	{
		if (rules == null)
			sortRules();

		// This local variable shadows the rules field, which is used only in the check above.
		Rule[][] rules = elementNameToRules.get(name);

		if (rules == null)
		{
			Rule[][] nameRules = nameToRules.get(name);
			Rule[][] localPartRules = localPartToRules.get(name.localPart);
			Rule[][] nsRules = namespaceToRules.get(name.namespace);

			rules = new Rule[6][];
			for (int i = 0; i < 6; ++i)
			{
				int n = 0;
				int count = 0; // number of non-empty lists
				Rule[] values = null; // used when count == 1

				// Counts the non-empty lists for slot i and remembers the last one, so a single
				// source can be returned without copying.
				if (nameRules != null)
				{
					int tmp = nameRules[i].length;
					if (tmp > 0)
					{
						n += tmp;
						++count;
						values = nameRules[i];
					}
				}

				if (localPartRules != null)
				{
					int tmp = localPartRules[i].length;
					if (tmp > 0)
					{
						n += tmp;
						++count;
						values = localPartRules[i];
					}
				}

				if (nsRules != null)
				{
					int tmp = nsRules[i].length;
					if (tmp > 0)
					{
						n += tmp;
						++count;
						values = nsRules[i];
					}
				}

				if (fallbackRules != null)
				{
					int tmp = fallbackRules[i].length;
					if (tmp > 0)
					{
						n += tmp;
						++count;
						values = fallbackRules[i];
					}
				}

				switch (count)
				{
				case 0:
					rules[i] = NO_RULES;
					break;

				case 1:
					// This shares the index array itself, so callers must not modify the returned
					// arrays.
					rules[i] = values; // single non-empty list
					break;

				// Each source list is sorted, but their entries interleave, so the concatenation
				// is sorted again. For example, a name rule with specificity 1 and id 5 and a
				// fallback rule with specificity 0 and id 7 end up as fallback, then name.
				default:
					// This list must be sorted again but this sort
					// can be much faster than the previous one.
					Rule[] tmp = new Rule[n];
					n = 0;

					if (nameRules != null)
					{
						int tmpn = nameRules[i].length;
						if (tmpn > 0)
						{
							System.arraycopy(nameRules[i], 0, tmp, n, tmpn);
							n += tmpn;
						}
					}

					if (localPartRules != null)
					{
						int tmpn  = localPartRules[i].length;
						if (tmpn > 0)
						{
							System.arraycopy(localPartRules[i], 0, tmp, n, tmpn);
							n += tmpn;
						}
					}

					if (nsRules != null)
					{
						int tmpn = nsRules[i].length;
						if (tmpn > 0)
						{
							System.arraycopy(nsRules[i], 0, tmp, n, tmpn);
							n += tmpn;
						}
					}
					
					if (fallbackRules != null)
					{
						int tmpn = fallbackRules[i].length;
						if (tmpn > 0)
						{
							System.arraycopy(fallbackRules[i], 0, tmp, n, tmpn);
							n += tmpn;
						}
					}
					
					Arrays.sort(tmp, ruleCompare);
					rules[i] = tmp;
					
					break;
				}
			}
			
			// Keyed by Name reference; the cache lasts until the next add clears it through
			// createRuleSet.
			elementNameToRules.put(name, rules);
		}

		return rules;
	}

	public static class RuleCompare implements Comparator<Rule>
	{
		/**
		 * Orders by ascending specificity, then ascending id. For example, specificities 10 and 1
		 * give 9, so the more specific rule sorts later; equal specificities with ids 3 and 5 give
		 * -2.
		 */
		public int compare(Rule rule1, Rule rule2)
		{
			int sp1 = rule1.getSelector().specificity;
			int sp2 = rule2.getSelector().specificity;

			if (sp1 == sp2) 
				return (rule1.getId() - rule2.getId());
			else
				return (sp1 - sp2);

		}
	}

	public static final RuleCompare ruleCompare = new RuleCompare();

	private static final Rule[] NO_RULES = new Rule[0];
	
	//--------------------------------------------------------------------------
	// StyleSpecs
	//--------------------------------------------------------------------------

	public int findStyleSpec(Element element, StyleSpec[] styleSpecs)
	{
		Rule[][] rules = findRules(element.getName());

		int specified = 0;

		for (int i = 0; i <= 2; ++i)
		{
			StyleSpec styleSpec = styleSpecs[i];
			if (styleSpec != null)
			{
				Rule[] tmp = rules[i];
				int mask = (1 << i);

				for (Rule rule : tmp)
				{
					if (rule.getSelector().match(element))
					{
						styleSpec.put(rule.getStyleSpec());
						specified |= mask;
					}
				} // foreach rule

				switch (i)
				{
				case 1:
				case 2:
					// A before/after style without content is not specified.
					if ((specified & mask) != 0 && styleSpec.content == null)
						specified &= ~mask;
					break;
				} // switch i
			}
		} // foreach i

		return specified;
	}

	/**
	 * Comment rules are matched against the parent element, taken from the parent's COMMENT slot;
	 * a comment with no parent element gets nothing and returns false.
	 */
	public boolean findStyleSpec(Comment comment, StyleSpec styleSpec)
	{
		Element element = comment.getParentElement();
		if (element == null)
			return false;

		Rule[][] rules = findRules(element.getName());

		boolean found = false;

		Rule[] tmp = rules[COMMENT];
		for (Rule rule : tmp)
		{
			if (rule.getSelector().match(element))
			{
				styleSpec.put(rule.getStyleSpec());
				found = true;
			}
		} // foreach rule

		return found;
	}

	public boolean findStyleSpec(ProcessingInstruction pi, StyleSpec styleSpec)
	{
		Element element = pi.getParentElement();
		if (element == null)
			return false;

		Rule[][] rules = findRules(element.getName());

		boolean found = false;

		Rule[] tmp = rules[PI];

		// Let's create the same cascading effect as for Element's.
		// That is, call first all pseudoElement::pi then, finally
		// pseudoElement::pi(target) matching the PI's target.

		for (Rule rule : tmp)
		{
			Selector selector = rule.getSelector();
			// Rules without a pseudo-element parameter apply to every PI under a matching element.
			if (selector.pseudoElementParameter == null &&
				selector.match(element))
			{
				styleSpec.put(rule.getStyleSpec());
				found = true;
			}
		}

		String target = pi.getTarget();
		for (Rule rule : tmp)
		{
			Selector selector = rule.getSelector();
			Object parameter = selector.pseudoElementParameter;
			// Target-specific rules are matched with equals against the PI's target string and put
			// last.
			if (parameter != null && parameter.equals(target) &&
				selector.match(element))
			{
				styleSpec.put(rule.getStyleSpec());
				found = true;
			}
		}

		return found;
	}

	/**
	 * Uses slot 0 rules with the two-argument match, so a selector can test the text node as well
	 * as its parent element.
	 */
	public boolean findStyleSpec(Text text, StyleSpec styleSpec)
	{
		Element element = text.getParentElement();
		if (element == null)
			return false;

		Rule[][] rules = findRules(element.getName());

		boolean found = false;

		Rule[] tmp = rules[0];
		for (Rule rule : tmp)
		{
			if (rule.getSelector().match(element, text))
			{
				styleSpec.put(rule.getStyleSpec());
				found = true;
			}
		} // foreach rule

		return found;
	}

	/**
	 * Rules without a parameter are put first; then, when name is not null, rules whose parameter
	 * is this very Name object are put. The test uses reference comparison, not equals.
	 */
	public boolean findStyleSpec(Element element, Name name,
		StyleSpec attributeStyle)
	{
		Rule[][] rules = findRules(element.getName());

		boolean found = false;

		Rule[] tmp = rules[ATTRIBUTE];

		for (Rule rule : tmp)
		{
			Selector selector = rule.getSelector();	
			if (selector.pseudoElementParameter == null &&
			    selector.match(element))
			{
				attributeStyle.put(rule.getStyleSpec());
				found = true;
			}
		}

		if (name != null)
		{
			for (Rule rule : tmp)
			{
				Selector selector = rule.getSelector();	
				if (selector.pseudoElementParameter == name &&
					selector.match(element))
				{
					attributeStyle.put(rule.getStyleSpec());
					found = true;
				}
			}
		}

		return found;
	}
}
