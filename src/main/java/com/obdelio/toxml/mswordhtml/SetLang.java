/*
 * Rewrites the lang attributes of the parsed document in one of four ways, chosen by the "lang"
 * parameter. It can remove them all, keep only the body's language on the root, or force a
 * user-supplied language on the root. By default it simplifies them, and every mode except
 * SIMPLE-with-no-body-language also drops Word's mso-*-language style attributes. Simplifying
 * first marks each element that directly holds non-blank text with a temporary property. Three
 * recursive passes then read those marks: one counts effective languages, one rewrites the
 * attributes against the most frequent language, and one lifts a language shared by all text
 * inside a paragraph, list item or heading onto that block.
 */
package com.obdelio.toxml.mswordhtml;

import com.obdelio.toxml.process.Constants;
import com.obdelio.toxml.process.EditStep;
import com.obdelio.util.Console;
import com.obdelio.util.LocaleUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Removes, simplifies or sets the <code>lang</code> attributes
 * of the document.
 *
 * @see SetStyles
 */
public class SetLang extends EditStep
{
    /**
     * The four ways of handling lang attributes that edit can choose between.
     */
    private static enum LangSpec
    {
        REMOVE,

        SIMPLE,

        SIMPLIFY,

        USER;

        /**
         * Any string that is not one of the three keywords, including null, becomes USER, and that
         * string is then taken as the language itself.
         */
        public static LangSpec fromString(String string)
        {
            if ("remove".equals(string)) {
                return REMOVE;
            } else if ("simple".equals(string)) {
                return SIMPLE;
            } else if ("simplify".equals(string)) {
                return SIMPLIFY;
            } else {
                return USER;
            }
        }
    }

    /**
     * Simplifying is the mode used when no "lang" parameter is given.
     */
    private LangSpec langSpec = LangSpec.SIMPLIFY;
    /**
     * Set only when langSpec is USER; it holds the normalized form of the parameter value.
     */
    private String userLang = null;

    private static final Name P_ELEM =
        Name.get(Namespace.XHTML, "p");
    private static final Name LI_ELEM =
        Name.get(Namespace.XHTML, "li");
    private static final Name H1_ELEM =
        Name.get(Namespace.XHTML, "h1");
    private static final Name H2_ELEM =
        Name.get(Namespace.XHTML, "h2");
    private static final Name H3_ELEM =
        Name.get(Namespace.XHTML, "h3");
    private static final Name H4_ELEM =
        Name.get(Namespace.XHTML, "h4");
    private static final Name H5_ELEM =
        Name.get(Namespace.XHTML, "h5");
    private static final Name H6_ELEM =
        Name.get(Namespace.XHTML, "h6");
    private static final Name LANG_ATTR =
        Name.get(Namespace.NONE, "lang");

    /**
     * A temporary property that marks text containers while simplifying; it is removed before edit
     * returns.
     */
    private static final Name IS_TEXT_CONTAINER_PROP =
        Name.get("SetLang.isTextContainer");
    /**
     * The same property wrapped in an array, in the form removeProperties takes.
     */
    private static final Name[] IS_TEXT_CONTAINER_PROP_LIST =
    {
        IS_TEXT_CONTAINER_PROP
    };

    public SetLang()
    {
    }

    public void setParameter(String name, String value)
        throws IllegalArgumentException
    {
        // The base class sees every parameter first; only names other than "lang" are then
        // reported through unknownParameter.
        super.setParameter(name, value);

        if ("lang".equals(name)) {
            langSpec = LangSpec.fromString(value);
            if (langSpec == LangSpec.USER) {
                // For example, a value like "en-US" is stored after LocaleUtil normalization and
                // later written to the root as is.
                userLang = LocaleUtil.normalizeLang(value);
            } else {
                userLang = null;
            }
        } else {
            unknownParameter(name);
        }
    }

    public void edit(Document doc, Console console)
    {
        Element root = doc.getRootElement();

        switch (langSpec) {
        case REMOVE:
            removeLangAttrs(root);
            break;

        case SIMPLE: {
            // The body language has to be read before removeLangAttrs erases it. If the body has
            // none, the root is left without a lang attribute.
            String bodyLang = getBodyLang(root); // May be null.
            removeLangAttrs(root);
            if (bodyLang != null) {
                root.putAttribute(LANG_ATTR, bodyLang);
            }
        } break;

        case USER:
            removeLangAttrs(root);
            root.putAttribute(LANG_ATTR, userLang);
            break;

        default:
            // Covers SIMPLIFY.
            simplify(root);
            break;
        }
    }

