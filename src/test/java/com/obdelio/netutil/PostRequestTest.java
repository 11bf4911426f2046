/*
 * Posts a multipart form to an embedded HTTP server that echoes the request's content type and
 * body, then compares the exact wire format PostRequest produced. A second endpoint always answers
 * 500, to show that checkResponse turns an error status into an IOException. The server is created
 * before each test and stopped after it, so every test gets its own port.
 */
package com.obdelio.netutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PostRequestTest
{
    private HttpServer server;
    private String base;

    @Before
    public void startServer()
        throws IOException
    {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the request's content type and body, as UTF-8 text.
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // Decoding the body as ISO-8859-1 maps each byte to exactly one character, so the byte
            // 0xE9 sent for the e acute becomes U+00E9 and is then re-encoded as UTF-8.
            byte[] answer = (type + "\n" + new String(body, StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count, since the e acute takes
            // two bytes.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void postsMultipartForm()
        throws IOException
    {
        File file = File.createTempFile("post", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), "<doc/>".getBytes(StandardCharsets.UTF_8));

        PostRequest request = new PostRequest();
        request.setCharacterEncoding("ISO-8859-1");
        // The String parameter becomes a text part labelled with the request's character encoding;
        // the File parameter becomes a file part carrying the file's name and the given content
        // type.
        request.addParameter("title", "caf\u00e9");
        request.addParameter("upload", new FileContentImpl(file, "text/xml"));

        HttpURLConnection connection = request.post(new URL(base + "/echo"));
        PostRequest.checkResponse(connection);
        String echo = PostRequest.loadTextResponse(connection, "US-ASCII");

        // The first echoed line is the request's Content-Type, whose only '=' comes right before
        // the boundary.
        String[] lines = echo.split("\r?\n");
        assertTrue(lines[0].startsWith("multipart/form-data; boundary="));
        String boundary = lines[0].substring(lines[0].indexOf('=') + 1);

        // The response charset (UTF-8) wins over the default one, so the ISO-8859-1 byte sent
        // for the e acute comes back as the same character.
        String expected =
            "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"title\"\r\n" +
            "Content-Type: text/plain; charset=ISO-8859-1\r\n\r\n" +
            "caf\u00e9\r\n" +
            "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; filename=\"" +
            file.getName() + "\"\r\n" +
            "Content-Type: text/xml\r\n\r\n" +
            "<doc/>\r\n" +
            "--" + boundary + "--\r\n";
        assertEquals(expected, echo.substring(echo.indexOf('\n') + 1));

        connection = new PostRequest().post(new URL(base + "/fail"));
        try {
            PostRequest.checkResponse(connection);
            fail();
        } catch (IOException expected500) {
            assertTrue(expected500.getMessage().contains("500"));
        }
    }
}
