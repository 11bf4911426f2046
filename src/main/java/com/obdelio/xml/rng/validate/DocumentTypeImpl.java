/*
 * Adapts a compiled RELAX NG schema to the document-type interface it implements, for validation
 * and for queries about single elements. The constructor builds a validator that reports to this
 * object and checks IDs and IDREFs, and hooks a SAXTraversal to it so an element tree can be
 * replayed as SAX events. It also translates the schema into an internal pattern wrapped in a
 * synthetic start element field. checkDocument gathers errors from the ErrorHandler callbacks into
 * a shared list, ties each to an element by line number and classifies it by matching its text
 * against the validator's message formats. Element type lookups walk down from the validation root
 * level by level, using scratch fields that every call overwrites.
 */
package com.obdelio.xml.rng.validate;

import com.thaiopensource.validate.prop.rng.RngProperty;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.Diagnostic.Severity;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DocumentTypeImpl implements SubDocumentType, ErrorHandler {
    private Schema schema;
    private Validator validator; // not null
    /**
     * Replays an element tree as SAX events into the validator and maps a reported line number
     * back to the element it came from.
     */
    private SAXTraversal traversal;
    /**
     * Filled by addError during checkDocument and cleared at its start; its contents become the
     * returned diagnostics.
     */
    private ArrayList errors; // not null
    private Builder builder;

    /**
     * Synthetic element named __start__ whose content is the whole translated schema, so a
     * document's top element can be matched as its only child.
     */
    private ElementField startField;
    private URL[] sourceURLs;
    private PrefixEntry[] preferredPrefixes;
    private Namespace[] targetNamespaces;

    /**
     * Scratch state for getElementType and lookupElementAttribute; each call overwrites
     * ancestorList, structure and nodes1, so calls on one instance must not overlap.
     */
    private ArrayList ancestorList = new ArrayList();
    private Structure structure = new Structure();
    /**
     * One-slot array reused to pass the top ancestor as the single child of the start field.
     */
    private Node[] nodes1 = new Node[1];

    private static final Attribute[] NO_ATTRIBUTES = new Attribute[0];

    public DocumentTypeImpl(Schema schema) throws TranslatorException {
        this.schema = schema;

        PropertyMapBuilder b = new PropertyMapBuilder();

        // Routes the validator's warnings and errors to the callbacks below, which record them in
        // errors.
        ValidateProperty.ERROR_HANDLER.put(b, this);
        RngProperty.CHECK_ID_IDREF.add(b);

        this.validator = schema.createValidator(b.toPropertyMap());

        this.traversal = new SAXTraversal();
        // The traversal must be wired to this validator's handler before any checkDocument call.
        this.traversal.setContentHandler(validator.getContentHandler());

        this.errors = new ArrayList();

        this.builder = new Builder();

        Translator translator = new Translator();
        // The same builder is kept in the field and given to startField, so later pattern
        // operations share it.
        Pattern pattern = translator.translate(schema, builder);

        this.startField = new ElementField(new SingleNameClass(Name.get("__start__")),
                                           pattern, builder);

        this.sourceURLs = translator.getSourceURLs();
        this.preferredPrefixes = translator.getPreferredPrefixes();
        // Computed last, since it needs startField.
        this.targetNamespaces = findTargetNamespaces(startField);
    }

    /**
     * Returns the namespaces of the names of the element fields reachable from specified field
     * (the field itself excluded), in the order they are found.
     */
    private static Namespace[] findTargetNamespaces(ElementField startField) {
        // LinkedHashSet drops duplicates while keeping discovery order.
        final LinkedHashSet<Namespace> namespaces = new LinkedHashSet<Namespace>();
        // Keyed by identity so a field reached again through a recursive pattern is not walked
        // twice, which keeps the walk finite.
        IdentityHashMap<ElementField, ElementField> visited =
            new IdentityHashMap<ElementField, ElementField>();
        ArrayList<ElementField> todo = new ArrayList<ElementField>();
        todo.add(startField);
        visited.put(startField, startField);

        // Only concrete namespaces count: anyName classes add none, and a choice contributes both
        // of its sides.
        NameClassVisitor collector = new NameClassVisitor() {
            public void visitName(Name name) {
                namespaces.add(name.namespace);
            }
            public void visitNsName(Namespace namespace) {
                namespaces.add(namespace);
            }
            public void visitNsNameExcept(Namespace namespace, NameClassBase except) {
                namespaces.add(namespace);
            }
            public void visitAnyName() {
            }
            public void visitAnyNameExcept(NameClassBase except) {
            }
            public void visitChoice(NameClassBase nameClass1, NameClassBase nameClass2) {
                nameClass1.accept(this);
                nameClass2.accept(this);
            }
        };

        while (!todo.isEmpty()) {
            // Taking from the end makes this a depth-first walk with an explicit stack.
            ElementField field = todo.remove(todo.size()-1);
            for (ElementField child : field.childElementFields) {
                // put returns null only on a first visit, so each field's name class is collected
                // once; the start field was marked visited beforehand and its own name is never
                // collected.
                if (visited.put(child, child) == null) {
                    child.nameClass.accept(collector);
                    todo.add(child);
                }
            }
        }

        return namespaces.toArray(new Namespace[namespaces.size()]);
    }

    public Schema getSchema() {
        return schema;
    }

    public ElementField getStartField() {
        return startField;
    }

    public URL[] getSourceURLs() {
        return sourceURLs;
    }

    public PrefixEntry[] getPreferredPrefixes() {
        return preferredPrefixes;
    }

    public SchemaKind getSchemaKind() {
        return SchemaKind.RNG;
    }

    public URL[] getSchemaURLs() {
        return sourceURLs;
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes() {
        return preferredPrefixes;
    }

    public Namespace[] getTargetNamespaces() {
        return targetNamespaces;
    }

    public Diagnostic[] checkDocument(Element root) {
        // Cleared first so the result holds only errors from this run.
        errors.clear();

        try {
            traversal.traverse(root);
        } catch (SAXTraversalException e) {
            // A SAXTraversalException becomes a semantic error on the element at its line; if no
            // element maps to that line it is dropped.
            Element element = traversal.getElementAt(e.getLineNumber());

            if (element != null) {
                errors.add(new DiagnosticImpl(element, e.getMessage(), Severity.SEMANTIC_ERROR));
            }
        } catch (SAXException e) {
            // Already recorded by addError().
        } finally {
            // Reinitialize the validator for the next check.
            validator.reset();
        }

        // Reports that could not be tied to an element were never added, so the result may be
        // shorter than the number of reports.
        Diagnostic[] diagnostics = new Diagnostic[errors.size()];
        errors.toArray(diagnostics);
        return diagnostics;
    }

    /**
     * Starting at the topmost ancestor, matches it as the start field's only child, then at each
     * level asks the current field for the structure of its element's children and takes the field
     * at the index of the next element down. Example: a contains b contains c, and c is looked up
     * under root a: ancestorList is [c, b, a], index goes 2, 1, 0, and the field reached at 0 is
     * returned. A failed match at any level gives null.
     */
    public ElementType getElementType(Element element, Element validationRoot) {
        // Build ancestor list.
        buildAncestorList(element, validationRoot);

        // If validationRoot is not an ancestor, the list ends at the topmost element and the walk
        // starts there.
        int index = ancestorList.size()-1;
        Element ancestor = (Element) ancestorList.get(index);

        // Navigate down.
        nodes1[0] = ancestor;

        if (!startField.getStructure(NO_ATTRIBUTES, 0, nodes1, 1, false,
                                     structure)) {
            return null;
        }

        ElementField field = (ElementField) structure.childNodeItems[0];

        while (true) {
            if (index == 0) {
                return field;
            }

            if (!field.getStructure(ancestor, true, structure)) {
                return null;
            }

            Element child = (Element) ancestorList.get(index-1);
            // childNodeItems is indexed by child position, so the child's index in its parent
            // selects its field.
            field = (ElementField) structure.childNodeItems[ancestor.indexOfChild(child)];

            --index;
            ancestor = child;
        }
    }

    /**
     * Fills ancestorList with [element, parent, grandParent, ..., validationRoot].
     */
    private void buildAncestorList(Element element, Element validationRoot) {
        ancestorList.clear();

        // Element itself always comes first; the loop stops after adding validationRoot, or at the
        // top of the tree if it is never met.
        for (Element e = element; e != null; e = e.getParentElement()) {
            ancestorList.add(e);
            if (e == validationRoot) {
                break;
            }
        }
    }

    public String getElementAttribute(Element element, Element validationRoot,
                                      Name attributeName,
                                      AttributeDefaultValue defaultValue) {
        // An explicit value, or the caller-supplied default, wins; only when both give null is the
        // schema's default for this element's type used.
        String value = AttributeUtil.getAttribute(element, attributeName, defaultValue);

        if (value == null) {
            ElementType elementType = getElementType(element, validationRoot);

            if (elementType != null) {
                Data data = elementType.getAttributeDefaultValue(attributeName);
                if (data != null) {
                    // Schema defaults are held as Data and formatted with the element passed to
                    // formatData.
                    value = data.formatData(element);
                }
            }
        }

        return value;
    }

    /**
     * Inherited lookup: goes from the topmost ancestor down to the element, taking an explicit or
     * schema-default value at each level, so the one nearest the element wins. Example: a has
     * lang="en", b has lang="fr", c has none: a gives "en", then b replaces it, and c gets "fr".
     * An explicit value on the element itself returns early.
     */
    public String lookupElementAttribute(Element element, Element validationRoot,
                                         Name attributeName,
                                         AttributeDefaultValue defaultValue) {
        String value = AttributeUtil.getAttribute(element, attributeName, defaultValue);
        if (value != null) {
            return value;
        }

        // Build ancestor list.
        buildAncestorList(element, validationRoot);

        int index = ancestorList.size()-1;
        Element ancestor = (Element) ancestorList.get(index);

        // Navigate down.
        nodes1[0] = ancestor;

        ElementField field;

        // Unlike getElementType, a failed match does not end the walk; it only stops schema
        // defaults from then on, while explicit attributes on lower ancestors are still read.
        if (startField.getStructure(NO_ATTRIBUTES, 0, nodes1, 1, false,
                                     structure)) {
            field = (ElementField) structure.childNodeItems[0];
        } else {
            field = null;
        }

        while (true) {
            String value2 = getAttributeDefaulted(ancestor, attributeName,
                                                  defaultValue, field);
            // Deeper values replace earlier ones, and a null keeps the previous one.
            if (value2 != null) {
                value = value2;
            }

            if (index == 0) {
                break;
            }

            Element child = (Element) ancestorList.get(index-1);

            if (field != null) {
                if (field.getStructure(ancestor, true, structure)) {
                    field = (ElementField) structure.childNodeItems[ancestor.indexOfChild(child)];
                } else {
                    field = null;
                }
            }

            --index;
            ancestor = child;
        }

        return value;
    }

    /**
     * Same rule as getElementAttribute for an element whose type is already known; a null type
     * means only explicit or caller-default values count.
     */
    private static final String getAttributeDefaulted(Element element, Name attributeName,
                                                      AttributeDefaultValue defaultValue,
                                                      ElementType elementType) {
        String value = AttributeUtil.getAttribute(element, attributeName, defaultValue);

        if (value == null && elementType != null) {
            Data data = elementType.getAttributeDefaultValue(attributeName);
            if (data != null) {
                value = data.formatData(element);
            }
        }

        return value;
    }

    public Element[] findElementById(Element validationRoot, Element element, String id,
                                     boolean first) {
        // The type may be null when the element does not match; it is passed to the finders
        // unchanged.
        ElementType elementType = getElementType(element, validationRoot);

        if (first) {
            // With first set, IdFinder returns a single match; otherwise every ID is collected so
            // that all elements sharing the id are returned.
            Element found = (new IdFinder()).find(element, elementType, id);
            return (found == null)? null : new Element[] { found };
        }

        HashMap<String, IdEntry> ids = new HashMap<String, IdEntry>();
        (new IdCollector()).collect(element, elementType, ids, null);
        IdEntry entry = ids.get(id);
        return (entry == null)? null : entry.elements;
    }

    public void collectIds(Element validationRoot, Element element,
                           Map<String, IdEntry> ids) {
        // The map is cleared first, so it holds only the IDs found under element.
        if (!ids.isEmpty()) {
            ids.clear();
        }

        (new IdCollector()).collect(element, getElementType(element, validationRoot),
                                    ids, null);
    }

    public void collectIdRefs(Element validationRoot, Element element,
                              List<IdRefItem> idrefs) {
        // Clears the list so it holds only references under element; passing null for the ID map
        // makes the collector gather references only.
        if (!idrefs.isEmpty()) {
            idrefs.clear();
        }

        (new IdCollector()).collect(element, getElementType(element, validationRoot),
                                    null, idrefs);
    }

    /**
     * Warnings and errors are recorded and validation goes on.
     */
    public void warning(SAXParseException e) throws SAXException {
        addError(e);
    }

    public void error(SAXParseException e) throws SAXException {
        addError(e);
    }

    public void fatalError(SAXParseException e) throws SAXException {
        // Recorded like the others, then rethrown to stop the traversal; checkDocument catches it
        // without adding it again.
        addError(e);
        throw e;
    }

    private void addError(SAXParseException e) {
        // Reports whose line maps to no element are dropped.
        Element element = traversal.getElementAt(e.getLineNumber());
        if (element != null) {
            String message = e.getMessage();
            Severity severity = findSeverity(message);

            errors.add(new DiagnosticImpl(element, message, severity));
        }
    }

    // Assigns a severity to a SAX message by matching it against the
    // message formats of the validator's resource bundle.

    private static final class Entry {
        /**
         * Resource bundle key of the message this entry classifies.
         */
        public String id;
        public Severity severity;

        /**
         * The bundle message formatted with the placeholder character for every argument; null if
         * the key is absent or formats to nothing.
         */
        public String format; // message format
        /**
         * Shortest leading text of format that starts no other format; null if none exists before
         * the first placeholder.
         */
        public String prefix;
        /**
         * Shortest trailing text of format that ends no other format, sought only when no prefix
         * was found.
         */
        public String suffix;

        public Entry(String id, Severity severity) {
            this.id = id;
            this.severity = severity;
        }
    }

    /**
     * findSeverity checks these entries in this order, and the first whose prefix or suffix fits
     * the message wins.
     */
    private static Entry[] entries = {
        new Entry("missing_id", Severity.INVALID_REFERENCE),
        new Entry("duplicate_id", Severity.INVALID_REFERENCE),
        new Entry("first_id", Severity.INVALID_REFERENCE),
        new Entry("bad_attribute_value", Severity.INVALID_DATA),
        new Entry("string_not_allowed", Severity.INVALID_DATA),
        new Entry("id_no_tokens", Severity.INVALID_DATA),
        new Entry("id_multiple_tokens", Severity.INVALID_DATA),
        new Entry("idref_no_tokens", Severity.INVALID_DATA),
        new Entry("idref_multiple_tokens", Severity.INVALID_DATA),
        new Entry("idrefs_no_tokens", Severity.INVALID_DATA),
    };

    private static boolean initialized = false;

    private static Severity findSeverity(String message) {
        // One-time lazy setup. If the bundle is missing, no entry gets a prefix or suffix, and
        // every message gets INVALID_STRUCTURE.
        if (!initialized) {
            // Set before the setup runs, so a missing bundle is not looked up again.
            initialized = true;

            ResourceBundle bundle = null;
            try {
                bundle = ResourceBundle.getBundle(
                    "com.thaiopensource.relaxng.pattern.resources.Messages");
            } catch (MissingResourceException e) {
                // No luck. Give up.
            }

            if (bundle != null) {
                HashMap idTable = new HashMap();

                for (int i = 0; i < entries.length; ++i) {
                    Entry entry = entries[i];
                    idTable.put(entry.id, entry);
                }

                // Placeholder character substituted for every message argument; any text
                // containing it varies between messages and is never used for matching.
                final int replacementCharIndex = 0xEEEE;

                Character dummyChar = new Character((char) replacementCharIndex);
                // Ten values cover arguments {0} through {9}.
                Object[] dummyParameters = {
                    dummyChar, dummyChar, dummyChar,
                    dummyChar, dummyChar, dummyChar,
                    dummyChar, dummyChar, dummyChar, dummyChar
                };

                ArrayList formatList = new ArrayList();

                Enumeration keys = bundle.getKeys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();

                    String message0 = bundle.getString(key);

                    String message1 = MessageFormat.format(message0, dummyParameters);
                    // Messages that format to nothing are skipped, since an empty format would be
                    // a prefix of every other.
                    if (message1.length() == 0) {
                        message1 = null;
                    }

                    if (message1 != null) {
                        // Interned so identical texts from different keys share one reference; the
                        // identity tests below then skip every copy of an entry's own text, not
                        // just one.
                        message1 = message1.intern();
                        formatList.add(message1);

                        Entry entry = (Entry) idTable.get(key);

                        if (entry != null) {
                            entry.format = message1;
                        }
                    }
                }

                // Scavenge.

                idTable = null;

                String[] formats = new String[formatList.size()];
                formatList.toArray(formats);

                formatList = null;
                dummyParameters = null;
                dummyChar = null;

                // Find prefix/suffix not used by any other format.

                for (int i = 0; i < entries.length; ++i) {
                    Entry entry = entries[i];

                    if (entry.format == null) {
                        // This message wasn't found in the resource
                        // bundle; just ignore it.
                        continue;
                    }

                    int format_length = entry.format.length();

                    // Tries prefixes of growing length and stops at the first placeholder.
                    // Example: with formats "abcP" and "abdP", where P is the placeholder, "a" and
                    // "ab" start both, so the first entry gets prefix "abc".
                    for (int length = 1; length <= format_length; ++length) {
                        String prefix = entry.format.substring(0, length);

                        if (prefix.indexOf(replacementCharIndex) >= 0) {
                            break;
                        }

                        boolean taken = false;

                        for (int j = 0; j < formats.length; ++j) {
                            String other = formats[j];

                            if (other != entry.format &&
                                other.startsWith(prefix)) {
                                taken = true;
                                break;
                            }
                        }

                        if (!taken) {
                            entry.prefix = prefix;
                            break;
                        }
                    }

                    if (entry.prefix != null) {
                        continue;
                    }

                    // Suffix lengths grow from one character to the whole format, and the search
                    // stops once a placeholder enters the suffix.
                    for (int length = format_length-1; length >= 0; --length) {
                        String suffix = entry.format.substring(length);

                        if (suffix.indexOf(replacementCharIndex) >= 0) {
                            break;
                        }

                        boolean taken = false;

                        for (int j = 0; j < formats.length; ++j) {
                            String other = formats[j];

                            if (other != entry.format &&
                                other.endsWith(suffix)) {
                                taken = true;
                                break;
                            }
                        }

                        if (!taken) {
                            entry.suffix = suffix;
                            break;
                        }
                    }
                }
            }
        }

        // An entry with neither prefix nor suffix can never match, and entries are tried in table
        // order.
        for (int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];

            if ((entry.prefix != null && message.startsWith(entry.prefix)) ||
                (entry.suffix != null && message.endsWith(entry.suffix))) {
                return entry.severity;
            }
        }

        // Message not matched by any entry.
        return Severity.INVALID_STRUCTURE;
    }
}
