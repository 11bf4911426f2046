package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

/**
   Implements the Insert command.
   <p>
   The command takes a parameter which indicates which type of node 
   (element, text) must be inserted and <em>where</em> it must be inserted.
   Available parameters are:
   <table border="0" cellspacing="0">
   <tr>
   <td id="AE">into</td>
   <td>
     <p class="TableCell1">
     Insert a node just inside the selected element.
     <br>
     </p>
   </td>
   </tr>
   <tr>
   <td id="AE">before</td>
   <td>
     <p class="TableCell1">
     Insert a node just before the selected node.
     <br>
     </p>
   </td>
   </tr>
   <tr>
   <td id="AE">before[implicitNode]</td>
   <td>
     <p class="TableCell1">
     Insert a node just before the selected or implied (N2) node.
     <br>
     </p>
   </td>
   </tr>
   <tr>
   <td id="AE">before[implicitElement]</td>
   <td>
     <p class="TableCell1">
     Insert a node just before the selected or implied (N2) element.
     <br>
     </p>
   </td>
   </tr>
   <tr>
   <td id="AE">after</td>
   <td>
     <p class="TableCell1">
     Insert a node just after the selected node.
     <br>
     </p>
   </td>
   </tr>
   <tr>
   <td id="AE">after[implicitNode]</td>
   <td>
     <p class="TableCell1">
     Insert a node just after the selected or implied (N2) node.
     <br>
     </p>
   </td>
   </tr>
   <tr>
   <td id="AE">after[implicitElement]</td>
   <td>
     <p class="TableCell1">
     Insert a node just after the selected or implied (N2) element.
     <br>
     </p>
   </td>
   </tr>
   </table>
   
   </p>
   <p>
   The command calls 
   {@link com.obdelio.xmledit.edit.ElementEditor#editElement ElementEditor.editElement}
   with the parent element of the node to be inserted, which depends on
   the "location" part of the parameter.
  
   @see com.obdelio.xmledit.edit.ElementEditor#insert
*/
public class Insert extends FieldChooserCommand {
    // ------------------------------------------------------------------
    // Public constants
    // ------------------------------------------------------------------

    public static final int INTO                     = 0;
        // Insert into SELECTED element.
    public static final int BEFORE                   = 1;
        // Insert before SELECTED node.
    public static final int BEFORE_IMPLICIT_NODE     = 2;
        // Insert before SELECTED or implied (N2) node.
    public static final int BEFORE_IMPLICIT_ELEMENT  = 3;
        // Insert before SELECTED or implied (N2) element.
    public static final int AFTER                    = 4;
        // Insert after SELECTED node.
    public static final int AFTER_IMPLICIT_NODE      = 5; 
        // Insert after SELECTED or implied (N2) node.
    public static final int AFTER_IMPLICIT_ELEMENT   = 6;
        // Insert after SELECTED or implied (N2) element.

    // ------------------------------------------------------------------
    // Private constants
    // ------------------------------------------------------------------

    private final static String[] parameterNames =	{
        "into", "before", "before[implicitNode]", "before[implicitElement]",
        "after", "after[implicitNode]", "after[implicitElement]"
    };
    
    /**
     * The labels table is indexed in step with parameterNames, so both arrays must keep the same
     * length and order. The three "before" variants share one label, and so do the three "after"
     * variants.
     */
    private final static String[] parameterLabels = {
	"into", "before", "before", "before", "after", "after", "after"
    };

    private static HashMap parameters;

    static {
	parameters = new HashMap();

	// The loop index becomes the parameter code, so parameterNames must list its entries in the
	// order of the INTO..AFTER_IMPLICIT_ELEMENT constants (0 to 6).
	for (int i = 0; i < parameterNames.length; ++i)	{
	    String parameter = parameterNames[i];
	    ParameterInfo info = new ParameterInfo(parameter, i, 
		Msg.msg("I." + parameterLabels[i]));
	    parameters.put(parameter, info);
	}
    }

    // ------------------------------------------------------------------
    // Private variables
    // ------------------------------------------------------------------

    // Most memo fields below are initialized by prepareCommand.

    /**
       If non-null the new node must be inserted in a text node.
    */
    private TextNode textNode = null;

    /**
       If textNode is non-null, the insertion point is located
       at the specified offset in textNode.
    */
    private int textOffset = -1;

