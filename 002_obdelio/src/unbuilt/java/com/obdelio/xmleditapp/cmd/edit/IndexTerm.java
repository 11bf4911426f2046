/*
 * IndexTerm models one index entry as public, mutable fields: up to three nested term levels, each
 * with an optional sort key, plus a "see" chain, two "see also" chains and an optional range name.
 * check validates how these fields combine and reports the first bad field. When validation
 * passes, check also moves the second see-also chain into the empty first one, so calling it can
 * change the object. toString builds the key that compareTo sorts by, and toHTML renders the entry
 * as an HTML label whose fixed labels come from Msg.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;

public final class IndexTerm implements Comparable<IndexTerm> {
    /**
     * Term levels nest: toString and toHTML stop at the first null level, so term3 is shown only
     * when term1 and term2 are both set.
     */
    public String term1, term2, term3;
    /**
     * Sort keys belong to the term of the same level; check rejects a sort key whose term is null,
     * and only toHTML displays them.
     */
    public String sortAs1, sortAs2, sortAs3;
    public String see1, see2, see3;
    /**
     * The A and B see-also chains have the same shape; check moves B into A when A is empty, so a
     * passing entry never has B without A.
     */
    public String seeAlsoA1, seeAlsoA2, seeAlsoA3;
    public String seeAlsoB1, seeAlsoB2, seeAlsoB3;
    /**
     * For a start-of-range entry this names the range being opened; when isEndOfRange is set, it
     * is the only field check lets carry data.
     */
    public String rangeName;
    public boolean isEndOfRange;

    public IndexTerm() {
    }

    /**
     * @return the field where the error was detected if validation failed, null otherwise.
     */
    public String check(boolean checkRangeName, boolean checkRangeNameIsID,
                        String[] messages) {
        // Range-name checks run before any term check, so a missing or invalid range name is
        // reported first. When messages is not null, only messages[0] is written, so it needs a
        // length of at least one.
        if (checkRangeName) {
            if (rangeName == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "rangeName";
            }

            if (checkRangeNameIsID) {
                if (!XMLText.isName(rangeName)) {
                    if (messages != null) {
                        messages[0] = Msg.msg("IT.notAnID", rangeName);
                    }
                    return "rangeName";
                }
            }
        }

        // An end-of-range entry must hold no term, sort, see or see-also text; any of these fails
        // check, and the failure is always reported against term1.
        if (isEndOfRange) {
            if (term1 != null || term2 != null || term3 != null
                    || sortAs1 != null || sortAs2 != null || sortAs3 != null
                    || seeAlsoA1 != null || seeAlsoA2 != null || seeAlsoA3 != null
                    || seeAlsoB1 != null || seeAlsoB2 != null || seeAlsoB3 != null
                    || see1 != null || see2 != null || see3 != null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.inconsistentEndOfRange");
                }
                return "term1";
            }
        } else {
            // Outside end-of-range entries, term1 is mandatory, so every later test can take term1
            // as set.
            if (term1 == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "term1";
            }

            if (term2 != null && term1 == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "term1";
            }

            // Example: term1="a", term2=null, term3="c" fails here and returns "term2", the first
            // missing level.
            if (term3 != null && (term1 == null || term2 == null)) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return (term1 == null ? "term1" : "term2");
            }

            if (sortAs1 != null && term1 == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "term1";
            }

            if (sortAs2 != null && term2 == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "term2";
            }

            if (sortAs3 != null && term3 == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "term3";
            }

            // Each see-also or see chain must be filled from its first slot down; for example,
            // seeAlsoA3 set with seeAlsoA2 null returns "seeAlsoA2".
            if (seeAlsoA2 != null && seeAlsoA1 == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "seeAlsoA1";
            }

            if (seeAlsoA3 != null && (seeAlsoA1 == null || seeAlsoA2 == null)) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return (seeAlsoA1 == null ? "seeAlsoA1" : "seeAlsoA2");
            }

            if (seeAlsoB2 != null && seeAlsoB1 == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "seeAlsoB1";
            }

            if (seeAlsoB3 != null && (seeAlsoB1 == null || seeAlsoB2 == null)) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return (seeAlsoB1 == null ? "seeAlsoB1" : "seeAlsoB2");
            }

            if (see2 != null && see1 == null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return "see1";
            }

            if (see3 != null && (see1 == null || see2 == null)) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.missingInfo");
                }
                return (see1 == null ? "see1" : "see2");
            }

            // A see reference excludes see-also references in either chain and, in the next test,
            // a start-of-range name.
            if (see1 != null
                    && (seeAlsoA1 != null || seeAlsoB1 != null)) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.bothSeeAndSeeAlso");
                }
                return "see1";
            }

            if (see1 != null && rangeName != null) {
                if (messages != null) {
                    messages[0] = Msg.msg("IT.bothSeeAndStartOfRange");
                }
                return "see1";
            }

            // Move the second see-also group into the first one when the
            // first one is empty.

            if (seeAlsoA1 == null && seeAlsoB1 != null) {
                // This move happens only after every failure test has passed, so a failing check
                // leaves the fields unchanged. It can still make two entries unequal before the
                // call and equal after it.
                seeAlsoA1 = seeAlsoB1;
                seeAlsoA2 = seeAlsoB2;
                seeAlsoA3 = seeAlsoB3;

                seeAlsoB1 = null;
                seeAlsoB2 = null;
                seeAlsoB3 = null;
            }
        }

        return null;
    }

    /**
     * Two entries are equal only when every field, including isEndOfRange and rangeName, matches
     * through ObjectUtil.equals.
     */
    public boolean equals(Object object) {
        if (object == null || !(object instanceof IndexTerm)) {
            return false;
        }

        IndexTerm other = (IndexTerm) object;
        return isEndOfRange == other.isEndOfRange
                && ObjectUtil.equals(term1, other.term1)
                && ObjectUtil.equals(term2, other.term2)
                && ObjectUtil.equals(term3, other.term3)
                && ObjectUtil.equals(sortAs1, other.sortAs1)
                && ObjectUtil.equals(sortAs2, other.sortAs2)
                && ObjectUtil.equals(sortAs3, other.sortAs3)
                && ObjectUtil.equals(see1, other.see1)
                && ObjectUtil.equals(see2, other.see2)
                && ObjectUtil.equals(see3, other.see3)
                && ObjectUtil.equals(seeAlsoA1, other.seeAlsoA1)
                && ObjectUtil.equals(seeAlsoA2, other.seeAlsoA2)
                && ObjectUtil.equals(seeAlsoA3, other.seeAlsoA3)
                && ObjectUtil.equals(seeAlsoB1, other.seeAlsoB1)
                && ObjectUtil.equals(seeAlsoB2, other.seeAlsoB2)
                && ObjectUtil.equals(seeAlsoB3, other.seeAlsoB3)
                && ObjectUtil.equals(rangeName, other.rangeName);
    }

    /**
     * Order comes only from the toString text. Entries that differ only in sort keys, see or
     * see-also fields, or in the range name of a start-of-range entry, therefore compare as 0 even
     * though equals returns false.
     */
    public int compareTo(IndexTerm other) {
        return toString().compareTo(other.toString());
    }

    /**
     * Levels are joined with ';' and no spaces. An end-of-range name is appended after '.'. For
     * example, term1="x", term2="y", isEndOfRange with rangeName="r" gives "x;y.r", and an
     * end-of-range entry with no terms gives ".r".
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();

        if (term1 != null) {
            buf.append(term1);

            if (term2 != null) {
                buf.append(';');
                buf.append(term2);

                if (term3 != null) {
                    buf.append(';');
                    buf.append(term3);
                }
            }
        }

        if (isEndOfRange && rangeName != null) {
            buf.append('.');
            buf.append(rangeName);
        }

        return buf.toString();
    }

    /**
     * Every field value and every Msg label passes through XMLText.escapeXML before it is
     * appended, so markup characters in entry text cannot break the generated HTML.
     */
    public String toHTML() {
        StringBuilder buf = new StringBuilder();

        buf.append("<html>");

        if (term1 != null) {
            buf.append("<b><font color=\"black\">");
            XMLText.escapeXML(term1, buf);
            buf.append("</font></b>");

            // A sort key is shown in small brackets right after its term, joined by a non-breaking
            // space.
            if (sortAs1 != null) {
                buf.append("&#160;<small>[");
                XMLText.escapeXML(sortAs1, buf);
                buf.append("]</small>");
            }

            if (term2 != null) {
                buf.append("<b><font color=\"black\">; ");
                XMLText.escapeXML(term2, buf);
                buf.append("</font></b>");

                if (sortAs2 != null) {
                    buf.append("&#160;<small>[");
                    XMLText.escapeXML(sortAs2, buf);
                    buf.append("]</small>");
                }

                if (term3 != null) {
                    buf.append("<b><font color=\"black\">; ");
                    XMLText.escapeXML(term3, buf);
                    buf.append("</font></b>");

                    if (sortAs3 != null) {
                        buf.append("&#160;<small>[");
                        XMLText.escapeXML(sortAs3, buf);
                        buf.append("]</small>");
                    }
                }
            }
        }

        // The see chain, the A chain and a start-of-range name each start a new line, indented by
        // four non-breaking spaces, with an italic localized label.
        if (see1 != null) {
            buf.append("<br>\n&#160;&#160;&#160;&#160;<i>");
            XMLText.escapeXML(Msg.msg("IT.see"), buf);
            buf.append("</i> ");
            XMLText.escapeXML(see1, buf);

            if (see2 != null) {
                buf.append("; ");
                XMLText.escapeXML(see2, buf);

                if (see3 != null) {
                    buf.append("; ");
                    XMLText.escapeXML(see3, buf);
                }
            }
        }

        if (seeAlsoA1 != null) {
            buf.append("<br>\n&#160;&#160;&#160;&#160;<i>");
            XMLText.escapeXML(Msg.msg("IT.seeAlso"), buf);
            buf.append("</i> ");
            XMLText.escapeXML(seeAlsoA1, buf);

            if (seeAlsoA2 != null) {
                buf.append("; ");
                XMLText.escapeXML(seeAlsoA2, buf);

                if (seeAlsoA3 != null) {
                    buf.append("; ");
                    XMLText.escapeXML(seeAlsoA3, buf);
                }
            }
        }

        // The B chain gets no label and twice the indentation, so it is set off under the
        // preceding lines.
        if (seeAlsoB1 != null) {
            buf.append("<br>\n"
                    + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;");
            XMLText.escapeXML(seeAlsoB1, buf);

            if (seeAlsoB2 != null) {
                buf.append("; ");
                XMLText.escapeXML(seeAlsoB2, buf);

                if (seeAlsoB3 != null) {
                    buf.append("; ");
                    XMLText.escapeXML(seeAlsoB3, buf);
                }
            }
        }

        // An end-of-range marker continues the current line after a bold period, while a
        // start-of-range marker goes on its own indented line.
        if (rangeName != null) {
            if (isEndOfRange) {
                buf.append("<b><font color=\"black\">.</font></b> "
                        + "<i>");
                XMLText.escapeXML(Msg.msg("IT.endOfRange"), buf);
                buf.append("</i> "
                        + "<b><font color=\"black\">");
                XMLText.escapeXML(rangeName, buf);
                buf.append("</font></b>");
            } else {
                buf.append("<br>\n&#160;&#160;&#160;&#160;<i>");
                XMLText.escapeXML(Msg.msg("IT.startOfRange"), buf);
                buf.append("</i> ");
                XMLText.escapeXML(rangeName, buf);
            }
        }

        return buf.toString();
    }
}
