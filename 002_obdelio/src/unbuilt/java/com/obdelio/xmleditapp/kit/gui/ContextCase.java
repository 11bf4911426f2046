/*
 * Holds one case of a context switch, built while parsing a configuration or default element. The
 * case is keyed by a configuration name, or by none for the default case, and names one action:
 * either a class or a command with an optional parameter. startElement and endElement fill the
 * fields. endElement then checks the case and hands it to the enclosing ContextSwitch, list prints
 * it and create builds the action.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.LazyEditAction;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class ContextCase extends GUIItemSpec {
    /**
     * Comes from the name attribute and stays null for a default case, which is how ContextSwitch
     * tells the default case apart.
     */
    public String configuration;

    /**
     * Once endElement accepts the case, exactly one of className and commandName is non-null, and
     * create relies on that.
     */
    public String className;
    public String commandName;
    public String commandParameter;

    /**
     * Either configuration or default, as passed by ContextSwitch. It decides which end tag closes
     * this case and whether a name attribute is required.
     */
    private String elementLocalName;

    public ContextCase(String elementLocalName) {
        this.elementLocalName = elementLocalName;

        configuration = null;
        className = null;
        commandName = null;
        commandParameter = null;
    }

    //-----------------------------------------------------------------------
    // Parsing
    //-----------------------------------------------------------------------

    public void startElement(String namespaceURI, Attributes atts,
                             GUISpec app) {
        // Only the first occurrence of this case's own element records the location. After that
        // systemId is non-null, so a nested element with the same name is reported as unknown.
        if (elementLocalName.equals(namespaceURI)) {
            if (systemId == null) {
                recordLocation(app);

                if (elementLocalName.equals("configuration")) {
                    // A configuration case without a usable name is reported here and is rejected
                    // again in endElement.
                    configuration = getNonEmptyToken(atts, "name", null);
                    if (configuration == null) {
                        missingOrInvalidAttribute("name", app);
                    }
                }
            } else {
                unknownChildElement(namespaceURI, app);
            }
        } else if ("class".equals(namespaceURI)) {
            // No nested element.

        } else if ("command".equals(namespaceURI)) {
            // No nested element.

            commandName = getNMTOKEN(atts, "name", null);
            if (commandName == null) {
                missingOrInvalidAttribute("name", app);
            }

            // The parameter attribute is optional and stays null when absent.
            commandParameter = getNonEmptyToken(atts, "parameter", null);

        } else {
            unknownChildElement(namespaceURI, app);
        }
    }

    public void endElement(String namespaceURI, char[] chars, int length,
                           GUISpec app) {
        if ("class".equals(namespaceURI)) {
            // The class name is taken from the element's character content, which is complete by
            // the time the end tag arrives.
            className = getClassName(chars, length);

        } else if ("command".equals(namespaceURI)) {
            // Nop.

        } else if (elementLocalName.equals(namespaceURI)) {
            // Done with this element.
            app.popLoader();

            // The loader was popped just above so that topLoader returns the enclosing
            // ContextSwitch for the cast below. A configuration case with no valid name is
            // rejected before the action check.
            if (elementLocalName.equals("configuration") &&
                configuration == null) {
                invalidElement(elementLocalName, app);

            } else {
                // Counts the kinds of action given. Class plus command gives 2 and neither gives
                // 0, and both of those are rejected.
                int count = 0;
                if (className != null) {
                    ++count;
                }
                if (commandName != null) {
                    ++count;
                }

                // addContextCase returns false when a case with the same configuration was already
                // added, which is reported as a duplicate.
                if (count != 1) {
                    invalidElement(elementLocalName, app);
                } else if (!((ContextSwitch) app.topLoader()).addContextCase(this)) {
                    invalidElement2(elementLocalName,
                                    Msg.msg("duplicateContextCase"),
                                    app);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // Listing
    //-----------------------------------------------------------------------

    public void list(PrintWriter out) {
        // For example, configuration a with command b and parameter c prints "configuration a
        // command=b parameter=c" on one line.
        if (configuration == null) {
            out.print("default");
        } else {
            out.print("configuration ");
            out.print(configuration);
        }

        if (className != null) {
            out.print(" class=");
            out.print(className);
        }

        if (commandName != null) {
            out.print(" command=");
            out.print(commandName);

            if (commandParameter != null) {
                out.print(" parameter=");
                out.print(commandParameter);
            }
        }

        out.println();
    }

    //-----------------------------------------------------------------------
    // Action
    //-----------------------------------------------------------------------

    public AppAction create(GUISpec app) {
        AppAction action = null;

        // Any Throwable from loading, instantiating or casting the class is reported and leaves
        // action null, so callers can receive null.
        if (className != null) {
            try {
                action = (AppAction)
                    Class.forName(className).newInstance();

            } catch (Throwable e) {
                cannotInstantiate(className, e, app);
            }
        } else {
            // commandName != null.
            action = new LazyEditAction(commandName, commandParameter, true);
        }

        // The else branch relies on endElement having accepted exactly one of class or command. A
        // command case always yields a LazyEditAction.
        return action;
    }
}
