/*
 * Shows a dialog where the user types the command line for a generic inclusion. createForm lays
 * out a labelled monospaced text area with a browse button, a hint naming the base directory, and
 * an HTML help pane loaded from a per-language resource. getCommand sets the title, text and hint
 * for one use, shows the dialog and returns result. ok() sets result to the cleaned text and
 * cancel() sets it to null. browse() inserts a chosen file name at the caret, browsing from the
 * current element's location.
 */
package com.obdelio.xmleditapp.genericincl;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.guiutil.BrowseButton;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.HintLabel;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class GenericIncludeDialog extends DialogBase
{
    private BrowseButton browseButton;
    private JTextArea commandText;
    private HintLabel hint;
    private JEditorPane helpPane;
    /**
     * Location of the current element; the starting point for browse() and the source of the
     * hint's directory.
     */
    private URL baseURL;
    /**
     * Set by ok() or cancel() and returned by getCommand.
     */
    private String result;

    public GenericIncludeDialog(Component anchor)
    {
        super(anchor, "", 27);
    }

    protected Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constr = new GridBagConstraints();

        constr.insets.top = 5;
        constr.insets.left = 5;
        constr.anchor = GridBagConstraints.WEST;

        String mnemonicInfo = Msg.msg("commandLine");

        JLabel label = new JLabel(DialogUtil.buttonLabel(mnemonicInfo));
        DialogUtil.setDisplayedMnemonic(label, mnemonicInfo);

        constr.gridx = 0;
        constr.gridy = 0;
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = 1.0;
        panel.add(label, constr);

        browseButton = new BrowseButton();
        browseButton.initURLMode(false, false);
        browseButton.setToolTipText(Msg.msg("insertFileName"));
        // Clicks reach this dialog with action command "browse".
        browseButton.addActionListener(this);
        browseButton.setActionCommand("browse");

        ++constr.gridx;
        constr.insets.right = 5;
        constr.fill = GridBagConstraints.NONE;
        constr.weightx = 0.0;
        panel.add(browseButton, constr);

        commandText = new JTextArea(5, 80);

        Font font = commandText.getFont();
        // Two points below the default size but never under 10: a 12-point default gives 10, and
        // an 11-point default also gives 10.
        commandText.setFont(new Font("Monospaced", Font.PLAIN,
            Math.max(10, font.getSize() - 2)));

        commandText.setLineWrap(true);
        commandText.setWrapStyleWord(true);

        // Ctrl+Enter (Cmd+Enter on Mac) validates the dialog.
        int acceleratorModifier = PlatformUtil.IS_MAC_OS ?
            InputEvent.META_MASK :
            InputEvent.CTRL_MASK;

        // A child keymap of the area's own keeps the default editing keys and adds the accelerator
        // that calls ok(), so plain Enter still inserts a newline.
        Keymap keymap = JTextArea.addKeymap(null, commandText.getKeymap());
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, acceleratorModifier),
            new AbstractAction() {
                public void actionPerformed(ActionEvent evt) {
                    ok();
                }
            });

        commandText.setKeymap(keymap);

        JScrollPane scrollPane = new JScrollPane(commandText);

        constr.gridx = 0;
        constr.gridy++;
        constr.fill = GridBagConstraints.BOTH;
        constr.weightx = 1.0;
        constr.weighty = 0.5;
        constr.gridwidth = 2;
        constr.insets.top = 1;
        panel.add(scrollPane, constr);

        label.setLabelFor(commandText);

        // Hint about how filenames are interpreted.

        hint = new HintLabel(Msg.msg("relativeFilenameHint",
            "\u00a0\u00a0\u00a0\u00a0"));

        constr.gridy++;
        constr.fill = GridBagConstraints.NONE;
        constr.weightx = 0.0;
        constr.weighty = 0.0;
        panel.add(hint, constr);

        // Commands help

        helpPane = new JEditorPane();

        HTMLEditorKit editorKit = (HTMLEditorKit)
            helpPane.getEditorKitForContentType("text/html");

        StyleSheet style = editorKit.getStyleSheet();
        style.addRule("body { font-family: sans-serif; font-size: 12pt; }");

        helpPane.setEditorKit(editorKit);
        helpPane.setEditable(false);
    
        URL helpURL = null;

        String lang = Locale.getDefault().getLanguage();

        // Non-English locales try a language-specific page first; English, an empty language or a
        // missing localized page fall back to the default page.
        if (lang.length() != 0 && !"en".equals(lang)) {
            helpURL = GenericIncludeDialog.class.getResource(
                "genericincludehelp_" + lang + ".html");
        }

        if (helpURL == null) {
            helpURL = GenericIncludeDialog.class.getResource(
                "genericincludehelp.html");
        }

        // If the page fails to load, the help pane stays empty and the dialog still works.
        try {
            helpPane.setPage(helpURL);
        }
        catch (IOException ignored) {
        }

        JScrollPane helpScrollPane = new JScrollPane(helpPane);

        constr.gridy++;
        constr.fill = GridBagConstraints.BOTH;
        constr.weightx = 1.0;
        constr.weighty = 1.0;
        constr.insets.top = 5;
        constr.insets.bottom = 5;
        panel.add(helpScrollPane, constr);

        // Set preferred size of helpScrollPane.

        Dimension sz = new Dimension(80 + 1, 20 + 1);

        FontMetrics fontMetrics = helpPane.getFontMetrics(
            new Font("SansSerif", Font.PLAIN, 12));

        // Sizes the help area to 81 by 21 character cells of 12-point sans-serif.
        helpScrollPane.setPreferredSize(new Dimension(
            fontMetrics.charWidth('x')*sz.width,
            fontMetrics.getHeight()*sz.height));

        return panel;
    }

    public String getCommand(String opLabel, String oldCommand,
        Element currentElement)
    {
        setTitle(opLabel);

        // Each use starts from the old command, or from empty text.
        commandText.setText((oldCommand == null) ? "" : oldCommand);

        if (currentElement != null)
            baseURL = currentElement.getLocation();
        else
            baseURL = null;

        String baseURLLabel = null;

        // The hint shows the directory of the element's location, shortened by toShortLabel with
        // limit 60, with a file separator appended for file URLs.
        if (baseURL != null) {
            URL directory = URLUtil.getDirectory(baseURL);
            if (directory != null) {
                baseURLLabel = URLUtil.toShortLabel(directory, 60);
                if ("file".equals(directory.getProtocol()))
                    baseURLLabel = baseURLLabel + File.separatorChar;
            }
        }

        // With no base, non-breaking spaces fill the hint's placeholder.
        if (baseURLLabel == null)
            baseURLLabel = "\u00a0\u00a0\u00a0\u00a0";

        hint.setText(Msg.msg("relativeFilenameHint", baseURLLabel));

        setLocationRelativeTo(dialogAnchor);
        pack();

        // Puts the help back at its top on every use.
        helpPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10)); // top
        commandText.requestFocus();

        setVisible(true);
        // Returns the value last stored by ok() or cancel().
        return result;
    }

    public void browse()
    {
        String filename = browseButton.getSelection(this, baseURL);

        if (filename != null)
            commandText.replaceSelection(filename);

        commandText.requestFocus();
    }

    public void ok()
    {
        result = commandText.getText().trim();

        // Empty text flags the field and leaves the dialog open.
        if (result.length() == 0) {
            DialogUtil.badField(commandText);
            return;
        }
        else {
            // A backslash before a newline joins the lines, and any other newline becomes a space.
            // So "cmd a \" newline "b" newline "c" becomes "cmd a b c".
            result = StringUtil.replaceAll(result, "\\\n", "");
            result = result.replace('\n', ' ');
        }

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        // Null signals to GenericInclude that no command was chosen.
        result = null;
        setVisible(false);
        dispose();
    }
}
