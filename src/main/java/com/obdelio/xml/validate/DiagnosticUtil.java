package com.obdelio.xml.validate;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class for use with Diagnostic.
 */
public final class DiagnosticUtil
{
    private DiagnosticUtil() {
    }

	/**
	 * Returns the severity with the highest importance, or NONE for a null or empty array. On a
	 * tie the first one found is kept.
	 */
	public static Diagnostic.Severity getDiagnosticSeverity(Diagnostic[] diag)
	{
		Diagnostic.Severity s = Diagnostic.Severity.NONE;
		if (diag != null) {
			for (Diagnostic d : diag) {
				Diagnostic.Severity ds = d.getDiagnosticSeverity();
				if (ds.getImportance() > s.getImportance()) {
					s = ds;
				}
			}
		}
		
		return s;
	}

	/**
	 * Checks whether the given document has a document type other than
	 * AnyDocumentType.
	 *
	 * @param document the document to check.
	 *
	 * @return true only if the document may be checked for validity.
	 */
	public static boolean canCheckDocument(Document document)
	{
		DocumentType dt = (DocumentType)
			document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

		return (dt != null && !(dt instanceof AnyDocumentType));
	}
	
	/**
	 * Checks a document for validity against its document type.
	 *
	 * @param document the document to check.
	 *
	 * @return an array of detected problems or null if
	 * a) the document has no document type or
	 * b) has AnyDocumentType as document type.
	 */
	public static Diagnostic[] checkDocument(Document document)
	{	
		return checkDocument(document, false);
	}
	
