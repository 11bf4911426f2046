/*
 * Represents one property element, made of a name, a type and a textual value, and later sets it
 * on an object through a public setter. startElement reads and checks the attributes; endElement
 * pops this loader and hands the property to the enclosing BeanPropertyList loader. apply looks up
 * the setter named set plus the capitalized name with the exact parameter type. It converts the
 * value, or falls back to a public static final field of that name, then invokes the setter.
 * Failures are recorded in spec.errorList.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.xml.sax.Attributes;

/*package*/ final class BeanProperty extends GUIItemSpec {
	/**
	 * Each constant's toString is the exact spelling accepted for the type attribute.
	 */
	public enum Type {
		BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, COLOR,
		FONT;

		@Override
		public String toString() {
			switch (this) {
			case BOOLEAN:
				return "boolean";

			case BYTE:
				return "byte";

			case CHAR:
				return "char";

			case SHORT:
				return "short";

			case INT:
				return "int";

			case LONG:
				return "long";

			case FLOAT:
				return "float";

			case DOUBLE:
				return "double";

			case STRING:
				return "String";

			case COLOR:
				return "Color";

			case FONT:
				return "Font";

			default:
				return "???";
			}
		}
	}

	public String name;
	public Type type;
	public String value;

	@Override
	public void startElement(String name, Attributes attributes, GUISpec spec) {
		if ("property".equals(name)) {
			if (systemId == null) {
				recordLocation(spec);

				this.name = getNMTOKEN(attributes, "name", null);
				if (this.name == null)
					missingOrInvalidAttribute("name", spec);

				this.value = attributes.getValue("value");
				if (this.value == null)
					missingOrInvalidAttribute("value", spec);

				// Any type spelling not listed, a missing attribute included, clears value so
				// endElement drops the property; a kept property therefore always has a type.
				String value = attributes.getValue("type");
				if ("boolean".equals(value)) {
					this.type = Type.BOOLEAN;

				} else if ("byte".equals(value)) {
					this.type = Type.BYTE;

				} else if ("char".equals(value)) {
					this.type = Type.CHAR;

				} else if ("short".equals(value)) {
					this.type = Type.SHORT;

				} else if ("int".equals(value)) {
					this.type = Type.INT;

				} else if ("long".equals(value)) {
					this.type = Type.LONG;

				} else if ("float".equals(value)) {
					this.type = Type.FLOAT;

				} else if ("double".equals(value)) {
					this.type = Type.DOUBLE;

				} else if ("String".equals(value)) {
					this.type = Type.STRING;

				} else if ("Color".equals(value)) {
					this.type = Type.COLOR;

				} else if ("Font".equals(value)) {
					this.type = Type.FONT;

				} else {
					this.value = null;
					missingOrInvalidAttribute("type", spec);
				}
			} else
				unknownChildElement(name, spec);

		} else
			unknownChildElement(name, spec);
	}

	@Override
	public void endElement(String name, char[] chars, int start, GUISpec spec) {
		// Pops first so that topLoader returns the enclosing loader, which must implement
		// BeanPropertyList, rather than this property.
		spec.popLoader();

		if (this.name != null && this.value != null) {
			BeanPropertyList actionSpec = (BeanPropertyList) spec.topLoader();
			actionSpec.addBeanProperty(this);
		}
	}

	// ---

	@Override
	public void list(PrintWriter out) {
		out.print("property ");
		out.print(this.name);
		out.print(" type=");
		out.print(this.type);
		out.print(" value=");
		out.println(this.value);
	}

	// ---

	private static Class<?>[/*1*/] paramTypes = new Class<?>[1];
	/**
	 * Scratch arrays shared by all instances and reused on every apply call; paramTypes[0] is read
	 * again in the static field fallback.
	 */
	private static Object[/*1*/] args = new Object[1];

	public void apply(Object target, GUISpec spec) {
		Method m;

		String setter = "set" + StringUtil.capitalize(this.name);

		switch (this.type) {
		case BOOLEAN:
			paramTypes[0] = Boolean.TYPE;
			break;

		case BYTE:
			paramTypes[0] = Byte.TYPE;
			break;

		case CHAR:
			paramTypes[0] = Character.TYPE;
			break;

		case SHORT:
			paramTypes[0] = Short.TYPE;
			break;

		case INT:
			paramTypes[0] = Integer.TYPE;
			break;

		case LONG:
			paramTypes[0] = Long.TYPE;
			break;

		case FLOAT:
			paramTypes[0] = Float.TYPE;
			break;

		case DOUBLE:
			paramTypes[0] = Double.TYPE;
			break;

		case STRING:
			paramTypes[0] = String.class;
			break;

		case COLOR:
			paramTypes[0] = Color.class;
			break;

		case FONT:
			paramTypes[0] = Font.class;
			break;
		}

		try {
			// getMethod finds only public methods taking exactly the mapped type, so an int
			// property needs a setter taking primitive int, not Integer.
			m = target.getClass().getMethod(setter, paramTypes);
		} catch (Exception x) {
			spec.errorList.add(new GUISpec.Error(this, Msg.msg("notABeanProperty",
				this.name, target.getClass().getName(),
				ThrowableUtil.reason(x))));
			return;
		}

		// Surrounding white space is ignored for every type, String included.
		this.value = this.value.trim();
		Object arg = null;

		// 1. Try to parse.

		try {
			// Parse exceptions are swallowed, and boolean text other than exactly "true" or
			// "false" or char text not one character long leaves arg null too; the field fallback
			// then decides.
			switch (this.type) {
			case BOOLEAN:
				if ("true".equals(this.value))
					arg = Boolean.TRUE;
				else if ("false".equals(this.value))
					arg = Boolean.FALSE;
				break;
			case BYTE:
				arg = Byte.valueOf(this.value);
				break;
			case CHAR:
				if (this.value.length() == 1)
					arg = new Character(this.value.charAt(0));
				break;
			case SHORT:
				arg = Short.valueOf(this.value);
				break;
			case INT:
				arg = Integer.valueOf(this.value);
				break;
			case LONG:
				arg = Long.valueOf(this.value);
				break;
			case FLOAT:
				arg = Float.valueOf(this.value);
				break;
			case DOUBLE:
				arg = Double.valueOf(this.value);
				break;
			case STRING:
				arg = this.value;
				break;
			case COLOR:
				arg = StyleValue.parseColor(this.value);
				break;
			case FONT:
				arg = Font.decode(this.value);
				break;
			}
		} catch (Exception x) {
			// Nothing.
		}

		// 2. If parsing failed, try to use a static field.

		if (arg == null) {
			try {
				// The value is taken as a field name of the target's class, e.g. a constant named
				// for INT when text such as "0x0C" does not parse as a decimal number; only static
				// final fields of exactly the setter's type are used.
				Field f = target.getClass().getField(this.value);
				int modifiers = f.getModifiers();
				if (Modifier.isStatic(modifiers) &&
					Modifier.isFinal(modifiers) &&
					f.getType() == paramTypes[0]) {

					arg = f.get(null);
				}
			} catch (Exception x) {
				// Nothing.
			}
		}

		// Reached when neither parsing nor a matching field gave a value; the setter is not
		// called.
		if (arg == null) {
			spec.errorList.add(new GUISpec.Error(this, Msg.msg("invalidBeanValue",
				this.value, this.name, target.getClass().getName())));
			return;
		}

		// 3. Set bean property.

		args[0] = arg;

		try {
			m.invoke(target, args);
		} catch (Exception x) {
			Throwable z = x;
			// Unwraps the setter's own exception so the reported reason is what the setter threw
			// rather than the reflection wrapper.
			if (z instanceof InvocationTargetException)
				z = ((InvocationTargetException) z).getCause();

			spec.errorList.add(new GUISpec.Error(this, Msg.msg("cannotSetBeanProperty",
				this.name, target.getClass().getName(), this.value,
				ThrowableUtil.reason(z))));
		}
	}
}
