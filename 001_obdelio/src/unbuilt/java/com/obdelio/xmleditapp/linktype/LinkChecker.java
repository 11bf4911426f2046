/*
 * Adds link and anchor warnings to a document's existing diagnostics each time documentChecked is
 * called. A Collector traversal over the document's link types gathers three things: each
 * element's links, the elements defining each anchor, and any link errors. documentChecked then
 * reports those errors, duplicate anchors, and links whose target anchor or document is missing.
 * It consults OtherAnchors, which reads the anchors of other document set members only when a link
 * needs them. It can also drop validator ID/IDREF diagnostics that these checks replace, and
 * returns old plus new diagnostics as one array.
 */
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
import java.util.List;
import java.util.Map;

public final class LinkChecker extends ValidateHookBase {
	/**
	 * Null means no link type is excluded; the array setter never stores an empty array, so null
	 * is the only "none" value.
	 */
	private String[] excludedLinkTypes;

	private boolean checkRefs;
	private boolean checkHrefs;
	private boolean checkAnchors;

	/**
	 * When set, existing ID/IDREF diagnostics that this hook's own checks cover are dropped before
	 * the new ones are appended; see removeDiagnostics.
	 */
	private boolean replaceDiagnostics;
	/**
	 * When set, a document lacking the document set property is returned unchanged, with no links
	 * checked.
	 */
	private boolean checkIfMemberOfDocSet;

	/**
	 * All three checks start enabled; replaceDiagnostics and checkIfMemberOfDocSet start false.
	 */
	public LinkChecker() {
		checkAnchors = true;

		checkHrefs = true;
		checkRefs = true;
	}

	// Configuration for LinkType.

	/**
	 * Specifies the LinkType ids to be excluded when gathering links and
	 * anchors. The default is null, meaning that all link types are
	 * considered.
	 */
	public void setExcludedLinkTypes(String ids) {
		setExcludedLinkTypes(XMLText.splitList(ids));
	}

	public void setExcludedLinkTypes(String[] ids) {
		// An empty array becomes null so documentChecked skips LinkHandler.excludeLinkTypes
		// entirely.
		if (ids != null && ids.length == 0) {
			ids = null;
		}

		excludedLinkTypes = ids;
	}

	public String[] getExcludedLinkTypes() {
		return excludedLinkTypes;
	}

	// Configuration for documentChecked().

	public void setCheckRefs(boolean checkRefs) {
		this.checkRefs = checkRefs;
	}

	public boolean getCheckRefs() {
		return checkRefs;
	}

	public void setCheckHrefs(boolean checkHrefs) {
		this.checkHrefs = checkHrefs;
	}

	public boolean getCheckHrefs() {
		return checkHrefs;
	}

	public void setCheckAnchors(boolean checkAnchors) {
		this.checkAnchors = checkAnchors;
	}

	public boolean getCheckAnchors() {
		return checkAnchors;
	}

	public void setReplaceDiagnostics(boolean replaceDiagnostics) {
		this.replaceDiagnostics = replaceDiagnostics;
	}

	public boolean getReplaceDiagnostics() {
		return replaceDiagnostics;
	}

	public void setCheckIfMemberOfDocSet(boolean checkIfMemberOfDocSet) {
		this.checkIfMemberOfDocSet = checkIfMemberOfDocSet;
	}

	public boolean getCheckIfMemberOfDocSet() {
		return checkIfMemberOfDocSet;
	}

