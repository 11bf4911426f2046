/*
 * Toggles an inline text style over the caret, a text selection or a node selection in a document
 * view, where a style is an element name plus optional attribute tests. TextStyle parses a
 * specification such as em[@class="x" and not(@title)], matches elements against it, builds the
 * element to create and says which nodes that element may hold. SelectionInfo reads the dot, mark
 * and selected marks from the MarkManager and finds the nearest enclosing element that a style
 * matches. Inside a matching element the command deletes it when empty, unwraps it when selected
 * exactly, or splits it; otherwise it wraps the selection or inserts a new empty element. prepare
 * must run first: it parses the style into the shared textStyle field, fills selectionInfo and
 * does a test run, and doExecute then performs the edit with that same state and clears it.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.edit.BlockList;
import com.obdelio.xmledit.cmd.edit.FieldUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.PositionToTextOffset;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextOffsetToPosition;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The <b>toggleTextStyle</b> command.
 */
public final class ToggleTextStyle extends RecordableCommand {
    /**
     * A text style: an element name, optionally constrained by attributes.
     */
    public static final class TextStyle implements Comparable<TextStyle> {
	//----------------------------------------------------------------------
	//
	// Fields
	//
	//----------------------------------------------------------------------

	public Name elementName;

	/**
	 * Parallel arrays, one entry per attribute test: index i of attributeNames, attributeValues
	 * and attributeNegations together describe one test. All three are null when the specification
	 * has no bracketed part.
	 */
	public Name[] attributeNames;

	public String[] attributeValues;

	/**
	 * True for a test written inside not(...).
	 */
	public boolean[] attributeNegations;

	/**
	 * Built lazily by getTemplate and cached; parse resets it so a reparsed style never keeps the
	 * old element.
	 */
	private Element template;

	/**
	 * Whether initChildElementNames has already run; childElementNames may still be null
	 * afterwards, meaning the allowed children are unknown.
	 */
	private boolean hasChildElementNames;

	/**
	 * Used as a set of allowed child names; IdentityHashMap compares keys by reference, like the
	 * == and != comparisons of Name elsewhere here.
	 */
	private IdentityHashMap<Name,Name> childElementNames;

	//----------------------------------------------------------------------
	// Static methods
	//----------------------------------------------------------------------

	/**
	 * Parse a text style specification. Indeed, a text style may be stored
	 * as a string.
	 *
	 * @param spec text style specification.
	 * @return a text style or {@code null} if the specification could
	 * not be parsed.
	 */
	public static TextStyle fromString(String spec) {
	    // A fresh instance, so a failed parse returns null rather than a half-filled style.
	    TextStyle textStyle = new TextStyle();
	    if (textStyle.parse(spec) == false)
		textStyle = null;

	    return textStyle;
	}

	//----------------------------------------------------------------------
	// Methods
	//----------------------------------------------------------------------

	/**
	 * Parse a text style specification without having to create a new
	 * {@code TextStyle} instance.
	 *
	 * @param spec text style specification.
	 * @return {@code true} if parsing was successful.
	 */
	public boolean parse(String spec) {
	    String errmsg;
	    String trimmedSpec = spec.trim();
	    // The trimmed text is kept in spec so the error messages quote the whole specification,
	    // while trimmedSpec is cut down to the element name below.
	    spec = trimmedSpec;

	    // Must be something like div[@name and @title],
	    // div[@name="x" and not(@title)] or div.
	    elementName = null;
	    // Every field is reset because prepare reuses a single instance for each call; a stale
	    // template or child-name cache would otherwise describe the previous style.
	    attributeNames = null;
	    attributeValues = null;
	    attributeNegations = null;
	    template = null;
	    hasChildElementNames = false;
	    childElementNames = null;

	    int openBracket;

	    // Only a trailing ']' with a '[' after position 0 starts attribute tests, and the last '['
	    // is used. For "em[@class='x']", openBracket is 2, attributeSpec becomes "@class='x'" and
	    // trimmedSpec becomes "em".
	    if (trimmedSpec.endsWith("]") &&
		(openBracket = trimmedSpec.lastIndexOf('[')) > 0) {

		String attributeSpec = trimmedSpec.substring(
		    openBracket+1, trimmedSpec.length()-1).trim();
		trimmedSpec = trimmedSpec.substring(0, openBracket);

		// parseAttributes returns null on success or an error message.
		if ((errmsg = parseAttributes(attributeSpec)) != null) {
		    System.err.println("cannot parse text style " +
			"specification \"" + spec + "\": " + errmsg);
		    return false;
		}
	    }

	    // Name.fromString returns null for text it cannot parse, which makes the whole parse fail.
	    elementName = Name.fromString(trimmedSpec);
	    if (elementName == null) {
		errmsg = "cannot parse '" + trimmedSpec + "' as a Name";
		System.err.println("cannot parse text style " +
		    "specification \"" + spec + "\": " + errmsg);
		return false;
	    }

	    return true;
	}

	/*
	 * Parse something like @name and not(@title) and @class="highlight".
	 */
	private String parseAttributes(String attributes) {
	    // Tests are separated by the word "and" with whitespace on both sides, so "@name and
	    // not(@title)" gives two parts. Empty brackets, as in "em[]", give a single empty part,
	    // which parseAttribute rejects for its missing '@'.
	    String[] parts = attributes.split("\\s+and\\s+");
	    int count = parts.length;
	    if (count == 0)
		return "empty attribute specification";

	    // Allocated before the loop because parseAttribute writes into slot i of each array.
	    attributeNames = new Name[count];
	    attributeValues = new String[count];
	    attributeNegations = new boolean[count];

	    for (int i = 0; i < count; ++i) {
		String parsed = parseAttribute(parts[i], i);
		if (parsed != null) {
		    // On any failed test all three arrays are cleared, so the style never holds
		    // half-parsed tests.
		    attributeNames = null;
		    attributeValues = null;
		    attributeNegations = null;
		    return parsed;
		}
	    }

	    return null;
	}

	private String parseAttribute(String s, int index) {
	    // "not(@title)" becomes "@title" with the negation flag set; text inside the parentheses
	    // is trimmed, but "not (" with a space is not recognised.
	    if (s.startsWith("not(")) {
		if (s.endsWith(")") == false)
		    return "missing ')' to close 'not('";

		s = s.substring(4, s.length()-1).trim();
		attributeNegations[index] = true;
	    }

	    if (s.startsWith("@") == false)
		return "missing '@' before attribute name";

	    s = s.substring(1);

	    String attributeName;
	    // Only a '=' after at least one name character introduces a value; otherwise the whole
	    // remainder is the name.
	    int equal = s.indexOf('=');

	    if (equal > 0) {
		attributeName = s.substring(0, equal).trim();

		String quotedValue = s.substring(equal+1).trim();
		int length = quotedValue.length();
		// The value needs room for both quotes, so "" is accepted and gives an empty value, while
		// a lone quote is rejected.
		if (length < 2)
		    return "attribute value not quoted";

		char firstChar = quotedValue.charAt(0);
		char lastChar = quotedValue.charAt(length-1);

		// Both ends must use the same quote character; inner quotes are not escaped, so '…"…' in
		// single quotes keeps the double quote.
		if ((firstChar == '"' && lastChar == '"') ||
		    (firstChar == '\'' && lastChar == '\'')) {
		    attributeValues[index] =
			quotedValue.substring(1, length-1);
		} else
		    return "attribute value not quoted";
	    } else {
		attributeName = s;
	    }

	    // The name is parsed last, so a bad name fails the test even when its value was stored;
	    // parseAttributes then clears the arrays.
	    attributeNames[index] = Name.fromString(attributeName);
	    if (attributeNames[index] == null) {
		return "cannot parse '" + attributeName + "' as a Name";
	    }

	    return null;
	}

