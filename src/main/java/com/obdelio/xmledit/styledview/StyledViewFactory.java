/*
 * Builds editor views for document nodes from a CSS-like style sheet, and hands nodes to the tree
 * view factory when no sheet is set or the parent is a tree view. For each node it gathers
 * specifications into recycled StyleSpec objects from three sources in turn: stylers added before
 * the sheet, the sheet, and stylers added after it. specToStyle then turns them into an interned
 * Style plus ViewParameters, and the display value selects the view class. Content, counters, list
 * markers, tool tips and gadgets are built from style values, with concatenate(), invoke(), attr()
 * and XPath resolved against the node. setStyleSheet records which attribute and structure changes
 * force rebuilds, and the listener methods consult those records.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.gadget.ComponentImageRenderer;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.BackgroundGradient;
import com.obdelio.xmledit.styledgadget.BackgroundImage;
import com.obdelio.xmledit.styledgadget.BackgroundPaint;
import com.obdelio.xmledit.styledgadget.BorderRadius;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.ListStyle;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.stylesheet.Rule;
import com.obdelio.xmledit.stylesheet.Selector;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValueParser;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;
import com.obdelio.xmledit.view.TreeView;
import com.obdelio.xmledit.view.TreeViewFactory;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View factory producing views according to CSS
 * {@link com.obdelio.xmledit.stylesheet.StyleSheet style sheets}.
 */
public class StyledViewFactory extends TreeViewFactory
{
    /**
     * System property containing a ';'-separated list of the packages
     * searched for factory classes.
     */
    public static final String FACTORY_PACKAGE_NAMES_PROPERTY =
        "XXE_FACTORY_PACKAGE_NAMES";

    /**
     * Packages searched, in list order, for a class whose name is derived from a content function
     * name. The array is static, so every factory instance shares it; only the static initializer
     * and addFactoryPackageName replace it.
     */
    private static String[] factoryPackageNames;

    static {
        // The system property is read once, when the class is initialized, so setting it later has
        // no effect on the search list.
        String factoryPackageNames2 =
            System.getProperty(FACTORY_PACKAGE_NAMES_PROPERTY);

        if (factoryPackageNames2 == null) {
            factoryPackageNames =
                new String[] { "com.obdelio.xmledit.form" };
        } else {
            // Splits on ';' and keeps the order given: a property value of "p1;p2" gives { "p1",
            // "p2" } before the form package check below.
            factoryPackageNames = StringUtil.split(factoryPackageNames2, ';');

            // "com.obdelio.xmledit.form" is always searched, even when the property lists other
            // packages. When it is missing it is appended, so it is searched last.
            if (!StringList.contains(factoryPackageNames, 
                                     "com.obdelio.xmledit.form")) {
                factoryPackageNames = StringList.append(factoryPackageNames, 
                                                        "com.obdelio.xmledit.form");
            }
        }
    }

    /**
     * Cache from derived class name to the factory class found for it. Only successful lookups are
     * stored, so a function name with no matching class repeats the full package search on every
     * use. addFactoryPackageName clears it because a newly prepended package may hold a class that
     * should now win.
     */
    private static HashMap<String,Class<?>> factoryNameToClass = 
        new HashMap<String,Class<?>>();

    /**
     * Minimum font size in points.
     */
    public static final int MIN_FONT_SIZE = 6;

    /**
     * Maximum font size in points.
     */
    public static final int MAX_FONT_SIZE = 144;

    /**
     * Parent style of the root element. specToStyle also reads it for keyword values that mean the
     * default: font-family normal, the absolute font-size keywords, color normal and
     * background-color normal.
     */
    private Style defaultStyle;
    /**
     * Created once per factory and reset by setStyleSheet. It receives the counter actions and
     * counter parts registered while views are built, and it reports the elements and attributes
     * that have editors of their own.
     */
    private CustomViewManager customViewManager;
    /**
     * Null means the tree view factory builds every view; each listener and create method below
     * checks this first and delegates to the superclass when it is null.
     */
    private StyleSheet styleSheet;

    //

    private boolean useRebuildExprContext;
    /**
     * While useRebuildExprContext is true, evalXPath creates this context on first need and then
     * reuses it for every evaluation until endRebuildView. Outside a rebuild it stays null, and
     * each evaluation gets a fresh context.
     */
    private ExprContextImpl rebuildExprContext;

    // 

    private HashMap<ComponentImageRenderer,ComponentImageRenderer> sharedRenderers;

    /**
     * Interning table for styles: the first instance of each distinct Style is stored as both key
     * and value, and later equal instances are replaced by it. It depends on Style's equals and
     * hashCode, and setStyleSheet empties it.
     */
    private HashMap<Style,Style> sharedStyles;

    //

    private static final class AttributeDependency
        implements Comparable<AttributeDependency>
    {
        /**
         * A null namespace or local part acts as a wildcard. Namespaces are compared by reference
         * in equals and hashed with System.identityHashCode, so a match needs the very same
         * Namespace object. The fields stay public and mutable so that attrDependencyProbe can be
         * refilled for each lookup.
         */
        public Namespace elementNS;
        public String elementLP;
        public Namespace attributeNS;
        public String attributeLP;

        public AttributeDependency(Namespace elementNS, String elementLP,
                                   Namespace attributeNS, String attributeLP)
        {
            this.elementNS = elementNS;
            this.elementLP = elementLP;
            this.attributeNS = attributeNS;
            this.attributeLP = attributeLP;
        }

        @Override
        public boolean equals(Object o)
        {
            // instanceof already yields false for null, so the null test only makes the rule
            // explicit.
            if (o == null || !(o instanceof AttributeDependency)) {
                return false;
            }

            AttributeDependency o2 = (AttributeDependency) o;
            // Equal when both namespaces are the same objects and each local part is equal or null
            // on both sides. Example: (null, "p", XML, "lang") equals another (null, "p", XML,
            // "lang"), but it does not equal (null, null, XML, "lang"), because wildcards are
            // stored values and are not matched here.
            return (elementNS == o2.elementNS &&
                    attributeNS == o2.attributeNS &&
                    (elementLP == null && o2.elementLP == null ||
                     elementLP != null && elementLP.equals(o2.elementLP)) &&
                    (attributeLP == null && o2.attributeLP == null ||
                     attributeLP != null && attributeLP.equals(o2.attributeLP)));
        }

        @Override
        public int hashCode()
        {
            // XOR of the four parts' hashes, with a null local part contributing 0. It agrees with
            // equals because equal dependencies share the same namespace objects and therefore the
            // same identity hashes.
            int code = System.identityHashCode(elementNS);
            if (elementLP == null) {
                code ^= 0;
            } else {
                code ^= elementLP.hashCode();
            }
            code ^= System.identityHashCode(attributeNS);
            if (attributeLP == null) {
                code ^= 0;
            } else {
                code ^= attributeLP.hashCode();
            }

            return code;
        }

        @Override
        public String toString()
        {
            // Prints the element part and the attribute part separated by a space, each as
            // {namespace URI} followed by the local part, with {*} and * standing for wildcards.
            // The xml:base dependency that setStyleSheet adds prints as "{*}* {" + XML namespace
            // URI + "}base".
            StringBuilder buf = new StringBuilder();
            toString(elementNS, elementLP, buf);
            buf.append(' ');
            toString(attributeNS, attributeLP, buf);
            return buf.toString();
        }

        private String toString(Namespace ns, String lp)
        {
            StringBuilder buf = new StringBuilder();
            toString(ns, lp, buf);
            return buf.toString();
        }

        private void toString(Namespace ns, String lp, StringBuilder buf)
        {
            if (ns == null) {
                buf.append("{*}");
            } else {
                buf.append('{');
                buf.append(ns.uri);
                buf.append('}');
            }

            if (lp == null) {
                buf.append('*');
            } else {
                buf.append(lp);
            }
        }

        @Override
        public int compareTo(AttributeDependency o)
        {
            // Orders by the element part's printed form, then by the attribute part's. The class
            // is private, and in this file the ordering serves only Arrays.sort in
            // printDependencies, which gives a stable listing.
            int cmp = toString(elementNS, elementLP).
                compareTo(toString(o.elementNS, o.elementLP));
            if (cmp == 0) {
                cmp = toString(attributeNS, attributeLP).
                    compareTo(toString(o.attributeNS, o.attributeLP));
            }
            return cmp;
        }
    }

    // Element/attribute pairs whose changes require rebuilding the view.
    // A null namespace or local part matches anything.
    private HashMap<AttributeDependency,AttributeDependency> dependOnAttribute;

    // Elements whose view depends on their children.
    private IdentityHashMap<Name,Name> dependOnChildren;

    // Elements whose view depends on their position among their siblings.
    private IdentityHashMap<Name,When> dependOnSiblings;

    /**
     * True when dependOnChildren or dependOnSiblings holds at least one entry. treeChanged returns
     * false at once while this is false, which skips every per-child probe for sheets without
     * structural selectors.
     */
    private boolean hasStructureDependencies;

    // 

    private StyleValueParser styleValueParser;

    // 

    private Class<?>[] extensionClasses;

    private Object[] extensions;

    /**
     * Maps a method name to { Method, extension instance } once invokeExtension has found it. It
     * exists only when at least one extension loaded.
     */
    private HashMap<String,Object[]> extensionMethods;

    // Recycled //

    private StyleSpec spec0 = new StyleSpec();

    // element, :before, :after
    private StyleSpec[] specs = new StyleSpec[] {
        spec0, new StyleSpec(), new StyleSpec()
    };

    /**
     * Reused key for hasDependency, so a lookup allocates nothing. Its fields are overwritten on
     * every call and keep the last probed values afterwards, so it must never be stored in
     * dependOnAttribute.
     */
    private AttributeDependency attrDependencyProbe =
        new AttributeDependency(null, null, null, null);

    /**
     * Argument array reused for every reflective call in invokeExtension. It is filled as {
     * arguments without the method name, node, this }, matching invokeParamTypes.
     */
    private Object[] invokeParams = new Object[3];

    /**
     * Exact parameter list an extension method must declare. Class.getMethod finds only public
     * methods, inherited ones included, whose parameters match this list exactly.
     */
    private static final Class<?>[] invokeParamTypes = new Class<?>[] {
        StyleValue[].class, Node.class, StyledViewFactory.class
    };

    // User interface //

    /**
     * Constructor.
     */
    public StyledViewFactory(DocumentView docView)
    {
        super(docView);

        // Default root parent: padding of 5 on every side, the default font, and black text on
        // white. Margins, borders and other fields keep whatever a new Style holds.
        defaultStyle = new Style();

        defaultStyle.paddingTop = 5;
        defaultStyle.paddingRight = 5;
        defaultStyle.paddingBottom = 5;
        defaultStyle.paddingLeft = 5;
        defaultStyle.fontSpec = FontSpec.getDefault();

        defaultStyle.backgroundColor = Color.white;
        defaultStyle.color = Color.black;

        // The manager must exist before setStyleSheet runs, because setStyleSheet resets it first
        // thing.
        customViewManager = new CustomViewManager(this);

        // The maps are created once here; setStyleSheet only clears them, so they are never null.
        sharedRenderers = new HashMap<ComponentImageRenderer,ComponentImageRenderer>();
        sharedStyles = new HashMap<Style,Style>();
        dependOnAttribute = new HashMap<AttributeDependency,AttributeDependency>();
        dependOnChildren = new IdentityHashMap<Name,Name>();
        dependOnSiblings = new IdentityHashMap<Name,When>();
    }

    /**
     * Specifies the style sheet to use.
     * <p>When no style sheet is set, the views are those created by the
     * tree view factory.
     * @param styleSheet style sheet to use; may be null. 
     * @see com.obdelio.xmledit.stylesheet.StyleSheet
     */
    public void setStyleSheet(StyleSheet styleSheet)
    {
        StyleSheet oldStyleSheet = this.styleSheet;
        this.styleSheet = styleSheet;
        // Everything derived from the previous sheet is dropped before the new one is analysed.
        // This includes the intrinsic stylers added with addIntrinsicStyleSpecs, which therefore
        // have to be added again after each sheet change.
        customViewManager.reset();
        useRebuildExprContext = false;
        rebuildExprContext = null;
        sharedRenderers.clear();
        sharedStyles.clear();
        dependOnAttribute.clear();
        dependOnChildren.clear();
        dependOnSiblings.clear();
        hasStructureDependencies = false;
        styleValueParser = null;
        extensionClasses = null;
        extensions = null;
        extensionMethods = null;
        stylersAfter = null;
        stylersBefore = null;

        if (styleSheet != null) {
            // Any element may depend on xml:base.
            AttributeDependency dependency =
                new AttributeDependency(null, null, Namespace.XML, "base");
            dependOnAttribute.put(dependency, dependency);

            // Dependencies are recorded before the document is rebuilt below, so attributeChanged
            // and treeChanged already answer for the new rules.
            analyzeDependencies();

            // callFunction needs the parser to re-read concatenate() results. Extensions are
            // loaded before any view is built, because invoke() calls may run during the rebuild
            // below.
            styleValueParser = new StyleValueParser();
            initExtensions();

            // Registers the sheet's font-face declarations with this factory before any style asks
            // for a font family.
            FontFaces.register(this.styleSheet.getFontFaces(), this);
        }

        // Rebuilding from the root applies the new sheet, or the plain tree views when the sheet
        // is null, to the whole document. With no document set, nothing is rebuilt here.
        if (doc != null) {
            docView.rebuildView(doc.getRootElement());
        }
    }

    @Override
    public void beginRebuildView(Node node)
    {
        // From here until endRebuildView, evalXPath shares one XPath context, created on its first
        // use, instead of making one per evaluation.
        useRebuildExprContext = true;
        rebuildExprContext = null;
    }

    @Override
    public void endRebuildView(Node node)
    {
        // Drops the shared context, so evaluations outside a rebuild create fresh ones again.
        useRebuildExprContext = false;
        rebuildExprContext = null;
    }

    private void initExtensions()
    {
        // Each @extension entry names a class that needs a public constructor taking (String[],
        // StyledViewFactory). Instances are appended in declaration order, which is also the order
        // invokeExtension searches for methods.
        StyleSheet.ExtensionInfo[] allExtensionInfo = 
            styleSheet.getAllExtensionInfo();
        if (allExtensionInfo == null) {
            return;
        }

        for (StyleSheet.ExtensionInfo info : allExtensionInfo) {
            Class<?> extensionClass;
            try {
                extensionClass = Class.forName(info.className);
            } catch (Throwable th) {
                reportError("cannot load @extension class " + info.className,
                            th);
                // Loading, constructor lookup and construction failures are each reported and end
                // the loop: extensions declared earlier stay loaded and later ones are not tried.
                break;
            }

            Constructor<?> constructor;
            try {
                constructor = extensionClass.getConstructor(String[].class, 
                                                            StyledViewFactory.class);
            } catch (Exception ex) {
                reportError("constructor " + info.className + 
                            "(String[], StyleViewFactory)" + " not found", ex);
                break;
            }

            Object extension;
            try {
                extension = constructor.newInstance(info.parameters, this);
            } catch (Throwable th) {
                reportError("cannot invoke constructor " + info.className + 
                            "(String[], StyleViewFactory)", th);
                break;
            }

            // The two arrays grow by one together for each loaded extension, so index i always
            // describes the same extension in both.
            if (extensionClasses == null) {
                extensionClasses = new Class<?>[] { extensionClass };
                extensions = new Object[] { extension };
            } else {
                int count = extensionClasses.length;

                Class<?>[] classes = new Class<?>[count+1];
                System.arraycopy(extensionClasses, 0, classes, 0, count);
                classes[count] = extensionClass;
                extensionClasses = classes;

                Object[] objects = new Object[count+1];
                System.arraycopy(extensions, 0, objects, 0, count);
                objects[count] = extension;
                extensions = objects;
            }
        }

        // The method cache exists only when some extension loaded. invokeExtension returns before
        // using the cache whenever extensionClasses is null.
        if (extensionClasses != null) {
            extensionMethods = new HashMap<String,Object[]>();
        }
    }

    void reportError(String msg, Throwable ex)
    {
        // Writes one line to standard error, prefixed with the sheet URL, plus the detailed reason
        // when a throwable is given. It reads styleSheet, so every caller runs while a sheet is
        // set.
        System.err.print("style sheet '" + styleSheet.getURL() + "': " + 
                         msg);
        if (ex == null) {
            System.err.println();
        } else {
            System.err.println(": " + ThrowableUtil.detailedReason(ex));
        }
    }

    /**
     * Returns the style sheet to use.
     * @see #setStyleSheet
     */
    public StyleSheet getStyleSheet()
    {
        return styleSheet;
    }

    /**
     * Specifies the style used as the parent style of the root element.
     * @see #applyStyleDefaults
     */
    public void setDefaultStyle(Style defaultStyle)
    {
        this.defaultStyle = defaultStyle;
    }

    /**
     * Returns the style used as the parent style of the root element.
     * @see #setDefaultStyle
     */
    public Style getDefaultStyle()
    {
        return defaultStyle;
    }

    /**
     * Returns the resolution, in dots per inch, with which absolute lengths
     * (in, cm, pt, ...) are converted to pixels: that of the style sheets.
     */
    public double getScreenResolution()
    {
        return FontSpec.getCSSResolution();
    }

    /**
     * Rebuilds the view of the whole document, if any.
     */
    public void applyStyleDefaults()
    {
        // The same whole-document rebuild that setStyleSheet performs. Call it after
        // setDefaultStyle so the root and everything inheriting from it pick up the new default.
        if (doc != null) {
            docView.rebuildView(doc.getRootElement());
        }
    }

    /**
     * Probes dependOnAttribute with the 16 combinations of element form and attribute form. The
     * four attribute forms (exact, any namespace, any local part, anything) form the outer loop;
     * the four element forms, in the same order, form the inner one. Example: a change to
     * {ns}title on {ns}doc matches a stored (null, "doc", ns, "title") at the second probe. False
     * comes back only after all 16 probes miss.
     */
    public boolean hasDependency(Name elementName, Name attributeName)
    {
        Namespace elementNS = elementName.namespace;
        String elementLP = elementName.localPart;
        Namespace attributeNS = attributeName.namespace;
        String attributeLP = attributeName.localPart;

        // Try every combination of exact and wildcard names.

        attrDependencyProbe.attributeNS = attributeNS;
        // Exact attribute name first, tried against each element form.
        attrDependencyProbe.attributeLP = attributeLP;

        attrDependencyProbe.elementNS = elementNS;
        attrDependencyProbe.elementLP = elementLP;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = null;
        attrDependencyProbe.elementLP = elementLP;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = elementNS;
        attrDependencyProbe.elementLP = null;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = null;
        attrDependencyProbe.elementLP = null;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        // Attribute with the same local part in any namespace, as recorded from selectors written
        // with the ANY_NAMESPACE form.
        attrDependencyProbe.attributeNS = null;
        attrDependencyProbe.attributeLP = attributeLP;

        attrDependencyProbe.elementNS = elementNS;
        attrDependencyProbe.elementLP = elementLP;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = null;
        attrDependencyProbe.elementLP = elementLP;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = elementNS;
        attrDependencyProbe.elementLP = null;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = null;
        attrDependencyProbe.elementLP = null;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        // Any attribute in the exact namespace.
        attrDependencyProbe.attributeNS = attributeNS;
        attrDependencyProbe.attributeLP = null;

        attrDependencyProbe.elementNS = elementNS;
        attrDependencyProbe.elementLP = elementLP;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = null;
        attrDependencyProbe.elementLP = elementLP;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = elementNS;
        attrDependencyProbe.elementLP = null;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = null;
        attrDependencyProbe.elementLP = null;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        // Any attribute at all, the wildcard that analyzeDependencies records for rules whose
        // display is a function.
        attrDependencyProbe.attributeNS = null;
        attrDependencyProbe.attributeLP = null;

        attrDependencyProbe.elementNS = elementNS;
        attrDependencyProbe.elementLP = elementLP;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = null;
        attrDependencyProbe.elementLP = elementLP;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = elementNS;
        attrDependencyProbe.elementLP = null;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        attrDependencyProbe.elementNS = null;
        attrDependencyProbe.elementLP = null;
        if (dependOnAttribute.containsKey(attrDependencyProbe)) {
            return true;
        }

        // No stored dependency covers this element and attribute pair.
        return false;
    }

    /**
     * Declares that the view of the specified elements must be rebuilt
     * when the specified attribute changes. A null namespace or local part
     * matches any.
     * @see #addDependencyOnChildren
     * @see #removeDependency
     */
    public void addDependency(Namespace elementNS, String elementLP,
                              Namespace attributeNS, String attributeLP)
    {
        // The dependency is stored as both key and value, so adding an equal dependency a second
        // time leaves one entry.
        AttributeDependency dependency = 
            new AttributeDependency(elementNS, elementLP, attributeNS, attributeLP);

        dependOnAttribute.put(dependency, dependency);
    }

