/*
 * Reads the links and anchors that one XML element carries. It is driven by arrays of spec
 * objects, and each spec pulls a string out of the element by attribute, by element name or by an
 * XPath pattern and expression. Anchor specs append what they find to a StringList. Link specs
 * (RefSpec, RefsSpec, HrefSpec) turn it into (URL, fragment) pairs in a RefList, with HrefSpec
 * filtering and resolving file names against the element's base URL. The constructor gives every
 * spec a back-reference to its LinkTypeImpl, and the parser returned by getLinkParser runs all
 * specs on an element and ORs their result flags.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.StringExpr;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Default implementation of LinkType, based on link and anchor specs.
 */ 
public final class LinkTypeImpl implements LinkType
{
    /**
     * Shared extraction logic for link and anchor specs: attributeName, then elementName, then
     * pattern decide whether an element qualifies, and expr supplies the value when no attribute
     * is named.
     */
    public static abstract class Spec
    {
        public final com.obdelio.xml.xpath.Pattern pattern;
        public final String patternStringForm;
        public final StringExpr expr;
        public final String exprStringForm;
        public final Name attributeName;
        public final Name elementName;

        public final boolean isAnchorSpec;

        /**
         * Set by the LinkTypeImpl constructor; doParse reads linkType.name when a value is blank,
         * so the spec must have been passed to a LinkTypeImpl before that happens.
         */
        protected LinkTypeImpl linkType;

        protected Spec(com.obdelio.xml.xpath.Pattern pattern, 
                       String patternStringForm,
                       StringExpr expr, String exprStringForm,
                       Name attributeName, 
                       Name elementName,
                       boolean isAnchorSpec)
        {
            this.pattern = pattern;
            this.patternStringForm = patternStringForm;
            this.expr = expr;
            this.exprStringForm = exprStringForm;
            this.attributeName = attributeName;
            this.elementName = elementName;

            this.isAnchorSpec = isAnchorSpec;
        }

        /**
         * Returns null when the element does not qualify or has no value, otherwise the trimmed
         * value; throws RuntimeException when the value trims to empty, e.g. attribute " a.xml "
         * gives "a.xml" while "   " throws.
         */
        protected final String doParse(Element link, 
                                       ExprContext context) 
            throws Exception
        {
            String s;
            // Element names are compared with ==, so a match needs the very same Name instance
            // that the element returns.
            if (attributeName != null) {
                if (elementName == null ||
                    link.getName() == elementName) {
                    s = link.getAttribute(attributeName);
                    if (s == null) {
                        // <attributeName> attribute does not exist.
                        return null;
                    }
                } else {
                    // Unwanted element type.
                    return null;
                }
            } else {
                if (elementName != null) {
                    if (link.getName() != elementName) {
                        // Unwanted element type.
                        return null;
                    }
                } else {
                    // The pattern is only consulted when neither an attribute nor an element name
                    // is configured; an EvalException while matching counts as no match instead of
                    // being reported.
                    boolean matches = false;
                    try {
                        matches = pattern.matches(link, context);
                    } catch (EvalException ex) {
                        // Treated as not matching.
                    }

                    if (!matches) {
                        return null;
                    }
                }

                // Reached both after an element-name match and after a pattern match; the "-"
                // convention applies only here, so an attribute whose value is "-" is kept as a
                // value.
                s = expr.eval(link, context);
                if (s == null || "-".equals(s)) {
                    // "-" means: no value.
                    return null;
                }
            }
            
            s = s.trim();
            if (s.length() == 0) {
                // Builds the type label for the message: empty for the "default" type, otherwise
                // the quoted name with spaces, e.g. type toc gives ` "toc" `.
                String typeName = "";
                if (!linkType.name.equals("default")) {
                    typeName = " \"" + linkType.name + "\" ";
                }
                
                String msg;
                if (isAnchorSpec) {
                    msg = Msg.msg("invalidAnchor", s, typeName);
                } else {
                    msg = Msg.msg("invalidLink", s, typeName);
                }
                // Every parse method below catches this as a plain Exception and turns it into an
                // entry in errors with result 4.
                throw new RuntimeException(msg);
            }

            return s;
        }
    }

    public static final class AnchorSpec extends Spec
    {
        public AnchorSpec(com.obdelio.xml.xpath.Pattern pattern, 
                          String patternStringForm, 
                          StringExpr expr, String exprStringForm,
                          Name attributeName, 
                          Name elementName)
        {
            super(pattern, patternStringForm, expr, exprStringForm,
                  attributeName, elementName, true);
        }

