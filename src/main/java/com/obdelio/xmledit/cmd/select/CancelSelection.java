/*
 * Command that clears any selection by removing the MARK, SELECTED and SELECTED2 marks in one
 * beginMark/endMark group, leaving the dot in place; it is enabled whenever the view has a
 * document.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public class CancelSelection extends RecordableCommand {
	public CancelSelection() {
	}
	
	public boolean prepare(DocumentView view, String data, int x, int y) {
		return view.getDocument() != null;
	}
	
	protected Object doExecute(
		DocumentView view, String data, int x, int y) {
		
		MarkManager markManager = view.getMarkManager();
		
		markManager.beginMark(); 
		markManager.remove("MARK");
		markManager.remove("SELECTED");
		markManager.remove("SELECTED2");
		markManager.endMark();
		
		return null;
	}
}
