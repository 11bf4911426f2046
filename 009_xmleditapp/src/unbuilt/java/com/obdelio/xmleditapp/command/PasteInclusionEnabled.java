/*
 * Turns a paste of an element copied by CopyAsInclusion into a read-only inclusion of its source,
 * leaving other pastes to the inherited Paste behaviour. executeCommand detects such an element
 * and copies it, then processIncludedElement strips its marker attributes and asks the user to
 * confirm. It then chooses between an entity reference and an xi:include, attaches an
 * InclusionInfo and marks the element read-only. Only after that does it run the inherited
 * command, whose doPaste overloads read the includedElement field and paste it instead of
 * clipboard text. The inclusion-type preference and the hierarchical-XPointer warning flag are
 * static, so they are shared by every instance.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.command.Paste;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionInfo;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XIncluderUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.ElementXPointer;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

/**
 * A Paste command which, when the clipboard contains an element copied by
 * {@link CopyAsInclusion}, pastes it as a read-only inclusion (an entity
 * reference or an xi:include) of the source document or element.
 */
public class PasteInclusionEnabled extends Paste
{
    /**
     * Values for the inclusion preference. CHOOSE_BEST picks an entity when the target document
     * has a DTD and an xi:include otherwise, and only when no XPointer is involved.
     */
    public static final int USE_ENTITY = 0;
    public static final int USE_XINCLUDE = 1;
    public static final int CHOOSE_BEST = 2;
    
    /**
     * Static, so one setting applies to every instance. It is read through the overridable
     * preferredInclusionType().
     */
    private static int preferredInclusionType = CHOOSE_BEST;
    
    public static void setPreferredInclusionType(int preferredInclusionType)
    {
	PasteInclusionEnabled.preferredInclusionType = preferredInclusionType;
    }
    
    public static int getPreferredInclusionType()
    {
	return preferredInclusionType;
    }

    /**
     * When true, confirmInclusion shows a second dialog for XPointers with descendant steps.
     * Ticking that dialog's checkbox sets this to false for all later pastes.
     */
    private static boolean warnAboutHierarchicalXPointer = true;

    public static void setWarnAboutHierarchicalXPointer(boolean warnAbout)
    {
	warnAboutHierarchicalXPointer = warnAbout;
    }
    
    public static boolean getWarnAboutHierarchicalXPointer()
    {
	return warnAboutHierarchicalXPointer;
    }

    /**
     * Non-null only while executeCommand is preparing and running the inherited paste. Null means
     * the doPaste overloads behave as a plain paste.
     */
    private Element includedElement;
    /**
     * One-slot array reused to hand includedElement to the editor paste methods.
     */
    private Node[] nodes1 = new Node[1];
    private AddLocationInfo addLocationInfo = new AddLocationInfo();

    public PasteInclusionEnabled()
    {
    }

    public Object executeCommand(Gadget gadget, String arguments,
	int argStart, int argEnd)
    {
	DocumentView view = (DocumentView)gadget;
	Node[] nodes = view.getElementEditor().getPastableNodes(pastable);

	// The element is processed as a copy, so the attributes are stripped from the copy and not
	// from the node returned by getPastableNodes.
	includedElement = toIncludedElement(nodes);
	if (includedElement != null)
	{
	    includedElement = (Element)includedElement.copy();
	    
	    if (!processIncludedElement(view))
	    {
		return Command.EXECUTION_FAILED;
	    }
	}

	// The inherited command dispatches to one of the doPaste overloads below, so includedElement
	// must be fully prepared before this call. It is reset afterwards so a later plain paste is
	// not affected.
	Object ret = super.executeCommand(gadget, arguments, argStart, argEnd);
	includedElement = null;
	return ret;
    }

    /**
     * Returns the single pasted element if it carries the source document
     * attribute added by CopyAsInclusion, otherwise null.
     */
    private static final Element toIncludedElement(Node[] nodes)
    {
	// Only exactly one Element node qualifies; a null array, several nodes or a text node give an
	// ordinary paste.
	if (nodes != null && nodes.length == 1 && nodes[0] instanceof Element)
	{
	    Element element = (Element)nodes[0];
	    if (element.hasAttribute(CopyAsInclusion.SOURCE_DOCUMENT_ATTRIBUTE))
	    {
		return element;
	    }
	    else
	    {
		return null;
	    }
	}
	else
	{
	    return null;
	}
    }

    protected Node[] doPaste(
	TextEditor editor, TextLocation start, TextLocation end, String text)
    {
	// Each overload delegates when there is no inclusion, and otherwise pastes the prepared
	// element, ignoring the clipboard text.
	if (includedElement == null)
	{
	    return super.doPaste(editor, start, end, text);
	}
	else
	{
	    nodes1[0] = includedElement;
	    return editor.paste(start, end, nodes1);
	}
    }

