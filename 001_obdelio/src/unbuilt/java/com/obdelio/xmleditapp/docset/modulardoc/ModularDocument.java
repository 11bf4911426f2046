/*
 * Treats a master document and the source URLs recorded on its nodes as one document set. The
 * constructor and update both run doUpdate. It rebuilds the member set from the master URL, the
 * root element's source URL and a recursive walk over every descendant node. getMemberURLSet and
 * getMemberURLs then return the results of the latest rebuild.
 */
package com.obdelio.xmleditapp.docset.modulardoc;

import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmleditapp.docset.DocumentSetBase;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * DocumentSet implementation for modular documents.
 */
public final class ModularDocument extends DocumentSetBase
{
    private final Document   masterDoc;
    private final URL        masterDocURL; // of masterDoc
    /**
     * Replaced by a new set on each rebuild, so a set returned earlier is not changed by later
     * updates.
     */
    private HashSet<URL> memberURLSet;
    private URL[]        memberURLs;

    public ModularDocument(Document masterDoc)
    {
        this.masterDoc = masterDoc;
        masterDocURL = masterDoc.getSourceURL();
        
        doUpdate(masterDoc);
    }
    
    public URL getSpecificationURL()
    {
        return masterDocURL;
    }
    
    public Set<URL> getMemberURLSet()
    {
        return memberURLSet;
    }
    
    public URL[] getMemberURLs()
    {
        return memberURLs;
    }
    
    /**
     * The context is ignored, and true is returned even when the members are unchanged.
     */
    public boolean update(Console context)
    {
        doUpdate(masterDoc);
        return true;
    }
    
    private void doUpdate(Document masterDoc)
    {
        memberURLSet = new HashSet<URL>();
        
        memberURLSet.add(masterDocURL);
        
        Element masterElem = masterDoc.getRootElement();
        URL sourceURL = 
            (URL) masterElem.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (sourceURL != null) {
            memberURLSet.add(sourceURL);
        }
        
        // Collect all available SOURCE_URL_PROPERTYs.
        collectMemberURLs(masterElem, memberURLSet);
        
        // A single URL means no node names a different source. For example, master a.xml whose
        // root also names a.xml gives {a.xml}, so the set is emptied and no members are reported.
        if (memberURLSet.size() == 1) {
            // Forget about a single URL.
            memberURLSet.clear();
            memberURLs = URLUtil.EMPTY_LIST;
        } else {
            memberURLs = memberURLSet.toArray(URLUtil.EMPTY_LIST);
        }
    }
    
    private void collectMemberURLs(Element parent, Set<URL> memberURLSet)
    {
        for (Node child = parent.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            URL sourceURL = 
                (URL) child.getProperty(Constants.SOURCE_URL_PROPERTY);
            if (sourceURL != null) {
                memberURLSet.add(sourceURL);
            }
            
            // Every child's property is checked above, but only elements are descended into.
            if (child.getType() == Node.Type.ELEMENT) {
                collectMemberURLs((Element) child, memberURLSet);
            }
        }
    }
}
