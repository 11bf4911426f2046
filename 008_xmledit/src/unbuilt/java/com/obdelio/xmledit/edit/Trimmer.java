/*
 * Walks an element subtree with Traversal, using this object as the handler, to normalize white
 * space in attribute values and text children according to the document type. trim pushes a
 * sentinel ElementInfo holding the start element's type and the xml:space state inherited from its
 * parent. Each enterElement pushes an ElementInfo that resolves the element's type from its
 * parent's entry, rewrites attribute values, and then edits text children according to the element
 * content type. leaveElement pops that entry. The stack, the Structure scratch object and the
 * guessed buffer are instance fields reused by every call, not created per trim.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.PreserveSpaceDefaultValue;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedAttributeType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.Enumeration;
import java.util.Stack;

/**
 * Trimmer removes uncompressible white space from an XML document.
 * Normalizes attribute values too.
 */

public class Trimmer extends Traversal.HandlerBase
{
    /**
     * Per-element state kept on the stack: the element, its resolved type, attribute types by
     * name, child element types in Field order, and the effective xml:space preserve flag.
     */
    private static final class ElementInfo
    {
        public Element element;
        public ElementType elementType;
        public LinearHashtable nameToAttributeType;
        public ElementType[] childElementTypes;
        public boolean hasPreserveSpace;

        public ElementInfo(Element element)
        { this.element = element; }

        /**
         * Requires elementType to be set first, which pushElementInfo does. Any attribute or child
         * whose type lookup returns null falls back to the matching Unconstrained instance, so
         * later code never sees a null type.
         */
        public void init(Structure structure)
        {
            Name[] attributeNames = structure.attributeNames;
            Field[] attributeFields = structure.attributeFields;
            int attributeFieldCount = structure.attributeFieldCount;
            nameToAttributeType = new LinearHashtable();

            for (int i = 0; i < attributeFieldCount; ++i)
            {
                AttributeType attributeType =
                    elementType.getAttributeType(attributeFields[i],
                                                 attributeNames[i]);

                if (attributeType == null)
                    attributeType = UnconstrainedAttributeType.INSTANCE;

                nameToAttributeType.put(attributeNames[i], attributeType);
            }

            Item[] childNodeItems = structure.childNodeItems;
            int childNodeItemCount = structure.childNodeItemCount;
            int childFieldCount = 0;

            // Counting Fields first sizes the array exactly; for example, items [Field, text,
            // Field] give a length of 2.
            for (int k = 0; k < childNodeItemCount; ++k)
            {
                if (childNodeItems[k] instanceof Field)
                    childFieldCount++;
            }

            childElementTypes = new ElementType[childFieldCount];
            int childElementIndex = 0;

            for (int index = 0; index < childNodeItemCount; ++index)
            {
                Object childNodeItem = childNodeItems[index];

                if (childNodeItem instanceof Field)
                {
                    // The item's index is passed to getChild, so item positions are taken as child
                    // positions of the element.
                    Element child = 
                        (Element)element.getChild(index);

                    ElementType childElementType =
                        elementType.getChildElementType((Field)childNodeItem,
                                                        child);

                    if (childElementType == null)
                        childElementType = UnconstrainedElementType.INSTANCE;

                    // Entries follow the order of the Field items, and pushElementInfo looks them
                    // up with indexOfChildElement; with [Field, text, Field] the second Field's
                    // type lands at index 1.
                    childElementTypes[childElementIndex++] = childElementType;
                }
            }
        }

        public int getElementContentType()
        { return getElementContentType(null); }

        /**
         * guessedFlag is an optional one-slot out parameter. It is set to true when the type is
         * null or unconstrained and the result comes from EditUtil.guessElementContentType, and to
         * false when the declared type supplies it; passing null skips it.
         */
        public int getElementContentType(boolean[] guessedFlag)
        {
            if (elementType == null || 
                elementType instanceof UnconstrainedElementType)
            {
                if (guessedFlag != null)
                    guessedFlag[0] = true;
                return EditUtil.guessElementContentType(element);
            }
            else
            {
                if (guessedFlag != null)
                    guessedFlag[0] = false;
                return elementType.getElementContentType();
            }
        }
    }

