/*
 * Builds styled views for the nodes of an XML document by matching each element, text, comment and
 * processing instruction against a style sheet and any intrinsic style specs. The matched
 * StyleSpec is converted into a shared Style and a ViewParameters, which together pick and
 * configure a view class. setStyleSheet clears every cache, records which attributes, children and
 * sibling positions the rules depend on, and loads @extension classes. attributeChanged and
 * treeChanged then use those tables to decide whether an edit needs a rebuild. Generated content
 * (strings, attributes, XPath results, counters, icons, images, tables, components and gadgets)
 * becomes view parts, with concatenate() and invoke() evaluated along the way; most loading
 * failures are printed to standard error instead of thrown. Scratch objects such as the reusable
 * specs, the dependency probe and the invoke argument array are reused across calls without any
 * locking.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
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
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * A %TreeViewFactory which uses a %StyleSheet to style the views of
 * elements, text nodes, comments and processing instructions.
 * <p>
 * The style sheet may be extended by means of @extension classes and
 * by custom (Java) view, component and gadget factories.
 */
public class StyledViewFactory extends TreeViewFactory
{
	/*
	 * Constants.
	 */

	/**
	 * The value is <b>XXE_FACTORY_PACKAGE_NAMES</b>.
	 * This is the name of a system property specifying a ';'-separated
	 * list of package names where custom %GadgetFactory's are
	 * <b>directly</b> searched for. For example,
	 * <pre>
	 * java -DXXE_FACTORY_PACKAGE_NAMES=com.foo;com.bar ...
	 * </pre>
	 * Package <b>com.obdelio.xmledit.form</b> is always searched.
	 */
	public final static String FACTORY_PACKAGE_NAMES_PROPERTY =
		"XXE_FACTORY_PACKAGE_NAMES";

	/*
	 * Class variables.
	 */

	private static String[] factoryPackageNames;
	/**
	 * Builds the package search list once per class load from the system property, splitting on
	 * ';'. For example, "com.foo;com.bar" gives {com.foo, com.bar, built-in form package}. The
	 * built-in package is appended only when the property does not already list it, so it is
	 * searched last unless the property places it earlier. Without the property, the list holds
	 * only the built-in package.
	 */
	static
	{
		String s = System.getProperty(FACTORY_PACKAGE_NAMES_PROPERTY);
		if(s == null)
			factoryPackageNames = new String [] {
				"com.obdelio.xmledit.form"
			};
		else
		{
			factoryPackageNames = StringUtil.split(s, ';');

			if(!StringList.contains(factoryPackageNames,
			                        "com.obdelio.xmledit.form"))
				factoryPackageNames = StringList.append(
					factoryPackageNames, "com.obdelio.xmledit.form");
		}
	}

	/**
	 * Static cache from the Java class name produced by StyledViewFactoryUtil.toJavaName to the
	 * class found for it. It is shared by every instance and emptied by addFactoryPackageName,
	 * because a newly prepended package may now resolve the same name to a different class.
	 */
	private static HashMap<String,Class<?>> factoryNameToClass =
		new HashMap<String,Class<?>>();

	// ----------------------------------------------------------------------

	public static final int MIN_FONT_SIZE = 6;
	/**
	 * specToStyle clamps every computed font-size into [MIN_FONT_SIZE, MAX_FONT_SIZE]. For
	 * example, 200% of a 48pt parent gives 96, which is stored as 72, and xx-small of a 10pt
	 * default gives 4, which is stored as 6.
	 */
	public static final int MAX_FONT_SIZE = 72;

	/**
	 * Holds the FontMap and the fonts already resolved from it. setFontMap replaces the whole
	 * cache, so fonts cached earlier are discarded.
	 */
	private FontCache fontCache;

	/*
	 * The style used as the parent style of the root element.
	 */
	private Style defaultStyle;

	/*
	 * screenResolution is the screen resolution in pixel/inch.
	 * This is typically the same value as Toolkit.getScreenResolution()
	 * but see setScreenResolution().
	 */
	private double screenResolution;

	/**
	 * Keeps per-element counter actions and the counter view parts that read them. It is reset
	 * whenever the style sheet changes and is told about the document in setDocument.
	 */
	private CustomViewManager customViewManager;

	/**
	 * Null until setStyleSheet is called with a sheet. While it is null, each overridden create
	 * and change method delegates to the TreeViewFactory behaviour.
	 */
	private StyleSheet styleSheet;

	/*
	 * While a view is being rebuilt, the same XPath evaluation context
	 * is shared by all evaluated expressions.
	 */
	private boolean useRebuildExprContext;
	/**
	 * Shared XPath context for the current rebuild. evalXPath creates it lazily only while
	 * useRebuildExprContext is true, and begin/endRebuildView both drop it, so no context outlives
	 * a single rebuild.
	 */
	private ExprContextImpl rebuildExprContext;

	/**
	 * Interning tables: shareRenderer and shareStyle return the first registered object equal to
	 * the argument, so equal renderers and styles collapse to one instance. Both are cleared in
	 * setStyleSheet because their entries were computed from the previous sheet.
	 */
	private HashMap<ComponentImageRenderer,ComponentImageRenderer> sharedRenderers;
	private HashMap<Style,Style> sharedStyles;

	/**
	 * Key stating that elements matching elementNS/elementLP depend on attributes matching
	 * attributeNS/attributeLP, where a null field means any. It serves both as the stored entries
	 * of dependOnAttribute and as the mutable probe in hasDependency. Its fields must not be
	 * changed while the object is stored as a key, or its hash would no longer match.
	 */
	private static final class AttributeDependency
	{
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

		/**
		 * Namespaces are compared by identity and local parts by String.equals, with null equal
		 * only to null. A null field is therefore a literal wildcard key, not a pattern:
		 * (null,"p",…) does not equal (ns,"p",…). The wildcard expansion is done by hasDependency,
		 * which probes each combination.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if(obj == null || !(obj instanceof AttributeDependency))
				return false;

			AttributeDependency other = (AttributeDependency)obj;
			boolean equals = this.elementNS == other.elementNS &&
				this.attributeNS == other.attributeNS &&
				((this.elementLP == null && other.elementLP == null) ||
				(this.elementLP != null && this.elementLP.equals(other.elementLP))) &&
				((this.attributeLP == null && other.attributeLP == null) ||
				(this.attributeLP != null && this.attributeLP.equals(other.attributeLP)));
			return equals;
		}

		/**
		 * XORs the identity hash of each namespace with the String hash of each local part, and a
		 * null local part adds nothing. This matches equals, since equal keys hold the same
		 * namespace objects and equal strings.
		 */
		@Override
		public int hashCode()
		{
			int code = System.identityHashCode(elementNS);
			if(elementLP == null) 
				code ^= 0;
			else
				code ^= elementLP.hashCode();
			code ^= System.identityHashCode(attributeNS);
			if(attributeLP == null) 
				code ^= 0;
			else
				code ^= attributeLP.hashCode();
			return code;
		}

		/**
		 * Debug form "{uri}local {uri}local" with "{*}" and "*" standing for null fields. For
		 * example, the xml:base entry added by setStyleSheet prints as "{*}* " followed by the XML
		 * namespace URI in braces and "base".
		 */
		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder();

			if(elementNS == null)
				buf.append("{*}");
			else
			{
				buf.append('{');
				buf.append(elementNS.uri);
				buf.append('}');
			}

			if(elementLP == null)
				buf.append('*');
			else
				buf.append(elementLP);

			buf.append(' ');

			if(attributeNS == null)
				buf.append("{*}");
			else
			{
				buf.append('{');
				buf.append(attributeNS.uri);
				buf.append('}');
			}

			if(attributeLP == null)
				buf.append('*');
			else
				buf.append(attributeLP);

