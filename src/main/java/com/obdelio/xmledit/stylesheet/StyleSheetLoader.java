/*
 * Turns CSS style-sheet text into a StyleSheet by acting as the callback handler of a CSS parser.
 * load() creates a fresh StyleSheet, seeds it with the built-in rules for the handled medium, then
 * runs parser.parse. The parser calls back into beginStyleSheet, beginMedia, atRule, beginRule,
 * selector, endRule and the font-face methods, which build Selector objects from selector
 * components and attach them to StyleSpecs. Per-load state (styleSheet, selectors, spec, baseURL,
 * the pseudo-element scratch array) lives in instance fields and is cleared in a finally block, so
 * one instance handles one load at a time and can then be reused. Built-in screen and print sheets
 * are static, shared by all instances and guarded by one lock. main() uses the loader as a
 * command-line checker that reports warnings.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.cssparser.AttributeSelector;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.Pseudo;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.SimpleSelector;
import com.obdelio.xmledit.cssparser.TypeSelector;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A parser which loads XXE's built-in rules or/and an XXE style-sheet
 * and turns this style-sheet into a {@link StyleSheet} object.
 *
 * @see StyleSheet
 *
 * @exclude
 */
public final class StyleSheetLoader extends StyleParser 
{
    /**
     * Scratch array of three slots, reused for every Pseudo simple selector. Slot 0 receives the
     * pseudo-element kind and slot 1 its argument (an attribute Name or a processing-instruction
     * target string); slot 2 is only ever cleared. All slots are reset before each Pseudo test and
     * at the end of each load.
     */
    private Object[] pseudoElementInfo;

    // ------------------------------------------------------------------------

    // Built-in:

    private static final Object builtInRulesLock = new Object();
    /**
     * True only after useDefaultBuiltInRules has loaded the bundled builtin.css successfully; a
     * successful setBuiltInRules sets it back to false.
     */
    private static boolean usingDefaultBuiltInRules;
    /**
     * URL from which the current built-in sheets were parsed, or null once they have been removed.
     */
    private static URL builtInRulesURL;
    /**
     * Built-in rules used when print is not a handled medium; may be the same object as
     * builtInPrintRules.
     */
    private static StyleSheet builtInScreenRules;
    /**
     * Built-in rules used when print is a handled medium; equals builtInScreenRules when the
     * source has no print-specific parts.
     */
    private static StyleSheet builtInPrintRules;

    /**
     * Reloads XXE's default built-in rules. 
     */
    public static void useDefaultBuiltInRules()
    {
        // The same lock guards all four static fields, and doSetBuiltInRules is only called while
        // holding it.
        synchronized (builtInRulesLock)
        {
            // Skips the reload when the default rules are already in use; the flag is set only if
            // parsing succeeded, so a failed reload keeps the previous rules and leaves the flag
            // false.
            if (! usingDefaultBuiltInRules &&
                doSetBuiltInRules(
                    StyleSheetLoader.class.getResource("builtin.css")))
                usingDefaultBuiltInRules = true;
        }
    }

    /**
     * Returns true when XXE' built-in style-sheet comes from 
     * <tt>builtin.css</tt> provided with XXE and false otherwise.
     *
     * @return true when XXE' built-in style-sheet comes from 
     * <tt>builtin.css</tt>.
     */
    public static boolean usingDefaultBuiltInRules()
    {
        synchronized (builtInRulesLock)
        {
            return usingDefaultBuiltInRules;
        }
    }

    /**
     * <p>Sets XXE's built-in style-sheet, that is, its <i>user agent 
     * style-sheet</i>.</p>
     *
     * @param url identifies a parsable file containing a style-sheet which 
     * should become XXE's built-in style-sheet. When null,
     * removes the built-in style-sheet.
     * 
     * @return true when XXE's built-in style-sheet was successfully
     * parsed. When <code>url</code> is null, always returns true. When
     * false is returned, the file could not be parsed or generated
     * warnings, and the built-in style-sheet is left unchanged.
     * 
     * @see #getBuiltInRules
     */
    public static boolean setBuiltInRules(URL url)
    {
        synchronized (builtInRulesLock)
        {
            // On failure, neither the built-in rules nor usingDefaultBuiltInRules change.
            if (doSetBuiltInRules(url))
            {
                usingDefaultBuiltInRules = false;
                return true;
            }
            else
             return false;
        }
    }

    /**
     * Returns the {@link #setBuiltInRules setBuiltInRules}'s input argument
     * that was last successfully used for setting XXE's built-in style-sheet.
     *
     * @return see Javadoc description.
     */
    public static URL getBuiltInRules()
    {
        synchronized (builtInRulesLock)
        {
            return builtInRulesURL;
        }
    }

