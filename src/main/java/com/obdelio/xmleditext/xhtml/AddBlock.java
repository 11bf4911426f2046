package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xmledit.cmd.edit.AddBlockInFlow;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Action for adding block elements in a flow. The allowed inline content is
 * the one allowed in a ``p`` element.
 *
 */
public class AddBlock extends AddBlockInFlow {
	/**
	 * A null or empty parameter yields false without attempting to parse anything.
	 */
	protected boolean parseInsertName(String parameter,
		Document document)
	{
		return ((parameter != null) && (parameter.length() != 0)) ?
			doParseInsertName(parameter, 0, document) : false;
	}

	protected Map<Name, Name> doGetInlineNames(Document document,
		DocumentType dtd, String parameter)
	{	
		// Inline names are those a p element allows in the namespace of insertName; the parameter
		// is ignored.
		Map<Name, Name> names = new IdentityHashMap<Name, Name>();
		getChildElementNames(dtd, Name.get(insertName.namespace, "p"), names);
		return names;
	}
}