	/**
	 * Perform the inverse of the above {@link #fromString} method.
	 */
	@Override
	public String toString() {

	    // A style without tests prints as its bare element name, so "em" round-trips as "em".
	    if (attributeNames == null)
		return elementName.toString();

	    StringBuilder buf = new StringBuilder();
	    buf.append(elementName.toString());

	    if (attributeNames != null) {
		buf.append('[');
		for (int i = 0; i < attributeNames.length; ++i) {
		    if (i > 0)
			buf.append(" and ");

		    boolean negation = attributeNegations[i];
		    if (negation)
			buf.append("not(");

		    buf.append('@');
		    buf.append(attributeNames[i].toString());

		    String attributeValue = attributeValues[i];
		    if (attributeValue != null) {
			buf.append('=');

			// Double-quote the value unless it contains
			// a double quote.
			int quote = attributeValue.indexOf('"') >= 0 ?
			    '\'' : '"';

			buf.append((char) quote);
			buf.append(attributeValue);
			buf.append((char) quote);
		    }

		    if (negation)
			buf.append(')');
		}
		buf.append(']');
	    }

	    return buf.toString();
	}

	/**
	 * For sorting text styles by decreasing order of specificity.
	 *
	 * @param other other text style.
	 * @return an integer less than, equal to, or greater than zero
	 * as {@code other} is less than, equal to, or greater than
	 * {@code this}.
	 */
	@Override
	public int compareTo(TextStyle other) {
	    // Subtracting in this order sorts the more specific style first.
	    return other.getSpecificity() - getSpecificity();
	}

	private int getSpecificity() {
	    int specificity = 0;

	    if (attributeNames != null) {
		for (int i = 0, nattrs = attributeNames.length;
		     i < nattrs; ++i) {

		    // Each test, negated or not, counts 100, and one with a value adds 1: em[@a and
		    // @b="x"] scores 201, plain em scores 0.
		    specificity += 100;
		    if (attributeValues[i] != null)
			specificity += 1;
		}
	    }

	    return specificity;
	}

	/**
	 * Test if text style matches an element.
	 *
	 * @param element element.
	 * @return {@code true} if text style matches {@code element}.
	 */
	public boolean match(Element element) {

	    // Names are compared by reference, not by equals.
	    if (element.getName() != elementName)
		return false;

	    if (attributeNames != null) {
		for (int i = 0, nattrs = attributeNames.length;
		     i < nattrs; ++i) {

		    Name attributeName = attributeNames[i];
		    boolean attributeNegation = attributeNegations[i];
		    String attributeValue = attributeValues[i];

		    if (attributeValue != null) {
			String value = element.getAttribute(attributeName);
			// The element's value is trimmed before comparing; the stored value is not.
			if (value != null)
			    value = value.trim();

			// A negated value test fails only when the attribute is present with an equal value; a
			// missing attribute passes.
			if (attributeNegation) {
			    if (value != null &&
				sameAttributeValue(value, attributeValue))
				return false;
			} else {
			    // A plain value test needs the attribute present and equal.
			    if (value == null ||
				sameAttributeValue(value, attributeValue) ==
				false)
				return false;
			}
		    } else {
			// Presence tests look only at whether the attribute exists, whatever its value.
			if (attributeNegation) {
			    if (element.hasAttribute(attributeName))
				return false;
			} else {
			    if (element.hasAttribute(attributeName) == false)
				return false;
			}
		    }
		}
	    }

	    return true;
	}

	private static boolean sameAttributeValue(String value,
						  String attributeValue) {
	    assert (value != null);
	    assert (attributeValue != null);

	    // A %{...} pattern matches any present value, because the real value is computed from the
	    // wrapped text when the element is made.
	    if (attributeValue.startsWith("%{") &&
		attributeValue.endsWith("}"))
		return true;

	    return value.equals(attributeValue);
	}

	/**
	 * Copy the template, substituting the <tt>%{...}</tt> attribute
	 * values using the text of {@code range[from..to]}.
	 */
	public Element copyTemplate(Node[] range, int from, int to) {
	    // The cached template is copied so substitutions never change it.
	    Element copy = (Element) getTemplate().copy();
	    String allText = null;

	    if (attributeNames != null) {
		for (int i = 0, nattrs = attributeNames.length;
		     i < nattrs; ++i) {

		    // Negated tests describe attributes that must be absent, so they add nothing to the
		    // copy.
		    if (attributeNegations[i])
			continue;

		    String attributeValue = attributeValues[i];

		    if (attributeValue != null &&
			attributeValue.startsWith("%{") &&
			attributeValue.endsWith("}")) {

			// The text of the range is gathered at most once, and only when some value is a
			// pattern.
			if (allText == null)
			    allText = getAllText(range, from, to);

			// The pattern's braces are stripped: "%{url|#}" gives the expression "url|#".
			attributeValue = substituteVar(
			    attributeValue.substring(2,
				attributeValue.length()-1), allText);
			// The attribute is replaced only when substitution yields a new value; otherwise the
			// copy keeps the raw pattern that getTemplate stored.
			if (attributeValue != null &&
			    attributeValue.equals(
				attributeValues[i]) == false)
			    copy.putAttribute(
				attributeNames[i], attributeValue);
		    }
		}
	    }

	    return copy;
	}

	/**
	 * A null range, which insertTarget passes, gives empty text.
	 */
	private static String getAllText(Node[] range, int from, int to){
	    if (range == null)
		return "";

	    StringBuilder buf = new StringBuilder();

	    // The range bounds are inclusive.
	    for (int i = from; i <= to; ++i) {
		Node node = range[i];

		// Only text and element nodes contribute; other node types add nothing.
		switch (node.getType()) {
		case TEXT:
		    buf.append(((Text) node).getText());
		    break;
		case ELEMENT:
		    Element element = (Element) node;
		    // Element.getAllText may return null, which adds nothing.
		    String allText = element.getAllText(false);
		    if (allText != null)
			buf.append(allText);
		    break;
		}
	    }

	    return buf.toString();
	}

	private static String substituteVar(String expression, String text) {
	    String var;
	    String defaultValue;

	    // The expression is split at its first '|' into a variable and a default; without '|' the
	    // default is "???". "url|none" gives var "url" and default "none".
	    int sep = expression.indexOf('|');
	    if (sep < 0) {
		var = expression;
		defaultValue = "???";
	    } else {
		var = expression.substring(0, sep);
		defaultValue = expression.substring(sep+1);
	    }

	    // Only the "url" variable is handled; any other returns null, leaving the pattern in
	    // place.
	    if ("url".equals(var)) {
		try {
		    // The gathered text is turned into a URL in external form; text that URLUtil rejects
		    // as malformed yields the default instead.
		    text = URLUtil.createURL(text).toExternalForm();
		} catch (MalformedURLException ex) {
		    text = defaultValue;
		}
	    } else
		text = null;

	    return text;
	}

