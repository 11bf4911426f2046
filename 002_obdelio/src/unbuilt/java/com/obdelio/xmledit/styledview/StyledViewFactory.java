/*
 * Builds the editor's styled views for XML nodes from a CSS-like style sheet, and falls back to
 * the inherited tree views when no sheet is set or the enclosing view is a tree. For each element
 * it collects StyleSpecs from the intrinsic stylers and the sheet, resolves them into interned
 * Style objects and ViewParameters through specToStyle, picks a view class from the display value
 * and fills generated content through contentToViewParts. setStyleSheet works out in advance which
 * attribute, child and sibling changes can alter a computed style, so attributeChanged and
 * treeChanged can tell whether a rebuild is needed. Function values are resolved through
 * concatenate, through invoke extensions loaded by reflection, and through gadget or component
 * factories found by class name.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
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
import com.obdelio.xmledit.styledgadget.BackgroundImage;
import com.obdelio.xmledit.styledgadget.BorderRadius;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.ListStyle;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.stylesheet.Rule;
import com.obdelio.xmledit.stylesheet.Selector;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValue.Keyword;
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
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * When styleSheet is null, every create and change callback delegates to TreeViewFactory. With a
 * sheet, each create callback still delegates when the enclosing view is a TreeView, so the
 * children of a tree view get tree views too.
 */
public class StyledViewFactory extends TreeViewFactory {
    /**
     * Name of the system property read once in the static initializer. Its value lists packages
     * that are searched for gadget factory classes.
     */
    public final static String FACTORY_PACKAGE_NAMES_PROPERTY =
        "XXE_FACTORY_PACKAGE_NAMES";
    
    /**
     * Static, so every factory instance shares it. Packages are tried in array order when a
     * content function name is mapped to a class, and com.obdelio.xmledit.form is always in the
     * array because additions only prepend.
     */
    private static String[] factoryPackageNames;
    /**
     * Static cache from Java class name to the class that findFactoryClass found. Only hits are
     * stored. It is cleared whenever a package is added, because the new, earlier package could
     * shadow a class already cached.
     */
    private static HashMap<String,Class<?>> factoryNameToClass;
    
    /**
     * Bounds applied to the computed font size in points whenever a spec sets font-size. For
     * example, 3 becomes 6 and 100 becomes 72.
     */
    public final static int MIN_FONT_SIZE = 6;
    public final static int MAX_FONT_SIZE = 72;
    
    //
    
    private FontCache fontCache;
    /**
     * Root of inheritance: specToStyle starts from copy() of this style for the root element.
     * Keywords such as normal, medium or xx-small are resolved against its font and colors, so
     * changing it changes what those keywords mean.
     */
    private Style defaultStyle;
    /**
     * Dots per inch used by every length conversion in this factory. The setter replaces any value
     * of zero or less with the toolkit resolution.
     */
    private double screenResolution;
    
    private CustomViewManager customViewManager;
    private StyleSheet styleSheet;
    
    /**
     * A single XPath context reused by every evaluation between beginRebuildView and
     * endRebuildView. It is created lazily, and nulled at both ends so that each batch gets a
     * fresh one.
     */
    private ExprContextImpl rebuildExprContext;
    private boolean useRebuildExprContext;
    
    /**
     * Interning tables: each maps an object to the first equal instance seen, so views built from
     * the same rules hold one object. setStyleSheet clears them, so values computed under an old
     * sheet are never handed out again.
     */
    private HashMap<ComponentImageRenderer,ComponentImageRenderer>
	sharedRenderers;
    /**
     * Keys are the values themselves, so get(style) returns the canonical instance equal to the
     * argument.
     */
    private HashMap<Style,Style> sharedStyles;
    
    /**
     * Attribute changes that force a rebuild, keyed by themselves. A null namespace or local part
     * in an entry acts as the wildcard that hasDependency probes for.
     */
    private HashMap<AttributeDependency,AttributeDependency> dependOnAttribute;
    /**
     * Names of parent elements whose view must be rebuilt on any child insertion or removal. A
     * name in ANY_NAMESPACE matches any element with that local part.
     */
    private IdentityHashMap<Name,Name> dependOnChildren;
    /**
     * Element names whose style depends on their position among their siblings, with the kind of
     * position. addSiblingDependency merges repeated entries for the same name.
     */
    private IdentityHashMap<Name,When> dependOnSiblings;
    /**
     * True when either structural table is non-empty. It lets treeChanged return false at once for
     * sheets that have no structural selectors.
     */
    private boolean hasStructureDependencies;
    
    private StyleValueParser styleValueParser;
    
    private Class<?>[] extensionClasses;
    private Object[] extensions;
    /**
     * Maps a method name to {Method, instance}. It exists only when at least one extension was
     * loaded.
     */
    private HashMap<String,Object[]> extensionMethods;
    
    /**
     * Intrinsic StyleSpecs consulted in the order they were added, before the sheet. The array is
     * null until addIntrinsicStyleSpecs is first called, and setStyleSheet resets it to null, so
     * the stylers must be added again after a sheet change.
     */
    private StyleSpecs[] stylers;
    
    //
    
    private static enum When {
	// Depends on being the first child.
        FIRST_CHILD,
        
	// Depends on being the last child.
        LAST_CHILD,
        
	// Depends on any change among the siblings.
        CHILD
    };
    
    //
    
    private StyleSpec spec0 = new StyleSpec();
    /**
     * Scratch specs reused on every call: specs[0] receives the element's own properties, and
     * specs[1] and specs[2] receive the before and after pseudo-elements. spec0 is the same object
     * as specs[0], and the text, comment and processing-instruction paths clear it as well, so a
     * spec is valid only until the next create call.
     */
    private StyleSpec[] specs = {spec0, new StyleSpec(), new StyleSpec()};
    
    /**
     * Argument array reused for every extension call instead of being allocated each time. Its
     * three slots are filled just before Method.invoke.
     */
    private Object[] invokeParams = new Object[3];
    private static final Class<?>[] invokeParamTypes;
    
    static {
	// XXE_FACTORY_PACKAGE_NAMES lists extra packages separated by semicolons.
	// com.obdelio.xmledit.form is always appended as the last resort.
	String value = System.getProperty(FACTORY_PACKAGE_NAMES_PROPERTY);
	
	// When the property is absent, only the form package is searched.
	if (value == null) {
	    factoryPackageNames = new String[] {
		"com.obdelio.xmledit.form"
	    };
	} else {
	    // The listed packages keep their order and come before the appended form package, so they
	    // are searched first.
	    factoryPackageNames = StringUtil.split(value, ';');
	    
	    if (!StringList.contains(factoryPackageNames, 
				     "com.obdelio.xmledit.form")) {
		factoryPackageNames = StringList.append(factoryPackageNames, 
					     "com.obdelio.xmledit.form");
	    }
	}
	
	factoryNameToClass = new HashMap<String,Class<?>>();
	
	// Signature shared by every extension method: the function arguments, the node being styled
	// and this factory.
	invokeParamTypes = new Class<?>[] {
	    StyleValue[].class, Node.class, StyledViewFactory.class
	};
    }
    
    /**
     * Order matters here. The font map must exist before getFont builds the default font. docView,
     * set by the superclass constructor, must exist before the screen resolution is asked of its
     * panel's toolkit with the -1.0 argument.
     */
    public StyledViewFactory(DocumentView docView) {
	super(docView);
	
	// setFontMap creates the FontCache that getFont reads below. Calling getFont earlier would
	// find fontCache still null.
	setFontMap(new FontMap());
	
	// defaultStyle
	
	defaultStyle =
	    new Style();
	// Default box: 5 pixels of padding on each side, 12 point plain sans-serif, black on white.
	// Every root element style starts from these values.
	defaultStyle.paddingTop = defaultStyle.paddingRight =
	    defaultStyle.paddingBottom = defaultStyle.paddingLeft = 5;
	defaultStyle.font = getFont("sans-serif", Font.PLAIN, 12);
	defaultStyle.backgroundColor = Color.white;
	defaultStyle.color = Color.black;
	
	// screenResolution
	
	setScreenResolution(-1.0);
	
	// customViewManager
	
	customViewManager = new CustomViewManager(this);
	
	// Mutable caches.
	
	sharedRenderers = new HashMap<ComponentImageRenderer,ComponentImageRenderer>();
	// Style interning starts empty. The first shareStyle call for a given style registers that
	// instance.
	sharedStyles = new HashMap<Style,Style>();
	
	dependOnAttribute = new HashMap<AttributeDependency,AttributeDependency>();
        dependOnChildren = new IdentityHashMap<Name,Name>();
        dependOnSiblings = new IdentityHashMap<Name,When>();
    }
    
    /**
     * Installing a sheet discards everything derived from the previous one: custom view state, the
     * XPath context, interned renderers and styles, dependency tables, the parser, extensions and
     * intrinsic stylers. A null sheet leaves the factory in pure tree-view mode. If a document is
     * loaded, the whole view is rebuilt at the end, so the caches are already empty when new views
     * are created.
     */
    public void setStyleSheet(StyleSheet styleSheet) {
	this.styleSheet = styleSheet;
	
	// Custom view state built under the old sheet is reset before any view is rebuilt under the
	// new one.
	customViewManager.reset();
	
	useRebuildExprContext = false;
	rebuildExprContext = null;
	
	sharedRenderers.clear();
	sharedStyles.clear();

	dependOnAttribute.clear();
	dependOnChildren.clear();
	dependOnSiblings.clear();

	// Set to false here, and set again by analyzeDependencies when the new sheet has structural
	// selectors.
	hasStructureDependencies = false;
	
	styleValueParser = null;
	extensionClasses = null;
	extensions = null;
	extensionMethods = null;
	stylers = null;
	
	// Dependencies, parser and extensions are set up only for a non-null sheet. Otherwise the
	// fields just cleared stay null or empty.
	if (styleSheet != null) {
	    // Any element always depends on its xml:base attribute.
	    
	    AttributeDependency d =
		new AttributeDependency(null, null, Namespace.XML, "base");
	    // With both element fields null and the attribute set to xml:base, this entry is found by
	    // hasDependency's *:*@ns:attr probe for any element.
	    dependOnAttribute.put(d, d);
	    
	    // Runs before the parser and the extensions are set up. It only reads the rules and fills
	    // the dependency tables.
	    analyzeDependencies();
	    
	    // callFunction reparses concatenate results with this parser, so it must exist before any
	    // view of the new sheet is built.
	    styleValueParser = new StyleValueParser(styleSheet);
	    
	    // Loading errors are printed to standard error and do not stop the sheet from being
	    // installed.
	    initExtensions();
	}
	
	// The rebuild starts at the root element, so every view is recreated with the new sheet.
	if (doc != null) {
	    docView.rebuildView(doc.getRootElement());
	}
    }
    
    //

    public void beginRebuildView(Node startNode) {
	// Called around a rebuild so that all XPath evaluations in the batch share one lazily created
	// context.
	useRebuildExprContext = true;
	rebuildExprContext = null;
    }
    
    public void endRebuildView(Node startNode) {	
	useRebuildExprContext = false;
	rebuildExprContext = null;
    }
    
    //

    private void initExtensions() {
	// Loads each @extension class, finds its (String[], StyledViewFactory) constructor and creates
	// one instance, passing the declared parameters. On the first failure the error is reported
	// and the loop stops. Extensions listed after the failing one are not loaded, while those
	// created before it stay registered.
	StyleSheet.ExtensionInfo[] infos = styleSheet.getAllExtensionInfo();
	
	if (infos == null) {
	    return;
	}

	//

	for (int i = 0; i < infos.length; ++i) {
	    StyleSheet.ExtensionInfo info = infos[i];

	    Class<?> c; 
	    try {
		c = Class.forName(info.className);
	    } catch (Throwable t) {
		reportExtensionError("cannot load @extension class " + 
				     info.className, t);
		break;
	    }
	    
	    //

	    Constructor<?> constructor;
	    try {
		constructor = c.getConstructor(new Class<?>[] {
		    String[].class, StyledViewFactory.class
		});
	    } catch (Exception e) {
		reportExtensionError("constructor " + info.className + 
				     "(String[], StyleViewFactory)" +
				     " not found", e);
		break;
	    }
	    
	    Object ext;
	    try {
		ext = constructor.newInstance
		    (new Object[] {info.parameters, this});
	    } catch (Throwable t) {
		reportExtensionError("cannot invoke constructor " + 
				     info.className + 
				     "(String[], StyleViewFactory)", t);
		break;
	    }

	    //

	    if (extensionClasses == null) {
		extensionClasses = new Class<?>[] {c};
		extensions = new Object[] {ext};
	    } else {
		int n = extensionClasses.length;

		Class<?>[] newArray1 = new Class<?>[n + 1];
		System.arraycopy(extensionClasses, 0, newArray1, 0, n);
		newArray1[n] = c;
		extensionClasses = newArray1;

		Object[] newArray2 = new Object[n + 1];
		System.arraycopy(extensions, 0, newArray2, 0, n);
		newArray2[n] = ext;
		extensions = newArray2;
	    }
	}

	//
	
	if (extensionClasses != null) {
	    // The method cache is created only when an extension exists. invokeExtension tests
	    // extensionClasses for null before it touches the cache.
	    extensionMethods = new HashMap<String,Object[]>();
	}
    }
    
    /**
     * Prints the sheet URL and the message to standard error. Given a throwable, it also prints
     * the reason and the full stack trace between dashed lines. A null throwable just ends the
     * line.
     */
    private void reportExtensionError(String message, Throwable t) {
	System.err.print("style sheet '" + styleSheet.getURL() + "': " +
			 message);
	
	if (t == null) {
	    System.err.println();
	    return; // out of method
	}
	
	Throwable cause = null;
	// Reflective calls wrap the real error, so the wrapped cause is reported as the reason. The
	// stack trace printed below is still that of t itself.
	if (t instanceof InvocationTargetException) {
	    cause = ((InvocationTargetException) t).getCause();
	}
	
	if (cause == null) {
	    cause = t;
	}
	
	System.err.println(": " + ThrowableUtil.reason(cause));
	System.err.println("----------------------------------------");
	
	t.printStackTrace();
	
	System.err.println("----------------------------------------");
    }
    
    //

    public StyleSheet getStyleSheet() {
	return styleSheet;
    }
    
    //

    public void setFontMap(FontMap fontMap) {
	// A null map keeps the current map but still builds a new FontCache around it. The constructor
	// passes a non-null map, because at that point there is no cache to read a current map from.
	if (fontMap == null) {
	    fontMap = getFontMap();
	}
	
	this.fontCache = new FontCache(fontMap);
    }
    
    public FontMap getFontMap() {
	return fontCache.fontMap;
    }
    
    public Font getFont(String family, int style, int size) {
	return fontCache.getFont(family, style, size);
    }
    
    //

    public void setDefaultStyle(Style defaultStyle) {
	// Only views created after this call see the new default. applyStyleDefaults rebuilds the
	// document view so that existing elements pick it up.
	this.defaultStyle = defaultStyle;
    }

    public Style getDefaultStyle() {
	return defaultStyle;
    }
    
    //

    public void setScreenResolution(double screenResolution) {
	// Any value of zero or less, including the -1.0 passed by the constructor, is replaced by the
	// resolution that the panel's toolkit reports.
	if (screenResolution <= 0.0) {
	    screenResolution = 
		docView.getPanel().getToolkit().getScreenResolution();
	}

	this.screenResolution = screenResolution;
    }
    
    public double getScreenResolution() {
	return screenResolution;
    }
    
    //

    public void applyStyleDefaults() {
	// Rebuilds the whole view from the root element so that a changed default style, font map or
	// resolution reaches every element. Nothing happens when no document is set.
	if (doc != null) {
	    docView.rebuildView(doc.getRootElement());
	}
    }
    
    //

    private final static class AttributeDependency {
        /**
         * Key for an attribute change that invalidates a style: element namespace and local part
         * plus attribute namespace and local part. A null in any of the four fields means any.
         */
        public Namespace elementNS;
        public String elementLP;
        public Namespace attributeNS;
        public String attributeLP;
        
        public AttributeDependency(Namespace elementNS, String elementLP, 
				   Namespace attributeNS, String attributeLP) {
            this.elementNS = elementNS;
            this.elementLP = elementLP;
            this.attributeNS = attributeNS;
            this.attributeLP = attributeLP;
        }
        
        /**
         * Namespaces compare by identity and local parts by value, and two null local parts are
         * equal. This agrees with hashCode, which uses identity hashes for the namespaces.
         */
        @Override
        public boolean equals(Object o) {
            if (o != null && (o instanceof AttributeDependency)) {
                AttributeDependency x = (AttributeDependency) o;
                return (this.elementNS == x.elementNS &&
                        this.attributeNS == x.attributeNS &&
                        (this.elementLP == null && x.elementLP == null ||
                        this.elementLP != null && 
			this.elementLP.equals(x.elementLP)) &&
                        (this.attributeLP == null && x.attributeLP == null ||
                        this.attributeLP != null && 
			this.attributeLP.equals(x.attributeLP)));
            } else {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
	    // System.identityHashCode(null) is 0, so a null namespace adds nothing to the XOR, just as
	    // the h ^= 0 branches leave h unchanged for a null local part.
	    int h = System.identityHashCode(elementNS);
	    
	    if (elementLP == null) {
		h ^= 0;
	    } else {
		h ^= elementLP.hashCode(); 
	    }
	    
	    h ^= System.identityHashCode(attributeNS);
	    
	    if (attributeLP == null) {
		h ^= 0;
	    } else {
		h ^= attributeLP.hashCode();
	    }
	    
            return h;
        }
        
        /**
         * Debug form. For example, element namespace null, element "para", attribute namespace
         * null and attribute "id" prints as {*}para {*}id. A null local part prints as *.
         */
        public String toString() {
	    StringBuilder sb = new StringBuilder();
	    
	    if (elementNS == null) {
		sb.append("{*}");
	    } else {
		sb.append('{');
		sb.append(elementNS.uri);
		sb.append('}');
	    }
	    
	    if (elementLP == null) {
		sb.append('*');
	    } else {
		sb.append(elementLP);
	    }
	    
	    sb.append(' ');
	    
	    if (attributeNS == null) {
		sb.append("{*}");
	    } else {
		sb.append('{');
		sb.append(attributeNS.uri);
		sb.append('}');
	    }
	    
	    if (attributeLP == null) {
		sb.append('*');
	    } else {
		sb.append(attributeLP);
	    }
	    
	    return sb.toString();
	}
    }
    
    /**
     * Reused probe that hasDependency mutates instead of allocating a key per lookup. The map only
     * ever stores separate instances, so mutating the probe never changes a stored key.
     */
    private AttributeDependency attrDependencyProbe =
	new AttributeDependency(null, null, null, null);
    
