package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.validatehook.ValidateHookBase;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Validation hook which checks links and anchors and reports problems as
 * diagnostics having Diagnostic.Severity.SEMANTIC_WARNING severity.
 */
public final class LinkChecker extends ValidateHookBase {
	private String[] excludedLinkTypes;
	private boolean checkRefs = true;
	private boolean checkHrefs = true;
	private boolean checkAnchors = true;
	private boolean replaceDiagnostics;
	private boolean checkIfMemberOfDocSet;

	public LinkChecker() {
		// Nothing special
	}

	/**
	 * Sets the names of link types to exclude from checking.
	 *
	 * @param linkTypeList list of link type names, split using
	 *            XMLText.splitList.
	 */
	public void setExcludedLinkTypes(String linkTypeList) {
		setExcludedLinkTypes(XMLText.splitList(linkTypeList));
	}

	/**
	 * Sets the names of link types to exclude from checking.
	 *
	 * @param excludedLinkTypes names of link types to exclude from checking.
	 */
	public void setExcludedLinkTypes(String[] excludedLinkTypes) {
		if (excludedLinkTypes != null && excludedLinkTypes.length == 0)
			excludedLinkTypes = null;

		this.excludedLinkTypes = excludedLinkTypes;
	}

	/**
	 * Returns the names of link types to exclude from checking.
	 *
	 * @return names of link types to exclude from checking.
	 */
	public String[] getExcludedLinkTypes() {
		return excludedLinkTypes;
	}

	/**
	 * Specifies whether to check the targets of links using relative ids
	 * (IDREF[S] attributes). The default is true.
	 *
	 * @param checkRefs true to check the availability of link targets
	 *            referenced by idrefs.
	 */
	public void setCheckRefs(boolean checkRefs) {
		this.checkRefs = checkRefs;
	}

	/**
	 * Returns the flag set by {@link #setCheckRefs}.
	 *
	 * @return the flag set by {@link #setCheckRefs}.
	 */
	public boolean getCheckRefs() {
		return checkRefs;
	}

	/**
	 * Specifies whether to check the targets of links using absolute IRIs
	 * (HREF[S] attributes). The default is true.
	 * <p>
	 * When set to true and if the document being checked is a member of a
	 * document set, then the availability of link targets referenced by links
	 * is checked using the registry of documents which are members of this
	 * document set.
	 *
	 * @param checkHrefs true to check the availability of link targets referenced
	 *            by links using absolute IRIs.
	 */
	public void setCheckHrefs(boolean checkHrefs) {
		this.checkHrefs = checkHrefs;
	}

	/**
	 * Returns the flag set by {@link #setCheckHrefs}.
	 *
	 * @return the flag set by {@link #setCheckHrefs}.
	 */
	public boolean getCheckHrefs() {
		return checkHrefs;
	}

	/**
	 * Specifies whether to check duplicate anchors. The default is true.
	 *
	 * @param checkAnchors true to check duplicate anchors.
	 */
	public void setCheckAnchors(boolean checkAnchors) {
		this.checkAnchors = checkAnchors;
	}

	/**
	 * Returns the flag set by {@link #setCheckAnchors}.
	 *
	 * @return the flag set by {@link #setCheckAnchors}.
	 */
	public boolean getCheckAnchors() {
		return checkAnchors;
	}

	/**
	 * Specifies whether the diagnostics produced by a previous pass on the
	 * document should be removed from the current pass i.e. whether to replace
	 * these diagnostics by the ones produced by this pass.
	 * <p>
	 * Nothing is done when {@link #getCheckRefs} and
	 * {@link #getCheckAnchors} both return false.
	 *
	 * @param replaceDiagnostics true to replace diagnostics produced by a
	 *            previous pass on the same document.
	 */
	public void setReplaceDiagnostics(boolean replaceDiagnostics) {
		this.replaceDiagnostics = replaceDiagnostics;
	}

	/**
	 * Returns the flag set by {@link #setReplaceDiagnostics}.
	 *
	 * @return the flag set by {@link #setReplaceDiagnostics}.
	 */
	public boolean getReplaceDiagnostics() {
		return replaceDiagnostics;
	}

	/**
	 * Specifies whether to only check documents that are members of document
	 * sets. The default is false.
	 *
	 * @param checkIfMemberOfDocSet true to only check documents that are
	 *            members of document sets.
	 */
	public void setCheckIfMemberOfDocSet(boolean checkIfMemberOfDocSet) {
		this.checkIfMemberOfDocSet = checkIfMemberOfDocSet;
	}

