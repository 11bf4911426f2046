/*
 * Extends the CSS parser with three at-rules: @property-group and @property-value define macros
 * with identifier parameters, and @translation loads a message table from a properties file.
 * atRule routes these keywords to propertyGroup, propertyValue and translation, which store
 * definitions in the two maps and the table in messageMap; other at-rules go to Parser. Each
 * declaration then reaches handleProperty, which expands group references into several properties
 * and value references inside expressions, tracking names under expansion in checkRecurse to
 * reject cycles. doHandleProperty finally rewrites _(...) calls through messageMap before passing
 * the property to handler.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.wxs.datatype.LanguageType;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

// A specialization of cssparser.Parser supporting:
// - Macros:
//   '@property-group' macro '{' declaration-group '}'
//   '@property-value' macro expr ';'
// - @translation uri ';'
//
// ParserEx implements macros in a very primitive fashion: a @property-group
// or a @property-value statement must occur before any reference to
// property-group or property-value in the style sheet.
public final class ParserEx extends Parser {
	// 'property-group' macro '{' declaration-group '}'
    private static final class PropertyGroup extends Macro {
		/**
		 * Declarations of the group body; expandGroup works on a clone with new Property objects
		 * when substituting arguments, so the stored definition stays unchanged.
		 */
		public Property[] properties;

		public PropertyGroup(String name,
							 String[] parameters,
							 Property[] properties,
							 int version) {
			super(name, parameters, version);
			this.properties = properties;
		}
	}

	// 'property-value' macro expr ';'
    private static final class PropertyValue extends Macro {
		/**
		 * Expression of the macro body; substituteFunction rewrites self-references in it when
		 * this definition replaces an earlier one of the same name.
		 */
		public ValueComponent[] value;

		public PropertyValue(String name,
							 String[] parameters,
							 ValueComponent[] value,
							 int version) {
			super(name, parameters, version);
			this.value = value;
		}
	}

    /**
     * Keyed by macro name; a definition replaced by a redefinition stays here under its renamed
     * key, such as "foo#0".
     */
    private HashMap<String, PropertyGroup> propertyGroups =
        new HashMap<String, PropertyGroup>();
    private HashMap<String, PropertyValue> propertyValues =
        new HashMap<String, PropertyValue>();

    /**
     * Bits of macroMask; each is set once the first macro of its kind is defined and is never
     * cleared, letting handleProperty skip expansion work while none exist.
     */
    private static final int PROPERTY_GROUP_MASK = 1;
    private static final int PROPERTY_VALUE_MASK = 2;

    private int macroMask;
    /**
     * Names of the macros currently being expanded, innermost on top; handleProperty empties it
     * before each expansion because an ExpandException thrown mid-recursion leaves pushed names
     * behind.
     */
    private Stack<String> checkRecurse = new Stack<String>();

    // key == messageId
    // value == translation
    private Map<String, String> messageMap = null;

    // Cf. '@' rule in Parser.
    protected void atRule() {
		// The lexeme still starts with '@', so substring(1) drops it before conversion;
		// "@translation" gives "translation".
		String name = ParseUtil.lexemeToIdent(
            scanner.getLexeme().substring(1));

		if ("property-group".equals(name))
			propertyGroup();
		else if ("property-value".equals(name))
			propertyValue();
		else if ("translation".equals(name))
			translation();
		else
			super.atRule();
	}

	private void translation() {
		// tokenLexeme = "@translation"

		nextToken(); // Past "@translation".
		skipSpace();

		String uri = null;

		// The location may be either a quoted string or url(...); anything else skips the whole
		// statement.
		switch (token) {
		case Scanner.STRING: // String.
			uri = ParseUtil.lexemeToString(scanner.getLexeme());
			break;
		case Scanner.URI: // URI().
			uri = ParseUtil.lexemeToURI(scanner.getLexeme());
			break;
		default:
			reportError("expected " + Scanner.tokenName(Scanner.STRING) +
						" or " + Scanner.tokenName(Scanner.URI) +
						", found " + Scanner.tokenName(token));
			skipStatement();
			return;
		}

		nextToken(); // Past URI().
		skipSpace();

		// The statement must end in ';'; otherwise the rest is skipped and no table is loaded.
		if (!matchToken(';')) {
			skipStatement();
			return;
		}

		nextToken(); // Past ';'.
		skipSpace();

		addMessageMap(uri);
	}

	private void addMessageMap(String uri) {
		URL url = resolveURI(uri); // Returns null if failed.

		if (url == null) {
			reportError("cannot convert \"" + uri + "\" to an URL");
			return;
		}

		Map<String, String> map = loadMessageMap(url); // Can return null.

		// The first @translation leaves messageMap non-null, holding an empty map if loading
		// fails, so doHandleProperty starts translating; later tables are merged, and an id
		// already present takes the later file's translation.
		if (messageMap == null) {
			if (map == null)
				map = new HashMap<String, String>();
			messageMap = map;
		} else {
			if (map != null)
				messageMap.putAll(map);
		}
	}

	/**
	 * Builds a map from default-language text to localized text. For .../msgs_en.properties with a
	 * French default locale, it loads that file and .../msgs_fr.properties (or, failing that, the
	 * class-loader resource named by the localized base name); title=Title in the first and
	 * title=Titre in the second map "Title" to "Titre". Returns null when the name misfits the
	 * pattern, the default locale already uses that language, a file is missing or no pair
	 * survives.
	 */
	private static Map<String, String> loadMessageMap(URL url) {
		// messages_id.properties
		String urlString = url.toExternalForm();

		if (!urlString.endsWith(".properties"))
			return null;

		final int xx = '_';
		int i = urlString.lastIndexOf(xx);
		if (i < 0)
			return null;

		final int lang = i + 1;
		int j = urlString.indexOf('.', lang);
		// The code must be exactly two characters between the last '_' and the next '.'; with '_'
		// at index 10, the '.' must be at index 13.
		if (j != lang + 2)
			return null;

		String defaultXX = urlString.substring(lang, j);
		if (!LanguageType.isKnownLanguage(defaultXX))
			return null;

		String ll = LocaleUtil.getIndividualLanguageCode(Locale.getDefault());
		if (defaultXX.equals(ll))
			return null;

		Properties kv = loadProperties(url); // Can return null.
		if (kv == null)
			return null;

		String localized =
			urlString.substring(0, lang) + ll + urlString.substring(j);

		URL localizedURL = null;

		try {
			localizedURL = new URL(localized);
		} catch (MalformedURLException e) {}

		Properties localizedKV = null;

		if (localizedURL != null)
			localizedKV = loadProperties(localizedURL);

		if (localizedKV == null) {
			// Fallback: look for the localized file by its base name on the class path.
			String baseName = URIComponent.getRawBaseName(localized);
			localizedURL =
				ParserEx.class.getClassLoader().getResource(baseName);
			if (localizedURL != null)
				localizedKV = loadProperties(localizedURL);
		}

		if (localizedKV == null)
			return null;

		Map<String, String> map = new HashMap<String, String>();
		String k, v;

		// The base file's value becomes the map key and the localized file's value for the same
		// property key becomes the translation; keys missing from the localized file, and values
		// blank after trimming on either side, are dropped.
		Iterator iter = kv.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			k = localizedKV.getProperty((String) entry.getKey());
			if (k != null) {
				k = k.trim();
				if (k.length() == 0)
					k = null;
			}

			if (k != null) {
				v = ((String) entry.getValue()).trim();
				if (v.length() == 0)
					v = null;

				if (v != null)
					map.put(v, k); // messageId -> translation
			}
		}

		return (map.size() == 0) ? null : map;
    }

	/**
	 * Returns null instead of throwing when the URL cannot be opened or read.
	 */
	private static Properties loadProperties(URL url) {
		Properties kv = new Properties();

		try {
			loadProperties(url, kv);
		} catch (IOException e) {
			kv = null;
		}

		return kv;
	}

	private static void loadProperties(URL url, Properties kv)
		throws IOException {

		// The stream is closed in finally whether or not load succeeds.
		InputStream in = url.openStream();

		try {
			kv.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Parses name(params) { declarations } and registers the group; any syntax failure skips the
	 * block and defines nothing.
	 */
	private void propertyGroup() {
		// tokenLexeme = "@property-group"

		Object[] obj = macro();
		if (obj == null)
			return;

		String name = (String) obj[0];
		String[] parameters = (String[]) obj[1];

		if (!matchToken('{')) {
			skipBlock();
			return;
		}

		nextToken(); // Past '{'.
		skipSpace();

		Property[] properties = properties();
		if (properties == null) {
			skipBlock();
			return;
		}

		if (!matchToken('}')) {
			skipBlock();
			return;
		}

		nextToken(); // Past '}'.
		skipSpace();

		addPropertyGroup(name, parameters, properties);
	}

	/**
	 * Parses the macro head name(p1, p2, ...) and returns a two-element array holding the name and
	 * the parameter names as String[]; foo() yields a zero-length array. The FUNCTION token
	 * already includes the opening parenthesis. On a syntax error it skips to the end of the
	 * declaration and returns null.
	 */
	private Object[] macro() {
		// tokenLexeme = "@property-group" or "@property-value".

		nextToken(); // Past the at-keyword.
		skipSpace();

		// The macro name is a function token.
		if (!matchToken(Scanner.FUNCTION)) {
			skipToEndOfDecl();
			return null;
		}

		String name = ParseUtil.lexemeToFunction(scanner.getLexeme());

		nextToken(); // Past '('.
		skipSpace();

		ArrayList parameters = new ArrayList();
		boolean first = true;

		while (token != ')') {
			if (!first) {
				if (!matchToken(',')) {
					skipToEndOfDecl();
					return null;
				}

				nextToken(); // Past ','.
				skipSpace();
			} else {
				first = false;
			}

			// A non-identifier ends the list, after which the check below requires ')'.
			if (token != Scanner.IDENT) // Ident.
				break;

			parameters.add(ParseUtil.lexemeToIdent(scanner.getLexeme()));

			nextToken(); // Past macro parameter name.
			skipSpace();
		}

		if (!matchToken(')')) {
			skipToEndOfDecl();
			return null;
		}

		nextToken(); // Past ')'.
		skipSpace();

		String[] sarray = new String[parameters.size()];
		parameters.toArray(sarray);

		Object[] obj = new Object[2];
		obj[0] = name;
		obj[1] = sarray;

		return obj;
    }

    /**
     * Collects declarations until '}' without consuming it, so propertyGroup can check it; stray
     * ';' between declarations are skipped. Returns null at end of input or on the first bad
     * declaration.
     */
    private Property[] properties() {
		ArrayList properties = new ArrayList();

		while (true) {
			if (token == ';') {
				// Note: any number of ';' are tolerated here.
				nextToken(); // Past ';'.
				skipSpace();
				continue;
			} else if (token == '}') {
				break;
			} else if (token == Scanner.EOF) { // EOF
				// '}' expected
				reportError("unexpected end of @property-group");
				return null;
			}

			Property property = property();
			if (property == null)
				return null;

			properties.add(property);
		}

		Property[] parray = new Property[properties.size()];
		properties.toArray(parray);

		return parray;
    }

    /**
     * Parses name: expr [!important] and leaves the terminating ';' or '}' unconsumed for
     * properties() to handle.
     */
    private Property property() {
		if (!matchToken(Scanner.IDENT)) { // Ident
			skipToEndOfDecl();
			return null;
		}

		String name = ParseUtil.lexemeToIdent(scanner.getLexeme());

		nextToken(); // Past IDENTIFIER
		skipSpace();

		if (!matchToken(':')) {
			skipToEndOfDecl();
			return null;
		}

		nextToken(); // Past ':'.
		skipSpace();

		ValueComponent[] components = expr();
		if (components == null) {
			skipToEndOfDecl();
			return null;
		}

		boolean important = false;

		if (token == Scanner.IMPORTANT_SYM) { // Important.
			important = true;
			nextToken(); // Past 'important'.
			skipSpace();
		}

		if (!matchToken(';', '}')) {
			skipToEndOfDecl();
			return null;
		}

		return new Property(name, components, important);
    }

    private void addPropertyGroup(String name, String[] parameters,
								  Property[] properties) {

		int version = 0;
		// A redefinition keeps the previous group under name#version and gives the new one the
		// next version; references to the same name inside the new body are redirected to the old
		// one, so a body can extend its predecessor. Defining foo twice stores the first as foo#0
		// and the second as foo with version 1; a third definition renames that one to foo#1.
		PropertyGroup pg = propertyGroups.remove(name);

		if (pg != null) {
			// Previously defined. Rename & re-save.
			version = pg.version + 1;
			pg.name = pg.name + '#' + Integer.toString(pg.version);
			propertyGroups.put(pg.name, pg);

			substituteGroup(name, pg.name, properties);
		}

		propertyGroups.put(name,
						   new PropertyGroup(name, parameters, properties,
											 version));

		macroMask |= PROPERTY_GROUP_MASK;
    }

    /**
     * Only property-group declarations whose value is a single call to groupName are rewritten, in
     * place; nested calls are not visited.
     */
    private static final void substituteGroup(String groupName,
											  String functionName,
											  Property[] properties) {
		for (Property property : properties) {
			if ("property-group".equals(property.name)) {
				ValueComponent[] components = property.components;

				if (components.length == 1 &&
					components[0].type == ValueComponent.FUNCTION && // Function().
					groupName.equals(components[0].functionName)) {

					components[0].functionName = functionName;
				}
			}
		}
    }

    private void propertyValue() {
		// tokenLexeme = "@property-value"

		Object[] obj = macro();
		if (obj == null)
			return;

		String name = (String) obj[0];
		String[] parameters = (String[]) obj[1];

		// macro() has already skipped the space after ')', so the expression starts at the current
		// token.
		ValueComponent[] value = expr();
		if (value == null) {
			skipToEndOfDecl();
			return;
		}

		if (!matchToken(';')) {
			skipToEndOfDecl();
			return;
		}

		nextToken(); // Past ';'.
		skipSpace();

		addPropertyValue(name, parameters, value);
    }

    private void addPropertyValue(String name, String[] parameters,
								  ValueComponent[] value) {

		int version = 0;
		// Same versioning as addPropertyGroup: the old value is kept under name#version and calls
		// to name inside the new expression, at any nesting depth, are redirected to it.
		PropertyValue pv = propertyValues.remove(name);

		if (pv != null) {
			// Previously defined. Rename & re-save.
			version = pv.version + 1;
			pv.name = pv.name + '#' + Integer.toString(pv.version);
			propertyValues.put(pv.name, pv);

			substituteFunction(name, pv.name, value);
		}

		propertyValues.put(name,
						   new PropertyValue(name, parameters, value,
											 version));

		macroMask |= PROPERTY_VALUE_MASK;
    }

    /**
     * Walks function arguments recursively; a matching call is renamed in place and its own
     * arguments are not visited.
     */
    private static final void substituteFunction(String valueName,
												 String functionName,
												 ValueComponent[] components) {
		for (ValueComponent c : components) {
			if (c.type == ValueComponent.FUNCTION) {
				if (valueName.equals(c.functionName))
					c.functionName = functionName;
				else
					substituteFunction(valueName, functionName,
									   c.functionArguments);
			}
		}
    }

    /**
     * Hook run for each parsed declaration. A property-group declaration is replaced by the
     * group's flattened properties, each then given value expansion when value macros exist; any
     * other declaration only gets value expansion. On an ExpandException the error is reported and
     * the declaration dropped, though properties of a group already passed on stay delivered.
     */
    protected void handleProperty(final String name,
								  ValueComponent[] components,
								  final boolean important) {

		if (macroMask == 0) {
			// No macros defined.
			doHandleProperty(name, components, important);
			return;
		}

		if (("property-group").equals(name) &&
			(macroMask & PROPERTY_GROUP_MASK) != 0) {
			// property-group found on LHS.

			popAll(checkRecurse);
			ArrayList properties = new ArrayList();

			try {
				expandGroup(new Property(name, components, important),
							properties, checkRecurse);
			} catch (ExpandException e) {
				reportError(e.getMessage());
				return;
			}

			for (Object object : properties) {
				Property property = (Property) object;

				ValueComponent[] value = property.components;

				if ((macroMask & PROPERTY_VALUE_MASK) != 0) {
					// property-value found on RHS.

					popAll(checkRecurse);

					try {
						value = expandValues(value, checkRecurse);
					} catch (ExpandException e) {
						reportError(e.getMessage());
						return;
					}
				}

				doHandleProperty(property.name, value, property.important);
			}
		} else if ((macroMask & PROPERTY_VALUE_MASK) != 0) {
			// property-value found on RHS.

			popAll(checkRecurse);

			try {
				components = expandValues(components, checkRecurse);
			} catch (ExpandException e) {
				reportError(e.getMessage());
				return;
			}

			doHandleProperty(name, components, important);
		} else {
			// Not a macro.
			doHandleProperty(name, components, important);
		}
	}

	private static final <T> void popAll(Stack<T> stack) {
		while (!stack.empty())
			stack.pop();
    }

	/**
	 * Translation runs after macro expansion, so _() calls produced by macros are translated too;
	 * components are rewritten in place before reaching handler.
	 */
	private void doHandleProperty(String name,
								  ValueComponent[] components,
								  boolean important) {

		if (messageMap != null) {
			for (ValueComponent component : components) {
				translateMessages(component, messageMap);
			}
		}

		handler.property(name, components, important);
	}

	// Resolves all _(messageId) or _(messageId, arg1, ...), recursively.
	private static void translateMessages(ValueComponent component,
										  Map<String, String> messageMap) {
		// A _() call whose first argument is a string becomes a string component; any other
		// function, including _ with a non-string first argument, is searched through its
		// arguments. Non-function components are left alone.
		if (component.type == ValueComponent.FUNCTION) { // Function().
			if ("_".equals(component.functionName) &&
				component.functionArguments.length >= 1 &&
				component.functionArguments[0].type == ValueComponent.STRING) { // String.

				String translation;
				ValueComponent[] args = component.functionArguments;
				final int count = args.length;

				if (count == 1) {
					translation =
						translateMessage(args[0].stringValue, messageMap);
				} else {
					String pattern =
						translateMessage(args[0].stringValue, messageMap);

					// With extra arguments, the translated first argument serves as the pattern
					// and each remaining argument's string value, itself translated, fills vals;
					// an argument without a string value contributes "???".
					String[] vals = new String[count - 1];

					String s;

					for (int i = 1; i < count; i++) {
						s = args[i].stringValue;

						if (s == null)
							vals[i - 1] = "???";
						else
							vals[i - 1] = translateMessage(s, messageMap);
					}

					translation =
						StringUtil.substituteVars(pattern, null, null, vals,
												  null);
				}

				// Morphs into a String.
				component.type = ValueComponent.STRING; // String.
				component.stringValue = translation;
				component.functionName = null;
				component.functionArguments = null;
			} else {
				for (ValueComponent a : component.functionArguments) {
					translateMessages(a, messageMap);
				}
			}
		}
	}

	/**
	 * Looks the id up after trimming and, on a hit, puts back as many leading and trailing spaces
	 * as the id had: "  Save " with Save mapped to Enregistrer gives "  Enregistrer ". On a miss
	 * the id is returned unchanged, spaces included. Only the space character is restored, not
	 * other whitespace removed by trim.
	 */
	private static String translateMessage(String messageId,
										   Map<String, String> messageMap) {
		String trimmed = messageId.trim();
		String translation = messageMap.get(trimmed);

		if (translation == null)
			translation = messageId;
		else {
			if (trimmed.length() > 0) {
				final int count = messageId.length();

				if (messageId.charAt(0) == ' ' ||
					messageId.charAt(count - 1) == ' ') {
					StringBuilder buf = new StringBuilder();
					int i = 0;

					// Handles leading spaces.
					while (i < count && messageId.charAt(i) == ' ') {
						buf.append(' ');
						++i;
					}

					buf.append(translation);
					i = count - 1;

					// Handles trailing spaces.
					while (i >= 0 && messageId.charAt(i) == ' ') {
						buf.append(' ');
						--i;
					}

					translation = buf.toString();
				}
			}
		}

		return translation;
	}

    /**
     * Carries a message for reportError; thrown on malformed group references, unknown or
     * recursive groups, recursive values and argument count mismatches.
     */
    private static final class ExpandException extends Exception {
		public ExpandException(String message) {
			super(message);
		}
    }

    private static final class Property {
		public String name;
		public ValueComponent[] components;
		public boolean important;

		public Property(String name, ValueComponent[] components,
						boolean important) {

			this.name = name;
			this.components = components;
			this.important = important;
		}
	}

    /**
     * version counts definitions of one name from 0 and forms the suffix of the renamed key when
     * the macro is replaced.
     */
    private static class Macro {
		public String name;
		public String[] parameters;
		public int version;

		protected Macro(String name, String[] parameters, int version) {
			this.name = name;
			this.parameters = parameters;
			this.version = version;
		}
	}

    /**
     * Appends the fully flattened declarations of the referenced group to properties, recursing
     * into nested property-group declarations. The name is pushed on checkRecurse meanwhile, so a
     * group that reaches itself, directly or through others, throws; since pg.name is pushed, a
     * redefinition referring to its predecessor foo#0 does not count as recursion.
     */
    private void expandGroup(Property group, ArrayList<Property> properties,
							 Stack<String> checkRecurse)
		throws ExpandException {

		// A reference must be exactly one function call, as in property-group: box(2px).
		if (group.components.length != 1 ||
			group.components[0].type != ValueComponent.FUNCTION) // Function().
			throw new ExpandException("syntax error in reference to "
									  + "property-group");

		PropertyGroup pg = propertyGroups.get(group.components[0]
															  .functionName);

		if (pg == null)
			throw new ExpandException('\'' + group.components[0].functionName
									  + "' unknown property-group");

		if (checkRecurse.contains(pg.name))
			throw new ExpandException('\'' + pg.name + "' recursive "
									  + "property-group");

		Property[] properties2 = pg.properties;
		ValueComponent[] arguments = group.components[0].functionArguments;

		// Substitution runs when either side is non-empty so that substitutionMap can report a
		// count mismatch.
		if (arguments.length > 0 || pg.parameters.length > 0) {
			LinearHashtable htable = substitutionMap(pg, arguments);

			properties2 = properties2.clone();

			for (int p = 0; p < properties2.length; ++p) {
				Property property = properties2[p];

				// Doesn't modify property.components in-place.
				properties2[p] =
					new Property(property.name,
								 substituteParameters(property.components,
											          htable),
								 property.important);
			}
		}

		checkRecurse.push(pg.name);

		for (Object object2 : properties2) {
			Property property = (Property) object2;

			if ("property-group".equals(property.name)) {
				expandGroup(property, properties, checkRecurse);
			} else {
				properties.add(property);
			}
		}

		checkRecurse.pop();
    }

    private static final LinearHashtable<String, ValueComponent>
		substitutionMap(Macro macro, ValueComponent[] arguments)
		throws ExpandException {

		// Yields messages such as: expected 2 arguments for property-group box, got 1.
		if (macro.parameters.length != arguments.length) {
			String what = (macro instanceof PropertyGroup) ?
				"property-group" : "property-value";

			throw new ExpandException("expected " + macro.parameters.length +
									  " arguments for " + what + ' ' +
									  macro.name + ", got " + arguments.length);
		}

		LinearHashtable<String, ValueComponent> htable =
			new LinearHashtable<String, ValueComponent>();

		for (int i = 0; i < arguments.length; ++i) {
			htable.put(macro.parameters[i], arguments[i]);
		}

		return htable;
    }

    /**
     * Returns a new array in which each identifier naming a parameter is replaced by its argument,
     * recursing into function arguments through copies; unaffected components are reused, not
     * copied.
     */
    private ValueComponent[] substituteParameters(ValueComponent[] components,
												  LinearHashtable<String, ValueComponent> htable) {
		ArrayList properties = new ArrayList();

		for (ValueComponent component : components) {
			switch (component.type) {
			case ValueComponent.IDENTIFIER: {
				// Ident
				ValueComponent argument =
					htable.get(component.stringValue);

				if (argument == null) {
					properties.add(component);
				} else if (argument.type == ValueComponent.FUNCTION &&
						   "argument-list".equals(argument.functionName)) {
					// An argument-list argument is spliced in place of the
					// parameter.

					ValueComponent[] carray = argument.functionArguments;

					// argument-list(1px solid red) bound to the parameter yields three components
					// in place of the one identifier.
					for (int i = 0; i < carray.length; ++i) {
						argument = carray[i];

						if (i == 0 && argument.operator != component.operator) {
							// The first spliced component takes the
							// parameter's operator.

							argument = argument.copy();
							argument.operator = component.operator;
						}

						properties.add(argument);
					}
				} else {
					// Copying leaves the argument component, which other occurrences of the
					// parameter also use, unaltered.
					if (argument.operator != component.operator) {
						argument = argument.copy();
						argument.operator = component.operator;
					}

					properties.add(argument);
				}
				break;
			}
			case ValueComponent.FUNCTION: { // Function().
				ValueComponent component2 = component.copy();

				component2.functionArguments =
					substituteParameters(component.functionArguments, htable);

				properties.add(component2);
				break;
			}
			default:
				properties.add(component);
				break;
			}
		}

		ValueComponent[] vcArray = new ValueComponent[properties.size()];
		properties.toArray(vcArray);

		return vcArray;
    }

    /**
     * Returns the input array itself when it holds no function call; otherwise a new array in
     * which each call is expanded by expandValue.
     */
    private ValueComponent[] expandValues(ValueComponent[] components,
										  Stack<String> checkRecurse)
		throws ExpandException {

		boolean found = false;

		for (ValueComponent component : components) {
			if (component.type == ValueComponent.FUNCTION) {
				found = true;
				break;
			}
		}

		if (!found)
			return components;

		ArrayList properties = new ArrayList();

		for (ValueComponent component : components) {
			if (component.type == ValueComponent.FUNCTION)
				expandValue(component, properties, checkRecurse);
			else
				properties.add(component);
		}

		ValueComponent[] vcArray = new ValueComponent[properties.size()];
		properties.toArray(vcArray);

		return vcArray;
    }

    /**
     * Appends the expansion of one function component to properties. A call naming no
     * property-value is kept as a copy with expanded arguments; a macro call is replaced by its
     * body, with parameters substituted and nested calls expanded recursively while its name is on
     * checkRecurse.
     */
    private void expandValue(ValueComponent component,
							 final ArrayList<ValueComponent> properties,
							 final Stack<String> checkRecurse)
		throws ExpandException {

		PropertyValue pv =
			propertyValues.get(component.functionName);

		if (pv == null) {
			// Not a property-value: expand its arguments.

			ValueComponent function = component.copy();

			function.functionArguments =
				expandValues(component.functionArguments, checkRecurse);

			properties.add(function);
			return;
		}

		if (checkRecurse.contains(pv.name))
			throw new ExpandException('\'' + pv.name + "' recursive "
									  + "property-value");

		ValueComponent[] value = pv.value;
		ValueComponent[] arguments = component.functionArguments;

		if (arguments.length > 0 || pv.parameters.length > 0) {
			value = substituteParameters(value, substitutionMap(pv, arguments));
		}

		checkRecurse.push(pv.name);

		// Recording where this expansion starts lets the call's operator be moved onto the first
		// component its body produces, even when that component came from a nested expansion.
		final int top = properties.size();

		for (ValueComponent component2 : value) {
			if (component2.type == ValueComponent.FUNCTION) { // Function().
				// Recurse.
				expandValue(component2, properties, checkRecurse);
			} else {
				properties.add(component2);
			}
		}

		if (properties.size() > top) {
			// top == index of first value added

			ValueComponent value2 = properties.get(top);

			// The first component added takes the reference's operator.
			if (value2.operator != component.operator) {
				value2 = value2.copy();
				value2.operator = component.operator;
				properties.set(top, value2);
			}
		}

		checkRecurse.pop();
    }

}
