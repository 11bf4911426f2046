/*
 * Runs a modal dialog that edits a copy of an image map and returns it, or null on cancel.
 * editImageMap copies the map, loads its areas into the working list `areas` (index 0 topmost),
 * fills the fields and blocks in setVisible until ok or cancel sets `result`. The canvas mouse
 * handlers draw, select and move areas in that list. `selected` is shared by the canvas, the link
 * fields and the delete button, and select() keeps them in step. ok() writes the list and the mark
 * choices back into the copied map.
 */
package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog box used to edit an {@link ImageMap}: areas are drawn on the image
 * with the mouse, then each area is given a link target and a link text.
 * <p>
 * Drawing: a rectangle or a circle is drawn by dragging the mouse; a polygon
 * is drawn by clicking its points and double-clicking its last point.
 * Clicking inside an area selects it; dragging a selected area moves it.
 */
public class ImageMapEditor extends DialogBase implements ActionListener {
    /**
     * Bit of the <code>shapes</code> argument of the constructor: rectangle
     * areas may be drawn.
     */
    public static final int RECTANGLE = 0x01;
    /** Bit: circle areas may be drawn. */
    public static final int CIRCLE = 0x02;
    /** Bit: polygon areas may be drawn. */
    public static final int POLYGON = 0x04;
    /** Bit: a default area (the whole image) may be added. */
    public static final int DEFAULT = 0x08;
    /** All the kinds of areas. */
    public static final int ALL_SHAPES = 0x0F;

    /**
     * Bit mask from the constructor; createForm reads it to decide which shape choices and whether
     * the default-area button exist.
     */
    private final int shapes;

    /**
     * Working copy made by editImageMap; its areas array is replaced from the `areas` list only in
     * ok().
     */
    private ImageMap imageMap;
    /**
     * Index 0 is topmost: hit testing scans from the front and painting runs from the back, so the
     * area painted last is the one a click finds first.
     */
    private ArrayList<ImageMap.Area> areas = new ArrayList<ImageMap.Area>();
    private ImageMap.Area selected;
    /**
     * True while select() writes into the fields. FieldListener then ignores the resulting
     * document events. Otherwise setText's remove event would fire with `selected` already
     * pointing at the new area and the other field still holding the old area's text, which would
     * be copied into the new area.
     */
    private boolean updatingFields;
    /**
     * Set by ok() or cancel() before the dialog is hidden, and read by editImageMap once the modal
     * setVisible call returns.
     */
    private ImageMap result;

    private Canvas canvas;
    private JComboBox shapeCombo;
    private JButton defaultButton;
    private JButton deleteButton;
    private JComboBox linkTargetField;
    private JTextField linkTextField;
    /**
     * Item 0 is a message string, not a Position; ok() turns any non-Position item into null.
     */
    private JComboBox numberCombo;
    /**
     * Item 0 is a message string meaning no outlines; the other items are LineWidth values.
     */
    private JComboBox lineCombo;

    /**
     * Constructor.
     *
     * @param parent component used to position the dialog box
     * @param title title of the dialog box
     * @param shapes the kinds of areas which may be drawn: an OR of
     * {@link #RECTANGLE}, {@link #CIRCLE}, {@link #POLYGON},
     * {@link #DEFAULT}
     */
    public ImageMapEditor(Component parent, String title, int shapes) {
        super(parent, title, true);
        this.shapes = shapes;
        initialize(parent, STYLE_MODAL | STYLE_RESIZABLE | 
                           STYLE_FORM_MARGINS | STYLE_OK_CANCEL_BUTTONS);
    }

    protected Component createForm() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        // Tools ---

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        panel.add(tools, BorderLayout.NORTH);

