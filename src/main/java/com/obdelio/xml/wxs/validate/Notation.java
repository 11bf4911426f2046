/*
 * Carries a notation's name, its public and system identifiers, and a base URL; the three private
 * values are set only by the constructor and read through getters, while name is a public field.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;
import java.net.URL;

public class Notation implements Serializable
{
    public Name name;
    private String publicId;
    private String systemId; 
    private URL baseURL; 

    public Notation(Name name, String publicId, String systemId, URL baseURL)
    {
	this.name = name;
	this.publicId = publicId;
	this.systemId = systemId;
	this.baseURL = baseURL;
    }

    public Name getName()
    {
	return name;
    }

    public String getPublicId()
    {
	return publicId;
    }

    public String getSystemId()
    {
	return systemId;
    }

    public URL getBaseURL()
    {
	return baseURL;
    }
}