	/**
	 * Returns the element used as a template for this text style.
	 */
	public Element getTemplate() {
	    // Built once per parse and reused by copyTemplate, mayContain and canInsertTarget.
	    if (template == null) {
		template = new Element(elementName);

		if (attributeNames != null) {
		    for (int i = 0, nattrs = attributeNames.length;
			 i < nattrs; ++i) {

			if (attributeNegations[i] == false) {
			    String attributeValue = attributeValues[i];
			    // Presence tests get the placeholder "???" so the new element has the attribute
			    // and match accepts it: a[@href] gives <a href="???">.
			    if (attributeValue == null)
				attributeValue = "???";
			    template.putAttribute(
				attributeNames[i], attributeValue);
			}
		    }
		}

		// The template holds one empty text node; wrapInTarget removes it before adding content,
		// while insertTarget keeps it in the new element.
		template.appendChild(new Text(""));
	    }

	    return template;
	}

	/**
	 * Test if an element of this text style may contain specified node.
	 */
	public boolean mayContain(Node node, Document document) {

	    // Text, comments and processing instructions are always allowed inside the style's
	    // element.
	    switch (node.getType()) {
	    case TEXT:
	    case COMMENT:
	    case PROCESSING_INSTRUCTION:
		return true;

	    case ELEMENT:
		// The allowed child names are computed once, on the first element asked about, using the
		// document passed in at that time.
		if (hasChildElementNames == false) {
		    hasChildElementNames = true;
		    initChildElementNames(document);
		}

		// Unknown child element names: anything is allowed.
		return (childElementNames == null ||
		    childElementNames.containsKey(((Element) node).getName()));

	    // Any other node type is refused, which breaks a run of wrapped nodes in appendWrapped.
	    default:
		return false;
	    }
	}

	private void initChildElementNames(Document document) {
	    // Null stands for unknown, which mayContain treats as allowing any element.
	    childElementNames = null;

	    // Without an actual document type the names stay unknown.
	    DocumentType dt = DocumentTypeUtil.getDocumentType(document);
	    if (DocumentTypeUtil.isActualDocumentType(dt) == false)
		return;

	    // A scratch tree puts the template under the block list's paragraph element, when there is
	    // one, before its element type is looked up.
	    Tree tree = new Document();

	    BlockList blockList = BlockList.getBlockList(document);
	    if (blockList != null) {
		BlockList.Entry paragraphEntry = blockList.getParagraphEntry();
		if (paragraphEntry != null) {
		    Element parent = new Element(paragraphEntry.name);
		    tree.appendChild(parent);
		    tree = parent;
		}
	    }

	    Element content = getTemplate();
	    tree.appendChild(content);

	    ElementType et = dt.getElementType(content);
	    if (et != null) {
		// The set is created only when the document type knows the template's element type.
		childElementNames = new IdentityHashMap<Name,Name>();

		Field[] fields = et.getChildElementFields();
		for (Field field : fields) {
		    Name childElementName = field.getFieldName();
		    // Fields without a name are skipped.
		    if (childElementName != null)
			childElementNames.put(
			    childElementName, childElementName);
		}
	    }
	}
    }

    /**
     * Info about the selection on which a text style is toggled.
     */
    public static final class SelectionInfo {
	//----------------------------------------------------------------------
	//
	// Fields
	//
	//----------------------------------------------------------------------

	public Element targetElement;

	/**
	 * The style that matched targetElement; doExecute compares it by reference with the style
	 * being toggled.
	 */
	public TextStyle targetStyle;

	/**
	 * Node selection from the SELECTED mark; when it is present, lookup leaves the dot and mark
	 * fields unset.
	 */
	public Node selectedNode;

	/**
	 * Other end of a node selection; null when it is the same node as selectedNode.
	 */
	public Node selected2Node;

	/**
	 * Also null when the mark sits exactly on the dot, so a collapsed range counts as a plain
	 * caret.
	 */
	public TextNode markNode; // nullable

	/**
	 * -1 when there is no mark.
	 */
	public int markOffset;

	public TextNode dotNode;

	public int dotOffset;

	/**
	 * Makes normalize run once per lookup; clear resets it.
	 */
	private boolean normalized;

	//----------------------------------------------------------------------
	//
	// Methods
	//
	//----------------------------------------------------------------------

	/**
	 * New instance.
	 */
	public SelectionInfo() {
	}

	/**
	 * Clear info.
	 */
	public void clear() {
	    targetElement = null;
	    targetStyle = null;
	    selectedNode = selected2Node = null;
	    markNode = dotNode = null;
	    // -1 marks an absent offset.
	    markOffset = dotOffset = -1;
	    normalized = false;
	}

	/**
	 * Lookup info in given mark manager.
	 *
	 * @return {@code true} if info was found in mark manager.
	 */
	public boolean lookup(MarkManager markManager, TextStyle[] textStyles) {
	    TextLocation markLocation;
	    Node selectionStartNode;

	    // A node selection takes precedence; the dot and mark are read only without one. lookup
	    // does not reset fields first, so callers clear beforehand, as prepare does.
	    NodeMark selectedMark = markManager.getSelected();
	    if (selectedMark != null) {
		selectedNode = selectedMark.getNode();

		NodeMark selected2Mark = markManager.getSelected2();
		if (selected2Mark != null) {
		    selected2Node = selected2Mark.getNode();
		    // Both selected marks on one node count as a single selected node.
		    if (selected2Node == selectedNode)
			selected2Node = null;
		}
	    } else {
		// No dot: nothing to do.
		TextLocation dotLocation = markManager.getDot();
		if (dotLocation == null)
		    return false;

		dotNode = dotLocation.getTextNode();
		dotOffset = dotLocation.getOffset();

		markLocation = markManager.getMark();
		if (markLocation != null) {
		    markNode = markLocation.getTextNode();
		    markOffset = markLocation.getOffset();

		    if (markNode == dotNode && markOffset == dotOffset) {
			markNode = null;
			markOffset = -1;
		    }
		}
	    }

	    // The search starts at the common parent of several selected nodes, at the common ancestor
	    // of a text range, or at the caret's own text node.
	    if (selectedNode != null) {
		if (selected2Node != null) {
		    // Several selected nodes: start from their parent.
		    selectionStartNode = selectedNode.getParent();
		} else {
		    selectionStartNode = selectedNode;
		}
	    } else if (markNode != null) {
		selectionStartNode = dotNode.findCommonAncestor(markNode);
	    } else {
		selectionStartNode = dotNode;
	    }

	    assert (selectionStartNode != null);

	    // A text node starts the search at its parent element.
	    Element element = selectionStartNode.getType() == Node.Type.ELEMENT ?
		(Element) selectionStartNode :
		selectionStartNode.getParentElement();

	// Ancestors are tried from the innermost outwards; the first element any style matches wins,
	// and within one element the earlier style in the array wins.
	Match:
	    while (element != null) {
		for (TextStyle textStyle : textStyles) {
		    if (textStyle.match(element)) {
			targetElement = element;
			targetStyle = textStyle;
			break Match;
		    }
		}

		element = element.getParentElement();
	    }

	    // Finding no target still succeeds: doExecute then wraps or inserts instead of unwrapping.
	    return true; // NOT 'targetElement != null'!
	}

	/**
	 * Normalize info: mark/selected goes before dot/selected2.
	 */
	public void normalize() {
	    // After this the mark (or selected) is the start and the dot (or selected2) the end, as
	    // the later code assumes.
	    if (normalized == false) {
		normalized = true;

		if (markNode != null) {
		    if (EditUtil.checkRange(
			    markNode, markOffset, dotNode, dotOffset) ==
			    EditUtil.RangeStatus.REVERSED) {
			TextNode tempNode = dotNode;
			int tempOffset = dotOffset;
			dotNode = markNode;
			dotOffset = markOffset;
			markNode = tempNode;
			markOffset = tempOffset;
		    }
		} else if (selected2Node != null) {
		    // The two selected nodes are ordered as siblings within the first one's parent.
		    if (EditUtil.checkRange(selectedNode.getParent(),
			    selectedNode, selected2Node) ==
			    EditUtil.RangeStatus.REVERSED) {
			// Swap selected and selected2
			Node tempNode = selectedNode;
			selectedNode = selected2Node;
			selected2Node = tempNode;
		    }
		}
	    }
	}

