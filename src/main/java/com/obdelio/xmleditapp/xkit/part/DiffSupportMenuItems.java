/*
 * Three radio items in one ButtonGroup share the action command "toggleDiffSupport".
 * actionPerformed reads which item is now selected and changes the active document to match.
 * activeEditorChanged works the other way, setting the selection from what the newly active
 * document already contains.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Radio menu items selecting the diff support mode (off, on, revisions)
 * of the active document.
 */
public final class DiffSupportMenuItems extends AppMenuItems
    implements ActionListener
{
    /**
     * These are created by initMenu, so actionPerformed and activeEditorChanged expect initMenu to
     * have run first.
     */
    private JRadioButtonMenuItem offToggle;
    private JRadioButtonMenuItem onToggle;
    private JRadioButtonMenuItem revisionsToggle;
    private ButtonGroup toggles;

    public DiffSupportMenuItems()
    {}

    @Override
    public void initMenu(JMenu menu)
    {
        super.initMenu(menu);

        String txt = Msg.msg("diffSupport.off");
        offToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(txt));
        DialogUtil.setMnemonic(offToggle, txt);
        offToggle.addActionListener(this);
        offToggle.setActionCommand("toggleDiffSupport");
        menu.add(offToggle);

        txt = Msg.msg("diffSupport.on");
        onToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(txt));
        DialogUtil.setMnemonic(onToggle, txt);
        onToggle.addActionListener(this);
        onToggle.setActionCommand("toggleDiffSupport");
        menu.add(onToggle);

        txt = Msg.msg("diffSupport.revisions");
        revisionsToggle = new JRadioButtonMenuItem(DialogUtil.buttonLabel(txt));
        DialogUtil.setMnemonic(revisionsToggle, txt);
        revisionsToggle.addActionListener(this);
        revisionsToggle.setActionCommand("toggleDiffSupport");
        menu.add(revisionsToggle);

        toggles = new ButtonGroup();
        toggles.add(offToggle);
        toggles.add(onToggle);
        toggles.add(revisionsToggle);

        // Off is the initial choice until a document is seen.
        offToggle.setSelected(true);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Without an active document, a click changes nothing.
        Document doc = app.getActiveDocument();
        if (doc == null) {
            return;
        }

        String acmd = e.getActionCommand();

        if ("toggleDiffSupport".equals(acmd)) {

            // Off strips serial numbers; on removes revisions before adding serial numbers;
            // revisions calls only addRevisions.
            if (offToggle.isSelected()) {

                DiffSupport.removeSerialNumbers(doc);

            } else if (onToggle.isSelected()) {

                DiffSupport.removeRevisions(doc);
                DiffSupport.addSerialNumbers(doc);

            } else if (revisionsToggle.isSelected()) {

                DiffSupport.addRevisions(doc);
            }

        }
    }

    @Override
    public void activeEditorChanged()
    {
        // Without a document, all three items are disabled and off is shown.
        Document doc = app.checkActiveDocument();

        boolean enabled;
        if (doc == null) {
            enabled = false;
            offToggle.setSelected(true);

            onToggle.setSelected(false);
            revisionsToggle.setSelected(false);

        } else {
            // With a document, the items are enabled only when its root element is editable.
            enabled = doc.getRootElement().isEditable();

            // Revisions are checked before serial numbers, so a document holding both shows the
            // revisions item.
            if (DiffSupport.hasRevisions(doc)) {
                revisionsToggle.setSelected(true);
            } else if (DiffSupport.hasSerialNumbers(doc)) {
                onToggle.setSelected(true);
            } else {
                offToggle.setSelected(true);
            }

        }

        // All three items always share one enabled state.
        offToggle.setEnabled(enabled);
        onToggle.setEnabled(enabled);
        revisionsToggle.setEnabled(enabled);
    }
}
