/*
 * Represents a group element in one of two roles: a named definition that holds its sequence,
 * choice or all model group, or a reference to a named group with occurrence bounds. For a
 * reference, toParticle resolves the definition through LoadState and marks it as in progress
 * while its model group builds the particle. It then stamps the reference's own bounds onto that
 * particle. toParticle2 passes element consistency checking into the referenced group's model
 * group.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Particle;

import java.util.IdentityHashMap;

final class GroupInfo extends Info {
    /**
     * Set only for named definitions, and only when a sequence, choice or all child is present.
     */
    public ModelGroupInfo modelGroupInfo; // null for group with ref 
    public Name ref; // null for a named group definition
    public int minOccurs = 1;
    public int maxOccurs = 1;

    public GroupInfo(Info parent) {
        super(parent);
        modelGroupInfo = null;
        ref = null;
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext, SchemaErrors errors, SchemaErrors loadErrors) {
        super.init(element, schemaInfo, loadContext, errors, loadErrors);

        // NCName + targetNamespace, or null.
        name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace, null);

        // The presence of a name decides the role. A named definition keeps ref null and
        // occurrence bounds of 1..1, and never reads ref, minOccurs or maxOccurs.
        if (name != null) {
            // This is the definition of a GroupInfo with a non-null name.

            // Search for <sequence>, <choice>, <all>. 
            Node node = element.getFirstChild();
            // Only the first sequence, choice or all child is used. The loop stops there, and any
            // later model group children are not read.
            while (node != null) {
                // 4: element node.
                if (node.getType() == Node.Type.ELEMENT) {
                    Element child = (Element) node;
                    Name name = child.getName();
                    if (name == XSD_SEQUENCE) {
                        modelGroupInfo = new SequenceInfo(this);
                        modelGroupInfo.init(child, schemaInfo, loadContext,  errors, loadErrors);
                        break;
                    } else if (name == XSD_CHOICE) {
                        modelGroupInfo = new ChoiceInfo(this);
                        modelGroupInfo.init(child, schemaInfo, loadContext,  errors, loadErrors);
                        break;
                    } else if (name == XSD_ALL) {
                        modelGroupInfo = new AllInfo(this);
                        modelGroupInfo.init(child, schemaInfo, loadContext,  errors, loadErrors);
                        break;
                    }
                }
                node = node.getNextSibling();
            }
        } else {
            ref = getQNameAttribute(element, _REF, null);
            minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
            maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);
        }
    }

    /**
     * Meant for references. The particle comes from the referenced definition's model group,
     * written at the same index.
     */
    public boolean toParticle(Particle[] particles, int index,
                              LoadState loadState) {
        if ( !checkOccurs(minOccurs, maxOccurs, loadState) ) {
            return false;
        }

        // A 0..0 reference contributes no particle and never resolves the group.
        if ( (minOccurs == 0) && (maxOccurs == 0) ) {
            particles[index] = null;
            return true;
        }

        GroupInfo info = loadState.getGroupInfo(ref, this,
                                                "p-props-correct.1");
        if (info == null) {
            return false;
		}

        // Marks the group as being expanded. If it is already marked, as when group A refers to B
        // and B refers back to A, this returns true and expansion stops.
        if ( loadState.detectCircularComponent(NamedComponent.GROUP, ref, this,
                                               "p-props-correct.1") ) {
            return false;
		}

        boolean ok = info.modelGroupInfo.toParticle(particles, index,
                                                    loadState);
        // The mark is removed whether or not the build succeeded. Without this, a later sibling
        // reference to the same group would be taken for a cycle.
        loadState.undetectCircularComponent(NamedComponent.GROUP, ref);

        if (ok && particles[index] != null) {
            // The reference's bounds replace the ones on the model group's particle. Example: a
            // reference with minOccurs 0 and maxOccurs 2 produces a particle allowing 0..2.
            particles[index].setOccurs(minOccurs, maxOccurs);
        }

        return ok;
    }

    /**
     * Unlike toParticle, this does not mark the group as in progress. It only forwards eltDecls
     * into the referenced model group.
     */
    public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> eltDecls, LoadState loadState) {
        if ( (minOccurs == 0) && (maxOccurs == 0) ) {
            return true;
        }
        
        GroupInfo info = loadState.getGroupInfo(ref, this,
                                                "p-props-correct.1");
        if (info == null) {
            return false;
        }

        if ( !info.modelGroupInfo.toParticle2(eltDecls, loadState) ) {
            return false;
        }

        return true;
    }
}
