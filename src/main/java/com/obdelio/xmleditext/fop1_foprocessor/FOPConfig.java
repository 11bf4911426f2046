/*
 * Translates between FOP's XML configuration and the list of PDF fonts kept in preferences, acting
 * as the Config used by the FOP options sheet. parseConfig reads the PDF renderer's font elements
 * into FontSpec objects and stores them under the FOP.pdfFonts key. updateConfig goes the other
 * way, rebuilding that renderer's fonts element from the key while leaving the rest of the
 * document in place. createConfig supplies a document holding only a fop root element.
 */
package com.obdelio.xmleditext.fop1_foprocessor;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.XPathUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

final class FOPConfig extends Config
{
    public FOPConfig(URL configURL, boolean mayDeleteConfigDir)
    {
        super(configURL, mayDeleteConfigDir);
    }

    @Override
    protected void parseConfig(Document config, Preferences prefs)
        throws IOException
    {
        // Default value must be an empty array.
        FontSpec[] pdfFonts = FontSpec.EMPTY_LIST;

        XNode[] nodes = null;
        try {
            // XPath errors are swallowed and leave the empty default. A configuration without PDF
            // fonts then stores an empty string in preferences.
            nodes = XPathUtil.evalAsNodeSet(
                "/fop/renderers/renderer[@mime='application/pdf']/fonts/font",
                config);
        } catch (Exception ignored) {
        }

        if (nodes != null && nodes.length > 0) {
            Name QN_FONT_TRIPLET = Name.get("font-triplet");

            // Sized for every matched node and trimmed below after fonts are skipped.
            pdfFonts = new FontSpec[nodes.length];
            int count = 0;

            for (int i = 0; i < nodes.length; ++i) {
                Element font = (Element) nodes[i];

                // Parse embed-url attribute.
                File file = parseFile(font);
                // Fonts whose embed-url is missing, malformed or not a local file are dropped.
                if (file == null) {
                    continue;
                }

                // The child element count is an upper bound on the number of triplets.
                FontSpec.Info[] infos = new FontSpec.Info[font.getChildElementCount()];
                int nInfos = 0;

                // Parse font-triplet elements.
                Node child = font.getFirstChild();
                while (child != null) {
                    if (child.getType() == Node.Type.ELEMENT &&
                        ((Element) child).getName() == QN_FONT_TRIPLET) {
                        Element triplet = (Element) child;

                        FontSpec.Info info = parseInfo(triplet);
                        if (info != null) {
                            infos[nInfos++] = info;
                        }
                    }

                    child = child.getNextSibling();
                }

                // A font with no valid triplet is dropped, since FontSpec requires at least one
                // Info.
                if (nInfos == 0) {
                    continue;
                }

                if (nInfos != infos.length) {
                    infos = ArrayUtil.trimToSize(infos, nInfos);
                }

                pdfFonts[count++] = new FontSpec(file, infos);
            }

            if (count != pdfFonts.length) {
                pdfFonts = ArrayUtil.trimToSize(pdfFonts, count);
            }
        }

        if (pdfFonts.length > 1) {
            // Sorts by file, then by sub-font family for .ttc files, so the stored list has a
            // stable order.
            Arrays.sort(pdfFonts);
        }

        FontSpec.toPreferences(pdfFonts, prefs, getPDFFontsKey());
    }

    /**
     * embed-url is trimmed and resolved against the element's base URL. Returns null if it is
     * absent, blank or malformed, or if URLUtil.urlToFile yields no File.
     */
    private static File parseFile(Element font)
    {
        File file = null;

        String embedURL =
            font.getAttribute(Name.get("embed-url"));
        if (embedURL != null && (embedURL = embedURL.trim()).length() > 0) {
            URL url = null;
            try {
                url = new URL(font.getBaseURL(), embedURL);
            } catch (MalformedURLException ignored) {
            }

            if (url != null) {
                file = URLUtil.urlToFile(url);
            }
        }

        return file;
    }

    /**
     * name is required. weight accepts only "bold" or "normal" and style only "italic", "oblique"
     * or "normal", both defaulting to "normal". Any other value, such as weight "700", drops the
     * triplet.
     */
    private static FontSpec.Info parseInfo(Element triplet)
    {
        String family =
            triplet.getTokenAttribute(Name.get("name"), null);
        if (family == null) {
            return null;
        }

        String weight =
            triplet.getTokenAttribute(Name.get("weight"), "normal");

        FontSpec.Weight w = null;
        if ("bold".equals(weight)) {
            w = FontSpec.Weight.BOLD;
        } else if ("normal".equals(weight)) {
            w = FontSpec.Weight.NORMAL;
        }

        if (w == null) {
            return null;
        }

        String style =
            triplet.getTokenAttribute(Name.get("style"), "normal");

        FontSpec.Style s = null;
        if ("italic".equals(style)) {
            s = FontSpec.Style.ITALIC;
        } else if ("oblique".equals(style)) {
            s = FontSpec.Style.OBLIQUE;
        } else if ("normal".equals(style)) {
            s = FontSpec.Style.NORMAL;
        }

        if (s == null) {
            return null;
        }

        return new FontSpec.Info(family, w, s);
    }

