/*
 * Base for the items built while a GUI specification XML is parsed. Each item remembers where it
 * was declared and reads its attributes through lenient helpers that return a caller-given default
 * instead of failing. Problems are appended as GUISpec.Error entries to the loader's errorList, so
 * parsing can go on. Errors from the static helpers carry the parser's current position, while
 * those from instance methods carry this item's recorded position. checkIfDefined gates a value on
 * a system property, and insert splices elements into a named public array field by reflection.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.kit.AppPart;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/*package*/ 
abstract class GUIItemSpec implements GUIItemLoad
{
    abstract public void list(PrintWriter out);
    
    /**
     * No-op by default, so an item that does not override it ignores the bundle.
     */
    public void translate(Map<String, String> bundle)
    {
    }
    
    /**
     * Stays null until recordLocation runs; Group and Hidden test it to tell their own opening tag
     * from a nested tag of the same name.
     */
    public String systemId;
    public int lineNumber;
    public int columnNumber;
    
    /**
     * Copies the parser's current position, so it must be called while the loader is handling this
     * item's start tag.
     */
    protected void recordLocation(GUISpec loader)
    {
        Locator locator = loader.getLocator();
        
        systemId = locator.getSystemId();
        lineNumber = locator.getLineNumber();
        columnNumber = locator.getColumnNumber();
    }
    
    /**
     * Uses only the first length chars of ch, trimmed; whitespace-only content yields null, not an
     * empty name.
     */
    protected static final String getClassName(char[] ch, int length)
    {
        String s = new String(ch, 0, length).trim();
        if (s.length() == 0) s = null;
        return s;
    }
    
    /**
     * Returns the trimmed value only if it is a valid NMTOKEN: " copy " gives "copy", while "a b"
     * or an absent attribute gives defaultVal.
     */
    protected static final 
    String getNMTOKEN(Attributes attrs, String name, String defaultVal)
    {
        String val = attrs.getValue(name);
        if (val == null) return defaultVal;
        
        String trimmed = val.trim();
        return XMLText.isNmtoken(trimmed) ? trimmed : defaultVal;
    }
    
    /**
     * Gives defaultVal when the attribute is absent or collapses to nothing.
     */
    protected static final 
    String getNonEmptyToken(Attributes attrs, String name, String defaultVal)
    {
        String val = attrs.getValue(name);
        if (val == null) return defaultVal;
        
        String collapsed = XMLText.collapseWhiteSpace(val);
        return (collapsed.length() > 0) ? collapsed : defaultVal;
    }
    
    /**
     * Only the exact trimmed words true and false count; TRUE or 1 yields defaultVal.
     */
    protected static final 
    boolean getBoolean(Attributes attrs, String name, boolean defaultVal)
    {
        String val = attrs.getValue(name);
        if (val == null) return defaultVal;
        
        String trimmed = val.trim();
        if ("true".equals(trimmed)) return true;
        else if ("false".equals(trimmed)) return false;
        else return defaultVal;
    }
    
    /**
     * Bounds are inclusive. With min 0 and max 10, " 7 " gives 7, while "11" or "x" gives
     * defaultVal.
     */
    protected static final 
    int getInt(Attributes attrs, String name, int min, int max, int defaultVal)
    {
        String val = attrs.getValue(name);
        if (val == null) return defaultVal;
        
        int n;
        try {
            n = Integer.parseInt(val.trim());
        } catch (NumberFormatException ex) {
            n = defaultVal;
        }
        
        return (n < min || n > max) ? defaultVal : n;
    }
    
    protected static final
    double getDouble(Attributes attrs, String name, 
                     double min, double max, double defaultVal)
    {
        String val = attrs.getValue(name);
        if (val == null) return defaultVal;
        
        double d;
        try {
            d = Double.parseDouble(val.trim());
        } catch (NumberFormatException ex) {
            d = defaultVal;
        }
        
        return (d < min || d > max) ? defaultVal : d;
    }
    
    /**
     * A blank value, or one that cannot be resolved against base, falls back to defaultVal.
     */
    protected static final
    URL getURL(Attributes attrs, String name, URL base, URL defaultVal)
    {
        String val = attrs.getValue(name);
        if (val == null) return defaultVal;
        
        String trimmed = val.trim();
        if (trimmed.length() == 0) return defaultVal;
        
        URL url = resolveURL(trimmed, base);
        return (url != null) ? url : defaultVal;
    }
    
