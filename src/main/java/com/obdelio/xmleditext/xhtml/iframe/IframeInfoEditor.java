/*
 * Shows a modal OK/Cancel dialog that edits an iframe's src, width, height and sandbox attributes
 * and returns them as a new IframeInfo. editInfo fills four labeled text fields from the given
 * info, or takes src from a dropped URL made relative to baseURL by relativize, and lays them out
 * with addRow. It then loops: Cancel returns null, and a size that parseSize rejects is reported
 * and the same dialog is shown again with the fields as typed. Empty src and sandbox come back as
 * null, and an empty size as -1.
 */
package com.obdelio.xmleditext.xhtml.iframe;

import com.obdelio.util.StringUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The dialog box which edits the src, width, height and sandbox attributes
 * of an iframe.
 */
final class IframeInfoEditor
{
    private final Component owner;
    private final String title;
    private final URL baseURL;

    /**
     * @param baseURL the directory against which a dropped URL is made
     * relative; may be null.
     */
    public IframeInfoEditor(Component owner, String title, URL baseURL)
    {
        this.owner = owner;
        this.title = title;
        this.baseURL = baseURL;
    }

    /**
     * Returns the edited information, or null when the dialog is cancelled.
     * A non-null droppedURL replaces the initial src.
     */
    public IframeInfo editInfo(IframeInfo info, URL droppedURL)
    {
        String src = info.src;
        if (droppedURL != null) {
            src = relativize(droppedURL);
        }

        // An absent src is shown as an empty field.
        JTextField srcField = new JTextField((src == null)? "" : src, 30);
        // Only positive sizes are shown, so a zero or negative size leaves the field empty and
        // parseSize later reads it back as -1.
        JTextField widthField = new JTextField(
            (info.width > 0)? Integer.toString(info.width) : "", 6);
        JTextField heightField = new JTextField(
            (info.height > 0)? Integer.toString(info.height) : "", 6);
        JTextField sandboxField = new JTextField(
            (info.sandbox == null)? "" : StringUtil.join(' ', info.sandbox), 30);

        JPanel panel = new JPanel(new GridBagLayout());
        addRow(panel, 0, Msg.msg("IIE.src"), srcField);
        addRow(panel, 1, Msg.msg("IIE.width"), widthField);
        addRow(panel, 2, Msg.msg("IIE.height"), heightField);
        addRow(panel, 3, Msg.msg("IIE.sandbox"), sandboxField);

        // The same panel and fields are reused on each pass, so the user's typing survives a
        // rejected size.
        for (;;) {
            int answer = JOptionPane.showConfirmDialog(
                owner, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return null;
            }

            int width = parseSize(widthField.getText());
            int height = parseSize(heightField.getText());
            if (width == 0 || height == 0) {
                // Asked again until both sizes are empty or positive numbers.
                continue;
            }

            String newSrc = srcField.getText().trim();
            // The sandbox text is lower-cased before it is split into tokens.
            String[] sandbox = StringUtil.split(sandboxField.getText().toLowerCase());
            return new IframeInfo((newSrc.length() == 0)? null : newSrc,
                                  width, height,
                                  (sandbox.length == 0)? null : sandbox);
        }
    }

    private static void addRow(JPanel panel, int row, String label,
                               JTextField field)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);
        panel.add(new JLabel(label), c);
        // GridBagLayout copies the constraints on add, so changing c here affects only the field,
        // which goes in column 1 of the same row and, with horizontal fill and weight 1, takes any
        // extra width.
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(field, c);
    }

    /**
     * Returns -1 for an empty text (no size), 0 after reporting text which is
     * not a positive whole number, else the number.
     */
    private int parseSize(String text)
    {
        text = text.trim();
        if (text.length() == 0) {
            return -1;
        }

        // size stays 0 when parseInt fails, so unparsable text, "0" and negatives are all reported
        // alike: "12px" and "-5" both show the error and return 0.
        int size = 0;
        try {
            size = Integer.parseInt(text);
        } catch (NumberFormatException ignored) {}

        if (size <= 0) {
            JOptionPane.showMessageDialog(owner, Msg.msg("IIE.badNumber", text),
                                          title, JOptionPane.ERROR_MESSAGE);
            return 0;
        }
        return size;
    }

    private String relativize(URL url)
    {
        // URI.relativize returns the URL unchanged when it is not under the base, so comparing
        // with the external form detects that and falls back to the absolute form; any conversion
        // failure falls back too. For a base file:/docs/ and a URL file:/docs/pages/a.html the
        // result is "pages/a.html".
        if (baseURL != null) {
            try {
                URI base = baseURL.toURI();
                String rel = base.relativize(url.toURI()).toString();
                if (!rel.equals(url.toExternalForm())) {
                    return rel;
                }
            } catch (Exception ignored) {}
        }
        return url.toExternalForm();
    }
}
