package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.tagview.TagViewFactory;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.JScrollPaneSupport;
import com.obdelio.xmledit.view.TreeViewFactory;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.NewElementContentInfo;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A scroll pane that holds a StyledDocumentPane. The document of an
 * {@link OpenedDocument} is displayed in an Editor
 * by means of the {@link #open open} method.
 */
public class Editor extends JScrollPane
{
    /**
     * The app. Never a null ref.
     */
    protected App app;

    /**
     * The styled document view that displays/edits the opened document.
     * Never null.
     */
    protected StyledDocumentView docView;

    /**
     * For use in setViewportWidthTracked.
     */
    protected JScrollPaneSupport scrollPaneSupport;
    
    /**
     * The opened document whose document is displayed/edited.
     * Null shortly after the editor is created and after it has been 
     * disposed.
     */
    protected OpenedDocument openedDoc;

    /**
     * The currently stylesheet used to style the opened document.
     * Null if no stylesheet is used for styling/presenting the opened 
     * document.
     */
    protected StyleSheetInfo styleSheetInfo;

    /**
     * Colors and default font sizes etc. for use in the tree view.
     */
    protected static TreeViewSettings treeViewFontsAndColors = 
	new TreeViewSettings();

    /**
     * Creates and configures a new Editor. 
     *
     * <p>If the app has a "setLargerTextSizeAction" part, the created
     * Editor instance changes the document/text size when the mouse wheel
     * is rotated while pressing the <b>control</b> key (on Windows and
     * Linux) or the <b>command</b> key (on macOS), and scrolls the
     * document pane otherwise.</p>
     *
     * @param app the app
     */
    public Editor(App app)
    {
	this.app = app;

	StyledDocumentPane docPane = createStyledDocumentPane();
	// The returned support is kept only for setViewportWidthTracked.
	scrollPaneSupport = docPane.addToScrollPane(this);

	// Interactive document/text resizing.

        if (app.getPart("setLargerTextSizeAction") != null) {
	    // Installed only when the app has a "setLargerTextSizeAction" part.
	    docPane.addMouseWheelListener(new MouseWheelHandler(docPane));
        }
	
	// Never null after this point; every other method relies on it.
	docView = docPane.getStyledDocumentView();
    }

    /**
     * Creates and returns a StyledDocumentPane.
     *
     * @return The created StyledDocumentPane. Must not be null.
     */
    protected StyledDocumentPane createStyledDocumentPane()
    {
	// Runs from the constructor after app is set but before docView, so an override must not use
	// docView.
	return new StyledDocumentPane();
    }

    // Interactive document/text resizing............................

    /**
     * Listener responsible for making the document/text size larger
     * or smaller when the mouse wheel is rotated when pressing the 
     * <b>control</b> key (on Windows and Linux) or the <b>command</b> 
     * key (on macOS).
     */
    protected class MouseWheelHandler implements MouseWheelListener 
    {
	private StyledDocumentPane docPane;
	private int mod;

	public MouseWheelHandler(StyledDocumentPane docPane)
	{
	    this.docPane = docPane;
	    // Command key on macOS, Control elsewhere, chosen once per handler.
	    mod = SystemUtil.IS_MAC_OS ? InputEvent.META_MASK : 
		InputEvent.CTRL_MASK;
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
	    if ((e.getModifiers() & mod) != 0) {
		// Interactive document/text resizing.

		// Only UNIT_SCROLL changes the document/text size.

		if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL &&
		    e.getScrollAmount() > 0) {
		    // One point per event whatever the scroll amount; a zero or negative rotation (away
		    // from the user) enlarges, a positive one shrinks.
		    setTextSize((e.getWheelRotation() <= 0) ? 1 : -1, 1);
		}
	    } else {
		// A wheel listener on docPane receives the events the enclosing JScrollPane would
		// otherwise handle, so plain wheel motion must scroll here.
		scrollPane(e);
	    }
	}
    }

    // Called when the mouse wheel is rotated without pressing the
    // modifier key.
    protected void scrollPane(MouseWheelEvent e)
    {
	// The vertical bar is preferred; the horizontal one is used only when the vertical one is
	// hidden, and nothing happens when both are.
	JScrollBar sb = getVerticalScrollBar();
	if (sb == null || !sb.isVisible()) {
	    sb = getHorizontalScrollBar();
	    if (sb == null || !sb.isVisible()) {
		return;
	    }
	}
	
	// A zero rotation counts as forward.
	int dir = (e.getWheelRotation() < 0) ? -1 : 1;
	
	switch (e.getScrollType()) {
	case MouseWheelEvent.WHEEL_UNIT_SCROLL:
	    {
		int units = e.getScrollAmount();

		// One unit increment per wheel unit, asked of the bar at its current value; the loop stops
		// once the value stops moving, e.g. at the end of the range.
		for (int i = 0; i < units; ++i) {
		    int v = sb.getValue();
		    int delta;
		    if (dir > 0) {
			delta = sb.getUnitIncrement(dir);
		    } else {
			delta = -sb.getUnitIncrement(dir);
		    }
		    // int addition wraps: Integer.MAX_VALUE - 1 plus 5 gives a negative n, so the sum is
		    // replaced by the bar's maximum, or its minimum when going back.
		    int n = v+delta;
		    // check for overflow
		    if (delta > 0 && n < v) {
			n = sb.getMaximum();
		    } else if (delta < 0 && n > v) {
			n = sb.getMinimum();
		    }
		    if (v == n) {
			break;
		    }
		    sb.setValue(n);
		}
	    }
	    break;

	case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
	    {
		int v = sb.getValue();
		// A single block increment per event, whatever the scroll amount.
		int delta = dir * sb.getBlockIncrement(dir);
		int n = v+delta;
		// check for overflow
		if (delta > 0 && n < v) {
		    n = sb.getMaximum();
		} else if (delta < 0 && n > v) {
		    n = sb.getMinimum();
		}
		sb.setValue(n);
	    }
	    break;
	default:
	    break;
	}
    }

    // Document editing..............................................

    /**
     * Opens the document of the specified openedDoc in this Editor.
     *
     * @param openedDoc the opened document to open in this Editor.
     * Must not be a null ref.
     * @param styleSheetInfo the stylesheet used to style the opened 
     * document. Null if no stylesheet must be used.
     */
    public void open(OpenedDocument openedDoc, StyleSheetInfo styleSheetInfo)
    {
	// Both fields are set first: configureStyle reads styleSheetInfo and configureEditing reads
	// openedDoc.
	this.openedDoc = openedDoc;
	this.styleSheetInfo = styleSheetInfo;
	
	configureDocumentView();
	// The document reaches the view only after style and bindings are configured.
	docView.setDocument(openedDoc.getDocument());
    }

    /**
     * Returns a "user-friendly" label for this editor.
     *
     * @return The returned label.
     */
    public String getLabel()
    {
	// Gives "name : stylesheet label : configuration name"; a missing part leaves its slot empty,
	// e.g. "a.xml :  : ".
	StringBuilder buf = new StringBuilder();
	
	if (openedDoc == null) {
	    buf.append("(newly created or disposed Editor ");
	    // The identity hash tells apart editors that have no document.
	    buf.append(Integer.toHexString(System.identityHashCode(this)));
	    buf.append(')');
	} else {
	    buf.append(openedDoc.getName());

	    buf.append(" : ");
	    if (styleSheetInfo != null) {
		buf.append(styleSheetInfo.getLabel());
	    }

	    buf.append(" : ");
	    Configuration cfg = openedDoc.getConfiguration();
	    if (cfg != null) {
		buf.append(cfg.getName());
	    }
	}

	return buf.toString();
    }

    /**
     * Returns a "user-friendly" label for this editor.
     *
     * @return The returned label.
     */
    public String toString()
    {
	return getLabel();
    }

    protected void configureDocumentView()
    {	
	configureStyle();
	configureEditing();
    }

    protected void configureStyle()
    {
	Preferences prefs = app.getPreferences();
	StyledViewFactory factory = docView.getStyledViewFactory();

	// The default style is set before the stylesheet, which is applied last by setStyleSheet.
	setStyleDefaults(factory, prefs);

	// All editors share the one static treeViewFontsAndColors object.
	factory.getSettings().setFontsAndColors(treeViewFontsAndColors);

	StyleSheet styleSheet;

	if (styleSheetInfo == null) {
	    // Without a stylesheet the tree view takes its base size in ems from the preferences; with
	    // one, the size is derived from the styled base font size.
	    setTreeViewSettings(factory, prefs);

	    styleSheet = null;
	} else {
	    setStyledTreeViewSettings(factory, prefs);

	    // May return null after reporting the error; null is then applied as if no stylesheet were
	    // wanted, while styleSheetInfo stays set.
	    styleSheet = loadStyleSheet();
	}

	setStyleSheet(factory, styleSheet);
    }

    protected void configureEditing()
    {
	// App-wide bindings are installed first; configureBindings may then replace them with the
	// configuration's own.
	Binding[] bindings = app.getDefaultBindings();
	if (bindings != null) {
	    docView.setBindings(bindings);
	}

	// openedDoc must already be set, as open does.
	Configuration cfg = openedDoc.getConfiguration();
	if (cfg != null) {
	    configureEditing(cfg);
	    configureBindings(cfg);
	}
    }

    // Configuration process.........................................

    protected final static void setStyleDefaults(StyledViewFactory factory, 
						 Preferences prefs)
    {
	boolean defaultFontIsSerif = prefs.getBoolean("defaultFontIsSerif",
						      false);

	int size = prefs.getInt("styledViewBaseFontSize", 8, 24, 10);

	Color defaultBackground = prefs.getColor("defaultBackground", 
						 Color.white);
	Color defaultForeground = prefs.getColor("defaultForeground", 
						 Color.black);

	Style defaultStyle = new Style();

	defaultStyle.paddingLeft = 5;
	defaultStyle.paddingBottom = 5;
	defaultStyle.paddingRight = 5;
	defaultStyle.paddingTop = 5;

	defaultStyle.fontSpec = FontSpec.get(
	    defaultFontIsSerif ? "serif" : "sans-serif", 0, size);

	defaultStyle.backgroundColor = defaultBackground; 
	defaultStyle.color = defaultForeground; 
	    
	factory.setDefaultStyle(defaultStyle);

	// Tag display applies only to a TagViewFactory; other factories are left as they are.
	if (factory instanceof TagViewFactory) {
	    // Bit mask of the kinds of tags to be shown.
	    int showTags = 0;

	    if (prefs.getBoolean("showTags", false)) {
		showTags = 99;

		if (prefs.getBoolean("showTableTags", false)) {
		    // These bits are added only when tags are shown at all; with showTags off the mask
		    // stays 0.
		    showTags |= 0x1c; 
		}
	    }

	    ((TagViewFactory)factory).setShowTags(showTags);
	}
    }

    protected final static void setTreeViewSettings(TreeViewFactory factory, 
						    Preferences prefs)
    {
	TreeViewSettings settings = factory.getSettings();

	// Size in ems, turned into points by emToPt.
	double em = 
	    prefs.getDouble("treeViewBaseFontSize", 0.5, 2.0, 1.0); 
	
	settings.setBaseFontSize(TreeViewSettings.emToPt(em));
	// The background comes from the shared fonts-and-colors settings.
	settings.backgroundColor = treeViewFontsAndColors.backgroundColor;
	settings.showAttribute = prefs.getBoolean("treeViewShowAttribute", 
						  true);
	settings.showText = prefs.getBoolean("treeViewShowText", true);
	settings.showComment = prefs.getBoolean("treeViewShowComment", true);
	settings.showPI = prefs.getBoolean("treeViewShowPI", true);
    }

    protected final static void setStyledTreeViewSettings(TreeViewFactory factory, 
							  Preferences prefs)
    {
	TreeViewSettings settings = factory.getSettings();

	setStyledTreeViewBaseFontSize(settings, 
				      prefs.getInt("styledViewBaseFontSize", 
						   8, 24, 10));
	// With a stylesheet the tree view has no background of its own and always shows attributes,
	// text, comments and PIs, ignoring the tree-view preferences.
	settings.backgroundColor = null; 
	settings.showAttribute = true;
	settings.showText = true;
	settings.showComment = true;
	settings.showPI = true;
    }

    /**
     * Converts points (72 per inch) to pixels at the CSS resolution: with a resolution of 96, 10
     * pt gives rint(13.33) = 13.
     */
    private static void setStyledTreeViewBaseFontSize(TreeViewSettings settings,
						      int defaultFontSize)
    {
	// Scale by the CSS resolution used by the Style(s).

	settings.setBaseFontSize((int)Math.rint((defaultFontSize *
						 FontSpec.getCSSResolution()) /
						72.0));
    }

    // Configuration process: stylesheet..............................

    protected StyleSheet loadStyleSheet()
    {
	StyleSheetLoader.useDefaultBuiltInRules();
	
	StyleSheetLoader loader = new StyleSheetLoader();
	StyleSheet styleSheet = null;
	String reason = null;

	try {
	    // Inline content is parsed with url as its base; otherwise the stylesheet is read from
	    // url. styleSheetInfo must not be null.
	    if (styleSheetInfo.content == null) {
		styleSheet = loader.load(styleSheetInfo.url, 
					 null);
	    } else {
		styleSheet = loader.load(styleSheetInfo.content, 
					 styleSheetInfo.url, 
					 null);
	    }
	} catch (Exception e) {
	    // Any failure ends in a null stylesheet; its reason goes into the error alert below.
	    reason = ThrowableUtil.reason(e);
	}
        
	// Warnings are reported only for a stylesheet that loaded, each as url:line:column: message.
	if (styleSheet != null) {
	    StyleParser.Warning[] warnings = loader.getWarnings();
	    if (warnings.length > 0) {
		StringBuilder buf = new StringBuilder();
		for (int i=0; i < warnings.length; ++i) {
		    StyleParser.Warning warning = warnings[i];
		    buf.append(warning.url);
		    buf.append(':');
		    buf.append(warning.lineNumber);
		    buf.append(':');
		    buf.append(warning.columnNumber);
		    buf.append(": ");
		    buf.append(warning.message);
		    buf.append("\n\n");
		}

		Alert.showWarning(app.getHostComponent(),
		    Msg.msg("styleSheetHasErrors", 
			    URLUtil.toLabel(styleSheetInfo.url)),
		    buf.toString(), true, 10, 40);
	    }
	} else {
	    Alert.showError(app.getHostComponent(), 
		Msg.msg("cannotLoadStyleSheet", 
			URLUtil.toLabel(styleSheetInfo.url), reason));
	}

	return styleSheet;
    }

    protected void setStyleSheet(StyledViewFactory factory, 
				 StyleSheet styleSheet)
    {
	// Pending changes of the document in the view are committed before the stylesheet is swapped.
	SendDocumentEvent.commitChanges(
	    factory.getDocumentView().getDocument());
	
	factory.setStyleSheet(styleSheet);
    }

    // Configuration process: editing................................

    protected void configureEditing(Configuration cfg)
    {
	NewElementContentInfo newElementContentInfo = 
	    (NewElementContentInfo)cfg.get("newElementContent");
	// Without "newElementContent" both editors keep their current options.
	if (newElementContentInfo == null) {
	    return;
	}

	// The same options go to the element editor and the text editor.
	docView.getElementEditor().setCreateInstanceOptions(
	    newElementContentInfo.getCreateInstanceOptions());

	docView.getTextEditor().setCreateInstanceOptions(
	    newElementContentInfo.getCreateInstanceOptions());
    }

    protected void configureBindings(Configuration cfg)
    {
	BindingInfo bindingInfo = (BindingInfo)cfg.get("binding");
	if (bindingInfo == null) {
	    return;
	}

	ArrayList<BindingSpec> list = new ArrayList<BindingSpec>();
	for (BindingSpec b : bindingInfo.getBindingSpecs()) {
	    // Bindings that are menu accelerators are left to the menus; a spec with no user inputs is
	    // kept.
	    UserInput[] userInputs = b.getUserInputs();
	    // Skip the bindings which are menu accelerators.
	    if (userInputs == null || !app.isMenuAccelerator(userInputs)) {
		list.add(b);
	    }
	}

	// With no binding left, the current bindings stay as they are.
	if (list.size() > 0) {
	    BindingSpec[] bindingSpecs = new BindingSpec[list.size()];
	    list.toArray(bindingSpecs);

	    try {
		docView.replaceBindings(bindingSpecs);
	    } catch (IllegalArgumentException e) {
		// m is final so the anonymous Runnable can capture it; the alert is queued on the event
		// dispatch thread and shown after the current work.
		final String m = Msg.msg("configHasInvalidBindings",
					 cfg.getName(), 
					 ThrowableUtil.reason(e)); 
		// Show the warning later, on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    Alert.showWarning(app.getHostComponent(), m);
			}
		    });
	    }
	}
    }

    /**
     * Closes this Editor. Notifies the app that this editor is being
     * closed.
     *
     * @see com.obdelio.xmleditapp.kit.App#removeEditor
     */
    public void close()
    {
	app.removeEditor(this);
    }

    /**
     * Indicates that this Editor is no longer used and be ditched at
     * once.
     */
    public void dispose()
    {
	// Detaches the document but keeps docView; getDocument fails afterwards since openedDoc
	// becomes null.
	docView.setDocument(null);

	openedDoc = null;
	styleSheetInfo = null;
    }

    /**
     * Returns the app.
     *
     * @return The app.
     */
    public App getApp()
    { 
	return app;
    }

    /**
     * Returns the styled document view object that displays/edits the 
     * opened document.
     *
     * @return The styled document view object.
     */
    public StyledDocumentView getDocumentView()
    { 
	return docView;
    }

    /**
     * Returns the styled document pane object displaying the opened 
     * document.
     *
     * @return The styled document pane object.
     */
    public StyledDocumentPane getDocumentPane()
    { 
	// docView came from a StyledDocumentPane in the constructor.
	return (StyledDocumentPane)docView.getPanel();
    }

    /**
     * Returns the opened document whose document is displayed/edited.
     *
     * @return The returned OpenedDocument object.
     * Null shortly after the editor is created and after it has been 
     * disposed.
     */
    public OpenedDocument getOpenedDocument()
    { 
	return openedDoc; 
    }    

    /**
     * Returns the document displayed/edited.
     *
     * @return The returned Document.
     */
    public Document getDocument()
    { 
	// Needs an opened document: throws NullPointerException before open and after dispose.
	return openedDoc.getDocument(); 
    }

    /**
     * Returns the stylesheet used to style the opened document.
     *
     * @return The returned StyleSheetInfo object.
     * Null if no stylesheet is used for styling/presenting the opened 
     * document.
     */
    public StyleSheetInfo getStyleSheetInfo() 
    { 
	return styleSheetInfo; 
    }

    /**
     * Returns colors and default font sizes etc. for use in the tree view.
     *
     * @return The returned TreeViewSettings object.
     */
    public static TreeViewSettings getTreeViewFontsAndColors()
    {
	return treeViewFontsAndColors;
    } 
    
    // App-specific mouse_wheel/cmd_+/-.............................

    /**
     * Assuming that <code>direction</code> is either +1 or -1, changes
     * the text size. If <code>direction</code> is 0, resets the text 
     * size to its default value.
     *
     * @param direction either 0, +1 or -1
     * @param deltaSize the amount by which the text size must be 
     * increased or decreased. Ignored if <code>direction</code> is 0.
     * @return True if the text size was actually changed.
     */
    public boolean setTextSize(int direction, int deltaSize)
    {
	boolean changed;
	// The mode follows the factory's actual stylesheet, not styleSheetInfo, so after a failed load
	// the tree-view sizes apply.
	StyledViewFactory factory = docView.getStyledViewFactory();

	if (factory.getStyleSheet() == null) {
	    TreeViewSettings settings = factory.getSettings();
	    int size = settings.getBaseFontSize(); // In points

	    int newSize;
	    if (direction > 0) {
		newSize = size+deltaSize;
		// Tree view: points clamped to 8..72, e.g. 70 + 5 gives 72; a reset uses the em
		// preference.
		if (newSize > 72) {
		    newSize = 72;
		}
	    } else if (direction < 0) {
		newSize = size-deltaSize;
		if (newSize < 8) {
		    newSize = 8;
		}
	    } else {
		Preferences prefs = app.getPreferences();
		double emSize = 
		    prefs.getDouble("treeViewBaseFontSize", 0.5, 2.0, 1.0);
		newSize = TreeViewSettings.emToPt(emSize);
	    }

	    // When the clamped size equals the current one, e.g. already at 72, nothing is touched and
	    // false is returned.
	    changed = (newSize != size);
	    if (changed) {
		settings.setBaseFontSize(newSize);
		factory.applySettings();
	    }
	} else {
	    Style defaultStyle = factory.getDefaultStyle();
	    int size = defaultStyle.fontSpec.size;

	    int newSize;
	    if (direction > 0) {
		newSize = size+deltaSize;
		// Styled view: clamped to 8..24, the same numbers passed to prefs.getInt, e.g. 23 + 3
		// gives 24.
		if (newSize > 24) {
		    newSize = 24;
		}
	    } else if (direction < 0) {
		newSize = size-deltaSize;
		if (newSize < 8) {
		    newSize = 8;
		}
	    } else {
		Preferences prefs = app.getPreferences();
		newSize = prefs.getInt("styledViewBaseFontSize", 8, 24, 10);
	    }

	    changed = (newSize != size);
	    if (changed) {
		// The default style is copied rather than changed in place, and the styled tree view base
		// size is kept in step with it.
		Style newDefaultStyle = defaultStyle.copy();
		FontSpec fontSpec = defaultStyle.fontSpec;
		newDefaultStyle.fontSpec = 
		    FontSpec.get(fontSpec.family, fontSpec.style, newSize);
		factory.setDefaultStyle(newDefaultStyle);
		setStyledTreeViewBaseFontSize(factory.getSettings(), 
					      newSize);
		factory.applyStyleDefaults();
	    }
	}

	return changed;
    }

    /**
     * Reloads this Editor's stylesheet and applies it to the document 
     * view.
     *
     * @return True if the stylesheet was successfully reloaded.
     */
    public boolean reloadStyleSheet()
    {
	// Nothing to reload without a stylesheet.
	if (styleSheetInfo == null) {
	    return false;
	}

	StyledViewFactory factory = docView.getStyledViewFactory();
	// A failed load still applies a null stylesheet, and false is returned.
	StyleSheet styleSheet = loadStyleSheet();
        setStyleSheet(factory, styleSheet);

	return (styleSheet != null);
    }

    /**
     * Changes the stylesheet and applies it to the document view.
     *
     * @param styleSheetInfo specifies a new stylesheet for this Editor. 
     * Null if no stylesheet must be used.
     * @return True if the stylesheet was successfully loaded.
     */
    public boolean setStyleSheet(StyleSheetInfo styleSheetInfo)
    {
	// Set first, since loadStyleSheet reads the field.
	this.styleSheetInfo = styleSheetInfo;

	Preferences prefs = app.getPreferences();
	StyleSheet styleSheet;
	boolean loaded;

	StyledViewFactory factory = docView.getStyledViewFactory();

	if (styleSheetInfo == null) {
	    setTreeViewSettings(factory, prefs);
	    styleSheet = null;
	    // Choosing no stylesheet always counts as success.
	    loaded = true;
	} else {
	    setStyledTreeViewSettings(factory, prefs);
	    styleSheet = loadStyleSheet();
	    loaded = (styleSheet != null);
        }

	setStyleSheet(factory, styleSheet);
	return loaded;
    }

    /**
     * Applies style preferences after a configuration change.
     *
     * @param applyTreeViewChange if true, the tree view settings are not
     * reapplied when no stylesheet is used.
     * @param applyStyledViewChange if true, the styled tree view settings
     * are not reapplied when a stylesheet is used.
     * @param applyDocumentColorTypeChange if true, the tree view fonts and
     * colors are set again.
     */
    public void applyStylePreferences(boolean applyTreeViewChange,
				      boolean applyStyledViewChange,
				      boolean applyDocumentColorTypeChange)
    {
	Preferences prefs = app.getPreferences();
	StyledViewFactory factory = docView.getStyledViewFactory();
	// The default style is always refreshed; the other steps depend on the flags.
	setStyleDefaults(factory, prefs);

	if (applyDocumentColorTypeChange) {
	    factory.getSettings().setFontsAndColors(treeViewFontsAndColors);
	}
	    
	if (styleSheetInfo == null) {
	    // Settings are reset and reapplied only when the matching flag is false.
	    if (!applyTreeViewChange) {
		setTreeViewSettings(factory, prefs);
		factory.applySettings();
	    }
	} else {
	    if (!applyStyledViewChange) {
		setStyledTreeViewSettings(factory, prefs);
		factory.applyStyleDefaults();
	    }
	}
    }

    /**
     * Specifies whether the viewport width must be tracked by the
     * document pane.
     *
     * @param trackingFlag The specified value.
     * @see com.obdelio.xmledit.view.JScrollPaneSupport#setViewportWidthTracked
     */
    public void setViewportWidthTracked(boolean trackingFlag)
    {
	scrollPaneSupport.setViewportWidthTracked(trackingFlag);
    }
}
