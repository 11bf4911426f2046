/*
 * Saves a copy of a document, or of its current selection, to a file. Along the way it can pull
 * embedded objects out into separate files and copy or re-point the resources the document
 * references. execute resolves the destination and builds the document to save with
 * getSavedDocument. It then notifies any DocumentHook objects and runs extractObjects before
 * copyResources, so that extracted nodes are marked and later skipped as resources. Last, it
 * writes the file with SaveOptions taken from the fields. The {XPath} macros in replacement nodes
 * are filled in by substitute and appendVal, evaluated on the source element with variables that
 * describe the extracted file.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentTypeDeclaration;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doc.XNodeSelector;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.edit.DocumentResource;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SaveOptions;
import com.obdelio.xmledit.edit.SimpleExprContext;
import com.obdelio.xmledit.form.DataTypes;
import com.obdelio.xmledit.imagetoolkit.ForeignObjectUtil;
import com.obdelio.xmledit.search.SearchReplaceText;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.GroupCapture;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprContext;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.StringExpr;
import com.obdelio.xmledit.xpath.StringVariant;
import com.obdelio.xmledit.xpath.Variant;
import com.obdelio.xmleditapp.command.ExtractObject;
import com.obdelio.xmleditapp.dochook.DocumentHook;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Copy the active document.
 */
public final class CopyDocumentItem extends ProcessCommandItem implements DataTypes
{
    /**
     * When true, getSavedDocument saves only the marked nodes, inside a copy of their enclosing
     * element, instead of the whole document.
     */
    private boolean selection;
    private boolean preserveInclusions;
    private boolean saveCharsAsEntityRefs;
    private boolean indent;
    private String  encoding;
    private String  dstPath;
    /**
     * Either null or non-empty, never an empty array: the constructor turns length 0 into null, so
     * execute can test for null alone to skip extraction.
     */
    private ExtractSpec[] extractSpecs;
    /**
     * Null makes copyResources fall back to its two default actions; an empty array is turned into
     * null too, so it also means "use defaults" rather than "match nothing".
     */
    private ResourcesAction[] resActions;

    /**
     * Property key put on each replacement element inserted by extractObjects; isExtractionNode
     * looks for it on an element and its ancestors so copyResources leaves those references
     * untouched.
     */
    private static final String EXTRACTION_NODE_PROPERTY =
       "com.obdelio.xmleditapp.process.CopyDocumentItem.extractionNode";

    public CopyDocumentItem(boolean selection,
        boolean preserveInclusions, boolean saveCharsAsEntityRefs,
        boolean indent, String encoding, String dstPath,
        ExtractSpec[] extractSpecs, ResourcesAction[] resActions)
    {
        // Normalizing empty arrays to null keeps a single null test for "no specs" and "no
        // actions" everywhere else in the class.
        if (extractSpecs != null && extractSpecs.length == 0)
        {
            extractSpecs = null;
        }

        if (resActions != null && resActions.length == 0)
        {
            resActions = null;
        }

        this.selection = selection;
        this.preserveInclusions = preserveInclusions;
        this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
        this.indent = indent;
        this.encoding = encoding;

        this.dstPath = dstPath;
        this.extractSpecs = extractSpecs;
        this.resActions = resActions;

    }

    /**
     * True if only the selection should be saved.
     */
    public boolean isSelection() { return selection; }

    /**
     * Value specified through XML attribute <i>preserveInclusions</i>.
     */
    public boolean getPreserveInclusions() { return preserveInclusions; }

    /**
     * Value specified through XML attribute 
     * <i>saveCharsAsEntityRefs</i>.
     */
    public boolean getSaveCharsAsEntityRefs() { return saveCharsAsEntityRefs; }

    /**
     * Value specified through XML attribute <i>indent</i>.
     */
    public boolean getIndent() { return indent; }

    /**
     * Value specified through XML attribute <i>encoding</i>.
     * May be null.
     */
    public String getEncoding() { return encoding; }

    /**
     * Path of the copy. If it is a directory, the copy gets the base name
     * of the document.
     */
    public String getDestinationPath() { return dstPath; }

    /**
     * Specifies the objects to be extracted from the copied document.
     * May be null. Cannot be empty (has length == 0).
     */
    public ExtractSpec[] getExtractSpecs() { return extractSpecs; }

    /**
     * Specifies what to do with the resources referenced by the document
     * being copied.
     * May be null (use default actions).
     * Cannot be empty (has length == 0).
     */
    public ResourcesAction[] getResourceActions() { return resActions; }

    // -------------------------------------------------------------------
    // Execution.
    // -------------------------------------------------------------------

    /**
     * Copies a document.
     *
     * @param doc Document to copy.
     *
     * @param processFile File against which relative paths are resolved.
     *
     * @return null.
     */
    public String execute(Document doc, File processFile,
    	String[] paramNames, String[] paramValues, Console console)
        throws Exception
    {
        // Substitute all macros in destination path.
        String dstPath = substitute(this.dstPath, paramNames, paramValues);
        console.showMessage(Msg.msg("copyingDocumentTo", dstPath), 0);

        File file = resolve(dstPath, processFile);
        // A directory destination gets the document's base name, URL-decoded: a location ending in
        // My%20Doc.xml gives the file "My Doc.xml" in that directory. With no location, or no base
        // name, the name stays empty and new File(dir, "") is used.
        if (file.isDirectory())
        {
            String name = "";
            URL base = doc.getLocation();
            if (base != null)
            {
                name = URLUtil.getRawBaseName(base);
                if (name != null)
                {
                    name = URIComponent.decode(name);
                }
                else
                {
                    name = "";
                }
            }

            file = new File(file, name);
        }

        // Pending edits are committed first so the saved tree includes them; getSavedDocument may
        // then return a new or copied Document, and every later step, hooks included, works on
        // that one.
        DocumentUtil.commitChanges(doc);
        doc = getSavedDocument(doc);

        // If any DocumentHook's are registered, they are given a chance to
        // modify (take care!) of the doc before it is actually stored on
        // disk.
        DocumentHook[] docHooks = 
            (DocumentHook[])doc.getProperty("DOCUMENT_HOOKS");
        if (docHooks != null)
        {
            copyingDocument(docHooks, doc, selection, file);
        }

        // Beware: doc may or may not be a copy of the document selected
        // by the end user. But doc is always a Document.

        int status = 3;
        // status starts at 3 and becomes 2 only after saveDocument returns, so documentCopied sees
        // 3 whenever extraction, resource copying or saving throws; the exception still propagates
        // once the hooks have run.
        try
        {
            if (extractSpecs != null)
            {
                // 1. Extract objects first.
                // 2. Then copy and adjust resources. This way, if one of
                // these resources is an extracted file, it won't be copied
                // (and may not even exist).

                extractObjects(doc, processFile, paramNames, paramValues, 
                               console);
            }

            // Runs after extraction so that references held inside replacement elements, which
            // carry EXTRACTION_NODE_PROPERTY, are skipped instead of copied.
            copyResources(doc, processFile, paramNames, paramValues, console);

            SaveOptions opts = new SaveOptions();
            opts.preserveInclusions = preserveInclusions;
            opts.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
            // indent true is passed as an indent value of 2 and false as -1; a null encoding is
            // passed through unchanged.
            opts.indent = (indent ? 2 : -1);
            opts.xmlEncoding = encoding;
            DocumentUtil.saveDocument(doc, file, opts);

            status = 2;
        }
        finally
        {
            if (docHooks != null)
            {
                documentCopied(docHooks, doc, status);
            }
        }

        return null;
    }

