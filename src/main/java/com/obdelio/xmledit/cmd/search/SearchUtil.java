/*
 * Builds the regex matcher and the SearchReplaceText object that a search form runs on a document
 * view. createSearchReplaceText picks a start offset, either from the dot and mark when searching
 * the selection only or from the first or last text node of the document. It turns the form's
 * options into SearchReplaceText flags and uses the start as the range's begin for a forward
 * search or as its end for a backward search. Problems a user can act on raise an alert when a
 * panel is given; every failure returns null.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** <strong>INTERNAL CLASS - SUBJECT TO CHANGE</strong>
  */
final class SearchUtil
{
/** <strong>INTERNAL METHOD - SUBJECT TO CHANGE</strong>
  */
public static Matcher createMatcher(String regularExpression, 
    boolean ignoreCase, Component panel)
{
    // Multiline mode is always on, so ^ and $ also match at line breaks inside the searched text.
    int flags = Pattern.MULTILINE;
    if( ignoreCase )
	flags |= Pattern.CASE_INSENSITIVE;

    try {
	// SearchReplaceText resets this matcher onto its own character sequence before each find.
	return Pattern.compile(regularExpression, flags).matcher("dummy");
    } catch(PatternSyntaxException e) {
	if( panel != null )
	    Alert.showError(panel, Msg.msg("SU.invalidRegexp", e.getMessage()));
    }

    // Reached only after a syntax error, whether or not an alert was shown.
    return null;
}

/**
 * One shared instance; its searchedNode is overwritten before each traversal.
 */
private static Traversal.TextNodeMatcher textNodeMatcher = 
    new Traversal.TextNodeMatcher();

/** <strong>INTERNAL METHOD - SUBJECT TO CHANGE</strong>
  */
public static SearchReplaceText createSearchReplaceText(
    DocumentView documentView, boolean selectionOnly,
    SearchReplaceForm.Info info, Matcher matcher)
{
    // Alerts go to the view's own panel.
    return createSearchReplaceText(documentView, selectionOnly, info, 
	matcher, documentView.getPanel());
}

/** <strong>INTERNAL METHOD - SUBJECT TO CHANGE</strong>
  */
public static SearchReplaceText createSearchReplaceText(
    DocumentView documentView, boolean selectionOnly,
    SearchReplaceForm.Info info, Matcher matcher, Component panel)
{
    MarkManager markManager = documentView.getMarkManager();
    // No alert here, unlike the missing-dot case below.
    if( markManager == null )
	return null;

    TextLocation dot = markManager.getDot();
    if( dot == null ) {
	if( panel != null )
	    Alert.showError(panel, Msg.msg("SU.documentContainsNoText"));
	return null;
    }

    TextOffset begin;
    // Where searching will start from

    if( selectionOnly ) {
	// With no mark set, the dot alone gives the start.
	TextLocation first = dot;

	TextLocation second = markManager.getMark();
	if( second != null ) {
	    TextNode nodeA = second.getTextNode();
	    int offsetA = second.getOffset();

	    TextNode nodeB = dot.getTextNode();
	    int offsetB = dot.getOffset();

	    // Of the mark and the dot, first ends up as the one later in the document. In different
	    // nodes, if the dot's node cannot be reached by walking forward from the mark's node, the
	    // mark comes later.
	    if( nodeA == nodeB ) {
		if( offsetA > offsetB )
		    first = second;
	    } else {
		textNodeMatcher.searchedNode = nodeB;
		if( Traversal.traverseAfter(nodeA, textNodeMatcher) == null )
		    first = second;
	    }

	    // A backward search starts from the earlier end of the selection instead.
	    if( info.backwards ) {
		if( first == dot )
		    first = second;
		else
		    first = dot;
	    }
	}

	begin = new TextOffset(first.getTextNode(), first.getOffset());
    } else {
	Element root = documentView.getDocument().getRootElement();

	if( info.backwards ) {
	    TextNode lastNode = (TextNode)
		Traversal.traverseBackwards(root, Traversal.textNodeFinder);
	    // A document with no text node yields null without any alert.
	    if( lastNode == null )
		return null;

	    begin = new TextOffset(lastNode, lastNode.getTextLength());
	} else {
	    TextNode firstNode = (TextNode)
		Traversal.traverse(root, Traversal.textNodeFinder);
	    if( firstNode == null )
		return null;

	    begin = new TextOffset(firstNode, 0);
	}
    }

    // Smart mode marks only the last paragraph; otherwise every paragraph gets a mark.
    int flags = (info.smartMode ?
	SearchReplaceText.MARK_LAST :
	SearchReplaceText.MARK_ALL);
    if( info.ignoreCase )
	flags |= SearchReplaceText.IGNORE_CASE;
    if( info.wholeWord )
	flags |= SearchReplaceText.WHOLE_WORD;
    if( info.backwards )
	flags |= SearchReplaceText.BACKWARDS;

    SearchReplaceText searchReplaceText;

    // Backward searches pass the start as the end bound with a null begin, so the range runs from
    // the document's first text up to the start. Forward searches run from the start onward.
    if( info.backwards ) {
	if( info.regularExpression ) {
	    searchReplaceText = new SearchReplaceText(null,
		begin, matcher, info.replacement, flags);
	} else {
	    searchReplaceText = new SearchReplaceText(null,
		begin, info.searched, info.replacement, flags);
	}
    } else {
	if( info.regularExpression ) {
	    searchReplaceText = new SearchReplaceText(
		begin, null, matcher, info.replacement, flags);
	} else {
	    searchReplaceText = new SearchReplaceText(
		begin, null, info.searched, info.replacement, flags);
	}
    }

    return searchReplaceText;
}

}
