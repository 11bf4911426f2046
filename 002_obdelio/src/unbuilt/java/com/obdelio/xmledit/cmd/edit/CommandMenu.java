package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * The <samp>edit.commandMenu</samp> command.
 *
 * Displays a pop-up menu and executes the menu item picked from this pop-up
 * menu.
 *
 * <h4>Parameter syntax</h4>
 *
 * A string of symbolic flags.
 *
 * <table cellpadding="3" border="1" summary="Parameter specification for edit.commandMenu">
 *     <tr bgcolor="#F0F5FF">
 *         <th>Flag</th>
 *         <th>Explanation</th>
 *     </tr>
 *     <tr>
 *         <td>[showShortcuts]</td>
 *         <td>The menu items should display the keyboard shortcuts associated
 *          with each command</td>
 *     </tr>
 *     <tr>
 *         <td>[selectElement]</td>
 *         <td>Select the implicit element under the mouse pointer. This has no
 *	       effect if a location in text or a node is already selected.</td>
 *     </tr>
 * </table>
 *
 * By default, the Command Menu does not display keyboard shortcuts in its menu
 * items. Passing &quot;[showShortcuts]&quot; as its parameter forces it to
 * show them.
 *
 * @see com.obdelio.xmledit.cmd.RecordMacro
 */