    // Resolves ref against base through the XML catalogs; null if malformed.
    protected static final URL resolveURL(String ref, URL base)
    {
        URL url = null;
        
        try {
            url = XMLCatalogs.resolveURI(ref, base);
        } catch (MalformedURLException ex) {
            // url is still null.
        }
        
        return url;
    }
    
    protected static final
    void missingOrInvalidAttribute(String name, GUISpec loader)
    {
        String message = Msg.msg("missingOrInvalidAttribute", name);
        loader.errorList.add(new GUISpec.Error(loader.getLocator(), message));
    }
    
    protected final 
    void multipleInserts(GUISpec loader)
    {
        String message = Msg.msg("multipleInserts");
        loader.errorList.add(new GUISpec.Error(loader.getLocator(), message));
    }
    
    /**
     * After reporting, pushes a GUIItemSkip as the current loader and hands it the start tag with
     * null attributes. The unknown element and its content are then consumed by the skipper, not
     * by this item.
     */
    protected static final void unknownChildElement(String name, GUISpec loader)
    {
        String message = Msg.msg("unknownElement", name);
        loader.errorList.add(new GUISpec.Error(loader.getLocator(), message));
        
        GUIItemSkip skipper = new GUIItemSkip(name);
        loader.pushLoader(skipper);
        skipper.startElement(name, null, loader);
    }
    
    /**
     * Uses this item's recorded location rather than the parser's, since Group and Hidden call it
     * when their end tag is reached.
     */
    protected final void invalidElement(String element, GUISpec loader)
    {
        String message = Msg.msg("invalidElement", element);
        loader.errorList.add(new GUISpec.Error(this, message));
    }
    
    /**
     * insertPos must be a String. The after or before prefix is stripped, so for "after copy" the
     * message names just "copy".
     */
    protected
    final void insertPosNotFound(Object insertPos, GUISpec loader)
    {
        String s = (String) insertPos;
        if (s.startsWith("after ")) {
            s = s.substring(6);
        } else if (s.startsWith("before ")) {
            s = s.substring(7);
        }
        
        String message = Msg.msg("insertPosNotFound", s);
        loader.errorList.add(new GUISpec.Error(this, message));
    }
    
    protected final void invalidElement2(String parentElt, String elt, 
                                         GUISpec loader)
    {
        String message = Msg.msg("invalidElement2", parentElt, elt);
        loader.errorList.add(new GUISpec.Error(this, message));
    }
    
    protected final void componentNotDefined(String type, String name, 
                                             GUISpec loader)
    {
        String message = Msg.msg("componentNotDefined", type, name);
        loader.errorList.add(new GUISpec.Error(this, message));
    }
    
    protected final void mustBeLastComponent(String parentName, String type, 
                                             String name, GUISpec loader)
    {
        String message = Msg.msg("mustBeLastComponent", parentName, type, name);
        loader.errorList.add(new GUISpec.Error(this, message));
    }
    
    /**
     * An InvocationTargetException only wraps what the invoked code threw, so that cause is
     * reported when present.
     */
    protected final 
    void cannotInstantiate(String className, Throwable ex, GUISpec loader)
    {
        Throwable cause = ex;
        if (ex instanceof InvocationTargetException) {
            Throwable target = ((InvocationTargetException) ex).getCause();
            if (target != null) {
                cause = target;
            }
        }
        
        String message = Msg.msg("cannotInstantiate", className,
                                 ThrowableUtil.reason(cause));
        loader.errorList.add(new GUISpec.Error(this, message));
    }
    
    /**
     * Part names must be unique. A name already registered gets an error and false, and the
     * existing part stays.
     */
    protected final boolean addPart(AppPart part, String name, GUISpec loader)
    {
        if (loader.app.getPart(name) != null) {
            String message = Msg.msg("partAlreadyDefined", name);
            loader.errorList.add(new GUISpec.Error(this, message));
            return false;
        } else {
            loader.app.addPart(part, name);
            return true;
        }
    }
    