    /**
     * Calls every hook before anything is written. Each call has its own try/catch, so a throwing
     * hook is only reported and neither stops the remaining hooks nor the copy itself.
     */
    private static final void copyingDocument(
        DocumentHook[] docHooks,
        Document doc, boolean selection, File location)
    {
        for (int i = 0; i < docHooks.length; ++i)
        {
            try
            {
                docHooks[i].copyingDocument(doc, selection, location);
            }
            catch (Throwable thr)
            {
                reportHookError(docHooks[i], thr);
            }
        }
    }

    /**
     * Same per-hook error isolation as copyingDocument; it runs from execute's finally block, so
     * hooks hear about failed copies as well as successful ones.
     */
    private static final void documentCopied(
        DocumentHook[] docHooks,
        Document doc, int status)
    {
        for (int i = 0; i < docHooks.length; ++i)
        {
            try
            {
                docHooks[i].documentCopied(doc, status);
            }
            catch (Throwable thr)
            {
                reportHookError(docHooks[i], thr);
            }
        }
    }

    /**
     * Writes the hook class name and MiscUtil.reason of the throwable, then the stack trace
     * between two dashed rules, all to System.err; nothing goes to the Console.
     */
    private static final void reportHookError(
        DocumentHook docHook, Throwable thr)
    {
        System.err.println(new StringBuffer().append("Error in documentHook ").
            append(docHook.getClass().getName()).
            append(": ").
            append(MiscUtil.reason(thr)).
            toString());
        System.err.println("--------------------" +
            "--------------------");
        thr.printStackTrace();
        System.err.println("--------------------" +
            "--------------------");
    }

    /**
     * Chooses the Document to save. With selection on and a selected mark, it builds a fresh
     * Document holding a DTD copy and a copy of the enclosing element. Otherwise it returns the
     * document itself, or a copy when extraction or resource rewriting will edit the tree.
     */
    private Document getSavedDocument(Document doc)
    {
        Element parent = null;
        int selStart = -1, selEnd = -1;

        if (selection)
        {
            MarkManager markManager = (MarkManager)doc.getProperty(
                "MARK_MANAGER");
            if (markManager != null)
            {
                NodeMark mark1 = markManager.getSelected();
                if (mark1 != null)
                {
                    Node node1 = mark1.getNode();
                    Node node2;

                    // With two marks the range runs between them; node1 has to come first among
                    // siblings so that selStart does not exceed selEnd below.
                    NodeMark mark2 = markManager.getSelected2();
                    if (mark2 != null)
                    {
                        node2 = mark2.getNode();

                        // Walks forward from node1 through its next siblings and swaps the two
                        // nodes if node2 is never met. For siblings A, B, C with marks on C then
                        // A, A is not reachable from C, so node1 becomes A and node2 becomes C.
                        boolean reorder = true;
                        for (Node node = node1; node != null;
                            node = node.getNextSibling())
                        {
                            if (node == node2)
                            {
                                reorder = false;
                                break;
                            }
                        }

                        if (reorder)
                        {
                            Node tmp = node1;
                            node1 = node2;
                            node2 = tmp;
                        }
                    }
                    else
                    {
                        // A single mark is treated as a range of one node.
                        node2 = node1;
                    }

                    // A selected element is copied whole with no range marker. A selected
                    // non-element node, such as text, is saved through its parent element with
                    // selStart equal to selEnd.
                    if (node1 == node2)
                    {
                        if (node1 instanceof Element)
                        {
                            parent = (Element)node1;
                        }
                        else
                        {
                            parent = node1.getParentElement();
                            if (parent != null)
                            {
                                selStart = selEnd = parent.indexOfChild(node1);
                            }
                        }
                    }
                    else
                    {
                        // For a range of several nodes, both indices are taken in node1's parent
                        // element.
                        parent = node1.getParentElement();
                        if (parent != null)
                        {
                            selStart = parent.indexOfChild(node1);
                            selEnd = parent.indexOfChild(node2);
                        }
                    }
                }
            }
        }
        
        // parent stays null when selection is off, there is no MarkManager or selected mark, or
        // the selected non-element node has no parent element; the full-document path below is
        // then taken.
        if (parent != null)
        {
            // The DTD copy is appended before the copied parent, so the new document keeps the
            // source's doctype ahead of its single element.
            Document newDoc = new Document();

            DocumentTypeDeclaration dtd = doc.getDocumentTypeDeclaration();
            if (dtd != null)
            {
                newDoc.appendChild(dtd.copy());
            }

            Node newNode = parent.copy();
            newDoc.appendChild(newNode);
            Element newParent = (Element)newNode;

            // Records the selected child range in a select-child-nodes processing instruction,
            // inserted as first child of the copy. Both indices are offset by 2: selStart 0 and
            // selEnd 2 give the text "2-4".
            if (selStart >= 0)
            {
                ProcessingInstruction pi =
                    new ProcessingInstruction("select-child-nodes");
                pi.setText(Integer.toString(2+selStart) + "-" +
                           Integer.toString(2+selEnd));

                newParent.insertChild(newParent.getFirstChild(), pi);
            }

            // Each property entry is an Object[] key/value pair copied onto the new document;
            // removeProperties(4000) is then applied, as it is for the full-document copy below.
            for (Enumeration en = doc.getProperties();
                 en.hasMoreElements(); )
            {
                Object[] entry = (Object[])en.nextElement();
                newDoc.putProperty(entry[0], entry[1]);
            }

            newDoc.removeProperties(4000);

            // The copied parent's own LOCATION_INFO property is dropped, and the parent's
            // location, in external form, is put on the new document through putLocationInfo
            // instead.
            newParent.removeProperty("LOCATION_INFO");

            URL base = parent.getLocation();
            if (base != null)
            {
                newDoc.putLocationInfo(base.toExternalForm(),
                                       false);
            }

            return newDoc;
        }

        // extractObjects and copyResources both change the tree they are given, so in those cases
        // a copy is saved. Without extraction specs or a DOCUMENT_RESOURCES property, the caller's
        // document is returned unchanged.
        if (extractSpecs != null || doc.hasProperty("DOCUMENT_RESOURCES"))
        {
            doc = (Document)doc.copy();

            doc.removeProperties(4000);
        }

        return doc;
    }