    /**
     * Tries all sixteen combinations of exact or wildcard for element namespace, element local
     * part, attribute namespace and attribute local part, from the most to the least specific, and
     * returns true at the first entry found. For example, an entry (null, "para", null, "id") is
     * found by the *:elem@*:attr probe for a para element with an id attribute in any namespaces.
     */
    public boolean hasDependency(Name elementName, Name attributeName) {
	Namespace elementNS = elementName.namespace;
	String elementLP = elementName.localPart;
	Namespace attributeNS = attributeName.namespace;
	String attributeLP = attributeName.localPart;
	
	// ns:elem@ns:attr
	
	attrDependencyProbe.attributeNS = attributeNS;
	attrDependencyProbe.attributeLP = attributeLP;
	attrDependencyProbe.elementNS = elementNS;
	attrDependencyProbe.elementLP = elementLP;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// *:elem@ns:attr
	
	attrDependencyProbe.elementNS = null;
	attrDependencyProbe.elementLP = elementLP;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// ns:*@ns:attr
	
	attrDependencyProbe.elementNS = elementNS;
	attrDependencyProbe.elementLP = null;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// *:*@ns:attr
	
	attrDependencyProbe.elementNS = null;
	attrDependencyProbe.elementLP = null;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// ns:elem@*:attr
	
	attrDependencyProbe.attributeNS = null;
	attrDependencyProbe.attributeLP = attributeLP;
	
	attrDependencyProbe.elementNS = elementNS;
	attrDependencyProbe.elementLP = elementLP;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// *:elem@*:attr
	
	attrDependencyProbe.elementNS = null;
	attrDependencyProbe.elementLP = elementLP;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// ns:*@*:attr
	
	attrDependencyProbe.elementNS = elementNS;
	attrDependencyProbe.elementLP = null;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// *:*@*:attr
	
	attrDependencyProbe.elementNS = null;
	attrDependencyProbe.elementLP = null;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// ns:elem@ns:*
	
	attrDependencyProbe.attributeNS = attributeNS;
	attrDependencyProbe.attributeLP = null;
	
	attrDependencyProbe.elementNS = elementNS;
	attrDependencyProbe.elementLP = elementLP;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// *:elem@ns:*
	
	attrDependencyProbe.elementNS = null;
	attrDependencyProbe.elementLP = elementLP;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// ns:*@ns:*
	
	attrDependencyProbe.elementNS = elementNS;
	attrDependencyProbe.elementLP = null;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// *:*@ns:*
	
	attrDependencyProbe.elementNS = null;
	attrDependencyProbe.elementLP = null;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// ns:elem@*:*
	
	attrDependencyProbe.attributeNS = null;
	attrDependencyProbe.attributeLP = null;
	
	attrDependencyProbe.elementNS = elementNS;
	attrDependencyProbe.elementLP = elementLP;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// *:elem@*:*
	
	attrDependencyProbe.elementNS = null;
	attrDependencyProbe.elementLP = elementLP;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// ns:*@*:*
	
	attrDependencyProbe.elementNS = elementNS;
	attrDependencyProbe.elementLP = null;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	// *:*@*:*
	
	attrDependencyProbe.elementNS = null;
	attrDependencyProbe.elementLP = null;
	if (dependOnAttribute.containsKey(attrDependencyProbe)) {
	    return true;
	}
	
	return false;
    }
    
    /**
     * Public so that extensions and factories can register extra attribute dependencies. Null
     * arguments act as wildcards, exactly as in the entries built from the sheet, and adding an
     * equal entry again replaces it.
     */
    public void addDependency(Namespace elementNS, String elementLP,
			      Namespace attributeNS, String attributeLP) {
	AttributeDependency d =
	    new AttributeDependency(elementNS, elementLP, 
				    attributeNS, attributeLP);
	dependOnAttribute.put(d, d);
    }
    
    /**
     * A null local part is ignored. A null namespace becomes ANY_NAMESPACE, which dependOnChildren
     * matches by local part alone. Registering an entry turns on structure tracking for
     * treeChanged.
     */
    public void addDependencyOnChildren(Namespace name, String localPart) {
	if (localPart == null) {
	    return; // out of method
	}
	
	Name n = Name.get(name == null ? Namespace.ANY_NAMESPACE : name, 
			  localPart);
	dependOnChildren.put(n, n);
	hasStructureDependencies = true;
    }
    
    /**
     * Walks every test of every selector to record which attribute, child and sibling changes can
     * change a match. It then records the attribute dependencies of each rule's property values.
     * The element half of each dependency comes from the first test of the matcher concerned, or
     * is a full wildcard when that test names no element.
     */
    private void analyzeDependencies() {
	Rule[] rules = styleSheet.getRules();
	
	for (int i = 0; i < rules.length; ++i) {
	    Rule rule = rules[i];
	    
	    Selector.Matcher[] matchers = rule.getSelector().getMatchers();
	    int nm = matchers.length;
	    
	    for (int k = 0; k < nm; ++k) {
		Selector.Test[] tests = matchers[k].tests;
		// Computed once per matcher and reused for every attribute test in it. For example, a
		// matcher for para[lang] yields the entry para@lang.
		AttributeDependency d = getAttributeDependent(tests);
		
		for (int j = 0; j < tests.length; ++j) {
		    Selector.Test test = tests[j];
		    
		    switch (test.type) {
		    case HAS_ATTRIBUTE:
		    case ATTRIBUTE_EQUALS:
		    case ATTRIBUTE_CONTAINS:
		    case ATTRIBUTE_DASH_MATCH:
		    case ATTRIBUTE_STARTS_WITH:
		    case ATTRIBUTE_ENDS_WITH:
		    case ATTRIBUTE_HAS_SUBSTRING:
			{
			    Namespace attrNS = test.name.namespace;
			    // A selector attribute in any namespace is stored with a null namespace so that
			    // hasDependency's wildcard probes find it.
			    if (attrNS == Namespace.ANY_NAMESPACE) {
				attrNS = null;
			    }
			    
			    addDependency(d.elementNS, d.elementLP, attrNS, 
					  test.name.localPart); 
			}
			
			break;
			
		    case IS_FIRST_CHILD:
		    case IS_LAST_CHILD:
		    case IS_FIRST_OF_TYPE:
		    case IS_LAST_OF_TYPE:
			{
			    // A positional pseudo-class on a named element records a sibling dependency for
			    // that name. first-child and last-child keep their own kind, while first-of-type
			    // and last-of-type need any sibling change.
			    Name childName = getMatchedName(tests);
			    if (childName != null) {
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

				addSiblingDependency(childName, when);
			    } else if (k + 1 < nm && 
				       matchers[k + 1].subject == 
				       Selector.Subject.PARENT) {
				// The element has no name here, but the next matcher names its parent, so any
				// child change of that parent triggers a rebuild instead.
				Name parentName = 
				    getMatchedName(matchers[k + 1].tests);
				
				if (parentName != null) {
				    dependOnChildren.put(parentName, parentName);
				}
			    }
			}
			break;
			
		    case CONTAINS_PI:
		    case CONTAINS_ELEMENT:
		    case IS_EMPTY:
			{
			    // Content pseudo-classes make the named element depend on its own children, so
			    // inserting or removing any child of it triggers a rebuild.
			    Name childName = getMatchedName(tests);
			    if (childName != null) {
				dependOnChildren.put(childName, childName);
			    }
			}
			
			break;
			
		    case LANGUAGE_IS: // :lang(language)
			// Records xml:lang on the matched element as the attribute whose change can alter this
			// test.
			addDependency(d.elementNS, d.elementLP, Namespace.XML, 
				      "lang"); 
			break;
			
		    default:
			break;
		    }
		}
		
		// When the next matcher is a preceding sibling, this element's match can change whenever
		// its siblings change, so its name gets the broadest sibling dependency.
		if (k + 1 < nm && matchers[k + 1].subject == 
		    Selector.Subject.PREDECESSOR) {
		    Name name = getMatchedName(tests);
		    if (name != null) {
			addSiblingDependency(name, When.CHILD);
		    }
		}
	    }

	    //
	    
	    StyleSpec spec = rule.getStyleSpec();
	    // Property values are charged to the element named by the rule's first matcher. Rules
	    // without matchers charge them to any element.
	    AttributeDependency d;
	    if (nm > 0) {
		d = getAttributeDependent(matchers[0].tests);
	    } else {
		d = new AttributeDependency(null, null, null, null);
	    }
	    
	    //
	    
	    boolean display = (spec.display == null) ?
		false : spec.display.type == StyleValue.Type.FUNCTION;
	    
	    // A function display value, such as view(...), makes the element depend on every
	    // attribute. Scanning the individual fields would add nothing in that case, so it is
	    // skipped.
	    if (display) {
		addDependency(d.elementNS, d.elementLP, null, null);
	    } else {
		// Reflects over every StyleValue field of the spec, so attribute and XPath values in any
		// property add dependencies without each property being listed here.
		for (int k = 0; k < StyledViewFactoryUtil.STYLE_SPEC_FIELD_COUNT; ++k) {
		    Field f = StyledViewFactoryUtil.STYLE_SPEC_FIELDS[k];
		    
		    StyleValue value;
		    try {
			value = (StyleValue) f.get(spec);
		    } catch (IllegalAccessException e) {
			value = null;
			e.printStackTrace();
		    }
		    
		    if (value != null) {
			addAttributeDependencies(value, d, dependOnAttribute);
		    }
		}
	    }
	}
	
	// Recomputed here because the loops above fill the structural tables directly and bypass
	// addDependencyOnChildren.
	hasStructureDependencies = (dependOnChildren.size() > 0 ||
				    dependOnSiblings.size() > 0);
    }
    
    /**
     * Returns the element name only when the first test is an element name test. Namespace-only or
     * wildcard matchers yield null.
     */
    private final static Name getMatchedName(Selector.Test[] tests) {
        if (tests.length > 0) {
            Selector.Test test = tests[0];
            
            if (test.type == Selector.TestType.ELEMENT_NAME_IS) {
                return test.name;
            }
        }
        
        return null;
    }
    
    /**
     * Merges kinds per name: the same kind again changes nothing, and any second, different kind
     * widens to CHILD. For example, FIRST_CHILD followed by LAST_CHILD for the same name stores
     * CHILD.
     */
    private void addSiblingDependency(Name childName, When when) {
        When old = dependOnSiblings.get(childName);
        
        if (when == old) {
            return; // out of method
        }
        
        if (old != null) {
            // Two different dependencies: depend on any sibling change.
            
            when = When.CHILD;
        }
        
        dependOnSiblings.put(childName, when);
    }
    
    /**
     * Maps the first test to the element half of a dependency. An element name gives its namespace
     * and local part, with any namespace becoming null. A namespace test gives that namespace with
     * any local part. Anything else, or no test, gives a full wildcard.
     */
    private final static AttributeDependency getAttributeDependent(Selector.Test[] tests) {
	if (tests.length > 0) {
	    Selector.Test test = tests[0];
	    
	    switch (test.type) {
	    case ELEMENT_NAME_IS:
		{
		    Namespace elemNS = test.name.namespace;
		    if (elemNS == Namespace.ANY_NAMESPACE) {
			elemNS = null;
		    }
		    
		    return new AttributeDependency(elemNS, test.name.localPart,
						   null, null);
		}
		
	    case ELEMENT_NAMESPACE_IS:
		return new AttributeDependency(test.name.namespace, null,
					       null, null);
		
	    default:
		return new AttributeDependency(null, null, null, null);
	    }
	}
	
	return new AttributeDependency(null, null, null, null);
    }
    
    /**
     * Records the dependencies of one property value. An attribute reference adds that attribute
     * on the element; an XPath expression adds every attribute of the element. Lists, functions
     * and counters are searched recursively, so attribute values nested at any depth are found.
     */
    private final static void addAttributeDependencies
	(StyleValue value, AttributeDependency d, 
	 HashMap<AttributeDependency,AttributeDependency> map) {
	
	switch (value.type) {
	case ATTRIBUTE:
	    {
		Namespace attrNS = value.name.namespace;
		if (attrNS == Namespace.ANY_NAMESPACE) {
		    attrNS = null;
		}
		
		AttributeDependency d2 = 
		    new AttributeDependency(d.elementNS, d.elementLP, 
					    attrNS, value.name.localPart);
		
		map.put(d2, d2);
	    }
	    
	    break;
	    
	case XPATH:
	    {
		AttributeDependency d2 = 
		    new AttributeDependency(d.elementNS, d.elementLP, null, null);
		
		map.put(d2, d2);
	    }
	    
	    break;
	    
	    // Recurse into the nested values.
	    
	case LIST:
	case FUNCTION:
	case COUNTER:
	case COUNTERS:
	    {
		StyleValue[] list = value.list;
		
		for (int i = 0; i < list.length; ++i) {
		    addAttributeDependencies(list[i], d, map);
		}
	    }
	    
	    break;
	    
	default:
	    break;
	}
    }
    
    //
    
    public CustomViewManager getCustomViewManager() {
	return customViewManager;
    }
    
    //
    
    public void addIntrinsicStyleSpecs(StyleSpecs intrinsicStyleSpecs) {
	// Appends to the list consulted, in order and before the sheet, by createElementView and by
	// the comment and processing-instruction paths. setStyleSheet clears the list.
	if (stylers == null) {
	    stylers = new StyleSpecs[] {intrinsicStyleSpecs};
	} else {
	    StyleSpecs[] newArray = new StyleSpecs[stylers.length + 1];
	    System.arraycopy(stylers, 0, newArray, 0, stylers.length);
	    newArray[stylers.length] = intrinsicStyleSpecs;
	    stylers = newArray;
	}
    }
    
    /**
     * Returns the internal array itself, or null when none were added.
     */
    public StyleSpecs[] getAllIntrinsicStyleSpecs() {
	// Do not modify returned object!
	return stylers;
    }
    
    //

    public ComponentImageRenderer shareRenderer(ComponentImageRenderer renderer) {
	// Returns the first renderer equal to the argument, and registers the argument when none is
	// stored yet. Equal renderers therefore share one instance until the next setStyleSheet.
	ComponentImageRenderer x = sharedRenderers.get(renderer);
	
	if (x == null) {
	    x = renderer;
	    sharedRenderers.put(x, x);
	}
	
	return x;
    }
    
    //
    
    public Style shareStyle(Style style) {
	// The returned style may be shared by many views, so it must not be modified afterwards. Code
	// that needs a variant works on copy() and interns the result, as createTextView does for
	// vertical-align.
	Style x = sharedStyles.get(style);
	
	if (x == null) {
	    sharedStyles.put(style, style);
	    x = style;
	}
	
	return x;
    }
    //
    
    public void setDocument(Document doc) {
	// Keeps the custom view manager attached to the same document as the factory.
	super.setDocument(doc);
	customViewManager.setDocument(doc);
    }
    
    //
    
    public ViewFactory.Effect attributeChanged(AttributeEvent e, int listener) {
	// Decides whether an attribute change rebuilds the element's view. No view means skip, a tree
	// view always rebuilds, and a styled view rebuilds only when hasDependency finds an entry for
	// the element and attribute names.
	if (styleSheet == null) {
	    return super.attributeChanged(e, listener);
	}
	
	Element elem = e.getElementSource();
	ElementView view = (ElementView) elem.getDocumentListenerData(listener);
	if (view == null) {
	    return ViewFactory.Effect.SKIP;
	} else if (view instanceof TreeView) {
	    return ViewFactory.Effect.REBUILD;
	} else {
	    Name elemName = elem.getName();
	    Name attrName = e.getName();
	    
	    boolean dependent = hasDependency(elemName, attrName);
	    
	    return dependent ? ViewFactory.Effect.REBUILD : ViewFactory.Effect.SKIP;
	}
    }
    
    /**
     * Returns true when adding or removing a child of parentElem can change some style. A parent
     * listed in dependOnChildren always qualifies. Otherwise, only when an element child was added
     * or removed, the element that gained or lost the first or last position is checked, and then
     * every child with a CHILD dependency.
     */
    public boolean treeChanged(TreeEvent e, int listener) {
	if (styleSheet == null) {
	    return super.treeChanged(e, listener);
	}
	
	if (!hasStructureDependencies) {
	    return false;
	}
	
	Element parentElem = e.getElementSource();
	ElementView view = (ElementView) parentElem.getDocumentListenerData(listener);
	if (view == null || view instanceof TreeView) {
	    return false;
	} else {
	    if (dependOnChildren(parentElem)) {
		return true;
	    }

	    Node child1 = e.getOldChild();
	    Node child2 = e.getNewChild();

	    // Adding or removing text, comments or processing instructions leaves the element
	    // positions unchanged, so only element changes reach the sibling checks.
	    if ((child1 != null && child1.getType() == Node.Type.ELEMENT) ||
		(child2 != null && child2.getType() == Node.Type.ELEMENT)) {
		Node firstChild = null;
		Node lastChild = null;

		Node child3 = e.getBeforeChild();

		switch (e.getType()) {
		// After an addition with no following sibling, the node before the new child has lost its
		// last-child position. If the new child is now first, the child after it has lost its
		// first-child position.
		case CHILD_ADDED:
		    // Here child3 contains the sibling following child2.
		    // Besides, child2 has just been added.

		    if (child3 == null) {
			lastChild = child2.getPreviousSibling();
		    } else if (child2 == parentElem.getFirstChild()) {
			firstChild = child3;
		    }

		    break;

		// After a removal with no following sibling, the new last child has gained that position.
		// If the removed child's follower is now first, it has gained the first-child position.
		case CHILD_REMOVED:
		    // Here child3 contains the sibling following child1.
		    // Besides, child1 has just been removed.

		    if (child3 == null) {
			lastChild = parentElem.getLastChild();
		    } else if (child3 == parentElem.getFirstChild()) {
			firstChild = child3;
		    }

		    break;
		}

		// Only the kind that matches the changed position rebuilds here. CHILD dependencies are
		// caught by the scan below.
		if (firstChild != null && 
		    dependOnSiblings(firstChild) == When.FIRST_CHILD) {
		    return true;
		}

		if (lastChild != null && 
		    dependOnSiblings(lastChild) == When.LAST_CHILD) {
		    return true;
		}

		// Scans every child, because a CHILD dependency on any sibling's name means that sibling's
		// style may follow the change.
		child3 = parentElem.getFirstChild();
		while (child3 != null) {
		    if (dependOnSiblings(child3) == When.CHILD) {
			return true;
		    }

		    child3 = child3.getNextSibling();
		}
	    }
	}

	return false;
    }
    
    /**
     * Looks up the exact name first, then the same local part in ANY_NAMESPACE, which is how names
     * from selectors without a namespace are stored.
     */
    private final boolean dependOnChildren(Element parentElem) {
	Name parentName = parentElem.getName();
	
	if (dependOnChildren.containsKey(parentName)) {
	    return true;
	}
	
	parentName = Name.get(Namespace.ANY_NAMESPACE, parentName.localPart);
	
	return dependOnChildren.containsKey(parentName);
    }
    
    /**
     * Non-element children have no name, so they never carry a sibling dependency and yield null.
     */
    private final When dependOnSiblings(Node child) {
	if (!(child instanceof Element)) {
	    return null;
	}

	Name name = ((Element) child).getName();

	When c = dependOnSiblings.get(name);
	if (c != null) {
	    return c;
	}

	name = Name.get(Namespace.ANY_NAMESPACE, name.localPart);

	return dependOnSiblings.get(name);
    }
    
    //
    
