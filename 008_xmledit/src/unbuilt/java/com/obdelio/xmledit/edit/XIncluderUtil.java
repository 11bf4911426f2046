package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * XIncluderUtil provides utility methods used by
 * {@link XIncluder XIncluder}.
 */
public final class XIncluderUtil
{
    /**
     * Loads a text document.
     *
     * @param url the URL identifying the document's location.
     * @param encoding encoding for reading the document, used when
     * the content type specifies no charset.
     * Defaults to UTF-8 if null.
     * @return the document's text.
     */
    public static String loadText(URL url, String encoding)
	throws IOException {
	URLConnection connection = url.openConnection();

	connection.setAllowUserInteraction(false);
	connection.setUseCaches(false);
	// A zero if-modified-since together with disabled caches forces a full fetch.
	connection.setIfModifiedSince(0);

	String charset = null;
	boolean isXMLMediaType = false;

	String contentType = connection.getContentType();
	if (contentType != null) {
	    charset = FileUtil.contentTypeToCharsetName(contentType);

	    // A declared charset wins; only without one can an XML media type decide the encoding from
	    // the bytes.
	    if (charset == null) {
		String mediaType = FileUtil.contentTypeToMediaType(contentType);
		if (mediaType != null && isXMLMediaType(mediaType))
		    isXMLMediaType = true;
	    }
	}

	byte[] content;
	InputStream in = connection.getInputStream();
	try {
	    content = FileUtil.loadBytes(in);
	}
	finally {
	    in.close();
	}

	if (charset == null && isXMLMediaType)
	    return xmlBytesToString(content);

	// Priority order: charset from the content type, then the encoding attribute, then UTF-8.
	if (charset == null)
	    charset = encoding;
	if (charset == null)
	    charset = "UTF-8";

	// Generic UTF-16 needs its BOM to pick the byte order and drops it itself while decoding.
	int bomLength = charset.equalsIgnoreCase("UTF-16") ? 0 : bomLength(content);
	// The BOM is skipped so it does not become a leading U+FEFF character in the included text.
	return new String(content, bomLength, content.length-bomLength, charset);
    }

    /**
     * @see #loadText loadText
     */
    public static boolean isXMLMediaType(String mediaType) {
	// This also matches types such as "application/xhtml+xml"; the check is on substrings, not
	// exact types.
	return (mediaType.lastIndexOf("xml") >= 0 &&
		(mediaType.startsWith("text") ||  // text/xml
		 mediaType.startsWith("application")));
    }

    public static String xmlBytesToString(byte[] b)
	throws UnsupportedEncodingException {

	int bomLength = bomLength(b);
	String charset = guessXMLEncoding(b);

	String s = new String(b, bomLength, b.length-bomLength, charset);

	// Without a leading XML declaration the guessed charset is kept.
	if (s.indexOf("<?xml") != 0)
	    return s;

	int i = s.indexOf("?>");
	if (i < 0)
	    return s;

	String[] attrs =
	    ProcessingInstruction.parsePseudoAttributes(s.substring(5, i));
	if (attrs == null)
	    return s;

	String declaredEncoding = null;
	for (int j = 0; j < attrs.length; j += 2) {
	    String name = attrs[j];
	    String value = attrs[j+1];

	    if (name.equals("encoding")) {
		declaredEncoding = value;
		break;
	    }
	}

	// A declared encoding that differs from the guess wins and the bytes are decoded again with
	// it.
	if (declaredEncoding != null && !charset.equals(declaredEncoding)) {
	    int offset = declaredEncoding.equalsIgnoreCase("UTF-16") ? 0 : bomLength;
	    return new String(b, offset, b.length-offset,
			      declaredEncoding);
	}

	return s;
    }

    public static int bomLength(byte[] b) {
	int bomLength = 0;

	if (b.length >= 2) {
	    // The first two bytes as a big-endian value, e.g. bytes FF FE give 0xFFFE, a little-endian
	    // UTF-16 BOM.
	    int bom = ((b[0] & 0xff) << 8) | (b[1] & 0xff);

	    switch (bom) {
	    case 0xFEFF:
	    case 0xFFFE:
		bomLength = 2;
		break;

	    case 0xEFBB:
		// The three-byte UTF-8 BOM EF BB BF is recognised only when its third byte is also
		// present.
		if (b.length >= 3 && (b[2] & 0xff) == 0xBF)
		    bomLength = 3;
		break;
	    }
	}

	return bomLength;
    }