    private DocumentType documentType;

    public Trimmer(DocumentType documentType)
    { setDocumentType(documentType); }

    /**
     * Mapping null to UnconstrainedDocumentType lets trim call documentType without null checks.
     */
    public void setDocumentType(DocumentType documentType)
    {
        if (documentType == null)
            documentType = UnconstrainedDocumentType.INSTANCE;
        this.documentType = documentType;
    }

    public DocumentType getDocumentType()
    { return documentType; }

    public void trim(Document document)
    { trim(document.getRootElement()); }

    public void trim(Element element)
    {
        ElementType elementType = documentType.getElementType(element);
        if (elementType == null)
            elementType = UnconstrainedElementType.INSTANCE;

        Element parentElement = element.getParentElement();
        trim(element, elementType, parentElement);
    }

    /**
     * The bottom entry is always the sentinel pushed by trim. structure is overwritten for each
     * element in pushElementInfo before init reads it.
     */
    private Stack stack = new Stack(); // ElementInfo
    private Structure structure = new Structure();
    private boolean[] guessed = new boolean[1];

    public void trim(Element element, ElementType elementType,
                     Element parentElement)
    {
        // The null element marks this entry as the root for pushElementInfo, which then takes
        // childElementTypes[0]. The null elementType makes the top element's parent check in the
        // content type 3 to 5 case pass.
        ElementInfo root = new ElementInfo(null);
        root.elementType = null;
        root.nameToAttributeType = null;
        root.childElementTypes = new ElementType[] { elementType };

        if (parentElement == null)
        {
            root.hasPreserveSpace = false;
        }
        else
        {
            // xml:space is looked up on the parent so the start element inherits it; the value is
            // trimmed before comparing, so " preserve " counts as preserve.
            String spaceValue =
                documentType.lookupElementAttribute(parentElement, 
                                                    Name.XML_SPACE,
                                                    PreserveSpaceDefaultValue.INSTANCE);

            root.hasPreserveSpace =
                (spaceValue == null) ? false :
                spaceValue.trim().equals("preserve");
        }

        stack.push(root);

        try
        {
            Traversal.traverse(element, this);
        }
        finally
        {
            // Emptying the whole stack, sentinel included, means an exception thrown during
            // traversal leaves no stale entries for the next trim.
            while (true)
            {
                if (stack.empty())
                    break;
                stack.pop();
            }
        }
    }

    /* Handler. */

