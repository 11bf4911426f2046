/*
 * Receives each ToolBarRef child once its element ends, in addition to MergeList.
 */
package com.obdelio.xmleditapp.kit.gui;

interface ToolBarList extends MergeList {
    public void addToolBar(ToolBarRef toolBar);
}
