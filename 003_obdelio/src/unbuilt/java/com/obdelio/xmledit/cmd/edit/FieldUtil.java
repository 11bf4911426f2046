package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;

import java.util.ArrayList;

final public class FieldUtil {
    private FieldUtil()
    {
    }

    /**
     * Checks if a given string specifies a field choice.
     *
     * @param s a string
     * @return <code>true</code> if <code>s!=null && (s.equals("#text")
     * || s.startsWith("#template(") || Name.fromString(s) != null)</code>.
     */
    static public boolean specifiesFieldChoice(String s)
    {
        // This is only a syntax check. Any string starting with "#template(" passes here even if
        // parseFieldChoice would reject it later.
        return s != null && 
            ("#text".equals(s) || 
             s.startsWith("#template(") || 
             Name.fromString(s) != null);
    }

    /**
     * Converts a string to a FieldChoice, ensuring that this string
     * matches one the suitable field choices.
     *
     * @param s a string expressing a FieldChoice like 
     * "#text", "#template(td,2x2)" or "record"
     * @param fields an arraylist of {@link Field}s or <code>null</code>
     * @param allowText <code>true</code> if "#text" is accepted
     * @param allowTemplate <code>true</code> if "#template(NAME,TITLE)"
     * is accepted
     * @param element element used to find the element templates of its
     * document; required when s is a template
     * @return the parsed FieldChoice or <code>null</code> if not a 
     *         text choice, not a field name, not a template or 
     *         not matched by any of the suitable fields.
     */
    static public FieldChoice parseFieldChoice(String s, 
                                               ArrayList<Field> fields,
                                               boolean allowText,
                                               boolean allowTemplate,
                                               Element element)
    {
        if (s == null || s.length() == 0) {
            return null;
        }

        FieldChoice choice;

        // A string without a leading '#' is treated as a field name.
        if (s.charAt(0) != '#') {
            // Not #text, not #template().

            Name name = Name.fromString(s);
            if (name == null) {
                // Malformed name.
                return null;
            }

            Field field = null;

            // With no fields, no match is checked, and the resulting choice has a null field.
            if (fields != null) {
                // Make sure that name is matched by an existing field.
                field = findField(fields, name);
                if (field == null) {
                    return null;
                }
            }

            // The label shows only the local part of the name. The full name is kept in the
            // choice.
            choice = new FieldChoice(name.localPart, field, name);

        } else if ("#text".equals(s)) {
            if (!allowText) {
                return null;
            }

            // All "#text" choices share one instance.
            choice = FieldChoice.TEXT_CHOICE;

        } else if (s.startsWith("#template(")) {
            if (!allowTemplate) {
                return null;
            }

            // Syntax: #template(NAME,TITLE)

            ElementTemplates templates = (ElementTemplates)
                element.getDocument().getProperty(
                    Constants.ELEMENT_TEMPLATES_PROPERTY);
            // A document without element templates cannot resolve any "#template(...)", so the
            // string is rejected.
            if (templates == null) {
                return null;
            }

            // "#template(" is 10 characters long, so ')' must come after index 10. Example:
            // "#template(td,2x2)" has ')' at 16, which gives t = "td,2x2".
            final int closeParen = s.lastIndexOf(')');
            if (closeParen <= 10) {
                return null;
            }

            final String t = s.substring(10, closeParen);
            // The split is at the last comma, so a title that contains commas is cut at its final
            // one. A comma at the start (empty name) or at the end (empty title) is rejected.
            final int comma = t.lastIndexOf(',');
            if (comma <= 0 || comma == t.length()-1) {
                return null;
            }

            // Both parts are trimmed, so "#template( td , 2x2 )" gives the name "td" and the title
            // "2x2".
            String nameValue = t.substring(0, comma).trim();
            String title = t.substring(comma+1).trim();

            Name name = Name.fromString(nameValue);
            if (name == null) {
                System.err.println("'" + nameValue + "', not a Name");
                return null;
            }

            // The name and title must both match a template of the document exactly, after
            // trimming.
            ElementTemplate template = templates.get(name, title);
            if (template == null) {
                return null;
            }

            Field field = null;

            if (fields != null) {
                // Make sure that template is matched by an existing field.
                field = checkTemplate(template, fields, element, templates);
                if (field == null) {
                    return null;
                }
            }

            // Example label: the name td with the title 2x2 gives "td(2x2)".
            StringBuilder sb = new StringBuilder(name.localPart);
            sb.append('(');
            sb.append(title);
            sb.append(')');

            choice = new FieldChoice(sb.toString(), field, template);

        } else {
            return null;
        }

        return choice;
    }