    /**
     * Strings of the form ifDefined(key) rest yield the trimmed rest when system property key is
     * set, and null otherwise; ifNotDefined(key) does the opposite. For "ifDefined(dbg) after
     * copy", with dbg set the result is "after copy"; without it, null. Non-strings, other strings
     * and conditions lacking a closing parenthesis come back unchanged.
     */
    protected static final Object checkIfDefined(Object val)
    {
        if (!(val instanceof String)) return val;
        String s = (String) val;
        
        if (!s.startsWith("if")) {
        } else if (s.startsWith("ifDefined(")) {
            // 10 is the length of ifDefined(. The search starts right after it, and -1 (not found)
            // fails the test.
            int n = s.indexOf(')', 10);
            if (n < 10) return s;
            
            String key = s.substring(10, n);
            if (System.getProperty(key) == null) return null;
            
            s = s.substring(n + 1).trim();
        } else if (s.startsWith("ifNotDefined(")) {
            int n = s.indexOf(')', 13);
            if (n < 13) return s;
            
            String key = s.substring(13, n);
            if (System.getProperty(key) != null) return null;
            
            s = s.substring(n + 1).trim();
        }
        
        return s;
    }
    
    /**
     * "after X" places elements after the entry named X; "before X" or a bare X places them before
     * it. fieldName must name a public Object array field of parent. Any reflection failure is
     * printed and returns false.
     */
    protected static final
    boolean insert(Object parent, String fieldName,
                   boolean recursive, Object insertPos, Object[] elements)
    {
        String applyTo;
        boolean after;
        
        String s = (String) insertPos;
        if (s.startsWith("after ")) {
            applyTo = s.substring(6);
            after = true;
        } else if (s.startsWith("before ")) {
            applyTo = s.substring(7);
            after = false;
        } else {
            applyTo = s;
            after = false;
        }
        
        boolean result = false;
        
        try {
            Class parentTree = parent.getClass();
            Field fieldsFld = parentTree.getField(fieldName);
            result = doInsert(parent, fieldsFld, recursive, applyTo, after, 
                              elements);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Resolves the position to an index n, then stores a new array with elements spliced in at n,
     * or at n+1 for after. ##first and ##last pick the end entries, and other names are matched
     * against each entry's public name field. A null or empty array, or an unknown ## keyword,
     * returns false.
     */
    private static final
    boolean doInsert(Object parent, Field fieldsFld,
                     boolean recursive, String insertPos, boolean after, 
                     Object[] elements)
        throws Exception
    {
        Object[] allFields = (Object[]) fieldsFld.get(parent);
        
        int n = -1;
        int i;
        if (allFields != null && (i = allFields.length) > 0) {
            if (insertPos.startsWith("##")) {
                if ("##last".equals(insertPos)) n = i - 1;
                else if ("##first".equals(insertPos)) n = 0;
            } else {
                Field nameFld = allFields[0].getClass().getField("name");
                Field recursiveFld = null;
                Class recursiveCls = null;
                
                // When recursive, a non-matching entry is searched depth-first through its own
                // same-named array field before the next sibling is tried.
                for (int j = 0; j < i; ++j) {
                    Object field = allFields[j];
                    
                    String name = null;
                    try {
                        name = (String) nameFld.get(field);
                    } catch (Exception ex) {
                    }
                    
                    if (insertPos.equals(name)) {
                        n = j;
                        break;
                    } else if (recursive) {
                        Class cls = allFields[j].getClass();
                        
                        // The nested field is looked up once, and only entries of exactly that
                        // class are descended into.
                        if (recursiveFld == null) {
                            try {
                                recursiveFld = cls.getField(fieldsFld.getName());
                                recursiveCls = cls;
                            } catch (Exception ex) {
                            }
                        }
                        
                        if (cls == recursiveCls &&
                            doInsert(field, recursiveFld, true, insertPos, 
                                     after, elements)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        if (n < 0) return false;
        // Names a, b, c with "after b": n goes from 1 to 2, so elements land between b and c.
        // "after ##last" appends, while a bare "##last" goes before c.
        if (after) ++n;
        
        fieldsFld.set(parent, (Object[]) ArrayUtil.insert(allFields, n, 
                                                          elements));
        return true;
    }
}
