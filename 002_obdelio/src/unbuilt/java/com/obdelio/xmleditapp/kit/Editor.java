/*
 * A scroll pane that hosts one StyledDocumentPane and shows a single opened document in it, either
 * styled by a loaded style sheet or as a plain tree view. The constructor builds the pane, adds
 * margin-click and optional wheel handling, and keeps the pane's view. open() then records the
 * document and style sheet info, runs configureStyle and configureEditing, and only after that
 * gives the document to the view. Later style changes go through setStyleSheet, reloadStyleSheet,
 * setTextSize and applyStylePreferences, which all work on the same styled view factory. The font
 * map and the tree view fonts and colors are static, so every Editor shares them.
 */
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
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.FontMap;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.JScrollPaneSupport;
import com.obdelio.xmledit.view.TreeViewFactory;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.cmd.select.MarginClickHandler;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.NewElementContentInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A panel for editing a single opened document.
 */
public class Editor extends JScrollPane 
{
    /**
     * Owner of this editor; it supplies preferences, default bindings, named parts, the dialog
     * parent, and removal on close.
     */
    protected App app;
    protected StyledDocumentView docView;
    /**
     * Returned by addToScrollPane in the constructor and used only by setViewportWidthTracked.
     */
    protected JScrollPaneSupport scrollPaneSupport;
    /**
     * Set by open() and cleared by dispose(); getLabel treats null here as a new or disposed
     * editor.
     */
    protected OpenedDocument openedDoc;
    /**
     * Null means no style sheet was asked for; configureStyle, setStyleSheet(StyleSheetInfo) and
     * applyStylePreferences branch on it to pick tree view or styled settings.
     */
    protected StyleSheetInfo styleSheetInfo;
    
    /** Width of the left margin of the document pane. Clicks in this 
        margin are handled by a MarginClickHandler. */
    private static final int BORDER_WIDTH = 10;
    
    /**
     * Static, so setStyleDefaults gives the same font map to the view factory of every Editor.
     */
    protected static FontMap fontMap = new FontMap();
    /**
     * Shared by all editors: configureStyle hands it to each view's settings, and
     * setTreeViewSettings copies its background color.
     */
    protected static TreeViewSettings treeViewFontsAndColors = 
	new TreeViewSettings();
    
    /**
     * Creates and set up an empty Editor.
     */
    public Editor(App app)
    {
	this.app = app;
	
	// The pane comes from an overridable factory method, so a subclass can supply its own pane
	// before it is placed in this scroll pane.
	StyledDocumentPane pane = createStyledDocumentPane();
	scrollPaneSupport = pane.addToScrollPane(this);
        
        // With the width fixed at 10, the handler is always added; the border it relies on is set
        // later, in setStyleSheet.
        if (BORDER_WIDTH > 0) {
            pane.addMouseListener(
                new MarginClickHandler(pane, BORDER_WIDTH));
        }
        
        // The wheel handler is installed only when the app has a part with this name; without it,
        // this constructor adds no wheel listener, so modifier-wheel resizing is not available.
        if (app.getPart("setLargerTextSizeAction") != null) {
            pane.addMouseWheelListener(new MouseWheelHandler(pane));
        }
        
	// The view is taken after the pane has been added to the scroll pane; every later method works
	// through this view and its styled view factory.
	docView = pane.getStyledDocumentView();
    }

    protected StyledDocumentPane createStyledDocumentPane()
    {
        // A style sheet is necessary for BORDER_WIDTH to have any effect.
        return new StyledDocumentPane();
    }
    
    /**
     * Added by the constructor to the document pane. It turns wheel events that have the modifier
     * into setTextSize calls and passes all other wheel events to scrollPane.
     */
    protected class MouseWheelHandler implements MouseWheelListener
    {
        private StyledDocumentPane docPane;
        private int mod;
        