public class CommandMenu extends RecordableCommand
		 implements RecordMacro.Abort
{
	/**
	 * Where the default Edit menu goes relative to the menu passed to
	 * {@link CommandMenu CommandMenu}.
	 */
	public enum EditMenuOption
	{
		/**
		 * Do not add the default Edit menu.
		 */
		SKIP, 
		
		/**
		 * Put the default Edit menu before the given menu.
		 */
		PREPEND,
		
		/**
		 * Put the default Edit menu after the given menu.
		 */
		APPEND
	};
	
	/**
	 * Index of the first item of the default Edit menu; -1 if there is
	 * no such menu.
	 *
	 * @see #CommandMenu(BindingSpec.Menu, EditMenuOption)
	 */
	private int editMenuOffset;

	/**
	 * @see #CommandMenu(BindingSpec.Menu, EditMenuOption)
	 */
	private MenuSpec menuSpec;
	
	/**
	 * Reused scratch point for the gadget lookup in doExecute; its coordinates are overwritten on
	 * each call, so it holds no state between invocations.
	 */
	private Point point = new Point();

    /**
     * Item order matters: doExecute relabels undo, redo and repeat by their position in this menu,
     * offsets 0, 1 and 2, so those three items must stay first and in this order.
     */
    private static final BindingSpec.Menu EDIT_MENU = 
	new BindingSpec.Menu(null /* label */,
			     new BindingSpec.MenuItem [] {
		new BindingSpec.MenuItem(Msg.msg("EM.undo"), "undo", null),
		new BindingSpec.MenuItem(Msg.msg("EM.redo"), "redo", null),
		new BindingSpec.MenuItem(Msg.msg("EM.repeat"), "repeat", null),
		new BindingSpec.MenuItem(),
		new BindingSpec.MenuItem(Msg.msg("EM.cut"), 
					 "cut", "[implicitElement]"),
		new BindingSpec.MenuItem(Msg.msg("EM.copy"), 
					 "copy", "[implicitElement]"),
		new BindingSpec.MenuItem(Msg.msg("EM.pasteBefore"), 
					 "paste", "before[implicitElement]"),
		new BindingSpec.MenuItem(Msg.msg("EM.paste"), 
					 "paste", "toOrInto"),
		new BindingSpec.MenuItem(Msg.msg("EM.pasteAfter"), 
					 "paste", "after[implicitElement]"),
		new BindingSpec.MenuItem(Msg.msg("EM.delete"), 
					 "delete", "[implicitElement]"),
		new BindingSpec.MenuItem(Msg.msg("EM.forceDeletion"), 
					 "delete", "force[implicitElement]"),
		new BindingSpec.MenuItem(),
		new BindingSpec.MenuItem(Msg.msg("EM.replace"), 
					 "replace", "[implicitElement]"),
		new BindingSpec.MenuItem(Msg.msg("EM.insertBefore"),
					 "insert", "before[implicitElement]"),
		new BindingSpec.MenuItem(Msg.msg("EM.insert"), 
					 "insert", "into"),
		new BindingSpec.MenuItem(Msg.msg("EM.insertAfter"), 
					 "insert", "after[implicitElement]"),
                new BindingSpec.MenuItem(Msg.msg("EM.convert"), 
					 "convert", "[implicitElement]"),
		new BindingSpec.MenuItem(Msg.msg("EM.wrap"), 
					 "wrap", "[implicitElement]"),
		new BindingSpec.MenuItem(),
		new BindingSpec.MenuItem(Msg.msg("EM.split"), 
					 "split", null),
		new BindingSpec.MenuItem(Msg.msg("EM.join"), 
					 "join", null) });
	
	/**
	 * Constructor.
	 *
	 * @param insertMenu Menu to combine with the default Edit menu;
	 *		  <code>null</code> to use the default Edit menu alone.
	 * @param option Where the default Edit menu must go.
	 * @exception IllegalArgumentException
	 *		  If some of the commands referenced by the menu have
	 *		  not been registered.
	 */
	public CommandMenu(BindingSpec.Menu insertMenu, EditMenuOption option) 
		throws IllegalArgumentException 
	{
		BindingSpec.Menu defaultMenu, menu;
		BindingSpec.MenuItem[] items;

		// With no menu to combine, the option is ignored and the default Edit menu is used alone,
		// starting at index 0.
		if (insertMenu == null) {
			editMenuOffset = 0;
			menu = EDIT_MENU.copy();
		}
		else {
			switch (option) {
			case PREPEND:
				editMenuOffset = 0;
				defaultMenu = EDIT_MENU.copy();
				// Example: 22 default items plus a separator plus 5 given items gives an array of
				// 28; the given items start at index 23.
				items = new BindingSpec.MenuItem[defaultMenu.items.length + 1 + insertMenu.items.length];
				System.arraycopy(defaultMenu.items, 0,
						 items, 0, defaultMenu.items.length);
				items[defaultMenu.items.length] = new BindingSpec.MenuItem(); // separator
				System.arraycopy(insertMenu.items, 0,
						 items, defaultMenu.items.length + 1, insertMenu.items.length);
				menu = new BindingSpec.Menu(insertMenu.label, items);
				break;
				
			case APPEND:
				// Example: with 5 given items, the separator sits at index 5 and undo at index 6,
				// so editMenuOffset is 6.
				editMenuOffset = insertMenu.items.length + 1; // 1 for separator
				defaultMenu = EDIT_MENU.copy();
				items = new BindingSpec.MenuItem[insertMenu.items.length + 1 + defaultMenu.items.length];
				System.arraycopy(insertMenu.items, 0,
						 items, 0, insertMenu.items.length);
				items[insertMenu.items.length] = new BindingSpec.MenuItem(); // separator
				System.arraycopy(defaultMenu.items, 0,
						 items, insertMenu.items.length + 1, defaultMenu.items.length);
				menu = new BindingSpec.Menu(insertMenu.label, items);
				break;
				
			default:
				// SKIP, and any other option, uses the given menu unchanged; -1 makes doExecute
				// leave every label alone.
				editMenuOffset = -1;
				menu = insertMenu;
				break;
			}
		}

		// The trigger only serves to build a Binding so the menu can be checked and turned into a
		// MenuSpec; a null Binding means some referenced command is not registered.
		UserInput now = UserInput.get(4, 0,
					      MouseEvent.MOUSE_PRESSED);
		Binding binding = new BindingSpec(now, menu).toBinding();
		if (binding == null) {
			throw new IllegalArgumentException("some of the commands have not been registered");
		}
		menuSpec = binding.getMenuSpec();
	}
	
	/**
	 * Returns <code>true</code> if the in-memory XML document being edited
	 * is not <code>null</code>.
	 */
	public boolean prepare(DocumentView view, String parameter, int x, int y)
	{
		Document doc = view.getDocument();
		return (doc != null);
	}
	
	protected Object doExecute(DocumentView view, String parameter, int x, int y)
	{
		MarkManager markManager = view.getMarkManager();
		// Step counter from editMenuOffset: undo is read at +0 and redo at +1, while repeat is
		// addressed at a fixed +2.
		int nodeAt = 0;
		
		boolean showShortcuts = false;
		boolean selectImplicitElement = false;
		if (parameter != null) {
			showShortcuts = (parameter.indexOf("[showShortcuts]") >= 0);

			selectImplicitElement = (parameter.indexOf("[selectElement]") >= 0);
		}
		
		if (selectImplicitElement) {
			// An existing node selection or a non-empty text range counts as a dragged selection
			// and is kept, as the selectElement flag documents.
			if (markManager.getSelected() != null) {
				// Dragged-selection -> do not change existing selection.
				selectImplicitElement = false;
			}
			else {
				TextLocation dot = markManager.getDot();
				TextLocation mark = markManager.getMark();
				if (dot != null && 
				    mark != null && 
				    !(mark.getTextNode() == dot.getTextNode() &&
				      mark.getOffset() == dot.getOffset())) {
					// Dragged-selection -> do not change
					// existing selection.
					selectImplicitElement = false;
				}
			}
			
			if (selectImplicitElement) {
				point.x = x;
				point.y = y;
				Gadget gadget = view.findGadgetAt(point);
				if (gadget != null && gadget instanceof NodeViewPart) {
					NodeViewPart nodeViewPart = (NodeViewPart) gadget;
					Node node = nodeViewPart.getView().getModel();
					// A non-element node such as text is replaced by its parent element, so only
					// elements get selected.
					if (node.getType() != Node.Type.ELEMENT) {
						node = node.getParentElement();
					}

					view.selectNode(node);
				}
				// With no node view under the pointer (or no pointer, from the keyboard), the
				// selection is left as is and the menu is still shown, placed below.
			}
		}

		if (showShortcuts) {
			// Shortcuts are written into the shared menuSpec and stay there for later calls.
			updateShortcuts(view.getBindings(), menuSpec, true);
		}
		
		if (editMenuOffset >= 0) {
			UndoManager undoManager = view.getUndoManager();
			if (undoManager != null) {
				// The menuSpec is reused across calls, so labels are reset on every call,
				// including back to the plain text when nothing can be undone.
				MenuItemSpec undo = 
				    menuSpec.items[editMenuOffset + nodeAt++];
				if (undo != null) {
					String last = null;
					UndoManager.Action action = 
					    undoManager.getTopUndoAction();
					if (action != null) {
						last = action.getDescription();
						if (last == null) {
						    last = action.getDefaultDescription();
						}
					}
				
					if (last != null) {
						undo.label = Msg.msg("EM.undoAction", last);
					} else {
						undo.label = Msg.msg("EM.undo");
					}
				}
				
				// Same relabelling as undo, applied to the top redo action.
				MenuItemSpec redo = 
				    menuSpec.items[editMenuOffset + nodeAt++];
				if (redo != null) {
					String last = null;
					UndoManager.Action action = 
					    undoManager.getTopRedoAction();
					if (action != null) {
						last = action.getDescription();
						if (last == null) {
						    last = action.getDefaultDescription();
						}
					}
					
					if (last != null) {
						redo.label =Msg.msg("EM.redoAction", last);
					} else {
						redo.label = Msg.msg("EM.redo");
					}
				}
			}

			CommandHistory commandHistory = view.getCommandHistory();
			if (commandHistory != null) {
				MenuItemSpec repeat = 
				    menuSpec.items[editMenuOffset + 2];
				if (repeat != null) {
				    String last = null;
				    // Only the most recent command in the history is described; with an empty
				    // history, last_i is -1 and the plain label is used.
				    int last_i = commandHistory.getCommandCount() - 1;
				    if (last_i >= 0) {
					last = commandHistory.getCommand(last_i).getDescription();
				    }

				    if (last != null) {
					repeat.label = Msg.msg("EM.repeatAction", last);
				    } else {
					repeat.label = Msg.msg("EM.repeat");
				    }
				}
			}
		}
		
		// A negative coordinate means no pointer location, for example with keyboard invocation.
		// Fallbacks are tried in order: caret, selected node, then the center of the visible area.
		if (x < 0 || y < 0) {
			// No usable pointer location: show menu near the
			// current selection.
			TextLocation dot = markManager.getDot();
			if (dot != null) {
				Rectangle r = view.modelToView(dot.getTextNode(),
							       dot.getOffset());
				if (r != null) {
					// Centers the menu on the caret rectangle; for example, x=100 and width=10
					// gives x=105.
					x = r.x + r.width/2;
					y = r.y + r.height/2;
				}
			}
		}

		if (x < 0 || y < 0) {
			// Same as above, using the selected node.
			NodeMark selected = markManager.getSelected();
			if (selected != null) {
				Rectangle r = view.modelToView(selected.getNode());
				if (r != null) {
					x = r.x + r.width/2;
					y = r.y + r.height/2;
				}
			}
		}

		if (x < 0 || y < 0) {
			// Centered near the center of visible rectangle.
			Rectangle visibleRect = view.getVisibleRectangle();
			x = visibleRect.x + visibleRect.width/2;
			y = visibleRect.y + visibleRect.height/2;
		}
		
		view.showMenu(menuSpec, x, y);

		return null;
	}

	/**
	 * Recurses into submenus. Items without a command, such as separators, are left as they are; a
	 * shortcut is shown only if the matching binding is a key binding.
	 */
	private static final void updateShortcuts(Binding [] bindings, 
						  MenuSpec menuSpec, 
						  boolean showShortcuts)
	{
		MenuItemSpec [] items = menuSpec.items;
		for (int i = 0; i < items.length; ++i) {
			MenuItemSpec item = items[i];
			if (item instanceof MenuSpec) {
				updateShortcuts(bindings, (MenuSpec) item, showShortcuts);
			}
			else if (item.command != null) {
					if (!showShortcuts) {
						item.shortcut = null;
					}
					else {
						Binding b = DocumentView.findBinding
							(bindings, item.command, item.parameter);
						if (b != null && b.isKeyBinding()) {
							item.shortcut = b.triggerToString();
						}
						else {
							item.shortcut = null;
						}
					}
			}
		}
	}
}
