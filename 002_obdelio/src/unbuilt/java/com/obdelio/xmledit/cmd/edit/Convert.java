/*
 * Converts or wraps a range of nodes, or a dragged text range, into an element chosen from a field
 * list. The range comes from the node selection, from a dragged text selection, or from the
 * implicit node or element at the caret. `prepare` captures the range into
 * `beginLocation`/`endLocation` or `child1`/`child2` and asks the text or element editor whether
 * the operation is allowed. `getFieldChoices` and `doExecute` then read that same state, so
 * `prepare` must run first. `doExecute` edits the document, records undo and history, and leaves
 * the result selected; `resetCommand` clears the shared state.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * The <samp>edit.convert</samp> command (and, through the protected
 * constructor, its wrapping variant).
 *
 * Converts the selected nodes, the dragged text selection or the implicit
 * node or element into an element chosen by the user or specified by the
 * parameter. The wrapping variant wraps the nodes in a new element instead
 * of converting them.
 *
 * <h4>Parameter syntax</h4>
 *
 * Optional &quot;[implicitElement]&quot; or &quot;[implicitNode]&quot;
 * flags, followed by an optional field choice.
 *
 * @see ChooseFieldCommand
 */
public class Convert extends ChooseFieldCommand
{
	/**
	 * When true, even a single selected element is wrapped in a new element instead of being
	 * converted; it also picks which label is used for undo and the prompt.
	 */
	private final boolean wrap;
	
	/**
	 * Beginning of the dragged text selection; <code>null</code> when
	 * the command operates on nodes.
	 */
	private TextLocation beginLocation;
	
	/**
	 * End of the dragged text selection.
	 */
	private TextLocation endLocation;

	/**
	 * First node to be converted or wrapped; <code>null</code> when the
	 * command operates on text.
	 */
	private Node child1;

	/**
	 * Last node to be converted or wrapped.
	 */
	private Node child2;
	
	private FieldChoice choice; // null unless prepared with a field choice.
	
	/**
	 * Candidate fields filled by `canConvert`; it is cleared by `prepare` and `resetCommand`, and
	 * read by `FieldUtil.parseFieldChoice` and `getFieldChoices`.
	 */
	private ArrayList<Field> list;
	
	private final static String convertLabel = Msg.msg("C.convert");
	private final static String wrapLabel = Msg.msg("C.wrap");

	/**
	 * Constructor.
	 */
	public Convert() 
	{
		this(false);
	}
	
	/**
	 * Constructor.
	 */
	protected Convert(boolean wrap) 
	{
		this.list = new ArrayList<Field>();
		
		this.wrap = wrap;
	}
	
	public boolean prepare(DocumentView view, String parameter, int x, int y)
	{
		// All state is reset first, so a range left by an earlier call is never used after this
		// call returns false.
		this.beginLocation = this.endLocation = null;
		this.child1 = this.child2 = null;
		this.choice = null;
		this.list.clear();
		
		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return false;
		}
		
		NodeMark selected = markManager.getSelected();
		if (selected != null) {
			// With only one node selected `getSelected2` returns null, so the range collapses to
			// that single node.
			NodeMark selected2 = markManager.getSelected2();
			if (selected2 == null) {
				selected2 = selected;
			}
			child1 = selected.getNode();
			child2 = selected2.getNode();
		} else {
			TextLocation dot = markManager.getDot();
			if (dot == null) {
				return false;
			}
			
			TextLocation mark = markManager.getMark();
			// A mark that differs from the dot means dragged text; mark becomes the begin and dot
			// the end, without ordering them.
			if (mark != null && 
			    !(mark.getTextNode() == dot.getTextNode() &&
			      mark.getOffset() == dot.getOffset())) {
				beginLocation = mark;
				endLocation = dot;
			} else {
				// For a collapsed caret, `[implicitNode]` is tested before `[implicitElement]`, so
				// if both flags are present the text node wins; with neither flag there is nothing
				// to operate on.
				if (isImplicitNode(parameter)) {
					child1 = child2 = dot.getTextNode();
				} else if (isImplicitElement(parameter)) {
					child1 = child2 = dot.getTextNode().getParentElement();
				} else {
					return false;
				}
			}
		}
		
		// The parent element gives the context for the field choice; a range with no parent
		// element cannot be converted.
		Element parent = (beginLocation != null) ?
		    beginLocation.getTextNode().getParentElement() :
		    child1.getParentElement();
		    
		if (parent == null) {
			return false;
		}
		
		String operand = null;
		if (parameter != null) {
			operand = getOperand(parameter);
			// Anything after the flags that is not a field choice is ignored, so
			// "[implicitElement]" alone ends up with a null operand.
			if (operand != null && !FieldUtil.specifiesFieldChoice(operand)) {
				operand = null;
			}
		}
		
		if (operand == null) { // No field choice in the parameter.
			// Only check that a conversion is possible.
			Allow allow = canConvert(view, null);
			return (allow != Allow.NO);
		}
		
		Allow allow = canConvert(view, list);
		if (allow == Allow.NO) {
			return false;
		}

