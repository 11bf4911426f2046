/*
 * Moves the selection from the selected element to the other end of a link: the anchors its links
 * point to, the links that point at its anchors, the next or previous element carrying the same
 * link, or either end. prepare splits the command string into an optional bracketed link type name
 * and an operation word, then caches the element's links and anchors, keyed by element,
 * undo-manager document state and type name. It returns whether the operation has anything to work
 * on. doExecute reads the op and cache left by prepare and searches the current document first. If
 * nothing is found, it may search the other members of a document set after a confirmation, then
 * asks the user to choose when there are several results, and finally selects an element or opens
 * another document.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.StructureInfo;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.linktype.Anchor;
import com.obdelio.xmleditapp.linktype.Anchors;
import com.obdelio.xmleditapp.linktype.Link;
import com.obdelio.xmleditapp.linktype.LinkHandler;
import com.obdelio.xmleditapp.linktype.LinkHandlers;
import com.obdelio.xmleditapp.linktype.LinkParser;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.linktype.LinkXPointerScheme;
import com.obdelio.xmleditapp.linktype.Links;
import com.obdelio.xmleditapp.linktype.RefList;
import com.obdelio.xmleditapp.linktype.StringList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Instances keep state between calls: prepare must run before doExecute, because doExecute reads
 * op and the cached start lists. The stopConfirm flag persists across all executions of the same
 * instance.
 */
public class SelectLink extends RecordableCommand 
{
    // Cache

    private Element startElement;

    // State of the UndoManager associated with the Document, used to detect
    // that the document has changed since the cache was computed.
    private int documentState = -1;

    /**
     * Null means every link type of the document was considered; part of the cache key compared in
     * prepare.
     */
    private String linkTypeName;

    /**
     * One Link per (URL, ref) pair returned by the parsers, over every considered link type.
     */
    private ArrayList<Link> startLinkList = new ArrayList<Link>();
    /**
     * Anchors declared in startElement, plus one root anchor per considered type when startElement
     * is the root.
     */
    private ArrayList<Anchor> startAnchorList = new ArrayList<Anchor>();

    /**
     * One-element array so confirmSearchInOtherDocs can write back the "do not show again" choice;
     * once it is true, later searches by this instance skip the dialog.
     */
    private boolean[] stopConfirm = new boolean[1];

    /**
     * Set by prepare from the command word and read by doExecute and searchOtherDocs.
     */
    private Op op;

    /**
     * Scratch buffers filled by LinkParser.parseLink; linkList and anchorList are cleared before
     * each parse so results of one link type do not carry into the next.
     */
    private RefList linkList = new RefList();
    private StringList anchorList = new StringList();
    private StringList errorList = new StringList();

    /**
     * Pseudo anchor name standing for the whole document; findLink compares names to it by
     * identity, so only anchors built from this constant turn into a link with a null ref.
     */
    private static final String ROOT_ANCHOR_NAME = 
	Msg.msg("SL.rootAnchorName");

    public SelectLink()
    {
    }