	/**
	 * Test if selection spans (no more no less) target element.
	 *
	 * <pre>{@code
	 * <target>| . . . |</target> ?
	 *
	 * | <target> | . . . | </target> |
	 *
	 * <target> <elem>|. . .|</elem> </target> ?
	 * }</pre>
	 *
	 * @return {@code true} if selection spans (no more no less) target
	 * element.
	 */
	public boolean selectionIsTarget() {
	    // Normalizing first makes markNode the start and dotNode the end.
	    normalize();

	    if (targetElement == null) {
		return false;
	    } else if (selectedNode != null) {
		if (selected2Node != null) {
		    // Several selected nodes must be exactly the target's first and last children.
		    Node node = targetElement.getFirstChild();
		    Node node2 = targetElement.getLastChild();

		    return (selectedNode == node && selected2Node == node2);
		} else {
		    // A single selected node must be the target itself or its only child.
		    return (targetElement == selectedNode ||
			(selectedNode == targetElement.getFirstChild() &&
			selectedNode == targetElement.getLastChild()));
		}
	    } else if (markNode != null) {
		// A text range must start at the very beginning of the target and end at its very end;
		// nested inline elements between are allowed, as in the third diagram.
		if (textOffsetAtStart(markNode, markOffset, targetElement)) {
		    return (textOffsetAtEnd(dotNode, dotOffset, targetElement));
		} else {
		    return false;
		}
	    } else {
		return false;
	    }
	}

	/**
	 * Expand empty text selection to word.
	 */
	public boolean selectWord() {
	    // Only a collapsed caret is expanded.
	    if (markNode != null || selectedNode != null)
		return false;

	    final char[] chars = dotNode.getTextChars();
	    final int length = chars.length;
	    int offset = dotOffset;

	    // A caret at either end of its text node is not inside a word.
	    if (offset == 0 || offset == length)
		return false;

	    // Both characters around the caret must be word characters: in "foo bar" a caret at 3 sits
	    // before the space and fails.
	    if (isWordChar(chars[offset]) == false ||
		isWordChar(chars[offset-1]) == false)
		return false;

	    int wordStart = -1;
	    // For "foo-bar baz" with the caret at 5, this backward scan reaches index 0, so wordStart
	    // is 0.
	    while (offset >= 0 && isWordChar(chars[offset])) {
		wordStart = offset;
		--offset;
	    }

	    int wordEnd = -1;
	    offset = dotOffset;
	    // Continuing the example, the forward scan stops at the space at 7, leaving wordEnd at 6.
	    while (offset < length && isWordChar(chars[offset])) {
		wordEnd = offset;
		++offset;
	    }
	    // wordEnd becomes exclusive, 7 in the example, so the selected word is "foo-bar".
	    wordEnd += 1;

	    if (wordStart < 0 || wordEnd <= wordStart)
		return false;

	    // The word becomes a range within the same text node; only the offsets of dotNode change.
	    markNode = dotNode;
	    markOffset = wordStart;
	    dotOffset = wordEnd;

	    return true;
	}

	/**
	 * Transform node selection to text selection.
	 */
	public boolean nodeToTextSelection() {
	    if (selectedNode == null)
		return false;

	    // The range runs from the first text-like node inside the first selected node to the last
	    // one inside the last; comments and processing instructions count as text.
	    TextNode start = findFirstText(selectedNode);
	    if (start != null) {
		Node lastNode = selected2Node != null ?
		    selected2Node : selectedNode;
		TextNode end = findLastText(lastNode);
		if (end != null) {
		    markNode = start;
		    markOffset = 0;
		    dotNode = end;
		    // The end is the full length of the last text, so the whole selection is covered.
		    dotOffset = end.getTextLength();

		    return true;
		}
	    }

	    return false;
	}
    }

    private static boolean textOffsetAtStart(
	TextNode node, int offset, Element ancestor) {

	// A position is at the start only when the offset is 0 and neither the node nor any element
	// between it and ancestor has a previous sibling. If ancestor is never reached, the answer is
	// false.
	boolean first = (offset == 0 && node.getPreviousSibling() == null);

	// Check for no more sibling out to 'ancestor'.
	if (first) {
	    first = false;

	    Element parent = node.getParentElement();
	    while (parent != null) {
		if (parent == ancestor) {
		    first = true;
		    break;
		} else if (parent.getPreviousSibling() != null) {
		    break;
		}

		parent = parent.getParentElement();
	    }
	}

	return first;
    }

    private static boolean textOffsetAtEnd(
	TextNode node, int offset, Element ancestor) {

	// The mirror of textOffsetAtStart: offset at the text's length, and no next sibling on the
	// node or on any element up to ancestor.
	boolean last = (offset == node.getTextLength() &&
	    node.getNextSibling() == null);

	// Check for no more sibling out to 'ancestor'.
	if (last) {
	    last = false;

	    Element parent = node.getParentElement();
	    while (parent != null) {
		if (parent == ancestor) {
		    last = true;
		    break;
		} else if (parent.getNextSibling() != null) {
		    break;
		}

		parent = parent.getParentElement();
	    }
	}

	return last;
    }

    private static boolean isWordChar(char ch) {
	// Word characters are Unicode identifier parts plus the hyphen, so "foo-bar" is one word.
	return (Character.isUnicodeIdentifierPart(ch) || ch == '-');
    }

    private static TextNode findFirstText(Node node) {
	TextNode tn;

	// Descends only through first children; an element whose first child has no text-like node
	// yields null, without trying later siblings.
	switch (node.getType()) {
	case TEXT:
	case COMMENT:
	case PROCESSING_INSTRUCTION:
	    tn = (TextNode) node;
	    break;

	case ELEMENT:
	    Element element = (Element) node;
	    Node contentsNode = element.getFirstChild();
	    if (contentsNode != null) {
		tn = findFirstText(contentsNode);
	    } else {
		// Empty element.
		tn = null;
	    }
	    break;

	default:
	    tn = null;
	    break;
	}

	return tn;
    }

    private static TextNode findLastText(Node node) {
	TextNode tn;

	switch (node.getType()) {
	case TEXT:
	case COMMENT:
	case PROCESSING_INSTRUCTION:
	    tn = (TextNode) node;
	    break;

	case ELEMENT:
	    Element element = (Element) node;
	    Node contentsNode = element.getLastChild();
	    if (contentsNode != null) {
		tn = findLastText(contentsNode);
	    } else {
		// Empty element.
		tn = null;
	    }
	    break;

	default:
	    tn = null;
	    break;
	}

	return tn;
    }

    //----------------------------------------------------------------------
    //
    // Fields
    //
    //----------------------------------------------------------------------

    private TextStyle textStyle = new TextStyle();
    /**
     * Filled by prepare and consumed by doExecute, then cleared.
     */
    private SelectionInfo selectionInfo = new SelectionInfo();
    /**
     * Single-slot array so lookup can receive the one parsed style.
     */
    private TextStyle[] styleArray = new TextStyle[1];

    //----------------------------------------------------------------------
    //
    // Methods
    //
    //----------------------------------------------------------------------

