/*
 * Turns CSS source into a StyleSheet of selector-to-StyleSpec rules by acting as the callback
 * handler of a CSS parser. A load call creates a fresh StyleSheet, adds the process-wide built-in
 * rules for the handled media, and runs the parser, which calls back beginStyleSheet, beginMedia,
 * namespace, atRule, beginRule, selector, property and endRule in source order. Selectors are
 * rebuilt from right to left into matchers and tests, and each declaration is dispatched by
 * reflection to a private handleXxx method that checks its values and stores them in the current
 * StyleSpec. Invalid selectors and values do not stop a load: they are collected as Warnings and
 * read with getWarnings after the load returns. Per-load fields are set at the start of doLoad and
 * cleared in its finally block, so one instance serves one load at a time.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.cssparser.AttributeSelector;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ParserEx;
import com.obdelio.xmledit.cssparser.Pseudo;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.SimpleSelector;
import com.obdelio.xmledit.cssparser.TypeSelector;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends HandlerBase so that the parser it owns can call back into it; static members manage the
 * built-in rules that loads prepend, and instance members hold the state of the load in progress.
 */
public final class StyleSheetLoader extends HandlerBase
{
    // --------------------------------------------------------------------
    // Built-in rules
    // --------------------------------------------------------------------

    private static boolean usingDefaultBuiltInRules;
    /**
     * Source of the current built-in rules, or null when none are set; it changes only when
     * doSetBuiltInRules succeeds.
     */
    private static URL builtInRulesURL;
    /**
     * Built-in rules parsed with screen as the handled medium; load copies them into each new
     * style sheet unless the loader handles print.
     */
    private static StyleSheet builtInScreenRules;
    /**
     * Built-in rules for print; the same object as the screen rules unless the built-in source
     * lists print among its media.
     */
    private static StyleSheet builtInPrintRules;

    /**
     * Installs the builtin.css resource found beside this class, doing nothing while the default
     * is already in place. If the resource is absent, getResource gives null, doSetBuiltInRules
     * clears the built-in rules and still reports success, so the flag is set anyway.
     */
    public static void useDefaultBuiltInRules()
    {
        if (!usingDefaultBuiltInRules)
        {
            URL url =
                StyleSheetLoader.class.getResource(
                    "builtin.css");
            // The flag is set only after the rules were replaced, so a failed parse keeps both the
            // old rules and the old flag value.
            if (doSetBuiltInRules(url))
                usingDefaultBuiltInRules = true;
        }
    }
    
    public static boolean usingDefaultBuiltInRules()
    {
        return usingDefaultBuiltInRules;
    }

    /**
     * Replaces the built-in rules with those at url, or removes them when url is null; returns
     * false and keeps the previous rules if parsing fails or yields any warning.
     */
    public static boolean setBuiltInRules(URL url)
    {
        if (doSetBuiltInRules(url))
        {
            // Custom rules are now in force, so a later useDefaultBuiltInRules reloads the default
            // resource instead of returning early.
            usingDefaultBuiltInRules = false;
            return true;
        }
        else
            return false;
    }

    /**
     * Parses the rules at url once for screen and, when the source mentions print, a second time
     * for print, then commits all three static fields together only if every parse succeeded
     * without a single warning. A null url commits nulls and returns true.
     */
    private static boolean doSetBuiltInRules(URL url)
    {
        StyleSheet screenRules = null;
        StyleSheet printRules = null;

        if (url != null)
        {
            // Load "screen" rules.

            StyleSheetLoader loader = new StyleSheetLoader();
            String source = null;
            StyleSheet rules = null;

            // An IOException while reading or parsing leaves rules null, which the check below
            // turns into a false result.
            try
            {
                source = com.obdelio.xmledit.cssparser.ParseUtil.loadSource(url);
                // No built-in rules are passed, so the built-in sheet is never merged into itself;
                // the fresh loader handles screen media by default.
                rules = loader.doLoad(source, url, null, null);
            }
            catch (IOException e)
            {
                // nothing;
            }

            // Any warning rejects the whole built-in sheet; nothing has been committed yet, so the
            // previous built-in rules stay in force.
            if (rules == null || loader.getWarnings().length > 0)
                return false;

            // Until a print variant is parsed, both media share this one StyleSheet object.
            printRules = screenRules = rules;

            // Then "print" rules.

            String[] otherMedia = rules.getOtherMedia();
            // beginStyleSheet and beginMedia record every medium they meet, handled or not, so
            // this list tells whether some part of the source targets print and needs a separate
            // parse.
            if (otherMedia != null && StringList.contains(otherMedia, PRINT[0]))
            {
                // The same loader and source are parsed again, now keeping print blocks and
                // skipping screen-only ones; doLoad clears the warnings of the first pass before
                // parsing.
                loader.setHandledMedia(PRINT);

                rules = null;
                try
                {
                    rules = loader.doLoad(source, url, null, null);
                }
                catch (IOException e)
                {
                    // nothing
                }

                if (rules == null || loader.getWarnings().length > 0)
                    return false;

                printRules = rules;
            }
        }

        // Reached only when every parse succeeded or url is null, so the three fields always
        // describe the same source.
        builtInRulesURL = url;
        builtInScreenRules = screenRules;
        builtInPrintRules = printRules;

        return true;
    }

    /**
     * Returns the url last committed by doSetBuiltInRules, which is not necessarily builtin.css.
     */
    public static URL getBuiltInRules()
    {
        return builtInRulesURL;
    }

    // ----------------------------------------------------------------

    private static HashMap<String, Method> propertyHandlers;

    /**
     * Builds the property-to-handler table once, when the class is loaded: each declared method
     * whose name starts with handle and has more after it is filed under a CSS-style name made by
     * lower-casing the first following letter and turning each later capital into a dash plus its
     * lower case. Example: handleBorderTopLeftRadius is filed as border-top-left-radius,
     * handleMargin as margin.
     */
    static
    {
        propertyHandlers = new HashMap<String, Method>();

        Method[] m = StyleSheetLoader.class.getDeclaredMethods();
        for (int i = 0; i < m.length; ++i)
        {
            Method method = m[i];
            String name = method.getName();
            int nameChars = name.length();

            // Skips names of six characters or fewer, such as handle itself, and every name not
            // starting with handle, such as getMargin.
            if (nameChars <= 6 || name.indexOf("handle") != 0)
                continue;

            StringBuilder buf = new StringBuilder();
            buf.append(Character.toLowerCase(name.charAt(6)));

            for (int j = 7; j < nameChars; ++j)
            {
                char c = name.charAt(j);
                if (Character.isUpperCase(c))
                {
                    buf.append('-');
                    buf.append(Character.toLowerCase(c));
                }
                else
                    buf.append(c);
            }

            // Any method whose name starts with handle becomes a property handler, so such methods
            // must take exactly one ValueComponent[] argument, which is how property invokes them.
            propertyHandlers.put(buf.toString(), method);
        }
    }

    /**
     * One problem found during a load: the position the parser reported and a localized message.
     */
    public static class Warning
    {
        public URL url;
        public int lineNumber;
        public int columnNumber;
        public String message;

        public Warning(
            URL url, int lineNumber, int columnNumber, String message)
        {
            this.url = url;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.message = message;
        }
    }

    /**
     * Default handled media; setHandledMedia falls back to it for null or empty input.
     */
    public static final String[] SCREEN = new String[] {"screen"};
    /**
     * Choosing this media list makes load use the print built-in rules; PRINT[0] is also the name
     * searched for among a sheet's other media.
     */
    public static final String[] PRINT = new String[] {"print"};

    /**
     * Names the parser is told to treat as pseudo-elements; addTest for a Pseudo decides which of
     * them are accepted and where.
     */
    private static final String[] PSEUDO_ELEMENT_NAMES = new String[] {
        "first-line", "first-letter", "before", "after", "attribute",
        "comment", "processing-instruction"
    };

    /**
     * Media whose rules are kept; lower case whenever set through setHandledMedia.
     */
    private String[] handledMedia = SCREEN;
    private Parser parser = new ParserEx();
    /**
     * Warnings of the most recent load only; doLoad empties it before parsing.
     */
    private ArrayList<Warning> warnings;
    /**
     * Two-slot out parameter for addTest on a Pseudo: slot 0 receives the pseudo-element kind and
     * slot 1 its optional argument, a Name or a String. It is shared by all pseudo selectors and
     * cleared at the end of each load.
     */
    private Object[] pseudoElementInfo;
    
    /**
     * Wires the parser to this handler; the new loader is ready to load with screen media and no
     * warnings.
     */
    public StyleSheetLoader()
    {
        parser.setPseudoElementNames(PSEUDO_ELEMENT_NAMES);
        parser.setHandler(this);
        warnings = new ArrayList<Warning>();
        pseudoElementInfo = new Object[2];
    }

    /**
     * Stores a new lower-cased array, so later changes to the caller's array have no effect.
     * Example: {"Print"} becomes {"print"}, which also makes load choose the print built-in rules.
     */
    public void setHandledMedia(String[] media)
    {
        if (media == null || media.length == 0)
            media = SCREEN;

        handledMedia = new String[media.length];
        for (int i = 0; i < media.length; ++i)
            handledMedia[i] = media[i].toLowerCase();
    }

    public String[] getHandledMedia()
    {
        return handledMedia;
    }

    /**
     * Loads a file with no default media; see load(URL, String[]).
     */
    public StyleSheet load(File file)
        throws IOException
    {
        return load(file, null);
    }

    /**
     * Converts the file to a URL, which also becomes the style sheet's URL and the base for
     * relative references in it.
     */
    public StyleSheet load(File file, String[] defaultMedia)
        throws IOException
    {
        URL url = com.obdelio.util.FileUtil.fileToURL(file);
        return load(url, defaultMedia);
    }

    /**
     * Reads the whole source at url before parsing; an IOException from reading reaches the
     * caller.
     */
    public StyleSheet load(URL url, String[] defaultMedia)
        throws IOException
    {
        String source = ParseUtil.loadSource(url);
        return load(source, url, defaultMedia);
    }

    /**
     * Like the URL form, but reads from a stream in the given encoding; url still serves as the
     * sheet's URL and base.
     */
    public StyleSheet load(
        InputStream in, String encoding, URL url, String[] defaultMedia)
        throws IOException
    {
        String source = ParseUtil.loadSource(in, encoding);
        return load(source, url, defaultMedia);
    }

    /**
     * Entry point shared by every public load overload: chooses the print built-in rules when the
     * handled media contain print and the screen ones otherwise, either of which may be null.
     */
    public StyleSheet load(String source, URL url, String[] defaultMedia)
        throws IOException
    {
        return doLoad(source,
                      url,
                      defaultMedia,
                      StringList.contains(handledMedia, PRINT[0])?
                          builtInPrintRules : builtInScreenRules);
    }

    /**
     * Runs one parse. The StyleSheet is created and set up here because every parser callback
     * writes into the styleSheet field; built-in rules are added first, so rules from the source
     * come after them. The sheet is returned even when warnings were recorded.
     */
    private StyleSheet doLoad(
        String source,
        URL url, String[] defaultMedia, StyleSheet builtInRules)
        throws IOException
    {
        styleSheet = new StyleSheet();
        styleSheet.setURL(url);
        styleSheet.setDefaultMedia(defaultMedia);

        if (builtInRules != null)
            styleSheet.addRules(builtInRules);

        // Cleared after the built-in rules are copied but before parsing, so getWarnings reports
        // only on this source.
        warnings.clear();

        // The finally block runs after success and after any exception, so even a parse that
        // throws leaves no stale base URL, rule, spec or sheet for the next load.
        try
        {
            parser.parse(source, url, defaultMedia);
            return styleSheet;
        }
        finally
        {
            // Reset the per-load state.
            pseudoElementInfo[0] = pseudoElementInfo[1] = null;
            baseURL = null;
            selectors = null;
            spec = null;
            useDefaultAttributeValues = false;
            styleSheet = null;
        }
    }

    /**
     * Returns a new array on each call; it is empty when the last load found nothing to report.
     */
    public Warning[] getWarnings()
    {
        Warning[] array = new Warning[warnings.size()];
        warnings.toArray(array);
        return array;
    }

    /**
     * Resolves uri against baseURL through the XML catalogs; a malformed URL is reported as a
     * warning at the parser's position and yields null instead of an exception.
     */
    public URL resolveURI(String uri, URL baseURL)
    {
        try
        {
            return XMLCatalogs.resolveURI(uri, baseURL);
        }
        catch (MalformedURLException e)
        {
            warning(Msg.msg("malformedURL", uri));
            return null;
        }
    }

    /**
     * Called for the sheet itself and for each imported sheet. The media are recorded before the
     * check so that getOtherMedia also lists unhandled media. When accepted, baseURL becomes the
     * imported sheet's resolved location, or the given base when systemID is null, so that
     * relative URLs in its values resolve against the right place.
     */
    public boolean beginStyleSheet(
        URL base, String systemID, String[] media)
    {
        styleSheet.addOtherMedia(media);
        if (!containsHandledMedia(media))
            return false;

        if (systemID == null)
            baseURL = base;
        else
            baseURL = resolveURI(systemID, base);

        return true;
    }

    /**
     * Sets baseURL back to the base the import was resolved against, ending the effect of the
     * imported sheet's location.
     */
    public void endStyleSheet(
        URL base, String systemID, String[] media)
    {
        baseURL = base;
    }

    public boolean beginMedia(String[] media)
    {
        styleSheet.addOtherMedia(media);
        if (!containsHandledMedia(media))
            return false;

        return true;
    }

