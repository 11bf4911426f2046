/*
 * Turns CSS source text into a StyleSheet by driving a Parser that calls back into this loader as
 * its handler. Style-sheet and @media callbacks filter rules by the handled media. Selector
 * callbacks compile each selector into a Selector made of right-to-left matchers and tests.
 * Property callbacks are dispatched by reflection to a handleXxx method, which checks the values
 * and stores them in the current StyleSpec. A rule arrives as beginRule, one selector call per
 * selector, property calls, then endRule, which adds one rule per surviving selector. Per-load
 * fields are set by doLoad and cleared in its finally block, while static built-in screen and
 * print sheets are shared by all loaders and merged into sheets built through the public load
 * methods.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.AttributeSelector;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.ValueComponent;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A System CSS style sheet loader. It loads a style sheet from a file,
 * url, stream or string and returns an instance of
 * {@link com.obdelio.xmledit.stylesheet.StyleSheet StyleSheet}.
 *
 * <p><strong>Note:</strong> a loader keeps state while loading, so it
 * must not be used concurrently by several threads.</p>
 *
 * @see StyleSheet
 */
public final class StyleSheetLoader extends HandlerBase {
    /**
     * "screen" as a variable-length <code>String</code> array.
     */
    public static final String[] SCREEN = { "screen" };
    /**
     * "print" as a variable-length <code>String</code> array.
     */
    public static final String[] PRINT = { "print" };

    // The CSS parser used by this style sheet loader.
    private Parser parser;

    // The media we load style-sheet rules for.
    private String[] handledMedia = SCREEN;

    // Warnings accumulated while loading a style-sheet: syntax errors
    // and unsupported at-rules, selectors, pseudo-classes,
    // pseudo-elements, properties and values.
    private ArrayList warnings = new ArrayList();

    // Fields used internally while loading a style-sheet.
    private StyleSheet styleSheet;
    /**
     * Selectors compiled for the rule being parsed: beginRule creates the list, selector() appends
     * to it, and endRule reads it and sets it back to null.
     */
    private ArrayList selectors;
    /**
     * Declarations of the rule being parsed; every handleXxx method writes into this object, and
     * endRule hands this very object to the first selector's rule.
     */
    private StyleSpec spec;
    /**
     * Base against which values of type code 28 are resolved by the value helpers; set by
     * beginStyleSheet and endStyleSheet and reset to null when a load finishes.
     */
    private URL baseURL;

    // Builtin rules.
    private static boolean usingDefaultBuiltInRules;
    /**
     * Static, so one built-in configuration is shared by every loader in the process; this field
     * and the two below are assigned together, and only after doSetBuiltInRules has loaded
     * everything without warnings.
     */
    private static URL builtInRulesURL;
    /**
     * The screen and print sheets may be the same object, because doSetBuiltInRules parses a
     * second time only when the source names a print medium.
     */
    private static StyleSheet builtInScreenRules;
    private static StyleSheet builtInPrintRules;

    // A HashMap<String property-name, Method handle>.
    private static HashMap propertyHandlers = new HashMap();

    // Lookup all method named "handleFoo" or "handleFooBar" and remember
    // them in HashMap<String foo, Method> or HashMap<String foo-bar,
    // Method>. foo and foo-bar are considered CSS property-names.

    static {
        // propertyHandlers already holds a new HashMap here because its declaration comes before
        // this block. getDeclaredMethods includes private methods, so the private handlers below
        // are found.
        Method[] methods = getStyleSheetLoaderClass().getDeclaredMethods();

        for (int i = 0; i < methods.length; ++i) {
            Method m = methods[i];
            String name = m.getName();
            int len = name.length();

            // Only names that start with "handle" and are longer than six characters qualify, so a
            // method named just "handle" is skipped. The rest becomes a CSS property name:
            // handleMarginTop becomes margin-top and handleShowRowColumnLabels becomes
            // show-row-column-labels.
            if (len > 6 && name.indexOf("handle") == 0) {
                StringBuffer buf = new StringBuffer();
                // The first letter after the prefix is lowercased without a hyphen, so the derived
                // name never starts with '-'.
                buf.append(Character.toLowerCase(name.charAt(6)));

                for (int j = 7; j < len; ++j) {
                    char c = name.charAt(j);

                    // Each later uppercase letter starts a new hyphen-separated word; lowercase
                    // letters and digits are copied unchanged.
                    if (Character.isUpperCase(c)) {
                        buf.append('-');
                        buf.append(Character.toLowerCase(c));
                    } else {
                        buf.append(c);
                    }
                }

                // These keys are what property() looks up, so renaming a handleXxx method changes
                // which CSS property it serves without any other error.
                propertyHandlers.put(buf.toString(), m);
            }
        }
    }

    /**
     * Make ObdeLio XML Editor use its default builtin style sheet rules.
     * This method should be called before a style sheet is loaded.
     */
    public static void useDefaultBuiltInRules() {
        // Loads the bundled resource only until a call succeeds; if the load fails the flag stays
        // false and a later call tries again. getResource resolves the name relative to this
        // class's package and yields null when the resource is absent, in which case
        // doSetBuiltInRules installs no rules and still reports success.
        if (!usingDefaultBuiltInRules) {
            URL url =
            getStyleSheetLoaderClass().getResource("builtin.css");
            if (doSetBuiltInRules(url))
                usingDefaultBuiltInRules = true;
        }
    }

    /**
     * Return <code>true</code>  if ObdeLio XML Editor uses its default
     * builtin style sheet rules.
     */
    public static boolean usingDefaultBuiltInRules() {
        return usingDefaultBuiltInRules;
    }