    /**
       If non-null, the new node must be inserted into its parent element
       before beforeChild.
    */
    private Node beforeChild = null;

    /**
     * Stays null when the parameter names no field, which makes executeCommand open the
     * field-chooser dialog instead of inserting directly.
     */
    private FieldChooser.Info info = null;

    /**
     * This list is shared scratch space: canInsert fills it with the insertable fields, and
     * getMenuItems later clears it and reuses it for label/parameter pairs.
     */
    private ArrayList list = new ArrayList();

    private final static Field[] NO_FIELDS = new Field[0];

    // ------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------

    public boolean prepareCommand(Gadget theGadget, String parameter,
	int x, int y)
    {
	DocumentView documentView = (DocumentView) theGadget;
	// Every memo field is reset first so that nothing left over from an earlier preparation leaks
	// into this one.
	textNode = null;
	textOffset = -1;
	beforeChild = null;
	info = null;
	ParameterInfo parameterInfo = null;

	if (parameter != null) {
	    parameterInfo = getParameterInfo(parameter);
	}

	if (parameterInfo == null) {
	    return false;
	}

	MarkManager markManager = documentView.getMarkManager();

	// An existing text selection (MARK) rules out insertion.
	if (markManager == null || markManager.getMark() != null) {
	    return false;
	}

	NodeMark selected2 = markManager.getSelected2();

	// "into" needs a single insertion point, so a two-node selection (SELECTED2) is refused.
	if (selected2 != null && parameterInfo.code == INTO) {
	    return false;
	}

	NodeMark selected = markManager.getSelected();
	TextLocation dot = markManager.getDot();

	// This element is the parent element of the new node/text.
	Element theElement = null;

	switch (parameterInfo.code) {
	case INTO: {
	    if (selected == null) {
		// Remember DOT.
		if (dot == null) {
		    return false;
		}

		textNode = dot.getTextNode();
		textOffset = dot.getOffset();
		theElement = textNode.getParentElement();
	    } else {
		Node theNode = selected.getNode();

		// If the SELECTED node (type 4: element) is an empty
		// element -> insert there.
		if (theNode.getNodeType() == 4 && 
		    ((Element) theNode).hasNoChildren())
		{
		    theElement = (Element) theNode;
		} else {
		    // So, having text content is good.
		    if (dot == null) {
			return false;
		    }
		    
		    textNode = dot.getTextNode();

		    // The caret must lie in the selected node itself or in one of its direct text
		    // children. Otherwise the insertion point would not be inside the selected element.
		    if (textNode != theNode && textNode.getParent()!= theNode) {
			return false;
		    }
		    
		    textOffset = dot.getOffset();
		    theElement = textNode.getParentElement();
		}
	    }

	    break;
	}
	case BEFORE:
	case AFTER: {
	    if (selected == null) {
		return false;
	    }

	    // With a two-node selection, whichNode picks one end of the range, chosen by the
	    // before/after flag.
	    Node theNode = CommandUtil.whichNode(
		(parameterInfo.code == BEFORE), selected, selected2);
	    theElement = theNode.getParentElement();

	    if (theElement == null) {
		// A root (document element) node is selected.
		return false;
	    }

	    if (parameterInfo.code == BEFORE) {
		beforeChild = theNode;
	    } else {
		// A null next sibling means "append at the end of the parent", because beforeChild == null
		// inserts last.
		beforeChild = theNode.getNextSibling();
	    }

	    break;
	}
	case BEFORE_IMPLICIT_NODE:
	case AFTER_IMPLICIT_NODE: {
	    Node theNode;

	    if (selected == null) {
		// Consider DOT.
		if (dot == null) {
		    return false;
		}

		theNode = dot.getTextNode();
	    } else {
		theNode = CommandUtil.whichNode(
		    (parameterInfo.code == BEFORE_IMPLICIT_NODE),
		    selected, selected2);
	    }

	    theElement = theNode.getParentElement();
	    if (theElement == null) {
		return false;
	    }

	    if (parameterInfo.code == BEFORE_IMPLICIT_NODE) {
		beforeChild = theNode;
	    } else {
		beforeChild = theNode.getNextSibling(); 
	    }

	    break;
	}
	case BEFORE_IMPLICIT_ELEMENT:
	case AFTER_IMPLICIT_ELEMENT: {
	    Node theNode;

	    if (selected == null) {
		// Consider DOT.
		if (dot == null) {
		    return false;
		}

		// The caret's text node is replaced by its enclosing element, so the insertion happens
		// next to that element rather than inside it.
		theNode = dot.getTextNode().getParentElement();
	    } else {
		theNode = CommandUtil.whichNode(
		    (parameterInfo.code == BEFORE_IMPLICIT_ELEMENT),
		    selected, selected2);
	    }

	    theElement = theNode.getParentElement();
	    if (theElement == null) {
		// A root (document element) element is selected.
		return false;
	    }

	    if (parameterInfo.code == BEFORE_IMPLICIT_ELEMENT) {
		beforeChild = theNode;
	    } else {
		beforeChild = theNode.getNextSibling(); 
	    }

	    break;
	}
	}

	ElementEditor editor = documentView.getElementEditor();
	// The parent is put into edit mode before any canInsert query. The later canInsert calls and
	// getEditedElement depend on this state.
	editor.editElement(theElement);
	
	// We need an info which includes the id of the field or 
	// the template of the #fixed element.
	// Get it from the parameter or remember the chosen field
	// or #fixed element template for later.
	info = getFieldChooserInfo(parameter, theElement);
	// With no field in the parameter, this only reports whether anything can be inserted at all.
	// The actual choice is deferred to the dialog.
	if (info == null) {
	    if (textNode != null) {
		return editor.canInsert(textNode, textOffset);
	    } else {
		return editor.canInsert(beforeChild);
	    }
	}

	int eeCode;

	if (textNode != null) {
	    // canInsert returns 0 when nothing fits, 2 when text is also allowed, and it fills list
	    // with the candidate fields.
	    eeCode = editor.canInsert(textNode, textOffset, list);
	} else {
	    eeCode = editor.canInsert(beforeChild, list);
	}

	// 0: nothing can be inserted here.
	if (eeCode == 0) {
	    return false;
	}

	// Try to optimize a little bit.

	if (info.name != null) {
	    // The field ID has been specified.
	    info.field = CommandUtil.findField(info.name, list);

	} else if (info.text) {
	    // Don't need to check that MIXED is okay. TEXT given by user means
	    // that it is okay.
	    
	    // 2: text can be inserted here.
	    return (eeCode == 2);

	} else {
	    // Check that the #fixed template specified by the user 
	    // can be inserted at the current position.
	    
	    info.field = CommandUtil.findField(
		info.template, list, theElement);
	}

	// A named field or template that is not among the allowed candidates disables the command.
	return (info.field != null);
    }