        // Returns 2 when an anchor was found, 4 on error, 0 otherwise.
        public int parse(Element link, 
                         ExprContext context, 
                         StringList anchors, 
                         StringList errors)
        {
            String s;
            // For EvalException the cause is reported when present, since it holds the underlying
            // failure; otherwise the exception's own reason is used.
            try {
                s = doParse(link, context);
            } catch (EvalException ex) {
                Throwable th = ex.getCause();
                if (th == null) {
                    th = ex;
                }
                errors.add(ThrowableUtil.reason(th));
                return 4;
            } catch (Exception ex) {
                errors.add(ThrowableUtil.reason(ex));
                return 4;
            }
            
            // Result 2 differs in bit from 1 (link) and 4 (error), so parseLink can OR the results
            // of all specs into one set of flags.
            if (s != null) {
                anchors.add(s);
                return 2;
            } else {
                return 0;
            }
        }
    }
    
    public static abstract class LinkSpec extends Spec
    {
        public LinkSpec(com.obdelio.xml.xpath.Pattern pattern, 
                        String patternStringForm, 
                        StringExpr expr, String exprStringForm,
                        Name attributeName,
                        Name elementName)
        {
            super(pattern, patternStringForm, expr, exprStringForm,
                  attributeName, elementName, false);
        }

        // Returns 1 when a link was found, 4 on error, 0 otherwise.
        public abstract int parse(Element link, 
                                  ExprContext context, 
                                  RefList refs, 
                                  StringList errors);
    }

    public static final class RefSpec extends LinkSpec
    {
        public RefSpec(com.obdelio.xml.xpath.Pattern pattern, 
                       String patternStringForm, 
                       StringExpr expr, String exprStringForm,
                       Name attributeName,
                       Name elementName)
        {
            super(pattern, patternStringForm, expr, exprStringForm,
                  attributeName, elementName);
        }

