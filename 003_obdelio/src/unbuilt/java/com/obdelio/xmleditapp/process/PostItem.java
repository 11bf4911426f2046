/*
 * POSTs a multipart/form-data request to an HTTP URL, built from value fields and file fields
 * whose names, values and paths are substituted on each execution. execute validates the URL,
 * opens the connection through URLUtil and wraps it in PostMultipartFormData. It writes each field
 * in array order, then posts and optionally returns the response text. The PostMultipartFormData
 * is released in a finally block whatever the outcome.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Command item which POSTs multi-part/form-data.
 */
public final class PostItem extends ProcessCommandItem
{
    /** 
     * Encapsulates a field of a multi-part/form-data document.
     */
    public static abstract class Field
    {
        /**
         * Shared by both field kinds and substituted at execute time.
         */
        public String name; // Unsubstituted.
        
        protected Field(String name)
        {
            this.name = name;
        }
    }    

    /** 
     * Encapsulates a field of a multi-part/form-data document.
     */
    public static final class ValueField extends Field
    {
        // Field value (unsubstituted).
        public String value;
        
        public ValueField(String name, String value)
        {
            super(name);
            this.value = value;
        }
    }    
    
    /** 
     * Encapsulates a field of a multi-part/form-data document.
     */
    public static final class FileField extends Field
    {
        // File to be "posted" (unsubstituted). Relative to the base
        // directory.
        public String file;

        // Null means "application/octet-stream". Otherwise, the content
        // type is guessed from the extension of the file (.zip, .jar,
        // .xml).
        public String contentType;
        
        public FileField(String name, String file, String contentType)
        {
            super(name);

            this.file = file;
            this.contentType = contentType;
        }
    }
    
    private String url; // Unsubstituted.
    
    // Fields to "POST".
    private Field[] fields;

    // Value fields: string-value will be encoded using this character
    // set. Null means ISO-Latin-1.
    private String valueCharset;
    
    // After POSTing, read response?
    private boolean readResponse;
    
    public PostItem(String url, Field[] fields, String valueCharset, 
                    boolean readResponse)
    {
        this.url = url;
        this.fields = fields;
        
        // A null charset is replaced here, so getValueCharset never returns null.
        if (valueCharset == null)             
            valueCharset = "ISO-8859-1";
        
        this.valueCharset = valueCharset;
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
    
    public String getValueCharset()
    {
        return valueCharset;
    }
    
    public boolean isReadingResponse()
    {
        return readResponse;
    }
    
    public String execute(Document document, File directory,
                String[] name, String[] value, Console console)
        throws IOException, ProcessCommandItemException
    {
        String str=substitute(url,name,value);
        console.showMessage(Msg.msg("postingMultiPartFormData", str),
                            0);
        
        URL url_;
        
        try {
            url_=new URL(str);
            // Accepts any protocol starting with "http", so both http and https URLs pass. The
            // catch below converts this RuntimeException, and URL parse errors, into
            // ProcessCommandItemException.
            if (!url_.getProtocol().startsWith("http"))         
                throw new RuntimeException(Msg.msg("notAnHTTPURL",url_));
        } catch (Exception e) {
            throw new ProcessCommandItemException(
                MiscUtil.reason(e));
        }

        HttpURLConnection httpc=null;
        PostMultipartFormData postData=null;
        
        try {
            URLConnection conn=URLUtil.openConnection(url_);
            // A non-HTTP connection makes this cast throw, which is reported as a failure to
            // connect. The PostMultipartFormData constructor also sets the POST method and opens
            // the output stream here.
            httpc=(HttpURLConnection)conn;            
            
            postData=new PostMultipartFormData(httpc);
        } catch (Exception e) {
            throw new ProcessCommandItemException(
                Msg.msg("cannotConnectToHTTPServer", url_, MiscUtil.reason(e)));
        }

        try {
            for (int i=0; i < fields.length; ++i) {
                Field field=fields[i];

                String fieldName=substitute(field.name,name,value);

                if (field instanceof FileField) {
                    FileField fileField=(FileField)field;

                    str=substitute(fileField.file,name,value);
                    File file=resolve(str,directory);
                    console.showMessage(Msg.msg("postingFile", file, url_),
                                        0);

                    // Checked before anything is written for this field, so a missing file aborts
                    // the request before its part begins.
                    if (!file.isFile())
                        throw new ProcessCommandItemException(
                            Msg.msg("notAFile",file));
                        
                    str="application/octet-stream";

                    // A non-null contentType switches on guessing from the extension: .zip, .jar
                    // and .xml map to their types, and any other extension stays
                    // application/octet-stream. A null contentType keeps the octet-stream default.
                    if (fileField.contentType != null) {
                        String ext=FileUtil.fileExtension(file.getPath());

                        // Content type guessed from the file extension.
                        if ("zip".equalsIgnoreCase(ext))
                            str="application/zip";
                        else if ("jar".equalsIgnoreCase(ext))
                            str="application/x-java-archive";
                        else if ("xml".equalsIgnoreCase(ext))
                            str="text/xml";
                    }

                    postData.writeField(fieldName, file, str); 
                } else {
                    // Any field that is not a FileField is treated as a ValueField.
                    ValueField valueField=(ValueField)field;
                    String value_=substitute(valueField.value,name,value);
                    postData.writeField(fieldName, value_, valueCharset);
                }
            }
            
            // post(true, ...) writes the closing boundary and checks the response code; 200, 201
            // or 204 succeed. It reads the reply only when readResponse is set, the code is not
            // 204 and the content type is text.
            return postData.post(true,readResponse);
        } catch (Exception e) {
            throw new ProcessCommandItemException(
                Msg.msg("cannotPostToHTTPServer",
                        url_, MiscUtil.reason(e)));
        } finally {
            // postData is non-null here because a failed connection throws before this try. done
            // closes any open stream and disconnects.
            postData.done(); // Invariant.
        }
    }
}
