package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.ButtonBase;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Partial implementation of StyledElementViewPart interface: a button 
 * which is associated with a Command and/or a MenuSpec rather than 
 * storing some value in the document.
 *
 * @exclude
 */
public abstract class ButtonBaseVP extends ButtonBase
    implements StyledElementViewPart
{
    /** @exclude */
    protected StyledElementView view;

    /** @exclude */
    protected Role role;

    /** @exclude */
    protected boolean selectElement;

    /** @exclude */
    protected boolean menuAtLeft;

    /** @exclude */
    protected ButtonBaseVP(Style style, StyledElementView view, Role role)
    {
	// selectElement defaults to true, so a click selects the element unless
	// setElementSelected(false) is called.
	super(style);

	this.view = view;
	this.role = role;
	selectElement = true;
    }

    /** @exclude */
    public NodeView getView()
    {
	return view;
    }
    
    /** @exclude */
    public ElementView getElementView()
    {
	return view;
    }

    /** @exclude */
    public StyledElementView getStyledElementView()
    {
	return view;
    }

    // Methods that implement StyledElementViewPart.

    /** @exclude */
    public Role getRole()
    {
	return role;
    }
    
    /** 
     * Specifies whether element displayed by this view part should be 
     * selected when the user clicks on this view part.
     *
     * This method has no effect unless a Command or MenuSpec is provided.
     *
     * @see #setCommand
     * @see #setMenuSpec
     */
    public void setElementSelected(boolean selectElement)
    {
	this.selectElement = selectElement;
    }

    /** @exclude */
    public boolean isElementSelected()
    {
	return selectElement;
    }
    
    /** 
     * Specifies whether this view part's popup menu should be shown at 
     * the left of the view part ("drop down menu") 
     * or at the right ("drop right menu").
     *
     * This method has no effect unless a MenuSpec is provided.
     *
     * @see #setMenuSpec
     */
    public void setMenuAtLeft(boolean menuAtLeft)
    {
	this.menuAtLeft = menuAtLeft;
    }

    /** @exclude */
    public boolean getMenuAtLeft()
    {
	return menuAtLeft;
    }
    
    /** @exclude */
    public void detachingViewFromModel(Document document, int listenerIndex)
    {
	// Do nothing.
    }
    
    /** @exclude */
    public boolean grabsMouseButton(MouseEvent event)
    {
	// Modifiers are compared with ==, so a click made with Shift, Ctrl or another button held is
	// never grabbed.
	int modifiers = event.getModifiers();

	// Button 1 is grabbed when a command or a menu spec is set; button 3 is grabbed only when a
	// menu spec is set.
	return isEnabled() && 
	    (((hasCommand() || hasMenuSpec()) && 
	    modifiers == InputEvent.BUTTON1_MASK) || 
	    (hasMenuSpec() && modifiers == InputEvent.BUTTON3_MASK));
    }

    /** @exclude */
    public void handleMouseEvent(MouseEvent event)
    {
	int modifiers = event.getModifiers();
	int id = event.getID();
	
	if (id == MouseEvent.MOUSE_PRESSED) {
	    boolean hasCommand = hasCommand();
	    
	    // A left press with a command only draws the pressed state, and the command runs on
	    // release. A right press, or a left press with only a menu spec, opens the menu on press.
	    if (modifiers == InputEvent.BUTTON1_MASK && hasCommand) {
		setPressed(true);
		repaint(false);
	    } else if (hasMenuSpec()) {
		Point point = new Point();
		// The menu is anchored at the button's bottom-right corner when menuAtLeft is set,
		// otherwise at its bottom-left. The point goes through gadgetToRoot before its coordinates
		// are given to the root view.
		point.x = menuAtLeft ? width : 0;
		point.y = height;
		
		DocumentView root = (DocumentView) gadgetToRoot(point);
		// If the button has no root document view, the press is ignored.
		if (root == null) {
		    return;
		}
		
		if (selectElement) {
		    selectElement(root);
		}
		
		MenuSpec menuSpec = getMenuSpec();
		if (menuSpec != null) {
		    root.showMenu(menuSpec, point.x, point.y, menuAtLeft);
		}
	    }
	} else if (id == MouseEvent.MOUSE_RELEASED) {
	    if (modifiers == InputEvent.BUTTON1_MASK && hasCommand()) {
		setPressed(false);
		repaint(false);
		
		int x = event.getX();
		int y = event.getY();
		
		// The command runs only if the button is released inside its bounds, so dragging off the
		// button cancels it.
		if (x >= 0 && x < width && y >= 0 && y < height) {
		    Point point = new Point(x, y);
		    
		    DocumentView root = (DocumentView) gadgetToRoot(point);
		    if (root == null) {
			return;
		    }
		    
		    if (selectElement) {
			selectElement(root);
		    }

		    Command command = getCommand();
		    if (command != null) {
			String parameter = getCommandParameter();
			
			// executeCommand runs only when prepareCommand returns true. An exception from either
			// call is reported on stderr and does not propagate out of the mouse handler.
			try {
			    if (command.prepareCommand(root, parameter,
						       point.x, point.y)) {
				command.executeCommand(root, parameter,
						       point.x, point.y);
			    }
			} catch(Exception e) {
			    reportCommandError(e, command, parameter);
			}
		    }
		}
	    }
	}
    }
    
    // Protected methods.

    /** @exclude */
    protected void selectElement(DocumentView view)
    {
	selectElement(view, this.view.getElement());
    }

    /** @exclude */
    protected final static boolean selectElement(DocumentView view, 
						 Element element)
    {
	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}
	if (element == null) {
	    return false;
	}

	NodeMark mark = markManager.getSelected();
	// Marks are rewritten only when the element is not already the sole selection.
	if (mark == null || mark.getNode() != element || 
	    markManager.getSelected2() != null) {
	    // SELECTED2 and MARK are cleared, so the element alone becomes the selection, and the dot
	    // is kept inside it.
	    markManager.beginMark();
	    markManager.remove("SELECTED2");
	    markManager.remove("MARK");
	    markManager.set("SELECTED", element);
	    view.ensureDotIsInside(element);
	    markManager.endMark();
	}

	return true;
    }

    // Error handling.
    //-------------------------------------------------------------------------

    /** @exclude */
    protected final static void reportCommandError(Exception e, Command command, 
					    String commandParameter)
    {
	String msg = "parameter '"+commandParameter+"'";
	// A null parameter is reported as "no parameter" instead of "parameter 'null'".
	if (commandParameter == null) {
	    msg = "no parameter";
	}

	System.err.println("Execution of command "+
			   command.getClass().getName()+"\n"+
			   "with "+msg+"\nhas thrown a "+
			   e.getClass().getName()+" exception.");
	System.err.println("----------------------------------------");
	e.printStackTrace();
	System.err.println("----------------------------------------");
    }

    // Other abstract methods.
    //-------------------------------------------------------------------------

    /** 
     * Tells whether a command has been set.
     *
     * @see #setCommand
     */
    public abstract boolean hasCommand();
    
    /**
     * Associates a command with this button. 
     *
     * Button's behavior may depend on whether following methods were 
     * invoked prior to this method:
     *
     *  - {@link #setMenuSpec}
     */    
    public abstract void setCommand(Command command);

    /**
     * Returns command originally associated with this button via setCommand.
     *
     * @see #setCommand
     */
    public abstract Command getCommand();

    /**
     * Associates a parameter with the command.
     *
     * @see #setCommand
     */
    public abstract void setCommandParameter(String commandParameter);

    /**
     * Returns parameter originally associated with command.
     *
     * @see #setCommandParameter
     * @see #setCommand
     */
    public abstract String getCommandParameter();
    
    /**
     * Tells whether a menu specification has been set.
     *
     * @see #setMenuSpec
     */
    public abstract boolean hasMenuSpec();

    /**
     * Associates a menu specification with this button.
     *
     * Button's behavior may depend on whether following methods were 
     * invoked prior to this method:
     *
     *  - {@link #setCommand}
     */
    public abstract void setMenuSpec(MenuSpec menuSpec);

    /**
     * Returns menu specification originally associated with this button.
     *
     * @see #setMenuSpec
     */
    public abstract MenuSpec getMenuSpec();
}
