/*
 * Reuses the image extraction flow as is, changing only the message keys, temp-file name suffix
 * and fallback extension.
 */
package com.obdelio.xmleditapp.command;

public class ExtractObject extends ExtractImage
{
	protected String msgPrefix() { 
		return "EO.";
	}

	protected String tempFileBaseNameSuffix() {
		return "_object";
	}

	protected String defaultSuffix() {
		return ".dat";
	}
}
