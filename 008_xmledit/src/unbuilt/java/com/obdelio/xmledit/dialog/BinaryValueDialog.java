/*
 * Shows a modal dialog that lets the user replace or export the binary value of an element or
 * attribute. The value is held as Base64 text when the data type is a Base64BinaryType and as
 * Base16 text otherwise. A caller constructs the dialog once and calls edit, which stores the
 * target in fields, shows the dialog and blocks until one action hides it. The buttons either load
 * a URL (optionally gzipping the bytes) and encode it, decode the current value and write it to a
 * file (optionally gunzipping), or open a text editor on the encoded value; each of these sets
 * result and disposes the dialog. edit then clears the per-call fields and returns result, which
 * is null after a save or a cancel.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Every button and the Escape key are handled here through actionPerformed, which dispatches on
 * the action command strings listed in UI_SPEC plus cancel.
 */
public class BinaryValueDialog extends JDialog implements ActionListener
{
    /**
     * Kept so that edit can center the dialog on its owner each time it is shown.
     */
    private Window owner;
    private JLabel head;
    /**
     * One button per UI_SPEC row, in row order, so the index constants below can address them.
     */
    private JButton buttons[];

    // ------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------

    private Element element; // read-only
    private Name attributeName; // read-only, may be null
    /**
     * The value as given to edit; null means there is none, which disables both decode buttons.
     */
    private String encodedValue;
    private DataType binaryType; // read-only
    /**
     * The value edit returns; it is set by the action that closes the dialog and reset to null at
     * the start of each edit call.
     */
    private String result = null;

    /**
     * Remembered across edit calls on the same instance, so the next file chooser starts where the
     * last load or save went; null falls back to the document location.
     */
    private URL lastLoadedURL = null;
    private URL lastSavedURL = null;

    // ------------------------------------------------------------------------
    // Public constructors
    // ------------------------------------------------------------------------

    public BinaryValueDialog(Dialog owner)
    {
        // The true argument makes the dialog modal, which is what lets edit block in setVisible
        // until an action hides it.
        super(owner, true);
        initialize(owner);
    }

    public BinaryValueDialog(Frame owner)
    {
        super(owner, true);
        initialize(owner);
    }

    // ------------------------------------------------------------------------
    // Instance initializer
    // ------------------------------------------------------------------------

