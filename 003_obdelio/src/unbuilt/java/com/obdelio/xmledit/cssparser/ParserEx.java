/*
 * Adds @property-group and @property-value macros to the CSS parser. atRule sends the two at-rules
 * to definition parsers, which read a name and parameter list through macro() and store the body
 * in one of two maps keyed by name. Each declaration later reaching handleProperty is expanded: a
 * property-group reference becomes the group's list of properties, and property-value calls inside
 * values are replaced by their bodies, with arguments substituted for parameter IDENTs, before the
 * results go to the handler. A stack of macro names under expansion is shared by every expansion
 * and detects recursion. Redefining a macro renames the older definition so that references inside
 * the new body still reach it.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.util.LinearHashtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * CSS parser which adds macros to regular CSS.
 *
 * <pre>
 * '&#64;property-group' FUNCTION parameter-list '{' property-declarations '}'
 * '&#64;property-value' FUNCTION parameter-list value-component-expression ';'
 *
 * parameter-list :
 * (IDENT (',' IDENT)*)? ')'
 * </pre>
 *
 * <p>A property-group is referenced by a declaration such as
 * <tt>property-group: name(arg, ...)</tt>. A property-value is referenced
 * like any function inside the value of a property.
 * Inside a definition, an IDENT equal to a parameter name is replaced by the
 * corresponding argument. An argument of the form
 * <tt>argument-list(...)</tt> is replaced by all its arguments.
 *
 * <p>A macro may be redefined. References to the macro made inside its new
 * definition then refer to its previous definition.
 *
 * <p>The following are reported as errors:
 * <ul>
 * <li>reference to an unknown property-group;</li>
 * <li>syntax error in a reference to a property-group;</li>
 * <li>number of arguments in a reference not matching the number of
 * parameters of the definition;</li>
 * <li>recursive property-group or property-value.</li>
 * </ul>
 */
public final class ParserEx extends Parser
{
    /**
     * Carries an expansion failure; handleProperty passes its message to reportError and drops the
     * rest of the declaration.
     */
    private static final class ExpandException extends Exception
    {
        public ExpandException(String message) {
            super(message);
        }
    }

    /**
     * One declaration inside a property-group body, or one produced by expanding a reference.
     */
    private static final class Property
    {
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
     * name is the key the macro is stored under, and version counts how many definitions of that
     * name came before this one, starting at 0.
     */
    private static class Macro
    {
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
     * Stores the body's declarations; each reference re-expands these.
     */
    private static final class PropertyGroup extends Macro
    {
        public Property[] properties;

        public PropertyGroup(String name, String[] parameters,
                             Property[] properties,
                             int version) {
            super(name, parameters, version);
            this.properties = properties;
        }
    }

    /**
     * Stores the body's value expression; calls to it are replaced by these components.
     */
    private static final class PropertyValue extends Macro
    {
        public ValueComponent[] value;

        public PropertyValue(String name, String[] parameters,
                             ValueComponent[] value,
                             int version) {
            super(name, parameters, version);
            this.value = value;
        }
    }

    /**
     * Current definitions are under their plain name; an older definition stays reachable under a
     * renamed key such as "box#0".
     */
    private HashMap<String,PropertyGroup> propertyGroups =
        new HashMap<String,PropertyGroup>();

    private HashMap<String,PropertyValue> propertyValues =
        new HashMap<String,PropertyValue>();

    /**
     * Bits of macroMask; while a bit is clear, handleProperty skips that kind of expansion
     * entirely.
     */
    private static final int PROPERTY_GROUP_MASK = 1;
    private static final int PROPERTY_VALUE_MASK = 2;

    /**
     * Tells which kinds of macros have been defined so far.
     */
    private int macroMask;

    /**
     * Names of the macros being expanded, used to detect recursion.
     */
    private Stack<String> checkRecurse = new Stack<String>();


    /**
     * The lexeme's first character, the '@', is dropped before the rest is turned into an
     * identifier; any other at-rule is left to the base parser.
     */
    @Override
    protected void atRule()
    {
        String ident = ParseUtil.lexemeToIdent(scanner.getLexeme().substring(1));

        if ("property-group".equals(ident))
            propertyGroup();
        else if ("property-value".equals(ident))
            propertyValue();
        else
            super.atRule();
    }

