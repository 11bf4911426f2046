/*
 * StyleSheetInfo describes one style sheet declared by an xml-stylesheet processing instruction:
 * its resolved URL, type, title, media, charset and alternate flag. loadStyleSheetPI walks only
 * the document's top-level children in order and hands each xml-stylesheet PI to
 * parseStyleSheetPI, which fills a fresh StyleSheetInfo. Only infos for which parsing returns true
 * are kept. toString and toLabel format an info for display.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class StyleSheetInfo
{
    public URL url;
    public String type;
    public String title;
    public String media;
    public String charset;
    public boolean alternate;
    public String content;

    public StyleSheetInfo()
    {
    }

    /**
     * Builds an info whose type is fixed to "text/css"; media, charset and content stay null.
     */
    public StyleSheetInfo(URL url, boolean alternate, String title)
    {
        this.url = url;
        this.type = "text/css";
        this.alternate = alternate;
        this.title = title;
    }

    /**
     * Null string fields are left out of the text, but alternate is always written.
     */
    public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName());
		buf.append('[');
		if (url != null) {
			appendField(buf, "url", url);
		}
		if (type != null) {
			appendField(buf, "type", type);
		}
		if (title != null) {
			appendField(buf, "title", title);
		}
		if (media != null) {
			appendField(buf, "media", media);
		}
		if (charset != null) {
			appendField(buf, "charset", charset);
		}
        appendField(buf, "alternate", alternate ? Boolean.TRUE : Boolean.FALSE);
		if (content != null) {
			appendField(buf, "content", content);
		}
		buf.append(']');
		
		return buf.toString();
    }
    
	private static final void appendField(StringBuffer buf, String name, Object val) {
		if (buf.length() > 0) {
			buf.append(',');
		}
			
		buf.append(name);
		buf.append('=');
		buf.append('\'');
		buf.append(val);
		buf.append('\'');
	}
    
    /**
     * Prefers the title; with no title, it derives a label from the URL's base name with its
     * extension trimmed and unescaped. It returns null when both title and url are null.
     */
    public String toLabel()
    {
		String label = title;
		
		if (label == null && url != null) {
			label = URIUtil.unescape(URLPathUtil.trimExtension(
										 URLUtil.getRawBaseName(url)));
		}

		return label;
    }

    // ----------------------------------------------------------------------
    
    private static final StyleSheetInfo[] NO_INFO = new StyleSheetInfo[0];

    /**
     * Returns an empty array, never null, when no usable style sheet PI is found.
     */
    public static StyleSheetInfo[] loadStyleSheetPI(Document document)
    {
		ArrayList infos = new ArrayList();
		URL documentLocation = document.getLocation();

		for (Node node = document.getFirstChild(); node != null;
			 node = node.getNextSibling()) {
			switch (node.getNodeType()) {
			case 2:
				ProcessingInstruction pi = (ProcessingInstruction)node;
				String target = pi.getTarget();

				if ("xml-stylesheet".equals(target)) {
					StyleSheetInfo info = new StyleSheetInfo();

					if (parseStyleSheetPI(pi, documentLocation, info)) {
						infos.add(info);
					}
				}
				break;

			case 4:
				// Nodes following this one are not examined.
				return (StyleSheetInfo[])infos.toArray(NO_INFO);

			default:
				break;
			}
		}

        return (StyleSheetInfo[])infos.toArray(NO_INFO);
    }

    // Parses the pseudo-attributes of an <?xml-stylesheet?> PI into info.
    // Returns false if the PI is invalid or lacks href or type.
	private static boolean parseStyleSheetPI(ProcessingInstruction pi,
											 URL documentLocation,
											 StyleSheetInfo info)
	{
		// Every field is reset first, so nothing from an earlier parse into the same info
		// survives.
		info.url = null;
		info.content = null;
		info.type = null;
		info.title = null;
		info.media = null;
		info.charset = null;
		info.alternate = false;
		
		String[] pseudoAttrs = pi.getPseudoAttributes();
		
		// The pseudo-attribute array holds names and values alternately, so the loop steps by two
		// and reads the value at i+1.
		for (int i = 0; i < pseudoAttrs.length; i += 2) {
			String name = pseudoAttrs[i];
			String value = pseudoAttrs[i+1].trim();

			if ("href".equals(name)) {
				value = XMLUtil.unescapeXML(value);
				// A malformed href leaves url null, which makes the final check reject the PI.
				try {
					info.url = XMLCatalogs.resolveURI(value, documentLocation);
				} catch (MalformedURLException e) {
				}
			} else if ("type".equals(name)) {
				info.type = XMLUtil.unescapeXML(value);
			} else if ("title".equals(name)) {
				info.title = XMLUtil.unescapeXML(value);
			} else if ("media".equals(name)) {
				info.media = XMLUtil.unescapeXML(value);
			} else if ("charset".equals(name)) {
				info.charset = XMLUtil.unescapeXML(value);
			} else if ("alternate".equals(name)) {
				// The trimmed value is compared before any unescaping. Anything other than exactly
				// "yes" or "no" rejects the whole PI.
				if ("yes".equals(value)) {
					info.alternate = true;
				} else if ("no".equals(value)) {
					info.alternate = false;
				} else {
					// This is an illegal stylesheet PI. Ignore it.
					return false;
				}
			}
		}

		// Title, media and charset are optional; only a resolved href and a type are required.
		return info.url != null && info.type != null;
	}
}
