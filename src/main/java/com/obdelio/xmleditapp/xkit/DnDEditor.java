/*
 * An Editor whose styled document view is a DnDDocumentPane. Overriding that factory method is its
 * only change from the base Editor.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmleditapp.dndview.DnDDocumentPane;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.Editor;

public class DnDEditor extends Editor {
   public DnDEditor(App app) {
      super(app);
   }

   protected StyledDocumentPane createStyledDocumentPane() {
      return new DnDDocumentPane();
   }
}

// end of DnDEditor.java
