package com.obdelio.xslcustom;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JFrame;

final class Customization implements Constants
{
    public String label; // !null

    public String baseSystemId;

    public final Map<Name,Entry> parameters;
    public final Map<Name,AttributeSet> attributeSets;

    public final PrefixPreferences prefixPreferences;

    public final String xsltVersion;
    public final String[] excludedPrefixes;

    public final Node[] otherCustomNodes;

    public Customization(
        String label, String baseSystemId, 
        Map<Name,Entry> parameters,
        Map<Name,AttributeSet> attributeSets,
        PrefixPreferences prefixPreferences, 
        String xsltVersion, String[] excludedPrefixes,
        Node[] otherCustomNodes)
    {
        if (label == null) {
            label = "";
        }

        this.label = label;
        this.baseSystemId = baseSystemId;

        this.parameters = parameters;
        this.attributeSets = attributeSets;

        this.prefixPreferences = prefixPreferences;

        this.xsltVersion = xsltVersion;
        this.excludedPrefixes = excludedPrefixes;

        this.otherCustomNodes = otherCustomNodes;
    }

    public Name[] getParameterNames()
    {
        if (paramNames == null) {
            paramNames = new Name[parameters.size()];
            parameters.keySet().toArray(paramNames);

            if (paramNames.length > 1) {
                Arrays.sort(paramNames);
            }
        }
        
        return paramNames;
    }

    public Name[] getAttributeSetNames()
    {
        if (attrSetNames == null) {
            attrSetNames = new Name[attributeSets.size()];
            attributeSets.keySet().toArray(attrSetNames);

            if (attrSetNames.length > 1) {
                Arrays.sort(attrSetNames);
            }
        }

        return attrSetNames;
    }

    //------------------------------------------------------------------------
    // Loading - saving
    //------------------------------------------------------------------------

    public static Customization create(
        String systemId, URL baseUrl, JFrame window)
    {
        try {
            Loader loader = new Loader();
            return loader.load(systemId, baseUrl, false);
        } catch (Exception ex) {
            Alert.showError(
                window,
                Msg.msg("cannotCreateCustomization", systemId,
                        ThrowableUtil.reason(ex)));
            return null;
        } 
    }

    public static Customization open(File file, JFrame window)
    {
        String systemId = FileUtil.fileToURL(file).toExternalForm();

        try {
            Loader loader = new Loader();
            return loader.load(systemId, null, true);
        } catch (Exception ex) {
            Alert.showError(
                window,
                Msg.msg("cannotOpenCustomization", file,
                        ThrowableUtil.reason(ex)));
            return null;
        } 
    }

    public boolean save(File file, JFrame window)
    {
        try {
            doSave(file, false);
        } catch (IOException ex) {
            Alert.showError(
                window,
                Msg.msg("cannotSaveCustomization", file,
                        ThrowableUtil.reason(ex)));
            return false;
        }

        return true;
    }

    //------------------------------------------------------------------------

