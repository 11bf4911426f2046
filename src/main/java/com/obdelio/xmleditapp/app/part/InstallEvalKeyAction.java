/*
 * Lets the user install an evaluation key file. init asks for a file path, loads the key, rejects
 * unreadable or expired keys and shows the license agreement, and only then remembers the chosen
 * file. exec copies that file as evaluationKey.properties into the user preferences directory,
 * unless it already is that file, and reports the outcome; it relies on srcFile being set by a
 * successful init and clears it afterwards. AgreementDialog shows the HTML license with accept and
 * decline choices and reports whether the user accepted.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.edition.EvaluationKey;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Installs an evaluation key.
 * <p/>
 * The evaluation key is installed as the 
 * <tt>evaluationKey.properties</tt> file in the user
 * preferences directory, after the user has accepted the evaluation
 * license agreement.
 * */
public class InstallEvalKeyAction extends LengthyAction
{
    public InstallEvalKeyAction() 
    {
    }

    @Override
    protected boolean init()
    {
        // The browse button is switched out of save, directory and URL modes and into absolute
        // mode before the form is returned.
        String filePath = new PromptDialog(app.getDialogParent(), true, false) {
                protected Component createForm()
                {
                    Component form = super.createForm();

                    browseButton.setSaveMode(false, true);
                    browseButton.setDirectoryMode(false, true);
                    browseButton.setAbsoluteMode(true, true);
                    browseButton.setURLMode(false, true);
                    return form;
                }

                protected HintLabel createHint()
                {
                    return new HintLabel(Msg.msg("IEK.hint"));
                }
            }.getValue(getDialogTitle(), Msg.msg("IEK.prompt"), null, null, false);

        // A null value ends the action without loading anything.
        if (filePath == null) {
            return false;
        }

        File srcFile = new File(filePath);

        EvaluationKey key;
        try {
            // The canonical form lets exec compare it with the canonical target and skip copying a
            // file onto itself; an exception from this call or from loading shows the
            // cannotLoadEvalKey error.
            srcFile = srcFile.getCanonicalFile();
            key = EvaluationKey.load(srcFile, "xe");
        } catch (Exception ex) {
            Alert.showError(app.getDialogParent(),
                Msg.msg("IEK.cannotLoadEvalKey", srcFile, 
                    ThrowableUtil.reason(ex)));
            return false;
        }

        // Expired keys are refused before the agreement is shown.
        if (key.isExpired()) {
            Alert.showError(app.getDialogParent(), 
                Msg.msg("IEK.expiredEvalKey", srcFile, key.expires));
            return false;
        }

        if (!acceptsAgreement()) {
            return false;
        }

        // The file is stored only after every check and the agreement have passed.
        this.srcFile = srcFile;
        return true;
    }

    private boolean acceptsAgreement()
    {
        return new AgreementDialog(app.getDialogParent()).acceptsAgreement();
    }

    @Override
    protected void exec()
    {
        File targetFile;

        try {
            // The preferences directory comes from the application spec and must already exist;
            // when it is missing, the same cannotInstallEvalKey alert is shown.
            File userConfigDir = (File) app.getSpec("userPreferencesDirectory");
            if (userConfigDir == null || !userConfigDir.isDirectory()) {
                throw new IOException(Msg.msg("IEK.noUserDir"));
            }

            targetFile = 
                new File(userConfigDir, "evaluationKey.properties").getCanonicalFile();

            // Canonical paths are compared, so choosing the already installed key skips the copy
            // but is still reported as installed.
            if (!targetFile.equals(srcFile)) {
                FileUtil.copyFile(srcFile, targetFile);
            }
        } catch (IOException ex) {
            Alert.showError(app.getDialogParent(), 
                Msg.msg("IEK.cannotInstallEvalKey", srcFile, ThrowableUtil.reason(ex)));
            // srcFile is cleared on both the failure and success paths, so exec never reuses a
            // file from an earlier init.
            srcFile = null;
            return;
        }

        Alert.showInfo(app.getDialogParent(), 
            Msg.msg("IEK.installedEvalKey", 
                targetFile, Edition.EDITION_NAME + " Edition", "Evaluation Edition"));
        srcFile = null;
    }

