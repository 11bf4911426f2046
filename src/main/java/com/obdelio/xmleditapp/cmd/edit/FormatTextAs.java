/*
 * Turns plain text from the XML clipboard into XML by filling an element template and returns the
 * serialized result as a string. prepare requires non-empty clipboard text not starting with
 * "<?xml " and finds the template named in the option. It keeps that template in elementTemplate
 * for doExecute, which must follow and clears it. doExecute finds the single placeholder kind in a
 * copy of the template, splits the clipboard text into values for it and runs the option's
 * optional regex filters over them. It then repeats the element marked with the replicate
 * attribute once per value, substituting each value, and serializes the result.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatTextAs extends RecordableCommand {

    /**
     * Used by prepare()/doExecute().
     */
    protected ElementTemplate elementTemplate;

    /**
     * Name of the element copied from the template by the last call to doExecute().
     */
    protected Name elementName;

    /**
     * Filters parsed by parseFilters, stored as consecutive triples: a Matcher, its replacement
     * string, and a Boolean that is true for replace-all. Cleared and refilled by each doExecute.
     */
    private ArrayList<Object> filterList = new ArrayList<Object>();

    /**
     * Configuration-namespace attribute marking which template element is repeated per value;
     * replicate removes it from every element it emits.
     */
    private static final Name REPLICATE_ATTR = Name.get(Namespace.CONFIGURATION,
            "replicate");

    public FormatTextAs() {
    }

    @Override
    public boolean prepare(DocumentView view,
            String option, int x, int y) {
        elementTemplate = null;

        Document doc = view.getDocument();
        if (doc == null)
            return false;

        String text = XMLClipboard.getInstance().get();
        // Text that starts with an XML declaration is taken to be XML already and is not
        // formatted.
        if (text == null || text.length() == 0 || text.startsWith("<?xml "))
            return false;

        elementTemplate = getElementTemplate(doc, option);
        return (elementTemplate != null);
    }

    /**
     * option has the form "[filters] #template(name,title)". Any filters before "#template(" are
     * dropped here. The number 10 is the length of "#template(". The first comma separates name
     * from title, so the title may contain commas; both must be non-empty.
     */
    final static ElementTemplate getElementTemplate(Document doc,
            String option) {
        if (option == null)
            return null;

        int ind = option.indexOf("#template(");
        // Cutting the filter prefix leaves "#template(" at index 0.
        if (ind > 0) {
            // Ignore filters.
            option = option.substring(ind);
            ind = 0;
        }
        if (ind < 0)
            return null;

        ElementTemplates elemTemplates = (ElementTemplates) doc.getProperty(
                Constants.ELEMENT_TEMPLATES_PROPERTY);
        if (elemTemplates == null)
            return null;

        ind = option.lastIndexOf(')');
        // The closing parenthesis must come after index 10, so the argument between the
        // parentheses is non-empty.
        if (ind <= 10)
            return null;

        // For "#template(p,Para)" the ')' is at 16, so arg is "p,Para", the comma is at 1, and the
        // lookup uses name "p" and title "Para". A comma at 0 or at the end of arg means an empty
        // name or title.
        String arg = option.substring(10, ind);
        ind = arg.indexOf(',');

        if (ind <= 0 || ind == (arg.length() - 1))
            return null;

        String name = arg.substring(0, ind).trim();
        String title = arg.substring(ind + 1).trim();

        Name elemName = Name.fromString(name);
        if (elemName == null)
            return null;

        return elemTemplates.get(elemName, title);
    }

    @Override
    protected Object doExecute(DocumentView view, String option,
            int x, int y) {
        // Working on a copy leaves the template untouched; clearing the field means the template
        // is used once per prepare.
        Element elem = elementTemplate.copyElement();
        elementName = elem.getName();

        String title = elementTemplate.getTitle();
        elementTemplate = null;

        // The envelope gives the template element a parent, so replicate can insert copies as its
        // siblings.
        Element envelope = new Element(ClipboardFormat.ENVELOPE_NAME);
        envelope.appendChild(elem);

        Object[] varInfo = new Object[2];
        // varInfo[0] = text node containing some Variable such as {$line}, or
        // null if none.
        // varInfo[1] = Variable whose we have seen zero, one or several
        // instances of, or:
        // - null if none,
        // - null if we have seen variables of _different types_, for
        // instance both {$line} and {$lines}.

        checkVariable(elem, varInfo);
        // Fails when the template holds no placeholder or mixes kinds; the message lists all four
        // placeholder spellings.
        if (varInfo[0] == null || varInfo[1] == null) {
            Alert.showError(view.getPanel(),
                    Msg.msg("FTA.unusableTemplate",
                            title,
                            Variable.joinAll(", ")));
            return EXECUTION_FAILED;
        }

        Text textNode = (Text) varInfo[0];
        Variable var = (Variable) varInfo[1];

        // The clipboard is read again because it may have changed since prepare.
        String text = XMLClipboard.getInstance().get();
        if (text == null || text.length() == 0 || text.startsWith("<?xml ")) {
            Alert.showError(view.getPanel(),
                    Msg.msg("FTA.unusableClipboardContents"));
            return EXECUTION_FAILED;
        }

        Object[] values = splitText(text, var);
        if (values == null) {
            Alert.showError(view.getPanel(),
                    Msg.msg("FTA.unusableClipboardContents"));
            return EXECUTION_FAILED;
        }

        // On a filter error, the option's filter prefix is shown as the template id, or "???" when
        // there is none.
        String err = parseFilters(option, filterList);
        if (err != null) {
            int ind = option.indexOf("#template(");
            String templateId;
            if (ind > 0)
                templateId = option.substring(0, ind).trim();
            else
                templateId = "???";

            Alert.showError(view.getPanel(),
                    Msg.msg("FTA.invalidFiters",
                            templateId,
                            err));
            return EXECUTION_FAILED;
        }

        if (filterList.size() > 0)
            filterValues(values, filterList);

        // Format clipboard ...

        boolean replicateByField = (var == Variable.FIELD);

        // The element to repeat must lie inside the template; getting the envelope back means none
        // was found.
        Element replicable = lookupReplicable(textNode, replicateByField);
        if (replicable == null || replicable == envelope) {
            Alert.showError(view.getPanel(),
                    Msg.msg("FTA.inconsistentTemplate",
                            title,
                            var.toString()));

            // Cannot generate any element.
            return EXECUTION_FAILED;
        }

        replicate(replicateByField, replicable, var, values);

        // Copies added beside the template element live in the envelope, so the envelope is
        // serialized to keep them all; a single element is serialized alone.
        if (envelope.getChildElementCount() > 1)
            elem = envelope;

        return toString(elem);
    }

    /**
     * Depth-first scan of text nodes. infos[0] keeps the first text node holding a placeholder and
     * infos[1] its kind. A placeholder of another kind sets infos[1] to null for good while
     * infos[0] stays set.
     */
    private final static void checkVariable(Element elem, Object[] infos) {
        for (Node child = elem.getFirstChild();
                child != null;
                child = child.getNextSibling()) {
            switch (child.getType()) {
            case ELEMENT:
                checkVariable((Element) child, infos);
                break;

            case TEXT: {
                Text txt = (Text) child;
                Variable var = Variable.find(txt.getText());

                if (var != null) {
                    if (infos[0] == null) {
                        // We have found the first variable.
                        infos[0] = child;
                        infos[1] = var;
                    } else if (infos[1] != null) {
                        // We are looking for variables of same
                        // type.
                        if (infos[1] != var)
                            infos[1] = null;
                    }
                }
            }
                break;
            }
        }
    }

    /**
     * Returns null when no value results. {$lines} yields one value, the whole filtered text.
     * Otherwise blank lines separate values: {$line} and {$field} take each non-blank line, and
     * {$lineGroup} joins consecutive non-blank lines with a space. For "a\nb\n\nc", {$line} gives
     * a, b, c and {$lineGroup} gives "a b", c.
     */
    private final static Object[] splitText(String text, Variable var) {
        if (var == Variable.LINES) {
            // Short path.

            text = XMLText.filterText(text);
            return new String[] { text };
        }

        ArrayList<String> list = new ArrayList<String>();

        StringBuilder buffer = new StringBuilder();
        LineNumberReader tin = new LineNumberReader(new StringReader(text));

        boolean wrapLines = (var == Variable.LINE_GROUP);
        String line;

        while ((line = readLine(tin)) != null) {
            // Normalize the content of the clipboard.
            line = XMLText.filterText(line);

            if (line.trim().length() == 0) {
                if (wrapLines && buffer.length() > 0) {
                    list.add(buffer.toString());
                    buffer = new StringBuilder();
                }
            } else {
                if (wrapLines) {
                    if (buffer.length() > 0)
                        buffer.append(' ');
                    buffer.append(line);
                } else
                    list.add(line);
            }
        }

        if (wrapLines && buffer.length() > 0)
            list.add(buffer.toString());

        int count = list.size();
        if (count == 0)
            return null;

        // Other kinds return String[]. {$field} returns String[][] with each line split on tabs,
        // so "x\ty" becomes {"x", "y"}. Every value here has its white space collapsed.
        if (var != Variable.FIELD) {
            String[] values = new String[count];
            list.toArray(values);

            for (int i = 0; i < count; ++i)
                values[i] = XMLText.collapseWhiteSpace(values[i]);

            return values;
        } else {
            String[][] values = new String[count][];

            for (int i = 0; i < count; ++i) {
                line = list.get(i);
                String[] fields = StringUtil.split(line, '\t');

                for (int j = 0; j < fields.length; ++j)
                    fields[j] = XMLText.collapseWhiteSpace(fields[j]);

                values[i] = fields;
            }

            return values;
        }
    }

    /**
     * A read failure is printed and treated as end of input, which ends the splitting loop.
     */
    private final static String readLine(LineNumberReader tin) {
        try {
            return tin.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the text before "#template(" as whitespace-separated filters shaped sep pattern sep
     * replacement sep flags, where sep is the filter's first character. For "/foo/bar/g", sep is
     * '/', the pattern is "foo", the replacement "bar" and the flags "g". Returns null on success
     * or when there are no filters; otherwise it returns an error message.
     */
    private static final String parseFilters(String option, List<Object> list) {
        list.clear();

        int ind = option.indexOf("#template(");
        if (ind <= 0)
            return null;

        String tmp = option.substring(0, ind).trim();
        if (tmp.length() == 0)
            return null;

        int n = tmp.length();
        int start = 0;
        boolean[] globalFlag = new boolean[1];

        while (start < n) {
            char sep = tmp.charAt(start);
            ind = tmp.indexOf(sep, start + 1);
            // The pattern may not be empty, but the replacement may be, when the second and third
            // separators are adjacent.
            if (ind <= start + 1)
                return Msg.msg("FTA.filterSyntaxError");

            int ind2 = tmp.indexOf(sep, ind + 1);
            if (ind2 < ind + 1)
                return Msg.msg("FTA.filterSyntaxError");

            String x = tmp.substring(start + 1, ind);
            // The \p{listItemBullet} shorthand becomes an alternation matching bullet and dash
            // characters, box-drawing, dingbat and private-use characters, and list markers such
            // as "a.", "1)", "(b)" or roman numerals like "iv.".
            if (x.indexOf("\\p{listItemBullet}") >= 0) {
                x = StringUtil.replaceAll(x,
                        "\\p{listItemBullet}",
                        "(\\u2022|\\u2023|\\u00B7|o|\\*|#|-|[\\u2012-\\u2015]|\\p{InBoxDrawing}|\\p{InDingbats}|\\p{InPrivateUseArea}|(\\p{Alnum}(\\.|\\)))|(\\(\\p{Alnum}\\))|([ivxlcdmIVXLCDM]+\\.))");
            }

            String repl = tmp.substring(ind + 1, ind2);

            // Flags immediately follow the closing separator.
            start = ind2 + 1;

            int ind3 = start;
            while (ind3 < n) {
                if (Character.isWhitespace(tmp.charAt(ind3)))
                    break;
                ++ind3;
            }

            String flags = null;
            if (ind3 > start)
                flags = tmp.substring(start, ind3);

            // Skip white space before the next filter; start reaches n when none follows.
            for (start = ind3 + 1; start < n; ++start) {
                if (!Character.isWhitespace(tmp.charAt(start)))
                    break;
            }

            try {
                int flags2 = parseFlags(flags, globalFlag);
                list.add(Pattern.compile(x, flags2).matcher(""));
                list.add(repl);
                list.add((globalFlag[0] ? Boolean.TRUE : Boolean.FALSE));
            } catch (Exception e) {
                return ThrowableUtil.reason(e);
            }
        }

        return null;
    }

    /**
     * UNIX_LINES is always set. 'g' sets globalFlag[0] for replace-all, 'i' turns on Unicode
     * case-insensitive matching, 'm' turns on MULTILINE and 's' turns on DOTALL; any other
     * character throws. With no flags, only the first match is replaced.
     */
    private final static int parseFlags(String flags, boolean[] globalFlag)
            throws IllegalArgumentException {
        int flags2 = Pattern.UNIX_LINES;
        globalFlag[0] = false;

        if (flags != null) {
            int n = flags.length();

            for (int i = 0; i < n; ++i) {
                char c = flags.charAt(i);
                switch (c) {
                case 'g':
                    globalFlag[0] = true;
                    break;

                case 'i':
                    flags2 |= (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    break;

                case 'm':
                    flags2 |= Pattern.MULTILINE;
                    break;

                case 's':
                    flags2 |= Pattern.DOTALL;
                    break;

                default:
                    throw new IllegalArgumentException("'" + c + "'" + ", " +
                            "unknown flag; should be 'g', 'i', 'm' or 's'");
                }
            }
        }

        return flags2;
    }

    private final static void filterValues(Object[] values,
            List<Object> filters) {
        // {$field} values are a String[][] and are tested first; every field of every line is
        // filtered.
        if (values instanceof String[][]) {
            String[][] xvalues = (String[][]) values;

            for (String[] xx : xvalues) {
                for (int i = 0; i < xx.length; ++i)
                    xx[i] = applyFilters(xx[i], filters);
            }
        } else {
            String[] xvalues = (String[]) values;

            for (int i = 0; i < xvalues.length; ++i)
                xvalues[i] = applyFilters(xvalues[i], filters);
        }
    }

    /**
     * Filters run in order, each on the previous one's output. The Matcher is reset onto the value
     * and reused; the replacement follows Matcher syntax, so $1 inserts a captured group.
     */
    private final static String applyFilters(String v, List<Object> filters) {
        int n = filters.size();

        for (int i = 0; i < n; i += 3) {
            Matcher matcher = (Matcher) filters.get(i);
            String repl = (String) filters.get(i + 1);
            boolean global = ((Boolean) filters.get(i + 2)).booleanValue();

            matcher.reset(v);
            if (global)
                v = matcher.replaceAll(repl);
            else
                v = matcher.replaceFirst(repl);
        }

        return v;
    }

    /**
     * Walks up from the node's element to the nearest element carrying the replicate attribute, or
     * else uses that starting element. In field mode this gives the per-field element, and the
     * search repeats from its parent to find the per-line element, defaulting to that parent. For
     * row/cell with {$field} in cell and no attributes, the result is row.
     */
    private final static Element lookupReplicable(Node node,
            boolean replicateByField) {
        Element elem = null;
        Element replicable1;

        Element start = ((node.getType() == Node.Type.ELEMENT) ? (Element) node
                : node.getParentElement());

        for (Element xx = start; xx != null; xx = xx.getParentElement()) {
            if (xx.hasAttribute(REPLICATE_ATTR)) {
                elem = xx;
                break;
            }
        }
        if (elem == null)
            elem = start;

        if (!replicateByField || elem == null)
            return elem;

        // Find the first repeating parent element of elem.

        replicable1 = elem.getParentElement();

        elem = null;
        for (Element xx = replicable1; xx != null; xx = xx.getParentElement()) {
            if (xx.hasAttribute(REPLICATE_ATTR)) {
                elem = xx;
                break;
            }
        }
        if (elem == null)
            elem = replicable1;

        return elem;
    }

    /**
     * Fills elem with the first value and a copy with each further value, placing each copy right
     * after the previous output. In field mode each value is a String[] that is replicated
     * recursively over the per-field element inside the current line element.
     */
    private final static void replicate(boolean replicateByField,
            Element elem,
            Variable var,
            Object[] values) {
        Element tmp;
        Element parent = elem.getParentElement();

        Node afterNode = elem.getPreviousSibling();

        for (Object value : values) {
            // A following sibling that still holds the placeholder is reused as the next target.
            // Otherwise a detached copy is taken now, before substitution, so that it still
            // contains the placeholder.
            Element nextElem = nextSiblingElement(elem);

            if (nextElem != null && containsVar(nextElem, var))
                tmp = nextElem;
            else {
                tmp = (Element) elem.copy();
                // tmp is attached to no parent.
            }

            if (replicateByField) {
                Element replicable = null;

                Node textNode = findVarContainer(elem, var);
                if (textNode != null)
                    replicable = lookupReplicable(textNode, false);

                if (replicable != null)
                    replicate(false, replicable, var, (String[]) value);
            } else
                substituteVar(elem, var, (String) value);

            // Only fresh copies are detached. The first elem is already in place, so afterNode is
            // always set to an output element before any insertion.
            if (elem.getParent() == null)
                parent.insertChild(afterNode.getNextSibling(), elem);

            elem.removeAttribute(REPLICATE_ATTR);

            afterNode = elem;

            elem = tmp;
        }

        // Following siblings that still hold an unfilled placeholder are removed, so a template
        // with more placeholder elements than values shrinks to fit. A detached spare copy has no
        // parent and ends the loop at once.
        while (elem != null) {
            if (elem.getParent() != parent || !containsVar(elem, var))
                break;

            Element nextElem = nextSiblingElement(elem);

            parent.removeChild(elem);
            elem = nextElem;
        }
    }

    private final static Element nextSiblingElement(Element elem) {
        for (Node sibling = elem.getNextSibling();
                sibling != null;
                sibling = sibling.getNextSibling()) {
            if (sibling.getType() == Node.Type.ELEMENT)
                return (Element) sibling;
        }

        return null;
    }

    private final static boolean containsVar(Element elem, Variable var) {
        return (findVarContainer(elem, var) != null);
    }

    /**
     * Depth-first search for the first text node whose placeholder kind, as Variable.find reports
     * it, equals var.
     */
    private static final Text findVarContainer(Element elem, Variable var) {
        for (Node child = elem.getFirstChild();
                child != null;
                child = child.getNextSibling()) {
            switch (child.getType()) {
            case ELEMENT: {
                Text textNode = findVarContainer((Element) child, var);
                if (textNode != null)
                    return textNode;
            }
                break;

            case TEXT: {
                Text textNode = (Text) child;
                Variable var2 = Variable.find(textNode.getText());
                if (var2 == var)
                    return textNode;
            }
                break;
            }
        }

        return null;
    }

    /**
     * Replaces every occurrence of the placeholder in the first matching text node only; later
     * text nodes holding it are left unchanged.
     */
    private final static void substituteVar(Element elem,
            Variable var,
            String value) {
        Text textNode = findVarContainer(elem, var);

        if (textNode != null) {
            String text = StringUtil.replaceAll(textNode.getText(),
                    var.toString(),
                    value);
            textNode.setText(text);
        }
    }

    /**
     * The output starts with an XML declaration, the same prefix that prepare and doExecute use to
     * refuse clipboard text.
     */
    final static String toString(Element elem) {
        StringWriter buffer = new StringWriter();
        buffer.write("<?xml version='1.0'?>\n");

        DocumentWriter tout = new DocumentWriter(buffer);

        try {
            tout.write(elem);
        } catch (IOException e) {
            // Impossible.
        }

        return buffer.toString();
    }

    private static enum Variable {
        LINE,
        LINES,
        LINE_GROUP,
        FIELD;

        /**
         * Kinds are checked in declaration order and the first found wins, so a text holding both
         * {$line} and {$field} counts as LINE.
         */
        public static Variable find(String text) {
            if (text.indexOf("{$line}") >= 0)
                return LINE;
            if (text.indexOf("{$lines}") >= 0)
                return LINES;
            if (text.indexOf("{$lineGroup}") >= 0)
                return LINE_GROUP;
            if (text.indexOf("{$field}") >= 0)
                return FIELD;

            return null;
        }

        @Override
        public String toString() {
            switch (this) {
            case LINE:
                return "{$line}";
            case LINES:
                return "{$lines}";
            case LINE_GROUP:
                return "{$lineGroup}";
            case FIELD:
                return "{$field}";
            }

            return "???";
        }

        /**
         * With sep ", " this gives "{$line}, {$lines}, {$lineGroup}, {$field}".
         */
        public static String joinAll(String sep) {
            StringBuilder buffer = new StringBuilder();

            for (Variable var : values()) {
                if (var.ordinal() > 0)
                    buffer.append(sep);
                buffer.append(var.toString());
            }

            return buffer.toString();
        }
    }
}
