/*
 * Keeps a table of formula functions keyed by name, lets callers register or drop them, and serves
 * that table to XPath evaluation through getSimpleFunction. Sorted lists of categories and names
 * for browsers are built lazily by initCategories and thrown away by every change to the table.
 * The static load method parses a functions XML file with a SAX handler that fills one
 * FunctionRecord per function, then turns each record into a FormulaFunction backed by a reflected
 * method or a macro. getRegistry builds one shared instance from a locale-specific help file,
 * loading it with allowPredefined set so those functions cannot later be replaced through
 * register.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.SimpleFunction;
import com.obdelio.xmledit.xpath.SimpleFunctionTable;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Registry of formula functions.
 * 
 */
public class FormulaFunctions implements SimpleFunctionTable, Constants {
    /**
     * Maps each function name to its FormulaFunction; a new entry under an existing name replaces
     * the old one, so names stay unique.
     */
    private HashMap functions;

    // ---

    private String[] categories;
    /**
     * Cached sorted name list, built together with categories; a null categories field is the
     * single signal that every cache is stale.
     */
    private String[] functionNames;
    /**
     * Maps a category to the sorted array of its function names; emptied on every change and
     * refilled by initCategories.
     */
    private HashMap categoryToFunctions;

    // ---

    private static FormulaFunctions registry = null;

    // --------------------------------------------------------------------

    public FormulaFunctions() {
        // Starts empty, with categories null so the first browse call builds the caches.
        functions = new HashMap();
        categories = null;
        categoryToFunctions = new HashMap();
    }

    /**
     * Register (or replace) a formula function.
     * 
     * @param function
     *            Function to register.
     * @exception IllegalArgumentException
     *                Raised when an attempt is made to replace a predefined formula
     *                function.
     */
    public void register(FormulaFunction function) throws IllegalArgumentException {
        String name = function.getName();

        // Only a predefined entry blocks replacement; a non-predefined one under the same name is
        // silently overwritten.
        FormulaFunction old = (FormulaFunction) functions.get(name);

        if (old != null && old.isPredefined()) {
            throw new IllegalArgumentException(Msg.msg("predefinedFormulaFunction", name));
        }

        functions.put(name, function);

        // Setting categories to null is what makes the next getCategories or getFunctions rebuild;
        // the other two caches are reset alongside so no stale data is kept.
        categories = null;
        functionNames = null;
        categoryToFunctions.clear();
    }

    /**
     * Returns the formula function whose name matches a given name.
     * 
     * @return Function found; null if not found.
     */
    public FormulaFunction get(String name) {
        // Returns null when no function has this name.
        return (FormulaFunction) functions.get(name);
    }

    /**
     * Returns the number of formula functions registered.
     * 
     * @return Number of formula functions.
     */
    public int size() {
        return functions.size();
    }

    /**
     * Returns an iterator over the formula functions registered.
     * 
     * @return An interator over the registered formula functions.
     */
    public Iterator iterator() {
        // Iterates the live values of the map in hash order, not sorted; use getFunctions for a
        // sorted view.
        return functions.values().iterator();
    }

    /**
     * Unregister all formula functions except predefined ones.
     */
    public void unregisterAllNonPredefined() {
        // Builds a new map of the survivors rather than removing entries from the map being
        // iterated.
        HashMap newFunctions = new HashMap();

        for (Iterator i = iterator(); i.hasNext();) {
            FormulaFunction function = (FormulaFunction) i.next();

            if (function.isPredefined()) {
                newFunctions.put(function.getName(), function);
            }
        }

        functions = newFunctions;
        categories = null;
        functionNames = null;
        categoryToFunctions.clear();
    }

    /**
     * Returns a list of all function categories.
     * <p>
     * This method is useful for formula functions browsers.
     * 
     * @return Sorted list of all function categories.
     */
    public String[] getCategories() {
        if (categories == null) {
            initCategories();
        }

        return categories;
    }

    /**
     * Returns a list of all function names.
     * <p>
     * This method is useful for formula functions browsers.
     * 
     * @return Sorted list of all function names.
     */
    public String[] getFunctions() {
        // Tests categories rather than functionNames because initCategories always fills both
        // together.
        if (categories == null) {
            initCategories();
        }

        return functionNames;
    }

