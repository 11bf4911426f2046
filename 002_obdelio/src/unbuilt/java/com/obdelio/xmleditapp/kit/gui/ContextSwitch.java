/*
 * Parses a context element into a switch over ContextCase children and attaches it to the
 * enclosing ActionSpec. Each configuration or default child gets a new ContextCase, which is
 * pushed as the current loader, parses itself and on its end calls addContextCase here. When the
 * context element ends, the switch requires more than one case and exactly one default case, then
 * sets itself as the ActionSpec's contextSwitch.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.ObjectUtil;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class ContextSwitch extends GUIItemSpec {
    /**
     * Read from the editingContextSensitive attribute, which defaults to true.
     */
    public boolean editingContextSensitive;

    /**
     * Null until the first addContextCase, then grows by one entry per accepted case.
     */
    public ContextCase[] contextCases;

    public void startElement(String namespaceURI, Attributes atts,
                             GUISpec app) {
        if ("context".equals(namespaceURI)) {
            if (systemId == null) {
                recordLocation(app);

                editingContextSensitive =
                    getBoolean(atts, "editingContextSensitive", true);
            } else {
                unknownChildElement(namespaceURI, app);
            }
        } else if ("configuration".equals(namespaceURI) ||
                   "default".equals(namespaceURI)) {
            ContextCase cc = new ContextCase(namespaceURI);
            // The case is pushed before delegating, so the later start and end callbacks inside it
            // reach the case rather than this switch.
            app.pushLoader(cc);
            cc.startElement(namespaceURI, atts, app);
        } else {
            unknownChildElement(namespaceURI, app);
        }
    }

    public void endElement(String namespaceURI, char[] chars, int length,
                           GUISpec app) {
        // Each child case pops itself on its own end tag, so the end tag reaching here is the
        // context element's. Popping first makes topLoader the ActionSpec.
        app.popLoader();

        // At least two cases are required: null means none was added, and a single case is
        // rejected too.
        if (contextCases == null || contextCases.length == 1) {
            invalidElement("context", app);
        } else {
            int count = 0;

            // Default cases have a null configuration, and exactly one of them is required.
            for (int i = 0; i < contextCases.length; ++i) {
                if (contextCases[i].configuration == null) {
                    ++count;
                }
            }

            if (count != 1) {
                invalidElement("context", app);
            } else {
                ActionSpec as = (ActionSpec) app.topLoader();
                as.contextSwitch = this;
            }
        }
    }

    /**
     * Returns false and leaves the array unchanged when a case with an equal configuration is
     * already present. Otherwise it copies into an array one entry longer, for example 2 entries
     * becoming 3.
     */
    public boolean addContextCase(ContextCase cc) {
        if (contextCases == null) {
            contextCases = new ContextCase[] {cc};
        } else {
            final int length = contextCases.length;

            for (int i = 0; i < length; ++i) {
                if (ObjectUtil.equals(contextCases[i].configuration,
                                      cc.configuration)) {
                    return false;
                }
            }

            ContextCase[] array = new ContextCase[length + 1];
            System.arraycopy(contextCases, 0, array, 0, length);
            array[length] = cc;
            contextCases = array;
        }

        return true;
    }

    public void list(PrintWriter out) {
        out.print("context");

        if (editingContextSensitive) {
            out.print(" editingContextSensitive=true");
        }
        out.println();

        // Each case goes on its own line, prefixed with "** ", after the context line.
        for (int i = 0; i < contextCases.length; ++i) {
            out.print("** ");
            contextCases[i].list(out);
        }
    }
}
