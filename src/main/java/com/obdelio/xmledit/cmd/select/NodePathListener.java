/*
 * Called by NodePath when a single press lands on a path tag.
 */
package com.obdelio.xmledit.cmd.select;

import java.util.EventListener;

/**
 * @see NodePath
 */
public interface NodePathListener extends EventListener
{
    void nodeSelected(NodePathEvent ev);
}
