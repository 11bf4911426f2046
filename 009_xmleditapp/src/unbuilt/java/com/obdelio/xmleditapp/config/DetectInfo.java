/*
 * Reads, evaluates and writes a detect rule, which is a tree of Test objects that decides from
 * seven document properties whether the rule applies. load walks the configuration element.
 * loadTest maps each child element's name to a Test subclass and calls its load, and And, Or and
 * Not call loadTest again on their children to build the tree. match passes the properties to the
 * root Test. Each leaf compares one property with its stored value, and each combinator folds over
 * its children. save writes a detect element under the document root, and each Test appends its
 * own element using the names loadTest recognizes.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;

/**
 * Loading and saving of detect configuration information.
 */
public final class DetectInfo extends Info {
    /**
     * Codes for the schemaType argument of match and the value of SchemaType; SchemaType.load maps
     * the texts "dtd", "schema" and "relaxng" to 1, 2 and 3, and empty text to 0.
     */
    public static final int SCHEMA_TYPE_NONE	= 0;
    public static final int SCHEMA_TYPE_DTD	= 1;
    public static final int SCHEMA_TYPE_SCHEMA	= 2;
    public static final int SCHEMA_TYPE_RELAXNG	= 3;

    /**
     * Root of the test tree; it is null after the no-argument constructor until load succeeds, and
     * match dereferences it, so match must not be called while it is null.
     */
    private Test test;

    /**
     * Base of every condition node: test receives all seven document properties and each leaf
     * reads only the one it checks; load fills the node from its configuration element and returns
     * false after adding an error to errors; save appends the node's element to out.
     */
    public static abstract class Test {
	public abstract boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType);

