/*
 * Runs SearchReplaceText directly on the one text node of a small loaded document: backward and
 * forward regex searches, a plain-string replace-all, and a whole-word search. Each loop calls
 * search until it returns null, and in replace loops calls replace after each hit. The tests
 * therefore also check that the loops end, and the timeouts turn a search that never ends into a
 * failure.
 */
package com.obdelio.xmledit.cmd.search;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.edit.TextOffset;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Searching and replacing text over a range of a document, as the search and replace commands do.
 */
public class SearchReplaceTextTest
{
    /**
     * Returns the first child of the root's first element, which is the text of p.
     */
    private static TextNode load(String xml) throws Exception
    {
        InputSource source = new InputSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        source.setSystemId("file:/tmp/srt.xml");
        Document doc = new DocumentLoader().load(source);
        return (TextNode) doc.getRootElement().getChildElement(0).getFirstChild();
    }

    private static List<Integer> searchBackwards(TextNode text, String regex)
    {
        // The search starts at the end of the text, passed as the second argument with the first
        // left null. The matcher is built over "" and passed with its pattern.
        SearchReplaceText srt = new SearchReplaceText(
            null, new TextOffset(text, text.getTextLength()),
            Pattern.compile(regex).matcher(""), null, SearchReplaceText.BACKWARDS);
        List<Integer> starts = new ArrayList<Integer>();
        TextOffset[] found;
        while ((found = srt.search()) != null) {
            starts.add(found[0].offset);
        }
        return starts;
    }

    @Test(timeout = 10000)
    public void backwardRegexSearchFindsAdjacentMatchesAndEnds() throws Exception
    {
        TextNode text = load("<r><p>aaaa</p></r>");
        // On "aaaa", "a" is found at 3, 2, 1 and 0 with no gaps. "x*" matches the empty string at
        // every position, including the end, 4, giving five hits.
        assertEquals("[3, 2, 1, 0]", searchBackwards(text, "a").toString());
        // A pattern that matches the empty string still moves back to the start.
        assertEquals("[4, 3, 2, 1, 0]", searchBackwards(text, "x*").toString());
    }

    @Test
    public void replaceAllReachesTheLastOccurrence() throws Exception
    {
        // The replacement is longer than "a", so each replace moves the later occurrences,
        // originally at 4 and 8, to the right.
        TextNode text = load("<r><p>a b a b a</p></r>");
        SearchReplaceText srt = new SearchReplaceText(
            new TextOffset(text, 0), null, "a", "xyz", 0);
        while (srt.search() != null) {
            srt.replace();
        }
        assertEquals(3, srt.getReplacementCount());
        // All three occurrences, 0, 4 and 8, are replaced, including the one at the very end.
        assertEquals("xyz b xyz b xyz", text.getText());
    }

    @Test(timeout = 10000)
    public void forwardRegexReplaceAllEndsOnEmptyMatches() throws Exception
    {
        TextNode text = load("<r><p>aaaa</p></r>");
        SearchReplaceText srt = new SearchReplaceText(
            new TextOffset(text, 0), null, Pattern.compile("x*").matcher(""), "-", 0);
        while (srt.search() != null) {
            srt.replace();
        }
        // "x*" matches empty before each of the four letters and at the end, giving five dashes.
        assertEquals("-a-a-a-a-", text.getText());
        // A whole-word match rejected at the end of the text ends the search.
        text = load("<r><p>ab</p></r>");
        // The "b" at offset 1 follows a letter, so it is not a whole word. It is rejected at the
        // end of the text, and search returns null.
        assertNull(new SearchReplaceText(new TextOffset(text, 0), null,
            Pattern.compile("b").matcher(""), null, SearchReplaceText.WHOLE_WORD).search());
    }
}
