/*
 * Normalizes lang attributes across a document in one of four modes chosen by the lang.lang
 * parameter: remove them all, keep only the body's value on the root, simplify, or set a given
 * language on the root. Every mode removes attributes in the style namespace named
 * mso-...-language wherever it removes lang. Simplify marks the elements that directly hold prose
 * and counts which effective language they use most. It then keeps lang only where such an element
 * differs from that language, and lifts a language shared by every container inside a paragraph,
 * list item or heading onto that block. The marks are element properties that simplify removes
 * when it is done.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.LocaleUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SetLang extends EditStep {
    public SetLang() {
    }
    
    @Override
    public void edit(Document doc, ExprContext xpathContext, Console cons) {
        // Any value other than remove, simple or simplify is taken as a language and selects USER
        // mode, with LocaleUtil.normalizeLang applied to the string.
        String langSpecString = getStringParam(xpathContext, "lang.lang", "simplify");
        langSpec = LangSpec.fromString(langSpecString);
        if (langSpec == LangSpec.USER) {
            userLang = LocaleUtil.normalizeLang(langSpecString);
        } else {
            userLang = null;
        }
        
        Element root = doc.getRootElement();
        
        switch (langSpec) {
        case REMOVE:
            removeLangAttrs(root);
            break;
        case SIMPLE:
            // The body's language is read before removeLangAttrs wipes it.
            String bodyLang = getBodyLang(root);
            removeLangAttrs(root);
            if (bodyLang != null) {
                root.putAttribute(LANG_ATTR, bodyLang);
            }
            break;
        case SIMPLIFY:
            simplify(root);
            break;
        case USER:
            removeLangAttrs(root);
            root.putAttribute(LANG_ATTR, userLang);
            break;
        }
    }
    
    /**
     * Every pass of doSimplify depends on the marker property set by markTextContainers, so the
     * marker is removed only after all of the passes.
     */
    private void simplify(Element root) {
        markTextContainers(root);
        doSimplify(root);
        root.removeProperties(IS_TEXT_CONTAINER_PROP_LIST, true);
    }
    
    private void markTextContainers(Element elem) {
        if (containsText(elem)) {
            elem.putProperty(IS_TEXT_CONTAINER_PROP, Boolean.TRUE);
        }
        
        // Process children.
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                markTextContainers((Element) child);
            }
        }
    }
    
    /**
     * True when any direct Text child holds a character other than whitespace or a no-break space.
     * Text in descendant elements does not count, so a p whose prose is all inside spans is not a
     * container, but those spans are.
     */
    private static final boolean containsText(Element elem) {
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.TEXT) {
                char[] cdata = ((Text) child).getTextChars();
                
                boolean hasNonWhitespaceProse = false;
                for (char c : cdata) {
                    if (! (Character.isWhitespace(c) || c == '\u00A0')) {
                        hasNonWhitespaceProse = true;
                        break;
                    }
                }
                
                if (hasNonWhitespaceProse) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private static final boolean isTextContainer(Element elem) {
        return elem.hasProperty(IS_TEXT_CONTAINER_PROP);
    }
    
    private void doSimplify(Element root) {
        //
        // Count how many text containers use each language.
        // 
        
        Map<String, int[]> langUsage = new HashMap<String, int[]>();
        // Counts, per language, the text containers whose effective language is that language; the
        // effective language is the container's own or else the nearest ancestor's.
        simplifyLangAttrs1(root, null, langUsage);
        
        //
        // Find most popular lang for text containers.
        //
        
        String mostPopularLang = null;
        int maxCount = 0;
        
        // Only a strictly greater count replaces the current choice, so among tied languages the
        // one met first in HashMap order wins. Example: under a body with lang en, three paragraph
        // containers, one of them with lang fr, give en 2 and fr 1, so en is chosen.
        for (Map.Entry<String, int[]> e : langUsage.entrySet()) {
            int[] count = e.getValue();
            if (count[0] > maxCount) {
                maxCount = count[0];
                mostPopularLang = e.getKey();
            }
        }
        
        // When no text container has any language, nothing is changed, not even the mso language
        // attributes.
        if (mostPopularLang != null) {
            //
            // Keep a lang attribute only on the text containers whose lang
            // differs from the most popular one.
            //
            
            List<Name> cssLangAttrs = new ArrayList<Name>();
            // In the example above, only the fr paragraph keeps a lang attribute. cssLangAttrs is
            // a reusable buffer for removeOtherLangAttrs.
            simplifyLangAttrs2(root, mostPopularLang, cssLangAttrs, mostPopularLang);
            
            //
            // Set the lang attribute on the root element to the lang
            // most often used.
            //
            
            root.putAttribute(LANG_ATTR, mostPopularLang);
            
            //
            // Move the lang shared by all the text containers of a paragraph,
            // list item or heading to this paragraph, list item or heading.
            //
            
            simplifyLangAttrs3(root, new ArrayList<Element>());
        }
    }
    
    private static final String getBodyLang(Element root) {
        String bodyLang = null;
        
        // Takes the lang of the root's child element at index 1 as the body's; a missing element
        // or a blank lang gives null.
        Element body = root.getChildElement(1);
        if (body != null) {
            bodyLang = getLang(body);
        }
        
        return bodyLang;
    }
    
    /**
     * Returns the element's own lang, trimmed and normalized, and never an inherited value; a
     * blank or missing attribute gives null.
     */
    private static final String getLang(Element elem) {
        String lang = elem.getAttribute(LANG_ATTR);
        if (lang != null) {
            String s = lang.trim();
            if (s.length() == 0) {
                lang = null;
            } else {
                lang = LocaleUtil.normalizeLang(s);
            }
        }
        
        return lang;
    }
    
    private static final void removeLangAttrs(Element elem) {
        removeLangAttrs(elem, new ArrayList<Name>());
    }
    
    private static final void removeLangAttrs(Element elem, List<Name> trashedAttrNames) {
        // Elements without attributes are skipped, since there is nothing to remove from them.
        if (elem.getAttributeCount() > 0) {
            elem.removeAttribute(LANG_ATTR);
            removeOtherLangAttrs(elem, trashedAttrNames);
        }
        
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                removeLangAttrs((Element) child, trashedAttrNames);
            }
        }
    }
    
    /**
     * Names are collected first and removed after the loop, so no attribute is removed while the
     * iterator runs. The list is cleared here because callers share one list across the whole
     * tree.
     */
    private static final void removeOtherLangAttrs(Element elem, List<Name> trashedAttrNames) {
        trashedAttrNames.clear();
        for (Iterator<Attribute> iterator = elem.getAttributes(false);
        iterator.hasNext(); ) {
            Attribute att = iterator.next();
            if (att.name.namespace == Constants.STYLE_NAMESPACE) {
                String lname = att.name.localPart;
                if (lname.startsWith("mso-") && lname.endsWith("-language")) {
                    trashedAttrNames.add(att.name);
                }
            }
        }
        
        for (Name name : trashedAttrNames) {
            elem.removeAttribute(name);
        }
    }
    
    private static final void simplifyLangAttrs1(
        Element elem, String parentLang, Map<String, int[]> langUsage) {
        String lang = getLang(elem);
        if (lang == null) {
            lang = parentLang;
        }
        
        // Only text containers are counted, but every element passes its effective language down,
        // so a span without lang inherits the language of its p or body.
        if (lang != null && isTextContainer(elem)) {
            int[] cell = langUsage.get(lang);
            if (cell == null) {
                cell = new int[1];
                langUsage.put(lang, cell);
            }
            ++cell[0];
        }
        
        // Process children.
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                simplifyLangAttrs1((Element) child, lang, langUsage);
            }
        }
    }
    
    private static final void simplifyLangAttrs2(Element elem,
        String parentLang, List<Name> trashedAttrNames, String mostPopularLang) {
        // The effective language is taken from the element's own attribute before that attribute
        // is removed. Children are visited afterwards and still read their own attributes.
        String lang = getLang(elem);
        if (lang == null) {
            lang = parentLang;
        }
        
        elem.removeAttribute(LANG_ATTR);
        removeOtherLangAttrs(elem, trashedAttrNames);
        
        // A text container that matches the most popular language gets no attribute, since the
        // root carries that language.
        if (lang != null && isTextContainer(elem)) {
            if (! lang.equals(mostPopularLang)) {
                elem.putAttribute(LANG_ATTR, lang);
            }
        }
        
        // Process children.
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                simplifyLangAttrs2((Element) child,
                    lang, trashedAttrNames, mostPopularLang);
            }
        }
    }
    
    /**
     * Finds the outermost p, li and h1 to h6 elements; below one of them, doSimplifyLangAttrs3
     * takes over and this method descends no further.
     */
    private static final void simplifyLangAttrs3(Element elem, List<Element> trashedSpans) {
        Name name = elem.getName();
        if (name == P_ELEM || name == LI_ELEM ||
            name == H1_ELEM || name == H2_ELEM || name == H3_ELEM ||
            name == H4_ELEM || name == H5_ELEM || name == H6_ELEM) {
            doSimplifyLangAttrs3(elem, trashedSpans);
        } else {
            // Process children.
            for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getType() == Node.Type.ELEMENT) {
                    simplifyLangAttrs3((Element) child, trashedSpans);
                }
            }
        }
    }
    
    private static final void doSimplifyLangAttrs3(Element elem, List<Element> trashedSpans) {
        trashedSpans.clear();
        collectSpans(elem, trashedSpans);
        
        // Does this paragraph, list item or heading contain spans with 
        // different lang attributes.
        String lp = null;
        // lp ends non-null only when the list is non-empty and every collected container has the
        // same non-null lang. Example: a p whose two spans both carry fr gets lang fr and the
        // spans lose it. If one span has no lang because it uses the most popular language, lp is
        // null.
        for (Element span : trashedSpans) {
            String lang = getLang(span);
            if (lang == null) {
                lp = null;
                break;
            }
            if (lp == null) {
                lp = lang;
            } else if (! lang.equals(lp)) {
                lp = null;
                break;
            }
        }
        
        // When nothing can be lifted, each child element is tried as a block of its own,
        // recursively.
        if (lp == null) {
            // Process children.
            for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getType() == Node.Type.ELEMENT) {
                    doSimplifyLangAttrs3((Element) child, trashedSpans);
                }
            }
        } else {
            // Remove lang from all spans and put it on the enclosing 
            // paragraph, list item or heading.
            for (Element span : trashedSpans) {
                span.removeAttribute(LANG_ATTR);
            }
            elem.putAttribute(LANG_ATTR, lp);
        }
    }
    
    private static final void collectSpans(Element elem, List<Element> trashedSpans) {
        // Text containers are gathered at any depth, and elem itself is included when it is one,
        // so the list can hold elements other than spans.
        if (isTextContainer(elem)) { // span
            trashedSpans.add(elem);
        }
        
        // Process children.
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                collectSpans((Element) child, trashedSpans);
            }
        }
    }
    
    /**
     * Temporary marker set by markTextContainers and read by isTextContainer.
     */
    private static final Name IS_TEXT_CONTAINER_PROP = 
        Name.get("SetLang.isTextContainer");
    private static final Name[] IS_TEXT_CONTAINER_PROP_LIST = new Name[] {
        IS_TEXT_CONTAINER_PROP
    };
    
    /**
     * Both fields are overwritten at the start of each edit call.
     */
    private LangSpec langSpec = LangSpec.SIMPLIFY;
    private String userLang = null;
    
    private static final Name P_ELEM = Name.get(Namespace.XHTML, "p");
    private static final Name LI_ELEM = Name.get(Namespace.XHTML, "li");
    
    private static final Name H1_ELEM = Name.get(Namespace.XHTML, "h1");
    private static final Name H2_ELEM = Name.get(Namespace.XHTML, "h2");
    private static final Name H3_ELEM = Name.get(Namespace.XHTML, "h3");
    private static final Name H4_ELEM = Name.get(Namespace.XHTML, "h4");
    private static final Name H5_ELEM = Name.get(Namespace.XHTML, "h5");
    private static final Name H6_ELEM = Name.get(Namespace.XHTML, "h6");
    
    private static final Name LANG_ATTR = Name.get(Namespace.NONE, "lang");
    
    private static enum LangSpec {
        REMOVE,
        SIMPLE,
        SIMPLIFY,
        USER;
        
        /**
         * Matching is exact and case-sensitive, and null also gives USER.
         */
        public static LangSpec fromString(String s) {
            if ("remove".equals(s)) {
                return REMOVE;
            } else if ("simple".equals(s)) {
                return SIMPLE;
            } else if ("simplify".equals(s)) {
                return SIMPLIFY;
            } else {
                return USER;
            }
        }
    }
}
