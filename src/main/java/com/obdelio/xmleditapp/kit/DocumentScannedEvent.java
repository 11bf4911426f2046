/*
 * Document event carrying the set of registered processing-instruction target names. An instance
 * can be created empty and filled later with initialize, which sets the type to DOCUMENT_EVENT.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.doc.DocumentEvent;

import java.util.Set;

public final class DocumentScannedEvent extends DocumentEvent
{
    public Set<String> registeredPITargets;

    public DocumentScannedEvent() {}

    public DocumentScannedEvent(
        OpenedDocument docSupport,
        Set<String> registeredPITargets)
    {
        initialize(docSupport, registeredPITargets);
    }

    public void initialize(
        OpenedDocument docSupport,
        Set<String> registeredPITargets)
    {
        super.initialize(docSupport, Type.DOCUMENT_EVENT);

        this.registeredPITargets = registeredPITargets;
    }
}