    /**
     * Returns true only when the command names a known operation, an element is selected, and the
     * cache holds links or anchors that this operation can use; every false return leaves the
     * cache empty.
     */
    public boolean prepare(DocumentView view, String command, int modifiers,
	int flags)
    {
        Document doc = view.getDocument();
	if (doc == null || command == null) {
	    clearCache();
	    return false;
	}

        String typeName = null;

        // A leading "[name]" selects one link type: "[xlink] target" gives typeName "xlink" and
        // command "target". With "[]target" the test close > open + 1 fails, so the command stays
        // "[]target", matches no operation and prepare returns false.
        int open = command.indexOf('[');
        if(open >= 0) {
            int close = command.indexOf(']', open+1);
            if(close > open + 1) {
                typeName = command.substring(open+1, close).trim();
                command = command.substring(close+1).trim();
            }
        }

	// ---

	if (command.equals("target")) {
	    op = Op.TARGET;
	} else if (command.equals("source")) {
	    op = Op.SOURCE;
	} else if (command.equals("nextSource")) {
	    op = Op.NEXT_SOURCE;
	} else if (command.equals("previousSource")) {
	    op = Op.PREVIOUS_SOURCE;
	} else if (command.equals("oppositeEnd")) {
	    op = Op.OPPOSITE_END;
	} else {
	    // Unknown operation words disable the command.
	    clearCache();
	    return false;
	}

	// Nothing selected means there is no start point.
	Element element = view.getSelectedElement(true);
	if (element == null) {
	    clearCache();
	    return false;
	}

        // The cache is rebuilt when the element, the type filter or the document state changes;
        // documentState below zero also forces a rebuild, which happens every time when the
        // document has no undo manager.
        if(element != startElement ||
	   documentState < 0     || 
	   documentState != getDocumentState(doc) ||
	   !ObjectUtil.equals(typeName, linkTypeName)) {
            clearCache();

            // False here means the named link type does not exist for this document; clearCache
            // has already run.
            if(!initCache(view, doc, typeName, element)) {
                return false;
            }
        }

	// SOURCE looks for links pointing at the element's anchors, so it needs anchors. TARGET and
	// NEXT/PREVIOUS_SOURCE start from the element's own links. OPPOSITE_END accepts either.
	switch (op) {
	case SOURCE:
	    return startAnchorList.size() > 0;

	case TARGET:
	case NEXT_SOURCE:
	case PREVIOUS_SOURCE:
	    return startLinkList.size() > 0;	    

	case OPPOSITE_END:
	    return startAnchorList.size() > 0 || startLinkList.size() > 0;	    
	    
	default:
	    return false;
	}
    }

    /**
     * Returns -1 when the document has no undo manager, which prepare always treats as stale.
     */
    private static int getDocumentState(Document doc)
    {
        UndoManager undoManager = (UndoManager)doc.getProperty(
	    Constants.UNDO_MANAGER_PROPERTY);
	return undoManager != null ? undoManager.getDocumentState() : -1;
    }

    /**
     * startElement is only non-null after a successful initCache, so it is the marker that there
     * is something to reset.
     */
    private void clearCache()
    {
        if(startElement != null) {
	    startElement = null;
            documentState = -1;

            linkTypeName = null;
            startLinkList.clear();
            startAnchorList.clear();
        }
    }

    // 1) Compute the links starting at startElement and the anchors starting
    // or occurring in startElement. 2) If no link type is specified cache all
    // links and anchors, otherwise cache the links/anchors corresponding to
    // a specific link type.
    private boolean initCache(DocumentView view, Document doc, 
	String linkTypeName, Element element)
    {
	// With a type name, the array is narrowed to that single type; an unknown name returns false
	// before any cache field is set, so startElement stays null.
	LinkType[] linkTypes = LinkHandler.getLinkTypes(doc);
	if(linkTypeName != null) {
	    LinkType linkType = null;
	    for(LinkType t : linkTypes) {
		if(linkTypeName.equals(t.getName())) {
		    linkType = t;
		    break;
		}
	    }
	    if(linkType == null) {
		return false;
	    }		
	    linkTypes = new LinkType[] {linkType};
	}

        // The cache key is recorded before parsing, so a later prepare on the same element and
        // state reuses these results.
        this.linkTypeName = linkTypeName;
	startElement = element;
	documentState = getDocumentState(doc);

	ElementType elementType = null;
	Structure structure = null;

	for(LinkType linkType : linkTypes) {
	    LinkParser parser = linkType.getLinkParser();

	    // The element type and structure are computed at most once, and only if some link type
	    // needs them. The element is loaded into the view's element editor to get them, and later
	    // link types reuse the same values.
	    if(elementType == null && linkType.needsElementType()) {
		ElementEditor editor = view.getElementEditor();
		editor.editElement(element);

		StructureInfo structureInfo = 
		    editor.getEditedElementStructureInfo();

		elementType = structureInfo.elementType;
		structure = structureInfo.structure;
	    }

	    linkList.clear();
	    anchorList.clear();

	    // Each link type's parser fills the scratch lists; the returned bitmask says which of the
	    // two lists hold results.
	    int result = parser.parseLink(
		element, elementType, structure, 
		linkList, anchorList, errorList);

	    // Bit 1: links found; bit 2: anchors found.
	    if((result & 1) != 0) {
		// The list alternates URL and String ref entries, and size counts entries, so size 4
		// yields two links.
		int n = linkList.size;
		Object[] list = linkList.list;

		// Pairs of (URL, ref).
		for(int i = 0; i < n; i += 2) {
		    URL url = (URL)list[i];
		    String ref = (String)list[i + 1];

		    startLinkList.add(new Link(linkType, url, ref));
		}
	    }

	    if((result & 2) != 0) {
		int n = anchorList.size;
		String[] list = anchorList.list;

		for(int i = 0; i < n; ++i) {
		    startAnchorList.add(new Anchor(linkType, list[i]));
		}
	    }
	}

        // Every root element is an anchor.

        if(element.getParentElement() == null) {
	    // A root element counts as an anchor of each considered type, so SOURCE can find links
	    // that point at the document with no fragment.
	    for(LinkType linkType : linkTypes) {
                startAnchorList.add(new Anchor(linkType, ROOT_ANCHOR_NAME));
            }
        }

        return true;
    }

