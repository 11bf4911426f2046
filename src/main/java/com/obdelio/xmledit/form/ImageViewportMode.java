/*
 * Keeps the image viewport display mode at two levels: an application-wide mode in a static field,
 * defaulting to IMAGE, and an optional per-view mode stored as a client property on the view's
 * panel. A null per-view mode means the view follows the application mode. applyAppMode and
 * applyViewMode first collect every ImageViewportVP in the affected gadget trees with its current
 * effective mode, then change the stored mode, then reset each collected viewport and reload it as
 * needed.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;

import java.util.ArrayList;
import java.util.List;

public enum ImageViewportMode {
	/**
	 * Image view mode.
	 * This is the default mode.
	 */
	IMAGE,
	
	/**
	 * Thumbnail view mode.
	 */
	THUMBNAIL,
	
	/**
	 * Box view mode.
	 */
	BOX;
	
	//-----------------------------------------------------------------
	// Application mode
	//-----------------------------------------------------------------
	
	private static ImageViewportMode appMode = IMAGE;
	
	public static final void setAppMode(ImageViewportMode mode) {
		if (mode == null) {
			mode = IMAGE;
		}
		
		appMode = mode;
	}
	
	public static final ImageViewportMode getAppMode() {
		return appMode;
	}
	
	//-----------------------------------------------------------------
	// View mode
	//-----------------------------------------------------------------
	
	private final static String CLIENT_PROPERTY_KEY =
		"com.obdelio.xmledit.form.ImageViewportMode.viewMode";
	
	/**
	 * A null view, or a view without a panel, makes this a no-op.
	 */
	public static final void setViewMode(StyledDocumentView view, ImageViewportMode mode) {
		StyledDocumentPane panel = null;
		if (view != null) {
			panel = (StyledDocumentPane)view.getPanel();
		}
		if (panel != null) {
			panel.putClientProperty(CLIENT_PROPERTY_KEY, mode);
		}
	}
	
	public static final ImageViewportMode getViewMode(StyledDocumentView view) {
		StyledDocumentPane panel = null;
		if (view != null) {
			panel = (StyledDocumentPane)view.getPanel();
		}		
		if (panel != null) {
			return (ImageViewportMode)panel.getClientProperty(CLIENT_PROPERTY_KEY);
		}
		
		return null;
	}
	
	/**
	 * Falls back to the application mode when the view has none of its own.
	 */
	public static final ImageViewportMode getViewModeDefaulted(StyledDocumentView view) {
		ImageViewportMode mode = getViewMode(view);
		if (mode != null) {
			return mode;
		} else {
			return getAppMode();
		}
	}

	public static final void applyAppMode(ImageViewportMode mode, StyledDocumentView[] views) {
		if (mode == null) {
			mode = IMAGE;
		}

		// The comparison happens after defaulting, so passing null while the app mode is IMAGE
		// does nothing, even for views holding their own mode.
		if (mode == appMode) {
			return;
		}

		// Entries alternate view and viewport list. Modes are recorded before setAppMode because
		// each one is the viewport's effective mode at that moment, which applyMode compares
		// against to detect a change.
		ArrayList<Object> listOfList = new ArrayList<Object>();
		// Collect ImageViewports before the mode is changed.
		for (int i = 0, n = views.length; i < n; ++i) {
			StyledDocumentView view = views[i];
			ArrayList<Object> list = new ArrayList<Object>();
			collectViewportModes(view, list);
			
			listOfList.add(view);
			listOfList.add(list);
		}

		setAppMode(mode);

		for (int i = 0, n = listOfList.size(); i < n; i += 2) {
			StyledDocumentView view = (StyledDocumentView)listOfList.get(i);
			List<Object> list       = (List<Object>)listOfList.get(i+1);
			
			// Clearing each view's own mode makes every listed view follow the new application
			// mode.
			ImageViewportMode.setViewMode(view, null);
			applyMode(appMode, list);
		}
	}
	
	public static final void applyViewMode(ImageViewportMode mode, StyledDocumentView view) {
		// The comparison is with the stored mode, not the defaulted one, so setting null on a view
		// that has no mode does nothing.
		if (mode == getViewMode(view)) {
			return;
		}

		ArrayList<Object> list = new ArrayList<Object>();
		collectViewportModes(view, list);
		
		ImageViewportMode.setViewMode(view, mode);
		applyMode(mode != null ? mode : appMode, list);
	}

	private static final void collectViewportModes(
		GadgetContainer container, List<Object> list) 
	{
		// The flat output alternates viewport and mode, and the children of an ImageViewportVP are
		// not searched.
		for (Gadget child : container.getChildren()) {
			if (child instanceof ImageViewportVP) {
				ImageViewportVP viewport = (ImageViewportVP)child;
				list.add(viewport);
				list.add(viewport.getModeDefaulted());
			} else if (child instanceof GadgetContainer) {
				collectViewportModes((GadgetContainer)child, list);
			}
		}
	}
	
	private static final void applyMode(ImageViewportMode mode, List<Object> list) {
		for (int i = 0, n = list.size(); i < n; i += 2)	{
			ImageViewportVP viewport = (ImageViewportVP)list.get(i);
			ImageViewportMode viewportMode = (ImageViewportMode)list.get(i+1);
			
			// Content is discarded only when the new mode differs from the recorded one, and a
			// refresh follows whenever the viewport then has no content.
			viewport.changeMode(null);
				
			if (mode != viewportMode) {
				viewport.discardImageContent();
			}

			if (viewport.getImageContent() == null) {
				viewport.refresh();
			}
		}
	}
}
