/*
 * Receives UndoManagerEvent notifications that carry the manager and the cause.
 */
package com.obdelio.xmledit.edit;

public interface UndoManagerListener
{
    public void undoManagerChange(UndoManagerEvent ue);
}
