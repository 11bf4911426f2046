/*
 * Builds the views that show each node of an edited XML document. For every element, comment,
 * processing instruction and text node it computes a Style and a ViewParameters from the installed
 * style sheet and any intrinsic style specs. With no style sheet, and inside any subtree shown by
 * a TreeView, each create method defers to TreeViewFactory. createElementView runs specToStyle for
 * the element and its two pseudo-element specs, picks a view class from the resulting display code
 * and turns content values into view parts through contentToViewParts and its helpers for rows,
 * cells, gadgets, components, counters and icons. setStyleSheet clears the shared styles,
 * renderers, attribute dependencies and extension object, then rebuilds the views; hasDependency
 * lets elementAttributeChanged skip rebuilds for attributes no rule reads. Scratch specs, probes
 * and the invoke argument array are reused between calls, so their contents are valid only during
 * one call.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.SimpleDocumentCache;
import com.obdelio.xmledit.gadget.ComponentImageRenderer;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.stylesheet.Rule;
import com.obdelio.xmledit.stylesheet.Selector;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValueParser;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;
import com.obdelio.xmledit.view.TreeView;
import com.obdelio.xmledit.view.TreeViewFactory;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.StringExpr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * The factory used to create the styled views of the nodes of a document.
 * The style of each view is computed from the installed style sheet
 * when the view is created. When no style sheet is installed, the views
 * created are those of the base tree view factory.
 */
public class StyledViewFactory extends TreeViewFactory
{
    /** The minimum font size an actual font size is clamped to. */
    public static final int MIN_FONT_SIZE = 6;

    /** The maximum font size an actual font size is clamped to. */
    public static final int MAX_FONT_SIZE = 72;

    /**
     * The style used as the parent of the root element in specToStyle, and the source of the base
     * font size for several font-size codes. The constructor gives it 5-pixel paddings, a plain
     * 12-point sans-serif font, and black text on white. setDefaultStyle swaps the object without
     * rebuilding any view, so applyStyleDefaults has to follow for the change to show.
     */
    private Style defaultStyle = new Style();

    /**
     * Actual family names substituted for the serif, sans-serif and monospace codes of font-family
     * in specToStyle. Each setter falls back to the matching Java logical family name when given
     * null or a family missing from StyledViewFactoryUtil.getFontFamilies.
     */
    private String serifFamily = "Serif";
    private String sansSerifFamily = "SansSerif";
    private String monospaceFamily = "Monospaced";
    /**
     * Dots per inch, used to turn pixel font sizes into points and passed to
     * StyledViewFactoryUtil.lengthToPixels for every length property.
     */
    private double screenResolution;

    /**
     * Package-private, so other classes of this package can read it directly. While it is null,
     * every create method and elementAttributeChanged hand the work to TreeViewFactory.
     */
    StyleSheet styleSheet = null;

    /**
     * Created once per factory. It is reset on each style sheet change and follows each new
     * document through setDocument; counter view parts register with it in
     * counterContentToViewPart.
     */
    private CustomViewManager customViewManager;

    /**
     * Intern tables in which each key maps to itself, so equal renderers or equal styles resolve
     * to one shared instance. setStyleSheet clears both, because their entries were computed under
     * the previous sheet.
     */
    private HashMap sharedRenderers = new HashMap();
    private HashMap sharedStyles = new HashMap();

    /**
     * Used as a set of Dependency keys, each mapped to itself, naming the element and attribute
     * pairs that the style sheet's selectors test or its property values read. A null field in a
     * key is a wildcard, and hasDependency queries the set with probes of decreasing precision.
     */
    private HashMap dependencies = new HashMap();

    /**
     * Reparses the strings built by concatenate() into StyleValues, resolving them against the
     * style sheet URL. It is created for each installed sheet and is null while none is installed.
     */
    private StyleValueParser styleValueParser = null;

    /**
     * The extension object built from the style sheet's extension info, its class, and its public
     * methods cached by name. All three stay null unless initExtension gets through every step, so
     * invokeExtension needs to test only extension before it uses the other two.
     */
    private Class   extensionClass = null;
    private Object  extension = null;
    private HashMap invokedMethods = null;

    /**
     * Optional specs that createElementView and createTextNodeView search before the style sheet.
     * setStyleSheet sets this to null, so it must be set again after each style sheet change.
     */
    private StyleSpecs intrinsicStyleSpecs = null;

    //

    /**
     * Constructs a styled view factory to be used for creating styled views.
     */
    public StyledViewFactory(DocumentView docView)
    {
        // The superclass constructor must run first: setScreenResolution, at the end of this
        // constructor, reaches the toolkit through docView.
        super(docView);
        customViewManager = new CustomViewManager(this);

        defaultStyle.paddingTop    = 5;
        defaultStyle.paddingRight  = 5;
        defaultStyle.paddingBottom = 5;
        defaultStyle.paddingLeft   = 5;

        // The base font is 12 points. The font-size codes that add to or subtract from
        // defaultStyle's size start from it; for example, the code that adds 4 gives 16.
        defaultStyle.font = new Font(sansSerifFamily, Font.PLAIN, 12);
        defaultStyle.backgroundColor = Color.white;
        defaultStyle.color = Color.black;

        // A negative value selects the toolkit's resolution, so a new factory starts with the
        // screen's own dots per inch.
        setScreenResolution(-1.0);
    }

    //--------------------------------------------------------------
    // Level 0
    //--------------------------------------------------------------

    /**
     * Sets the StyleSheet to be used for styling document views.
     * If a document is loaded, its views are rebuilt according to this
     * new style sheet.
     */
    public void setStyleSheet(StyleSheet styleSheet)
    {
        // Installing a sheet, or null, resets every cache derived from the previous sheet before
        // any view is rebuilt. Otherwise new views could pick up old shared styles, stale
        // dependencies or the old extension.
        this.styleSheet = styleSheet;

        // Custom view parts such as counters belong to the views about to be discarded, so the
        // manager is reset before the rebuild below.
        customViewManager.reset();

        // Styles and renderers shared under the old sheet must not be handed to new views, and the
        // dependency set is rebuilt below from the new rules.
        sharedRenderers.clear();
        sharedStyles.clear();
        dependencies.clear();

        // The parser, the extension and its method cache all depend on the previous sheet, so they
        // are dropped even when the new sheet is null.
        styleValueParser = null;
        extensionClass = null;
        extension = null;
        invokedMethods = null;

        intrinsicStyleSpecs = null;

        // Dependencies are computed before the rebuild so that elementAttributeChanged sees the
        // new rules. The parser is created before initExtension and before any view evaluates
        // concatenate(), which needs it.
        if (styleSheet != null) {
            setDependencies();

            styleValueParser = new StyleValueParser(styleSheet);
            initExtension();
        }

        // doc is kept by TreeViewFactory. With no document loaded nothing is rebuilt, and the new
        // sheet applies when views are next created.
        if (doc != null) {
            docView.rebuildView(doc.getRootElement());
        }
    }

    //

    private void initExtension()
    {
        // Item 0 names the extension class; the other items are passed as a String[] to its public
        // (String[], StyledViewFactory) constructor. A null array means the sheet declares no
        // extension and all extension fields stay null.
        String[] extensionInfo = styleSheet.getExtensionInfo();
        if (extensionInfo != null) {
            String className = extensionInfo[0];

            try {
                // If loading fails, the assignment never happens, so extensionClass is still null
                // when this returns.
                extensionClass = Class.forName(className);
            } catch (Exception e) {
                reportExtensionError("cannot load @extension " +
                                     "class " + className, e);
                return;
            }

            Constructor constructor;

            try {
                // Only a public constructor with exactly this signature is found. Without it the
                // class is reported and forgotten, and invoke() calls then return null.
                constructor =
                    extensionClass.getConstructor(
                        new Class[] {String[].class,
                                     StyledViewFactory.class});
            } catch (Exception e) {
                reportExtensionError("constructor " + className + "(String[], " +
                                     "StyleViewFactory) not found", e);
                extensionClass = null;
                return;
            }

            // The remaining items are the arguments of the constructor.
            String[] params = new String[extensionInfo.length - 1];
            // For example, info {"C", "a", "b"} gives params {"a", "b"}; info of length 1 gives an
            // empty array.
            System.arraycopy(extensionInfo, 1, params, 0, params.length);

            try {
                // The factory passes itself so that the extension can use its public methods, such
                // as specToStyle or shareStyle. Exceptions thrown inside the constructor arrive
                // wrapped in InvocationTargetException and are unwrapped by reportExtensionError.
                extension = constructor.newInstance(new Object[] {params, this});
            } catch (Exception e) {
                reportExtensionError("cannot invoke constructor " +
                                     className + "(String[], StyleViewFactory)", e);
                extensionClass = null;
                return;
            }

            // The cache is created last, so a non-null extension implies non-null extensionClass
            // and invokedMethods.
            invokedMethods = new HashMap();
        }
    }

    /**
     * Prints one line made of the style sheet URL, the given message and the underlying error,
     * followed by the stack trace of e between two rule lines. It reads styleSheet.getURL(), so it
     * expects a style sheet to be installed.
     */
    private void reportExtensionError(String msg, Exception e)
    {
        // For reflective calls the real error is the cause of the InvocationTargetException, so
        // its message is the one shown, while the trace below still prints the wrapper e.
        Throwable t = null;
        if (e instanceof InvocationTargetException)
            t = ((InvocationTargetException)e).getCause();
        if (t == null)
            t = e;
        String error = t.getMessage();
        // An error with no message is named by its class instead, for example
        // java.lang.NullPointerException.
        if (error == null)
            error = t.getClass().getName();

        System.err.println("style sheet '" + styleSheet.getURL() + "': " +
                           msg + ": " + error);

        System.err.println("----------------------------------------");
        e.printStackTrace();
        System.err.println("----------------------------------------");
    }

    //

    /**
     * Returns the style sheet to be used for styling document views.
     * Returns null if no style sheet is installed.
     */
    public StyleSheet getStyleSheet()
    {
        return styleSheet;
    }

    /** Sets the base style. */
    public void setDefaultStyle(Style defaultStyle)
    {
        this.defaultStyle = defaultStyle;
    }

    /** Returns the base style. */
    public Style getDefaultStyle()
    {
        return defaultStyle;
    }

    /** Sets the name of the actual font to use when 'serif' is found
        in 'font-family' property. */
    public void setSerifFontFamily(String family)
    {
        // Null, or a family absent from StyledViewFactoryUtil.getFontFamilies, restores the Java
        // logical name Serif. The new name affects only styles computed afterwards.
        if (family == null ||
            !StringUtil.contains(StyledViewFactoryUtil.getFontFamilies(),
                                 family)) {
            family = "Serif";
        }
        serifFamily = family;
    }

    /** Returns the name of the actual font to use when 'serif' is found
        in 'font-family' property. */
    public String getSerifFontFamily()
    {
        return serifFamily;
    }

    /** Sets the name of the actual font to use when 'sans-serif' is found
        in 'font-family' property. */
    public void setSansSerifFontFamily(String family)
    {
        // Same rule as setSerifFontFamily, with SansSerif as the fallback.
        if (family == null ||
            !StringUtil.contains(StyledViewFactoryUtil.getFontFamilies(),
                                 family)) {
            family = "SansSerif";
        }
        sansSerifFamily = family;
    }

    /** Returns the name of the actual font to use when 'sans-serif' is found
        in 'font-family' property. */
    public String getSansSerifFontFamily()
    {
        return sansSerifFamily;
    }

    /** Sets the name of the actual font to use when 'monospace' is found
        in 'font-family' property. */
    public void setMonospaceFontFamily(String family)
    {
        // Same rule as setSerifFontFamily, with Monospaced as the fallback.
        if (family == null ||
            !StringUtil.contains(StyledViewFactoryUtil.getFontFamilies(),
                                 family)) {
            family = "Monospaced";
        }
        monospaceFamily = family;
    }

    /** Returns the name of the actual font to use when 'monospace' is found
        in 'font-family' property. */
    public String getMonospaceFontFamily()
    {
        return monospaceFamily;
    }

    /**
     * Sets the screen resolution whose default value is the one returned
     * by the toolkit of the document view. If a value &lt;= 0 is given,
     * the default is restored.
     */
    public void setScreenResolution(double resolution)
    {
        // Any value at or below zero restores the toolkit's resolution, which
        // Toolkit.getScreenResolution gives in dots per inch. Existing views are not rebuilt;
        // applyStyleDefaults does that.
        if (resolution <= 0.0) {
            resolution = docView.getPanel().getToolkit().getScreenResolution();
        }
        this.screenResolution = resolution;
    }

    /** Returns the screen resolution. */
    public double getScreenResolution()
    {
        return screenResolution;
    }

    /**
     * Forces a reapplication of the base style and of all applicable styles
     * by rebuilding the views of the document.
     */
    public void applyStyleDefaults()
    {
        // With no document there is nothing to rebuild. Otherwise the views are created again from
        // the root, so they pick up the current default style, font families and resolution.
        if (doc != null) {
            docView.rebuildView(doc.getRootElement());
        }
    }

    //

