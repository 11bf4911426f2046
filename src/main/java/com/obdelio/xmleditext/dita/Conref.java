/*
 * Models a DITA content reference, given by conref, conkeyref and optional conrefend, as an editor
 * inclusion. fromElement parses the referencing element into a key target, a direct start target,
 * an optional end target and a space-trimmed copy of the element. include resolves the key,
 * falling back to the direct target, and finds the target element or sibling range in the target
 * document. It checks names, domains and parents, then returns copies whose attributes merge
 * source and target. uninclude rebuilds the referencing element from the stored fields, and
 * toClipboardForm with the String constructor round-trips the same fields as pseudo-attributes.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.util.DITAUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SpaceTrimmer;
import com.obdelio.xml.load.XInclusionContext;
import com.obdelio.xml.load.XInclusionContextImpl;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.EditUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * Implementation of the {@link com.obdelio.xml.load.SimpleInclusion}
 * interface for DITA conrefs.
 */
public class Conref implements SimpleInclusion
{
    // Key-based target (conkeyref).
    public final KeyRef keyedTarget;

    // Target.
    public final DirectRef target;
    // A range of target nodes is defined by the range of IDs referred to by
    // the target and the target end points.
    public final DirectRef target2;

    // Source.
    public final Element conrefSource;

    /**
     * Only written and read through setMarkedForUpdate and isMarkedForUpdate; nothing else in the
     * class consults it.
     */
    private boolean markedForUpdate;
    
    // ---
    
    public String getSchemeName()
    {
        return "Conref";
    }

    /**
     * @exception InclusionException If @p element does not specify conref 
     * attributes.
     */
    public static final Conref fromElement(Element element)
        throws InclusionException
    {
        // For a conref of the form <ph conkeyref="ph1"/>, keyedTarget = ph1 
        // and the actual target is obtained by resolving the key.
        KeyRef keyedTarget = null;
        // conkeyref is parsed first into a KeyRef holding the key and an optional element id; a
        // value splitKeyref rejects aborts the whole parse.
        String keyref = element.getAttribute(Constants.CONKEYREF_NAME);
        if (keyref != null)
        {
            keyedTarget = new KeyRef();
            if (!DITAHelp.splitKeyref(keyref, keyedTarget))
                throw new InclusionException(Msg.msg("C.invalidAttr", keyref, 
                                                     Constants.CONKEYREF_NAME.localPart));
        }

        DirectRef target = null;
        // Base URL of the referencing element: relative conref and conrefend paths resolve against
        // it, and it becomes the target URL when the href has no file part.
        URL source = element.getBaseURL();

        // conref is mandatory when conkeyref is absent.
        String conref = element.getAttribute(Constants.CONREF_NAME);
        // When both conkeyref and conref are present both are kept; at include time the key is
        // tried first and target is used only if the key yields no reference.
        if (conref == null)
        {
            if (keyedTarget == null)
                throw new InclusionException(Msg.msg("C.missingAttr",
                                                     Constants.CONREF_NAME.localPart));
        }
        else
        {
            target = new DirectRef();
            if (!parseTarget(conref, source, target))
                throw new InclusionException(Msg.msg("C.invalidAttr", conref,
                                                     Constants.CONREF_NAME.localPart));
        }

        // conrefend uses the same parser and base URL as conref, so both ends carry comparable
        // URLs for the equality test in findConrefTargetRange.
        DirectRef target2 = null;
        String conrefend = element.getAttribute(Constants.CONREFEND_NAME);
        if (conrefend != null)
        {
            target2 = new DirectRef();
            if (!parseTarget(conrefend, source, target2))
                throw new InclusionException(Msg.msg("C.invalidAttr", conrefend,
                                                     Constants.CONREFEND_NAME.localPart));
        }

        // The stored element is what copy() returns, space-trimmed by the shared spaceTrimmer;
        // uninclude later rebuilds the element from it, and its name and attributes drive the
        // checks and merges during inclusion.
        Element conrefSource = (Element)element.copy();
        spaceTrimmer.processSpace(conrefSource);

        return new Conref(keyedTarget, target, target2, conrefSource);
    }