    /**
     * Load default builtin style sheet rules from the specified URL and
     * make ObdeLio XML Editor use these rules. This method should be
     * called before a style sheet is loaded.
     *
     * @param url an URL pointing to the style sheet, or
     * <code>null</code> for no builtin rules.
     * @return <code>true</code> if the style sheet was loaded properly
     * without warnings (or if <code>url</code> is <code>null</code>).
     */
    public static boolean setBuiltInRules(URL url) {
        // Success clears the default flag, so a later useDefaultBuiltInRules call reloads the
        // bundled rules instead of returning early. On failure the previous built-in rules and
        // flag stay as they were.
        if (doSetBuiltInRules(url)) {
            usingDefaultBuiltInRules = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses the built-in source once for screen and, when needed, once more for print, then
     * installs the results. An IOException, a null result or any warning makes it return false
     * without touching the static fields.
     */
    private static boolean doSetBuiltInRules(URL url) {
        StyleSheet screen = null;
        StyleSheet print = null;

        // Load builtin rules.
        if (url != null) {
            // A fresh loader handles SCREEN by default. doLoad is given a null built-in sheet, so
            // the current built-ins are not merged into the new ones.
            StyleSheetLoader loader = new StyleSheetLoader();

            String data = null;
            StyleSheet styleSheet = null;

            try {
                // Load the source once; it may be parsed a second time
                // for print.
                data = ParseUtil.loadSource(url);
                // An IOException here leaves styleSheet null, which the check below turns into a
                // false return.
                styleSheet = loader.doLoad(data, url, null, null);
            } catch (IOException ignored) {
            }
            // Any warning, not only a syntax error, rejects the whole built-in sheet.
            if (styleSheet == null || loader.getWarnings().length > 0)
                return false;

            // Until print-specific rules are found, print shares the screen sheet object.
            screen = styleSheet;
            print = styleSheet;

            // The rules loaded above are those for screen. If the style
            // sheet contains print-specific rules, load it again for print.

            String[] media = styleSheet.getOtherMedia();
            // getOtherMedia holds the media recorded by beginStyleSheet and beginMedia, including
            // media whose rules were skipped. A print entry therefore means the screen pass may
            // have left some rules out.
            if (media != null && StringUtil.contains(media, PRINT[0])) {
                // The same loader is reused with PRINT and the string already read is parsed
                // again, so the source is fetched only once.
                loader.setHandledMedia(PRINT);
                styleSheet = null;

                try {
                    // doLoad clears the warnings first, so the check below sees only this second
                    // pass.
                    styleSheet = loader.doLoad(data, url, null, null);
                } catch (IOException ignored) {
                }
                if (styleSheet == null || loader.getWarnings().length > 0)
                    return false;

                print = styleSheet;
            }
        }

        // OK. Set builtin rules.
        builtInRulesURL = url;
        builtInScreenRules = screen;
        builtInPrintRules = print;

        return true;
    }

    /**
     * Return the {@link java.net.URL URL} of default builtin
     * style sheet rules or <code>null</code> if no default builtin
     * style sheet rules are used.
     *
     * @return see above.
     */
    public static URL getBuiltInRules() {
        return builtInRulesURL;
    }

    /**
     * Create a new style sheet loader.
     */
    public StyleSheetLoader() {
        // The parser reports each construct back to this loader, so one parser is paired with one
        // loader for its whole life.
        parser = new Parser();
        parser.setHandler(this);
    }

    /**
     * Specify the media you want to load style sheet rules for.
     *
     * @param media a combination of <code>{@link #SCREEN SCREEN}</code>
     * and <code>{@link #PRINT PRINT}</code>, or <code>null</code>
     * which means <code>SCREEN</code>.
     */
    public void setHandledMedia(String[] media) {
        // Null or empty means SCREEN. The names are copied lowercased into a new array, so
        // {"Print"} becomes {"print"}, and later changes to the caller's array do not reach this
        // loader.
        if (media == null || media.length == 0)
            media = SCREEN;

        handledMedia = new String[media.length];

        for (int i = 0; i < media.length; ++i)
            handledMedia[i] = media[i].toLowerCase();
    }

    /**
     * Return the media you want to load style sheet rules for.
     *
     * @see #setHandledMedia(String[])
     *
     * @return see above.
     */
    public String[] getHandledMedia() {
        // Returns the field itself rather than a copy.
        return handledMedia;
    }

    /**
     * Load a System CSS style sheet from a local file.
     *
     * @param file the local file the style sheet should be loaded from.
     * @return the instance of <code>StyleSheet</code> created from
     * <code>file</code>.
     * @exception IOException if an IO or parsing error occurs.
     */
    public StyleSheet load(File file) throws IOException {
        return load(file, null);
    }

    /**
     * Load an System CSS style sheet from a local file.
     *
     * <p>Note: <code>media</code> plays the same role as the
     * <code>media</code> attribute of a <code>LINK</code>
     * element in HTML.</p>
     *
     * @param file the local file the style sheet should be loaded from.
     * @param defaultMedia the default media of the style sheet.
     * @return the instance of <code>StyleSheet</code> created from
     * <code>file</code>.
     * @exception IOException if an IO or parsing error occurs.
     */
    public StyleSheet load(File file, String[] defaultMedia)
            throws IOException {
        // The file is turned into a URL, which then serves both as the source location and as the
        // base for relative URLs in the sheet.
        return load(FileUtil.fileToURL(file), defaultMedia);
    }

    /**
     * Load a System CSS style sheet from an arbitrary url.
     *
     * <p>Note: <code>defaultMedia</code> plays the same role as
     * the <code>media</code> attribute of a <code>LINK</code>
     * element in HTML.</p>
     *
     * @param url the url the style sheet should be loaded from.
     * @param defaultMedia the default media of the style sheet.
     * @return the instance of <code>StyleSheet</code> created from
     * <code>url</code>.
     * @exception IOException if an IO or parsing error occurs.
     */
    public StyleSheet load(URL url, String[] defaultMedia)
            throws IOException {
        // The whole source is read into a string before parsing starts; the same url then labels
        // the sheet and resolves relative URLs.
        String data = ParseUtil.loadSource(url);
        return load(data, url, defaultMedia);
    }

    /**
     * Load a System CSS style sheet from an arbitrary stream.
     *
     * <p>Note: <code>defaultMedia</code> plays the same role as
     * the <code>media</code> attribute of a <code>LINK</code>
     * element in HTML.</p>
     *
     * @param is the stream the style sheet should be loaded from.
     * @param encoding the encoding of <code>is</code>.
     * @param url a hint to resolve all relative URLs in
     * <code>is</code>, if any.
     * @param defaultMedia the default media of the style sheet.
     * @return the instance of <code>StyleSheet</code> created from
     * <code>is</code>.
     * @exception IOException if an IO or parsing error occurs.
     */
    public StyleSheet load(InputStream is, String encoding, URL url,
            String[] defaultMedia) throws IOException {
        // The stream is decoded with the given encoding and read fully before parsing starts.
        String data = ParseUtil.loadSource(is, encoding);
        return load(data, url, defaultMedia);
    }

    /**
     * Load a System CSS style sheet from a string.
     *
     * <p>Note: <code>defaultMedia</code> plays the same role as
     * the <code>media</code> attribute of a <code>LINK</code>
     * element in HTML.</p>
     *
     * @param data the string the style sheet should be loaded from.
     * @param url a hint to resolve all relative URLs in <code>data</code>,
     * if any.
     * @param defaultMedia the default media of the style sheet.
     * @return the instance of <code>StyleSheet</code> created from
     * <code>data</code>.
     * @exception IOException if an IO or parsing error occurs.
     */
    public StyleSheet load(String data, URL url, String[] defaultMedia)
            throws IOException {
        // Print built-ins are chosen as soon as the handled media include "print", so {"screen",
        // "print"} gets the print variant. When no built-ins are set the chosen sheet is null and
        // nothing is merged.
        StyleSheet builtin =
            (StringUtil.contains(handledMedia, PRINT[0]) ?
             builtInPrintRules : builtInScreenRules);
        return doLoad(data, url, defaultMedia, builtin);
    }

    private StyleSheet doLoad(String data, URL url, String[] defaultMedia,
            StyleSheet builtin)
            throws IOException {
        // Each call creates a new sheet, so one loader can be reused for several loads in
        // sequence; the built-in rules are added before any rule from data is parsed.
        styleSheet = new StyleSheet();
        styleSheet.setURL(url);
        styleSheet.setDefaultMedia(defaultMedia);
        if (builtin != null)
            styleSheet.addRules(builtin);

        Object lock = null;

        // getWarnings therefore reports only the most recent load.
        warnings.clear();

        try {
            // styleSheet is filled by the handler callbacks this parse triggers and is cleared in
            // the finally block right after, so the callbacks have to happen during this call.
            parser.parse(data, url, defaultMedia);
            // The return value is taken before the finally block clears the field, so the caller
            // still receives the sheet.
            return styleSheet;
        } finally {
            // Runs even when parsing throws, so no per-load field keeps pointing at this sheet,
            // its base URL or a half-built rule afterwards.
            baseURL = null;
            selectors = null;
            spec = null;
            styleSheet = null;
        }
    }

    /**
     * Return all warnings that occurred while loading style sheet rules.
     *
     * @return either an array of {@link Warning Warning} or a 0-length array.
     */
    public Warning[] getWarnings() {
        // Copies into a new array on each call, so a 0-length array is returned when nothing was
        // reported.
        Warning[] list = new Warning[warnings.size()];
        warnings.toArray(list);
        return list;
    }

    /*----------------------------------------------------------------------
     * HandlerBase methods
     */

    /**
     * Resolves the URI using the XML catalogs; returns <code>null</code>
     * if the resulting URL is malformed.
     */
    public URL resolveURI(String systemId, URL base) {
        // A MalformedURLException becomes a null result.
        URL url = null;

        try {
            url = XMLCatalogs.resolveURI(systemId, base);
        } catch (MalformedURLException ignored) {
        }

        return url;
    }

    /**
     * Returning false makes the parser skip the sheet's rules. The media are recorded before that
     * check, so doSetBuiltInRules can see print media even when the screen pass skipped them.
     */
    public boolean beginStyleSheet(URL url, String title, String[] media) {
        // Must keep track of all specified media.
        styleSheet.addOtherMedia(media);

        if (!containsHandledMedia(media))
            return false;

        // Without a title the sheet's own URL becomes the base; otherwise title is resolved
        // against url, which yields null when the result is malformed.
        if (title == null)
            baseURL = url;
        else
            baseURL = resolveURI(title, url);

        return true;
    }

    public void endStyleSheet(URL url, String title, String[] media) {
        // The base becomes the url passed with the end event.
        baseURL = url;
    }

    public boolean beginMedia(String[] media) {
        // Must keep track of all specified media.
        styleSheet.addOtherMedia(media);

        if (!containsHandledMedia(media))
            return false;

        return true;
    }

    public boolean beginPage(String pageName, String pseudoPage) {
        // Not handled. Return false so that all rules inside this
        // at-rule are ignored.
        return false;
    }

    public boolean beginFontFace() {
        // Not handled. Return false so that descriptors inside this
        // at-rule are ignored.
        return false;
    }

    /**
     * A missing prefix is stored under the empty string, which is the key that selector() and
     * contains-element use to look up the default namespace.
     */
    public void namespace(String prefix, String uri) {
        if (prefix == null)
            prefix = "";

        styleSheet.addNamespacePrefix(prefix, uri);
    }

    public void atRule(String name, String params, String block) {
        if (name.equals("extension")) {
            if (params == null || block != null) {
                warning(Msg.msg("invalidAtExtension"));
                return;
            }

            String[] arguments = StringUtil.splitArguments(params);
            if (arguments.length == 0 ||
                    !isJavaClassName(arguments[0])) {
                warning(Msg.msg("invalidAtExtension"));
                return;
            }

            // The whole argument list, class name first, is handed to the sheet.
            styleSheet.setExtensionInfo(arguments);
        }
    }

    /**
     * Every dot-separated piece must be a Java identifier: java.util.List passes, while 2d.Shape
     * fails because '2' cannot start an identifier.
     */
    private static final boolean isJavaClassName(String s) {
        String[] idents = StringUtil.split(s, '.');
        if (idents.length == 0)
            return false;

        for (int i = 0; i < idents.length; ++i) {
            if (!isJavaIdentifier(idents[i]))
                return false;
        }

        return true;
    }

    /**
     * Uses the language's identifier rules, so letters, '_' and '$' may start a name and digits
     * may follow.
     */
    private static final boolean isJavaIdentifier(String s) {
        int len = s.length();
        if (len == 0)
            return false;

        if (!Character.isJavaIdentifierStart(s.charAt(0)))
            return false;

        for (int i = 1; i < len; ++i) {
            if (!Character.isJavaIdentifierPart(s.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * Fresh per-rule state. A rule whose selectors are all rejected still collects its
     * declarations into this spec, but endRule then adds nothing.
     */
    public void beginRule() {
        selectors = new ArrayList();
        spec = new StyleSpec();
    }

    /**
     * Compiles one selector into a Selector and appends it to the current rule's list. An
     * undeclared prefix, an unknown or malformed attribute selector or pseudo, or a pseudo-element
     * outside the last compound records a warning and returns early. Only that selector is
     * dropped; the rule's other selectors still survive.
     */
    public void selector(SelectorComponent[] selectorSequence) {
        ArrayList matchers = new ArrayList();
        // 0 means no pseudo-element. Ids 1 to 5 are set only by pseudo-elements on the last
        // compound, and a later one in the same compound overwrites an earlier one.
        int pseudoElementId = 0;
        Object pseudoElementArgument = null;

        // The last compound-selector is the subject. Build an array of
        // "matchers": the first one corresponds to the subject (subject
        // code 0) and the array is ordered from right to left; each
        // following matcher records the combinator that links it to the
        // previous one.

        Selector.Matcher matcher = new Selector.Matcher();
        // Code 0 marks the matcher for the element the rule applies to.
        matcher.subject = 0;

        // Tests gathered for the compound being processed; replaced by a new list after each
        // compound.
        ArrayList tests = new ArrayList();

        // Process components from right to left.
        for (int i = selectorSequence.length - 1; i >= 0; --i) {
            // i == selectorSequence.length - 1 is the subject compound, the only place where
            // pseudo-elements are accepted.
            SelectorComponent sc = selectorSequence[i];

            // Possibly a wildcard =*.
            if (sc.elementPrefix == null) {
                // Element without any namespace prefix: belongs to the
                // "default namespace".
                Namespace namespace = styleSheet.prefixToNamespace("");
                // An unprefixed type selector takes the default namespace from @namespace, or
                // matches any namespace when none was declared.
                if (namespace == null) // no default namespace declared
                    namespace = Selector.ANY_NAMESPACE;

                // A universal selector in any namespace adds no test at all for the element. With
                // a concrete namespace it adds a type 1 test carrying that namespace.
                if (sc.elementName.charAt(0) == '*') {
                    if (namespace != Selector.ANY_NAMESPACE) {
                        Selector.Test test = new Selector.Test();
                        test.type = 1;
                        test.name = Name.get(namespace, "x");
                        tests.add(test);
                    }
                } else {
                    // Type 0 tests the element's namespace and local name together.
                    Selector.Test test = new Selector.Test();
                    test.type = 0;
                    test.name = Name.get(namespace, sc.elementName);
                    tests.add(test);
                }
            } else {
                Namespace namespace;
                // An explicit empty prefix, as in |E, means no namespace, '*' means any namespace,
                // and anything else must have been declared with @namespace.
                if (sc.elementPrefix.length() == 0) {
                    namespace = Namespace.NONE;
                } else if (sc.elementPrefix.charAt(0) == '*') {
                    namespace = Selector.ANY_NAMESPACE;
                } else {
                    namespace = styleSheet.prefixToNamespace(sc.elementPrefix);
                    // The whole selector is dropped; the other selectors of the same rule are
                    // still compiled.
                    if (namespace == null) {
                        warning(Msg.msg("undeclaredPrefix", sc.elementPrefix));
                        return;
                    }
                }

                if (sc.elementName.charAt(0) == '*') {
                    if (namespace != Selector.ANY_NAMESPACE) {
                        Selector.Test test = new Selector.Test();
                        test.type = 1;
                        test.name = Name.get(namespace, "x");
                        tests.add(test);
                    }
                } else {
                    Selector.Test test = new Selector.Test();
                    test.type = 0;
                    test.name = Name.get(namespace, sc.elementName);
                    tests.add(test);
                }
            }

            // This compound's attribute selectors add their tests after the element test.
            for (int j = 0; j < sc.attributeSelectors.length; ++j) {
                AttributeSelector as = sc.attributeSelectors[j];

                Selector.Test test = new Selector.Test();

                // A null name marks the #id and .class shorthands. They reuse type 4 and type 5
                // with the fixed ID and CLASS names, the same codes that [a=v] and [a~=v] produce
                // below; .note becomes a type 5 test on CLASS with value note.
                if (as.name == null) {
                    if (as.matcher == null || as.matcher.length() == 0 ||
                            as.value == null) {
                        warning(Msg.msg("invalidAttributeSelector"));
                        return;
                    }

                    switch (as.matcher.charAt(0)) {
                    case '#': // HTML4 specific
                        test.type = 4;
                        test.name = Selector.ID;
                        break;
                    case '.': // HTML4 specific
                        test.type = 5;
                        test.name = Selector.CLASS;
                        break;
                    default:
                        warning(Msg.msg("unknownAttributeSelector",
                                        as.matcher));
                        return;
                    }

                    test.value = as.value;
                } else {
                    // Unlike element names, attribute names without a prefix do not take the
                    // default namespace.
                    Namespace namespace;
                    if (as.prefix == null) {
                        // An unprefixed attribute-name always means no
                        // namespace.
                        namespace = Namespace.NONE;
                    } else if (as.prefix.length() == 0) {
                        // An empty prefix also means no namespace.
                        namespace = Namespace.NONE;
                    } else if (as.prefix.charAt(0) == '*') {
                        namespace = Selector.ANY_NAMESPACE;
                    } else {
                        namespace = styleSheet.prefixToNamespace(as.prefix);
                        if (namespace == null) {
                            warning(Msg.msg("undeclaredPrefix", as.prefix));
                            return;
                        }
                    }

                    test.name = Name.get(namespace, as.name);

                    // Without an operator or value the test only checks that the attribute is
                    // present, as type 3.
                    if (as.matcher == null || as.matcher.length() == 0 ||
                            as.value == null) {
                        test.type = 3;
                    } else {
                        // Only the operator's first character is examined: = gives 4, ~ gives 5, |
                        // gives 6, ^ gives 14, $ gives 15 and * gives 16, so ^= maps to 14.
                        switch (as.matcher.charAt(0)) {
                        case '=':
                            test.type = 4;
                            break;
                        case '~':
                            test.type = 5;
                            break;
                        case '|':
                            test.type = 6;
                            break;
                        case '^':
                            test.type = 14;
                            break;
                        case '$':
                            test.type = 15;
                            break;
                        case '*':
                            test.type = 16;
                            break;
                        default:
                            warning(Msg.msg("unknownAttributeSelector",
                                            as.matcher));
                            return;
                        }

                        test.value = as.value;
                    }
                }

                tests.add(test);
            }

            // Each accepted pseudo-class adds a test to this compound, while each pseudo-element
            // sets pseudoElementId and, for some, pseudoElementArgument.
            for (int j = 0; j < sc.pseudos.length; ++j) {
                ValueComponent pc = sc.pseudos[j];

                boolean unknown = false;
                boolean malformed = false;

                switch (pc.type) {
                case -8: // pseudo identifier
                    if (pc.stringValue.equals("before")) {
                        // Pseudo-elements are accepted only on the subject compound; in "p:before
                        // em" the check fails for p and the selector is dropped.
                        if (i != selectorSequence.length - 1) {
                            warning(Msg.msg("pseudoElementNotAllowed",
                                            "before"));
                            return;
                        }

                        pseudoElementId = 1;
                    } else if (pc.stringValue.equals("after")) {
                        if (i != selectorSequence.length - 1) {
                            warning(Msg.msg("pseudoElementNotAllowed",
                                            "after"));
                            return;
                        }

                        pseudoElementId = 2;
                    } else if (pc.stringValue.equals("first-child")) {
                        // Structural pseudo-classes add a test holding only a type code, with no
                        // name or value.
                        Selector.Test test = new Selector.Test();
                        test.type = 2;
                        tests.add(test);
                    } else if (pc.stringValue.equals("last-child")) {
                        Selector.Test test = new Selector.Test();
                        test.type = 8;
                        tests.add(test);
                    } else if (pc.stringValue.equals("first-of-type")) {
                        Selector.Test test = new Selector.Test();
                        test.type = 9;
                        tests.add(test);
                    } else if (pc.stringValue.equals("last-of-type")) {
                        Selector.Test test = new Selector.Test();
                        test.type = 10;
                        tests.add(test);
                    } else if (pc.stringValue.equals("comment")) {
                        if (i != selectorSequence.length - 1) {
                            warning(Msg.msg("pseudoElementNotAllowed",
                                            "comment"));
                            return;
                        }

                        pseudoElementId = 3;
                    } else if (pc.stringValue.equals("processing-instruction")) {
                        if (i != selectorSequence.length - 1) {
                            warning(Msg.msg("pseudoElementNotAllowed",
                                            "processing-instruction"));
                            return;
                        }

                        pseudoElementId = 4;
                    } else if (pc.stringValue.equals("attribute")) {
                        if (i != selectorSequence.length - 1) {
                            warning(Msg.msg("pseudoElementNotAllowed",
                                            "attribute"));
                            return;
                        }

                        pseudoElementId = 5;
                    } else if (pc.stringValue.equals("read-only")) {
                        Selector.Test test = new Selector.Test();
                        test.type = 13;
                        tests.add(test);
                    } else {
                        // Reported below as unknown, which drops the selector.
                        unknown = true;
                    }
                    break;

                case -27: // pseudo function
                    // The functional form sets the same pseudo-element id 5 as :attribute and may
                    // name one attribute as its argument.
                    if (pc.functionName.equals("attribute")) {
                        if (i != selectorSequence.length - 1) {
                            warning(Msg.msg("pseudoElementNotAllowed",
                                            "attribute"));
                            return;
                        }

                        pseudoElementId = 5;

                        // No argument leaves pseudoElementArgument null; exactly one argument must
                        // be a valid name; two or more are malformed.
                        if (pc.functionArguments.length == 1) {
                            ValueComponent arg = pc.functionArguments[0];
                            Namespace namespace = null;
                            String name = null;

                            switch (arg.type) {
                            // Type -31 is a prefixed name, mapped the same way as an attribute
                            // selector's prefix, except that '*' leads to a malformed warning.
                            case -31:
                                if (arg.prefix == null) {
                                    // An unprefixed attribute-name always
                                    // means no namespace.
                                    namespace = Namespace.NONE;
                                } else if (arg.prefix.length() == 0) {
                                    // An empty prefix also means no
                                    // namespace.
                                    namespace = Namespace.NONE;
                                } else if (arg.prefix.charAt(0) == '*') {
                                    // A '*' prefix leaves the namespace
                                    // undetermined: the name is rejected
                                    // below.
                                } else {
                                    namespace =
                                    styleSheet.prefixToNamespace(arg.prefix);
                                    if (namespace == null) {
                                        warning(Msg.msg("undeclaredPrefix",
                                                        arg.prefix));
                                        return;
                                    }
                                }

                                name = arg.stringValue;
                                break;

                            // Unprefixed arguments, of type -8 or -7, get no namespace.
                            case -8:
                            case -7:
                                namespace = Namespace.NONE;
                                name = arg.stringValue;
                                break;

                            default:
                                break;
                            }

                            // Also catches other argument types, which leave both namespace and
                            // name null. The break leaves only the switch, and malformed is
                            // reported after it.
                            if (!checkName(namespace, name)) {
                                malformed = true;
                                break;
                            }

                            // The argument is stored as a Name built from the namespace and local
                            // name.
                            pseudoElementArgument = Name.get(namespace, name);
                        } else if (pc.functionArguments.length != 0) {
                            malformed = true;
                        }
                    } else if (pc.functionName.
                               equals("processing-instruction")) {
                        if (i != selectorSequence.length - 1) {
                            warning(Msg.msg("pseudoElementNotAllowed",
                                            "processing-instruction"));
                            return;
                        }

                        pseudoElementId = 4;

                        // An optional single argument is kept as a plain string in
                        // pseudoElementArgument; other argument types or counts are malformed.
                        if (pc.functionArguments.length == 1) {
                            switch (pc.functionArguments[0].type) {
                            case -8:
                            case -7:
                                pseudoElementArgument =
                                pc.functionArguments[0].stringValue;
                                break;

                            default:
                                malformed = true;
                            }
                        } else if (pc.functionArguments.length != 0) {
                            malformed = true;
                        }
                    } else if (pc.functionName.equals("property")) {
                        String property = null;
                        String value = null;

                        // Takes property(name) or property(name, value). The two-argument case
                        // checks the value and then falls through to check the name.
                        // property(color) yields a type 11 test with key color; property(color,
                        // red) yields type 12 with value red.
                        switch (pc.functionArguments.length) {
                        case 2:
                            switch (pc.functionArguments[1].type) {
                            case -8:
                            case -7:
                                value = pc.functionArguments[1].stringValue;
                                break;

                            default:
                                malformed = true;
                            }
                            // Fall through.

                        case 1:
                            switch (pc.functionArguments[0].type) {
                            case -8:
                            case -7:
                                property = pc.functionArguments[0].stringValue;
                                break;

                            default:
                                malformed = true;
                            }
                            break;

                        default:
                            malformed = true;
                        }

                        // A malformed value argument still lets the name check run, but malformed
                        // stays true, so no test is added.
                        if (!malformed) {
                            Selector.Test test = new Selector.Test();
                            if (value == null) {
                                test.type = 11;
                            } else {
                                test.type = 12;
                                test.value = value;
                            }
                            test.key = property;
                            tests.add(test);
                        }
                    } else if (pc.functionName.
                               equals("contains-processing-instruction")) {
                        // Requires exactly one identifier or string argument, whose text goes into
                        // the value of a type 17 test.
                        if (pc.functionArguments.length == 1) {
                            switch (pc.functionArguments[0].type) {
                            case -8:
                            case -7:
                                Selector.Test test = new Selector.Test();
                                test.type = 17;
                                test.value =
                                pc.functionArguments[0].stringValue;
                                tests.add(test);
                                break;

                            default:
                                malformed = true;
                            }
                        } else {
                            malformed = true;
                        }
                    } else if (pc.functionName.equals("contains-element")) {
                        // Unlike attribute(), an unprefixed argument here uses the default
                        // namespace, or any namespace when none is declared, the same rule as for
                        // type selectors.
                        if (pc.functionArguments.length == 1) {
                            ValueComponent arg = pc.functionArguments[0];
                            Namespace namespace = null;
                            String name = null;

                            switch (arg.type) {
                            case -31:
                                if (arg.prefix.length() == 0) {
                                    namespace = Namespace.NONE;
                                } else if (arg.prefix.charAt(0) == '*') {
                                    namespace = Selector.ANY_NAMESPACE;
                                } else {
                                    namespace =
                                    styleSheet.prefixToNamespace(arg.prefix);
                                    if (namespace == null) {
                                        warning(Msg.msg("undeclaredPrefix",
                                                        arg.prefix));
                                        return;
                                    }
                                }

                                name = arg.stringValue;
                                break;

                            case -8:
                            case -7:
                                namespace = styleSheet.prefixToNamespace("");
                                if (namespace == null)
                                    namespace = Selector.ANY_NAMESPACE;

                                name = arg.stringValue;
                                break;

                            default:
                                malformed = true;
                            }

                            // checkName runs only for arguments of an accepted type; with
                            // ANY_NAMESPACE it demands an NCName.
                            if (!malformed && !checkName(namespace, name))
                                malformed = true;

                            if (!malformed) {
                                Selector.Test test = new Selector.Test();
                                test.type = 18;
                                test.name = Name.get(namespace, name);
                                tests.add(test);
                            }
                        } else {
                            malformed = true;
                        }
                    } else if (pc.functionName.equals("lang")) {
                        // lang requires one identifier or string argument, stored as the value of
                        // a type 7 test.
                        if (pc.functionArguments.length == 1) {
                            switch (pc.functionArguments[0].type) {
                            case -8:
                            case -7:
                                Selector.Test test = new Selector.Test();
                                test.type = 7;
                                test.value =
                                pc.functionArguments[0].stringValue;

                                tests.add(test);
                                break;

                            default:
                                malformed = true;
                            }
                        } else {
                            malformed = true;
                        }
                    } else {
                        unknown = true;
                    }
                    break;

                default:
                    unknown = true;
                    break;
                }

                // The warning names the function or identifier; other component types are shown as
                // ???.
                if (unknown || malformed) {
                    String pcName;
                    switch (pc.type) {
                    case -27:
                        pcName = pc.functionName;
                        break;
                    case -8:
                        pcName = pc.stringValue;
                        break;
                    default:
                        pcName = "???";
                    }

                    warning(Msg.msg(unknown ? "unknownPseudo" :
                                    "malformedPseudo", pcName));
                    // Returning drops this selector without affecting the rule's other selectors.
                    return;
                }
            }

            // End of current matcher.

            matcher.tests = new Selector.Test[tests.size()];
            // The compound's tests become a fixed array on its matcher.
            tests.toArray(matcher.tests);

            // Matchers are appended subject first, so the list runs right to left through the
            // selector.
            matchers.add(matcher);

            // Next matcher.

            matcher = new Selector.Matcher();
            tests = new ArrayList();

            // The new matcher belongs to the compound on the left. Its subject code comes from the
            // combinator recorded on the component just processed: '>' gives 1, '+' gives 2 and
            // anything else 3. After the leftmost compound this matcher is created but never
            // added, so the array has one matcher per compound.
            switch (sc.combinator) {
            case '>': // parent
                matcher.subject = 1;
                break;
            case '+': // previous element
                matcher.subject = 2;
                break;
            default: // ancestor
                matcher.subject = 3;
                break;
            }
        }

        // For a selector of two compounds the array holds two matchers, the subject's first.
        Selector.Matcher[] matcherArray =
        new Selector.Matcher[matchers.size()];
        matchers.toArray(matcherArray);

        // Appended in source order, which endRule follows when it creates rules.
        selectors.add(new Selector(matcherArray, pseudoElementId,
                                   pseudoElementArgument));
    }

    /**
     * No namespace requires an XML Name, which may contain ':', while any other namespace,
     * ANY_NAMESPACE included, requires an NCName; "a:b" passes under NONE but fails otherwise. A
     * null namespace or name fails.
     */
    private static boolean checkName(Namespace namespace, String name) {
        if (namespace == null || name == null)
            return false;

        if (namespace == Namespace.NONE && !XMLUtil.isName(name))
            return false;

        if (namespace != Namespace.NONE && !XMLUtil.isNCName(name))
            return false;

        return true;
    }

    /**
     * A declaration reaches the rule's spec through the handler registered for its name; an
     * unknown name is reported as unsupported and skipped.
     */
    public void property(String name, ValueComponent[] values,
            boolean important) {
        Method m = (Method)propertyHandlers.get(name);
        if (m == null) {
            unsupportedProperty(name);
            return;
        }

        try {
            // values is wrapped as the single argument. Handlers read values[0] and ignore extra
            // values unless they expand a shorthand.
            m.invoke(this, new Object[] { values });
        } catch (InvocationTargetException e) {
            // Exceptions thrown by a handleFoo method.
            Throwable t = e.getTargetException();
            // The handler's own stack trace is printed before it is wrapped.
            t.printStackTrace(); // must see what happened
            // The wrapped exception is thrown back into the parser from this callback.
            throw wrapException(t);
        } catch (Exception e) {
            // Internal errors.
            throw wrapException(e);
        }
    }

    /**
     * Keeps only the class name and message: an IllegalArgumentException with message "bad"
     * becomes a RuntimeException with message "java.lang.IllegalArgumentException: bad".
     */
    private static RuntimeException wrapException(Throwable e) {
        String name = e.getClass().getName();
        String msg = e.getMessage();

        if (msg != null)
            name = name + ": " + msg;

        return new RuntimeException(name);
    }

    public void endRule() {
        // Zero selectors, when every one was dropped, means the rule's declarations are discarded.
        int size = selectors.size();
        if (size > 0) {
            // The first selector receives spec itself and each further one gets spec.copy(), so no
            // two rules hold the same StyleSpec object; for "h1, h2 { ... }" the h2 rule uses the
            // copy.
            styleSheet.addRule((Selector)selectors.get(0), spec);

            for (int i = 1; i < size; ++i) {
                StyleSpec st = spec.copy();
                styleSheet.addRule((Selector)selectors.get(i), st);
            }
        }

        // for gc
        selectors = null;
        spec = null;
    }

    // Warnings

    /**
     * A warning that occurred while loading style sheet rules.
     *
     * <p><code>lineNumber</code> and <code>columnNumber</code> give the
     * position in the style sheet identified by <code>url</code>.</p>
     *
     * @see #getWarnings()
     */
    public static class Warning {
        /**
         * Set once by the constructor; the fields are public and not final.
         */
        public URL url;
        public int lineNumber;
        public int columnNumber;
        public String message;

        public Warning(URL url, int lineNumber, int columnNumber,
                       String message) {
            this.url = url;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.message = message;
        }
    }

    /**
     * Syntax errors from the parser carry their own position and are stored as warnings rather
     * than thrown.
     */
    public void error(URL url, int lineNumber, int columnNumber,
            String msg) {
        warnings.add(new Warning(url, lineNumber, columnNumber,
                                 Msg.msg("syntaxError", msg)));
    }

    /**
     * Problems found by this loader are stamped with the parser's current URL, line and column at
     * the moment of the callback.
     */
    private void warning(String msg) {
        warnings.add(new Warning(parser.getURL(), parser.getLineNumber(),
                                 parser.getColumnNumber(), msg));
    }

    private void unsupportedProperty(String name) {
        warning(Msg.msg("unsupportedProperty", name));
    }

    private void unsupportedPropertyValue(String name) {
        warning(Msg.msg("unsupportedPropertyValue", name));
    }

    /**
     * Variant used when a detailed reason is available, as handleContent does.
     */
    private void unsupportedPropertyValue(String name, String message) {
        warning(Msg.msg("unsupportedPropertyValue2", name, message));
    }

    /**
     * True when media is null or empty, or when either side lists "all"; otherwise some handled
     * medium must appear in media. With handled {"screen"}, {"print", "screen"} gives true and
     * {"print"} gives false.
     */
    private boolean containsHandledMedia(String[] media) {
        if (media == null || media.length == 0 ||
                StringUtil.contains(media, "all") ||
                StringUtil.contains(handledMedia, "all")) {
            return true;
        }

        for (int i = 0; i < handledMedia.length; ++i) {
            if (StringUtil.contains(media, handledMedia[i]))
                return true;
        }

        return false;
    }

    /**
     * Single-side handlers read only values[0]; a null result is still stored in the spec and then
     * reported.
     */
    private void handleMarginTop(ValueComponent[] values) {
        spec.marginTop = getMargin(values[0]);
        if (spec.marginTop == null)
            unsupportedPropertyValue("margin-top");
    }

    private void handleMarginRight(ValueComponent[] values) {
        spec.marginRight = getMargin(values[0]);
        if (spec.marginRight == null)
            unsupportedPropertyValue("margin-right");
    }

    private void handleMarginBottom(ValueComponent[] values) {
        spec.marginBottom = getMargin(values[0]);
        if (spec.marginBottom == null)
            unsupportedPropertyValue("margin-bottom");
    }

    private void handleMarginLeft(ValueComponent[] values) {
        spec.marginLeft = getMargin(values[0]);
        if (spec.marginLeft == null)
            unsupportedPropertyValue("margin-left");
    }

    /**
     * Expands the shorthand by the CSS box rules: one value for all sides; two for top/bottom and
     * right/left; three for top, right/left, bottom; four clockwise from top. "margin: 1px 2px
     * 3px" gives top 1px, right 2px, bottom 3px and left 2px.
     */
    private void handleMargin(ValueComponent[] values) {
        switch (values.length) {
        case 1:
            spec.marginTop = getMargin(values[0]);

            spec.marginRight = spec.marginTop;
            spec.marginBottom = spec.marginTop;
            spec.marginLeft = spec.marginTop;
            break;
        case 2:
            spec.marginTop = getMargin(values[0]);
            spec.marginRight = getMargin(values[1]);

            spec.marginBottom = spec.marginTop;
            spec.marginLeft = spec.marginRight;
            break;
        case 3:
            spec.marginTop = getMargin(values[0]);
            spec.marginRight = getMargin(values[1]);
            spec.marginBottom = getMargin(values[2]);

            spec.marginLeft = spec.marginRight;
            break;
        case 4:
            spec.marginTop = getMargin(values[0]);
            spec.marginRight = getMargin(values[1]);
            spec.marginBottom = getMargin(values[2]);
            spec.marginLeft = getMargin(values[3]);
            break;
        default:
            spec.marginTop = spec.marginRight =
            spec.marginBottom = spec.marginLeft = null;
        }

        // All or nothing: one rejected part clears all four sides, including values set earlier in
        // the same rule by margin-top and the like.
        if (spec.marginTop == null || spec.marginRight == null ||
                spec.marginBottom == null || spec.marginLeft == null) {
            spec.marginTop = spec.marginRight =
            spec.marginBottom = spec.marginLeft = null;
            unsupportedPropertyValue("margin");
        }
    }

    /**
     * Type 28 is resolved against baseURL, types 29 and 30 pass unchanged, and any other type goes
     * through asPositiveLength, whose null result the callers report as unsupported.
     */
    private StyleValue getMargin(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28: // resolved against the base URL
                styleValue.resolveURL(baseURL);
                break;

            case 29:
            case 30:
                break;

            default:
                styleValue = styleValue.asPositiveLength();
                break;
            }
        }

        return styleValue;
    }

    private void handlePaddingTop(ValueComponent[] values) {
        spec.paddingTop = getPadding(values[0]);
        if (spec.paddingTop == null)
            unsupportedPropertyValue("padding-top");
    }

    private void handlePaddingRight(ValueComponent[] values) {
        spec.paddingRight = getPadding(values[0]);
        if (spec.paddingRight == null)
            unsupportedPropertyValue("padding-right");
    }

    private void handlePaddingBottom(ValueComponent[] values) {
        spec.paddingBottom = getPadding(values[0]);
        if (spec.paddingBottom == null)
            unsupportedPropertyValue("padding-bottom");
    }

    private void handlePaddingLeft(ValueComponent[] values) {
        spec.paddingLeft = getPadding(values[0]);
        if (spec.paddingLeft == null)
            unsupportedPropertyValue("padding-left");
    }

    /**
     * Same expansion and all-or-nothing reset as handleMargin, applied to the padding fields.
     */
    private void handlePadding(ValueComponent[] values) {
        switch (values.length) {
        case 1:
            spec.paddingTop = getPadding(values[0]);

            spec.paddingRight = spec.paddingTop;
            spec.paddingBottom = spec.paddingTop;
            spec.paddingLeft = spec.paddingTop;
            break;
        case 2:
            spec.paddingTop = getPadding(values[0]);
            spec.paddingRight = getPadding(values[1]);

            spec.paddingBottom = spec.paddingTop;
            spec.paddingLeft = spec.paddingRight;
            break;
        case 3:
            spec.paddingTop = getPadding(values[0]);
            spec.paddingRight = getPadding(values[1]);
            spec.paddingBottom = getPadding(values[2]);

            spec.paddingLeft = spec.paddingRight;
            break;
        case 4:
            spec.paddingTop = getPadding(values[0]);
            spec.paddingRight = getPadding(values[1]);
            spec.paddingBottom = getPadding(values[2]);
            spec.paddingLeft = getPadding(values[3]);
            break;
        default:
            spec.paddingTop = spec.paddingRight =
            spec.paddingBottom = spec.paddingLeft = null;
        }

        if (spec.paddingTop == null || spec.paddingRight == null ||
                spec.paddingBottom == null || spec.paddingLeft == null) {
            spec.paddingTop = spec.paddingRight =
            spec.paddingBottom = spec.paddingLeft = null;
            unsupportedPropertyValue("padding");
        }
    }

    /**
     * Like getMargin, except that type 30 is not passed through but goes through asPositiveLength.
     */
    private StyleValue getPadding(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 29:
                break;

            default:
                styleValue = styleValue.asPositiveLength();
                break;
            }
        }

        return styleValue;
    }

    /**
     * One border-style value serves the whole border; only values[0] is read.
     */
    private void handleBorderStyle(ValueComponent[] values) {
        spec.borderStyle = getBorderStyle(values[0]);
        if (spec.borderStyle == null)
            unsupportedPropertyValue("border-style");
    }

    /**
     * Only 28, which is resolved, 29 and 32 to 40 are kept; every other type is rejected.
     */
    private StyleValue getBorderStyle(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 29:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                break;

            default:
                styleValue = null;
                break;
            }
        }

        return styleValue;
    }