        public MouseWheelHandler(StyledDocumentPane docPane)
        {
            this.docPane = docPane;
            // The modifier mask is chosen once per handler, from the platform.
            mod = SystemUtil.IS_MAC_OS ? 
                MouseWheelEvent.META_MASK : MouseWheelEvent.CTRL_MASK; 
        }
        
        @Override
        public void mouseWheelMoved(MouseWheelEvent event)
        {
            // With Ctrl (Meta on macOS) held, the wheel resizes text by one point per event
            // instead of scrolling; rotating away from the user (negative rotation) enlarges.
            if ((event.getModifiers() & mod) != 0) {
                // With the modifier held, block scrolls and non-positive scroll amounts are
                // dropped, so they neither resize nor scroll.
                if (event.getScrollType() != 
                        MouseWheelEvent.WHEEL_UNIT_SCROLL) { 
                    return;
                }
        
                if (event.getScrollAmount() <= 0) {
                    return;
                }
        
                // setTextSize clamps the size to 8 and 24, so turning the wheel further past a
                // limit changes nothing.
                setTextSize(event.getWheelRotation() <= 0 ? +1 : -1,
                    /*step=*/1);
            }
            else {
                scrollPane(event);
            }
        }
    }
    
    /**
     * Scrolls this pane by hand. It uses the vertical bar if it is visible, else the horizontal
     * bar, else does nothing. Unit scrolls repeat one unit step per scroll amount; block scrolls
     * take a single block step.
     */
    protected void scrollPane(MouseWheelEvent event)
    {
        JScrollBar scrollBar = getVerticalScrollBar();
        if (scrollBar == null || !scrollBar.isVisible()) {
            scrollBar = getHorizontalScrollBar();
            if (scrollBar == null || !scrollBar.isVisible()) {
                return;
            }
        }
        
        // Only the sign of the rotation is used; the number of steps comes from getScrollAmount.
        int direction = event.getWheelRotation() < 0 ? -1 : 1; 
        
        switch (event.getScrollType()) { 
        case MouseWheelEvent.WHEEL_UNIT_SCROLL:
            {
                int amount = event.getScrollAmount();
                // Example: scroll amount 3 with a unit increment of 16, starting from value 100,
                // sets 116, 132 and 148 in turn.
                for (int i = 0; i < amount; ++i) {
                    int old = scrollBar.getValue();
                    int inc;

                    if (direction > 0) {
                        inc = scrollBar.getUnitIncrement(direction); 
                    }
                    else {
                        // The increment is negated so that the value moves toward the minimum.
                        inc = -scrollBar.getUnitIncrement(direction); 
                    }
                    
                    int next = old + inc; 

                    // If int addition wraps around, next lands on the wrong side of old; it is
                    // then clamped to the bar's maximum or minimum instead.
                    if (inc > 0 && next < old) { 
                        next = scrollBar.getMaximum();
                    }
                    else if (inc < 0 && next > old) { 
                        next = scrollBar.getMinimum();
                    }

                    // No movement (a zero increment, or a value already pinned at an end) ends the
                    // loop at once, skipping the remaining steps.
                    if (old == next) { 
                        return; 
                    }

                    scrollBar.setValue(next);
                }
            }
            break;

        case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
            {
                int old = scrollBar.getValue();
                // The block step is the direction times the block increment, with the same
                // wrap-around clamp as unit scrolling.
                int inc = direction * scrollBar.getBlockIncrement(direction); 

                int next = old + inc; 

                if (inc > 0 && next < old) { 
                    next = scrollBar.getMaximum();
                }
                else if (inc < 0 && next > old) { 
                    next = scrollBar.getMinimum();
                } 
                
                scrollBar.setValue(next);
            }
            break;
        }
    }
    
    /**
     * Opens specified document for editing.
     */
    public void open(OpenedDocument openedDoc, StyleSheetInfo styleSheetInfo)
    {
	// Both fields must be set before configureDocumentView, because configureStyle reads
	// styleSheetInfo and configureEditing reads the configuration of openedDoc.
	this.openedDoc = openedDoc;
	this.styleSheetInfo = styleSheetInfo;
	
	configureDocumentView();
	// The document reaches the view last, after the style sheet and bindings are in place.
	docView.setDocument(openedDoc.getDocument());
    }
    
