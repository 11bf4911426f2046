/*
 * Shows one-line status messages in a read-only text field with a smaller font, cutting a message
 * that is too long for the field's width and ending it with an ellipsis. A mouse press or release
 * that is a popup trigger opens the application's status log. As an application tool it keeps the
 * app and id given by initApp, and showLog needs that app; its other callbacks do nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ShowLog;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;

public final class StatusTool extends JTextField
    implements AppTool, ShowStatus.StatusWindow, MouseListener
{
    /**
     * Width of 'x' in the field's font, used as the character width when estimating how many
     * columns fit.
     */
    private final int ex;

    private String helpId;
    private App app;
    private String id;

    public StatusTool()
    {
        final Font f = getFont();
        // Two points below the default size but never under 10, so 14 becomes 12 and 11 becomes
        // 10.
        final Font myFont =
            new Font(f.getFamily(), f.getStyle(), Math.max(10, f.getSize() - 2));
        ex = getFontMetrics(myFont).charWidth('x');

        final Color c = getBackground();

        setEditable(false);
        setFont(myFont);
        // Same color as the background so that this field looks it is not
        // an editable JTextField.
        setBorder(new ThinBorder(c, false, 0, 0));

        addMouseListener(this);
    }

    public void showStatus(String status)
    {
        if (status == null || status.length() == 0) {
            setText("");
        } else {
            // Estimated column count: a 300-pixel field with a 6-pixel x gives 50 columns, so a
            // 60-character message is cut to 47 characters plus the ellipsis.
            int maxCols = getWidth() / ex;

            // Below 4 columns, for example while the width is still 0, the message is not cut.
            if (maxCols >= 4 && status.length() > maxCols) {
                status =
                    status.substring(0, maxCols - 3) + '\u2026'; // ellipsis
            }

            setText(status);
            // Moves the caret back to the start so the beginning of the message is the part shown.
            setCaretPosition(0);
        }

        // Repaint at once.
        paintImmediately(0, 0, 1000, 1000);
    }

    public Component getStatusComponent()
    {
        return this;
    }

    public void mousePressed(MouseEvent event)
    {
        showLog(event);
    }

    public void mouseReleased(MouseEvent event)
    {
        showLog(event);
    }

    /**
     * Both press and release call this because which of them is the popup trigger depends on the
     * platform.
     */
    private void showLog(MouseEvent event)
    {
        if (!event.isPopupTrigger()) {
            return;
        }

        ShowLog.showLog(app.getDialogParent(), app.getStatusLogName(), null, 1000);
    }

    public void mouseEntered(MouseEvent event)
    {}
    public void mouseExited(MouseEvent event)
    {}
    public void mouseClicked(MouseEvent event)
    {}

    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    public void applyPreferences()
    {}

    public void flushPreferences()
    {}

    public void namespacePrefixesChanged()
    {}

    public void saveStateChanged()
    {}

    public void validityStateChanged()
    {}

    public void undoStateChanged()
    {}

    public void editingContextChanged()
    {}

    public boolean isEditingContextSensitive()
    {
        return false;
    }

    public void activeEditorChanged()
    {}

    public void destroyApp()
    {}
}
