/*
 * Adds three mutually exclusive radio items to a menu that show and set how images are displayed
 * in the active styled document view: as image, thumbnail or box. Each time the menu opens,
 * menuSelected reads the view's current mode and selects the matching item, or disables all three
 * when there is no such view. Choosing an item makes actionPerformed map the item's action command
 * to a mode and apply it to that view under a wait cursor. The selectingToggle flag is shared
 * between the two methods and makes actionPerformed return at once if it runs while menuSelected
 * is updating the items.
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

public final class SetImageModeMenuItems extends AppMenuItems
    implements MenuListener, ActionListener
{
    private JRadioButtonMenuItem imageToggle;
    private JRadioButtonMenuItem thumbnailToggle;
    private JRadioButtonMenuItem boxToggle;
    private ButtonGroup toggles;

    /**
     * True only while menuSelected updates the items; its finally block resets it even if reading
     * the view mode throws.
     */
    private boolean selectingToggle;

    public SetImageModeMenuItems()
    {}

    public void initMenu(JMenu menu)
    {
        super.initMenu(menu);

        String label = Msg.msg("imageMode.image");
        imageToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(imageToggle, label);
        // Image is the initial choice, matching the fallback used by menuSelected and by
        // actionPerformed for unknown commands.
        imageToggle.setSelected(true);
        // The action commands set on the three items are the strings actionPerformed compares
        // against, so changing one means changing both places.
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

        // The group keeps at most one of the three items selected, so selecting one clears the
        // others.
        toggles = new ButtonGroup();
        toggles.add(imageToggle);
        toggles.add(thumbnailToggle);
        toggles.add(boxToggle);

        menu.add(imageToggle);
        menu.add(thumbnailToggle);
        menu.add(boxToggle);
        // Listening to the menu lets menuSelected refresh the items each time the menu opens.
        menu.addMenuListener(this);
    }

    public void menuDeselected(MenuEvent e)
    {}

    public void menuCanceled(MenuEvent e)
    {}

    public void menuSelected(MenuEvent e)
    {
        StyledDocumentView view =
            SetDefaultImageModeAction.checkActiveStyledDocView(app);

        selectingToggle = true;

        try {
            if (view == null) {
                // With no styled view, the items go back to the image choice and are disabled, so
                // no mode can be applied.
                imageToggle.setSelected(true);

                imageToggle.setEnabled(false);
                thumbnailToggle.setEnabled(false);
                boxToggle.setEnabled(false);
            } else {
                ImageViewportMode viewMode =
                    ImageViewportMode.getViewModeDefaulted(view);

                // Any mode other than THUMBNAIL or BOX selects the image item.
                switch (viewMode) {
                case THUMBNAIL:
                    thumbnailToggle.setSelected(true);
                    break;
                case BOX:
                    boxToggle.setSelected(true);
                    break;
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

    public void actionPerformed(ActionEvent e)
    {
        if (selectingToggle) {
            return;
        }

        StyledDocumentView view =
            SetDefaultImageModeAction.checkActiveStyledDocView(app);

        // The view is looked up again here, so the mode goes to whichever styled view is active
        // when the item is chosen; with none, nothing changes.
        if (view == null) {
            return;
        }

        String cmd = e.getActionCommand();

        ImageViewportMode viewMode;

        // Any other command, including null, falls through to IMAGE.
        if ("thumbnail".equals(cmd)) {
            viewMode = ImageViewportMode.THUMBNAIL;
        } else if ("box".equals(cmd)) {
            viewMode = ImageViewportMode.BOX;
        } else {
            viewMode = ImageViewportMode.IMAGE;
        }

        // The finally block restores the normal cursor even if applying the mode throws.
        app.waitCursor(true);
        try {
            ImageViewportMode.applyViewMode(viewMode, view);
        } finally {
            app.waitCursor(false);
        }
    }
}
