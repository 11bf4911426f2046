package com.obdelio.xmleditapp.kit;

import java.net.URL;

public interface NewDocumentService
{
    /**
     * Presumably the key under which this service is looked up; the other services use the same
     * pattern.
     */
    public static final String PART_ID = "newAction";

    /**
     * Create a new document of a given type from a given template.
     * @param docType document type or null.
     * @param templateName template name or null (builtin template).
     * @param url URL of the new document or null.
     * @param modal whether a successful or cancelled creation must be reported
     * with an Alert (modal dialog).
     * @return true on success, false otherwise.
     */
    public boolean newDocument(String docType, 
			       String templateName, 
			       URL url,
			       boolean modal);
    
    /**
     * Create a new document from a given template.
     * @param template URL of template or null (builtin template).
     * @param target URL of new document.
     * @param modal whether a successful or cancelled creation must be reported
     * with an Alert (modal dialog).
     * @return true on success, false otherwise.
     */
    public boolean newDocument(URL template, URL target, boolean modal);
}
