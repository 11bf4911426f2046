/*
 * Gives the per-document callbacks of AppPart2 empty bodies, so subclasses override only the
 * events they react to; the rest comes from AppPartBase.
 */
package com.obdelio.xmleditapp.kit;

/**
 * Base class for all AppPart2 implementations.
 */
abstract public class AppPart2Base extends AppPartBase implements AppPart2
{
    ///////////////////////////////////////////////////////////////////////
    // Callbacks.

    @Override
    public void namespacePrefixesChanged(OpenedDocument doc)
    {}

    @Override
    public void saveStateChanged(OpenedDocument doc)
    {}

    @Override
    public void validityStateChanged(OpenedDocument doc)
    {}

    @Override
    public void undoStateChanged(OpenedDocument doc)
    {}

    @Override
    public void editingContextChanged(OpenedDocument doc)
    {}
}
