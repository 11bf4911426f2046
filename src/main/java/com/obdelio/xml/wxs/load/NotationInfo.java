/*
 * Captures a notation declaration: init reads its mandatory name plus optional public and system
 * identifiers from the element, and toNotation packages them with the element's location into a
 * Notation.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.wxs.validate.Notation;

final class NotationInfo extends Info {
    public String public_ = null;
    public String system = null;

    public NotationInfo(Info parent) {
        super(parent);
    }

    public void init(Element peer, SchemaInfo schemaInfo, LoadContext loadContext,
            SchemaErrors errors, SchemaErrors loadErrors) {

        super.init(peer, schemaInfo, loadContext, errors, loadErrors);

        // NAME is mandatory
        name = getNCNameAttribute(peer, _NAME, schemaInfo.targetNamespace, null);

        // PUBLIC and SYSTEM are optional
        public_ = peer.getTokenAttribute(_PUBLIC, null);
        // Both identifier lookups pass null as the fallback, so an absent attribute leaves its
        // field null.
        system = peer.getAnyURIAttribute(_SYSTEM, null);
    }

    public Notation toNotation(LoadState loadState) {
        return new Notation(name, public_, system, getLocation());
    }
}
