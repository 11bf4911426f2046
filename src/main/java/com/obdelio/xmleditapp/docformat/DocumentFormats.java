/*
 * Keeps a registry of DocumentFormat instances and uses one to load or save a document. register
 * adds or replaces formats by name in an array guarded by LOCK, and get and getBySuffix look them
 * up. loadDocument picks a format, loads, checks required properties and runs the standard
 * document processing. It then records the format in a map stored as a document property, which
 * saveDocument later reads to choose the saver.
 */
package com.obdelio.xmleditapp.docformat;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;

import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Record of the custom document loaders/savers.
 * <p>
 * DocumentFormats is also responsible for retrieving a custom document 
 * loader/saver from the properties of a Document.
 */
public final class DocumentFormats
{
    /**
     * The document "property" under which, after loadDocument() completes 
     * successfully, a DocumentFormat is "stored" (as a value in a HashMap).
     */
    public static final Name DOCUMENT_FORMAT_INFO_PROPERTY = 
        Name.get(Constants.PROPERTY_NAMESPACE, "documentFormatInfo");

    /**
     * Meaning: value is a DocumentFormat.
     */
    public static final String DOCUMENT_FORMAT_KEY = "documentFormat";

    public static final String CONTENT_TYPE_KEY = "contentType";
   
    // -----------------------------------------------------------------
    
    private static final Object LOCK = new Object();

    /**
     * Replaced by a larger copy for each new name rather than grown in place; starts empty.
     */
    private static DocumentFormat[] documentFormats = new DocumentFormat[0];

    private DocumentFormats()
    {
    }

    /**
     * A format whose name is already registered takes that slot and keeps its position; otherwise
     * it goes at the end, so names stay unique in the array.
     */
    public static void register(DocumentFormat format)
    {
        synchronized (LOCK) {
            String name = format.getName();
          
            int len = documentFormats.length;
            for (int i = 0; i < len; ++i) {
                if (documentFormats[i].getName().equals(name)) {
                    // Replaces the format having the same name.
                    documentFormats[i] = format;
                    return;
                }
            }
            
            DocumentFormat[] temp = new DocumentFormat[len + 1];
            System.arraycopy(documentFormats, 0, temp, 0, len);
            temp[len] = format;
            documentFormats = temp;
        }
    }
    
    /**
     * Returns the registry array itself, not a copy. A later register with an existing name writes
     * into this same array, while a new name leaves it unchanged.
     */
    public static DocumentFormat[] getAll()
    {
        synchronized (LOCK) {
            return documentFormats;
        }
    }
    
    public static DocumentFormat get(String name)
    {
        synchronized (LOCK) {
            // Scans from the end; since names are unique, the direction does not change the
            // result.
            for (int i = documentFormats.length-1; i >= 0; --i) {
                DocumentFormat format = documentFormats[i];
                if (format.getName().equals(name)) {
                    return format;
                }
            }
            
            return null;
        }
    }
    
    public static DocumentFormat getBySuffix(String format)
    {
        synchronized (LOCK) {
            // Scanning from the end makes the most recently appended format win when several
            // support the same suffix; a replaced format keeps its earlier slot.
            for (int i = documentFormats.length-1; i >= 0; --i) {
                DocumentFormat df = documentFormats[i];
                if (df.supportsFormat(format)) {
                    return df;
                }
            }
            
            return null;
        }
    }
    
    public static Document loadDocument(URL url, DocumentFormat format) 
        throws Exception
    {
        // With no format given, the choice comes from the URL's base name; without a base name
        // nothing can be chosen, so null is returned rather than an exception.
        if (format == null) {
            String basename = URLUtil.getBaseName(url);
            if (basename == null) {
                return null;
            }
            
            format = getBySuffix(basename);
        }
        
        if (format == null) {
            return null;
        }
        
        // The loader must set both properties checked below. If either is missing, a
        // RuntimeException with a localized message naming the URL and the property is thrown, and
        // the loaded document is dropped.
        Document doc = format.loadDocument(url);
        
        // Check that the DocumentFormat has set the required properties.
        int n = 2;
        Name[] names = new Name[n];
        names[0] = Constants.SOURCE_URL_PROPERTY;
        names[1] = Constants.NAMESPACE_PREFIX_MAP_PROPERTY;
        
        for (int i = 0; i < n; ++i) {
            if (!doc.hasProperty(names[i])) {
                String msg = Msg.msg("missingDocProperty", 
                        URLUtil.toLabel(url),
                        names[i].localPart);
                throw new RuntimeException(msg);
            }
        }
        
        // Detect the document type and process the document as 
        // LoadDocument.load() would do.
        DocumentTypeSpec dts = null;
        DocumentTypeDetector docTypeDetector = 
            LoadDocument.getDocumentTypeDetector();
        // Detection is optional; with no detector, dts stays null and process receives null.
        if (docTypeDetector != null) {
            dts = docTypeDetector.detectDocumentType(doc.getRootElement(), 
                    null);
        }
        LoadDocument.process(doc, dts, 0, null, null, null);
        
        // Recorded last, only after the checks and processing succeed, so saveDocument finds a
        // format only on documents loaded here or tagged through setDocumentFormatInfo.
        setDocumentFormatInfo(doc, DOCUMENT_FORMAT_KEY, format);
        return doc;
    }
    
    public static boolean saveDocument(Document doc, OutputStream os) 
        throws Exception
    {
        Object value = getDocumentFormatInfo(doc, DOCUMENT_FORMAT_KEY); 
        DocumentFormat format = (DocumentFormat) value;
        // A document with no recorded format returns false without writing anything to os.
        if (format == null) {
            return false;
        }
        
        format.saveDocument(doc, os);
        return true;
    }
    
    public static void setDocumentFormatInfo(Document doc, 
        String key, Object value)
    {
        // The info is stored in a HashMap attached to the document.
        // A null value removes the key.
        Map hashMap = (Map) doc.getProperty(DOCUMENT_FORMAT_INFO_PROPERTY);
        // With no map and a null value there is nothing to remove, so no empty map is created.
        if (hashMap == null) {
            if (value == null) {
                return;
            } else {
                hashMap = new HashMap();
                doc.putProperty(DOCUMENT_FORMAT_INFO_PROPERTY, hashMap);
            }
        }
        
        if (value == null) {
            hashMap.remove(key);
        } else {
            hashMap.put(key, value);
        }
    }
    
    public static Object getDocumentFormatInfo(Document doc, String key)
    {
        // The info is stored in a HashMap attached to the document.
        Map hashMap = (Map) doc.getProperty(DOCUMENT_FORMAT_INFO_PROPERTY);
        if (hashMap != null) {
            return hashMap.get(key);
        } else {
            return null;
        }
    }
}
