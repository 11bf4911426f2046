package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.Structure;

import java.util.Stack;

public abstract class LinkHandler extends Traversal.HandlerBase implements
		Constants {
	/**
	 * Used whenever a document has no LINK_TYPES_PROPERTY, so plain ID/IDREF checking is the
	 * fallback.
	 */
	public static final LinkType[] DEFAULT_LINK_TYPES = new LinkType[] { IDLinkType.INSTANCE, };

	/**
	 * @see #traverse
	 */
	public static final int HANDLE_LINKS = 1;

	/**
	 * @see #traverse
	 */
	public static final int HANDLE_ANCHORS = 2;

	/**
	 * @see #traverse
	 */
	public static final int SKIP_INCLUSIONS = 4;

	//
	// Scheme:
	//
	// enterElement() calls LinkParser.parseLink() for each link type. The
	// parser stores in linkList, anchorList and errorBuffer the computed
	// links, anchors and errors. Then enterElement() calls handleLink() with
	// these lists. When handleLink() returns non-null, the traversal stops
	// immediately.
	//

	private static final class StackItem {
		public final Element element;
		public final ElementType elementType;
		public final Structure structure;

		public StackItem(Element element, ElementType elementType,
				Structure structure) {
			this.element = element;
			this.elementType = elementType;
			this.structure = structure;
		}
	}

	private RefList linkBuffer = new RefList();
	private StringList anchorBuffer = new StringList();
	private StringList errorBuffer = new StringList();

	private DocumentType docType;
	private LinkType[] linkTypes;
	private boolean skipInclusions;
	private LinkParser[] linkParsers;
	private Stack stack;
	private RefList linkList;
	private StringList anchorList;

	/**
	 * Calls {@link #traverse(Element, DocumentType, LinkType[], int) traverse}
	 * with the appropriate document type and link types.
	 * <p>
	 * Returns the result of the traversal as returned by
	 * {@link #handleLink}.
	 *
	 * @param document a document to be traversed.
	 * @param mode a combination of HANDLE_LINKS, HANDLE_ANCHORS and
	 *            SKIP_INCLUSIONS.
	 * @return the object which caused the traversal to stop or null if the
	 *         traversal has terminated normally.
	 */
	public Object traverse(Document document, int mode) {
		DocumentType docType = getDocumentType(document);
		LinkType[] linkTypes = getLinkTypes(document);

		return traverse(document.getRootElement(), docType, linkTypes, mode);
	}

	public static DocumentType getDocumentType(Document document) {
		DocumentType docType = (DocumentType) document
				.getProperty(com.obdelio.xml.doc.Constants.DOCUMENT_TYPE_PROPERTY);
		if (docType == null)
			docType = AnyDocumentType.INSTANCE;

		return docType;
	}

	/**
	 * @return document.getProperty(LINK_TYPES_PROPERTY) or DEFAULT_LINK_TYPES
	 *         if this property does not exist.
	 */
	public static LinkType[] getLinkTypes(Document document) {
		LinkType[] linkTypes = (LinkType[]) document
				.getProperty(LINK_TYPES_PROPERTY);
		if (linkTypes == null)
			linkTypes = DEFAULT_LINK_TYPES;

		return linkTypes;
	}

	public static LinkType getLinkType(Document document, String name) {
		LinkType[] linkTypes = getLinkTypes(document);

		for (LinkType linkType : linkTypes) {
			if (linkType.getName().equals(name))
				return linkType;
		}

		return null;
	}

	public static LinkType[] excludeLinkTypes(LinkType[] linkTypes,
			String[] excludedLinkTypes) {
		if (excludedLinkTypes == null || excludedLinkTypes.length == 0)
			return linkTypes;

		if (linkTypes == null)
			return linkTypes;

		int N = linkTypes.length;
		if (N == 0)
			return linkTypes;

		// Allocated at full size and trimmed afterwards. For example, 3 types with 1 excluded
		// leaves j=2, so the array is trimmed to 2. If none are excluded, the array is not trimmed
		// but is still a new array.
		LinkType[] actualLinkTypes = new LinkType[N];
		int j = 0;

		for (LinkType t : linkTypes) {
			if (ArrayUtil.indexOf(excludedLinkTypes, t.getName()) < 0)
				actualLinkTypes[j++] = t;
		}

		if (j != actualLinkTypes.length)
			actualLinkTypes = ArrayUtil.trimToSize(
					actualLinkTypes, j);

		return actualLinkTypes;
	}

	/**
	 * Traverses an element (perhaps an entire document) and issues
	 * {@link #handleLink} calls.
	 *
	 * @param mode a combination of HANDLE_LINKS, HANDLE_ANCHORS and
	 *            SKIP_INCLUSIONS.
	 * @return the object which caused the traversal to stop or null if the
	 *         traversal has terminated normally.
	 */
	public Object traverse(Element element, DocumentType docType,
			LinkType[] linkTypes, int mode) {
		this.docType = docType;
		this.linkTypes = linkTypes;
		this.skipInclusions = ((mode & SKIP_INCLUSIONS) != 0);

		// linkTypes must be non-null here. Callers get it through getLinkTypes, which never
		// returns null.
		int N = linkTypes.length;
		linkParsers = new LinkParser[N];

		for (int i = 0; i < N; i++) {
			LinkType linkType = linkTypes[i];
			linkParsers[i] = linkType.getLinkParser();

			// The element-type stack is built only if at least one link type needs element types.
			// Otherwise elementType and structure passed to parsers stay null.
			if ((stack == null) && linkType.needsElementType())
				stack = new Stack();
		}

		linkList = ((mode & HANDLE_LINKS) != 0) ? linkBuffer : null;
		anchorList = ((mode & HANDLE_ANCHORS) != 0) ? anchorBuffer : null;

		// The finally block resets all per-traversal state, including after an early stop or an
		// exception, so the handler can be reused for another traversal.
		try {
			return Traversal.traverse(element, this);
		} finally {
			if (stack != null) {
				while (!stack.empty())
					stack.pop();

				stack = null;
			}

			this.docType = null;
			this.linkTypes = null;
			this.skipInclusions = false;
			this.linkParsers = null;
			if (linkList != null) {
				linkBuffer.clear();
				this.linkList = null;
			}
			if (anchorList != null) {
				anchorBuffer.clear();
				this.anchorList = null;
			}
			errorBuffer.clear();
		}
	}

	public Object enterElement(Element element) {
		// Returning LEAVE_ELEMENT skips the whole included subtree. leaveElement is assumed not to
		// be called for it, since nothing was pushed on the stack.
		if (skipInclusions && (element.getInclusion() != null))
			return Traversal.LEAVE_ELEMENT;

		ElementType elementType = null;
		Structure structure = null;

		if (stack != null) {
			// An empty stack means this is the root of the traversal, so its type comes from the
			// document type rather than from a parent field.
			if (stack.empty()) {
				// Root element.
				elementType = docType.getElementType(element);
			} else {
				StackItem item = (StackItem) stack.peek();

				int index = item.element.indexOfChild(element);
				// The child's element type is found through the field that matches this child's
				// position in the parent's computed structure.
				Field field = (Field) item.structure.childNodeItems[index];

				elementType = item.elementType.getChildElementType(field,
						element.getName());
			}

			if (elementType == null)
				elementType = AnyElementType.INSTANCE;

			structure = new Structure();

			// If the element does not match its declared content model, it falls back to a lax
			// type, so a structure is still computed and traversal of invalid content can go on.
			if (!elementType.getStructure(element, false, structure)) {
				elementType = new LaxElementType(elementType);
				elementType.getStructure(element, false, structure);
			}

			stack.push(new StackItem(element, elementType, structure));
		}

		// The shared buffers are cleared before each link type, so handleLink only sees what the
		// current parser produced. Handlers must copy anything they keep.
		for (int i = 0; i < linkTypes.length; ++i) {
			if (linkList != null)
				linkList.clear();
			if (anchorList != null)
				anchorList.clear();
			errorBuffer.clear();

			int handled = linkParsers[i].parseLink(element, elementType,
					structure, linkList, anchorList, errorBuffer);
			if (handled != 0) {
				Object returnValue = handleLink(element, elementType,
						structure, linkTypes[i], handled, linkList,
						anchorList, errorBuffer);

				// A non-null result stops the whole traversal. The stack is then cleaned up by
				// traverse's finally block.
				if (returnValue != null)
					return returnValue;
			}
		}

		return null;
	}

	public Object leaveElement(Element element) {
		// Pops the item pushed in enterElement for this element, keeping the stack in step with
		// the depth.
		if (stack != null)
			stack.pop();

		return null;
	}

	/**
	 * @param elementType Required if LinkType.needsElementType() returns true
	 *            for this link type.
	 * @param structure Required if LinkType.needsElementType() returns true for
	 *            this link type.
	 * @param what A combination of HANDLE_LINKS, HANDLE_ANCHORS and 4 (syntax
	 *            errors were found).
	 * @param linkList List of references. Each reference takes the form (URL
	 *            url, String ref). When URL is null, ref is an IDREF (a
	 *            local reference). When URL is non-null, ref names a target
	 *            in that URL or is null for the entire file.
	 * @param anchorList List of Anchor names.
	 * @param errorList List of syntax errors in links.
	 * @return null to let the traversal continue or a non-null object to stop
	 *         the traversal.
	 */
	protected abstract Object handleLink(Element element,
			ElementType elementType, Structure structure, LinkType linkType,
			int what, RefList linkList, StringList anchorList,
			StringList errorList);
}