			return buf.toString();
		}
	}

	/**
	 * Used as a set of AttributeDependency keys; each key maps to itself. The set is filled by
	 * setStyleSheet, analyzeDependencies and addDependency, and read by hasDependency.
	 */
	private HashMap<AttributeDependency,AttributeDependency> dependOnAttribute;

	/**
	 * Kind of sibling-position dependency. FIRST_CHILD and LAST_CHILD name one end of the parent;
	 * CHILD is the general case that reacts to any element child being added or removed.
	 */
	private enum When
	{
		FIRST_CHILD,
		LAST_CHILD,
		CHILD
	}

	/**
	 * Element names, possibly built with ANY_NAMESPACE or ANY_LOCAL_PART, whose view depends on
	 * its children. It is probed by dependOnChildren(Element) through Name.get, so the
	 * IdentityHashMap lookups rely on Name.get returning one instance per namespace and local
	 * part.
	 */
	private IdentityHashMap<Name,Name> dependOnChildren;
	/**
	 * Element names whose style depends on their position among siblings, with the kind of
	 * position. addSiblingDependency merges conflicting kinds into CHILD.
	 */
	private IdentityHashMap<Name,When> dependOnSiblings;
	/**
	 * Fast path for treeChanged: when false, no tree edit can change any styled view, so the
	 * per-child scan is skipped. It is recomputed at the end of analyzeDependencies and set by
	 * addDependencyOnChildren.
	 */
	private boolean hasStructureDependencies;

	/**
	 * Reparses the text produced by concatenate() into a StyleValue. It exists only while a style
	 * sheet is set, which is the only time callFunction is reached.
	 */
	private StyleValueParser styleValueParser;

	// Css extensions. See @extension.
	private Class<?>[] extensionClasses;
	private Object[] extensions;
	/**
	 * Cache from an invoke() method name to {Method, extension instance}, so the class search runs
	 * once per name. It is only created when at least one extension loaded.
	 */
	private HashMap<String,Object[]> extensionMethods;

	/**
	 * Intrinsic style specs queried before and after the style sheet for every node. setStyleSheet
	 * sets both to null, so they must be added again after each style sheet change.
	 */
	private StyleSpecs[] stylersBefore, stylersAfter;

	// Reusable style specs: element, before and after.
	private StyleSpec tempSpec = new StyleSpec();
	/**
	 * specs[0] is the same object as tempSpec. createElementView fills all three entries (element,
	 * before, after), while createTextView and createTextNodeView clear and refill tempSpec. A
	 * spec taken from specs[0] is therefore overwritten by the next create call and must be used
	 * before then.
	 */
	private StyleSpec[] specs = { tempSpec, new StyleSpec(), new StyleSpec() };

	/**
	 * Constructor.
	 *
	 * @param docView the view to which this view factory is applied.
	 */
	public StyledViewFactory(DocumentView docView)
	{
		// The superclass constructor stores docView, which setScreenResolution needs next to reach
		// the panel's Toolkit.
		super(docView);

		// A non-positive value makes setScreenResolution ask the panel's Toolkit for the real
		// resolution, so the panel must already exist here.
		setScreenResolution(-1);

		// This must run before the getFont call below, because getFont reads fontCache. A non-null
		// map is passed because with null setFontMap would call getFontMap on a cache that does
		// not exist yet.
		setFontMap(new FontMap());

		// Root of style inheritance: specToStyle copies it whenever no parent style is given. Its
		// font size is also the base for the absolute font-size keywords (12pt here, so large
		// gives 16 and small gives 10).
		defaultStyle = new Style();
		defaultStyle.paddingLeft = defaultStyle.paddingBottom =
			defaultStyle.paddingRight = defaultStyle.paddingTop = 5;
		defaultStyle.font = getFont("sans-serif", Font.PLAIN, 12);
		defaultStyle.backgroundColor = Color.white;
		defaultStyle.color = Color.black;

		// The manager receives this factory; it is reset on each style sheet change and given the
		// document in setDocument.
		customViewManager = new CustomViewManager(this);

		this.sharedRenderers = new HashMap<ComponentImageRenderer,ComponentImageRenderer>();
		this.sharedStyles = new HashMap<Style,Style>();

		// Dependency tables start empty. They are filled only once a style sheet is set, and until
		// then attributeChanged and treeChanged defer to the superclass.
		this.dependOnAttribute =
			new HashMap<AttributeDependency,AttributeDependency>();
		this.dependOnChildren = new IdentityHashMap<Name,Name>();
		this.dependOnSiblings = new IdentityHashMap<Name,When>();
	}

	/**
	 * Changes the style sheet to be used by this view factory.
	 *
	 * <p>If the view factory is already associated with a %Document,
	 * the view of its root element is rebuilt.
	 *
	 * @param styleSheet the style sheet to use. May be null.
	 */
	public void setStyleSheet(StyleSheet styleSheet)
	{
		StyleSheet oldStyleSheet = this.styleSheet;

		// Every table below is derived from the sheet, so all of them are cleared before the new
		// sheet is analysed. Leaving any of them in place would mix dependencies, extensions or
		// shared styles from two sheets.
		this.styleSheet = styleSheet;
		customViewManager.reset();
		useRebuildExprContext = false;
		rebuildExprContext = null;

		sharedRenderers.clear();
		sharedStyles.clear();

		dependOnAttribute.clear();

		dependOnChildren.clear();

		dependOnSiblings.clear();
		hasStructureDependencies = false;

		// The intrinsic style specs are discarded too; anything that supplies them must call
		// addIntrinsicStyleSpecs again after each setStyleSheet.
		styleValueParser = null;

		extensionClasses = null;
		extensions = null;
		extensionMethods = null;

		stylersAfter = null;
		stylersBefore = null;

		if(styleSheet != null)
		{
			// Any element always depends on xml:base.
			AttributeDependency probe = new AttributeDependency(
				null, null, Namespace.XML, "base");

			// Stored with null element fields, so the fourth probe of hasDependency finds it for
			// any element. A change to xml:base therefore always leads to a rebuild.
			dependOnAttribute.put(probe, probe);

			// analyzeDependencies reads styleSheet, so it must run after the field is assigned
			// above.
			analyzeDependencies();

			styleValueParser = new StyleValueParser();

			// initExtensions reports errors through reportError, which reads the style sheet URL,
			// so it too needs styleSheet set first.
			initExtensions();
		}

		// Without a document there is nothing to redraw. Otherwise the whole tree is rebuilt under
		// the new sheet, starting from the root element.
		if(doc != null)
			docView.rebuildView(doc.getRootElement());
	}

	@Override
	public void beginRebuildView(Node node)
	{
		// Between beginRebuildView and endRebuildView, every XPath evaluated by evalXPath shares
		// one context. Nulling it here makes the first evaluation of each rebuild build a fresh
		// one.
		useRebuildExprContext = true;
		rebuildExprContext = null;
	}

	@Override
	public void endRebuildView(Node node)
	{
		useRebuildExprContext = false;
		rebuildExprContext = null;
	}

	private void initExtensions()
	{
		StyleSheet.ExtensionInfo[] infos =
			styleSheet.getAllExtensionInfo();

		if(infos != null)
		{
			for(StyleSheet.ExtensionInfo info : infos)
			{
				Class<?> klass = null;
				try
				{
					klass = Class.forName(info.className);
				}
				catch(Throwable failed)
				{
					reportError("cannot load @extension class " +
						info.className, failed);
					break;
				}

				Constructor<?> constructor = null;
				try
				{
					constructor = klass.getConstructor(String[].class,
						StyledViewFactory.class);
				}
				catch(Exception failed)
				{
					reportError("constructor " + info.className +
						"(String[], StyleViewFactory)" + " not found",
						failed);
					break;
				}

				Object extension = null;
				try
				{
					extension = constructor.newInstance(
						info.parameters, this);
				}
				catch(Throwable failed)
				{
					reportError("cannot invoke constructor " + info.className +
						"(String[], StyleViewFactory)", failed);
					break;
				}

				// The arrays grow by exactly one slot per extension, keeping class i and instance
				// i at the same index.
				if(extensionClasses == null)
				{
					extensionClasses = new Class<?> [] { klass };
					extensions = new Object [] { extension };
				}
				else
				{
					int n = extensionClasses.length;

					Class<?>[] newExtensionClasses = new Class<?> [n + 1];
					System.arraycopy(extensionClasses, 0,
						newExtensionClasses, 0, n);
					newExtensionClasses[n] = klass;
					extensionClasses = newExtensionClasses;

					Object[] newExtensions = new Object [n + 1];
					System.arraycopy(extensions, 0, newExtensions, 0, n);
					newExtensions[n] = extension;
					extensions = newExtensions;
				}
			}

			if(extensionClasses != null)
				this.extensionMethods = new HashMap<String,Object[]>();
		}
	}

	/**
	 * Prints "style sheet '<url>': message" to standard error, followed by the detailed reason
	 * when an exception is given. It reads styleSheet.getURL(), so it is only called while a style
	 * sheet is set.
	 */
	private void reportError(String message, Throwable exception)
	{
		System.err.print("style sheet '" + styleSheet.getURL() + "': " + message);
		if(exception == null)
		{
			System.err.println();
		}
		else
		{
			System.err.println(": " +
				ThrowableUtil.detailedReason(exception));
		}
	}

	/**
	 * Returns the current style sheet.
	 *
	 * @return the current style sheet. May be null.
	 */
	public StyleSheet getStyleSheet()
	{
		return styleSheet;
	}

	/**
	 * Sets the %FontMap to be used by this view factory when
	 * rendering the view.
	 *
	 * @param fontMap the font map to be used. If null, the current
	 * font map is kept.
	 *
	 * @see #getFont
	 * @see #getFontMap
	 */
	public void setFontMap(FontMap fontMap)
	{
		// A null argument keeps the current map, but a new FontCache is still built, so previously
		// cached Font objects are dropped.
		if(fontMap == null)
			fontMap = getFontMap();

		fontCache = new FontCache(fontMap);
	}

	/**
	 * Returns the %FontMap used by this view factory.
	 *
	 * @return the font map used by this view factory.
	 *
	 * @see #getFont
	 * @see #setFontMap
	 */
	public FontMap getFontMap()
	{
		return fontCache.fontMap;
	}

	/**
	 * Returns an instance of %Font given font family, style and size.
	 *
	 * @param family the font family.
	 * @param style the font style: <b>Font.PLAIN</b>,
	 * <b>Font.BOLD</b>, <b>Font.ITALIC</b> or
	 * <b>Font.BOLD + Font.ITALIC</b>.
	 * @param size the font size in points.
	 * @return the font found in the font cache of this view factory.
	 */
	public Font getFont(String family, int style, int size)
	{
		return fontCache.getFont(family, style, size);
	}

	/**
	 * Sets the default style.
	 *
	 * @param defaultStyle the default style to set.
	 *
	 * @see #getDefaultStyle
	 */
	public void setDefaultStyle(Style defaultStyle)
	{
		this.defaultStyle = defaultStyle;
	}

	/**
	 * Returns the default style.
	 *
	 * @return the default style.
	 *
	 * @see #setDefaultStyle
	 */
	public Style getDefaultStyle()
	{
		return defaultStyle;
	}

	/**
	 * Sets screen resolution.
	 *
	 * @param screenResolution current screen resolution, in
	 * pixel/inch. If not positive, the method automatically sets the
	 * screen resolution to the resolution returned by
	 * Toolkit.getScreenResolution().
	 */
	public void setScreenResolution(double screenResolution)
	{
		// For example, -1 or 0 becomes the Toolkit value, such as 96 pixels per inch.
		// lengthToPixels and the px-to-point font-size conversion both divide by this value, so it
		// must stay positive.
		if(screenResolution <= 0)
			screenResolution = docView.getPanel().getToolkit().
				getScreenResolution();

		this.screenResolution = screenResolution;
	}

	/**
	 * Returns screen resolution.
	 *
	 * @return the current screen resolution, in pixel/inch.
 	 */
	public double getScreenResolution()
	{
		return screenResolution;
	}

	/**
	 * Rebuilds the view of the root element, if any.
	 */
	public void applyStyleDefaults()
	{
		// Does nothing until a document is set; otherwise the root view is rebuilt so that changed
		// defaults take effect.
		if(doc != null)
			docView.rebuildView(doc.getRootElement());     
	}

	/**
	 * Reused by every hasDependency call to avoid allocating a key. Its fields are overwritten
	 * before each lookup, so it must never be inserted into dependOnAttribute.
	 */
	private AttributeDependency attrDependencyProbe =
		new AttributeDependency(null, null, null, null);

	// Warning: this method is not thread-safe.
	public boolean hasDependency(Name elementName, Name attributeName)
	{
		// Probes sixteen keys, from most to least specific attribute: exact name, same local part
		// in any namespace, any local part in the same namespace, any attribute. Within each group
		// it tries the element by exact name, by local part in any namespace, by namespace with
		// any local part, and as any element. For example, the xml:base entry stored as
		// (null,null,XML,"base") is found by the fourth probe for every element.
		Namespace elementNS = elementName.namespace;
		String elementLP = elementName.localPart;
		Namespace attributeNS = attributeName.namespace;
		String attributeLP = attributeName.localPart;

		// Exact attribute name.

		attrDependencyProbe.attributeNS = attributeNS;
		attrDependencyProbe.attributeLP = attributeLP;

		attrDependencyProbe.elementNS = elementNS;
		attrDependencyProbe.elementLP = elementLP;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = null;
		attrDependencyProbe.elementLP = elementLP;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = elementNS;
		attrDependencyProbe.elementLP = null;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = null;
		attrDependencyProbe.elementLP = null;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		// Same local name in any namespace.

		attrDependencyProbe.attributeNS = null;
		attrDependencyProbe.attributeLP = attributeLP;

		attrDependencyProbe.elementNS = elementNS;
		attrDependencyProbe.elementLP = elementLP;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = null;
		attrDependencyProbe.elementLP = elementLP;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = elementNS;
		attrDependencyProbe.elementLP = null;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = null;
		attrDependencyProbe.elementLP = null;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		// Any local name in the same namespace.

		attrDependencyProbe.attributeNS = attributeNS;
		attrDependencyProbe.attributeLP = null;

		attrDependencyProbe.elementNS = elementNS;
		attrDependencyProbe.elementLP = elementLP;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = null;
		attrDependencyProbe.elementLP = elementLP;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = elementNS;
		attrDependencyProbe.elementLP = null;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = null;
		attrDependencyProbe.elementLP = null;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		// Any attribute.

		attrDependencyProbe.attributeNS = null;
		attrDependencyProbe.attributeLP = null;

		attrDependencyProbe.elementNS = elementNS;
		attrDependencyProbe.elementLP = elementLP;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = null;
		attrDependencyProbe.elementLP = elementLP;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = elementNS;
		attrDependencyProbe.elementLP = null;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		attrDependencyProbe.elementNS = null;
		attrDependencyProbe.elementLP = null;
		if(dependOnAttribute.containsKey(attrDependencyProbe))
			return true;

		// No rule's selector or property value reads this attribute on this element, so
		// attributeChanged can skip the rebuild.
		return false;
	}

	/**
	 * Registers one attribute dependency; any null argument acts as a wildcard in hasDependency.
	 * Adding the same four values twice leaves a single entry.
	 */
	public void addDependency(Namespace elementNS, String elementLP,
	                          Namespace attributeNS, String attributeLP)
	{
		AttributeDependency dependency = new AttributeDependency(
			elementNS, elementLP, attributeNS, attributeLP);
		dependOnAttribute.put(dependency, dependency);
	}

	/**
	 * Unlike AttributeDependency, which stores null for "any", Name keys need the ANY_NAMESPACE
	 * and ANY_LOCAL_PART constants. dependOnChildren(Element) probes with those constants, so with
	 * both arguments null the key becomes Name.ANY_NAME and matches every element.
	 */
	public void addDependencyOnChildren(Namespace namespace,
	                                    String localPart)
	{
		if(namespace == null)
			namespace = Namespace.ANY_NAMESPACE;
		if(localPart == null)
			localPart = Name.ANY_LOCAL_PART;

		Name name = Name.get(namespace, localPart);
		dependOnChildren.put(name, name);

		// The flag is set right away, because analyzeDependencies, which also derives it, is not
		// rerun after this call.
		hasStructureDependencies = true;
	}

	/**
	 * Walks every rule once and fills the three dependency tables. Attribute tests, :lang and
	 * structural tests come from each matcher of the selector; attribute and XPath references come
	 * from the rule's property values. Each dependency is scoped to the element named by the first
	 * test of the matcher concerned, or to any element when there is no name test.
	 */
	private void analyzeDependencies()
	{
		for(Rule rule : styleSheet.getRules())
		{
			Selector selector = rule.getSelector();

			Selector.Matcher[] matchers = selector.matchers;
			for(int iMatcher = 0, nMatcher = matchers.length;
			    iMatcher < nMatcher; ++iMatcher)
			{
				Selector.Matcher matcher = matchers[iMatcher];

				Selector.Test[] tests = matcher.tests;

				// The element scope for the attribute tests of this matcher comes from its first
				// test, so [class] after an element-name test for "p" is registered only for that
				// element name.
				AttributeDependency attributeDependent =
					getAttributeDependent(tests);

				for(Selector.Test test : tests)
				{
					switch(test.type)
					{
						case HAS_ATTRIBUTE:
						case ATTRIBUTE_EQUALS:
						case ATTRIBUTE_CONTAINS:
						case ATTRIBUTE_DASH_MATCH:
						case ATTRIBUTE_STARTS_WITH:
						case ATTRIBUTE_ENDS_WITH:
						case ATTRIBUTE_HAS_SUBSTRING:
						{
							// ANY_NAMESPACE becomes null so that the stored key acts as a
							// namespace wildcard for hasDependency.
							Namespace attributeNS = test.name.namespace;
							if(attributeNS == Namespace.ANY_NAMESPACE)
								attributeNS = null;

							addDependency(
								attributeDependent.elementNS,
								attributeDependent.elementLP,
								attributeNS, test.name.localPart);
							break;
						}
						case LANGUAGE_IS:
							// :lang() matching reads xml:lang, so a change to that attribute must
							// rebuild the element.
							addDependency(
								attributeDependent.elementNS,
								attributeDependent.elementLP,
								Namespace.XML, "lang");
							break;
						case IS_FIRST_CHILD:
						case IS_LAST_CHILD:
						case IS_FIRST_OF_TYPE:
						case IS_LAST_OF_TYPE:
							{
								// The sibling dependency can only be recorded when this matcher
								// names the element. Otherwise the fallback below records the
								// named parent as depending on its children.
								Name predName = getMatchedName(tests);
								if(predName != null)
								{
									When when;

									switch(test.type)
									{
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

									addSiblingDependency(predName, when);
								}
								else
								{
									// The next matcher may match the parent.
									if(iMatcher + 1 < nMatcher &&
									   matchers[iMatcher + 1].subject == Selector.Subject.PARENT)
									{
										// When the next matcher names the parent, that parent is
										// rebuilt on any child change, which covers the position
										// test of its unnamed children.
										Name parentName = getMatchedName(
											matchers[iMatcher+1].tests);
										if(parentName != null)
											dependOnChildren.put(parentName,
												parentName);
									}
								}

								break;
							}
						case ELEMENT_NAME_IS:
						case ELEMENT_NAMESPACE_IS:
							break;
						case IS_EMPTY:
						case CONTAINS_PI:
						case CONTAINS_ELEMENT:
							{
								// Emptiness and children-content tests depend on the element's own
								// children, so its name goes into dependOnChildren.
								Name parentName = getMatchedName(tests);
								if(parentName != null)
									dependOnChildren.put(parentName,
										parentName);
								break;
							}
						default:
							break;
					} // switch(test.type)
				} // foreach(test in tests)

				// When the next matcher tests a preceding sibling, the element named here affects
				// the match of its following siblings, so any child change in its parent is
				// treated as relevant.
				if(iMatcher + 1 < nMatcher &&
				   matchers[iMatcher + 1].subject == Selector.Subject.PREDECESSOR)
				{
					Name predName = getMatchedName(tests);
					if(predName != null)
						addSiblingDependency(predName, When.CHILD);
				}
			} // foreach(matcher in selector.matchers)

			// The property values are scoped by the subject matcher, the first entry of matchers;
			// a selector with no matcher is scoped to any element.
			StyleSpec styleSpec = rule.getStyleSpec();

			AttributeDependency attributeDependent;
			if(matchers.length > 0)
				attributeDependent = getAttributeDependent(matchers[0].tests);
			else
				attributeDependent = new AttributeDependency(null, null, null, null);

			// A functional display value such as view(...) is passed to custom code that may read
			// any attribute, so the element depends on all of its attributes.
			boolean complexDisplay = (styleSpec.display != null &&
				styleSpec.display.type == StyleValue.Type.FUNCTION);
			if(complexDisplay)
			{
				// Depends on any attribute.
				addDependency(
					attributeDependent.elementNS, attributeDependent.elementLP,
					null, null);
			}
			else
			{
				/*
				 * Make sure a property containing a reference to
				 * attribute:att (or xpath) is recalculated when
				 * attribute att changes.
				 */
				for(int i = 0; i < StyledViewFactoryUtil.STYLE_SPEC_FIELD_COUNT; ++i)
				{
					// StyledViewFactoryUtil provides the StyleSpec fields by reflection, so each
					// StyleValue property is scanned without naming it here.
					Field field = StyledViewFactoryUtil.STYLE_SPEC_FIELDS[i];

					StyleValue styleValue = null;
					try
					{
						styleValue = (StyleValue)field.get(styleSpec);
					}
					catch(IllegalAccessException failed)
					{
						// A field that cannot be read is logged and skipped, so its value adds no
						// dependency.
						styleValue = null;
						failed.printStackTrace();
					}

					if(styleValue != null)
					{
						// Example: a value containing an attribute reference to "title", on a rule
						// whose first test names element "p", registers that attribute for "p". An
						// XPath in the value registers every attribute of "p".
						addAttributeDependencies(styleValue, attributeDependent,
							dependOnAttribute);
					}
				}
			}
		}

		// Recomputed from the two structure tables, so the flag reflects both the selector
		// analysis and any earlier addDependencyOnChildren call.
		hasStructureDependencies = dependOnChildren.size() > 0 ||
			dependOnSiblings.size() > 0;
	}

	/**
	 * Returns the name only when the first test is an element-name test. Matchers that start with
	 * any other test yield null, so no sibling or children dependency is recorded for them here.
	 */
	private static final Name getMatchedName(Selector.Test[] tests)
	{
		if(tests.length > 0)
		{
			Selector.Test test = tests[0];
			if(test.type == Selector.TestType.ELEMENT_NAME_IS)
				return test.name;
		}
		return null;
	}

	/**
	 * Merges a new kind into any existing one. The same kind is kept, while two different kinds
	 * become CHILD, the most general. Example: FIRST_CHILD then LAST_CHILD for "item" stores
	 * CHILD, so any element child change in a parent holding an "item" triggers a rebuild.
	 */
	private void addSiblingDependency(Name name, When when)
	{
		When oldWhen = dependOnSiblings.get(name);

		if(when == oldWhen)
			return;
		if(oldWhen != null)
			when = When.CHILD;

		dependOnSiblings.put(name, when);
	}

	/**
	 * Derives the element scope from the first test of a matcher. An element-name test gives
	 * (namespace or null for any, local part); a namespace test gives (namespace, any local part);
	 * anything else gives a full wildcard. The attribute fields are always left null for the
	 * caller to fill in.
	 */
	private static final AttributeDependency getAttributeDependent(
		Selector.Test[] tests)
	{
		if(tests.length > 0)
		{
			Selector.Test test = tests[0];

			switch(test.type)
			{
				case ELEMENT_NAME_IS:
					{
						Namespace elementNS = test.name.namespace;
						if(elementNS == Namespace.ANY_NAMESPACE)
							elementNS = null;
						return new AttributeDependency(
							elementNS, test.name.localPart, null, null);
					}
				case ELEMENT_NAMESPACE_IS:
					return new AttributeDependency(
						test.name.namespace, null, null, null);
				default:
					break;
			}
		}

		return new AttributeDependency(null, null, null, null);
	}

	/**
	 * Recurses through a property value. An attribute reference adds a dependency on that
	 * attribute; an XPath adds a dependency on every attribute, since the expression may read any;
	 * lists, counters and functions recurse into their arguments. Other value types add nothing.
	 * Entries are scoped to the element given in attributeDependent.
	 */
	private static final void addAttributeDependencies(
		StyleValue styleValue, AttributeDependency attributeDependent,
		HashMap<AttributeDependency, AttributeDependency> dependency)
	{
		switch(styleValue.type)
		{
			case ATTRIBUTE:
				{
					Namespace attributeNS = styleValue.name.namespace;
					if(attributeNS == Namespace.ANY_NAMESPACE)
						attributeNS = null;

					AttributeDependency dep = new AttributeDependency(
						attributeDependent.elementNS,
						attributeDependent.elementLP,
						attributeNS, styleValue.name.localPart);
					dependency.put(dep, dep);
				}
				break;
			case XPATH:
				{
					AttributeDependency dep = new AttributeDependency(
						attributeDependent.elementNS,
						attributeDependent.elementLP,
						null, null);
					dependency.put(dep, dep);
				}
				break;
			case LIST:
			case COUNTER:
			case COUNTERS:
			case FUNCTION:
				{
					StyleValue[] list = styleValue.list;
					for(int i = 0; i < list.length; ++i)
						addAttributeDependencies(list[i],
							attributeDependent, dependency);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Exposed for views and extensions that register counters or counter view parts.
	 */
	public CustomViewManager getCustomViewManager()
	{
		return customViewManager;
	}

	/*
	 * Intrinsic style specs are consulted before (or, if atEnd is true,
	 * after) the style sheet.
	 */

	public void addIntrinsicStyleSpecs(StyleSpecs styleSpecs)
	{
		addIntrinsicStyleSpecs(styleSpecs, false);
	}

	/**
	 * Appends to the "before" or "after" list, preserving call order, which is the order
	 * createElementView and createTextNodeView query them in. A null list means none were added
	 * since the last setStyleSheet.
	 */
	public void addIntrinsicStyleSpecs(StyleSpecs styleSpecs, boolean atEnd)
	{
		if(atEnd)
		{
			if(stylersAfter == null)
			{
				stylersAfter = new StyleSpecs [] {
					styleSpecs
				};
			}
			else
			{
				stylersAfter = ArrayUtil.append(stylersAfter, styleSpecs);
			}
		}
		else
		{
			if(stylersBefore == null)
			{
				stylersBefore = new StyleSpecs [] {
					styleSpecs
				};
			}
			else
			{
				stylersBefore = ArrayUtil.append(stylersBefore, styleSpecs);
			}
		}
	}

	/**
	 * Returns the live array or null; callers must not modify it.
	 */
	public StyleSpecs[] getAllIntrinsicStyleSpecs(boolean after)
	{
		return after ? stylersAfter : stylersBefore;
	}

	/**
	 * Returns an equal renderer already registered, or registers and returns the argument.
	 * Equality is whatever ComponentImageRenderer.equals defines; the table is cleared on style
	 * sheet change.
	 */
	public ComponentImageRenderer shareRenderer(ComponentImageRenderer renderer)
	{
		ComponentImageRenderer shared = sharedRenderers.get(renderer);
		if(shared == null)
		{
			shared = renderer;
			sharedRenderers.put(renderer, renderer);
		}
		return shared;
	}

	/**
	 * Same interning scheme for styles, so identical computed styles share one instance. The
	 * argument must not be changed after this call, because it may now be the key of the table.
	 */
	public Style shareStyle(Style style)
	{
		Style shared = sharedStyles.get(style);
		if(shared == null)
		{
			sharedStyles.put(style, style);
			shared = style;
		}
		return shared;
	}

	/*
	 * Overridden to also associate the passed document with
	 * #customViewManager.
	 */
	@Override
	public void setDocument(Document doc)
	{
		// The document is given to both the superclass and the counter manager, which needs it to
		// track counters.
		super.setDocument(doc);

		customViewManager.setDocument(doc);
	}

	@Override
	public ViewFactory.Effect attributeChanged(
		AttributeEvent event, int dataIndex)
	{
		// Until a style sheet is set, the superclass decides.
		if(styleSheet == null) // Not yet.
			return super.attributeChanged(event, dataIndex);

		Element elementSource = event.getElementSource();

		// Null listener data means no view exists for this element, so nothing has to be redrawn.
		ElementView data =
			(ElementView)elementSource.getDocumentListenerData(dataIndex);
		if(data == null)
			return ViewFactory.Effect.SKIP;

		// Tree views are always rebuilt on an attribute change; the dependency tables only cover
		// styled views.
		if(data instanceof TreeView)
			return ViewFactory.Effect.REBUILD;

		// A styled view is rebuilt only if some rule's selector or property value reads this
		// attribute on this element, as checked by hasDependency.
		return hasDependency(elementSource.getName(), event.getName()) ?
			ViewFactory.Effect.REBUILD :
			ViewFactory.Effect.SKIP;
	}

	@Override
	public boolean treeChanged(TreeEvent event, int dataIndex)
	{
		// Returns true when the styled view of the changed element depends on the structure
		// change. Tree views and elements without a view are ignored.
		if(styleSheet == null) // Not yet.
			return super.treeChanged(event, dataIndex);

		// With no children or sibling dependencies in the sheet, no tree edit can change a style.
		if(!hasStructureDependencies)
			return false;

		Element elementSource = event.getElementSource();

		ElementView data =
			(ElementView)elementSource.getDocumentListenerData(dataIndex);
		if(data == null)
			return false;
			
		if(data instanceof TreeView)
			return false;

		// A rule reading this element's children, for example an emptiness test, makes every child
		// change relevant.
		if(dependOnChildren(elementSource))
			return true;

		Node oldChild = event.getOldChild();
		Node newChild = event.getNewChild();

		// Only the addition or removal of elements is of interest.
		if((oldChild != null && oldChild.getType() == Node.Type.ELEMENT) ||
		   (newChild != null && newChild.getType() == Node.Type.ELEMENT))
		{
			/*
			 * first is a child which may have become (or may no
			 * longer be) the first child; last is a child which may
			 * have become the last child.
			 */
			Node first, last;
			first = last = null;

			Node beforeChild = event.getBeforeChild();

			switch(event.getType())
			{
				// When appending (no beforeChild), the new child's previous sibling was the last
				// child and may have lost a last-child match. When the new child is now first,
				// beforeChild was the first child and may have lost a first-child match.
				case CHILD_ADDED:
					if(beforeChild == null)
						last = newChild.getPreviousSibling();
					else
						if(newChild == elementSource.getFirstChild())
							first = beforeChild;
					break;
				// With no beforeChild the removal was at the end, so the current last child may
				// have gained a last-child match. If beforeChild is now the first child, it may
				// have gained a first-child match.
				case CHILD_REMOVED:
					if(beforeChild == null)
						last = elementSource.getLastChild();
					else
						if(beforeChild == elementSource.getFirstChild())
							first = beforeChild;
					break;
				default:
					break;
			}

			// Only the end-position kinds are checked on the nodes identified above; a CHILD
			// dependency is handled by the scan below.
			if(first != null && dependOnSiblings(first) == When.FIRST_CHILD)
				return true;
			if(last != null && dependOnSiblings(last) == When.LAST_CHILD)
				return true;

			// Any remaining element child whose name has a CHILD dependency makes the change
			// relevant, wherever the edit happened.
			for(Node child = elementSource.getFirstChild();
			    child != null;
			    child = child.getNextSibling())
			{
				if(dependOnSiblings(child) == When.CHILD)
					return true;
			}
		}

		return false;
	}

	/**
	 * Probes four names in turn: the exact name, the same local part in any namespace, any local
	 * part in the same namespace, and Name.ANY_NAME, which is the key addDependencyOnChildren
	 * stores when both its arguments are null.
	 */
	private final boolean dependOnChildren(Element element)
	{
		Name name = element.getName();

		// Same name.

		if(dependOnChildren.containsKey(name))
			return true;

		// Same local name in any namespace.

		Name anyNamespaceName = Name.get(Namespace.ANY_NAMESPACE, name.localPart);
		if(dependOnChildren.containsKey(anyNamespaceName))
			return true;

		// Any element in the same namespace.

		Name anyLocalPartName = Name.get(name.namespace, Name.ANY_LOCAL_PART);
		if(dependOnChildren.containsKey(anyLocalPartName))
			return true;

		// Any element in any namespace.

		return dependOnChildren.containsKey(Name.ANY_NAME);
	}

	/**
	 * Returns the kind recorded for the exact name, or else for the same local part in any
	 * namespace. Non-element nodes return null. There is no any-local-part probe here, because
	 * analyzeDependencies only records names taken from element-name tests.
	 */
	private final When dependOnSiblings(Node node)
	{
		if(!(node instanceof Element))
			return null;

		Name name = ((Element)node).getName();
		When when;

		when = dependOnSiblings.get(name);
		if(when != null)
			return when;

		name = Name.get(Namespace.ANY_NAMESPACE, name.localPart);
		when = dependOnSiblings.get(name);
		return when;
	}

	// ----------------------------------------------------------------------

	/**
	 * Builds a view for a text node.
	 *
	 * @param text the text node for which a view must be built.
	 * @param parentView the view of the parent element. May be null.
	 * @return the built view or <b>null</b> if the text node is not
	 * displayed.
	 *
	 * @see #createElementView
	 */
	@Override
	public TextNodeView createTextView(Text text, ElementView parentView)
	{
		// Until a style sheet is set, the superclass builds the view.
		if(styleSheet == null) // Not yet.
			return super.createTextView(text, parentView);

		// A missing parent view means the parent is not displayed, so its text is not either.
		if(parentView == null)
			return null;

		if(parentView instanceof TreeView)
			return super.createTextView(text, parentView);

		StyledElementView svParentView = (StyledElementView)parentView;
		// A custom view draws its element itself, so its text children get no views of their own.
		if(svParentView.isCustomView())
			return null;

		Style style = svParentView.getStyle();
		Style tvStyle = style;
		// Only read-only text is matched against the style sheet. Other text reuses the parent's
		// style object directly.
		if(text.hasProperty(Constants.READ_ONLY_PROPERTY))
		{
			// Read-only text may be styled by the style sheet.
			StyleSpec styleSpec = tempSpec;
			styleSpec.clear();
			styleSheet.findStyleSpec(text, styleSpec);

			StyleValue.Keyword display = svParentView.getDisplay().
				toKeyword();
			ViewParameters viewParms = new ViewParameters();
			// The style is computed with the parent's display as the parent display and then
			// interned, so equal text styles are shared.
			tvStyle = shareStyle(specToStyle(styleSpec, style, display,
				text.getParentElement(), viewParms));
		}

		// Outside an inline group, a text view always gets BASELINE. For example, text directly
		// inside a block with vertical-align: super receives a copy of the style with BASELINE,
		// interned like any other style.
		if(!(tvStyle.verticalAlign == Style.VerticalAlign.BASELINE ||
		     parentView instanceof InlineGroupView))
		{
			Style adjustedStyle = tvStyle.copy();
			adjustedStyle.verticalAlign = Style.VerticalAlign.BASELINE;
			tvStyle = shareStyle(adjustedStyle);
		}

		TextNodeView tnView = null;

		// A parent view that implements TextNodeViewFactory can supply its own text view;
		// ParagraphTextView is the fallback when it returns null or the parent does not implement
		// it.
		if(svParentView instanceof TextNodeViewFactory)
		{
			tnView = ((TextNodeViewFactory)svParentView).
				createTextNodeView(text, tvStyle, this);
		}

		if(tnView == null)
			tnView = new ParagraphTextView(tvStyle, text);

		return tnView;
	}

	/**
	 * Builds a view for a comment node.
	 *
	 * @param comment the comment node for which a view must be built.
	 * @param parentView the view of the parent element. May be null.
	 * @return the built view or <b>null</b> if the comment is not
	 * displayed.
	 *
	 * @see #createTextView
	 * @see #createElementView
	 */
	@Override
	public TextNodeView createCommentView(Comment comment,
									ElementView parentView)
	{
		// Same delegation rules as createTextView: no sheet, no parent view, or a tree parent
		// view.
		if(styleSheet == null) // Not yet.
			return super.createCommentView(comment, parentView);

		if(parentView == null)
			return null;

		if(parentView instanceof TreeView)
			return super.createCommentView(comment, parentView);

		return createTextNodeView(comment, parentView);
	}

	/**
	 * Builds a view for a processing instruction node.
	 *
	 * @param pi the processing instruction node for which a view must be
	 * built.
	 * @param parentView the view of the parent element. May be null.
	 * @return the built view or null if the processing instruction is
	 * not displayed.
	 *
	 * @see #createTextView
	 * @see #createElementView
	 * @see #createCommentView
	 */
	@Override
	public TextNodeView createProcessingInstructionView(ProcessingInstruction pi,
									ElementView parentView)
	{
		// Same delegation rules as createCommentView.
		if(styleSheet == null) // Not yet.
			return super.createProcessingInstructionView(pi, parentView);

		if(parentView == null)
			return null;

		if(parentView instanceof TreeView)
			return super.createProcessingInstructionView(pi, parentView);

		return createTextNodeView(pi, parentView);
	}

	/**
	 * Builds a view for a comment or processing instruction node.
	 *
	 * @param node the node for which a view must be built.
	 * @param parentView the view of the parent element.
	 * @return the built view or null if the node is not displayed.
	 *
	 * @see #createParagraphTextView
	 * @see #createPseudoElementView
	 */
	private TextNodeView createTextNodeView(TextNode node,
								ElementView parentView)
	{
		// Styles a comment or processing instruction through the before intrinsics, then the
		// sheet, then the after intrinsics, all filling tempSpec. It picks a plain or
		// pseudo-element view from the computed display, or a custom view when content is
		// specified. Like createTextView, it returns null under a custom parent view.
		StyledElementView svParentView = (StyledElementView)parentView;
		if(svParentView.isCustomView())
			return null;

		Style style = svParentView.getStyle();
		StyleValue.Keyword display = svParentView.getDisplay().toKeyword();

		StyleSpec styleSpec = tempSpec;
		styleSpec.clear();

		if(node.getType() == Node.Type.COMMENT)
		{
			if(stylersBefore != null)
			{
				for(StyleSpecs stylers : stylersBefore)
					stylers.findStyleSpec((Comment)node, styleSpec);
			}

			styleSheet.findStyleSpec((Comment)node, styleSpec);

			if(stylersAfter != null)
			{
				for(StyleSpecs stylers : stylersAfter)
					stylers.findStyleSpec((Comment)node, styleSpec);
			}
		}
		else
		{
			if(stylersBefore != null)
			{
				for(StyleSpecs stylers : stylersBefore)
					stylers.findStyleSpec((ProcessingInstruction)node,
						styleSpec);
			}

			styleSheet.findStyleSpec((ProcessingInstruction)node, styleSpec);

			if(stylersAfter != null)
			{
				for(StyleSpecs stylers : stylersAfter)
					stylers.findStyleSpec((ProcessingInstruction)node,
						styleSpec);
			}
		}

		// The node's style inherits from the parent element's style, with the parent's display as
		// the inherited display.
		ViewParameters parms = new ViewParameters();
		Style nodeStyle = shareStyle(specToStyle(styleSpec, style, display,
			node.getParentElement(), parms));

		boolean inline;
		boolean block;
		// NONE hides the node. BLOCK and INLINE_BLOCK make a block with inline true only for
		// INLINE_BLOCK. Any other display, including one left unset by the spec, is treated as
		// inline.
		switch(parms.display)
		{
			case NONE:
				return null;
			case BLOCK:
			case INLINE_BLOCK:
				inline = parms.display == StyleValue.Keyword.INLINE_BLOCK;
				block = true;
				break;
			default:
				inline = true;
				block = false;
				break;
		}

		TextNodeView tnView;

		// Without generated content the node shows its own text. A block uses a pseudo-element
		// view and an inline node uses a paragraph text view; neither is initialized here.
		if(styleSpec.content == null)
		{
			if(block)
				tnView = createPseudoElementView(nodeStyle, node, inline);
			else
				tnView = createParagraphTextView(nodeStyle, node);
		}
		else
		{
			// With content, the custom view is returned even when no view part could be built, in
			// which case initView is not called on it.
			PseudoElementCustomView customView = createPseudoElementCustomView(
				nodeStyle, node, inline);
			tnView = customView;

			if(styleSpec.content != null)
			{
				TextNodeViewPart[] parts = contentToTextNodeViewParts(
					styleSpec.content, nodeStyle, customView);
				if(parts != null)
					customView.initView(parts, this);
			}
		}

		return tnView;
	}

	/**
	 * Creates but does not initialize the view.
	 */
	protected TextNodeView createPseudoElementView(Style style, TextNode node,
									boolean inline)
	{
		return new PseudoElementView(style, node, inline);
	}

	/**
	 * Creates but does not initialize the view.
	 */
	protected TextNodeView createParagraphTextView(Style style, TextNode node)
	{
		return new ParagraphTextView(style, node);
	}

	/**
	 * Creates but does not initialize the view.
	 */
	protected PseudoElementCustomView createPseudoElementCustomView(
		Style style, TextNode node, boolean inline)
	{
		return new PseudoElementCustomView(style, node, inline);
	}

	/**
	 * Builds a view for an element node.
	 *
	 * <p>This method is responsible for calling the {initView} method of
	 * the created view.
	 *
	 * @param element the element for which a view must be built.
	 * @param parentView the view of the parent element. May be null.
	 * @return the built view or null if the element is not displayed.
	 *
	 * @see #createTextView
	 */
	@Override
	public ElementView createElementView(Element element,
								ElementView parentView)
	{
		// Until a style sheet is set, the superclass builds the view.
		if(styleSheet == null) // Not yet.
			return super.createElementView(element, parentView);

		/*
		 * Remove the counter actions possibly attached to element
		 * by a previous invocation of this method.
		 */
		customViewManager.removeCounterActions(element);

		// Without a parent (the root), style stays null so specToStyle starts from the default
		// style, and the inherited display is BLOCK.
		Object customDisplaySpec = null;

		Style style = null;
		StyleValue.Keyword display = StyleValue.Keyword.BLOCK;

		Element parent = element.getParentElement();
		if(parent != null)
		{
			// A displayed parent is required; a null parent view means the parent is hidden, so
			// this element is too.
			if(parentView == null)
				return null;

			// A parent view built by the superclass, which is not a StyledElementView, keeps
			// superclass views for its children.
			if(!(parentView instanceof StyledElementView))
				return super.createElementView(element, parentView);

			if(((StyledElementView)parentView).isCustomView())
				return null;

			style = ((StyledElementView)parentView).getStyle();
			display = ((StyledElementView)parentView).getDisplay().toKeyword();
		}

		/*
		 * Find the style specs of the element and of its before and
		 * after pseudo-elements.
		 */
		StyleSpec styleSpec = null;
		StyleSpec beforeSpec = null;
		Style beforeStyle = null;
		ViewParameters beforeParms = null;
		StyleSpec afterSpec = null;
		Style afterStyle = null;
		ViewParameters afterParms = null;

		// The shared specs are cleared before the lookups, since they still hold the previous
		// element's values.
		this.specs[0].clear();
		this.specs[1].clear();
		this.specs[2].clear();

		// Each lookup returns bit flags; the code below reads 2 for the before pseudo-element and
		// 4 for the after one. OR-ing them keeps a bit set if any source matched.
		int found = 0;

		if(stylersBefore != null)
		{
			for(StyleSpecs stylers : stylersBefore)
				found |= stylers.findStyleSpec(element, this.specs);
		}

		found |= styleSheet.findStyleSpec(element, this.specs);

		if(stylersAfter != null)
		{
			for(StyleSpecs stylers : stylersAfter)
				found |= stylers.findStyleSpec(element, this.specs);
		}

		styleSpec = this.specs[0];

		ViewParameters parms = new ViewParameters();
		// The element style inherits from the parent style. parms collects the display and the
		// other view-level settings.
		Style elementStyle = shareStyle(specToStyle(styleSpec, style,
			display, element, parms));

		if((found & 2) != 0)
		{
			beforeSpec = this.specs[1];

			beforeParms = new ViewParameters();
			// The pseudo-element style inherits from the element's computed style, and the
			// element's display is its inherited display.
			Style newStyle = specToStyle(beforeSpec, elementStyle,
				parms.display, element, beforeParms);
			beforeStyle = shareStyle(newStyle);
		}

		if((found & 4) != 0)
		{
			afterSpec = this.specs[2];

			afterParms = new ViewParameters();
			Style newStyle = specToStyle(afterSpec, elementStyle,
				parms.display, element, afterParms);
			afterStyle = shareStyle(newStyle);
		}

		// Example: a root with display inline falls to the default case and becomes BLOCK, a root
		// with table-row becomes TABLE, and display none becomes TREE, so the root always gets a
		// view.
		if(parent == null)
		{
			// Restrict the display of the root element.
			switch(parms.display)
			{
				case NONE:
				case TREE:
				case TABLE_COLUMN_GROUP:
				case TABLE_COLUMN:
					parms.display = StyleValue.Keyword.TREE;
					break;
				case BLOCK:
				case LIST_ITEM:
				case CUSTOM:
					break;
				case TABLE:
				case SUBTABLE:
				case INLINE_TABLE:
				case TABLE_HEADER_GROUP:
				case TABLE_FOOTER_GROUP:
				case TABLE_ROW_GROUP:
				case TABLE_ROW:
					parms.display = StyleValue.Keyword.TABLE;
					break;
				default:
					parms.display = StyleValue.Keyword.BLOCK;
					break;
			}
		}
		else if(parentView instanceof TreeView)
		{
			// Only a table-column inside a table-column-group is styled.
			if(display != StyleValue.Keyword.TABLE_COLUMN_GROUP ||
			   parms.display != StyleValue.Keyword.TABLE_COLUMN)
				return super.createElementView(element, parentView);
		}

		StyledElementView elementView;
		ListStyle markerListStyle = null;
		Image markerImage = null;

		// Maps the final display to a view class. Each factory method only constructs the view;
		// initView is called at the end of this method.
		switch(parms.display)
		{
			case NONE:
				return null;
			case LIST_ITEM:
				if(beforeSpec == null)
				{
					/*
					 * No before pseudo-element: the marker is
					 * generated from the list style.
					 */
					markerListStyle = elementStyle.listStyle;
					if(markerListStyle == null)
						markerListStyle = ListStyle.DEFAULT_LIST_STYLE;

					// markerImage is null for numbered list styles.
					markerImage = getListBullet(markerListStyle,
						elementStyle);

					// The marker keeps the unadjusted element style.
					beforeStyle = elementStyle;
					// Only the list item's content style is widened; beforeStyle keeps the
					// original style so the marker is not indented as well.
					elementStyle = adjustMarginLeftForListMarker(
						markerListStyle, markerImage, elementStyle);
				}

				/* fall thru. */
			case BLOCK:
			case INLINE_BLOCK:
				// LIST_ITEM falls through to here, so list items get the same paragraph view as
				// blocks.
				elementView = createParagraphView(parms.collapsible, element, elementStyle);
				break;
			case TREE:
				// The inline flag comes from the parent's display, not from this element's own.
				elementView = new StyledTreeView(element, display == StyleValue.Keyword.INLINE, elementStyle);
				break;
			case TABLE:
			case INLINE_TABLE:
				elementView = createTableView(parms.collapsible, element, elementStyle);
				break;
			case SUBTABLE:
				elementView = createSubtableView(element, elementStyle);
				break;
			case TABLE_HEADER_GROUP:
			case TABLE_FOOTER_GROUP:
			case TABLE_ROW_GROUP:
				elementView = createRowGroupView(element, elementStyle);
				break;
			case TABLE_ROW:
				elementView = createRowView(element, elementStyle);
				break;
			case TABLE_COLUMN_GROUP:
				elementView = new ColumnGroupView(element, elementStyle);
				break;
			case TABLE_COLUMN:
				elementView = new ColumnView(element, elementStyle);
				break;
			case TABLE_CAPTION:
				elementView = createCaptionView(element, elementStyle);
				break;
			case TABLE_CELL:
				elementView = createCellView(element, elementStyle);
				break;
			case CUSTOM:
				// customDisplaySpec holds the arguments of the view() function. Its first argument
				// names the factory class (see createStyledElementView).
				elementView = createStyledElementView(
					element, elementStyle, parms.customDisplaySpec);
				// A custom view that cannot be created falls back on a tree view, without content.
				if(elementView == null)
					elementView = new StyledTreeView(element, display == StyleValue.Keyword.INLINE, elementStyle);
				break;
			case MARKER:
				// A marker display outside a list item is shown as inline content.
				parms.display = StyleValue.Keyword.INLINE;
				/* fall thru. */
			default:
				elementView = createInlineGroupView(element, elementStyle);
				break;
		}

		// Counter resets and increments of the element and of both pseudo-elements are all
		// attached to the element. Each call first resolves the function value and handles none,
		// inherit, and lists of name/value pairs.
		if(styleSpec.counterReset != null)
			addCounterActions(element, true, styleSpec.counterReset, parent);
		if(styleSpec.counterIncrement != null)
			addCounterActions(element, false, styleSpec.counterIncrement, parent);

		if(beforeSpec != null)
		{
			if(beforeSpec.counterReset != null)
				addCounterActions(element, true, beforeSpec.counterReset, parent);
			if(beforeSpec.counterIncrement != null)
				addCounterActions(element, false, beforeSpec.counterIncrement, parent);
		}

		if(afterSpec != null)
		{
			if(afterSpec.counterReset != null)
				addCounterActions(element, true, afterSpec.counterReset,
					parent);
			if(afterSpec.counterIncrement != null)
				addCounterActions(element, false, afterSpec.counterIncrement,
					parent);
		}

		// A tree view gets no tooltip, generated content or pseudo-elements; it is initialized
		// with the bare parameters and returned.
		if(elementView instanceof TreeView)
		{
			elementView.initView(parms, null, null, null, null, this);

			return elementView;
		}

		if(styleSpec.toolTipContent != null)
			parms.toolTip = contentToToolTip(styleSpec.toolTipContent, element);

		// Collapsed content is built in the STANDARD_VIEW role, and the element's own content
		// replaces its children in the CUSTOM_VIEW role.
		if(styleSpec.collapsedContent != null)
		{
			parms.collapsedContent = contentToViewParts(
				styleSpec.collapsedContent, elementStyle, elementView,
				StyledElementViewPart.Role.STANDARD_VIEW);
		}

		if(styleSpec.content != null)
		{
			parms.content = contentToViewParts(
				styleSpec.content, elementStyle, elementView,
				StyledElementViewPart.Role.CUSTOM_VIEW);
		}

		if(beforeSpec != null)
		{
			// A before pseudo-element is kept only if it has content and is not display: none.
			// Otherwise its parameters and style are both nulled, so initView receives null for
			// each.
			if(beforeSpec.content != null && beforeParms.display != StyleValue.Keyword.NONE)
			{
				beforeParms.content = contentToViewParts(
					beforeSpec.content, beforeStyle, elementView,
					StyledElementViewPart.Role.START_LABEL);
			}

			if(beforeParms.content == null)
			{
				beforeParms = null;
				beforeStyle = null;
			}
		}
		else if(markerListStyle != null)
		{
			// Generate the list item marker.
			beforeParms = new ViewParameters();

			toListMarkerViewParameters(markerListStyle, markerImage,
				styleSpec.listItemCounter, beforeStyle, elementView,
				beforeParms);
		}

		if(afterSpec != null)
		{
			// Same keep-or-drop rule as the before pseudo-element, in the END_LABEL role.
			if(afterSpec.content != null && afterParms.display != StyleValue.Keyword.NONE)
			{
				afterParms.content = contentToViewParts(
					afterSpec.content, afterStyle, elementView,
					StyledElementViewPart.Role.END_LABEL);
			}

			if(afterParms.content == null)
			{
				afterParms = null;
				afterStyle = null;
			}
		}

		// This method is responsible for initView. Null before or after parameters tell the view
		// there is no such pseudo-element.
		elementView.initView(parms, beforeParms, beforeStyle,
			afterParms, afterStyle, this);
		return elementView;
	}

	/**
	 * Creates the view of an element having display: table-caption.
	 */
	protected CaptionView createCaptionView(Element element, Style style)
	{
		return new CaptionView(element, style);
	}

	/**
	 * Creates the view of an element having display: table or
	 * inline-table.
	 */
	protected TableView createTableView(boolean collapsible,
		Element element, Style style)
	{
		// The collapsible property chooses the collapsible variant. These protected factory
		// methods let subclasses substitute view classes.
		if(collapsible)
			return new CollapsibleTableView(element, style);
		// else
		return new TableView(element, style);
	}

	/**
	 * Creates the view of an element having display: subtable.
	 */
	protected SubtableView createSubtableView(Element element, Style style)
	{
		return new SubtableView(element, style);
	}

	/**
	 * Creates the view of an element having display:
	 * table-header-group, table-footer-group or table-row-group.
	 */
	protected RowGroupView createRowGroupView(Element element, Style style)
	{
		return new RowGroupView(element, style);
	}

	/**
	 * Creates the view of an element having display: table-row.
	 */
	protected RowView createRowView(Element element, Style style)
	{
		return new RowView(element, style);
	}

	/**
	 * Creates the view of an element having display: table-cell.
	 */
	protected CellView createCellView(Element element, Style style)
	{
		return new CellView(element, style);
	}

	/**
	 * Creates the view of an element having display: block,
	 * inline-block or list-item.
	 */
	protected ParagraphView createParagraphView(boolean collapsible,
		Element element, Style style)
	{
		if(collapsible)
			return new CollapsibleParagraphView(element, style);
		// else
		return new ParagraphView(element, style);
	}

	/**
	 * Creates the view of an inline element.
	 */
	protected InlineGroupView createInlineGroupView(Element element, Style style)
	{
		return new InlineGroupView(element, style);
	}

	/**
	 * Handles display: view(class, args...). The first argument must be a string naming a
	 * StyledElementViewFactory class with a no-argument constructor; the other arguments are
	 * passed on to it. Every failure is reported and returns null, and createElementView then
	 * falls back to a tree view.
	 */
	private StyledElementView createStyledElementView(Element element,
		Style style, StyleValue[] params)
	{
		if(params.length < 1 || params[0].type != StyleValue.Type.STRING)
		{
			reportError("missing or invalid StyledElementViewFactory " +
				"class name", null);
			return null;
		}

		String klassOrFunctionName = params[0].string;

		Class<?> klass = null;
		try
		{
			klass = Class.forName(klassOrFunctionName);
		}
		catch(Exception failed)
		{
			reportError("cannot load StyledElementViewFactory class " +
				klassOrFunctionName, failed);
			return null;
		}

		StyledElementViewFactory factory = null;
		try
		{
			factory = (StyledElementViewFactory)klass.newInstance();
		}
		catch(Throwable failed)
		{
			reportError("cannot create an instance of " +
				"StyledElementViewFactory class " + klassOrFunctionName,
				failed);
			return null;
		}

		// Strips the class name, so view("x.Y", 1, 2) passes {1, 2}, and view("x.Y") passes an
		// empty array.
		StyleValue[] newParams = new StyleValue [params.length - 1];
		if(newParams.length > 0)
			System.arraycopy(params, 1, newParams, 0, newParams.length);

		StyledElementView elementView = null;
		try
		{
			elementView = factory.createStyledElementView(
				element, style, newParams, this);
		}
		catch(Exception failed)
		{
			reportError("cannot invoke createStyledElementView" +
				"(Element, Style, StyleValue[], StyledViewFactory)" +
				" for instance of class " + klassOrFunctionName, failed);
			return null;
		}

		return elementView;
	}

	/**
	 * Applies one counter-reset or counter-increment value to the element. none does nothing;
	 * inherit copies the parent element's actions; a list is read as name/value pairs. A trailing
	 * unpaired item is ignored: size = 2*(5/2) = 4 for five items. A pair whose name is not a
	 * string or whose value is not an integer is skipped.
	 */
	private void addCounterActions(
		Element element, boolean asReset, StyleValue styleValue,
		Element parent)
	{
		if(styleValue.type == StyleValue.Type.FUNCTION)
			styleValue = (StyleValue)callFunction(styleValue, element);

		switch(styleValue.keyword)
		{
			case NONE:
				break;
			case INHERIT:
				if(parent != null)
				{
					CounterAction[] actions = customViewManager.
						getCounterActions(parent);
					if(actions != null)
						customViewManager.putCounterActions(element, actions);
				}
				break;
			default:
				if(styleValue.type == StyleValue.Type.LIST)
				{
					// Pairs of counter name and value.
					StyleValue[] list = styleValue.list;

					int size = 2 * (list.length / 2);
					for(int j = 0; j < size; j += 2)
					{
						StyleValue nameValue = list[j];
						StyleValue valueValue = list[j + 1];

						String name = nameValue.stringValue(element);
						// Integer.MAX_VALUE is the default passed to intValue and is treated as no
						// usable integer, so that pair is skipped below.
						int value = valueValue.intValue(
							element, Integer.MAX_VALUE);

						if(name != null && value != Integer.MAX_VALUE)
						{
							// The unused slot is Integer.MIN_VALUE: a reset fills the third
							// argument, an increment the fourth.
							if(asReset)
								customViewManager.putCounterAction(
									element, name, value, Integer.MIN_VALUE);
							else
								customViewManager.putCounterAction(
									element, name, Integer.MIN_VALUE, value);
						}
					}
				}
				break;
		}
	}

	/*
	 * Returns the bullet image of a list item; null for numbered list
	 * styles.
	 */
	private static final Image getListBullet(ListStyle listStyle,
		Style style)
	{
		// Numbered types get no image, so the marker becomes text. Every bullet type prefers the
		// list-style image. Without one, NONE uses the invisible icon, which keeps the marker
		// slot, and the other bullets use an icon drawn in the element's text and background
		// colours.
		Image image = null;

		switch(listStyle.type)
		{
			case DECIMAL:
			case LOWER_ALPHA:
			case UPPER_ALPHA:
			case LOWER_ROMAN:
			case UPPER_ROMAN:
				break;
			case NONE:
				if(listStyle.image != null)
					image = listStyle.image;
				else
					image = Icon.get(Icon.Id.INVISIBLE);
				break;
			case CIRCLE:
				if(listStyle.image != null)
					image = listStyle.image;
				else
					image = Icon.get(Icon.Id.CIRCLE, style.color, style.backgroundColor);
				break;
			case SQUARE:
				if(listStyle.image != null)
					image = listStyle.image;
				else
					image = Icon.get(Icon.Id.FILLED_SQUARE, style.color, style.backgroundColor);
				break;
			default: // DISC
				if(listStyle.image != null)
					image = listStyle.image;
				else
					image = Icon.get(Icon.Id.DISC, style.color, style.backgroundColor);
				break;
		}

		return image;
	}

	/**
	 * Widens the left margin of an outside marker's list item so the marker has room. Inside
	 * markers and auto margins (-1) are left unchanged. The margin grows by 5 plus max(2ex, image
	 * width) for an image, or by 5 plus 6ex for a number. Example: a 12px-wide bullet with 2ex =
	 * 10px adds 5 + 12 = 17 pixels.
	 */
	private final Style adjustMarginLeftForListMarker(
		ListStyle markerListStyle, Image markerImage,
		Style elementStyle)
	{
		if(!markerListStyle.positionIsInside && elementStyle.marginLeft >= 0)
		{
			Style newStyle = elementStyle.copy();
			newStyle.marginLeft += 5;

			FontMetrics fontMetrics = docView.getFontMetrics(elementStyle.font);

			if(markerImage != null)
			{
				int textMargin = StyledViewFactoryUtil.lengthToPixels(
					StyleValue.Type.LENGTH_EX, 2, fontMetrics, screenResolution);
				newStyle.marginLeft += Math.max(textMargin,
					markerImage.getWidth(null));
			}
			else
			{
				int textMargin = StyledViewFactoryUtil.lengthToPixels(
					StyleValue.Type.LENGTH_EX, 6, fontMetrics, screenResolution);
				newStyle.marginLeft += textMargin;
			}

			elementStyle = shareStyle(newStyle);
		}

		return elementStyle;
	}

	/**
	 * Builds the before parameters that draw a generated list marker: an image label, counter
	 * content from list-item-counter, or a SimpleCounterVP on counter "n". Inside markers become
	 * inline content followed by ". " or " ". Outside markers use MARKER display with a trailing
	 * "." for numbers only. dot is false for images so bullets get no period.
	 */
	private final void toListMarkerViewParameters(
		ListStyle markerListStyle, Image markerImage,
		StyleValue listItemCounter, Style beforeStyle, StyledElementView elementView,
		ViewParameters beforeParms)
	{		
		// Either markerContent or markerIcon is used.
		StyledElementViewPart markerIcon = null;
		StyledElementViewPart[] markerContent = null;
		boolean dot = true;

		if(markerImage != null)
		{
			dot = false;
			markerIcon = new ImageLabelVP(beforeStyle, markerImage, elementView,
				StyledElementViewPart.Role.START_LABEL);
		}
		else
		{
			StyleValue.Keyword numberingType;
			switch(markerListStyle.type)
			{
				case DECIMAL:
					numberingType = StyleValue.Keyword.DECIMAL;
					break;
				case LOWER_ALPHA:
					numberingType = StyleValue.Keyword.LOWER_ALPHA;
					break;
				case UPPER_ALPHA:
					numberingType = StyleValue.Keyword.UPPER_ALPHA;
					break;
				case LOWER_ROMAN:
					numberingType = StyleValue.Keyword.LOWER_ROMAN;
					break;
				case UPPER_ROMAN:
					numberingType = StyleValue.Keyword.UPPER_ROMAN;
					break;
				default:
					numberingType = StyleValue.Keyword.DECIMAL;
					break;
			}

			if(listItemCounter != null)
			{
				// list-item-counter content is rewritten so that its decimal numbering follows
				// list-style-type. For example, counter(n, decimal) under lower-roman becomes
				// counter(n, lower-roman).
				StyleValue styleValue = injectListStyleType(
					listItemCounter, StyleValue.createIdentifier(numberingType));
				markerContent = contentToViewParts(styleValue, beforeStyle,
					elementView, StyledElementViewPart.Role.START_LABEL);
			}

			if(markerContent == null)
			{
				// Fallback when there is no list-item-counter or it produced no view parts. The
				// counter is registered with the manager so its number is kept up to date.
				SimpleCounterVP counterMarker = new SimpleCounterVP(beforeStyle,
					"n", numberingType, ".", elementView,
					StyledElementViewPart.Role.START_LABEL);
				customViewManager.add(counterMarker, false,
					elementView.getElement());
				markerIcon = counterMarker;
			}
		}

		if(markerListStyle.positionIsInside)
		{
			beforeParms.display = StyleValue.Keyword.INLINE;

			if(markerContent != null)
				beforeParms.content = markerContent;
			else
			{
				beforeParms.content = new StyledElementViewPart[]
					{
						markerIcon,
						new TextLabelVP(beforeStyle, (dot ? ". " : " "),
							elementView, StyledElementViewPart.Role.START_LABEL)
					};
			}
		}
		else
		{
			beforeParms.display = StyleValue.Keyword.MARKER;

			if(markerContent != null)
				beforeParms.content = markerContent;
			else if(dot)
			{
				beforeParms.content = new StyledElementViewPart[]
					{
						markerIcon,
						new TextLabelVP(beforeStyle, ".", elementView,
							StyledElementViewPart.Role.START_LABEL)
					};
			}
			else
			{
				beforeParms.content = new StyledElementViewPart[]
					{
						markerIcon
					};
			}
		}
	}

	/*
	 * Replaces the decimal numbering type of the counters found in
	 * listItemCounter by counterType.
	 */
	private static final StyleValue injectListStyleType(
		StyleValue listItemCounter, StyleValue counterType)
	{
		StyleValue[] values;
		if(listItemCounter.type != StyleValue.Type.LIST)
			values = new StyleValue [] { listItemCounter };
		else
			values = (StyleValue[])listItemCounter.list.clone();

		for(int i = 0, n = values.length; i < n; ++i)
		{
			StyleValue value = values[i];
			switch(value.type)
			{
				case COUNTER:
				case COUNTERS:
					{
						StyleValue lastValue = null;
						if(value.list != null && value.list.length > 0)
							lastValue = value.list[value.list.length - 1];

						if(lastValue != null &&
						   lastValue.keyword == StyleValue.Keyword.DECIMAL)
						{
							StyleValue newValue = value.copy();
							values[i] = newValue;
							newValue.list[newValue.list.length - 1] =
								counterType;
						}
					}
					break;
				case FUNCTION:
					if("simple-counter".equals(value.string))
					{
						if(value.list != null && value.list.length == 1)
						{
							StyleValue newValue = value.copy();
							values[i] = newValue;
							newValue.list = ArrayUtil.append(
								newValue.list, counterType);
						}
					}
					else if("simple-counters".equals(value.string))
					{
						if(value.list != null && value.list.length == 2)
						{
							StyleValue newValue = value.copy();
							values[i] = newValue;
							newValue.list = ArrayUtil.append(
								newValue.list, counterType);
						}
					}
					break;
				default:
					break;
			}
		}

		return StyleValue.createList(values);
	}

	// ----------------------------------------------------------------------

	public final Style specToStyle(StyleSpec spec, Style parentStyle,
		StyleValue.Keyword parentDisplay, Element element,
		ViewParameters parms)
	{
		// Without a parent style, the default style is both the parent and the starting copy.
		// Otherwise the copy keeps only the inherited properties before the spec is applied on
		// top.
		Style style;
		if(parentStyle == null)
		{
			parentStyle = defaultStyle;
			style = defaultStyle.copy();
		}
		else
		{
			style = parentStyle.copy();
			style.resetNonInherited();
		}

		specToStyle(spec, parentStyle, parentDisplay, element, style, parms);
		return style;
	}

	/**
	 * Applies each property set in the spec to style and parms, resolving a functional value
	 * through callFunction first. A property that is absent, or an unrecognized keyword, leaves
	 * the copied value in place. The font is resolved first because em and ex lengths later use
	 * the new font's metrics. Color is resolved before the border colours because auto copies it.
	 */
	public final void specToStyle(
		StyleSpec spec, Style parentStyle, StyleValue.Keyword parentDisplay,
		Element element, Style style, ViewParameters parms)
	{
		int fontSize;
		StyleValue styleValue;
		// The font is looked up again only if a font property was present; otherwise the inherited
		// Font object is kept as it is.
		boolean propertyFound = false;

		// font-family/font-style/font-weight/font-size

		Font font = parentStyle.font;

		String fontFamily = font.getFamily();
		int fontStyle = font.getStyle();
		fontSize = font.getSize();

		styleValue = null;

		styleValue = spec.fontFamily;
		if(styleValue != null)
		{
			propertyFound = true;

			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.type)
			{
				case STRING:
					fontFamily = styleValue.string;
					break;
				case LIST:
					fontFamily = listToFontFamily(styleValue);
					break;
				case IDENTIFIER:
					// A generic-family keyword such as sans-serif is stored under its identifier
					// text; normal means the default style's family.
					switch(styleValue.keyword)
					{
						case INHERIT:
							break;
						case NORMAL:
							fontFamily = defaultStyle.font.getFamily();
							break;
						default:
							fontFamily = styleValue.string;
							break;
					}
					break;
				default:
					break;
			}
		}

		styleValue = spec.fontStyle;
		if(styleValue != null)
		{
			propertyFound = true;

			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// Style bits are toggled individually, so normal on a BOLD|ITALIC parent yields BOLD
			// and keeps the parent's weight.
			switch(styleValue.keyword)
			{
				case NORMAL:
					fontStyle &= ~Font.ITALIC;
					break;
				case ITALIC:
					fontStyle |= Font.ITALIC;
					break;
				default:
					break;
			}
		}

		styleValue = spec.fontWeight;
		if(styleValue != null)
		{
			propertyFound = true;

			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case NORMAL:
					fontStyle &= ~Font.BOLD;
					break;
				case BOLD:
					fontStyle |= Font.BOLD;
					break;
				default:
					break;
			}
		}

		styleValue = spec.fontSize;
		if(styleValue != null)
		{
			propertyFound = true;

			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// Font sizes are in points.
			switch(styleValue.type)
			{
				// Converted to points at 72 per inch. For example, 0.5in gives 36, 1cm gives
				// rint(28.35) = 28, 10mm gives 28, 2pc gives 24, 1.5em of a 12pt parent gives 18,
				// and 150% of 12pt gives 18.
				case LENGTH_IN:
					fontSize = (int)Math.rint(styleValue.number * 72.0);
					break;
				case LENGTH_CM:
					fontSize = (int)Math.rint(styleValue.number / 2.54 * 72.0);
					break;
				case LENGTH_MM:
					fontSize = (int)Math.rint(styleValue.number / 25.4 * 72.0);
					break;
				case LENGTH_PT:
					fontSize = (int)Math.rint(styleValue.number);
					break;
				case LENGTH_PC:
					fontSize = (int)Math.rint(styleValue.number * 12.0);
					break;
				case LENGTH_EM:
					fontSize = (int)Math.rint(styleValue.number * fontSize);
					break;
				case LENGTH_EX:
					{
						FontMetrics metrics = docView.getFontMetrics(font);

						// 1ex is taken to be half the ascent of the parent font.
						fontSize = (int)Math.rint(styleValue.number *
							metrics.getAscent() / 2.0 / screenResolution * 72.0);
					}
					break;
				case LENGTH_PX:
				case NUMBER:
					// Pixels and bare numbers are pixels converted through the screen resolution:
					// 16px at 96 dpi gives 12pt.
					fontSize = (int)Math.rint(styleValue.number / screenResolution * 72.0);
					break;
				case PERCENTAGE:
					fontSize = (int)Math.rint(fontSize * styleValue.number / 100.0);
					break;
				default:
					switch(styleValue.keyword)
					{
						case XX_LARGE:
							// Absolute keywords are offsets from the default font size, not from
							// the parent. With 12pt, xx-large gives 24 and xx-small gives 6;
							// larger and smaller add or subtract 2 from the current size.
							fontSize = defaultStyle.font.getSize() + 12;
							break;
						case X_LARGE:
							fontSize = defaultStyle.font.getSize() + 8;
							break;
						case LARGE:
							fontSize = defaultStyle.font.getSize() + 4;
							break;
						case MEDIUM:
							fontSize = defaultStyle.font.getSize();
							break;
						case SMALL:
							fontSize = defaultStyle.font.getSize() - 2;
							break;
						case X_SMALL:
							fontSize = defaultStyle.font.getSize() - 4;
							break;
						case XX_SMALL:
							fontSize = defaultStyle.font.getSize() - 6;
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

			if(fontSize < MIN_FONT_SIZE)
				fontSize = MIN_FONT_SIZE;
			else if(fontSize > MAX_FONT_SIZE)
				fontSize = MAX_FONT_SIZE;
		}

		if(propertyFound)
			style.font = getFont(fontFamily, fontStyle, fontSize);

		// From here on every length is converted with the metrics of this element's font, so 1em
		// of margin follows its own font size.
		FontMetrics fontMetrics = docView.getFontMetrics(style.font);

		// margin-top/-right/-bottom/-left
		styleValue = spec.marginTop;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// auto is stored as the sentinel -1, inherit copies the parent's computed margin, and
			// negative lengths are ignored, leaving the current value. Example: margin-top 1em
			// with a 15-pixel font metric becomes whatever lengthToPixels returns for one em.
			switch(styleValue.keyword)
			{
				case INHERIT:
					style.marginTop = parentStyle.marginTop;
					break;
				case AUTO:
					style.marginTop = -1;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						style.marginTop = value;
					}
				}
					break;
			}
		}

		styleValue = spec.marginRight;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// Same rules as margin-top.
			switch(styleValue.keyword)
			{
				case INHERIT:
					style.marginRight = parentStyle.marginRight;
					break;
				case AUTO:
					style.marginRight = -1;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						style.marginRight = value;
					}
				}
					break;
			}
		}

		styleValue = spec.marginBottom;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// Same rules as margin-top.
			switch(styleValue.keyword)
			{
				case INHERIT:
					style.marginBottom = parentStyle.marginBottom;
					break;
				case AUTO:
					style.marginBottom = -1;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						style.marginBottom = value;
					}
				}
					break;
			}
		}

		styleValue = spec.marginLeft;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// Same rules as margin-top; adjustMarginLeftForListMarker later treats the -1 of auto
			// as "do not widen".
			switch(styleValue.keyword)
			{
				case INHERIT:
					style.marginLeft = parentStyle.marginLeft;
					break;
				case AUTO:
					style.marginLeft = -1;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						style.marginLeft = value;
					}
				}
					break;
			}
		}

		// padding-top/-right/-bottom/-left
		styleValue = spec.paddingTop;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// Padding has no auto; inherit copies the parent and negative lengths are ignored.
			switch(styleValue.keyword)
			{
				case INHERIT:
					style.paddingTop = parentStyle.paddingTop;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						style.paddingTop = value;
					}
				}
					break;
			}
		}

		styleValue = spec.paddingRight;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case INHERIT:
					style.paddingRight = parentStyle.paddingRight;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						style.paddingRight = value;
					}
				}
					break;
			}
		}

		styleValue = spec.paddingBottom;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case INHERIT:
					style.paddingBottom = parentStyle.paddingBottom;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						style.paddingBottom = value;
					}
				}
					break;
			}
		}

		styleValue = spec.paddingLeft;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case INHERIT:
					style.paddingLeft = parentStyle.paddingLeft;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						style.paddingLeft = value;
					}
				}
					break;
			}
		}

		// A side without a border-style value counts as NONE, not inherited.
		Style.BorderStyle borderStyleTop = getBorderStyle(spec.borderTopStyle, element, parentStyle);
		Style.BorderStyle borderStyleRight = getBorderStyle(spec.borderRightStyle, element, parentStyle);
		Style.BorderStyle borderStyleBottom = getBorderStyle(spec.borderBottomStyle, element, parentStyle);
		Style.BorderStyle borderStyleLeft = getBorderStyle(spec.borderLeftStyle, element, parentStyle);

		// A single border style is used for all sides.
		style.borderStyle = maxBorderStyle(borderStyleTop, borderStyleRight,
			borderStyleBottom, borderStyleLeft);

		int borderWidthTop = getBorderWidth(spec.borderTopWidth, element, parentStyle, fontMetrics);
		int borderWidthRight = getBorderWidth(spec.borderRightWidth, element, parentStyle, fontMetrics);
		int borderWidthBottom = getBorderWidth(spec.borderBottomWidth, element, parentStyle, fontMetrics);
		int borderWidthLeft = getBorderWidth(spec.borderLeftWidth, element, parentStyle, fontMetrics);

		// A single border width is used for all sides.
		style.borderWidth = maxBorderWidth(borderWidthTop, borderWidthRight, 
			borderWidthBottom, borderWidthLeft);

		// color
		styleValue = spec.color;
		// normal restores the default colour; other identifiers go through colorValue, and an
		// unknown name leaves the inherited colour.
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.type)
			{
				case COLOR:
					style.color = styleValue.color;
					break;
				case IDENTIFIER:
					switch(styleValue.keyword)
					{
						case NORMAL:
							style.color = defaultStyle.color;
							break;
						default:
						{
							Color color = styleValue.colorValue();
							if(color != null)
								style.color = color;
						}
					}
					break;
				default:
					break;
			}
		}

		// border-top-color
		if(borderStyleTop != Style.BorderStyle.NONE && borderWidthTop > 0)
		{
			styleValue = spec.borderTopColor;
			if(styleValue != null)
			{
				if(styleValue.type == StyleValue.Type.FUNCTION)
					styleValue = (StyleValue)callFunction(styleValue, element);

				switch(styleValue.type)
				{
					case COLOR:
						style.borderTopColor = styleValue.color;
						break;
					case IDENTIFIER:
						switch(styleValue.keyword)
						{
							case INHERIT:
								style.borderTopColor = parentStyle.borderTopColor;
								break;
							case AUTO:
								style.borderTopColor = style.color;
								break;
							case TRANSPARENT:
								style.borderTopColor = null;
								break;
							default:
							{
								Color color = styleValue.colorValue();
								if(color != null)
									style.borderTopColor = color;
							}
						}
						break;
					default:
						break;
				}
			}
		}
		else
			style.borderTopColor = null;

		// border-right-color
		if(borderStyleRight != Style.BorderStyle.NONE && borderWidthRight > 0)
		{
			styleValue = spec.borderRightColor;
			if(styleValue != null)
			{
				if(styleValue.type == StyleValue.Type.FUNCTION)
					styleValue = (StyleValue)callFunction(styleValue, element);

				switch(styleValue.type)
				{
					case COLOR:
						style.borderRightColor = styleValue.color;
						break;
					case IDENTIFIER:
						switch(styleValue.keyword)
						{
							case INHERIT:
								style.borderRightColor = parentStyle.borderRightColor;
								break;
							case AUTO:
								style.borderRightColor = style.color;
								break;
							case TRANSPARENT:
								style.borderRightColor = null;
								break;
							default:
							{
								Color color = styleValue.colorValue();
								if(color != null)
									style.borderRightColor = color;
							}
						}
						break;
					default:
						break;
				}
			}
		}
		else
			style.borderRightColor = null;

		// border-bottom-color
		if(borderStyleBottom != Style.BorderStyle.NONE && borderWidthBottom > 0)
		{
			styleValue = spec.borderBottomColor;
			if(styleValue != null)
			{
				if(styleValue.type == StyleValue.Type.FUNCTION)
					styleValue = (StyleValue)callFunction(styleValue, element);

				switch(styleValue.type)
				{
					case COLOR:
						style.borderBottomColor = styleValue.color;
						break;
					case IDENTIFIER:
						switch(styleValue.keyword)
						{
							case INHERIT:
								style.borderBottomColor = parentStyle.borderBottomColor;
								break;
							case AUTO:
								style.borderBottomColor = style.color;
								break;
							case TRANSPARENT:
								style.borderBottomColor = null;
								break;
							default:
							{
								Color color = styleValue.colorValue();
								if(color != null)
									style.borderBottomColor = color;
							}
						}
						break;
					default:
						break;
				}
			}
		}
		else
			style.borderBottomColor = null;

		// border-left-color
		if(borderStyleLeft != Style.BorderStyle.NONE && borderWidthLeft > 0)
		{
			styleValue = spec.borderLeftColor;
			if(styleValue != null)
			{
				if(styleValue.type == StyleValue.Type.FUNCTION)
					styleValue = (StyleValue)callFunction(styleValue, element);

				switch(styleValue.type)
				{
					case COLOR:
						style.borderLeftColor = styleValue.color;
						break;
					case IDENTIFIER:
						switch(styleValue.keyword)
						{
							case INHERIT:
								style.borderLeftColor = parentStyle.borderLeftColor;
								break;
							case AUTO:
								style.borderLeftColor = style.color;
								break;
							case TRANSPARENT:
								style.borderLeftColor = null;
								break;
							default:
							{
								Color color = styleValue.colorValue();
								if(color != null)
									style.borderLeftColor = color;
							}
						}
						break;
					default:
						break;
				}
			}
		}
		else
			style.borderLeftColor = null;

		// border-top-left-radius.
		styleValue = spec.borderTopLeftRadius;
		if(styleValue != null)
		{
			// A corner with no inherited radius uses 0 for inherit, which getBorderRadius turns
			// into no radius.
			short parentH = 0;
			short parentV = 0;
			if(parentStyle.borderRadius != null)
			{
				parentH = parentStyle.borderRadius.topLeftH;
				parentV = parentStyle.borderRadius.topLeftV;
			}

			int[] radius = getBorderRadius(styleValue, element, fontMetrics, parentH, parentV);
			if(radius != null)
			{
				if(style.borderRadius == null)
					style.borderRadius = new BorderRadius();
				style.borderRadius.initTopLeft(radius[0], radius[1]);
			}
		}

		// border-top-right-radius.
		styleValue = spec.borderTopRightRadius;
		if(styleValue != null)
		{
			short parentH = 0;
			short parentV = 0;
			if(parentStyle.borderRadius != null)
			{
				parentH = parentStyle.borderRadius.topRightH;
				parentV = parentStyle.borderRadius.topRightV;
			}

			int[] radius = getBorderRadius(styleValue, element, fontMetrics, parentH, parentV);
			if(radius != null)
			{
				if(style.borderRadius == null)
					style.borderRadius = new BorderRadius();
				style.borderRadius.initTopRight(radius[0], radius[1]);
			}
		}

		// border-bottom-right-radius.
		styleValue = spec.borderBottomRightRadius;
		if(styleValue != null)
		{
			short parentH = 0;
			short parentV = 0;
			if(parentStyle.borderRadius != null)
			{
				parentH = parentStyle.borderRadius.bottomRightH;
				parentV = parentStyle.borderRadius.bottomRightV;
			}

			int[] radius = getBorderRadius(styleValue, element, fontMetrics, parentH, parentV);
			if(radius != null)
			{
				if(style.borderRadius == null)
					style.borderRadius = new BorderRadius();
				style.borderRadius.initBottomRight(radius[0], radius[1]);
			}
		}

		// border-bottom-left-radius.
		styleValue = spec.borderBottomLeftRadius;
		if(styleValue != null)
		{
			short parentH = 0;
			short parentV = 0;
			if(parentStyle.borderRadius != null)
			{
				parentH = parentStyle.borderRadius.bottomLeftH;
				parentV = parentStyle.borderRadius.bottomLeftV;
			}

			int[] radius = getBorderRadius(styleValue, element, fontMetrics, parentH, parentV);
			if(radius != null)
			{
				if(style.borderRadius == null)
					style.borderRadius = new BorderRadius();
				style.borderRadius.initBottomLeft(radius[0], radius[1]);
			}
		}

		// A BorderRadius with no rounded corner is dropped, so a null borderRadius always means
		// square corners.
		if(style.borderRadius != null && !style.borderRadius.hasRoundCorners())
			style.borderRadius = null;

		// text-align
		styleValue = spec.textAlign;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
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

		// text-indent
		styleValue = spec.textIndent;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// May be negative.
			if(styleValue.isLength())
			{
				int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
					styleValue.number, fontMetrics, screenResolution);
				style.textIndent = value;
			}
		}

		// vertical-align
		styleValue = spec.verticalAlign;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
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

		// line-height, stored as a multiple of the font height.
		styleValue = spec.lineHeight;
		// Stored as a multiple of the font height. 24px with a 16-pixel font height gives 1.5, the
		// number 1.2 stays 1.2, 150% gives 1.5, and normal gives 1.0. Zero and negative values are
		// ignored.
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.type)
			{
				case LENGTH_IN:
				case LENGTH_CM:
				case LENGTH_MM:
				case LENGTH_PT:
				case LENGTH_PC:
				case LENGTH_EM:
				case LENGTH_EX:
				case LENGTH_PX:
					if(styleValue.number > 0.0)
					{
						double value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);

						value /= fontMetrics.getHeight();
						style.lineHeight = value;
					}
					break;
				case NUMBER:
					if(styleValue.number > 0.0)
						style.lineHeight = styleValue.number;
					break;
				case PERCENTAGE:
					if(styleValue.number > 0.0)
						style.lineHeight = styleValue.number / 100.0D;
					break;
				default:
					if(styleValue.keyword == StyleValue.Keyword.NORMAL)
						style.lineHeight = 1.0;
					break;
			}
		}

		// white-space
		styleValue = spec.whiteSpace;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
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

		// list-style-type/-position/-image
		if(spec.listStyleType != null || spec.listStylePosition != null ||
		   spec.listStyleImage != null)
		{
			ListStyle newListStyle = null;
			ListStyle defListStyle = parentStyle.listStyle;
			if(defListStyle == null)
				defListStyle = ListStyle.DEFAULT_LIST_STYLE;

			ListStyle.Type type = defListStyle.type;
			boolean positionIsInside = defListStyle.positionIsInside;
			String imageSpec = defListStyle.imageSpec;
			Image image = defListStyle.image;

			styleValue = spec.listStyleType;
			if(styleValue != null)
			{
				if(styleValue.type == StyleValue.Type.FUNCTION)
					styleValue = (StyleValue)callFunction(styleValue, element);

				switch(styleValue.keyword)
				{
					case NONE:
						type = ListStyle.Type.NONE;
						break;
					case DISC:
						type = ListStyle.Type.DISC;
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

			styleValue = spec.listStylePosition;
			if(styleValue != null)
			{
				if(styleValue.type == StyleValue.Type.FUNCTION)
					styleValue = (StyleValue)callFunction(styleValue, element);

				switch(styleValue.keyword)
				{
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

			styleValue = spec.listStyleImage;
			if(styleValue != null)
			{
				// Any list-style-image value first clears the inherited image; only a resolved
				// icon or URL brings one back.
				image = null;

				if(styleValue.type == StyleValue.Type.FUNCTION)
					styleValue = (StyleValue)callFunction(styleValue, element);

				switch(styleValue.type)
				{
					case FUNCTION:
						if("icon".equals(styleValue.string))
						{
							StringBuilder buf = new StringBuilder();
							// The serialized icon() call becomes the image spec, so two identical
							// icon specs compare equal in the check below.
							toString(styleValue, element, buf);

							imageSpec = buf.toString();

							image = iconContentToImage(styleValue.list, style);
						}
						break;
					case URI:
					{
						URL url = null;
						try
						{
							url = new URL(styleValue.string);
						}
						catch(MalformedURLException failed)
						{
							url = null;
						}

						if(url != null)
						{
							imageSpec = url.toExternalForm();
							image = StyledViewFactoryUtil.fetchImage(url);
						}
					}
						break;
					default:
						break;
				}

				// Covers none, unrecognized values and failed loads; the spec is cleared so the
				// comparison below sees no image.
				if(image == null)
				{
					// list-style-image: none or image not loaded.
					imageSpec = null;
				}
			}

			if(type != defListStyle.type ||
			   !ObjectUtil.equals(imageSpec, defListStyle.imageSpec) ||
			   positionIsInside != defListStyle.positionIsInside)
			{
				newListStyle = new ListStyle(type, positionIsInside,
					imageSpec, image);
			}

			if(newListStyle != null)
				style.listStyle = newListStyle;
		}

		// display
		styleValue = spec.display;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.type)
			{
				case FUNCTION:
					// view(...) selects a custom view; its arguments are kept for
					// createStyledElementView.
					if("view".equals(styleValue.string))
					{
						parms.display = StyleValue.Keyword.CUSTOM;
						parms.customDisplaySpec = styleValue.list;
					}
					break;
				case IDENTIFIER:
					switch(styleValue.keyword)
					{
						case INHERIT:
							// inherit takes the parent's display as passed in by the caller, for
							// example the parent view's display in createElementView.
							parms.display = parentDisplay;
							break;
						case NONE:
						case BLOCK:
						case INLINE_BLOCK:
						case TREE:
						case TABLE_COLUMN_GROUP:
						case TABLE_COLUMN:
						case TABLE:
						case SUBTABLE:
						case INLINE_TABLE:
						case TABLE_HEADER_GROUP:
						case TABLE_FOOTER_GROUP:
						case TABLE_ROW_GROUP:
						case TABLE_ROW:
						case TABLE_CELL:
						case LIST_ITEM:
						case MARKER:
						case INLINE:
						case TABLE_CAPTION:
							parms.display = styleValue.keyword;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}

		// Inline elements inherit text-decoration and background.
		boolean inlineDisplay = parms.display == StyleValue.Keyword.INLINE;

		// text-decoration
		styleValue = spec.textDecoration;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case INHERIT:
					style.textDecoration = parentStyle.textDecoration;
					break;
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
				default:
					break;
			}
		}
		else if(inlineDisplay)
			style.textDecoration = parentStyle.textDecoration;

		// background-image along with background-repeat and background-position.
		if(spec.backgroundImage != null)
		{
			// A background-image value that resolves to no image yields null here.
			style.backgroundImage = getBackgroundImage(spec, element,
				fontMetrics, style, parentStyle);
		}
		else if(inlineDisplay)
		{
			style.backgroundImage = parentStyle.backgroundImage;
		}

		// background-color
		styleValue = spec.backgroundColor;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.type)
			{
				case COLOR:
					style.backgroundColor = styleValue.color;
					break;
				case IDENTIFIER:
					switch(styleValue.keyword)
					{
						case INHERIT:
							style.backgroundColor = parentStyle.backgroundColor;
							break;
						case NORMAL:
							style.backgroundColor = defaultStyle.backgroundColor;
							break;
						case TRANSPARENT:
							style.backgroundColor = null;
							break;
						default:
						{
							Color color = styleValue.colorValue();
							if(color != null)
								style.backgroundColor = color;
						}
					}
					break;
				default:
					break;
			}

			// An inline element that sets its own background colour but no image drops the image
			// copied from its parent above.
			if(inlineDisplay && spec.backgroundImage == null)
				style.backgroundImage = null;
		}
		else if(inlineDisplay)
		{
			style.backgroundColor = parentStyle.backgroundColor;
		}

		// marker-offset
		styleValue = spec.markerOffset;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// auto gives 5 pixels and fill gives Integer.MAX_VALUE; negative lengths are ignored.
			switch(styleValue.keyword)
			{
				case AUTO:
					parms.markerOffset = 5;
					break;
				case FILL:
					parms.markerOffset = Integer.MAX_VALUE;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						parms.markerOffset = value;
					}
				}
					break;
			}
		}

		// width
		styleValue = spec.width;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// A width is a positive fixed length, a positive percentage, a proportional "N*"
			// value, or a pair of a fixed or percentage width with a proportional one. Each form
			// resets the other fields to -1 or false. Example: "3*" gives width -1 and
			// proportionalWidth 3, while "50%" gives width 50 with widthIsPercent true.
			switch(styleValue.type)
			{
				case IDENTIFIER:
					switch(styleValue.keyword)
					{
						case AUTO:
							parms.width = -1;
							parms.widthIsPercent = false;
							parms.proportionalWidth = -1;
							break;
						default:
							break;
					}
					break;
				case LIST:
					// A fixed or percentage width and a proportional width.
					if(styleValue.list.length == 2)
					{
						parms.width = -1;
						parms.widthIsPercent = false;
						parms.proportionalWidth = -1;

						for(int j = 0; j < 2; ++j)
						{
							StyleValue styleValue2 = styleValue.list[j];
							switch(styleValue2.type)
							{
								case PERCENTAGE:
								{
									int value = (int)Math.rint(styleValue2.number);
									if(value > 0)
									{
										parms.width = value;
										parms.widthIsPercent = true;
									}
								}
									break;

								case DIMENSION:
								{
									int value = (int)Math.rint(styleValue2.number);
									if("*".equals(styleValue2.string))
									{
										if(value >= 0)
										{
											parms.proportionalWidth = value;
										}
									}
								}
									break;

								default:
									if(styleValue2.isLength())
									{
										if(styleValue2.number > 0)
										{
											int value = StyledViewFactoryUtil.lengthToPixels(styleValue2.type,
												styleValue2.number, fontMetrics, screenResolution);
											parms.width = value;
											parms.widthIsPercent = false;
										}
									}
									break;
							}
						}

						// In a pair, "0*" combined with a positive width is dropped: (200px, 0*)
						// leaves only the 200px width.
						if(parms.proportionalWidth == 0)
							if(parms.width > 0)
								parms.proportionalWidth = -1;
					}
					break;
				case PERCENTAGE:
				{
					int value = (int)Math.rint(styleValue.number);
					if(value > 0)
					{
						parms.width = value;
						parms.widthIsPercent = true;
						parms.proportionalWidth = -1;
					}
				}
					break;
				case DIMENSION:
				{
					int value = (int)Math.rint(styleValue.number);
					if("*".equals(styleValue.string))
					{
						if(value >= 0)
						{
							parms.width = -1;
							parms.widthIsPercent = false;
							parms.proportionalWidth = value;
						}
					}
				}
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number > 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						parms.width = value;
						parms.widthIsPercent = false;
						parms.proportionalWidth = -1;
					}
				}
					break;
			}
		}

		// height
		styleValue = spec.height;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// auto is -1; only positive lengths are accepted.
			switch(styleValue.keyword)
			{
				case AUTO:
					parms.height = -1;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number > 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						parms.height = value;
					}
				}
					break;
			}
		}

		styleValue = spec.captionSide;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// Only top and bottom are stored; other keywords keep the current caption side.
			switch(styleValue.keyword)
			{
				case TOP:
				case BOTTOM:
					parms.captionSide = styleValue.keyword;
					break;
				default:
					break;
			}
		}

		styleValue = spec.borderHorizontalSpacing;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// Negative spacings are ignored.
			if(styleValue.isLength())
			{
				if(styleValue.number >= 0)
				{
					int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
						styleValue.number, fontMetrics, screenResolution);
					parms.borderHorizontalSpacing = value;
				}
			}
		}

		styleValue = spec.borderVerticalSpacing;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			if(styleValue.isLength())
			{
				if(styleValue.number >= 0)
				{
					int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
						styleValue.number, fontMetrics, screenResolution);
					parms.borderVerticalSpacing = value;
				}
			}
		}

		styleValue = spec.columnCount;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			if(styleValue.type == StyleValue.Type.NUMBER)
			{
				// The count is truncated, not rounded, so 2.7 gives 2; only positive counts are
				// kept. Row and column spans below follow the same rule.
				int value = (int)styleValue.number;
				if( value > 0)
					parms.columnCount = value;
			}
		}

		styleValue = spec.rowSpan;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			if(styleValue.type == StyleValue.Type.NUMBER)
			{
				int value = (int)styleValue.number;
				if(value > 0)
					parms.rowSpan = value;
			}
		}

		styleValue = spec.columnSpan;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);
			if(styleValue.type == StyleValue.Type.NUMBER)
			{
				int value = (int)styleValue.number;
				if(value > 0)
					parms.columnSpan = value;
			}
		}

		styleValue = spec.startColumn;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			if(styleValue.type == StyleValue.Type.NUMBER)
			{
				// Zero is a valid start column, unlike the spans.
				int value = (int)styleValue.number;
				if(value >= 0)
					parms.startColumn = value;
			}
		}

		styleValue = spec.showRowColumnLabels;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue) callFunction(styleValue, element);

			// yes and no toggle the boolean; any other keyword leaves the current value.
			// collapsible, collapsed and hide-tags below follow the same pattern.
			switch(styleValue.keyword)
			{
				case NO:
					parms.showRowColumnLabels = false;
					break;
				case YES:
					parms.showRowColumnLabels = true;
					break;
				default:
					break;
			}
		}

		styleValue = spec.collapsible;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case NO:
					parms.collapsible = false;
					break;
				case YES:
					parms.collapsible = true;
					break;
				default:
					break;
			}
		}

		// collapsed
		styleValue = spec.collapsed;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case NO:
					parms.collapsed = false;
					break;
				case YES:
					parms.collapsed = true;
					break;
				default:
					break;
			}
		}

		// not-collapsible-head
		styleValue = spec.notCollapsibleHead;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			if(styleValue.type == StyleValue.Type.NUMBER)
			{
				// Truncated like the table counts; zero is accepted.
				int value = (int)styleValue.number;
				if(value >= 0)
					parms.notCollapsibleHead = value;
			}
		}

		// not-collapsible-foot
		styleValue = spec.notCollapsibleFoot;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			if(styleValue.type == StyleValue.Type.NUMBER)
			{
				int value = (int)styleValue.number;
				if(value >= 0)
					parms.notCollapsibleFoot = value;
			}
		}

		// collapsed-content-align
		styleValue = spec.collapsedContentAlign;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			// auto resets to null, which means no explicit alignment for the collapsed content.
			switch(styleValue.keyword)
			{
				case AUTO:
					parms.collapsedContentAlign = null;
					break;
				case LEFT:
					parms.collapsedContentAlign = Style.TextAlign.LEFT;
					break;
				case CENTER:
					parms.collapsedContentAlign = Style.TextAlign.CENTER;
					break;
				case RIGHT:
					parms.collapsedContentAlign = Style.TextAlign.RIGHT;
					break;
				default:
					break;
			}
		}

		// hide-tags
		styleValue = spec.hideTags;
		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case NO:
					parms.hideTags = false;
					break;
				case YES:
					parms.hideTags = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the first usable family in the list: a generic keyword (serif, sans-serif or
	 * monospace) is taken at once; any other string or identifier is matched case-insensitively
	 * against the installed families and returns the installed spelling. Items of other types are
	 * skipped. If nothing matches, the first item's string is returned. Example: ("Arial Narrow",
	 * serif) returns the installed name if present, otherwise serif.
	 */
	private static final String listToFontFamily(StyleValue styleValue)
	{
		assert(styleValue.type == StyleValue.Type.LIST);

		String fontFamily = null;

		String[] allFontFamilies = null;
		int allFontFamilyCount = 0;

		for(StyleValue itemValue : styleValue.list)
		{
			switch(itemValue.type)
			{
				case STRING:
					break;

				case IDENTIFIER:
					switch(itemValue.keyword)
					{
						case SERIF:
						case SANS_SERIF:
						case MONOSPACE:
							fontFamily = itemValue.string;
							break;

						default:
							break;
					}
					break;

				default:
					continue;
			}

			// A generic family is always available.
			if(fontFamily != null)
				break;

			if(allFontFamilies == null)
			{
				// The installed family list is fetched lazily, only once a non-generic name has to
				// be checked.
				allFontFamilies = AWTUtil.getFontFamilies();
				allFontFamilyCount = allFontFamilies.length;
			}

			String name = itemValue.string;

			for(int i = 0; i < allFontFamilyCount; ++i)
			{
				// Font family names are not case sensitive.
				if(allFontFamilies[i].equalsIgnoreCase(name))
				{
					fontFamily = allFontFamilies[i];
					break;
				}
			}

			if(fontFamily != null)
				break;
		}

		if(fontFamily == null)
		{
			// No available family: use the first one.
			fontFamily = styleValue.list[0].string;
		}

		return fontFamily;
	}

	/**
	 * Resolves one side's border style; an absent or unrecognized value gives NONE and inherit
	 * takes the parent's single border style.
	 */
	private Style.BorderStyle getBorderStyle(StyleValue styleValue,
		Element element, Style parentStyle)
	{
		Style.BorderStyle borderStyle = Style.BorderStyle.NONE;

		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case INHERIT:
					borderStyle = parentStyle.borderStyle;
					break;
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
					borderStyle = Style.BorderStyle.INSET;
					break;
				case OUTSET:
					borderStyle = Style.BorderStyle.OUTSET;
					break;
				default:
					break;
			}
		}

		return borderStyle;
	}

	/**
	 * Picks the style with the largest enum ordinal among the four sides; on a tie the earlier
	 * side wins, which gives the same result.
	 */
	private static final Style.BorderStyle maxBorderStyle(
		Style.BorderStyle style1, Style.BorderStyle style2,
		Style.BorderStyle style3, Style.BorderStyle style4)
	{
		Style.BorderStyle maxStyle = style1;

		if(style2.ordinal() > maxStyle.ordinal())
			maxStyle = style2;
		if(style3.ordinal() > maxStyle.ordinal())
			maxStyle = style3;
		if(style4.ordinal() > maxStyle.ordinal())
			maxStyle = style4;
	
		return maxStyle;
	}

	/**
	 * Resolves one side's width in pixels: thin 1, medium 2, thick 4, inherit the parent's single
	 * width, or a non-negative length. An absent or unrecognized value gives 0, which hides that
	 * side's colour in specToStyle.
	 */
	private int getBorderWidth(StyleValue styleValue, Element element,
		Style parentStyle, FontMetrics fontMetrics)
	{
		int borderWidth = 0;

		if(styleValue != null)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.keyword)
			{
				case INHERIT:
					borderWidth = parentStyle.borderWidth;
					break;
				case MEDIUM:
					borderWidth = 2;
					break;
				case THIN:
					borderWidth = 1;
					break;
				case THICK:
					borderWidth = 4;
					break;
				default:
				if(styleValue.isLength())
				{
					if(styleValue.number >= 0)
					{
						int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
							styleValue.number, fontMetrics, screenResolution);
						borderWidth = value;
					}
				}
					break;
			}
		}

		return borderWidth;
	}

	/**
	 * Returns the largest of the four side widths, since one width is used on every side.
	 */
	private static final int maxBorderWidth(int width1, int width2,
		int width3, int width4)
	{
		int maxWidth = width1;

		if(width2 > maxWidth)
			maxWidth = width2;
		if(width3 > maxWidth)
			maxWidth = width3;
		if(width4 > maxWidth)
			maxWidth = width4;
	
		return maxWidth;
	}

	/**
	 * Returns {horizontal, vertical} radii, or null when the corner is not rounded. A two-value
	 * list needs both values non-zero, inherit needs both parent values non-zero, and a single
	 * value is used for both axes. Example: 4px with a 4-pixel conversion gives {4, 4}, and 50%
	 * gives {-50, -50}.
	 */
	private int[] getBorderRadius(StyleValue styleValue, Element element,
		FontMetrics fontMetrics, int parentH, int parentV)
	{
		// Horizontal and vertical radii; null if there is no round corner.
		int[] borderRadius = null;

		if(styleValue.type == StyleValue.Type.FUNCTION)
			styleValue = (StyleValue)callFunction(styleValue, element);

		switch(styleValue.type)
		{
			case LIST:
			{
				if(styleValue.list.length == 2)
				{
					int h = doGetBorderRadius(styleValue.list[0], element,
						fontMetrics, parentH);
					int v = doGetBorderRadius(styleValue.list[1], element,
						fontMetrics, parentV);
					if(h != 0 && v != 0)
						borderRadius = new int [] { h, v };
				}
			}
				break;

			default:
			{
				switch(styleValue.keyword)
				{
					case NONE:
						break;
					case INHERIT:
						if(parentH != 0 && parentV != 0)
							borderRadius = new int [] { parentH, parentV };
						break;
					default:
					{
						int h = doGetBorderRadius(styleValue, element, fontMetrics,
							parentH);
						if(h != 0)
							borderRadius = new int [] { h, h };
					}
						break;
				}
			}
		}

		return borderRadius;
	}

	/**
	 * Returns one radius: a percentage is stored negated (25% becomes -25) so it can be told apart
	 * from pixels, inherit returns the parent's value as is, and a positive length is converted to
	 * pixels. Anything else, including zero and negative lengths, gives 0.
	 */
	private int doGetBorderRadius(StyleValue styleValue, Element element,
		FontMetrics fontMetrics, int parentValue)
	{
		int aRadius = 0;

		if(styleValue.type == StyleValue.Type.FUNCTION)
			styleValue = (StyleValue)callFunction(styleValue, element);

		switch(styleValue.type)
		{
			case PERCENTAGE:
				// Percentages are stored as negative numbers.
				aRadius = (int)Math.rint(styleValue.number);
				if(aRadius > 0)
					aRadius = -aRadius;
				break;
			default:
				switch(styleValue.keyword)
				{
					case INHERIT:
						aRadius = parentValue;
						break;
					default:
					if(styleValue.isLength())
					{
						if(styleValue.number > 0)
						{
							int value = StyledViewFactoryUtil.lengthToPixels(styleValue.type,
								styleValue.number, fontMetrics, screenResolution);
							aRadius = value;
						}
					}
						break;
				}
				break;
		}

		return aRadius;
	}

	/**
	 * Resolves background-image into a BackgroundImage with its repeat mode and position, or null
	 * when no image is obtained. icon() is rendered directly. Any other function is evaluated
	 * first, and the result may be a URI to fetch or inherit, which reuses the parent's image but
	 * not its spec.
	 */
	private BackgroundImage getBackgroundImage(StyleSpec spec,
		Element element, FontMetrics fontMetrics,
		Style style, Style parentStyle)
	{
		Image bgrImage;
		String bgrImageSpec = null;
		StyleValue bgrImageValue = spec.backgroundImage;

		assert(bgrImageValue != null);

		bgrImage = null;

		if(bgrImageValue.type == StyleValue.Type.FUNCTION)
		{
			// The icon is rendered in this element's computed style, which specToStyle has already
			// given its colours.
			if("icon".equals(bgrImageValue.string))
			{
				bgrImage = iconContentToImage(bgrImageValue.list, style);

				StringBuilder buf = new StringBuilder();
				toString(bgrImageValue, element, buf);
				bgrImageSpec = buf.toString();
			}
			else
				bgrImageValue = (StyleValue)callFunction(bgrImageValue, element);
		}

		if(bgrImage == null)
		{
			switch(bgrImageValue.type)
			{
				case URI:
				{
					URL url = null;
					try
					{
						url = new URL(bgrImageValue.string);
					}
					catch(MalformedURLException failed)
					{
						url = null;
					}

					if(url != null)
					{
						bgrImage = StyledViewFactoryUtil.fetchImage(url);
						bgrImageSpec = url.toExternalForm();
					}
				}
					break;
				default:
					switch(bgrImageValue.keyword)
					{
						case INHERIT:
							if(parentStyle.backgroundImage != null)
								bgrImage = parentStyle.backgroundImage.image;
							break;
						default:
							break;
					}
					break;
			}
		}

		if(bgrImage == null)
			return null;

		// ----------------------------

		BackgroundImage.Repeat bgrRepeat = BackgroundImage.Repeat.XY;
		// The default is repeating on both axes; inherit copies the parent's mode only when the
		// parent had an image.
		StyleValue bgrRepeatValue = spec.backgroundRepeat;
		if(bgrRepeatValue != null)
		{
			if(bgrRepeatValue.type == StyleValue.Type.FUNCTION)
				bgrRepeatValue = (StyleValue)callFunction(bgrRepeatValue, element);

			switch(bgrRepeatValue.keyword)
			{
				case INHERIT:
					if(parentStyle.backgroundImage != null)
						bgrRepeat = parentStyle.backgroundImage.repeat;
					break;
				case REPEAT_X:
					bgrRepeat = BackgroundImage.Repeat.X;
					break;
				case REPEAT_Y:
					bgrRepeat = BackgroundImage.Repeat.Y;
					break;
				case NO_REPEAT:
					bgrRepeat = BackgroundImage.Repeat.NO;
					break;
				default:
					break;
			}
		}

		// ----------------------------

		int bgrPosH = 0;
		boolean bgrPosHIsPercent = false;
		int bgrPosV = 0;
		boolean bgrPosVIsPercent = false;
		StyleValue bgrPosValue = spec.backgroundPosition;
		if(bgrPosValue != null)
		{
			if(bgrPosValue.keyword == StyleValue.Keyword.INHERIT)
			{
				if(parentStyle.backgroundImage != null)
				{
					bgrPosH = parentStyle.backgroundImage.xPos;
					bgrPosHIsPercent = parentStyle.backgroundImage.xPercent;
					bgrPosV = parentStyle.backgroundImage.yPos;
					bgrPosVIsPercent = parentStyle.backgroundImage.yPercent;
				}
			}
			else
			{
				if(bgrPosValue.type == StyleValue.Type.LIST &&
				   bgrPosValue.list.length == 2)
				{
					StyleValue bgrPosHValue = bgrPosValue.list[0];
					if(bgrPosHValue.type == StyleValue.Type.FUNCTION)
						bgrPosHValue = (StyleValue)callFunction(bgrPosHValue, element);

					switch(bgrPosHValue.type)
					{
						case PERCENTAGE:
							bgrPosH = (int)Math.rint(bgrPosHValue.number);
							if(bgrPosH != 0)
								bgrPosHIsPercent = true;
							break;
						default:
						if(bgrPosHValue.isLength())
						{
							// Can be negative.
							bgrPosH = StyledViewFactoryUtil.lengthToPixels(bgrPosHValue.type,
								bgrPosHValue.number, fontMetrics,
								screenResolution);
						}
							break;
					}

					StyleValue bgrPosVValue = bgrPosValue.list[1];
					if(bgrPosVValue.type == StyleValue.Type.FUNCTION)
						bgrPosVValue = (StyleValue)callFunction(bgrPosVValue, element);

					switch(bgrPosVValue.type)
					{
						case PERCENTAGE:
							bgrPosV = (int)Math.rint(bgrPosVValue.number);
							if(bgrPosV != 0)
								bgrPosVIsPercent = true;
							break;
						default:
						if(bgrPosVValue.isLength())
						{
							// Can be negative.
							bgrPosV = StyledViewFactoryUtil.lengthToPixels(bgrPosVValue.type,
								bgrPosVValue.number, fontMetrics,
								screenResolution);
						}
							break;
					}
				}
			}
		}

		return new BackgroundImage(bgrImage, bgrImageSpec,
			bgrPosH, bgrPosHIsPercent, bgrPosV, bgrPosVIsPercent, bgrRepeat);
	}

	// ----------------------------------------------------------------------

	private StyleValue callFunction(StyleValue styleValue, Node node)
	{
		assert(styleValue.type == StyleValue.Type.FUNCTION);

		if("concatenate".equals(styleValue.string))
		{
			String newText = concatenate(styleValue.list, node);
			StyleValue newValue = styleValueParser.parse(newText,
				styleValue.baseURL, styleSheet);
			return newValue == null ? StyleValue.NO_VALUE : newValue;
		}
		else if("invoke".equals(styleValue.string))
		{
			StyleValue newValue = (StyleValue)invokeExtension(styleValue.list,
				node);
			return newValue == null ? StyleValue.NO_VALUE : newValue;
		}
		else
			return styleValue;
	}

	// Only used by invokeExtension(...).
	private static final Class<?>[] invokeParamTypes;
	/**
	 * Signature every invoke() extension method must have: (StyleValue[], Node,
	 * StyledViewFactory).
	 */
	static
	{
		invokeParamTypes = new Class<?> [] {
			StyleValue[].class, Node.class, StyledViewFactory.class
		};
	}

	/**
	 * A single argument array reused by every invokeExtension call; each call overwrites all three
	 * slots before invoking.
	 */
	private Object[] invokeParams = new Object [3];

	/**
	 * Implements invoke(name, args...). It finds the first extension class, in load order, with a
	 * public method of that name and the invokeParamTypes signature, caches it with its instance,
	 * and calls it with the remaining arguments, the node and this factory. Missing extensions,
	 * lookup or invocation failures, and results that are not StyleValue are reported and give
	 * null.
	 */
	private StyleValue invokeExtension(StyleValue[] list, Node node)
	{
		if(extensionClasses == null || list.length == 0)
			return null;

		String methodName = list[0].stringValue();
		if(methodName == null)
			return null;

		/*
		 * invoke(name, param*)
		 *
		 * Look up the first extension class having a public method
		 * with this name and invoke it on the corresponding extension
		 * object.
		 */

		Method method = null;
		Object obj = null;
		Class<?> klass = null;

		Object[] methodAndObject = extensionMethods.get(methodName);
		if(methodAndObject == null)
		{
			for(int i = 0; i < extensionClasses.length; ++i)
			{
				klass = extensionClasses[i];

				try
				{
					method = klass.getMethod(methodName,
						invokeParamTypes);
				}
				catch(Exception failed)
				{
					method = null;
				}

				if(method != null)
				{
					obj = extensions[i];
					break;
				}
			}

			if(method == null)
			{
				reportError("method " + methodName +
					"(StyleValue[], Node, StyledViewFactory)" +
					" not found in any extension class", null);
				return null;
			}

			// Only successful lookups are cached; a missing method is searched and reported again
			// on every call.
			extensionMethods.put(methodName, new Object [] { method, obj });
		}
		else
		{
			method = (Method)methodAndObject[0];
			obj = methodAndObject[1];
			// On a cached call the class is used only to build error messages.
			klass = obj.getClass();
		}

		Object result;

		try
		{
			// Drops the method name: invoke("f", a, b) passes {a, b}.
			StyleValue[] newList = new StyleValue [ list.length - 1 ];
			System.arraycopy(list, 1, newList, 0, newList.length);

			invokeParams[0] = newList;
			invokeParams[1] = node;
			invokeParams[2] = this;

			result = method.invoke(obj, invokeParams);
		}
		catch(Exception failed)
		{
			reportError("cannot invoke method " +
				klass.getName() + "." + methodName +
				"(StyleValue[], Node, StyledViewFactory)", failed);
			return null;
		}

		try
		{
			return (StyleValue)result;
		}
		catch(ClassCastException failed)
		{
			reportError("method " + klass.getName() + "." +
				methodName + "(StyleValue[], Node, StyledViewFactory)" +
				" does not return a StyleValue", failed);
			return null;
		}
	}

	/**
	 * Appends the text form of each argument with no separator: concatenate("a", attr(x)) with
	 * x="b" gives "ab".
	 */
	private String concatenate(StyleValue[] list, Node node)
	{
		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < list.length; ++i)
		{
			toString(list[i], node, buf);
		}

		return buf.toString();
	}

	/**
	 * Writes a value back as style-sheet text, resolving document-dependent parts. Attributes
	 * become their value on the node's element or on its parent element, XPaths become their
	 * result, and nested concatenate() and invoke() are evaluated. Numbers come from
	 * StringBuilder.append(double), so 12px is written as "12.0px". Types not listed append
	 * nothing.
	 */
	private void toString(StyleValue styleValue, Node node,
		StringBuilder buf)
	{
		switch(styleValue.type)
		{
			case STRING:
			case IDENTIFIER:
				buf.append(styleValue.string);
				break;
			case ANGLE_DEG:
				buf.append(styleValue.number);
				buf.append("deg");
				break;
			case ANGLE_GRAD:
				buf.append(styleValue.number);
				buf.append("grad");
				break;
			case ANGLE_RAD:
				buf.append(styleValue.number);
				buf.append("rad");
				break;
			case LENGTH_IN:
				buf.append(styleValue.number);
				buf.append("in");
				break;
			case LENGTH_CM:
				buf.append(styleValue.number);
				buf.append("cm");
				break;
			case LENGTH_MM:
				buf.append(styleValue.number);
				buf.append("mm");
				break;
			case LENGTH_PT:
				buf.append(styleValue.number);
				buf.append("pt");
				break;
			case LENGTH_PC:
				buf.append(styleValue.number);
				buf.append("pc");
				break;
			case LENGTH_EM:
				buf.append(styleValue.number);
				buf.append("em");
				break;
			case LENGTH_EX:
				buf.append(styleValue.number);
				buf.append("ex");
				break;
			case LENGTH_PX:
				buf.append(styleValue.number);
				buf.append("px");
				break;
			case TIME_MS:
				buf.append(styleValue.number);
				buf.append("ms");
				break;
			case TIME_S:
				buf.append(styleValue.number);
				buf.append("s");
				break;
			case FREQUENCY_HZ:
				buf.append(styleValue.number);
				buf.append("hz");
				break;
			case FREQUENCY_KHZ:
				buf.append(styleValue.number);
				buf.append("khz");
				break;
			case LIST:
			{
				StyleValue[] list = styleValue.list;
				for(int i = 0; i < list.length; ++i)
				{
					if(i > 0)
						buf.append(' ');

					toString(list[i], node, buf);
				}
			}
				break;
			case FUNCTION:
			{
				if("concatenate".equals(styleValue.string))
					buf.append(concatenate(styleValue.list, node));
				else if("invoke".equals(styleValue.string))
				{
					StyleValue newValue = (StyleValue)invokeExtension(
						styleValue.list, node);
					if(newValue != null)
						toString(newValue, node, buf);
				}
				else
				{
					buf.append(styleValue.string);
					buf.append('(');

					StyleValue[] list = styleValue.list;
					for(int i = 0; i < list.length; ++i)
					{
						if(i > 0)
							buf.append(',');

						toString(list[i], node, buf);
					}

					buf.append(')');
				}
			}
				break;
			case NUMBER:
				buf.append(styleValue.number);
				break;
			case PERCENTAGE:
				buf.append(styleValue.number);
				buf.append("%");
				break;
			case COLOR:
			{
				Color color = styleValue.color;
				buf.append("rgb(");
				buf.append(color.getRed());
				buf.append(',');
				buf.append(color.getGreen());
				buf.append(',');
				buf.append(color.getBlue());

				buf.append(')');
			}
				break;
			case URI:
				buf.append(styleValue.string);
				break;
			case DIMENSION:
				buf.append(styleValue.number);
				buf.append(styleValue.string);
				break;
			case ATTRIBUTE:
			{
				// For a text node the attribute is read from its parent element.
				Element elementNode = null;
				if(node instanceof Element)
					elementNode = (Element)node;
				else
					elementNode = node.getParentElement();

				String text = DocumentTypeUtil.getElementAttribute(
					elementNode, styleValue.name, null);
				if(text != null)
					buf.append(text);
			}
				break;
			case NAME:
			{
				Name name = styleValue.name;
				Namespace namespace = name.namespace;

				// Namespaced names use the first non-empty prefix the sheet declares for that
				// namespace, or "UNKNOWN|" if there is none; names in no namespace get no prefix.
				if(namespace == Namespace.ANY_NAMESPACE)
					buf.append("*|");
				else if(namespace == Namespace.XML)
					buf.append("xml|");
				else if(namespace != Namespace.NONE)
				{
					String[] prefixes =
						styleSheet == null ? null :
						styleSheet.namespaceToPrefixes(namespace);

					String prefix = null;

					if(prefixes != null)
						for(String s : prefixes)
						{
							if(s.length() > 0)
							{
								prefix = s;
								break;
							}
						}

					if(prefix == null)
						buf.append("UNKNOWN|");
					else
					{
						buf.append(prefix);
						buf.append('|');
					}
				}

				buf.append(name.localPart);
			}
				break;
			case XPATH:
			{
				String text = evalXPath(styleValue.xpath, node);
				if(text != null)
					buf.append(text);
			}
				break;
			case COUNTER:
				buf.append("counter(");
				buf.append(styleValue.string);
				buf.append(',');
				toString(styleValue.list[0], node, buf);
				buf.append(')');
				break;
			case COUNTERS:
				buf.append("counters(");
				buf.append(styleValue.string);
				buf.append(',');
				toString(styleValue.list[0], node, buf);
				buf.append(',');
				toString(styleValue.list[1], node, buf);
				buf.append(')');
				break;
			default:
				break;
		}
	}

	/*
	 * Returns the string value of expr evaluated in the context of node;
	 * null if the evaluation fails.
	 */
	private String evalXPath(StringExpr expr, XNode node)
	{
		ExprContextImpl exprContext;
		if(useRebuildExprContext)
		{
			// During a rebuild the context is created on first use and shared by every later
			// evaluation; outside a rebuild each call gets a new one.
			if(rebuildExprContext == null)
				rebuildExprContext = createExprContext();
			exprContext = rebuildExprContext;
		}
		else
			exprContext = createExprContext();

		String result = null;

		try
		{
			result = expr.eval(node, exprContext);
		}
		catch(EvalException failed)
		{
			// A failed evaluation is reported and null is returned, so callers append nothing.
			reportError("cannot evaluate XPath expression: " +
				ThrowableUtil.reason(failed), null);
		}

		return result;
	}

	/*
	 * The only global variable is $styleSheetURL.
	 */
	private ExprContextImpl createExprContext()
	{
		// Resolves $styleSheetURL to the sheet's URL as a string, or to an empty string when
		// getURL returns null. Every other global variable name returns null.
		ExprContextImpl result = new com.obdelio.xml.xpath.ExprContextImpl()
		{
			@Override
			public Variant getGlobalVariable(
				Name name, com.obdelio.xml.doc.XNode context)
				throws com.obdelio.xml.xpath.EvalException
			{
				if(name == Name.get("styleSheetURL"))
				{
					URL url = styleSheet.getURL();
					String text = url == null ? "" : url.toExternalForm();
					return new StringVariant(text);
				}
				else
					return null;
			}
		};
		return result;
	}

	/**
	 * Builds the parts of a comment or processing instruction whose content property is set, using
	 * a copy of the style with its box reset. Adjacent text from strings, XPath results, text()
	 * and processing-instruction-target() is merged into one ParagraphTextTVP. Icons, images,
	 * bullets and gadgets each become their own part. Returns null when no part was produced, or
	 * an array trimmed to the count.
	 */
	private TextNodeViewPart[] contentToTextNodeViewParts(StyleValue contentValue,
		Style style, TextNodeView textNodeView)
	{
		Style viewPartStyle = style.copy();
		viewPartStyle.resetBox();
		viewPartStyle = shareStyle(viewPartStyle);

		TextNode textNode = textNodeView.getTextNode();

		StyleValue[] contentValues;

		// A list or content(...) supplies the items; any other single value becomes a one-item
		// list.
		switch(contentValue.type)
		{
			case LIST:
				contentValues = contentValue.list;
				break;
			case FUNCTION:
				if("content".equals(contentValue.string))
				{
					contentValues = contentValue.list;
					break;
				}
				/* fall thru. */
			default:
				contentValues = new StyleValue [] {
					contentValue
				};
				break;
		}

		// At most one part per item plus one for the final text, but the pending text is flushed
		// only before a non-text part, so the count stays within the array length.
		TextNodeViewPart[] viewParts =
			new TextNodeViewPart [ contentValues.length ];

		int viewPartCount = 0;

		// Consecutive strings are merged into a single view part.
		StringBuilder buf = new StringBuilder();
		for(StyleValue styleValue : contentValues)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, textNode);

			switch(styleValue.type)
			{
				case XPATH:
				{
					String text = evalXPath(styleValue.xpath, textNode);
					if(text != null)
						buf.append(text);
				}
					break;

				case FUNCTION:
				{
					TextNodeViewPart viewPart = null;

					if("icon".equals(styleValue.string))
					{
						Image image = iconContentToImage(
							styleValue.list, viewPartStyle);
						if(image != null)
						{
							viewPart = new ImageLabelTVP(
								viewPartStyle, image,
								textNodeView);
						}
					}

					if("text".equals(styleValue.string))
					{
						buf.append(textNode.getText());
					}

					if("processing-instruction-target".equals(
						styleValue.string))
					{
						if(textNode.getType() ==
						   Node.Type.PROCESSING_INSTRUCTION)
						{
							ProcessingInstruction pi =
								(ProcessingInstruction)textNode;

							buf.append(pi.getTarget());
						}
					}
					else if("gadget".equals(styleValue.string))
					{
						viewPart = gadgetContentToTextNodeViewParts(
							null, styleValue.list, viewPartStyle,
							textNodeView);
					}
					else
					{
						// Any other function name is tried as a GadgetFactory2 class found through
						// the factory package search; a name that resolves to nothing is silently
						// ignored.
						GadgetFactory2 gadgetFactory2 =
							functionNameToGadgetFactory2(styleValue.string);
						if(gadgetFactory2 != null)
						{
							viewPart = gadgetContentToTextNodeViewParts(
								gadgetFactory2, styleValue.list,
								viewPartStyle, textNodeView);
						}
					}

					// Pending text is flushed before each non-text part so that the content keeps
					// its order.
					if(viewPart != null)
					{
						if(buf.length() > 0)
						{
							viewParts[viewPartCount++] =
								new ParagraphTextTVP(viewPartStyle,
									buf.toString(),
									textNodeView);
							buf = new StringBuilder();
						}

						viewParts[viewPartCount++] = viewPart;
					}
				}
					break;

				case STRING:
					buf.append(styleValue.string);
					break;

				case URI:
				{
					Image image = null;

					URL url = null;
					try
					{
						url = new URL(styleValue.string);
					}
					catch(MalformedURLException failed)
					{
						url = null;
					}

					if(url != null)
						image = StyledViewFactoryUtil.fetchImage(url);
					// A URL that does not load falls back to the generic image icon.
					if(image == null)
						image = Icon.get("image");

					if(image != null)
					{
						if(buf.length() > 0)
						{
							viewParts[viewPartCount++] =
								new ParagraphTextTVP(viewPartStyle,
									buf.toString(),
									textNodeView);
							buf = new StringBuilder();
						}

						viewParts[viewPartCount++] = new ImageLabelTVP(
							viewPartStyle, image, textNodeView);
					}
				}
					break;

				default:
					switch(styleValue.keyword)
					{
						case DISC:
						case CIRCLE:
						case SQUARE:
						{
							Image image = null;

							switch(styleValue.keyword)
							{
								case DISC:
									image = Icon.get(Icon.Id.DISC,
										viewPartStyle.color, null);
									break;
								case CIRCLE:
									image = Icon.get(Icon.Id.CIRCLE,
										viewPartStyle.color, null);
									break;
								case SQUARE:
									image = Icon.get(Icon.Id.SQUARE,
										viewPartStyle.color, null);
									break;
								default:
									break;
							}

							if(image != null)
							{
								if(buf.length() > 0)
								{
									viewParts[viewPartCount++] =
										new ParagraphTextTVP(viewPartStyle,
											buf.toString(),
											textNodeView);
									buf = new StringBuilder();
								}

								viewParts[viewPartCount++] = new ImageLabelTVP(
									viewPartStyle, image, textNodeView);
							}
						}
							break;

						case OPEN_QUOTE:
						case CLOSE_QUOTE:
							buf.append(StyledViewFactoryUtil.nativeQuote(
								textNode.getParentElement(),
								styleValue.keyword == StyleValue.Keyword.CLOSE_QUOTE, 0));
							break;

						default:
							break;
					}
					break;
			}
		}

		if(buf.length() > 0)
		{
			viewParts[viewPartCount++] =
				new ParagraphTextTVP(viewPartStyle,
					buf.toString(),
					textNodeView);
		}

		if(viewPartCount > 0)
		{
			if(viewPartCount == viewParts.length)
				return viewParts;
			// else
			TextNodeViewPart[] newViewParts =
				new TextNodeViewPart [ viewPartCount ];
			System.arraycopy(viewParts, 0, newViewParts, 0, viewPartCount);
			return newViewParts;
		}
		else
			return null;
	}

	/**
	 * Returns a new GadgetFactory2 for the function name, or null when no class is found or it
	 * cannot be instantiated or cast.
	 */
	private final static GadgetFactory2 functionNameToGadgetFactory2(
		String gadgetName)
	{
		GadgetFactory2 gadgetFactory2 = null;

		Class<?> klass = findFactoryClass(gadgetName);
		if(klass != null)
		{
			try
			{
				gadgetFactory2 = (GadgetFactory2)klass.newInstance();
			}
			catch(Throwable failed)
			{
				gadgetFactory2 = null;
			}
		}

		return gadgetFactory2;
	}

	/**
	 * Converts the function name with toJavaName and returns the cached class or searches the
	 * packages in order, caching the first class that loads. For example, with packages {com.foo,
	 * built-in} it tries com.foo.<Name> first, then the built-in package. An empty package name
	 * looks the class up unqualified. Names that never resolve are not cached and are searched
	 * again on each call.
	 */
	private final static Class<?> findFactoryClass(String factoryName)
	{
		String klassName = StyledViewFactoryUtil.toJavaName(factoryName, true);

		Class<?> klass = factoryNameToClass.get(klassName);
		if(klass == null)
		{
			for(String packageName : getFactoryPackageNames())
			{
				StringBuilder buf = new StringBuilder();
				if(packageName.length() > 0)
				{
					buf.append(packageName);
					buf.append('.');
				}
				buf.append(klassName);

				try
				{
					klass = Class.forName(buf.toString());
				}
				catch(Exception failed)
				{
					klass = null;
				}

				if(klass != null)
				{
					factoryNameToClass.put(klassName, klass);
					break;
				}
			}
		}

		return klass;
	}

	/**
	 * Adds a package name where custom %GadgetFactory's are
	 * <b>directly</b> searched for.
	 *
	 * @param packageName the package name to add.
	 */
	static public final void addFactoryPackageName(String packageName)
	{
		if(!StringList.contains(factoryPackageNames, packageName))
		{
			factoryPackageNames = StringList.prepend(factoryPackageNames,
				packageName);

			// Reset.
			factoryNameToClass.clear();
		}
	}

	/**
	 * Returns the live array; callers must not modify it.
	 */
	static public final String[] getFactoryPackageNames()
	{
		return factoryPackageNames;
	}

	/**
	 * Creates a gadget for a text node either from the given factory with all parameters, or, for
	 * gadget(class, args...), from a class named by the first string parameter, which is removed
	 * before the call. Failures to load, instantiate, create or cast are reported and return null.
	 */
	private TextNodeViewPart gadgetContentToTextNodeViewParts(
		GadgetFactory2 gadgetFactory2, StyleValue[] params, Style style,
		TextNodeView textNodeView)
	{
		String factoryKlassOrFunctionName;

		StyleValue[] newParams;

		if(gadgetFactory2 != null)
		{
			factoryKlassOrFunctionName = gadgetFactory2.getClass().getName();
			newParams = params;
		}
		else
		{
			if(params.length < 1 || params[0].type != StyleValue.Type.STRING)
			{
				reportError("missing or invalid GadgetFactory2 class name", null);
				return null;
			}

			factoryKlassOrFunctionName = params[0].string;

			Class<?> klass = null;
			try
			{
				klass = Class.forName(factoryKlassOrFunctionName);
			}
			catch(Exception failed)
			{
				reportError("cannot load GadgetFactory2 class " +
					factoryKlassOrFunctionName, failed);
				return null;
			}

			try
			{
				gadgetFactory2 = (GadgetFactory2)klass.newInstance();
			}
			catch(Throwable failed)
			{
				reportError("cannot create an instance of " +
					"GadgetFactory2 class " + factoryKlassOrFunctionName,
					failed);
				return null;
			}

			newParams = new StyleValue [ params.length - 1 ];
			if(newParams.length > 0)
				System.arraycopy(params, 1, newParams, 0, newParams.length);
		}

		Gadget gadget;
		try
		{
			gadget = gadgetFactory2.createGadget(textNodeView, style,
				newParams, this);
		}
		catch(Exception failed)
		{
			reportError("cannot invoke createGadget" +
				"(TextNodeView, int, Style, StyleValue[], StyledViewFactory)" +
				" for instance of class " + factoryKlassOrFunctionName, failed);
			return null;
		}

		TextNodeViewPart viewPart;
		try
		{
			viewPart = (TextNodeViewPart)gadget;
		}
		catch(Exception failed)
		{
			reportError("gadget class " + gadget.getClass().getName() +
				" does not implement interface TextNodeViewPart", failed);
			return null;
		}

		return viewPart;
	}

	// ----------------------------------------------------------------------

	public final StyledElementViewPart[] contentToViewParts(
		StyleValue contentValue, Style style, StyledElementView styledElementView,
		StyledElementViewPart.Role role)
	{
		// The parts share one interned copy of the style with the box properties reset, so
		// generated parts do not repeat the element's margins, borders and padding.
		Style viewPartStyle = style.copy();
		viewPartStyle.resetBox();
		viewPartStyle = shareStyle(viewPartStyle);

		Element element = styledElementView.getElement();

		StyleValue[] contentValues;

		// A list or content(...) supplies the items; any other single value becomes a one-item
		// list.
		switch(contentValue.type)
		{
			case LIST:
				contentValues = contentValue.list;
				break;
			case FUNCTION:
				if("content".equals(contentValue.string))
				{
					contentValues = contentValue.list;
					break;
				}
				/* fall thru. */
			default:
				contentValues = new StyleValue [] {
					contentValue
				};
				break;
		}

		// Starts with one slot per item, which is enough except when nested lists expand, in which
		// case the array is grown below.
		StyledElementViewPart[] viewParts =
			new StyledElementViewPart [ contentValues.length ];

		int viewPartCount = 0;

		// Consecutive strings are merged into a single view part.
		StringBuilder buf = new StringBuilder();
		for(StyleValue styleValue : contentValues)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.type)
			{
				case ATTRIBUTE:
				{
					String text = DocumentTypeUtil.getElementAttribute(element,
						styleValue.name, null);
					if(text != null)
						buf.append(text);
				}
					break;

				case XPATH:
				{
					String text = evalXPath(styleValue.xpath, element);
					if(text != null)
						buf.append(text);
				}
					break;

				case LIST:
				{
					// A nested list is rendered with the original style and the same role.
					// Example: three items where the second expands to four parts grow the array
					// from 3 to 3 + 4 = 7 slots.
					StyledElementViewPart[] nestedViewParts = contentToViewParts(
						styleValue, style, styledElementView, role);
					if(nestedViewParts != null)
					{
						if(buf.length() > 0)
						{
							viewParts[viewPartCount++] =
								new TextLabelVP(viewPartStyle,
									buf.toString(),
									styledElementView, role);
							buf = new StringBuilder();
						}

						StyledElementViewPart[] newViewParts =
							new StyledElementViewPart [
								viewParts.length + nestedViewParts.length ];
						System.arraycopy(viewParts, 0, newViewParts, 0,
							viewPartCount);
						System.arraycopy(nestedViewParts, 0, newViewParts,
							viewPartCount, nestedViewParts.length);
						viewParts = newViewParts;
						viewPartCount += nestedViewParts.length;
					}
				}
					break;

				case COUNTER:
				case COUNTERS:
				{
					StyledElementViewPart viewPart = counterContentToViewPart(
						styleValue, viewPartStyle, styledElementView, role);
					if(viewPart != null)
					{
						if(buf.length() > 0)
						{
							viewParts[viewPartCount++] =
								new TextLabelVP(viewPartStyle,
									buf.toString(),
									styledElementView, role);
							buf = new StringBuilder();
						}

						viewParts[viewPartCount++] = viewPart;
					}
				}
					break;

				case FUNCTION:
				{
					StyledElementViewPart viewPart = null;

					// Functions that build whole parts (icons, counters, components, table pieces,
					// paragraphs, divisions and gadgets) flush the pending text first. Functions
					// that produce text (element-label, element names, namespace URI, property)
					// append to the pending text.
					if("icon".equals(styleValue.string))
						viewPart = iconContentToViewPart(styleValue.list,
							viewPartStyle, styledElementView, role);
					else if("simple-counter".equals(styleValue.string))
						viewPart = simpleCounterContentToViewPart(styleValue,
							viewPartStyle, styledElementView, role);
					else if("simple-counters".equals(styleValue.string))
						viewPart = simpleCounterContentToViewPart(styleValue,
							viewPartStyle, styledElementView, role);
					else if("component".equals(styleValue.string))
						viewPart = componentContentToViewPart(styleValue.list,
							viewPartStyle, styledElementView, role);
					else if("rows".equals(styleValue.string))
						viewPart = rowsContentToViewPart(styleValue.list,
							viewPartStyle, styledElementView, role);
					else if("row".equals(styleValue.string))
						viewPart = rowContentToViewPart(styleValue.list,
							viewPartStyle, styledElementView, role);
					else if("cell".equals(styleValue.string))
						viewPart = cellContentToViewPart(styleValue.list,
							viewPartStyle, styledElementView, role);
					else if("paragraph".equals(styleValue.string))
					{
						viewPart = paragraphContentToViewPart(styleValue.list,
							viewPartStyle, styledElementView, role);
					}
					else if("division".equals(styleValue.string))
					{
						viewPart = divisionContentToViewPart(styleValue.list,
							viewPartStyle, styledElementView, role);
					}
					else if("element-label".equals(styleValue.string))
					{
						buf.append(StyleValue.nameToLabel(
							element.getLocalName()));
					}
					else if("element-local-name".equals(
						styleValue.string))
					{
						buf.append(element.getLocalName());
					}
					else if("element-name".equals(styleValue.string))
					{
						buf.append(element.getName().format(false, element));
					}
					else if("element-namespace-uri".equals(
						styleValue.string))
					{
						buf.append(element.getNamespace().uri);
					}
					else if("property".equals(styleValue.string) &&
					        styleValue.list.length == 1)
					{
						Name propertyName = styleValue.list[0].nameValue(
							element, element);
						if(propertyName != null)
						{
							Object propertyValue =
								element.getProperty(propertyName);
							if(propertyValue != null)
							{
								buf.append(
									propertyValue.toString());
							}
						}
					}
					else if("gadget".equals(styleValue.string))
					{
						viewPart = gadgetContentToViewPart(null,
							styleValue.list, viewPartStyle, styledElementView, role);
					}
					else
					{
						// Any other function name is tried as a GadgetFactory class found through
						// the factory package search; names that resolve to nothing are ignored.
						GadgetFactory gadgetFactory =
							functionNameToGadgetFactory(styleValue.string);
						if(gadgetFactory != null)
						{
							viewPart = gadgetContentToViewPart(gadgetFactory,
								styleValue.list, viewPartStyle, styledElementView, role);
						}
					}

					if(viewPart != null)
					{
						if(buf.length() > 0)
						{
							viewParts[viewPartCount++] =
								new TextLabelVP(viewPartStyle,
									buf.toString(),
									styledElementView, role);
							buf = new StringBuilder();
						}

						viewParts[viewPartCount++] = viewPart;
					}
				}
					break;

				case STRING:
					buf.append(styleValue.string);
					break;

				case URI:
				{
					Image image = null;

					URL url = null;
					try
					{
						url = new URL(styleValue.string);
					}
					catch(MalformedURLException failed)
					{
						url = null;
					}

					if(url != null)
						image = StyledViewFactoryUtil.fetchImage(url);
					// A URL that does not load falls back to the generic image icon.
					if(image == null)
						image = Icon.get("image");

					if(image != null)
					{
						if(buf.length() > 0)
						{
							viewParts[viewPartCount++] =
								new TextLabelVP(viewPartStyle,
									buf.toString(),
									styledElementView, role);
							buf = new StringBuilder();
						}

						viewParts[viewPartCount++] = new ImageLabelVP(
							viewPartStyle, image, styledElementView,
							role);
					}
				}
					break;

				default:
					switch(styleValue.keyword)
					{
						case DISC:
						case CIRCLE:
						case SQUARE:
						{
							Image image = null;

							switch(styleValue.keyword)
							{
								case DISC:
									image = Icon.get(Icon.Id.DISC,
										viewPartStyle.color, null);
									break;
								case CIRCLE:
									image = Icon.get(Icon.Id.CIRCLE,
										viewPartStyle.color, null);
									break;
								case SQUARE:
									image = Icon.get(Icon.Id.SQUARE,
										viewPartStyle.color, null);
									break;
								default:
									break;
							}

							if(image != null)
							{
								if(buf.length() > 0)
								{
									viewParts[viewPartCount++] =
										new TextLabelVP(viewPartStyle,
											buf.toString(),
											styledElementView, role);
									buf = new StringBuilder();
								}

								viewParts[viewPartCount++] = new ImageLabelVP(
									viewPartStyle, image, styledElementView,
									role);
							}
						}
							break;

						// Quotes come from nativeQuote at nesting depth 0 for this element.
						case OPEN_QUOTE:
						case CLOSE_QUOTE:
							buf.append(StyledViewFactoryUtil.nativeQuote(
								element,
								styleValue.keyword == StyleValue.Keyword.CLOSE_QUOTE, 0));
							break;

						default:
							break;
					}
					break;
			}
		}

		// Trailing text becomes the last part. Example: ("Chapter ", counter(c), ". ") yields a
		// text label, a counter part and another text label.
		if(buf.length() > 0)
		{
			viewParts[viewPartCount++] =
				new TextLabelVP(viewPartStyle,
					buf.toString(),
					styledElementView, role);
		}

		if(viewPartCount > 0)
		{
			if(viewPartCount == viewParts.length)
				return viewParts;
			
			StyledElementViewPart[] newViewParts =
				new StyledElementViewPart [ viewPartCount ];
			System.arraycopy(viewParts, 0, newViewParts, 0, viewPartCount);
			return newViewParts;
		}
		else
			return null;
	}

	/**
	 * Returns a new GadgetFactory for the function name, or null when no class is found or it
	 * cannot be instantiated or cast.
	 */
	private final static GadgetFactory functionNameToGadgetFactory(
		String gadgetName)
	{
		GadgetFactory gadgetFactory = null;

		Class<?> klass = findFactoryClass(gadgetName);
		if(klass != null)
		{
			try
			{
				gadgetFactory = (GadgetFactory)klass.newInstance();
			}
			catch(Throwable failed)
			{
				gadgetFactory = null;
			}
		}

		return gadgetFactory;
	}

	/**
	 * counter(name, type) gives a flat counter with "." as separator. counters(name, sep, type)
	 * gives a hierarchical one with the given separator. The part is registered with the counter
	 * manager under its counter name so its number is kept up to date.
	 */
	private StyledElementViewPart counterContentToViewPart(
		StyleValue styleValue, Style viewPartStyle,
		StyledElementView styledElementView, StyledElementViewPart.Role role)
	{
		String outerCounterName = styleValue.string;
		boolean hierarchical;
		String separator;
		StyleValue.Keyword counterType;

		if(styleValue.type == StyleValue.Type.COUNTER)
		{
			hierarchical = false;
			separator = ".";
			counterType = styleValue.list[0].keyword;
		}
		else
		{
			hierarchical = true;
			separator = styleValue.list[0].string;
			counterType = styleValue.list[1].keyword;
		}

		CounterVP viewPart = new CounterVP(viewPartStyle,
			outerCounterName, hierarchical, counterType, separator,
			styledElementView, role);
		customViewManager.add(viewPart, outerCounterName,
			styledElementView.getElement());
		return viewPart;
	}

	/**
	 * Validates simple-counter(name, type?) and simple-counters(name, separator, type?). It
	 * returns null for wrong arity, a name that is not an identifier, a separator that is not a
	 * string, or a numbering type other than decimal, alpha or roman. The type defaults to
	 * decimal. Valid parts are registered with the counter manager.
	 */
	private StyledElementViewPart simpleCounterContentToViewPart(
		StyleValue styleValue, Style viewPartStyle,
		StyledElementView styledElementView, StyledElementViewPart.Role role)
	{
		String outerCounterName;
		String separator;
		StyleValue.Keyword counterType;

		outerCounterName = null;
		separator = null;
		counterType = StyleValue.Keyword.DECIMAL;

		StyleValue[] values = styleValue.list;

		if("simple-counter".equals(styleValue.string))
		{
			switch(values.length)
			{
				case 1:
					break;
				case 2:
					counterType = values[1].keyword;
					break;
				default:
					return null;
			}

			separator = ".";
			if(values[0].type == StyleValue.Type.IDENTIFIER)
				outerCounterName = values[0].string;
		}
		else
		{
			// simple-counters(name, separator, type?)
			switch(values.length)
			{
				case 2:
					break;
				case 3:
					counterType = values[2].keyword;
					break;
				default:
					return null;
			}

			if(values[1].type == StyleValue.Type.STRING)
				separator = values[1].string;
			if(values[0].type == StyleValue.Type.IDENTIFIER)
				outerCounterName = values[0].string;
		}

		if(outerCounterName == null || separator == null)
			return null;

		switch(counterType)
		{
			case DECIMAL:
			case LOWER_ALPHA:
			case UPPER_ALPHA:
			case LOWER_ROMAN:
			case UPPER_ROMAN:
				break;
			default:
				return null;
		}

		SimpleCounterVP viewPart = new SimpleCounterVP(viewPartStyle,
			outerCounterName, counterType, separator, styledElementView,
			role);

		customViewManager.add(viewPart, viewPart.isHierarchical(),
			styledElementView.getElement());
		return viewPart;
	}

	/**
	 * A fourth icon() argument becomes the tooltip of the image label; an icon that cannot be
	 * resolved gives null.
	 */
	private StyledElementViewPart iconContentToViewPart(
		StyleValue[] params, Style viewPartStyle, StyledElementView styledElementView,
		StyledElementViewPart.Role role)
	{
		String toolTip = null;
		if(params.length == 4)
			toolTip = params[3].stringValue();

		Image image = iconContentToImage(params, viewPartStyle);
		if(image != null)
		{
			ImageLabelVP viewPart = new ImageLabelVP(viewPartStyle, image,
				styledElementView, role);
			if(toolTip != null)
				viewPart.setToolTip(toolTip);
			return viewPart;
		}
		else
			return null;
	}

	/**
	 * Reads icon(name, color?, background?, tooltip?) through a fall-through switch. The
	 * background is used only with three or more arguments and falls back to the style's
	 * background, so with two arguments it stays null. The colour falls back to the style's
	 * colour. Any other argument count gives null.
	 */
	private Image iconContentToImage(
		StyleValue[] params, Style viewPartStyle)
	{
 		String name = null;
 		Color color = null;
 		Color backgroundColor = null;

		switch(params.length)
		{
			case 4: // Tool tip.
			case 3: // Background color.
				backgroundColor = params[2].colorValue();
				if(backgroundColor == null)
					backgroundColor = viewPartStyle.backgroundColor;
			case 2: // Foreground color.
				color = params[1].colorValue();
			case 1: // Name.
				name = params[0].stringValue();
				break;
			default:
				break;
		}

		if(name == null)
			return null;

		if(color == null)
			color = viewPartStyle.color;

		Image image = Icon.get(name, color, backgroundColor);
		return image;
	}

	/**
	 * Handles component(class, args...). The class must be a ComponentFactory with a no-argument
	 * constructor; it receives the remaining arguments and a two-slot array in which it reports
	 * horizontal and vertical stretchability. Failures are reported and return null.
	 */
	private StyledElementViewPart componentContentToViewPart(
		StyleValue[] params, Style viewPartStyle, StyledElementView styledElementView,
		StyledElementViewPart.Role role)
	{
		if(params.length < 1 ||
		   params[0].type != StyleValue.Type.STRING)
		{
			reportError("missing or invalid ComponentFactory class " +
				"name", null);
			return null;
		}

		String componentKlass = params[0].string;
		boolean[] isStretchable = new boolean [] { false, false };
		StyleValue[] newParams = new StyleValue [ params.length - 1 ];
		if(newParams.length > 0)
			System.arraycopy(params, 1, newParams, 0, newParams.length);

		Class<?> klass = null;
		try
		{
			klass = Class.forName(componentKlass);
		}
		catch(Exception failed)
		{
			reportError("cannot load ComponentFactory class " +
				componentKlass, failed);
			return null;
		}

		ComponentFactory factory = null;
		try
		{
			factory = (ComponentFactory)klass.newInstance();
		}
		catch(Throwable failed)
		{
			reportError("cannot create an instance of " +
				"ComponentFactory class " + componentKlass, failed);
			return null;
		}

		Component component = null;
		try
		{
			component = factory.createComponent(
				styledElementView.getElement(), viewPartStyle,
				newParams, this, isStretchable);
		}
		catch(Exception failed)
		{
			reportError("cannot invoke createComponent" +
				"(Element, Style, StyleValue[], StyledViewFactory, boolean[])" +
				" for instance of " + componentKlass, failed);
			return null;
		}

		ComponentBoxVP viewPart = new ComponentBoxVP(viewPartStyle, component,
			styledElementView, role);
		viewPart.setXStretchable(isStretchable[0]);
		viewPart.setYStretchable(isStretchable[1]);
		return viewPart;
	}

	/**
	 * Element-view counterpart of gadgetContentToTextNodeViewParts: a factory found through the
	 * package search gets all parameters, while gadget(class, ...) strips the class name. The
	 * gadget must also be a StyledElementViewPart.
	 */
	private StyledElementViewPart gadgetContentToViewPart(
		GadgetFactory gadgetFactory, StyleValue[] params,
		Style viewPartStyle, StyledElementView styledElementView,
		StyledElementViewPart.Role role)
	{
		String factoryKlassOrFunctionName;
		StyleValue[] newParams;

		if(gadgetFactory != null)
		{
			factoryKlassOrFunctionName = gadgetFactory.getClass().getName();
			newParams = params;
		}
		else
		{
			if(params.length < 1 || params[0].type != StyleValue.Type.STRING)
			{
				reportError("missing or invalid GadgetFactory class name", null);
				return null;
			}

			factoryKlassOrFunctionName = params[0].string;

			Class<?> klass = null;
			try
			{
				klass = Class.forName(factoryKlassOrFunctionName);
			}
			catch(Exception failed)
			{
				reportError("cannot load GadgetFactory class " +
					factoryKlassOrFunctionName, failed);
				return null;
			}

			try
			{
				gadgetFactory = (GadgetFactory)klass.newInstance();
			}
			catch(Throwable failed)
			{
				reportError("cannot create an instance of " +
					"GadgetFactory class " + factoryKlassOrFunctionName,
					failed);
				return null;
			}

			newParams = new StyleValue [ params.length - 1 ];
			if(newParams.length > 0)
				System.arraycopy(params, 1, newParams, 0, newParams.length);
		}

		Gadget gadget;
		try
		{
			gadget = gadgetFactory.createGadget(styledElementView, role,
				viewPartStyle, newParams, this);
		}
		catch(Exception failed)
		{
			reportError("cannot invoke createGadget" +
				"(StyledElementView, int, Style, StyleValue[], StyledViewFactory)" +
				" for instance of class " + factoryKlassOrFunctionName, failed);
			return null;
		}

		StyledElementViewPart viewPart;
		try
		{
			viewPart = (StyledElementViewPart)gadget;
		}
		catch(Exception failed)
		{
			reportError("gadget class " + gadget.getClass().getName() +
				" does not implement interface StyledElementViewPart", failed);
			return null;
		}

		return viewPart;
	}

	// ----------------------------------------------------------------------

	private StyledElementViewPart rowsContentToViewPart(
		StyleValue[] params, Style viewPartStyle, StyledElementView styledElementView,
		StyledElementViewPart.Role role)
	{
		int n = 0; // Number of leading row() params.

		for(StyleValue styleValue : params)
		{
			if(styleValue.type != StyleValue.Type.FUNCTION ||
			   !"row".equals(styleValue.string))
				break;
			++n;
		}

		if(n == 0)
			return null;

		StyleSpec rowsSpec = null;
		if(n < params.length)
		{
			// The params following the rows specify a common style.
			rowsSpec = StyledViewFactoryUtil.valueListToStyleSpec(params, n);
		}

		TableBodyVP viewPart = new TableBodyVP(viewPartStyle, styledElementView,
			role);

		for(int i = 0; i < n; ++i)
		{
			StyleValue styleValue = params[i];

			TableBody.Cell[] row = contentToRow(styleValue.list, rowsSpec,
				viewPartStyle, styledElementView, role);
			if(row == null)
				return null;

			viewPart.addRow(row);
		}

		return viewPart;
	}

	/**
	 * A single row() becomes a one-row table body without a shared rows spec.
	 */
	private StyledElementViewPart rowContentToViewPart(
		StyleValue[] params, Style viewPartStyle, StyledElementView styledElementView,
		StyledElementViewPart.Role role)
	{
		TableBody.Cell[] row = contentToRow(params, null, viewPartStyle,
			styledElementView, role);
		if(row == null)
			return null;

		TableBodyVP viewPart = new TableBodyVP(viewPartStyle, styledElementView,
			role);
		viewPart.addRow(row);
		return viewPart;
	}

	/**
	 * Counts the leading cell() arguments, and the rest form a row style spec layered over the
	 * shared rows spec. The shared spec is copied before merging, so one row's settings never leak
	 * into the next row. Any cell that fails makes the whole row null.
	 */
	private TableBody.Cell[] contentToRow(
		StyleValue[] params, StyleSpec rowsSpec, Style viewPartStyle,
		StyledElementView styledElementView, StyledElementViewPart.Role role)
	{
		int n = 0; // Number of leading cell() params.
		for(StyleValue styleValue : params)
		{
			if(styleValue.type != StyleValue.Type.FUNCTION ||
			   !"cell".equals(styleValue.string))
				break;
			++n;
		}

		if(n == 0)
			return null;

		StyleSpec rowSpec = null;
		if(n < params.length)
			rowSpec = StyledViewFactoryUtil.valueListToStyleSpec(params, n);

		if(rowSpec != null)
		{
			if(rowsSpec == null)
				rowsSpec = rowSpec;
			else
			{
				rowsSpec = rowsSpec.copy();
				rowsSpec.put(rowSpec);
			}
		}

		TableBody.Cell[] row = new TableBody.Cell [ n ];
		for(int i = 0; i < n; ++i)
		{
			StyleValue styleValue = params[i];

			row[i] = contentToCell(styleValue.list, rowsSpec,
				viewPartStyle, styledElementView, role);

			if(row[i] == null)
				return null;
		}

		return row;
	}

	/**
	 * A single cell() becomes a one-by-one table body.
	 */
	private StyledElementViewPart cellContentToViewPart(
		StyleValue[] params, Style viewPartStyle, StyledElementView styledElementView,
		StyledElementViewPart.Role role)
	{
		// A table having a single row containing a single cell.

		TableBody.Cell cell = contentToCell(params, null, viewPartStyle,
			styledElementView, role);
		if(cell == null)
			return null;

		TableBodyVP viewPart = new TableBodyVP(viewPartStyle, styledElementView,
			role);
		viewPart.addRow(new TableBody.Cell [] { cell });
		return viewPart;
	}

	/**
	 * Builds a table cell from cell(content, style...). The cell style comes from the merged specs
	 * with INLINE as the parent display, and the ViewParameters from that step supply the spans,
	 * widths and start column. The content is rendered with the cell style. Its parts then get a
	 * copy without box and background, since the cell itself paints those. Several parts are
	 * wrapped in a paragraph.
	 */
	private TableBody.Cell contentToCell(
		StyleValue[] params, StyleSpec rowSpec, Style viewPartStyle,
		StyledElementView styledElementView, StyledElementViewPart.Role role)
	{
		if(params.length < 1)
			return null;

		StyleSpec cellSpec = null;
		if(params.length > 1)
			cellSpec = StyledViewFactoryUtil.valueListToStyleSpec(params, 1);

		if(cellSpec != null)
		{
			if(rowSpec == null)
				rowSpec = cellSpec;
			else
			{
				// Copied before merging, so the row spec shared by the sibling cells is not
				// changed.
				rowSpec = rowSpec.copy();
				rowSpec.put(cellSpec);
			}
		}

		Element element = styledElementView.getElement();
		ViewParameters viewParms = new ViewParameters();

		Style cellStyle = viewPartStyle;
		if(rowSpec != null)
		{
			cellStyle = specToStyle(rowSpec, viewPartStyle, StyleValue.Keyword.INLINE,
				element, viewParms);
		}

		cellStyle = shareStyle(cellStyle);

		StyledElementViewPart[] viewParts = contentToViewParts(
			params[0], cellStyle, styledElementView, role);
		if(viewParts == null)
			return null;

		// The box and background belong to the cell, not to its content.
		Style contentStyle = cellStyle.copy();
		contentStyle.resetBox();
		contentStyle.backgroundColor = null;
		contentStyle.backgroundImage = null;
		contentStyle = shareStyle(contentStyle);

		StyledElementViewPart viewPart;

		if(viewParts.length > 1)
		{
			viewPart = contentToParagraph(viewParts, contentStyle,
				styledElementView, role);
		}
		else
		{
			viewPart = viewParts[0];
			viewPart.setStyle(contentStyle);
		}

		TableBody.Cell cell = new TableBody.Cell();
		cell.gadget = (Gadget)viewPart;
		cell.style = cellStyle;
		cell.columnSpan = viewParms.columnSpan;
		cell.rowSpan = viewParms.rowSpan;
		cell.widthSpec1 = viewParms.width;
		cell.widthSpec1IsPercent = viewParms.widthIsPercent;
		cell.widthSpec2 = viewParms.proportionalWidth;
		cell.startColumn = viewParms.startColumn;
		return cell;
	}

	// ----------------------------------------------------------------------

	private StyledElementViewPart divisionContentToViewPart(
		StyleValue[] params, Style viewPartStyle,
		StyledElementView styledElementView, StyledElementViewPart.Role role)
	{
		// division(content, style...) applies the optional style spec with INLINE as parent
		// display and adds each content part as a child of a DivisionVP. Empty content gives null.
		if(params.length < 1)
			return null;

		Style divisionStyle = viewPartStyle;
		if(params.length > 1)
		{
			StyleSpec paragraphSpec =
				StyledViewFactoryUtil.valueListToStyleSpec(params, 1);
			if(paragraphSpec != null)
			{
				Element element = styledElementView.getElement();
				ViewParameters ignored = new ViewParameters();

				divisionStyle = specToStyle(paragraphSpec,
					viewPartStyle, StyleValue.Keyword.INLINE, element, ignored);
			}
		}

		divisionStyle = shareStyle(divisionStyle);

		StyledElementViewPart[] viewParts = contentToViewParts(
			params[0], divisionStyle, styledElementView, role);
		if(viewParts == null)
			return null;

		DivisionVP viewPart = new DivisionVP(divisionStyle,
			styledElementView, role);
		for(StyledElementViewPart vp : viewParts)
			viewPart.addChild((Gadget)vp);

		return viewPart;
	} 

	private StyledElementViewPart paragraphContentToViewPart(
		StyleValue[] params, Style viewPartStyle,
		StyledElementView styledElementView, StyledElementViewPart.Role role)
	{
		// paragraph(content, style...) applies the style the same way, then wraps the parts in a
		// paragraph through contentToParagraph.
		if(params.length < 1)
			return null;

		Style paragraphStyle = viewPartStyle;
		if(params.length > 1)
		{
			StyleSpec paragraphSpec =
				StyledViewFactoryUtil.valueListToStyleSpec(params, 1);
			if(paragraphSpec != null)
			{
				Element element = styledElementView.getElement();
				ViewParameters ignored = new ViewParameters();

				paragraphStyle = specToStyle(paragraphSpec,
					viewPartStyle, StyleValue.Keyword.INLINE, element, ignored);
			}
		}

		paragraphStyle = shareStyle(paragraphStyle);

		StyledElementViewPart[] viewParts = contentToViewParts(
			params[0], paragraphStyle, styledElementView, role);
		if(viewParts == null)
			return null;

		ParagraphVP viewPart = contentToParagraph(viewParts,
			paragraphStyle, styledElementView, role);
		return viewPart;
	} 

	/*
	 * Text labels are replaced by paragraph texts.
	 */
	private ParagraphVP contentToParagraph(StyledElementViewPart[] viewParts,
		Style viewPartStyle, StyledElementView styledElementView,
		StyledElementViewPart.Role role)
	{
		ParagraphVP viewPart = new ParagraphVP(viewPartStyle,
			styledElementView, role);

		for(StyledElementViewPart vp : viewParts)
		{
			Gadget child;

			if(vp instanceof TextLabelVP)
			{
				TextLabelVP textLabelVP = (TextLabelVP)vp;

				child = new ParagraphTextVP(textLabelVP.getStyle(),
					textLabelVP.getText(), styledElementView, role);
			}
			else
				child = (Gadget)vp;

			viewPart.addChild(child);
		}

		return viewPart;
	} 

	// ----------------------------------------------------------------------

	private final String contentToToolTip(StyleValue contentValue, Element element)
	{
		StyleValue[] contentValues;

		switch(contentValue.type)
		{
			case LIST:
				contentValues = contentValue.list;
				break;
			case FUNCTION:
				if("content".equals(contentValue.string))
				{
					contentValues = contentValue.list;
					break;
				}
				/* fall thru. */
			default:
				contentValues = new StyleValue [] {
					contentValue
				};
				break;
		}

		StringBuilder buf = new StringBuilder();
		for(StyleValue styleValue : contentValues)
		{
			if(styleValue.type == StyleValue.Type.FUNCTION)
				styleValue = (StyleValue)callFunction(styleValue, element);

			switch(styleValue.type)
			{
				case ATTRIBUTE:
				{
					String s = DocumentTypeUtil.getElementAttribute(element,
						styleValue.name, null);
					if(s != null)
						buf.append(s);
				}
					break;
				case XPATH:
				{
					String s = evalXPath(styleValue.xpath, element);
					if(s != null)
						buf.append(s);
				}
					break;
				case LIST:
				{
					String s = contentToToolTip(styleValue, element);
					if(s != null)
						buf.append(s);
				}
					break;
				case FUNCTION:
				{
					String s = null;

					if("element-label".equals(styleValue.string))
					{
						buf.append(StyleValue.nameToLabel(
							element.getLocalName()));
					}
					else if("element-local-name".equals(styleValue.string))
					{
						buf.append(element.getLocalName());
					}
					else if("element-name".equals(styleValue.string))
					{
						buf.append(element.getName().format(false, element));
					}
					else if("element-namespace-uri".equals(styleValue.string))
					{
						buf.append(element.getNamespace().uri);
					}
					else if("property".equals(styleValue.string))
					{
						if(styleValue.list.length == 1)
						{
							Name propertyName = styleValue.list[0].nameValue(
								element, element);
							if(propertyName != null)
							{
								Object propertyValue =
									element.getProperty(propertyName);
								if(propertyValue != null)
								{
									buf.append(
										propertyValue.toString());
								}
							}
						}
					}
				}
					break;

				case STRING:
					buf.append(styleValue.string);
					break;

				default:
					switch(styleValue.keyword)
					{
						case OPEN_QUOTE:
						case CLOSE_QUOTE:
							buf.append(StyledViewFactoryUtil.nativeQuote(
								element,
								styleValue.keyword == StyleValue.Keyword.CLOSE_QUOTE, 0));
							break;

						default:
							break;
					}
					break;
			}
		}

		String toolTip = null;

		if(buf.length() > 0)
		{
			toolTip = buf.toString();

			// Multi-line tool tips are converted to HTML.
			if(toolTip.indexOf('\n') >= 0 &&
			   !toolTip.startsWith("<html>"))
			{
				toolTip = DialogUtil.multiLineToHTML(toolTip);
			}
		}

		return toolTip;
	}
}
