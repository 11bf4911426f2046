/*
 * Keeps named link types, each defining how links and anchors are found in edited XML documents,
 * and reads and writes them as configuration elements. The load method turns one linkType element
 * into either a custom LinkType built from a class child, or a LinkTypeImpl assembled from link
 * and anchor specs that loadLink and loadAnchor build through the shared parser loadAnchorOrLink.
 * Types are kept in a map keyed by name, and a sorted array is cached on demand and cleared on
 * each change. The save method walks that sorted array and writes the inverse structure, so a
 * saved configuration can be loaded back.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

public final class LinkTypeInfo extends Info
{
    // Content
    //--------------------------------------------------------------

    private HashMap<String, LinkType> linkTypes = new HashMap<String, LinkType>();
    /**
     * Sorted snapshot of the map's values, built lazily by getLinkTypes; load sets it back to null
     * after each change so the next call rebuilds it.
     */
    private LinkType[] allLinkTypes;
    
    // Constructors
    //--------------------------------------------------------------

    public LinkTypeInfo()
    {
	this(null);
    }

    /**
     * A null array gives an empty instance; if two entries share a name, the later one replaces
     * the earlier in the map.
     */
    public LinkTypeInfo(LinkType[] linkTypes)
    {
	if (linkTypes != null)
	{
	    for (int i = 0; i < linkTypes.length; ++i)
	    {
		LinkType linkType = linkTypes[i];
		this.linkTypes.put(linkType.getName(), linkType);
	    }
	}
    }

    /**
     * The new instance gets its own map and cache, but the LinkType objects themselves are shared
     * with this instance.
     */
    public LinkTypeInfo copy()
    {
	return new LinkTypeInfo(getLinkTypes());
    }

    // LinkTypeInfo
    //--------------------------------------------------------------

    public LinkType[] getLinkTypes()
    {
        // Returns the same array instance on every call until load clears the cache, so a caller's
        // changes to it would also show up in later calls and in save.
        if (allLinkTypes == null)
        {
            allLinkTypes = new LinkType[linkTypes.size()];
            linkTypes.values().toArray(allLinkTypes);

            if (allLinkTypes.length > 1)
            {
                Arrays.sort(allLinkTypes, LinkTypeComparator.INSTANCE);
            }
        }

        return allLinkTypes;
    }

    // Configuration
    //--------------------------------------------------------------

    public static final Name LINK_ELEMENT = Name.get(Namespace.CONFIGURATION, "link");

    public static final Name ANCHOR_ELEMENT = 
        Name.get(Namespace.CONFIGURATION, "anchor");

    public static final Name MATCH_ATTRIBUTE = Name.get(Namespace.NONE, "match");
    public static final Name HREF_ATTRIBUTE = Name.get(Namespace.NONE, "href");
    public static final Name REF_ATTRIBUTE = Name.get(Namespace.NONE, "ref");
    public static final Name REFS_ATTRIBUTE = Name.get(Namespace.NONE, "refs");
    
    public static final Name EXCLUDE_PATH_ATTRIBUTE = 
        Name.get(Namespace.NONE, "excludePath");

    public static final Name INCLUDE_PATH_ATTRIBUTE = 
        Name.get(Namespace.NONE, "includePath");

    /**
     * Every failing child returns false at once, before the map is touched, so a rejected linkType
     * element leaves previously loaded types intact; any other outcome returns true.
     */
    public boolean load(Element element, 
                        LoadContext context,
                        List<LoadError> errors)
    {
        // With no name attribute the type is called "default", which save relies on when it omits
        // that name.
        String name = element.getNmtokenAttribute(NAME_ATTRIBUTE, "default");
        LinkType linkType = null;

        int nChildElements = element.getChildElementCount();
        // The child element count is an upper bound for both kinds, so neither array can overflow;
        // non-element children such as text and comments are skipped below.
        LinkTypeImpl.LinkSpec[] linkSpecs = new LinkTypeImpl.LinkSpec[nChildElements];
        LinkTypeImpl.AnchorSpec[] anchorSpecs = new LinkTypeImpl.AnchorSpec[nChildElements];
        int nLinkSpecs = 0;
        int nAnchorSpecs = 0;

        for (Node child = element.getFirstChild(); 
             child != null; 
             child = child.getNextSibling())
        {
            if (child.getType() == Node.Type.ELEMENT)
            {
                Element child2 = (Element) child;
                Name elementName = child2.getName();

                // Names are compared by reference, so only a Name that is the same instance as the
                // constant matches.
                if (elementName == LINK_ELEMENT)
                {
                    LinkTypeImpl.LinkSpec linkSpec = loadLink(child2, errors);
                    if (linkSpec == null) return false;

                    linkSpecs[nLinkSpecs++] = linkSpec;
                }
                else if (elementName == ANCHOR_ELEMENT)
                {
                    LinkTypeImpl.AnchorSpec anchorSpec = loadAnchor(child2, errors);
                    if (anchorSpec == null) return false;

                    anchorSpecs[nAnchorSpecs++] = anchorSpec;
                }
                else if (elementName == CLASS_ELEMENT)
                {
                    Object[] initArgs = {name};
                    // A class child yields a custom link type; once it is set, any link and anchor
                    // specs are still parsed and checked but not used, and a later class child
                    // replaces an earlier one.
                    linkType = (LinkType) InfoUtil.parseInstance(child2, 
                            false,
                            false,
                            initArgs, 
                            LinkType.class,
                            errors);

                    if (linkType == null) return false;
                }
                else
                {
                    LoadError.add(errors,
                                  child2,
                                  "unknownElement",
                                  elementName.localPart);

                    return false;
                }
            }
        }

	// Only a linkType with no link, anchor or class children reaches this branch.
	if (linkType == null && 
            nLinkSpecs == 0 &&
            nAnchorSpecs == 0)
	{
	    // If this <linkType> is empty remove any previously defined
	    // link-type with the same name.
	    linkTypes.remove(name);
            allLinkTypes = null;
	}
	else
	{
            // The specs become a LinkTypeImpl only when no class child supplied a type.
            if (linkType == null)
            {
                // Example: three children, two links and one anchor, give arrays of length 3 that
                // are trimmed to 2 and 1.
                if (nLinkSpecs != linkSpecs.length)
                    linkSpecs = ArrayUtil.trimToSize(linkSpecs, nLinkSpecs);

                if (nAnchorSpecs != anchorSpecs.length)
                    anchorSpecs = 
                        ArrayUtil.trimToSize(anchorSpecs, nAnchorSpecs);

                linkType = new LinkTypeImpl(name, linkSpecs, anchorSpecs);
            }

	    // Replaces any type loaded earlier under the same name, so the last definition wins.
	    linkTypes.put(name, linkType);
            allLinkTypes = null;
	}

        return true;
    }

    /**
     * Turns a link element into an HrefSpec, RefsSpec or RefSpec, depending on which expression
     * attribute loadAnchorOrLink chose.
     */
    private static LinkTypeImpl.LinkSpec loadLink(Element element,
                                                  List<LoadError> errors)
    {
        Object[] data = loadAnchorOrLink(false, element, errors);
        if (data == null) return null;

        // These indices must match the order of the array built at the end of loadAnchorOrLink.
        Pattern pattern = (Pattern) data[0];
        String patternStringForm = (String) data[1];
        Name attributeName = (Name) data[2];
        StringExpr exprImpl = (StringExpr) data[3];
        String exprStringForm = (String) data[4];
        Name accelAttributeName = (Name) data[5];
        Name accelElementName = (Name) data[6];

        if (attributeName == HREF_ATTRIBUTE)
        {            
            Matcher pathAntiMatcher = null;
            
            // An absent attribute leaves the matcher null, while a present but blank one yields
            // NO_MATCHER; saveMatcher writes these two cases back differently.
            if (element.hasAttribute(EXCLUDE_PATH_ATTRIBUTE))
            {
                pathAntiMatcher = parseMatcher(element, EXCLUDE_PATH_ATTRIBUTE, errors);
                if (pathAntiMatcher == null) return null;
            }
            
            Matcher pathMatcher = null;
            
            if (element.hasAttribute(INCLUDE_PATH_ATTRIBUTE))
            {
                pathMatcher = parseMatcher(element, INCLUDE_PATH_ATTRIBUTE, errors);
                if (pathMatcher == null) return null;
            }
            
            return new LinkTypeImpl.HrefSpec(pattern,
                                             patternStringForm,
                                             exprImpl,
                                             exprStringForm,
                                             accelAttributeName,
                                             accelElementName,
                                             pathAntiMatcher,
                                             pathMatcher);
        }
        else if (attributeName == REFS_ATTRIBUTE)
        {
            return new LinkTypeImpl.RefsSpec(pattern,
                                             patternStringForm,
                                             exprImpl,
                                             exprStringForm,
                                             accelAttributeName,
                                             accelElementName);
        }
        else
        {
            // Reached both for an explicit ref attribute and when the link has no expression
            // attribute at all, since loadAnchorOrLink then falls back to ref.
            return new LinkTypeImpl.RefSpec(pattern,
                                            patternStringForm,
                                            exprImpl,
                                            exprStringForm,
                                            accelAttributeName,
                                            accelElementName);
        }
    }

    /**
     * Anchors always read their expression from the name attribute.
     */
    private static LinkTypeImpl.AnchorSpec loadAnchor(Element element,
                                                      List<LoadError> errors)
    {
        Object[] data = loadAnchorOrLink(true, element, errors);
        if (data == null) return null;

        Pattern pattern = (Pattern) data[0];
        String patternStringForm = (String) data[1];
        // The chosen attribute name in slot 2 is skipped because it is always NAME_ATTRIBUTE for
        // anchors.
        StringExpr exprImpl = (StringExpr) data[3];
        String exprStringForm = (String) data[4];
        Name accelAttributeName = (Name) data[5];
        Name accelElementName = (Name) data[6];

        return new LinkTypeImpl.AnchorSpec(pattern,
                                           patternStringForm,
                                           exprImpl,
                                           exprStringForm,
                                           accelAttributeName,
                                           accelElementName);
    }

    /**
     * Parses the match pattern and the expression attribute shared by links and anchors, and
     * derives accelerator names from them; on any error it records a LoadError and returns null.
     */
    private static Object[] loadAnchorOrLink(boolean isAnchor,
                                             Element element,
                                             List<LoadError> errors)
    {
        String reason = null;
        PathPattern pattern = null;
        
        String patternStringForm = element.getAttribute(MATCH_ATTRIBUTE);
        if (patternStringForm != null)
        {
            patternStringForm = patternStringForm.trim();
            
            // A blank match attribute leaves both pattern and reason null and is reported the same
            // way as an absent one.
            if (patternStringForm.length() > 0)
            {
                try
                {
                    pattern = ExprParser.parsePattern(patternStringForm, element);
                }
                catch (ParseException e)
                {
                    reason = ThrowableUtil.reason(e);
                }
            }
        }

        if (pattern == null)
        {
            if (reason == null)
            {
                LoadError.add(errors, element, "missingAttribute", "match");
            }
            else
            {
                LoadError.add(errors, element, "invalidAttribute2", "match", reason);
            }
            
            return null;
        }

        Name attributeName;

        if (isAnchor)
        {
            attributeName = NAME_ATTRIBUTE;
        }
        else
        {
            // If several are present, href wins over refs and refs over ref.
            if (element.hasAttribute(HREF_ATTRIBUTE))
            {
                attributeName = HREF_ATTRIBUTE;
            }
            else if (element.hasAttribute(REFS_ATTRIBUTE))
            {
                attributeName = REFS_ATTRIBUTE;
            }
            else
            {
                attributeName = REF_ATTRIBUTE;
            }
        }

        StringExpr exprImpl = null;
        reason = null;

        String exprStringForm = element.getAttribute(attributeName);
        if (exprStringForm != null)
        {
            exprStringForm = exprStringForm.trim();

            if (exprStringForm.length() > 0)
            {
                try
                {
                    exprImpl = 
                        ExprParser.parseStringExpr(exprStringForm, element);
                }
                catch (ParseException e)
                {
                    reason = ThrowableUtil.reason(e);
                }
            }
        } 

        if (exprImpl == null)
        {
            if (reason == null)
            {
                // The message names the attribute that was chosen, which for a link with none of
                // the three is ref.
                LoadError.add(errors, element, "missingAttribute", attributeName.localPart);
            }
            else
            {
                LoadError.add(errors, element, "invalidAttribute2", attributeName.localPart, reason);
            }

            return null;
        }

        /*
         * An expression "@attr" combined with a pattern "*[@attr]" or
         * "element[@attr]" gives an attribute accelerator. Otherwise the
         * pattern itself may be parsed as an element name.
         */

        String accelAttributeName = null;
        String accelElementName = null;

        // Example: expression "@id" with pattern "*[@id]" keeps "id" as the attribute and no
        // element; with pattern "para[@id]" it also gives element "para"; with pattern "para" the
        // attribute is dropped.
        if (exprStringForm.startsWith("@"))
        {
            accelAttributeName = exprStringForm.substring(1);
        }

        if (accelAttributeName != null)
        {
            String predicate = "[" + "@" + accelAttributeName + "]";

            // Both strings were trimmed, but inner spacing must match exactly, so "* [@id]" yields
            // no accelerator.
            if (!patternStringForm.equals("*" + predicate))
            {
                if (patternStringForm.endsWith(predicate))
                {
                    accelElementName = 
                        patternStringForm.substring(0, 
                                                    patternStringForm.length() - predicate.length());
                }
                else
                {
                    accelAttributeName = null;
                }
            }
        }

        Name accelAttributeName2 = null;
        Name accelElementName2 = null;

        // If the element part cannot be parsed as a name, the attribute accelerator is dropped as
        // well, so the two are set together or not at all.
        if (accelAttributeName != null)
        {
            accelAttributeName2 = 
                Name.parse(accelAttributeName, true, element);

            if (accelAttributeName2 != null &&
                accelElementName != null)
            {
                accelElementName2 = 
                    Name.parse(accelElementName, true, element);

                if (accelElementName2 == null)
                {
                    accelAttributeName2 = null;
                }
            }
        }

        // With no usable attribute accelerator, the whole pattern text is tried as a plain element
        // name, which gives a name for a pattern like "para" and may give null for anything more
        // complex.
        if (accelAttributeName2 == null)
        {
            accelElementName2 = 
                Name.parse(patternStringForm, true, element);
        }

        // Slots: 0 pattern, 1 its text, 2 expression attribute, 3 expression, 4 its text, 5
        // accelerator attribute, 6 accelerator element.
        return new Object[]{
            pattern, patternStringForm, 
            attributeName, exprImpl, exprStringForm,
            accelAttributeName2, accelElementName2 
        };
    }
    
    /**
     * Precondition: the attribute is present, since callers check hasAttribute first.
     */
    private static Matcher parseMatcher(Element element, Name attrName,
                                        List<LoadError> errors)
    {
        String value = element.getAttribute(attrName);
        assert value != null;
        
        value = value.trim();
        Matcher matcher = null;
        String reason = null;
        
        // A blank value becomes the shared NO_MATCHER instance instead of a regex.
        if (value.length() == 0)
        {
            matcher = LinkTypeImpl.NO_MATCHER;
        }
        else
        {
            try
            {
                // The compiled regex is kept inside a Matcher bound to an empty input; saveMatcher
                // recovers the source through pattern().pattern().
                matcher = java.util.regex.Pattern.compile(value).matcher(""); 
            }
            catch (PatternSyntaxException e)
            {
                reason = ThrowableUtil.reason(e);
            }
        }
        
        if (matcher == null)
        {
            LoadError.add(errors, element, "invalidAttribute2", attrName.localPart, reason);
        }
        
        return matcher;
    }
    
    /**
     * Returns false without writing anything when no link types are held; otherwise appends one
     * linkType element per type, in sorted order, and returns true.
     */
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
    {
	int size = linkTypes.size();
	if (size == 0) return false;

	LinkType[] theLinkTypes = getLinkTypes();
	
	for (int i = 0; i < size; ++i)
	{
	    LinkType linkType = theLinkTypes[i];

	    Element elem = 
		new Element(Name.get(Namespace.CONFIGURATION, "linkType"));
	    parent.appendChild(elem);

	    String name = linkType.getName();
	    // Omitting the "default" name is enough, because load supplies it when the attribute is
	    // missing.
	    if (!name.equals("default"))
	    {
		elem.putAttribute(NAME_ATTRIBUTE, name);
	    }

            // All link specs are written before all anchor specs, whatever their order in the
            // loaded element.
            if (linkType instanceof LinkTypeImpl)
            {
                LinkTypeImpl linkTypeImpl = (LinkTypeImpl) linkType;

                if (linkTypeImpl.linkSpecs != null)
                {
                    for (LinkTypeImpl.LinkSpec linkSpec : linkTypeImpl.linkSpecs)
                    {
                        saveLink(linkSpec, nsToPrefixes, elem);
                    } 
                }

                if (linkTypeImpl.anchorSpecs != null)
                {
                    for (LinkTypeImpl.AnchorSpec anchorSpec : linkTypeImpl.anchorSpecs)
                    {
                        saveAnchor(anchorSpec, nsToPrefixes, elem);
                    } 
                }
            }
            else
            {
                // Custom types are written through InfoUtil.saveInstance instead of as link and
                // anchor children.
                InfoUtil.saveInstance(linkType, elem);
            }
	}
        
        return true;
    }

    /**
     * Writes an informational comment, the match pattern, any path matchers and then the
     * expression under its kind's attribute.
     */
    private static void saveLink(LinkTypeImpl.LinkSpec linkSpec,
                                 NamespaceToPrefixes nsToPrefixes,
                                 Element parent)
    {
        Element linkElem = new Element(LINK_ELEMENT);
        parent.appendChild(linkElem);

        saveAccelerator(linkSpec, nsToPrefixes, linkElem);

        linkElem.putAttribute(MATCH_ATTRIBUTE, linkSpec.patternStringForm);

        Name attributeName;

        // HrefSpec is tested first; any spec that is neither HrefSpec nor RefSpec is written as
        // refs.
        if (linkSpec instanceof LinkTypeImpl.HrefSpec)
        {
            LinkTypeImpl.HrefSpec hrefSpec = (LinkTypeImpl.HrefSpec) linkSpec;

            saveMatcher(hrefSpec.pathAntiMatcher,
                        EXCLUDE_PATH_ATTRIBUTE,
                        linkElem);

            saveMatcher(hrefSpec.pathMatcher, 
                        INCLUDE_PATH_ATTRIBUTE, 
                        linkElem);

            attributeName = HREF_ATTRIBUTE;
        }
        else if (linkSpec instanceof LinkTypeImpl.RefSpec)
        {
            attributeName = REF_ATTRIBUTE ;
        }
        else
        {
            attributeName = REFS_ATTRIBUTE;
        }

        linkElem.putAttribute(attributeName, linkSpec.exprStringForm);
    }
    
    /**
     * A null matcher writes no attribute and NO_MATCHER writes an empty one, the two cases
     * parseMatcher and loadLink turn back into the same values.
     */
    private static void saveMatcher(Matcher matcher, Name attrName, Element element)
    {
        if (matcher != null)
        {
            String value;
            
            if (matcher == LinkTypeImpl.NO_MATCHER)
            {
                value = "";
            }
            else
            {
                value = matcher.pattern().pattern();
            }
            
            element.putAttribute(attrName, value);
        }
    }

    /**
     * Writes the accelerator names as a comment such as "attributeName=id elementName=para"; load
     * skips non-element children, so the comment plays no part when the file is read back.
     */
    private static void saveAccelerator(LinkTypeImpl.Spec spec,
                                        NamespaceToPrefixes nsToPrefixes,
                                        Element parent)
    {
        if (spec.attributeName != null || spec.elementName != null)
        {
            StringBuilder buffer = new StringBuilder();

            if (spec.attributeName != null)
            {
                buffer.append("attributeName=");

                buffer.append(spec.attributeName.format(true, nsToPrefixes));
            }

            if (spec.elementName != null)
            {
                // With only an element name the text starts with a space, as in "
                // elementName=para".
                buffer.append(" elementName=");

                buffer.append(spec.elementName.format(true, nsToPrefixes));
            }

            parent.appendChild(new Comment(buffer.toString()));
        }
    }

    /**
     * The anchor's expression goes back into the name attribute, from which loadAnchorOrLink reads
     * it.
     */
    private static void saveAnchor(LinkTypeImpl.AnchorSpec anchorSpec,
                                   NamespaceToPrefixes nsToPrefixes,
                                   Element parent)
    {
        Element anchorElem = new Element(ANCHOR_ELEMENT);
        parent.appendChild(anchorElem);

        saveAccelerator(anchorSpec, nsToPrefixes, anchorElem);

        anchorElem.putAttribute(MATCH_ATTRIBUTE, anchorSpec.patternStringForm);
        anchorElem.putAttribute(NAME_ATTRIBUTE, anchorSpec.exprStringForm);
    }
}
