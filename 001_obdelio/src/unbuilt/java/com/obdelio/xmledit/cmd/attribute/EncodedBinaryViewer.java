/*
 * Shows binary data, passed in as Base64 or Base16 text, inside a dialog and returns it re-encoded
 * when the user confirms. viewEncodedBinary decodes the text, and view unpacks gzip data and hands
 * the bytes to the inner Canvas. The Canvas either draws the bytes as an image scaled to fit or as
 * a hex dump of 16 bytes per line. The user can replace the data by loading a file, or write it to
 * a file. The viewed* fields hold the state that the dialog and the Canvas share, and clearInfo
 * resets them when the dialog closes.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.InfoBorder;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.ButtonGroup;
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
    /**
     * When checked, ok gzips the data before encoding it and save writes a gzipped file; view
     * checks it whenever the loaded data was gzipped and unpacked.
     */
    private JCheckBox gzipToggle;
    private JRadioButton imageToggle;
    private JRadioButton hexToggle;
    private JTextField infoField;

    private Canvas canvas;

    /**
     * Chooses the codec both when decoding the text passed to viewEncodedBinary and when encoding
     * the result in ok.
     */
    private boolean useBase16; // false => use Base64

    /**
     * Used as the starting location for the file choosers and passed to ImageToolkits when
     * detecting, sizing and creating images.
     */
    private URL baseURL;

    private URL viewedURL;
    /**
     * Holds the uncompressed bytes being viewed, or null when there is nothing to show; the save
     * button, ok and paintComponent all depend on it.
     */
    private byte[] viewedBinary;
    private String viewedImageFormat;
    private int[] viewedImageSize; // [w, h] or null

    /**
     * Set by ok or cancel; viewEncodedBinary reads it once setVisible returns and then resets it.
     */
    private String result;

    /**
     * Static, so every instance of the dialog reopens at the last file loaded or saved.
     */
    private static URL lastLoadedURL;
    private static File lastSavedFile;

    public EncodedBinaryViewer(Component parent, String title) {
        super(parent, title, 27);
    }

    /**
     * Puts the load and save buttons and the gzip box on a row at the top, the canvas in the
     * center, and the image/hex radio buttons and a stretching info field at the bottom.
     */
    protected Component createForm() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(DialogUtil.pxEmptyBorder(5, 0, 5, 0));

        JPanel center = new JPanel(
            DialogUtil.pxFlowLayout(FlowLayout.LEFT, 5, 5));
        p.add(center, BorderLayout.NORTH);

        canvas = new Canvas();
        canvas.setBorder(DialogUtil.pxEmptyBorder(10, 10, 10, 10));
        p.add(canvas, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new GridBagLayout());
        p.add(bottom, BorderLayout.SOUTH);

        String text = Msg.msg("EBV.load");
        IconResource icon = new IconResource(EncodedBinaryViewer.class, "browse.png");
        loadButton = new JButton(DialogUtil.buttonLabel(text), icon);
        loadButton.setDisabledIcon(icon);
        DialogUtil.setMnemonic(loadButton, text);
        loadButton.setActionCommand("load");
        loadButton.addActionListener(this);
        center.add(loadButton);

        text = Msg.msg("EBV.save");
        icon = new IconResource(EncodedBinaryViewer.class, "save.png");
        saveButton = new JButton(DialogUtil.buttonLabel(text), icon);
        saveButton.setDisabledIcon(icon);
        DialogUtil.setMnemonic(saveButton, text);
        saveButton.setActionCommand("save");
        saveButton.addActionListener(this);
        center.add(saveButton);

        text = Msg.msg("EBV.gzipped");
        gzipToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(gzipToggle, text);
        center.add(gzipToggle);

        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.insets.top = 5;
        g.insets.bottom = 5;
        g.insets.left = 5;

        text = Msg.msg("EBV.image");
        imageToggle = new JRadioButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(imageToggle, text);
        imageToggle.setActionCommand("toggleImage");
        imageToggle.addActionListener(this);
        g.gridx = 0;
        g.gridy = 0;
        bottom.add(imageToggle, DialogUtil.px(g));

        text = Msg.msg("EBV.hexadecimal");
        hexToggle = new JRadioButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(hexToggle, text);
        hexToggle.setActionCommand("toggleHex");
        hexToggle.addActionListener(this);
        g.gridx++;
        bottom.add(hexToggle, DialogUtil.px(g));

        // Grouping the two radio buttons keeps exactly one selected, which paintComponent relies
        // on to choose between image and hex.
        ButtonGroup g3 = new ButtonGroup();
        g3.add(imageToggle);
        g3.add(hexToggle);

        infoField = new JTextField();
        Font font = infoField.getFont();
        // The info field uses a plain font two points smaller than the text-field default,
        // matching the smaller font of the canvas.
        infoField.setFont(
            new Font(font.getFamily(), Font.PLAIN, font.getSize()-2));
        InfoBorder.configureField(infoField);
        g.gridx++;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        g.insets.right = 5;
        bottom.add(infoField, DialogUtil.px(g));

        return p;
    }

    /**
     * Replaces the viewed data with the bytes of a file the user chooses; a load error shows an
     * alert and keeps the current data.
     */
    public void load() {
        URL dir = lastLoadedURL;
        if (dir == null) {
            dir = baseURL;
        }

        // A null URL means the user cancelled the chooser.
        URL url = ChooseURL.chooseOpenFileURL(this, dir, null);
        if (url == null) {
            return;
        }

        lastLoadedURL = url;

        byte[] binary = null;
        try {
            binary = URLUtil.loadBytes(url);
        } catch (IOException ex) {
            Alert.showError(
                this, Msg.msg("EBV.cannotLoadFile",
                              URLUtil.toLabel(url),
                              ThrowableUtil.reason(ex)));
            return;
        }

        view(binary, url);
    }

    /**
     * Writes the viewed bytes to a file, gzipped when the gzip box is checked.
     */
    public void save() {
        if (viewedBinary == null) {
            return;
        }

        File dir = lastSavedFile;
        // dir is really a file, because only its parent is used below; the last saved file or the
        // file of baseURL therefore opens the chooser in that file's folder.
        if (dir == null && baseURL != null) {
            dir = URLUtil.urlToFile(baseURL);
        }
        if (dir == null) {
            // The name data.bin is never used; this only makes the parent below the home
            // directory.
            dir = new File(SystemUtil.homeDir(), "data.bin");
        }

        String name = null;

        if (viewedURL != null) {
            name = URLUtil.getBaseName(viewedURL);
            // The .gz suffix is dropped and then added back only if the box is checked, so
            // logo.png.gz is offered as logo.png when unchecked and as logo.png.gz when checked.
            if (name != null && name.endsWith(".gz")) {
                name = name.substring(0, name.length()-3);
            }
        }

        if (name == null || name.length() == 0) {
            name = "data.bin";
        }
        if (gzipToggle.isSelected()) {
            name += ".gz";
        }

        File file = ChooseFile.chooseSaveFile(
            this, new File(dir.getParentFile(), name), null);
        if (file == null) {
            return;
        }

        lastSavedFile = file;

        try {
            InputStream in = new ByteArrayInputStream(viewedBinary);
            OutputStream out = new FileOutputStream(file);
            if (gzipToggle.isSelected()) {
                out = new GZIPOutputStream(out);
            }
            FileUtil.copyBytes(in, out);
        } catch (IOException ex) {
            Alert.showError(
                this, Msg.msg("EBV.cannotSaveFile",
                              file,
                              ThrowableUtil.reason(ex)));
        }
    }

    public void toggleImage() {
        canvas.repaint();
    }

    public void toggleHex() {
        canvas.repaint();
    }

    /**
     * With no data the result is null; otherwise the bytes are gzipped if asked for and encoded
     * with the chosen codec. If gzipping fails, the method returns without closing the dialog.
     */
    public void ok() {
        if (viewedBinary == null) {
            result = null;
        } else {
            byte[] binary = viewedBinary;
            if (gzipToggle.isSelected()) {
                binary = gzip(binary);
                if (binary == null) {
                    return;
                }
            }
            if (useBase16) {
                result = Base16.encode(binary);
            } else {
                result = Base64.encode(binary);
            }
        }

        // The shared view state is cleared so that data from this session is not kept once the
        // dialog is closed.
        clearInfo();
        setVisible(false);
        dispose();
    }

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

    public void setUseBase16(boolean useBase16) {
        this.useBase16 = useBase16;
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
     * Shows the dialog for the given encoded text and returns the new encoded value, or null if
     * the user cancelled or cleared the data.
     */
    public String viewEncodedBinary(final String encodedBinary) {
        // Defensive coding...
	clearInfo();

        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        loadButton.requestFocus();

        // Decoding and display are queued on the event thread rather than run before the dialog is
        // packed and shown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view(encodedBinary);
            }
        });

        result = null;
        setVisible(true);

        String value = result;
        result = null;
        return value;
    }

    /**
     * Null or empty text shows an empty viewer; text the codec rejects shows an error and then an
     * empty viewer.
     */
    private void view(String encodedBinary) {
        byte[] binary = null;
        if (encodedBinary != null && encodedBinary.length() > 0) {
            if (useBase16) {
                binary = Base16.decode(encodedBinary);
            } else {
                binary = Base64.decode(encodedBinary);
            }

            if (binary == null) {
                Alert.showError(this, Msg.msg("EBV.cannotDecodeBinary"));
            }
        }

        view(binary, null);
    }

    /**
     * Zero bytes are treated as no data. Gzip data is unpacked and the gzip box records that, so
     * ok and save can compress it again. A failed unpack leaves null and an unchecked box.
     */
    private void view(byte[] binary, URL url) {
        if (binary != null && binary.length == 0) {
            binary = null; // don't bother
        }

        if (binary != null && FileUtil.isGzipped(binary)) {
            binary = gunzip(binary);
            gzipToggle.setSelected(binary != null);
        } else {
            gzipToggle.setSelected(false);
        }

        boolean b = (binary != null);
        saveButton.setEnabled(b);
        gzipToggle.setEnabled(b);

        this.viewedBinary = binary;
        this.viewedURL = url;

        canvas.view(binary);
    }

    /**
     * Unpacks the whole buffer in memory; on error it shows an alert and returns null.
     */
    private byte[] gunzip(byte[] gzipped) {
        try {
            InputStream in = new GZIPInputStream(
                new ByteArrayInputStream(gzipped));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copyBytes(in, out);
            return out.toByteArray();
        } catch (IOException ex) {
            // Gzip header broken ?

            Alert.showError(
                this, Msg.msg("EBV.cannotGunzipData",
                              ThrowableUtil.reason(ex)));
            return null;
        }
    }

    /**
     * Compresses into a memory buffer for ok; null after an alert means failure.
     */
    private byte[] gzip(byte[] uncompressed) {
        try {
            InputStream in = new ByteArrayInputStream(uncompressed);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copyBytes(in, new GZIPOutputStream(out));
            return out.toByteArray();
        } catch (IOException ex) {
            Alert.showError(
                this, Msg.msg("EBV.cannotGzipData",
                              ThrowableUtil.reason(ex)));
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private static final char[] toDigit = "0123456789ABCDEF".toCharArray();

    /**
     * Draws the viewed bytes as an image or as a hex dump. It keeps the last image it built
     * together with the canvas size it was built for.
     */
    private final class Canvas extends JComponent {
        private int screenResolution;
        private Image currentImage;
        private int currentCanvasW, currentCanvasH;

        public Canvas() {
            // The screen resolution is passed to ImageToolkits when computing image sizes and
            // creating images.
            screenResolution = getToolkit().getScreenResolution();

            Font font = (Font) UIManager.get("TextField.font");
            // A monospaced font lets the hex dump place every character at multiples of the width
            // of x.
            setFont(new Font("Monospaced", Font.PLAIN, font.getSize()-2));
        }

        /**
         * Tries to recognise the bytes as an image and records its format and size in the outer
         * fields. It also resets the cached image and fills the info field. Any error while
         * detecting the format or size leaves the data shown as hex.
         */
        public void view(byte[] binary) {
            viewedImageFormat = null;
            viewedImageSize = null;
            currentImage = null;
            currentCanvasW = -1;
            currentCanvasH = -1;

            if (binary != null && binary.length > 0) {
                try {
                    final String[] formats = ImageToolkits.detectImageFormat(binary);
                    if (formats != null && formats.length > 0) {
                        viewedImageFormat = formats[0];
                        viewedImageSize = ImageToolkits.getImageSize(
                            binary, baseURL, screenResolution);
                    }
                } catch (Throwable th) {
                    // Obviously, image format, if detected, is not supported
                    // (plugin absent or corrupted image data).
                }
            }

            boolean bimage;
            String info;

            // A format detected without a size counts as not an image, which is why the else
            // branch clears the format again.
            if (viewedImageSize != null) {
                imageToggle.setSelected(true);
                bimage = true;

                StringBuilder b = new StringBuilder(viewedImageFormat);
                b.append(' ');
                b.append(viewedImageSize[0]);
                b.append('x');
                b.append(viewedImageSize[1]);
                b.append(' ');
                b.append(Msg.msg("EBV.byteCount", Integer.valueOf(binary.length)));
                info = b.toString();
            } else {
                viewedImageFormat = null;
                hexToggle.setSelected(true);
                bimage = false;
                info = (binary == null) ?
                    "" : Msg.msg("EBV.byteCount", Integer.valueOf(binary.length));
            }

            imageToggle.setEnabled(bimage);
            // Both radio buttons are enabled only for images; for other data the choice stays
            // fixed on hex.
            hexToggle.setEnabled(bimage);
            infoField.setText(info);

            repaint();
        }

        /**
         * Asks for room for 55 characters per line, the exact width of one hex line: 32 hex
         * digits, 3 group gaps, a 4-character gap and 16 ASCII characters. It also asks for 20
         * lines, which is 320 bytes.
         */
        public Dimension getPreferredSize() {
            Dimension size = new Dimension();

            FontMetrics fm = getFontMetrics(getFont());
            size.width = 55*fm.charWidth('x');
            size.height = 20*fm.getHeight();

            Insets insets = getInsets();
            size.width += insets.left + insets.right;
            size.height += insets.top + insets.bottom;

            return size;
        }

        public Dimension getMinimumSize() {
            // Returning the preferred size keeps layouts from shrinking the canvas below one full
            // hex line.
            return getPreferredSize();
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (viewedBinary == null) {
                return;
            }

            Insets insets = getInsets();

            int w = getWidth() - insets.left - insets.right;
            int h = getHeight() - insets.top - insets.bottom;

            int x0 = insets.left;
            int y0 = insets.top;

            if (imageToggle.isSelected()) {
                paintImage(g, x0, y0, w, h);
            } else {
                paintHex(g, x0, y0, w, h);
            }
        }

        /**
         * Rebuilds the image only when there is none yet or the canvas size has changed, asking
         * for at most w by h. If no image can be made, it switches to hex mode and repaints.
         */
        private void paintImage(Graphics g, int x0, int y0, int w, int h) {
            if (currentImage == null ||
                currentCanvasW != w || currentCanvasH != h) {

                // Image not created yet or canvas resized.

                Image image = null;
                try {
                    image = ImageToolkits.createImage(
                        viewedBinary, baseURL, w, SizeType.MAX, h, SizeType.MAX,
                        true, true, screenResolution);
                } catch (Throwable th) {
                    // Obviously, image format is not supported
                    // (plugin absent or corrupted image data).
                }

                if (image == null) {
                    currentImage = null;
                    currentCanvasW = -1;
                    currentCanvasH = -1;
                    hexToggle.setSelected(true);
                    toggleHex();
                    return;
                } else {
                    currentImage = image;
                    currentCanvasW = w;
                    currentCanvasH = h;
                }
            }

            // Centers the image; for example, a 300-pixel-wide image on a 400-pixel-wide canvas
            // starts 50 pixels in from x0.
            g.drawImage(currentImage,
                        x0 + (w - currentImage.getWidth(null))/2,
                        y0 + (h - currentImage.getHeight(null))/2,
                        null);
        }

        /**
         * Draws lines of 16 bytes from the start of the data until the next line's descent would
         * fall below the canvas. Bytes past the last full line that fits are not drawn, and the
         * loop stops early at the end of the data.
         */
        private void paintHex(Graphics g, int x0, int y0, int w, int h) {
            PaintUtil.configureTextRendering(g);
            g.setColor(getForeground());
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();

            int ascent = fm.getAscent();
            int descent = fm.getDescent();
            int lineH = fm.getHeight();
            int charW  = fm.charWidth('x');

            int y = y0 + ascent;
            int maxY = y0 + h;

            int offset = 0; // in viewedBinary
            int length = viewedBinary.length;

            // One buffer serves both for the two hex digits of a byte and for the up to 16 ASCII
            // characters of a line.
            char[] buffer = new char[16];

            while (y + descent <= maxY) {
                int x = x0;

                int last = offset + 16; // 0x10
                if (last > length) {
                    last = length;
                }
                paintHexLine(g, x, y, viewedBinary,
                             offset, last, buffer, charW);
                offset = last;

                if (offset >= length) {
                    break;
                }

                y += lineH;
            }
        }

        /**
         * first is always a multiple of 16, so the i % 4 test puts a one-character gap after every
         * four bytes. The loop always runs over 16 positions, which keeps the ASCII column aligned
         * on a short last line.
         */
        private void paintHexLine(Graphics g, int x, int y,
                                  byte[] binary, int first, int last,
                                  char[] buffer, int charW) {
            int i;

            // Hex part.
            for (i = first; i < first+16; ++i) {
                if (i > first && (i % 4) == 0) {
                    x += charW;
                }

                if (i < last) {
                    byte b = binary[i];
                    // The mask is needed because bytes are signed: 0xFF is -1, and -1 >>> 4 is
                    // 0x0FFFFFF, which masks down to 15, the digit F.
                    buffer[0] = toDigit[(b >>> 4) & 0x0F];
                    buffer[1] = toDigit[b & 0x0F]; 
                    g.drawChars(buffer, 0, 2, x, y);
                }

                x += 2*charW;
            }

            // Ascii part.
            x += 4*charW;
            int n = 0;
            for (i = first; i < last; ++i) {
                byte b = binary[i];
                // Only printable ASCII 0x20 to 0x7E is shown as is; signed bytes 0x80 to 0xFF are
                // negative and fall to the middle dot, like control bytes.
                if (b >= 0x20 && b <= 0x7E) {
                    buffer[n++] = (char) b;
                } else {
                    buffer[n++] = '\u00B7'; // '.'
                }
            }
            g.drawChars(buffer, 0, last-first, x, y);
        }
    }
}
