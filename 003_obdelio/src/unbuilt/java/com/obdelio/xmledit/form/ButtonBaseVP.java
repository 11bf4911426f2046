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
import java.awt.event.MouseEvent;
import java.io.PrintStream;

/**
 * An abstract implementation of {@link StyledElementViewPart}.
 * Use it as the super class for your view parts (IOW your
 * implementations of the StyledElementViewPart interface).
 */
public abstract class
ButtonBaseVP extends ButtonBase implements StyledElementViewPart
{
    protected StyledElementView view;
    protected StyledElementViewPart.Role role;
    /**
     * When true, clicking the button first makes the owning element the selection. True by
     * default.
     */
    protected boolean selectElement;

    protected
    ButtonBaseVP(Style style, StyledElementView view,
		 StyledElementViewPart.Role role)
    {
	super(style);

	this.view = view;
	this.role = role;

	selectElement = true;
    }

    @Override
    public NodeView
    getView() 
    {
	return view;
    }

    @Override
    public ElementView
    getElementView() 
    {
	return view;
    }

    @Override
    public StyledElementView
    getStyledElementView()
    {
	return view;
    }

    @Override
    public StyledElementViewPart.Role 
    getRole()
    {
	return role;
    }

    public void
    setElementSelected(boolean selectElement)
    {
	this.selectElement = selectElement;
    }

    public boolean
    isElementSelected()
    {
	return selectElement;
    }

    @Override
    public void
    detachingViewFromModel(Document doc, int att)
    {
	// Nothing to do.
    }

    @Override
    public boolean
    grabsMouseButton(MouseEvent event)
    {
	int modifierMask = event.getModifiers();

	// The mouse is grabbed only for a plain left click with a command or menu, or a plain right
	// click with a menu. Any extra modifier key fails the exact mask test.
	return isEnabled() &&
	    (((hasCommand() || hasMenuSpec()) && 
	      modifierMask == MouseEvent.BUTTON1_MASK) 
	     ||
	     (hasMenuSpec() && 
	      modifierMask == MouseEvent.BUTTON3_MASK));
    }

    @Override
    public void
    handleMouseEvent(MouseEvent event)
    {
	int modifierMask = event.getModifiers();
	int id = event.getID();

	if (id == MouseEvent.MOUSE_PRESSED) {
	    boolean hasCommand = hasCommand();

	    // A left press with a command only shows the pressed state; the command runs on release.
	    // Any other press shows the menu, if any.
	    if (modifierMask == MouseEvent.BUTTON1_MASK && hasCommand) {
		setPressed(true);
		repaint(false);
	    } else if (hasMenuSpec()) {
		Point p = new Point(event.getPoint());
		DocumentView docView = (DocumentView) gadgetToRoot(p);

		if (selectElement) selectElement(docView);

		MenuSpec menu = getMenuSpec();

		if (menu != null) {
		    docView.showMenu(menu, p.x, p.y);
		}
	    }
	} else if (id == MouseEvent.MOUSE_RELEASED) {
	    if (modifierMask == MouseEvent.BUTTON1_MASK && hasCommand()) {
		setPressed(false);
		repaint(false);

		int x = event.getX();
		int y = event.getY();

		// Execute the command only if the mouse was
		// released on this button gadget.
		if ((x >= 0) && (x < width) && (y >= 0) && (y < height)) {
		    Point p = new Point(x, y);
		    DocumentView docView = (DocumentView) gadgetToRoot(p);

		    if (selectElement) selectElement(docView);

		    Command command = getCommand();

		    if (command != null) {
			String parameter = getCommandParameter();

			try {
			    // executeCommand runs only when prepareCommand accepts it. Exceptions are
			    // reported, not thrown, so the mouse event handling completes.
			    if (command.prepareCommand(
				    docView, parameter, p.x, p.y)) {
				command.executeCommand(
				    docView, parameter, p.x, p.y);
			    }
			} catch (Exception e) {
			    reportCommandError(e, command, parameter);
			}
		    }
		}
	    }
	}
    }

    protected void
    selectElement(DocumentView docView)
    {
	selectElement(docView, view.getElement());
    }

    /**
     * Returns false when there is no mark manager or element. The selection is reset only if the
     * element is not already the sole selection, which avoids extra mark changes.
     */
    protected static final boolean
    selectElement(DocumentView docView, Element el)
    {
	MarkManager mm = docView.getMarkManager();

	if (mm == null) return false;

	if (el == null) return false;

	NodeMark selected = mm.getSelected();

	if (selected == null || 
	    selected.getNode() != el ||
	    mm.getSelected2()!= null) {
	    // The mark changes are grouped between begin and end so they apply as one update. The dot
	    // is moved inside the element before the group ends.
	    mm.beginMark();

	    mm.remove("SELECTED2");
	    mm.remove("MARK");
	    mm.set("SELECTED", el);

	    docView.ensureDotIsInside(el);
	    mm.endMark();
	} 

	return true;
    }

    protected static final void
    reportCommandError(Exception e, Command command, String commandParameter)
    {
	String source = 
	    (commandParameter == null) ? "no parameter" :
	    ("parameter '" + commandParameter + "'");

	PrintStream err = System.err;

	err.println(
	    "Execution of command " + command.getClass().getName() +
	    "\nwith " + source + "\nhas thrown a " +
	    e.getClass().getName() + " exception.");

	err.println("----------------------------------------");
	e.printStackTrace();
	err.println("----------------------------------------");
    }

    //------------------------------------------------------------------

    /**
     * Tells whether this button has a
     * {@link com.obdelio.xmledit.gadget.Command}.

     * @return true if a Command has been {@link #setCommand specified}.
     */
    public abstract boolean hasCommand();

    /**
     * Specifies the Command that must be executed by this button.

     * @param command the Command to specify.
     */
    public abstract void setCommand(Command command);

    /**
     * The command that must be executed by this button.

     * @return the {@link #setCommand specified} Command or
     * <code>null</code> if no Command has been specified.
     */
    public abstract Command getCommand();

    /**
     * Specifies the parameter that must be passed to the
     * {@link Command#executeCommand Command.executeCommand()} method
     * of the {@link com.obdelio.xmledit.gadget.Command} which will
     * be executed by this button when it is pressed by the user.

     * @param parameter the parameter to pass to the <em>executeCommand</em>
     * method of this button's Command.
     */
    public abstract void setCommandParameter(String parameter);

    /**
     * Returns the parameter that was {@link #setCommandParameter set}
     * for this object using <em>setCommandParameter</em>.

     * @return the parameter passed to the
     * {@link com.obdelio.xmledit.gadget.Command#executeCommand Command.executeCommand()}
     * or <code>null</code> if no Command has been
     * {@link #setCommand specified}.
     */
    public abstract String getCommandParameter();

    /**
     * Tells whether this button has a
     * {@link com.obdelio.xmledit.gadget.MenuSpec}.

     * @return true if a MenuSpec has been
     * {@link #setMenuSpec specified}.
     */
    public abstract boolean hasMenuSpec();

    /**
     * Specifies the MenuSpec that must be displayed
     * by this button.

     * @param menu the MenuSpec to specify.
     */
    public abstract void setMenuSpec(MenuSpec menu);

    /**
     * The MenuSpec that must be displayed
     * by this button.

     * @return the {@link #setMenuSpec specified} MenuSpec or
     * <code>null</code> if no MenuSpec has been specified.
     */
    public abstract MenuSpec getMenuSpec();
}