    @Override
    protected String getPDFFontsKey()
    {
        return "FOP.pdfFonts";
    }

    @Override
    protected Document createConfig() throws IOException
    {
        Document config = new Document();

        Element fop = new Element(Name.get("fop"));
        config.appendChild(fop);

        return config;
    }

    @Override
    protected boolean updateConfig(Preferences prefs, Document config)
        throws IOException
    {
        // The renderers and PDF renderer elements are created when missing, so the fonts element
        // always has a parent to go under.
        FontSpec[] pdfFonts = FontSpec.fromPreferences(prefs, getPDFFontsKey());

        Element root = config.getRootElement();

        Element renderers = findElement(config, "/fop/renderers");
        if (renderers == null) {
            renderers = new Element(Name.get("renderers"));
            root.appendChild(renderers);
        }

        Element renderer = findElement(config,
            "/fop/renderers/renderer[@mime='application/pdf']");
        if (renderer == null) {
            renderer = new Element(Name.get("renderer"));
            renderer.putAttribute(Name.get("mime"), "application/pdf");
            renderers.appendChild(renderer);
        }

        Element fonts = findElement(config,
            "/fop/renderers/renderer[@mime='application/pdf']/fonts");

        // Returns true exactly when the preference list is empty. How that result is used is left
        // to Config.
        if (pdfFonts.length == 0) {
            if (fonts != null) {
                // With no fonts in preferences, the whole fonts element is removed rather than
                // left empty.
                fonts.getParent().removeChild(fonts);
            }
        } else {
            if (fonts == null) {
                Element handler = findElement(config,
                    "/fop/renderers/renderer[@mime='application/pdf']/xml-handler");

                fonts = new Element(Name.get("fonts"));
                // Places the new element before the PDF renderer's xml-handler child when one
                // exists.
                renderer.insertChild(handler, fonts);
            } else {
                // Every existing child is cleared, so hand-written entries are fully replaced by
                // the preference list.
                fonts.removeAllChildren();
            }

            for (int i = 0; i < pdfFonts.length; ++i) {
                fonts.appendChild(createFontElement(pdfFonts[i]));
            }
        }

        return pdfFonts.length == 0;
    }

    /**
     * Returns the first match, or null when nothing matches or the XPath evaluation fails.
     */
    private static final Element findElement(Document config, String xpath)
    {
        XNode[] nodes = null;
        try {
            nodes = XPathUtil.evalAsNodeSet(xpath, config);
        } catch (Exception e) {
        }

        if (nodes != null && nodes.length > 0) {
            return (Element) nodes[0];
        } else {
            return null;
        }
    }

    /**
     * Kerning is always turned on, and embed-url is written as an absolute file URL.
     */
    private static final Element createFontElement(FontSpec pdfFont)
    {
        Element font = new Element(Name.get("font"));

        // kerning, embed-url
        font.putAttribute(Name.get("kerning"), "yes");
        File file = pdfFont.file;
        font.putAttribute(Name.get("embed-url"),
                          FileUtil.fileToURL(file).toExternalForm());

        if (FontSpec.isTTC(file.getPath())) {
            // sub-font
            //
            // If font file is a ".ttc", the same file can be listed several
            // time under <fonts>, using a different sub-font each time.
            //
            // Retrieve family from triplet corresponding to sub-font.
            //
            // NOTE: By convention, it's the first triplet
            String family = pdfFont.infos[0].family;
            font.putAttribute(Name.get("sub-font"), family);
        }

        // font-triplet
        Name QN_FONT_TRIPLET = Name.get("font-triplet");

        Name QN_NAME = Name.get("name");
        Name QN_WEIGHT = Name.get("weight");
        Name QN_STYLE = Name.get("style");

        FontSpec.Info[] infos = pdfFont.infos; // Must have at least one.

        for (int j = 0; j < infos.length; ++j) {
            FontSpec.Info info = infos[j];

            Element triplet = new Element(QN_FONT_TRIPLET);
            triplet.putAttribute(QN_NAME, info.family);
            // Enum names are lowercased (BOLD becomes "bold"), which are the values parseInfo
            // accepts. This lets the font list survive a round trip through the file.
            triplet.putAttribute(QN_WEIGHT, info.weight.toString().toLowerCase());
            triplet.putAttribute(QN_STYLE, info.style.toString().toLowerCase());

            font.appendChild(triplet);
        }

        return font;
    }
}
