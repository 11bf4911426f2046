/*
 * Copies a document, or only the part selected in the editor, to a destination file, after
 * optionally rewriting that copy. execute resolves the destination, then getSavedDocument builds
 * the working document: a new document around the selection, a full copy when extraction or
 * resource handling will change it, or else the original itself. extractObjects then saves
 * embedded objects to separate files and puts extraction nodes in their place, marked with
 * EXTRACTION_NODE_PROPERTY. copyResources next skips those marked nodes while it copies referenced
 * files and rewrites their references, before SaveDocument writes the result.
 * ResourcesAction.matcher is compiled at the start of copyResources and cleared at its end, so
 * matching works only during that call.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.RegexMatch;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;
import com.obdelio.xmleditapp.cmd.object.ExtractObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A configured copy step run by execute. All fields are set once in the constructor and only read
 * afterwards, so the same ExtractSpec and ResourcesAction arrays serve every run.
 */
public final class CopyDocumentItem extends ProcessCommandItem
{
    //--------------------------------------------------------------------
    // Fields.
    //--------------------------------------------------------------------

    private boolean selection;
    /**
     * Passed to SaveOptions; when true, filterDuplicateIDs is not applied.
     */
    private boolean preserveInclusions;
    private boolean filterDuplicateIDs;
    private boolean saveCharsAsEntityRefs;

    /**
     * True saves with an indent of 2; false passes -1 to SaveOptions.
     */
    private boolean indent;
    /**
     * Handed to SaveOptions unchanged, null included.
     */
    private String encoding;

    /**
     * Destination template, substituted and resolved on each run; a directory gets the source
     * document's base name appended.
     */
    private String dstPath;

    /**
     * Null when no extraction is configured; the constructor never leaves an empty array here.
     */
    private ExtractSpec[] extractSpecs;
    /**
     * Null means copyResources falls back to its two default actions.
     */
    private ResourcesAction[] resActions;

    //--------------------------------------------------------------------
    // Constructors.
    //--------------------------------------------------------------------

    public CopyDocumentItem(boolean selection,
        boolean preserveInclusions, boolean filterDuplicateIDs, 
        boolean saveCharsAsEntityRefs, boolean indent, String encoding,
        String dstPath, ExtractSpec[] extractSpecs, ResourcesAction[] resActions)
    {
        // Empty arrays become null, so later code tests only for null: extractObjects is skipped,
        // and copyResources uses its default actions instead of matching nothing.
        if (extractSpecs != null && extractSpecs.length == 0) {
            extractSpecs = null;
        }

        if (resActions != null && resActions.length == 0) {
            resActions = null;
        }

        this.selection = selection;

        this.preserveInclusions = preserveInclusions;
        this.filterDuplicateIDs = filterDuplicateIDs;

        this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;

        this.indent = indent;
        this.encoding = encoding;

        this.dstPath = dstPath;

        this.extractSpecs = extractSpecs;
        this.resActions = resActions;
    }

    //--------------------------------------------------------------------
    // Accessors.
    //--------------------------------------------------------------------

    public boolean isSelection()
    {
        return selection;
    }

    public boolean getPreserveInclusions()
    {
        return preserveInclusions;
    }

    public boolean getFilterDuplicateIDs()
    {
        return filterDuplicateIDs;
    }

    public boolean getSaveCharsAsEntityRefs()
    {
        return saveCharsAsEntityRefs;
    }