    public TextNodeView createTextView(Text t, ElementView grandParent) {
	// With a sheet, grandParent is the enclosing element view. A null view or a custom view means
	// the text gets no view, and a TreeView hands the text to the superclass.
	if (styleSheet == null) {
	    return super.createTextView(t, grandParent);
	}
	
	// Whenever grandParent == null we return null.
	
	if (grandParent == null) {
	    return null;
	} else if (grandParent instanceof TreeView) {
	    return super.createTextView(t, grandParent);
	}
	
	StyledElementView grandParentView = (StyledElementView) grandParent;
	
	// Never create a paragraph view for this text whenever
	// grandParent is a custom view.
	
	if (grandParentView.isCustomView()) {
	    return null;
	}
	
	Style parentStyle = grandParentView.getStyle();
	
	//
	
	Style textStyle = parentStyle;
	
	// Text with the read-only property is looked up in the sheet and styled against the enclosing
	// view's style and display. Other text reuses the parent style as it is.
	if (t.hasProperty(Constants.READ_ONLY_PROPERTY)) {
	    StyleSpec spec = spec0;
	    spec.clear();
	    
	    styleSheet.findStyleSpec(t, spec);
	    
	    Keyword pd = grandParentView.getDisplay().toKeyword();
	    
	    ViewParameters childParams = new ViewParameters();
	    textStyle = shareStyle
		(specToStyle(spec, parentStyle, pd, t.getParentElement(),
			     childParams));
	}
	
	//
	
	if (textStyle.verticalAlign != Style.VerticalAlign.BASELINE &&
	    !(grandParent instanceof InlineGroupView)) {
	    // Only an InlineGroupView keeps a text's vertical alignment. Elsewhere a non-baseline
	    // value is replaced by BASELINE on copy() of the style, which is then interned, so the
	    // shared parent style is left untouched.
	    Style tmp = textStyle.copy();
	    tmp.verticalAlign = Style.VerticalAlign.BASELINE;
	    
	    textStyle = shareStyle(tmp);
	}
	
	//
	
	TextNodeView textView = null;
	
	// Views that build their own text views get the first chance. A null answer falls back to a
	// ParagraphTextView.
	if (grandParentView instanceof TextNodeViewFactory) {
	    textView = ((TextNodeViewFactory) grandParentView)
		.createTextNodeView(t, textStyle, this);
	}
	
	if (textView == null) { // default implementation
	    textView = new ParagraphTextView(textStyle, t);
	}
	
	return textView;
    }
    
    //
    
    public TextNodeView createCommentView(Comment c, ElementView grandParent) {
	// Comments follow the same null and TreeView rules as text. After that, createTextNodeView
	// styles them the way pseudo-elements are styled.
	if (styleSheet == null) {
	    return super.createCommentView(c, grandParent);
	}
	
	if (grandParent == null) {
	    return null;
	} else if (grandParent instanceof TreeView) {
	    return super.createCommentView(c, grandParent);
	}
	
	return createTextNodeView(c, grandParent);
    }
    
    //
    
    public TextNodeView createProcessingInstructionView(ProcessingInstruction pi,
							ElementView grandParent) {
	if (styleSheet == null) {
	    return super.createProcessingInstructionView(pi, grandParent);
	}
	
	if (grandParent == null) {
	    return null;
	} else if (grandParent instanceof TreeView) {
	    return super.createProcessingInstructionView(pi, grandParent);
	}
	
	return createTextNodeView(pi, grandParent);
    }
    
    //
    
    private TextNodeView createTextNodeView(TextNode node, ElementView grandParent) {
	// Builds the view of a comment or processing instruction. Its spec is collected from the
	// intrinsic stylers and then the sheet into the shared spec0, and resolved against the
	// enclosing view's style and display. display none hides the node, block or inline-block gives
	// a PseudoElementView, and other values give inline paragraph text. A content property
	// replaces the node's own text with generated parts in a PseudoElementCustomView.
	StyledElementView grandParentView = (StyledElementView) grandParent;
	
	if (grandParentView.isCustomView()) {
	    // Once again: whenever the parent is a custom view
	    // ignore this text. 
	    
	    return null;
	}
	
	//
	
	Style parentStyle = grandParentView.getStyle();
	Keyword pd = grandParentView.getDisplay().toKeyword();
	
	StyleSpec spec = spec0;
	spec.clear();
	
	// Any node that is not a Comment is cast to ProcessingInstruction. The only callers are
	// createCommentView and createProcessingInstructionView, so no other node type arrives here.
	if (node instanceof Comment) {
	    if (stylers != null) {
		for (int i = 0; i < stylers.length; ++i) {
		    stylers[i].findStyleSpec((Comment) node, spec);
		}
	    }
	    
	    styleSheet.findStyleSpec((Comment) node, spec);
	} else {
	    if (stylers != null) {
		for (int i = 0; i < stylers.length; ++i) {
		    stylers[i].findStyleSpec((ProcessingInstruction) node, spec);
		}
	    }
	    
	    styleSheet.findStyleSpec((ProcessingInstruction) node, spec);
	}
	
	//
	
	ViewParameters childParams = new ViewParameters();
	Style textStyle = shareStyle
	    (specToStyle(spec, parentStyle, pd, node.getParentElement(), 
			 childParams));
	
	boolean displayIsBlock;
	boolean isTopLevel;
	
	switch (childParams.display) {
	case NONE:
	    return null;
	    
	case BLOCK:
	case INLINE_BLOCK:
	    displayIsBlock = true;
	    // isTopLevel is false only for block display. Inline-block and inline views are marked
	    // top-level.
	    isTopLevel = (childParams.display == Keyword.INLINE_BLOCK);
	    break;
	    
	default:
	    displayIsBlock = false;
	    isTopLevel = true;
	    break;
	}
	
	TextNodeView textView;
	
	if (spec.content == null) {
	    if (displayIsBlock) {
		textView = new PseudoElementView(textStyle, node, isTopLevel);
	    } else { // inline
		textView = new ParagraphTextView(textStyle, node);
	    }
	} else {
	    textView = new PseudoElementCustomView(textStyle, node, isTopLevel);
	}
	
	if (spec.content != null) {
	    TextNodeViewPart[] parts = contentToTextNodeViewParts
		(spec.content, textStyle, textView);
	    
	    // When no part results, for example because every content value evaluates to nothing, the
	    // custom view is returned without initView.
	    if (parts != null) {
		((PseudoElementCustomView) textView).initView(parts);
	    }
	}
	
	return textView;
    }
    
    //

    public ElementView createElementView(Element elem, ElementView grandParent) {
	// Specs for the element and its before and after pseudo-elements are gathered and resolved
	// with inheritance from the enclosing view, and display picks the view class. Counter actions
	// are then registered, and content, collapsed content and pseudo-element labels are turned
	// into parts before initView. Returns null when the element is hidden or its enclosing view is
	// a custom view.
	if (styleSheet == null) {
	    return super.createElementView(elem, grandParent);
	}
	
	// Counter actions left over from an earlier build of this element are dropped first, because
	// they are registered again below from the new specs.
	customViewManager.removeCounterActions(elem);
	
	Element parentElem = elem.getParentElement();
	Style parentStyle;
	Keyword pd;
	
	// The root has no enclosing view. It inherits from the default style, and an inherited display
	// resolves to INLINE, which the root switch below turns into BLOCK.
	if (parentElem == null) { // root element
	    grandParent = null;
	    parentStyle = null;
	    pd = Keyword.INLINE;
	} else {
	    if (grandParent == null) {
		return null;
	    } else if (grandParent instanceof TreeView) {
		return super.createElementView(elem, grandParent);
	    }
	    
	    StyledElementView grandParentView = (StyledElementView) grandParent;
	    
	    // Never create a custom component, a style box, etc for this
	    // child whenever the parent is a custom view.
	    
	    if (grandParentView.isCustomView()) {
		return null; // out of method
	    }
	    
	    // Inherit from parent's style.
	    
	    parentStyle = grandParentView.getStyle();
	    pd = grandParentView.getDisplay().toKeyword();
	}
	
	StyleSpec beforeSpec = null;
	Style beforeStyle = null;
	ViewParameters beforeParams = null;
	
	StyleSpec afterSpec = null;
	Style afterStyle = null;
	ViewParameters afterParams = null;
	
	// All three scratch specs are cleared before the lookup. Stylers and the sheet add into them
	// and OR together their flags: bit 0x02 allows specs[1] to be used and bit 0x04 allows
	// specs[2].
	specs[0].clear();
	specs[1].clear();
	specs[2].clear();
	int nflags = 0;
	
	if (stylers != null) {
	    for (int i = 0; i < stylers.length; ++i) {
		nflags |= stylers[i].findStyleSpec(elem, specs);
	    }
	}
	
	nflags |= styleSheet.findStyleSpec(elem, specs);
	
	StyleSpec normalSpec = specs[0];
	ViewParameters normalParams = new ViewParameters();
	// The element's style is interned before the pseudo-element styles are derived from it, so all
	// three share equal instances across elements.
	Style normalStyle = shareStyle
	    (specToStyle(normalSpec, parentStyle, pd, elem, normalParams));
	
	// Pseudo-element styles are resolved against the element's computed style and display, not
	// against its parent's.
	if ((nflags & 0x02) != 0) {
	    beforeSpec = specs[1];
	    beforeParams = new ViewParameters();
	    // beforeSpec may contain inherit and we always want to inherit
	    // from pseudo-element :normal.
	    beforeStyle = shareStyle
		(specToStyle(beforeSpec, normalStyle, normalParams.display,
			     elem, beforeParams));
	}
	
	if ((nflags & 0x04) != 0) {
	    afterSpec = specs[2];
	    afterParams = new ViewParameters();
	    // ditto
	    afterStyle = shareStyle
		(specToStyle(afterSpec, normalStyle, normalParams.display,
			     elem, afterParams));
	}
	
	//
	
	if (parentElem == null) {
	    switch (normalParams.display) {
	    case NONE:
	    case TABLE_COLUMN:
	    case TABLE_COLUMN_GROUP:
	    case TREE:
		normalParams.display = Keyword.TREE;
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
		normalParams.display = Keyword.TABLE;
		break;
		
	    default:
		normalParams.display = Keyword.BLOCK;
		break;
	    }
	}
	
	
	ListStyle listStyle = null;
	Image listBullet = null;
	
	StyledElementView elemView;
	// Each display keyword selects one view class. collapsible only changes the choice for block,
	// table and list-item. For example, table with collapsible yes gives a CollapsibleTableView,
	// while inline-table ignores collapsible.
	switch (normalParams.display) {
	case NONE:
	    return null; // out of method
	    
	case BLOCK:
	    if (normalParams.collapsible) {
		elemView = new CollapsibleParagraphView(elem, normalStyle);
	    } else {
		elemView = new ParagraphView(elem, normalStyle);
	    }
	    break;
	    
	case INLINE_BLOCK:
	    elemView = new ParagraphView(elem, normalStyle);
	    break;
	    
	case TABLE:
	    if (normalParams.collapsible) {
		elemView = new CollapsibleTableView(elem, normalStyle);
		break;
	    }
	    // fall through
	    
	case INLINE_TABLE:
	    elemView =  new TableView(elem, normalStyle);
	    break;
	    
	case SUBTABLE:
	    elemView = new SubtableView(elem, normalStyle);
	    break;
	    
	case TABLE_HEADER_GROUP:
	case TABLE_FOOTER_GROUP:
	case TABLE_ROW_GROUP:
	    elemView = new RowGroupView(elem, normalStyle);
	    break;
	    
	case TABLE_COLUMN_GROUP:
	    elemView = new ColumnGroupView(elem, normalStyle);
	    break;
	    
	case TABLE_COLUMN:
	    elemView = new ColumnView(elem, normalStyle);
	    break;
	    
	case TABLE_ROW:
	    elemView = new RowView(elem, normalStyle);
	    break;
	    
	case TABLE_CAPTION:
	    elemView = new CaptionView(elem, normalStyle);
	    break;
	    
	case TABLE_CELL:
	    elemView = new CellView(elem, normalStyle);
	    break;
	    
	case TREE:
	    elemView = new StyledTreeView(elem, normalStyle);
	    break;
	    
	// A list item without its own before rule gets a generated marker. The bullet image or counter
	// is built later from listStyle, the marker keeps the item's style, and the item's left margin
	// is widened to make room. A list type of none suppresses the marker.
	case LIST_ITEM:
	    if (beforeSpec == null) {
		listStyle = normalStyle.listStyle;
		if (listStyle == null) {
		    listStyle = ListStyle.DEFAULT_LIST_STYLE;
		}
		
		if (listStyle.type == ListStyle.Type.NONE) {
		    listStyle = null;
		} else {
		    listBullet = getListBullet(listStyle, normalStyle);
		    
		    // The marker keeps the style of the list item; the
		    // list item gets room on its left for the marker.
		    
		    beforeStyle = normalStyle;
		    normalStyle = adjustMarginLeftForListMarker
			(listStyle, listBullet, normalStyle);
		}
	    }
	    
	    if (normalParams.collapsible) {
		elemView = new CollapsibleParagraphView(elem, normalStyle);
	    } else {
		elemView = new ParagraphView(elem, normalStyle);
	    }
	    break;
	    
	// display: view(...) asks the named factory for the view. If no view results, the element is
	// shown as a StyledTreeView instead.
	case CUSTOM:
	    elemView = createStyledElementView
		(elem, normalStyle, normalParams.customDisplaySpec);
	    
	    if (elemView == null) {
		return new StyledTreeView(elem, normalStyle);
	    }
	    break;
	    
	// An element whose own display is marker is laid out as an inline group, and its parameters
	// are switched to INLINE to match.
	case MARKER:
	    // A marker is displayed as an inline.
	    
	    normalParams.display = Keyword.INLINE;
	    
	    // fall through
	    
	default:
	    elemView =  new InlineGroupView(elem, normalStyle);
	    break;
	}
	
	// Counter actions of this element.
	
	if (normalSpec.counterReset != null) {
	    addCounterActions(elem, /*reset=*/true, 
			      normalSpec.counterReset, parentElem);
	}
	
	if (normalSpec.counterIncrement != null) {
	    addCounterActions(elem, /*reset=*/false, 
			      normalSpec.counterIncrement, parentElem);
	}
	
	if (beforeSpec != null) {
	    if (beforeSpec.counterReset != null) {
		addCounterActions(elem, /*reset=*/true, 
				  beforeSpec.counterReset, parentElem);
	    }
	    
	    if (beforeSpec.counterIncrement != null) {
		addCounterActions(elem, /*reset=*/false, 
				  beforeSpec.counterIncrement, parentElem);
	    }
	}
	
	if (afterSpec != null) {
	    if (afterSpec.counterReset != null) {
		addCounterActions(elem, /*reset=*/true, 
				  afterSpec.counterReset, parentElem);
	    }
	    
	    if (afterSpec.counterIncrement != null) {
		addCounterActions(elem, /*reset=*/false, 
				  afterSpec.counterIncrement, parentElem);
	    }
	}
	
	// Tree views, including the fallbacks for the root, take no generated content and no
	// pseudo-element parts.
	if (elemView instanceof TreeView) {
	    elemView.initView(normalParams, null, null, null, null, this);
	    return elemView;
	}
	
	// Collapsed content and content are both built with the element's own style, under different
	// roles.
	if (normalSpec.collapsedContent != null) {
	    normalParams.collapsedContent = contentToViewParts
		(normalSpec.collapsedContent, normalStyle, elemView, 
		 StyledElementViewPart.Role.STANDARD_VIEW);
	}
	
	if (normalSpec.content != null) {
	    normalParams.content = contentToViewParts
		(normalSpec.content, normalStyle, elemView, 
		 StyledElementViewPart.Role.CUSTOM_VIEW);
	}
	
	if (beforeSpec != null) {
	    if (beforeSpec.content != null && 
		beforeParams.display != Keyword.NONE) {
		beforeParams.content = contentToViewParts
		    (beforeSpec.content, beforeStyle, elemView, 
		     StyledElementViewPart.Role.START_LABEL);
	    }
	    
	    // A before or after pseudo-element that has display none or yields no content is dropped
	    // entirely, so initView receives null parameters and a null style for it.
	    if (beforeParams.content == null) {
		beforeParams = null;
		beforeStyle = null;
	    }
	} else {
	    // listStyle is non-null only for a list item that got a marker above. Its marker parts
	    // take the place of the missing before pseudo-element.
	    if (listStyle != null) {
		beforeParams = new ViewParameters();
		toListMarkerViewParameters
		    (listStyle, listBullet, beforeStyle, elemView, beforeParams);
	    }
	}
	
	if (afterSpec != null) {
	    if (afterSpec.content != null && 
		afterParams.display != Keyword.NONE) {
		afterParams.content = contentToViewParts
		    (afterSpec.content, afterStyle, elemView, 
		     StyledElementViewPart.Role.END_LABEL);
	    }
	    
	    if (afterParams.content == null) {
		afterParams = null;
		afterStyle = null;
	    }
	}
	
	//
	
	elemView.initView
	    (normalParams, beforeParams, beforeStyle, 
	     afterParams, afterStyle, this);
	
	return elemView;
    }
    
    //
    
    private StyledElementView createStyledElementView(Element elem, 
						      Style style,
						      StyleValue[] values) {
	// values comes from display: view(...). values[0] must be a string naming a
	// StyledElementViewFactory class with a no-argument constructor, and the remaining values are
	// passed on to it. Each failure is reported and returns null. The class is loaded and
	// instantiated on every call.
	if (values.length < 1 || values[0].type != StyleValue.Type.STRING) {
	    reportExtensionError("missing or invalid StyledElementViewFactory" +
				 " class name", null);
	    return null;
	}

	//

	String className = values[0].string;
	
	Class<?> c; 
	try {
	    c = Class.forName(className);
	} catch (Exception e) {
	    reportExtensionError("cannot load StyledElementViewFactory class " +
				 className, e);
	    return null;
	}
	
	//
	
	StyledElementViewFactory factory;
	try {
	    factory = (StyledElementViewFactory) c.newInstance();
	} catch (Throwable t) {
	    reportExtensionError("cannot create an instance of " +
				 "StyledElementViewFactory class " + className, t);
	    return null;
	}
	
	//
	
	StyleValue[] newValues = new StyleValue[values.length - 1];
	if (newValues.length > 0) {
	    System.arraycopy(values, 1, newValues, 0, newValues.length);
	}
	
	try {
	    return factory.createStyledElementView
		(elem, style, newValues, this);
	} catch (Exception e) {
	    reportExtensionError("cannot invoke createStyledElementView" +
				 "(Element, Style, StyleValue[], " +
				 "StyledViewFactory) for instance of class " + 
				 className, e);
	    return null;
	}
    }
    
    //
    