    /**
     * Fills target from an href split by splitHref into parts[0] file part, parts[1] id and
     * parts[2] id2. The file part is resolved by the XML catalog first, then as an absolute URL,
     * then relative to source. absolutePath is set only for a catalog match or an absolute URL, so
     * uninclude can write those back verbatim. Returns false if splitting fails or a URL is
     * malformed.
     */
    private static final boolean parseTarget(String href, URL source, 
                                             DirectRef target)
    {
        String[] parts = new String[3];
        if (!DITAHelp.splitHref(href, parts))
            return false;

        URL url = null;
        String path = null; 

        String filePart = parts[0];
        // A null or empty file part means a reference into the same document, handled by the
        // fallback after this block.
        if (filePart != null && filePart.length() > 0)
        {
            try
            {
                // Try the catalog resolver first.
                String resolved = XMLCatalogs.resolveURI(filePart); 
                // A catalog hit keeps the href's raw file part as the path, not the resolved URL,
                // so the document keeps its catalog-relative form.
                if (resolved != null) // Matching found in catalog.
                {
                    url = URLUtil.createURL(resolved);
                    path = filePart; // rawPath
                }
                else
                {
                    // Absolute URL, otherwise relative to source.
                    try
                    {
                        // Succeeds only when filePart parses as a URL on its own; the
                        // MalformedURLException for a relative path is swallowed so the next step
                        // can resolve it.
                        url = URLUtil.createURL(filePart);
                        path = filePart; // rawPath
                    }
                    catch (MalformedURLException ignored)
                    {
                    }

                    // Relative path resolved against the element's base URL; if this still fails,
                    // the outer catch makes parseTarget return false.
                    if (url == null)
                        url = URLUtil.createURL(source, filePart);
                }
            }
            catch (MalformedURLException e)
            {
                return false;
            }
        }

        // Same-document reference: the target URL is the element's base URL, which itself may be
        // null if the element had none.
        if (url == null)
            url = source;

        target.url = url;
        target.absolutePath = path; // rawPath
        target.id = parts[1];
        target.id2 = parts[2];

        return true;
    }

    /**
     * Stores the four parts as given, with no check that a key or a direct target is present.
     */
    public Conref(KeyRef keyedTarget, DirectRef target, DirectRef target2, 
                  Element conrefSource)
    {
        this.keyedTarget = keyedTarget;
        this.target = target;
        this.target2 = target2;
        this.conrefSource = conrefSource;
    }

