/*
 * Parses one property element (name, type, value) of a GUI specification and later sets it on an
 * object through a public setter. startElement reads the attributes and maps the type text onto
 * Type. endElement pops this loader and hands the property to the enclosing BeanPropertyList when
 * name and value are present. apply finds set plus the capitalized name with the matching
 * parameter type, converts the text, and falls back to a public static final field named by the
 * value. Errors are recorded in spec.errorList instead of being thrown.
 */
package com.obdelio.xmleditapp.xkit.gui;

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

final class BeanProperty extends GUIItemSpec
{
    public String name;

    public static enum Type
    {
        BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE,
        // byte[] is not supported
        STRING, COLOR, FONT;

        /**
         * Returns the same spelling the type attribute accepts, so list output matches the
         * specification syntax.
         */
        public String toString()
        {
            switch (this)
            {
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

    public Type type;
    public String value;

    public BeanProperty()
    {
    }

    // Xerces2/SAX2
    // --------------------------------------------------------------------

    public void startElement(
        String localName, Attributes attrs, GUISpec spec)
    {
        if ("property".equals(localName))
        {
            // Ignore contents of included files.
            if (systemId == null)
            {
                recordLocation(spec);

                name = getNMTOKEN(attrs, "name", null);
                if (name == null)
                    missingOrInvalidAttribute("name", spec);

                value = attrs.getValue("value");
                if (value == null)
                    missingOrInvalidAttribute("value", spec);

                String type_ = attrs.getValue("type");

                if ("boolean".equals(type_))
                    type = Type.BOOLEAN;
                else if ("byte".equals(type_))
                    type = Type.BYTE;
                else if ("char".equals(type_))
                    type = Type.CHAR;
                else if ("short".equals(type_))
                    type = Type.SHORT;
                else if ("int".equals(type_))
                    type = Type.INT;
                else if ("long".equals(type_))
                    type = Type.LONG;
                else if ("float".equals(type_))
                    type = Type.FLOAT;
                else if ("double".equals(type_))
                    type = Type.DOUBLE;
                else if ("String".equals(type_))
                    type = Type.STRING;
                else if ("Color".equals(type_))
                    type = Type.COLOR;
                else if ("Font".equals(type_))
                    type = Type.FONT;
                else
                {
                    // Clearing value keeps endElement from adding a property whose type is
                    // unknown; type stays null.
                    value = null; // Hack
                    missingOrInvalidAttribute("type", spec);
                }
            }
            else
                unknownChildElement(localName, spec);
        }
        else
            unknownChildElement(localName, spec);
    }

    public void endElement(
        String localName, char[] data, int len, GUISpec spec)
    {
        // Pops the loader that the parent's startElement pushed for this property, which leaves
        // the parent on top for topLoader.
        spec.popLoader();

        if (name != null && value != null)
        {
            // The cast requires the enclosing loader to accept properties, as ActionSpec does.
            BeanPropertyList parent = (BeanPropertyList) spec.topLoader();
            parent.addBeanProperty(this);
        }
    }

    // list
    // --------------------------------------------------------------------

    public void list(PrintWriter w)
    {
        // <property name="toolTipTimeDismiss" type="int" value="30000"/>

        w.print("property ");
        w.print(name);

        w.print(" type=");
        w.print(type);

        w.print(" value=");
        w.println(value);
    }

    // apply
    // --------------------------------------------------------------------

    private static Class<?>[] paramTypes = new Class[1];
    private static Object[] args = new Object[1];

    public void apply(Object obj, GUISpec spec)
    {
        String methodName = "set" + StringUtil.capitalize(name);

        switch (type)
        {
        case BOOLEAN:
            paramTypes[0] = boolean.class;
            break;
        case BYTE:
            paramTypes[0] = byte.class;
            break;
        case CHAR:
            paramTypes[0] = char.class;
            break;
        case SHORT:
            paramTypes[0] = short.class;
            break;
        case INT:
            paramTypes[0] = int.class;
            break;
        case LONG:
            paramTypes[0] = long.class;
            break;
        case FLOAT:
            paramTypes[0] = float.class;
            break;
        case DOUBLE:
            paramTypes[0] = double.class;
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

        Method method = null;
        try
        {
            Class<?> cls = obj.getClass();
            // getMethod finds only public methods, inherited ones included, with exactly this
            // parameter type, so type int needs a setter taking int, not Integer.
            method = cls.getMethod(methodName, paramTypes);
        }
        catch (Exception e)
        {
            spec.errorList.add(new GUISpec.Error(
                    this, Msg.msg("notABeanProperty", name,
                        obj.getClass().getName(), ThrowableUtil.reason(e))));
            return;
        }

        // Trimming happens only after the setter is found, and the trimmed text is also what error
        // messages show.
        value = value.trim();

        Object val = null;
        try
        {
            switch (type)
            {
            // Boolean accepts only exact "true" or "false", and char accepts only a single
            // character. Other text, like an unparsable number whose exception is swallowed,
            // leaves val null.
            case BOOLEAN:
                if ("true".equals(value))
                    val = Boolean.TRUE;
                else if ("false".equals(value))
                    val = Boolean.FALSE;
                break;
            case BYTE:
                val = Byte.valueOf(value);
                break;
            case CHAR:
                if (value.length() == 1)
                    val = new Character(value.charAt(0));
                break;
            case SHORT:
                val = Short.valueOf(value);
                break;
            case INT:
                val = Integer.valueOf(value);
                break;
            case LONG:
                val = Long.valueOf(value);
                break;
            case FLOAT:
                val = Float.valueOf(value);
                break;
            case DOUBLE:
                val = Double.valueOf(value);
                break;
            case STRING:
                val = value;
                break;
            case COLOR:
                val = StyleValue.parseColor(value);
                break;
            case FONT:
                val = Font.decode(value);
                break;
            }
        }
        catch (Exception e)
        {
        }

        // Fallback: the value names a public static final field of the object's class whose type
        // exactly matches the setter's parameter. For example, type int with value "LEFT" would
        // use the class's int constant LEFT.
        if (val == null)
        {
            // Try a public static final field (a constant).
            Object constant = null;
            try
            {
                Class<?> cls = obj.getClass();
                Field field = cls.getField(value); // May throw

                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) &&
                    Modifier.isFinal(modifiers) &&
                    field.getType() == paramTypes[0])
                {
                    constant = field.get(null);
                    val = constant;
                }
            }
            catch (Exception e)
            {
            }
        }

        // Neither conversion nor constant produced a value, so the error is recorded and no setter
        // is called.
        if (val == null)
        {
            spec.errorList.add(new GUISpec.Error(
                    this, Msg.msg("invalidBeanValue", value,
                        name, obj.getClass().getName())));
            return;
        }

        args[0] = val;
        try
        {
            // Reflection failures and exceptions thrown by the setter are both recorded; the
            // setter's exceptions are first unwrapped to their cause.
            method.invoke(obj, args);
        }
        catch (Exception e)
        {
            Throwable te = e;
            if (e instanceof InvocationTargetException)
                te = ((InvocationTargetException)e).getCause();

            spec.errorList.add(new GUISpec.Error(
                    this, Msg.msg("cannotSetBeanProperty", name,
                        obj.getClass().getName(), value, ThrowableUtil.reason(te))));
        }
    }
}