    /**
     * Finds the suitable field matched by an element template.
     *
     * @param template a suitable ElementTemplate
     * @param fields an arraylist of {@link Field}s
     * @param element the element for which its field must be chosen or 
     * <code>null</code>
     * @param templates the templates of the document containing 
     * <code>element</code>
     * @return <code>null</code> if the template does not match any suitable field
     */
    static public Field checkTemplate(ElementTemplate template,
                                      ArrayList<Field> fields,
                                      Element element,
                                      ElementTemplates templates)
    {
        // The list is copied to an array because FieldChoice.checkTemplate takes an array.
        Field[] toArray = new Field[fields.size()];
        fields.toArray(toArray);
        return FieldChoice.checkTemplate(template, toArray, element, templates);
    }

    /**
     * Converts a FieldChoice to its "external" form.
     *
     * @param choice a field choice
     * @return a non-<code>null</code> string
     */
    static public String formatFieldChoice(FieldChoice choice)
    {
        // A template comes before text. The output for a template has the same
        // "#template(NAME,TITLE)" form that parseFieldChoice reads.
        if (choice.template != null) {
            StringBuilder sb = new StringBuilder();          
          sb.append("#template(");
          sb.append(choice.template.getElementName().toString());
          sb.append(',');
          sb.append(choice.template.getTitle());
          
          sb.append(')');
          return sb.toString();
        }
        else if (choice.text) {
            return "#text";
        }
        return choice.name.toString();
    }

    /**
     * Finds the field having a given qualified name in an arraylist
     * of {@link Field}s.
     *
     * @param fields an arraylist of {@link com.obdelio.xml.validate.Field}s.
     * @param name the qualified name of the field whose information is needed
     * @return the field having the given qualified name or
     * <code>null</code> if the field has not been found
     */
    static public Field findField(ArrayList<Field> fields, Name name)
    {
        Field field = null;

        // An exact field name always wins over a name-class match, even a name class listed
        // earlier. Name classes are tried only if some field has no fixed name.
        boolean foundNull = false;
        int n = fields.size();

        for (int i = 0; i < n; i++) {
            Field f = fields.get(i);

            Name fieldName = f.getFieldName();
            if (fieldName != null) {
                if (fieldName == name) { // Names compared by identity
                    field = f;
                    break;
                }
            } else {
                // Postpone the search.
                foundNull = true;
            }
        }

        if (field == null && foundNull) {
            // Second pass: the first field whose name class contains the name is returned.
            for (int i = 0; i < n; i++) {
                Field f = fields.get(i);

                NameClass nameClass = 
                    f.getFieldNameClass();
                if (nameClass != null && nameClass.containsName(name)) {
                    field = f;
                    break;
                }
            }
        }

        return field;
    }

    /**
     * Finds the field associated with a given ElementTemplate in an arraylist
     * of {@link Field}s.
     *
     * @param fields an arraylist of {@link com.obdelio.xml.validate.Field}s.
     * @param template an element template
     * @param element  the element for which its field must be chosen
     * @return the first matching field in fields, or <code>null</code> if the
     * field has not been found
     */
    static public Field findField(ArrayList<Field> fields,
                                  ElementTemplate template,
                                  Element element)
    {
        // Without element templates in the document, no template can be matched to a field, so the
        // result is null.
        ElementTemplates templates = (ElementTemplates) 
            element.getDocument().getProperty(
                Constants.ELEMENT_TEMPLATES_PROPERTY);

        if (templates == null) {
            return null;
        }

        Field[] toArray = new Field[fields.size()];
        fields.toArray(toArray);

        return FieldChoice.findField(toArray, template, element, templates);
    }
}
