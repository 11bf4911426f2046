package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A multi-part/form-data document which can be POSTed to a HTTP server.
 * <p>
 * Before being "posted", a multi-part/form-data document is written like a
 * standard text file to a HttpURLConnection. 
 * <p>
 * Once the document has been posted, no new fields may be written to it.
 * Method done must always be called to release the connection.
 */
public class PostMultipartFormData
{
    /**
     * multipart bodies require CRLF line ends.
     */
    public static final String NEWLINE="\r\n";
    public static final String BOUNDARY_PREFIX="--";

    protected HttpURLConnection connection;
    protected String boundary;
    protected OutputStream out;

    public PostMultipartFormData(HttpURLConnection connection)
        throws IOException
    {
        this.connection=connection;

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");

        long now=System.currentTimeMillis();
        // Time-based in base 36, e.g. 1700000000000 gives "loyw3v28". It is not checked against
        // the content, so a part containing this line would corrupt the body.
        boundary="----------------------------------------"+
            Long.toString(now,36);

        connection.setRequestProperty(
            "Content-Type",
            "multipart/form-data; boundary="+boundary);

        // Must be the last step, since setRequestMethod and request properties cannot change once
        // the output stream is obtained.
        out=connection.getOutputStream();
    }

    public HttpURLConnection getConnection()
    {
        return connection;
    }