    private void doSave(File file, boolean full)
        throws IOException
    {
        Document doc = new Document();

        // For generating namespace prefixes
        doc.putProperty(
            com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY, 
            prefixPreferences);

        // Whitespace preservation.
        {
            String[] names = {
                "import",
                "include",
                "character-map",
                "decimal-format",
                "function",
                "import-schema",
                "key",
                "namespace-alias",
                "output",
                "param",
                "preserve-space",
                "strip-space",
                "template",
                "variable"
            };

            int numNames = names.length;
            XPath[] paths = new XPath[1 + numNames];

            paths[0] = XPath.fromString(
                "/xsl:stylesheet/xsl:attribute-set/xsl:attribute", 
                prefixPreferences);

            for (int i = 0; i < numNames; ++i) {
                paths[1+i] = XPath.fromString(
                    "/xsl:stylesheet/xsl:" + names[i], 
                    prefixPreferences);
            }

            doc.putProperty(
                com.obdelio.xml.doc.Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY,
                new ElementMatcher(paths));
        }

        doc.appendChild(new Comment(
            "CREATED BY ObdeLio XSL Customizer. PLEASE DO NOT EDIT BY HAND!"));

        // Label of this customization.
        doc.appendChild(new ProcessingInstruction(
            "stylesheet-label", label));

        // xsl:stylesheet
        Element stylesheet = new Element(STYLESHEET_ELEM);
        doc.appendChild(stylesheet);

        stylesheet.putAttribute(VERSION_ATTR, xsltVersion);

        if (excludedPrefixes.length > 0) {
            stylesheet.putAttribute(
                EXCLUDE_RESULT_PREFIXES_ATTR, StringUtil.join(' ', excludedPrefixes));
        }

        // xsl:import
        {
            Element imp = new Element(IMPORT_ELEM);
            stylesheet.appendChild(imp);

            imp.putAttribute(HREF_ATTR, baseSystemId);
        }

        // xsl:param
        {
            Name[] paramNames = getParameterNames();
            for (Name name : paramNames) {
                Entry entry = parameters.get(name);

                if (entry.customValue != null || full) {
                    stylesheet.appendChild(
                        entryToElement(entry, PARAM_ELEM, prefixPreferences));
                }
            }
        }

        // xsl:attribute-set
        {
            Name[] elemNames = getAttributeSetNames();
            for (Name name : elemNames) {
                AttributeSet set = attributeSets.get(name);
                if (set.isCustomized() || full) {
                    Element elem = new Element(ATTRIBUTE_SET_ELEM);
                    stylesheet.appendChild(elem);

                    elem.putAttribute(
                        NAME_ATTR, 
                        set.name.format(true, prefixPreferences));

                    if (full) {
                        Name[] uses = set.uses;
                        int numUses = uses.length;

                        if (numUses > 0) {
                            StringBuilder value = new StringBuilder();
                            for (int i = 0; i < numUses; ++i) {
                                if (i > 0) {
                                    value.append(' ');
                                }
                                value.append(uses[i].format(true, prefixPreferences));
                            }

                            elem.putAttribute(
                                USE_ATTRIBUTE_SETS_ATTR, 
                                value.toString());
                        }
                    }

                    Entry[] attributes = set.attributes;
                    if (attributes.length > 1) {
                        // Sort a clone of `attributes'.
                        attributes = attributes.clone();
                        Arrays.sort(attributes);
                    }

                    for (Entry entry : attributes) {
                        if (entry.customValue != null || full) {
                            elem.appendChild(
                                entryToElement(entry, ATTRIBUTE_ELEM, prefixPreferences));
                        }
                    }
                }
            }
        }

        // All xsl:* %TopLevelElement; that are not xsl:param or
        // xsl:attribute-set.
        for (Node other : otherCustomNodes) {
            stylesheet.appendChild(other.copy());
        }

        SaveOptions options = new SaveOptions();

        options.encoding = "UTF-8";
        options.indent = 2;

        SaveDocument.save(doc, file, options);
    }

    private static Element entryToElement(
        Entry entry, Name name, PrefixPreferences prefs)
    {
        Element elem = new Element(name);

        elem.putAttribute(
            NAME_ATTR, 
            entry.name.format(true, prefs));

        if (entry.customValue != null) {
            String xml = entry.customValue;
            boolean one = true;

            if (xml.startsWith("<?xml version=\"1.0\"?>")) {
                // An XML document (possibly with multiple roots).
                xml = xml.substring("<?xml version=\"1.0\"?>".length());

                // Be tolerant when this suppositely well-formed document
                // cannot be parsed...
                Node[] nodes = parseNodes(xml, prefs);
                if (nodes != null && nodes.length > 0) {
                    one = false;

                    for (Node node : nodes) {
                        elem.appendChild(node);
                    }
                }
            }
            
            if (one) {
                // An ordinary string.
                elem.appendChild(new Text(xml));
            }
        } else if (entry.stockValue != null) {
            // An ordinary string.
            elem.appendChild(new Text(entry.stockValue));
        } else if (entry.stockValueExpr != null) {
            // An XPath expression (XSLT 2 and above).
            elem.putAttribute(SELECT_ATTR, entry.stockValueExpr);
        } else if (entry.stockValueNodesWrapper != null) {
            // An XML element.
            for (Node child = entry.stockValueNodesWrapper.getFirstChild();
                 child != null;
                 child = child.getNextSibling()) {
                elem.appendChild(child.copy());
            }
        }

        return elem;
    }

    private static Node[] parseNodes(
        String xml, PrefixPreferences prefs)
    {
        StringBuilder buf = new StringBuilder();

        // Generate a well-formed document wrapped in a clipboard envelope.
        buf.append("<?xml version=\"1.0\"?>");
        buf.append('\n');

        buf.append('<');
        String envelopeName = 
            "clpbrd:" + ClipboardFormat.ENVELOPE_NAME.localPart;
        buf.append(envelopeName);

        buf.append(" xmlns:clpbrd=");
        XMLText.quoteXML(ClipboardFormat.CLIPBOARD_NAMESPACE.uri, buf);

        Namespace defaultNs = prefs.getDefaultNamespace();
        if (defaultNs != null) {
            buf.append(" xmlns=");
            XMLText.quoteXML(defaultNs.uri, buf);
        }

        for (PrefixEntry entry : prefs.getAll()) {
            buf.append(" xmlns:");
            buf.append(entry.prefix);
            buf.append('=');
            XMLText.quoteXML(entry.namespace.uri, buf);
        }

        buf.append('>');

        buf.append(xml);

        buf.append("</");
        buf.append(envelopeName);
        buf.append('>');

        return ClipboardFormat.parse(buf.toString());
    }

    //------------------------------------------------------------------------

    // Lazily computed, sorted.
    private Name[] paramNames;
    private Name[] attrSetNames;
}