    /**
     * Parses url once for the screen medium and, if the text mentions the print medium anywhere, a
     * second time for print. The three static fields are assigned only after every parse has
     * succeeded without warnings, so any failure leaves the current built-in rules untouched. A
     * null url skips parsing and clears both sheets.
     */
    private static boolean doSetBuiltInRules(URL url)
    {
        StyleSheet styleSheetForScreen = null; 
        StyleSheet styleSheetForPrint = null;

        if (url != null)
        {
            // A new loader handles SCREEN by default, so the first load below builds the screen
            // variant.
            StyleSheetLoader styleSheetLoader = 
                new StyleSheetLoader(); 

            String text = null;
            StyleSheet styleSheet = null;

            try
            {
                text = ParseUtil.loadSource(url);
                // initial is null so that the previous built-in rules are not merged into the new
                // ones.
                styleSheet = styleSheetLoader.load(text, url, null, null);
            }
            catch (java.io.IOException ignored)
            {}

            // Any warning at all rejects the whole file.
            if (styleSheet == null || styleSheetLoader.getWarnings().length > 0)
                return false;
    
            // Until a print-specific variant is built, both media share the screen sheet.
            styleSheetForPrint = styleSheetForScreen = styleSheet;

            // getOtherMedia lists every medium recorded by beginStyleSheet and beginMedia,
            // including media whose parts were skipped, so the presence of "print" means the text
            // has print-only parts needing a second pass.
            String[] otherMedia = styleSheet.getOtherMedia();
            if (otherMedia != null && StringList.contains(otherMedia, PRINT[0]))
            {
                // The same loader is reused; load clears its warnings, so the test after the
                // second parse sees only that parse's warnings.
                styleSheetLoader.setHandledMedia(PRINT);

                styleSheet = null;
                try
                {
                    // Parses the text already read instead of fetching the URL again.
                    styleSheet = styleSheetLoader.load(text, url, null, null);
                }
                catch (java.io.IOException ignored)
                {}

                if (styleSheet == null ||
                    styleSheetLoader.getWarnings().length > 0)
                    return false;

                styleSheetForPrint = styleSheet;
            }
        }

        // Commit point, reached only when url is null or every parse succeeded.
        builtInRulesURL = url;
        builtInScreenRules = styleSheetForScreen;
        builtInPrintRules = styleSheetForPrint;
        return true;
    }

    // ------------------------------------------------------------------------

    public StyleSheetLoader()
    {
        // Registers the extra pseudo-element names so the parser accepts them in selectors;
        // addTest(Pseudo) decides which of them are supported.
        parser.setPseudoElementNames(PSEUDO_ELEMENT_NAMES);

        handledMedia = SCREEN;
        pseudoElementInfo = new Object[3];
    }

    // ------------------------------------------------------------------------

    public static final String ALL_MEDIUM = "all";
    public static final String SCREEN_MEDIUM = "screen";
    public static final String XXE_MEDIUM = "obdelio-xml-editor";

    public static final String[] SCREEN = { SCREEN_MEDIUM };
    public static final String[] PRINT = { "print" };

    /**
     * Media for which rules are kept; after construction or setHandledMedia it is never null or
     * empty.
     */
    private String[] handledMedia;

    public void setHandledMedia(String[] media)
    {
        // A null or empty argument falls back to SCREEN.
        if (media == null || media.length == 0)
            media = SCREEN;

        // Stores a lower-cased copy, so later changes to the caller's array have no effect.
        handledMedia = new String[media.length];
        for (int i = 0; i < media.length; ++i)
            handledMedia[i] = media[i].toLowerCase();
    }

    public String[] getHandledMedia()
    {
        // Returns the stored array itself, not a copy.
        return handledMedia;
    }

    /**
     * Convenience method.
     * <pre>
     * return load(file, null);
     * </pre>
     */
    public StyleSheet load(File file)
        throws IOException
    {
        // Passes null media, so the style-sheet has no default media restriction.
        return load(file, null);
    }

    /**
     * Convenience method.
     * <pre>
     * return load(FileUtil.fileToURL(file), media);
     * </pre>
     */
    public StyleSheet load(File file, String []media)
        throws IOException
    {
        // Converts the file to a URL first, so relative imports resolve against the file's
        // location.
        URL url = FileUtil.fileToURL(file);
        return load(url, media);
    }

    /**
     * Convenience method.
     * <pre>
     * return load(ParseUtil.loadSource(url), url, media);
     * </pre>
     */
    public StyleSheet load(URL url, String[] media)
        throws IOException
    {
        // Reads the whole resource as text before parsing; an IOException while reading propagates
        // to the caller.
        return load(ParseUtil.loadSource(url), url, media);
    }

    /**
     * Convenience method.
     * <pre>
     * return load(ParseUtil.loadSource(in, charset), url, media);
     * </pre>
     */
    public StyleSheet load(InputStream in, String charset, 
                           URL url, String[] media)
        throws IOException
    {
        return load(ParseUtil.loadSource(in, charset), url, media);
    }

    /**
     * <p>Loads a style-sheet.</p>
     *
     * @param text contents of a style-sheet in some normalized form.
     * @param url URL where text comes from.
     * @param media media pertaining to the style-sheet.
     */
    public StyleSheet load(String text, URL url, String[] media)
        throws IOException
    {
        // Chooses which built-in sheet seeds the new one. For example, handled media ["print",
        // "screen"] select builtInPrintRules and ["screen"] select builtInScreenRules; either may
        // be null if no built-in rules were set.
        StyleSheet initial = 
            (StringList.contains(handledMedia, PRINT[0])) ?
            builtInPrintRules :  builtInScreenRules;

        return load(text, url, media, initial);
    }

