/*
 * Provides three radio items (image, thumbnail, box) that show and set how images are displayed in
 * the active styled document view. Each time the menu opens, menuSelected updates the selection to
 * match the view's current mode, or disables all three when no such view exists. Choosing an item
 * maps its action command to an ImageViewportMode and applies that mode to the view under a wait
 * cursor. The selectingToggle flag keeps the updates made in menuSelected separate from user
 * choices.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class SetImageModeMenuItems
    extends AppMenuItems implements MenuListener, ActionListener
{
    private JRadioButtonMenuItem imageToggle;
    private JRadioButtonMenuItem thumbnailToggle;
    private JRadioButtonMenuItem boxToggle;
    private ButtonGroup toggles;

    /**
     * True only while menuSelected is setting the toggles; actionPerformed does nothing during
     * that time.
     */
    private boolean selectingToggle;

    public SetImageModeMenuItems()
    {}

    public void initMenu(JMenu menu)
    {
        super.initMenu(menu);

        String label;

        label = Msg.msg("imageMode.image");
        imageToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(imageToggle, label);
        // Image mode starts selected before any view has been checked.
        imageToggle.setSelected(true);
        imageToggle.setActionCommand("image");
        imageToggle.addActionListener(this);

        label = Msg.msg("imageMode.thumbnail");
        thumbnailToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(thumbnailToggle, label);
        thumbnailToggle.setActionCommand("thumbnail");
        thumbnailToggle.addActionListener(this);

        label = Msg.msg("imageMode.box");
        boxToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(boxToggle, label);
        boxToggle.setActionCommand("box");
        boxToggle.addActionListener(this);

        // The group makes selecting one toggle deselect the other two.
        toggles = new ButtonGroup();
        toggles.add(imageToggle);
        toggles.add(thumbnailToggle);
        toggles.add(boxToggle);

        menu.add(imageToggle);
        menu.add(thumbnailToggle);
        menu.add(boxToggle);

        menu.addMenuListener(this);
    }

    // ------------------------------------------------------------------------
    // Implementation of MenuListener
    // ------------------------------------------------------------------------

    public void menuSelected(MenuEvent event)
    {
        StyledDocumentView docView = SetDefaultImageModeAction.checkActiveStyledDocView(app);

        // Set before any setSelected call. The finally block clears it again, so an exception
        // cannot leave actionPerformed ignoring every later choice.
        selectingToggle = true;
        try {
            if (docView == null) {
                // With no styled view, image is shown as selected and all three items are
                // disabled.
                imageToggle.setSelected(true);
                imageToggle.setEnabled(false);
                thumbnailToggle.setEnabled(false);
                boxToggle.setEnabled(false);
            } else {
                ImageViewportMode mode =
                    ImageViewportMode.getViewModeDefaulted(docView);

                switch (mode) {
                case THUMBNAIL:
                    thumbnailToggle.setSelected(true);
                    break;
                case BOX:
                    boxToggle.setSelected(true);
                    break;
                // Any mode other than thumbnail or box is shown as image.
                default:
                    imageToggle.setSelected(true);
                    break;
                }

                imageToggle.setEnabled(true);
                thumbnailToggle.setEnabled(true);
                boxToggle.setEnabled(true);
            }
        } finally {
            selectingToggle = false;
        }
    }

    public void menuDeselected(MenuEvent e)
    {}

    public void menuCanceled(MenuEvent e)
    {}

    // ------------------------------------------------------------------------
    // Implementation of ActionListener
    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ev)
    {
        if (selectingToggle) {
            return;
        }

        // The view is looked up again at choice time rather than reused from menuSelected, so the
        // mode goes to whichever view is active when the item is picked.
        StyledDocumentView docView = SetDefaultImageModeAction.checkActiveStyledDocView(app);
        if (docView != null) {
            String cmd = ev.getActionCommand();
            ImageViewportMode mode;
            if ("thumbnail".equals(cmd)) {
                mode = ImageViewportMode.THUMBNAIL;
            } else if ("box".equals(cmd)) {
                mode = ImageViewportMode.BOX;
            } else {
                // Any other command, including "image", maps to IMAGE.
                mode = ImageViewportMode.IMAGE;
            }

            // The finally block restores the normal cursor even if applying the mode throws.
            app.waitCursor(true);
            try {
                ImageViewportMode.applyViewMode(mode, docView);
            } finally {
                app.waitCursor(false);
            }
        }
    }
}
