package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.validate.CommentItem;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.ProcessingInstructionItem;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Matches the attributes and the content of an element against the content
 * pattern of its {@link ElementField}, using derivatives: the pattern is
 * derived by each attribute (in any order), then by each child node in
 * order, and the element matches if what remains is nullable.
 * <p>
 * Comments and processing instructions are ignored; adjacent text nodes
 * (only separated by comments or processing instructions) are one text.
 * An element having no text at all matches a data pattern, as if it
 * contained an empty string.
 * <p>
 * When the element type has several fields which may match the same name
 * (ambiguous fields), the ambiguity table of the element type is used to
 * try first the fields which the element itself designates (fixed value,
 * distinctive attributes or child elements), then the other ones, so that
 * the structure found is one under which the whole element matches.
 */
final class Matcher
{
    private Matcher()
    {
    }

    /**
     * Checks a structure made of attribute fields and child node items
     * (fields, {@link TextItem}, {@link CommentItem},
     * {@link ProcessingInstructionItem}).
     */
    public static boolean match(Pattern pattern, 
                                Field[] attributeFields, int attributeCount,
                                Item[] items, int itemCount, 
                                Builder builder)
    {
        // Attributes are derived first, in array order, before any child item.
        Pattern p = pattern;

        for (int i = 0; i < attributeCount; ++i) {
            Field field = attributeFields[i];
            // A non-attribute field in an attribute slot cannot fit this pattern.
            if (!(field instanceof AttributeField)) {
                return false;
            }
            p = p.attributeDeriv((AttributeField) field, builder);
            // notAllowed can never match again, so deriving further is pointless.
            if (p == NotAllowedPattern.INSTANCE) {
                return false;
            }
        }

        boolean hasText = false;
        boolean inText = false;
        for (int i = 0; i < itemCount; ++i) {
            Item item = items[i];

            // Skipping without touching inText keeps text that is separated only by comments or
            // PIs a single text.
            if (item == CommentItem.INSTANCE ||
                item == ProcessingInstructionItem.INSTANCE) {
                continue;
            }

            if (item == TextItem.INSTANCE) {
                if (!inText) {
                    p = p.textDeriv(builder);
                    hasText = true;
                    inText = true;
                }
            } else if (item instanceof ElementField) {
                p = p.elementDeriv((ElementField) item, builder);
                inText = false;
            } else {
                // Any other item kind makes the structure fail to match.
                return false;
            }

            if (p == NotAllowedPattern.INSTANCE) {
                return false;
            }
        }

        return isEnd(p, hasText, builder);
    }

    /**
     * Finds the structure of an element given its attributes and its child
     * nodes. Returns false if they do not match the pattern; the structure
     * is then empty.
     *
     * @param ambiguities the ambiguity table of the element type (maps an
     *   ambiguous field to what allows to tell it apart); null if no field
     *   is ambiguous
     * @param ignoreSpace if true, whitespace-only text nodes are not
     *   text which needs to be allowed by the pattern
     */
    public static boolean match(Pattern pattern, IdentityHashMap ambiguities,
                                Attribute[] attributes, int attributeCount,
                                Node[] content, int contentCount,
                                boolean ignoreSpace, Structure structure,
                                Builder builder)
    {
        // Attributes come first, so a position below attributeCount is always an attribute.
        Object[] nodes = new Object[attributeCount + contentCount];
        System.arraycopy(attributes, 0, nodes, 0, attributeCount);
        System.arraycopy(content, 0, nodes, attributeCount, contentCount);

        return match(pattern, ambiguities, nodes, attributeCount, ignoreSpace,
                     structure, builder);
    }

