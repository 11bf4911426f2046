/*
 * Keeps a document's revision history as the previous revision's full bytes plus a chain of
 * backward deltas, stored as the text of a revisions processing instruction. load parses entries
 * headed "#number date editor". It takes the first entry as the revision the open document holds
 * and checks that the remaining deltas count down to 1. save writes a new current header, encodes
 * the previous content against the current document as a new delta, then appends the older deltas.
 * getRevision rebuilds an older revision by decoding deltas downward from the previous content,
 * caching some results.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.Base64;
import com.obdelio.util.Console;
import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmleditapp.cmd.diff.vcdiff.ByteAccess;
import com.obdelio.xmleditapp.cmd.diff.vcdiff.VcdiffDecoder;
import com.obdelio.xmleditapp.cmd.diff.vcdiff.VcdiffEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

public final class Revisions
{
    public final Date previousRevisionDate;
    public final String previousRevisionEditor;
    public final byte[] previousRevisionContent;
    public final Delta[] deltas;

    /**
     * One history entry. For stored deltas, data is base64 VCDIFF text that, decoded against the
     * bytes of the revision one number higher, yields this revision.
     */
    public static final class Delta
    {
	public final int revisionNumber;
	public final Date date;
	public final String editor;
	public final String data; // base64.

	// Cache for decoded data. Only some revisions get cached.
	private byte[] content;

	public Delta(int revisionNumber, Date date, String editor, String data)
	{
	    this.revisionNumber = revisionNumber;
	    this.date = date;
	    this.editor = editor;
	    this.data = data;
	}

	/**
	 * Parses a header such as "#12 <date> ed". It skips the '#', and the editor is the rest of the
	 * line, so it may contain spaces. Returns null for a non-positive or unparsable number, a bad
	 * date or an empty editor; a blank body becomes null data.
	 */
	private static Delta load(String header, String body)
	{
	    final char SPACE = ' ';

	    header = header.trim();

	    int start = header.indexOf(SPACE);
	    if (start < 0)
		return null;
	    int end = header.indexOf(SPACE, start + 1);
	    if (end < 0)
		return null;

	    String revisionNumberStr = header.substring(1, start);
	    String dateStr = header.substring(start + 1, end);
	    String editor = header.substring(end + 1).trim();

	    int revisionNumber = -1;
	    try {
		revisionNumber = Integer.parseInt(revisionNumberStr);
	    } catch (NumberFormatException ignored) {
	    }

	    Date date = RemarkInfo.parseDate(dateStr);

	    if (revisionNumber <= 0 || date == null || editor.length() == 0) {
		return null;
	    }

	    body = body.trim();
	    if (body.length() == 0)
		body = null;
	    
	    return new Delta(revisionNumber, date, editor, body);
	}

	private void save(Writer out) throws IOException
	{
	    final char SPACE = ' ';
	    final char LF = '\n';

	    out.write('#');
	    out.write(Integer.toString(revisionNumber));
	    out.write(SPACE);
	    out.write(RemarkInfo.formatDate(date));
	    out.write(SPACE);
	    out.write(editor);
	    out.write(LF);

	    if (data != null) {
		out.write(data);
		out.write(LF);
	    }
	}

	@Override public String toString()
	{
	    StringWriter out = new StringWriter();
	    try {
		save(out);
	    } catch (IOException ignored) {
	    }

	    return out.toString();
	}

	public byte[] getContent()
	{
	    return content;
	}
    }

    Revisions()
    {
	this(null, null, null, null);
    }

    Revisions(Date previousRevisionDate,
	      String previousRevisionEditor,
	      byte[] previousRevisionContent,
	      Delta[] deltas)
    {
	this.previousRevisionDate = previousRevisionDate;
	this.previousRevisionEditor = previousRevisionEditor;
	this.previousRevisionContent = previousRevisionContent;
	this.deltas = deltas;
    }

    // -----------------------------------------------------------------------

    static Revisions load(String cdata, Document doc)
    {
	Date currentRevisionDate = null;
	String currentRevisionEditor = null;
	ArrayList<Delta> deltas = new ArrayList<Delta>();

	String header = null;
	StringBuilder remainder = new StringBuilder();

	// Lines are trimmed and blank ones skipped. A '#' line closes the previous entry and starts a
	// new one; any other line is appended to the current body.
	String[] lines = StringUtil.split(cdata, '\n');
	for (String line : lines) {
	    line = line.trim();
	    if (line.length() == 0)
		continue;
	    
	    if (line.startsWith("#")) {
		if (header != null) {
		    Delta delta = Delta.load(header, remainder.toString());
		    if (delta == null)
			return null; // Malformed.

		    // The first entry is the revision the document itself holds, so only its date and
		    // editor are kept; every later entry becomes a delta.
		    if (currentRevisionDate == null) {
			currentRevisionDate = delta.date;
			currentRevisionEditor = delta.editor;
		    } else {
			deltas.add(delta);
		    }
		}

		header = line;
		remainder.setLength(0);
	    } else {
		remainder.append(line);
		remainder.append('\n');
	    }
	}

	if (header != null) {
	    Delta delta = Delta.load(header, remainder.toString());
	    if (delta == null)
		return null; // Malformed.

	    if (currentRevisionDate == null) {
		currentRevisionDate = delta.date;
		currentRevisionEditor = delta.editor;
	    } else {
		deltas.add(delta);
	    }
	}

	// The previous revision's bytes are not in the text; they come from serializing the document
	// as loaded, and a failed serialization makes the history malformed.
	byte[] currentRevisionContent = toBytes(doc);

	if (currentRevisionDate == null || currentRevisionEditor == null ||
	    currentRevisionContent == null) {
	    return null; // Malformed.
	}

	// Revision numbers.
	// current: max. previous: max - 1.
	// First one deltas[0]: max - 2. last one: 1.
	Delta[] deltaArray = null;
	// Deltas must count down from their total to 1. Entries #3, #2, #1 give two deltas, expected 2
	// then 1, and the current number becomes 4.
	int revNumber = deltas.size();
	if (revNumber > 0) {
	    deltaArray = new Delta[revNumber];
	    deltas.toArray(deltaArray);

	    int expected = revNumber;
	    for (Delta delta : deltaArray) {
		if (delta.revisionNumber != expected)
		    return null; // Malformed.
		--expected;
	    }
	}

	return new Revisions(currentRevisionDate,
			     currentRevisionEditor,
			     currentRevisionContent,
			     deltaArray);
    }

    void save(Document doc, Writer out) throws IOException
    {
	final char LF = '\n';

	out.write("<?xxe-revisions");
	out.write(LF);

	// The new current entry has no body; its number is one past the previous revision.
	int number = getCurrentRevisionNumber();
	new Delta(number, getCurrentRevisionDate(), 
		  getCurrentRevisionEditor(), null).save(out);

	// A delta is written only when there is previous content. The encoder gets the current bytes
	// first and the previous bytes second, and its base64 output becomes entry number-1 with the
	// previous revision's date and editor.
	if (previousRevisionContent != null) {
	    byte[] currentRevisionContent = toBytes(doc);
	    
	    ByteAccess newByteAccess = 
		new ByteAccess(currentRevisionContent, false);
	    ByteAccess oldByteAccess =
		new ByteAccess(previousRevisionContent, false);

	    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	    OutputStream base64Out = new Base64.OutputStream(byteOut);

	    VcdiffEncoder encoder = new VcdiffEncoder();
	    try {
		encoder.encode(newByteAccess, oldByteAccess, base64Out);
		base64Out.flush();
	    } finally {
		base64Out.close();
	    }

	    --number;
	    new Delta(number, previousRevisionDate, previousRevisionEditor,
		      byteOut.toString("US-ASCII")).save(out);
	}

	// Older deltas follow unchanged, keeping the descending order that load checks.
	if (deltas != null) {
	    for (Delta delta : deltas) {
		delta.save(out);
	    }
	}

	out.write("?>");
    }

    // -----------------------------------------------------------------------

    public int getCurrentRevisionNumber()
    {
	// Deltas plus one for the previous content plus one for the revision being edited. An empty
	// history gives 1; a loaded one with two deltas gives 4.
	int n = (deltas != null) ? deltas.length : 0;
	n += 1;
	if (previousRevisionContent != null)
	    ++n;

	return n;
    }

    /**
     * A new date on each call, so save stamps the current entry with the time it runs.
     */
    public Date getCurrentRevisionDate()
    {
	return new Date();
    }

    public String getCurrentRevisionEditor()
    {
	return RemarkInfo.getCurrentEditorId();
    }

    /**
     * Serializes as UTF-8 with the document's prefix preferences, inclusions kept, and its
     * document type when it is an actual one. On an IOException it prints the stack trace and
     * returns null.
     */
    public static byte[] toBytes(Document doc)
    {
	try {
	    StringWriter out = new StringWriter();
	    DocumentWriterBase w = new DocumentWriterBase(out);
	    w.setEncoding("UTF-8");

	    PrefixEntry[] prefixPrefs = doc.getPrefixPreferences(true);
	    if (prefixPrefs != null) {
		w.setPrefixPreferences(prefixPrefs);
	    }

	    w.setPreserveInclusions(true);
	    DocumentType docType = DocumentTypeUtil.getDocumentType(doc);
	    if (docType != null && DocumentTypeUtil.isActualDocumentType(docType))
		w.setDocumentType(docType);
	    
	    w.write(doc);
	    return out.toString().getBytes("UTF-8");
	} catch (IOException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
       @exception IndexOutOfBoundsException if revisionNumber is not in
       range [1, max).
    */
    public byte[] getRevision(int revisionNumber, ProgressMonitor progress)
	throws IndexOutOfBoundsException, IOException
    {
	// Valid numbers run from 1 to number-1. With number 4, revision 3 needs no decoding and is the
	// previous content, while revision 1 decodes two deltas.
	int number = getCurrentRevisionNumber();
	if (revisionNumber < 1 || revisionNumber >= number) {
	    throw new IndexOutOfBoundsException(revisionNumber +
						" < 1 || " +
						revisionNumber +
						" >= " +
						number);
	}

	// Any false answer from the monitor ends the call with null, and stop runs in every case.
	if (progress == null)
	    progress = new NoProgressMonitor();
	progress.start();
	try {
	    int deltas2Decode = number - revisionNumber;
	    if (!progress.stepCount(deltas2Decode))
		return null;
	    int step = 0;
	    if (!progress.step(step++))
		return null;

	    byte[] previousBytes = previousRevisionContent;
	    --deltas2Decode;
	    
	    if (deltas2Decode > 0) {
		// deltas.length >= 1 necessarily.
		assert deltas != null;

		// First pass: find the last cached delta at or before the requested one, so decoding
		// resumes after it rather than from the previous content.
		int searchFrom = 0;
		int n = deltas.length;
		for (int i = 0; i < n; ++i) {
		    Delta delta = deltas[i];
		    if (delta.content != null) {
			previousBytes = delta.content;
			searchFrom = i + 1;
		    }
		    if (delta.revisionNumber == revisionNumber)
			break;
		}

		// Second pass: decode each delta from searchFrom on against the bytes before it, stopping
		// at the requested number. A progress step is counted for every index passed, cached ones
		// included.
		for (int i = 0; i < n; ++i) {
		    Delta delta = deltas[i];
		    
		    if (!progress.step(step++))
			return null;

		    if (i >= searchFrom) {
			String message = 
			    Msg.msg("decodingRevision", delta.revisionNumber);
			if (!progress.message(message, Console.MessageType.INFO))
			    return null;

			ByteAccess oldByteAccess = 
			    new ByteAccess(previousBytes, false);
			ByteArrayInputStream byteIn = 
			    new ByteArrayInputStream(
				    delta.data.getBytes("US-ASCII"));
			ByteAccess newByteAccess = new ByteAccess();
			VcdiffDecoder decoder = new VcdiffDecoder();
			decoder.decode(oldByteAccess, 
				       new Base64.InputStream(byteIn),
				       newByteAccess);
			previousBytes = newByteAccess.getBytes();
			assert delta.content == null;
			// Index 0 is never cached; indices 20, 40 and so on keep their bytes, which bounds how
			// many deltas a later request must decode.
			if (i > 0 && i % 20 == 0) {
			    // Cache only every 20th decoded revision.
			    delta.content = previousBytes;
			}
		    }
		    
		    if (delta.revisionNumber == revisionNumber)
			break;
		}
	    }

	    return previousBytes;
	} finally {
	    progress.stop();
	}
    }
}