    /**
     * Parses "name(params) { declarations }"; a missing brace or a bad declaration skips the block
     * and defines nothing, so only a fully parsed group reaches addPropertyGroup.
     */
    private void propertyGroup()
    {
        // macro() has already resynchronized the input when it returns null, so no extra skipping
        // is needed here.
        Object[] result = macro();
        if (result == null)
            return;

        String name = (String) result[0];
        String[] parameters = (String[]) result[1];

        if (!matchToken('{')) {
            skipBlock();
            return;
        }
        nextToken();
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
        nextToken();
        skipSpace();

        addPropertyGroup(name, parameters, properties);
    }

    /**
     * Reads the FUNCTION token, which in CSS includes the opening parenthesis, and then IDENT
     * parameters separated by commas, consuming through ')' and any following space. For example,
     * "box(w, h)" yields {"box", {"w", "h"}} and "box()" yields an empty parameter array; on a
     * syntax error it skips to the end of the declaration and returns null.
     */
    private Object[] macro()
    {
        nextToken();
        skipSpace();

        // -28: FUNCTION token
        if (!matchToken(-28)) {
            skipToEndOfDecl();
            return null;
        }
        String name = ParseUtil.lexemeToFunction(scanner.getLexeme());

        nextToken();
        skipSpace();

        ArrayList<String> list = new ArrayList<String>();
        boolean first = true;

        // The loop stops at ')' or at any non-IDENT token; the ')' check after the loop decides
        // whether the list was well formed.
        while (true) {
            if (token == ')')
                break;

            // The first parameter needs no comma before it, but every later one does.
            if (first)
                first = false;
            else {
                if (!matchToken(',')) {
                    skipToEndOfDecl();
                    return null;
                }
                nextToken();
                skipSpace();
            }

            // -8: IDENT token
            if (token != -8)
                break;

            list.add(ParseUtil.lexemeToIdent(scanner.getLexeme()));
            nextToken();
            skipSpace();
        }

        if (!matchToken(')')) {
            skipToEndOfDecl();
            return null;
        }
        nextToken();
        skipSpace();

        String[] parameters = new String[list.size()];
        list.toArray(parameters);

        return new Object[] {name, parameters};
    }

    /**
     * Collects declarations until '}', which is left unconsumed for propertyGroup to match; stray
     * ';' tokens between declarations are skipped. It returns null at end of input or at the first
     * bad declaration.
     */
    private Property[] properties()
    {
        ArrayList<Property> list = new ArrayList<Property>();

        while (true) {
            if (token == ';') {
                nextToken();
                skipSpace();
            } else {
                switch (token) {
                case -1: // End of input.
                    reportError("unexpected end of @property-group");
                    return null;
                case '}':
                    Property[] properties = new Property[list.size()];
                    list.toArray(properties);
                    return properties;
                default:
                    Property property = property();
                    if (property == null)
                        return null;

                    list.add(property);
                    break;
                }
            }
        }
    }

    /**
     * Parses "IDENT : expr [!important]" and requires ';' or '}' to follow without consuming it,
     * so properties() either skips the ';' or stops at '}', letting the last declaration omit its
     * semicolon.
     */
    private Property property()
    {
        // -8: IDENT token
        if (!matchToken(-8)) {
            skipToEndOfDecl();
            return null;
        }
        String name = ParseUtil.lexemeToIdent(scanner.getLexeme());

        nextToken();
        skipSpace();
        if (!matchToken(':')) {
            skipToEndOfDecl();
            return null;
        }
        nextToken();
        skipSpace();

        ValueComponent[] components = expr();
        if (components == null) {
            skipToEndOfDecl();
            return null;
        }

        boolean important = false;
        // -16: "!important" token
        if (token == -16) {
            important = true;
            nextToken();
            skipSpace();
        }

        if (!matchToken(';', '}')) {
            skipToEndOfDecl();
            return null;
        }

        return new Property(name, components, important);
    }

