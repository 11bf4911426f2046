/*
 * Final clean-up of an XHTML document before it is saved. edit drops the style and group namespace
 * prefixes and the "styles" head comment. It then strips style, group and "urn:x-prefix:"
 * attributes and elements, gives img elements an alt, and trims non-breaking spaces. Unless flow
 * content is allowed, it wraps loose inline content of flow elements in p wrappers. Last it merges
 * adjacent matching blockquotes and inline elements, so the new wrappers also get their inline
 * runs merged.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.toxml.process.HTMLElements;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

public class BeforeSave extends EditStep {
   @Override
   public void edit(Document document, ExprContext context, Console console) {
      // The flag is read from the context on each call, with false passed as the default, so
      // wrapping is done unless the parameter enables flow.
      allowFlow = getBooleanParam(context, "before-save.allow-flow", false);

      // ---

      // Cleanup namespaces.
      PrefixPreferences nsMap = (PrefixPreferences) document.getProperty(
         com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
      if (nsMap != null) {
         nsMap.remove(Constants.STYLE_NAMESPACE);
         nsMap.remove(Constants.GROUP_NAMESPACE);
      }

      // ---

      Element htmlElem = document.getRootElement();
      // Removes at most one node: the first comment directly under head (the root's first child
      // element) whose text starts with "styles".
      removeStylesComment(htmlElem);

      // ---

      ArrayList removables = new ArrayList();
      // One removables list serves the whole recursive walk; cleanUp clears it on entry.
      cleanUp(htmlElem, normalizeNonBreakingSpaces, removables);

      // The body is taken as the root's second child element; when it is null, the wrapping and
      // merging steps are skipped.
      Element bodyElem = htmlElem.getChildElement(1);

      // ---

      // Unless flow content is allowed, wrap the inline content of flow
      // elements in <p class="role-inline-wrapper">.

      if (!allowFlow && bodyElem != null) {
         noFlowContent(bodyElem);
      }

      // ---

      if (bodyElem != null) {
         mergeBlocks(bodyElem);
      }
   }

   private static void removeStylesComment(Element htmlElem) {
      Element headElem = htmlElem.getFirstChildElement();
      if (headElem == null) {
         return;
      }

      for (Node node = headElem.getFirstChild(), next; node != null;
           node = next) {
         next = node.getNextSibling();

         if (node.getType() == Node.Type.COMMENT) {
            Comment comment = (Comment) node;
            if (comment.getText().startsWith("styles")) {
               headElem.removeChild(comment);
               break;
            }
         }
      }
   }

   private static void cleanUp(Element elem,
                               boolean normalizeNonBreakingSpaces,
                               List removables) {
      // Remove style and group attributes. Remove elements and attributes
      // from "urn:x-prefix:" namespaces.

      removables.clear();
      // Names are collected first and removed in a second loop, so attributes are not removed
      // while their iterator is open. Style and group namespaces are compared by identity.
      for (Iterator i = elem.getAttributes(false); i.hasNext(); ) {
         Attribute attr = (Attribute) i.next();

         Namespace ns = attr.name.namespace;
         if (ns == Constants.STYLE_NAMESPACE ||
             ns == Constants.GROUP_NAMESPACE ||
             ns.uri.startsWith("urn:x-prefix:")) {
            removables.add(attr.name);
         }
      }
      for (Iterator i = removables.iterator(); i.hasNext(); ) {
         elem.removeAttribute((Name) i.next());
      }

      // If normalizeNonBreakingSpaces, replace each run of non-breaking
      // spaces at the start or end of a text node with a single space.

      for (Node node = elem.getFirstChild(), next; node != null;
           node = next) {
         // next is read first because the body may remove node from elem.
         next = node.getNextSibling();

         switch (node.getType()) {
         case TEXT:
            if (normalizeNonBreakingSpaces) {
               char[] textChars = ((Text) node).getTextChars();
               // Each leading and trailing run of non-breaking spaces becomes one plain space. For
               // two non-breaking spaces, "ab", then one more, from is 2 and to is 3, giving " ab
               // ". Text made only of non-breaking spaces becomes a single space. Empty text gives
               // from 0 and to -1, equal to last, so it is left as is.
               int last = textChars.length - 1;

               int from;
               for (from = 0; from <= last; ++from) {
                  if (textChars[from] != '\u00a0') {
                     break;
                  }
               }

               int to;
               for (to = last; to > from; --to) {
                  if (textChars[to] != '\u00a0') {
                     break;
                  }
               }

               if (from != 0 || to != last) {
                  StringBuilder buf = new StringBuilder();
                  buf.append(textChars, from, to-from+1);

                  if (to != last) {
                     buf.append(' ');
                  }

                  if (from != 0) {
                     buf.insert(0, ' ');
                  }

                  ((Text) node).setText(buf.toString());
               }
            }
            break;

         case ELEMENT:
            {
               Element elem1 = (Element) node;
               Name name = elem1.getName();

               // Such elements are dropped with their whole subtree, which is not cleaned.
               if (name.namespace.uri.startsWith("urn:x-prefix:")) {
                  elem.removeChild(elem1);
                  break;
               }

               if (name == IMG_ELEM && !elem1.hasAttribute(ALT_ATTR)) {
                  elem1.putAttribute(ALT_ATTR, "???");
               }

               // Reusing removables here works because this element's attribute loop has already
               // finished.
               cleanUp(elem1, normalizeNonBreakingSpaces, removables);
            }
            break;

         default:
            break;
         }
      }
   }

   /**
    * Wraps inline runs in each flow element, then descends into children except p elements. The
    * wrappers just added are p elements, so the walk does not enter them.
    */
   private static void noFlowContent(Element elem) {
      Name name = elem.getName();

      if (HTMLElements.isFlow(name)) {
         wrapInlines(elem);
      }

      for (Node node = elem.getFirstChild(); node != null;
           node = node.getNextSibling()) {
         if (node.getType() == Node.Type.ELEMENT) {
            Element elem1 = (Element) node;
            if (elem1.getName() != P_ELEM) {
               noFlowContent(elem1);
            }
         }
      }
   }

   /**
    * Groups each maximal run of text and inline elements into one wrapper. A non-inline element
    * ends the run, while comments and other nodes neither end it nor move. For "a<b>x</b><div/>c"
    * the result is <p>a<b>x</b></p><div/><p>c</p>.
    */
   private static void wrapInlines(Element elem) {
      Element wElem = null; // inline wrapper

      for (Node node = elem.getFirstChild(), next; node != null;
           node = next) {
         next = node.getNextSibling();

         switch (node.getType()) {
         case TEXT:
            if (wElem == null) {
               wElem = insertWrapper(elem, node);
            }

            // Move node into wrapper.
            elem.removeChild(node);
            wElem.appendChild(node);
            break;

         case ELEMENT:
            if (HTMLElements.isInline(((Element) node).getName())) {
               if (wElem == null) {
                  wElem = insertWrapper(elem, node);
               }

               // Move node into wrapper.
               elem.removeChild(node);
               wElem.appendChild(node);
            } else {
               wElem = null;
            }
            break;

         default:
            break;
         }
      }
   }

   /**
    * The wrapper is inserted into elem at node, the first node of the run, and the caller then
    * moves node into it.
    */
   private static Element insertWrapper(Element elem, Node node) {
      // <p class="role-inline-wrapper"/>
      Element wElem = new Element(P_ELEM);
      wElem.putAttribute(CLASS_ATTR, "role-inline-wrapper");
      elem.insertChild(node, wElem);

      return wElem;
   }

   // ---

   private static void mergeBlocks(Element elem) {
      // Coalesce contiguous <blockquote> elements having the same attributes.

      Element prev = null;

      // prev is the first blockquote of the current run; any other node, whitespace text included,
      // ends the run. After a merge prev stays put, so three matching blockquotes in a row all
      // fold into the first.
      Node nextNode;
      for (Node node = elem.getFirstChild(); node != null; node = nextNode) {
         nextNode = node.getNextSibling();

         if (node.getType() == Node.Type.ELEMENT) {
            Element elem1 = (Element) node;
            Name name = elem1.getName();
            if (name == BLOCKQUOTE_ELEM) {
               if (prev != null) {
                  boolean merged = merge(elem1, prev);
                  if (merged) {
                     elem.removeChild(elem1);
                  } else {
                     prev = elem1;
                  }
               } else {
                  prev = elem1;
               }
            } else {
               prev = null;
            }
         } else {
            prev = null;
         }
      }

      // ---

      // Then recursively coalesce contiguous elements having the same name.

      for (Node node = elem.getFirstChild(); node != null;
           node = node.getNextSibling()) {
         if (node.getType() != Node.Type.ELEMENT) {
            continue;
         }

         Element elem1 = (Element) node;
         Name name = elem1.getName();

         // Paragraph-like blocks switch to inline merging for their whole subtree; other elements
         // are searched for more blockquote runs.
         if (name == P_ELEM ||
             name == LI_ELEM ||
             name == H1_ELEM ||
             name == H2_ELEM || name == H3_ELEM || name == H4_ELEM ||
             name == H5_ELEM || name == H6_ELEM) {
            mergeInlines(elem1);
         } else {
            mergeBlocks(elem1);
         }
      }
   }

   /**
    * Uses the blockquote run logic for mergeable inline names, and both elements must share a
    * name, so <b>x</b><b>y</b> becomes <b>xy</b>. Children are processed afterward, including
    * content just merged.
    */
   private static void mergeInlines(Element elem) {
      Element prev = null;

      Node nextNode;
      for (Node node = elem.getFirstChild(); node != null; node = nextNode) {
         nextNode = node.getNextSibling();

         if (node.getType() == Node.Type.ELEMENT) {
            Element elem1 = (Element) node;
            Name name = elem1.getName();

            if (isMergeableInline(name)) {
               if (prev != null && prev.getName() == name) {
                  boolean merged = merge(elem1, prev);
                  if (merged) {
                     elem.removeChild(elem1);
                  } else {
                     prev = elem1;
                  }
               } else {
                  prev = elem1;
               }
            } else {
               prev = null;
            }
         } else {
            prev = null;
         }
      }

      // ---

      for (Node node = elem.getFirstChild(); node != null;
           node = node.getNextSibling()) {
         if (node.getType() == Node.Type.ELEMENT) {
            mergeInlines((Element) node);
         }
      }
   }

   /**
    * Moves all of elem's children to the end of prev and returns true when both have identical
    * attributes; the caller then removes the emptied elem. A text child joins prev's last child
    * when that is text, so merged text stays in one node.
    */
   private static boolean merge(Element elem, Element prev) {
      assert (elem.getName() == prev.getName());

      // Remove two identically-named contiguous elements having the same
      // attributes and merge the content.

      int prevAttrCount = prev.getAttributeCount();
      if (elem.getAttributeCount() != prevAttrCount) {
         return false;
      }

      // Equal counts plus every elem value matching prev's value for the same name means the
      // attribute sets are identical.
      if (prevAttrCount > 0) {
         boolean sameAttrs = true;

         for (Iterator i = elem.getAttributes(false); i.hasNext(); ) {
            Attribute attr = (Attribute) i.next();

            String prevValue = prev.getAttribute(attr.name);
            if (!attr.value.equals(prevValue)) {
               sameAttrs = false;
               break;
            }
         }

         if (!sameAttrs) {
            return false;
         }
      }

      // ---

      for (Node node = elem.getFirstChild(), next; node != null;
           node = next) {
         next = node.getNextSibling();

         elem.removeChild(node);

         if (node.getType() == Node.Type.TEXT) {
            Node last = prev.getLastChild();

            if (last != null && last.getType() == Node.Type.TEXT) {
               ((Text) last).appendText(((Text) node).getText());
            } else {
               prev.appendChild(node);
            }
         } else {
            prev.appendChild(node);
         }
      }

      return true;
   }

   private static boolean isMergeableInline(Name name) {
      boolean mergeable = false;

      synchronized (MERGEABLE_INLINE_NAMES) {
         mergeable = MERGEABLE_INLINE_NAMES.containsKey(name);
      }

      return mergeable;
   }

   // ---

   protected boolean normalizeNonBreakingSpaces = true;

   protected boolean allowFlow;

   // ---

   private static final Name BLOCKQUOTE_ELEM =
      Name.get(Namespace.XHTML, "blockquote");

   private static final Name P_ELEM = Name.get(Namespace.XHTML, "p");
   private static final Name LI_ELEM = Name.get(Namespace.XHTML, "li");
   private static final Name H1_ELEM = Name.get(Namespace.XHTML, "h1");
   private static final Name H2_ELEM = Name.get(Namespace.XHTML, "h2");
   private static final Name H3_ELEM = Name.get(Namespace.XHTML, "h3");
   private static final Name H4_ELEM = Name.get(Namespace.XHTML, "h4");
   private static final Name H5_ELEM = Name.get(Namespace.XHTML, "h5");
   private static final Name H6_ELEM = Name.get(Namespace.XHTML, "h6");

   private static final Name IMG_ELEM = Name.get(Namespace.XHTML, "img");

   private static final Name ALT_ATTR = Name.get(Namespace.NONE, "alt");
   private static final Name CLASS_ATTR = Name.get(Namespace.NONE, "class");

   private static final String[] MERGEABLE_INLINE_LOCAL_NAMES = {
      "abbr", "acronym", "b", "bdo", "big", "cite", "code",
      "dfn", "em", "font", "i", "kbd", "q", "s", "samp", "small", "span",
      "strike", "strong", "sub", "sup", "tt", "u", "var"
   };

   /**
    * Lookups use identity, matching the == comparisons of Name objects used throughout this class.
    */
   private static final IdentityHashMap MERGEABLE_INLINE_NAMES =
      new IdentityHashMap();

   static {
      for (String localName : MERGEABLE_INLINE_LOCAL_NAMES) {
         Name name = Name.get(Namespace.XHTML, localName);
         MERGEABLE_INLINE_NAMES.put(name, name);
      }
   }
}
