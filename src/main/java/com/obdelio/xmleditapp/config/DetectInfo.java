/*
 * Decides whether an XML document is of a given type by running a tree of tests held in the test
 * field. Leaf tests each compare one fact about the document (root element local name, namespace
 * or attributes, schema kind, DOCTYPE public or system ID, file name extension, MIME type). And,
 * Or and Not combine leaf tests. load reads the single child element of a detect element, and
 * loadTest builds the matching Test subclass by element name and then calls that subclass's load.
 * save writes the tree back by having each test append its own element under a new detect element.
 * match only forwards to the root test, so a test must first be supplied by the constructor or by
 * a successful load.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.SchemaKind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Detection part of a document type configuration: it pairs one root Test with the Info load and
 * save cycle.
 */
public final class DetectInfo extends Info
{
    // Members.

    /**
     * A test for detecting the XML document type.
     */
    private Test test;

    // Constructors.

    /**
     * Equivalent to DetectInfo(null).
     */
    public DetectInfo() {
        this(null);
    }

    /**
     * Constructs a detection info.
     *
     * @param test the test for detecting the XML document type.
     * May be null only if you intend later on to load from a
     * configuration file.
     */
    public DetectInfo(Test test) {
        this.test = test;
    }

    /**
     * The new info holds the same Test object, not a copy of the tree, so both infos share it.
     */
    public DetectInfo copy() {
        return new DetectInfo(getTest());
    }

    /**
     * Gets the test for detecting the XML document type.
     *
     * @return the test for detecting the XML document type.
     */
    public final Test getTest() {
        return test;
    }

    /**
     * Matches a DOM element against this detection info.
     *
     * @param schemaKind the schema kind of the XML document whose
     * top-level element is {@code element}. Should be
     * {@code SchemaKind.NONE} when it is not known.
     *
     * @param docType the public ID specified in the DOCTYPE
     * declaration of the XML document whose top-level element is
     * {@code element}. May be null when it is not known.
     *
     * @param docUrl the system ID specified in the DOCTYPE
     * declaration of the XML document whose top-level element is
     * {@code element}. May be null when it is not known.
     *
     * @param docFileNameExtension extension of the file name from
     * which the XML document was loaded. May be null when it is not
     * known.
     *
     * @param docMimeType MIME type of the file from which
     * the XML document was loaded. May be null when it is not known.
     *
     * @return true if this detection info matches the specified
     * information; false otherwise.
     */
    public final boolean match(Element element,
        SchemaKind schemaKind, String docType,
        String docUrl, String docFileNameExtension, String docMimeType)
    {
        // Requires a non-null test, set by the constructor or by load; otherwise this throws
        // NullPointerException.
        return test.test(element,
            schemaKind, docType,
            docUrl, docFileNameExtension, docMimeType);
    }

    // Tests.

    public static abstract class Test
    {
        /**
         * Returns true when the document facts match this test; the parameters follow the same
         * conventions as DetectInfo.match.
         */
        public abstract boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType);

        /**
         * Fills this instance from a configuration element and returns false after appending a
         * LoadError when the element is invalid; loadTest then discards the half-filled instance.
         */
        public abstract boolean load(Element test,
            List<LoadError> errors);