    /**
     * With "box" defined three times, the first gets version 0; the second renames it to "box#0"
     * and gets version 1; the third renames that one to "box#1" and gets version 2.
     */
    private void addPropertyGroup(String name, String[] parameters,
                                  Property[] properties)
    {
        int version = 0;

        PropertyGroup group = propertyGroups.remove(name);
        if (group != null) {
            // Allow @property-group to be redefined.

            version = group.version + 1;
            // The renamed definition keeps its body; its recursion checks now use the new name as
            // well.
            group.name += '#' + Integer.toString(group.version);
            propertyGroups.put(group.name, group);

            // References to this property-group found in its new definition
            // now refer to the previous, renamed, definition.
            substituteGroup(name, group.name, properties);
        }
        propertyGroups.put(name, new PropertyGroup(name, parameters,
                                                   properties, version));

        // Records that a group exists, which turns on group expansion in handleProperty.
        macroMask |= PROPERTY_GROUP_MASK;
    }

    /**
     * Only declarations of the body named property-group whose whole value is one call of the old
     * name are retargeted, by changing functionName on the component itself; any other form is
     * left and is reported later when expanded.
     */
    private static final void substituteGroup(String oldName, String newName,
                                              Property[] properties)
    {
        // Allow @property-group to be redefined.

        for (int i = 0; i < properties.length; i++) {
            Property property = properties[i];

            if (!"property-group".equals(property.name))
                continue;

            ValueComponent[] components = property.components;
            if (components.length == 1 &&
                components[0].type == -28 &&
                oldName.equals(components[0].functionName))
                components[0].functionName = newName;
        }
    }

    /**
     * Parses "name(params) expression ;"; unlike a group, the body is one value expression rather
     * than a block.
     */
    private void propertyValue()
    {
        Object[] result = macro();
        if (result == null)
            return;

        String name = (String) result[0];
        String[] parameters = (String[]) result[1];

        ValueComponent[] components = expr();
        if (components == null) {
            skipToEndOfDecl();
            return;
        }

        if (!matchToken(';')) {
            skipToEndOfDecl();
            return;
        }
        nextToken();
        skipSpace();

        addPropertyValue(name, parameters, components);
    }

    /**
     * Uses the same renaming and versioning as addPropertyGroup, so "pad#0" names the first of two
     * definitions of "pad".
     */
    private void addPropertyValue(String name, String[] parameters,
                                  ValueComponent[] components)
    {
        int version = 0;

        PropertyValue value = propertyValues.remove(name);
        if (value != null) {
            // Allow @property-value to be redefined.

            version = value.version + 1;
            value.name += '#' + Integer.toString(value.version);
            propertyValues.put(value.name, value);
            substituteFunction(name, value.name, components);
        }
        propertyValues.put(name, new PropertyValue(name, parameters,
                                                   components, version));

        macroMask |= PROPERTY_VALUE_MASK;
    }

    /**
     * Renames calls of the old name at any depth and descends into the arguments of other
     * functions, but not into those of a renamed call. For a new body "g(pad(x))", the inner call
     * becomes "pad#0(x)".
     */
    private static final void substituteFunction(String oldName, String newName,
                                                 ValueComponent[] components)
    {
        for (int i = 0; i < components.length; i++) {
            ValueComponent component = components[i];

            if (component.type == -28) {
                if (oldName.equals(component.functionName))
                    component.functionName = newName;
                else
                    substituteFunction(oldName, newName,
                                       component.functionArguments);
            }
        }
    }

    /**
     * With no macros defined, declarations pass straight to the handler. A property-group
     * declaration is first flattened into a list of properties, each then getting property-value
     * expansion on its own; any other declaration gets value expansion only. An ExpandException
     * reports its message and ends handling of this declaration.
     */
    @Override
    protected void handleProperty(String name, ValueComponent[] components,
                                  boolean important)
    {
        if (macroMask == 0) {
            handler.property(name, components, important);
            return;
        }

        if ("property-group".equals(name) &&
            (macroMask & PROPERTY_GROUP_MASK) != 0) {
            Property property = new Property(name, components, important);

            // A throw inside an expansion skips the pops, so names from an earlier failed
            // expansion may still be on the stack and must be cleared first.
            popAll(checkRecurse);

            ArrayList<Property> list = new ArrayList<Property>();
            try {
                expandGroup(property, list, checkRecurse);
            } catch (ExpandException e) {
                reportError(e.getMessage());
                return;
            }

            int size = list.size();
            for (int i = 0; i < size; i++) {
                property = (Property) list.get(i);
                components = property.components;

                // Group bodies may call property-values, so each expanded property has its value
                // expanded too, starting from an empty stack.
                if ((macroMask & PROPERTY_VALUE_MASK) != 0) {
                    popAll(checkRecurse);

                    try {
                        components = expandValues(components, checkRecurse);
                    } catch (ExpandException e) {
                        reportError(e.getMessage());
                        return;
                    }
                }

                handler.property(property.name, components, property.important);
            }
        } else {
            if ((macroMask & PROPERTY_VALUE_MASK) != 0) {
                popAll(checkRecurse);

                try {
                    components = expandValues(components, checkRecurse);
                } catch (ExpandException e) {
                    reportError(e.getMessage());
                    return;
                }
            }

            handler.property(name, components, important);
        }
    }

