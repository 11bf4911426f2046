/*
 * Modal dialog that edits one media source: a location, typed or browsed into the source field,
 * plus an optional MIME type. editMediaSource fills the fields, shows the dialog and returns
 * whatever ok or cancel left in result once the dialog is hidden. ok validates both fields and
 * keeps the dialog open on any error. chooseSource, behind the browse button, picks a starting
 * file and an extension filter from the audio or video kind and fills both fields from the chosen
 * file. The lastSelectedURL array is shared with the caller, so the chooser remembers the last
 * file across dialogs.
 */
package com.obdelio.xmledit.media;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * @exclude
 */
public final class MediaSourceEditor 
    extends DialogBase
{	
    //--------------------------------------------------------------------------
    // Construction & destruction
    //--------------------------------------------------------------------------

    /**
     * Creates new MediaSourceEditor. 
     *
     * @param dialogAnchor component which will serve as anchor for this dialog.
     *
     * @param title title of this dialog.
     *
     * @param isAudioEditor <code>true</code> for an audio source editor, 
     * <code>false</code> for a video source editor, <code>null</code> for 
     * either of these kinds of editors.
     *
     * @param baseURL base URL resolving a relative path typed into the source 
     * text field. May be <code>null</code>.
     *
     * @param lastSelectedURL array of 1 URL object. For communication between 
     * successive invocations of ChooseURL.chooseOpenFileURL.
     */
    public MediaSourceEditor(Component dialogAnchor, String title, 
                             Boolean isAudioEditor, 
                             URL baseURL, URL[] lastSelectedURL)
    {
        super(dialogAnchor, title, true); // modal.

        this.baseURL = baseURL;
        this.isAudioEditor = isAudioEditor;
        this.lastSelectedURL = lastSelectedURL;

        initialize(dialogAnchor, 26);
    }

    // DialogBase.createForm.

    protected Component createForm()
    {
        // Two-column grid: the label and browse button share the first row, and each later
        // component spans both columns. The same constraints object is changed between adds, so
        // settings such as gridwidth 2 and the right inset carry over to later rows unless they
        // are reset.
        JPanel mainPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gridbag = new GridBagConstraints();
        gridbag.insets.top = 5;
        gridbag.insets.left = 5;
        gridbag.anchor = GridBagConstraints.WEST;

        String label = Msg.msg("MSE.source");
        JLabel sourceLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(sourceLabel, label);
        gridbag.gridx = 0;
        gridbag.gridy = 0;
        gridbag.anchor = GridBagConstraints.SOUTHWEST;
        mainPanel.add(sourceLabel, DialogUtil.px(gridbag));

        IconResource icon = new IconResource(MediaSourceEditor.class, "browse.png");
        sourceButton = new JButton(icon);
        sourceButton.setDisabledIcon(icon);
        DialogUtil.setIconic(sourceButton);
        sourceButton.setToolTipText(Msg.msg("MSE.browseToolTip"));
        sourceButton.setActionCommand("chooseSource");
        sourceButton.addActionListener(this);
        gridbag.gridx++;
        gridbag.anchor = GridBagConstraints.EAST;
        gridbag.insets.right = 5;
        mainPanel.add(sourceButton, DialogUtil.px(gridbag));

        sourceField = new JTextField(50);
        gridbag.gridx = 0;
        gridbag.gridy++;
        gridbag.gridwidth = 2;
        gridbag.fill = GridBagConstraints.HORIZONTAL;
        gridbag.weightx = 1;
        gridbag.anchor = GridBagConstraints.WEST;
        gridbag.insets.top = 2;
        mainPanel.add(sourceField, DialogUtil.px(gridbag));
        sourceLabel.setLabelFor(sourceField);

        // The hint names the directory that relative paths resolve against, or "???" when there is
        // no base URL.
        HintLabel sourceHint = new HintLabel(Msg.msg("MSE.relativePathHint", 
                                                  baseLabel(baseURL)));
        gridbag.gridy++;
        gridbag.fill = GridBagConstraints.NONE;
        gridbag.weightx = 0;
        mainPanel.add(sourceHint, DialogUtil.px(gridbag));

        label = Msg.msg("MSE.type");
        JLabel typeLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(typeLabel, label);
        gridbag.gridy++;
        gridbag.anchor = GridBagConstraints.SOUTHWEST;
        gridbag.insets.top = 20;
        mainPanel.add(typeLabel, DialogUtil.px(gridbag));

        typeField = new JTextField(50);
        gridbag.gridy++;
        gridbag.fill = GridBagConstraints.HORIZONTAL;
        gridbag.weightx = 1;
        gridbag.anchor = GridBagConstraints.WEST;
        gridbag.insets.top = 2;
        mainPanel.add(typeField, DialogUtil.px(gridbag));
        typeLabel.setLabelFor(typeField);

        // The hint shows example types, including one with a codecs parameter, which ok accepts
        // because it matches on prefix.
        HintLabel typeHint = new HintLabel(
            Msg.msg("MSE.typeHint", 
                    "\"audio/mpeg\", \"audio/wav\", \"video/mp4\", " + 
                    "' video/ogg; codecs=\"theora,vorbis\" '"));
        gridbag.gridy++;
        gridbag.fill = GridBagConstraints.NONE;
        gridbag.weightx = 0;
        gridbag.insets.bottom = 5;
        mainPanel.add(typeHint, DialogUtil.px(gridbag));

        return mainPanel;
    }

    /**
     * Display form of the base URL, or "???" when there is none; also used in the not-a-URI error
     * message.
     */
    static String baseLabel(URL baseURL)
    {
        String dir  = "???";

        if (baseURL != null)
            dir = URLUtil.toDisplayForm(baseURL);

        return dir;
    }
    
    //--------------------------------------------------------------------------
    // File chooser
    //--------------------------------------------------------------------------
    
    public void chooseSource()
    {
        String[] extensions;

        // A null kind selects the combined audio and video extension list.
        if (isAudioEditor == Boolean.TRUE)
            extensions = AUDIO_EXTENSIONS;
        else
        if (isAudioEditor == Boolean.FALSE)
            extensions = VIDEO_EXTENSIONS;
        else
            extensions = MEDIA_EXTENSIONS;

        URL initialURL = null;

        // The field's current text, resolved against the base URL, is the preferred starting
        // point; text that cannot form a URL falls through to the default.
        String s = sourceField.getText().trim();

        if (s.length() > 0) {
            try {
                initialURL = URLUtil.createURL(baseURL, s);
            } catch (MalformedURLException e) {
                initialURL = null;
            }
        }

        if (initialURL == null) {
            // No usable source yet: start from the last selected URL, 
            // otherwise from the base URL.

            URL dd = lastSelectedURL[0];

            if (dd == null)
                dd = baseURL;

            try {
                // A dummy name made from the first extension, such as any.mp3 for audio, placed
                // relative to the last chosen file or the base URL, gives the chooser both a
                // folder and a file type; if no URL can be formed, the chooser gets no start.
                initialURL = URLUtil.createURL(dd, "any." + extensions[0]);
            } catch (MalformedURLException e) {
                initialURL = null;
            }
        }

        if (initialURL != null) {
            // The starting file's own extension is added in lower case if missing, so a typed
            // clip.FLAC in an audio editor extends the filter to mp3, wav, m4a, ogg, oga, flac.
            s = URLUtil.getExtension(initialURL);

            if (s != null) {
                s = s.trim();

                if (s.length() > 0) {
                    s = s.toLowerCase();

                    if (!StringList.contains(extensions, s))
                        extensions = StringList.append(extensions, s);
                }
            }
        }

        ChooseFileOptions options = new ChooseFileOptions();
        options.setActiveFilter(extensions);

        URL filename = ChooseURL.chooseOpenFileURL(this, initialURL, options);

        if (filename == null)
            return;

        // Stored in the shared array so the next dialog starts from this file.
        lastSelectedURL[0] = filename;

        String relativePath = null;

        // The source is written relative to the base URL when a relative path exists, otherwise as
        // the absolute URL.
        if (baseURL != null)
            relativePath = URLUtil.getRawRelativePath(filename, baseURL);

        if (relativePath == null)
            relativePath = filename.toExternalForm();

        sourceField.setText(relativePath);

        // The type field is overwritten with the type guessed from the extension, or cleared when
        // the extension is unknown; for example, movie.m4v gives video/x-m4v.
        String type = MediaUtil.whichType(relativePath);

        if (type == null)
            type = "";

        typeField.setText(type);
    }

    //--------------------------------------------------------------------------
    // DialogBase.ok, cancel.
    //--------------------------------------------------------------------------

    public void ok()
    {
        Location location;

        try {
            // Text that cannot be resolved throws, and its message is shown in an alert; blank
            // text returns null and is flagged below, so a source is required.
            location = getLocation(sourceField, baseURL);
        } catch (Exception e) {
            Alert.showError(this, ThrowableUtil.reason(e));
            return;
        }
        
        if (location == null) {
            DialogUtil.badField(sourceField);
            return;
        }

        // A blank type is stored as null; otherwise it is lowercased and checked against the
        // prefixes allowed for the editor's kind.
        String type = typeField.getText().trim();

        if (type.length() == 0)
            type = null;
        else {
            type = type.toLowerCase();

            String[] alternatives;
            
            if (isAudioEditor == Boolean.TRUE)
                alternatives = AUDIO_PREFIXES;
            else
            if (isAudioEditor == Boolean.FALSE)
                alternatives = VIDEO_PREFIXES;
            else
                alternatives = MEDIA_PREFIXES;

            boolean matched = false;

            for (String alternative : alternatives) {
                // The match is a prefix test, so parameters may follow: "video/ogg; codecs=..."
                // matches "video/".
                if (type.startsWith(alternative)) {
                    matched = true;
                    break;
                }
            }

            if (matched == false) {
                // In addition to the main prefixes, there's also 
                // "application/vnd.apple.mpegurl", "audio/mpegurl" (Apple HLS). 

                matched = Alert.approve(
                    this, Msg.msg("MSE.confirmType", type, 
                                  joinAlternatives(alternatives)));

                if (!matched) {
                    DialogUtil.badField(typeField);
                    return;
                }
            }
        }

        // result is set only here, so editMediaSource returns a value only after a successful ok.
        this.result = new MediaInfo.Source(location, type);
        setVisible(false);
        dispose();
    }

    /**
     * Returns null for blank text and throws, after flagging the field, when MediaUtil.toLocation
     * cannot build a URL; the message names the text and the base directory.
     */
    static Location getLocation(JTextField field, URL baseURL)
        throws RuntimeException
    {
        Location location = null;

        String s = field.getText().trim();

        if (s.length() > 0) {
            location = MediaUtil.toLocation(s, baseURL);

            if (location == null) {
                DialogUtil.badField(field);
                throw new RuntimeException(Msg.msg("MSE.notAnURI", s, baseLabel(baseURL)));
            }
        }

        return location;
    }

    /**
     * Quotes each prefix and joins them with the localized "or", so "audio/" and "video/" become
     * "audio/" or "video/" when the message is English.
     */
    private static String joinAlternatives(String... alternatives)
    {
        StringBuilder sbuf = new StringBuilder();

        for (int i = 0; i < alternatives.length; ++i) {
            if (i > 0) {
                sbuf.append(' ');
                sbuf.append(Msg.msg("MSE.or"));
                sbuf.append(' ');
            }

            sbuf.append('"');
            sbuf.append(alternatives[i]);
            sbuf.append('"');
        }

        return sbuf.toString();
    }

    public void cancel()
    {
        // A cleared result makes editMediaSource return null.
        result = null;
        setVisible(false);
        dispose();
    }

    //--------------------------------------------------------------------------

    public MediaInfo.Source editMediaSource(MediaInfo.Source oldSource)
    {
        // With no old source the fields stay empty, and a null type leaves the type field blank.
        if (oldSource != null) {
            sourceField.setText(oldSource.src.href);

            if (oldSource.type != null)
                typeField.setText(oldSource.type);
        }

        // The first dialog button becomes the default, so Enter triggers it.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        sourceField.requestFocus();

        // The dialog is modal, so setVisible blocks until ok or cancel hides it, and the value
        // they left in result is returned.
        result = null;
        setVisible(true);
        return result;
    }

    //--------------------------------------------------------------------------
    // Variables
    //--------------------------------------------------------------------------

    public final URL baseURL;
    public final Boolean isAudioEditor; // Can be null

    /**
     * One-element array owned by the caller; read to pick the chooser's start and overwritten
     * after each pick.
     */
    private URL[] lastSelectedURL;

    private JTextField sourceField;
    private JButton sourceButton;
    private JTextField typeField;

    private MediaInfo.Source result;
    
    //--------------------------------------------------------------------------

    private static final String[] AUDIO_PREFIXES = {
        "audio/"
    };

    private static final String[] VIDEO_PREFIXES = {
        "video/"
    };

    private static final String[] MEDIA_PREFIXES = {
        "audio/", "video/"
    };

    /**
     * The first entry of each extension list names the dummy file that chooseSource starts from.
     */
    private static final String[] AUDIO_EXTENSIONS = {
        "mp3", "wav", "m4a", "ogg", "oga"
    };

    private static final String[] VIDEO_EXTENSIONS = {
        "mp4", "m4v", "ogv", "webm"
    };

    private static final String[] MEDIA_EXTENSIONS = {
        "mp3", "wav", "m4a", "mp4", "m4v", "ogg", "oga", "ogv", "webm"
    };
}
