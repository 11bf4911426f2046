/*
 * Extends the DocBook table style lookup so that HTML-style tables inside a DocBook document are
 * styled too. When the inherited lookup finds nothing, a td or th, or a table or informaltable
 * with tr or tbody children, is handed to a second set of XHTML table style specs. That set is
 * built on first need, together with its view dependencies and a table observer on the view
 * factory, and the enclosing table's view is then rebuilt later on the Swing event thread.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmleditext.xhtml.table.TableObserver;

import java.awt.Color;

import javax.swing.SwingUtilities;

public class StyleSpecsImpl extends com.obdelio.xmleditext.docbook.table.StyleSpecsImpl {
    public StyleSpecsImpl(StyledViewFactory viewFactory, Color borderColor,
                          Color noBorderColor) {
        super(viewFactory, borderColor, noBorderColor);
    }

    /**
     * Returns 0 when no spec matches. The HTML fallback runs only in that case, so a match from
     * the inherited DocBook rules always takes precedence.
     */
    public int findStyleSpec(Element element, StyleSpec[] styleSpecs) {
        int style = super.findStyleSpec(element, styleSpecs);

        if (style == 0) {
            // Recognize an HTML table embedded inside a docBook table
            // cell.
            String localName = element.getLocalName();
            boolean addHTMLTableSupport;

            // td and th always qualify. table and informaltable qualify only when a direct child
            // is tr or tbody, so a table built from tgroup children stays with the inherited
            // specs.
            if (localName.equals("td") || localName.equals("th")) {
                addHTMLTableSupport = true;
            } else {
                addHTMLTableSupport =
                    isHTMLTableName(localName) && 
                    hasHTMLTableContent(element);
            }

            if (addHTMLTableSupport) {
                // Runs once: after the first HTML-like element, htmlStyleSpecs is non-null and
                // later calls go straight to the lookup below.
                if (htmlStyleSpecs == null) {
                    addHTMLTableSupport();                    

                    // Try to magically repair document view.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // element is an td, th, table, or
                                // informaltable.

                                Element ancestor = element;
                                // The walk starts at the element itself, so a table or
                                // informaltable is its own match. A td with no such ancestor ends
                                // the loop at null, and nothing is rebuilt.
                                while (ancestor != null) {
                                    String localName = ancestor.getLocalName();
                                    if ("table".equals(localName) ||
                                        "informaltable".equals(localName)) {
                                        break;
                                    }

                                    ancestor = ancestor.getParentElement();
                                }
                                
                                if (ancestor == null) {
                                    return;
                                }

                                viewFactory.getDocumentView().rebuildView(ancestor);
                            }
                        });
                }

                // The same styleSpecs array is searched with the HTML rules, and the result can
                // still be 0.
                style = htmlStyleSpecs.findStyleSpec(element, styleSpecs);
            }
        }

        return style;
    }

    private static final boolean isHTMLTableName(String localName) {
        return ("table".equals(localName) || "informaltable".equals(localName));
    }

    /**
     * Only direct element children are checked, and text or other node types are skipped. An
     * element with no children returns false.
     */
    private static final boolean hasHTMLTableContent(Element element) {
        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                String localName = ((Element) child).getLocalName();
                if ("tr".equals(localName) || "tbody".equals(localName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Dependencies are read as a flat array, two entries at a time: entry i is an element name,
     * and entry i + 1 is passed with it to addDependency.
     */
    private void addHTMLTableSupport() {
        htmlStyleSpecs = new HTMLStyleSpecs(viewFactory, borderColor,
                                            noBorderColor);

        String[] dependencies = HTMLStyleSpecs.getDependencies();
        for (int i = 0; i < dependencies.length; i += 2) {
            viewFactory.addDependency(null, dependencies[i],
                                      Namespace.NONE, dependencies[i + 1]);

            // informaltable gets the same dependencies as table.
            if ("table".equals(dependencies[i])) {
                viewFactory.addDependency(null, "informaltable",
                                          Namespace.NONE, dependencies[i + 1]);
            }
        }

        // Registered together with the dependencies, only on the first call, so later lookups do
        // not add more observers.
        viewFactory.getCustomViewManager().add(
            new HTMLTableObserver(viewFactory),
            new CustomViewManager.NamePattern[] {
                new CustomViewManager.NamePattern(null, "table"),
                new CustomViewManager.NamePattern(null, "informaltable"),
                new CustomViewManager.NamePattern(null, "colgroup"),
                new CustomViewManager.NamePattern(null, "col")
            });
    }

    /**
     * Null until the first HTML-like element is seen, and set only by addHTMLTableSupport.
     */
    private HTMLStyleSpecs htmlStyleSpecs;

    /**
     * Treats table and informaltable as tables, and adds tr, tbody, tgroup, mediaobject and
     * graphic to the inherited table style modifier names.
     */
    private static final class HTMLTableObserver
        extends TableObserver {

        public HTMLTableObserver(StyledViewFactory viewFactory) {
            super(viewFactory);
        }

        protected boolean isTableStyleModifierName(String localName) {
            return (super.isTableStyleModifierName(localName) ||
                    localName.equals("tr") ||
                    localName.equals("tbody") ||
                    localName.equals("tgroup") ||
                    localName.equals("mediaobject") ||
                    localName.equals("graphic"));
        }

        protected boolean isTableName(String localName) {
            return isHTMLTableName(localName);
        }
    }

    /**
     * XHTML table style specs whose table names are limited to table and informaltable.
     */
    private static final class HTMLStyleSpecs
        extends com.obdelio.xmleditext.xhtml.table.StyleSpecsImpl {

        public HTMLStyleSpecs(StyledViewFactory viewFactory,
                              Color borderColor, Color noBorderColor) {
            super(viewFactory, borderColor, noBorderColor, false);
        }

        protected boolean isTableName(String localName) {
            return isHTMLTableName(localName);
        }

        public static String[] getDependencies() {
            return DEPENDENCIES;
        }
    }
}