    /**
     * Gets a string which can be used to identify this Editor.
     * @return a string which can be used to identify this Editor.
     */
    public String getLabel()
    {
        // Example: a document named a.xml with style sheet label S and configuration C gives
        // "a.xml : S : C". A missing style sheet or configuration leaves its slot empty but keeps
        // both separators.
        StringBuilder buf = new StringBuilder();
        
        if (openedDoc == null) {
            // Newly created or disposed Editor.
            buf.append("(newly created or disposed Editor ");
            // The identity hash tells several unopened or disposed editors apart.
            buf.append(Integer.toHexString(System.identityHashCode(this)));
            buf.append(')');
        }
        else {
            buf.append(openedDoc.getName());
            buf.append(" : ");
            if (styleSheetInfo != null) {
                buf.append(styleSheetInfo.getLabel());
            }
            buf.append(" : ");
            Configuration config = openedDoc.getConfiguration();
            if (config != null) {
                buf.append(config.getName());
            }
        }
        
        return buf.toString();
    }

    @Override
    public String toString()
    {
        return getLabel();
    }

    /**
     * Override to create the view and style sheet you want and apply
     * proper StyledGadget bindings.
     */
    protected void configureDocumentView()
    {
	configureStyle();
	configureEditing();
    }
    
    /**
     * Applies style-related preferences.
     */
    protected void configureStyle()
    {
        Preferences prefs = app.getPreferences();
	StyledViewFactory viewFactory = docView.getStyledViewFactory();
	
        // Defaults are set before the branch, so the default style exists whether or not a style
        // sheet loads.
        setStyleDefaults(viewFactory, prefs);

	TreeViewSettings settings = viewFactory.getSettings();
	settings.setFontsAndColors(treeViewFontsAndColors);
		
	StyleSheet styleSheet;
		
	// Without style sheet info, the tree view uses its own preferences. Otherwise the styled
	// settings are applied before loading, and a failed load yields null, which setStyleSheet
	// treats like no style sheet.
	if (styleSheetInfo == null) {
	    setTreeViewSettings(viewFactory, prefs);
	    styleSheet = null;
	}
	else {
	    setStyledTreeViewSettings(viewFactory, prefs);
	    styleSheet = loadStyleSheet();
	}
	
	setStyleSheet(viewFactory, styleSheet);
    }
    
    /**
     * Override to change StyledGadget bindings. For new element content 
     * and binding specifications defined by a configuration use 
     * {@link #configureEditing(Configuration)} and 
     * {@link #configureBindings(Configuration)}
     */
    protected void configureEditing()
    {
        // App default bindings go in first; the bindings of a configuration, if any, then replace
        // them in configureBindings.
        Binding[] defaultBindings = app.getDefaultBindings();
        if (defaultBindings != null) {
            docView.setBindings(defaultBindings);
        }
        
	// Requires openedDoc to be set, as open() does before calling this.
	Configuration config = openedDoc.getConfiguration();
	if (config != null) {
	    configureEditing(config);
	    configureBindings(config);
	}
    }

    /**
     * Builds the default style from preferences: padding of 5 on each side, a plain serif or
     * sans-serif font at the preferred size (12 if unset), and the preferred background and
     * foreground colors (white and black if unset).
     */
    protected static final void setStyleDefaults(StyledViewFactory viewFactory,
        Preferences prefs)
    {
        viewFactory.setFontMap(fontMap);
        
        final boolean serif = prefs.getBoolean("defaultFontIsSerif", false);
        final int size = prefs.getInt("defaultFontSize", 8, 24, 12);
        final Color bg = prefs.getColor("defaultBackground", Color.white);
        final Color fg = prefs.getColor("defaultForeground", Color.black);
        
        Style defaultStyle = new Style();
        defaultStyle.paddingLeft = 5;
        defaultStyle.paddingBottom = 5;
        defaultStyle.paddingRight = 5;
        defaultStyle.paddingTop = 5;
        defaultStyle.font = viewFactory.getFont(
            serif ? "serif" : "sans-serif", 
            Font.PLAIN, size);
        defaultStyle.backgroundColor = bg;
        defaultStyle.color = fg;
        
        viewFactory.setDefaultStyle(defaultStyle);
    }
    
