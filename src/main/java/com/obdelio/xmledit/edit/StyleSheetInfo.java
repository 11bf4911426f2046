/*
 * Holds the attributes of one style sheet reference and reads them from xml-stylesheet processing
 * instructions. loadStyleSheetPI scans the document's top-level children up to the first element
 * and hands each xml-stylesheet PI to parseStyleSheetPI. That method fills a fresh StyleSheetInfo
 * and reports whether it is usable, and only usable ones are returned. getLabel and toString
 * derive display text from the filled fields.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.resolve.XMLCatalogs;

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
    * Constructor for a CSS style sheet; media, charset and content stay null.
    */
   public StyleSheetInfo(URL url, boolean alternate, String title)
   {
      this.url = url;
      this.type = "text/css";
      this.alternate = alternate;
      this.title = title;
   }

   @Override
      public String toString()
   {
      StringBuilder buf = new StringBuilder();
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

      // alternate is always written, unlike the other fields, which are left out when null.
      appendField(buf, "alternate", (alternate? Boolean.TRUE : Boolean.FALSE));

      if (content != null) {
	 appendField(buf, "content", content);
      }

      buf.append(']');
      return buf.toString();
   }

   private static final void appendField(StringBuilder buf,
					 String name, Object value)
   {
      if (buf.length() > 0) {
	 buf.append(',');
      }

      buf.append(name);
      buf.append("='");
      buf.append(value);
      buf.append('\'');
   }

   /**
    * Returns a label for the style sheet determined from title or
    * basename of url.
    */
   public String getLabel()
   {
      // A title wins even when a URL is present; with neither, null is returned.
      String label = title;

      if (label == null && url != null) {
	 label = URLUtil.getBaseName(url);

	 if (label != null) {
	    // Remove the extension.
	    label = URIComponent.setExtension(label, null);
	 }
      }

      return label;
   }

   public static StyleSheetInfo[] loadStyleSheetPI(Document document)
   {
      ArrayList<StyleSheetInfo> list = new ArrayList<StyleSheetInfo>();
      URL sourceURL = document.getSourceURL();

      // Only the prolog is scanned: the first element ends the loop, so stylesheet PIs placed
      // after the root element are not read.
      for (Node node = document.getFirstChild(); node != null; 
	   node = node.getNextSibling()) {
	 switch (node.getType()) {
	 case PROCESSING_INSTRUCTION:
	    ProcessingInstruction pi = (ProcessingInstruction) node;
	    if ("xml-stylesheet".equals(pi.getTarget())) {
	       StyleSheetInfo info = new StyleSheetInfo();
	       // A PI that fails to parse is skipped without being reported.
	       if (parseStyleSheetPI(pi, sourceURL, info)) {
		  list.add(info);
	       }
	    }
	    break;

	 case ELEMENT:
	    // Only XML declaration, white spaces, comments and
	    // processing instructions can occur in a document's
	    // prolog.
	    return list.toArray(new StyleSheetInfo[ list.size() ]);

	 default:
	    break;
	 }
      }

      // Reached when the document has no element child; the array may be empty but is never null.
      return list.toArray(new StyleSheetInfo[ list.size() ]);
   }

   // <?xml-stylesheet href="..." type="..."?>
   private static boolean parseStyleSheetPI(ProcessingInstruction pi, 
					    URL sourceURL, 
					    StyleSheetInfo info)
   {
      // Resets every field first so that values from an earlier use of info never carry over into
      // this result.
      info.url = null;
      info.content = null;
      info.type = null;
      info.title = null;
      info.media = null;
      info.charset = null;
      info.alternate = false;

      // Pseudo-attributes come as a flat array of name and value pairs, read two at a time; a
      // later duplicate name overrides an earlier one, and unknown names are ignored.
      String[] namesAndValues = pi.getPseudoAttributes();
      for (int i = 0; i < namesAndValues.length; i += 2) {
	 String name = namesAndValues[ i+0 ];
	 String value = namesAndValues[ i+1 ];

	 // Values are trimmed before use; every field except alternate is also XML-unescaped.
	 value = value.trim();

	 if ("href".equals(name)) {
	    String href = XMLText.unescapeXML(value);
	    try {
	       // href is resolved against the document's source URL through the XML catalogs; a
	       // malformed result leaves url null, which makes the PI unusable below.
	       info.url = XMLCatalogs.resolveURI(href, sourceURL);
	    } catch (MalformedURLException e) {
	    }
	 } else if ("type".equals(name)) {
	    info.type = XMLText.unescapeXML(value);
	 } else if ("title".equals(name)) {
	    info.title = XMLText.unescapeXML(value);
	 } else if ("media".equals(name)) {
	    info.media = XMLText.unescapeXML(value);
	 } else if ("charset".equals(name)) {
	    info.charset = XMLText.unescapeXML(value);
	 } else if ("alternate".equals(name)) {
	    // alternate accepts only yes or no; any other value rejects the whole PI at once.
	    if ("yes".equals(value)) {
	       info.alternate = true;
	    } else if ("no".equals(value)) {
	       info.alternate = false;
	    } else {
	       return false;
	    }
	 }
      }

      // A usable entry needs both a resolved url and a type; title, media and charset are
      // optional.
      return (info.url != null && info.type != null);
   }
}
