/*
 * Turns an attribute wildcard element into a Wildcard built from its namespace and processContents
 * attributes, keeping Wildcard.ANY when neither attribute is given.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.validate.NameWildcard;
import com.obdelio.xmledit.xsd.validate.Wildcard;

final class AnyAttributeInfo extends Info {
    public AnyAttributeInfo(Info parent) {
        super(parent);
    }

    public Wildcard wildcard = Wildcard.ANY;

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext context, SchemaErrors problems) {
        super.init(element, schemaInfo, context, problems);

        Namespace tns = schemaInfo.targetNamespace;
        NameWildcard allowedNamespaces = getNameWildcardAttribute(element,
            _NAMESPACE, tns, null);
        int processContents = getProcessContentsAttribute(element,
            _PROCESS_CONTENTS, -1);
        // Either attribute alone is enough to build a new Wildcard; the missing side falls back to
        // NameWildcard.ANY or to processContents 0, with -1 marking an absent processContents.
        if (allowedNamespaces != null || processContents != -1) {
            if (allowedNamespaces == null) {
                allowedNamespaces = NameWildcard.ANY;
            }
            if (processContents == -1) {
                processContents = 0;
            }
            wildcard = new Wildcard(allowedNamespaces, processContents);
        }
    }
}
