/*
 * Posts a multipart form request to an HTTP URL as one step of a process command. The URL, each
 * field name and value, and each file path go through substitute with the argument substitutions
 * and intermediate file names before use. Fields are added to a PostRequest in array order: file
 * fields as file content with a declared or extension-derived content type, the others as plain
 * string values. Failures in URL parsing, file checks or the post itself are all raised as
 * ProcessCommandItemException, so the caller sees one exception type.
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

public final class PostItem extends ProcessCommandItem
{
    /**
     * The name is the form parameter name; like every other field string, it is substituted only
     * at execute time.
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

    /**
     * contentType may be null; execute then derives it from the file extension, and that can still
     * give null for an extension not in MIME_TYPES.
     */
    public static final class FileField extends Field {
        public String file;
        public String contentType;

        public FileField(String name, String file, String contentType) {
            super(name);
            this.file = file;
            this.contentType = contentType;
        }
    }

    private String url;
    private Field fields[];
    private String charEncoding;
    private boolean readResponse;

    public PostItem(String url, Field fields[], String charEncoding,
        boolean readResponse)
    {
        this.url = url;
        this.fields = fields;
        // A null encoding falls back to ISO-8859-1, so getCharacterEncoding never returns null.
        if (charEncoding == null) {
            charEncoding = "ISO-8859-1";
        }
        this.charEncoding = charEncoding;
        this.readResponse = readResponse;
    }

    public String getURL()
    {
        return url;
    }

    public Field[] getFields()
    {
        return fields;
    }

    public String getCharacterEncoding()
    {
        return charEncoding;
    }

    public boolean isReadingResponse()
    {
        return readResponse;
    }

    // override
    public String execute(
        Document doc, File documentFile,
        String[] argumentSubstitutions,
        String intermediateFilesPrefix,
        String[] intermediateFiles,
        Console console) throws IOException, ProcessCommandItemException
    {
        String urlStr = substitute(url,
            argumentSubstitutions, intermediateFilesPrefix, intermediateFiles);

        console.showMessage(Msg.msg("postingMultiPartFormData", urlStr),
            Console.MessageType.INFO);

        URL httpURL;
        try {
            httpURL = new URL(urlStr);
            if (!httpURL.getProtocol().startsWith("http")) {
                throw new RuntimeException(Msg.msg("notAnHTTPURL", httpURL));
            }
        } catch (Exception e) {
            // Catches both MalformedURLException from the URL constructor and the protocol
            // RuntimeException thrown just above.
            throw new ProcessCommandItemException(ThrowableUtil.reason(e));
        }

        PostRequest request = new PostRequest();
        request.setCharacterEncoding(charEncoding);

        for (Field f : fields) {
            String name = substitute(f.name,
                argumentSubstitutions, intermediateFilesPrefix, intermediateFiles);
            if (f instanceof FileField) {
                FileField file = (FileField) f;
                String sendPath = substitute(file.file, argumentSubstitutions,
                    intermediateFilesPrefix, intermediateFiles);
                // The substituted path goes through resolve together with documentFile before the
                // file check below.
                File sendFile = resolve(sendPath, documentFile);

                console.showMessage(
                    Msg.msg("postingFile", sendFile, httpURL),
                    Console.MessageType.INFO);

                // Missing paths and directories both fail here, before any request is sent, so one
                // bad file field cancels the whole post.
                if (!sendFile.isFile()) {
                    throw new ProcessCommandItemException(
                        Msg.msg("notAFile", sendFile));
                }

                String contentType = file.contentType;
                if (contentType == null) {
                    contentType = contentType(sendFile.getPath());
                }

                request.addParameter(name,
                    new FileContentImpl(sendFile, contentType));
            } else {
                ValueField value = (ValueField) f;

                String sendValue = substitute(value.value,
                    argumentSubstitutions,
                    intermediateFilesPrefix, intermediateFiles);

                request.addParameter(name, sendValue);
            }
        }

        HttpURLConnection cnx = null;

        try {
            cnx = request.post(httpURL);
            // checkResponse runs before the body is read; any exception from posting, checking or
            // loading is wrapped, with the URL, into a single ProcessCommandItemException.
            PostRequest.checkResponse(cnx);

            // The response text is returned only when readResponse is set, and always read as
            // ISO-8859-1.
            return readResponse ? PostRequest.loadTextResponse(cnx, "ISO-8859-1") : null;
        } catch (Exception e) {
            throw new ProcessCommandItemException(
                Msg.msg("cannotPostToHTTPServer", httpURL,
                    ThrowableUtil.reason(e)));
        }
    }

    /**
     * Lowercase extension and MIME type alternate, so contentType steps through the array two
     * entries at a time.
     */
    private final static String MIME_TYPES[] = {
        "zip", "application/zip",
        "jar", "application/x-java-archive",
        "xml", "application/xml",
    };

    /**
     * Returns null when the path has no extension or the extension is not in the table; e.g.
     * "out/App.JAR" lowercases to "jar" and gives application/x-java-archive.
     */
    private final static String contentType(String filePath)
    {
        String contentType = null;

        String extension = FileUtil.getExtension(filePath);
        if (extension != null) {
            extension = extension.toLowerCase();
            for (int i = 0; i < MIME_TYPES.length; i += 2) {
                if (MIME_TYPES[i].equals(extension)) {
                    contentType = MIME_TYPES[i+1];
                    break;
                }
            }
        }

        return contentType;
    }
}