	public static Diagnostic[] checkDocument(Document document, boolean restoreIds)
	{	
		DocumentType dt = (DocumentType)
			document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

		if (dt != null && !(dt instanceof AnyDocumentType)) {
			Diagnostic[] result = dt.checkDocument(document);
						
			// Duplicate-ID filtering applies only when restoreIds is set and the document has
			// XInclusion schemes.
			if (restoreIds && document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY) != null) {
				result = filterDuplicateIDs(result);
			}

			return result;
		} else {
			return null;
		}	
	}
	
	//---
	
	/**
	 * Filter false duplicate id diagnostics.
	 */
	public static Diagnostic[] filterDuplicateIDs(Diagnostic[] result)
	{	
		Element elem0 = null;
		
		// Return result if no duplicate id diagnostic found.
		int count = result.length;
		// The result must not be null. The first DUPLICATE_ID diagnostic is used only to reach the
		// document.
		for (int idx = 0; idx < count; idx++) {
			Diagnostic diag = result[idx];

			// Identifiers are compared by string identity.
			if (Diagnostic.DUPLICATE_ID == diag.getDiagnosticDetailId()) {
				elem0 = diag.getDiagnosedElement();
				
				break;
			}
		}
		if (elem0 == null) {
			return result; // No duplicate id diagnostic found.
		}
		
		// Return result if no DuplicateIDFilter.
		final DuplicateIDFilter fltr = createDuplicateIDFilter(elem0.getDocument());
		if (fltr == null) {
			return result; // No DuplicateIDFilter.
		}
		final Map<Element, String[]> falseDuplicateIDs = fltr.falseDuplicateIDs;
		
		// Instanciate filtered list and add non id diagnostics.
		ArrayList<Diagnostic> diagList = new ArrayList<Diagnostic>();
		for (int idx = 0; idx < count; idx++) {
			Diagnostic diag = result[idx];

			String diagId = diag.getDiagnosticDetailId();
			
			// Identifiers are compared by string identity.
			if (diagId == Diagnostic.DUPLICATE_ID
				|| diagId == Diagnostic.ORIGINAL_ID)
			{
				Element duplicatedId = diag.getDiagnosedElement();

				// Diagnostics on elements listed as false duplicates are dropped, including the
				// one element that keeps its id. ORIGINAL_ID diagnostics may repeat, so equal ones
				// are added once.
				if (!falseDuplicateIDs.containsKey(duplicatedId)) {
					if (diagId != Diagnostic.ORIGINAL_ID
							// original duplicate id may have been added.
							|| !containsDiagnostic(diagList, diag)) 
					{
						diagList.add(diag);
					}
				}
			} else {
				diagList.add(diag);
			}	
		}
		
		// A new array is returned even when nothing was dropped.
		result = new Diagnostic[diagList.size()];
		diagList.toArray(result);
		
		return result;
	}	
	
	private static final boolean containsDiagnostic(ArrayList<Diagnostic> diagList, Diagnostic diag0) 
	{
		int count = diagList.size(); 
		for (int idx = 0; idx < count; idx++) {
			final Diagnostic diag = diagList.get(idx);
			if (DiagnosticImpl.equals(diag, diag0)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gives a distinct id to elements whose duplicate id is a false duplicate.
	 */
	public static final class DuplicateIDFilter
	{
		private final IdentityHashMap<Element, String[]> falseDuplicateIDs;
		
		private DuplicateIDFilter(IdentityHashMap<Element, String[]> falseDuplicateIDs) {
			this.falseDuplicateIDs = falseDuplicateIDs;
		}
		
		public String filter(Element elem, Name name, String id)
		{
			// ids[0] is the duplicated id. ids[1] is the suffix, or null for the element that
			// keeps its id unchanged.
			String[] ids = falseDuplicateIDs.get(elem);
			if (ids != null && ids[1] != null && ids[0].equals(id)) {
				boolean modified = true;
				
				// For an attribute other than xml:id, renaming is skipped when another attribute
				// of the element already holds the same value.
				if (name != Name.XML_ID) {
					for (Iterator<Attribute> attrs = elem.getAttributes(); attrs.hasNext();) {
						Attribute attr = attrs.next();
						if (attr.name != name) {
							if (attr.value.equals(id)) {
								modified = false; // An attribute with same value exists.
								break;
							}
						}
					}
				}
				
				if (modified) {
					// For example, " sec1 " with suffix "2n9c" becomes "sec1.2n9c".
					id = id.trim();
					id = id + "." + ids[1];
				}
			}
			
			return id;
		}
	}
	
	/**
	 * Returns null when there is no checkable document type, no ids, or no false duplicate.
	 */
	public static DuplicateIDFilter createDuplicateIDFilter(Document doc)
	{
		final DocumentType dt = (DocumentType) doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

		if (dt == null || dt instanceof AnyDocumentType) {
			return null;
		}
		
		HashMap<String, IdEntry> ids = new HashMap<String, IdEntry>();
		dt.collectIds(doc.getRootElement(), ids);

		final int size = ids.size();
		if (size == 0) {
			return null;
		}
		
		IdentityHashMap<Element, String[]> falseDuplicateIDs = new IdentityHashMap<Element, String[]>();
		
		// These lists are reused for every comparison; collectAncestorNames clears them each time.
		final ArrayList<Name> ancestors0 = new ArrayList<Name>();
		final ArrayList<Name> ancestors1 = new ArrayList<Name>();
		
		for (IdEntry idEntry : ids.values()) {
			if (idEntry.elements.length > 1) {
				String id = idEntry.id;
				
				// A copy is needed because entries are sorted and nulled below.
				Element[] elements = idEntry.elements.clone();
				int count = elements.length;
				
				if (count > 1) {
					// Non-included elements sort first, and the sort is stable. A non-included
					// element therefore comes before its included copies and keeps its id.
					Arrays.sort(elements, sortByInclusion);
				}
					
				// Whether each element is included or not.
				int incCount = 0;
				final boolean[] eles = new boolean[count];
				for (int idx = 0; idx < count; idx++) {
					Element ele = elements[idx];
					if (ele.lookupInclusion() == null) {
						eles[idx] = false;
					} else {
						eles[idx] = true;
						incCount++;
					}
				}

				if (incCount > 0) {
					for (int idx = 0; idx < count; idx++) {
						Element ele0 = elements[idx];
						if (ele0 != null) { // ele0 not already removed.
							boolean ele0Included = eles[idx];
							for (int idx1 = idx + 1; idx1 < count; idx1++) {
								Element ele1 = elements[idx1];
								if (ele1 != null) { // ele1 not already removed.
									boolean ele1Included = eles[idx1];
									// Two non-included elements with the same id are always
									// treated as real duplicates.
									if (ele1Included || ele0Included) {
										if (sameElement(ele0, ele1, ancestors0, ancestors1)) {
											// false duplicate found
											final String idx36 = Integer.toString(System.identityHashCode(ele1), 36);

											falseDuplicateIDs.put(ele1, new String[] { id, idx36});
											// The removed copy is nulled so it is never compared
											// again.
											elements[idx1] = null;
										}
									}
								}
							}
						}
					}
					
					// If a single element remains, it keeps its id
					// and is no longer a duplicate.
					Element lastEle = null;
					int modCount = 0;
					for (int idx = 0; idx < count; idx++) {
						if (elements[idx] != null) { // not already removed.
							lastEle = elements[idx];
							modCount++;
						}
					}
					if (modCount == 1) {
						// A null suffix keeps this id unchanged while its diagnostics are still
						// dropped.
						falseDuplicateIDs.put(lastEle, new String[] { id, null});
					}
				}
			}
		}
		
		if (falseDuplicateIDs.size() == 0) {
			return null;
		}
		return new DuplicateIDFilter(falseDuplicateIDs);
	}

	// Comparator for sorting duplicate ID's.
	private static final class SortByInclusion
		implements Comparator<Element>
	{
		public int compare(Element e0, Element e1)
		{
			// included elements after.
			int i0 = (e0.lookupInclusion() == null) ? 0 : 1;
			int i1 = (e1.lookupInclusion() == null) ? 0 : 1;
			return i0 - i1;
		}
	}
	private static final SortByInclusion sortByInclusion = new SortByInclusion();
	
	/**
	 * Elements match when they share a source URL, the same ancestor names up to the shorter
	 * chain, and the same attribute names and values. Their children must also match by type, with
	 * equal text for text, comment and processing-instruction nodes. Child elements are compared
	 * by type only.
	 */
	private static boolean sameElement(Element ele1, Element ele2, ArrayList<Name> ancestors0, ArrayList<Name> ancestors1)
	{
		final URL ancestorUrl0 = collectAncestorNames(ele1, ancestors0);
		final URL ancestorUrl1 = collectAncestorNames(ele2, ancestors1);
		
		if (!ObjectUtil.equals(ancestorUrl0, ancestorUrl1)) {
			return false;
		}
		
		final int ancestorCount = Math.min(ancestors0.size(), ancestors1.size());
		for (int idx = 0; idx < ancestorCount; idx++) {
			// Names are compared by reference.
			if (ancestors0.get(idx) != ancestors1.get(idx)) {
				return false;
			}
		}
		
		// compare attributes.
		final int attrCount = ele1.getAttributeCount();
		if (attrCount != ele2.getAttributeCount()) {
			return false;
		}
		
		if (attrCount > 0) {
			for (Iterator<Attribute> attrs = ele1.getAttributes(); attrs.hasNext();) {
				Attribute attr = attrs.next();
				String attrValue2 = ele2.getAttribute(attr.name);
				if (attrValue2 == null || !attrValue2.equals(attr.value)) {
					return false;
				}
			}
		}

		// compare child node types and texts.
		Node child1 = ele1.getFirstChild();
		Node child2 = ele2.getFirstChild();
		while (child1 != null) {
			if (child2 == null) {
				return false;
			}
			Node.Type type2 = child2.getType();
			if (type2 != child1.getType()) {
				return false;
			}
			switch (type2) {
			case TEXT:
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				if (!((TextNode) child1).getText().equals(((TextNode) child2).getText())) {
					return false;
				}
				break;
			default:
				break;
			}
			child1 = child1.getNextSibling();
			child2 = child2.getNextSibling();
		}
		
		return true;
	}

	/**
	 * Collects the names of elem and its ancestors, up to the nearest one
	 * having a source URL.
	 *
	 * @return the source URL of that ancestor, or else the source URL of
	 * the document.
	 */
	private static URL collectAncestorNames(Element elem, ArrayList<Name> ancestors)
	{
		// Names are collected from elem itself upward, stopping at the first element with a source
		// URL. Otherwise the document's URL is returned, which may be null.
		URL sourceUrl = null;
		
		ancestors.clear();
		Element current = elem;
		while (current != null) {
			ancestors.add(current.getName());

			// The source URL is an ancestor element.
			sourceUrl = (URL) current.getProperty(Constants.SOURCE_URL_PROPERTY);
			if (sourceUrl != null) {
				break;
			}
			
			current = current.getParentElement();
		}
		if (sourceUrl == null) {
			// The source URL is out of the element.
			sourceUrl = (URL) elem.getDocument().getProperty(Constants.SOURCE_URL_PROPERTY);
			
		}
		
		return sourceUrl;
	}
}
