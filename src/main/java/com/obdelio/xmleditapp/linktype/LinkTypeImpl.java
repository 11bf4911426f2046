/*
 * Extracts link targets and anchor names from XML elements according to a named link type built
 * from two arrays of specs. Each spec picks out elements, either by an attribute name with an
 * optional element name or by an element name or XPath pattern plus a string expression, and
 * yields a trimmed value through the shared doParse step. Link specs add entries to a RefList: Ref
 * specs add the raw value(s) with no URL, while Href specs split off a fragment, filter the path
 * and resolve it against the element's base URL. LinkTypeImpl's constructor must run before any
 * spec parses, because it gives every spec its back-reference used in error messages, and the
 * parser it hands out ORs together the result codes of all specs.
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

public final class LinkTypeImpl implements LinkType
{
    /**
     * Common selection and value extraction for all specs; the selection fields are fixed at
     * construction, while linkType is filled in later by the LinkTypeImpl constructor.
     */
    public static abstract class Spec
    {
        protected Spec(com.obdelio.xml.xpath.Pattern pattern,
                       String patternStringForm,
                       StringExpr expr, 
                       String exprStringForm, 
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
         * Returns the trimmed value for this element, or null when the spec does not apply; in
         * attribute mode the pattern and expression are never consulted. A blank value is reported
         * as an exception rather than null, so callers record it as a failure.
         */
        protected final String doParse(Element element, ExprContext context)
            throws Exception
        {
            String value;

            if (attributeName != null) {
                // Names are compared by reference, so the spec's element name and the element's
                // name must be the same Name instance to match.
                if (elementName != null && 
                    element.getName() != elementName) {
                    return null;
                }

                value = element.getAttribute(attributeName);
                if (value == null) {
                    return null;
                }
            } else {
                if (elementName != null) {
                    if (element.getName() != elementName) {
                        return null;
                    }
                } else {
                    boolean match = false;
                    try {
                        // An evaluation error in the pattern counts as a non-match instead of a
                        // failure, so a pattern that cannot be evaluated on some element silently
                        // skips it.
                        match = pattern.matches(element, context);
                    } catch (EvalException ignored) {
                    }
            
                    if (!match) {
                        return null;
                    }
                }

                value = expr.eval(element, context);
                // A result of "-" is a way for the expression to say that there is nothing here,
                // and is treated exactly like null.
                if (value == null || "-".equals(value)) {
                    return null;
                }
            }

            value = value.trim();
            if (value.length() == 0) {
                // Needs linkType to be set, since its name is read here; for the type named
                // "default" the name is left out of the message.
                String s2 = "";
                if (!linkType.name.equals("default")) {
                    s2 = " \"" + linkType.name + "\" ";
                }

                String msg;
                if (isAnchorSpec) {
                    msg = Msg.msg("invalidAnchor", value, s2);
                } else {
                    msg = Msg.msg("invalidLink", value, s2);
                }
                throw new RuntimeException(msg);
            }

            return value;
        }

        public final com.obdelio.xml.xpath.Pattern pattern;
        public final String patternStringForm;
        public final StringExpr expr;
        public final String exprStringForm;
        public final Name attributeName; // nullable
        public final Name elementName;   // nullable
        public final boolean isAnchorSpec;

        /**
         * Back-reference assigned by the LinkTypeImpl constructor; it is only read when an error
         * message is built.
         */
        protected LinkTypeImpl linkType;
    }

    public static final class AnchorSpec extends Spec
    {
        public AnchorSpec(com.obdelio.xml.xpath.Pattern pattern,
                          String patternStringForm, 
                          StringExpr expr, 
                          String exprStringForm, 
                          Name attributeName, 
                          Name elementName)
        {
            super(
                pattern, patternStringForm, expr, exprStringForm, 
                attributeName, elementName, true);
        }
        
        // Returns 2 when an anchor was found, 4 on error, 0 otherwise.
        public int parse(
            Element element, ExprContext context, 
            StringList anchors,
            StringList failures)
        {
            String value;
            try {
                // For an EvalException the underlying cause is reported if there is one, so the
                // message names the real problem instead of the wrapper.
                value = doParse(element, context);
            } catch (EvalException e) {
                Throwable t = e.getCause();
                if (t == null) {
                    t = e;
                }
                failures.add(ThrowableUtil.reason(t));
                return ERROR;
            } catch (Exception e) {
                failures.add(ThrowableUtil.reason(e));
                return ERROR;
            }

            if (value != null) {
                anchors.add(value);
                return ANCHOR;
            } else {
                return 0;
            }
        }
    }

    public static abstract class LinkSpec extends Spec
    {
        public LinkSpec(com.obdelio.xml.xpath.Pattern pattern,
                        String patternStringForm, 
                        StringExpr expr, 
                        String exprStringForm, 
                        Name attributeName, 
                        Name elementName)
        {
            super(
                pattern, patternStringForm, expr, exprStringForm, 
                attributeName, elementName, false);
        }
        
        // Returns 1 when a link was found, 4 on error, 0 otherwise.
        public abstract int parse(
            Element element, ExprContext context, 
            RefList links,
            StringList failures);
    }

    /**
     * Produces one link per element whose URL is null and whose second part is the whole extracted
     * value.
     */
    public static final class RefSpec extends LinkSpec
    {
        public RefSpec(com.obdelio.xml.xpath.Pattern pattern,
                       String patternStringForm, 
                       StringExpr expr, 
                       String exprStringForm, 
                       Name attributeName, 
                       Name elementName)
        {
            super(
                pattern, patternStringForm, expr, exprStringForm, 
                attributeName, elementName);
        }
        
        @Override
        public int parse(
            Element element, ExprContext context, 
            RefList links,
            StringList failures)
        {
            String value;

            try {
                value = doParse(element, context);
            } catch (EvalException e) {
                Throwable t = e.getCause();
                if (t == null) {
                    t = e;
                }
                failures.add(ThrowableUtil.reason(t));
                return ERROR;
            } catch (Exception e) {
                failures.add(ThrowableUtil.reason(e));
                return ERROR;
            }

            if (value != null) {
                links.add(null, value);
                return LINK;
            } else {
                return 0;
            }
        }
    }

    /**
     * Like the single-ref spec, but splits the value into whitespace-separated items (via
     * XMLText.splitList) and adds one URL-less entry per item; it returns LINK even when the split
     * yields no items.
     */
    public static final class RefsSpec extends LinkSpec
    {
        public RefsSpec(com.obdelio.xml.xpath.Pattern pattern,
                        String patternStringForm, 
                        StringExpr expr, 
                        String exprStringForm, 
                        Name attributeName, 
                        Name elementName)
        {
            super(
                pattern, patternStringForm, expr, exprStringForm, 
                attributeName, elementName);
        }
        
        @Override
        public int parse(
            Element element, ExprContext context, 
            RefList links,
            StringList failures)
        {
            String value;

            try {
                value = doParse(element, context);
            } catch (EvalException e) {
                Throwable t = e.getCause();
                if (t == null) {
                    t = e;
                }
                failures.add(ThrowableUtil.reason(t));
                return ERROR;
            } catch (Exception e) {
                failures.add(ThrowableUtil.reason(e));
                return ERROR;
            }

            if (value != null) {
                String[] hrefs = XMLText.splitList(value);
                for (int i = 0; i < hrefs.length; ++i) {
                    links.add(null, hrefs[i]);
                }
                return LINK;
            } else {
                return 0;
            }
        }
    }

    /**
     * The pattern "x" is valid, so the catch branch does not run in practice; the matcher built
     * here only serves as a unique object that is compared by identity.
     */
    private static final Matcher noMatcher( )
    {
        try {
            return Pattern.compile("x").matcher("");
        } catch (PatternSyntaxException ignored) {
            return null;
        }
    }

    // Marker meaning "accept everything" for the path matchers.
    public static final Matcher NO_MATCHER = noMatcher( );

    /**
     * Turns each extracted href into a link with a resolved URL and an optional decoded fragment,
     * after filtering out paths that should not be followed.
     */
    public static class HrefSpec extends LinkSpec
    {
        public HrefSpec(com.obdelio.xml.xpath.Pattern pattern,
                        String patternStringForm, 
                        StringExpr expr, 
                        String exprStringForm, 
                        Name attributeName, 
                        Name elementName,
                        Matcher pathAntiMatcher,
                        Matcher pathMatcher)

        {
            super(
                pattern, patternStringForm, expr, exprStringForm,
                attributeName, elementName);

            // A null matcher selects the built-in default check, NO_MATCHER turns the check off,
            // and any other matcher is applied with find(). Both matchers are reset and reused on
            // every call, so they hold state between calls.
            this.pathAntiMatcher = pathAntiMatcher;
            this.pathMatcher = pathMatcher;
        }

        @Override
        public int parse(
            Element element, ExprContext context, 
            RefList links,
            StringList failures)
        {
            String value;

            try {
                value = doParse(element, context);
            } catch (EvalException e) {
                Throwable t = e.getCause();
                if (t == null) {
                    t = e;
                }
                failures.add(ThrowableUtil.reason(t));
                return ERROR;
            } catch (Exception e) {
                failures.add(ThrowableUtil.reason(e));
                return ERROR;
            }

            if (value != null) {
                return parseHref(value, element, links, failures);
            } else {
                return 0;
            }
        }

        /**
         * Returns LINK when a target was added, 0 when the href was filtered out or could not be
         * resolved but is valid URI syntax, and ERROR when the href is not a valid URI.
         */
        protected int parseHref(
            String href, Element element,
            RefList links,
            StringList failures)
        {    
            if (checkAnyURI(href, failures) == 4) {
                return ERROR;
            }

            URL base = element.getBaseURL();
            URL target = null;
            String possibleFragment = null;

            // The last '#' is the split point, so "a#b#c" gives path "a#b" and fragment "c", and a
            // trailing '#' leaves no fragment.
            int pound = href.lastIndexOf('#');
            String path = null;

            if (pound < 0) {
                path = href;
            } else {
                path = href.substring(0, pound);
                possibleFragment = href.substring(pound + 1);
                if (possibleFragment.length( ) == 0) {
                    possibleFragment = null;
                }
            }

            // A bare fragment such as "#intro" points back into the element's own document, so the
            // base URL becomes the target without any filtering.
            if (path.length( ) == 0) {
                target = base;
            } else if ("???".equals(path)) {
                try {
                    // The literal path "???" is kept as a link to a document named by the escaped
                    // form of those three characters instead of being read as a URI query.
                    target = URLUtil.createURL(base, "%3F%3F%3F");
                } catch (MalformedURLException ignored) {
                }
            } else {
                // Skip paths rejected by the anti-matcher or, by default,
                // absolute locations not sharing the root of the base URL.
                if (pathAntiMatcher != null) {
                    if (pathAntiMatcher != NO_MATCHER) {
                        pathAntiMatcher.reset(path);
                        if (pathAntiMatcher.find()) {
                            return 0;
                        }
                    }
                } else if (isAbsoluteLocation(path)) {
                    // Resolution goes through XMLCatalogs, so a catalog entry can remap the
                    // location before the root comparison with the base URL.
                    try {
                        target = XMLCatalogs.resolveURI(path, base);
                    } catch (MalformedURLException ignored) {
                    }

                    if (target == null || !URLUtil.sameRoot(target, base)) {
                        return 0;
                    }
                }

                // Skip paths not accepted by the matcher or, by default,
                // not having the extension of the base URL.
                if (pathMatcher != null) {
                    if (pathMatcher != NO_MATCHER) {
                        pathMatcher.reset(path);
                        if (!pathMatcher.find()) {
                            return 0;
                        }
                    }
                } else {
                    // Default filter: for a base ending in ".xml" the path "chap2.xml" is kept and
                    // "image.png" is dropped; when the base has no extension, every path passes.
                    String ext = URLUtil.getExtension(base);
                    if (ext != null && !path.endsWith("." + ext)) {
                        return 0;
                    }
                }

                // The target may already be set by the absolute-location check; otherwise the path
                // is resolved only now, once both filters have passed.
                if (target == null) {
                    try {
                        target = XMLCatalogs.resolveURI(path, base);
                    } catch (MalformedURLException ignored) {
                    }
                }
            }

            if (target == null) {
                // An unresolved target becomes an error only when the href itself is not valid URI
                // syntax; otherwise the href is skipped with 0.
                return checkAnyURI(href, failures);
            } else {
                if (possibleFragment != null) {
                    // Example: with base "file:/doc/chap1.xml", the href "chap2.xml#sec%201"
                    // yields the path "chap2.xml", passes the extension filter and adds its
                    // resolved URL with the fragment as decoded by URIComponent.decode.
                    possibleFragment = URIComponent.decode(possibleFragment);
                }

                links.add(target, possibleFragment);
                return LINK;
            }
        }

        /**
         * Parses the href as a java.net.URI only to check its syntax; on failure the message names
         * the href, the link type (unless it is "default") and the parser's reason.
         */
        protected int checkAnyURI(String href, StringList failures)
        {
            try {
                new URI(href);
            } catch (URISyntaxException e) {
                String s2 = "";
                if (!linkType.name.equals("default")) {
                    s2 = " \"" + linkType.name + "\" ";
                }

                failures.add(Msg.msg("invalidLink", href, s2) + 
                             ": " + ThrowableUtil.reason(e));
                return ERROR;
            }

            return 0;
        }

        public final Matcher pathAntiMatcher; // nullable
        public final Matcher pathMatcher;     // nullable
    }

    // True if href starts with a URI scheme followed by ':'.
    private static boolean isAbsoluteLocation(String href)
    {
        int colon = href.indexOf(':');

        // A colon at index 0 means an empty scheme, and a missing colon means no scheme at all.
        if (colon <= 0) {
            return false;
        }

        char c = href.charAt(0);

        if ((c >= 'a' && c <= 'z') || 
            (c >= 'A' && c <= 'Z')) {
            // valid
        } else {
            return false;
        }

        for (int i = 1; i < colon; ++i) {
            c = href.charAt(i);

            switch (c) {
            case '+':
            case '-':
            case '.':
                break;

            default:
                if ((c >= 'a' && c <= 'z') || 
                    (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9')) {
                    // ok
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Splits the value into whitespace-separated items and handles each one as a single href,
     * ORing the result codes together.
     */
    public static final class HrefsSpec extends HrefSpec
    {
        public HrefsSpec(com.obdelio.xml.xpath.Pattern pattern,
                         String patternStringForm, 
                         StringExpr expr, 
                         String exprStringForm, 
                         Name attributeName, 
                         Name elementName,
                         Matcher pathAntiMatcher,
                         Matcher pathMatcher)

        {
            super(
                pattern, patternStringForm, expr, exprStringForm,
                attributeName, elementName,
                pathAntiMatcher, pathMatcher);
        }

        @Override
        public int parse(
            Element element, ExprContext context, 
            RefList refs,
            StringList failures)
        {
            String value;

            try {
                value = doParse(element, context);
            } catch (EvalException e) {
                Throwable t = e.getCause();
                if (t == null) {
                    t = e;
                }
                failures.add(ThrowableUtil.reason(t));
                return ERROR;
            } catch (Exception e) {
                failures.add(ThrowableUtil.reason(e));
                return ERROR;
            }

            if (value != null) {
                String[] hrefs = XMLText.splitList(value);
                int result = 0;
                for (int i = 0; i < hrefs.length; ++i) {
                    int r = parseHref(hrefs[i], element, refs, failures);
                    // The first item that returns ERROR ends the loop with 0; links added for
                    // earlier items stay in the list, and the failure message stays in the
                    // failures list.
                    if (r == 4) {
                        return 0;
                    }
                    result |= r;
                }

                return result;
            } else {
                return 0;
            }
        }
    }

    /**
     * Both arrays must be non-null here, because they are iterated to give every spec its
     * back-reference to this instance.
     */
    public LinkTypeImpl(
        String name,
        LinkSpec[] linkSpecs,
        AnchorSpec[] anchorSpecs)
    {
        this.name = name;
        this.linkSpecs = linkSpecs;
        this.anchorSpecs = anchorSpecs;

        for (int i = 0; i < anchorSpecs.length; ++i) {
            anchorSpecs[i].linkType = this;
        }

        boolean hasGlobalRefs = false;

        for (int i = 0; i < linkSpecs.length; ++i) {
            linkSpecs[i].linkType = this;

            // hasGlobalRefs records whether any spec produces URL-less references; the Href specs
            // do not count even though they also add to the link list.
            if (linkSpecs[i] instanceof RefSpec ||
                linkSpecs[i] instanceof RefsSpec) {
                hasGlobalRefs = true;
            }
        }

        this.hasGlobalRefs = hasGlobalRefs;
    }

    @Override
    public String getName( )
    {
        return name;
    }

    @Override
    public boolean hasGlobalRefs( )
    {
        return hasGlobalRefs;
    }

    @Override
    public boolean needsElementType( )
    {
        return false;
    }

    @Override
    public LinkParser getLinkParser( )
    {
        // Each call creates a new parser with its own expression context, so parsers are not
        // shared between callers.
        return new LinkParserImpl( );
    }

    /**
     * Runs every link spec and then every anchor spec against one element; a null list skips the
     * matching group of specs.
     */
    private final class LinkParserImpl implements LinkParser
    {
        public LinkParserImpl( )
        {
        }

        @Override
        public int parseLink(
            Element element,
            ElementType elementType,
            Structure structure,
            RefList links, // nullable
            StringList anchors, // nullable
            StringList failures)
        {
            int rtVal = 0;

            if (links != null && linkSpecs != null) {
                for (int i = 0; i < linkSpecs.length; ++i) {
                    // Codes are combined bitwise, so a link found (1) together with an anchor
                    // found (2) gives 3, and an error (4) stays visible alongside them.
                    rtVal |= linkSpecs[i].parse(
                        element, context, links, failures);
                }
            }

            if (anchors != null && anchorSpecs != null) {
                for (int i = 0; i < anchorSpecs.length; ++i) {
                    rtVal |= anchorSpecs[i].parse(
                        element, context, anchors, failures);
                }
            }

            return rtVal;
        }

        /**
         * One expression context per parser is reused for every element and spec evaluated through
         * it.
         */
        private final ExprContextImpl context = new ExprContextImpl( );
    }

    public final String name;
    public final LinkSpec[] linkSpecs;
    public final AnchorSpec[] anchorSpecs;
    public final boolean hasGlobalRefs;
}
