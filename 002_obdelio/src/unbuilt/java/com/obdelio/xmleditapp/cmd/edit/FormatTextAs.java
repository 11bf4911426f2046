/*
 * Turns plain clipboard text into XML by filling an element template. prepare reads the clipboard,
 * rejects empty or XML text, and resolves the template from a "#template(name, title)" parameter.
 * doExecute copies the template and finds its placeholder variable. It then splits the text into
 * rows for that variable, repeats the replicable element once per row with the placeholder
 * replaced, and returns the result as an XML string. The template and clipboard text pass from
 * prepare to doExecute through fields, which doExecute clears once it has used them.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.view.DocumentView;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
   Formats clipboard text according to an element template.
*/
public class FormatTextAs extends RecordableCommand
{
    public FormatTextAs()
    {
    }

    public boolean prepare(DocumentView view, String param, int panelX, int panelY)
    {
	// Both fields are cleared so a refused prepare leaves nothing behind for doExecute.
	elementTemplate = null;
	pastable = null;

	Document doc = view.getDocument();
	if (doc == null) {
	    return false;
	}

	pastable = Clipboard.get(view.getPanel());
	// Text starting with an XML declaration is already XML and is not formatted.
	if (pastable == null || pastable.length() == 0 ||
	    pastable.startsWith("<?xml ")) {
	    return false;
	}

	// Possible template.

	elementTemplate = getElementTemplate(doc, param);
	if (elementTemplate != null) {
	    return true;
	} else {
	    return false;
	}
    }

    private static final ElementTemplate getElementTemplate(Document doc,
							    String param)
    {
	if (param != null && param.startsWith("#template(")) {
	    // Syntax: "#template(namespacePrefix:localName, title)" or
	    // "#template(localName, title)".

	    Object obj = doc.getProperty(Constants.ELEMENT_TEMPLATES_PROPERTY);
	    if (obj == null) {
		return null;
	    }
	    ElementTemplates elementTemplates = (ElementTemplates)obj;

	    int end = param.lastIndexOf(')');
	    // 10 is the length of "#template(", so end <= 10 means an empty argument or no ')' after
	    // the prefix.
	    if (end <= 10) {
		return null;
	    }

	    String expr = param.substring(10, end);
	    // Splits on the first comma so the title may itself contain commas, e.g. "#template(p, Para)"
	    // gives name "p" and title "Para"; an empty name or title is rejected.
	    int comma = expr.indexOf(',');

	    if (comma <= 0 || comma == expr.length()-1) {
		return null;
	    }

	    String nameString = expr.substring(0, comma).trim();
	    String title = expr.substring(comma+1).trim();

	    Name name = Name.fromString(nameString);
	    if (name == null) {
		return null;
	    }

	    // The template must match both the element name and the title.
	    return elementTemplates.get(name, title);
	}

	return null;
    }

    protected Object doExecute(DocumentView view, String param, int panelX, int panelY)
    {
	// Works on a copy so the stored template stays unchanged across runs.
	Element elem = elementTemplate.copyElement();

	elementName = elem.getName();
	String title = elementTemplate.getTitle();
	elementTemplate = null;

	// The envelope gives the copy a parent, so new rows can be added as siblings of a top-level
	// replicable element.
	Element envelope = new Element(ClipboardFormat.ENVELOPE_NAME);
	envelope.appendChild(elem);

	Object[] objs = new Object[2];
	// objs[0] receives the first placeholder text node and objs[1] its variable, or null when the
	// template mixes variables.
	FormatTextAs.checkVariable(elem, objs);

	if (objs[0] == null || objs[1] == null) {
	    Alert.showError(view.getPanel(), 
			    Msg.msg("FTA.unusableTemplate", title, Variable.joinAll(", ")));
	    return EXECUTION_FAILED;
	}

	Text variableText = (Text)objs[0];
	Variable variable = (Variable)objs[1];

	Object[] text = splitText(pastable, variable);
	pastable = null;

	if (text == null) {
	    Alert.showError(view.getPanel(), Msg.msg("FTA.unusableText"));
	    return EXECUTION_FAILED;
	}

	// -------------------------------------------------------------

	boolean fieldVar = (variable == Variable.FIELD);
	// FIELD rows need the row element above the cell, while other variables repeat the innermost
	// replicable element.
	Element replicate = lookupReplicable(variableText, fieldVar);

	// Reaching the envelope means the template copy holds no row element for the variable.
	if (replicate == null ||
	    replicate == envelope) {
	    Alert.showError(view.getPanel(), 
			    Msg.msg("FTA.inconsistentTemplate", title, variable.toString()));
	    return EXECUTION_FAILED;
	}

	replicate(fieldVar, replicate, variable, text);

	if (envelope.getChildElementCount() > 1) {
	    return toString(envelope);
	} else {
	    return toString(elem);
	}
    }

