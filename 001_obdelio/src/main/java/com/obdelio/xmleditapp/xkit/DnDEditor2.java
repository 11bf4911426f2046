package com.obdelio.xmleditapp.xkit;

import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmleditapp.dndview.DnDDocumentPane;
import com.obdelio.xmleditapp.kit.Editor;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * Editor for a multi-document app: pressing the mouse in its pane makes it the active editor.
 */
public class DnDEditor2 extends Editor {
   public DnDEditor2(MultiDocApp app) {
      super(app);
   }

   protected StyledDocumentPane createStyledDocumentPane() {
      return new DnDDocumentPane() {
	    protected void processEvent(AWTEvent e) {
	       if (e.getID() == MouseEvent.MOUSE_PRESSED) {
		  // Activation happens before normal event processing, so the press is then handled by the
		  // newly active editor.
		  if (DnDEditor2.this.app.getActiveEditor() != DnDEditor2.this) {
		     ((MultiDocApp) DnDEditor2.this.app).changeActiveEditor(DnDEditor2.this);
		  }
	       }
	       super.processEvent(e);
	    }
	 };
   }
}

// end of DnDEditor2.java