    /**
     * Public constructor.
     */
    public ToggleTextStyle() {
    }

    @Override
    public boolean prepare(DocumentView documentView, String textStyle,
			   int x, int y) {

	// Cleared first because lookup only fills fields and never resets them.
	selectionInfo.clear();

	MarkManager markManager = documentView.getMarkManager();
	if (markManager == null)
	    return false;

	// A null or unparsable parameter disables the command; parsing reuses this.textStyle,
	// resetting its cached template.
	if (textStyle != null && this.textStyle.parse(textStyle)) {
	    styleArray[0] = this.textStyle;

	    if (selectionInfo.lookup(markManager, styleArray) == false)
		return false;
	    // The test run makes no edits but may already change selectionInfo (normalize, selectWord,
	    // nodeToTextSelection), and doExecute later sees those changes.
	    return execute(true, documentView, this.textStyle, selectionInfo);
	} else
	    return false;
    }

    @Override
    protected Object doExecute(DocumentView documentView, String textStyle,
			       int x, int y) {

	// The arguments are ignored; the style and selection recorded by prepare are used.
	boolean executed = execute(false, documentView,
	    this.textStyle, selectionInfo);
	// Cleared so the selection is never reused by a later call.
	selectionInfo.clear();
	// Null reports success; EXECUTION_FAILED reports that nothing was toggled.
	return executed ? null : EXECUTION_FAILED;
    }

    /**
     * Toggle a text style.
     *
     * @param justTest {@code true} to just test if toggle is possible.
     * @param documentView document where to toggle text style.
     * @param textStyle text style to toggle.
     * @param selectionInfo info about selection.
     *
     * @return {@code false} if toggle was not performed (probably
     * because it is not possible to do so).
     */
    public static boolean execute(boolean justTest,
				  DocumentView documentView, TextStyle textStyle,
				  SelectionInfo selectionInfo) {

	boolean toggled = doExecute(justTest, documentView,
	    textStyle, selectionInfo);
	// Only a real, successful toggle sets the undo label and command history.
	if (toggled && justTest == false) {
	    String label = getLabel(textStyle.elementName.format(false,
		documentView.getDocument()));
	    documentView.describeUndo(label);

	    Command command = Commands.getCommand("toggleTextStyle");
	    // The toggle is added to the command history only when the command registered as
	    // "toggleTextStyle" is an instance of this class.
	    if (command != null && command instanceof ToggleTextStyle) {
		// Add to the command history only if this command is
		// registered.
		documentView.addToCommandHistory(
		    command, textStyle.toString(), label);
	    }
	}

	return toggled;
    }

    /**
     * Get undo label for a text style toggling.
     */
    public static String getLabel(String shortName) {
	// The label is the "TTS.toggle" message filled with the element's short name.
	return Msg.msg("TTS.toggle", shortName);
    }

    private static boolean doExecute(boolean justTest,
				     DocumentView documentView,
				     TextStyle textStyle,
				     SelectionInfo selectionInfo) {

	// Every branch below relies on the mark or selected node being the start.
	selectionInfo.normalize();

	// The target must have been matched by this very style instance, which is what sends a toggle
	// into the delete, unwrap or split path.
	if (selectionInfo.targetElement != null &&
	    selectionInfo.targetStyle == textStyle) {

	//
	// Delete, unwrap or split target.
	//

	    if (selectionInfo.markNode == null &&
		selectionInfo.selectedNode == null) {

		TextNode dot = selectionInfo.dotNode;
		// The caret sits in the only, empty text of the target, as in <target>|</target>, so the
		// whole target is deleted.
		if (dot.getParentElement() == selectionInfo.targetElement &&
		    dot.getTextLength() == 0 &&
		    dot.getPreviousSibling() == null &&
		    dot.getNextSibling() == null) {

		    if (canDeleteEmptyTarget(
			    documentView, selectionInfo.targetElement) ==
			    false)
			return false;

		    if (justTest)
			return true;

		    return deleteEmptyTarget(
			documentView, selectionInfo.targetElement);
		}

	    	// Otherwise the caret grows to the surrounding word; if it is not in a word it stays a
	    	// caret and reaches the split path.
	    	selectionInfo.selectWord();
	    }

	    // A selection covering exactly the target unwraps it; anything else splits it, and a
	    // failed split falls through to false.
	    if (selectionInfo.selectionIsTarget()) {
		// Unwrap target.

		if (canUnwrapTarget(
			documentView, selectionInfo.targetElement) == false)
		    return false;

		if (justTest)
		    return true;

		return unwrapTarget(documentView, selectionInfo.targetElement);
	    } else {
		// Split target.

		if (splitTarget(justTest, documentView,
			textStyle, selectionInfo))
		    return true;
	    }
	} else {

	//
	// Wrap in target.
	//

	    if (selectionInfo.markNode == null &&
		selectionInfo.selectedNode == null) {
	    	// With no target, a caret inside a word wraps that word.
	    	selectionInfo.selectWord();
	    }

	    // The replacement nodes are computed once and reused by the real paste.
	    if (selectionInfo.markNode != null) {
		Node[] newNodes = canToggleTextSelection(
		    documentView, selectionInfo.markNode,
		    selectionInfo.markOffset, selectionInfo.dotNode,
		    selectionInfo.dotOffset, textStyle);
		if (newNodes == null)
		    return false;

		if (justTest)
		    return true;

		return toggleTextSelection(
		    documentView, selectionInfo.markNode,
		    selectionInfo.markOffset, selectionInfo.dotNode,
		    selectionInfo.dotOffset, newNodes);
	    } else if (selectionInfo.selectedNode != null) {
		Node from = selectionInfo.selectedNode;
		Node to = selectionInfo.selected2Node;
		// A single selected node is both ends of the range.
		if (to == null)
		    to = from;

		if (canWrapNodeSelection(documentView, from, to, textStyle)) {
		    if (justTest)
			return true;

		    return wrapNodeSelection(documentView, from, to, textStyle);
		}
	    } else {
		int mode = canInsertTarget(
		    documentView, selectionInfo.dotNode,
		    selectionInfo.dotOffset, textStyle);
		// -2 means nothing can be done; -1 and 1 move the caret into an adjacent matching element;
		// 0 inserts a new one.
		if (mode >= -1) {
		    if (justTest)
			return true;

		    return insertTarget(documentView, selectionInfo.dotNode,
			selectionInfo.dotOffset, textStyle, mode);
		}
	    }
	}

	return false;
    }

    //----------------------------------------------------------------------
    // Delete target
    //----------------------------------------------------------------------

    private static boolean canDeleteEmptyTarget(DocumentView documentView,
						Element target) {

	// The editor is aimed at the target's parent; a target without a parent element cannot be
	// deleted.
	ElementEditor ee = getElementEditor(
	    documentView, target.getParentElement());
	if (ee == null)
	    return false;

	// When no text neighbour would remain to hold the caret, the target is replaced by empty text
	// instead of deleted.
	if (needEmptyText(target))
	    return ee.canReplace(target, target, EMPTY_TEXT);
	else
	    return ee.canDelete(target, target);
    }

    /**
     * Shared instance used only to ask canReplace; deleteEmptyTarget inserts a new Text.
     */
    private static final Text EMPTY_TEXT = new Text("");

    private static ElementEditor getElementEditor(DocumentView documentView,
						  Element parentElement) {
	if (parentElement == null) {
	    return null;
	}

	// The view's single element editor is retargeted to parentElement, so a later call that skips
	// editElement acts on the element last set here.
	ElementEditor ee = documentView.getElementEditor();
	ee.editElement(parentElement);
	return ee;
    }