		// `YES_INCLUDING_TEXT` lets "text" be an accepted choice; a null result means the operand
		// names no allowed field, so `prepare` fails.
		choice = FieldUtil.parseFieldChoice(operand, list, 
					allow == Allow.YES_INCLUDING_TEXT, true, parent);
		return (choice != null);
	}
	
	private final static boolean isImplicitNode(String parameter)
	{
		return (parameter != null &&
			parameter.indexOf("[implicitNode]") >= 0);
	}
	
	private final static boolean isImplicitElement(String parameter)
	{
		return (parameter != null &&
			parameter.indexOf("[implicitElement]") >= 0);
	}
	
	private final static String getOperand(String parameter)
	{
		// The operand is the trimmed text after the last ']'; for example "[implicitElement] para"
		// gives "para", "[implicitNode]" gives null, and "para" with no brackets is returned
		// whole.
		int lb = parameter.lastIndexOf(']');

		String s;
		if (lb < 0) {
			s = parameter; // No [option1][option2].
		} else {
			s = parameter.substring(lb+1);
		}
		
		s = s.trim();
		if (s.length() == 0) {
			s = null;
		}

		return s;
	}
	
	private Allow canConvert(DocumentView view, ArrayList<Field> list)
	{
		Allow allow;
		
		if (beginLocation != null) {
			allow = view.getTextEditor().canConvert
			    (beginLocation.getTextNode(), beginLocation.getOffset(),
			     endLocation.getTextNode(), endLocation.getOffset(),
			     list);
		} else {
			Element parent = child1.getParentElement();
			ElementEditor ed = view.getElementEditor();
			// The element editor is pointed at the parent before any of the queries below, which
			// are asked about that parent's children.
			ed.editElement(parent);

			boolean canWrap;
			// A single element in convert mode is converted in place; every other range (several
			// nodes, a non-element, or wrap mode) goes through `canWrap`.
			if (child1 == child2 && child1 instanceof Element && !wrap) {
				canWrap = ed.canConvert((Element) child1, list);
			} else {
				canWrap = ed.canWrap(child1, child2, list);
			}

			// Conversion to text takes precedence, so `YES_INCLUDING_TEXT` is returned even when
			// `canWrap` is false.
			if (ed.canConvertToText(child1, child2)) {
				allow = Allow.YES_INCLUDING_TEXT;
			} else if (canWrap) {
				allow = Allow.YES;
			} else {
				allow = Allow.NO;
			}
		}
		
		return allow;
	}
	
	public FieldChoice getPreparedFieldChoice()
	{
		return choice;
	}
	
	public FieldChoices getFieldChoices(DocumentView view, String parameter, 
					    boolean forcePrompt, boolean fullEdit)
	{
		// Recomputes the verdict and fills `list` for the range captured by the last `prepare`.
		Allow allow = canConvert(view, list);
		Field [] fields = list.toArray(NO_FIELDS);
		
		Element parent = (beginLocation != null) ?
		    beginLocation.getTextNode().getParentElement() :
		    child1.getParentElement();

		FieldChoice [] choices = FieldChoice.list
		    (fields, allow == Allow.YES_INCLUDING_TEXT, forcePrompt, true, parent);

		return new FieldChoices((wrap ? wrapLabel : convertLabel), 
					choices, parent);
	}

	protected void doExecute(DocumentView view, String parameter, 
				 FieldChoice choice)
	{
		MarkManager markManager = view.getMarkManager();
		// `beginMark` and `endMark` bracket all mark changes made by this execution.
		markManager.beginMark();
		
		Node result = null;
		
		if (beginLocation != null) {
			TextEditor ed = view.getTextEditor();
			if (choice.text) {
				result = ed.convertToText(beginLocation, endLocation);
			} else if (choice.name != null) {
				result = ed.convert(beginLocation, endLocation, 
						    choice.field, choice.name);
			} else {
				result = ed.convert(beginLocation, endLocation, 
						    choice.field, choice.template);
			}
		} else {
			ElementEditor ed = view.getElementEditor();
			if (choice.text) {
				result = ed.convertToText(child1, child2);
			} else if (child1 == child2 && child1 instanceof Element && !wrap) {
				if (choice.name != null) {
					result = ed.convert((Element) child1, choice.field, 
							    choice.name);
				} else {
					result = ed.convert((Element) child1, choice.field, 
							    choice.template);
				}
			} else {
				if (choice.name != null) {
					result = ed.wrap(child1, child2, choice.field, 
							 choice.name);
				} else {
					result = ed.wrap(child1, child2, choice.field, 
							 choice.template);
				}
			}
		}
		
		String description = wrap ? wrapLabel : convertLabel;
		view.describeUndo(description);
		// The history entry stores the explicit choice that was made, so repeating the command
		// reuses it.
		view.addToCommandHistory(this, makeParameter(parameter, choice),
					 description);	
		
		markManager.remove("MARK");
		markManager.remove("SELECTED2");
		
		// A result that is not attached to a document is treated like no result at all.
		if (result != null && result.getDocument() == null) {
			result = null; // Not part of the document.
		}

		// The new node becomes the selection and the caret moves into it; otherwise the selection
		// is dropped.
		if (result == null) {
			markManager.remove("SELECTED");
		} else {
			markManager.set("SELECTED", result);
			view.moveDotInto(result);
		}
		markManager.endMark();
	}
	
	protected String makeParameter(String parameter, FieldChoice choice)
	{
		StringBuilder buffer = new StringBuilder();
		// The implicit flag is kept and followed by the formatted choice, giving for example
		// "[implicitElement] " plus the choice text.
		if (isImplicitElement(parameter)) {
			buffer.append("[implicitElement] ");
		} else if (isImplicitNode(parameter)) {
			buffer.append("[implicitNode] ");
		}
		buffer.append(FieldUtil.formatFieldChoice(choice));
		return buffer.toString();
	}
	
	public void resetCommand()
	{
		beginLocation = endLocation = null;
		child1 = child2 = null;
		choice = null;
		list.clear();
	}
}
