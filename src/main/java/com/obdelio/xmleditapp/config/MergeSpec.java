/*
 * MergeSpec says where a block of merge items goes in a MergeList: either at a fixed index or
 * relative to named items, read from "insert", "replace" and "replaceEnd" attributes on a document
 * Element or SAX Attributes. The factory methods parse those attributes, and checkIfDefined passes
 * the start spec through IfDef.check. merge then resolves the spec against the list's items,
 * descending into nested lists when called at top level. It splices the new items in with
 * ArrayUtil and returns what setMergeItems returns, or a Msg error string when the location cannot
 * be resolved.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import org.xml.sax.Attributes;

public final class MergeSpec
{
    /**
     * When this is 0 or more, the spec is a fixed position and fromSpec and toSpec are unused; the
     * attribute-based constructor sets it to -1.
     */
    private int insertIndex;
    /**
     * True when the spec came from "replace", so merge removes the selected range before
     * inserting.
     */
    private boolean replacing;
    // Range of insertion or substitution.
    private String fromSpec;
    /**
     * Only set when replacing; null means the replaced range is the single item found by fromSpec.
     */
    private String toSpec;

    public MergeSpec(int insertIndex)
    {
        this.insertIndex = insertIndex;
        this.replacing = false;
        this.toSpec = null;
        this.fromSpec = null;
    }

    private static final Name INSERT_ATTRIBUTE =
        Name.get(Namespace.NONE, "insert");
    private static final Name REPLACE_ATTRIBUTE =
        Name.get(Namespace.NONE, "replace");
    private static final Name REPLACE_END_ATTRIBUTE =
        Name.get(Namespace.NONE, "replaceEnd");

    /**
     * "insert" takes precedence over "replace", and null is returned when neither is present with
     * a non-empty value.
     */
    public static MergeSpec fromAttributes(Element config)
    {
        boolean replacing = false;

        // Mandatory

        String fromSpec = getNonEmptyToken(config, INSERT_ATTRIBUTE,
                                           null);
        if (fromSpec == null) {
            replacing = true;
            fromSpec = getNonEmptyToken(config, REPLACE_ATTRIBUTE,
                                        null);
            if (fromSpec == null)
                return null;
        }

        // [optional]

        String toSpec = null;
        // replaceEnd is ignored for an insert spec.
        if (replacing) {
            toSpec = getNonEmptyToken(config, REPLACE_END_ATTRIBUTE,
                                      null);
        }

        return new MergeSpec(replacing, fromSpec, toSpec);
    }

    /**
     * An empty token is treated the same as a missing attribute, so callers only ever see null or
     * a non-empty string.
     */
    private static final String getNonEmptyToken(
        Element element, Name name, String defaultValue)
    {
        String value = element.getTokenAttribute(name, defaultValue);

        if (value != null && value.length() == 0) // Did we get "" ?
            value = defaultValue;

        return value;
    }

    public static MergeSpec fromAttributes(Attributes config)
    {
        boolean replacing = false;

        // Mandatory

        String fromSpec = getNonEmptyToken(config, "insert", null);
        if (fromSpec == null) {
            replacing = true;
            fromSpec = getNonEmptyToken(config, "replace", null);
            if (fromSpec == null)
                return null;
        }

        // [optional]

        String toSpec = null;
        if (replacing) {
            toSpec = getNonEmptyToken(config, "replaceEnd", null);
        }

        return new MergeSpec(replacing, fromSpec, toSpec);
    }

    private static final String getNonEmptyToken(
        Attributes attributes, String name, String defaultValue)
    {
        // SAX lookup by plain name; the value is run through XMLText.collapseWhiteSpace before the
        // empty check.
        String value = attributes.getValue(name);

        if (value == null) {
            value = defaultValue;
        } else {
            value = XMLText.collapseWhiteSpace(value);

            if (value.length() == 0) // "" ?
                value = defaultValue;
        }

        return value;
    }

    /**
     * insertIndex -1 marks the spec as name-relative for checkIfDefined and merge.
     */
    private MergeSpec(boolean replacing, String fromSpec, String toSpec)
    {
        this.insertIndex = -1;
        this.replacing = replacing;
        this.fromSpec = fromSpec;
        this.toSpec = toSpec;
    }

    /**
     * Fixed-index specs always pass; otherwise fromSpec is replaced by IfDef.check's result, and a
     * null result makes the spec report false.
     */
    public boolean checkIfDefined()
    {
        if (insertIndex >= 0) {
            // OK.
        } else {
            String checked = IfDef.check(fromSpec);
            if (checked == null)
                return false;
            fromSpec = checked;
        }

        return true;
    }

    public String merge(boolean topLevel, MergeList list, MergeItem[] items)
    {
        // Fixed-index path: no name lookup or range checks are done.
        if (insertIndex >= 0) {
            MergeItem[] previousItems = list.getMergeItems();
            return list.setMergeItems(ArrayUtil.insert(items, insertIndex,
                                                       previousItems));
        } else {
            MergeList anchor = list;
            String itemName1, itemName2;
            int offset1, offset2 = 0;

            boolean insertIn = false;

            {   String spec = fromSpec;

                // For example, inserting "after b" into [a,b,c] finds b at 1, adds offset 1, and
                // inserts at 2, giving [a,b,new,c].
                offset1 = 0;

                if (spec.startsWith("after ")) {
                    spec = spec.substring(6);
                    offset1 = 1;
                } else if (spec.startsWith("before ")) {
                    spec = spec.substring(7);
                    // Inserting at an item's own index already places the new items before it, so
                    // the offset is 0; for replace, -1 starts the range at the preceding item.
                    offset1 = ((!replacing) ? 0 : -1);
                } else if (spec.startsWith("into ")) {
                    spec = spec.substring(5);
                    // "into " only has an effect for insert specs; for replace the prefix is
                    // stripped and the name is resolved normally.
                    insertIn = (!replacing);
                }

                // The special names are replaced by the constants themselves because matchAnchor
                // and the checks below compare them with ==, and a substring is a different
                // object.
                if (FIRST_LOCATION.equals(spec))
                    itemName1 = FIRST_LOCATION;
                else if (LAST_LOCATION.equals(spec))
                    itemName1 = LAST_LOCATION;
                else
                    itemName1 = spec;
            }

            if (toSpec == null) {
                itemName2 = null;
            } else {
                String spec = toSpec;

                // The end spec accepts "after " (+1) and "before " (-1) but no "into ".
                offset2 = 0;

                if (spec.startsWith("after ")) {
                    spec = spec.substring(6);
                    offset2 = 1;
                } else if (spec.startsWith("before ")) {
                    spec = spec.substring(7);
                    offset2 = -1;
                }

                if (FIRST_LOCATION.equals(spec))
                    itemName2 = FIRST_LOCATION;
                else if (LAST_LOCATION.equals(spec))
                    itemName2 = LAST_LOCATION;
                else
                    itemName2 = spec;
            }

            {   int selection[] = new int[2];
                // Start and end are inclusive indices into the anchor list's items.
                selection[0] = -1; // Start.
                selection[1] = -1; // End.

                String errorKey = null;

                // An empty list can only be addressed by ##first or ##last, and both resolve to
                // position 0.
                if (list.getMergeItems().length == 0) {
                    if ((itemName1 == FIRST_LOCATION) ||
                        (itemName1 == LAST_LOCATION)) {

                        anchor = list;
                        selection[0] = 0;

                        if (itemName2 == null) {
                            selection[1] = 0;
                        } else if ((itemName2 == FIRST_LOCATION) ||
                                   (itemName2 == LAST_LOCATION)) {
                            selection[1] = 0;
                        } else {
                            errorKey = "mergeRangeNotFound";
                        }
                    } else {
                        errorKey = "mergeRangeNotFound";
                    }
                } else {
                    anchor = findAnchor(topLevel, list, itemName1,
                                        itemName2, selection);

                    if (anchor == null) {
                        errorKey = "mergeRangeNotFound";
                    } else {
                        // The found item must itself be a MergeList, and the new items are
                        // appended at its end.
                        if (insertIn) {
                            MergeItem[] mergeItems = anchor.getMergeItems();

                            if ((selection[0] < 0) ||
                                (selection[0] >= mergeItems.length)) {
                                errorKey = "mergeRangeNotFound";
                            } else if (!(mergeItems[selection[0]] instanceof MergeList)) {
                                errorKey = "mergeRangeNotFound";
                            } else {
                                anchor = (MergeList) mergeItems[selection[0]];
                                selection[0] = selection[1] =
                                    anchor.getMergeItems().length;
                            }
                        } else {
                            if (itemName2 != null) {
                                selection[0] += offset1;
                                selection[1] += offset2;
                            } else {
                                // Without an end spec the range collapses to the single start
                                // position.
                                selection[0] += offset1;
                                selection[1] = selection[0];
                            }

                            int max = anchor.getMergeItems().length;
                            // An insert may go at position length (append), but a replaced item
                            // must exist, so the bound is length - 1; for example, replacing
                            // "##last" in [a,b,c] gives [2,2] with max 2.
                            if (replacing) max--;

                            if (selection[0] < 0) {
                                errorKey = "mergeRangeNotFound";
                            } else if (selection[0] > max) {
                                errorKey = "mergeRangeNotFound";
                            } else if (selection[1] < selection[0]) {
                                errorKey = "mergeRangeNotFound";
                            } else if (selection[1] > max) {
                                errorKey = "mergeRangeNotFound";
                            }
                        }
                    }
                }

                if (errorKey != null) {
                    String error;

                    // Without an end spec the generic location message is used whatever errorKey
                    // was set.
                    if (toSpec == null)
                        error = Msg.msg("mergeLocationNotFound", fromSpec);
                    else
                        error = Msg.msg(errorKey, fromSpec, toSpec);
                    return error;
                }

                MergeItem[] mergeItems = anchor.getMergeItems();

                if (replacing) {
                    // For example, replace "b" with replaceEnd "c" on [a,b,c,d] selects [1,2],
                    // removes 2 items leaving [a,d], then inserts the new items at 1.
                    mergeItems =
                        ArrayUtil.removeAt(mergeItems, selection[0],
                                           selection[1] - selection[0] + 1);
                }

                return anchor.setMergeItems(ArrayUtil.insert(mergeItems, selection[0],
                                                             items));
            }
        }
    }

    /**
     * Scans the items in order; the first item matching f sets range[0], and range[1] becomes the
     * last item at or after it that matches t. When the end cannot be found, null is returned
     * instead of the list. When an item does not match at top level, nested lists are searched
     * recursively, except for the special location names.
     */
    private static MergeList findAnchor(boolean topLevel, MergeList parent,
                                        String f, String t, int[] range)
    {
        MergeItem[] items = parent.getMergeItems();

        int last = items.length - 1;

        for (int i = 0; i <= last; ++i) {
            MergeItem item = items[i];

            if (matchAnchor(f, item, i, last)) {
                range[0] = i;

                if (t == null) {
                    range[1] = i;
                } else {
                    range[1] = -1;

                    // The loop does not stop early, so the last match wins as the range end.
                    for (int n = i; n <= last; ++n) {
                        if (matchAnchor(t, items[n], n, last))
                            range[1] = n;
                    }

                    if (range[1] < 0)
                        parent = null;
                }

                return parent;
            } else if (topLevel &&
                       (item instanceof MergeList) &&
                       (f != FIRST_LOCATION) &&
                       (f != LAST_LOCATION) &&
                       (t != FIRST_LOCATION) &&
                       (t != LAST_LOCATION)) {
                MergeList anchor =
                    findAnchor(true, (MergeList) item, f, t, range);
                if (anchor != null)
                    return anchor;
            }
        }

        return null;
    }

    /**
     * ##first matches only index 0 and ##last only the last index; any other name must equal the
     * item's name, and a null item name never matches.
     */
    private static boolean matchAnchor(String name, MergeItem item,
                                       int index, int last)
    {
        return ((index == 0) && (name == FIRST_LOCATION)) ||
               ((index == last) && (name == LAST_LOCATION)) ||
               name.equals(item.getMergeItemName());
    }

    /**
     * These constants are compared by identity throughout, so the resolved names must be these
     * exact objects.
     */
    private static final String FIRST_LOCATION = "##first";
    private static final String LAST_LOCATION = "##last";
}
