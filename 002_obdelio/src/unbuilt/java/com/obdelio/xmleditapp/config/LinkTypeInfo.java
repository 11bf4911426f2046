/*
 * Keeps the configured link types by name and converts them to and from linkType configuration
 * elements. load reads one element: each link child becomes an href, refs or ref spec and each
 * anchor child an anchor spec, both sharing loadAnchorOrLink to parse the match pattern and string
 * expression, while a class child instead supplies a ready-made LinkType instance. save walks the
 * sorted snapshot from getLinkTypes and writes the specs back through saveLink, saveAnchor,
 * saveMatcher and saveAccelerator, so each attribute that load reads has a writer here. A load
 * that changes the map also clears the cached snapshot, so the next getLinkTypes call rebuilds and
 * re-sorts it.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.Pattern;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.linktype.LinkTypeComparator;
import com.obdelio.xmleditapp.linktype.LinkTypeImpl;

public final class LinkTypeInfo extends Info
{
	/**
	 * Link types keyed by their name; putting a second type with the same name replaces the first,
	 * which is how a later load overrides an earlier one.
	 */
	private java.util.HashMap<String, LinkType> linkTypes;
	/**
	 * Sorted snapshot of the map's values, built on demand by getLinkTypes; null means it must be
	 * rebuilt, and load resets it to null after each change to the map.
	 */
	private LinkType[] allLinkTypes;
	
	public LinkTypeInfo()
	{
		this(null);
	}
	
	/**
	 * A null array gives an empty set. Entries are keyed by getName, so when two entries share a
	 * name the later one in the array is kept.
	 */
	public LinkTypeInfo(LinkType[] linkTypes)
	{
		this.linkTypes = new java.util.HashMap<String, LinkType>();
		
		if (linkTypes != null)
		{
			for (int i = 0; i < linkTypes.length; ++i)
			{
				LinkType lt = linkTypes[i];
				this.linkTypes.put(lt.getName(), lt);
			}
		}
	}
	
	/**
	 * Returns the cached array itself, so callers share one instance until the next change;
	 * sorting with LinkTypeComparator is skipped for zero or one entry.
	 */
	public LinkType[] getLinkTypes()
	{
		if (allLinkTypes == null)
		{
			allLinkTypes = new LinkType[linkTypes.size()];
			linkTypes.values().toArray(allLinkTypes);
			
			if (allLinkTypes.length > 1)
				java.util.Arrays.sort(allLinkTypes, LinkTypeComparator.INSTANCE);
		}
		
		return allLinkTypes;
	}
	
	public boolean load(Element elem, PrefixToNamespace ns, 
		java.util.List<LoadError> errors)
	{
		// A linkType element without a name attribute defines the type called default, which is
		// the name save leaves unwritten.
		String name = elem.getNmtokenAttribute(NAME_ATTRIBUTE, "default");
		
		LinkType lt = null;
		
		int n = elem.getChildElementCount();
	
		// Each child element yields at most one spec, so the child element count is an upper bound
		// for both arrays; e.g. two link children and one anchor child give arrays of length 3,
		// later trimmed to 2 and 1.
		LinkTypeImpl.LinkSpec[] linkSpecs = new LinkTypeImpl.LinkSpec[n];
		LinkTypeImpl.AnchorSpec[] anchorSpecs = new LinkTypeImpl.AnchorSpec[n];
		
		int m = 0, o = 0;
		Node child = elem.getFirstChild(); 
		
		// Only element children are read; text and comments, such as the one written by
		// saveAccelerator, are skipped. The first bad child adds an error and returns false before
		// the map is touched.
		while (child != null)
		{
			if (child.getType() == Node.Type.ELEMENT)
			{
				Element e = (Element) child;
				Name childName = e.getName();
				
				// Child names are compared by identity, so this relies on Name.get returning one
				// shared instance per name.
				if (childName == LINK_ELEMENT)
				{
					LinkTypeImpl.LinkSpec linkSpec =  loadLink(e, ns, errors);
					if (linkSpec == null)
						return false;
					linkSpecs[m++] = linkSpec;
				}
				else if (childName == ANCHOR_ELEMENT)
				{
					LinkTypeImpl.AnchorSpec anchorSpec =  loadAnchor(e, ns, errors);
					if (anchorSpec == null)
						return false;
					anchorSpecs[o++] = anchorSpec;
				}
				else if (childName == CLASS_ELEMENT)
				{
					// A class child supplies the whole LinkType, and InfoUtil.parseInstance is
					// given the type name in its argument array. If several class children are
					// present the last one is used, and any link or anchor specs are then
					// discarded below.
					lt = (LinkType) InfoUtil.parseInstance(e, false, 
						new Object[]{name}, LinkType.class, errors);
					if (lt == null)
						return false;
				}
				else
				{
					LoadError.add(errors, e, "unknownElement", childName.localPart);
					return false;
				}
			}
			
			child = child.getNextSibling();
		}
			
		// An element with no link, anchor or class child removes any type of that name; e.g. an
		// empty linkType named x deletes x.
		if (lt == null && m == 0 && o == 0)
		{
			linkTypes.remove(name);
			allLinkTypes = null;
		}
		else
		{
			// Specs are only assembled into a LinkTypeImpl when no class child was given.
			if (lt == null)
			{
				if (m != linkSpecs.length)
					linkSpecs = ArrayUtil.trimToSize(linkSpecs, m);
				if (o != anchorSpecs.length)
					anchorSpecs = ArrayUtil.trimToSize(anchorSpecs, o);
				
				lt = new LinkTypeImpl(name, linkSpecs, anchorSpecs);
			}
		
			linkTypes.put(name, lt);
			allLinkTypes = null;
		}
		
		return true;
	}
	
	/**
	 * Picks the spec kind from whichever expression attribute loadAnchorOrLink chose: href yields
	 * an HrefSpec with optional path filters, refs yields a RefsSpec, and anything else yields a
	 * RefSpec.
	 */
	private static LinkTypeImpl.LinkSpec loadLink(Element elem, PrefixToNamespace ns, 
		java.util.List<LoadError> errors)
	{
		Object[] result = loadAnchorOrLink(/*anchor*/false, elem, ns, errors);
		if (result == null)
			return null;
		
		Pattern pattern = (Pattern) result[0];
		String patternStringForm = (String) result[1];
		
		Name exprAttributeName = (Name) result[2];
		StringExpr expr = (StringExpr) result[3];
		String exprStringForm = (String) result[4];
		Name attributeName = (Name) result[5];
		Name elementName = (Name) result[6];
		
		if (exprAttributeName == HREF_ATTRIBUTE)
		{
			java.util.regex.Matcher excludePathMatcher = null;
			// The path filters are only read for href links; an absent attribute leaves the filter
			// null, while a present but invalid one fails the whole link.
			if (elem.hasAttribute(EXCLUDE_PATH_ATTRIBUTE))
			{
				excludePathMatcher = parseMatcher(elem, EXCLUDE_PATH_ATTRIBUTE, errors);
				if (excludePathMatcher == null)
					return null;
			}
		
			java.util.regex.Matcher includePathMatcher = null;
			if (elem.hasAttribute(INCLUDE_PATH_ATTRIBUTE))
			{
				includePathMatcher = parseMatcher(elem, INCLUDE_PATH_ATTRIBUTE, errors);
				if (includePathMatcher == null)
					return null;
			}
			
			return new LinkTypeImpl.HrefSpec(pattern, patternStringForm, 
				expr, exprStringForm, attributeName, elementName, 
				excludePathMatcher, includePathMatcher);
		}
		else if (exprAttributeName == REFS_ATTRIBUTE)
		{
			return new LinkTypeImpl.RefsSpec(pattern, patternStringForm, 
				expr, exprStringForm, attributeName, elementName);
		}
		else
		{
			return new LinkTypeImpl.RefSpec(pattern, patternStringForm, 
				expr, exprStringForm, attributeName, elementName);
		}
	}
	
	private static LinkTypeImpl.AnchorSpec loadAnchor(Element elem, PrefixToNamespace ns, 
		java.util.List<LoadError> errors)
	{
		// Anchors take their expression from the name attribute, so slot 2 of the result is not
		// needed here.
		Object[] result = loadAnchorOrLink(/*anchor*/true, elem, ns, errors);
		if (result == null)
			return null;
		
		Pattern pattern = (Pattern) result[0];
		String patternStringForm = (String) result[1];
		
		StringExpr expr = (StringExpr) result[3];
		String exprStringForm = (String) result[4];
		Name attributeName = (Name) result[5];
		Name elementName = (Name) result[6];
		
		return new LinkTypeImpl.AnchorSpec(pattern, patternStringForm, 
			expr, exprStringForm, attributeName, elementName);
	}
	
	/**
	 * Parses the shared parts of a link or anchor element and returns seven values in a fixed
	 * order: the pattern, its trimmed text, the attribute the expression came from, the
	 * expression, its trimmed text, and the guessed attribute and element names, either of which
	 * may be null. Returns null after adding one error when the pattern or the expression is
	 * missing, blank or unparsable.
	 */
	private static Object[] loadAnchorOrLink(boolean anchor, Element elem, 
		PrefixToNamespace ns, java.util.List<LoadError> errors)
	{
		String err1 = null;
		PathPattern pattern = null;
		
		String patternStringForm = elem.getAttribute(MATCH_ATTRIBUTE);
		if (patternStringForm != null)
		{
			patternStringForm = patternStringForm.trim();
			
			if (patternStringForm.length() > 0)
			{
				try
				{
					pattern = ExprParser.parsePattern(patternStringForm, ns, 
						/*debug*/false);
				}
				catch (ParseException e)
				{
					err1 = ThrowableUtil.reason(e);
				}
			}
		}
			
		// A missing or blank match attribute reports missingAttribute; a parse failure reports
		// invalidAttribute2 with the parser's reason.
		if (pattern == null)
		{
			if (err1 == null)
				LoadError.add(errors, elem, "missingAttribute", MATCH_ATTRIBUTE.localPart);
			else
			{
				LoadError.add(errors, elem, "invalidAttribute2", 
					MATCH_ATTRIBUTE.localPart, err1);
			}
			
			return null;
		}
		
		Name exprAttributeName;
		if (anchor)
			exprAttributeName = NAME_ATTRIBUTE;
		else
		{
			// href takes precedence over refs, and refs over ref; when none is present the
			// expression is looked up under ref, so the error names ref.
			if (elem.hasAttribute(HREF_ATTRIBUTE))
				exprAttributeName = HREF_ATTRIBUTE;
			else if (elem.hasAttribute(REFS_ATTRIBUTE))
				exprAttributeName = REFS_ATTRIBUTE;
			else
				exprAttributeName = REF_ATTRIBUTE;
		}
	
		StringExpr expr = null;
		
		String err2 = null;
		String exprStringForm = elem.getAttribute(exprAttributeName);
		
		if (exprStringForm != null)
		{
			exprStringForm = exprStringForm.trim();
			
			if (exprStringForm.length() > 0)
			{
				try
				{
					expr = ExprParser.parseStringExpr(exprStringForm, ns, 
						/*debug*/false);
				}
				catch (ParseException e)
				{
					err2 = ThrowableUtil.reason(e);
				}
			}
		}
		
		if (expr == null)
		{
			if (err2 == null)
			{
				LoadError.add(errors, elem, "missingAttribute", 
					exprAttributeName.localPart);
			}
			else
			{
				LoadError.add(errors, elem, "invalidAttribute2", 
					exprAttributeName.localPart, err2);
			}
			
			return null;
		}
		
		// Try to guess attributeName and elementName.
		
		String attributeName = null, elementName = null;
		
		// Only an expression of the form @name is recognised. E.g. match a[@href] with href @href
		// gives the predicate [@href], so elementName becomes a; match *[@href] keeps
		// attributeName href with no element name; match img with ref @src drops the attribute
		// guess because img does not end with [@src].
		if (exprStringForm.startsWith("@"))
			attributeName = exprStringForm.substring(1);
		
		if (attributeName != null)
		{
			String pred = "[@" + attributeName + "]";
			
			if (!patternStringForm.equals("*" + pred))
			{
				if (patternStringForm.endsWith(pred))
				{
					elementName = patternStringForm.substring(0, 
						patternStringForm.length() - pred.length());
				}
				else
					attributeName = null;
			}
		}
		
		Name n1 = null, n2 = null;
		
		// If either name fails to parse, the attribute guess is dropped as well, and the element
		// name is then retried from the whole pattern below.
		if (attributeName != null)
		{
			n1 = Name.parse(attributeName, true, ns);
			
			if (n1 != null && elementName != null)
			{
				n2 = Name.parse(elementName, true, ns);
				if (n2 == null)	
					n1 = null;
			}
		}
			
		// Without an attribute guess, the whole pattern text is tried as an element name, e.g.
		// match img gives element name img; n2 stays null whenever Name.parse returns null for
		// that text.
		if (n1 == null)
			n2 = Name.parse(patternStringForm, true, ns);
		
		return new Object[] {pattern, patternStringForm, exprAttributeName, expr, 
			exprStringForm, n1, n2};
	}

	/**
	 * Requires the attribute to be present. A blank value yields the shared NO_MATCHER marker,
	 * which saveMatcher writes back as an empty string; otherwise the value is compiled as a
	 * regular expression and a matcher on empty input is returned. An invalid expression adds
	 * invalidAttribute2 and returns null.
	 */
	private static java.util.regex.Matcher parseMatcher(Element elem, Name attrName, 
		java.util.List<LoadError> errors)
	{
		String attr = elem.getAttribute(attrName);
		assert(attr != null);
		
		attr = attr.trim();
		java.util.regex.Matcher matcher = null;
		
		String err = null;
		
		if (attr.length() == 0)
			matcher = LinkTypeImpl.NO_MATCHER;
		else
		{
			try
			{
				java.util.regex.Pattern p = java.util.regex.Pattern.compile(attr);
				matcher = p.matcher("");
			}
			catch (java.util.regex.PatternSyntaxException e)
			{
				err = ThrowableUtil.reason(e);
			}
		}
		
		if (matcher == null)
			LoadError.add(errors, elem, "invalidAttribute2", attrName.localPart, err);
		
		return matcher;
	}
	
	public boolean save(NamespaceToPrefixes ns, Element parent)
	{
		// With no link types, nothing is appended and false is returned.
		int n = linkTypes.size();
		if (n == 0)
			return false;
		
		// Writes in the sorted order from getLinkTypes; n matches the array's length because load
		// clears the cache whenever the map changes.
		LinkType[] allLinkTypes = getLinkTypes();
		Namespace config = Namespace.CONFIGURATION;
	
		for (int i = 0; i < n; ++i)
		{
			LinkType lt = allLinkTypes[i];
			
			Element linkTypeElem = new Element(Name.get(config, "linkType"));
			parent.appendChild(linkTypeElem);
			
			String name = lt.getName();
			// The default name is omitted, matching the default that load applies when the
			// attribute is absent.
			if (!name.equals("default"))
				linkTypeElem.putAttribute(NAME_ATTRIBUTE, name);
			
			// Only a LinkTypeImpl is written as link and anchor children; any other LinkType is
			// stored through InfoUtil.saveInstance.
			if (lt instanceof LinkTypeImpl)
			{
				LinkTypeImpl impl = (LinkTypeImpl) lt;
				
				LinkTypeImpl.LinkSpec[] linkSpecs = impl.linkSpecs;
				if (linkSpecs != null)
				{
					for (LinkTypeImpl.LinkSpec spec : linkSpecs)
						saveLink(spec, ns, linkTypeElem);
				}
			
				LinkTypeImpl.AnchorSpec[] anchorSpecs = impl.anchorSpecs;
				if (anchorSpecs != null)
				{
					for (LinkTypeImpl.AnchorSpec spec : anchorSpecs)
						saveAnchor(spec, ns, linkTypeElem);
				}
			}
			else
				InfoUtil.saveInstance(lt, linkTypeElem);
		}
		
		return true;
	}

	/**
	 * Writes the accelerator comment first, then match and the expression attribute chosen by spec
	 * class; a spec that is neither an HrefSpec nor a RefSpec is written as refs, mirroring
	 * loadLink.
	 */
	private static void saveLink(LinkTypeImpl.LinkSpec spec,
		NamespaceToPrefixes ns, Element parent)
	{
		Element linkElem = new Element(LINK_ELEMENT);
		parent.appendChild(linkElem);
		
		saveAccelerator(spec, ns, linkElem);
		
		linkElem.putAttribute(MATCH_ATTRIBUTE, spec.patternStringForm);
		
		Name exprAttribute;
		if (spec instanceof LinkTypeImpl.HrefSpec)
		{
			LinkTypeImpl.HrefSpec hrefSpec = (LinkTypeImpl.HrefSpec) spec;
			
			saveMatcher(hrefSpec.pathAntiMatcher, EXCLUDE_PATH_ATTRIBUTE, linkElem);
			saveMatcher(hrefSpec.pathMatcher, INCLUDE_PATH_ATTRIBUTE, linkElem);
			
			exprAttribute = HREF_ATTRIBUTE;
		}
		else if (spec instanceof LinkTypeImpl.RefSpec)
			exprAttribute = REF_ATTRIBUTE;
		else
			exprAttribute = REFS_ATTRIBUTE;
		
		linkElem.putAttribute(exprAttribute, spec.exprStringForm);
	}
	
	/**
	 * A null matcher writes no attribute, NO_MATCHER writes an empty one, and any other matcher
	 * writes its regex source, so load reproduces each of the three states.
	 */
	private static void saveMatcher(java.util.regex.Matcher matcher,
		Name attrName, Element element)
	{
		if (matcher != null)
		{
			String attrValue;
			if (matcher == LinkTypeImpl.NO_MATCHER)
				attrValue = "";
			else
				attrValue = matcher.pattern().pattern();
			
			element.putAttribute(attrName, attrValue);
		}
	}
	
	private static void saveAccelerator(LinkTypeImpl.Spec spec,
		NamespaceToPrefixes ns, Element linkElem)
	{
		// Writes a comment such as attributeName=href elementName=a; when only the element name is
		// known, the text starts with a space.
		if (spec.attributeName != null || spec.elementName != null)
		{
			// stored in the config file for information/optimization
			// purposes, but ignored when the config file is loaded.
			
			StringBuilder sb = new StringBuilder();
			if (spec.attributeName != null)
			{
				sb.append("attributeName=");
				sb.append(spec.attributeName.format(/*qualify*/true, ns));
			}
			if (spec.elementName != null)
			{
				sb.append(" elementName=");
				sb.append(spec.elementName.format(/*qualify*/true, ns));
			}
		
			linkElem.appendChild(new Comment(sb.toString()));
		}
	}
	
	/**
	 * The anchor expression goes to the name attribute, which is where loadAnchor reads it.
	 */
	private static void saveAnchor(LinkTypeImpl.AnchorSpec spec,
		NamespaceToPrefixes ns, Element parent)
	{
		Element linkElem = new Element(ANCHOR_ELEMENT);
		parent.appendChild(linkElem);
		
		saveAccelerator(spec, ns, linkElem);
		
		linkElem.putAttribute(MATCH_ATTRIBUTE, spec.patternStringForm);
		linkElem.putAttribute(NAME_ATTRIBUTE, spec.exprStringForm);
	}
	
	// --------------------------------------------------------------------
	// Load/Save.
	// --------------------------------------------------------------------
	
	public static final Name LINK_ELEMENT = 
		Name.get(Namespace.CONFIGURATION, "link");
	public static final Name ANCHOR_ELEMENT = 
		Name.get(Namespace.CONFIGURATION, "anchor");
	/**
	 * These attributes live in no namespace, while the link and anchor elements above are in the
	 * configuration namespace.
	 */
	public static final Name MATCH_ATTRIBUTE = 
		Name.get(Namespace.NONE, "match");
	public static final Name HREF_ATTRIBUTE = 
		Name.get(Namespace.NONE, "href");
	public static final Name REF_ATTRIBUTE = 
		Name.get(Namespace.NONE, "ref");
	public static final Name REFS_ATTRIBUTE = 
		Name.get(Namespace.NONE, "refs");
	public static final Name EXCLUDE_PATH_ATTRIBUTE = 
		Name.get(Namespace.NONE, "excludePath");
	public static final Name INCLUDE_PATH_ATTRIBUTE =
		Name.get(Namespace.NONE, "includePath");
}