        DefaultComboBoxModel shapeModel = new DefaultComboBoxModel();
        // Only the allowed shapes are offered. If none of the three drawing bits is set, the combo
        // is empty, drawnShape() returns null, and no area can be drawn with the mouse.
        if ((shapes & RECTANGLE) != 0) {
            shapeModel.addElement(new Choice(ImageMap.AreaShape.RECTANGLE, 
                                             Msg.msg("IME.rectangle")));
        }
        if ((shapes & CIRCLE) != 0) {
            shapeModel.addElement(new Choice(ImageMap.AreaShape.CIRCLE, 
                                             Msg.msg("IME.circle")));
        }
        if ((shapes & POLYGON) != 0) {
            shapeModel.addElement(new Choice(ImageMap.AreaShape.POLYGON, 
                                             Msg.msg("IME.polygon")));
        }
        String label = Msg.msg("IME.shape");
        JLabel shapeLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(shapeLabel, label);
        tools.add(shapeLabel);
        shapeCombo = new JComboBox(shapeModel);
        shapeLabel.setLabelFor(shapeCombo);
        tools.add(shapeCombo);

        // defaultButton stays null when the DEFAULT bit is absent.
        if ((shapes & DEFAULT) != 0) {
            defaultButton = new JButton(Msg.msg("IME.addDefault"));
            defaultButton.setActionCommand("addDefault");
            defaultButton.addActionListener(this);
            tools.add(defaultButton);
        }

        deleteButton = new JButton(Msg.msg("IME.delete"));
        deleteButton.setActionCommand("delete");
        deleteButton.addActionListener(this);
        tools.add(deleteButton);

        // Image ---

        canvas = new Canvas();
        // The canvas's preferred size is the image size, so the scroll pane scrolls around larger
        // images.
        JScrollPane scroll = new JScrollPane(canvas);
        scroll.setPreferredSize(new Dimension(600, 400));
        panel.add(scroll, BorderLayout.CENTER);

        // Selected area and marks ---

        JPanel fields = new JPanel(new GridBagLayout());
        panel.add(fields, BorderLayout.SOUTH);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 2;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;

        // Editable, so any typed target is accepted besides the proposed ones. Typing changes the
        // editor's document before the combo's selected item, which is why the listener is
        // attached to the editor's text field.
        linkTargetField = new JComboBox();
        linkTargetField.setEditable(true);
        ((JTextField) linkTargetField.getEditor().getEditorComponent())
            .getDocument().addDocumentListener(new FieldListener());
        addRow(fields, gbc, "IME.linkTarget", linkTargetField);

        linkTextField = new JTextField(30);
        linkTextField.getDocument().addDocumentListener(new FieldListener());
        addRow(fields, gbc, "IME.linkText", linkTextField);

        // The first choice stands for no numbers; the Position values follow in declaration order.
        numberCombo = new JComboBox();
        numberCombo.addItem(Msg.msg("IME.noNumbers"));
        for (Position position : Position.values()) {
            numberCombo.addItem(position);
        }
        addRow(fields, gbc, "IME.numberPosition", numberCombo);

        lineCombo = new JComboBox();
        lineCombo.addItem(Msg.msg("IME.noOutlines"));
        for (LineWidth width : LineWidth.values()) {
            lineCombo.addItem(width);
        }
        addRow(fields, gbc, "IME.shapeLineWidth", lineCombo);

