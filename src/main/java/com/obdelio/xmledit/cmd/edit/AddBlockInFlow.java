/*
 * Adds a block element next to the caret or selected node. prepare climbs from that node to the
 * first ancestor that is not inline and whose type allows the element. It then picks the next
 * non-inline element sibling as the insertion point and asks the ElementEditor for the matching
 * field. prepare must run first: it stores the name or template, the insertion point and the field
 * in fields. doExecute uses those fields, selects the new element and then clears them. The set of
 * inline names is computed once and cached as a document property.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

// Inserts a block element (specified by name or by "#template(name,
// template)") after the selected node or the node containing the caret,
// in the nearest ancestor which is not an inline element and which can
// contain the block element.
//
// The argument may start with "[container]": the child elements of
// container are then considered to be inline elements. Otherwise the
// inline element names are read from the "<configuration>
// inlineElementNames" system property.

public class AddBlockInFlow extends RecordableCommand
{
	/**
	 * Set by parseInsertName. When a template is used, insertName is the template's element name.
	 */
	protected Name insertName;
	protected ElementTemplate insertTemplate;
	protected ElementTemplates elementTemplates;

	/**
	 * Position for the insertion; null appends after parent's last child.
	 */
	protected Node beforeNode;
	protected Field insertField;
	/**
	 * Filled by editor.canInsert with the fields allowed at beforeNode, then searched for
	 * insertField.
	 */
	protected ArrayList<Field> list = new ArrayList<Field>();

	public boolean prepare(DocumentView view, String args,
		int x /*ignored*/, int y /*ignored*/)
	{
		// Cleared first so a failed prepare leaves no state from an earlier run.
		insertName = null;
		insertTemplate = null;
		elementTemplates = null;
		beforeNode = null;
		insertField = null;

		list.clear();

		// do not call enforceConstraint().

		MarkManager marks = view.getMarkManager();
		// Refuses when a mark or a secondary selection exists; only a single selected node or a
		// plain caret is handled.
		if (marks == null ||
		    marks.getMark() != null || marks.getSelected2() != null)
		{
			return false;
		}

		Node node = null;

		// A selected node takes precedence over the caret's text node.
		NodeMark selected = marks.getSelected();
		if (selected == null) {
			TextLocation dot = marks.getDot();
			if (dot != null) {
				node = dot.getTextNode();
			}
		} else {
			node = selected.getNode();
		}

		if (node == null) {
			return false;
		}

		Document doc = view.getDocument();

		if (!parseInsertName(args, doc)) {
			return false;
		}

		DocumentType docType = (DocumentType)doc.getProperty(
			Constants.DOCUMENT_TYPE_PROPERTY);
		if (docType == null) {
			return false;
		}

		Map inline_names = getInlineNames(doc, docType, args);

		Element parent = node.getParentElement();

		// Example: caret in text inside inline element E, in paragraph P that cannot hold the
		// block, in section S that can. E is skipped because it is inline, P because it cannot
		// contain the block, and the loop stops with node = P and parent = S.
		for (; ;) {
			// Reaching the root without a suitable ancestor fails.
			if (parent == null) {
				return false;
			}

			if (inline_names.containsKey(parent.getName()) ||
			    !canContain(parent, insertName, docType))
			{
				node = parent;
				parent = node.getParentElement();
				continue;

			} else {
				break;
			}
		}

		// Skips text, other non-element nodes and inline elements, so the block lands after any
		// inline run that follows node.
		beforeNode = node.getNextSibling();
		while (beforeNode != null) {
			if (beforeNode.getType() == Node.Type.ELEMENT &&
	    		    !inline_names.containsKey(
			    	((Element)beforeNode).getName()))
			{
				break;
			} else {
				beforeNode = beforeNode.getNextSibling();
			}
		}

		// beforeNode may be null, i.e. the block element is inserted
		// after the last child of parent.

		ElementEditor editor = view.getElementEditor();

		editor.editElement(parent);
		if (editor.canInsert(beforeNode, list) == Allow.NO) {
			return false;
		}

		// A template is checked against the allowed fields; a plain name needs a field of that
		// name.
		if (insertTemplate != null) {
			insertField = FieldUtil.checkTemplate(insertTemplate, list,
				parent, elementTemplates);
		} else {
			insertField = FieldUtil.findField(list, insertName);	
		}
		return insertField != null;
	}

	/*
	Sets insertName or insertTemplate when parsing of args went OK.
	Sets elementTemplates when parsing a template.
	*/
	protected boolean parseInsertName(String args, Document doc)
	{
		if (args == null) {
			return false;
		}

		// Skips an optional "[container]" prefix and then spaces: "[para] note" leaves start at
		// "note".
		int start = args.indexOf(']');
		if (start < 0) {
			start = 0;
		} else {
			++start;
		}

		for (int len = args.length(); start < len; ++start) {
			char ch = args.charAt(start);
			if (ch != ' ') {
				break;
			}
		}

		// An argument that is empty after the prefix fails.
		if (start >= args.length()) {
			return false;
		}
		return doParseInsertName(args, start, doc);
	}

	protected boolean doParseInsertName(String args, int start, Document doc)
	{
		char ch = args.charAt(start);

		if (ch != '#') {
			insertName = Name.fromString(args.substring(start));
			return insertName != null;
		}

		// "#template(" is the only '#' form accepted.
		if (args.indexOf("#template(") == start) {
			elementTemplates = (ElementTemplates)doc.getProperty(
				com.obdelio.xmledit.edit.Constants.ELEMENT_TEMPLATES_PROPERTY);
			if (elementTemplates == null) {
				return false;
			}

			int end = args.lastIndexOf(')');
			if (end <= "#template(".length()) {
				return false;
			}

			// Example: "#template(sect, simple)" gives templateArgs "sect, simple", split at the
			// last comma into "sect" and "simple".
			String templateArgs = args.substring(
				start+"#template(".length(), end);

			int comma = templateArgs.lastIndexOf(',');
			// A comma at either end means an empty element or template name.
			if (comma <= 0 || comma == templateArgs.length()-1) {
				return false;
			}

			String elementName = templateArgs.substring(0, comma).trim();
			String templateName = templateArgs.substring(comma+1).trim();

			Name name = Name.fromString(elementName);
			if (name == null) {
				return false;
			}

			insertTemplate = elementTemplates.get(name, templateName);
			if (insertTemplate == null) {
				return false;
			}
			insertName = insertTemplate.getElementName();
		} else {
			return false;
		}

		return true;
	}

	// Returns true if the type of the specified element has a child
	// element field named insertName or if this type is unknown.
	protected static final boolean canContain(Element el, Name insertName,
		DocumentType docType)
	{
		// An unknown element type counts as able to contain the element.
		ElementType eltype = docType.getElementType(el);
		if (eltype == null) {
			return true; // optimistic
		}

		Field[] fields = eltype.getChildElementFields();
		for (int i = 0; i < fields.length; ++i) {
			// Names are compared with ==, so only the same Name instance matches.
			if (insertName == fields[i].getFieldName()) {
				return true;
			}
		}
		return false;
	}

	protected Map<Name, Name> getInlineNames(Document doc, DocumentType docType,
		String args)
	{
		// The cached map was built from the args of the first call. A later call with a different
		// "[container]" prefix gets the same map.
		Map inline_names = (Map)doc.getProperty(
			INLINE_ELEMENT_NAMES_PROPERTY);
		if (inline_names == null) {
			inline_names = doGetInlineNames(doc, docType, args);

			assert inline_names != null;

			// Stored even when empty or partly filled after an error, so that result persists for
			// the document.
			doc.putProperty(INLINE_ELEMENT_NAMES_PROPERTY, inline_names);
		}

		return inline_names;
	}

	protected static final Name INLINE_ELEMENT_NAMES_PROPERTY = 
		Name.get(Constants.PROPERTY_NAMESPACE, "inlineElementNames");

	protected Map<Name, Name> doGetInlineNames(Document doc, DocumentType docType,
		String args)
	{
		// Keyed by Name identity, so the later containsKey(parent.getName()) lookups match
		// instances rather than equal names.
		Map inline_names  = new IdentityHashMap();

		Name container_name = null;
		int rbracket = args.indexOf(']');
		// The prefix is recognised only when args starts with '[' and a ']' follows: "[para] note"
		// gives container name "para".
		if (rbracket > 0) {
			if (args.charAt(0) == '[') {
				String name = args.substring(1, rbracket).trim();

				container_name = Name.fromString(name);

				if (container_name == null) {
					reportError(doc, "'" + name + "', not a Name");
					// With an invalid container name, no element is treated as inline.
					return inline_names;
				}
			}
		}

		if (container_name == null) {
			// Read the "<configuration> inlineElementNames"
			// system property.

			if (!parseInlineElementNames(doc, docType, inline_names)) {
				// The error is only printed; whatever names were collected are still used.
				reportError(doc, "missing or invalid property " +
					"\"$c inlineElementNames\"");
			}
		} else {
			if (!getChildElementNames(docType, container_name,
				inline_names))
			{
				reportError(doc, "cannot determine the names " + 
					"of the child elements of " +
					container_name);
			}
		}

		return inline_names;
	}

	private static void reportError(Document doc, String message)
	{
		String cfgName = "";

		// The configuration name is added to the message only when the document has one.
		String n = (String)doc.getProperty(
			Constants.CONFIGURATION_NAME_PROPERTY);
		if (n != null) {
			cfgName = " in configuration \"" + n + "\"";
		}

		System.err.println("" + "addBlockInFlow" + cfgName + ": " + message);
	}

	public static final boolean parseInlineElementNames(Document doc,
		DocumentType docType, Map<Name, Name> inline_names)
	{
		boolean ok = false;

		String cfgName = (String)doc.getProperty(
			Constants.CONFIGURATION_NAME_PROPERTY);
		if (cfgName != null) {
			// The key is the configuration name, a space, then "inlineElementNames".
			String names = System.getProperty(cfgName + 
				" inlineElementNames");
			if (names != null && names.trim().length() > 0) {
				ok = doParseInlineElementNames(names, docType, 
					inline_names);
			}		
		}

		return ok;
	}

	private static final boolean doParseInlineElementNames(String names,
		DocumentType docType, Map<Name, Name> inline_names)
	{
		String[] n = StringUtil.split(names.trim());
		int n_len = n.length;
		if (n_len == 0) {
			return false;
		}

		for (int i = 0; i < n_len; ++i) {
			String s = n[i];

			boolean is_container = false;
			// An item "container(X)" adds the child element names of X instead of X itself.
			if (s.startsWith("container(") && s.endsWith(")")) {
				s = s.substring(
					"container(".length(), s.length()-1);
				is_container = true;
			}

			Name name = Name.fromString(s);
			if (name == null) {
				// Stops at the first invalid item; names added before it stay in the map.
				return false;
			}

			if (is_container) {
				if (!getChildElementNames(docType, name, 
					inline_names))
				{
					return false;
				}
			} else {
				inline_names.put(name, name);
			}
		}

		return true;
	}

	public static final boolean getChildElementNames(DocumentType docType, 
		Name containerName, Object collection)
		// collection is either a Map or a List.
	{
		// A Map receives name-to-name entries, while a List is appended to and may get duplicates.
		boolean ok = false;

		// The element type of the container is looked up for a detached element of that name,
		// i.e. as a top-level element (a global declaration of the schema).
		ElementType eltype1 = docType.getElementType(new Element(containerName));
		ElementType[] eltypes = (eltype1 == null)? null : new ElementType[] { eltype1 };
		if (eltypes != null) {
			for (ElementType eltype : eltypes) {
				Field[] fields = eltype.getChildElementFields();
				for (int j = 0; j < fields.length; ++j) {
					Name name = fields[j].getFieldName();

					// Fields with a null name are skipped.
					if (name != null) {
						if (collection instanceof Map) {
							((Map)collection).put(name, name);
						} else {
							((List)collection).add(name);
						}	
					}
				}
			}

			// True whenever the container's type is found, even if it has no child element fields.
			ok = true;
		}

		return ok;
	}

	protected Object doExecute(DocumentView view, String args,
		int x /*ignored*/, int y /*ignored*/)
	{
		ElementEditor editor = view.getElementEditor();
		MarkManager marks = view.getMarkManager();

		Element element;

		// The insertion and all mark changes are grouped between beginMark and endMark.
		marks.beginMark();
		{
			if (insertTemplate != null) {
				element = editor.insert(beforeNode, insertField,
					insertTemplate);
			} else {
				element = editor.insert(beforeNode, insertField,
					insertName);
			}

			// The undo label uses only the local part of the name.
			view.describeUndo(Msg.msg("ABIF.add",
					insertName.localPart));

			marks.remove("MARK");
			marks.remove("SELECTED2");
			// The new element becomes the only selection, and the caret is then moved into it.
			marks.set("SELECTED", element);

			view.moveDotInto(element);
		}
		marks.endMark();

		// Cleared so the next execution needs a fresh prepare.
		insertName = null;
		insertTemplate = null;
		elementTemplates = null;

		beforeNode = null;
		
		insertField = null;
		list.clear();

		return null;
	}
}
