/*
 * Collects CSS rules into lookup tables by acting as the CSS parser's callback handler. parse
 * clears the tables and runs a CSSParser, which calls back beginRule, selector, beginProperties,
 * property and endRule for each rule, and beginList/endList for list blocks. It then copies the
 * selector map into two parallel arrays sorted by specificity and then by text. Only selectors
 * made of one component are kept, and that component may hold only an unprefixed type name, at
 * most one class, or both. Properties gathered for a rule are shared by every selector of that
 * rule. The scratch fields exist only while parse runs, so the callbacks depend on parse having
 * set them.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cssparser.AttributeSelector;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.ShorthandHandler;
import com.obdelio.xmledit.cssparser.SimpleSelector;
import com.obdelio.xmledit.cssparser.TypeSelector;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class Styles extends HandlerBase
{
    /**
     * Key made of an optional element name and an optional class name. Specificity counts a class
     * as 1000 and an element name as 1, so "p.note" is 1001, ".note" is 1000 and "p" is 1.
     */
    public static final class Selector implements Comparable<Selector>
    {
        public final Name elementName;
        public final String className;
        public final int specificity;

        public Selector(Name elementName, String className)
        {
            this.elementName = elementName;
            this.className = className;
            specificity = (elementName != null ? 1 : 0) +
                (className != null ? 1000 : 0);
        }

        /**
         * The element name is hashed by identity because equals compares names by reference. Both
         * parts are combined with XOR, so a selector with neither part hashes to 0.
         */
        @Override public int hashCode()
        {
            int hash = 0;

            if (elementName != null)
                hash ^= System.identityHashCode(elementName);
            if (className != null)
                hash ^= className.hashCode();

            return hash;
        }

        @Override public boolean equals(Object o)
        {
            if (o == null || !(o instanceof Selector))
                return false;

            Selector sel = (Selector) o;
            // Two Name objects with the same text but different identity count as different
            // selectors.
            return elementName == sel.elementName &&
                ObjectUtil.equals(className, sel.className);
        }

        @Override public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            toString(buffer);
            return buffer.toString();
        }

        /**
         * Writes "local.class". The namespace is left out, so names that differ only by namespace
         * print the same.
         */
        public void toString(StringBuilder buffer)
        {
            if (elementName != null)
                buffer.append(elementName.localPart);
            
            if (className != null)
            {
                buffer.append('.');
                buffer.append(className);
            }
        }

        /**
         * Sorts by ascending specificity, with ties broken by the printed text, so "div" comes
         * before "p" and both come before ".x". The subtraction cannot overflow because
         * specificity only ranges from 0 to 1001.
         */
        @Override public int compareTo(Selector sel)
        {
            int d = specificity - sel.specificity;
            if (d == 0)
                d = toString().compareTo(sel.toString());
            return d;
        }

        /**
         * Every part that is set must match. A selector with neither part matches any element, but
         * selector() never creates one.
         */
        public boolean matches(Element element)
        {
            if (elementName != null)
            {
                if (element.getName() != elementName)
                    return false;
            }
            if (className != null)
            {
                // The class attribute may hold several whitespace-separated words, so the class
                // must match one whole word.
                String eclass = element.getAttribute(Constants.STYLE_CLASS_ATTR);
                if (eclass == null || !containsWord(eclass, className))
                    return false;
            }

            return true;
        }

        /**
         * Example with words "notes note" and word "note": the first hit at 0 is followed by 's'
         * and fails, the next hit at 6 follows a space and ends the string, so the result is true.
         */
        private static boolean containsWord(String words, String word)
        {
            // Try each occurrence until one is delimited by whitespace.
            int p = words.indexOf(word);
            while (p >= 0)
            {
                int i = p + word.length();
                if ((p == 0 || XMLText.isXMLSpace(words.charAt(p - 1))) &&
                    (i == words.length() ||
                     XMLText.isXMLSpace(words.charAt(i))))
                    return true;
                // A failed hit that reaches the end of the string leaves no room for a later
                // occurrence.
                if (i >= words.length())
                    break;
                p = words.indexOf(word, p + 1);
            }
            return false;
        }
    }

    /**
     * Key for a list block. id must not be null, because hashCode and equals call methods on it,
     * while level and lfo may be null.
     */
    public static final class ListBlock
    {
        public final String id;
        public final String level;
        public final String lfo;

        public ListBlock(String id, String level, String lfo)
        {
            this.id = id;
            this.level = level;
            this.lfo = lfo;
        }

        @Override public int hashCode()
        {
            int hash = id.hashCode();

            if (level != null)
                hash ^= level.hashCode();
            if (lfo != null)
                hash ^= lfo.hashCode();

            return hash;
        }

        @Override public boolean equals(Object o)
        {
            if (o == null || !(o instanceof ListBlock))
                return false;

            ListBlock block = (ListBlock) o;
            return id.equals(block.id) &&
                ObjectUtil.equals(level, block.level) &&
                ObjectUtil.equals(lfo, block.lfo);
        }

        @Override public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            toString(buffer);
            return buffer.toString();
        }

        /**
         * Writes "id:level lfo", leaving out any part that is null.
         */
        public void toString(StringBuilder buffer)
        {
            buffer.append(id);
            
            if (level != null)
            {
                buffer.append(':');
                buffer.append(level);
            }
            if (lfo != null)
            {
                buffer.append(' ');
                buffer.append(lfo);
            }
        }
    }

    /**
     * One declaration: a name in the style namespace and its value as text.
     */
    public static final class Property
    {
        public final Name name;
        public final String value;

        public Property(Name name, String value)
        {
            this.name = name;
            this.value = value;
        }

        @Override public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            toString(buffer);
            return buffer.toString();
        }

        public void toString(StringBuilder buffer)
        {
            buffer.append(name.localPart);
            buffer.append(": ");
            buffer.append(value);
        }
    }

    /**
     * If a later rule repeats a selector, its whole property array replaces the earlier one rather
     * than being merged with it.
     */
    private HashMap<Selector, Property[]> selectorMap =
        new HashMap<Selector, Property[]>();

    private HashMap<ListBlock, Property[]> listBlockMap =
        new HashMap<ListBlock, Property[]>();

    /**
     * Rebuilt at the end of parse. selectors[i] pairs with selectorProperties[i], and both stay
     * empty until parse has finished.
     */
    private Selector[] selectors = new Selector[0];
    private Property[][] selectorProperties = new Property[0][];

    private Console console;
    private String styleSource;
    /**
     * The fields below are scratch state set only for the length of parse.
     */
    private ShorthandHandler shorthand;
    private ArrayList<Selector> selectorList;
    private ArrayList<Property> propertyList;
    private ListBlock listBlock;

    public Styles()
    {
    }

    public void parse(String styleSource, URL baseURL, Console console)
    {
        this.console = console;
        this.styleSource = styleSource;

        CSSParser parser = new CSSParser();
        parser.setHandler(this);

        // Earlier results are dropped, so calling parse again does not mix old and new rules.
        selectorMap.clear();
        listBlockMap.clear();
        selectors = new Selector[0];
        selectorProperties = new Property[0][];

        shorthand = new ShorthandHandler(this);
        selectorList = new ArrayList<Selector>();
        propertyList = new ArrayList<Property>();
        listBlock = null;

        // The handler callbacks fill selectorMap and listBlockMap during this call.
        parser.parse(this.styleSource, baseURL, null);

        // From here on, a callback that uses these fields would find them null.
        shorthand = null;
        selectorList = null;
        propertyList = null;
        listBlock = null;
        this.styleSource = null;

        // Ordered by Selector.compareTo, so anyone walking the arrays meets lower specificity
        // first.
        Map.Entry<Selector,Property[]>[] entries = getSelectorMapEntries();
        int n = entries.length;

        selectors = new Selector[n];
        selectorProperties = new Property[n][];

        for (int i = 0; i < n; ++i)
        {
            Map.Entry<Selector,Property[]> entry = entries[i];
            selectors[i] = entry.getKey();
            selectorProperties[i] = entry.getValue();            
        }
    }
    
    private Map.Entry<Selector,Property[]>[] getSelectorMapEntries()
    {
        int n = selectorMap.size();
        // Generic arrays cannot be created directly, so a raw array is filled from the entry set.
        Map.Entry<Selector,Property[]>[] entries = new Map.Entry[n];
        selectorMap.entrySet().toArray(entries);
        
        // Sorting an empty or one-element array is skipped.
        if (n > 1)
        {
            Arrays.sort(entries, new Comparator<Map.Entry<Selector,Property[]>>()
            {
                public int compare(Map.Entry<Selector,Property[]> e1,
                                   Map.Entry<Selector,Property[]> e2)
                {
                    return e1.getKey().compareTo(e2.getKey());
                }
            });
        }

        return entries;
    }
    
    @Override public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }

    public void toString(StringBuilder buffer)
    {
        Map.Entry<Selector,Property[]>[] entries = getSelectorMapEntries();
        for (int i = 0; i < entries.length; ++i)
        {
            Map.Entry<Selector,Property[]> entry = entries[i];

            if (i > 0)
                buffer.append("\n\n");
            buffer.append(entry.getKey().toString());
            toString(entry.getValue(), buffer);
        }

        int n = listBlockMap.size();
        if (n > 0)
        {
            Map.Entry<ListBlock,Property[]>[] entries2 =
                new Map.Entry[n];
        
            listBlockMap.entrySet().toArray(entries2);

            if (n > 1)
            {
                // Sorted by printed key, because HashMap iteration order is not specified.
                Arrays.sort(entries2,
                            new Comparator<Map.Entry<ListBlock,Property[]>>()
                {
                    public int compare(Map.Entry<ListBlock,Property[]> e1, 
                                       Map.Entry<ListBlock,Property[]> e2)
                    {
                        String s1 = e1.getKey().toString();
                        String s2 = e2.getKey().toString();
                        return s1.compareTo(s2);
                    }
                });
            }

            buffer.append("\n\n");

            for (int i = 0; i < entries2.length; ++i)
            {
                Map.Entry<ListBlock,Property[]> entry = entries2[i];

                if (i > 0)
                    buffer.append("\n\n");
                buffer.append("@list ");
                buffer.append(entry.getKey().toString());
                toString(entry.getValue(), buffer);
            }
        }
    }
    
    private static void toString(Property[] properties, StringBuilder buffer)
    {
        buffer.append(" {\n");

        for (Property prop : properties)
        {
            buffer.append("    ");
            buffer.append(prop.toString());
            buffer.append(";\n");
        }
        buffer.append("}");
    }

    public Selector[] getSelectors()
    {
        return selectors;
    }

    /**
     * i indexes the array returned by getSelectors.
     */
    public Property[] getSelectorProperties(int i)
    {
        return selectorProperties[i];
    }

    public Property[] getListBlockProperties(String id, String level, 
                                             String lfo)
    {
        // A temporary key is built only for the lookup. The result is null unless a list block
        // with exactly this id, level and lfo ended with at least one property.
        ListBlock block = new ListBlock(id, level, lfo);
        return listBlockMap.get(block);
    }

    // --------------------------------------------------------------------
    // HandlerBase
    // --------------------------------------------------------------------

    @Override public void error(URL sourceURL, int lineNum, int colNum, 
                                String message)
    {
        // Finds the text of the reported line in styleSource for the warning. For "a{}\nb{x}\nc{}"
        // and lineNum 2, the first newline at 3 sets begin to 4 and the second at 8 sets end to 8,
        // giving "b{x}". If lineNum is past the last line, begin falls back to 0 and end to the
        // length, so the whole source is shown.
        int begin = lineNum == 1 ? 0 : -1;
        int end = -1;
        int lin = 1;
                
        for (int i = 0, n = styleSource.length(); i < n; ++i)
        {
            char c = styleSource.charAt(i);
                    
            if (c == '\n')
            {
                ++lin;
                        
                if (lin == lineNum)
                    begin = i + 1;
                else if (lin == lineNum + 1)
                {
                    end = i;
                    break;
                }
            }
        }
                
        if (begin < 0)
            begin = 0;
        if (end < 0)
            end = styleSource.length();
                
        String line = styleSource.substring(begin, end);
                
        console.showMessage(Msg.msg("cssParseErrorNear", lineNum, 
                                    line.trim(), message),
                            Console.MessageType.WARNING);
    }

    @Override public boolean beginPage(String name, String pseudo)
    {
        return false;
    }

    @Override public boolean beginFontFace()
    {
        return false;
    }

    /**
     * Each selector of the rule is added by selector() until endRule.
     */
    @Override public void beginRule()
    {
        selectorList.clear();
    }

    /**
     * All selectors of the rule share one property array. A rule with no properties stores
     * nothing, and its selectors stay listed until the next beginRule clears them.
     */
    @Override public void endRule()
    {
        int n = propertyList.size();
        if (n > 0)
        {
            Property[] properties = new Property[n];
            propertyList.toArray(properties);
            propertyList.clear();

            for (Selector selector : selectorList)
                selectorMap.put(selector, properties);

            selectorList.clear();
        }
    }

    /**
     * Example: "p.note" becomes (p, note), "*.warn" becomes (null, warn), "p" becomes (p, null),
     * while "p:hover", "p[x]", "a.b.c", prefixed types and selectors with several components are
     * dropped.
     */
    @Override public void selector(SelectorComponent[] components)
    {
        if (!(components.length == 1))
            return;

        SelectorComponent comp = components[0];
        String tname = null;

        TypeSelector typeSelector = comp.typeSelector;
        // A namespace-prefixed type name is ignored, and "*" leaves only the class, if there is
        // one.
        if (typeSelector != null && typeSelector.elementPrefix == null &&
            (tname = typeSelector.elementName) != null)
        {
            if ("*".equals(tname))
                tname = null;
        }

        String className = null;

        SimpleSelector[] simpleSelector = comp.simpleSelectors;
        if (simpleSelector != null)
        {
            switch (simpleSelector.length)
            {
            case 0:
                // Nothing.
                break;

            case 1:
                SimpleSelector sel = simpleSelector[0];
                
                // A negated or non-attribute simple selector clears the type name. With no class
                // set, the whole selector is then dropped below.
                if (sel.negated || !(sel instanceof AttributeSelector))
                {
                    tname = null;
                    break;
                }

                AttributeSelector attr = (AttributeSelector) sel;
                
                // A class reaches this handler as an AttributeSelector with no prefix or name and
                // a matcher that starts with '.'.
                if (attr.prefix == null && attr.name == null &&
                    attr.matcher.charAt(0) == '.' && attr.value != null)
                {
                    className = attr.value;
                }
                else
                {
                    tname = null;
                }
                break;

            default:
                tname = null;
                break;
            }
        }

        // A bare "*" and every rejected form end here without adding anything.
        if (!(tname != null || className != null))
            return;
            
        // Type names are looked up in the XHTML namespace.
        Name tagName = tname == null ? null : 
            Name.get(Namespace.XHTML, tname);

        selectorList.add(new Selector(tagName, className));
    }

    @Override public void beginProperties()
    {
        propertyList.clear();
    }

    @Override public void property(String normalizedName, 
                                   ValueComponent[] components, 
                                   boolean important)
    {
        // The shorthand handler sees each declaration first. Only when it returns false is the
        // declaration stored as written.
        if (!shorthand.property(normalizedName, components, important))
        {
            // simple ----------------------------------------------------
        
            Name propertyName = Name.get(Constants.STYLE_NAMESPACE,
                                         normalizedName);
            
            // A repeated property keeps only its last value, which moves to the end. For "color:
            // red; color: blue", only blue remains.
            int n = propertyList.size();
            for (int i = 0; i < n; ++i)
            {
                if (propertyList.get(i).name == propertyName)
                {
                    propertyList.remove(i);
                    break;
                }
            }

            propertyList.add(new Property(
                                 propertyName, 
                                 ValueComponent.toString(components)));
        }
    }

    /**
     * Properties collected after this call are stored under the new key when endList runs.
     */
    public boolean beginList(String id, String level, String lfo)
    {
        listBlock = new ListBlock(id, level, lfo);
        return true;
    }

    /**
     * A block with no properties stores nothing. The key is reset, so an endList without a
     * matching beginList does nothing.
     */
    public void endList() 
    {
        if (listBlock != null)
        {
            int n = propertyList.size();
            if (n > 0)
            {
                Property[] properties = new Property[n];
                propertyList.toArray(properties);
                propertyList.clear();
                listBlockMap.put(listBlock, properties);
            }

            listBlock = null;
        }
    }
}
