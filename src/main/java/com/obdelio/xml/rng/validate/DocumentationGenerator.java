/*
 * initSubDocumentType must run first. It walks the element fields reachable from the start field
 * and gives each one an Entry holding its parents and its rank among same-named fields. It then
 * sorts the entries and indexes them by field and by page name. The page generators only read this
 * state. generateAll writes one element page per sorted entry, then the index and namespaces
 * pages, reusing a single PageInfo that each generator overwrites. Links between pages come from
 * Entry page names, and displayed names come from entryName, so fields sharing a name stay
 * distinguishable. The generator passes itself to pattern, name and value formatting.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.FileUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Generates the HTML documentation of a RELAX NG schema: an index page, a
 * namespaces page and a page per element field, showing its content model
 * (in the compact syntax), its attributes, its parents and its children.
 * <p>
 * When {@link #setAnnotated annotated}, each element page also tells how
 * ObdeLio XML Editor sees the element: its kind of content, the fields
 * which it cannot tell apart by their names alone, and the element
 * created by the editor when the user inserts such element.
 */
public class DocumentationGenerator extends DocumentationGeneratorBase
{
    /**
     * Set by initSubDocumentType; null until then.
     */
    private DocumentTypeImpl documentType;
    private boolean annotated = false;

    /**
     * The documented element fields in sorted order.
     */
    private Entry[] entries;
    /**
     * Keyed by identity because each ElementField object is one documented field, whatever its
     * equals method says.
     */
    private IdentityHashMap<ElementField, Entry> fieldToEntry;
    /**
     * Lets getElementType map a page file name back to its entry.
     */
    private HashMap<String, Entry> pageNameToEntry;

    private static final class Entry
    {
        public final ElementField field;
        /**
         * 1-based rank among the entries sharing the same name.
         */
        public int occurrenceOfName = 1;
        /**
         * The entries of the element fields which may contain this one, in
         * sorted order.
         */
        public final ArrayList<Entry> parents = new ArrayList<Entry>();

        public Entry(ElementField field)
        {
            this.field = field;
        }

        /**
         * For example "para__1x2y3.html"; "anyElement__..." for the fields
         * having no single name.
         */
        public String toPageName()
        {
            // The suffix is the field's identity hash written in base 36, so the page name depends
            // on the field object and not only on its local name.
            Name name = field.getFieldName();
            return ((name == null)? "anyElement" : name.localPart) + "__" +
                Integer.toString(System.identityHashCode(field), 36) + 
                ".html";
        }
    }

    /**
     * The documented schema is specified by initSubDocumentType.
     */
    public DocumentationGenerator()
    {
    }

    /**
     * Specifies whether annotations meaningful when using the schema with
     * ObdeLio XML Editor are generated. Default: false.
     */
    public void setAnnotated(boolean annotated)
    {
        this.annotated = annotated;
    }

    public boolean isAnnotated()
    {
        return annotated;
    }