    /**
     * Same as {@link #match(Pattern, IdentityHashMap, Attribute[], int,
     * Node[], int, boolean, Structure, Builder)} for the attributes and
     * child nodes of <tt>element</tt>.
     */
    public static boolean match(Pattern pattern, IdentityHashMap ambiguities,
                                Element element, boolean ignoreSpace, 
                                Structure structure, Builder builder)
    {
        ArrayList<Object> list = new ArrayList<Object>();

        int attributeCount = 0;
        // Copies: the iterator otherwise returns the same Attribute each time.
        for (Iterator<Attribute> iter = element.getAttributes(true); 
             iter.hasNext(); ) {
            list.add(iter.next());
            ++attributeCount;
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            list.add(child);
        }

        return match(pattern, ambiguities, list.toArray(), attributeCount,
                     ignoreSpace, structure, builder);
    }

    // -----------------------------------------------------------------------

    /**
     * Kinds of node positions.
     */
    private static final int ATTRIBUTE = 0;
    /**
     * ELEMENT and TEXT are also case labels for Node.getType() in match, so changing their values
     * changes which nodes are classed as elements or text.
     */
    private static final int ELEMENT = 1;
    private static final int TEXT = 2;
    private static final int SPACE = 3; // ignored whitespace-only text
    private static final int SKIPPED = 4; // comment, PI, text following text

