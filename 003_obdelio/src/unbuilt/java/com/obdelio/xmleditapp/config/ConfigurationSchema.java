/*
 * Lazily deserializes the configuration XMLSchema from the configuration.ser resource beside this
 * class and caches it in a static field. While the resource is absent or cannot be read, null is
 * returned and loading is tried again on the next call.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.xsd.validate.XMLSchema;

import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Provides singleton access to the configuration XMLSchema.
 */
public final class ConfigurationSchema
{
	private static XMLSchema INSTANCE = null;
	static Class configurationSchemaClass;
		
	public static XMLSchema getInstance()
	{
		if(INSTANCE == null) {
			if(configurationSchemaClass == null)
				configurationSchemaClass = 
					classForName("com.obdelio.xmleditapp.config.ConfigurationSchema");
			InputStream in = configurationSchemaClass.
				getResourceAsStream("configuration.ser");
			if(in != null) {
				try {
					ObjectInputStream oin = new ObjectInputStream(in);
					INSTANCE = (XMLSchema) oin.readObject();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		return INSTANCE;
	}

    static Class classForName(String name)
    {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException ex) {
	    // A missing class is rethrown as an Error, so callers need not handle a checked exception.
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
}
