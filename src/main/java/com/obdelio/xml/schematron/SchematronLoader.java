/*
 * Builds a Schematron from a schema document in a single load call. It resets all per-load state,
 * loads the document, and collects the top-level Schematron elements, following includes through
 * children. It then builds the prefixes, keys and the maps of abstract patterns, abstract rules
 * and diagnostics, and finally the let variables, concrete patterns and phases. Problems are added
 * to errors rather than thrown, and load returns null if any was recorded. Prefixes must exist
 * before any expression is parsed, and the abstract maps must be filled before patterns are
 * parsed, since parsing looks ids up in them.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.FileUtil;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.xpath.BooleanExpr;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;

import org.xml.sax.SAXParseException;

/**
 * Loads a Schematron schema: ISO Schematron or Schematron 1.5, either as a
 * <tt>schema</tt> document or embedded in another kind of document (for
 * example in a RELAX NG schema), the Schematron elements being then
 * searched everywhere in the document.
 * <p>
 * Includes are processed, abstract patterns are instantiated and abstract
 * rules are expanded, so that the loaded {@link Schematron} only has
 * concrete patterns and rules. Keys are <tt>xsl:key</tt> elements and the
 * <tt>key</tt> elements of Schematron 1.5 rules.
 */
public final class SchematronLoader
    implements Constants
{
    /**
     * Errors of the current load only: cleared at the start of each load and copied out by
     * getErrors.
     */
    private final ArrayList<SchematronError> errors =
        new ArrayList<SchematronError>();

    /**
     * Built from the ns elements before any expression is parsed, and null until then.
     */
    private PrefixPreferences prefixes;

    // The top-level elements of the schema, in document order.
    private Element schemaElement;
    /**
     * Each list keeps the order in which collect reaches its elements, with included content at
     * the place of its include.
     */
    private ArrayList<Element> nsElements;
    private ArrayList<Element> letElements;
    private ArrayList<Element> keyElements;
    private ArrayList<Element> phaseElements;
    private ArrayList<Element> patternElements;
    private ArrayList<Element> diagnosticsElements;

    /**
     * Keyed by id; put overwrites, so a later element with the same id replaces an earlier one.
     */
    private HashMap<String, Element> abstractPatterns;
    private HashMap<String, Element> abstractRules;
    private HashMap<String, Element> diagnostics;
    /**
     * Filled from xsl:key elements first and then, while rules are parsed, from Schematron 1.5 key
     * elements inside rules.
     */
    private ArrayList<KeySpec> keySpecs;

    /**
     * The child elements of the elements already visited, so that a
     * document is included once.
     */
    private IdentityHashMap<Element, ArrayList<Element>> childrenMap;

    /**
     * For each document loaded, the URLs of the documents from the schema
     * down to it, so that a circular include is skipped.
     */
    private IdentityHashMap<Document, HashSet<String>> includeChains;

    /**
     * Loads the schema contained in specified file.
     *
     * @return the schema or null if it has errors (see {@link #getErrors})
     */
    public Schematron load(File file)
    {
        // FileUtil turns the file into an URL, and all the work is done by the URL overload.
        return load(FileUtil.fileToURL(file));
    }

    /**
     * Loads the schema found at specified URL.
     *
     * @return the schema or null if it has errors (see {@link #getErrors})
     */
    public Schematron load(URL url)
    {
        // Every field is reinitialized, so nothing from an earlier load carries into this one.
        errors.clear();
        prefixes = null;
        schemaElement = null;
        nsElements = new ArrayList<Element>();
        letElements = new ArrayList<Element>();
        keyElements = new ArrayList<Element>();
        phaseElements = new ArrayList<Element>();
        patternElements = new ArrayList<Element>();
        diagnosticsElements = new ArrayList<Element>();
        abstractPatterns = new HashMap<String, Element>();
        abstractRules = new HashMap<String, Element>();
        diagnostics = new HashMap<String, Element>();
        keySpecs = new ArrayList<KeySpec>();
        childrenMap = new IdentityHashMap<Element, ArrayList<Element>>();
        includeChains = new IdentityHashMap<Document, HashSet<String>>();

        // A failure here has already been recorded by loadDocument.
        Document document = loadDocument(url);
        if (document == null) {
            return null;
        }
        // The chain of the main document holds only its own URL, so a file that includes the
        // schema itself is skipped.
        includeChains.put(document,
                          new HashSet<String>(Arrays.asList(url.toExternalForm())));

        // collect walks the whole document, so a schema embedded deep inside another vocabulary is
        // still found.
        collect(document.getRootElement());
        // A document with neither a schema element nor a pattern anywhere is not treated as
        // Schematron.
        if (schemaElement == null && patternElements.isEmpty()) {
            errors.add(new SchematronError(Msg.msg("noSchematron"), url, 
                                           -1, -1));
            return null;
        }

        // Prefixes ----------------------------------------------------------

        ArrayList<PrefixEntry> entries = new ArrayList<PrefixEntry>();
        for (Element ns : nsElements) {
            // A missing prefix or uri is reported by attribute, and that ns element is skipped.
            String prefix = attribute(ns, "prefix", true, null);
            String uri = attribute(ns, "uri", true, null);
            if (prefix != null && uri != null) {
                entries.add(new PrefixEntry(prefix, Namespace.get(uri)));
            }
        }
        PrefixEntry[] prefixEntries = 
            entries.toArray(new PrefixEntry[entries.size()]);
        // Must be built before any expression below is parsed, since every parse resolves prefixes
        // through it.
        prefixes = new PrefixPreferences(prefixEntries, false);

        // Keys, abstract patterns and rules, diagnostics --------------------

        for (Element key : keyElements) {
            // An xsl:key takes its pattern from its match attribute, while Schematron 1.5 keys get
            // the rule context later instead.
            parseKey(key, attribute(key, "match", true, null), null);
        }

        // First pass over all patterns, abstract or not, so that abstract patterns and rules are
        // known before any is-a or extends is resolved, whatever their document order.
        for (Element pattern : patternElements) {
            // Only the exact value true makes a pattern abstract; an abstract pattern without an
            // id gets a missingAttribute error and cannot be referenced.
            if ("true".equals(attribute(pattern, "abstract", false, null))) {
                String id = attribute(pattern, "id", true, null);
                if (id != null) {
                    abstractPatterns.put(id, pattern);
                }
            }

            // Abstract rules are gathered from the children of every pattern, so any rule can
            // extend an abstract rule defined in any pattern.
            for (Element child : children(pattern)) {
                if (isSchematron(child, RULE) &&
                    "true".equals(attribute(child, "abstract", false, null))) {
                    String id = attribute(child, "id", true, null);
                    if (id != null) {
                        abstractRules.put(id, child);
                    }
                }
            }
        }

        // Diagnostic elements are indexed by id so that assertions can append their content to
        // their own message.
        for (Element element : diagnosticsElements) {
            for (Element child : children(element)) {
                if (isSchematron(child, DIAGNOSTIC)) {
                    String id = attribute(child, "id", true, null);
                    if (id != null) {
                        diagnostics.put(id, child);
                    }
                }
            }
        }

        // Variables, patterns, phases ---------------------------------------

        LetVariable[] letVariables = parseLetVariables(letElements, null);

        // allPatterns becomes the #ALL phase, and patternMap lets active elements find patterns by
        // id; patterns without an id appear only in #ALL.
        ArrayList<Pattern> allPatterns = new ArrayList<Pattern>();
        HashMap<String, Pattern> patternMap = new HashMap<String, Pattern>();

        for (Element element : patternElements) {
            // Abstract patterns produce no Pattern themselves; they only serve as definitions for
            // is-a instances.
            if ("true".equals(attribute(element, "abstract", false, null))) {
                continue;
            }

            Pattern pattern = parsePattern(element);
            if (pattern != null) {
                allPatterns.add(pattern);
                if (pattern.id != null) {
                    patternMap.put(pattern.id, pattern);
                }
            }
        }

        // Phases by id, plus the reserved #ALL entry and, when defaultPhase is set, #DEFAULT.
        LinearHashtable<String, Phase> phaseMap = 
            new LinearHashtable<String, Phase>();

        for (Element element : phaseElements) {
            String id = attribute(element, "id", true, null);
            // A phase without an id has already been reported by attribute.
            if (id == null) {
                continue;
            }

            ArrayList<Element> lets = new ArrayList<Element>();
            ArrayList<Pattern> active = new ArrayList<Pattern>();

            for (Element child : children(element)) {
                if (isSchematron(child, LET)) {
                    lets.add(child);
                } else if (isSchematron(child, ACTIVE)) {
                    String patternId = attribute(child, "pattern", true, null);
                    if (patternId != null) {
                        Pattern pattern = patternMap.get(patternId);
                        // Abstract patterns are not in patternMap, so activating one is reported
                        // as unknownPattern, like an undefined id.
                        if (pattern == null) {
                            error(child, "unknownPattern", patternId);
                        } else {
                            active.add(pattern);
                        }
                    }
                }
            }

            // The check comes after the children are scanned, so errors inside a duplicate phase
            // are still reported; the first phase with a given id is kept.
            if (phaseMap.containsKey(id)) {
                error(element, "duplicatePhase", id);
                continue;
            }
            Pattern[] patterns = active.toArray(new Pattern[active.size()]);
            // Phase variables are not parameterized, hence null params.
            phaseMap.put(id, new Phase(id, patterns, 
                                       parseLetVariables(lets, null)));
        }

        Pattern[] patterns = 
            allPatterns.toArray(new Pattern[allPatterns.size()]);
        // #ALL activates every concrete pattern in document order and has no variables of its own.
        phaseMap.put("#ALL", new Phase("#ALL", patterns, new LetVariable[0]));

        if (schemaElement != null) {
            String defaultPhase = 
                attribute(schemaElement, "defaultPhase", false, null);
            // #DEFAULT maps to the same Phase object as the named phase; without defaultPhase
            // there is no #DEFAULT entry.
            if (defaultPhase != null) {
                Phase phase = phaseMap.get(defaultPhase);
                if (phase == null) {
                    error(schemaElement, "unknownPhase", defaultPhase);
                } else {
                    phaseMap.put("#DEFAULT", phase);
                }
            }
        }

        // Any recorded error, even one that only dropped a single part such as an unknown
        // diagnostic, makes the whole load fail.
        if (errors.size() > 0) {
            return null;
        }

        // keySpecs now also holds the keys of Schematron 1.5 rules, which were added while the
        // patterns above were parsed.
        return new Schematron(prefixEntries,
                              keySpecs.toArray(new KeySpec[keySpecs.size()]),
                              letVariables, phaseMap, url);
    }

    /**
     * Returns the errors found by the last load; an empty array if the
     * schema has been loaded.
     */
    public SchematronError[] getErrors()
    {
        // A new array each call, so changes to it do not affect the loader.
        return errors.toArray(new SchematronError[errors.size()]);
    }

    // -----------------------------------------------------------------------
    // Documents
    // -----------------------------------------------------------------------

    private Document loadDocument(URL url)
    {
        DocumentLoader loader = new DocumentLoader();
        // Source URLs of the elements coming from external entities and
        // line/column of all elements.
        loader.setOptions(1 | 2);

        try {
            return loader.load(url);
        } catch (Exception e) {
            String reason;
            // Parse errors carry their own location, formatted by DocumentLoader; other exceptions
            // are reduced to their reason.
            if (e instanceof SAXParseException) {
                reason = DocumentLoader.format((SAXParseException) e);
            } else {
                reason = ThrowableUtil.reason(e);
            }
            // The URL goes into the message rather than the location, because no element exists to
            // take a line and column from.
            errors.add(new SchematronError(Msg.msg("cannotLoad", url, reason),
                                           null, -1, -1));
            return null;
        }
    }

    /**
     * Returns the child elements of <code>element</code>, an
     * <tt>include</tt> being replaced by the root element of the document
     * it references.
     */
    private ArrayList<Element> children(Element element)
    {
        // Memoized per element, so every later call returns the same list and an include is loaded
        // once per include element, although collect and the parse methods all walk children.
        ArrayList<Element> list = childrenMap.get(element);
        if (list != null) {
            return list;
        }
        list = new ArrayList<Element>();
        childrenMap.put(element, list);

        for (XNode node = element.firstChild(); node != null; 
             node = node.following()) {
            if (node.type() != XNode.Type.ELEMENT) {
                continue;
            }
            Element child = (Element) node;

            // An include is replaced in place by the root element of the included document, so its
            // content appears where the include stood.
            if (isSchematron(child, INCLUDE)) {
                String href = attribute(child, "href", true, null);
                if (href == null) {
                    continue;
                }

                URL url;
                try {
                    // A relative href resolves against the base URL of the include element, which
                    // is that of its own file when it comes from an included document.
                    url = new URL(child.getBaseURL(), href);
                } catch (MalformedURLException e) {
                    error(child, "cannotInclude", href, 
                          ThrowableUtil.reason(e));
                    continue;
                }

                // The chain is the including document's chain copied, plus this URL. Copying keeps
                // separate branches apart, so a file may be included from several places but never
                // inside its own chain. Example: a includes b and b includes a; the chain of b is
                // {a, b}, so adding a fails and the include is skipped without an error.
                HashSet<String> chain =
                    new HashSet<String>(includeChains.get(child.getDocument()));
                if (!chain.add(url.toExternalForm())) {
                    continue;
                }
                // A load failure is recorded, and the include then contributes no element.
                Document document = loadDocument(url);
                if (document != null) {
                    includeChains.put(document, chain);
                    list.add(document.getRootElement());
                }
            } else {
                list.add(child);
            }
        }

        return list;
    }

    /**
     * Adds <code>element</code> or, if it is not a top-level element of a
     * schema, the top-level elements it contains to the lists of
     * top-level elements.
     */
    private void collect(Element element)
    {
        Namespace ns = element.getNamespace();
        String localName = element.getLocalName();

        // Both namespaces are handled alike, so ISO and 1.5 elements may be mixed.
        if (ns == ISO_NAMESPACE || ns == OLD_NAMESPACE) {
            if (SCHEMA.equals(localName)) {
                // Only the first schema element supplies defaultPhase, but the children of any
                // later one are still collected.
                if (schemaElement == null) {
                    schemaElement = element;
                }
                for (Element child : children(element)) {
                    collect(child);
                }
            } else if (NS.equals(localName)) {
                nsElements.add(element);
            } else if (LET.equals(localName)) {
                letElements.add(element);
            } else if (PHASE.equals(localName)) {
                phaseElements.add(element);
            } else if (PATTERN.equals(localName)) {
                patternElements.add(element);
            } else if (DIAGNOSTICS.equals(localName)) {
                diagnosticsElements.add(element);
            }
            // Otherwise title, p, etc.
        } else if (ns == Namespace.XSLT && KEY.equals(localName)) {
            // An xsl:key is collected wherever the walk reaches it: as a child of a schema element
            // or anywhere in foreign content, but not inside other Schematron elements.
            keyElements.add(element);
        } else {
            // Descending into foreign elements is what finds Schematron embedded in other
            // documents.
            for (Element child : children(element)) {
                collect(child);
            }
        }
    }

    /**
     * Accepts both namespaces, so only the local name tells element kinds apart.
     */
    private static boolean isSchematron(Element element, String localName)
    {
        Namespace ns = element.getNamespace();
        return (ns == ISO_NAMESPACE || ns == OLD_NAMESPACE) &&
            localName.equals(element.getLocalName());
    }

    // -----------------------------------------------------------------------
    // Patterns
    // -----------------------------------------------------------------------

    private Pattern parsePattern(Element element)
    {
        // The id and base URL come from the instance element, while lets and rules come from the
        // definition, which is the abstract pattern when is-a is set.
        String id = attribute(element, "id", false, null);
        Element definition = element;
        HashMap<String, String> params = null;

        String isA = attribute(element, "is-a", false, null);
        if (isA != null) {
            definition = abstractPatterns.get(isA);
            if (definition == null) {
                error(element, "unknownAbstractPattern", isA);
                return null;
            }

            // Only param elements with both name and value are kept; one missing either is
            // reported and ignored.
            params = new HashMap<String, String>();
            for (Element child : children(element)) {
                if (isSchematron(child, PARAM)) {
                    String name = attribute(child, "name", true, null);
                    String value = attribute(child, "value", true, null);
                    if (name != null && value != null) {
                        params.put(name, value);
                    }
                }
            }
        }

        ArrayList<Element> lets = new ArrayList<Element>();
        ArrayList<Rule> rules = new ArrayList<Rule>();

        // Abstract rules in the definition are skipped here; they only contribute through extends.
        for (Element child : children(definition)) {
            if (isSchematron(child, LET)) {
                lets.add(child);
            } else if (isSchematron(child, RULE)) {
                if (!"true".equals(attribute(child, "abstract", false, null))) {
                    Rule rule = parseRule(child, params);
                    if (rule != null) {
                        rules.add(rule);
                    }
                }
            }
        }

        // For a pattern without is-a, params is null and attribute returns values unchanged.
        return new Pattern(id, parseLetVariables(lets, params),
                           rules.toArray(new Rule[rules.size()]),
                           element.getBaseURL());
    }

    private Rule parseRule(Element element, HashMap<String, String> params)
    {
        // The context is substituted with the abstract pattern's params before it is parsed.
        String contextString = attribute(element, "context", true, params);
        if (contextString == null) {
            return null;
        }

        PathPattern context;
        try {
            context = ExprParser.parsePattern(contextString, prefixes);
        } catch (ParseException e) {
            error(element, "invalidExpression", contextString, 
                  ThrowableUtil.reason(e));
            return null;
        }

        ArrayList<Element> lets = new ArrayList<Element>();
        ArrayList<Assertion> assertions = new ArrayList<Assertion>();
        // A new set per rule, so only the extends chain of this rule is tracked.
        addRuleContent(element, contextString, params, lets, assertions,
                       new HashSet<String>());

        return new Rule(context, contextString, 
                        parseLetVariables(lets, params),
                        assertions.toArray(new Assertion[assertions.size()]));
    }

    /**
     * Adds the content of rule <code>element</code> to
     * <code>lets</code> and <code>assertions</code>, the content of the
     * abstract rules it extends taking the place of its <tt>extends</tt>
     * elements. <code>extended</code> holds the ids of the abstract rules
     * being expanded, which detects circular extends.
     */
    private void addRuleContent(Element element, String contextString,
                                HashMap<String, String> params,
                                ArrayList<Element> lets,
                                ArrayList<Assertion> assertions,
                                HashSet<String> extended)
    {
        // Children are processed in document order, so extended content is inserted where its
        // extends element appears, between the rule's own lets and assertions.
        for (Element child : children(element)) {
            if (isSchematron(child, LET)) {
                lets.add(child);
            } else if (isSchematron(child, ASSERT) ||
                       isSchematron(child, REPORT)) {
                Assertion assertion = parseAssertion(child, params);
                if (assertion != null) {
                    assertions.add(assertion);
                }
            } else if (isSchematron(child, EXTENDS)) {
                String id = attribute(child, "rule", true, params);
                if (id == null) {
                    continue;
                }

                Element abstractRule = abstractRules.get(id);
                if (abstractRule == null) {
                    error(child, "unknownAbstractRule", id);
                } else if (!extended.add(id)) {
                    error(child, "circularExtends", id);
                } else {
                    addRuleContent(abstractRule, contextString, params,
                                   lets, assertions, extended);
                    // Removed after expansion, so two extends of the same abstract rule that are
                    // not nested, for example siblings, are both accepted.
                    extended.remove(id);
                }
            } else if (isSchematron(child, KEY)) {
                // Schematron 1.5: the nodes matched by the rule are those of
                // the key.
                parseKey(child, contextString, params);
            }
        }
    }

    private Assertion parseAssertion(Element element, 
                                     HashMap<String, String> params)
    {
        // The caller has already checked that this is an assert or a report in a Schematron
        // namespace.
        boolean isReport = REPORT.equals(element.getLocalName());

        String testString = attribute(element, "test", true, params);
        if (testString == null) {
            return null;
        }

        BooleanExpr test;
        try {
            test = ExprParser.parseBooleanExpr(testString, prefixes);
        } catch (ParseException e) {
            error(element, "invalidExpression", testString, 
                  ThrowableUtil.reason(e));
            return null;
        }

        ArrayList<Object> message = new ArrayList<Object>();
        parseMessage(element, params, message);

        // The diagnostics ids are not parameter-substituted; the content of each referenced
        // diagnostic is appended, in listed order, after a space.
        String diagnosticIds = attribute(element, "diagnostics", false, null);
        if (diagnosticIds != null) {
            for (String id : XMLText.splitList(diagnosticIds)) {
                Element diagnostic = diagnostics.get(id);
                if (diagnostic == null) {
                    error(element, "unknownDiagnostic", id);
                } else {
                    // A separator only; Assertion.check collapses whitespace when it builds the
                    // final text.
                    message.add(" ");
                    parseMessage(diagnostic, params, message);
                }
            }
        }

        return new Assertion(isReport, 
                             attribute(element, "id", false, null),
                             attribute(element, "role", false, null),
                             test, testString, message.toArray());
    }

    /**
     * Adds to <code>message</code> the parts of the content of
     * <code>element</code>: its text (whitespace compressed), its
     * <tt>name</tt> and <tt>value-of</tt> elements as MessageExprs. The
     * text of any other element is added as if this element were absent.
     */
    private void parseMessage(Element element, HashMap<String, String> params,
                              ArrayList<Object> message)
    {
        // Walks the direct children in order; nodes other than text and elements, such as
        // comments, fall to the default case and are dropped.
        for (XNode node = element.firstChild(); node != null; 
             node = node.following()) {
            switch (node.type()) {
            case TEXT:
                // Each text node is compressed on its own before joining the message.
                message.add(XMLText.compressWhiteSpace(node.data()));
                break;
            case ELEMENT:
                {
                    Element child = (Element) node;

                    if (isSchematron(child, NAME)) {
                        String path = attribute(child, "path", false, params);
                        // Without path, the name of the context node is used; with path=".." the
                        // expression becomes name(..). The path has been substituted before it is
                        // wrapped.
                        String expr = 
                            (path == null) ? "name()" : "name(" + path + ")";
                        StringExpr stringExpr = parseStringExpr(child, expr);
                        if (stringExpr != null) {
                            message.add(new Assertion.MessageExpr(NAME, path, 
                                                                  stringExpr));
                        }
                    } else if (isSchematron(child, VALUE_OF)) {
                        // select is required; when it is missing, the error is reported and the
                        // value-of is left out of the message.
                        String select = 
                            attribute(child, "select", true, params);
                        if (select != null) {
                            StringExpr stringExpr = 
                                parseStringExpr(child, select);
                            if (stringExpr != null) {
                                message.add(new Assertion.MessageExpr(
                                                VALUE_OF, select, stringExpr));
                            }
                        }
                    } else {
                        // emph, dir, span or a foreign element.
                        parseMessage(child, params, message);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * On a parse error the error is recorded against element and null returned, so callers leave
     * that part out of the message.
     */
    private StringExpr parseStringExpr(Element element, String expr)
    {
        try {
            return ExprParser.parseStringExpr(expr, prefixes);
        } catch (ParseException e) {
            error(element, "invalidExpression", expr, ThrowableUtil.reason(e));
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Variables and keys
    // -----------------------------------------------------------------------

    private LetVariable[] parseLetVariables(ArrayList<Element> elements,
                                            HashMap<String, String> params)
    {
        ArrayList<LetVariable> list = new ArrayList<LetVariable>();

        for (Element element : elements) {
            // The variable name is never substituted; only its value expression is.
            String name = attribute(element, "name", true, null);
            String value = attribute(element, "value", true, params);
            if (name == null || value == null) {
                continue;
            }

            try {
                // A failed parse drops only this variable, after recording the error.
                VariantExpr expr = ExprParser.parseVariantExpr(value, prefixes);
                // The base URL is that of the let element, so for included content it is the
                // included file.
                list.add(new LetVariable(name, expr, value, 
                                         element.getBaseURL()));
            } catch (ParseException e) {
                error(element, "invalidExpression", value, 
                      ThrowableUtil.reason(e));
            }
        }

        return list.toArray(new LetVariable[list.size()]);
    }

    /**
     * Parses <code>element</code>, an <tt>xsl:key</tt> element (attributes
     * name, match, use) or a Schematron 1.5 <tt>key</tt> element
     * (attributes name, path), and adds it to the keys.
     */
    private void parseKey(Element element, String matchString,
                          HashMap<String, String> params)
    {
        String nameString = attribute(element, "name", true, null);
        // The namespace decides which attribute holds the use expression: use for xsl:key, path
        // for a Schematron 1.5 key.
        boolean isXSLTKey = (element.getNamespace() == Namespace.XSLT);
        String useString = 
            attribute(element, isXSLTKey ? "use" : "path", true, params);
        // For a 1.5 key, matchString is the rule context; for an xsl:key it is the match
        // attribute, and the key is dropped when that is absent.
        if (nameString == null || matchString == null || useString == null) {
            return;
        }

        // A name that cannot be parsed against the schema prefixes is reported and the key
        // dropped.
        Name name = Name.parse(nameString, true, prefixes);
        if (name == null) {
            error(element, "invalidKeyName", nameString);
            return;
        }

        // expr follows whichever expression is being parsed, so the error message quotes the one
        // that failed.
        String expr = matchString;
        try {
            PathPattern match = ExprParser.parsePattern(matchString, prefixes);
            expr = useString;
            VariantExpr use = ExprParser.parseVariantExpr(useString, prefixes);

            // A key is added only when both its match and its use parse.
            keySpecs.add(new KeySpec(name, nameString, match, matchString,
                                     use, useString));
        } catch (ParseException e) {
            error(element, "invalidExpression", expr, ThrowableUtil.reason(e));
        }
    }

    // -----------------------------------------------------------------------
    // Utilities
    // -----------------------------------------------------------------------

    /**
     * Returns the value of attribute <code>name</code> (no namespace) of
     * <code>element</code>, the parameters of an abstract pattern being
     * replaced by their values when <code>params</code> is not null.
     * Returns null, after reporting an error when <code>required</code>,
     * if the attribute is absent.
     */
    private String attribute(Element element, String name, boolean required,
                             HashMap<String, String> params)
    {
        // Only attributes with no namespace are read.
        String value = element.getAttribute(Name.get(Namespace.NONE, name));
        if (value == null) {
            if (required) {
                error(element, "missingAttribute", name, 
                      element.getLocalName());
            }
            return null;
        }

        // Substitution runs only inside is-a instances that have at least one param.
        if (params != null && !params.isEmpty()) {
            value = substituteParams(value, params);
        }
        return value;
    }

    /**
     * Replaces each <tt>$name</tt> found in <code>value</code>, where name
     * is the name of a parameter, not followed by a character of a name,
     * by the value of this parameter.
     */
    private static String substituteParams(String value, 
                                           HashMap<String, String> params)
    {
        // Longest names first, so that $ab is not taken for $a followed by b.
        String[] names = params.keySet().toArray(new String[params.size()]);
        // Example: with params a and ab on "$ab+1", ab is tried first and matches, giving the
        // value of ab followed by +1.
        Arrays.sort(names, new Comparator<String>() {
            public int compare(String s1, String s2)
            {
                // Descending length; name lengths are small, so the subtraction cannot overflow.
                return s2.length() - s1.length();
            }
        });

        StringBuilder buffer = new StringBuilder();
        int length = value.length();
        int i = 0;

        loop: while (i < length) {
            char c = value.charAt(i);
            // A $ that matches no parameter, such as a reference to a let variable, is copied
            // unchanged.
            if (c == '$') {
                for (String name : names) {
                    int end = i + 1 + name.length();
                    // The match must end at the end of the string or before a character that
                    // cannot be part of a name, so $ab is never replaced by a parameter named a.
                    if (value.startsWith(name, i + 1) &&
                        (end == length || 
                         !XMLText.isNameChar(value.charAt(end)))) {
                        // The substituted text is not rescanned, so a value that itself contains
                        // $name is kept as is.
                        buffer.append(params.get(name));
                        i = end;
                        continue loop;
                    }
                }
            }
            buffer.append(c);
            ++i;
        }

        return buffer.toString();
    }

    private void error(Element element, String key, Object... params)
    {
        // Present when the document was loaded with positions recorded; otherwise -1 is used for
        // both line and column.
        int[] lineColumn = (int[]) element.getProperty(
            com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);
        // The source URL of the element points to the external entity or included file its content
        // came from.
        errors.add(new SchematronError(Msg.msg(key, params),
                                       element.getSourceURL(),
                                       (lineColumn == null) ? -1 : lineColumn[0],
                                       (lineColumn == null) ? -1 : lineColumn[1]));
    }
}
