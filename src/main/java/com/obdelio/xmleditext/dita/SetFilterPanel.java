/*
 * Builds a three-row form: a radio toggle, then a DITAVAL file field with a browse button, then a
 * screen/print media combo. The enclosing dialog calls initPanel to load a FilterInfo before
 * showing, validatePanel on OK to build the result, and closePanel after a valid OK to remember
 * the file for the next browse. Each toggle click goes through actionPerformed to toggleFilter,
 * which enables or disables the three filter controls together. documentURL, set by initPanel, is
 * both the base for resolving a typed file name and a fallback start location for browsing.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Media;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.URLUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The part of a dialog which chooses a DITAVAL filter and a target media. A toggle (which the
 * enclosing dialog puts in its button group) turns the filter on; the other fields are enabled
 * only while it is selected.
 */
public final class SetFilterPanel extends JPanel
    implements ActionListener
{
    public SetFilterPanel(String toggleLabel)
    {
        super(new GridBagLayout());

        // One GridBagConstraints is reused for every cell, so each step resets only what it
        // changes; later cells inherit the insets, fill and weight left by earlier ones.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        filterToggle = new JRadioButton(DialogUtil.buttonLabel(toggleLabel));
        DialogUtil.setMnemonic(filterToggle, toggleLabel);
        filterToggle.addActionListener(this);

        gbc.gridx = 0;
        gbc.gridy = 0;
        // The toggle spans the label, field and button columns of the rows below it.
        gbc.gridwidth = 3;
        add(filterToggle, gbc);

        // -------------------------------------------------------------------

        String s = Msg.msg("SFD.filter");
        JLabel label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.top = 5;
        // The 20-pixel left inset indents the filter rows under the toggle; it drops to 5 for the
        // cells to the right.
        gbc.insets.left = 20;
        add(label, gbc);

        filterField = new JTextField(30);
        label.setLabelFor(filterField);

        gbc.gridx = 1;
        // Only the text field stretches: weightx 1 gives it the extra width, and the button cell
        // resets fill and weight afterwards.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.left = 5;
        add(filterField, gbc);

        s = Msg.msg("SFD.browse");
        browseButton = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(browseButton, s);
        browseButton.addActionListener(this);

        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        add(browseButton, gbc);

        // -------------------------------------------------------------------

        s = Msg.msg("PPOP.media");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        // gridx returns to 0, but fill stays NONE and weightx 0 from the browse button cell, so
        // the media combo keeps its preferred width.
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.left = 20;
        add(label, gbc);

        mediaValues = new LabeledValue[] {
            new LabeledValue(Msg.msg("PPOP.media.screen"), Media.SCREEN),
            new LabeledValue(Msg.msg("PPOP.media.print"), Media.PRINT)
        };
        mediaCombo = new JComboBox(mediaValues);
        label.setLabelFor(mediaCombo);

        gbc.gridx = 1;
        gbc.insets.left = 5;
        add(mediaCombo, gbc);

        // The toggle starts unselected, so this leaves the filter controls disabled until
        // initPanel or a click selects it.
        toggleFilter();
    }

    public JRadioButton getFilterToggle()
    {
        return filterToggle;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The panel listens to both the toggle and the browse button; any event not from the
        // button is treated as a toggle change.
        if (e.getSource() == browseButton) {
            chooseFilter();
        } else {
            toggleFilter();
        }
    }

    /**
     * Enables the filter fields when the toggle is selected and disables them otherwise.
     */
    public void toggleFilter()
    {
        boolean enabled = filterToggle.isSelected();

        filterField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
        mediaCombo.setEnabled(enabled);
    }

    /**
     * Shows <code>info</code> (may be null) for the document at <code>documentURL</code> (may be
     * null). The toggle is selected when info names a filter.
     */
    public void initPanel(FilterInfo info, URL documentURL)
    {
        this.documentURL = documentURL;

        URL filterURL = (info == null) ? null : info.ditavalURL;
        // For info null: the field is emptied, the media falls back to SCREEN, the toggle is
        // unselected and toggleFilter disables the controls.
        filterField.setText((filterURL == null) ? "" : filterURL.toExternalForm());

        Media media = (info == null) ? null : info.targetMedia;
        int index = LabeledValue.indexOfValue(mediaValues,
                                              (media == null) ? Media.SCREEN : media);
        // Math.max maps a negative index, a media not among the two entries, to entry 0.
        mediaCombo.setSelectedIndex(Math.max(0, index));

        // setSelected fires no ActionEvent, so toggleFilter is called explicitly to bring the
        // enabled states in line.
        filterToggle.setSelected(filterURL != null);
        toggleFilter();
    }

    /**
     * Returns the filter chosen in this panel. When the toggle is not selected, the result names
     * no filter. Returns null (after pointing at the bad field) when the filter field does not
     * hold a valid URL.
     */
    public FilterInfo validatePanel()
    {
        if (!filterToggle.isSelected()) {
            // A FilterInfo with both fields null is how callers see "no filter", unlike the null
            // return that signals a bad field.
            return new FilterInfo(null, null);
        }

        URL filterURL = null;
        String text = filterField.getText().trim();
        // Empty text and unparseable text end the same way: filterURL stays null and the field is
        // flagged below.
        if (text.length() > 0) {
            try {
                // A relative file name is resolved against the document when its URL is known.
                filterURL = (documentURL == null) ?
                    URLUtil.createURL(text) : URLUtil.createURL(documentURL, text);
            } catch (MalformedURLException ignored) {
            }
        }
        if (filterURL == null) {
            DialogUtil.badField(filterField);
            return null;
        }

        // The combo holds only the LabeledValue entries built in the constructor, each carrying a
        // Media, so this cast holds.
        Media media = (Media) ((LabeledValue) mediaCombo.getSelectedItem()).value;
        return new FilterInfo(filterURL, media);
    }

    /**
     * Remembers the filter in the field as the starting point of the next file chooser.
     */
    public void closePanel()
    {
        String text = filterField.getText().trim();
        if (text.length() > 0) {
            try {
                // Parsed without documentURL, unlike validatePanel; when parsing fails,
                // lastSelectedFilter keeps its previous value.
                lastSelectedFilter = URLUtil.createURL(text);
            } catch (MalformedURLException ignored) {
            }
        }
    }

    private void chooseFilter()
    {
        URL url = null;

        String text = filterField.getText().trim();
        if (text.length() > 0) {
            try {
                url = URLUtil.createURL(text);
            } catch (MalformedURLException ignored) {
            }
        }
        // Start location order: the URL in the field, else the last filter chosen in any panel,
        // else the document itself, which may be null.
        if (url == null) {
            url = (lastSelectedFilter != null) ? lastSelectedFilter : documentURL;
        }

        ChooseFileOptions options = new ChooseFileOptions();
        options.title = Msg.msg("PPOP.chooseFilter");
        options.filterList = new ArrayList<>();
        options.filterList.add(new FilterByExtension("ditaval"));

        URL newURL = ChooseURL.chooseOpenFileURL(this, url, options);
        if (newURL != null) {
            // The field receives the chosen file's full URL, which also becomes the remembered
            // start for later browsing.
            filterField.setText(newURL.toExternalForm());
            lastSelectedFilter = newURL;
        }
    }

    /**
     * Static, so the remembered filter is shared by every panel and carries over from one dialog
     * to the next.
     */
    private static URL lastSelectedFilter;

    private final JRadioButton filterToggle;
    private final JTextField filterField;
    private final JButton browseButton;
    private final LabeledValue[] mediaValues;
    private final JComboBox mediaCombo;
    private URL documentURL;
}
