/*
 * Provides the client-property store and the default post-update action shared by document set
 * implementations; subclasses supply the URL and update methods.
 */
package com.obdelio.xmleditapp.docset;

import com.obdelio.xml.doc.Document;

import java.util.HashMap;

/**
 * Base class for implementations of the DocumentSet interface.
 * 
 * @see DocumentSet
 */
public abstract class DocumentSetBase implements DocumentSet
{
    /**
     * Holds the pairs attached through setClientProperty; a null value is never stored.
     */
    protected HashMap<Object, Object> clientProperties;
    
    protected DocumentSetBase()
    {
        clientProperties = new HashMap<Object, Object>();
    }
    
    /**
     * Always returns DocumentSet.ACTION_VALIDATE.
     */
    public int getActionsAfterUpdate(Document doc)
    {
        return DocumentSet.ACTION_VALIDATE;
    }
    
    /**
     * A null value removes the key instead of storing it; either way the previous value, or null,
     * is returned.
     */
    public Object setClientProperty(Object key, Object value)
    {
        if (value == null) {
            return clientProperties.remove(key);
        } else {
            return clientProperties.put(key, value);
        }
    }
    
    public Object getClientProperty(Object key)
    {
        return clientProperties.get(key);
    }
}
