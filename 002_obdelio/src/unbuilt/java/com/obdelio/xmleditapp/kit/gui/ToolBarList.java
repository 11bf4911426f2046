/*
 * Lets a finished ToolBarRef register with the loader that encloses it.
 */
package com.obdelio.xmleditapp.kit.gui;

interface ToolBarList {
    void addToolBar(ToolBarRef toolBar);
}