    protected Node[] doPaste(
	ElementEditor editor, Node start, Node end, String text)
    {
	if (includedElement == null)
	{
	    return super.doPaste(editor, start, end, text);
	}
	else
	{
	    nodes1[0] = includedElement;
	    return editor.paste(start, end, nodes1);
	}
    }

    protected Node[] doPaste(
	ElementEditor editor, TextNode node, int offset, String text)
    {
	if (includedElement == null)
	{
	    return super.doPaste(editor, node, offset, text);
	}
	else
	{
	    nodes1[0] = includedElement;
	    return editor.paste(node, offset, nodes1);
	}
    }

    protected Node[] doPaste(ElementEditor editor, Node node, String text)
    {
	if (includedElement == null)
	{
	    return super.doPaste(editor, node, text);
	}
	else
	{
	    nodes1[0] = includedElement;
	    return editor.paste(node, nodes1);
	}
    }

    private boolean processIncludedElement(DocumentView view)
    {
	// Each marker attribute is read and removed in one step, so none of them remains on the pasted
	// element.
	String sourceDocument = includedElement.removeAttribute(
	    CopyAsInclusion.SOURCE_DOCUMENT_ATTRIBUTE);

	if (sourceDocument == null)
	{
	    showError(view, 
		"Internal error: missing sourceDocument attribute.");
	    return false;		
	}

	URL sourceURL;

	try
	{
	    sourceURL = new URL(sourceDocument);
	}
	catch (MalformedURLException e)
	{
	    showError(view, 
		"Internal error: sourceDocument attribute not an URL '" +
		sourceDocument + "'.");
	    return false;		
	}

	ElementXPointer sourceXPointer = null;

	String sourceElement = includedElement.removeAttribute(
	    CopyAsInclusion.SOURCE_ELEMENT_ATTRIBUTE);

	if (sourceElement == null)
	{
	    sourceXPointer = null;
	}
	else
	{
	    // A null result means the attribute is not valid element-scheme syntax.
	    sourceXPointer = ElementXPointer.parse(sourceElement);
	    if (sourceXPointer == null)
	    {
		showError(view, 
		    "Internal error: sourceElement attribute not a valid " +
		    "element-scheme XPointer '" + sourceElement + "'.");
		return false;		
	    }
	}

	// URL where the copied element itself sits; with an XPointer, it is later made relative to the
	// source document.
	String sourceLocation = includedElement.removeAttribute(
	    CopyAsInclusion.LOCATION_ATTRIBUTE);

	if (sourceLocation == null)
	{
	    showError(view, 
		"Internal error: missing location attribute.");
	    return false;		
	}

	URL locationURL;

	try
	{
	    locationURL = new URL(sourceLocation);
	}
	catch (MalformedURLException e)
	{
	    showError(view, 
		"Internal error: location attribute not an URL '" +
		sourceLocation + "'.");
	    return false;		
	}

	Document document = view.getDocument();
	URL targetDocumentURL = document.getLocation();
	// A document cannot include itself.
	if (sourceURL.equals(targetDocumentURL))
	{
	    showError(view, Msg.msg("PIE.cannotReferenceSameDoc"));
	    return false;
	}
	
	int type = preferredInclusionType();
	// An explicit entity preference fails if the target has no DTD, or if an XPointer is needed.
	// The DTD check comes first, so only one message is shown.
	if (type == USE_ENTITY)
	{
	    String errMsg = null;

	    if (document.getDocumentTypeDeclaration() == null)
	    {
		errMsg = Msg.msg(
		    "PIE.entityRequiresDTD", 
		    URLUtil.toLabel(targetDocumentURL));
	    }

	    if (errMsg == null && sourceXPointer != null)
	    {
		errMsg = Msg.msg(
		    "PIE.xpointerRequiresXInclude", sourceXPointer);
	    }

	    if (errMsg != null)
	    {
		showError(view, errMsg + "\n\n" + Msg.msg("PIE.selectXInclude"));
		return false;
	    }
	}
	
	// confirmInclusion sets useRelativeLocation, so that field may only be read after this call.
	if ( !confirmInclusion(view, includedElement, sourceURL,
		sourceXPointer, targetDocumentURL) )
	{
	    return false;
	}
	
	String includedLocation;
	if (useRelativeLocation)
	{
	    includedLocation = XIncluderUtil.relativeLocation(
		sourceURL, targetDocumentURL);
	}
	else
	{
	    includedLocation = sourceURL.toExternalForm();
	}
	
	String xpointeeFrom = null;
	
	if (sourceXPointer != null)
	{
	    // An XPointer can only be expressed using XInclude.
	    type = USE_XINCLUDE;
	    
	    // xpointeeFrom is the element's location relative to the source document. Combining it
	    // with includedLocation gives the element's location as seen from the target. The true
	    // flag marks it XML-base-aware, as for XInclude.
	    xpointeeFrom = XIncluderUtil.relativeLocation(
		locationURL, sourceURL);

	    String elementLocation = XIncluderUtil.relativeLocation(
		xpointeeFrom, includedLocation, targetDocumentURL);
	    
	    includedElement.putLocationInfo(elementLocation, true);
	}
	else
	{
	    // For example, a target with a DTD gets an entity reference, and one without a DTD gets an
	    // xi:include.
	    if (type == CHOOSE_BEST)
	    {
		if (document.getDocumentTypeDeclaration() != null)
		{
		    type = USE_ENTITY;
		}
		else
		{
		    type = USE_XINCLUDE;
		}
	    }
		
	    includedElement.putLocationInfo(
		includedLocation, type == USE_XINCLUDE);
	}
	
	InclusionInfo info;

	if (type == USE_ENTITY)
	{
	    // The entity case passes the generated entity name, no XPointer, the location and false to
	    // InclusionInfo.
	    String entityName = toEntityName(sourceURL);

	    info = new InclusionInfo(
		entityName, (String) null, includedLocation, false);
	}
	else
	{
	    String href = includedLocation;
	    String xpointer = sourceXPointer != null ? 
		sourceXPointer.toString() : null;

	    // Build xi:include.

	    Element verbatim;

	    // Namespace-aware documents use the XInclude name and register the "xi" prefix in the
	    // document's prefix map, if it has one. Other documents get a literal "xi:include" name
	    // with an explicit xmlns:xi attribute.
	    if (DocumentTypeUtil.isNamespaceAware(document))
	    {
		verbatim = new Element(Name.XI_INCLUDE);

		PreferredPrefix prefix_map = (PreferredPrefix)document.getProperty(
		    "NAMESPACE_PREFIX_MAP");
		if (prefix_map != null)
		{
		    prefix_map.add(Namespace.XI, "xi");
		}
	    }
	    else
	    {
		verbatim = new Element(Name.get("xi:include"));
		verbatim.putAttribute(Name.get("xmlns:xi"), Namespace.XI.getURI());
	    }

	    verbatim.putAttribute(Name.get("href"), href);
	    if (xpointer != null)
	    {
		verbatim.putAttribute(Name.get("xpointer"), xpointer);
	    }
	    
	    info = new InclusionInfo(href, xpointer, verbatim, xpointeeFrom);
	}
	
	includedElement.putProperty("INCLUSION_INFO", info);
	
	// Converts the location attributes left on descendants by the copy into location info.
	Traversal.traverse(includedElement, addLocationInfo);
	
	// Set last, after all attribute and property changes to the element.
	includedElement.setReadOnly(true);

	return true;
    }
    
