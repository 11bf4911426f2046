/*
 * Turns an element into a short label by testing it against an ordered list of rules and filling
 * the first matching rule's format string with values taken from the element and one of its
 * attributes. The rule set is stored on a Document as a property, so get and set let code that
 * holds only the document reach it. getTag tries each ElementTag in array order, fills the shared
 * varValues array and passes it with varNames to StringUtil.substituteVars; null results when no
 * rule matches.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;

public final class NodePathTags {
    /**
     * Key under which a rule set is stored on a Document; set with null removes it, after which
     * get returns null.
     */
    public static final Name NODE_PATH_TAGS_PROPERTY = 
        Name.get(Constants.PROPERTY_NAMESPACE, "nodePathTags");

    public static NodePathTags get(Document doc) {
        return (NodePathTags)doc.getProperty(NODE_PATH_TAGS_PROPERTY);
    }

    public static void set(Document doc, NodePathTags nodePathTags) {
        if(nodePathTags == null) {
            doc.removeProperty(NODE_PATH_TAGS_PROPERTY);
        } else {
            doc.putProperty(NODE_PATH_TAGS_PROPERTY, nodePathTags);
        }
    }

    /**
     * fromString and toString use the same four spellings, so text written by toString reads back
     * to the same constant; any other string gives null from fromString.
     */
    public enum StringOp {
        EQUALS,
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH;

        public static StringOp fromString(String string) {
            if("equals".equals(string)) {
                return EQUALS;
            } else if("contains".equals(string)) {
                return CONTAINS;
            } else if("starts-with".equals(string)) {
                return STARTS_WITH;
            } else if("ends-with".equals(string)) {
                return ENDS_WITH;
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            switch(this) {
            case EQUALS:
                return "equals";

            case CONTAINS:
                return "contains";

            case STARTS_WITH:
                return "starts-with";

            case ENDS_WITH:
                return "ends-with";

            default:
                return "???";
            }
        }
    }

    /**
     * One rule: a null name matches any element name, a null parent skips the parent test, and a
     * null attributeName requires no attribute.
     */
    public static final class ElementTag {
        public final Name name;
        public final XPath parent;

        public final Name attributeName;
        public final StringOp op;
        public final String attributeValue;

        public final String format;

        public ElementTag(Name name, XPath parent, 
                          Name attributeName, StringOp op, 
                          String attributeValue, String format) {
            this.name = name;
            this.parent = parent; // May be null.

            this.attributeName = attributeName; // May be null.
            // A missing op means exact comparison, so callers may pass null.
            this.op = (op != null) ? op : StringOp.EQUALS;
            this.attributeValue = attributeValue; // May be null.
            
            // A rule must produce some text; an empty format fails here when assertions are
            // enabled.
            assert format.length() > 0;
            this.format = format;
        }
    }
    
    public final ElementTag[] elementTags;

    public NodePathTags(ElementTag[] elementTags) {
        this.elementTags = elementTags;
        // One slot per entry of varNames, in the same order, because substituteVars pairs them by
        // index.
        this.varValues = new String[varNames.length];
    }

    private static final char[] varNames = {
        'E', // Full element name
        'e', // Local element name
        'A', // Full attribute name
        'a', // Local attribute name
        'V', // Full attribute value
        'v'  // Part of attribute value
    };

    /**
     * Scratch storage rewritten on each match; the next getTag call on the same instance
     * overwrites it.
     */
    private String[] varValues;

    public String getTag(Element element) {
        Name elementName = element.getName();
        Tree parent = element.getParent();

        // An element without a parent gets no tag, since the parent is needed for the XPath test.
        if(parent == null) {
            return null;
        }

        // The first matching rule wins, so earlier rules take priority over later ones.
        for(ElementTag elementTag : elementTags) {
            // Names are compared by reference, not with equals.
            if((elementTag.name == null || elementName == elementTag.name) &&
               (elementTag.parent == null || elementTag.parent.match(parent))) {

                String attributeValue = null;

                if(elementTag.attributeName != null) {
                    attributeValue = element.getAttribute(elementTag.attributeName);
                    // An element lacking the rule's attribute falls through to the next rule; with
                    // no expected value, the attribute's presence alone is enough.
                    if(attributeValue == null) {
                        continue;
                    }

                    if(elementTag.attributeValue != null) {
                        switch(elementTag.op) {
                        case CONTAINS:
                            if(attributeValue.indexOf(elementTag.attributeValue) < 0) {
                                continue;
                            }
                            break;

                        case STARTS_WITH:
                            if(!attributeValue.startsWith(elementTag.attributeValue)) {
                                continue;
                            }
                            break;

                        case ENDS_WITH:
                            if(!attributeValue.endsWith(elementTag.attributeValue)) {
                                continue;
                            }
                            break;

                        // EQUALS ends up here.
                        default:
                            if(!attributeValue.equals(elementTag.attributeValue)) {
                                continue;
                            }
                            break;
                        }
                    }
                }

                // Compute variable values.
                String formattedElementName = elementName.format(
                    false, element);
                // Without a rule attribute, A, a, V and v all become empty strings.
                String formattedAttributeName = "";
                String localAttributeName = "";
                if(elementTag.attributeName != null) {
                    formattedAttributeName = elementTag.attributeName.
                        format(true, element);
                    localAttributeName = elementTag.attributeName.localPart;
                }
                String formattedAttributeValue;
                // V is the value with white space collapsed, so v below is split on single spaces.
                if(attributeValue == null) {
                    formattedAttributeValue = "";
                } else {
                    formattedAttributeValue = XMLText.
                        collapseWhiteSpace(attributeValue);
                }

                varValues[0] = formattedElementName; // E
                varValues[1] = elementName.localPart; // e
                varValues[2] = formattedAttributeName; // A
                varValues[3] = localAttributeName; // a
                varValues[4] = formattedAttributeValue; // V
                // v becomes one space-separated word of V, chosen by op, when V has more than one
                // word; otherwise all of V.
                varValues[5] = null; // v

                int whiteSpace = formattedAttributeValue.indexOf(' ');
                if(whiteSpace > 0) {
                    switch(elementTag.op) {
                    case CONTAINS:
                        int afterWhiteSpace;
                        if(elementTag.attributeValue != null) {
                            // Extract the space-separated word containing the
                            // searched value.

                            int ix = formattedAttributeValue.indexOf(
                                elementTag.attributeValue);
                            // For V "foo barbaz qux" and value "baz": ix is 7, the previous space
                            // is at 3 so the word starts at 4, and the next space is at 10, giving
                            // "barbaz".
                            int tmp = formattedAttributeValue.lastIndexOf(' ', ix-1);
                            if(tmp < 0) {
                                afterWhiteSpace = 0;
                            } else {
                                afterWhiteSpace = tmp + 1;
                            }

                            // No space after the match means the word runs to the end of V.
                            tmp = formattedAttributeValue.indexOf(' ', ix+1);
                            if(tmp < 0) {
                                tmp = formattedAttributeValue.length();
                            }
                            whiteSpace = tmp;
                        } else {
                            // whiteSpace is OK.
                            afterWhiteSpace = 0;
                        }

                        varValues[5] = formattedAttributeValue.substring(
                            afterWhiteSpace, whiteSpace);
                        break;

                    // Keeps the last word: for "a b c" the last space is at 3, giving "c".
                    case ENDS_WITH:
                        whiteSpace = formattedAttributeValue.lastIndexOf(' ');
                        varValues[5] = formattedAttributeValue.substring(whiteSpace+1);
                        break;

                    // EQUALS and STARTS_WITH keep the first word: for "a b c" the first space is
                    // at 1, giving "a".
                    default:
                        // whiteSpace is OK.
                        varValues[5] = formattedAttributeValue.substring(0, whiteSpace);
                        break;
                    }
                }
                // Reached when V has no space past index 0, including the empty V of a rule
                // without an attribute.
                if(varValues[5] == null) {
                    varValues[5] = formattedAttributeValue; // v
                }

                String format = elementTag.format;
                // The letters of varNames in the format are replaced with the values at the same
                // index.
                return StringUtil.substituteVars(
                    format, varNames, varValues);
            }
        }

        return null;
    }
}
