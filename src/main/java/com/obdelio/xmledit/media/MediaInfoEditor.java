/*
 * Modal dialog that edits a MediaInfo for an audio or video element: a Media tab holds an ordered
 * list of sources, and a Setup tab holds playback flags plus, for video only, width, height and
 * poster fields. editMediaInfo loads a MediaInfo into the widgets, can append one more source
 * built from a URL, then shows the dialog and waits until ok or cancel sets the result it returns.
 * Sources are created and changed through MediaSourceEditor, and the edit and remove buttons
 * follow the list selection. ok validates the Setup fields and copies the sources, in their
 * displayed order, into a new MediaInfo. A static one-slot URL array, shared by every instance and
 * passed to MediaSourceEditor, remembers the last chosen location.
 */
package com.obdelio.xmledit.media;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class MediaInfoEditor extends DialogBase
{
    /**
     * Directory against which hrefs are made relative and typed locations are resolved; may be
     * null, in which case every new href is absolute.
     */
    public final URL baseURL;
    /**
     * Only Boolean.TRUE selects audio mode, because every check compares by identity with
     * Boolean.TRUE; null or FALSE build and read the video fields as well.
     */
    public final Boolean isAudioEditor;

    /*---------------------------------------------------------------------
     |
     |  Component interface.
     |
     ----------------------------------------------------------------------*/

    public MediaInfoEditor(Component parent,
                           String title,
                           Boolean isAudioEditor, URL baseURL)
    {
        super(parent, /*title=*/title, true);

        this.baseURL = baseURL;
        this.isAudioEditor = isAudioEditor;

        // The fields are assigned before initialize, which builds the form through createForm,
        // because createSetupTab reads isAudioEditor and baseURL.
        initialize(parent, 90);
    }

    /*---------------------------------------------------------------------
     |
     |  DialogBase interface.
     |
     ----------------------------------------------------------------------*/

    protected Component createForm()
    {
        // Kept in a field so ok can switch to the Setup tab (index 1, the second tab added) when a
        // value there is invalid.
        tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));
        
        tabbedPane.addTab(Msg.msg("MIE.media"), createMediaTab());
        tabbedPane.addTab(Msg.msg("MIE.setup"), createSetupTab());
        
        return tabbedPane;
    }

    /*---------------------------------------------------------------------
     |
     |  Media tab.
     |
     ----------------------------------------------------------------------*/

    private JPanel createMediaTab()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.top = 5;
        gbc.insets.left = 5;

        // The model, not the JList, is the store of sources: ok copies it in order, so
        // drag-and-drop reordering changes the saved order.
        sourceListModel = new DefaultListModel<MediaInfo.Source>();
        sourceList = new JList<MediaInfo.Source>(sourceListModel);
        sourceList.setFont(AWTUtil.pxDeriveFont(panel.getFont(), 0, -1));
        sourceList.setCellRenderer(new SourceRenderer());
        sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sourceList.setVisibleRowCount(5);
        sourceList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event)
            {
                // Skips the intermediate events of a drag selection and updates the buttons only
                // once the selection settles.
                if (event.getValueIsAdjusting())
                    return;
                
                boolean selection = (sourceList.getSelectedIndex() >= 0);
                
                editSourceButton.setEnabled(selection);
                removeSourceButton.setEnabled(selection);
            }
        });
        sourceList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event)
            {
                // getModifiers must equal BUTTON1_MASK exactly, so a double click with Shift or
                // Ctrl held, or with another button, does not open the editor.
                if (event.getClickCount() == 2 &&
                    event.getModifiers() == InputEvent.BUTTON1_MASK) {
                    
                    editSource();
                }
            }
        });
        // Enables drag-and-drop reordering of the list rows.
        ReorderJList.initDnD(sourceList);
        
        JScrollPane scroll = DialogUtil.createScrollPane(sourceList);
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The list spans four rows so that it sits beside the four buttons stacked in column 1;
        // the constraints object is reused, so each later setting carries over to the following
        // components until changed.
        gbc.gridheight = 4;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        panel.add(scroll, DialogUtil.px(gbc));
        
        addSourceButton = new JButton(Msg.msg("MIE.addSource"));
        addSourceButton.setActionCommand("addSource");
        addSourceButton.addActionListener(this);
        gbc.gridx = 1;
        // gridheight is reset to 1 and the weights to 0 so the buttons take only their preferred
        // height and the list receives all extra space.
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        panel.add(addSourceButton, DialogUtil.px(gbc));

        editSourceButton = new JButton(Msg.msg("MIE.editSource"));
        editSourceButton.setActionCommand("editSource");
        editSourceButton.addActionListener(this);
        gbc.gridy++;
        panel.add(editSourceButton, DialogUtil.px(gbc));
        
        removeSourceButton = new JButton(Msg.msg("MIE.removeSource"));
        removeSourceButton.setActionCommand("removeSource");
        removeSourceButton.addActionListener(this);
        gbc.gridy++;
        panel.add(removeSourceButton, DialogUtil.px(gbc));
        
        clearSourcesButton = new JButton(Msg.msg("MIE.clearSources"));
        clearSourcesButton.setActionCommand("clearSources");
        clearSourcesButton.addActionListener(this);
        // Clear starts disabled because the list is empty here; edit and remove are set by
        // editMediaInfo before the dialog is shown.
        clearSourcesButton.setEnabled(false);
        gbc.gridy++;
        panel.add(clearSourcesButton, DialogUtil.px(gbc));
        
        // Row 4, under both the list and the buttons, hence gridwidth 2.
        HintLabel hint = new HintLabel(Msg.msg("MIE.reorderSourcesHint"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.top = 2;
        gbc.insets.bottom = 5;
        panel.add(hint, DialogUtil.px(gbc));
    
        return panel;
    }

    /**
     * Shows each source as two HTML lines: the shortened URL in bold, italic when the href is
     * absolute, and the MIME type below it.
     */
    private static final class SourceRenderer extends ZebraRenderer
    {
        public SourceRenderer()
        {
            super();
        }

        public Component
            getListCellRendererComponent(JList<?> list,
                                         Object value, int index,
                                         boolean isSelected, boolean cellHasFocus)
        {
            if (value instanceof MediaInfo.Source) {
                MediaInfo.Source source = (MediaInfo.Source) value;

                StringBuilder buffer = new StringBuilder();
                buffer.append("<html><b>");

                // Italic marks sources whose href could not be expressed relative to the base URL,
                // as computed by toLocation.
                boolean italic = source.src.isAbsoluteHref;

                if (italic)
                    buffer.append("<i>");
                
                // Escaping keeps characters such as & or < in a URL or type from being read as
                // HTML markup.
                XMLText.escapeXML(URLUtil.toShortLabel(source.src.url, 50),
                                  buffer);
                
                if (italic)
                    buffer.append("</i>");

                buffer.append("</b><br>");

                // With no type, a non-breaking space keeps the second line, so every row stays two
                // lines tall.
                if (source.type != null)
                    XMLText.escapeXML(source.type, buffer);
                else
                    buffer.append("&#xA0;");
                
                value = buffer.toString();
            }

            // Pass back to our superclass.
            super.getListCellRendererComponent(list, value, index,
                                               isSelected, cellHasFocus);
            // The superclass has just configured itself with the HTML string, so the renderer
            // itself is the component returned.
            return this;
        }
    }

    /**
     * Action command addSource; MediaSourceEditor receives the shared lastSelectedURL array so
     * both dialogs use the same remembered location.
     */
    public void addSource()
    {
        MediaSourceEditor editor =
            new MediaSourceEditor(this,
                                  DialogUtil.dialogTitle(Msg.msg("MIE.addSource")),
                                  isAudioEditor, baseURL, lastSelectedURL);
        
        // A null argument asks for a new source; a null result means the user cancelled and the
        // list is left untouched.
        MediaInfo.Source source = editor.editMediaSource(null);
        
        if (source == null) // Cancel ?
            return;

        editOrAddSource(source);
    }

    /**
     * Reached from the edit button or a double click; returns at once when no row is selected.
     */
    public void editSource()
    {
        int index = sourceList.getSelectedIndex();
        if (index < 0)
            return;
        
        MediaInfo.Source source = sourceListModel.elementAt(index);
        MediaSourceEditor editor =
            new MediaSourceEditor(this,
                                  DialogUtil.dialogTitle(Msg.msg("MIE.editSource")),
                                  isAudioEditor, baseURL, lastSelectedURL);
        
        source = editor.editMediaSource(source);
        
        if (source == null) // Cancel ?
            return;

        // The edited source is written back at its original index first, so the indexOf lookup in
        // editOrAddSource finds it there rather than appending a copy.
        sourceListModel.setElementAt(source, index);
        editOrAddSource(source);
    }

    /**
     * Shared tail of add and edit: stores the source, scrolls to it and clears the selection,
     * which is why edit and remove are then disabled while clear is enabled.
     */
    private void editOrAddSource(MediaInfo.Source source)
    {
        // indexOf compares with equals, so adding a source equal to one already listed replaces
        // that entry instead of adding a duplicate.
        int index = sourceListModel.indexOf(source);
        if (index < 0) {
            sourceListModel.addElement(source);
            index = sourceListModel.getSize() - 1;
        } else {
            sourceListModel.setElementAt(source, index);
        }
        
        sourceList.clearSelection();
        sourceList.ensureIndexIsVisible(index);

        editSourceButton.setEnabled(false);
        removeSourceButton.setEnabled(false);
       
        clearSourcesButton.setEnabled(true);
    }

    /**
     * Removes the selected row; with no selection nothing changes.
     */
    public void removeSource()
    {
        int index = sourceList.getSelectedIndex();
        if (index < 0)
            return;
        
        sourceListModel.removeElementAt(index);

        sourceList.clearSelection();
        // When the last row was removed, index now equals the list size and points past the end.
        sourceList.ensureIndexIsVisible(index);

        editSourceButton.setEnabled(false);
        removeSourceButton.setEnabled(false);
        
        // Clear stays enabled only while at least one source remains.
        clearSourcesButton.setEnabled(sourceListModel.getSize() > 0);
    }

    /**
     * Does nothing on an empty list, so the button state is left as is.
     */
    public void clearSources()
    {
        if (sourceListModel.getSize() > 0) {
            sourceListModel.removeAllElements();
                
            sourceList.clearSelection();
            sourceList.ensureIndexIsVisible(0);
            
            editSourceButton.setEnabled(false);
            removeSourceButton.setEnabled(false);
            
            clearSourcesButton.setEnabled(false);
        }
    }

    /*---------------------------------------------------------------------
     |
     |  Setup tab.
     |
     ----------------------------------------------------------------------*/

    private JPanel createSetupTab()
    {
        // In audio mode only the four playback checkboxes are built; the width, height and poster
        // widgets stay null, which is why ok and editMediaInfo read them only when isAudioEditor
        // is not Boolean.TRUE.
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;

        controlsToggle = new JCheckBox(Msg.msg("MIE.controls"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(controlsToggle, DialogUtil.px(gbc));

        autoPlayToggle = new JCheckBox(Msg.msg("MIE.autoPlay"));
        gbc.gridy++;
        panel.add(autoPlayToggle, DialogUtil.px(gbc));

        loopToggle = new JCheckBox(Msg.msg("MIE.loop"));
        gbc.gridy++;
        panel.add(loopToggle, DialogUtil.px(gbc));
        
        mutedToggle = new JCheckBox(Msg.msg("MIE.muted"));
        gbc.gridy++;
        // In audio mode the muted box is the last row, so it carries the bottom margin of the
        // panel.
        if (isAudioEditor == Boolean.TRUE)
            gbc.insets.bottom = 5;
        panel.add(mutedToggle, DialogUtil.px(gbc));

        if (isAudioEditor == Boolean.TRUE)
            return panel;

        JPanel videoPanel = new JPanel(new GridBagLayout());
        videoPanel.setBorder(BorderFactory.createTitledBorder(Msg.msg("MIE.videoSetup")));
        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // The titled video panel takes all remaining space and is set 20 pixels below the
        // checkboxes.
        gbc.insets.top = 20;
        gbc.insets.bottom = 5;
        panel.add(videoPanel, DialogUtil.px(gbc));

        // Fresh constraints for the video panel so the weights and fill set for the outer panel do
        // not carry over into it.
        gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;

        JLabel widthLabel = new JLabel(Msg.msg("MIE.width"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        videoPanel.add(widthLabel, DialogUtil.px(gbc));

        widthField = new JTextField(10);
        gbc.gridx++;
        videoPanel.add(widthField, DialogUtil.px(gbc));

        JLabel heightLabel = new JLabel(Msg.msg("MIE.height"));
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        videoPanel.add(heightLabel, DialogUtil.px(gbc));

        heightField = new JTextField(10);
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.right = 5;
        videoPanel.add(heightField, DialogUtil.px(gbc));

        HintLabel sizeHint = new HintLabel(Msg.msg("MIE.sizeHint"));
        gbc.gridx = 0;
        gbc.gridy++;
        // The video panel is laid out on four columns (width label, width field, height label,
        // height field), and full-width rows span all four.
        gbc.gridwidth = 4;
        gbc.insets.top = 2;
        videoPanel.add(sizeHint, DialogUtil.px(gbc));

        JLabel posterLabel = new JLabel(Msg.msg("MIE.poster"));
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.SOUTHWEST;
        gbc.insets.top = 20;
        // The poster label fills the first three columns so the browse button lands in the fourth,
        // aligned to the right edge.
        gbc.gridwidth = 3;
        videoPanel.add(posterLabel, DialogUtil.px(gbc));

        IconResource browseIcon =
            new IconResource(MediaInfoEditor.class, "browse.png");
        posterButton = new JButton(browseIcon);
        posterButton.setDisabledIcon(browseIcon);
        DialogUtil.setIconic(posterButton);
        posterButton.setToolTipText(Msg.msg("MSE.browseToolTip"));
        posterButton.setActionCommand("choosePoster");
        posterButton.addActionListener(this);
        gbc.gridx += 3;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets.right = 5;
        videoPanel.add(posterButton, DialogUtil.px(gbc));

        posterField = new JTextField(50);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        videoPanel.add(posterField, DialogUtil.px(gbc));

        HintLabel posterHint =
            new HintLabel(Msg.msg("MSE.relativePathHint",
                                  MediaSourceEditor.baseLabel(baseURL)));
        gbc.gridy++;
        gbc.gridwidth = 4;
        gbc.insets.bottom = 5;
        videoPanel.add(posterHint, DialogUtil.px(gbc));
    
        return panel;
    }

    /**
     * Action command choosePoster; only video mode creates the poster button, so posterField is
     * non-null whenever this runs.
     */
    public void choosePoster()
    {
        // The starting URL comes from the field text resolved against baseURL; text that is not a
        // valid URL is ignored.
        URL url = null;

        String text = posterField.getText().trim();
        if (text.length() > 0) {
            try {
                url = URLUtil.createURL(baseURL, text);
            } catch (MalformedURLException e) {
            }
        }

        // With no usable text, a file name is resolved in the last chosen directory, or else in
        // baseURL, so the chooser opens there.
        if (url == null) {
            URL curURL = lastSelectedURL[0];
            if (curURL == null)
                curURL = baseURL;
            
            try {
                url = URLUtil.createURL(curURL, "any.png");
            } catch (MalformedURLException e) {
            }
        }

        // The current extension is added to the filter when it is new, e.g. a field holding
        // clip.webp gives the filter png, jpeg, jpg, gif, webp, so the present file stays visible.
        String[] fileTypes = new String[] {"png", "jpeg", "jpg", "gif"};

        if (url != null) {
            String ext = URLUtil.getExtension(url);
            if (ext != null && (ext = ext.trim()).length() > 0) {
                ext = ext.toLowerCase();
                if (!StringList.contains(fileTypes, ext))
                    fileTypes = StringList.append(fileTypes, ext);
            }
        }
            
        ChooseFileOptions options = new ChooseFileOptions();
        options.previewImages = true;
        options.setActiveFilter(fileTypes);
        
        // A null result means the chooser was cancelled and the field keeps its text.
        url = ChooseURL.chooseOpenFileURL(this, url, options);
        if (url == null)
            return;
        
        // Shared with every MediaInfoEditor and MediaSourceEditor through the static array.
        lastSelectedURL[0] = url;

        // The path is written relative to baseURL when one can be made; otherwise the full URL is
        // written.
        String location = null;
        if (baseURL != null)
            location = URLUtil.getRawRelativePath(url, baseURL);
        if (location == null)
            location = url.toExternalForm();
        
        posterField.setText(location);
    }

    // Dialog ---------------------------------------------------------

    public void ok()
    {
        // result is built before validation; on failure the dialog stays open and a later ok or
        // cancel replaces it.
        result = new MediaInfo();

        result.sources = new MediaInfo.Source[sourceListModel.getSize()];
        // copyInto keeps the list order, so the sources are saved in their displayed, possibly
        // reordered, order.
        sourceListModel.copyInto(result.sources);

        try {
            result.controls = controlsToggle.isSelected();
            result.autoPlay = autoPlayToggle.isSelected();
            result.loop = loopToggle.isSelected();
            result.muted = mutedToggle.isSelected();

            // In audio mode width and height stay at their default and poster is not set.
            if (isAudioEditor != Boolean.TRUE) {
                result.width = getSize(widthField);
                result.height = getSize(heightField);

                result.poster = MediaSourceEditor.getLocation(posterField, baseURL);
            }
        } catch (Exception e) {
            // Every validated field is on the Setup tab, so that tab is brought forward before the
            // error is shown; the dialog stays open for correction.
            tabbedPane.setSelectedIndex(1);

            Alert.showError(this, ThrowableUtil.reason(e));
            return;
        }

        setVisible(false);
        dispose();
    }

    /**
     * Empty text returns 0, meaning no size; any other text must parse to an int above 0. E.g. "
     * 640 " gives 640, while "0", "-5", "abc" or a value too large for an int leave result at 0 or
     * below and throw with the text in the message.
     */
    private static int getSize(JTextField field) throws RuntimeException
    {
        int result = 0;

        String text = field.getText().trim();
        if (text.length() > 0) {
            try {
                result = Integer.parseInt(text);
            } catch (NumberFormatException e) {}

            if (result <= 0) {
                // Marks the field as invalid before the exception reaches ok.
                DialogUtil.badField(field);

                throw new RuntimeException(Msg.msg("MIE.notAStrictPosInt",
                                                   text));
            }
        }
        
        return result;
    }

    public void cancel()
    {
        // A null result tells the caller of editMediaInfo that the dialog was cancelled.
        result = null;

        setVisible(false);
        dispose();
    }

    // Other ----------------------------------------------------------

    public MediaInfo editMediaInfo(MediaInfo options, URL sourceURL)
    {
        // options.sources must not be null, since it is iterated directly.
        sourceListModel.removeAllElements();
        for (MediaInfo.Source source: options.sources) {
            sourceListModel.addElement(source);
        }
        // Count taken before any append, so it is also the index of the source added from
        // sourceURL.
        int numSources = sourceListModel.getSize();
        if (sourceURL == null) {
            sourceList.clearSelection();
            sourceList.ensureIndexIsVisible(0);
            
            editSourceButton.setEnabled(false);
            removeSourceButton.setEnabled(false);
            
            clearSourcesButton.setEnabled(numSources > 0);
        } else {
            // The new source's type is guessed from its href; the URL also becomes the remembered
            // location for later choosers.
            Location location = toLocation(sourceURL, baseURL);
            String type = MediaUtil.whichType(location.href);

            sourceListModel.addElement(new MediaInfo.Source(location, type));
            lastSelectedURL[0] = sourceURL;
            
            // The appended source is selected, so edit and remove are enabled to match.
            sourceList.setSelectedIndex(numSources);
            sourceList.ensureIndexIsVisible(numSources);

            editSourceButton.setEnabled(true);
            removeSourceButton.setEnabled(true);
            
            clearSourcesButton.setEnabled(true);
        }

        controlsToggle.setSelected(options.controls);
        autoPlayToggle.setSelected(options.autoPlay);
        loopToggle.setSelected(options.loop);
        mutedToggle.setSelected(options.muted);

        if (isAudioEditor != Boolean.TRUE) {
            // A size of 0 or below leaves the field empty, matching getSize, which reads an empty
            // field back as 0.
            if (options.width > 0)
                widthField.setText(Integer.toString(options.width));
            if (options.height > 0)
                heightField.setText(Integer.toString(options.height));
            
            if (options.poster != null)
                posterField.setText(options.poster.href);
        }

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        addSourceButton.requestFocus();

        // Cleared before showing so that closing the dialog without ok returns null.
        result = null;

        // Returns only after ok or cancel has hidden the dialog, so result then holds the outcome.
        setVisible(true); // Modal call.

        return result;
    }

    /**
     * Builds a Location whose href is relative to baseURL when possible; isAbsoluteHref tells the
     * renderer whether to show it in italic.
     */
    private static Location toLocation(URL url, URL baseURL)
    {
        String href;
        boolean isAbsoluteHref;
        
        if (baseURL != null) {
            href = URLUtil.getRawRelativePath(url, baseURL);
            if (href == null)
                href = url.toExternalForm();
            // A scheme followed by ":/" and more text counts as absolute, e.g. "file:/media/a.mp4"
            // is absolute while "clips/a.mp4" is not.
            isAbsoluteHref = 
                href.matches("^[a-zA-Z][a-zA-Z0-9.+-]*:/.+");
        } else {
            href = url.toExternalForm();
            // With no base URL, nothing can be made relative, so the full URL is always used.
            isAbsoluteHref = true;
        }
        
        return new Location(url, /*href=*/href, isAbsoluteHref);
    }

    /*---------------------------------------------------------------------
     |
     |  Data.
     |
     ----------------------------------------------------------------------*/

    private JTabbedPane tabbedPane;
    
    private JList<MediaInfo.Source> sourceList;
    private DefaultListModel<MediaInfo.Source> sourceListModel;
    private JButton addSourceButton;
    private JButton editSourceButton;
    private JButton removeSourceButton;
    private JButton clearSourcesButton;
    
    private JCheckBox controlsToggle;
    private JCheckBox autoPlayToggle;
    private JCheckBox loopToggle;
    private JCheckBox mutedToggle;
    private JTextField widthField;
    private JTextField heightField;
    private JButton posterButton;
    private JTextField posterField;
    
    /**
     * Outcome of the last showing: a new MediaInfo set by ok, or null after cancel.
     */
    private MediaInfo result;
    /**
     * Static, so the last chosen location is kept across every editor opened in this class loader.
     */
    private static URL[] lastSelectedURL = new URL[1];
}
