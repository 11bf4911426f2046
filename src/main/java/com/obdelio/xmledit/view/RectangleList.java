/*
 * Receiver to which rectangles are appended one at a time, as modelToGadget does.
 */
package com.obdelio.xmledit.view;

public interface RectangleList
{
    public void appendRectangle(int x, int y, int width, int height);
}
