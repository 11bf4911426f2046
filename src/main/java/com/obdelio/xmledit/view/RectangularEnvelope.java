/*
 * Computes an outline polygon around a set of rectangles. Rectangles whose vertical ranges overlap
 * are merged into their union, and the resulting bands are sorted top to bottom. One polygon then
 * steps down their left edges and back up their right edges, bridging vertical gaps between bands.
 * The point arrays belong to the instance and are handed out through Points, so each compute call
 * overwrites the previous result.
 */
package com.obdelio.xmledit.view;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class RectangularEnvelope
{
    public static final class Points
    {
        public int[] x;
        public int[] y;
        public int count;
    }

    public void compute(Rectangle[] rects, int rectCount, Points points)
    {
	Rectangle pr = null;
	int size;

        // A single rectangle gives its four corners, with an inclusive right and bottom that are
        // width minus 1 and height minus 1.
        if (rectCount == 1) {
            pr = rects[0];
            int left = pr.x;
            int top = pr.y;
            int right = pr.x + pr.width - 1;
            int bottom = pr.y + pr.height - 1;

            polygonX[0] = left;
            polygonY[0] = top;
            polygonX[1] = right;
            polygonY[1] = top;
            polygonX[2] = right;
            polygonY[2] = bottom;
            polygonX[3] = left;
            polygonY[3] = bottom;

            points.x = polygonX;
            points.y = polygonY;
            points.count = 4;
            return;
        }

        makeVerticalStack(rects, rectCount, stackedRects);
        size = stackedRects.size();

        // Each band contributes four points. The arrays only grow, so they can be longer than
        // count.
        int count = 4 * size;
        if (count > polygonX.length) {
            polygonX = new int[Math.max(count, 2 * polygonX.length)];
            polygonY = new int[Math.max(count, 2 * polygonX.length)];
        }

        verticalStackEnvelope(stackedRects, size, polygonX, polygonY);
        points.x = polygonX;
        points.y = polygonY;
        points.count = count;
    }

    private ArrayList<Rectangle> stackedRects = new ArrayList<Rectangle>();
    private int[] polygonX = new int[4];
    private int[] polygonY = new int[4];

    /**
     * Repeatedly finds the first pair whose vertical ranges overlap, replaces both with their
     * union at the end of the list, and restarts the scan, until no pair overlaps. Rectangles that
     * only touch, where one ends at the row the next begins, are not merged. Removing the higher
     * index first keeps the lower index valid.
     */
    private static void makeVerticalStack(Rectangle[] rects, int rectCount,
                                          ArrayList<Rectangle> stackedRects)
    {
	stackedRects.clear();
	for (int i = 0; i < rectCount; ++i) {
            stackedRects.add(rects[i]);
        }

        int size = rectCount;
                
	while (true) {
	    boolean allDone = true;
            
	    for (int i = 0; i < size; ++i) {
		Rectangle ri = stackedRects.get(i);

		for (int j = 0; j < size; ++j) {
		    if (j == i) {
                        continue;
                    }

                    Rectangle rj = stackedRects.get(j);
                    
                    if ((ri.y >= rj.y && ri.y < rj.y+rj.height) ||
                        (ri.y+ri.height > rj.y &&
                         ri.y+ri.height <= rj.y+rj.height) ||
                        (rj.y >= ri.y && rj.y < ri.y+ri.height) ||
                        (rj.y+rj.height > ri.y &&
                         rj.y+rj.height <= ri.y+ri.height)) {
                        
                        if (i > j) {
                            stackedRects.remove(i);
                            stackedRects.remove(j);
                        } else {
                            stackedRects.remove(j);
                            stackedRects.remove(i);
                        }

                        stackedRects.add(ri.union(rj));
                        allDone = false;
                        break;
                    }
                }

                if (!allDone) {
                    break;
                }
	    }
            
	    if (allDone) {
		break;
	    }
            
	    size = stackedRects.size();
	}

	if (size > 1) {
            Collections.sort(stackedRects, rectCompare);
        }
    }
    
    /**
     * Left edges are written from the start of the arrays and right edges from the end, so the
     * points run down the left side and back up the right. Each later band moves the previous
     * band's two bottom points to its own top row. For bands at x, y, width, height of 0,0,10,5
     * and 2,8,4,4 the points are (0,0),(0,8),(2,8),(2,11),(5,11),(5,8),(9,8),(9,0).
     */
    @SuppressWarnings("unchecked")
    private static void verticalStackEnvelope(ArrayList<Rectangle> stackedRects,
                                              int size, int[] px, int[] py)
    {
	int left = 0;
        int right = 4*size - 1;

	for (int i = 0; i < size; ++i) {
            Rectangle r = stackedRects.get(i);
            int x1 = r.x;
	    int y1 = r.y;
            int x2 = r.x + r.width - 1;
	    int y2 = r.y + r.height - 1;

	    if (i > 0) {
		py[left - 1] = y1;
		py[right + 1] = y1;
	    }

	    px[left] = x1;
	    py[left] = y1;
	    ++left;
	    px[left] = x1;
	    py[left] = y2;
	    ++left;
	    px[right] = x2;
	    py[right] = y1;
	    --right;
	    px[right] = x2;
	    py[right] = y2;
	    --right;
	}
    }

    public static class RectangleCompare
        implements Comparator<Rectangle>
    {
        public int compare(Rectangle rect1, Rectangle rect2)
        {
            return rect1.y - rect2.y;
        }
    }

    public static RectangleCompare rectCompare = new RectangleCompare();
}
