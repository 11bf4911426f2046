/*
 * Copies a document to a destination path: execute first calls DocumentUtil.commitChanges, then
 * takes either the whole document or a new document wrapping the current selection, optionally
 * extracts objects matched by ExtractSpec XPaths into files, copies or re-references the resources
 * listed in the DOCUMENT_RESOURCES property according to ResourcesAction patterns, and finally
 * saves with the configured SaveOptions. Extraction and resource handling both modify the document
 * they receive, so getSavedDocument returns a copy whenever either step can run. Extraction tags
 * each replacement element with a private property, and copyResources skips any reference at or
 * under such an element. A ResourcesAction's matcher is only set for the duration of one
 * copyResources call.
 */
package com.obdelio.xmleditapp.command;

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
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.edit.DocumentResource;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SaveOptions;
import com.obdelio.xmledit.edit.SearchReplaceText;
import com.obdelio.xmledit.edit.SimpleDocumentCache;
import com.obdelio.xmledit.form.ImageDataTypes;
import com.obdelio.xmledit.imagetoolkit.XMLImageUtil;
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
import com.obdelio.xmledit.xpath.SimpleExprContext;
import com.obdelio.xmledit.xpath.StringExpr;
import com.obdelio.xmledit.xpath.StringVariant;
import com.obdelio.xmledit.xpath.Variant;
import com.obdelio.xmleditapp.spreadsheet.SpreadsheetHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The &lt;copyDocument> item.
 */
