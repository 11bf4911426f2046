/*
 * Receives NodePath's single-click selections of a path item.
 */
package com.obdelio.xmledit.dialog;

import java.util.EventListener;

public interface NodePathListener extends EventListener {
    public void nodeSelected(NodePathEvent ev);
}