    private void addCounterActions(Element elem, boolean reset,
				   StyleValue values, Element parentElem) {
	// Registers the counter actions of a counter-reset or counter-increment value. A function is
	// evaluated first. none does nothing, and inherit copies the parent element's actions. A list
	// is read as identifier and number pairs; a pair of the wrong types is skipped.
	if (values.type == StyleValue.Type.FUNCTION) {
	    values = callFunction(values, elem);
	}
	
	switch (values.keyword) {
	case NONE:
	    break;
	    
	case INHERIT:
	    if (parentElem != null) {
		CounterAction[] parentActions = 
		    customViewManager.getCounterActions(parentElem);
		if (parentActions != null) {
		    customViewManager.putCounterActions(elem, parentActions);
		}
	    }
	    
	    break;
	    
	default:
	    if (values.type == StyleValue.Type.LIST) {
		StyleValue[] list = values.list;
		// Rounds the count down to an even number: for [chapter, 1, section] nactions is 2, so
		// only chapter is used.
		int nactions = 2 * (list.length / 2);
		
		for (int i = 0; i < nactions; i += 2) {
		    StyleValue key = list[i];
		    StyleValue value = list[i + 1];
		    
		    if (key.type == StyleValue.Type.IDENTIFIER &&
			value.type == StyleValue.Type.NUMBER) {
			// A reset stores the number as the reset value and Integer.MIN_VALUE as the increment;
			// an increment does the reverse. For example, an increment of item by 2 stores (item,
			// MIN_VALUE, 2), and 2.7 would be truncated to 2.
			if (reset) {
			    customViewManager.putCounterAction
				(elem, key.string, (int) value.number, 
				 Integer.MIN_VALUE);
			} else {
			    customViewManager.putCounterAction
				(elem, key.string, Integer.MIN_VALUE,
				 (int) value.number);
			}
		    }
		}
	    }
	    
	    break;
	}
    }
    
    //

    private final static Image getListBullet(ListStyle listStyle, 
					     Style style) {
	// Numbered list types return null, because their marker is a generated counter. Circle,
	// square, disc and any other type return the list style's image when one is set, otherwise a
	// built-in icon drawn in the item's color on its background.
	Image image = null;
	
	switch (listStyle.type) {
	case DECIMAL:
	case LOWER_ALPHA:
	case UPPER_ALPHA:
	case LOWER_ROMAN:
	case UPPER_ROMAN:
	    // Generated.
	    break;
	    
	case CIRCLE:
	    if (listStyle.image != null) {
		image = listStyle.image;
	    } else {
		image = Icon.get(Icon.Id.CIRCLE,
				 style.color, style.backgroundColor);
	    }
	    
	    break;
	    
	case SQUARE:
	    if (listStyle.image != null) {
		image = listStyle.image;
	    } else {
		image = Icon.get(Icon.Id.SQUARE,
				 style.color, style.backgroundColor);
	    }
	    
	    break;
	    
	case DISC:
	default:
	    if (listStyle.image != null) {
		image = listStyle.image;
	    } else {
		image = Icon.get(Icon.Id.DISC,
				 style.color, style.backgroundColor);
	    }
	    
	    break;
	}
	
	return image;
    }
    
    /**
     * Inside markers and negative (auto) left margins are left alone. Otherwise the left margin
     * grows by 5 pixels plus the bullet width, or plus 6ex when there is no bullet. For example, a
     * margin of 10 with an 8 pixel bullet becomes 23.
     */
    private final Style adjustMarginLeftForListMarker(ListStyle listStyle,
						      Image listBullet,
						      Style normalStyle) {
	if (listStyle.positionIsInside || normalStyle.marginLeft < 0) {
	    return normalStyle;
	}

	//

	Style tmp = normalStyle.copy();
	tmp.marginLeft += 5;

	if (listBullet != null) {
	    tmp.marginLeft += listBullet.getWidth(null);
	} else {
	    FontMetrics fm = docView.getFontMetrics(tmp.font);

	    tmp.marginLeft += StyledViewFactoryUtil.lengthToPixels
		(StyleValue.Type.LENGTH_EX, 6.0, fm, screenResolution);
	}

	return shareStyle(tmp);
    }
    
    /**
     * Builds the marker parts for a list item without a before rule: an image label for bullets,
     * or a simple counter named n in the list's numbering style, registered with the custom view
     * manager. Inside markers display inline, followed by ". " after a counter or a space after a
     * bullet. Outside markers display as MARKER, with a "." label only after a counter.
     */
    private final void toListMarkerViewParameters(ListStyle listStyle, 
					      Image listBullet,
					      Style beforeStyle, 
					      StyledElementView elemView, 
					      ViewParameters params) {
	StyledElementViewPart part;
	boolean hasLabel;
	
	if (listBullet != null) {
	    part = new ImageLabelVP(beforeStyle, listBullet, elemView,
				    StyledElementViewPart.Role.START_LABEL);
	    hasLabel = false;
	} else {
	    Keyword counterStyle;
	    
	    switch (listStyle.type) {
	    case LOWER_ALPHA:
		counterStyle = Keyword.LOWER_ALPHA;
		break;
	    case UPPER_ALPHA:
		counterStyle = Keyword.UPPER_ALPHA;
		break;
	    case LOWER_ROMAN:
		counterStyle = Keyword.LOWER_ROMAN;
		break;
	    case UPPER_ROMAN:
		counterStyle = Keyword.UPPER_ROMAN;
		break;
	    case DECIMAL:
	    default:
		counterStyle = Keyword.DECIMAL;
		break;
	    }
	    
	    SimpleCounterVP counter = new SimpleCounterVP
		(beforeStyle, "n", counterStyle, ".", elemView,
		 StyledElementViewPart.Role.START_LABEL);
	    
	    customViewManager.add(counter, false, elemView.getElement());
	    part = counter;
	    
	    hasLabel = true;
	}
	
	if (listStyle.positionIsInside) {
	    params.display = Keyword.INLINE;
	    
	    params.content = new StyledElementViewPart[] {
		part, 
		new TextLabelVP(beforeStyle, hasLabel ? ". " : " ", elemView,
				StyledElementViewPart.Role.START_LABEL)
	    };
	} else {
	    params.display = Keyword.MARKER;
	    
	    params.content = new StyledElementViewPart[hasLabel ? 2 : 1];
	    params.content[0] = part;
	    if (hasLabel) {
		params.content[1] = new TextLabelVP
		    (beforeStyle, ".", elemView, 
		     StyledElementViewPart.Role.START_LABEL);
	    }
	}
    }
    
    //
    
    public final Style specToStyle(StyleSpec spec, Style parentStyle,
				   Keyword parentDisplay, Element styledElem,
				   ViewParameters params) {
	// Starts from copy() of the default style for the root, and otherwise from copy() of the
	// parent's style with its non-inherited properties reset, then applies the spec through the
	// six-argument overload. The result is not interned; callers pass it to shareStyle.
	Style style;

	// Note: parentStyle == null whenever styledElem is the root element. 
	
	if (parentStyle == null) {
	    parentStyle = defaultStyle;
	    style = defaultStyle.copy();
	} else {
	    style = parentStyle.copy();
	    
	    // Only inherited properties are taken from the parent.
	    
	    style.resetNonInherited();
	}
	
	specToStyle
	    (spec, parentStyle, parentDisplay, styledElem, style, params);
	
	return style;
    }
    
    /**
     * Applies each property present in spec to style, and the layout-only properties to params.
     * Absent properties leave both unchanged. Function values are evaluated per property with
     * callFunction against styledElem, and values of the wrong type or out of range are ignored.
     * parentStyle supplies the inherit values and the font that relative sizes start from.
     */
    public final void specToStyle(StyleSpec spec, 
				  Style parentStyle, Keyword parentDisplay,
				  Element styledElem, Style style,
				  ViewParameters params) {
	// Font properties.
	
	boolean fontChanged = false;
	
	// font-family: inherit | <family-name>#
	
	Font font = parentStyle.font;
	// The font parts start from the parent font, not from style.font. A new font is fetched only
	// when at least one font property is present.
	String fontFamily = font.getFamily();
	int fontStyle = font.getStyle();
	int fontSize = font.getSize();
	
	StyleValue value = spec.fontFamily;
	if (value != null) {
	    fontChanged = true;
	    
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // A string or identifier names the family. inherit keeps the parent's family, and normal
	    // uses the default style's family.
	    switch (value.type) {
	    case STRING:
		fontFamily = value.string;
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		case INHERIT:
		    break;
		    
		case NORMAL:
		    fontFamily = defaultStyle.font.getFamily();
		    break;
		    
		default:
		    fontFamily = value.string;
		    break;
		}
		
		break;
		
	    default:
		break;
	    }
	}
	
	// font-style: inherit | normal | italic | oblique
	
	value = spec.fontStyle;
	if (value != null) {
	    fontChanged = true;
	    
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Style and weight edit bits of the same int: normal clears ITALIC or BOLD, while italic,
	    // oblique and bold set them. So a bold italic parent with font-style normal stays bold.
	    switch (value.keyword) {
	    case NORMAL:
		fontStyle = fontStyle & ~Font.ITALIC;
		break;
		
	    case ITALIC:
	    case OBLIQUE:
		fontStyle = fontStyle | Font.ITALIC;
		break;
		
	    default:
		break;
	    }
	}
	
	// font-weight: inherit | normal | bold
	
	value = spec.fontWeight;
	if (value != null) {
	    fontChanged = true;
	    
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case NORMAL:
		fontStyle = fontStyle & ~Font.BOLD;
		break;
		
	    case BOLD:
		fontStyle = fontStyle | Font.BOLD;
		break;
		
	    default:
		break;
	    }
	}
	
	// font-size: inherit | <length> | <percentage> |
	//     xx-small | x-small | small | medium | large | x-large | xx-large |
	//     larger | smaller
	
	value = spec.fontSize;
	if (value != null) {
	    fontChanged = true;
	    
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Absolute units convert to points at 72 per inch and are rounded. Examples: 0.5in gives
	    // 36, 1cm gives 28, 1pc gives 12, 1.5em of a 12 point parent gives 18, and 150% of 12
	    // gives 18.
	    switch (value.type) {
	    case LENGTH_IN:
		fontSize = (int) Math.rint(value.number * 72.0);
		break;
		
	    case LENGTH_CM:
		fontSize = (int) Math.rint(value.number / 2.54 * 72.0);
		break;
		
	    case LENGTH_MM:
		fontSize = (int) Math.rint(value.number / 25.4 * 72.0);
		break;
		
	    case LENGTH_PT:
		fontSize = (int) Math.rint(value.number);
		break;
		
	    case LENGTH_PC:
		fontSize = (int) Math.rint(value.number * 12);
		break;
		
	    case LENGTH_EM:
		fontSize = (int) Math.rint(value.number * fontSize);
		break;
		
	    case LENGTH_EX:
		{
		    // One ex is taken as half the parent font's ascent in pixels, then converted to
		    // points. For example, with an ascent of 12 pixels at 96 dpi, 2ex gives 12 / 96 * 72 =
		    // 9.
		    FontMetrics parentMetrics = docView.getFontMetrics(font);
		    
		    fontSize = (int) Math.rint(value.number * 
					       parentMetrics.getAscent() / 2.0 /
					       screenResolution * 72.0);
		}
		break;
		
	    case LENGTH_PX:
	    // Pixels and bare numbers are treated as pixels and converted to points: 16 at 96 dpi
	    // gives 12.
	    case NUMBER:
		fontSize = (int) Math.rint(value.number / screenResolution *
					   72.0);
		break;
		
	    case PERCENTAGE:
		fontSize = (int) Math.rint(fontSize * value.number / 100.0);
		break;
		
	    default:
		// The absolute keywords are offsets from the default font size, not from the parent's.
		// With the 12 point default, xx-small is 6 and xx-large is 24. larger and smaller step the
		// parent size by 2.
		switch (value.keyword) {
		case XX_SMALL:
		    fontSize = defaultStyle.font.getSize() - 6;
		    break;
		    
		case X_SMALL:
		    fontSize = defaultStyle.font.getSize() - 4;
		    break;
		    
		case SMALL:
		    fontSize = defaultStyle.font.getSize() - 2;
		    break;
		    
		case MEDIUM:
		    fontSize = defaultStyle.font.getSize();
		    break;
		    
		case LARGE:
		    fontSize = defaultStyle.font.getSize() + 4;
		    break;
		    
		case X_LARGE:
		    fontSize = defaultStyle.font.getSize() + 8;
		    break;
		    
		case XX_LARGE:
		    fontSize = defaultStyle.font.getSize() + 12;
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
	    
	    // Clamped after every branch, including keywords, so 3pt becomes 6 and 100pt becomes 72.
	    if (fontSize < MIN_FONT_SIZE) {
		fontSize = MIN_FONT_SIZE;
	    } else if (fontSize > MAX_FONT_SIZE) {
		fontSize = MAX_FONT_SIZE;
	    }
	}
	
	if (fontChanged) {
	    style.font = getFont(fontFamily, fontStyle, fontSize);
	}
	
	// The metrics of the element's own, possibly new, font are passed to every later length
	// conversion.
	FontMetrics fontMetrics = docView.getFontMetrics(style.font);

	// Box properties.
	
	// margin-top...
	
	value = spec.marginTop;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // auto is stored as -1, and inherit copies the parent's margin. A length must be zero or
	    // more, so a negative margin is ignored and the current value stays.
	    switch (value.keyword) {
	    case AUTO:
		style.marginTop = -1;
		break;
		
	    case INHERIT:
		style.marginTop = parentStyle.marginTop;
		break;
		
	    default:
		if (value.isLength() && value.number >= 0.0) {
		    style.marginTop = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution);
		}
		
		break;
	    }
	}
	
	value = spec.marginRight;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case AUTO:
		style.marginRight = -1;
		break;
		
	    case INHERIT:
		style.marginRight = parentStyle.marginRight;
		break;
		
