/*
 * Turns a set of rectangles into the corners of one polygon that encloses them as stacked
 * horizontal bands. Rectangles whose vertical ranges overlap are merged, the bands are sorted by
 * top, and the outline runs down the left edges and back up the right edges. The returned Points
 * share this instance's arrays, which the next compute overwrites, and the arrays may be longer
 * than count.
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
        int x[];
        int y[];
        int count;
    }

    public void compute(Rectangle[] rects, int rectCount, Points points)
    {
        // A single rectangle yields its four corners, using inclusive right and bottom edges.
        if (rectCount == 1) {
            Rectangle rect = rects[0];

            int x1 = rect.x;
            int y1 = rect.y;
            int x2 = rect.x + rect.width - 1;
            int y2= rect.y + rect.height - 1;

            polygonX[0] = x1; polygonY[0] = y1;
            polygonX[1] = x2; polygonY[1] = y1;
            polygonX[2] = x2; polygonY[2] = y2;
            polygonX[3] = x1; polygonY[3] = y2;

            points.x = polygonX;
            points.y = polygonY;
            points.count = 4;
            return;
        }

        // With no rectangles the stack is empty and count comes out 0.
        makeVerticalStack(rects, rectCount, stackedRects);

        int n =  stackedRects.size();
        int m = 4*n;
        if (m > polygonX.length) {
            polygonX = new int[Math.max(m, 2*polygonX.length)];
            polygonY = new int[Math.max(m, 2*polygonX.length)];
        }

        verticalStackEnvelope(stackedRects, n, polygonX, polygonY);

        points.x = polygonX;
        points.y = polygonY;
        points.count = m;
    }

    // Privates.

    private static final void makeVerticalStack(Rectangle[] rect,
                                                int n, ArrayList list)
    {
        // Repeatedly replaces any two rectangles whose vertical ranges overlap with their union
        // until the bands are vertically disjoint, then sorts them by top.
        list.clear();
        for (int i = 0; i < n; ++i) {
	    list.add(rect[i]);
	}

        int m = n;

	for (int i = 0; i < n; ++i) {
	    Rectangle r0 = (Rectangle)list.get(i);

	    for (int j = 0; j < n; ++j) {
		if (j == i) {
		    continue;
		}

		Rectangle r1 = (Rectangle)list.get(j);
		if ((r0.y >= r1.y && r0.y < r1.y + r1.height) ||
		    (r0.y + r0.height > r1.y &&
		     r0.y + r0.height <= r1.y + r1.height) ||
		    (r1.y >= r0.y && r1.y < r0.y + r0.height) ||
		    (r1.y + r1.height > r0.y &&
		     r1.y + r1.height <= r0.y + r0.height)) {
                    if (i > j) {
                        list.remove(i);
                        list.remove(j);
                    } else {
                        list.remove(j);
                        list.remove(i);
                    }

                    list.add(r0.union(r1));
                    break;
		}
	    }

	    n = list.size();
	    // After a merge the scan restarts at the first entry (i becomes 0 after ++i), since the
	    // new union may overlap bands already checked.
	    if (n != m) {
		i = -1;
		m = n;
	    }
	}

	if (n > 1) {
	    Collections.sort(list, rectCompare);
	}
    }

    private static void verticalStackEnvelope(ArrayList stackedRects,
                                              int n, int[] x, int[] y)
    {
        // Left-edge points fill the arrays from the front and right-edge points from the back.
        // Example: bands x 0..99, y 0..9 and x 0..49, y 10..19 give
        // (0,0),(0,10),(0,10),(0,19),(49,19),(49,10),(99,10),(99,0).
        int i = 0;
        int m = 4*n - 1;

        for (int j = 0; j < n; ++j) {
            Rectangle rect = (Rectangle)stackedRects.get(j);

            int x1 = rect.x;
            int y1 = rect.y;
            int x2 = rect.x + rect.width - 1;
            int y2= rect.y + rect.height - 1;

            // Moves the previous band's bottom corners to this band's top, so the bands join as
            // steps with no gap.
            if (j > 0) {
                // Add horizontal edge.
                y[i - 1] = y1;
                y[m + 1] = y1;
            }

            x[i] = x1; y[i] = y1; ++i;
            x[i] = x1; y[i] = y2; ++i;

            x[m] = x2; y[m] = y1; --m;
            x[m] = x2; y[m] = y2; --m;
        }
    }

    public static class RectangleCompare implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    return ((Rectangle)o1).y - ((Rectangle)o2).y;
	}
    }

    public static RectangleCompare rectCompare = new RectangleCompare();

    // To avoid allocation for each compute().
    private ArrayList stackedRects = new ArrayList();
    private int[] polygonX = new int[4];
    private int[] polygonY = new int[4];
}
