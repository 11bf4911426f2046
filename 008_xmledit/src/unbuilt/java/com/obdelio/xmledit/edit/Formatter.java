/*
 * Serializes a document tree as indented, line-wrapped XML text. DocumentWriter drives the walk
 * and calls back into the protected write methods. Each element visited pushes a State onto
 * stateStack. The State records the element's type, its xml:space setting, its layout (vertical,
 * horizontal or verbatim) and the column range its lines must fit in. Horizontal content builds up
 * in a WrappedLine that horizontal descendants share; it is flushed to the LineWriter, with word
 * wrapping, when its owning element ends or when markup that must not be wrapped appears.
 * initState must run before any writing, and clearState empties the stack afterwards.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionInfo;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.xmlutil.Name;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * The version of the DocumentWriter class that does the actual formatting. 
 */ 
public final class Formatter extends DocumentWriter
{
    /**
     * Layout modes: VERTICAL puts each child on its own indented line, HORIZONTAL flows content
     * through a WrappedLine with word wrapping, and VERBATIM writes content with no added
     * whitespace.
     */
    private static final int VERTICAL    = 0;
    private static final int HORIZONTAL  = 1;
    private static final int VERBATIM    = 2;
    
    /**
     * Marker that addSpace stores in a WrappedLine buffer for a breakable space; flush turns each
     * marker into either a blank or a newline plus indent.
     */
    private static final char SPACE_CHAR = 0;
    
    /**
     * Upper bound that setIndent clamps to.
     */
    public static final int MAX_INDENT = 16;
    /**
     * Floor for both setMaxLineLength and the minLineLength computed in initState.
     */
    public static final int MIN_LINE_LENGTH = 40;
    
    /**
     * Returns the inclusive end index of the token that starts at offset. A lone SPACE_CHAR is a
     * one-character token; otherwise the token is the run of non-marker characters. Example with
     * chars "ab", marker, "c": offset 0 gives 1, offset 2 gives 2, offset 3 gives 3, and offset 4
     * (past the end) gives 4 back unchanged.
     */
    private static final int nextOffset(char[] chars, int offset)
    {
        if (offset >= chars.length) {
            return offset;
        } else if (chars[offset] == SPACE_CHAR) {
            return offset;
        }
        
        while ((offset+1) < chars.length && chars[offset+1] != SPACE_CHAR) {
            offset++;
        }
        
        return offset;
    }
    
    /**
     * One frame per element being written. The frame on top of stateStack is the element whose
     * start tag, attributes, children or end tag are currently being written.
     */
    private final class State 
    {
        public Element element;
        public boolean isXInclude;
        public ElementType elementType;
        /**
         * Holds one entry per Field item in the structure, in order, and is indexed by
         * child-element position; pushState reads it through indexOfChildElement.
         */
        public ElementType[] childElementTypes;
        public boolean hasPreserveSpace;
        public boolean parentIsVertical;
        public int layout;
        /**
         * Column that continuation lines are indented to. Children of a vertical element are
         * indented one step further.
         */
        public int lineFirst;
        /**
         * Column past which flush and writeElementAttribute break the line.
         */
        public int lineEnd;
        /**
         * Shared with the parent when the parent is horizontal, so nested inline markup flows into
         * the same buffer.
         */
        public WrappedLine wrappedLine;
        /**
         * Set by writeElementStartTag and read by writeElementAttribute to align wrapped
         * attributes after the tag name.
         */
        public String elementTag;
        
        public State(Element element, boolean isXInclude) 
        {
            this.element = element;
            this.isXInclude = isXInclude;
        }
        
        /**
         * Counts the Field items first to size the array, then resolves a type for each field's
         * child. The child at item position i is cast to Element, so the items must line up with
         * the element's child nodes. A null type falls back to UnconstrainedElementType.
         */
        public void init(Structure structure)
        {
            Item[] items = structure.childNodeItems;
            int count = structure.childNodeItemCount;
            
            int nfields = 0;
            
            for (int i = 0; i < count; ++i) {
                if (items[i] instanceof Field) {
                    ++nfields;
                }
            }
            
            childElementTypes = new ElementType[nfields];
            
            for (int i = 0, k = 0; i < count; ++i) {
                if (items[i] instanceof Field) {
                    Element e = (Element) element.getChild(i);
                    ElementType t = 
                        elementType.getChildElementType((Field)items[i], e);
                    
                    if (t == null) {
                        t = UnconstrainedElementType.INSTANCE;
                    }
                    
                    childElementTypes[k++] = t;
                }
            }
        }
        