	    default:
		if (value.isLength() && value.number >= 0.0) {
		    style.marginRight = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution);
		}
		
		break;
	    }
	}
	
	value = spec.marginBottom;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case AUTO:
		style.marginBottom = -1;
		break;
		
	    case INHERIT:
		style.marginBottom = parentStyle.marginBottom;
		break;
		
	    default:
		if (value.isLength() && value.number >= 0.0) {
		    style.marginBottom = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution);
		}
		
		break;
	    }
	}
	
	value = spec.marginLeft;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case AUTO:
		style.marginLeft = -1;
		break;
		
	    case INHERIT:
		style.marginLeft = parentStyle.marginLeft;
		break;
		
	    default:
		if (value.isLength() && value.number >= 0.0) {
		    style.marginLeft = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution);
		}
		
		break;
	    }
	}
	
	// padding-top...
	
	value = spec.paddingTop;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Padding accepts inherit or a non-negative length. There is no auto here.
	    if (value.keyword == Keyword.INHERIT) {
		style.paddingTop = parentStyle.paddingTop;
	    } else if (value.isLength() && value.number >= 0.0) {
		style.paddingTop = StyledViewFactoryUtil.lengthToPixels
		    (value.type, value.number, fontMetrics, screenResolution);
	    }
	}
	
	value = spec.paddingRight;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    if (value.keyword == Keyword.INHERIT) {
		style.paddingRight = parentStyle.paddingRight;
	    } else if (value.isLength() && value.number >= 0.0) {
		style.paddingRight = StyledViewFactoryUtil.lengthToPixels
		    (value.type, value.number, fontMetrics, screenResolution);
	    }
	}
	
	value = spec.paddingBottom;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    if (value.keyword == Keyword.INHERIT) {
		style.paddingBottom = parentStyle.paddingBottom;
	    } else if (value.isLength() && value.number >= 0.0) {
		style.paddingBottom = StyledViewFactoryUtil.lengthToPixels
		    (value.type, value.number, fontMetrics, screenResolution);
	    }
	}
	
	value = spec.paddingLeft;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    if (value.keyword == Keyword.INHERIT) {
		style.paddingLeft = parentStyle.paddingLeft;
	    } else if (value.isLength() && value.number >= 0.0) {
		style.paddingLeft = StyledViewFactoryUtil.lengthToPixels
		    (value.type, value.number, fontMetrics, screenResolution);
	    }
	}
	
	// border-style
	
	value = spec.borderStyle;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Keywords map one to one to border styles. inherit takes the parent's style, and anything
	    // else keeps the current one.
	    switch (value.keyword) {
	    case NONE:
		style.borderStyle = Style.BorderStyle.NONE;
		break;
		
	    case DOTTED:
		style.borderStyle = Style.BorderStyle.DOTTED;
		break;
		
	    case DASHED:
		style.borderStyle = Style.BorderStyle.DASHED;
		break;
		
	    case SOLID:
		style.borderStyle = Style.BorderStyle.SOLID;
		break;
		
	    case DOUBLE:
		style.borderStyle = Style.BorderStyle.DOUBLE;
		break;
		
	    case GROOVE:
		style.borderStyle = Style.BorderStyle.GROOVE;
		break;
		
	    case RIDGE:
		style.borderStyle = Style.BorderStyle.RIDGE;
		break;
		
	    case INSET:
		style.borderStyle = Style.BorderStyle.INSET;
		break;
		
	    case OUTSET:
		style.borderStyle = Style.BorderStyle.OUTSET;
		break;
		
	    case INHERIT:
		style.borderStyle = parentStyle.borderStyle;
		break;
		
	    default:
		break;
	    }
	}
	
	// border-width: inherit | thin | medium | thick | <length>
	
	value = spec.borderWidth;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // thin, medium and thick are 1, 2 and 4 pixels. A length must be zero or more.
	    switch (value.keyword) {
	    case THIN:
		style.borderWidth = 1;
		break;
		
	    case MEDIUM:
		style.borderWidth = 2;
		break;
		
	    case THICK:
		style.borderWidth = 4;
		break;
		
	    case INHERIT:
		style.borderWidth = parentStyle.borderWidth;
		break;
		
	    default:
		if (value.isLength() && value.number >= 0.0) {
		    style.borderWidth = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution); 
		}
		
		break;
	    }
	}
	
	// border-top-color...
	
	value = spec.borderTopColor;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // The same rule holds for all four sides: a color value is used directly, transparent is
	    // stored as null, inherit copies the parent's side, and other identifiers are tried as
	    // named colors through colorValue, an unknown name changing nothing.
	    switch (value.type) {
	    case COLOR:
		style.borderTopColor = value.color;
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		case TRANSPARENT:
		    style.borderTopColor = null;
		    break;
		    
		case INHERIT:
		    style.borderTopColor = parentStyle.borderTopColor;
		    break;
		    
		default:
		    {
			Color color = value.colorValue();
			if (color != null) {
			    style.borderTopColor = color;
			}
		    }
		    
		    break;
		}
		
		break;
		
	    default:
		break;
	    }
	}
	
	value = spec.borderRightColor;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.type) {
	    case COLOR:
		style.borderRightColor = value.color;
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		case TRANSPARENT:
		    style.borderRightColor = null;
		    break;
		    
		case INHERIT:
		    style.borderRightColor = parentStyle.borderRightColor;
		    break;
		    
		default:
		    {
			Color color = value.colorValue();
			if (color != null) {
			    style.borderRightColor = color;
			}
		    }
		    
		    break;
		}
		
		break;
		
	    default:
		break;
	    }
	}
	
	value = spec.borderBottomColor;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.type) {
	    case COLOR:
		style.borderBottomColor = value.color;
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		case TRANSPARENT:
		    style.borderBottomColor = null;
		    break;
		    
		case INHERIT:
		    style.borderBottomColor = parentStyle.borderBottomColor;
		    break;
		    
		default:
		    {
			Color color = value.colorValue();
			if (color != null) {
			    style.borderBottomColor = color;
			}
		    }
		    
		    break;
		}
		
		break;
		
	    default:
		break;
	    }
	}
	
	value = spec.borderLeftColor;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.type) {
	    case COLOR:
		style.borderLeftColor = value.color;
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		case TRANSPARENT:
		    style.borderLeftColor = null;
		    break;
		    
		case INHERIT:
		    style.borderLeftColor = parentStyle.borderLeftColor;
		    break;
		    
		default:
		    {
			Color color = value.colorValue();
			if (color != null) {
			    style.borderLeftColor = color;
			}
		    }
		    
		    break;
		}
		
		break;
		
	    default:
		break;
	    }
	}
	
	// Each corner is computed on its own. The parent's corner radii, or 0 when the parent has
	// none, serve as the inherit value, and a BorderRadius object is created only when some corner
	// yields a radius.
	value = spec.borderTopLeftRadius;
	if (value != null) {
	    int topLeftH = 0, topLeftV = 0;
	    if (parentStyle.borderRadius != null) {
		topLeftH = parentStyle.borderRadius.topLeftH;
		topLeftV = parentStyle.borderRadius.topLeftV;
	    }
	    
	    int[] r = getBorderRadius(value, styledElem, fontMetrics,
				      topLeftH, topLeftV);
	    if (r != null) {
		if (style.borderRadius == null) {
		    style.borderRadius = new BorderRadius();
		}
		
		style.borderRadius.initTopLeft(r[0], r[1]);
	    }
	}
	
	value = spec.borderTopRightRadius;
	if (value != null) {
	    int topRightH = 0, topRightV = 0;
	    if (parentStyle.borderRadius != null) {
		topRightH = parentStyle.borderRadius.topRightH;
		topRightV = parentStyle.borderRadius.topRightV;
	    }
	    
	    int[] r = getBorderRadius(value, styledElem, fontMetrics,
				      topRightH, topRightV);
	    if (r != null) {
		if (style.borderRadius == null) {
		    style.borderRadius = new BorderRadius();
		}
		
		style.borderRadius.initTopRight(r[0], r[1]);
	    }
	}
	
	value = spec.borderBottomRightRadius;
	if (value != null) {
	    int bottomRightH = 0, bottomRightV = 0;
	    if (parentStyle.borderRadius != null) {
		bottomRightH = parentStyle.borderRadius.bottomRightH;
		bottomRightV = parentStyle.borderRadius.bottomRightV;
	    }
	    
	    int[] r = getBorderRadius(value, styledElem, fontMetrics,
				      bottomRightH, bottomRightV);
	    if (r != null) {
		if (style.borderRadius == null) {
		    style.borderRadius = new BorderRadius();
		}
		
		style.borderRadius.initBottomRight(r[0], r[1]);
	    }
	}
	
	value = spec.borderBottomLeftRadius;
	if (value != null) {
	    int bottomLeftH = 0, bottomLeftV = 0;
	    if (parentStyle.borderRadius != null) {
		bottomLeftH = parentStyle.borderRadius.bottomLeftH;
		bottomLeftV = parentStyle.borderRadius.bottomLeftV;
	    }
	    
	    int[] r = getBorderRadius(value, styledElem, fontMetrics,
				      bottomLeftH, bottomLeftV);
	    if (r != null) {
		if (style.borderRadius == null) {
		    style.borderRadius = new BorderRadius();
		}
		
		style.borderRadius.initBottomLeft(r[0], r[1]);
	    }
	}
	
	// The radius object is dropped again when no corner ends up round, so square boxes keep a null
	// borderRadius.
	if (style.borderRadius != null && !style.borderRadius.hasRoundCorners()) {
	    style.borderRadius = null;
	}
	
	// Type properties.
	
	// color: normal | <color>
	
	value = spec.color;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.type) {
	    case COLOR:
		style.color = value.color;
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		// normal restores the default style's text color. Other identifiers are tried as named
		// colors.
		case NORMAL:
		    style.color = defaultStyle.color;
		    break;
		    
		default:
		    {
			Color color = value.colorValue();
			if (color != null) {
			    style.color = color;
			}
		    }
		    
		    break;
		}
		
		break;
		
	    default:
		break;
	    }
	}
	
	// text-align: left | right | center
	
	value = spec.textAlign;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case LEFT:
		style.textAlign = Style.TextAlign.LEFT;
		break;
		
	    case RIGHT:
		style.textAlign = Style.TextAlign.RIGHT;
		break;
		
	    case CENTER:
		style.textAlign = Style.TextAlign.CENTER;
		break;
		
	    default:
		break;
	    }
	}
	
	// text-indent: <length>
	
	value = spec.textIndent;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Only non-negative lengths are accepted, so a negative indent is ignored.
	    if (value.isLength() && value.number >= 0.0) {
		style.textIndent = StyledViewFactoryUtil.lengthToPixels
		    (value.type, value.number, fontMetrics, screenResolution); 
	    }
	}
	
	// vertical-align
	
	value = spec.verticalAlign;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case INHERIT:
		style.verticalAlign = parentStyle.verticalAlign;
		break;
		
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
		
	    default:
		break;
	    }
	}
	
	// line-height: normal | <number>
	
	value = spec.lineHeight;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // normal stores 1.0. Otherwise only a positive plain number is stored, so 1.5 is kept
	    // while 0 or 20px are ignored.
	    switch (value.keyword) {
	    case NORMAL:
		style.lineHeight = 1.0;
		break;
		
	    default:
		if (value.type == StyleValue.Type.NUMBER && value.number > 0.0) {
		    style.lineHeight = value.number;
		}
		
		break;
	    }
	}
	
	// white-space: normal | pre | nowrap
	
	value = spec.whiteSpace;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case NORMAL:
		style.whiteSpace = Style.WhiteSpace.NORMAL;
		break;
		
	    case PRE:
		style.whiteSpace = Style.WhiteSpace.PRE;
		break;
		
	    case NOWRAP:
		style.whiteSpace = Style.WhiteSpace.NOWRAP;
		break;
		
	    default:
		break;
	    }
	}
	
	// list-style-image: <image-function> | <uri>
	// list-style-position: inside | outside
	// list-style-type: disc | circle | square | decimal |
	//     lower-alpha | upper-alpha | lower-roman | upper-roman | none
	
	if (spec.listStyleType != null ||
	    spec.listStylePosition != null ||
	    spec.listStyleImage != null) {
	    // The list style is recomputed only when one of its three properties is present, starting
	    // from the parent's list style or the default one. A new ListStyle is stored only when
	    // type, position or image spec differ from the parent's; otherwise style.listStyle stays
	    // as it was.
	    ListStyle parentListStyle = parentStyle.listStyle;
	    if (parentListStyle == null) {
		parentListStyle = ListStyle.DEFAULT_LIST_STYLE;
	    }
	    
	    ListStyle.Type listStyleType = parentListStyle.type;
	    boolean positionIsInside = parentListStyle.positionIsInside;
	    String imageSpec = parentListStyle.imageSpec;
	    Image image = parentListStyle.image;
	    
	    value = spec.listStyleType;
	    if (value != null) {
		if (value.type == StyleValue.Type.FUNCTION) {
		    value = callFunction(value, styledElem);
		}
		
		switch (value.keyword) {
		case NONE:
		    listStyleType = ListStyle.Type.NONE;
		    break;
		    
		case DECIMAL:
		    listStyleType = ListStyle.Type.DECIMAL;
		    break;
		    
		case LOWER_ALPHA:
		    listStyleType = ListStyle.Type.LOWER_ALPHA;
		    break;
		    
		case UPPER_ALPHA:
		    listStyleType = ListStyle.Type.UPPER_ALPHA;
		    break;
		    
		case LOWER_ROMAN:
		    listStyleType = ListStyle.Type.LOWER_ROMAN;
		    break;
		    
		case UPPER_ROMAN:
		    listStyleType = ListStyle.Type.UPPER_ROMAN;
		    break;
		    
		case CIRCLE:
		    listStyleType = ListStyle.Type.CIRCLE;
		    break;
		    
		case SQUARE:
		    listStyleType = ListStyle.Type.SQUARE;
		    break;
		    
		case DISC:
		    listStyleType = ListStyle.Type.DISC;
		    break;
		    
		default:
		    break;
		}
	    }
	    
	    value = spec.listStylePosition;
	    if (value != null) {
		if (value.type == StyleValue.Type.FUNCTION) {
		    value = callFunction(value, styledElem);
		}
		
		switch (value.keyword) {
		case INSIDE:
		    positionIsInside = true;
		    break;

		case OUTSIDE:
		    positionIsInside = false;
		    break;

		default:
		    break;
		}
	    }
	    
	    value = spec.listStyleImage;
	    if (value != null) {
		// Any list-style-image value first clears the inherited image, so a value that yields no
		// image, such as none, removes it.
		image = null;
		
		if (value.type == StyleValue.Type.FUNCTION) {
		    value = callFunction(value, styledElem);
		}
		
		switch (value.type) {
		case FUNCTION:
		    // An icon(...) value becomes an image, and its text form, rebuilt by toString, is kept
		    // as imageSpec, so equal icon specs compare equal in the check below.
		    if ("icon".equals(value.string)) {
			StringBuilder sb = new StringBuilder();
			toString(value, styledElem, sb);
			
			imageSpec = sb.toString();
			image = iconContentToImage(value.list, style);
		    }
		    
		    break;
		    
		case URI:
		    {
			URL imageURL = null;
			try {
			    imageURL = new URL(value.string);
			} catch (MalformedURLException e) {
			}
			
			// A malformed URI is ignored and leaves no image. A valid one is fetched, and its
			// external form is kept as the image spec.
			if (imageURL != null) {
			    imageSpec = imageURL.toExternalForm();
			    image = StyledViewFactoryUtil.fetchImage(imageURL);
			}
		    }
		    
		    break;
		    
		default:
		    break;
		}
		
		// imageSpec and image stay consistent: no image means no spec.
		if (image == null) {
		    imageSpec = null;
		}
	    }
	    
	    // For example, a child that only repeats the parent's list-style-type produces no new
	    // ListStyle.
	    if (listStyleType != parentListStyle.type ||
		!ObjectUtil.equals(imageSpec, parentListStyle.imageSpec) ||
		positionIsInside != parentListStyle.positionIsInside) {
		style.listStyle = new ListStyle
		    (listStyleType, positionIsInside, imageSpec, image);
	    }
	}
	
	// display: <keyword>|<function>
	
	value = spec.display;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // The only function accepted is view(...), which makes the view custom and keeps its
	    // arguments for createStyledElementView. inherit takes the parent's display, and the
	    // listed keywords are stored as they are. Other values leave params.display unchanged.
	    switch (value.type) {
	    case FUNCTION:
		if ("view".equals(value.string)) {
		    params.display = Keyword.CUSTOM;
		    params.customDisplaySpec = value.list;
		}
		
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		case INHERIT:
		    params.display = parentDisplay;
		    break;
		    
		case NONE:
		case TREE:
		case TABLE:
		case SUBTABLE:
		case INLINE_TABLE:
		case TABLE_CELL:
		case TABLE_COLUMN_GROUP:
		case TABLE_COLUMN:
		case TABLE_ROW_GROUP:
		case TABLE_HEADER_GROUP:
		case TABLE_FOOTER_GROUP:
		case TABLE_ROW:
		case TABLE_CAPTION:
		case INLINE:
		case BLOCK:
		case INLINE_BLOCK:
		case LIST_ITEM:
		case MARKER:
		    params.display = value.keyword;
		    break;
		    
		default:
		    break;
		}
		
		break;
		
	    default:
		break;
	    }
	}
	
	// An inline element that sets no text decoration, background image or background color takes
	// the parent's value for each of them below.
	boolean inline = (params.display == Keyword.INLINE);
	
	//

	value = spec.textDecoration;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case NONE:
		style.textDecoration = Style.TextDecoration.NONE;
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
		
	    case INHERIT:
		style.textDecoration = parentStyle.textDecoration;
		break;
		
	    default:
		break;
	    }
	} else if (inline) {
	    style.textDecoration = parentStyle.textDecoration;
	}
	
	//
	
	if (spec.backgroundImage != null) {
	    // getBackgroundImage returns null when no image results, which also removes any copied
	    // background image.
	    style.backgroundImage = getBackgroundImage(spec, styledElem, fontMetrics, 
						       style, parentStyle);
	} else if (inline) {
	    style.backgroundImage = parentStyle.backgroundImage;
	}
	
	//
	
	value = spec.backgroundColor;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }

	    switch (value.type) {
	    case COLOR:
		style.backgroundColor = value.color;
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		case TRANSPARENT:
		    style.backgroundColor = null;
		    break;
		    
		case INHERIT:
		    style.backgroundColor = parentStyle.backgroundColor;
		    break;
		    
		case NORMAL:
		    style.backgroundColor = defaultStyle.backgroundColor;
		    break;
		    
		default:
		    {
			Color color = value.colorValue();
			if (color != null) {
			    style.backgroundColor = color;
			}
		    }
		    
		    break;
		}
		
		break;
		
	    default:
		break;
	    }
	    
	    // Setting a background color on an inline element without an image drops the background
	    // image it took from the parent above.
	    if (inline && spec.backgroundImage == null) {
		style.backgroundImage = null;
	    }
	} else if (inline) {
	    style.backgroundColor = parentStyle.backgroundColor;
	}
	
	// marker-offset: <length> | auto
	//
	// marker-offset value is stored in parameters.
	
	value = spec.markerOffset;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // auto means 5 pixels, and a length must be zero or more. The value goes into params, not
	    // into the style.
	    switch (value.keyword) {
	    case AUTO:
		params.markerOffset = 5;
		break;
		
	    default:
		if (value.isLength() && value.number >= 0.0) {
		    params.markerOffset = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution); 
		}
		
		break;
	    }
	}
	
	// width
	//
	// <width> ::= <percentage> | <length> | <dimension> | <value>{2} | auto
	//
	// Following values are stored in parameters.
	//
	// - width
	// - widthIsPercent
	// - proportionalWidth
	
	value = spec.width;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Width fills three parameters. A positive percentage sets width as a percent, a dimension
	    // with unit * sets a proportional width, auto clears all three, a pair can combine a fixed
	    // or percent width with a proportion, and a positive length sets pixels. For example, 30%
	    // gives width 30 as a percent, and 2* gives proportionalWidth 2 with width -1.
	    switch (value.type) {
	    case PERCENTAGE:
		{
		    int w = (int) Math.rint(value.number);
		    if (w > 0) {
			params.width = w;
			params.widthIsPercent = true;
			params.proportionalWidth = -1;
		    }
		}
		
		break;
		
	    case DIMENSION:
		{
		    int w = (int) Math.rint(value.number);
		    if ("*".equals(value.string) && w >= 0) {
			params.width = -1;
			params.widthIsPercent = false;
			params.proportionalWidth = w;
		    }
		}
		
		break;
		
	    case IDENTIFIER:
		switch (value.keyword) {
		case AUTO:
		    params.width = -1;
		    params.widthIsPercent = false;
		    params.proportionalWidth = -1;
		    break;
		    
		default:
		    break;
		}
		
		break;
		
	    case LIST:
		{
		    // A pair such as 100px 1* keeps both parts. The two values are applied in order, so if
		    // both are widths the second one wins.
		    if (value.list.length == 2) {
			params.width = -1;
			params.widthIsPercent = false;
			params.proportionalWidth = -1;
			
			for (int i = 0; i < 2; ++i) {
			    StyleValue v = value.list[i];
			    
			    switch (v.type) {
			    case PERCENTAGE:
				{
				    int w = (int) Math.rint(v.number);
				    if (w > 0) {
					params.width = w;
					params.widthIsPercent = true;
				    }
				}
				
				break;
				
			    case DIMENSION:
				{
				    int w = (int) Math.rint(v.number);
				    if ("*".equals(v.string) && w >= 0) {
					params.proportionalWidth = w;
				    }
				}
				
				break;
				
			    default:
				if (v.isLength() && v.number > 0.0) {
				    params.width = StyledViewFactoryUtil.lengthToPixels
					(v.type, v.number, fontMetrics, screenResolution);
				    params.widthIsPercent = false;
				}
				
				break;
			    }
			}
			
			// A zero proportion next to a positive width is dropped, so 0* 50% means a width of 50
			// percent with no proportion.
			if (params.proportionalWidth == 0 && params.width > 0) {
			    params.proportionalWidth = -1;
			}
		    }
		    
		    break;
		}
		
	    default:
		if (value.isLength() && value.number > 0.0) {
		    params.width = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution);
		    params.widthIsPercent = false;
		    params.proportionalWidth = -1;
		}
		
		break;
	    }
	}
	
	// height
	//
	// <height> ::= <length> | auto
	//
	// height is stored in parameters.
	
	value = spec.height;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // auto is -1. Otherwise only a positive length is stored, in pixels.
	    switch (value.keyword) {
	    case AUTO:
		params.height = -1;
		break;
		
	    default:
		if (value.isLength() && value.number > 0.0) {
		    params.height = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution); 
		}
		
		break;
	    }
	}
	
	// Table layout.
	
	// caption-side: top | bottom
	
	value = spec.captionSide;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case TOP:
	    case BOTTOM:
		params.captionSide = value.keyword;
		break;
		
	    default:
		break;
	    }
	}
	
	// border-horizontal-spacing
	// border-vertical-spacing
	
	value = spec.borderHorizontalSpacing;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    if (value.isLength() && value.number >= 0.0) {
		params.borderHorizontalSpacing = StyledViewFactoryUtil.lengthToPixels
		    (value.type, value.number, fontMetrics, screenResolution);
	    }
	}
	
	value = spec.borderVerticalSpacing;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    if (value.isLength() && value.number >= 0.0) {
		params.borderVerticalSpacing = StyledViewFactoryUtil.lengthToPixels
		    (value.type, value.number, fontMetrics, screenResolution);
	    }
	}
	
	// column-count
	
	value = spec.columnCount;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Counts and spans truncate the number and must be at least 1, so 2.9 gives 2 and 0.5 is
	    // ignored.
	    if (value.type == StyleValue.Type.NUMBER && ((int) value.number) > 0) {
		params.columnCount = (int) value.number;
	    }
	}
	
	// row-span for cells
	
	value = spec.rowSpan;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    if (value.type == StyleValue.Type.NUMBER && ((int) value.number) > 0) {
		params.rowSpan = (int) value.number;
	    }
	}
	
	// column-span for cells (and headers)
	
	value = spec.columnSpan;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    if (value.type == StyleValue.Type.NUMBER && ((int) value.number) > 0) {
		params.columnSpan = (int) value.number;
	    }
	}
	
	// start-column for cells (and headers)
	
	value = spec.startColumn;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Unlike the spans, a start column of 0 is accepted.
	    if (value.type == StyleValue.Type.NUMBER && ((int) value.number) >= 0) {
		params.startColumn = (int) value.number;
	    }
	}
	
	// show-row-column-labels
	
	value = spec.showRowColumnLabels;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case YES:
		params.showRowColumnLabels = true;
		break;
		
	    case NO:
		params.showRowColumnLabels = false;
		break;
		
	    default:
		break;
	    }
	}
	
	// Collapsible views.
	
	// collapsible
	
	value = spec.collapsible;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // yes and no set the flag; any other keyword leaves the earlier value.
	    switch (value.keyword) {
	    case YES:
		params.collapsible = true;
		break;
		
	    case NO:
		params.collapsible = false;
		break;
		
	    default:
		break;
	    }
	}
	
	// collapsed
	
	value = spec.collapsed;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case YES:
		params.collapsed = true;
		break;
		
	    case NO:
		params.collapsed = false;
		break;
		
	    default:
		break;
	    }
	}
	
	// not-collapsible-head
	
	value = spec.notCollapsibleHead;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // Head and foot counts accept 0 and truncate fractions.
	    if (value.type == StyleValue.Type.NUMBER && ((int) value.number) >= 0) {
		params.notCollapsibleHead = (int) value.number;
	    }
	}
	
	// not-collapsible-foot
	
	value = spec.notCollapsibleFoot;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    if (value.type == StyleValue.Type.NUMBER && ((int) value.number) >= 0) {
		params.notCollapsibleFoot = (int) value.number;
	    }
	}
	
	// collapsed-content-align
	
	value = spec.collapsedContentAlign;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    // auto is stored as null; left, right and center map to text alignments.
	    switch (value.keyword) {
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
    }
    
    //

    private int[] getBorderRadius(StyleValue value, Element styledElem,
				  FontMetrics fontMetrics,
				  int currentH, int currentV) {
	// Returns {horizontal, vertical}, or null when the corner is not round. A pair gives each
	// radius separately, inherit reuses the current corner, and a single value is used for both. A
	// zero in either radius makes the corner square; for example, the pair 20% 20% gives {-20,
	// -20}.
	int[] r = null;
	
	if (value.type == StyleValue.Type.FUNCTION) {
	    value = callFunction(value, styledElem);
	}
	
	switch (value.type) {
	case LIST:
	    if (value.list.length == 2) {
		int h = doGetBorderRadius(value.list[0], styledElem, 
					  fontMetrics, currentH);
		int v = doGetBorderRadius(value.list[1], styledElem, 
					  fontMetrics, currentV);
		if (h != 0 && v != 0) {
		    r = new int[] {h, v};
		}
	    }
	    
	    break;
	    
	default:
	    switch (value.keyword) {
	    case INHERIT:
		if (currentH != 0 && currentV != 0) {
		    r = new int[] {currentH, currentV};
		}
		
		break;
		
	    default:
		{
		    int h = doGetBorderRadius(value, styledElem, 
					      fontMetrics, currentH);
		    if (h != 0) {
			r = new int[] {h, h};
		    }
		}
		
		break;
	    }
	    
	    break;
	}
	
	return r;
    }
    
    /**
     * Returns pixels for a positive length, the negated rounded percentage for a positive
     * percentage, the current value for inherit, and 0 for anything else. For example, 25% gives
     * -25, so callers can tell percentages from pixel radii by the sign.
     */
    private int doGetBorderRadius(StyleValue value, Element styledElem,
				  FontMetrics fontMetrics, int currentValue) {
	int r = 0;
	
	if (value.type == StyleValue.Type.FUNCTION) {
	    value = callFunction(value, styledElem);
	}
	
	switch (value.type) {
	case PERCENTAGE:
	    // Percentages are stored as negative values.
	    
	    r = (int) Math.rint(value.number);
	    if (r > 0) {
		r = -r;
	    }

	    break;
	    
	default:
	    switch (value.keyword) {
	    case INHERIT:
		r = currentValue;
		break;
		
	    default:
		if (value.isLength() && value.number > 0.0) {
		    r = StyledViewFactoryUtil.lengthToPixels
			(value.type, value.number, fontMetrics, screenResolution); 
		}
		
		break;
	    }
	    
	    break;
	}
	
	return r;
    }
    
    //
    
    private BackgroundImage getBackgroundImage(StyleSpec spec, 
					       Element styledElem,
					       FontMetrics fontMetrics,
					       Style style, Style parent) {
	// Resolves background-image into a BackgroundImage with its repeat and position, or null when
	// no image results. icon(...) is rendered directly, other functions are evaluated, a URI is
	// fetched, and inherit reuses the parent's image.
	Image image = null;
	String urlString = null;
	
	StyleValue value = spec.backgroundImage;
	assert (value != null);
	
	if (value.type == StyleValue.Type.FUNCTION) {
	    // icon is handled here rather than passed to callFunction, which returns such functions
	    // unchanged. Its text form becomes the image's URL string.
	    if ("icon".equals(value.string)) {
		image = iconContentToImage(value.list, style);
		
		StringBuilder sb = new StringBuilder();
		toString(value, styledElem, sb);
		
		urlString = sb.toString();
	    } else {
		value = callFunction(value, styledElem);
	    }
	}
	
	if (image == null) {
	    switch (value.type) {
	    case URI:
		{
		    URL url = null;
		    try {
			url = new URL(value.string);
		    } catch (MalformedURLException e) {
		    }
		    
		    if (url != null) {
			image = StyledViewFactoryUtil.fetchImage(url);
			urlString = url.toExternalForm();
		    }
		}
		
		break;

	    default:
		switch (value.keyword) {
		case INHERIT:
		    if (parent.backgroundImage != null) {
			image = parent.backgroundImage.image;
		    }
		    
		    break;
		    
		case NONE:
		default:
		    break;
		}
		
		break;
	    }
	}
	
	if (image == null) {
	    return null;
	}
	
	//
	
	BackgroundImage.Repeat repeat = 
	    BackgroundImage.Repeat.XY;
	
	// The image repeats in both directions unless background-repeat says otherwise. inherit uses
	// the parent's repeat only when the parent has a background image.
	value = spec.backgroundRepeat;
	if (value != null) {
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, styledElem);
	    }
	    
	    switch (value.keyword) {
	    case REPEAT_X:
		repeat = BackgroundImage.Repeat.X;
		break;
		
	    case REPEAT_Y:
		repeat = BackgroundImage.Repeat.Y;
		break;
		
	    case NO_REPEAT:
		repeat = BackgroundImage.Repeat.NO;
		break;
		
	    case INHERIT:
		if (parent.backgroundImage != null) {
		    repeat = parent.backgroundImage.repeat;
		}
		
		break;
		
	    default:
		break;
	    }
	}
	
	//
	
	int x0 = 0, y0 = 0;
	
	// The position needs exactly two values, and inherit is tested before functions are evaluated.
	// A percentage leaves its coordinate at 0, and lengths may be negative here.
	value = spec.backgroundPosition;
	if (value != null) {
	    if (value.keyword == Keyword.INHERIT) {
		if (parent.backgroundImage != null) {
		    x0 = parent.backgroundImage.x0;
		    y0 = parent.backgroundImage.y0;
		}
	    } else if (value.type == StyleValue.Type.LIST && 
		       value.list.length == 2) {
		// x0
		
		StyleValue value2 = value.list[0];
		if (value2.type == StyleValue.Type.FUNCTION) {
		    value2 = callFunction(value2, styledElem);
		}
		
		switch (value2.type) {
		case PERCENTAGE:
		    break;
		    
		default:
		    if (value2.isLength()) {
			x0 = StyledViewFactoryUtil.lengthToPixels
			    (value2.type, value2.number, fontMetrics, screenResolution); 
		    }
		    
		    break;
		}
		
		// y0
		
		value2 = value.list[1];
		if (value2.type == StyleValue.Type.FUNCTION) {
		    value2 = callFunction(value2, styledElem);
		}
		
		switch (value2.type) {
		case PERCENTAGE:
		    break;
		    
		default:
		    if (value2.isLength()) {
			y0 = StyledViewFactoryUtil.lengthToPixels
			    (value2.type, value2.number, fontMetrics, screenResolution); 
		    }
		    
		    break;
		}
	    }
	}
	
	//
	
	return new BackgroundImage(image, urlString, x0, y0, repeat);
    }
    
    //
    
    private StyleValue callFunction(StyleValue function, 
				    Node node) {
	// Evaluates the two computing functions. concatenate builds text from its arguments and parses
	// it again as a style value, and invoke calls an extension method; when either produces
	// nothing, NO_VALUE is returned. Any other function is returned as it is, for the caller to
	// interpret.
	assert (function.type == StyleValue.Type.FUNCTION);
	
	String functionName = function.string;
	
	if ("concatenate".equals(functionName)) {
	    String valueString = concatenate(function.list, node);
	    
	    // Parsed with the function's base URL. For example, the string "url(", an attribute whose
	    // value is a.png, and the string ")" give the text url(a.png) before parsing.
	    StyleValue v = styleValueParser.parse(valueString, function.baseURL);
	    
	    return (v == null) ? StyleValue.NO_VALUE : v; 
	} else if ("invoke".equals(functionName)) {
	    StyleValue v = invokeExtension(function.list, node);
	    
	    return (v == null) ? StyleValue.NO_VALUE : v; 
	}
	
	return function;
    }
    
    /**
     * values[0] names the method, and the rest become its StyleValue[] argument. The first
     * extension class with a public method of that name and signature wins, and the method is
     * cached by name together with its instance. A name found in no class is reported on every
     * call and is not cached. Returns null on any failure.
     */
    private StyleValue invokeExtension(StyleValue[] values, Node node) {
	if (extensionClasses == null) {
	    return null;
	} else if (values.length == 0) {
	    return null;
	}

	//

	String methodName = values[0].stringValue();
	if (methodName == null) {
	    return null;
	}
	
	//
	
	Method method = null;
	Object extension = null;
	Class<?> c = null;
	
	// A cache hit skips the class search. The extension's class is then taken from the instance,
	// only for error messages.
	Object[] methodAndClass = extensionMethods.get(methodName);
	if (methodAndClass == null) {
	    for (int i = 0; i < extensionClasses.length; ++i) {
		c = extensionClasses[i];
		
		try {
		    method = c.getMethod(methodName, 
					 invokeParamTypes);
		} catch (Exception e) {
		    // Ignore.
		}
		
		if (method != null) {
		    extension = extensions[i];
		    break;
		}
	    }
	    
	    if (method == null) {
		reportExtensionError("method " + methodName + 
				     "(StyleValue[], Node, StyledViewFactory)" +
				     " not found in any extension class", null);
		return null;
	    }
	    
	    extensionMethods.put
		(methodName, new Object[] {method, extension});
	} else {
	    method = (Method) methodAndClass[0];
	    extension = methodAndClass[1];
	    
	    c = extension.getClass();
	}
	
	//
	
	Object result;
	try {
	    // For example, invoke("upper", "x") passes a one-element array holding "x".
	    StyleValue[] newValues = new StyleValue[values.length - 1];
	    System.arraycopy(values, 1, newValues, 0, newValues.length);
	    
	    invokeParams[0] = newValues;
	    invokeParams[1] = node;
	    invokeParams[2] = this;
	    
	    result = method.invoke(extension, invokeParams);
	} catch (Exception e) {
	    reportExtensionError("cannot invoke method " + 
				 c.getName() + "." + methodName + 
				 "(StyleValue[], Node, StyledViewFactory)", e);
	    return null;
	}
	
	//
	
	StyleValue v;
	
	// A result of another type makes the cast throw, and is reported like the other extension
	// errors. A null result passes the cast and is returned as null.
	try {
	    v = (StyleValue) result;
	} catch (ClassCastException e) {
	    reportExtensionError("method " + 
				 c.getName() + "." + methodName + 
				 "(StyleValue[], Node, StyledViewFactory)" +
				 " does not return a StyleValue", e);
	    return null;
	}
	
	return v;
    }
	
    /**
     * Appends the text form of each argument without separators, so the arguments "a" and "b" give
     * "ab".
     */
    private String concatenate(StyleValue[] values, Node node) {
	StringBuilder sb = new StringBuilder();
	
	for (int i = 0; i < values.length; ++i) {
	    toString(values[i], node, sb);
	}
	
	return sb.toString();
    }
    
    /**
     * Turns a style value back into CSS-like text. Lists are joined with spaces, unknown functions
     * print as name(args) with commas, attributes and XPath expressions print their current
     * values, colors print as rgb(r,g,b), and dimensions as number plus unit. For example, a COLOR
     * value of pure red prints as rgb(255,0,0), and value types not listed append nothing.
     */
    private void toString(StyleValue value, Node node, StringBuilder sb) {
	switch (value.type) {
	case LIST:
	    {
		StyleValue[] values = value.list;
		
		for (int i = 0; i < values.length; ++i) {
		    if (i > 0) {
			sb.append(' ');
		    }
		    
		    toString(values[i], node, sb);
		}
	    }
	    
	    break;
	    
	case ATTRIBUTE:
	    {
		Element elem;
		
		// An attribute reference on a text, comment or processing-instruction node reads the
		// attribute of its parent element.
		if (node instanceof Element) {
		    elem = (Element) node;
		} else {
		    elem = node.getParentElement();
		}
		
		String s = DocumentTypeUtil.getElementAttribute
		    (elem, value.name, null);
		if (s != null) {
		    sb.append(s);
		}
	    }
	    
	    break;
	    
	case XPATH:
	    {
		String s = evalXPath(value.xpath, node);
		if (s != null) {
		    sb.append(s);
		}
	    }
	    
	    break;
	    
	case FUNCTION:
	    {
		// Nested concatenate and invoke are evaluated in place rather than printed.
		if ("concatenate".equals(value.string)) {
		    String s = concatenate(value.list, node);
		    sb.append(s);
		} else if ("invoke".equals(value.string)) {
		    StyleValue v = invokeExtension(value.list, node);
		    
		    if (v != null) {
			toString(v, node, sb);
		    }
		} else {
		    sb.append(value.string);
		    sb.append('(');

		    StyleValue[] values = value.list;
		    for (int i = 0; i < values.length; ++i) {
			if (i > 0) {
			    sb.append(',');
			}

			toString(values[i], node, sb);
		    }

		    sb.append(')');
		}
	    }
	    	
	    break;
	    
	case COUNTER:
	    sb.append("counter(");
	    sb.append(value.string);
	    sb.append(',');
	    toString(value.list[0], node, sb);
	    sb.append(')');
	    break;
	    
	case COUNTERS:
	    sb.append("counters(");
	    sb.append(value.string);
	    sb.append(',');
	    toString(value.list[0], node, sb);
	    sb.append(',');
	    toString(value.list[1], node, sb);
	    sb.append(')');
	    break;
	    
	case COLOR:
	    {
		Color color = value.color;
		
		sb.append("rgb(");
		sb.append(color.getRed());
		sb.append(',');
		sb.append(color.getGreen());
		sb.append(',');
		sb.append(color.getBlue());
		sb.append(')');
	    }
	    
	    break;
	    
	case ANGLE_DEG:
	    sb.append(value.number);
	    sb.append("deg");
	    break;
	    
	case ANGLE_GRAD:
	    sb.append(value.number);
	    sb.append("grad");
	    break;
	    
	case ANGLE_RAD:
	    sb.append(value.number);
	    sb.append("rad");
	    break;
	    
	case DIMENSION:
	    sb.append(value.number);
	    sb.append(value.string);
	    break;
	    
	case FREQUENCY_HZ:
	    sb.append(value.number);
	    sb.append("hz");
	    break;
	    
	case FREQUENCY_KHZ:
	    sb.append(value.number);
	    sb.append("khz");
	    break;
	    
	case LENGTH_CM:
	    sb.append(value.number);
	    sb.append("cm");
	    break;
	    
	case LENGTH_EM:
	    sb.append(value.number);
	    sb.append("em");
	    break;
	    
	case LENGTH_EX:
	    sb.append(value.number);
	    sb.append("ex");
	    break;
	    
	case LENGTH_IN:
	    sb.append(value.number);
	    sb.append("in");
	    break;
	    
	case LENGTH_MM:
	    sb.append(value.number);
	    sb.append("mm");
	    break;
	    
	case LENGTH_PC:
	    sb.append(value.number);
	    sb.append("pc");
	    break;
	    
	case LENGTH_PT:
	    sb.append(value.number);
	    sb.append("pt");
	    break;
	    
	case LENGTH_PX:
	    sb.append(value.number);
	    sb.append("px");
	    break;
	    
	// Names print as prefix|local. Any namespace prints as *|, the XML namespace as xml|, and no
	// namespace without a prefix. Other namespaces use the first non-empty prefix the sheet binds
	// to them, or UNKNOWN| when there is none.
	case NAME:
	    {
		Name name = value.name;
		
		Namespace ns = name.namespace; 
		
		if (ns == Namespace.ANY_NAMESPACE) {
		    sb.append("*|");
		} else if (ns == Namespace.XML) {
		    sb.append("xml|");
		} else if (ns != Namespace.NONE) {
		    String[] prefixes = (styleSheet == null) ?
			null : styleSheet.namespaceToPrefixes(ns);
		    
		    String prefix = null;
		    if (prefixes != null) {
			for (int i = 0; i < prefixes.length; ++i) {
			    String pfx = prefixes[i];
			    if (pfx.length() > 0) {
				prefix = pfx;
				break;
			    }
			}
		    }
		    
		    if (prefix == null) {
			sb.append("UNKNOWN|");
		    } else {
			sb.append(prefix);
			sb.append('|');
		    }
		}
		
		sb.append(name.localPart);
	    }
	    
	    break;
	    
	case NUMBER:
	    sb.append(value.number);
	    break;
	    
	case PERCENTAGE:
	    sb.append(value.number);
	    sb.append("%");
	    break;
	    
	case STRING:
	case IDENTIFIER:
	    sb.append(value.string);
	    break;
	    
	case TIME_MS:
	    sb.append(value.number);
	    sb.append("ms");
	    break;
	    
	case TIME_S:
	    sb.append(value.number);
	    sb.append("s");
	    break;
	    
	case URI:
	    sb.append(value.string);
	    break;
	}
    }
    
    /**
     * An evaluation error is swallowed and gives null, which callers treat as no text.
     */
    private String evalXPath(StringExpr compiledExpr, XNode xnode) {
	ExprContextImpl exprContext;
	
	if (useRebuildExprContext) {
	    if (rebuildExprContext == null) {
		rebuildExprContext = createExprContext();
	    }
	    
	    exprContext = rebuildExprContext;
	} else {
	    // Be safe.
	    
	    exprContext = createExprContext();
	}
	
	String result = null;
	try {
	    result = compiledExpr.eval(xnode, exprContext);
	} catch (EvalException e) {
	}
	
	return result;
    }
    
    /**
     * The context answers only the global variable styleSheetURL, with the sheet's URL or an empty
     * string when the sheet has none; other names give null. The name is compared with ==, as the
     * identity maps elsewhere do for Name objects.
     */
    private ExprContextImpl createExprContext() {
	ExprContextImpl exprContext = new ExprContextImpl() {
	    public Variant getGlobalVariable(Name name, XNode xnode) 
		throws EvalException
	    {
		if (name == Name.get("styleSheetURL")) {
                    URL url = StyledViewFactory.this.styleSheet.getURL();
                    
                    String value = (url == null) ? "" : url.toExternalForm();
                    return new StringVariant(value);
                }

                return null;
            }
        };
        
        return exprContext;
    }
    
    //
    
    private TextNodeViewPart[] contentToTextNodeViewParts
	(StyleValue content, Style baseStyle, TextNodeView textView) {
	// Turns a content value into parts for a comment or processing-instruction view. Consecutive
	// text from strings, XPath, text(), processing-instruction-target() and quotes merges into one
	// paragraph text part, which is flushed whenever an image or gadget part follows. The parts
	// use the base style without its box, interned, and null is returned when nothing results.
	Style withoutBoxStyle = baseStyle.copy();
	withoutBoxStyle.resetBox();
	withoutBoxStyle = shareStyle(withoutBoxStyle);
	
	TextNode textNode = textView.getTextNode();
	
	//
	
	StyleValue[] values;
	
	// content(...) and a list spread into several values. Any other value, including other
	// functions, is a single value.
	switch (content.type) {
	case LIST:
	    values = content.list;
	    break;
	    
	case FUNCTION:
	    if ("content".equals(content.string)) {
		values = content.list;
		break;
	    }
	    
	    // fall through
	    
	default:
	    values = new StyleValue[] {content};
	    break;
	}
	
	//
	
	TextNodeViewPart[] parts = new TextNodeViewPart[values.length];
	// The array is sized to the value count: each value adds at most one non-text part, and
	// buffered text is flushed only into the slot of an earlier value that added no part.
	int k = 0;
	
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < values.length; ++i) {
	    StyleValue value = values[i];
	    
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, textNode);
	    }
	    
	    switch (value.type) {
	    case XPATH:
		{
		    String s = evalXPath(value.xpath, textNode);
		    
		    if (s != null) {
			sb.append(s);
		    }
		}
		
		break;
		
	    case FUNCTION:
		{
		    TextNodeViewPart part = null;
		    
		    if ("icon".equals(value.string)) {
			Image image = iconContentToImage(value.list, withoutBoxStyle);
			
			if (image != null) {
			    part = new ImageLabelTVP(withoutBoxStyle, image, textView);
			}
		    }
		    
		    // text() appends the node's own text.
		    if ("text".equals(value.string)) {
			sb.append(textNode.getText());
		    }
		    
		    // processing-instruction-target() adds nothing for a comment. gadget(...) names its
		    // factory class in its first argument, and any other name is looked up as a
		    // GadgetFactory2 class in the factory packages.
		    if ("processing-instruction-target".equals(value.string)) {
			if (textNode instanceof ProcessingInstruction) {
			    sb.append(((ProcessingInstruction) textNode).getTarget());
			}
		    } else if ("gadget".equals(value.string)) {
			part = gadgetContentToTextNodeViewPart
			    (null, value.list, withoutBoxStyle, textView);
		    } else {
			GadgetFactory2 factory = 
			    functionNameToGadgetFactory2(value.string);
			
			if (factory != null) {
			    part = gadgetContentToTextNodeViewPart
				(factory, value.list, withoutBoxStyle, textView); 
			}
		    }
		    
		    if (part != null) {
			if (sb.length() > 0) {
			    parts[k++] = new ParagraphTextTVP
				(withoutBoxStyle, sb.toString(), textView); 
			    sb = new StringBuilder();
			}
			
			parts[k++] = part;
		    }
		}
		
		break;
		
	    case STRING:
		sb.append(value.string);
		break;
		
	    case URI:
		{
		    Image image = null;
		    
		    URL url = null;
		    try {
			url = new URL(value.string);
		    } catch (MalformedURLException e) {
		    }
		    
		    if (url != null) {
			image = StyledViewFactoryUtil.fetchImage(url);
		    }
		    
		    // A URI that is malformed or cannot be fetched shows the built-in "image" icon
		    // instead.
		    if (image == null) {
			image = Icon.get("image"); 
		    }
		    
		    if (image != null) {
			if (sb.length() > 0) {
			    parts[k++] = new ParagraphTextTVP
				(withoutBoxStyle, sb.toString(), textView); 
			    sb = new StringBuilder();
			}
			
			parts[k++] = new ImageLabelTVP(withoutBoxStyle, image, textView);
		    }
		}
		
		break;
		
	    default:
		switch (value.keyword) {
		// Open and close quotes are appended as text, taken from nativeQuote for the node's parent
		// element.
		case OPEN_QUOTE:
		case CLOSE_QUOTE:
		    sb.append(StyledViewFactoryUtil.nativeQuote
			      (textNode.getParentElement(), 
			       (value.keyword == Keyword.CLOSE_QUOTE), 0));
		    break;
		    
		// disc, circle and square become bullet icons in the text color on its background.
		case DISC:
		case CIRCLE:
		case SQUARE:
		    {
			Image image = null;
			
			switch (value.keyword) {
			case DISC:
			    image = Icon.get(Icon.Id.DISC, 
					     withoutBoxStyle.color, 
					     withoutBoxStyle.backgroundColor);
			    break;
			    
			case CIRCLE:
			    image = Icon.get(Icon.Id.CIRCLE,
					     withoutBoxStyle.color,
					     withoutBoxStyle.backgroundColor);
			    break;
			    
			case SQUARE:
			    image = Icon.get(Icon.Id.SQUARE, 
					     withoutBoxStyle.color,
					     withoutBoxStyle.backgroundColor);
			    break;
			    
			default:
			    break;
			}
			
			if (image != null) {
			    if (sb.length() > 0) {
				parts[k++] = new ParagraphTextTVP
				    (withoutBoxStyle, sb.toString(), textView); 
				sb = new StringBuilder();
			    }
			    
			    parts[k++] = new ImageLabelTVP(withoutBoxStyle, image, textView);
			}
		    }
		    
		    break;
		    
		default:
		    break;
		}
		
		break;
	    }
	}
	
	if (sb.length() > 0) {
	    parts[k++] = new ParagraphTextTVP
		(withoutBoxStyle, sb.toString(), textView);
	}
	
	//
	
	TextNodeViewPart[] result;
	
	// The array is trimmed when fewer parts than values were made, and null is returned rather
	// than an empty array.
	if (k > 0) {
	    if (k == parts.length) {
		result = parts;
	    } else {
		result = new TextNodeViewPart[k];
		System.arraycopy(parts, 0, result, 0, k);
	    }
	} else {
	    result = null;
	}
	
	return result;
    }
    
    //
    
    private final static GadgetFactory2 functionNameToGadgetFactory2(String name) {
	// Returns a new instance of the class mapped from the function name, or null when the class is
	// missing, cannot be instantiated or is not a GadgetFactory2. Failures are not reported.
	GadgetFactory2 factory = null;
	
	Class<?> c = findFactoryClass(name);
	if (c != null) {
	    try {
		factory = (GadgetFactory2) c.newInstance();
	    } catch (Throwable ignored) {
	    }
	}
	
	return factory;
    }
    
    /**
     * Converts the function name with toJavaName and tries it in each factory package in order,
     * caching the first class that loads. Misses are not cached, so a name that matches no class
     * repeats the search each time.
     */
    private final static Class<?> findFactoryClass(String name) {
	name = StyledViewFactoryUtil.toJavaName(name, true);
	
	Class<?> c = factoryNameToClass.get(name);
	if (c == null) {
	    String[] packageNames = getFactoryPackageNames();
	    
	    for (int i = 0; i < packageNames.length; ++i) {
		String packageName = packageNames[i];
		
		StringBuilder sb = new StringBuilder();
		// An empty package entry makes the lookup use the bare class name.
		if (packageName.length() > 0) {
		    sb.append(packageName);
		    sb.append('.');
		}
		
		sb.append(name);
		
		try {
		    c = Class.forName(sb.toString());
		} catch (Exception ignored) {
		}
		
		if (c != null) {
		    factoryNameToClass.put(name, c);
		    break;
		}
	    }
	}
	
	return c;
    }
    
    //

    public final static void addFactoryPackageName(String packageName) {
	// New packages go to the front, so they are searched before the existing ones, and clearing
	// the cache lets them shadow classes already found. A name already listed is ignored.
	if (!StringList.contains(factoryPackageNames, packageName)) {
	    factoryPackageNames = StringList.prepend(factoryPackageNames, 
						     packageName);
	    factoryNameToClass.clear();
	}
    }
    
    public final static String[] getFactoryPackageNames() {
	return factoryPackageNames;
    }
    
    //
    
    private TextNodeViewPart gadgetContentToTextNodeViewPart
	(GadgetFactory2 factory, StyleValue[] params, 
	 Style withoutBoxStyle, TextNodeView textView) {
	// Creates a gadget part for a comment or processing-instruction view. With a factory already
	// known, all params go to it; otherwise params[0] must name a GadgetFactory2 class and the
	// rest are passed on. The gadget must also implement TextNodeViewPart, and each failure is
	// reported and yields null.
	String className;
	StyleValue[] newParams;
	
	if (factory != null) {
	    className = factory.getClass().getName();
	    newParams = params;
	} else {
	    // params[0] is the name of the factory class.
	    
	    if (params.length < 1 || params[0].type != StyleValue.Type.STRING) {
		reportExtensionError("missing or invalid GadgetFactory2 class name", null);
		return null;
	    }
	    
	    className = params[0].string;
	    
	    Class<?> c; 
	    try {
		c = Class.forName(className);
	    } catch (Exception e) {
		reportExtensionError("cannot load GadgetFactory2 class " + className, e);
		return null;
	    }
	    
	    try {
		factory = (GadgetFactory2) c.newInstance();
	    } catch (Throwable t) {
		reportExtensionError("cannot create an instance of " +
				     "GadgetFactory2 class " + className, t);
		return null;
	    }
	    
	    newParams = new StyleValue[params.length - 1];
	    if (newParams.length > 0) {
		System.arraycopy(params, 1, newParams, 0, newParams.length);
	    }
	}
	
	Gadget gadget;
	try {
	    gadget = factory.createGadget
		(textView, withoutBoxStyle, newParams, this);
	} catch (Exception e) {
	    reportExtensionError("cannot invoke createGadget(TextNodeView," +
				 " int, Style, StyleValue[], StyledViewFactory)" +
				 " for instance of class " + className, e);
	    return null;
	}
	
	TextNodeViewPart part;
	
	try {
	    part = (TextNodeViewPart) gadget;
	} catch (Exception e) {
	    reportExtensionError("gadget class " + gadget.getClass().getName() + 
				 " does not implement " +
				 "interface TextNodeViewPart", e);
	    return null;
	}
	
	return part;
    }
    
    //
    
    public final StyledElementViewPart[] contentToViewParts(StyleValue content,
						      Style baseStyle,
						      StyledElementView elemView,
						      StyledElementViewPart.Role role) {
	// Turns a content, collapsed-content or pseudo-element value into view parts for elemView.
	// Text from strings, attributes, XPath, element-name functions, properties and quotes
	// accumulates and becomes a TextLabelVP whenever a non-text part follows or the values end.
	// Counters, icons, components, table and paragraph functions, gadgets and images each become a
	// part of their own. Returns null when no part results.
	Style withoutBoxStyle = baseStyle.copy();
	withoutBoxStyle.resetBox();
	withoutBoxStyle = shareStyle(withoutBoxStyle);
	
	Element elem = elemView.getElement();
	
	//
	
	StyleValue[] values;
	
	switch (content.type) {
	case LIST:
	    values = content.list;
	    break;
	    
	case FUNCTION:
	    if ("content".equals(content.string)) {
		values = content.list;
		break;
	    }
	    
	    // fall through
	    
	default:
	    values = new StyleValue[] {content};
	    break;
	}
	
	//
	
	StyledElementViewPart[] parts = new StyledElementViewPart[values.length];
	// Sized like the text-node version: one slot per value. Only the nested list case below grows
	// the array.
	int k = 0;
	
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < values.length; ++i) {
	    StyleValue value = values[i];
	    
	    if (value.type == StyleValue.Type.FUNCTION) {
		value = callFunction(value, elem);
	    }
	    
	    switch (value.type) {
	    case ATTRIBUTE:
		{
		    String s = DocumentTypeUtil.getElementAttribute
			(elem, value.name, null);
		    
		    if (s != null) {
			sb.append(s);
		    }
		}
		
		break;
		
	    case XPATH:
		{
		    String s = evalXPath(value.xpath, elem);
		    
		    if (s != null) {
			sb.append(s);
		    }
		}
		
		break;
		
	    // A nested list is converted recursively and spliced in, and the array grows by the nested
	    // count so that later values still fit.
	    case LIST:
		{
		    StyledElementViewPart[] values2 = contentToViewParts
			(value, baseStyle, elemView, role);
		    
		    if (values2 != null) {
			if (sb.length() > 0) {
			    parts[k++] = new TextLabelVP
				(withoutBoxStyle, sb.toString(), elemView, role); 
			    sb = new StringBuilder();
			}
			
			// For example, 3 slots with k = 1 and a nested result of 2 parts give 5 slots with k =
			// 3.
			StyledElementViewPart[] newParts = new StyledElementViewPart[parts.length + values2.length];
			System.arraycopy(parts, 0, newParts, 0, k);
			System.arraycopy(values2, 0, newParts, k, values2.length);
			parts = newParts;
			
			k += values2.length;
		    }
		}
		
		break;
		
	    case COUNTER:
	    case COUNTERS:
		{
		    StyledElementViewPart part = counterContentToViewPart
			(value, withoutBoxStyle, elemView, role);
		    
		    if (part != null) {
			if (sb.length() > 0) {
			    parts[k++] = new TextLabelVP
				(withoutBoxStyle, sb.toString(), elemView, role); 
			    sb = new StringBuilder();
			}
			
			parts[k++] = part;
		    }
		}
		
		break;
		
	    case FUNCTION:
		{
		    StyledElementViewPart part = null;
		    
		    if ("icon".equals(value.string)) {
			part = iconContentToViewPart
			    (value.list, withoutBoxStyle, elemView, role);
		    } else if ("simple-counter".equals(value.string) || 
			       "simple-counters".equals(value.string)) {
			part = simpleCounterContentToViewPart
			    (value, withoutBoxStyle, elemView, role);
		    } else if ("component".equals(value.string)) {
			part = componentContentToViewPart
			    (value.list, withoutBoxStyle, elemView, role);
		    } else if ("rows".equals(value.string)) {
			part = rowsContentToViewPart
			    (value.list, withoutBoxStyle, elemView, role); 
		    } else if ("row".equals(value.string)) {
			part = rowContentToViewPart
			    (value.list, withoutBoxStyle, elemView, role); 
		    } else if ("cell".equals(value.string)) {
			part = cellContentToViewPart
			    (value.list, withoutBoxStyle, elemView, role); 
		    } else if ("division".equals(value.string)) {
			part = divisionContentToViewPart
			    (value.list, withoutBoxStyle, elemView, role); 
		    } else if ("paragraph".equals(value.string)) {
			part = paragraphContentToViewPart
			    (value.list, withoutBoxStyle, elemView, role);
		    } else if ("element-label".equals(value.string)) {
			// The element-name functions append text: a label built from the local name, the local
			// name itself, the qualified name as formatted for elem, or the namespace URI.
			sb.append(StyleValue.nameToLabel(elem.getLocalName()));
		    } else if ("element-local-name".equals(value.string)) {
			sb.append(elem.getLocalName());
		    } else if ("element-name".equals(value.string)) {
			sb.append(elem.getName().format(false, elem));
		    } else if ("element-namespace-uri".equals(value.string)) {
			sb.append(elem.getNamespace().uri);
		    } else if ("property".equals(value.string) && 
			       value.list.length == 1) {
			// property(name) resolves its single argument to a Name in the element's context and
			// appends the property value's toString, or nothing when the property is absent.
			Name propName = value.list[0].nameValue(elem, elem);
			
			if (propName != null) {
			    Object propValue = elem.getProperty(propName);
			    
			    if (propValue != null) {
				sb.append(propValue.toString());
			    }
			}
		    } else if ("gadget".equals(value.string)) {
			part = gadgetContentToViewPart
			    (null, value.list, withoutBoxStyle, elemView, role); 
		    } else {
			// Any other function name is tried as a GadgetFactory class from the factory packages;
			// an unknown name adds nothing.
			GadgetFactory factory = 
			    functionNameToGadgetFactory(value.string);
			
			if (factory != null) {
			    part = gadgetContentToViewPart
				(factory, value.list, withoutBoxStyle, elemView, role); 
			}
		    }
		    
		    if (part != null) {
			if (sb.length() > 0) {
			    parts[k++] = new TextLabelVP
				(withoutBoxStyle, sb.toString(), elemView, role); 
			    sb = new StringBuilder();
			}
			
			parts[k++] = part;
		    }
		}
		
		break;
		
	    case STRING:
		sb.append(value.string);
		break;
		
	    case URI:
		{
		    Image image = null;
		    
		    URL url = null;
		    try {
			url = new URL(value.string);
		    } catch (MalformedURLException e) {
		    }
		    
		    if (url != null) {
			image = StyledViewFactoryUtil.fetchImage(url);
		    }
		    
		    if (image == null) {
			image = Icon.get("image"); 
		    }
		    
		    if (image != null) {
			if (sb.length() > 0) {
			    parts[k++] = new TextLabelVP
				(withoutBoxStyle, sb.toString(), elemView, role); 
			    sb = new StringBuilder();
			}
			
			parts[k++] = new ImageLabelVP(withoutBoxStyle, image,
						      elemView, role);
		    }
		}
		
		break;
		
	    default:
		switch (value.keyword) {
		case OPEN_QUOTE:
		case CLOSE_QUOTE:
		    sb.append(StyledViewFactoryUtil.nativeQuote
			      (elem, (value.keyword == Keyword.CLOSE_QUOTE), 0));
		    break;
		    
		case DISC:
		case CIRCLE:
		case SQUARE:
		    {
			Image image = null;
			
			switch (value.keyword) {
			case DISC:
			    image = Icon.get(Icon.Id.DISC, 
					     withoutBoxStyle.color, 
					     withoutBoxStyle.backgroundColor);
			    break;
			    
			case CIRCLE:
			    image = Icon.get(Icon.Id.CIRCLE,
					     withoutBoxStyle.color, 
					     withoutBoxStyle.backgroundColor);
			    break;
			    
			case SQUARE:
			    image = Icon.get(Icon.Id.SQUARE, 
					     withoutBoxStyle.color, 
					     withoutBoxStyle.backgroundColor);
			    break;
			    
			default:
			    break;
			}
			
			if (image != null) {
			    if (sb.length() > 0) {
				parts[k++] = new TextLabelVP
				    (withoutBoxStyle, sb.toString(), elemView, role); 
				sb = new StringBuilder();
			    }
			    
			    parts[k++] = new ImageLabelVP(withoutBoxStyle, image,
							  elemView, role);
			}
		    }
		    
		    break;
		    
		default:
		    break;
		}
		
		break;
	    }
	}
	
	if (sb.length() > 0) {
	    parts[k++] = new TextLabelVP
		(withoutBoxStyle, sb.toString(), elemView, role);
	}
	
	//
	
	StyledElementViewPart[] result;
	
	if (k > 0) {
	    if (k == parts.length) {
		result = parts;
	    } else {
		result = new StyledElementViewPart[k];
		System.arraycopy(parts, 0, result, 0, k);
	    }
	} else {
	    result = null;
	}
	
	return result;
    }
    
    //
    
    private final static GadgetFactory functionNameToGadgetFactory(String name) {
	// Same lookup as functionNameToGadgetFactory2, but for GadgetFactory. Both share
	// factoryNameToClass, so a name maps to the same class in either case.
	GadgetFactory factory = null;
	
	Class<?> c = findFactoryClass(name);
	if (c != null) {
	    try {
		factory = (GadgetFactory) c.newInstance();
	    } catch (Throwable ignored) {
	    }
	}
	
	return factory;
    }
    
    //
    
    private StyledElementViewPart counterContentToViewPart
	(StyleValue value, Style withoutBoxStyle, StyledElementView elemView, 
	 StyledElementViewPart.Role role) {
	// counter(name, style) becomes a flat counter with "." as its separator. counters(name,
	// separator, style) becomes a hierarchical one. The part is registered with the custom view
	// manager under the counter name.
	String counterName = value.string;
	
	boolean hierarchical;
	String separator;
	Keyword style;
	
	if (value.type == StyleValue.Type.COUNTER) {
	    hierarchical = false;
	    separator = ".";
	    style = value.list[0].keyword;
	} else {
	    hierarchical = true;
	    separator = value.list[0].string;
	    style = value.list[1].keyword;
	}
	
	CounterVP counter = new CounterVP
	    (withoutBoxStyle, counterName, hierarchical, style, 
	     separator, elemView, role);
	
	customViewManager.add(counter, counterName, elemView.getElement());
	
	return counter;
    }
    
    //
    
    private StyledElementViewPart simpleCounterContentToViewPart
	(StyleValue value, Style withoutBoxStyle, StyledElementView elemView, 
	 StyledElementViewPart.Role role) {
	// Accepts simple-counter(name) and simple-counter(name, style), as well as
	// simple-counters(name, separator) and simple-counters(name, separator, style). The name must
	// be an identifier, the separator a string, and the style a decimal, roman or alpha keyword,
	// decimal by default; otherwise null is returned. For example, simple-counters(section, "-")
	// gives a decimal counter separated by -.
	String counterName = null;
	String separator = null;
	Keyword style = Keyword.DECIMAL;
	
	StyleValue[] args = value.list;
	
	if ("simple-counter".equals(value.string)) {
	    switch (args.length) {
	    case 2:
		style = args[1].keyword;
		
		// fall through
		
	    case 1:
		separator = ".";
		if (args[0].type == StyleValue.Type.IDENTIFIER) {
		    counterName = args[0].string;
		}
		
		break;
	    }
	    
	} else {
	    switch (args.length) {
	    case 3:
		style = args[2].keyword;
		
		// fall through
		
	    case 2:
		if (args[1].type == StyleValue.Type.STRING) {
		    separator = args[1].string;		    
		}
		
		if (args[0].type == StyleValue.Type.IDENTIFIER) {
		    counterName = args[0].string;
		}
		
		break;
	    }
	}
	
	// Any other argument count leaves the name or the separator null, which also ends here with
	// null.
	if (counterName == null || separator == null) {
	    return null;
	} else {
	    switch (style) {
	    case DECIMAL:
	    case LOWER_ROMAN:
	    case UPPER_ROMAN:
	    case LOWER_ALPHA:
	    case UPPER_ALPHA:
		// OK.
		break;

	    default:
		return null;
	    }
	}

	SimpleCounterVP c = new SimpleCounterVP
	    (withoutBoxStyle, counterName, style, separator, elemView, role);
	// Registered as hierarchical or flat according to what the counter part itself reports.
	customViewManager.add(c, c.isHierarchical(), elemView.getElement());
	
	return c;
    }
    
    //
    
    private StyledElementViewPart iconContentToViewPart(StyleValue[] args,
							Style withoutBoxStyle,
							StyledElementView elemView,
							StyledElementViewPart.Role role) {
	// icon(id, foreground, background, tooltip) becomes an image label. It has a tool tip only in
	// the four-argument form, and null is returned when no image results.
	String toolTip = null;
	if (args.length == 4) {
	    toolTip = args[3].stringValue();
	}
	
	Image image = iconContentToImage(args, withoutBoxStyle);
	if (image == null) {
	    return null;
	}

	//
	
	ImageLabelVP icon = new ImageLabelVP
	    (withoutBoxStyle, image, elemView, role);
	
	if (toolTip != null) {
	    icon.setToolTip(toolTip);
	}
	
	return icon;
    }

    /**
     * Reads the arguments from the end by fall-through. Colors that are absent or do not parse
     * fall back to the style's text and background colors. Returns null when there are no
     * arguments or the id has no string value.
     */
    private Image iconContentToImage(StyleValue[] args, 
				     Style withoutBoxStyle) {
	String iconId = null;
	Color backgroundColor = null;
	Color foregroundColor = null;
	
	switch (args.length) {
	case 4:
	    // args[3] is the tool tip.
	case 3:
	    backgroundColor = args[2].colorValue();
	    // fall through
	    
	case 2:
	    foregroundColor = args[1].colorValue();
	    // fall through
	    
	case 1:
	    iconId = args[0].stringValue();
	    break;
	    
	case 0:
	    break;
	}
	
	if (iconId == null) {
	    return null;
	}
	
	if (foregroundColor == null) {
	    foregroundColor = withoutBoxStyle.color;
	}
	
	if (backgroundColor == null) {
	    backgroundColor = withoutBoxStyle.backgroundColor;
	}
	
	//
	
	return Icon.get(iconId, foregroundColor, backgroundColor);
    }
    
    //
    
    private StyledElementViewPart componentContentToViewPart(StyleValue[] params,
							     Style baseStyle,
							     StyledElementView elemView,
							     StyledElementViewPart.Role role) {
	// component(class, args...) loads a ComponentFactory by name, creates the AWT component from
	// the remaining arguments and wraps it in a box part. Failures are reported and give null.
	if (params.length < 1 || params[0].type != StyleValue.Type.STRING) {
	    reportExtensionError("missing or invalid ComponentFactory class name", null);
	    return null;
	}

	//

	String className = params[0].string;
	
	// An output argument: the factory may set the first entry to make the part stretch
	// horizontally and the second to make it stretch vertically.
	boolean[] stretchable = new boolean[] {false, false};
	
	StyleValue[] newParams = new StyleValue[params.length - 1];
	if (newParams.length > 0) {
	    System.arraycopy(params, 1, newParams, 0, newParams.length);
	}
	
	Class<?> c; 
	try {
	    c = Class.forName(className);
	} catch (Exception e) {
	    reportExtensionError("cannot load ComponentFactory class " + className, e);
	    return null;
	}
	
	ComponentFactory factory;
	try {
	    factory = (ComponentFactory) c.newInstance();
	} catch (Throwable t) {
	    reportExtensionError("cannot create an instance of " +
				 "ComponentFactory class " + className, t);
	    return null;
	}
	
	Component component;
	try {
	    component = factory.createComponent
		(elemView.getElement(), baseStyle, newParams, this, stretchable);
	} catch (Exception e) {
	    reportExtensionError("cannot invoke createComponent(Element," +
				 " Style, StyleValue[], StyledViewFactory," +
				 " boolean[]) for instance of " + className, e);
	    return null;
	}
	
	ComponentBoxVP vp = new ComponentBoxVP(baseStyle, component, 
					       elemView, role);
	vp.setXStretchable(stretchable[0]);
	vp.setYStretchable(stretchable[1]);
	
	return vp;
    }
    
    //
    
    private StyledElementViewPart gadgetContentToViewPart(GadgetFactory factory,
							  StyleValue[] params, 
							  Style baseStyle,
							  StyledElementView elemView,
							  StyledElementViewPart.Role role) {
	// The element-view counterpart of gadgetContentToTextNodeViewPart. Here the gadget also
	// receives the role and must implement StyledElementViewPart.
	String className;
	StyleValue[] newParams;
	
	if (factory != null) {
	    className = factory.getClass().getName();
	    newParams = params;
	} else {
	    // params[0] is the name of the factory class.
	    
	    if (params.length < 1 || params[0].type != StyleValue.Type.STRING) {
		reportExtensionError("missing or invalid GadgetFactory class name", null);
		return null;
	    }
	    
	    className = params[0].string;
	    
	    Class<?> c; 
	    try {
		c = Class.forName(className);
	    } catch (Exception e) {
		reportExtensionError("cannot load GadgetFactory class " + className, e);
		return null;
	    }
	    
	    try {
		factory = (GadgetFactory) c.newInstance();
	    } catch (Throwable t) {
		reportExtensionError("cannot create an instance of " +
				     "GadgetFactory class " + className, t);
		return null;
	    }
	    
	    newParams = new StyleValue[params.length - 1];
	    if (newParams.length > 0) {
		System.arraycopy(params, 1, newParams, 0, newParams.length);
	    }
	}
	
	Gadget gadget;
	try {
	    gadget = factory.createGadget
		(elemView, role, baseStyle, newParams, this);
	} catch (Exception e) {
	    reportExtensionError("cannot invoke createGadget(StyledElementView," +
				 " int, Style, StyleValue[], StyledViewFactory)" +
				 " for instance of class " + className, e);
	    return null;
	}
	
	StyledElementViewPart part;
	
	try {
	    part = (StyledElementViewPart) gadget;
	} catch (Exception e) {
	    reportExtensionError("gadget class " + gadget.getClass().getName() + 
				 " does not implement " +
				 "interface StyledElementViewPart", e);
	    return null;
	}
	
	return part;
    }
    
    //
    
    private StyledElementViewPart rowsContentToViewPart(StyleValue[] args, 
							Style withoutBoxStyle, 
							StyledElementView elemView, 
							StyledElementViewPart.Role role) {
	// rows(...) takes its leading row() functions as rows, and any values after them form a style
	// spec applied to every cell. A row that yields no cells makes the whole result null, and with
	// no row at all null is returned too.
	int nrows = 0;
	for (int i = 0; i < args.length; ++i) {
	    StyleValue v = args[i];
	    
	    if (!(v.type == StyleValue.Type.FUNCTION && "row".equals(v.string))) {
		break;
	    }
	    
	    ++nrows;
	}
	
	if (nrows == 0) {
	    return null;
	}
	
	//
	
	StyleSpec cellSpec = null;
	if (nrows < args.length) {
	    cellSpec = StyledViewFactoryUtil.valueListToStyleSpec(args, nrows);
	}
	
	//
	
	TableBodyVP tbody = new TableBodyVP(withoutBoxStyle, elemView, role);
	
	for (int i = 0; i < nrows; ++i) {
	    TableBody.Cell[] cells = contentToRow
		(args[i].list, cellSpec, withoutBoxStyle, elemView, role);
	    if (cells == null) {
		return null;
	    }
	    
	    tbody.addRow(cells);
	}
	
	return tbody;
    }
    
    /**
     * A lone row(...) becomes a one-row table body without any shared cell spec.
     */
    private StyledElementViewPart rowContentToViewPart(StyleValue[] args, 
						       Style withoutBoxStyle, 
						       StyledElementView elemView, 
						       StyledElementViewPart.Role role) {
	TableBody.Cell[] cells = contentToRow
	    (args, null, withoutBoxStyle, elemView, role);
	
	if (cells == null) {
	    return null;
	}
	
	//
	
	TableBodyVP tbody = new TableBodyVP(withoutBoxStyle, elemView, role);
	tbody.addRow(cells);
	
	return tbody;
    }
    
    /**
     * Counts the leading cell() functions and reads any trailing values as row properties. The row
     * spec is put into copy() of the table's spec, so the table spec stays unchanged for later
     * rows. Any cell that fails makes the row null.
     */
    private TableBody.Cell[] contentToRow(StyleValue[] args, 
					  StyleSpec specSoFar, 
					  Style withoutBoxStyle, 
					  StyledElementView elemView, 
					  StyledElementViewPart.Role role) {
	int ncells = 0;
	for (int i = 0; i < args.length; ++i) {
	    StyleValue v = args[i];
	    
	    if (!(v.type == StyleValue.Type.FUNCTION && "cell".equals(v.string))) {
		break;
	    }
	    
	    ++ncells;
	}
	
	if (ncells == 0) {
	    return null;
	}

	//
	
	StyleSpec cellSpec = null;
	if (ncells < args.length) {
	    cellSpec = StyledViewFactoryUtil.valueListToStyleSpec(args, ncells);
	}
	
	if (cellSpec != null) {
	    if (specSoFar == null) {
		specSoFar = cellSpec;
	    } else {
		specSoFar = specSoFar.copy();
		specSoFar.put(cellSpec);
	    }
	}
	
	//
	
	TableBody.Cell[] cells = new TableBody.Cell[ncells];
	
	for (int i = 0; i < ncells; ++i) {
	    cells[i] = contentToCell
		(args[i].list, specSoFar, withoutBoxStyle, elemView, role);
	    if (cells[i] == null) {
		return null;
	    }
	}
	
	return cells;
    }
    
    //
    
    private StyledElementViewPart cellContentToViewPart(StyleValue[] args, 
							Style withoutBoxStyle, 
							StyledElementView elemView, 
							StyledElementViewPart.Role role) {
	// A lone cell(...) is wrapped in a one-row table body.
	TableBody.Cell cell = contentToCell
	    (args, null, withoutBoxStyle, elemView, role);
    
	if (cell == null) {
	    return null;
	}
	
	// Invisible row-group.
	
	TableBodyVP tbody = new TableBodyVP(withoutBoxStyle, elemView, role);
	tbody.addRow(new TableBody.Cell[] {cell});
	
	return tbody;
    }
    
    /**
     * args[0] is the cell content and args[1..] are its properties, merged over the row and table
     * specs. The merged spec gives the cell style, computed with INLINE as the parent display, and
     * gives the spans, widths and start column through ViewParameters. Several content parts are
     * wrapped in a paragraph, while a single part takes the content style directly.
     */
    private TableBody.Cell contentToCell(StyleValue[] args, 
					 StyleSpec specSoFar, 
					 Style withoutBoxStyle, 
					 StyledElementView elemView,
					 StyledElementViewPart.Role role) {
	if (args.length < 1) {
	    return null;
	}
	
	//
	
	StyleSpec cellSpec = null;
	if (args.length > 1) {
	    cellSpec = StyledViewFactoryUtil.valueListToStyleSpec(args, 1);
	}
	
	if (cellSpec != null) {
	    if (specSoFar == null) {
		specSoFar = cellSpec;
	    } else {
		specSoFar = specSoFar.copy();
		specSoFar.put(cellSpec);
	    }
	}
	
	Element elem = elemView.getElement();
	
	ViewParameters params = new ViewParameters();
	
	// Without any spec, the cell uses the box-less base style as it is.
	Style style = withoutBoxStyle;
	if (specSoFar != null) {
	    style = specToStyle
		(specSoFar, style, Keyword.INLINE, elem, params);
	}
	
	style = shareStyle(style);
	
	StyledElementViewPart[] contentParts = contentToViewParts
	    (args[0], style, elemView, role);
	
	if (contentParts == null) {
	    return null;
	}
	
	// The cell content has no box and no background of its own.
	
	Style cellContentStyle = style.copy();
	cellContentStyle.resetBox();
	cellContentStyle.backgroundColor = null;
	cellContentStyle.backgroundImage = null;
	
	cellContentStyle = shareStyle(cellContentStyle);
	
	StyledElementViewPart cellContent;
	// For example, the content "Total: " followed by an icon gives two parts, which become one
	// paragraph; a plain string gives one TextLabelVP that is restyled in place.
	if (contentParts.length > 1) {
	    cellContent = contentToParagraph
		(contentParts, cellContentStyle, elemView, role);
	} else {
	    cellContent = contentParts[0];
	    cellContent.setStyle(cellContentStyle);
	}
	
	//
	
	TableBody.Cell cell = new TableBody.Cell();
	// The cast relies on every part built here also being a Gadget, as the division and paragraph
	// builders rely on it too.
	cell.gadget = (Gadget) cellContent;
	cell.style = style;
	
	cell.columnSpan = params.columnSpan;
	cell.rowSpan = params.rowSpan;
	
	// widthSpec1 carries the fixed or percent width, and widthSpec2 the proportional width, as
	// specToStyle stored them.
	cell.widthSpec1 = params.width;
	cell.widthSpec1IsPercent = params.widthIsPercent;
	cell.widthSpec2 = params.proportionalWidth;
	
	cell.startColumn = params.startColumn;
	
	return cell;
    }
    
    //
    
    private StyledElementViewPart divisionContentToViewPart(StyleValue[] args, 
							    Style withoutBoxStyle, 
							    StyledElementView elemView, 
							    StyledElementViewPart.Role role) {
	// division(content, properties...) adds every content part as a child of one DivisionVP, whose
	// style comes from the optional properties over the box-less base style.
	if (args.length < 1) {
	    return null;
	}
	
	StyleSpec cellSpec = null;
	if (args.length > 1) {
	    cellSpec = StyledViewFactoryUtil.valueListToStyleSpec(args, 1);
	}
	
	Style style = withoutBoxStyle;
	if (cellSpec != null) {
	    ViewParameters params = new ViewParameters();
	    style = specToStyle
		(cellSpec, withoutBoxStyle, Keyword.INLINE, elemView.getElement(), params);
	}
	
	style = shareStyle(style);
	
	StyledElementViewPart[] contentParts = contentToViewParts
	    (args[0], style, elemView, role);
	
	if (contentParts == null) {
	    return null;
	}
	
	DivisionVP division = new DivisionVP(style, elemView, role);
	for (int i = 0; i < contentParts.length; ++i) {
	    division.addChild((Gadget) contentParts[i]);
	}
	
	return division;
    }
    
    /**
     * Same argument form as division, but the parts go into a paragraph through
     * contentToParagraph.
     */
    private StyledElementViewPart paragraphContentToViewPart(StyleValue[] args, 
							     Style withoutBoxStyle, 
							     StyledElementView elemView,
							     StyledElementViewPart.Role role) {
	if (args.length < 1) {
	    return null;
	}
	
	StyleSpec cellSpec = null;
	if (args.length > 1) {
	    cellSpec = StyledViewFactoryUtil.valueListToStyleSpec(args, 1);
	}
	
	Style style = withoutBoxStyle;
	if (cellSpec != null) {
	    ViewParameters params = new ViewParameters();
	    style = specToStyle
		(cellSpec, withoutBoxStyle, Keyword.INLINE, elemView.getElement(), params);
	}
	
	style = shareStyle(style);
	
	StyledElementViewPart[] contentParts = contentToViewParts
	    (args[0], style, elemView, role);
	
	if (contentParts == null) {
	    return null;
	}
	
	return contentToParagraph(contentParts, style, elemView, role);
    }
		
    //
    
    private ParagraphVP contentToParagraph(StyledElementViewPart[] contentParts, 
					   Style style,
					   StyledElementView elemView,
					   StyledElementViewPart.Role role) {
	// Collects the parts under one ParagraphVP with the given style. A text label becomes
	// paragraph text that keeps the label's own style and text; other parts are added as they are.
	ParagraphVP paragraph = new ParagraphVP(style, elemView, role);
	
	for (int i = 0; i < contentParts.length; ++i) {
	    Gadget gadget;
	    
	    if (contentParts[i] instanceof TextLabelVP) {
		// Text labels are converted to paragraph text.
		
		TextLabelVP textLabel = (TextLabelVP) contentParts[i];
		
		gadget = new ParagraphTextVP
		    (textLabel.getStyle(), textLabel.getText(), elemView, role);
	    } else {
		gadget = (Gadget) contentParts[i];
	    }
	    
	    paragraph.addChild(gadget);
	}
	
	return paragraph;
    }
}