    /**
     * <p>Loads a style-sheet.</p>
     *
     * @param text contents of a style-sheet in some normalized form.
     * @param url URL where text comes from.
     * @param media media pertaining to the style-sheet.
     */
    public StyleSheet load(
        String text, URL url, String[] media, StyleSheet initial)
        throws IOException
    {
        // A new sheet per call; the loader drops its reference in the finally block, so the caller
        // owns the result.
        styleSheet = new StyleSheet();
        styleSheet.setURL(url);
        styleSheet.setDefaultMedia(media);

        // Built-in rules are added before parsing, so they come before the rules of the parsed
        // text.
        if (initial != null)
            styleSheet.addRules(initial);

        // Prefix lookups made during parsing go to this sheet, which collects the @namespace
        // declarations through namespace().
        prefixToNS = styleSheet;
        // Warnings from an earlier load are discarded, so getWarnings afterwards reports only this
        // load.
        warnings.clear();

        try
        {
            // The parser calls the handler methods below synchronously, so styleSheet is complete
            // when parse returns.
            parser.parse(text, url, media);
            return styleSheet;
        }
        finally
        {
            // Runs even when parse throws, so a failed load does not leak selectors, spec or the
            // use-default-attribute-values flag into the next load.
            pseudoElementInfo[0] = pseudoElementInfo[1] = 
                pseudoElementInfo[2] = null;
            baseURL = null;
            selectors = null;
            spec = null;

            // Resetting the flag limits an @use-default-attribute-values rule to the sheet in
            // which it appears.
            useDefaultAttributeValues = false;
            styleSheet = null;
        }
    }

    // ------------------------------------------------------------------------

    // StyleParser:

    public URL resolveURI(String relativeURI, URL baseURL)
    {
        // Resolution goes through the XML catalogs; a malformed URI yields null, which
        // beginStyleSheet then stores as baseURL.
        try
        {
            return XMLCatalogs.resolveURI(relativeURI, baseURL);
        }
        catch (MalformedURLException ignored)
        {
            return null; 
        }
    }

    // ------------------------------------------------------------------------

    private StyleSheet styleSheet;
    private boolean useDefaultAttributeValues;

    /**
     * Called for the loaded sheet and for each imported one. Returning false asks the parser to
     * skip a sheet whose media are not handled. A null uri means the top-level sheet, whose base
     * is baseURL; otherwise the imported sheet's URI is resolved against baseURL.
     */
    public boolean beginStyleSheet(URL baseURL, String uri, 
                                   String[] defaultMedia)
    {
        // Media are recorded before the check, so skipped media still show up in getOtherMedia;
        // doSetBuiltInRules depends on this to detect print parts while loading for screen.
        styleSheet.addOtherMedia(defaultMedia);

        if (! containsHandledMedia(defaultMedia))
            return false;

        if (uri == null)
            this.baseURL = baseURL;
        else
            this.baseURL = resolveURI(uri, baseURL);

        return true;
    }

    public void endStyleSheet(URL baseURL, String uri, 
                              String[] defaultMedia)
    {
        // Restores the base URL received here, which puts an importing sheet's base back after an
        // import has changed it.
        this.baseURL = baseURL;
    }

    public boolean beginMedia(String[] media)
    {
        styleSheet.addOtherMedia(media);

        if (! containsHandledMedia(media))
            return false;

        return true;
    }

    /**
     * No media means no restriction. Examples: media ["screen", "print"] with handled ["print"]
     * gives true; media ["aural"] with handled ["screen"] falls through every test and gives
     * false.
     */
    private boolean containsHandledMedia(String[] media)
    {
        if (media == null || media.length == 0)
            return true;

        if (StringList.contains(media, ALL_MEDIUM) ||
            StringList.contains(handledMedia, ALL_MEDIUM))
            return true;

        for (String medium : handledMedia)
        {
            if (StringList.contains(media, medium))
                return true;
        }

        // The XXE-specific medium is always accepted, whatever media are handled. For example,
        // handled ["print"] and media ["obdelio-xml-editor"] gives true.
        return StringList.contains(media, XXE_MEDIUM);
    }

    public boolean beginPage(String name, String pseudo)
    {
        // @page blocks are always skipped.
        return false;
    }

    public boolean beginFontFace()
    {
        // A fresh spec collects the @font-face declarations, which endFontFace then converts.
        spec = new StyleSpec();
        return true;
    }

    public void endFontFace()
    {
        // Any exception from FontFace.parse turns into a warning and that font face is dropped;
        // spec is cleared in both cases.
        try
        {
            FontFace fontFace = FontFace.parse(spec);
            styleSheet.addFontFace(fontFace);
        }
        catch (Exception e)
        {
            warning(Msg.msg("unsupportedFontFace", ThrowableUtil.reason(e)));
        }

        spec = null;
    }

