package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.xsd.datatype.TimeValue;

import java.util.Date;

/** This class represents a time Variant, based on a Date object.
 */
public final class TimeVariant extends DateVariantBase
{
	/** Creates a new TimeVariant from a Date object. */
	public TimeVariant(Date d)
	{
		super(d);
	}

	// Variant methods
	
	public String convertToString()
	{
		// Formats as an XML Schema time value; the cast fails unless obj holds a Date.
		return TimeValue.fromDate((Date) obj).format();
	}		
}