    private void handleBorderWidth(ValueComponent[] values) {
        spec.borderWidth = getBorderWidth(values[0]);
        if (spec.borderWidth == null)
            unsupportedPropertyValue("border-width");
    }

    /**
     * 29 and 41 to 43 pass unchanged; other types must be accepted by asPositiveLength.
     */
    private StyleValue getBorderWidth(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 29:
            case 41:
            case 42:
            case 43:
                break;

            default:
                styleValue = styleValue.asPositiveLength();
                break;
            }
        }

        return styleValue;
    }

    /**
     * Side colors call getColor with allowTransparent true, so type 44 is accepted here.
     */
    private void handleBorderTopColor(ValueComponent[] values) {
        spec.borderTopColor = getColor(values[0], true);
        if (spec.borderTopColor == null)
            unsupportedPropertyValue("border-top-color");
    }

    private void handleBorderRightColor(ValueComponent[] values) {
        spec.borderRightColor = getColor(values[0], true);
        if (spec.borderRightColor == null)
            unsupportedPropertyValue("border-right-color");
    }

    private void handleBorderBottomColor(ValueComponent[] values) {
        spec.borderBottomColor = getColor(values[0], true);
        if (spec.borderBottomColor == null)
            unsupportedPropertyValue("border-bottom-color");
    }

    private void handleBorderLeftColor(ValueComponent[] values) {
        spec.borderLeftColor = getColor(values[0], true);
        if (spec.borderLeftColor == null)
            unsupportedPropertyValue("border-left-color");
    }

    /**
     * Types 2 and 27 are converted with asColor, 28 is resolved, 29 passes, and 44 is kept only
     * when allowTransparent is true; handleColor is the only caller passing false.
     */
    private StyleValue getColor(ValueComponent vc, boolean allowTransparent) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 2:
            case 27:
                styleValue = styleValue.asColor();
                break;

            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 29:
                break;

            case 44:
                if (!allowTransparent)
                    styleValue = null;
                break;

            default:
                styleValue = null;
                break;
            }
        }

        return styleValue;
    }

    /**
     * Same one-to-four value expansion and all-or-nothing reset as handleMargin, for the four side
     * colors.
     */
    private void handleBorderColor(ValueComponent[] values) {
        switch (values.length) {
        case 1:
            spec.borderTopColor = getColor(values[0], true);

            spec.borderRightColor = spec.borderTopColor;
            spec.borderBottomColor = spec.borderTopColor;
            spec.borderLeftColor = spec.borderTopColor;
            break;
        case 2:
            spec.borderTopColor = getColor(values[0], true);
            spec.borderRightColor = getColor(values[1], true);

            spec.borderBottomColor = spec.borderTopColor;
            spec.borderLeftColor = spec.borderRightColor;
            break;
        case 3:
            spec.borderTopColor = getColor(values[0], true);
            spec.borderRightColor = getColor(values[1], true);
            spec.borderBottomColor = getColor(values[2], true);

            spec.borderLeftColor = spec.borderRightColor;
            break;
        case 4:
            spec.borderTopColor = getColor(values[0], true);
            spec.borderRightColor = getColor(values[1], true);
            spec.borderBottomColor = getColor(values[2], true);
            spec.borderLeftColor = getColor(values[3], true);
            break;
        default:
            spec.borderTopColor = spec.borderRightColor =
            spec.borderBottomColor = spec.borderLeftColor = null;
        }

        if (spec.borderTopColor == null || spec.borderRightColor == null ||
                spec.borderBottomColor == null ||
                spec.borderLeftColor == null) {
            spec.borderTopColor = spec.borderRightColor =
            spec.borderBottomColor = spec.borderLeftColor = null;
            unsupportedPropertyValue("border-color");
        }
    }

    /**
     * Values are positional: width, then style, then one color for all four sides.
     */
    private void handleBorder(ValueComponent[] values) {
        switch (values.length) {
        case 1:
            // A single value is read as a width; if it has type 29 the same object is also stored
            // as the style and as the four colors. Otherwise only borderWidth changes.
            spec.borderWidth = getBorderWidth(values[0]);

            if (spec.borderWidth == null)
                unsupportedPropertyValue("border");
            else if (spec.borderWidth.type == 29)
                spec.borderTopColor = spec.borderRightColor =
                spec.borderBottomColor = spec.borderLeftColor =
                spec.borderStyle = spec.borderWidth;
            break;

        case 2:
            spec.borderWidth = getBorderWidth(values[0]);
            spec.borderStyle = getBorderStyle(values[1]);

            // Only width and style are reset here; colors from earlier declarations stay.
            if (spec.borderWidth == null || spec.borderStyle == null) {
                spec.borderWidth = spec.borderStyle = null;
                unsupportedPropertyValue("border");
            }
            break;

        case 3:
            spec.borderWidth = getBorderWidth(values[0]);
            spec.borderStyle = getBorderStyle(values[1]);

            // One color object is shared by all four sides.
            spec.borderTopColor = spec.borderRightColor =
            spec.borderBottomColor = spec.borderLeftColor =
            getColor(values[2], true);

            // Checking borderTopColor is enough because all four sides hold the same value.
            if (spec.borderWidth == null || spec.borderStyle == null ||
                    spec.borderTopColor == null) {
                spec.borderWidth = spec.borderStyle =
                spec.borderTopColor = spec.borderRightColor =
                spec.borderBottomColor = spec.borderLeftColor = null;
                unsupportedPropertyValue("border");
            }
            break;

        default:
            // Zero or more than three values change nothing and are reported.
            unsupportedPropertyValue("border");
        }
    }

    private void handleBackgroundColor(ValueComponent[] values) {
        spec.backgroundColor = getColor(values[0], true);
        if (spec.backgroundColor == null)
            unsupportedPropertyValue("background-color");
    }

    private void handleColor(ValueComponent[] values) {
        // color passes false, so type 44 is rejected here, unlike the other color properties.
        spec.color = getColor(values[0], false);
        if (spec.color == null)
            unsupportedPropertyValue("color");
    }

    private void handleFontFamily(ValueComponent[] values) {
        spec.fontFamily = getFontFamily(values, 0);
        if (spec.fontFamily == null)
            unsupportedPropertyValue("font-family");
    }

    /**
     * Scans from start and returns the first acceptable value: with [X, Y] where X is rejected, Y
     * is returned. If none is acceptable, or start is past the end, the result is null.
     */
    private StyleValue getFontFamily(ValueComponent[] values, int start) {
        StyleValue styleValue = null;

        // The first supported value wins.
        for (int i = start; i < values.length; ++i) {
            styleValue = StyleValue.fromValueComponent(values[i], styleSheet);

            if (styleValue != null) {
                switch (styleValue.type) {
                case 28:
                    styleValue.resolveURL(baseURL);
                    break;

                case 29:
                case 45:
                case 46:
                case 47:
                    break;

                default:
                    styleValue = null;
                    break;
                }
            }

            // The loop stops at the first accepted family; later ones are not examined.
            if (styleValue != null)
                break;
        }

        return styleValue;
    }

    private void handleFontStyle(ValueComponent[] values) {
        spec.fontStyle = getFontStyle(values[0]);
        if (spec.fontStyle == null)
            unsupportedPropertyValue("font-style");
    }

    /**
     * 28 is resolved, 29, 31, 48 and 49 pass, and anything else is rejected.
     */
    private StyleValue getFontStyle(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 29:
            case 31:
            case 48:
            case 49:
                break;

            default:
                styleValue = null;
                break;
            }
        }

        return styleValue;
    }

    private void handleFontWeight(ValueComponent[] values) {
        spec.fontWeight = getFontWeight(values[0]);
        if (spec.fontWeight == null)
            unsupportedPropertyValue("font-weight");
    }

    /**
     * 28 is resolved, 29, 31 and 50 pass, and anything else is rejected.
     */
    private StyleValue getFontWeight(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 29:
            case 31:
            case 50:
                break;

            default:
                styleValue = null;
                break;
            }
        }

        return styleValue;
    }

    private void handleFontSize(ValueComponent[] values) {
        spec.fontSize = getFontSize(values[0]);
        if (spec.fontSize == null)
            unsupportedPropertyValue("font-size");
    }

    /**
     * The listed codes pass, type 20 must be greater than zero, and other types must be accepted
     * by asStrictlyPositiveLength, so a zero size is refused.
     */
    private StyleValue getFontSize(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 29:
            case 42:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
                break;

            case 20:
                if (styleValue.number <= 0)
                    styleValue = null;
                break;

            default:
                styleValue = styleValue.asStrictlyPositiveLength();
                break;
            }
        }

        return styleValue;
    }

    /**
     * Values are positional: 2 means size and family, 3 means style, size and family, 4 means
     * style, weight, size and family. The family scan starts at the last index, so only the last
     * value is tried as the family; "font: italic 12pt serif" is read as style, size and family.
     */
    private void handleFont(ValueComponent[] values) {
        ValueComponent vc = values[0];

        switch (values.length) {
        case 1:
            // A single value is only taken into account when it applies
            // to all font properties.
            StyleValue value = StyleValue.fromValueComponent(vc, styleSheet);

            // A recognized single value that is not type 29 is dropped without a warning.
            if (value == null)
                unsupportedPropertyValue("font");
            else if (value.type == 29)
                spec.fontStyle = spec.fontWeight =
                spec.fontSize = spec.fontFamily = value;
            break;

        case 2:
            spec.fontSize = getFontSize(vc);
            spec.fontFamily = getFontFamily(values, 1);

            // The reset clears only the fields this form sets; fontStyle and fontWeight from
            // earlier declarations remain.
            if (spec.fontSize == null || spec.fontFamily == null) {
                spec.fontSize = spec.fontFamily = null;
                unsupportedPropertyValue("font");
            }
            break;

        case 3:
            spec.fontStyle = getFontStyle(vc);
            spec.fontSize = getFontSize(values[1]);
            spec.fontFamily = getFontFamily(values, 2);

            if (spec.fontStyle == null || spec.fontSize == null ||
                    spec.fontFamily == null) {
                spec.fontStyle = spec.fontSize = spec.fontFamily = null;
                unsupportedPropertyValue("font");
            }
            break;

        case 4:
            spec.fontStyle = getFontStyle(vc);
            spec.fontWeight = getFontWeight(values[1]);
            spec.fontSize = getFontSize(values[2]);
            spec.fontFamily = getFontFamily(values, 3);

            if (spec.fontStyle == null || spec.fontWeight == null ||
                    spec.fontSize == null || spec.fontFamily == null) {
                spec.fontStyle = spec.fontWeight =
                spec.fontSize = spec.fontFamily = null;
                unsupportedPropertyValue("font");
            }
            break;

        // Zero or more than four values are reported and leave the font fields as they were.
        default:
            unsupportedPropertyValue("font");
            break;
        }
    }

    /**
     * Only values[0] is read; 28 is resolved, and 29, 32 and 59 to 61 pass.
     */
    private void handleTextDecoration(ValueComponent[] values) {
        spec.textDecoration = StyleValue.fromValueComponent(values[0],
                              styleSheet);

        if (spec.textDecoration != null) {
            switch (spec.textDecoration.type) {
            case 28:
                spec.textDecoration.resolveURL(baseURL);
                break;

            case 29:
            case 32:
            case 59:
            case 60:
            case 61:
                break;

            default:
                spec.textDecoration = null;
                break;
            }
        }

        if (spec.textDecoration == null)
            unsupportedPropertyValue("text-decoration");
    }

    /**
     * 28 is resolved, 29 and 62 to 64 pass, and anything else is refused.
     */
    private void handleTextAlign(ValueComponent[] values) {
        spec.textAlign = StyleValue.fromValueComponent(values[0], styleSheet);

        if (spec.textAlign != null) {
            switch (spec.textAlign.type) {
            case 28:
                spec.textAlign.resolveURL(baseURL);
                break;

            case 29:
            case 62:
            case 63:
            case 64:
                break;

            default:
                spec.textAlign = null;
                break;
            }
        }

        if (spec.textAlign == null)
            unsupportedPropertyValue("text-align");
    }

    /**
     * Uses asLength rather than asPositiveLength, the only handler in this class to do so.
     */
    private void handleTextIndent(ValueComponent[] values) {
        spec.textIndent = StyleValue.fromValueComponent(values[0], styleSheet);
        if (spec.textIndent != null) {
            switch (spec.textIndent.type) {
            case 28:
                spec.textIndent.resolveURL(baseURL);
                break;

            case 29:
                break;

            default:
                // A negative value is valid.
                spec.textIndent = spec.textIndent.asLength();
                break;
            }
        }

        if (spec.textIndent == null)
            unsupportedPropertyValue("text-indent");
    }

    /**
     * Only 28, which is resolved, 29 and 65 to 72 are kept.
     */
    private void handleVerticalAlign(ValueComponent[] values) {
        spec.verticalAlign = StyleValue.fromValueComponent(values[0],
                             styleSheet);

        if (spec.verticalAlign != null) {
            switch (spec.verticalAlign.type) {
            case 28:
                spec.verticalAlign.resolveURL(baseURL);
                break;

            case 29:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                break;

            default:
                spec.verticalAlign = null;
                break;
            }
        }

        if (spec.verticalAlign == null)
            unsupportedPropertyValue("vertical-align");
    }

    /**
     * A type 0 value must be greater than zero, 29 and 31 pass, 28 is resolved, and every other
     * type is refused.
     */
    private void handleLineHeight(ValueComponent[] values) {
        spec.lineHeight = StyleValue.fromValueComponent(values[0], styleSheet);

        if (spec.lineHeight != null) {
            switch (spec.lineHeight.type) {
            case 28:
                spec.lineHeight.resolveURL(baseURL);
                break;

            case 29:
            case 31:
                break;

            case 0:
                if (spec.lineHeight.number <= 0)
                    spec.lineHeight = null;
                break;

            default:
                spec.lineHeight = null;
                break;
            }
        }

        if (spec.lineHeight == null)
            unsupportedPropertyValue("line-height");
    }

    /**
     * 28 is resolved, 29, 31, 73 and 74 pass, and anything else is refused.
     */
    private void handleWhiteSpace(ValueComponent[] values) {
        spec.whiteSpace = StyleValue.fromValueComponent(values[0], styleSheet);
        if (spec.whiteSpace != null) {
            switch (spec.whiteSpace.type) {
            case 28:
                spec.whiteSpace.resolveURL(baseURL);
                break;

            case 29:
            case 31:
            case 73:
            case 74:
                break;

            default:
                spec.whiteSpace = null;
                break;
            }
        }

        if (spec.whiteSpace == null)
            unsupportedPropertyValue("white-space");
    }

    /**
     * Kept only for 28, which is resolved, 29, 32 and 75 to 90.
     */
    private void handleDisplay(ValueComponent[] values) {
        spec.display = StyleValue.fromValueComponent(values[0], styleSheet);
        if (spec.display != null) {
            switch (spec.display.type) {
            case 28:
                spec.display.resolveURL(baseURL);
                break;

            case 29:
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
                break;

            default:
                spec.display = null;
                break;
            }
        }

        if (spec.display == null)
            unsupportedPropertyValue("display");
    }

    /**
     * StyleValue.getLastParseError supplies a reason when one exists, which gives a more specific
     * warning.
     */
    private void handleContent(ValueComponent[] values) {
        spec.content = getContent(values);
        if (spec.content == null) {
            String msg = StyleValue.getLastParseError();
            if (msg != null)
                unsupportedPropertyValue("content", msg);
            else
                unsupportedPropertyValue("content");
        }
    }

    /**
     * All values are parsed together; a type 4 result is a list checked item by item, and any
     * other result is treated as a one-item list.
     */
    private StyleValue getContent(ValueComponent[] values) {
        StyleValue styleValue =
        StyleValue.fromValueComponents(values, styleSheet);

        if (styleValue != null) {
            StyleValue[] list;
            if (styleValue.type == 4)
                list = styleValue.list;
            else
                list = new StyleValue[] { styleValue };

            for (int i = 0; i < list.length; ++i) {
                StyleValue sv = list[i];

                // Types 22 and 28 are resolved against baseURL in place and the listed types pass.
                // The first other item makes the whole result null and ends the loop, so [A, B,
                // bad] yields null even though A and B were fine.
                switch (sv.type) {
                case 22:
                case 28:
                    sv.resolveURL(baseURL);
                    break;

                case 1:
                case 23:
                case 24:
                case 25:
                case 26:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 96:
                case 97:
                    break;

                default:
                    styleValue = null;
                    break;
                }

                if (styleValue == null)
                    break;
            }
        }

        return styleValue;
    }

    /**
     * 28 is resolved, type 30 passes, and other types must be accepted by asPositiveLength.
     */
    private void handleMarkerOffset(ValueComponent[] values) {
        spec.markerOffset = StyleValue.fromValueComponent(values[0], styleSheet);
        if (spec.markerOffset != null) {
            switch (spec.markerOffset.type) {
            case 28:
                spec.markerOffset.resolveURL(baseURL);
                break;

            case 30:
                break;

            default:
                spec.markerOffset = spec.markerOffset.asPositiveLength();
                break;
            }
        }

        if (spec.markerOffset == null)
            unsupportedPropertyValue("marker-offset");
    }

    private void handleWidth(ValueComponent[] values) {
        spec.width = getSize(values[0]);
        if (spec.width == null)
            unsupportedPropertyValue("width");
    }

    private void handleHeight(ValueComponent[] values) {
        spec.height = getSize(values[0]);
        if (spec.height == null)
            unsupportedPropertyValue("height");
    }

    /**
     * 28 is resolved, type 30 passes, type 20 must be above zero, and other types must be accepted
     * by asStrictlyPositiveLength.
     */
    private StyleValue getSize(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 30:
                break;

            case 20:
                if (styleValue.number <= 0)
                    styleValue = null;
                break;

            default:
                styleValue = styleValue.asStrictlyPositiveLength();
                break;
            }
        }

        return styleValue;
    }

    /**
     * Every value that fromValueComponent returns is accepted; only type 28 is changed, by
     * resolving it.
     */
    private void handleCaptionSide(ValueComponent[] values) {
        spec.captionSide = StyleValue.fromValueComponent(values[0], styleSheet);
        if (spec.captionSide != null) {
            switch (spec.captionSide.type) {
            case 28:
                spec.captionSide.resolveURL(baseURL);
                break;

            default:
                break;
            }
        }

        if (spec.captionSide == null)
            unsupportedPropertyValue("caption-side");
    }

    /**
     * One value sets both spacings, two set horizontal then vertical, and any other count clears
     * both.
     */
    private void handleBorderSpacing(ValueComponent[] values) {
        switch (values.length) {
        case 1:
            spec.borderHorizontalSpacing = spec.borderVerticalSpacing =
            getBorderSpacing(values[0]);
            break;
        case 2:
            spec.borderHorizontalSpacing = getBorderSpacing(values[0]);
            spec.borderVerticalSpacing = getBorderSpacing(values[1]);
            break;
        default:
            spec.borderHorizontalSpacing = spec.borderVerticalSpacing = null;
        }

        // Either side failing clears both.
        if (spec.borderHorizontalSpacing == null ||
                spec.borderVerticalSpacing == null) {
            spec.borderHorizontalSpacing =
            spec.borderVerticalSpacing = null;
            unsupportedPropertyValue("border-spacing");
        }
    }

    /**
     * Apart from resolving type 28, every value must be accepted by asPositiveLength.
     */
    private StyleValue getBorderSpacing(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            default:
                styleValue = styleValue.asPositiveLength();
                break;
            }
        }

        return styleValue;
    }

    private void handleRowSpan(ValueComponent[] values) {
        spec.rowSpan = getPositiveCount(values[0]);
        if (spec.rowSpan == null)
            unsupportedPropertyValue("row-span");
    }

    private void handleColumnSpan(ValueComponent[] values) {
        spec.columnSpan = getPositiveCount(values[0]);
        if (spec.columnSpan == null)
            unsupportedPropertyValue("column-span");
    }

    /**
     * Type 0 only, and its number truncated to int must be at least 1: 0.5 truncates to 0 and is
     * refused, while 2.7 truncates to 2 and is accepted with its number left at 2.7.
     */
    private StyleValue getPositiveCount(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 0:
                if ((int)styleValue.number <= 0)
                    styleValue = null;
                break;

            default:
                styleValue = null;
                break;
            }
        }

        return styleValue;
    }

    private void handleStartColumn(ValueComponent[] values) {
        spec.startColumn = getCount(values[0]);
        if (spec.startColumn == null)
            unsupportedPropertyValue("start-column");
    }

    /**
     * Same as getPositiveCount but zero is allowed: -0.5 truncates to 0 and passes, while -1 is
     * refused.
     */
    private StyleValue getCount(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 0:
                if ((int)styleValue.number < 0)
                    styleValue = null;
                break;

            default:
                styleValue = null;
                break;
            }
        }

        return styleValue;
    }

    private void handleShowRowColumnLabels(ValueComponent[] values) {
        spec.showRowColumnLabels = getBoolean(values[0]);
        if (spec.showRowColumnLabels == null)
            unsupportedPropertyValue("show-row-column-labels");
    }

    private void handleCollapsible(ValueComponent[] values) {
        spec.collapsible = getBoolean(values[0]);
        if (spec.collapsible == null)
            unsupportedPropertyValue("collapsible");
    }

    private void handleCollapsed(ValueComponent[] values) {
        spec.collapsed = getBoolean(values[0]);
        if (spec.collapsed == null)
            unsupportedPropertyValue("collapsed");
    }

    /**
     * Apart from resolving type 28, only codes 103 and 104 pass.
     */
    private StyleValue getBoolean(ValueComponent vc) {
        StyleValue styleValue = StyleValue.fromValueComponent(vc, styleSheet);

        if (styleValue != null) {
            switch (styleValue.type) {
            case 28:
                styleValue.resolveURL(baseURL);
                break;

            case 103:
            case 104:
                break;

            default:
                styleValue = null;
                break;
            }
        }

        return styleValue;
    }

    private void handleNotCollapsibleHead(ValueComponent[] values) {
        // Possible values = 0, 1, 2, ...
        spec.notCollapsibleHead = getCount(values[0]);
        if (spec.notCollapsibleHead == null)
            unsupportedPropertyValue("not-collapsible-head");
    }

    private void handleNotCollapsibleFoot(ValueComponent[] values) {
        // Possible values = 0, 1, 2, ...
        spec.notCollapsibleFoot = getCount(values[0]);
        if (spec.notCollapsibleFoot == null)
            unsupportedPropertyValue("not-collapsible-foot");
    }

    /**
     * Checked by the same rules as content, but without the detailed parse error in the warning.
     */
    private void handleCollapsedContent(ValueComponent[] values) {
        spec.collapsedContent = getContent(values);
        if (spec.collapsedContent == null)
            unsupportedPropertyValue("collapsed-content");
    }

    private void handleCollapsedContentAlign(ValueComponent[] values) {
        // Horizontal alignment of collapsed-content.
        spec.collapsedContentAlign =
        StyleValue.fromValueComponent(values[0], styleSheet);

        // Accepts 30 and 62 to 64, the same codes as text-align except 30 in place of 29.
        if (spec.collapsedContentAlign != null) {
            switch (spec.collapsedContentAlign.type) {
            case 28:
                spec.collapsedContentAlign.resolveURL(baseURL);
                break;

            case 30:
            case 62:
            case 63:
            case 64:
                break;

            default:
                spec.collapsedContentAlign = null;
                break;
            }
        }

        if (spec.collapsedContentAlign == null)
            unsupportedPropertyValue("collapsed-content-align");
    }

    private void handleAttributeContentLeft(ValueComponent[] values) {
        spec.attributeContentLeft = getContent(values);
        if (spec.attributeContentLeft == null)
            unsupportedPropertyValue("attribute-content-left");
    }

    private void handleAttributeContentMiddle(ValueComponent[] values) {
        spec.attributeContentMiddle = getContent(values);
        if (spec.attributeContentMiddle == null)
            unsupportedPropertyValue("attribute-content-middle");
    }

    private void handleAttributeContentRight(ValueComponent[] values) {
        spec.attributeContentRight = getContent(values);
        if (spec.attributeContentRight == null)
            unsupportedPropertyValue("attribute-content-right");
    }

    private void handleShowAttribute(ValueComponent[] values) {
        // Whether the attributes of this element are visible or not.
        spec.showAttribute = StyleValue.fromValueComponent(values[0], styleSheet);
        // Apart from resolving type 28, only codes 105 to 107 pass.
        if (spec.showAttribute != null) {
            switch (spec.showAttribute.type) {
            case 28:
                spec.showAttribute.resolveURL(baseURL);
                break;

            case 105:
            case 106:
            case 107:
                break;

            default:
                spec.showAttribute = null;
                break;
            }
        }

        if (spec.showAttribute == null)
            unsupportedPropertyValue("show-attribute");
    }

    /*----------------------------------------------------------------------
     * main()
     */

    /**
     * Loads the style sheet given on the command line and prints the
     * warnings, if any.
     *
     * @param args command line.
     */
    public static void main(String[] args) {
        // Exit status 1 for bad usage and 2 when the file cannot be loaded; warnings alone still
        // end normally.
        if (args.length != 1 || !new File(args[0]).isFile()) {
            System.err.println("usage: java com.obdelio.xmledit.stylesheet." +
                               "StyleSheetLoader css_file");
            System.exit(1);
        }

        StyleSheetLoader loader = new StyleSheetLoader();
        StyleSheet ss = null;

        try {
            ss = loader.load(new File(args[0]));
        } catch (IOException e) {
            String txt = e.getMessage();
            if (txt == null)
                txt = e.getClass().getName();

            System.err.println("cannot load '" + args[0] + "': " + txt);
            System.exit(2);
        }

        Warning[] warnings = loader.getWarnings();
        if (warnings.length > 0) {
            for (int i = 0; i < warnings.length; ++i) {
                Warning w = warnings[i];
                // Each warning is printed to standard error as url:W:line:column: message.
                System.err.println(w.url.toExternalForm() + ":W:" +
                                   w.lineNumber + ":" + w.columnNumber +
                                   ": " + w.message);
            }

            return;
        }
    }

    /**
     * Has no initializer, so the value stored while the static block above runs is not overwritten
     * later in class initialization.
     */
    static Class styleSheetLoaderClass;

    /**
     * Resolves the class by name on first use and caches it for later calls.
     */
    static Class getStyleSheetLoaderClass() {
        if (styleSheetLoaderClass == null) {
            styleSheetLoaderClass =
            classForName("com.obdelio.xmledit.stylesheet.StyleSheetLoader");
        }

        return styleSheetLoaderClass;
    }

    /**
     * A missing class is turned into NoClassDefFoundError, an Error that callers need not declare.
     */
    static Class classForName(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            // Should never occur.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
