/*
 * Matches elements of a document tree against a compiled CSS-like selector and ranks selectors by
 * specificity. A Selector holds a chain of Matcher steps, and each step's Subject decides which
 * element it tests: CURRENT tests the element reached so far, while PARENT, PREDECESSOR and
 * ANCESTOR first move away from it. The constructor sorts every matcher's tests in place with
 * testCompare and derives the specificity from them, so the Test arrays passed in are reordered
 * and equals can compare tests position by position. Attribute tests can fall back on default
 * values declared in the document type when requested. Property tests on a CURRENT step read the
 * node passed to match rather than the element.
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

public final class Selector
{
    /**
     * Where a matcher's element lies relative to the element reached by the previous step, or the
     * starting element for the first step: CURRENT stays in place, PARENT takes the parent
     * element, PREDECESSOR takes the immediately preceding sibling element, and ANCESTOR takes
     * some element further up, trying several if needed.
     */
    public static enum Subject
    {
        CURRENT,
        PARENT,
        PREDECESSOR,
        /**
         * Unlike the other subjects, an ancestor step can try more than one element, and match
         * backtracks through them; see the ANCESTOR case in match.
         */
        ANCESTOR
    }

    /**
     * Declaration order matters: TestCompare orders tests of different types by ordinal, and that
     * order is the order in which test evaluates them.
     */
    public static enum TestType
    {
        // Node is an element and the element's name is name.
        ELEMENT_NAME_IS,
        // Node is an element and the element's namespace is name.namespace.
        // This NOT a standard CSS3 feature.
        ELEMENT_NAMESPACE_IS,
        // Node is an element which has no preceding sibling element.
        IS_FIRST_CHILD,
        // Node is an element and the element has attribute name.
        // If attribute's name is name.localPart then accept as well.
        HAS_ATTRIBUTE, 
        // Node is an element and the element has an attribute called name with
        // the specified value.
        // If attribute's name is name.localPart then accept as well.
        ATTRIBUTE_EQUALS,
        // Node is an element and the element has an attribute called name which
        // contains a list of whitespace-separated words, one of them is value.
        // If attribute's name is name.localPart then accept as well.
        ATTRIBUTE_CONTAINS,
        // Node is an element and the element has an attribute called name.
        // The attribute's value is either value or begins with value immediately
        // followed by "-".
        // If attribute's name is name.localPart then accept as well.
        ATTRIBUTE_DASH_MATCH,
        // Node is an element and its xml:lang or lang attribute begins with
        // language-code, case being ignored. So en matches en-CA.
        LANGUAGE_IS,
        // Node is an element which has no following sibling element.
        IS_LAST_CHILD,
        // Node is an element such that it's the first child of its parent
        // having this type.
        IS_FIRST_OF_TYPE,
        // Node is an element such that it's the last child of its parent
        // having this type.
        IS_LAST_OF_TYPE,
        // Node is an XML construct, and its property name is specified.
        HAS_PROPERTY,
        // Node is an XML construct, it has a property which is the name in
        // name, and the value (property.toString()) is the string value. 
        PROPERTY_EQUALS,
        // Node is an element and the element has an attribute called name.
        // The attribute's value starts with value.
        ATTRIBUTE_STARTS_WITH,
        // Node is an element and the element has an attribute called name.
        // The attribute's value ends with value.
        ATTRIBUTE_ENDS_WITH,
        // Node is an element and the element has an attribute called name.
        // The attribute's value contains value.
        ATTRIBUTE_HAS_SUBSTRING,
        // Node is an element and the element has at least one processing
        // instruction among its child.
        // The target of at least one of the processing instructions is one 
        // of the PI targets passed as parameters.
        CONTAINS_PI,
        // Node is an element and the element has at least one element among
        // its child.
        // The name of at least one of the child elements is one of the names
        // passed as parameters. 
        // name.namespace may be ANY_NAMESPACE which means that namespace is
        // ignored during the comparison.
        CONTAINS_ELEMENT,
        // Node is an element which has no parent element.
        IS_ROOT,
        // Node is an element which has no child element and no non-empty
        // text child.
        IS_EMPTY,
        // Node is an XML construct, it has a property which is the name in
        // name, and the value (property.toString()) starts with value.
        PROPERTY_STARTS_WITH,
        // Node is an XML construct, it has a property which is the name in
        // name, and the value (property.toString()) ends with value.
        PROPERTY_ENDS_WITH,
        // Node is an XML construct, it has a property which is the name in
        // name, and the value (property.toString()) contains value.
        PROPERTY_HAS_SUBSTRING
    }
    
    /**
     * Part of the matched element that a rule targets; match never looks at it, but equals and
     * hashCode both include it.
     */
    public static enum PseudoElement
    {
        BEFORE,
        AFTER,
        
        COMMENT, // Custom extension
        PI, // Custom extension
    	ATTRIBUTE; // Custom extension
        
        @Override
		public String toString()
		{
			// Gives the keyword used in selector text, so PI yields processing-instruction; the
			// default branch cannot be reached with the five constants declared here.
			switch (this)
			{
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
     * One condition of a matcher. Name/value tests use name and value and leave args null;
     * CONTAINS_PI and CONTAINS_ELEMENT use args instead, holding String PI targets and Name
     * objects respectively, which the casts in TestCompare and the checks in test require.
     */
    public static final class Test
    {
        public final TestType type;

        public final Name name;
        public final String value;
        public final Object[] args;
        /**
         * When set, test inverts this test's result; initialize counts a negated test toward
         * specificity exactly like a plain one, and TestCompare sorts it after every plain test.
         */
        public final boolean negated;

        public Test(TestType type, Name name, String value, boolean negated)
        {
            this.type = type;
            this.name = name;
            this.value = value;
            this.args = null;
            this.negated = negated;
        }

        public Test(TestType type, Object[] args, boolean negated)
        {
            this.type = type;
            this.name = null;
            this.value = null;
            this.args = args;
            this.negated = negated;
        }
    }

    /**
     * One step of the selector chain: the element picked by subject must pass every test. The
     * Selector constructor sorts tests in place.
     */
    public static final class Matcher
    {
        public final Subject subject;
        public final Test[] tests;

        public Matcher(Subject subject, Test[] tests)
        {
            this.subject = subject;
            this.tests = tests;
        }
    }
    
    /**
     * Compared by identity in initialize; an ATTRIBUTE_EQUALS test on this Name falls into the
     * same b count as any other attribute name.
     */
    public static final Name CLASS = Name.get(Namespace.NONE, "class"); 
    
    /**
     * Compared by identity in initialize, so an ATTRIBUTE_EQUALS test adds to the id count only
     * when its name is this same Name instance.
     */
    public static final Name ID = Name.get(Namespace.NONE, "id"); 

    /**
     * Steps in evaluation order, starting from the element passed to match; each non-CURRENT step
     * moves away from the element reached by the one before it.
     */
    public final Matcher[] matchers;
    
    public final boolean ignoreDefaultAttributeValues;
    
    public final PseudoElement pseudoElement;
    
    /**
     * Compared with equals in Selector.equals, so the object stored here needs a meaningful equals
     * for two otherwise equal selectors to match.
     */
    public final Object pseudoElementParameter;

    /**
     * Packs three counts into one int as a*512*512 + b*512 + c; while b and c stay below 512, a
     * higher a gives a larger value whatever b and c are.
     */
    public final int specificity;
    
    public Selector(Matcher[] matchers, boolean useDefaultAttributeValues, 
    	PseudoElement pseudoElement, Object pseudoElementParameter)
    {
        this.matchers = matchers;
        // Attribute default values declared in the document type are only
        // looked up when requested.
        this.ignoreDefaultAttributeValues = !useDefaultAttributeValues;
        this.pseudoElement = pseudoElement;
        this.pseudoElementParameter = pseudoElementParameter;
        
        // initialize also sorts each matcher's tests, and equals relies on that sorted order when
        // it compares two selectors.
        specificity = initialize(matchers);
    }

    /**
     * Returns the argument of the pseudo-element (for example, the attribute name of
     * <tt>::attribute(name)</tt> or the target of <tt>::processing-instruction(target)</tt>), or
     * null.
     */
    public Object getPseudoElementParameter()
    {
        return pseudoElementParameter;
    }
        
    /**
     * Counts id tests in a, element-name tests in c, and every other attribute, property and
     * structural test in b. For one matcher with tests ELEMENT_NAME_IS p, ATTRIBUTE_EQUALS ID and
     * ATTRIBUTE_EQUALS CLASS, a=1, b=1 and c=1, giving 262144 + 512 + 1 = 262657.
     */
    private static int initialize(Matcher[] matchers)
    {
        int a = 0;
        int b = 0;
        int c = 0; // negation ignored.

        for (int i = 0, len = matchers.length; i < matchers.length; ++i) {
            Matcher matcher = matchers[i];

            Test[] test = matcher.tests;
            // Sorts the caller's array in place: plain tests come before negated ones, and within
            // each group tests are ordered by TestType declaration order.
            Arrays.sort(test, testCompare);

            for (Test t : test) {
                switch (t.type) {
                case ELEMENT_NAME_IS:
                    ++c;
                    break;
                case HAS_ATTRIBUTE:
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
                case CONTAINS_ELEMENT:
                case IS_FIRST_CHILD:
                case IS_LAST_CHILD:
                case IS_FIRST_OF_TYPE:
                case IS_LAST_OF_TYPE:
                case IS_ROOT:
                case IS_EMPTY:
                    ++b;
                    break;
                // Only the ID name counts toward a; the CLASS branch and the final branch both add
                // to b, so class and every other attribute name weigh the same.
                case ATTRIBUTE_EQUALS:
                    if (t.name == ID) {
                        ++a;
                    } else if (t.name == CLASS) {
                        ++b;
                    } else {
                        ++b;
                    }
                    break;
                // A namespace-only test adds no weight to any of the three counts.
                case ELEMENT_NAMESPACE_IS:
                    // nothing
                    break;
                }
            }
        }

        return (a * 512 * 512) + (b * 512) + c;
    }

    /**
     * Uses the element itself as the node that property tests read.
     */
    public boolean match(Element element)
    {
        return match(element, element);
    }
        
    /**
     * e is the node whose properties HAS_PROPERTY and PROPERTY_* tests read on a CURRENT step
     * before any CURRENT step has passed; after that, and on every PARENT, PREDECESSOR and
     * ANCESTOR step, the element being tested is read instead.
     */
    public boolean match(Element element, Node e)
    {
        return match(0, element, e);
    }

    /**
     * Runs matchers from index start, with element as the current position. It returns false at
     * the first step whose element is missing or fails its tests, and true if every remaining step
     * passes. The ANCESTOR case recurses with start i+1, so the later steps are retried from each
     * ancestor that passes.
     */
    private boolean match(int start, Element element, Node e)
    {
        // n is the element reached by the steps run so far; each PARENT, PREDECESSOR and ANCESTOR
        // step replaces it.
        Element n = element;
        
        for (int i = start, len = matchers.length; i < len; ++i) {
            Matcher m = matchers[i];

            switch (m.subject) {
            case CURRENT:
                if (!test(n, e, m.tests)) {
                    return false;
                }
                // After the first CURRENT step passes, property tests in later CURRENT steps read
                // the element rather than the node passed in.
                e = n;
                break;

            case PARENT:
                // getParentElement gives null at the top of the tree, and a missing parent fails
                // the whole match.
                n = n.getParentElement();
                if (n == null || !test(n, n, m.tests)) {
                    return false;
                }
                break;

            case PREDECESSOR:
                // Only the immediately preceding sibling element is tried; an earlier sibling that
                // would pass is never reached.
                n = n.getPreviousElement();
                if (n == null || !test(n, n, m.tests)) {
                    return false;
                }
                break;

            // Walks up through the ancestors that pass, trying the later matchers from each one
            // until they succeed or no ancestor is left.
            case ANCESTOR:
                // For steps CURRENT p, ANCESTOR div, PARENT section on a p inside an inner div,
                // inside an outer div, inside a section: the inner div passes, but its parent is a
                // div, so the recursion fails. The loop then climbs to the outer div, whose parent
                // section passes, and the result is true.
                for (; ; ) {
                    n = n.getParentElement();
                    if (n == null) {
                        return false;
                    }
                    // The recursive call finishes the whole remaining chain, so this case ends
                    // only in a return and the outer loop never moves past it.
                    if (test(n, n, m.tests) && match(i + 1, n, e)) {
                        return true;
                    }
                }
            }
        }

        return true;
    }

    // All the tests must pass (possibly after negation).
    private boolean test(Element n, Node e, Test[] tests)
    {
        // Tests arrive in the order set by initialize, so plain tests run before negated ones, and
        // the first failing test ends the loop.
        for (Test t : tests) {
            boolean b = true;

            switch (t.type) {
            case ELEMENT_NAME_IS:
                Name name = n.getName();
                // Names are compared by identity first. An ANY_NAMESPACE test accepts any element
                // whose local part is equal, whatever its namespace.
                if (name != t.name) {
                    if (t.name.namespace == Namespace.ANY_NAMESPACE && name.localPart.equals(t.name.localPart)) {
                        b = true;
                        break;
                    } else {
                        b = false;
                    }
                }
                break;
            case ELEMENT_NAMESPACE_IS:
                name = n.getName();
                // Only the namespaces are compared, by identity; the local part is ignored.
                if (name.namespace != t.name.namespace) {
                    b = false;
                }
                break;
            case HAS_ATTRIBUTE:
                // The exact-name lookup, which may return a document-type default, is tried first.
                // The local-part scan runs only for ANY_NAMESPACE tests and looks only at
                // attributes present on the element, never at defaults.
                if (getAttribute(n, t.name) == null) {
                    if (t.name.namespace == Namespace.ANY_NAMESPACE) { 
                        String localPart = t.name.localPart;

                        boolean matches = false;
                        Iterator<Attribute> it = n.getAttributes();
                        while (it.hasNext()) {
                            Attribute a = it.next();
                            if (a.name.localPart.equals(localPart)) {
                                matches = true;
                                break;
                            }
                        }
                        
                        if (matches) {
                            b = true;
                            break;
                        }
                    }
                    
                    b = false;
                }
                break;
            case ATTRIBUTE_EQUALS: {
                // A non-null value from the exact-name lookup decides the result on its own. The
                // local-part scan runs only when that lookup gives null.
                String s = getAttribute(n, t.name);
                if (s != null) {
                    b = s.equals(t.value);
                } else {
                    if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                        String localPart = t.name.localPart;
                        boolean matches = false;
                        Iterator<Attribute> it = n.getAttributes();
                        while (it.hasNext()) {
                            Attribute a = it.next();
                            if (a.name.localPart.equals(localPart) && a.value.equals(t.value)) {
                                matches = true;
                                break;
                            }
                        }
                        
                        if (matches) {
                            b = true;
                            break;
                        }
                    }

                    b = false;
                }
                break;
            }
            case ATTRIBUTE_CONTAINS: {
                String s = getAttribute(n, t.name);
                if (s != null) {
                    // The attribute value passes when value appears in it as a whole word bounded
                    // by XML whitespace or by the ends of the string; see containsWord.
                    b = containsWord(s, t.value);
                } else {
                    if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                        String localPart = t.name.localPart;
                        boolean matches = false;
                        Iterator<Attribute> it = n.getAttributes();
                        while (it.hasNext()) {
                            Attribute a = it.next();
                            if (a.name.localPart.equals(localPart) && containsWord(a.value, t.value)) {
                                matches = true;
                                break;
                            }
                        }
                        
                        if (matches) {
                            b = true;
                            break;
                        }
                    }

                    b = false;
                }
                break;
            }
            case ATTRIBUTE_DASH_MATCH: {
                String s = getAttribute(n, t.name);
                if (s != null) {
                    // The attribute value passes when it is exactly value or begins with value
                    // followed by '-'; see containsField.
                    b = containsField(s, t.value);
                } else {
                    if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                        String localPart = t.name.localPart;
                        boolean matches = false;
                        Iterator<Attribute> it = n.getAttributes();
                        while (it.hasNext()) {
                            Attribute a = it.next();
                            if (a.name.localPart.equals(localPart) && containsField(a.value, t.value)) {
                                matches = true;
                                break;
                            }
                        }
                        
                        if (matches) {
                            b = true;
                            break;
                        }
                    }

                    b = false;
                }
                break;
            }
                
            // The starts-with, ends-with and substring variants use the same two-stage lookup as
            // ATTRIBUTE_EQUALS and differ only in the string comparison.
            case ATTRIBUTE_STARTS_WITH: {
                String s = getAttribute(n, t.name);
                if (s != null) {
                    b = s.startsWith(t.value);
                } else {
                    if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                        String localPart = t.name.localPart;
                        boolean matches = false;
                        Iterator<Attribute> it = n.getAttributes();
                        while (it.hasNext()) {
                            Attribute a = it.next();
                            if (a.name.localPart.equals(localPart) && a.value.startsWith(t.value)) {
                                matches = true;
                                break;
                            }
                        }
                        
                        if (matches) {
                            b = true;
                            break;
                        }
                    }

                    b = false;
                }
                break;
            }
            case ATTRIBUTE_ENDS_WITH: {
                String s = getAttribute(n, t.name);
                if (s != null) {
                    b = s.endsWith(t.value);
                } else {
                    if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                        String localPart = t.name.localPart;
                        boolean matches = false;
                        Iterator<Attribute> it = n.getAttributes();
                        while (it.hasNext()) {
                            Attribute a = it.next();
                            if (a.name.localPart.equals(localPart) && a.value.endsWith(t.value)) {
                                matches = true;
                                break;
                            }
                        }
                        
                        if (matches) {
                            b = true;
                            break;
                        }
                    }

                    b = false;
                }
                break;
            }
            case ATTRIBUTE_HAS_SUBSTRING: {
                String s = getAttribute(n, t.name);
                if (s != null) {
                    b = s.indexOf(t.value) >= 0;
                } else {
                    if (t.name.namespace == Namespace.ANY_NAMESPACE) {
                        String localPart = t.name.localPart;
                        boolean matches = false;
                        Iterator<Attribute> it = n.getAttributes();
                        while (it.hasNext()) {
                            Attribute a = it.next();
                            if (a.name.localPart.equals(localPart) && a.value.indexOf(t.value) >= 0) {
                                matches = true;
                                break;
                            }
                        }
                        
                        if (matches) {
                            b = true;
                            break;
                        }
                    }

                    b = false;
                }
                break;
            }
            case LANGUAGE_IS: {
                // The language value found is trimmed and compared case-insensitively with t.value
                // over t.value's length. For value en and a lang of " EN-ca ", the trimmed "EN-ca"
                // matches on its first two characters, so b is true. A lang shorter than value
                // fails.
                String lang = AttributeUtil.lookupAttribute(n, LANG_ATTR_NAMES, null);
                b = lang != null && lang.trim().regionMatches(true, 0, t.value, 0, t.value.length());
                break;
            }
            case HAS_PROPERTY:
                // Property tests read e, not n, so on a CURRENT step they can see the node passed
                // to match rather than the element.
                b = e.hasProperty(t.name);
                break;
            case PROPERTY_EQUALS: {
                Object property = e.getProperty(t.name);
                // The property is compared through its toString form; a missing (null) property
                // fails before toString is called.
                b = property != null && t.value.equals(property.toString());                
                break;
            }
                
            case PROPERTY_STARTS_WITH: {
                Object property = e.getProperty(t.name);
                b = property != null && property.toString().startsWith(t.value);                
                break;
            }
            case PROPERTY_ENDS_WITH: {
                Object property = e.getProperty(t.name);
                b = property != null && property.toString().endsWith(t.value);                
                break;
            }
            case PROPERTY_HAS_SUBSTRING: {
                Object property = e.getProperty(t.name);
                b = property != null && property.toString().indexOf(t.value) >= 0;                
                break;
            }
            case CONTAINS_PI:
                b = false;
                // Only direct children are scanned. The labelled break stops at the first child
                // processing instruction whose target equals one of the String args.
                piLoop:
                	for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling()) {
                	    if (k.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                	        ProcessingInstruction pi = (ProcessingInstruction) k;

                	        String target = pi.getTarget();
                	        for (Object obj : t.args) {
                	            if (target.equals(obj)) {
                	                b = true;
                	                break piLoop;
                	            }
                	        }
                	    }
                	}
                	break;
            case CONTAINS_ELEMENT:
                b = false;
                // Only direct child elements are checked, each against every Name in args using
                // nameMatches, so ANY_NAMESPACE args match on local part alone.
                elementLoop:
                	for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling()) {
                	    if (k.getType() == Node.Type.ELEMENT) {
                	        Element kid = (Element) k;
                	        Name kidName = kid.getName();
                	        
                	        for (Object obj : t.args) {
                	            if (nameMatches(kidName, (Name) obj)) {
                	                b = true;
                	                break elementLoop;
                	            }
                	        }
                	    }
                	}
                	break;
            case IS_FIRST_CHILD:
                // Only preceding sibling elements count; text or other nodes before the element do
                // not stop it from being first.
                b = n.getPreviousElement() == null;
                break;
            case IS_LAST_CHILD:
                b = n.getNextElement() == null;
                break;
            case IS_FIRST_OF_TYPE: {
                Name myName = n.getName();
                b = true;
                // Walks the previous siblings and fails on the first element with an identical
                // Name object; elements with other names in between do not matter.
                Node k = n.getPreviousSibling();
                while (k != null) {
                    if (k instanceof Element) {
                        Element elem = (Element) k;
                        if (elem.getName() == myName) {
                            b = false;
                            break;
                        }
                    }
                    
                    k = k.getPreviousSibling();
                }
                break;
            }
            case IS_LAST_OF_TYPE: {
                Name myName = n.getName();
                b = true;
                // Mirrors IS_FIRST_OF_TYPE, walking the following siblings instead.
                Node k = n.getNextSibling();
                while (k != null) {
                    if (k instanceof Element) {
                        Element elem = (Element) k;
                        if (elem.getName() == myName) {
                            b = false;
                            break;
                        }
                    }
                    
                    k = k.getNextSibling();
                }
                break;
            }
            case IS_ROOT:
                b = n.getParentElement() == null;
                break;
            // Element has no child element.
            // Text is considered to be no node at all when it has no characters.
            case IS_EMPTY: {
                // Children of any type other than element and text do not make the element
                // non-empty. Whitespace-only text does, because only zero-length text is skipped.
                boolean empty = true;
                noChild:
                for (Node k = n.getFirstChild(); k != null; ) {
                    switch (k.getType()) {
                    case ELEMENT:
                        empty = false;
                        break noChild;

                    case TEXT:
                        if (((Text) k).getTextLength() > 0) {
                            empty = false;
                            break noChild;
                        }
                        break;
                    }

                    k = k.getNextSibling();
                }
                b = empty;
                break;
            }
            }

            // Negation is applied after the case has computed b, so a negated test passes exactly
            // when its condition fails.
            if (t.negated) {
                b = !b;
            }

            if (!b) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Applies the same rule as ELEMENT_NAME_IS: the Names must be identical, or the pattern must
     * be ANY_NAMESPACE with an equal local part.
     */
    private static boolean nameMatches(Name kidName, Name name)
    {
        if (kidName == name) {
            return true;
        }

        if (name.namespace == Namespace.ANY_NAMESPACE && kidName.localPart.equals(name.localPart)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the element's own attribute value. If defaults are wanted and the attribute is
     * absent, it follows the document, then its DocumentType property, then the element's
     * ElementType, then the declared default, and formats that default for this element. It
     * returns null as soon as any link in that chain is missing.
     */
    private String getAttribute(Element n, Name name)
    {
        String s = n.getAttribute(name);
        if (!ignoreDefaultAttributeValues && s == null) {
        	Document doc = n.getDocument();
   			if (doc == null) {
   			    return null;
   			}
   			
   			DocumentType dt = (DocumentType) doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
   			if (dt == null) {
   			    return null;
   			}
   			
   			ElementType et = dt.getElementType(n);
   			if (et == null) {
   			    return null;
   			}
   			
   			Data data = et.getAttributeDefaultValue(name);
   			if (data == null) {
   			    return null;
   			}
   			
   			return data.formatData(n);
        }
        
        return s;
    }

    /**
     * Names passed to AttributeUtil.lookupAttribute for LANGUAGE_IS, with Name.XML_LANG listed
     * before Name.LANG.
     */
    public static final Name[] LANG_ATTR_NAMES = new Name[] {
    	Name.XML_LANG, 
    	Name.LANG
    };
 
    /**
     * Checks each occurrence of value for a word boundary on both sides. For "foobar bar" and
     * value bar, the first hit at 3 follows 'o' and is rejected; the next search from 4 finds 7,
     * which follows a space and ends the string, so the result is true.
     */
    private static boolean containsWord(String doc_attr, String value)
    {
        int n = doc_attr.indexOf(value);
        if (n < 0) {
            return false; // RARE
        }
        String value_attr = doc_attr;

        for (;;) {
            // A match at index 0 has nothing before it, so it counts as left-bounded; otherwise
            // the preceding character must be XML whitespace.
            int left = (n == 0) ? 1 : 0;
            if (n > 0) {
                int c = value_attr.charAt(n - 1);
                if (XMLText.isXMLSpace((char)c)) {
                    left = 1;
                }
            }

            if (left == 1) {
                int right = 0;
                int p = n + value.length();
                if (p == value_attr.length()) {
                    right = 1;
                } else {
                    int c = value_attr.charAt(p);
                    if (XMLText.isXMLSpace((char)c)) {
                        right = 1;
                    }
                }

                if (right == 1) {
                    return true;
                }
            }

            // Try the next occurrence.
            n = value_attr.indexOf(value, n + 1);
            if (n < 0) {
                return false;
            }
        }
    }

    /**
     * Checks only the first occurrence. For "en-US" and value en, the match at 0 is followed by
     * '-', so the result is true; for "fr-en", the first match is at 3, so the result is false.
     */
    private static final boolean containsField(String doc_attr, String value) 
    {
        int n = doc_attr.indexOf(value);
        if (n < 0) {
            return false;
        }

        // Only a match at index 0 can pass, and it passes when value is the whole attribute or is
        // followed by '-'.
        if (n == 0) {
            int end = value.length();
            if (end == doc_attr.length() || doc_attr.charAt(end) == '-') {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares matchers position by position. Because the constructor sorted each matcher's tests,
     * the same tests given in a different order are lined up before this comparison. Names are
     * compared by identity, values with equals, and args with Arrays.equals.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof Selector)) {
            return false;
        }

        Selector sel = (Selector)obj;

        int len = matchers.length;
        if (sel.matchers.length != len) {
            return false;
        }
        
        if (sel.pseudoElement != this.pseudoElement) {
        	return false;
        }
        
        // A null-safe equality check on the pseudo-element parameter: both must be null, or this
        // one's equals must accept the other's.
        if (this.pseudoElementParameter == null && sel.pseudoElementParameter != null 
        	|| this.pseudoElementParameter != null && !this.pseudoElementParameter.equals(sel.pseudoElementParameter)) { 
        	return false;
        }

        for (int i = 0; i < len; ++i) {
            Matcher m1 = matchers[i], m2 = sel.matchers[i];
            if (m2.subject != m1.subject) {
                return false;
            }

            int testCount = m1.tests.length;
            if (m2.tests.length != testCount) {
                return false;
            }
            
            for (int j = 0; j < testCount; ++j) {
                Test t1 = m1.tests[j], t2 = m2.tests[j];
                // Any difference in type, negation, Name identity, value or args makes the
                // selectors unequal.
                if (t1.type != t2.type || t1.negated != t2.negated || t1.name != t2.name ||
                    (t1.value == null && t2.value != null) ||
                    (t1.value != null && !t1.value.equals(t2.value)) ||
                    !Arrays.equals(t1.args, t2.args)) {
                    return false;
                }
                }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
    	// Equal selectors have the same test types, names and pseudo-element, so they share the
    	// same specificity and this sum, which keeps hashCode consistent with equals. For example,
    	// AFTER (ordinal 1) with specificity 513 gives 134217728 + 513 = 134218241.
    	int h = specificity;
    	if (pseudoElement != null) {
    		 h += pseudoElement.ordinal() * 512 * 512 * 512;
    	}
    	
    	return h;
    }

    /**
     * Orders plain tests before negated ones, then by TestType declaration order, then by each
     * type's own fields. Types that carry no fields compare equal.
     */
    public static final class TestCompare implements Comparator<Test>
    {
        @Override
        public int compare(Test test1, Test test2)
        {
            if (test1.negated == test2.negated) {
                if (test1.type == test2.type) {
                    switch (test1.type) {
                    case ELEMENT_NAME_IS:
                    case ELEMENT_NAMESPACE_IS:
                    case HAS_ATTRIBUTE:
                    // These types carry only a name, so Name.compareTo alone decides their order.
                    return test1.name.compareTo(test2.name);

                    case ATTRIBUTE_EQUALS:
                    case ATTRIBUTE_CONTAINS:
                    case ATTRIBUTE_DASH_MATCH:
                    case ATTRIBUTE_STARTS_WITH:
                    case ATTRIBUTE_ENDS_WITH:
                    case ATTRIBUTE_HAS_SUBSTRING:                        
                    {
                        int c = test1.name.compareTo(test2.name);
                        // Ties on name fall back to comparing the values as strings.
                        return (c == 0) ? test1.value.compareTo(test2.value) : c;
                    }
                    
                    case LANGUAGE_IS:
                    return test1.value.compareTo(test2.value);
                    
                    case HAS_PROPERTY:
                    return test1.name.compareTo(test2.name);
                    
                    case PROPERTY_EQUALS:
                    case PROPERTY_STARTS_WITH:
                    case PROPERTY_ENDS_WITH:                        
                    case PROPERTY_HAS_SUBSTRING:                        
                    {
                        int c = test1.name.compareTo(test2.name);
                        return (c == 0) ? test1.value.compareTo(test2.value) : c;
                    }
                    
                    case CONTAINS_PI: {
                        int c = 0;
                        
                	    // Shorter arg lists sort first. Lists of equal length are compared element
                	    // by element until one differs, with each arg cast to String.
                	    int len = test1.args.length;
                	    c = len - test2.args.length;
                	    for (int i = 0; c == 0 && i != len; i++) {
                	        c = ((String) test1.args[i]).compareTo((String) test2.args[i]);
                	    }
                	    
                	    return c;
                    }
                    case CONTAINS_ELEMENT: {
                        int c = 0;
                        
                	    int len = test1.args.length;
                	    c = len - test2.args.length;
                	    for (int i = 0; c == 0 && i != len; i++) {
                	        // Same length-then-elements order as CONTAINS_PI, but each arg is cast
                	        // to Name and compared with Name.compareTo.
                	        c = ((Name) test1.args[i]).compareTo((Name) test2.args[i]);
                	    }
                	    
                	    return c;
                    }

                    default:
                    // The others do not take args.
                    return 0;
                }
            } else {
                return test1.type.compareTo(test2.type);
                }
            } else {
                // Returns 1 when only test1 is negated, which puts negated tests after all plain
                // ones.
                return test1.negated ? 1 : -1;
            }
        }
    }

    /**
     * The single comparator instance that initialize uses to sort every matcher's tests.
     */
    public static final TestCompare testCompare = new TestCompare();

}