    /**
     * Returns a list of all function names that belong to a given category.
     * <p>
     * This method is useful for formula functions browsers.
     * 
     * @param category
     *            Category name obtained from {@link #getCategories}.
     * @return Sorted list of names of the functions that belong to
     *         <code>category</code>.
     */
    public String[] getFunctions(String category) {
        if (categories == null) {
            initCategories();
        }

        // Returns null for an unknown category; the cached array itself is returned, so a caller
        // that changes it changes the cache.
        return (String[]) categoryToFunctions.get(category);
    }

    /**
     * Makes one pass over all functions, collecting distinct categories, all names, and a name
     * array per category, then sorts everything. Example: SUM and ABS in Math and LEN in Text give
     * categories [Math, Text], names [ABS, LEN, SUM] and Math mapped to [ABS, SUM].
     */
    private void initCategories() {
        HashMap categoryMap = new HashMap();
        ArrayList functionList = new ArrayList();

        categoryToFunctions.clear();

        for (Iterator i = functions.values().iterator(); i.hasNext();) {
            FormulaFunction function = (FormulaFunction) i.next();
            String name = function.getName();
            String category = function.getCategory();

            // The map is used as a set: putting the same category twice leaves one entry.
            categoryMap.put(category, category);
            functionList.add(name);

            String[] funcs = (String[]) categoryToFunctions.get(category);

            if (funcs == null) {
                funcs = new String[] { name };
            } else {
                // The array returned by StringUtil.append is stored back under the category below.
                funcs = (String[]) StringUtil.append(funcs, name);
            }

            categoryToFunctions.put(category, funcs);
        }

        categories = new String[categoryMap.size()];
        categoryMap.values().toArray(categories);

        if (categories.length > 1) {
            Arrays.sort(categories);
        }

        functionNames = new String[functionList.size()];
        functionList.toArray(functionNames);

        if (functionNames.length > 1) {
            Arrays.sort(functionNames);
        }

        // Sorting each array in place is enough, because the map holds these same array objects.
        for (Iterator i = categoryToFunctions.values().iterator(); i.hasNext();) {
            String[] array = (String[]) i.next();

            if (array.length > 1) {
                Arrays.sort(array);
            }
        }
    }

    // From SimpleFunctionTable interface...
    public SimpleFunction getSimpleFunction(String name) {
        // Returns null for an unknown name, letting the XPath layer treat the function as
        // undefined here.
        return (SimpleFunction) functions.get(name);
    }

    // --------------------------------------------------------------------

    /**
     * Utility method for loading formula functions from an XML file.
     * <p>
     * This method fully (i.e. syntactically and semantically) verifies a functions
     * file. In case of errors, it provides meaningful error messages.
     * 
     * @param xml
     *            URL of functions file to load.
     * @return Array of formula functions loaded.
     * @exception IOException
     *                Raised in several circumstances. In particular when one load a
     *                functions file that tries to (re)define a predefined function.
     * @see FormulaFunction
     * @see FunctionLibrary
     */
    public static FormulaFunction[] load(URL xml) throws IOException {
        // Public loading refuses intrinsic and runtime records, so a user file can only add method
        // or macro functions.
        return load(xml, false);
    }

    private static FormulaFunction[] load(URL xml, boolean allowPredefined) throws IOException {
        // Sets a process-wide default parser factory only when none is configured, which affects
        // every later SAXParserFactory.newInstance call in the JVM.
        if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null) {
            System.setProperty("javax.xml.parsers.SAXParserFactory",
                    "com.jclark.xml.jaxp.SAXParserFactoryImpl");
        }