    /**
     * Depth-first over all descendants: the first placeholder fixes the variable, and a later
     * different one sets objs[1] to null for good, since the else-branch needs objs[1] non-null.
     */
    private static final void checkVariable(Element elem, Object[] objs)
    {
	Node child = elem.getFirstChild();

	while (child != null) {
	    switch (child.getType()) {
	    case TEXT:
		Text text = (Text)child;
		Variable variable = Variable.find(text.getText());

		if (variable != null) {
		    if (objs[0] == null) {
			objs[0] = text;
			objs[1] = variable;
		    } else if (objs[1] != null && objs[1] != variable) {
			// inconsistent usage, discard.
			objs[1] = null;
		    }
		} // else not a variable.

		break;

	    case ELEMENT:
		checkVariable((Element)child, objs);
		break;
	    }

	    child = child.getNextSibling();
	}
    }

    /**
     * LINES keeps the whole text as one row; LINE makes each non-blank line a row; LINE_GROUP
     * joins runs of non-blank lines with a space; FIELD splits each line on tabs. For example,
     * "x\ny\n\nz" gives ["x y","z"] as LINE_GROUP, and "a\tb\nc" gives [["a","b"],["c"]] as FIELD.
     */
    private static final Object[] splitText(String pastable, Variable variable)
    {
	if (variable == Variable.LINES) {
	    return new String[] { pastable };
	}

	ArrayList<String> list = new ArrayList<String>();
	StringBuilder buffer = new StringBuilder();
	LineNumberReader r = new LineNumberReader(new StringReader(pastable));

	String lineBuffer;
	boolean groupLines = (variable == Variable.LINE_GROUP);

	while ((lineBuffer = readLine(r)) != null) {
	    lineBuffer = XMLText.filterText(lineBuffer);

	    if (lineBuffer.trim().length() == 0) {
		if (groupLines) {
		    if (buffer.length() > 0) {
			// Paragraph break detected.
			list.add(buffer.toString());
			buffer = new StringBuilder();
		    }
		} // else:
		  // Ignore empty lines.
	    } else if (groupLines) {
		// Append line to current paragraph.
		if (buffer.length() > 0) {
		    buffer.append(' '); // XXX: CR|LF.
		}
		buffer.append(lineBuffer);
	    } else {
		list.add(lineBuffer);
	    }
	}

	if (groupLines) {
	    if (buffer.length() > 0) {
		list.add(buffer.toString());
	    }
	}

	int count = list.size();
	// No rows, for example blank-only text, makes doExecute report unusable text.
	if (count == 0) {
	    // Cannot convert any 'line' to a table.
	    return null;
	}

	if (variable == Variable.FIELD) {
	    // Split again, on tab this time.
	    String[][] result = new String[count][];

	    for (int ii = 0; ii < count; ++ii) {
		String[] matrix = StringUtil.split(list.get(ii),
						   '\t');

		for (int jj = 0; jj < matrix.length; ++jj) {
		    matrix[jj] = XMLText.collapseWhiteSpace(matrix[jj]);
		}

		result[ii] = matrix;
	    }

	    return result;
	} else {
	    // Return the paragraphs.
	    String[] result = new String[count];
	    list.toArray(result);

	    for (int ii = 0; ii < count; ++ii) {
		result[ii] = XMLText.collapseWhiteSpace(result[ii]);
	    }

	    return result;
	}
    }

