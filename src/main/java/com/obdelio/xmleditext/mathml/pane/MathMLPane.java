/*
 * Shows a scrollable grid of palette buttons, loaded from a palette spec that is resolved through
 * the XML catalogs, and lets the user replace the selected MathML element with a tool template.
 * Clicking a palette button or its label opens a floating PaletteWindow, created on first use and
 * reused after that. Pressing a tool button in that window builds a command spec and passes it
 * through ReplaceOrWrapCmd's prepare and execute steps. That command copies the tool's template
 * element and, when wrapping, puts a copy of the replaced element into the template's first or
 * last empty mi or mn. The active documentView, the single displayedPaletteWindow and the lazily
 * filled paletteWindows array are shared by all these parts. initApp must run before any palette
 * window is created, because the window's owner frame comes from the app.
 */
package com.obdelio.xmleditext.mathml.pane;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineLabel;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditext.mathml.Constants;
import com.obdelio.xmleditext.mathml.imgtk.MathMLImageToolkit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXParseException;

/**
 * MathML toolbox.
 */
public final class MathMLPane extends JScrollPane
    implements AppPane
{
    /**
     * Set by loadPalettes before the spec is parsed, so it holds the resolved URL even when
     * loading fails; ToolNormalizer receives it.
     */
    private URL palettesURL;
    private ToolNormalizer toolNormalizer;
    /**
     * Created lazily by the first createToolIcon call; brokenImageToolkit becomes true when the
     * toolkit has no styled view factory, and from then on every icon falls back to the stock
     * image.
     */
    private MathMLImageToolkit imageToolkit;
    private boolean brokenImageToolkit;
    /**
     * Registered in Commands under a fixed name; doExecute records each run in the command history
     * together with its spec string.
     */
    private ReplaceOrWrapCmd replaceOrWrapCmd;

    /**
     * Null when loading failed: the constructor then returns early, leaving buttonPane,
     * paletteWindows and the command null, and the pane shows only an error label.
     */
    private Palette[] palettes; // immutable
    private ButtonPane buttonPane; 
    /**
     * One slot per palette, filled by showPalette the first time that palette is opened;
     * ReplaceOrWrapCmd.prepare rejects a spec naming a palette whose slot is still null.
     */
    private PaletteWindow[] paletteWindows; // mutable
    /**
     * Built by the first PalettePane and reused by every later one.
     */
    private String paletteHint; // mutable

    private String label;
    private Icon icon;
    private String helpId;

    private App app;
    private String id;

    /**
     * Set by activeEditorChanged; null while no document is active, in which case tool buttons are
     * left disabled and tool presses only close the palette.
     */
    private DocumentView documentView;
    /**
     * Non-null while a palette is on screen; showPalette returns at once while it is set, so at
     * most one palette window is visible at a time.
     */
    private PaletteWindow displayedPaletteWindow;
    private AutoHidePalette autoHidePalette;
    private FocusTransferHelper focusTransferHelper;

    /**
     * <!-- Intended for internal use. -->
     * A WindowFocusListener which automatically hides (removes) the
     * MathMLPane's palette window -- which must be currently displayed -- when
     * it loses focus.
     */
    private final class AutoHidePalette implements WindowFocusListener
    {
	@Override public void windowGainedFocus(WindowEvent e)
	{
	}

	/**
	 * getOppositeWindow is null when focus moves to a window outside this application, so
	 * switching to another program leaves the palette open; focus moving to any other window of
	 * this application hides it.
	 */
	@Override public void windowLostFocus(WindowEvent e)
	{
	    if( e.getOppositeWindow() != null ) {
		MathMLPane.this.hidePalette();
	    }
	}
    }

    /**
     * <!-- Intended for internal use. -->
     * A Runnable which will ensure that the given focusComponent, which may
     * be null or equal to documentPane or any other focusable component,
     * requests the focus.
     */
    private static final class FocusTransferHelper implements Runnable
    {
	/**
	 * Set just before each invokeLater call and cleared after use, so a run with nothing pending
	 * does nothing.
	 */
	public Component focusComponent; // mutable

	/**
	 * Runs later on the event thread, after the window show or hide has been processed, so the
	 * focus request is not overridden by focus changes that window produces.
	 */
	@Override public void run()
	{
	    if( focusComponent != null ) {
		// For a DocumentPane the focus goes to its document view, the component that takes
		// keyboard input, not to the pane itself.
		if( focusComponent instanceof DocumentPane ) {
		    ((DocumentPane)focusComponent).getDocumentView().requestFocus();
		} else {
		    focusComponent.requestFocus();
		}

		focusComponent = null; // Release.
	    }
	}
    }

//------------------------------------------------------------------------------

    public MathMLPane()
    {
	// errorMsg stays null on success; on failure it holds text for the error label.
	String errorMsg = null;
	palettes = null;

	try {
	    // A SAXParseException is formatted with its location by DocumentLoader; any other
	    // exception is reduced to its reason text.
	    palettes = loadPalettes();
	} catch(SAXParseException ex) {
	    errorMsg = DocumentLoader.format(ex);
	} catch(Exception ex) {
	    errorMsg = ThrowableUtil.reason(ex);
	}

	// Failure path: the viewport shows a red error label instead of the buttons, and no other
	// fields are initialized.
	if( palettes == null ) {
	    MultiLineLabel label = new MultiLineLabel(Msg.msg(
		"MP.cannotLoadPalettes", PANE_SPEC_LOCATION, errorMsg));
	    configureErrorLabel(label);

	    getViewport().setView(label);
	    return;
	}

	toolNormalizer = new ToolNormalizer(palettesURL);
	imageToolkit = null;

        paletteWindows = new PaletteWindow[palettes.length];
	autoHidePalette = new AutoHidePalette();
	focusTransferHelper = new FocusTransferHelper();

	replaceOrWrapCmd = new ReplaceOrWrapCmd();
	// The command name is namespaced with the class name in braces.
	Commands.register("{MathMLPane}replaceOrWrap", replaceOrWrapCmd);

	buttonPane = new ButtonPane(palettes);
	getViewport().setView(buttonPane);
    }

    /**
     * Catalog URI resolved by XMLCatalogs into palettesURL; it also appears in the load error
     * message.
     */
    private static final String PANE_SPEC_LOCATION =
	"mathml-config:common/pane/mathml.pane";

    /**
     * Shared by the load failure label here and by PalettePane when tool normalization fails.
     */
    private static void configureErrorLabel(MultiLineLabel label)
    {
	label.setBackground(BUTTON_BACKGROUND);
	label.setForeground(Color.red);
	label.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
    }

    /**
     * Assigns palettesURL as a side effect before parsing.
     */
    private Palette[] loadPalettes()
	throws Exception
    {
	palettesURL =
	    XMLCatalogs.resolveURI(PANE_SPEC_LOCATION, null);

	PalettesLoader loader = new PalettesLoader();
	return loader.load(palettesURL);
    }

    /**
     * Positions the palette next to its button box, enables only the tools that can replace the
     * current element, shows the window, then moves focus to the first enabled tool, or to the
     * close button when none is enabled.
     */
    private void showPalette(int paletteIndex)
    {
	if( displayedPaletteWindow != null ) {
	    return;
	}

        // Created once per palette; a window reused later keeps any size the user gave it with the
        // resize handle.
        PaletteWindow paletteWindow = paletteWindows[paletteIndex];
        if( paletteWindow == null ) {
            paletteWindow =
		new PaletteWindow(palettes[paletteIndex], paletteIndex);
            paletteWindows[paletteIndex] = paletteWindow;
        }

	// Locate palette window.

	JPanel boxPane = buttonPane.buttonBoxes[paletteIndex];
	Point boxLoc = boxPane.getLocationOnScreen();
	int boxWidth = boxPane.getWidth();
	int boxHeight = boxPane.getHeight();

	Rectangle screenBounds =
	    boxPane.getGraphicsConfiguration().getBounds();
	int paletteWidth = paletteWindow.getWidth();
	int paletteHeight = paletteWindow.getHeight();

	int x, y;

	// Left half of the screen: the palette's left edge is aligned with the box, then pulled left
	// if it overflows. Right half: the right edges are aligned, clamped at 0. Example: screen
	// width 1280, box x=900 width 60, palette 300 wide gives x = 900+60-300 = 660.
	if( boxLoc.x < screenBounds.width/2 ) {
	    x = boxLoc.x;

	    if( x+paletteWidth > screenBounds.width ) {
		x = screenBounds.width - paletteWidth;
	    }
	} else {
	    x = boxLoc.x + boxWidth - paletteWidth;

	    if( x < 0 ) {
		x = 0;
	    }
	}

	// Upper half: the palette opens below the box, pulled up if it overflows; lower half: above
	// the box, clamped at 0. Example: screen height 1024, box y=700, palette 200 tall gives y =
	// 700-200 = 500.
	if( boxLoc.y < screenBounds.height/2 ) {
	    y = boxLoc.y + boxHeight;

	    if( y+paletteHeight > screenBounds.height ) {
		y = screenBounds.height - paletteHeight;
	    }
	} else {
	    y = boxLoc.y - paletteHeight;

	    if( y < 0 ) {
		y = 0;
	    }
	}

	// Enable/disable its tool buttons. Determine focus button.

	JButton focusButton = null;

	// Null when tool normalization failed and the palette shows an error label; then no button is
	// enabled and focusButton stays null.
	JButton[][] toolButtons = paletteWindow.palettePane.toolButtons;
	if( toolButtons != null ) { // Paranoia.
	    Section[] sections = palettes[paletteIndex].sections;

	    Element replacedElem = null;
	    ElementEditor elementEditor = null;

	    // The asserts rely on the pane being enabled only while getReplacedElement finds an
	    // element (see editingContextChanged), since disabled palette buttons and labels cannot
	    // open a palette.
	    if( documentView != null ) {
		replacedElem = getReplacedElement(documentView, null);
		assert replacedElem != null;

		Element parentElem = replacedElem.getParentElement();
		assert parentElem != null;

		elementEditor = documentView.getElementEditor();
		// The editor must be pointed at the parent before canReplace is asked about its child;
		// prepare does the same before its own check.
		elementEditor.editElement(parentElem);
	    }

	    final int nsections = toolButtons.length;
	    for(int sectionIndex = 0; sectionIndex < nsections; ++sectionIndex) {
		JButton[] buttons = toolButtons[sectionIndex];

		// In a uniform section the first button's template decides for the whole section, so
		// canReplace is called once rather than per button; this needs the section to have at
		// least one tool.
		if( sections[sectionIndex].isUniform ) {
		    JButton sampleButton = buttons[0];
		    Element replaceElem = (Element)
			sampleButton.getClientProperty(REPLACEMENT_ELEMENT);

		    boolean enable = false;
		    if( elementEditor != null ) {
			enable = elementEditor.canReplace(
			    replacedElem, replacedElem, replaceElem);
		    }

		    for(JButton b : buttons) {
			b.setEnabled(enable);
		    }

		    if( enable && focusButton == null ) {
			focusButton = sampleButton;
		    }
		} else {
		    for(JButton button : buttons) {
			Element replaceElem = (Element)
			    button.getClientProperty(REPLACEMENT_ELEMENT);

			boolean enable = false;
			if( elementEditor != null ) {
			    enable = elementEditor.canReplace(
				replacedElem, replacedElem, replaceElem);
			}

			button.setEnabled(enable);

			if( enable && focusButton == null ) {
			    focusButton = button;
			}
		    }
		}
	    }

	    // With no usable tool, focus goes to the close button so that Escape still reaches the
	    // window.
	    if( focusButton == null ) {
		focusButton = paletteWindow.closeButton;
	    }
	}

	// Show palette window.

	displayedPaletteWindow = paletteWindow;
	// The auto-hide listener is attached only after the window is shown and brought to front;
	// hidePalette detaches it again.
	paletteWindow.setLocation(x, y);
	paletteWindow.setVisible(true);

	paletteWindow.toFront();
	paletteWindow.addWindowFocusListener(autoHidePalette);

	// Important...
	focusTransferHelper.focusComponent = focusButton;
	// Focus is requested later on the event thread, after the window has become visible.
	SwingUtilities.invokeLater(focusTransferHelper);
    }

    /**
     * Detaches the listener before hiding, so a window that is no longer displayed never triggers
     * a hide, then returns focus to the document view if there is one.
     */
    private void hidePalette()
    {
	if( displayedPaletteWindow == null ) {
	    return;
	}

	displayedPaletteWindow.removeWindowFocusListener(autoHidePalette);
	displayedPaletteWindow.setVisible(false);
	displayedPaletteWindow = null;

	// Give the focus back to the document view.
	if( documentView != null ) {
	    // getPanel's result goes through FocusTransferHelper, which redirects a DocumentPane to
	    // its document view.
	    focusTransferHelper.focusComponent = documentView.getPanel();
	    SwingUtilities.invokeLater(focusTransferHelper);
	}
    }

    /**
     * Encodes the request as a spec such as "[wrapUseLast]2 0 5" or "1 3 0" and runs it through
     * prepare and executeCommand, the same path a recorded spec takes.
     */
    private void replaceOrWrap(DocumentView documentView,
	boolean wrapped, boolean wrapUseLast,
	int paletteIndex, int sectionIndex, int toolIndex)
    {
	String commandSpec;

	{
	    StringBuilder buf = new StringBuilder();

	    if( wrapped ) {
		buf.append(wrapUseLast ? "[wrapUseLast]" : "[wrapUseFirst]");
	    }

	    buf.append(paletteIndex);
	    buf.append(' ');

	    buf.append(sectionIndex);
	    buf.append(' ');

	    buf.append(toolIndex);

	    commandSpec = buf.toString();
	}

	// The -1 coordinates stand for no pointer position; the command ignores them.
	if( replaceOrWrapCmd.prepareCommand( 
	    documentView, commandSpec, -1, -1) )
	{
	    replaceOrWrapCmd.executeCommand(
		documentView, commandSpec, -1, -1);
	}
    }

//------------------------------------------------------------------------------

    /**
     * <!-- Intended for internal use. -->
     * Replace or wrap command.
     */
    private final class ReplaceOrWrapCmd extends RecordableCommand
	implements Traversal.Handler
    {
        /**
         * Parsed from the spec by prepare; reset to -1 at the start of every prepare.
         */
        private int paletteIndex; // mutable
        private int sectionIndex; // mutable
        private int toolIndex; // mutable
	private Element replacedElement; // mutable
	/**
	 * Written by getReplacedElement and then by any spec prefix during prepare, and read by
	 * copyTemplate during doExecute, so these two calls must come in that order with no other
	 * prepare in between. Index 0 means wrapped, index 1 means use the last placeholder.
	 */
	private boolean[] details = new boolean[2]; // used for communication
	private Element replacementElement; // mutable
	/**
	 * Names of elements allowed as an msqrt child; built on first use and kept for the command's
	 * lifetime.
	 */
	private Map<Name, Name> placeholderCompatible; // lazy initialized

	/**
	 * Returns true only when the selection yields a replaceable element, the spec names an
	 * existing tool button, and the editor accepts the replacement. Every false path clears
	 * replacedElement, so doExecute only ever sees a fully prepared state.
	 */
	@Override public boolean prepare(DocumentView documentView,
	    String commandSpec, int x, int y)
	{
            this.paletteIndex = this.sectionIndex = this.toolIndex = -1;
	    replacementElement = null;

	    // Also fills details from the selection, e.g. a text range within one text node with
	    // differing offsets gives wrapped=true.
	    replacedElement = getReplacedElement(documentView, details);
	    if( replacedElement == null ) {
		return false;
	    }

	    Element parentElem = replacedElement.getParentElement();
	    if( parentElem == null ) { // Paranoia.
		// Note: replacedElement may be the root element.
		replacedElement = null;
		return false;
	    }

	    if( commandSpec == null ) { // Paranoia.
		// We need all data.
		replacedElement = null;
		return false;
	    }

	    // A prefix overrides the selection-derived details; 14 and 13 are the lengths of the two
	    // prefixes. Without a prefix details keep what getReplacedElement derived, so a plain
	    // press over a text range still wraps.
	    if( commandSpec.startsWith("[wrapUseFirst]") ) {
		details[0] = true; // wrapped
		details[1] = false; // wrapUseFirst

		commandSpec = commandSpec.substring(14).trim();
	    } else if( commandSpec.startsWith("[wrapUseLast]") ) {
		details[0] = true; // wrapped
		details[1] = true; // wrapUseLast

		commandSpec = commandSpec.substring(13).trim();
	    }

	    // Exactly three whitespace-separated integers are required, e.g. "2 0 5" gives palette 2,
	    // section 0, tool 5.
	    String[] ss = StringUtil.split(commandSpec);
            if( ss.length != 3 ) {
		replacedElement = null;
                return false;
            }

	    try {
		this.paletteIndex = Integer.parseInt(ss[0]);
		this.sectionIndex = Integer.parseInt(ss[1]);
		this.toolIndex = Integer.parseInt(ss[2]);
	    } catch(NumberFormatException ex) {
		replacedElement = null;
		return false;
	    }

            // Checked against the lazily filled window array, so a tool can only be reached once
            // its palette has been opened.
            if( this.paletteIndex < 0 ||
		this.paletteIndex >= paletteWindows.length ) {
		replacedElement = null;
                return false;
            }

	    PaletteWindow paletteWindow = paletteWindows[this.paletteIndex];
            if( paletteWindow == null ) {
		replacedElement = null;
		return false;
	    }

	    JButton[][]	toolButtons = paletteWindow.palettePane.toolButtons;

            if( this.sectionIndex < 0 || 
		this.sectionIndex >= toolButtons.length ) {
		replacedElement = null;
                return false;
            }

	    JButton[] buttons = toolButtons[this.sectionIndex];

            if( this.toolIndex < 0 || this.toolIndex >= buttons.length ) {
		replacedElement = null;
                return false;
            }

	    JButton button = buttons[this.toolIndex];
	    // The template element stored on the button by createToolButton.
	    replacementElement = (Element)
		button.getClientProperty(REPLACEMENT_ELEMENT);

	    if( replacementElement == null ) {
		replacedElement = null;
		return false;
	    }

	    // Same check as showPalette makes when enabling buttons, so a replayed spec is held to the
	    // same rules.
	    ElementEditor elementEditor = documentView.getElementEditor();
	    elementEditor.editElement(parentElem);

	    if( !elementEditor.canReplace(
		replacedElement, replacedElement, replacementElement) )
	    {
		replacedElement = null;
		return false;
	    }

	    return true;
	}

	/**
	 * Uses the replacedElement, replacementElement and details left by a successful prepare.
	 */
	@Override protected Object doExecute(DocumentView documentView,
	    String commandSpec, int x, int y)
	{
	    Element parentElem = replacedElement.getParentElement();

	    ElementEditor elementEditor = documentView.getElementEditor();
	    elementEditor.editElement(parentElem);
	    MarkManager markManager = documentView.getMarkManager();

	    // All mark changes below are grouped between beginMark and endMark.
	    markManager.beginMark();

	    // The template is copied before the replace, because wrapping copies replacedElement and
	    // must do so while it is still in place.
	    Element toplevelElem = copyTemplate(
		replacementElement, replacedElement, details);

	    elementEditor.replace(replacedElement, replacedElement, toplevelElem);
	    // Cleared so the command holds no reference to the removed element.
	    replacedElement = null;

	    String undoDescription = Msg.msg("MP.editMath");
	    documentView.describeUndo(undoDescription);
	    documentView.addToCommandHistory(this, commandSpec, undoDescription);

	    // Drops the secondary selection and the text mark, selects the inserted element and puts
	    // the caret inside it.
	    markManager.remove("SELECTED2");
	    markManager.remove("MARK");
	    markManager.set("SELECTED", toplevelElem);
	    documentView.moveDotInto(toplevelElem);

	    markManager.endMark();

	    return null;
	}

	/**
	 * Returns a property-free copy of the template. When wrapping, it finds the first or last
	 * empty mi or mn with this handler and swaps it for a copy of replacedElem, but only if
	 * replacedElem's name is in the compatible set; otherwise the template goes in unchanged.
	 */
	private Element copyTemplate(
	    Element templateElem, Element replacedElem, boolean[] details)
	{
	    Element copy = copyElement(templateElem);

	    boolean wrapped = details[0];
	    boolean wrapUseLast = details[1];

	    if( wrapped ) {
		Element placeholderElem = null;

		// The traversal stops at the first non-null result of enterElement, so going backwards
		// yields the last placeholder and going forwards the first.
		if( wrapUseLast ) {
		    placeholderElem = (Element)
			Traversal.traverseBackwards(copy, this);
		} else {
		    placeholderElem = (Element)
			Traversal.traverse(copy, this);
		}

		if( placeholderElem != null ) {
		    // A placeholder with no parent cannot be swapped and is left as is.
		    Tree parentTree = placeholderElem.getParent();

		    if( parentTree != null ) {
			Map<Name, Name> compatible =
			    getPlaceholderCompatible(replacedElem);

			if( compatible.containsKey(replacedElem.getName()) ) {
			    // Replace placeholder element with replacedElem.
			    parentTree.replaceChild( 
				placeholderElem, copyElement(replacedElem));
			}
		    }
		}
	    }

	    return copy;
	}

	/**
	 * Copies the element and removes from the copy the properties selected by Node.ALL_PROPERTIES,
	 * so the inserted nodes carry none of the source's node properties.
	 */
	private Element copyElement(Element elem)
	{
	    Element copy = (Element) elem.copy();
	    copy.removeProperties(Node.ALL_PROPERTIES, true);

	    return copy;
	}

	/**
	 * Builds a scratch document math/msqrt/mi with an empty text child and asks the document type
	 * which child element fields msqrt has; each field name is stored as an allowed placeholder
	 * filler. It is computed once, from the document type of the element passed on that first
	 * call; with no document type the map stays empty and wrapping never fills a placeholder.
	 */
	private Map<Name, Name> getPlaceholderCompatible(Element replacedElem)
	{
	    if( placeholderCompatible == null ) {
		// An identity map, so containsKey compares Name instances by reference.
		placeholderCompatible = new IdentityHashMap<Name, Name>();

		DocumentType documentType = 
		    DocumentTypeUtil.getDocumentType(replacedElem);
		if( documentType != null ) {
		    Document doc = new Document();
		    Element math = new Element(Constants.MATH);
		    doc.appendChild(math);

		    Element msqrt = new Element(Constants.MSQRT);
		    math.appendChild(msqrt);

		    Element mi = new Element(Constants.MI);
		    msqrt.appendChild(mi);
		    mi.appendChild(new Text());

		    ElementType msqrtEltype = documentType.getElementType(msqrt);
		    if( msqrtEltype != null ) {
			Field[] childElemFields = 
			    msqrtEltype.getChildElementFields();
			for(Field field : childElemFields) {
			    Name fieldName = field.getFieldName();
			    if( fieldName != null ) {
				// This element can be used in a placeholder
				// slot.
				placeholderCompatible.put(fieldName, fieldName);
			    }
			}
		    }
		}
	    }

	    return placeholderCompatible;
	}

	/**
	 * A placeholder is an mi or mn whose text is an empty string; a null text does not count.
	 * Returning the element stops the traversal and makes it the traversal's result.
	 */
	@Override public Object enterElement(Element e)
	{
	    Object result = null;

	    Name name = e.getName();

	    if( name == Constants.MI || name == Constants.MN ) {
		String s = e.getText();
		if( s != null && s.length() == 0 ) {
		    // An empty mi or mn is a placeholder.
		    result = e;
		}
	    }

	    return result; // non-null stops the traversal
	}

	/**
	 * The remaining handler callbacks return null so the traversal continues past every other
	 * node.
	 */
	@Override public Object leaveElement(Element e)
	{
	    return null;
	}

	@Override public Object processText(Text text)
	{
	    return null;
	}

	@Override public Object processPI(ProcessingInstruction pi)
	{
	    return null;
	}

	@Override public Object processComment(Comment comment)
	{
	    return null;
	}
    }

    // details, when not null, receives:
    //  details[0] = whether the text selection is to be wrapped;
    //	details[1] = whether the last placeholder is to be used.
    // Beware: ReplaceOrWrapCmd.prepare() depends directly on this!
    private Element getReplacedElement(DocumentView documentView,
	boolean[] details)
    {
	// Finds the element a tool would replace: either the single selected element node, or the
	// element enclosing the text selection or caret. Only MathML elements other than math itself
	// that have a parent element are accepted.
	MarkManager markManager = documentView.getMarkManager();
	if( markManager == null ) { // paranoia
	    return null;
	}

	Element replacedElem = null;
	TextNode dotTextNode = null;
	int dotOffset = -1;
	TextNode markTextNode = null;
	int markOffset = -1;

	// Node selection path: the selected node must be an element, and a second selection, if any,
	// must be that same node; a selection spanning two nodes yields null.
	NodeMark nodeMark = markManager.getSelected();
	if( nodeMark != null ) {
	    Node node = nodeMark.getNode();
	    if( node.getType() != Node.Type.ELEMENT ) {
		return null;
	    }

	    nodeMark = markManager.getSelected2();
	    if( nodeMark != null && nodeMark.getNode() != node ) {
		return null;
	    }

	    replacedElem = (Element) node;
	} else {
	    // Caret path: the dot must be in a text node; with no mark the selection is collapsed, so
	    // the mark is taken to equal the dot.
	    TextLocation textLoc = markManager.getDot();
	    if( textLoc == null ) { // paranoia
		return null;
	    }

	    dotTextNode = textLoc.getTextNode();
	    if( dotTextNode.getType() != Node.Type.TEXT ) {
		return null;
	    }

	    dotOffset = textLoc.getOffset();

	    textLoc = markManager.getMark();
	    if( textLoc != null ) {
		markTextNode = textLoc.getTextNode();
		if( markTextNode.getType() != Node.Type.TEXT ) {
		    return null;
		}

		markOffset = textLoc.getOffset();
	    } else {
		markTextNode = dotTextNode;
		markOffset = dotOffset;
	    }

	    // Is the common ancestor an element?
	    if( markTextNode == dotTextNode ) {
		replacedElem = dotTextNode.getParentElement();
	    } else {
		Node ancestor = 
		    dotTextNode.findCommonAncestor(markTextNode);
		if( ancestor != null && ancestor.getType() == Node.Type.ELEMENT ) {
		    replacedElem = (Element) ancestor;
		}
	    }
	}

	if( replacedElem == null ) {
	    return null;
	}

	Name name = replacedElem.getName();

	// Elements outside the MathML namespace and the math root are rejected, so the pane stays
	// disabled outside math content.
	if( name.namespace != Namespace.MATHML ||
	    "math".equals(name.localPart) ) // paranoia (?)
	{
	    return null;
	}
	
	if( replacedElem.getParentElement() == null ) { // paranoia
	    return null; // cannot replace root element
	}

	// A node selection leaves both flags false. In one text node, wrapping happens when the
	// offsets differ, and the last placeholder is used when the dot comes first, e.g. dot 2 and
	// mark 7 give wrapUseLast=true. Across nodes it always wraps, and uses the last placeholder
	// when the dot's node is found while traversing before the mark's node.
	if( details != null ) {
	    boolean wrapped = false;
	    boolean wrapUseLast = false;

	    if( dotTextNode != null ) {
		if( markTextNode == dotTextNode ) {
		    wrapped = (dotOffset != markOffset);

		    if( wrapped ) {
			wrapUseLast = (dotOffset < markOffset);
		    }
		} else {
		    wrapped = true;

		    // wrapUseLast?
		    boolean markFound = false;

		    textNodeMatcher.searchedNode = dotTextNode;
		    Object result = Traversal.traverseBefore(
			markTextNode, textNodeMatcher);
		    if( result != null ) {
			markFound = true;
		    }

		    wrapUseLast = markFound;
		}
	    }

	    details[0] = wrapped;
	    details[1] = wrapUseLast;
	}

	return replacedElem;
    }

    /**
     * A single matcher reused by every call; searchedNode is set before each traversal.
     */
    private Traversal.TextNodeMatcher textNodeMatcher =
	new Traversal.TextNodeMatcher();

//------------------------------------------------------------------------------

    /**
     * <!-- Intended for internal use. -->
     * The Scrollable view of palette buttons.
     */
    private final class ButtonPane extends JPanel
	implements ActionListener, Scrollable, MouseListener
    {
	// paletteIndex -> box
	public final JPanel[] buttonBoxes;

	// paletteIndex -> button
	public final JButton[] buttons;

	// paletteIndex -> label
	public final MultiLineLabel[] buttonLabels;

	/**
	 * Builds one bordered box per palette, holding an icon button and a clickable label under it.
	 */
	public ButtonPane(Palette[] palettes)
	{
	    super(new GridFlowLayout(3, BOX_WIDTH,
		BOX_HEIGHT, BOX_HGAP, BOX_VGAP));

	    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	    setBackground(BUTTON_BACKGROUND);

	    int len = palettes.length;
	    buttonBoxes = new JPanel[len];
	    buttons = new JButton[len];
	    buttonLabels = new MultiLineLabel[len];

	    Font baseFont = MathMLPane.this.getFont();

	    // Label size is the pane font size minus 2 but at least 10, e.g. 12 gives 10, 11 gives 10
	    // rather than 9, and 14 gives 12.
	    int fontSize = baseFont.getSize();
	    fontSize -= 2;
	    if( fontSize < 10 ) {
		fontSize = 10;
	    }

	    Font font = new Font(baseFont.getFamily(), Font.BOLD, fontSize);

	    for(int i = 0; i < len; ++i) {
		Palette palette = palettes[i];

		// Box containing the button + its label

		JPanel box = new JPanel(new BorderLayout(0, 0));
		buttonBoxes[i] = box;

		box.setBorder(BorderFactory.createLineBorder(BUTTON_FOREGROUND, 1));
		box.setBackground(BUTTON_BACKGROUND);

		// Button

		JButton button = new JButton(palette.icon);
		buttons[i] = button;

		DialogUtil.setIconic(button);
		button.setContentAreaFilled(false);
		button.setForeground(BUTTON_FOREGROUND);
		button.setBackground(BUTTON_BACKGROUND);
		button.setBorder(new MenuButtonBorder(2, 2));
		button.addActionListener(this);
		// The palette index travels as the action command text and is parsed back in
		// actionPerformed.
		button.setActionCommand(Integer.toString(i)); // paletteIndex

		box.add(button, BorderLayout.CENTER);

		// Label

		ButtonLabel label = new ButtonLabel(palette.label, i);
		buttonLabels[i] = label;

		label.setFont(font);
		label.setForeground(BUTTON_FOREGROUND);
		label.setBackground(BUTTON_BACKGROUND);
		// The label gets this pane as mouse listener so that clicking the text also opens the
		// palette.
		label.addMouseListener(this);

		box.add(label, BorderLayout.SOUTH);

		add(box);
	    }
	}

	/**
	 * Scrolls one grid cell plus gap, using the cell size the layout computed most recently.
	 */
	@Override public int getScrollableUnitIncrement(Rectangle visibleRect,
	    int orientation, int direction)
	{
	    GridFlowLayout layout = (GridFlowLayout) getLayout();

	    if( orientation == SwingConstants.HORIZONTAL ) {
		return layout.getLastComputedCellWidth() + layout.getHgap();
	    } else {
		return layout.getLastComputedCellHeight() + layout.getVgap();
	    }
	}

	@Override public int getScrollableBlockIncrement(Rectangle visibleRect,
	    int orientation, int direction)
	{
	    return 2 * getScrollableUnitIncrement(
		visibleRect, orientation, direction);
	}

	@Override public Dimension getPreferredScrollableViewportSize()
	{
	    return getPreferredSize();
	}

	/**
	 * Besides answering, this tells the layout how many columns fit the current viewport width, so
	 * boxes reflow on resize; returning true removes horizontal scrolling.
	 */
	@Override public boolean getScrollableTracksViewportWidth()
	{
	    Container parent = getParent();
	    if( !(parent instanceof JViewport) ) {
		return false;
	    }

	    JViewport viewport = (JViewport) parent;
	    int viewportWidth = viewport.getWidth();

	    GridFlowLayout layout = (GridFlowLayout) getLayout();
	    layout.setPreferredColumnCount(this, viewportWidth);
	    return true;
	}

	@Override public boolean getScrollableTracksViewportHeight()
	{
	    return false;
	}

	@Override public void actionPerformed(ActionEvent e)
	{
	    String actionCommand = e.getActionCommand();
	    MathMLPane.this.showPalette(Integer.parseInt(actionCommand));
	}

	/**
	 * Only a single left click on an enabled label opens the palette; setEnabled disables the
	 * labels together with the buttons.
	 */
	@Override public void mouseClicked(MouseEvent e)
	{
	    if( e.getClickCount() == 1 ) {
		// Single click with the left button.
		int modifiers = e.getModifiers();

		boolean leftButton =
		    ((modifiers & InputEvent.BUTTON1_MASK) != 0);

		if( leftButton ) {
		    ButtonLabel buttonLabel = (ButtonLabel) e.getComponent();

		    if( buttonLabel.isEnabled() ) {
			MathMLPane.this.showPalette(buttonLabel.paletteIndex);
		    }
		}
	    }
	}

	@Override public void mousePressed(MouseEvent e)
	{
	}

	@Override public void mouseReleased(MouseEvent e)
	{
	}

	@Override public void mouseEntered(MouseEvent e)
	{
	}

	@Override public void mouseExited(MouseEvent e)
	{
	}
    }

    /**
     * Cell size and gaps passed to the ButtonPane GridFlowLayout.
     */
    private static final int BOX_WIDTH = 16;
    private static final int BOX_HEIGHT = 16;
    private static final int BOX_HGAP = 4;
    private static final int BOX_VGAP = 4;

    private static final Color BUTTON_FOREGROUND = new Color(0, 0, 128);
    private static final Color BUTTON_BACKGROUND = Color.white;

    /**
     * White with zero alpha, used as the tool icon background so the button shows through.
     */
    private static final Color BUTTON_TRANSPARENT_BACKGROUND =
	new Color(255, 255, 255, 0);

    /**
     * Carries its palette index so that mouseClicked can open the right palette without a lookup.
     */
    private static final class ButtonLabel extends MultiLineLabel
    {
	// index of buttonBoxes[]/buttons[]/buttonLabels[]
	public final int paletteIndex;

	public ButtonLabel(String text, int paletteIndex)
	{
	    super(text, SwingConstants.CENTER);

	    this.paletteIndex = paletteIndex;
	}
    }

//------------------------------------------------------------------------------

    private static final Dimension PALETTE_MIN_SIZE = new Dimension(50, 50);

    /**
     * <!-- Intended for internal use. -->
     * Actually a floating toolbar.
     */
    private final class PaletteWindow extends JWindow
	implements ActionListener, MouseListener, MouseMotionListener
    {
	public final PalettePane palettePane;
	public final JButton closeButton;
	public final JLabel resizeHandle;

	// mouse dragging for resizing
	private boolean dragging; // mutable
	private int dragX; // mutable
	private int dragY; // mutable

	/**
	 * Lays out the palette's scroll pane across two columns, with the close button and resize
	 * handle on the row under it; the owner frame comes from the app, so initApp must have run.
	 */
	public PaletteWindow(Palette palette, int paletteIndex)
	{
	    super(AWTUtil.getFrame(MathMLPane.this.app.getDialogParent()));

	    setMinimumSize(PALETTE_MIN_SIZE);

            JPanel tmpPanel = (JPanel) getContentPane();
	    tmpPanel.setBorder(new ThinBorder(getBackground(), true, 1, 1));
	    tmpPanel.setLayout(new GridBagLayout());

	    // Escape anywhere inside the window reaches actionPerformed and hides the palette, the
	    // same as the close button.
	    tmpPanel.registerKeyboardAction(this,
		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	    GridBagConstraints gc = new GridBagConstraints();
	    palettePane = new PalettePane(palette, paletteIndex);

	    JScrollPane scrollPane = new JScrollPane(palettePane);
	    gc.gridx = 0;
	    gc.gridy = 0;
	    gc.fill = GridBagConstraints.BOTH;
	    gc.weightx = 1.0;
	    gc.weighty = 1.0;
	    gc.gridwidth = 2;
	    gc.anchor = GridBagConstraints.WEST;
	    tmpPanel.add(scrollPane, gc);

	    // Compute preferred size of scrollPane -> window. 

	    Dimension prefSize = scrollPane.getPreferredSize();

	    // The initial size is clamped to width 50..600 and height 50..400, e.g. a preferred
	    // 720x120 becomes 600x120 and 30x30 becomes 50x50.
	    int w = PALETTE_MIN_SIZE.width, h = PALETTE_MIN_SIZE.height; // min

	    if( prefSize.width < w ) {
		prefSize.width = w;
	    } else {
		w = prefSize.width;
		final int MAX_WIDTH = 600;
		if( w > MAX_WIDTH ) {
		    w = prefSize.width = MAX_WIDTH;
		}
	    }

	    if( prefSize.height < h ) {
		prefSize.height = h;
	    } else {
		h = prefSize.height;
		final int MAX_HEIGHT = 400;
		if( h > MAX_HEIGHT ) {
		    h = prefSize.height = MAX_HEIGHT;
		}
	    }

	    scrollPane.setPreferredSize(prefSize);

	    // Close button.

	    closeButton = new JButton();
	    configureButton(closeButton, "closeButton.png", 
		Msg.msg("MP.closePalette"));
	    closeButton.addActionListener(this);

	    gc.gridy++;
	    gc.fill = GridBagConstraints.NONE;
	    gc.weightx = 0.0;
	    gc.weighty = 0.0;
	    tmpPanel.add(closeButton, gc);

	    // Resize handle.

	    resizeHandle = new JLabel(new ImageIcon(
		MathMLPane.class.getResource("resizeHandle.png")));

	    resizeHandle.setOpaque(false);
	    resizeHandle.setCursor(
		Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
	    resizeHandle.setToolTipText(Msg.msg("MP.resizePalette"));
	    resizeHandle.addMouseListener(this);
	    resizeHandle.addMouseMotionListener(this);

	    gc.gridx++;
	    gc.anchor = GridBagConstraints.EAST;
	    tmpPanel.add(resizeHandle, gc);

	    // pack sizes the window from the clamped preferred size, which showPalette then uses for
	    // placement.
	    pack();
	}

	private void configureButton( 
	    JButton button, String iconName, String toolTip)
	{
	    button.setIcon(new ImageIcon(
		MathMLPane.class.getResource(iconName)));

	    button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	    button.setMargin(new Insets(1, 1, 1, 1));
	    button.setContentAreaFilled(false);
	    button.setToolTipText(toolTip);
	}

	/**
	 * The close button and Escape share this handler.
	 */
	@Override public void actionPerformed(ActionEvent e)
	{
	    MathMLPane.this.hidePalette();
	}

	/**
	 * Records the screen position where a resize drag on the handle starts.
	 */
	@Override public void mousePressed(MouseEvent e)
	{
	    dragging = true;

	    dragX = e.getXOnScreen();
	    dragY = e.getYOnScreen();
	}

	/**
	 * Grows or shrinks the window by the pointer's movement since the last applied step. Moves of
	 * 2 pixels or less in both axes are ignored without updating the reference point, so they add
	 * up: pressed at (100,100), (102,101) is skipped, then (104,101) gives dx=4, dy=1.
	 */
	@Override public void mouseDragged(MouseEvent e)
	{
	    if( !dragging ) {
		return;
	    }

	    final int x = e.getXOnScreen();
	    final int y = e.getYOnScreen();

	    int dx = x - dragX;
	    int dy = y - dragY;

	    // ignore moves of 2 pixels or less
	    if( Math.abs(dx) <= 2 && Math.abs(dy) <= 2 ) {
		return;
	    }

	    dragX = x;
	    dragY = y;

	    int w = getWidth();
	    int h = getHeight();

	    // Only a minimum of 50x50 is enforced while dragging; there is no upper limit.
	    int newW = w + dx;
	    if( newW < PALETTE_MIN_SIZE.width ) {
		newW = PALETTE_MIN_SIZE.width;
	    }

	    int newH = h + dy;
	    if( newH < PALETTE_MIN_SIZE.height ) {
		newH = PALETTE_MIN_SIZE.height;
	    }

	    if( newW != w || newH != h ) {
		setSize(newW, newH);
		validate();
	    }
	}

	@Override public void mouseReleased(MouseEvent e)
	{
	    // Ends the drag so that later motion events are ignored.
	    dragging = false;
	    dragX = dragY = -1;
	}

	@Override public void mouseClicked(MouseEvent e)
	{
	}

	@Override public void mouseEntered(MouseEvent e)
	{
	}

	@Override public void mouseExited(MouseEvent e)
	{
	}

	@Override public void mouseMoved(MouseEvent e)
	{
	}
    }

//------------------------------------------------------------------------------

    /**
     * <!-- Intended for internal use. -->
     * The scrollable view of a palette.
     */
    private final class PalettePane extends JPanel
	implements ActionListener, Scrollable
    {
	public final JPanel[] sectionPanes;

	// sectionIndex -> toolIndex -> button.
	// Each button holds its replacement element.
	public final JButton[][] toolButtons;

	/**
	 * Normalizes the palette first; on failure it shows the error text and leaves sectionPanes and
	 * toolButtons null, which callers test for. Otherwise it stacks a title and a button grid for
	 * each section, followed by a hint label.
	 */
	public PalettePane(Palette palette, int paletteIndex)
	{
	    String error = null;

	    try {
		toolNormalizer.normalize(palette);
	    } catch(Exception ex) {
		error = ThrowableUtil.reason(ex);
	    }

	    if( error != null ) {
		sectionPanes = null;
		toolButtons = null;

		MultiLineLabel errorLabel = new MultiLineLabel(error);
		configureErrorLabel(errorLabel);

		setLayout(new BorderLayout());
		add(errorLabel, BorderLayout.CENTER);
		return;
	    }

	    setBackground(BUTTON_BACKGROUND);

	    Section[] sections = palette.sections;

	    int nsections = sections.length;
	    sectionPanes = new JPanel[nsections];
	    toolButtons = new JButton[nsections][];

            setLayout(new GridBagLayout());

	    GridBagConstraints gc = new GridBagConstraints();
	    gc.insets.top = 4;
	    gc.insets.left = 4;
	    gc.insets.right = 4;
	    gc.anchor = GridBagConstraints.WEST;
	    gc.gridx = 0;
	    // RELATIVE is -1, so the first gridy++ below puts the first title in row 0; every later
	    // component takes the next row in the single column.
	    gc.gridy = GridBagConstraints.RELATIVE;

	    Font font = getFont();
	    font = new Font(font.getFamily(), Font.BOLD, font.getSize());

	    for(int i = 0; i < nsections; ++i) {
		Section section = sections[i];

		JLabel sectionLabel = new JLabel(section.title);
		sectionLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		sectionLabel.setOpaque(true);
		sectionLabel.setBackground(TITLE_BACKGROUND);
		sectionLabel.setForeground(BUTTON_FOREGROUND);
		sectionLabel.setFont(font);

		gc.gridy++;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		add(sectionLabel, gc);

		JPanel sectionPane =
		    new JPanel(new GridFlowLayout(3, GRID_UNIT,
			GRID_UNIT, GRID_PAD, GRID_PAD));
		sectionPanes[i] = sectionPane;

		sectionPane.setBackground(BUTTON_BACKGROUND);

		gc.gridy++;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		add(sectionPane, gc);

		Tool[] tools = section.tools;
		int ntools = tools.length;

		// Indexed by section and tool to match the palette's sections; each button also carries
		// its own index triple and template.
		JButton[] buttons = new JButton[ntools];
		toolButtons[i] = buttons;

		for(int j = 0; j < ntools; ++j) {
		    JButton pushButton =
			createToolButton(tools[j], paletteIndex, i, j);

		    buttons[j] = pushButton;
		    sectionPane.add(pushButton);
		}
	    }

	    // Bottom label.

	    String hint = paletteHint;

	    if( hint == null ) {
		StringBuilder buf = new StringBuilder();

		buf.append((char)0x2022).append(' ');
		buf.append(Msg.msg("MP.paletteHint1"));
		buf.append('\n');

		buf.append((char)0x2022).append(' ');
		buf.append(Msg.msg("MP.paletteHint2"));
		buf.append('\n');

		buf.append((char)0x2022).append(' ');
		buf.append(Msg.msg("MP.paletteHint3"));
		buf.append('\n');

		buf.append((char)0x2022).append(' ');
		buf.append(Msg.msg("MP.paletteHint4"));

		hint = paletteHint = buf.toString();
	    }

	    HintLabel label = new HintLabel(hint);
	    label.setBackground(BUTTON_BACKGROUND);

	    gc.gridy++;
	    gc.fill = GridBagConstraints.NONE;
	    gc.weightx = 0.0;
	    gc.weighty = 0.0;
	    gc.insets.top = 16;
	    gc.insets.bottom = 4;
	    add(label, gc);
	}

	/**
	 * The tooltip is HTML: the escaped tool tip with newlines turned into breaks, followed by the
	 * escaped formatted template in a pre block.
	 */
	private JButton createToolButton(Tool tool, int paletteIndex,
	    int sectionIndex, int toolIndex)
	{
	    ImageIcon icon = createToolIcon(tool.mathElement);
	    JButton button = new JButton(icon);

	    StringBuilder buf = new StringBuilder("<html>");

	    if( tool.toolTip != null ) {
		String toolTipText = tool.toolTip;
		toolTipText = XMLText.escapeXML(toolTipText);
		if( toolTipText.indexOf('\n') >= 0 ) {
		    toolTipText = StringUtil.replaceAll( 
			toolTipText, "\n", "<br>");
		}

		buf.append(toolTipText);
	    }

	    buf.append("\n<pre>\n");
	    buf.append(XMLText.escapeXML(tool.formattedMathElement));
	    buf.append("</pre>\n");

	    button.setToolTipText(buf.toString());

	    button.setBorder(BorderFactory.createLineBorder(BUTTON_FOREGROUND, 1));
	    button.setMargin(new Insets(1, 1, 1, 1));
	    button.setContentAreaFilled(false);
	    button.setBackground(BUTTON_BACKGROUND);
	    button.setForeground(BUTTON_FOREGROUND);

	    button.addActionListener(this);

	    // Read back by actionPerformed; the template under REPLACEMENT_ELEMENT is read by
	    // showPalette and prepare, and is the same object createToolIcon attaches and detaches
	    // while rendering.
	    int[] buttonIndex = 
		{ paletteIndex, sectionIndex, toolIndex };
	    button.putClientProperty(BUTTON_INDEX, buttonIndex);

	    button.putClientProperty(REPLACEMENT_ELEMENT,
		tool.mathElement);

	    return button;
	}

	@Override public int getScrollableUnitIncrement(Rectangle visibleRect,
	    int orientation, int direction)
	{
	    // One grid cell plus padding, i.e. 16 + 4 = 20 pixels.
	    return GRID_UNIT + GRID_PAD;
	}

	@Override public int getScrollableBlockIncrement(Rectangle visibleRect,
	    int orientation, int direction)
	{
	    return 2 * getScrollableUnitIncrement(
		visibleRect, orientation, direction);
	}

	@Override public Dimension getPreferredScrollableViewportSize()
	{
	    return getPreferredSize();
	}

	/**
	 * Subtracts an 8-pixel margin from the viewport width and gives every section grid a column
	 * count for that width, so tools reflow as the window is resized.
	 */
	@Override public boolean getScrollableTracksViewportWidth()
	{
	    if( sectionPanes == null ) { // Paranoia.
		return false;
	    }

	    Container parent = getParent();
	    if( !(parent instanceof JViewport) ) {
		return false;
	    }

	    JViewport viewport = (JViewport) parent;
	    int viewportWidth = viewport.getWidth();

	    final int MARGIN = 8;
	    viewportWidth -= MARGIN;

	    for(JPanel sectionPane : sectionPanes) {
		GridFlowLayout layout = (GridFlowLayout) sectionPane.getLayout();
		layout.setPreferredColumnCount(sectionPane, viewportWidth);
	    }

	    return true;
	}

	@Override public boolean getScrollableTracksViewportHeight()
	{
	    return false;
	}

	/**
	 * A left-button action with Ctrl or Meta wraps into the first placeholder, one with Shift
	 * wraps into the last, and any other press replaces; the palette is hidden after every press,
	 * even with no document view.
	 */
	@Override public void actionPerformed(ActionEvent e)
	{
	    if( MathMLPane.this.documentView != null ) {
		JButton button = (JButton) e.getSource();
		int[] buttonIndex = (int[]) button.getClientProperty(BUTTON_INDEX);

		boolean wrapped = false;
		boolean wrapUseLast = false;

		int modifiers = e.getModifiers();

		if( (modifiers & (InputEvent.BUTTON1_MASK | InputEvent.BUTTON1_DOWN_MASK)) != 0 ) {
		    if( (modifiers & (ActionEvent.CTRL_MASK | ActionEvent.META_MASK)) != 0 ) {
			wrapped = true;
		    } else if( (modifiers & ActionEvent.SHIFT_MASK) != 0 ) {
			wrapped = true;
			wrapUseLast = true;
		    }
		}

		MathMLPane.this.replaceOrWrap( 
		    MathMLPane.this.documentView,
		    wrapped, wrapUseLast,
		    buttonIndex[0], buttonIndex[1], buttonIndex[2]);
	    }

	    MathMLPane.this.hidePalette();
	}
    }

    private static final Color TITLE_BACKGROUND = new Color(224, 224, 255);
    private static final int GRID_UNIT = 16;
    private static final int GRID_PAD = 4;
    private static final String BUTTON_INDEX = "BUTTON_INDEX";
    private static final String REPLACEMENT_ELEMENT = "REPLACEMENT_ELEMENT";

    /**
     * Renders a template to an icon with a toolkit set up on first use: font size 14, button
     * colour, transparent background and 1-pixel padding. It falls back to a stock image when the
     * toolkit is unusable or returns no image.
     */
    private ImageIcon createToolIcon(Element mathElement)
    {
	Image img = null;

	if( imageToolkit == null ) {
	    imageToolkit = new MathMLImageToolkit();

	    StyledViewFactory factory = imageToolkit.getStyledViewFactory();
	    if( factory != null ) {
		// Larger fonts drawn in the button color.
		Style style = factory.getDefaultStyle().copy();
		FontSpec fontSpec = style.fontSpec;
		style.fontSpec = FontSpec.get(fontSpec.family, fontSpec.style, 14);
		style.color = BUTTON_FOREGROUND;
		style.backgroundColor = BUTTON_TRANSPARENT_BACKGROUND;
		style.paddingLeft = 1;
		style.paddingBottom = 1;
		style.paddingRight = 1;
		style.paddingTop = 1;
		factory.setDefaultStyle(factory.shareStyle(style));

		brokenImageToolkit = false;
	    } else {
		// Paranoia.
		brokenImageToolkit = true; // Never ask again.
	    }
	}

	if( !brokenImageToolkit ) {
	    // The template is placed under a block-display math element in a fresh document, because
	    // rendering needs a complete math document.
	    Document doc = new Document();

	    Element math = new Element(Name.get(Namespace.MATHML, "math"));
	    math.putAttribute(Name.get(Namespace.NONE, "display"), "block");
	    doc.appendChild(math);

	    math.appendChild(mathElement);

	    try {
		img = imageToolkit.doCreateImage(doc, null);
	    } finally {
		// Detach mathElement so that it can be attached again later.
		math.removeChild(mathElement);
	    }
	}

	if( img == null ) {
	    // Fall back to a placeholder image.
	    img = com.obdelio.xmledit.styledgadget.StockImage.get("no-image");
	}

	return new ImageIcon(img);
    }

//------------------------------------------------------------------------------

    @Override public void setLabel(String label)
    {
	this.label = label;
    }

    @Override public String getLabel()
    {
	return label;
    }

    @Override public void setIcon(Icon icon)
    {
	this.icon = icon;
    }

    @Override public Icon getIcon()
    {
	return icon;
    }

    @Override public void setHelpId(String helpId)
    {
	this.helpId = helpId;
    }

    @Override public String getHelpId()
    {
	return helpId;
    }

    @Override public void initApp(App app, String id)
    {
	this.app = app;
	this.id = id;
    }

    @Override public App getApp()
    {
	return app;
    }

    @Override public String getId()
    {
	return id;
    }

    @Override public void activeEditorChanged()
    {
	// With no active document the pane is disabled; otherwise editingContextChanged decides from
	// the current selection.
	this.documentView = app.getActiveDocumentView();
	if( this.documentView == null ) {
	    setEnabled(false);
	} else {
	    editingContextChanged();
	}
    }

    @Override public boolean isEditingContextSensitive()
    {
	return true;
    }

    /**
     * Enables the pane exactly when the selection resolves to a replaceable MathML element, and
     * calls setEnabled only when that state actually changes.
     */
    @Override public void editingContextChanged()
    {
	Element replacedElem = getReplacedElement(this.documentView, null);

	boolean enable = (replacedElem != null);
	if( isEnabled() != enable ) {
	    setEnabled(enable);
	}
    }

    /**
     * Also enables or disables every palette button and label; buttonPane is null when loading
     * failed, leaving only the error label.
     */
    @Override public void setEnabled(boolean enable)
    {
	super.setEnabled(enable);

	if( buttonPane != null ) {
	    JButton[] buttons = buttonPane.buttons;
	    MultiLineLabel[] buttonLabels = buttonPane.buttonLabels;

	    for(int i = 0, len = buttons.length; i < len; ++i) {
		buttons[i].setEnabled(enable);
		buttonLabels[i].setEnabled(enable);
	    }
	}
    }

    /**
     * This pane keeps no preferences and ignores validity, prefix, save and undo notifications;
     * only editor and editing-context changes affect it.
     */
    @Override public void applyPreferences()
    {
    }

    @Override public void flushPreferences()
    {
    }

    @Override public void validityStateChanged()
    {
    }

    @Override public void namespacePrefixesChanged()
    {
    }

    @Override public void saveStateChanged()
    {
    }

    @Override public void undoStateChanged()
    {
    }

    @Override public void destroyApp()
    {
    }
}