    /**
     * Returns null when the selection moved or the other document was opened. It returns
     * EXECUTION_FAILED when no target exists, the chooser is cancelled, or opening fails.
     */
    protected Object doExecute(DocumentView view, String command, int modifiers,
    int flags)
    {
        Document doc = view.getDocument();
        URL docURL = doc.getSourceURL();
	ArrayList<Target> targetList = new ArrayList<Target>();

	// ---

	String noTargetMessage = null;

	// The local search fills targetList; noTargetMessage is reused both in the confirmation dialog
	// and in the status line.
	switch (op) {
	case SOURCE:
	    findLink(startAnchorList, doc, docURL, targetList);
	    noTargetMessage = Msg.msg("SL.sourceNotFound");
	    break;

	case TARGET:
	    findAnchor(startLinkList, doc, docURL, targetList);
	    noTargetMessage = Msg.msg("SL.targetNotFound");
	    break;
	    
	case NEXT_SOURCE:
	    findNextLink(startLinkList, doc, docURL, targetList);
	    noTargetMessage = Msg.msg("SL.nextSourceNotFound");
	    break;
	    
	case PREVIOUS_SOURCE:
	    findPreviousLink(startLinkList, doc, docURL, targetList);
	    noTargetMessage = Msg.msg("SL.previousSourceNotFound");
	    break;
	    
	case OPPOSITE_END:
	    findAnchor(startLinkList, doc, docURL, targetList);
	    findLink(startAnchorList, doc, docURL, targetList);
	    noTargetMessage = Msg.msg("SL.oppositeEndNotFound");
	    break;

	default:
	    break;
	}

	int nTargets = targetList.size();

	// ---

	if(nTargets == 0) { // no link or anchor
	    // Other documents are only searched when the current one gave nothing; a true result means
	    // the search ran, so the size is read again.
	    if(searchOtherDocs(view, doc, docURL, noTargetMessage, targetList)) {
		nTargets = targetList.size();
	    }
	}

	if(nTargets == 0) { // still no link or anchor
	    ShowStatus.showStatus(noTargetMessage);
            return EXECUTION_FAILED;
	}

	// ---

        Target targetToGoTo;
	// With several targets the user picks one in a dialog that starts on the first item;
	// cancelling fails the command.
	if(nTargets > 1) {
	    Target[] targets = new Target[nTargets];
	    targetList.toArray(targets);

	    targetToGoTo = (Target)new TargetChooser(
		(DocumentPane)view.getPanel(), docURL)
		.chooseItem(targets, 0);

	    if(targetToGoTo == null) {
                return EXECUTION_FAILED;
	    }
        } else {
	    targetToGoTo = targetList.get(0);
        }

        // ---

        NavigationHistory.Location location = 
	    NavigationHistory.locationFromMarks(view.getMarkManager());
	Object ret;

	// A Target with a URL lies in another document and is opened. Otherwise its element is
	// selected, its ancestors are expanded, and it is scrolled so its top is visible; when
	// modelToView yields null, no scrolling is done.
	if(targetToGoTo.url != null) { // different document
	    ret = openDocument(view, targetToGoTo.url);
	} else {
	    Element target = targetToGoTo.element;
	    view.selectNode(target);
	    view.ensureViewIsExpanded(target);

	    Rectangle rect = view.modelToView(target);
	    if(rect != null) {
		view.makeRectangleTopVisible(rect);
	    }

	    ret = null;
	}

	// The location recorded before moving is added to the navigation history only when navigation
	// did not fail.
	if(ret != EXECUTION_FAILED) {
	    NavigationHistory.add(location);
	}
	return ret;
    }

