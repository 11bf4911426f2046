/*
 * When enabled, makes the text search and replace pane visible and calls findAgain(true) on it. It
 * is enabled only while a document view is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

public class TextFindPreviousAction extends AppAction
{
  public void doIt() {
    if (!isEnabled()) {
      return;
    }

    // Quick find.
    TextSearchReplacePane pane = (TextSearchReplacePane)
      app.ensurePartIsVisible("textSearchReplacePane");
    pane.findAgain(true);
  }

  public void updateEnabled() {
    boolean enable = (app.checkActiveDocumentView() != null);
    setEnabled(enable);
  }
}
