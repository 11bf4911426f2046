package com.obdelio.xmleditext.mathml.pane;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the palettes of the MathML pane from an XML file:
 * <pre>&lt;palettes&gt;
 *   &lt;palette icon="..." label="..."&gt;
 *     &lt;section title="..." uniform="true|false"&gt;
 *       &lt;tool toolTip="..."&gt;<i>MathML template</i>&lt;/tool&gt;
 *       ...</pre>
 * The palette elements are in no namespace. Each element is handed to the
 * delegate on top of a stack: a {@link Palette} reads its palette, a
 * {@link Section} its section and tools.
 */
/*package*/ final class PalettesLoader extends DefaultHandler
{
    /**
     * Receives the SAX events of the elements it reads, and pops itself off
     * the stack at its end.
     */
    public interface Delegate
    {
        void startElement(String uri, String localName, String name,
                          Attributes atts, PalettesLoader loader)
            throws SAXException;

        void characters(char[] ch, int start, int length, PalettesLoader loader)
            throws SAXException;

        void endElement(String uri, String localName, String name,
                        PalettesLoader loader)
            throws SAXException;
    }

    private URL location;
    private Locator locator;
    private ArrayList<Palette> palettes;
    private ArrayList<Delegate> delegates;
    /**
     * The number of open elements, counted before each event is dispatched: the root is at depth 1
     * in startElement and at depth 0 in endElement.
     */
    private int depth;

    /**
     * Returns the palettes of the file at <code>url</code>.
     *
     * @exception SAXParseException when the file is not well-formed or not
     * a palettes file
     */
    public Palette[] load(URL url)
        throws Exception
    {
        // All state is reset on each call, so one loader can load several files one after another.
        location = url;
        palettes = new ArrayList<Palette>();
        delegates = new ArrayList<Delegate>();
        depth = 0;

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness, uri and localName may arrive empty, and every element test
        // here would fail.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(url.toExternalForm()), this);

        return palettes.toArray(new Palette[palettes.size()]);
    }

    /**
     * The location of the file being loaded, against which relative URIs
     * are resolved.
     */
    public URL getLocation()
    {
        return location;
    }

    public void pushDelegate(Delegate delegate)
    {
        delegates.add(delegate);
    }

    public void popDelegate()
    {
        // Must be balanced with pushDelegate; popping an empty stack throws.
        delegates.remove(delegates.size() - 1);
    }

    private Delegate getDelegate()
    {
        // Null at the root level, where the loader itself handles palettes and palette.
        return delegates.isEmpty() ? null : delegates.get(delegates.size() - 1);
    }

    // -----------------------------------------------------------------------

    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    public void startElement(String uri, String localName, String name,
                             Attributes atts)
        throws SAXException
    {
        // Incremented before dispatch so depth is the level of this element.
        ++depth;
        try {
            Delegate delegate = getDelegate();
            if (delegate != null) {
                delegate.startElement(uri, localName, name, atts, this);
            } else if (depth == 1 && "".equals(uri) && "palettes".equals(localName)) {
                // The root.
            } else if (depth == 2 && "".equals(uri) && "palette".equals(localName)) {
                Palette palette = new Palette();
                palettes.add(palette);
                pushDelegate(palette);
                palette.startElement(uri, localName, name, atts, this);
            } else {
                // Elements at the wrong depth or with a namespace are reported here, including a
                // root other than palettes.
                throw new SAXException(Msg.msg("PL.unexpectedElement", name));
            }
        } catch (SAXException e) {
            // Every error from a delegate passes through here, so all of them get a position.
            throw located(e);
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            // Text outside any palette is ignored.
            delegate.characters(ch, start, length, this);
        }
    }

    public void endElement(String uri, String localName, String name)
        throws SAXException
    {
        // Decremented first, so the end of the root is seen at depth 0.
        --depth;
        try {
            Delegate delegate = getDelegate();
            if (delegate != null) {
                delegate.endElement(uri, localName, name, this);
            } else if (depth == 0 && palettes.isEmpty()) {
                throw new SAXException(Msg.msg("PL.noPalettes"));
            }
        } catch (SAXException e) {
            throw located(e);
        }
    }

    /**
     * Gives an error the line and column where it occurs.
     */
    private SAXException located(SAXException e)
    {
        // An exception that already carries a position is kept, so it is never wrapped twice;
        // without a locator there is no position to add.
        if (e instanceof SAXParseException || locator == null) {
            return e;
        }
        return new SAXParseException(e.getMessage(), locator);
    }
}
