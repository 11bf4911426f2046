/*
 * Moves elements that carry an INCLUSION_MARK property through the clipboard and back. On copy,
 * doFormatNodes rebuilds the selected sibling range so that each included element keeps its
 * subtree and gains xxe-property processing instructions holding its INCLUSION_MARK and
 * LOCATION_INFO properties, Java-serialized and Base64-encoded, before ClipboardFormat turns the
 * nodes into text. On paste, beginPaste copies the clipboard nodes, strips and decodes those
 * instructions, may convert an inclusion between XInclude and entity-reference form to suit the
 * target document, and parks the results under class-qualified property keys. endPaste, given the
 * nodes beginPaste returned, then installs the accepted properties, makes restored included
 * elements read-only and rebuilds each view.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.EntityRef;
import com.obdelio.xmledit.doc.InclusionMark;
import com.obdelio.xmledit.doc.LocationInfo;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.SerializableProperty;
import com.obdelio.xmledit.doc.StandardInclusionMark;
import com.obdelio.xmledit.edit.ClipboardFormat;
import com.obdelio.xmledit.edit.InclusionProcessor;
import com.obdelio.xmledit.edit.XInclude;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xsd.datatype.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Holds state only through clipboardFormat; every other member is static, so the copy-detection
 * and paste helpers are called without an instance.
 */