public final class CopyDocumentItem extends ProcessCommandItem
     implements ImageDataTypes
{
    private boolean selection;
    private boolean preserveEntityRefs;
    private boolean preserveXIncludes;
    private boolean saveCharsAsEntityRefs;
    private boolean indent;
    private String encoding;
    private String dstPath;
    private ExtractSpec[] extractSpecs;
    private ResourcesAction[] resActions;

    public CopyDocumentItem(boolean selection,
			    boolean preserveEntityRefs,
			    boolean preserveXIncludes,
			    boolean saveCharsAsEntityRefs,
			    boolean indent,
			    String encoding,
			    String dstPath,
			    ExtractSpec[] extractSpecs,
			    ResourcesAction[] resActions)
    {
	// An empty array is turned into null so that the later null checks treat "no specs" and "empty
	// specs" alike; for resActions this means an empty array also selects the default actions in
	// copyResources.
	if (extractSpecs != null &&
	    extractSpecs.length == 0) {
	    extractSpecs = null;
	}

	if (resActions != null &&
	    resActions.length == 0) {
	    resActions = null;
	}

	this.selection = selection;	
	this.preserveEntityRefs = preserveEntityRefs;
	this.preserveXIncludes = preserveXIncludes;
	this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
	this.indent = indent;
	this.encoding = encoding;
	this.dstPath = dstPath;
	this.extractSpecs = extractSpecs;
	this.resActions = resActions;
    }

    // ---

    public boolean isSelection()
    {
	return selection;
    }

    public boolean getPreserveEntityRefs()
    {
	return preserveEntityRefs;
    }

    public boolean getPreserveXIncludes()
    {
	return preserveXIncludes;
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
	return extractSpecs;
    }

    public ResourcesAction[] getResourceActions()
    {
	return resActions;
    }

    // ---

    public String execute(Document document, File configDir,
			  String[] names, String[] values,
			  Console console)
	throws Exception
    {
	// The destination path is expanded with the inherited name/value substitution before it is
	// shown and resolved against configDir.
	String str = substitute(dstPath, names, values);
	console.showMessage(Msg.msg("copyingDocumentTo", str), 
		0);

	/*
	  Get the document to be saved (possibly a copy of "document"),
	  possibly extract objects out of it according to extractSpecs,
	  then copy the resources it references according to resActions.
	  Finally save it to the destination path.
	*/

	DocumentUtil.commitChanges(document);
	// Must run before extraction and resource copying, because those steps edit whatever document
	// this returns.
	Document doc = getSavedDocument(document);

	if (this.extractSpecs != null) {
	    // Extraction runs before copyResources so that references inside inserted replacement
	    // elements are already tagged and skipped.
	    extractObjects(doc, configDir, names, values, console);
	}

	copyResources(doc, configDir, names, values, console);

	// Target of <copyDocument>.
	File file = resolve(str, configDir);
	// A destination that is an existing directory gets the document's own file name appended,
	// decoded from the raw base name of its location URL.
	if (file.isDirectory()) {
	    URL url = doc.getLocation();

	    // This will fail with documents without location. Not much can
	    // be done against this.
	    if (url != null) {
		file = new File(file, URIComponent.decode(URLUtil.getRawBaseName(url)));
	    }
	}

	SaveOptions opts = new SaveOptions();

	opts.preserveEntityRefs = this.preserveEntityRefs;
	opts.preserveXIncludes = this.preserveXIncludes;
	opts.saveCharsAsEntityRefs = this.saveCharsAsEntityRefs;
	// The boolean indent flag maps to 2 when set and to -1 otherwise.
	opts.indent = (this.indent ? 2 : -1); 

	opts.xmlEncoding = this.encoding;

	// Lets the spreadsheet helper adjust the options for this document after the item's own
	// settings are applied, so it can override them.
	SpreadsheetHelper.configureSaveOptions(opts, doc);

	DocumentUtil.saveDocument(doc, file, opts);
	return null;
    }

    /**
     * Builds the document to save: the item's document itself, a copy of it, or, when selection is
     * on and a mark is selected, a new document whose root is a copy of the selected element or of
     * the parent of the selected nodes. In the parent case the copy carries a select-child-nodes
     * processing instruction giving the selected range.
     */
    private Document getSavedDocument(Document document)
    {
	Element selElement = null;
	int startIdx = -1;
	int stopIdx = -1;

	// With no mark manager or no selected mark, selElement stays null and the whole document is
	// used even though selection was requested.
	if (this.selection) {
	    MarkManager markMgr = (MarkManager)
		document.getProperty("MARK_MANAGER");

	    if (markMgr != null) {
		NodeMark searchSel = markMgr.getSelected();
		if (searchSel != null) {
		    Node first = searchSel.getNode();
		    Node last;

		    // The second mark is optional; without it the selection is a single node.
		    searchSel = markMgr.getSelected2();
		    if (searchSel != null) {
			last = searchSel.getNode();			

			// Check whether last is first or one of its following
			// siblings.
			boolean ok = true;
			// Walks forward from first through its following siblings. If last is not reached it
			// is assumed to come before first, and the two are swapped; for example marks on
			// children 5 then 2 of one parent give first at 2 and last at 5.
			for (Node node = first; node != null; 
			     node = node.getNextSibling()) {
			    if (node == last) {
				ok = false;
				break;
			    }
			}

			if (ok) {
			    // last precedes first. Swap.
			    Node tmp = first;
			    first = last;
			    last = tmp;
			}
		    } else {
			last = first;
		    }

		    if (first == last) {
			// A single selected element becomes the root itself with startIdx left at -1, so no
			// processing instruction is added; a single non-element node selects its parent with a
			// one-node range.
			if (first instanceof Element) {
			    selElement = (Element) first;
			} else {
			    Element parent = first.getParentElement();
			    selElement = parent;
			    if (parent != null) {
				startIdx = stopIdx = parent.indexOfChild(first);
			    }
			}
		    } else {
			// Both nodes are taken as children of first's parent; indexOfChild is applied to last
			// on that same parent.
			Element parent = first.getParentElement();
			selElement = parent;
			if (parent != null) {
			    startIdx = parent.indexOfChild(first);
			    stopIdx = parent.indexOfChild(last);
			}
		    }
		}
	    }
	}
    
	Document doc;

	if (selElement == null) {
	    // The original is used directly only when neither extraction nor resource copying can
	    // change it; copyResources returns at once without DOCUMENT_RESOURCES.
	    if (this.extractSpecs == null &&
		! document.hasProperty("DOCUMENT_RESOURCES")) {
		doc = document;
	    } else {
		doc = (Document) document.copy();
		doc.removeProperties(4000);
	    }
	} else {
	    doc = new Document();

	    URL url = selElement.getLocation();
	    if (url != null) {
		doc.putLocationInfo(url.toExternalForm(), false);
	    }

	    // Only these three properties are carried over to the new document, so namespace prefixes,
	    // document type and the resource list stay available to the later steps.
	    String[] properties = new String[] {
		"NAMESPACE_PREFIX_MAP",
		"DOCUMENT_TYPE",
		"DOCUMENT_RESOURCES"
	    };

	    for (int i = 0; i < properties.length; ++i) {
		Object prop = document.getProperty(properties[i]);
		if (prop != null) {
		    doc.putProperty(properties[i], prop);
		}
	    }

	    DocumentTypeDeclaration dtd = document.getDocumentTypeDeclaration();
	    if (dtd != null) {
		doc.appendChild(dtd.copy());		
	    }

	    // The element is copied so that the edited document is never changed; its LOCATION_INFO is
	    // dropped because the new document received the location above.
	    selElement = (Element) selElement.copy();
	    selElement.removeProperty("LOCATION_INFO");

	    if (startIdx >= 0) {
		ProcessingInstruction elementPI = 
		    new ProcessingInstruction("select-child-nodes");
		// 1-based positions of the selected child nodes once this
		// PI has been inserted as the first child.
		elementPI.setText(Integer.toString(2 + startIdx) + 
				  "-" +
				  Integer.toString(2 + stopIdx));
		selElement.insertChild(selElement.getFirstChild(), elementPI);
	    }

	    doc.appendChild(selElement);
	}

	return doc;
    }

    // ---

    private static final String EXTRACTION_NODE_PROPERTY =
	"com.obdelio.xmleditapp.command.CopyDocumentItem.extractionNode";

    /**
     * Collects one ExtractAction per element matched by each spec, drops duplicates and actions
     * made pointless by other replacements, then extracts each object to a file and either inserts
     * a processing instruction into the element or replaces the element. Problems with a single
     * node are reported on the console and do not stop the others.
     */
    private void extractObjects(Document document,
				File configDir,
				String[] names, String[] values,
				Console console)
	throws Exception
    {
	ArrayList actions = new ArrayList();

	for (int i1 = 0; i1 < this.extractSpecs.length; ++i1) {
	    ExtractSpec spec = this.extractSpecs[i1];

	    // toDir, baseName and extension may contain variables; after expansion an empty baseName
	    // or extension falls back to a default chosen per element below.
	    String toDir = substitute(spec.toDir, names, values);
	    File baseDir = resolve(toDir, configDir);
	    String baseName = spec.baseName;
	    String extension = spec.extension;

	    if (baseName != null) {
		baseName = substitute(baseName, names, values);
		// Any extension on the base name is trimmed, since the extension is appended separately.
		baseName = FileUtil.trimFileExtension(baseName);
		if (baseName.length() == 0) {
		    baseName = null;
		}
	    }

	    if (extension != null) {
		extension = substitute(extension, names, values);
		if (extension.length() == 0) {
		    extension = null;
		}
	    }

	    XNode[] xnodes = spec.xpath.select(document);

	    for (int i2 = 0; i2 < xnodes.length; ++i2) {
		XNode xnode = xnodes[i2];

		Element element = null;
		Name attributeName = null;

		// An attribute match extracts from that attribute of its owner element; other node kinds
		// leave element null and are ignored.
		if (xnode instanceof Attribute) {
		    Attribute attr = (Attribute) xnode;
		    element = attr.element;
		    attributeName = attr.name;
		} else if (xnode instanceof Element) {
		    element = (Element) xnode;
		} else {
		    // We don't support <extract> nodes such as
		    // <extract xpath="/p/comment()" ...> or
		    // <extract xpath="/p/processing-instruction()" ...>, etc.
		}

		if (element != null) {
		    // Check a priori that element can be extracted.
		    int dataType = 
			ExtractImage.getInstance().canExtractImage
			(element, attributeName, spec.dataType);
		    if (dataType == 0) {
			console.showMessage
			    (Msg.msg("unusableExtractSpec", 
				     spec.toString(element),
				     element), 
			     1);
		    } else {
			String baseName2 = baseName;
			if (baseName2 == null) {
			    baseName2 =
				ExtractImage.getInstance().tempFileBaseName(element); 
			}

			String extension2 = extension;
			if (extension2 == null) {
			    // The literal "%X" is used as the extension when none is given.
			    extension2 = "%X";
			}

			StringBuffer sb = new StringBuffer();
			sb.append(baseName2);
			sb.append('_');
			// The running count of actions makes each file name unique within one call; for
			// example base name "img" with no extension gives "img_0.%X", then "img_1.%X".
			sb.append(Integer.toString(actions.size()));
			sb.append('.');
			sb.append(extension2);

			File file = new File(baseDir, sb.toString());

			ExtractAction action = new ExtractAction
			    (element, attributeName, dataType, file, 
			     spec.addedPI, spec.replacementElement);
			actions.add(action);
		    }
		}
	    }
	}

	int n = actions.size();
	if (n == 0) {
	    return;
	}

	// Identity map, so only the first action created for a given element object is kept. Its
	// values come back in the map's own iteration order, which need not follow the order of the
	// specs.
	IdentityHashMap actions2 = new IdentityHashMap();

	for (int i = 0; i < n; ++i) {
	    ExtractAction action = (ExtractAction) actions.get(i);

	    // Can only extract action.element once.
	    if (! actions2.containsKey(action.element)) {
		actions2.put(action.element, action);
	    }
	}

	actions = null;

	ExtractAction[] actions3 = new ExtractAction[actions2.size()];
	actions2.values().toArray(actions3);
	ExtractAction[] actions4 = new ExtractAction[actions3.length];

	int k = 0;

	for (int i3 = 0; i3 < actions3.length; ++i3) {
	    ExtractAction action = actions3[i3];

	    // Skip the elements to be replaced which have no parent and
	    // the elements having an ancestor to be replaced.

	    Element next = action.element.getParentElement();
	    // A replacement needs a parent to be replaced in, so a parentless element is kept only
	    // when a PI is to be inserted instead. Actions under an element that is itself to be
	    // replaced are dropped, since their result would be thrown away.
	    if ((next != null || action.replacementElement == null) &&
		! hasReplacedAncestor(next, actions3)) {
		actions4[k++] = action;		
	    }
	}

	ExtractAction[] actions5;

	if (k == actions4.length) {
	    actions5 = actions4;
	} else {
	    actions5 = new ExtractAction[k];
	    System.arraycopy(actions4, 0, actions5, 0, k);
	}

	// ----

	for (int i3 = 0; i3 < actions5.length; ++i3) {
	    ExtractAction action = actions5[i3];

	    String name = action.element.toString();
	    if (action.attributeName != null) {
		name += "/@" + action.attributeName.format(true, action.element);
	    }

	    // outFileName is a one-element array passed to extractImage, and the messages and the File
	    // built afterwards read element 0 after that call.
	    console.showMessage(Msg.msg("extractingObject", action.outFileName[0], name), 
				0);

	    String error = ExtractImage.getInstance().extractImage
		(action.element, action.attributeName, action.dataType, 
		 action.outFileName, console);

	    if (error != null) {
		console.showMessage
		    (Msg.msg("cannotExtractObject", action.outFileName[0], name, error), 
		     2);
	    } else {
		console.showMessage
		    (Msg.msg("extractedObject", action.outFileName[0], name), 
		     0);

		File url = new File(action.outFileName[0]);
		Node replacement = createExtractionNode(action, url, console);

		// With a PI the element stays and the PI becomes its first child; otherwise the element is
		// swapped for the replacement, which is tagged so copyResources ignores references inside
		// it.
		if (action.addedPI != null) {
		    Node child = action.element.getFirstChild();
		    action.element.insertChild(child, replacement);
		} else {
		    ((Element) replacement).putProperty
			(EXTRACTION_NODE_PROPERTY, Boolean.TRUE);
		    action.element.getParent().replaceChild(action.element, replacement);
		}
	    }
	}
    }

    /**
     * Returns true when element is a descendant, by isDescendantOf, of the element of any action
     * that has a replacement element; null gives false.
     */
    private static final boolean hasReplacedAncestor(Element element, 
						     ExtractAction[] actions) 
    {
	if (element == null) {
	    return false;
	}

	for (int i = 0; i < actions.length; ++i) {
	    ExtractAction action = actions[i];
	    if (element.isDescendantOf(action.element)) {
		// element has an ancestor to be replaced.
		if (action.replacementElement != null) {
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Builds the node to insert for a finished extraction: a copy of the added PI, or a copy of
     * the replacement element, with every "{xpath}" in PI text or in the copy's text, PI, comment
     * and attribute values replaced by its value evaluated on the source element. The expressions
     * can use variables describing the output file.
     */
    private static Node createExtractionNode(ExtractAction action, File url,
					     final Console console)
    {
	final Element sourceElement = action.element;
	final ExprContext context = createExprContext(url);

	Node node;

	if (action.addedPI != null) {
	    node = action.addedPI.copy();
	    ProcessingInstruction pi = (ProcessingInstruction) node;
	    String s = pi.getText();
	    if (needSubstitution(s)) {
		pi.setText(substitute(s, sourceElement, context, console));
	    }
	} else {
	    node = action.replacementElement.copy();
	    // Attribute values are updated in enterElement through putAttribute, replacing the value
	    // under the same name.
	    Traversal.traverse(node, new Traversal.HandlerBase() {
		public Object processText(Text tn) {
			return processTextNode(tn);
		    }

		public Object processPI(ProcessingInstruction tn) {
			return processTextNode(tn);
		    }

		public Object processComment(Comment tn) {
			return processTextNode(tn);
		    }

		public Object processTextNode(TextNode tn) {
			String s = tn.getText();
			if (needSubstitution(s)) {
			    tn.setText(substitute(s, sourceElement, context, console));
			}
			
			return null;
		    }

		public Object enterElement(Element element) {
			Attribute[] attrs = element.getAllAttributes();
			for (int i = 0; i < attrs.length; ++i) {
			    Attribute attr = attrs[i];

			    String s = attr.value;
			    if (needSubstitution(s)) {
				element.putAttribute
				    (attr.name, substitute(s, sourceElement, context, console));
			    }
			}

			return null;
		    }
	    });
	}

	return node;
    }

    /**
     * Variables url, url.parent, url.name, url.rootName and url.extension are computed from the
     * file's URL, and file.path, file.parent, file.name, file.rootName, file.extension and
     * file.separator from the File itself. Any other name, or a value that cannot be computed,
     * yields null.
     */
    private static final ExprContext createExprContext(final File file)
    {
	SimpleDocumentCache.installDefaultDocumentManager();

	return new SimpleExprContext() {
		public Variant getVariableValue(Name name, XNode context)
		    throws EvalException
		{
		    String ncname = name.getLocalPart();
		    String value = null;

		    if ("url".equals(ncname)) {
			value = FileUtil.fileToURL(file).toExternalForm();
		    } else if ("url.parent".equals(ncname)) {
			URL url = URLUtil.getDirectory(FileUtil.fileToURL(file));
			if (url != null) {
			    value = MacroCommandUtil.dirToExternalForm(url);
			} 
		    } else if ("url.name".equals(ncname)) {
			value = URLUtil.getRawBaseName(FileUtil.fileToURL(file));
		    } else if ("url.rootName".equals(ncname)) {
			String name2 = URLUtil.getRawBaseName(FileUtil.fileToURL(file));
			if (name2 != null) {
			    value = URLPathUtil.trimExtension(name2);
			}
		    } else if ("url.extension".equals(ncname)) {
			String name2 = URLUtil.getRawBaseName(FileUtil.fileToURL(file));
			if (name2 != null) {
			    value = URLPathUtil.extension(name2);
			}
		    } else if ("file.path".equals(ncname)) {
			value = file.getPath();
		    } else if ("file.parent".equals(ncname)) {
			value = file.getParent();
		    } else if ("file.name".equals(ncname)) {
			value = file.getName();
		    } else if ("file.rootName".equals(ncname)) {
			value = FileUtil.trimFileExtension(file.getName());
		    } else if ("file.extension".equals(ncname)) {
			value = FileUtil.fileExtension(file.getName());
		    } else if ("file.separator".equals(ncname)) {
			value = File.separator;
		    }
		    
		    return (value == null ? null : new StringVariant(value));
		}
	    }; 
    }

    /**
     * True only when a '{' occurs before the last '}' in s; "a{b}" needs substitution, "}{" does
     * not.
     */
    static final boolean needSubstitution(String s)
    {
	int lbrace = s.indexOf("{");
	if (lbrace < 0) {
	    return false;
	} else {
	    return (s.lastIndexOf('}') > lbrace);
	}
    }

    private static final String substitute(String s, Element element,
					   ExprContext context,
					   Console console)
    {
	StringBuffer sb = new StringBuffer();
	String xpath = null;
	int state = 0;

	StringTokenizer st = 
	    new StringTokenizer(s, "{}", true);
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    
	    if ("{".equals(token)) {
		switch (state) {
		case 0:
		    state = 1;
		    break;
		case 1:
		    sb.append('{');
		    sb.append('{');
		    state = 0;
		    break;
		case 2:
		    sb.append('{');
		    sb.append(xpath);
		    sb.append('{');
		    state = 0;
		    xpath = null;
		    break;
		default:
		    throw new RuntimeException("internal error");
		}
	    } else if ("}".equals(token)) {
		switch (state) {
		case 0:
		    sb.append('}');
		    break;
		case 1:
		    sb.append('{');
		    sb.append('}');
		    state = 0;
		    break;
		case 2:
		    appendVal(xpath, element, context, console, sb);
		    state = 0;
		    xpath = null;
		    break;
		default:
		    throw new RuntimeException("internal error");
		}
	    } else {
		switch (state) {
		case 0:
		    sb.append(token);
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

	// An unclosed "{" or "{expr" at the end is copied back as written.
	switch (state) {
	case 1:
	    sb.append('{');
	    break;
	case 2:
	    sb.append('{');
	    sb.append(xpath);
	    break;
	default:
	    break;
	}

	return sb.toString();
    }

    /**
     * Parse and evaluation failures are reported as errors on the console and add nothing to sb,
     * so the surrounding text is kept without the expression.
     */
    private static final void appendVal(String xpathExpr, Element element,
					ExprContext context, Console console,
					StringBuffer sb)
    {
	String val = null;

	StringExpr expr = null;
	try {
	    expr = ExprParser.parseStringExpr(xpathExpr, element, true);
	} catch (ParseException e) {
	    console.showMessage
		(Msg.msg("cannotParseXPath", xpathExpr, MiscUtil.reason(e)), 
		 2);
	}

	if (expr != null) {
	    try {
		val = expr.eval(element, context);
	    } catch (EvalException e) {
		console.showMessage
		    (Msg.msg("cannotEvalXPath", xpathExpr, MiscUtil.reason(e)), 
		     2);
	    }
	}

	if (val != null) {
	    sb.append(val);
	}
    }

    // ---

    private void copyResources(Document document, 
			       File configDir,
			       String[] names, String[] values,
			       Console console)
	throws Exception
    {
	DocumentResource[] docResources = (DocumentResource[])
	    document.getProperty("DOCUMENT_RESOURCES");

	// If no docResources then nothing to do.
	if (docResources == null) {
	    return;
	}

	ResourcesAction[] resActions = this.resActions;
	if (resActions == null) {
	    // Used when the item has no actions: web and ftp references are left alone, all others are
	    // copied into the current directory.
	    resActions = new ResourcesAction[] {
		// Don't try to copy external resources. Just reference them.
		new ResourcesAction("(https|http|ftp)://.*", null, null),

		// Copy all other resources (into the current directory) and
		// reference them accordingly.
		new ResourcesAction(".+", ".", null)
	    };
	}

	final int patternFlags = (Pattern.CASE_INSENSITIVE | 
				  Pattern.UNICODE_CASE);

	int count = resActions.length;
	for (int i = 0; i < count; ++i) {
	    ResourcesAction action = resActions[i];

	    String pattern = substitute(action.pattern, names, values);
	    try {
		// Patterns are expanded with the names and values, then compiled case-insensitively; the
		// matcher is created on a placeholder and reset to each reference later. A bad pattern
		// stops the whole command.
		action.matcher = Pattern.compile(pattern, patternFlags).matcher("dummy");
	    } catch (PatternSyntaxException e) {
		throw new ProcessCommandItemException(Msg.msg("invalidREPattern", pattern));
	    }
	}

	URL baseURL = document.getLocation();

	for (int i = 0; i < docResources.length; ++i) {
	    DocumentResource docResource = docResources[i];

	    XNode[] xnodes = docResource.getPath().select(document);

	    for (int i2 = 0; i2 < xnodes.length; ++i2) {
		// Resource referenced by element or by attribute.

		XNode xnode = xnodes[i2];

		Attribute attr = null;
		Element element = null;
		URL resourceBase = null;
		String str = null;

		if (xnode instanceof Attribute) {
		    attr = (Attribute) xnode;
		    if (isExtractionNode(attr.element)) {
			continue;
		    }

		    str = attr.value;
		    // Relative references are resolved against the location of the owning element, falling
		    // back to the document's location.
		    resourceBase = attr.element.getLocation();
		    if (resourceBase == null) {
			resourceBase = baseURL;
		    }
		} else if (xnode instanceof Element) {
		    element = (Element) xnode;
		    if (isExtractionNode(element)) {
			continue;
		    }

		    str = element.getText();
		    resourceBase = element.getLocation();
		    if (resourceBase == null) {
			resourceBase = baseURL;
		    }
		}

		if (str != null) {
		    str = str.trim();
		    // An empty reference or the text "???" is reported as missing.
		    if (str.length() == 0 || str.equals("???")) {
			str = null;
		    }
		}

		if (str == null) {
		    console.showMessage(Msg.msg("missingResourceURL", xnode), 
					1);
		} else {
		    URL url;
		    try {
			url = new URL(resourceBase, str);
		    } catch (MalformedURLException e) {
			url = null;
		    }

		    if (url == null) {
			console.showMessage(Msg.msg("invalidResourceURL", str, xnode), 
					    1);
		    } else {
			ResourcesAction action = null;
			GroupCapture[] groups = null;

			// Actions are tried in order and the first full match wins; its capture groups feed
			// $-style substitution in copyTo and referenceAs.
			for (int i3 = 0; i3 < count; ++i3) {
			    ResourcesAction action2 = resActions[i3];
			    if (action2.matcher != null) {
				action2.matcher.reset(str);
				if (action2.matcher.matches()) {
				    action = action2;
				    groups = GroupCapture.getAll(action2.matcher);
				    break;
				}
			    }
			}

			if (action == null) {
			    console.showMessage(Msg.msg("unmanagedResource", str, xnode), 
						1);
			} else {
			    // If none of copyTo/referenceAs then don't give
			    // any warning. This is more or less equivalent to 
			    // referenceAs=str.

			    if (action.copyTo != null || action.referenceAs != null) {
				String newStr = null;

				if (action.copyTo != null) {
				    newStr = substitute(action.copyTo, names, values, groups);
				    File file = resolve(newStr, configDir);

				    // When copyTo names a directory the resource keeps its raw base name in the
				    // new reference, while the decoded name is used for the file. A decoded name
				    // with a path separator or equal to ".." is reported and the reference left
				    // untouched.
				    if (file.isDirectory()) {
					// file isn't complete: it lacks the "base name". 

					String basename = URLUtil.getRawBaseName(url);
					String decoded = URIComponent.decode(basename);
					if (decoded.indexOf('/') >= 0 ||
					    decoded.indexOf(File.separatorChar) >= 0 ||
					    "..".equals(decoded)) {
					    console.showMessage(Msg.msg("invalidResourceURL", str, xnode), 
								1);
					    continue;
					}
					newStr += "/" + basename;
					file = new File(file, decoded);
				    }

				    copyResource(url, file, console);
				}

				// referenceAs, when given, replaces the reference built from copyTo; with only
				// copyTo set, the reference becomes the copy's path.
				if (action.referenceAs != null) {
				    newStr = substitute(action.referenceAs, names, values, groups);
				}

				// The element or attribute is rewritten only when the new reference differs from
				// the trimmed original.
				if (! newStr.equals(str)) {
				    if (attr != null) {
					attr.element.putAttribute(attr.name, newStr);
				    } else {
					element.setText(newStr);
				    }
				}
			    }
			}
		    }
		}
	    }
	}

	// Release the matchers.
	for (int i = 0; i < count; ++i) {
	    resActions[i].matcher = null;
	}
    }

    /**
     * True if e or any ancestor carries the tag set by extractObjects on replacement elements.
     */
    private static final boolean isExtractionNode(Element e)
    {
	for ( ; e != null; e = e.getParentElement()) {
	    if (e.hasProperty(EXTRACTION_NODE_PROPERTY)) {
		return true;
	    }
	}

	return false;
    }

    // ---

    private static final String substitute(String s, String[] names, String[] values, 
					   GroupCapture[] groups)
    {
	// Careful: substitution is done in this order.
	s = substitute(s, names, values);
	// Capture groups are applied to the result of the named-variable step, not the other way
	// round.
	s = SearchReplaceText.substituteMatchVars(s, groups);

	return s;
    } 

    /**
     * An XML image is loaded, processed and saved to dst; if processing returns false or any
     * exception occurs, the file is copied byte for byte instead.
     */
    private static final void copyResource(URL src, File dst, Console console)
	throws IOException
    {
	if (XMLImageUtil.isXMLImage(src)) {
	    console.showMessage(Msg.msg("scanningXMLImageForResources", 
					URLUtil.toDisplayForm(src)), 
				0);

	    try {
		Document doc = XMLImageUtil.loadImageDocument(src);
		if (XMLImageUtil.processImageDocument(doc, src)) {
		    console.showMessage(Msg.msg("copyingFile",
						URLUtil.toDisplayForm(src), dst), 
					0);
		    XMLImageUtil.saveImageDocument(doc, dst, false);
		    return;
		}
	    } catch (Exception e) {
		console.showMessage
		    (Msg.msg("cannotScanXMLImageForResources", URLUtil.toDisplayForm(src),
			     MiscUtil.reason(e)), 
		     2);
	    }
	}

	copyFile(src, dst, console);
    }

    // ---

    private static final class ExtractAction
    {
	public Element element;
	public Name attributeName;
	public int dataType;
	/**
	 * A one-element array so that the path can be handed to extractImage and read back afterwards.
	 */
	public String[] outFileName = new String[1];

	private ProcessingInstruction addedPI;
	private Element replacementElement;

	public ExtractAction(Element element, Name attributeName, int dataType,
			     File outFileName,
			     ProcessingInstruction addedPI,
			     Element replacementElement)
	{
	    this.element = element;
	    this.attributeName = attributeName;
	    this.dataType = dataType;
	    this.outFileName[0] = outFileName.getPath();
	    this.addedPI = addedPI;
	    this.replacementElement = replacementElement;
	}
    }

    // ---

    public static final class ResourcesAction 
    {
	private String pattern;
	private String copyTo;
	private String referenceAs;
	/**
	 * Set by copyResources only while it runs, and reset to null at its end.
	 */
	Matcher matcher = null;

	public ResourcesAction(String pattern, String copyTo, String referenceAs)
	{
	    this.pattern = pattern;
	    this.copyTo = copyTo;
	    this.referenceAs = referenceAs;
	}

	public String getPattern()
	{
	    return this.pattern;
	}

	public String getCopyTo()
	{
	    return this.copyTo;
	}
	
	public String getReferenceAs()
	{
	    return this.referenceAs;
	}
    }

    // ---

    public static final class ExtractSpec
    {
	private XPath xpath;
	private int dataType;
	private String toDir;
	private String baseName;
	private String extension;
	private ProcessingInstruction addedPI;
	private Element replacementElement; 

	public ExtractSpec(XPath xpath, int dataType, String toDir, 
			   String baseName, String extension,
			   ProcessingInstruction pi, Element replacementElement) 
	{
	    // An empty or missing toDir means the current directory; empty baseName and extension
	    // become null so defaults are chosen later.
	    if (toDir == null || toDir.length() == 0) {
		toDir = ".";
	    }

	    if (baseName != null && baseName.length() == 0) {
		baseName = null;
	    }

	    if (extension != null && extension.length() == 0) {
		extension = null;
	    }

	    this.xpath = xpath;
	    this.dataType = dataType;
	    this.toDir = toDir;
	    this.baseName = baseName;
	    this.extension = extension;
	    this.addedPI = pi;
	    this.replacementElement = replacementElement;
	}
	
	public XPath getXPath()
	{
	    return xpath;
	}

	public int getDataType()
	{
	    return dataType;
	}

	public String getToDir()
	{
	    return toDir;
	}

	public String getBaseName()
	{
	    return baseName;
	}

	public String getExtension()
	{
	    return extension;
	}

	public ProcessingInstruction getAddedPI()
	{
	    return this.addedPI;
	}

	public Element getReplacementElement()
	{
	    return this.replacementElement;
	}

	/**
	 * Renders the spec as an extract element for messages; dataType appears only for codes 1 to 4,
	 * and values are XML-escaped.
	 */
	public String toString(NamespaceToPrefixes nsToPrefixes)
	{
	    StringBuffer sb = new StringBuffer();

	    // No use appending an xmlns declaration to <extract>.

	    sb.append("<extract xpath='");	    
	    XMLUtil.escapeXML(this.xpath.toString(nsToPrefixes), sb);
	    sb.append('\'');

	    sb.append(" toDir='");
	    XMLUtil.escapeXML(this.toDir, sb);
	    sb.append('\'');

	    if (this.dataType >= 1 &&
		this.dataType <= 4) {
		sb.append(" dataType='");
		
		switch (this.dataType) {
		case 1: 
		    sb.append("anyURI");
		    break;
		case 2: 
		    sb.append("hexBinary");
		    break;
		case 3: 
		    sb.append("base64Binary");
		    break;
		case 4: 
		    sb.append("XML");
		    break;
		}

		sb.append('\'');
	    }

	    if (this.baseName != null) {
		sb.append(" baseName='");
		XMLUtil.escapeXML(this.baseName, sb);
		sb.append('\'');
	    }

	    if (this.extension != null) {
		sb.append(" extension='");
		XMLUtil.escapeXML(this.extension, sb);
		sb.append('\'');
	    }

	    sb.append("/>");
	    return sb.toString();
	}
    }
}
