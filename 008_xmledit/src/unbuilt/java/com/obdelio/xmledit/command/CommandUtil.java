/*
 * Converts between the string form of a field choice used in command parameters and
 * FieldChooser.Info or LabeledItem objects, and holds helpers that commands share.
 * toFieldChooserInfo parses "#text", "#template(name,title)" or a plain element name, and the two
 * from… methods write the same forms back, so a recorded choice can be parsed again. The findField
 * pair pick a Field from candidates by name, then by name class, and for templates also test the
 * template's parent XPath against the context. updateSystemSelection copies a text range to the
 * system selection, and whichNode orders two sibling marks.
 */
package com.obdelio.xmledit.command;

import com.obdelio.guiutil.SystemSelection;
import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;

/**
 * Provides simple static methods dealing with Command's.<br>
 */

/*
|The static method toFieldChooserInfo converts a
|string into a FieldChooser.Info instance whose name, text or template
|field is assigned accordingly.
|The string is either:
|
|  "#text" meaning that info.text is set to true, 
|
|  "#template(<name>,<title>)" where <name> represents the name of the
|  element for which the template <title> is to be used. In this case,
|  a FieldChooser.Info instance whose template field refers to a
|  ElementTemplate instance is returned.
|
|  <name> otherwise, meaning that info.name is set.
*/

public final class CommandUtil
{
    /**
     * Returns null for null or empty input, an unknown '#' form, an unparsable name, or a template
     * that the document's ELEMENT_TEMPLATES property does not hold. The context is read only for
     * templates, where it must be non-null.
     */
    public static FieldChooser.Info
    toFieldChooserInfo(String s, Element context)
    {
        if (s == null || s.length() == 0)
            return null;

        char firstChar = s.charAt(0);
        if (firstChar == '#')
        {
            if ("#text".equals(s))
            {
                FieldChooser.Info fi = new FieldChooser.Info();
                fi.text = true;
                return fi;
            }
            else if (s.startsWith("#template("))
            {
                ElementTemplates templates = (ElementTemplates) 
                    context.getDocument().getProperty("ELEMENT_TEMPLATES");
                if (templates == null)
                    return null;

                // "#template(" is 10 characters long, so a closing parenthesis at index 10 or less
                // leaves nothing between the parentheses; in "#template()" it is at 10.
                final int RPAREN = s.lastIndexOf(')');
                if (RPAREN <= 10)
                    return null;
                
                s = s.substring(10, RPAREN); // keep substring <name>,<title>

                // The last comma splits the name from the title, so a comma may appear in the name
                // but not in the title. coma > 0 requires a non-empty name and the second test a
                // non-empty title; otherwise the method falls through to null. "#template(para,
                // Short note)" yields the name "para" and the title "Short note" after trimming.
                int coma = s.lastIndexOf(',');
                if (coma > 0 && coma != s.length() - 1)
                {
                    String eName = s.substring(0, coma).trim();
                    String title = s.substring(coma + 1).trim();

                    Name templateName = Name.fromString(eName);
                    if (templateName == null)
                        return null;

                    ElementTemplate t = templates.get(templateName, title);
                    if (t != null)
                    {
                        FieldChooser.Info fi = new FieldChooser.Info();
                        fi.template = t;
                        return fi;
                    }
                }
            }
        }
        else
        {
            Name name = Name.fromString(s);
            if (name != null)
            {
                FieldChooser.Info fi = new FieldChooser.Info();
                fi.name = name;
                return fi;
            }
        }
        
        return null;
    }

