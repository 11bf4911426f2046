/*
 * Shared base for unique, key and keyref. It parses the selector and field XPath children of the
 * constraint element, checks each against a restricted path form, and offers a comparison of two
 * constraints' paths. Subclasses turn the result into a validator IdentityConstraint through
 * toIdentityConstraint.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.sxpath.Path;
import com.obdelio.xml.sxpath.Step;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.IdentityConstraint;

abstract class IdentityConstraintInfo extends Info {

    // 1 <selector>
    public XPath selector = null;

    // 1..n <field>'s
    public XPath[] fields = null;

    protected IdentityConstraintInfo(Info parent) {
        super(parent);
    }

    /**
     * Appends the field after the existing ones, keeping document order. Each call allocates a new
     * array one slot longer.
     */
    public void add(XPath field) {
        if (fields == null) {
            fields = new XPath[1];
            fields[0] = field;
        } else {
            XPath[] temp = new XPath[fields.length + 1];
            System.arraycopy(fields, 0, temp, 0, fields.length);
            temp[fields.length] = field;
            fields = temp;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext, SchemaErrors errors, SchemaErrors loadErrors)
    {
        super.init(element, schemaInfo, loadContext, errors, loadErrors);

        // NCName + targetNamespace, or null.
        name = getNCNameAttribute(element, _NAME,
                                  schemaInfo.targetNamespace, null);

        Node node = element.getFirstChild();
        while (node != null) {
            // 4: element node.
            if (node.getType() == Node.Type.ELEMENT) {
                Element child = (Element) node;
                Name name = child.getName();

                // A field child with no xpath attribute is skipped without error. One with an
                // invalid path is reported and not added.
                if (name == XSD_FIELD) {
                    String str = child.getAttribute(_XPATH);
                    if (str != null) {
                        XPath xpath = XPath.fromString(str, child);
                        if ( xpath == null || !checkXPath(xpath, false) ) {
                            errors.append(this, "c-fields-xpaths",
                                          "invalidXPath", str);
                        }  else {
                            add(xpath);
                        }
                    }
                } else if (name == XSD_SELECTOR) {
                    String str = child.getAttribute(_XPATH);
                    if (str != null) {
                        // The selector is stored even when its path is then rejected, and a later
                        // selector child replaces an earlier one.
                        selector = XPath.fromString(str, child);
                        if ( selector == null || !checkXPath(selector, true) )
                        {
                            errors.append(this, "c-selector-xpath",
                                          "invalidXPath", str);
                        }
                    }
                }
            }
            
            node = node.getNextSibling();
        }
    }

    private static boolean checkXPath(XPath xpath, boolean selector) {
        Path[] paths = xpath.getPaths();
        for (int i = 0; i < paths.length; ++i) {
            Path path = paths[i];

            if (path.isAbsolute() || (selector && isSelectingAttributes(path)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True if the last step of the path selects attributes.
     */
    private static boolean isSelectingAttributes(Path path) {
        Step[] steps = path.getSteps();
        // A path with no steps does not count as selecting attributes.
        return (steps.length > 0 &&
                steps[steps.length - 1].getAxis() == Step.Axis.ATTRIBUTE);
    }

    /**
     * Two constraints match when their selectors are equal, or both null, and their fields hold
     * the same paths in any order. Example: fields {a, b} and {b, a} match. Membership is checked
     * in one direction only, so {a, a} against {a, b} also matches.
     */
    protected boolean sameXPaths(IdentityConstraintInfo otherInfo) {
        if ( (selector == null && otherInfo.selector != null) ||
              selector != null && !selector.equals(otherInfo.selector) )
        {
            return false;
        }

        if (fields != null && otherInfo.fields != null) {
            if (fields.length != otherInfo.fields.length) {
                return false;
            }

            // Each field must be found in the other fields, in any order.
            for (int i = 0; i < fields.length; ++i) {
                XPath field = fields[i];

                boolean found = false;
                for (int j = 0; j < otherInfo.fields.length; ++j) {
                    if ( field.equals(otherInfo.fields[j]) ) {
                        found = true;
                        break;
                    }
                }

                if ( !found ) {
                    return false;
                }
            }

            return true;

        } else {
            // With at least one array null, they match only when both are null.
            return fields == otherInfo.fields;
        }
    }

    public abstract IdentityConstraint toIdentityConstraint(LoadState
                                                            loadState);
}