    public void namespace(String prefix, String ns)
    {
        // A null prefix declares the default namespace, stored under "", which is the key that
        // addTest(TypeSelector) and toName look up.
        if (prefix == null)
            prefix = "";

        styleSheet.addNamespacePrefix(prefix, ns);
    }

    public void atRule(String ruleName, String prelude, String block)
    {
        // @extension needs a prelude, no block, and a first argument shaped like a dotted Java
        // class name. For example, the prelude "a.b.C x y" gives class "a.b.C" with arguments
        // ["x", "y"]. Any at-rule other than the two tested here is ignored without a warning.
        if ("extension".equals(ruleName))
        {
            String[] args;
            if (prelude != null && block == null &&
                (args = StringUtil.splitArguments(prelude)).length > 0 &&
                isJavaClassName(args[0]))
            {
                String className = args[0];

                // Stays null, not empty, when only a class name is given.
                String[] classArgs = null;
                if (args.length > 1)
                {
                    classArgs = new String[args.length-1];
                    System.arraycopy(args, 1, classArgs, 0, classArgs.length);
                }

                styleSheet.putExtensionInfo(
                    new StyleSheet.ExtensionInfo(className, classArgs));
            }
            else
                warning(Msg.msg("invalidAtExtension"));
        }
        else if ("use-default-attribute-values".equals(ruleName))
        {
            // The flag is read in selector() when each Selector is built, so it affects only rules
            // that follow this at-rule in the same load.
            useDefaultAttributeValues = true;
        }
    }

    /**
     * Each dot-separated part must be a Java identifier; for example "a.b.C" passes and "a.1b"
     * fails because "1b" does not start with an identifier-start character.
     */
    private static final boolean isJavaClassName(String name)
    {
        String[] ids = StringUtil.split(name, '.');
        if (ids.length == 0)
            return false;

        for (int i = 0; i < ids.length; ++i)
        {
            if (! isJavaIdentifier(ids[i]))
                return false;
        }

        return true;
    }

    private static final boolean isJavaIdentifier(String s)
    {
        int len = s.length();
        // An empty part, such as the one between two dots if split keeps it, is rejected here.
        if (len == 0 || !Character.isJavaIdentifierStart(s.charAt(0)))
            return false;

        for (int i = 1; i < len; ++i)
        {
            if (!Character.isJavaIdentifierPart(s.charAt(i)))
                return false;
        }

        return true;
    }

    // ------------------------------------------------------------------------

    private ArrayList<Selector> selectors;

    public void beginRule()
    {
        // Opens a rule: selector() appends to this list, and the declarations gathered in spec are
        // attached to every selector in endRule.
        selectors = new ArrayList<Selector>();
        spec = new StyleSpec();
    }

    /**
     * Names given to the parser as pseudo-elements; "first-line" and "first-letter" are accepted
     * by the parser but addTest(Pseudo) reports them as unknown.
     */
    private static final String[] PSEUDO_ELEMENT_NAMES = 
    {
        "first-line",
        "first-letter",
        "before",
        "after",
        // XXE-specific pseudo-element:
        "attribute",
        "comment",
        "processing-instruction"
    };

