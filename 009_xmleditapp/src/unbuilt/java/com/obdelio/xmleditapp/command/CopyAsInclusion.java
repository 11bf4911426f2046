/*
 * Command that copies the selected element to the clipboard annotated with where it came from, so
 * it can later be pasted as an inclusion. prepareCommand picks the element and stores it in a
 * field; executeCommand, which must follow a successful prepare, builds a source document URL and
 * an XPointer element() scheme for it, copies and annotates the element, formats it with
 * ClipboardFormat and then clears the field. Elements inside included content are refused, but an
 * inclusion root itself is accepted and reuses its own source and XPointer.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.Clipboard;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionInfo;
import com.obdelio.xmledit.doc.LocationInfo;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.edit.ClipboardFormat;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.awt.Component;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class CopyAsInclusion implements Command
{
    public CopyAsInclusion()
    {
    }

    public boolean prepareCommand(Gadget gadget,
                                  String option,
                                  int param1,
                                  int param2)
    {
        DocumentView dview = (DocumentView) gadget;

        // The "[implicitElement]" option asks the view to fall back to the selected node's parent
        // element when no element itself is selected.
        boolean wantParentSelection = "[implicitElement]".equals(option);
        selectedElement = dview.getSelectedElement(wantParentSelection);
        if (selectedElement == null) {
            return false;
        }

        Element inclusion = null;

        // Look for an XInclude.

        Element elem = selectedElement;
        // Ancestors are walked up to the root looking for the nearest element that carries
        // inclusion information.
        while (elem != null) {
            InclusionInfo iinfo;

            if (((iinfo = (InclusionInfo) elem.getProperty("INCLUSION_INFO"))) != null) {
                inclusion = elem;
                break;
            }

            elem = elem.getParentElement();
        }

        if (inclusion != null) {
            // inclusion may be the selectedElement.
            if (inclusion != selectedElement) {
                selectedElement = null;
                return false;
            }
        }

        return true;
    }

    public Object executeCommand(Gadget gadget,
                                 String option,
                                 int param1,
                                 int param2)
    {
        DocumentView dview = (DocumentView) gadget;
        MarkManager mm = dview.getMarkManager();

        Document doc = selectedElement.getDocument();

        String sourceDocument;
        String sourceElement = null; // CopyAsInclusion.SOURCE_ELEMENT_ATTRIBUTE

        InclusionInfo iinfo;
        // An inclusion root points at its included document, with the XPointer taken from its
        // XInclude, which may be null.
        if (((iinfo = (InclusionInfo) selectedElement.getProperty("INCLUSION_INFO"))) != null) {
            sourceDocument =
                    iinfo.getDocumentLocation(selectedElement).toExternalForm();
            sourceElement = iinfo.getXIncludeXPointer(); // May be null
        }
        else {
            sourceDocument = doc.getLocation().toExternalForm();

            // ---

            // Construct an XPointer expression which selects selectedElement.

            if (selectedElement == doc.getRootElement()) {
                // A root that is the document's only child needs no XPointer; with comments or
                // processing instructions beside it, element(/1) picks the first element child,
                // the root.
                if (doc.getChildCount() > 1) {
                    sourceElement = "element(/1)";
                }
            }
            else {
                DocumentType docType = (DocumentType) doc.getProperty("DOCUMENT_TYPE");

                IdentityHashMap ids = new IdentityHashMap();

                // IDs are used only with a constrained document type; otherwise the XPointer is a
                // pure child-sequence path.
                if (DocumentTypeUtil.isConstrainedDocumentType(docType)) {
                    HashMap entries = new HashMap(); // of IdEntry

                    docType.collectIds(doc.getRootElement(), entries);

                    // Map each element to its id.

                    Iterator iter = entries.values().iterator();
                    while (iter.hasNext()) {
                        IdEntry entry = (IdEntry) iter.next();
                        // Each ID maps to the first element carrying it, so findXPointer can stop
                        // at that element.
                        ids.put(entry.elements[0], entry.id);
                    }
                }

                StringBuffer sbuf = new StringBuffer();
                findXPointer(selectedElement, ids, sbuf);

                sourceElement = "element(" + sbuf.toString() + ")";
            }
        }

        // ---

        // Create clipboard version of selected element and store it in
        // clipboard.

        Element elemCopy = createAnnotatedElement(selectedElement,
                                                  sourceDocument,
                                                  sourceElement);

        PrefixEntry[] preferredPrefixes = doc.getPreferredPrefixes(false);

        // The one-element array is reused across calls instead of being reallocated.
        nodeArray[0] = elemCopy;
        String clipboardText = clipboardFormat.formatNodes(nodeArray, 1,
                                                           preferredPrefixes);

        // ---

        // Set clipboard's text.

        Component comp = dview.getPanel();
        Clipboard.put(comp, clipboardText);

        // ---

        mm.notifyContextChangeListeners();

        // The element is cleared so the next execution needs a new prepareCommand.
        selectedElement = null;

        return null;
    }

    // ---

    static final Element createAnnotatedElement(Element elem,
                                                String sourceDocument, // never null
                                                String sourceElement) // may be null
    {
        // Makes a local copy of elem which can be modified without impacting
        // the original elem.

        Element elemCopy = (Element) elem.copy();
        // The original is passed alongside the copy because location information is read from the
        // original's properties, not from the copy.
        annotate(elem, elemCopy);

        elemCopy.putAttribute(SOURCE_DOCUMENT_ATTRIBUTE, sourceDocument);

        if (sourceElement != null) {
            elemCopy.putAttribute(SOURCE_ELEMENT_ATTRIBUTE, sourceElement);
        }

        return elemCopy;
    }

    // ---

    public static final Name SOURCE_DOCUMENT_ATTRIBUTE =
                                                            Name.get(ClipboardFormat.CLIPBOARD_NAMESPACE,
                                                                     "sourceDocument");

    public static final Name SOURCE_ELEMENT_ATTRIBUTE =
                                                            Name.get(ClipboardFormat.CLIPBOARD_NAMESPACE,
                                                                     "sourceElement");

    public static final Name LOCATION_ATTRIBUTE =
                                                            Name.get(ClipboardFormat.CLIPBOARD_NAMESPACE,
                                                                     "location");

    /**
     * Appended to a location attribute when the recorded location honours xml:base.
     */
    public static final String XML_BASE_AWARE_SUFFIX = ";XMLBaseAware";

    // ---

    private static final void annotate(Element e, Element ec)
    {
        String location = null;

        // The top of the copy is detached, so it records the element's full location; descendants
        // record their LOCATION_INFO when present.
        if (ec.getParent() == null) {
            location = e.getLocation().toExternalForm();
        }
        else {
            LocationInfo linfo = (LocationInfo) e.getProperty("LOCATION_INFO");

            if (linfo != null) {
                location = linfo.getLocation();

                if (linfo.isXMLBaseAware()) {
                    location += XML_BASE_AWARE_SUFFIX;
                }
            }
        }

        if (location != null) {
            ec.putAttribute(LOCATION_ATTRIBUTE, location);
        }

        Node child = e.getFirstChild();
        Node childCopy = ec.getFirstChild();

        // The copy must mirror the original child by child, since both sibling chains are advanced
        // together.
        while (child != null) {
            if (child instanceof Element) {
                annotate((Element) child, (Element) childCopy);
            }

            child = child.getNextSibling();
            childCopy = childCopy.getNextSibling();
        }
    }

    /**
     * Example: if the root is the first element child of the document, and the selection is the
     * third element child of the root's second element child, the result is /1/2/3; if that second
     * child has ID sec, the walk stops there and gives sec/3.
     */
    private static final void findXPointer(Element elem, IdentityHashMap ids,
                                           StringBuffer sbuf)
    {
        Element e = elem;

        while (e != null) {
            String id = (String) ids.get(e);
            if (id != null) {
                sbuf.insert(0, id);
                break;
            }

            // Steps are inserted at the front because the walk goes from the element up to its
            // ancestors.
            sbuf.insert(0, indexOfElement(e));
            sbuf.insert(0, '/');

            e = e.getParentElement();
        }
    }

    /**
     * Returns the 1-based position among element siblings only, ignoring text and other nodes, or
     * -1 if the element is not found under its parent.
     */
    private static final int indexOfElement(Element elem)
    {
        int index = 1;
        Node node = elem.getParent().getFirstChild();

        while (node != null) {
            if ((node instanceof Element)) {
                if ((node == elem)) {
                    return index;
                }
                ++index;
            }

            node = node.getNextSibling();
        }

        return -1;
    }

    // ---

    private ClipboardFormat clipboardFormat = new ClipboardFormat();
    /**
     * Set by prepareCommand and read by executeCommand, so the two calls must happen in that order
     * on the same instance.
     */
    private Element selectedElement;

    private Node[] nodeArray = new Node[1];
}
