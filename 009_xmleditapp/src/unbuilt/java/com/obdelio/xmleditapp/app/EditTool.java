/*
 * Shows a column of six edit buttons (replace, insert before, insert into, insert after, convert,
 * wrap) above a FieldChooser, and runs the chosen edit once a field is picked. A button click
 * calls its command's prepareCommand and, if that returns true, prepareEditTool. prepare() fills
 * the chooser and records the pending command and parameter. When a field is selected,
 * fieldSelected reruns prepareCommand and then executeCommand with the chosen info. The pending
 * command also drives painting: the matching button and the chooser get a highlighted background
 * joined by a connector. Escape or any editor or context change drops the pending command.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.dialog.FieldChooserEvent;
import com.obdelio.xmledit.dialog.FieldChooserListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
   The Edit tool that allows to replace, insert, convert, wrap...
   elements (and other markup units) within the current document.
*/
public class EditTool extends JPanel
    implements FieldChooserListener, ActionListener, Runnable
{
    /**
     * Supplies the actions looked up by name and the active document view that every command runs
     * against.
     */
    private App app;

    private JButton replaceButton;
    private JButton insertBeforeButton;
    private JButton insertButton;
    private JButton insertAfterButton;
    private JButton convertButton;
    private JButton wrapButton;

    private FieldChooser fieldChooser;
    private JTextField fieldChooserField; // Field Chooser's text field.

    /**
     * Kept so editingContextChanged can copy each action's enabled state onto its button.
     */
    private EditAction replaceAction;
    private EditAction insertBeforeAction;
    private EditAction insertAction;
    private EditAction insertAfterAction;
    private EditAction convertAction;
    private EditAction wrapAction;

    /**
     * Only four commands for six buttons: the three insert buttons share one InsertCmd and differ
     * only by their parameter strings.
     */
    private ReplaceCmd replaceCommand;
    private InsertCmd insertCommand;
    private ConvertCmd convertCommand;
    private WrapCmd wrapCommand;

    /**
     * Static, so each new EditTool overwrites the values seen by every instance.
     */
    private static String replaceParameter;
    private static String insertBeforeParameter;
    private static String insertParameter;
    private static String insertAfterParameter;
    private static String convertParameter;
    private static String wrapParameter;

    // These fields allow multiple commands to be dispatched by a single
    // FieldChooser.
    private Command pendingCommand = null;
    /**
     * Null means no command is waiting for a field. When the insert command is pending,
     * paintComponent calls startsWith on this parameter, so it must then be non-null.
     */
    private String pendingCommandParameter = null;

    //
    // Active background is drawn with the following colors.
    //

    private static Color unselectedBg = null;
    /**
     * Static and filled once, by the first constructor to run, from that panel's background; later
     * instances reuse them.
     */
    private static Color unselectedFg = null;
    private static Color unselectedFg2 = null;

    private static Color selectedBg = null;
    private static Color selectedFg = null;
    private static Color selectedFg2 = null;

    /**
     * PAD widens a background horizontally, VMARGIN vertically, HMARGIN is the gap left at the
     * right edge by a selected background, and HANDLE is the width of the connector strip.
     */
    private static final int PAD = 2;
    private static final int VMARGIN = 2;
    private static final int HMARGIN = 3;
    private static final int HANDLE = 6;

    public EditTool(App app)
    {
	// Single-column grid: every child is added at gridx 0 with an increasing gridy.
	super(new GridBagLayout());
	this.app = app;

	Help.setHelpId(this, "editTool");

	replaceAction = (EditAction) app.getAction("replace");
	insertBeforeAction = (EditAction) app.getAction("insertBefore");
	insertAction = (EditAction) app.getAction("insert");
	insertAfterAction = (EditAction) app.getAction("insertAfter");
	convertAction = (EditAction) app.getAction("convert");
	wrapAction = (EditAction) app.getAction("wrap");

	// The casts fail at construction if an action carries a different command type.
	replaceCommand = (ReplaceCmd) replaceAction.getCommand();
	insertCommand = (InsertCmd) insertAction.getCommand();
	convertCommand = (ConvertCmd) convertAction.getCommand();
	wrapCommand = (WrapCmd) wrapAction.getCommand();

	replaceParameter = replaceAction.getParameter();
	insertBeforeParameter = insertBeforeAction.getParameter();
	insertParameter = insertAction.getParameter();
	insertAfterParameter = insertAfterAction.getParameter();
	convertParameter = convertAction.getParameter();
	wrapParameter = wrapAction.getParameter();

	// Colors are derived only once, the first time any EditTool is built.
	if(unselectedBg == null) {
	    unselectedBg = getBackground();
	    unselectedFg = unselectedBg.darker().darker();
	    unselectedFg2 = unselectedBg.brighter().brighter();

	    selectedBg = new Color(200, 220, 240);
	    selectedFg = new Color(96, 128, 184);
	    selectedFg2 = selectedBg.brighter().brighter();
	}

	// Escape anywhere inside this panel reaches actionPerformed with the "cancel" command.
	registerKeyboardAction(
	    this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
	);

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 4;
	gbc.insets.bottom = 4;
	gbc.insets.left = 5;
	// The 17-pixel right inset leaves a strip beside each button, which a selected background
	// fills out to HMARGIN from the panel edge.
	gbc.insets.right = 17;
	gbc.fill = gbc.HORIZONTAL;
	gbc.weightx = 1.0;

	gbc.gridx = 0;
	gbc.gridy = 0;

	String buttonLabel;

	buttonLabel = buttonLabel("replace");
	replaceButton = new JButton(buttonLabel);
	configureButton(replaceButton, "replace");
	replaceButton.setActionCommand("replace");
	replaceButton.addActionListener(this);
	add(replaceButton, gbc);
	gbc.gridy++;

	buttonLabel = buttonLabel("insertBefore");
	insertBeforeButton = new JButton(buttonLabel);
	configureButton(insertBeforeButton, "insertBefore");
	insertBeforeButton.setActionCommand("insertBefore");
	insertBeforeButton.addActionListener(this);
	add(insertBeforeButton, gbc);
	gbc.gridy++;

	buttonLabel = buttonLabel("insert");
	insertButton = new JButton(buttonLabel);
	configureButton(insertButton, "insert");
	insertButton.setActionCommand("insert");
	insertButton.addActionListener(this);
	add(insertButton, gbc);
	gbc.gridy++;

	buttonLabel = buttonLabel("insertAfter");
	insertAfterButton = new JButton(buttonLabel);
	configureButton(insertAfterButton, "insertAfter");
	insertAfterButton.setActionCommand("insertAfter");
	insertAfterButton.addActionListener(this);
	add(insertAfterButton, gbc);
	gbc.gridy++;

	buttonLabel = buttonLabel("convert");
	convertButton = new JButton(buttonLabel);
	configureButton(convertButton, "convert");
	convertButton.setActionCommand("convert");
	convertButton.addActionListener(this);
	add(convertButton, gbc);
	gbc.gridy++;

	buttonLabel = buttonLabel("wrap");
	wrapButton = new JButton(buttonLabel);
	configureButton(wrapButton, "wrap");
	wrapButton.setActionCommand("wrap");
	wrapButton.addActionListener(this);
	add(wrapButton, gbc);
	gbc.gridy++;

	// Mnemonics are switched off only while the FieldChooser is built, then the global flag is
	// restored for other dialogs.
	boolean mustAddMnemonics = DialogUtil.isAddingMnemonics();
	DialogUtil.setAddingMnemonics(false);

	// The width argument matters little here: fill BOTH and weighty 1 below give the chooser all
	// remaining space.
	fieldChooser = new FieldChooser(8); // dummy width
	DialogUtil.setAddingMnemonics(mustAddMnemonics);

	// Makes the chooser's buttons and panels transparent so the background painted by
	// paintComponent shows through.
	setOpaque(fieldChooser, false);
	fieldChooser.addFieldChooserListener(this);

	gbc.fill = gbc.BOTH;
	gbc.weighty = 1;
	add(fieldChooser, gbc);

	// Assumes component id 2 of the chooser is a JTextField; the cast fails otherwise.
	fieldChooserField = (JTextField) fieldChooser.getComponentById(2);

	// The chooser starts empty until prepare() supplies fields.
	fieldChooser.unsetFields();
    }

    //
    // GUI
    //

    private static final String buttonLabel(String key)
    {
	// For example, a message that yields "Convert..." becomes "Convert".
	String buttonLabel = DialogUtil.buttonLabel(Msg.msg(key));
	// Remove trailing `...'.
	if(buttonLabel.endsWith("...")) {
	    buttonLabel =
		buttonLabel.substring(0, buttonLabel.length() - 3);
	}

	return buttonLabel;
    }

    private static final void configureButton(
	AbstractButton button, String imageName)
    {
	// Transparent and borderless, so the rounded rectangle from paintBackground is the button's
	// only visible frame.
	button.setOpaque(false);

	button.setBorderPainted(false);

	imageName += ".gif";
	// Loads "<name>.gif" relative to this class, e.g. "wrap.gif" for the wrap button.
	Image image = ImageResource.get(EditTool.class, imageName);

	button.setIcon(new ImageIcon(image));

	button.setHorizontalAlignment(SwingConstants.LEFT);

	DialogUtil.setIconic(button);
    }

    private static final void setOpaque(Component component, boolean opaque)
    {
	// Only buttons and panels get the new opacity; other components, such as text fields, keep
	// theirs while their children are still visited.
	if((component instanceof AbstractButton) ||
	   (component instanceof JPanel) ) {
	    ((JComponent) component).setOpaque(opaque);
	}

	if(component instanceof Container) {
	    Container container = (Container) component;
	    int n = container.getComponentCount();

	    for(int i = 0; i < n; ++i) {
		setOpaque(container.getComponent(i), opaque);
	    }
	}
    }

    //
    // Painting
    //

    protected void paintComponent(Graphics g)
    {
	// Clears the panel, then paints backgrounds top to bottom, reusing prevBound so that after
	// each call it holds that component's padded bounds.
	Dimension size = getSize();
	g.setColor(getBackground());
	g.fillRect(0, 0, size.width, size.height);

	Rectangle prevBound = new Rectangle();
	int prevX2 = 0, prevY2 = 0;
	int nextX1 = 0, nextY1 = 0;

	//

	boolean selected = pendingCommand == replaceCommand;
	paintBackground(g, replaceButton, selected, size, prevBound);

	// For a selected button whose padded right edge is 197 and bottom 60: prevX2 = 191, prevY2 =
	// 60, nextX1 = 197, nextY1 = 54, the left and right ends of the connector.
	if(selected) {
	    int prevBoundX2 = prevBound.x + prevBound.width;
	    int prevBoundY2 = prevBound.y + prevBound.height;
	    prevX2 = prevBoundX2 - HANDLE;
	    prevY2 = prevBoundY2;
	    nextX1 = prevX2 + HANDLE;
	    nextY1 =  prevBoundY2 - HANDLE;
	}

	//

	selected = pendingCommand == insertCommand &&
	    pendingCommandParameter.startsWith("before");
	paintBackground(g, insertBeforeButton, selected, size, prevBound);

	if(selected) {
	    int prevBoundX2 = prevBound.x + prevBound.width;
	    int prevBoundY2 = prevBound.y + prevBound.height;
	    prevX2 = prevBoundX2 - HANDLE;
	    prevY2 = prevBoundY2;
	    nextX1 = prevX2 + HANDLE;
	    nextY1 =  prevBoundY2 - HANDLE;
	}

	//

	selected = pendingCommand == insertCommand &&
	    pendingCommandParameter.startsWith("into");
	paintBackground(g, insertButton, selected, size, prevBound);

	if(selected) {
	    int prevBoundX2 = prevBound.x + prevBound.width;
	    int prevBoundY2 = prevBound.y + prevBound.height;
	    prevX2 = prevBoundX2 - HANDLE;
	    prevY2 = prevBoundY2;
	    nextX1 = prevX2 + HANDLE;
	    nextY1 =  prevBoundY2 - HANDLE;
	}

	//

	selected = pendingCommand == insertCommand &&
	    pendingCommandParameter.startsWith("after");
	paintBackground(g, insertAfterButton, selected, size, prevBound);

	if(selected) {
	    int prevBoundX2 = prevBound.x + prevBound.width;
	    int prevBoundY2 = prevBound.y + prevBound.height;
	    prevX2 = prevBoundX2 - HANDLE;
	    prevY2 = prevBoundY2;
	    nextX1 = prevX2 + HANDLE;
	    nextY1 =  prevBoundY2 - HANDLE;
	}

	//

	selected = pendingCommand == convertCommand;
	paintBackground(g, convertButton, selected, size, prevBound);

	if(selected) {
	    int prevBoundX2 = prevBound.x + prevBound.width;
	    int prevBoundY2 = prevBound.y + prevBound.height;
	    prevX2 = prevBoundX2 - HANDLE;
	    prevY2 = prevBoundY2;
	    nextX1 = prevX2 + HANDLE;
	    nextY1 =  prevBoundY2 - HANDLE;
	}

	//

	selected = pendingCommand == wrapCommand;
	paintBackground(g, wrapButton, selected, size, prevBound);

	if(selected) {
	    int prevBoundX2 = prevBound.x + prevBound.width;
	    int prevBoundY2 = prevBound.y + prevBound.height;
	    prevX2 = prevBoundX2 - HANDLE;
	    prevY2 = prevBoundY2;
	    nextX1 = prevX2 + HANDLE;
	    nextY1 =  prevBoundY2 - HANDLE;
	}

	//

	selected = pendingCommand != null;
	// The chooser is highlighted whenever any command is pending.
	paintBackground(g, fieldChooser, selected, size, prevBound);

	if(selected) {
	    // Connect the selected button to the field chooser.
	    int thisX1 = prevBound.x + prevBound.width - HANDLE;
	    int thisY1 = prevBound.y;
	    int thisX2 = thisX1 + HANDLE;
	    int thisY2 = thisY1 + HANDLE;

	    g.setColor(selectedBg);
	    // Fills a HANDLE-wide strip from just above the button's bottom to just below the
	    // chooser's top, merging the two highlights.
	    g.fillRect(prevX2, nextY1, thisX2 - prevX2, thisY2 - nextY1);

	    g.setColor(selectedFg2);
	    // Light lines one pixel right and down of the dark edges give the connector the same
	    // two-tone edge as paintBackground.
	    g.drawLine(
		prevX2 + 1, prevY2 + 1,
		thisX1 + 1, thisY1 + 1
	    );
	    g.drawLine(
		nextX1 + 1, nextY1 + 1,
		thisX2 + 1, thisY2 + 1
	    );
	    g.drawLine(thisX1 - 3, thisY1 + 1, thisX1 + 1, thisY1 + 1);

	    g.setColor(selectedFg);
	    // Dark left and right edges of the connector: vertical lines at prevX2 and nextX1, from
	    // the button down to the chooser.
	    g.drawLine(prevX2, prevY2, thisX1, thisY1);
	    g.drawLine(nextX1, nextY1, thisX2, thisY2);
	}
    }

    private void paintBackground(Graphics g, JComponent component,
	boolean selected, Dimension size, Rectangle bound)
    {
	// Pads the bounds by PAD left and VMARGIN above and below; e.g. bounds (5,4,120,24) become x
	// 3, y 2, height 28.
	component.getBounds(bound);
	bound.x -= PAD;
	bound.y -= VMARGIN;
	bound.height += VMARGIN * 2;

	// Unselected: width grows by 2*PAD (120 to 124). Selected: it reaches the panel's right edge
	// minus HMARGIN, e.g. 200 - 3 - 3 = 194.
	if(!selected) {
	    bound.width += PAD * 2;
	} else {
	    bound.width = size.width - bound.x - HMARGIN;
	}

	g.setColor((selected) ? selectedBg : unselectedBg);
	g.fillRoundRect(bound.x, bound.y, bound.width, bound.height, 5, 5);

	// Light outline one pixel down and right, then the dark outline on top, for a slight bevel.
	g.setColor((selected) ? selectedFg2 : unselectedFg2);
	g.drawRoundRect(
	    bound.x + 1, bound.y + 1, bound.width, bound.height, 5, 5
	);
	g.setColor((selected) ? selectedFg : unselectedFg);
	g.drawRoundRect(bound.x, bound.y, bound.width, bound.height, 5, 5);
    }

    //
    // ToolWindow support.
    //

    public void reset()
    {
	editingContextChanged();
    }

    public void editorChanged()
    {
	editingContextChanged();
    }

    public void editingContextChanged()
    {
	// Each button mirrors its action's enabled state, then any pending command is dropped, so the
	// chooser is emptied whenever the context changes.
	replaceButton.setEnabled(replaceAction.isEnabled());
	insertBeforeButton.setEnabled(insertBeforeAction.isEnabled());
	insertButton.setEnabled(insertAction.isEnabled());
	insertAfterButton.setEnabled(insertAfterAction.isEnabled());
	convertButton.setEnabled(convertAction.isEnabled());
	wrapButton.setEnabled(wrapAction.isEnabled());

	if(pendingCommand != null) {
	    unsetPendingCommand();
	}
    }

    private void unsetPendingCommand()
    {
	// Empties the chooser, clears both pending fields together and repaints to remove the
	// highlight.
	fieldChooser.unsetFields();

	pendingCommand = null;
	pendingCommandParameter = null;

	repaint();
    }

    //
    // FieldChooser.
    //

    // See FieldChooserListener.
    public void fieldSelected(FieldChooserEvent event)
    {
	FieldChooser.Info info = event.getInfo();

	// A null info means the choice was abandoned.
	if(info == null) {
	    cancel(); // sets pendingCommand = null.
	    return;
	}

	DocumentView view = app.getActiveDocumentView();
	// With no active view nothing runs and the pending command is kept.
	if(view == null) return;

	// Dispatches by identity on the pending command; prepareCommand is rerun with -1, -1 and
	// executeCommand runs only when it returns true. The pending command stays set afterwards.
	if(pendingCommand == insertCommand) {
	    if(insertCommand.prepareCommand(
		    view, pendingCommandParameter, -1, -1)) {
		insertCommand.executeCommand(
		    view, pendingCommandParameter, info);
	    }
	} else if(pendingCommand == convertCommand) {
	    if(convertCommand.prepareCommand(
		    view, pendingCommandParameter, -1, -1)) {
		convertCommand.executeCommand(
		    view, pendingCommandParameter, info);
	    }
	} else if(pendingCommand == wrapCommand) {
	    if(wrapCommand.prepareCommand(
		    view, pendingCommandParameter, -1, -1)) {
		wrapCommand.executeCommand(
		    view, pendingCommandParameter, info);
	    }
	} else if(pendingCommand == replaceCommand) {
	    if(replaceCommand.prepareCommand(
		    view, pendingCommandParameter, -1, -1)) {
		replaceCommand.executeCommand(
		    view, pendingCommandParameter, info);
	    }
	}

	// Returns keyboard focus to the document after a choice.
	view.getPanel().requestFocus();
    }

    // Key: ESCAPE
    // See registerKeyboardAction().
    private void cancel()
    {
	// Clears any pending command, then gives focus back to the active view if there is one.
	if(pendingCommand != null) {
	    unsetPendingCommand();
	}

	DocumentView view = app.getActiveDocumentView();
	if(view != null) {
	    view.getPanel().requestFocus();
	}
    }

    //
    // Actions
    //

    // See ActionListener.
    public void actionPerformed(ActionEvent event)
    {
	// These strings match those given to setActionCommand and registerKeyboardAction; any other
	// command is ignored.
	String command = event.getActionCommand();

	if(command.equals("replace")) {
	    replace();
	} else if(command.equals("insertBefore")) {
	    insertBefore();
	} else if(command.equals("insert")) {
	    insert();
	} else if(command.equals("insertAfter")) {
	    insertAfter();
	} else if(command.equals("convert")) {
	    convert();
	} else if(command.equals("wrap")) {
	    wrap();
	} else if(command.equals("cancel")) {
	    cancel();
	}
    }

    /**
     * Each button handler follows this pattern: nothing without an active view, else
     * prepareCommand and, only if it succeeds, prepareEditTool with the same parameter and -1, -1.
     */
    private void replace()
    {
	DocumentView view = app.getActiveDocumentView();
	if(view == null) return;

	if(replaceCommand.prepareCommand(view, replaceParameter, -1, -1)) {
	    replaceCommand.prepareEditTool(view, replaceParameter, -1, -1);
	}
    }

    /**
     * Uses the shared InsertCmd; only the parameter separates this from insert and insertAfter.
     */
    private void insertBefore()
    {
	DocumentView view = app.getActiveDocumentView();
	if(view == null) return;

	if(insertCommand.prepareCommand(
		view, insertBeforeParameter, -1, -1)) {
	    insertCommand.prepareEditTool(
		view, insertBeforeParameter, -1, -1);
	}
    }

    private void insert()
    {
	DocumentView view = app.getActiveDocumentView();
	if(view == null) return;

	if(insertCommand.prepareCommand(
		view, insertParameter, -1, -1)) {
	    insertCommand.prepareEditTool(
		view, insertParameter, -1, -1);
	}
    }

    private void insertAfter()
    {
	DocumentView view = app.getActiveDocumentView();
	if(view == null) return;

	if(insertCommand.prepareCommand(
		view, insertAfterParameter, -1, -1)) {
	    insertCommand.prepareEditTool(
		view, insertAfterParameter, -1, -1);
	}
    }

    private void convert()
    {
	DocumentView view = app.getActiveDocumentView();
	if(view == null) return;

	if(convertCommand.prepareCommand(
		view, convertParameter, -1, -1)) {
	    convertCommand.prepareEditTool(
		view, convertParameter, -1, -1);
	}
    }

    private void wrap()
    {
	DocumentView view = app.getActiveDocumentView();
	if(view == null) return;

	if(wrapCommand.prepareCommand(
		view, wrapParameter, -1, -1)) {
	    wrapCommand.prepareEditTool(
		view, wrapParameter, -1, -1);
	}
    }

    //
    //
    //
    
    /**
       Fills the field chooser and records the command to be executed
       once a field is selected.
    */
    public void prepare(Field[] fields,
	boolean enableAttributes, boolean symbolicNames,
	Element currentElement,
	Command command, String parameter)
    {
	// Loads the fields into the chooser before recording the command, then repaints so the
	// matching button and the chooser show as selected.
	fieldChooser.setFields(
	    fields, enableAttributes, symbolicNames, currentElement);

	pendingCommand = command;
	pendingCommandParameter = parameter;
	repaint();

	// Focus moves to the chooser's text field only when it is editable, and later via invokeLater,
	// which calls run().
	if(fieldChooserField.isEditable()) {
	    SwingUtilities.invokeLater(this);
	}
    }

    // See Runnable.
    // To be run as soon as possible in the event dispatch thread.
    public void run()
    {
	// Runs on the event dispatch thread after the pending events queued by prepare().
	fieldChooserField.requestFocus();
    }
}