    /**
     * Tree view without a style sheet: the base font size and which node kinds are shown come from
     * the tree view preferences, with each node kind shown by default. The background comes from
     * the shared static settings, not from preferences.
     */
    protected static final void setTreeViewSettings(TreeViewFactory viewFactory,
        Preferences prefs)
    {
        TreeViewSettings settings = viewFactory.getSettings();
        
        settings.setBaseFontSize(prefs.getInt("treeViewFontSize", 8, 24, 12));
            
        settings.backgroundColor = treeViewFontsAndColors.backgroundColor;
        settings.showAttribute = prefs.getBoolean("treeViewShowAttribute", true);
        settings.showText = prefs.getBoolean("treeViewShowText", true);
        settings.showComment = prefs.getBoolean("treeViewShowComment", true);
        settings.showPI = prefs.getBoolean("treeViewShowPI", true);
    }
    
    /**
     * With a style sheet, the tree view preferences are ignored: every node kind is shown, no
     * background color is set, and the base size follows the default font size preference.
     */
    protected static final void setStyledTreeViewSettings(TreeViewFactory viewFactory,
        Preferences prefs)
    {
        TreeViewSettings settings = viewFactory.getSettings();
        
        // Just use what's globally defined by setStyleDefaults().
        settings.setBaseFontSize(prefs.getInt("defaultFontSize", 8, 24, 12));
            
        settings.backgroundColor = null;
        settings.showAttribute = true;
        settings.showText = true;
        settings.showComment = true;
        settings.showPI = true;
    }
    
    /**
     * Loads the sheet described by styleSheetInfo, which must be non-null. On failure it shows an
     * error and returns null. A sheet that loads with warnings is still returned, after a warning
     * dialog lists them.
     */
    protected StyleSheet loadStyleSheet()
    {
	StyleSheetLoader.useDefaultBuiltInRules();
        
	StyleSheetLoader loader = new StyleSheetLoader();
	StyleSheet styleSheet = null;
        String cause = null;
        
	try {
	    // Without inline content, the sheet is read from its URL; with content, the text is parsed
	    // and the URL is passed alongside it.
	    if (styleSheetInfo.content == null) {
		styleSheet = loader.load(styleSheetInfo.url, null);
	    }
	    else {
		styleSheet = loader.load(
		    styleSheetInfo.content, styleSheetInfo.url, null);
	    }
        }
	catch (Exception e) {
	    // Only the reason is kept; styleSheet stays null, which triggers the error dialog below.
	    cause = ThrowableUtil.reason(e);
	}
	
	// Here cause is null when no exception was thrown.
	if (styleSheet == null) {
	    Alert.showError(app.getDialogParent(),
		Msg.msg("cannotLoadStyleSheet", 
		URLUtil.toLabel(styleSheetInfo.url), cause));
	}
	else {
	    StyleSheetLoader.Warning[] warnings = loader.getWarnings();
	    
	    if (warnings.length > 0) {
		StringBuilder buffer = new StringBuilder();
				
		for (int i = 0; i < warnings.length; ++i) {
		    StyleSheetLoader.Warning warn = warnings[i];
		    // Each warning becomes "url:line:column: message" followed by a blank line, for
		    // example "style.css:12:5: message".
		    buffer.append(warn.url);
		    buffer.append(':');
		    buffer.append(warn.lineNumber);
		    buffer.append(':');
		    buffer.append(warn.columnNumber);
		    buffer.append(": ");
		    buffer.append(warn.message);
		    buffer.append("\n\n");
		}
		
		Alert.showWarning(app.getDialogParent(),
		    Msg.msg("styleSheetHasErrors", 
			URLUtil.toLabel(styleSheetInfo.url)),
                    buffer.toString(), true, 10, 40);
	    }
	}
	
	return styleSheet;
    }
    