    private static boolean match(Pattern pattern, IdentityHashMap ambiguities,
                                 Object[] nodes, int attributeCount,
                                 boolean ignoreSpace, Structure structure,
                                 Builder builder)
    {
        // Cleared first and only filled after the search succeeds, so a false result leaves it
        // empty.
        structure.clear();

        int n = nodes.length;
        int[] kinds = new int[n];
        boolean hasText = false;
        boolean inText = false;

        for (int i = 0; i < n; ++i) {
            if (i < attributeCount) {
                kinds[i] = ATTRIBUTE;
                continue;
            }

            Node node = (Node) nodes[i];
            switch (node.getType()) {
            case ELEMENT:
                kinds[i] = ELEMENT;
                inText = false;
                break;
            case TEXT:
                if (inText) {
                    kinds[i] = SKIPPED;
                } else if (ignoreSpace && ((Text) node).isXMLSpace()) {
                    // SPACE sets neither hasText nor inText. A following non-space text is still
                    // derived, and an element with only ignored space counts as having no text.
                    kinds[i] = SPACE;
                } else {
                    kinds[i] = TEXT;
                    hasText = true;
                    inText = true;
                }
                break;
            default:
                // Comments and PIs leave inText unchanged, so text around them stays one run.
                kinds[i] = SKIPPED;
                break;
            }
        }

        // Depth-first search of the fields matching each position:
        // patterns[i] is the pattern before position i, candidates[i] the
        // fields which may match node i and derivs[i] the corresponding
        // derivatives, next[i] the index of the next candidate to be tried.

        Pattern[] patterns = new Pattern[n + 1];
        FieldBase[][] candidates = new FieldBase[n][];
        Pattern[][] derivs = new Pattern[n][];
        int[] next = new int[n];
        // chosen[i] is the field picked at position i. It stays null for text and skipped
        // positions.
        FieldBase[] chosen = new FieldBase[n];
        // Positions and patterns known not to lead to a match.
        HashSet<DeadEnd> deadEnds = new HashSet<DeadEnd>();
        // Single-slot output, reused for every call that reports the matched field.
        FieldBase[] out = new FieldBase[1];

        patterns[0] = pattern;
        int i = 0;

        search:
        while (true) {
            // All positions are consumed. On failure the code falls through to backtracking, and
            // the last position tries its next candidate.
            if (i == n) {
                if (isEnd(patterns[n], hasText, builder)) {
                    break search;
                }
            } else {
                // derivs[i] is null when position i has not been expanded for patterns[i]. A known
                // dead end leaves it null, which sends the search straight back.
                if (derivs[i] == null) {
                    Pattern p = patterns[i];
                    if (!deadEnds.contains(new DeadEnd(i, p))) {
                        findCandidates(p, nodes[i], kinds[i], ambiguities,
                                       out, builder, candidates, derivs, i);
                        next[i] = 0;
                    }
                }

                // Candidates are tried in array order, which for ambiguous fields puts
                // node-designated fields first.
                if (derivs[i] != null && next[i] < derivs[i].length) {
                    int k = next[i]++;
                    chosen[i] = candidates[i][k];
                    patterns[i + 1] = derivs[i][k];
                    ++i;
                    continue search;
                }

                // No candidate left at this position.
                if (derivs[i] != null) {
                    // Recorded so that reaching position i again with the same pattern through
                    // another path fails at once. Clearing makes the next visit recompute.
                    deadEnds.add(new DeadEnd(i, patterns[i]));
                    derivs[i] = null;
                    candidates[i] = null;
                }
            }

            // Backtrack.
            --i;
            // Below position 0, every combination of candidates has failed.
            if (i < 0) {
                return false;
            }
        }

        // chosen now holds the successful path. The structure gets one entry per node, in order.
        for (int j = 0; j < n; ++j) {
            switch (kinds[j]) {
            case ATTRIBUTE:
                structure.addAttributeField(((Attribute) nodes[j]).name,
                                            chosen[j]);
                break;
            case ELEMENT:
                structure.addChildNodeItem(chosen[j]);
                break;
            case TEXT:
            case SPACE:
                structure.addTextItem();
                break;
            // A skipped node is classed again by its type, so a text continuing a run still gets
            // its own text item.
            default:
                switch (((Node) nodes[j]).getType()) {
                case TEXT:
                    structure.addTextItem();
                    break;
                case COMMENT:
                    structure.addCommentItem();
                    break;
                default:
                    structure.addProcessingInstructionItem();
                    break;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Fills candidates[i] and derivs[i] with the fields of pattern
     * <tt>p</tt> which may match <tt>node</tt> and the derivatives of
     * <tt>p</tt> by these fields (only those which are not notAllowed).
     * Positions which are not fields get a null candidate.
     */
    private static void findCandidates(Pattern p, Object node, int kind,
                                       IdentityHashMap ambiguities,
                                       FieldBase[] out, Builder builder,
                                       FieldBase[][] candidates,
                                       Pattern[][] derivs, int i)
    {
        Pattern deriv;

        switch (kind) {
        case TEXT:
            deriv = p.textDeriv(builder);
            break;
        case SPACE:
            deriv = p.textDeriv(true, builder);
            break;
        case SKIPPED:
            // Skipped nodes leave the pattern as it is.
            deriv = p;
            break;
        default:
            if (ambiguities == null) {
                // At most one field may match a given name.
                out[0] = null;
                if (kind == ATTRIBUTE) {
                    deriv = p.attributeDeriv((Attribute) node, null, out, 
                                             builder);
                } else {
                    deriv = p.elementDeriv((Element) node, null, out, 
                                           builder);
                }

                if (deriv == NotAllowedPattern.INSTANCE || out[0] == null) {
                    candidates[i] = new FieldBase[0];
                    derivs[i] = new Pattern[0];
                } else {
                    candidates[i] = new FieldBase[] { out[0] };
                    derivs[i] = new Pattern[] { deriv };
                }
            } else {
                findAmbiguousCandidates(p, node, kind, ambiguities, out,
                                        builder, candidates, derivs, i);
            }
            return;
        }

        // A non-field position has one null candidate, or none when the derivative is notAllowed,
        // which forces backtracking.
        candidates[i] = new FieldBase[] { null };
        if (deriv == NotAllowedPattern.INSTANCE) {
            derivs[i] = new Pattern[0];
        } else {
            derivs[i] = new Pattern[] { deriv };
        }
    }

    private static void findAmbiguousCandidates(Pattern p, Object node,
                                                int kind,
                                                IdentityHashMap ambiguities,
                                                FieldBase[] out,
                                                Builder builder,
                                                FieldBase[][] candidates,
                                                Pattern[][] derivs, int i)
    {
        ArrayList<FieldBase> fields = new ArrayList<FieldBase>();
        // Only fields still reachable from the current pattern p are considered.
        collectFields(p, kind == ATTRIBUTE, fields, new IdentityHashMap());

        // The fields designated by the node come first.
        ArrayList<FieldBase> first = new ArrayList<FieldBase>();
        ArrayList<FieldBase> others = new ArrayList<FieldBase>();

        for (FieldBase field : fields) {
            if (kind == ATTRIBUTE) {
                Attribute attribute = (Attribute) node;
                if (!field.nameClass.containsName(attribute.name)) {
                    continue;
                }
                // Deriving the field by the node itself checks the field against that node. Fields
                // that reject the node are not dropped but tried after the others.
                if (field.attributeDeriv(attribute, ambiguities, out, builder)
                    != NotAllowedPattern.INSTANCE) {
                    first.add(field);
                } else {
                    others.add(field);
                }
            } else {
                Element element = (Element) node;
                if (!field.nameClass.containsName(element.getName())) {
                    continue;
                }
                if (field.elementDeriv(element, ambiguities, out, builder)
                    != NotAllowedPattern.INSTANCE) {
                    first.add(field);
                } else {
                    others.add(field);
                }
            }
        }
        first.addAll(others);

        ArrayList<FieldBase> found = new ArrayList<FieldBase>();
        ArrayList<Pattern> foundDerivs = new ArrayList<Pattern>();
        for (FieldBase field : first) {
            Pattern deriv;
            if (kind == ATTRIBUTE) {
                // Here p is derived by the field, not by the node, so the node's value or content
                // is not checked at this step.
                deriv = p.attributeDeriv((AttributeField) field, builder);
            } else {
                deriv = p.elementDeriv((ElementField) field, builder);
            }

            if (deriv != NotAllowedPattern.INSTANCE) {
                found.add(field);
                foundDerivs.add(deriv);
            }
        }

        candidates[i] = found.toArray(new FieldBase[found.size()]);
        derivs[i] = foundDerivs.toArray(new Pattern[foundDerivs.size()]);
    }

    /**
     * Adds to <tt>fields</tt> the attribute fields (or the element fields)
     * found in <tt>p</tt>, without entering the content of the fields.
     */
    private static void collectFields(Pattern p, boolean attributes,
                                      ArrayList<FieldBase> fields, 
                                      IdentityHashMap visited)
    {
        // IdentityHashMap.put returns the earlier value, so a shared or cyclic subpattern is
        // visited once.
        if (visited.put(p, p) != null) {
            return;
        }

        if (p instanceof BinaryPattern) {
            collectFields(((BinaryPattern) p).pattern1, attributes, fields,
                          visited);
            collectFields(((BinaryPattern) p).pattern2, attributes, fields,
                          visited);
        } else if (p instanceof OneOrMorePattern) {
            collectFields(((OneOrMorePattern) p).pattern, attributes, fields,
                          visited);
        } else if (p instanceof AttributeField) {
            // Field contents are not entered, so fields nested inside an element's content are
            // never collected.
            if (attributes) {
                fields.add((FieldBase) p);
            }
        } else if (p instanceof ElementField) {
            if (!attributes) {
                fields.add((FieldBase) p);
            }
        }
    }

    /**
     * Returns true if <tt>p</tt>, what remains of the pattern after the
     * whole element, allows the end of the element. An element without
     * text is taken as containing an empty text.
     */
    private static boolean isEnd(Pattern p, boolean hasText, Builder builder)
    {
        if (p.nullable) {
            return true;
        }
        // An empty text is tried only when no text was seen. For example, <a/>, or <a> </a> with
        // ignored space, can match a data pattern.
        return !hasText && p.textDeriv(builder).nullable;
    }

    /**
     * A position and the pattern before it, from which no match was found.
     */
    private static final class DeadEnd
    {
        private final int position;
        private final Pattern pattern;

        public DeadEnd(int position, Pattern pattern)
        {
            this.position = position;
            this.pattern = pattern;
        }

        public int hashCode()
        {
            // Combines the position with the pattern's identity, matching equals, so an equal but
            // distinct pattern is a different dead end.
            return position ^ System.identityHashCode(pattern);
        }

        public boolean equals(Object other)
        {
            if (!(other instanceof DeadEnd)) {
                return false;
            }
            DeadEnd that = (DeadEnd) other;
            return position == that.position && pattern == that.pattern;
        }
    }
}