    public Object enterElement(Element element)
    {
        // This must run first: it resolves the element type and builds the attribute map used by
        // the loop below.
        ElementInfo elementInfo = pushElementInfo(element);
        Enumeration enu = elementInfo.nameToAttributeType.keys();

        while (enu.hasMoreElements())
        {
            Name attributeName = (Name)enu.nextElement();
            String attributeValue = element.getAttribute(attributeName);

            AttributeType attributeType = (AttributeType)
                elementInfo.nameToAttributeType.get(attributeName);

            // Each value is normalized by its attribute's data type; the reference check lets an
            // unchanged, identical string skip equals and putAttribute.
            String normalized = attributeType.getAttributeDataType()
                .normalizeWhiteSpace(attributeValue);

            if (normalized != attributeValue && 
                !normalized.equals(attributeValue))
            {
                element.putAttribute(attributeName, normalized);
            }
        }

        // Although ElementInfo has already fulfilled its mission.
        elementInfo.nameToAttributeType = null;

        // guessed[0] is copied at once because the buffer is shared. It tells whether the type was
        // guessed rather than declared.
        int elementContentType = elementInfo.getElementContentType(guessed);
        boolean guessedContentType = guessed[0];
        
        // Node type 0 is a text node.
        switch (elementContentType)
        {
        case 0:
        case 2:
            // For content types 0 and 2, a guessed type under preserve skips all edits. A declared
            // type is trimmed even when preserve is in effect.
            if (guessedContentType && elementInfo.hasPreserveSpace)
            {
                // No need to process children.
                break;
            }

            // First pass: onlySpaces stays true unless some text child holds a character other
            // than space, tab, LF or CR. Empty text, or no text children at all, keeps it true.
            boolean onlySpaces = true;

            for (Node child = element.getFirstChild();
                 child != null; child = child.getNextSibling())
            {
                if (child.getNodeType() != 0)
                    continue;

                Text textNode = (Text)child;
                int textLength = textNode.getTextLength();
                boolean allSpaces = true;

                if (textLength > 0)
                {
                    char[] textChars = textNode.getTextChars();

                    // The continue inside the switch moves on to the next character; any other
                    // character leaves the switch and marks the text as not all spaces.
                    for (int k = 0; k < textLength; ++k)
                    {
                        switch (textChars[k])
                        {
                        case ' ':
                        case '\t':
                        case '\n':
                        case '\r':
                            continue;
                        default:
                            break;
                        }

                        allSpaces = false;
                        break;
                    }
                }

                if (!allSpaces)
                {
                    onlySpaces = false;
                    break;
                }
            }

            // When every text child is white space, all of them are removed. next is read before
            // removeChild so the walk does not rely on the removed node's links.
            if (onlySpaces)
            {
                Node next = null;

                for (Node child = element.getFirstChild();
                     child != null; child = next)
                {
                    next = child.getNextSibling();

                    if (child.getNodeType() == 0)
                        element.removeChild(child);
                }

                break; // Do not process children.
            }

            // else Process children.

            for (Node child = element.getFirstChild();
                 child != null; child = child.getNextSibling())
            {
                if (child.getNodeType() != 0)
                    continue;

                Text textNode = (Text)child;
                String text = textNode.getText();
                // Otherwise each text child is compressed with XMLUtil.compressWhiteSpace and is
                // rewritten only if the result differs.
                String compressed = XMLUtil.compressWhiteSpace(text);

                if (!compressed.equals(text))
                    textNode.setText(compressed);
            }
            break;
        case 1:
            // Content type 1 changes text only when preserve is off and the element has exactly
            // one text child. That text is normalized by the element's data type.
            if (!elementInfo.hasPreserveSpace)
            {
                // Extract the only text child of the element, if it
                // possible.
                Text textNode = null;

                for (Node child = element.getFirstChild();
                     child != null; child = child.getNextSibling())
                {
                    if (child.getNodeType() == 0)
                    {
                        // A second text child resets textNode and stops the scan; for example,
                        // children [text, element, text] leave the text as it is.
                        if (textNode != null)
                        {
                            textNode = null;
                            break;
                        }

                        textNode = (Text)child;
                    }
                }

                // Only one Text node.
                if (textNode != null)
                {
                    String text = textNode.getText();
                    // This may be the UncheckedElementType wrapper set in pushElementInfo when
                    // getStructure failed.
                    ElementType elementType = elementInfo.elementType;

                    String normalized = elementType.getElementDataType()
                        .normalizeWhiteSpace(text);

                    if (normalized != text && !normalized.equals(text))
                        textNode.setText(normalized);
                }
            }
            break;
        case 3:
        case 4:
        case 5:
            // Content types 3 to 5 compress each text child unless preserve is on. They then trim
            // one edge space from the first and last content children when the parent is the
            // sentinel or has content type 2.
            if (!elementInfo.hasPreserveSpace)
            {
                for (Node child = element.getFirstChild();
                     child != null; child = child.getNextSibling())
                {
                    if (child.getNodeType() != 0)
                        continue;

                    Text textNode = (Text)child;
                    String text = textNode.getText();
                    String compressed = XMLUtil.compressWhiteSpace(text);

                    if (!compressed.equals(text))
                        textNode.setText(compressed);
                }

                // The current element was just pushed, so size() - 2 is its parent; the sentinel
                // makes sure this slot exists for the start element.
                ElementInfo parentInfo = 
                    (ElementInfo)stack.elementAt(stack.size() - 2);

                if (parentInfo.elementType == null ||
                    parentInfo.getElementContentType() == 2)
                {
                    Node firstNode = element.getFirstContentChild();

                    if (firstNode != null && 
                        firstNode.getNodeType() == 0)
                    {
                        Text textNode = (Text)firstNode;

                        if (textNode.getTextLength() > 0 &&
                            textNode.getTextChar(0) == ' ')
                        {
                            // Only the single leading space is removed.
                            textNode.deleteText(0, 1);

                            // Keep last (trimmed) text node if the
                            // element would be empty otherwise.
                            if (textNode.getTextLength() == 0 &&
                                element.getContentChildCount() > 1)
                            {
                                element.removeChild(textNode);
                            }
                        }
                    }

                    Node lastNode = element.getLastContentChild();

                    if (lastNode != null &&
                        lastNode.getNodeType() == 0)
                    {
                        Text textNode = (Text)lastNode;
                        // k is the index of the last character; empty text gives -1, which skips
                        // the trim.
                        int k = textNode.getTextLength() - 1;

                        if (k >= 0 &&
                            textNode.getTextChar(k) == ' ')
                        {
                            textNode.deleteText(k, 1);

                            if (textNode.getTextLength() == 0 &&
                                element.getContentChildCount() > 1)
                            {
                                element.removeChild(textNode);
                            }
                        }
                    }
                }
            }
            break;
        default:
            // Nothing to do...
            break;
        }

        // An element left with no content gets an empty Text child for content types 1, 3 and 4,
        // unless its type is UnconstrainedElementType.
        if (element.hasNoContent() && 
            !(elementInfo.elementType instanceof UnconstrainedElementType))
        {
            switch (elementContentType)
            {
            case 1:
            case 3:
            case 4:
                element.appendChild(new Text());
                break;
            default:
                break;
            }
        }

        return null;
    }