    private static final void showError(DocumentView view, String msg)
    {
	CommonDialog.showError(AWTUtil.getFrame(view.getPanel()), msg);
    }

    /**
     * Set by {@link #confirmInclusion} when the user chose to reference
     * the source document using a relative path.
     */
    protected boolean useRelativeLocation;

    protected boolean confirmInclusion(
	DocumentView view, Element element, URL sourceURL, 
	ElementXPointer sourceXPointer, URL targetDocumentURL)
    {
	// Nothing or only the root is pointed at. In that case no element name is shown and no
	// hierarchy warning can follow.
	boolean includingDocument = (sourceXPointer == null ||
	    sourceXPointer.isRootElement());

	String name = null;
	String msg;
	if (includingDocument)
	{
	    msg = Msg.msg("PIE.confirmIncludeDocument");
	}
	else
	{
	    name = element.getName().format(false, element);
	    msg = Msg.msg("PIE.confirmIncludeElement", name);
	}

	String relative = null;
	// A relative path is only offered when both URLs share the same root.
	if (URLUtil.getRoot(sourceURL, true).equals(
		URLUtil.getRoot(targetDocumentURL, true)))
	{
	    relative = URLUtil.getRelativeRawPath(
		sourceURL, targetDocumentURL);
	}
	
	String absolutePath = URLUtil.toShortDisplayForm(sourceURL, 40);
	// The no-break spaces act as blank spacer lines in the dialog's message array.
	String suffix = sourceXPointer != null ? 
	    "(" + Msg.msg("PIE.xpointedElement", sourceXPointer) + ")" : 
	    "\u00a0";
	
	JRadioButton q1 = null;

	Object[] options;
	
	if (relative != null)
	{
	    JRadioButton q2 = new JRadioButton(Msg.msg("PIE.usingAbsolutePath"));
	    q1 = new JRadioButton(Msg.msg("PIE.usingRelativePath"));
	    ButtonGroup group = new ButtonGroup();
	    group.add(q2);
	    group.add(q1);
	    // Relative is preselected; q2 selects the absolute path.
	    q1.setSelected(true);
	    
	    options = new Object[] {
		msg,
		"\u00a0",
		q2,
		"\"" + absolutePath + "\"",
		"\u00a0",
		q1,
		"\"" + relative + "\"",
		"\u00a0",
		suffix,
		"\u00a0"
	    };
	}
	else
	{
	    options = new Object[] {
		msg,
		"\"" + absolutePath + "\"",
		"\u00a0",
		suffix,
		"\u00a0"
	    };
	}
	
	if (JOptionPane.showConfirmDialog(AWTUtil.getFrame(view.getPanel()),
		options, Msg.msg("confirm"), JOptionPane.OK_CANCEL_OPTION) != 
	    JOptionPane.OK_OPTION)
	{
	    return false;
	}
	
	// q1 exists only when a relative path was offered.
	if (relative != null)
	{
	    useRelativeLocation = q1.isSelected();
	}
	else
	{
	    useRelativeLocation = false;
	}
	
	if (includingDocument)
	{
	    return true;
	}
	
	if (warnAboutHierarchicalXPointer)
	{
	    // Warns only when the XPointer has descendant steps after its first part.
	    if (sourceXPointer.getDescendant().length != 0)
	    {
		JCheckBox q6 = new JCheckBox(Msg.msg("doNotShowThisDialogAgain"));
		options = new Object[] {
		    Msg.msg(
			"PIE.warnAboutHierarchicalXPointer",
			sourceXPointer.toString(),
			URLUtil.toShortLabel(targetDocumentURL, 40),
			URLUtil.toShortLabel(sourceURL, 40),
			name),
		    "\u00a0",
		    q6
		};
		
		int answer = 
		    JOptionPane.showConfirmDialog(AWTUtil.getFrame(view.getPanel()),
		    options, Msg.msg("confirm"), JOptionPane.YES_NO_OPTION);
		
		// The checkbox is honoured whether the user answers yes or no.
		warnAboutHierarchicalXPointer = !q6.isSelected();
		if (answer != JOptionPane.YES_OPTION)
		{
		    return false;
		}
	    }
	}
	
	return true;
    }
    
