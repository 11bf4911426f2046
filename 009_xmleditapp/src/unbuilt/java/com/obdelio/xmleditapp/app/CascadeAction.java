/*
 * Cascades every non-iconified editor from the top-left corner, sizing each to two thirds of its
 * parent, with a minimum of 50 pixels. Each window is shifted by a fixed step, and an axis stops
 * advancing once the next step would pass the parent's edge.
 */
package com.obdelio.xmleditapp.app;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.SwingUtilities;

public class CascadeAction extends AppAction {
	public CascadeAction(App app) {
		super(app);
	}

	public void doIt() {
		int nexttX = 0;
		int nextY = 0;
		Dimension parentSize = null;
		int width = -1;
		int height = -1;
		int dx = -1;
		int dy = -1;

		Editor[] editors = app.getEditors();

		for (int i = 0; i < editors.length; ++i) {
			Editor editor = editors[i];
			if (editor.isIcon())
				continue;

			if (parentSize == null) {
				parentSize = editor.getParent().getSize();

				width = 2*parentSize.width/3;
				if (width < 50)
					width = 50;

				height = 2*parentSize.height/3; 
				if (height < 50)
					height = 50;

				// The step is the content pane's offset inside the first visible editor, which is
				// its title bar and border. It is measured once and reused for every window.
				Point p = SwingUtilities.convertPoint(
					editor.getContentPane(), 0, 0, editor);

				dx = p.x;
				dy = p.y;
			}

			editor.toFront();
			editor.setBounds(nexttX, nextY, width, height);

			if (nexttX + dx < parentSize.width) 
				nexttX += dx;
			if (nextY + dy < parentSize.height) 
				nextY += dy;
		}
	}

	public void updateEnabled() {
		setEnabled(app.hasVisibleEditors());
	}
}