    public String getBoundary()
    {
        return boundary;
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    //-----------------------------------------------------------------

    /**
     * Writes a value multi-part/form-data-field (unquoted), encoded in
     * ISO-Latin-1 (us-ascii superset).    
     */
    public void writeField(String name, String value)
        throws IOException
    {
        writeField(name, value, "ISO-8859-1");
    }
    
    /**
     * Writes a value multi-part/form-data-field (unquoted), encoded in the
     * specified character set.      
     */
    public void writeField(String name, String value, String charsetName)
        throws IOException
    {
        writeBoundary();
        
        writeBytes(
                "Content-Disposition: form-data; name=" +
                quoteFieldName(name));
        writeBytes(NEWLINE);

        writeBytes("Content-Type: text/plain; charset="+charsetName);
        writeBytes(NEWLINE);

        writeBytes("Content-Transfer-Encoding: binary");
        writeBytes(NEWLINE);

        writeBytes(NEWLINE);
        
        // The value is the only part written in the caller's charset. Headers are US-ASCII.
        writeBytes(value,charsetName);

        writeBytes(NEWLINE);

        out.flush();
    }

    /**
     * Rejects names with CR, quote, backslash or non-ASCII chars instead of escaping them, e.g. ab
     * becomes "ab".
     */
    public static String quoteFieldName(String name)
        throws IOException
    {
        if (!isQtext(name))
            throw new IOException(
                    "not supported: '"+name+
                    "' is not a plain ASCII field name");

        StringBuffer buffer=new StringBuffer();
        buffer.append('"');
        buffer.append(name);
        buffer.append('"');

        return buffer.toString();
    }

    // qtext         =  <any TEXT except <">>
    // quoted-pair   =  "\" CHAR
    // TEXT          =  <any OCTET except CTLs, but including LWS>
    // LWS           =  [CRLF] 1*( SP | HT )
    // CTL           =  <any US-ASCII control char (octets 0 - 31) and DEL (127)>
    // CHAR          =  <any US-ASCII character (octets 0 - 127)>
    public static boolean isQtext(String s)
    {
        // Only CR among control chars is rejected, so LF or tab pass.
        int n=s.length();               
        int i=0;
        
        while (i < n) {
            char c=s.charAt(i++);
            
            switch (c) {
            case '\r': // CR
            case '"': 
            case '\\':
                return false;
            default:
                if (c > 127)
                    return false;
            }
        }
       
        return true;
    }
    
    /**
     * Writes the the contents of a file as a binary-multi-part/form-data-field.   
     */
    public void writeField(String name, File file)
        throws IOException
    {
        writeField(name, file, "application/octet-stream");
    }

    public void writeField(String name, File file, String contentType)
        throws IOException
    {
        writeBoundary();
        
        writeBytes(
                "Content-Disposition: form-data; name=" +
                quoteFieldName(name) +
                "; filename=" +
                quoteFieldName(file.getName()));
        
        writeBytes(NEWLINE);

        writeBytes("Content-Type: "+contentType);
        writeBytes(NEWLINE);

        // The length is read before copying. A file that changes meanwhile makes the header
        // disagree with the bytes sent.
        long length=file.length();
        writeBytes("Content-Length: "+length);
        writeBytes(NEWLINE);

        writeBytes("Content-Transfer-Encoding: binary");
        writeBytes(NEWLINE);

        // End of header
        writeBytes(NEWLINE);

        FileInputStream in=new FileInputStream(file);
        
        try {
            copyBytes(in,out);
        } finally {
            in.close();
        }

        writeBytes(NEWLINE);
        out.flush();
    }

    public static final void copyBytes(InputStream in, OutputStream out)
        throws IOException
    {
        byte[] buffer=new byte[8*1024];
        int nbytes;

        while ((nbytes=in.read(buffer)) != -1)
            out.write(buffer,0,nbytes);
    }

    /** 
     * Terminates and posts this document, without reading the response.
     */
    public void post()
        throws IOException
    {
        post(true,false);
    }

    /**
     * Writes the closing delimiter "--boundary--" and closes the stream, so writeField afterwards
     * fails on a null stream. With closeConn false, no response is checked, and the result is
     * always null.
     */
    public String post(boolean closeConn, boolean readResponse) 
        throws IOException
    {
        writeBytes(BOUNDARY_PREFIX);
        writeBytes(boundary);
        writeBytes(BOUNDARY_PREFIX);
        writeBytes(NEWLINE);

        out.flush();
        out.close();
        out=null;

        String response=null;

        if (closeConn) {
            int code=connection.getResponseCode();
            // Only 200, 201 and 204 count as success. Any other code, including redirects, throws.
            switch (code) {
            case HttpURLConnection.HTTP_OK:    // HTTP/1.0
            case HttpURLConnection.HTTP_CREATED: // HTTP/1.0
            case HttpURLConnection.HTTP_NO_CONTENT: // HTTP/1.0
                break;
            default:
                StringBuffer buffer=new StringBuffer();

                buffer.append("cannot POST to '");
                buffer.append(connection.getURL());
                buffer.append("': error ");
                buffer.append(code);

                String str=connection.getResponseMessage();
                if (str != null) {
                    buffer.append(": ");
                    buffer.append(str);
                }

                throw new IOException(buffer.toString());
            }

            // 204 has no body to read.
            if (code != HttpURLConnection.HTTP_NO_CONTENT && readResponse)
                response=readResponse();
        }

        return response;
    }

    private String readResponse() 
        throws IOException
    {
        // Non-text responses are ignored and yield null. The charset comes from the Content-Type
        // parameter, else ISO-8859-1.
        String contetType=connection.getContentType();

        if (contetType != null && contetType.startsWith("text/")) {
            String charsetName=FileUtil.contentTypeToCharsetName(contetType);
            if (charsetName == null)
                charsetName="ISO-8859-1";
            
            InputStream in=connection.getInputStream();
            
            try {
                String response=FileUtil.loadString(in,charsetName);
                return response;
            } finally {
                in.close();            
            }
        }
 
        return null;
    }
    
    /**
     * Safe to call after post(), since out is then null. It must always be called, even when a
     * write failed.
     */
    public void done()
    {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // Ignore anything
            }

            out=null;
        }

        connection.disconnect();
    }

    //-----------------------------------------------------------------

    /**
     * Writes the boundary and the following newline (NEWLINE) to the
     * underlying stream.              
     */
    public void writeBoundary()
        throws IOException
    {
        writeBytes(BOUNDARY_PREFIX);
        writeBytes(boundary);
        writeBytes(NEWLINE);
    }

    /**
     * Writes the US-ASCII-encoded bytes of the specified String to the
     * underlying stream.     
     */
    public void writeBytes(String string)
        throws IOException
    {
        writeBytes(string, "US-ASCII");
    }

    public void writeBytes(String string, String charsetName)
        throws IOException
    {
        // Throws UnsupportedEncodingException for an unknown charset name.
        byte[] bytes=string.getBytes(charsetName);
        out.write(bytes);
    }
}
