/*
 * Lays out the active document's tree view and one of its styled (folio) views side by side across
 * the desktop pane. A tree view is an editor whose style sheet info is null, and a folio view is
 * an editor whose style sheet info is not null. The active editor keeps its own role and is moved
 * into that column. The partner editor comes from the open editors of the same document, or is
 * created when none exists. Column widths and which column holds the tree come from preferences.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.edit.StyleSheetInfo;

import java.awt.Dimension;
import java.beans.PropertyVetoException;

public class BothViewsAction extends AppAction {
	public BothViewsAction(App app) {
		super(app);
	}

	public void doIt() {
		Editor editor = app.getActiveEditor();
		if (editor == null) return;

		OpenedDocument odoc = editor.getOpenedDocument();
		StyleSheetInfo[] styles = odoc.getStyleSheetInfo();
		// A document without style sheets has no folio view to pair with, so the action stops;
		// updateEnabled disables the action in this same case.
		if (styles == null) return;

		AppPreferences prefs = app.getPreferences();

		boolean treeViewAtRight = prefs.getBoolean("treeViewAtRight",
			false);
		int treeViewPercent = prefs.getInt("treeViewPercent", 10, 90, 33);

		Dimension size = app.getDesktopPane().getSize();

		// Example: a 900-pixel desktop at 33 percent gives a 297-pixel tree view and a 603-pixel
		// folio view. Each width has a floor of 50, so on a very narrow pane the two columns can
		// add up to more than its width and overlap.
		int treeViewWidth = size.width * treeViewPercent/100;
		if (treeViewWidth < 50)
			treeViewWidth = 50;
		int folioViewWidth = size.width - treeViewWidth;
		if (folioViewWidth < 50)
			folioViewWidth = 50;

		int folioViewX, treeViewX;

		if (treeViewAtRight) {
			folioViewX = 0;
			treeViewX = folioViewWidth;
		} else {
			treeViewX = 0;
			folioViewX = treeViewWidth;
		}

		Editor[] editors = app.getEditors();
		Editor treeViewEditor = null;
		Editor folioViewEditor = null;

		if (editor.getStyleSheetInfo() == null) {
			editor.setBounds(treeViewX, 0, treeViewWidth, size.height);

			// Takes the first editor of the same document that shows a style sheet; the active
			// editor has none here, so it never matches itself.
			for (int i = 0; i < editors.length; ++i) {
				Editor e = editors[i];
				if (e.getOpenedDocument() == odoc &&
				    e.getStyleSheetInfo() != null) {
					folioViewEditor = e;
					break;
				}
			}

			if (folioViewEditor == null) {
				app.waitCursor(true);

				folioViewEditor = new Editor(app, odoc, styles[0]);

				app.waitCursor(false);
			} else {
				if (folioViewEditor.isIcon()) {
					try {
						folioViewEditor.setIcon(false);
					} catch (PropertyVetoException ignored) {
					}
				}
				folioViewEditor.toFront();
			}

			folioViewEditor.setBounds(folioViewX, 0,
				folioViewWidth, size.height);
		} else {
			// Editor is Folio View.

			editor.setBounds(folioViewX, 0, folioViewWidth, size.height);

			for (int i = 0; i < editors.length; ++i) {
				Editor e = editors[i];
				if (e.getOpenedDocument() == odoc &&
				    e.getStyleSheetInfo() == null) {
					treeViewEditor = e;
					break;
				}
			}

			if (treeViewEditor == null) {
				app.waitCursor(true);

				treeViewEditor = new Editor(app, odoc, null);

				app.waitCursor(false);
			} else {
				if (treeViewEditor.isIcon()) {
					try {
						treeViewEditor.setIcon(false);
					} catch (PropertyVetoException ignored) {
					}
				}
				treeViewEditor.toFront();
			}

			treeViewEditor.setBounds(treeViewX, 0,
				treeViewWidth, size.height);
		}
	}

	public void updateEnabled() {
		OpenedDocument odoc = app.getActiveOpenedDocument();
		setEnabled(odoc != null && odoc.getStyleSheetInfo() != null);
	}
}