    /**
     * Empties the stack one pop at a time.
     */
    private static final <T> void popAll(Stack<T> stack)
    {
        while (!stack.empty())
            stack.pop();
    }

    /**
     * Appends the referenced group's properties to list, expanding nested property-group
     * declarations depth-first so the output keeps body order. The reference must be exactly one
     * call, as in "property-group: box(10px, 20px)". If group a contains "property-group: b()" and
     * b contains "property-group: a()", expanding a pushes "a", expanding b finds "a" on the stack
     * and throws.
     */
    private void expandGroup(Property property, ArrayList<Property> list,
                             Stack<String> checkRecurse)
        throws ExpandException
    {
		// property-group: func();

        if (property.components.length != 1 ||
            property.components[0].type != -28)
            throw new ExpandException("syntax error in reference to property-group");

        PropertyGroup group = propertyGroups.get(property.components[0].functionName);
        if (group == null) {
            throw new ExpandException("'" + property.components[0].functionName +
                               "' unknown property-group");
        }

        if (checkRecurse.contains(group.name))
            throw new ExpandException("'" + group.name + "' recursive property-group");

        Property[] properties = group.properties;

        ValueComponent[] parameters = property.components[0].functionArguments;
        // When neither side has parameters, the stored properties are used as they are; otherwise
        // substitutionMap also checks that the counts match.
        if (parameters.length > 0 || group.parameters.length > 0) {
            LinearHashtable<String,ValueComponent> subst = substitutionMap(group, parameters);

            // Substitute all parameter references.

            properties = (Property[]) properties.clone();
            for (int i = 0; i < properties.length; i++) {
                Property m = properties[i];
                properties[i] = new Property(m.name,
                                             substituteParameters(m.components, subst),
                                             m.important);
            }
        }

        // Pushed only after lookup and substitution succeed, and popped after the whole body has
        // been expanded.
        checkRecurse.push(group.name);

        for (int i = 0; i < properties.length; i++) {
            Property p = properties[i];

            if ("property-group".equals(p.name))
                expandGroup(p, list, checkRecurse);
            else
                list.add(p);
        }

        checkRecurse.pop();
    }

    /**
     * Maps each parameter to the argument at the same position. Parameters {w, h} with arguments
     * {10px, 20px} give w→10px and h→20px; three arguments throw "expected 2 arguments for
     * property-group box, got 3".
     */
    private static final LinearHashtable<String,ValueComponent> substitutionMap(Macro macro,
                                                            ValueComponent[] arguments)
        throws ExpandException
    {
        if (macro.parameters.length != arguments.length) {
            String kind = macro instanceof PropertyGroup ?
                                       "property-group" : "property-value";

            throw new ExpandException("expected " + macro.parameters.length +
                                      " arguments for " + kind + " " + macro.name +
                                      ", got " + arguments.length);
        }

        LinearHashtable<String,ValueComponent> subst = new LinearHashtable<String,ValueComponent>();
        for (int i = 0; i < arguments.length; i++)
            subst.put(macro.parameters[i], arguments[i]);

        return subst;
    }

