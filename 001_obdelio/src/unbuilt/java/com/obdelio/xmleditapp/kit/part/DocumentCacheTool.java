/*
 * A fixed-size Swing indicator for the shared DocumentCache, registered as its listener when
 * constructed. A loading event swaps in a busy icon and a tooltip naming the URL, and a loaded
 * event swaps back. Any other event just repaints. While idle, the icon is overlaid with a
 * translucent bar proportional to the cache's size over its capacity, and the tooltip appends that
 * ratio. As an AppTool it can copy cache events into an app log once initApp supplies the app, and
 * it evicts a document's URL when that document no longer needs saving.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.Log;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JComponent;

/**
 * Displays the state of {@link com.obdelio.xml.load.DocumentCache the
 * document cache}.
 */

public class DocumentCacheTool extends JComponent
	implements AppTool, DocumentCache.Listener
{
	/**
	 * Shared cache from DocumentCache.getCache(); this component listens to it from construction
	 * on.
	 */
	private DocumentCache documentCache;
	
	private Image idleIcon;
	private Image busyIcon;
	/**
	 * Taken from the idle icon alone; sizing and centering assume the busy icon has the same
	 * dimensions.
	 */
	private Dimension iconSize;
	
	private Image icon;
	private String idleToolTip;
	private String busyToolTip;
	/**
	 * Current tooltip; it is the very same String object as idleToolTip exactly when idle, which
	 * getToolTipText tests by identity.
	 */
	private String toolTip;
	
	private boolean logEvents;
	private Log eventsLog;
	
	private String helpId;
	private App app;
	private String id;
	
	public DocumentCacheTool()
	{
		documentCache = DocumentCache.getCache();
		documentCache.addListener(this);
		
		idleIcon = ImageResource.get(DocumentCacheTool.class, "docCache.png");
		busyIcon = ImageResource.get(DocumentCacheTool.class, "cachingDoc.png");
		
		iconSize = new Dimension(
			ImageResource.getImageWidth(idleIcon),
			ImageResource.getImageHeight(idleIcon));
		
		icon = idleIcon;
		toolTip = idleToolTip = Msg.msg("documentCache");
		// Keeps the literal "{docURL}" marker, which setLoadingDocument replaces with a label for
		// the URL being loaded.
		busyToolTip = Msg.msg("cachingDocument", "{docURL}");
		
		setToolTipText(toolTip);
	}
	
	public void setLogEvents(boolean yes)
	{
		// Acts only on a real change, so repeated calls neither recreate nor clear the log.
		if (yes != logEvents)
		{
			logEvents = yes;
			applyLogEvents();
		}
	}
	
	/**
	 * The log can only be created once app is set, so initApp calls this again to create a log
	 * requested earlier; turning logging off clears the log and drops it.
	 */
	private void applyLogEvents()
	{
		if (logEvents)
		{
			if (eventsLog == null && app != null)
				eventsLog = Log.getLog(
					app.getAppLogName(Msg.msg("documentCache")));
		}
		else
		{
			if (eventsLog != null)
			{
				eventsLog.clear();
				eventsLog = null;
			}
		}
	}
	
	public boolean getLogEvents()
	{
		return logEvents;
	}
	
	// -----------------------------------------------------------------------
	// getToolTipText()
	// -----------------------------------------------------------------------
	
	public String getToolTipText(MouseEvent evt)
	{
		// Identity comparison is enough because toolTip is only ever assigned idleToolTip itself
		// or a freshly built busy string. Example: size 3 and capacity 10 give idleToolTip
		// followed by " 3/10".
		if (toolTip == idleToolTip)
		{
			StringBuilder buf = new StringBuilder(idleToolTip);
			buf.append(' ');
			buf.append(documentCache.getSize());
			buf.append('/');
			buf.append(documentCache.getCapacity());
			
			return buf.toString();
		}
		else
			return toolTip;
	}
	
	// -----------------------------------------------------------------------
	// getPreferredSize(), getMinimumSize(), getMaximumSize()
	// -----------------------------------------------------------------------
	
	public Dimension getPreferredSize()
	{
		// Icon size plus insets; the minimum and maximum sizes return the same value, so layouts
		// never stretch or shrink the component.
		Insets insets = getInsets();
		
		return new Dimension(iconSize.width + insets.left + insets.right,
						     iconSize.height + insets.top + insets.bottom);
	}
	
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
	
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}
	
	// -----------------------------------------------------------------------
	// paintComponent()
	// -----------------------------------------------------------------------
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Insets insets = getInsets();
		int x = insets.left;
		int y = insets.top;
		
		int width = getWidth() - x - insets.right;
		int height = getHeight() - y - insets.bottom;
		
		// Centers the icon in the area inside the insets; the offset goes negative if the area is
		// smaller than the icon.
		x += (width - iconSize.width)/2;
		y += (height - iconSize.height)/2;
		
		ImageResource.drawImage(g, icon, x, y);
		
		if (icon == idleIcon) // Okay to compare images here.
		{
			int size = documentCache.getSize();
			int capacity = documentCache.getCapacity();
			
			if (size > 0 && capacity > 0)
			{
				// Integer bar height measured from the bottom of the icon. Example: size 3,
				// capacity 10 and icon height 16 give 48/10 = 4 pixels; a result of 0 draws
				// nothing.
				int filledSize = size*iconSize.height/capacity;
				if (filledSize > 0)
				{
					// Green at alpha 100 of 255, so the icon stays visible under the bar.
					g.setColor(new Color(0/*R*/, 255/*G*/, 0/*B*/, 100/*alpha*/));
					g.fillRect(x,
							   y + iconSize.height - filledSize,
							   iconSize.width,
							   filledSize);
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------
	// DocumentCache.Listener
	// -----------------------------------------------------------------------

	public void documentCacheEvent(DocumentCache.Event evt)
	{
		switch (evt.getType())
		{
		case LOADING_DOCUMENT:
			setLoadingDocument(evt.getURL());
			break;
		case LOADED_DOCUMENT:
			setLoadingDocument(null);
			break;
		default:
			repaint();
			break;
		}
		
		// Logging happens after the display update and only while a log exists.
		if (eventsLog != null)
			evt.log(eventsLog);
	}
	
	private void setLoadingDocument(URL url)
	{
		if (url != null)
		{
			icon = busyIcon;
			toolTip = StringUtil.replaceAll(busyToolTip,
				"{docURL}", URLUtil.toLabel(url));
		}
		else
		{
			icon = idleIcon;
			toolTip = idleToolTip;
		}
		
		// Paints synchronously instead of queuing a repaint, so the icon change shows at once.
		paintImmediately(0, 0, getWidth(), getHeight());
	}
	
	// ------------------------------------------------------------------------
	// AppTool
	// ------------------------------------------------------------------------

	public void setHelpId(String helpId) // AppTool
	{
		this.helpId = helpId;
	}
	
	public String getHelpId() // AppTool
	{
		return helpId;
	}
	
	public void initApp(App app, String id) // AppTool
	{
		this.app = app;
		this.id = id;
		
		applyLogEvents();
	}
	
	public App getApp() // AppTool
	{
		return app;
	}
	
	public String getId() // AppTool
	{
		return id;
	}
	
	public void saveStateChanged() // AppTool
	{
		// Needs app from initApp; it checks the active document only.
		saveStateChanged(app.getActiveOpenedDocument());
	}
	
	/**
	 * Evicts a document's URL from the cache once the document has no unsaved changes. Documents
	 * without a location, and documents still needing a save, are left alone.
	 */
	public void saveStateChanged(OpenedDocument document)
	{
		if (document != null)
		{
			if (!document.isSaveNeeded())
			{
				URL url = document.getLocation();
				if (url != null)
					documentCache.remove(url);
			}
		}
	}
	
	/**
	 * The remaining AppTool callbacks are empty; this tool reacts only to cache events and
	 * save-state changes.
	 */
	public void applyPreferences() // AppTool
	{}
	
	public void flushPreferences() // AppTool
	{}
	
	public void namespacePrefixesChanged() // AppTool
	{}
	
	public void namespacePrefixesChanged(OpenedDocument document)
	{}
	
	public void validityStateChanged() // AppTool
	{}
	
	public void validityStateChanged(OpenedDocument document)
	{}
	
	public void undoStateChanged() // AppTool
	{}
	
	public void undoStateChanged(OpenedDocument document)
	{}
	
	public void editingContextChanged() // AppTool
	{}
	
	public void editingContextChanged(OpenedDocument document)
	{}
	
	/**
	 * False, so editingContextChanged calls bring it nothing to do.
	 */
	public boolean isEditingContextSensitive() // AppTool
	{
		return false;
	}
	
	public void activeEditorChanged() // AppTool
	{}
	
	public void destroyApp() // AppTool
	{}
}
