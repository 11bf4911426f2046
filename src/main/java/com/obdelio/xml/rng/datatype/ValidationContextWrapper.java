/*
 * Exposes a RELAX NG ValidationContext as this library's prefix and unparsed-entity lookups;
 * subclasses set the context before use, and with none set no prefix resolves and no entity counts
 * as unparsed.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import org.relaxng.datatype.ValidationContext;

class ValidationContextWrapper implements PrefixToNamespace, UnparsedEntities
{
	protected ValidationContext context;
	
	public Namespace prefixToNamespace(String prefix)
	{
		if (context == null)
		return null;
		
		String uri = context.resolveNamespacePrefix(prefix);
		return (uri == null) ? null : Namespace.get(uri);
	}
		
	public boolean isUnparsedEntity(String name)
	{
		if (context == null)
		return false;
		
		return context.isUnparsedEntity(name);
	}
}
