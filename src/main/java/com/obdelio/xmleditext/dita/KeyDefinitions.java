package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.xml.doc.Node;

/**
 * The full key definitions (all the attributes of the defining topicrefs) of a DITA map. A
 * document set over a map implements this, next to {@link KeyDefs}.
 */
public interface KeyDefinitions
{
    /**
     * Returns the definition of <code>key</code> as seen from <code>context</code> (a node of a
     * document of the set), or null when the key is not defined.
     */
    KeyDefinition getKeyDefinition(String key, Node context);
}
