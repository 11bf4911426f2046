/*
 * A scroll pane that holds one styled document view and sets it up for a single opened document.
 * open stores the document and optional style sheet info. It then configures styling (default
 * style, shared fonts and colors, tree view or styled settings, style sheet), then editing
 * (default bindings, new-element options, configured bindings). Only after that does it attach the
 * document. With no style sheet the view is a plain tree view driven by tree view preferences;
 * with one, it is driven by the default style. A wheel handler adds Ctrl or Meta wheel text zoom
 * and otherwise performs scrolling itself. dispose detaches the document and clears the
 * per-document state.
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
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This Swing component displays a StyledDocumentPane (by way of a JScrollPane).
 */
@SuppressWarnings("serial")
public class Editor extends JScrollPane {
    /**
     * docView is set by the constructor. openedDoc and styleSheetInfo are set by open and cleared
     * by dispose; a null styleSheetInfo selects the plain tree view.
     */
    protected App app;
    protected StyledDocumentView docView;
    protected JScrollPaneSupport scrollPaneSupport;
    protected OpenedDocument openedDoc;
    protected StyleSheetInfo styleSheetInfo;

    // Font and color settings shared by all Editors.

    protected static FontMap fontMap = new FontMap();
    /**
     * Shared by every Editor through setFontsAndColors, so a change here reaches each editor once
     * it is applied to that editor's settings.
     */
    protected static TreeViewSettings treeViewFontsAndColors =
        new TreeViewSettings();

    /**
     * The zoom wheel handler is installed only when the app has a part named
     * setLargerTextSizeAction. docView is taken from the pane after the pane is put into this
     * scroll pane.
     */
    public Editor(App app) {
        this.app = app;

        StyledDocumentPane pane = createStyledDocumentPane();

        scrollPaneSupport = pane.addToScrollPane(this);

        if (app.getPart("setLargerTextSizeAction") != null) {
            pane.addMouseWheelListener(new MouseWheelHandler(pane));
        }

        docView = pane.getStyledDocumentView();
    }

    /** Creates the StyledDocumentPane. */
    protected StyledDocumentPane createStyledDocumentPane() {
        return new StyledDocumentPane();
    }

    /**
     * Swing delivers a wheel event to the deepest component with a wheel listener, so once this
     * listener is on the pane, the scroll pane no longer scrolls by itself. That is why unmodified
     * events are passed to scrollPane.
     */
    protected class MouseWheelHandler implements MouseWheelListener {
        private StyledDocumentPane docPane;
        // Modifier which turns wheel scrolling into text resizing:
        // Meta on Mac OS, Ctrl elsewhere.
        private int mod;

        public MouseWheelHandler(StyledDocumentPane docPane) {
            this.docPane = docPane;
            mod = (SystemUtil.IS_MAC_OS ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent event) {
            // A rotation of zero or less enlarges; for example, -1 calls setTextSize(+1, 1),
            // adding one point up to the 24-point limit.
            if (((event.getModifiers() & mod) != 0)) {
                if ((event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) && (event.getScrollAmount() > 0)) {
                    // Larger/smaller text size.
                    Editor.this.setTextSize(event.getWheelRotation() <= 0 ? +1 : -1, 1);
                }
            } else {
                // Really scroll the view.
                Editor.this.scrollPane(event);
            }
        }
    }