    /**
     * Builds one Selector from the components of a selector, walking from the rightmost component
     * (the subject) to the leftmost. Each component becomes a Matcher that pairs its tests with
     * the relation of that element to the one matched just before it. If any simple selector
     * fails, a warning has already been issued and this selector is dropped without being added,
     * while the other selectors of the rule are kept.
     */
    public void selector(SelectorComponent[] selectorComponents)
    {
        ArrayList<Selector.Matcher> matcherList = 
            new ArrayList<Selector.Matcher>();

        Selector.PseudoElement pe = null;
        Object peArg = null;

        // The rightmost matcher tests the element being styled; the combinators decide the
        // relation for each matcher further left.
        Selector.Subject subjectTest = Selector.Subject.CURRENT;
        ArrayList<Selector.Test> testList = new ArrayList<Selector.Test>();

        for (int i = selectorComponents.length-1; i >= 0; --i)
        {
            SelectorComponent selectorComponent = selectorComponents[i];
            // Pseudo-elements are only allowed on the rightmost component.
            boolean last = (i == selectorComponents.length-1);

            if (! addTest(selectorComponent.typeSelector, testList))
                return;

            SimpleSelector[] simpleSelectors = 
                selectorComponent.simpleSelectors;

            for (SimpleSelector simpleSelector : simpleSelectors)
            {
                if (simpleSelector instanceof AttributeSelector)
                {
                    if (! addTest((AttributeSelector) simpleSelector, testList))
                        return;
                }
                else if (simpleSelector instanceof Pseudo)
                {
                    // Cleared before each Pseudo, so slot 0 stays null when the pseudo turns out
                    // to be a pseudo-class.
                    pseudoElementInfo[0] = pseudoElementInfo[1] = 
                        pseudoElementInfo[2] = null;
                    if (! addTest((Pseudo) simpleSelector, last, pseudoElementInfo, testList))
                        return;

                    if (pseudoElementInfo[0] != null)
                    {
                        // A second pseudo-element in one selector drops the whole selector; for
                        // example ":before:after" warns with both kinds.
                        if (pe != null)
                        {
                            warning(Msg.msg("multiplePseudoElements",
                                            pe, pseudoElementInfo[0]));
                            return;
                        }

                        pe = (Selector.PseudoElement) pseudoElementInfo[0];
                        peArg = pseudoElementInfo[1];
                    }
                }
                else if (simpleSelector instanceof TypeSelector)
                {
                    if (! addTest((TypeSelector) simpleSelector, testList))
                        return;
                }
                else
                {
                    warning(Msg.msg("unknownSimpleSelector",
                                    simpleSelector.getClass().getName()));
                    return;
                }
            }

            Selector.Test[] tests = new Selector.Test[testList.size()];
            testList.toArray(tests);

            matcherList.add(new Selector.Matcher(subjectTest, tests));

            // The combinator stored on component i gives the relation of component i-1 to it. For
            // example, "ul > li" yields matchers [li: CURRENT, ul: PARENT]; any character other
            // than '+' or '>', such as a space, gives ANCESTOR.
            if (i > 0)
            {
                testList = new ArrayList<Selector.Test>();
                switch (selectorComponent.combinator)
                {
                case '+':
                    subjectTest = Selector.Subject.PREDECESSOR;
                    break;
                case '>':
                    subjectTest = Selector.Subject.PARENT;
                    break;
                default:
                    subjectTest = Selector.Subject.ANCESTOR;
                    break;
                }
            }
        }

        Selector.Matcher[] matchers = 
            new Selector.Matcher[matcherList.size()];
        matcherList.toArray(matchers);

        // The selector keeps the current value of the use-default-attribute-values flag and at
        // most one pseudo-element with its argument.
        selectors.add(new Selector(
                          matchers, useDefaultAttributeValues, pe, peArg));
    }

    private boolean addTest(TypeSelector sel, List<Selector.Test> testList)
    {
        Selector.TestType testType = null;
        Name name = null;

        if (sel.elementPrefix == null)
        {
            // Default namespace.

            Namespace ns = styleSheet.prefixToNamespace("");
            if (ns == null)
                ns = Namespace.ANY_NAMESPACE;

            // Only the first character of the name is checked for the wildcard.
            if (sel.elementName.charAt(0) == '*')
            {
                if (ns != Namespace.ANY_NAMESPACE)
                {
                    testType = Selector.TestType.ELEMENT_NAMESPACE_IS;

                    name = Name.get(ns, "x");
                }
                // else no test must be added.
            }
            else
            {
                testType = Selector.TestType.ELEMENT_NAME_IS;

                name = Name.get(ns, sel.elementName);
            }
        }
        else
        {
            Namespace ns;

            if (sel.elementPrefix.length() == 0)
            {
                ns = Namespace.NONE;
            }
            else if (sel.elementPrefix.charAt(0) == '*')
            {
                ns = Namespace.ANY_NAMESPACE;
            }
            else
            {
                ns = styleSheet.prefixToNamespace(sel.elementPrefix);
                if (ns == null)
                {
                    warning(Msg.msg("undeclaredPrefix", sel.elementPrefix));
                    return false;
                }
            }

            if (sel.elementName.charAt(0) == '*')
            {
                if (ns != Namespace.ANY_NAMESPACE)
                {
                    testType = Selector.TestType.ELEMENT_NAMESPACE_IS;

                    name = Name.get(ns, "x");
                }
            }
            else
            {
                testType = Selector.TestType.ELEMENT_NAME_IS;

                name = Name.get(ns, sel.elementName);
            }
        }

        // No test is added when both the name and the namespace are wildcards; for example, a bare
        // "*" with no default namespace matches every element.
        if (testType != null)
            testList.add(new Selector.Test(testType, name, null, sel.negated));
        return true;
    }