        public int getElementContentType()
        {
            return getElementContentType(null);
        }
        
        /**
         * Uses the declared type's content type unless guessing is on for the whole document, the
         * element came from an XInclude, or the type is missing or unconstrained. In those cases
         * it guesses from the element's actual children. guessed[0], when an array is given,
         * reports which path was taken.
         */
        public int getElementContentType(boolean[] guessed)
        {
            if (!guessContentType && !isXInclude && elementType != null) {
                if (!(elementType instanceof UnconstrainedElementType)) {
                    if (guessed != null) {
                        guessed[0] = false;
                    }
                    
                    return elementType.getElementContentType();
                }
            }

            if (guessed != null) {
                guessed[0] = true;
            }

            return 
                com.obdelio.xmledit.edit.EditUtil.guessElementContentType(
                    element, true);
        }
    }
    
    /**
     * Buffers horizontal content so that line breaks can be chosen only once the whole run is
     * known.
     */
    private final class WrappedLine
    {
        private int lineFirst;
        private int lineEnd;
        private StringBuffer buffer;
        
        public WrappedLine(int lineFirst, int lineEnd)
        {
            this.lineFirst = lineFirst;
            this.lineEnd = lineEnd;
            this.buffer = new StringBuffer();
        }
        
        public void add(char ch)
        {
            buffer.append(ch);
        }
        
        public void add(String s)
        {
            buffer.append(s);
        }
        
        /**
         * Collapses runs of whitespace into one marker. Example: "a", then a space, then a tab,
         * then "b" buffers "a", marker, "b".
         */
        public void addSpace()
        {
            int length = buffer.length();
            
            if (length == 0 ||
                buffer.charAt(length-1) != SPACE_CHAR) {
                // Add this SPACE_CHAR only if need to.
                buffer.append(SPACE_CHAR);
            }
        }
        
        public void addAll(String s)
        {
            // Passing true returns each delimiter as its own one-character token, so every
            // whitespace character reaches addSpace and consecutive ones collapse into one marker.
            StringTokenizer T = new StringTokenizer(s, " \n\r\t", true);

            while (T.hasMoreTokens()) {
                String token = T.nextToken();
                if (token.length() == 1) {
                    switch (token.charAt(0)) {
                    case ' ':
                    case '\n':
                    case '\r':
                    case '\t':
                        addSpace();
                        break;
                    default:
                        add(token);
                        break;
                    }               
                } else {
                    add(token);
                }
            }
        }
        
        /**
         * Walks the buffer token by token. Words are written as they are. A marker becomes a
         * newline plus indent to lineFirst when a word follows, the current column is already past
         * lineFirst, and the space plus the next word would pass lineEnd; otherwise it becomes a
         * single blank.
         */
        public void flush() throws IOException
        {
            if (buffer.length() <= 0) {
                return;
            }
            
            char[] chars = buffer.toString().toCharArray();
            // The buffer is replaced before writing, so a later flush never writes the same
            // content twice.
            buffer = new StringBuffer();
            
            int start = 0;
            int end = nextOffset(chars, start);
            
            while (start < chars.length) {
                int next = end + 1;
                int nextEnd = nextOffset(chars, next);
                
                if (start == end && chars[start] == SPACE_CHAR) {
                    if (next < chars.length) {
                        int column = getColumnNumber();
                        
                        // Example with lineFirst 4, lineEnd 78, column 75 and a 5-character next
                        // word: 75+1+5=81 exceeds 78, so the line breaks. The column > lineFirst
                        // test stops a break when the line already starts at the indent, so an
                        // over-long word does not produce an empty line.
                        if (column > lineFirst &&
                        column + 1 + (nextEnd - next + 1) > lineEnd) {
                            writeIndent(lineFirst);
                        } else {
                            out.write(' ');
                        }
                    } else {
                        // A trailing marker has no word after it, so it is always a plain blank.
                        out.write(' ');
                    }
                } else {
                    out.write(chars, start, end - start + 1);
                }
                
                start = next;
                end = nextEnd;
            }
        }
    }
    
