/*
 * Keeps a table of link types, keyed by name, that is read from and written back to configuration
 * elements. load parses one linkType element. Its link children become href, ref or refs specs,
 * its anchor children become anchor specs, and a class child names a custom LinkType built by
 * InfoUtil. Unless a custom instance is given, the specs are combined into a LinkTypeImpl, and an
 * element with none of these children removes the named entry. getLinkTypes caches a sorted array
 * that load resets after each change, and save walks that array to rebuild one linkType element
 * per entry.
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
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.Pattern;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.linktype.LinkTypeComparator;
import com.obdelio.xmleditapp.linktype.LinkTypeImpl;
import com.obdelio.xmleditapp.linktype.LinkTypeImpl.AnchorSpec;
import com.obdelio.xmleditapp.linktype.LinkTypeImpl.HrefSpec;
import com.obdelio.xmleditapp.linktype.LinkTypeImpl.LinkSpec;
import com.obdelio.xmleditapp.linktype.LinkTypeImpl.RefSpec;
import com.obdelio.xmleditapp.linktype.LinkTypeImpl.RefsSpec;
import com.obdelio.xmleditapp.linktype.LinkTypeImpl.Spec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

public final class LinkTypeInfo extends Info
{
    /**
     * Keyed by LinkType.getName(). A later entry with the same name replaces the earlier one, both
     * in the constructor and in load.
     */
    private HashMap<String, LinkType> linkTypes =
	new HashMap<String, LinkType>();

    /**
     * Sorted snapshot of the values in linkTypes, built lazily by getLinkTypes. Null means stale,
     * so every change to linkTypes must reset it to null.
     */
    private LinkType[] allLinkTypes;

    public LinkTypeInfo()
    {
	this(null);
    }

    /**
     * A null array leaves the table empty. Otherwise every element must be non-null, because its
     * name is read.
     */
    public LinkTypeInfo(LinkType[] linkTypes)
    {
	if (linkTypes != null) {
	    for (int i = 0; i < linkTypes.length; ++i) {
		LinkType linkType = linkTypes[i];
		this.linkTypes.put(linkType.getName(), linkType);
	    }
	}
    }

    /**
     * Returns the cached array itself, so callers share one instance until the next change.
     * Sorting is skipped when there are 0 or 1 entries.
     */
    public LinkType[] getLinkTypes()
    {
	if (allLinkTypes == null) {
	    allLinkTypes = new LinkType[linkTypes.size()];
	    linkTypes.values().toArray(allLinkTypes);

	    if (allLinkTypes.length > 1) {
		Arrays.sort(allLinkTypes, LinkTypeComparator.INSTANCE);
	    }
	}

	return allLinkTypes;
    }

    // Load -------------------------------------------------------------

    @Override
    public boolean load(Element root, LoadContext context,
			List<LoadError> errors)
    {
	// The name attribute defaults to "default", so all linkType elements without a name target the
	// same entry.
	String name = root.getNmtokenAttribute(NAME_ATTRIBUTE, "default");

	LinkType custom = null;
	int nlinks = 0;
	int nanchors = 0;

	{
	    int max = root.getChildElementCount();
	    // Both arrays are sized to the total number of child elements, which bounds the count of
	    // links and of anchors; they are trimmed further down.
	    LinkSpec[] linkSpecs = new LinkSpec[max]; 
	    AnchorSpec[] anchorSpecs = new AnchorSpec[max]; 

	    for (Node nd = root.getFirstChild();
		 nd != null; nd = nd.getNextSibling()) {
		if (nd.getType() != Node.Type.ELEMENT) {
		    continue;
		}
		Element e = (Element) nd;

		Name elname = e.getName();

		// Names are compared by identity, so a child matches only when getName yields the same
		// Name instance that Name.get produced for these constants.
		if (elname == LINK_ELEMENT) {
		    LinkSpec linkSpec = loadLink(e, errors);

		    if (linkSpec == null) {
			// Any bad child aborts the whole load and leaves the table unchanged; the error has
			// already been added to errors.
			return false;
		    }

		    linkSpecs[nlinks++] = linkSpec;

		} else if (elname == ANCHOR_ELEMENT) {
		    AnchorSpec anchorSpec = loadAnchor(e, errors);
		    
		    if (anchorSpec == null) {
			return false;
		    }

		    anchorSpecs[nanchors++] = anchorSpec;

		} else if (elname == CLASS_ELEMENT) {
		    // The type's name is passed as the single constructor argument. With several class
		    // children, each overwrites custom, so the last one wins.
		    custom = (LinkType)
			InfoUtil.parseInstance(e, false, false, new Object[]{name},
					      LinkType.class, errors);
		    
		    if (custom == null) {
			return false;
		    }

		} else {
		    // An unknown child element is reported under its local name, and it fails the whole
		    // load.
		    LoadError.add(errors, e, "unknownElement", elname.localPart);
		    return false;
		}
	    }

	    // Text and comment children are skipped above and do not count here, so an element holding
	    // only those removes the entry.
	    if (custom == null && nlinks == 0 && nanchors == 0) {
		// Want to *delete* this information.

		linkTypes.remove(name);
		allLinkTypes = null; // Invalidate.
		return true;
	    }

	    LinkType linkType;

	    // A custom class takes precedence: any link and anchor specs read next to it are
	    // discarded.
	    if (custom != null) {
		linkType = custom;

	    } else {
		// Trimming drops the unused null slots. For example, 3 children made of 2 links and 1
		// anchor give arrays of length 2 and 1.
		if (nlinks != linkSpecs.length) {
		    linkSpecs = ArrayUtil.trimToSize(linkSpecs, nlinks);
		}

		if (nanchors != anchorSpecs.length) {
		    anchorSpecs = ArrayUtil.trimToSize(anchorSpecs, nanchors);
		}

		linkType = new LinkTypeImpl(name, linkSpecs, anchorSpecs);
	    }

	    linkTypes.put(name, linkType);
	    allLinkTypes = null; // Invalidate.
	}

	return true;
    }

    /**
     * These names are shared by load and save, so the element and attribute names read and written
     * always agree.
     */
    public static final Name LINK_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "link");

    public static final Name ANCHOR_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "anchor");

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

    /**
     * The spec class comes from the attribute that loadAnchorOrLink chose: href gives an HrefSpec
     * with optional path regexes, refs gives a RefsSpec, and anything else gives a RefSpec.
     * Returns null once an error has been recorded.
     */
    private static LinkSpec loadLink(Element e, List<LoadError> errors)
    {
	Object[] res = loadAnchorOrLink(false, e, errors);

	if (res == null) {
	    return null;
	}

	// These indexes follow the order of the array built at the end of loadAnchorOrLink.
	Pattern pattern = (Pattern) res[0];
	String patternStringForm = (String) res[1];
	Name attributeForm = (Name) res[2];
	StringExpr expr = (StringExpr) res[3];
	String exprStringForm = (String) res[4];
	Name attributeName = (Name) res[5];
	Name elementName = (Name) res[6];

	if (attributeForm == HREF_ATTRIBUTE) {
	    Matcher pathAntiMatcher = null;

	    // Each path attribute is optional. If one is present but its regex does not compile, the
	    // whole link fails. An empty value gives NO_MATCHER rather than null.
	    if (e.hasAttribute(EXCLUDE_PATH_ATTRIBUTE)) {
		pathAntiMatcher = parseMatcher(e, EXCLUDE_PATH_ATTRIBUTE,
					       errors);
		if (pathAntiMatcher == null) {
		    return null;
		}
	    }

	    Matcher pathMatcher = null;

	    if (e.hasAttribute(INCLUDE_PATH_ATTRIBUTE)) {
		pathMatcher = parseMatcher(e, INCLUDE_PATH_ATTRIBUTE,
					   errors);
		if (pathMatcher == null) {
		    return null;
		}
	    }

	    return new HrefSpec(pattern, patternStringForm,
				expr, exprStringForm, attributeName, elementName,
				pathAntiMatcher, pathMatcher);

	} else if (attributeForm == REFS_ATTRIBUTE) {
	    return new RefsSpec(pattern, patternStringForm,
				expr, exprStringForm, attributeName, elementName);

	} else {
	    return new RefSpec(pattern, patternStringForm,
			       expr, exprStringForm, attributeName, elementName);
	}
    }

    /**
     * Index 2 is not read here, because an anchor's expression always comes from the name
     * attribute.
     */
    private static AnchorSpec loadAnchor(Element e, List<LoadError> errors)
    {
	Object[] res = loadAnchorOrLink(true, e, errors);

	if (res == null) {
	    return null;
	}

	Pattern pattern = (Pattern) res[0];
	String patternStringForm = (String) res[1];
	StringExpr expr = (StringExpr) res[3];
	String exprStringForm = (String) res[4];
	Name attributeName = (Name) res[5];
	Name elementName = (Name) res[6];

	return new AnchorSpec(pattern, patternStringForm,
			      expr, exprStringForm, attributeName, elementName);
    }

    /**
     * Parses the parts that links and anchors share: the match pattern, the expression, and an
     * optional accelerator pair of attribute and element names. For anchors the expression comes
     * from name; for links it comes from href, refs or ref. Returns a 7-slot array, or null after
     * adding exactly one error.
     */
    private static Object[] loadAnchorOrLink(boolean anchor, Element e,
					     List<LoadError> errors)
    {
	PathPattern pattern = null;
	String matchString = null;
	{
	    matchString = e.getAttribute(MATCH_ATTRIBUTE);
	    String s = null;

	    if (matchString != null) {
		// The trimmed text is what gets stored as patternStringForm and tested for accelerators
		// below.
		matchString = matchString.trim();

		if (matchString.length() > 0) {
		    try {
			pattern = ExprParser.parsePattern(matchString, e);
		    } catch (ParseException x) {
			// Remember exception.
			s = ThrowableUtil.reason(x);
		    }
		}
	    }

	    // A missing attribute, a blank one, and a parse failure all end up here. s separates a
	    // parse failure (invalidAttribute2 with the reason) from absence (missingAttribute).
	    if (pattern == null) {
		if (s == null) {
		    LoadError.add(errors, e, "missingAttribute", "match");
		} else {
		    LoadError.add(errors, e, "invalidAttribute2", "match", s);
		}

		return null;
	    }
	}

	Name attributeForm;

	// For links, href wins over refs, and ref is the fallback. So a link carrying none of the
	// three reports ref as the missing attribute.
	if (anchor) {
	    attributeForm = NAME_ATTRIBUTE;
	} else if (e.hasAttribute(HREF_ATTRIBUTE)) {
	    attributeForm = HREF_ATTRIBUTE;
	} else if (e.hasAttribute(REFS_ATTRIBUTE)) {
	    attributeForm = REFS_ATTRIBUTE;
	} else {
	    attributeForm = REF_ATTRIBUTE;
	}

	StringExpr expr = null;
	String exprStringForm = null;
	{
	    exprStringForm = e.getAttribute(attributeForm);
	    String s = null;

	    if (exprStringForm != null) {
		exprStringForm = exprStringForm.trim();

		if (exprStringForm.length() > 0) {
		    try {
			expr = ExprParser.parseStringExpr(exprStringForm, e);
		    } catch (ParseException x) {
			// Remember exception.
			s = ThrowableUtil.reason(x);
		    }
		}
	    }

	    if (expr == null) {
		if (s == null) {
		    LoadError.add(errors, e, "missingAttribute",
				  attributeForm.localPart);
		} else {
		    LoadError.add(errors, e, "invalidAttribute2",
				  attributeForm.localPart, s);
		}

		return null;
	    }
	}

	String attrLocalName = null;
	String elemLocalName = null;

	// The accelerator applies when the expression is a bare attribute reference and the pattern
	// tests that same attribute. For example, expression "@id" with match "para[@id]" gives
	// attribute id and element para. "*[@id]" keeps only the attribute, and "para[@lang]" drops
	// the accelerator.
	if (exprStringForm.startsWith("@")) {
	    // "@lang" -> "lang"
	    attrLocalName = exprStringForm.substring(1);
	}

	if (attrLocalName != null) {
	    String suffix = "[@" + attrLocalName + "]";

	    if (matchString.equals("*" + suffix)) {
		// Accelerator.
	    } else if (matchString.endsWith(suffix)) {
		// Accelerator.
		elemLocalName =
		    matchString.substring(0, matchString.length()-suffix.length());
	    } else {
		// NO accelerator.
		attrLocalName = null;
	    }
	}

	Name attributeName = null;
	Name elementName = null;

	// Name.parse may return null. A failed element name also clears the attribute name, so the
	// pair is all or nothing.
	if (attrLocalName != null) {
	    attributeName = Name.parse(attrLocalName, true, e);

	    if (attributeName != null) {
		if (elemLocalName != null) {
		    elementName = Name.parse(elemLocalName, true, e);
		    
		    if (elementName == null) {
			attributeName = null;
		    }
		}
	    }
	}

	// Without an attribute accelerator, the whole match string is parsed as one element name. For
	// example, match "para" can fill elementName.
	if (attributeName == null) {
	    elementName = Name.parse(matchString, true, e);
	}

	// The slot order here must stay in step with the indexes read in loadLink and loadAnchor.
	return new Object[] {pattern, matchString, attributeForm,
			     expr, exprStringForm, attributeName, elementName};
    }

    /**
     * The attribute must be present, as the assert checks. A blank value maps to the shared
     * NO_MATCHER. A regex syntax error records invalidAttribute2 with the reason and returns null.
     */
    private static Matcher parseMatcher(Element e, Name attributeName,
					List<LoadError> errors)
    {
	String s = e.getAttribute(attributeName);
	assert(s != null);
	s = s.trim();

	Matcher matcher = null;
	String errorDetail = null;

	if (s.length() == 0) {
	    matcher = LinkTypeImpl.NO_MATCHER;

	} else {
	    try {
		java.util.regex.Pattern pattern =
		    java.util.regex.Pattern.compile(s);
		// The matcher is bound to empty input. saveMatcher later recovers the source regex through
		// matcher.pattern().
		matcher = pattern.matcher("");
	    } catch (PatternSyntaxException x) {
		// Remember exception.
		errorDetail = ThrowableUtil.reason(x);
	    }
	}

	if (matcher == null) {
	    LoadError.add(errors, e, "invalidAttribute2",
			  attributeName.localPart, errorDetail);
	}

	return matcher;
    }

    // Save -------------------------------------------------------------

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element root)
    {
	// With an empty table, save returns false without adding anything to root.
	int n = this.linkTypes.size();

	if (n == 0) {
	    return false;
	}

	// n equals the array length, because getLinkTypes rebuilds the array from this same map
	// whenever it has been reset.
	LinkType[] linkTypes = getLinkTypes();

	for (int i = 0; i < n; ++i) {
	    LinkType linkType = linkTypes[i];

	    Element e = new Element(Name.get(Namespace.CONFIGURATION,
						 "linkType"));
	    root.appendChild(e);

	    String name = linkType.getName();

	    // The name "default" is left out, since load supplies that same default when the attribute
	    // is missing.
	    if (!name.equals("default")) {
		e.putAttribute(NAME_ATTRIBUTE, name);
	    }

	    // Only a LinkTypeImpl's specs can be written as link and anchor children. Any other
	    // LinkType goes through InfoUtil.saveInstance.
	    if (linkType instanceof LinkTypeImpl) {
		LinkTypeImpl impl = (LinkTypeImpl) linkType;

		LinkSpec[] linkSpecs = impl.linkSpecs;

		if (linkSpecs != null) {
		    for (LinkSpec linkSpec : linkSpecs) {
			saveLink(linkSpec, n2p, e);
		    }
		}

		AnchorSpec[] anchorSpecs = impl.anchorSpecs;

		if (anchorSpecs != null) {
		    for (AnchorSpec anchorSpec : anchorSpecs) {
			saveAnchor(anchorSpec, n2p, e);
		    }
		}
	    } else {
		InfoUtil.saveInstance(linkType, e);
	    }
	}

	return true;
    }

    /**
     * Writes an accelerator comment first, then match, then the path attributes for href. The
     * expression goes under the attribute that matches the spec class, and a spec that is neither
     * HrefSpec nor RefSpec is written as refs.
     */
    private static void saveLink(LinkSpec linkSpec, NamespaceToPrefixes n2p,
				 Element root)
    {
	Element e = new Element(LINK_ELEMENT);
	root.appendChild(e);

	saveAccelerator(linkSpec, n2p, e);

	e.putAttribute(MATCH_ATTRIBUTE, linkSpec.patternStringForm);

	Name attributeForm;

	if (linkSpec instanceof HrefSpec) {
	    HrefSpec hrefSpec = (HrefSpec) linkSpec;
	    saveMatcher(hrefSpec.pathAntiMatcher, EXCLUDE_PATH_ATTRIBUTE, e);
	    saveMatcher(hrefSpec.pathMatcher, INCLUDE_PATH_ATTRIBUTE, e);
	    attributeForm = HREF_ATTRIBUTE;

	} else if (linkSpec instanceof RefSpec) {
	    attributeForm = REF_ATTRIBUTE;
	} else {
	    attributeForm = REFS_ATTRIBUTE;
	}

	e.putAttribute(attributeForm, linkSpec.exprStringForm);
    }

    /**
     * A null matcher means the attribute was absent at load, so it is left out. NO_MATCHER is
     * written as an empty value, which parseMatcher maps back to NO_MATCHER.
     */
    private static void saveMatcher(Matcher matcher, Name attributeName,
                                    Element e)
    {
	if (matcher != null) {
	    String s;

	    if (matcher == LinkTypeImpl.NO_MATCHER) {
		s = "";
	    } else {
		s = matcher.pattern().pattern();
	    }

	    e.putAttribute(attributeName, s);
	}
    }

    /**
     * Adds an XML comment of the form attributeName=… elementName=… that shows the accelerator.
     * load skips comment nodes, so this comment does not change what is reloaded. When only
     * elementName is set, the text starts with a space.
     */
    private static void saveAccelerator(Spec spec, NamespaceToPrefixes n2p,
                                        Element e)
    {
	if (spec.attributeName == null && spec.elementName == null) {
	    return;
	}

	StringBuilder sb = new StringBuilder();

	if (spec.attributeName != null) {
	    sb.append("attributeName=");
	    sb.append(spec.attributeName.format(true, n2p));
	}

	if (spec.elementName != null) {
	    sb.append(" elementName=");
	    sb.append(spec.elementName.format(true, n2p));
	}

	Comment c = new Comment(sb.toString());
	e.appendChild(c);
    }

    /**
     * Anchors keep their expression in the name attribute, mirroring loadAnchorOrLink.
     */
    private static void saveAnchor(AnchorSpec anchorSpec, NamespaceToPrefixes n2p,
				   Element root)
    {
	Element e = new Element(ANCHOR_ELEMENT);
	root.appendChild(e);

	saveAccelerator(anchorSpec, n2p, e);

	e.putAttribute(MATCH_ATTRIBUTE, anchorSpec.patternStringForm);
	e.putAttribute(NAME_ATTRIBUTE, anchorSpec.exprStringForm);
    }
}
