/*
 * A small replacement for HttpOutputStream of the HTTPClient package (HTTPClient.*), written from
 * this project's callers: the body of a request whose data is written after the request method
 * (e.g. HTTPConnection.Put) has returned. The bytes are kept in memory and the request is sent
 * once the stream is closed and the response is first asked for, so an authorization retry can
 * send the body again.
 */
package HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpOutputStream extends OutputStream {
    private final int length;
    private final ByteArrayOutputStream buffer;
    private boolean closed;

    /**
     * length is the exact number of bytes that will be written; it is sent as Content-Length.
     */
    public HttpOutputStream(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("length < 0");
        }
        this.length = length;
        buffer = new ByteArrayOutputStream(length);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        if (buffer.size() + len > length) {
            throw new IOException("more than the declared " + length + " bytes written");
        }
        buffer.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (buffer.size() != length) {
            throw new IOException("only " + buffer.size() + " of the declared " + length
                                  + " bytes written");
        }
    }

    /**
     * The complete body; fails while the stream is still open.
     */
    byte[] getBody() throws IOException {
        if (!closed) {
            throw new IOException("request body not finished: close the HttpOutputStream first");
        }
        return buffer.toByteArray();
    }
}
