/*
 * Holds one named entry: a stock value in one of three forms (plain text, an expression or wrapped
 * nodes), plus an optional custom value, with entries ordered by name. mergeStockValue fills in a
 * stock value from another entry only while this one has none, and stockValueDisplayForm turns
 * whichever form is present into one display string, turning node content into text through a
 * DocumentIndenter.
 */
package com.obdelio.xslcustom;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.DocumentIndenter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Ordering uses only the name, so entries with equal names compare as equal whatever their values.
 */
final class Entry implements Comparable<Entry>
{
    public final Name name;

    // The stock value fields may all be null.

    public String stockValue;
    public String stockValueExpr;

    // Wraps the nodes making up the stock value.
    public Element stockValueNodesWrapper;

    // May be null.
    public String customValue;

    //--------------------------------------------------------------------

    public Entry(Name name, String stockValue, String stockValueExpr,
                 Element stockValueNodesWrapper, String customValue)

    {
        this.name = name;
        this.stockValue = stockValue;
        this.stockValueExpr = stockValueExpr;
        this.stockValueNodesWrapper = stockValueNodesWrapper;
        this.customValue = customValue;
    }

    //--------------------------------------------------------------------

    public boolean isVoid()
    {
        // True when no stock form and no custom value is set.
        return (stockValue == null &&
                stockValueExpr == null &&
                stockValueNodesWrapper == null &&
                customValue == null);
    }

    //--------------------------------------------------------------------

    public void mergeStockValue(Entry newEntry)
    {
        // Keeps the first stock value found: any non-null stock field blocks the merge. Otherwise
        // all three fields are copied together so forms never mix, and the custom value is not
        // touched.
        if (stockValue != null || 
            stockValueExpr != null || 
            stockValueNodesWrapper != null) {
            return;
        }

        stockValue = newEntry.stockValue;
        stockValueExpr = newEntry.stockValueExpr;
        stockValueNodesWrapper = newEntry.stockValueNodesWrapper;
    }

    //--------------------------------------------------------------------

    public String stockValueDisplayForm(PrefixPreferences prefs)
    {
        // Plain text comes first, then the expression with whitespace collapsed, then the
        // serialized nodes; otherwise the result is an empty string.
        if (stockValue != null) {
            return stockValue;
        } else if (stockValueExpr != null) {
            return XMLText.collapseWhiteSpace(stockValueExpr);
        } else if (stockValueNodesWrapper != null) {
            return elementContentToString(stockValueNodesWrapper, prefs);
        } else {
            return "";
        }
    }

    //--------------------------------------------------------------------

    public static String elementContentToString(Element e, 
                                                PrefixPreferences prefs)
    {
        // Serializes the whole wrapper element with lines capped at 60 characters, then removes
        // text up to the first '>' and from the last "</" so that only the content remains.
        StringWriter s = new StringWriter();
        DocumentIndenter o = new DocumentIndenter(s);
        o.setPrefixPreferences(prefs.getAll());
        o.setIndent(1);
        o.setMaxLineLength(60);
        o.setAddOpenLines(false);
        o.setFavorInteroperability(false);

        // Write errors are ignored; whatever reached the buffer is still trimmed and returned.
        try {
            o.write(e);
        } catch (IOException ex) {
        }

        StringBuffer buf = s.getBuffer();

        // Strip the wrapper's start and end tags.
        int i = buf.indexOf(">");
        // For example, <w><a/></w> becomes <a/>. If the wrapper is written as a self-closing tag,
        // this first cut removes everything and the result is empty.
        if (i >= 0) {
            buf.delete(0, i + 1);
        }

        i = buf.lastIndexOf("</");
        if (i >= 0) {
            buf.delete(i, buf.length());
        }

        return buf.toString().trim();
    }

    //--------------------------------------------------------------------

    // Implementation of java.util.Comparable.

    public int compareTo(Entry other)
    {
        return name.compareTo(other.name);
    }

    //--------------------------------------------------------------------

    public static final Entry[] EMPTY_LIST = new Entry[0];
}
