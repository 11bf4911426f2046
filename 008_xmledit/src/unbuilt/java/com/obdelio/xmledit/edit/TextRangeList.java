package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.TextNode;

/**
 * A list of TextRanges.
 * <p/>
 * See TextCollector for details.
 * <p/>
 * <br>
 */
public final class TextRangeList {
    /**
     * Number of TextRanges actually held by this TextRangeList.
     */
    public int size;

    /**
     * Array of TextRanges held by this TextRangeList.
     */
    public TextRange[] list;

    private final static int CAPACITY_LIMIT = 100;

    /**
     * Constructs an empty TextRangeList.
     */
    public TextRangeList() {
        this.size = 0;
        this.list = new TextRange[0];
    }

    /**
     * Appends a new TextRange to this TextRangeList.
     * <p/>
     * @param text a TextNode which holds text.
     * @param offset an offset inside the text.
     * @param count the number of characters in the range.
     */
    public void append(TextNode text, int offset, int count) {
        // Every slot up to list.length is pre-filled with a TextRange, so append reuses those
        // objects instead of allocating new ones.
        if ((size + 1) > list.length) {
            // To avoid frequent re-allocations, don't
            // allocate less than 10 entries.

            int newSize = Math.max(10, 2 * list.length);

            TextRange[] newList = new TextRange[newSize];

            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }

            for (int i = size; i < newSize; ++i) {
                newList[i] = new TextRange();
            }

            list = newList;
        }

        // The reused range object is overwritten in place, so callers must not keep references to
        // entries across a call to removeAll.
        TextRange range = list[size++];

        range.text = text;
        range.offset = offset;
        range.count = count;
    }

    /**
     * Removes all elements held by this TextRangeList.
     * <p/>
     * You may use this method for avoiding frequent allocations. <br>
     * For instance
     * <p/>
     * <blockquote><pre>
     * TextRangeList rangeList = new TextRangeList();
     * ...
     * while (...) {
     *     rangeList.removeAll();
     *
     *     // append zero or more TextRanges:
     *     ...
     * }
     * . </pre></blockquote>
     * <p/>
     */
    public void removeAll() {
        // Don't keep more than CAPACITY_LIMIT TextRanges.

        if (size > CAPACITY_LIMIT) {
            // Only the first CAPACITY_LIMIT preallocated entries are kept. The later ones become
            // garbage.
            TextRange[] newList = new TextRange[CAPACITY_LIMIT];
            System.arraycopy(list, 0, newList, 0, CAPACITY_LIMIT);

            list = newList;
        }

        size = 0;
    }
}
