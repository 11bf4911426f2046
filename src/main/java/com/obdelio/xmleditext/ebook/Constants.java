/*
 * Shared qualified names for the ebook vocabulary: element names in the ebook namespace, a few
 * XHTML element names, and attribute names. Every name is obtained through Name.get.
 * EbookStyleSheetExtension compares element names with == against these constants, so it relies on
 * Name.get returning the same object for the same namespace and local name.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

interface Constants {
    public static final Namespace EBOOK_NS = 
	Namespace.get("http://www.obdelio.com/schema/ebook");

    public static final Name BOOK_ELEM = Name.get(EBOOK_NS, "book");
    public static final Name PART_ELEM = Name.get(EBOOK_NS, "part");
    public static final Name APPENDICES_ELEM = 
	Name.get(EBOOK_NS, "appendices");
    public static final Name CHAPTER_ELEM = Name.get(EBOOK_NS, "chapter");
    public static final Name APPENDIX_ELEM = Name.get(EBOOK_NS, "appendix");
    public static final Name SECTION_ELEM = Name.get(EBOOK_NS, "section");

    public static final Name FRONTMATTER_ELEM = 
        Name.get(EBOOK_NS, "frontmatter");
    public static final Name BACKMATTER_ELEM = 
        Name.get(EBOOK_NS, "backmatter");

    public static final Name TOC_ELEM = Name.get(EBOOK_NS, "toc");
    public static final Name LOT_ELEM = Name.get(EBOOK_NS, "lot");
    public static final Name LOF_ELEM = Name.get(EBOOK_NS, "lof");
    public static final Name LOE_ELEM = Name.get(EBOOK_NS, "loe");
    public static final Name LOX_ELEM = Name.get(EBOOK_NS, "lox");
    public static final Name INDEX_ELEM = Name.get(EBOOK_NS, "index");

    public static final Name HEADCOMMON_ELEM = Name.get(EBOOK_NS, "headcommon");
    public static final Name EBOOK_HEAD_ELEM = Name.get(EBOOK_NS, "head");
    public static final Name EBOOK_TITLE_ELEM = Name.get(EBOOK_NS, "title");

    /**
     * These attributes are written without a prefix and so are in no namespace, hence
     * Namespace.NONE rather than EBOOK_NS.
     */
    public static final Name PAGENAME_ATTR = 
	Name.get(Namespace.NONE, "pagename");
    public static final Name SAMEPAGE_ATTR = 
	Name.get(Namespace.NONE, "samepage");

    public static final Name DIV_ELEM = Name.get(Namespace.XHTML, "div");
    public static final Name A_ELEM = Name.get(Namespace.XHTML, "a");
    public static final Name SPAN_ELEM = Name.get(Namespace.XHTML, "span");

    public static final Name CLASS_ATTR = Name.get(Namespace.NONE, "class");
    public static final Name HREF_ATTR = Name.get(Namespace.NONE, "href");
    /**
     * This is the unprefixed id attribute; the xml:id attribute read by the stylesheet extension
     * is Name.XML_ID instead.
     */
    public static final Name ID_ATTR = Name.get(Namespace.NONE, "id");
}
