/*
 * Decides which element around the caret counts as a block, using a per-configuration list of
 * element names read from a system property, parsed once and cached on the document. findBlock
 * gets or builds the list, then doFindBlock asks getHierarchy for the caret's ancestor chain from
 * innermost to outermost. Each ancestor is marked as block or not, with whether the caret sits at
 * its start, its end or elsewhere. One ancestor is then picked according to the flag bits in
 * where, and is selected when SELECT is set. The entry marked "=paragraph" is also exposed on its
 * own through getParagraphEntry.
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
 A list of element names which must be considered as block elements.

 <P>The list is read from the system property named after the configuration
 of the document followed by {@code " blockList"}. Each entry has the form
 {@code [parentName/]name[=paragraph]}.
 */
public final class BlockList {
    /**
     Select the found block.
     */
    public static final int SELECT = 1;

    /**
     Prefer the uppermost block among the contiguous block ancestors.
     */
    public static final int PREFER_TOP_BLOCK = 2;

    /**
     When the dot is in an empty text node which is the only child of its
     parent, consider it to be at the start rather than at the end.
     */
    public static final int PREFER_START = 4;

    /**
     * One parsed entry; a null parentName makes the name a block under any parent.
     */
    public static final class Entry {
        public final Name name;
        public final Name parentName;
        public final boolean isParagraph;

        public Entry(Name name, Name parentName, boolean isParagraph) {
            this.name = name;
            this.parentName = parentName;
            this.isParagraph = isParagraph;
        }

        /**
         * Strips a trailing "=paragraph" (10 characters), then splits on a slash lying after the
         * first '}' and before the last '{'; e.g. "section/title" has no braces, so the slash at 7
         * gives parent "section" and name "title", while "{urn:a}para" has no slash after its '}'
         * and stays one name; null when Name.fromString gives null for either part.
         */
        public static Entry fromString(String string) {
            boolean lastEntry = false;

            if (string.endsWith("=paragraph")) {
                lastEntry = true;
                string = string.substring(0, string.length() - 10);
            }

            // "parentName/name", names possibly having the "{namespace}local"
            // form.
            int parentEnd = string.indexOf('}');
            if (parentEnd < 0) {
                parentEnd = 0;
            }

            // A '{' found before the first '}' belongs to the parent part, so nameStart falls back
            // to the string end and any slash after '}' can split.
            int nameStart = string.lastIndexOf('{');
            if (nameStart < parentEnd) {
                nameStart = string.length();
            }

            String parentName;
            String name;

            if (nameStart < parentEnd) {
                parentName = null;
                name = string;
            } else {
                int slashPos = string.indexOf('/', parentEnd);
                if (slashPos > parentEnd && slashPos < nameStart) {
                    parentName = string.substring(0, slashPos);
                    name = string.substring(slashPos+1);
                } else {
                    parentName = null;
                    name = string;
                }
            }

            Name nameName = Name.fromString(name);
            if (nameName == null) {
                return null;
            }

            Name parentNameName = null;
            if (parentName != null) {
                parentNameName = Name.fromString(parentName);
                if (parentNameName == null) {
                    return null;
                }
            }

            return new Entry(nameName, parentNameName, lastEntry);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            toString(sb);
            return sb.toString();
        }

        /**
         * Writes parent, slash, name and the paragraph suffix in the order fromString reads them.
         */
        public void toString(StringBuilder sb) {
            if (parentName != null) {
                sb.append(parentName.toString());
                sb.append('/');
            }

            sb.append(name.toString());

            if (isParagraph) {
                sb.append("=paragraph");
            }
        }
    }

    /**
     * Once an ancestor is OTHER, every ancestor above it is OTHER as well.
     */
    public enum Position {
        START,
        END,
        OTHER
    }

    private static final class Ancestor {
        public final Element element;
        public final boolean isBlock;
        public final Position position;

        public Ancestor(Element element, boolean isBlock, Position position) {
            this.element = element;
            this.isBlock = isBlock;
            this.position = position;
        }
    }