    /**
     * Builds a start-tag-like label, for example <ph conref="..." conrefend="...">, listing only
     * the references that are present; the key goes through KeyRef.toString and the direct refs
     * append themselves to the buffer.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append('<');
        buffer.append(conrefSource.getName().localPart);
        if (keyedTarget != null)
        {
            buffer.append(" conkeyref=\"");
            buffer.append(keyedTarget);
            buffer.append('\"');
        }
        if (target != null)
        {
            buffer.append(" conref=\"");
            target.toString(buffer);
            buffer.append('\"');
        }
        if (target2 != null)
        {
            buffer.append(" conrefend=\"");
            target2.toString(buffer);
            buffer.append('\"');
        }
        buffer.append('>');

        return buffer.toString();
    }

    // To construct from toClipboardForm.
    public Conref(String s) throws InclusionException
    {
        // The result alternates names and values, so pair i is pseudo[i] and pseudo[i + 1]; null
        // means the string is not in pseudo-attribute syntax.
        String[] pseudo = ProcessingInstruction.parsePseudoAttributes(s);
        if (pseudo == null)
            throw new InclusionException(Msg.msg("C.invalidClipboardForm", s));

        // Start with empty holders and fill them from the pairs; holders still lacking their key
        // or URL are dropped after the loop.
        KeyRef keyedTarget = new KeyRef();
        DirectRef target = new DirectRef();
        DirectRef target2 = new DirectRef();
        Element conrefSource = null;

        // The accepted names are exactly those written by toClipboardForm; any other name fails
        // the whole parse.
        for (int i = 0; i < pseudo.length; i += 2)
        {
            String name = pseudo[i];
            String value = pseudo[i + 1];

            if ("keyedTarget.key".equals(name))
            {
                keyedTarget.key = value;
            }
            else if ("keyedTarget.id".equals(name))
            {
                keyedTarget.id = value;
            }
            else if ("target.url".equals(name))
            {
                try
                {
                    target.url = URLUtil.createURL(value);
                }
                catch (MalformedURLException e)
                {
                    throw new InclusionException(Msg.msg("C.invalidPseudoAttr",
                                                         value, name));
                }
            }
            else if ("target.absolutePath".equals(name))
            {
                target.absolutePath = value;
            }
            else if ("target.id".equals(name))
            {
                target.id = value;
            }
            else if ("target.id2".equals(name))
            {
                target.id2 = value;
            }
            else if ("target2.url".equals(name))
            {
                try
                {
                    target2.url = URLUtil.createURL(value);
                }
                catch (MalformedURLException e)
                {
                    throw new InclusionException(Msg.msg("C.invalidPseudoAttr",
                                                         value, name));
                }
            }
            else if ("target2.absolutePath".equals(name))
            {
                target2.absolutePath = value;
            }
            else if ("target2.id".equals(name))
            {
                target2.id = value;
            }
            else if ("target2.id2".equals(name))
            {
                target2.id2 = value;
            }
            else if ("conrefSource".equals(name))
            {
                InputSource iSource = new InputSource(new StringReader(value));
                iSource.setSystemId("(string)"); // Avoid relative base URI resolution error msg.
                DocumentLoader loader = new DocumentLoader();
                Document doc = null;

                try
                {
                    // The serialized element is parsed as a standalone document and its root
                    // detached for use as conrefSource; any load failure is swallowed and reported
                    // by the null check below.
                    doc = loader.load(iSource);
                    conrefSource = doc.getRootElement();
                    // Detach conrefSource from its document.
                    doc.removeChild(conrefSource);
                }
                catch (Exception e)
                {
                }

                if (conrefSource == null)
                    throw new InclusionException(Msg.msg("C.invalidPseudoAttr",
                                                         value, name));
            }
            else
            {
                throw new InclusionException(Msg.msg("C.unknownPseudoAttr", name));
            }
        }

        // conrefSource is mandatory, since every other method reads its name or attributes.
        if (conrefSource == null)
            throw new InclusionException(Msg.msg("C.missingPseudoAttr", 
                                                 "conrefSource"));
        // A holder without its key or URL counts as absent, so for example target.id given without
        // target.url is silently discarded.
        if (keyedTarget.key == null)
            keyedTarget = null;
        if (target.url == null)
            target = null;
        if (target2.url == null)
            target2 = null;

        // Same rule as fromElement: at least a conkeyref or a conref target must remain.
        if (keyedTarget == null && target == null)
            throw new InclusionException(Msg.msg("C.missingPseudoAttr",
                                                 "target.url"));

        this.keyedTarget = keyedTarget;
        this.target = target;
        this.target2 = target2;
        this.conrefSource = conrefSource;
    }

    public void setMarkedForUpdate(boolean value)
    {
        markedForUpdate = value;
    }

    public boolean isMarkedForUpdate()
    {
        return markedForUpdate;
    }

    /**
     * Order matters: resolve the reference, find the range in the document the context supplies
     * for its URL, validate it, and only then copy it. copyConrefTargetRange replaces each array
     * entry in place, so the returned nodes are copies, never the target document's own nodes.
     */
    public Node[] include(Node marker, Node reference, boolean movePreserveIDs, 
                          XInclusionContext context)
        throws InclusionException
    {
        DirectRef ref = resolveConrefTarget(marker);
        Node[] targets = findConrefTargetRange(ref, context.getDocument(ref.url), context);
        checkConrefTargetRange(targets, marker);      

        copyConrefTargetRange(targets);
        return targets;
    }

    /**
     * Wraps doResolveConrefTarget and turns a null result into an error naming the key, or "???"
     * when there is no key.
     */
    private final DirectRef resolveConrefTarget(Node marker)
        throws InclusionException
    {
        DirectRef ref = doResolveConrefTarget(marker);
        if (ref == null)
        {
            String key = (keyedTarget != null) ? keyedTarget.key : "???";
            throw new InclusionException(Msg.msg("C.cannotResolveKey", key));
        }

        return ref;
    }

