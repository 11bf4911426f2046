package com.obdelio.xml.validate;

/**
 * Tagging interface implemented by the data types of the attributes 
 * whose value is an ID (e.g. <tt>xml:id</tt>, DTD/W3C XML Schema type 
 * <tt>ID</tt>).
 */
public interface IDDataType extends DataType
{
}