    private void initialize(Window owner)
    {
        this.owner = owner;

        // Closing the window from its title bar goes through cancel, so result is null just as
        // with the Cancel button.
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent evt)
                {
                    cancel();
                }
            }
        );

        JPanel panel = (JPanel)getContentPane();
        panel.setLayout(new GridBagLayout());
        // UI_SPEC holds three strings per button, so its 15 entries give 5 buttons.
        buttons = new JButton[UI_SPEC.length/3];

        // ESCAPE = Cancel
        panel.registerKeyboardAction(
            this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
            );

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        
        // The text set here is replaced in edit before the dialog is shown.
        head = new JLabel(Msg.msg("BVD.valueOfAttribute", "xxxxxxxxxxxxxxxxxxxx"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets.top = 5;
        panel.add(head, constraints);

        // Each pass reads one UI_SPEC row as icon name, message key and action command, then lays
        // the button out one grid row below the previous one.
        for (int i = 0; i < UI_SPEC.length; i += 3) {
            String iconName = UI_SPEC[i];
            String label = UI_SPEC[i+1];
            String command = UI_SPEC[i+2];

            JButton button = new JButton(Msg.buttonLabel(label));
            buttons[i/3] = button;

            Msg.setMnemonic(button, label);
            button.setHorizontalAlignment(JButton.LEFT);

            Icon image;

            // Icon images are looked up through ImageResource relative to a class that is loaded
            // by name on first use and cached in the static fieldChooserClass; rows with no icon
            // name get a 16 by 16 PlaceholderIcon instead.
            if (iconName != null) {
                image = new ImageIcon(
                    ImageResource.get(fieldChooserClass == null
                        ? (fieldChooserClass = loadClass("com.obdelio.xmledit.dialog.FieldChooser"))
                        : fieldChooserClass,
                        iconName)
                );
            } else {
                image = new PlaceholderIcon(16, 16);
            }

            button.setIcon(image);
            DialogUtil.setIconic(button);

            button.setActionCommand(command);
            button.addActionListener(this);

            constraints.gridy++;
            // The first button keeps the top inset of 5 set for the heading; later rows with an
            // icon get 10 and iconless rows get 2, so the gzip variant at row index 1 sits just
            // under the plain load button.
            if (i > 0) {
                if (iconName != null) {
                    constraints.insets.top = 10;
                } else {
                    constraints.insets.top = 2;
                }
            }
            // Buttons stretch to the column width so their left-aligned labels line up.
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(button, constraints);
        }

        // Cancel.
        
        JButton button = new JButton(Msg.buttonLabel("cancel"));

        Msg.setMnemonic(button, "cancel");
        button.setActionCommand("cancel");
        button.addActionListener(this);
            
        // Cancel goes in its own last row, centered at its natural size rather than stretched,
        // with a bottom margin.
        constraints.gridy++;
        constraints.insets.top = 10;
        constraints.insets.bottom = 5;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;
        panel.add(button, constraints);

        pack();
        setResizable(false);
    }

    // ------------------------------------------------------------------------
    // Edit an attribute's or element's binary value
    // ------------------------------------------------------------------------

    public String edit(Element element, Name attributeName,
                       String encodedValue, DataType binaryType)
    {
        // element must not be null, because getHead and both file actions dereference it;
        // binaryType selects Base64 when it is a Base64BinaryType and Base16 for anything else.
        String head = getHead(element, attributeName);
        this.head.setText(head);
        setTitle(head);
        
        this.element = element;
        this.attributeName = attributeName;
        this.encodedValue = encodedValue;
        this.binaryType = binaryType;

        // With no value there is nothing to decode, so both decode-and-save buttons are disabled.
        boolean b = (encodedValue != null);
        buttons[DECODE_SAVE].setEnabled(b);
        buttons[DECODE_GUNZIP_SAVE].setEnabled(b);

        // Packing again fits the layout to the new heading text before the dialog is centered.
        pack();
        setLocationRelativeTo(owner);
        buttons[LOAD_ENCODE].requestFocus();

        // Reset so that a value from an earlier call is never returned; setVisible then blocks
        // until an action hides the dialog.
        result = null;
        setVisible(true);

        // The per-call state is dropped once the modal loop ends, so the dialog keeps no reference
        // to the element between calls.
        this.element = null;
        this.attributeName = null;
        this.encodedValue = null;
        this.binaryType = null;
 
        return result;
    }

    /**
     * Builds the heading used as label, window title and editor title: the element's name when
     * attributeName is null, otherwise the attribute's name, each formatted against element.
     */
    private final static String getHead(Element element, Name attributeName)
    {
        String what;
        if (attributeName == null) {
            what = element.getName().format(false, element);
            return Msg.msg("BVD.valueOfElement", what);
        } else {
            what = attributeName.format(true, element);
            return Msg.msg("BVD.valueOfAttribute", what);
        }
    }

    // ------------------------------------------------------------------------
    // ActionListener
    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent evt)
    {
        String command = evt.getActionCommand();
 
        // Commands come from UI_SPEC and from the Escape binding, which sends cancel.
        if (command.equals("loadEncode")) {
            loadEncode(false);
        } else if (command.equals("loadGzipEncode")) {
            loadEncode(true);
        } else if (command.equals("decodeSave")) {
            decodeSave(false);
        } else if (command.equals("decodeGunzipSave")) {
            decodeSave(true);
        } else if (command.equals("edit")) {
            edit();
        } else if (command.equals("cancel")) {
            cancel();
        }
    }
    
    // ------------------------------------------------------------------------
    // Load-encode, Decode-save
    // ------------------------------------------------------------------------

    private void loadEncode(boolean gzipped)
    {
        // The chooser starts at the last loaded URL, else at the document's location; a null from
        // the chooser returns with the dialog still open.
        URL url = lastLoadedURL;
        if (url == null) {
            url = element.getDocument().getLocation();
        }

        url = CommonDialog.chooseOpenFileURL(this, url);
        if (url == null) {
            return;
        }
        lastLoadedURL = url;

        byte[] contents;

        try {
            // Load file...

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStream out = bytes;
            
            // When gzipped is set, the copied bytes pass through a GZIPOutputStream, so contents
            // holds the compressed form of the resource.
            if (gzipped) {
                out = new GZIPOutputStream(out);
            }

            URLConnection urlc = url.openConnection();
            // Caching is turned off and the if-modified-since time is set to 0 so that the
            // connection fetches the resource's current contents.
            urlc.setAllowUserInteraction(true);
            urlc.setUseCaches(false);
            urlc.setIfModifiedSince(0L);

            FileUtil.copy(urlc.getInputStream(), out);
            contents = bytes.toByteArray();
        } catch (IOException ex) {
            // A read failure reports the URL and the reason, and leaves the dialog open with
            // result unchanged.
            CommonDialog.showError(this,
                                   Msg.msg("BVD.cannotOpenFile",
                                           URLUtil.toLabel(url),
                                           MiscUtil.reason(ex)));
            return;
        }

        // ...then encode

        if (binaryType instanceof Base64BinaryType) {
            // The encoding follows binaryType, the same choice decodeSave makes in reverse.
            result = Base64.encode(contents);
        } else {
            result = Base16.encode(contents);
        }

        setVisible(false);
        dispose();
    }

    private void decodeSave(boolean gunzip)
    {
        // The button is disabled in this case; the check returns without doing anything if the
        // method is reached anyway.
        if (encodedValue == null) {
            return;
        }

        URL url = lastSavedURL;
        if (url == null) {
            url = element.getDocument().getLocation();
        }
        // The suggested file is named after the attribute's local part, or the element's local
        // name, plus .bin, resolved against the start URL: with a document at file:/docs/a.xml and
        // attribute data, the chooser proposes file:/docs/data.bin. If resolution fails, the
        // chooser gets no default.
        if (url != null) {
            String name = (attributeName == null
                            ? element.getLocalName() : attributeName.getLocalPart());
            try {
                url = new URL(url, name + ".bin");
            } catch (MalformedURLException ex) {
                url = null;
            }
        }

        url = CommonDialog.defaultChooseSaveFileURL(this, url);
        if (url == null) {
            return;
        }
        lastSavedURL = url;

        byte[] contents;

        // Invalid encoded text is reported with the data type's label, and the dialog stays open.
        try {
            if (binaryType instanceof Base64BinaryType) {
                contents = Base64.decode(encodedValue);
            } else {
                contents = Base16.decode(encodedValue);
            }
        } catch (InvalidDataException ex) {
            CommonDialog.showError(this,
                                   Msg.msg("BVD.cannotDecode",
                                           binaryType.getDataTypeLabel(element),
                                           MiscUtil.reason(ex)));
            return;
        }

        // The chosen URL is turned into a local File, since the bytes are written with a
        // FileOutputStream.
        File file = FileUtil.urlToFile(url);
        
        try {
            // Decode then save file...
            InputStream in = new ByteArrayInputStream(contents);
            
            // Gunzipping happens only when it was asked for and FileUtil.isGzipped accepts the
            // bytes; otherwise the decoded bytes are written as they are.
            if (gunzip && FileUtil.isGzipped(contents)) {
                in = new GZIPInputStream(in);
            }

            FileUtil.copy(in, new FileOutputStream(file));
        } catch (IOException ex) {
            CommonDialog.showError(this,
                                   Msg.msg("BVD.cannotSaveFile",
                                           file, MiscUtil.reason(ex)));
            return;
        }

        // A save does not change the value, so edit returns null.
        result = null;

        setVisible(false);
        dispose();
    }

    // ------------------------------------------------------------------------
    // Edit
    // ------------------------------------------------------------------------
    
    private void edit()
    {
        // Display a multi-line CommonDialog.editText.

        String value = encodedValue;
        // Base64 text is shown with each space turned into a line break, so space-separated chunks
        // appear on separate lines in the 25 by 80 editor.
        if (value != null && binaryType instanceof Base64BinaryType) {
            value = value.replace(' ', '\n');
        }

        result = CommonDialog.editText(this,
                                       getHead(element, attributeName),
                                       value, false, 25, 80);
        // If the editor is cancelled, the dialog stays open with result null, so closing it
        // afterwards still returns null.
        if (result == null) {
            return;
        }
        result = result.trim();

        // Only surrounding whitespace is removed; an all-blank entry is rejected, and the dialog
        // stays open for another choice.
        if (result.length() == 0) {
            CommonDialog.showError(
                this, Msg.msg("BVD.emptyString", 
                              binaryType.getDataTypeLabel(element)));
            return;
        }

        setVisible(false);
        dispose();
    }

    // ------------------------------------------------------------------------
    // Cancel
    // ------------------------------------------------------------------------

    final void cancel()
    {
        // Shared by the Cancel button, the Escape key and the window's close box; a null result
        // tells the caller to keep the current value.
        result = null;

        setVisible(false);
        dispose();
    }

    // ------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------

    private final static String UI_SPEC[] = { 
        "open.gif", "BVD.loadEncode", "loadEncode",
        null, "BVD.loadGzipEncode", "loadGzipEncode",
        "save.gif", "BVD.decodeSave", "decodeSave",
        null, "BVD.decodeGunzipSave", "decodeGunzipSave",
        "edit.gif", "BVD.edit", "edit",
    };

    /**
     * Indexes into buttons, matching the row order of UI_SPEC.
     */
    private final static int LOAD_ENCODE       = 0;
    private final static int LOAD_GZIP_ENCODE  = 1;
    private final static int DECODE_SAVE       = 2;
    private final static int DECODE_GUNZIP_SAVE = 3;
    private final static int EDIT               = 4;

    // --------------------------------------------------------------------
    // Reflection helper
    // --------------------------------------------------------------------

    static Class fieldChooserClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the icon lookup in
     * the constructor needs no catch clause.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