    /**
     * Finds all the element fields reachable from the start pattern of the
     * schema and the parents of each of them.
     */
    public void initSubDocumentType(SubDocumentType subDocumentType)
    {
        // Only DocumentTypeImpl subdocument types are supported; any other type fails here with a
        // ClassCastException.
        documentType = (DocumentTypeImpl) subDocumentType;
        fieldToEntry = new IdentityHashMap<ElementField, Entry>();
        pageNameToEntry = new HashMap<String, Entry>();

        ArrayList<Entry> todo = new ArrayList<Entry>();
        for (ElementField root : documentType.getStartField().childElementFields) {
            if (!fieldToEntry.containsKey(root)) {
                Entry entry = new Entry(root);
                fieldToEntry.put(root, entry);
                todo.add(entry);
            }
        }

        while (!todo.isEmpty()) {
            Entry entry = todo.remove(todo.size() - 1);
            for (ElementField child : entry.field.childElementFields) {
                Entry childEntry = fieldToEntry.get(child);
                if (childEntry == null) {
                    childEntry = new Entry(child);
                    fieldToEntry.put(child, childEntry);
                    todo.add(childEntry);
                }
                // Keeps a parent from being listed twice when its childElementFields names the
                // same child more than once.
                if (!childEntry.parents.contains(entry)) {
                    childEntry.parents.add(entry);
                }
            }
        }

        // Sorting waits until after the walk because the comparator uses the number of parents,
        // which is only final once every field has been expanded.
        entries = fieldToEntry.values().toArray(new Entry[fieldToEntry.size()]);
        Arrays.sort(entries, entryComparator);

        // Number the entries sharing a name in sorted order: three fields
        // named "p" get occurrences 1, 2 and 3.
        for (int i = 1; i < entries.length; ++i) {
            Name name = entries[i].field.getFieldName();
            // Sorting puts entries with equal names next to each other, so comparing each entry
            // with its predecessor is enough. The test is on the identity of the Name object.
            if (name != null && name == entries[i - 1].field.getFieldName()) {
                entries[i].occurrenceOfName = 
                    entries[i - 1].occurrenceOfName + 1;
            }
        }

        for (Entry entry : entries) {
            pageNameToEntry.put(entry.toPageName(), entry);
            // Parents are sorted with the same comparator, so parent links appear in index order;
            // a list of one or none needs no sort.
            if (entry.parents.size() > 1) {
                entry.parents.sort(entryComparator);
            }
        }
    }

    /**
     * Named fields first, by name, those having more parents first among
     * equal names; then the other fields, by label.
     */
    private final Comparator<Entry> entryComparator = new Comparator<Entry>() {
        public int compare(Entry entry1, Entry entry2)
        {
            Name name1 = entry1.field.getFieldName();
            Name name2 = entry2.field.getFieldName();

            // A null name sorts after any name, and two nameless fields are ordered by their
            // labels.
            if (name1 == null || name2 == null) {
                if (name1 != null) {
                    return -1;
                }
                if (name2 != null) {
                    return 1;
                }
                return entry1.field.getFieldLabel(true, null).compareTo(
                    entry2.field.getFieldLabel(true, null));
            }

            int result = name1.compareTo(name2);
            if (result == 0) {
                // The reversed subtraction puts the entry with more parents first. With 3 and 1
                // parents, 1 - 3 = -2 orders the 3-parent entry first, so it gets occurrence 1 and
                // keeps the plain name.
                result = entry2.parents.size() - entry1.parents.size();
            }
            return result;
        }
    };

    public SubDocumentType getSubDocumentType()
    {
        return documentType;
    }

    protected Namespace[] getTargetNamespaces()
    {
        return documentType.getTargetNamespaces();
    }

    /**
     * Writes one page per element field, then index.html and 
     * namespaces.html, into directory <tt>destDir</tt>.
     */
    public void generateAll(File destDir)
        throws IOException
    {
        // A single PageInfo is reused: each generate call overwrites its html, name and title.
        // Each page must therefore be saved before the next one is generated.
        PageInfo info = new PageInfo();

        for (Entry entry : entries) {
            generateElementPage(entry, info);
            FileUtil.saveString(info.html, new File(destDir, info.name), charset);
        }

        generateIndexPage(info);
        FileUtil.saveString(info.html, new File(destDir, info.name), charset);

        generateNamespacesPage(info);
        FileUtil.saveString(info.html, new File(destDir, info.name), charset);
    }