    /**
     * The marks must be in place before doSimplify, because all three of its passes read them.
     * They are only meaningful during this edit, so they are removed afterwards.
     */
    private void simplify(Element root)
    {
        markTextContainers(root);
        doSimplify(root);
        root.removeProperties(IS_TEXT_CONTAINER_PROP_LIST, true);
    }

    /**
     * Pre-order walk over all elements, marking each one that directly contains non-blank text.
     */
    private void markTextContainers(Element e)
    {
        if (containsText(e)) {
            e.putProperty(IS_TEXT_CONTAINER_PROP, Boolean.TRUE);
        }

        Node child = e.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                markTextContainers((Element) child);
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Looks only at direct Text children, so an element whose text lies entirely in child elements
     * is not a container itself.
     */
    private static final boolean containsText(Element e)
    {
        Node child = e.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.TEXT) {
                char[] text = ((Text) child).getTextChars();

                boolean allWhitespaces = true;
                for (char c : text) {
                    // Character.isWhitespace is false for U+00A0, so it is tested separately; a
                    // paragraph holding only &nbsp; is not a text container.
                    if (!Character.isWhitespace(c) && c != '\u00a0') {
                        allWhitespaces = false;
                        break;
                    }
                }
                if (!allWhitespaces) {
                    return true;
                }
            }

            child = child.getNextSibling();
        }

