package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ShowLog;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;

/**
 * Status tool displaying one line of text, truncated with an ellipsis
 * when it does not fit.
 *
 * @see com.obdelio.guiutil.ShowStatus
 * @see #showStatus
 */
public class StatusTool
    extends JTextField
    implements AppTool, ShowStatus.StatusWindow, MouseListener
{
    /**
     * Fixed at construction; if the font changes later, truncation estimates use the old width.
     */
    private final int ex;
    private String helpId;
    private App app;
    private String id;

    public StatusTool()
    {
        Font font0 = getFont();
        // Two points smaller than the default font, but never below 10.
        Font font = new Font(
            font0.getFamily(), font0.getStyle(),
            Math.max(10, font0.getSize() - 2));

        // Width of 'x', used to estimate how many characters fit.
        ex = getFontMetrics(font).charWidth('x');

        Color color = getBackground();

        setEditable(false);
        setFont(font);
        setBorder(new ThinBorder(color, false, 0, 0));

        addMouseListener(this);
    }

    /**
     * @param text null or "" to clear this tool.
     */
    public void showStatus(String text)
    {
        if (text == null || text.length() == 0) {
            setText("");
        } else {
            // Character count is an estimate from the width of 'x', so proportional text may still
            // overflow or fall short.
            int margin = getWidth();
            int ell = margin/ex;

            // Truncates only when at least 4 characters fit; e.g. ell=20 keeps 17 chars plus the
            // ellipsis, 18 in all.
            if (ell >= 4 && text.length() > ell) {
                // 0x2026=ellipsis
                text = text.substring(0, ell-3)+'\u2026';
            }

            setText(text);
            // Shows the start of the text rather than its end.
            setCaretPosition(0);
        }

        // Repaint right away.
        paintImmediately(0, 0, 1000, 1000);
    }

    /**
     * Pops up the status log if the event is a popup trigger.
     */
    public void mousePressed(MouseEvent ev)
    {
        showLog(ev);
    }

    /**
     * Pops up the status log if the event is a popup trigger.
     */
    public void mouseReleased(MouseEvent ev)
    {
        showLog(ev);
    }

    /**
     * Checked on both press and release because platforms differ in which one is the popup
     * trigger.
     */
    private void showLog(MouseEvent ev)
    {
        if (ev.isPopupTrigger()) {
            ShowLog.showLog(app.getDialogParent(),
                app.getStatusLogName(), 1000);
        }
    }

    // All intentionally ignored.
    public void mouseEntered(MouseEvent ev) {}
    public void mouseExited(MouseEvent ev) {}
    public void mouseClicked(MouseEvent ev) {}

    /**
     * Sets help id.
     */
    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    /**
     * Returns help id.
     */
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

    public void applyPreferences() {}
    public void flushPreferences() {}

    public void activeEditorChanged() {}
    public void editingContextChanged() {}
    public boolean isEditingContextSensitive() { return false; }
    public void namespacePrefixesChanged() {}
    public void validityStateChanged() {}
    public void saveStateChanged() {}
    public void undoStateChanged() {}

    public void destroyApp() {}
}
