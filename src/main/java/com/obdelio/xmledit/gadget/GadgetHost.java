package com.obdelio.xmledit.gadget;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/*
 * Implemented by the AWT or Swing container which displays gadgets.
 */
public interface GadgetHost
{
    public RootGadget getRoot();

    public void gadgetAdded(Gadget gadget);
    public void gadgetRemoved(Gadget gadget);
    public ComponentWrapper[] getComponentWrappers();

    public void revalidate();

    // Return visible area relative to top-left-hand corner of 
    // gadget panel.
    public void getVisibleRectangle(Rectangle r);

    public void makeRectangleVisible(int x, int y, int w, int h);

    /**
     * @param x/y
     *   Position relative to top-left-hand corner of gadget panel.
     */
    public void showMenu(MenuSpec menu, int x, int y,
			 boolean rightAlign, Gadget gadget);

    /**
     * Passing (null, null) deactivates the current image. Callers rely on the two getters
     * returning the pair that was last set.
     */
    public void setActiveComponentImage(ComponentImage comp, Component cc);
    public ComponentImage getActiveComponentImage();
    public Component getActiveComponent();
    /**
     * x and y are the offset at which c is drawn inside g.
     */
    public void renderPassiveComponent(Graphics g, Component c, int x, int y);
}