    private static final ParameterInfo getParameterInfo(String parameter) {
	String s;
	// The parameter is "location [field]", and only the part before the last space selects the
	// location. For example, "after para" yields "after", and "into" yields "into".
	int position = parameter.lastIndexOf(' ');

	if (position < 0) {
	    s = parameter;
	} else {
	    s = parameter.substring(0, position).trim();
	}

	Object obj = parameters.get(s);
	return (ParameterInfo) obj;
    }

    private static final FieldChooser.Info getFieldChooserInfo(
	String parameter, Element element) 
    {
	int position = parameter.lastIndexOf(' ');

	// A trailing space with nothing after it counts as no field given.
	if (position < 0 || position == parameter.length()-1) {
	    return null;
	} else {
	    return CommandUtil.toFieldChooserInfo(
		parameter.substring(position+1).trim(), element);
	}
    }

    public Object executeCommand(Gadget theGadget, String parameter, 
	int x, int y)
    {
	DocumentView	documentView = (DocumentView) theGadget;

	if (info == null) {
	    // Must open a "field-chooser" dialog box.

	    ElementEditor editor = documentView.getElementEditor();
	    // The returned info is assumed non-null here because prepareCommand already rejected
	    // unknown parameters.
	    ParameterInfo parameterInfo = getParameterInfo(parameter);
	    int cii;

	    // The candidate list is recomputed here because getMenuItems may have overwritten list
	    // since preparation.
	    if (textNode != null) {
		cii = editor.canInsert(textNode, textOffset, list);
	    } else {
		cii = editor.canInsert(beforeChild, list);
	    }

	    Field[] fields = (Field[]) list.toArray(NO_FIELDS);
	    Element theElement = editor.getEditedElement();

	    info = selectField(
		documentView, parameterInfo.description, fields, 
		(cii == 2), true, theElement);
	}

	// Null here means the user cancelled the dialog.
	if (info == null) {
	    return Command.EXECUTION_FAILED;
	}

	executeCommand(documentView, parameter, info);
	return null;
    }
    