    /**
     * Adds a dependency. <var>elementNS</var> and <var>elementLP</var> denote
     * an element (null denotes a wildcard: any namespace or any local name).
     * <var>attributeNS</var> and <var>attributeLP</var> denote an attribute
     * (null denotes a wildcard).
     */
    public void addDependency(Namespace elementNS, String elementLP,
                              Namespace attributeNS, String attributeLP)
    {
        // A key equal in all four fields to an existing one replaces it, so duplicate dependencies
        // collapse into a single entry. Null fields are wildcards, matched by the probes of
        // hasDependency.
        Dependency d = new Dependency(elementNS, elementLP,
                                      attributeNS, attributeLP);
        dependencies.put(d, d);
    }

    /**
     * Walks every rule of the new sheet. For each selector matcher, its attribute tests and its
     * xml:lang test become entries whose element part comes from the matcher's first test. Then
     * the StyleValues in the rule's properties add entries through addDependencies, tied to the
     * element named by the first matcher.
     */
    private void setDependencies()
    {
        Rule[] rules = styleSheet.getRules();

        for (int i = 0; i < rules.length; ++i) {
            Rule rule = rules[i];

            Selector.Matcher[] matchers =
                rule.getSelector().getMatchers();

            for (int j = 0; j < matchers.length; ++j) {
                Selector.Test[] tests = matchers[j].tests;
                // The element part of every entry added for this matcher comes from its first
                // test, so a matcher whose first test is neither code 0 nor code 1 yields entries
                // that apply to any element.
                Dependency d = getDependent(tests);

                for (int k = 0; k < tests.length; ++k) {
                    Selector.Test test = tests[k];
                    Namespace ns;

                    switch (test.type) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 14:
                    case 15:
                    case 16:
                        // Tests on an attribute.
                        ns = test.name.getNamespace();
                        // The selector's any-namespace marker becomes null, the wildcard form that
                        // Dependency and hasDependency use.
                        if (ns == Selector.ANY_NAMESPACE) // *|
                            ns = null;
                        addDependency(d.elementNS, d.elementLP,
                                      ns, test.name.getLocalPart());
                        break;

                    case 7:
                        // Depends on xml:lang.
                        addDependency(d.elementNS, d.elementLP,
                                      Namespace.XML, "lang");
                        break;
                    }
                }
            } // for j

            // Property values are tied to the element named by the first matcher only. A rule with
            // no matchers ties them to any element.
            Dependency d;
            if (matchers.length > 0) {
                d = getDependent(matchers[0].tests);
            } else {
                d = new Dependency(null, null, null, null);
            }

            StyleSpec spec = rule.getStyleSpec();

            // Code 28 marks a function value, as eval shows. A 'display' computed by a function is
            // not scanned field by field; it gets the any-attribute entry in the else branch
            // below.
            boolean functionDisplay =
                (spec.display != null && spec.display.type == 28);

            if (!functionDisplay) {
                // Every field listed in StyledViewFactoryUtil.STYLE_SPEC_FIELDS is read by
                // reflection. A StyleSpec field missing from that list adds no dependency.
                for (int j = 0; j < StyledViewFactoryUtil.STYLE_SPEC_FIELD_COUNT; ++j) {
                    Field field = StyledViewFactoryUtil.STYLE_SPEC_FIELDS[j];
                    StyleValue value;

                    try {
                        value = (StyleValue)field.get(spec);
                    } catch (IllegalAccessException e) {
                        value = null;
                        e.printStackTrace();
                    }

                    if (value != null)
                        addDependencies(value, d, dependencies);
                }
            } else {
                // 'display' computed by a function: depends on any attribute.
                addDependency(d.elementNS, d.elementLP, null, null);
            }
        }
    }

    /**
     * Derives the element part of a dependency from a matcher's first test. Code 0 gives its
     * namespace (the wildcard namespace turned into null) and its local part, code 1 gives its
     * namespace with any local name, and any other code or an empty test list gives a full
     * wildcard. For example, a first test of code 1 on namespace N yields (N, null, null, null).
     */
    private static final Dependency getDependent(Selector.Test[] tests)
    {
        if (tests.length > 0) {
            Selector.Test test = tests[0];
            Namespace ns;

            switch (test.type) {
            case 0:
                ns = test.name.getNamespace();
                if (ns == Selector.ANY_NAMESPACE) // *|
                    ns = null;
                return new Dependency(ns, test.name.getLocalPart(), null, null);

            case 1:
                return new Dependency(test.name.getNamespace(), null, null, null);

            default:
                return new Dependency(null, null, null, null);
            }
        }

        return new Dependency(null, null, null, null);
    }

    /**
     * Recursively adds the attributes that a property value reads, for the element named in
     * dependent. Codes 4, 25, 26 and 28 are walked item by item. attr() (23) adds its named
     * attribute, xpath() (24) adds an any-attribute entry, and other codes add nothing. For
     * example, concatenate(attr(title)) under a rule for para adds (ns, para, null-or-ns, title).
     */
    private static final void addDependencies(StyleValue value,
                                              Dependency dependent,
                                              HashMap dependencies)
    {
        switch (value.type) {
        case 4:
        case 25:
        case 26:
        case 28:
        {
            // The lists of counter(), counters() and function values are walked like a plain list,
            // so attr() nested inside concatenate() or invoke() still counts.
            StyleValue[] list = value.list;
            for (int i = 0; i < list.length; ++i) {
                addDependencies(list[i], dependent, dependencies);
            }
            break;
        }

        case 23:
        {
            // As in setDependencies, the selector's any-namespace marker is stored as null.
            Namespace ns = value.name.getNamespace();
            if (ns == Selector.ANY_NAMESPACE) // *|
                ns = null;

            Dependency d = new Dependency(dependent.elementNS,
                                          dependent.elementLP,
                                          ns, value.name.getLocalPart());
            dependencies.put(d, d);
            break;
        }

        case 24:
        {
            Dependency d = new Dependency(dependent.elementNS,
                                          dependent.elementLP,
                                          null, null);
            dependencies.put(d, d);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Returns true if the style of an element having specified name
     * depends on the attribute having specified name.
     */
    public boolean hasDependency(Name element, Name attribute)
    {
        Namespace elementNS = element.getNamespace();
        String elementLP = element.getLocalPart();

        Namespace attributeNS = attribute.getNamespace();
        String attributeLP = attribute.getLocalPart();

        // One probe object is reused for all lookups. Each group rewrites every field it relies on
        // before probing, so no earlier value leaks into a lookup.
        dependencyProbe.attributeNS = attributeNS;
        dependencyProbe.attributeLP = attributeLP;

        dependencyProbe.elementNS = elementNS;
        dependencyProbe.elementLP = elementLP;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = null;
        dependencyProbe.elementLP = elementLP;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = elementNS;
        dependencyProbe.elementLP = null;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = null;
        dependencyProbe.elementLP = null;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        //

        dependencyProbe.attributeNS = null;
        // Second group: entries that name the attribute's local part in any namespace.
        dependencyProbe.attributeLP = attributeLP;

        dependencyProbe.elementNS = elementNS;
        dependencyProbe.elementLP = elementLP;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = null;
        dependencyProbe.elementLP = elementLP;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = elementNS;
        dependencyProbe.elementLP = null;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = null;
        dependencyProbe.elementLP = null;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        //

        dependencyProbe.attributeNS = null;
        // Third group: entries that depend on any attribute of the element, such as those added
        // for xpath() values or a function-valued display.
        dependencyProbe.attributeLP = null;

        dependencyProbe.elementNS = elementNS;
        dependencyProbe.elementLP = elementLP;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = null;
        dependencyProbe.elementLP = elementLP;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = elementNS;
        dependencyProbe.elementLP = null;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        dependencyProbe.elementNS = null;
        dependencyProbe.elementLP = null;
        if (dependencies.containsKey(dependencyProbe))
            return true;

        // No entry matched, so no rule recorded under the current sheet reads this attribute for
        // this element name.
        return false;
    }

    /**
     * Returns the CustomViewManager of this factory.
     */
    public CustomViewManager getCustomViewManager()
    {
        return customViewManager;
    }

    //--------------------------------------------------------------
    // Level 1
    //--------------------------------------------------------------

    /**
     * Sets the StyleSpecs searched, before the style sheet, for the
     * style specifications of the nodes of the document.
     */
    public void setIntrinsicStyleSpecs(StyleSpecs specs)
    {
        // Affects only views created afterwards, and setStyleSheet clears it, so it is usually set
        // after the sheet and followed by applyStyleDefaults.
        intrinsicStyleSpecs = specs;
    }

    /**
     * Returns the StyleSpecs previously set by
     * {@link #setIntrinsicStyleSpecs setIntrinsicStyleSpecs}.
     */
    public StyleSpecs getIntrinsicStyleSpecs()
    {
        return intrinsicStyleSpecs;
    }

    /**
     * Returns a shared instance of a renderer equal to the specified one.
     */
    public ComponentImageRenderer shareRenderer(ComponentImageRenderer r)
    {
        // The first renderer stored wins: a later renderer that is equal by equals() gets the
        // first one back, and the argument is dropped. The table is cleared on each style sheet
        // change.
        ComponentImageRenderer shared = (ComponentImageRenderer)
            sharedRenderers.get(r);
        if (shared == null) {
            shared = r;
            sharedRenderers.put(r, r);
        }
        return shared;
    }

    /**
     * Returns a shared instance of a style.
     */
    public Style shareStyle(Style style)
    {
        // Styles are interned by equals() and hashCode(), so callers must finish changing a style
        // before sharing it. Changing a shared instance afterwards would change it for every view
        // holding it, which is why the create methods copy before they modify.
        Style shared = (Style)sharedStyles.get(style);
        if (shared == null) {
            sharedStyles.put(style, style);
            shared = style;
        }
        return shared;
    }

    // OVERRIDE
    public void setDocument(Document doc)
    {
        // Keeps the custom view manager on the same document as the views it serves.
        super.setDocument(doc);
        customViewManager.setDocument(doc);
    }

    // OVERRIDE
    public int elementAttributeChanged(ElementAttributeEvent event,
                                       int documentListener)
    {
        // Tree-only display reacts to attributes as TreeViewFactory decides.
        if (styleSheet == null) {
            return super.elementAttributeChanged(event, documentListener);
        }

        Element element = event.getElementSource();
        // The view this listener attached to the element. A TreeView, or any view when the element
        // is shown in tree form, leads to a rebuild, because rebuildView starts true.
        ElementView elementView = (ElementView)
            element.getDocumentListenerData(documentListener);

        boolean rebuildView = true;
        if (elementView == null || !(elementView instanceof TreeView)) {
            Name attributeName = event.getName();
            Element parent = element.getParentElement();
            // The root element has no parent view to consult, so the recorded dependencies alone
            // decide.
            if (parent == null) {
                rebuildView = hasDependency(element.getName(), attributeName);
            } else {
                ElementView parentView = (ElementView)
                    parent.getDocumentListenerData(documentListener);
                // A parent with no view attached means the element itself has no displayed parent,
                // so no rebuild is requested.
                if (parentView == null) {
                    rebuildView = false;
                } else {
                    // Under a TreeView parent the element is rebuilt whatever the attribute is;
                    // under a styled parent, only when a rule reads the attribute.
                    rebuildView =
                        hasDependency(element.getName(), attributeName) ||
                        parentView instanceof TreeView;
                }
            }
        }
        // 2 asks for a rebuild and 0 asks for none. Example: changing an attribute that no
        // selector or attr() mentions, on an element with a styled parent, gives 0.
        return rebuildView ? 2 : 0;
    }

    // OVERRIDE
    public TextNodeView createTextView(Text text, ElementView elementView)
    {
        // Without a sheet, or inside a tree, text keeps tree rendering.
        if (styleSheet == null) {
            return super.createTextView(text, elementView);
        }

        // A null parent view means the parent element is not shown, so its text gets no view.
        if (elementView == null)
            return null;

        if (elementView instanceof TreeView) {
            return super.createTextView(text, elementView);
        }

        // Any non-tree view reaching here was created by createElementView, so it is a
        // StyledElementView.
        StyledElementView elementView2 = (StyledElementView) elementView;

        // The children of a custom view get no views of their own.
        if (elementView2.isCustomView())
            return null;

        Style style = elementView2.getStyle();

        // Outside an inline group, the text does not inherit vertical-align.
        if (style.verticalAlign != 0 &&
            elementView2 instanceof InlineGroupView == false) {
            style = style.copy();
            style.verticalAlign = 0;
            style = shareStyle(style);
        }

        // The element's shared style is reused directly when nothing differs, so text and element
        // hold one Style object.
        return new ParagraphTextView(style, text);
    }

    // OVERRIDE
    public TextNodeView createCommentView(Comment comment, ElementView elementView)
    {
        if (styleSheet == null) {
            return super.createCommentView(comment, elementView);
        }

        if (elementView == null)
            return null;

        if (elementView instanceof TreeView) {
            return super.createCommentView(comment, elementView);
        }

        // Comments share the styling path of processing instructions in createTextNodeView.
        return createTextNodeView(comment, elementView);
    }

    // OVERRIDE
    public TextNodeView createProcessingInstructionView(ProcessingInstruction pi,
                                                        ElementView elementView)
    {
        if (styleSheet == null) {
            return super.createProcessingInstructionView(pi, elementView);
        }

        if (elementView == null)
            return null;

        if (elementView instanceof TreeView) {
            return super.createProcessingInstructionView(pi, elementView);
        }

        // Processing instructions go through the same styling path as comments.
        return createTextNodeView(pi, elementView);
    }

    private TextNodeView createTextNodeView(TextNode textNode,
                                            ElementView elementView)
    {
        // Styles a comment or processing instruction through its own spec, with its parent
        // element's style as the parent style. The display code can hide it, show it as a
        // pseudo-element view, or show it as paragraph text, and a content property replaces its
        // text with generated parts.
        StyledElementView elementView2 = (StyledElementView) elementView;

        if (elementView2.isCustomView())
            return null;

        Style style = elementView2.getStyle();

        // scratchSpec is also specs[0] of createElementView. Clearing it drops values left from
        // the previous node, and its contents are valid only until the next create call.
        StyleSpec spec = scratchSpec;
        spec.clear();

        // Intrinsic specs are searched first, then the style sheet, both writing into the same
        // spec; how the two combine is up to findStyleSpec.
        if (textNode instanceof Comment) {
            if (intrinsicStyleSpecs != null)
                intrinsicStyleSpecs.findStyleSpec((Comment)textNode, spec);
            styleSheet.findStyleSpec((Comment)textNode, spec);
        } else {
            if (intrinsicStyleSpecs != null)
                intrinsicStyleSpecs.findStyleSpec((ProcessingInstruction)textNode,
                                                  spec);
            styleSheet.findStyleSpec((ProcessingInstruction)textNode, spec);
        }

        // A fresh parameter object per node, because specToStyle writes display and the other
        // layout fields into it.
        ViewParameters param = new ViewParameters();

        // The parent element is passed so that attr() and xpath() values inside eval are evaluated
        // against it. Its style is the parent style, so the comment or instruction inherits from
        // its element.
        Style style2 = specToStyle(spec, style, textNode.getParentElement(), param);

        boolean viewFlag;
        boolean pseudoElementView;

        // Code 32 (none) hides the node. Codes 76 and 88 give a pseudo-element view, with viewFlag
        // true only for 88. Every other code gives plain paragraph text with viewFlag true.
        switch (param.display) {
        case 32: // none
            return null;

        case 76:
        case 88:
            pseudoElementView = true;
            viewFlag = (param.display == 88);
            break;

        default:
            pseudoElementView = false;
            viewFlag = true;
            break;
        }

        // Shared only after all changes are made, because the shared instance may already belong
        // to other views.
        style2 = shareStyle(style2);

        TextNodeView textNodeView;
        // Without content the node shows its own text; with content it gets a custom view whose
        // parts are built below.
        if (spec.content == null) {
            if (pseudoElementView) {
                textNodeView = new PseudoElementView(style2, textNode,
                                                     viewFlag);
            } else {
                textNodeView = new ParagraphTextView(style2, textNode);
            }
        } else {
            textNodeView = new PseudoElementCustomView(style2, textNode,
                                                       viewFlag);
        }

        // When the content yields no parts, the custom view is returned without initView being
        // called.
        if (spec.content != null) {
            TextNodeViewPart[] customView =
                contentToTextNodeViewParts(spec.content, style2, textNodeView);
            if (customView != null) {
                PseudoElementCustomView customView2 =
                    (PseudoElementCustomView) textNodeView;
                customView2.initView(customView);
            }
        }

        return textNodeView;
    }

    // OVERRIDE
    public ElementView createElementView(Element element, ElementView parentView)
    {
        if (styleSheet == null) {
            return super.createElementView(element, parentView);
        }

        // Follows the parent's style: a root element starts from defaultStyle, a child of a styled
        // view inherits that view's style, and a child of a tree or custom view is handled before
        // any spec work.
        Element parentElement = element.getParentElement();
        Style parentStyle;
        if (parentElement == null) {
            parentStyle = null;
        } else {
            if (parentView == null) {
                // A shown parent must have a view; a null parent view means the parent is hidden,
                // so this element is hidden too.
                return null;
            }

            if (parentView instanceof TreeView) {
                return super.createElementView(element, parentView);
            }

            StyledElementView parentView2 = (StyledElementView) parentView;
            // A custom parent draws its own content, so its children get no views.
            if (parentView2.isCustomView()) {
                return null;
            }

            parentStyle = parentView2.getStyle();
        }

        StyleSpec spec1 = null;
        Style     style1 = null;
        ViewParameters param1 = null;

        StyleSpec spec2 = null;
        Style     style2 = null;
        ViewParameters param2 = null;

        // All three scratch specs are cleared so that values from the previous element or
        // pseudo-element do not leak into this one.
        for (int i = 0; i < specs.length; ++i) {
            specs[i].clear();
        }

        // The masks flag which pseudo-element specs were filled: bit 2 for specs[1] (::before) and
        // bit 4 for specs[2] (::after). A pseudo-element is styled when either source sets its
        // bit.
        int mask1 = 0;
        if (intrinsicStyleSpecs != null)
            mask1 = intrinsicStyleSpecs.findStyleSpec(element, specs);

        int mask2 = styleSheet.findStyleSpec(element, specs);

        // basic style

        StyleSpec spec = specs[0]; // element itself
        ViewParameters param = new ViewParameters();

        // The element's style is shared before the pseudo-elements use it as their parent, so
        // pseudo-element styles inherit from the element itself.
        Style style = specToStyle(spec, parentStyle, element, param);
        style = shareStyle(style);

        // pseudo-elements

        if ((mask1 & 2) != 0 ||
            (mask2 & 2) != 0) {
            spec1 = specs[1];
            param1 = new ViewParameters();

            // The ::before style derives from the element's own style, not from the element's
            // parent.
            style1 = specToStyle(spec1, style, element, param1);
            style1 = shareStyle(style1);
        }

        if ((mask1 & 4) != 0 ||
            (mask2 & 4) != 0) {
            spec2 = specs[2];
            param2 = new ViewParameters();

            style2 = specToStyle(spec2, style, element, param2);
            style2 = shareStyle(style2);
        }

        // The root is forced into one of three forms. Codes 32, 80, 81 and 89 become 89, the code
        // that creates a StyledTreeView below. The table codes 78–85 and 90 become 78, a table.
        // Anything else becomes 76, a paragraph. Example: a root styled with code 32 (none) is
        // shown as a tree rather than hidden.
        if (parentElement == null) {
            // The root element is displayed as a tree, a table or a block.
            switch (param.display) {
            case 32:
            case 80:
            case 81:
            case 89:
                param.display = 89;
                break;

            case 78:
            case 79:
            case 82:
            case 83:
            case 84:
            case 85:
            case 90:
                param.display = 78;
                break;

            default:
                param.display = 76;
                break;
            }
        }

        StyledElementView elementView;

        // The display code picks the view class. Unlisted codes, and code 77, give an
        // InlineGroupView.
        switch (param.display) {
        case 32: // none
            return null;

        // Code 76 gives a collapsible paragraph when collapsible is true, and otherwise falls
        // through to the plain ParagraphView shared with code 88.
        case 76:
            if (param.collapsible) {
                elementView = new CollapsibleParagraphView(element, style);
                break;
            }
            // Fall through.
        case 88:
            elementView = new ParagraphView(element, style);
            break;

        case 77:
            // Code 77 is recorded in the parameters as 75 before it gets the same inline group
            // view as the default case.
            param.display = 75;
            // Fall through.
        default:
            elementView = new InlineGroupView(element, style);
            break;

        case 78:
            // Code 78 gives a collapsible table when collapsible is true, and otherwise falls
            // through to the plain TableView of code 79.
            if (param.collapsible) {
                elementView = new CollapsibleTableView(element, style);
                break;
            }
            // Fall through.
        case 79:
            elementView = new TableView(element, style);
            break;

        case 80:
            elementView = new ColumnGroupView(element, style);
            break;

        case 81:
            elementView = new ColumnView(element, style);
            break;

        // Codes 82, 83 and 84 all give a RowGroupView; the code itself stays in param.display for
        // the view to read.
        case 82:
        case 83:
        case 84:
            elementView = new RowGroupView(element, style);
            break;

        case 85:
            elementView = new RowView(element, style);
            break;

        case 86:
            elementView = new CellView(element, style);
            break;

        case 87:
            elementView = new CaptionView(element, style);
            break;

        case 89:
            elementView = new StyledTreeView(element, style);
            break;

        case 90:
            elementView = new SubtableView(element, style);
            break;
        }

        // A tree view receives only its parameters: content and pseudo-elements are not built for
        // it.
        if (elementView instanceof TreeView) {
            elementView.initView(param, null, null, null, null,
                                 this);
            return elementView;
        }

        // Each content kind is built with its own view id: 1 for collapsed content, 3 for the
        // element's content, 2 for ::before and 4 for ::after.
        if (spec.collapsedContent != null) {
            param.collapsedContent =
                contentToViewParts(spec.collapsedContent, style, elementView, 1);
        }

        if (spec.content != null) {
            param.content = contentToViewParts(spec.content, style, elementView, 3);
        }

        if (spec1 != null) {
            // A pseudo-element displayed as none (32) gets no parts, and is then dropped below.
            if (spec1.content != null && param1.display != 32) {
                param1.content = contentToViewParts(spec1.content, style1,
                                                    elementView, 2);
            }

            // A pseudo-element with no parts is not passed at all: initView receives null
            // parameters and a null style for it.
            if (param1.content == null) {
                param1 = null;
                style1 = null;
            }
        }

        if (spec2 != null) {
            if (spec2.content != null && param2.display != 32) {
                param2.content = contentToViewParts(spec2.content, style2,
                                                    elementView, 4);
            }

            if (param2.content == null) {
                param2 = null;
                style2 = null;
            }
        }

        elementView.initView(param, param1, style1, param2, style2,
                             this);
        return elementView;
    }

    /**
     * Computes a new style for element from spec. It starts from a copy of defaultStyle when
     * parentStyle is null, or from a copy of parentStyle after resetNonInherited otherwise, and
     * also fills param. The result is not shared; callers pass it to shareStyle when done.
     */
    public final Style specToStyle(StyleSpec spec, Style parentStyle,
                                   Element element, ViewParameters param)
    {
        Style style;
        if (parentStyle == null) {
            // For the root, defaultStyle also serves as the parent, so inherit values and the
            // parent font come from it.
            parentStyle = defaultStyle;
            style = defaultStyle.copy();
        } else {
            style = parentStyle.copy();
            style.resetNonInherited();
        }

        specToStyle(spec, parentStyle, element, style, param);
        return style;
    }

    /**
     * Applies spec to style in eight steps, evaluating each property through eval so that
     * concatenate() and invoke() are replaced first. A value whose code a property does not accept
     * leaves that field as it was, that is, copied from the parent or reset. Lengths after the
     * font step use the element's own font metrics. parentStyle must not be null here.
     */
    public final void specToStyle(StyleSpec spec, Style parentStyle,
                                  Element element, Style style,
                                  ViewParameters param)
    {
        // step 1: font properties

        Font parentFont = parentStyle.font;
        // The font starts from the parent's family, style bits and size; each font property below
        // changes one part.
        String fontFamily = parentFont.getFamily();
        int fontStyle = parentFont.getStyle();
        int fontSize = parentFont.getSize();

        StyleValue value;

        if (spec.fontFamily != null) {
            value = eval(spec.fontFamily, element);

            // Only the three generic codes change the family, mapped to the configured names; any
            // other value keeps the parent's family.
            switch (value.type) {
            case 45: // serif
                fontFamily = serifFamily;
                break;

            case 46: // sans-serif
                fontFamily = sansSerifFamily;
                break;

            case 47: // monospace
                fontFamily = monospaceFamily;
                break;

            default:
                break;
            }
        }

        if (spec.fontStyle != null) {
            value = eval(spec.fontStyle, element);

            switch (value.type) {
            case 31: // normal
                // normal clears only the italic bit, so bold set by font-weight is kept, and the
                // reverse holds for weight.
                fontStyle &= ~Font.ITALIC;
                break;

            // Codes 48 and 49 both set the italic bit; Java fonts have no separate oblique style.
            case 48:
            case 49:
                fontStyle |= Font.ITALIC;
                break;

            default:
                break;
            }
        }

        if (spec.fontWeight != null) {
            value = eval(spec.fontWeight, element);

            switch (value.type) {
            case 31: // normal
                fontStyle &= ~Font.BOLD;
                break;

            case 50:
                fontStyle |= Font.BOLD;
                break;

            default:
                break;
            }
        }

        // Sizes end up in whole points, rounded with Math.rint, which rounds halves to even.
        if (spec.fontSize != null) {
            value = eval(spec.fontSize, element);

            switch (value.type) {
            // A plain number (code 0) is treated like px (5): points = pixels / dpi × 72. Example:
            // 10px at 96 dpi gives rint(7.5) = 8.
            case 0:
            case 5:
                fontSize = (int) Math.rint(value.number / screenResolution * 72.0);
                break;

            // Inches: 1in gives 72 points.
            case 6:
                fontSize = (int) Math.rint(value.number * 72.0);
                break;

            // Centimetres: 2.54cm gives 72 points.
            case 7:
                fontSize = (int) Math.rint(value.number / 2.54 * 72.0);
                break;

            // Millimetres: 25.4mm gives 72 points.
            case 8:
                fontSize = (int) Math.rint(value.number / 25.4 * 72.0);
                break;

            // Points are used as given: 11.5pt gives rint(11.5) = 12.
            case 9:
                fontSize = (int) Math.rint(value.number);
                break;

            // Picas of 12 points: 2pc gives 24.
            case 10:
                fontSize = (int) Math.rint(value.number * 12.0);
                break;

            // em is relative to the parent's size: 1.5em with a 12-point parent gives 18.
            case 11:
                fontSize = (int) Math.rint(value.number * fontSize);
                break;

            // One ex is taken as half the parent font's ascent in pixels, then converted to
            // points. Example: ascent 12 pixels at 96 dpi, 2ex gives rint(2 × 12 / 2 / 96 × 72) =
            // 9.
            case 12:
            {
                FontMetrics parentMetrics = docView.getFontMetrics(parentFont);
                fontSize = (int) Math.rint(value.number *
                                           parentMetrics.getAscent() / 2.0
                                           / screenResolution * 72.0);
                break;
            }

            // Percent of the parent size: 150% of 12 gives 18.
            case 20: // %
                fontSize = (int) Math.rint(fontSize * value.number / 100.0);
                break;

            // These codes start from the base style's size, not the parent's. With the default 12
            // points, codes 42, 51, 52, 53, 54, 55 and 56 give 12, 10, 16, 8, 20, 6 and 24.
            case 42:
                fontSize = defaultStyle.font.getSize();
                break;

            case 51:
                fontSize = defaultStyle.font.getSize() - 2;
                break;

            case 52:
                fontSize = defaultStyle.font.getSize() + 4;
                break;

            case 53:
                fontSize = defaultStyle.font.getSize() - 4;
                break;

            case 54:
                fontSize = defaultStyle.font.getSize() + 8;
                break;

            case 55:
                fontSize = defaultStyle.font.getSize() - 6;
                break;

            case 56:
                fontSize = defaultStyle.font.getSize() + 12;
                break;

            // Codes 57 and 58 step the parent's size by 2 points: 12 becomes 14 or 10.
            case 57:
                fontSize = fontSize + 2;
                break;

            case 58:
                fontSize = fontSize - 2;
                break;

            default:
                break;
            }
        }

        // Every computed size is clamped: 100pt becomes 72 and 3pt becomes 6. Code 55 on a
        // 12-point base lands exactly on the minimum.
        if (fontSize < MIN_FONT_SIZE) {
            fontSize = MIN_FONT_SIZE;
        } else if (fontSize > MAX_FONT_SIZE) {
            fontSize = MAX_FONT_SIZE;
        }

        // The parent's font object, already in the copied style, is kept unless something differs.
        // Families compare case-insensitively, so "serif" against "Serif" is no change.
        if (fontSize != parentFont.getSize() ||
            fontStyle != parentFont.getStyle() ||
            !fontFamily.toLowerCase().equals(parentFont.getFamily().toLowerCase())) {
            // Fonts come from fontCache, so equal requests share one Font object.
            style.font = getFont(fontFamily, fontStyle, fontSize);
        }

        // Lengths are converted using the metrics of the resulting font.
        FontMetrics fm = docView.getFontMetrics(style.font);

        // step 2: margins and paddings

        if (spec.marginTop != null) {
            // Margins accept inherit (29), which copies the parent's margin (defaultStyle's for
            // the root), auto (30), stored as -1, and non-negative lengths converted to pixels.
            // Negative lengths and other codes leave the margin unchanged. The right, bottom and
            // left margins follow the same rule.
            value = eval(spec.marginTop, element);

            switch (value.type) {
            case 29: // inherit
                style.marginTop = parentStyle.marginTop;
                break;

            case 30: // auto
                style.marginTop = -1;
                break;

            default:
                // Codes 0 and 5–12 are the plain number and the px, in, cm, mm, pt, pc, em and ex
                // units that toString below writes out; only these count as lengths.
                if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                    value.number >= 0.0) {
                    style.marginTop =
                        StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                             fm, screenResolution);
                }
                break;
            }
        }

        if (spec.marginRight != null) {
            value = eval(spec.marginRight, element);

            switch (value.type) {
            case 29: // inherit
                style.marginRight = parentStyle.marginRight;
                break;

            case 30: // auto
                style.marginRight = -1;
                break;

            default:
                if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                    value.number >= 0.0) {
                    style.marginRight =
                        StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                             fm, screenResolution);
                }
                break;
            }
        }

        if (spec.marginBottom != null) {
            value = eval(spec.marginBottom, element);

            switch (value.type) {
            case 29: // inherit
                style.marginBottom = parentStyle.marginBottom;
                break;

            case 30: // auto
                style.marginBottom = -1;
                break;

            default:
                if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                    value.number >= 0.0) {
                    style.marginBottom =
                        StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                             fm, screenResolution);
                }
                break;
            }
        }

        if (spec.marginLeft != null) {
            value = eval(spec.marginLeft, element);

            switch (value.type) {
            case 29: // inherit
                style.marginLeft = parentStyle.marginLeft;
                break;

            case 30: // auto
                style.marginLeft = -1;
                break;

            default:
                if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                    value.number >= 0.0) {
                    style.marginLeft =
                        StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                             fm, screenResolution);
                }
                break;
            }
        }

        // Paddings accept inherit and non-negative lengths, but no auto. Example: padding-top -3px
        // leaves the padding as it was. The other three sides follow the same rule.
        if (spec.paddingTop != null) {
            value = eval(spec.paddingTop, element);

            if (value.type == 29) { // inherit
                style.paddingTop = parentStyle.paddingTop;
            } else if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                       value.number >= 0.0) {
                style.paddingTop =
                    StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                         fm, screenResolution);
            }
        }

        if (spec.paddingRight != null) {
            value = eval(spec.paddingRight, element);

            if (value.type == 29) { // inherit
                style.paddingRight = parentStyle.paddingRight;
            } else if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                       value.number >= 0.0) {
                style.paddingRight =
                    StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                         fm, screenResolution);
            }
        }

        if (spec.paddingBottom != null) {
            value = eval(spec.paddingBottom, element);

            if (value.type == 29) { // inherit
                style.paddingBottom = parentStyle.paddingBottom;
            } else if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                       value.number >= 0.0) {
                style.paddingBottom =
                    StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                         fm, screenResolution);
            }
        }

        if (spec.paddingLeft != null) {
            value = eval(spec.paddingLeft, element);

            if (value.type == 29) { // inherit
                style.paddingLeft = parentStyle.paddingLeft;
            } else if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                       value.number >= 0.0) {
                style.paddingLeft =
                    StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                         fm, screenResolution);
            }
        }

        // step 3: border properties

        if (spec.borderStyle != null) {
            // Border style codes 33 to 40 map in order to the values 1 to 8, and none (32) maps to
            // 0.
            value = eval(spec.borderStyle, element);

            switch (value.type) {
            case 29: // inherit
                style.borderStyle = parentStyle.borderStyle;
                break;

            case 32: // none
                style.borderStyle = 0;
                break;

            case 33:
                style.borderStyle = 1;
                break;

            case 34:
                style.borderStyle = 2;
                break;

            case 35:
                style.borderStyle = 3;
                break;

            case 36:
                style.borderStyle = 4;
                break;

            case 37:
                style.borderStyle = 5;
                break;

            case 38:
                style.borderStyle = 6;
                break;

            case 39:
                style.borderStyle = 7;
                break;

            case 40:
                style.borderStyle = 8;
                break;

            default:
                break;
            }
        }

        // Codes 41, 42 and 43 give widths of 1, 2 and 4 pixels; explicit lengths must be
        // non-negative.
        if (spec.borderWidth != null) {
            value = eval(spec.borderWidth, element);

            switch (value.type) {
            case 29: // inherit
                style.borderWidth = parentStyle.borderWidth;
                break;

            case 41:
                style.borderWidth = 1;
                break;

            case 42:
                style.borderWidth = 2;
                break;

            case 43:
                style.borderWidth = 4;
                break;

            default:
                if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                    value.number >= 0.0) {
                    style.borderWidth =
                        StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                             fm, screenResolution);
                }
                break;
            }
        }

        if (spec.borderTopColor != null) {
            value = eval(spec.borderTopColor, element);

            switch (value.type) {
            // Code 2 is resolved through colorValue(), and a null result keeps the current color.
            // Code 27 (rgb) carries its Color directly, and code 44 sets null. The other three
            // border colors and background-color use the same four cases.
            case 2:
            {
                Color color = value.colorValue();
                if (color != null)
                    style.borderTopColor = color;
                break;
            }

            case 27: // rgb(...)
                style.borderTopColor = value.color;
                break;

            case 29: // inherit
                style.borderTopColor = parentStyle.borderTopColor;
                break;

            case 44:
                style.borderTopColor = null;
                break;

            default:
                break;
            }
        }

        if (spec.borderRightColor != null) {
            value = eval(spec.borderRightColor, element);

            switch (value.type) {
            case 2:
            {
                Color color = value.colorValue();
                if (color != null)
                    style.borderRightColor = color;
                break;
            }

            case 27: // rgb(...)
                style.borderRightColor = value.color;
                break;

            case 29: // inherit
                style.borderRightColor = parentStyle.borderRightColor;
                break;

            case 44:
                style.borderRightColor = null;
                break;

            default:
                break;
            }
        }

        if (spec.borderBottomColor != null) {
            value = eval(spec.borderBottomColor, element);

            switch (value.type) {
            case 2:
            {
                Color color = value.colorValue();
                if (color != null)
                    style.borderBottomColor = color;
                break;
            }

            case 27: // rgb(...)
                style.borderBottomColor = value.color;
                break;

            case 29: // inherit
                style.borderBottomColor = parentStyle.borderBottomColor;
                break;

            case 44:
                style.borderBottomColor = null;
                break;

            default:
                break;
            }
        }

        if (spec.borderLeftColor != null) {
            value = eval(spec.borderLeftColor, element);

            switch (value.type) {
            case 2:
            {
                Color color = value.colorValue();
                if (color != null)
                    style.borderLeftColor = color;
                break;
            }

            case 27: // rgb(...)
                style.borderLeftColor = value.color;
                break;

            case 29: // inherit
                style.borderLeftColor = parentStyle.borderLeftColor;
                break;

            case 44:
                style.borderLeftColor = null;
                break;

            default:
                break;
            }
        }

        // step 4: color properties

        if (spec.backgroundColor != null) {
            value = eval(spec.backgroundColor, element);

            switch (value.type) {
            case 2:
            {
                Color color = value.colorValue();
                if (color != null)
                    style.backgroundColor = color;
                break;
            }

            case 27: // rgb(...)
                style.backgroundColor = value.color;
                break;

            case 29: // inherit
                style.backgroundColor = parentStyle.backgroundColor;
                break;

            case 44:
                style.backgroundColor = null;
                break;

            default:
                break;
            }
        }

        if (spec.color != null) {
            value = eval(spec.color, element);

            // Text color accepts only codes 2 and 27; it has no inherit or null case.
            switch (value.type) {
            case 2:
            {
                Color color = value.colorValue();
                if (color != null)
                    style.color = color;
                break;
            }

            case 27: // rgb(...)
                style.color = value.color;
                break;

            default:
                break;
            }
        }

        // step 5: other properties

        if (spec.textDecoration != null) {
            value = eval(spec.textDecoration, element);

            // Text decoration maps none (32) to 0, and codes 59, 60 and 61 to 1, 2 and 3.
            switch (value.type) {
            case 29: // inherit
                style.textDecoration = parentStyle.textDecoration;
                break;

            case 32: // none
                style.textDecoration = 0;
                break;

            case 59:
                style.textDecoration = 1;
                break;

            case 60:
                style.textDecoration = 2;
                break;

            case 61:
                style.textDecoration = 3;
                break;

            default:
                break;
            }
        }

        if (spec.textAlign != null) {
            value = eval(spec.textAlign, element);

            // Codes 62, 63 and 64 map to alignments 0, 1 and 2; there is no inherit case.
            switch (value.type) {
            case 62:
                style.textAlign = 0;
                break;

            case 63:
                style.textAlign = 1;
                break;

            case 64:
                style.textAlign = 2;
                break;

            default:
                break;
            }
        }

        if (spec.textIndent != null) {
            value = eval(spec.textIndent, element);

            // Negative lengths are accepted.
            if (value.type >= 5 && value.type <= 12 || value.type == 0) {
                // Unlike margins, any sign is converted, so a negative indent pulls the first line
                // left of the content edge.
                style.textIndent =
                    StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                         fm, screenResolution);
            }
        }

        if (spec.verticalAlign != null) {
            value = eval(spec.verticalAlign, element);

            // The mapping is not in code order: 65 gives 0, 66 gives 3, 67 gives 5, 68 gives 6, 69
            // gives 1, 70 gives 2, 71 gives 4 and 72 gives 7.
            switch (value.type) {
            case 29: // inherit
                style.verticalAlign = parentStyle.verticalAlign;
                break;

            case 65:
                style.verticalAlign = 0;
                break;

            case 66:
                style.verticalAlign = 3;
                break;

            case 67:
                style.verticalAlign = 5;
                break;

            case 68:
                style.verticalAlign = 6;
                break;

            case 69:
                style.verticalAlign = 1;
                break;

            case 70:
                style.verticalAlign = 2;
                break;

            case 71:
                style.verticalAlign = 4;
                break;

            case 72:
                style.verticalAlign = 7;
                break;

            default:
                break;
            }
        }

        if (spec.lineHeight != null) {
            value = eval(spec.lineHeight, element);

            switch (value.type) {
            case 0: // number
                // Only a unitless positive factor is accepted, for example 1.5; zero, negatives
                // and lengths are ignored.
                if (value.number > 0.0) {
                    style.lineHeight = value.number;
                }
                break;

            // normal resets the factor to 1.0.
            case 31: // normal
                style.lineHeight = 1.0;
                break;

            default:
                break;
            }
        }

        if (spec.whiteSpace != null) {
            value = eval(spec.whiteSpace, element);

            // White space maps normal to 0, and codes 73 and 74 to 1 and 2.
            switch (value.type) {
            case 31: // normal
                style.whiteSpace = 0;
                break;

            case 73:
                style.whiteSpace = 1;
                break;

            case 74:
                style.whiteSpace = 2;
                break;

            default:
                break;
            }
        }

        if (spec.display != null) {
            value = eval(spec.display, element);

            // Codes 32 and 75–90 are stored unchanged in param.display. createElementView and
            // createTextNodeView switch on these same codes, and any other code keeps the previous
            // display.
            switch (value.type) {
            case 32:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
                param.display = value.type;
                break;

            default:
                break;
            }
        }

        if (spec.markerOffset != null) {
            value = eval(spec.markerOffset, element);

            // auto gives a 5-pixel marker offset; explicit lengths must be non-negative.
            switch (value.type) {
            case 30: // auto
                param.markerOffset = 5;
                break;

            default:
                if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                    value.number >= 0.0) {
                    param.markerOffset =
                        StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                             fm, screenResolution);
                }
                break;
            }
        }

        // step 6: other properties specific to tables.

        if (spec.width != null) {
            value = eval(spec.width, element);

            // Width fills three parameters together: a pixel or percent width with its flag, and a
            // proportional share. Each accepted single value resets the parts it does not set, so
            // no stale mix remains.
            switch (value.type) {
            case 4: // list
                // A pair such as 50% 2* combines both: width 50 with the percent flag, and a
                // proportional width of 2. Pairs of any other length are ignored.
                if (value.list.length == 2) {
                    param.width = -1;
                    param.widthIsPercent = false;
                    param.proportionalWidth = -1;

                    for (int i = 0; i < 2; ++i) {
                        StyleValue item = value.list[i];

                        switch (item.type) {
                        case 20: // %
                        {
                            int number = (int) Math.rint(item.number);
                            if (number > 0) {
                                param.width = number;
                                param.widthIsPercent = true;
                            }
                            break;
                        }

                        // Code 21 pairs a number with a unit string, and only the unit "*" counts
                        // as proportional, so 2* gives 2.
                        case 21: // proportional width, e.g. 2*
                        {
                            int number = (int) Math.rint(item.number);
                            if ("*".equals(item.string) && number >= 0) {
                                param.proportionalWidth = number;
                            }
                            break;
                        }

                        default:
                            if ((item.type >= 5 && item.type <= 12 ||
                                 item.type == 0) &&
                                item.number > 0.0) {
                                param.width =
                                    StyledViewFactoryUtil.lengthToPixels(item.type,
                                                                         item.number,
                                                                         fm,
                                                                         screenResolution);
                                param.widthIsPercent = false;
                            }
                            break;
                        }
                    }

                    // A zero share does not survive next to a fixed width. Example: 100px 0* ends
                    // with width 100 and proportionalWidth -1.
                    if (param.proportionalWidth == 0 && param.width > 0) {
                        param.proportionalWidth = -1;
                    }
                }
                break;

            // Percentages are rounded, and at least 1 is required: 0.4% rounds to 0 and is
            // ignored.
            case 20: // %
            {
                int number = (int) Math.rint(value.number);
                if (number > 0) {
                    param.width = number;
                    param.widthIsPercent = true;
                    param.proportionalWidth = -1;
                }
                break;
            }

            case 21: // proportional width, e.g. 2*
            {
                int number = (int) Math.rint(value.number);
                if ("*".equals(value.string) && number >= 0) {
                    param.width = -1;
                    param.widthIsPercent = false;
                    param.proportionalWidth = number;
                }
                break;
            }

            // auto clears all three width parameters to -1 and false.
            case 30: // auto
                param.width = -1;
                param.widthIsPercent = false;
                param.proportionalWidth = -1;
                break;

            default:
                if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                    value.number > 0.0) {
                    param.width =
                        StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                             fm, screenResolution);
                    param.widthIsPercent = false;
                    param.proportionalWidth = -1;
                }
                break;
            }
        }

        if (spec.height != null) {
            value = eval(spec.height, element);

            // Height takes auto, stored as -1, or a positive length; percentages are not accepted.
            switch (value.type) {
            case 30: // auto
                param.height = -1;
                break;

            default:
                if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                    value.number > 0.0) {
                    param.height =
                        StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                             fm, screenResolution);
                }
                break;
            }
        }

        if (spec.captionSide != null) {
            value = eval(spec.captionSide, element);

            // Only codes 66 and 68 are stored, and they are stored as the raw value codes.
            switch (value.type) {
            case 66:
            case 68:
                param.captionSide = value.type;
                break;

            default:
                break;
            }
        }

        if (spec.borderHorizontalSpacing != null) {
            value = eval(spec.borderHorizontalSpacing, element);

            // Spacing between cell borders takes non-negative lengths only.
            if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                value.number >= 0.0) {
                param.borderHorizontalSpacing =
                    StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                         fm, screenResolution);
            }
        }

        if (spec.borderVerticalSpacing != null) {
            value = eval(spec.borderVerticalSpacing, element);

            if ((value.type >= 5 && value.type <= 12 || value.type == 0) &&
                value.number >= 0.0) {
                param.borderVerticalSpacing =
                    StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                         fm, screenResolution);
            }
        }

        if (spec.rowSpan != null) {
            value = eval(spec.rowSpan, element);

            // Spans take a plain number truncated to an int and must be at least 1: 2.9 gives 2,
            // and 0.5 is ignored.
            if (value.type == 0 && (int) value.number > 0) {
                param.rowSpan = (int) value.number;
            }
        }

        if (spec.columnSpan != null) {
            value = eval(spec.columnSpan, element);

            if (value.type == 0 && (int) value.number > 0) {
                param.columnSpan = (int) value.number;
            }
        }

        if (spec.startColumn != null) {
            value = eval(spec.startColumn, element);

            // The start column accepts zero, unlike the spans.
            if (value.type == 0 && (int) value.number >= 0) {
                param.startColumn = (int) value.number;
            }
        }

        // step 7: boolean properties

        if (spec.showRowColumnLabels != null) {
            value = eval(spec.showRowColumnLabels, element);

            // Boolean properties take the false (103) and true (104) codes; any other value keeps
            // the previous flag.
            switch (value.type) {
            case 103: // false
                param.showRowColumnLabels = false;
                break;

            case 104: // true
                param.showRowColumnLabels = true;
                break;

            default:
                break;
            }
        }

        if (spec.collapsible != null) {
            value = eval(spec.collapsible, element);

            switch (value.type) {
            case 103: // false
                param.collapsible = false;
                break;

            case 104: // true
                param.collapsible = true;
                break;

            default:
                break;
            }
        }

        if (spec.collapsed != null) {
            value = eval(spec.collapsed, element);

            switch (value.type) {
            case 103: // false
                param.collapsed = false;
                break;

            case 104: // true
                param.collapsed = true;
                break;

            default:
                break;
            }
        }

        // step 8: numeric properties

        if (spec.notCollapsibleHead != null) {
            value = eval(spec.notCollapsibleHead, element);

            // Counts of rows or items kept uncollapsible at the head or foot must be plain
            // non-negative numbers, truncated to int.
            if (value.type == 0 && (int) value.number >= 0) {
                param.notCollapsibleHead = (int) value.number;
            }
        }

        if (spec.notCollapsibleFoot != null) {
            value = eval(spec.notCollapsibleFoot, element);

            if (value.type == 0 && (int) value.number >= 0) {
                param.notCollapsibleFoot = (int) value.number;
            }
        }

        if (spec.collapsedContentAlign != null) {
            value = eval(spec.collapsedContentAlign, element);

            // auto gives -1, and codes 62, 63 and 64 give 0, 1 and 2, the same codes and values as
            // textAlign.
            switch (value.type) {
            case 30: // auto
                param.collapsedContentAlign = -1;
                break;

            case 62:
                param.collapsedContentAlign = 0;
                break;

            case 63:
                param.collapsedContentAlign = 1;
                break;

            case 64:
                param.collapsedContentAlign = 2;
                break;

            default:
                break;
            }
        }
    }

    //

    private Font getFont(String family, int style, int size)
    {
        // The probe is filled in place, so a cache hit allocates nothing.
        fontProbe.family = family;
        fontProbe.style = style;
        fontProbe.size = size;

        Font font = (Font) fontCache.get(fontProbe);
        if (font == null) {
            font = new Font(family, style, size);
            // A new key is stored because the probe is overwritten on the next call; storing the
            // probe itself would change a key already in the map.
            fontCache.put(new FontInfo(family, style, size), font);
        }

        return font;
    }

    //

    private StyleValue eval(StyleValue value, Node node)
    {
        // Replaces a function value computed per node with its result. Every other value,
        // including unknown functions, is returned as is for the caller's switch to handle.
        if (value.type == 28) // function
        {
            // concatenate() renders its items to text and reparses that text. Example:
            // concatenate("1", "em") becomes "1em" and parses as a length of 1em.
            if ("concatenate".equals(value.string)) {
                String substitute = concatenate(value.list, node);
                StyleValue substValue = styleValueParser.parse(substitute,
                                                               styleSheet.getURL());
                // noValue stands in for a failed parse or call, so callers can switch on .type
                // without a null check.
                return (substValue == null) ? noValue : substValue;
            }

            if ("invoke".equals(value.string)) {
                StyleValue substValue = invokeExtension(value.list, node);
                return (substValue == null) ? noValue : substValue;
            }

            // Other functions, such as icon() or rows(), pass through unchanged for the content
            // builders to interpret.
            return value;
        }

        return value;
    }

    /**
     * Calls a public extension method named by the first value, with the remaining values, the
     * node and this factory as arguments. It returns null when no extension is installed, the name
     * cannot be read, the method is missing or fails, or the result is not a StyleValue.
     */
    private StyleValue invokeExtension(StyleValue[] values, Node node)
    {
        if (extension == null || values.length == 0)
            return null;

        // stringValue() reads the name; a value with no string form yields null, and the call is
        // abandoned.
        String methodName = values[0].stringValue();
        if (methodName == null)
            return null;

        // Methods are cached by name once found; failed lookups are not cached, so they are
        // retried and reported on each evaluation.
        Method method = (Method) invokedMethods.get(methodName);
        if (method == null) {
            try {
                // Class.getMethod finds only public methods with exactly the (StyleValue[], Node,
                // StyledViewFactory) parameters of invokeParamTypes.
                method = extensionClass.getMethod(methodName, invokeParamTypes);
            } catch (Exception e) {
                reportExtensionError("method " + extensionClass.getName() +
                                     "." + methodName + "(StyleValue[], Node, " +
                                     "StyledViewFactory)" + " not found", e);
                return null;
            }

            invokedMethods.put(methodName, method);
        }

        Object retval;
        try {
            // Example: invoke("m", a, b) passes args {a, b}; invoke("m") passes an empty array.
            StyleValue[] args = new StyleValue[values.length - 1];
            System.arraycopy(values, 1, args, 0, args.length);

            // The argument array is a field reused by every call, refilled before each invoke.
            invokeParams[0] = args;
            invokeParams[1] = node;
            invokeParams[2] = this;

            retval = method.invoke(extension, invokeParams);
        } catch (Exception e) {
            reportExtensionError("cannot invoke method " +
                                 extensionClass.getName() +
                                 "." + methodName + "(StyleValue[], Node, " +
                                 "StyledViewFactory)", e);
            return null;
        }

        // A null return passes through as null. Any other object that is not a StyleValue makes
        // the cast throw, and that is reported here.
        try {
            return (StyleValue)retval;
        } catch (ClassCastException e) {
            reportExtensionError("method " + extensionClass.getName() +
                                 "." + methodName + "(StyleValue[], Node, " +
                                 "StyledViewFactory)" + " does not return " +
                                 "a StyleValue", e);
            return null;
        }
    }

    /**
     * Renders each value with toString into one buffer, with no separator between items.
     */
    private String concatenate(StyleValue[] values, Node node)
    {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < values.length; ++i) {
            toString(values[i], node, buffer);
        }

        return buffer.toString();
    }

    /**
     * Writes value as style-sheet text for reparsing. attr(), xpath(), concatenate() and invoke()
     * are replaced by their results for node, and other values are written back in their own
     * syntax. Numbers go through StringBuffer.append(double), so 12 px becomes "12.0px".
     */
    private void toString(StyleValue value, Node node, StringBuffer buffer)
    {
        String s;
        int i;

        switch (value.type) {
        case 0: // number
            buffer.append(value.number);
            break;

        case 1:
        case 2:
            // Codes 1 and 2 are written as their raw string, without quotes.
            buffer.append(value.string);
            break;

        // Names are written as prefix|local. The wildcard namespace becomes "*|", the XML
        // namespace becomes "xml|", and a name in no namespace has no prefix.
        case 3: // name
        {
            Name name = value.name;
            Namespace ns = name.getNamespace();
            if (ns == Selector.ANY_NAMESPACE) {
                buffer.append("*|");
            } else if (ns == Namespace.XML) {
                buffer.append("xml|");
            } else if (ns != Namespace.NONE) {
                // The first non-empty prefix the style sheet declares for the namespace is used.
                // If there is none, "UNKNOWN|" is written instead.
                String[] prefixes = (styleSheet == null) ?
                    null : styleSheet.namespaceToPrefixes(ns);
                String prefix = null;
                if (prefixes != null) {
                    for (i = 0; i < prefixes.length; ++i) {
                        if (prefixes[i].length() > 0) {
                            prefix = prefixes[i];
                            break;
                        }
                    }
                }

                if (prefix == null) {
                    buffer.append("UNKNOWN|");
                } else {
                    buffer.append(prefix);
                    buffer.append('|');
                }
            }
            buffer.append(name.getLocalPart());
            break;
        }

        // List items are joined by single spaces, while function arguments further down are joined
        // by commas.
        case 4: // list
        {
            StyleValue[] list = value.list;
            for (i = 0; i < list.length; ++i) {
                if (i > 0)
                    buffer.append(' ');
                toString(list[i], node, buffer);
            }
            break;
        }

        case 5:
            buffer.append(value.number);
            buffer.append("px");
            break;

        case 6:
            buffer.append(value.number);
            buffer.append("in");
            break;

        case 7:
            buffer.append(value.number);
            buffer.append("cm");
            break;

        case 8:
            buffer.append(value.number);
            buffer.append("mm");
            break;

        case 9:
            buffer.append(value.number);
            buffer.append("pt");
            break;

        case 10:
            buffer.append(value.number);
            buffer.append("pc");
            break;

        case 11:
            buffer.append(value.number);
            buffer.append("em");
            break;

        case 12:
            buffer.append(value.number);
            buffer.append("ex");
            break;

        case 13:
            buffer.append(value.number);
            buffer.append("deg");
            break;

        case 14:
            buffer.append(value.number);
            buffer.append("grad");
            break;

        case 15:
            buffer.append(value.number);
            buffer.append("rad");
            break;

        case 16:
            buffer.append(value.number);
            buffer.append("ms");
            break;

        case 17:
            buffer.append(value.number);
            buffer.append("s");
            break;

        case 18:
            buffer.append(value.number);
            buffer.append("hz");
            break;

        case 19:
            buffer.append(value.number);
            buffer.append("khz");
            break;

        case 20:
            buffer.append(value.number);
            buffer.append("%");
            break;

        // The unit comes from the string field, so 2* becomes "2.0*".
        case 21: // (number, unit)
            buffer.append(value.number);
            buffer.append(value.string);
            break;

        case 22: // url(...)
            buffer.append(value.string);
            break;

        // attr() reads the attribute from the node itself when it is an element, otherwise from
        // its parent element. A missing attribute appends nothing.
        case 23: // attr()
        {
            Element element;
            if (node instanceof Element) {
                element = (Element) node;
            } else {
                element = node.getParentElement();
            }

            s = DocumentTypeUtil.getElementAttribute(element, value.name, null);
            if (s != null) {
                buffer.append(s);
            }
            break;
        }

        case 24: // xpath()
        {
            s = evalXPath(value.xpath, node);
            if (s != null) {
                buffer.append(s);
            }
            break;
        }

        // Counters are written back in function form, with their style or separator items rendered
        // in turn.
        case 25: // counter()
            buffer.append("counter(");
            buffer.append(value.string);
            buffer.append(',');
            toString(value.list[0], node, buffer);
            buffer.append(')');
            break;

        case 26: // counters()
            buffer.append("counters(");
            buffer.append(value.string);
            buffer.append(',');
            toString(value.list[0], node, buffer);
            buffer.append(',');
            toString(value.list[1], node, buffer);
            buffer.append(')');
            break;

        case 27: // rgb(...)
        {
            Color color = value.color;
            buffer.append("rgb(");
            buffer.append(color.getRed());
            buffer.append(',');
            buffer.append(color.getGreen());
            buffer.append(',');
            buffer.append(color.getBlue());
            buffer.append(')');
            break;
        }

        case 28: // function
        {
            // A nested concatenate() is flattened into this text, and a nested invoke() is
            // replaced by its rendered result, or by nothing when it fails.
            if ("concatenate".equals(value.string)) {
                buffer.append(concatenate(value.list, node));
                break;
            }

            if ("invoke".equals(value.string)) {
                StyleValue substValue = invokeExtension(value.list, node);
                if (substValue != null)
                    toString(substValue, node, buffer);
                break;
            }

            // Any other function is written back as name(arg,arg,...).
            buffer.append(value.string);
            buffer.append('(');

            StyleValue[] list = value.list;
            for (i = 0; i < list.length; ++i) {
                if (i > 0)
                    buffer.append(',');
                toString(list[i], node, buffer);
            }

            buffer.append(')');
            break;
        }

        default:
            // Remaining codes are keywords whose text comes from StyleValue.getKeyword; a code
            // without a keyword appends nothing.
            s = StyleValue.getKeyword(value.type);
            if (s != null) {
                buffer.append(s);
            }
            break;
        }
    }

    private String evalXPath(StringExpr xpath, XNode node)
    {
        // A default document manager is installed before every evaluation, so the expression runs
        // with one in place.
        SimpleDocumentCache.installDefaultDocumentManager();

        // System identifiers met during evaluation are resolved relative to the style sheet URL. A
        // null identifier, or one that forms a malformed URL, resolves to null.
        EntityResolver resolver = new EntityResolver() {
                protected String systemIdToUri(String systemId, XNode context)
                {
                    if (systemId == null) {
                        return null;
                    }

                    URL url;
                    try {
                        url = PackageUtil.createURL(styleSheet.getURL(), systemId);
                    } catch (MalformedURLException e) {
                        return null;
                    }

                    return url.toString();
                }
            };

        String retval = null;
        try {
            // A failing expression gives null, so it contributes no text.
            retval = xpath.eval(node, resolver);
        } catch (EvalException e) {
            // Ignored.
        }

        return retval;
    }

    //

    private TextNodeViewPart[] contentToTextNodeViewParts(StyleValue value,
                                                          Style nodeStyle,
                                                          TextNodeView nodeView)
    {
        // Builds the generated parts of a comment or processing instruction, as contentToViewParts
        // does for elements, but with text-node part classes and fewer item kinds. The style copy
        // loses its box through resetBox, so the parts do not repeat the node's own borders and
        // paddings.
        nodeStyle = nodeStyle.copy();
        nodeStyle.resetBox();
        nodeStyle = shareStyle(nodeStyle);

        TextNode node = nodeView.getTextNode();

        StyleValue[] list;
        // The content may be a list, a content(...) function whose arguments are the items, or any
        // single value.
        switch (value.type) {
        case 4: // list
            list = value.list;
            break;

        case 28: // function
            if ("content".equals(value.string)) {
                list = value.list;
                break;
            }
            // Fall through.
        default:
            list = new StyleValue[] {value};
            break;
        }

        // Each part either stands for the item that made it or flushes text that earlier items
        // added, so list.length slots are enough. Unused slots are trimmed at the end.
        TextNodeViewPart[] parts = new TextNodeViewPart[list.length];
        int i = 0;

        // Consecutive text items merge into one text part, flushed before each image or gadget.
        // Example: "a", xpath, url gives two parts.
        StringBuffer text = new StringBuffer();
        for (int k = 0; k < list.length; ++k) {
            StyleValue value2 = eval(list[k], node);

            switch (value2.type) {
            case 1: // string
                text.append(value2.string);
                break;

            case 22: // url(...)
            case 95:
            case 96:
            case 97:
            {
                Image image = null;

                switch (value2.type) {
                case 22: // url(...)
                {
                    URL url = null;
                    try {
                        // A malformed or unloadable URL falls back to the icon named "image", so a
                        // broken image still shows a placeholder part.
                        url = new URL(value2.string);
                    } catch (MalformedURLException e) {
                        // url remains null
                    }

                    if (url != null) {
                        image = StyledViewFactoryUtil.fetchImage(url);
                    }

                    if (image == null) {
                        image = Icon.get("image");
                    }
                    break;
                }

                case 95:
                    // Codes 95, 96 and 97 select built-in icons 1, 2 and 3, drawn in the node's
                    // text and background colors.
                    image = Icon.get(1,
                                     nodeStyle.color, nodeStyle.backgroundColor);
                    break;

                case 96:
                    image = Icon.get(2,
                                     nodeStyle.color, nodeStyle.backgroundColor);
                    break;

                case 97:
                    image = Icon.get(3,
                                     nodeStyle.color, nodeStyle.backgroundColor);
                    break;
                } // switch

                if (image != null) {
                    if (text.length() > 0) {
                        parts[i++] = new ParagraphTextTVP(nodeStyle,
                                                          text.toString(),
                                                          nodeView);
                        text = new StringBuffer();
                    }

                    parts[i++] = new ImageLabelTVP(nodeStyle,
                                                   image, nodeView);
                }

                break;
            }

            case 24: // xpath()
            {
                String str = evalXPath(value2.xpath, node);
                if (str != null) {
                    text.append(str);
                }
                break;
            }

            case 28: // function
                if ("icon".equals(value2.string)) {
                    Image image = iconContentToImage(value2.list, nodeStyle);
                    if (image != null) {
                        if (text.length() > 0) {
                            parts[i++] = new ParagraphTextTVP(nodeStyle,
                                                              text.toString(),
                                                              nodeView);
                            text = new StringBuffer();
                        }

                        parts[i++] = new ImageLabelTVP(nodeStyle,
                                                       image, nodeView);
                    }
                } else if ("text".equals(value2.string)) {
                    // text() inserts the node's own text, so content can wrap it with other items.
                    text.append(node.getText());
                } else if ("processing-instruction-target".equals(value2.string)) {
                    // Only processing instructions have a target; for a comment this item adds
                    // nothing.
                    if (node instanceof ProcessingInstruction) {
                        text.append(((ProcessingInstruction)node).getTarget());
                    }
                } else if ("gadget".equals(value2.string)) {
                    TextNodeViewPart gvp = gadgetContentToTextNodeViewPart(value2.list,
                                                                           nodeStyle,
                                                                           nodeView);
                    if (gvp != null) {
                        if (text.length() > 0) {
                            parts[i++] = new ParagraphTextTVP(nodeStyle,
                                                              text.toString(),
                                                              nodeView);
                            text = new StringBuffer();
                        }

                        parts[i++] = gvp;
                    }
                }
                break;

            case 91: // opening quote
                text.append(StyledViewFactoryUtil.nativeQuote(node.getParentElement(),
                                                              false));
                break;

            case 92: // closing quote
                text.append(StyledViewFactoryUtil.nativeQuote(node.getParentElement(),
                                                              true));
                break;

            // Item kinds not listed here, attr() among them, add nothing for comments and
            // processing instructions.
            default:
                break;
            }
        }

        // Trailing text is flushed here, because no later item will flush it.
        if (text.length() > 0) {
            parts[i++] = new ParagraphTextTVP(nodeStyle, text.toString(),
                                              nodeView);
        }

        // The array is trimmed to the parts actually made; no parts at all gives null.
        if (i > 0) {
            if (i == parts.length)
                return parts;
            TextNodeViewPart[] nparts = new TextNodeViewPart[i];
            System.arraycopy(parts, 0, nparts, 0, i);
            return nparts;
        }

        return null;
    }

    /**
     * Builds a gadget for a comment or processing instruction. Item 0 must be a string naming a
     * GadgetFactory2 class, created through its public no-argument constructor. The remaining
     * items go to createGadget, whose result must be a TextNodeViewPart. Each failure is reported
     * and gives null.
     */
    private TextNodeViewPart
        gadgetContentToTextNodeViewPart(StyleValue[] list, Style style,
                                        TextNodeView textNodeView)
    {
        if (list.length < 1 || list[0].type != 1) {
            return null;
        }

        String instantiatorClassName = list[0].string;
        Class instantiatorClass;

        try {
            instantiatorClass = Class.forName(instantiatorClassName);
        } catch (Exception e) {
            reportExtensionError("cannot load GadgetFactory2 class " +
                                 instantiatorClassName, e);
            return null;
        }

        GadgetFactory2 factory;

        try {
            factory = (GadgetFactory2)instantiatorClass.newInstance();
        } catch (Exception e) {
            reportExtensionError("cannot create an instance of " +
                                 "GadgetFactory2 class " + instantiatorClassName, e);
            return null;
        }

        // Example: gadget("F", x) passes args {x}.
        StyleValue[] args = new StyleValue[list.length - 1];
        if (args.length > 0) {
            System.arraycopy(list, 1, args, 0, args.length);
        }

        Gadget gadget;

        try {
            gadget = factory.createGadget(textNodeView, style, args, this);
        } catch (Exception e) {
            reportExtensionError("cannot invoke " +
                                 "createGadget(TextNodeView, int, Style, " +
                                 "StyleValue[], StyledViewFactory) " +
                                 "for instance of class " +
                                 instantiatorClassName, e);
            return null;
        }

        try {
            // A gadget that is not a TextNodeViewPart makes this cast throw, and the error is
            // reported.
            return (TextNodeViewPart) gadget;
        } catch (Exception e) {
            reportExtensionError("gadget class " +
                                 gadget.getClass().getName() +
                                 " does not implement interface " +
                                 "TextNodeViewPart", e);
            return null;
        }
    }

    /**
     * Turns a content value into the view parts of elementView under viewId: 1 for collapsed
     * content, 3 for content, 2 and 4 for the pseudo-elements. Text-producing items merge into
     * TextLabelVP parts between the image, counter, table, gadget and component parts. It returns
     * null when nothing is produced.
     */
    public final StyledElementViewPart[]
        contentToViewParts(StyleValue value, Style style,
                           StyledElementView elementView,
                           int viewId)
    {
        // Parts draw without the element's box, and the stripped style is shared so that all parts
        // of this content hold one instance.
        style = style.copy();
        style.resetBox();

        style = shareStyle(style);

        Element element = elementView.getElement();

        StyleValue[] list;
        switch (value.type) {
        case 4: // list
            list = value.list;
            break;

        case 28: // function
            if ("content".equals(value.string)) {
                list = value.list;
                break;
            }
            // Fall through.
        default:
            list = new StyleValue[] {value};
            break;
        }

        // Each part stands for its own item or flushes text from earlier items, so list.length
        // slots are enough.
        StyledElementViewPart[] parts = new StyledElementViewPart[list.length];
        int i = 0;

        StringBuffer text = new StringBuffer();
        for (int k = 0; k < list.length; ++k) {
            // Each item is evaluated against the element, so concatenate() and invoke() see its
            // attributes.
            StyleValue value2 = eval(list[k], element);

            switch (value2.type) {
            case 1: // string
                text.append(value2.string);
                break;

            case 22: // url(...)
            case 95:
            case 96:
            case 97:
            {
                Image image = null;

                switch (value2.type) {
                case 22: // url(...)
                {
                    URL url = null;
                    try {
                        url = new URL(value2.string);
                    } catch (MalformedURLException e) {
                        // url remains null
                    }

                    if (url != null) {
                        image = StyledViewFactoryUtil.fetchImage(url);
                    }

                    if (image == null) {
                        image = Icon.get("image");
                    }
                    break;
                }

                case 95:
                    image = Icon.get(1,
                                     style.color, style.backgroundColor);
                    break;

                case 96:
                    image = Icon.get(2,
                                     style.color, style.backgroundColor);
                    break;

                case 97:
                    image = Icon.get(3,
                                     style.color, style.backgroundColor);
                    break;
                } // switch

                if (image != null) {
                    if (text.length() > 0) {
                        parts[i++] = new TextLabelVP(style, text.toString(), elementView,
                                                     viewId);
                        text = new StringBuffer();
                    }

                    parts[i++] = new ImageLabelVP(style, image, elementView,
                                                  viewId);
                }

                break;
            }

            // attr() reads the element's attribute through DocumentTypeUtil; a missing attribute
            // adds no text.
            case 23: // attr()
            {
                String s = DocumentTypeUtil.getElementAttribute(element, value2.name, null);
                if (s != null) {
                    text.append(s);
                }
                break;
            }

            case 24: // xpath()
            {
                String s = evalXPath(value2.xpath, element);
                if (s != null) {
                    text.append(s);
                }
                break;
            }

            case 25: // counter()
            case 26: // counters()
            {
                // Counters become their own parts, registered with the custom view manager, so
                // surrounding text is flushed before them.
                StyledElementViewPart vp =
                    counterContentToViewPart(value2, style, elementView,
                                             viewId);
                if (vp != null) {
                    if (text.length() > 0) {
                        parts[i++] = new TextLabelVP(style, text.toString(),
                                                     elementView, viewId);
                        text = new StringBuffer();
                    }

                    parts[i++] = vp;
                }

                break;
            }

            case 28: // function
            {
                StyledElementViewPart vp = null;

                // Named functions select a builder. Names not listed here go to
                // functionNameToGadgetFactory, and an unmatched name is silently skipped.
                if ("icon".equals(value2.string)) {
                    vp = iconContentToViewPart(value2.list, style,
                                               elementView, viewId);
                } else if ("component".equals(value2.string)) {
                    vp = componentContentToViewPart(value2.list, style,
                                                    elementView, viewId);
                } else if ("rows".equals(value2.string)) {
                    vp = rowsContentToViewPart(value2.list, style,
                                               elementView, viewId);
                } else if ("row".equals(value2.string)) {
                    vp = rowContentToViewPart(value2.list, style,
                                              elementView, viewId);
                } else if ("cell".equals(value2.string)) {
                    vp = cellContentToViewPart(value2.list, style,
                                               elementView, viewId);
                } else if ("division".equals(value2.string)) {
                    vp = divisionContentToViewPart(value2.list, style,
                                                   elementView, viewId);
                } else if ("paragraph".equals(value2.string)) {
                    vp = paragraphContentToViewPart(value2.list, style,
                                                    elementView, viewId);
                } else if ("element-label".equals(value2.string)) {
                    // These name functions add text rather than parts. For example,
                    // element-local-name for <para> appends "para".
                    String nameToLabel =
                        XMLUtil.nameToLabel(element.getLocalName());
                    text.append(nameToLabel);
                } else if ("element-local-name".equals(value2.string)) {
                    text.append(element.getLocalName());
                } else if ("element-name".equals(value2.string)) {
                    text.append(element.getName().format(false, element));
                } else if ("element-namespace-uri".equals(value2.string)) {
                    text.append(element.getNamespace().getURI());
                } else if ("property".equals(value2.string) &&
                           value2.list.length == 1) {
                    String p = value2.list[0].stringValue();
                    if (p != null) {
                        Object property = element.getProperty(p);
                        if (property != null) {
                            text.append(property.toString());
                        }
                    }
                } else if ("gadget".equals(value2.string)) {
                    vp = gadgetContentToViewPart(null, value2.list, style,
                                                 elementView, viewId);
                } else {
                    GadgetFactory factory =
                        functionNameToGadgetFactory(value2.string);
                    if (factory != null) {
                        vp = gadgetContentToViewPart(factory, value2.list, style,
                                                     elementView, viewId);
                    }
                }

                // A part from any builder flushes the pending text first, keeping the order the
                // items had.
                if (vp != null) {
                    if (text.length() > 0) {
                        parts[i++] = new TextLabelVP(style, text.toString(),
                                                     elementView, viewId);
                        text = new StringBuffer();
                    }

                    parts[i++] = vp;
                }

                break;
            }

            case 91: // opening quote
                text.append(StyledViewFactoryUtil.nativeQuote(element, false));
                break;

            case 92: // closing quote
                text.append(StyledViewFactoryUtil.nativeQuote(element, true));
                break;

            default:
                break;
            }
        }

        // Trailing text is flushed here, because no later item will flush it.
        if (text.length() > 0) {
            parts[i++] = new TextLabelVP(style, text.toString(),
                                         elementView, viewId);
        }

        if (i > 0) {
            if (i == parts.length)
                return parts;
            StyledElementViewPart[] nparts = new StyledElementViewPart[i];
            System.arraycopy(parts, 0, nparts, 0, i);
            return nparts;
        }

        return null;
    }

    protected GadgetFactory functionNameToGadgetFactory(String functionName)
    {
        // Maps a function name to a class of the com.obdelio.xmledit.form package through
        // StyledViewFactoryUtil.toJavaName. Any failure to load or instantiate, including a class
        // that is not a GadgetFactory, gives null without a report. Subclasses may override this
        // mapping.
        String className = "com.obdelio.xmledit.form." +
            StyledViewFactoryUtil.toJavaName(functionName, true);

        GadgetFactory factory;

        try {
            factory = (GadgetFactory) Class.forName(className).newInstance();
        } catch (Exception unused) {
            factory = null;
        }

        return factory;
    }

    //

    private StyledElementViewPart
        counterContentToViewPart(StyleValue value2, Style style,
                                 StyledElementView elementView,
                                 int viewId)
    {
        // counter(name, style) stores the style as list[0] and uses "." as separator;
        // counters(name, separator, style) stores the separator and style as list[0] and list[1].
        // Example: counters(sec, "-", s) gives separator "-".
        String counterName = value2.string;

        int counterStyle;
        String counterSeparator;
        if (value2.type == 25) { // counter()
            counterStyle = value2.list[0].type;
            counterSeparator = ".";
        } else {
            counterSeparator = value2.list[0].string;
            counterStyle = value2.list[1].type;
        }

        CounterVP vp = new CounterVP(style, counterName, counterStyle,
                                     counterSeparator, elementView,
                                     viewId);
        // Registers the part with the custom view manager, together with its hierarchical flag and
        // its element.
        customViewManager.add(vp, vp.isHierarchical(), elementView.getElement());
        return vp;
    }

    private StyledElementViewPart
        iconContentToViewPart(StyleValue[] list, Style style,
                              StyledElementView elementView,
                              int viewId)
    {
        Image image = iconContentToImage(list, style);
        return (image == null) ?
            null :
            new ImageLabelVP(style, image, elementView, viewId);
    }

    private Image iconContentToImage(StyleValue[] list, Style style)
    {
        String name = null;

        // icon() needs exactly one argument with a string value. The icon is drawn in the style's
        // text and background colors.
        if (list.length == 1 && (name = list[0].stringValue()) != null) {
            return Icon.get(name, style.color, style.backgroundColor);
        }

        return null;
    }

    private StyledElementViewPart
        componentContentToViewPart(StyleValue[] list, Style style,
                                   StyledElementView elementView,
                                   int viewId)
    {
        // Item 0 must be a string naming a ComponentFactory class with a public no-argument
        // constructor; the remaining items are its parameters.
        if (list.length < 1 || list[0].type != 1) {
            return null;
        }

        String className = list[0].string;

        // Set by the factory.
        boolean[] xyStretchable = new boolean[] {false, false};

        StyleValue[] formalParameters = new StyleValue[list.length - 1];
        if (formalParameters.length > 0) {
            System.arraycopy(list, 1, formalParameters, 0, formalParameters.length);
        }

        Class factoryClass;
        try {
            factoryClass = Class.forName(className);
        } catch (Exception e) {
            reportExtensionError("cannot load ComponentFactory class " +
                                 className, e);
            return null;
        }

        ComponentFactory factory;
        try {
            factory = (ComponentFactory)factoryClass.newInstance();
        } catch (Exception e) {
            reportExtensionError("cannot create an instance of " +
                                 "ComponentFactory class " + className, e);
            return null;
        }

        Component component;
        try {
            // The factory may set the two stretch flags through xyStretchable; otherwise both stay
            // false.
            component =
                factory.createComponent(elementView.getElement(), style,
                                        formalParameters, this, xyStretchable);
        } catch (Exception e) {
            reportExtensionError("cannot invoke createComponent(Element, " +
                                 "Style, StyleValue[], StyledViewFactory, " +
                                 "boolean[]) for instance of " + className, e);
            return null;
        }

        ComponentBoxVP vp =
            new ComponentBoxVP(style, component, elementView, viewId);
        // The flags are copied onto the view part after the component exists, so the factory's
        // choice decides how the part stretches.
        vp.setXStretchable(xyStretchable[0]);
        vp.setYStretchable(xyStretchable[1]);
        return vp;
    }

    private StyledElementViewPart
        gadgetContentToViewPart(GadgetFactory factory, StyleValue[] list,
                                Style style,
                                StyledElementView elementView,
                                int viewId)
    {
        String className;
        StyleValue[] formalParameters;

        // A factory chosen from the function name receives every item as a parameter. For
        // gadget(), item 0 names the factory class and only the rest are parameters.
        if (factory != null) {
            className = factory.getClass().getName();
            formalParameters = list;
        } else {
            if (list.length < 1 || list[0].type != 1) {
                return null;
            }

            className = list[0].string;
            Class factoryClass;

            try {
                factoryClass = Class.forName(className);
            } catch (Exception e) {
                reportExtensionError("cannot load GadgetFactory class " +
                                     className, e);
                return null;
            }

            try {
                factory = (GadgetFactory)factoryClass.newInstance();
            } catch (Exception e) {
                reportExtensionError("cannot create an instance of " +
                                     "GadgetFactory class " + className, e);
                return null;
            }

            formalParameters = new StyleValue[list.length - 1];
            if (formalParameters.length > 0) {
                System.arraycopy(list, 1, formalParameters, 0,
                                 formalParameters.length);
            }
        }

        Gadget gadget;

        try {
            gadget = factory.createGadget(elementView, viewId, style,
                                          formalParameters, this);
        } catch (Exception e) {
            reportExtensionError("cannot invoke " +
                                 "createGadget(StyledElementView, int, Style, " +
                                 "StyleValue[], StyledViewFactory) " +
                                 "for instance of class " +
                                 className, e);
            return null;
        }

        try {
            // A gadget that is not a StyledElementViewPart makes this cast throw, and the error is
            // reported.
            return (StyledElementViewPart) gadget;
        } catch (Exception e) {
            reportExtensionError("gadget class " +
                                 gadget.getClass().getName() +
                                 " does not implement interface " +
                                 "StyledElementViewPart", e);
            return null;
        }
    }

    // rows(row(...), ..., row(...), property-value...)
    private StyledElementViewPart
        rowsContentToViewPart(StyleValue[] list, Style style,
                              StyledElementView elementView,
                              int viewId)
    {
        // The leading row() items form the table, and counting stops at the first other item.
        // Example: four items of which the first two are row() give rowLength 2, and items from
        // index 2 are handed to valueListToStyleSpec.
        int rowLength = 0;
        for (int i = 0; i < list.length; ++i) {
            StyleValue value = list[i];
            if (value.type == 28 &&
                "row".equals(value.string)) {
                ++rowLength;
            } else {
                break;
            }
        }

        if (rowLength == 0) {
            return null;
        }

        StyleSpec spec = null;

        // The trailing items build a spec shared by every row, merged later with the row's and the
        // cell's own specs.
        if (rowLength < list.length) {
            spec = StyledViewFactoryUtil.valueListToStyleSpec(list, rowLength);
        }

        TableBodyVP tableBody = new TableBodyVP(style, elementView, viewId);

        for (int i = 0; i < rowLength; ++i) {
            TableBody.Cell[] cells = contentToRow(list[i].list, spec, style,
                                                  elementView, viewId);
            // One failing row discards the whole table.
            if (cells == null) {
                return null;
            }
            tableBody.addRow(cells);
        }

        return tableBody;
    }

    private StyledElementViewPart
        rowContentToViewPart(StyleValue[] list, Style style,
                             StyledElementView elementView,
                             int viewId)
    {
        // A lone row() still becomes a one-row table body.
        TableBody.Cell[] cells = contentToRow(list, null, style,
                                              elementView, viewId);
        if (cells == null) {
            return null;
        }

        TableBodyVP tableBody = new TableBodyVP(style, elementView, viewId);
        tableBody.addRow(cells);

        return tableBody;
    }

    // row(cell(...), ..., cell(...), property-value...)
    private TableBody.Cell[] contentToRow(StyleValue[] list, StyleSpec spec,
                                          Style style,
                                          StyledElementView elementView,
                                          int viewId)
    {
        // Counts the leading cell() items, as rows does for row(); items after them build a row
        // spec. A row with no cell() item fails.
        int cellLength = 0;
        for (int i = 0; i < list.length; ++i) {
            StyleValue value = list[i];
            if (value.type == 28 &&
                "cell".equals(value.string)) {
                ++cellLength;
            } else {
                break;
            }
        }

        if (cellLength == 0) {
            return null;
        }

        StyleSpec spec2 = null;

        if (cellLength < list.length) {
            spec2 = StyledViewFactoryUtil.valueListToStyleSpec(list, cellLength);
        }

        if (spec2 != null) {
            if (spec == null) {
                spec = spec2;
            } else {
                // The outer spec is shared by every row, so it is copied before the row's
                // properties are put into it.
                spec = spec.copy();
                spec.put(spec2);
            }
        }

        TableBody.Cell[] cells = new TableBody.Cell[cellLength];
        for (int i = 0; i < cellLength; ++i) {
            cells[i] = contentToCell(list[i].list, spec, style,
                                     elementView, viewId);
            if (cells[i] == null) {
                // One failing cell discards the whole row.
                return null;
            }
        }

        return cells;
    }

    private StyledElementViewPart
        cellContentToViewPart(StyleValue[] list, Style style,
                              StyledElementView elementView,
                              int viewId)
    {
        TableBody.Cell cell = contentToCell(list, null, style,
                                            elementView, viewId);
        if (cell == null) {
            return null;
        }

        TableBodyVP tableBody = new TableBodyVP(style, elementView, viewId);
        tableBody.addRow(new TableBody.Cell[] {cell});

        return tableBody;
    }

    // cell(content, property-value...)
    private TableBody.Cell contentToCell(StyleValue[] list, StyleSpec spec,
                                         Style style,
                                         StyledElementView elementView,
                                         int viewId)
    {
        // Item 0 is the cell content and the rest are property values. The merged spec styles the
        // cell relative to the enclosing style and supplies its spans, widths and start column.
        if (list.length < 1) {
            return null;
        }

        StyleSpec spec2 = null;

        if (list.length > 1) {
            spec2 = StyledViewFactoryUtil.valueListToStyleSpec(list, 1);
        }

        if (spec2 != null) {
            if (spec == null) {
                spec = spec2;
            } else {
                // Copied before merging, because the incoming spec belongs to the row or table.
                spec = spec.copy();
                spec.put(spec2);
            }
        }

        // Without any spec the cell keeps the ViewParameters defaults for spans, width and start
        // column.
        ViewParameters param = new ViewParameters();

        Element element = elementView.getElement();

        Style newStyle = style;
        if (spec != null) {
            // Cell properties are computed with the enclosing content style as parent, so attr()
            // and xpath() inside them read the element.
            newStyle = specToStyle(spec, style, element, param);
        }
        newStyle = shareStyle(newStyle);

        StyledElementViewPart[] parts =
            contentToViewParts(list[0], newStyle, elementView, viewId);
        if (parts == null) {
            return null;
        }

        // The box belongs to the cell, so the content inside it gets a box-less copy of the cell
        // style.
        Style contentStyle = newStyle.copy();
        contentStyle.resetBox();
        contentStyle = shareStyle(contentStyle);

        StyledElementViewPart vp;
        // Several parts are wrapped in one paragraph; a single part is kept as it is and restyled
        // to the box-less style.
        if (parts.length > 1) {
            vp = contentToParagraph(parts, contentStyle, elementView, viewId);
        } else {
            vp = parts[0];
            vp.setStyle(contentStyle);
        }

        TableBody.Cell cell = new TableBody.Cell();
        // The cast relies on each view part built here also being a Gadget.
        cell.gadget = (Gadget) vp;
        cell.style = newStyle;
        cell.columnSpan = param.columnSpan;
        cell.rowSpan = param.rowSpan;
        cell.widthSpec1 = param.width;
        cell.widthSpec1IsPercent = param.widthIsPercent;
        cell.widthSpec2 = param.proportionalWidth;
        cell.startColumn = param.startColumn;

        return cell;
    }

    // division(content, property-value...)
    private StyledElementViewPart
        divisionContentToViewPart(StyleValue[] list, Style style,
                                  StyledElementView elementView,
                                  int viewId)
    {
        // division() stacks the parts of its content as children of one DivisionVP. Trailing
        // property values restyle it relative to the enclosing style.
        if (list.length < 1) {
            return null;
        }

        Style newStyle = style;

        if (list.length > 1) {
            StyleSpec spec = StyledViewFactoryUtil.valueListToStyleSpec(list, 1);

            if (spec != null) {
                Element element = elementView.getElement();
                ViewParameters param = new ViewParameters();

                newStyle = specToStyle(spec, style, element, param);
            }
        }

        newStyle = shareStyle(newStyle);
        StyledElementViewPart[] parts =
            contentToViewParts(list[0], newStyle, elementView, viewId);
        if (parts == null) {
            return null;
        }

        DivisionVP vp = new DivisionVP(newStyle, elementView, viewId);
        for (int i = 0; i < parts.length; ++i) {
            vp.addChild((Gadget)parts[i]);
        }

        return vp;
    }

    // paragraph(content, property-value...)
    private StyledElementViewPart
        paragraphContentToViewPart(StyleValue[] list, Style style,
                                   StyledElementView elementView,
                                   int viewId)
    {
        // paragraph() flows the parts of its content in one ParagraphVP, with the same property
        // handling as division().
        if (list.length < 1) {
            return null;
        }

        Style newStyle = style;

        if (list.length > 1) {
            StyleSpec spec = StyledViewFactoryUtil.valueListToStyleSpec(list, 1);

            if (spec != null) {
                Element element = elementView.getElement();
                ViewParameters param = new ViewParameters();

                newStyle = specToStyle(spec, style, element, param);
            }
        }

        newStyle = shareStyle(newStyle);
        StyledElementViewPart[] parts =
            contentToViewParts(list[0], newStyle, elementView, viewId);
        if (parts == null) {
            return null;
        }

        return contentToParagraph(parts, newStyle, elementView, viewId);
    }

    /**
     * Builds a paragraph from parts in their order, turning text labels into paragraph text and
     * adding every other part as a gadget.
     */
    private ParagraphVP contentToParagraph(StyledElementViewPart[] parts,
                                           Style style,
                                           StyledElementView elementView,
                                           int viewId)
    {
        ParagraphVP vp = new ParagraphVP(style, elementView, viewId);

        for (int i = 0; i < parts.length; ++i) {
            Gadget gadget;

            if (parts[i] instanceof TextLabelVP) {
                // Text labels become paragraph text.
                TextLabelVP v = (TextLabelVP)parts[i];
                // The paragraph text keeps the label's own style and text, with the same element
                // view and view id.
                gadget = new ParagraphTextVP(v.getStyle(), v.getText(),
                                             elementView, viewId);
            } else {
                gadget = (Gadget)parts[i];
            }

            vp.addChild(gadget);
        }

        return vp;
    }

    //-+-

    private static final class FontInfo {
        /**
         * Key of fontCache. Its fields are public and mutable so that one probe can be refilled
         * for each lookup.
         */
        public String family;
        public int style;
        public int size;

        public FontInfo(String family, int style, int size) {
            this.family = family;
            this.style = style;
            this.size = size;
        }

        /**
         * Families compare case-sensitively here, unlike the case-insensitive family check in
         * specToStyle.
         */
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof FontInfo) {
                FontInfo info = (FontInfo)obj;
                return this.family.equals(info.family) &&
                    this.style == info.style &&
                    this.size == info.size;
            }

            return false;
        }

        public int hashCode() {
            // Example: equal family strings with style 1 and size 12 hash to familyHash ^ 1 ^ 12,
            // so equal keys always hash alike.
            return this.family.hashCode() ^ this.style ^ this.size;
        }
    }

    //-+-

    private Dependency dependencyProbe = new Dependency(null, null, null, null);

    /**
     * One element and attribute pair that a style rule depends on. A null namespace or local part
     * means any.
     */
    private static final class Dependency {
        public Namespace elementNS;
        public String elementLP;
        public Namespace attributeNS;
        public String attributeLP;

        public Dependency(Namespace elementNS, String elementLP,
                          Namespace attributeNS, String attributeLP)
        {
            this.elementNS = elementNS;
            this.elementLP = elementLP;
            this.attributeNS = attributeNS;
            this.attributeLP = attributeLP;
        }

        /**
         * Namespaces compare by reference and local parts by equals(), and null matches only null.
         * A wildcard key therefore equals only another wildcard key, which is why hasDependency
         * probes each wildcard form separately.
         */
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof Dependency) {
                Dependency d =  (Dependency)obj;
                return this.elementNS == d.elementNS &&
                    this.attributeNS == d.attributeNS &&
                    ((this.elementLP == null && d.elementLP == null) ||
                     (this.elementLP != null &&
                      this.elementLP.equals(d.elementLP))) &&
                    ((this.attributeLP == null && d.attributeLP == null) ||
                     (this.attributeLP != null &&
                      this.attributeLP.equals(d.attributeLP)));
            }

            return false;
        }

        public int hashCode() {
            // identityHashCode(null) is 0, so null fields, like the null local parts, add nothing
            // to the hash; reference equality of namespaces keeps this consistent with equals.
            int code = System.identityHashCode(this.elementNS);
            if (this.elementLP == null) {
                code ^= 0;
            } else {
                code ^= this.elementLP.hashCode();
            }

            code ^= System.identityHashCode(this.attributeNS);
            if (this.attributeLP == null) {
                code ^= 0;
            } else {
                code ^= this.attributeLP.hashCode();
            }

            return code;
        }

        /**
         * Wildcards print as {*} for a namespace and * for a local part. Example: (null, para,
         * null, title) prints as "{*}para {*}title".
         */
        public String toString() {
            StringBuffer b = new StringBuffer();

            if (this.elementNS == null) {
                b.append("{*}");
            } else {
                b.append('{');
                b.append(this.elementNS.getURI());
                b.append('}');
            }

            if (this.elementLP == null) {
                b.append('*');
            } else {
                b.append(this.elementLP);
            }

            b.append(' ');

            if (this.attributeNS == null) {
                b.append("{*}");
            } else {
                b.append('{');
                b.append(this.attributeNS.getURI());
                b.append('}');
            }

            if (this.attributeLP == null) {
                b.append('*');
            } else {
                b.append(this.attributeLP);
            }

            return b.toString();
        }
    }

    //--------------------------------------------------------------
    // Scratch data
    //--------------------------------------------------------------

    private static final StyleValue noValue = new StyleValue();

    /**
     * Maps FontInfo keys to Font objects. setStyleSheet does not clear it, because fonts depend
     * only on family, style and size.
     */
    private HashMap fontCache = new HashMap();

    /**
     * Shared by createTextNodeView and, as specs[0], by createElementView. Both clear it before
     * use, and its contents are valid only until the next create call.
     */
    private StyleSpec scratchSpec = new StyleSpec();
    // element itself, element::before, element::after
    private StyleSpec[] specs = new StyleSpec[] {
        scratchSpec, new StyleSpec(), new StyleSpec()
    };

    /**
     * Refilled on every getFont lookup and never stored in the cache.
     */
    private FontInfo fontProbe = new FontInfo(null, 0, 0);

    /**
     * Reused for every extension call: invokeExtension sets all three slots before each invoke.
     */
    private Object[] invokeParams = new Object[3];
    /**
     * The parameter types an extension method must declare to be found by invokeExtension.
     */
    private static final Class[] invokeParamTypes = {
        StyleValue[].class,
        Node.class,
        StyledViewFactory.class
    };
}
