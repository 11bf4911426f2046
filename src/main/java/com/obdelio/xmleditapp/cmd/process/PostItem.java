/*
 * A process item that posts a multipart form to an HTTP URL and, if configured, returns the
 * server's response text. The URL, the field names, the value-field values and the file paths are
 * all passed through substitute with the command's arguments and variables before use. File fields
 * are resolved against the working directory and must name existing files. Any failure in parsing,
 * posting or reading the response is rethrown as a ProcessCommandItemException with a message.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.netutil.FileContentImpl;
import com.obdelio.netutil.PostRequest;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PostItem extends ProcessCommandItem {
    /**
     * Field names are templates that are substituted at execution time. A concrete field is either
     * a ValueField with a text value or a FileField whose file is uploaded.
     */
    public static abstract class Field {
        public String name;

        protected Field(String name) {
            this.name = name;
        }
    }

    public static final class ValueField extends Field {
        public String value;

        public ValueField(String name, String value) {
            super(name);
            this.value = value;
        }
    }

    public static final class FileField extends Field {
        public String file;
        public String contentType;

        public FileField(String name, String file, String contentType) {
            super(name);
            this.file = file;
            this.contentType = contentType;
        }
    }

    /**
     * A null encoding defaults to ISO-8859-1, and this encoding applies to the request only.
     */
    public PostItem(String url, Field[] fields, String charEncoding,
        boolean readResponse) {

        this.url = url;
        this.fields = fields;

        if (charEncoding == null) {
            charEncoding = "ISO-8859-1";
        }

        this.charEncoding = charEncoding;
        this.readResponse = readResponse;
    }

    public String getURL() {
        return url;
    }

    public Field[] getFields() {
        return fields;
    }

    public String getCharacterEncoding() {
        return charEncoding;
    }

    public boolean isReadingResponse() {
        return readResponse;
    }

    public String execute(
        Document doc, File workingDir, String[] arguments, String rawArguments,
        String[] variables, Console console)
        throws IOException, ProcessCommandItemException {

        // The URL field is read here, before the local URL declared below shadows it.
        String urlvalue = substitute(url, arguments, rawArguments, variables);

        console.showMessage(
            Msg.msg("postingMultiPartFormData", urlvalue),
            Console.MessageType.INFO);

        // From here on, url means this parsed local URL and no longer the template field.
        URL url;

        try {
            url = new URL(urlvalue);

            // A prefix test, so both http and https URLs pass. The RuntimeException is thrown only
            // to reach the catch below, which turns it into an item failure.
            if (!url.getProtocol().startsWith("http")) {
                throw new RuntimeException(Msg.msg("notAnHTTPURL", url));
            }
        } catch (Exception e) {
            throw new ProcessCommandItemException(ThrowableUtil.reason(e));
        }

        PostRequest request = new PostRequest();
        request.setCharacterEncoding(charEncoding);

        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];

            String fieldName =
                substitute(field.name, arguments, rawArguments, variables);

            if (field instanceof FileField) { // a file field
                FileField ffield = (FileField)field;

                // A relative path is resolved against the run's working directory.
                File f = resolve(
                    substitute(
                        ffield.file, arguments, rawArguments, variables), 
                    workingDir);

                console.showMessage(
                    Msg.msg("postingFile", f, url),
                    Console.MessageType.INFO);

                if (!f.isFile()) {
                    throw new ProcessCommandItemException(
                        Msg.msg("notAFile", f));
                }

                String contentType = ffield.contentType;

                // No explicit content type: guess it from the extension.
                if (contentType == null) {
                    String ext = FileUtil.getExtension(f.getPath());

                    if (ext != null) {
                        // The comparison ignores case, so "report.ZIP" gets application/zip. An
                        // extension such as "pdf" leaves the content type null.
                        if ("zip".equalsIgnoreCase(ext)) {
                            contentType = "application/zip";
                        } else if ("jar".equalsIgnoreCase(ext)) {
                            contentType = "application/x-java-archive";
                        } else if ("xml".equalsIgnoreCase(ext)) {
                            contentType = "text/xml";
                        }
                    }
                }

                // The content type may still be null here when neither the field nor the extension
                // provides one.
                request.addParameter(
                    fieldName, new FileContentImpl(f, contentType));
            } else { // a value-of field
                // Any field that is not a FileField is treated as a ValueField.
                request.addParameter(
                    fieldName,
                    substitute(
                        ((ValueField)field).value, 
                        arguments, rawArguments, variables));
            }
        }

        String result = null;

        try {
            HttpURLConnection connection = request.post(url);

            // Error responses and I/O failures are caught below and reported with the URL and the
            // reason.
            PostRequest.checkResponse(connection);

            // The response is read only when readResponse is set, and always decoded as
            // ISO-8859-1, whatever charEncoding is.
            if (readResponse) {
                result = PostRequest.loadTextResponse(connection, "ISO-8859-1");
            }
        } catch (Exception e) {
            throw new ProcessCommandItemException(
                Msg.msg(
                    "cannotPostToHTTPServer", url, ThrowableUtil.reason(e)));
        }

        // Null when readResponse is false, so this item then leaves the command's result
        // unchanged.
        return result;
    }

    private String url;
    private Field[] fields;
    private String charEncoding;
    private boolean readResponse;
}
