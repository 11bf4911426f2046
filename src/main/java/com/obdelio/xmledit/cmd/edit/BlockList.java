/*
 * Reads a block-element specification from a system property named after the document's
 * configuration and caches the parsed BlockList as a document property, so every view of that
 * document shares it. findBlock gets that list through getBlockList, then doFindBlock asks
 * getHierarchy for the caret's ancestor chain, innermost first, with each element tagged as block
 * or not and with the caret's position in it. It then picks a block from that chain according to
 * the mode bits and may select it. Callers wanting the position pass a one-slot Position array.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
  The list of block elements (possibly paragraphs or headings) configured
  for a document.
*/
public final class BlockList
{
    /**
      See {@link #findBlock findBlock}.
    */
    public static final int SELECT = 1;

    /**
      See {@link #findBlock findBlock}.
    */
    public static final int PREFER_TOP_BLOCK = 2;

    /**
      See {@link #findBlock findBlock}.
    */
    public static final int PREFER_START = 4;

    /**
     * One configured block: an element name, an optional parent name the element must sit under,
     * and at most one of the paragraph and heading flags.
     */
    public static final class Entry
    {
        public final Name name; 
        public final Name parentName;
        public final boolean isParagraph;
        public final boolean isHeading;

        public Entry(Name name, Name parentName, boolean isParagraph, 
            boolean isHeading)
        {
            assert(!isParagraph || !isHeading);

            this.name = name;
            this.parentName = parentName;
            this.isParagraph = isParagraph;
            this.isHeading = isHeading;
        }

        /**
         * Parses "[parent/]name[=paragraph|=heading]" and returns null when either name is
         * rejected by Name.fromString; for example "section/title=heading" drops its last 8
         * characters and yields parent "section", name "title" and isHeading set.
         */
        public static Entry fromString(String str)
        {
            boolean isPara = false;
            boolean isHead = false;

            if (str.endsWith("=paragraph")) {
                isPara = true;
                // 10 is the length of "=paragraph", just as 8 below is the length of "=heading".
                str = str.substring(0, str.length() - 10);
            } else if (str.endsWith("=heading")) {
                isHead = true;
                str = str.substring(0, str.length() - 8);
            }

            // Braces delimit namespace URIs, which may themselves contain slashes. Only a slash
            // after the first '}' and before the last '{', when that '{' comes later, separates the
            // parent name from the element name, so "{u/a}p" is a single name and "{u}p/c" is
            // parent "{u}p" and name "c".
            int beg = str.indexOf('}');
            // With no '}' the slash search starts at index 0.
            if (beg < 0) {
                beg = 0;
            }
            int end = str.lastIndexOf('{');
            // lastIndexOf gives -1 when there is no '{', which is below any beg, so the whole
            // string stays searchable; the same holds when the only '{' comes before the first
            // '}'.
            if (end < beg) {
                end = str.length();
            }

            String parentNm = null;
            String nm;

            int slash = str.indexOf('/', beg);
            // Requiring slash > beg means a slash at index 0 of a brace-free string is not taken
            // as a separator, and the whole string goes to Name.fromString.
            if (slash > beg && slash < end) {
                parentNm = str.substring(0, slash);
                nm = str.substring(slash + 1);
            } else {
                nm = str;
            }

            Name name = Name.fromString(nm);
            if (name == null) {
                return null;
            }
            
            Name parentName = null;

            if (parentNm != null) {
                parentName = Name.fromString(parentNm);
                if (parentName == null) {
                    return null;
                }
            }

            return new Entry(name, parentName, isPara, isHead);
        }

        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            toString(buf);
            return buf.toString();
        }

