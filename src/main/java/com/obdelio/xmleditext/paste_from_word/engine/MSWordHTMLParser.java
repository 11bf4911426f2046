/*
 * Parses HTML of the kind that parse checks for, which must declare the w prefix with the office
 * word namespace URN, after rewriting it with regular expressions into markup the generic
 * HTMLParser handles. parse reads the whole input into a string, rejects it if the declaration is
 * missing, runs preParse, and hands the superclass a character-stream InputSource that keeps the
 * original system id. Because that source is a character stream, the superclass does not install
 * its encoding auto-detector; any byte input has already been decoded in loadString.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.toxml.process.UnknownFileFormatException;
import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class MSWordHTMLParser extends HTMLParser {
    /**
     * Whitespace-only text is kept only inside a p or style element, at any depth below one.
     */
    private static final String[] WHITESPACE_CONTAINERS = {"p", "style"};
    
    public MSWordHTMLParser() {
        filterHyphens = true;
        discardForeignAttributes = true;
        // Elements outside the XHTML namespace are kept rather than detached.
        discardForeignElements = false;
        whitespaceContainers = WHITESPACE_CONTAINERS;
    }
    
    @Override
    public Document parse(InputSource src) throws IOException, SAXException {
        //
        // Is it really a MS Word HTML file.
        //
        
        String ms2007Html = null;
        
        InputStream bs = src.getByteStream();
        if (bs != null) {
            ms2007Html = loadString(bs);
        } else {
            Reader cs = src.getCharacterStream();
            if (cs != null) {
                ms2007Html = loadString(cs);
            }
        }
        
        // The declaration must appear after the first character. Empty input, or a source with
        // neither a byte nor a character stream, is rejected with UnknownFileFormatException.
        if (ms2007Html == null || 
            ms2007Html.indexOf("xmlns:w=\"urn:schemas-microsoft-com:office:word\"") <= 0) {
            throw new UnknownFileFormatException(Msg.msg("notMSWordHTML"));
        }
        
        if (ms2007Html != null) {
            // 
            // Clean up the HTML before parsing it.
            //
            
            ms2007Html = preParse(ms2007Html);
            
            InputSource preParsedSrc = new InputSource(new StringReader(ms2007Html));
            // Keeping the system id lets the superclass still record the source URL.
            preParsedSrc.setSystemId(src.getSystemId());
            src = preParsedSrc;
        }
        
        return super.parse(src);
    }
    
    private static String loadString(InputStream is) throws IOException {
        Reader r = new AutoDetectorImpl().autoDetectingReader(is);
        assert r != null;
        return loadString(r);
    }
    
    private static String loadString(Reader r) throws IOException {
        StringBuilder buf = new StringBuilder();
        
        int n;
        // Reads in chunks of 64K characters; a read of zero characters appends nothing, and the
        // loop runs until end of stream.
        char[] ca = new char[65536];
        while ((n = r.read(ca, 0, ca.length)) != -1) {
            if (n > 0) {
                buf.append(ca, 0, n);
            }
        }
        
        return buf.toString();
    }
    
    private static String preParse(String ms2007Html) {
        String xhtml = ms2007Html;
        
        //
        // Unwrap cells found in a span containing a <![if ...]> construct.
        //
        
        Pattern p = Pattern.compile("<span([^>])*>\\s*<!\\[if([^>])*>\\s*(<td([^>]*)>.*?</td>)\\s*<!\\[endif\\]>\\s*</span>", Pattern.DOTALL);
        // A td wrapped in a span together with a <![if ...]> conditional is pulled out, leaving
        // only the cell in the row.
        xhtml = p.matcher(xhtml).replaceAll("$3");
        
        //
        // Unwrap cells found in a w:Sdt element.
        //
        
        p = Pattern.compile("<w:Sdt([^>])*>\\s*(<td([^>]*)>.*?</td>)\\s*</w:Sdt>", Pattern.DOTALL);
        xhtml = p.matcher(xhtml).replaceAll("$2");
        
        //
        // Remove anything found between table rows and cells.
        //
        
        p = Pattern.compile("((<tr([^>]*)>)|</td>).*?(<td|</tr>)", Pattern.DOTALL);
        // Text between a tr start tag or a td end tag and the next td or tr end tag is replaced by
        // a newline. For example, </td>junk<td> becomes </td>, a newline, then <td>.
        xhtml = p.matcher(xhtml).replaceAll("$1\n$4");
        
        // Removes whatever follows a td end up to the next cell or row end, including the newline
        // left by the previous step. For example, </td>, a newline, then <td class=x> becomes
        // </td><td class=x>.
        p = Pattern.compile("/td>.*?((<td([^>]*)>)|</tr>)", Pattern.DOTALL);
        xhtml = p.matcher(xhtml).replaceAll("/td>$1");
        
        // For example, <!--[if gte mso 9]> becomes <if:if test="gte mso 9" comment="true">, and
        // the matching <![endif]--> becomes </if:if>.
        p = Pattern.compile("<!--\\[if ([^\\]]*)\\]>");
        /*
         * 'comment' attr is true for <!--[if xxx]><tag>content<![endif]-->
         * constructs.
         */
        xhtml = p.matcher(xhtml).replaceAll("<if:if test=\"$1\" comment=\"true\">");
        xhtml = xhtml.replace("<![endif]-->", "</if:if>");
        
        // The same rewrite for conditionals that are not comments, marked with comment="false".
        p = Pattern.compile("<!\\[if ([^\\]]*)\\]>");
        /*
         * 'comment' attr is false for <![if xxx]><tag>content<![endif]> 
         * constructs.
         */
        xhtml = p.matcher(xhtml).replaceAll("<if:if test=\"$1\" comment=\"false\">");
        xhtml = xhtml.replace("<![endif]>", "</if:if>");
        
        return xhtml;
    }
}
