package com.obdelio.xml.load;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.ContentTypeUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;

/**
 * Normalizes whitespace according to a DocumentType: whitespace-only text
 * is removed from the elements having element-only (or empty) content and
 * whitespace is compressed in the other elements, except inside the
 * elements where whitespace is preserved (<tt>xml:space="preserve"</tt>,
 * specified or by default, or preserve-space elements of the document).
 * The content type of the elements having no element type is guessed from
 * their children.
 */
public class SpaceNormalizer
    implements SpaceProcessor
{
    protected final DocumentType documentType;

    public SpaceNormalizer(DocumentType documentType)
    {
        this.documentType = documentType;
    }

    /**
     * Normalizes the whitespace of specified Document or Element.
     */
    public void processSpace(Node node)
    {
        // A document without a root element is left unchanged. The element's parent, possibly
        // null, is the context for inherited preservation.
        Element element = (node.getType() == Node.Type.DOCUMENT) ?
            ((Document) node).getRootElement() : (Element) node;
        if (element != null) {
            processSpace(element, documentType.getElementType(element),
                         element.getParentElement());
        }
    }

    /**
     * Normalizes the whitespace of specified element, having specified type,
     * which is (or will be) a descendant of <code>context</code>.
     *
     * @param type the type of <code>element</code>; null if unknown
     * @param context the element from which the preservation of whitespace
     *   is inherited; may be null
     */
    public void processSpace(Element element, ElementType type,
                             Element context)
    {
        // Only the context's state is read here. The element's own xml:space is tested by
        // isPreserve in normalize.
        boolean inherited = (context != null) &&
            DocumentTypeUtil.hasPreserveSpace(context);
        normalize(element, type, inherited);
    }

    private void normalize(Element element, ElementType type,
                           boolean inheritedPreserve)
    {
        // This is computed before the children are visited, because it is passed down to them as
        // their inherited state.
        boolean preserve = isPreserve(element, inheritedPreserve);
        ContentType contentType = (type == null) ?
            ContentTypeUtil.guessContentType(element) :
            type.getElementContentType();
        // EMPTY is handled like element-only content, so stray whitespace is removed from it too.
        boolean elementOnly = (contentType == ContentType.ELEMENT_ONLY ||
                               contentType == ContentType.EMPTY);

        Node child = element.getFirstChild();
        while (child != null) {
            // The next sibling is saved before the switch because removeChild unlinks the child.
            Node next = child.getNextSibling();

            switch (child.getType()) {
            case TEXT:
                if (!preserve) {
                    Text text = (Text) child;
                    // In element-only content, text that is not all whitespace falls through both
                    // branches and is kept unchanged.
                    if (elementOnly && text.isXMLSpace()) {
                        element.removeChild(text);
                    } else if (!elementOnly) {
                        String s = text.getText();
                        String compressed = XMLText.compressWhiteSpace(s);
                        // Text is only set when compression changed something, so unchanged nodes
                        // are never modified.
                        if (!compressed.equals(s)) {
                            text.setText(compressed);
                        }
                    }
                }
                break;
            case ELEMENT:
                {
                    Element childElement = (Element) child;
                    // Each child gets its own type from the document type. This element's preserve
                    // state becomes the child's inherited one.
                    normalize(childElement,
                              documentType.getElementType(childElement),
                              preserve);
                }
                break;
            default:
                break;
            }

            child = next;
        }

        // An element that may hold text and has none gets an empty text node: the place of the
        // caret, as the editor gives to the elements it makes (EditUtil.normalizeText).
        if (element.hasNoContent() && (contentType == ContentType.DATA ||
                                       contentType == ContentType.MIXED1 ||
                                       (contentType == ContentType.MIXED2 &&
                                        !(type instanceof AnyElementType)))) {
            element.appendChild(new Text());
        }
    }

    private static boolean isPreserve(Element element, boolean inherited)
    {
        // An explicit or default xml:space decides outright. Any value other than "preserve",
        // after trimming, cancels inherited preservation.
        String space = element.getAttribute(Name.XML_SPACE);
        if (space == null) {
            space = DocumentTypeUtil.getAttributeDefaultValue(element,
                                                              Name.XML_SPACE);
        }
        if (space != null) {
            return "preserve".equals(space.trim());
        }

        Document doc = element.getDocument();
        if (doc != null) {
            // Preserve-space elements of the document are consulted only when xml:space has no
            // value at all.
            ElementMatcher matcher = (ElementMatcher)
                doc.getProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
            if (matcher != null && matcher.match(element)) {
                return true;
            }
        }

        return inherited;
    }
}