        /**
         * Appends the same "[parent/]name[=paragraph|=heading]" form that fromString reads.
         */
        public void toString(StringBuilder buf)
        {
            if (parentName != null) {
                buf.append(parentName.toString());
                buf.append('/');
            }

            buf.append(name.toString());

            if (isParagraph) {
                buf.append("=paragraph");
            } else if (isHeading) {
                buf.append("=heading");
            }
        }
    }

    /**
     * Where the caret lies within an element: at its very start, at its very end, or anywhere
     * else.
     */
    public enum Position {START, END, OTHER};

    /**
     * One element on the caret's ancestor chain, with whether it matches an entry and where the
     * caret lies within it.
     */
    static private final class Ancestor
    {
        public final Element element;
        public final boolean isBlock;
        public final Position position;

        public Ancestor(Element element, boolean isBlock, Position position)
        {
            this.element = element;
            this.isBlock = isBlock;
            this.position = position;
        }
    }

    /**
      Finds the block element containing the "dot" in the document.
    */
    static public Element findBlock(DocumentView editor, Position[] position, 
        int mode)
    {
        // Returns null when the document has no configured block list; mode is an OR of SELECT,
        // PREFER_TOP_BLOCK and PREFER_START.
        Element block = null;

        BlockList blockList = getBlockList(editor.getDocument());
        if (blockList != null) {
            block = blockList.doFindBlock(editor, position, mode);
        }

        return block;
    }

    /**
     * Key under which the parsed list is cached on the document.
     */
    static private final Name BLOCK_LIST_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "blockList");

    static public BlockList getBlockList(Document doc)
    {
        if (doc == null) {
            return null;
        }
        
        BlockList blockList = (BlockList) doc.getProperty(BLOCK_LIST_PROPERTY);
        if (blockList == null) {
            // Never done this for this document.

            String configurationName = (String) doc.getProperty(
                Constants.CONFIGURATION_NAME_PROPERTY);
            // Nothing is cached on these null returns, so a later call looks the configuration up
            // again.
            if (configurationName == null) {
                return null;
            }

            // The key is the configuration name, a space, then "blockList"; a configuration named
            // "cfg" is read from "cfg blockList".
            String value = System.getProperty(configurationName + " blockList");
            if (value == null) {
                return null;
            }

            blockList = parseBlockList(value);

            // This blockList will be shared by all the views showing this
            // document.
            doc.putProperty(BLOCK_LIST_PROPERTY, blockList);
        } 

        return blockList;
    }

    static private BlockList parseBlockList(String value)
    {
        String[] strings = StringUtil.split(value);
        // Sized for the worst case; entries that fail to parse are reported on standard error and
        // skipped, and the array is trimmed afterwards.
        Entry[] entries = new Entry[strings.length];
        int nEntries = 0;

        for (String str : strings) {
            Entry entry = Entry.fromString(str);
            if (entry == null) {
                System.err.println(
                    "\'" + str + "\', invalid block specification");
            } else {
                entries[nEntries++] = entry;
            }
        }

        if (nEntries != entries.length) {
            entries = ArrayUtil.trimToSize(entries, nEntries);
        }

        return new BlockList(entries);
    }

    // -------------------------------------------------------------------------
    // Instance data
    // -------------------------------------------------------------------------

    private final Entry[] entries;
    /**
     * The first entry flagged as a paragraph, or null if none is.
     */
    private final Entry paragraphEntry;

    private BlockList(Entry[] entries)
    {
        this.entries = entries;
        Entry paraEntry = null;

        for (Entry entry : entries) {
            if (entry.isParagraph) {
                paraEntry = entry;
                break;
            }
        }

        this.paragraphEntry = paraEntry;
    }

    /**
     * Returns the list's own array rather than a copy.
     */
    public Entry[] getEntries()
    {
        return entries;
    }

    public Entry getParagraphEntry()
    {
        return paragraphEntry;
    }

    /**
     * Names are compared with ==, so a match needs the same Name object; a root element takes
     * Name.NOT_A_NAME as its parent name, so an entry with a parent name can match it only if that
     * name is NOT_A_NAME.
     */
    public boolean isHeading(Element elem)
    {
        Name name = elem.getName();
        Element parent = elem.getParentElement();
        Name parentName = (parent == null) ? 
            Name.NOT_A_NAME : parent.getName();

        for (Entry entry : entries) {
            if (entry.isHeading && name == entry.name &&
                (entry.parentName == null || entry.parentName == parentName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * One entry per line, each in the form fromString reads.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < entries.length; ++i) {
            if (i > 0) {
                buf.append('\n');
            }

            entries[i].toString(buf);
        }

        return buf.toString();
    }

    private Element doFindBlock(DocumentView editor, Position[] position, 
        int mode)
    {
        Element block = null;

        // Cleared first so every early null return leaves the slot null.
        if (position != null) {
            position[0] = null;
        }

        MarkManager markManager = editor.getMarkManager();
        // Works only for a plain caret or a single selected node; a mark or a second selection
        // gives null.
        if (markManager == null || 
            markManager.getMark() != null || markManager.getSelected2() != null) 
        {
            return null;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return null;
        }

        Ancestor[] ancestors = getHierarchy(
            dot.getTextNode(), dot.getOffset(), mode); 
        int len = ancestors.length;
        // Empty when the text node has no parent element.
        if (len == 0) {
            return null;
        }

        NodeMark sel = markManager.getSelected();
        // With a selection the caret's ancestors are searched only for the selected node, and the
        // result is that node if it is a block, else null.
        if (sel != null) {
            // If the selected element is a block element, return it; else
            // return null.

            Node selNode = sel.getNode();
            for (Ancestor ancestor : ancestors) {
                if (ancestor.element == selNode) {
                    if (ancestor.isBlock) {
                        if (position != null) {
                            position[0] = ancestor.position;
                        }
                        return ancestor.element;
                    }

                    return null;
                }
            }

            return null;
        }

        boolean topBlock = ((mode & PREFER_TOP_BLOCK) != 0);

        if (topBlock) {
            // Takes the innermost block, then climbs while the next ancestor is also a block; for
            // a p inside li inside ol, all three entries, this yields ol.
            for (int i = 0; i < len; ++i) {
                Ancestor ancestor = ancestors[i];

                if (ancestor.isBlock) {
                    for (int j = i + 1; j < len; ++j) {
                        Ancestor parentAncestor = ancestors[j];
                        if (!parentAncestor.isBlock) {
                            break;
                        }

                        ancestor = parentAncestor;
                    }

                    if (position != null) {
                        position[0] = ancestor.position;
                    }

                    block = ancestor.element;
                    break;
                }
            }
        } else {
            // Climbs to the parent block only when the current block has no siblings, or when the
            // caret is at the start of both; a caret at the start of a p that is the first of two
            // children of a block li moves up to li.
            for (int i = 0; i < len; ++i) {
                Ancestor ancestor = ancestors[i];

                if (ancestor.isBlock) {
                    for (int j = i + 1; j < len; ++j) {
                        Ancestor parentAncestor = ancestors[j];
                        if (!parentAncestor.isBlock || 
                            ((ancestor.element.getPreviousSibling() != null ||
                              ancestor.element.getNextSibling() != null) &&
                             (ancestor.position != Position.START ||
                              parentAncestor.position != Position.START)))
                        {
                            break;
                        }

                        ancestor = parentAncestor;
                    }

                    if (position != null) {
                        position[0] = ancestor.position;
                    }

                    block = ancestor.element;
                    break;
                }
            }
        }

        // With SELECT the chosen block is also stored as the "SELECTED" mark.
        if (block != null && (mode & SELECT) != 0) {
            markManager.set("SELECTED", block);
        }

        return block;
    }

    /**
     * Counts ancestors in one pass, then fills the array innermost first in a second, carrying the
     * caret's position upward.
     */
    private Ancestor[] getHierarchy(TextNode text, int offset, int mode)
    {
        // Count the ancestors.
        int nAncestors = 0;
        for (Element elem = text.getParentElement(); elem != null; 
             elem = elem.getParentElement()) 
        {
            nAncestors++;
        }

        Ancestor[] ancestors = new Ancestor[nAncestors];

        // Fill the ancestors.
        Position pos;
        {
            int len = text.getTextLength();

            // In non-empty text the offset decides; empty text has no meaningful offset, so its
            // siblings decide: a sole child follows PREFER_START, a first child is START and any
            // other is END.
            if (len > 0) {
                if (offset == len) {
                    pos = Position.END;
                } else if (offset == 0) {
                    pos = Position.START;
                } else {
                    pos = Position.OTHER;
                }
            } else {
                if (text.getPreviousSibling() == null) {
                    if (text.getNextSibling() == null) {
                        if ((mode & PREFER_START) != 0) {
                            pos = Position.START;
                        } else {
                            pos = Position.END;
                        }
                    } else {
                        pos = Position.START;
                    }
                } else {
                    pos = Position.END;
                }
            }
        }

        int index = 0;
        Node child = text;
        Element elem = child.getParentElement();
        while (elem != null) {
            Element parent = elem.getParentElement();

            // START or END passes up only while the child is the first or last child; once it
            // becomes OTHER it stays OTHER for every outer ancestor.
            if ((pos == Position.END && child.getNextSibling() != null) ||
                (pos == Position.START && child.getPreviousSibling() != null))
            {
                pos = Position.OTHER;
            }

            ancestors[index++] = new Ancestor(
                elem, isBlock(elem, parent, entries), pos);

            child = elem;
            elem = parent;
        }

        return ancestors;
    }

    /**
     * Like isHeading but matches any entry, whatever its flags.
     */
    static private boolean isBlock(Element elem, Element parent, Entry[] entries)
    {
        Name name = elem.getName();
        Name parentName = (parent == null) ? 
            Name.NOT_A_NAME : parent.getName();

        for (Entry entry : entries) {
            if (entry.name == name && 
                (entry.parentName == null || entry.parentName == parentName)) 
            {
                return true;
            }
        }

        return false;
    }
}
