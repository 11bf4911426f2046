/*
 * Parses a group element bundling two or more toolBar, tool or statusBar references and builds
 * them into one component. While the group is open, each child is parsed by its own ToolBarRef
 * loader and collected through addToolBar. The end tag freezes the list into toolBars and hands
 * the group to the enclosing ToolBarList. createToolBar then builds every child and lays them out
 * in one row or column.
 */
package com.obdelio.xmleditapp.kit.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.xml.sax.Attributes;

/*package*/ 
final class Group extends ToolBarRef implements ToolBarList
{
    public Group()
    {
        super("group");
    }
    
    @Override
    public void startElement(String identifier, Attributes attrs, 
                             GUISpec loader)
    {
        // The first group tag starts the item; a group nested inside it is treated as an unknown
        // child and skipped.
        if ("group".equals(identifier)) {
            if (this.systemId == null) {
                this.recordLocation(loader);
                this.toolBarList = new ArrayList<ToolBarRef>();
            } else {
                this.unknownChildElement(identifier, loader);
            }
        } else if ("toolBar".equals(identifier) ||
                   "tool".equals(identifier) ||
                   "statusBar".equals(identifier)) {
            // Each child gets its own ToolBarRef, made the current loader and given the start tag
            // so it reads its own attributes.
            ToolBarRef proxy = new ToolBarRef(identifier);
            loader.pushLoader(proxy);
            proxy.startElement(identifier, attrs, loader);
        } else {
            this.unknownChildElement(identifier, loader);
        }
    }
    
    @Override
    public void endElement(String identifier, char[] ch, int length, 
                           GUISpec loader)
    {
        // Popping first makes topLoader return the enclosing loader, which must be a ToolBarList.
        loader.popLoader();
        
        // A group with fewer than two distinct children is reported and never added to its parent.
        if (this.toolBarList.size() < 2) {
            invalidElement("group", loader);
        } else {
            this.toolBars = new ToolBarRef[this.toolBarList.size()];
            this.toolBarList.toArray(this.toolBars);
            
            ToolBarList parent = (ToolBarList) loader.topLoader();
            parent.addToolBar(this);
        }
        // Dropping the list means addToolBar works only between this group's start and end tags.
        this.toolBarList = null;
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Compares only the child references, in order; the group's own stretch is ignored, and
        // toolBars must already be set.
        if (o == null || !(o instanceof Group)) return false;
        
        Group other = (Group) o;
        
        if (this.toolBars.length != other.toolBars.length) return false;
        
        for (int i = 0; i < this.toolBars.length; ++i) {
            if (!this.toolBars[i].equals(other.toolBars[i])) return false;
        }
        
        return true;
    }
    
    @Override
    public void list(PrintWriter out)
    {
        out.print("\tgroup");
        if (this.stretch > 0) {
            out.print(" stretch="); out.print(this.stretch);
        }
        out.println();
        for (int i = 0; i < this.toolBars.length; ++i) {
            out.print('\t'); this.toolBars[i].list(out);
        }
    }
    
    public void addToolBar(ToolBarRef toolBar)
    {
        // Duplicates by equals are dropped, so each child appears once.
        if (!this.toolBarList.contains(toolBar)) {
            this.toolBarList.add(toolBar);
        }
    }
    
    public ToolBarRef[] toolBars;
    private ArrayList<ToolBarRef> toolBarList;
    
    public boolean checkVertical()
    {
        for (int i = 0; i < this.toolBars.length; ++i) {
            ToolBarRef.Type type = this.toolBars[i].type;
            
            // True only when every child is a TOOL_BAR.
            if (type != ToolBarRef.Type.TOOL_BAR) return false;
        }
        
        return true;
    }
    
    public Component createToolBar(boolean vertical, GUISpec loader)
    {
        // Built children keep their toolBars index so compose can read the matching stretch; null
        // results are skipped. Zero built gives null, and a single one is returned bare, without a
        // panel.
        Component[] components = new Component[this.toolBars.length];
        Component component = null;
        
        int count = 0;
        for (int i = 0; i < this.toolBars.length; ++i) {
            Component created = this.toolBars[i].createToolBar(vertical, loader);
            if (created != null) {
                component = created;
                components[i] = created;
                ++count;
            }
        }
        
        switch (count) {
        case 0:
            return null;
        case 1:
            return component;
        default:
            return this.compose(vertical, components);
        }
    }
    
    /**
     * Lays children out in one GridBag column or row with 1-pixel insets, anchored top or left. A
     * child with stretch above zero fills along the axis, with weight equal to its stretch:
     * stretches 1 and 3 split extra space 1:3. Other children keep their preferred size. The grid
     * index advances only for added children, so no cells are empty.
     */
    private Component compose(boolean vertical, Component[] components)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        c.insets.top = 1;
        c.insets.bottom = 1;
        c.insets.left = 1;
        c.insets.right = 1;
        c.anchor = vertical ? GridBagConstraints.NORTH : 
                              GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        
        if (vertical) {
            for (int i = 0; i < this.toolBars.length; ++i) {
                Component component = components[i];
                
                if (component != null) {
                    double stretch = this.toolBars[i].stretch;
                    if (stretch > 0) {
                        c.fill = GridBagConstraints.VERTICAL;
                        c.weighty = (double) stretch;
                    } else {
                        c.fill = GridBagConstraints.NONE;
                        c.weighty = (double) 0;
                    }
                    
                    panel.add(component ,c);
                    ++c.gridy;
                }
            }
        } else {
            for (int i = 0; i < this.toolBars.length; ++i) {
                Component component = components[i];
                
                if (component != null) {
                    double stretch = this.toolBars[i].stretch;
                    if (stretch > 0) {
                        c.fill = GridBagConstraints.HORIZONTAL;
                        c.weightx = (double) stretch;
                    } else {
                        c.fill = GridBagConstraints.NONE;
                        c.weightx = (double) 0;
                    }
                    
                    panel.add(component, c);
                    ++c.gridx;
                }
            }
        }
        
        return panel;
    }
}