        public int parse(Element link, 
                         ExprContext context, 
                         RefList refs, 
                         StringList errors)
        {
            String s;
            try {
                s = doParse(link, context);
            } catch (EvalException ex) {
                Throwable th = ex.getCause();
                if (th == null) {
                    th = ex;
                }
                errors.add(ThrowableUtil.reason(th));
                return 4;
            } catch (Exception ex) {
                errors.add(ThrowableUtil.reason(ex));
                return 4;
            }
            
            if (s != null) {
                // The URL slot is null and the whole string is the ref; LinkHandlers.sameTarget
                // treats a null URL as matching any URL, so these refs match on the string alone.
                refs.add(null, s);
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static final class RefsSpec extends LinkSpec
    {
        public RefsSpec(com.obdelio.xml.xpath.Pattern pattern, 
                        String patternStringForm, 
                        StringExpr expr, String exprStringForm,
                        Name attributeName,
                        Name elementName)
        {
            super(pattern, patternStringForm, expr, exprStringForm, 
                  attributeName, elementName);
        }

        public int parse(Element link, 
                         ExprContext context, 
                         RefList refs, 
                         StringList errors)
        {
            String s;
            try {
                s = doParse(link, context);
            } catch (EvalException ex) {
                Throwable th = ex.getCause();
                if (th == null) {
                    th = ex;
                }
                errors.add(ThrowableUtil.reason(th));
                return 4;
            } catch (Exception ex) {
                errors.add(ThrowableUtil.reason(ex));
                return 4;
            }
            
            if (s != null) {
                // Each item from XMLText.splitList becomes its own ref; the result is still 1 even
                // if the split yields no items.
                String[] values = XMLText.splitList(s);
                for (String ss : values) {
                    refs.add(null, ss);
                }
                
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * The compiled pattern and input never matter: only the identity of the returned Matcher is
     * used, by comparison with NO_MATCHER.
     */
    private static final Matcher noMatcher()
    {
        try {
            return Pattern.compile("x").matcher("");
        } catch (PatternSyntaxException ex) {
            return null;
        }
    }

    // Sentinel matcher: when used as a path (anti-)matcher, no filtering
    // is done at all.
    public static final Matcher NO_MATCHER = noMatcher();

    public static final class HrefSpec extends LinkSpec
    {
        /**
         * null selects the default rule (absolute locations must share the base's root),
         * NO_MATCHER disables filtering, and any other matcher rejects a file name in which find()
         * succeeds.
         */
        public final Matcher pathAntiMatcher;
        /**
         * null selects the default rule (same extension as the base URL), NO_MATCHER disables
         * filtering, and any other matcher keeps only file names in which find() succeeds; both
         * matchers keep state between calls and are reset before each use.
         */
        public final Matcher pathMatcher;

        public HrefSpec(com.obdelio.xml.xpath.Pattern pattern, 
                        String patternStringForm, 
                        StringExpr expr, String exprStringForm,
                        Name attributeName, 
                        Name elementName,
                        Matcher pathAntiMatcher, Matcher pathMatcher)
        {
            super(pattern, patternStringForm, expr, exprStringForm,
                  attributeName, elementName);
            this.pathAntiMatcher = pathAntiMatcher;
            this.pathMatcher = pathMatcher;
        }

        public int parse(Element link, 
                         ExprContext context, 
                         RefList refs, 
                         StringList errors)
        {
            String s;
            try {
                s = doParse(link, context);
            } catch (EvalException ex) {
                Throwable th = ex.getCause();
                if (th == null) {
                    th = ex;
                }
                errors.add(ThrowableUtil.reason(th));
                return 4;
            } catch (Exception ex) {
                errors.add(ThrowableUtil.reason(ex));
                return 4;
            }
            
            if (s == null) {
                // No href.
                return 0;
            }

            // Splits at the last '#': "doc.xml#sec" gives "doc.xml" and "sec", "doc.xml#" gives a
            // null fragment, and "#top" gives an empty file name, i.e. the current document.
            String fileName, fragment;
            int index = s.lastIndexOf('#');
            if (index < 0) {
                fileName = s;
                fragment = null;
            } else {
                fileName = s.substring(0, index);
                fragment = s.substring(index+1);
                
                if (fragment.length() == 0) {
                    fragment = null;
                }
            }

            URL url = null;
            URL base = link.getBaseURL();

            if (fileName.length() == 0) {
                // Reference to the current document.
                url = base;
            } else {
                // "???" skips both path filters and is resolved as its percent-encoded form
                // against the base; a MalformedURLException leaves url null for the check further
                // down.
                if ("???".equals(fileName)) {
                    // URL-encoded form of "???".
                    try {
                        url = URLUtil.createURL(base, "%3F%3F%3F");
                    } catch (MalformedURLException ex) {
                    }
                } else {
                    // With an anti-matcher configured, the absolute-location check is skipped
                    // entirely, even when the anti-matcher is NO_MATCHER.
                    if (pathAntiMatcher != null) {
                        if (pathAntiMatcher != NO_MATCHER) {
                            pathAntiMatcher.reset(fileName);
                            if (pathAntiMatcher.find()) {
                                return 0;
                            }
                        }
                    } else {
                        // Relative names pass this step unresolved; an absolute one is resolved
                        // through the catalogs now and dropped if that fails or leads outside the
                        // base's root.
                        if (isAbsoluteLocation(fileName)) {
                            // Absolute locations are accepted only if they
                            // have the same root as the base URL.

                            try {
                                url = XMLCatalogs.resolveURI(fileName, base);
                            } catch (MalformedURLException ex) {
                            }
                            
                            if (url == null || !URLUtil.sameRoot(url, base)) {
                                return 0;
                            }
                        }
                    }
                
                    // The default filter compares extensions, e.g. base "book.xml" accepts
                    // "ch1.xml" and drops "ch1.html"; with no extension on the base nothing is
                    // dropped.
                    if (pathMatcher != null) {
                        if (pathMatcher != NO_MATCHER) {
                            pathMatcher.reset(fileName);
                            if (!pathMatcher.find()) {
                                return 0;
                            }
                        }
                    } else {
                        String ext = URLUtil.getExtension(base);
                        if (ext != null && 
                            !fileName.endsWith("." + ext)) {
                            return 0;
                        }
                    }

                    // url is already set when the absolute-location branch resolved it, so
                    // resolution happens at most once.
                    if (url == null) {
                        try {
                            url = XMLCatalogs.resolveURI(fileName, base);
                        } catch (MalformedURLException ex) {
                        }
                    }
                }
            }

            // Also reached when the file name is empty and the element has no base URL; the full
            // string, fragment included, is what gets checked for URI syntax.
            if (url == null) {
                // A syntactically valid URI which could not be resolved is
                // ignored; an invalid one is reported as an error.
                try {
                    new URI(s);
                    return 0;
                } catch (URISyntaxException ex) {
                    String typeName = "";
                    if (!linkType.name.equals("default")) {
                        typeName = " \"" + linkType.name + "\" ";
                    }
                
                    String msg = Msg.msg("invalidLink", s, typeName);
                    msg += ": " + ThrowableUtil.reason(ex);

                    errors.add(msg);
                    return 4;
                }
            }

            // Only the fragment is decoded; the URL is stored as resolved.
            if (fragment != null) {
                fragment = URIComponent.decode(fragment);
            }
            refs.add(url, fragment);
            return 1;
        }
    }

    // Two forms of absolute locations:
    //    scheme:scheme-specific-part
    //    scheme:[//authority]path[?query][#fragment]

    // We only need to distinguish between scheme-specific-part and
    // (relative) pathnames.

    private static boolean isAbsoluteLocation(String location)
    {
        int colon = location.indexOf(':');
        if (colon <= 0) {
            return false;
        }

        char ch = location.charAt(0);
        if ((ch >= 'a' && ch <= 'z') ||
            (ch >= 'A' && ch <= 'Z')) {
            // A scheme starts with a letter.
        } else {
            return false;
        }

        for (int i = 1; i < colon; ++i) {
            ch = location.charAt(i);
            switch (ch) {
            case '+':
            case '-':
            case '.':
                break;
            default:
                if ((ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') || 
                    (ch >= '0' && ch <= '9')) {
                    break;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    // ---

    public final String name;

    public final LinkSpec[] linkSpecs;
    public final AnchorSpec[] anchorSpecs;

    /**
     * True when at least one link spec is a RefSpec or RefsSpec; HrefSpec alone leaves it false.
     */
    public final boolean hasGlobalRefs;

    // ---

    public LinkTypeImpl(String name, 
                        LinkSpec[] linkSpecs, AnchorSpec[] anchorSpecs)
    {
        this.name = name;
        this.linkSpecs = linkSpecs;
        this.anchorSpecs = anchorSpecs;

        // Both arrays are dereferenced here, so they must be non-null at construction even though
        // parseLink also checks them for null.
        AnchorSpec[] specs = anchorSpecs;
        for (int i = 0, n = specs.length; i < n; ++i) {
            AnchorSpec spec = specs[i];
            spec.linkType = this;
        }

        boolean hasRefs = false;
        for (LinkSpec spec : linkSpecs) {
            spec.linkType = this;

            if (spec instanceof RefSpec ||
                spec instanceof RefsSpec) {
                hasRefs = true;
            }
        }

        this.hasGlobalRefs = hasRefs;
    }

    // ~LinkType

    public String getName()
    {
        return name;
    }

    public boolean hasGlobalRefs()
    {
        return hasGlobalRefs;
    }

    public boolean needsElementType()
    {
        return false;
    }

    public LinkParser getLinkParser()
    {
        // Each call builds a fresh parser with its own expression context, so separate callers
        // share no evaluation state.
        return new LinkParserImpl();
    }

    private final class LinkParserImpl implements LinkParser
    {
        /**
         * Reused for every parseLink call made through this parser.
         */
        private final ExprContextImpl context;
     
        public LinkParserImpl()
        {
            this.context = new ExprContextImpl();
        }

        // ~LinkParser

        public int parseLink(Element link, 
                             ElementType ignoredType, Structure ignoredStruct, 
                             RefList refs, 
                             StringList anchors, 
                             StringList errors)
        {
            // Spec results are ORed, e.g. one link found plus one failing anchor spec gives 1|4 =
            // 5; the element type and structure are ignored, in line with needsElementType
            // returning false.
            int flags = 0;

            // A null refs list skips the link specs and a null anchors list skips the anchor
            // specs, so a caller can collect only one kind.
            if (refs != null && linkSpecs != null) {
                for (LinkSpec spec : linkSpecs) {
                    flags |= spec.parse(link, context, refs, errors);
                }
            }

            if (anchors != null && anchorSpecs != null) {
                for (AnchorSpec spec : anchorSpecs) {
                    flags |= spec.parse(link, context, anchors, errors);
                }
            }

            return flags;
        }
    }
}
