/*
 * Shows one opened document in an internal frame on the application's desktop. Its styled view is
 * set up for a loaded style sheet, or for a generic tree view when styleSheetInfo is null. The
 * constructor builds the scroll pane and the drag-and-drop document pane, then sets fonts, tree
 * settings, the style sheet and bindings. Only after adding the frame to the desktop and handing
 * the document to the view does it register the application as a listener. styleSheetInfo is read
 * by the title, reload and switch methods, and the border installed by setStyleSheet decides
 * whether side-margin clicks become app events.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.JScrollPaneSupport;
import com.obdelio.xmledit.view.TreeViewFactory;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.NewElementContentInfo;
import com.obdelio.xmleditapp.dndview.DnDDocumentPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * An opened document displayed in a window and being edited. A frame containing
 * a document pane (scroll pane plus document view) displaying an opened
 * document.
 */
public class Editor
    extends JInternalFrame
    implements Comparable
{
    private App app;
    private OpenedDocument openedDoc;
    /**
     * Null means the document is shown as a tree view; updateTitle, applyTreeViewSettings,
     * reloadStyleSheet and configureDocumentView all branch on it.
     */
    private StyleSheetInfo styleSheetInfo; // May be null.

    private StyledDocumentView docView;
    /**
     * Kept only so setViewportWidthTracked can reach the scroll pane after construction.
     */
    private JScrollPaneSupport scrollPaneSupport;

    /**
     * Milliseconds at construction; compareTo orders editors by it, so two editors built in the
     * same millisecond compare as equal.
     */
    private long creationDate = System.currentTimeMillis();

    /**
     * Icons are loaded once and shared by every editor; updateTitle switches between them
     * according to isSaveNeeded.
     */
    private static final ImageIcon docIcon =
        new ImageIcon(ImageResource.get(Editor.class, "doc.gif"));
    private static final ImageIcon modifiedDocIcon =
        new ImageIcon(ImageResource.get(Editor.class, "modifiedDoc.gif"));

    // Width of the interactive margins.

    private static final int BORDER_WIDTH = 10;

    /**
     * Constructor.
     *
     * @param app    application to which this editor belongs.
     * @param openedDoc the opened document displayed by this editor.
     * @param styleSheetInfo information about the style-sheet used to view and
     *               edit document. May be null if no style-sheet is used and the
     *               document is displayed as a tree view.
     */
    public Editor(App app, OpenedDocument openedDoc, StyleSheetInfo styleSheetInfo)
    {
	// The empty title is replaced at once by updateTitle; the frame cannot be maximized.
	super("",// title
	      true, // resizable
	      true, // closable
	      false, // maximizable
	      true); // iconifiable

	this.app = app;
	this.openedDoc = openedDoc;
	this.styleSheetInfo = styleSheetInfo;

	// Must follow the field assignments because the title is built from openedDoc and
	// styleSheetInfo.
	updateTitle();

	// Dispose this frame when it is closed by the user.
	setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);

	JScrollPane scrollPane = new JScrollPane();
	getContentPane().add(scrollPane, BorderLayout.CENTER);

	// Final so the anonymous mouse listener below can read its border, width and app-event
	// handler.
	final DnDDocumentPane docPane = new DnDDocumentPane();
	scrollPaneSupport = docPane.addToScrollPane(scrollPane);

	// Clicks in the interactive margins are turned into app events.

	docPane.addMouseListener(
	    new MouseAdapter()
	    {
		public void mousePressed(MouseEvent event)
		{
		    // Popup triggers are tested on both press and release because AWT reports
		    // isPopupTrigger on different events depending on the platform.
		    if (!event.isConsumed() && event.isPopupTrigger())
			marginMouseClick(event, true);
		}

		public void mouseReleased(MouseEvent event)
		{
		    if (!event.isConsumed() && event.isPopupTrigger())
			marginMouseClick(event, true);
		}

		public void mouseClicked(MouseEvent event)
		{
		    // Plain clicks build a name from modifiers, click count and buttons rather than the
		    // popup-trigger suffix.
		    if (!event.isConsumed())
			marginMouseClick(event, false);
		}

		private void marginMouseClick(MouseEvent event, boolean popupTrigger)
		{
		    // A null border means setStyleSheet installed no interactive margins, so no margin
		    // events are produced.
		    if (docPane.getBorder() == null)
			return;

		    int x = event.getX();
		    // With a 400-pixel-wide pane, x = 3 is the left margin, x = 392 is the right margin
		    // (392 >= 390) and x = 200 is neither, so nothing happens.
		    boolean leftMargin = x < BORDER_WIDTH;
		    if (leftMargin ||
			x >= docPane.getWidth() - BORDER_WIDTH)
		    {
			String name = appEventName(event, popupTrigger, leftMargin);
			AppEvent appEvent =
			    new AppEvent(name, x, event.getY());

			// The click is consumed only when the pane handled the event, leaving unhandled clicks
			// to other listeners.
			if (docPane.handleAppEvent(appEvent))
			    event.consume();
		    }
		}
	    });

	docView = docPane.getStyledDocumentView();
	// Needs docView assigned first, since every configure step reads its styled view factory.
	configureDocumentView();

	final JDesktopPane desktopPane = app.getDesktopPane();
	Dimension size = desktopPane.getSize();
	// The frame starts out covering the whole desktop, measured before the frame is added.
	setBounds(0, 0, size.width, size.height);

	desktopPane.add(this, JDesktopPane.DEFAULT_LAYER);
	setVisible(true);
	toFront();
	try
	{
	    // The frame is deselected here so that the final setSelected(true), made after the
	    // application is registered as a listener, is a real change of state; a veto is ignored.
	    setSelected(false);
	}
	catch (PropertyVetoException ex)
	{
	    // Ignored.
	}

	// Tell the view to render the document.
	docView.setDocument(openedDoc.getDocument());

	// Lays out at the desktop width captured above, before the repaint.
	docView.layout(size.width, -1);
	docView.repaint();

	// The application listens to the events related to this window.

	addVetoableChangeListener(app);
	// Registered only after the document is set and laid out, so the application sees this frame's
	// events once it is usable.
	addInternalFrameListener(app);

	try
	{
	    setSelected(true);
	}
	catch (PropertyVetoException ex)
	{
	    // Ignored.
	}
    }

    /*
     * Builds the name of the app event corresponding to a mouse click in the
     * left or right margin.
     */
    static final String appEventName(
	MouseEvent event, boolean popupTrigger, boolean leftMargin)
    {
	// The name starts with the margin side and then gets either the popup suffix or, in a fixed
	// order, modifiers, click count and buttons; a left-margin ctrl double click with button 1
	// gives "left-margin-ctrl-double-click1".
	StringBuffer buffer = new StringBuffer();

	buffer.append(leftMargin ? "left-margin" : "right-margin");

	if (popupTrigger)
	{
	    buffer.append("-popup-trigger");
	}
	else
	{
	    // In AWT's old-style masks ALT_MASK equals BUTTON2_MASK and META_MASK equals BUTTON3_MASK,
	    // so a right-button click in the right margin yields "right-margin-meta-click3".
	    int modifiers = event.getModifiers();

	    if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0)
		buffer.append("-altgr");

	    if ((modifiers & InputEvent.ALT_MASK) != 0)
		buffer.append("-alt");

	    if ((modifiers & InputEvent.META_MASK) != 0)
		buffer.append("-meta");

	    if ((modifiers & InputEvent.CTRL_MASK) != 0)
		buffer.append("-ctrl");

	    if ((modifiers & InputEvent.SHIFT_MASK) != 0)
		buffer.append("-shift");

	    int clickCount = event.getClickCount();
	    switch (clickCount)
	    {
	    case 1:
		break;
	    case 2:
		buffer.append("-double");
		break;
	    case 3:
		buffer.append("-triple");
		break;
	    case 4:
		buffer.append("-quadruple");
		break;
	    // Counts beyond four, or zero, are appended as a number, e.g. five clicks give "-5".
	    default:
		buffer.append('-');
		buffer.append(clickCount);
		break;
	    }

	    if ((modifiers & InputEvent.BUTTON1_MASK) != 0)
		buffer.append("-click1");

	    if ((modifiers & InputEvent.BUTTON2_MASK) != 0)
		buffer.append("-click2");

	    if ((modifiers & InputEvent.BUTTON3_MASK) != 0)
		buffer.append("-click3");
	}

	return buffer.toString();
    }

    public void updateTitle()
    {
	// The title has the form "base name : style-sheet label : configuration name"; a missing style
	// sheet or configuration leaves its part empty but keeps the separators, e.g. "doc.xml :  : ".
	StringBuffer buffer = new StringBuffer();

	buffer.append(URIComponent.decode(
			  URLUtil.getRawBaseName(openedDoc.getURL())));

	buffer.append(" : ");
	if (styleSheetInfo != null)
	{
	    buffer.append(styleSheetInfo.toLabel());
	}

	buffer.append(" : ");
	Configuration configuration = openedDoc.getConfiguration();
	if (configuration != null)
	{
	    buffer.append(configuration.getName());
	}

	setTitle(buffer.toString());
	// The icon reflects unsaved changes, so this method must be called again whenever the save
	// state changes.
	setFrameIcon(openedDoc.isSaveNeeded() ? modifiedDocIcon : docIcon);
    }

    private void configureDocumentView()
    {
	AppPreferences preferences = app.getPreferences();
	StyledViewFactory styledViewFactory = docView.getStyledViewFactory();

	// Style defaults go in first so the style sheet or tree view installed below starts from the
	// user's fonts and colors.
	setStyleDefaults(styledViewFactory, preferences);

	StyleSheet styleSheet;
	if (styleSheetInfo == null)
	{
	    // Without a style sheet, tree view flags come from preferences; with one, they are forced
	    // back to all-visible.
	    setTreeViewSettings(styledViewFactory, preferences);
	    styleSheet = null;
	}
	else
	{
	    resetTreeViewSettings(styledViewFactory);
	    styleSheet = loadStyleSheet();
	}

	setStyleSheet(styledViewFactory, styleSheet);

	// The application's default bindings are installed first; a configuration's own bindings, if
	// any, then replace them.
	Binding[] defaultBindings = app.getDefaultBindings();
	if (defaultBindings != null)
	    docView.setBindings(defaultBindings);

	Configuration configuration = openedDoc.getConfiguration();
	if (configuration != null)
	{
	    configureEditing(configuration);
	    configureBindings(configuration);
	}
    }

    private void configureEditing(Configuration configuration)
    {
	// The same create-instance options are given to both the element editor and the text editor.
	NewElementContentInfo info = (NewElementContentInfo)
	    configuration.get("newElementContent");

	if (info == null)
	    return;

	docView.getElementEditor().setCreateInstanceOptions(
	    info.getCreateInstanceOptions());

	docView.getTextEditor().setCreateInstanceOptions(
	    info.getCreateInstanceOptions());
    }

    private void configureBindings(Configuration configuration)
    {
	BindingInfo info = (BindingInfo)
	    configuration.get("binding");

	if (info == null)
	    return;

	ArrayList list = new ArrayList();

	BindingSpec[] bindingSpecs = info.getBindingSpecs();
	for (int i = 0; i < bindingSpecs.length; ++i)
	{
	    BindingSpec spec = bindingSpecs[i];

	    // Skip bindings whose user inputs are menu accelerators.
	    UserInput[] userInputs = spec.getUserInputs();
	    // Specs with no user inputs are kept; specs whose inputs would clash with a menu
	    // accelerator are dropped so the menu keeps them.
	    if (userInputs == null || !app.isMenuAccelerator(userInputs))
	    {
		list.add(spec);
	    }
	}

	int size = list.size();
	// When every spec was filtered out, the view keeps the default bindings.
	if (size > 0)
	{
	    BindingSpec[] array = new BindingSpec[size];
	    list.toArray(array);

	    try
	    {
		docView.replaceBindings(array);
	    }
	    catch(final IllegalArgumentException ex)
	    {
		final String error = Msg.msg(
		    "configHasInvalidBindings", configuration.getName(),
		    MiscUtil.reason(ex));

		// The warning is posted to run later on the event thread instead of opening a modal dialog
		// while the editor is still being configured.
		SwingUtilities.invokeLater(
		    new Runnable() {
			public void run() {
			    CommonDialog.showWarning(app.getFrame(), error);
			}
		    });
	    }
	}
    }

    private static final void resetTreeViewSettings(TreeViewFactory factory)
    {
	// Used whenever a style sheet is active: all four flags become true whatever the preferences
	// say.
	TreeViewFactory.Settings settings = factory.getSettings();

	settings.showAttribute = true;
	settings.showText = true;
	settings.showComment = true;
	settings.showPI = true;
    }

    private static final void setTreeViewSettings(
	TreeViewFactory factory, AppPreferences preferences)
    {
	// Each flag defaults to true when its preference is not set.
	TreeViewFactory.Settings settings = factory.getSettings();

	settings.showAttribute =
	    preferences.getBoolean("treeViewShowAttribute", true);

	settings.showText =
	    preferences.getBoolean("treeViewShowText", true);

	settings.showComment =
	    preferences.getBoolean("treeViewShowComment", true);

	settings.showPI =
	    preferences.getBoolean("treeViewShowPI", true);
    }

    private static final void setStyleDefaults(
	StyledViewFactory factory, AppPreferences preferences)
    {
	String serifFontFamily =
	    preferences.getString("serifFontFamily", "Serif");

	String sansSerifFontFamily =
	    preferences.getString("sansSerifFontFamily",
				  "SansSerif");

	String monospaceFontFamily =
	    preferences.getString("monospaceFontFamily",
				  "Monospaced");

	boolean defaultFontIsSerif =
	    preferences.getBoolean("defaultFontIsSerif", false);

	int defaultFontSize =
	    preferences.getInt("defaultFontSize", 10, 20, 12);

	Color backgroundColor =
	    preferences.getColor("defaultBackground", Color.white);

	Color color =
	    preferences.getColor("defaultForeground", Color.black);

	factory.setSerifFontFamily(serifFontFamily);
	factory.setSansSerifFontFamily(sansSerifFontFamily);
	factory.setMonospaceFontFamily(monospaceFontFamily);

	Style defaultStyle = new Style();

	// Every styled box gets 5 pixels of padding on each side by default.
	defaultStyle.paddingLeft = 5;
	defaultStyle.paddingBottom = 5;
	defaultStyle.paddingRight = 5;	
	defaultStyle.paddingTop = 5;

	// The default font is the serif or sans-serif family picked by defaultFontIsSerif, in plain
	// style at the preferred size.
	defaultStyle.font =
	    new Font(defaultFontIsSerif ? serifFontFamily : sansSerifFontFamily,
		     Font.PLAIN,
		     defaultFontSize);

	defaultStyle.backgroundColor = backgroundColor;
	defaultStyle.color = color;

	factory.setDefaultStyle(defaultStyle);
    }

    /**
     * Loads and parses current style-sheet.
     *
     * @return a style-sheet object or null if stylesheet could not be loaded.
     */
    private StyleSheet loadStyleSheet()
    {
	// Reads styleSheetInfo, which must be non-null; all three callers check this before calling.
	StyleSheetLoader.useDefaultBuiltInRules();
	StyleSheetLoader loader = new StyleSheetLoader();

	StyleSheet styleSheet = null;
	String error = null;

	try
	{
	    // Inline content is parsed with the URL passed alongside it; otherwise the sheet is
	    // fetched from the URL itself.
	    if (styleSheetInfo.content == null)
	    {
		styleSheet = loader.load(styleSheetInfo.url, null);
	    }
	    else
	    {
		styleSheet = loader.load(styleSheetInfo.content,
					 styleSheetInfo.url,
					 null);
	    }
	}
	catch (Exception ex)
	{
	    // An exception with no message is reported by its class name so the dialog never lacks a
	    // reason.
	    error = ex.getMessage();
	    if (error == null)
		error = ex.getClass().getName();
	}

	// A failed load is reported here and null is returned; the callers then install the null
	// sheet, which also removes the margins.
	if (styleSheet == null)
	{
	    CommonDialog.showError(
		app.getFrame(),
		Msg.msg("cannotLoadStyleSheet",
			URLUtil.toLabel(styleSheetInfo.url),
			error));
	}
	else
	{
	    StyleSheetLoader.Warning[] warnings = loader.getWarnings();
	    if (warnings.length > 0)
	    {
		StringBuffer buffer = new StringBuffer();

		// Each warning becomes "url:line:column: message" followed by a blank line, e.g.
		// "style.css:12:4: message".
		for (int i = 0; i < warnings.length; ++i)
		{
		    StyleSheetLoader.Warning warning = warnings[i];

		    buffer.append(warning.url);
		    buffer.append(':');
		    buffer.append(warning.lineNumber);
		    buffer.append(':');
		    buffer.append(warning.columnNumber);
		    buffer.append(": ");
		    buffer.append(warning.message);
		    buffer.append("\n\n");
		}

		CommonDialog.showWarning(
		    app.getFrame(),
		    Msg.msg("styleSheetHasErrors",
			    URLUtil.toLabel(styleSheetInfo.url)),
		    buffer.toString(),
		    true, 10, 40);
	    }
	}

	return styleSheet;
    }

    private void setStyleSheet(StyledViewFactory factory, StyleSheet styleSheet)
    {
	boolean addInteractiveMargins = false;

	if (styleSheet != null)
	{
	    // Margins are only offered when a style sheet actually loaded and the
	    // addInteractiveMargins preference is on, off by default.
	    addInteractiveMargins = 
		app.getPreferences().getBoolean(
		    "addInteractiveMargins",
		    false);
	}

	DocumentPane documentPane = getDocumentPane();
	if (addInteractiveMargins)
	{
	    // An existing border is left as is, so repeated calls do not stack borders.
	    if (documentPane.getBorder() == null)
	    {
		int left = BORDER_WIDTH;
		int right = BORDER_WIDTH;

		// 10 pixels on the left and right, none on top and bottom, matching the BORDER_WIDTH test
		// in the constructor's mouse listener.
		documentPane.setBorder(new EmptyBorder(0, left, 0, right));
	    }
	}
	else if (documentPane.getBorder() != null)
	{
	    documentPane.setBorder(null);
	}

	// Runs on the view's current document before the factory receives the new style sheet.
	DocumentUtil.commitChanges(factory.getDocumentView().getDocument());
	factory.setStyleSheet(styleSheet);
    }

    /* Methods ------------------------------------------------------------ */

    public OpenedDocument getOpenedDocument()
    {
	return openedDoc;
    }

    public Document getDocument()
    {
	return openedDoc.getDocument();
    }

    public StyleSheetInfo getStyleSheetInfo()
    {
	return styleSheetInfo;
    }

    public DocumentView getDocumentView()
    {
	return docView;
    }

    public DocumentPane getDocumentPane()
    {
	return (DocumentPane) docView.getPanel();
    }

    /**
     * Applies the tree view preferences to this document. Calling this method
     * has no effect if this document is displayed using a style-sheet.
     */
    public void applyTreeViewSettings()
    {
	// With a style sheet active the flags stay forced to true by resetTreeViewSettings, so
	// preferences are not applied.
	if (styleSheetInfo != null)
	    return;

	StyledViewFactory styledViewFactory = docView.getStyledViewFactory();

	setTreeViewSettings(styledViewFactory, app.getPreferences());
	// setTreeViewSettings only changes the settings object; applySettings makes the view use them.
	styledViewFactory.applySettings();
    }

    /**
     * Applies the default style to this document's styled view.
     */
    public void applyStyleDefaults()
    {
	StyledViewFactory styledViewFactory = docView.getStyledViewFactory();

	setStyleDefaults(styledViewFactory, app.getPreferences());
	// As with tree settings, the factory only picks up the new default style through this call.
	styledViewFactory.applyStyleDefaults();
    }

    /**
     * Reloads the style-sheet currently being applied to this document and used
     * by this document's styled view.
     *
     * @return true in case of success.
     */
    public boolean reloadStyleSheet()
    {
	// Returns false both when there is no style sheet and when loading fails; in the second case
	// the null sheet is installed.
	if (styleSheetInfo == null)
	    return false;

	StyledViewFactory styledViewFactory = docView.getStyledViewFactory();

	StyleSheet styleSheet = loadStyleSheet();

	setStyleSheet(styledViewFactory, styleSheet);

	return styleSheet != null;
    }

    /**
     * Makes this editor use a style-sheet or stop using a style-sheet and
     * display the document as a generic tree view.
     *
     * @param styleSheetInfo information about the style-sheet that must be used,
     * or null if no style-sheet must be used and the document must be displayed
     * as a generic tree view.
     *
     * @return true in case of success.
     */
    public boolean setStyleSheet(StyleSheetInfo styleSheetInfo)
    {
	// Stored first because loadStyleSheet and updateTitle both read the field.
	this.styleSheetInfo = styleSheetInfo;

	StyledViewFactory styledViewFactory = docView.getStyledViewFactory();
	boolean status;
	StyleSheet styleSheet;

	if (styleSheetInfo == null)
	{
	    // Install tree view settings.
	    setTreeViewSettings(styledViewFactory, app.getPreferences());

	    // Switching to the tree view cannot fail.
	    status = true;
	    styleSheet = null;
	}
	else
	{
	    // Force tree view settings to their default.
	    resetTreeViewSettings(styledViewFactory);

	    styleSheet = loadStyleSheet();
	    status = styleSheet != null;
	}

	setStyleSheet(styledViewFactory, styleSheet);

	// The title shows the style-sheet label, so it is rebuilt after the switch.
	updateTitle();

	return status;
    }

    public void setViewportWidthTracked(boolean enabled)
    {
	scrollPaneSupport.setViewportWidthTracked(enabled);
    }

    /* --------------------------------------------------------------------- */

    /**
     * Compares two Editor objects based on their creation date.
     *
     * @param o another Editor instance to compare.
     */
    public int compareTo(Object o)
    {
	// Null or a non-Editor argument throws ClassCastException; otherwise earlier-created editors
	// sort first, e.g. times 1000 and 2000 give -1.
	if (o == null || !(o instanceof Editor))
	    throw new ClassCastException();

	Editor other = (Editor) o;

	return creationDate < other.creationDate ?
	    -1 : (creationDate > other.creationDate ? 1 : 0);
    }
}
