/*
 * Records one configuration loading problem as the source URL, line and column of the offending
 * element, plus a message looked up by key through Msg.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;

import java.net.URL;
import java.util.List;

/**
 * Loading errors.
 */
public final class LoadError
{
	public final URL location;
	public final int line;
	public final int column;
	public final String message;
	
	public LoadError(Element element, String message)
	{
		this.location = element.getSourceURL();
		
		int[] lineColumn = (int[]) 
			element.getProperty(com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);
		// Elements without a line/column property get -1 for both line and column.
		if (lineColumn == null)
			line = column = -1;
		else
		{
			line = lineColumn[0];
			column = lineColumn[1];
		}
		
		this.message = message;
	}
	
	public String getMessageWithLocation()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Msg.msg("location", location, line, column));
		sb.append(": ");
		sb.append(message);
		
		return sb.toString();
	}
	
	public static void add(List<LoadError> errors, 
		Element element, String key)
	{
		errors.add(new LoadError(element, Msg.msg(key)));
	}
	
	/**
	 * The args fill in the message looked up by key, e.g. unknownElement with the element's local
	 * name.
	 */
	public static void add(List<LoadError> errors, 
		Element element, String key, Object... args)
	{
		errors.add(new LoadError(element, Msg.msg(key, args)));
	}
}
