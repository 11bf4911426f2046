/*
 * Parses a CSS style sheet into lookup tables. One maps simple selectors (an element name, a
 * class, or both) to their properties; the other maps @list blocks to theirs. parse resets all
 * state and then drives the CSS parser. Its callbacks (beginRule, selector, property, endRule,
 * beginList, endList) gather selectors and properties in temporary lists that exist only during
 * parse. At the end the selector map is frozen into two parallel arrays sorted by specificity.
 * getSelectors and getSelectorProperties read those arrays, and getListBlockProperties looks up a
 * list block by id, level and lfo.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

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

final class Styles
	extends HandlerBase
{
	/**
	 * A class is worth 1000 and an element name 1, so "p" is 1, ".MsoNormal" is 1000 and
	 * "p.MsoNormal" is 1001.
	 */
	public static final class Selector implements Comparable<Selector>
	{
		public final Name elementName;
		public final String className;
		public final int specificity; // elementName==null ? 0 : 1,
					      // + className==null ? 0 : 1000

		public Selector(Name elementName, String className)
		{
			this.elementName = elementName;
			this.className = className;
			this.specificity = (elementName == null ? 0 : 1) +
					   (className == null ? 0 : 1000);
		}

		@Override
		public int hashCode()
		{
			int hash = 0;

			if(elementName != null) {
				// Identity hashing matches the reference comparison of elementName in equals.
				hash ^= System.identityHashCode(elementName);
			}

			if(className != null) {
				hash ^= className.hashCode();
			}

			return hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj == null || !(obj instanceof Selector)) {
				return false;
			}

			Selector other = (Selector)obj;
			return elementName == other.elementName &&
				   ObjectUtil.equals(className, other.className);
		}

		/** Returns "elementName.className".
		  */
		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			toString(buf);
			return buf.toString();
		}

		/** Same as {@link #toString} but faster.
		  */
		public void toString(StringBuilder buf)
		{
			if(elementName != null) {
				buf.append(elementName.localPart);
			}

			if(className != null) {
				buf.append('.');
				buf.append(className);
			}
		}

		// Sorts by specificity, then by string form to discriminate
		// among selectors having equal specificity.

		@Override
		public int compareTo(Selector other)
		{
			// Ascending specificity, with ties broken by string form, so "p" sorts before "span";
			// the subtraction stays within 0..1001 and cannot overflow.
			int diff = specificity - other.specificity;
			if(diff == 0) {
				diff = toString().compareTo(other.toString());
			}

			return diff;
		}

		/**
		 * The element name is compared by reference, and the class must occur as a whole
		 * whitespace-separated word of the class attribute.
		 */
		public boolean matches(Element el)
		{
			if(elementName != null) {
				if(el.getName() != elementName) {
					return false;
				}
			}

			if(className != null) {
				String classValue = el.getAttribute(Constants.STYLE_CLASS_ATTR);
				if(classValue == null || !containsWord(classValue, className)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * For "a MsoNormal" and "MsoNormal": index 2 is preceded by a space and the match ends the
		 * string, so the result is true; "MsoNormalX" fails because 'X' follows the match.
		 */
		private static boolean containsWord(String word, String subword)
		{
			int index = word.indexOf(subword);
			while(index >= 0) {
				int index2 = index + subword.length();
				if((index == 0 || XMLText.isXMLSpace(word.charAt(index - 1))) &&
				   (index2 == word.length() || XMLText.isXMLSpace(word.charAt(index2)))) {
					return true;
				}

				// Once a match reaches the end of the string, no later occurrence can exist, so
				// the search stops.
				index = (index2 < word.length()) ? word.indexOf(subword, index + 1) : -1;
			}

			return false;
		}
	}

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

		@Override
		public int hashCode()
		{
			int hash = id.hashCode();
			if(level != null) {
				hash ^= level.hashCode();
			}

			if(lfo != null) {
				hash ^= lfo.hashCode();
			}

			return hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj == null || !(obj instanceof ListBlock)) {
				return false;
			}

			ListBlock other = (ListBlock)obj;
			return id.equals(other.id) && ObjectUtil.equals(level, other.level) && 
				   ObjectUtil.equals(lfo, other.lfo);
		}

		/**
		  * Returns "id:level lfo".
		  */
		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			toString(buf);
			return buf.toString();
		}

		/**
		  * Same as {@link #toString} but faster.
		  */
		public void toString(StringBuilder buf)
		{
			buf.append(id);

			if(level != null) {
				buf.append(':');
				buf.append(level);
			}

			if(lfo != null) {
				buf.append(' ');
				buf.append(lfo);
			}
		}
	}
	
	/**
	 * A property name in the style namespace paired with its value text.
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

		/**
		  * Returns "name: value".
		  */
		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			toString(buf);
			return buf.toString();
		}

		/**
		  * Same as {@link #toString} but faster.
		  */
		public void toString(StringBuilder buf)
		{
			buf.append(name.localPart);
			buf.append(": ");
			buf.append(value);
		}
	}

	public Styles() {
	}

	/**
	 * Every table is reset first, so a reused Styles holds only the last sheet parsed.
	 */
	public void parse(String source, URL baseURL, Console console)
	{
		this.console = console;
		this.styleSource = source;

		CSSParser parser = new CSSParser();
		parser.setHandler(this);

		selectorMap.clear();
		listBlockMap.clear();
		selectors = new Selector[0];
		selectorProperties = new Property[0][];

		shorthand = new ShorthandHandler(this);
		selectorList = new ArrayList<Selector>();
		propertyList = new ArrayList<Property>();
		listBlock = null;

		// During this call the callbacks fill selectorMap and listBlockMap through the temporary
		// lists set up above.
		parser.parse(styleSource, baseURL, null);

		shorthand = null;
		selectorList = null;
		propertyList = null;
		listBlock = null;

		styleSource = null;
		console = null;

		// Fill selectors and properties so as to be as fast
		// as possible to access.

		Map.Entry<Selector, Property[]>[] entries = getSelectorMapEntries();

		int n = entries.length;
		this.selectors = new Selector[n];
		selectorProperties = new Property[n][];

		for(int i = 0; i < n; ++i) {
			Map.Entry<Selector, Property[]> entry = entries[i];
			selectors[i] = entry.getKey();
			selectorProperties[i] = entry.getValue();
		}
	}

	private Map.Entry<Selector, Property[]>[] getSelectorMapEntries()
	{
		int n = selectorMap.size();
		// Generic arrays cannot be created directly, hence the raw Map.Entry array.
		Map.Entry<Selector, Property[]>[] entries = new Map.Entry[n];

		selectorMap.entrySet().toArray(entries);
		if(n > 1) {
			Arrays.sort(entries, 
				    new Comparator<Map.Entry<Selector, Property[]>>() {
				@Override
				public int compare(Map.Entry<Selector, Property[]> e1, 
						   Map.Entry<Selector, Property[]> e2) {
					return e1.getKey().compareTo(e2.getKey());
				}
			});
		}

		return entries;
	}

	/**
	  * Returns a snapshot of this Styles.
	  */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		toString(buf);
		return buf.toString();
	}

	/**
	  * Same as {@link #toString} but faster.
	  */
	public void toString(StringBuilder buf)
	{
		// Reads the maps rather than the frozen arrays.
		Map.Entry<Selector, Property[]>[] entries = getSelectorMapEntries();
		int n = entries.length;

		for(int i = 0; i < n; ++i) {
			Map.Entry<Selector, Property[]> entry = entries[i];

			if(i > 0) {
				buf.append("\n\n");
			}

			buf.append(entry.getKey().toString());
			toString(entry.getValue(), buf);
		}

		n = listBlockMap.size();
		if(n > 0) {
			// List blocks sort by their "id:level lfo" string form.
			Map.Entry<ListBlock, Property[]>[] entries2 = new Map.Entry[n];

			listBlockMap.entrySet().toArray(entries2);
			if(n > 1) {
				Arrays.sort(entries2, 
					    new Comparator<Map.Entry<ListBlock, Property[]>>() {
					@Override
					public int compare(Map.Entry<ListBlock, Property[]> e1, 
							   Map.Entry<ListBlock, Property[]> e2) {
						return e1.getKey().toString().compareTo(e2.getKey().toString());
					}
				});
			}

			buf.append("\n\n");

			for(int i = 0; i < n; ++i) {
				Map.Entry<ListBlock, Property[]> entry = entries2[i];

				if(i > 0) {
					buf.append("\n\n");
				}

				buf.append("@list ");

				buf.append(entry.getKey().toString());
				toString(entry.getValue(), buf);
			}
		}
	}

	private static void toString(Property[] properties, StringBuilder buf)
	{
		buf.append(" {\n");
		for(Property prop : properties) {
			buf.append("    ");
			buf.append(prop.toString());
			buf.append(";\n");
		}
		buf.append("}");
	}

	/**
	  * After having been parsed, this Styles has its selectors and 
	  * properties stored in a pair of parallel arrays.
	  */
	public Selector[] getSelectors()
	{
		return selectors;
	}

	public Property[] getSelectorProperties(int index)
	{
		return selectorProperties[index];
	}

	/**
	 * Builds a lookup key; a null level or lfo matches only a block stored with null there, and
	 * null is returned when no block matches.
	 */
	public Property[] getListBlockProperties(String id, String level, String lfo) 
	{
		ListBlock listBlock = new ListBlock(id, level, lfo);
		return listBlockMap.get(listBlock);
	}

	// Callback.

	public void error(URL sourceURL, int line, int column, String message)
	{
		int n = styleSource.length();
		int lineNum = 1;
		int start = (line == 1) ? 0 : -1;
		int end = -1;

		for(int i = 0; i < n; ++i) {
			char c = styleSource.charAt(i);
			if(c == '\n') {
				++lineNum;

				if(lineNum == line) {
					start = i + 1;
				} else if(lineNum == line + 1) {
					end = i;
					break;
				}
			}
		}

		// If the line number is past the last line, the whole source is shown.
		if(start < 0) {
			start = 0;
		}
		if(end < 0) {
			end = n;
		}

		String nearSource = styleSource.substring(start, end);

		console.showMessage(Msg.msg("cssParseErrorNear", line, nearSource.trim(), 
					    message),
				    Console.MessageType.DEBUG);
	}

	public boolean beginPage(String name, String pseudoClass)
	{
		// Do not process @page rules.
		return (false);
	}

	public boolean beginFontFace()
	{
		// Do not process @font-face rules.
		return false;
	}

	public void beginRule()
	{
		selectorList.clear();
	}

	public void endRule()
	{
		// All selectors of one rule share the same Property array.
		int n = propertyList.size();

		if(n > 0) {
			Property[] properties = new Property[n];
			propertyList.toArray(properties);
			propertyList.clear();

			// Each selector collected by selector() receives this rule's properties.
			for(Selector selector : selectorList) {
				// Note: duplicate selectors overwrite each other.
				selectorMap.put(selector, properties);
			}

			selectorList.clear();
		}
	}

	/**
	 * Only one compound selector is kept, and it must have an unprefixed type, a single
	 * non-negated class, or both; "*" counts as no name. For example, "p.Foo" keeps (p, Foo),
	 * while "p:first-child" clears name and adds nothing.
	 */
	public void selector(SelectorComponent[] components)
	{
		// Discard selectors such as "E1 E2", "E1 > E2", "E1 + E2", etc.

		if(components.length == 1) {
			SelectorComponent selector = components[0];

			String name = null;
			TypeSelector typeSelector = selector.typeSelector;
			if(typeSelector != null &&
			   typeSelector.elementPrefix == null) {
				name = typeSelector.elementName;
				if(name != null && "*".equals(name)) {
					name = null;
				}
			}

			String className = null;
			SimpleSelector[] simpleSelectors = selector.simpleSelectors;
			if(simpleSelectors != null) {
				switch(simpleSelectors.length) {
				case 0:
					break;
				case 1:
					SimpleSelector s = simpleSelectors[0];
					if(!s.negated && (s instanceof AttributeSelector)) {
						AttributeSelector as = (AttributeSelector)s;
						if(as.prefix == null &&
						   as.name == null &&
						   as.matcher.charAt(0) == '.' &&
						   as.value != null) {
							className = as.value;
							break;
						}
					}
					name = null;
					break;
				default:
					name = null;
				}
			}

			if(name != null || className != null) {
				// Element names are placed in the XHTML namespace.
				Name elementName = (name == null) ? null : Name.get(Namespace.XHTML,
										    name);
				selectorList.add(new Selector(elementName, className));
			}
		}
	}

	public void beginProperties()
	{
		propertyList.clear();
	}

	public void property(String property, ValueComponent[] value,
			     boolean priority)
	{
		if(!shorthand.property(property, value, priority)) {
			// A repeated property replaces the earlier one and moves to the end, so "color: red;
			// color: blue" keeps a single color: blue.
			Name name = Name.get(Constants.STYLE_NAMESPACE, property);

			int n = propertyList.size();
			for(int i = 0; i < n; ++i) {
				Property p = propertyList.get(i);
				if(p.name == name) {
					propertyList.remove(i);
					break;
				}
			}

			Property property2 = new Property(name, ValueComponent.toString(value));
			propertyList.add(property2);
		}
	}

	public boolean beginList(String id, String level, String lfo) 
	{
		// Returns true to accept the block; its properties are collected until endList.
		listBlock = new ListBlock(id, level, lfo);
		return true;
	}

	public void endList()  
	{
		if(listBlock != null) {
			int n = propertyList.size();

			// A list block with no properties is not stored.
			if(n > 0) {
				Property[] properties = new Property[n];
				propertyList.toArray(properties);
				propertyList.clear();

				// Note: duplicate listBlock-s overwrite each other.
				listBlockMap.put(listBlock, properties);
			}

			listBlock = null;
		}
	}

	// Private.

	private HashMap<Selector, Property[]> selectorMap = new HashMap<Selector, Property[]>();
	private HashMap<ListBlock, Property[]> listBlockMap = new HashMap<ListBlock, Property[]>();
	private Selector[] selectors = new Selector[0];
	private Property[][] selectorProperties = new Property[0][];
	private Console console;
	private String styleSource;
	private ShorthandHandler shorthand;
	private ArrayList<Selector> selectorList;
	private ArrayList<Property> propertyList;
	private ListBlock listBlock;
}