        return false;
    }

    private static final boolean isTextContainer(Element e)
    {
        return e.hasProperty(IS_TEXT_CONTAINER_PROP);
    }

    // Finds the language used by most text containers, makes it the
    // language of the root element and keeps lang attributes only where
    // they differ from it; then moves common span languages up to their
    // paragraph, list item or heading.

    private void doSimplify(Element root)
    {
        // Each count is an int[1], so it can be incremented in place without a second map put.
        Map<String, int[]> langCounts = new HashMap<String, int[]>();
        simplifyLangAttrs1(root, null, langCounts);
        String commonLang = null;
        int max = 0;

        // Strict > keeps the first maximum seen. With a tie, such as en:2 and fr:2, the winner
        // depends on HashMap iteration order. For en:3 and fr:1 the result is en.
        for (Map.Entry<String, int[]> entry : langCounts.entrySet()) {
            int[] counter = entry.getValue();
            if (counter[0] > max) {
                max = counter[0];
                commonLang = entry.getKey();
            }
        }

        // If no text container has any effective language, langCounts is empty and the document is
        // left unchanged.
        if (commonLang != null) {
            // Pass 2 also strips the root's own lang, so the root attribute is set only after it.
            simplifyLangAttrs2(root, commonLang, new ArrayList<Name>(),
                               commonLang);

            root.putAttribute(LANG_ATTR, commonLang);

            // Pass 3 relies on pass 2: spans in the common language now have no lang and so block
            // lifting, and only differing languages remain to be lifted.
            simplifyLangAttrs3(root, new ArrayList<Element>());
        }
    }

    /**
     * Returns the language of the second child element of the root
     * (the <code>body</code>), if any.
     */
    private static final String getBodyLang(Element root)
    {
        String bodyLang = null;

        // Index 1 is the second child element; the first one, index 0, is taken to be the head.
        Element first = root.getChildElement(1);
        if (first != null) {
            bodyLang = getLang(first);
        }

        return bodyLang;
    }

    private static final String getLang(Element e)
    {
        // A blank or whitespace-only value counts as no language; any other value is trimmed and
        // normalized so that equal languages compare equal.
        String lang = e.getAttribute(LANG_ATTR); // May be null.

        if (lang != null) {
            lang = lang.trim();
            if (lang.length() == 0) {
                lang = null;
            } else {
                lang = LocaleUtil.normalizeLang(lang);
            }
        }

        return lang;
    }

    private static final void removeLangAttrs(Element e)
    {
        removeLangAttrs(e, new ArrayList<Name>());
    }

    /**
     * The same attrs list is reused as scratch space at every element. Elements without attributes
     * are skipped, but their children are still visited.
     */
    private static final void removeLangAttrs(
        Element e, List<Name> attrs)
    {
        if (e.getAttributeCount() > 0) {
            e.removeAttribute(LANG_ATTR);
            removeOtherLangAttrs(e, attrs);
        }

        Node child = e.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                removeLangAttrs((Element) child, attrs);
            }

            child = child.getNextSibling();
        }
    }

    private static final void removeOtherLangAttrs(
        Element e, List<Name> attrs)
    {
        // Names are collected first and removed after iteration, so the attribute iterator is
        // never changed while in use.
        attrs.clear();

        Iterator<Attribute> iter = e.getAttributes(false);
        while (iter.hasNext()) {
            Attribute attribute = iter.next();
            if (attribute.name.namespace == Constants.STYLE_NAMESPACE) {
                String localPart = attribute.name.localPart;
                // Matches style attributes such as mso-ansi-language, where Word records the
                // language of a run.
                if (localPart.startsWith("mso-") &&
                    localPart.endsWith("-language")) {

                    attrs.add(attribute.name);
                }
            }
        }

        for (Name attr : attrs) {
            e.removeAttribute(attr);
        }
    }

    /**
     * An element's effective language is its own normalized lang or, if it has none, the nearest
     * ancestor's. Only text containers are counted. For example, body lang="fr" with two bare p's
     * holding text adds 2 to fr.
     */
    private static final void simplifyLangAttrs1(
        Element e, String lang, Map<String, int[]> langCounts)
    {
        String tmp = getLang(e);
        if (tmp == null) {
            tmp = lang;
        }
        lang = tmp;

        if (lang != null) {
            if (isTextContainer(e)) {
                int[] counter = langCounts.get(lang);
                if (counter == null) {
                    counter = new int[1];
                    langCounts.put(lang, counter);
                }
                ++counter[0];
            }
        }

        Node child = e.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                simplifyLangAttrs1((Element) child, lang, langCounts);
            }

            child = child.getNextSibling();
        }
    }

    private static final void simplifyLangAttrs2(
        Element e, String lang, List<Name> attrs, String commonLang)
    {
        // The effective language is read before the attribute is removed, and it is passed down,
        // so children still inherit it after this element is stripped.
        String tmp = getLang(e);
        if (tmp == null) {
            tmp = lang;
        }
        lang = tmp;

        e.removeAttribute(LANG_ATTR);
        removeOtherLangAttrs(e, attrs);

        if (lang != null) {
            // Only text containers get a lang back, and only when their effective language differs
            // from the common one; all other elements end with no lang or mso-*-language
            // attribute.
            if (isTextContainer(e)) {
                if (!lang.equals(commonLang)) {
                    e.putAttribute(LANG_ATTR, lang);
                }
            }
        }

        Node child = e.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                simplifyLangAttrs2((Element) child, lang, attrs, commonLang);
            }

            child = child.getNextSibling();
        }
    }

    private static final void simplifyLangAttrs3(
        Element e, List<Element> spans)
    {
        Name name = e.getName();
        // Names are compared by reference with ==. Non-block elements are only descended into, and
        // once a block is found, the search does not go below it.
        if (name != P_ELEM && name != LI_ELEM &&
            name != H1_ELEM && name != H2_ELEM && name != H3_ELEM &&
            name != H4_ELEM && name != H5_ELEM && name != H6_ELEM) {

            Node child = e.getFirstChild();
            while (child != null) {
                if (child.getType() == Node.Type.ELEMENT) {
                    simplifyLangAttrs3((Element) child, spans);
                }

                child = child.getNextSibling();
            }

            return;
        }

        // Each block goes to doSimplifyLangAttrs3, which handles everything inside it.
        doSimplifyLangAttrs3(e, spans);
    }

    private static final void doSimplifyLangAttrs3(
        Element e, List<Element> spans)
    {
        // spans is shared scratch space. Clearing it here is only safe because the loop over it
        // has finished before the recursive calls below.
        spans.clear();
        collectSpans(e, spans);

        String commonLang = null;

        // Any span without a lang stops the lift. After pass 2, such a span holds text in the
        // document's common language, and so do two spans with different languages. For example,
        // spans fr and fr give fr; spans fr and none give null.
        for (Element span : spans) {
            String lang = getLang(span);

            if (lang == null) {
                commonLang = null;
                break;
            }

            if (commonLang == null) {
                commonLang = lang;
            } else if (!lang.equals(commonLang)) {
                commonLang = null;
                break;
            }
        }

        if (commonLang != null) {
            for (Element span : spans) {
                span.removeAttribute(LANG_ATTR);
            }

            // The block now carries the shared language once, in place of each span.
            e.putAttribute(LANG_ATTR, commonLang);
        } else {
            // If there is no single language, each child element is tried on its own, whatever its
            // name, so a nested element whose text all shares one language can still be lifted.
            Node child = e.getFirstChild();
            while (child != null) {
                if (child.getType() == Node.Type.ELEMENT) {
                    doSimplifyLangAttrs3((Element) child, spans);
                }

                child = child.getNextSibling();
            }
        }
    }

    private static final void collectSpans(Element e, List<Element> spans)
    {
        // The element itself is included when it holds text directly, so a block with its own text
        // takes part in the comparison.
        if (isTextContainer(e)) {
            spans.add(e);
        }

        Node child = e.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                collectSpans((Element) child, spans);
            }

            child = child.getNextSibling();
        }
    }
}