    /**
     * See toFieldChooserInfo.
     */
    public static String 
    fromFieldChooserInfo(FieldChooser.Info fi)
    {
        if (fi.template != null)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("#template(");
            buf.append(fi.template.getTemplateName().toString());
            buf.append(',');
            buf.append(fi.template.getTitle());
            buf.append(')');
            return buf.toString();
        }
        else if (fi.text)
            return "#text";
        else
            return fi.name.toString();
    }

    /**
     * See toFieldChooserInfo.
     */
    public static String 
    fromFieldChooserItem(FieldChooser.LabeledItem item)
    {
        if (item.template != null)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("#template(");
            buf.append(item.template.getTemplateName().toString());
            buf.append(',');
            buf.append(item.template.getTitle());
            buf.append(')');
            return buf.toString();
        }
        else
            return item.field.getFieldName().toString();
    }

    /**
     * The first pass takes the first candidate whose own name is the same Name object, compared
     * with ==. Only if none matches and some candidate has no fixed name does a second pass take
     * the first candidate whose NameClass contains the name. Returns null when neither pass
     * matches or candidates is empty.
     */
    public static Field findField(Name name, ArrayList candidates)
    {
        Field field = null;
        boolean unnamedFound = false;

        final int len = candidates.size();
        for (int i = 0; i < len; i++)
        {
            Field f = (Field) candidates.get(i);
            Name fldName = f.getFieldName();
            if (fldName != null)
            {
                if (fldName == name)
                {
                    field = f;
                    break;
                }
            }
            else
                unnamedFound = true;
        }

        if (field == null && unnamedFound == true)
        {
            for (int i = 0; i < len; i++)
            {
                Field f = (Field) candidates.get(i);
                NameClass nc = f.getFieldNameClass();
                if (nc != null && nc.containsName(name))
                {
                    field = f;
                    break;
                }
            }
        }

        return field;
    }

    /**
     * A template without a parent XPath is accepted in any context; otherwise the context element
     * must match it.
     */
    public static Field findField(ElementTemplate template,
        ArrayList candidates, Element context)
    {
        Field field = findField(template.getTemplateName(), candidates);
        if (field == null)
            return null;

        XPath parentXPath = template.getParentXPath();
        if (parentXPath != null && parentXPath.match(context) == false)
            return null;
        
        return field;
    }
    
    /**
     * Puts the characters between first and last on the system selection of the view's panel. It
     * puts an empty string when either location is null or removed, or when both denote the same
     * position.
     */
    public static void updateSystemSelection(DocumentView view, 
        TextLocation first, TextLocation last)
    {
        String s = null;
        if (first != null && last != null &&
            !first.isRemoved() && !last.isRemoved())
        {
            TextNode firstText = first.getTextNode();
            int firstOffset = first.getOffset();
            TextNode lastText = last.getTextNode();
            int lastOffset = last.getOffset();
            if (firstText != lastText || firstOffset != lastOffset)
            {
                TextEditor textEditor = view.getTextEditor();
                s = textEditor.copyChars(firstText, firstOffset,
                    lastText, lastOffset);
            }
            else
                s = "";
        }
        else
            s = "";

        if (s != null)
            SystemSelection.put(view.getPanel(), s);
    }

    /**
     * Returns the earlier of the two marked sibling nodes when first is true and the later one
     * otherwise. With no mark2, or the same node twice, mark's node is returned.
     */
    public static final Node whichNode(boolean first, 
        NodeMark mark, NodeMark mark2)
    {
        Node node = mark.getNode();

        if (mark2 == null)
            return node;
        
        Node node2 = mark2.getNode();
        if (node2 == node)
            return node;
        
        // Walking backward from node and meeting node2 means node2 precedes it. If node2 is never
        // met, including when the two are not siblings, node is returned.
        if (first)
        {
            Node n = node.getPreviousSibling();
            while (n != null)
            {
                if (n == node2)
                    return node2;
                n = n.getPreviousSibling();
            }
            return node;
        }
        else
        {
            // Walking forward from node2 and meeting node means node is the later one; otherwise
            // node2 is returned, also for non-siblings.
            Node n = node2.getNextSibling();
            while (n != null)
            {
                if (n == node)
                    return node;
                n = n.getNextSibling();
            }
            return node2;
        }
    }
}