    /**
     * Removes a dependency added using {@link #addDependency}.
     * @see #addDependency
     */
    public void removeDependency(Namespace elementNS, String elementLP,
                                 Namespace attributeNS, String attributeLP)
    {
        // Removal needs the same four parts as when the dependency was added: removing an exact
        // pair leaves any wildcard entry that also covers it.
        AttributeDependency dependency =
            new AttributeDependency(elementNS, elementLP, attributeNS, attributeLP);
        dependOnAttribute.remove(dependency);
    }

    /**
     * Declares that the view of the specified elements must be rebuilt
     * when their children change. A null namespace or local part matches any.
     * @see #addDependency
     * @see #removeDependencyOnChildren
     */
    public void addDependencyOnChildren(Namespace elementNS, String elementLP)
    {
        // Wildcards are turned into the ANY_NAMESPACE and ANY_LOCAL_PART names, which are the
        // forms dependOnChildren probes for.
        if (elementNS == null) {
            elementNS = Namespace.ANY_NAMESPACE;
        }
        if (elementLP == null) {
            elementLP = Name.ANY_LOCAL_PART;
        }
        Name elementName = Name.get(elementNS, elementLP);

        dependOnChildren.put(elementName, elementName);
        // Set even when the name was already present, so the early exit in treeChanged no longer
        // applies.
        hasStructureDependencies = true;
    }

    /**
     * Removes a dependency added using {@link #addDependencyOnChildren}.
     * @see #addDependencyOnChildren
     */
    public void removeDependencyOnChildren(Namespace elementNS, String elementLP)
    {
        if (elementNS == null) {
            elementNS = Namespace.ANY_NAMESPACE;
        }
        if (elementLP == null) {
            elementLP = Name.ANY_LOCAL_PART;
        }
        Name elementName = Name.get(elementNS, elementLP);

        dependOnChildren.remove(elementName);

        hasStructureDependencies = !dependOnChildren.isEmpty();
    }

    // Finds out from the rules of the style sheet which attribute and
    // structure changes require rebuilding views.
    private void analyzeDependencies()
    {
        // Walks every rule's selector, a chain of matchers each holding tests, and records each
        // dependency a test or a property value creates. Attribute tests and value references go
        // to dependOnAttribute, child-based tests to dependOnChildren, positional tests to
        // dependOnSiblings.
        for (Rule rule : styleSheet.getRules()) {
            Selector.Matcher[] matchers = rule.getSelector().matchers;
            int nmatchers = matchers.length;

            for (int m=0; m<nmatchers; m++) {
                Selector.Test[] tests = matchers[m].tests;

                // Element part taken from this matcher's first test: a name, a namespace, or a
                // full wildcard when the first test does not name the element.
                AttributeDependency attributeDependent =
                    getAttributeDependent(tests);

                for (Selector.Test test : tests) {

                    switch (test.type) {
                    case IS_FIRST_CHILD:
                    case IS_LAST_CHILD:
                    case IS_FIRST_OF_TYPE:
                    case IS_LAST_OF_TYPE:
                        {
                            // Positional pseudo-classes on a named element: :first-child records
                            // FIRST_CHILD, :last-child records LAST_CHILD, and the of-type forms
                            // record CHILD, because the first or last of a type can change on any
                            // insertion or removal among the siblings.
                            Name name = getMatchedName(tests);
                            if (name != null) {
                                When when;

                                switch (test.type) {
                                case IS_FIRST_CHILD:
                                    when = When.FIRST_CHILD;
                                    break;
                                case IS_LAST_CHILD:
                                    when = When.LAST_CHILD;
                                    break;
                                default:
                                    when = When.CHILD;
                                    break;
                                }

                                addSiblingDependency(name, when);
                            } else {
                                // Without an element name, and when the next matcher is a parent
                                // relation, the parent named there is marked as depending on its
                                // children, so a change among its children rebuilds it.
                                if (m+1 < nmatchers &&
                                    matchers[m+1].subject == Selector.Subject.PARENT) {
                                    name = getMatchedName(matchers[m+1].tests);
                                    if (name != null) {
                                        dependOnChildren.put(name, name);
                                    }
                                }
                            }
                            break;
                        }

                    case HAS_ATTRIBUTE:
                    case ATTRIBUTE_EQUALS:
                    case ATTRIBUTE_CONTAINS:
                    case ATTRIBUTE_DASH_MATCH:
                    case ATTRIBUTE_STARTS_WITH:
                    case ATTRIBUTE_ENDS_WITH:
                    case ATTRIBUTE_HAS_SUBSTRING:
                        {
                            // ANY_NAMESPACE becomes null, the wildcard form that dependOnAttribute
                            // stores.
                            Namespace ns = test.name.namespace;
                            if (ns == Namespace.ANY_NAMESPACE) {
                                ns = null;
                            }

                            addDependency(attributeDependent.elementNS,
                                          attributeDependent.elementLP,
                                          ns, test.name.localPart);
                            break;
                        }

                    // :lang() tests read xml:lang, so that attribute is recorded for the tested
                    // element.
                    case LANGUAGE_IS:
                        addDependency(attributeDependent.elementNS,
                                      attributeDependent.elementLP,
                                      Namespace.XML, "lang");
                        break;

                    // Emptiness tests and tests for contained processing instructions or elements
                    // depend on the children. Only a named element is recorded; an unnamed one
                    // adds nothing.
                    case IS_EMPTY:
                    case CONTAINS_PI:
                    case CONTAINS_ELEMENT:
                        {
                            Name name = getMatchedName(tests);
                            if (name != null) {
                                dependOnChildren.put(name, name);
                            }
                            break;
                        }

                    default:
                        break;
                    }
                }

                // A sibling relation with the next matcher means order among siblings matters, so
                // the named element gets a CHILD dependency.
                if (m+1 < nmatchers &&
                    matchers[m+1].subject == Selector.Subject.PREDECESSOR) {
                    Name name = getMatchedName(tests);
                    if (name != null) {
                        addSiblingDependency(name, When.CHILD);
                    }
                }
            }

            // Property values are tied to the first matcher's element part; a rule without
            // matchers gets the full wildcard, that is, any element.
            StyleSpec spec = rule.getStyleSpec();

            AttributeDependency attributeDependent;

            if (nmatchers > 0) {
                attributeDependent = getAttributeDependent(matchers[0].tests);
            } else {
                attributeDependent = new AttributeDependency(null, null, null, null);
            }

            // When display is a function, its result may hang on anything, so instead of scanning
            // each property the element gets a dependency on every attribute.
            boolean displayIsFunction = 
                spec.display != null && spec.display.type == StyleValue.Type.FUNCTION;

            if (displayIsFunction) {
                // Any attribute change may affect the view.
                addDependency(attributeDependent.elementNS,
                              attributeDependent.elementLP,
                              null,
                              null);
            } else {
                // Reads every StyleValue field of the spec through the reflective field table and
                // records attr() references and attribute names found in XPath text. A field that
                // cannot be read is treated as unset.
                for (int i=0; i<StyledViewFactoryUtil.STYLE_SPEC_FIELD_COUNT; i++) {
                    Field f = StyledViewFactoryUtil.STYLE_SPEC_FIELDS[i];
                    StyleValue v;

                    try {
                        v = (StyleValue) f.get(spec);
                    } catch (IllegalAccessException ex) {
                        v = null;
                        ex.printStackTrace();
                    }

                    if (v != null) {
                        addAttributeDependencies(v, styleSheet, 
                                                 attributeDependent,
                                                 dependOnAttribute);
                    }
                }
            }
        }

        // Computed once after all rules. Sheets without child or sibling selectors let treeChanged
        // return immediately.
        hasStructureDependencies = dependOnChildren.size() > 0 ||
            dependOnSiblings.size() > 0;
    }

    /**
     * Returns the name only when the first test is an element-name test. For a universal or
     * attribute-only first test it returns null, and callers then record nothing or look at the
     * parent matcher.
     */
    private static final Name getMatchedName(Selector.Test[] tests)
    {
        Name name = null;

        if (tests.length > 0) {
            Selector.Test test = tests[0];

            if (test.type == Selector.TestType.ELEMENT_NAME_IS) {
                name = test.name;
            }
        }

        return name;
    }

    private void addSiblingDependency(Name name, When when)
    {
        // Merges with the existing entry for the name. An identical value is kept, and two
        // different values widen to CHILD. Example: p:first-child followed by p:last-child leaves
        // p mapped to CHILD, since either end of the sibling list may matter.
        When oldWhen = dependOnSiblings.get(name);

        if (when == oldWhen) {
            return;
        }

        if (oldWhen != null) {
            when = When.CHILD;
        }

        dependOnSiblings.put(name, when);
    }

    // Returns the element part of a dependency; the attribute part is null.
    private static final AttributeDependency getAttributeDependent(Selector.Test[] tests)
    {
        if (tests.length > 0) {
            Selector.Test test = tests[0];

            // An element-name test gives its namespace (ANY_NAMESPACE as null) and local part. A
            // namespace test gives that namespace with any local part. Any other first test gives
            // a full wildcard element.
            switch (test.type) {
            case ELEMENT_NAME_IS:
                {
                    Namespace ns = test.name.namespace;
                    if (ns == Namespace.ANY_NAMESPACE) {
                        ns = null;
                    }

                    return new AttributeDependency(ns, 
                                                   test.name.localPart,
                                                   null, null);
                }

            case ELEMENT_NAMESPACE_IS:
                return new AttributeDependency(test.name.namespace,
                                               null, null, null);

            default:
                return new AttributeDependency(null, null, null, null);
            }
        } else {
            return new AttributeDependency(null, null, null, null);
        }
    }

    /**
     * Walks one style value recursively. attr() adds a dependency directly, XPath text is scanned
     * with the pattern, and lists, counters and function arguments are searched item by item.
     * Other value types refer to no attribute.
     */
    private static final void addAttributeDependencies(StyleValue v, 
                                                       StyleSheet styleSheet,
                                                       AttributeDependency dependent, 
                                                       HashMap<AttributeDependency,AttributeDependency> dependencies)
    {
        switch (v.type) {
        case ATTRIBUTE:
            {
                Namespace ns = v.name.namespace;
                if (ns == Namespace.ANY_NAMESPACE) {
                    ns = null;
                }

                AttributeDependency dependency = 
                    new AttributeDependency(dependent.elementNS,
                                            dependent.elementLP,
                                            ns, v.name.localPart);
                dependencies.put(dependency, dependency);
            }
            break;

        case XPATH:
            // The expression's source text is in v.string and goes to the pattern scan in the
            // overload below.
            addAttributeDependencies(v.string, styleSheet, 
                                     dependent, dependencies);
            break;

        case LIST:
        case COUNTER:
        case COUNTERS:
        case FUNCTION:
            {
                StyleValue[] vs = v.list;
                for (StyleValue vf : vs) {
                    addAttributeDependencies(vf, styleSheet, 
                                             dependent, dependencies);
                }
            }
            break;

        default:
            break;
        }
    }

    // Attribute references in XPath expressions: @name or attribute::name.
    private static final Pattern xpathAttributePattern = 
        Pattern.compile("(@|(attribute::))([\\p{L}_:][\\p{L}_:\\p{N}\\.\\-]*)");

    private static final void addAttributeDependencies(String xpathExpr, 
                                                       StyleSheet styleSheet,
                                                       AttributeDependency dependent, 
                                                       HashMap<AttributeDependency,AttributeDependency> dependencies)
    {
        if (xpathExpr == null ||
            (xpathExpr.indexOf('@') < 0 && xpathExpr.indexOf("attribute::") < 0)) {
            // Quick check which saves us running the regex.
            return;
        }

        Matcher matcher = xpathAttributePattern.matcher(xpathExpr);

        while (matcher.find()) {
            // Group 3 always takes part in a match of this pattern, so the null test never fails
            // for it.
            String expandedName = matcher.group(3);
            if (expandedName != null) {
                Name name = Name.parse(expandedName, true, styleSheet);
                if (name != null) {
                    AttributeDependency dependency = 
                        new AttributeDependency(dependent.elementNS,
                                                dependent.elementLP,
                                                name.namespace, name.localPart);
                    dependencies.put(dependency, dependency);
                }
            }
        }
    }

    //

    private void printDependencies(PrintStream out)
    {
        // Debug listing of the three dependency tables on the given stream. Each table is sorted
        // first for a stable order, and an empty table prints nothing at all.
        int n = dependOnAttribute.size();
        if (n > 0) {
            AttributeDependency[] dependencies = 
                new AttributeDependency[n];
            dependOnAttribute.values().toArray(dependencies);
            if (n > 1) {
                Arrays.sort(dependencies);
            }

            out.println("-----------------");
            out.println("dependOnAttribute");
            out.println("-----------------");

            for (AttributeDependency dep : dependencies) {
                out.println(dep);
            }
        }

        n = dependOnChildren.size();
        if (n > 0) {
            Name[] names = new Name[n];
            dependOnChildren.values().toArray(names);
            if (n > 1) {
                // Names sort in their natural order. Sibling entries print as the name followed by
                // FIRST_CHILD, LAST_CHILD or CHILD.
                Arrays.sort(names);
            }

            out.println("----------------");
            out.println("dependOnChildren");
            out.println("----------------");

            for (Name name : names) {
                out.println(name);
            }
        }

        n = dependOnSiblings.size();
        if (n > 0) {
            Name[] names = new Name[n];
            dependOnSiblings.keySet().toArray(names);
            if (n > 1) {
                Arrays.sort(names);
            }

            out.println("----------------");
            out.println("dependOnSiblings");
            out.println("----------------");

            for (Name name : names) {
                out.print(name);
                out.print(' ');
                out.println(dependOnSiblings.get(name));
            }
        }
    }

    //

    /**
     * Returns the {@link CustomViewManager} associated with this {@code
     * StyledViewFactory}.
     */
    public CustomViewManager getCustomViewManager()
    {
        return customViewManager;
    }

    //

    /**
     * Convenience method equivalent to addIntrinsicStyleSpecs(styler, false).
     */
    public void addIntrinsicStyleSpecs(StyleSpecs styler)
    {
        addIntrinsicStyleSpecs(styler, false);
    }

    /**
     * Adds an additional set of style specifications used to style the
     * nodes of the associated document.
     * @param styler set of style specifications
     * @param afterUserStyleSheet if {@code true}, {@code styler} is
     * consulted after the style sheet; otherwise before it
     */
    public void addIntrinsicStyleSpecs(StyleSpecs styler, boolean afterUserStyleSheet)
    {
        // Each call appends to the chosen list, so stylers are consulted in the order they were
        // added. The array is replaced rather than changed in place, so an array already returned
        // by getAllIntrinsicStyleSpecs keeps its old contents.
        if (afterUserStyleSheet) {
            if (stylersAfter == null) {
                stylersAfter = new StyleSpecs[] { styler };
            } else {
                StyleSpecs[] tmp = stylersAfter;
                int size = tmp.length;

                stylersAfter = new StyleSpecs[size+1];
                System.arraycopy(tmp, 0, stylersAfter, 0, size);
                stylersAfter[size] = styler;
            }
        } else {
            if (stylersBefore == null) {
                stylersBefore = new StyleSpecs[] { styler };
            } else {
                StyleSpecs[] tmp = stylersBefore;
                int size = tmp.length;

                stylersBefore = new StyleSpecs[size+1];
                System.arraycopy(tmp, 0, stylersBefore, 0, size);
                stylersBefore[size] = styler;
            }
        }
    }

    /**
     * Null until a styler is added; setStyleSheet resets both lists to null.
     */
    private StyleSpecs[] stylersBefore;
    private StyleSpecs[] stylersAfter;

    /**
     * Returns the style specifications added using
     * {@link #addIntrinsicStyleSpecs(StyleSpecs, boolean)} with the same
     * {@code afterUserStyleSheet} argument; may be null.
     */
    public StyleSpecs[] getAllIntrinsicStyleSpecs(boolean afterUserStyleSheet)
    {
        return afterUserStyleSheet ? stylersAfter : stylersBefore;
    }

    //

    /**
     * Returns a renderer identical to the one specified.
     * <p>This method never returns null.
     */
    public ComponentImageRenderer shareRenderer(ComponentImageRenderer r)
    {
        // Interning: the first renderer equal to r is kept and returned for every later equal one
        // until setStyleSheet clears the table. Sharing relies on ComponentImageRenderer's equals
        // and hashCode.
        ComponentImageRenderer r2 = sharedRenderers.get(r);
        if (r2 == null) {
            sharedRenderers.put(r, r);
            r2 = r;
        }

        return r2;
    }

    /**
     * Returns a style identical to the one specified.
     * <p>This method never returns null.
     */
    public Style shareStyle(Style s)
    {
        // The returned instance may be shared by many views. Code in this file always copies a
        // style before changing it, as createTextView and adjustMarginLeftForListMarker do.
        Style s2 = sharedStyles.get(s);
        if (s2 == null) {
            sharedStyles.put(s, s);
            s2 = s;
        }

        return s2;
    }

    // Implementation //

    @Override
    public void setDocument(Document doc)
    {
        // The custom view manager follows the same document as the tree view factory.
        super.setDocument(doc);
        customViewManager.setDocument(doc);
    }

    /**
     * When a sibling change can alter an element's matching: only when it becomes or stops being
     * the first child, the last child, or after any change among the children.
     */
    private enum When {
        FIRST_CHILD, LAST_CHILD, CHILD
    }

    @Override // DocumentListener
    public ViewFactory.Effect attributeChanged(AttributeEvent event, int listenerIndex)
    {
        if (styleSheet == null) {
            return super.attributeChanged(event, listenerIndex);
        }

        // The listener data holds the element's view, when one was built.
        Element element = event.getElementSource();
        ElementView elementView =
            (ElementView) element.getDocumentListenerData(listenerIndex);

        // An element without a view has nothing to rebuild.
        if (elementView == null) {
            return ViewFactory.Effect.SKIP;
        }

        // Views that the tree factory built are rebuilt on every attribute change, whatever the
        // sheet says.
        if (elementView instanceof TreeView) {
            return ViewFactory.Effect.REBUILD;
        }

        Name attributeName = event.getName();

        // Attributes that have an editor registered in the custom view manager never trigger a
        // rebuild here.
        if (customViewManager.hasAttributeEditorFor(element, attributeName)) {
            return ViewFactory.Effect.SKIP;
        }

        // Otherwise only a recorded dependency, from sheet analysis or addDependency, causes a
        // rebuild.
        if (hasDependency(element.getName(), attributeName)) {
            return ViewFactory.Effect.REBUILD;
        }

        return ViewFactory.Effect.SKIP;
    }

    @Override // DocumentListener
    public boolean treeChanged(TreeEvent event, int listenerIndex)
    {
        if (styleSheet == null) {
            return super.treeChanged(event, listenerIndex);
        }

        // Sheets without child or sibling dependencies never rebuild on tree changes.
        if (!hasStructureDependencies) {
            return false;
        }

        Element element = event.getElementSource();
        ElementView elementView =
            (ElementView) element.getDocumentListenerData(listenerIndex);

        if (elementView == null || elementView instanceof TreeView) {
            return false;
        }

        // Elements with a registered element editor are not rebuilt when their children change.
        if (customViewManager.hasElementEditorFor(element)) {
            return false;
        }

        // The element's own rules test its children, so any change under it rebuilds it.
        if (dependOnChildren(element)) {
            return true;
        }

        // oldChild or newChild must be an Element.
        Node oldChild = event.getOldChild();
        Node newChild = event.getNewChild();

        if (!(oldChild != null && oldChild.getType() == Node.Type.ELEMENT ||
              newChild != null && newChild.getType() == Node.Type.ELEMENT)) {
            return false;
        }

        // Finds whose position at an end changed. After CHILD_ADDED at the end, the former last
        // child is the new child's previous sibling; after an insertion at the front, beforeChild
        // is the former first child. After CHILD_REMOVED at the end, the current last child has
        // become last; after removing the first child, beforeChild is the new first child. Other
        // event types leave both null.
        Node firstChild = null;
        Node lastChild = null;
        Node beforeChild = event.getBeforeChild();

        switch (event.getType()) {
        case CHILD_ADDED:
            if (beforeChild == null) {
                lastChild = newChild.getPreviousSibling();
            } else if (newChild == element.getFirstChild()) {
                firstChild = beforeChild;
            }
            break;

        case CHILD_REMOVED:
            if (beforeChild == null) {
                lastChild = element.getLastChild();
            } else if (beforeChild == element.getFirstChild()) {
                firstChild = beforeChild;
            }
            break;
        }

        // A :first-child rule on that child now starts or stops matching.
        if (firstChild != null) {
            if (dependOnSiblings(firstChild) == When.FIRST_CHILD) {
                return true;
            }
        }

        // Likewise for a :last-child rule on the child at the end.
        if (lastChild != null) {
            if (dependOnSiblings(lastChild) == When.LAST_CHILD) {
                return true;
            }
        }

        // Children with a CHILD dependency (of-type pseudo-classes or sibling relations) can
        // change after any element insertion or removal, so every child is checked.
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (dependOnSiblings(child) == When.CHILD) {
                return true;
            }
        }

