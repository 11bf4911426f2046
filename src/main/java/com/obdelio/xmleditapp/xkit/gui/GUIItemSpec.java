/*
 * Base for GUI spec loaders: records where each element was defined, converts raw SAX attribute
 * strings into typed values with a fallback default, and files errors in GUISpec.errorList. Every
 * attribute getter returns its defaultValue when the attribute is absent or fails its check, so
 * callers pass null as the default to detect bad input. unknownChildElement also pushes a skip
 * loader, so the rest of that element never reaches the caller.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

abstract class GUIItemSpec implements GUIItemLoad {
    // Location
    // --------------------------------------------------------------------

    // Source and location of the GUI XML element which defined this
    // specification.
    //
    // This is set by the load methods.
    public String systemId;
    public int lineNumber;
    public int columnNumber;

    // Name mapping
    // --------------------------------------------------------------------

    // This is called while applying a name mapping.
    public void translate(Map<String, String> nameMap) {
    }

    // Listing
    // --------------------------------------------------------------------

    public abstract void list(PrintWriter out);

    // Helper methods
    // --------------------------------------------------------------------

    protected void recordLocation(GUISpec guiSpec) {
        // After this, systemId is non-null, which subclass startElement methods use to tell their
        // own opening tag from a repeat of the same name nested inside.
        Locator loc = guiSpec.getLocator();

        systemId = loc.getSystemId();
        lineNumber = loc.getLineNumber();
        columnNumber = loc.getColumnNumber();
    }

    protected final static String getClassName(char[] chars, int length) {
        // Element text is taken whole and trimmed; blank or whitespace-only text becomes null so
        // callers can treat it as absent.
        String s = new String(chars, 0, length).trim();
        if (s.length() == 0)
            s = null;
        return s;
    }

    // Tokenized attributes.

    protected final static String getNMTOKEN(Attributes attributes,
            String name, String defaultValue) {
        String s = attributes.getValue(name);
        if (s == null)
            return defaultValue;

        // A value that fails XMLText.isNmtoken after trimming falls back to defaultValue, with no
        // error reported here.
        s = s.trim();
        if (!XMLText.isNmtoken(s))
            s = defaultValue;
        return s;
    }

    protected final static String getNonEmptyToken(Attributes attributes,
            String name, String defaultValue) {
        String s = attributes.getValue(name);
        if (s == null)
            return defaultValue;

        // Unlike getNMTOKEN, inner spaces are allowed; only a value that is empty after whitespace
        // collapsing falls back to defaultValue.
        s = XMLText.collapseWhiteSpace(s);
        if (s.length() == 0)
            s = defaultValue;
        return s;
    }

    // Numeric and boolean attributes.

    protected final static boolean getBoolean(Attributes attributes,
            String name, boolean defaultValue) {
        String s = attributes.getValue(name);
        if (s == null)
            return defaultValue;

        boolean p;

        // Only the exact lower-case words count, so " TRUE " or "1" gives defaultValue.
        s = s.trim();
        // Case sensitive.
        if ("true".equals(s))
            p = true;
        else if ("false".equals(s))
            p = false;
        else
            p = defaultValue;

        return p;
    }

    protected final static int getInt(Attributes attributes, String name,
            int min, int max, int defaultValue) {
        String s = attributes.getValue(name);
        if (s == null)
            return defaultValue;

        int p;

        try {
            // Parse failures and out-of-range values both fall back, and the bounds are inclusive;
            // e.g. " 42 " with min 0, max 10, default 5 parses to 42, fails the range test, and
            // returns 5.
            p = Integer.parseInt(s.trim());
        } catch (NumberFormatException x) {
            p = defaultValue;
        }
        if (p < min || p > max)
            p = defaultValue;

        return p;
    }

    protected final static double getDouble(Attributes attributes,
            String name, double min, double max, double defaultValue) {
        String s = attributes.getValue(name);
        if (s == null)
            return defaultValue;

        double p;

        try {
            // Same inclusive range rule as getInt, applied to the result of Double.parseDouble.
            p = Double.parseDouble(s.trim());
        } catch (NumberFormatException x) {
            p = defaultValue;
        }
        if (p < min || p > max)
            p = defaultValue;

        return p;
    }

    // Files, URLs.

    protected final static URL getURL(Attributes attributes, String name,
            URL availableFile, URL defaultValue) {
        String s = attributes.getValue(name);
        if (s == null)
            return defaultValue;

        s = s.trim();
        // Whitespace-only values count as absent rather than being resolved.
        if (s.length() == 0)
            return defaultValue;

        URL file = resolveURL(s, availableFile);
        if (file == null)
            file = defaultValue;
        return file;
    }

    protected final static URL resolveURL(String uri, URL availableFile) {
        URL file = null;
        try {
            // Resolution goes through XMLCatalogs with availableFile passed along; a
            // MalformedURLException yields null, which getURL replaces with its default.
            file = XMLCatalogs.resolveURI(uri, availableFile);
        } catch (MalformedURLException x) {
            // Nothing.
        }
        return file;
    }

    // Error handling.

    protected final static void missingOrInvalidAttribute(String name,
            GUISpec guiSpec) {
        // Uses the locator's current position, so the error points at the tag being read.
        guiSpec.errorList.add(new GUISpec.Error(guiSpec.getLocator(),
                Msg.msg("missingOrInvalidAttribute", name)));
    }

    protected final static void unknownChildElement(String localName,
            GUISpec guiSpec) {
        guiSpec.errorList.add(new GUISpec.Error(guiSpec.getLocator(),
                Msg.msg("unknownElement", localName)));

        // Skip this element.

        GUIItemSkip loader = new GUIItemSkip(localName);
        guiSpec.pushLoader(loader);
        // Feeding the start event to the new loader sets its nesting to 1 for the element just
        // seen; null attributes are fine because GUIItemSkip ignores them.
        loader.startElement(localName, null, guiSpec);
    }

    protected final void invalidElement(String localName, GUISpec guiSpec) {
        // Unlike the static helpers, errors from here on are tied to this spec itself, so they can
        // be raised after parsing, for example during creation.
        guiSpec.errorList.add(new GUISpec.Error(this,
                Msg.msg("invalidElement", localName)));
    }

    protected final void invalidElement2(String localName, String reason,
            GUISpec guiSpec) {
        guiSpec.errorList.add(new GUISpec.Error(this, Msg.msg(
                "invalidElement2", localName, reason)));
    }

    protected final void componentNotDefined(String elem, String name,
            GUISpec guiSpec) {
        guiSpec.errorList.add(new GUISpec.Error(this, Msg.msg(
                "componentNotDefined", elem, name)));
    }

    protected final void mustBeLastComponent(String type, String name1,
            String name2, GUISpec guiSpec) {
        guiSpec.errorList.add(new GUISpec.Error(this, Msg.msg(
                "mustBeLastComponent", type, name1, name2)));
    }

    protected final void cannotInstantiate(String className, Throwable x,
            GUISpec guiSpec) {
        if (x instanceof InvocationTargetException) {
            InvocationTargetException itx = (InvocationTargetException) x;
            // Reflective construction wraps the constructor's own exception in
            // InvocationTargetException, so the cause is reported instead when present.
            Throwable target = itx.getCause();
            if (target != null)
                x = target;
        }

        guiSpec.errorList.add(new GUISpec.Error(this, Msg.msg(
                "cannotInstantiate", className, ThrowableUtil.reason(x))));
    }

    /**
     * Adds the specified part to the specified application.
     *
     * @return true if no error occurred
     */
    protected final boolean addPart(AppPart part, String name,
            GUISpec guiSpec, App app) {
        // A name already used by a part of the app is reported and the app is left unchanged.
        if (app.getPart(name) != null) {
            guiSpec.errorList.add(new GUISpec.Error(this, Msg.msg(
                    "partAlreadyDefined", name)));
            return false;
        }

        app.addPart(part, name);
        return true;
    }
}