    /**
     * Works in three passes. It first gathers an ExtractAction for each usable selected node
     * across all specs. It then keeps one action per element and drops actions nested inside an
     * element that will be replaced. Finally it extracts each object and edits the copy to
     * reference the new file; a failure on one object is reported and the rest go on.
     */
    private void extractObjects(Document doc, File processFile,
        String[] paramNames, String[] paramValues, Console console)
        throws Exception
    {
        ArrayList actions = new ArrayList();

        // 1. Collect the objects to be extracted.

        for (int i = 0; i < extractSpecs.length; ++i)
        {
            ExtractSpec spec = extractSpecs[i];

            // toDir is never null here, because ExtractSpec defaults it to "."; it is resolved
            // against processFile like the main destination.
            String toDir = substitute(spec.toDir, paramNames, paramValues);
            File outDir = resolve(toDir, processFile);

            String baseName = null;
            if (spec.baseName != null)
            {
                // Macros in the base name are substituted and the result passed through
                // FileUtil.trimFileExtension; an empty result counts as unset, so the per-element
                // default name applies.
                baseName = substitute(spec.baseName, paramNames, paramValues);
                baseName = FileUtil.trimFileExtension(baseName);
                if (baseName.length() == 0)
                {
                    baseName = null;
                }
            }

            String extension = null;
            if (spec.extension != null)
            {
                extension = substitute(spec.extension, paramNames, paramValues);
                if (extension.length() == 0)
                {
                    extension = null;
                }
            }

            // The XPath runs on the whole document. Only Attribute and Element results are used;
            // any other node kind leaves elt null and is skipped silently.
            XNode[] nodes = (XNode[])spec.xpath.select(doc);

            for (int j = 0; j < nodes.length; ++j)
            {
                XNode node = nodes[j];

                Element elt = null;
                Name attrName = null;
                // For an attribute the object lives in its value, so the owner element and the
                // attribute name are recorded; for an element, attrName stays null.
                if (node instanceof Attribute)
                {
                    Attribute attr = (Attribute)node;

                    elt = attr.element;
                    attrName = attr.name;
                }
                else if (node instanceof Element)
                {
                    elt = (Element)node;
                }

                if (elt != null)
                {
                    // canExtractObject returning 0 means the node cannot be used with the spec's
                    // data type; such nodes are reported and skipped without using up a file
                    // number.
                    int dataType = ExtractObject.canExtractObject(
                                                    elt, attrName, spec.dataType);

                    if (dataType == 0)
                    {
                        String asOrOf = spec.toString(elt);
                        console.showMessage(Msg.msg("unusableExtractSpec", 
                            asOrOf, elt), 1);

                        continue;
                    }

                    // Construct file name for elt.

                    String fileBaseName = baseName;
                    // Without a spec base name, each element gets its own
                    // ExtractObject.tempFileBaseName.
                    if (fileBaseName == null)
                    {
                        fileBaseName = ExtractObject.tempFileBaseName(elt);
                    }

                    String fileExtension = extension;
                    if (fileExtension == null)
                    {
                        fileExtension = "%X";
                    }

                    // The running action count keeps names distinct across specs that share a
                    // directory and base name: base "pic" with extension "png" gives pic_0.png,
                    // then pic_1.png. Numbers are taken before deduplication, so dropped actions
                    // leave gaps.
                    StringBuffer sbuf = new StringBuffer();
                    sbuf.append(fileBaseName);
                    sbuf.append('_');
                    sbuf.append(Integer.toString(actions.size()));
                    sbuf.append('.');
                    sbuf.append(fileExtension);

                    File outFile = new File(outDir, sbuf.toString());

                    actions.add(new ExtractAction(
                                        elt, attrName, dataType, outFile,
                                        spec.addedPI,
                                        spec.addedAttribute,
                                        spec.replacementElement));
                }
            }
        }

        // If nothing selected was usable, the document is left untouched.
        int count = actions.size();
        if (count == 0)
        {
            return;
        }

        // 1.1 Keep a single action per element.

        IdentityHashMap actionByElt = new IdentityHashMap();

        // The map is keyed by element identity, and the first action added wins. When two specs,
        // or an element and one of its attributes, hit the same element, only the earlier action
        // is kept.
        for (int i = 0; i < count; ++i)
        {
            ExtractAction action = (ExtractAction)actions.get(i);
            if (!actionByElt.containsKey(action.element))
            {
                actionByElt.put(action.element, action);
            }
        }

        // 1.2 Get rid of objects that are located in an element
        // replaced by another (extracted) element.

        ExtractAction[] actions1 = 
            new ExtractAction[actionByElt.size()];

        // Values come out in IdentityHashMap iteration order, which need not match spec or
        // document order, so extraction order is not tied to either.
        actionByElt.values().toArray(actions1);

        ExtractAction[] actions2 = 
            new ExtractAction[actions1.length];
        
        count = 0;

        for (int i = 0; i < actions1.length; ++i)
        {
            ExtractAction action1 = actions1[i];
            
            Element parent = action1.element.getParentElement();

            if (parent == null && action1.replacementElement != null)
            {
                // An element having no parent element cannot be replaced.

                continue;
            }

            // An action is dropped when its element's parent lies inside an element that another
            // action will replace, since that subtree is going away. hasReplacedAncestor checks
            // the full deduplicated list, including actions this loop drops.
            if (parent == null || !hasReplacedAncestor(parent, actions1))
            {
                actions2[count++] = action1;
            }
        }

        // Trims the kept actions to their count; when nothing was dropped, actions2 is used as is.
        if (count != actions2.length)
        {
            actions1 = new ExtractAction[count];
            System.arraycopy(actions2, 0, actions1, 0, count);
        }
        else
        {
            actions1 = actions2;
        }

        // 1.3 Extract objects.

        for (int i = 0; i < actions1.length; ++i)
        {
            ExtractAction action = actions1[i];

            // asOrOf names the element, plus "/@" and the formatted attribute name when the object
            // is an attribute value; it is used only in console messages.
            String asOrOf = action.element.toString();
            if (action.attributeName != null)
            {
                asOrOf += "/@" + action.attributeName.format(true,
                        action.element);
            }

            console.showMessage(Msg.msg("extractingObject",
                                        action.outFileName[0], asOrOf), 0);
            // extractObject gets the one-element outFileName array and may store a different path
            // in it. Messages and the new reference therefore read outFileName[0] after the call,
            // not the planned File. A non-null return is an error text.
            String error = ExtractObject.extractObject(
                                                action.element, action.attributeName, 
                                                action.dataType, action.outFileName, console);

            if (error != null)
            {
                console.showMessage(Msg.msg("cannotExtractObject", 
                                            action.outFileName[0], asOrOf, error), 2);
            }
            else
            {
                console.showMessage(Msg.msg("extractedObject",
                                            action.outFileName[0], asOrOf), 0);

                // 2. Reference the extracted file from the copied document.

                XNode node = createExtractionXNode(
                    action, new File(action.outFileName[0]), console);

                // Exactly one of three edits is made, in the same precedence as
                // createExtractionXNode: attribute first, then processing instruction, then
                // replacement element.
                if (action.addedAttribute != null)
                {
                    Attribute newAttr = (Attribute)node;

                    // The object's element is removed and the attribute is put on its parent,
                    // overwriting any same-named attribute there; for a root element, nothing
                    // changes.
                    Element parent = action.element.getParentElement();
                    if (parent != null)
                    {
                        parent.removeChild(action.element);
                        parent.putAttribute(newAttr.name, newAttr.value);
                    }
                }
                else if (action.addedPI != null)
                {
                    ProcessingInstruction newPI = 
                        (ProcessingInstruction)node;

                    // The PI goes in front of the element's existing children; the element and its
                    // content stay in the copy.
                    action.element.insertChild(
                        action.element.getFirstChild(), newPI);
                }
                else
                {
                    // The marker makes copyResources skip the new element and all its descendants,
                    // so references to the freshly extracted file are not treated as resources to
                    // copy.
                    Element newElt = (Element)node;
                    newElt.putProperty(
                        EXTRACTION_NODE_PROPERTY, Boolean.TRUE);

                    action.element.getParent().replaceChild(
                            action.element, newElt);
                }
            }
        }
    }

