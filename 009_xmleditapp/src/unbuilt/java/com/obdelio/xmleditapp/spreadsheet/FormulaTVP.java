/*
 * Draws an icon beside a spreadsheet formula processing instruction to show the status of its
 * field, and reacts to clicks on that icon. The status comes from the Spreadsheet stored as a
 * document property and is used directly as an index into the icon array; refresh rereads it and
 * repaints. A plain single click selects the node and shows the field's status line, a double
 * click runs setFormula, and other accepted buttons select the node and toggle removeFormulas.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Formula TextNodeView gadget.
 * <p>
 * This gadget is a visual notification (special icon) of the presence of a
 * formula in a spreadsheet cell.
 * 
 */
public final class FormulaTVP extends Gadget implements Styleable, TextNodeViewPart, Constants {
    private Style style;
    private TextNodeView view;

    /**
     * Index into icons; 0 when no field is found. paint uses it directly, so every field status
     * must be below icons.length.
     */
    private byte status;
    private Image[] icons;

    // --------------------------------------------------------------------

    public FormulaTVP(Style style, TextNodeView v) {
        this.style = style;
        this.view = v;
        // Reads the status before any icons exist, which is fine because updateStatus only looks
        // at the view.
        updateStatus();

        // The default icons are loaded once and shared by all instances; their order is the status
        // index order used by paint.
        if (defaultIcons == null) {
            defaultIcons = new Image[5];

            // Indexed by field status.
            defaultIcons[0] = ImageResource.get(formulaTVPClass != null ? formulaTVPClass
                    : (formulaTVPClass = loadClass("com.obdelio.xmleditapp.spreadsheet.FormulaTVP")), "unknown.gif");
            defaultIcons[1] = ImageResource.get(formulaTVPClass != null ? formulaTVPClass
                    : (formulaTVPClass = loadClass("com.obdelio.xmleditapp.spreadsheet.FormulaTVP")), "parseerror.gif");
            defaultIcons[2] = ImageResource.get(formulaTVPClass != null ? formulaTVPClass
                    : (formulaTVPClass = loadClass("com.obdelio.xmleditapp.spreadsheet.FormulaTVP")), "disabled.gif");
            defaultIcons[3] = ImageResource.get(formulaTVPClass != null ? formulaTVPClass
                    : (formulaTVPClass = loadClass("com.obdelio.xmleditapp.spreadsheet.FormulaTVP")), "active.gif");
            defaultIcons[4] = ImageResource.get(formulaTVPClass != null ? formulaTVPClass
                    : (formulaTVPClass = loadClass("com.obdelio.xmleditapp.spreadsheet.FormulaTVP")), "evalerror.gif");
        }

        // setIcons also sets this gadget's size from the first icon.
        setIcons(defaultIcons);
    }

    /**
     * Change the icons displayed by this gadget.
     */
    public void setIcons(Image[] icons) {
        this.icons = icons;

        /*
         * NOTE: All icons are required to have exactly the same size.
         */
        Image icon = icons[0];
        // In AWT, getWidth and getHeight return -1 while the image's size is not yet known, so the
        // gadget size depends on the image having loaded.
        this.width = icon.getWidth(null);
        this.height = icon.getHeight(null);
    }

    /**
     * Returns the icons displayed by this gadget.
     */
    public Image[] getIcons() {
        return icons;
    }

    // From Gadget...
    public NodeView getView() {
        return view;
    }

    // From TextNodeViewPart...
    public TextNodeView getTextNodeView() {
        return view;
    }

    // From Styleable...
    public void setStyle(Style s) {
        this.style = s;
    }

    // From Styleable...
    public Style getStyle() {
        return style;
    }

    // From TextNodeViewPart...
    public void refresh() {
        updateStatus();
        // Repaints the whole icon area, since the new status may pick a different icon.
        repaint(0, 0, this.width, this.height);
    }

    private void updateStatus() {
        Spreadsheet.Field field = getField();

        // A missing field or spreadsheet shows icon 0.
        this.status = (byte) (field == null ? 0 : field.getStatus());
    }

    private Spreadsheet.Field getField() {
        // The view's node is expected to be a processing instruction; any other node type fails
        // this cast.
        ProcessingInstruction spId = (ProcessingInstruction) view.getTextNode();
        Document doc = spId.getDocument();
        // A node that is not attached to a document has no spreadsheet, so no field.
        if (doc == null) {
            return null;
        }
        Spreadsheet spreadsheet = (Spreadsheet) doc.getProperty("com.obdelio.xmleditapp.spreadsheet." + "SPREADSHEET");

        return spreadsheet != null ? spreadsheet.getField(spId) : null;
    }

    // From Gadget...
    public void layout(int availableWidth, int availableHeight, boolean mustSetSize) {
        // Empty.
    }

    // From Gadget...
    public void paint(Graphics g) {
        // Passing a null observer means no repaint is triggered if the image finishes loading
        // later.
        g.drawImage(icons[status], 0, 0, null); // Don't wait...!
    }

    // From Gadget...
    public boolean grabsMouseButton(MouseEvent evt) {
        int modifiers = evt.getModifiers();

        // Modifiers are compared for equality, so button 1 or button 2 alone, and on Mac OS button
        // 1 with Alt, are grabbed, while any extra modifier such as Shift is not.
        return modifiers == InputEvent.BUTTON1_MASK || modifiers == InputEvent.BUTTON2_MASK
                || (PlatformUtil.IS_MAC_OS && modifiers == (InputEvent.BUTTON1_MASK | InputEvent.ALT_MASK));
    }

    // From Gadget...
    public void handleMouseEvent(MouseEvent evt) {
        // Only completed clicks act; presses and releases are ignored.
        if (evt.getID() == MouseEvent.MOUSE_CLICKED) {
            DocumentView root = (DocumentView) getRoot();

            if (evt.getModifiers() == InputEvent.BUTTON1_MASK) {
                // Click counts of three or more do nothing.
                switch (evt.getClickCount()) {
                case 1: {
                    // Select the spreadsheet:formula node.
                    root.selectNode(view.getTextNode());

                    Spreadsheet.Field field = getField();

                    if (field != null) {
                        CommonDialog.showStatus(field.getStatusLine());
                    }
                    break;
                }
                case 2: {
                    root.executeCommand("setFormula", null, -1, -1);
                    break;
                }
                }
            } else {
                // Button 2, or Alt-click on Mac OS, always selects the node but toggles
                // removeFormulas only when a field exists.
                root.selectNode(view.getTextNode());

                if (getField() != null) {
                    root.executeCommand("removeFormulas", "toggle", -1, -1);
                }
            }
        }
    }

    // --------------------------------------------------------------------

    private static Image[] defaultIcons = null;
    /**
     * FormulaTVP's Class object, looked up once and used to load the icon resources.
     */
    static Class formulaTVPClass;

    /**
     * Turns the checked ClassNotFoundException into an error so callers need not declare it.
     */
    static Class loadClass(String qualifiedName) {
        try {
            return Class.forName(qualifiedName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
