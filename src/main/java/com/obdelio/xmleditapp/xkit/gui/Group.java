/*
 * Represents a <group> of two or more tool bar references that behaves as a single ToolBarRef, so
 * groups can be listed, merged and compared like other entries. During loading, each toolBar, tool
 * or statusBar child gets its own ToolBarRef loader, and members accumulate in toolBarList until
 * the closing tag freezes them into toolBars and hands the group to the enclosing ToolBarList
 * loader. At creation time each member builds its component, and the non-null ones are laid out in
 * one row or column of a GridBagLayout panel.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.kit.App;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.xml.sax.Attributes;

final class Group extends ToolBarRef implements ToolBarList {
    // <group>
    // --------------------------------------------------------------------

    public ToolBarRef[] toolBars;

    /**
     * Exists only while the element is being read; it is null before the opening tag and after the
     * closing one.
     */
    private ArrayList<ToolBarRef> toolBarList;

    public Group() {
        super("group");
    }

    @Override
    public void startElement(String localName, Attributes attributes,
            GUISpec guiSpec) {
        if ("group".equals(localName)) {
            if (systemId == null) {
                recordLocation(guiSpec);

                // The group name is optional: a missing or invalid value leaves it null without an
                // error.
                name = getNMTOKEN(attributes, "name", null);

                toolBarList = new ArrayList<ToolBarRef>();
            } else {
                unknownChildElement(localName, guiSpec);
            }
        } else if ("toolBar".equals(localName) || "tool".equals(localName)
                || "statusBar".equals(localName)) {
            ToolBarRef loader = new ToolBarRef(localName);
            guiSpec.pushLoader(loader);
            // The new loader receives the same start event so it reads its own attributes.
            loader.startElement(localName, attributes, guiSpec);
        } else {
            unknownChildElement(localName, guiSpec);
        }
    }

    @Override
    public void endElement(String localName, char[] chars, int len,
            GUISpec guiSpec) {
        guiSpec.popLoader();

        // A group must contain at least 2 tool bars.

        if (toolBarList.size() < 2) {
            invalidElement("group", guiSpec);
        } else {
            toolBars = new ToolBarRef[toolBarList.size()];
            toolBarList.toArray(toolBars);

            // A group must be used.

            ToolBarList loader = (ToolBarList) guiSpec.topLoader();
            loader.addToolBar(this);
        }
        toolBarList = null;
    }

    // MergeList.
    // --------------------------------------------------------------------

    @Override
    public MergeItem[] getMergeItems() {
        return toolBars;
    }

    @Override
    public void setMergeItems(MergeItem[] value) {
        toolBars = (ToolBarRef[]) value;
    }

    // Equality.
    // --------------------------------------------------------------------

    @Override
    public boolean equals(Object other) {
        // Equality depends only on the member lists, compared element by element in order; name
        // and stretch are ignored.
        if (other != null && other instanceof Group) {
            Group o = (Group) other;

            int len = toolBars.length;
            if (len != o.toolBars.length)
                return false;

            for (int i = 0; i < len; ++i) {
                if (!toolBars[i].equals(o.toolBars[i]))
                    return false;
            }

            return true;
        }

        return false;
    }

    // Listing
    // --------------------------------------------------------------------

    @Override
    public void list(PrintWriter out) {
        out.print("\tgroup");
        if (name != null) {
            out.print(' ');
            out.print(name);
        }
        if (stretch > 0.0) {
            out.print(" stretch=");
            out.print(stretch);
        }
        out.println();

        for (ToolBarRef toolBar : toolBars) {
            out.print('\t');
            toolBar.list(out);
        }
    }

    // ToolBarList.
    // --------------------------------------------------------------------

    @Override
    public void addToolBar(ToolBarRef toolBar) {
        if (!toolBarList.contains(toolBar))
            toolBarList.add(toolBar);
    }

    // createToolBar()
    // --------------------------------------------------------------------

    public boolean checkVertical() {
        for (ToolBarRef toolBar : toolBars) {
            // Vertical placement is allowed only when every member is of type TOOL_BAR.
            if (toolBar.type != ToolBarRef.Type.TOOL_BAR)
                return false;
        }

        return true;
    }

    @Override
    public Component createToolBar(boolean vertical, GUISpec guiSpec, App app) {
        int size = toolBars.length;
        // comps stays index-aligned with toolBars, with null gaps, so compose can read each
        // member's stretch.
        Component[] comps = new Component[size];

        Component single = null;
        int cnt = 0;

        for (int i = 0; i < size; ++i) {
            Component comp = toolBars[i].createToolBar(vertical, guiSpec, app);
            if (comp != null) {
                single = comp;
                comps[i] = comp;
                ++cnt;
            }
        }

        // No panel is built when fewer than two members yield a component: none gives null, and
        // one is returned directly.
        switch (cnt) {
        case 0:
            return null;

        case 1:
            return single;

        default:
            return compose(vertical, comps);
        }
    }

    private Component compose(boolean vertical, Component[] comps) {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints cons = new GridBagConstraints();
        cons.insets.top = 1;
        cons.insets.bottom = 1;
        cons.insets.left = 1;
        cons.insets.right = 1;
        // One-pixel insets on every side; members hug the top of a column or the left of a row.
        cons.anchor = (vertical ? GridBagConstraints.NORTH
                : GridBagConstraints.WEST);

        cons.gridx = 0;
        cons.gridy = 0;

        int size = toolBars.length;

        if (vertical) {
            // Vertical arrangement
            // --------------------

            for (int i = 0; i < size; ++i) {
                Component comp = comps[i];
                if (comp != null) {
                    ToolBarRef toolBar = toolBars[i];
                    double stretch = toolBar.stretch;

                    // Positive stretch values act as relative weights for spare height: members
                    // with stretch 1 and 3 receive a quarter and three quarters of it, while
                    // zero-stretch members keep their preferred size.
                    if (stretch > 0.0) {
                        cons.fill = GridBagConstraints.VERTICAL;
                        cons.weighty = stretch;
                    } else {
                        cons.fill = GridBagConstraints.NONE;
                        cons.weighty = 0.0;
                    }

                    panel.add(comp, DialogUtil.px(cons));

                    // The row advances only for members that produced a component, so gaps leave
                    // no empty cells.
                    ++cons.gridy;
                }
            }
        } else {
            // Horizontal arrangement
            // ----------------------

            for (int i = 0; i < size; ++i) {
                Component comp = comps[i];
                if (comp != null) {
                    ToolBarRef toolBar = toolBars[i];
                    double stretch = toolBar.stretch;

                    // Same weighting as the vertical case, applied to spare width.
                    if (stretch > 0.0) {
                        cons.fill = GridBagConstraints.HORIZONTAL;
                        cons.weightx = stretch;
                    } else {
                        cons.fill = GridBagConstraints.NONE;
                        cons.weightx = 0.0;
                    }

                    panel.add(comp, DialogUtil.px(cons));

                    ++cons.gridx;
                }
            }
        }

        return panel;
    }
}
