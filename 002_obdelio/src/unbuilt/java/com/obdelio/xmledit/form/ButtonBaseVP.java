/*
 * Provides an abstract button gadget that also acts as a part of a styled element view, returning
 * the same view for all three view getters. Subclasses supply storage for the command, its
 * parameter and the menu spec. grabsMouseButton picks which presses this button captures.
 * handleMouseEvent gives a pressed look on a button-1 press when a command exists. On release
 * inside the bounds it optionally selects the view's element, then runs prepareCommand followed by
 * executeCommand. Other presses on a button with a menu spec select the element and pop up the
 * menu.
 */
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

public abstract class ButtonBaseVP extends ButtonBase
    implements StyledElementViewPart
{
    protected StyledElementView view;
    protected Role role;
    /**
     * Starts true; when false, clicks run commands or menus without changing the selection.
     */
    protected boolean selectElement;

    protected ButtonBaseVP(Style style, StyledElementView view, Role role) {
	super(style);

	this.view = view;
	this.role = role;
	selectElement = true;
    }

    @Override
    public NodeView getView() {
	return view;
    }

    //
    // Implements StyledElementViewPart.
    //

    @Override
    public ElementView getElementView() {
	return view;
    }

    @Override
    public StyledElementView getStyledElementView() {
	return view;
    }

    @Override
    public Role getRole() {
	return role;
    }
    
    public void setElementSelected(boolean yesno) {
	this.selectElement = yesno;
    }

    public boolean isElementSelected() {
	return selectElement;
    }

    /**
     * Intentionally empty: detaching from the model needs no cleanup here.
     */
    @Override
    public void detachingViewFromModel(Document document, int row) {
    }

    //
    // CUSTOM
    //

    /*
     * Button 1 => pressed look, executes command when released.
     * Button 3 => pops up menu.
     */

    @Override
    public boolean grabsMouseButton(MouseEvent e)
    {
	// Modifiers are compared with ==, so a press combined with Shift, Ctrl or another button does
	// not match.
	final int modifiers = e.getModifiers();

	// Button 1 is grabbed if there is a command or a menu; button 3 only if there is a menu.
	return (isEnabled() &&
		(((hasCommand() || hasMenuSpec()) &&
		  modifiers == InputEvent.BUTTON1_MASK) ||
		 (hasMenuSpec() &&
		  modifiers == InputEvent.BUTTON3_MASK)));
    }

    @Override
    public void handleMouseEvent(MouseEvent e)
    {
	final int modifiers = e.getModifiers();
	final int id = e.getID();

	if (id == MouseEvent.MOUSE_PRESSED) {
	    final boolean hasCommand = hasCommand();

	    // The else branch also covers a button-1 press on a button that has a menu but no command,
	    // so that press pops up the menu.
	    if (modifiers == InputEvent.BUTTON1_MASK && hasCommand) {
		setPressed(true);
		repaint(false);
	    } else if (hasMenuSpec()) {
		// button 2 or 3.

		Point p = new Point(e.getPoint());
		// The event point is copied before it is passed to gadgetToRoot; p.x and p.y then give the
		// menu position.
		DocumentView dview = (DocumentView)gadgetToRoot(p);

		if (selectElement) {
		    selectElement(dview);
		}

		MenuSpec mspec = getMenuSpec();

		if (mspec != null) {
		    dview.showMenu(mspec, p.x, p.y);
		}
	    }
	} else if (id == MouseEvent.MOUSE_RELEASED) {
	    if (modifiers == InputEvent.BUTTON1_MASK && hasCommand()) {
		setPressed(false);
		repaint(false);

		final int x = e.getX();
		final int y = e.getY();

		// Releasing outside the button clears the pressed look but runs no command, which cancels
		// the click.
		if (x >= 0 && x < width &&
		    y >= 0 && y < height) {
		    Point p = new Point(x, y);
		    DocumentView dview = (DocumentView)gadgetToRoot(p);

		    if (selectElement) {
			selectElement(dview);
		    }

		    Command cmd = getCommand();

		    if (cmd != null) {
			final String param = getCommandParameter();

			try {
			    // executeCommand runs only when prepareCommand returns true. Any Exception from
			    // either call is printed and not propagated, so the mouse handling finishes
			    // normally.
			    if (cmd.prepareCommand(dview, param, p.x, p.y)) {
				cmd.executeCommand(dview, param, p.x, p.y);
			    }
			} catch (Exception ex) {
			    reportCommandError(ex, cmd, param);
			}
		    }
		}
	    }
	}
    }

    protected void selectElement(DocumentView dview)
    {
	MarkManager mgr = dview.getMarkManager();

	if (mgr == null) {
	    return;
	}

	Element elem = this.view.getElement();
	NodeMark sel = mgr.getSelected();

	// Marks are rewritten only when the selection is not already this element alone, that is, when
	// there is no selection, another node is selected, or a second selection exists.
	if (sel == null || sel.getNode() != elem || mgr.getSelected2() != null) {
	    // beginMark and endMark bracket the removals and the set, so they are applied together.
	    mgr.beginMark();

	    mgr.remove("SELECTED2");
	    mgr.remove("MARK");
	    mgr.set("SELECTED", elem);

	    dview.ensureDotIsInside(elem);

	    mgr.endMark();
	}
    }

    /**
     * Writes the command class, the parameter (or "no parameter") and the exception class to
     * standard error, then the stack trace between dashed rules.
     */
    protected static final void reportCommandError(Exception ex,
						   Command cmd, 
						   String param)
    {
	String s;
	if (param == null) {
	    s = "no parameter"; // NOI18N
	} else {
	    s = "parameter '" + param + "'"; // NOI18N
	}

	System.err.println(
	    "Execution of command "+cmd.getClass().getName()+"\n"+ // NOI18N
	    "with "+s+"\n"+ // NOI18N
	    "has thrown a "+ex.getClass().getName()+" exception."); // NOI18N
	System.err.println("----------------------------------------"); // NOI18N
	ex.printStackTrace();
	System.err.println("----------------------------------------"); // NOI18N
    }

    //
    //
    //

    /**
     * @see #setCommand
     */
    public abstract boolean hasCommand();

    public abstract void setCommand(Command command);
    
    public abstract Command getCommand();

    // command-parameter
    // ------------------------------------------------------------------------

    public abstract void setCommandParameter(String param);
    
    public abstract String getCommandParameter();

    //
    //
    //

    /**
     * @see #setMenuSpec
     */
    public abstract boolean hasMenuSpec();

    public abstract void setMenuSpec(MenuSpec menu);
    
    public abstract MenuSpec getMenuSpec();
}
