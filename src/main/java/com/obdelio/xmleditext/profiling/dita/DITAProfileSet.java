/*
 * Writes each profile of the set as a DITAVAL document at "<quoted id>.ditaval" under the base
 * URL. doCreateImplementations assigns the URLs, and createDocument builds a "val" root holding
 * "prop" elements. A flagged attribute gives one prop for each value, and a filtered attribute
 * gives an exclude/include group. A style attached to a flagged value in the attribute definition
 * is parsed and mapped to the color, backcolor and style attributes, with toHexColor producing the
 * color text.
 */
package com.obdelio.xmleditext.profiling.dita;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmleditapp.profiling.AttributeDefinition;
import com.obdelio.xmleditapp.profiling.AttributeDefinitions;
import com.obdelio.xmleditapp.profiling.AttributeUse;
import com.obdelio.xmleditapp.profiling.Profile;
import com.obdelio.xmleditapp.profiling.ProfileSet;

import java.net.MalformedURLException;
import java.net.URL;

public final class DITAProfileSet extends ProfileSet
{
    private static final Name VAL_ELEM = Name.get(Namespace.NONE, "val");
    private static final Name PROP_ELEM = Name.get(Namespace.NONE, "prop");

    private static final Name ACTION_ATTR = Name.get(Namespace.NONE, "action");
    private static final Name ATT_ATTR = Name.get(Namespace.NONE, "att");
    /**
     * The "val" attribute reuses the element's Name, since both are "val" in no namespace.
     */
    private static final Name VAL_ATTR = VAL_ELEM;
    private static final Name COLOR_ATTR = Name.get(Namespace.NONE, "color");
    private static final Name BACKCOLOR_ATTR =
        Name.get(Namespace.NONE, "backcolor");
    private static final Name STYLE_ATTR = Name.get(Namespace.NONE, "style");

    public DITAProfileSet(AttributeDefinitions attributes,
                          Profile[] profiles,
                          String language, String id, PrefixEntry[] prefixes)
    {
        super(attributes, profiles, language, id, prefixes);
    }

    /**
     * Same loop as the XSLT variant, except that createDocument never returns null here, so every
     * profile with a well-formed URL gets a document. A profile whose URL cannot be built gets a
     * null URL and is skipped. Returns null when no profile produced a document, otherwise an
     * array trimmed to the count.
     */
    protected Document[] doCreateImplementations(URL baseURL)
    {
        attributes.implementationURL = null;

        final int nb_profiles = profiles.length;
        Document[] implementations = new Document[nb_profiles];
        int n = 0;

        for (int i = 0; i < nb_profiles; ++i) {
            Profile profile = profiles[i];

            try {
                URL url = new URL(baseURL,
                                  URIComponent.quotePath(profile.id) + ".ditaval");
                profile.implementationURL = url;

                Document doc = DITAProfileSet.createDocument(
                    url, profile.attributes, attributes);
                if (doc != null) {
                    implementations[n++] = doc;
                }
            } catch (MalformedURLException ignored) {
                profile.implementationURL = null;
            }
        }

        Document[] array = null;
        if (n > 0) {
            if (n == nb_profiles) {
                array = implementations;
            } else {
                array =
                    ArrayUtil.trimToSize(implementations, n);
            }
        }

        return array;
    }

    /**
     * The document carries its URL and its own PrefixPreferences, and attribute names are
     * formatted against those preferences.
     */
    private static Document createDocument(URL docURL,
                                           AttributeUse[] profile,
                                           AttributeDefinitions attributes)
    {
        Document doc = new Document();
        doc.putProperty(Constants.SOURCE_URL_PROPERTY, docURL);

        PrefixPreferences prefixPrefs = new PrefixPreferences();
        doc.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefixPrefs);

        Element root = new Element(VAL_ELEM);
        doc.appendChild(root);

        StyleSpec style = null;
        StyleParser styleParser = null;