    /**
     * Falls back to the horizontal bar when the vertical one is absent or hidden, and does nothing
     * when neither shows. unit carries the scroll direction as -1 or +1.
     */
    protected void scrollPane(MouseWheelEvent event) {
        JScrollBar vbar = getVerticalScrollBar();

        if ((vbar == null) || !vbar.isVisible()) {
            // Try horizontal scrollbar.
            vbar = getHorizontalScrollBar();

            if ((vbar == null) || !vbar.isVisible()) {
                return;
            }
        }

        int unit = event.getWheelRotation() < 0 ? -1 : 1;

        switch (event.getScrollType()) {
        case MouseWheelEvent.WHEEL_UNIT_SCROLL: {
            // Steps one unit increment per notch; for example, 3 notches with a 16-pixel increment
            // move 48 pixels. A step that would leave the value unchanged, as with a zero
            // increment, ends the loop.
            int units = event.getScrollAmount(); // Positive value.

            for (int i = 0; i < units; ++i) {
                int value = vbar.getValue();
                int increment;

                if (unit > 0) {
                    increment = vbar.getUnitIncrement(unit);
                } else {
                    increment = -vbar.getUnitIncrement(unit);
                }

                int newValue = value + increment;

                // If adding the increment wraps around the int range, the result is clamped to the
                // bar's maximum or minimum instead of jumping to the opposite end.
                if ((increment > 0) && (newValue < value)) {
                    newValue = vbar.getMaximum();
                } else if ((increment < 0) && (newValue > value)) {
                    newValue = vbar.getMinimum();
                }

                if (value == newValue) {
                    break;
                } else {
                    vbar.setValue(newValue);
                }
            }

            break;
        }

        case MouseWheelEvent.WHEEL_BLOCK_SCROLL: {
            int value = vbar.getValue();
            // Multiplying by unit gives the block increment the same sign as the direction,
            // matching the negation used in the unit case.
            int increment = vbar.getBlockIncrement(unit) * unit;
            int newValue = value + increment;

            if ((increment > 0) && (newValue < value)) {
                newValue = vbar.getMaximum();
            } else if ((increment < 0) && (newValue > value)) {
                newValue = vbar.getMinimum();
            }

            vbar.setValue(newValue);
            break;
        }
        }
    }

    /**
     * Starts editing a document to which this Editor is to be attached.
     */
    public void open(OpenedDocument openedDoc, StyleSheetInfo styleSheetInfo) {
        this.openedDoc = openedDoc;
        this.styleSheetInfo = styleSheetInfo; // May be null.

        configureDocumentView();

        docView.setDocument(openedDoc.getDocument());
    }