    /**
     * Switches the rendering to styleSheet, where null means the plain tree view. The left margin
     * border of BORDER_WIDTH, the area MarginClickHandler reacts to, is set only for a non-null
     * sheet with the setInteractiveMargin preference on (off by default).
     */
    protected void setStyleSheet(StyledViewFactory viewFactory, 
        StyleSheet styleSheet)
    {
        DocumentPane docPane = getDocumentPane();
        
        if (styleSheet == null || 
                !app.getPreferences().getBoolean("setInteractiveMargin", false)) {
            // The border checks leave an existing border in place instead of replacing it on every
            // call.
            if (docPane.getBorder() != null) {
                docPane.setBorder(null);
            }
        }
        else if (BORDER_WIDTH > 0) {
            if (docPane.getBorder() == null) {
                docPane.setBorder(BorderFactory.createEmptyBorder(
                    0, BORDER_WIDTH, 0, 0));
            }
        }
        
        DocumentView docView = viewFactory.getDocumentView();
        // This runs before the factory receives the new sheet, so it acts on the document as
        // rendered with the old one.
        SendDocumentEvent.commitChanges(docView.getDocument());
        
	viewFactory.setStyleSheet(styleSheet);
    }
    
    /**
     * If config contains new element content info, configure
     * the element and text editor of the document view so that they
     * use the create instance options defined by this info.
     */
    protected void configureEditing(Configuration config)
    {
	// The configuration entry is cast, so a value of another type under this key throws
	// ClassCastException.
	NewElementContentInfo newElementContent =
	    (NewElementContentInfo) config.get("newElementContent");
	if (newElementContent == null) {
	    return;
	}
	
	// The element editor and the text editor get the same create-instance options.
	docView.getElementEditor().setCreateInstanceOptions(
	    newElementContent.getCreateInstanceOptions());
	
	docView.getTextEditor().setCreateInstanceOptions(
	    newElementContent.getCreateInstanceOptions());
    }
    
    /**
     * If config contains binding info, replace the bindings of the
     * document view with the bindings defined by this info, skipping
     * those which are menu accelerators.
     */
    protected void configureBindings(Configuration config)
    {
	// The same cast applies: a non-BindingInfo value under this key throws ClassCastException.
	BindingInfo bindingInfo = (BindingInfo) config.get("binding");
	if (bindingInfo == null) {
	    return;
	}
	
	ArrayList<BindingSpec> specs = new ArrayList<BindingSpec>();
	BindingSpec[] origSpecs = bindingInfo.getBindingSpecs();
	
	for (int i = 0; i < origSpecs.length; ++i) {
	    BindingSpec spec = origSpecs[i];
	    UserInput[] inputs = spec.getUserInputs();
	    
	    // Specs whose user inputs are menu accelerators of the app are dropped; specs with null
	    // inputs are kept.
	    if (inputs != null && app.isMenuAccelerator(inputs)) {
		continue;
	    }
	    
	    specs.add(spec);
	}
	
	int n = specs.size();
	// If every spec was dropped, the view keeps its current bindings, such as the app defaults set
	// in configureEditing().
	if (n <= 0) {
	    return;
	}
	
	BindingSpec[] newSpecs = new BindingSpec[n];
	specs.toArray(newSpecs);
	
	try {
	    docView.replaceBindings(newSpecs);
	}
	catch (IllegalArgumentException e) {
	    final String msg = Msg.msg("configHasInvalidBindings",
		config.getName(), ThrowableUtil.reason(e));
	    
	    // The message text is built first, and the warning itself is queued with invokeLater
	    // rather than shown during configuration.
	    SwingUtilities.invokeLater(new Runnable()
		{
		    @Override
		    public void run() {
			Alert.showWarning(app.getDialogParent(), msg);
		    }
		});
	}
    }
   
