/*
 * Shows the path to the current node as a clickable bar and lets clicks on it select nodes, insert
 * siblings or delete. editingContextChanged reads the active view's mark manager to pick the
 * displayed node. It also sets select, the span to highlight, and annotate, the underline that
 * comes from the element type the ElementEditor reports. paintItems then draws both beneath the
 * items. Clicks reach nodeSelected through the listener registered in the constructor; a popup
 * built on demand sends its choices to actionPerformed. initApp must run before any of these,
 * since they use app without a null check.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xmledit.cmd.select.NodePath;
import com.obdelio.xmledit.cmd.select.NodePathEvent;
import com.obdelio.xmledit.cmd.select.NodePathListener;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Path of current Node.
 *
 * Handle "insertSameElementBefore", "insertSameElementAfter", "deleteNode",
 * selection, and "orange" and "red" underlines.
 **/
public final class NodePathTool extends NodePath
    implements AppTool, NodePathListener, ActionListener
{
    private String helpId;
    private App app;
    private String id;

    /**
     * Built on first use by getPopupMenu. nodeSelected finds entries by index, so the order of the
     * adds there is a rule: 0 after, 1 before, 2 separator, 3 delete.
     */
    private JPopupMenu popupMenu;

    /**
     * The select state.
     **/
    private static enum Select {NONE, TEXT, NODES, IMPLICIT_ELEMENT};

    /**
     * UNCHECKED is drawn orange, for a lax element type, and UNCONSTRAINED red, for an any element
     * type; NONE draws no underline.
     */
    private static enum Annotate {NONE, UNCHECKED, UNCONSTRAINED};

    /**
     * Set by editingContextChanged and read by paintItems to choose which items get the
     * selectColor background.
     */
    private Select select = Select.NONE;

    private Annotate annotate = Annotate.NONE;

    /**
     * @see #setBackground
     **/
    private Color selectColor;

    /**
     * Dashes two units on and two off. STROKE2 starts with phase 2, so its dashes fall in the gaps
     * of STROKE1 and the two stacked lines form a checkered underline.
     */
    private static final float[] PATTERN = {2f, 2f};

    private static final BasicStroke STROKE1 =
        new BasicStroke(0.01f, BasicStroke.CAP_SQUARE,
                        BasicStroke.JOIN_MITER, 10f, PATTERN, 0);

    private static final BasicStroke STROKE2 =
        new BasicStroke(0.01f, BasicStroke.CAP_SQUARE,
                        BasicStroke.JOIN_MITER, 10f, PATTERN, 2);

    /**
     * Takes font and colors from a plain JLabel so the bar matches labels. The read-only color is
     * the background darkened three times with blue raised by 32 and capped at 255: a darkened
     * (80,80,240) becomes (80,80,255).
     */
    public NodePathTool()
    {
        JLabel label = new JLabel();
        Color background = label.getBackground();
        Color foreground = label.getForeground();
        Font font = label.getFont();

        setDragEnabled(false);

        setFont(font);
        setForeground(foreground);
        setBackground(background);

        // NodePath derives its separator and frame colors from the background.
        Color separatorColor = background.darker();

        Color color = separatorColor.darker();
        color = new Color(color.getRed(), color.getGreen(),
                          Math.min(255, color.getBlue() + 32));
        setReadOnlyColor(color);

        // Without this registration, clicks on items would never reach nodeSelected.
        addNodePathListener(this);
    }

    private JPopupMenu getPopupMenu()
    {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            JMenuItem item =
                popupMenu.add(Msg.msg("insertSameElementAfter"));
            item.setActionCommand("insertSameElementAfter");
            item.addActionListener(this);

            item = popupMenu.add(Msg.msg("insertSameElementBefore"));
            item.setActionCommand("insertSameElementBefore");
            item.addActionListener(this);

            popupMenu.addSeparator();

            item = popupMenu.add(Msg.msg("deleteNode"));
            item.setActionCommand("deleteNode");
            item.addActionListener(this);

            popupMenu.pack();
        }

        return popupMenu;
    }

    /**
     * Also called by the constructor, so selectColor is always set before the first paint.
     */
    public void setBackground(Color background)
    {
        super.setBackground(background);

        selectColor = AWTUtil.changeBrightness(background, 0.1f);
    }

    /**
     * Highlight and underline are painted first so that super.paintItems draws the items on top of
     * them. The last item ends at itemsWidth. In NODES with itemsWidth 300 and a last item 60
     * wide, the highlight covers x 240 to 300. In IMPLICIT_ELEMENT the item before it is
     * highlighted, left of one separator and the last item. TEXT and NONE highlight nothing.
     */
    protected void paintItems(Graphics g, Dimension prefSize,
                              Color backgroundColor, Color hiliteColor,
                              Color shadowColor, Color borderColor)
    {
        // IMPLICIT_ELEMENT, and underlining a last item that is not an element, both read
        // items[lastItem-1], so those states need at least two items.
        int lastItem = items.length-1;

        Dimension intrinsicSize = this.intrinsicSize;
        int width = Math.min(intrinsicSize.width, prefSize.width);
        int itemsWidth = width - MARGIN_WIDTH;

        int selectWidth = 0;
        int selectX = -1;

        switch (select) {
        case TEXT:
            break;

        case NODES:
            selectWidth = items[lastItem].width;
            selectX = itemsWidth - selectWidth;
            break;

        case IMPLICIT_ELEMENT:
            selectWidth = items[lastItem-1].width;
            selectX = itemsWidth - selectWidth - SEPARATOR_SIZE
                - items[lastItem].width;
            break;
        }

        if (selectWidth > 0) {
            g.setColor(selectColor);
            g.fillRect(selectX, MARGIN_HEIGHT,
                       selectWidth, prefSize.height-2*MARGIN_HEIGHT);
        }

        if (annotate != Annotate.NONE) {
            FontMetrics fm = getFontMetrics(getFont());
            int descent = fm.getDescent();
            int ascent = fm.getAscent();
            // One pixel above the bottom of the text line: MARGIN_HEIGHT + ascent + descent - 1.
            int baseline = MARGIN_HEIGHT + ascent + descent - 1;

            // The underline runs from the left edge of the last item, or of its parent when the
            // last item is not an element, to itemsWidth-1.
            int lineX1 = itemsWidth - items[lastItem].width;
            if (!(items[lastItem].node instanceof Element)) {
                // Not an element: also underline its parent element.
                lineX1 -= SEPARATOR_SIZE + items[lastItem-1].width;
            }
            int lineX2 = itemsWidth - 1;

            if (annotate == Annotate.UNCHECKED) {
                g.setColor(Color.orange);
            } else {
                g.setColor(Color.red);
            }

            // With more than two pixels of descent, two dashed lines one pixel apart are drawn;
            // otherwise one line with the current stroke.
            if (descent > 2) {
                Graphics2D g2 = (Graphics2D) g;

                g2.setStroke(STROKE1);
                g2.drawLine(lineX1, baseline, lineX2, baseline);

                baseline--;

                g2.setStroke(STROKE2);
                g2.drawLine(lineX1, baseline, lineX2, baseline);
            } else {
                g.drawLine(lineX1, baseline, lineX2, baseline);
            }
        }

        super.paintItems(g, prefSize,
                         backgroundColor, hiliteColor, shadowColor, borderColor);
    }

    /**
     * Modifiers are compared exactly, so a click with any extra key held, such as Alt, matches no
     * case and is ignored. The selection is always updated before a command runs, so the command
     * acts on the clicked node. On Mac, Command-click inserts after and Ctrl-click opens the
     * popup. Nothing happens without an active view.
     */
    public void nodeSelected(NodePathEvent e)
    {
        // Ctrl on Windows and Linux/Unix, Meta (Command) on Mac OS X.
        int shiftCtrlMask = InputEvent.CTRL_MASK;
        if (SystemUtil.IS_MAC_OS) {
            shiftCtrlMask = InputEvent.META_MASK;
        }

        DocumentView view = app.getActiveDocumentView();
        if (view != null) {
            Node node = e.node;
            int modifiers = e.modifiers;

            if (modifiers == InputEvent.BUTTON1_MASK) {
                // Select node.
                selectNode(view, displayedNode, node);
            } else if (modifiers == (InputEvent.BUTTON1_MASK |
                                     InputEvent.SHIFT_MASK)) {
                // Select node, then insertSameElementBefore.

                selectNode(view, displayedNode, node);
                view.executeCommand("insertNode", "sameElementBefore", -1, -1);
            } else if (modifiers == (InputEvent.BUTTON1_MASK |
                                     shiftCtrlMask)) {
                // Select node, then insertSameElementAfter.

                selectNode(view, displayedNode, node);
                view.executeCommand("insertNode", "sameElementAfter", -1, -1);
            } else if (modifiers == InputEvent.BUTTON3_MASK ||
                       (SystemUtil.IS_MAC_OS &&
                        modifiers == (InputEvent.BUTTON1_MASK |
                                      InputEvent.CTRL_MASK))) {
                // Select node, then popup menu.

                selectNode(view, displayedNode, node);
                JPopupMenu popupMenu = getPopupMenu();

                // The insert entries are enabled only for Element nodes, and then only if
                // prepareCommand accepts them on the new selection.
                JMenuItem item = (JMenuItem) popupMenu.getComponent(0);
                if (node instanceof Element) {
                    setEnabled(item, view, "insertNode", "sameElementAfter");
                } else {
                    item.setEnabled(false);
                }

                item = (JMenuItem) popupMenu.getComponent(1);
                if (node instanceof Element) {
                    setEnabled(item, view, "insertNode", "sameElementBefore");
                } else {
                    item.setEnabled(false);
                }

                item = (JMenuItem) popupMenu.getComponent(3); // skip separator
                setEnabled(item, view, "delete", null);

                Point p = e.point;
                // The menu appears at the click point, in this component's coordinates.
                popupMenu.show(this, p.x, p.y);
            }
        }
    }

    /**
     * Selects newSelectedNode and, when it is an ancestor of
     * oldSelectedNode, notifies command listeners once per level as if
     * "selectNode parentOrNode" had been executed.
     **/
    private static final void selectNode(DocumentView view,
                                         Node oldSelectedNode,
                                         Node newSelectedNode)
    {
        // With no command listeners the node is just selected. Otherwise wasNodeSelected records
        // whether the view's selection differed from the displayed node before the change.
        boolean scanSelectedNode = view.hasCommandListeners();
        boolean wasNodeSelected = false;
        if (scanSelectedNode) {
            Node selectedNode = view.getSelectedNode();
            wasNodeSelected = (selectedNode != oldSelectedNode);
        }

        view.selectNode(newSelectedNode);

        if (!scanSelectedNode) {
            return;
        }

        if (oldSelectedNode == null || newSelectedNode == null ||
            !newSelectedNode.isAncestorOf(oldSelectedNode)) {
            return;
        }

        if (wasNodeSelected) {
            view.notifyCommandListeners("selectNode", "parentOrNode", -1, -1);
        }

        // One notification is sent per parent step from the old node up to the new one, so a
        // grandchild-to-grandparent jump sends two, plus one more if wasNodeSelected. The
        // isAncestorOf check above guarantees the walk reaches newSelectedNode.
        Node node = oldSelectedNode;
        while (node != newSelectedNode) {
            view.notifyCommandListeners("selectNode", "parentOrNode", -1, -1);
            node = node.getParent();
        }
    }

    /**
     * The item is disabled when no command is registered under that name; otherwise it follows
     * prepareCommand's answer for the view.
     */
    private static final void setEnabled(JMenuItem item, DocumentView view,
                                         String command, String arg)
    {
        boolean enabled = false;

        Command cmd = Commands.getCommand(command);
        if (cmd != null) {
            enabled = cmd.prepareCommand(view, arg, -1, -1);
        }

        item.setEnabled(enabled);
    }

    /**
     * Acts on the view's current selection, which nodeSelected set just before showing the menu.
     */
    public void actionPerformed(ActionEvent e)
    {
        DocumentView view = app.getActiveDocumentView();

        if (view != null) {
            String command = e.getActionCommand();

            if ("insertSameElementAfter".equals(command)) {
                view.executeCommand("insertNode", "sameElementAfter", -1, -1);
            } else if ("insertSameElementBefore".equals(command)) {
                view.executeCommand("insertNode", "sameElementBefore", -1, -1);
            } else if ("deleteNode".equals(command)) {
                view.executeCommand("delete", null, -1, -1);
            }
        }
    }

    //--------------------------------------------------------------------
    // AppTool
    //--------------------------------------------------------------------

    public void setHelpId(String key)
    {
        this.helpId = key;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    public void applyPreferences()
    {
    }

    public void flushPreferences()
    {
    }

    /**
     * A change of active editor is handled like any editing-context change.
     */
    public void activeEditorChanged()
    {
        editingContextChanged();
    }

    /**
     * A node selection gives NODES, a caret without a range gives IMPLICIT_ELEMENT, and a range
     * whose mark differs from the dot in text node or offset gives TEXT with no underline. At
     * first annotate only marks which cases are underline candidates.
     */
    public void editingContextChanged()
    {
        Node node;
        select = Select.NONE;
        annotate = Annotate.NONE;

        DocumentView view = app.getActiveDocumentView();
        if (view != null) {
            MarkManager dot = view.getMarkManager();
            NodeMark selectedNode = dot.getSelected();
            if (selectedNode == null) {
                TextLocation selectedText = dot.getDot();
                if (selectedText == null) {
                    node = null;
                } else {
                    node = selectedText.getNode();
                    TextLocation mark = dot.getMark();

                    if (mark != null &&
                        (mark.getTextNode() != selectedText.getTextNode() ||
                         mark.getOffset() != selectedText.getOffset())) {
                        select = Select.TEXT;
                    } else {
                        select = Select.IMPLICIT_ELEMENT;
                        annotate = Annotate.UNCONSTRAINED;
                    }
                }
            } else {
                node = selectedNode.getNode();
                select = Select.NODES;
                annotate = Annotate.UNCONSTRAINED;
            }
        } else {
            node = null;
        }

        // Only reached with a non-null view, since annotate is set only in that branch. The
        // candidate flag is cleared and set again only when the document type is not
        // AnyDocumentType and the element is of a lax or any type.
        if (annotate != Annotate.NONE) {
            annotate = Annotate.NONE;

            ElementEditor editor = view.getElementEditor();

            if (!(editor.getDocumentType() instanceof AnyDocumentType)) {
                Element element;
                if (node instanceof Element) {
                    element = (Element) node;
                } else {
                    element = node.getParentElement(); // can be null
                }

                if (element != null) {
                    editor.editElement(element);
                    ElementType elemType = editor.getEditedElementType();

                    if (elemType instanceof LaxElementType) {
                        annotate = Annotate.UNCHECKED;
                    } else if (elemType instanceof AnyElementType) {
                        annotate = Annotate.UNCONSTRAINED;
                    }
                }
            }
        }

        // select and annotate are final by this point, before the path is rebuilt for the node.
        setNode(node);
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    /**
     * Setting the same node again rebuilds the path after the prefixes change.
     */
    public void namespacePrefixesChanged()
    {
        setNode(getNode());
    }

    public void validityStateChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void destroyApp()
    {
    }
}