    /**
     * Reading a StringReader is not expected to throw; on an exception the trace is printed and
     * reading stops as at end of text.
     */
    private static final String readLine(LineNumberReader r)
    {
	try {
	    return r.readLine();
	} catch (IOException io) {
	    io.printStackTrace();
	    return null;
	}
    }

    /**
     * Climbs from the node, or from its parent for a non-element node, to the first ancestor
     * carrying the replicate attribute, and falls back to the start element. For a field the
     * search repeats from that element's parent: text in a replicable td inside a replicable tr
     * gives td, or tr for a field.
     */
    private static final Element lookupReplicable(Node from, boolean varIsInField)
    {
	Element elem = null;
	Element begin = (from.getType() == Node.Type.ELEMENT) ? 
	    (Element)from : from.getParentElement();

	// Inner-most "replicable element".
	
	Element ancestor = begin;
	while (ancestor != null) {
	    if (ancestor.hasAttribute(REPLICATE_ATTR)) {
		elem = ancestor;
		break;
	    }

	    ancestor = ancestor.getParentElement();
	}

	if (elem == null) {
	    // No replicable ancestor: use the inner-most element.
	    elem = begin;
	}

	if (varIsInField && elem != null) {
	    // Now outer most "replicable element".

	    begin = elem.getParentElement();
	    elem = null;

	    ancestor = begin;
	    while (ancestor != null) {
		if (ancestor.hasAttribute(REPLICATE_ATTR)) {
		    elem = ancestor;
		    break;
		}

		ancestor = ancestor.getParentElement();
	    }		

	    if (elem == null) {
		elem = begin;
	    }
	}

	return elem;
    }

    /**
     * For each row, cur is filled and next is prepared. next is the following sibling element when
     * that still holds the placeholder, so pre-made rows are reused. Otherwise next is a copy of
     * cur taken before filling, so it keeps the placeholder. For three rows and one template row,
     * the template is filled in place, two copies are filled and inserted, and the last spare copy
     * is never attached.
     */
    private static final void replicate(boolean varIsField, Element template,
					Variable variable, Object[] paragraphs)
    {
	Element parentElem = template.getParentElement();
	Node previous = template.getPreviousSibling();

	Element next;
	Element cur;

	{
	    next = template;

	    for (int ii = 0; ii < paragraphs.length; ++ii) {
		cur = next;
		next = FormatTextAs.nextSiblingElement(cur);

		if (next == null || !FormatTextAs.containsVar(next, variable)) {
		    // If next cannot be used to output another row
		    // then copy cur before it is filled in.
		    next = (Element)cur.copy();
		}

		if (varIsField) {
		    // Data actually located in a sequence of fields.

		    Text container = FormatTextAs.findVarContainer(cur,
								   variable);
		    Element fillIn = null;

		    if (container != null) {
			fillIn = lookupReplicable(container, false);
		    }

		    // Each cell of this row fills one replicable field element inside the row, through a
		    // non-field recursive call.
		    if (fillIn != null) {
			FormatTextAs.replicate(false, fillIn, variable,
					       (String[])paragraphs[ii]);
		    }
		} else {
		    FormatTextAs.substituteVar(cur, variable,
					       (String)paragraphs[ii]);
		}

		// A null parent marks a fresh copy, which is inserted right after the previous row.
		if (cur.getParent() == null) {
		    // not yet inserted.
		    parentElem.insertChild(previous.getNextSibling(), cur);
		}

		// Filled rows lose the replicate attribute; rows left unfilled are removed by the loop
		// below.
		cur.removeAttribute(REPLICATE_ATTR);
		previous = cur;
	    }
	}

	// -----------------------------------------------------------------

	while (next != null &&
	       next.getParent() == parentElem &&
	       FormatTextAs.containsVar(next, variable)) {
	    // Removes following sibling rows of the same parent that still hold the placeholder; a
	    // detached spare copy stops the loop at once.
	    cur = next;
	    next = FormatTextAs.nextSiblingElement(cur);

	    parentElem.removeChild(cur);
	}
    }