    /**
     * Closes this editor. That is, calls back to App to get this 
     * editor's removed.
     * @see App#removeEditor
     */
    public void close()
    {
        // Removal is left to App.removeEditor; this method does no cleanup itself.
        app.removeEditor(this);
    }
    
    /**
     * Closes this editor panel and frees allocated resources.
     */
    public void dispose()
    {
        // After this, openedDoc is null, so getLabel reports a disposed editor and getDocument can
        // no longer be used.
        docView.setDocument(null);
        
        openedDoc = null;
        styleSheetInfo = null;
    }
        
    public App getApp()
    {
	return app;
    }
    
    public DocumentView getDocumentView()
    {
	return docView;
    }
    
    public DocumentPane getDocumentPane()
    {
	return (DocumentPane) docView.getPanel();
    }
    
    public OpenedDocument getOpenedDocument()
    {
	return openedDoc;
    }
    
    public Document getDocument()
    {
	// Requires an opened, not yet disposed editor, since openedDoc is used without a null check.
	return openedDoc.getDocument();
    }
    
    public StyleSheetInfo getStyleSheetInfo()
    {
	return styleSheetInfo;
    }
    
    public static FontMap getFontMap()
    {
	return fontMap;
    }
    
    /**
     * Gets the TreeViewSettings defining tree view fonts and colors.
     */
    public static TreeViewSettings getTreeViewFontsAndColors()
    {
        return treeViewFontsAndColors;
    }
    
    /**
     * Makes the text larger (positive first argument), smaller (negative)
     * or resets it to the preferred size (zero). Returns true if the
     * size has changed.
     */
    public boolean setTextSize(int moreLess_onlySize0, int step)
    {
        boolean changed = false;
        
        StyledViewFactory viewFactory = docView.getStyledViewFactory();
        
	// The branch follows the sheet actually held by the factory, not styleSheetInfo, so after a
	// failed load it is the tree view size that changes.
	if (viewFactory.getStyleSheet() == null) {
            TreeViewSettings settings = viewFactory.getSettings();
            
            final int oldSize = settings.getBaseFontSize();
            int newSize;
            
            // Example: with step 1, size 23 grows to 24; at 24 it stays 24, changed is false, and
            // nothing is reapplied. Shrinking stops at 8 in the same way.
            if (moreLess_onlySize0 > 0) {
                newSize = oldSize + step;
                if (newSize > 24) {
                    newSize = 24;
                }
            }
            else if (moreLess_onlySize0 < 0) {
                newSize = oldSize - step;
                if (newSize < 8) {
                    newSize = 8;
                }
            }
            else {
                // Zero resets the size to the tree view font size preference.
                newSize = app.getPreferences().getInt("treeViewFontSize", 
                    8, 24, 12);
            }
            
            changed = (newSize != oldSize);
            if (changed) {
                settings.setBaseFontSize(newSize);
                // applySettings makes the new base size take effect in the view.
                viewFactory.applySettings();
            }
	}
	else {
	    Style defaultStyle = viewFactory.getDefaultStyle();
            
            final int oldSize = defaultStyle.font.getSize();
            int newSize;
            
	    if (moreLess_onlySize0 > 0) {
                newSize = oldSize + step;
                if (newSize > 24) {
                    newSize = 24;
                }
            }
            else if (moreLess_onlySize0 < 0) {
                newSize = oldSize - step;
                if (newSize < 8) {
                    newSize = 8;
                } 
            }
            else {
                // Zero resets the size to the default font size preference.
                newSize = app.getPreferences().getInt("defaultFontSize", 
                    8, 24, 12);
            }

            changed = (newSize != oldSize);
            if (changed) {
                // The factory's default style is copied rather than changed in place; the font
                // family and style are kept and only the size changes.
                defaultStyle = defaultStyle.copy();

                Font defaultFont = defaultStyle.font;
                defaultStyle.font = viewFactory.getFont(
                    defaultFont.getFamily(), defaultFont.getStyle(), 
                    newSize); 

                viewFactory.setDefaultStyle(defaultStyle);
                
                // The tree view base size is kept equal to the default font size, as
                // setStyledTreeViewSettings also does.
                viewFactory.getSettings().setBaseFontSize(newSize);
                viewFactory.applyStyleDefaults();
            }  
	}
        
        return changed;
    }
    