    private static boolean needEmptyText(Element target) {
	// <x>|<target>|</target>|</x> => <x>|</x>
	// <x>a<target>|</target>|</x> => <x>a|</x>
	// <x>|<target>|</target>b</x> => <x>|b</x>
	// <x>a<target>|</target>b</x> => <x>a|b</x>
	// <x>a<target/>|b</x> => <x>a|b</x>

	Node previous = target.getPreviousSibling();
	Node next = target.getNextSibling();

	// True only when neither neighbour is a text node, following the examples above.
	return !((previous != null && previous.getType() == Node.Type.TEXT) ||
	    (next != null && next.getType() == Node.Type.TEXT));
    }

    private static boolean deleteEmptyTarget(DocumentView documentView,
					     Element target) {
	MarkManager markManager = documentView.getMarkManager();
	// beginMark and endMark bracket every mark change of this edit.
	markManager.beginMark();
	// The editor is already aimed at the target's parent by canDeleteEmptyTarget, which doExecute
	// calls first.
	ElementEditor ee = documentView.getElementEditor();

	if (needEmptyText(target)) {
	    Text text = new Text("");
	    ee.replace(target, target, text);
	    // The caret is put into the new empty text.
	    markManager.set("DOT", text, 0, true);
	} else {
	    // Save the caret position relative to an adjacent text node.
	    long pos;
	    boolean fromEnd;

	    Node next = target.getNextSibling();
	    // The caret is stored as a numeric position, not a node, so it can be restored after the
	    // deletion changes the surrounding nodes: measured from the end when the next sibling is
	    // text.
	    if (next != null && next.getType() == Node.Type.TEXT) {
		// <para>a<target/>|b</para> => <para>a|b</para>
		fromEnd = true;
		pos = TextOffsetToPosition.INSTANCE.get(
		    (Text) next, 0, fromEnd);
	    } else {
		// <para>a|<target/>b</para> => <para>a|b</para>
		// <para>a|b<target/></para> => <para>a|b</para>
		fromEnd = false;
		// Here needEmptyText was false and the next sibling is not text, so the previous sibling
		// must be text.
		Text text = (Text) target.getPreviousSibling();
		pos = TextOffsetToPosition.INSTANCE.get(
		    text, text.getTextLength(), fromEnd);
	    }

	    ee.delete(target, target);

	    TextLocation dot = markManager.getDot();
	    if (dot != null) {
		if (fromEnd)
		    dot.setPositionFromEnd(pos);
		else
		    dot.setPositionFromBegin(pos);
	    }
	}

	// Only the caret remains after the toggle; any node or text selection is dropped.
	markManager.remove("SELECTED2");
	markManager.remove("SELECTED");
	markManager.remove("MARK");
	markManager.endMark();

	return true;
    }

    //----------------------------------------------------------------------
    // Unwrap target
    //----------------------------------------------------------------------

    private static boolean canUnwrapTarget(DocumentView documentView,
					   Element target) {

	ElementEditor ee = getElementEditor(
	    documentView, target.getParentElement());
	if (ee == null)
	    return false;

	return ee.canUnwrap(target);
    }

    private static boolean unwrapTarget(DocumentView documentView,
					Element target) {

	MarkManager markManager = documentView.getMarkManager();
	markManager.beginMark();
	// The dot is saved as a position from the beginning because unwrapping replaces the nodes it
	// points into.
	long position = saveDot(markManager);

	// The editor was aimed at the target's parent by canUnwrapTarget.
	documentView.getElementEditor().unwrap(target);

	restoreDot(markManager, position);
	markManager.remove("SELECTED2");
	markManager.remove("SELECTED");
	markManager.remove("MARK");
	markManager.endMark();

	return true;
    }

    private static long saveDot(MarkManager markManager) {
	long dotPosition = -1L;

	TextLocation dot = markManager.getDot();
	if (dot != null)
	    dotPosition = TextOffsetToPosition.INSTANCE.get(
		dot.getTextNode(), dot.getOffset(), false);

	return dotPosition;
    }

    private static void restoreDot(MarkManager markManager, long dotPosition) {
	// -1 from saveDot means there was no dot to restore.
	if (dotPosition >= 0) {
	    TextLocation dot = markManager.getDot();
	    if (dot != null)
		dot.setPositionFromBegin(dotPosition);
	}
    }

    //----------------------------------------------------------------------
    // Split target
    //----------------------------------------------------------------------

    private static boolean splitTarget(boolean justTest,
				       DocumentView documentView,
				       TextStyle textStyle,
				       SelectionInfo selectionInfo) {

	// A node selection is turned into a text range; it fails when the selected nodes hold no text.
	if (selectionInfo.selectedNode != null &&
	    selectionInfo.nodeToTextSelection() == false)
	    return false;

	// After normalize the mark is the start and the dot the end; these locals swap the names, so
	// dotNode holds the start and markNode the end. A plain caret uses the dot for both.
	TextNode markNode = selectionInfo.dotNode;
	int markOffset = selectionInfo.dotOffset;
	TextNode dotNode = selectionInfo.markNode;
	int dotOffset = selectionInfo.markOffset;

	if (dotNode == null) {
	    dotNode = markNode;
	    dotOffset = markOffset;
	}

	Element target = selectionInfo.targetElement;

	// A start at the target's beginning needs no split before it, and an end at its end needs none
	// after it; null records each.
	if (textOffsetAtStart(dotNode, dotOffset, target)) {
	    dotNode = null;
	    dotOffset = -1;
	}
	if (textOffsetAtEnd(markNode, markOffset, target)) {
	    markNode = null;
	    markOffset = -1;
	}

	// Both edges at the target's boundaries means the whole target is covered, so it is unwrapped.
	if (dotNode == null && markNode == null &&
	    canUnwrapTarget(documentView, target)) {
	    if (justTest)
		return true;

	    return unwrapTarget(documentView, target);
	}

	// A caret at the edge of the target next to outside text only moves out; see
	// splitTargetNotNeeded.
	if (splitTargetNotNeeded(justTest,
		documentView, target, dotNode, dotOffset, markNode, markOffset))
	    return true;

	MarkManager markManager = null;
	Document document = null;
	// One-slot array so the inner splitTarget can adjust the saved dot position.
	long[] dotPosition = { -1L };

	if (justTest == false) {
	    markManager = documentView.getMarkManager();
	    markManager.beginMark();
	    dotPosition[0] = saveDot(markManager);

	    document = documentView.getDocument();
	    // The document edit groups the splits and the unwrap; only the real run opens it.
	    document.beginEdit();
	}

	boolean executed = splitTarget(justTest, documentView, textStyle,
	    target, dotNode, dotOffset, markNode, markOffset, dotPosition);

	if (justTest == false) {
	    document.endEdit();

	    restoreDot(markManager, dotPosition[0]);
	    markManager.remove("SELECTED2");
	    markManager.remove("SELECTED");
	    markManager.remove("MARK");
	    markManager.endMark();
	}

	return executed;
    }

