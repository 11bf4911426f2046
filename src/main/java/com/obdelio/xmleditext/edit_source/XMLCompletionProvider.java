package com.obdelio.xmleditext.edit_source;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProviderBase;
import org.fife.ui.autocomplete.ParameterizedCompletion;

/**
 * Auto-completion of the XML source editor. The text before the caret tells what is being typed:
 * an element name just after "&lt;", an attribute name or value inside a start tag, or a
 * character entity name after "&amp;". Names and values come from the document type of the edited
 * document, walked from the element type of its root element.
 */
final class XMLCompletionProvider extends CompletionProviderBase
{
    private final Element rootElement;
    private final DocumentType documentType;
    private final CharEntities charEntities;
    private final XMLCompletions completions;

    /**
     * Element types of the document type by element name, filled on first use.
     */
    private Map<Name, List<ElementType>> elementTypes;

    // Context found by analyze().
    private static final int NONE = 0;
    private static final int ELEMENT_NAME = 1;
    private static final int ATTRIBUTE_NAME = 2;
    private static final int ATTRIBUTE_VALUE = 3;
    private static final int ENTITY = 4;

    /**
     * analyze() rewrites context and the fields below on every call, so they describe only the
     * latest request.
     */
    private int context;
    private String typedPrefix;
    private String elementQName;
    private String attributeQName;
    /**
     * Names of the attributes already completed in the current tag, used to exclude them from
     * attribute name proposals.
     */
    private List<String> attributeQNames = new ArrayList<String>();

    /**
     * The alternatives are tried in order. Comments, CDATA sections and <?...> or <!...>
     * constructs match first and leave group 2 null, so their contents are never read as tags.
     * Group 1 is "/" for an end tag, group 2 is the qualified name, and group 3 is "/" for an
     * empty-element tag.
     */
    private static final Pattern TAG = Pattern.compile(
        "<!--.*?-->|<!\\[CDATA\\[.*?\\]\\]>|<[?!][^>]*>|" +
        "<(/?)([^\\s/>]+)[^>]*?(/?)>", Pattern.DOTALL);
    /**
     * Matches a completed attribute with a quoted value. Group 1 is its name.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
        "\\s+([^\\s=/>]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
    /**
     * Applied with matches() to the text after the completed attributes. It requires whitespace
     * followed by a partial name, possibly empty. For example, " cl" gives "cl".
     */
    private static final Pattern TYPED_ATTRIBUTE_NAME = Pattern.compile(
        "\\s+([^\\s=/>\"']*)");
    /**
     * Matches a name, "=", and then either an unterminated quoted value or nothing yet. Group 2
     * keeps the opening quote, so " align='le" gives the name "align" and the prefix "'le".
     */
    private static final Pattern TYPED_ATTRIBUTE_VALUE = Pattern.compile(
        "\\s+([^\\s=/>]+)\\s*=\\s*((\"[^\"]*)|('[^']*)|)");
    /**
     * Anchored at the end of the text. The match includes the "&", which getEntityNames strips.
     */
    private static final Pattern TYPED_ENTITY = Pattern.compile(
        "&([^\\s&;<>]*)$");

    // -----------------------------------------------------------------------

    /**
     * @param documentType document type of the edited document
     * @param rootElement root element of the edited document
     * @param prefixPrefs prefixes of the edited document; null to take them from the text
     * @param charEntities character entities of the edited document; may be null
     */
    public XMLCompletionProvider(DocumentType documentType,
                                 Element rootElement,
                                 PrefixPreferences prefixPrefs,
                                 CharEntities charEntities)
    {
        this.documentType = documentType;
        this.rootElement = rootElement;
        this.charEntities = charEntities;
        completions = new XMLCompletions(this, documentType, prefixPrefs);
    }

    // -----------------------------------------------------------------------

    /**
     * The names allowed for the root element: that of the edited document's root.
     */
    List<Name> getRootElementNames()
    {
        return Collections.singletonList(rootElement.getName());
    }

    /**
     * The element types an element named <code>name</code> may have, or null when the document
     * type has none reachable from the root element.
     */
    ElementType[] getElementTypes(Name name)
    {
        if (elementTypes == null) {
            elementTypes = collectElementTypes();
        }

        List<ElementType> list = elementTypes.get(name);
        // Each call returns a new array, so callers never reach the cached lists.
        return (list == null) ? null : list.toArray(new ElementType[list.size()]);
    }

    private Map<Name, List<ElementType>> collectElementTypes()
    {
        Map<Name, List<ElementType>> map = new HashMap<Name, List<ElementType>>();
        IdentityHashMap<ElementType, ElementType> seen =
            new IdentityHashMap<ElementType, ElementType>();
        // The queue holds a name and a type in alternating pairs, always added and removed two at
        // a time.
        LinkedList<Object> queue = new LinkedList<Object>();

        // Without a type for the root element the map stays empty, and getElementTypes then
        // returns null for every name.
        ElementType rootType = documentType.getElementType(rootElement);
        if (rootType != null) {
            queue.add(rootElement.getName());
            queue.add(rootType);
            // Types are tracked by identity, so each is expanded once and recursive content models
            // still end. A type reachable under two names is listed only under the first name
            // reached.
            seen.put(rootType, rootType);
        }

        while (!queue.isEmpty()) {
            Name name = (Name) queue.removeFirst();
            ElementType type = (ElementType) queue.removeFirst();

            List<ElementType> list = map.get(name);
            if (list == null) {
                list = new ArrayList<ElementType>();
                map.put(name, list);
            }
            list.add(type);

            Field[] fields = type.getChildElementFields();
            if (fields == null) {
                continue;
            }
            for (Field field : fields) {
                Name childName = field.getFieldName();
                if (childName == null) {
                    // Wildcard: no single element type.
                    continue;
                }

                ElementType childType = type.getChildElementType(field, childName);
                if (childType != null && !seen.containsKey(childType)) {
                    seen.put(childType, childType);
                    queue.add(childName);
                    queue.add(childType);
                }
            }
        }

        return map;
    }