    private DocumentType documentType;
    /**
     * True only for an unconstrained document type; it makes every State guess its content type.
     */
    private boolean guessContentType;
    private int indent = 2;
    private int maxLineLength = 78;
    private boolean addOpenLines = true;
    private boolean favorInteroperability = true;
    /**
     * Computed in initState from maxLineLength; computeLineEnd uses it to keep deeply indented
     * lines from getting too narrow.
     */
    private int minLineLength;
    private Stack stateStack = new Stack();
    /**
     * Scratch object refilled by getStructure on each pushState and read at once by State.init.
     */
    private Structure structure = new Structure();
    /**
     * Reused out-parameter for getElementContentType, so no array is allocated per element.
     */
    private boolean[] guessed = new boolean[1];
    
    public Formatter(DocumentType documentType)
    {
        // A null document type falls back to the unconstrained one, which also turns on
        // content-type guessing.
        setDocumentType(documentType);
    }
    
    public void setDocumentType(DocumentType documentType)
    {
        if (documentType == null) {
            documentType = UnconstrainedDocumentType.INSTANCE;
        }
        
        this.documentType = documentType;
        this.guessContentType =
            (documentType instanceof UnconstrainedDocumentType);
    }
    
    public DocumentType getDocumentType()
    {
        return documentType;
    }

    public void setIndent(int indent)
    {
        // Clamps to the range 0 to MAX_INDENT, for example 20 becomes 16.
        if (indent < 0) {
            indent = 0;
        } else if (indent > MAX_INDENT) {
            indent = MAX_INDENT;
        }

        this.indent = indent;
    }

    public int getIndent()
    {
        return indent;
    }

    public void setMaxLineLength(int length)
    {
        // Zero or negative means no limit; otherwise values below MIN_LINE_LENGTH are raised, for
        // example 30 becomes 40.
        if (length <= 0) {
            // Any length.
            length = Integer.MAX_VALUE;
        } else if (length < MIN_LINE_LENGTH) {
            length = MIN_LINE_LENGTH;
        }

        maxLineLength = length;
    }

    public int getMaxLineLength()
    {
        return maxLineLength;
    }

    public void setAddingOpenLines(boolean addOpenLines)
    {
        this.addOpenLines = addOpenLines;
    }

    public boolean isAddingOpenLines()
    {
        return addOpenLines;
    }

    public void setFavorInteroperability(boolean yes)
    {
        favorInteroperability = yes;
    }

    public boolean getFavorInteroperability()
    {
        return favorInteroperability;
    }
    
    /*
     * Writing document.
     */
    
    public void writeDocument(Document document, Writer writer) 
    throws IOException
    {
        // Wraps the writer and pushes the root frame before DocumentWriter starts calling back.
        // The finally block empties the stack even when writing throws.
        initState(writer);
        
        try {
            super.writeDocument(document, out);
        } finally {
            clearState();
        }
        
        writer.flush();
    }
    
    public void writeDocumentElement(Element element, Writer writer) 
    throws IOException
    {
        initState(writer);
        
        try {
            super.writeDocumentElement(element, out);
        } finally {
            clearState();
        }
    }
    
    private void initState(Writer writer)
    {
        // A LineWriter is used so that getColumnNumber can report the current column.
        this.out = new LineWriter(writer);
        
        // Example: maxLineLength 78 gives 2*78/3=52; maxLineLength 50 gives 33, which is raised to
        // 40.
        minLineLength = Math.max(MIN_LINE_LENGTH, 2 * maxLineLength / 3);

        // Dummy doc element.
       
        State state = new State(null, false);
        
        state.elementType = null;
        state.childElementTypes = null;
        state.hasPreserveSpace = false;
        
        // The root frame is vertical, so top-level nodes each start on a new line.
        state.layout = VERTICAL;
        
        // The document element gets lineFirst + indent = 0, so it starts at column zero.
        state.lineFirst = -indent; // no indent before <doc-elem>
        state.lineEnd = maxLineLength;
        state.wrappedLine = null;
        state.elementTag = null; // unused
        
        stateStack.push(state);
    }
    
    private void clearState()
    {
        while (!stateStack.empty()) {
            stateStack.pop();
        }
    }
    
