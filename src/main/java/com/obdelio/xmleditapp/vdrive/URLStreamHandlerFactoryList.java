/*
 * Holds an ordered list of URL stream handler factories without duplicates and acts as one factory
 * that asks them in turn. Adding or removing builds a new array rather than editing the old one,
 * and getAll returns that current array itself.
 */
package com.obdelio.xmleditapp.vdrive;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class URLStreamHandlerFactoryList
	implements URLStreamHandlerFactory {

	private URLStreamHandlerFactory[] factories;

	public URLStreamHandlerFactoryList() {
		factories = new URLStreamHandlerFactory[0];
	}

	public boolean add(URLStreamHandlerFactory factory) {
		// Duplicates are found by identity, not equals, so adding the same instance twice returns
		// false.
		if (index(factory) >= 0) { // already here
			return false;
		}

		int n = factories.length;
		URLStreamHandlerFactory[] a = new URLStreamHandlerFactory[n+1];
		System.arraycopy(factories, 0, a, 0, n);
		// The newest factory goes last, which makes it the first one asked.
		a[n] = factory;
		factories = a;
		return true;
	}

	private int index(URLStreamHandlerFactory factory) {
		for (int i = 0; i < factories.length; ++i) {
			if (factories[i] == factory) {
				return i;
			}
		}
		return -1;
	}

	public boolean remove(URLStreamHandlerFactory factory)
	{
		int index = index(factory);
		if (index < 0) { // not here
			return false;
		}

		// Example: removing index 1 of three copies element 0, then shifts element 2 into slot 1.
		URLStreamHandlerFactory[] a = new URLStreamHandlerFactory[factories.length-1];
		if (index > 0) {
			System.arraycopy(factories, 0, a, 0, index);
		}

		index += 1;
		int len = factories.length - index;
		if (len > 0) {
			System.arraycopy(factories, index, a, index-1, len);
		}

		factories = a;
		return true;
	}

	public URLStreamHandlerFactory[] getAll() {
		return factories;
	}

	// Implements URLStreamHandlerFactory
	//--------------------------------------------------------------------------

	/**
	 * Asks the factories, the most recently added first, and returns the
	 * first handler found, or null if none.
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Counting down lets later additions take precedence over earlier ones.
		for (int i = factories.length-1; i >= 0; --i) {
			URLStreamHandler handler =
				factories[i].createURLStreamHandler(protocol);
			if (handler != null) {
				return handler;
			}
		}

		return null;
    }
}