    @Override
    public void updateEnabled()
    {
        // The action stays enabled at all times.
        setEnabled(true);
    }

    //--------------------------------------------------------------------------

    private File srcFile;

    //--------------------------------------------------------------------------

    public static final class AgreementDialog extends DialogBase
    {
        public AgreementDialog(Component parent)
        {
            super(parent, Msg.msg("IEK.dialog.title"), 27);
        }

        protected Component createForm()
        {
            JPanel form = new JPanel(new GridBagLayout());

            GridBagConstraints cc = new GridBagConstraints();
            cc.insets.top = 5;
            cc.insets.left = 5;
            cc.insets.right = 5;
            cc.anchor = GridBagConstraints.WEST;

            String license;
            try {
                // The license is a class resource read as ISO-8859-1; if it cannot be loaded, a
                // short HTML error is shown in its place so the dialog still opens.
                license = 
                    URLUtil.loadString(
                        AgreementDialog.class.getResource("license_eval.html"), "ISO-8859-1");
            } catch (Exception ex) {
                license = 
                    "<html><body><b>Internal Error:</b><br>" +
                    "cannot load license from resource <tt>license_eval.html</tt>." +
                    "</body></html>";
            }

            JEditorPane editorPane = new JEditorPane();
            {
                HTMLEditorKit kit = (HTMLEditorKit) 
                    editorPane.getEditorKitForContentType("text/html");
                // The font rule is added to the style sheet before the text is read into the
                // read-only pane, so it applies to the license.
                kit.getStyleSheet().addRule(
                    "body { font-family: sans-serif; font-size: 12pt; }");
                editorPane.setEditorKit(kit);
                editorPane.setEditable(false);
                try {
                    editorPane.read(new StringReader(license), null);
                } catch (IOException ex) {
                    // ignore
                }
            }

            JScrollPane scrollPane = new JScrollPane(editorPane,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setPreferredSize(new Dimension(500, 400));

            cc.gridx = 0;
            cc.gridy = 0;
            cc.fill = GridBagConstraints.BOTH;
            cc.weightx = 1.0;
            cc.weighty = 1.0;
            form.add(scrollPane, cc);

            // Scrolls to the top so the license is shown from its start.
            editorPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
            scrollBar = scrollPane.getVerticalScrollBar();

            acceptToggle = new JRadioButton(Msg.msg("IEK.dialog.accept"));

            cc.gridy++;
            cc.fill = GridBagConstraints.NONE;
            cc.weightx = 0.0;
            cc.weighty = 0.0;
            cc.insets.top = 10;
            form.add(acceptToggle, cc);

            declineToggle = new JRadioButton(Msg.msg("IEK.dialog.decline"));

            cc.gridy++;
            cc.insets.top = 2;
            cc.insets.bottom = 5;
            form.add(declineToggle, cc);

            // The group makes the two choices exclusive, and since neither starts selected, ok()
            // refuses to close until one is picked.
            toggleGroup = new ButtonGroup();
            toggleGroup.add(acceptToggle);
            toggleGroup.add(declineToggle);

            return form;
        }

        /**
         * The first dialog button becomes the default and the scroll bar gets focus; the method
         * returns the choice stored by ok() or cancel(), or false when neither set it.
         */
        public boolean acceptsAgreement()
        {
            getRootPane().setDefaultButton(dialogButtons[0]);

            setLocationRelativeTo(dialogAnchor);
            pack();
            scrollBar.requestFocus();
            setVisible(true);

            return accepted;
        }

        public void ok()
        {
            // With decline selected the dialog closes with accepted false; with neither selected
            // it beeps and stays open.
            accepted = acceptToggle.isSelected();
            boolean cancelled = declineToggle.isSelected();

            if (!accepted && !cancelled) {
                getToolkit().beep();
                acceptToggle.requestFocus();
            } else {
                setVisible(false);
                dispose();
            }
        }

        public void cancel()
        {
            // Cancelling always counts as refusing the agreement.
            accepted = false;

            setVisible(false);
            dispose();
        }

        //----------------------------------------------------------------------

        private JScrollBar scrollBar;

        private JRadioButton acceptToggle;
        private JRadioButton declineToggle;
        private ButtonGroup toggleGroup;

        private boolean accepted;
    }
}
