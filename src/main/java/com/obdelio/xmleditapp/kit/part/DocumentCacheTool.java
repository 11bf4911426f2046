/*
 * Shows the shared document cache as a small fixed-size icon whose green overlay rises with the
 * cache's fill ratio. While a document loads, it switches to a busy icon and tooltip. The
 * constructor registers the component as a listener on the global cache, and documentCacheEvent
 * swaps icon and tooltip when a load starts and ends. Other events just trigger a repaint, and
 * each event can optionally be written to a log. As an app tool it reacts only to save-state
 * changes, evicting a document from the cache once it has been saved.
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

public class DocumentCacheTool extends JComponent implements
    AppTool, DocumentCache.Listener
{
    // Icons and tool tips -------------------------------------------------

    private Image idleIcon;
    private Image busyIcon;
    /**
     * Taken from the idle icon and used for layout, for centering and for the height of the fill
     * bar.
     */
    private Dimension iconSize;
    /**
     * Currently drawn icon, always one of the two icons above; paintComponent compares it by
     * identity to decide whether to draw the fill bar.
     */
    private Image icon;
    private String idleToolTip;
    private String busyToolTip;
    /**
     * Current tooltip; it is the idleToolTip object itself when idle, which getToolTipText detects
     * by identity.
     */
    private String toolTip;

    // State ---------------------------------------------------------------

    private DocumentCache documentCache;
    /**
     * Non-null exactly while event logging is on.
     */
    private Log eventsLog;

    // AppTool interface ---------------------------------------------------

    private String helpId;
    private App app;
    private String id;

    public DocumentCacheTool()
    {
        documentCache = DocumentCache.getCache();
        documentCache.addListener(this);

        icon = idleIcon = ImageResource.get(DocumentCacheTool.class, "docCache.png");
        busyIcon = ImageResource.get(DocumentCacheTool.class, "cachingDoc.png");
        iconSize = new Dimension(idleIcon.getWidth(null),
            idleIcon.getHeight(null));

        toolTip = idleToolTip = Msg.msg("documentCache");
        // The {docURL} placeholder stays in the message and is filled in per document by
        // setLoadingDocument.
        busyToolTip = Msg.msg("cachingDocument", "{docURL}");

        setToolTipText(toolTip);
    }

    /**
     * Set whether this tool should log document cache events.
     *
     * @param logEvents if true, log document cache events; otherwise, stop
     * logging document cache events.
     */
    public void setLogEvents(boolean logEvents)
    {
        // Acts only on a real change, so repeated calls neither replace nor clear the log.
        if (logEvents != (eventsLog != null))
        {
            // The log is named after the idle tooltip text; turning logging off clears it before
            // dropping it.
            if (logEvents)
                eventsLog = Log.getLog(idleToolTip);
            else
            {
                if (eventsLog != null)
                {
                    eventsLog.clear();
                    eventsLog = null;
                }
            }
        }
    }

    /**
     * Test whether this tool should log document cache events.
     *
     * @return true if this tool should log document cache events.
     */
    public boolean getLogEvents()
    {
        return (eventsLog != null);
    }

    public String getToolTipText(MouseEvent event)
    {
        // The idle tooltip reads like "label 3/10" for 3 cached documents out of a capacity of 10,
        // fetched fresh on every request.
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

    public Dimension getPreferredSize()
    {
        Insets insets = getInsets();
        return new Dimension(
            iconSize.width + insets.left + insets.right,
            iconSize.height + insets.top + insets.bottom);
    }

    /**
     * Minimum, preferred and maximum sizes are all equal, so layouts keep the component exactly
     * icon-sized plus insets.
     */
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Insets insets = getInsets();
        int x = insets.left;
        int y = insets.top;
        int w = getWidth() - x - insets.right;
        int h = getHeight() - y - insets.bottom;

        // Centers the icon within the area inside the insets.
        x += (w - iconSize.width)/2;
        y += (h - iconSize.height)/2;

        g.drawImage(icon, x, y, null);

        if (icon == idleIcon)
        {
            int size = documentCache.getSize();
            int capacity = documentCache.getCapacity();
            // Skips an empty cache and guards the division below against a zero capacity.
            if (size > 0 && capacity > 0)
            {
                // The bar height scales with the fill ratio, rounded down. For 5 of 20 documents
                // on a 16-pixel icon it is 80/20 = 4 pixels, drawn from the bottom edge up.
                int filledHeight = (size*iconSize.height)/capacity;
                if (filledHeight > 0)
                {
                    // Translucent green with alpha 100 of 255, so the icon stays visible beneath
                    // the bar.
                    g.setColor(new Color(0, 255, 0, 100));
                    g.fillRect(x, y+iconSize.height-filledHeight,
                         iconSize.width, filledHeight);
                }
            }
        }
    }

    // DocumentCache.Listener interface ------------------------------------

    public void documentCacheEvent(DocumentCache.Event event)
    {
        switch (event.getType())
        {
        case LOADING_DOCUMENT:
            setLoadingDocument(event.getURL());
            break;
        case LOADED_DOCUMENT:
            setLoadingDocument(null);
            break;
        default:
            // Other events only need the current state redrawn.
            repaint();
            break;
        }

        // Logging happens after the display has been updated.
        if (eventsLog != null)
            event.log(eventsLog);
    }

    private void setLoadingDocument(URL docURL)
    {
        if (docURL != null)
        {
            icon = busyIcon;

            toolTip = StringUtil.replaceAll(
                busyToolTip, "{docURL}", URLUtil.toLabel(docURL));
        }
        else
        {
            icon = idleIcon;
            toolTip = idleToolTip;
        }

        // paintImmediately paints synchronously instead of queueing a repaint, so the busy or idle
        // state shows at once.
        paintImmediately(0, 0, getWidth(), getHeight());
    }

    // AppTool interface ---------------------------------------------------

    @Override
    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    @Override
    public String getHelpId()
    {
        return helpId;
    }

    @Override
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    @Override
    public App getApp()
    {
        return app;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void applyPreferences()
    {}

    @Override
    public void flushPreferences()
    {}

    @Override
    public void namespacePrefixesChanged()
    {}

    @Override
    public void validityStateChanged()
    {}

    @Override
    public void undoStateChanged()
    {}

    @Override
    public void editingContextChanged()
    {}

    @Override
    public boolean isEditingContextSensitive()
    {
        return false;
    }

    @Override
    public void activeEditorChanged()
    {}

    @Override
    public void destroyApp()
    {}

    @Override
    public void saveStateChanged()
    {
        // Only the active document is checked here; the per-document overload does the work.
        saveStateChanged(app.getActiveOpenedDocument());
    }

    // Per-document callbacks ----------------------------------------------

    public void saveStateChanged(OpenedDocument document)
    {
        // A document that still has unsaved changes stays in the cache, and one without a location
        // has nothing to evict.
        if (document != null && !document.isSaveNeeded())
        {
            URL docURL = document.getLocation();
            if (docURL != null)
            {
                // Remove the saved document from this cache.
                documentCache.remove(docURL);
            }
        }
    }

    public void namespacePrefixesChanged(OpenedDocument document)
    {}

    public void validityStateChanged(OpenedDocument document)
    {}

    public void undoStateChanged(OpenedDocument document)
    {}

    public void editingContextChanged(OpenedDocument document)
    {}
}