    // Returns null on success, EXECUTION_FAILED otherwise.

    protected Object openDocument(DocumentView view, URL docURL)
    {
	// Delegates to the "XXE.edit" command with a "[confirm] " prefixed URL; it fails when that
	// command is missing or its prepare step refuses.
	String confirmOpenDoc = "[confirm] " + docURL.toExternalForm();
	Command command = Commands.getCommand("XXE.edit");

        if(command != null && command.prepareCommand(view, confirmOpenDoc, -1, -1)) {
            command.executeCommand(view, confirmOpenDoc, -1, -1);
            return null;
	} else {
	    return EXECUTION_FAILED;
	}
    }

    /**
     * For a link to another document without a ref, the target is that document's root, given by
     * URL. With a ref, the anchor is first looked for as an element in doc; if none is found, an
     * unverified anchor URL is still offered. For links into this document, a null ref means the
     * root element, and an anchor that is not found adds nothing.
     */
    private void findAnchor(List<Link> linkList, Document doc, URL docURL, 
	List<Target> targetList)
    {
	for(Link link : linkList) {
	    Anchor anchor;

	    if(link.url != null && !link.url.equals(docURL)) {
		if(link.ref == null) {
		    anchor = new Anchor(link.type, ROOT_ANCHOR_NAME);
		    addTarget(targetList, new Target(anchor, link.url));
		} else {
		    anchor = new Anchor(link.type, link.ref);
		    Element target = LinkHandlers.findAnchor(anchor, doc, true, link.url);
		    if(target != null) {
			addTarget(targetList, new Target(anchor, target));
		    } else {
			// Not found but worth a try.
			URL anchorURL = LinkXPointerScheme.getAnchorURL(link.url, anchor);
			addTarget(targetList, new Target(anchor, anchorURL));
		    }
		}
	    } else {
		Element target;
		if(link.ref == null) {
		    anchor = new Anchor(link.type, ROOT_ANCHOR_NAME);
		    target = doc.getRootElement();
		} else {
		    anchor = new Anchor(link.type, link.ref);
		    target = LinkHandlers.findAnchor(anchor, doc, true, link.url);
		}
		if(target != null) {
		    addTarget(targetList, new Target(anchor, target));
		}
	    }
	}
    }

    /**
     * contains uses Target.equals, so a second target naming the same element or an equal URL is
     * dropped.
     */
    private void addTarget(List<Target> targetList, Target target)
    {
	// Avoid duplicates.
	if(!targetList.contains(target)) {
	    targetList.add(target);
	}
    }

    /**
     * For each anchor, builds the link that would point at it from sourceURL and collects each
     * element in doc carrying such a link. Inside an included portion, sourceURL is the portion's
     * own source, not the host document; with no URL, nothing is searched.
     */
    private void findLink(List<Anchor> anchorList, Document doc, URL docURL,
	List<Target> targetList)
    {
	// If startElement is inside an included portion of document, search
	// for links pointing to the source document of the included portion.

	URL sourceURL;
	if(startElement.lookupInclusion() != null) {
	    sourceURL = startElement.getSourceURL();
	} else {
	    sourceURL = docURL;
	}
	if(sourceURL == null) {
	    return;
	}

        for(Anchor anchor : anchorList) {
	    String ref = (anchor.name == ROOT_ANCHOR_NAME ? null : anchor.name);
	    Link link = new Link(anchor.type, sourceURL, ref);
	    Element source = LinkHandlers.findLink(link, doc, true);
	    if(source != null) {
		addTarget(targetList, new Target(link, source));
	    }
	}
    }

