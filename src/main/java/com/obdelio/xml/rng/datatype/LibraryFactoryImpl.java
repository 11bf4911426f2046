/*
 * Hands out one lazily created LibraryImpl, shared by all later calls, for the XML Schema
 * datatypes namespace URI, and returns null for any other URI.
 */
package com.obdelio.xml.rng.datatype;

import org.relaxng.datatype.DatatypeLibrary;
import org.relaxng.datatype.DatatypeLibraryFactory;

public class LibraryFactoryImpl implements DatatypeLibraryFactory
{
	private DatatypeLibrary lib;
	
	public LibraryFactoryImpl()
	{
		lib = null;
	}
	
	public DatatypeLibrary createDatatypeLibrary(String uri)
	{
		if (!"http://www.w3.org/2001/XMLSchema-datatypes".equals(uri))
		return null;
		
		if (lib == null)
		lib = new LibraryImpl();
		
		return lib;
	}
}