    private static final Element nextSiblingElement(Element elem)
    {
	Node sibling = elem.getNextSibling();

	while (sibling != null) {
	    if (sibling.getType() == Node.Type.ELEMENT) {
		return (Element)sibling;
	    }

	    sibling = sibling.getNextSibling();
	}

	return null;
    }    

    private static final boolean containsVar(Element elem, Variable variable)
    {
	return findVarContainer(elem, variable) != null;
    }

    /**
     * Depth-first search for the first text node whose find() result is this variable.
     */
    private static final Text findVarContainer(Element elem, Variable variable)
    {
	Node node = elem.getFirstChild();

	while (node != null) {
	    switch (node.getType()) {
	    case TEXT:
		Text text = (Text)node;
		Variable variable1 = Variable.find(text.getText());

		if (variable1 == variable) {
		    return text;
		}

		break;

	    case ELEMENT:
		Text container = FormatTextAs.findVarContainer((Element)node,
							       variable);
		if (container != null) {
		    return container;
		}

		break;
	    }

	    node = node.getNextSibling();
	}

	return null;
    }

    private static final void substituteVar(Element elem, Variable variable,
					    String text)
    {
	Text container = findVarContainer(elem, variable);
	if (container != null) {
	    // All occurrences are replaced, but only within that single text node.
	    container.setText(StringUtil.replaceAll(container.getText(),
					    variable.toString(), text));
	}
    }

    private static final String toString(Element elem)
    {
	StringWriter str = new StringWriter();
	// The result starts with an XML declaration, the same prefix that Drop and prepare treat as
	// XML.
	str.write("<?xml version='1.0'?>\n");

	DocumentWriter w = new DocumentWriter(str);
	try {
	    w.write(elem);
	} catch (IOException ignored) {}

	return str.toString();
    }

///

    private static enum Variable
    {
	LINE,
	LINES,
	LINE_GROUP,
	FIELD;

	/**
	   If the text contains one (and only one) variable then returns
	   the variable. If the text contains multiple variables then
	   return an arbitrary variable. If the text contains no variable
	   then returns null.
	*/
	public static Variable find(String text)
	{
	    // The checks run in a fixed order, so text holding both {$line} and {$field} counts as
	    // LINE.
	    if (text.indexOf("{$line}") >= 0) {
		return LINE;
	    } else if (text.indexOf("{$lines}") >= 0) {
		return LINES;
	    } else if (text.indexOf("{$lineGroup}") >= 0) {
		return LINE_GROUP;
	    } else if (text.indexOf("{$field}") >= 0) {
		return FIELD;
	    } else {
		return null;
	    }
	}

	public String toString()
	{
	    switch (this) {
	    case LINE:
		return "{$line}";
	    case LINES:
		return "{$lines}";
	    case LINE_GROUP:
		return "{$lineGroup}";
	    case FIELD:
		return "{$field}";
	    }

	    return "???";
	}

	public static String joinAll(String separator)
	{
	    // The separator goes before every value but the first: joinAll(", ") gives "{$line},
	    // {$lines}, {$lineGroup}, {$field}".
	    StringBuilder buf = new StringBuilder();

	    for (Variable item : Variable.values()) {
		if (item.ordinal() > 0) {
		    buf.append(separator);
		}

		buf.append(item.toString());
	    }

	    return buf.toString();
	}
    }

    /**
     * Set by prepare and cleared by doExecute right after the copy is made.
     */
    protected ElementTemplate elementTemplate;

    // Name of the element copied from the template by the last call to
    // doExecute().
    protected Name elementName;

    // Clipboard text read by the last call to prepare().
    private String pastable;

    /**
     * Attribute in the configuration namespace that marks the elements repeated per row.
     */
    private static final Name REPLICATE_ATTR = Name.get(Namespace.CONFIGURATION,
							"replicate");
}
