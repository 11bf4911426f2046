/*
 * Supplies the attribute-editing command with a value list for attributes that the element's
 * profile set defines. The extension is built once per attribute definition and stored as a
 * property on that definition, so later requests for the same attribute reuse it. Elements outside
 * a document, documents without a profile set, and attributes the set does not define all get
 * null.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;

final class SetAttributeExtensionFactory 
    implements SetAttribute.ExtensionFactory
{
    private static final String EXTENSION_PROP = 
        "com.obdelio.xmleditext.profiling.SetAttributeExtensionFactory.extension";

    @Override
    public SetAttribute.Extension getExtension(Element elem, Name attrName)
    {
        Document doc = elem.getDocument();
        if (doc == null)
            return null;

        ProfileSet profileSet = ProfileManager.getProfileSet(doc, null);
        if (profileSet == null)
            return null;

        AttributeDefinition attrDef =
            profileSet.attributes.getAttributeDefinition(attrName);
        if (attrDef == null)
            return null;

        SetAttribute.Extension extension = 
            (SetAttribute.Extension) attrDef.getProperty(EXTENSION_PROP);

        if (extension == null) {
            extension = createExtension(attrDef);
            attrDef.putProperty(EXTENSION_PROP, extension);
        }

        return extension;
    }

    private static SetAttribute.Extension createExtension(AttributeDefinition
                                                                   attrDef)
    {
        int numValues = attrDef.values.length;
        SetAttribute.ListItem[] values = new SetAttribute.ListItem[numValues];

        boolean multiToken = false;

        for (int i = 0; i < numValues; ++i) {
            String value = attrDef.values[i];
            values[i] = new SetAttribute.ListItem(value, null);

            // multiToken is set as soon as any allowed value contains a space, such as "high
            // contrast".
            if (!multiToken && value.indexOf(' ') >= 0)
                multiToken = true;
        }

        boolean multiValued;
        char valueSeparator;

        // A separator of 0 marks a single-valued attribute, for which a space is still passed as
        // the separator. Any other separator makes the list multi-valued and split on that
        // character; values {a, b} with ',' give a multi-valued list separated by ','.
        if (attrDef.separator == 0) {
            multiValued = false;
            valueSeparator = ' ';
        } else {
            multiValued = true;
            valueSeparator = attrDef.separator;
        }
        
        SetAttribute.List list = 
            new SetAttribute.List(values, true, multiToken,
                                  multiValued, valueSeparator);

        return new SetAttribute.Extension(attrDef.name, null,
                                          "*", Name.ANY_NAME,
                                          list, list);
    }
}
