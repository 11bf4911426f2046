/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse.io;

import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.CommentEvent;
import com.jclark.xml.parse.EndDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.EndEntityReferenceEvent;
import com.jclark.xml.parse.EndPrologEvent;
import com.jclark.xml.parse.MarkupDeclarationEvent;
import com.jclark.xml.parse.ProcessingInstructionEvent;
import com.jclark.xml.parse.StartDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.parse.StartEntityReferenceEvent;

import java.io.IOException;

/**
 * Receives the events of a parse, in document order. An IOException thrown here stops the parse
 * and comes out of {@link Parser#parseDocument} unchanged.
 */
public interface Application
{
    /**
     * Unlike XP's Application, this interface has no startDocument, endDocument or CDATA section
     * events.
     */
    void startDocumentTypeDeclaration(StartDocumentTypeDeclarationEvent event)
        throws IOException;

    void markupDeclaration(MarkupDeclarationEvent event)
        throws IOException;

    void endDocumentTypeDeclaration(EndDocumentTypeDeclarationEvent event)
        throws IOException;

    void endProlog(EndPrologEvent event)
        throws IOException;

    void startElement(StartElementEvent event)
        throws IOException;

    void endElement(EndElementEvent event)
        throws IOException;

    void characterData(CharacterDataEvent event)
        throws IOException;

    void processingInstruction(ProcessingInstructionEvent event)
        throws IOException;

    void comment(CommentEvent event)
        throws IOException;

    void startEntityReference(StartEntityReferenceEvent event)
        throws IOException;

    void endEntityReference(EndEntityReferenceEvent event)
        throws IOException;
}