    /**
     * True when media is null or empty, when either list contains all, when any handled medium
     * appears in media, or when media contains obdelio-xml-editor. Example: with handled {screen},
     * media {print, tv} gives false and media {print, obdelio-xml-editor} gives true. Only
     * handledMedia is lower-cased, so the strings in media are compared as given.
     */
    private boolean containsHandledMedia(String[] media)
    {
        if (media != null && media.length != 0)
        {
            if (StringList.contains(media, "all") ||
                StringList.contains(handledMedia, "all"))
                return true;

            for (int i = 0; i < handledMedia.length; ++i)
            {
                if (StringList.contains(media, handledMedia[i]))
                    return true;
            }

            return StringList.contains(media, "obdelio-xml-editor");
        }
        else // == "all"
            return true;
    }

    public boolean beginPage(String name, String psuedo)
    {
        return false;
    }

    public boolean beginFontFace()
    {
        return false;
    }

    /**
     * A null prefix declares the default namespace, stored under the empty prefix that addTest and
     * toName look up for unprefixed element names.
     */
    public void namespace(String prefix, String uri)
    {
        if (prefix == null) // default namespace
            prefix = "";

        styleSheet.addNamespacePrefix(prefix, uri);
    }

    public void atRule(String name, String parameters, String data)
    {
        if ("extension".equals(name))
        {
            // Java class name followed by optional parameters.

            String[] values;

            // Short-circuit evaluation makes the assignment run only when parameters is non-null
            // and data is null; every failing condition leads to the same invalidAtExtension
            // warning.
            if (parameters == null ||
                data != null ||
                (values = StringUtil.splitArguments(parameters)).length == 0 ||
                !isJavaClassName(values[0]))
                warning(Msg.msg("invalidAtExtension"));
            else
            {
                String className = values[0];
                // Stays null, not an empty array, when only the class name was given.
                String[] parameterz = null;
                if (values.length > 1)
                {
                    parameterz = new String[values.length - 1];
                    System.arraycopy(
                        values, 1, parameterz, 0, parameterz.length);
                }

                styleSheet.putExtensionInfo(
                    new StyleSheet.ExtensionInfo(className, parameterz));
            }
        }
        else if ("use-default-attribute-values".equals(name))
        {
            // Affects only selectors built after this point in the current load, since each
            // Selector receives the flag when it is created; doLoad resets it to false.
            useDefaultAttributeValues = true;
        }
    }

    // Checks whether 'name' is a valid, dot-separated Java class name.
    private static final boolean isJavaClassName(String name)
    {
        // Every dot-separated part must be a Java identifier, so p.q.Ext passes and p.9q fails.
        String[] values = StringUtil.split(name, '.');
        if (values.length == 0)
            return false;

        for (int i = 0; i < values.length; ++i)
        {
            if (!isJavaIdentifier(values[i]))
                return false;
        }

        return true;
    }