    /**
     * True when elt isDescendantOf the element of any action that has a replacement element;
     * actions that only add a PI or an attribute never count.
     */
    private static final boolean hasReplacedAncestor(Element elt,
        ExtractAction[] actions)
    {
        for (int i = 0; i < actions.length; ++i)
        {
            ExtractAction action = actions[i];

            if (elt.isDescendantOf(action.element) && 
                action.replacementElement != null)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a copy of the spec's attribute, PI or replacement element with each {XPath} macro
     * filled in. Each expression is evaluated with the source element as context node and the
     * extracted-file variables from createExprContext. The spec's own nodes are copied first, so
     * they can be reused for the next element.
     */
    private static XNode createExtractionXNode(
        ExtractAction action, File file, Console console)
    {
        final Element sourceElt = action.element;
        final ExprContext context = createExprContext(file);

        if (action.addedAttribute != null)
        {
            // Only the attribute value is substituted, never its name.
            Attribute attr = action.addedAttribute.copy();
            String value = attr.value;
            if (needSubstitution(value))
            {
                attr.value = substitute(value, sourceElt, context, console);
            }

            return attr;
        }
        else if (action.addedPI != null)
        {
            ProcessingInstruction pi =
                (ProcessingInstruction)action.addedPI.copy();

            String data = pi.getText();
            if (needSubstitution(data))
            {
                pi.setText(substitute(data, sourceElt, context, console));
            }

            return pi;
        }
        else
        {
            Element elt = (Element)action.replacementElement.copy();

            // The traversal rewrites the data of text, processing-instruction and comment nodes
            // and, on entering each element, its attribute values; putAttribute stores the new
            // value under the same name.
            Traversal.traverse(elt, new Traversal.HandlerBase()
            {
                public Object processText(Text text)
                {
                    return processTextNode(text);
                }

                public Object processPI(ProcessingInstruction pi)
                {
                    return processTextNode(pi);
                }

                public Object processComment(Comment comment)
                {
                    return processTextNode(comment);
                }

                public Object processTextNode(TextNode node)
                {
                    String data = node.getText();
                    if (needSubstitution(data))
                    {
                        node.setText(substitute(data, sourceElt, context, console));
                    }

                    return null;
                }
                
                public Object enterElement(Element elt)
                {
                    Attribute[] attrs = elt.getAllAttributes();
                    for (int i = 0; i < attrs.length; ++i)
                    {
                        Attribute attr = attrs[i];
                        String value = attr.value;
                        if (needSubstitution(value))
                        {
                            elt.putAttribute(attr.name, substitute(value, 
                                sourceElt, context, console));
                        }
                    }

                    return null;
                }
            });

            return elt;
        }
    }

    /**
     * Only the fixed variable names below are resolved. Any other name yields null, as do
     * url.parent, url.rootName and url.extension when their URL lookup gives null. Every lookup is
     * recomputed from file, so the context holds no other state.
     */
    private static final ExprContext createExprContext(final File file)
    {
        // Variables available to the substituted XPath expressions:
        // - $url, $url.parent, $url.name, $url.rootName, $url.extension
        // - $file.path, $file.parent, $file.name, $file.rootName,
        //   $file.extension, $file.separator
        // All of them refer to the extracted file.

        return new SimpleExprContext()
        {
            public Variant getVariableValue(Name varName, XNode ctxNode)
                throws EvalException
            {
                String local = varName.getLocalPart();
                String value = null;

                if ("url".equals(local))
                {
                    value = FileUtil.fileToURL(file).toExternalForm();
                }
                else if ("url.parent".equals(local))
                {
                    URL url = URLUtil.getDirectory(FileUtil.fileToURL(file));
                    if (url != null)
                    {
                        value = MacroCommandUtil.dirToExternalForm(url);
                    }
                }
                else if ("url.name".equals(local))
                {
                    value = URLUtil.getRawBaseName(FileUtil.fileToURL(file));
                }
                else if ("url.rootName".equals(local))
                {
                    String baseName = URLUtil.getRawBaseName(FileUtil.fileToURL(file));
                    if (baseName != null)
                    {
                        value = URLPathUtil.trimExtension(baseName);
                    }
                }
                else if ("url.extension".equals(local))
                {
                    String baseName = URLUtil.getRawBaseName(FileUtil.fileToURL(file));
                    if (baseName != null)
                    {
                        value = URLPathUtil.extension(baseName);
                    }
                }
                else if ("file.path".equals(local))
                {
                    // For a file /out/pic_0.png, $file.path is that path, $file.name is pic_0.png
                    // and $file.parent is /out, as returned by java.io.File.
                    value = file.getPath();
                }
                else if ("file.parent".equals(local))
                {
                    value = file.getParent();
                }
                else if ("file.name".equals(local))
                {
                    value = file.getName();
                }
                else if ("file.rootName".equals(local))
                {
                    value = FileUtil.trimFileExtension(file.getName());
                }
                else if ("file.extension".equals(local))
                {
                    value = FileUtil.fileExtension(file.getName());
                }
                else if ("file.separator".equals(local))
                {
                    value = File.separator;
                }

                return (value == null ? null : new StringVariant(value));
            }
        };
    }

    /**
     * Quick check before substitute: true only when some "{" comes before the last "}". "a{b}"
     * gives true, while "}{" and "a{b" give false.
     */
    static final boolean needSubstitution(String s)
    {
        int lb0 = s.indexOf('{');
        if (lb0 < 0)
        {
            return false;
        }

        int rb0 = s.lastIndexOf('}');
        return (rb0 > lb0);
    }

    /**
     * Substitute macros in a string. Value of a macro (if found) is extracted
     * from an Element using an XPath expression.
     */
    private static final String substitute(String s, Element elt,
        ExprContext context, Console console)
    {
        // Splits on braces, keeping them as tokens, and runs a three-state machine; only "{", one
        // non-brace token and "}" in a row form a macro. For "w={@width}px" the tokens are "w=",
        // "{", "@width", "}", "px", and the result is "w=" plus the value plus "px".
        StringBuffer result = new StringBuffer();

        String macroName = null;
        int state = 0; // 1=looking for name, 2=found, looking for }

        StringTokenizer st = new StringTokenizer(s, "{}", true);
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();

            // A "{" while a macro is open aborts it and writes back what was read. "{{" comes out
            // literally, and "{a{" is written back as "{a{" with the state reset, so the second
            // brace does not open a new macro.
            if ("{".equals(token))
            {
                switch (state)
                {
                    case 0:
                        state = 1;
                        break;
                    case 1:
                        result.append('{');
                        result.append('{');
                        state = 0;
                        break;
                    case 2:
                        result.append('{');
                        result.append(macroName);
                        result.append('{');
                        state = 0;
                        macroName = null;
                        break;
                    default:
                        throw new RuntimeException("internal error");
                }
            }
            else if ("}".equals(token))
            {
                // A "}" outside a macro is copied, "{}" is copied as is, and a "}" after a name
                // evaluates that name as an XPath expression through appendVal.
                switch (state)
                {
                    case 0:
                        result.append('}');
                        break;
                    case 1:
                        result.append('{');
                        result.append('}');
                        state = 0;
                        break;
                    case 2:
                        appendVal(macroName, elt, context, console, result);
                        state = 0;
                        macroName = null;
                        break;
                    default:
                        throw new RuntimeException("internal error");
                }
            }
            else
            {
                // StringTokenizer returns consecutive non-brace characters as one token, so a text
                // token never arrives in state 2 and the default branch is not reached from there.
                switch (state)
                {
                    case 0:
                        result.append(token);
                        break;
                    case 1:
                        state = 2;
                        macroName = token;
                        break;
                    default:
                        throw new RuntimeException("internal error");
                }
            }
        }

        // An unclosed macro at the end is written back unchanged: "x{" stays "x{" and "x{y" stays
        // "x{y".
        switch (state)
        {
            case 0:
                break;
            case 1:
                result.append('{');
                break;
            case 2:
                result.append('{');
                result.append(macroName);
                break;
            default:
                throw new RuntimeException("internal error");
        }

        return result.toString();
    }

    /**
     * Parses expr as a string expression, with elt given to the parser, then evaluates it on elt
     * with the supplied context. A parse or evaluation failure is reported on the console and the
     * macro expands to nothing, so the surrounding text is still produced.
     */
    private static final void appendVal(String expr, Element elt, 
        ExprContext context, Console console, StringBuffer result)
    {
        String val = null;

        // XPath expr -> val.

        StringExpr stringExpr = null;
        try
        {
            stringExpr = ExprParser.parseStringExpr(expr, elt, true);
        }
        catch (ParseException e)
        {
            console.showMessage(Msg.msg("cannotParseXPath",
                                        expr, MiscUtil.reason(e)), 2);
        }

        if (stringExpr != null)
        {
            try
            {
                val = stringExpr.eval(elt, context);
            }
            catch (EvalException e)
            {
                console.showMessage(Msg.msg("cannotEvalXPath",
                                            expr, MiscUtil.reason(e)), 2);
            }
        }

        if (val != null)
        {
            result.append(val);
        }
    }

    /**
     * Rewrites resource references in doc according to the ResourcesAction list and copies the
     * referenced files where asked. Only a document with a DOCUMENT_RESOURCES property is touched;
     * each resource's selector picks the attributes or elements that hold URLs.
     */
    private void copyResources(
        Document doc, File processFile, String[] paramNames, 
        String[] paramValues, Console console)
        throws Exception
    {
        DocumentResource[] resources = (DocumentResource[])doc.getProperty(
            "DOCUMENT_RESOURCES");
        if (resources == null)
        {
            return;
        }

        ResourcesAction[] actions = this.resActions;

        // By default, leave remote resources as is and copy all the other
        // ones to the directory of the copy.
        if (actions == null)
        {
            // Actions are tried in order, so the remote pattern has to come first. An http, https
            // or ftp reference matches it and, having neither copyTo nor referenceAs, is kept. Any
            // other non-empty reference falls through to ".+" and is copied into ".", resolved
            // against processFile.
            actions = new ResourcesAction[] {
                new ResourcesAction(
                    "(https|http|ftp)://.*",
                    null, null),
                new ResourcesAction(
                    ".+", 
                    ".", null)
            };
        }

        // count covers the actions in use, defaults included, and bounds every later loop over
        // them.
        int count = actions.length;
        for (int j = 0; j < count; ++j)
        {
            ResourcesAction action = actions[j];

            // Patterns may hold macros, which are filled from the process parameters before
            // compiling. Matching ignores case, including non-ASCII case; an invalid pattern
            // aborts the whole copy with ProcessCommandItemException.
            String pattern0 = action.pattern;
            String pattern = substitute(pattern0, paramNames, paramValues);

            try
            {
                // The matcher is created on a placeholder input and reset to each reference before
                // use, so one compiled pattern serves every resource.
                action.matcher = Pattern.compile(pattern, 
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).
                    matcher("dummy");
            }
            catch (PatternSyntaxException e)
            {
                throw new ProcessCommandItemException(
                    Msg.msg("invalidREPattern", pattern));
            }
        }
        
        Element rootElt = doc.getRootElement();
        URL base = doc.getLocation();

        // Holds CopiedResource pairs so a given source URL is copied to a given file only once,
        // however many references point to it; every reference is still rewritten.
        HashSet copiedResourcesByUrl = new HashSet();

        for (int i = 0; i < resources.length; ++i)
        {
            DocumentResource resource = resources[i];
            
            // Selectors are evaluated from the root element rather than from the document node.
            XNode[] nodes = (XNode[])resource.getSelector().select(rootElt);

            for (int j = 0; j < nodes.length; ++j)
            {
                // Attribute or Element.
                XNode node = nodes[j];

                // For a usable node exactly one of attr and elt is set; other node kinds leave
                // url0 null and are reported as missing a URL.
                Attribute attr = null;
                Element elt = null;
                URL eltBase = null;
                String url0 = null;

                if (node instanceof Attribute)
                {
                    attr = (Attribute)node;

                    // Skip attribute values that have been extracted.
                    if (isExtractionNode(attr.element))
                    {
                        continue;
                    }

                    // The base for resolving is the owning element's location when it has one,
                    // else the document's location.
                    url0 = attr.value;
                    eltBase = attr.element.getLocation();
                    if (eltBase == null)
                    {
                        eltBase = base;
                    }
                }
                else if (node instanceof Element)
                {
                    elt = (Element)node;

                    // Skip elements that have been extracted.
                    if (isExtractionNode(elt))
                    {
                        continue;
                    }

                    // For an element reference, the element's whole text is the URL, trimmed
                    // below.
                    url0 = elt.getText();
                    eltBase = elt.getLocation();
                    if (eltBase == null)
                    {
                        eltBase = base;
                    }
                }

                if (url0 != null)
                {
                    url0 = url0.trim();
                }

                // Blank references and the literal "???" count as missing and only produce a
                // warning.
                if (url0 == null || url0.length() == 0 || url0.equals("???"))
                {
                    console.showMessage(Msg.msg("missingResourceURL",  
                                                node), 1);
                    continue;
                }

                URL url;

                try
                {
                    // new URL(eltBase, url0) keeps an absolute url0 as is and resolves a relative
                    // one against eltBase; with a null base, a relative reference throws and is
                    // reported as invalid.
                    url = new URL(eltBase, url0);
                }
                catch (MalformedURLException e)
                {
                    url = null;
                }

                if (url == null)
                {
                    console.showMessage(Msg.msg("invalidResourceURL",  
                                                url0, node), 1);
                    continue;
                }

                String fragment = url.getRef();
                if (fragment != null)
                {
                    // Remove fragment from url0.
                    //
                    // For example url0="file:///toto.xml#bli" 
                    // => fragment="bli" => get rid of "#bli".

                    int index = url0.length() - fragment.length() - 1;
                    if (index == 0)
                    {
                        // Not a file resource. E.g "#bli" (a link to a node in the
                        // same document).
                        continue;
                    }

                    // For url0 "a.svg#x", the length is 7 and the fragment "x" has length 1, so
                    // index is 5 and url0 becomes "a.svg".
                    url0 = url0.substring(0, index);
                    url = URLUtil.trimFragment(url);
                }

                // Does some actions apply to url?

                ResourcesAction action = null;
                // The first action whose pattern matches the whole of url0 is used. url0 here is
                // the reference as written, without its fragment, not the resolved URL. That
                // action's capture groups feed the substitution in copyTo and referenceAs.
                GroupCapture[] groups = null;

                for (int k = 0; k < count; ++k)
                {
                    ResourcesAction action1 = actions[k];

                    if (action1.matcher != null)
                    {
                        action1.matcher.reset(url0);
                        if (action1.matcher.matches())
                        {
                            action = action1;
                            groups = GroupCapture.getAll(action1.matcher);
                            break;
                        }
                    }
                }

                // A reference that no pattern fully matches is reported and left unchanged.
                if (action == null)
                {
                    console.showMessage(Msg.msg("unmanagedResource",  
                        url0, node), 1);
                    continue;
                }

                // An action with neither copyTo nor referenceAs keeps the reference as written and
                // copies nothing.
                if (action.copyTo != null || action.referenceAs != null)
                {
                    String newUrl = null;

                    // copyTo is filled from the parameters and capture groups, then resolved
                    // against processFile.
                    if (action.copyTo != null)
                    {
                        String copyTo = action.copyTo;
                        copyTo = substitute(copyTo, paramNames, paramValues,
                                            groups);
                        File copyToFile = resolve(copyTo, processFile);

                        // For a directory target, the name comes from the URL. "img/My%20Pic.png"
                        // with copyTo "res" gives the reference "res/My%20Pic.png" and the file
                        // "My Pic.png" in the resolved directory.
                        if (copyToFile.isDirectory())
                        {
                            // The reference uses the raw (escaped) base
                            // name of the URL, the file its unescaped form.

                            String basename = URLUtil.getRawBaseName(url);
                            if (basename == null)
                            {
                                basename = "";
                            }
                            String decodedBasename = URIComponent.decode(basename);
                            // A decoded name that contains "/" or the platform separator, or that
                            // equals "..", is reported and skipped: nothing is copied and the
                            // reference keeps its old value.
                            if (decodedBasename.indexOf('/') >= 0 ||
                                decodedBasename.indexOf(File.separatorChar) >= 0 ||
                                "..".equals(decodedBasename))
                            {
                                console.showMessage(Msg.msg("invalidResourceURL",  
                                                            url0, node), 1);
                                continue;
                            }
                            copyTo += '/' + basename;

                            copyToFile = new File(copyToFile, decodedBasename);
                        }
                        // When copyTo names a file rather than a directory, the substituted copyTo
                        // text itself becomes the new reference.
                        newUrl = copyTo;

                        CopiedResource copiedResource = new CopiedResource(
                            url, copyToFile);

                        // HashSet.add returns false for a pair already seen, so later references
                        // to the same URL and target reuse the first copy.
                        if (copiedResourcesByUrl.add(copiedResource))
                        {
                            copyResource(url, copyToFile, console);
                        }
                    }

                    if (action.referenceAs != null)
                    {
                        String referenceAs = action.referenceAs;

                        referenceAs = substitute(referenceAs,
                                                 paramNames, paramValues, groups);
                        // A referenceAs replaces whatever copyTo produced, so files can be copied
                        // to one place and referenced under another path.
                        newUrl = referenceAs;
                    }

                    if (fragment != null)
                    {
                        // Put the fragment back, e.g newUrl="toto.xml#bli".
                        newUrl += '#' + fragment;

                        // Adjust url0 (mainly for the next test below).
                        url0 = url0 + '#' + fragment;
                    }

                    // The node is written only when the new text differs from the original
                    // reference, fragment included. Attributes are set through their element's
                    // putAttribute; an element gets its whole text replaced.
                    if (!newUrl.equals(url0))
                    {
                        if (attr != null)
                        {
                            attr.element.putAttribute(attr.name, newUrl);
                        }
                        else
                        {
                            elt.setText(newUrl);
                        }
                    }
                }
            }
        }

        // Matchers are cleared so ResourcesAction objects carry no per-run state into the next
        // execution.
        for (int j = 0; j < count; ++j)
        {
            actions[j].matcher = null;
        }
    }

    /**
     * Climbs from elt through its parent elements and returns true as soon as one carries
     * EXTRACTION_NODE_PROPERTY, so anything inside a replacement element counts.
     */
    private static final boolean isExtractionNode(Element elt)
    {
        while (elt != null)
        {
            if (elt.hasProperty(EXTRACTION_NODE_PROPERTY))
            {
                return true;
            }
            
            elt = elt.getParentElement();
        }

        return false;
    }

    /**
     * Fills process-parameter macros first, then lets SearchReplaceText.substituteMatchVars insert
     * the capture groups of the matching ResourcesAction.
     */
    private static final String substitute(
        String s, String[] paramNames, String[] paramValues,
        GroupCapture[] groups)
    {
        return SearchReplaceText.substituteMatchVars(
                                substitute(s, paramNames, paramValues), groups);
    }

    /**
     * Asks ForeignObjectUtil whether the source holds resources of its own; if so, it is loaded
     * and those resources processed. A true result saves the processed object at the target, while
     * false or any exception falls back to copyFile. An IOException from copyFile reaches the
     * caller.
     */
    private static final void copyResource(URL from, File to,
        Console console)
        throws IOException
    {
        // Is this a special file containing (external) XML documents which
        // themselves may contain resources?

        XNodeSelector selector = ForeignObjectUtil.guessResourcesSpec(from);
        if (selector != null)
        {
            console.showMessage(Msg.msg("scanningObjectForResources",
                URLUtil.toDisplayForm(from)), 0);

            try
            {
                Document doc = ForeignObjectUtil.loadObject(from);
                if (ForeignObjectUtil.processObjectResources(doc, from, selector))
                {
                    console.showMessage(Msg.msg("copyingFile",
                        URLUtil.toDisplayForm(from), to), 0);
                    ForeignObjectUtil.saveObject(doc, to);
                    return;
                }
                // Otherwise, copy the file as is below.
            }
            catch (Exception ex)
            {
                console.showMessage(Msg.msg("cannotScanObjectForResources",
                    URLUtil.toDisplayForm(from), MiscUtil.reason(ex)), 
                    2);
                // Fallback to copying the file as is below.
            }
        }

        copyFile(from, to, console);
    }

    /**
     * Key for copiedResourcesByUrl: two instances are equal when both source URL and target file
     * are equal, and hashCode XORs both hashes to stay consistent with equals.
     */
    private static final class CopiedResource
    {
        public CopiedResource(URL from, File to)
        {
            this.from = from;
            this.to = to;
        }

        public int hashCode()
        {
            return from.hashCode() ^ to.hashCode();
        }

        public boolean equals(Object obj)
        {
            if (obj != null && obj instanceof CopiedResource)
            {
                CopiedResource other = (CopiedResource)obj;
                return (from.equals(other.from) && to.equals(other.to));
            }

            return false;
        }

        private final URL from;
        private final File to;
    }

    /**
     * Work item for one element chosen by extractObjects; its public fields are read directly by
     * the outer class.
     */
    private final static class ExtractAction
    { 
        public ExtractAction(Element elt, Name attrName, int dataType, 
            File outFile, ProcessingInstruction addedPI,
            Attribute addedAttribute, Element replacementElement)
        {
            element = elt;
            attributeName = attrName;
            this.dataType = dataType;
            outFileName[0] = outFile.getPath();
            this.addedPI = addedPI;
            this.addedAttribute = addedAttribute;
            this.replacementElement = replacementElement;
        }

        public Element element;
        public Name attributeName;
        public int dataType;
        // One-element array because it is a returned value.
        public String[] outFileName = new String[1];
        /**
         * Copied from the spec that produced the action; extractObjects checks them in the order
         * addedAttribute, addedPI, then replacementElement.
         */
        private ProcessingInstruction addedPI;
        private Attribute addedAttribute;
        private Element replacementElement;
    }

    // -------------------------------------------------------------------
    // ResourcesAction
    // -------------------------------------------------------------------

    /**
     * Specifies what to do with the resources whose URL matches a pattern.
     */
    public static final class ResourcesAction
    {
        /**
         * pattern, copyTo and referenceAs may contain process-parameter macros, and copyTo and
         * referenceAs may also use the pattern's capture groups; copyResources does all
         * substitution.
         */
        public ResourcesAction(String pattern, String copyTo, String referenceAs)
        {
            this.pattern = pattern;
            this.copyTo = copyTo;
            this.referenceAs = referenceAs;
        }

        /**
         * Regular expression matched against the URLs of the resources.
         */
        public String getPattern() { return pattern; }

        /**
         * Where to copy the resources matched by the pattern.
         * May be null (do not copy resources matched by corresponding
         * pattern).
         */
        public String getCopyTo() { return copyTo; }

        /**
         * How to reference the resources matched by the pattern. May be 
         * null (do not change references to resources matched by
         * corresponding pattern).
         */
        public String getReferenceAs() { return referenceAs; }

        private String pattern;
        private String copyTo;
        private String referenceAs;

        /**
         * Package-private scratch state, set at the start of copyResources and reset to null at
         * its end.
         */
        Matcher matcher = null; // used at execution time.
    }

    // -------------------------------------------------------------------
    // ExtractSpec
    // -------------------------------------------------------------------

    /**
     * Specifies which objects are to be extracted from the copied document.
     */
    public static final class ExtractSpec
    {
        /**
         * A null or empty toDir becomes ".", and an empty baseName or extension becomes null, so
         * later code only has to test for null.
         */
        public ExtractSpec(XPath xpath, int dataType, String toDir,
            String baseName, String extension,
            ProcessingInstruction addedPI, Attribute addedAttribute,
            Element replacementElement)
        {
            if (toDir == null || toDir.length() == 0)
            {
                toDir = ".";
            }

            if (baseName != null && baseName.length() == 0)
            {
                baseName = null;
            }

            if (extension != null && extension.length() == 0)
            {
                extension = null;
            }

            this.xpath = xpath;
            this.dataType = dataType;
            this.toDir = toDir;
            this.baseName = baseName;
            this.extension = extension;
            
            this.addedPI = addedPI;
            this.addedAttribute = addedAttribute;
            this.replacementElement = replacementElement;
        }

        /**
         * Selects the elements or attributes containing the objects.
         */
        public XPath getXPath() { return xpath; }

        /**
         * Data type of the objects: 1 (anyURI), 2 (hexBinary),
         * 3 (base64Binary) or 4 (XML).
         */
        public int getDataType() { return dataType; }

        /**
         * Directory where the objects are extracted. Defaults to ".".
         */
        public String getToDir() { return toDir; }

        /**
         * Base name of the extracted files. May be null.
         * Value of {@link com.obdelio.xmleditapp.command.ExtractObject#tempFileBaseName}
         * is used if not specified.
         */
        public String getBaseName() { return baseName; }

        /**
         * Extension of the extracted files. May be null,
         * in which case &quot;%X&quot; is used.
         */
        public String getExtension() { return extension; }

        /**
         * If not null, a copy of this processing instruction, after
         * substitution of its {XPath} expressions, is inserted as first
         * child of the element containing the extracted object.
         */
        public ProcessingInstruction getAddedPI() { return addedPI; }

        /**
         * If not null, the element containing the extracted object is
         * removed and a copy of this attribute, after substitution of its
         * {XPath} expressions, is added to its parent element.
         */
        public Attribute getAddedAttribute() { return addedAttribute; }

        /**
         * Used when there is neither an added attribute nor an added
         * processing instruction: the element containing the extracted
         * object is replaced by a copy of this element, after substitution
         * of its {XPath} expressions.
         */
        public Element getReplacementElement() 
        { return replacementElement; }

        /**
         * Renders the spec as an extract element for console messages, escaping each value into
         * single-quoted attributes. A dataType outside 1 to 4, a null baseName and a null
         * extension are left out, and the added nodes are never shown. extractObjects passes the
         * element itself as the NamespaceToPrefixes used to print the XPath.
         */
        public String toString(NamespaceToPrefixes namespaces)
        {
            StringBuffer sbuf = new StringBuffer();

            sbuf.append("<extract xpath='");
            XMLUtil.escapeXML(xpath.toString(namespaces), sbuf);
            sbuf.append("' toDir='");
            XMLUtil.escapeXML(toDir, sbuf);
            sbuf.append('\'');

            if (dataType >= 1 && dataType <= 4)
            {
                sbuf.append(" dataType='");
                switch (dataType)
                {
                    case 1:
                        sbuf.append("anyURI");
                        break;
                    case 2:
                        sbuf.append("hexBinary");
                        break;
                    case 3:
                        sbuf.append("base64Binary");
                        break;
                    case 4:
                        sbuf.append("XML");
                        break;
                }
                sbuf.append('\'');
            }

            if (baseName != null)
            {
                sbuf.append(" baseName='");
                XMLUtil.escapeXML(baseName, sbuf);
                sbuf.append('\'');
            }

            if (extension != null)
            {
                sbuf.append(" extension='");
                XMLUtil.escapeXML(extension, sbuf);
                sbuf.append('\'');
            }

            sbuf.append("/>");

            return sbuf.toString();
        }

        private XPath xpath;
        private int dataType;
        private String toDir;
        private String baseName;
        private String extension;
        private ProcessingInstruction addedPI;
        private Attribute addedAttribute;
        private Element replacementElement;
    }
}
