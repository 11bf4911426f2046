/*
 * Loads an element wildcard: init reads the namespace, processContents and occurrence attributes,
 * and toParticle later turns them into a WildcardParticle in a caller's buffer slot. Both
 * occurrence bounds default to 1, and the wildcard stays Wildcard.ANY unless a namespace or
 * processContents attribute is present.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.validate.NameWildcard;
import com.obdelio.xmledit.xsd.validate.Particle;
import com.obdelio.xmledit.xsd.validate.Wildcard;
import com.obdelio.xmledit.xsd.validate.WildcardParticle;

import java.util.Hashtable;

final class AnyInfo extends Info {
    public AnyInfo(Info parent) {
        super(parent);
    }

    public Wildcard wildcard = Wildcard.ANY;
    public int minOccurs = 1;
    public int maxOccurs = 1;

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext context, SchemaErrors problems) {
        super.init(element, schemaInfo, context, problems);

        Namespace tns = schemaInfo.targetNamespace;
        NameWildcard allowedNamespaces = getNameWildcardAttribute(element,
            _NAMESPACE, tns, null);
        int processContents = getProcessContentsAttribute(element,
            _PROCESS_CONTENTS, -1);

        minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
        maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);

        // As for attribute wildcards, a missing namespace list becomes NameWildcard.ANY and a
        // missing processContents, read as -1, becomes 0.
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

    public boolean toParticle(Particle[] buffer, int index, LoadState state) {
        if (!checkOccurs(minOccurs, maxOccurs, state)) {
            return false;
        }

        // A wildcard that can occur at most zero times contributes nothing, so its slot is set to
        // null rather than holding an empty particle.
        if (minOccurs == 0 && maxOccurs == 0) {
            buffer[index] = null;
        } else {
            buffer[index] = new WildcardParticle(wildcard, minOccurs, maxOccurs);
        }

        return true;
    }

    /**
     * A wildcard refers to no model group, so the second pass has nothing to resolve and always
     * succeeds.
     */
    public boolean toParticle2(Hashtable modelGroups, LoadState state) {
        return true; // Nothing more to do.
    }
}
