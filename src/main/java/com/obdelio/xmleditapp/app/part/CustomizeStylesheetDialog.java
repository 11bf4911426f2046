/*
 * Modal dialog in which the user edits the text of a custom CSS file and can append a rule for the
 * selected element. createForm builds a subtitle, an add-style button and a text editor,
 * preferring a syntax editor class loaded by reflection and falling back to a plain monospaced
 * JTextArea. editCustomCSS fills in the text and selection data, shows the dialog and blocks until
 * a button handler stores result and disposes the dialog. The buttons carry action commands named
 * like the handler methods addStyle, applyCustomization, discardCustomization and cancel. result
 * is null for cancel, "" for discard, and for apply the trimmed text once it parses without
 * warnings.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.HelpSystem;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public final class CustomizeStylesheetDialog extends DialogBase
{
    // Constructor ARGUMENTS ------------------------------------------

    private String subtitle;

    // Components of the form -----------------------------------------

    private JButton addStyleButton;

    /**
     * Either the reflected editor's text area or a plain one; both paths also set scroller.
     */
    private JTextArea textArea;
    private JScrollPane scroller;

    /**
     * Optional hooks into the text editor loaded via reflection.
     * <br>finishTextEditor: done loading a custom CSS into the editor.
     * <br>disposeTextEditor: release what the text editor still shows.
     */
    private Runnable /*opt.*/finishTextEditor;
    private Runnable /*opt.*/disposeTextEditor;

    /**
     * These fields are set by editCustomCSS before the dialog shows. The URL is the base for CSS
     * parsing and for the style editor; prefixToNS and the element name and class serve only
     * addStyle.
     */
    private String customCSSSource;
    private URL customCSSSourceURL;
    private String selectedElementQName;
    private String selectedElementClass;
    private PrefixToNamespace prefixToNS;

    // Variables returned by our accessors ----------------------------

    private String result;

    /**
     * Created non-modal by the super call, then switched to document-modal, so the setVisible in
     * editCustomCSS blocks while the user chooses.
     */
    public CustomizeStylesheetDialog(Component parent, String title,
        String subtitle)
    {
        super(parent, title, false);

        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

        this.subtitle = subtitle;

        initialize(parent, 26);
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;

        c.gridx = 0;
        c.gridy = 0;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        form.add(new MultiLineJLabel(subtitle), DialogUtil.px(c));

        // The label starts with a placeholder argument. editCustomCSS rewrites it with the element
        // name when there is a selection, and disables the button otherwise.
        String l = Msg.msg("CSD.addStyle", "???");
        IconResource addStyleIcon = new IconResource(CustomizeStylesheetDialog.class,
            "addStyle.png");
        addStyleButton = new JButton(DialogUtil.buttonLabel(l), addStyleIcon);
        DialogUtil.setMnemonic(addStyleButton, l);
        // The same icon is used when the button is disabled, so it keeps its normal icon rather
        // than one derived from it.
        addStyleButton.setDisabledIcon(addStyleIcon);
        addStyleButton.setActionCommand("addStyle");
        addStyleButton.addActionListener(this);
        c.gridy++;
        c.insets.top = 20;
        c.anchor = GridBagConstraints.SOUTHEAST;
        form.add(addStyleButton, DialogUtil.px(c));

        // Any exception, such as the class being absent, selects the plain editor instead.
        try
        {
            initRSyntaxTextEditor(25/*rows*/, 80/*columns*/);
        }
        catch (Exception e)
        {
            initTextEditor(25/*rows*/, 80/*columns*/);            
        }
        
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets.top = 2;
        c.insets.bottom = 5;
        form.add(scroller, DialogUtil.px(c));

        return form;
    }

    private void initRSyntaxTextEditor(int rows, int columns)
        throws Exception
    {
        // Looks up the editor class by name and builds it with this dialog, the row and column
        // counts and the text/css MIME type; its text area and scroll pane are then read through
        // getter methods.
        Class<?> mimeTypes = Class.forName("com.obdelio.xmleditext.edit_source.TextEditorPane");

        final Object textEditor = mimeTypes.getConstructor(
            new Class<?>[] {
                Component.class, 
                Integer.TYPE,
                Integer.TYPE, 
                String.class
            }).
        newInstance(new Object[] {
            this,
            rows,
            columns,
            "text/css"
        });

        textArea = (JTextArea)mimeTypes.getMethod("getTextArea").invoke(
            textEditor);
        scroller = (JScrollPane)mimeTypes.getMethod("getScrollPane").invoke(
            textEditor);

        // finishTextEditor invokes discardAllEdits once editCustomCSS has set the initial text;
        // exceptions inside it are ignored.
        final Method discardEditsMethod = mimeTypes.getMethod("discardAllEdits");
        finishTextEditor = new Runnable()
        {
            public void run()
            {
                try
                {
                    discardEditsMethod.invoke(textEditor);
                }
                catch (Exception e) {}
            }
        };

        // disposeTextEditor invokes hideSearchDialogs when the dialog closes; exceptions inside it
        // are ignored.
        final Method hideDialogsMethod = mimeTypes.getMethod("hideSearchDialogs");
        disposeTextEditor = new Runnable()
        {
            public void run()
            {
                try
                {
                    hideDialogsMethod.invoke(textEditor);
                }
                catch (Exception e) {}
            }
        };
    }

    /**
     * Fallback editor with no line wrapping and a monospaced font at the look and feel's text area
     * size, but at least AWTUtil.px(10); it has no hooks.
     */
    private void initTextEditor(int rows, int columns)
    {
        textArea = new JTextArea(rows, columns);
        textArea.setLineWrap(false);

        int fontSize = 0;
        Font font = UIManager.getFont("TextArea.font");
        if (font != null)
            fontSize = font.getSize();
        fontSize = Math.max(fontSize, AWTUtil.px(10));
        textArea.setFont(new Font("Monospaced", Font.PLAIN, fontSize));
        scroller = DialogUtil.createScrollPane(textArea);

        disposeTextEditor = null;
        finishTextEditor = null;
    }

    /**
     * Builds four buttons in place of the base pane: apply and discard on the left, then help and
     * cancel, each set 20 apart. Index 0 (apply) becomes the default button in editCustomCSS.
     */
    protected Component createButtonsPane(int style, GridBagConstraints gbc)
    {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        dialogButtons = new JButton[4];

        JPanel comp = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        String l = Msg.msg("CSD.applyCustomization");
        dialogButtons[0] = new JButton(DialogUtil.buttonLabel(l));
        DialogUtil.setMnemonic(dialogButtons[0], l);
        dialogButtons[0].setActionCommand("applyCustomization");
        dialogButtons[0].addActionListener(this);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        comp.add(dialogButtons[0], DialogUtil.px(c));

        l = Msg.msg("CSD.discardCustomization");
        dialogButtons[1] = new JButton(DialogUtil.buttonLabel(l));
        DialogUtil.setMnemonic(dialogButtons[1], l);
        dialogButtons[1].setActionCommand("discardCustomization");
        dialogButtons[1].addActionListener(this);
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 5;
        comp.add(dialogButtons[1], DialogUtil.px(c));

        dialogButtons[2] = new JButton();
        DialogUtil.setHelpText(dialogButtons[2]);
        HelpSystem.configureHelpButton(dialogButtons[2], "customizeStylesheetDialog");
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.insets.left = 20;
        comp.add(dialogButtons[2], DialogUtil.px(c));

        dialogButtons[3] = new JButton();
        DialogUtil.setCancelText(dialogButtons[3]);
        dialogButtons[3].setActionCommand("cancel");
        dialogButtons[3].addActionListener(this);
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.insets.left = 20;
        comp.add(dialogButtons[3], DialogUtil.px(c));

        return comp;
    }

    /**
     * The button is disabled when there is no selected element, and toSelector needs a non-null
     * name. Opens a StyleEditor on an empty value; for a non-blank result, appends a rule after a
     * blank line, with declarations normalized to an indent of 4. The caret then moves to the end.
     */
    public void addStyle()
    {
        String qTitle = DialogUtil.dialogTitle(Msg.msg("CSD.addStyle", selectedElementQName));
        StyleEditor styleEd = new StyleEditor(this, qTitle, 
            /*usePixels*/false, /*allowStyleRemoval*/false, 
            customCSSSourceURL, prefixToNS);

        String style = styleEd.editAttributeValue(null);
        if (style == null)
            return;

        style = style.trim();
        if (style.length() == 0)
            return;

        StringBuilder sb = new StringBuilder();

        sb.append('\n');
        toSelector(selectedElementQName, selectedElementClass, sb);
        sb.append(" {\n");
        StyleEditor.normalizeSource(style, /*indent*/4, /*EOL*/'\n', sb);
        sb.append("}\n");

        String s = sb.toString();

        textArea.append(s);
        textArea.setCaretPosition(textArea.getDocument().getLength());
        textArea.requestFocus();
    }

    /**
     * Turns the element name into a CSS selector: "{uri}p" becomes "p", "db:para" becomes
     * "db|para", and a class "note" adds ".note". A name whose brace or colon is its last
     * character, or whose colon comes first, is left as it is, and a class containing '.' is not
     * appended.
     */
    private static void toSelector(String qName, String class_, StringBuilder sb)
    {
        // Reduce "{namespaceURI}local" to "local".

        if (qName.startsWith("{"))
        {
            int index = qName.lastIndexOf('}');
            if (index > 0 && index < qName.length()-1)
                qName = qName.substring(index+1);
        }
        else
        {
            // Turn "prefix:local" into the CSS form "prefix|local".

            int index = qName.indexOf(':');
            if (index > 0 && index < qName.length()-1)
            {
                StringBuilder temp = new StringBuilder(qName);
                temp.setCharAt(index, '|');
                qName = temp.toString();
            }
        }

        sb.append(qName);

        if (class_ != null && class_.indexOf('.') < 0)
        {
            sb.append('.');
            sb.append(class_);
        }
    }

    /**
     * Keeps the dialog open with result null when the text is blank or parseCSS rejects it;
     * otherwise it disposes the dialog, leaving the trimmed text in result.
     */
    public void applyCustomization()
    {
        result = textArea.getText().trim();
        if (result.length() == 0)
        {
            // Textual user input required...
            DialogUtil.badField(textArea);
            result = null;
            return;
        }

        if (!parseCSS(result))
        {
            result = null;
            return;
        }

        disposeDialog();
    }

    /**
     * Parses with no prefix mapping, against customCSSSourceURL. An IOException or any warning
     * gives false; warnings are reported on the text area through StyleEditor.reportCSSErrors.
     */
    private boolean parseCSS(String source)
    {
        StyleSheetLoader styleLoader = new StyleSheetLoader();
        try
        {
            styleLoader.load(source, customCSSSourceURL, /*prefixToNS*/null);
        }
        catch (IOException e)
        {
            return false;
        }

        StyleParser.Warning[] w = styleLoader.getWarnings();
        if (w.length > 0)
        {
            StyleEditor.reportCSSErrors(this, w,
                customCSSSourceURL, textArea, /*inlineStyle*/false, 
                /*selectIdentifier*/false);
            return false;
        }

        return true;
    }

    /**
     * Runs the disposeTextEditor hook before hiding; hiding ends the wait in editCustomCSS.
     */
    private void disposeDialog()
    {
        if (disposeTextEditor != null)
            disposeTextEditor.run();

        setVisible(false);
        dispose();
    }

    /**
     * CustomizeStylesheetAction treats the returned empty text as having no custom styles and
     * removes an existing custom file.
     */
    public void discardCustomization()
    {
        // The empty String is interpreted as discard customization.
        result = "";
        disposeDialog();
    }

    /**
     * null tells the caller to drop the edit entirely.
     */
    public void cancel()
    {
        result = null;
        disposeDialog();
    }

    /**
     * Returns after the dialog closes, with null, "" or the checked text. customCSSSource must be
     * non-null, since its length places the caret.
     */
    public String editCustomCSS(String customCSSSource, URL customCSSSourceURL,
        String selectedElementQName, String selectedElementClass,
        PrefixToNamespace prefixToNS)
    {
        this.customCSSSource = customCSSSource;
        this.customCSSSourceURL = customCSSSourceURL;
        this.selectedElementQName = selectedElementQName;
        this.selectedElementClass = selectedElementClass;
        this.prefixToNS = prefixToNS;

        textArea.setText(customCSSSource);
        textArea.setCaretPosition(customCSSSource.length());

        // The hook runs after setText, so loading the text is among the edits that discardAllEdits
        // drops.
        if (finishTextEditor != null)
            finishTextEditor.run();

        // With a selection, the button label shows the name plus ".class" when a class is known,
        // e.g. "db:para.note".
        if (selectedElementQName == null)
        {
            addStyleButton.setEnabled(false);
        }
        else
        {
            addStyleButton.setEnabled(true);

            String qName = selectedElementQName;
            if (selectedElementClass != null)
            {
                StringBuilder sb = new StringBuilder(qName);
                sb.append('.');
                sb.append(selectedElementClass);
                qName = sb.toString();
            }

            String l = Msg.msg("CSD.addStyle", qName);
            addStyleButton.setText(DialogUtil.buttonLabel(l));
            DialogUtil.setMnemonic(addStyleButton, l);
        }

        // Apply (index 0) becomes the root pane's default button.
        getRootPane().setDefaultButton(dialogButtons[0]); // applyCustomization

        pack();
        setLocationRelativeTo(dialogAnchor);

        // Focus goes to the text when no rule can be added, and to the add-style button otherwise.
        if (selectedElementQName == null)
            textArea.requestFocus();
        else
            addStyleButton.requestFocus();

        // Cleared before showing, because setVisible blocks on this modal dialog until a handler
        // sets result and disposeDialog hides it.
        result = null;
        setVisible(true);
        return result;
    }

}
