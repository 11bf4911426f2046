/*
 * Shows binary data that arrives Base64- or Base16-encoded, either as an image or as a hex dump,
 * and returns it re-encoded when the user confirms. viewEncodedBinary() resets the viewed state,
 * shows the dialog and queues decoding of the input. view(bytes, url) then unpacks gzip data,
 * records it in viewedBinary and viewedURL, and hands it to the inner Canvas, which detects an
 * image format and fills in the image size and info text. Loading from a URL replaces the viewed
 * data through the same path, save() writes it to a file (optionally gzipped), and ok() encodes it
 * back into result, which viewEncodedBinary() returns. lastLoadedURL and lastSavedFile are static,
 * so the start locations are shared by every instance.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class EncodedBinaryViewer extends DialogBase {
    private JButton loadButton;
    private JButton saveButton;
    private JCheckBox gzipToggle;
    private Canvas canvas;
    private JRadioButton hexToggle;
    private JRadioButton imageToggle;
    private JTextField infoField;

    /**
     * Selects Base16 instead of Base64, both for decoding the input in view(String) and for
     * encoding the result in ok().
     */
    private boolean useBase16;
    // See setBaseURL(), getBaseURL();
    private URL baseURL;

    // Used by save().
    private URL viewedURL;
    /**
     * Uncompressed bytes currently shown, or null when nothing is shown; painting and save() both
     * return early on null.
     */
    private byte[] viewedBinary;
    /**
     * Set by Canvas.view() to the first detected format name and the pixel size, where [0] is the
     * width and [1] the height; both stay null when the data is not a readable image, which also
     * selects the hex view.
     */
    private String viewedImageFormat;
    private int[] viewedImageSize;

    private String result; // Base64- or Base16-encoded binary data.

    // Keep these two in memory accross the whole lifetime of the
    // application.
    private static URL lastLoadedURL;
    private static File lastSavedFile;

    public EncodedBinaryViewer(Dialog parent, String title) {
        super(parent, title, 27);
    }

    public EncodedBinaryViewer(Component parent, String title) {
        super(parent, title, 27);
    }

    /**
     * Builds Load, Save and the gzip checkbox along the top, the Canvas in the centre, and below
     * it the Image/Hexadecimal radio pair plus a read-only info field that takes the remaining
     * width (weightx 1.0). Buttons and radios use this dialog as action listener, with commands
     * named after the methods load, save, toggleImage and toggleHex.
     */
    protected Component createForm() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(
            BorderFactory.createEmptyBorder(5, 0, 5, 0));

        JPanel buttonPanel = new JPanel(new FlowLayout(5, 5, 0));
        mainPanel.add(buttonPanel, BorderLayout.NORTH);

        canvas = new Canvas();
        canvas.setBorder(
            BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(canvas, BorderLayout.CENTER);

        JPanel footerPanel = new JPanel(new GridBagLayout());
        mainPanel.add(footerPanel, BorderLayout.SOUTH);

        String label;

        // buttonPanel

        label = Msg.msg("EBV.load");
        loadButton = new JButton(DialogUtil.buttonLabel(label));
        loadButton.setIcon(
            new ImageIcon(
                EncodedBinaryViewer.class.getResource("browse.png")));
        DialogUtil.setMnemonic(loadButton, label);
        loadButton.setActionCommand("load");
        loadButton.addActionListener(this);
        buttonPanel.add(loadButton);

        label = Msg.msg("EBV.save");
        saveButton = new JButton(DialogUtil.buttonLabel(label));
        saveButton.setIcon(
            new ImageIcon(
                EncodedBinaryViewer.class.getResource("save.png")));
        DialogUtil.setMnemonic(saveButton, label);
        saveButton.setActionCommand("save");
        saveButton.addActionListener(this);
        buttonPanel.add(saveButton);

        label = Msg.msg("EBV.gzipped");
        gzipToggle = new JCheckBox(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(gzipToggle, label);
        // The checkbox has no listener; its state is read only by save() and ok().
        buttonPanel.add(gzipToggle);

        // footerPanel

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.bottom = 5;
        c.insets.left = 5;

        label = Msg.msg("EBV.image");
        imageToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(imageToggle, label);
        imageToggle.setActionCommand("toggleImage");
        imageToggle.addActionListener(this);
        c.gridx = c.gridy = 0;
        footerPanel.add(imageToggle, c);

        label = Msg.msg("EBV.hexadecimal");
        hexToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(hexToggle, label);
        hexToggle.setActionCommand("toggleHex");
        hexToggle.addActionListener(this);
        ++c.gridx;
        footerPanel.add(hexToggle, c);

        // Grouping makes the two radios mutually exclusive; Canvas.view() selects one of them for
        // each new data set.
        ButtonGroup bg = new ButtonGroup();
        bg.add(imageToggle);
        bg.add(hexToggle);

        infoField = new JTextField();
        infoField.setEditable(false);
        Font font = infoField.getFont();
        // Two points smaller than the default font but never below 8: a size of 12 gives 10, and 9
        // gives 8.
        infoField.setFont(
            new Font(font.getFamily(), Font.PLAIN,
                    Math.max(8, font.getSize()-2)));
        infoField.setBorder(
            new ThinBorder(footerPanel.getBackground(), false));
        ++c.gridx;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.right = 5;
        footerPanel.add(infoField, c);

        return mainPanel;
    }

    /**
     * Starts the URL chooser at the last loaded URL, else at baseURL; a cancelled chooser leaves
     * the current view untouched. The chosen URL is remembered even if loading then fails, and a
     * failure shows an alert and keeps the previous data.
     */
    public void load() {
        URL url = lastLoadedURL;

        if(url == null)
            url = baseURL;

        url = ChooseURL.chooseOpenFileURL(this, url, null);

        if(url == null)
            return;

        lastLoadedURL = url;

        byte[] bytes = null;
        try {
            bytes = URLUtil.loadBytes(url);
        } catch(IOException e) {
            Alert.showError(
                this, Msg.msg(
                    "EBV.cannotLoadFile",
                    URLUtil.toLabel(url), ThrowableUtil.reason(e)));
            return;
        }

        // Passing the URL lets save() propose the loaded file's name.
        view(bytes, url);
    }

    /**
     * Does nothing when no data is shown. Proposes a folder from the last saved file, else from
     * baseURL's file, else from the home directory.
     */
    public void save() {
        byte[] bytes = viewedBinary;

        if(bytes == null)
            return;

        File file = lastSavedFile;

        if(file == null) {
            if(baseURL != null)
                file = URLUtil.urlToFile(baseURL);
        }

        if(file == null)
            file = new File(SystemUtil.homeDir(), "data.bin");

        String basename = null;

        if(viewedURL != null) {
            basename = URLUtil.getBaseName(viewedURL);

            // Remove the ".gz" extension.
            if(basename != null && basename.endsWith(".gz"))
                basename = basename.substring(0, basename.length()-3);
        }

        // For example, a loaded logo.png.gz becomes logo.png, and becomes logo.png.gz again when
        // the gzip box is checked; data decoded from the encoded string has no URL and is named
        // data.bin.
        if(basename == null || basename.length() == 0)
            basename = "data.bin";

        if(gzipToggle.isSelected())
            basename += ".gz";

        // Only the folder of the starting file is used; its name is replaced by basename.
        file = ChooseFile.chooseSaveFile(
            this, new File(file.getParentFile(), basename), null);

        if(file == null)
            return;

        lastSavedFile = file;

        try {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            OutputStream out = new FileOutputStream(file);
            // Compression follows the checkbox, not how the data was loaded, since viewedBinary
            // holds uncompressed bytes.
            if(gzipToggle.isSelected())
                out = new GZIPOutputStream(out);

            FileUtil.copyBytes(in, out);
        } catch(IOException e) {
            Alert.showError(
                this, Msg.msg(
                    "EBV.cannotSaveFile", file, ThrowableUtil.reason(e)));
        }
    }

    /**
     * The canvas reads the selected radio button at paint time, so switching views needs only a
     * repaint.
     */
    public void toggleImage() {
        canvas.repaint();
    }

    public void toggleHex() {
        canvas.repaint();
    }

    /**
     * Encodes the shown bytes into result with the base the input used, gzipping them first when
     * the checkbox is checked; with no data the result is null. If gzipping fails, an alert has
     * already been shown and the dialog stays open.
     */
    public void ok() {
        if(viewedBinary == null) {
            result = null;
        } else {
            byte[] bytes = viewedBinary;

            if(gzipToggle.isSelected()) {
                bytes = gzip(bytes);
                if(bytes == null)
                    return;
            }

            if(useBase16)
                result = Base16.encode(bytes);
            else
                result = Base64.encode(bytes);
        }

        // Drops the shown bytes before closing; viewEncodedBinary() only needs result after this.
        clearInfo();
        setVisible(false);
        dispose();
    }

    /**
     * A null result tells the caller of viewEncodedBinary() that nothing was chosen.
     */
    public void cancel() {
        result = null;

        clearInfo();
        setVisible(false);
        dispose();
    }

    private void clearInfo() {
        viewedBinary = null;
        viewedURL = null;
        viewedImageFormat = null;
        viewedImageSize = null;
    }

    public void setUseBase16(boolean value) {
        useBase16 = value;
    }

    public boolean getUseBase16() {
        return useBase16;
    }

    public void setBaseURL(URL url) {
        baseURL = url;
    }

    public URL getBaseURL() {
        return baseURL;
    }

    /**
     * Returns the re-encoded data, or null after cancel or when no data is shown. result is reset
     * before showing and cleared after reading, so a later call cannot see a stale value.
     */
    public String viewEncodedBinary(final String encoded) {
        clearInfo();

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        loadButton.requestFocus();

        // Decoding is queued on the event thread rather than done here; the Runnable captures
        // encoded, which is why the parameter is final.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view(encoded);
            }
        });

        result = null;
        setVisible(true);

        String s = result;
        result = null;
        return s;
    }

    /**
     * Null or empty input gives an empty view. A string that fails to decode shows an alert and
     * also falls through to an empty view, so ok() would then return null.
     */
    private void view(String encoded) {
        byte[] bytes = null;

        if(encoded != null && encoded.length() > 0) {
            if(useBase16)
                bytes = Base16.decode(encoded);
            else
                bytes = Base64.decode(encoded);

            if(bytes == null) {
                Alert.showError(this, Msg.msg("EBV.cannotDecodeBinary"));
            }
        }

        view(bytes, null);
    }

    /**
     * Empty arrays are treated like null so that every no-data case takes one path. Gzip data is
     * recognised from its content and unpacked; the checkbox is ticked only when unpacking
     * succeeded, so save() and ok() recompress it, while a failed unpack empties the view.
     */
    private void view(byte[] bytes, URL url) {
        if(bytes != null && bytes.length == 0)
            bytes = null;

        if(bytes != null && FileUtil.isGzipped(bytes)) {
            bytes = gunzip(bytes);
            gzipToggle.setSelected(bytes != null);
        } else {
            gzipToggle.setSelected(false);
        }

        // Without data, Save and the gzip box are disabled; Load stays usable.
        boolean modifiable = (bytes != null);

        saveButton.setEnabled(modifiable);
        gzipToggle.setEnabled(modifiable);

        viewedBinary = bytes;
        viewedURL = url;
        canvas.view(bytes);
    }

    /**
     * Returns the whole decompressed content, or null after an alert when reading fails.
     */
    private byte[] gunzip(byte[] bytes) {
        try {
            GZIPInputStream gis =
                new GZIPInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            FileUtil.copyBytes(gis, bout);
            return bout.toByteArray();
        } catch(IOException e) {
            Alert.showError(
                this, Msg.msg("EBV.cannotGunzipData", ThrowableUtil.reason(e)));
            return null;
        }
    }

    /**
     * Returns the compressed bytes, or null after an alert; ok() treats null as failure.
     */
    private byte[] gzip(byte[] bytes) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            FileUtil.copyBytes(in, new GZIPOutputStream(bout));
            return bout.toByteArray();
        } catch(IOException e) {
            Alert.showError(
                this, Msg.msg("EBV.cannotGzipData", ThrowableUtil.reason(e)));
            return null;
        }
    }

    /**
     * Paints viewedBinary as a scaled image or as a hex dump, depending on the selected radio
     * button, and caches the last image together with the area size it was made for.
     */
    private final class Canvas extends JComponent {
        /**
         * Sixteen bytes per hex row and twenty text lines set both the dump layout and the
         * preferred size.
         */
        private static final int BYTES_PER_ROW = 16;
        private static final int LINES_PER_SCREEN = 20;

        private int screenResolution;
        private Image currentImage;
        private int currentCanvasW;
        private int currentCanvasH;

        public Canvas() {
            // The screen resolution is handed to the image toolkit both for measuring and for
            // rendering.
            this.screenResolution = getToolkit().getScreenResolution();

            Font font = (Font)UIManager.get("TextField.font");
            setFont(new Font("Monospaced", Font.PLAIN,
                        Math.max(8, font.getSize()-2)));
        }

        /**
         * Resets the image state, and the -1 sizes force paintImage() to build a new image. The
         * first detected format is kept, but only a size returned by getImageSize makes the data
         * count as an image. Any Throwable from probing is swallowed, so unreadable data falls
         * back to hex.
         */
        public void view(byte[] bytes) {
            viewedImageFormat = null;
            viewedImageSize = null;
            currentImage = null;
            currentCanvasW = -1;
            currentCanvasH = -1;

            if(bytes != null && bytes.length > 0) {
                try {
                    String[] formats = ImageToolkits.detectImageFormat(bytes);
                    if(formats != null && formats.length > 0) {
                        viewedImageFormat = formats[0];

                        viewedImageSize = ImageToolkits.getImageSize(
                            bytes, baseURL, screenResolution);
                    }
                } catch(Throwable ignored) {
                }
            }

            boolean hasImage;
            String infoText;
            if(viewedImageSize != null) {
                imageToggle.setSelected(true);
                hasImage = true;

                // The info text is the format, width 'x' height, then the localized byte count.
                StringBuilder sb = new StringBuilder(viewedImageFormat);
                sb.append(' ');
                sb.append(viewedImageSize[0]);
                sb.append('x');
                sb.append(viewedImageSize[1]);
                sb.append(' ');
                sb.append(Msg.msg("EBV.byteCount", bytes.length));
                infoText = sb.toString();
            } else {
                viewedImageFormat = null;
                hexToggle.setSelected(true);
                hasImage = false;

                if(bytes == null)
                    infoText = "";
                else
                    infoText = Msg.msg("EBV.byteCount", bytes.length);
            }

            // Both radios are enabled only when an image exists; with a hex dump alone there is
            // nothing to switch to.
            imageToggle.setEnabled(hasImage);
            hexToggle.setEnabled(hasImage);
            infoField.setText(infoText);

            repaint();
        }

        /**
         * 55 character widths hold one hex row: 16 two-digit bytes plus 3 group gaps make 35, then
         * a 4-character gap, then 16 ASCII characters. The height is 20 lines, and the border
         * insets are added to both.
         */
        public Dimension getPreferredSize() {
            Dimension d = new Dimension();

            FontMetrics fm = getFontMetrics(getFont());
            int cw = fm.charWidth('x');
            d.width = 55 * cw;
            d.height = LINES_PER_SCREEN * fm.getHeight();

            Insets insets = getInsets();
            d.width += insets.left + insets.right;
            d.height += insets.top + insets.bottom;

            return d;
        }

        /**
         * Minimum equals preferred so that the layout never shrinks the canvas below one full hex
         * row.
         */
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            if(viewedBinary == null)
                return;

            // The 10-pixel empty border set in createForm() comes back here as insets and forms
            // the margin.
            Insets insets = getInsets();
            int x = insets.left;
            int y = insets.top;
            int width = getWidth() - x - insets.right;
            int height = getHeight() - y - insets.bottom;

            if(imageToggle.isSelected())
                paintImage(g, x, y, width, height);
            else
                paintHex(g, x, y, width, height);
        }

        /**
         * A new image is made only when none is cached or the area changed size, scaled to fit
         * within w by h. If creation fails or throws, the cache is reset and the view switches to
         * hex; toggleHex() queues the repaint that draws the dump.
         */
        private void paintImage(Graphics g, int x, int y, int w, int h) {
            if(currentImage == null ||
                currentCanvasW != w || currentCanvasH != h) {

                Image img = null;

                try {
                    img = ImageToolkits.createImage(
                        viewedBinary, baseURL, w, SizeType.MAX, h, SizeType.MAX,
                        true, true,
                        screenResolution);
                } catch(Throwable ignored) {
                }

                if(img == null) {
                    currentImage = null;
                    currentCanvasW = -1;
                    currentCanvasH = -1;

                    hexToggle.setSelected(true);
                    toggleHex();
                    return;
                }

                currentImage = img;
                currentCanvasW = w;
                currentCanvasH = h;
            }

            // Centres the image: a 300-pixel image in a 400-pixel area moves 50 pixels right, and
            // an image larger than the area gets a negative offset.
            x += (w - currentImage.getWidth(null)) / 2;
            y += (h - currentImage.getHeight(null)) / 2;
            g.drawImage(currentImage, x, y, null);
        }

        /**
         * Draws one 16-byte row per line, with the first baseline one ascent below the top, and
         * stops when a line's descent would pass the bottom or the data runs out; rows beyond the
         * height are not drawn. For 40 bytes, rows start at indexes 0, 16 and 32, and the third
         * covers bytes 32 to 39.
         */
        private void paintHex(Graphics g, int x, int y, int w, int h) {
            PaintUtil.configureTextRendering(g);

            g.setColor(getForeground());
            g.setFont(getFont());

            FontMetrics fm = g.getFontMetrics();
            final int ascent  = fm.getAscent();
            final int descent = fm.getDescent();
            final int lineHeight = fm.getHeight();
            final int cw = fm.charWidth('x');

            final int maxY = y+h;
            final int nbytes = viewedBinary.length;

            int idx=0;

            // char-buffer
            final char[] cb = new char[BYTES_PER_ROW];

            for(int base=y+ascent; base+descent<=maxY; base+=lineHeight) {
                paintHexLine(
                    g, x, base,
                    viewedBinary, idx, Math.min(idx+BYTES_PER_ROW, nbytes),
                    cb, cw);

                idx += BYTES_PER_ROW;
                if(idx >= nbytes)
                    break;
            }
        }

        /**
         * len is an end index, not a count: bytes off through len-1 are drawn. Each of the 16
         * slots advances x even past the data, so a short last row keeps its ASCII column aligned
         * with the full rows.
         */
        private void paintHexLine(
            Graphics g, int x, int y,
            byte[] bytes, int off, int len,
            char[] cb, int cw) {

            final int limit = off+BYTES_PER_ROW;

            final char[] TODIGIT = toDigit;

            for(int i=off; i<limit; ++i) {
                // An extra blank after every 4 bytes splits the row into groups; i%4 lines up
                // because off is always a multiple of 16.
                if((i > off) && (i%4 == 0))
                    x += cw;

                if(i < len) {
                    int b = bytes[i];
                    // b is sign-extended, but masking with 0xF keeps only the nibbles of the
                    // original byte, so -1 gives F and F.
                    cb[0] = TODIGIT[(b >>> 4) & 0xF];
                    cb[1] = TODIGIT[b & 0xF];

                    g.drawChars(cb, 0, 2, x, y);
                }
                x += 2*cw;
            }

            x += 4*cw;

            int j = 0;
            for(int i=off; i<limit; ++i) {
                if(i >= len)
                    break;

                int b = bytes[i];
                // Since b is signed, bytes 128 to 255 are negative and show as the middle dot, as
                // control characters do.
                if(b >= 32 && b <= 126)
                    cb[j++] = (char)b;
                else
                    cb[j++] = '·';
            }

            g.drawChars(cb, 0, j, x, y);
        }
    }

    /**
     * Upper-case digits indexed by nibble value.
     */
    private static final char[] toDigit = "0123456789ABCDEF".toCharArray();
}