    private static boolean splitTargetNotNeeded(boolean justTest,
						DocumentView documentView,
						Element target,
						TextNode dotNode,
						int dotOffset,
						TextNode markNode,
						int markOffset) {
	// Only the end lies inside the target, as with a caret at the end of a direct text child, and
	// text follows the target: the caret just moves there.
	if (dotNode != null && markNode == null &&
	    dotNode.getParentElement() == target &&
	    dotNode.getType() == Node.Type.TEXT &&
	    textOffsetAtEnd(dotNode, dotOffset, target)) {

	    // <target>abc|</target>xyz => caret moved before xyz.
	    Node nextSibling = target.getNextSibling();
	    if (nextSibling != null &&
		nextSibling.getType() == Node.Type.TEXT) {

		if (justTest)
		    return true;

		moveCaret(documentView, (Text) nextSibling, 0);
		return true;
	    }
	}

	// The mirror case: the caret at the start of the target moves to the end of the preceding
	// text.
	if (markNode != null && dotNode == null &&
	    markNode.getParentElement() == target &&
	    markNode.getType() == Node.Type.TEXT &&
	    textOffsetAtStart(markNode, markOffset, target)) {

	    // xyz<target>|abc</target> => caret moved after xyz.
	    Node previousSibling = target.getPreviousSibling();
	    if (previousSibling != null &&
		previousSibling.getType() == Node.Type.TEXT) {

		if (justTest)
		    return true;

		Text pst = (Text) previousSibling;
		int offset = pst.getTextLength();
		moveCaret(documentView, pst, offset);
		return true;
	    }
	}

	return false;
    }

    private static void moveCaret(
	DocumentView documentView, TextNode textNode, int offset) {

	MarkManager markManager = documentView.getMarkManager();
	markManager.beginMark();
	// Clears any selection before placing the caret.
	markManager.remove("SELECTED2");
	markManager.remove("SELECTED");
	markManager.remove("MARK");
	markManager.set("DOT", textNode, offset, true);
	markManager.endMark();
    }

