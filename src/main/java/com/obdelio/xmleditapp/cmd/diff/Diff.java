/*
 * Compares two documents whose elements carry serial numbers, collects the differences as a list
 * of changes, and can print that list as a report. diff first uses canDiff to check that both
 * roots share a name and a serial number. It then walks matched element pairs recursively.
 * Attributes are compared by name. Children are flattened into item lists and fed to a Myers diff:
 * each inclusion run becomes one item, text is split into lines or words, and other nodes stand as
 * themselves. Each resulting delta becomes a ContentChange whose bounds are nodes or text offsets.
 * The item and delta lists are instance fields reset at each level, so one diff call on an
 * instance must finish before the next one starts.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmleditapp.cmd.diff.myers.Delta;
import com.obdelio.xmleditapp.cmd.diff.myers.DeltaList;
import com.obdelio.xmleditapp.cmd.diff.myers.MyersDiff;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class Diff
{
    /**
     * Returns null when the two documents can be compared. Otherwise it returns a message for the
     * first problem found: a document without serial numbers, a root element that came from an
     * inclusion, or roots that differ in name or serial number.
     */
    public static String canDiff(Document originalDocument,
                                 Document revisedDocument)
    {
        if (!DiffSupport.hasSerialNumbers(originalDocument)) {
            return Msg.msg("noDiffSupport",
                           URLUtil.toLabel(originalDocument.getSourceURL()));
        }
        if (!DiffSupport.hasSerialNumbers(revisedDocument)) {
            return Msg.msg("noDiffSupport",
                           URLUtil.toLabel(revisedDocument.getSourceURL()));
        }

        Element originalRoot = originalDocument.getRootElement();
        // A root produced by an inclusion cannot be diffed, because inclusions are only handled as
        // sibling runs inside a parent.
        if (originalRoot.getInclusion() != null) {
            return Msg.msg("includedRoot",
                           URLUtil.toLabel(originalDocument.getSourceURL()),
                           originalRoot.getInclusion());
        }

        Element revisedRoot = revisedDocument.getRootElement();
        if (revisedRoot.getInclusion() != null) {
            return Msg.msg("includedRoot",
                           URLUtil.toLabel(revisedDocument.getSourceURL()),
                           revisedRoot.getInclusion());
        }

        boolean related;
        // Names are compared with != (by reference), so the two roots count as related only when
        // they share the same Name instance.
        if (originalRoot.getName() != revisedRoot.getName()) {
            related = false;
        } else {
            SerialNumber sn1 = DiffSupport.getSerialNumber(originalRoot);
            SerialNumber sn2 = DiffSupport.getSerialNumber(revisedRoot);

            // A serial number missing on either side makes the documents unrelated, even when the
            // names match.
            related = (sn1 != null && sn2 != null && sn1.equals(sn2));
        }

        if (related) {
            return null;
        } else {
            return Msg.msg("unrelatedDocuments",
                           URLUtil.toLabel(originalDocument.getSourceURL()),
                           URLUtil.toLabel(revisedDocument.getSourceURL()));
        }
    }

    public void diff(Document originalDocument,
                     Document revisedDocument,
                     List<Change> changeList)
        throws DiffException
    {
        // DiffException is thrown for unrelated documents here, and later for any child element
        // that has no serial number.
        String message = canDiff(originalDocument, revisedDocument);
        if (message != null) {
            throw new DiffException(message);
        }

        // Only the original's document type is used for xml:space lookups, and hasPreserveSpace is
        // called with the original element. The revised side is therefore split with the same
        // setting.
        origDocType = DocumentTypeUtil.getDocumentType(originalDocument);

        // Created once per call and reused at every level of the recursion. This works because
        // each level finishes reading them before it recurses into its children.
        origList = new NodeItemList();
        revList = new NodeItemList();
        deltaList = new DeltaList();

        // changeList ends up holding only this comparison's changes. For each element, its
        // attribute changes come first, then its content changes, then the changes of its matched
        // descendants.
        changeList.clear();

        diff(originalDocument.getRootElement(),
             revisedDocument.getRootElement(),
             changeList);
    }

    // ---------------------------------------------------------------

    private void diff(Element original, Element revised,
                      List<Change> changeList)
        throws DiffException
    {
        // Compares one matched pair and then recurses into child pairs. Children that were added
        // or removed show up only in this level's content deltas.
        attributeDiff(original, revised, changeList);

        boolean preserveSpace = hasPreserveSpace(origDocType, original);

        // Both sides must be tokenised with the same preserveSpace flag, or equal text would split
        // into different items and look changed.
        listNodeItems(original, origList, preserveSpace);
        listNodeItems(revised, revList, preserveSpace);

        int n1 = origList.size;
        NodeItem[] list1 = origList.list;
        int n2 = revList.size;
        NodeItem[] list2 = revList.list;

        // Fills deltaList with the insert, delete and change runs that turn the list1 sequence
        // into the list2 sequence.
        MyersDiff.diff(list1, n1, list2, n2, deltaList);

        // Content changes are built before recursing, because the recursion refills origList,
        // revList and deltaList.
        addChanges(deltaList.list, deltaList.size, original, list1, n1,
                   revised, list2, n2, preserveSpace, changeList);

        // Matching is quadratic: for each original child element, the revised children are scanned
        // from the start, and the first one with an equal serial number is the match.
        for (Node child1=original.getFirstChild();
             child1 != null;
             child1=child1.getNextSibling()) {
            
            if (child1.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element original2 = (Element) child1;
            SerialNumber sn1 = DiffSupport.getSerialNumber(original2);

            // Elements inside an inclusion run are not checked by listNodeItems and may lack a
            // serial number. Such elements are not descended into.
            if (sn1 == null) {
                continue;
            }

            for (Node child2=revised.getFirstChild();
                 child2 != null;
                 child2=child2.getNextSibling()) {
                
                if (child2.getType() != Node.Type.ELEMENT) {
                    continue;
                }

                Element revised2 = (Element) child2;
                SerialNumber sn2 = DiffSupport.getSerialNumber(revised2);
                
                if (sn1.equals(sn2)) {
                    diff(original2, revised2, changeList);
                    break;
                }
            }
        }
    }

    /**
     * Adds one AttributeChange for each attribute whose value differs or that exists on only one
     * side, then sorts the block it added by attribute name. Example: original a="1" b="2" and
     * revised b="3" c="4". The first loop yields a (deleted) and b (changed), the second yields c
     * (added), and after sorting the order is a, b, c.
     */
    private static void
        attributeDiff(Element original, Element revised,
                      List<Change> changeList)
    {
        int n1 = original.getAttributeCount();
        int n2 = revised.getAttributeCount();

        if (n1 == 0 && n2 == 0) {
            return;
        }

        // Marks where this element's changes begin, since changeList already holds the changes of
        // earlier elements.
        int start = changeList.size();

        if (n1 > 0) {
            Iterator itr;
            for (itr=original.getAttributes(); itr.hasNext();) {
                Attribute attr1 = (Attribute) itr.next();

                String value2 = revised.getAttribute(attr1.name);
                // A null value2 means the attribute is missing from revised, and it is recorded as
                // a deletion with a null revisedValue.
                if (value2 == null || !value2.equals(attr1.value)) {
                    changeList.add(
                        new AttributeChange(attr1.name,
                                            original, attr1.value,
                                            revised, value2));
                }
            }
        }

        if (n2 > 0) {
            Iterator itr;
            for (itr=revised.getAttributes(); itr.hasNext();) {
                Attribute attr2 = (Attribute) itr.next();

                // Attributes present on both sides were already handled by the first loop, so only
                // additions are recorded here.
                if (!original.hasAttribute(attr2.name)) {
                    changeList.add(
                        new AttributeChange(attr2.name,
                                            original, null,
                                            revised, attr2.value));
                }
            }
        }

        int end = changeList.size();
        // n1 now counts the attribute changes added for this element.
        n1 = end - start; // Recycle !

        if (n1 > 1) {
            // Sort list so that changes are always generated in
            // the same order.

            AttributeChange[] array = new AttributeChange[n1];
            int j = 0;

            // Removing from the end keeps the lower indices valid. The array ends up reversed, but
            // the sort below restores a fixed order.
            for (int i=end-1; i>=start; --i) {
                array[j++] = (AttributeChange) changeList.remove(i);
            }

            Arrays.sort(array, COMPARE_ATTRIBUTE_CHANGES);

            for (int i=0; i<n1; ++i) {
                changeList.add(array[i]);
            }
        }
    }

    private static final class CompareAttributeChanges
        implements Comparator<AttributeChange>
    {
        public int compare(AttributeChange attr1, AttributeChange attr2)
        {
            return attr1.attributeName.compareTo(attr2.attributeName);
        }
    }

    private static final CompareAttributeChanges COMPARE_ATTRIBUTE_CHANGES =
            new CompareAttributeChanges();

    /**
     * True only when the effective xml:space value, after trimming, is "preserve". A missing value
     * means false, and surrounding blanks are ignored, so " preserve " also counts.
     */
    public static boolean hasPreserveSpace(DocumentType docType,
                                           Element element)
    {
        String value;

        if (docType == null) {
            // Use standard xml:space attribute.

            value = AttributeUtil.getSpaceAttribute(element);
        } else {
            // Use provided xml:space attribute and its default value.

            value =
                docType.lookupElementAttribute(element, Name.XML_SPACE,
                                               PreserveSpaceDefaultValue.INSTANCE);
        }
        
        return (value == null) ? false :
               value.trim().equals("preserve");
    }

    /**
     * Per-call working state set up by the public diff method. The private diff reads these
     * fields, so it must only run after that setup.
     */
    private DocumentType origDocType;
    private NodeItemList origList;
    private NodeItemList revList;
    private DeltaList deltaList;

    /**
     * Flattens the children of element into the items MyersDiff compares. A run of consecutive
     * siblings sharing one Inclusion becomes a single item. Text is split by doListNodeItems.
     * Comments and processing instructions are single items, and elements are items keyed by their
     * serial number. Other node types are skipped.
     */
    private static void listNodeItems(Element element, NodeItemList list,
                                      boolean preserveSpace)
        throws DiffException
    {
        list.clear();

        for (Node child=element.getFirstChild(); child != null; ) {
            // next is taken before the child is handled, so the inclusion loop can move it past
            // the whole run and child resumes after that run.
            Node next = child.getNextSibling();

            Inclusion inclusion = child.getInclusion();
            if (inclusion != null) {
                Node firstIncluded = child;
                Node lastIncluded = child;
                for (; next != null;
                     next=next.getNextSibling()) {
                    // Inclusions are compared by identity, and a run ends at the first sibling
                    // with a different inclusion or none. Example: A(inc1) B(inc1) C gives one
                    // item A..B, then C.
                    if (next.getInclusion() != inclusion) {
                        break;
                    } else {
                        lastIncluded = next;
                    }
                }
                list.append(inclusion, firstIncluded, lastIncluded);
            } else if (child.getType() == Node.Type.TEXT) {
                doListNodeItems((Text) child, list, preserveSpace);
            } else if (child.getType() == Node.Type.COMMENT ||
                       child.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                list.append(child, null);
            } else if (child.getType() == Node.Type.ELEMENT) {
                SerialNumber sn = DiffSupport.getSerialNumber((Element) child);

                // Only elements outside an inclusion are required to have a serial number. A
                // missing one aborts the whole diff with the element's XPath in the message.
                if (sn == null) {
                    Element childElement = (Element) child;
                    throw new DiffException(
                        Msg.msg("missingSerialNumber",
                                childElement.getXPath(),
                                URLUtil.toLabel(childElement.getSourceURL())));
                }
                list.append(child, sn);
            }

            child = next;
        }
    }

    /**
     * Splits one text node into items. In preserve mode each line keeps its trailing '\n', so
     * "ab\ncd" gives offset 0 length 3, then offset 3 length 2. Otherwise each item is a word
     * together with the whitespace before it, and trailing whitespace forms one last item: "  ab
     * cd " gives "  ab", " cd" and " ". Empty text yields no items.
     */
    private static void doListNodeItems(Text text, NodeItemList list,
                                        boolean preserveSpace)
    {
        char[] array = text.getTextChars();
        int size = array.length;

        if (preserveSpace) {
            int start = 0;

            for (int i=0; i<size; ++i) {
                if (array[i] == '\n') { // Don't go beyond '\n'.
                    list.append(text, start, i-start+1);
                    start = i+1;
                }
            }
            if (start < size) { // Don't forget last \n less part.
                list.append(text, start, size-start);
            }
        } else {
            int start = 0;
            int length = -1;
            int wordStart = -1;

            for (int i=0; i<size; ++i) {
                // length is positive only while inside a word, so whitespace before the first word
                // is simply kept and becomes part of that word's item.
                if (XMLText.isXMLSpace(array[i])) {
                    // Current char is a space char.

                    if (length > 0) {
                        // Don't go beyond end of current word.
                        list.append(text, start, i-start);
                        // The space that ends a word starts the next item, which is why items
                        // begin with whitespace.
                        start = i;
                        length = -1;
                        wordStart = -1;
                    }
                } else {
                    // Current char is not a space char.

                    if (wordStart < 0) {
                        // Start a new word.
                        wordStart = i;
                        length = 1;
                    } else {
                        ++length; // Extend current word.
                    }
                }
            }

            // Also captures text that is all whitespace, which becomes one item spanning the whole
            // node.
            if (start < size) { // Don't forget last word.
                list.append(text, start, size-start);
            }
        }
    }

    /**
     * Converts each delta into a ContentChange whose bounds come from the first and last affected
     * items. INSERT sets only the revised span plus insertionBefore. DELETE sets only the original
     * span plus deletionBefore. CHANGE sets both spans and neither before-position.
     */
    private static void addChanges(Delta[] deltas, int nDelta,
                                   Element original, NodeItem[] origList,
                                   int origListSize,
                                   Element revised, NodeItem[] revList,
                                   int revListSize,
                                   boolean preserveSpace,
                                   List<Change> changeList)
    {
        for (int index=0; index<nDelta; ++index) {
            Delta delta = deltas[index];
            
            Object originalFirst = null;
            Object originalLast = null;
            Object insertionBefore = null;

            Object revisedFirst = null;
            Object revisedLast = null;
            Object deletionBefore = null;

            switch (delta.type) {
            case INSERT:
                // An originalOffset equal to origListSize means the insertion follows the last
                // original item, so insertionBefore stays null. Example: with 3 original items, an
                // offset of 3 gives null.
                if (delta.originalOffset < origListSize) {
                    insertionBefore =
                        toFirst(origList[delta.originalOffset]);
                }

                revisedFirst =
                    toFirst(revList[delta.revisedOffset]);
                revisedLast =
                    toLast(revList[delta.revisedOffset +
                                   delta.revisedLength -1]);
                break;

            case DELETE:
                originalFirst =
                    toFirst(origList[delta.originalOffset]);
                originalLast =
                    toLast(origList[delta.originalOffset +
                                    delta.originalLength -1]);

                // Same rule as for insertions: a deletion at the end of the revised list has no
                // following position.
                if (delta.revisedOffset < revListSize) {
                    deletionBefore =
                        toFirst(revList[delta.revisedOffset]);
                }
                break;

            case CHANGE:
                originalFirst =
                    toFirst(origList[delta.originalOffset]);
                originalLast =
                    toLast(origList[delta.originalOffset +
                                    delta.originalLength -1]);

                revisedFirst =
                    toFirst(revList[delta.revisedOffset]);
                revisedLast =
                    toLast(revList[delta.revisedOffset +
                                   delta.revisedLength -1]);
                break;
            }

            changeList.add(
                new ContentChange(original,
                                  originalFirst,
                                  originalLast,
                                  insertionBefore,
                                  revised,
                                  revisedFirst,
                                  revisedLast,
                                  deletionBefore,
                                  preserveSpace));
        }
    }

    /**
     * Maps an item to the position of its first part. A text piece gives a TextOffset at its
     * start, a single node gives the node itself, and an inclusion run gives its first node.
     */
    private static Object toFirst(NodeItem item)
    {
        if (item.text != null) {
            return new TextOffset(item.text, item.offset);
        } else if (item.node != null) {
            return item.node;
        } else {
            assert item.inclusion != null;
            return item.firstIncluded;
        }
    }

    private static Object toLast(NodeItem item)
    {
        if (item.text != null) {
            // Offset of the piece's last character, which makes the end position inclusive. A
            // zero-length piece would give -1, so it is clamped to 0.
            int offset = item.offset + item.length -1;
            if (offset < 0) {
                offset = 0;
            }
            return new TextOffset(item.text, offset);
        } else if (item.node != null) {
            return item.node;
        } else {
            assert item.inclusion != null;
            return item.lastIncluded;
        }
    }

    /**
     * Writes a text report for each change: a line of the form "location OP location", then the
     * original content between two "---" lines and the revised content between two "+++" lines.
     * Each block is printed only when that side has content.
     */
    public static void printChanges(PrintStream out,
                                    List<Change> changes)
    {
        for (Change change : changes) {
            if (change instanceof AttributeChange) {
                printAttributeChange(out, (AttributeChange) change);
            } else { // ContentChange
                printContentChange(out, (ContentChange) change);
            }
        }
    }

    private static void printAttributeChange(PrintStream out,
                                             AttributeChange change)
    {
        String op;
        // The operation name depends only on which values are present. Example: a null original
        // value with revised "x" gives ATTRIBUTE_ADDED.
        if (change.originalValue != null) {
            if (change.revisedValue != null) {
                op = "ATTRIBUTE_CHANGED";
            } else {
                op = "ATTRIBUTE_DELETED";
            }
        } else {
            if (change.revisedValue != null) {
                op = "ATTRIBUTE_ADDED";
            } else {
                op = "ATTRIBUTE_???";
            }
        }

        printOp(out, op, change.originalElement, change.revisedElement);

        if (change.originalValue != null) {
            printOriginalHeader(out);
            // The element itself supplies the namespace-to-prefix mapping used to format the
            // attribute name.
            printAttribute(out, change.attributeName,
                           change.originalValue, change.originalElement);
            printOriginalHeader(out);
        }

        if (change.revisedValue != null) {
            printRevisedHeader(out);
            printAttribute(out, change.attributeName,
                           change.revisedValue, change.revisedElement);
            printRevisedHeader(out);
        }
    }

    private static void printAttribute(PrintStream out,
                                       Name attributeName, String value,
                                       NamespaceToPrefixes namespaceToPrefixes)
    {
        out.print(attributeName.format(true, namespaceToPrefixes));
        out.print('=');
        out.print(XMLText.quoteXML(value));
        out.println();
    }

    private static void printOp(PrintStream out, String op,
                                Element originalElement,
                                Element revisedElement)
    {
        printLocation(out, originalElement);
        out.print(' ');
        out.print(op);
        out.print(' ');
        printLocation(out, revisedElement);
        out.println();
    }

    /**
     * Prints name:line:column. The line or column is left blank when the line/column property is
     * absent or not positive. Example: "para:3:7", or "para::" when the property is missing.
     */
    private static void printLocation(PrintStream out, Element element)
    {
        int line = -1;
        int column = -1;

        int[] lnCol =
            (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        if (lnCol != null) {
            line = lnCol[0];
            column = lnCol[1];
        }

        out.print(element.getName().format(false, element));
        out.print(':');

        if (line > 0) {
            out.print(Integer.toString(line));
        }
        out.print(':');

        if (column > 0) {
            out.print(Integer.toString(column));
        }
    }

    private static void printOriginalHeader(PrintStream out)
    {
        out.println("---");
    }

    private static void printRevisedHeader(PrintStream out)
    {
        out.println("+++");
    }

    private static void printContentChange(PrintStream out,
                                           ContentChange change)
    {
        String op;
        // Only the first positions are tested, since a null first position on one side means that
        // side has no content.
        if (change.originalFirst != null) {
            if (change.revisedFirst != null) {
                op = "CONTENT_CHANGED";
            } else {
                op = "CONTENT_DELETED";
            }
        } else {
            if (change.revisedFirst != null) {
                op = "CONTENT_ADDED";
            } else {
                op = "CONTENT_???";
            }
        }

        printOp(out, op, change.originalElement, change.revisedElement);

        if (change.originalFirst != null) {
            printOriginalHeader(out);
            printContent(out, change.originalFirst, change.originalLast);
            printOriginalHeader(out);
        }

        if (change.revisedFirst != null) {
            printRevisedHeader(out);
            printContent(out, change.revisedFirst, change.revisedLast);
            printRevisedHeader(out);
        }
    }

    /**
     * Prints the content between two positions that are siblings under one parent. When both
     * positions resolve to the same node, it prints the text between the offsets, or the node
     * itself. Otherwise it prints the tail of the first node, every sibling strictly between, and
     * then the head of the last node.
     */
    private static void printContent(PrintStream out,
                                     Object firstObj, Object lastObj)
    {
        Node first = ContentChange.positionToNode(firstObj);
        Node last = ContentChange.positionToNode(lastObj);

            if (first == last) {
                if (firstObj instanceof TextOffset) {
                    TextOffset first2 = (TextOffset) firstObj;
                    TextOffset last2 = (TextOffset) lastObj;
                    
                    TextNode text = first2.text;
                    String s = text.getText();

                    if (s.length() == 0) {
                        assert first2.offset == 0;
                        assert last2.offset == 0;
                        out.println();
                    } else {
                        // The end offset is inclusive, hence the +1. Example: offsets 3 and 5 give
                        // substring(3, 6), which is three characters.
                        s = s.substring(first2.offset, last2.offset+1);
                        printlnText(out, s);
                    }
                } else {
                    printNode(out, (Node) firstObj);
                }
            } else {
                if (firstObj instanceof TextOffset) {
                    TextOffset first2 = (TextOffset) firstObj;
                    TextNode text = first2.text;
                    String s = text.getText();

                    if (s.length() == 0) {
                        assert first2.offset == 0;
                        out.println();
                    } else {
                        // The first node prints from its offset to its end, and the last node
                        // prints from its start through last2.offset.
                        s = s.substring(first2.offset);
                        printlnText(out, s);
                    }
                } else {
                    printNode(out, (Node) firstObj);
                }

                // Walks siblings until last is reached. last is printed separately below, so it
                // can be cut at its offset.
                for (Node child=first.getNextSibling();
                     child != null;
                     child=child.getNextSibling()) {
                    if (child == last) {
                        break;
                    } else {
                        printNode(out, child);
                    }
                }

                if (lastObj instanceof TextOffset) {
                    TextOffset last2 = (TextOffset) lastObj;
                    TextNode text = last2.text;
                    String s = text.getText();

                    if (s.length() == 0) {
                        assert last2.offset == 0;
                        out.println();
                    } else {
                        s = s.substring(0, last2.offset+1);
                        printlnText(out, s);
                    }
                } else {
                    printNode(out, (Node) lastObj);
                }
            }
    }

    private static void printlnText(PrintStream out, String text)
    {
        printText(out, text);
        out.println();
    }

    /**
     * The bars make leading and trailing whitespace visible in the report.
     */
    private static void printText(PrintStream out, String text)
    {
        out.print('|');
        out.print(XMLText.escapeXML(text));
        out.print('|');
    }
    
    /**
     * Prints one node per line. Elements are shown by name only, without attributes: "/>" when
     * they have no content, their text when getText returns one, and otherwise " ... " markers
     * around an optional short description.
     */
    private static void printNode(PrintStream out, Node node)
    {
        switch (node.getType()) {
        case TEXT:
            printText(out, ((Text) node).getText());
            break;

        case COMMENT:
            out.print("<!--");
            out.print(((Comment) node).getText());
            out.print("-->");
            break;

        case PROCESSING_INSTRUCTION: {
            ProcessingInstruction pi = (ProcessingInstruction) node;
            out.print("<?");
            out.print(pi.getTarget());
            out.print(' ');
            out.print(pi.getText());
            out.print("?>");
        }
        break;

        case ELEMENT: {
            Element element = (Element) node;

            out.print('<');
            String name = element.getName().format(false, element);
            out.print(name);

            if (element.hasNoContent()) {
                out.print("/>");
                // This break only leaves the switch, so the println at the end still finishes the
                // line.
                break;
            }

            out.print('>');

            String text = element.getText();
            if (text != null) {
                out.print(XMLText.escapeXML(text));
            } else {
                String s = element.getDescription(20);
                if (s != null) {
                    out.print(" ... ");
                    out.print(s);
                }
                out.print(" ... ");
            }

            out.print("</");
            out.print(name);
            out.print('>');
        }
        break;
        }

        out.println();
    }
}