    /**
     * Turns an attribute, id or class selector into one test. A null name means the "#id" or
     * ".class" shorthand, which the parser encodes in matcher and value. For example, "#x" becomes
     * ATTRIBUTE_EQUALS on Selector.ID with value "x", and ".x" becomes ATTRIBUTE_CONTAINS on
     * Selector.CLASS. Unprefixed attribute names are in no namespace, unlike element names.
     */
    private boolean addTest(AttributeSelector sel, List<Selector.Test> testList)
    {
        Selector.TestType testType = null;
        Name name = null;
        String value = null;

        if (sel.name == null)
        {
            if (sel.matcher == null || sel.matcher.length() == 0 || sel.value == null)
            {
                warning(Msg.msg("invalidAttributeSelector"));
                return false;
            }
            else
            {
                switch (sel.matcher.charAt(0))
                {
                case '#':
                    testType = Selector.TestType.ATTRIBUTE_EQUALS;
                    name = Selector.ID;
                    break;
                case '.':
                    testType = Selector.TestType.ATTRIBUTE_CONTAINS;
                    name = Selector.CLASS;
                    break;
                default:
                    warning(Msg.msg("unknownAttributeSelector", sel.matcher));
                    return false;
                }

                value = sel.value;
            }
        }
        else
        {
            Namespace ns;

            if (sel.prefix == null)
            {
                // CSS3: no namespace means namespace none.

                ns = Namespace.NONE;
            }
            else if (sel.prefix.length() == 0)
            {
                ns = Namespace.NONE;
            }
            else if (sel.prefix.charAt(0) == '*')
            {
                ns = Namespace.ANY_NAMESPACE;
            }
            else
            {
                ns = styleSheet.prefixToNamespace(sel.prefix);
                if (ns == null)
                {
                    warning(Msg.msg("undeclaredPrefix", sel.prefix));
                    return false;
                }
            }

            // From here on, only the first character of matcher chooses the test; for example "~="
            // gives ATTRIBUTE_CONTAINS and "=" gives ATTRIBUTE_EQUALS.
            name = Name.get(ns, sel.name);

            if (sel.matcher == null || sel.matcher.length() == 0 || sel.value == null)
            {
                // With no matcher or value, this is a plain presence test such as "[lang]".
                testType = Selector.TestType.HAS_ATTRIBUTE;
            }
            else
            {
                switch (sel.matcher.charAt(0))
                {
                case '~':
                    testType = Selector.TestType.ATTRIBUTE_CONTAINS;
                    break;
                case '|':
                    testType = Selector.TestType.ATTRIBUTE_DASH_MATCH;
                    break;
                case '^':
                    testType = Selector.TestType.ATTRIBUTE_STARTS_WITH;
                    break;
                case '$':
                    testType = Selector.TestType.ATTRIBUTE_ENDS_WITH;
                    break;
                case '*':
                    testType = Selector.TestType.ATTRIBUTE_HAS_SUBSTRING;
                    break;
                case '=':
                    testType = Selector.TestType.ATTRIBUTE_EQUALS;
                    break;
                default:
                    warning(Msg.msg("unknownAttributeSelector", sel.matcher));
                    return false;
                }

                value = sel.value;
            }
        }

        testList.add(new Selector.Test(testType, name, value, sel.negated));
        return true;
    }

