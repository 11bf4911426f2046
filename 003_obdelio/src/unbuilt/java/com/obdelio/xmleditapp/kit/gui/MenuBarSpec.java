/*
 * Loads a named menu bar from XML events as an ordered list of menu names, and later turns it into
 * a JMenuBar. Each menu child appends a MenuRef. On the closing element the definition is stored
 * in spec.menuBarSet under its name. When it carries merge information and a bar of that name
 * already exists, it is instead merged into that earlier bar through MergeSpec, using the
 * MergeList accessors. createMenuBar resolves each name in spec.menuSet only at build time.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.ArrayUtil;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.xml.sax.Attributes;

final class MenuBarSpec extends GUIItemSpec 
    implements MergeList
{
    public String name;
    public String helpId; // may be null
    public MenuRef[] menuRefs;
    /**
     * Read from the element's attributes and overwritten by an insert child. endElement merges
     * only when this is non-null.
     */
    private MergeSpec mergeSpec;
      
    public MenuBarSpec() 
    {
    }

    public void startElement(String name, Attributes attrs, GUISpec spec) 
    {
        if ("menuBar".equals(name)) {
            if (systemId == null) {
                recordLocation(spec);

                this.name = getNMTOKEN(attrs, "name", null);
                if (this.name == null) {
                    missingOrInvalidAttribute("name", spec);
                }
                helpId = getNMTOKEN(attrs, "helpId", null);
                this.mergeSpec = MergeSpec.fromAttributes(attrs);
                // Starting from an empty array lets menu children append, and lets list and
                // createMenuBar iterate without null checks.
                menuRefs = new MenuRef[0];
            } else {
                unknownChildElement(name, spec);
            }
        } else if ("insert".equals(name)) {
            // Records how many menus came before the insert. For example, two menu children
            // followed by insert give position 2 for use when merging into an earlier bar.
            mergeSpec = new MergeSpec(menuRefs == null ? 0 : menuRefs.length);
        } else if ("menu".equals(name)) {
            String menuName = getNMTOKEN(attrs, "name", null);
            if (menuName == null) {
                missingOrInvalidAttribute("name", spec);
            } else {
                menuRefs = (MenuRef[]) 
                    ArrayUtil.append(menuRefs, new MenuRef(menuName));
            }
        } else {
            unknownChildElement(name, spec);
        }
    }
        
    public void endElement(String name, char[] chars, int len, GUISpec spec)
    {
        if ("menuBar".equals(name)) {
            // The loader is popped first, so the outer loader receives later events even if this
            // bar is rejected.
            spec.popLoader();
            
            if (this.name == null)  {
                invalidElement("menuBar", spec);
            } else {
                Map menuBarSet = spec.menuBarSet;
            
                MenuBarSpec old = (MenuBarSpec) menuBarSet.get(
                    this.name);
                // Without merge information, a same-named bar is replaced outright. With merge
                // information but no earlier bar, this one is stored as it is.
                if (old != null && mergeSpec != null) {
                    old.merge(this, spec);
                } else {
                    menuBarSet.put(this.name, this);
                }
            }
        }
    }

    /**
     * Folds this later definition into the stored one. Nothing happens unless the merge spec
     * reports itself defined, and helpId is overridden only when given. MergeSpec combines the
     * menu lists: it reads and replaces this bar's list through getMergeItems and setMergeItems
     * and reports problems to spec.errorList.
     */
    private void merge(MenuBarSpec mbSpec, GUISpec spec)
    {
        if (!mbSpec.mergeSpec.checkIfDefined()) {
            return;
        }
        
        if (mbSpec.helpId != null) {
            this.helpId = mbSpec.helpId;
        }

        mbSpec.mergeSpec.merge(false, this, mbSpec.menuRefs,
            spec.errorList, mbSpec);
    }
    
    public MergeItem[] getMergeItems()
    {
        return menuRefs;
    }
    
    /**
     * The array given must really be a MenuRef array, otherwise the cast throws
     * ClassCastException.
     */
    public void setMergeItems(MergeItem[] mergeItems)
    {
        menuRefs = (MenuRef[]) mergeItems;
    }

    public void list(java.io.PrintWriter out) 
    {
        out.print("menuBar ");
        out.print(name);
        
        if (helpId != null) {
            out.print(" helpId=");
            out.print(helpId);
        }
        
        out.println(':');
                
        for (MenuRef mref : menuRefs) {
            out.print("* menu ");
            out.println(mref.name);
        }
    }

    /**
     * An empty list yields no bar at all. Unknown menu names are reported and skipped, and menus
     * whose own build returns null are left out, so the bar can hold fewer menus than names.
     */
    public JMenuBar createMenuBar(GUISpec spec)
    {
        int count = menuRefs.length;
        if (count == 0) {
            return null;
        }
        
        JMenuBar jmb = new JMenuBar();
            
        Map menuSet = spec.menuSet;
        for (int i=0; i<count; ++i) {
            MenuRef mref = menuRefs[i];
            
            MenuSpec mSpec = (MenuSpec) menuSet.get(mref.name);
            if (mSpec == null) {
                componentNotDefined("menu", mref.name, spec);
            } else {
                JMenu jm = mSpec.createMenu(spec);
                if (jm != null) {
                    jmb.add(jm);
                }
            }
        }
            
        if (helpId != null) {
            spec.app.setHelpId(jmb, helpId);
        }
        
        return jmb;
    }
}
