/*
 * An Editor for a MultiDocApp whose styled view is a DnDDocumentPane2 constructed with this
 * editor.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmleditapp.kit.Editor;

public class DnDEditor2 extends Editor {
   public DnDEditor2(MultiDocApp app) {
      super(app);
   }

   protected StyledDocumentPane createStyledDocumentPane() {
      return new DnDDocumentPane2(this);
   }
}

// end of DnDEditor2.java