    public boolean getIndent()
    {
        return indent;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public String getDestinationPath()
    {
        return dstPath;
    }

    public ExtractSpec[] getExtractSpecs()
    {
        // May return null, never an empty array.
        return extractSpecs;
    }

    public ResourcesAction[] getResourceActions()
    {
        // May return null, never an empty array; null stands for the default resource actions.
        return resActions;
    }

    //--------------------------------------------------------------------
    // Execute
    //--------------------------------------------------------------------

    public String execute(Document xdoc, 
        File parentDir, String[] args, String allArgs, 
        String[] vars, Console console)
        throws Exception
    {
        // The destination is substituted with this run's arguments and variables, then reported
        // before anything is written.
        String name = substitute(dstPath, args, allArgs, vars); 
        console.showMessage(Msg.msg("copyingDocumentTo", name), 
            Console.MessageType.INFO);

        // A relative result is resolved against parentDir by the inherited resolve.
        File dstFile = resolve(name, parentDir);

        // For an existing directory, the file name comes from the source document's URL. Without a
        // source URL, or when URLUtil.getBaseName yields null, the name is the empty string.
        if (dstFile.isDirectory()) {
            String baseName = "";

            {
                URL url = xdoc.getSourceURL();
                if (url != null) {
                    baseName = URLUtil.getBaseName(url);
                    if (baseName == null) {
                        baseName = "";
                    }
                }         
            }
            
            // This uses the original document's URL, because xdoc is replaced by the working copy
            // only on the next step.
            dstFile = new File(dstFile, baseName);
        }

        // From here on xdoc may be a new document or a copy, so the extraction and resource
        // rewrites below leave the editor's document untouched whenever getSavedDocument made one.
        xdoc = getSavedDocument(xdoc);

        // Extraction runs before copyResources because it marks the new extraction nodes, and
        // copyResources skips marked nodes so the references to the extracted files are left
        // alone.
        if (extractSpecs != null) {
            extractObjects(xdoc, parentDir, args, allArgs, vars,
                console);
        }

        // Called unconditionally; it returns at once when the document has no
        // DOCUMENT_RESOURCES_PROPERTY.
        copyResources(xdoc, parentDir, args, allArgs, vars,
            console);

        // The options are built fresh on every run from the item's fields.
        SaveOptions options = new SaveOptions();

        options.preserveInclusions = preserveInclusions;
        if (!options.preserveInclusions) {
            // filterDuplicateIDs is meaningless when
            // options.preserveInclusions == true.
            options.filterDuplicateIDs = filterDuplicateIDs;
        }

        options.saveCharsAsEntityRefs = saveCharsAsEntityRefs;

        options.indent = indent ? 2 : -1;
        options.encoding = encoding;

        // Saves the possibly rewritten working document, not necessarily the one passed in.
        SaveDocument.save(xdoc, dstFile, options);

        // The result is always null.
        return null;
    }

    /**
     * Chooses the document that will be saved. With selection on and a mark present, it builds a
     * new document whose root is a copy of the selected element, or of the parent element of a
     * selected node or range. Otherwise it returns a full copy when extraction or resources will
     * modify it, or else the original.
     */
    private Document getSavedDocument(Document xdoc)
    {
        Element rootElement = null;
        int selection1 = -1;
        int selection2 = -1;

        // With selection off, or no MarkManager, or no selected mark, rootElement stays null and
        // the whole document is used.
        if (selection) {
            MarkManager markManager = (MarkManager)
                xdoc.getProperty(com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY);

            // The MarkManager is read from an editor property, so a document without one is
            // handled as if nothing were selected.
            if (markManager != null) {
                NodeMark mark = markManager.getSelected();

                if (mark != null) {
                    Node node1 = mark.getNode();
                    Node node2 = null;

                    // A second mark makes a range. Without one, node2 equals node1 and the
                    // selection is that single node.
                    mark = markManager.getSelected2();
                    if (mark != null) {
                        node2 = mark.getNode();

                        // Walks forward through node1's following siblings. If node2 is not found
                        // there, the two ends are swapped, which puts node1 first when node2 is an
                        // earlier sibling.
                        boolean swap = true;
                        for (Node n = node1; n != null; n = n.getNextSibling()) {
                            if (n == node2) {
                                swap = false;
                                break;
                            }
                        }

                        if (swap) {
                            Node tmp = node1;
                            node1 = node2;
                            node2 = tmp;
                        }
                    } else {
                        node2 = node1;
                    }

                    // Selecting exactly one element makes that element the new root, with no child
                    // indices and no selection PI. A single text, comment or PI node instead uses
                    // its parent element, with both indices set to the node's position.
                    if (node1 == node2) {
                        if (node1 instanceof Element) {
                            rootElement = (Element) node1;
                        } else {
                            // A node with no parent element leaves rootElement null, so the whole
                            // document is used instead.
                            rootElement = node1.getParentElement();

                            // These are valid child indices of rootElement.
                            if (rootElement != null) {
                                selection1 = selection2 = 
                                    rootElement.indexOfChild(node1);
                            }
                        }
                    } else {
                        // For a range, both ends are located among the children of node1's parent
                        // element. The range is assumed to lie within that one parent.
                        rootElement = node1.getParentElement();
                        if (rootElement != null) {
                            selection1 = rootElement.indexOfChild(node1);
                            selection2 = rootElement.indexOfChild(node2);
                        }
                    }
                }
            }
        }
        
        // The new document takes the DTD, the copied root, an optional selection PI and the
        // selected properties.
        if (rootElement != null) {
            Document newDoc = new Document();

            // Copy root's DocumentTypeDeclaration if it exists.
            DocumentTypeDeclaration dtd = xdoc.getDocumentTypeDeclaration();

            // The DOCTYPE keeps the public id, system id and internal subset, but is renamed to
            // the new root element's qualified name.
            if (dtd != null) {
                newDoc.appendChild(new DocumentTypeDeclaration(
                                     rootElement.getName().format(false, xdoc),
                                     dtd.publicId,
                                     dtd.systemId,
                                     dtd.internalSubset));
            }

            // Copy the selected element.
            Element rootCopy = (Element) rootElement.copy();
            // The copy is detached from xdoc, so later edits do not reach the original tree.
            newDoc.appendChild(rootCopy);

            // Only set when a child range was chosen; a selected element alone gets no PI.
            if (selection1 >= 0) {
                ProcessingInstruction pi = 
                    new ProcessingInstruction("select-child-nodes");

                // Example: children 0 to 2 selected gives the PI text "2-4". The PI is inserted
                // before the old first child, which shifts every original child down by one.
                StringBuilder buf = new StringBuilder();
                // "+ 2" accounts for new rootElement children.
                buf.append(Integer.toString(selection1 + 2));
                buf.append('-');
                buf.append(Integer.toString(selection2 + 2));

                pi.setText(buf.toString());
                // Inserted before the current first child, so the PI becomes child 0 of the copied
                // root.
                rootCopy.insertChild(rootCopy.getFirstChild(), pi);

                // And now the new rootElement looks like:
                // <?select-child-nodes selection1-selection2?>
                // <selection/>
            }

            // Copy document properties.
            copyProperties(xdoc, newDoc);

            // If rootElement has a baseURL, make it the new document's
            // sourceURL.
            URL baseURL = rootElement.getBaseURL();
            // This overrides the SOURCE_URL just copied from xdoc. copyResources resolves relative
            // references against the source URL, so they still resolve from where the selected
            // element came from.
            if (baseURL != null) {
                newDoc.putProperty(Constants.SOURCE_URL_PROPERTY, baseURL);
            }

            xdoc = newDoc;
        } else if (extractSpecs != null || 
                   xdoc.hasProperty(Constants.DOCUMENT_RESOURCES_PROPERTY)) {
            // A full copy is needed here because extractObjects and copyResources change nodes and
            // attributes in the saved document.
            Document copy = (Document) xdoc.copy();

            // Drop all properties, then copy only the relevant ones.
            copy.removeProperties(Node.ALL_PROPERTIES, false);
            // After the wipe, only the properties chosen by copyProperties are carried over;
            // editor state such as the MarkManager is not.
            copyProperties(xdoc, copy);

            xdoc = copy;
        }

        // When neither branch applied, this is the original document, which is safe to save
        // unchanged because copyResources does nothing without the resources property.
        return xdoc;
    }

    /**
     * Copies seven document-level properties, when present, that saving, resource handling and
     * inclusion handling may read. The values are shared by reference, and absent properties are
     * left unset in the target.
     */
    private static void copyProperties(Document from, Document to)
    {
        Object property;

        property = from.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (property != null) {
            to.putProperty(Constants.SOURCE_URL_PROPERTY, property);
        }

        property = from.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (property != null) {
            to.putProperty(Constants.DOCUMENT_TYPE_PROPERTY, property);
        }

        property = from.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        if (property != null) {
            to.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, property);
        }

        property = from.getProperty(Constants.ENTITIES_PROPERTY);
        if (property != null) {
            to.putProperty(Constants.ENTITIES_PROPERTY, property);
        }

        property = from.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);
        if (property != null) {
            to.putProperty(Constants.DOCUMENT_RESOURCES_PROPERTY, property);
        }