	/**
	 * Returns the flag set by {@link #setCheckIfMemberOfDocSet}.
	 *
	 * @return the flag set by {@link #setCheckIfMemberOfDocSet}.
	 */
	public boolean getCheckIfMemberOfDocSet() {
		return checkIfMemberOfDocSet;
	}

	public Diagnostic[] documentChecked(Document document, boolean incomplete,
			Diagnostic[] diagnostics) {
		if (incomplete)
			return diagnostics;

		if (checkIfMemberOfDocSet) {
			if (!document.hasProperty(
					com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY))
				return diagnostics;
		}

		// Do not check file as long as it is very much invalid.
		Diagnostic.Severity severity = DiagnosticUtil
				.getDiagnosticSeverity(diagnostics);
		// Diagnostics at or above INVALID_DATA mean the document structure cannot be trusted for
		// link analysis, so existing diagnostics are returned unchanged and no link or anchor
		// warnings are added.
		if (severity.compareTo(Diagnostic.Severity.INVALID_DATA) >= 0)
			return diagnostics;

		int handleLinks = 0;

		// Checking links also needs the local anchors.
		if (checkRefs || checkHrefs)
			handleLinks |= LinkHandler.HANDLE_LINKS | LinkHandler.HANDLE_ANCHORS;
		if (checkAnchors)
			handleLinks |= LinkHandler.HANDLE_ANCHORS;

		IdentityHashMap linkMap = null;

		if ((handleLinks & LinkHandler.HANDLE_LINKS) != 0)
			linkMap = new IdentityHashMap();

		HashMap anchorMap = null;

		if ((handleLinks & LinkHandler.HANDLE_ANCHORS) != 0)
			anchorMap = new HashMap();

		IdentityHashMap errorMap = new IdentityHashMap();

		Collector collector = new Collector(linkMap, anchorMap, errorMap);

		DocumentType docType = LinkHandler.getDocumentType(document);
		LinkType[] linkTypes = LinkHandler.getLinkTypes(document);

		if (excludedLinkTypes != null)
			linkTypes = LinkHandler.excludeLinkTypes(linkTypes,
					excludedLinkTypes);

		collector.traverse(document.getRootElement(), docType, linkTypes,
				handleLinks);

		ArrayList toBeAddedDiagnostics = new ArrayList();

		if (errorMap.size() > 0)
			addErrors(errorMap, toBeAddedDiagnostics);

		// Member documents of the document set are loaded lazily, only when a link actually points
		// outside this document.
		OtherAnchors getAnchors = new OtherAnchors(document);

		// anchorMap is non-null here because checkAnchors set HANDLE_ANCHORS above.
		if (checkAnchors && anchorMap.size() > 0)
			checkAnchors(anchorMap, toBeAddedDiagnostics);

		// linkMap is non-null here because checkRefs or checkHrefs set HANDLE_LINKS above.
		if ((checkRefs || checkHrefs) && linkMap.size() > 0)
			checkLinks(checkRefs, checkHrefs, linkMap, anchorMap, getAnchors,
					document.getSourceURL(), toBeAddedDiagnostics);

		// Only earlier INVALID_REFERENCE diagnostics for broken IDREFs or duplicate IDs are
		// dropped, and only for the checks that are enabled. This happens after the new
		// diagnostics are computed, so the order of the two steps has no effect on the result.
		if (replaceDiagnostics && (checkRefs || checkAnchors))
			diagnostics = removeDiagnostics(diagnostics);

		return addDiagnostics(diagnostics, toBeAddedDiagnostics);
	}

	private class Collector extends LinkHandler {
		private final Map linkSet;
		private final Map anchorSet;
		private final Map errorSet;

		public Collector(Map linkSet,
				Map anchorSet,
				Map errorSet) {
			this.linkSet = linkSet;
			this.anchorSet = anchorSet;
			this.errorSet = errorSet;
		}

		protected Object handleLink(Element element,
				ElementType elementType, Structure structure,
				LinkType linkType, int what, RefList linkList,
				StringList anchorList, StringList errorList) {
			if ((what & LinkHandler.HANDLE_LINKS) != 0)
				addLinks(element, linkType, linkList);

			if ((what & LinkHandler.HANDLE_ANCHORS) != 0)
				addAnchors(element, linkType, anchorList);

			// Bit 4 is the syntax-error flag passed in "what" by parseLink. It has the same value
			// as SKIP_INCLUSIONS but means something different here.
			if ((what & ERROR) != 0) { // Syntax errors were found.
				if (errorSet != null)
					addErrors(element, errorList);
			}

			return null;
		}