public final class ClipboardFormatInclusionEnabled
    implements InclusionConstants
{
    /**
     * Used only by doFormatNodes, which hands it the prepared node array, its length and the
     * document's preferred prefixes.
     */
    private ClipboardFormat clipboardFormat = new ClipboardFormat();

    /**
     * Private key under which beginPaste parks a deserialized LOCATION_INFO PropertyInfo until
     * endPaste; qualifying it with the class name keeps it apart from the real LOCATION_INFO key,
     * so the element does not get that property before propertyDeserialized has accepted it.
     */
    private static final String LOCATION_INFO_PROPERTY_INFO = 
        ClipboardFormatInclusionEnabled.class.getName() + ".LOCATION_INFO";
    /**
     * Same parking scheme for INCLUSION_MARK, kept apart from the real key until
     * detachPropertyInfo installs the property.
     */
    private static final String INCLUSION_MARK_PROPERTY_INFO = 
        ClipboardFormatInclusionEnabled.class.getName() + ".INCLUSION_MARK";

    ////////////////////////////////////////////////////////////////////////////

    public String formatNodes(Node first, Node last)
    {
        // Passes alwaysFormat as true, so this never takes the early null return that
        // doFormatNodes uses when no included element is found.
        return doFormatNodes(first, last, true);
    }

    /**
     * @return {@code null} if no included element is found and
     * {@code alwaysFormat} is {@code false}.
     */
    public String doFormatNodes(
        Node first, Node last, boolean alwaysFormat)
    {
        // Number of siblings from first to last inclusive, which sizes the node array below; first
        // and last are expected to share a parent.
        int count;

        if (first != last) {
            // See whether first is after last.

            count = 0;
            boolean sameOrder = false;
            Node p = first;

            while (p != null) {
                count++;

                if (p == last) {
                    sameOrder = true; 
                    break;
                }

                p = p.getNextSibling();
            }

            // Example: with siblings A, B, C, first=C and last=A, the walk from C counts 1 and
            // reaches the end without meeting A, so the ends are swapped and the recount from A
            // gives 3.
            if (!sameOrder) {
                // first is after last.
                // Exchange first and last.

                Node tmp = first;

                first = last;
                last = tmp;

                // Count the nodes again, starting from the new first.

                count = 0;
                for (Node q=first; q!=null; q=q.getNextSibling()) {
                    count++;
                    if (q == last) {
                        break;
                    }
                }
            }
        } else {
            // first == last

            count = 1;
        }

        // Searches each sibling in the range, depth first, for an element that itself carries
        // INCLUSION_MARK; only whether one exists matters below.
        Element includedElement = null;

        for (Node p=first; p!=null; p=p.getNextSibling()) {
            if (p instanceof Element) {
                Element element = (Element) p;

                includedElement = findIncludedElement(element);

                if (includedElement != null) {
                    break;
                }
            }

            // Stopping at last keeps siblings after the range out of the search.
            if (p == last) {
                break;
            }
        }

        boolean found = includedElement != null;

        // With alwaysFormat false, a range containing no included element is left to the caller,
        // who is told so by null.
        if (!found && !alwaysFormat) {
            return null;
        }

        Node[] nodes = new Node[count];
        int i = 0;

        for (Node p=first; p!=null; p=p.getNextSibling()) {
            // When any included element exists, every element in the range goes through
            // copyElement so that marked descendants carry their properties as instructions;
            // otherwise the original nodes are formatted as they are.
            if ((p instanceof Element) && found) {
                Element element = (Element) p;

                nodes[i++] = copyElement(element, element);
            } else {
                nodes[i++] = p;
            }

            if (p == last) {
                break;
            }
        }
        
        // i equals count here because both walks stop at last.
        PrefixEntry[] prefixes = 
            first.getDocument().getPreferredPrefixes(false);

        return clipboardFormat.formatNodes(nodes, i, prefixes);
    }
    
    /**
     * Pre-order search: the element itself first, then each child subtree from left to right;
     * returns the first marked element, or null.
     */
    private static final Element findIncludedElement(Element element)
    {
        if (getInclusionMark(element) != null) {
            return element;
        }

        for (Node p=element.getFirstChild(); p!=null; p=p.getNextSibling()) {
            if (p instanceof Element) {
                Element child = findIncludedElement((Element) p);
                if (child != null) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * @param element an Element contained in root.
     * @param root the root of the subtree which is being copied.
     */
    private static final Element copyElement(Element element, Element root)
    {
        InclusionMark inclusionMark = getInclusionMark(element);

        // A marked element is copied whole with its properties serialized, unless its direct
        // parent has INCLUSION_MARK through lookupProperty; every other element is rebuilt below.
        if (inclusionMark != null && !containedInIncludedElement(element)) {
            return copyIncludedElement(element, root, inclusionMark);
        }

        // Rebuilt copy: attributes are copied by name and value, child elements recurse with the
        // same root so marked descendants are still found, and other nodes are copied as they are.
        Element copy = new Element(element.getName());

        if (element.getAttributeCount() > 0) {
            Enumeration attributes = element.getAttributes();

            while (attributes.hasMoreElements()) {
                Attribute attribute = (Attribute) attributes.nextElement();

                copy.putAttribute(
                    attribute.name, 
                    attribute.value);
            }
        }

        for (Node p=element.getFirstChild(); p!=null; p=p.getNextSibling()) {
            if (p instanceof Element) {
                Element child = (Element) p;
                copy.appendChild(copyElement(child, root));
            } else {
                copy.appendChild(p.copy());
            }
        }

        return copy;
    }

    private static final boolean containedInIncludedElement(Element element)
    {
        // Only the direct parent is examined; an element with no parent element yields false.
        Element parent = element.getParentElement();

        if (parent == null) {
            return false;
        }

        return parent.lookupProperty("INCLUSION_MARK") != null;
    }

    private static final Element copyIncludedElement(
        Element element, Element root, InclusionMark inclusionMark)
    {
        // The deep copy mirrors element node for node, which doCopyIncludedElement relies on to
        // walk both trees in step.
        Element copy = (Element) element.copy();

        doCopyIncludedElement(element, root, copy);

        // This instruction is inserted after doCopyIncludedElement has added any LOCATION_INFO
        // instruction, so it becomes the copy's first child; if serialization fails or is
        // declined, the copy is returned without it.
        String str = serializeProperty(inclusionMark, element);
        if (str != null) {
            addPropertyPI(copy, "INCLUSION_MARK", str);
        }

        return copy;
    }

    private static final void addPropertyPI(
        Element element, String key, String value)
    {
        // The text is the key, a newline, then the Base64 value; removeSerializedProperty and the
        // startsWith checks on paste depend on this layout.
        ProcessingInstruction pi = new ProcessingInstruction(
            "xxe-property", key+"\n"+value);

        element.insertChild(element.getFirstChild(), pi);
    }
    
    /**
     * @param element an Element contained in root.
     * @param root the root of the subtree which is being copied.
     */
    private static final void doCopyIncludedElement(
        Element element, Element root, Element copy)
    {
        // Process the element's children.

        for (Node p=element.getFirstChild(), c=copy.getFirstChild();
             p!=null;
             p=p.getNextSibling(), c=c.getNextSibling()) {

            // Children are handled before this element's own instruction is inserted into copy:
            // inserting it first would put the instruction at the head of copy and shift c one
            // node out of step with p.
            if (p instanceof Element) {
                Element child = (Element) p;

                doCopyIncludedElement(
                    child, root, (Element) c);
            }
        }

        // Check for SerializableProperties attached to element.

        Object property = null;

        if (element == root) {
            property = element.lookupProperty("LOCATION_INFO");
        } else {
            property = element.getProperty("LOCATION_INFO");
        }

        // Each element in the subtree that has LOCATION_INFO gets its own instruction in its own
        // copy, so a parent's sibling walk is never disturbed.
        if (property != null) {
            String str = serializeProperty((LocationInfo) property, element);
            if (str != null) {
                addPropertyPI(copy, "LOCATION_INFO", str);
            }
        }
    }
    
    private static final String serializeProperty(
        SerializableProperty property, Element element)
    {
        byte[] value = null;

        try {
            // The property chooses, for this element, the context saved beside it, or returns
            // DONT_SERIALIZE to be left off the clipboard.
            Object context = property.serializingProperty(element);

            if (context != SerializableProperty.DONT_SERIALIZE) {
                PropertyInfo info = new PropertyInfo(property, context);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);

                try {
                    oos.writeObject(info);
                    oos.flush();

                } finally {
                    oos.close();
                }

                value = baos.toByteArray();
            }
        } catch (Exception ee) {
            // Any failure, such as a property or context that cannot be serialized, is printed and
            // turns into a null result, so the caller adds no instruction.
            ee.printStackTrace();
        }

        // Base64 lets the serialized bytes sit in processing-instruction text.
        return (value == null) ? null : Base64.encode(value);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Property INCLUSION_MARK
    ////////////////////////////////////////////////////////////////////////////
    
    public static final InclusionMark getInclusionMark(Element element)
    {
        // Reads only the property set directly on element; null when it has none.
        return (InclusionMark) element.getProperty("INCLUSION_MARK");
    }

    /**
     * @param element may be {@code null} in which case it's returned.
     */
    public static final Element findIncludedAncestor(Element element)
    {
        // Starts with element itself and climbs; returns the nearest self-or-ancestor holding
        // INCLUSION_MARK, or null once past the top.
        while (element != null) {
            if (element.hasProperty("INCLUSION_MARK")) {
                break;
            }

            element = element.getParentElement();
        }

        return element;
    }

    ////////////////////////////////////////////////////////////////////////////

    public static final boolean containsIncludedElements(Node[] nodes)
    {
        // Detects clipboard content produced by a copy of included elements; a null array or one
        // with no elements gives false.
        if (nodes == null) {
            return false;
        }

        for (int i=0; i<nodes.length; ++i) {
            Node p = nodes[i];
            if (p instanceof Element) {
                if (containsIncludedElements((Element) p)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static final boolean containsIncludedElements(Element element)
    {
        // The instruction lives among the included element's children, so scanning the children of
        // each element, and recursing into child elements, also finds a mark placed on a top-level
        // element.
        for (Node p=element.getFirstChild(); p!=null; p=p.getNextSibling()) {
            switch (p.getNodeType()) {
                case 2: // processing instruction
                {
                    ProcessingInstruction pi = (ProcessingInstruction) p;

                    if (pi.getTarget().equals("xxe-property")) {
                        String text = pi.getText();
                        // Prefix test on the key, matching the key-newline-value text written by
                        // addPropertyPI.
                        if (text.startsWith("INCLUSION_MARK")) {
                            return true;
                        }
                    }
                    break;
                }

                case 4: // element
                {
                    Element child = (Element) p;
                    if (containsIncludedElements(child)) {
                        return true;
                    }
                    break;
                }
            }
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Prepare clipboard content.
    ////////////////////////////////////////////////////////////////////////////

    public static final Element xincludeElement(String href, String xpointer)
    {
        // A null href or xpointer leaves that attribute out; applyInclusionTypePreferences calls
        // this with a null xpointer.
        Element xinclude = new Element(Name.XI_INCLUDE);

        if (href != null) {
            xinclude.putAttribute(HREF_ATTRIBUTE, href);
        }

        if (xpointer != null) {
            xinclude.putAttribute(XPOINTER_ATTRIBUTE, xpointer);
        }

        return xinclude;
    }

    ////////////////////////////////////////////////////////////////////////////

    private static final Name HREF_ATTRIBUTE = Name.get("href");
    private static final Name XPOINTER_ATTRIBUTE = Name.get("xpointer");

    ////////////////////////////////////////////////////////////////////////////
    // Paste
    ////////////////////////////////////////////////////////////////////////////

    /**
     * @return copies of the given nodes in which the serialized properties
     * of included elements are restored. {@code null} is returned if an
     * included element cannot be pasted.
     */
    public static final Node[] beginPaste(
        Node[] content, int preferredInclusionType, DocumentView view)
    {
        // The inclusion types this document can accept: EntityRef always at index 0, followed by
        // the type of each registered processor, so two processors give a three-entry array.
        InclusionProcessor[] inclusionProcessors = 
            (InclusionProcessor[]) view.getDocument().
            getProperty("INCLUSION_PROCESSORS");

        String[] supportedInclusionTypes;

        if (inclusionProcessors != null && inclusionProcessors.length != 0) {
            supportedInclusionTypes = 
                new String[1 + inclusionProcessors.length];

            supportedInclusionTypes[0] = "EntityRef";
            for (int i=0; i<inclusionProcessors.length; ++i) {
                supportedInclusionTypes[1 + i] = 
                    inclusionProcessors[i].getInclusionType();
            }
        } else {
            supportedInclusionTypes = new String[] { "EntityRef" }; 
        }
            
        // Results go into new nodes only; the content array and its nodes are read but never
        // modified.
        Node[] destination = new Node[content.length];

        for (int i=0; i<content.length; ++i) {
            Node p = content[i];

            if (p instanceof Element) {
                Element x = (Element) p;

                destination[i] = 
                    copyIncludedElement(
                        x, supportedInclusionTypes, preferredInclusionType, 
                        view);

                // One included element that cannot be pasted aborts the whole paste with null.
                if (destination[i] == null) {
                    return null;
                }
            } else {
                destination[i] = p.copy();
            }
        }

        return destination;
    }

    private static final Element copyIncludedElement(
        Element element, String[] supportedInclusionTypes, 
        int preferredInclusionType, DocumentView view)
    {
        // An element with its own INCLUSION_MARK instruction is copied whole and processed; its
        // descendants are not searched for further marks, though attachPropertyInfo later visits
        // them for LOCATION_INFO.
        if (hasSerializedProperty(element, "INCLUSION_MARK")) {
            Element copy = (Element)  element.copy();
            
            if (!processIncludedElement(
                   copy, supportedInclusionTypes, 
                   preferredInclusionType, view)) {
                return null;
            } else {
                return copy;
            }
        }

        // Other elements are rebuilt so that marks anywhere below are reached; a null from any
        // child fails this element as well.
        Element copy = new Element(element.getName());

        if (element.getAttributeCount() > 0) {
            Enumeration attributes = element.getAttributes();

            while (attributes.hasMoreElements()) {
                Attribute attribute = (Attribute) attributes.nextElement();

                copy.putAttribute(
                    attribute.name, 
                    attribute.value);
            }
        }
        
        for (Node p=element.getFirstChild(); p!=null; p=p.getNextSibling()) {
            if (p instanceof Element) {
                Element child = (Element) p;
                
                child = copyIncludedElement(
                    child, supportedInclusionTypes, 
                    preferredInclusionType, view);
                if (child == null) {
                    return null;
                }

                copy.appendChild(child);
            } else {
                copy.appendChild(p.copy());
            }
        }

        return copy;
    }

    private static final boolean hasSerializedProperty(
        Element element, String key)
    {
        // Only direct children are examined, with the same prefix test as
        // containsIncludedElements.
        for (Node p=element.getFirstChild(); p!=null; p=p.getNextSibling()) {
            if (p instanceof ProcessingInstruction) {
                ProcessingInstruction pi = (ProcessingInstruction) p;

                if (pi.getTarget().equals("xxe-property")) {
                    String text = pi.getText();
                    if (text.startsWith(key)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Process an included element which was encountered in a content being 
     * pasted.
     *
     * @return true on success, false otherwise.
     */
    private static final boolean processIncludedElement(
        Element element, String[] supportedInclusionTypes, 
        int preferredInclusionType, DocumentView view)
    {
        // Removing the instruction keeps it out of the pasted content; a null value means there is
        // no mark to restore, which is not treated as an error.
        String s = removeSerializedProperty(element, "INCLUSION_MARK");

        if (s == null) {
            return true;
        }

        PropertyInfo info = deserializeProperty(s);
        
        // A failed decode, a class rejected by the filter, or a property that is not an
        // InclusionMark makes the paste fail.
        if (info == null || info.property == null ||
            !(info.property instanceof InclusionMark)) {
            System.err.println(
                "internal error: cannot deserialize property "+
                "INCLUSION_MARK"+"='"+s+"'"); 
            return false;
        }

        // May replace info.property with a converted mark, so the support check below tests the
        // converted type.
        if (!applyInclusionTypePreferences(
                 info, preferredInclusionType, view)) {
            return false;
        }

        InclusionMark mark = (InclusionMark) info.property;

        String type = mark.getType();

        // A mark whose type is neither EntityRef nor the type of any registered processor is
        // refused with an error naming the target document.
        if (!StringUtil.contains(supportedInclusionTypes, type)) {
            showError(
                view, 
                Msg.msg(
                    "CFIE.inclusionTypeNotSupported", 
                    URLUtil.toLabel(view.getDocument().getLocation()), 
                    type)); 
            return false;
        }

        // The PropertyInfo, context included, waits under the private key; endPaste later asks the
        // property to accept the element before installing it as INCLUSION_MARK.
        element.putProperty(INCLUSION_MARK_PROPERTY_INFO, info);
        // Handles LOCATION_INFO instructions on this element and all of its descendants.
        attachPropertyInfo(element);
        return true;
    }

    private static final void showError(DocumentView view, String message)
    {
        com.obdelio.xmledit.guiutil.Alert.showError(view.getPanel(), message);
    }

    private static final String removeSerializedProperty(
        Element element, String key)
    {
        for (Node p=element.getFirstChild(); p!=null; p=p.getNextSibling()) {
            if (p instanceof ProcessingInstruction) {
                ProcessingInstruction pi = (ProcessingInstruction) p;

                if (pi.getTarget().equals("xxe-property")) {
                    String text = pi.getText();
                    if (text.startsWith(key)) {
                        // Example: for text INCLUSION_MARK, a newline, then the Base64 string, the
                        // key is 14 characters, so substring(15) returns just the Base64 string.
                        element.removeChild(pi);

                        // +1 to account for '\n' separator.
                        return text.substring(key.length() + 1);
                    }
                }
            }
        }

        return null;
    }

    /**
     * The clipboard may hold data placed there by another application:
     * only the classes of the properties and of their contexts are read back.
     */
    private static final ObjectInputFilter PROPERTY_INFO_FILTER =
        ObjectInputFilter.Config.createFilter(
            "com.obdelio.**;java.lang.*;java.net.URL;java.util.*;!*");

    /**
     * Reverses serializeProperty by decoding Base64 and reading one object; any failure, including
     * bad Base64, a rejected class or an object that is not a PropertyInfo, is printed and yields
     * null.
     */
    private static final PropertyInfo deserializeProperty(String str)
    {
        PropertyInfo info = null;

        try {
            byte[] value = Base64.decode(str);

            ObjectInputStream ois = 
                new ObjectInputStream(
                    new ByteArrayInputStream(value));
            // Filter patterns are tried in order, and the final !* rejects every class not matched
            // by an earlier pattern.
            ois.setObjectInputFilter(PROPERTY_INFO_FILTER);

            try {
                info = (PropertyInfo) ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return info;
    }

    /**
     * Reconstruct SerializableProperties.
     */
    private static final void attachPropertyInfo(Element element)
    {
        // A LOCATION_INFO value that cannot be decoded is reported but, unlike INCLUSION_MARK,
        // does not stop the paste.
        String s = removeSerializedProperty(element, "LOCATION_INFO");

        if (s != null) {
            PropertyInfo info = deserializeProperty(s);

            if (info == null || info.property == null ||
                !(info.property instanceof LocationInfo)) {
                System.err.println(
                    "internal error: cannot deserialize property "+
                    "LOCATION_INFO"+"='"+s+"'"); 
            } else {
                element.putProperty(LOCATION_INFO_PROPERTY_INFO, info);
            }
        }

        // next is read before the child is processed; recursion removes the LOCATION_INFO
        // instruction of every element in the subtree.
        for (Node p=element.getFirstChild(); p!=null; ) {
            Node next = p.getNextSibling();

            if (p instanceof Element) {
                Element child = (Element) p;
                attachPropertyInfo(child);
            }

            p = next;
        }
    }
    
    /**
     * @param copy the nodes returned by beginPaste.
     */
    public static final void endPaste(Node[] copy, DocumentView view)
    {
        DocumentListener[] listeners = 
            view.getDocument().getDocumentListeners(true);

        // Only top-level entries are visited here; detachPropertyInfo reaches their descendants.
        for (int i=0; i<copy.length; ++i) {
            Node p = copy[i];

            if (p instanceof Element) {
                Element x = (Element) p;

                // Properties are installed before any view is rebuilt, so each DocumentView
                // listener sees the restored marks and read-only state.
                detachPropertyInfo(x);

                for (int j=0; j<listeners.length; ++j) {
                    DocumentListener listener = listeners[j];
                    if (listener instanceof DocumentView) {
                        ((DocumentView) listener).rebuildView(x);
                    }
                }
            }
        }
    }

    private static final void detachPropertyInfo(Element element)
    {
        // Each parked PropertyInfo is removed whether or not it is accepted; the property returns
        // under its real key only if propertyDeserialized accepts this element with the saved
        // context, and a thrown exception just leaves it off.
        PropertyInfo info = 
            (PropertyInfo) element.removeProperty(LOCATION_INFO_PROPERTY_INFO);
        if (info != null) {
            try {
                if (info.property.propertyDeserialized(info.context, element)) {
                    element.putProperty("LOCATION_INFO", info.property);
                }
            } catch (Exception ignored) {
            }
        }

        info = 
            (PropertyInfo) element.removeProperty(INCLUSION_MARK_PROPERTY_INFO);
        if (info != null) {
            try {
                if (info.property.propertyDeserialized(info.context, element)) {
                    element.putProperty("INCLUSION_MARK", info.property);

                    // Can't be edited => make it read-only.
                    element.setReadOnly(true);
                }
            } catch (Exception ignored) {
            }
        }

        // Descendants get the same treatment, so LOCATION_INFO is restored throughout the included
        // subtree.
        for (Node p=element.getFirstChild(); p!=null; ) {
            Node next = p.getNextSibling();

            if (p instanceof Element) {
                Element x = (Element) p;
                detachPropertyInfo(x);
            }

            p = next;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * @return true on success, false if the user cannot and doesn't want to
     * selected a valid inclusion type.
     */
    private static final boolean applyInclusionTypePreferences(
        PropertyInfo info, int preferredInclusionType, DocumentView view)
    {
        // Inclusion marks of any other kind pass through with no conversion and no self-inclusion
        // check.
        if (!(info.property instanceof StandardInclusionMark)) {
            // Only standard inclusion marks are converted.
            return true;
        }

        StandardInclusionMark mark =
            (StandardInclusionMark) info.property;

        Document document = view.getDocument();
        // baseURL is the target document's location; hasDTD decides whether an entity reference
        // can be used there.
        URL baseURL = document.getLocation();
        boolean hasDTD = document.getDocumentTypeDeclaration() != null;
        
        URL url = null;

        try {
            // The referenced path is resolved against the URL saved as context at copy time; a
            // malformed result leaves url null, which skips the self-inclusion check.
            url = new URL(
                (URL) info.context, mark.getReferencedDocumentPath());
        } catch (MalformedURLException ignored) {
        }

        // Pasting a mark that resolves to the target document itself is refused when it would pull
        // in the whole document.
        if (url != null && url.equals(baseURL)) {
            // Attempting to paste an inclusion back into the document from
            // which it was cut/copied.

            boolean wholeDocument = true;

            if (mark instanceof XInclude) {
                String s = ((XInclude) mark).getXPointerAttribute();
                // element(/1) addresses the root element, so it counts as the whole document, just
                // like having no XPointer.
                if (s != null && !"element(/1)".equals(s)) {
                    // XInclude with XPointer.
                    wholeDocument = false;
                }
            }

            if (wholeDocument) {
                showError(view, Msg.msg("CFIE.cannotIncludeRootElement"));
                return false;
            }
        }

        if (mark instanceof XInclude) {
            XInclude xinclude = (XInclude) mark;

            boolean generateEntityReference = false;

            // Example: with preference 2, an XInclude with no XPointer becomes an entity reference
            // when the target has a DTD and stays an XInclude otherwise; any value other than 0
            // and 2 keeps the XInclude.
            switch (preferredInclusionType) {
                case 0: // entity reference preferred
                {
                    String problem = null;

                    // Preference 0 insists on an entity reference: a missing DTD, or an XPointer
                    // that an entity cannot express, is reported with advice to choose XInclude,
                    // and the paste fails.
                    if (!hasDTD) {
                        problem = Msg.msg("CFIE.entityRequiresDTD", URLUtil.toLabel(baseURL));
                    }

                    if (problem == null) {
                        String xpointer = xinclude.getXPointerAttribute();
                        if (xpointer != null) {
                            problem = Msg.msg("CFIE.xpointerRequiresXInclude", xpointer);
                        }
                    }

                    if (problem != null) {
                        showError(
                            view, problem+"\n\n"+Msg.msg("CFIE.selectXInclude"));
                        return false;
                    }

                    generateEntityReference = true;
                    break;
                }

                case 2:
                    generateEntityReference = 
                        xinclude.getXPointerAttribute() == null && hasDTD;
                    break;
            }

            if (generateEntityReference) {
                // The href serves as the entity's system identifier and, through pathToEntityName,
                // as the source of its name.
                String errand = xinclude.getHRefAttribute();

                info.property = 
                    new EntityRef(
                        EntityRef.pathToEntityName(errand),
                        null,
                        errand,
                        false);
            }
        } else if (mark instanceof EntityRef) {
            EntityRef entityRef = (EntityRef) mark;

            boolean generateXInclude = false;

            // For an entity reference, preference 0 keeps it only when a DTD exists, 2 switches to
            // XInclude only when there is no DTD, and every other value switches to XInclude.
            switch (preferredInclusionType) {
                case 0: // entity reference preferred
                    if (!hasDTD) {
                        showError(
                            view, 
                            Msg.msg("CFIE.entityRequiresDTD", URLUtil.toLabel(baseURL))+
                            "\n\n"+
                            Msg.msg("CFIE.selectXInclude"));
                        return false;
                    }
                    break;

                case 2:
                    generateXInclude = !hasDTD;
                    break;

                default:
                    generateXInclude = true;
                    break;
            }

            if (generateXInclude) {
                // The system identifier becomes the href both of the new mark and of the
                // xi:include element built for it, with no XPointer.
                String href = entityRef.getSystemId();

                info.property = 
                    new XInclude(
                        href,
                        null,
                        xincludeElement(href, null),
                        null);
            }
        }

        return true;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    private static final class PropertyInfo implements java.io.Serializable
    {
        /**
         * The SerializableProperty object that was attached to an Element 
         * having a copy in the clipboard.
         */
        public SerializableProperty property;

        /**
         * The context object returned by 
         * SerializableProperty.serializingProperty.
         */
        public Object context;

        ////////////////////////////////////////////////////////////////////////

        public PropertyInfo(SerializableProperty property, Object context)
        {
            // property is left non-final because applyInclusionTypePreferences replaces it with a
            // converted mark after deserialization.
            this.property = property;
            this.context = context;
        }
    }
}