        property = from.getProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
        if (property != null) {
            to.putProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY, property);
        }

        property = from.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
        if (property != null) {
            to.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY, property);
        }
    }

    //--------------------------------------------------------------------
    // Extraction.
    //--------------------------------------------------------------------

    public static final class ExtractSpec
    {
        /**
         * Selects the elements or attributes to extract, evaluated against the working document.
         */
        public final XPath xpath;
        public final ResourceType resourceType;
        public final String toDir;
        public final String baseName;
        public final String extension;

        /**
         * Exactly one of addedPI, addedAttribute or replacementElement decides the extraction
         * node, tested in the order attribute, then PI, then element.
         */
        public final ProcessingInstruction addedPI;
        public final Attribute addedAttribute;
        /**
         * A template copied for each extracted object; {xpath} parts in its text, PIs, comments
         * and attributes are evaluated against the extracted element.
         */
        public final Element replacementElement;

        /**
         * Holds one extraction rule. Its string fields may still contain substitution markup,
         * which is expanded on each run.
         */
        public ExtractSpec(XPath xpath, ResourceType resourceType, 
            String toDir, String baseName, String extension,
            ProcessingInstruction addedPI, Attribute addedAttribute, 
            Element replacementElement)
        {
            // An empty or missing directory means the current one, resolved later against
            // parentDir.
            if (toDir == null || toDir.length() == 0) {
                toDir = ".";
            }

            // Empty base names and extensions become null, meaning "generate one".
            if (baseName != null && baseName.length() == 0) {
                baseName = null;
            }

            if (extension != null && extension.length() == 0) {
                extension = null;
            }

            this.xpath = xpath;
            this.resourceType = resourceType;
            this.toDir = toDir;
            this.baseName = baseName;
            this.extension = extension;

            this.addedPI = addedPI;
            this.addedAttribute = addedAttribute;
            this.replacementElement = replacementElement;
        }

        /**
         * Renders the spec as an extract element for messages, escaping the XPath, directory, base
         * name and extension as XML text.
         */
        public String toString(NamespaceToPrefixes nsPrefixes)
        {
            StringBuilder buf = new StringBuilder();

            buf.append("<extract xpath='");
            XMLText.escapeXML(xpath.toString(nsPrefixes), buf);
            buf.append("' toDir='");
            XMLText.escapeXML(toDir, buf);
            buf.append('\'');

            // UNSPECIFIED is left out. Other types use their schema spelling, such as anyURI or
            // base64Binary.
            if (resourceType != ResourceType.UNSPECIFIED) {
                buf.append(" resourceType='");

                switch(resourceType) {
                case ANY_URI:
                    buf.append("anyURI");
                    break;
                case HEX_BINARY:
                    buf.append("hexBinary");
                    break;
                case BASE64_BINARY:
                    buf.append("base64Binary");
                    break;
                case XML:
                    buf.append("XML");
                    break;
                }

                buf.append('\'');
            }

            if (baseName != null) {
                buf.append(" baseName='");
                XMLText.escapeXML(baseName, buf);
                buf.append('\'');
            }

            if (extension != null) {
                buf.append(" extension='");
                XMLText.escapeXML(extension, buf);
                buf.append('\'');
            }

            buf.append("/>");
            return buf.toString();
        }
    }

    /**
     * One object to extract, resolved to a concrete element, an optional attribute and an output
     * file.
     */
    private static final class ExtractAction
    {
        public final Element element;
        /**
         * Null when the element itself is the object; otherwise it names the attribute holding it.
         */
        public final Name attributeName;
        public final ResourceType resourceType;
        /**
         * A one-element array, so ExtractObject.extractObject can hand back a changed path. Later
         * messages and the extraction node read outFileName[0] after the call.
         */
        public final String[] outFileName;
        
        public final ProcessingInstruction addedPI;
        public final Attribute addedAttribute;
        public final Element replacementElement;

        public ExtractAction(Element element, Name attributeName, 
            ResourceType resourceType, File outFile, 
            ProcessingInstruction addedPI, Attribute addedAttribute, 
            Element replacementElement) 
        {
            this.element = element;
            this.attributeName = attributeName;
            this.resourceType = resourceType;
            // Starts as the planned path, which may still end in the "%X" extension placeholder.
            this.outFileName = new String[1];
            this.outFileName[0] = outFile.getPath();

            this.addedPI = addedPI;
            this.addedAttribute = addedAttribute;
            this.replacementElement = replacementElement;
        }
    }

    /**
     * Runs in three steps: it builds actions from every spec match, keeps one action per element
     * while dropping those under elements that will be replaced, then extracts each object and
     * changes the tree. Failed extractions leave their element unchanged and are only reported.
     */
    private void extractObjects(Document xdoc, File parentDir, 
        String[] args, String allArgs, String[] vars,
        Console console)
        throws Exception
    {
        ArrayList/*<ExtractAction>*/ actions = new ArrayList/*<ExtractAction>*/();

        // Step 1: create a list of unique ExtractActions.

        for (int i = 0; i < extractSpecs.length; ++i) {
            ExtractSpec extractSpec = extractSpecs[i];

            // The target directory is substituted and resolved once per spec, not per match.
            File toDirFile = resolve(substitute(extractSpec.toDir, 
                        args, allArgs, vars), parentDir);

            String baseName = null;
            // The extension of the substituted base name is removed with FileUtil.setExtension; if
            // nothing remains, a generated base name is used instead.
            if (extractSpec.baseName != null) {
                baseName = substitute(extractSpec.baseName, 
                    args, allArgs, vars);
                baseName = FileUtil.setExtension(baseName, null);
                if (baseName.length() == 0) {
                    baseName = null;
                }
            }

            String extension = null;
            if (extractSpec.extension != null) {
                extension = substitute(extractSpec.extension, 
                    args, allArgs, vars);
                if (extension.length() == 0) {
                    extension = null;
                }
            }

            // Nodes that are neither Element nor Attribute are skipped, because element stays
            // null.
            XNode[] elementsOrAttributes = extractSpec.xpath.select(xdoc);
            for (int j = 0; j < elementsOrAttributes.length; ++j) {
                XNode xnode = elementsOrAttributes[j];

                Element element = null;
                Name attributeName = null;

                // For an attribute, the object lives in that attribute of its owner element.
                if (xnode instanceof Attribute) {
                    Attribute attribute = (Attribute) xnode;

                    element = attribute.element;
                    attributeName = attribute.name;
                } else if (xnode instanceof Element) {
                    element = (Element) xnode;
                }

                if (element != null) {
                    // Checks whether the object can be extracted with the requested type.
                    // UNSPECIFIED means it cannot; the spec is then reported as unusable for this
                    // element and skipped.
                    ResourceType resourceType = 
                        ExtractObject.canExtractObject(element, attributeName,
                            extractSpec.resourceType);

                    if (resourceType == ResourceType.UNSPECIFIED) {
                        console.showMessage(
                            Msg.msg("unusableExtractSpec", 
                                extractSpec.toString(element), element),
                            Console.MessageType.WARNING);
                    } else {
                        // Without a configured base name, ExtractObject.tempFileBaseName derives
                        // one from the element.
                        String outBaseName = baseName;
                        if (outBaseName == null) {
                            outBaseName = ExtractObject.tempFileBaseName(element);
                        }

                        // Without a configured extension, "%X" is used as a placeholder.
                        String outExtension = extension;
                        if (outExtension == null) {
                            // Let extractObject() choose the most
                            // appropriate extension.
                            outExtension = "%X";
                        }

                        // Example: base name "img" with three actions already planned gives
                        // "img_3.%X". The counter counts every planned action, including ones
                        // dropped later as duplicates, so numbers can have gaps but never repeat.
                        StringBuilder buf = new StringBuilder();
                        buf.append(outBaseName);
                        buf.append('_');
                        buf.append(Integer.toString(actions.size()));
                        buf.append('.');
                        buf.append(outExtension);

                        File outFile = new File(toDirFile, buf.toString());

                        // Every action of the same spec shares its PI, attribute and replacement
                        // templates; createExtractionXNode copies them before filling them in.
                        actions.add(new ExtractAction(element, attributeName,
                                resourceType, outFile, extractSpec.addedPI, 
                                extractSpec.addedAttribute, 
                                extractSpec.replacementElement));
                    }
                }
            }
        }

        // With no usable match there is nothing to extract and the document stays unchanged.
        int nActions = actions.size();
        if (nActions == 0) {
            return;
        }

        // Remove from the list of actions the ones which correspond to
        // the same objects (elements), then remove the ones which
        // correspond to descendants of ancestors which will be replaced
        // by extraction nodes.

        // Step 2: remove duplicates.

        IdentityHashMap map = new IdentityHashMap();

        // The key is the element's identity, so the first action planned for an element wins. A
        // second spec or attribute on the same element is dropped.
        for (int i = 0; i < nActions; ++i) {
            ExtractAction action = (ExtractAction) actions.get(i);

            if (!map.containsKey(action.element)) {
                map.put(action.element, action);
            }
        }

        // IdentityHashMap gives no guaranteed iteration order, so extraction order need not follow
        // spec order.
        ExtractAction [] uniqueActions = new ExtractAction[map.size()];
        map.values().toArray(uniqueActions);

        // Remove the ancestors' descendants.

        boolean[] accepted = new boolean[uniqueActions.length];

        // n counts the accepted actions so the array is rebuilt only when some were rejected.
        int n = 0;
        for (int i = 0; i < uniqueActions.length; ++i) {
            ExtractAction action = uniqueActions[i];

            Element parent = action.element.getParentElement();

            // An element with no parent element is kept only if it is not to be replaced. Every
            // other element is kept unless an ancestor will be replaced, since replacing that
            // ancestor would discard it.
            if (parent != null || action.replacementElement == null) {
                if (!hasReplacedAncestor(parent, uniqueActions)) {
                    accepted[i] = true;
                    ++n;
                }
            }
        }

        // Compacts the accepted actions, keeping their relative order.
        if (n != uniqueActions.length) {
            ExtractAction [] tmp = new ExtractAction[n];

            n = 0;
            for (int i = 0; i < uniqueActions.length; ++i) {
                if (accepted[i]) {
                    tmp[n++] = uniqueActions[i];
                }
            }

            uniqueActions = tmp;
        }
        
        // Step 3: extract objects.

        for (int i = 0; i < uniqueActions.length; ++i) {
            ExtractAction action = uniqueActions[i];

            // The label names the element and, for attribute objects, the attribute as "/@name",
            // and is used in every message below.
            String label = action.element.getLabel();
            if (action.attributeName != null) {
                label += "/@" + action.attributeName.format(true, action.element);
            }

            console.showMessage(
                Msg.msg("extractingObject", action.outFileName[0], label),
                Console.MessageType.INFO);

            // A non-null result is an error text. outFileName[0] may have been updated by the
            // call.
            String error = 
                ExtractObject.extractObject(action.element, action.attributeName, 
                    action.resourceType, action.outFileName);

            if (error != null) {
                // Keep document as is, display an error.
                console.showMessage(
                    Msg.msg("cannotExtractObject", action.outFileName[0],
                        label, error),
                    Console.MessageType.ERROR);
            } else {
                console.showMessage(
                    Msg.msg("extractedObject", action.outFileName[0], label),
                    Console.MessageType.INFO);

                XNode xeNode = 
                    createExtractionXNode(action, new File(action.outFileName[0]),
                        console);

                // The extraction node kind follows the same order as createExtractionXNode, so
                // each cast below matches the type it returned.
                if (action.addedAttribute != null) {
                    // Add an extraction attribute and remove the
                    // element.

                    Attribute attribute = (Attribute) xeNode;

                    // The object element is removed and the attribute is set on its parent,
                    // replacing any attribute of that name. The parent is marked so that
                    // copyResources skips it. Without a parent element, nothing changes.
                    Element parent = action.element.getParentElement();
                    if (parent != null) {
                        parent.removeChild(action.element);
                        parent.putAttribute(attribute.name, attribute.value);
                        parent.putProperty(EXTRACTION_NODE_PROPERTY, 
                            Boolean.TRUE);
                    }
                } else if (action.addedPI != null) {
                    // Add an extraction PI.
                    ProcessingInstruction pi = (ProcessingInstruction) xeNode;
                    // The PI goes in as the element's first child and the element itself stays. No
                    // extraction mark is set in this case.
                    action.element.insertChild(action.element.getFirstChild(), pi);
                } else {
                    // Replace the element by an extraction element.
                    Element newElement = (Element) xeNode;
                    // Marked before insertion so that copyResources skips it and its content.
                    newElement.putProperty(EXTRACTION_NODE_PROPERTY, Boolean.TRUE);

                    // getParent may return the document itself, so a root element can be replaced
                    // too.
                    Tree parent = action.element.getParent();
                    parent.replaceChild(action.element, newElement);
                }
            }
        }
    }

    /**
     * True when the given parent lies under the element of an action that has a replacement
     * element. A null parent is never under one.
     */
    private static boolean hasReplacedAncestor(Element parent,
        ExtractAction[] actions)
    {
        for (int i = 0; i < actions.length; ++i) {
            ExtractAction action = actions[i];

            // All unique actions are checked, including ones that are themselves rejected.
            if (parent != null && parent.isDescendantOf(action.element) &&
                action.replacementElement != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the node that stands in for an extracted object from a copy of the spec's template,
     * expanding each {xpath} against the source element. The variables describing the output file
     * come from createExprContext.
     */
    private static XNode createExtractionXNode(ExtractAction action,
        File outFile, Console console)
    {
        final Element sourceElement = action.element;
        // One context is shared by every substitution for this object, so all of them see the same
        // output file.
        final ExprContext exprContext = createExprContext(outFile);

        XNode xeNode;

        // The template is copied first, because the same template serves every action from its
        // spec.
        if (action.addedAttribute != null) {
            Attribute attribute = action.addedAttribute.copy();

            String text = attribute.value;
            if (needSubstitution(text)) {
                attribute.value = substitute(text, sourceElement, exprContext, 
                    console);
            }

            xeNode = attribute;
        } else if (action.addedPI != null) {
            ProcessingInstruction pi = (ProcessingInstruction) 
                action.addedPI.copy();

            String text = pi.getText();
            if (needSubstitution(text)) {
                pi.setText(substitute(text, sourceElement, exprContext, 
                        console));
            }                 

            xeNode = pi;
        } else {
            Element element = (Element) action.replacementElement.copy();

            // Walks the copied replacement element, expanding text, PI and comment content and
            // each attribute value of every element in it.
            Traversal.traverse(element, new Traversal.HandlerBase() {
                    public Object processText(Text text) {
                        return processTextNode(text);
                    }

                    public Object processPI(ProcessingInstruction pi) {
                        return processTextNode(pi);
                    }

                    public Object processComment(Comment comment) {
                        return processTextNode(comment);
                    }

                    public Object processTextNode(TextNode textNode) {
                        String text = textNode.getText();
                        if (needSubstitution(text)) {
                            textNode.setText(substitute(text, sourceElement, 
                                    exprContext, console));
                        }

                        return null;
                    }

                    // Attributes are rewritten with putAttribute under their own names while
                    // looping over the array taken from getAllAttributes.
                    public Object enterElement(Element element) {
                        Attribute [] attributes = element.getAllAttributes();

                        for (int att = 0; att < attributes.length; ++att) {
                            Attribute attribute = attributes[att];

                            if (needSubstitution(attribute.value)) {
                                element.putAttribute(
                                    attribute.name,
                                    substitute(attribute.value, sourceElement, 
                                        exprContext, console)
                                );
                            }
                        }

                        return null;
                    }
                });

            xeNode = element;
        }

        return xeNode;
    }

    /**
     * Exposes the output file to {xpath} expressions as global variables: "url", "url.parent",
     * "url.name", "url.rootName" and "url.extension" from its file URL, plus "file.path",
     * "file.parent", "file.name", "file.rootName", "file.extension" and "file.separator". Example:
     * for out/img_0.png, file.name is "img_0.png" and file.rootName is "img_0".
     */
    private final static ExprContext createExprContext(final File outFile)
    {
        return 
            new ExprContextImpl() {                    
                public Variant getGlobalVariable(Name variableName, 
                    XNode context) throws EvalException
                {
                    String name = variableName.localPart;
                    String value = null;

                    // Only the local part of the name is compared, so any namespace on the
                    // variable is ignored.
                    if ("url".equals(name)) {
                        value = FileUtil.fileToURL(outFile).toExternalForm();
                    } else if ("url.parent".equals(name)) {
                        URL u = URLUtil.getParent(FileUtil.fileToURL(outFile));
                        if (u != null) {
                            value = MacroCommandUtil.dirToExternalForm(u);
                        }
                    } else if ("url.name".equals(name)) {
                        value = URLUtil.getRawBaseName(
                            FileUtil.fileToURL(outFile));
                    } else if ("url.rootName".equals(name)) {
                        String n = URLUtil.getRawBaseName(
                            FileUtil.fileToURL(outFile));
                        if (n != null) { 
                            value = URIComponent.setRawExtension(n, null);
                        }
                    } else if ("url.extension".equals(name)) {
                        value = URLUtil.getRawExtension(
                            FileUtil.fileToURL(outFile));
                    } else if ("file.path".equals(name)) {
                        value = outFile.getPath();
                    } else if ("file.parent".equals(name)) {
                        value = outFile.getParent();
                    } else if ("file.name".equals(name)) {
                        value = outFile.getName();
                    } else if ("file.rootName".equals(name)) {
                        value = FileUtil.setExtension(outFile.getName(), null);
                    } else if ("file.extension".equals(name)) {
                        value = FileUtil.getExtension(outFile.getName());
                    } else if ("file.separator".equals(name)) {
                        value = File.separator;
                    }

                    // An unknown name, or a part that could not be computed such as a missing
                    // parent, yields null.
                    return (value == null) ? null: new StringVariant(value);
                }
            };
    }

    /**
     * A cheap pre-check so text without a {...} pair is never run through the tokenizer.
     */
    private final static boolean needSubstitution(String text)
    {
        int startIndex = text.indexOf("{");
        if (startIndex < 0) {
            return false;
        }

        // True only if a '}' follows the first '{'. Example: "a}{b" gives false, because the last
        // '}' is at index 1 and the first '{' is at index 2.
        return (text.lastIndexOf('}') > startIndex);
    }

    /**
     * Replaces each {xpath} with its string value evaluated against sourceElement; everything else
     * is copied as is. Example: "x{{y}" stays "x{{y}", unclosed "{a" stays "{a", and "{a{b}" stays
     * "{a{b}". An expression that fails to parse or evaluate is dropped from the output.
     */
    private final static String substitute(String text, 
        Element sourceElement, ExprContext exprContext, Console console)
    {
        StringBuilder buf = new StringBuilder();

        String token;
        int state = 0;

        // State 0: initial state.
        // State 1: just after '{'.
        // State 2: inside {xpath}.
        String xpath = null;

        // With returnDelims true, '{' and '}' come back as their own tokens, so the states see
        // every brace.
        for (StringTokenizer st = new StringTokenizer(text, "{}", true); 
             st.hasMoreTokens();) {
            token = st.nextToken();

            if ("{".equals(token)) {
                switch(state) {
                case 0:
                    state = 1;
                    break;
                // "{{" is kept as two literal braces, and the text after it is not treated as an
                // expression.
                case 1:
                    buf.append('{');
                    buf.append('{');
                    state = 0;
                    break;
                // A '{' inside an expression abandons it: the text seen so far is written back
                // literally.
                case 2:
                    buf.append('{');
                    buf.append(xpath);
                    buf.append('{');
                    state = 0;
                    xpath = null;
                    break;
                default:
                    throw new RuntimeException("internal error");
                }
            } else if ("}".equals(token)) {
                switch(state) {
                case 0:
                    buf.append('}');
                    break;
                // "{}" is written back as is, since there is no expression to evaluate.
                case 1:
                    buf.append('{');
                    buf.append('}');
                    state = 0;
                    break;
                // A complete {xpath}: the text between the braces is evaluated and its value
                // appended.
                case 2:
                    appendVal(xpath, sourceElement, exprContext, console, buf);
                    state = 0;
                    xpath = null;
                    break;
                default:
                    throw new RuntimeException("internal error");
                }
            } else {
                switch(state) {
                case 0:
                    buf.append(token);
                    break;
                case 1:
                    state = 2;
                    xpath = token;
                    break;
                default:
                    throw new RuntimeException("internal error");
                }
            }
        }

        // Text that ends inside an unclosed brace is written back literally.
        switch(state) {
        case 0:
            break;
        case 1:
            buf.append('{');
            break;
        case 2:
            buf.append('{');
            buf.append(xpath);
            break;
        default:
            throw new RuntimeException("internal error");
        }

        return buf.toString();
    }

    /**
     * Parses and evaluates one expression with element as the context node, and appends its string
     * value to tgt. Parse and evaluation errors are reported as console errors and nothing is
     * appended, so substitution continues.
     */
    private final static void appendVal(String xpath, Element element, 
        ExprContext exprContext, Console console, StringBuilder tgt)
    {
        String value = null;

        StringExpr expr = null;
        try {
            // The element is also passed to the parser, which may use it while parsing, for
            // example for namespace prefixes.
            expr = ExprParser.parseStringExpr(xpath, element);
        } catch (ParseException ex) {
            console.showMessage(
                Msg.msg("cannotParseXPath", xpath, 
                    ThrowableUtil.reason(ex)),
                Console.MessageType.ERROR);
        }

        if (expr != null) {
            try {
                // exprContext supplies the output file variables.
                value = expr.eval(element, exprContext);
            } catch (EvalException ex) {
                console.showMessage(
                    Msg.msg("cannotEvalXPath", xpath, 
                        ThrowableUtil.reason(ex)),
                    Console.MessageType.ERROR);
            }
        }

        // A null value, from a failure or an empty result, appends nothing.
        if (value != null) {
            tgt.append(value);
        }
    }

    //--------------------------------------------------------------------
    // Copying resources.
    //--------------------------------------------------------------------

    private static final Name EXTRACTION_NODE_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "extractionNode");

    /**
     * One rule of copyResources: which resource kinds and reference texts it covers, and whether
     * to resolve, copy or rename each match. The first rule that applies and matches decides, and
     * later rules are not tried.
     */
    public static final class ResourcesAction
    {
        public final String[] includedKinds;
        public final String[] excludedKinds;
        public final String pattern;
        public final boolean resolve;
        public final String copyTo;
        public final String referenceAs;

        /**
         * Set only during copyResources and cleared when it finishes; matches returns false while
         * it is null.
         */
        Matcher matcher;

        public ResourcesAction(String[] includedKinds, String[] excludedKinds, 
            String pattern, boolean resolve, String copyTo, String referenceAs)
        {
            // Empty kind lists become null, meaning no restriction.
            if (includedKinds != null && includedKinds.length == 0) {
                includedKinds = null;
            }
            this.includedKinds = includedKinds;

            if (excludedKinds != null && excludedKinds.length == 0) {
                excludedKinds = null;
            }
            this.excludedKinds = excludedKinds;

            this.pattern = pattern;
            this.resolve = resolve;
            this.copyTo = copyTo;
            this.referenceAs = referenceAs;
        }

        /**
         * Excluded kinds win over included ones. A null kind is rejected only when included kinds
         * are listed. Example: include "image", exclude null lets "image" pass and rejects "css"
         * and a null kind.
         */
        public boolean appliesTo(String resourceKind)
        {
            if (excludedKinds != null && resourceKind != null &&
                StringList.contains(excludedKinds, resourceKind)) {
                return false;
            }

            if (includedKinds != null &&
                (resourceKind == null || 
                 !StringList.contains(includedKinds, resourceKind))) {
                return false;
            }

            return true;
        }

        /**
         * Requires the whole text to match, case-insensitively as compiled in copyResources. The
         * matcher keeps the last match so the groups can be read afterwards.
         */
        public boolean matches(String s)
        {
            boolean b = false;
            if (matcher != null) {
                matcher.reset(s);
                b = matcher.matches();
            }
            return b;
        }

        /**
         * Renders the rule as a resources element for messages, writing only the options that are
         * set.
         */
        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            buf.append("<resources");

            if (includedKinds != null) {
                buf.append(" include=\"");
                buf.append(StringUtil.join(' ', includedKinds));
                buf.append('"');
            }

            if (excludedKinds != null) {
                buf.append(" exclude=\"");
                buf.append(StringUtil.join(' ', excludedKinds));
                buf.append('"');
            }

            buf.append(" match=\"");
            buf.append(pattern);
            buf.append('"');

            if (resolve) {
                buf.append(" resolve=\"true\"");
            }

            if (copyTo != null) {
                buf.append(" copyTo=\"");
                buf.append(copyTo);
                buf.append('"');
            }

            if (referenceAs != null) {
                buf.append(" referenceAs=\"");
                buf.append(referenceAs);
                buf.append('"');
            }

            buf.append(" />");

            return buf.toString();
        }
    }

    /**
     * A value key for one copy of a source URL to a target file, so the same pair is copied only
     * once per run.
     */
    private static final class CopiedResource
    {
        public final URL from;
        public final File to;

        public CopiedResource(URL from, File to)
        {
            this.from = from;
            this.to = to;
        }

        /**
         * Consistent with equals, which compares both URL and file.
         */
        public int hashCode()
        {
            return from.hashCode() ^ to.hashCode();
        }

        public boolean equals(Object object)
        {
            if (object == null || !(object instanceof CopiedResource)) {
                return false;
            }

            CopiedResource tmp = (CopiedResource) object;
            return from.equals(tmp.from) && to.equals(tmp.to);
        }
    }

    /**
     * For each resource reference picked out by the document's ResourceSelectors, resolves it to a
     * URL, finds the first matching ResourcesAction, and then either writes back the absolute URL
     * or copies the file and rewrites the reference. References inside extraction nodes, empty
     * ones, "???" and ones pointing into the same document are skipped.
     */
    private void copyResources(Document xdoc, 
        File parentDir, String[] args, String allArgs, String[] vars,
        Console console)
        throws Exception
    {
        // Without resource selectors there is nothing to find, and the document is not touched.
        ResourceSelector[] selectors = (ResourceSelector[])
            xdoc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);
        if (selectors == null) {
            return;
        }

        // Falls back to defaults only when resActions is null.
        ResourcesAction[] actions = resActions;
        if (actions == null) {
            actions = new ResourcesAction[] {
                new ResourcesAction(
                    null, null, "^[a-zA-Z][a-zA-Z0-9.+-]*:/.+", false, null, null),
                    // copyTo="."
                new ResourcesAction(null, null, ".+", false, ".", null)
            };
        }

        // Set matcher.

        for (int i = 0, n = actions.length; i < n; ++i) {
            ResourcesAction act = actions[i];

            String pattern = 
                substitute(act.pattern, args, allArgs, vars);

            // Patterns are substituted and compiled on each run. The dummy input only lets the
            // matcher be reset for each reference in matches.
            try {
                act.matcher = 
                    Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | 
                        Pattern.UNICODE_CASE).matcher("dummy");

            } catch (PatternSyntaxException ex) {
                throw new ProcessCommandItemException(
                    Msg.msg("invalidREPattern", pattern));
            }
        }

        // Used as the base URL when a node has none of its own.
        URL outerURL = xdoc.getSourceURL();

        // Holds CopiedResource pairs already copied in this run.
        HashSet copiedResources = new HashSet();

        for (int r = 0; r < selectors.length; ++r) {
            ResourceSelector selector = selectors[r];
            String resourceKind = selector.getResourceKind();

            // Each selector supplies its resource kind and the nodes holding references of that
            // kind.
            XNode[] elementsOrAttributes = selector.selectResource(xdoc);

            for (int e = 0; e < elementsOrAttributes.length; ++e) {
                XNode xnode = elementsOrAttributes[e];

                Attribute attribute = null;
                Element element = null;

                URL baseURL = null;
                String text = null;

                if (xnode instanceof Attribute) {
                    attribute = (Attribute) xnode;
                    // Nodes marked by extractObjects already point at extracted files and are left
                    // unchanged.
                    if (isExtractionNode(attribute.element)) {
                        continue;
                    }

                    // Attribute has no baseURL ==> use element's baseURL.
                    
                    text = attribute.value;
                    baseURL = attribute.element.getBaseURL();
                    if (baseURL == null) {
                        baseURL = outerURL;
                    }
                } else if (xnode instanceof Element) {
                    element = (Element) xnode;
                    if (isExtractionNode(element)) {
                        continue;
                    }

                    text = element.getText();
                    baseURL = element.getBaseURL();
                    if (baseURL == null) {
                        baseURL = outerURL;
                    }
                }

                // Whitespace is trimmed. "???" is treated like an empty reference and reported as
                // missing.
                if (text != null) {
                    text = text.trim();
                    if (text.length() == 0 || "???".equals(text)) {
                        text = null;
                    }
                }

                if (text == null) {
                    console.showMessage(
                        Msg.msg("missingResourceURL", xnode), 
                        Console.MessageType.WARNING);
                    continue;
                }

                // Resolution goes through XMLCatalogs against the base URL. A malformed URL is
                // treated like an unresolved one and reported below.
                URL url = null;
                try {
                    url = XMLCatalogs.resolveURI(text, baseURL);
                } catch(MalformedURLException ex) {
                }

                if (url == null) {
                    console.showMessage(
                        Msg.msg("invalidResourceURL", text, xnode),
                        Console.MessageType.WARNING);
                    continue;
                }

                // Resource is:
                // - kind resourceKind,
                // - points to url.
                
                URL fragmentlessURL = url;
                // Example: for "img/a.svg#icon" the fragment is "icon" and len = 14 - 4 - 1 = 9,
                // so matching and copying use "img/a.svg". A bare "#icon" gives len 0 and is
                // skipped.
                String fragment = url.getRef();
                if (fragment != null) {
                    int len = text.length() - fragment.length() - 1;
                    if (len == 0) {
                        // Pointing to current document.
                        continue;
                    }

                    // Links from copyTo'ed files to elements in the
                    // current file should work.

                    text = text.substring(0, len);
                    fragmentlessURL = 
                        URLUtil.setFragment(fragmentlessURL, null);
                }

                // Check whether this resourceKind and URL matches one of
                // the <resources> elements defined in the current cmd.

                ResourcesAction act = null;
                RegexMatch[] matches = null;

                // Actions are tried in order against the fragmentless text; the first one that
                // applies to this kind and fully matches wins.
                for (int i = 0; i < actions.length; ++i) {
                    ResourcesAction tmp = actions[i];

                    if (tmp.appliesTo(resourceKind) && tmp.matches(text)) {
                        act = tmp;
                        matches = RegexMatch.getAll(tmp.matcher);
                        break;
                    }
                }
                
                // Unmatched references are left as they are.
                if (act == null) {
                    continue;
                }

                // resolve takes precedence over copyTo and referenceAs: the reference becomes the
                // absolute URL, fragment included, and nothing is copied.
                if (act.resolve) {
                    String rurl = url.toExternalForm();
                    if (attribute != null) {
                        attribute.element.putAttribute(attribute.name, rurl);
                    } else {
                        element.setText(rurl);
                    }
                } else if (act.copyTo != null || act.referenceAs != null) {
                    String rtext = null;

                    // The copyTo template can use $n groups from the reference match, which the
                    // five-argument substitute fills in.
                    if (act.copyTo != null) {                        
                        rtext = substitute(act.copyTo, args, allArgs, 
                            vars, matches);

                        File toFile = resolve(rtext, parentDir);

                        // For a directory target, the file keeps the URL's base name. The
                        // reference text gets the raw, still-encoded name, while the file uses the
                        // decoded one. Example: ".../a%20b.png" copied to "res" gives reference
                        // "res/a%20b.png" and file "res/a b.png".
                        if (toFile.isDirectory()) {
                            // As usual, leave rtext as is
                            // (potentially with spaces and other
                            // special characters).
                            
                            String rawBaseName = URLUtil.getRawBaseName(fragmentlessURL);
                            if (rawBaseName == null) {
                                rawBaseName = "";
                            }                            

                            // Decoded names containing a path separator, or equal to "..", are
                            // rejected so the file cannot land outside the target directory. The
                            // reference is then left unchanged.
                            String decodedBaseName = URIComponent.decode(rawBaseName);
                            if (decodedBaseName.indexOf('/') >= 0 ||
                                decodedBaseName.indexOf(File.separatorChar) >= 0 ||
                                "..".equals(decodedBaseName)) {
                                console.showMessage(
                                    Msg.msg("invalidResourceURL", text, xnode),
                                    Console.MessageType.WARNING);
                                continue;
                            }
                            rtext += '/' + rawBaseName;
                            toFile = new File(toFile, decodedBaseName);
                        }   

                        CopiedResource copiedResource =
                            new CopiedResource(fragmentlessURL, toFile);

                        // HashSet.add returns false when this URL was already copied to the same
                        // file in this run.
                        if (copiedResources.add(copiedResource)) {
                            // URL was not already copied.
                            copyFile(fragmentlessURL, toFile, console);
                        }
                    }

                    // referenceAs replaces the copyTo text as the new reference. When only
                    // referenceAs is set, nothing is copied and the reference is just renamed.
                    if (act.referenceAs != null) {
                        rtext = substitute(act.referenceAs, args, allArgs, 
                            vars, matches);
                    }

                    // The fragment removed for matching is put back on both the new and the old
                    // text, so the comparison below sees whole references.
                    if (fragment != null) {
                        rtext += '#' + fragment;
                        text += '#' + fragment;
                    }

                    // The node is written only when the reference actually changes.
                    if (!rtext.equals(text)) {
                        if (attribute != null) {
                            attribute.element.putAttribute(attribute.name, rtext);
                        } else {
                            element.setText(rtext);
                        }
                    }
                }
            }
        }

        // Reset matcher.
        for (int i = 0, n = actions.length; i < n; ++i) {
            // Clears the matchers so matches returns false outside this method.
            actions[i].matcher = null;
        }
    }

    /**
     * True when lookupProperty finds the marker that extractObjects sets on replaced elements and
     * on parents that received an extraction attribute.
     */
    private static boolean isExtractionNode(Element element)
    {
        return (element.lookupProperty(EXTRACTION_NODE_PROPERTY) != null);
    }

    /**
     * Runs text through the inherited four-argument substitute, then replaces "$i" with
     * matches[i].text. "$$" stands for a literal '$'.
     */
    private static String substitute(String text, String[] args, 
        String allArgs, String[] vars, RegexMatch[] matches)
    {
        String value = substitute(text, args, allArgs, vars);
        // Without a '$' there is nothing more to replace, so matches is not read.
        if (value.indexOf('$') < 0) {
            return value;
        }

        // "$$" is parked as a NUL character so its '$' is not taken as a group reference, and it
        // is turned back into '$' at the end.
        value = StringUtil.replaceAll(value, "$$", "\0");

        // Higher indices go first, so "$12" is replaced before "$1" could consume its first digit.
        // Example: with groups 0 to 12, "$12" becomes group 12's text, not group 1's text followed
        // by "2".
        for (int i = matches.length - 1; i >= 0; --i) {
            value = StringUtil.replaceAll(value, "$" + i, matches[i].text);
        }

        return value.replace('\0', '$');
    }
}