		private void addLinks(Element element, LinkType linkType,
				RefList refList) {
			// refList stores flat pairs (URL, ref), so size is twice the number of links. For
			// example, size 4 holds two links, at indexes 0/1 and 2/3.
			int size = refList.size;
			Object[] list = refList.list;

			for (int i = 0; i < size; i += 2) {
				Link link = new Link(linkType, (URL) list[i],
						(String) list[i + 1]);

				// Each map value is either a single Link or a Link[], which avoids allocating an
				// array in the common one-link case. Duplicate links on the same element are
				// stored only once.
				Object value = linkSet.get(element);

				if (value == null) {
					value = link;
				} else if (value instanceof Link) {
					if (!link.equals(value))
						value = new Link[] { (Link) value, link };
				} else { // Link[]
					Link[] array = (Link[]) value;

					if (ArrayUtil.indexOf(array, link) < 0)
						value = ArrayUtil.append(array, link);
				}

				linkSet
						.put(element, value);
			}
		}

		private void addAnchors(Element element, LinkType linkType,
				StringList stringList) {
			// Anchors coming from included content are ignored, so ids repeated across several
			// inclusions are not reported as duplicates.
			if (element.lookupInclusion() != null) {
				// Ids occurring in inclusions are not reported.
			} else {
				int size = stringList.size;
				String[] list = stringList.list;

				for (int i = 0; i < size; i++) {
					Anchor anchor = new Anchor(linkType, list[i]);

					// The map is keyed by Anchor, meaning link type plus name, and the value is an
					// Element or an Element[] in document order. An Element[] therefore means the
					// anchor is duplicated, and elements[0] is taken as the original.
					Object value = anchorSet.get(anchor);

					if (value == null) {
						value = element;
					} else if (value instanceof Element) {
						if (element != value)
							value = new Element[] { (Element) value, element };
					} else { // Element[]
						Element[] array = (Element[]) value;

						if (ArrayUtil.find(array, element) < 0)
							value = ArrayUtil.append(array, element);
					}

					anchorSet.put(anchor, value);
				}
			}
		}

		private void addErrors(Element element, StringList stringList) {
			int size = stringList.size;
			String[] list = stringList.list;

			for (int i = 0; i < size; i++) {
				String error = list[i];

				Object value = errorSet.get(element);
				Object actualValue;

				// Unlike links and anchors, error strings are not deduplicated. Every error
				// reported for an element is kept.
				if (value == null) {
					actualValue = error;
				} else if (value instanceof String) {
					actualValue = new String[] { (String) value, error };
				} else { // String[]
					actualValue = ArrayUtil.append((String[]) value, error);
				}

				errorSet.put(element, actualValue);
			}
		}
	}

	private static void addErrors(Map errorSet,
			List diagnosticList) {
		Iterator iter = errorSet.entrySet()
				.iterator();

		while (iter.hasNext()) {
			Map.Entry entry =
					(Map.Entry) iter.next();

			Element element = (Element) entry.getKey();
			Object value = entry.getValue();

			if (value instanceof String) {
				badLinkOrAnchor(element, (String) value, diagnosticList);
			} else {
				String[] array = (String[]) value;

				for (String error : array)
					badLinkOrAnchor(element, error, diagnosticList);
			}
		}
	}

	private static void badLinkOrAnchor(Element element, String error,
			List diagnosticList) {
		Diagnostic diagnostic = new DiagnosticImpl(element, error,
				Diagnostic.Severity.SEMANTIC_WARNING);
		diagnosticList.add(diagnostic);
	}

	/**
	 * Gives lazy access to the anchors of the other members of the document set. Every public
	 * method runs initialize() once, on first use.
	 */
	private final class OtherAnchors {
		private final Document sourceDocument;
		private final LinkType[] allLinkTypes;
		private boolean initialized;
		// null if no doc set; other member URLs -> Boolean.FALSE | Anchors
		private HashMap map;
		private URL[] urls;

		public OtherAnchors(Document sourceDocument) {
			this.sourceDocument = sourceDocument;
			this.allLinkTypes = (LinkType[]) sourceDocument
					.getProperty(LinkHandler.LINK_TYPES_PROPERTY);
		}

