/*
 * A small replacement for the DITA converter's preprocess API (LoadedTopic), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.ditac.preprocess;

import org.w3c.dom.Element;

/**
 * A topic referenced by the map, within its loaded document.
 */
public class LoadedTopic {
    private final LoadedDocument document;
    public final String topicId;
    public final Element element;

    public LoadedTopic(LoadedDocument document, Element element) {
        this.document = document;
        this.element = element;
        this.topicId = element.getAttributeNS(null, "id");
    }

    /**
     * The document containing this topic.
     */
    public LoadedDocument getAncestorDocument() {
        return document;
    }
}
