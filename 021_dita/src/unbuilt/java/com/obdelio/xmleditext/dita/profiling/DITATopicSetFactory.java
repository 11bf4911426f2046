package com.obdelio.xmleditext.dita.profiling;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditext.dita.TopicSetFactory;

import java.awt.Component;

/**
 * A subclass of {@link com.obdelio.xmleditext.dita.TopicSetFactory}
 * which creates topic sets based on {@link DITATopicSet}.
 *
 */
public final class DITATopicSetFactory extends TopicSetFactory {
    /**
     * Each set gets this factory's style sheet URL and the owner, which DITATopicSet uses to find
     * the opened map.
     */
    public DocumentSet createDocumentSet(Document mapDocument, Component owner)
        throws Exception {
        return new DITATopicSet(mapDocument, this.styleSheetURL, owner);
    }
}
