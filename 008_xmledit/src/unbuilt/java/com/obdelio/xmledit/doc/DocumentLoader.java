/*
 * Builds an editable Document tree from the event stream of the com.jclark parser, acting both as
 * the parser's Application, which receives the events, and as its EntityManager, which opens the
 * external entities it needs. load resets all per-parse state, places the Document at the bottom
 * of a stack of open trees and then runs the parser. The parser's callbacks append nodes to the
 * tree on top of that stack, holding character data in a buffer until some other node must follow
 * it. While inside the DTD, the declarations of the document entity are written back out as
 * internal-subset text. After parsing, optional passes add a prefix map, single-character entities
 * and inclusion data. That last pass is built from BEGIN_ENTITY/END_ENTITY marker PIs, which are
 * then checked and, unless keepEntityPIs is set, removed.
 */
package com.obdelio.xmledit.doc;

import com.jclark.xml.parse.AttributeDefinition;
import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.CommentEvent;
import com.jclark.xml.parse.DTD;
import com.jclark.xml.parse.EndDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.EndEntityReferenceEvent;
import com.jclark.xml.parse.EndPrologEvent;
import com.jclark.xml.parse.Entity;
import com.jclark.xml.parse.EntityManager;
import com.jclark.xml.parse.MarkupDeclarationEvent;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.ParseLocation;
import com.jclark.xml.parse.StartDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.parse.StartEntityReferenceEvent;
import com.jclark.xml.parse.io.ApplicationImpl;
import com.jclark.xml.parse.io.ParserImpl;
import com.jclark.xml.sax.NamespaceStack;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * All per-parse state lives in instance fields and is rebuilt by reset, so one instance parses one
 * document at a time but can be reused for further loads.
 */
