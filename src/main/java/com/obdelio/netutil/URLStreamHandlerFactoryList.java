/*
 * Combines several URLStreamHandlerFactory instances into one, asking the most recently added
 * factory first and returning the first non-null handler. add and remove replace the array with a
 * fresh copy under the lock, so an array returned by getAll is not modified by this class
 * afterwards.
 */
package com.obdelio.netutil;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class URLStreamHandlerFactoryList
    implements URLStreamHandlerFactory
{
    private URLStreamHandlerFactory[] factories;
    
    public URLStreamHandlerFactoryList()
    {
        factories = new URLStreamHandlerFactory[0];
    }
    
    /**
     * Duplicates are found by identity, so the same instance is stored once and a second add
     * returns false.
     */
    public synchronized boolean add(URLStreamHandlerFactory factory)
    {
        if (indexOf(factory) >= 0) {
            return false;
        }
        
        int len = factories.length;
        URLStreamHandlerFactory[] f = 
            new URLStreamHandlerFactory[len + 1];
        
        System.arraycopy(factories, 0, f, 0, len);
        f[len] = factory;
        
        factories = f;
        return true;
    }
    
    private int indexOf(URLStreamHandlerFactory factory)
    {
        for (int i = 0; i < factories.length; ++i) {
            if (factories[i] == factory) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Example: removing b from [a, b, c] copies a, then copies c into slot 1, giving [a, c].
     */
    public synchronized boolean remove(URLStreamHandlerFactory factory)
    {
        int i = indexOf(factory);
        if (i < 0) {
            return false;
        }
        
        URLStreamHandlerFactory[] f = 
            new URLStreamHandlerFactory[factories.length - 1];
        
        if (i > 0) {
            System.arraycopy(factories, 0, f, 0, i);
        }
        
        ++i;
        int n = factories.length - i;
        if (n > 0) {
            System.arraycopy(factories, i, f, i - 1, n);
        }
        
        factories = f;
        return true;        
    }
    
    public synchronized URLStreamHandlerFactory[] getAll()
    {
        return factories;
    }
    
    public synchronized URLStreamHandler createURLStreamHandler(String protocol)
    {
        for (int i = factories.length - 1; i >= 0; --i) {
            URLStreamHandler handler = 
                factories[i].createURLStreamHandler(protocol);
            if (handler != null) {
                return handler;
            }
        }
        
        return null;
    }
}