    /**
     * For each start link, the element returned by findLinkBefore for startElement becomes a
     * target.
     */
    private void findPreviousLink(List<Link> linkList, Document doc, URL docURL,
	List<Target> targetList)
    {
	for(Link link : linkList) {
	    Element target = LinkHandlers.findLinkBefore(link, startElement, true);
	    if(target != null) {
		addTarget(targetList, new Target(link, target));
	    }
	}	
    }

    /**
     * Same as findPreviousLink but looks after startElement.
     */
    private void findNextLink(List<Link> linkList, Document doc, URL docURL,
	List<Target> targetList)
    {
	for(Link link : linkList) {
	    Element target = LinkHandlers.findLinkAfter(link, startElement, true);
	    if(target != null) {
		addTarget(targetList, new Target(link, target));
	    }
	}
    }

    /**
     * Returns false when there is no document set, the user declines, or the current document is
     * not a member. Otherwise it runs the op-specific cross-document search and returns true, even
     * if nothing was found.
     */
    private boolean searchOtherDocs(DocumentView view, Document doc, URL docURL,
        String noTargetMessage, List<Target> targetList)
    {
	DocumentSet documentSet = (DocumentSet)doc.getProperty(
            com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
        if(documentSet == null) {
            return false;
        }

	// The dialog is shown until the user accepts it with the checkbox ticked.
	boolean searchInOtherDocs = true;
	if(!stopConfirm[0]) {
	    searchInOtherDocs = confirmSearchInOtherDocs(view.getPanel(),
		noTargetMessage + "\n" + Msg.msg("SL.searchInOtherDocs"),
		stopConfirm);
	}
	if(!searchInOtherDocs) {
	    return false;
	}
    
        URL[] urls = documentSet.getMemberURLs();

        // ---

        if(ArrayUtil.indexOf(urls, docURL) < 0) {
            urls = null;
        }
        if(urls == null) {
            return false;
        }

        LinkType[] linkTypes = LinkHandler.getLinkTypes(doc);

	switch (op) {
	case SOURCE:
	    findLink(startAnchorList, linkTypes, urls, docURL, targetList);
	    break;

	case TARGET:
	    findAnchor(startLinkList, linkTypes, urls, docURL, targetList);
	    break;
	    
	case NEXT_SOURCE:
	    findNextLink(startLinkList, linkTypes, urls, docURL, targetList);
	    break;
	    
	case PREVIOUS_SOURCE:
	    findPreviousLink(startLinkList, linkTypes, urls, docURL, targetList);
	    break;
	    
	case OPPOSITE_END:
	    findAnchor(startLinkList, linkTypes, urls, docURL, targetList);
	    findLink(startAnchorList, linkTypes, urls, docURL, targetList);
	    break;

	default:
	    break;
	}

        return true;
    }

    /**
     * On OK, the checkbox state is stored into stopConfirm[0] and true is returned; on cancel or
     * close, the flag is left as it was and false is returned.
     */
    private static boolean confirmSearchInOtherDocs(Component parent, 
	String message, boolean[] stopConfirm)
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new MultiLineJLabel(message), BorderLayout.NORTH);

        // ---

        JCheckBox doNoShowThisDialogAgain = new JCheckBox(
            Msg.msg("SL.doNotShowThisDialogAgain"));
	doNoShowThisDialogAgain.setSelected(stopConfirm[0]);
        panel.add(doNoShowThisDialogAgain, BorderLayout.SOUTH);