    public void generateIndexPage(PageInfo info)
    {
        StringBuffer buf = new StringBuffer();
        appendPageStart(buf);
        buf.append("<title>");
        buf.append(XMLText.escapeXML(indexPageTitle));
        buf.append("</title>\n");
        appendPageMiddle(false, true, buf);
        buf.append("<h1>");
        buf.append(XMLText.escapeXML(indexPageTitle));
        buf.append("</h1>\n");

        // Entries arrive sorted, so a heading is written whenever the namespace or first letter
        // differs from the previous entry's. Nameless entries sort last and share one "other
        // elements" heading, written once.
        Namespace currentNamespace = null;
        char currentChar = '\0';
        boolean otherElements = false;

        for (Entry entry : entries) {
            Name name = entry.field.getFieldName();

            if (name == null) {
                if (!otherElements) {
                    buf.append("<h2>");
                    buf.append(XMLText.escapeXML(Msg.msg("DG.otherElementsHead")));
                    buf.append("</h2>\n");
                    otherElements = true;
                }
            } else {
                if (name.namespace != currentNamespace) {
                    buf.append("<h2>");
                    if (name.namespace == Namespace.NONE) {
                        buf.append(XMLText.escapeXML(Msg.msg("DG.noNamespaceHead")));
                    } else {
                        buf.append(XMLText.escapeXML(
                            Msg.msg("DG.namespaceHead", name.namespace)));
                    }
                    buf.append("</h2>\n");
                    currentNamespace = name.namespace;
                    // Resetting the letter makes the first letter heading appear again under each
                    // new namespace heading.
                    currentChar = '\0';
                }

                // The names which do not start with a letter are listed
                // under a heading made of a non-breaking space.
                char c = name.localPart.charAt(0);
                if (!Character.isLetter(c)) {
                    // A name that really starts with an underscore also lands under this shared
                    // heading.
                    c = '_';
                }
                if (c != currentChar) {
                    buf.append("<h3>");
                    if (c == '_') {
                        buf.append("&#160;");
                    } else {
                        buf.append(XMLText.escapeXML(Character.toString(c)));
                    }
                    buf.append("</h3>\n");
                    currentChar = c;
                }
            }

            appendLink(entry, buf);
            buf.append("<br>\n");
        }

        appendPageEnd(false, true, buf);

        info.html = buf.toString();
        info.name = INDEX_PAGE_NAME;
        info.title = indexPageTitle;
    }

    public void generateNamespacesPage(PageInfo info)
    {
        generateNamespacesPage(null, info);
    }

    public ElementType getElementType(String pageName)
    {
        // Returns null for any page name not produced from the current entries.
        Entry entry = pageNameToEntry.get(pageName);
        return (entry == null)? null : entry.field;
    }

    /**
     * Returns false if specified element type is not one of the element
     * fields of the documented schema.
     */
    public boolean generateElementPage(ElementType elementType, PageInfo info)
    {
        // An element type that is not an ElementField, or was not reached from the start field,
        // has no entry. No page is built and false is returned.
        Entry entry = (elementType instanceof ElementField)?
            fieldToEntry.get(elementType) : null;
        if (entry == null) {
            return false;
        }

        generateElementPage(entry, info);
        return true;
    }