    private static boolean splitTarget(boolean justTest,
				       DocumentView documentView,
				       TextStyle textStyle,
				       Element target,
				       TextNode dotNode,
				       int dotOffset,
				       TextNode markNode,
				       int markOffset,
				       long[] dotPosition) {

	Element targetToUnwrap = null;

	TextEditor te = documentView.getTextEditor();

	// Selection starts at the target's beginning: split once at its end and unwrap the original
	// target, which the code treats as holding the part before the split point.
	if (dotNode == null) {
	    // Selection starts at the beginning of target.

	    if (te.canSplit(target, markNode)) {
		if (justTest)
		    return true;

		Element clone = te.split(target, markNode, markOffset);
		if (clone == null)
		    return false;

		targetToUnwrap = target;
	    } else if (justTest)
		return false;
	} else if (markNode == null) {
	    // Selection ends at the end of target.

	    if (te.canSplit(target, dotNode)) {
		if (justTest)
		    return true;

		Element clone = te.split(target, dotNode, dotOffset);
		if (clone == null)
		    return false;

		targetToUnwrap = clone;
	    } else if (justTest)
		return false;
	} else {
	    // Selection inside target: split twice.

	    if (te.canSplit(target, dotNode)) {
		if (justTest)
		    return true;

		// The end is recorded as a position from the document's end, which the split before it
		// leaves valid, because the split replaces markNode.
		long markPosition = TextOffsetToPosition.INSTANCE.get(
		    markNode, markOffset, true);
		if (markPosition < 0)
		    return false;

		Element clone = te.split(target, dotNode, dotOffset);
		if (clone == null)
		    return false;

		TextOffset markOffset2 = PositionToTextOffset.INSTANCE.getFromEnd(
		    documentView.getDocument(), markPosition);
		if (markOffset2 == null)
		    return false;

		dotNode = markOffset2.text;
		dotOffset = markOffset2.offset;
		if (te.canSplit(clone, dotNode) == false)
		    return false;

		if (te.split(clone, dotNode, dotOffset) == null)
		    return false;

		targetToUnwrap = clone;
	    } else if (justTest)
		return false;
	}

	if (targetToUnwrap != null) {
	    ElementEditor ee = getElementEditor(
		documentView, targetToUnwrap.getParentElement());
	    if (ee != null) {
		if (ee.canUnwrap(targetToUnwrap)) {
		    // The saved dot is clamped into the unwrapped range: a caret before it moves to its
		    // start, one after it to its end.
		    if (dotPosition[0] >= 0) {
			long clonePosition = getElementPosition(
			    targetToUnwrap, false);
			long cloneEndPosition = getElementPosition(
			    targetToUnwrap, true);

			if (clonePosition >= 0 &&
			    PositionToTextOffset.compare(
				dotPosition[0], clonePosition) < 0)
			    dotPosition[0] = clonePosition;
			else if (cloneEndPosition >= 0 &&
				 PositionToTextOffset.compare(
				     dotPosition[0], cloneEndPosition) > 0)
			    dotPosition[0] = cloneEndPosition;
		    }

		    ee.unwrap(targetToUnwrap);

		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Gives the position of the element's first text start, or of its last text end when endFlag
     * is set; 0 when it has no text node.
     */
    private static long getElementPosition(Element element, boolean endFlag) {
	long position = 0L;

	TextNode textNode;

	if (endFlag) {
	    textNode = (TextNode) Traversal.traverseBackwards(
		element, Traversal.textNodeFinder);
	    if (textNode != null)
		position = TextOffsetToPosition.INSTANCE.get(
		    textNode, textNode.getTextLength(), false);
	} else {
	    textNode = (TextNode) Traversal.traverse(
		element, Traversal.textNodeFinder);
	    if (textNode != null)
		position = TextOffsetToPosition.INSTANCE.get(
		    textNode, 0, false);
	}

	return position;
    }

    //----------------------------------------------------------------------
    // Toggle text selection
    //----------------------------------------------------------------------

    private static Node[] canToggleTextSelection(DocumentView documentView,
						 TextNode from, int fromOffset,
						 TextNode to, int toOffset,
						 TextStyle textStyle) {

	TextEditor te = documentView.getTextEditor();
	// The selected range as copied nodes, which are rebuilt and pasted back over the selection.
	Node[] newNodes = te.doCopy(from, fromOffset, to, toOffset);

	if (newNodes != null && newNodes.length != 0) {
	    int count = newNodes.length;
	    Document document = documentView.getDocument();
	    ArrayList<Node> nodes = new ArrayList<Node>();
	    boolean modified = false;
	    // run holds the start index of pending plain nodes to wrap, or -1 when none is pending.
	    int run = -1;

	    for (int i = 0; i < count; ++i) {
		Node node = newNodes[i];
		Inclusion inclusion;

		// Nodes from an inclusion are copied unchanged, together with the following nodes of the
		// same inclusion, after flushing any pending run.
		if ((inclusion = node.getInclusion()) != null) {
		    if (run >= 0) {
			if (appendWrapped(newNodes, run, i-1,
				textStyle, document, nodes))
			    modified = true;
			run = -1;
		    }

		    nodes.add(node.copy());

		    while (i+1 < count &&
			newNodes[i+1].getInclusion() == inclusion) {
			nodes.add(newNodes[i+1].copy());
			++i;
		    }
		} else if (node.getType() == Node.Type.ELEMENT &&
			   textStyle.match((Element) node)) {
		    if (run >= 0) {
			if (appendWrapped(newNodes, run, i-1,
				textStyle, document, nodes))
			    modified = true;
			run = -1;
		    }

		    for (Node contentNode = ((Element) node).getFirstChild();
			 contentNode != null;
			 contentNode = contentNode.getNextSibling()) {

			nodes.add(contentNode.copy());
		    }

		    modified = true;
		} else if (run < 0) {
		    run = i;
		}
	    }

	    if (run >= 0) {
		if (appendWrapped(newNodes, run, count-1,
			textStyle, document, nodes))
		    modified = true;
	    }

	    // Nothing was wrapped or unwrapped, so there is nothing to toggle.
	    if (modified == false)
		return null;

	    // Adjacent text nodes left by unwrapping are merged.
	    newNodes = mergeContiguousText(nodes);
	    // Null is returned when the editor refuses to paste the new nodes over the range.
	    if (te.canPaste(from, fromOffset, to, toOffset, newNodes) == false)
		newNodes = null;

	    return newNodes;
	} else
	    return null;
    }

    private static boolean appendWrapped(Node[] range, int from, int to,
					 TextStyle textStyle,
					 Document document,
					 ArrayList<Node> nodes) {
	boolean modified = false;
	int run = -1;

	for (int i = from; i <= to; ++i) {
	    Node node = range[i];

	    // A node the style may not contain ends the current run and is copied unwrapped: [text,
	    // block, text] becomes [wrap, block, wrap].
	    if (textStyle.mayContain(node, document) == false) {
		if (run >= 0) {
		    nodes.add(wrapInTarget(range, run, i-1, textStyle));
		    modified = true;
		    run = -1;
		}

		nodes.add(node.copy());
	    } else if (run < 0) {
		run = i;
	    }
	}

	if (run >= 0) {
	    nodes.add(wrapInTarget(range, run, to, textStyle));
	    modified = true;
	}

	return modified;
    }

    private static Element wrapInTarget(
	Node[] nodes, int from, int to, TextStyle textStyle) {

	// Attribute patterns are filled from the run's text; the template's empty text is removed
	// before the copies are added.
	Element target = textStyle.copyTemplate(nodes, from, to);
	target.removeAllChildren();
	for (int i = from; i <= to; ++i)
	    target.appendChild(nodes[i].copy());

	return target;
    }

    private static Node[] mergeContiguousText(List<Node> nodes) {
	// A temporary envelope holds the nodes so EditUtil can merge adjacent text.
	Element envelope = new Element(ClipboardFormat.ENVELOPE_NAME);

	for (Node node : nodes)
	    envelope.appendChild(node);

	EditUtil.mergeContiguousText(envelope);

	Node[] range = envelope.getChildren();

	// Each node is detached from the envelope before the array is returned.
	for (Node node : range)
	    envelope.removeChild(node);

	return range;
    }

    private static boolean toggleTextSelection(DocumentView documentView,
					       TextNode from, int fromOffset,
					       TextNode to, int toOffset,
					       Node[] newNodes) {

	MarkManager markManager = documentView.getMarkManager();
	markManager.beginMark();
	long dotPosition = saveDot(markManager);

	TextEditor te = documentView.getTextEditor();
	// The paste replaces the selected range with the prepared nodes.
	te.paste(from, fromOffset, to, toOffset, newNodes, false);

	restoreDot(markManager, dotPosition);
	markManager.remove("SELECTED2");
	markManager.remove("SELECTED");
	markManager.remove("MARK");
	markManager.endMark();

	return true;
    }

    //----------------------------------------------------------------------
    // Wrap node selection
    //----------------------------------------------------------------------

    private static boolean canWrapNodeSelection(DocumentView documentView,
						Node from, Node to,
						TextStyle textStyle) {

	ElementEditor ee = getElementEditor(
	    documentView, from.getParentElement());
	if (ee == null)
	    return false;

	// canWrap fills fields with the wrappers allowed here; the style's element must be one of
	// them.
	ArrayList<Field> fields = new ArrayList<Field>();

	if (ee.canWrap(from, to, fields) == false)
	    return false;

	return (FieldUtil.findField(fields, textStyle.elementName) != null);
    }

    private static boolean wrapNodeSelection(DocumentView documentView,
					     Node from, Node to,
					     TextStyle textStyle) {

	Element target = wrapInTarget(from, to, textStyle);
	ElementEditor ee = documentView.getElementEditor();
	// The editor is still aimed at the parent by canWrapNodeSelection.
	if (ee.canReplace(from, to, target) == false)
	    return false;

	MarkManager markManager = documentView.getMarkManager();
	markManager.beginMark();
	long dotPosition = saveDot(markManager);

	ee.replace(from, to, target);

	restoreDot(markManager, dotPosition);
	markManager.remove("SELECTED2");
	markManager.remove("SELECTED");
	markManager.remove("MARK");
	markManager.endMark();

	return true;
    }

    private static Element wrapInTarget(
	Node from, Node to, TextStyle textStyle) {

	// The range serves only as text for attribute patterns.
	Node[] nodes = EditUtil.getRange(from.getParent(), from, to);
	Element target = textStyle.copyTemplate(
	    nodes, 0, nodes.length-1);
	target.removeAllChildren();

	// Copies siblings from `from` up to, but not including, `to`, which follows the loop;
	// normalize has put from before to.
	for (Node node = from; node != null && node != to; ) {
	    Node next = node.getNextSibling();
	    target.appendChild(node.copy());
	    node = next;
	}
	target.appendChild(to.copy());

	return target;
    }

    //----------------------------------------------------------------------
    // Insert target
    //----------------------------------------------------------------------

    private static int canInsertTarget(DocumentView documentView,
				       TextNode textNode, int offset,
				       TextStyle textStyle) {
	// Returns -2, -1, 0, 1.

	if (offset == 0) {
	    // Caret just after a matching element.
	    Node previousNode = getPreviousNode(textNode);

	    // Caret at the start of text right after a matching element, as in <em>x</em>|y: -1, so
	    // the caret moves back one character instead of a new element being inserted.
	    if (previousNode != null &&
		previousNode.getType() == Node.Type.ELEMENT &&
		textStyle.match((Element) previousNode))
		return -1;
	} else if (offset == textNode.getTextLength()) {
	    // Caret just before a matching element.
	    Node nextNode = getNextNode(textNode);

	    // The mirror case: caret at the end of text right before a matching element gives 1.
	    if (nextNode != null &&
		nextNode.getType() == Node.Type.ELEMENT &&
		textStyle.match((Element) nextNode))
		return 1;
	}

	ElementEditor ee = getElementEditor(
	    documentView, textNode.getParentElement());
	if (ee == null)
	    return -2;

	// Asks whether the template can go at the caret.
	if (ee.canInsert(textNode, offset, textStyle.getTemplate()))
	    return 0;

	return -2;
    }

    private static Node getPreviousNode(Node node) {
	// The node Traversal.traverseBefore finds before this one with nodeFinder.
	return (Node) Traversal.traverseBefore(node, Traversal.nodeFinder);
    }

    private static Node getNextNode(Node node) {
	return (Node) Traversal.traverseAfter(node, Traversal.nodeFinder);
    }

    private static boolean insertTarget(DocumentView documentView,
					TextNode textNode, int offset,
					TextStyle textStyle, int mode) {

	MarkManager markManager = documentView.getMarkManager();
	markManager.beginMark();

	// The caret-moving modes insert nothing.
	switch (mode) {
	case -1:
	    markManager.getDot().moveToPreviousChar();
	    break;

	case 1:
	    markManager.getDot().moveToNextChar();
	    break;

	default:
	    ElementEditor ee = documentView.getElementEditor();
	    // A null range gives patterns empty text.
	    Element newContents = textStyle.copyTemplate(null, -1, -1);

	    ee.insert(textNode, offset, newContents);

	    // Move the caret inside newContents.
	    documentView.moveDotInto(newContents);
	    break;
	}

	markManager.remove("SELECTED2");
	markManager.remove("SELECTED");
	markManager.remove("MARK");
	markManager.endMark();

	return true;
    }
}
