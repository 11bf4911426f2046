/*
 * Ties a document view to the viewport of a Swing scroll pane by listening to that viewport. When
 * the viewport is resized and width tracking is on, the view is laid out again at the viewport's
 * width and repainted. When the viewport changes and dot visibility is on, a later call on the
 * event thread scrolls the dot back into view. That happens only while the mark manager has
 * neither a mark nor a selection.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.MarkManager;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JScrollPaneSupport 
	extends ComponentAdapter implements ChangeListener, Runnable
{
	private DocumentView docView;
	private JViewport viewport;

	private boolean tracksViewportWidth;
	private boolean ensureDotIsVisible;

	/**
	 * Reused by componentResized, which fills it in place rather than allocating a new Dimension
	 * for each resize.
	 */
	private Dimension dim = new Dimension();

	public JScrollPaneSupport(DocumentPane pane, JScrollPane scrollPane)
	{
		docView = pane.getDocumentView();

		viewport = scrollPane.getViewport();

		this.tracksViewportWidth = true;
		this.ensureDotIsVisible = true;

		viewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);
		viewport.addComponentListener(this);
		viewport.addChangeListener(this);
	}

	public DocumentView getDocumentView()
	{
		return docView;
	}

	public JViewport getViewport()
	{
		return viewport;
	}

	public void setViewportWidthTracked(boolean value) 
	{
		tracksViewportWidth = value;
	}

	public boolean isViewportWidthTracked() 
	{
		return tracksViewportWidth;
	}

	public void setDotAlwaysVisible(boolean value) 
	{
		ensureDotIsVisible = value;
	}

	public boolean isDotAlwaysVisible() 
	{
		return ensureDotIsVisible;
	}

	public void componentResized(ComponentEvent e)
	{
		if (tracksViewportWidth)
		{
			viewport.getSize(dim);

			docView.layout(dim.width, -1);
			docView.repaint();
		}
	}

	public void stateChanged(ChangeEvent e) 
	{
		if (ensureDotIsVisible) 
		{
			MarkManager markMgr = docView.getMarkManager();

			if (markMgr != null && 
				markMgr.getMark() == null && markMgr.getSelected() == null)
			{
				// Scroll the dot back into view once the viewport change
				// has been processed.
				SwingUtilities.invokeLater(this);
			}
		}
	}

	public void run()
	{
		docView.ensureDotIsVisible();
	}
}
