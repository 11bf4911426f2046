/*
 * Modal dialog that gathers the application's option tabs into one tabbed pane and moves
 * preferences between them and the tabs. edit hands the shared Preferences to every tab to fill,
 * then shows the dialog. OK asks each tab to validate and report its changes, and merges those
 * changes into that same Preferences object. For tabs whose values really differ, it schedules
 * applyTab on the event thread after the dialog closes. Cancel, Escape and the window close box
 * all hide and dispose the dialog, so nothing is stored.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.util.Preferences;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class OptionsDialog
    extends JDialog 
    implements ActionListener
{
    private App app;
    private Frame frame;

    private JTabbedPane tabs;
    private OpenOptions openTab;
    private SaveOptions saveTab;
    private EditOptions editTab;
    private PrintOptions printTab;
    private StyleOptions styleTab;
    private SpellOptions spellTab;
    private WindowOptions windowTab;
    private SchemaOptions schemaTab;
    private DAVOptions davTab;
    private SpreadsheetOptions spreadsheetTab;
    private GeneralOptions generalTab;

    private JButton okButton;

    /**
     * Set by edit and written into by ok; it is null until edit has run, so ok relies on edit
     * having been called first.
     */
    private Preferences preferences = null;

    public OptionsDialog(App app)
    {
        super(app.getFrame(), Msg.msg("opt.title"), true);
        this.app = app;
        frame = app.getFrame();

        // Closing from the title bar goes through cancel, so no tab changes are stored.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) {
                    OptionsDialog.this.cancel();
                }
            });

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // Escape sends actionPerformed the command "cancel" while focus is anywhere inside the
        // dialog.
        contentPane.registerKeyboardAction(
            this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
            );
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;

        constraints.gridx = 0;
        constraints.gridy = 0;

        // The order tabs are added here is the index order that edit and ok walk, and ok indexes
        // its apply flags the same way.
        tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);

        openTab = new OpenOptions(this);
        tabs.addTab(Msg.msg("opt.open"), openTab);

        saveTab = new SaveOptions(this);
        tabs.addTab(Msg.msg("opt.save"), saveTab);
        
        editTab = new EditOptions(this);
        tabs.addTab(Msg.msg("opt.edit"), editTab);

        printTab = new PrintOptions(this);
        tabs.addTab(Msg.msg("opt.print"), printTab);

        styleTab = new StyleOptions(this);
        tabs.addTab(Msg.msg("opt.style"), styleTab);
        
        spellTab = new SpellOptions(this);
        tabs.addTab(Msg.msg("opt.spell"), spellTab);

        windowTab = new WindowOptions(this);
        tabs.addTab(Msg.msg("opt.window"), windowTab);

        schemaTab = new SchemaOptions(this);
        tabs.addTab(Msg.msg("opt.schema"), schemaTab);

        davTab = new DAVOptions(this);
        tabs.addTab(Msg.msg("opt.dav"), davTab);
        
        spreadsheetTab = new SpreadsheetOptions(this);
        tabs.addTab(Msg.msg("opt.spreadsheet"), spreadsheetTab);
            
        generalTab = new GeneralOptions(this);
        tabs.addTab(Msg.msg("opt.general"), generalTab);

        // The tabs take all extra space; the button row below keeps its preferred size and adds a
        // bottom inset.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        contentPane.add(tabs, constraints);

        constraints.gridy++;
        // One row of three equal cells, so OK, Help and Cancel get the same width.
        JPanel panel = new JPanel(new GridLayout(1, 3, 10, 0));
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets.bottom = 5;
        contentPane.add(panel, constraints);

        String label = Msg.msg("ok");
        okButton = new JButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(okButton, label);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        panel.add(okButton);

        label = Msg.msg("help");
        JButton helpButton = new JButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(helpButton, label);
        panel.add(helpButton);
        // Help has no action command; what it does is set up by Help.setHelpButton.
        Help.setHelpButton(helpButton, "optionsDialog");

        label = Msg.msg("cancel");
        JButton cancelButton = new JButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(cancelButton, label);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        panel.add(cancelButton);

        pack();

        setResizable(false);
    }

    public App getApp()
    {
        return app;
    }

    public void edit(Preferences applicationPreferences)
    {
        preferences = applicationPreferences;

        // The cast needs every component of the tabbed pane to be an OptionsTab.
        int n = tabs.getComponentCount();
        for( int i = 0; i < n; ++i ) {
            OptionsTab tab = (OptionsTab) tabs.getComponent(i);
            tab.fillTab(preferences);
        }

        // Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        
        setLocationRelativeTo(frame);
        // Packing again after the tabs are filled lets the size follow the loaded values.
        pack();

        setVisible(true);
    }

    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();

        if( command.equals("ok") )
            ok();
        else if( command.equals("cancel") )
            cancel();
    }

    // Private.

    private void ok()
    {
        // Validation stops at the first tab that rejects its fields; ok is then false, nothing is
        // stored, and the dialog stays open for correction.
        boolean ok = true;
        Preferences allChanges = new Preferences();

        int n = tabs.getComponentCount();
        // apply and count are final so the Runnable below can read them.
        final boolean[] apply = new boolean[n];
        boolean atLeastOneToApply = false;

        for( int i = 0; i < n; ++i ) {
            OptionsTab tab = (OptionsTab) tabs.getComponent(i);
            Preferences changes = new Preferences();
            if( !tab.validateTab(changes) ) {
                ok = false;
                break;
            }

            allChanges.putAll(changes);

            // The comparison is made against preferences before anything is stored, so a tab is
            // applied only if at least one of its values differs from the current setting.
            apply[i] = needApply(preferences, changes);
            if( apply[i] )
                atLeastOneToApply = true;
        }

        final int count = n;
        
        if( ok ) {
            if( atLeastOneToApply ) {
                // The values are stored before the deferred run, so each applyTab sees the merged
                // values.
                preferences.putAll(allChanges);
                
                // Applying waits for a later event, so it runs after the dialog has been hidden
                // and disposed, with a status message and wait cursor around it.
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            app.showStatus(Msg.msg("opt.applyingChanges"),
                                           false);
                            app.waitCursor(true);
                            
                            for( int i = 0; i < count; ++i ) {
                                OptionsTab tab = (OptionsTab)
                                    tabs.getComponent(i);
                                if( apply[i] )
                                    tab.applyTab(preferences);
                            }
                            
                            app.waitCursor(false);
                            app.showStatus("", true);
                        }
                    } );
            }
            
            // Reached on success whether or not anything changed.
            setVisible(false);
            dispose();
        }
    }
    
    /**
     * getAll is read as alternating key and value entries. Example: changes holding indent=4
     * against a stored indent=2 returns true at the first pair. A key not yet stored makes
     * getString return null, which never equals the value, so it also counts as a change.
     */
    private static final boolean needApply(Preferences preferences,
                                           Preferences changes)
    {
        String[] all = changes.getAll();
        int i = 0;
        int n = all.length;
        for( ; i < n; i += 2 ) {
            String key = all[i];
            String value = all[i + 1];

            if( !value.equals(preferences.getString(key, null)) )
                return true;
        }

        return false;
    }

    /**
     * Discards every tab edit and leaves preferences untouched.
     */
    final void cancel()
    {
        setVisible(false);
        dispose();
    }
}