    /** Returns a label suitable for use into User Interface. */
    public String getLabel() {
        StringBuilder buf = new StringBuilder();

        if (openedDoc == null) {
            buf.append("(newly created or disposed Editor ");
            buf.append(Integer.toHexString(System.identityHashCode(this)));
            buf.append(')');
        } else {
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
    public String toString() {
        return getLabel();
    }

    /** Configures this Editor's DocumentView. */
    protected void configureDocumentView() {
        configureStyle();
        configureEditing();
    }

    /**
     * Order matters: the default style and the shared fonts and colors come first, then tree view
     * or styled settings depending on styleSheetInfo, then the style sheet. A failed load yields
     * null, which is applied as no style sheet.
     */
    protected void configureStyle() {
        Preferences prefs = app.getPreferences();
        StyledViewFactory factory = docView.getStyledViewFactory();

        setStyleDefaults(factory, prefs);
        factory.getSettings().setFontsAndColors(treeViewFontsAndColors);

        StyleSheet styleSheet;

        if (styleSheetInfo == null) {
            setTreeViewSettings(factory, prefs);
            styleSheet = null;
        } else {
            setStyledTreeViewSettings(factory, prefs);
            styleSheet = loadStyleSheet();
        }

        setStyleSheet(factory, styleSheet);
    }

    /**
     * Default bindings are set first so that bindings from a configuration replace them. Without a
     * configuration, only the defaults apply.
     */
    protected void configureEditing() {
        // Configure bindings first.

        Binding[] defaultBindings = app.getDefaultBindings();

        if (defaultBindings != null) {
            docView.setBindings(defaultBindings);
        }

        // Configuration:

        Configuration config = openedDoc.getConfiguration();

        if (config == null) {
            // No configuration associated with the opened document.
            return;
        }

        // Configure editor.

        configureEditing(config);

        // Configure bindings.

        configureBindings(config);
    }

    /**
     * Static so it can be reused without an editor. Every factory gets the shared font map and a
     * default style with 5-pixel padding and a serif or sans-serif font. The table tag setting
     * counts only when showTags is on.
     */
    protected static final void setStyleDefaults(
        StyledViewFactory factory, Preferences prefs) {
        // Font map:

        factory.setFontMap(fontMap);

        // Default style:

        boolean serif = prefs.getBoolean("defaultFontIsSerif", false);
        int fontSize = prefs.getInt("defaultFontSize", 8, 24, 12);

        Color bgColor = prefs.getColor("defaultBackground", Color.white);
        Color fgColor = prefs.getColor("defaultForeground", Color.black);

        Style defaut = new Style();
        defaut.paddingLeft = 5;
        defaut.paddingBottom = 5;
        defaut.paddingRight = 5;
        defaut.paddingTop = 5;
        defaut.font = factory.getFont(serif ? "serif" : "sans-serif", 0, fontSize);
        defaut.backgroundColor = bgColor;
        defaut.color = fgColor;

        factory.setDefaultStyle(defaut);

        // Other useful settings:

        if (factory instanceof TagViewFactory) {
            int showTags = 0;

            if (prefs.getBoolean("showTags", false)) {
                showTags = 99;

                if (prefs.getBoolean("showTableTags", false)) {
                    // Also show table tags.
                    showTags |= 0x1c;
                }
            }

            ((TagViewFactory) factory).setShowTags(showTags);
        }
    }

    /**
     * Used without a style sheet. The size and the visibility flags come from the tree view
     * preferences, and the background follows the shared fonts and colors.
     */
    protected static final void setTreeViewSettings(
        TreeViewFactory factory, Preferences prefs) {
        TreeViewSettings settings = factory.getSettings();

        settings.setBaseFontSize(prefs.getInt("treeViewFontSize", 8, 24, 12));
        settings.backgroundColor =
            treeViewFontsAndColors.backgroundColor;

        settings.showAttribute = prefs.getBoolean("treeViewShowAttribute", true);
        settings.showText = prefs.getBoolean("treeViewShowText", true);
        settings.showComment = prefs.getBoolean("treeViewShowComment", true);
        settings.showPI = prefs.getBoolean("treeViewShowPI", true);
    }

    /**
     * Used with a style sheet. The base size follows defaultFontSize, the background is null, and
     * every node kind is shown regardless of tree view preferences.
     */
    protected static final void setStyledTreeViewSettings(
        TreeViewFactory factory, Preferences prefs) {
        TreeViewSettings settings = factory.getSettings();

        settings.setBaseFontSize(prefs.getInt("defaultFontSize", 8, 24, 12));
        settings.backgroundColor = null;
        settings.showAttribute = true;
        settings.showText = true;
        settings.showComment = true;
        settings.showPI = true;
    }

    /**
     * Loads inline content when styleSheetInfo has it, otherwise the URL. A null result shows an
     * error alert; errmsg stays null if the loader returned null without throwing. Warnings are
     * listed as "url:line:column: message", separated by blank lines. The method returns null on
     * failure.
     */
    protected StyleSheet loadStyleSheet() {
        StyleSheetLoader.useDefaultBuiltInRules();

        StyleSheetLoader loader = new StyleSheetLoader();

        StyleSheet result = null;
        String errmsg = null;

        try {
            if (styleSheetInfo.content == null) {
                result = loader.load(styleSheetInfo.url, null);
            } else {
                result =
                    loader.load(styleSheetInfo.content, styleSheetInfo.url, null);
            }
        } catch (Exception ex) {
            errmsg = ThrowableUtil.reason(ex);
        }

        if (result == null) {
            Alert.showError(app.getDialogParent(),
                Msg.msg("cannotLoadStyleSheet", URLUtil.toLabel(
                        styleSheetInfo.url), errmsg));
        } else {
            StyleParser.Warning[] warnings = loader.getWarnings();

            if (warnings.length > 0) {
                StringBuilder buf = new StringBuilder();

                for (int i = 0; i < warnings.length; ++i) {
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

                Alert.showWarning(
                    app.getDialogParent(),
                    Msg.msg("styleSheetHasErrors",
                    URLUtil.toLabel(styleSheetInfo.url)),
                    buf.toString(),
                    true,
                    10, 40);
            }
        }

        return result;
    }

    /**
     * Pending edits are committed before the style sheet changes, so they are in the document
     * before the view is rebuilt with the new style.
     */
    protected void setStyleSheet(StyledViewFactory factory, StyleSheet styleSheet) {
        // Commit pending changes before changing style sheet.

        SendDocumentEvent.commitChanges(factory.getDocumentView().getDocument());

        // Now, we can really change document style.

        factory.setStyleSheet(styleSheet);
    }

    /**
     * Options come from the "newElementContent" entry; both the element editor and the text editor
     * receive the same options.
     */
    protected void configureEditing(Configuration config) {
        // The newElementEditor aspect:

        NewElementContentInfo newElementInfo =
            (NewElementContentInfo) config.get("newElementContent");

        if (newElementInfo == null) {
            return;
        }

        docView.getElementEditor().setCreateInstanceOptions(
            newElementInfo.getCreateInstanceOptions());
        docView.getTextEditor().setCreateInstanceOptions(
            newElementInfo.getCreateInstanceOptions());
    }

    /**
     * Specs whose user inputs are menu accelerators are dropped so that menu shortcuts keep
     * working; specs without user inputs are kept. When no spec remains, the existing bindings
     * stay unchanged.
     */
    protected void configureBindings(Configuration config) {
        BindingInfo bindingInfo = (BindingInfo) config.get("binding");

        if (bindingInfo == null) {
            return;
        }

        ArrayList<BindingSpec> specs = new ArrayList<BindingSpec>();

        // For each declared binding:

        for (BindingSpec spec : bindingInfo.getBindingSpecs()) {
            UserInput[] userInputs = spec.getUserInputs();

            if ((userInputs == null) || !app.isMenuAccelerator(userInputs)) {
                // Specified binding can be defined.
                specs.add(spec);
            }
        }

        // Now define the bindings that can be.

        int nspecs = specs.size();

        if (nspecs > 0) {
            BindingSpec[] allowedSpecs = new BindingSpec[nspecs];
            specs.toArray(allowedSpecs);

            // An invalid spec makes replaceBindings throw IllegalArgumentException. The warning is
            // posted to the event thread rather than shown during configuration.
            try {
                docView.replaceBindings(allowedSpecs);
            } catch (IllegalArgumentException ex) {
                String warning =
                    Msg.msg("configHasInvalidBindings",
                        config.getName(), ThrowableUtil.reason(ex));

                // Show the warning later, on the event dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Alert.showWarning(Editor.this.app.getDialogParent(), warning);
                        }
                    });
            }
        }
    }