    private void generateElementPage(Entry entry, PageInfo info)
    {
        ElementField field = entry.field;
        // The display name carries the "#n" suffix for repeated names, so the title and blurbs
        // match the links pointing here.
        String name = entryName(entry);
        String title = Msg.msg("DG.elementPageTitle", name);

        StringBuffer buf = new StringBuffer();
        appendPageStart(buf);
        buf.append("<title>");
        buf.append(XMLText.escapeXML(title));
        buf.append("</title>\n");
        appendPageMiddle(true, true, buf);
        buf.append("<h1>");
        buf.append(XMLText.escapeXML(title));
        buf.append("</h1>\n");

        // Content model.

        buf.append("<h2>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.contentModelHead")));
        buf.append("</h2>\n");

        // For content type 0, a plain "empty content" line is shown only when the element also has
        // no attributes; otherwise the compact-syntax model is printed. For type 4 a mixed-content
        // blurb precedes the model, and every other type prints the model alone.
        switch (field.contentType) {
        case 0: // empty
            if (field.attributeFields.length == 0) {
                buf.append("<p>");
                buf.append(XMLText.escapeXML(Msg.msg("DG.emptyContent")));
                buf.append("</p>\n");
            } else {
                appendContentModel(field, buf);
            }
            break;
        case 4: // mixed
            buf.append("<p>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.mixedContentBlurb", name)));
            buf.append(".</p>\n");
            appendContentModel(field, buf);
            break;
        default:
            appendContentModel(field, buf);
            break;
        }

        // The data type paragraph appears only for content type 1 with a data type set. A fixed
        // value, when present, follows on its own line, formatted by this generator.
        if (field.contentType == 1 && field.dataType != null) {
            buf.append("<p>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.elementDataType")));
            buf.append(": ");
            appendDataType(field.dataType, buf);
            if (field.fixedValue != null) {
                buf.append("<br>\n");
                buf.append(XMLText.escapeXML(Msg.msg("DG.fixedValue")));
                buf.append(": \"");
                buf.append(XMLText.escapeXML(field.fixedValue.formatData(this)));
                buf.append('"');
            }
            buf.append("</p>\n");
        }

        // Attributes.

        if (field.attributeFields.length > 0) {
            appendAttributesSection(field, buf);
        }

        // Parents.

        if (!entry.parents.isEmpty()) {
            buf.append("<h2>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.parentsHead")));
            buf.append("</h2>\n");
            buf.append("<p>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.parentsBlurb", name)));
            buf.append(": ");
            for (int i = 0; i < entry.parents.size(); ++i) {
                if (i > 0) {
                    buf.append(",\n");
                }
                appendLink(entry.parents.get(i), buf);
            }
            buf.append(".</p>\n");
        }

        // Children.

        if (field.childElementFields.length > 0) {
            // Every child has an entry: initSubDocumentType created one for each child of every
            // entry, and every entry was expanded. The lookup therefore never gives null here.
            Entry[] children = new Entry[field.childElementFields.length];
            for (int i = 0; i < children.length; ++i) {
                children[i] = fieldToEntry.get(field.childElementFields[i]);
            }
            Arrays.sort(children, entryComparator);

            buf.append("<h2>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.childrenHead")));
            buf.append("</h2>\n");
            buf.append("<p>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.childrenBlurb", name)));
            buf.append(": ");
            for (int i = 0; i < children.length; ++i) {
                if (i > 0) {
                    buf.append(",\n");
                }
                appendLink(children[i], buf);
            }
            buf.append(".</p>\n");
        }

        if (annotated) {
            appendAnnotations(field, buf);
        }

        appendPageEnd(true, true, buf);

        info.html = buf.toString();
        info.name = entry.toPageName();
        info.title = title;
    }

    private void appendContentModel(ElementField field, StringBuffer buf)
    {
        StringBuffer model = new StringBuffer();
        // Indent 0 selects the multi-line layout, and the generator acts as the
        // NamespaceToPrefixes, so names use its prefixes. The whole model is escaped once as it
        // goes inside pre.
        field.pattern.toString(0, this, model);

        buf.append("<pre>");
        buf.append(XMLText.escapeXML(model.toString()));
        buf.append("</pre>\n");
    }

    private void appendAttributesSection(ElementField field, StringBuffer buf)
    {
        buf.append("<h2>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.attributesHead")));
        buf.append("</h2>\n");

        // Sorting indices instead of fields keeps each index pointing at both attributeFields[i]
        // and attributeIsRequired[i]. Sorting the fields alone would leave the required flags
        // misaligned.
        Integer[] order = new Integer[field.attributeFields.length];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
        final AttributeField[] attributeFields = field.attributeFields;
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer i1, Integer i2)
            {
                return attributeFields[i1].getFieldLabel(true, null).compareTo(
                    attributeFields[i2].getFieldLabel(true, null));
            }
        });

        buf.append("<table border='1'>\n");
        buf.append("<tr align='center'>\n");
        buf.append("<th>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.attributeName")));
        buf.append("</th>\n");
        buf.append("<th>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.attributeDataType")));
        buf.append("</th>\n");
        buf.append("<th>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.attributeDefaultValue")));
        buf.append("</th>\n");
        buf.append("</tr>\n");

        for (int i : order) {
            AttributeField attribute = attributeFields[i];
            boolean required = field.attributeIsRequired[i];

            buf.append("<tr valign='top'>\n");

            // A required attribute is shown in bold.
            buf.append("<td>");
            if (required) {
                buf.append("<b>");
            }
            buf.append(XMLText.escapeXML(attribute.getFieldLabel(true, this)));
            if (required) {
                buf.append("</b>");
            }
            buf.append("</td>\n");

            buf.append("<td>");
            if (attribute.dataType != null) {
                appendDataType(attribute.dataType, buf);
            } else {
                buf.append("&#160;");
            }
            buf.append("</td>\n");

            buf.append("<td>");
            // A fixed value takes precedence over a default one and is marked as fixed. With
            // neither, a required attribute says it is required, and any other attribute gets a
            // non-breaking space so the cell is not empty.
            Data value = attribute.fixedValue;
            if (value == null) {
                value = attribute.defaultValue;
            }
            if (value != null) {
                buf.append('"');
                buf.append(XMLText.escapeXML(value.formatData(this)));
                buf.append('"');
                if (attribute.fixedValue != null) {
                    buf.append(" (");
                    buf.append(XMLText.escapeXML(Msg.msg("DG.fixedValue")));
                    buf.append(')');
                }
            } else if (required) {
                buf.append(XMLText.escapeXML(Msg.msg("DG.requiredValue")));
            } else {
                buf.append("&#160;");
            }
            buf.append("</td>\n");

            buf.append("</tr>\n");
        }

        buf.append("</table>\n");
    }

    private void appendDataType(DataType dataType, StringBuffer buf)
    {
        // Data types from the wxs datatype package get the detailed DocGenUtil rendering; any
        // other type is shown by its label.
        if (dataType instanceof com.obdelio.xml.wxs.datatype.DataType) {
            DocGenUtil.appendDataType(
                (com.obdelio.xml.wxs.datatype.DataType) dataType, this, buf);
        } else {
            DocGenUtil.appendLongLine(dataType.getDataTypeLabel(this), buf);
        }
    }

    /**
     * How ObdeLio XML Editor sees the element.
     */
    private void appendAnnotations(ElementField field, StringBuffer buf)
    {
        buf.append("<h2>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.editorHead")));
        buf.append("</h2>\n");

        buf.append("<p>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.editorContentType")));
        buf.append(": ");
        // The message key is built from the content type's name(), so each of its values needs a
        // matching "DG.contentType." message.
        buf.append(XMLText.escapeXML(
            Msg.msg("DG.contentType." + field.getElementContentType().name())));
        buf.append(".</p>\n");

        if (field.hasAmbiguousFields()) {
            buf.append("<p>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.ambiguousFieldsBlurb")));
            buf.append(":</p>\n<ul>\n");
            // Ambiguous attributes are listed before ambiguous child elements.
            appendAmbiguousFields(field, field.attributeFields, buf);
            appendAmbiguousFields(field, field.childElementFields, buf);
            buf.append("</ul>\n");
        }

        Name name = field.getFieldName();
        // A sample element is built only for fields with a single name, since createInstance is
        // given that name.
        if (name != null) {
            // The options ask for attributes, child elements and choices to be filled in,
            // favouring the simplest choice, so the sample shows what these options produce.
            Element instance = field.createInstance(name,
                ElementType.OPTION_ADD_ATTRIBUTES |
                ElementType.OPTION_ADD_CHILD_ELEMENTS |
                ElementType.OPTION_MAKE_CHOICES |
                ElementType.OPTION_FAVOR_SIMPLEST_CHOICE |
                ElementField.TEST_CREATE_INSTANCE);

            StringBuilder xml = new StringBuilder();
            appendInstance(instance, 0, xml);

            buf.append("<p>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.newElementBlurb")));
            buf.append(":</p>\n<pre>");
            buf.append(XMLText.escapeXML(xml.toString()));
            buf.append("</pre>\n");
        }
    }

    private void appendAmbiguousFields(ElementField field, FieldBase[] fields,
                                       StringBuffer buf)
    {
        for (FieldBase f : fields) {
            // Only fields reported as other than NOT_AMBIGUOUS are listed. AMBIGUOUS is labelled
            // as ambiguous and any other value as possibly ambiguous.
            int ambiguity = field.isAmbiguousField(f);
            if (ambiguity == ElementField.NOT_AMBIGUOUS) {
                continue;
            }

            buf.append("<li>");
            if (f instanceof AttributeField) {
                buf.append(XMLText.escapeXML(Msg.msg("attribute")));
                buf.append(' ');
                buf.append(XMLText.escapeXML(f.getFieldLabel(true, this)));
            } else {
                // Attributes are never linked. An element field links to its page when it has an
                // entry and otherwise shows its plain label.
                Entry entry = fieldToEntry.get(f);
                buf.append(XMLText.escapeXML(Msg.msg("element")));
                buf.append(' ');
                if (entry != null) {
                    appendLink(entry, buf);
                } else {
                    buf.append(XMLText.escapeXML(f.getFieldLabel(false, this)));
                }
            }
            buf.append(": ");
            buf.append(XMLText.escapeXML(Msg.msg(
                (ambiguity == ElementField.AMBIGUOUS)? 
                "DG.ambiguous" : "DG.mayBeAmbiguous")));
            buf.append("</li>\n");
        }
    }

    /**
     * Appends specified element as indented XML.
     */
    private void appendInstance(Element element, int indent, StringBuilder xml)
    {
        // Each nesting level adds two spaces. For example, <a><b/>x</a> at indent 0 gives "<a>\n
        // <b/>\n  x\n</a>\n", while <a>x</a> stays on one line as "<a>x</a>\n".
        for (int i = 0; i < indent; ++i) {
            xml.append(' ');
        }

        String qName = element.getName().format(false, this);
        xml.append('<');
        xml.append(qName);
        for (Iterator<Attribute> iter = element.getAttributes();
             iter.hasNext(); ) {
            Attribute attribute = iter.next();
            xml.append(' ');
            xml.append(attribute.name.format(true, this));
            xml.append("=\"");
            // Attribute values and text are appended as they are; the caller escapes the whole
            // result once when placing it inside pre.
            xml.append(attribute.value);
            xml.append('"');
        }

        // An element with no children at all becomes an empty-element tag.
        if (element.getFirstChild() == null) {
            xml.append("/>\n");
            return;
        }

        if (!element.hasChildElements()) {
            xml.append('>');
            for (Node child = element.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                // Only text children are written here; other non-element children are dropped.
                if (child instanceof Text) {
                    xml.append(((Text) child).getText());
                }
            }
        } else {
            xml.append(">\n");
            for (Node child = element.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child instanceof Element) {
                    appendInstance((Element) child, indent + 2, xml);
                } else if (child instanceof Text) {
                    for (int i = 0; i < indent + 2; ++i) {
                        xml.append(' ');
                    }
                    xml.append(((Text) child).getText());
                    xml.append('\n');
                }
            }
            for (int i = 0; i < indent; ++i) {
                xml.append(' ');
            }
        }

        xml.append("</");
        xml.append(qName);
        xml.append(">\n");
    }

    private void appendLink(Entry entry, StringBuffer buf)
    {
        buf.append("<a href='");
        // The page name goes into an HTML attribute and the display name into HTML text, so both
        // are escaped.
        buf.append(XMLText.escapeXML(entry.toPageName()));
        buf.append("'>");
        buf.append(XMLText.escapeXML(entryName(entry)));
        buf.append("</a>");
    }

    private String entryName(Entry entry)
    {
        // For example, the second "p" in sorted order shows as "p#2", while the first keeps the
        // plain label.
        String name = entry.field.getFieldLabel(false, this);
        if (entry.occurrenceOfName == 1) {
            return name;
        }
        return name + "#" + entry.occurrenceOfName;
    }
}
