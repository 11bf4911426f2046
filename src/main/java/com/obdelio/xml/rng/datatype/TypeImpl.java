/*
 * Adapts one XML Schema DataType to the RELAX NG Datatype interface. Every check parses the
 * literal through doCreateValue, which first stores the caller's context so the inherited prefix
 * and entity lookups can use it. The public methods differ only in whether a failure becomes
 * false, null or a thrown exception.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.ENTITIESType;
import com.obdelio.xml.wxs.datatype.ENTITYType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.QNameType;
import com.obdelio.xml.wxs.datatype.Value;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeStreamingValidator;
import org.relaxng.datatype.ValidationContext;
import org.relaxng.datatype.helpers.StreamingValidatorImpl;

public class TypeImpl extends ValidationContextWrapper implements Datatype 
{
	private DataType dataType;
	
	public TypeImpl(DataType dataType)
	{
		this.dataType = dataType;
	}
	
/* ---- Extensions ---- */

	public DataType getDataType()
	{
		return dataType;
	}
	
/* ---- API ---- */

	public DatatypeStreamingValidator createStreamingValidator(
		ValidationContext context)
	{
		// The library helper collects the literal in pieces and then checks it through this
		// datatype.
		return new StreamingValidatorImpl(this, context);
	}

	public boolean isValid(String literal, ValidationContext context)
	{
		try {
			doCreateValue(literal, context);
		}
		catch (DatatypeException e)
		{
			return false;
		}

		return true;
	}

	public void checkValid(String literal, ValidationContext context)
		throws DatatypeException
	{
		doCreateValue(literal, context);
	}

	public Object createValue(String literal, ValidationContext context)
	{
		try {
			return doCreateValue(literal, context);
		}
		catch (DatatypeException e)
		{
			return null;
		}
	}

	private Object doCreateValue(String literal, ValidationContext context)
		throws DatatypeException
	{
		// The field keeps the context of the most recent call; valueOf reads it through the two
		// this arguments.
		this.context = context;

		try {
			return dataType.valueOf(literal, this, this);
		}
		catch (InvalidDataException e)
		{
			throw new DatatypeException(e.getMessage());
		}
	} 

	public boolean sameValue(Object value1, Object value2)
	{
		// Arguments that are not Value instances never compare equal, even when both are the same
		// object.
		if (value1 instanceof Value && value2 instanceof Value)
		return ((Value) value1).equals((Value) value2);

		return false;
	}

	public int valueHashCode(Object value)
	{
		return value.hashCode();
	}

	public int getIdType()
	{
		// instanceof also matches subclasses of these types; any other type reports 0, meaning no
		// ID role.
		if (dataType instanceof IDType)
		return ID_TYPE_ID;
		else if (dataType instanceof IDREFType)
		return ID_TYPE_IDREF;		
		else if (dataType instanceof IDREFSType)
		return ID_TYPE_IDREFS;
		else
		return 0;
	}

	public boolean isContextDependent()
	{
		return (dataType instanceof QNameType) ||
			(dataType instanceof ENTITYType) ||
			(dataType instanceof ENTITIESType) ||
			(dataType instanceof NOTATIONType);
	}
}
