package com.obdelio.xmleditapp.docset;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

import java.net.URL;
import java.util.Set;

/**
 * The DocumentSet interface models a <i>document set</i> i.e. a set of 
 * <i>interdependent</i> xml documents.
 * 
 * @see DocumentSetFactory
 */
public interface DocumentSet extends Constants
{
    /**
     * The document must be validated.
     */
    public static final int ACTION_VALIDATE = 1;
    
    /**
     * Every document belonging to the document set must be redrawn.
     */
    public static final int ACTION_REDRAW = 2;
    
    /**
     * At least one document belonging to the document set must be 
     * transcluded.
     */
    public static final int ACTION_TRANSCLUDE = 4;

    /**
     * Returns the specification URL for the document set.
     * 
     * @return The specification URL for the document set. This method
     * may return the same value as <code>getSourceURL()</code>.
     * 
     * @see com.obdelio.xml.doc.Constants#SOURCE_URL_PROPERTY
     */
    public URL getSpecificationURL();
    
    /**
     * Returns the set of the URLs of the member documents of this 
     * document set.
     * 
     * @return The set of the member URLs for the document set. 
     * Contains the same URLs as <code>getMemberURLs()</code>.
     */
    public Set<URL> getMemberURLSet();
    
    /**
     * Returns the array of the URLs of the member documents of this 
     * document set.
     * 
     * @return The array of the member URLs for the document set. 
     * Contains the same URLs as <code>getMemberURLSet()</code>.
     */
    public URL[] getMemberURLs();

    /**
     * Updates the document set.
     * 
     * @param context Context in which update is performed. May be null.
     * 
     * @return True if the document set has been updated.
     */
    public boolean update(Console context);
    
    /**
     * Tells which actions must be performed after a xml document 
     * related to this set has been updated.
     * 
     * @return The actions which must be performed: it is an integer
     * (bit mask) combining one or more of the following values:
     * ACTION_VALIDATE, ACTION_REDRAW and ACTION_TRANSCLUDE.
     */
    public int getActionsAfterUpdate(Document doc);
    
    // -----------------------------------------------------------------
    
    /**
     * Allows a client to "attach" a (key, value) pair to this document 
     * set.
     */
    public Object setClientProperty(Object key, Object value);
    
    /**
     * Returns null for an absent key; the value set by setClientProperty(key, null) removes the
     * key rather than storing null.
     */
    public Object getClientProperty(Object key);
}