    /**
     * With a key, DITAHelp.resolveKey maps it to an href from the marker's context. If that href
     * has a fragment, the fragment becomes id and the conkeyref element id becomes id2. Otherwise
     * the conkeyref id becomes id. Example: a key resolving to t.dita#topic1 with conkeyref id p1
     * gives id=topic1, id2=p1. An unresolved or malformed href falls back to the direct target,
     * which may be null.
     */
    private final DirectRef doResolveConrefTarget(Node marker)
    {
        DirectRef ref = null;

        if (keyedTarget != null)
        {
            String href = DITAHelp.resolveKey(keyedTarget.key, marker);

            if (href != null)
            {
                URL url = null;
                try
                {
                    url = URLUtil.createURL(href);
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                // A malformed key href is only printed; url stays null and control falls through
                // to the direct-target fallback.
                if (url != null)
                {
                    String id = URLUtil.getFragment(url);
                    String id2 = null;

                    if (id == null)
                    {
                        id = keyedTarget.id;
                    }
                    else
                    {
                        id2 = keyedTarget.id;
                    }

                    ref = new DirectRef(url, null, id, id2);
                }
            }
        }

        if (ref == null)
            ref = target;

        return ref;
    }

    /**
     * Returns only the start element when there is no conrefend or it compares equal to ref;
     * otherwise the start followed by the sibling nodes up to the conrefend element.
     */
    private final Node[] findConrefTargetRange(DirectRef ref, Document target, 
                                               XInclusionContext context)
        throws InclusionException
    {
        Element first = findConrefTarget(ref, target, context);

        Node[] targets;    
        if (target2 != null && !ref.equals(target2))
        {
            Node[] tail = findConrefTargetTail(ref, first);
            targets = ArrayUtil.insert(tail, 0, first);
        }
        else
        {
            targets = new Node[]{first};
        }

        return targets;
    }

    /**
     * Only documents whose root is a dita element or a topic-class element are searched; any other
     * root yields targetNotFound. Without an id, the target is the first child of dita or the
     * topic root itself. With an id, the context finds the element by id, and id2 is then searched
     * inside it.
     */
    protected Element findConrefTarget(DirectRef ref, Document target, 
                                       XInclusionContext context)
        throws InclusionException
    {
        Element e = null;

        Element root = target.getRootElement();

        // Element names are compared by reference, here and throughout the class.
        boolean isDITAElement = (root.getName() == Constants.DITA_NAME);
        if (isDITAElement || DITAHelp.hasClass(root, "topic/topic"))
        {
            if (ref.id == null)
            {
                if (isDITAElement)
                    e = root.getChildElement(0);
                else
                    e = root;
            }
            else
            {
                e = context.findElementById(target, ref.id);
                if (e != null && ref.id2 != null)                
                    // No longer generic XML ID, but topic id.
                    e = DITAHelp.findElementById(e, ref.id2);
            }
        }

        if (e == null)
            throw new InclusionException(Msg.msg("C.targetNotFound", "conref",
                                                 ref));

        return e;
    }

    /**
     * Chooses the end id so both ends sit at the same level: an element inside a topic (ref.id2
     * set) must end at target2.id2. A topic-level start (no id2) needs a conrefend without id2 and
     * ends at target2.id. Any other mix is inconsistent. The range covers following siblings of
     * head up to the element whose trimmed id matches, including text and other non-element nodes.
     */
    private final Node[] findConrefTargetTail(DirectRef ref, Element head)
        throws InclusionException
    {
        String id = null;

        if (ref.id2 != null)
        {
            id = target2.id2;
        }
        else 
        {
            if (ref.id != null && target2.id2 == null)
                id = target2.id;                
        }
        if (id == null)
            throw new InclusionException(Msg.msg("C.inconsistentConrefend", 
                                                 target2, ref));

        Element tail = null;
        int count = 0;

        // First pass counts every following sibling up to and including the matching element, so
        // the array can be sized exactly; for head, text, <p id="b">, count ends at 2.
        for (Node e = head.getNextSibling(); e != null; e = e.getNextSibling())
        {
            ++count;

            if (e.getType() != Node.Type.ELEMENT)
                continue;

            String e_id = ((Element)e).getAttribute(Constants.ID_NAME);
            if (e_id != null && id.equals(e_id.trim()))
            {
                tail = (Element)e;
                break;
            }
        }

        // The error reports the start reference with the missing end id substituted at the level
        // that was searched.
        if (tail == null)
        {
            DirectRef ref2 = new DirectRef(ref);
            if (ref.id2 != null)
                ref2.id2 = id;
            else
                ref2.id = id;

            throw new InclusionException(Msg.msg("C.targetNotFound", "conrefend",
                                                 ref2));
        }

        // Second pass repeats the same walk, storing each sibling; it stops at tail, so the array
        // ends with the end element, e.g. [text, p] in the example above.
        Node[] targets = new Node[count];
        int i = 0;

        for (Node e = head.getNextSibling(); e != null; e = e.getNextSibling())
        {
            targets[i++] = e;

            if (e == tail)
                break;
        }
        // Assert(i == count).

        return targets;
    }

    /**
     * Validates in order: start element name equals the referencing element's name, and both
     * documents have a document type and non-empty domains. Domain compatibility is checked
     * through inclusionError, so a mismatch may only warn. For a range, the end element must share
     * the start's name, and the two parents must match or be specialized.
     */
    private final void checkConrefTargetRange(Node[] targets, Node marker)
        throws InclusionException
    {
        Element head = (Element)targets[0];
        if (conrefSource.getName() != head.getName())
        {
            throw new InclusionException(Msg.msg("C.incompatibleSourceAndTargetElements",
                                                 conrefSource.getName(),
                                                 head.getName()));
        }

        Document source = marker.getDocument();
        DocumentType docType = DocumentTypeUtil.getDocumentType(source);
        if (docType == null)
            throw new InclusionException(Msg.msg("C.noDocumentType",
                                                 URLUtil.toLabel(source.getSourceURL())));          

        // The domains are looked up on the marker if it is an element, otherwise on its parent
        // element, otherwise on the root of the marker's document.
        Element markerOwner;
        if (marker.getType() == Node.Type.ELEMENT)
            markerOwner = (Element)marker;
        else
            markerOwner = marker.getParentElement();
        if (markerOwner == null)
            markerOwner = source.getRootElement();
        String domains = docType.lookupElementAttribute(markerOwner, Constants.DOMAINS_NAME, 
                                                        null);
        if (domains == null || domains.length() == 0)
            throw new InclusionException(Msg.msg("C.noDomains", 
                                                 URLUtil.toLabel(source.getSourceURL())));          

        Document target = head.getDocument();
        DocumentType targetDocumentType = DocumentTypeUtil.getDocumentType(target);
        if (targetDocumentType == null)
            throw new InclusionException(Msg.msg("C.noDocumentType",
                                                 URLUtil.toLabel(target.getSourceURL())));          

        String targetDomains = targetDocumentType.lookupElementAttribute(head,
                                                                         Constants.DOMAINS_NAME, 
                                                                         null);
        if (targetDomains == null || targetDomains.length() == 0)
            throw new InclusionException(Msg.msg("C.noDomains", 
                                                 URLUtil.toLabel(target.getSourceURL())));          

        if (!DITAUtil.checkDomains(domains, targetDomains))
            inclusionError(Msg.msg("C.incompatibleDomains",
                                   XMLText.collapseWhiteSpace(targetDomains), 
                                   XMLText.collapseWhiteSpace(domains)));

        // A single target needs no range checks.
        if (targets.length == 1)
            return;

        // A multi-node range of target nodes.

        Element tail = (Element)targets[targets.length - 1];
        if (tail.getName() != head.getName())
            throw new InclusionException(Msg.msg("C.invalidConrefRange", 
                                                 head.getName(),
                                                 tail.getName()));

        // When either parent is missing, the parent check below is skipped.
        Element sourceParent = marker.getParentElement();
        Element targetParent = head.getParentElement();

        if (sourceParent != null && targetParent != null &&
            sourceParent.getName() != targetParent.getName() && 
            !isSpecializedFrom(targetParent, targetDocumentType, 
                               sourceParent, docType))
            throw new InclusionException(Msg.msg("C.incompatibleTargetAndSourceParents",
                                                 targetParent.getName(),
                                                 sourceParent.getName()));
    }

    /**
     * Cached on first use of inclusionError from the system property XXE_STRICT_CONREF; any
     * non-empty value makes domain errors fatal.
     */
    private static Boolean strictConref = null;

    private static final void inclusionError(String msg) throws InclusionException
    {
        if (strictConref == null)
        {
            String envar = System.getProperty("XXE_STRICT_CONREF");
            strictConref = (envar != null && envar.length() > 0) ?
                Boolean.TRUE : Boolean.FALSE;
        }

        // Identity comparison is sound here because only Boolean.TRUE or Boolean.FALSE is ever
        // assigned.
        if (strictConref == Boolean.TRUE)
            throw new InclusionException(msg);
        else // Merely a warning.
            System.err.println(Alert.WARNING_LABEL + ": " + msg);
    }

    /**
     * Compares the whitespace-collapsed class attributes of both elements from character 2 onward,
     * true when the second element's class (minus its first two characters) is a prefix of the
     * first's. Example: "- topic/ul foo/bar" against "- topic/ul" compares "topic/ul" at offset 2
     * and matches. A missing class on either side gives false.
     */
    private static final boolean isSpecializedFrom(Element specialized, 
                                                   DocumentType specializedDocumentType, 
                                                   Element parent, DocumentType parentDocumentType)
    {
        String specializedClass = specializedDocumentType.getElementAttribute(specialized,
                                                                              Constants.CLASS_NAME,
                                                                              null);
        String parentClass = parentDocumentType.getElementAttribute(parent,
                                                                    Constants.CLASS_NAME,
                                                                    null);

        boolean matches = false;
        if (specializedClass != null && parentClass != null)
        {
            specializedClass = XMLText.collapseWhiteSpace(specializedClass);
            parentClass = XMLText.collapseWhiteSpace(parentClass);

            matches = specializedClass.regionMatches(2, parentClass,
                                                     2, parentClass.length() - 2);
        }

        return matches;
    }

    /**
     * Replaces every entry of targets with a copy. The head gets merged attributes; later elements
     * with the referencing element's name are merged too but keep their own id unless it is blank
     * or "???". Non-element nodes are copied unchanged. The last entry, if an element, always
     * loses its id.
     */
    private final void copyConrefTargetRange(Node[] targets)
    {
        Element head = (Element)targets[0];
        Element conref = (Element)copyNode(head);

        copyAttributes(conrefSource, head, conref);

        targets[0] = conref;

        Name name = conrefSource.getName();
        int last = targets.length - 1;

        for (int i = 1; i <= last; i++)
        {
            Node e = targets[i];
            Node e2 = copyNode(e);

            targets[i] = e2;

            if (e.getType() == Node.Type.ELEMENT)
            {
                Element element = (Element)e;
                Element element2 = (Element)e2;

                if (element.getName() == name)
                {
                    String id = element.getAttribute(Constants.ID_NAME);
                    if (id != null)
                    {
                        id = id.trim();
                        if (id.length() == 0 || "???".equals(id))
                            id = null;
                    }

                    copyAttributes(conrefSource, element, element2);

                    if (id != null)
                        element2.putAttribute(Constants.ID_NAME, id);
                    else
                        element2.removeAttribute(Constants.ID_NAME);
                }

                if (i == last)
                    element2.removeAttribute(Constants.ID_NAME);
            }
        }
    }

    /**
     * Carries the original's source URL onto the copy as a property, only when the original has
     * one.
     */
    private static final Node copyNode(Node source)
    {
        Node dest = source.copy();

        URL sourceURL = source.getSourceURL();
        if (sourceURL != null)
            dest.putProperty(com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY, 
                             sourceURL);

        return dest;
    }

    /**
     * Rebuilds result's attributes: the source id is always copied. Other source attributes are
     * copied unless they are conref attributes, xtrf, xtrc or xml:lang, or have the value
     * -dita-use-conref-target or ???. Target attributes whose names are not yet in names fill the
     * rest, and xml:lang comes last from the target. Example: source outputclass="a"
     * importance="-dita-use-conref-target" and target id="p" importance="high" outputclass="b"
     * give outputclass="a" importance="high" with no id.
     */
    private static final void copyAttributes(Element conrefSource,
                                             Element conrefTarget, 
                                             Element result)
    {
        result.removeAllAttributes();

        // Keep track of all attributes of conrefSource.
        Name[] names = new Name[4 + conrefSource.getAttributeCount()];
        int nameCount = 0;

        names[nameCount++] = Constants.ID_NAME;
        names[nameCount++] = Constants.XTRF_NAME;
        names[nameCount++] = Constants.XTRC_NAME;    
        names[nameCount++] = Name.XML_LANG;

        // Visit the attributes of conrefSource.
        for (Iterator i = conrefSource.getAttributes(); i.hasNext(); ) 
        {
            Attribute attr = (Attribute)i.next();
            Name name = attr.name; 
            String value = attr.value;

            if (name == Constants.ID_NAME)
            {
                result.putAttribute(name, value);
            }
            else if (name != Constants.CONKEYREF_NAME &&
                name != Constants.CONREF_NAME &&
                name != Constants.CONREFEND_NAME &&
                name != Constants.XTRF_NAME &&
                name != Constants.XTRC_NAME &&
                name != Name.XML_LANG &&
                !"-dita-use-conref-target".equals(value) &&
                !"???".equals(value))
            {
                result.putAttribute(name, value);
                names[nameCount++] = name;
            }
        }

        // Visit the attributes of conrefTarget.
        for (Iterator i = conrefTarget.getAttributes(); i.hasNext(); ) 
        {
            Attribute attr = (Attribute)i.next();
            Name name = attr.name; 
            String value = attr.value;

            boolean add = true;
            for (int j = 0; j < nameCount; ++j)
            {
                if (names[j] == name)
                {
                    add = false;
                    break;
                }
            }

            if (add)
                result.putAttribute(name, value);
        }

        String xmlLang = conrefTarget.lookupAttribute(Name.XML_LANG);
        if (xmlLang != null)
            result.putAttribute(Name.XML_LANG, xmlLang);
    }

    /**
     * Shared by every fromElement call to trim space in the stored copy of the referencing
     * element.
     */
    private static final SpaceTrimmer spaceTrimmer = new SpaceTrimmer();

    /**
     * Rebuilds the referencing element from the stored copy, overwriting conref and conrefend from
     * the parsed targets. Any conkeyref is left as it appears in the copy. A stored absolutePath
     * is written verbatim. A URL equal to the document's base gives an href without a file part;
     * otherwise a relative path is used, or the full URL when none can be computed.
     */
    public Node[] uninclude(Node marker, Node reference)
    {
        // Undo the stuff performed by fromElement().

        Element conref = (Element)conrefSource.copy();

        // The base URL of the marker's parent is the reference point for recomputing relative
        // paths.
        URL documentURL = marker.getParent().getBaseURL();

        if (target != null)
        {
            String relativePath = null;

            // Assert(target.url != null).
            if (target.absolutePath != null)
            {
                relativePath = target.absolutePath;
            }
            else if (!target.url.equals(documentURL))
            {
                if (documentURL != null)
                    relativePath = URLUtil.getRawRelativePath(target.url, 
                                                              documentURL);
                if (relativePath == null)
                    relativePath = target.url.toExternalForm();
            }

            conref.putAttribute(Constants.CONREF_NAME, 
                                DITAHelp.joinHref(relativePath, target.id, target.id2));
        }

        // Same path reconstruction as for conref, applied to the end of a range.
        if (target2 != null)
        {
            String relativePath = null;

            // Assert(target2.url != null).
            if (target2.absolutePath != null)
            {
                relativePath = target2.absolutePath;
            }
            else if (!target2.url.equals(documentURL))
            {
                if (documentURL != null)
                    relativePath = URLUtil.getRawRelativePath(target2.url, 
                                                              documentURL);
                if (relativePath == null)
                    relativePath = target2.url.toExternalForm();
            }

            conref.putAttribute(Constants.CONREFEND_NAME, 
                                DITAHelp.joinHref(relativePath, target2.id, 
                                                  target2.id2));
        }

        return new Node[]{conref};
    }

    /**
     * Writes the fields as name/value pairs in the exact names the String constructor accepts.
     * Eleven pairs is the maximum: two for the key, four per direct target and one for
     * conrefSource. An id2 is written only when its id is present, and the array is trimmed to the
     * pairs actually used.
     */
    public String toClipboardForm()
    {
        String[] pseudo = new String[2*11];
        int count = 0;

        if (keyedTarget != null)
        {
            pseudo[count++] = "keyedTarget.key";
            pseudo[count++] = keyedTarget.key;

            if (keyedTarget.id != null)
            {
                pseudo[count++] = "keyedTarget.id";
                pseudo[count++] = keyedTarget.id;
            }
        }

        if (target != null)
        {
            pseudo[count++] = "target.url";
            pseudo[count++] = target.url.toExternalForm();

            if (target.absolutePath != null)
            {
                pseudo[count++] = "target.absolutePath";
                pseudo[count++] = target.absolutePath;
            }

            if (target.id != null)
            {
                pseudo[count++] = "target.id";
                pseudo[count++] = target.id;

                if (target.id2 != null)
                {
                    pseudo[count++] = "target.id2";
                    pseudo[count++] = target.id2;
                }
            }
        }

        if (target2 != null)
        {
            pseudo[count++] = "target2.url";
            pseudo[count++] = target2.url.toExternalForm();

            if (target2.absolutePath != null)
            {
                pseudo[count++] = "target2.absolutePath";
                pseudo[count++] = target2.absolutePath;
            }

            if (target2.id != null)
            {
                pseudo[count++] = "target2.id";
                pseudo[count++] = target2.id;

                if (target2.id2 != null)
                {
                    pseudo[count++] = "target2.id2";
                    pseudo[count++] = target2.id2;
                }
            }
        }

        StringWriter buffer = new StringWriter();
        DocumentWriter writer = new DocumentWriter(buffer);
        writer.setPreserveInclusions(false);

        try
        {
            // The serialized element becomes the conrefSource value; the String constructor parses
            // it back as a standalone document.
            writer.write(conrefSource);
            writer.flush();
        }
        catch (IOException ignored)
        {
        }

        pseudo[count++] = "conrefSource";
        pseudo[count++] = buffer.toString();

        if (count != pseudo.length)
            pseudo = ArrayUtil.trimToSize(pseudo, count);

        return ProcessingInstruction.formatPseudoAttributes(pseudo);
    }

    /**
     * Unlike include, this never throws: it returns null when neither the key nor the direct
     * target yields a reference.
     */
    public URL getSourceURL(Node marker)
    {
        DirectRef ref = doResolveConrefTarget(marker);
        return (ref == null) ? null : ref.url;
    }

    /**
     * Resolves as include does but searches the given document with a fresh context, and returns
     * the original nodes unchecked and uncopied.
     */
    public Node[] getSourceNodes(Document document, Node marker)
        throws InclusionException
    {
        DirectRef ref = resolveConrefTarget(marker);
        return findConrefTargetRange(ref, document, createXInclusionContext(document));
    }

    /**
     * Protected so subclasses can supply their own id lookup context for getSourceNodes.
     */
    protected XInclusionContext createXInclusionContext(Document target)
    {
        return new XInclusionContextImpl(false, target);
    }

    /**
     * Takes the sibling range from mrStart to mrEnd under mrStart's parent and applies the same
     * in-place copy and attribute merge as include; mrStart must be an element, since the first
     * entry is cast to Element. Returns null if EditUtil yields no range.
     */
    public Node[] copySourceNodes(Node mrStart, Node mrEnd)
    {
        Node[] selectedNodes = EditUtil.getRange(mrStart.getParent(),mrStart, mrEnd);		
        if (selectedNodes != null) {			
            copyConrefTargetRange(selectedNodes);
        }		
        return selectedNodes;        
    }
}