		private void initialize() {
			DocumentSet docSet = (DocumentSet) sourceDocument
					.getProperty(
							com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
			if (docSet == null)
				return;

			URL[] memberURLs = docSet.getMemberURLs();

			URL sourceURL = sourceDocument.getSourceURL();

			// A document that belongs to a set but is not listed among its members is treated as
			// having no document set.
			if (ArrayUtil.indexOf(memberURLs, sourceURL) < 0)
				memberURLs = null;

			if (memberURLs == null)
				return;

			// Create a map containing all URLs except the URL of the sourceDocument.

			map = new HashMap();

			for (URL memberURL : memberURLs) {
				if (!memberURL.equals(sourceURL))
					map.put(memberURL, Boolean.FALSE);
			}

			urls = new URL[map.size()];
			map.keySet().toArray(urls);
		}

		public boolean hasDocumentSet() {
			if (!initialized) {
				initialized = true;
				initialize();
			}

			return (map != null);
		}

		/**
		 * @return true if there is a doc set and the supplied URL is a member URL.
		 */
		public boolean contains(URL url) {
			if (!initialized) {
				initialized = true;
				initialize();
			}

			if (map == null)
				return false;

			Object value = map.get(url);

			return (value != null);
		}

		/**
		 * @return null if no doc set or if the supplied URL is not the URL of a
		 *         member.
		 */
		public Anchors get(URL url) {
			if (!initialized) {
				initialized = true;
				initialize();
			}

			if (map == null)
				return null;

			Object value = map.get(url);

			if (value == null) {
				// URL is not among the member URLs.
				return null;
			} else if (value == Boolean.FALSE) {
				// First request for this member file.

				Anchors anchors;

				// A member file that cannot be read counts as having no anchors. Links into it are
				// then reported as target not found, not as an I/O failure.
				try {
					anchors = Anchors.getAnchors(url, allLinkTypes);
				} catch (IOException e) {
					anchors = new Anchors();
				}

				// Boolean.FALSE is replaced by the loaded Anchors, so each member file is parsed
				// at most once per check.
				map.put(url, anchors);

				return anchors;
			} else {
				return (Anchors) value;
			}
		}

		/**
		 * @return true if any of the member files contains the supplied Anchor.
		 */
		public boolean anyContains(Anchor anchor) {
			if (!initialized) {
				initialized = true;
				initialize();
			}

			if (map == null)
				return false;

			for (URL url : urls) {
				Anchors anchors = get(url);

				if (anchors != null && anchors.contains(anchor))
					return true;
			}

			return false;
		}
	}

	/**
	 * Checks for duplicate Anchor's and report duplicates as
	 * Diagnostic.Severity.SEMANTIC_WARNING.
	 */
	private static void checkAnchors(Map anchorSet,
			List diagnosticList) {
		Iterator iter = anchorSet.entrySet()
				.iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter
					.next();

			Anchor anchor = (Anchor) entry.getKey();
			Object value = entry.getValue();

			// A single Element value means the anchor occurs once, so there is nothing to report.
			if (value instanceof Element)
				continue;

			Element[] elements = (Element[]) value;
			Element originalElement = elements[0];

			// Index 0 is skipped. Each later occurrence gets a warning that points back to the
			// first one.
			for (int i = 1; i < elements.length; i++) {
				Element element = elements[i];

				duplicateAnchor(element, anchor, originalElement,
						diagnosticList);
			}
		}
	}

	private static void duplicateAnchor(Element element, Anchor anchor,
			Element originalElement, List diagnosticList) {
		Diagnostic diagnostic = new DiagnosticImpl(element,
				Msg.msg("duplicateAnchor", anchor.name),
				Diagnostic.Severity.SEMANTIC_WARNING, "DUPLICATE_ANCHOR",
				new Object[] { anchor.name, originalElement });

		diagnosticList.add(diagnostic);
	}

