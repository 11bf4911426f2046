/*
 * Decides whether an element matches a compound selector built from a chain of matchers, and
 * records the selector's specificity and optional pseudo-element. Each matcher pairs a subject
 * with tests that must all pass. Matching starts at matchers[0] on the given element, and each
 * later matcher moves the cursor to the parent, the previous element or an ancestor before its
 * tests run. The constructor sorts every matcher's test array in place with TestCompare and
 * derives specificity from counts of test kinds. Attribute tests can fall back to document-type
 * default values unless disabled, and equals and hashCode compare the sorted structure.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public final class Selector {
    /**
     * Says which element a matcher's tests run against, relative to the element the previous
     * matcher left: CURRENT keeps it, PARENT and PREDECESSOR step once, and ANCESTOR tries every
     * ancestor upward.
     */
    public enum Subject {
        CURRENT,
        PARENT,
        PREDECESSOR,
        ANCESTOR
    }

    // The order of the constants determines how tests are sorted
    // (see TestCompare).

    public enum TestType {
        /**
         * Tests run in array order and stop at the first failure, so this ordinal order is also
         * the evaluation order among non-negated tests of one matcher.
         */
        ELEMENT_NAME_IS,
        ELEMENT_NAMESPACE_IS,
        IS_FIRST_CHILD,
        HAS_ATTRIBUTE,
        ATTRIBUTE_EQUALS,
        ATTRIBUTE_CONTAINS,
        ATTRIBUTE_DASH_MATCH,
        LANGUAGE_IS,
        IS_LAST_CHILD,
        IS_FIRST_OF_TYPE,
        IS_LAST_OF_TYPE,
        HAS_PROPERTY,
        PROPERTY_EQUALS,
        ATTRIBUTE_STARTS_WITH,
        ATTRIBUTE_ENDS_WITH,
        ATTRIBUTE_HAS_SUBSTRING,
        CONTAINS_PI,
        CONTAINS_ELEMENT,
        IS_ROOT,
        IS_EMPTY,
        PROPERTY_STARTS_WITH,
        PROPERTY_ENDS_WITH,
        PROPERTY_HAS_SUBSTRING
    }

    /**
     * toString gives each constant its lowercase keyword, with PI spelled out as
     * processing-instruction.
     */
    public enum PseudoElement {
        BEFORE,
        AFTER,
        COMMENT,
        PI,
        ATTRIBUTE;

        @Override
        public String toString() {
            switch (this) {
            case BEFORE:
                return "before";
            case AFTER:
                return "after";
            case COMMENT:
                return "comment";
            case PI:
                return "processing-instruction";
            case ATTRIBUTE:
                return "attribute";
            default:
                return "???";
            }
        }
    }

    /**
     * initialize compares test names against ID with ==, so an ATTRIBUTE_EQUALS test counts toward
     * id specificity only when its name is this exact Name object.
     */
    public static final Name CLASS = Name.get("class");
    public static final Name ID = Name.get("id");

    /**
     * A single condition whose name and value are read according to type, for example the
     * attribute and expected text for ATTRIBUTE_EQUALS, or the PI target in value for CONTAINS_PI;
     * types such as IS_ROOT read neither, and negated inverts the result.
     */
    public static final class Test {
        public final TestType type;
        public final Name name;
        public final String value;
        public final boolean negated;

        public Test(TestType type, Name name, String value, boolean negated) {
            this.type = type;
            this.name = name;
            this.value = value;
            this.negated = negated;
        }
    }

    /**
     * All tests of a matcher must pass for it to succeed, and the Selector constructor reorders
     * the tests array in place.
     */
    public static final class Matcher {
        public final Subject subject;
        public final Test[] tests;

        public Matcher(Subject subject,
                       Test[] tests) {
            this.subject = subject;
            this.tests = tests;
        }
    }

    /**
     * Orders tests first by negation, with non-negated ones first, then by TestType ordinal, then
     * by name and value where the type carries them; a negated ELEMENT_NAME_IS therefore sorts
     * after a non-negated IS_EMPTY.
     */
    public static final class TestCompare implements Comparator<Test> {
        @Override
        public int compare(Test t1, Test t2) {
            if (t1.negated == t2.negated) {
                if (t1.type == t2.type) {
                    int status = 0;

                    switch (t1.type) {
                    case LANGUAGE_IS:
                    case CONTAINS_PI:
                        status = t1.value.compareTo(t2.value);
                        break;

                    case HAS_PROPERTY:
                        status = t1.name.compareTo(t2.name);
                        break;

                    case ELEMENT_NAME_IS:
                    case ELEMENT_NAMESPACE_IS:
                    case HAS_ATTRIBUTE:
                    case CONTAINS_ELEMENT:
                        status = t1.name.compareTo(t2.name);
                        break;

                    case ATTRIBUTE_EQUALS:
                    case ATTRIBUTE_CONTAINS:
                    case ATTRIBUTE_DASH_MATCH:
                    case ATTRIBUTE_STARTS_WITH:
                    case ATTRIBUTE_ENDS_WITH:
                    case ATTRIBUTE_HAS_SUBSTRING:
                    case PROPERTY_EQUALS:
                    case PROPERTY_STARTS_WITH:
                    case PROPERTY_ENDS_WITH:
                    case PROPERTY_HAS_SUBSTRING:
                        status = t1.name.compareTo(t2.name);
                        if (status == 0) {
                            status = t1.value.compareTo(t2.value);
                        }
                        break;
                    }

                    // Types not listed above, such as IS_ROOT or IS_FIRST_CHILD, leave status at
                    // 0, so two tests of such a type compare equal.
                    return status;
                } else {
                    return t1.type.compareTo(t2.type);
                }
            } else {
                // A negated t1 returns 1 and so sorts after the non-negated t2.
                return t1.negated ? 1 : -1;
            }
        }
    }

    public static TestCompare testCompare = new TestCompare();

    /**
     * matchers[0] is tested against the element passed to match, and each later entry against the
     * element its subject reaches from the one before.
     */
    private final Selector.Matcher[] matchers;
    /**
     * Stored inverted from the constructor flag; when false, getAttribute falls back to default
     * values declared for the element's type.
     */
    private final boolean ignoreDefaultAttributeValues;
    private final PseudoElement pseudoElement;
    /**
     * Only returned by its getter and compared in equals; matching never reads it.
     */
    private final Object pseudoElementParameter;
    /**
     * Computed once in the constructor, because equal selectors must share it for hashCode.
     */
    private final int specificity;

    public Selector(Matcher[] matchers,
                    boolean useDefaultAttributeValues,
                    PseudoElement pseudoElement,
                    Object pseudoElementParameter) {
        this.matchers = matchers;
        this.ignoreDefaultAttributeValues = !useDefaultAttributeValues;
        this.pseudoElement = pseudoElement;
        this.pseudoElementParameter = pseudoElementParameter;
        // initialize also sorts each matcher's tests array in place, so the caller's Test arrays
        // are reordered once construction finishes.
        this.specificity = initialize(matchers);
    }

    /**
     * Packs three counts into base-512 digits of one int, ids highest. Example: one
     * ATTRIBUTE_EQUALS on ID, two other attribute-like tests and three ELEMENT_NAME_IS tests give
     * 1*262144 + 2*512 + 3 = 263171. A count of 512 or more carries into the next digit.
     */
    private static int initialize(Matcher[] matchers) {
        int idCount = 0;
        int attributeCount = 0;
        int elementCount = 0;

        int length = matchers.length;

        for (int i = 0; i < matchers.length; ++i) {
            Test[] tests = matchers[i].tests;
            // Sorting here, before any match, fixes the order in which test() evaluates the tests
            // and the order that equals compares.
            Arrays.sort(tests, testCompare);

            for (Test t : tests)  {
                // Negated tests count the same as plain ones, and ELEMENT_NAMESPACE_IS reaches the
                // default branch and adds nothing.
                switch (t.type) {
                case ELEMENT_NAME_IS:
                    ++elementCount;
                    break;

                case HAS_ATTRIBUTE:
                case CONTAINS_ELEMENT:
                case ATTRIBUTE_CONTAINS:
                case ATTRIBUTE_DASH_MATCH:
                case ATTRIBUTE_STARTS_WITH:
                case ATTRIBUTE_ENDS_WITH:
                case ATTRIBUTE_HAS_SUBSTRING:
                case LANGUAGE_IS:
                case HAS_PROPERTY:
                case PROPERTY_EQUALS:
                case PROPERTY_STARTS_WITH:
                case PROPERTY_ENDS_WITH:
                case PROPERTY_HAS_SUBSTRING:
                case CONTAINS_PI:
                case IS_FIRST_CHILD:
                case IS_LAST_CHILD:
                case IS_FIRST_OF_TYPE:
                case IS_LAST_OF_TYPE:
                case IS_ROOT:
                case IS_EMPTY:
                    ++attributeCount;
                    break;

                case ATTRIBUTE_EQUALS:
                    if (t.name == ID) {
                        ++idCount;
                    } else {
                        ++attributeCount;
                    }
                    break;

                default:
                    break;
                }
            }
        }

        return ((idCount * 512) * 512) + attributeCount * 512 + elementCount;
    }

    /**
     * Returns the internal array itself, whose Test arrays have already been sorted.
     */
    public Matcher[] getMatchers() {
        return matchers;
    }

    public PseudoElement getPseudoElement() {
        return pseudoElement;
    }

    public Object getPseudoElementParameter() {
        return pseudoElementParameter;
    }

    public int getSpecificity() {
        return specificity;
    }

    /**
     * Passes the element as the property node too, so property tests read the element's own
     * properties.
     */
    public boolean match(Element element) {
        return match(element, element);
    }

    /**
       <code>element</code> must never be null.
       <code>node</code> may be null unless the selector contains one
       or several <code>HAS_PROPERTY</code>,
       <code>PROPERTY_EQUALS</code>,
       <code>PROPERTY_STARTS_WITH</code>,
       <code>PROPERTY_ENDS_WITH</code>,
       or <code>PROPERTY_HAS_SUBSTRING</code> tests.
       @return true if <code>element</code> matches this selector
       while taking <code>node</code> into account.
    */
    public boolean match(Element element, Node node) {
        return match(0, element, node);
    }

    /**
     * Walks matchers from start, moving cursor e by each subject; recursion happens only for
     * ANCESTOR, which needs backtracking. n matters only to CURRENT matchers: after one passes, n
     * is set to the element it tested, so a later CURRENT matcher reads properties from that
     * element rather than from the original node.
     */
    private boolean match(int start, Element element, Node node) {
        Element e = element;
        Node n = node;
        int length = matchers.length;

        // start is above 0 only in the recursive call from ANCESTOR, which resumes at the matcher
        // after the ancestor one.
        for (int i = start; i < length; ++i) {
            Matcher m = matchers[i];

            switch (m.subject) {
            case CURRENT:
                if (! test(e, n, m.tests)) {
                    return false;
                }
                n = e;
                break;
            case PARENT:
                // A null parent ends the match as a failure rather than skipping the matcher.
                e = e.getParentElement();
                if (e == null || ! test(e, e, m.tests)) {
                    return false;
                }
                break;
            case PREDECESSOR:
                e = e.getPreviousElement();
                if (e == null || ! test(e, e, m.tests)) {
                    return false;
                }
                break;
            case ANCESTOR:
                // Tries each ancestor that passes in turn, until the later matchers succeed from
                // one of them or no ancestor is left.
                do {
                    e = e.getParentElement();
                    if (e == null) {
                        return false;
                    }
                } while (! (test(e, e, m.tests) && match(i + 1, e, n)));
                // The recursive call has already checked every later matcher, so the loop must not
                // continue from here.
                return true;
            }
        }

        // Reached when every matcher passed; an empty matchers array therefore matches any
        // element.
        return true;
    }

    /**
     * Passes only if every test passes after its negation is applied, returning at the first
     * failure; an empty array passes. element drives structural and attribute tests, while node is
     * read only by the property tests.
     */
    private boolean test(Element element, Node node, Test[] tests) {
        for (Test t : tests) {
            boolean status = true;

            switch (t.type) {
            case ELEMENT_NAME_IS: {
                Name name = element.getName();
                // Names are compared by identity; a test name in ANY_NAMESPACE instead matches any
                // element whose local part is equal, whatever its namespace.
                if (name != t.name) {
                    if (t.name.namespace != Namespace.ANY_NAMESPACE ||
                        ! name.localPart.equals(t.name.localPart)) {
                        status = false;
                    }
                }
                break;
            }
            case ELEMENT_NAMESPACE_IS: {
                Name name = element.getName();
                // Namespaces are compared by identity, so only the same Namespace object passes.
                if (name.namespace != t.name.namespace) {
                    status = false;
                }
                break;
            }
            case HAS_ATTRIBUTE: {
                // A value found under the exact name, including a default value when those are
                // used, settles the test; otherwise an any-namespace name falls back to scanning
                // the attributes present for a matching local part, and that scan never sees
                // default values.
                if (getAttribute(element, t.name) != null) {
                    break;
                }

                if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                    String localName = t.name.localPart;
                    boolean found = false;

                    for (Iterator it = element.getAttributes();
                         it.hasNext(); ) {
                        Attribute a = (Attribute) it.next();
                        if (a.name.localPart.equals(localName)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                status = false;
                break;
            }
            case CONTAINS_ELEMENT: {
                Name name = t.name;
                boolean anyNamespace =
                    (name.namespace == Namespace.ANY_NAMESPACE);
                String localName = name.localPart;

                boolean found = false;
                // Only direct children are examined, not deeper descendants.
                for (Node n = element.getFirstChild();
                     n != null; n = n.getNextSibling()) {
                    if (n.getType() == Node.Type.ELEMENT) {
                        Name n2 = ((Element) n).getName();
                        if (n2 == name ||
                            anyNamespace && localName.equals(n2.localPart)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }

                status = false;
                break;
            }
            case ATTRIBUTE_EQUALS: {
                // If the exact name yields a value, that value alone decides the result and the
                // any-namespace scan is skipped even on a mismatch; the scan runs only when no
                // value was found. The attribute tests below follow the same order.
                String value = getAttribute(element, t.name);
                if (value != null) {
                    if (! value.equals(t.value)) {
                        status = false;
                    }
                    break;
                }

                if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                    String localName = t.name.localPart;
                    boolean found = false;

                    for (Iterator it = element.getAttributes();
                         it.hasNext(); ) {
                        Attribute a = (Attribute) it.next();
                        if (a.name.localPart.equals(localName) &&
                            a.value.equals(t.value)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                status = false;
                break;
            }
            case LANGUAGE_IS: {
                String value =
                    AttributeUtil.lookupAttribute(element, Name.XML_LANG, null);
                // Case-insensitive prefix test on the trimmed value: xml:lang "EN-us" passes a
                // test value "en".
                if (value == null ||
                    !value.trim().regionMatches(true, 0, t.value, 0, t.value.length())) {
                    status = false;
                }
                break;
            }
            case ATTRIBUTE_CONTAINS: {
                String value = getAttribute(element, t.name);
                if (value != null) {
                    // Passes when t.value appears as a whole word bounded by XML whitespace or the
                    // ends of the attribute value.
                    if (! containsWord(value, t.value)) {
                        status = false;
                    }
                    break;
                }

                if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                    String localName = t.name.localPart;
                    boolean found = false;

                    for (Iterator it = element.getAttributes();
                         it.hasNext(); ) {
                        Attribute a = (Attribute) it.next();
                        if (a.name.localPart.equals(localName) &&
                            containsWord(a.value, t.value)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                status = false;
                break;
            }
            case ATTRIBUTE_DASH_MATCH: {
                String value = getAttribute(element, t.name);
                if (value != null) {
                    // Passes only when the attribute value starts with t.value followed by a dash
                    // or the end of the value.
                    if (! containsField(value, t.value)) {
                        status = false;
                    }
                    break;
                }

                if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                    String localName = t.name.localPart;
                    boolean found = false;

                    for (Iterator it = element.getAttributes();
                         it.hasNext(); ) {
                        Attribute a = (Attribute) it.next();
                        if (a.name.localPart.equals(localName) &&
                            containsField(a.value, t.value)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                status = false;
                break;
            }
            case ATTRIBUTE_STARTS_WITH: {
                String value = getAttribute(element, t.name);
                if (value != null) {
                    // An empty t.value passes any present attribute, since every string starts
                    // with the empty string; the same holds for the ends-with and substring tests.
                    if (! value.startsWith(t.value)) {
                        status = false;
                    }
                    break;
                }

                if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                    String localName = t.name.localPart;
                    boolean found = false;

                    for (Iterator it = element.getAttributes();
                         it.hasNext(); ) {
                        Attribute a = (Attribute) it.next();
                        if (a.name.localPart.equals(localName) &&
                            a.value.startsWith(t.value)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                status = false;
                break;
            }
            case ATTRIBUTE_ENDS_WITH: {
                String value = getAttribute(element, t.name);
                if (value != null) {
                    if (! value.endsWith(t.value)) {
                        status = false;
                    }
                    break;
                }

                if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                    String localName = t.name.localPart;
                    boolean found = false;

                    for (Iterator it = element.getAttributes();
                         it.hasNext(); ) {
                        Attribute a = (Attribute) it.next();
                        if (a.name.localPart.equals(localName) &&
                            a.value.endsWith(t.value)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                status = false;
                break;
            }
            case ATTRIBUTE_HAS_SUBSTRING: {
                String value = getAttribute(element, t.name);
                if (value != null) {
                    if (value.indexOf(t.value) < 0) {
                        status = false;
                    }
                    break;
                }

                if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                    String localName = t.name.localPart;
                    boolean found = false;

                    for (Iterator it = element.getAttributes();
                         it.hasNext(); ) {
                        Attribute a = (Attribute) it.next();
                        if (a.name.localPart.equals(localName) &&
                            a.value.indexOf(t.value) >= 0) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                status = false;
                break;
            }

            case HAS_PROPERTY:
                // Property values are compared through toString, so a property of any type is
                // matched by its string form.
                if (! node.hasProperty(t.name)) {
                    status = false;
                }
                break;
            case PROPERTY_EQUALS: {
                Object obj = node.getProperty(t.name);
                if (obj == null || ! t.value.equals(obj.toString())) {
                    status = false;
                }
                break;
            }
            case PROPERTY_STARTS_WITH: {
                Object obj = node.getProperty(t.name);
                if (obj == null || ! obj.toString().startsWith(t.value)) {
                    status = false;
                }
                break;
            }
            case PROPERTY_ENDS_WITH: {
                Object obj = node.getProperty(t.name);
                if (obj == null || ! obj.toString().endsWith(t.value)) {
                    status = false;
                }
                break;
            }
            case PROPERTY_HAS_SUBSTRING: {
                Object obj = node.getProperty(t.name);
                if (obj == null || obj.toString().indexOf(t.value) < 0) {
                    status = false;
                }
                break;
            }

            case CONTAINS_PI: {
                // Looks at direct children only, passing when one is a processing instruction
                // whose target equals t.value exactly.
                boolean found = false;

                for (Node n = element.getFirstChild();
                     n != null; n = n.getNextSibling()) {
                    if (n.getType() == Node.Type.PROCESSING_INSTRUCTION &&
                        ((ProcessingInstruction) n).getTarget().equals(t.value)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }

                status = false;
                break;
            }

            case IS_FIRST_CHILD:
                // These two look only at neighbouring elements through getPreviousElement and
                // getNextElement, while the of-type tests below walk raw siblings and skip
                // non-elements.
                if (element.getPreviousElement() != null) {
                    status = false;
                }
                break;
            case IS_LAST_CHILD:
                if (element.getNextElement() != null) {
                    status = false;
                }
                break;
            case IS_FIRST_OF_TYPE: {
                Name name = element.getName();

                // Fails on the first earlier sibling element with the identical Name object;
                // elements with other names in between do not matter.
                for (Node n = element.getPreviousSibling();
                     n != null; n = n.getPreviousSibling()) {
                    if (n instanceof Element &&
                        ((Element) n).getName() == name) {
                        status = false;
                        break;
                    }
                }
                break;
            }
            case IS_LAST_OF_TYPE: {
                Name name = element.getName();

                for (Node n = element.getNextSibling();
                     n != null; n = n.getNextSibling()) {
                    if (n instanceof Element &&
                        ((Element) n).getName() == name) {
                        status = false;
                        break;
                    }
                }
                break;
            }

            case IS_ROOT:
                if (element.getParentElement() != null) {
                    status = false;
                }
                break;
            case IS_EMPTY: {
                // Content is any child element or any text node of nonzero length, so
                // whitespace-only text makes the element non-empty while comments and processing
                // instructions do not.
                boolean found = false;

                for (Node n = element.getFirstChild();
                     n != null; n = n.getNextSibling()) {
                    Node.Type type = n.getType();

                    if (type == Node.Type.ELEMENT) {
                        found = true;
                        break;
                    } else if (type == Node.Type.TEXT &&
                               ((Text) n).getTextLength() > 0) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    status = false;
                    break;
                }
                break;
            }

            default:
                break;
            }

            // Negation is applied after the test is evaluated, so a negated test passes exactly
            // when the plain one fails.
            if (t.negated) {
                status = !status;
            }
            if (!status) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the attribute's own value, or, when default values are used, the default declared
     * for the element's type in the document's DOCUMENT_TYPE_PROPERTY; a missing document,
     * document type, element type or declared default each yield null.
     */
    private String getAttribute(Element element, Name name) {
        String value = element.getAttribute(name);
        if (ignoreDefaultAttributeValues || value != null) {
            return value;
        }

        Document doc = element.getDocument();
        if (doc == null) {
            return null;
        }

        DocumentType docType = (DocumentType)
            doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (docType == null) {
            return null;
        }

        ElementType elementType = docType.getElementType(element);
        if (elementType == null) {
            return null;
        }

        Data data = elementType.getAttributeDefaultValue(name);
        if (data == null) {
            return null;
        }

        // The default is formatted as text against this element before it is compared like a real
        // attribute value.
        return data.formatData(element);
    }

    /**
     * Example: text "a bc b" with word "b" first finds offset 2, which follows a space but is
     * followed by 'c', then finds offset 5, which follows a space and ends the text, so the result
     * is true.
     */
    private static final boolean containsWord(String text, String word) {
        int offset = text.indexOf(word);

        // Makes sure that 'word' does not appear inside another word.

        while (offset >= 0) {
            if (offset == 0 || XMLText.isXMLSpace(text.charAt(offset-1))) {
                int last = offset + word.length();
                if (last == text.length() || XMLText.isXMLSpace(text.charAt(last))) {
                    return true;
                }
            }
            // Searching again from offset + 1 rather than past the word means overlapping
            // occurrences are also tried.
            offset = text.indexOf(word, offset + 1);
        }

        return false;
    }

    private static final boolean containsField(String text, String field) {
        // Example: "en-US" with field "en" gives offset 0 and a dash at index 2, so true; "fren"
        // gives offset 2 and false.
        int offset = text.indexOf(field);
        if (offset < 0) {
            return false;
        }

        // Makes sure that 'field' is at the beginning of 'text' and is
        // followed by either the end of 'text' or a dash.

        if (offset == 0) {
            int last = offset + field.length();
            if (last == text.length() || text.charAt(last) == '-') {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Selector)) {
            return false;
        }
        Selector rhs = (Selector)object;

        if (rhs.matchers.length != this.matchers.length ||
            rhs.pseudoElement != this.pseudoElement) {
            return false;
        }
        // pseudoElementParameter is compared with null treated as equal only to null.
        if (this.pseudoElementParameter == null &&
                rhs.pseudoElementParameter != null ||
            this.pseudoElementParameter != null &&
                !this.pseudoElementParameter.equals(rhs.pseudoElementParameter)) {
            return false;
        }

        for (int i = 0; i < this.matchers.length; ++i) {
            Matcher thisMatcher = this.matchers[i];
            Matcher rhsMatcher = rhs.matchers[i];

            if (rhsMatcher.subject != thisMatcher.subject ||
                rhsMatcher.tests.length != thisMatcher.tests.length) {
                return false;
            }

            for (int j = 0; j < thisMatcher.tests.length; ++j) {
                Test thisTest = thisMatcher.tests[j];
                Test rhsTest = rhsMatcher.tests[j];

                if (rhsTest.type != thisTest.type ||
                    rhsTest.negated != thisTest.negated ||
                    rhsTest.name != thisTest.name ||
                    ( thisTest.value == null && rhsTest.value != null ) ||
                    ( thisTest.value != null &&
                      ! thisTest.value.equals(rhsTest.value) ) ) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = specificity;
        if (pseudoElement != null) {
            hash += pseudoElement.ordinal() * 512 * 512 * 512;
        }
        return hash;
    }
}
