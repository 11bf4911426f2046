/*
 * Edits one book division through a modal form whose fourth row depends on editingBook: a language
 * field for a book, a same-page check box for any other division. edit loads an Info into the
 * fields, shows the dialog and returns whatever ok or cancel left in result. ok turns each field
 * into a whitespace-collapsed value or null, checks that the href parses against baseURL and that
 * the ID is an NCName, and keeps the dialog open at the first bad field. baseURL, set by edit,
 * also drives the relative-href hint and openFile's start location and relative output.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Edits the href, title, ID, language (of a book) or same-page flag (of the other divisions) and
 * page name of a book division through an Info snapshot. edit returns the new Info, or null when
 * cancelled.
 */
public final class EditBookDivisionDialog extends DialogBase
{
    /**
     * An unset value is null (samePage: false).
     */
    public static final class Info
    {
        public String href;
        public String title;
        public String id;
        public String lang;
        public boolean samePage;
        public String pageName;

        /**
         * Compares all six fields by value, tolerating nulls, so an edited copy can be checked
         * against the original; hashCode below hashes the same six fields to stay consistent with
         * it.
         */
        public boolean equals(Object o)
        {
            if (!(o instanceof Info)) {
                return false;
            }
            Info i = (Info) o;
            return ObjectUtil.equals(href, i.href) && ObjectUtil.equals(title, i.title) &&
                ObjectUtil.equals(id, i.id) && ObjectUtil.equals(lang, i.lang) &&
                samePage == i.samePage && ObjectUtil.equals(pageName, i.pageName);
        }

        public int hashCode()
        {
            return java.util.Objects.hash(href, title, id, lang, samePage, pageName);
        }
    }

    /**
     * Fixed for the dialog's life: it decides whether langField or samePageToggle is created, and
     * the other one stays null.
     */
    private final boolean editingBook;

    private JTextField hrefField;
    private HintLabel hrefHint;
    private JTextField titleField;
    private JTextField idField;
    private JTextField langField;
    private JCheckBox samePageToggle;
    private JTextField pageNameField;

    private URL baseURL;
    private Info result;

    /**
     * editingBook: the division is a book, which has a language and no same-page flag.
     */
    public EditBookDivisionDialog(Component anchor, String title, boolean editingBook)
    {
        // createForm reads editingBook, so the field is assigned before initialize sets up the
        // dialog with its style flags.
        super(anchor, title, true);
        this.editingBook = editingBook;
        initialize(anchor, STYLE_MODAL | STYLE_RESIZABLE | STYLE_FORM_MARGINS |
                   STYLE_BUTTONS_VGAP | STYLE_OK_CANCEL_BUTTONS);
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // c is shared by every row; each add uses its state at that moment, with 5-pixel top and
        // left gaps by default.
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;

        hrefField = addField(form, c, "EBDD.href");
        Icon icon = new IconResource(EditBookDivisionDialog.class, "browse.png");
        JButton openButton = new JButton(icon);
        DialogUtil.setIconic(openButton);
        openButton.setToolTipText(Msg.msg("EBDD.openFile"));
        openButton.setActionCommand("openFile");
        openButton.addActionListener(this);
        c.gridx = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        // The browse button sits in column 2 of the href row and does not stretch.
        form.add(openButton, DialogUtil.px(c));

        // The hint shows "?" for the base until edit replaces it with baseURL's display form.
        hrefHint = new HintLabel(Msg.msg("EBDD.relativeHrefHint", "?"));
        c.gridx = 1;
        // The hint takes its own row under the href field, spanning the field and button columns
        // with a 1-pixel top gap; gridwidth and the top inset are then restored for the rows
        // below.
        c.gridy++;
        c.gridwidth = 2;
        c.insets.top = 1;
        form.add(hrefHint, DialogUtil.px(c));
        c.gridwidth = 1;
        c.insets.top = 5;

        c.gridy++;
        titleField = addField(form, c, "EBDD.title");
        c.gridy++;
        idField = addField(form, c, "EBDD.id");
        c.gridy++;
        if (editingBook) {
            langField = addField(form, c, "EBDD.lang");
        } else {
            String text = Msg.msg("EBDD.samePage");
            samePageToggle = new JCheckBox(DialogUtil.buttonLabel(text));
            DialogUtil.setMnemonic(samePageToggle, text);
            // The check box has no label cell, so it goes straight into the field column.
            c.gridx = 1;
            form.add(samePageToggle, DialogUtil.px(c));
        }
        c.gridy++;
        pageNameField = addField(form, c, "EBDD.pageName");

        return form;
    }

