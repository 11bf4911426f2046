/*
 * Command that adds, removes, toggles and jumps between bookmarks, which are text-location marks
 * kept by the MarkManager; each one created here gets an id of the form "bookmark." plus a base-36
 * counter. prepare parses the data string into an Op, plus a target id for "go bookmark.…", and
 * stores both in fields that doExecute reads later, so prepare must run first and return true.
 * Every jump goes through go, which clears the selection, can record the position being left as
 * the "anchor" mark, and moves DOT within one beginMark/endMark group before centering the target.
 * The last visited bookmark is kept as a MarkManager property and is dropped lazily once its mark
 * reports itself removed.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.util.Arrays;

public class Bookmark extends RecordableCommand {
	/**
	 * Chosen from prepare's data: a plain word for the add and remove variants, or "go " followed
	 * by a target for the jumps.
	 */
	private enum Op {
		ADD, REMOVE, REMOVE_OR_ADD, REMOVE_ALL, GO_LAST, GO_ANCHOR, 
		GO_LAST_OR_ANCHOR, GO_PREVIOUS, GO_NEXT, GO;
	}
	
	/**
	 * Written by prepare and read by doExecute; it holds a meaningful value only after a prepare
	 * call that returned true.
	 */
	private Op op;
	/**
	 * Target mark id for Op.GO, taken verbatim from the data after the "go " prefix.
	 */
	private String id;

	public Bookmark() {
	}
	
	public boolean prepare(DocumentView view, String data, int x, int y) {
		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return false;
		}
		
		TextLocation dot = markManager.getDot();
		if (dot == null) {
			return false;
		}
	
		if (data != null) {
			// Cleared on every parse, so a stale id from an earlier "go bookmark.…" call cannot
			// leak into another op.
			id = null;
			
			if ("removeOrAdd".equals(data)) {
				op = Op.REMOVE_OR_ADD;
			} else if ("add".equals(data)) {
				op = Op.ADD;
			} else if ("remove".equals(data)) {
				op = Op.REMOVE;
			} else if ("removeAll".equals(data)) {
				op = Op.REMOVE_ALL;
			} else if (data.startsWith("go ")) {
				// For example, "go  next " becomes "next" once the prefix is cut and the rest is
				// trimmed.
				data = data.substring("go ".length()).trim();
				
				if ("lastOrAnchor".equals(data)) {
					op = Op.GO_LAST_OR_ANCHOR;
				} else if ("last".equals(data)) {
					op = Op.GO_LAST;
				} else if ("anchor".equals(data)) {
					op = Op.GO_ANCHOR;
				} else if ("previous".equals(data)) {
					op = Op.GO_PREVIOUS;
				} else if ("next".equals(data)) {
					op = Op.GO_NEXT;
				} else if (data.startsWith("bookmark.")) {					
					op = Op.GO;
					id = data;
				} else {
					return false;					
				}
			} else {
				return false;
			}
			
			// Each case enables the command only when running it would change something: adding
			// needs no bookmark at the dot, removing needs one, and each jump needs a target whose
			// node or offset differs from the dot's.
			switch (op) {
			case ADD:
				return getBookmark(markManager, 
						   dot.getTextNode(), dot.getOffset()) == null;
				
			case REMOVE:
				return getBookmark(markManager, 
						   dot.getTextNode(), dot.getOffset()) != null;
				
			case REMOVE_ALL:
				return markManager.getAllBookmarks().length > 0;

			// Positions are compared by node identity plus offset, so a bookmark sitting exactly
			// on the dot disables the jump.
			case GO_LAST: {
				TextLocation lastVisited = getLastVisitedBookmark(markManager);
				return lastVisited != null &&
					   (lastVisited.getTextNode() != dot.getTextNode() ||
						lastVisited.getOffset() != dot.getOffset());
			}
				
			case GO_ANCHOR: {
				TextLocation anchor = getTextLocation(markManager, "anchor");
				return anchor != null &&
					   (anchor.getTextNode() != dot.getTextNode() ||
						   anchor.getOffset() != dot.getOffset());
			}

			// Falls back to the anchor only when the last visited bookmark is missing or already
			// at the dot, which mirrors the order doExecute uses.
			case GO_LAST_OR_ANCHOR: {
				TextLocation lastVisited = getLastVisitedBookmark(markManager);
				if (lastVisited != null &&
						(lastVisited.getTextNode() != dot.getTextNode() ||
						 lastVisited.getOffset() != dot.getOffset())) {
					return true;
				}
				
				TextLocation anchor = getTextLocation(markManager, "anchor");
				return anchor != null &&
					   (anchor.getTextNode() != dot.getTextNode() ||
						   anchor.getOffset() != dot.getOffset());
			}
				
			// Treats bookmarks[0] as the earliest bookmark in COMPARE_BY_POSITION order, the same
			// ordering that the binary search in findBookmark relies on; a bookmark exactly at the
			// dot does not count as previous.
			case GO_PREVIOUS: {
				TextLocation[] bookmarks = markManager.getAllBookmarks();
				if (bookmarks.length == 0) {
					return false;
				}
				
				return MarkManager.COMPARE_BY_POSITION.compare(
							bookmarks[0], dot) < 0;
			}
			
			case GO_NEXT: {
				TextLocation[] bookmarks = markManager.getAllBookmarks();
				if (bookmarks.length == 0) {
					return false;
				}
				
				return MarkManager.COMPARE_BY_POSITION.compare(dot, 
						bookmarks[bookmarks.length-1]) < 0;
			}
				
			case GO: {
				TextLocation bookmark = getTextLocation(markManager, id);
				return bookmark != null &&
					   (bookmark.getTextNode() != dot.getTextNode() ||
							   bookmark.getOffset() != dot.getOffset());
			}
			
			// Reached only by REMOVE_OR_ADD, which can always either remove or add a bookmark.
			default:
				return true;
			}
		}
		
		// A null data string leaves no op chosen, so the command is disabled.
		return false;
	}	
	
	protected Object doExecute(
		DocumentView view, String data, int x, int y) {

		// Holds the id of a bookmark newly created by ADD or REMOVE_OR_ADD, and stays null for
		// every other outcome.
		Object result = null;
		MarkManager markManager = view.getMarkManager();
		TextLocation dot = markManager.getDot();
		TextNode textNode = dot.getTextNode();
		int offset = dot.getOffset();
		
		switch (op) {
		case ADD: 
			// Checked again here so that two bookmarks are never created at the same node and
			// offset.
			if (getBookmark(markManager, textNode, offset) == null) {
				String nid = newId();
				result = nid;
				
				TextLocation bookmark = markManager.set(nid, textNode, offset);
				setLastVisitedBookmark(markManager, bookmark);
			}
			break;
			
		case REMOVE: {
			TextLocation bookmark = getBookmark(markManager,
											textNode, offset);

			if (bookmark != null) {
				markManager.remove(bookmark.getId());
				
				// Identity comparison: the property holds the same TextLocation object that was
				// removed.
				if (getLastVisitedBookmark(markManager) == bookmark) {
					setLastVisitedBookmark(markManager, null);
				}
				
				// Once no bookmarks are left, the anchor is removed too, so "go anchor" and "go
				// lastOrAnchor" become disabled.
				if (markManager.getAllBookmarks().length == 0) {
					markManager.remove("anchor");
				}
			}
		} break;
	
		// removeAllBookmarks also removes the anchor, so after this call no jump target remains.
		case REMOVE_ALL: 
			removeAllBookmarks(markManager);
			setLastVisitedBookmark(markManager, null);
			break;
		
		case GO_LAST: {
			TextLocation lastVisited = getLastVisitedBookmark(markManager);
			if (lastVisited != null &&
					(lastVisited.getTextNode() != textNode ||
					 lastVisited.getOffset() != offset)) {
				go(view, markManager, lastVisited, textNode, offset);
			}
		} break;
			
		case GO_ANCHOR: {			
			TextLocation anchor = getTextLocation(markManager, "anchor");
			if (anchor != null && 
					(anchor.getTextNode() != textNode ||
						anchor.getOffset() != offset)) {
				
				// Passing a null node keeps the existing anchor, so jumping to the anchor does not
				// overwrite it with the position being left.
				go(view, markManager, anchor, null, -1);
			}
		} break;
		
		case GO_LAST_OR_ANCHOR:
			TextLocation lastVisited = getLastVisitedBookmark(markManager);
			if (lastVisited != null &&
					(lastVisited.getTextNode() != textNode ||
					 lastVisited.getOffset() != offset)) {
				go(view, markManager, lastVisited, textNode, offset);
			} else {
				TextLocation anchor = getTextLocation(markManager, "anchor");
				if (anchor != null && 
						(anchor.getTextNode() != textNode ||
							anchor.getOffset() != offset)) {
					
					go(view, markManager, anchor, null, -1);
				}
			}
			break;

		case GO_PREVIOUS: {
			// Finds the nearest bookmark strictly before the dot.
			TextLocation bookmark = findBookmark(markManager, dot, true);
			if (bookmark != null) {
				// The bookmark becomes the last visited one even when the dot already sits on it.
				setLastVisitedBookmark(markManager, bookmark);
				if (bookmark.getTextNode() != textNode ||
						bookmark.getOffset() != offset) {
					go(view, markManager, bookmark, textNode, offset);
				}
			}
		} break;
			
		case GO_NEXT: {
			TextLocation bookmark = findBookmark(markManager, dot, false);
			if (bookmark != null) {
				setLastVisitedBookmark(markManager, bookmark);
				if (bookmark.getTextNode() != textNode ||
						bookmark.getOffset() != offset) {
					go(view, markManager, bookmark, textNode, offset);
				}
			}
		} break;
			
		case GO: {
			TextLocation bookmark = getTextLocation(markManager, id);
			if (bookmark != null) {
				setLastVisitedBookmark(markManager, bookmark);
				if (bookmark.getTextNode() != textNode ||
						bookmark.getOffset() != offset) {
					go(view, markManager, bookmark, textNode, offset);
				}
			}
		} break;
		
		// Toggles: removes the bookmark at the dot with the same cleanup as REMOVE, otherwise adds
		// one as ADD does.
		case REMOVE_OR_ADD: {
			TextLocation bookmark = getBookmark(markManager,
												textNode, offset);

			if (bookmark != null) {
				markManager.remove(bookmark.getId());
				
				if (getLastVisitedBookmark(markManager) == bookmark) {
					setLastVisitedBookmark(markManager, null);
				}
				
				if (markManager.getAllBookmarks().length == 0) {
					markManager.remove("anchor");
				}
			} else {
				String nid = newId();
				result = nid;
				
				bookmark = markManager.set(nid, textNode, offset);
				setLastVisitedBookmark(markManager, bookmark);
			}
		} break;
		}
		
		return result;
	}

	/**
	 * Static and never reset, so successive calls from any instance yield distinct ids; counter 35
	 * gives "bookmark.z" and counter 36 gives "bookmark.10".
	 */
	private static long idCounter = 0;
	
	private static final String newId() {
		return "bookmark." + Long.toString(idCounter++, 36);
	}
	
	/**
	 * Linear scan that matches by node identity and exact offset; it returns null when no bookmark
	 * sits at that position.
	 */
	private static final TextLocation getBookmark(MarkManager mm, 
			TextNode textNode, int offset) {
		
		TextLocation[] bookmarks = mm.getAllBookmarks();
		
		for (TextLocation bookmark : bookmarks) {
			if (bookmark.getTextNode() == textNode &&
					bookmark.getOffset() == offset) {
				
				return bookmark;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes every bookmark and the anchor as one beginMark/endMark group, opened on the first
	 * removal so that no group is opened when there is nothing to remove.
	 */
	private static final void removeAllBookmarks(MarkManager mm) {
		int nbRemoved = 0;
		
		TextLocation[] bookmarks = mm.getAllBookmarks();
		for (TextLocation bookmark : bookmarks) {
			if (nbRemoved == 0) {
				mm.beginMark();
			}
			
			mm.remove(bookmark.getId());
			++nbRemoved;
		}
		
		if (mm.contains("anchor")) {
			if (nbRemoved == 0) {
				mm.beginMark();
			}
			
			mm.remove("anchor");
			++nbRemoved;
		}
		
		if (nbRemoved > 0) {
			mm.endMark();
		}
	}
	
	/**
	 * Returns null both when the id is unknown and when the mark under that id is not a text
	 * location, which makes the cast safe to perform.
	 */
	private static final TextLocation getTextLocation(
				MarkManager mm, Object id) {
		
		Mark mark = mm.get(id);
		if (mark != null && mark.getType() == Mark.Type.TEXT_LOCATION) {
			return (TextLocation) mark;
		}
		
		return null;
	}
	
	/**
	 * Returns the nearest bookmark strictly before the dot (previous) or strictly after it, found
	 * by binary search over bookmarks ordered by COMPARE_BY_POSITION. For example, with bookmarks
	 * A<B<C and the dot between A and B, the search returns -2, the insertion point becomes 1,
	 * previous yields A and next yields B.
	 */
	private static final TextLocation findBookmark(MarkManager mm,
			TextLocation dot, boolean previous) {
		
		TextLocation[] bookmarks = mm.getAllBookmarks();
		int n = bookmarks.length;
		
		if (n == 0) {
			return null;
		}
		
		int pos = Arrays.binarySearch(bookmarks, dot, 
						MarkManager.COMPARE_BY_POSITION);
		
		// On an exact hit, the neighbour on the requested side is returned, or null at either end
		// of the array.
		if (pos >= 0) {
			// dot coincides with an existing bookmark.
		
			if (pos < n) {
				if (previous) {
					if (pos > 0) {
						return bookmarks[pos-1];
					}
				} else {
					if (pos+1 < n) {
						return bookmarks[pos+1];
					}
				}
			} else {
				// pos==n
					
				if (previous) {
					return bookmarks[n-1];
				}
			}
		} else {
			// dot does NOT coincide with an existing bookmark.
			
			// According to BinarySearch's documentation:
			//   The insertion point is defined as the point at which the 
			//   key would be inserted into the array: the index of the first 
			//   element greater than the key, or a.length if all elements 
			//   in the array are less than the specified key.
			//   Note that this guarantees that the return value will be >= 0 
			//   if and only if the key is found.

			pos = -(pos+1); // pos is now the insertion point.
			assert pos >= 0 && pos < n;
			
			if (previous) {
				// pos is index of the first element greater than dot 
				// or a.length if all elements are less than dot.
				
				if (pos > 0) {
					return bookmarks[pos-1];
				}
			} else {
				// The insertion point is the first bookmark positioned after the dot.
				return bookmarks[pos];
			}
		}
		
		return null;
	}
	
	/**
	 * ta and oa describe the position being left; when ta is non-null it is saved as the anchor so
	 * that "go anchor" can return to it. DOT is set inside the same mark group that clears the
	 * selection, and the view is then expanded and scrolled to the target.
	 */
	private static final void go(DocumentView view, MarkManager mm,
			TextLocation bookmark, TextNode ta, int oa) {
		
		mm.beginMark();
		mm.remove("MARK");
		mm.remove("SELECTED");
		mm.remove("SELECTED2");

		if (ta != null) {
			mm.set("anchor", ta, oa);
		}
		
		TextNode tb = bookmark.getTextNode();
		int ob = bookmark.getOffset();
		mm.set("DOT", tb, ob, true);
		
		mm.endMark();
		
		// modelToView may return null, in which case the dot still moves but the view does not
		// scroll.
		view.ensureViewIsExpanded(tb);
		
		Rectangle r = view.modelToView(tb, ob);
		if (r != null) {
			view.centerRectangle(r, false, true, true);
		}
	}

	/**
	 * Key of the MarkManager property that holds the last visited bookmark's TextLocation.
	 */
	private static final String LAST_VISITED_BOOKMARK = 
			"com.obdelio.xmledit.cmd.select.lastVisitedBookmark";
	
	private static final void setLastVisitedBookmark(MarkManager mm, 
			TextLocation bookmark) {
		
		if (bookmark == null) {
			mm.removeProperty(LAST_VISITED_BOOKMARK);
		} else {
			mm.putProperty(LAST_VISITED_BOOKMARK, bookmark);
		}
	}

	/**
	 * A stale entry is removed on read, so callers only ever see null or a live bookmark.
	 */
	private static final TextLocation getLastVisitedBookmark(MarkManager mm) {
		TextLocation result = (TextLocation) mm.getProperty(
									LAST_VISITED_BOOKMARK);
		if (result != null && result.isRemoved()) {
			mm.removeProperty(LAST_VISITED_BOOKMARK);
			result = null;
		}
		
		return result;
	}
}