	/**
	 * Checks for broken links.
	 */
	private static void checkLinks(boolean checkRefs, boolean checkHrefs,
			Map linkSet, Map anchorSet,
			OtherAnchors getAnchors, URL sourceURL,
			List diagnosticList) {
		Iterator iter = linkSet.entrySet()
				.iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter
					.next();

			Element element = (Element) entry.getKey();
			Object value = entry.getValue();

			if (value instanceof Link) {
				checkLink(checkRefs, checkHrefs, element, (Link) value,
						anchorSet, getAnchors, sourceURL, diagnosticList);
			} else {
				Link[] links = (Link[]) value;

				for (Link link : links)
					checkLink(checkRefs, checkHrefs, element, link, anchorSet,
							getAnchors, sourceURL, diagnosticList);
			}
		}
	}

	private static void checkLink(boolean checkRefs, boolean checkHrefs,
			Element element, Link link, Map anchorSet,
			OtherAnchors getAnchors, URL sourceURL,
			List diagnosticList) {
		if (link.url == null) {
			// IDREF[S]

			if (checkRefs) {
				Anchor anchor = new Anchor(link.type, link.ref);

				// A missing IDREF target is reported unless the link type supports global refs
				// and another member file has the anchor.
				if (!anchorSet.containsKey(anchor)) {
					if (link.type.hasGlobalRefs()) {
						// Maybe a global ref to a file present in the same
						// document set.

						if (!getAnchors.anyContains(anchor))
							linkTargetNotFound(element, link, diagnosticList);
					} else {
						linkTargetNotFound(element, link, diagnosticList);
					}
				}
			}
		} else {
			// HREF[S]

			if (checkHrefs) {
				if (link.ref == null) {
					// Reference to entire file.

					if (!link.url.equals(sourceURL) && // Not recursive!
							getAnchors.hasDocumentSet()) {
						if (!getAnchors.contains(link.url)) {
							// File not part of document set.

							outsideDocSet(element, link, diagnosticList);
						}
					}
				} else {
					// Reference to specific element

					Anchor anchor = new Anchor(link.type, link.ref);

					// For a link to the document itself, the anchors collected locally are used
					// instead of reloading the file from its URL.
					if (link.url.equals(sourceURL)) {
						// Recursive.

						if (!anchorSet.containsKey(anchor))
							linkTargetNotFound(element, link, diagnosticList);
					} else {
						Anchors anchors = getAnchors.get(link.url);

						if (anchors != null) {
							if (!anchors.contains(anchor))
								linkTargetNotFound(element, link,
										diagnosticList);
						} else {
							// A null result together with an existing document set means the URL
							// is not a member. Without a document set, external targets are not
							// checked.
							if (getAnchors.hasDocumentSet()) {
								// File not part of document set.

								outsideDocSet(element, link, diagnosticList);
							}
						}
					}
				}
			}
		}
	}

	private static void outsideDocSet(Element element, Link link,
			List diagnosticList) {
		Diagnostic diagnostic = new DiagnosticImpl(element,
				Msg.msg("outsideDocSet", URLUtil.toLabel(link.url)),
				Diagnostic.Severity.SEMANTIC_WARNING);
		diagnosticList.add(diagnostic);
	}

	private static void linkTargetNotFound(Element element, Link link,
			List diagnosticList) {
		String message;

		if (link.url == null) {
			message = Msg.msg("linkTargetNotFound", link.ref);
		} else {
			message = Msg.msg("linkTargetNotFound2", link.ref,
					URLUtil.toLabel(link.url));
		}

		Diagnostic diagnostic = new DiagnosticImpl(element, message,
				Diagnostic.Severity.SEMANTIC_WARNING);
		diagnosticList.add(diagnostic);
	}

	private Diagnostic[] removeDiagnostics(Diagnostic[] diagnostics) {
		int N = diagnostics.length;
		if (N == 0)
			return diagnostics;

		ArrayList origDiagnostics = new ArrayList();

		for (int i = 0; i < N; i++) {
			Diagnostic diagnostic = diagnostics[i];
			boolean keep = true;

			// Drop the broken IDREF and duplicate ID diagnostics which are
			// superseded by the ones computed by this checker.

			String info;

			if ((diagnostic.getDiagnosticSeverity() == Diagnostic.Severity.INVALID_REFERENCE)) {
				info = diagnostic.getDiagnosticDetailId();

				// These detail ids are compared with ==, which assumes the diagnostic producer
				// returns these same interned string constants.
				if (checkRefs && info == "BROKEN_IDREF") {
					keep = false;
				} else if (checkAnchors) {
					if ((info == "DUPLICATE_ID") || (info == "ORIGINAL_ID"))
						keep = false;
				}
			}

			if (keep)
				origDiagnostics.add(diagnostic);
		}

		int size = origDiagnostics.size();
		// If nothing was removed, the original array is returned so no copy is made.
		if (size == N)
			return diagnostics;

		diagnostics = new Diagnostic[size];
		origDiagnostics.toArray(diagnostics);

		return diagnostics;
	}

	private static Diagnostic[] addDiagnostics(Diagnostic[] diagnostics,
			List toBeAddedDiagnostics) {
		int newSize = toBeAddedDiagnostics.size();
		if (newSize == 0)
			return diagnostics;

		int origSize = diagnostics.length;

		// The original array is returned when nothing is added. Otherwise a new array is built,
		// with the original diagnostics first and the new ones after them.
		if (origSize == 0) {
			diagnostics = new Diagnostic[newSize];
			toBeAddedDiagnostics.toArray(diagnostics);
		} else {
			Diagnostic[] original = diagnostics;

			diagnostics = new Diagnostic[origSize + newSize];
			System.arraycopy(original, 0, diagnostics, 0, origSize);

			for (int i = 0; i < newSize; i++)
				diagnostics[origSize + i] = (Diagnostic) toBeAddedDiagnostics
						.get(i);
		}

		return diagnostics;
	}
}