    /**
     * Uses the Java rules for identifier start and part characters and rejects the empty string;
     * reserved words such as class are not checked.
     */
    private static final boolean isJavaIdentifier(String s)
    {
        int len = s.length();
        if (len == 0 || !Character.isJavaIdentifierStart(s.charAt(0)))
            return false;

        for (int i = 1; i < len; ++i)
        {
            if (!Character.isJavaIdentifierPart(s.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * Starts a rule: the list collects the selectors of its group, and one StyleSpec is filled by
     * the property callbacks until endRule.
     */
    public void beginRule()
    {
        selectors = new ArrayList<Selector>();
        spec = new StyleSpec();
    }

    /**
     * Compiles one selector of the current rule. Components are walked from last to first, so the
     * first Matcher describes the element the rule applies to and each later one a relative
     * reached through a combinator. Example: a > b gives a Matcher for b with subject CURRENT,
     * then one for a with subject PARENT. Any invalid part warns and returns without adding this
     * selector, leaving the rule's other selectors intact.
     */
    public void selector(SelectorComponent[] components)
    {
        ArrayList<Selector.Matcher> matchers = new ArrayList<Selector.Matcher>();
        Selector.PseudoElement pseudoElement = null;
        Object pseudoElementArg = null;

        Selector.Subject subject = Selector.Subject.CURRENT;
        ArrayList<Selector.Test> tests = new ArrayList<Selector.Test>();

        for (int i = components.length-1; i >= 0; --i)
        {
            SelectorComponent c = components[i];
            // Only the rightmost component may carry a pseudo-element.
            boolean current = (i == components.length - 1);

            // The type selector's test, if any, comes first in each component's test list.
            if (!addTest(c.typeSelector, tests))
                return;

            SimpleSelector[] simpleSelectors = c.simpleSelectors;
            for (int j = 0; j < simpleSelectors.length; ++j)
            {
                SimpleSelector ss = simpleSelectors[j];

                if (ss instanceof AttributeSelector)
                {
                    if (!addTest((AttributeSelector) ss, tests))
                        return;
                }
                else if (ss instanceof Pseudo)
                {
                    // Cleared before each pseudo so that a value left by an earlier pseudo is not
                    // mistaken for this one's.
                    pseudoElementInfo[0] = pseudoElementInfo[1] = null;

                    if (!addTest(
                            (Pseudo) ss, current, pseudoElementInfo, tests))
                        return;

                    // A selector may carry at most one pseudo-element; a second one drops the
                    // whole selector with a multiplePseudoElements warning.
                    if (pseudoElementInfo[0] != null)
                    {
                        if (pseudoElement != null)
                        {
                            warning(
                                Msg.msg(
                                    "multiplePseudoElements",
                                    pseudoElement, pseudoElementInfo[0]));
                            return;
                        }
                        pseudoElement =
                            (Selector.PseudoElement) pseudoElementInfo[0];
                        pseudoElementArg = pseudoElementInfo[1];
                    }
                }
                else if (ss instanceof TypeSelector)
                {
                    if (!addTest((TypeSelector) ss, tests))
                        return;
                }
                else
                {
                    warning(
                        Msg.msg("unknownSimpleSelector",
                                ss.getClass().getName()));
                    return;
                }
            }
     
            Selector.Test[] tz = new Selector.Test[tests.size()];
            tests.toArray(tz);
            tests = null; // cannot be reused.

            matchers.add(new Selector.Matcher(subject, tz));

            // The combinator stored on components[i] sets the subject of the next Matcher, the one
            // for components[i-1]; nothing is needed after the leftmost component.
            if (i > 0)
            {
                tests = new ArrayList<Selector.Test>();

                switch (c.combinator)
                {
                    case '>':
                        subject = Selector.Subject.PARENT;
                        break;
                    case '+':
                        subject = Selector.Subject.PREDECESSOR;
                        break;
                    default:
                        // descendant, but also, for instance, ".foo~:bar".
                        subject = Selector.Subject.ANCESTOR;
                        break;
                }
            }
        }

        Selector.Matcher[] ma = new Selector.Matcher[matchers.size()];
        matchers.toArray(ma);

        // The flag stored here is the one in force when this selector is parsed.
        selectors.add(
            new Selector(
                ma, useDefaultAttributeValues, pseudoElement, pseudoElementArg));
    }

    /**
     * Adds the element test of a type selector and returns false only for an undeclared prefix.
     * Without a prefix the default namespace applies, or any namespace when none is declared; an
     * empty prefix means no namespace and * means any. A * local name adds no test in any
     * namespace and a namespace-only test otherwise. Example: with no default namespace, para
     * gives ELEMENT_NAME_IS para in any namespace and * gives no test at all.
     */
    private boolean addTest(TypeSelector s, List<Selector.Test> tests)
    {
        Selector.TestType type = null;
        Name name = null;

        if (s.elementPrefix == null)
        {
            Namespace namespace =
                styleSheet.prefixToNamespace("");

            if (namespace == null) // no default namespace declared
                namespace = Namespace.ANY_NAMESPACE;

            if (s.elementName.charAt(0) == '*')
            {
                if (namespace != Namespace.ANY_NAMESPACE)
                {
                    type = Selector.TestType.ELEMENT_NAMESPACE_IS;
                    name = Name.get(namespace, "x");
                }
            }
            else
            {
                type = Selector.TestType.ELEMENT_NAME_IS;
                name = Name.get(namespace, s.elementName);
            }
        }
        else
        {
            Namespace namespace;

            if (s.elementPrefix.length() == 0)
                namespace = Namespace.NONE;
            else if (s.elementPrefix.charAt(0) == '*')
                namespace = Namespace.ANY_NAMESPACE;
            else
            {
                namespace = styleSheet.prefixToNamespace(s.elementPrefix);
                if (namespace == null)
                {
                    warning(Msg.msg("undeclaredPrefix", s.elementPrefix));
                    return false;
                }
            }

            if (s.elementName.charAt(0) == '*')
            {
                if (namespace != Namespace.ANY_NAMESPACE)
                {
                    type = Selector.TestType.ELEMENT_NAMESPACE_IS;
                    name = Name.get(namespace, "x");
                }
            }
            else
            {
                type = Selector.TestType.ELEMENT_NAME_IS;
                name = Name.get(namespace, s.elementName);
            }
        }
      
        // type stays null only for * in any namespace, which every element satisfies, so nothing
        // is added; negation travels on the test itself.
        if (type != null)
            tests.add(new Selector.Test(type, name, null, s.negated));

        return true;
    }

    /**
     * Adds one attribute test, returning false with a warning for a malformed shorthand, an
     * undeclared prefix or an unknown operator. A selector without an attribute name is the #id or
     * .class shorthand: # gives an equality test on Selector.ID, . a word-contains test on
     * Selector.CLASS. Named attributes map the first character of the operator to a test type.
     * Example: [lang|=en] gives ATTRIBUTE_DASH_MATCH on lang with value en.
     */
    private boolean addTest(AttributeSelector s, List<Selector.Test> tests)
    {
        Selector.TestType type = null;
        Name name = null;
        String value = null;

        if (s.name == null)
        {
            if (s.matcher == null || s.matcher.length() == 0 || s.value == null)
            {
                warning(Msg.msg("invalidAttributeSelector"));
                return false;
            }
            else
            {
                switch (s.matcher.charAt(0))
                {
                    case '#':
                        type = Selector.TestType.ATTRIBUTE_EQUALS;
                        name = Selector.ID;
                        break;
                    case '.':
                        type = Selector.TestType.ATTRIBUTE_CONTAINS;
                        name = Selector.CLASS;
                        break;
                    default:
                        warning(Msg.msg("unknownAttributeSelector", s.matcher));
                        return false;
                }

                value = s.value;
            }
        }
        else
        {
            Namespace namespace;

            if (s.prefix == null)
            {
                // "... one limitation of CSS is that we cannot specify a
                // default namespace for attribute names

                namespace = Namespace.NONE;
            }
            else if (s.prefix.length() == 0)
            {
                // "Obviously it is possible to explicitly say that an
                // attribute name is not in any namespace by prefixing it with
                // |"

                namespace = Namespace.NONE;
            }
            else if (s.prefix.charAt(0) == '*')
                namespace = Namespace.ANY_NAMESPACE;
            else
            {
                namespace = styleSheet.prefixToNamespace(s.prefix);
                if (namespace == null)
                {
                    warning(Msg.msg("undeclaredPrefix", s.prefix));
                    return false;
                }
            }

            // Unlike element names, attribute names never take the default namespace, so an
            // unprefixed attribute is in no namespace.
            name = Name.get(namespace, s.name);

            // A missing operator or value means a presence test, so [title] matches any value of
            // title.
            if (s.matcher == null || s.matcher.length() == 0 || s.value == null)
                type = Selector.TestType.HAS_ATTRIBUTE;
            else
            {
                switch (s.matcher.charAt(0))
                {
                    case '=':
                        type = Selector.TestType.ATTRIBUTE_EQUALS;
                        break;
                    case '~':
                        type = Selector.TestType.ATTRIBUTE_CONTAINS;
                        break;
                    case '|':
                        type = Selector.TestType.ATTRIBUTE_DASH_MATCH;
                        break;
                    case '^':
                        type = Selector.TestType.ATTRIBUTE_STARTS_WITH;
                        break;
                    case '$':
                        type = Selector.TestType.ATTRIBUTE_ENDS_WITH;
                        break;
                    case '*':
                        type = Selector.TestType.ATTRIBUTE_HAS_SUBSTRING;
                        break;
                    default:
                        warning(Msg.msg("unknownAttributeSelector", s.matcher));
                        return false;
                }

                value = s.value;
            }
        }

        tests.add(new Selector.Test(type, name, value, s.negated));
        return true;
    }

    /**
     * Translates one pseudo-class, pseudo-element or pseudo-function. Pseudo-elements add no test
     * but fill pseudoElementInfo, and are refused with pseudoElementNotAllowed unless current is
     * true. Pseudo-classes add a test carrying s.negated. Names with no branch here warn
     * unknownPseudo and bad arguments warn malformedPseudo; both make the caller drop the
     * selector. first-line and first-letter are registered with the parser but have no branch, so
     * they end as unknownPseudo.
     */
    private boolean addTest(
        Pseudo s,
        boolean current, Object[] pseudoElementInfo, List<Selector.Test> tests)
    {
        Selector.TestType type = null;
        Name name = null;
        String value = null;
        boolean unknown = false;
        boolean malformed = false;

        if (s.identifier != null)
        {
            String id = s.identifier;

            if (id.equals("before"))
            {
                if (!current)
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "before"));
                    return false;
                }

                pseudoElementInfo[0] = Selector.PseudoElement.BEFORE;
            }
            else if (id.equals("after"))
            {
                if (!current)
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "after"));
                    return false;
                }

                pseudoElementInfo[0] = Selector.PseudoElement.AFTER;
            }
            else if (id.equals("first-child"))
                type = Selector.TestType.IS_FIRST_CHILD;
            else if (id.equals("last-child"))
                type = Selector.TestType.IS_LAST_CHILD;
            else if (id.equals("first-of-type"))
                type = Selector.TestType.IS_FIRST_OF_TYPE;
            else if (id.equals("last-of-type"))
                type = Selector.TestType.IS_LAST_OF_TYPE;
            else if (id.equals("root"))
                type = Selector.TestType.IS_ROOT;
            else if (id.equals("empty"))
                type = Selector.TestType.IS_EMPTY;
            else if (id.equals("comment"))
            {
                if (!current)
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "comment"));
                    return false;
                }

                pseudoElementInfo[0] = Selector.PseudoElement.COMMENT;
            }
            else if (id.equals("processing-instruction"))
            {
                if (!current)
                {
                    warning(
                        Msg.msg(
                            "pseudoElementNotAllowed",
                            "processing-instruction"));
                    return false;
                }

                pseudoElementInfo[0] = Selector.PseudoElement.PI;
            }
            else if (id.equals("attribute"))
            {
                if (!current)
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "attribute"));
                    return false;
                }

                pseudoElementInfo[0] = Selector.PseudoElement.ATTRIBUTE;
            }
            else
                unknown = true;
        }
        else
        {
            // Function form: functionName and functionArguments are read instead of identifier.
            String function = s.functionName;
            ValueComponent[] parameters = s.functionArguments;

            // attribute() takes zero or one attribute name; when given, slot 1 receives the Name,
            // resolved by toName with attribute rules.
            if ("attribute".equals(function))
            {
                if (!current)
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "attribute"));
                    return false;
                }

                pseudoElementInfo[0] = Selector.PseudoElement.ATTRIBUTE;

                if (parameters.length == 1)
                {
                    Name a = toName(parameters[0], true);
                    if (a == null)
                        malformed = true;
                    else
                        pseudoElementInfo[1] = a;
                }
                else if (parameters.length != 0)
                    malformed = true;
            }
            else if ("processing-instruction".equals(function))
            {
                if (!current)
                {
                    warning(
                        Msg.msg(
                            "pseudoElementNotAllowed",
                            "processing-instruction"));
                    return false;
                }

                pseudoElementInfo[0] = Selector.PseudoElement.PI;

                // processing-instruction() takes zero or one argument of type code -8 or -7, whose
                // string goes into slot 1; any other type or count is malformed.
                if (parameters.length == 1)
                {
                    switch (parameters[0].type)
                    {
                        case -8:
                        case -7:
                            pseudoElementInfo[1] = parameters[0].stringValue;
                            break;
                        default:
                            malformed = true;
                            break;
                    }
                }
                else if (parameters.length != 0)
                    malformed = true;
            }
            else if ("property".equals(function))
            {
                // Accepts property(name), property(name, value) and property(name, op, value),
                // with op one of starts-with, ends-with, contains or equals. The labeled blocks
                // route the counts: one argument breaks out of lname and skips the value, two or
                // three read the last argument as the value, any other count breaks out of lexit
                // and skips even the name. Example: property(lang, starts-with, "en") gives
                // PROPERTY_STARTS_WITH with value en.
                Selector.TestType operation = Selector.TestType.PROPERTY_EQUALS;
                String string = null;
                Name a = null;

                lexit:
                {
                    lname:
                    {
                        switch (parameters.length)
                        {
                            case 1:
                                // Property name only.
                                break lname;
                            case 2:
                                // equals(...)
                                break;
                            case 3:
                                // The middle argument must have type code -8 and be one of the
                                // four operator words; equals is also what the two-argument form
                                // uses.
                                if (parameters[1].type == -8)
                                {
                                    String s2 = parameters[1].stringValue;
                                    if ("starts-with".equals(s2))
                                        operation = Selector.TestType.PROPERTY_STARTS_WITH;
                                    else if ("ends-with".equals(s2))
                                        operation = Selector.TestType.PROPERTY_ENDS_WITH;
                                    else if ("contains".equals(s2))
                                        operation = Selector.TestType.PROPERTY_HAS_SUBSTRING;
                                    else if ("equals".equals(s2))
                                        operation = Selector.TestType.PROPERTY_EQUALS;
                                    else
                                        malformed = true;
                                }
                                else
                                    malformed = true;
                                break;
                            default:
                                malformed = true;
                                break lexit;
                        }

                        // Reached for two or three arguments: the last one must have type code -8
                        // or -7 and supplies the compared string.
                        switch (parameters[parameters.length - 1].type)
                        {
                            case -8:
                            case -7:
                                string = parameters[parameters.length - 1].stringValue;
                                break;
                            default:
                                malformed = true;
                                break;
                        }
                    }

                    // Reached for one to three arguments; the property name follows attribute
                    // naming, so it is in no namespace unless prefixed and cannot use *.
                    a = toName(parameters[0], true);
                    if (a == null)
                        malformed = true;
                }

                // A malformed call adds nothing; string stays null only in the one-argument form,
                // which becomes a HAS_PROPERTY test.
                if (!malformed)
                {
                    if (string == null)
                        type = Selector.TestType.HAS_PROPERTY;
                    else
                    {
                        type = operation;
                        value = string;
                    }

                    name = a;
                }
            }
            else if ("contains-processing-instruction".equals(function))
            {
                // contains-processing-instruction() needs exactly one argument of type code -8 or
                // -7, the string tested by CONTAINS_PI.
                if (parameters.length == 1)
                {
                    switch (parameters[0].type)
                    {
                        case -8:
                        case -7:
                            type = Selector.TestType.CONTAINS_PI;
                            value = parameters[0].stringValue;
                            break;
                        default:
                            malformed = true;
                            break;
                    }
                }
                else
                    malformed = true;
            }
            else if ("contains-element".equals(function))
            {
                // contains-element() needs exactly one name, resolved with element rules, so an
                // unprefixed name takes the default namespace and a * prefix is allowed.
                if (parameters.length == 1)
                {
                    Name a = toName(parameters[0], false);
                    if (a == null)
                        malformed = true;
                    else
                    {
                        type = Selector.TestType.CONTAINS_ELEMENT;
                        name = a;
                    }
                }
                else
                    malformed = true;
            }
            else if ("lang".equals(function))
            {
                // lang() needs exactly one argument of type code -8 or -7; its string is the
                // language tested by LANGUAGE_IS.
                if (parameters.length == 1)
                {
                    switch (parameters[0].type)
                    {
                        case -8:
                        case -7:
                            type = Selector.TestType.LANGUAGE_IS;
                            value = s.functionArguments[0].stringValue;
                            break;
                        default:
                            malformed = true;
                            break;
                    }
                }
                else
                    malformed = true;
            }
            else
                unknown = true;
        }

        // The message names the pseudo as it was written, by identifier or by function name.
        if (unknown || malformed)
        {
            String pseudo = (s.identifier != null)?
                s.identifier : s.functionName;

            if (unknown)
                warning(Msg.msg("unknownPseudo", pseudo));
            else
                warning(Msg.msg("malformedPseudo", pseudo));

            return false;
        }

        // Pseudo-elements leave type null, so only pseudo-classes add a test.
        if (type != null)
            tests.add(new Selector.Test(type, name, value, s.negated));

        return true;
    }

    /**
     * Builds a Name from one value for the pseudo-functions, or null on failure. In the case that
     * reads v.prefix, no or empty prefix means no namespace, * means any namespace but only for
     * elements, any other prefix must be declared, and the local part must be an NCName. For codes
     * -8 and -7, attributes get no namespace, elements the default or any namespace, and the text
     * must be an XML Name. Every other type fails. Only an undeclared prefix warns here; callers
     * report other failures as malformedPseudo.
     */
    private Name toName(ValueComponent v, boolean isAttribute)
    {
        boolean failed = false;
        Namespace namespace = null;
        String name = null;
          
        switch (v.type)
        {
            case -32:
            {
                // Prefixed name.

                if (v.prefix == null)
                    namespace = Namespace.NONE;
                else if (v.prefix.length() == 0)
                    namespace = Namespace.NONE;
                else if (v.prefix.charAt(0) == '*')
                {
                    if (!isAttribute)
                        namespace = Namespace.ANY_NAMESPACE;
                    else
                        failed = true;
                }
                else
                {
                    namespace = styleSheet.prefixToNamespace(v.prefix);
                    if (namespace == null)
                    {
                        warning(Msg.msg("undeclaredPrefix", v.prefix));
                        failed = true;
                    }
                }

                // Still checked after a prefix failure, without changing the outcome, because
                // failed is already true then.
                name = v.stringValue;
                if (!XMLText.isNCName(name))
                    failed = true;
                break;
            }
            case -8:
            case -7:

                if (isAttribute)
                    namespace = Namespace.NONE;
                else
                {
                    namespace = styleSheet.prefixToNamespace("");
                    if (namespace == null)
                        namespace = Namespace.ANY_NAMESPACE;
                }

                name = v.stringValue;
                if (!XMLText.isName(name))
                    failed = true;
                break;
            default:
                failed = true;
        }

        return failed? null : Name.get(namespace, name);
    }

    /**
     * Dispatches one declaration to the handler filed under its exact name in propertyHandlers;
     * names without a handler get an unsupportedProperty warning. Handlers receive the whole value
     * array and report bad values themselves as warnings.
     */
    public void property(String name, ValueComponent[] value, boolean important)
    {
        // Properties without a handler are reported as unsupported.

        Method handler = propertyHandlers.get(name);
        if (handler == null)
        {
            unsupportedProperty(name);
            return;
        }

        try
        {
            // An exception thrown inside a handler, for example from reading value[0] of an empty
            // array, arrives wrapped in InvocationTargetException and is unwrapped before being
            // rethrown; reflection failures go through the second catch.
            handler.invoke(this, new Object[] {value});
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            throw wrapException(e.getTargetException());
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    /**
     * Builds an unchecked exception from text alone: the class name plus any detail, for example
     * java.lang.IllegalStateException: bad.
     */
    private static RuntimeException wrapException(Throwable t)
    {
        String message = t.getClass().getName();
        String detail = t.getMessage();
        if (detail != null)
            message += ": " + detail;

        return new RuntimeException(message);
    }

    /**
     * Files the rule under each of its selectors: the first one takes the StyleSpec itself and the
     * others take copies, so a stored spec is not shared between selectors. A rule whose selectors
     * were all dropped adds nothing and its spec is discarded.
     */
    public void endRule()
    {
        int last = selectors.size()-1;

        if (last >= 0)
        {
            styleSheet.addRule((Selector) selectors.get(0), spec);

            // Given a rule such as ".par, #head { font: 10pt helvetica }",
            // each extra selector is associated with its own copy of the
            // spec.

            for (int i = 1; i <= last; ++i)
                styleSheet.addRule((Selector) selectors.get(i), spec.copy());
        }

        selectors = null;
        spec = null;
    }

    /**
     * Parser syntax errors become warnings at the position the parser supplies, with the parser's
     * message wrapped in a syntaxError text.
     */
    public void error(URL url, int line, int column, String message)
    {
        warnings.add(
            new Warning(
                url, line, column,
                Msg.msg("syntaxError", message)));
    }

    /**
     * Base for resolving relative URLs in values; switched by beginStyleSheet and endStyleSheet
     * around imported sheets.
     */
    private URL baseURL;
    /**
     * Sheet being filled by the current load; non-null only while doLoad runs, which is when every
     * callback and handler is invoked.
     */
    private StyleSheet styleSheet;
    private boolean useDefaultAttributeValues;
 
    /**
     * The position is taken from the parser at the moment of the call, so it points at the
     * construct being handled.
     */
    private void warning(String message)
    {
        warnings.add(
            new Warning(
                parser.getURL(), parser.getLineNumber(), parser.getColumnNumber(),
                message));
    }

    /**
     * Selectors of the rule between beginRule and endRule; null outside a rule.
     */
    private ArrayList<Selector> selectors;
    /**
     * Declarations of that rule; handlers assign its fields, so a later declaration of the same
     * property in one rule overwrites an earlier one.
     */
    private StyleSpec spec;

    /**
     * Reported for declarations that have no handleXxx method.
     */
    private void unsupportedProperty(String name)
    {
        warning(Msg.msg("unsupportedProperty", name));
    }

    private void unsupportedPropertyValue(String name)
    {
        warning(Msg.msg("unsupportedPropertyValue", name));
    }

    /**
     * Variant that adds a detail text, used for content values and collapsed-content.
     */
    private void unsupportedPropertyValue(String name, String detail)
    {
        warning(Msg.msg("unsupportedPropertyValue2", name, detail));
    }

    // "margin-top: 0;".

    private void handleMarginTop(ValueComponent[] value)
    {
        // Single-side margin: only value[0] is read and further values are ignored; a rejected
        // value still overwrites the side with null before the warning.
        spec.marginTop = getMargin(value[0]);
        if (spec.marginTop == null)
            unsupportedPropertyValue("margin-top");
    }

    private void handleMarginRight(ValueComponent[] value)
    {
        spec.marginRight = getMargin(value[0]);
        if (spec.marginRight == null)
            unsupportedPropertyValue("margin-right");
    }

    private void handleMarginBottom(ValueComponent[] value)
    {
        spec.marginBottom = getMargin(value[0]);
        if (spec.marginBottom == null)
            unsupportedPropertyValue("margin-bottom");
    }

    private void handleMarginLeft(ValueComponent[] value)
    {
        spec.marginLeft = getMargin(value[0]);
        if (spec.marginLeft == null)
            unsupportedPropertyValue("margin-left");
    }

    // "margin: auto;" or "margin: 10pt 0 0;" Note that "12pt auto auto false"
    // is illegal.

    private void handleMargin(ValueComponent[] value)
    {
        // Shorthand in CSS order top, right, bottom, left, with one to four values; more than four
        // are rejected. Example: 10pt 0 0 gives top 10pt, right and left 0, and bottom 0.
        switch (value.length)
        {
            case 1:
                spec.marginTop = spec.marginRight =
                    spec.marginBottom = spec.marginLeft = getMargin(value[0]);
                break;
            case 2:
                // top and bottom refer to value[0], right and left
                // refer to value[1].
                spec.marginTop = spec.marginBottom = getMargin(value[0]);
                spec.marginRight = spec.marginLeft = getMargin(value[1]);
                break;
            case 3:
                spec.marginTop = getMargin(value[0]);
                spec.marginRight = spec.marginLeft = getMargin(value[1]);
                spec.marginBottom = getMargin(value[2]);
                break;
            case 4:
                spec.marginTop = getMargin(value[0]);
                spec.marginRight = getMargin(value[1]);
                spec.marginBottom = getMargin(value[2]);
                spec.marginLeft = getMargin(value[3]);
                break;

            default:
                spec.marginTop = spec.marginRight =
                    spec.marginBottom = spec.marginLeft = null;
        }

        // All or nothing: when any side failed, all four are cleared, which also removes side
        // margins set earlier in the same rule, and a single margin warning is given.
        if (spec.marginTop == null ||
            spec.marginRight == null ||
            spec.marginBottom == null ||
            spec.marginLeft == null)
        {
            spec.marginTop = spec.marginRight =
                spec.marginBottom = spec.marginLeft = null;
            unsupportedPropertyValue("margin");
        }
    }

    /**
     * FUNCTION values are accepted unchecked after their relative URLs are resolved against
     * baseURL; auto and inherit are kept; every other value must convert through asPositiveLength,
     * whose null result rejects it.
     */
    private StyleValue getMargin(ValueComponent v)
    {
        StyleValue margin = StyleValue.fromValueComponent(v, styleSheet);
        if (margin != null)
        {
            switch (margin.type)
            {
                case FUNCTION:
                    margin.resolveURL(baseURL);
                    break;
                default:
                    switch (margin.keyword)
                    {
                        case AUTO:
                        case INHERIT:
                            break;
                        default:
                            margin = margin.asPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return margin;
    }

    // "padding-top: 0;".

    private void handlePaddingTop(ValueComponent[] value)
    {
        // As with the margin sides, a rejected value leaves this side null.
        spec.paddingTop = getPadding(value[0]);
        if (spec.paddingTop == null)
            unsupportedPropertyValue("padding-top");
    }

    private void handlePaddingRight(ValueComponent[] value)
    {
        spec.paddingRight = getPadding(value[0]);
        if (spec.paddingRight == null)
            unsupportedPropertyValue("padding-right");
    }

    private void handlePaddingBottom(ValueComponent[] value)
    {
        spec.paddingBottom = getPadding(value[0]);
        if (spec.paddingBottom == null)
            unsupportedPropertyValue("padding-bottom");
    }

    private void handlePaddingLeft(ValueComponent[] value)
    {
        spec.paddingLeft = getPadding(value[0]);
        if (spec.paddingLeft == null)
            unsupportedPropertyValue("padding-left");
    }

    // "padding: 10pt 0 0;" Note that "12pt auto auto false" is illegal.

    private void handlePadding(ValueComponent[] value)
    {
        // Same mapping and all-or-nothing rule as handleMargin, through getPadding, which does not
        // accept auto.
        switch (value.length)
        {
            case 1:
                spec.paddingTop = spec.paddingRight = spec.paddingBottom =
                        spec.paddingLeft = getPadding(value[0]);
                break;
            case 2:
                // top and bottom refer to value[0], right and left
                // refer to value[1].
                spec.paddingTop = spec.paddingBottom = getPadding(value[0]);
                spec.paddingRight = spec.paddingLeft = getPadding(value[1]);
                break;
            case 3:
                spec.paddingTop = getPadding(value[0]);
                spec.paddingRight = spec.paddingLeft = getPadding(value[1]);
                spec.paddingBottom = getPadding(value[2]);
                break;
            case 4:
                spec.paddingTop = getPadding(value[0]);
                spec.paddingRight = getPadding(value[1]);
                spec.paddingBottom = getPadding(value[2]);
                spec.paddingLeft = getPadding(value[3]);
                break;

            default:
                spec.paddingTop = spec.paddingRight = spec.paddingBottom =
                    spec.paddingLeft = null;
        }

        if (spec.paddingTop == null ||
            spec.paddingRight == null ||
            spec.paddingBottom == null ||
            spec.paddingLeft == null)
        {
            spec.paddingTop = spec.paddingRight = spec.paddingBottom =
                spec.paddingLeft = null;
            unsupportedPropertyValue("padding");
        }
    }

    /**
     * Only inherit is kept as a keyword; everything except FUNCTION values must convert through
     * asPositiveLength.
     */
    private StyleValue getPadding(ValueComponent v)
    {
        StyleValue padding = StyleValue.fromValueComponent(v, styleSheet);
        if (padding != null)
        {
            switch (padding.type)
            {
                case FUNCTION:
                    padding.resolveURL(baseURL);
                    break;
                default:
                    switch (padding.keyword)
                    {
                        case INHERIT:
                            break;
                        default:
                            padding = padding.asPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return padding;
    }

    // "border-style: solid;".

    private void handleBorderStyle(ValueComponent[] value)
    {
        // One style for all four sides; further values are ignored.
        spec.borderStyle = getBorderStyle(value[0]);
        if (spec.borderStyle == null)
            unsupportedPropertyValue("border-style");
    }

    /**
     * Accepts inherit and the nine border style keywords listed below; any other value, lengths
     * included, becomes null.
     */
    private StyleValue getBorderStyle(ValueComponent v)
    {
        StyleValue borderStyle = StyleValue.fromValueComponent(v, styleSheet);
        if (borderStyle != null)
        {
            switch (borderStyle.type)
            {
                case FUNCTION:
                    borderStyle.resolveURL(baseURL);
                    break;
                default:
                    switch (borderStyle.keyword)
                    {
                        case INHERIT:
                        case NONE:
                        case DOTTED:
                        case DASHED:
                        case SOLID:
                        case DOUBLE:
                        case GROOVE:
                        case RIDGE:
                        case INSET:
                        case OUTSET:
                            break;
                        default:
                            borderStyle = null;
                            break;
                    }
                    break;
            }
        }

        return borderStyle;
    }

    // "border-width: 1;".

    private void handleBorderWidth(ValueComponent[] value)
    {
        // One width for all four sides; further values are ignored.
        spec.borderWidth = getBorderWidth(value[0]);
        if (spec.borderWidth == null)
            unsupportedPropertyValue("border-width");
    }

    /**
     * thin, medium, thick and inherit are kept; other values must convert through
     * asPositiveLength.
     */
    private StyleValue getBorderWidth(ValueComponent v)
    {
        StyleValue borderWidth = StyleValue.fromValueComponent(v, styleSheet);
        if (borderWidth != null)
        {
            switch (borderWidth.type)
            {
                case FUNCTION:
                    borderWidth.resolveURL(baseURL);
                    break;
                default:
                    switch (borderWidth.keyword)
                    {
                        case INHERIT:
                        case THIN:
                        case MEDIUM:
                        case THICK:
                            break;
                        default:
                            borderWidth = borderWidth.asPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return borderWidth;
    }

    // "border-top-color: red;".

    private static final int ALLOW_TRANSPARENT = 1;
    /**
     * Bit flags combined with | for getColor: transparent is allowed for borders and backgrounds,
     * normal for color and backgrounds, and backgrounds pass both, value 3.
     */
    private static final int ALLOW_NORMAL = 2;

    /**
     * Same per-side pattern as the margins: only value[0] is read and a rejected value is stored
     * as null.
     */
    private void handleBorderTopColor(ValueComponent[] value)
    {
        spec.borderTopColor = getColor(value[0], this.ALLOW_TRANSPARENT);
        if (spec.borderTopColor == null)
            unsupportedPropertyValue("border-top-color");
    }

    private void handleBorderRightColor(ValueComponent[] value)
    {
        spec.borderRightColor = getColor(value[0], this.ALLOW_TRANSPARENT);
        if (spec.borderRightColor == null)
            unsupportedPropertyValue("border-right-color");
    }

    private void handleBorderBottomColor(ValueComponent[] value)
    {
        spec.borderBottomColor = getColor(value[0], this.ALLOW_TRANSPARENT);
        if (spec.borderBottomColor == null)
            unsupportedPropertyValue("border-bottom-color");
    }

    private void handleBorderLeftColor(ValueComponent[] value)
    {
        spec.borderLeftColor = getColor(value[0], this.ALLOW_TRANSPARENT);
        if (spec.borderLeftColor == null)
            unsupportedPropertyValue("border-left-color");
    }

    /**
     * Keeps FUNCTION values after URL resolution, COLOR values and inherit; transparent and normal
     * survive only when their bit is set in allow; any other identifier must convert through
     * asColor; every other type becomes null. Example: color: transparent passes allow 2, 2 & 1 is
     * 0, so the result is null and a warning follows.
     */
    private StyleValue getColor(ValueComponent v, int allow)
    {
        StyleValue color = StyleValue.fromValueComponent(v, styleSheet);
        if (color != null)
        {
            switch (color.type)
            {
                case FUNCTION:
                    color.resolveURL(baseURL);
                    break;
                case IDENTIFIER:
                    switch (color.keyword)
                    {
                        case INHERIT:
                            break;
                        case TRANSPARENT:
                            if ((allow & ALLOW_TRANSPARENT) == 0)
                                color = null;
                            break;
                        case NORMAL:
                            if ((allow & ALLOW_NORMAL) == 0)
                                color = null;
                            break;
                        default:
                            color = color.asColor();
                            break;
                    }
                    break;
                case COLOR:
                    break;
                default:
                    color = null;
                    break;
            }
        }

        return color;
    }

    // "border-color: green green blue;".

    private void handleBorderColor(ValueComponent[] value)
    {
        // Same four-side mapping and all-or-nothing rule as handleMargin, with transparent allowed
        // for each side.
        switch (value.length)
        {
            case 1:
                spec.borderRightColor = spec.borderBottomColor =
                    spec.borderLeftColor = spec.borderTopColor =
                    getColor(value[0], this.ALLOW_TRANSPARENT);
                break;
            case 2:
                // top and bottom refer to value[0], right and left
                // refer to value[1].
                spec.borderTopColor = spec.borderBottomColor =
                    getColor(value[0], this.ALLOW_TRANSPARENT);
                spec.borderRightColor = spec.borderLeftColor =
                    getColor(value[1], this.ALLOW_TRANSPARENT);
                break;
            case 3:
                spec.borderTopColor = getColor(value[0], this.ALLOW_TRANSPARENT);
                spec.borderRightColor = spec.borderLeftColor =
                    getColor(value[1], this.ALLOW_TRANSPARENT);
                spec.borderBottomColor = getColor(value[2], this.ALLOW_TRANSPARENT);
                break;
            case 4:
                spec.borderTopColor = getColor(value[0], this.ALLOW_TRANSPARENT);
                spec.borderRightColor = getColor(value[1], this.ALLOW_TRANSPARENT);
                spec.borderBottomColor = getColor(value[2], this.ALLOW_TRANSPARENT);
                spec.borderLeftColor = getColor(value[3], this.ALLOW_TRANSPARENT);
                break;
            default:
                spec.borderTopColor = spec.borderRightColor =
                    spec.borderBottomColor = spec.borderLeftColor = null;

        }

        if (spec.borderTopColor == null ||
            spec.borderRightColor == null ||
            spec.borderBottomColor == null ||
            spec.borderLeftColor == null)
        {
            spec.borderTopColor = spec.borderRightColor =
                spec.borderBottomColor = spec.borderLeftColor = null;
            unsupportedPropertyValue("border-color");
        }
    }

    // "border-top-right-radius: 50%;"

    private void handleBorderTopRightRadius(ValueComponent[] value)
    {
        // A corner takes one radius or a horizontal and vertical pair; see getBorderRadius.
        spec.borderTopRightRadius = getBorderRadius(value);
        if (spec.borderTopRightRadius == null)
            unsupportedPropertyValue("border-top-right-radius");
    }

    private void handleBorderBottomRightRadius(ValueComponent[] value)
    {
        spec.borderBottomRightRadius = getBorderRadius(value);
        if (spec.borderBottomRightRadius == null)
            unsupportedPropertyValue("border-bottom-right-radius");
    }

    private void handleBorderBottomLeftRadius(ValueComponent[] value)
    {
        spec.borderBottomLeftRadius = getBorderRadius(value);
        if (spec.borderBottomLeftRadius == null)
            unsupportedPropertyValue("border-bottom-left-radius");
    }

    private void handleBorderTopLeftRadius(ValueComponent[] value)
    {
        spec.borderTopLeftRadius = getBorderRadius(value);
        if (spec.borderTopLeftRadius == null)
            unsupportedPropertyValue("border-top-left-radius");
    }

    /**
     * Reads all values as one StyleValue: a two-item list becomes a pair with both items checked,
     * a list of any other length is rejected, and a single value is checked alone. Example: 10px
     * 20% gives the list 10px, 20%, while 1px 2px 3px gives null.
     */
    private StyleValue getBorderRadius(ValueComponent[] value)
    {
        StyleValue radius = StyleValue.fromValueComponents(value, styleSheet);
        if (radius != null)
        {
            if (radius.type == StyleValue.Type.LIST)
            {
                if (radius.list.length == 2)
                {
                    // Check contents of list.
                    radius.list[0] = checkBorderRadius(radius.list[0]);
                    radius.list[1] = checkBorderRadius(radius.list[1]);

                    if (radius.list[0] == null || radius.list[1] == null)
                        radius = null;
                }
                else
                    radius = null;
            }
            else
                radius = checkBorderRadius(radius);
        }

        return radius;
    }

    /**
     * FUNCTION values are resolved and kept; percentages must not be negative and 0% is replaced
     * by a 0px length; inherit is kept; everything else must convert through asPositiveLength. The
     * result may be the argument itself, a replacement or null.
     */
    private StyleValue checkBorderRadius(StyleValue radius)
    {
        switch (radius.type)
        {
            case FUNCTION:
                radius.resolveURL(baseURL);
                break;
            case PERCENTAGE:
                if (radius.number < 0)
                    radius = null;
                else if (radius.number == 0) // degenerate case
                    radius = StyleValue.createLength(0, StyleValue.Type.LENGTH_PX);
                break;
            default:
                switch (radius.keyword)
                {
                    case INHERIT:
                        break;
                    default:
                        radius = radius.asPositiveLength();
                        break;
                }
        }

        return radius;
    }

    // "border-radius: 10% 20% / 50px;"

    private void handleBorderRadius(ValueComponent[] value)
    {
        // At most eight values are examined and any beyond are ignored: up to four horizontal
        // radii, a slash, then up to four vertical radii.
        int len = Math.min(8, value.length);

        if (len == 0)
        {
            unsupportedPropertyValue("border-radius");
            return;
        }

        // True once the slash has been met, from which point values fill the vertical half of each
        // corner.
        boolean snarf = false;

        // Corners in the order top-left, top-right, bottom-right, bottom-left, matching the
        // assignments at the end.
        StyleValue[] radius = new StyleValue[4];
        int j = 0;

        for (int i = 0; i < len; ++i)
        {
            ValueComponent v = value[i];

            // A component whose operator is / is the first vertical value and is still parsed as a
            // value below. A second slash, or a slash before any horizontal value, rejects the
            // whole declaration.
            if (v.operator == '/')
            {
                if (snarf || j == 0)
                {
                    unsupportedPropertyValue("border-radius");
                    return;
                }

                snarf = true;
                j = 0;

                // Fills the unset horizontal corners before pairs are formed: bottom-right copies
                // top-left and bottom-left copies top-right. Example: 10% 20% / ... gives
                // horizontal radii 10%, 20%, 10%, 20%.
                copyBorderRadius(radius);
            }

            StyleValue x = StyleValue.fromValueComponent(v, styleSheet);

            if (x != null)
                x = checkBorderRadius(x);

            if (x == null)
            {
                unsupportedPropertyValue("border-radius");
                return;
            }

            // More than four values on one side of the slash rejects the declaration.
            if (j >= 4)
            {
                unsupportedPropertyValue("border-radius");
                return;
            }

            // Before the slash each value fills its own corner; after it, corner j already holds a
            // horizontal radius and takes x as its vertical part.
            if (radius[j] == null)
                radius[j] = x;
            else
            {
                assert snarf;

                radius[j] = setBorderRadiusPair(radius[j], x);

                // The first vertical value is spread to every corner and the second also to
                // bottom-left, so later vertical values only override. Example: 10% 20% / 50px
                // gives every corner the vertical radius 50px, and a following 60px sets it for
                // top-right and bottom-left.
                switch (j)
                {
                    case 0:
                        radius[1] = setBorderRadiusPair(radius[1], x);
                        radius[2] = setBorderRadiusPair(radius[2], x);
                        radius[3] = setBorderRadiusPair(radius[3], x);
                        break;
                    case 1:
                        radius[3] = setBorderRadiusPair(radius[3], x);
                        break;
                }
            }

            ++j;
        }

        // The same copy rule fills corners that got no value; without a slash it completes the
        // horizontal radii, so 5px alone gives 5px on all four corners.
        copyBorderRadius(radius);

        spec.borderTopLeftRadius = radius[0];
        spec.borderTopRightRadius = radius[1];
        spec.borderBottomRightRadius = radius[2];
        spec.borderBottomLeftRadius = radius[3];
    }

    /**
     * Needs radius[0] to be set, which holds at both call sites because a value is stored at index
     * 0 before any slash is accepted and before the loop can end normally.
     */
    private static final void copyBorderRadius(StyleValue[] radius)
    {
        if (radius[1] == null)
            radius[1] = radius[0].copy();
        if (radius[2] == null)
            radius[2] = radius[0].copy();
        if (radius[3] == null)
            radius[3] = radius[1].copy();
    }

    /**
     * Creates or updates a horizontal and vertical pair: an existing two-item list gets its second
     * item replaced, and a single value becomes a new list with x as its second item.
     */
    private static final StyleValue setBorderRadiusPair(
        StyleValue radius, StyleValue x)
    {
        if (radius.type == StyleValue.Type.LIST)
        {
            assert radius.list.length == 2;
            radius.list[1] = x;
        }
        else
            radius = StyleValue.createList(radius, x);

        return radius;
    }

    // "border: 1px solid blue".

    // Hack: "border: inherit" is the same as "border-style: inherit;
    // border-color: inherit; border-width: inherit;".

    private void handleBorder(ValueComponent[] value)
    {
        // Values are taken by position: width, then style, then one color for all four sides. A
        // single value sets only the width unless it is inherit, in which case the same inherit
        // value is also given to style and to the four colors. In the two- and three-value forms
        // any failure clears every field that form set and warns once.
        switch (value.length)
        {
            case 1:
                spec.borderWidth = getBorderWidth(value[0]);

                if (spec.borderWidth == null)
                {
                    unsupportedPropertyValue("border");
                    return;
                }

                if (spec.borderWidth.keyword == StyleValue.Keyword.INHERIT)
                {
                    spec.borderStyle =
                        spec.borderTopColor =
                            spec.borderRightColor =
                                spec.borderBottomColor =
                                    spec.borderLeftColor = spec.borderWidth;
                }
                break;

            case 2:
                spec.borderWidth = getBorderWidth(value[0]);
                spec.borderStyle = getBorderStyle(value[1]);

                if (spec.borderWidth == null || spec.borderStyle == null)
                {
                    spec.borderWidth = spec.borderStyle = null;
                    unsupportedPropertyValue("border");
                }
                break;

            case 3:
                spec.borderWidth = getBorderWidth(value[0]);
                spec.borderStyle = getBorderStyle(value[1]);
                spec.borderTopColor = spec.borderRightColor =
                    spec.borderBottomColor = spec.borderLeftColor =
                    getColor(value[2], this.ALLOW_TRANSPARENT);

                if (spec.borderWidth == null ||
                    spec.borderStyle == null ||
                    spec.borderTopColor == null)
                {
                    spec.borderWidth = spec.borderStyle =
                        spec.borderTopColor = spec.borderRightColor =
                            spec.borderBottomColor = spec.borderLeftColor = null;
                    unsupportedPropertyValue("border");
                }
                break;

            default:
                unsupportedPropertyValue("border");
        }
    }

    // "background-color: green;"

    private void handleBackgroundColor(ValueComponent[] value)
    {
        // Both transparent and normal are accepted here.
        spec.backgroundColor = getColor(value[0],
                                        this.ALLOW_TRANSPARENT | this.ALLOW_NORMAL);
        if (spec.backgroundColor == null)
            unsupportedPropertyValue("background-color");
    }

    // "background-image: url(bg.png);"

    private void handleBackgroundImage(ValueComponent[] value)
    {
        spec.backgroundImage = getBackgroundImage(value[0]);
        if (spec.backgroundImage == null)
            unsupportedPropertyValue("background-image");
    }

    /**
     * FUNCTION and URI values are kept after resolving them against baseURL; none and inherit are
     * the only accepted keywords.
     */
    private StyleValue getBackgroundImage(ValueComponent v)
    {
        StyleValue backgroundImage = StyleValue.fromValueComponent(v, styleSheet);
        if (backgroundImage != null)
        {
            switch (backgroundImage.type)
            {
                case FUNCTION:
                case URI:
                    backgroundImage.resolveURL(baseURL);
                    break;
                default:
                    switch (backgroundImage.keyword)
                    {
                        case INHERIT:
                        case NONE:
                            break;
                        default:
                            backgroundImage = null;
                            break;
                    }
                    break;
            }
        }

        return backgroundImage;
    }

    // "background-repeat: repeat-x;"

    private void handleBackgroundRepeat(ValueComponent[] value)
    {
        spec.backgroundRepeat = getBackgroundRepeat(value[0]);
        if (spec.backgroundRepeat == null)
            unsupportedPropertyValue("background-repeat");
    }

    /**
     * Accepts inherit, repeat, repeat-x, repeat-y and no-repeat.
     */
    private StyleValue getBackgroundRepeat(ValueComponent v)
    {
        StyleValue backgroundRepeat = StyleValue.fromValueComponent(v, styleSheet);
        if (backgroundRepeat != null)
        {
            switch (backgroundRepeat.type)
            {
                case FUNCTION:
                    backgroundRepeat.resolveURL(baseURL);
                    break;
                default:
                    switch (backgroundRepeat.keyword)
                    {
                        case INHERIT:
                        case REPEAT:
                        case REPEAT_X:
                        case REPEAT_Y:
                        case NO_REPEAT:
                            break;
                        default:
                            backgroundRepeat = null;
                            break;
                    }
                    break;
            }
        }

        return backgroundRepeat;
    }

    // "background-position: top center;"

    private void handleBackgroundPosition(ValueComponent[] value)
    {
        // Reads a position of one or two values starting at index 0.
        spec.backgroundPosition = getBackgroundPosition(value, 0);
        if (spec.backgroundPosition == null)
            unsupportedPropertyValue("background-position");
    }

    /**
     * Post-checks the result of doGetBackgroundPosition: a two-item list is kept only when neither
     * item is a non-zero percentage, and other results pass through unchanged.
     */
    private StyleValue getBackgroundPosition(ValueComponent[] value, int base)
    {
        StyleValue backgroundPosition =
            doGetBackgroundPosition(value, base);

        if (backgroundPosition != null &&
            backgroundPosition.type == StyleValue.Type.LIST &&
            backgroundPosition.list.length == 2)
        {
            StyleValue x = backgroundPosition.list[0];
            if (x.type == StyleValue.Type.PERCENTAGE && x.number != 0)
                backgroundPosition = null;
            else
            {
                x = backgroundPosition.list[1];
                if (x.type == StyleValue.Type.PERCENTAGE && x.number != 0)
                    backgroundPosition = null;
            }
        }

        return backgroundPosition;
    }

    /**
     * Builds an x and y position from value[base] and, when present, value[base+1]. A missing
     * second value defaults to center after a keyword and to 50% otherwise. Keyword pairs in
     * either order become two percentages, so top left gives 0% 0% and right bottom gives 100%
     * 100%; pairs such as top bottom match no case and give null. A first value of inherit is
     * returned as is, and a non-keyword with a keyword gives null.
     */
    private StyleValue doGetBackgroundPosition(ValueComponent[] value, int base)
    {
        StyleValue x = doGetBackgroundPosition(value[base]);

        if (x == null)
            return null;

        StyleValue y;

        if (base+1 < value.length)
        {
            y = doGetBackgroundPosition(value[base+1]);

            if (y == null)
                return null;
        }
        else
        {
            // Keywords have type IDENTIFIER, so a lone keyword is paired with center and a lone
            // length or percentage with 50%.
            if (x.type == StyleValue.Type.IDENTIFIER)
                y = StyleValue.createIdentifier(StyleValue.Keyword.CENTER);
            else
                y = StyleValue.createPercentage(50);
        }

        StyleValue v = null;

        switch (x.keyword)
        {
            case INHERIT:
                v = x;
                break;

            // center, top, bottom, left and right are normalized to a pair
            // of percentages.

            case CENTER:
                switch (y.keyword)
                {
                    case CENTER:
                        v = createPercentage(50, 50);
                        break;
                    case TOP:
                        v = createPercentage(50, 0);
                        break;
                    case BOTTOM:
                        v = createPercentage(50, 100);
                        break;
                    case LEFT:
                        v = createPercentage(0, 50);
                        break;
                    case RIGHT:
                        v = createPercentage(100, 50);
                        break;
                }
                break;
            case TOP:
                switch (y.keyword)
                {
                    case CENTER:
                        v = createPercentage(50, 0);
                        break;
                    case LEFT:
                        v = createPercentage(0, 0);
                        break;
                    case RIGHT:
                        v = createPercentage(100, 0);
                        break;
                }
                break;
            case BOTTOM:
                switch (y.keyword)
                {
                    case CENTER:
                        v = createPercentage(50, 100);
                        break;
                    case LEFT:
                        v = createPercentage(0, 100);
                        break;
                    case RIGHT:
                        v = createPercentage(100, 100);
                        break;
                }
                break;
            case LEFT:
                switch (y.keyword)
                {
                    case CENTER:
                        v = createPercentage(0, 50);
                        break;
                    case TOP:
                        v = createPercentage(0, 0);
                        break;
                    case BOTTOM:
                        v = createPercentage(0, 100);
                        break;
                }
                break;
            case RIGHT:
                switch (y.keyword)
                {
                    case CENTER:
                        v = createPercentage(100, 50);
                        break;
                    case TOP:
                        v = createPercentage(100, 0);
                        break;
                    case BOTTOM:
                        v = createPercentage(100, 100);
                        break;
                }
                break;

            default:
                if (y.type != StyleValue.Type.IDENTIFIER)
                    v = StyleValue.createList(x, y);
                break;
        }

        return v;
    }

    /**
     * Two percentages as a list, x first and y second.
     */
    private static StyleValue createPercentage(int x, int y)
    {
        return StyleValue.createList(
            StyleValue.createPercentage(x),
            StyleValue.createPercentage(y));
    }

    /**
     * Keeps FUNCTION values after URL resolution, percentages, inherit and the five position
     * keywords; any other value must convert through asLength, so negative lengths are allowed
     * here.
     */
    private StyleValue doGetBackgroundPosition(ValueComponent v)
    {
        StyleValue backgroundPosition = StyleValue.fromValueComponent(v, styleSheet);
        if (backgroundPosition != null)
        {
            switch (backgroundPosition.type)
            {
                case FUNCTION:
                    backgroundPosition.resolveURL(baseURL);
                    break;
                case PERCENTAGE:
                    break;
                default:
                    switch (backgroundPosition.keyword)
                    {
                        case INHERIT:
                        case CENTER:
                        case TOP:
                        case BOTTOM:
                        case LEFT:
                        case RIGHT:
                            break;
                        default:
                            backgroundPosition = backgroundPosition.asLength();
                    }
                    break;
            }
        }

        return backgroundPosition;
    }

    // "background: green url(bg.png);".

    private void handleBackground(ValueComponent[] value)
    {
        // Values are positional: color, image, repeat, then a position of one or two values, so
        // value[0] is always read as a color. Example: green url(bg.png) sets color and image
        // only. A failure in any part clears every field that form set and warns once.
        ValueComponent color = value[0];

        switch (value.length)
        {
            case 1:
                spec.backgroundColor = getColor(
                                   color, this.ALLOW_TRANSPARENT | this.ALLOW_NORMAL);
                if (spec.backgroundColor == null)
                {
                    spec.backgroundColor = null;
                    unsupportedPropertyValue("background");
                }
                break;

            case 2:
                spec.backgroundColor = getColor(
                                   color, this.ALLOW_TRANSPARENT | this.ALLOW_NORMAL);
                spec.backgroundImage = getBackgroundImage(value[1]);

                if (spec.backgroundColor == null ||
                    spec.backgroundImage == null)
                {
                    spec.backgroundColor = spec.backgroundImage = null;
                    unsupportedPropertyValue("background");
                }
                break;

            case 3:
                spec.backgroundColor = getColor(
                                   color, this.ALLOW_TRANSPARENT | this.ALLOW_NORMAL);
                spec.backgroundImage = getBackgroundImage(value[1]);
                spec.backgroundRepeat = getBackgroundRepeat(value[2]);

                if (spec.backgroundColor == null ||
                    spec.backgroundImage == null ||
                    spec.backgroundRepeat == null)
                {
                    spec.backgroundColor = spec.backgroundImage =
                        spec.backgroundRepeat = null;
                    unsupportedPropertyValue("background");
                }
                break;

            // Four values give a one-value position and five values a two-value position, both
            // read from index 3.
            case 4:
            case 5:
                spec.backgroundColor = getColor(
                                   color, this.ALLOW_TRANSPARENT | this.ALLOW_NORMAL);
                spec.backgroundImage = getBackgroundImage(value[1]);
                spec.backgroundRepeat = getBackgroundRepeat(value[2]);
                spec.backgroundPosition = getBackgroundPosition(value, 3);

                if (spec.backgroundColor == null ||
                    spec.backgroundImage == null ||
                    spec.backgroundRepeat == null ||
                    spec.backgroundPosition == null)
                {
                    spec.backgroundColor = spec.backgroundImage =
                        spec.backgroundRepeat = spec.backgroundPosition = null;
                    unsupportedPropertyValue("background");
                }
                break;
        }
    }

    // "color: grey;"

    private void handleColor(ValueComponent[] value)
    {
        // Only normal is allowed as the special keyword; transparent is rejected for text color.
        spec.color =
            getColor(value[0], this.ALLOW_NORMAL);
        if (spec.color == null)
            unsupportedPropertyValue("color");
    }

    // "font-family: times;" or font-family:"times new roman".

    // Specific family names are matched against the fonts installed on
    // the local system.

    private void handleFontFamily(ValueComponent[] value)
    {
        spec.fontFamily = getFontFamily(value, 0);
        if (spec.fontFamily == null)
            unsupportedPropertyValue("font-family");
    }

    /**
     * Walks the family list from base. A FUNCTION value or one of inherit, normal, serif,
     * sans-serif and monospace ends the search at once. Other identifiers and strings are compared
     * case-insensitively with the font families AWTUtil reports, and the first match is returned.
     * Names not installed are dropped and values of other types skipped; with no match, the first
     * identifier or string seen is returned, or null. Example: Foo, Bar, serif gives Bar when
     * installed, else serif.
     */
    private StyleValue getFontFamily(ValueComponent[] value, int base)
    {
        StyleValue fontFamily = null;

        String[] installedFamilies = null;
        int nFonts = 0;
        StyleValue firstFamily = null;

        for (int i = base; i < value.length; ++i)
        {
            fontFamily = StyleValue.fromValueComponent(value[i], styleSheet);
            if (fontFamily != null)
            {
                switch (fontFamily.type)
                {
                    case FUNCTION:
                        fontFamily.resolveURL(baseURL);
                        return fontFamily;
                    case IDENTIFIER:
                        switch (fontFamily.keyword)
                        {
                            case INHERIT:
                            case NORMAL:
                            case SERIF:
                            case SANS_SERIF:
                            case MONOSPACE:
                                // Non-negotiable.
                                return fontFamily;
                        }
                        break;
                    case STRING:
                        break;
                    default:
                        fontFamily = null;
                        continue;
                }

                if (firstFamily == null)
                    firstFamily = fontFamily;

                // The installed family list is fetched lazily, at most once per call, and only
                // when a specific name has to be checked.
                if (installedFamilies == null)
                {
                    installedFamilies = AWTUtil.getFontFamilies();
                    nFonts = installedFamilies.length;
                }

                String font = fontFamily.string;
                for (int j = 0; j < nFonts; ++j)
                {
                    if (installedFamilies[j].equalsIgnoreCase(font))
                    {
                        // The matched value is rewritten in place as a STRING carrying the
                        // installed spelling of the family name.
                        fontFamily.type = StyleValue.Type.STRING;
                        fontFamily.keyword = null;
                        fontFamily.string = installedFamilies[j];
                        return fontFamily;
                    }
                }

                // drop font-family[i].
                fontFamily = null;
            }
        }

        return (fontFamily != null)? fontFamily : firstFamily;
    }

    // "font-style: italic";

    private void handleFontStyle(ValueComponent[] value)
    {
        spec.fontStyle = getFontStyle(value[0]);
        if (spec.fontStyle == null)
            unsupportedPropertyValue("font-style");
    }

    /**
     * Accepts inherit, normal, italic and oblique.
     */
    private StyleValue getFontStyle(ValueComponent v)
    {
        StyleValue fontStyle = StyleValue.fromValueComponent(v, styleSheet);
        if (fontStyle != null)
        {
            switch (fontStyle.type)
            {
                case FUNCTION:
                    fontStyle.resolveURL(baseURL);
                    break;
                default:
                    switch (fontStyle.keyword)
                    {
                        case INHERIT:
                        case NORMAL:
                        case ITALIC:
                        case OBLIQUE:
                            break;
                        default:
                            fontStyle = null;
                    }
                    break;
            }
        }

        return fontStyle;
    }

    // "font-weight: bold";

    private void handleFontWeight(ValueComponent[] value)
    {
        spec.fontWeight = getFontWeight(value[0]);
        if (spec.fontWeight == null)
            unsupportedPropertyValue("font-weight");
    }

    /**
     * Accepts inherit, normal and bold; numeric weights are rejected.
     */
    private StyleValue getFontWeight(ValueComponent v)
    {
        StyleValue fontWeight = StyleValue.fromValueComponent(v, styleSheet);
        if (fontWeight != null)
        {
            switch (fontWeight.type)
            {
                case FUNCTION:
                    fontWeight.resolveURL(baseURL);
                    break;
                default:
                    switch (fontWeight.keyword)
                    {
                        case INHERIT:
                        case NORMAL:
                        case BOLD:
                            break;
                        default:
                            fontWeight = null;
                    }
                    break;
            }
        }

        return fontWeight;
    }

    // "font-size: 10pt";

    private void handleFontSize(ValueComponent[] value)
    {
        spec.fontSize = getFontSize(value[0]);
        if (spec.fontSize == null)
            unsupportedPropertyValue("font-size");
    }

    /**
     * Percentages must be above 0, the size keywords including larger and smaller are kept, and
     * any other value must be a length above 0 through asStrictlyPositiveLength. Example: both 0pt
     * and 0% are rejected.
     */
    private StyleValue getFontSize(ValueComponent v)
    {
        StyleValue fontSize = StyleValue.fromValueComponent(v, styleSheet);
        if (fontSize != null)
        {
            switch (fontSize.type)
            {
                case FUNCTION:
                    fontSize.resolveURL(baseURL);
                    break;
                case PERCENTAGE:
                    if (fontSize.number <= 0)
                        fontSize = null;
                    break;
                default:
                    switch (fontSize.keyword)
                    {
                        case INHERIT:
                        case MEDIUM:
                        case SMALL:
                        case LARGE:
                        case X_SMALL:
                        case X_LARGE:
                        case XX_SMALL:
                        case XX_LARGE:
                        case LARGER:
                        case SMALLER:
                            break;
                        default:
                            fontSize = fontSize.asStrictlyPositiveLength();
                    }
                    break;
            }
        }

        return fontSize;
    }

    // "font: italic 10pt helvetica". Note that "12pt italic helvetica false"
    // is illegal.

    // Hack: "font: inherit" is the same as "font-style: inherit; font-weight:
    // inherit; font-size: inherit; font-family: inherit;".

    private void handleFont(ValueComponent[] value)
    {
        // The value count selects the form: two values are size and family, three are style, size
        // and family, four are style, weight, size and family, so only the last value reaches
        // getFontFamily. A single value takes effect only when it is inherit, which is then shared
        // by style, weight, size and family. In the longer forms any failure clears that form's
        // fields and warns once.
        ValueComponent v = value[0];

        switch (value.length)
        {
            case 1:
                StyleValue font = StyleValue.fromValueComponent(v, styleSheet);
                if (font == null)
                {
                    unsupportedPropertyValue("font");
                    return;
                }

                if (font.keyword == StyleValue.Keyword.INHERIT)
                {
                    spec.fontStyle = spec.fontWeight = spec.fontSize = spec.fontFamily = font;
                }
                break;

            case 2:
                spec.fontSize = getFontSize(v);
                spec.fontFamily = getFontFamily(value, 1);

                if (spec.fontSize == null || spec.fontFamily == null)
                {
                    spec.fontSize = spec.fontFamily = null;
                    unsupportedPropertyValue("font");
                }
                break;

            case 3:
                spec.fontStyle = getFontStyle(v);
                spec.fontSize = getFontSize(value[1]);
                spec.fontFamily = getFontFamily(value, 2);

                if (spec.fontStyle == null ||
                    spec.fontSize == null || spec.fontFamily == null)
                {
                    spec.fontStyle =spec.fontSize = spec.fontFamily = null;
                    unsupportedPropertyValue("font");
                }
                break;

            case 4:
                spec.fontStyle = getFontStyle(v);
                spec.fontWeight = getFontWeight(value[1]);
                spec.fontSize = getFontSize(value[2]);
                spec.fontFamily = getFontFamily(value, 3);

                if (spec.fontStyle == null ||
                    spec.fontWeight == null ||
                    spec.fontSize == null || spec.fontFamily == null)
                {
                    spec.fontStyle = spec.fontWeight =
                        spec.fontSize = spec.fontFamily = null;
                    unsupportedPropertyValue("font");
                }
                break;

            default:
                unsupportedPropertyValue("font");
        }
    }

    // "text-decoration: underline"

    private void handleTextDecoration(ValueComponent[] value)
    {
        // Accepts one decoration keyword among none, underline, overline, line-through and
        // inherit; further values are ignored.
        spec.textDecoration = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.textDecoration != null)
        {
            switch (spec.textDecoration.type)
            {
                case FUNCTION:
                    spec.textDecoration.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.textDecoration.keyword)
                    {
                        case INHERIT:
                        case NONE:
                        case UNDERLINE:
                        case OVERLINE:
                        case LINE_THROUGH:
                            break;
                        default:
                            spec.textDecoration = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.textDecoration == null)
            unsupportedPropertyValue("text-decoration");
    }

    // "text-align: right".

    private void handleTextAlign(ValueComponent[] value)
    {
        // Accepts left, right, center and inherit; justify is not among them.
        spec.textAlign = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.textAlign != null)
        {
            switch (spec.textAlign.type)
            {
                case FUNCTION:
                    spec.textAlign.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.textAlign.keyword)
                    {
                        case INHERIT:
                        case CENTER:
                        case LEFT:
                        case RIGHT:
                            break;
                        default:
                            spec.textAlign = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.textAlign == null)
            unsupportedPropertyValue("text-align");
    }

    // "text-indent: 2em".

    private void handleTextIndent(ValueComponent[] value)
    {
        // Accepts any length through asLength, so negative indents pass, as well as inherit.
        spec.textIndent = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.textIndent != null)
        {
            switch (spec.textIndent.type)
            {
                case FUNCTION:
                    spec.textIndent.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.textIndent.keyword)
                    {
                        case INHERIT:
                            break;
                        default:
                            spec.textIndent = spec.textIndent.asLength();
                            break;
                    }
            }
        }

        if (spec.textIndent == null)
            unsupportedPropertyValue("text-indent");
    }

    // "vertical-align: top"

    private void handleVerticalAlign(ValueComponent[] value)
    {
        // Accepts inherit and the eight alignment keywords listed; lengths and percentages are not
        // accepted.
        spec.verticalAlign = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.verticalAlign != null)
        {
            switch (spec.verticalAlign.type)
            {
                case FUNCTION:
                    spec.verticalAlign.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.verticalAlign.keyword)
                    {
                        case INHERIT:
                        case TOP:
                        case BOTTOM:
                        case BASELINE:
                        case SUB:
                        case SUPER:
                        case TEXT_TOP:
                        case MIDDLE:
                        case TEXT_BOTTOM:
                            break;
                        default:
                            spec.verticalAlign = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.verticalAlign == null)
            unsupportedPropertyValue("vertical-align");
    }

    // "line-height: normal".

    private void handleLineHeight(ValueComponent[] value)
    {
        // Plain numbers must be above 0, and values that are neither FUNCTION nor NUMBER must be
        // normal or inherit.
        spec.lineHeight = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.lineHeight != null)
        {
            switch (spec.lineHeight.type)
            {
                case FUNCTION:
                    spec.lineHeight.resolveURL(baseURL);
                    break;
                case NUMBER:
                    if (spec.lineHeight.number <= 0)
                        spec.lineHeight = null;
                    break;
                default:
                    switch (spec.lineHeight.keyword)
                    {
                        case INHERIT:
                        case NORMAL:
                            break;
                        default:
                            spec.lineHeight = null;
                            break;
                    }
            }
        }

        if (spec.lineHeight == null)
            unsupportedPropertyValue("line-height");
    }

    // "white-space: normal"

    private void handleWhiteSpace(ValueComponent[] value)
    {
        // Accepts normal, pre, nowrap and inherit.
        spec.whiteSpace = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.whiteSpace != null)
        {
            switch (spec.whiteSpace.type)
            {
                case FUNCTION:
                    spec.whiteSpace.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.whiteSpace.keyword)
                    {
                        case INHERIT:
                        case NORMAL:
                        case PRE:
                        case NOWRAP:
                            break;
                        default:
                            spec.whiteSpace = null;
                    }
                    break;
            }
        }

        if (spec.whiteSpace == null)
            unsupportedPropertyValue("white-space");
    }

    // "list-style-type: circle;".

    private void handleListStyleType(ValueComponent[] value)
    {
        spec.listStyleType = getListStyleType(value[0]);
        if (spec.listStyleType == null)
            unsupportedPropertyValue("list-style-type");
    }

    /**
     * Accepts none, inherit and the listed marker keywords: disc, circle, square, decimal and the
     * alpha and roman forms.
     */
    private StyleValue getListStyleType(ValueComponent v)
    {
        StyleValue listStyleType = StyleValue.fromValueComponent(v, styleSheet);
        if (listStyleType != null)
        {
            switch (listStyleType.type)
            {
                case FUNCTION:
                    listStyleType.resolveURL(baseURL);
                    break;
                default:
                    switch (listStyleType.keyword)
                    {
                        case INHERIT:
                        case NONE:
                        case DISC:
                        case CIRCLE:
                        case SQUARE:
                        case DECIMAL:
                        case LOWER_ALPHA:
                        case UPPER_ALPHA:
                        case LOWER_ROMAN:
                        case UPPER_ROMAN:
                            break;
                        default:
                            listStyleType = null;
                            break;
                    }
                    break;
            }
        }

        return listStyleType;
    }

    // "list-style-position: outside;".

    private void handleListStylePosition(ValueComponent[] value)
    {
        spec.listStylePosition = getListStylePosition(value[0]);
        if (spec.listStylePosition == null)
            unsupportedPropertyValue("list-style-position");
    }

    /**
     * Accepts outside, inside and inherit.
     */
    private StyleValue getListStylePosition(ValueComponent v)
    {
        StyleValue listStylePosition = StyleValue.fromValueComponent(v, styleSheet);
        if (listStylePosition != null)
        {
            switch (listStylePosition.type)
            {
                case FUNCTION:
                    listStylePosition.resolveURL(baseURL);
                    break;
                default:
                    switch (listStylePosition.keyword)
                    {
                        case INHERIT:
                        case OUTSIDE:
                        case INSIDE:
                            break;
                        default:
                            listStylePosition = null;
                            break;
                    }
                    break;
            }
        }

        return listStylePosition;
    }

    // "list-style-image: url(image.png);".

    private void handleListStyleImage(ValueComponent[] value)
    {
        spec.listStyleImage = getListStyleImage(value[0]);
        if (spec.listStyleImage == null)
            unsupportedPropertyValue("list-style-image");
    }

    /**
     * Keeps FUNCTION and URI values after resolving them against baseURL; none and inherit are the
     * only accepted keywords.
     */
    private StyleValue getListStyleImage(ValueComponent v)
    {
        StyleValue listStyleImage = StyleValue.fromValueComponent(v, styleSheet);
        if (listStyleImage != null)
        {
            switch (listStyleImage.type)
            {
                case FUNCTION:
                case URI:
                    listStyleImage.resolveURL(baseURL);
                    break;
                default:
                    switch (listStyleImage.keyword)
                    {
                        case INHERIT:
                        case NONE:
                            break;
                        default:
                            listStyleImage = null;
                            break;
                    }
                    break;
            }
        }

        return listStyleImage;
    }

    // "list-style: circle outside";
    // "list-style: none";
    // "list-style: circle outside url(star.png)";

    private void handleListStyle(ValueComponent[] value)
    {
        // Positional: type, then position, then image. Shorter forms fill the rest with outside
        // and none, except that a single inherit is shared by all three. Example: circle gives
        // circle, outside, none.
        switch (value.length)
        {
            case 1:
                spec.listStyleType = getListStyleType(value[0]);

                if (spec.listStyleType == null)
                {
                    unsupportedPropertyValue("list-style");
                    return;
                }

                if (spec.listStyleType.keyword == StyleValue.Keyword.INHERIT)
                {
                    spec.listStylePosition = spec.listStyleImage = spec.listStyleType;
                }
                else
                {
                    spec.listStylePosition =
                        StyleValue.createIdentifier(StyleValue.Keyword.OUTSIDE);
                    spec.listStyleImage =
                        StyleValue.createIdentifier(StyleValue.Keyword.NONE);
                }
                break;

            case 2:
                spec.listStyleType = getListStyleType(value[0]);
                spec.listStylePosition = getListStylePosition(value[1]);

                if (spec.listStyleType == null || spec.listStylePosition == null)
                {
                    spec.listStyleType = spec.listStylePosition = null;
                    unsupportedPropertyValue("list-style");
                }
                else
                {
                    spec.listStyleImage =
                        StyleValue.createIdentifier(StyleValue.Keyword.NONE);
                }
                break;

            case 3:
                spec.listStyleType = getListStyleType(value[0]);
                spec.listStylePosition = getListStylePosition(value[1]);
                spec.listStyleImage = getListStyleImage(value[2]);

                if (spec.listStyleType == null ||
                    spec.listStylePosition == null ||
                    spec.listStyleImage == null)
                {
                    spec.listStyleType = spec.listStylePosition =
                        spec.listStyleImage = null;
                    unsupportedPropertyValue("list-style");
                }
                break;

            default:
                unsupportedPropertyValue("list-style");
        }
    }

    // "display: block;".

    private void handleDisplay(ValueComponent[] value)
    {
        // Accepts inherit and the listed display keywords, including tree, subtable and the table
        // forms.
        spec.display = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.display != null)
        {
            switch (spec.display.type)
            {
                case FUNCTION:
                    spec.display.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.display.keyword)
                    {
                        case INHERIT:
                        case NONE:
                        case INLINE:
                        case BLOCK:
                        case MARKER:
                        case TABLE:
                        case INLINE_TABLE:
                        case TABLE_COLUMN_GROUP:
                        case TABLE_COLUMN:
                        case TABLE_HEADER_GROUP:
                        case TABLE_FOOTER_GROUP:
                        case TABLE_ROW_GROUP:
                        case TABLE_ROW:
                        case TABLE_CELL:
                        case TABLE_CAPTION:
                        case INLINE_BLOCK:
                        case TREE:
                        case SUBTABLE:
                        case LIST_ITEM:
                            break;
                        default:
                            spec.display = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.display == null)
            unsupportedPropertyValue("display");
    }

    /**
     * Counters named without a number are reset to 0.
     */
    private void handleCounterReset(ValueComponent[] value)
    {
        spec.counterReset = getCounterAction(value, 0);
        if (spec.counterReset == null)
            unsupportedPropertyValue("counter-reset");
    }

    /**
     * Counters named without a number are incremented by 1.
     */
    private void handleCounterIncrement(ValueComponent[] value)
    {
        spec.counterIncrement = getCounterAction(value, 1);
        if (spec.counterIncrement == null)
            unsupportedPropertyValue("counter-increment");
    }

    // [ <identifier> <integer>? ]+ | none | inherit. A counter name without
    // an integer is paired with defaultValue.
    private StyleValue getCounterAction(ValueComponent[] value, int defaultValue)
    {
        // Each value adds at most two entries, so twice the value count bounds the list. Example:
        // chapter section 2 with default 0 becomes chapter, 0, section, 2.
        StyleValue[] counterAction = new StyleValue[2*value.length];
        int nCounters = 0;
        boolean numberExpected = false;

        for (int i = 0; i < value.length; ++i)
        {
            StyleValue x = StyleValue.fromValueComponent(value[i], styleSheet);

            if (x == null)
                return null;

            switch (x.type)
            {
                // A FUNCTION, inherit or none is accepted only as the first value and is then
                // returned at once, so any following values are not examined.
                case FUNCTION:
                    if (i == 0)
                    {
                        x.resolveURL(baseURL);
                        return x;
                    }
                    else
                        return null;

                case IDENTIFIER:
                    switch (x.keyword)
                    {
                        case INHERIT:
                        case NONE:
                            if (i == 0)
                                return x;
                            else
                                return null;
                        default:
                            // A name that follows another name without a number in between gives
                            // the earlier name its default number.
                            if (numberExpected)
                                counterAction[nCounters++] = StyleValue.createNumber(defaultValue);
                            counterAction[nCounters++] = x;
                            numberExpected = true;
                            break;
                    }
                    break;

                case NUMBER:
                    // A number must follow a name; a leading number or two numbers in a row reject
                    // the whole value.
                    if (numberExpected)
                    {
                        counterAction[nCounters++] = x;
                        numberExpected = false;
                    }
                    else
                        return null;
                    break;

                default:
                    return null;
            }
        }

        // No names were found, which happens only when value is empty.
        if (nCounters == 0)
            return null;

        // The last name still waiting for its number receives the default.
        if (numberExpected)
            counterAction[nCounters++] = StyleValue.createNumber(defaultValue);

        StyleValue v =
            StyleValue.createList(ArrayUtil.trimToSize(counterAction, nCounters));

        return v;
    }

    /**
     * Uses the last parse error recorded by StyleValue, when there is one, as the detail of the
     * warning.
     */
    private void handleContent(ValueComponent[] value)
    {
        spec.content = getContent(value);

        if (spec.content == null)
        {
            String msg = StyleValue.getLastParseError();
            if (msg != null)
                unsupportedPropertyValue("content", msg);
            else
                unsupportedPropertyValue("content");
        }
    }

    /**
     * Reads all values together, treating a single value as a list of one. Items must be strings,
     * attributes, XPath expressions, counters, FUNCTION or URI values resolved against baseURL, or
     * the disc, circle, square and quote keywords. The first other item makes the whole content
     * null.
     */
    private StyleValue getContent(ValueComponent[] value)
    {
        StyleValue content = StyleValue.fromValueComponents(value, styleSheet);

        if (content != null)
        {
            StyleValue[] list;
            int n;

            if (content.type == StyleValue.Type.LIST)
            {
                list = content.list;
                n = list.length;
            }
            else
            {
                list = new StyleValue[] {content};
                n = 1;
            }

            for (int i = 0; i < n; ++i)
            {
                StyleValue item = list[i];

                switch (item.type)
                {
                    case FUNCTION:
                    case URI:
                        item.resolveURL(baseURL);
                        break;
                    case STRING:
                    case ATTRIBUTE:
                    case XPATH:
                    case COUNTER:
                    case COUNTERS:
                        break;
                    default:
                        switch (item.keyword)
                        {
                            case DISC:
                            case CIRCLE:
                            case SQUARE:
                            case OPEN_QUOTE:
                            case CLOSE_QUOTE:
                            case NO_OPEN_QUOTE:
                            case NO_CLOSE_QUOTE:
                                break;
                            default:
                                content = null;
                                break;
                        }
                        break;
                }

                if (content == null)
                    return content;
            }
        }

        return content;
    }

    // "marker-offset: 5pt".

    private void handleMarkerOffset(ValueComponent[] value)
    {
        // auto is kept, fill becomes the number Integer.MAX_VALUE, other identifiers are rejected,
        // and every other value must convert through asPositiveLength.
        spec.markerOffset = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.markerOffset != null)
        {
            switch (spec.markerOffset.type)
            {
                case FUNCTION:
                    spec.markerOffset.resolveURL(baseURL);
                    break;
                case IDENTIFIER:
                    switch (spec.markerOffset.keyword)
                    {
                        case AUTO:
                            break;
                        case FILL:
                            spec.markerOffset = StyleValue.createNumber(Integer.MAX_VALUE);
                            break;
                        default:
                            spec.markerOffset = null;
                            break;
                    }
                    break;
                default:
                    spec.markerOffset = spec.markerOffset.asPositiveLength();
                    break;
            }
        }

        if (spec.markerOffset == null)
            unsupportedPropertyValue("marker-offset");
    }

    // "width: 10pt".

    private void handleWidth(ValueComponent[] value)
    {
        // Width and height share the rules of getSize.
        spec.width = getSize(value[0]);
        if (spec.width == null)
            unsupportedPropertyValue("width");
    }

    private void handleHeight(ValueComponent[] value)
    {
        spec.height = getSize(value[0]);
        if (spec.height == null)
            unsupportedPropertyValue("height");
    }

    /**
     * auto is kept, percentages must be above 0, and other values must be lengths above 0.
     */
    private StyleValue getSize(ValueComponent v)
    {
        StyleValue size = StyleValue.fromValueComponent(v, styleSheet);
        if (size != null)
        {
            switch (size.type)
            {
                case FUNCTION:
                    size.resolveURL(baseURL);
                    break;
                case PERCENTAGE:
                    if (size.number <= 0)
                        size = null;
                    break;
                default:
                    switch (size.keyword)
                    {
                        case AUTO:
                            break;
                        default:
                            size = size.asStrictlyPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return size;
    }

    private void handleCaptionSide(ValueComponent[] value)
    {
        // Only top and bottom are accepted; inherit is not.
        spec.captionSide = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.captionSide != null)
        {
            switch (spec.captionSide.type)
            {
                case FUNCTION:
                    spec.captionSide.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.captionSide.keyword)
                    {
                        case TOP:
                        case BOTTOM:
                            break;
                        default:
                            spec.captionSide = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.captionSide == null)
            unsupportedPropertyValue("caption-side");
    }

    // "border-spacing: 2pt 3pt;"

    private void handleBorderSpacing(ValueComponent[] value)
    {
        // One value sets both spacings and two set horizontal then vertical; any other count, or a
        // failure, clears both and warns once.
        switch (value.length)
        {
            case 1:
                spec.borderHorizontalSpacing = spec.borderVerticalSpacing =
                                                   getBorderSpacing(value[0]);
                break;
            case 2:
                spec.borderHorizontalSpacing = getBorderSpacing(value[0]);
                spec.borderVerticalSpacing = getBorderSpacing(value[1]);
                break;
            default:
                spec.borderVerticalSpacing =
                    spec.borderHorizontalSpacing = null;
                break;
        }

        if (spec.borderHorizontalSpacing == null ||
            spec.borderVerticalSpacing == null)
        {
            spec.borderVerticalSpacing =
                spec.borderHorizontalSpacing = null;
            unsupportedPropertyValue("border-spacing");
        }
    }

    /**
     * FUNCTION values are kept after URL resolution; every other value must convert through
     * asPositiveLength.
     */
    private StyleValue getBorderSpacing(ValueComponent v)
    {
        StyleValue borderSpacing = StyleValue.fromValueComponent(v, styleSheet);
        if (borderSpacing != null)
        {
            switch (borderSpacing.type)
            {
                case FUNCTION:
                    borderSpacing.resolveURL(baseURL);
                    break;
                default:
                    borderSpacing = borderSpacing.asPositiveLength();
                    break;
            }
        }

        return borderSpacing;
    }

    // "column-count: 2".

    private void handleColumnCount(ValueComponent[] value)
    {
        // Needs a count of at least 1, checked by getPositiveCount.
        spec.columnCount = getPositiveCount(value[0]);
        if (spec.columnCount == null)
            unsupportedPropertyValue("column-count");
    }

    // "row-span: 2".

    private void handleRowSpan(ValueComponent[] value)
    {
        spec.rowSpan = getPositiveCount(value[0]);
        if (spec.rowSpan == null)
            unsupportedPropertyValue("row-span");
    }

    // "column-span: 2".

    private void handleColumnSpan(ValueComponent[] value)
    {
        spec.columnSpan = getPositiveCount(value[0]);
        if (spec.columnSpan == null)
            unsupportedPropertyValue("column-span");
    }

    /**
     * Keeps FUNCTION values after URL resolution and numbers whose int truncation is at least 1;
     * the stored number itself is not truncated. Example: 0.5 truncates to 0 and is rejected,
     * while 2.7 passes and stays 2.7. Every other type is rejected.
     */
    private StyleValue getPositiveCount(ValueComponent v)
    {
        StyleValue positiveCount = StyleValue.fromValueComponent(v, styleSheet);
        if (positiveCount != null)
        {
            switch (positiveCount.type)
            {
                case FUNCTION:
                    positiveCount.resolveURL(baseURL);
                    break;
                case NUMBER:
                    if ((int) positiveCount.number <= 0)
                        positiveCount = null;
                    break;
                default:
                    positiveCount = null;
                    break;
            }
        }

        return positiveCount;
    }

    // "start-column: 2".

    private void handleStartColumn(ValueComponent[] value)
    {
        spec.startColumn = getCount(value[0]);
        if (spec.startColumn == null)
            unsupportedPropertyValue("start-column");
    }

    /**
     * Like getPositiveCount but allows 0; truncation toward zero also lets -0.5 pass, because
     * (int) -0.5 is 0.
     */
    private StyleValue getCount(ValueComponent v)
    {
        StyleValue count = StyleValue.fromValueComponent(v, styleSheet);
        if (count != null)
        {
            switch (count.type)
            {
                case FUNCTION:
                    count.resolveURL(baseURL);
                    break;
                case NUMBER:
                    if ((int) count.number < 0)
                        count = null;
                    break;
                default:
                    count = null;
                    break;
            }
        }

        return count;
    }

    // "show-row-column-labels: yes".

    private void handleShowRowColumnLabels(ValueComponent[] value)
    {
        spec.showRowColumnLabels = getBoolean(value[0]);
        if (spec.showRowColumnLabels == null)
            unsupportedPropertyValue("show-row-column-labels");
    }

    // "collapsible: yes".

    private void handleCollapsible(ValueComponent[] value)
    {
        spec.collapsible = getBoolean(value[0]);
        if (spec.collapsible == null)
            unsupportedPropertyValue("collapsible");
    }

    // "collapsed: yes".

    private void handleCollapsed(ValueComponent[] value)
    {
        spec.collapsed = getBoolean(value[0]);
        if (spec.collapsed == null)
            unsupportedPropertyValue("collapsed");
    }

    /**
     * Besides FUNCTION values, accepts only yes and no.
     */
    private StyleValue getBoolean(ValueComponent v)
    {
        StyleValue bool = StyleValue.fromValueComponent(v, styleSheet);
        if (bool != null)
        {
            switch (bool.type)
            {
                case FUNCTION:
                    bool.resolveURL(baseURL);
                    break;
                default:
                    switch (bool.keyword)
                    {
                        case NO:
                        case YES:
                            break;
                        default:
                            bool = null;
                            break;
                    }
                    break;
            }
        }

        return bool;
    }

    // "not-collapsible-head:1".

    private void handleNotCollapsibleHead(ValueComponent[] value)
    {
        // A count of 0 or more, checked by getCount.
        spec.notCollapsibleHead = getCount(value[0]);
        if (spec.notCollapsibleHead == null)
            unsupportedPropertyValue("not-collapsible-head");
    }

    // "not-collapsible-foot:1".

    private void handleNotCollapsibleFoot(ValueComponent[] value)
    {
        spec.notCollapsibleFoot = getCount(value[0]);
        if (spec.notCollapsibleFoot == null)
            unsupportedPropertyValue("not-collapsible-foot");
    }

    // "collapsed-content: url(arrow.png) ' State: closed'".

    private void handleCollapsedContent(ValueComponent[] value)
    {
        // Applies the content rules first; then a label() or indicator() function anywhere in the
        // value replaces the whole value with a fixed message string, after checkCollapsedContent
        // has warned.
        spec.collapsedContent = getContent(value);
        if (spec.collapsedContent == null)
            unsupportedPropertyValue("collapsed-content");
        else
        {
            if (!checkCollapsedContent(spec.collapsedContent))
            {
                spec.collapsedContent =
                    StyleValue.createString(Msg.msg("replaceLabelByXPath"));
            }
        }
    }

    /**
     * Walks the value recursively: a FUNCTION named label or indicator warns and returns false,
     * other functions and lists have each list item checked in turn, and every other value is
     * accepted.
     */
    private boolean checkCollapsedContent(StyleValue v)
    {
        switch (v.type)
        {
            case FUNCTION:
                if ("label".equals(v.string) || "indicator".equals(v.string))
                {
                    unsupportedPropertyValue("collapsed-content", Msg.msg("replaceLabelByXPath"));
                    return false;
                }
                // Other functions: check their arguments.
                break;
            case LIST:
                break;
            default:
                return true;
        }

        for (StyleValue item : v.list)
        {
            if (!checkCollapsedContent(item))
                return false;
        }
        return true;
    }

    // "collapsed-content-align: auto".

    private void handleCollapsedContentAlign(ValueComponent[] value)
    {
        // Accepts auto, left, center and right; inherit is not listed.
        spec.collapsedContentAlign = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.collapsedContentAlign != null)
        {
            switch (spec.collapsedContentAlign.type)
            {
                case FUNCTION:
                    spec.collapsedContentAlign.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.collapsedContentAlign.keyword)
                    {
                        case AUTO:
                        case CENTER:
                        case LEFT:
                        case RIGHT:
                            break;
                        default:
                            spec.collapsedContentAlign = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.collapsedContentAlign == null)
            unsupportedPropertyValue("collapsed-content-align");
    }

    // "attribute-content-left: attr(xml:space)".

    private void handleAttributeContentLeft(ValueComponent[] value)
    {
        // Follows the same content rules as the content property, through getContent.
        spec.attributeContentLeft = getContent(value);
        if (spec.attributeContentLeft == null)
            unsupportedPropertyValue("attribute-content-left");
    }

    // "attribute-content-middle: '='".

    private void handleAttributeContentMiddle(ValueComponent[] value)
    {
        spec.attributeContentMiddle = getContent(value);
        if (spec.attributeContentMiddle == null)
            unsupportedPropertyValue("attribute-content-middle");
    }

    // "attribute-content-right: attr(xml:lang)".

    private void handleAttributeContentRight(ValueComponent[] value)
    {
        spec.attributeContentRight = getContent(value);
        if (spec.attributeContentRight == null)
            unsupportedPropertyValue("attribute-content-right");
    }

    // "show-attribute: always".

    private void handleShowAttribute(ValueComponent[] value)
    {
        // Accepts only the NEVER, ALWAYS and WHEN_ADDED keywords, besides FUNCTION values.
        spec.showAttribute = StyleValue.fromValueComponent(value[0], styleSheet);

        if (spec.showAttribute != null)
        {
            switch (spec.showAttribute.type)
            {
                case FUNCTION:
                    spec.showAttribute.resolveURL(baseURL);
                    break;
                default:
                    switch (spec.showAttribute.keyword)
                    {
                        case NEVER:
                        case ALWAYS:
                        case WHEN_ADDED:
                            break;
                        default:
                            spec.showAttribute = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.showAttribute == null)
            unsupportedPropertyValue("show-attribute");
    }

    // Loads each CSS file given on the command line and prints its warnings.
    public static void main(String[] args)
    {
        // Only the first argument is checked to be an existing file before loading starts; later
        // arguments are not checked here.
        if (args.length < 1 || !(new File(args[0])).isFile())
        {
            System.err.println(
                "usage: java com.obdelio.xmledit.stylesheet.StyleSheetLoader " +
                "css_file ... css_file");
            System.exit(1);
        }

        // One loader serves every file; its warnings are cleared at the start of each load, so
        // each file's list is printed on its own.
        StyleSheetLoader loader = new StyleSheetLoader();

        for (int i = 0; i < args.length; ++i)
        {
            String path = args[i];

            try 
            {
                // Uses screen media and whatever built-in rules are in force, which are none
                // unless set earlier in this process.
                loader.load(new File(path));
            }
            catch (IOException e)
            {
                System.err.println(
                    "Cannot load '" + path + "': " +
                    com.obdelio.util.ThrowableUtil.reason(e));
                System.exit(2);
            }

            Warning[] a = loader.getWarnings();
            if (a.length > 0)
            {
                for (int j = 0; j < a.length; ++j)
                {
                    Warning w = a[j];
                    System.err.println(
                        w.url.toExternalForm() + ":" +
                        w.lineNumber + ":" +
                        w.columnNumber + ":Warning: " + w.message);
                } 
            }
        }
    }
}
