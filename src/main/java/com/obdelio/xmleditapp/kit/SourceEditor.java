package com.obdelio.xmleditapp.kit;

import java.awt.Component;

/**
 * To be implemented by any "source editor" that can be assigned to a
 * document.
 */
public interface SourceEditor
{
    public Component getEditorComponent();
    public Component getTextEditorComponent();
    public void editorInstalled(OpenedDocument openedDoc);
    /**
     * Whether the source text must be saved back into the document.
     */
    public boolean isSaveSourceNeeded();
    public void editorUninstalled(OpenedDocument openedDoc);
}