    private State pushState(Element element, boolean isXInclude)
    {
        State state = getState();

        // An XInclude ancestor makes every descendant an XInclude frame too.
        if (state.isXInclude) {
            isXInclude = true;
        }
        
        State newState = new State(element, isXInclude);
        
        /*
         * elementType, structure, hasPreserveSpace.
         */

        if (isXInclude) {
            // XInclude content gets no type lookup, so only an explicit xml:space attribute or the
            // parent's setting applies.
            String s = element.getSpaceAttribute();
            if (s == null) {
                // Same as in enclosing element.
                newState.hasPreserveSpace = state.hasPreserveSpace;
            } else {
                newState.hasPreserveSpace = s.trim().equals("preserve");
            }
        } else {
            // The document element's type comes from the document type; any other element takes
            // the type its parent resolved in State.init.
            if (state.element == null) {
                newState.elementType = documentType.getElementType(element);
            
                if (newState.elementType == null) {
                    newState.elementType = UnconstrainedElementType.INSTANCE;
                }
            } else {
                int index = state.element.indexOfChildElement(element);
                newState.elementType = state.childElementTypes[index];
            }
                
            // When the element does not match its type's structure, the type is wrapped as
            // unchecked and the structure is filled again so that init still has items to read.
            if (!newState.elementType.getStructure(element, false, structure)) {
                newState.elementType = 
                    new UncheckedElementType(newState.elementType);
                newState.elementType.getStructure(element, false, structure);
            }
                
            newState.init(structure);
        
            // xml:space is resolved in this order: the explicit attribute, then the type's
            // declared default, then the parent's setting.
            String s = element.getSpaceAttribute();
            if (s == null) {
                Data defaultValue = 
                    newState.elementType.getAttributeDefaultValue(Name.XML_SPACE);
                if (defaultValue != null) {
                    newState.hasPreserveSpace =
                        defaultValue.formatData(element).equals("preserve");
                } else {
                    // Same as in enclosing element.
                    newState.hasPreserveSpace = state.hasPreserveSpace;
                }
            } else {
                newState.hasPreserveSpace = s.trim().equals("preserve");
            }
        }
        
        /*
         * parentIsVertical, elementContentType, layout.
         */
        
        newState.parentIsVertical = (state.layout == VERTICAL);
        
        int contentType = newState.getElementContentType(guessed);
        boolean contentTypeIsGuessed = guessed[0];

        // Content type 2 is verbatim only when it was guessed and space is preserved; 0 and 1 are
        // always verbatim; any other value is horizontal unless space is preserved.
        switch (contentType) {
        case 2:
            if (contentTypeIsGuessed && newState.hasPreserveSpace) {
                newState.layout = VERBATIM;
            } else {
                newState.layout = VERTICAL;
            }
            break;
        case 0:
        case 1:
            newState.layout = VERBATIM;
            break;
        default:
            if (newState.hasPreserveSpace) {
                newState.layout = VERBATIM;
            } else {
                newState.layout = HORIZONTAL;
            }
            break;
        }
        
        // Under a horizontal parent, an empty child stays horizontal. A horizontal child shares
        // the parent's bounds. A non-horizontal child indents one step further but still shares
        // the parent's buffer, so its start tag joins the parent's flow.
        if (state.layout == HORIZONTAL) {
            if (isEmptyElement(element)) {
                // An empty element stays horizontal.
                newState.layout = HORIZONTAL;
            }
            
            if (newState.layout == HORIZONTAL) {
                newState.lineFirst = state.lineFirst;
                newState.lineEnd = state.lineEnd;
            } else {
                newState.lineFirst = state.lineFirst + indent;
                newState.lineEnd = computeLineEnd(newState.lineFirst);
            }
            
            newState.wrappedLine = state.wrappedLine;
        } else {
            // Under a vertical or verbatim parent, the child indents one step and opens its own
            // buffer only if it is horizontal.
            newState.lineFirst = state.lineFirst + indent;
            newState.lineEnd = computeLineEnd(newState.lineFirst);
            
            if (newState.layout == HORIZONTAL) {
                newState.wrappedLine = 
                    new WrappedLine(newState.lineFirst, newState.lineEnd);
            } else {
                newState.wrappedLine = null;
            }
        }
        
        stateStack.push(newState);
        
        return newState;
    }
    
    private boolean isEmptyElement(Element element)
    {
        // An element counts as empty when it has no children or a single zero-length text child.
        switch (element.getChildCount()) {
        case 0:
            return true;
        case 1:
        {
            Node child = element.getFirstChild();
            return (child instanceof Text &&
                ((Text)child).getTextLength() == 0);
        }
        default:
            return false;
        }
    }
    
    private int computeLineEnd(int lineFirst)
    {
        // Example with maxLineLength 78 and minLineLength 52: lineFirst 30 leaves only 48 columns,
        // so the end becomes 82; lineFirst 10 keeps 78.
        if (maxLineLength - lineFirst < minLineLength) {
            return lineFirst + minLineLength;
        } else {
            return maxLineLength;
        }
    }
    