        SAXParser parser = null;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is needed so the handler receives local names and
            // startPrefixMapping events.
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            parser = factory.newSAXParser();
        } catch (Exception e) {
            throw new IOException(Msg.msg("cannotCreateXMLParser", MiscUtil.reason(e)));
        }

        ArrayList records = new ArrayList();
        // Collects the namespace prefixes declared in the file; they are handed to each
        // MacroFunction built below.
        PreferredPrefix prefixes = new PreferredPrefix();
        String msg = null;

        try {
            // Structural errors raised by the handler arrive as SAXParseException carrying the
            // position of the enclosing function element, so they are reported like syntax errors.
            parser.parse(xml.toString(), new FunctionLoader(records, prefixes));
        } catch (SAXParseException e) {
            msg = Msg.msg("syntaxErrorInFunctionsFile", new Integer(e.getLineNumber()),
                    new Integer(e.getColumnNumber()), e.getMessage());
        } catch (Exception e) {
            msg = MiscUtil.reason(e);
        }

        if (msg != null) {
            // Every parse failure becomes one IOException naming the file URL, and no records are
            // converted.
            throw new IOException(Msg.msg("cannotLoadFunctionsFile", xml, msg));
        }

        FormulaFunction[] functions = new FormulaFunction[records.size()];

        for (int i = 0; i < functions.length; ++i) {
            FunctionRecord record = (FunctionRecord) records.get(i);

            // The check is per record, so the first forbidden record aborts the whole load and
            // nothing is returned.
            if ((record.intrinsic || record.runtime) && !allowPredefined) {
                throw new IOException(Msg.msg("predefinedFunctionNotAllowed", record.name));
            }

            try {
                Method method = null;
                MacroFunction macro = null;

                // A runtime function is a public method of FunctionLibrary named after the
                // function itself; the Class object is looked up once and cached in a static
                // field.
                if (record.runtime) {
                    method = loadMethod(functionLibraryClass != null ? functionLibraryClass
                            : (functionLibraryClass = loadClass("com.obdelio.xmleditapp.spreadsheet.FunctionLibrary")),
                            record.name);
                } else if (record.method != null) {
                    method = loadMethod(record.method);
                } else if (record.macro != null) {
                    macro = new MacroFunction(record.name, record.parameters, record.macro, prefixes);
                }

                // Intrinsic records take the else branch with a null method, since endElement
                // guarantees exactly one of intrinsic, runtime, method or macro.
                if (macro != null) {
                    functions[i] = new FormulaFunction(macro, record.category, record.description, allowPredefined);
                } else {
                    functions[i] = new FormulaFunction(method, record.name, record.parameters, record.category,
                            record.description, allowPredefined);
                }
            } catch (IllegalArgumentException e) {
                // Constructor rejections become IOExceptions naming the function, which ends the
                // load.
                throw new IOException(Msg.msg("cannotLoadFunction", record.name, e.getMessage()));
            }
        }

        return functions;
    }

    /**
     * Splits at the last dot, so "com.x.Lib.sum" gives class "com.x.Lib" and method "sum"; a name
     * with no dot, or one such as ".sum" or "Lib." with an empty part, is rejected.
     */
    private static Method loadMethod(String qualifiedName) throws IOException {
        String className = null;
        String methodName = null;

        int i = qualifiedName.lastIndexOf('.');
        if (i >= 0) {
            className = qualifiedName.substring(0, i).trim();
            methodName = qualifiedName.substring(i + 1).trim();
        }

        if (className == null || className.length() == 0 || methodName == null || methodName.length() == 0) {
            throw new IOException(Msg.msg("invalidMethodName", qualifiedName));
        }

        Class clazz = null;

        try {
            clazz = Class.forName(className);
        } catch (Exception e) {
            throw new IOException(Msg.msg("dontFindClass", className, MiscUtil.reason(e)));
        }

        return loadMethod(clazz, methodName);
    }

    /**
     * Looks up a public method with the parameter types from SimpleFunction, first under the plain
     * name, then with a leading underscore. This lets a function such as "if", which is a Java
     * keyword and so cannot be a method name, map to a method named "_if".
     */
    private static Method loadMethod(Class clazz, String name) throws IOException {
        Method method = null;

        try {
            method = clazz.getMethod(name, SimpleFunction.METHOD_PARAMETER_TYPES);
        } catch (Exception e) {
            // Just ignore.
        }

        if (method == null) {
            try {
                method = clazz.getMethod("_" + name, SimpleFunction.METHOD_PARAMETER_TYPES);
            } catch (Exception e) {
                // The message shows both names tried, as Class.[_]name.
                throw new IOException(Msg.msg("dontFindMethod", clazz.getName() + ".[_]" + name, MiscUtil.reason(e)));
            }
        }

        return method;
    }

    // --------------------------------------------------------------------

    private static final class FunctionLoader extends DefaultHandler {
        /**
         * Output list shared with load; each function that passes the checks in endElement is
         * appended in document order.
         */
        private ArrayList records;
        private PreferredPrefix preferredPrefixes;

        // ---

        private Locator locator;

        /**
         * Position reported by throwException: set at each function start, so errors point at the
         * enclosing function element, or stay zero before the first one.
         */
        private String systemId;
        private int line;
        private int column;

        /**
         * Parsing state: record is the function being built, or null between functions; buffer
         * collects the text of the current field element; html marks that the handler is inside a
         * description.
         */
        private FunctionRecord record;
        private StringBuffer buffer;
        private boolean html;

        public FunctionLoader(ArrayList records, PreferredPrefix preferredPrefixes) {
            this.record = null;
            this.buffer = null;
            this.html = false;

            this.records = records;
            this.preferredPrefixes = preferredPrefixes;
        }

        /**
         * The parser calls this before any content events, so locator is set before startElement
         * reads it.
         */
        public void setDocumentLocator(Locator l) {
            locator = l;
            systemId = l.getSystemId();
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            // Records every prefix declaration, including those on nested elements.
            preferredPrefixes.add(Namespace.get(uri), prefix);
        }

        public void startElement(String uri, String lname, String qname, Attributes attrs) throws SAXException {
            // Inside a description, child elements are copied into the text as markup using only
            // local names and quoted attribute values, so prefixes are dropped.
            if (html) {
                buffer.append('<');
                buffer.append(lname);

                for (int i = 0, n = attrs.getLength(); i < n; ++i) {
                    buffer.append(' ');
                    buffer.append(attrs.getLocalName(i));
                    buffer.append('=');
                    buffer.append(XMLUtil.quoteXML(attrs.getValue(i)));
                }

                buffer.append('>');
            } else if ("name".equals(lname) || "parameters".equals(lname) || "category".equals(lname)
                    || "description".equals(lname) || "method".equals(lname) || "macro".equals(lname)) {
                // A field element is allowed only inside a function and never nested inside
                // another field.
                if (record == null || buffer != null || html) {
                    throwException();
                }
                buffer = new StringBuffer();

                if ("description".equals(lname)) {
                    // html stays on until the description closes, so nested tags are copied
                    // instead of being checked.
                    html = true; // Initialize HTML processing.
                }
            } else if ("intrinsic".equals(lname) || "runtime".equals(lname)) {
                // Only position is checked here; endElement sets the flag.
                if (record == null || buffer != null || html) {
                    throwException();
                }
            } else if ("function".equals(lname) || "functions".equals(lname)) {
                // Neither element may appear inside a function or a field; only a function element
                // starts a new record.
                if (record != null || buffer != null || html) {
                    throwException();
                }

                if ("function".equals(lname)) {
                    line = locator.getLineNumber();
                    column = locator.getColumnNumber();

                    record = new FunctionRecord();
                }
            } else {
                // Any other element outside a description makes the file invalid.
                throwException();
            }
        }

        public void endElement(String uri, String lname, String qname) throws SAXException {
            // Inside a description, closing tags are copied unless this is the description end
            // itself, which falls through to the field branch.
            if (html && !"description".equals(lname)) {
                buffer.append("</");
                buffer.append(lname);
                buffer.append('>');
            } else if ("function".equals(lname)) {
                // Counts how the function is implemented; exactly one kind is required. Example: a
                // record with both method and macro gives n = 2 and is rejected.
                int n = 0;

                if (record.intrinsic) {
                    ++n;
                }

                if (record.runtime) {
                    ++n;
                }

                if (record.method != null) {
                    ++n;
                }

                if (record.macro != null) {
                    ++n;
                }

                // Name, parameters, category and description are all required for every function.
                if (record.name == null || record.parameters == null || record.category == null
                        || record.description == null || n != 1) {
                    throwException();
                }

                records.add(record);
                record = null;
            } else if ("name".equals(lname) || "parameters".equals(lname) || "category".equals(lname)
                    || "description".equals(lname) || "method".equals(lname) || "macro".equals(lname)) {
                // Values are trimmed; only parameters may be empty, meaning a function that takes
                // no arguments.
                String value = buffer.toString().trim();

                if (value.length() == 0) {
                    if (!"parameters".equals(lname)) {
                        throwException();
                    }
                }

                if ("name".equals(lname)) {
                    // A repeated field element overwrites the earlier value, so the last one wins.
                    record.name = value;
                } else if ("parameters".equals(lname)) {
                    record.parameters = XMLUtil.splitList(value);
                } else if ("category".equals(lname)) {
                    record.category = value;
                } else if ("description".equals(lname)) {
                    record.description = value;
                } else if ("method".equals(lname)) {
                    record.method = value;
                } else if ("macro".equals(lname)) {
                    record.macro = value;
                }

                // Clearing buffer lets the next field start, and clearing html is what ends
                // description mode.
                buffer = null;
                html = false; // Turn off HTML processing.
            } else if ("intrinsic".equals(lname)) {
                record.intrinsic = true;
            } else if ("runtime".equals(lname)) {
                record.runtime = true;
            }
        }

        /**
         * Always throws; load catches it as a SAXParseException and reports the stored function
         * position.
         */
        private void throwException() throws SAXParseException {
            throw new SAXParseException(Msg.msg("invalidFunctionsFile"), null, systemId, line, column);
        }

        /**
         * Text outside field elements is dropped; inside a description it goes through
         * XMLUtil.escapeXML so it sits beside the copied tags as markup text.
         */
        public void characters(char[] str, int start, int length) throws SAXException {
            if (buffer != null) {
                if (html) {
                    XMLUtil.escapeXML(str, start, length, buffer);
                } else {
                    buffer.append(str, start, length);
                }
            }
        }
    }

    // ---

    private static final class FunctionRecord {
        /**
         * Plain holder filled by endElement; unset fields stay null or false, which the checks in
         * endElement rely on.
         */
        public String name;
        public String[] parameters;
        public String category;
        public String description;

        public boolean intrinsic;
        public boolean runtime;
        public String method;
        public String macro;
    }

    // --------------------------------------------------------------------

    /**
     * Returns a FormulaFunctions object initialized with predefined formula
     * functions.
     * 
     * @return Formula functions registry.
     */
    public static FormulaFunctions getRegistry() {
        if (registry == null) {
            // registry is assigned before initRegistry runs because initRegistry writes straight
            // into registry.functions.
            registry = new FormulaFunctions();
            initRegistry();
        }

        return registry;
    }

    private static void initRegistry() {
        // On a missing or unreadable help file the error goes to standard error and the registry
        // stays empty; since registry is no longer null, it is never retried.
        URL url = getHelpURL();

        if (url == null) {
            System.err.println("cannot find help.xml file");
            return;
        }

        FormulaFunction[] functions = null;

        try {
            functions = load(url, true);
        } catch (Exception e) {
            System.err.println("cannot load help.xml file:" + MiscUtil.reason(e));
            return;
        }

        // Fills the map directly, bypassing register and its predefined check; the caches are
        // still empty here, so nothing needs resetting.
        HashMap map = registry.functions;

        for (int i = 0; i < functions.length; ++i) {
            FormulaFunction function = functions[i];
            map.put(function.getName(), function);
        }
    }

    /**
     * Looks for the most specific locale file first and falls back to help.xml. Example: for
     * fr_FR_EURO it tries help_fr_FR_EURO.xml, help_fr_FR.xml, help_fr.xml, then help.xml. An
     * empty part is skipped as the last element of a name but still appears inside longer names.
     */
    private static URL getHelpURL() {
        Locale locale = Locale.getDefault();

        String[] v = new String[] { locale.getLanguage(), locale.getCountry(), locale.getVariant() };

        URL url = null;
        for (int i = v.length - 1; i >= 0; --i) {
            if (v[i] == null || v[i].length() == 0) {
                continue;
            }

            // E.g.: "help_fr_FR_EURO.xml"
            StringBuffer buf = new StringBuffer();
            buf.append("help");
            for (int j = 0; j <= i; ++j) {
                buf.append('_');
                buf.append(v[j]);
            }
            buf.append(".xml");

            String name = buf.toString();

            // The resource is resolved relative to this class's package through its Class object,
            // cached in a static field.
            url = (formulaFunctionsClass != null ? formulaFunctionsClass
                    : (formulaFunctionsClass = loadClass("com.obdelio.xmleditapp.spreadsheet.FormulaFunctions")))
                            .getResource(name);

            if (url != null) {
                break;
            }
        }

        if (url == null) {
            url = (formulaFunctionsClass != null ? formulaFunctionsClass
                    : (formulaFunctionsClass = loadClass("com.obdelio.xmleditapp.spreadsheet.FormulaFunctions")))
                            .getResource("help.xml");
        }

        return url;
    }

    // --------------------------------------------------------------------

    static Class functionLibraryClass;
    /**
     * Class objects looked up on first use and then reused.
     */
    static Class formulaFunctionsClass;

    /**
     * Turns the checked ClassNotFoundException into an error so callers need not declare it.
     */
    static Class loadClass(String qualifiedName) {
        try {
            return Class.forName(qualifiedName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
