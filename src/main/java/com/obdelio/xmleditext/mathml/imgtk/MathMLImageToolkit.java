package com.obdelio.xmleditext.mathml.imgtk;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.SpaceTrimmer;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageRendererAdapter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

/**
 * An image toolkit which draws MathML: a <code>math</code> element (for
 * example one found in a DocBook <code>imagedata</code>) or a MathML file
 * (<tt>.mml</tt>). The formula is laid out by a styled document view, off
 * screen, with the MathML style sheet of the add-on,
 * <tt>mathml-config:css/mathml.css</tt> (resolved through the XML
 * catalogs), then painted into the image.
 */
public class MathMLImageToolkit implements ImageToolkit
{
    /**
     * Resolved through the XML catalogs on first use by getStyledViewFactory.
     */
    public static final String STYLE_SHEET_LOCATION = "mathml-config:css/mathml.css";

    private StyledDocumentPane documentPane;
    /**
     * Once set, the style sheet is never loaded again; every later drawing reports this message.
     */
    private String loadError;

    public MathMLImageToolkit()
    {
    }

    public String getName()
    {
        return "MathML";
    }

    public String getDescription()
    {
        return "Draws MathML formulas (presentation markup).\n" +
            "Can read: MathML elements, MML.\n" +
            "Can write: nothing.";
    }

    public ImageRenderer getImageRenderer(URL url)
    {
        String extension = URLUtil.getExtension(url);
        // Only URLs ending in .mml (any case) are handled; for others no renderer is returned.
        if (extension == null || !extension.equalsIgnoreCase("mml")) {
            return null;
        }

        return new ImageRendererAdapter() {
            public Image createImage(URL url,
                                     double width, SizeType widthType,
                                     double height, SizeType heightType,
                                     boolean keepAspectRatio, boolean smooth,
                                     double resolution)
                throws Exception
            {
                Document document = new DocumentLoader().load(url);
                return ImageToolkitUtil.scaleImage(render(document),
                    width, widthType, height, heightType, keepAspectRatio, smooth);
            }
        };
    }

    /**
     * Raw bytes are not handled.
     */
    public ImageRenderer getImageRenderer(byte[] bytes)
    {
        return null;
    }

    public ImageRenderer getImageRenderer(Element element)
    {
        // Only a math element in the MathML namespace is drawn.
        if (element.getNamespace() != Namespace.MATHML || 
            !"math".equals(element.getLocalName())) {
            return null;
        }

        return new ImageRendererAdapter() {
            public Image createImage(Element element,
                                     double width, SizeType widthType,
                                     double height, SizeType heightType,
                                     boolean keepAspectRatio, boolean smooth,
                                     double resolution)
                throws Exception
            {
                Document document = new Document();
                document.appendChild(element.copy());
                return ImageToolkitUtil.scaleImage(render(document),
                    width, widthType, height, heightType, keepAspectRatio, smooth);
            }
        };
    }

    public ImageConverter getImageConverter(File infile, File outfile)
    {
        return null;
    }

    /**
     * Draws a document loaded from a file or made of the copy of an element.
     * Its whitespace is trimmed the way the editor trims that of the
     * documents it opens, so that the whitespace between elements is not
     * drawn.
     */
    private Image render(Document document)
        throws Exception
    {
        // Trimming comes before layout, so whitespace text between elements is not laid out and
        // drawn.
        new SpaceTrimmer().processSpace(document);

        // Console messages are collected to become the message of the exception thrown on failure.
        final StringBuilder errors = new StringBuilder();
        Image image = doCreateImage(document, new Console() {
                public void showMessage(String message, MessageType type) {
                    errors.append(message);
                }
            }, false);
        if (image == null) {
            throw new Exception(errors.toString());
        }
        return image;
    }

    // -----------------------------------------------------------------------