public final class DocumentLoader extends ApplicationImpl 
    implements EntityManager
{
    /**
     * Values for setNamespaceMode. startElement reads the mode only for the root element, and any
     * value other than NEVER or UNLESS_DTD behaves like ALWAYS.
     */
    public static final int NEVER       = 0;
    public static final int ALWAYS      = 1;
    /**
     Load with namespace mode enabled unless document has a DTD.
     */
    public static final int UNLESS_DTD = 2;

    /**
     * Created in the constructor with this object as both its application and its entity manager,
     * so every event and entity request comes back here.
     */
    private ParserImpl parser;
    /**
     * Optional hook: it may supply the external DTD subset, is told when the root element starts,
     * and names the entity whose inclusion is left out of InclusionStatus.
     */
    private TypedDocumentLoader typedDocLoader = null;
    /**
     * Asked before the XML catalogs in open, and its non-null result is used as is.
     */
    private EntityManager delegateEntityManager = null;

    /**
     * The add* flags are set from a bit mask by setAddedProperties and decide which properties the
     * loaded tree gets.
     */
    private boolean addLocationInfo = false;
    private boolean addNamespacePrefixMap = false;
    private boolean addDTD = false;
    private boolean addCharEntities = false;
    private boolean addDeclaredPrefixes = false;
    private boolean addLineColumn = false;
    private boolean addInclusionInfo = false;
    /**
     * Read only when the root element starts, where it fixes namespaceAware for the whole
     * document.
     */
    private int namespaceMode = UNLESS_DTD;
    /**
     * Only consulted when inclusion markers were produced, and decides whether trimEntityPIs
     * strips them after checking.
     */
    private boolean keepEntityPIs = false;

    private static final int CHAR_INITIAL_CAPACITY = 1024;
    /**
     * Holds character data not yet turned into a Text node. Every path that appends another node
     * first flushes it and resets charCount to 0.
     */
    private char[] chars = new char[CHAR_INITIAL_CAPACITY];
    private int charCount = 0;

    /**
     * One open tree and the entity base URL it was pushed with. Slots are preallocated and
     * overwritten by push rather than reallocated.
     */
    private static final class StackItem
    {
        public Tree tree;
        public URL url;
    }

    /**
     * Stack of open trees. Slot 0 always holds the Document and the document URL, and the top is
     * the tree that receives new children.
     */
    private StackItem[] stack;
    private int stackSize;
    /**
     * One entry per open entity: the document URL string at the bottom, then for each reference
     * its system id, its name, or the IGNORE_ENTITY marker. A size of 1 therefore means no entity
     * reference is open.
     */
    private String[] entityStack;
    private int entityStackSize;
    private boolean insideDTD;
    /**
     * Collects the re-serialized internal subset. It is set to null once the DOCTYPE ends.
     */
    private StringBuffer internalSubset;
    /**
     * Set by endProlog and then used to look up general entities in startEntityReference and in
     * load.
     */
    private DTD dtd;
    /**
     * True only when the DTD declares at least one element type.
     */
    private boolean hasDTD;
    /**
     * Cleared at the first startElement so that the root-only setup runs once.
     */
    private boolean isRootElement; 
    private boolean namespaceAware;

    private NamespaceStack nsSupport = new NamespaceStack();

    /**
     * Set when any BEGIN_ENTITY marker is appended, so load can skip the inclusion walk when none
     * exists.
     */
    private boolean processInclusions;
    /**
     * Scratch array reused by newName so that no array is allocated per name.
     */
    private String[] nameParts = new String[3];

    /**
     * Pushed for references that get no END_ENTITY marker. endEntityReference recognises it by
     * reference identity, which works because this same constant object is what gets pushed.
     */
    private static final String IGNORE_ENTITY = "IGNORE_ENTITY";

    public static final String BEGIN_ENTITY = "BEGIN_ENTITY";
    public static final String END_ENTITY = "END_ENTITY";

    /**
     * Traversal handler that returns a PI whose target is BEGIN_ENTITY and null for anything else.
     * checkInclusion treats a non-null traversal result as a nested marker.
     */
    private static class BeginEntityPIFinder extends Traversal.HandlerBase
    {
        public Object processPI(ProcessingInstruction pi)
        {
            if (pi.getTarget() == BEGIN_ENTITY) // String comparison.
                return pi;
            else
                return null;
        }
    }

    static private final BeginEntityPIFinder beginEntityPIFinder =
        new BeginEntityPIFinder();

    public DocumentLoader()
    {
        parser = new ParserImpl();
        parser.setApplication(this);
        parser.setEntityManager(this);
    }

    public void setTypedDocumentLoader(TypedDocumentLoader typedDocLoader)
    {
        this.typedDocLoader = typedDocLoader;
    }

    public TypedDocumentLoader getTypedDocumentLoader()
    {
        return typedDocLoader;
    }

    public void setEntityManager(EntityManager entityManager)
    {
        this.delegateEntityManager = entityManager;
    }

    public EntityManager getEntityManager()
    {
        return delegateEntityManager;
    }

    /**
     * Decodes the bit mask into the flags. For example, 0x31 turns on location info, the namespace
     * prefix map and the DTD property, and turns every other flag off.
     */
    public void setAddedProperties(int lpmask)
    {
        addLocationInfo = ((lpmask & 0x1) != 0);
        addNamespacePrefixMap = ((lpmask & 0x10) != 0);
        addDTD = ((lpmask & 0x20) != 0);
        addCharEntities = ((lpmask & 0x4000) != 0);

        addDeclaredPrefixes = ((lpmask & 0x4) != 0);
        addLineColumn = ((lpmask & 0x2) != 0);
        addInclusionInfo = ((lpmask & 0x8) != 0);
    }

    /**
     * Rebuilds the mask from the flags. Bits outside the seven known ones are not kept, so setting
     * 0x101 reads back as 0x1.
     */
    public int getAddedProperties()
    {
        int mask = 0;

        if (addLocationInfo) {
            mask |= 0x1;
        }
        if (addNamespacePrefixMap) {
            mask |= 0x10;
        }
        if (addDTD) {
            mask |= 0x20;
        }
        if (addCharEntities) {
            mask |= 0x4000;
        }

        if (addDeclaredPrefixes) {
            mask |= 0x4;
        }
        if (addLineColumn) {
            mask |= 0x2;
        }
        if (addInclusionInfo) {
            mask |= 0x8;
        }

        return mask;
    }

    public void setNamespaceMode(int mode)
    {
        namespaceMode = mode;
    }

    public int getNamespaceMode()
    {
        return namespaceMode;
    }

    public void setKeepEntityPIs(boolean keep)
    {
        keepEntityPIs = keep;
    }

    public boolean getKeepEntityPIs()
    {
        return keepEntityPIs;
    }

    /**
     Parses an XML file and returns the corresponding Document.

     @exception IOException if an I/O or well-formedness error.
     */
    public Document load(File file)
        throws IOException
    {
        // Goes through the URL overload, which opens the stream and closes it again.
        return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url)
        throws IOException
    {
        // The stream is closed in the finally block even when parsing throws.
        InputStream in = url.openStream();

        try {
            OpenEntity openEntity = new OpenEntity(in, url.toExternalForm(), 
                                                   url);
            return load(openEntity);
        } finally {
            in.close();
        }
    }

    /**
     * Works in order: reset, resolve the document URL, seed both stacks, parse, then run the
     * optional post-passes over the finished tree.
     */
    public Document load(OpenEntity openEntity)
        throws IOException
    {
        reset();
        Document doc = new Document();

        URL documentURL = null;
        try {
            // The document URL is the location resolved against the base. A MalformedURLException
            // leaves it null, which is then reported as an IllegalArgumentException.
            documentURL = new URL(openEntity.getBase(), openEntity.getLocation());
        } catch (MalformedURLException e) {
            //throws IllegalArgumentException instead.
        }

        if (documentURL == null) {
            throw new IllegalArgumentException("cannot get a valid document URL " +
                                               "using location='" + openEntity.getLocation() +
                                               "' and base='" + openEntity.getBase() + "'");
        }

        String documentEntity = documentURL.toExternalForm();

        if (addLocationInfo) {
            // false: Don't append a LocationInfo to Document.
            doc.putLocationInfo(documentEntity, false);
        }

        // The bottom entries of both stacks are what make entityStackSize == 1 mean "inside the
        // document entity" and let documentURL() read stack[0].
        pushEntity(documentEntity);
        push(doc, documentURL);

        try {
            parser.parseDocument(openEntity);

            if (addNamespacePrefixMap) {
                boolean prefixesOnly = !addDeclaredPrefixes;
                doc.addNamespacePrefixMapProperty(true, prefixesOnly);
            }

            if (addCharEntities) {
                CharEntities charEntities = new CharEntities();

                // Walks the general entities (type 0) of the DTD captured by endProlog. Only those
                // whose replacement text is exactly one character go into CHAR_ENTITIES, and the
                // property is added only if at least one is found.
                Enumeration names = dtd.entityNames((byte) 0);
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    Entity entity = dtd.getEntity((byte) 0, name);
                    String replacementText = entity.getReplacementText();

                    if (replacementText != null && replacementText.length() == 1) {
                        charEntities.add(name, replacementText.charAt(0));
                    }
                }

                if (charEntities.size() > 0) {
                    doc.putProperty("CHAR_ENTITIES", charEntities);
                }
            }

            if (addInclusionInfo) {
                // Check each &entity; which is mapped to an external file.
                InclusionStatus inclusionStatus = new InclusionStatus();

                // checkInclusions runs before trimEntityPIs because it needs the markers that
                // trimEntityPIs removes.
                if (processInclusions) {
                    checkInclusions(doc, inclusionStatus);

                    if (!keepEntityPIs) {
                        trimEntityPIs(doc);
                    }
                }

                doc.putProperty("INCLUSION_STATUS", inclusionStatus);
            }
        } finally {
            // Clears the stacks and buffers even when parsing fails, so a failed load does not
            // leak state into the next one.
            reset();
        }

        return doc;
    }
    
    /**
     * Walks the tree depth-first looking for BEGIN_ENTITY markers. When one is found, the walk
     * jumps to the node that checkInclusion returns, which is the node after the matching
     * END_ENTITY. The nodes between the pair are not walked again, and if no match exists (null),
     * the rest of that sibling list is skipped.
     */
    private void checkInclusions(Tree tree, InclusionStatus inclStatus)
    {
        Node child = tree.getFirstChild();

        while (child != null) {
            Node next = child.getNextSibling();

            switch (child.getNodeType()) {
            case 2: // Processing instruction.
                ProcessingInstruction pi = (ProcessingInstruction) child;
                // Equivalent to pi.getTarget().equals(BEGIN_ENTITY);
                if (pi.getTarget() == BEGIN_ENTITY) { // String comparison. 
                    next = checkInclusion(pi, inclStatus);
                }
                break;
            case 4: // Tree.
                // Element, etc.
                checkInclusions((Tree) child, inclStatus);
                break;
            }

            child = next;
        }
    }

    /**
     * Decides whether an entity reference is "managed". That requires its marker pair to enclose
     * exactly one element, optionally with whitespace Text, and no other nodes. It also requires
     * the marker text to split into four fields and the element to hold no nested BEGIN_ENTITY. A
     * managed element gets INCLUSION_INFO. In either case, the first qualifying reference is
     * recorded in inclStatus.
     */
    private Node checkInclusion(ProcessingInstruction beginEntity,
                                InclusionStatus inclStatus)
    {
        // Scan the siblings following BEGIN_ENTITY up to the matching
        // END_ENTITY.

        boolean ok = true;
        Element elem = null;
        boolean hasExtraWhiteSpace = false;
        // Counts nested BEGIN_ENTITY markers so that the END_ENTITY closing this marker, not an
        // inner one, ends the scan. Any nesting already makes the inclusion unmanaged.
        int innerEntities = 0; // PI counter.
        Node next_ = null; // Node where the scan stopped.

        Node child = beginEntity.getNextSibling();
        scan:
        while (child != null) {
            switch (child.getNodeType()) {
            case 2: // Processing instruction.
                String target = ((ProcessingInstruction) child).getTarget();
                if (target == BEGIN_ENTITY) {
                    // Equivalent to: beginEntityTarget.equals(target)
                    ++innerEntities; 
                    ok = false;
                } else if (target == END_ENTITY) {
                    // Equivalent to: endEntityTarget.equals(target);
                    if (innerEntities == 0) {
                        // Stays null when no matching END_ENTITY exists, which stops the caller's
                        // loop over these siblings.
                        next_ = child.getNextSibling();
                        break scan;
                    } else {
                        --innerEntities;
                        ok = false;
                    }
                } else {
                    ok = false;
                }
                break;
            case 0: // Text.
                if (((Text) child).isXMLSpace()) {
                    hasExtraWhiteSpace = true;
                } else {
                    ok = false;
                }
                break;
            case 4: // Tree.
                // Ok only if single Element.
                if (elem == null) {
                    // A second Tree in the range makes the inclusion unmanaged, and zero Trees
                    // fails the elem != null test below.
                    elem = (Element) child;
                } else {
                    ok = false;
                }
                break;
            default:
                ok = false;
                break;
            }

            child = child.getNextSibling();
        }

        ok = ok && (elem != null);

        String[] fields = null;
        if (ok) {
            // The four fields are name, public id (empty if none), absolute or declared location,
            // and the DTD-module flag, as written by startEntityReference for external entities.
            // The marker of an internal entity holds only a name, so it fails here. For example,
            // "ch1\n\nch1.xml\n" gives name ch1, a null public id, location ch1.xml and no module
            // flag.
            fields = StringUtil.split(beginEntity.getText(), '\n');
            ok = (fields.length == 4);
        }

        if (ok) {
            // A nested BEGIN_ENTITY inside the element prevents managing
            // this inclusion.
            ProcessingInstruction innerPI = 
                (ProcessingInstruction) Traversal.traverse(elem, beginEntityPIFinder);

            if (innerPI != null) {
                ok = false;
            }
        }

        if (ok) {
            if (hasExtraWhiteSpace) {
                // All the Text siblings found between BEGIN_ENTITY and
                // END_ENTITY are whitespace; remove them.

                child = beginEntity.getNextSibling();
                // Because ok already rules out every other PI in the range, the first PI reached
                // is the matching END_ENTITY. Only Text nodes before it are removed, so the single
                // element stays.
                while (child != null && !(child instanceof ProcessingInstruction)) {
                    Node next = child.getNextSibling();
                    if (child instanceof Text) {
                        child.getParent().removeChild(child);
                    }
                    child = next;
                }
            }

            String name = fields[0];
            String publicId = (fields[1].length() == 0) ? null : fields[1];
            String systemId = fields[2];
            boolean isDTDModule = (fields[3].length() != 0);

            InclusionInfo inclInfo = new InclusionInfo(name, publicId,
                                                       systemId, isDTDModule);
            elem.putProperty("INCLUSION_INFO", inclInfo);

            // Only the first managed reference is recorded, and a reference whose name equals the
            // typed loader's document-element entity name is never recorded. With no typed loader
            // that name is null, so equals is false and the reference is recorded.
            if (inclStatus.managed == null) {
                String rootEntityName = (typedDocLoader == null ? 
                                         null : typedDocLoader.getDocumentElementEntityName());
                if (!entityName(beginEntity).equals(rootEntityName)) {
                    inclStatus.managed = toEntityRef(beginEntity);
                }
            }

            return next_;
        } else {
            if (inclStatus.notManaged == null) {
                String rootEntityName = (typedDocLoader == null ? 
                                         null : typedDocLoader.getDocumentElementEntityName());
                if (!entityName(beginEntity).equals(rootEntityName)) {
                    inclStatus.notManaged = toEntityRef(beginEntity);
                }
            }

            return next_;
        }
    }

    /**
     * Formats the marker's entity name as a reference, so name ch1 becomes "&ch1;".
     */
    private static String toEntityRef(ProcessingInstruction beginEntity)
    {
        String entityName = entityName(beginEntity);

        StringBuffer sbuf = new StringBuffer();
        sbuf.append('&');
        sbuf.append(entityName);
        sbuf.append(';');

        return sbuf.toString();
    }

    /**
     * Returns the first line of the marker text, which for internal-entity markers is the whole
     * text.
     */
    private static String entityName(ProcessingInstruction beginEntity)
    {
        String text = beginEntity.getText();
        int lf = text.indexOf('\n');
        if (lf >= 0) {
            text = text.substring(0, lf);
        }

        return text;
    }

    /**
     * Removes every BEGIN_ENTITY and END_ENTITY marker and merges the Text nodes that become
     * neighbours. prev survives a removed marker, so Text "a", marker, Text "b", marker, Text "c"
     * becomes one Text "abc". Any other kept node resets prev.
     */
    private static void trimEntityPIs(Tree tree)
    {
        Text prev = null;
        Node child = tree.getFirstChild();

        while (child != null) {
            Node next = child.getNextSibling();

            switch (child.getNodeType()) {
            case 2: // Processing instruction.
                String target = ((ProcessingInstruction) child).getTarget();
                if (target == BEGIN_ENTITY || target == END_ENTITY) {
                    tree.removeChild(child);
                } else {
                    prev = null;
                }
                break;
            case 0: // Text.
                if (prev != null) {
                    prev.appendText(((Text) child).getText());
                    tree.removeChild(child);
                } else {
                    prev = (Text) child;
                }
                break;
            case 4: // Tree.
                trimEntityPIs((Tree) child);
                prev = null;
                break;
            default:
                prev = null;
                break;
            }

            child = next;
        }
    }

    // ----------------------------------------------------------------------
    // [Application implementation]
    // ----------------------------------------------------------------------

    private void reset()
    {
        // A buffer that grew during the last parse is dropped back to the initial size, so one
        // large document does not pin a large array.
        if (chars.length > CHAR_INITIAL_CAPACITY) {
            chars = new char[CHAR_INITIAL_CAPACITY];
        }

        charCount = 0;

        // Fresh stacks of ten, with every StackItem slot filled so that push can write into it
        // directly.
        stack = new StackItem[10];
        for (int i = 0; i < stack.length; ++i) {
            stack[i] = new StackItem();
        }

        stackSize = 0;

        entityStack = new String[10];
        entityStackSize = 0;

        insideDTD = false;
        internalSubset = new StringBuffer();

        dtd = null;
        hasDTD = false;
        isRootElement = true;
        // Starts as true and is finally decided from namespaceMode at the root element.
        namespaceAware = true;
        nsSupport.reset();
        processInclusions = false;
    }

    /**
     * Doubling growth, for example from 10 to 20 slots. The copied slots keep their items and the
     * new ones are filled, so no slot is ever null.
     */
    private void push(Tree tree, URL url)
    {
        if (stackSize == stack.length) {
            StackItem[] newStack = new StackItem[2 * stack.length];
            System.arraycopy(stack, 0, newStack, 0, stack.length);

            // Fill the new slots.
            for (int n = stack.length; n < newStack.length; ++n) {
                newStack[n] = new StackItem();
            }

            stack = newStack;
        }

        StackItem item = stack[stackSize++];
        item.tree = tree;
        item.url = url;
    }

    /**
     * Only the size shrinks. The popped slot keeps its references until a later push overwrites
     * them.
     */
    private void pop()
    {
        --stackSize;
    }

    private StackItem top()
    {
        return stack[stackSize - 1];
    }

    private URL documentURL()
    {
        return stack[0].url;
    }

    private void pushEntity(String name)
    {
        if (entityStackSize == entityStack.length) {
            String[] newStack = new String[2 * entityStack.length];
            System.arraycopy(entityStack, 0, newStack, 0, entityStack.length);

            entityStack = newStack;
        }

        entityStack[entityStackSize++] = name;
    }

    private String popEntity()
    {
        return entityStack[--entityStackSize];
    }

    private String topEntity()
    {
        return entityStack[entityStackSize - 1];
    }

    /**
     * Tries three sources in order: the typed loader, for the external DTD subset only; then the
     * delegate entity manager; then XML catalog resolution of public id, system id and base, whose
     * URL is opened directly. A malformed URL becomes an IOException that names the system id.
     */
    public OpenEntity open(String systemId, URL base, String publicId)
        throws IOException
    {
        OpenEntity openEntity = null;
        // Inside the DTD with only the document entity on the stack means the request is not made
        // from within an open entity reference.
        if (typedDocLoader != null && insideDTD && entityStackSize == 1) {
            openEntity = typedDocLoader.openExternalDTDSubset(systemId, base, publicId);
        }

        if (openEntity == null) {
            if (delegateEntityManager != null) {
                openEntity = delegateEntityManager.open(systemId, base, publicId);
                if (openEntity != null) {
                    return openEntity;
                }
            }

            URL url;
            try {
                url = XMLCatalogs.resolveEntity(publicId, systemId, base);
            } catch (MalformedURLException e) {
                throw new IOException("malformed URL '" + systemId +
                                      "': " + MiscUtil.reason(e));
            }

            openEntity = new OpenEntity(url.openStream(), 
                                        url.toExternalForm(), 
                                        url);
        }

        return openEntity;
    }

    public void startDocumentTypeDeclaration(StartDocumentTypeDeclarationEvent e)
        throws IOException
    {
        // While this is set, comments, PIs, declarations and parameter-entity references go to
        // internalSubset instead of the tree.
        insideDTD = true;
    }

    public void endDocumentTypeDeclaration(EndDocumentTypeDeclarationEvent e)
        throws IOException
    {
        insideDTD = false;

        // The DOCTYPE appears before any element, so the top of the stack is still the Document.
        Document doc = (Document) top().tree;

        DTD dtd = e.getDTD();

        if (addDTD) {
            doc.putProperty("DTD", dtd);
        }

        hasDTD = dtd.elementTypeNames().hasMoreElements();

        // The parameter entity (type 1) named "#DOCTYPE" carries the public and system ids of the
        // external subset. When there is none, both ids stay null.
        Entity entity = dtd.getEntity((byte) 1, "#DOCTYPE");
        
        String publicId = null;
        String systemId = null;

        if (entity != null) {
            publicId = entity.getPublicId();
            systemId = entity.getSystemId();
        }

        String dtdSubset = internalSubset.toString();
        internalSubset = null;

        // An empty subset becomes null, so DocumentTypeDeclaration receives null rather than an
        // empty string when the DOCTYPE has no internal subset.
        if (dtdSubset.length() == 0) {
            dtdSubset = null; // No internal subset.
        }

        doc.appendChild(new DocumentTypeDeclaration(publicId, systemId, 
                                                    dtdSubset));
    }

    /**
     * Only declarations made directly in the document entity are written back. Those from the
     * external subset or from parameter-entity expansions are left out, because their reference is
     * written instead.
     */
    public void markupDeclaration(MarkupDeclarationEvent e)
        throws IOException
    {
        if (entityStackSize != 1) {
            return;
        }

        String name = e.getName();
        DTD dtd = e.getDTD();

        switch (e.getType()) {
        case 0: // ATTLIST
            appendAttributeDef(dtd, name, e.getAttributeName());
            break;
        case 1: // ELEMENT
            appendElementDecl(dtd, name);
            break;
        case 2: // General entity.
            appendEntityDecl(dtd, (byte) 0, name);
            break;
        case 3: // Parameter entity.
            appendEntityDecl(dtd, (byte) 1, name);
            break;
        case 4: // NOTATION
            appendEntityDecl(dtd, (byte) 2, name);
            break;
        }
    }

    /**
     * General entities are written only when they have replacement text or a notation. Parameter
     * entities and notations are always written, and any entity without replacement text gets its
     * external id.
     */
    private void appendEntityDecl(DTD dtd, byte type, String name)
    {
        Entity entity = dtd.getEntity(type, name);

        String replacementText = entity.getReplacementText();
        String notationName = null;

        switch (type) {
        case 0:
            notationName = entity.getNotationName();            
            if (replacementText != null || notationName != null) {
                internalSubset.append("<!ENTITY ");
            } else {
                return;
            }
            break;
        case 1:
            internalSubset.append("<!ENTITY % ");
            break;
        case 2:
            internalSubset.append("<!NOTATION ");
            break;
        }

        internalSubset.append(name);
        internalSubset.append(' ');

        if (replacementText != null) {
            // The replacement text is quoted with double quotes, and characters that would break
            // or change the literal become character references.
            internalSubset.append('"');

            int len = replacementText.length();
            for (int i = 0; i < len; ++i) {
                char ch = replacementText.charAt(i);

                switch (ch) {
                case '&':
                    // A '&' followed by a name and ';' is copied as an entity reference. Any other
                    // '&' falls through to the '"' case and becomes "&#38;". For example, a"b&c;
                    // is written as "a&#34;b&c;".
                    int j = replacementText.indexOf(';', i);
                    if (j > i) {
                        String ref = replacementText.substring(i + 1, j);
                        if (XMLUtil.isName(ref)) {
                            // Assume that what we have here is a reference to
                            // an internal entity.

                            internalSubset.append('&');
                            internalSubset.append(ref);
                            internalSubset.append(';');
                            i = j;
                            continue;
                        }
                        // Else fall thru.
                    }
                    // Else fall thru.
                case '"':
                    internalSubset.append("&#");
                    internalSubset.append((int) ch);
                    internalSubset.append(';');
                    break;
                case '%':
                case '\r':
                    internalSubset.append("&#");
                    internalSubset.append((int) ch);
                    internalSubset.append(';');
                    break;
                default:
                    // Only printable ASCII is copied as is. Tabs, newlines and anything above 126
                    // become numeric references, so a tab is written as "&#9;".
                    if (ch >= 32 && ch <= 126) {
                        internalSubset.append(ch);
                    } else {
                        internalSubset.append("&#");
                        internalSubset.append((int) ch);
                        internalSubset.append(';');
                    }
                    break;
                }
            }

            internalSubset.append('"');
        } else {
            appendExternalId(entity);

            if (notationName != null) {
                internalSubset.append(" NDATA ");
                internalSubset.append(notationName);
            }
        }

        internalSubset.append(">\n");
    }

    /**
     * Writes PUBLIC "pub" followed by the system id, or SYSTEM followed by the system id. The
     * system id is double-quoted unless it contains a double quote, in which case single quotes
     * are used.
     */
    private void appendExternalId(Entity entity)
    {
        String publicId = entity.getPublicId();
        String systemId = entity.getSystemId();

        if (publicId != null) {
            internalSubset.append("PUBLIC \"");
            internalSubset.append(publicId);
            internalSubset.append('"');
        }

        if (systemId != null) {
            if (publicId == null) {
                internalSubset.append("SYSTEM");
            }

            internalSubset.append(' ');
            
            // FIXME: if systemId contains both Apostrophe
            // and QuotationMark we're doomed!
            
            char quote = (systemId.indexOf('"') < 0 ? '"' : '\'');
            internalSubset.append(quote);
            internalSubset.append(systemId);
            internalSubset.append(quote);
        }
    }

    private void appendElementDecl(DTD dtd, String name)
    {
        internalSubset.append("<!ELEMENT ");
        internalSubset.append(name);
        internalSubset.append(' ');
        internalSubset.append(dtd.getElementType(name).getContentSpec());
        internalSubset.append(">\n");
    }

    /**
     * Writes one ATTLIST line per attribute. Type codes outside the switch, such as 8, write no
     * keyword, so only the value list follows the name. A declared default that is not required is
     * written bare, so the result can look like <!ATTLIST p align (left|right) "left">.
     */
    private void appendAttributeDef(DTD dtd, String elementName, 
                                    String attName)
    {
        AttributeDefinition attdef = dtd.getElementType(elementName).getAttributeDefinition(attName);

        internalSubset.append("<!ATTLIST ");
        internalSubset.append(elementName);
        internalSubset.append(' ');
        internalSubset.append(attName);

        String type;
        switch (attdef.getType()) {
        case 0:
            type = "CDATA";
            break;
        case 1:
            type = "ID";
            break;
        case 2:
            type = "IDREF";
            break;
        case 3:
            type = "IDREFS";
            break;
        case 4:
            type = "ENTITY";
            break;
        case 5:
            type = "ENTITIES";
            break;
        case 6:
            type = "NMTOKEN";
            break;
        case 7:
            type = "NMTOKENS";
            break;
        case 9:
            type = "NOTATION";
            break;
        default:
            type = null;
            break;
        }

        if (type != null) {
            // Note: internalSubset could end with a double-quoted or
            // single-quoted string at this point; hence the need to
            // separate the attType from the opening quote of a fixed 
            // attribute. 
            internalSubset.append(" " + type);
        }

        // Similarly, ensure that there's some kind of separation between
        // attType and that enumeration of values which currently follows it.
        Enumeration allowedValues = attdef.allowedValues();
        if (allowedValues != null) {
            internalSubset.append(" (");
            // The first value is taken without hasMoreElements, so the enumeration is expected to
            // be non-empty whenever it is non-null.
            internalSubset.append((String) allowedValues.nextElement());
            while (allowedValues.hasMoreElements()) {
                internalSubset.append('|');
                internalSubset.append((String) allowedValues.nextElement());
            }
            internalSubset.append(')');
        }

        String fixedVal = attdef.getDefaultUnnormalizedValue();
        boolean required = attdef.isRequired();

        // With no default, the required flag picks #REQUIRED or #IMPLIED. With a default, it picks
        // #FIXED or a bare value.
        if (fixedVal == null) {
            if (required) {
                internalSubset.append(" #REQUIRED");
            } else {
                internalSubset.append(" #IMPLIED");                
            }
        } else {
            if (required) {
                internalSubset.append(" #FIXED ");
            } else {
                internalSubset.append(' ');
            }

            // FIXME: if fixedVal contains both Apostrophe
            // and QuotationMark we're doomed!

            char quote = (fixedVal.indexOf('"') < 0 ? '"' : '\'');
            internalSubset.append(quote);
            internalSubset.append(fixedVal);
            internalSubset.append(quote);
        }

        internalSubset.append(">\n");
    }

    /**
     * Captures the DTD once the prolog ends, before the root element, so startEntityReference and
     * load can look up general entities.
     */
    public void endProlog(EndPrologEvent e)
    {
        dtd = e.getDTD();
    }

    /**
     * Inside the DTD, only comments in the document entity itself are kept, as subset text.
     * Elsewhere, pending text is flushed first so the comment keeps its place relative to the
     * characters before it.
     */
    public void comment(CommentEvent e) 
        throws IOException
    {
        if (insideDTD) {
            if (entityStackSize == 1) {
                internalSubset.append("<!--");
                internalSubset.append(e.getComment());
                internalSubset.append("-->\n");
            }

            return;
        }

        StackItem item = top();

        if (charCount > 0) {
            Text text = new Text(chars, 0, charCount);
            item.tree.appendChild(text);
            charCount = 0;
        }

        Comment comment = new Comment(e.getComment());
        item.tree.appendChild(comment);
    }

    /**
     * Follows the same rules as comment: subset text at depth 1 inside the DTD, otherwise a flush
     * of pending text and then a PI node.
     */
    public void processingInstruction(com.jclark.xml.parse.ProcessingInstructionEvent e)
        throws IOException
    {
        if (insideDTD) {
            if (entityStackSize == 1) {
                internalSubset.append("<?");
                internalSubset.append(e.getName());
                internalSubset.append(' ');
                internalSubset.append(e.getInstruction());
                internalSubset.append("?>\n");
            }

            return;
        }

        StackItem item = top();

        if (charCount > 0) {
            Text text = new Text(chars, 0, charCount);
            item.tree.appendChild(text);
            charCount = 0;
        }

        ProcessingInstruction pi = 
            new ProcessingInstruction(e.getName(), e.getInstruction());
        item.tree.appendChild(pi);
    }

    /**
     * Every reference pushes exactly one entry, so endEntityReference can pop one without
     * checking. References inside the DTD, and general ones that get no marker, push
     * IGNORE_ENTITY.
     */
    public void startEntityReference(StartEntityReferenceEvent e)
        throws IOException
    {
        String entityName =  e.getName();

        String pushedEntity = IGNORE_ENTITY;

        if (insideDTD) {
            // A parameter-entity reference in the internal subset is written back as "%name;"
            // rather than its expansion. The "#DOCTYPE" pseudo-entity for the external subset is
            // left out.
            if (entityStackSize == 1 && !entityName.equals("#DOCTYPE")) {
                internalSubset.append('%');
                internalSubset.append(entityName);
                internalSubset.append(";\n");
            }
        } else {
            Entity entity = dtd.getEntity((byte) 0, entityName);
            if (entity != null) {
                String entityLocation = entity.getSystemId();
                if (entityLocation != null) {
                    // An entity with a system id always pushes its location, so its END_ENTITY is
                    // added whenever addInclusionInfo is set.
                    pushedEntity = entityLocation;

                    if (addInclusionInfo) {
                        Tree tree = top().tree;
                        if (charCount > 0) {
                            Text text = new Text(chars, 0, charCount);
                            tree.appendChild(text);
                            charCount = 0;
                        }

                        URL entityBase = entity.getBase();
                        boolean isDTDModule = false;
                        // The entity counts as declared in the document when its base equals the
                        // document URL. Otherwise it is flagged as a DTD module and its location
                        // is made absolute against its base, keeping the location as is if that
                        // fails.
                        if (documentURL().equals(entityBase)) {
                            // Declared in the document itself.
                        } else {
                            isDTDModule = true;

                            // Convert relative URL into an equivalent absolute URL.
                            try {
                                URL url = new URL(entityBase, entityLocation);
                                entityLocation = url.toExternalForm();
                            } catch (MalformedURLException ex) {
                                //ignore.
                            }
                        }

                        // The marker text is name, public id, location and optional module flag on
                        // four lines, which checkInclusion splits again.
                        StringBuffer sbuf = new StringBuffer();
                        sbuf.append(entityName);
                        sbuf.append('\n');
                        String publicId = entity.getPublicId();
                        if (publicId != null) {
                            sbuf.append(publicId);
                        }
                        sbuf.append('\n');
                        sbuf.append(entityLocation);
                        sbuf.append('\n');
                        if (isDTDModule) {
                            sbuf.append("isDTDModule");
                        }

                        ProcessingInstruction bep = 
                            new ProcessingInstruction(BEGIN_ENTITY, sbuf.toString());
                        tree.appendChild(bep);
                        processInclusions = true;
                    }
                } else {
                    if (addInclusionInfo) {
                        String replacementText = entity.getReplacementText();
                        // Internal entities get a marker only when their replacement text is
                        // longer than one character, so single-character entities stay plain text.
                        if (replacementText != null && replacementText.length() > 1) {
                            pushedEntity = entityName;

                            Tree tree = top().tree;
                            if (charCount > 0) {
                                Text text = new Text(chars, 0, charCount);
                                tree.appendChild(text);
                                charCount = 0;
                            }

                            ProcessingInstruction bep = 
                                new ProcessingInstruction(BEGIN_ENTITY, entityName);
                            tree.appendChild(bep);
                            processInclusions = true;
                        }
                    }
                } 
            }
        }

        pushEntity(pushedEntity);
    }

    public void endEntityReference(EndEntityReferenceEvent e)
        throws IOException
    {
        // Entries pushed as IGNORE_ENTITY get no END_ENTITY marker, which keeps the markers paired
        // with the BEGIN_ENTITY ones.
        if (popEntity() == IGNORE_ENTITY) { // String comparison.
            return;
        }

        if (addInclusionInfo) {
            Tree tree = top().tree;
            if (charCount > 0) {
                Text text = new Text(chars, 0, charCount);
                tree.appendChild(text);
                charCount = 0;
            }

            ProcessingInstruction eep = new ProcessingInstruction(END_ENTITY);
            tree.appendChild(eep);
        }
    }

    /**
     * On the root element, the typed loader is notified and namespace handling is fixed for the
     * whole document. Each element then flushes pending text, builds its names and attributes,
     * adds optional properties, and is pushed so that its content goes inside it.
     */
    public void startElement(StartElementEvent e)
        throws IOException
    {
        StackItem item = top();

        if (isRootElement) {
            isRootElement = false;
            if (typedDocLoader != null) {
                typedDocLoader.startRootElement((Document) item.tree, hasDTD, e);
            }

            switch (namespaceMode) {
            case NEVER:
                namespaceAware = false;
                break;
            case UNLESS_DTD:
                // With UNLESS_DTD, a DTD that declares element types turns namespace processing
                // off, and an empty or absent DTD turns it on.
                namespaceAware = !hasDTD;
                break;
            case ALWAYS:
            default:
                namespaceAware = true;
                break;
            }
        }

        if (charCount > 0) {
            Text text = new Text(chars, 0, charCount);
            item.tree.appendChild(text);
            charCount = 0;
        }

        Element elem;

        int nameCount = e.getAttributeSpecifiedCount();

        if (namespaceAware) {
            // The context is pushed and the element's prefixes declared before any name is
            // resolved, so the element's own xmlns attributes apply to its own name and
            // attributes.
            nsSupport.pushContext();
            PrefixEntry[] declaredPrefixes = declarePrefixes(e);

            elem = new Element(newName(e.getName(), false));

            for (int i = 0; i < nameCount; ++i) {
                String attName = e.getAttributeName(i);
                // Only the specified attributes (getAttributeSpecifiedCount) are copied, and any
                // whose name starts with "xmlns" is skipped, since it became a prefix declaration.
                if (attName.indexOf("xmlns") == 0) {
                    continue;
                }

                elem.putAttribute(newName(attName, true), 
                                  e.getAttributeValue(i));
            }

            if (declaredPrefixes != null && 
                (addNamespacePrefixMap || addDeclaredPrefixes)) {
                elem.putProperty("DECLARED_PREFIXES", declaredPrefixes);
            }
        } else {
            elem = new Element(newName2(e.getName()));

            for (int i = 0; i < nameCount; ++i) {
                elem.putAttribute(newName2(e.getAttributeName(i)),
                                  e.getAttributeValue(i));
            }
        }

        if (addLineColumn) {
            ParseLocation location = e.getLocation();
            // The column is stored one higher than the parser reports, and the line is stored
            // unchanged.
            int[] lineColumn = {location.getLineNumber(), 
                                location.getColumnNumber() + 1};
            elem.putProperty("LINE_COLUMN", lineColumn);
        }

        URL entityBase = null;

        // entityBase stays null unless location info is on. An element gets location info only
        // when its entity base differs from the URL pushed with its parent, that is, where content
        // switches entity.
        if (addLocationInfo) {
            entityBase = e.getLocation().getEntityBase();
            if (entityBase != null && !entityBase.equals(item.url)) {
                elem.putLocationInfo(topEntity(), false);
            }
        }

        item.tree.appendChild(elem);
        push(elem, entityBase);
    }

    /**
     * Scans all attributes (getAttributeCount), not only the specified ones. "xmlns" declares the
     * default prefix "", "xmlns:p" declares p if p is an NCName, and names such as "xmlnsx" are
     * skipped. Returns null when nothing is declared, otherwise the entries in attribute order.
     */
    private final PrefixEntry[] declarePrefixes(StartElementEvent e)
    {
        PrefixEntry[] declaredPrefixes = null;

        int nameCount = e.getAttributeCount();

        for (int i = 0; i < nameCount; ++i) {
            String attName = e.getAttributeName(i);
            if (attName.indexOf("xmlns") != 0) {
                continue;
            }

            int len = attName.length();

            String value = e.getAttributeValue(i);
            Namespace namespace = Namespace.get(value);
            String prefix = null;

            if (len == 5) {
                // "xmlns"
                prefix = "";
            } else {
                char ch = attName.charAt(5);
                if (ch != ':') {
                    continue;
                }
                
                prefix = ((len > 6) ? attName.substring(6) : "");
                if (!XMLUtil.isNCName(prefix)) {
                    prefix = null;
                }
            }

            if (prefix != null) {
                nsSupport.declarePrefix(prefix, value);

                if (declaredPrefixes == null) {
                    declaredPrefixes = new PrefixEntry[] {
                        new PrefixEntry(prefix, namespace),
                    };
                } else {
                    // Grows by exactly one entry per declaration, because elements usually declare
                    // few prefixes.
                    PrefixEntry[] newDeclaredPrefixes = 
                        new PrefixEntry[declaredPrefixes.length + 1];
                    System.arraycopy(declaredPrefixes, 0, 
                                     newDeclaredPrefixes, 0, 
                                     declaredPrefixes.length);
                    newDeclaredPrefixes[declaredPrefixes.length] =
                        new PrefixEntry(prefix, namespace);
                    declaredPrefixes = newDeclaredPrefixes;
                }
            }
        }

        return declaredPrefixes;
    }

    /**
     * Both slots are cleared first so that a leftover value from the previous name cannot be
     * reused. If the stack leaves either slot empty, the raw name is used on its own.
     */
    private final Name newName(String name, boolean isAtt)
    {
        String[] nameParts = this.nameParts;
        this.nameParts[1] = null; // Local name.
        this.nameParts[0] = null; // Namespace.

        nsSupport.processName(name, nameParts, isAtt);

        if (nameParts[0] != null && nameParts[1] != null) {
            return Name.get(nameParts[0], nameParts[1]);
        } else {
            return Name.get(name);
        }
    }

    /**
     * Used when namespaces are off. Only a case-insensitive "xml:" prefix followed by at least one
     * character is mapped to the XML namespace, so "XML:lang" becomes lang in the XML namespace,
     * while "xml:" alone stays a plain name.
     */
    private final Name newName2(String name)
    {
        Namespace namespace;
        String localName;

        // The "xml:" prefix is matched ignoring case.

        if ("xml:".regionMatches(true, 0, name, 0, 4) && 
            name.length() > 4) {
            namespace = Namespace.XML;
            localName = name.substring(4);
        } else {
            namespace = Namespace.NONE;
            localName = name;
        }

        return Name.get(namespace, localName);
    }

    public void endElement(EndElementEvent e)
        throws IOException
    {
        // Text is flushed while the closing element is still on top, so trailing characters land
        // inside it rather than in its parent.
        if (charCount > 0) {
            Text text = new Text(chars, 0, charCount);
            top().tree.appendChild(text);
            charCount = 0;
        }

        pop();

        // The context is popped only when namespaceAware is set, matching the push in
        // startElement. The flag does not change after the root element, so pushes and pops stay
        // balanced.
        if (namespaceAware) {
            nsSupport.popContext();
        }
    }

    public void characterData(CharacterDataEvent e)
        throws IOException
    {
        // getLengthMax is an upper bound used to size the buffer, and copyChars returns how many
        // characters it actually copied.
        int count = e.getLengthMax();

        if (charCount + count > chars.length) {
            // Grows to whichever is larger, the needed size or double the current size. For
            // example, with length 1024, 1000 held and 100 more arriving, the buffer becomes
            // max(1100, 2048) = 2048.
            char[] newChars = new char[Math.max(charCount + count, 
                                                2 * chars.length)];
            if (charCount > 0) {
                System.arraycopy(chars, 0, newChars, 0, charCount);
            }

            chars = newChars;
        }

        charCount += e.copyChars(chars, charCount);
    }
}