    /**
     * Reloads the current style sheet, if any. Returns true if it
     * could be loaded.
     */
    public boolean reloadStyleSheet()
    {
	// Without style sheet info there is nothing to reload, and the view is left unchanged.
	if (styleSheetInfo == null) {
	    return false;
	}
	
        boolean success = true;
        StyledViewFactory viewFactory = docView.getStyledViewFactory();
        
	StyleSheet styleSheet = loadStyleSheet();
	// On failure the view switches to no style sheet, while styleSheetInfo and the styled tree
	// view settings stay as they were.
	if (styleSheet == null) {
	    success = false;
	}
        
	setStyleSheet(viewFactory, styleSheet);
        
        return success;
    }
    
    /**
     * Changes the style sheet used to render the document.
     */
    public boolean setStyleSheet(StyleSheetInfo styleSheetInfo)
    {
        boolean success = true;
        
	// The new info is stored even if its sheet then fails to load.
	this.styleSheetInfo = styleSheetInfo;
	
	Preferences prefs = app.getPreferences();
	StyledViewFactory viewFactory = docView.getStyledViewFactory();
		
	StyleSheet styleSheet; 
	// Same branch as in configureStyle, but the default style is not reset. The method returns
	// false only when a sheet was requested and could not be loaded.
	if (styleSheetInfo == null) {
	    setTreeViewSettings(viewFactory, prefs);
	    styleSheet = null;
	}
	else {
	    setStyledTreeViewSettings(viewFactory, prefs);
	    styleSheet = loadStyleSheet();
		
	    if (styleSheet == null) {
		success = false;
	    }
	}
	    
	setStyleSheet(viewFactory, styleSheet);
        
        return success;
    }
    
    /**
     * Reapplies style-related preferences.
     */
    public void applyStylePreferences(
        boolean treeViewSettings, boolean defaultStyleSheet, boolean outline)
    {
	Preferences prefs = app.getPreferences();
	StyledViewFactory viewFactory = docView.getStyledViewFactory();
        
        // The default style is always rebuilt from preferences; the shared fonts and colors are
        // handed to the view again only when outline is true.
        setStyleDefaults(viewFactory, prefs);
        if (outline) {
            viewFactory.getSettings().setFontsAndColors(treeViewFontsAndColors);
        }
        
	// Tree view settings are reapplied when treeViewSettings is false and no info is set. Styled
	// settings and style defaults are reapplied when defaultStyleSheet is false and info is set.
	// The branch follows styleSheetInfo, not the loaded sheet.
	if (styleSheetInfo == null) {
            if (!treeViewSettings) {
                setTreeViewSettings(viewFactory, prefs);
                viewFactory.applySettings();
            }
	}
	else {
            if (!defaultStyleSheet) {
                setStyledTreeViewSettings(viewFactory, prefs);
                viewFactory.applyStyleDefaults();
            }
	}
    }
    
    /**
     * Specifies what the JScrollPane (this) whose viewport contains
     * our StyledDocumentPane should do when the width of the 
     * StyledDocumentPane should change.
     */
    public void setViewportWidthTracked(boolean track)
    {
        // Delegates to the support object returned when the pane was added to this scroll pane.
        scrollPaneSupport.setViewportWidthTracked(track);
    }
}