    /**
     * Document property key caching the parsed list.
     */
    private static final Name BLOCK_LIST_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "blockList");

    /**
     Returns the block element containing the dot in specified document view,
     or null if none or if the document has no block list.

     <P>If intHolder is not null, intHolder[0] receives the position of the
     dot within the returned block (null if none).
     */
    public static Element findBlock(DocumentView documentView,
                                    Position[] intHolder, int where) {
        Element block = null;
        BlockList blockList = getBlockList(documentView.getDocument());

        if (blockList != null) {
            block = blockList.doFindBlock(documentView, intHolder, where);
        }

        return block;
    }

    /**
     * Returns the cached list when present, otherwise parses the "<configuration> blockList"
     * system property and caches the result; without a configuration name or that property it
     * returns null and caches nothing, so the lookup repeats on every call.
     */
    public static BlockList getBlockList(Document document) {
        BlockList blockList = null;

        if (document == null) {
            return blockList;
        }

        blockList =
            (BlockList) document.getProperty(BLOCK_LIST_PROPERTY);
        if (blockList != null) {
            return blockList;
        }

        String configName =
            (String) document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (configName == null) {
            return null;
        }

        String value =
            System.getProperty(configName + " blockList");
        if (value == null) {
            return null;
        }

        blockList = parseBlockList(value);
        document.putProperty(BLOCK_LIST_PROPERTY, blockList);

        return blockList;
    }

    private static BlockList parseBlockList(String value) {
        String[] split = StringUtil.split(value);

        Entry[] entries = new Entry[split.length];
        int n = 0;

        for (String string : split) {
            Entry entry = Entry.fromString(string);
            // Each invalid entry prints the whole value on standard error and is dropped; the
            // array is then trimmed to the n valid ones, e.g. three entries with one bad leave
            // two.
            if (entry == null) {
                System.err.println("'" + value + "', invalid block specification");
            } else {
                entries[n++] = entry;
            }
        }

        if (n != entries.length) {
            entries = (Entry[]) ArrayUtil.trimToSize(entries, n);
        }

        return new BlockList(entries);
    }

    private final Entry[] entries;
    /**
     * First entry marked as paragraph, or null when none is.
     */
    private final Entry paragraphEntry;

    private BlockList(Entry[] entries) {
        this.entries = entries;

        Entry entry = null;
        for (Entry e : entries) {
            if (e.isParagraph) {
                entry = e;
                break;
            }
        }
        this.paragraphEntry = entry;
    }

    public Entry[] getEntries() {
        return entries;
    }

    public Entry getParagraphEntry() {
        return paragraphEntry;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < entries.length; ++i) {
            if (i > 0) {
                // Entries are joined by newlines.
                sb.append('\n');
            }

            Entry entry = entries[i];
            entry.toString(sb);
        }

        return sb.toString();
    }

    private Element doFindBlock(DocumentView documentView,
                                Position[] intHolder, int where) {
        // Cleared first so that every null return also leaves intHolder[0] null.
        if (intHolder != null) {
            intHolder[0] = null;
        }

        MarkManager markManager = documentView.getMarkManager();

        // As in AddBlockInFlow.prepare, only a plain caret is handled.
        if (markManager == null ||
            markManager.getMark() != null ||
            markManager.getSelected2() != null) {
            return null;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return null;
        }

        Ancestor[] ancestors = getHierarchy(dot.getTextNode(),
                                            dot.getOffset(),
                                            where);

        int n = ancestors.length;
        if (n == 0) {
            return null;
        }

        Element block = null;
        NodeMark sel = markManager.getSelected();

        // With a selected node, only that node is accepted, and only if it is a block ancestor of
        // the caret; the where flags, SELECT included, are not used on this path.
        if (sel != null) {
            Node node = sel.getNode();

            for (Ancestor ancestor : ancestors) {
                if (ancestor.element == node &&
                    ancestor.isBlock) {
                    if (intHolder != null) {
                        intHolder[0] = ancestor.position;
                    }
                    block = ancestor.element;
                    break;
                }
            }

            return block;
        }

        // Takes the innermost block and climbs through the blocks directly enclosing it; e.g. from
        // the bottom em (not), p, li, ul (blocks), body (not) gives ul.
        if ((where & BlockList.PREFER_TOP_BLOCK) != 0) {
            for (int i = 0; i < n; ++i) {
                Ancestor ancestor = ancestors[i];
                if (ancestor.isBlock) {
                    for (int j = i+1; j < n; ++j) {
                        Ancestor next = ancestors[j];
                        if (next.isBlock) {
                            ancestor = next;
                        } else {
                            break;
                        }
                    }

                    if (intHolder != null) {
                        intHolder[0] = ancestor.position;
                    }
                    block = ancestor.element;
                    break;
                }
            }
        } else {
            // Climbs from the innermost block to the next one only while the current block has no
            // siblings or the caret is at the start of both; e.g. caret at the start of a p that
            // is first in its li gives START for both, so li wins.
            for (int i = 0; i < n; ++i) {
                Ancestor ancestor = ancestors[i];
                if (ancestor.isBlock) {
                    for (int j = i+1; j < n; ++j) {
                        Ancestor next = ancestors[j];

                        if (next.isBlock) {
                            Element element = ancestor.element;

                            if (element.getPreviousSibling() == null &&
                                element.getNextSibling() == null) {
                                ancestor = next;
                            } else if (ancestor.position == Position.START &&
                                       next.position == Position.START) {
                                ancestor = next;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    if (intHolder != null) {
                        intHolder[0] = ancestor.position;
                    }
                    block = ancestor.element;
                    break;
                }
            }
        }

        if (block != null) {
            // SELECT makes the found block the current selection.
            if ((where & BlockList.SELECT) != 0) {
                markManager.set("SELECTED", block);
            }
        }

        return block;
    }

    /**
     Returns all the element ancestors of textNode, each one flagged as being
     a block or not, together with the position of the dot within it.
     */
    private Ancestor[] getHierarchy(TextNode textNode, int offset,
                                    int where) {
        // Ancestors are stored from bottom to top.

        int count = 0;
        // The first pass only counts ancestors to size the array.
        Element parent = textNode.getParentElement();
        while (parent != null) {
            ++count;
            parent = parent.getParentElement();
        }

        Ancestor[] ancestors = new Ancestor[count];
        int i = 0;

        Position position;
        int textLength = textNode.getTextLength();
        // E.g. in "abc", offset 3 is END, 0 is START and 1 is OTHER; an empty text node is START
        // when first, END when it has a previous sibling, and an only child follows PREFER_START.
        if (textLength > 0) {
            if (offset == textLength) {
                position = Position.END;
            } else if (offset == 0) {
                position = Position.START;
            } else {
                position = Position.OTHER;
            }
        } else if (textNode.getPreviousSibling() == null) {
            if (textNode.getNextSibling() == null) {
                // Empty text node, only child.
                if ((where & BlockList.PREFER_START) != 0) {
                    position = Position.START;
                } else {
                    position = Position.END;
                }
            } else {
                position = Position.START;
            }
        } else {
            position = Position.END;
        }

        Node child = textNode;
        parent = child.getParentElement();

        while (parent != null) {
            Element grandParent = parent.getParentElement();

            // Going up, END survives only while each child is its parent's last child, and START
            // only while it is the first child; e.g. a caret at the end of a b followed by more
            // text in p gives END for b and OTHER for p.
            if ((position == Position.END && child.getNextSibling() != null) ||
                (position == Position.START && child.getPreviousSibling() != null)) {
                position = Position.OTHER;
            }

            // Block status depends on both the element's name and its parent's name.
            ancestors[i++] = new Ancestor(parent,
                                          isBlock(parent, grandParent, entries),
                                          position);

            child = parent;
            parent = grandParent;
        }

        return ancestors;
    }

    private static boolean isBlock(Element element, Element parent,
                                   Entry[] entries) {
        Name name = element.getName();
        Name parentName = (parent == null) ? null : parent.getName();

        for (Entry entry : entries) {
            // Names are compared by identity; an entry without parentName also matches the root,
            // whose parent name is null.
            if (entry.name == name &&
                (entry.parentName == null || entry.parentName == parentName)) {
                return true;
            }
        }

        return false;
    }
}
