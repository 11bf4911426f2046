/*
 * Shows the path of the node being edited in the active document view and lets the user act on it.
 * editingContextChanged picks the node from the selection or the caret, decides whether to flag it
 * and calls setNode; paintItems then underlines the last path items in orange or red. The
 * component is its own NodePathListener: nodeSelected maps clicks with modifiers to selecting,
 * inserting or opening a popup. The popup items route through actionPerformed to view commands,
 * and nodeSelected relies on their order.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.xmledit.dialog.NodePath;
import com.obdelio.xmledit.dialog.NodePathEvent;
import com.obdelio.xmledit.dialog.NodePathListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.view.DocumentView;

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
 * A {@link NodePath} showing the editing context of the active document
 * view of the application.
 */
public class AppNodePath extends NodePath
	implements NodePathListener, ActionListener
{
	public AppNodePath(App app)
	{
		this.app = app;

		Help.setHelpId(this, "nodePath");

		// A fresh JLabel supplies the look-and-feel colors and font, so the path matches ordinary
		// labels.
		JLabel l = new JLabel();
		Color background = l.getBackground();
		Color foreground = l.getForeground();
		Font font = l.getFont();

		setDragEnabled(true);

		setFont(font);
		setForeground(foreground);
		setBackground(background);

		Color separatorColor = background.darker().darker();
		setSeparatorColor(separatorColor);
		setSeparatorRelief(2);

		int r = separatorColor.getRed();
		int g = separatorColor.getGreen();
		int b = separatorColor.getBlue();
		// The read-only color is the separator color with blue raised by 32 and capped at 255; for
		// example, (100,100,100) becomes (100,100,132).
		setReadOnlyColor(new Color(r, g, Math.min(255, b+32)));

		setBorderRelief(1);

		addNodePathListener(this);

		createPopupMenu();
	}

	/**
	 * Item order is relied on by nodeSelected: index 0 is insert after, 1 is insert before, and 2
	 * is delete. Each item's action command is its message key, which actionPerformed compares.
	 */
	private void createPopupMenu()
	{
		popupMenu = new JPopupMenu();
		JMenuItem item;

		item = popupMenu.add(Msg.msg("insertSameElementAfter"));
		item.setActionCommand("insertSameElementAfter");
		item.addActionListener(this);

		item = popupMenu.add(Msg.msg("insertSameElementBefore"));
		item.setActionCommand("insertSameElementBefore");
		item.addActionListener(this);

		item = popupMenu.add(Msg.msg("deleteNode"));
		item.setActionCommand("deleteNode");
		item.addActionListener(this);

		popupMenu.addSeparator();

		item = popupMenu.add(Msg.msg("copyXPath"));
		item.setActionCommand("copyXPath");
		item.addActionListener(this);

		popupMenu.pack();
	}

	public void editorChanged()
	{
		editingContextChanged();
	}

	public void editingContextChanged()
	{
		// The node comes from the node selection when there is one; otherwise it comes from the
		// caret. Only a node selection or a collapsed caret (no mark, or a mark at the same text
		// node and offset) makes the node a candidate for annotation.
		Node node = null;
		annotate = ANNOTATE_NONE;

		DocumentView view = app.getActiveDocumentView();
		if (view != null) {
			MarkManager markMgr = view.getMarkManager();
			NodeMark selection = markMgr.getSelected();

			if (selection == null) {
				TextLocation dot = markMgr.getDot();
				if (dot != null) {
					node = dot.getNode();

					TextLocation mark = markMgr.getMark();
					if (mark == null ||
					    (mark.getTextNode() == dot.getTextNode() &&
					     mark.getOffset() == dot.getOffset())) {
						annotate = ANNOTATE_UNCONSTRAINED;
					}
				}
			} else {
				node = selection.getNode();
				annotate = ANNOTATE_UNCONSTRAINED;
			}
		}

		if (annotate != ANNOTATE_NONE) {
			// The flag is reset first, so it stays NONE when the document type is unconstrained or
			// no element is found. The view is non-null here, because the flag is only set inside
			// the view branch.
			annotate = ANNOTATE_NONE;

			ElementEditor editor = view.getElementEditor();
			if (!(editor.getDocumentType() instanceof UnconstrainedDocumentType)) {
				Element e = null;

				if (node instanceof Element) {
					e = (Element) node;
				} else {
					// For a non-element node such as text, the flag reflects its parent element.
					e = node.getParentElement();
				}

				if (e != null) {
					// Loading the element into the element editor makes getEditedElementType
					// describe this element: unchecked gives orange, unconstrained gives red.
					editor.editElement(e);

					ElementType t = editor.getEditedElementType();
					if (t instanceof UncheckedElementType) {
						annotate = ANNOTATE_UNCHECKED;
					} else if (t instanceof UnconstrainedElementType) {
						annotate = ANNOTATE_UNCONSTRAINED;
					}
				}
			}
		}

		setNode(node);
	}

	protected void paintItems(Graphics g, Dimension availableSize)
	{
		if (annotate != ANNOTATE_NONE) {
			FontMetrics metrics = getFontMetrics(getFont());
			int pad = metrics.getDescent();

			// The underline sits in the descent area below the text; for example, margin 2, ascent
			// 12 and descent 3 give y = 16.
			int y = marginHeight + metrics.getAscent() + pad - 1;

			int availableWidth = Math.min(intrinsicSize.width, availableSize.width);
			int x2 = availableWidth - marginWidth - 1;

			int last = items.length-1;
			// The underline spans the last item. When that item is not an element, it also spans
			// the separator and the preceding item, so the enclosing element is covered too.
			int x1 = x2 - items[last].width;

			if (!(items[last].node instanceof Element)) {
				x1 -= separatorSize + items[last-1].width;
			}

			if (annotate == ANNOTATE_UNCHECKED) {
				g.setColor(Color.orange);
			} else {
				g.setColor(Color.red);
			}

			// A dashed pair is drawn only when the descent leaves more than two pixels; otherwise
			// a single solid line is drawn.
			if (pad > 2) {
				// Two offset dashed lines give a wavy underline.
				Graphics2D g2d = (Graphics2D) g;

				g2d.setStroke(STROKE1);
				g2d.drawLine(x1, y, x2, y);

				--y;
				g2d.setStroke(STROKE2);
				g2d.drawLine(x1, y, x2, y);
			} else {
				g.drawLine(x1, y, x2, y);
			}
		}

		// The underline is painted before the items, so they draw over it.
		super.paintItems(g, availableSize);
	}

	/*-methods-- [NodePathListener-implementation]-----------------------*/

	public void nodeSelected(NodePathEvent event)
	{
		int mask = (PlatformUtil.IS_MAC_OS ? InputEvent.META_MASK :
			InputEvent.CTRL_MASK);

		DocumentView view = app.getActiveDocumentView();
		if (view != null) {
			Node node = event.getNode();
			int mod = event.getModifiers();

			// Modifiers are compared exactly: plain button 1 selects, Shift inserts before, and
			// Ctrl (Meta on macOS) inserts after. Button 3, or Ctrl+button 1 on macOS, opens the
			// popup. Any other combination does nothing.
			if (mod == InputEvent.BUTTON1_MASK) {
				view.selectNode(node);
			} else if (mod == (InputEvent.BUTTON1_MASK |
				InputEvent.SHIFT_MASK)) {
				view.selectNode(node);
				view.executeCommand("insertNode", "sameElementBefore", -1, -1);
			} else if (mod == (InputEvent.BUTTON1_MASK | mask)) {
				view.selectNode(node);
				view.executeCommand("insertNode", "sameElementAfter", -1, -1);
			} else if (mod == InputEvent.BUTTON3_MASK ||
			    (PlatformUtil.IS_MAC_OS && mod == (InputEvent.BUTTON1_MASK |
							       InputEvent.CTRL_MASK))) {
				// The node is selected first, so command preparation here and later execution in
				// actionPerformed act on it.
				view.selectNode(node);

				JMenuItem item;

				item = (JMenuItem) popupMenu.getComponent(0);
				// The insert items are disabled for non-elements; for elements they are enabled
				// only if the command prepares successfully.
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

				item = (JMenuItem) popupMenu.getComponent(2);
				setEnabled(item, view, "delete", null);

				Point p = event.getPoint();
				popupMenu.show(this, p.x, p.y);
			}
		}
	}

	private final static void setEnabled(JMenuItem item, DocumentView view, 
		String name, String parameters)
	{
		// An unknown command name leaves the item disabled; otherwise the item follows
		// prepareCommand's result for this view.
		boolean enabled = false;

		Command cmd = Commands.getCommand(name);
		if (cmd != null) {
			enabled = cmd.prepareCommand(view, parameters, -1, -1);
		}

		item.setEnabled(enabled);
	}

	/*-methods-- [ActionListener-implementation]-------------------------*/

	public void actionPerformed(ActionEvent event)
	{
		// Popup commands act on the current selection, which nodeSelected set before showing the
		// menu.
		DocumentView view = app.getActiveDocumentView();
		if (view != null) {
			String command = event.getActionCommand();

			if ("insertSameElementAfter".equals(command)) {
				view.executeCommand("insertNode", "sameElementAfter", -1, -1);
			} else if ("insertSameElementBefore".equals(command)) {
				view.executeCommand("insertNode", "sameElementBefore", -1, -1);
			} else if ("deleteNode".equals(command)) {
				view.executeCommand("delete", null, -1, -1);
			} else if ("copyXPath".equals(command)) {
				Node selection = view.getSelectedNode(false);
				if (selection != null) {
					// After copying the selected node's XPath, the mark manager's context change
					// listeners are notified.
					Clipboard.put(this, selection.toXPath());
					view.getMarkManager().notifyContextChangeListeners();
				}
			}
		}
	}

	/*-private-variables-------------------------------------------------*/

	private App app;

	private JPopupMenu popupMenu;

	/**
	 * Written by editingContextChanged and read by paintItems.
	 */
	private int  annotate = ANNOTATE_NONE; // one of ANNOTATE_xxx

	private final static int ANNOTATE_NONE		  = 0;
	private final static int ANNOTATE_UNCHECKED	  = 1;
	private final static int ANNOTATE_UNCONSTRAINED	  = 2;

	/*-private-constants-and-class-variables-----------------------------*/

	private final static float[] PATTERN = { 2, 2 };

	/**
	 * The two strokes share a 2-on, 2-off dash but differ in phase (0 and 2), so their dashes
	 * alternate; drawn one pixel apart, they form a zigzag underline.
	 */
	private final static BasicStroke STROKE1 = new BasicStroke(0.01f,
		BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, PATTERN, 0);

	private final static BasicStroke STROKE2 = new BasicStroke(0.01f, 
		BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, PATTERN, 2);
}