    public static String guessXMLEncoding(byte[] b) {
	String charset = "UTF-8";

	if (b.length >= 2) {
	    int z = ((b[0] & 0xff) << 8) | (b[1] & 0xff);

	    switch (z) {
	    case 0xFEFF: // BOM.
	    // "<" encoded as 00 3C with no BOM points to big-endian UTF-16; 3C 00 below points to
	    // little-endian.
	    case 0x003c: // "<".
		charset = "UTF-16BE";
		break;

	    case 0xFFFE: // BOM.
	    case 0x3c00: // "<".
		charset = "UTF-16LE";
		break;
	    }
	}

	return charset;
    }

    /**
     * Determines the location that when used in a <code>href</code>
     * attribute allows the identification of a document in an included
     * document.
     *
     * @param documentURL the URL identifying the document.
     * @param inclusionURL the URL identifying the including document.
     * @return the raw location of the document, made relative to
     * <code>inclusionURL</code> if possible; <code>documentURL</code>
     * expressed as a string as a fallback.
     */
    public static String relativeLocation(URL documentURL, URL inclusionURL) {
	documentURL = URLUtil.trimFragment(documentURL);

	String relativeLocation = null;

	// A document that is the including one itself is referred to by its base name only.
	if (documentURL.equals(inclusionURL))
	    relativeLocation = URLUtil.getRawBaseName(documentURL);
	else {
	    URL root0 = URLUtil.getRoot(documentURL, true);
	    URL root1 = URLUtil.getRoot(inclusionURL, true);

	    // A relative path is only attempted when both URLs share the same root; otherwise the
	    // absolute form is used.
	    if (root0.equals(root1)) {
		relativeLocation =
		    URLUtil.getRelativeRawPath(documentURL, inclusionURL, false);
	    }
	}

	if (relativeLocation == null)
	    relativeLocation = documentURL.toExternalForm();

	return relativeLocation;
    }

    /**
     * Resolves the location of a document.
     *
     * @param location the location, with or without fragment,
     * identifying the document.
     * @param hrefAttr the href attribute of the XInclude element that
     * is associated with location.
     * @param baseURL the base URL against which <code>hrefAttr</code>
     * is resolved.
     *
     * @return the absolute location of the document when
     * <code>location</code> or <code>hrefAttr</code> is absolute;
     * otherwise the location made relative to <code>baseURL</code>
     * if possible. Returns null if this location is found to be
     * syntactically invalid.
     */
    public static String relativeLocation(String location,
	String hrefAttr, URL baseURL) {
	location = URIComponent.trimFragment(location);

	// Try 1
	{
	    URL url = null;
	    try {
		// An absolute location is returned as is.
		url = new URL(location);
	    }
	    catch (MalformedURLException ignored) {
		url = null;
	    }

	    if (url != null)
		return url.toExternalForm();
	}

	// Try 2
	{
	    URL url = null;
	    try {
		// An absolute href gives the base against which the location is resolved, and the result
		// stays absolute.
		url = new URL(hrefAttr);
	    }
	    catch (MalformedURLException ignored) {
		url = null;
	    }

	    if (url != null) {
		URL url2 = null;

		try {
		    url2 = new URL(url, location);
		}
		catch (MalformedURLException ignored) {
		    url2 = null;
		}

		if (url2 == null)
		    return null;
		else
		    return url2.toExternalForm();
	    }
	}

	// Try 3
	{
	    URL url = null;
	    try {
		url = new URL(baseURL, hrefAttr);
	    }
	    catch (MalformedURLException ignored) {
		url = null;
	    }

	    if (url == null)
		return null;

	    URL url2 = null;

	    try {
		url2 = new URL(url, location);
	    }
	    catch (MalformedURLException ignored) {
		url2 = null;
	    }

	    if (url2 == null)
		return null;

	    // Both href and location are relative, so the result is made relative to baseURL when
	    // possible.
	    return relativeLocation(url2, baseURL);
	}
    }
}
