/*
 * Implements the mouse handling shared by form buttons inside a styled element view. A plain left
 * press on a button with a command shows it pressed. The matching left release inside the button's
 * bounds selects the view's element, unless selection is turned off, and then runs the command. A
 * press that does not arm a command instead opens the button's menu spec, if it has one.
 * Subclasses keep the command, parameter and menu, and grabsMouseButton and handleMouseEvent query
 * them on every event. The role and the selection switch share one packed flags byte.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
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
 * Base class for classes such as {@link CommandButtonVP}. 
 **/
public abstract class ButtonBaseVP extends ButtonBase
        implements StyledElementViewPart
{
    protected StyledElementView view;
    /**
     * The low four bits hold the role, from 0 to 15. Bit 0x10 set means clicking the button must
     * not select the element.
     */
    protected byte flags;

    private static final int ROLE_MASK = 0x0000000f;
    private static final int NO_SELECTION_MASK = 0x00000010;

    protected ButtonBaseVP(Style style, StyledElementView view, int role)
    {
        super(style);
        this.view = view;

        flags = 0;
        // Example: role 3 on fresh flags gives 0x03. A later setElementSelected(false) makes it
        // 0x13, while getRole still returns 3.
        setRole(role);
    }

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    private void setRole(int role)
    {
        // Roles must fit the four role bits, so a value outside 0..15 is refused rather than
        // spilling into the selection bit.
        if (role < 0 || role > ROLE_MASK) {
            throw new RuntimeException("role out of range " + role);
        }
        // Clears only the old role bits and keeps the selection bit intact.
        flags = (byte) ((flags & ~ROLE_MASK) | role);
    }

    public int getRole()
    {
        return (flags & ROLE_MASK);
    }

    public void setElementSelected(boolean selected)
    {
        if (selected) {
            flags &= ~NO_SELECTION_MASK;
        } else {
            flags |= NO_SELECTION_MASK;
        }
    }

    public boolean isElementSelected()
    {
        // The bit is stored inverted, so the default zero flags mean selection is on.
        return ((flags & NO_SELECTION_MASK) == 0);
    }

    /**
     * Empty implementation.
     **/
    public void detachingViewFromModel(Document doc, int index)
    {
    }

    public boolean grabsMouseButton(MouseEvent event)
    {
        int modifiers = event.getModifiers();
        // Modifiers must equal the button mask exactly, so a click with a modifier key held, such
        // as Shift plus the left button, is not grabbed. The left button is wanted for a command
        // or a menu, the right button only for a menu.
        return (isEnabled() &&
                (((hasCommand() || hasMenuSpec()) &&
                  modifiers == InputEvent.BUTTON1_MASK) ||
                 (hasMenuSpec() &&
                  modifiers == InputEvent.BUTTON3_MASK)));
    }

    public void handleMouseEvent(MouseEvent event)
    {
        int modifiers = event.getModifiers();
        int id = event.getID();
        boolean hasCommand;

        if (id == MouseEvent.MOUSE_PRESSED) {
            hasCommand = hasCommand();

            // Only a plain left press with a command arms the button. Any other press falls to the
            // menu branch, including a left press on a menu-only button and a right press.
            if (modifiers == InputEvent.BUTTON1_MASK && hasCommand) {
                setPressed(true);
                repaint();
            } else if (hasMenuSpec()) {
                // A copy of the event point is handed to gadgetToRoot, whose result is used as the
                // document view. The same point's x and y then position the menu.
                Point pt = new Point(event.getPoint());
                DocumentView docView = (DocumentView) gadgetToRoot(pt);

                if (isElementSelected()) {
                    selectElement(docView);
                }

                MenuSpec menuSpec = getMenuSpec();
                if (menuSpec != null) {
                    docView.showMenu(menuSpec, pt.x, pt.y);
                }
            }
        } else if (id == MouseEvent.MOUSE_RELEASED &&
                   modifiers == InputEvent.BUTTON1_MASK && hasCommand()) {
            setPressed(false);
            repaint();

            int x = event.getX();
            int y = event.getY();

            // The command runs only when the release lands inside the button's own width and
            // height, so dragging off the button cancels it. The pressed look above is cleared
            // either way.
            if (((x >= 0) && (x < width)) && ((y >= 0) && (y < height))) {
                Command cmd;
                Point pt = new Point(x, y);
                DocumentView docView = (DocumentView) gadgetToRoot(pt);

                if (isElementSelected()) {
                    selectElement(docView);
                }

                if ((cmd = getCommand()) != null) {
                    String cmdParam = getCommandParameter();
                    try {
                        // executeCommand runs only when prepareCommand accepts the same view,
                        // parameter and position.
                        if (cmd.prepareCommand(docView, cmdParam, pt.x, pt.y)) {
                            cmd.executeCommand(docView, cmdParam, pt.x, pt.y);
                        }
                    } catch (Exception e) {
                        reportCommandError(e, cmd, cmdParam);
                    }
                }
            }
        }
    }

    protected void selectElement(DocumentView docView)
    {
        // Without a mark manager there is nothing to select in, so the click proceeds without
        // touching marks.
        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return;
        }

        Element element = view.getElement();
        NodeMark selected = markManager.getSelected();

        // Marks change only when this element is not already the sole selection. A click on an
        // element that is already selected, with no second selection, leaves the marks and the
        // caret untouched.
        if (selected == null || selected.getNode() != element ||
            markManager.getSelected2() != null) {
            // Batching groups the two removals, the new selection and the caret move into one
            // marking change.
            markManager.beginBatchMarking();
            markManager.remove("SELECTED2");
            markManager.remove("MARK");
            markManager.set("SELECTED", element);
            docView.ensureDotIsInside(element);
            markManager.endBatchMarking();
        }
    }

    protected final static void reportCommandError(Exception e,
                                                   Command cmd,
                                                   String cmdParam)
    {
        // Writes the command class, the parameter (or "no parameter"), the exception class and its
        // stack trace to standard error, framed by dashed lines.
        String cmdP;
        if (cmdParam == null) {
            cmdP = "no parameter";
        } else {
            cmdP = "parameter '" + cmdParam + "'";
        }

        System.err.println("Execution of command " + cmd.getClass().getName() +
                           "\nwith " + cmdP +
                           "\nhas thrown a " + e.getClass().getName() +
                           " exception.");
        System.err.println("----------------------------------------");

        e.printStackTrace();

        System.err.println("----------------------------------------");
    }

    ///////////////////////////////////////////////////////////////////////////
    // To be overridden
    ///////////////////////////////////////////////////////////////////////////

    public abstract boolean hasCommand();

    public abstract void setCommand(Command cmd);

    public abstract Command getCommand();

    public abstract void setCommandParameter(String cmdParam);

    public abstract String getCommandParameter();

    public abstract boolean hasMenuSpec();

    public abstract void setMenuSpec(MenuSpec menuSpec);

    public abstract MenuSpec getMenuSpec();
}
