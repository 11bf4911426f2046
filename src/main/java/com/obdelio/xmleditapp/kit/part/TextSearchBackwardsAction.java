/*
 * When enabled, makes the text search and replace pane visible and calls search(true) on it. It is
 * enabled only while a document view is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

public final class TextSearchBackwardsAction extends AppAction
{
  public void doIt() {
    if (!isEnabled()) {
      return;
    }

    // Quick search.
    TextSearchReplacePane pane = (TextSearchReplacePane)
      app.ensurePartIsVisible("textSearchReplacePane");
    pane.search(true);
  }

  public void updateEnabled() {
    boolean enable = (app.checkActiveDocumentView() != null);
    setEnabled(enable);
  }
}