    /**
     * Handles one pseudo-class or pseudo-element. Pseudo-elements are only accepted when
     * isSubjectTest is true; they are reported through peInfo and add no test. Pseudo-classes
     * become tests, for identifiers or for functions with arguments. An unknown name or badly
     * formed arguments produce a warning and a false result, which drops the whole selector.
     */
    private boolean addTest(Pseudo sel, boolean isSubjectTest, 
                            Object[] peInfo, List<Selector.Test> testList)
    {
        Selector.TestType testType = null;
        Name name = null;
        String value = null;
        boolean malformed = false;

        Object[] values = null;
        boolean unknown = false;

        String identifier = sel.identifier;
        if (identifier != null)
        {
            if (identifier.equals("before"))
            {
                if (isSubjectTest)
                    peInfo[0] = Selector.PseudoElement.BEFORE;
                else
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "before"));
                    return false;
                }
            }
            else if (identifier.equals("after"))
            {
                if (isSubjectTest)
                    peInfo[0] = Selector.PseudoElement.AFTER;
                else
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "after"));
                    return false;
                }
            }
            else if (identifier.equals("first-child"))
                testType = Selector.TestType.IS_FIRST_CHILD;
            else if (identifier.equals("last-child"))
                testType = Selector.TestType.IS_LAST_CHILD;
            else if (identifier.equals("first-of-type"))
                testType = Selector.TestType.IS_FIRST_OF_TYPE;
            else if (identifier.equals("last-of-type"))
                testType = Selector.TestType.IS_LAST_OF_TYPE;
            else if (identifier.equals("root"))
                testType = Selector.TestType.IS_ROOT;
            else if (identifier.equals("empty"))
                testType = Selector.TestType.IS_EMPTY;
            // XXE-specific:
            else if (identifier.equals("comment"))
            {
                if (isSubjectTest)
                    peInfo[0] = Selector.PseudoElement.COMMENT;
                else
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "comment"));
                    return false;
                }
            }
            else if (identifier.equals("processing-instruction"))
            {
                if (isSubjectTest)
                    peInfo[0] = Selector.PseudoElement.PI;
                else
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "processing-instruction"));
                    return false;
                }
            }
            else if (identifier.equals("attribute"))
            {
                if (isSubjectTest)
                    peInfo[0] = Selector.PseudoElement.ATTRIBUTE;
                else
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "attribute"));
                    return false;
                }
            }
            else
                unknown = true;
        }
        else
        {
            String fname = sel.functionName;
            ValueComponent[] args = sel.functionArguments;

            // attribute() with no argument leaves peInfo[1] null; one argument is parsed as an
            // attribute name, so an unprefixed name is in no namespace and a "*" prefix is
            // malformed.
            if ("attribute".equals(fname))
            {
                if (isSubjectTest)
                {
                    peInfo[0] = Selector.PseudoElement.ATTRIBUTE;

                    if (args.length == 1)
                    {
                        Name attributeName = toName(args[0], true);
                        if (attributeName != null)
                            peInfo[1] = attributeName;
                        else
                            malformed = true;
                    }
                    else if (args.length != 0)
                        malformed = true;
                }
                else
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "attribute"));
                    return false;
                }
            }
            else if ("processing-instruction".equals(fname))
            {
                if (isSubjectTest)
                {
                    peInfo[0] = Selector.PseudoElement.PI;

                    // The optional single argument is stored as the target string; only the two
                    // string-like type codes used throughout this method are accepted.
                    if (args.length == 1)
                    {
                        switch (args[0].type)
                        {
                        case -8:
                        case -7:
                            peInfo[1] = args[0].stringValue;
                            break;
                        default:
                            malformed = true;
                        }
                    }
                    else if (args.length != 0)
                        malformed = true;
                }
                else
                {
                    warning(Msg.msg("pseudoElementNotAllowed", "processing-instruction"));
                    return false;
                }
            }
            else if ("property".equals(fname))
            {
                // property(name) gives HAS_PROPERTY, property(name, v) gives PROPERTY_EQUALS, and
                // property(name, op, v) picks the test from the keyword op. For example,
                // property(foo, starts-with, "x") gives PROPERTY_STARTS_WITH on foo with value
                // "x".
                Selector.TestType tt = Selector.TestType.PROPERTY_EQUALS;
                String val = null;

                Name propertyName = null;

                check: {
                    switch (args.length)
                    {
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        if (args[1].type != -8)
                        {
                            malformed = true;
                            // This break leaves only the switch; since malformed is already set,
                            // the remaining checks cannot change the outcome.
                            break;
                        }

                        String identifier2 = args[1].stringValue;
                        if ("starts-with".equals(identifier2))
                            tt = Selector.TestType.PROPERTY_STARTS_WITH;
                        else if ("ends-with".equals(identifier2))
                            tt = Selector.TestType.PROPERTY_ENDS_WITH;
                        else if ("contains".equals(identifier2))
                            tt = Selector.TestType.PROPERTY_HAS_SUBSTRING;
                        else if ("equals".equals(identifier2))
                            tt = Selector.TestType.PROPERTY_EQUALS;
                        else
                            malformed = true;
                        break;
                    default:
                        malformed = true;
                        break check;
                    }

                    // A value is only given with 2 or 3 arguments.
                    if (args.length > 1)
                    {
                        switch(args[args.length-1].type)
                        {
                        case -8:
                        case -7:
                            val = args[args.length-1].stringValue;
                            break;
                        default:
                            malformed = true; 
                            break;
                        }
                    }

                    // The property name is parsed with the attribute-name rules, so an unprefixed
                    // name is in no namespace.
                    propertyName = toName(args[0], true);
                    if (propertyName == null)
                        malformed = true;
                }

                if (! malformed)
                {
                    // val is null only for the one-argument form, because with two or three
                    // arguments it is either set or malformed is true.
                    if (val == null)
                        testType = Selector.TestType.HAS_PROPERTY;
                    else
                    {
                        testType = tt;
                        value = val;
                    }

                    name = propertyName;
                }
            }
            // XXE-specific:
            else if ("contains-processing-instruction".equals(fname))
            {
                // Needs at least one argument, and each must be of a string-like type. The strings
                // are sorted so that the same set listed in any order gives an identical array.
                check: {
                    int len = args.length;
                    if (len < 1)
                    {
                        malformed = true;
                        break check;
                    }

                    Object[] valueArray = new Object[len];
                    for (int i = 0; i < len; ++i)
                    {
                        switch (args[i].type)
                        {
                        case -8:
                        case -7:
                            valueArray[i] = args[i].stringValue;
                            break;
                        default:
                            malformed = true;
                            break check;
                        }
                    }
 
                    testType = Selector.TestType.CONTAINS_PI;
                    if (len > 1)
                        Arrays.sort(valueArray);

                    values = valueArray;
                }
            }
            else if ("contains-element".equals(fname))
            {
                // Arguments are resolved as element names: unprefixed names take the default
                // namespace, or any namespace when none is declared, and a "*" prefix is allowed.
                // A single bad name makes the whole pseudo malformed.
                check: {
                    int len = args.length;
                    if (len < 1)
                    {
                        malformed = true;
                        break check;
                    }

                    Object[] nameArray = new Object[len];
                    for (int i = 0; i < len; ++i)
                    {
                        nameArray[i] = toName(args[i], false);
                        if (nameArray[i] == null)
                        {
                            malformed = true;
                            break check;
                        }
                    }
 
                    testType = Selector.TestType.CONTAINS_ELEMENT;
                    if (len > 1)
                        Arrays.sort(nameArray);

                    values = nameArray;
                }
            }
            else if ("lang".equals(fname))
            {
                // lang() takes exactly one string-like argument, which becomes the LANGUAGE_IS
                // value.
                if (args.length == 1)
                {
                    switch (args[0].type)
                    {
                    case -8:
                    case -7:
                        testType = Selector.TestType.LANGUAGE_IS;
                        value = sel.functionArguments[0].stringValue;
                        break;
                    default:
                        malformed = true;
                    }
                }
                else
                    malformed = true;
            }
            else
                unknown = true;
        }

        if (unknown || malformed)
        {
            // The warning names whichever was given, the identifier or the function name.
            String name2 = (identifier != null) ? identifier 
                                                : sel.functionName;

            if (unknown)
                warning(Msg.msg("unknownPseudo", name2));
            else
                warning(Msg.msg("malformedPseudo", name2));

            return false;
        }

        // testType stays null for pseudo-elements, so they add no test here.
        if (testType != null)
        {
            Selector.Test test;

            // The contains-* functions carry an array of values, so they use the array
            // constructor.
            if (values != null)
                test = new Selector.Test(testType, values, sel.negated);
            else
                test = new Selector.Test(testType, name, value, sel.negated);

            testList.add(test);
        }

        return true;
    }

    /**
     * Parses one argument into a Name, or returns null when it cannot. A prefixed value needs an
     * NCName local part and a declared prefix, while a plain value needs an XML Name. The
     * attributeName flag switches between attribute rules (unprefixed means no namespace, "*"
     * prefix rejected) and element rules (unprefixed means the default namespace or any namespace,
     * "*" allowed). An undeclared prefix warns here and again as malformedPseudo in the caller.
     */
    private Name toName(ValueComponent value, boolean attributeName)
    {
        boolean malformed = false;
        Namespace ns = null;
        String s = null;

        switch (value.type)
        {
        case -32:
            if (value.prefix == null)
                ns = Namespace.NONE;
            else if (value.prefix.length() == 0)
                ns = Namespace.NONE;
            else if (value.prefix.charAt(0) == '*') // CSS3
            {
                if (attributeName)
                    malformed = true; 
                else
                    ns = Namespace.ANY_NAMESPACE;
            }
            else
            {
                ns = styleSheet.prefixToNamespace(value.prefix);
                if (ns == null)
                {
                    warning(Msg.msg("undeclaredPrefix", value.prefix));
                    malformed = true; 
                }
            }

            s = value.stringValue; // NCName
            if (! XMLText.isNCName(s))
                malformed = true; 
            break;
        case -8:
        case -7:
            if (attributeName)
                ns = Namespace.NONE;
            else
            {
                // Same fallback as for element type selectors: with no default namespace, the name
                // matches in any namespace.
                ns = styleSheet.prefixToNamespace("");
                if (ns == null)
                    ns = Namespace.ANY_NAMESPACE;
            }

            s = value.stringValue; // Name
            if (! XMLText.isName(s))
                malformed = true; 
            break;
        default:
            malformed = true;
            break;
        }

        if (malformed)
            return null;
        else
            return Name.get(ns, s);
    }

    public void endRule()
    {
        // Selectors dropped in selector() were never added, so when all of them failed the rule's
        // declarations are discarded.
        int size = selectors.size();
        if (size > 0)
        {
            // The first selector takes spec itself and each further one gets a copy, so no two
            // rules share one StyleSpec object.
            styleSheet.addRule(selectors.get(0), spec);
            for (int i = 1; i < size; ++i)
                styleSheet.addRule(selectors.get(i), spec.copy());
        }

        selectors = null;
        spec = null;
    }

    // MAIN --------------------------------------------------------------------

    public static void main(String[] args)
    {
        // Only the first argument is checked before loading; a later argument that is not a file
        // fails in load and ends the run with code 2.
        if (args.length < 1 || !new File(args[0]).isFile())
        {
            System.err.println("usage: csscheck css_file ... css_file");
            System.exit(1);
        }

        // One loader checks every file; each load clears the previous file's warnings.
        StyleSheetLoader sp = new StyleSheetLoader();

        int exitCode = 0;
        for (int i = 0, len = args.length; i < len; ++i)
        {
            String file = args[i];

            try
            {
                sp.load(new File(file));
            }
            catch (IOException x)
            {
                System.err.println("Cannot load \"" + file + "\": " +
                                   ThrowableUtil.reason(x));
                // Exit code 2 also stops the remaining files from being checked.
                exitCode = 2;
                break;
            }

            StyleParser.Warning[] warnings = sp.getWarnings();
            if (warnings.length > 0)
            {
                // Exit code 3 means at least one file had warnings; checking continues with the
                // next file, but a later I/O error overrides the code with 2.
                exitCode = 3;

                // With several files, each list of warnings is framed by the file name and dashed
                // lines.
                if (len > 1)
                {
                    System.err.println(file);
                    underline(file);
                }
                for (StyleParser.Warning warning : warnings)
                    System.err.println(warning);
                if (len > 1)
                    underline(file);
            }
        }
        
        System.exit(exitCode);
    }

    private static void underline(String s)
    {
        // Prints one dash per character of s, so the line is exactly as long as the file name
        // above it.
        for (int i = s.length(); i > 0; --i)
            System.err.print('-');
        System.err.println();
    }
}
