/*
 * Generates HTML reference pages for a Schema: one page per element entry, an index page and a
 * namespaces page. initSubDocumentType must be called first. It walks the schema's element
 * declarations and, recursively, the declarations reachable through complex types, building the
 * entry set, a page-name lookup and a child-to-parents map, then numbers entries that share a
 * name. Each page method renders into a StringBuffer and stores the html, file name and title in a
 * PageInfo, which generateAll writes to disk. The probe entry and the wildcards map are scratch
 * state reused across calls, so calls on one instance must not overlap.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.Pattern;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DocumentationGenerator
    extends DocumentationGeneratorBase
{
    private Schema schema;
    /**
     * Maps each Entry to itself, so a probe with the same name and type finds the stored Entry
     * along with its occurrence number.
     */
    private HashMap entries;
    /**
     * Page file name to declaration, filled by add, and read by getElementDeclaration and
     * getElementType.
     */
    private HashMap pageNameToElementDecl;
    /**
     * Key is an Entry for a child declaration; value is the array of distinct parent entries whose
     * complex type lists that child. Each array is sorted at the end of initSubDocumentType.
     */
    private HashMap childToParentEntries;

    /**
     * Two entries are equal when their declarations have the very same Name object and the very
     * same Type object. Declarations that match this way collapse into one entry and therefore one
     * page.
     */
    private static final class Entry implements Comparable
    {
        private ElementDeclaration decl;
        // 1-based rank among the entries sharing the same name.
        private int occurrenceOfName;

        public Entry(ElementDeclaration decl)
        {
            this.decl = decl;
        }

        /**
         * Used only for the probe, whose decl is assigned just before each lookup.
         */
        private Entry()
        {
        }

        public ElementDeclaration getElementDeclaration()
        {
            return decl;
        }

        public Name getName()
        {
            return decl.getName();
        }

        public Type getType()
        {
            return decl.getType();
        }

        public int getOccurrenceOfName()
        {
            return occurrenceOfName;
        }

        /**
         * Uses identity hashes to match the == comparisons in equals, as HashMap requires.
         */
        public int hashCode()
        {
            return System.identityHashCode(decl.getName()) ^
                   System.identityHashCode(decl.getType());
        }

        public boolean equals(Object object)
        {
            if (object != null && (object instanceof Entry)) {
                Entry other = (Entry) object;
                return (decl.getName() == other.decl.getName() &&
                        decl.getType() == other.decl.getType());
            } else {
                return false;
            }
        }

        /**
         * Builds the file name from the local part, "__", the declaration's identity hash in base
         * 36, and ".html". For example, local part "item" with identity hash 12345 gives
         * "item__9ix.html" (12345 = 9·1296 + 18·36 + 33).
         */
        public String toPageName()
        {
            StringBuffer buf = new StringBuffer();
            buf.append(decl.getName().localPart);
            buf.append("__");
            buf.append(Integer.toString(System.identityHashCode(decl), 36));
            buf.append(".html");
            return buf.toString();
        }

        /**
         * Entries with the same Name object are ordered by occurrence number and all others by
         * name. This is the order Arrays.sort uses for the parent arrays.
         */
        public int compareTo(Object object)
        {
            Entry other = (Entry) object;

            int result;
            Name name1 = getName();
            Name name2 = other.getName();
            if (name1 == name2) {
                result = occurrenceOfName - other.occurrenceOfName;
            } else {
                result = name1.compareTo(name2);
            }

            return result;
        }
    }

    // Reusable key for lookups in entries and childToParentEntries.
    private Entry probe;

    /**
     * The documented schema is specified by initSubDocumentType.
     */
    public DocumentationGenerator()
    {
    }

    /**
     * The argument must be a Schema, or the cast throws. All maps are replaced here, so calling
     * this again discards the previous schema's state.
     */
    public void initSubDocumentType(SubDocumentType subDocumentType)
    {
        Schema schema = (Schema) subDocumentType;

        probe = new Entry();
        wildcards = new HashMap();

        this.schema = schema;
        entries = new HashMap();
        pageNameToElementDecl = new HashMap();
        childToParentEntries = new HashMap();

        // Only declarations not already present are added. add recurses into child declarations,
        // so a global element may already have an entry by the time it comes up here.
        for (Iterator<ElementDeclaration> en = schema.getElementDeclarations();
             en.hasNext(); ) {
            ElementDeclaration decl = en.next();
            if (! containsEntry(decl)) {
                add(decl);
            }
        }

        // sortEntries puts equal names together, with entries that have more parents first. The
        // loop below then numbers them 1, 2, 3 within each name. For example, three "item" entries
        // with 4, 2 and 0 parents become item, item#2 and item#3. Names are compared by identity,
        // as in Entry.equals.
        Entry[] sortedEntries = sortEntries();
        Name currentName = null;
        int occurrenceOfName = 1;

        for (int i = 0; i < sortedEntries.length; ++i) {
            Entry entry = sortedEntries[i];

            Name name = entry.getName();
            if (name != currentName) {
                occurrenceOfName = 1;
                // Set explicitly because the field starts at 0, while entryName treats only 1 as
                // unnumbered.
                entry.occurrenceOfName = 1;
            } else {
                ++occurrenceOfName;
                entry.occurrenceOfName = occurrenceOfName;
            }

            currentName = name;
        }

        // Now sort the parent list of each element.
        for (Iterator it = childToParentEntries.values().iterator();
             it.hasNext(); ) {
            // This sort uses Entry.compareTo, which reads occurrence numbers, so it must run after
            // the numbering loop above.
            Entry[] parentEntries = (Entry[]) it.next();
            if (parentEntries.length > 1) {
                Arrays.sort(parentEntries);
            }
        }
    }

    private boolean containsEntry(ElementDeclaration decl)
    {
        // The probe is mutated rather than allocated. equals and hashCode read its decl, so the
        // assignment must come before the lookup.
        probe.decl = decl;
        return entries.containsKey(probe);
    }

    private Entry getEntry(ElementDeclaration decl)
    {
        probe.decl = decl;
        return (Entry) entries.get(probe);
    }

    /**
     * The entry is stored before its children are visited. A content model that contains itself,
     * directly or through other elements, then finds the entry already present and the recursion
     * stops.
     */
    private void add(ElementDeclaration decl)
    {
        Entry entry = new Entry(decl);
        entries.put(entry, entry);
        pageNameToElementDecl.put(entry.toPageName(), decl);

        Type type = decl.getType();
        // Don't enter simple types in childToParentEntries.
        if (!(type instanceof ComplexType)) {
            return;
        }

        ComplexType ct = (ComplexType) type;

        Name[] elementFields = ct.getElementFields();
        for (int i = 0; i < elementFields.length; ++i) {
            Name fieldName = elementFields[i];

            ElementDeclaration subDecl = ct.getElementDeclaration(fieldName);
            // A field not declared locally in the complex type is looked up among the schema's
            // global declarations. A field found in neither place is left out of the graph.
            if (subDecl == null) {
                subDecl = schema.getElementDeclaration(fieldName);
            }
            if (subDecl != null) {
                addParent(subDecl, entry);

                if (! containsEntry(subDecl)) {
                    add(subDecl);
                }
            }
        }
    }

    /**
     * Appends parentEntry to the child's parent array unless an equal entry is already there.
     * Since arrays cannot grow, it copies into a new array one slot larger and stores that array
     * in the map.
     */
    private void addParent(ElementDeclaration childDecl, Entry parentEntry)
    {
        Entry[] parentEntries = getParentEntries(childDecl);
        if (parentEntries != null) {
            // If parentEntry is already in parentEntries, do nothing...
            boolean found = false;
            for (int i = 0; i < parentEntries.length; ++i) {
                if (parentEntries[i].equals(parentEntry)) {
                    found = true;
                    break;
                }
            }

            if (! found) {
                // Append parentEntry to parentEntries...
                Entry[] array = new Entry[parentEntries.length + 1];
                System.arraycopy(parentEntries, 0, array, 0,
                                 parentEntries.length);
                array[parentEntries.length] = parentEntry;

                // A fresh Entry is used as the key because the probe's decl changes on the next
                // lookup. For an equal key already in the map, HashMap keeps the old key and
                // replaces only the value.
                childToParentEntries.put(new Entry(childDecl), array);
            }
        } else {
            parentEntries = new Entry[] { parentEntry };
            childToParentEntries.put(new Entry(childDecl), parentEntries);
        }
    }

    private Entry[] getParentEntries(ElementDeclaration childDecl)
    {
        probe.decl = childDecl;
        return (Entry[]) childToParentEntries.get(probe);
    }

    public Schema getSchema()
    {
        return schema;
    }

    /**
     * Writes one page per entry, then index.html, then a namespaces page for schemas that are not
     * DTDs. Every page is written into the same directory, destDir. PageInfo is reused, so each page
     * is saved before the next generate call overwrites it.
     */
    public void generateAll(File destDir)
        throws IOException
    {
        PageInfo info = new PageInfo();

        // Pages are written in the map's iteration order. Order does not matter, since each page
        // goes to its own file name.
        for (Iterator it = entries.values().iterator(); it.hasNext(); ) {
            Entry entry = (Entry) it.next();

            generateElementPage(entry, info);
            FileUtil.saveString(info.html, new File(destDir, info.name), charset);
        }

        generateIndexPage(info);
        FileUtil.saveString(info.html, new File(destDir, info.name), charset);

        if (! (schema.getSchemaKind() == SchemaKind.DTD)) {
            generateNamespacesPage(info);
            FileUtil.saveString(info.html, new File(destDir, info.name), charset);
        }
    }

    /**
     * Lists every entry in name order, starting a namespace heading whenever the namespace changes
     * (never for DTD schemas) and a letter heading whenever the first character changes.
     */
    public void generateIndexPage(PageInfo info)
    {
        Entry[] sortedEntries = sortEntries();

        StringBuffer buf = new StringBuffer();
        appendPageStart(buf);
        buf.append("<title>");
        String title = indexPageTitle;
        buf.append(XMLText.escapeXML(title));
        buf.append("</title>\n");
        appendPageMiddle(false, true, buf);
        buf.append("<h1>");
        buf.append(XMLText.escapeXML(title));
        buf.append("</h1>\n");

        if (sortedEntries.length > 0) {
            boolean dtd = (schema.getSchemaKind() == SchemaKind.DTD);
            Namespace currentNamespace = null;
            // Because c is always a letter or '_' by the time it is compared, it never equals
            // '\0', so the first entry always opens a letter heading.
            char currentChar = '\0';

            for (int i = 0; i < sortedEntries.length; ++i) {
                Entry entry = sortedEntries[i];
                Name name = entry.getName();

                Namespace namespace = name.namespace;
                // Requires a non-empty local part.
                char c = name.localPart.charAt(0);

                if (namespace != currentNamespace && !dtd) {
                    buf.append("<h2>");
                    if (namespace == Namespace.NONE) {
                        buf.append(XMLText.escapeXML(Msg.msg("DG.noNamespaceHead")));
                    } else {
                        buf.append(XMLText.escapeXML(Msg.msg("DG.namespaceHead",
                                                  namespace)));
                    }
                    buf.append("</h2>\n");
                }

                // Every name that does not start with a letter goes under one group whose heading
                // is a non-breaking space. For example, "_id" and "_ref" share that group.
                if (! Character.isLetter(c)) {
                    c = '_';
                }
                if (c != currentChar) {
                    buf.append("<h3>");
                    if (Character.isLetter(c)) {
                        buf.append(XMLText.escapeXML(Character.toString(c)));
                    } else {
                        buf.append("&#160;");
                    }
                    buf.append("</h3>\n");
                }

                appendLink(entry, buf);
                buf.append("<br>\n");

                currentNamespace = namespace;
                currentChar = c;
            }
        }

        appendPageEnd(false, true, buf);

        info.html = buf.toString();
        info.name = "index.html";
        info.title = title;
    }

    /**
     * Orders by name and, for equal names, by decreasing number of parents. The sort is stable, so
     * entries with equal counts keep the map's iteration order.
     */
    private Entry[] sortEntries()
    {
        Entry[] sortedEntries = new Entry[entries.size()];
        entries.values().toArray(sortedEntries);

        Arrays.sort(sortedEntries, new Comparator() {
            public int compare(Object object1, Object object2)
            {
                Entry entry1 = (Entry) object1;
                Entry entry2 = (Entry) object2;

                int result = entry1.getName().compareTo(entry2.getName());
                if (result == 0) {
                    // Order multiple parenthood enties in decreasing order of
                    // number of parents.
                    Entry[] parents1 = (Entry[])
                        childToParentEntries.get(entry1);
                    Entry[] parents2 = (Entry[])
                        childToParentEntries.get(entry2);

                    // Negating the difference puts more parents first. For example, 3 parents
                    // against 1 gives -(3 - 1) = -2, so the 3-parent entry sorts earlier.
                    result = -((parents1 == null ? 0 : parents1.length) -
                               (parents2 == null ? 0 : parents2.length));
                }

                return result;
            }
        });

        return sortedEntries;
    }

    public void generateNamespacesPage(PageInfo info)
    {
        // Adds the xsi prefix to the namespaces page, besides the entries the base class supplies.
        generateNamespacesPage(EXTRA_PREFIX_ENTRIES, info);
    }

    // <editor-fold defaultstate="collapsed" desc=" Generating element pages ">

    public ElementDeclaration getElementDeclaration(String pageName)
    {
        // Returns null for a page name that add never produced.
        return (ElementDeclaration) pageNameToElementDecl.get(pageName);
    }

    public boolean generateElementPage(ElementDeclaration decl, PageInfo info)
    {
        probe.decl = decl;
        Entry entry = (Entry) entries.get(probe);
        // A declaration not reached from the schema's element declarations has no entry. The
        // method then returns false and leaves info untouched.
        if (entry == null) {
            return false;
        }

        generateElementPage(entry, info);
        return true;
    }

    /**
     * Builds a page with these sections in order: content model, attributes (only when there is
     * something to list), parents (only when recorded), and children (only for complex types with
     * element fields).
     */
    private void generateElementPage(Entry entry, PageInfo info)
    {
        StringBuffer buf = new StringBuffer();
        appendPageStart(buf);

        buf.append("<title>");
        String name = entryName(entry);
        String title = Msg.msg("DG.elementPageTitle", name);
        buf.append(XMLText.escapeXML(title));
        buf.append("</title>\n");

        appendPageMiddle(true, true, buf);
        buf.append("<h1>");
        buf.append(XMLText.escapeXML(title));
        buf.append("</h1>\n");

        ElementDeclaration decl = entry.getElementDeclaration();
        Value defaultValue =
            (Value) decl.getDefaultValue();
        boolean fixedValue =
            decl.isFixedValue();

        Type type = entry.getType();
        ComplexType complexType = null;
        SimpleType simpleType = null;
        if (type instanceof ComplexType) {
            complexType = (ComplexType) type;
        } else {
            // Any type that is not complex is treated as simple, so another Type subclass would
            // fail the cast here.
            simpleType = (SimpleType) type;
        }

        DataType dataType = type.getDataType();

        buf.append("<h2>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.contentModelHead")));
        buf.append("</h2>\n");

        if (simpleType != null) {
            appendDataContent(dataType, defaultValue, fixedValue, buf);
        } else {
            // Content types other than the three listed cases fall to default and get only the
            // particle listing.
            switch (complexType.getContentType()) {
            case 0: // empty
                buf.append("<p>");
                buf.append(XMLText.escapeXML(Msg.msg("DG.emptyContent")));
                buf.append("</p>\n");
                break;
            case 1: // data
                appendDataContent(dataType, defaultValue, fixedValue, buf);
                break;
            case 3: // mixed
                buf.append("<p>");
                buf.append(XMLText.escapeXML(Msg.msg("DG.mixedContentBlurb", name)));
                buf.append(".</p>\n");
                appendComplexContent(complexType, buf);
                break;
            default:
                appendComplexContent(complexType, buf);
                break;
            } // switch
        }

        boolean nillable = decl.isNillable();

        // Simple types have no attributes; the empty array lets the length test below work without
        // a null check.
        AttributeUse[] attributeUses = NO_ATTRIBUTE_USES;
        Wildcard attributeWildcard = null;
        if (complexType != null) {
            attributeUses = complexType.getAttributeUses();
            attributeWildcard = complexType.getAttributeWildcard();
        }

        if (nillable || attributeUses.length > 0 || attributeWildcard != null) {
            appendAttributesSection(nillable, complexType, attributeUses,
                                    attributeWildcard, buf);
        }

        // Parents.
        Entry[] parentEntries = getParentEntries(entry.getElementDeclaration());
        // The array is null for an element that no complex type lists as a child, such as a
        // top-level element that is never referenced; the section is then omitted.
        if (parentEntries != null) {
            buf.append("<h2>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.parentsHead")));
            buf.append("</h2>\n");
            buf.append("<p>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.parentsBlurb", entryName(entry))));
            buf.append(": ");

            boolean first = true;
            for (int i = 0; i < parentEntries.length; ++i) {
                if (!first) {
                    buf.append(",\n");
                } else {
                    first = false;
                }

                Entry parentEntry = parentEntries[i];
                appendLink(parentEntry, buf);
            }
            buf.append(".</p>\n");
        }

        // Children.
        if (complexType != null) {
            Name[] elementFields = complexType.getElementFields();
            if (elementFields.length > 0) {
                if (elementFields.length > 1) {
                    // Sort
                    elementFields = elementFields.clone();
                    Arrays.sort(elementFields, nameComparator);
                }

                buf.append("<h2>");
                buf.append(XMLText.escapeXML(Msg.msg("DG.childrenHead")));
                buf.append("</h2>\n");
                buf.append("<p>");
                buf.append(XMLText.escapeXML(Msg.msg("DG.childrenBlurb", entryName(entry))));
                buf.append(": ");

                boolean first = true;
                for (int i = 0; i < elementFields.length; ++i) {
                    Name fieldName = elementFields[i];

                    ElementDeclaration subDecl =
                        complexType.getElementDeclaration(fieldName);
                    if (subDecl == null) {
                        subDecl = schema.getElementDeclaration(fieldName);
                    }

                    // Fields that cannot be resolved, or that have no entry, are skipped. The
                    // first flag places commas only between links actually written.
                    if (subDecl != null) {
                        Entry subEntry = getEntry(subDecl);
                        if (subEntry != null) {
                            if (!first) {
                                buf.append(",\n");
                            } else {
                                first = false;
                            }

                            appendLink(subEntry, buf);
                        }
                    }
                }
                buf.append(".</p>\n");
            }
        }

        appendPageEnd(true, true, buf);

        info.html = buf.toString();
        info.name = entry.toPageName();
        info.title = title;
    }

    /**
     * The href is the target's page file name, and the link text carries the #n suffix when the
     * name occurs more than once.
     */
    private void appendLink(Entry entry, StringBuffer buf)
    {
        buf.append("<a href='");
        buf.append(XMLText.escapeXML(entry.toPageName()));
        buf.append("'>");
        buf.append(XMLText.escapeXML(entryName(entry)));
        buf.append("</a>");
    }

    private String entryName(Entry entry)
    {
        int occurrenceOfName = entry.getOccurrenceOfName();

        String name = entry.getName().format(false, this);

        // An occurrence of 1 returns the plain name; any other value adds a suffix, for example
        // "item#2".
        if (occurrenceOfName == 1) {
            return name;
        } else {
            StringBuffer buf = new StringBuffer();
            buf.append(name);
            buf.append('#');
            buf.append(Integer.toString(occurrenceOfName));
            return buf.toString();
        }
    }

    private void appendComplexContent(ComplexType complexType, StringBuffer buf)
    {
        Particle particle = complexType.getParticle();
        // An empty sequence prints no content model at all. An empty choice or all group is still
        // printed.
        if (isEmptyParticle(particle)) {
            return;
        }

        // Cleared on each page, so wildcard numbers restart at 1 on every page.
        wildcards.clear();

        int indent = 0;
        buf.append("<pre>");
        appendParticle(particle, indent, wildcards, complexType, buf);
        buf.append("</pre>\n");

        if (wildcards.size() > 0) {
            Map.Entry[] wildcardEntries =
                new Map.Entry[wildcards.size()];
            wildcards.entrySet().toArray(wildcardEntries);
            // Numbers run from 1 to the map size, so their difference cannot overflow and sorting
            // follows the [n] labels.
            Arrays.sort(wildcardEntries, new Comparator() {
                public int compare(Object object1, Object object2)
                {
                    Integer id1 = (Integer)
                        ((Map.Entry) object1).getValue();
                    Integer id2 = (Integer)
                        ((Map.Entry) object2).getValue();
                    return id1.intValue() - id2.intValue();
                }
            });

            buf.append("<p></p>\n"); // spacing
            buf.append("<table border='0'>\n");

            for (int i = 0; i < wildcardEntries.length; ++i) {
                Map.Entry wci = wildcardEntries[i];

                Integer wcId = (Integer) wci.getValue();
                buf.append("<tr valign='top'>\n");

                // The anchor name __wc__n matches the href written by appendWildcardParticle, so
                // each [n] in the content model jumps to its row here.
                buf.append("<td nowrap><a name='__wc__");
                buf.append(wcId.toString());
                buf.append("'>[");
                buf.append(wcId.toString());
                buf.append("]</a></td>\n");

                buf.append("<td>");
                appendWildcard((NameWildcard) wci.getKey(), false, buf);
                buf.append("</td>\n");

                buf.append("</tr>\n");
            }
            buf.append("</table>\n");
        }
    }

    private static final boolean isEmptyParticle(Particle particle)
    {
        return ((particle instanceof SequenceParticle) &&
                ((SequenceParticle) particle).getParticles().length == 0);
    }

    private void appendParticle(Particle particle, int indent,
                                HashMap wildcards, ComplexType complexType,
                                StringBuffer buf)
    {
        // Types that match none of these cases append nothing.
        switch (particle.getType()) {
        case ELEMENT: // element
            appendElementParticle((ElementParticle) particle,
                                  complexType, buf);
            break;
        case WILDCARD: // wildcard
            appendWildcardParticle((WildcardParticle) particle,
                                   wildcards, buf);
            break;
        case SEQUENCE: // sequence
            {
                SequenceParticle sp = (SequenceParticle) particle;
                appendParticle(',', sp.getParticles(),
                               sp.getMinOccurs(), sp.getMaxOccurs(),
                               indent, wildcards, complexType, buf);
            }
            break;
        case CHOICE: // choice
            {
                ChoiceParticle cp = (ChoiceParticle) particle;
                appendParticle('|', cp.getParticles(),
                               cp.getMinOccurs(), cp.getMaxOccurs(),
                               indent, wildcards, complexType, buf);
            }
            break;
        case ALL: // all
            {
                AllParticle ap = (AllParticle) particle;
                appendParticle('&', ap.getParticles(),
                               ap.getMinOccurs(), ap.getMaxOccurs(),
                               indent, wildcards, complexType, buf);
            }
            break;
        } // switch
    }

    /**
     * Writes a parenthesised group with the separator between members (',' for sequence, '|' for
     * choice, '&' for all), then the group's occurrence suffix.
     */
    private void appendParticle(char separator, Particle[] particles,
                                int minOccurs, int maxOccurs,
                                int indent,
                                HashMap wildcards, ComplexType complexType,
                                StringBuffer buf)
    {
        // Simple when no sequence, choice or all group is nested.
        boolean simple = true;
        outer:
        for (int i = 0; i < particles.length; ++i) {
            switch (particles[i].getType()) {
            case SEQUENCE:
            case CHOICE:
            case ALL:
                simple = false;
                // The labelled break leaves the for loop, not just the switch, since one nested
                // group is enough.
                break outer;
            } // switch
        } // outer

        buf.append('(');
        for (int i = 0; i < particles.length; ++i) {
            if (i > 0) {
                buf.append(' ');
                buf.append(separator);
                buf.append(' ');
                // A flat group breaks the line before every fifth member, while a group with
                // nested groups breaks before every member after the first. For example, seven
                // flat elements print as "(a , b , c , d , e ,", then a new line indented one
                // space deeper, then "f , g)".
                if ((simple && i % 5 == 0) || !simple) {
                    buf.append('\n');
                    appendIndent(indent+1, buf);
                }
            }
            // Nested groups get indent+1, so each level of nesting moves its continuation lines
            // one space right.
            appendParticle(particles[i], indent+1,
                           wildcards, complexType, buf);
        }
        buf.append(')');

        appendOccurs(minOccurs, maxOccurs, buf);
    }

    private static final void appendIndent(int indent, StringBuffer buf)
    {
        while (indent > 0) {
            buf.append(' ');
            --indent;
        }
    }

    private void appendElementParticle(ElementParticle p,
                                       ComplexType complexType,
                                       StringBuffer buf)
    {
        Name elementName = p.getElementName();
        ElementDeclaration elementDecl =
            complexType.getElementDeclaration(elementName);
        // The element is resolved the same way as in add: locally in the complex type first, then
        // globally.
        if (elementDecl == null) {
            elementDecl = schema.getElementDeclaration(elementName);
        }

        if (elementDecl == null) {
            // Should not happen but just in case...
            return;
        }

        appendLink(getEntry(elementDecl), buf);
        appendOccurs(p.getMinOccurs(), p.getMaxOccurs(), buf);
    }

    private void appendWildcardParticle(WildcardParticle p,
                                        HashMap wildcards,
                                        StringBuffer buf)
    {
        // Wildcards are numbered in order of first appearance on the page. A wildcard already in
        // the map, by the map's key equality, reuses its number. The first gives "[1]", linking to
        // "#__wc__1".
        NameWildcard wc = p.wildcard.nameWildcard;
        Integer wcId = (Integer) wildcards.get(wc);

        if (wcId == null) {
            wcId = Integer.valueOf(1 + wildcards.size());
            wildcards.put(wc, wcId);
        }

        buf.append("<a href='#__wc__");
        buf.append(wcId.toString());
        buf.append("'>[");
        buf.append(wcId.toString());
        buf.append("]</a>");

        appendOccurs(p.getMinOccurs(), p.getMaxOccurs(), buf);
    }

    // A maxOccurs of -1 means unbounded.
    private static final void appendOccurs(int minOccurs, int maxOccurs,
                                           StringBuffer buf)
    {
        // The remaining pairs print a range. For example, (2,5) gives "{2,5}", and (2, unbounded)
        // gives "{2,}".
        if (minOccurs == 0 && maxOccurs == 1) {
            buf.append('?');
        } else if (minOccurs == 0 && maxOccurs == Particle.UNBOUNDED) {
            buf.append('*');
        } else if (minOccurs == 1 && maxOccurs == Particle.UNBOUNDED) {
            buf.append('+');
        } else {
            // Only the common (1,1) pair prints no suffix. Pairs such as (1,3) print a range,
            // and (0,1) and (1,unbounded) are handled above.
            if (minOccurs == 1 && maxOccurs == 1) {
                // do nothing
            } else {
                buf.append('{');
                buf.append(Integer.toString(minOccurs));
                buf.append(',');
                if (maxOccurs != Particle.UNBOUNDED) {
                    buf.append(Integer.toString(maxOccurs));
                }
                buf.append('}');
            }
        }
    }

    /**
     * Two-column table: data type with its facets, and the default or fixed value.
     */
    private void appendDataContent(DataType dt, Value dv, boolean fv,
                                   StringBuffer buf)
    {
        buf.append("<table border='1'>");

        buf.append("<tr align='center'>\n");
        buf.append("<th>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.elementDataType")));
        buf.append("</th>\n");
        buf.append("<th>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.elementDefaultValue")));
        buf.append("</th>\n");
        buf.append("</tr>\n");

        buf.append("<tr valign='top'>\n");
        buf.append("<td>");
        appendDataType(dt, buf);
        buf.append("</td>\n");

        buf.append("<td>");
        appendDefaultValue(dv, fv, dt, false, buf);
        buf.append("</td>\n");
        buf.append("</tr>\n");

        buf.append("</table>\n");
    }

    /**
     * ct is null for a nillable element with a simple type. The loop that uses ct runs only when
     * attributeUses is non-empty, and attribute uses come only from a complex type.
     */
    private void appendAttributesSection(boolean nillable, ComplexType ct,
                                         AttributeUse[] attributeUses,
                                         Wildcard attributeWildcard,
                                         StringBuffer buf)
    {
        buf.append("<h2>");
        buf.append(XMLText.escapeXML(Msg.msg("DG.attributesHead")));
        buf.append("</h2>\n");

        if (nillable || attributeUses.length > 0) {
            if (attributeUses.length > 1) {
                // Sorting a copy keeps the complex type's own array in its order.
                attributeUses = attributeUses.clone();
                Arrays.sort(attributeUses, attributeUseComparator);
            }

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

            for (int i = 0; i < attributeUses.length; ++i) {
                AttributeUse use = attributeUses[i];

                Name name = use.getName();
                AttributeDeclaration decl = ct.getAttributeDeclaration(name);
                // A declaration not found in the complex type is looked up among the global
                // attributes. Uses that resolve nowhere get no row.
                if (decl == null) {
                    decl = schema.getAttributeDeclaration(name);
                }

                if (decl != null) {
                    DataType dt =
                        decl.getDataType();
                    Value dv =
                        decl.getDefaultValue();
                    boolean fixedValue =
                        decl.isFixedValue();

                    buf.append("<tr valign='top'>\n");

                    buf.append("<td>");
                    // Required attributes are shown in bold, and optional attributes with a fixed
                    // value in bold italic. The closing tags below repeat the same test so the
                    // markup stays balanced.
                    if (use.isRequired()) {
                        buf.append("<b>");
                    } else if (fixedValue) {
                        buf.append("<b><i>");
                    }

                    buf.append(XMLText.escapeXML(name.format(true, this)));

                    if (use.isRequired()) {
                        buf.append("</b>");
                    } else if (fixedValue) {
                        buf.append("</i></b>");
                    }
                    buf.append("</td>\n");

                    buf.append("<td>");
                    appendDataType(dt, buf);
                    buf.append("</td>\n");

                    buf.append("<td>");
                    appendDefaultValue(dv, fixedValue, dt, use.isRequired(),
                                       buf);
                    buf.append("</td>\n");

                    buf.append("</tr>\n");
                }
            }

            // The xsi:nil row is always last, after the sorted attributes.
            if (nillable) {
                buf.append("<tr valign='top'>\n");
                buf.append("<td>xsi:nil</td>\n");
                buf.append("<td>boolean</td>\n");
                buf.append("<td>\"false\"</td>\n");
                buf.append("</tr>\n");
            }

            buf.append("</table>\n");
        }

        if (attributeWildcard != null) {
            buf.append("<p></p>\n"); // spacing
            buf.append("<p><b>");
            buf.append(XMLText.escapeXML(Msg.msg("DG.attributeWildcardBlurb")));
            buf.append(":</b><br>\n");
            appendWildcard(attributeWildcard.nameWildcard, true, buf);
            buf.append("</p>\n");
        }
    }

    /**
     * Chooses one description: an excluded namespace (the no-namespace case uses message 1, any
     * other uses message 2 plus its URI), a list of included namespaces (message 3 with quoted
     * URIs, plus message 4 if the no-namespace entry is among them), or no restriction (message
     * 5).
     */
    private void appendWildcard(NameWildcard wc, boolean attribute,
                                StringBuffer buf)
    {
        Namespace excludedNamespace = wc.getExcludedNamespace();
        if (excludedNamespace != null) {
            if (excludedNamespace == Namespace.NONE) {
                buf.append(XMLText.escapeXML(Msg.msg(attribute ?
                                          "DG.attributeWildcard1" :
                                          "DG.elementWildcard1")));
            } else {
                buf.append(XMLText.escapeXML(Msg.msg(attribute ?
                                          "DG.attributeWildcard2" :
                                          "DG.elementWildcard2")));
                buf.append(": \"");
                buf.append(XMLText.escapeXML(excludedNamespace.uri));
                buf.append('"');
            }
        } else {
            Namespace[] includedNamespaces =
                wc.getIncludedNamespaces();

            if (includedNamespaces != null) {
                boolean first = true;
                boolean noneNamespace = false;

                for (int i = 0; i < includedNamespaces.length; ++i) {
                    // The no-namespace entry is not printed as a URI; it is only noted, and
                    // described after the list.
                    if (includedNamespaces[i] == Namespace.NONE) {
                        noneNamespace = true;
                        continue;
                    }

                    if (first) {
                        first = false;

                        buf.append(XMLText.escapeXML(Msg.msg(attribute ?
                                                  "DG.attributeWildcard3" :
                                                  "DG.elementWildcard3")));
                        buf.append(": ");
                    } else {
                        buf.append(", ");
                    }

                    buf.append('"');
                    buf.append(XMLText.escapeXML(includedNamespaces[i].uri));
                    buf.append('"');
                }

                if (noneNamespace) {
                    // With the no-namespace entry appearing once, a length above 1 means at least
                    // one URI was printed above, so a line break separates it from message 4.
                    if (includedNamespaces.length > 1) {
                        buf.append("<br>\n");
                    }
                    buf.append(XMLText.escapeXML(Msg.msg(attribute ?
                                              "DG.attributeWildcard4" :
                                              "DG.elementWildcard4")));
                }
            } else {
                buf.append(XMLText.escapeXML(Msg.msg(attribute ?
                                          "DG.attributeWildcard5" :
                                          "DG.elementWildcard5")));
            }
        }
    }

    /**
     * Prints the type label, then each facet that this type sets but its root type does not. Each
     * facet is tested by its own flag value, paired with the label printed beside it.
     */
    private void appendDataType(DataType dt, StringBuffer buf)
    {
        DataType base = dt.getRootType();

        buf.append(XMLText.escapeXML(dt.getDataTypeLabel(this)));
        if (hasFacet(dt, base, 1)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.length")));
            buf.append(": ");
            buf.append(Integer.toString(dt.getLength()));
        }
        if (hasFacet(dt, base, 2)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.minLength")));
            buf.append(": ");
            buf.append(Integer.toString(dt.getMinLength()));
        }
        if (hasFacet(dt, base, 4)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.maxLength")));
            buf.append(": ");
            buf.append(Integer.toString(dt.getMaxLength()));
        }
        if (hasFacet(dt, base, 8)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.pattern")));
            buf.append(": ");
            Pattern[] patterns = dt.getPattern();
            for (int i = 0; i < patterns.length; ++i) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append('"');
                appendLongLine(patterns[i].toString(), buf);
                buf.append('"');
            }
        }
        if (hasFacet(dt, base, 16)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.enumeration")));
            buf.append(": ");
            Value[] values = dt.getEnumeration();
            for (int i = 0; i < values.length; ++i) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append('"');
                appendLongLine(values[i].toString(this), buf);
                buf.append('"');
            }
        }
        if (hasFacet(dt, base, 32)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.whiteSpace")));
            buf.append(": ");
            buf.append(XMLText.escapeXML(DataType.getWhiteSpaceName(dt.getWhiteSpace())));
        }
        if (hasFacet(dt, base, 64)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.maxInclusive")));
            buf.append(": ");
            buf.append(XMLText.escapeXML(dt.getMaxInclusive().toString(this)));
        }
        if (hasFacet(dt, base, 128)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.maxExclusive")));
            buf.append(": ");
            buf.append(XMLText.escapeXML(dt.getMaxExclusive().toString(this)));
        }
        if (hasFacet(dt, base, 256)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.minExclusive")));
            buf.append(": ");
            buf.append(XMLText.escapeXML(dt.getMinExclusive().toString(this)));
        }
        if (hasFacet(dt, base, 512)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.minInclusive")));
            buf.append(": ");
            buf.append(XMLText.escapeXML(dt.getMinInclusive().toString(this)));
        }
        if (hasFacet(dt, base, 1024)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.totalDigits")));
            buf.append(": ");
            buf.append(Integer.toString(dt.getTotalDigits()));
        }
        if (hasFacet(dt, base, 2048)) {
            buf.append("<br>\n");

            buf.append(XMLText.escapeXML(Msg.msg("DG.fractionDigits")));
            buf.append(": ");
            buf.append(Integer.toString(dt.getFractionDigits()));
        }
    }

    private static final boolean hasFacet(DataType t, DataType base,
                                          int facet)
    {
        // A facet already present on the root type is hidden, so only the restrictions that this
        // type adds are listed.
        return t.hasFacet(facet) && !base.hasFacet(facet);
    }

    /**
     * Splits the text into 80-character chunks separated by line breaks. Each chunk is escaped on
     * its own after splitting, so an escape sequence is never cut. A 170-character string gives
     * chunks 0–80, 80–160 and 160–170; an empty string appends nothing.
     */
    private static final void appendLongLine(String s, StringBuffer buf)
    {
        int len = s.length();
        int start = 0;
        while (start < len) {
            int end = Math.min(len, start + 80);

            if (start > 0) {
                buf.append("<br>\n");
            }

            buf.append(XMLText.escapeXML(s.substring(start, end)));
            start = end;
        }
    }

    private void appendDefaultValue(Value value, boolean fixedValue,
                                    DataType dt, boolean required,
                                    StringBuffer buf)
    {
        // With no value, a required attribute shows the required-value message and anything else
        // shows a non-breaking space, so the table cell is not empty.
        if (value == null) {
            if (required) {
                buf.append(XMLText.escapeXML(Msg.msg("DG.requiredValue")));
            } else {
                buf.append("&#160;");
            }
            return;
        }

        if (fixedValue) {
            buf.append(XMLText.escapeXML(Msg.msg("DG.fixedValue")));
            buf.append(": ");
        }

        buf.append('"');
        appendLongLine(value.toString(this), buf);
        buf.append('"');
    }

    // Order by increasing name.
    private static final class NameComparator
        implements Comparator
    {
        public int compare(Object object1, Object object2)
        {
            return ((Name) object1).compareTo((Name) object2);
        }
    }

    /**
     * The comparators hold no state, so one static instance of each serves all pages.
     */
    private static final NameComparator nameComparator =
        new NameComparator();

    // Order by increasing name.
    private static final class AttributeUseComparator
        implements Comparator
    {
        public int compare(Object object1, Object object2)
        {
            return (((AttributeUse) object1).getName().
                    compareTo(((AttributeUse) object2).getName()));
        }
    }

    private static final AttributeUseComparator attributeUseComparator =
        new AttributeUseComparator();
    private HashMap wildcards; // reused by appendComplexContent
    private static final AttributeUse[] NO_ATTRIBUTE_USES =
        new AttributeUse[0];

    // </editor-fold>

    public SubDocumentType getSubDocumentType()
    {
        return schema;
    }

    public ElementType getElementType(String pageName)
    {
        ElementDeclaration decl = getElementDeclaration(pageName);
        if (decl == null) {
            return null;
        }

        // A new wrapper is built on each call; a page name with no declaration gives null.
        return new ElementTypeImpl(schema, decl, null);
    }

    public boolean generateElementPage(ElementType elementType, PageInfo info)
    {
        // Only ElementTypeImpl instances are accepted; the declaration they wrap is then handled
        // as in the overload above.
        return generateElementPage(((ElementTypeImpl) elementType).getElementDeclaration(),
                                   info);
    }

    protected Namespace[] getTargetNamespaces()
    {
        return SchemaUtil.getTargetNamespaces(schema);
    }

    /**
     * Makes the xsi prefix appear on the namespaces page, since xsi:nil can be listed among the
     * attributes.
     */
    private static final PrefixEntry[] EXTRA_PREFIX_ENTRIES = {
        new PrefixEntry("xsi", Namespace.XSI)
    };
}
