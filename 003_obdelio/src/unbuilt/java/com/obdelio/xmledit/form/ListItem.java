/*
 * Holds a list choice as a stored value with an optional display label, compared and hashed on
 * both fields with nulls allowed.
 */
package com.obdelio.xmledit.form;

public class ListItem
{
	public final String label;
	public final String value;

	public ListItem(String value)
	{
		this(null, value);
	}

	public ListItem(String label, String value)
	{
		// An empty value with no label gets a label from the message catalog, so the choice still
		// shows visible text in the list.
		if (value != null && value.length() == 0 && label == null)
		{
			label = Msg.msg("emptyString");
		}

		this.label = label;
		this.value = value;
	}

	@Override
	public String toString()
	{
		return (label == null) ? value : label;
	}

	@Override
	public int hashCode()
	{
		int hashCode = 0;

		if (label != null)
			hashCode ^= label.hashCode();
		if (value != null)
			hashCode ^= value.hashCode();

		return hashCode;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof ListItem))
			return false;

		ListItem other = (ListItem) obj;

		return (((label == null && other.label == null) ||
			(label != null && label.equals(other.label))) &&
			((value == null && other.value == null) ||
			(value != null && value.equals(other.value))));
	}
}
