/*
 * Converts between FieldChoice values and their string form: a qualified name, "#text", or
 * "#template(name,title)". parseFieldChoice reads such a string and, when a field list is given,
 * checks it against those fields, using the element templates stored on the context element's
 * document. formatFieldChoice writes the same forms back. findField picks a field by exact name
 * first and by wildcard name class otherwise.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;

import java.util.ArrayList;

public final class FieldUtil 
{
    /**
     * A quick test that is looser than parseFieldChoice: any string starting with "#template("
     * passes without its contents being checked.
     */
    public static boolean specifiesFieldChoice(String s)
    {
        if (s != null) {
            return "#text".equals(s) ||
                s.startsWith("#template(") ||
                Name.fromString(s) != null;
        } else {
            return false;
        }
    }

    /**
     * Parses a string denoting a field.
     * @param s a string like "foo", "#text" or "#template(foo,Bar)".
     * @param fields the list of fields to which s may refer.
     *   May be null if such a list is not available, in which case
     *   s will be parsed (rather than checked) and the field of the
     *   returned choice will be null.
     */
    public static FieldChoice parseFieldChoice(String s, ArrayList<Field> fields,
        boolean acceptTEXT, boolean acceptTemplate, Element context)
    {
        // Null and empty strings give null.
        if (!(s != null && s.length() != 0)) {
            return null;
        }

        FieldChoice fc = null;
        Name qc = null;

        // Any string not starting with '#' is taken as a qualified name; the choice's label is the
        // name's local part.
        if (s.charAt(0) != '#') {
            Name name = Name.fromString(s);
            if (name == null) {
                return null;
            }

            Field field = null;
            if (fields != null) {
                field = findField(fields, name);
                if (field == null) {
                    return null;
                }
            }

            fc = new FieldChoice(name.localPart, field, name);

        } else if ("#text".equals(s)) {
            if (!acceptTEXT) {
                return null;
            }

            // The shared TEXT_CHOICE instance is returned, not a new choice.
            fc = FieldChoice.TEXT_CHOICE;

        } else if (s.startsWith("#template(")) {
            if (!acceptTemplate) {
                return null;
            }

            // context is dereferenced here, so it must be non-null for template strings; a
            // document without templates gives null.
            ElementTemplates etemplates = (ElementTemplates)
                context.getDocument().getProperty(
                    Constants.ELEMENT_TEMPLATES_PROPERTY);
            if (etemplates == null) {
                return null;
            }

            // For "#template(foo,Bar)" the ')' sits at 17 and the text after the 10-character
            // prefix is "foo,Bar"; "#template()" has its ')' at 10 and is rejected.
            int end = s.lastIndexOf(')');
            if (!(end > 10)) {
                return null;
            }
            s = s.substring(10, end);
            
            int comma = s.lastIndexOf(',');
            // Splitting at the last comma rejects a comma in first or last place, which would
            // leave an empty name or title; with "foo,Bar" the comma is at 3, giving "foo" and
            // "Bar".
            if (!(comma > 0 && comma != s.length()-1)) {
                return null;
            }

            String ename = s.substring(0, comma).trim();
            String ename_title = s.substring(comma+1).trim();

            qc = Name.fromString(ename);
            if (qc == null) {
                return null;
            }

            ElementTemplate etemplate = etemplates.get(qc, ename_title);
            if (etemplate == null) {
                return null;
            }

            Field field = null;
            if (fields != null) {
                field = checkTemplate(etemplate, fields, context, etemplates);
                if (field == null) {
                    return null;
                }
            }

            // The label becomes, for example, "foo(Bar)".
            StringBuilder label = new StringBuilder(qc.localPart);
            label.append('(');
            label.append(ename_title);
            label.append(')');

            fc = new FieldChoice(label.toString(), field, etemplate);
        }

        return fc;
    }

    public static Field checkTemplate(ElementTemplate etemplate,
        ArrayList<Field> fields, Element context, ElementTemplates etemplates)
    {
        // Copies the list into an array because FieldChoice.checkTemplate takes an array.
        Field[] fields_array = new Field[fields.size()];
        fields.toArray(fields_array);

        return FieldChoice.checkTemplate(etemplate, fields_array, 
            context, etemplates);
    }

    public static String formatFieldChoice(FieldChoice fieldChoice)
    {
        // A template is checked first, then the text flag; anything else must carry a non-null
        // name.
        if (fieldChoice.template != null) {
            StringBuilder result = new StringBuilder();
            result.append("#template(");
            result.append(
                fieldChoice.template.getElementName().toString());
            result.append(',');
            result.append(fieldChoice.template.getTitle());
            result.append(')');

            return result.toString();
        } else if (fieldChoice.text) {
            return "#text";
        } else {
            return fieldChoice.name.toString();
        }
    }

    /**
     * Returns the field having exactly the specified name, otherwise
     * the first wildcard field matching this name, otherwise null.
     */
    public static Field findField(ArrayList<Field> fields, Name name)
    {
        Field field = null;
        boolean mayBeWildcard = false;
        int n = fields.size();

        // A field with a null name marks the list as having possible wildcards; named fields match
        // only the same Name instance, since names are compared by reference.
        for (int i=0; i<n; ++i) {
            Field f = fields.get(i);
            Name fieldName = f.getFieldName();

            if (fieldName != null) {
                // Prefer a non-wildcard field.
                if (fieldName == name) {
                    field = f;
                    break;
                }
            } else {
                mayBeWildcard = true;
            }
        }

        // The wildcard pass runs only if no exact match was found and some field had no name.
        if (field == null && mayBeWildcard) {
            for (int i=0; i<n; ++i) {
                Field f = fields.get(i);
                NameClass nameClass = f.getFieldNameClass();

                if (nameClass != null && nameClass.containsName(name)) {
                    field = f;
                    break;
                }
            }
        }

        return field;
    }

    /**
     * @return the matching field or null.
     *   See checkTemplate() also.
     */
    public static Field findField(ArrayList<Field> fields,
        ElementTemplate etemplate, Element context)
    {
        // A document without a templates property gives null.
        ElementTemplates etemplates = (ElementTemplates)
            context.getDocument().getProperty(
                Constants.ELEMENT_TEMPLATES_PROPERTY);
        if (etemplates == null) {
            return null;
        }

        Field[] fields_array = new Field[fields.size()];
        fields.toArray(fields_array);

        return FieldChoice.findField(fields_array, etemplate, context, 
            etemplates);
    }
}