	@Override
	public Diagnostic[] documentChecked(Document doc, boolean completed,
			Diagnostic[] diags) {
		// Checks run only on calls where completed is false; a call with completed true gets its
		// diagnostics back untouched.
		if (completed) {
			return diags;
		}

		if (checkIfMemberOfDocSet &&
				!doc.hasProperty(
					com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY)) {
			return diags;
		}

		// If the existing diagnostics already reach INVALID_DATA or above, the document is left as
		// is.
		Diagnostic.Severity severity = DiagnosticUtil.getDiagnosticSeverity(
			diags);
		if (severity.compareTo(Diagnostic.Severity.INVALID_DATA) >= 0) {
			// Don't bother going any further.
			return diags;
		}

		// Bit 1: gather links; bit 2: gather anchors.
		int request = 0;
		if (checkRefs || checkHrefs) {
			// Links need the anchors they may point to.
			request |= 3;
		}
		if (checkAnchors) {
			request |= 2;
		}

		// Example: checkRefs alone gives request 3, checkAnchors alone gives 2. So linkSet exists
		// whenever checkRefs or checkHrefs is set, and anchorSet whenever any check is enabled.
		// That keeps the size() calls below non-null. Link keys compare by element identity.
		Map<Element,Object> linkSet = null;
		if ((request & 1) != 0) {
			linkSet = new IdentityHashMap<>();
		}

		// Keys are Anchor values, so equal type and name from different elements share one entry,
		// which is how duplicates are found.
		Map<Anchor,Object> anchorSet = null;
		if ((request & 2) != 0) {
			anchorSet = new HashMap<>();
		}

		// Always allocated, so errors reported by the traversal are collected whatever the request
		// bits are.
		Map<Element,Object> errorSet = new IdentityHashMap<>();

		Collector collector = new Collector(linkSet, anchorSet, errorSet);

		DocumentType dtd = LinkHandler.getDocumentType(doc);
		LinkType[] linkTypes = LinkHandler.getLinkTypes(doc);
		if (excludedLinkTypes != null) {
			linkTypes = LinkHandler.excludeLinkTypes(
				linkTypes, excludedLinkTypes);
		}

		// Fills linkSet, anchorSet and errorSet through the Collector callbacks; nothing else
		// writes them.
		collector.traverse(doc.getRootElement(), dtd, linkTypes, request);

		ArrayList newDiags = new ArrayList<>();

		if (errorSet.size() > 0) {
			LinkChecker.addErrors(errorSet, newDiags);
		}

		// Cheap to create: the document set and other members' anchors are read only when a link
		// check first asks for them.
		OtherAnchors others = new OtherAnchors(doc);

		if (checkAnchors && anchorSet.size() > 0) {
			LinkChecker.checkAnchors(anchorSet, newDiags);
		}

		if ((checkRefs || checkHrefs) && linkSet.size() > 0) {
			LinkChecker.checkLinks(checkRefs, checkHrefs,
				linkSet, anchorSet, others, doc.getSourceURL(), newDiags);
		}

		// Runs after the new diagnostics are built, so only the validator's earlier ID/IDREF
		// reports are affected, never this hook's own.
		if (replaceDiagnostics && (checkRefs || checkAnchors)) {
			diags = removeDiagnostics(diags);
		}

		// The new diagnostics go after the possibly trimmed existing ones.
		return addDiagnostics(diags, newDiags);
	}

	/**
	 * Each map value holds a single object until a second distinct item arrives, then an array.
	 * Every reader tests instanceof to handle both shapes.
	 */
	private class Collector extends LinkHandler {
		private final Map<Element,Object> linkSet;
		private final Map<Anchor,Object> anchorSet;
		private final Map<Element,Object> errorSet;

		public Collector(Map<Element,Object> linkSet,
				Map<Anchor,Object> anchorSet, Map<Element,Object> errorSet) {
			this.linkSet = linkSet;
			this.anchorSet = anchorSet;
			this.errorSet = errorSet;
		}

		@Override
		protected Object handleLink(Element elem, ElementType elemType,
				Structure docType, LinkType linkType, int linkFlags,
				RefList refs, StringList anchors, StringList errors) {
			// Bit 1 carries links, bit 2 anchors, bit 4 errors, matching the request bits passed
			// to traverse.
			if ((linkFlags & 1) != 0) {
				// linkSet is never null.
				addLinks(elem, linkType, refs);
			}

			if ((linkFlags & 2) != 0) {
				// anchorSet is never null.
				addAnchors(elem, linkType, anchors);
			}

			if ((linkFlags & 4) != 0 &&
					errorSet != null) {
				addErrors(elem, errors);
			}

			return null;
		}

		@SuppressWarnings("unchecked")
		private void addLinks(Element elem, LinkType linkType, RefList refs) {
			// refs.list holds pairs: a target URL, null when no other document is named, then the
			// ref string. size counts slots, so size 4 gives two links.
			int size = refs.size;
			Object[] list = refs.list;

			for (int i = 0; i < size; i += 2) {
				Link link = new Link(linkType,
					(URL) list[i], (String) list[i + 1]);

				Object entry = linkSet.get(elem);

				// Example: links A, B, A on one element store A, then [A, B]; the third is found
				// by ArrayUtil.indexOf and not added again.
				if (entry == null) {
					entry = link;
				} else if (entry instanceof Link) {
					Link link0 = (Link) entry;
					if (!link.equals(link0)) {
						Link[] list2 = new Link[2];
						list2[0] = link0;
						list2[1] = link;
						entry = list2;
					}
				} else {
					Link[] list2 = (Link[]) entry;
					if (ArrayUtil.indexOf(list2, link) < 0) {
						entry = ArrayUtil.append(list2, link);
					}
				}

				linkSet.put(elem, entry);
			}
		}