    private void popState()
    {
        stateStack.pop();
    }
    
    private State getState()
    {
        return (State) stateStack.peek();
    }
    
    private int getColumnNumber()
    {
        return ((LineWriter)out).getColumnNumber();
    }
    
    private void writeIndent(int width) throws IOException
    {
        out.write('\n');
        
        while (width > 0) {
            out.write(' ');
            --width;
        }
    }
    
    /*
     * DocumentWriter abstract methods.
     */
    
    protected void writeElement(Element element) throws IOException
    {
        State oldState = getState();
        
        boolean isXInclude = false;
        
        // An element expanded from a preserved entity reference is written back as "&name;" and
        // returns without pushing a frame. A preserved XInclude swaps in the include element,
        // which is then written in its place.
        if (preserveEntityRefs || preserveXIncludes) {
            InclusionInfo info =
                (InclusionInfo) element.getProperty("INCLUSION_INFO");
            if (info != null) {
                if (info.getEntityName() != null) {
                    if (preserveEntityRefs) {
                        if (oldState.wrappedLine != null) {
                            oldState.wrappedLine.add('&');
                            oldState.wrappedLine.add(getEntityName(info));
                            oldState.wrappedLine.add(';');
                        } else {
                            out.write('&');
                            out.write(getEntityName(info));
                            out.write(';');
                        }
                        
                        return;
                    }
                } else {
                    if (preserveXIncludes) {
                        element = info.getXIncludeElement();
                        isXInclude = true;
                    }
                }
            }
        }
        
        State newState = pushState(element, isXInclude);
        
        doWriteElement(element);
        
        popState();
        
        // Flushes only a buffer this element opened itself. The test runs after popState, so
        // wrapping uses the columns stored in this element's frame.
        if (newState.wrappedLine != null && 
            newState.wrappedLine != oldState.wrappedLine) {
            newState.wrappedLine.flush();
        }
    }
    
    protected void writeElementStartTag(Element element, String tag) 
    throws IOException
    {
        State state = getState();
        
        state.elementTag = tag;
        
        if (state.wrappedLine != null) {
            state.wrappedLine.add('<');
            state.wrappedLine.add(tag);
            
            // A vertical element under a horizontal parent flushes the shared line after its tag
            // name and drops the buffer, so its attributes and children go straight to out.
            if (state.layout == VERTICAL) {
                state.wrappedLine.flush();
                state.wrappedLine = null;
            }
        } else {
            out.write('<');
            out.write(tag);
        }
    }
    
    protected void writeElementAttribute(Element element, 
                                         String name,
                                         Name localName, 
                                         String value) 
    throws IOException
    {
        State state = getState();
        
        StringBuffer buf = new StringBuffer();
        
        buf.append(name);
        buf.append("=\"");
        
        char[] chars = value.toCharArray();
        // Attribute values are escaped into buf first, so the complete width is known before
        // deciding whether to wrap.
        escapeXML(true, chars, 0, chars.length, buf);
        
        buf.append('"');
        
        if (state.wrappedLine != null) {
            // The marker placed before the attribute lets flush break the line there.
            state.wrappedLine.addSpace();
            state.wrappedLine.add(buf.toString());
        } else {
            int width;
            
            // Under a vertical parent, wrapped attributes line up just after "<tag ": lineFirst 4
            // with tag "para" gives 4+1+4+1=10. Otherwise they indent one step past lineFirst.
            if (state.parentIsVertical) {
                width = state.lineFirst + 1 +  /*<*/
                                          state.elementTag.length() + 1; 
            } else {
                width = state.lineFirst + indent;
            }
            
            int column = getColumnNumber();
            
            if (column > width && column + 1 + buf.length() > state.lineEnd) {
                writeIndent(width);
            } else {
                out.write(' ');
            }
            
            out.write(buf.toString());            
        }
    }
    