    /** Closes the document associated with this Editor. */
    public void close() {
        // Only asks the app to remove this editor; releasing the document is dispose's job.
        app.removeEditor(this);
    }

    /**
     * Disposes of the document associated with this Editor.
     */
    public void dispose() {
        // Detaching the document first releases the view. After this, getDocument fails until open
        // is called again.
        docView.setDocument(null);

        openedDoc = null;
        styleSheetInfo = null;
    }

    public App getApp() {
        return app;
    }

    public StyledDocumentView getDocumentView() {
        return docView;
    }

    /**
     * The cast holds because the view comes from the StyledDocumentPane built in the constructor.
     */
    public StyledDocumentPane getDocumentPane() {
        return (StyledDocumentPane) docView.getPanel();
    }

    public OpenedDocument getOpenedDocument() {
        return openedDoc;
    }

    public Document getDocument() {
        return openedDoc.getDocument();
    }

    public StyleSheetInfo getStyleSheetInfo() {
        return styleSheetInfo;
    }

    public static FontMap getFontMap() {
        return fontMap;
    }

    public static TreeViewSettings getTreeViewFontsAndColors() {
        return treeViewFontsAndColors;
    }

    /**
     * A positive scale grows, a negative one shrinks, and zero resets to the preference; sizes are
     * clamped to 8 through 24. For example, with a style sheet at 23 points, (+1, 2) gives 25,
     * clamped to 24, and returns true. A second call computes 24 again and returns false without
     * applying anything.
     */
    public boolean setTextSize(int scale, int increment) {
        boolean result = false;
        StyledViewFactory factory = docView.getStyledViewFactory();

        if (factory.getStyleSheet() == null) {
            // No style sheet. Do with "font size" settings.
            TreeViewSettings settings = factory.getSettings();
            int oldBaseFontSize = settings.getBaseFontSize();
            int newBaseFontSize;

            if (scale > 0) {
                newBaseFontSize = oldBaseFontSize + increment;
                if (newBaseFontSize > 24) {
                    newBaseFontSize = 24;
                }
            } else if (scale < 0) {
                newBaseFontSize = oldBaseFontSize - increment;
                if (newBaseFontSize < 8) {
                    newBaseFontSize = 8;
                }
            } else {
                // Revert to font size preference.
                newBaseFontSize = app.getPreferences().getInt("treeViewFontSize", 8, 24, 12);
            }

            result = newBaseFontSize != oldBaseFontSize;

            if (result) {
                settings.setBaseFontSize(newBaseFontSize);
                factory.applySettings();
            }
        } else {
            // The default style is copied rather than changed in place. The base font size is kept
            // equal to the new size so the tree settings match it.
            Style defaultStyle = factory.getDefaultStyle();
            int oldDefaultFontSize = defaultStyle.font.getSize();
            int newDefaultFontSize;

            if (scale > 0) {
                newDefaultFontSize = oldDefaultFontSize + increment;
                if (newDefaultFontSize > 24) {
                    newDefaultFontSize = 24;
                }
            } else if (scale < 0) {
                newDefaultFontSize = oldDefaultFontSize - increment;
                if (newDefaultFontSize < 8) {
                    newDefaultFontSize = 8;
                }
            } else {
                // Revert to font size preference.
                newDefaultFontSize = app.getPreferences().getInt("defaultFontSize", 8, 24, 12);
            }

            result = newDefaultFontSize != oldDefaultFontSize;

            if (result) {
                Style clone = defaultStyle.copy();
                Font oldFont = defaultStyle.font;
                clone.font = factory.getFont(oldFont.getFamily(),
                    oldFont.getStyle(),
                    newDefaultFontSize);
                factory.setDefaultStyle(clone);

                factory.getSettings().setBaseFontSize(newDefaultFontSize);
                factory.applyStyleDefaults();
            }
        }

        return result;
    }