		@SuppressWarnings("unchecked")
		private void addAnchors(Element elem, LinkType linkType,
				StringList names) {

			if (elem.lookupInclusion() != null) {
				// Anchors inside included content are not collected.

				return;
			}

			int size = names.size;
			String[] list = names.list;

			for (int i = 0; i < size; i++) {
				Anchor anchor = new Anchor(linkType, list[i]);

				// A second element defining the same type and name turns the value into an array,
				// which checkAnchors reports as a duplicate.
				Object entry = anchorSet.get(anchor);

				if (entry == null) {
					entry = elem;
				} else if (entry instanceof Element) {
					Element elem0 = (Element) entry;
					// The same element reporting a name twice stays a single entry.
					if (elem != elem0) {
						Element[] list2 = new Element[2];
						list2[0] = elem0;
						list2[1] = elem;
						entry = list2;
					}
				} else {
					Element[] list2 = (Element[]) entry;
					if (ArrayUtil.find(list2, elem) < 0) {
						entry = ArrayUtil.append(list2, elem);
					}
				}

				anchorSet.put(anchor, entry);
			}
		}

		@SuppressWarnings("unchecked")
		private void addErrors(Element elem, StringList errors) {
			int size = errors.size;
			String[] list = errors.list;

			for (int i = 0; i < size; i++) {
				String error = list[i];

				// Unlike links and anchors, errors are not deduplicated: the same message twice
				// yields two diagnostics.
				Object entry = errorSet.get(elem);

				if (entry == null) {
					entry = error;
				} else if (entry instanceof String) {
					String[] errors2 = new String[2];
					errors2[0] = (String) entry;
					errors2[1] = error;

					entry = errors2;
				} else {
					String[] errors2 = (String[]) entry;
					entry = ArrayUtil.append(errors2, error);
				}

				errorSet.put(elem, entry);
			}
		}
	}

	// -----------------------------------------------------------------------
	// Errors
	// -----------------------------------------------------------------------

	private static void addErrors(Map<Element,Object> linkSet,
			List<Diagnostic> diags) {

		// The parameter receives errorSet; each stored message becomes one semantic warning on its
		// element.
		for (Map.Entry<Element,Object> entry : linkSet.entrySet()) {
			Element elem = entry.getKey();
			Object value = entry.getValue();

			if (value instanceof String) {
				LinkChecker.badLinkOrAnchor(elem, (String) value, diags);
			} else {
				String[] errors = (String[]) value;
				for (String error : errors) {
					LinkChecker.badLinkOrAnchor(elem, error, diags);
				}
			}
		}
	}

	private static void badLinkOrAnchor(Element elem, String description,
			List<Diagnostic> diags) {
		Diagnostic diag = new DiagnosticImpl(elem,
			description, Diagnostic.Severity.SEMANTIC_WARNING);
		diags.add(diag);
	}

	// -----------------------------------------------------------------------
	// Other Anchors
	// -----------------------------------------------------------------------

	private final class OtherAnchors {
		private final Document doc;
		private final LinkType[] allLinkTypes;

		/**
		 * Set before initialize() so a document without a usable set is not looked up again on
		 * later calls.
		 */
		private boolean initialized;
		/**
		 * Keys are the other members; a value is Boolean.FALSE until that member's anchors are
		 * read, then its Anchors. The map stays null when there is no set or the set does not list
		 * this document.
		 */
		private HashMap<URL,Object> map;
		/**
		 * Snapshot of the member URLs that anyContains walks.
		 */
		private URL[] urls;

		public OtherAnchors(Document doc) {
			this.doc = doc;
			// Uses the document's full link type list, not the one filtered by excludedLinkTypes,
			// when reading other documents.
			this.allLinkTypes = (LinkType[]) doc.getProperty(
				LinkHandler.LINK_TYPES_PROPERTY);
		}

		// The other documents of the document set that doc belongs to (if
		// any). An Anchors instance for each of them is created and cached
		// on demand.