    /**
     * Builds a new array: IDENTs naming a parameter are replaced, functions are copied with their
     * arguments substituted recursively, and any other component is kept as the same object.
     */
    private ValueComponent[] substituteParameters(ValueComponent[] components,
                                                  LinearHashtable<String,ValueComponent> subst)
    {
        ArrayList<ValueComponent> list = new ArrayList<ValueComponent>();

        for (int i = 0; i < components.length; i++) {
            ValueComponent component = components[i];

            switch (component.type) {
            case -8: // IDENT
                ValueComponent replaced = subst.get(component.stringValue);
                if (replaced == null)
                    list.add(component);
                else {
                    // With parameter m bound to "argument-list(1px 2px)", "margin: m" yields the
                    // two components 1px and 2px; an empty argument-list() removes the reference.
                    if (replaced.type == -28 &&
                        "argument-list".equals(replaced.functionName)) {
                        // The parameter is replaced by all the arguments
                        // of argument-list().

                        ValueComponent[] arguments = replaced.functionArguments;

                        int j = 0;

                        if (arguments.length > 0) {
                            ValueComponent first = arguments[0];

                            // The first substituted component takes the
                            // operator of the parameter reference.
                            if (first.operator != component.operator) {
                                first = first.copy();
                                first.operator = component.operator;
                            }

                            list.add(first);
                            ++j;
                        }

                        while (j < arguments.length) {
                            list.add(arguments[j]);
                            ++j;
                        }
                    } else {
                        // The substituted component takes the operator of
                        // the parameter reference.
                        if (replaced.operator != component.operator) {
                            replaced = replaced.copy();
                            replaced.operator = component.operator;
                        }

                        list.add(replaced);
                    }
                }
                break;

            case -28: // FUNCTION
                // Copying keeps the function component of the stored body unchanged while its
                // arguments are replaced.
                ValueComponent value = component.copy();
                value.functionArguments = substituteParameters(component.functionArguments, subst);
                list.add(value);
                break;

            default:
                list.add(component);
                break;
            }
        }

        ValueComponent[] substituted = new ValueComponent[list.size()];
        list.toArray(substituted);
        return substituted;
    }

    /**
     * Returns the input array itself when it has no function call; otherwise each call is expanded
     * by expandValue, which may add zero, one or several components in its place.
     */
    private ValueComponent[] expandValues(ValueComponent[] components,
                                          Stack<String> checkRecurse)
        throws ExpandException
    {
        boolean needed = false;
        for (int i = 0; i < components.length; i++) {
            if (components[i].type == -28) {
                needed = true;
                break;
            }
        }

        if (!needed)
            return components;

        ArrayList<ValueComponent> list = new ArrayList<ValueComponent>();
        for (int i = 0; i < components.length; i++) {
            ValueComponent component = components[i];

            if (component.type == -28)
                expandValue(component, list, checkRecurse);
            else
                list.add(component);
        }

        ValueComponent[] expanded = new ValueComponent[list.size()];
        list.toArray(expanded);
        return expanded;
    }

    /**
     * A function that is not a property-value is kept, with its arguments expanded. A
     * property-value call is replaced by its body, after argument substitution, with calls inside
     * that body expanded recursively, so one value may use another.
     */
    private void expandValue(ValueComponent component,
                             ArrayList<ValueComponent> list,
                             Stack<String> checkRecurse)
        throws ExpandException
    {
        PropertyValue f = propertyValues.get(component.functionName);
        if (f == null) {
            // Not a property-value: keep the function, expanding its
            // arguments.

            ValueComponent c = component.copy();
            c.functionArguments = expandValues(component.functionArguments,
                                               checkRecurse);
            list.add(c);
            return;
        }

        // A value x whose body calls y, while y calls x, throws here when the inner call to x is
        // reached.
        if (checkRecurse.contains(f.name))
            throw new ExpandException("'" + f.name + "' recursive property-value");

        ValueComponent[] components = f.value;

        ValueComponent[] parameters = component.functionArguments;
        // Arguments are substituted before expansion; calls among them are expanded in the loop
        // below as part of the body.
        if (parameters.length > 0 || f.parameters.length > 0) {
            LinearHashtable<String,ValueComponent> subst = substitutionMap(f, parameters);
            components = substituteParameters(components, subst);
        }

        checkRecurse.push(f.name);

        // Marks where this call's output starts in the shared list, so only the first component it
        // produces takes the reference's operator.
        int from = list.size();

        for (int i = 0; i < components.length; i++) {
            ValueComponent c = components[i];

            if (c.type == -28)
                expandValue(c, list, checkRecurse);
            else
                list.add(c);
        }

        // A body may expand to nothing, in which case there is no first component to adjust.
        if (list.size() > from) {
            ValueComponent c = list.get(from);

            // The first expanded component takes the operator of the
            // property-value reference.
            if (c.operator != component.operator) {
                c = c.copy();
                c.operator = component.operator;
                list.set(from, c);
            }
        }

        // Reached only without a throw; after a failure handleProperty clears the stack instead.
        checkRecurse.pop();
    }
}