    /**
     * Returns the styled view factory which lays out the formulas, or null
     * when the MathML style sheet cannot be loaded. Its default style (font,
     * colors) is that of the images.
     */
    public synchronized StyledViewFactory getStyledViewFactory()
    {
        // Loading is tried once. After a failure, loadError is set and later calls go straight to
        // returning null.
        if (documentPane == null && loadError == null) {
            try {
                URL url = XMLCatalogs.resolveURI(STYLE_SHEET_LOCATION, null);
                StyleSheet styleSheet = new StyleSheetLoader().load(url, null);

                // An off-screen pane, so no display is needed.
                documentPane = new OffscreenPane();
                StyledViewFactory factory = 
                    documentPane.getStyledDocumentView().getStyledViewFactory();

                Style style = new Style();
                style.fontSpec = FontSpec.get("serif", Font.PLAIN, 12);
                style.color = Color.black;
                style.backgroundColor = Color.white;
                factory.setDefaultStyle(factory.shareStyle(style));
                factory.setStyleSheet(styleSheet);
            } catch (Exception e) {
                // A failure after the pane was created leaves no partly configured pane behind.
                documentPane = null;
                loadError = "cannot load \"" + STYLE_SHEET_LOCATION + "\": " + 
                    ThrowableUtil.reason(e);
            }
        }

        return (documentPane == null) ? 
            null : documentPane.getStyledDocumentView().getStyledViewFactory();
    }

    /**
     * Same as <code>doCreateImage(document, console, true)</code>.
     */
    public Image doCreateImage(Document document, Console console)
    {
        return doCreateImage(document, console, true);
    }

    /**
     * Draws the MathML document <code>document</code> into an image the
     * size of its formula.
     *
     * @param console receives the reason why no image could be drawn; may
     * be null
     * @param opaque whether the image is first filled with the background
     * color of the default style; if not, what the formula leaves
     * unpainted is transparent
     * @return the image, or null when it cannot be drawn
     */
    public synchronized Image doCreateImage(Document document, Console console,
                                            boolean opaque)
    {
        StyledViewFactory factory = getStyledViewFactory();
        if (factory == null) {
            report(console, loadError);
            return null;
        }

        StyledDocumentView view = documentPane.getStyledDocumentView();
        try {
            view.setDocument(document);
            view.layout(-1, -1, true);

            // The image takes the size the view got from layout. A zero width or height makes the
            // BufferedImage constructor throw IllegalArgumentException, which is reported below as
            // a drawing error.
            int width = view.width;
            int height = view.height;
            BufferedImage image = 
                new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                Color background = factory.getDefaultStyle().backgroundColor;
                if (opaque && background != null) {
                    g.setColor(background);
                    g.fillRect(0, 0, width, height);
                }
                // Painting is clipped to the image bounds.
                g.setClip(0, 0, width, height);
                view.paint(g);
            } finally {
                // The graphics are released even when painting throws.
                g.dispose();
            }
            return image;
        } catch (Exception e) {
            report(console, "cannot draw MathML: " + ThrowableUtil.reason(e));
            return null;
        } finally {
            // The document is detached in every case, so the shared view does not keep it until
            // the next drawing.
            view.setDocument(null);
        }
    }

    /**
     * The document pane of the toolkit, never shown: its view receives no
     * events, so it needs neither the event dispatcher of a document view
     * (which sets up mouse cursors, and cannot be made without a display)
     * nor key and mouse bindings (whose commands the editor registers).
     */
    private static final class OffscreenPane extends StyledDocumentPane
    {
        protected RootGadget createRootGadget()
        {
            return new StyledDocumentView(this) {
                protected EventDispatcher createEventDispatcher() {
                    // A plain dispatcher; see the class comment for why the view's own one is not
                    // used.
                    return new EventDispatcher(this);
                }

                // Left empty so that no key or mouse bindings are installed.
                protected void addBindings(BindingSpec[] specs, boolean replace) {
                }
            };
        }
    }

    private static void report(Console console, String message)
    {
        // With no console, the message is dropped.
        if (console != null) {
            console.showMessage(message, Console.MessageType.ERROR);
        }
    }
}