		private void initialize() {
			DocumentSet docSet = (DocumentSet)
				doc.getProperty(
					com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

			if (docSet == null) {
				return;
			}

			URL[] members = docSet.getMemberURLs();

			// Ignore a document set which does not list this document.
			URL focusedDocument = doc.getSourceURL();
			if (members != null && ArrayUtil.indexOf(members,
					focusedDocument) < 0) {
				members = null;
			}

			if (members == null) {
				return;
			}

			map = new HashMap<>();

			// The focused document is left out, so the map and urls cover only other members.
			for (URL url : members) {
				if (!url.equals(focusedDocument)) {
					map.put(url, Boolean.FALSE);
				}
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

		public boolean contains(URL url) {
			if (!initialized) {
				initialized = true;

				initialize();
			}

			if (map == null) {
				return false;
			}

			Object value = map.get(url);
			return (value != null);
		}

		public Anchors get(URL url) {
			if (!initialized) {
				initialized = true;

				initialize();
			}

			if (map == null) {
				return null;
			}

			Object value = map.get(url);

			if (value == null) {
				return null;
			} else if (value == Boolean.FALSE) {
				// Cache it.
				Anchors anchors;
				// A read failure is cached as an empty Anchors. It is not retried, and every
				// anchor looked up in that member then counts as missing.
				try {
					anchors = Anchors.getAnchors(url, allLinkTypes);
				} catch (IOException ex) {
					anchors = new Anchors();
				}
				map.put(url, anchors);

				return anchors;
			} else {
				return (Anchors) value;
			}
		}

		public boolean anyContains(Anchor anchor) {
			if (!initialized) {
				initialized = true;

				initialize();
			}

			if (map == null) {
				return false;
			}

			URL[] list = urls;
			// Loads members one at a time and stops at the first holding the anchor; a missing
			// anchor reads every member.
			for (URL url : list) {
				Anchors anchors = get(url);
				if (anchors != null && anchors.contains(anchor)) {
					return true;
				}
			}

			return false;
		}
	}

	// -----------------------------------------------------------------------
	// Check for Anchors
	// -----------------------------------------------------------------------

	private static void checkAnchors(Map<Anchor,Object> anchorSet,
			List<Diagnostic> diags) {
		for (Map.Entry<Anchor,Object> entry : anchorSet.entrySet()) {
			Anchor anchor = entry.getKey();
			Object value = entry.getValue();

			// A single defining element is not a duplicate.
			if (value instanceof Element) {
				continue;
			}

			Element[] list = (Element[]) value;
			Element elem0 = list[0];

			// Example: anchor x on e1, e2, e3 gives two warnings, on e2 and e3, each citing e1.
			for (int i = 1; i < list.length; i++) {
				LinkChecker.duplicateAnchor(list[i], anchor, elem0, diags);
			}
		}
	}

	private static void duplicateAnchor(Element elem2, Anchor anchor,
			Element elem1, List<Diagnostic> diags) {
		// The warning sits on the later element and carries the first one, with detail id
		// DUPLICATE_ANCHOR.
		Diagnostic diag = new DiagnosticImpl(elem2,
			Msg.msg("duplicateAnchor", anchor.name),
			Diagnostic.Severity.SEMANTIC_WARNING,
			"DUPLICATE_ANCHOR", new Object[] { anchor.name, elem1 } );
		diags.add(diag);
	}

	// -----------------------------------------------------------------------
	// Check for Links
	// -----------------------------------------------------------------------

	private static void checkLinks(boolean checkRefs, boolean checkHrefs,
			Map<Element,Object> linkSet, Map<Anchor,Object> anchorSet,
			OtherAnchors others, URL focusedDocument, List<Diagnostic> diags) {
		for (Map.Entry<Element,Object> entry : linkSet.entrySet()) {
			Element elem = entry.getKey();
			Object value = entry.getValue();

			if (value instanceof Link) {
				checkLink(checkRefs, checkHrefs,
					elem, (Link) value, anchorSet, others, focusedDocument,
					diags);
			} else {
				Link[] links = (Link[]) value;
				for (Link link : links) {
					checkLink(checkRefs, checkHrefs,
						elem, link, anchorSet, others, focusedDocument, diags);
				}
			}
		}
	}

	private static void checkLink(boolean checkRefs, boolean checkHrefs,
			Element elem, Link link, Map<Anchor,Object> anchorSet,
			OtherAnchors others, URL focusedDocument, List<Diagnostic> diags) {
		// Both branches look anchors up in anchorSet, which exists whenever this runs because link
		// checks also request anchors.
		if (link.url == null) {
			// No target document URL: check that the referenced anchor
			// exists.

			if (!checkRefs) {
				return;
			}

			// Look in the focused document and, for link types having
			// global references, also in the other documents of the
			// document set.

			Anchor anchor = new Anchor(link.type, link.ref);

			// An anchor missing from this document is reported unless its link type has global
			// references and another member of the document set defines it.
			if (anchorSet.containsKey(anchor) == false &&
					(!link.type.hasGlobalRefs() ||
					others.anyContains(anchor) == false)) {
				LinkChecker.linkTargetNotFound(elem, link, diags);
			}
		} else {
			// Target document URL: link to another document, possibly to
			// an anchor in it.

			if (!checkHrefs) {
				return;
			}

			if (link.ref == null) {
				if (!link.url.equals(focusedDocument)) {
					// Is the document which is the target of this link in the
					// document set?

					if (others.hasDocumentSet() &&
							others.contains(link.url) == false) {
						LinkChecker.outsideDocSet(elem, link, diags);
					}
				} else {
					// Link to the focused document itself: nothing to check.
				}
			} else {
				// Link into a named document at a specific anchor.
				Anchor anchor = new Anchor(link.type, link.ref);

				if (link.url.equals(focusedDocument)) {
					if (anchorSet.containsKey(anchor) == false) {
						LinkChecker.linkTargetNotFound(elem, link, diags);
					}
				} else {
					// Null when there is no document set or the URL is not another member.
					Anchors other = others.get(link.url);

					if (other != null) {
						if (other.contains(anchor) == false) {
							LinkChecker.linkTargetNotFound(elem, link, diags);
						} // else: ok
					} else if (others.hasDocumentSet()) {
						// Not in document set.

						LinkChecker.outsideDocSet(elem, link, diags);
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------

	private static void outsideDocSet(Element elem, Link link,
			List<Diagnostic> diags) {
		Diagnostic diag = new DiagnosticImpl(elem,
			Msg.msg("outsideDocSet", URLUtil.toLabel(link.url)),
			Diagnostic.Severity.SEMANTIC_WARNING);
		diags.add(diag);
	}

	private static void linkTargetNotFound(Element elem, Link link,
			List<Diagnostic> diags) {
		// The two-argument message also names the target document, built by URLUtil.toLabel.
		String msg;
		if (link.url == null) {
			msg = Msg.msg("linkTargetNotFound", link.ref);
		} else {
			msg = Msg.msg("linkTargetNotFound2", link.ref,
				URLUtil.toLabel(link.url));
		}

		Diagnostic diag = new DiagnosticImpl(elem,
			msg, Diagnostic.Severity.SEMANTIC_WARNING);
		diags.add(diag);
	}

	// -----------------------------------------------------------------------
	// Diagnostic utils
	// -----------------------------------------------------------------------

	private Diagnostic[] removeDiagnostics(Diagnostic[] diags) {
		int size = diags.length;

		if (size == 0) {
			return diags;
		}

		ArrayList extract = new ArrayList();

		for (int i = 0; i < size; ++i) {
			Diagnostic diag = diags[i];

			boolean keepIt = true;

			Diagnostic.Severity severity = diag.getDiagnosticSeverity();

			// eg: <validation-error message='Broken IDREF value
			// "foo0".'>BROKEN_IDREF</validation-error>

			// eg: <validation-error message='Original: bar0'>ORIGINAL_ID</validation-error>
			if (severity == Diagnostic.Severity.INVALID_REFERENCE) {
				String detailId = diag.getDiagnosticDetailId();

				if ((checkRefs && detailId == "BROKEN_IDREF") ||
						(checkAnchors && (detailId == "DUPLICATE_ID" ||
							detailId == "ORIGINAL_ID"))) {
					keepIt = false;
				}
			}

			if (keepIt) {
				extract.add(diag);
			}
		}

		size = extract.size();
		// Returns the original array when nothing was dropped, so callers can compare by identity.
		if (size == diags.length) {
			// No change.
			return diags;
		}

		Diagnostic[] newDiags = new Diagnostic[size];

		extract.toArray(newDiags);

		return newDiags;
	}

	private static Diagnostic[] addDiagnostics(Diagnostic[] oldDiags,
			List<Diagnostic> newDiags) {

		int newLen = newDiags.size();
		// With no new diagnostics the caller's array is returned as is, not copied.
		if (newLen == 0) {
			return oldDiags;
		}

		int oldLen = oldDiags.length;
		if (oldLen == 0) {
			Diagnostic[] joint = new Diagnostic[newLen];
			newDiags.toArray(joint);

			return joint;
		}

		// The result keeps the old diagnostics first, then the new ones in the order they were
		// added.
		Diagnostic[] joint = new Diagnostic[oldLen + newLen];

		System.arraycopy(oldDiags, 0, joint, 0, oldLen);

		for (int i = 0; i < newLen; i++) {
			joint[oldLen + i] = (Diagnostic) newDiags.get(i);
		}

		return joint;
	}
}
