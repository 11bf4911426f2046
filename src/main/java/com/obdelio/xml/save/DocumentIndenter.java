/*
 * Pretty-prints a document tree by walking it element by element, keeping a stack of State objects
 * whose top describes the element being written. pushElement picks each element's layout from its
 * content type and xml:space value: VERTICAL puts each child on its own indented line, HORIZONTAL
 * wraps children onto lines through a WrappedLine, and VERBATIM writes children unchanged. Output
 * goes either straight to the LineWriter or through the top state's WrappedLine, and each writeX
 * method checks which one is active. A horizontal parent's WrappedLine is shared by its inline
 * descendants and flushed only by the element that created it. write() must push an initial state
 * before any node is written, because topState assumes a non-empty stack.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.ContentTypeUtil;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;
import com.obdelio.xml.validate.Structure;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A document writer that pretty prints an ObdeLio XML document.
 * See {@link com.obdelio.xml.doc.Document Document} for a description of an
 * ObdeLio XML document.
 */
public class DocumentIndenter extends DocumentWriter
{
    /**
     * Maximum indentation allowed.
     */
    static public final int MAX_INDENT = 16;

    /**
     * Minimum line length allowed.
     */
    static public final int MIN_LINE_LENGTH = 40;

    /*-----------------------------------------------------------------------
     | CONSTRUCTORS
     +----------------------------------------------------------------------*/

    public DocumentIndenter(Writer out) 
    {
        // Every writing method casts out to LineWriter for column tracking and indentation, so a
        // plain Writer is wrapped here.
        super(out instanceof LineWriter ? 
              out : new LineWriter(out));
        // Starts with no schema: AnyDocumentType is installed and content types are guessed from
        // each element's children.
        setDocumentType(null);

        SaveOptions options = SaveOptions.INSTANCE;
        indent = options.indent;
        // Indent values below -1 are mapped as -2 - indent, so -5 becomes 3; these option values
        // are stored directly, without the clipping done by setIndent and setMaxLineLength.
        if (indent < -1) {
            indent = -2 - indent;
        } else if (indent == SaveOptions.NO_INDENT) {
            indent = 0;
        }

        maxLineLength = options.maxLineLength;        
        addOpenLines = options.addOpenLines;
        favorInteroperability = options.favorInteroperability;

        // Initial capacity only; pushState grows the array when nesting goes deeper.
        stateStack = new State[10];
        stateStackSize = 0;
    }

    /*-----------------------------------------------------------------------
     | ACCESSORS
     +----------------------------------------------------------------------*/

    public void setDocumentType(DocumentType dtype)
    {
        if (dtype == null) {
            dtype = AnyDocumentType.INSTANCE;
        }

        super.setDocumentType(dtype);

        // When no real document type is set, State.getElementContentType guesses content types
        // instead of reading declared ones.
        guessContentType = (dtype instanceof AnyDocumentType);
    }

