/*
 * Holds the left or right side-pane layout: a list of pane references, each optionally placed at
 * the bottom or initially selected, plus width and top-height fractions. Start tags build the
 * list, and an "insert" attribute or empty "insert" child marks where an earlier layout's panes
 * merge in. endElement either merges with the panes the layout already has on the same side or
 * applies defaults, then stores itself in the LayoutSpec beneath it on the loader stack.
 * createPanes later builds each referenced PaneSpec and returns nothing, a single pane, or a
 * tabbed split pane.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.guiutil.TearOffTab;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

final class Panes extends GUIItemSpec
{
    /**
     * Used when no width is given and there is no base layout to inherit one from.
     */
    public static final double DEFAULT_WIDTH = 0.25;
    public static final double DEFAULT_TOP_HEIGHT = 0.5;

    // --------------------------------------------------------------------

    // localName="leftPanes"|"rightPanes", mandatory.
    public PaneRef[] panes;

    /**
     * Fraction of the width used by this tabbed split
     * pane. Range=[0,1], default=0.25 (DEFAULT_WIDTH).
     */
    public double width;

    /**
     * Fraction of the height used by the top part of this tabbed split
     * pane. Range=[0,1], default=0.5 (DEFAULT_TOP_HEIGHT).
     */
    public double topHeight;

    public boolean isLeftPanes;

    // --------------------------------------------------------------------

    private String elementLocalName;
    /**
     * Collects PaneRefs between the start and end tags; it is set to null after the end tag, so
     * list and createPanes work from the panes array instead.
     */
    private ArrayList<PaneRef> paneList;

    // localName="leftPanes"|"rightPanes" attribute="insert", optional.
    // Either null (means: not specified) or one of: String (name of a pane)
    // or Integer (position where the panes are to be inserted).
    private Object insertPos = null;

    // --------------------------------------------------------------------

    public Panes(String elementLocalName)
    {
        this.elementLocalName = elementLocalName;
        this.isLeftPanes = elementLocalName.equals("leftPanes");
    }

    public void startElement(String localName, Attributes attributes,
        GUISpec spec)
    {
        if (elementLocalName.equals(localName)) {
            if (systemId == null) {
                recordLocation(spec);

                paneList = new ArrayList<PaneRef>();

                // -1 is returned when the attribute is absent; a negative width or topHeight later
                // means the value was not given, and it is filled from the base layout or from the
                // defaults.
                width = getDouble(attributes, "width", 0, 1, -1);
                topHeight = getDouble(attributes, "topHeight", 0, 1, -1);

                // A string here is a pane name; the empty "insert" child supplies an Integer
                // instead.
                insertPos = getNonEmptyToken(attributes, "insert", null);
            } else {
                unknownChildElement(localName, spec);
            }

        } else if ("pane".equals(localName)) {
            String name = getNMTOKEN(attributes, "name", null);
            if (name == null) {
                missingOrInvalidAttribute("name", spec);

            } else {
                PaneRef paneRef = new PaneRef();
                paneRef.name = name;
                paneRef.atBottom =
                    "bottom".equals(getNMTOKEN(attributes, "position", null));
                paneRef.selected = getBoolean(attributes, "selected", false);

                // A reference equal to one already listed is ignored, so repeated entries do not
                // produce duplicate tabs.
                if (paneList.contains(paneRef))
                    return;
                paneList.add(paneRef);
            }

        } else if ("insert".equals(localName)) {
            if (insertPos == null) {
                // The position is the number of panes listed before the insert child; for example,
                // two pane children followed by insert give 2.
                insertPos = new Integer(paneList.size());
            } else {
                multipleInserts(spec);
            }

        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] ch, int start, GUISpec spec)
    {
        if (elementLocalName.equals(localName)) {
            // Popped first so that topLoader below returns the enclosing LayoutSpec rather than
            // this spec.
            spec.popLoader();

            if (paneList.size() == 0) {
                invalidElement(localName, spec);
            } else {
                panes = new PaneRef[paneList.size()];
                paneList.toArray(panes);

                Panes _panes = null;
                if (spec.layout != null) {
                    _panes = isLeftPanes ? spec.layout.leftPanes
                                         : spec.layout.rightPanes;
                }
                // Merging happens only when the same side already has panes and an insert point
                // was given; otherwise this element replaces them outright.
                if (_panes != null && insertPos != null) {
                    merge(_panes, spec);
                } else {
                    if (width < 0)
                        width = DEFAULT_WIDTH;
                    if (topHeight < 0)
                        topHeight = DEFAULT_TOP_HEIGHT;
                }

                LayoutSpec layoutSpec = (LayoutSpec) spec.topLoader();
                if (insertPos != null)
                    layoutSpec.insert = true;

                if (isLeftPanes) {
                    layoutSpec.leftPanes = this;
                } else {
                    layoutSpec.rightPanes = this;
                }
            }

            paneList = null;
        }
    }

    // --------------------------------------------------------------------

    private void merge(Panes bpanes, GUISpec spec)
    {
        // When checkIfDefined yields null, this element's own panes are dropped and the base panes
        // and fractions are copied.
        Object pos = checkIfDefined(insertPos);
        if (pos == null) {
            // Keep the base panes.
            width = bpanes.width;
            topHeight = bpanes.topHeight;
            // Cloned so that later changes to this array leave the base layout's array untouched.
            panes = (PaneRef[]) bpanes.panes.clone();

        } else {
            if (width < 0)
                width = bpanes.width;
            if (topHeight < 0)
                topHeight = bpanes.topHeight;

            if (pos instanceof Integer) {
                // ArrayUtil.insert combines this element's panes with the base panes at the
                // integer position.
                panes = (PaneRef[]) ArrayUtil.insert(panes, ((Integer) pos).intValue(),
                    bpanes.panes);

            } else {
                PaneRef[] _panes = panes;

                // For a pane name, the base panes are copied first and this element's panes are
                // inserted relative to the named pane; an unknown name is reported.
                panes = (PaneRef[]) bpanes.panes.clone();
                if (!insert(this, "panes", false, pos, _panes))
                    insertPosNotFound(pos, spec);
            }
        }
    }

    public void list(PrintWriter out)
    {
        out.print(elementLocalName);
        // Fractions equal to the defaults are left out of the listing.
        if (width != DEFAULT_WIDTH) {
            out.print(" width="); out.print(width);
        }
        if (topHeight != DEFAULT_TOP_HEIGHT) {
            out.print(" topHeight="); out.print(topHeight);
        }
        out.println(':');

        for (int i = 0; i < panes.length; ++i) {
            PaneRef paneRef = panes[i];
            out.print('\t'); out.print(paneRef.name);
            if (paneRef.atBottom)
                out.print(" position=bottom");
            if (paneRef.selected)
                out.print(" selected");
            out.println();
        }
    }

    // --------------------------------------------------------------------

    public Component createPanes(GUISpec spec)
    {
        // count tracks the panes actually created; paneList keeps the same indexes as panes, with
        // null where a pane is undefined or fails to build.
        int count = 0;
        AppPane pane = null;
        AppPane[] paneList = new AppPane[panes.length];

        Map<String, GUIItemSpec> paneSet = spec.paneSet;
        for (int i = 0; i < panes.length; ++i) {
            PaneRef paneRef = panes[i];

            PaneSpec paneSpec =  (PaneSpec) paneSet.get(paneRef.name);
            if (paneSpec == null) {
                componentNotDefined("pane", paneRef.name, spec);
            } else {
                AppPane _pane = paneSpec.createPane(spec);
                if (_pane != null) {
                    pane = _pane;
                    paneList[i] = pane;
                    ++count;
                }
            }
        }

        // Zero panes give null, exactly one is returned bare without tabs, and two or more are
        // wrapped; for example, refs a, b, c where b fails give count 2 and a tabbed pane holding
        // a and c.
        switch (count) {
        case 0:
            return null;
        case 1:
            return (Component) pane;
        default:
            return compose(paneList);
        }
    }

    private TabbedSplitPane compose(AppPane[] paneList)
    {
        TabbedSplitPane tabbedPane = createTabbedSplitPane(isLeftPanes, topHeight);
        TearOffTab selected1 = null, selected2 = null;

        for (int i = 0; i < panes.length; ++i) {
            AppPane pane = paneList[i];

            if (pane != null) {
                PaneRef paneRef = panes[i];

                boolean top = !paneRef.atBottom;

                Component comp = (Component) pane;
                comp.setName(pane.getId());

                TearOffTab tab = new TearOffTab(pane.getLabel(), pane.getIcon(), comp,
                        top, true, false);

                // Only the first selected pane of the top group and the first of the bottom group
                // are kept; later selected flags in the same group are ignored.
                if (paneRef.selected) {
                    if (selected1 == null && top) {
                        selected1 = tab;
                    } else if (selected2 == null && !top) {
                        selected2 = tab;
                    }
                }

                tabbedPane.addTab(tab);
            }
        }

        if (selected1 != null)
            tabbedPane.selectTab(selected1);
        if (selected2 != null)
            tabbedPane.selectTab(selected2);

        return tabbedPane;
    }

    /**
     * Builds the tabbed split pane with its tabs on the left or right edge, and the given ratio
     * for the top part.
     */
    static TabbedSplitPane createTabbedSplitPane(boolean left, double hRatio)
    {
        TabbedSplitPane tabbedPane = new TabbedSplitPane();

        tabbedPane.setTabPlacement(left ? Tab.Side.LEFT : Tab.Side.RIGHT);
        tabbedPane.setVerticalSplit(false);

        tabbedPane.setEndTabAtOppositeSide(false);

        tabbedPane.setHorizontalRatio(hRatio);

        return tabbedPane;
    }
}