	public abstract boolean load(Element element, ArrayList errors);	    
	public abstract void save(NamespaceToPrefixes prefixes, Element out);
    }

    public static final class RootElementLocalName extends Test {
	private String value;

	public String getValue() {
	    return value;
	}

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    // Exact, case-sensitive comparison; value is non-null after a successful load, so a null
	    // argument just yields false.
	    return value.equals(rootElementLocalName);
	}

	public boolean load(Element element, ArrayList errors) {
	    String str = element.getText();
	    // The trimmed text must be an XML name per XMLUtil.isName; the assignment inside the
	    // condition makes str the trimmed form that is stored below.
	    if (str == null || !XMLUtil.isName(str = str.trim())) {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "rootElementLocalName");
		return false;
	    }

	    this.value = str;
	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element =
		new Element(Constants.ROOT_ELEMENT_LOCAL_NAME_ELEMENT);
	    out.appendChild(element);

	    element.appendChild(new Text(value));
	}
    }

    public static final class RootElementNamespace extends Test {
	private Namespace value;

	public Namespace getValue() {
	    return value;
	}

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    // Reference comparison, not equals: a match needs the caller to pass the very Namespace
	    // object held here, such as Namespace.NONE for an element in no namespace.
	    return value == rootElementNamespace;
	}

	public boolean load(Element element, ArrayList errors) {
	    String str = element.getText();
	    if (str == null) {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "rootElementNamespace");
		return false;
	    }

	    str = str.trim();
	    // Empty or all-whitespace text means no namespace and maps to Namespace.NONE; any other
	    // text is looked up through Namespace.get.
	    if (str.length() == 0)
		this.value = Namespace.NONE;
	    else
		this.value = Namespace.get(str);

	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element =
		new Element(Constants.ROOT_ELEMENT_NAMESPACE_ELEMENT);
	    out.appendChild(element);

	    // No namespace is written as an empty element marked xsi:nil="true" rather than as text.
	    if (value == Namespace.NONE) {
		element.putAttribute(Name.XSI_NIL, "true");
	    } else {
		element.appendChild(new Text(value.getURI()));
	    }
	}
    }

    public static final class SchemaType extends Test {
	private int value;

	public int getValue() {
	    return value;
	}

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    return value == schemaType;
	}

	public boolean load(Element element, ArrayList errors) {
	    String str = element.getText();
	    if (str == null) {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "schemaType");
		return false;
	    }

	    str = str.trim();
	    // The trimmed text chooses the code, e.g. " schema " becomes "schema" and then
	    // SCHEMA_TYPE_SCHEMA (2); empty text gives SCHEMA_TYPE_NONE, and any other word is an
	    // error.
	    if (str.length() == 0)
		this.value = SCHEMA_TYPE_NONE;
	    else if ("dtd".equals(str))
		this.value = SCHEMA_TYPE_DTD;
	    else if ("schema".equals(str))
		this.value = SCHEMA_TYPE_SCHEMA;
	    else if ("relaxng".equals(str))
		this.value = SCHEMA_TYPE_RELAXNG;
	    else {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "schemaType");
		return false;
	    }

	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element = new Element(Constants.SCHEMA_TYPE_ELEMENT);
	    out.appendChild(element);

	    String str;

	    // Inverse of the mapping in load; SCHEMA_TYPE_NONE or any other code falls to default,
	    // which marks the element xsi:nil and returns before any text is added.
	    switch (value) {
	    case SCHEMA_TYPE_DTD:
		str = "dtd";
		break;
	    case SCHEMA_TYPE_SCHEMA:
		str = "schema";
		break;
	    case SCHEMA_TYPE_RELAXNG:
		str = "relaxng";
		break;
	    default:
		element.putAttribute(Name.XSI_NIL, "true");
		return;
	    }

	    element.appendChild(new Text(str));
	}
    }

    public static final class DTDPublicId extends Test {
	private String value;
	/**
	 * When true, the configured value only needs to occur inside the document's public id; when
	 * false, the two must be equal.
	 */
	private boolean substring;

	public String getValue() {
	    return value;
	}

	public boolean isSubstring() {
	    return substring;
	}

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    // Substring mode uses indexOf, e.g. value "DTD Foo" matches "-//X//DTD Foo 1.0//EN"; a
	    // null public id fails both branches, since the substring branch checks for null and
	    // equals(null) is false.
	    return (substring && dtdPublicId != null &&
		    dtdPublicId.indexOf(value) >= 0) ||
		   (!substring && value.equals(dtdPublicId));
	}

	public boolean load(Element element, ArrayList errors) {
	    String str = element.getText();
	    // Whitespace is collapsed, not only trimmed, so runs of spaces or line breaks inside the
	    // id become single spaces before it is stored and compared; text that collapses to nothing
	    // is rejected.
	    if (str == null || (str = XMLUtil.collapseWhiteSpace(str)).length() == 0) {

		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "dtdPublicId");
		return false;
	    }

	    this.value = str;
	    // The substring attribute is optional and defaults to false.
	    this.substring = element.getBooleanAttribute(
		Constants.SUBSTRING_ATTRIBUTE, false);
	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element = new Element(Constants.DTD_PUBLIC_ID_ELEMENT);
	    out.appendChild(element);

	    // The attribute is written only when true, which matches the false default that load uses.
	    if (substring)
		element.putAttribute(Constants.SUBSTRING_ATTRIBUTE, "true");

	    element.appendChild(new Text(value));
	}
    }

    public static final class DTDSystemId extends Test {
	private String value;

	public String getValue() {
	    return value;
	}

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    return value.equals(dtdSystemId);
	}

	public boolean load(Element element, ArrayList errors) {
	    String str = element.getText();
	    // The text is trimmed, not collapsed, so inner whitespace is kept as written for the exact
	    // comparison in test; empty text is an error.
	    if (str == null || (str = str.trim()).length() == 0) {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "dtdSystemId");
		return false;
	    }

	    this.value = str;
	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element = new Element(Constants.DTD_SYSTEM_ID_ELEMENT);
	    out.appendChild(element);

	    element.appendChild(new Text(value));
	}
    }

    public static final class FileNameExtension extends Test {
	private String value;

	public String getValue() {
	    return value;
	}

	public boolean test(String rootElementLocalName,
	    Namespace rootElementNamespace, int schemaType,
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    return value.equals(fileNameExtension);
	}

	public boolean load(Element element, ArrayList errors) {
	    String str = element.getText();
	    // Leading and trailing whitespace is dropped before the exact, case-sensitive comparison
	    // in test; an empty extension is rejected.
	    if (str == null || (str = str.trim()).length() == 0) {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "fileNameExtension");
		return false;
	    }

	    this.value = str;
	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element =
		new Element(Constants.FILE_NAME_EXTENSION_ELEMENT);
	    out.appendChild(element);

	    element.appendChild(new Text(value));
	}
    }

    public static final class MimeType extends Test {
	private String value;

	public String getValue() {
	    return value;
	}

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    return value.equals(mimeType);
	}

	public boolean load(Element element, ArrayList errors) {
	    String str = element.getText();
	    if (str == null || (str = str.trim()).length() == 0) {

		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "mimeType");
		return false;
	    }

	    this.value = str;
	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element = new Element(Constants.MIME_TYPE_ELEMENT);
	    out.appendChild(element);

	    element.appendChild(new Text(value));
	}
    }

    public static final class And extends Test {
	private Test[] tests;

	public Test[] getTests() {
	    return tests;
        }

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    // Stops at the first child that fails, so later children are not evaluated; the result is
	    // true only when all children pass.
	    for (int i = 0; i < tests.length; ++i) {
		if (!tests[i].test(rootElementLocalName, rootElementNamespace,
		    schemaType, dtdPublicId, dtdSystemId, fileNameExtension,
		    mimeType)) {

		    return false;
		}
	    }

	    return true;
	}

	public boolean load(Element element, ArrayList errors) {
	    ArrayList list = new ArrayList();
	    // Text, comments and other non-element children are skipped; each element child becomes a
	    // test through loadTest, and the first one that fails aborts the whole load with its error
	    // already recorded.
	    for (Node lastNode, node = element.getFirstChild(); node != null;
		node = lastNode.getNextSibling()) {

		lastNode = node;

		if (!(node instanceof Element))
		    continue;
		Element child = (Element) node;

		Test test = loadTest(child, errors);
		if (test == null)
		    return false;

		list.add(test);
	    }

	    int size = list.size();
	    // An and element with no child tests is invalid, so an empty conjunction can never be
	    // loaded.
	    if (size == 0) {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "and");
		return false;
	    }
	    
	    this.tests = new Test[size];
	    list.toArray(tests);
	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element = new Element(Constants.AND_ELEMENT);
	    out.appendChild(element);

	    // Children are written in their loaded order, nested inside this element, so reloading
	    // rebuilds the same tree.
	    for (int i = 0; i < tests.length; ++i)
		tests[i].save(prefixes, element);
	}
    }

    public static final class Or extends Test {
	private Test[] tests;

	public Test[] getTests() {
	    return tests;
        }

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    // Returns true at the first child that passes and skips the rest; returns false when none
	    // pass.
	    for (int i = 0; i < tests.length; ++i) {
		if (tests[i].test(rootElementLocalName, rootElementNamespace,
		    schemaType, dtdPublicId, dtdSystemId, fileNameExtension,
		    mimeType)) {

		    return true;
		}
	    }

	    return false;
	}

	public boolean load(Element element, ArrayList errors) {
	    ArrayList list = new ArrayList();
	    for (Node lastNode, node = element.getFirstChild(); node != null;
		node = lastNode.getNextSibling()) {

		lastNode = node;

		if (!(node instanceof Element))
		    continue;
		Element child = (Element) node;

		Test test = loadTest(child, errors);
		if (test == null)
		    return false;

		list.add(test);
	    }

	    int size = list.size();
	    // As with And, at least one child test is required.
	    if (size == 0) {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "or");
		return false;
	    }
	    
	    this.tests = new Test[size];
	    list.toArray(tests);
	    return true;
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element = new Element(Constants.OR_ELEMENT);
	    out.appendChild(element);

	    for (int i = 0; i < tests.length; ++i)
		tests[i].save(prefixes, element);
	}
    }

    public static final class Not extends Test {
	private Test test;

	public Test getTest() {
	    return test;
        }

	public boolean test(String rootElementLocalName, 
	    Namespace rootElementNamespace, int schemaType, 
	    String dtdPublicId, String dtdSystemId, String fileNameExtension,
	    String mimeType) {

	    // Inverts the single wrapped test.
	    return !test.test(rootElementLocalName, rootElementNamespace,
		schemaType, dtdPublicId, dtdSystemId, fileNameExtension,
		mimeType);
	}

	public boolean load(Element element, ArrayList errors) {
	    // Only the element returned by getChildElement(0) is loaded; having no child element is an
	    // error.
	    Element child = element.getChildElement(0);
	    if (child == null) {
		LoadError.add(errors, element, // invalidElement
		    "invalidElement", "not");
		return false;
	    }

	    this.test = loadTest(child, errors);
	    // A failed child load leaves test null and reports false; its error is already in errors.
	    return (test != null);
	}

	public void save(NamespaceToPrefixes prefixes, Element out) {
	    Element element = new Element(Constants.NOT_ELEMENT);
	    out.appendChild(element);

	    test.save(prefixes, element);
	}
    }

    public DetectInfo() {
	this(null);
    }

    public DetectInfo(Test test) {
	this.test = test;
    }

    public Test getTest() {
	return test;
    }

    public boolean match(String rootElementLocalName, 
	Namespace rootElementNamespace, int schemaType, 
	String dtdPublicId, String dtdSystemId, String fileNameExtension,
	String mimeType) {

	// Delegates to the root test; the schemaType argument takes one of the SCHEMA_TYPE_ codes.
	return test.test(rootElementLocalName, rootElementNamespace,
	    schemaType, dtdPublicId, dtdSystemId, fileNameExtension, mimeType);
    }

    public boolean load(Element root, PrefixToNamespace prefixes, 
	ArrayList errors) {

	Test test = null;
	// Exactly one element child is allowed, the root of the test tree; non-element children are
	// skipped.
	for (Node lastNode, node = root.getFirstChild(); node != null;
	     node = lastNode.getNextSibling()) {

	    lastNode = node;

	    if (!(node instanceof Element))
		continue;
	    Element element = (Element) node;

	    // More than one child test is invalid.
	    if (test != null) {
		// Clearing test makes the check below report invalidElement for detect; the second child
		// is never loaded.
		test = null;
		break;
	    }

	    test = loadTest(element, errors);
	    // A child that fails to load returns false at once, with its own error rather than the
	    // detect error.
	    if (test == null)
		return false;
	}

	// Reached with no element child or with more than one.
	if (test == null) {
	    LoadError.add(errors, root, // invalidElement
		"invalidElement", "detect");
	    return false;
	}

	// The field is replaced only after success, so a failed load keeps any earlier test.
	this.test = test;
	return true;
    }

    /**
     * Central dispatch from element name to Test subclass; names are compared with ==, so the
     * element's Name must be the same object as the Constants entry. An unknown name adds
     * unknownElement with its local part and returns null; otherwise the new test's own load
     * decides, and null is returned if it fails.
     */
    private static final Test loadTest(Element element, ArrayList errors) {
	Name name = element.getName();

	Test test;
	if (name == Constants.ROOT_ELEMENT_LOCAL_NAME_ELEMENT)
	    test = new RootElementLocalName();
	else if (name == Constants.ROOT_ELEMENT_NAMESPACE_ELEMENT)
	    test = new RootElementNamespace();
	else if (name == Constants.SCHEMA_TYPE_ELEMENT)
	    test = new SchemaType();
	else if (name == Constants.DTD_PUBLIC_ID_ELEMENT)
	    test = new DTDPublicId();
	else if (name == Constants.DTD_SYSTEM_ID_ELEMENT)
	    test = new DTDSystemId();
	else if (name == Constants.FILE_NAME_EXTENSION_ELEMENT)
	    test = new FileNameExtension();
	else if (name == Constants.MIME_TYPE_ELEMENT)
	    test = new MimeType();
	else if (name == Constants.AND_ELEMENT)
	    test = new And();
	else if (name == Constants.OR_ELEMENT)
	    test = new Or();
	else if (name == Constants.NOT_ELEMENT)
	    test = new Not();
	else {
	    LoadError.add(errors, element, // unknownElement
		"unknownElement", name.getLocalPart());
	    return null;
	}

	if (!test.load(element, errors))
	    return null;

	return test;
    }

    public boolean save(NamespaceToPrefixes prefixes, Document doc) {
	// Nothing is written and false is returned when there is no test.
	if (test == null)
	    return false;

	// The detect wrapper is appended to the document's root element, and the tests then nest their
	// elements inside it.
	Element out = new Element(Name.get(
	    Constants.CONFIGURATION_NAMESPACE, "detect"));
	doc.getRootElement().appendChild(out);
	
	test.save(prefixes, out);
	return true;
    }
}
