/*
 * Command that moves the dot by the unit named in its data string, such as a character, word, text
 * node, element, line or document edge, and clears any selection first. The data is looked up in a
 * static map keyed by each Op's toString name, and prepare rejects unknown names and a missing
 * dot. The selection removals and the move happen between beginMark and endMark. Line motions use
 * moveDotToLine, which asks TextLineParts for the laid-out pieces of the current, previous or next
 * line and picks one by horizontal position. Vertical moves store the target column in the view's
 * magic X so that the next vertical move starts from it.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.Rectangle;
import java.util.HashMap;

public class MoveDotTo extends RecordableCommand {
	protected enum Op {
		PREVIOUS_CHAR,
		NEXT_CHAR,
		PREVIOUS_WORD,
		NEXT_WORD,
			
		PREVIOUS_TEXT_NODE,
		NEXT_TEXT_NODE,
		PREVIOUS_ELEMENT,
		NEXT_ELEMENT,
		
		TEXT_NODE_BEGIN,
		TEXT_NODE_END,
		ELEMENT_BEGIN,
		ELEMENT_END,
		
		DOCUMENT_BEGIN,
		DOCUMENT_END,
		
		LINE_BEGIN,
		LINE_END,
		PREVIOUS_LINE,
		NEXT_LINE,
		
		WORD_BEGIN,
		WORD_END;
		
		/**
		 * Each name is the exact data string that selects the op, so renaming one changes the
		 * argument the command accepts.
		 */
		@Override
		public String toString() {
			switch (this) {
			case PREVIOUS_CHAR: return "previousChar";
			case NEXT_CHAR: return "nextChar";
			
			case PREVIOUS_WORD: return "previousWord";
			case NEXT_WORD: return "nextWord";
				
			case PREVIOUS_TEXT_NODE: return "previousTextNode";
			case NEXT_TEXT_NODE: return "nextTextNode";
			case PREVIOUS_ELEMENT: return "previousElement";
			case NEXT_ELEMENT: return "nextElement";
			
			case TEXT_NODE_BEGIN: return "textNodeBegin";
			case TEXT_NODE_END: return "textNodeEnd";
			case ELEMENT_BEGIN: return "elementBegin";
			case ELEMENT_END: return "elementEnd";
						
			case DOCUMENT_BEGIN: return "documentBegin";
			case DOCUMENT_END: return "documentEnd";

			case LINE_BEGIN: return "lineBegin";
			case LINE_END: return "lineEnd";
			case PREVIOUS_LINE: return "previousLine";
			case NEXT_LINE: return "nextLine";

			case WORD_BEGIN: return "wordBegin";
			case WORD_END: return "wordEnd";
			
			default: break;
			}
			
			return "???";
		}
	}
	
	/**
	 * Filled once from toString at class load, so the keys always match the names returned above.
	 */
	protected static HashMap<String, Op> ops = new HashMap<String, Op>();
	static {
		for (Op op : Op.values()) {
			ops.put(op.toString(), op);
		}
	}

	public MoveDotTo() {
	}
	
	public boolean prepare(DocumentView view, String data, int x, int y) {
		Op op = null;
		if (data != null) {
			op = ops.get(data);
		}
		
		if (op == null) {
			return false;
		}
		
		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return false;
		}
		
		if (markManager.getDot() == null) {
			return false;
		}

		return true;
	}
	
	protected Object doExecute(
		DocumentView view, String data, int x, int y) {
		
		MarkManager markManager = view.getMarkManager();
		TextLocation dot = markManager.getDot();
		markManager.beginMark();
		markManager.remove("MARK");
		markManager.remove("SELECTED");
		markManager.remove("SELECTED2");
		
		// Only assigned by the vertical line moves; every other op leaves it at -1 and never reads
		// it.
		int magicX1 = -1, magicX2 = -1;

		Op op = ops.get(data);
		switch (op) {
		case PREVIOUS_CHAR: 
			dot.moveToPreviousChar();
			break;
			
		case NEXT_CHAR: 
			dot.moveToNextChar();
			break;

		case PREVIOUS_WORD: 
			dot.moveToPreviousWord();
			break;
			
		case NEXT_WORD: 
			dot.moveToNextWord();
			break;
			
		case PREVIOUS_TEXT_NODE: 
			dot.moveToPreviousTextNode();
			break;
			
		case NEXT_TEXT_NODE: 
			dot.moveToNextTextNode();
			break;

		case PREVIOUS_ELEMENT: 
			dot.moveToPreviousElement();
			break;
			
		case NEXT_ELEMENT: 
			dot.moveToNextElement();
			break;
			
		case TEXT_NODE_BEGIN: 
			dot.moveToTextNodeBegin();
			break;
			
		case TEXT_NODE_END: 
			dot.moveToTextNodeEnd();
			break;
			
		case ELEMENT_BEGIN: 
			dot.moveToElementBegin();
			break;
			
		case ELEMENT_END: 
			dot.moveToElementEnd();
			break;
			
		case DOCUMENT_BEGIN: 
			dot.moveToDocumentBegin();
			break;
			
		case DOCUMENT_END: 
			dot.moveToDocumentEnd();
			break;
			
		case LINE_BEGIN:
			moveDotToLine(dot, Line.BEGIN, -1, view);
			break;
			
		case LINE_END:
			moveDotToLine(dot, Line.END, -1, view);
			break;
			
		case PREVIOUS_LINE:
		case NEXT_LINE:
			// Reuses the column from an earlier vertical move; a negative value means there is
			// none, so the dot's current x is used instead, or 0 when the dot has no on-screen
			// rectangle.
			int x1 = view.getMagicX();
			if (x1 < 0) {
				Rectangle r = view.modelToView(dot);
				x1 = (r == null) ? 0 : r.x;
			}
			magicX1 = x1;
			
			moveDotToLine(dot, 
						(op == Op.PREVIOUS_LINE) ? Line.PREVIOUS : Line.NEXT, 
						x1, view);
			break;
			
		case WORD_BEGIN:
			dot.moveToWordBegin();
			break;
			
		case WORD_END:
			dot.moveToWordEnd();
			break;

		default:
			break;
		}
		
		markManager.endMark();
		
		// Only the vertical moves store the column they aimed at.
		switch (op) {
		case PREVIOUS_LINE:
		case NEXT_LINE:
			view.setMagicX(magicX1);
			break;
			
		default:
			break;
		}
		
		return null;
	}

    /**
     * Which line moveDotToLine targets: BEGIN and END both work on the current line.
     */
    protected enum Line {
    	PREVIOUS,
    	NEXT,
    	BEGIN,
    	END;
    }
    
    /**
     * Returns the result of dot.moveTo or of the text-node move, and returns false when the
     * requested line has no parts. It throws only if a Line value is left unhandled.
     */
    protected boolean moveDotToLine(
    	TextLocation dot, Line line, int x, DocumentView view) {
    
    	TextLineParts.Op partOp;
    	switch (line) {
    	case PREVIOUS:
    		partOp = TextLineParts.Op.PREVIOUS;
    	    break;
    
    	case NEXT:
    		partOp = TextLineParts.Op.NEXT;
    		break;
    	
    	default:
    		partOp = TextLineParts.Op.CURRENT;
    		break;
    	}
    	
		TextLineParts parts = new TextLineParts();
		int nparts = parts.get(partOp, dot.getTextNode(), dot.getOffset(),
	            view.getDocument().indexOfDocumentListener(view, true));
    	// The two NO_TEXT_NODE_VIEW codes mean the node has no laid-out text view; line moves then
    	// fall back to whole text-node moves, with previous and begin going back and next and end
    	// going forward.
    	switch (nparts) {
    	case TextLineParts.NO_TEXT_NODE_VIEW:
    	case TextLineParts.NO_TEXT_NODE_VIEW_TEXT:
    		switch (line) {
    		case PREVIOUS:
    		case BEGIN:
    			return dot.moveToPreviousTextNode();
    			
    		case NEXT:
    		case END:
    			return dot.moveToNextTextNode();
    			
    		default:
    			break;
    		}
    		throw new RuntimeException("internal error");
    		
    	// No parts on the requested line (for example, past the first or last line), so the dot
    	// stays put.
    	case 0:
    		return false;
    	}
    	
		TextLineParts.Part[] pa = parts.getParts();
    	TextLineParts.Part p = null;
    	
    	switch (line) {
    	case PREVIOUS:
    	case NEXT:
    		{
    			// Picks the part whose span [q.x, q.x+width) contains x, else the nearest one,
    			// keeping the earlier part on a tie. For example, x=50 against parts at x=0 (width
    			// 40) and x=55 (width 45) gives distances 10 and 5, so the second part wins.
    			int minDist = Integer.MAX_VALUE;
    			
    			for (int i = 0; i < nparts; ++i) {
    				TextLineParts.Part q = pa[i];
    				
    				int dist = 0;
					if (x < q.x) {
						dist = q.x - x;
					} else if (x >= q.x + q.gadget.width) {
						dist = x - (q.x + q.gadget.width);
					}
					
					if (dist == 0) {
						p = q;
						break;
					}
					
					if (p == null || dist < minDist) {
						p = q;
						minDist = dist;
					}
    			}
    			
    			// Clamps x into the chosen part, from 0 to width-1, so gadgetToModel receives a
    			// coordinate inside the gadget.
    			int ax = x - p.x;
    			if (ax < 0) {
    				ax = 0;
    			} else if (ax >= p.gadget.width) {
    				ax = p.gadget.width - 1;
    			}
    			
    			TextNodeViewText gadget = (TextNodeViewText) p.gadget;
    			return dot.moveTo(
    					gadget.getTextNodeView().getTextNode(),
    					gadget.gadgetToModel(ax, 0));
    		}
    		
    	case BEGIN:
    		{
    			// Leftmost part by starting x; the dot goes to its first column.
    			int minX = Integer.MAX_VALUE;
    			for (int i = 0; i < nparts; ++i) {
    				TextLineParts.Part q = pa[i];
    				if (q.x < minX) {
    					p = q;
    					minX = q.x;
    				}
    			}
    			
    			TextNodeViewText gadget = (TextNodeViewText) p.gadget;
    			return dot.moveTo(
    					gadget.getTextNodeView().getTextNode(),
    					gadget.gadgetToModel(0, 0));
    		}
    		
    	case END:
    		{
    			// Part with the greatest starting x; the dot goes to its last pixel column,
    			// width-1.
    			int maxX = Integer.MIN_VALUE;
    			for (int i = 0; i < nparts; ++i) {
    				TextLineParts.Part q = pa[i];
    				if (q.x > maxX) {
    					p = q;
    					maxX = q.x;
    				}
    			}
    			
    			TextNodeViewText gadget = (TextNodeViewText) p.gadget;
    			return dot.moveTo(
    					gadget.getTextNodeView().getTextNode(),
    					gadget.gadgetToModel(p.gadget.width-1, 0));
    		}
    		
    	default:
    		break;
    	}
    	
    	// Should never come here.
		throw new RuntimeException("internal error");
	}
}