    /**
     * Pushes and returns a new ElementInfo for element. Its type is resolved from the entry on top
     * of the stack, which is the parent's entry or the sentinel.
     */
    private ElementInfo pushElementInfo(Element element)
    {
        ElementInfo parentInfo = (ElementInfo)stack.peek();
        ElementInfo elementInfo = new ElementInfo(element);

        if (parentInfo.element == null) // Root.
        {
            elementInfo.elementType = parentInfo.childElementTypes[0];
        }
        else
        {
            // The element's position among its parent's child elements selects the entry built by
            // the parent's init.
            int k = parentInfo.element.indexOfChildElement(element);
            elementInfo.elementType = parentInfo.childElementTypes[k];
        }
        
        // If the type rejects the element's structure, it is wrapped in UncheckedElementType and
        // the structure is read again into the shared object; the second result is not checked.
        if (!elementInfo.elementType.getStructure(element, true, structure))
        {
            elementInfo.elementType =
                new UncheckedElementType(elementInfo.elementType);
            elementInfo.elementType.getStructure(element, true, structure);
        }

        elementInfo.init(structure);
        // xml:space precedence: an explicit attribute, compared after trim; otherwise the type's
        // declared default, formatted for this element; otherwise the parent's flag.
        String spaceAttribute = element.getSpaceAttribute();

        if (spaceAttribute == null)
        {
            Data data = elementInfo.elementType.getAttributeDefaultValue(
                Name.XML_SPACE);

            if (data != null)
            {
                elementInfo.hasPreserveSpace = 
                    data.formatData(element).equals("preserve");
            }
            else
            {
                elementInfo.hasPreserveSpace = parentInfo.hasPreserveSpace;
            }
        }
        else
        {
            elementInfo.hasPreserveSpace =
                spaceAttribute.trim().equals("preserve");
        }

        stack.push(elementInfo);
        return elementInfo;
    }

    /**
     * Pops the entry pushed by enterElement, so the stack depth follows the traversal depth.
     */
    public Object leaveElement(Element element)
    {
        stack.pop();
        return null;
    }
}
