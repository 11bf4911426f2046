/*
 * Represents a parsed stylesheet selector as a chain of matchers and decides whether a document
 * element satisfies it. Each Matcher says which element to test relative to the one the previous
 * step accepted (the same element, its parent, its previous element, or any ancestor), together
 * with tests that must all pass there. The constructor sorts every matcher's tests with
 * TestCompare and then computes a specificity number. Sorting lets equals compare tests position
 * by position, and hashCode reuses the specificity. match walks the matchers from the first,
 * moving through the tree and backtracking over ancestors, while the static test method evaluates
 * each test kind against one element.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.StringTokenizer;

public final class Selector
{
    /**
     * One step of the selector: subject is one of the SUBJECT_ constants and picks the element the
     * tests apply to, relative to the element accepted by the previous step; every entry in tests
     * must pass for the step to succeed.
     */
    public static class Matcher {
	public int subject;
	public Test[] tests;
    }

    /**
     * A single condition whose type, one of the TEST_ constants, decides which of name, key and
     * value are read: name holds the element, namespace or attribute name, key the property key,
     * and value the string compared against.
     */
    public static class Test {
	public int type;
	public Name name;
	public String key;
	public String value;
    }

    public static final int SUBJECT_CURRENT = 0;
    public static final int SUBJECT_PARENT = 1;
    public static final int SUBJECT_PREDECESSOR = 2;
    public static final int SUBJECT_ANCESTOR = 3;

    public static final int TEST_ELEMENT_NAME_IS = 0;
    public static final int TEST_ELEMENT_NAMESPACE_IS = 1;
    public static final int TEST_IS_FIRST_CHILD = 2; // :first-child
    public static final int TEST_HAS_ATTRIBUTE = 3;
    public static final int TEST_ATTRIBUTE_EQUALS = 4;
    public static final int TEST_ATTRIBUTE_CONTAINS = 5;
    public static final int TEST_ATTRIBUTE_DASH_MATCH = 6;
    public static final int TEST_LANGUAGE_IS = 7; // :lang(value)
    public static final int TEST_IS_LAST_CHILD = 8; // :last-child
    public static final int TEST_IS_FIRST_OF_TYPE = 9; // :first-of-type
    public static final int TEST_IS_LAST_OF_TYPE = 10; // :last-of-type
    public static final int TEST_HAS_PROPERTY = 11; // :has(key)
    public static final int TEST_PROPERTY_EQUALS = 12; // :has(key="value")
    public static final int TEST_IS_READ_ONLY = 13;
    public static final int TEST_ATTRIBUTE_STARTS_WITH = 14; // [attr^=value]
    public static final int TEST_ATTRIBUTE_ENDS_WITH = 15; // [attr$=value]
    public static final int TEST_ATTRIBUTE_HAS_SUBSTRING = 16; // [attr*=value]
    public static final int TEST_CONTAINS_PI = 17; // :contains-pi(value)
    public static final int TEST_CONTAINS_ELEMENT = 18; // :contains(value)

    /**
     * Orders tests first by type, so element-name tests (type 0) come first in each sorted array,
     * then by the operand fields that type uses; tests with no operands compare equal. Subtracting
     * types cannot overflow for the defined types, which lie between 0 and 18.
     */
    public static class TestCompare implements Comparator {
	public int compare(Object o1, Object o2)
	{
	    Test t1 = (Test) o1;
	    Test t2 = (Test) o2;

	    if (t1.type == t2.type) {	
		switch (t1.type) {
		case TEST_ELEMENT_NAME_IS:
		case TEST_ELEMENT_NAMESPACE_IS:
		case TEST_HAS_ATTRIBUTE:
		case TEST_CONTAINS_ELEMENT:
		    return t1.name.compareTo(t2.name);

		case TEST_ATTRIBUTE_EQUALS:
		case TEST_ATTRIBUTE_CONTAINS:
		case TEST_ATTRIBUTE_DASH_MATCH:
		case TEST_ATTRIBUTE_STARTS_WITH:
		case TEST_ATTRIBUTE_ENDS_WITH:
		case TEST_ATTRIBUTE_HAS_SUBSTRING:
		{
		    // Attribute value tests sort by attribute name, then by value, so [a=x] precedes [a=y]
		    // and both precede [b=x].
		    int n = t1.name.compareTo(t2.name);
		    if (n == 0) {
			n = t1.value.compareTo(t2.value);
		    }

		    return n;
		}

		case TEST_LANGUAGE_IS:
		    return t1.value.compareTo(t2.value);

		case TEST_HAS_PROPERTY: // i.e., uses t1.key
		    return t1.key.compareTo(t2.key);

		case TEST_PROPERTY_EQUALS: // i.e., uses t1.key and t1.value
		{ 
		    int n = t1.key.compareTo(t2.key);
		    if (n == 0) {
			n = t1.value.compareTo(t2.value);
		    }

		    return n;
		}

		case TEST_CONTAINS_PI:
		    return t1.value.compareTo(t2.value);

		case TEST_IS_FIRST_CHILD:
		case TEST_IS_LAST_CHILD:
		case TEST_IS_FIRST_OF_TYPE:
		case TEST_IS_LAST_OF_TYPE:
		case TEST_IS_READ_ONLY:
		// These tests carry no operand, so two of the same type are interchangeable; types without
		// a case also land here.
		default:
		    return 0;
		}
	    } else {
		return t1.type - t2.type;
	    }
	}
    }

    /**
     * The comparator holds no state, so this one instance serves every Selector.
     */
    public static TestCompare testCompare = new TestCompare();

    public static final int PSEUDO_ELEMENT_NONE = 0;
    public static final int PSEUDO_ELEMENT_BEFORE = 1;
    public static final int PSEUDO_ELEMENT_AFTER = 2;
    public static final int PSEUDO_ELEMENT_COMMENT = 3;
    public static final int PSEUDO_ELEMENT_PI = 4; // processing-instruction(target)
    public static final int PSEUDO_ELEMENT_ATTRIBUTE = 5; // attribute(name)

    /**
     * A test name whose namespace is this wildcard makes the element-name, attribute and
     * child-element tests compare local parts only.
     */
    public static final Namespace ANY_NAMESPACE = Namespace.get("*");
    public static final Name CLASS = Name.get("class");
    public static final Name ID = Name.get("id");

    /**
     * Matchers in evaluation order; the first is applied to the element passed to match.
     */
    private Matcher[] matchers;
    private int pseudoElement;
    private Object pseudoElementParameter; // can be null.
    /**
     * Set by computeSpecificity in the constructor; -1 can only be seen before that call.
     */
    private int specificity = -1;

    public Selector(Matcher[] matchers, int pseudoElement, 
		    Object pseudoElementParameter)
    {
	this.matchers = matchers;
	this.pseudoElement = pseudoElement;
	this.pseudoElementParameter = pseudoElementParameter;

	// Sorting must come first: equals compares tests index by index, so selectors listing the same
	// tests in different orders become equal only after it. The arrays are sorted in place, so the
	// caller's Matcher objects are rearranged too.
	sortTests();
	computeSpecificity();
    }

    private void sortTests()
    {
	for (int i = 0; i < matchers.length; i++) {
	    Arrays.sort(matchers[i].tests, testCompare);
	}
    }

    private void computeSpecificity()
    {
        // a: number of tests on the "id" attribute value.
        // b: number of other tests, namespace tests excepted.
        // c: number of type tests (i.e., element name tests).
	//
	// all counts are summed across all 'matchers'. 
        // specificity is a*512*512 + b*512 + c.

	int a = 0, b = 0, c = 0;
        // Example: a name test, a class equality test and an id equality test give a=1, b=1, c=1,
        // so 262144 + 512 + 1 = 262657. Namespace tests have no case in the switch and add
        // nothing.
        for (int i = 0; i < matchers.length; i++) {
	    Matcher matcher = matchers[i];
	    int n = matcher.tests.length;
	    for (int j = 0; j < n; j++) {
		Test test = matcher.tests[j];

		switch (test.type) {
		case TEST_ELEMENT_NAME_IS:
		    ++c;
		    break;

		case TEST_HAS_ATTRIBUTE:
		case TEST_ATTRIBUTE_CONTAINS:
		case TEST_ATTRIBUTE_DASH_MATCH:
		case TEST_LANGUAGE_IS:
		case TEST_IS_FIRST_CHILD:
		case TEST_IS_LAST_CHILD:
		case TEST_IS_FIRST_OF_TYPE:
		case TEST_IS_LAST_OF_TYPE:
		case TEST_HAS_PROPERTY:
		case TEST_PROPERTY_EQUALS:
		case TEST_IS_READ_ONLY:
		case TEST_ATTRIBUTE_STARTS_WITH:
		case TEST_ATTRIBUTE_ENDS_WITH:
		case TEST_ATTRIBUTE_HAS_SUBSTRING:
		case TEST_CONTAINS_PI:
		case TEST_CONTAINS_ELEMENT:
		    ++b;
		    break;

		case TEST_ATTRIBUTE_EQUALS:
		    // Compared by reference, so only an equality test whose name is the very ID object
		    // counts towards a; a bare presence test on id counts towards b.
		    if (test.name == ID) {
			++a;
		    } else {
			++b;
		    }
		    break;
		}
	    }
        }

	this.specificity = a*512*512 + b*512 + c;
    }

    public Matcher[] getMatchers()
    {
	// Returns the internal array with its tests already sorted, so changes made through it reach
	// this selector without recomputing specificity.
	return this.matchers;
    }

    public int getPseudoElement()
    {
        return this.pseudoElement;
    }

    public Object getPseudoElementParameter()
    {
        return this.pseudoElementParameter;
    }

    public int getSpecificity()
    {
        return this.specificity;
    }

    public boolean match(/*in*/ Element element)
    {
	// Starts from the first matcher, with the element itself as the current element.
	return match(0, element);
    }

    /**
     * Applies matchers from start onward, each moving e relative to the element the previous
     * matcher accepted; any failing step returns false, and running out of matchers means success.
     * Example: [CURRENT name=li, PARENT name=ul] accepts an li whose parent element is a ul.
     */
    private boolean match(int start, /*in*/ Element element)
    {
	Element e = element;

	for (int i = start; i < matchers.length; i++) {
	    Matcher matcher = matchers[i];
	    switch (matcher.subject) {
	    case SUBJECT_CURRENT:
		if (!test(e, matcher.tests)) {
		    return false;
		}
		break;

	    case SUBJECT_PARENT:
		e = e.getParentElement();
		// A root element has no parent element, so a PARENT step there fails the whole selector.
		if (e == null || !test(e, matcher.tests)) {
		    return false;
		}
		break;

	    case SUBJECT_PREDECESSOR:
		e = e.getPreviousElement();
		if (e == null || !test(e, matcher.tests)) {
		    return false;
		}
		break;

	    // Ancestor matching tries each ancestor that passes in turn, until the later matchers
	    // succeed from one of them or no ancestor is left.
	    case SUBJECT_ANCESTOR:
		// Every exit from this loop is a return, so the matchers after this one are handled only
		// by the recursive call, never by the outer for loop.
		while (true) {
		    e = e.getParentElement();
		    if (e == null) {
			return false;
		    }
		    if (test(e, matcher.tests) && match(i + 1, e)) {
			return true;
		    }
		}
	    }
	}

	return true;
    }

    /**
     * Returns true only when every test passes on this one element; an empty array passes.
     * Attribute tests first look up the exact name: if that attribute exists its value alone
     * decides, otherwise a wildcard-namespace name falls back to scanning all attributes by local
     * part.
     */
    private static final boolean test(/*in*/ Element element, /*in*/ Test[] tests)
    {
	for (Test test : tests) {
	    switch (test.type) {
	    case TEST_ELEMENT_NAME_IS: {
		Name name = element.getName();
		// Names are compared by reference here and in the other name tests; a wildcard-namespace
		// test name also accepts any element with the same local part.
		if (name != test.name &&
		    !(test.name.getNamespace() == ANY_NAMESPACE && 
		      name.getLocalPart().equals(test.name.getLocalPart()))) {
		    return false;
		}
		break;
	    }

	    case TEST_ELEMENT_NAMESPACE_IS:
		if (element.getName().getNamespace() != test.name.getNamespace()) {
		    return false;
		}
		break;

	    case TEST_IS_FIRST_CHILD:
		// Passes only when getPreviousElement finds nothing before this element.
		if (element.getPreviousElement() != null) {
		    return false;
		}
		break;

	    case TEST_HAS_ATTRIBUTE:
		if (element.getAttribute(test.name) != null) {
		    break;
		}

		if (test.name.getNamespace() == ANY_NAMESPACE) {
		    String localPart = test.name.getLocalPart();
		    boolean found = false;

		    Enumeration en = element.getAttributes();
		    while (en.hasMoreElements()) {
			Attribute attr = (Attribute) en.nextElement();
			if (attr.name.getLocalPart().equals(localPart)) {
			    found = true;
			    break;
			}
		    }

		    if (found) {
			break;
		    }
		}

		return false;

	    case TEST_ATTRIBUTE_EQUALS: {
		String value = element.getAttribute(test.name);
		// A present attribute with a different value fails at once, without the wildcard scan
		// below.
		if (value != null) {
		    if (value.equals(test.value)) {
			break;
		    } else {
			return false;
		    }
		}

		if (test.name.getNamespace() == ANY_NAMESPACE) {
		    String localPart = test.name.getLocalPart();
		    boolean found = false;

		    Enumeration en = element.getAttributes();
		    while (en.hasMoreElements()) {
			Attribute attr = (Attribute) en.nextElement();
			if (attr.name.getLocalPart().equals(localPart) &&
			    attr.value.equals(test.value)) {
			    found = true;
			    break;
			}
		    }

		    if (found) {
			break;
		    }
		}

		return false;
	    }

	    case TEST_ATTRIBUTE_CONTAINS: {
		String value = element.getAttribute(test.name);
		if (value != null) {
		    if (containsWord(value, test.value)) {
			break;
		    } else {
			return false;
		    }
		}

		if (test.name.getNamespace() == ANY_NAMESPACE) {
		    String localPart = test.name.getLocalPart();
		    boolean found = false;

		    Enumeration en = element.getAttributes();
		    while (en.hasMoreElements()) {
			Attribute attr = (Attribute) en.nextElement();
			if (attr.name.getLocalPart().equals(localPart) &&
			    containsWord(attr.value, test.value)) {
			    found = true;
			    break;
			}
		    }

		    if (found) {
			break;
		    }
		}

		return false;
	    }

	    case TEST_ATTRIBUTE_DASH_MATCH: {
		String value = element.getAttribute(test.name);
		if (value != null) {
		    if (containsField(value, test.value)) {
			break;
		    } else {
			return false;
		    }
		}

		if (test.name.getNamespace() == ANY_NAMESPACE) {
		    String localPart = test.name.getLocalPart();
		    boolean found = false;

		    Enumeration en = element.getAttributes();
		    while (en.hasMoreElements()) {
			Attribute attr = (Attribute) en.nextElement();
			if (attr.name.getLocalPart().equals(localPart) &&
			    containsField(attr.value, test.value)) {
			    found = true;
			    break;
			}
		    }

		    if (found) {
			break;
		    }
		}

		return false;
	    }

	    case TEST_LANGUAGE_IS: {
		// The trimmed value must equal the test value exactly, so a value of 'en-US' does not pass
		// a test for 'en'.
		String value = element.lookupAttribute(Name.XML_LANG, null);
		if (value == null || !value.trim().equals(test.value)) {
		    return false;
		}
		break;
	    }

	    case TEST_IS_LAST_CHILD:
		if (element.getNextElement() != null) {
		    return false;
		}
		break;

	    case TEST_IS_FIRST_OF_TYPE: {
		Name name = element.getName();
		// Walks every preceding sibling, skipping non-element nodes, and fails on the first
		// element with the same Name object; elements whose names differ only in namespace do not
		// count.
		Node prev = element.getPreviousSibling();

		while (prev != null) {
		    if (prev instanceof Element && 
			((Element) prev).getName() == name) {
			return false;
		    }

		    prev = prev.getPreviousSibling();
		}
		break;
	    }
		
	    case TEST_IS_LAST_OF_TYPE: {
		Name name = element.getName();
		// Mirror of the first-of-type walk, over the following siblings.
		Node next = element.getNextSibling();

		while (next != null) {
		    if (next instanceof Element && 
			((Element) next).getName() == name) {
			return false;
		    }

		    next = next.getNextSibling();
		}
		break;
	    }

	    case TEST_HAS_PROPERTY:
		if (!element.hasProperty(test.key)) {
		    return false;
		}
		break;

	    case TEST_PROPERTY_EQUALS: {
		// The value is compared through toString, so an Integer property of 3 passes a test value
		// of '3'; a null value fails.
		Object value = element.getProperty(test.key);
		if (value == null || !test.value.equals(value.toString())) {
		    return false;
		}

		break;
	    }

	    case TEST_IS_READ_ONLY:
		if (!element.isReadOnly()) {
		    return false;
		}
		break;

	    case TEST_ATTRIBUTE_STARTS_WITH: {
		String value = element.getAttribute(test.name);
		if (value != null) {
		    // An empty test value passes for any present attribute, since every string starts
		    // with, ends with and contains the empty string.
		    if (value.startsWith(test.value)) {
			break;
		    } else {
			return false;
		    }
		}

		if (test.name.getNamespace() == ANY_NAMESPACE) {
		    String localPart = test.name.getLocalPart();
		    boolean found = false;

		    Enumeration en = element.getAttributes();
		    while (en.hasMoreElements()) {
			Attribute attr = (Attribute) en.nextElement();
			if (attr.name.getLocalPart().equals(localPart) &&
			    attr.value.startsWith(test.value)) {
			    found = true;
			    break;
			}
		    }

		    if (found) {
			break;
		    }
		}

		return false;
	    }

	    case TEST_ATTRIBUTE_ENDS_WITH: {
		String value = element.getAttribute(test.name);
		if (value != null) {
		    if (value.endsWith(test.value)) {
			break;
		    } else {
			return false;
		    }
		}

		if (test.name.getNamespace() == ANY_NAMESPACE) {
		    String localPart = test.name.getLocalPart();
		    boolean found = false;

		    Enumeration en = element.getAttributes();
		    while (en.hasMoreElements()) {
			Attribute attr = (Attribute) en.nextElement();
			if (attr.name.getLocalPart().equals(localPart) &&
			    attr.value.endsWith(test.value)) {
			    found = true;
			    break;
			}
		    }

		    if (found) {
			break;
		    }
		}

		return false;
	    }

	    case TEST_ATTRIBUTE_HAS_SUBSTRING: {
		String value = element.getAttribute(test.name);
		if (value != null) {
		    if (value.indexOf(test.value) >= 0) {
			break;
		    } else {
			return false;
		    }
		}

		if (test.name.getNamespace() == ANY_NAMESPACE) {
		    String localPart = test.name.getLocalPart();
		    boolean found = false;

		    Enumeration en = element.getAttributes();
		    while (en.hasMoreElements()) {
			Attribute attr = (Attribute) en.nextElement();
			if (attr.name.getLocalPart().equals(localPart) &&
			    attr.value.indexOf(test.value) >= 0) {
			    found = true;
			    break;
			}
		    }

		    if (found) {
			break;
		    }
		}

		return false;
	    }

	    case TEST_CONTAINS_PI: {
		boolean found = false;

		// Only direct children are examined, not deeper descendants; one processing instruction
		// whose target equals the test value is enough.
		Node child = element.getFirstChild();
		while (child != null) {
		    if (child instanceof ProcessingInstruction &&
			((ProcessingInstruction) child).getTarget()
			.equals(test.value)) {
			found = true;
			break;
		    }

		    child = child.getNextSibling();
		}

		if (!found) {
		    return false;
		}

		break;
	    }

	    case TEST_CONTAINS_ELEMENT: {
		Name name = test.name;
		// Same name rule as the element-name test, applied to direct element children only.
		boolean anyNamespace = (name.getNamespace() == ANY_NAMESPACE);
		String localPart = name.getLocalPart();
		boolean found = false;

		Node child = element.getFirstChild();
		while (child != null) {
		    if (child instanceof Element) {
			Name n = ((Element) child).getName();
			if (n == name || 
			    (anyNamespace && localPart.equals(n.getLocalPart()))) {
			    found = true;
			    break;
			}
		    }

		    child = child.getNextSibling();
		}

		if (!found) {
		    return false;
		}

		break;
	    }
	    }
	}

	return true;
    }

    /**
     * Splits text on spaces, tabs, CR and LF and looks for a whole token equal to word; the
     * indexOf check rejects quickly when word does not occur at all. Example: 'note warning' with
     * word 'warn' passes indexOf, but neither token equals it, so the result is false.
     */
    private static final boolean containsWord(/*in*/ String text,
					      /*in*/ String word)
    {
	if (text.indexOf(word) < 0) {
	    return false;
	}

	StringTokenizer st = new StringTokenizer(text, " \n\r\t");
	while (st.hasMoreTokens()) {
	    if (st.nextToken().equals(word)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Splits text on '-' and passes when any piece equals field, not only the first. Example:
     * 'en-US' with 'en' gives pieces 'en' and 'US', so true; 'pen-US' with 'en' passes indexOf,
     * but no piece equals 'en', so false.
     */
    private static final boolean containsField(/*in*/ String text,
					       /*in*/ String field)
    {
	if (text.indexOf(field) < 0) {
	    return false;
	}

	String[] fields = StringUtil.split(text, '-');
	for (int i = 0; i < fields.length; i++) {
	    if (fields[i].equals(field)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Compares structure step by step, relying on both selectors' tests having been sorted by
     * their constructors; test names compare by reference, keys and values by equals, with null
     * equal only to null. Specificity is not compared, since it follows from the tests.
     */
    public boolean equals(/*in*/ Object obj)
    {
	if (obj != null && obj instanceof Selector) {
	    Selector other = (Selector) obj;
	    if (other.matchers.length != matchers.length ||
		other.pseudoElement != pseudoElement) {
		return false;
	    }

	    if (pseudoElementParameter == null && 
		other.pseudoElementParameter != null) {
		return false;
	    }
	    if (pseudoElementParameter != null &&
		!pseudoElementParameter.equals(other.pseudoElementParameter)) {
		return false;
	    }

	    for (int i = 0; i < matchers.length; i++) {
		Matcher m1 = matchers[i];
		Matcher m2 = other.matchers[i];

		if (m2.subject != m1.subject || 
		    m2.tests.length != m1.tests.length) {
		    return false;
		}

		for (int j = 0; j < m1.tests.length; j++) {
		    Test t1 = m1.tests[j];
		    Test t2 = m2.tests[j];

		    if (t2.type != t1.type || t2.name != t1.name ||
			(t1.key == null && t2.key != null) ||
			(t1.key != null && !t1.key.equals(t2.key)) ||
			(t1.value == null && t2.value != null) ||
			(t1.value != null && !t1.value.equals(t2.value))) {
			return false;
		    }
		}
	    }

	    return true;
	} else {
	    return false;
	}
    }

    public int hashCode()
    {
	// Equal selectors have the same pseudo-element and the same tests, hence the same specificity,
	// so this stays consistent with equals; selectors that differ only in test operands can share
	// a hash.
	return pseudoElement*512*512*512 + specificity;
    }
}