    /**
     * Protected hook so a subclass can override the static preference.
     */
    protected int preferredInclusionType()
    {
	return getPreferredInclusionType();
    }
    
    /**
     * Creates an internal entity name derived from this URL.
     */
    private static final String toEntityName(URL url)
    {
	// For example, a base name that decodes to "my doc" loses its space, giving "__mydoc__"
	// followed by the current time in milliseconds in base 36. Pastes made in different
	// milliseconds therefore get different names.
	StringBuffer buf = new StringBuffer();
	String path = URIComponent.decode(
	    URLPathUtil.trimExtension(URLUtil.getRawBaseName(url)));
	
	buf.append("__");
	for (int i = 0, n = path.length(); i < n; ++i)
	{
	    char ch = path.charAt(i);
	    if (XMLUtil.isNameChar(ch))
	    {
		buf.append(ch);
	    }
	}
	buf.append("__");
	
	buf.append(Long.toString(System.currentTimeMillis(), 36));
	return buf.toString();
    }
    
    /**
     * Replaces the location attributes added by CopyAsInclusion with
     * location info.
     */
    private static final class AddLocationInfo
	extends Traversal.HandlerBase
    {
	/**
	 * Strips the location attribute and turns a ";XMLBaseAware" suffix into the flag. For example,
	 * "file:/a/b.xml;XMLBaseAware" becomes "file:/a/b.xml" with the flag true.
	 */
	public Object enterElement(Element element)
	{
	    String loc = element.removeAttribute(
		CopyAsInclusion.LOCATION_ATTRIBUTE);
	    if (loc != null)
	    {
		boolean xmlBaseAware = false;
		if (loc.endsWith(";XMLBaseAware"))
		{
		    xmlBaseAware = true;

		    loc = loc.substring(
			0, 
			loc.length() - ";XMLBaseAware".length());
		}

		element.putLocationInfo(loc, xmlBaseAware);
	    }

	    return null;
	}
    }
}
