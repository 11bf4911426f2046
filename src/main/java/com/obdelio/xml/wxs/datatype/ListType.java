/*
 * Defines a list data type over a single item type: text is split on spaces, each piece is parsed
 * by the item type in order, and the results form a ListValue. checkFacets rejects an item type
 * that is a list or a union holding a list at any depth. Root-type equality and hashing follow the
 * item type, and the list length bounds are exposed through the ListDataType interface.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.ListDataType;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

public class ListType extends NonStringType
    implements ListDataType
{
    /**
     * Item type.
     */
    protected DataType itemType;

    /**
     * Shared zero-item result returned for empty text without calling the item type at all.
     */
    private static final ListValue EMPTY_LIST =
	new ListValue(new Value[0]);

    public ListType(DataType itemType)
    {
	this.itemType = itemType;
    }

    public DataType getItemType()
    {
	return itemType;
    }

    public int getSupportedFacets()
    {
	return 63;
    }

    public void checkFacets()
	throws InvalidTypeException
    {
	// Items must be atomic: no list, directly or inside a union.
	if (findListType(itemType)) {
	    throw new InvalidTypeException("cos-list-of-atomic", 
		Msg.msg("nonAtomicListItem"));
	}
    }

    /**
     * Recurses into union members, so a list nested in a union inside another union is still
     * found.
     */
    private static final boolean findListType(DataType type)
    {
	if (type instanceof ListType) {
	    return true;
	}

	if (type instanceof UnionType) {
	    DataType [] members = ((UnionType) type).getMemberTypes();

	    for (int i = 0; i < members.length; ++i) {
		if (findListType(members[i])) {
		    return true;
		}
	    }
	}

	return false;
    }

    protected int rootTypeHashCode()
    {
	return itemType.hashCode();
    }

    protected boolean sameRootType(DataType type)
    {
	if (!(type instanceof ListType)) {
	    return false;
	}

	return itemType.equals(((ListType) type).itemType);
    }

    protected Value doParse(String s, PrefixToNamespace p2n, UnparsedEntities unparsedEntities)
	throws InvalidDataException
    {
	if (s.length() == 0) {
	    return EMPTY_LIST;
	}

	// The first InvalidDataException thrown by the item type aborts the whole list, so no partial
	// ListValue is returned.
	String [] items = StringUtil.split(s, ' ');
	Value [] values = new Value[items.length];

	for (int i = 0; i < values.length; ++i) {
	    values[i] = itemType.parse(items[i], p2n, unparsedEntities);
	}

	return new ListValue(values);
    }

    public boolean isContextDependentDataType()
    {
	return itemType.isContextDependentDataType();
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append(Msg.msg("list"));
	buffer.append(" ");
	buffer.append(itemType.getDataTypeLabel(n2p));

	UnionType.appendEnumeration(itemType, n2p, buffer);
	return buffer.toString();
    }

    // ListDataType interface

    public com.obdelio.xml.validate.DataType getItemDataType()
    {
	return itemType;
    }

    public int getListMinLength()
    {
	// When bit 2 is clear no minimum has been set and 0 is returned; NMTOKENSType sets that bit
	// with minLength 1.
	return (facets & 2) != 0 ? minLength : 0;
    }

    public int getListMaxLength()
    {
	// When bit 4 is clear -1 is returned to mean no maximum.
	return (facets & 4) != 0 ? maxLength : -1;
    }
}