        return false;
    }

    private final boolean dependOnChildren(Element element)
    {
        // Four probes: the exact name, the same local part in any namespace, any local part in the
        // same namespace, then the universal name. Example: an element {ns}para matches a stored
        // {*}para at the second probe.
        Name name = element.getName();

        if (dependOnChildren.containsKey(name)) {
            return true;
        }

        {
            Name name2 = Name.get(Namespace.ANY_NAMESPACE, name.localPart);
            if (dependOnChildren.containsKey(name2)) {
                return true;
            }
        }

        {
            Name name2 = Name.get(name.namespace, Name.ANY_LOCAL_PART);
            if (dependOnChildren.containsKey(name2)) {
                return true;
            }
        }

        return dependOnChildren.containsKey(Name.ANY_NAME);
    }

    private final When dependOnSiblings(Node child)
    {
        // Only elements carry sibling dependencies, and only the exact name and the any-namespace
        // form are probed. Null means none of them applies.
        if (!(child instanceof Element)) {
            return null;
        }

        Name name = ((Element) child).getName();

        When w = dependOnSiblings.get(name);
        if (w != null) {
            return w;
        }

        Name name2 = Name.get(Namespace.ANY_NAMESPACE, name.localPart);
        w = dependOnSiblings.get(name2);

        return w;
    }

    @Override // ViewFactory
    public TextNodeView createTextView(Text textNode, ElementView parentView)
    {
        if (styleSheet == null) {
            return super.createTextView(textNode, parentView);
        }

        // Text under a parent that has no view gets no view either.
        if (parentView == null) {
            return null;
        }

        if (parentView instanceof TreeView) {
            return super.createTextView(textNode, parentView);
        }

        StyledElementView styledParentView = (StyledElementView) parentView;
        // Parents showing a custom view get no text views from here.
        if (styledParentView.isCustomView()) {
            return null;
        }

        Style parentStyle = styledParentView.getStyle();
        Style style = parentStyle;

        // Ordinary text shares its parent's style. Only text marked read-only runs through the
        // sheet's rules on its own; the intrinsic stylers are not consulted for it.
        if (textNode.hasProperty(Constants.READ_ONLY_PROPERTY)) {
            StyleSpec spec = spec0;
            spec.clear();

            styleSheet.findStyleSpec(textNode, spec);

            // specToStyle needs a ViewParameters object, but for text only the resulting style is
            // kept.
            StyleValue.Keyword parentDisplay = styledParentView.getDisplay().toKeyword();
            ViewParameters viewParameters = new ViewParameters();

            style = shareStyle(specToStyle(spec, parentStyle, parentDisplay, 
                                           textNode.getParentElement(), viewParameters));
        }

        if (style.verticalAlign  != Style.VerticalAlign.BASELINE &&
            !(parentView instanceof InlineGroupView)) {
            // Outside an inline group, text is aligned on its baseline.
            style = style.copy();
            style.verticalAlign = Style.VerticalAlign.BASELINE;
            style = shareStyle(style);
        }

        TextNodeView textView = null;

        // A parent view that is a TextNodeViewFactory may build the text view itself. When it does
        // not, or returns null, a ParagraphTextView with the computed style is used.
        if (styledParentView instanceof TextNodeViewFactory) {
            TextNodeViewFactory viewFactory = (TextNodeViewFactory) styledParentView;
            textView = viewFactory.createTextNodeView(textNode, style, this);
        }

        if (textView == null) {
            textView = new ParagraphTextView(style, textNode);
        }

        return textView;
    }

    @Override // ViewFactory
    public TextNodeView createCommentView(Comment commentNode, ElementView parentView)
    {
        if (styleSheet == null) {
            return super.createCommentView(commentNode, parentView);
        }

        if (parentView == null) {
            return null;
        }

        if (parentView instanceof TreeView) {
            return super.createCommentView(commentNode, parentView);
        }

        // Comments and processing instructions go through createTextNodeView, which runs the full
        // cascade and honours display and content.
        return createTextNodeView(commentNode, parentView);
    }

    @Override // ViewFactory
    public TextNodeView createProcessingInstructionView(ProcessingInstruction pi,
                                                        ElementView parentView)
    {
        if (styleSheet == null) {
            return super.createProcessingInstructionView(pi, parentView);
        }

        if (parentView == null) {
            return null;
        }

        if (parentView instanceof TreeView) {
            return super.createProcessingInstructionView(pi, parentView);
        }

        // Same path as comments; createTextNodeView picks the overloads by node type.
        return createTextNodeView(pi, parentView);
    }

    // 

    private TextNodeView createTextNodeView(TextNode textNode, ElementView parentView)
    {
        StyledElementView styledParentView = (StyledElementView) parentView;
        if (styledParentView.isCustomView()) {
            return null;
        }

        Style parentStyle = styledParentView.getStyle();
        StyleValue.Keyword parentDisplay = styledParentView.getDisplay().toKeyword();
        Style style;

        // spec0 is shared with createTextView and is specs[0] in createElementView. It is cleared
        // before each use, so no caller may keep a reference to it across calls.
        StyleSpec spec = spec0;
        spec.clear();

        // Stylers before the sheet, the sheet, then stylers after it write into the same spec in
        // that order. The cast selects the findStyleSpec overload matching the node type.
        if (textNode.getType() == Node.Type.COMMENT) {
            if (stylersBefore != null) {
                for (StyleSpecs t : stylersBefore) {
                    t.findStyleSpec((Comment) textNode, spec);
                }
            }
            styleSheet.findStyleSpec((Comment) textNode, spec);
            if (stylersAfter != null) {
                for (StyleSpecs t : stylersAfter) {
                    t.findStyleSpec((Comment) textNode, spec);
                }
            }
        } else {
            if (stylersBefore != null) {
                for (StyleSpecs t : stylersBefore) {
                    t.findStyleSpec((ProcessingInstruction) textNode, spec);
                }
            }
            styleSheet.findStyleSpec((ProcessingInstruction) textNode, spec);
            if (stylersAfter != null) {
                for (StyleSpecs t : stylersAfter) {
                    t.findStyleSpec((ProcessingInstruction) textNode, spec);
                }
            }
        }

        // The style derives from the parent element's style, with the parent's display used for
        // inherit.
        ViewParameters viewParameters = new ViewParameters();
        style = shareStyle(specToStyle(spec, parentStyle, parentDisplay, 
                                       textNode.getParentElement(), viewParameters));

        boolean inline;
        boolean block;

        // Display selects the view: none gives no view; block and inline-block give a
        // pseudo-element box, marked inline only for inline-block; every other value gives flowing
        // paragraph text.
        switch (viewParameters.display) {
        case NONE:
            return null;

        case BLOCK:
        case INLINE_BLOCK:
            inline = viewParameters.display == StyleValue.Keyword.INLINE_BLOCK;
            block = true;
            break;

        default:
            inline = true;
            block = false;
            break;
        }

        TextNodeView textNodeView;

        // Without a content property the node's own text is shown. With one, a custom view is
        // created and filled with parts from the content value; initView is called only when the
        // content produced parts.
        if (spec.content == null) {
            if (block) {
                textNodeView = createPseudoElementView(style, textNode, inline);
            } else {
                textNodeView = createParagraphTextView(style, textNode);
            }
        } else {
            PseudoElementCustomView customView =
                createPseudoElementCustomView(style, textNode, inline);
            textNodeView = customView;

            TextNodeViewPart[] parts = null;
            if (spec.content != null) {
                parts = contentToTextNodeViewParts(spec.content, style, customView);
            }

            if (parts != null) {
                customView.initView(parts, this);
            }
        }

        return textNodeView;
    }

    /**
     * Overridable hooks, here and below, let a subclass supply its own view classes; the defaults
     * just construct them.
     */
    protected TextNodeView createPseudoElementView(Style style, TextNode textNode,
                                                   boolean inline)
    {
        return new PseudoElementView(style, textNode, inline);
    }

    protected TextNodeView createParagraphTextView(Style style, TextNode textNode)
    {
        return new ParagraphTextView(style, textNode);
    }

    protected PseudoElementCustomView 
        createPseudoElementCustomView(Style style, TextNode textNode, boolean inline)
    {
        return new PseudoElementCustomView(style, textNode, inline);
    }

    // 

    @Override // ViewFactory
    public ElementView createElementView(Element element, ElementView parentView)
    {
        if (styleSheet == null) {
            return super.createElementView(element, parentView);
        }

        // Counter actions left from an earlier build of this element are dropped before the new
        // cascade registers its own.
        customViewManager.removeCounterActions(element);

        StyleValue.Keyword parentDisplay;
        Style parentStyle;
        Element parentElement = element.getParentElement();

        if (parentElement == null) {
            // Root element.
            parentStyle = null;
            // The root is treated as if its parent were a block, and specToStyle takes
            // defaultStyle as its parent style.
            parentDisplay = StyleValue.Keyword.BLOCK;
        } else {
            if (parentView == null) {
                return null;
            } else if (!(parentView instanceof StyledElementView)) {
                return super.createElementView(element, parentView);
            }

            StyledElementView styledParentView = (StyledElementView) parentView;
            if (styledParentView.isCustomView()) {
                return null;
            }

            // A child inherits from its parent view's computed style and display.
            parentStyle = styledParentView.getStyle();
            parentDisplay = styledParentView.getDisplay().toKeyword();
        }

        StyleSpec specBefore = null;
        Style styleBefore = null;
        ViewParameters paramsBefore = null;

        StyleSpec specAfter = null;
        Style styleAfter = null;
        ViewParameters paramsAfter = null;

        // The three recycled specs hold the element, :before and :after cascades. All three are
        // cleared because findStyleSpec only adds to them.
        StyleSpec spec = specs[0]; 
        spec.clear();

        spec = specs[1]; spec.clear();
        spec = specs[2]; spec.clear();

        int pseudoElements = 0;

        if (stylersBefore != null) {
            for (StyleSpecs t : stylersBefore) {
                // Each source ORs in bits for the pseudo-elements it specified, and the bits are
                // tested below.
                pseudoElements |= t.findStyleSpec(element, specs);
            }
        }

        pseudoElements |= styleSheet.findStyleSpec(element, specs);

        if (stylersAfter != null) {
            for (StyleSpecs t : stylersAfter) {
                pseudoElements |= t.findStyleSpec(element, specs);
            }
        }

        spec = specs[0];
        ViewParameters params = new ViewParameters();
        // The element's style is computed first, because both pseudo-elements inherit from it and
        // from its display rather than from the parent's.
        Style style = shareStyle(specToStyle(spec, parentStyle, parentDisplay, 
                                             element, params));

        // Bit 2: :before is specified.
        if ((pseudoElements & 2) != 0) {
            specBefore = specs[1];
            paramsBefore = new ViewParameters();
            styleBefore = shareStyle(specToStyle(specBefore, style, 
                                                 params.display, 
                                                 element, paramsBefore));
        }

        // Bit 4: :after is specified.
        if ((pseudoElements & 4) != 0) {
            specAfter = specs[2];
            paramsAfter = new ViewParameters();
            styleAfter = shareStyle(specToStyle(specAfter, style, 
                                                params.display, 
                                                element, paramsAfter));
        }

        if (parentElement == null) {
            // Root element.
            switch (params.display) {
            // The root can never be hidden. none, tree and the column kinds become a tree view,
            // any table or table-part kind becomes a table, and custom and list-item stay as they
            // are; everything else, inline included, becomes a block.
            case NONE:
            case TREE:
            case TABLE_COLUMN_GROUP:
            case TABLE_COLUMN:
                params.display = StyleValue.Keyword.TREE;
                break;

            case CUSTOM:
            case LIST_ITEM:
                break;

            case TABLE:
            case SUBTABLE:
            case INLINE_TABLE:
            case TABLE_HEADER_GROUP:
            case TABLE_FOOTER_GROUP:
            case TABLE_ROW_GROUP:
            case TABLE_ROW:
                params.display = StyleValue.Keyword.TABLE;
                break;

            default:
                params.display = StyleValue.Keyword.BLOCK;
                break;
            }
        } else {
            // Non root element.
            if (parentView instanceof TreeView &&
                (parentDisplay != StyleValue.Keyword.TABLE_COLUMN_GROUP ||
                 params.display != StyleValue.Keyword.TABLE_COLUMN)) {
                // Under a tree view, only a table column inside a column group is styled here;
                // every other child is built by the tree factory.
                return super.createElementView(element, parentView);
            }
        }

        // 

        StyledElementView elementView;

        ListStyle listStyle = null;
        Image markerBullet = null;

        // The final display picks the view class. none returns before any counter is registered,
        // so hidden elements neither reset nor increment counters.
        switch (params.display) {
        case NONE:
            return null;

        case TREE:
            elementView = new StyledTreeView(element, 
                                             parentDisplay == StyleValue.Keyword.INLINE, 
                                             style);
            break;

        case TABLE_COLUMN_GROUP:
            elementView = new ColumnGroupView(element, style);
            break;

        case TABLE_COLUMN:
            elementView = new ColumnView(element, style);
            break;

        case CUSTOM:
            {
                // view(className, args...) delegates to a StyledElementViewFactory loaded by that
                // name.
                elementView = createStyledElementView(element, style,
                                                      params.customDisplaySpec);
                if (elementView == null) {
                    // A custom view that fails to build falls back to a tree view, initialized
                    // below like any tree view.
                    elementView = new StyledTreeView(element, 
                                              parentDisplay == StyleValue.Keyword.INLINE, 
                                              style);
                }
            }
            break;

        case TABLE:
        case INLINE_TABLE:
            elementView = createTableView(params.collapsible, element, style);
            break;

        case SUBTABLE:
            elementView = createSubtableView(element, style);
            break;

        case TABLE_HEADER_GROUP:
        case TABLE_FOOTER_GROUP:
        case TABLE_ROW_GROUP:
            elementView = createRowGroupView(element, style);
            break;

        case TABLE_ROW:
            elementView = createRowView(element, style);
            break;

        case TABLE_CAPTION:
            elementView = createCaptionView(element, style);
            break;

        case TABLE_CELL:
            elementView = createCellView(element, style);
            break;

        case BLOCK:
        case INLINE_BLOCK:
            elementView = createParagraphView(params.collapsible, element, style);
            break;

        case LIST_ITEM:
            // List items without a :before rule get a generated marker. getListBullet gives an
            // image for disc, circle, square and none, and null for numbered types, which get
            // counter text later.
            if (specBefore == null) {
                listStyle = style.listStyle;
                if (listStyle == null) {
                    listStyle = ListStyle.DEFAULT_LIST_STYLE;
                }

                markerBullet = getListBullet(listStyle, style);

                // The marker uses the unadjusted style; the element leaves
                // room for the marker.
                styleBefore = style;
                style = adjustMarginLeftForListMarker(listStyle, markerBullet, style);
            }

            elementView = createParagraphView(params.collapsible, element, style);
            break;

        case MARKER:
            // A marker element is then built like any inline element.
            params.display = StyleValue.Keyword.INLINE;
            // Fall through.

        default:
            elementView = createInlineGroupView(element, style);
            break;
        }

        // 

        if (spec.counterReset != null) {
            // Counter resets and increments of the element and of both pseudo-elements are
            // registered here. A :before or :after that later turns out to have no content still
            // contributes its counters.
            addCounterActions(element, true, spec.counterReset, parentElement);
        }
        if (spec.counterIncrement != null) {
            addCounterActions(element, false, spec.counterIncrement, parentElement);
        }

        if (specBefore != null) {
            if (specBefore.counterReset != null) {
                addCounterActions(element, true, specBefore.counterReset, parentElement);
            }
            if (specBefore.counterIncrement != null) {
                addCounterActions(element, false, specBefore.counterIncrement, parentElement);
            }
        }

        if (specAfter != null) {
            if (specAfter.counterReset != null) {
                addCounterActions(element, true, specAfter.counterReset, parentElement);
            }
            if (specAfter.counterIncrement != null) {
                addCounterActions(element, false, specAfter.counterIncrement, parentElement);
            }
        }

        // 

        if (elementView instanceof TreeView) {
            // Tree views receive only the parameters; content, tool tip and pseudo-element parts
            // are not built for them.
            elementView.initView(params, 
                                 null, null, null, null, 
                                 this);
            return elementView;
        }

        // Tool tip text is computed now from attributes, XPath and names, so it changes only when
        // the view is rebuilt.
        if (spec.toolTipContent != null) {
            params.toolTip = contentToToolTip(spec.toolTipContent, element);
        }

        // Collapsed content is built as standard view parts and the content property as custom
        // view parts; both come from the element's own style.
        if (spec.collapsedContent != null) {
            params.collapsedContent = 
                contentToViewParts(spec.collapsedContent, style, 
                                   elementView,
                                   StyledElementViewPart.Role.STANDARD_VIEW);
        }

        if (spec.content != null) {
            params.content = contentToViewParts(spec.content, style, elementView,
                                                StyledElementViewPart.Role.CUSTOM_VIEW);
        }

        // A :before with display none, or whose content yields no parts, is dropped, parameters
        // and style together.
        if (specBefore != null) {
            if (specBefore.content != null && 
                paramsBefore.display != StyleValue.Keyword.NONE) {
                paramsBefore.content = 
                    contentToViewParts(specBefore.content, styleBefore, 
                                       elementView,
                                       StyledElementViewPart.Role.START_LABEL);
            }

            if (paramsBefore.content == null) {
                paramsBefore = null;
                styleBefore = null;
            }
        } else {
            // listStyle is set only by the list-item branch above, and only when no :before rule
            // exists.
            if (listStyle != null) {
                paramsBefore = new ViewParameters();
                toListMarkerViewParameters(listStyle, markerBullet,
                                           specs[0].listItemCounter,
                                           styleBefore,
                                           elementView,
                                           paramsBefore);
            }
        }

        if (specAfter != null) {
            if (specAfter.content != null && 
                paramsAfter.display != StyleValue.Keyword.NONE) {
                paramsAfter.content =
                    contentToViewParts(specAfter.content, styleAfter,
                                       elementView,
                                       StyledElementViewPart.Role.END_LABEL);
            }

            if (paramsAfter.content == null) {
                paramsAfter = null;
                styleAfter = null;
            }
        }

        // Each pair (paramsBefore, styleBefore) and (paramsAfter, styleAfter) is either null on
        // both sides or set on both sides when handed to the view.
        elementView.initView(params, 
                             paramsBefore, styleBefore,
                             paramsAfter, styleAfter,
                             this);

        return elementView;
    }

    /**
     * Constructors for each table and block view kind, called from the display switch in
     * createElementView; subclasses may override them.
     */
    protected CaptionView createCaptionView(Element element, Style style)
    {
        return new CaptionView(element, style);
    }

    protected TableView createTableView(boolean collapsible, Element element, 
                                        Style style)
    {
        if (collapsible) {
            return new CollapsibleTableView(element, style);
        } else {
            return new TableView(element, style);
        }
    }

    protected SubtableView createSubtableView(Element element, Style style)
    {
        return new SubtableView(element, style);
    }

    protected RowGroupView createRowGroupView(Element element, Style style)
    {
        return new RowGroupView(element, style);
    }

    protected RowView createRowView(Element element, Style style)
    {
        return new RowView(element, style);
    }

    protected CellView createCellView(Element element, Style style)
    {
        return new CellView(element, style);
    }

    protected ParagraphView createParagraphView(boolean collapsible,
                                                Element element, Style style)
    {
        if (collapsible) {
            return new CollapsibleParagraphView(element, style);
        } else {
            return new ParagraphView(element, style);
        }
    }

    protected InlineGroupView createInlineGroupView(Element element, Style style)
    {
        return new InlineGroupView(element, style);
    }

    private StyledElementView createStyledElementView(Element element, Style style,
                                                      StyleValue[] args)
    {
        // args is the argument list of view(...): a class name string, then arguments passed on to
        // the factory without the name. Each failure is reported and gives null, and
        // createElementView then falls back to a tree view.
        if (args.length < 1 || 
            args[0].type != StyleValue.Type.STRING) {
            reportError("missing or invalid StyledElementViewFactory class name",
                        null);
            return null;
        }

        String factoryClassName = args[0].string;
        
        Class<?> factoryClass;
        try {
            factoryClass = Class.forName(factoryClassName);
        } catch (Exception ex) {
            reportError("cannot load StyledElementViewFactory class " + 
                        factoryClassName, ex);
            return null;
        }

        StyledElementViewFactory factoryInstance;
        try {
            // Class.newInstance needs an accessible no-argument constructor. A fresh factory
            // instance is created for every element built this way.
            factoryInstance = 
                (StyledElementViewFactory) factoryClass.newInstance();
        } catch (Throwable th) {
            reportError("cannot create an instance of StyledElementViewFactory class " + 
                        factoryClassName, th);
            return null;
        }

        // Example: view("a.B", 3, red) passes { 3, red } to the factory.
        StyleValue[] args2 = new StyleValue[args.length-1];
        if (args2.length > 0) {
            System.arraycopy(args, 1, args2, 0, args2.length);
        }

        StyledElementView elementView;

        try {
            elementView = 
                factoryInstance.createStyledElementView(element, style, 
                                                        args2, this);
        } catch (Exception ex) {
            reportError("cannot invoke createStyledElementView(Element, Style, " +
                        "StyleValue[], StyledViewFactory) for instance of class " + 
                        factoryClassName, ex);
            return null;
        }

        return elementView;
    }

    private void addCounterActions(Element element, boolean reset, 
                                   StyleValue v, Element parentElement)
    {
        // concatenate() and invoke() values are resolved before the keyword is read.
        if (v.type == StyleValue.Type.FUNCTION) {
            v = callFunction(v, element);
        }

        switch (v.keyword) {
        case NONE:
            break;

        // inherit copies the parent element's registered actions, if it has any, onto this
        // element.
        case INHERIT:
            if (parentElement != null) {
                CounterAction[] actions = 
                    customViewManager.getCounterActions(parentElement);
                if (actions != null) {
                    customViewManager.putCounterActions(element, actions);
                }
            }
            break;

        default:
            if (v.type == StyleValue.Type.LIST) {
                // Pairs of counter name and value.
                StyleValue[] list = v.list;
                // The count is rounded down to an even number, so an odd trailing name is ignored:
                // for (a 1 b) the count is 2 and only a gets an action.
                int count = 2 * (list.length / 2);

                for (int i=0; i<count; i += 2) {
                    StyleValue nameValue = list[i];
                    StyleValue numberValue = list[i+1];

                    String counterName = nameValue.stringValue(element);
                    // Pairs whose name is null, or whose number equals Integer.MAX_VALUE, the
                    // value also passed to intValue, are skipped.
                    int number = numberValue.intValue(element, Integer.MAX_VALUE);

                    if (counterName != null && number != Integer.MAX_VALUE) {
                        // Integer.MIN_VALUE fills the slot that does not apply: a reset passes
                        // (number, MIN_VALUE) and an increment passes (MIN_VALUE, number).
                        if (reset) {
                            customViewManager.putCounterAction(element, counterName,
                                                               number, 
                                                               Integer.MIN_VALUE);
                        } else {
                            customViewManager.putCounterAction(element, counterName,
                                                               Integer.MIN_VALUE,
                                                               number);
                        }
                    }
                }
            }
            break;
        }
    }

    //

    private static final Image getListBullet(ListStyle listStyle, Style style)
    {
        // An image given by list-style-image wins for disc, circle, square and none. none without
        // an image gets an invisible placeholder, the others get a stock shape drawn in the text
        // and background colors. Numbered types return null even when an image is set, which tells
        // callers to build counter text.
        Image bullet = null;

        switch (listStyle.type) {
        case NONE:
            if (listStyle.image != null) {
                bullet = listStyle.image;
            } else {
                bullet = StockImage.get("invisible");
            }
            break;

        case CIRCLE:
            if (listStyle.image != null) {
                bullet = listStyle.image;
            } else {
                bullet = StockImage.get("circle", style.color, style.backgroundColor);
            }
            break;

        case SQUARE:
            if (listStyle.image != null) {
                bullet = listStyle.image;
            } else {
                bullet = StockImage.get("filled-square", style.color, style.backgroundColor);
            }
            break;

        case DECIMAL:
        case LOWER_ALPHA:
        case UPPER_ALPHA:
        case LOWER_ROMAN:
        case UPPER_ROMAN:
            break;

        default: // disc
            if (listStyle.image != null) {
                bullet = listStyle.image;
            } else {
                bullet = StockImage.get("disc", style.color, style.backgroundColor);
            }
            break;
        }

        return bullet;
    }

    private final Style adjustMarginLeftForListMarker(ListStyle listStyle, 
                                                      Image markerBullet, 
                                                      Style style)
    {
        // Only outside markers with a fixed margin change the style; auto is stored as -1 and is
        // left alone. The left margin grows by the default marker offset plus room for the marker:
        // max(2ex, bullet width) for an image, or 6ex for text. Example: with 2ex at 10 pixels, a
        // 7-pixel bullet adds the offset plus 10.
        if (!listStyle.positionIsInside && style.marginLeft >= 0) {
            style = style.copy();
            style.marginLeft += ViewParameters.getDefaultMarkerOffset();

            FontMetrics fm = docView.getFontMetrics(style.fontSpec.font);

            if (markerBullet != null) {
                int bulletGap = StyledViewFactoryUtil.lengthToPixels(StyleValue.Type.LENGTH_EX, 2.0, fm);
                int textBullet = markerBullet.getWidth(null);

                style.marginLeft += Math.max(bulletGap, textBullet);
            } else {
                // Text marker: reserve 6ex.
                style.marginLeft += StyledViewFactoryUtil.lengthToPixels(StyleValue.Type.LENGTH_EX, 6.0, fm);
            }

            // The widened copy is interned like any other style. An inside marker or an auto
            // margin returns the style unchanged.
            style = shareStyle(style);
        }

        return style;
    }

    /**
     * Fills params with the content of a generated list marker. An image bullet becomes an image
     * part. Numbered types use the item's list-item-counter content with the list style injected,
     * or, when there is none, a simple counter "n" with separator "." registered with the custom
     * view manager.
     */
    private final void toListMarkerViewParameters(ListStyle listStyle,
                                                  Image markerBullet,
                                                  StyleValue listItemCounter,
                                                  Style styleBefore,
                                                  StyledElementView elementView,
                                                  ViewParameters params)
    {
        StyledElementViewPart labelVP0 = null;
        StyledElementViewPart[] labelVPs = null;
        boolean textMarker;

        // labelVP0 holds a single marker part, and labelVPs holds the parts built from a list-item
        // counter.
        if (markerBullet != null) {
            textMarker = false;
            labelVP0 = new ImageLabelVP(styleBefore, markerBullet,
                                        elementView, StyledElementViewPart.Role.START_LABEL);
        } else {
            textMarker = true;

            StyleValue.Keyword counterStyle;
            switch (listStyle.type) {
            case LOWER_ALPHA:
                counterStyle = StyleValue.Keyword.LOWER_ALPHA;
                break;

            case UPPER_ALPHA:
                counterStyle = StyleValue.Keyword.UPPER_ALPHA;
                break;

            case LOWER_ROMAN:
                counterStyle = StyleValue.Keyword.LOWER_ROMAN;
                break;

            case UPPER_ROMAN:
                counterStyle = StyleValue.Keyword.UPPER_ROMAN;
                break;

            default:
                counterStyle = StyleValue.Keyword.DECIMAL;
                break;
            }

            if (listItemCounter != null) {
                StyleValue s = 
                    injectListStyleType(listItemCounter, 
                                        StyleValue.createIdentifier(counterStyle));
                labelVPs = contentToViewParts(s, styleBefore,
                                              elementView, StyledElementViewPart.Role.START_LABEL);
            }

            if (labelVPs == null) {
                SimpleCounterVP counterVP =
                    new SimpleCounterVP(styleBefore, "n", counterStyle, ".",
                                        elementView, StyledElementViewPart.Role.START_LABEL);

                customViewManager.add(counterVP, false, elementView.getElement());

                labelVP0 = counterVP;
            }
        }

        // Inside markers flow inline with the text and end in ". " after a counter or " " after a
        // bullet. Outside markers use the marker display with "." after a counter or the bullet
        // alone. Parts from a list-item counter are used as they are, with no suffix.
        if (listStyle.positionIsInside) {
            params.display = StyleValue.Keyword.INLINE;

            if (labelVPs != null) {
                params.content = labelVPs;
            } else {
                StyledElementViewPart space =
                    new TextLabelVP(styleBefore, textMarker ? ". " : " ",
                                    elementView, StyledElementViewPart.Role.START_LABEL);
                params.content = new StyledElementViewPart[] { labelVP0, space };
            }
        } else {
            // Outside.
            params.display = StyleValue.Keyword.MARKER;

            if (labelVPs != null) {
                params.content = labelVPs;
            } else if (textMarker) {
                StyledElementViewPart dot = 
                    new TextLabelVP(styleBefore, ".", 
                                    elementView, StyledElementViewPart.Role.START_LABEL);
                params.content = new StyledElementViewPart[] { labelVP0, dot };
            } else {
                params.content = new StyledElementViewPart[] { labelVP0 };
            }
        }
    }

    // Replaces the decimal style of the counters found in the specified
    // value by the specified list style type.
    private static final StyleValue injectListStyleType(StyleValue counterOrCounters,
                                                        StyleValue listStyleType)
    {
        // The outer list is cloned so the caller's array keeps its items, and each changed item is
        // replaced by a copy of it.
        StyleValue[] list;
        if (counterOrCounters.type != StyleValue.Type.LIST) {
            list = new StyleValue[] { counterOrCounters };
        } else {
            list = counterOrCounters.list.clone();
        }

        for (int i=0, n=list.length; i<n; i++) {
            StyleValue v = list[i];

            switch (v.type) {
            case COUNTER:
            case COUNTERS:
                {
                    // counter() and counters() carry the style as the last item of their list, and
                    // only an explicit decimal is replaced. Example: counter(n, decimal) with
                    // lower-roman becomes counter(n, lower-roman), while counter(n, upper-alpha)
                    // keeps its style.
                    StyleValue type = null;
                    if (v.list != null && v.list.length > 0) {
                        type = v.list[v.list.length-1];
                    }

                    if (type != null && type.keyword == StyleValue.Keyword.DECIMAL) {
                        StyleValue v2 = v.copy();
                        list[i] = v2;

                        v2.list[v2.list.length-1] = listStyleType;
                    }
                }
                break;

            case FUNCTION:
                // simple-counter(name) and simple-counters(name, separator) without a style get
                // the list style appended; forms that already have a style are left alone.
                if ("simple-counter".equals(v.string)) {
                    if (v.list != null && v.list.length == 1) {
                        StyleValue v2 = v.copy();
                        list[i] = v2;

                        v2.list = ArrayUtil.append(v2.list, listStyleType);
                    }
                } else if ("simple-counters".equals(v.string)) {
                    if (v.list != null && v.list.length == 2) {
                        StyleValue v2 = v.copy();
                        list[i] = v2;

                        v2.list = ArrayUtil.append(v2.list, listStyleType);
                    }
                }
                break;

            default:
                break;
            }
        }

        // The result is always a list, even for one item; contentToViewParts takes a list's
        // members as its items.
        return StyleValue.createList(list);
    }

    //

    /**
     * Returns the style corresponding to the specified style specification.
     * @param s style specification
     * @param parentStyle the style of the parent of the node associated with
     * the specified style specification; may be null, in which case the
     * default style is used.
     * @param parentDisplay the display of the parent
     * @param element Element node associated with the style specification.
     * @param params recipient for view parameters extracted from the
     * specified style specification
     */
    public final Style specToStyle(StyleSpec s, Style parentStyle, 
                                   StyleValue.Keyword parentDisplay, Element element,
                                   ViewParameters params)
    {
        Style style;

        if (parentStyle == null) {
            // Root element.
            parentStyle = defaultStyle;
            // The root starts from a full copy of defaultStyle, so even non-inherited defaults
            // such as the padding of 5 apply to it.
            style = defaultStyle.copy();
        } else {
            // Other nodes start from the parent's style with non-inherited properties reset.
            // Inherited values are therefore already in place before any property of the spec is
            // applied.
            style = parentStyle.copy();
            style.resetNonInherited();
        }

        specToStyle(s, parentStyle, parentDisplay, element, style, params);
        return style;
    }

    /**
     * Applies the properties of s onto style and params in a fixed order. Font comes first,
     * because em and ex lengths afterwards are measured with this element's new font; box,
     * borders, colors, corners, text, list, display, background and view parameters follow. Unset
     * properties leave style and params untouched. A function value is resolved with callFunction
     * before it is read.
     */
    public final void specToStyle(StyleSpec s, Style parentStyle, 
                                  StyleValue.Keyword parentDisplay, Element element,
                                  Style style, ViewParameters params)
    {
        StyleValue v;

        boolean fontChanged = false;

        // Font parts start from the parent font and change one at a time. A new FontSpec is
        // requested only when at least one font property was given.
        FontSpec fontSpec = parentStyle.fontSpec;
        String family = fontSpec.family;
        int fontStyle = fontSpec.style;
        int fontSize = fontSpec.size;
        
        v = s.fontFamily;
        if (v != null) {
            fontChanged = true;

            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            // A list is a fallback sequence resolved against installed fonts. Strings, generic
            // names and other identifiers are used as written, and normal goes back to the default
            // family.
            switch (v.type) {
            case LIST:
                family = listToFontFamily(v);
                break;

            case STRING:
                family = v.string;
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case INHERIT:
                    break;

                case SERIF:
                case SANS_SERIF:
                case MONOSPACE:
                    family = v.string;
                    break;

                case NORMAL:
                    family = defaultStyle.fontSpec.family;
                    break;

                default:
                    // Font family name given as an identifier.
                    family = v.string;
                    break;
                }
                break;

            default:
                break;
            }
        }

        v = s.fontStyle;
        if (v != null) {
            fontChanged = true;

            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            // Style and weight switch separate bits of the AWT style mask, so italic followed by
            // bold gives ITALIC|BOLD.
            switch (v.keyword) {
            case ITALIC:
                fontStyle |= Font.ITALIC;
                break;

            case NORMAL:
                fontStyle &= ~Font.ITALIC;
                break;

            default:
                break;
            }
        }

        v = s.fontWeight;
        if (v != null) {
            fontChanged = true;

            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            switch (v.keyword) {
            case BOLD:
                fontStyle |= Font.BOLD;
                break;

            case NORMAL:
                fontStyle &= ~Font.BOLD;
                break;

            default:
                break;
            }
        }

        v = s.fontSize;
        if (v != null) {
            fontChanged = true;

            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            // Font sizes are in points (72 per inch).
            switch (v.type) {
            case LENGTH_IN:
                // Example: 0.5in gives 36 points, and 1cm gives 72/2.54 ≈ 28.35, rounded to 28.
                fontSize = (int) Math.rint(v.number * 72.0);
                break;

            case LENGTH_CM:
                fontSize = (int) Math.rint(v.number / 2.54 * 72.0);
                break;

            case LENGTH_MM:
                fontSize = (int) Math.rint(v.number / 25.4 * 72.0);
                break;

            case LENGTH_PT:
                fontSize = (int) Math.rint(v.number);
                break;

            case LENGTH_PC:
                fontSize = (int) Math.rint(v.number * 12.0);
                break;

            case LENGTH_EM:
                // em scales the parent's size: 1.5em of 12 points gives 18.
                fontSize = (int) Math.rint(v.number * fontSize);
                break;

            case LENGTH_EX:
                {
                    // One ex is taken as half the parent font's ascent in pixels, converted to
                    // points at the style sheet resolution. Example: ascent 14 at 96 dots per inch
                    // makes 2ex 14 pixels, i.e. 10.5 points, which Math.rint rounds to 10.
                    FontMetrics metrics = docView.getFontMetrics(fontSpec.font);
                    fontSize = 
                        (int) Math.rint(v.number * metrics.getAscent() / 2.0
                                        / FontSpec.getCSSResolution() * 72.0);
                }
                break;

            case LENGTH_PX:
            case NUMBER:
                // 96 CSS pixels per inch.
                fontSize = (int) Math.rint(v.number / 96.0 * 72.0);
                break;

            // Example: 150% of a 12-point parent gives 18.
            case PERCENTAGE:
                fontSize = (int) Math.rint(fontSize * v.number / 100.0);
                break;

            default:
                // Absolute keywords step from the default size (medium); larger and smaller move 2
                // points from the current size. Example with a 12-point default: x-large is 20 and
                // xx-small is 6.
                switch (v.keyword) {
                case MEDIUM:
                    fontSize = defaultStyle.fontSpec.size;
                    break;

                case SMALL:
                    fontSize = defaultStyle.fontSpec.size - 2;
                    break;

                case LARGE:
                    fontSize = defaultStyle.fontSpec.size + 4;
                    break;

                case X_SMALL:
                    fontSize = defaultStyle.fontSpec.size - 4;
                    break;

                case X_LARGE:
                    fontSize = defaultStyle.fontSpec.size + 8;
                    break;

                case XX_SMALL:
                    fontSize = defaultStyle.fontSpec.size - 6;
                    break;

                case XX_LARGE:
                    fontSize = defaultStyle.fontSpec.size + 12;
                    break;

                case LARGER:
                    fontSize += 2;
                    break;

                case SMALLER:
                    fontSize -= 2;
                    break;

                default:
                    break;
                }
                break;
            }

            // Every given size is clamped to 6..144 points; smaller applied to a 6-point parent
            // stays 6.
            if (fontSize < MIN_FONT_SIZE) {
                fontSize = MIN_FONT_SIZE;
            } else if (fontSize > MAX_FONT_SIZE) {
                fontSize = MAX_FONT_SIZE;
            }
        }

        if (fontChanged) {
            style.fontSpec = FontSpec.get(family, fontStyle, fontSize);
        }

        //
            
        FontMetrics fontMetrics = docView.getFontMetrics(style.fontSpec.font);

        // From here on, lengths are converted with this element's own font metrics. Margins: auto
        // is stored as -1, and negative or non-length values are ignored and keep the inherited or
        // reset value.
        v = s.marginTop;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            switch (v.keyword) {
            case AUTO:
                style.marginTop = -1;
                break;

            case INHERIT:
                style.marginTop = parentStyle.marginTop;
                break;

            default:
                if (v.isLength() && v.number >= 0) {
                    style.marginTop = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                }
                break;
            }
        }

        v = s.marginRight;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case AUTO:
                style.marginRight = -1;
                break;

            case INHERIT:
                style.marginRight = parentStyle.marginRight;
                break;

            default:
                if (v.isLength() && v.number >= 0) {
                    style.marginRight = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                }
                break;
            }
        }

        v = s.marginBottom;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case AUTO:
                style.marginBottom = -1;
                break;

            case INHERIT:
                style.marginBottom = parentStyle.marginBottom;
                break;

            default:
                if (v.isLength() && v.number >= 0) {
                    style.marginBottom = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                }

                break;
            }
        }

        v = s.marginLeft;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case AUTO:
                style.marginLeft = -1;
                break;

            case INHERIT:
                style.marginLeft = parentStyle.marginLeft;
                break;

            default:
                if (v.isLength() && v.number >= 0) {
                    style.marginLeft = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                }
                break;
            }
        }

        // Padding accepts inherit or a non-negative length only; anything else keeps the reset
        // value.
        v = s.paddingTop;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            if (v.keyword == StyleValue.Keyword.INHERIT) {
                style.paddingTop = parentStyle.paddingTop;
            } else if (v.isLength() && v.number >= 0) {
                style.paddingTop = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
            }
        }

        v = s.paddingRight;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            if (v.keyword == StyleValue.Keyword.INHERIT) {
                style.paddingRight = parentStyle.paddingRight;
            } else if (v.isLength() && v.number >= 0) {
                style.paddingRight = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
            }
        }

        v = s.paddingBottom;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            if (v.keyword == StyleValue.Keyword.INHERIT) {
                style.paddingBottom = parentStyle.paddingBottom;
            } else if (v.isLength() && v.number >= 0) {
                style.paddingBottom = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
            }
        }

        v = s.paddingLeft;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            if (v.keyword == StyleValue.Keyword.INHERIT) {
                style.paddingLeft = parentStyle.paddingLeft;
            } else if (v.isLength() && v.number >= 0) {
                style.paddingLeft = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
            }
        }

        // Each side's width: thin, medium and thick are 1, 2 and 4 scaled pixels, inherit takes
        // the parent's single width, and unset or invalid values give 0.
        int borderTopWidth = getBorderWidth(s.borderTopWidth, 
                                            element, parentStyle, fontMetrics);

        int borderRightWidth = getBorderWidth(s.borderRightWidth, 
                                              element, parentStyle, fontMetrics);

        int borderBottomWidth = getBorderWidth(s.borderBottomWidth, 
                                               element, parentStyle, fontMetrics);

        int borderLeftWidth = getBorderWidth(s.borderLeftWidth, 
                                             element, parentStyle, fontMetrics);

        // Style keeps one width, the largest of the four sides; each side's border style records
        // whether that side is drawn.
        style.borderWidth = 
            maxBorderWidth(borderTopWidth, borderRightWidth, 
                           borderBottomWidth, borderLeftWidth);

        // A side of zero width gets no border, whatever border style was given for it.
        if (borderTopWidth <= 0) {
            style.borderTopStyle = Style.BorderStyle.NONE;
        } else {
            style.borderTopStyle = 
                getBorderStyle(s.borderTopStyle, element, parentStyle.borderTopStyle);
        }

        if (borderRightWidth <= 0) {
            style.borderRightStyle = Style.BorderStyle.NONE;
        } else {
            style.borderRightStyle = 
                getBorderStyle(s.borderRightStyle, element, parentStyle.borderRightStyle);
        }

        if (borderBottomWidth <= 0) {
            style.borderBottomStyle = Style.BorderStyle.NONE;
        } else {
            style.borderBottomStyle = 
                getBorderStyle(s.borderBottomStyle, element, parentStyle.borderBottomStyle);
        }

        if (borderLeftWidth <= 0) {
            style.borderLeftStyle = Style.BorderStyle.NONE;
        } else {
            style.borderLeftStyle = 
                getBorderStyle(s.borderLeftStyle, element, parentStyle.borderLeftStyle);
        }

        //

        v = s.color;
        // Accepts a color value, normal (the default style's color) or a color name; an unknown
        // name leaves the inherited color.
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.type) {
            case COLOR:
                style.color = v.color;
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case NORMAL:
                    style.color = defaultStyle.color;
                    break;

                default:
                    // Color name.
                    Color c = v.colorValue();
                    if (c != null) {
                        style.color = c;
                    }
                    break;
                }

                break;

            default:
                break;
            }
        }

        // auto takes this element's text color as already set above, so color has to be applied
        // before the border colors. transparent is stored as null.
        v = s.borderTopColor;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.type) {
            case COLOR:
                style.borderTopColor = v.color;
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case AUTO:
                    style.borderTopColor = style.color;
                    break;

                case INHERIT:
                    style.borderTopColor = parentStyle.borderTopColor;
                    break;

                case TRANSPARENT:
                    style.borderTopColor = null;
                    break;

                default:
                    // Color name.
                    Color c = v.colorValue();
                    if (c != null) {
                        style.borderTopColor = c;
                    }
                    break;
                }

                break;

            default:
                break;
            }
        }

        v = s.borderRightColor;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.type) {
            case COLOR:
                style.borderRightColor = v.color;
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case AUTO:
                    style.borderRightColor = style.color;
                    break;

                case INHERIT:
                    style.borderRightColor = parentStyle.borderRightColor;
                    break;

                case TRANSPARENT:
                    style.borderRightColor = null;
                    break;

                default:
                    // Color name.
                    Color c = v.colorValue();
                    if (c != null) {
                        style.borderRightColor = c;
                    }
                    break;
                }

                break;

            default:
                break;
            }
        }

        v = s.borderBottomColor;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.type) {
            case COLOR:
                style.borderBottomColor = v.color;
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case AUTO:
                    style.borderBottomColor = style.color;
                    break;

                case INHERIT:
                    style.borderBottomColor = parentStyle.borderBottomColor;
                    break;

                case TRANSPARENT:
                    style.borderBottomColor = null;
                    break;

                default:
                    // Color name.
                    Color c = v.colorValue();
                    if (c != null) {
                        style.borderBottomColor = c;
                    }
                    break;
                }

                break;

            default:
                break;
            }
        }

        v = s.borderLeftColor;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.type) {
            case COLOR:
                style.borderLeftColor = v.color;
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case AUTO:
                    style.borderLeftColor = style.color;
                    break;

                case INHERIT:
                    style.borderLeftColor = parentStyle.borderLeftColor;
                    break;

                case TRANSPARENT:
                    style.borderLeftColor = null;
                    break;

                default:
                    // Color name.
                    Color c = v.colorValue();
                    if (c != null) {
                        style.borderLeftColor = c;
                    }
                    break;
                }

                break;

            default:
                break;
            }
        }

        //

        v = s.borderTopLeftRadius;
        // Each corner passes the parent's radius along for inherit. A BorderRadius is created at
        // the first corner that gets a radius, and a corner with no radius leaves the others
        // untouched.
        if (v != null) {
            short parentH = 0;
            short parentV = 0;

            if (parentStyle.borderRadius != null) {
                parentH = parentStyle.borderRadius.topLeftH;
                parentV = parentStyle.borderRadius.topLeftV;
            }

            int[] tmp = 
                getBorderRadius(v, element, fontMetrics, parentH, parentV);
            if (tmp != null) {
                if (style.borderRadius == null) {
                    style.borderRadius = new BorderRadius();
                }
                style.borderRadius.initTopLeft(tmp[0], tmp[1]);
            }
        }

        v = s.borderTopRightRadius;
        if (v != null) {
            short parentH = 0;
            short parentV = 0;

            if (parentStyle.borderRadius != null) {
                parentH = parentStyle.borderRadius.topRightH;
                parentV = parentStyle.borderRadius.topRightV;
            }

            int[] tmp = 
                getBorderRadius(v, element, fontMetrics, parentH, parentV);
            if (tmp != null) {
                if (style.borderRadius == null) {
                    style.borderRadius = new BorderRadius();
                }
                style.borderRadius.initTopRight(tmp[0], tmp[1]);
            }
        }

        v = s.borderBottomRightRadius;
        if (v != null) {
            short parentH = 0;
            short parentV = 0;

            if (parentStyle.borderRadius != null) {
                parentH = parentStyle.borderRadius.bottomRightH;
                parentV = parentStyle.borderRadius.bottomRightV;
            }

            int[] tmp = 
                getBorderRadius(v, element, fontMetrics, parentH, parentV);
            if (tmp != null) {
                if (style.borderRadius == null) {
                    style.borderRadius = new BorderRadius();
                }
                style.borderRadius.initBottomRight(tmp[0], tmp[1]);
            }
        }

        v = s.borderBottomLeftRadius;
        if (v != null) {
            short parentH = 0;
            short parentV = 0;

            if (parentStyle.borderRadius != null) {
                parentH = parentStyle.borderRadius.bottomLeftH;
                parentV = parentStyle.borderRadius.bottomLeftV;
            }

            int[] tmp = 
                getBorderRadius(v, element, fontMetrics, parentH, parentV);
            if (tmp != null) {
                if (style.borderRadius == null) {
                    style.borderRadius = new BorderRadius();
                }
                style.borderRadius.initBottomLeft(tmp[0], tmp[1]);
            }
        }

        // Dropped when no corner is actually round, so square boxes carry no radius object.
        if (style.borderRadius != null && 
            !style.borderRadius.hasRoundCorners()) {
            style.borderRadius = null;
        }

        v = s.textAlign;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case LEFT:
                style.textAlign = Style.TextAlign.LEFT;
                break;

            case CENTER:
                style.textAlign = Style.TextAlign.CENTER;
                break;

            case RIGHT:
                style.textAlign = Style.TextAlign.RIGHT;
                break;

            default:
                break;
            } 
        }

        v = s.textIndent;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            // text-indent accepts negative lengths, unlike margins and padding.
            if (v.isLength()) {
                style.textIndent = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
            }
        }

        v = s.verticalAlign;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case BASELINE:
                style.verticalAlign = Style.VerticalAlign.BASELINE;
                break;

            case SUB:
                style.verticalAlign = Style.VerticalAlign.SUB;
                break;

            case SUPER:
                style.verticalAlign = Style.VerticalAlign.SUPER;
                break;

            case TOP:
                style.verticalAlign = Style.VerticalAlign.TOP;
                break;

            case TEXT_TOP:
                style.verticalAlign = Style.VerticalAlign.TEXT_TOP;
                break;

            case MIDDLE:
                style.verticalAlign = Style.VerticalAlign.MIDDLE;
                break;

            case BOTTOM:
                style.verticalAlign = Style.VerticalAlign.BOTTOM;
                break;

            case TEXT_BOTTOM:
                style.verticalAlign = Style.VerticalAlign.TEXT_BOTTOM;
                break;

            case INHERIT:
                style.verticalAlign = parentStyle.verticalAlign;
                break;
            } 
        }

        v = s.lineHeight;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            // line-height is stored as a multiple of the font height. Example: 24px with a
            // 16-pixel font height gives 1.5; a number is used as it is, and 150% also gives 1.5.
            // Values of zero or below are ignored.
            switch (v.type) {
            case LENGTH_IN:
            case LENGTH_CM:
            case LENGTH_MM:
            case LENGTH_PT:
            case LENGTH_PC:
            case LENGTH_EM:
            case LENGTH_EX:
            case LENGTH_PX:
                if (v.number > 0) {
                    int pixels = 
                        StyledViewFactoryUtil.lengthToPixels(v.type, v.number, 
                                                             fontMetrics);
                    int height = fontMetrics.getHeight();
                    style.lineHeight = (double) pixels / height;
                }
                break;

            case NUMBER:
                if (v.number > 0) {
                    style.lineHeight = v.number;
                }
                break;

            case PERCENTAGE:
                if (v.number > 0) {
                    style.lineHeight = v.number / 100.0;
                }
                break;

            default:
                if (v.keyword == StyleValue.Keyword.NORMAL) {
                    style.lineHeight = 1.0;
                }
                break;
            } 
        }

        // Only normal, pre and nowrap change the value; other keywords keep the inherited one.
        v = s.whiteSpace;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case NORMAL:
                style.whiteSpace = Style.WhiteSpace.NORMAL;
                break;

            case PRE:
                style.whiteSpace = Style.WhiteSpace.PRE;
                break;

            case NOWRAP:
                style.whiteSpace = Style.WhiteSpace.NOWRAP;
                break;
            } 
        }

        //

        if (s.listStyleType != null ||
            s.listStylePosition != null ||
            s.listStyleImage != null) {
            // The parent's list style, or the default when it has none, is the base, and each
            // given list property replaces one of its fields.
            ListStyle parentListStyle = parentStyle.listStyle;

            if (parentListStyle == null) {
                parentListStyle = ListStyle.DEFAULT_LIST_STYLE;
            }

            ListStyle.Type type = parentListStyle.type;
            boolean positionIsInside = parentListStyle.positionIsInside;
            String imageSpec = parentListStyle.imageSpec;
            Image image = parentListStyle.image;

            v = s.listStyleType;
            if (v != null) {
                if (v.type == StyleValue.Type.FUNCTION) {
                    v = callFunction(v, element);
                }
                
                switch (v.keyword) {
                case DISC:
                    type = ListStyle.Type.DISC;
                    break;

                case NONE:
                    type = ListStyle.Type.NONE;
                    break;

                case CIRCLE:
                    type = ListStyle.Type.CIRCLE;
                    break;

                case SQUARE:
                    type = ListStyle.Type.SQUARE;
                    break;

                case DECIMAL:
                    type = ListStyle.Type.DECIMAL;
                    break;

                case LOWER_ALPHA:
                    type = ListStyle.Type.LOWER_ALPHA;
                    break;

                case UPPER_ALPHA:
                    type = ListStyle.Type.UPPER_ALPHA;
                    break;

                case LOWER_ROMAN:
                    type = ListStyle.Type.LOWER_ROMAN;
                    break;

                case UPPER_ROMAN:
                    type = ListStyle.Type.UPPER_ROMAN;
                    break;

                default:
                    break;
                } 
            }

            v = s.listStylePosition;
            if (v != null) {
                if (v.type == StyleValue.Type.FUNCTION) {
                    v = callFunction(v, element);
                }
                
                switch (v.keyword) {
                case INSIDE:
                    positionIsInside = true;
                    break;

                case OUTSIDE:
                    positionIsInside = false;
                    break;
                } 
            }

            v = s.listStyleImage;
            if (v != null) {
                // A given list-style-image clears the inherited image first, so an unloadable URL
                // or a non-icon function leaves no image and no image spec.
                image = null;

                if (v.type == StyleValue.Type.FUNCTION) {
                    v = callFunction(v, element);
                }

                switch (v.type) {
                case URI:
                    {
                        URL url = null;

                        try {
                            // This URI is parsed with java.net.URL, so a malformed one simply
                            // leaves no image.
                            url = new URL(v.string);
                        } catch (MalformedURLException ex) {
                            url = null;
                        }

                        if (url != null) {
                            imageSpec = url.toExternalForm();
                            image = ImageResource.get(url);
                        }
                    }
                    break;

                case FUNCTION:
                    // The textual form of icon(...) becomes the image spec, which the change test
                    // below compares.
                    if ("icon".equals(v.string)) {
                        StringBuilder buf = new StringBuilder();
                        toString(v, element, buf);
                        imageSpec = buf.toString();
                        
                        image = 
                            StyledViewFactoryUtil.iconToImage(v.list, style);
                    }
                    break;
                }

                if (image == null) {
                    imageSpec = null;
                }                
            }

            // A new ListStyle is made only when type, image spec or position differs from the
            // base; otherwise style.listStyle is left as it is.
            if (type != parentListStyle.type ||
                !ObjectUtil.equals(imageSpec, parentListStyle.imageSpec) ||
                positionIsInside != parentListStyle.positionIsInside) {
                style.listStyle = 
                    new ListStyle(type, positionIsInside, imageSpec, image);
            }
        }

        //

        v = s.display;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            // display: view(...) selects a custom view and keeps its argument list. Keywords map
            // one to one, inherit takes the parent's display, and anything else keeps the value
            // already in params.
            switch (v.type) {
            case FUNCTION:
                if ("view".equals(v.string)) {
                    params.display = StyleValue.Keyword.CUSTOM;
                    params.customDisplaySpec = v.list;
                }
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case NONE:
                    params.display = StyleValue.Keyword.NONE;
                    break;

                case BLOCK:
                    params.display = StyleValue.Keyword.BLOCK;
                    break;

                case INLINE_BLOCK:
                    params.display = StyleValue.Keyword.INLINE_BLOCK;
                    break;

                case INLINE:
                    params.display = StyleValue.Keyword.INLINE;
                    break;

                case LIST_ITEM:
                    params.display = StyleValue.Keyword.LIST_ITEM;
                    break;

                case MARKER:
                    params.display = StyleValue.Keyword.MARKER;
                    break;

                case TREE:
                    params.display = StyleValue.Keyword.TREE;
                    break;

                case TABLE:
                    params.display = StyleValue.Keyword.TABLE;
                    break;

                case TABLE_COLUMN_GROUP:
                    params.display = StyleValue.Keyword.TABLE_COLUMN_GROUP;
                    break;

                case TABLE_COLUMN:
                    params.display = StyleValue.Keyword.TABLE_COLUMN;
                    break;

                case TABLE_HEADER_GROUP:
                    params.display = StyleValue.Keyword.TABLE_HEADER_GROUP;
                    break;

                case TABLE_FOOTER_GROUP:
                    params.display = StyleValue.Keyword.TABLE_FOOTER_GROUP;
                    break;

                case TABLE_ROW_GROUP:
                    params.display = StyleValue.Keyword.TABLE_ROW_GROUP;
                    break;

                case TABLE_ROW:
                    params.display = StyleValue.Keyword.TABLE_ROW;
                    break;

                case SUBTABLE:
                    params.display = StyleValue.Keyword.SUBTABLE;
                    break;

                case TABLE_CAPTION:
                    params.display = StyleValue.Keyword.TABLE_CAPTION;
                    break;

                case TABLE_CELL:
                    params.display = StyleValue.Keyword.TABLE_CELL;
                    break;

                case INLINE_TABLE:
                    params.display = StyleValue.Keyword.INLINE_TABLE;
                    break;

                case INHERIT:
                    params.display = parentDisplay;
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }

        // Inline elements that do not set text-decoration, background-image or background-color
        // take these from the parent, as the branches below show.
        boolean inline = params.display == StyleValue.Keyword.INLINE;

        v = s.textDecoration;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case NONE:
                style.textDecoration = Style.TextDecoration.NONE;
                break;

            case INHERIT:
                style.textDecoration = parentStyle.textDecoration;
                break;

            case UNDERLINE:
                style.textDecoration = Style.TextDecoration.UNDERLINE;
                break;

            case OVERLINE:
                style.textDecoration = Style.TextDecoration.OVERLINE;
                break;

            case LINE_THROUGH:
                style.textDecoration = Style.TextDecoration.LINE_THROUGH;
                break;
            } 
        } else {
            if (inline) {
                // inherit
                style.textDecoration = parentStyle.textDecoration;
            }
        }

        // getBackgroundPaint may return null, so a background-image that yields no image clears
        // any paint.
        if (s.backgroundImage != null) {
            style.backgroundPaint = getBackgroundPaint(s, element, fontMetrics, style, parentStyle);
        } else if (inline) {
            // inherit
            style.backgroundPaint = parentStyle.backgroundPaint;
        }

        v = s.backgroundColor;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            switch (v.type) {
            case COLOR:
                style.backgroundColor = v.color;
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case TRANSPARENT:
                    style.backgroundColor = null;
                    break;

                case NORMAL:
                    style.backgroundColor = defaultStyle.backgroundColor;
                    break;

                case INHERIT:
                    style.backgroundColor = parentStyle.backgroundColor;
                    break;

                default:
                    // Color name.
                    Color c = v.colorValue();
                    if (c != null) {
                        style.backgroundColor = c;
                    }
                    break;
                }

                break;

            default:
                break;
            }

            // An inline element that sets a background color but no image drops the inherited
            // paint, so the color shows.
            if (inline && s.backgroundImage == null) {
                style.backgroundPaint = null;
            }
        } else {
            if (inline) {
                style.backgroundColor = parentStyle.backgroundColor;
            }
        }

        v = s.markerOffset;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            // fill is stored as Integer.MAX_VALUE and auto as the default marker offset.
            switch (v.keyword) {
            case FILL:
                params.markerOffset = Integer.MAX_VALUE;
                break;

            case AUTO:
                params.markerOffset = ViewParameters.getDefaultMarkerOffset();
                break;

            default:
                if (v.isLength() && v.number >= 0) {
                    params.markerOffset =
                        StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                }
                
                break;
            }
        }

        v = s.width;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            // Width ends up in three fields: width (pixels or percent), widthIsPercent, and
            // proportionalWidth (the n of an n* value), where -1 means unset.
            switch (v.type) {
            case LIST:
                if (v.list.length == 2) {
                    // A two-item list such as 100px 2* sets a fixed or percent width together with
                    // a proportional one. The two items may come in either order; an item that is
                    // neither is ignored.
                    params.width = -1;
                    params.widthIsPercent = false;
                    params.proportionalWidth = -1;

                    StyleValue w;
                    int i;

                    // A width and a proportional width.
                    for (i=0; i<2; i++) {
                        w = v.list[i];

                        switch (w.type) {
                        case DIMENSION:
                            {
                                int tmp = (int) Math.rint(w.number);
                                if ("*".equals(w.string) && tmp >= 0) {
                                    params.proportionalWidth = tmp;
                                }
                            }
                            break;

                        case PERCENTAGE:
                            {
                                int tmp = (int) Math.rint(w.number);
                                if (tmp > 0) {
                                    params.width = tmp;
                                    params.widthIsPercent = true;
                                }
                            }
                            break;

                        default:
                            if (w.isLength() && w.number > 0) {
                                params.width = 
                                    StyledViewFactoryUtil.lengthToPixels(w.type, w.number, fontMetrics);
                                params.widthIsPercent = false;
                            }
                            break;
                        }
                    }

                    // 0* next to a positive width cancels the proportional part: 100px 0* gives
                    // width 100 and proportionalWidth -1.
                    if (params.proportionalWidth == 0 && params.width > 0) {
                        params.proportionalWidth = -1;
                    }
                }

                break;

            case PERCENTAGE:
                {
                    // A single percentage or length clears the proportional width, and a single n*
                    // clears the fixed width.
                    int tmp = (int) Math.rint(v.number);
                    if (tmp > 0) {
                        params.width = tmp;
                        params.widthIsPercent = true;
                        params.proportionalWidth = -1;
                    }
                }
                break;

            case DIMENSION:
                {
                    int tmp = (int) Math.rint(v.number);

                    if ("*".equals(v.string) && tmp >= 0) {
                        params.width = -1;
                        params.widthIsPercent = false;
                        params.proportionalWidth = tmp;
                    }
                }
                break;

            case IDENTIFIER:
                switch (v.keyword) {
                case AUTO:
                    params.width = -1;
                    params.widthIsPercent = false;
                    params.proportionalWidth = -1;
                    break;

                default:
                    break;
                }
                break;

            default:
                if (v.isLength() && v.number > 0) {
                    params.width = 
                        StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                    params.widthIsPercent = false;
                    params.proportionalWidth = -1;
                }
                break;
            }
        }

        v = s.height;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            // auto clears the height; only positive lengths set it.
            switch (v.keyword) {
            case AUTO:
                params.height = -1;
                break;

            default:
                if (v.isLength() && v.number > 0) {
                    params.height =
                        StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                }
                
                break;
            }
        }

        v = s.captionSide;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case TOP:
                params.captionSide = StyleValue.Keyword.TOP;
                break;

            case BOTTOM:
                params.captionSide = StyleValue.Keyword.BOTTOM;
                break;
            }
        }

        v = s.borderHorizontalSpacing;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            if (v.isLength() && v.number >= 0) {
                params.borderHorizontalSpacing = 
                    StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
            }
        }

        v = s.borderVerticalSpacing;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            if (v.isLength() && v.number >= 0) {
                params.borderVerticalSpacing = 
                    StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
            }
        }

        v = s.columnCount;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            // Counts and spans must be positive numbers and are truncated to int, so 2.7 gives 2;
            // the columnCount, rowSpan and columnSpan checks below are the same.
            if (v.type == StyleValue.Type.NUMBER &&
                ((int) v.number) > 0) {
                params.columnCount = (int) v.number;
            }
        }

        v = s.rowSpan;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            if (v.type == StyleValue.Type.NUMBER &&
                ((int) v.number) > 0) {
                params.rowSpan = (int) v.number;
            }
        }

        v = s.columnSpan;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            if (v.type == StyleValue.Type.NUMBER &&
                ((int) v.number) > 0) {
                params.columnSpan = (int) v.number;
            }
        }

        v = s.startColumn;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            // start-column and the non-collapsible head and foot counts also accept 0.
            if (v.type == StyleValue.Type.NUMBER &&
                ((int) v.number) >= 0) {
                params.startColumn = (int) v.number;
            }
        }

        v = s.showRowColumnLabels;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            // Yes/no properties change the parameter only for those two keywords.
            switch (v.keyword) {
            case NO:
                params.showRowColumnLabels = false;
                break;

            case YES:
                params.showRowColumnLabels = true;
                break;

            default:
                break;
            }
        }

        v = s.collapsible;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            switch (v.keyword) {
            case NO:
                params.collapsible = false;
                break;

            case YES:
                params.collapsible = true;
                break;

            default:
                break;
            }
        }

        v = s.collapsed;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            switch (v.keyword) {
            case NO:
                params.collapsed = false;
                break;

            case YES:
                params.collapsed = true;
                break;

            default:
                break;
            }
        }

        v = s.notCollapsibleHead;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            if (v.type == StyleValue.Type.NUMBER &&
                ((int) v.number) >= 0) {
                params.notCollapsibleHead = (int) v.number;
            }
        }

        v = s.notCollapsibleFoot;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            if (v.type == StyleValue.Type.NUMBER &&
                ((int) v.number) >= 0) {
                params.notCollapsibleFoot = (int) v.number;
            }
        }

        v = s.collapsedContentAlign;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            // auto is stored as null.
            switch (v.keyword) {
            case AUTO:
                params.collapsedContentAlign = null;
                break;

            case LEFT:
                params.collapsedContentAlign = Style.TextAlign.LEFT;
                break;

            case RIGHT:
                params.collapsedContentAlign = Style.TextAlign.RIGHT;
                break;

            case CENTER:
                params.collapsedContentAlign = Style.TextAlign.CENTER;
                break;

            default:
                break;
            }
        }

        v = s.hideTags;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            switch (v.keyword) {
            case NO:
                params.hideTags = false;
                break;

            case YES:
                params.hideTags = true;
                break;

            default:
                break;
            }
        }
    }

    private static final String listToFontFamily(StyleValue v)
    {
        // Picks the first usable family in the list. A generic name is taken at once; any other
        // name is taken only if an installed family matches it ignoring case, and then the
        // installed spelling is returned. When nothing matches, the first item's text is used
        // anyway.
        assert(v.type == StyleValue.Type.LIST);

        StyleValue[] vs = v.list;

        String[] availableFamilies = null;
        int n = 0;
        String s;
        String f = null;

        // The installed families are fetched once, at the first non-generic item.
        search:
        for (StyleValue v2 : vs) {
            switch (v2.type) {
            case IDENTIFIER:
                switch (v2.keyword) {
                case SERIF:
                case SANS_SERIF:
                case MONOSPACE:
                    f = v2.string;
                    break search;

                default:
                    break;
                }
                // Fall through.

            case STRING:
                // Identifiers other than generic names fall through and are looked up like
                // strings.
                if (availableFamilies == null) {
                    availableFamilies = AWTUtil.getFontFamilies();
                    n = availableFamilies.length;
                }

                s = v2.string;
                for (int k=0; k<n; k++) {
                    if (availableFamilies[k].equalsIgnoreCase(s)) {
                        f = availableFamilies[k];
                        break search;
                    }
                }
                break;
           }
        }

        if (f == null) {
            // No available family found: use the first one specified.
            f = vs[0].string;
        }

        return f;
    }

    private Style.BorderStyle getBorderStyle(StyleValue v, Element element,
                                             Style.BorderStyle parentBorderStyle)
    {
        // Unset or unrecognized values give NONE, inherit copies the parent side's style, and the
        // identifier gridline maps to GRIDLINE.
        Style.BorderStyle borderStyle = Style.BorderStyle.NONE;

        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case NONE:
                borderStyle = Style.BorderStyle.NONE;
                break;

            case DOTTED:
                borderStyle = Style.BorderStyle.DOTTED;
                break;

            case DASHED:
                borderStyle = Style.BorderStyle.DASHED;
                break;

            case SOLID:
                borderStyle = Style.BorderStyle.SOLID;
                break;

            case DOUBLE:
                borderStyle = Style.BorderStyle.DOUBLE;
                break;

            case GROOVE:
                borderStyle = Style.BorderStyle.GROOVE;
                break;

            case RIDGE:
                borderStyle = Style.BorderStyle.RIDGE;
                break;

            case INSET:
                borderStyle= Style.BorderStyle.INSET;
                break;

            case OUTSET:
                borderStyle = Style.BorderStyle.OUTSET;
                break;

            case INHERIT:
                borderStyle = parentBorderStyle;
                break;

            default:
                if (v.type == StyleValue.Type.IDENTIFIER &&
                    "gridline".equals(v.string)) {
                    borderStyle = Style.BorderStyle.GRIDLINE;
                }
                break;
            }
        }

        return borderStyle;
    }

    private int getBorderWidth(StyleValue v, Element element, Style parentStyle,
                               FontMetrics fontMetrics)
    {
        // Unset or invalid values give 0, which makes specToStyle leave that side undrawn.
        int borderWidth = 0;

        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case THIN:
                borderWidth = AWTUtil.px(1);
                break;

            case MEDIUM:
                borderWidth = AWTUtil.px(2);
                break;

            case THICK:
                borderWidth = AWTUtil.px(4);
                break;

            case INHERIT:
                borderWidth = parentStyle.borderWidth;
                break;

            default:
                if (v.isLength() && v.number >= 0) {
                    borderWidth = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                }
                break;
            }
        }

        return borderWidth;
    }

    private static final int maxBorderWidth(int top, int right, int bottom, int left)
    {
        // Example: sides 0, 2, 1 and 4 give 4.
        int borderWidth = top;

        if (right > borderWidth) {
            borderWidth = right;
        }

        if (bottom > borderWidth) {
            borderWidth = bottom;
        }

        if (left > borderWidth) {
            borderWidth = left;
        }

        return borderWidth;
    }

    // Returns { horizontal, vertical } radius or null if none.
    private int[] getBorderRadius(StyleValue v, Element element,
                                  FontMetrics fontMetrics,
                                  int parentHorizontal, int parentVertical)
    {
        // A two-item list gives horizontal and vertical radii and counts only when both are
        // nonzero. A single value serves both directions, and inherit returns the parent's pair
        // only when both parts are nonzero. Null means a square corner.
        int[] retval = null;

        if (v.type == StyleValue.Type.FUNCTION) {
            v = callFunction(v, element);
        }
            
        switch (v.type) {
        case LIST:
            if (v.list.length == 2) {
                int h = doGetBorderRadius(v.list[0], element, fontMetrics, parentHorizontal);
                int vrtl = doGetBorderRadius(v.list[1], element, fontMetrics, parentVertical);

                if (h != 0 && vrtl != 0) {
                    retval = new int[] { h, vrtl };
                }   
            }
            break;

        default:
            switch (v.keyword) {
            case INHERIT:
                if (parentHorizontal != 0 && parentVertical != 0) {
                    retval = new int[] { parentHorizontal, parentVertical };
                }
                break;

            default:
                int xy = doGetBorderRadius(v, element, fontMetrics, parentHorizontal);
                if (xy != 0) {
                    retval = new int[] { xy, xy };
                }
                break;
            }
            break;
        }

        return retval;
    }

    private int doGetBorderRadius(StyleValue v, Element element,
                                  FontMetrics fontMetrics,
                                  int parentH)
    {
        int xy = 0;

        if (v.type == StyleValue.Type.FUNCTION) {
            v = callFunction(v, element);
        }
            
        switch (v.type) {
        case PERCENTAGE:
            // Example: 50% is stored as -50 and 10px as its pixel count; lengths of zero or below
            // give 0.
            xy = (int) Math.rint(v.number);

            // Percentages are stored as negative numbers.
            if (xy > 0) {
                xy = -xy;
            }
            break;

        default:
            switch (v.keyword) {
            case INHERIT:
                xy = parentH;
                break;

            default:
                if (v.isLength() && v.number > 0) {
                    xy = StyledViewFactoryUtil.lengthToPixels(v.type, v.number, fontMetrics);
                }
                break;
            }
            break;
        }

        return xy;
    }

    private BackgroundPaint getBackgroundPaint(StyleSpec spec, Element element, 
                                               FontMetrics fontMetrics,
                                               Style style, Style parentStyle)
    {
        StyleValue v = spec.backgroundImage;
        assert(v != null);

        // Returns an image or gradient paint, or null when no image results. linear-gradient
        // returns at once, with no repeat or position applied.
        if (v.type == StyleValue.Type.FUNCTION) {
            v = callFunction(v, element);
        }

        Image image = null;
        String imageSpec = null;

        // The parent's paint counts here only when it is an image; it is the source for inherit of
        // the image, the repeat and the position.
        BackgroundImage parentImage = null;
        if (parentStyle.backgroundPaint != null &&
            parentStyle.backgroundPaint instanceof BackgroundImage) {
            parentImage = (BackgroundImage) parentStyle.backgroundPaint;
        }
            
        switch (v.type) {
        case FUNCTION:
            if ("icon".equals(v.string)) {
                image = StyledViewFactoryUtil.iconToImage(v.list, style);

                StringBuilder buf = new StringBuilder();
                toString(v, element, buf);
                imageSpec = buf.toString();
            } else if ("linear-gradient".equals(v.string)) {
                return BackgroundGradient.fromStyleValue(v);
            }
            break;

        case URI:
            {
                URL url = null;
                try {
                    // Background URIs go through URLUtil.createURL, whereas list-style and content
                    // URIs use new URL.
                    url = URLUtil.createURL(v.string);
                } catch (MalformedURLException ex) {
                    url = null;
                }

                if (url != null) {
                    image = ImageResource.get(url);
                    imageSpec = url.toExternalForm();
                }
            }
            break;

        default:
            switch (v.keyword) {
            case INHERIT:
                // inherit reuses a parent paint that is not an image, such as a gradient, as it
                // is; a parent image is rebuilt so that repeat and position can still be
                // overridden.
                if (parentStyle.backgroundPaint != null) {
                    if (parentImage == null) {
                        return parentStyle.backgroundPaint;
                    }

                    image = parentImage.image;
                    imageSpec = parentImage.imageSpec;
                }
                break;

            default:
                break;
            }
            break;
        }

        if (image == null) {
            return null;
        }

        // Repeat defaults to both directions.
        BackgroundImage.Repeat repeat = BackgroundImage.Repeat.XY;

        v = spec.backgroundRepeat;
        if (v != null) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }
            
            switch (v.keyword) {
            case INHERIT:
                if (parentImage != null) {
                    repeat = parentImage.repeat;
                }
                break;

            case REPEAT_X:
                repeat = BackgroundImage.Repeat.X;
                break;

            case REPEAT_Y:
                repeat = BackgroundImage.Repeat.Y;
                break;

            case NO_REPEAT:
                repeat = BackgroundImage.Repeat.NO;
                break;

            default:
                break;
            }
        }

        int xPos = 0;
        boolean xPercent = false;
        int yPos = 0;
        boolean yPercent = false;

        // Position: inherit copies all four values from the parent image. A two-item list gives x
        // then y, where a nonzero percentage is flagged as percent and 0% is stored like 0 pixels.
        // Other forms leave both at 0.
        v = spec.backgroundPosition;
        if (v != null) {
            if (v.keyword == StyleValue.Keyword.INHERIT) {
                if (parentImage != null) {
                    xPos = parentImage.xPos;
                    xPercent = parentImage.xPercent;
                    yPos = parentImage.yPos;
                    yPercent = parentImage.yPercent;
                }
            } else if (v.type == StyleValue.Type.LIST &&
                       v.list.length == 2) {
                StyleValue w = v.list[0];
                if (w.type == StyleValue.Type.FUNCTION) {
                    w = callFunction(w, element);
                }

                switch (w.type) {
                case PERCENTAGE:
                    xPos = (int) Math.rint(w.number);
                    if (xPos != 0) {
                        xPercent = true;
                    }
                    break;

                default:
                    if (w.isLength()) {
                        xPos = StyledViewFactoryUtil.lengthToPixels(w.type, w.number, fontMetrics);
                    }
                    break;
                }

                w = v.list[1];
                if (w.type == StyleValue.Type.FUNCTION) {
                    w = callFunction(w, element);
                }

                switch (w.type) {
                case PERCENTAGE:
                    yPos = (int) Math.rint(w.number);
                    if (yPos != 0) {
                        yPercent = true;
                    }
                    break;

                default:
                    if (w.isLength()) {
                        yPos = StyledViewFactoryUtil.lengthToPixels(w.type, w.number, fontMetrics);
                    }
                    break;
                }
            }
        }

        return new BackgroundImage(image, imageSpec,
                                   xPos, xPercent,
                                   yPos, yPercent,
                                   repeat);
    }

    //

    private StyleValue callFunction(StyleValue v, Node node)
    {
        // Resolves concatenate() and invoke(). concatenate joins its items' text and parses the
        // result as one style value with the function's base URL, so concatenate("1", "2em") reads
        // as 12em. A failed parse or call gives NO_VALUE rather than null, so callers can read
        // type and keyword without checking. Other functions, such as icon or view, come back
        // unchanged.
        assert v.type == StyleValue.Type.FUNCTION;

        if ("concatenate".equals(v.string)) {
            String str = concatenate(v.list, node);

            v = styleValueParser.parse(str, v.baseURL, styleSheet);
            return (v == null ? StyleValue.NO_VALUE : v);
        } else if ("invoke".equals(v.string)) {
            v = invokeExtension(v.list, node);
            return (v == null ? StyleValue.NO_VALUE : v);
        }

        return v;
    }

    // Invokes a method of an @extension class. The first item of the list is
    // the method name, the others are passed as arguments.
    private StyleValue invokeExtension(StyleValue[] list, Node node)
    {
        if (extensionClasses == null || list.length == 0) {
            return null;
        }

        // Example: invoke("shorten", attr(title)) calls shorten(new StyleValue[] { attr(title) },
        // node, this) on the first extension that declares such a method.
        String methodName = list[0].stringValue();
        if (methodName == null) {
            return null;
        }

        Method method = null;
        Object extension = null;
        Class<?> extensionClass = null;

        // The first extension class, in declaration order, with a public method of this name and
        // signature wins, and the hit is cached by name. Misses are not cached, so an unknown name
        // is searched and reported on every call.
        Object[] tmp = extensionMethods.get(methodName);
        if (tmp == null) {
            for (int i=0; i<extensionClasses.length; i++) {
                extensionClass = extensionClasses[i];

                try {
                    method = extensionClass.getMethod(methodName, invokeParamTypes);
                } catch (Exception ex) {
                    method = null;
                }

                if (method != null) {
                    extension = extensions[i];
                    break;
                }
            }

            if (method == null) {
                reportError("method " + methodName + 
                            "(StyleValue[], Node, StyledViewFactory)" +
                            " not found in any extension class", 
                            null);
                return null;
            }

            extensionMethods.put(methodName, new Object[] { method, extension });
        } else {
            method = (Method) tmp[0];
            extension = tmp[1];

            extensionClass = extension.getClass();
        }

        Object result;

        try {
            // The method name is removed from the arguments.
            StyleValue[] newList = new StyleValue[list.length-1];
            System.arraycopy(list, 1, newList, 0, newList.length);

            invokeParams[0] = newList;
            invokeParams[1] = node;
            invokeParams[2] = this;

            result = method.invoke(extension, invokeParams);
        } catch (Exception ex) {
            reportError("cannot invoke method " + 
                        extensionClass.getName() + "." + methodName + 
                        "(StyleValue[], Node, StyledViewFactory)", 
                        ex);
            return null;
        }

        // A result that is not a StyleValue is reported and gives null; a null result passes the
        // cast and also gives null.
        try {
            return (StyleValue) result;
        } catch (ClassCastException ex) {
            reportError("method " + 
                        extensionClass.getName() + "." + methodName + 
                        "(StyleValue[], Node, StyledViewFactory)" +
                        " does not return a StyleValue", 
                        ex);
            return null;
        }
    }

    private String concatenate(StyleValue[] list, Node node)
    {
        // The items' text forms are joined with no separator.
        StringBuilder buf = new StringBuilder();

        for (int i=0, n=list.length; i<n; i++) {
            toString(list[i], node, buf);
        }

        return buf.toString();
    }

    private void toString(StyleValue v, Node node, StringBuilder buf)
    {
        // Writes a style value as CSS-like text and evaluates computed items on the way: XPath and
        // attr() are replaced by their values for the node, concatenate and invoke are run, and
        // other functions are written as name(args) with comma separators. Numbers print as Java
        // doubles, so 2px becomes "2.0px".
        switch (v.type) {
        case STRING:
        case IDENTIFIER:
            buf.append(v.string);
            break;

        case URI:
            buf.append(v.string);
            break;

        case NAME:
            Name name = v.name;

            // Names get a prefix: *| for any namespace, xml| for the XML namespace, the first
            // non-empty prefix the sheet binds otherwise, and the literal UNKNOWN| when none is
            // bound. Names in no namespace get no prefix.
            Namespace ns = name.namespace;
            if (ns == Namespace.ANY_NAMESPACE) {
                buf.append("*|");
            } else if (ns == Namespace.XML) {
                buf.append("xml|");
            } else if (ns != Namespace.NONE) {
                String[] prefixes = 
                    (styleSheet == null) ? null : styleSheet.namespaceToPrefixes(ns);
                String prefix = null;

                if (prefixes != null) {
                    for (String prefix2 : prefixes) {
                        if (prefix2.length() > 0) {
                            prefix = prefix2;
                            break;
                        }
                    }
                }

                if (prefix == null) {
                    buf.append("UNKNOWN|");
                } else {
                    buf.append(prefix);
                    buf.append('|');
                }            
            }

            buf.append(name.localPart);
            break;

        case LENGTH_PX:
            buf.append(v.number);
            buf.append("px");
            break;

        case LENGTH_IN:
            buf.append(v.number);
            buf.append("in");
            break;

        case LENGTH_CM:
            buf.append(v.number);
            buf.append("cm");
            break;

        case LENGTH_MM:
            buf.append(v.number);
            buf.append("mm");
            break;

        case LENGTH_PT:
            buf.append(v.number);
            buf.append("pt");
            break;

        case LENGTH_PC:
            buf.append(v.number);
            buf.append("pc");
            break;

        case LENGTH_EM:
            buf.append(v.number);
            buf.append("em");
            break;

        case LENGTH_EX:
            buf.append(v.number);
            buf.append("ex");
            break;

        case PERCENTAGE:
            buf.append(v.number);
            buf.append("%");
            break;

        case NUMBER:
            buf.append(v.number);
            break;

        case ANGLE_DEG:
            buf.append(v.number);
            buf.append("deg");
            break;

        case ANGLE_GRAD:
            buf.append(v.number);
            buf.append("grad");
            break;

        case ANGLE_RAD:
            buf.append(v.number);
            buf.append("rad");
            break;

        case TIME_MS:
            buf.append(v.number);
            buf.append("ms");
            break;

        case TIME_S:
            buf.append(v.number);
            buf.append("s");
            break;

        case FREQUENCY_HZ:
            buf.append(v.number);
            buf.append("hz");
            break;

        case FREQUENCY_KHZ:
            buf.append(v.number);
            buf.append("khz");
            break;

        case DIMENSION:
            buf.append(v.number);
            buf.append(v.string);
            break;

        // Colors are written as rgb(r,g,b), without alpha.
        case COLOR:
            Color color = v.color;

            buf.append("rgb(");
            buf.append(color.getRed());
            buf.append(',');
            buf.append(color.getGreen());
            buf.append(',');
            buf.append(color.getBlue());
            buf.append(')');
            break;

        case LIST:
            StyleValue[] list = v.list;

            for (int i=0, n=list.length; i<n; i++) {
                if (i > 0) {
                    buf.append(' ');
                }

                toString(list[i], node, buf);
            }
            break;

        case COUNTER:
            buf.append("counter(");
            buf.append(v.string);
            buf.append(',');
            toString(v.list[0], node, buf);
            buf.append(')');
            break;

        case COUNTERS:
            buf.append("counters(");
            buf.append(v.string);
            buf.append(',');
            toString(v.list[0], node, buf);
            buf.append(',');
            toString(v.list[1], node, buf);
            buf.append(')');
            break;

        case FUNCTION:
            if ("concatenate".equals(v.string)) {
                String str = concatenate(v.list, node);
                buf.append(str);
            } else if ("invoke".equals(v.string)) {
                StyleValue v2 = invokeExtension(v.list, node);
                if (v2 != null) {
                    toString(v2, node, buf);
                }
            } else {
                buf.append(v.string);
                buf.append('(');

                list = v.list;
                for (int i=0, n=list.length; i<n; i++) {
                    if (i > 0) {
                        buf.append(',');
                    }

                    toString(list[i], node, buf);
                }

                buf.append(')');
            }
            break;

        case XPATH:
            {
                String str = evalXPath(v.xpath, node);
                if (str != null) {
                    buf.append(str);
                }
            }
            break;

        case ATTRIBUTE:
            {
                // For a node that is not an element, the attribute is read from its parent
                // element.
                Element elem = (node instanceof Element) ?
                    (Element) node : node.getParentElement();

                String attrValue = 
                    DocumentTypeUtil.getElementAttribute(elem, v.name, null);

                if (attrValue != null) {
                    buf.append(attrValue);
                }
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * Evaluates the specified {@code xpathExpr} against the specified test
     * node.
     * @param testNode the context node against which {@code xpathExpr}
     * should be evaluated
     * @return the string returned by {@code xpathExpr} or null if
     * its evaluation fails.
     */
    private String evalXPath(StringExpr xpathExpr, XNode testNode)
    {
        // During a rebuild one lazily created context serves every evaluation; otherwise each call
        // makes its own. Evaluation errors are reported and give null.
        ExprContextImpl ctx;

        if (useRebuildExprContext) {
            if (rebuildExprContext == null) {
                rebuildExprContext = createExprContext();
            }
            ctx = rebuildExprContext;
        } else {
            ctx = createExprContext();
        }

        String value = null;
        try {
            value = xpathExpr.eval(testNode, ctx);
        } catch (EvalException ex) {
            reportError("cannot evaluate XPath expression: " + 
                        ThrowableUtil.reason(ex), null);
        }

        return value;
    }

    private ExprContextImpl createExprContext()
    {
        // The only global variable offered is styleSheetURL: the sheet's URL as a string, or the
        // empty string when the sheet has no URL. Every other variable gives null. The URL is read
        // at evaluation time, so a sheet must be set then.
        return new ExprContextImpl() {
            @Override
            public Variant getGlobalVariable(Name name,
                                             XNode contextNode) throws EvalException
            {
                if (name == Name.get("styleSheetURL")) {
                    URL url = StyledViewFactory.this.styleSheet.getURL();
                    String value = (url == null) ? "" : url.toExternalForm();
                    return new StringVariant(value);
                }

                return null;
            }
        };
    }

    //

    private TextNodeViewPart[] contentToTextNodeViewParts(StyleValue content,
                                                          Style style,
                                                          TextNodeView textView)
    {
        // All parts share one interned copy of the style with resetBox applied.
        Style gadgetStyle = style.copy();
        gadgetStyle.resetBox();
        gadgetStyle = shareStyle(gadgetStyle);

        TextNode textNode = textView.getTextNode();

        StyleValue[] list;

        // content(...) contributes its arguments and a list its members; any other value is a
        // single item.
        switch (content.type) {
        case LIST:
            list = content.list;
            break;

        case FUNCTION:
            if ("content".equals(content.string)) {
                list = content.list;
            } else {
                list = new StyleValue[] { content };
            }
            break;

        default:
            list = new StyleValue[] { content };
            break;
        }

        // Consecutive text items merge into one text part, flushed before each non-text part, so
        // order is kept: "See " followed by an icon gives a text part and then an image part. Each
        // flushed text part follows at least one item that added no part, so count never exceeds
        // the array length.
        TextNodeViewPart[] gadgets = new TextNodeViewPart[list.length];
        int count = 0;

        StringBuilder strBuffer = new StringBuilder();

        for (StyleValue v : list) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, textNode);
            }
            
            switch (v.type) {
            case STRING:
                strBuffer.append(v.string);
                break;

            case XPATH:
                {
                String str = evalXPath(v.xpath, textNode);
                if (str != null) {
                    strBuffer.append(str);
                }
                }
                break;

            case FUNCTION:
                TextNodeViewPart gadget;

                gadget = null;

                if ("icon".equals(v.string)) {
                    Image bullet = StyledViewFactoryUtil.iconToImage(v.list, gadgetStyle);
                    if (bullet != null) {
                        gadget = new ImageLabelTVP(gadgetStyle, bullet, textView);
                    }
                }

                // text() adds the comment's or processing instruction's own text.
                if ("text".equals(v.string)) {
                    strBuffer.append(textNode.getText());
                }

                // processing-instruction-target adds the target only for processing instructions;
                // for comments it adds nothing.
                if ("processing-instruction-target".equals(v.string)) {
                    if (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                        strBuffer.append(((ProcessingInstruction) textNode).getTarget());
                    }
                } else if ("gadget".equals(v.string)) {
                    gadget = gadgetContentToTextNodeViewPart(null, v.list, 
                                                             gadgetStyle,
                                                             textView);
                } else {
                    // Other function names may map to a GadgetFactory2 class found through the
                    // factory packages.
                    GadgetFactory2 gadgetFactory =
                        functionNameToGadgetFactory2(v.string);

                    if (gadgetFactory != null) {
                        gadget = gadgetContentToTextNodeViewPart(gadgetFactory,
                                                                 v.list, 
                                                                 gadgetStyle,
                                                                 textView);
                    }
                }

                if (gadget != null) {
                    if (strBuffer.length() > 0) {
                        gadgets[count++] = 
                            new ParagraphTextTVP(gadgetStyle, strBuffer.toString(),
                                                 textView);

                        strBuffer = new StringBuilder();
                    }

                    gadgets[count++] = gadget;
                }
                break;

            case URI:
                {
                Image image = null;
                URL url = null;

                try {
                    url = new URL(v.string);
                } catch (MalformedURLException ex) {
                    url = null;
                }

                if (url != null) {
                    image = ImageResource.get(url);
                }

                // An unloadable URI still yields a placeholder image part.
                if (image == null) {
                    image = StockImage.get("no-image-small");
                }

                if (image != null) {
                    if (strBuffer.length() > 0) {
                        gadgets[count++] = 
                            new ParagraphTextTVP(gadgetStyle, strBuffer.toString(),
                                                 textView);

                        strBuffer = new StringBuilder();
                    }

                    gadgets[count++] = new ImageLabelTVP(gadgetStyle, image, textView);
                }
                }
                break;

            default:
                switch (v.keyword) {
                case OPEN_QUOTE:
                    strBuffer.append(StyledViewFactoryUtil.nativeQuote(textNode.getParentElement(),
                                                                       false, 0));
                    break;

                case CLOSE_QUOTE:
                    strBuffer.append(StyledViewFactoryUtil.nativeQuote(textNode.getParentElement(),
                                                                       true, 0));
                    break;

                case DISC:
                case CIRCLE:
                case SQUARE:
                    Image image = null;
                    switch (v.keyword) {
                    case CIRCLE:
                        image = StockImage.get("circle", gadgetStyle.color, null);
                        break;

                    case DISC:
                        image = StockImage.get("disc", gadgetStyle.color, null);
                        break;

                    case SQUARE:
                        image = StockImage.get("filled-square", gadgetStyle.color, null);
                        break;
                    }

                    if (image != null) {
                        if (strBuffer.length() > 0) {
                            gadgets[count++] = 
                                new ParagraphTextTVP(gadgetStyle, strBuffer.toString(),
                                                     textView);

                            strBuffer = new StringBuilder();
                        }

                        gadgets[count++] = new ImageLabelTVP(gadgetStyle, image, textView);
                    }
                    break;

                default:
                    break;
                }
                break;
            }
        }

        if (strBuffer.length() > 0) {
            gadgets[count++] = new ParagraphTextTVP(gadgetStyle, strBuffer.toString(),
                                                    textView);
        }

        TextNodeViewPart[] retval;

        // The array is trimmed to the parts made, or null is returned when the content produced
        // nothing.
        if (count > 0) {
            if (count == gadgets.length) {
                retval = gadgets;
            } else {
                retval = new TextNodeViewPart[count];
                System.arraycopy(gadgets, 0, retval, 0, count);
            }
        } else {
            retval = null;
        }

        return retval;
    }

    private static final GadgetFactory2 functionNameToGadgetFactory2(String functionName)
    {
        // A new factory instance is made on every call. A class that is found but cannot be
        // instantiated, or is not a GadgetFactory2, gives null without a report.
        GadgetFactory2 gadgetFactory = null;

        Class<?> factory = findFactoryClass(functionName);

        if (factory != null) {
            try {
                gadgetFactory = 
                    (GadgetFactory2) factory.newInstance();
            } catch (Throwable th) {
                gadgetFactory = null;
            }
        }

        return gadgetFactory;
    }

    // Looks up the class whose name is derived from the function name in the
    // factory packages.
    private static final Class<?> findFactoryClass(String functionName)
    {
        // The class name comes from StyledViewFactoryUtil.toJavaName applied to the function name.
        String className = StyledViewFactoryUtil.toJavaName(functionName, true);

        // A cache hit avoids repeating Class.forName over the packages.
        Class<?> factory = factoryNameToClass.get(className);

        if (factory == null) {
            String[] factoryPackageNames = getFactoryPackageNames();

            // Packages are tried in list order and the first loadable class wins; an empty package
            // name means the unnamed package.
            for (String pkg : factoryPackageNames) {
                StringBuilder factoryClassNameBuf = new StringBuilder();

                if (pkg.length() > 0) {
                    factoryClassNameBuf.append(pkg);
                    factoryClassNameBuf.append('.');
                }
                factoryClassNameBuf.append(className);

                factory = null;

                try {
                    factory = Class.forName(factoryClassNameBuf.toString());
                } catch (Exception ex) {
                    factory = null;
                }

                if (factory != null) {
                    factoryNameToClass.put(className, factory);
                    break;
                }
            }
        }

        return factory;
    }

    /**
     * Puts a package ahead of all others, unless it is already listed, in which case its position
     * stays unchanged. The class cache is cleared so that earlier lookups are redone in the new
     * order.
     */
    public static final void addFactoryPackageName(String factoryPackageName)
    {
        if (!StringList.contains(factoryPackageNames, factoryPackageName)) {
            factoryPackageNames = 
                StringList.prepend(factoryPackageNames, factoryPackageName);

            factoryNameToClass.clear();
        }
    }

    //

    public static final String[] getFactoryPackageNames()
    {
        return factoryPackageNames;
    }

    private TextNodeViewPart gadgetContentToTextNodeViewPart(GadgetFactory2 gadgetFactory,
                                                             StyleValue[] args, 
                                                             Style style, 
                                                             TextNodeView textView)
    {
        // With a factory given, all arguments go to it. For gadget("class", args...) the class is
        // loaded by name, instantiated, and its name removed from the arguments. Each failure
        // below is reported and gives null.
        String gadgetFactoryClassName;
        StyleValue[] args2;

        if (gadgetFactory != null) {
            gadgetFactoryClassName = gadgetFactory.getClass().getName();
            args2 = args;
        } else {
            // The first argument is the factory class name.
            if (args.length < 1 || 
                args[0].type != StyleValue.Type.STRING) {
                reportError("missing or invalid GadgetFactory2 class name",
                            null);
                return null;
            }

            gadgetFactoryClassName = args[0].string;

            Class<?> gadgetFactoryClass;
            try {
                gadgetFactoryClass = Class.forName(gadgetFactoryClassName);
            } catch (Exception ex) {
                reportError("cannot load GadgetFactory2 class " + 
                            gadgetFactoryClassName, ex);
                return null;
            }

            try {
                gadgetFactory = (GadgetFactory2) gadgetFactoryClass.newInstance();
            } catch (Throwable th) {
                reportError("cannot create an instance of GadgetFactory2 class " + 
                            gadgetFactoryClassName, th);
                return null;
            }

            args2 = new StyleValue[args.length-1];
            if (args2.length > 0) {
                System.arraycopy(args, 1, args2, 0, args2.length);
            }
        }

        Gadget gadget;

        try {
            gadget = gadgetFactory.createGadget(textView, style, 
                                                args2, this);
        } catch (Exception ex) {
            reportError("cannot invoke " +
                        "createGadget(TextNodeView, int, Style, StyleValue[], StyledViewFactory) " +
                        "for instance of class " + 
                        gadgetFactoryClassName, ex);
            return null;
        }
            
        // A gadget that is not a TextNodeViewPart is reported and gives null.
        try {
            return (TextNodeViewPart) gadget;
        } catch (Exception ex) {
            reportError("gadget class " + 
                        gadget.getClass().getName() + 
                        " does not implement interface TextNodeViewPart", ex);
            return null;
        }
    }

    /**
     * Turns a content value into parts for elementView with the given role, like the text-node
     * variant, and also handles attr(), nested lists, counters, the layout functions rows, row,
     * cell, division and paragraph, component(), and the element name and property functions.
     * Returns null when nothing results.
     */
    public final StyledElementViewPart[] contentToViewParts(StyleValue content,
                                                            Style style,
                                                            StyledElementView elementView,
                                                            StyledElementViewPart.Role role)
    {
        Style gadgetStyle = style.copy();
        gadgetStyle.resetBox();
        gadgetStyle = shareStyle(gadgetStyle);

        Element element = elementView.getElement();

        StyleValue[] list;

        switch (content.type) {
        case LIST:
            list = content.list;
            break;

        case FUNCTION:
            if ("content".equals(content.string)) {
                list = content.list;
            } else {
                list = new StyleValue[] { content };
            }
            break;

        default:
            list = new StyleValue[] { content };
            break;
        }

        StyledElementViewPart[] gadgets = new StyledElementViewPart[list.length];
        int count = 0;

        StringBuilder strBuffer = new StringBuilder();

        for (StyleValue v : list) {
            if (v.type == StyleValue.Type.FUNCTION) {
                v = callFunction(v, element);
            }

            switch (v.type) {
            case STRING:
                strBuffer.append(v.string);
                break;

            case XPATH:
                {
                String str = evalXPath(v.xpath, element);
                if (str != null) {
                    strBuffer.append(str);
                }
                }
                break;

            case ATTRIBUTE:
                {
                String attrValue = 
                    DocumentTypeUtil.getElementAttribute(element, v.name, null);
                if (attrValue != null) {
                    strBuffer.append(attrValue);
                }
                }
                break;

            // A nested list is converted recursively with the unreset style and spliced in. The
            // array grows by the nested count, so the pending text part and the later parts still
            // fit.
            case LIST:
                {
                StyledElementViewPart[] groupedGadgets = 
                    contentToViewParts(v, style, elementView, role);

                if (groupedGadgets != null) {
                    if (strBuffer.length() > 0) {
                        gadgets[count++] =
                            new TextLabelVP(gadgetStyle, strBuffer.toString(), 
                                            elementView, role);

                        strBuffer = new StringBuilder();
                    }

                    StyledElementViewPart[] tmp = 
                        new StyledElementViewPart[gadgets.length+groupedGadgets.length];

                    System.arraycopy(gadgets, 0, tmp, 0, count);
                    System.arraycopy(groupedGadgets, 0, tmp, count, groupedGadgets.length);

                    gadgets = tmp;

                    count += groupedGadgets.length;
                }
                }
                break;

            // counter() and counters() become live counter parts registered with the custom view
            // manager.
            case COUNTER:
            case COUNTERS:
                StyledElementViewPart gadget;

                gadget = counterContentToViewPart(v, gadgetStyle, elementView, role);

                if (gadget != null) {
                    if (strBuffer.length() > 0) {
                        gadgets[count++] = 
                            new TextLabelVP(gadgetStyle, strBuffer.toString(), 
                                            elementView, role);

                        strBuffer = new StringBuilder();
                    }
                    
                    gadgets[count++] = gadget;
                }
                break;

            case FUNCTION:
                gadget = null;

                if ("icon".equals(v.string)) {
                    gadget = iconContentToViewPart(v.list, gadgetStyle, 
                                                   elementView, role);
                } else if ("simple-counter".equals(v.string) ||
                           "simple-counters".equals(v.string)) {
                    gadget = simpleCounterContentToViewPart(v, gadgetStyle,
                                                            elementView, role);
                } else if ("component".equals(v.string)) {
                    gadget = componentContentToViewPart(v.list, gadgetStyle, 
                                                        elementView, role);
                } else if ("rows".equals(v.string)) {
                    gadget = rowsContentToViewPart(v.list, gadgetStyle, 
                                                   elementView, role);
                } else if ("row".equals(v.string)) {
                    gadget = rowContentToViewPart(v.list, gadgetStyle, 
                                                  elementView, role);
                } else if ("cell".equals(v.string)) {
                    gadget = cellContentToViewPart(v.list, gadgetStyle, 
                                                   elementView, role);
                } else if ("division".equals(v.string)) {
                    gadget = divisionContentToViewPart(v.list, gadgetStyle, 
                                                       elementView, role);
                } else if ("paragraph".equals(v.string)) {
                    gadget = paragraphContentToViewPart(v.list, gadgetStyle, 
                                                        elementView, role);
                } else if ("element-label".equals(v.string)) {
                    // The element name functions and property() add text; property() needs exactly
                    // one argument naming the property, and a missing property adds nothing.
                    strBuffer.append(StyleValue.nameToLabel(element.getLocalName()));
                } else if ("element-local-name".equals(v.string)) {
                    strBuffer.append(element.getLocalName());
                } else if ("element-name".equals(v.string)) {
                    strBuffer.append(element.getName().format(false, element));
                } else if ("element-namespace-uri".equals(v.string)) {
                    strBuffer.append(element.getNamespace().uri);
                } else if ("property".equals(v.string) && v.list.length == 1) {
                    Name key = v.list[0].nameValue(element, element);
                    if (key != null) {
                        Object value = element.getProperty(key);
                        if (value != null) {
                            strBuffer.append(value.toString());
                        }
                    }
                } else if ("gadget".equals(v.string)) {
                    gadget = gadgetContentToViewPart(null, v.list, 
                                                     gadgetStyle, 
                                                     elementView, role);
                } else {
                    // The function name may designate a factory class.
                    GadgetFactory gadgetFactory =
                        functionNameToGadgetFactory(v.string);

                    // A name that has no factory class is ignored.
                    if (gadgetFactory != null) {
                        gadget = gadgetContentToViewPart(gadgetFactory, v.list, 
                                                         gadgetStyle, 
                                                         elementView, role);
                    }
                }

                if (gadget != null) {
                    if (strBuffer.length() > 0) {
                        gadgets[count++] = 
                            new TextLabelVP(gadgetStyle, strBuffer.toString(), 
                                            elementView, role);

                        strBuffer = new StringBuilder();
                    }

                    gadgets[count++] = gadget;
                }
                break;

            case URI:
                {
                Image image = null;
                URL url = null;

                try {
                    url = new URL(v.string);
                } catch (MalformedURLException ex) {
                    url = null;
                }

                if (url != null) {
                    image = ImageResource.get(url);
                }

                if (image == null) {
                    image = StockImage.get("no-image-small");
                }

                if (image != null) {
                    if (strBuffer.length() > 0) {
                        gadgets[count++] =
                            new TextLabelVP(gadgetStyle, strBuffer.toString(), 
                                            elementView, role);

                        strBuffer = new StringBuilder();
                    }

                    gadgets[count++] = new ImageLabelVP(gadgetStyle, image, 
                                                        elementView, role);
                }
                }
                break;

            default:
                switch (v.keyword) {
                case OPEN_QUOTE:
                    strBuffer.append(StyledViewFactoryUtil.nativeQuote(element,
                                                                       false, 0));
                    break;

                case CLOSE_QUOTE:
                    strBuffer.append(StyledViewFactoryUtil.nativeQuote(element,
                                                                       true, 0));
                    break;

                case DISC:
                case CIRCLE:
                case SQUARE:
                    Image image = null;
                    switch (v.keyword) {
                    case CIRCLE:
                        image = StockImage.get("circle", gadgetStyle.color, null);
                        break;

                    case DISC:
                        image = StockImage.get("disc", gadgetStyle.color, null);
                        break;

                    case SQUARE:
                        image = StockImage.get("filled-square", gadgetStyle.color, null);
                        break;
                    }

                    if (image != null) {
                        if (strBuffer.length() > 0) {
                            gadgets[count++] = 
                                new TextLabelVP(gadgetStyle, strBuffer.toString(), 
                                                elementView, role);

                            strBuffer = new StringBuilder();
                        }

                        gadgets[count++] = new ImageLabelVP(gadgetStyle, image, 
                                                            elementView, role);
                    }
                    break;

                default:
                    break;
                }
                break;
            }
        }

        if (strBuffer.length() > 0) {
            gadgets[count++] =
                new TextLabelVP(gadgetStyle, strBuffer.toString(), 
                                elementView, role);
        }

        StyledElementViewPart[] retval;

        if (count > 0) {
            if (count == gadgets.length) {
                retval = gadgets;
            } else {
                retval = new StyledElementViewPart[count];
                System.arraycopy(gadgets, 0, retval, 0, count);
            }
        } else {
            retval = null;
        }

        return retval;
    }

    private static final GadgetFactory functionNameToGadgetFactory(String functionName)
    {
        // Same as the GadgetFactory2 lookup: a new instance on each call, and null without a
        // report on any failure.
        GadgetFactory gadgetFactory = null;

        Class<?> factory = findFactoryClass(functionName);

        if (factory != null) {
            try {
                gadgetFactory = 
                    (GadgetFactory) factory.newInstance();
            } catch (Throwable th) {
                gadgetFactory = null;
            }
        }

        return gadgetFactory;
    }

    private StyledElementViewPart counterContentToViewPart(StyleValue v,
                                                           Style style, 
                                                           StyledElementView elementView,
                                                           StyledElementViewPart.Role role)
    {
        // counter(name, style) uses separator "." with its style in list[0]; counters(name,
        // separator, style) takes both from its list. The part is registered with the custom view
        // manager under the counter name and the element.
        String counterName = v.string;

        boolean isCounters;
        String separator;
        StyleValue.Keyword styleType;

        if (v.type == StyleValue.Type.COUNTER) {
            isCounters = false;
            separator = ".";
            styleType = v.list[0].keyword;
        } else {
            isCounters = true;
            separator = v.list[0].string;
            styleType = v.list[1].keyword;
        }

        CounterVP counterVP =
            new CounterVP(style, counterName, isCounters, styleType, 
                          separator, elementView, role);

        customViewManager.add(counterVP, counterName, elementView.getElement());

        return counterVP;
    }

    // simple-counter(name [, style]) or
    // simple-counters(name, separator [, style])
    private StyledElementViewPart 
        simpleCounterContentToViewPart(StyleValue v, Style style, 
                                       StyledElementView elementView, 
                                       StyledElementViewPart.Role role)
    {
        String separator = null;
        StyleValue counterNameValue = null;
        StyleValue.Keyword styleType = StyleValue.Keyword.DECIMAL;

        StyleValue[] list = v.list;

        // The argument count decides the style: simple-counter(name) is decimal, and
        // simple-counter(name, lower-roman) uses its second argument; any other count gives null.
        // The name must be an identifier, and the separator of simple-counters must be a string.
        if ("simple-counter".equals(v.string)) {
            switch (list.length) {
            case 1:
                break;

            case 2:
                styleType = list[1].keyword;
                break;

            default:
                return null;
            }

            separator = ".";
            counterNameValue = list[0];
        } else {
            switch (list.length) {
            case 2:
                break;

            case 3:
                styleType = list[2].keyword;
                break;

            default:
                return null;
            }

            if (list[1].type == StyleValue.Type.STRING) {
                separator = list[1].string;
            }

            counterNameValue = list[0];
        }

        String counterName = null;

        if (counterNameValue.type == StyleValue.Type.IDENTIFIER) {
            counterName = counterNameValue.string;
        }

        if (counterName == null || separator == null) {
            return null;
        }

        // Only decimal, alpha and roman styles are accepted, so simple-counter(n, disc) gives
        // null.
        switch (styleType) {
        case DECIMAL:
        case LOWER_ALPHA:
        case UPPER_ALPHA:
        case LOWER_ROMAN:
        case UPPER_ROMAN:
            break;

        default:
            return null;
        }

        SimpleCounterVP counterVP =
            new SimpleCounterVP(style, counterName, styleType, 
                                separator, elementView, role);

        customViewManager.add(counterVP, counterVP.isHierarchical(), elementView.getElement());

        return counterVP;
    }

    private StyledElementViewPart iconContentToViewPart(StyleValue[] list,
                                                        Style style, 
                                                        StyledElementView elementView,
                                                        StyledElementViewPart.Role role)
    {
        // A fourth icon() argument becomes the image's tool tip.
        String hint = null;
        if (list.length == 4) {
            hint = list[3].stringValue();
        }

        Image bullet = StyledViewFactoryUtil.iconToImage(list, style);
        if (bullet == null) {
            return null;
        }

        ImageLabelVP imageLabelVP = 
            new ImageLabelVP(style, bullet, elementView, role);

        if (hint != null) {
            imageLabelVP.setToolTip(hint);
        }

        return imageLabelVP;
    }

    private StyledElementViewPart componentContentToViewPart(StyleValue[] list, 
                                                             Style style, 
                                                             StyledElementView elementView,
                                                             StyledElementViewPart.Role role)
    {
        String componentFactoryClassName;

        // component("class", args...): the class needs an accessible no-argument constructor and
        // must be a ComponentFactory. Each failure is reported and gives null.
        if (list.length < 1 || 
            list[0].type != StyleValue.Type.STRING) {
            reportError("missing or invalid ComponentFactory class name",
                        null);
            return null;
        }

        componentFactoryClassName = list[0].string;

        // The factory may set these flags; they are read after the call to make the component box
        // stretchable horizontally and vertically.
        boolean[] returnResizable = new boolean[] { false, false };

        StyleValue[] args = new StyleValue[list.length-1];
        if (args.length > 0) {
            System.arraycopy(list, 1, args, 0, args.length);
        }

        Class<?> componentFactoryClass;
        try {
            componentFactoryClass = Class.forName(componentFactoryClassName);
        } catch (Exception ex) {
            reportError("cannot load ComponentFactory class " + 
                        componentFactoryClassName, ex);
            return null;
        }

        ComponentFactory componentFactory;
        try {
            componentFactory = 
                (ComponentFactory) componentFactoryClass.newInstance();
        } catch (Throwable th) {
            reportError("cannot create an instance of ComponentFactory class " + 
                        componentFactoryClassName, th);
            return null;
        }

        Component component;

        try {
            component = componentFactory.createComponent(elementView.getElement(),
                                                         style, args, 
                                                         this,
                                                         returnResizable);
        } catch (Exception ex) {
            reportError("cannot invoke " +
                        "createComponent(Element, Style, StyleValue[], StyledViewFactory, boolean[]) " +
                        "for instance of " + 
                        componentFactoryClassName, ex);
            return null;
        }

        ComponentBoxVP componentBoxVP =
            new ComponentBoxVP(style, component, elementView, role);

        componentBoxVP.setXStretchable(returnResizable[0]);
        componentBoxVP.setYStretchable(returnResizable[1]);
        return componentBoxVP;
    }

    private StyledElementViewPart gadgetContentToViewPart(GadgetFactory gadgetFactory,
                                                          StyleValue[] args, 
                                                          Style style, 
                                                          StyledElementView elementView,
                                                          StyledElementViewPart.Role role)
    {
        String gadgetFactoryClassName;
        StyleValue[] args2;

        // Same argument handling as gadgetContentToTextNodeViewPart, with the element view and
        // role passed on to the factory.
        if (gadgetFactory != null) {
            gadgetFactoryClassName = gadgetFactory.getClass().getName();
            args2 = args;
        } else {
            // The first argument is the factory class name.
            if (args.length < 1 || 
                args[0].type != StyleValue.Type.STRING) {
                reportError("missing or invalid GadgetFactory class name",
                            null);
                return null;
            }

            gadgetFactoryClassName = args[0].string;

            Class<?> gadgetFactoryClass;
            try {
                gadgetFactoryClass = Class.forName(gadgetFactoryClassName);
            } catch (Exception ex) {
                reportError("cannot load GadgetFactory class " + 
                            gadgetFactoryClassName, ex);
                return null;
            }

            try {
                gadgetFactory = 
                    (GadgetFactory) gadgetFactoryClass.newInstance();
            } catch (Throwable th) {
                reportError("cannot create an instance of GadgetFactory class " + 
                            gadgetFactoryClassName, th);
                return null;
            }

            args2 = new StyleValue[args.length-1];
            if (args2.length > 0) {
                System.arraycopy(args, 1, args2, 0, args2.length);
            }
        }

        Gadget gadget;

        try {
            gadget = gadgetFactory.createGadget(elementView, role,
                                                style, args2, this);
        } catch (Exception ex) {
            reportError("cannot invoke " +
                        "createGadget(StyledElementView, int, Style, StyleValue[], StyledViewFactory) " +
                        "for instance of class " + 
                        gadgetFactoryClassName, ex);
            return null;
        }
            
        try {
            return (StyledElementViewPart) gadget;
        } catch (Exception ex) {
            reportError("gadget class " + 
                        gadget.getClass().getName() + 
                        " does not implement interface StyledElementViewPart", ex);
            return null;
        }
    }

    // rows(row(...), row(...), ... [, style properties])
    private StyledElementViewPart rowsContentToViewPart(StyleValue[] list,
                                                        Style style, 
                                                        StyledElementView elementView,
                                                        StyledElementViewPart.Role role)
    {
        int rowCount = 0;

        // Counts leading row() items. The rest are style properties applied to every cell, read
        // from index rowCount by valueListToStyleSpec.
        for (StyleValue vf : list) {
            if (vf.type == StyleValue.Type.FUNCTION &&
                "row".equals(vf.string)) {
                ++rowCount;
            } else {
                break;
            }
        }

        if (rowCount == 0) {
            return null;
        }

        StyleSpec commonRowSpec = null;

        if (rowCount < list.length) {
            commonRowSpec = StyledViewFactoryUtil.valueListToStyleSpec(list, rowCount);
        }

        TableBodyVP tableBodyVP = new TableBodyVP(style, elementView, role);

        for (int i=0; i<rowCount; i++) {
            TableBody.Cell[] row = 
                contentToRow(list[i].list, commonRowSpec, style,
                             elementView, role);

            // One row that fails discards the whole table.
            if (row == null) {
                return null;
            } else {
                tableBodyVP.addRow(row);
            }
        }

        return tableBodyVP;
    }

    private StyledElementViewPart rowContentToViewPart(StyleValue[] list,
                                                       Style style, 
                                                       StyledElementView elementView,
                                                       StyledElementViewPart.Role role)
    {
        TableBody.Cell[] row = 
            contentToRow(list, null, style, elementView, role);
        if (row == null) {
            return null;
        }

        TableBodyVP tableBodyVP = new TableBodyVP(style, elementView, role);
        tableBodyVP.addRow(row);

        return tableBodyVP;
    }

    // row(cell(...), cell(...), ... [, style properties])
    private TableBody.Cell[] contentToRow(StyleValue[] list, 
                                          StyleSpec commonCellSpec,
                                          Style style, 
                                          StyledElementView elementView,
                                          StyledElementViewPart.Role role)
    {
        int cellCount = 0;

        for (StyleValue vf : list) {
            if (vf.type == StyleValue.Type.FUNCTION &&
                "cell".equals(vf.string)) {
                ++cellCount;
            } else {
                break;
            }
        }

        if (cellCount == 0) {
            return null;
        }

        // Trailing properties after the leading cell() items apply to each cell of this row.
        StyleSpec specialCellSpec = null;

        if (cellCount < list.length) {
            specialCellSpec = StyledViewFactoryUtil.valueListToStyleSpec(list, cellCount);
        }

        // Row-level specs are put into a copy of the common spec, so the common spec shared by all
        // rows stays unchanged.
        if (specialCellSpec != null) {
            if (commonCellSpec == null) {
                commonCellSpec = specialCellSpec;
            } else {
                commonCellSpec = commonCellSpec.copy();
                commonCellSpec.put(specialCellSpec);
            }
        }

        TableBody.Cell[] retval = new TableBody.Cell[cellCount];

        for (int i=0; i<cellCount; i++) {
            retval[i] = contentToCell(list[i].list, commonCellSpec, style, 
                                      elementView, role);
            if (retval[i] == null) {
                return null;
            }
        }

        return retval;
    }

    private StyledElementViewPart cellContentToViewPart(StyleValue[] list,
                                                        Style style, 
                                                        StyledElementView elementView,
                                                        StyledElementViewPart.Role role)
    {
        TableBody.Cell cell = 
            contentToCell(list, null, style, elementView, role);


        if (cell == null) {
            return null;
        }

        TableBodyVP tableBodyVP = new TableBodyVP(style, elementView, role);
        tableBodyVP.addRow(new TableBody.Cell[] { cell });

        return tableBodyVP;
    }

    // cell(content [, style properties])
    private TableBody.Cell contentToCell(StyleValue[] list, 
                                         StyleSpec commonCellSpec,
                                         Style style, 
                                         StyledElementView elementView,
                                         StyledElementViewPart.Role role)
    {
        if (list.length < 1) {
            return null;
        }

        StyleSpec specialCellSpec = null;

        if (list.length > 1) {
            specialCellSpec = StyledViewFactoryUtil.valueListToStyleSpec(list, 1);
        }

        if (specialCellSpec != null) {
            if (commonCellSpec == null) {
                commonCellSpec = specialCellSpec;
            } else {
                commonCellSpec = commonCellSpec.copy();
                commonCellSpec.put(specialCellSpec);
            }
        }

        Element element = elementView.getElement();
        ViewParameters params = new ViewParameters();
        Style cellStyle = style;

        // The cell style is computed from the merged spec as if the parent display were inline.
        // The ViewParameters gathered supply the cell's spans, widths and start column.
        if (commonCellSpec != null) {
            StyleValue.Keyword parentDisplay = StyleValue.Keyword.INLINE;
            cellStyle = specToStyle(commonCellSpec, style, parentDisplay,
                                    element, params);
        }

        cellStyle = shareStyle(cellStyle);

        StyledElementViewPart[] gadgets = 
            contentToViewParts(list[0], cellStyle, elementView, role);
        if (gadgets == null) {
            return null;
        }

        Style labelStyle = cellStyle.copy();
        labelStyle.resetBox();
        labelStyle = shareStyle(labelStyle);

        StyledElementViewPart gadget;

        // Several parts are wrapped into one paragraph; a single part gets the box-reset label
        // style directly.
        if (gadgets.length > 1) {
            gadget = contentToParagraph(gadgets, labelStyle, elementView, role);
        } else {
            gadget = gadgets[0];
            // setStyle changes that part itself, and the part is then used as the cell's gadget.
            gadget.setStyle(labelStyle);
        }

        TableBody.Cell cell = new TableBody.Cell();
        cell.gadget = (Gadget) gadget;
        cell.style = cellStyle;
        cell.columnSpan = params.columnSpan;
        cell.rowSpan = params.rowSpan;
        cell.widthSpec1 = params.width;
        cell.widthSpec1IsPercent = params.widthIsPercent;
        cell.widthSpec2 = params.proportionalWidth;
        cell.startColumn = params.startColumn;

        return cell;
    }

    // division(content [, style properties])
    private StyledElementViewPart 
        divisionContentToViewPart(StyleValue[] list, Style style, 
                                  StyledElementView elementView,
                                  StyledElementViewPart.Role role)
    {
        if (list.length < 1) {
            return null;
        }

        // Properties after the content give the division its own style, computed from the given
        // style as if the parent display were inline.
        Style tmpStyle = style;

        if (list.length > 1) {
            StyleSpec specialStyleSpec = 
                StyledViewFactoryUtil.valueListToStyleSpec(list, 1);

            if (specialStyleSpec != null) {
                Element element = elementView.getElement();
                ViewParameters params = new ViewParameters();

                StyleValue.Keyword parentDisplay = StyleValue.Keyword.INLINE;
                tmpStyle = specToStyle(specialStyleSpec, style, parentDisplay,
                                       element, params);
            }
        }

        tmpStyle = shareStyle(tmpStyle);

        StyledElementViewPart[] gadgets = 
            contentToViewParts(list[0], tmpStyle, elementView, role);
        if (gadgets == null) {
            return null;
        }

        DivisionVP divisionVP = 
            new DivisionVP(tmpStyle, elementView, role);

        // Each content part becomes a child of the division, in order.
        for (StyledElementViewPart gadget : gadgets) {
            divisionVP.addChild((Gadget) gadget);
        }

        return divisionVP;
    }

    // paragraph(content [, style properties])
    private StyledElementViewPart 
        paragraphContentToViewPart(StyleValue[] list, Style style, 
                                   StyledElementView elementView,
                                   StyledElementViewPart.Role role)
    {
        if (list.length < 1) {
            return null;
        }

        Style tmpStyle = style;

        if (list.length > 1) {
            StyleSpec specialStyleSpec = 
                StyledViewFactoryUtil.valueListToStyleSpec(list, 1);

            if (specialStyleSpec != null) {
                Element element = elementView.getElement();
                ViewParameters params = new ViewParameters();

                StyleValue.Keyword parentDisplay = StyleValue.Keyword.INLINE;
                tmpStyle = specToStyle(specialStyleSpec, style, parentDisplay,
                                       element, params);
            }
        }

        tmpStyle = shareStyle(tmpStyle);

        StyledElementViewPart[] gadgets = 
            contentToViewParts(list[0], tmpStyle, elementView, role);
        if (gadgets == null) {
            return null;
        }

        return contentToParagraph(gadgets, tmpStyle, elementView, role);
    }

    private ParagraphVP 
        contentToParagraph(StyledElementViewPart[] gadgets, Style style, 
                           StyledElementView elementView, 
                           StyledElementViewPart.Role role)
    {
        ParagraphVP paragraphVP = new ParagraphVP(style, elementView, role);

        for (StyledElementViewPart vp : gadgets) {
            Gadget paragraphGadget;

            if (vp instanceof TextLabelVP) {
                // Text labels are replaced by wrappable paragraph text.
                TextLabelVP textLabelVP = (TextLabelVP) vp;
                paragraphGadget = 
                    new ParagraphTextVP(textLabelVP.getStyle(), textLabelVP.getText(),
                                        elementView, role);
            } else {
                paragraphGadget = (Gadget) vp;
            }

            paragraphVP.addChild(paragraphGadget);
        }

        return paragraphVP;
    }

    //

    private final String contentToToolTip(StyleValue v, Element element)
    {
        // Accepts the same item forms as content text but keeps only text: strings, nested lists,
        // XPath, attr(), the element name and property functions, and quotes. Images, counters and
        // gadgets are ignored.
        StyleValue[] list;

        switch (v.type) {
        case LIST:
            list = v.list;
            break;

        case FUNCTION:
            if ("content".equals(v.string)) {
                list = v.list;
            } else {
                list = new StyleValue[] { v };
            }
            break;

        default:
            list = new StyleValue[] { v };
            break;
        }

        StringBuilder strBuffer = new StringBuilder();

        for (StyleValue vf : list) {
            if (vf.type == StyleValue.Type.FUNCTION) {
                vf = callFunction(vf, element);
            }

            switch (vf.type) {
            case STRING:
                strBuffer.append(vf.string);
                break;

            case LIST:
                String s = contentToToolTip(vf, element);
                if (s != null) {
                    strBuffer.append(s);
                }

                break;

            case XPATH:
                {
                String xpathValue = evalXPath(vf.xpath, element);
                if (xpathValue != null) {
                    strBuffer.append(xpathValue);
                }
                }
                break;

            case ATTRIBUTE:
                {
                String attrValue = 
                    DocumentTypeUtil.getElementAttribute(element, vf.name, null);
                if (attrValue != null) {
                    strBuffer.append(attrValue);
                }
                }
                break;

            case FUNCTION:
                if ("element-label".equals(vf.string)) {
                    strBuffer.append(StyleValue.nameToLabel(element.getLocalName()));
                } else if ("element-local-name".equals(vf.string)) {
                    strBuffer.append(element.getLocalName());
                } else if ("element-name".equals(vf.string)) {
                    strBuffer.append(element.getName().format(false, element));
                } else if ("element-namespace-uri".equals(vf.string)) {
                    strBuffer.append(element.getNamespace().uri);
                } else if ("property".equals(vf.string) && vf.list.length == 1) {
                    Name key = vf.list[0].nameValue(element, element);
                    if (key != null) {
                        Object value = element.getProperty(key);
                        if (value != null) {
                            strBuffer.append(value.toString());
                        }
                    }
                }
                break;

            default:
                switch (vf.keyword) {
                case OPEN_QUOTE:
                    strBuffer.append(StyledViewFactoryUtil.nativeQuote(element,
                                                                       false, 0));
                    break;

                case CLOSE_QUOTE:
                    strBuffer.append(StyledViewFactoryUtil.nativeQuote(element,
                                                                       true, 0));
                    break;

                default:
                    break;
                }
                break;
            }
        }

        // Empty text gives null, meaning no tool tip.
        String toolTip = null;

        if (strBuffer.length() > 0) {
            toolTip = strBuffer.toString();
            // Multi-line tool tips are converted to HTML.
            if (toolTip.indexOf('\n') >= 0 && !toolTip.startsWith("<html>")) {
                toolTip = DialogUtil.multiLineToHTML(toolTip);
            }
        }

        return toolTip;
    }
 }
