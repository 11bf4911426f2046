/*
 * Static helpers that XPath expressions call to inspect the DocBook structure around a node. Each
 * public function first reduces its node iterator to one element with toElement: the element
 * itself, or the parent element of a non-element node. docbookVersion reads the root's version
 * attribute. docbookHierarchyName names the nearest enclosing division and adds "-sect1" when
 * sectN elements are involved. docbookSectionMaxLevel maps that name to a depth. When nothing
 * applies they fall back to "5.0", "book" and -1.0.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;

/** DocBook-related functions for use in XPath expressions.
  */
public final class XPathFunctions
{
	private XPathFunctions() {
	}

	public static String docbookVersion(NodeIterator iter)
	{
		String version = null;
		Element elem = toElement(iter);

		if(elem != null) {
			Document doc = elem.getDocument();
			if(doc != null) {
				Element root = doc.getRootElement();
				if(root != null) {
					version = root.getAttribute(Name.get("version"));
					if(version != null) {
						version = version.trim();
						if(version.length() == 0) {
							version = null;
						}
					}
				}
			}
		}

		// A missing attribute, or one that is blank once trimmed, falls back to "5.0"; for
		// example, version=" 4.5 " returns "4.5".
		return (version == null) ? "5.0" : version;
	}

	public static String docbookHierarchyName(NodeIterator iter)
	{
		String hierarchyName = null;
		Element elem = toElement(iter);

		if(elem != null) {
			// A root element names itself with no "-sect1" suffix, so a root "article" returns
			// "article", which docbookSectionMaxLevel maps to -1.0.
			if(elem.getParentElement() == null) {
				hierarchyName = elem.getLocalName();
			} else {
				hierarchyName = lookupHierarchyName(elem);
			}
		}

		// "book" is returned when there is no element or when no listed ancestor was found.
		return (hierarchyName == null) ? "book" : hierarchyName;
	}

	/**
	 * Uses only the first item of the iterator; an EvalException, a null result or a non-Node item
	 * gives null.
	 */
	private static Element toElement(NodeIterator iter)
	{
		XNode node = null;

		try {
			node = iter.next();
		} catch(EvalException e) {
			// Ignore.
		}

		if(node != null && node instanceof Node) {
			if(node.type() == XNode.Type.ELEMENT) {
				return (Element)node;
			}

			// For non-element nodes such as text, the enclosing element stands in.
			return ((Node)node).getParentElement();
		}

		return null;
	}

	public static String lookupHierarchyName(Element elem)
	{
		String hierarchyName = null;
		Element hierarchyElement = null;

		// Starts at the parent, so elem's own name is never matched here, and the nearest listed
		// ancestor wins.
		for(Element e = elem.getParentElement(); e != null;
		    e = e.getParentElement()) {
			String localName = e.getLocalName();
			if("sect5".equals(localName) || "sect4".equals(localName) ||
			   "sect3".equals(localName) || "sect2".equals(localName) ||
			   "sect1".equals(localName) || 
			   "section".equals(localName) || "topic".equals(localName) ||
			   "chapter".equals(localName) || "appendix".equals(localName) ||
			   "article".equals(localName) || "part".equals(localName) ||
			   "book".equals(localName)) {
				hierarchyName = localName;
				hierarchyElement = e;
				break;
			}
		}

		if(hierarchyName != null) {
			// The suffix is considered only for division containers, never when the nearest
			// ancestor is itself a section.
			if("topic".equals(hierarchyName) || "chapter".equals(hierarchyName) ||
			   "appendix".equals(hierarchyName) || "article".equals(hierarchyName) ||
			   "part".equals(hierarchyName) || "book".equals(hierarchyName)) {
				boolean sect = false;

				String localName = elem.getLocalName();
				if("sect5".equals(localName) || "sect4".equals(localName) ||
				   "sect3".equals(localName) || "sect2".equals(localName) ||
				   "sect1".equals(localName)) {
					sect = true;
				}

				// For example, a paragraph inside a chapter that holds a sect1 anywhere below it
				// yields "chapter-sect1", and a chapter with no sectN yields "chapter".
				if(sect || findSect(hierarchyElement)) {
					hierarchyName += "-sect1";
				}
			}
		}

		return hierarchyName;
	}

	/**
	 * Depth-first search that checks elem itself and then recurses into each element child,
	 * stopping at the first sectN found; recursion depth grows with tree depth.
	 */
	private static boolean findSect(Element elem)
	{
		String localName = elem.getLocalName();
		if("sect5".equals(localName) || "sect4".equals(localName) ||
		   "sect3".equals(localName) || "sect2".equals(localName) ||
		   "sect1".equals(localName)) {
			return true;
		}

		for(Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n.getType() == Node.Type.ELEMENT) {
				Element e = (Element)n;
				if(findSect(e)) {
					return true;
				}
			}
		}

		return false;
	}
	
	public static double docbookSectionMaxLevel(NodeIterator iter)
	{
		String hierarchyName = docbookHierarchyName(iter);
		double docbookSectionMaxLevel;

		// Only the names listed below get a level, from 7.0 for book/part-sect1 down to 1.0 for
		// sect5; plain "book", "chapter", "section" or "topic" fall through to -1.0.
		if("book-sect1".equals(hierarchyName) ||
		   "part-sect1".equals(hierarchyName)) {
			docbookSectionMaxLevel = 7.0;
		} else if("article-sect1".equals(hierarchyName) ||
			  "topic-sect1".equals(hierarchyName) ||
			  "chapter-sect1".equals(hierarchyName) ||
		   	  "appendix-sect1".equals(hierarchyName)) {
			docbookSectionMaxLevel = 6.0;
		} else if("sect1".equals(hierarchyName)) {
			docbookSectionMaxLevel = 5.0;
		} else if("sect2".equals(hierarchyName)) {
			docbookSectionMaxLevel = 4.0;
		} else if("sect3".equals(hierarchyName)) {
			docbookSectionMaxLevel = 3.0;
		} else if("sect4".equals(hierarchyName)) {
			docbookSectionMaxLevel = 2.0;
		} else if("sect5".equals(hierarchyName)) {
			docbookSectionMaxLevel = 1.0;
		} else {
			docbookSectionMaxLevel = -1.0;
		}

		return docbookSectionMaxLevel;
	}
}
