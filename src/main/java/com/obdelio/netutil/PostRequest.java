package com.obdelio.netutil;

import com.obdelio.util.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * An HTTP POST request sending a form as "multipart/form-data" (RFC 7578):
 * text parameters and file parameters, in the order they were added.
 */
public final class PostRequest
{
    /**
     * Read by post each time it sends, so it may change between posts.
     */
    private String characterEncoding = "UTF-8";

    /**
     * Pairs of parameter name and value, a String or a FileContentImpl.
     */
    private final ArrayList<Object[]> parameters = new ArrayList<Object[]>();

    /**
     * Specifies the encoding of the names and text values of the parameters.
     * Default: UTF-8.
     */
    public void setCharacterEncoding(String encoding)
    {
        characterEncoding = encoding;
    }

    public void addParameter(String name, String value)
    {
        parameters.add(new Object[] { name, value });
    }

    public void addParameter(String name, FileContentImpl value)
    {
        parameters.add(new Object[] { name, value });
    }

    /**
     * Sends the form to <em>url</em> and returns the connection, from which
     * the response is to be read.
     */
    public HttpURLConnection post(URL url)
        throws IOException
    {
        // An unknown encoding name throws an unchecked exception before any connection is opened.
        Charset charset = Charset.forName(characterEncoding);
        // The boundary must not occur in any part; the clock and random bits make a clash
        // unlikely.
        String boundary = "----------" + Long.toHexString(System.nanoTime()) +
            Long.toHexString(Double.doubleToLongBits(Math.random()));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type",
            "multipart/form-data; boundary=" + boundary);

        // Closing the stream ends the body. The response is read later from the returned
        // connection.
        try (OutputStream out = connection.getOutputStream()) {
            for (Object[] parameter : parameters) {
                // Names must be Strings; quote keeps a name from ending its quoted string or the
                // header line.
                String name = quote((String) parameter[0]);
                Object value = parameter[1];

                StringBuilder head = new StringBuilder();
                // Each part is the delimiter line, its headers, an empty line and the body, then
                // CRLF before the next delimiter.
                head.append("--").append(boundary).append("\r\n");
                head.append("Content-Disposition: form-data; name=\"");
                head.append(name).append('"');

                if (value instanceof FileContentImpl) {
                    FileContentImpl content = (FileContentImpl) value;
                    String type = content.contentType;
                    if (type == null) {
                        type = "application/octet-stream";
                    }

                    head.append("; filename=\"");
                    // Only the last component of the path is sent as the filename.
                    head.append(quote(content.file.getName())).append("\"\r\n");
                    head.append("Content-Type: ").append(type).append("\r\n\r\n");
                    // The headers, names and file names included, are encoded with the chosen
                    // charset.
                    out.write(head.toString().getBytes(charset));
                    // The file is copied byte for byte, not transcoded.
                    Files.copy(content.file.toPath(), out);
                } else {
                    head.append("\r\n");
                    head.append("Content-Type: text/plain; charset=");
                    head.append(charset.name()).append("\r\n\r\n");
                    head.append((String) value);
                    out.write(head.toString().getBytes(charset));
                }
                out.write("\r\n".getBytes(charset));
            }

            // The closing delimiter is the boundary with "--" on both sides.
            out.write(("--" + boundary + "--\r\n").getBytes(charset));
        }

        return connection;
    }

    /**
     * Escapes the characters which cannot appear as is in a quoted header
     * parameter.
     */
    private static String quote(String s)
    {
        // Example: a"b gives a%22b, and a line break gives %0D%0A.
        return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    /**
     * Throws an IOException unless the server answered with a success (2xx)
     * code.
     */
    public static void checkResponse(HttpURLConnection connection)
        throws IOException
    {
        int code = connection.getResponseCode();
        // Redirects that were not followed count as errors too.
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP error " + code + ": " +
                                  connection.getResponseMessage());
        }
    }

    /**
     * Returns the body of the response as text. Its charset is the one
     * specified by its content type, if any, <em>defaultCharset</em>
     * otherwise.
     */
    public static String loadTextResponse(HttpURLConnection connection,
                                          String defaultCharset)
        throws IOException
    {
        String charset = defaultCharset;

        String contentType = connection.getContentType();
        if (contentType != null &&
            URLUtil.contentTypeToCharset(contentType) != null) {
            charset = URLUtil.contentTypeToCharset(contentType);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }

        // An unknown charset name throws UnsupportedEncodingException, an IOException.
        return new String(bytes.toByteArray(), charset);
    }
}