    /**
     * Returns false when no style sheet is configured. When reloading fails, null is applied, so
     * the view falls back to no style sheet and the method returns false.
     */
    public boolean reloadStyleSheet() {
        if (styleSheetInfo == null) {
            return false;
        }

        StyledViewFactory factory = docView.getStyledViewFactory();
        StyleSheet styleSheet = loadStyleSheet();
        setStyleSheet(factory, styleSheet);

        return (styleSheet != null);
    }

    /**
     * The field is stored before loading because loadStyleSheet reads it. Null switches to the
     * plain tree view and always succeeds.
     */
    public boolean setStyleSheet(StyleSheetInfo styleSheetInfo) {
        this.styleSheetInfo = styleSheetInfo;

        Preferences prefs = app.getPreferences();
        StyledViewFactory factory = docView.getStyledViewFactory();
        StyleSheet styleSheet;
        boolean success;

        if (styleSheetInfo == null) {
            setTreeViewSettings(factory, prefs);
            styleSheet = null;
            success = true;
        } else {
            setStyledTreeViewSettings(factory, prefs);
            styleSheet = loadStyleSheet();
            success = (styleSheet != null);
        }

        setStyleSheet(factory, styleSheet);
        return success;
    }

    /**
     * Called when user changed default styles. This method applies changed
     * styles but does not override per-document settings made by the user
     * through runtime commands.
     */
    public void applyStylePreferences(
        boolean treeViewSettingsWereSet,
        boolean styledTreeViewSettingsWereSet,
        boolean fontsAndColorsWereSet) {
        // A true flag means the matching settings were already set for this document, so those
        // settings are left as they are. Otherwise the tree view branch applies tree settings and
        // the styled branch reapplies style defaults.
        Preferences prefs = app.getPreferences();
        StyledViewFactory factory = docView.getStyledViewFactory();

        // Modify default style _before_ TreeViewSettings below.

        setStyleDefaults(factory, prefs);

        if (fontsAndColorsWereSet) {
            factory.getSettings().setFontsAndColors(treeViewFontsAndColors);
        }

        if (styleSheetInfo == null) {
            if (!treeViewSettingsWereSet) {
                setTreeViewSettings(factory, prefs);
                factory.applySettings();
            }
        } else {
            if (!styledTreeViewSettingsWereSet) {
                setStyledTreeViewSettings(factory, prefs);
                factory.applyStyleDefaults();
            }
        }
    }

    /**
     * Delegates to the support object returned when the pane was added to this scroll pane.
     */
    public void setViewportWidthTracked(boolean tracked) {
        scrollPaneSupport.setViewportWidthTracked(tracked);
    }
}