    /**
     * Sets the number of whitespace characters used for indenting newly
     * opened lines.
     * @param indent The default value comes from a
     * {@link com.obdelio.xml.save.SaveOptions SaveOptions} object. The
     * value is clipped to the range [0..{@link #MAX_INDENT}].
     */
    public void setIndent(int indent)
    {
        // For example, -3 is stored as 0 and 20 as 16. pushElement reads the new value when it
        // computes each element's lineFirst.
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

    /**
     * Sets the maximum line length (in columns) to be respected by this
     * DocumentIndenter object.
     * @param maxLineLength The default value comes from a
     * {@link com.obdelio.xml.save.SaveOptions SaveOptions} object. If
     * {@code maxLineLength <= 0}, {@code Integer.MAX_VALUE} is used
     * instead.
     * If {@code maxLineLength < }{@link #MIN_LINE_LENGTH} ,
     * {@value #MIN_LINE_LENGTH} is used instead.
     */
    public void setMaxLineLength(int maxLineLength)
    {
        // For example, 0 becomes Integer.MAX_VALUE and 25 becomes 40.
        if (maxLineLength <= 0) {
            maxLineLength = Integer.MAX_VALUE;
        } else if (maxLineLength < MIN_LINE_LENGTH) {
            maxLineLength = MIN_LINE_LENGTH;
        }

        this.maxLineLength = maxLineLength;
    }

    public int getMaxLineLength()
    {
        return maxLineLength;
    }

    /**
     * Sets whether an open line is added between the child nodes of
     * elements which are laid out vertically.
     * The default comes from a {@link com.obdelio.xml.save.SaveOptions
     * SaveOptions} object.
     */
    public void setAddOpenLines(boolean addOpenLines)
    {
        this.addOpenLines = addOpenLines;
    }

    public boolean getAddOpenLines()
    {
        return addOpenLines;
    }

    /**
     * Sets whether the output favors interoperability with HTML browsers:
     * if true, only the elements declared EMPTY are written in the short
     * form (<code>&lt;br /&gt;</code>); other empty elements get an explicit
     * end tag.
     * The default comes from a {@link com.obdelio.xml.save.SaveOptions
     * SaveOptions} object.
     */
    public void setFavorInteroperability(boolean favorInteroperability)
    {
        this.favorInteroperability = favorInteroperability;
    }

    /*-----------------------------------------------------------------------
     | WRITING
     +----------------------------------------------------------------------*/

    /**
     * Writes a document.
     */
    public void write(Document document)
        throws IOException
    {
        // The initial state is the parent of the root element, so pushElement and topState always
        // find a state underneath.
        pushState(createInitialState());
        super.write(document);
        popState();
    }

    /**
     * Writes a document fragment composed of a single element (and
     * potentially also its descendants).
     */
    public void write(Element element)
        throws IOException
    {
        pushState(createInitialState());
        super.write(element);
        popState();
    }

    /*-----------------------------------------------------------------------
     | Node writing
     +----------------------------------------------------------------------*/

    protected void writeComment(Comment comment)
        throws IOException
    {
        // After the opening marker the body is written directly to out, so comment text is never
        // split by wrapping.
        checkComment(comment);

        State state = topState();

        // Flushing the wrapped line right after adding the opening marker puts any pending inline
        // content ahead of the raw body.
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
        checkProcessingInstruction(pi);

        State state = topState();

        // The target is added as a token of the wrapped line; the PI text that follows goes raw to
        // out after the flush, just as in writeComment.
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

    protected void writeInclusion(Inclusion inclusion,
                                  Node first, Node last)
        throws IOException
    {
        // Entity references are written as one "&name;" reference in place of the nodes they
        // expanded to, so the nodes in first..last are not written here.
        if (inclusion instanceof EntityRef) {
            State state = topState();

            if (state.wrappedLine != null) {
                WrappedLine wrappedLine = state.wrappedLine;

                // Registers the inclusion with the wrapped line before its characters are added.
                wrappedLine.addInclusion(inclusion);

                wrappedLine.add('&');
                wrappedLine.add(((EntityRef) inclusion).name);
                wrappedLine.add(';');
            } else {
                // Called from writeElement before the child indentation step, so the indentation
                // for vertical layout is written here.
                if (state.layout == Layout.VERTICAL) {
                    ((LineWriter) out).writeIndent(state.lineFirst + indent);
                }
                
                ((LineWriter) out).writingInclusion(inclusion);

                out.write('&');
                out.write(((EntityRef) inclusion).name);
                out.write(';');
                
                // An open line follows only if some sibling comes after the last node of the
                // included range.
                if (state.layout == Layout.VERTICAL && addOpenLines && 
                    last.getNextSibling() != null) {

                    out.write('\n');
                }
            }
        } else if (inclusion instanceof XInclusion) {
            // For an XInclusion the replacement nodes from uninclude are written instead of
            // first..last, inside a state built by pushInclusion so they get type information as
            // children of the current element.
            Node[] nodes = ((XInclusion) inclusion).uninclude(first, last);
            pushInclusion(inclusion, first, last, nodes);

            State state = topState();

            if (state.wrappedLine != null) {
                state.wrappedLine.addInclusion(inclusion);
            }
            else {
                ((LineWriter) out).writingInclusion(inclusion);
            }

            for (Node child : nodes) {
                // pushInclusion copies the parent's layout and lineFirst, so these nodes are
                // indented like ordinary children of the enclosing element.
                if (state.layout == Layout.VERTICAL) {
                    ((LineWriter) out).writeIndent(state.lineFirst + indent);
                } 

                switch (child.getType()) {
                case TEXT:
                    writeText((Text) child);
                    break;
                case COMMENT:
                    writeComment((Comment) child);
                    break;
                case PROCESSING_INSTRUCTION:
                    writeProcessingInstruction((ProcessingInstruction) child);
                    break;
                case ELEMENT:
                    writeElement((Element) child);
                    break;
                default:
                    break;
                }

                // The test uses the sibling after the whole range, not after each node, so when
                // something follows the range an open line comes after every written node.
                if (state.layout == Layout.VERTICAL && addOpenLines && 
                    last.getNextSibling() != null) {

                    out.write('\n');
                }
            }

            popInclusion();
        } else {
            // Only EntityRef and XInclusion are handled; any other Inclusion type fails the whole
            // write.
            throw new IOException(Msg.msg("unsupportedInclusion",
                                          inclusion.getClass().getName()));
        }
    }

    protected void writeElement(Element element)
        throws IOException
    {
        // The parent state is captured before pushing so that, at the end, the code can tell
        // whether this element created its wrapped line or shares its parent's.
        State parentState = topState();
        pushElement(element);
        State state = topState();

        Name name = element.getName();
        String elementTag = qNameHelper.toQName(name, false);
        writeStartTag(elementTag, element);
        writeAttributes(element);
        writeFrame();

        // Empty elements get neither a closing '>' nor children here; writeEndTag closes them with
        // a short or explicit form.
        if (!isEmptyElement(element)) {
            if (state.wrappedLine != null) {
                state.wrappedLine.add('>');
                // A verbatim element on a shared wrapped line flushes it after '>' and stops using
                // it, so its children go raw to out; the parent's state still holds the line.
                if (state.layout == Layout.VERBATIM) {
                    state.wrappedLine.flush();
                    state.wrappedLine = null;
                }
            } else {
                out.write('>');
            }
            writeElementProperties(element);

            Node child = element.getFirstChild();
            while (child != null) {
                Node nextChild = child.getNextSibling();

                Inclusion inclusion;
                // Consecutive children that share the same Inclusion object (identity comparison)
                // are written as one unit; for children a, b, c where b and c share inclusion X,
                // writeInclusion(X, b, c) is called and the loop resumes after c.
                if (preserveInclusions &&
                    (inclusion = child.getInclusion()) != null) {

                    Node last = child;
                    Inclusion inclusion2;
                    while (nextChild != null && 
                           (inclusion2 = nextChild.getInclusion()) == inclusion) {

                        // Skip.
                        last = nextChild;
                        nextChild = nextChild.getNextSibling();
                    }

                    writeInclusion(inclusion, child, last);
                } else {
                    // In vertical layout every child starts on a new line one indent step inside
                    // this element.
                    if (state.layout == Layout.VERTICAL) {
                        ((LineWriter) out).writeIndent(state.lineFirst + indent);
                    } 

                    switch (child.getType()) {
                    case TEXT:
                        // cdataSections comes from the superclass; when it matches this element,
                        // its text children are written as CDATA sections.
                        if (cdataSections != null && cdataSections.match(element)) {
                            writeCDATA((Text) child);
                        } else {
                            writeText((Text) child);
                        }
                        break;
                    case COMMENT:
                        writeComment((Comment) child);
                        break;
                    case PROCESSING_INSTRUCTION:
                        writeProcessingInstruction((ProcessingInstruction) child);
                        break;
                    case ELEMENT:
                        writeElement((Element) child);
                        break;
                    default:
                        break;
                    }

                    // Open lines go between children only, never after the last one.
                    if (state.layout == Layout.VERTICAL && addOpenLines && 
                        nextChild != null) {

                        out.write('\n');
                    }
                }

                child = nextChild;
            }
        }

        writeEndTag(elementTag);

        // popElement removes this element's state, but the local variable still refers to it for
        // the flush check below.
        popElement();

        // Only an element whose HORIZONTAL layout started a new WrappedLine (under a
        // non-horizontal parent) flushes it; shared lines are flushed by the element that created
        // them.
        if (state.wrappedLine != null && 
            state.wrappedLine != parentState.wrappedLine) {

            state.wrappedLine.flush();
        }
    }

    protected void writeStartTag(String elementTag, Element element)
        throws IOException
    {
        State state = topState();
        // The tag is stored because writeAttribute uses its length to align continued attribute
        // lines.
        state.elementTag = elementTag;

        if (state.wrappedLine != null) {
            WrappedLine wrappedLine = state.wrappedLine;

            wrappedLine.addElement(element);
            wrappedLine.add('<');
            wrappedLine.add(elementTag);

            // A vertical element that sits on a horizontal parent's line writes its start tag
            // there, flushes it and drops the line, so its attributes and children are written
            // through the LineWriter.
            if (state.layout == Layout.VERTICAL) {
                wrappedLine.flush();
                state.wrappedLine = null;
            }
        } else {
            ((LineWriter) out).writingElement(element);

            out.write('<');
            out.write(elementTag);
        }
    }

    protected void writeAttribute(String attributeTag, String value)
        throws IOException
    {
        // Builds the whole name="value" pair first, with the value escaped by textHelper, so its
        // length is known before choosing where to place it.
        StringBuilder sb = new StringBuilder();
        sb.append(attributeTag).append("=\"");
        char[] chars = value.toCharArray();
        textHelper.escapeXML(true, chars, 0, chars.length, sb);
        sb.append('"');

        State state = topState();

        if (state.wrappedLine != null) {
            // The pair is added as one token after a space, so it is never split across lines.
            state.wrappedLine.addSpace();
            state.wrappedLine.add(sb.toString());
        } else {
            int newColumn;
            // Under a vertical parent, continued attributes line up after "<tag ": with lineFirst
            // 4 and tag "item" the column is 4 + 1 + 4 + 1 = 10. Otherwise they are indented one
            // step past lineFirst.
            if (state.parentIsVertical) {
                newColumn = state.lineFirst + 1 + state.elementTag.length() + 1;
            } else {
                newColumn = state.lineFirst + indent;
            }

            int columnNumber = ((LineWriter) out).getColumnNumber();
            // Breaks only when the cursor is already past the target column and the pair would
            // overrun lineEnd: at column 70 with a 12-character pair and lineEnd 80, 70 + 1 + 12 =
            // 83 > 80, so the pair starts on a new line at the target column.
            if (columnNumber > newColumn && 
                columnNumber + 1 + sb.length() > state.lineEnd) {
                ((LineWriter) out).writeIndent(newColumn);
            } else {
                out.write(' ');
            }

            out.write(sb.toString());
        }
    }

    protected void writeEndTag(String elementTag)
        throws IOException
    {
        State state = topState();

        // Elements with no content are closed here, because writeElement skipped their '>'.
        if (isEmptyElement(state.element)) {
            if (favorInteroperability) {
                // With favorInteroperability set, only elements whose content type is EMPTY
                // (declared or guessed) use " />"; any other empty element gets "></tag>".
                if (state.getElementContentType() == ContentType.EMPTY) {
                    if (state.wrappedLine != null) {
                        state.wrappedLine.add(" />");
                    } else {
                        out.write(" />");
                    }
                } else {
                    if (state.wrappedLine != null) {
                        state.wrappedLine.add("></");
                        state.wrappedLine.add(elementTag);
                        state.wrappedLine.add('>');
                    } else {
                        out.write("></");
                        out.write(elementTag);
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
        } else {
            if (state.wrappedLine != null) {
                state.wrappedLine.add("</");
                state.wrappedLine.add(elementTag);
                state.wrappedLine.add('>');
            } else {
                // In vertical layout the end tag goes on its own line at lineFirst, the column of
                // the element's start line.
                if (state.layout == Layout.VERTICAL) {
                    ((LineWriter) out).writeIndent(state.lineFirst);
                }

                out.write("</");
                out.write(elementTag);
                out.write('>');
            }
        }
    }

    /*-----------------------------------------------------------------------
     | Datum writing
     +----------------------------------------------------------------------*/

    protected void writeCDATA(Text cdata) 
        throws IOException
    {
        String text = cdata.getText();

        // A CDATA section cannot contain its own terminator, so such text falls back to escaped
        // character data.
        if (text.indexOf("]]>") >= 0) {
            // Cannot be a CDATA section: write it as standard text.
            writeText(cdata);
            return;
        }

        State state = topState();

        // Flushing after the opening marker keeps the CDATA body out of line wrapping; the text is
        // written unescaped.
        if (state.wrappedLine != null) {
            state.wrappedLine.add("<![CDATA[");
            state.wrappedLine.flush();
        } else {
            out.write("<![CDATA[");
        }

        out.write(text);
        out.write("]]>");
    }

    protected void writeText(Text text)
        throws IOException
    {
        StringBuilder sb = new StringBuilder();
        textHelper.escapeXML(false, text.getTextChars(), 0,
                             text.getTextLength(), sb);

        State state = topState();

        if (state.wrappedLine != null) {
            // Escaped text is passed with addAll, whereas attribute pairs are added as a single
            // token with add.
            state.wrappedLine.addAll(sb.toString());
        } else {
            out.write(sb.toString());
        }
    }

    /*-----------------------------------------------------------------------
     | Stack
     +----------------------------------------------------------------------*/

    protected enum Layout
    {
        /**
         * Each child node on a separate line.
         */
        VERTICAL,

        /**
         * Child nodes wrapped onto lines.
         */
        HORIZONTAL,

        /**
         * Child nodes written as is.
         */
        VERBATIM
    }

    /**
     * Formatting state for one element or inclusion level. childElements and childElementTypes are
     * parallel arrays that map each child element to its type, so the child's pushElement can find
     * its type by identity. lineFirst is the column where the element's lines start, lineEnd is
     * the right limit for wrapping, and wrappedLine is non-null while a horizontal line, owned or
     * shared, is being filled.
     */
    protected final class State
    {
        public Element element;
        public ElementType elementType;
        public Element[] childElements;
        public ElementType[] childElementTypes;
        public boolean hasPreserveSpace;
        public boolean parentIsVertical;
        public Layout layout;
        public int lineFirst;
        public int lineEnd;
        public WrappedLine wrappedLine;
        public String elementTag;

        public ContentType getElementContentType()
        {
            return getElementContentType(null);
        }

        /**
         * Uses the declared content type only when not guessing and the type is concrete;
         * otherwise it guesses from the element's children. guessed[0] reports which path was
         * taken.
         */
        public ContentType getElementContentType(boolean[] guessed)
        {
            if (!guessContentType && elementType != null &&
                !(elementType instanceof AnyElementType)) {
                if (guessed != null) {
                    guessed[0] = false;
                }

                return elementType.getElementContentType();
            }

            if (guessed != null) {
                guessed[0] = true;
            }

            return ContentTypeUtil.guessContentType(element);
        }
    }

    private State createInitialState()
    {
        State state = new State();
        state.element = null;
        state.elementType = null;
        state.childElements = null;
        state.childElementTypes = null;
        state.hasPreserveSpace = false;
        state.parentIsVertical = true;
        state.layout = Layout.VERTICAL;
        // Setting lineFirst to -indent puts the root's own lineFirst at -indent + indent = 0, so
        // top-level content starts at column 0.
        state.lineFirst = -indent;
        state.lineEnd = maxLineLength;
        state.wrappedLine = null;
        state.elementTag = null;

        return state;
    }

    protected void pushElement(Element element)
    {
        // The superclass push runs first; topState still returns the parent because this element's
        // state is pushed only at the end.
        super.pushElement(element);

        State parentState = topState();

        State state = new State();
        state.element = element;

        ElementType elementType = null;

        // A child's type comes from the parent's table, matched by object identity; a root element
        // is looked up in the document type.
        if (parentState.element != null) {
            Element[] childElements = parentState.childElements;

            for (int i = 0; i < childElements.length; ++i) {
                if (childElements[i] == element) {
                    elementType = parentState.childElementTypes[i];
                    break;
                }
            }
        } else {
            elementType = documentType.getElementType(element);
        }

        state.elementType = 
            (elementType == null) ? AnyElementType.INSTANCE : elementType;

        // getStructure fails on content that does not match the declared type; wrapping the type
        // in LaxElementType and retrying fills the shared structure buffer anyway.
        if (!state.elementType.getStructure(element, false, structure)) {
            // The case of an invalid document.
            state.elementType = new LaxElementType(state.elementType);
            state.elementType.getStructure(element, false, structure);
        }

        Item[] items = structure.childNodeItems;
        int itemCount =  structure.childNodeItemCount;
        int fieldCount = 0;

        // Items are counted first so the arrays can be sized exactly. The second loop assumes item
        // i describes child i, which it casts to Element.
        for (int i = 0; i < itemCount; ++i) {
            if (items[i] instanceof Field) {
                fieldCount += 1;
            }
        }

        state.childElements = new Element[fieldCount];
        state.childElementTypes = new ElementType[fieldCount];

        int index = 0;
        for (int i = 0; i < itemCount; ++i) {
            if (items[i] instanceof Field) {
                Element childElement = (Element) element.getChild(i);

                ElementType childElementType = 
                    state.elementType.getChildElementType((Field) items[i],
                                                          childElement);
                if (childElementType == null) {
                    childElementType = AnyElementType.INSTANCE;
                }

                state.childElements[index] = childElement;
                state.childElementTypes[index] = childElementType;
                index += 1;
            }
        }

        // The lookup receives the local elementType, which may be null, and falls back to the
        // element type's declared default when no value is found.
        String xmlSpaceValue = getElementAttribute(element, elementType, Name.XML_SPACE, 
                                                   PreserveSpaceDefaultValue.INSTANCE);
        // With no value the preserve flag is inherited from the parent; otherwise it is true only
        // for "preserve" after trimming.
        if (xmlSpaceValue == null) {
            state.hasPreserveSpace = parentState.hasPreserveSpace;
        } else {
            state.hasPreserveSpace = xmlSpaceValue.trim().equals("preserve");
        }

        state.parentIsVertical = (parentState.layout == Layout.VERTICAL);

        // guessed is a shared one-element buffer, so its result is copied at once before later
        // calls can overwrite it.
        ContentType contentType = state.getElementContentType(guessed);
        boolean guessed2 = guessed[0];

        // DATA and EMPTY are verbatim. ELEMENT_ONLY is vertical, unless it was only guessed and
        // xml:space preserve applies. Any other content type wraps horizontally, unless space is
        // preserved.
        switch (contentType) {
        case DATA:
        case EMPTY:
            state.layout = Layout.VERBATIM;
            break;
        case ELEMENT_ONLY:
            if (guessed2 && state.hasPreserveSpace) {
                state.layout = Layout.VERBATIM;
            } else {
                state.layout = Layout.VERTICAL;
            }
            break;
        default:
            if (state.hasPreserveSpace) {
                state.layout = Layout.VERBATIM;
            } else {
                state.layout = Layout.HORIZONTAL;
            }
            break;
        }

        // Inside a horizontal parent, the parent's wrapped line is shared.

        if (parentState.layout == Layout.HORIZONTAL) {
            // An empty child of a horizontal parent is forced to horizontal so it stays inline on
            // the parent's line.
            if (isEmptyElement(element)) {
                state.layout = Layout.HORIZONTAL;
            }

            // Horizontal children keep the parent's line bounds; others start one indent step
            // deeper with their own right limit.
            if (state.layout == Layout.HORIZONTAL) {
                state.lineFirst = parentState.lineFirst;
                state.lineEnd = parentState.lineEnd;
            } else {
                state.lineFirst = parentState.lineFirst + indent;
                state.lineEnd = computeLineEnd(state.lineFirst);
            }

            // The parent's line is shared even by vertical or verbatim children; writeStartTag and
            // writeElement stop using it once the start tag is on the line.
            state.wrappedLine = parentState.wrappedLine;
        } else {
            state.lineFirst = parentState.lineFirst + indent;
            state.lineEnd = computeLineEnd(state.lineFirst);

            // Only a horizontal element under a non-horizontal parent creates a WrappedLine, and
            // that element flushes it in writeElement.
            if (state.layout == Layout.HORIZONTAL) {
                state.wrappedLine = new WrappedLine((LineWriter) out, state.lineFirst, 
                                                    state.lineEnd);
            } else {
                state.wrappedLine = null;
            }
        }

        pushState(state);
    }

    static private String getElementAttribute(Element element,
                                              ElementType elementType,
                                              Name name, 
                                              AttributeDefaultValue defaultValue)
    {
        // The declared default from the element type is used only when AttributeUtil yields null,
        // and it is formatted against the element.
        String value = AttributeUtil.getAttribute(element, name, defaultValue);

        if (value == null && elementType != null) {
            Data data = elementType.getAttributeDefaultValue(name);
            if (data != null) {
                value = data.formatData(element);
            }
        }

        return value;
    }

    private int computeLineEnd(int lineFirst)
    {
        // Each line keeps at least max(40, two thirds of maxLineLength) columns. With
        // maxLineLength 80 that minimum is 53: lineFirst 20 leaves 60 columns, so lineEnd is 80,
        // while lineFirst 40 leaves only 40, so lineEnd becomes 40 + 53 = 93.
        int lineShortestSize = Math.max(MIN_LINE_LENGTH, 2 * maxLineLength / 3);
        return ((maxLineLength - lineFirst) < lineShortestSize) ? 
            lineFirst + lineShortestSize : maxLineLength;
    }

    protected void popElement()
    {
        // Pops in the reverse order of pushElement: this class's state first, then the
        // superclass's.
        popState();
        super.popElement();
    }

    private void pushInclusion(Inclusion inclusion,
                               Node first, Node last, Node[] nodes) 
    {
        State parentState = topState();

        State state = new State();
        // An inclusion level keeps the parent's element and type but rebuilds the child type
        // tables, because the replacement nodes differ from the children in the tree.
        state.element = parentState.element;
        state.elementType = parentState.elementType;
        if (state.elementType == null) {
            state.elementType = AnyElementType.INSTANCE;
        }

        // At document level there is no element structure to consult, so each replacement element
        // is looked up directly in the document type.
        if (state.element == null) {
            int fieldCount = 0;

            for (int i = 0; i < nodes.length; ++i) {
                if (nodes[i].getType() == Node.Type.ELEMENT) {
                    fieldCount += 1;
                }
            }

            state.childElements = new Element[fieldCount];
            state.childElementTypes = new ElementType[fieldCount];

            int index = 0;
            for (int i = 0; i < nodes.length; ++i) {
                Node node = nodes[i];

                if (node.getType() == Node.Type.ELEMENT) {
                    Element child = (Element) node;
                    ElementType childElementType = 
                        documentType.getElementType(child);

                    if (childElementType == null) {
                        childElementType = AnyElementType.INSTANCE;
                    }

                    state.childElements[index] = child;
                    state.childElementTypes[index] = childElementType;
                    index += 1;
                }
            }
        } else {
            // Rebuilds the child list with first..last replaced: for children a, b, c, d with
            // first b, last c and nodes x, y, the list becomes a, x, y, d.
            ArrayList chilNodeList = new ArrayList();
            Node child = state.element.getFirstChild();

            while (child != null) {
                if (child == first) {
                    // Replace [first..last] by nodes
                    for (int i = 0; i < nodes.length; ++i) {
                        chilNodeList.add(nodes[i]);
                    }

                    // Jumping to last lets the getNextSibling call below skip the whole replaced
                    // range.
                    child = last;
                } else {
                    chilNodeList.add(child);
                }

                child = child.getNextSibling();
            }

            Node[] childNodes = new Node[chilNodeList.size()];
            chilNodeList.toArray(childNodes);

            int fieldCount = 0;
            for (int i = 0; i < childNodes.length; ++i) {
                if (childNodes[i].getType() == Node.Type.ELEMENT) {
                    fieldCount += 1;
                }
            }

            state.childElements = new Element[fieldCount];
            state.childElementTypes = new ElementType[fieldCount];

            int index = 0;
            
            Item[] childNodeItems = null;

            Attribute[] attributes = state.element.getAllAttributes();

            // The structure is computed for the rebuilt list; if it does not match, childNodeItems
            // stays null and every child gets AnyElementType.
            if (state.elementType.getStructure(attributes, attributes.length,
                                         childNodes, childNodes.length,
                                         false, structure)) {
                childNodeItems = structure.childNodeItems;
            }

            for (int i = 0; i < childNodes.length; ++i) {
                Node node = childNodes[i];

                if (node.getType() == Node.Type.ELEMENT) {
                    Element childElement = (Element) node;

                    ElementType childElementType = null;
                    if (childNodeItems != null) {
                        // Items are indexed by node position in the rebuilt list, not by element
                        // count.
                        childElementType = 
                            state.elementType.getChildElementType((Field) childNodeItems[i],
                                                                  childElement.getName());
                    }
                    if (childElementType == null) {
                        childElementType = AnyElementType.INSTANCE;
                    }

                    state.childElements[index] = childElement;
                    state.childElementTypes[index] = childElementType;
                    index += 1;
                }
            }
        }

        // Formatting fields are copied unchanged, so included nodes are laid out exactly like the
        // parent's own children.
        state.hasPreserveSpace = parentState.hasPreserveSpace;
        state.parentIsVertical = parentState.parentIsVertical;
        state.layout = parentState.layout;
        state.lineFirst = parentState.lineFirst;
        state.lineEnd = parentState.lineEnd;
        state.wrappedLine = parentState.wrappedLine;
        state.elementTag = parentState.elementTag;

        pushState(state);
    }

    private void popInclusion()
    {
        popState();
    }

    private void pushState(State state)
    {
        // Capacity doubles (at least 10) when full, copying the existing entries.
        if (stateStackSize >= stateStack.length) {
            State[] tmp = new State[Math.max(10, 2 * stateStack.length)];
            System.arraycopy(stateStack, 0, tmp, 0, stateStack.length);
            stateStack = tmp;
        }
        stateStack[stateStackSize++] = state;
    }

    private void popState()
    {
        // Clearing the slot drops the reference to the popped state.
        stateStack[--stateStackSize] = null;
    }

    protected State topState()
    {
        // Precondition: the stack is non-empty, which write() ensures by pushing the initial
        // state.
        return stateStack[stateStackSize - 1];
    }

    protected boolean isEmptyElement(Element element)
    {
        // An element counts as empty with no children or with one zero-length text node, so
        // <a></a> loaded with an empty text child is written in the short form.
        switch (element.getChildCount()) {
        case 0:
            return true;
        case 1:
            Node child = element.getFirstChild();
            return (child.getType() == Node.Type.TEXT) && 
                (((Text) child).getTextLength() == 0);
        default:
            return false;
        }
    }

    /*-----------------------------------------------------------------------
     | VARIABLES
     +----------------------------------------------------------------------*/

    /**
     * Whether element content types are guessed rather than taken from
     * the document type.
     */
    private boolean guessContentType;

    /**
     * Current indentation.
     */
    protected int indent;

    /**
     * Set from SaveOptions or setMaxLineLength, and read by createInitialState and computeLineEnd.
     */
    private int maxLineLength;

    protected boolean addOpenLines;

    private boolean favorInteroperability;

    /**
     * Stack of State objects; only the first stateStackSize slots are in use.
     */
    private State[] stateStack;
    private int stateStackSize;
    /**
     * Scratch buffer reused by every getStructure call in pushElement and pushInclusion; its
     * contents are valid only until the next call.
     */
    private Structure structure;
    /**
     * One-element output parameter for State.getElementContentType.
     */
    private boolean[] guessed;

    {
        structure = new Structure();

        guessed = new boolean[1];
    }
}
