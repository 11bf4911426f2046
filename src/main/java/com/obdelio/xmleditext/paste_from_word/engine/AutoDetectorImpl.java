/*
 * Chooses the character encoding for an HTML byte stream and returns a Reader over it. A charset
 * from the content type comes first. Otherwise the first bytes are peeked through a pushback
 * stream and checked for a byte order mark, then scanned for a charset in a meta tag, and last the
 * fallback charset is used. Detected names go through a small alias table before the Reader is
 * built, and the result is stored in the charset field, so later calls on the same instance reuse
 * it.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.ccil.cowan.tagsoup.AutoDetector;

public final class AutoDetectorImpl implements AutoDetector
{
   // ------------------------------------------------------------------------
   // Character encodings
   // ------------------------------------------------------------------------

   // Most common charset aliases.
   private static final String[] CHARSET_ALIAS_LIST = {
      "macintosh",   "MacRoman",
      "mac",         "MacRoman",
      "csmacintosh", "MacRoman",
   };

   /**
    * Keys and values are both lowercased, so knownCharset turns "Macintosh" or "MAC" into
    * "macroman"; other names pass through lowercased.
    */
   private static final HashMap CHARSET_ALIASES = new HashMap();

   static {
      for (int i = 0; i < CHARSET_ALIAS_LIST.length; i += 2) {
         CHARSET_ALIASES.put(CHARSET_ALIAS_LIST[i].toLowerCase(),
                             CHARSET_ALIAS_LIST[i+1].toLowerCase());
      }
   }

   private static String knownCharset(String charset) {
      synchronized (CHARSET_ALIASES) {
         charset = charset.toLowerCase();

         String alias = (String) CHARSET_ALIASES.get(charset);

         if (alias == null) {
            alias = charset;
         }

         return alias;
      }
   }

   // ------------------------------------------------------------------------
   // Instance creation and initialization
   // ------------------------------------------------------------------------

   private String charset;
   private String fallbackCharset;

   public AutoDetectorImpl() {
      this(null, null);
   }

   public AutoDetectorImpl(String contentType, String fallbackCharset) {
      this.charset = contentTypeToCharset(contentType);

      if (fallbackCharset == null) {
         fallbackCharset = "Windows-1252"; // == CP1252
      }

      this.fallbackCharset = fallbackCharset;
   }

   /**
    * Lowercases the content type, takes the text after "charset=" up to any ';', then trims and
    * unquotes it; returns null when there is no charset. For "text/html; charset="UTF-8"" it finds
    * "charset=" at 11, takes ""utf-8"" and returns "utf-8".
    */
   private static String contentTypeToCharset(String contentType) {
      String charset = null;

      if (contentType != null) {
         contentType = contentType.toLowerCase(); // just in case

         int k = contentType.indexOf("charset=");
         if (k >= 0 && (k + 8) < (contentType.length()-1)) {
            charset = contentType.substring(k+8);
            int semi = charset.indexOf(';');
            if (semi >= 0) {
               charset = charset.substring(0, semi);
            }
            charset = charset.trim();
            int len = charset.length();

            if (len >= 2 && charset.charAt(0) == '"') {
               // Remove double quotes.
               charset = charset.substring(1, len-1);
            }
         }
      }

      return charset;
   }

   // ------------------------------------------------------------------------
   // Implementation of the AutoDetector interface.
   // ------------------------------------------------------------------------

   /** Returns a Reader which automatically detects the character encoding
     * of an HTML file. */
   public Reader autoDetectingReader(InputStream in) {
      // Already know the charset?
      if (charset != null) {
         // An unsupported declared name falls through with charset still set, so the meta scan
         // below is skipped; a BOM may replace it, and otherwise it is retried after alias
         // mapping.
         try {
            return new InputStreamReader(in, charset);
         } catch (UnsupportedEncodingException e) {
            // Try to guess the right encoding.
         }
      }

      // Try to guess the charset by looking at the first 4k bytes of the
      // stream. We assume that the charset field appears before the first
      // &lt;body> tag. Otherwise our heuristic is just too dumb...

      byte[] beginning = new byte[4096];

      int nread = -1;
      // The pushback buffer is as large as the peek buffer, so every byte read can be unread and
      // the Reader starts at the stream's first byte.
      PushbackInputStream pin = new PushbackInputStream(in, beginning.length);

      try {
         // Only one read is made, so detection sees just what that read returns; an IOException
         // leaves nread at -1 and skips detection.
         nread = pin.read(beginning, 0, beginning.length);

         if (nread > 0) {
            pin.unread(beginning, 0, nread);
         }
      } catch (IOException e) {
      }

      if (nread > 0) {
         if (nread >= 2) {
            // The first two bytes form a big-endian value: FE FF gives 0xfeff, FF FE gives 0xfffe,
            // and EF BB counts as a UTF-8 BOM only if the third byte is BF.
            int bom = ((beginning[0] & 0xff) << 8) | (beginning[1] & 0xff);

            // Dealing with a UTF-16 BOM?
            if (bom == 0xfeff) {
               charset = "UTF-16BE";
            } else if (bom == 0xfffe) {
               charset = "UTF-16LE";
            } else if (bom == 0xefbb) {
               // Is the first byte of a UTF-8 BOM?
               if (nread >= 3 && (beginning[2] & 0xff) == 0xbf) {
                  charset = "UTF-8";
               }
            }
         }

         if (charset == null) {
            String content;

            try {
               // US-ASCII decoding keeps each ASCII markup character at its byte offset, which is
               // all the scan needs.
               content = new String(beginning, 0, nread, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
               // Should not happen.
               e.printStackTrace();
               return null;
            }

            int len = content.length();

            for (int i = 0; i < len; ++i) {
               if (i+3 < len && content.regionMatches(i, "<!--", 0, 4)) {
                  int j = content.indexOf("-->", i+2);
                  if (j >= 0) {
                     // This puts i on the final '>' of "-->", and the loop's ++i moves past it; an
                     // unclosed comment ends the scan.
                     i = j + 2;
                  } else {
                     break;
                  }
               } else if (i+5 < len &&
                          content.regionMatches(true, i, "<meta", 0, 5) &&
                          (content.charAt(i+5) == '/' ||
                           Character.isWhitespace(content.charAt(i+5)))) {
                  // This moves past "<meta" and the space or slash after it. Its attributes up to
                  // the next '>' are searched, and the first meta that gives a charset ends the
                  // scan.
                  i += 6;
                  int gt = content.indexOf('>', i);
                  if (gt >= 0) {
                     charset = findCharset(content, i, gt);
                     if (charset != null) {
                        break;
                     }
                     i = gt; // on top of >
                  } else {
                     break;
                  }
               } else if (content.charAt(i) == '<') {
                  // Other tags are skipped to their '>' so attribute text is not read as a comment
                  // or meta start.
                  int gt = content.indexOf('>', i+1);
                  if (gt >= 0) {
                     i = gt; // on top of >
                  } else {
                     break;
                  }
               } else {
                  continue;
               }
            }
         }
      }

      if (charset != null) {
         charset = knownCharset(charset);
         try {
            return new InputStreamReader(pin, charset);
         } catch (UnsupportedEncodingException e) {
         }
      }

      // Everything failed. Use some default encoding.

      try {
         return new InputStreamReader(pin, fallbackCharset);
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

      return null;
   }

   /** Returns a null string if charset not found. */
   private static String findCharset(String s, int from, int to) {
      // Looks for content= (as in http-equiv meta tags) and, failing that, charset=, then reads
      // the value. A content value is reduced with contentTypeToCharset, so content="text/html;
      // charset=windows-1252" yields "windows-1252". Only all-lowercase or all-uppercase keywords
      // are found.
      boolean fromContent; // i.e. from META[http-equiv='Content-type']

      int k = findKeyword(s, "content", from, to);
      if (k >= 0 && k < to) {
         fromContent = true;
      } else {
         k = findKeyword(s, "CONTENT", from, to);
         if (k >= 0 && k < to) {
            fromContent = true;
         } else {
            fromContent = false;
            k = s.indexOf("charset", from);
            if (k >= 0 && k < to) {
            } else {
               k = s.indexOf("CHARSET", from);
               if (k >= 0 && k < to) {
               } else {
                  return null;
               }
            }
         }
      }

      // Both keywords are seven characters long, so k lands just after the keyword, where optional
      // whitespace and '=' must follow.
      k += 7; // on top of "content" or "charset"

      k = skipSpace(s, k, to);
      if (k >= to) {
         return null;
      }

      if (s.charAt(k) != '=') {
         return null;
      }

      k = skipSpace(s, k+1, to);
      if (k >= to) {
         return null;
      }

      String value = null;
      char quote = s.charAt(k);

      switch (quote) {
      case '"':
      case '\'':
         {
            int j = s.indexOf(quote, k+1);
            if (j >= 0) {
               value = s.substring(k+1, j);
            } else {
               return null;
            }
         }
         break;

      default:
         {
            int j;
            // An unquoted value ends at the first whitespace or at to.
            for (j = k; j < to; ++j) {
               if (Character.isWhitespace(s.charAt(j))) {
                  break;
               }
            }

            value = s.substring(k, j);
         }
         break;
      }

      if (value != null) {
         value = value.trim();
         if (value.length() == 0) {
            value = null;
         }
      }

      if (value != null && fromContent) {
         value = contentTypeToCharset(value);
      }

      // A declared UTF-16 charset is treated as UTF-8.

      if (value != null) {
         // The declaration was found in bytes decoded as single-byte ASCII, which a UTF-16
         // document without a BOM would not allow.
         if (value.equalsIgnoreCase("UTF-16")) {
            value = "UTF-8";
         }
      }

      return value;
   }

   /**
    * Returns the first index of keyword before to that is followed by optional whitespace and '=',
    * or -1. In http-equiv="content-type" content="..." only the second "content" matches.
    */
   private static int findKeyword(String s, String keyword, int from, int to) {
      int k = s.indexOf(keyword, from);
      while (k >= 0 && k < to) {
         int e = skipSpace(s, k + keyword.length(), to);
         if (e < to && s.charAt(e) == '=') {
            return k;
         }
         k = s.indexOf(keyword, k + 1);
      }
      return -1;
   }

   /**
    * Returns the first non-whitespace index at or after from, or to if there is none before to.
    */
   private static int skipSpace(String s, int from, int to) {
      int k = from;

      while (k < to) {
         if (!Character.isWhitespace(s.charAt(k))) {
            break;
         }
         ++k;
      }

      return k;
   }
}