    // ------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------

    /**
       @param documentView the document view. Always non-null.
       @param parameter the parameter.
       @param info which field to insert.
    */
    protected void executeCommand(DocumentView documentView, 
	String parameter, FieldChooser.Info info) 
    {
	ElementEditor eae = documentView.getElementEditor();
        ParameterInfo parameterInfo = getParameterInfo(parameter);

	MarkManager markManager = documentView.getMarkManager();

	// All mark changes below are batched until endBatchMarking, so observers see a single update.
	markManager.beginBatchMarking();
	
	Node newNode;

	if (textNode != null) {
	    if (info.name != null) {
		newNode = eae.insert(textNode, textOffset, info.field, 
		    info.name);
	    } else if (info.text) {
		newNode = new Text();
		eae.insert(textNode, textOffset, newNode);
	    } else {
		newNode = eae.insert(textNode, textOffset, info.field,
		    info.template);
	    }

	    // The insertion point is consumed, so it is cleared to prevent it from being reused by a
	    // later call.
	    textNode = null;
 	    textOffset = -1;
	} else {
	    if (info.name != null) {
		newNode = eae.insert(beforeChild, info.field, info.name);
	    } else if (info.text) {
		newNode = new Text();
		eae.insert(beforeChild, newNode);
	    } else {
		newNode = eae.insert(beforeChild, info.field, info.template);
	    }

	    beforeChild = null;
	} 

	documentView.describeUndo(parameterInfo.description);
	// The history records the concrete "location field" parameter, so replaying it skips the
	// dialog.
	String actualCommand = makeParameter(parameterInfo, info);
	documentView.addToCommandHistory(
	    this, actualCommand, parameterInfo.description);

 	markManager.remove("MARK");
 	markManager.remove("SELECTED2");
 	// The new node becomes the only selection, with no text range and no second selected node.
 	markManager.set("SELECTED", newNode);

	documentView.moveDotInto(newNode);
	markManager.endBatchMarking();
    }

    private final static String makeParameter(
	ParameterInfo info, FieldChooser.Info fieldInfo) 
    {
	return makeParameter(info, CommandUtil.fromFieldChooserInfo(fieldInfo));
    }

    private final static String makeParameter(
	ParameterInfo info, String field) 
    {
        StringBuffer buf = new StringBuffer();
        buf.append(info.name);
        buf.append(' ');
        buf.append(field);

	return buf.toString();
    }

    // ------------------------------------------------------------------
    // Implementation of Menu interface
    // ------------------------------------------------------------------

    public String[] getMenuItems(DocumentView documentView, String parameter) {
	ParameterInfo parameterInfo = getParameterInfo(parameter);

	if (parameterInfo == null) {
	    return null;
	}

	ElementEditor editor = documentView.getElementEditor();
	int eeCode;

	if (textNode != null) {
	    eeCode = editor.canInsert(textNode, textOffset, list);
	} else {
	    eeCode = editor.canInsert(beforeChild, list);
	}

	if (eeCode == 0) {
	    return null;
	}

	FieldChooser.LabeledItem[] items = getSelectableItems(
	    (Field[]) list.toArray(NO_FIELDS), true,
	    editor.getEditedElement())[0];
	// From here on, list holds alternating menu label and command parameter entries.
	list.clear();
	boolean tab = false;

	// When text is insertable, a "text" entry comes first, followed by an empty label/parameter
	// pair before the field entries.
	if (eeCode == 2) {
	    list.add(Msg.msg("text"));
	    list.add(makeParameter(parameterInfo, "#text"));
	    tab = true;
	}

	for (int i = 0; i < items.length; ++i) {
	    FieldChooser.LabeledItem item = items[i];

	    if (tab) {
		tab = false;

		list.add("");
		list.add("");
	    }
	    
	    list.add(item.label);
	    list.add(makeParameter(parameterInfo, item));
	}

        String[] menuItems = new String[list.size()];
	list.toArray(menuItems);
	return menuItems;
    }

    private final static String makeParameter(
	ParameterInfo info, FieldChooser.LabeledItem item) 
    {
	return makeParameter(info, CommandUtil.fromFieldChooserItem(item));
    }
}
