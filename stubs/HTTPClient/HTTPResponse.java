/*
 * A small replacement for HTTPResponse of the HTTPClient package (HTTPClient.*), written from this
 * project's callers: the status, headers and body of one HTTP response, read in full by
 * HTTPConnection. A response to a request whose body comes from an HttpOutputStream is received
 * when it is first asked for.
 */
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HTTPResponse {
    /** Sends the request and returns its response; used while the response is pending. */
    interface Exchange {
        HTTPResponse run() throws IOException, ModuleException;
    }

    private Exchange pending;
    private int statusCode;
    private String reasonLine;
    private List<String[]> headers;
    private byte[] data;

    HTTPResponse(int statusCode, String reasonLine, List<String[]> headers, byte[] data) {
        this.statusCode = statusCode;
        this.reasonLine = reasonLine;
        this.headers = headers;
        this.data = data;
    }

    HTTPResponse(Exchange pending) {
        this.pending = pending;
    }

    private synchronized void complete() throws IOException, ModuleException {
        if (pending != null) {
            HTTPResponse rsp = pending.run();
            pending = null;
            statusCode = rsp.statusCode;
            reasonLine = rsp.reasonLine;
            headers = rsp.headers;
            data = rsp.data;
        }
    }

    public int getStatusCode() throws IOException, ModuleException {
        complete();
        return statusCode;
    }

    /** The text after the status code in the status line, e.g. "Multi-Status". */
    public String getReasonLine() throws IOException, ModuleException {
        complete();
        return reasonLine;
    }

    /**
     * The value of the named header (case-insensitive), several occurrences joined by ", ", or
     * null when there is none.
     */
    public String getHeader(String name) throws IOException, ModuleException {
        List<String> values = getHeaders(name);
        return values.isEmpty() ? null : String.join(", ", values);
    }

    List<String> getHeaders(String name) throws IOException, ModuleException {
        complete();
        List<String> values = new ArrayList<String>();
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                values.add(header[1]);
            }
        }
        return values;
    }

    public byte[] getData() throws IOException, ModuleException {
        complete();
        return data;
    }

    public InputStream getInputStream() throws IOException, ModuleException {
        complete();
        return new ByteArrayInputStream(data);
    }

    /**
     * The body decoded with the charset of its Content-Type, ISO-8859-1 when none is given.
     */
    public String getText() throws IOException, ModuleException {
        complete();
        Charset charset = StandardCharsets.ISO_8859_1;
        String type = getHeader("Content-Type");
        if (type != null) {
            for (String param : type.split(";")) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = param.substring(8).trim().replace("\"", "");
                    try {
                        charset = Charset.forName(name);
                    } catch (IllegalArgumentException e) {
                        throw new IOException("unsupported charset '" + name + "'");
                    }
                }
            }
        }
        return new String(data, charset);
    }
}
