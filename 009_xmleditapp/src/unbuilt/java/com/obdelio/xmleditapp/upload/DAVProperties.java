/*
 * Plain record of one WebDAV resource's properties; getcontentlength stays -1 until a length is
 * assigned, and lockdiscovery holds DAVLock entries.
 */
package com.obdelio.xmleditapp.upload;

import java.util.Date;

public final class DAVProperties {
    public String relativePath;
    public boolean isCollection;
    public Date creationdate;
    public String displayname;
    public long getcontentlength = -1;
    public String getcontentlanguage;
    public String getcontenttype;
    public String getetag;
    public Date getlastmodified;
    public byte[] supportedlock;
    public DAVLock[] lockdiscovery;
}