        /**
         * Appends exactly one element describing this test under parent; composite tests pass
         * prefixes down to their children.
         */
        public abstract void save(
            NamespaceToPrefixes prefixes, Element parent);
    }

    public static final class RootElementLocalName extends Test
    {
        /**
         * Set only by load, which stores a trimmed XML name, so it is null until load succeeds.
         */
        private String value; // non-empty

        public RootElementLocalName() {}

        public String getValue() {
            return value;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // Only the local part is compared, so a root element matches whatever namespace it is
            // in; the comparison is case-sensitive.
            return value.equals(element.getLocalName());
        }

        public boolean load(Element test, List<LoadError> errors) {
            String s = test.getText();
            // The text is trimmed inside the condition before the name check, so " book " is
            // stored as "book", while "my book" or missing text is rejected.
            if (s == null || !XMLText.isName(s = s.trim())) {
                LoadError.add(
                    errors, test, "invalidElement", "rootElementLocalName");
                return false;
            }
            value = s;
            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(ROOT_ELEMENT_LOCAL_NAME_ELEMENT);
            parent.appendChild(test);
            test.appendChild(new Text(value));
        }
    }

    public static final class RootElementNamespace extends Test
    {
        /**
         * NONE stands for a root element in no namespace; it is set only by load.
         */
        private Namespace value; // may be NONE

        public RootElementNamespace() {}

        public Namespace getValue() {
            return value;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // Namespaces are compared by reference, as Name objects are compared elsewhere in this
            // file.
            return value == element.getNamespace();
        }

        public boolean load(Element test, List<LoadError> errors) {
            String s = test.getText();
            if (s == null) {
                LoadError.add(
                    errors, test, "invalidElement", "rootElementNamespace");
                return false;
            }

            s = s.trim();
            // Empty or all-whitespace text means no namespace rather than an error.
            if (s.length() == 0) {
                value = Namespace.NONE;
            } else {
                value = Namespace.get(s);
            }

            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(ROOT_ELEMENT_NAMESPACE_ELEMENT);
            parent.appendChild(test);

            if (value == Namespace.NONE) {
                // No namespace is written as an xsi:nil marker instead of as text.
                test.putAttribute(Name.XSI_NIL, "true");
            } else {
                test.appendChild(new Text(value.uri));
            }
        }
    }

    public static final class RootElementAttribute extends Test
    {
        /**
         * A null localName, namespace or value acts as a wildcard for that part of the attribute.
         */
        private String localName; // may be null
        private Namespace namespace; // may be null
        private String value; // may be null
        /**
         * When true, value only has to occur somewhere inside the attribute value; when false, it
         * must equal the whole value.
         */
        private boolean substring;

        public RootElementAttribute() {}

        public String getLocalName() {
            return localName;
        }

        public Namespace getNamespace() {
            return namespace;
        }

        public String getValue() {
            return value;
        }

        public boolean isSubstring() {
            return substring;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // An element with no attributes never matches, even when every criterion is a
            // wildcard.
            if (element.getAttributeCount() == 0) {
                return false;
            }

            // Succeeds on the first attribute that meets all three criteria. Example: localName
            // "lang", namespace null, value "en", substring true; the attribute lang="en-US"
            // matches because "en-US".indexOf("en") is 0.
            Iterator it = element.getAttributes();
            while (it.hasNext()) {
                Attribute a = (Attribute) it.next();
                Name aname = a.name;
                String avalue = a.value;

                if ((this.localName == null || this.localName.equals(aname.localPart)) &&
                    (this.namespace == null || this.namespace == aname.namespace) &&
                    (this.value == null ||
                        (this.substring && avalue.indexOf(this.value) >= 0) ||
                        (!this.substring && avalue.equals(this.value))))
                {
                    return true;
                }
            }

            return false;
        }

        public boolean load(Element test, List<LoadError> errors) {
            String s;

            s = test.getAttribute(LOCAL_NAME_ATTRIBUTE);
            if (s != null) {
                s = s.trim();
                if (!XMLText.isName(s)) {
                    LoadError.add(
                        errors, test, "invalidAttribute", "localName");
                    return false;
                }
                this.localName = s;
            }

            // A namespace attribute that is present but empty gives Namespace.NONE, which only
            // accepts unqualified attributes. An absent attribute leaves namespace null, which
            // accepts any namespace.
            s = test.getAnyURIAttribute(NAMESPACE_ATTRIBUTE, null);
            if (s != null) {
                if (s.length() == 0) {
                    this.namespace = Namespace.NONE;
                } else {
                    this.namespace = Namespace.get(s);
                }
            }

            // The value is stored untrimmed and stays null when the attribute is absent.
            this.value = test.getAttribute(VALUE_ATTRIBUTE);

            // Substring matching is off unless the attribute says otherwise.
            this.substring =
                 test.getBooleanAttribute(SUBSTRING_ATTRIBUTE, false);
            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(ROOT_ELEMENT_ATTRIBUTE_ELEMENT);
            parent.appendChild(test);

            // Only set criteria are written, so wildcards stay absent and reload as null.
            if (this.localName != null) {
                test.putAttribute(LOCAL_NAME_ATTRIBUTE, this.localName);
            }

            if (this.namespace != null) {
                test.putAttribute(NAMESPACE_ATTRIBUTE, this.namespace.uri);
            }

            if (this.value != null) {
                test.putAttribute(VALUE_ATTRIBUTE, this.value);
            }

            if (this.substring) {
                test.putAttribute(SUBSTRING_ATTRIBUTE, "true");
            }
        }
    }

    public static final class SchemaType extends Test
    {
        private SchemaKind value;

        public SchemaType() {}

        public SchemaKind getValue() {
            return value;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // SchemaKind.NONE in the configuration matches callers that pass NONE because the
            // schema is unknown.
            return value == schemaKind;
        }

        public boolean load(Element test, List<LoadError> errors) {
            String s = test.getText();
            if (s == null) {
                LoadError.add(errors, test, "invalidElement", "schemaType");
                return false;
            }
            s = s.trim();

            // Text maps as follows: empty gives NONE, "dtd" gives DTD, "schema" gives WXS and
            // "relaxng" gives RNG. Any other word is reported as an invalid element.
            if (s.length() == 0) {
                value = SchemaKind.NONE;
            } else if ("dtd".equals(s)) {
                value = SchemaKind.DTD;
            } else if ("schema".equals(s)) {
                value = SchemaKind.WXS;
            } else if ("relaxng".equals(s)) {
                value = SchemaKind.RNG;
            } else {
                LoadError.add(errors, test, "invalidElement", "schemaType");
                return false;
            }

            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(SCHEMA_TYPE_ELEMENT);
            parent.appendChild(test);

            String s;

            // The same mapping is written back; NONE and any other kind fall to default and are
            // saved as xsi:nil with no text.
            switch (value) {
            case DTD:
                s = "dtd";
                break;
            case WXS:
                s = "schema";
                break;
            case RNG:
                s = "relaxng";
                break;

            default:
                test.putAttribute(Name.XSI_NIL, "true");
                return;
            }

            test.appendChild(new Text(s));
        }
    }

    public static final class DTDPublicId extends Test
    {
        private String value; // non-null, non-empty
        /**
         * When true, value only has to occur inside the DOCTYPE public ID; when false, it must
         * equal the whole ID.
         */
        private boolean substring;

        public DTDPublicId() {}

        public String getValue() {
            return value;
        }

        public boolean isSubstring() {
            return substring;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // A null docType never matches: the substring branch checks for null, and
            // value.equals(null) is false.
            return
                (this.substring &&
                 docType != null && docType.indexOf(this.value) >= 0) ||
                (!this.substring && this.value.equals(docType));
        }

        public boolean load(Element test, List<LoadError> errors) {
            String s = test.getText();
            // collapseWhiteSpace trims the text and turns each run of whitespace into one space.
            // The docType passed to test is compared as is, so the match depends on the caller
            // giving a public ID in the same collapsed form.
            if (s == null || (s = XMLText.collapseWhiteSpace(s)).length() == 0) {
                LoadError.add(errors, test, "invalidElement", "dtdPublicId");
                return false;
            }

            this.value = s;
            this.substring =
                test.getBooleanAttribute(SUBSTRING_ATTRIBUTE, false);
            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(DTD_PUBLIC_ID_ELEMENT);
            parent.appendChild(test);

            if (this.substring) {
                test.putAttribute(SUBSTRING_ATTRIBUTE, "true");
            }

            test.appendChild(new Text(this.value));
        }
    }

    public static final class DTDSystemId extends Test
    {
        private String value; // non-null, non-empty

        public DTDSystemId() {}

        public String getValue() {
            return value;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // Exact, case-sensitive string comparison with no URL resolution; a null docUrl never
            // matches.
            return this.value.equals(docUrl);
        }

        public boolean load(Element test, List<LoadError> errors) {
            String s = test.getText();
            // Surrounding whitespace is trimmed, and empty text is rejected.
            if (s == null || (s = s.trim()).length() == 0) {
                LoadError.add(errors, test, "invalidElement", "dtdSystemId");
                return false;
            }
            this.value = s;
            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(DTD_SYSTEM_ID_ELEMENT);
            parent.appendChild(test);
            test.appendChild(new Text(this.value));
        }
    }

    public static final class FileNameExtension extends Test
    {
        private String value; // non-empty

        public FileNameExtension() {}

        public String getValue() {
            return value;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // Exact, case-sensitive comparison, so a value of "xml" does not match "XML"; a null
            // extension never matches.
            return this.value.equals(docFileNameExtension);
        }

        public boolean load(Element test, List<LoadError> errors) {
            String s = test.getText();
            if (s == null || (s = s.trim()).length() == 0) {
                LoadError.add(
                    errors, test, "invalidElement", "fileNameExtension");
                return false;
            }
            this.value = s;
            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(FILE_NAME_EXTENSION_ELEMENT);
            parent.appendChild(test);
            test.appendChild(new Text(this.value));
        }
    }

    public static final class MimeType extends Test
    {
        private String value; // non-empty

        public MimeType() {}

        public String getValue() {
            return value;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // Exact, case-sensitive comparison of the whole MIME type string; a null type never
            // matches.
            return this.value.equals(docMimeType);
        }

        public boolean load(Element test, List<LoadError> errors) {
            String s = test.getText();
            if (s == null || (s = s.trim()).length() == 0) {
                LoadError.add(errors, test, "invalidElement", "mimeType");
                return false;
            }
            this.value = s;
            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(MIME_TYPE_ELEMENT);
            parent.appendChild(test);
            test.appendChild(new Text(this.value));
        }
    }

    public static final class And extends Test
    {
        /**
         * Filled only by load, in the order the child elements appear.
         */
        private Test[] tests; // non-null, non-empty

        public And() {}

        public Test[] getTests() {
            return tests;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // Stops at the first failing child, so later children are not evaluated once one
            // fails.
            for (int i = 0; i < this.tests.length; i++) {
                Test t = this.tests[i];
                if (!t.test(element,
                        schemaKind, docType,
                        docUrl, docFileNameExtension, docMimeType))
                {
                    return false;
                }
            }
            return true;
        }

        public boolean load(Element test, List<LoadError> errors) {
            // Children.

            ArrayList al = new ArrayList();
            // Only element children count; text and other nodes between them are skipped.
            Node child = test.getFirstChild();
            while (child != null) {
                if (child.getType() == Node.Type.ELEMENT) {
                    Element ce = (Element) child;

                    Test t = loadTest(ce, errors);
                    if (t == null) {
                        // Any invalid child aborts the whole load, and the child has already
                        // recorded its own error.
                        return false;
                    }
                    al.add(t);
                }
                child = child.getNextSibling();
            }

            int n = al.size();
            // An and element with no child tests is rejected instead of being treated as always
            // true.
            if (n == 0) {
                LoadError.add(errors, test, "invalidElement", "and");
                return false;
            }

            this.tests = new Test[n];
            al.toArray(this.tests);
            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(AND_ELEMENT);
            parent.appendChild(test);

            for (int i = 0; i < this.tests.length; i++) {
                Test t = this.tests[i];
                t.save(prefixes, test);
            }
        }
    }

    public static final class Or extends Test
    {
        /**
         * Filled only by load, in the order the child elements appear.
         */
        private Test[] tests; // non-null, non-empty

        public Or() {}

        public Test[] getTests() {
            return tests;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            // Returns true at the first matching child; later children are not evaluated.
            for (int i = 0; i < this.tests.length; i++) {
                Test t = this.tests[i];
                if (t.test(element,
                        schemaKind, docType,
                        docUrl, docFileNameExtension, docMimeType))
                {
                    return true;
                }
            }
            return false;
        }

        public boolean load(Element test, List<LoadError> errors) {
            // Children.

            ArrayList al = new ArrayList();
            Node child = test.getFirstChild();
            while (child != null) {
                if (child.getType() == Node.Type.ELEMENT) {
                    Element ce = (Element) child;

                    Test t = loadTest(ce, errors);
                    if (t == null) {
                        return false;
                    }
                    al.add(t);
                }
                child = child.getNextSibling();
            }

            int n = al.size();
            // An or element with no child tests is rejected instead of being treated as always
            // false.
            if (n == 0) {
                LoadError.add(errors, test, "invalidElement", "or");
                return false;
            }

            this.tests = new Test[n];
            al.toArray(this.tests);
            return true;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(OR_ELEMENT);
            parent.appendChild(test);

            for (int i = 0; i < this.tests.length; i++) {
                Test t = this.tests[i];
                t.save(prefixes, test);
            }
        }
    }

    public static final class Not extends Test
    {
        private Test test; // non-null

        public Not() {}

        public Test getTest() {
            return test;
        }

        public boolean test(Element element,
            SchemaKind schemaKind, String docType,
            String docUrl, String docFileNameExtension, String docMimeType)
        {
            return !this.test.test(element,
                       schemaKind, docType,
                       docUrl, docFileNameExtension, docMimeType);
        }

        public boolean load(Element test, List<LoadError> errors) {
            // Only the child element at index 0 is used; any later child elements are ignored.
            Element child = test.getChildElement(0);
            if (child == null) {
                LoadError.add(errors, test, "invalidElement", "not");
                return false;
            }

            this.test = loadTest(child, errors);
            // A failed child load leaves this.test null and reports failure.
            return this.test != null;
        }

        public void save(NamespaceToPrefixes prefixes, Element parent) {
            Element test = new Element(NOT_ELEMENT);
            parent.appendChild(test);
            this.test.save(prefixes, test);
        }
    }

    /**
     * Maps a configuration element to a new, loaded Test, or returns null after recording an
     * error.
     */
    private static final Test loadTest(Element test, List<LoadError> errors) {
        Name tname = test.getName();

        Test t;

        // Names are compared by reference against the constants declared below.
        if (tname == ROOT_ELEMENT_LOCAL_NAME_ELEMENT) {
            t = new RootElementLocalName();
        } else if (tname == ROOT_ELEMENT_NAMESPACE_ELEMENT) {
            t = new RootElementNamespace();
        } else if (tname == ROOT_ELEMENT_ATTRIBUTE_ELEMENT) {
            t = new RootElementAttribute();
        } else if (tname == SCHEMA_TYPE_ELEMENT) {
            t = new SchemaType();
        } else if (tname == DTD_PUBLIC_ID_ELEMENT) {
            t = new DTDPublicId();
        } else if (tname == DTD_SYSTEM_ID_ELEMENT) {
            t = new DTDSystemId();
        } else if (tname == FILE_NAME_EXTENSION_ELEMENT) {
            t = new FileNameExtension();
        } else if (tname == MIME_TYPE_ELEMENT) {
            t = new MimeType();
        } else if (tname == AND_ELEMENT) {
            t = new And();
        } else if (tname == OR_ELEMENT) {
            t = new Or();
        } else if (tname == NOT_ELEMENT) {
            t = new Not();
        } else {
            // Unknown element names are reported by their local part, so an element from another
            // namespace with a known local name is still rejected.
            LoadError.add(errors, test, "unknownElement", tname.localPart);
            return null;
        }

        // A test whose own load fails is dropped, so callers only ever receive fully loaded tests.
        if (!t.load(test, errors)) {
            return null;
        }
        return t;
    }

    // load, save.

    public boolean load(
        Element detect, LoadContext ctx, List<LoadError> errors)
    {

        // Children.

        Test t = null;
        // A detect element must contain exactly one child element, which is the root of the test
        // tree.
        Node child = detect.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                // A second child element clears t, so the check below reports the whole detect
                // element as invalid.
                if (t != null) {
                    // There is more than one child: this a case of something
                    // that's not valid.
                    t = null;
                    break;
                }

                Element ce = (Element) child;

                t = loadTest(ce, errors);
                if (t == null) {
                    // Returns without adding a detect-level error, because loadTest has already
                    // recorded one.
                    return false;
                }
            }
            child = child.getNextSibling();
        }

        // Reached both when there are no child elements and when there is more than one.
        if (t == null) {
            LoadError.add(errors, detect, "invalidElement", "detect");
            return false;
        }

        // The field is replaced only on success, so a failed load keeps the previous test.
        this.test = t;
        return true;
    }

    public boolean save(NamespaceToPrefixes prefixes, Element parent) {
        // With no test there is nothing to write; false tells the caller no detect element was
        // added.
        if (this.test == null) {
            return false;
        }

        Element infoElement =
            new Element(Name.get(Namespace.CONFIGURATION, "detect"));
        parent.appendChild(infoElement);

        this.test.save(prefixes, infoElement);
        return true;
    }

    // Under Namespace.CONFIGURATION.

    public static final Name
        ROOT_ELEMENT_LOCAL_NAME_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "rootElementLocalName"),
        ROOT_ELEMENT_NAMESPACE_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "rootElementNamespace"),
        ROOT_ELEMENT_ATTRIBUTE_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "rootElementAttribute"),
        SCHEMA_TYPE_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "schemaType"),
        DTD_PUBLIC_ID_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "dtdPublicId"),
        DTD_SYSTEM_ID_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "dtdSystemId"),
        FILE_NAME_EXTENSION_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "fileNameExtension"),
        MIME_TYPE_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "mimeType"),
        AND_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "and"),
        OR_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "or"),
        NOT_ELEMENT =
            Name.get(Namespace.CONFIGURATION, "not");

    // "localName" "namespace" "value" "substring"

    public static final Name
        LOCAL_NAME_ATTRIBUTE =
            Name.get(Namespace.NONE, "localName"),
        NAMESPACE_ATTRIBUTE =
            Name.get(Namespace.NONE, "namespace"),
        VALUE_ATTRIBUTE =
            Name.get(Namespace.NONE, "value"),
        SUBSTRING_ATTRIBUTE =
            Name.get(Namespace.NONE, "substring");
}