        for (AttributeUse attrUse : profile) {
            // Namespaced attributes get the preferred prefix "ns", so their att value is written
            // as a prefixed name; no-namespace and xml attributes need no prefix.
            Namespace ns = attrUse.name.namespace;
            if (ns != Namespace.NONE && ns != Namespace.XML) {
                prefixPrefs.add(ns, "ns");
            }

            String attrName = attrUse.name.format(true, prefixPrefs);

            // A flagged attribute gives one prop with action="flag" for each value.
            if (attrUse.useToFlag) {
                AttributeDefinition attrDef =
                    attributes.getAttributeDefinition(attrUse.name);

                for (String attrValue : attrUse.values) {
                    Element prop = new Element(PROP_ELEM);
                    root.appendChild(prop);

                    prop.putAttribute(ACTION_ATTR, "flag");
                    prop.putAttribute(ATT_ATTR, attrName);
                    prop.putAttribute(VAL_ATTR, attrValue);

                    // Parse any style that could apply to this
                    // name/value pair.

                    String styleString = null;

                    // The style is the entry of attrDef.styles at the index where attrDef.values
                    // holds this value; no definition or no match means no style.
                    if (attrDef != null) {
                        final int nb_values = attrDef.values.length;

                        for (int i = 0; i < nb_values; ++i) {
                            if (attrValue.equals(attrDef.values[i])) {
                                styleString = attrDef.styles[i];
                                break;
                            }
                        }
                    }

                    if (styleString != null) {
                        // One StyleSpec and one parser are created when first needed and reused
                        // for the rest of the document. The spec is cleared before each parse, so
                        // no property carries over from the previous value.
                        if (style == null) {
                            style = new StyleSpec();
                            styleParser = new StyleParser();
                        } else {
                            style.clear();
                        }

                        styleParser.parse(
                            styleString, docURL, doc, /* in-out */style);

                        // color:

                        String color = null;
                        if (style.color != null) {
                            color = toHexColor(style.color);
                        }
                        if (color != null) {
                            prop.putAttribute(COLOR_ATTR, color);
                        }

                        // background-color:

                        String backcolor = null;
                        if (style.backgroundColor != null) {
                            backcolor = toHexColor(style.backgroundColor);
                        }
                        if (backcolor != null) {
                            prop.putAttribute(BACKCOLOR_ATTR, backcolor);
                        }

                        // text-decoration or font-style:

                        String fontStyle = null;

                        // Only one style word is written, chosen in this order: the
                        // text-decoration value, then "bold" for bold weight, then "italics" for
                        // italic style. For example, text-decoration and bold together yield the
                        // text-decoration string only.
                        if (style.textDecoration != null) {
                            fontStyle = style.textDecoration.string;
                        } else if (style.fontWeight != null &&
                                   style.fontWeight.keyword == StyleValue.Keyword.BOLD) {
                            fontStyle = "bold";
                        } else if (style.fontStyle != null &&
                                   style.fontStyle.keyword == StyleValue.Keyword.ITALIC) {
                            fontStyle = "italics";
                        }

                        if (fontStyle != null) {
                            prop.putAttribute(STYLE_ATTR, fontStyle);
                        }
                    }
                }
            } else {
                // Other attributes are filtered: one prop with action="exclude" and only att, then
                // an include prop for each value. For example, platform with values linux and mac
                // gives exclude att="platform", then include val="linux" and include val="mac".
                Element prop = new Element(PROP_ELEM);
                root.appendChild(prop);

                prop.putAttribute(ACTION_ATTR, "exclude");
                prop.putAttribute(ATT_ATTR, attrName);

                for (String attrValue : attrUse.values) {
                    prop = new Element(PROP_ELEM);
                    root.appendChild(prop);

                    prop.putAttribute(ACTION_ATTR, "include");
                    prop.putAttribute(ATT_ATTR, attrName);
                    prop.putAttribute(VAL_ATTR, attrValue);
                }
            }
        }

        return doc;
    }

    /**
     * Returns null when the style value holds no color object, so the caller writes no attribute;
     * otherwise it returns the hex text from AWTUtil.
     */
    private static String toHexColor(StyleValue value)
    {
         String color = null;
         if (value.color != null) {
            color = AWTUtil.toHexString(value.color);
         }
         return color;
    }
}
