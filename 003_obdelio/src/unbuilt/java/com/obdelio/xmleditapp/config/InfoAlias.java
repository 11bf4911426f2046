/*
 * Info whose storage key is the given actualType rather than its own derived type; it never loads
 * or saves anything, and both methods return false.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.List;

public abstract class InfoAlias extends Info
{
    public final String actualType;

    protected InfoAlias(String actualType)
    {
        this.actualType = actualType;
    }

    @Override
    public String getKey()
    {
        return actualType;
    }
    
    @Override
    public boolean load(Element e, LoadContext loadContext, List<LoadError> errors)
    {
        return false;
    }
    
    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element e)
    {
        return false;
    }
}