        if(JOptionPane.showConfirmDialog(AWTUtil.getDialogAnchor(parent),
        panel, Msg.msg("confirm"), JOptionPane.OK_CANCEL_OPTION) == 
        JOptionPane.OK_OPTION) {
            stopConfirm[0] = doNoShowThisDialogAgain.isSelected();
            return true;
        } else {
	    return false;
	}
    }

    /**
     * Loads the anchors of each other member document in order and checks every link with a null
     * url against them. A matched link gets a URL target and is nulled out, so the first document
     * holding its anchor wins. The search stops as soon as the remaining count nLinks reaches
     * zero.
     */
    private void findAnchor(List<Link> linkList, LinkType[] linkTypes,
	URL[] urls, URL docURL, List<Target> targetList)
    {
	int nLinks = linkList.size();
	Link[] links = new Link[nLinks];
	linkList.toArray(links);

        // ---

        for(URL url : urls) {
            if(url.equals(docURL)) {
                continue;
            }

            // ---

            ShowStatus.showStatus(Msg.msg("SL.searchingInOtherDoc",
                URLUtil.toLabel(url)));

	    // A document that fails to load is skipped rather than ending the search.
	    Anchors allAnchors = null;
	    try {
		allAnchors = Anchors.getAnchors(url, linkTypes);
	    } catch(IOException e) {
		// Proceed to next url.
	    }
	    if(allAnchors == null) {
		continue;
	    }
	    
            // ---

	    for(int i = 0; i < links.length; ++i) {
		Link link = links[i];
		if(link == null || link.url != null) {
		    continue;
		}

		Anchor anchor = new Anchor(link.type, link.ref);
		if(allAnchors.contains(anchor)) {
		    URL anchorURL = LinkXPointerScheme.getAnchorURL(url, anchor);
		    addTarget(targetList, new Target(anchor, anchorURL));

		    if(--nLinks == 0) {
			// Post condition reached: we have found targets for
			// all source links.
			return;
		    }
		    links[i] = null; // link being searched for now found.
		}
	    }
        }
    }

    /**
     * Checks every other member document for a link equivalent to one from sourceURL to each
     * anchor. The first document containing it supplies a URL target, and that anchor is then no
     * longer searched.
     */
    private void findLink(List<Anchor> anchorList, LinkType[] linkTypes,
	URL[] urls, URL docURL, List<Target> targetList)
    {
	URL sourceURL;
	if(startElement.lookupInclusion() != null) {
	    sourceURL = startElement.getSourceURL();
	} else {
	    sourceURL = docURL;
	}
	if(sourceURL == null) {
	    return;
	}

	int nAnchors = anchorList.size();
	Anchor[] anchors = new Anchor[nAnchors];
	anchorList.toArray(anchors);

        // ---

        for(URL url : urls) {
            if(url.equals(docURL)) {
                continue;
            }

            // ---

            ShowStatus.showStatus(Msg.msg("SL.searchingInOtherDoc",
                URLUtil.toLabel(url)));

	    Links allLinks = null;
	    try {
		allLinks = Links.getLinks(url, linkTypes);
	    } catch(IOException e) {
		// Proceed to next url.
	    }
	    if(allLinks == null) {
		continue;
	    }

	    // ---

	    for(int i = 0; i < anchors.length; ++i) {
		Anchor anchor = anchors[i];
		if(anchor == null) {
		    continue;
		}

		String ref = (anchor.name == ROOT_ANCHOR_NAME ? null : anchor.name);
		Link link = new Link(anchor.type, sourceURL, ref);
		if(allLinks.containsEquivalentLink(link)) {
		    URL linkURL = LinkXPointerScheme.getLinkURL(url, link);
		    addTarget(targetList, new Target(link, linkURL));

		    if(--nAnchors == 0) {
			// Post condition reached: we have found source links
			// for all anchors.
			return;
		    }
		    anchors[i] = null; // anchor being searched for now found.
		}
	    }
        }
    }

    /**
     * Walks the members before the current one in reverse: with urls [a, b, c, d] and the current
     * document c at index 2, it searches b then a. At index 0, or when not found, nothing is
     * searched.
     */
    private void findPreviousLink(List<Link> linkList, LinkType[] linkTypes,
	URL[] urls, URL docURL, List<Target> targetList)
    {
        int iStartDoc = ArrayUtil.indexOf(urls, docURL);
        if(iStartDoc > 0) {
	    findOtherLink(linkList, linkTypes, urls, iStartDoc-1, -1, targetList);
        }
    }

    /**
     * With urls [a, b, c, d] and the current document b at index 1, it searches c then d; the last
     * member has no next document.
     */
    private void findNextLink(List<Link> linkList, LinkType[] linkTypes,
	URL[] urls, URL docURL, List<Target> targetList)
    {
        int iStartDoc = ArrayUtil.indexOf(urls, docURL);
        if(iStartDoc >= 0 && iStartDoc + 1 < urls.length) {
            findOtherLink(linkList, linkTypes, urls, iStartDoc+1, urls.length,
		targetList);
        }
    }

    /**
     * For each link, the first document in walking order holding an equivalent link gives a URL
     * target for that link. Found links are nulled so they are not matched twice, and the walk
     * ends when none remain.
     */
    private void findOtherLink(List<Link> linkList, LinkType[] linkTypes,
	URL[] urls, int start, int end, List<Target> targetList)
    {
	// Single loop on the documents from urls[start] towards urls[end],
	// end excluded (backwards if start > end), with an inner loop
	// on the links still being searched for.
    
	int nLinks = linkList.size();
	Link[] links = new Link[nLinks];
	linkList.toArray(links);

	// The step is +1 or -1 depending on direction; end is never visited, so -1 and urls.length are
	// valid stop values.
	for(int i = start; i != end; i += (start < end ? 1 : -1)) {
	    URL url = urls[i];
            ShowStatus.showStatus(Msg.msg("SL.searchingInOtherDoc",
                URLUtil.toLabel(url)));

	    Links allLinks = null;
	    try {
		allLinks = Links.getLinks(url, linkTypes);
	    } catch(IOException e) {
		// Proceed to next url.
	    }
	    if(allLinks == null) {
		continue;
	    }

	    for(int j = 0; j < links.length; ++j) {
		Link link = links[j];
		if(link == null) {
		    continue;
		}

		if(allLinks.containsEquivalentLink(link)) {
		    URL linkURL = LinkXPointerScheme.getLinkURL(url, link);
		    addTarget(targetList, new Target(link, linkURL));
		    
		    if(--nLinks == 0) {
			// Post condition reached: we have found source or
			// next or previous links for all links.
			return;
		    }
		    links[j] = null;	
		}
	    }
	}
    }

    /**
     * Renders each Target as an HTML label. The label has an optional link type tag, then the
     * link's href and ref or the anchor name, then a small tinted note: the relative document path
     * for URL targets, or the element's tag and a short description for element targets.
     */
    private static final class TargetRenderer extends DefaultListCellRenderer
    {
	private final URL docURL;
	private ImageIcon selectLinkIcon;
	private ImageIcon selectAnchorIcon;
	private String infoFg;

	public TargetRenderer(URL docURL)
	{
	    this.docURL = docURL;
	    setIconTextGap(1);
	}

	public Component getListCellRendererComponent(JList list, Object value,
	int index, boolean isSelected, boolean cellHasFocus)
	{
	    ImageIcon icon = null;

	    // Icons and the note colour are built once, from the first list's foreground; the blue
	    // component is raised to at least 192, so black (0,0,0) gives (0,0,192).
	    if(selectLinkIcon == null) {
		Color fg = list.getForeground();
		Color infoFgColor = new Color(
		    fg.getRed(), fg.getGreen(), Math.max(192, fg.getBlue()));
		infoFg = AWTUtil.toHexString(infoFgColor);

		// ---

		selectLinkIcon = new ImageIcon(Icon.get("link", infoFgColor));

		selectAnchorIcon = 
		    new ImageIcon(Icon.get("left-target", infoFgColor));
	    }

	    // ---

	    if(value instanceof Target) {
		Target target = (Target)value;
		StringBuilder buffer = new StringBuilder("<html>");

		String typeName;
		if(target.link != null) {
		    icon = selectLinkIcon;
		    typeName = target.link.type.getName();
		} else {
		    icon = selectAnchorIcon;
		    typeName = target.anchor.type.getName();
		}
		// The type name is shown only when it is not "default", escaped since it goes into HTML.
		if(!typeName.equals("default")) {
		    buffer.append("<small style=\"color: ");
		    buffer.append(infoFg);
		    buffer.append(";\">[");
		    XMLText.escapeXML(typeName, buffer);
		    buffer.append("]</small> ");
		}

		// ---

		if(target.link != null) {
		    Link link = target.link;

		    // A document part is shown only for links to another document, as a path relative to
		    // the current document.
		    if(link.url != null && !link.url.equals(docURL)) {
			String href = URLUtil.getRawRelativePath(link.url, docURL);
			XMLText.escapeXML(href, buffer);
		    }
		    if(link.ref != null) {
			if(link.url != null) {
			    buffer.append('#');
			    // e.g., book.xml#anchorName 
			}
			// else
			// e.g., #anchorName
			XMLText.escapeXML(link.ref, buffer);
		    }
		} else {
		    XMLText.escapeXML(target.anchor.name, buffer);
		}

		buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;<small style=\"color: ");
		buffer.append(infoFg);
		buffer.append(";\">");

		// For URL targets the note shows the relative path with its fragment removed, so only the
		// document is named.
		if(target.url != null) {
		    String url = URLUtil.getRawRelativePath(target.url, docURL);
		    url = URIComponent.setFragment(url, null);
		    XMLText.escapeXML(url, buffer);
		} else {
		    Element targetNode = target.element;

		    buffer.append("&lt;");
		    XMLText.escapeXML(
			targetNode.getName().format(false, targetNode), buffer);
		    buffer.append("&gt;");

		    String text = targetNode.getDescription(30);
		    if(text != null) {
			XMLText.escapeXML(text, buffer);
		    }
		}

		buffer.append("</small>");
		
		// ---

		value = buffer.toString(); 
	    }

	    // Non-Target values pass through unchanged; Target values have already been replaced by
	    // the HTML string, which the superclass label renders.
	    Component c = super.getListCellRendererComponent(
		list, value, index, isSelected, cellHasFocus);
	    if(icon != null) {
		((JLabel)c).setIcon(icon);
	    }
	    return c;
	}
    }

    /**
     * Dialog listing the targets in a plain-font list drawn by TargetRenderer; a single click
     * chooses an item.
     */
    private static final class TargetChooser extends ItemChooserDialog
    {
        public TargetChooser(DocumentPane panel, URL docURL)
        {
            super(panel, Msg.msg("SL.chooseDestination"), 10, 60);

            Font listFont = list.getFont();
            list.setFont(new Font(listFont.getFamily(), Font.PLAIN,
                                  listFont.getSize()));
	    list.setCellRenderer(new TargetRenderer(docURL));

            setSingleClick(true);
        }
    }

    /**
     * Each constructor sets exactly one of link or anchor and exactly one of element or url. A url
     * marks a target in another document, and an element marks one in the current document.
     */
    private static final class Target
    {
	public final Link link;
	public final Anchor anchor;
	public final Element element;
	public final URL url;

	public Target(Link link, Element element)
	{
	    this.link = link;
	    this.anchor = null;
	    this.element = element;
	    this.url = null;
	}

	public Target(Link link, URL url)
	{
	    this.link = link;
	    this.anchor = null;
	    this.element = null;
	    this.url = url;
	}

	public Target(Anchor anchor, Element element)
	{
	    this.link = null;
	    this.anchor = anchor;
	    this.element = element;
	    this.url = null;
	}

	public Target(Anchor anchor, URL url)
	{
	    this.link = null;
	    this.anchor = anchor;
	    this.element = null;
	    this.url = url;
	}

	/**
	 * Element targets compare by identity and URL targets by URL equality, so a link and an anchor
	 * reaching the same element count as the same target.
	 */
	public boolean equals(Object object)
	{
	    if(object == null || !(object instanceof Target)) {
		return false;
	    }
	    Target other = (Target)object;

	    // Two targets are equal if they designate the same element or
	    // the same URL.
	    return (element != null && element == other.element) ||
		(url != null && url.equals(other.url));
	}
    }

    /**
     * Each constant matches one command word checked in prepare: "target", "source", "nextSource",
     * "previousSource", "oppositeEnd".
     */
    private static enum Op
    {
	TARGET,
	SOURCE,
	NEXT_SOURCE,
	PREVIOUS_SOURCE,
	OPPOSITE_END
    }
}