        return panel;
    }

    /**
     * gbc is shared and mutated, and each call moves it down one row. gridy starts at
     * GridBagConstraints.RELATIVE (-1), so successive calls place rows at 0, 1, 2 and 3.
     */
    private static void addRow(JPanel fields, GridBagConstraints gbc,
                               String msgId, JComponent field) {
        String label = Msg.msg(msgId);
        JLabel fieldLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(fieldLabel, label);
        fieldLabel.setLabelFor(field);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        fields.add(fieldLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        fields.add(field, gbc);
    }

    /**
     * Pairs a shape with its displayed label; toString supplies the text the combo shows.
     */
    private static final class Choice {
        public final ImageMap.AreaShape shape;
        public final String label;

        public Choice(ImageMap.AreaShape shape, String label) {
            this.shape = shape;
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Shows this dialog box and lets the user edit a copy of 
     * <code>imageMap</code>.
     *
     * @param imageMap the image map to be edited; it is not modified
     * @param linkTargets link targets proposed to the user; may be null
     * @return the edited image map or null if the user has cancelled
     */
    public ImageMap editImageMap(ImageMap imageMap, String[] linkTargets) {
        // Editing works on a copy, so a cancelled dialog leaves the caller's map and its areas
        // untouched.
        this.imageMap = imageMap.copy();

        // Rebuilt on each call in the map's own order, topmost first.
        areas.clear();
        for (ImageMap.Area area : this.imageMap.areas) {
            areas.add(area);
        }

        linkTargetField.removeAllItems();
        if (linkTargets != null) {
            for (String target : linkTargets) {
                linkTargetField.addItem(target);
            }
        }

        // When marks is null, both combos keep their previous selection and are disabled, and ok()
        // skips them.
        Marks marks = this.imageMap.marks;
        if (marks != null) {
            if (marks.numberPosition != null) {
                numberCombo.setSelectedItem(marks.numberPosition);
            } else {
                numberCombo.setSelectedIndex(0);
            }
            if (marks.shapeLineWidth != null) {
                lineCombo.setSelectedItem(marks.shapeLineWidth);
            } else {
                lineCombo.setSelectedIndex(0);
            }
        }
        // Marked images need an image referenced by an attribute.
        boolean canMark = (marks != null && marks.imageAttribute != null);
        numberCombo.setEnabled(canMark);
        lineCombo.setEnabled(canMark);

        canvas.setImage(this.imageMap.image);
        // Starts with nothing selected, so the link fields are empty and disabled.
        select(null);

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        // The dialog is modal, so setVisible(true) returns only after ok() or cancel() has hidden
        // it.
        result = null;
        setVisible(true);
        return result;
    }

    public void ok() {
        // With an empty list, toArray returns EMPTY_AREA_LIST itself, because a zero-length array
        // is already large enough.
        imageMap.areas = areas.toArray(ImageMap.EMPTY_AREA_LIST);

        Marks marks = imageMap.marks;
        if (marks != null) {
            Object item = numberCombo.getSelectedItem();
            marks.numberPosition = 
                (item instanceof Position)? (Position) item : null;
            item = lineCombo.getSelectedItem();
            marks.shapeLineWidth = 
                (item instanceof LineWidth)? (LineWidth) item : null;
        }

        result = imageMap;
        setVisible(false);
        dispose();
    }

    public void cancel() {
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * Commands other than the two tool buttons are passed to DialogBase.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if ("addDefault".equals(command)) {
            // A default area is appended, so it is bottommost. Its contains() always returns
            // false, so it can never be clicked on the canvas; it is selected here so its link can
            // be typed at once.
            ImageMap.Area area = new ImageMap.Area(null, null);
            areas.add(area);
            select(area);
        } else if ("delete".equals(command)) {
            // Delete is a no-op with no selection; the button is also disabled then.
            if (selected != null) {
                areas.remove(selected);
                select(null);
            }
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Makes `area` (or nothing, for null) the selection, loads its link target and text into the
     * fields, and enables the fields and the delete button only when an area is selected.
     */
    private void select(ImageMap.Area area) {
        selected = area;

        updatingFields = true;
        try {
            String target = (area == null)? null : area.linkTarget;
            String text = (area == null)? null : area.linkText;
            ((JTextField) linkTargetField.getEditor().getEditorComponent())
                .setText((target == null)? "" : target);
            linkTextField.setText((text == null)? "" : text);
        } finally {
            updatingFields = false;
        }

        linkTargetField.setEnabled(area != null);
        linkTextField.setEnabled(area != null);
        deleteButton.setEnabled(area != null);
        // Repaints because the selected area is drawn in red.
        canvas.repaint();
    }

    private final class FieldListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            changed();
        }

        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        public void changedUpdate(DocumentEvent e) {
            changed();
        }

        /**
         * Each event rereads both fields and stores trimmed values; blank text such as "  "
         * becomes null. The repaint matters because the outline colour depends on whether
         * linkTarget is null.
         */
        private void changed() {
            if (updatingFields || selected == null) {
                return;
            }

            String target = ((JTextField) linkTargetField.getEditor()
                             .getEditorComponent()).getText().trim();
            String text = linkTextField.getText().trim();
            selected.linkTarget = (target.length() == 0)? null : target;
            selected.linkText = (text.length() == 0)? null : text;
            canvas.repaint();
        }
    }

    // -----------------------------------------------------------------------

    private final class Canvas extends JComponent {
        /**
         * Canvas state: pressPoint is non-null only during a press-and-drag, polygon is non-null
         * while a polygon is being clicked, and moving is true when the current press hit an area.
         */
        private java.awt.Image image;
        private Point pressPoint;
        private Point dragPoint;
        private boolean moving;
        private Polygon polygon;

        public Canvas() {
            MouseAdapter handler = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    pressed(e);
                }

                public void mouseDragged(MouseEvent e) {
                    dragged(e);
                }

                public void mouseReleased(MouseEvent e) {
                    released(e);
                }

                public void mouseMoved(MouseEvent e) {
                    // While a polygon is open, the cursor position is tracked so a rubber-band
                    // line to the last point can be painted.
                    if (polygon != null) {
                        dragPoint = e.getPoint();
                        repaint();
                    }
                }
            };
            addMouseListener(handler);
            addMouseMotionListener(handler);
        }

        public void setImage(java.awt.Image image) {
            this.image = image;
            // A new image discards any drawing in progress.
            polygon = null;
            pressPoint = dragPoint = null;
            revalidate();
            repaint();
        }

        public Dimension getPreferredSize() {
            if (image == null) {
                return new Dimension(100, 100);
            }
            return new Dimension(image.getWidth(null), image.getHeight(null));
        }

        private ImageMap.AreaShape drawnShape() {
            Choice choice = (Choice) shapeCombo.getSelectedItem();
            return (choice == null)? null : choice.shape;
        }

        /**
         * Handles the three press cases in order: add a point to an open polygon, pick an area, or
         * start a new shape.
         */
        private void pressed(MouseEvent e) {
            Point p = e.getPoint();

            // Each press adds a point, and a double click closes the polygon. A double click
            // delivers two presses, so the last point is added twice: clicking A and B, then
            // double-clicking C, gives A, B, C, C (npoints 4). A polygon with fewer than 3 points
            // is dropped.
            if (polygon != null) {
                polygon.addPoint(p.x, p.y);
                if (e.getClickCount() >= 2) {
                    if (polygon.npoints >= 3) {
                        addArea(new ImageMap.PolygonArea(polygon, null, null));
                    }
                    polygon = null;
                }
                repaint();
                return;
            }

            // Topmost area first.
            ImageMap.Area hit = null;
            // Because index 0 is topmost, the first hit is the area drawn on top.
            for (ImageMap.Area area : areas) {
                if (area.contains(p.x, p.y)) {
                    hit = area;
                    break;
                }
            }

            pressPoint = p;
            dragPoint = p;

            // Pressing an area selects it and arms dragging to move it; no new shape is started.
            if (hit != null) {
                moving = true;
                select(hit);
                return;
            }

            moving = false;
            // Starts a polygon with this point. pressPoint is cleared so that drag and release
            // events are ignored while points are being clicked.
            if (drawnShape() == ImageMap.AreaShape.POLYGON) {
                polygon = new Polygon();
                polygon.addPoint(p.x, p.y);
                pressPoint = null;
            }
            // A press on empty space clears the selection.
            select(null);
        }

        private void dragged(MouseEvent e) {
            if (pressPoint == null) {
                return;
            }

            Point p = e.getPoint();
            if (moving) {
                // Moves by the delta since the previous drag event, not since the press. Pressing
                // at (10,10) and dragging to (15,12) then (20,12) moves the area by (5,2) and then
                // (5,0). selected is non-null here because moving is set only right after
                // select(hit).
                selected.translate(p.x - dragPoint.x, p.y - dragPoint.y);
            }
            dragPoint = p;
            repaint();
        }

        private void released(MouseEvent e) {
            if (pressPoint == null) {
                return;
            }

            if (!moving) {
                Rectangle r = dragRectangle();
                // Drags smaller than 3 pixels in either direction create nothing, so plain clicks
                // on empty space make no areas.
                if (r.width >= 3 && r.height >= 3) {
                    // A circle gets square bounds of the shorter side, anchored at the drag
                    // rectangle's top-left. Dragging from (10,10) to (40,20) gives r =
                    // (10,10,30,10) and a circle bounded by (10,10,10,10). The same drag as a
                    // rectangle gives a 31x11 area.
                    if (drawnShape() == ImageMap.AreaShape.CIRCLE) {
                        int size = Math.min(r.width, r.height);
                        addArea(new ImageMap.CircleArea(
                                    new Rectangle(r.x, r.y, size, size), 
                                    null, null));
                    } else if (drawnShape() == ImageMap.AreaShape.RECTANGLE) {
                        // Both corners are inclusive pixels, as in
                        // ImageMap.parseHTMLRectangle.
                        addArea(new ImageMap.RectangleArea(
                                    new Rectangle(r.x, r.y, r.width + 1,
                                                  r.height + 1), null, null));
                    }
                }
            }

            pressPoint = dragPoint = null;
            moving = false;
            repaint();
        }

        /**
         * Normalises the drag in any direction. Width and height are the distances between the
         * points, so both corners lie on its edges.
         */
        private Rectangle dragRectangle() {
            int x = Math.min(pressPoint.x, dragPoint.x);
            int y = Math.min(pressPoint.y, dragPoint.y);
            return new Rectangle(x, y, Math.abs(dragPoint.x - pressPoint.x),
                                 Math.abs(dragPoint.y - pressPoint.y));
        }

        /**
         * Index 0 makes the new area topmost. Focus moves to the link target field so the target
         * can be typed straight away.
         */
        private void addArea(ImageMap.Area area) {
            // New areas are topmost.
            areas.add(0, area);
            select(area);
            linkTargetField.requestFocusInWindow();
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;

            if (image != null) {
                g2.drawImage(image, 0, 0, this);
            }

            g2.setStroke(new BasicStroke(2.0f));

            // Bottommost area first, so that topmost areas are painted last.
            for (int i = areas.size()-1; i >= 0; --i) {
                ImageMap.Area area = areas.get(i);
                // Red for the selection, grey for an area without a link target, and blue for the
                // rest.
                g2.setColor((area == selected)? Color.RED : 
                            (area.linkTarget == null)? Color.GRAY : Color.BLUE);
                paintArea(g2, area);
            }

            g2.setColor(Color.RED);
            // An open polygon is drawn as an unclosed polyline plus a line from its last point to
            // the cursor.
            if (polygon != null) {
                g2.drawPolyline(polygon.xpoints, polygon.ypoints, 
                                polygon.npoints);
                if (dragPoint != null && polygon.npoints > 0) {
                    g2.drawLine(polygon.xpoints[polygon.npoints-1],
                                polygon.ypoints[polygon.npoints-1],
                                dragPoint.x, dragPoint.y);
                }
            } else if (pressPoint != null && !moving) {
                // Preview of the shape being dragged. Anything that is not a circle, including a
                // polygon choice, is previewed as a rectangle.
                Rectangle r = dragRectangle();
                if (drawnShape() == ImageMap.AreaShape.CIRCLE) {
                    int size = Math.min(r.width, r.height);
                    g2.drawOval(r.x, r.y, size, size);
                } else {
                    g2.drawRect(r.x, r.y, r.width, r.height);
                }
            }
        }

        private void paintArea(Graphics2D g2, ImageMap.Area area) {
            switch (area.shape) {
            case RECTANGLE:
            {
                Rectangle r = ((ImageMap.RectangleArea) area).rectangle;
                // drawRect spans width+1 pixels, so the width is reduced by 1 to outline exactly
                // the area's inclusive pixels.
                g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
                break;
            case CIRCLE:
            {
                Rectangle r = ((ImageMap.CircleArea) area).bounds;
                g2.drawOval(r.x, r.y, r.width, r.height);
            }
                break;
            case POLYGON:
                g2.drawPolygon(((ImageMap.PolygonArea) area).polygon);
                break;
            default:
                // The default area is drawn as a frame 1 pixel inside the image edges. For a
                // 200x100 image, drawRect(1, 1, 198, 98) runs from x 1 to 199 and from y 1 to 99.
                if (image != null) {
                    g2.drawRect(1, 1, image.getWidth(null) - 2, 
                                image.getHeight(null) - 2);
                }
                break;
            }
        }
    }
}