    // -----------------------------------------------------------------------
    // CompletionProvider
    // -----------------------------------------------------------------------

    public String getAlreadyEnteredText(JTextComponent tc)
    {
        // Both entry points rerun analyze(), so each call reflects the current caret position.
        analyze(tc);
        return typedPrefix;
    }

    protected List<Completion> getCompletionsImpl(JTextComponent tc)
    {
        analyze(tc);

        switch (context) {
        case ELEMENT_NAME:
            return completions.getElementNames(elementQName, typedPrefix, tc);
        case ATTRIBUTE_NAME:
            return completions.getAttributeNames(elementQName, attributeQNames,
                                                 typedPrefix, tc);
        case ATTRIBUTE_VALUE:
            return completions.getAttributeValues(elementQName, attributeQName,
                                                  typedPrefix, tc);
        case ENTITY:
            return getEntityNames();
        default:
            return new ArrayList<Completion>();
        }
    }

    public List<Completion> getCompletionsAt(JTextComponent tc, Point p)
    {
        return null;
    }

    public List<ParameterizedCompletion> getParameterizedCompletions(
        JTextComponent tc)
    {
        return null;
    }

    private List<Completion> getEntityNames()
    {
        List<Completion> list = new ArrayList<Completion>();
        // This runs only in the ENTITY context, which analyze() sets only when charEntities is
        // non-null. typedPrefix there starts with "&".
        String name = typedPrefix.substring(1);

        for (CharEntities.Entry entry : charEntities.getAll()) {
            if (entry.getName().startsWith(name)) {
                list.add(new XMLCompletion(this, "&" + entry.getName() + ";"));
            }
        }
        Collections.sort(list);

        return list;
    }

    // -----------------------------------------------------------------------

    /**
     * Sets context, typedPrefix, elementQName, attributeQName and attributeQNames from the text
     * before the caret of <code>tc</code>.
     */
    private void analyze(JTextComponent tc)
    {
        // Reset first so that every early return leaves NONE with empty fields.
        context = NONE;
        typedPrefix = "";
        elementQName = "";
        attributeQName = null;
        attributeQNames.clear();

        String text;
        try {
            text = tc.getDocument().getText(0, tc.getCaretPosition());
        } catch (BadLocationException ignored) {
            return;
        }

        int lt = text.lastIndexOf('<');
        int gt = text.lastIndexOf('>');

        // A '<' after the last '>' means the caret is inside an unclosed tag. When neither
        // character occurs, both values are -1 and the test is false.
        if (lt > gt) {
            // Inside a tag.
            String tag = text.substring(lt + 1);
            // End tags, comments, declarations and processing instructions get no proposals.
            if (tag.startsWith("/") || tag.startsWith("!") ||
                tag.startsWith("?")) {
                return;
            }

            int end = 0;
            while (end < tag.length() && !Character.isWhitespace(tag.charAt(end))) {
                ++end;
            }

            // With no whitespace yet, the whole tag text is a partial element name, and the
            // enclosing element decides which names are allowed.
            if (end == tag.length()) {
                context = ELEMENT_NAME;
                typedPrefix = tag;
                elementQName = enclosingElement(text.substring(0, lt));
                return;
            }

            elementQName = tag.substring(0, end);
            String attributes = tag.substring(end);

            Matcher matcher = ATTRIBUTE.matcher(attributes);
            int last = 0;
            while (matcher.find()) {
                attributeQNames.add(matcher.group(1));
                last = matcher.end();
            }
            // Whatever follows the last completed attribute is the part being typed.
            String rest = attributes.substring(last);

            // The name pattern cannot match text containing "=". Text matching neither pattern
            // leaves context at NONE, for example right after a closing quote.
            if ((matcher = TYPED_ATTRIBUTE_NAME.matcher(rest)).matches()) {
                context = ATTRIBUTE_NAME;
                typedPrefix = matcher.group(1);
            } else if ((matcher = TYPED_ATTRIBUTE_VALUE.matcher(rest)).matches()) {
                context = ATTRIBUTE_VALUE;
                attributeQName = matcher.group(1);
                typedPrefix = matcher.group(2);
            }
        } else if (charEntities != null) {
            Matcher matcher = TYPED_ENTITY.matcher(text);
            if (matcher.find()) {
                context = ENTITY;
                typedPrefix = matcher.group();
            }
        }
    }

    /**
     * The qualified name of the element left open at the end of <code>text</code>; "" when none.
     */
    static String enclosingElement(String text)
    {
        // The most recently opened element is kept first.
        LinkedList<String> stack = new LinkedList<String>();

        Matcher matcher = TAG.matcher(text);
        while (matcher.find()) {
            String qName = matcher.group(2);
            if (qName == null) {
                // Comment, CDATA section, processing instruction or declaration.
                continue;
            }

            if (matcher.group(1).length() > 0) {
                // End tag: closes the innermost element of that name.
                int index = stack.indexOf(qName);
                if (index >= 0) {
                    for (int i = 0; i <= index; ++i) {
                        stack.removeFirst();
                    }
                }
            } else if (matcher.group(3).length() == 0) {
                // Only a start tag without a trailing "/" opens an element, so <br/> is skipped.
                stack.addFirst(qName);
            }
        }

        return stack.isEmpty() ? "" : stack.getFirst();
    }
}