    protected void writeElementChildren(Element element) throws IOException
    {
        State state = getState();
        
        // Empty elements leave the start tag open; writeElementEndTag closes it.
        if (isEmptyElement(element)) {
            return;
        }
        
        if (state.wrappedLine != null) {
            state.wrappedLine.add('>');
            
            // Verbatim content under a horizontal parent must not be wrapped, so the line is
            // flushed after '>' and the children write directly.
            if (state.layout == VERBATIM) {
                state.wrappedLine.flush();
                state.wrappedLine = null;
            }
        } else {
            out.write('>');
        }
        
        Node child = element.getFirstChild();
        
        while (child != null) {            
            if (state.layout == VERTICAL) {
                // Each child of a vertical element starts on a new line, one indent step deeper.
                writeIndent(state.lineFirst + indent);
            }
            
            switch (child.getNodeType()) {
            case 0: // text
                writeText((Text) child);
                break;
            case 4: // element
                writeElement((Element) child);
                break;
            case 1: // comment
                writeComment((Comment) child);
                break;
            case 2: // processing instruction
                writeProcessingInstruction((ProcessingInstruction) child);
                break;
            default:
                throw new RuntimeException(
                    "internal error: unexpected node type: " + 
                        child.getNodeType());
            }
            
            child = child.getNextSibling();
            
            // With addOpenLines on, a blank line separates siblings, but none is written after the
            // last child.
            if (state.layout == VERTICAL && addOpenLines && child != null) {
                out.write('\n');
            }
        }
    }
    
    protected void writeElementEndTag(Element element, String tag)
    throws IOException
    {
        State state = getState();
        
        // Empty elements are closed on the still-open start tag. With favorInteroperability on,
        // only content type 0 gets " />"; other types get an explicit "></tag>". With it off, "/>"
        // is always used.
        if (isEmptyElement(element)) {
            if (favorInteroperability) {
                if (state.getElementContentType() == 0) {
                    if (state.wrappedLine != null) {
                        state.wrappedLine.add(" />");
                    } else {
                        out.write(" />");
                    }
                } else {
                    if (state.wrappedLine != null) {
                        state.wrappedLine.add("></");
                        state.wrappedLine.add(tag);
                        state.wrappedLine.add('>');
                    } else {
                        out.write("></");
                        out.write(tag);
                        out.write('>');
                    }
                }
            } else {
                if (state.wrappedLine != null) {
                    state.wrappedLine.add("/>");
                } else {
                    out.write("/>");
                }
            }

            return;
        }
        
        if (state.wrappedLine != null) {
            state.wrappedLine.add("</");
            state.wrappedLine.add(tag);
            state.wrappedLine.add('>');
        } else {
            // A vertical element's end tag goes on its own line at the element's indent.
            if (state.layout == VERTICAL) {
                writeIndent(state.lineFirst);
            }
            
            out.write("</");
            out.write(tag);
            out.write('>');                
        }
    }
    
    protected void writeCdataSection(String text) throws IOException
    {
        State state = getState();

        // The buffered line is flushed first, so the CDATA body is written as is, without space
        // collapsing or wrapping.
        if (state.wrappedLine != null) {
            state.wrappedLine.add("><![CDATA[");
            state.wrappedLine.flush();
        } else {
            out.write("><![CDATA[");
        }
        
        out.write(text);
        out.write("]]>");
    }
    
    protected void writeComment(Comment comment) throws IOException
    {
        checkComment(comment);       
        State state = getState();
        
        // Flushing before the body keeps the comment text from being wrapped or having its spaces
        // collapsed.
        if (state.wrappedLine != null) {
            state.wrappedLine.add("<!--");
            state.wrappedLine.flush();
        } else {
            out.write("<!--");
        }
        
        out.write(comment.getText());
        out.write("-->");
    }

    protected void writeProcessingInstruction(ProcessingInstruction pi)
    throws IOException
    {
        if (ignoreProcessingInstruction(pi)) {
            return;
        }
        
        checkProcessingInstruction(pi);
        State state = getState();
        
        // The target and one blank go through the buffer; the flush then lets the PI text be
        // written as is.
        if (state.wrappedLine != null) {
            state.wrappedLine.add("<?");
            state.wrappedLine.add(pi.getTarget());
            state.wrappedLine.add(' ');
            state.wrappedLine.flush();
        } else {
            out.write("<?");
            out.write(pi.getTarget());
            out.write(' ');
        }
        
        out.write(pi.getText());
        out.write("?>");
    }
    
    protected void writeText(Text text) throws IOException
    {
        State state = getState();
        
        StringBuffer buf = new StringBuffer();
        
        // Text is escaped first. In a horizontal flow its whitespace collapses into break markers;
        // in vertical or verbatim frames it is written unchanged.
        escapeXML(false, text.getTextChars(), 0, text.getTextLength(), buf);
        
        if (state.wrappedLine != null) {
            state.wrappedLine.addAll(buf.toString());
        } else {
            out.write(buf.toString());
        }
    }
}