    /**
     * Puts a label in column 0 and a stretching 40-column field in column 1 of c's current row,
     * leaving c set up for a stretching cell.
     */
    private static JTextField addField(JPanel form, GridBagConstraints c, String key)
    {
        String text = Msg.msg(key);
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        form.add(label, DialogUtil.px(c));

        JTextField field = new JTextField(40);
        label.setLabelFor(field);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        form.add(field, DialogUtil.px(c));
        return field;
    }

    public void openFile()
    {
        // When the typed href cannot be resolved, browsing starts at baseURL itself.
        URL startURL = baseURL;
        try {
            startURL = URLUtil.createURL(baseURL, hrefField.getText().trim());
        } catch (MalformedURLException ignored) {
        }

        ChooseFileOptions options = new ChooseFileOptions();
        options.filterList = new ArrayList<FileFilter>();
        options.activeFilter =
            new FilterByExtension(new String[] { "xhtml", "html", "htm", "xht" });
        options.filterList.add(options.activeFilter);

        URL url = ChooseURL.chooseOpenFileURL(this, startURL, options);
        if (url != null) {
            // With a base, the field gets the chosen file's path relative to it, as the hint
            // describes; without one, its full URL.
            hrefField.setText((baseURL == null) ? url.toExternalForm()
                              : URLUtil.getRawRelativePath(url, baseURL));
        }
    }

    private static String nonEmpty(String s)
    {
        // Whitespace is collapsed first, so a field holding only spaces yields null, meaning
        // unset.
        s = XMLText.collapseWhiteSpace(s);
        return (s.length() == 0) ? null : s;
    }

    public void ok()
    {
        Info info = new Info();

        info.href = nonEmpty(hrefField.getText());
        if (info.href != null) {
            try {
                // The resolved URL is discarded: this only proves the href parses against baseURL,
                // while the stored href stays as collapsed text.
                URLUtil.createURL(baseURL, info.href);
            } catch (MalformedURLException e) {
                DialogUtil.badField(hrefField);
                return;
            }
        }

        info.title = nonEmpty(titleField.getText());

        info.id = nonEmpty(idField.getText());
        // The ID must be an XML NCName: "intro-1" passes, while "1intro" (leading digit) and "a:b"
        // (colon) fail.
        if (info.id != null && !XMLText.isNCName(info.id)) {
            DialogUtil.badField(idField);
            return;
        }

        // Only the field matching the mode is read; in book mode samePage stays false, otherwise
        // lang stays null.
        if (editingBook) {
            info.lang = nonEmpty(langField.getText());
        } else {
            info.samePage = samePageToggle.isSelected();
        }
        info.pageName = nonEmpty(pageNameField.getText());

        // result is set only after every check passes; an early return above leaves it null and
        // the dialog open.
        result = info;
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * Shows info (null when a division is inserted) and returns the edited copy, or null when
     * cancelled. A non-empty href replaces the one of info; a relative href is resolved against
     * baseURL.
     */
    public Info edit(Info info, String href, URL baseURL, DocumentView view)
    {
        this.baseURL = baseURL;
        if (info == null) {
            info = new Info();
        }
        // A blank href argument falls back to info.href; a non-blank one takes precedence over the
        // href of info.
        if (href == null || href.trim().length() == 0) {
            href = info.href;
        }

        hrefField.setText((href == null) ? "" : href.trim());
        hrefHint.setText(Msg.msg("EBDD.relativeHrefHint", (baseURL == null) ? "?"
                                 : URLUtil.toShortDisplayForm(baseURL, 50)));
        titleField.setText((info.title == null) ? "" : info.title);
        idField.setText((info.id == null) ? "" : info.id);
        if (editingBook) {
            langField.setText((info.lang == null) ? "" : info.lang);
        } else {
            samePageToggle.setSelected(info.samePage);
        }
        pageNameField.setText((info.pageName == null) ? "" : info.pageName);

        getRootPane().setDefaultButton(dialogButtons[0]); // OK
        pack();
        setLocationRelativeTo(dialogAnchor);
        hrefField.requestFocus();

        // Reset before the modal show, so that when setVisible returns, result holds only what ok
        // stored, or null.
        result = null;
        setVisible(true);
        return result;
    }
}
