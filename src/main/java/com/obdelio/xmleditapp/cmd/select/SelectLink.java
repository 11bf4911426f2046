/*
 * Navigates from the selected element to the other end of a link: a link's target anchor, the
 * links that point at an anchor, the next or previous element carrying the same link, or both
 * directions at once. prepare reads an optional "[type]" prefix and an operation name, then builds
 * or reuses a cache of the Link and Anchor values parsed from the start element. doExecute
 * searches the current document first, and the other members of its document set only when nothing
 * was found and the user agrees. If several targets are found, the user picks one in a chooser;
 * the command then selects the element or opens another document, and records the earlier location
 * in the navigation history. prepare must succeed before doExecute, since doExecute reads op and
 * the cached lists that prepare fills.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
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
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * State kept between calls: op and the start lists are written by prepare and read by doExecute,
 * while stopConfirm lasts as long as the command instance.
 */
public class SelectLink extends RecordableCommand
{
    public SelectLink()
    {
    }

    /**
     * Returns true only when the chosen operation has something to work from. The accepted form is
     * "[linkType] operation", for example "[xref] target", which restricts parsing to the link
     * type named xref. On every failing path the cache is cleared, so a later prepare always
     * parses again.
     */
    public boolean prepare(DocumentView view, String param, int x, int y)
    {
        Document doc = view.getDocument();

        if (doc != null && param != null)
        {
            String linkTypeName = null;
            // Any text before the '[' is dropped, so "x[t] source" gives the type "t" and the
            // operation "source". An empty pair such as "[] target" is not stripped; it stays in
            // param and fails the operation test below.
            int leftBracket = param.indexOf('[');

            if (leftBracket >= 0)
            {
                int rightBracket = param.indexOf(']', leftBracket+1);
                if (rightBracket > leftBracket+1)
                {
                    linkTypeName = param.substring(leftBracket+1, 
                                                   rightBracket).trim();
                    param = param.substring(rightBracket+1).trim();
                }
            }

            // Names are matched exactly. Without brackets, param is not trimmed, so " target" is
            // rejected.
            if (param.equals("target"))
            {
                op = Op.TARGET;
            }
            else if (param.equals("source"))
            {
                op = Op.SOURCE;
            }
            else if (param.equals("nextSource"))
            {
                op = Op.NEXT_SOURCE;
            }
            else if (param.equals("previousSource"))
            {
                op = Op.PREVIOUS_SOURCE;
            }
            else if (param.equals("oppositeEnd"))
            {
                op = Op.OPPOSITE_END;
            }
            else
            {
                // Invalid parameters.

                clearCache();
                return false;
            }

            // The start element is the key of the cache. Without a selection the command is
            // disabled.
            Element startElement = view.getSelectedElement(true);

            if (startElement == null)
            {
                clearCache();
                return false;
            }

            // The cache is rebuilt when the selected element is a different instance, when there
            // is no undo manager (a state of -1 makes every call parse again), when the document
            // changed since the last parse, or when the type filter changed.
            if (startElement != this.startElement ||
                this.documentState < 0 || 
                this.documentState != getDocumentState(doc) ||
                !ObjectUtil.equals(linkTypeName, this.linkTypeName))
            {
                // Lazy parse.

                clearCache();
                // initCache fails only when the named link type is not declared for the document.
                // The cache then stays cleared and the command is disabled.
                if (!initCache(view, doc, linkTypeName, startElement))
                {
                    return false;
                }
            }
  
            // TARGET and the next/previous searches need links on the start element, SOURCE needs
            // anchors, and OPPOSITE_END needs either one.
            switch (op)
            {
            case TARGET:
            case NEXT_SOURCE:
            case PREVIOUS_SOURCE:
                return startLinkList.size() > 0;
            case SOURCE:
                return startAnchorList.size() > 0;
            case OPPOSITE_END:
                return startAnchorList.size() > 0 || startLinkList.size() > 0;
            default:
                return false;
            }
        }

        clearCache();
        return false;
    }

    /**
     * The undo manager's state counter serves as a cheap marker of change. The value is -1 when
     * the document has no undo manager.
     */
    private static int getDocumentState(Document doc)
    {
        UndoManager undoManager = (UndoManager) doc.getProperty(
            Constants.UNDO_MANAGER_PROPERTY);

        return undoManager != null ? undoManager.getDocumentState() : -1;
    }

    /**
     * startElement is set before any list is filled in initCache, so a null startElement means the
     * lists are already empty and there is nothing to reset.
     */
    private void clearCache()
    {
        if (this.startElement != null)
        {
            this.startElement = null;
            this.documentState = -1;
            this.linkTypeName = null;
            this.startLinkList.clear();
            this.startAnchorList.clear();
        }
    }

    /**
     * Fills startLinkList and startAnchorList from every link type declared for the document, or
     * from only the one named by linkTypeName. Returns false without touching the cache when that
     * name matches no declared type.
     */
    private boolean initCache(DocumentView view, Document document, 
                              String linkTypeName, Element startElement)
    {
        LinkType[] linkTypes = LinkHandler.getLinkTypes(document);

        if (linkTypeName != null)
        {
            LinkType linkType = null;

            // The first type whose name matches wins. Later types with the same name are ignored.
            for (LinkType lt : linkTypes)
            {
                if (linkTypeName.equals(lt.getName()))
                {
                    linkType = lt;
                    break;
                }
            }

            if (linkType != null)
            {
                linkTypes = new LinkType[] { linkType };
            }
            else 
            {
                return false;
            }
        }

        // The cache keys are stored before parsing, so clearCache can reset everything parseLink
        // adds below.
        this.linkTypeName = linkTypeName;
        this.startElement = startElement;
        this.documentState = getDocumentState(document);

        ElementType elementType = null;
        Structure structure = null;
        
        for (LinkType linkType : linkTypes)
        {
            LinkParser linkParser = linkType.getLinkParser();

            // The element type and structure are fetched at most once, and only if some link type
            // needs them. Fetching them calls editElement on the start element and then reads the
            // editor's structure info.
            if (elementType == null && linkType.needsElementType())
            {
                ElementEditor ee = view.getElementEditor();

                ee.editElement(startElement);

                StructureInfo info = ee.getEditedElementStructureInfo();

                elementType = info.elementType;
                structure = info.structure;
            }
            
            // linkList and anchorList are scratch buffers shared by all link types, so they are
            // emptied for each type before parsing. errorList is not cleared here.
            linkList.clear();
            anchorList.clear();

            // The returned int is a bit set: bit 1 means links were found and bit 2 means anchors
            // were found. The results are copied out of the scratch buffers into the typed start
            // lists.
            int type = linkParser.parseLink(startElement, 
                                            elementType, structure, 
                                            linkList, anchorList, errorList);
            
            // Bit 1: links found.
            if ((type & 1) != 0)
            {
                // linkList holds pairs of slots, a URL then a ref. For example, four slots [u1,
                // "a", null, "b"] give Link(type, u1, "a") and Link(type, null, "b"). A null URL
                // marks a link inside the same document.
                int count = linkList.size;
                Object[] list = linkList.list;

                for (int i = 0; i < count; i += 2)
                {
                    Link link = new Link(linkType, (URL) list[i], (String) list[i+1]);
                    startLinkList.add(link);
                }
            }

            // Bit 2: anchors found.
            if ((type & 2) != 0)
            {
                // Each anchor name becomes one Anchor tagged with the current link type.
                int count = anchorList.size;
                String[] list = anchorList.list;

                for (int i = 0; i < count; ++i)
                {
                    Anchor anchor = new Anchor(linkType, list[i]);
                    startAnchorList.add(anchor);
                }
            }
        }

        // The root element also serves as an implicit anchor for each link type. findLink turns
        // this name into a link with no ref, which matches links that point to the whole document.
        if (startElement.getParentElement() == null)
        {
            // Add default destination.

            for (LinkType linkType : linkTypes)
            {
                Anchor anchor = new Anchor(linkType, ROOT_ANCHOR_NAME);
                startAnchorList.add(anchor);
            }
        }

        return true;
    }

    // -----------------------------------------------------------------------
    // Execute
    // -----------------------------------------------------------------------

    protected Object doExecute(DocumentView view, String param,
                               int x, int y)
    {
        // doExecute relies on op and the start lists left by a successful prepare. currentDocURL
        // may be null, and in that case the source searches return nothing.
        Document document = view.getDocument();
        URL currentDocURL = document.getSourceURL();

        ArrayList<Target> targetList = new ArrayList<Target>();
        String errorMsg = null;

        // Each case also picks the status message that is shown if nothing is found. OPPOSITE_END
        // gathers both directions into one list, and addTarget drops any duplicates.
        switch (op)
        {
        case TARGET:
            findAnchor(startLinkList, document, currentDocURL, targetList);
            errorMsg = Msg.msg("SL.targetNotFound");
            break;
        case SOURCE:
            findLink(startAnchorList, document, currentDocURL, targetList);
            errorMsg = Msg.msg("SL.sourceNotFound");
            break;
        case NEXT_SOURCE:
            findNextLink(startLinkList, document, currentDocURL, targetList);
            errorMsg = Msg.msg("SL.nextSourceNotFound");
            break;
        case PREVIOUS_SOURCE:
            findPreviousLink(startLinkList, document, currentDocURL, targetList);
            errorMsg = Msg.msg("SL.previousSourceNotFound");
            break;
        case OPPOSITE_END:
            findAnchor(startLinkList, document, currentDocURL, targetList);
            findLink(startAnchorList, document, currentDocURL, targetList);
            errorMsg = Msg.msg("SL.oppositeEndNotFound");
            break;            
        }

        int targetCount = targetList.size(); 

        // Other documents are considered only when the local search found nothing. searchOtherDocs
        // returns true only if it actually searched, and only then is the count read again.
        if (targetCount == 0 &&
            searchOtherDocs(view, document, currentDocURL, errorMsg, targetList))
        {
            targetCount = targetList.size(); 
        }

        if (targetCount == 0)
        {
            // Not found.

            ShowStatus.showStatus(view.getPanel(), errorMsg);
            // A failure shows only a status message, with no dialog.
            return EXECUTION_FAILED;
        }
        
        Target target = null;

        // With several candidates the user chooses, starting from the first. Cancelling the
        // chooser fails the command without moving the selection.
        if (targetCount > 1)
        {
            // Prompt the user to choose one among several candidates.
            
            Target[] targetArray = new Target[targetCount];
            targetList.toArray(targetArray);

            target = (Target) new TargetChooser((DocumentPane) view.getPanel(),
                                                currentDocURL).
                              chooseItem(targetArray, 0);
            if (target == null)
            {
                return EXECUTION_FAILED;
            }
        }
        else
        {
            target = targetList.get(0);
        }
                                    
        // The location is captured before any move, so the history entry records where the user
        // came from.
        NavigationHistory.Location location =
            NavigationHistory.locationFromMarks(view.getMarkManager());

        Object result = null;

        // A Target carries either a URL or an element. A URL means the destination lies in another
        // document, or was only located by address.
        if (target.url != null)
        {
            // Must open another document.
            
            result = openDocument(view, target.url);
        }
        else
        {
            // Ok, just go to this element.
            
            Element element = target.element;
            // The element is selected, its view is expanded, and then it is scrolled so that its
            // top is visible. If modelToView returns null, the scroll step is skipped.
            view.selectNode(element);
            view.ensureViewIsExpanded(element);
            
            Rectangle r = view.modelToView(element);
            if (r != null)
            {
                view.makeRectangleTopVisible(r);
            }
        }

        // openDocument returns null on success, so the history entry is added on success and for
        // in-document moves, but not when opening failed.
        if (result != EXECUTION_FAILED)
        {
            NavigationHistory.add(view.getPanel(), location);
        }
        
        return result;
    }

    /**
     * Delegates to the command registered as "XXE.edit" and passes the URL after a "[confirm]"
     * prefix. Returns null if that command exists and prepares successfully, and EXECUTION_FAILED
     * otherwise.
     */
    protected Object openDocument(DocumentView view, URL url)
    {
        String url_param = "[confirm] " + url.toExternalForm();
        
        Command cmd = Commands.getCommand("XXE.edit");

        if (cmd != null && cmd.prepareCommand(view, url_param, -1, -1)) 
        {
            cmd.executeCommand(view, url_param, -1, -1);
            return null;
        }
        else
        {
            return EXECUTION_FAILED;
        }
    }

    /**
     * Resolves each start link to its target anchor. A link with no URL, or with the current
     * document's URL, is looked up locally; for any other link, a found element is used if there
     * is one, else an address built from the link.
     */
    private void findAnchor(List<Link> linkList, Document document, 
                            URL currentDocURL, List<Target> targetList)
    {
        for (Link link : linkList)
        {
            if (link.url == null || link.url.equals(currentDocURL))
            {
                // Intra-document destination.

                Anchor anchor;
                Element targetElement;

                // A link with no ref points at the whole document, so its target is the root
                // element under the root anchor name.
                if (link.ref == null)
                {
                    anchor = new Anchor(link.type, ROOT_ANCHOR_NAME);
                    targetElement = document.getRootElement();
                }
                else
                {
                    anchor = new Anchor(link.type, link.ref);
                    targetElement = LinkHandlers.findAnchor(anchor, document,
                                                            true, link.url); 
                }

                // An anchor that cannot be found in the current document adds nothing.
                if (targetElement != null)
                {
                    addTarget(targetList, new Target(anchor, targetElement));
                }
            }
            else 
            {
                // Inter-document destination.

                Anchor anchor;

                // A link to another document with no ref is kept as that document's URL, so the
                // whole document will be opened.
                if (link.ref == null)
                {
                    anchor = new Anchor(link.type, ROOT_ANCHOR_NAME);

                    URL targetURL = link.url;
                    addTarget(targetList, new Target(anchor, targetURL));
                }
                else
                {
                    anchor = new Anchor(link.type, link.ref);

                    // Try to find the anchor in the other document. Not an error 
                    // if we fail to find this anchor.

                    Element targetElement = LinkHandlers.findAnchor(anchor, 
                                                                    document,
                                                                    true, 
                                                                    link.url);

                    if (targetElement != null)
                    {
                        addTarget(targetList, new Target(anchor, targetElement));
                    }
                    else 
                    {
                        // When the anchor element cannot be found, the target becomes a URL made
                        // from the link's document plus the anchor. Opening that URL lets the
                        // other document resolve the anchor.
                        URL targetURL = LinkXPointerScheme.getAnchorURL(link.url, anchor);
                        addTarget(targetList, new Target(anchor, targetURL));
                    }
                } 
            }
        }
    }

    /**
     * Duplicates are detected through Target.equals, which compares the element instance or the
     * URL. Two routes to the same destination therefore show up only once in the chooser.
     */
    private void addTarget(List<Target> targetList, Target target)
    {
        if (!targetList.contains(target))
        {
            targetList.add(target);
        }
    }

    /**
     * Finds the elements in the current document whose links point at one of the start anchors.
     * Each search link is built from the URL of the document the start element came from.
     */
    private void findLink(List<Anchor> anchorList, Document document,
                          URL currentDocURL, List<Target> targetList)
    {
        URL url;
        
        // For an element that comes from an included document, links must name the included
        // document's URL, not the URL of the document being edited.
        if (startElement.lookupInclusion() != null)
        {
            // The start element comes from an included document.
                
            url = startElement.getSourceURL();
        }
        else
        {
            url = currentDocURL;
        }

        // Without a source URL no search link can be built, so nothing is added.
        if (url == null)
        {
            return;
        }

        for (Anchor anchor : anchorList)
        {
            // This is an identity test: only anchors created with the ROOT_ANCHOR_NAME constant
            // itself are treated as the root and become links with no ref.
            String linkRef = anchor.name == ROOT_ANCHOR_NAME ?
                             null : anchor.name;
            Link link = new Link(anchor.type, url, linkRef);     
            Element targetElement = LinkHandlers.findLink(link, document, true);

            if (targetElement != null)
            {
                addTarget(targetList, new Target(link, targetElement));
            }
        }
    }

    /**
     * For each start link, finds an element before the start element in this document that has the
     * same link. Each link can add at most one target.
     */
    private void findPreviousLink(List<Link> linkList, Document document, 
                                  URL currentDocURL, List<Target> targetList)
    {
        for (Link link : linkList)
        {
            Element targetElement = LinkHandlers.findLinkBefore(link,
                                                                startElement,
                                                                true);
            if (targetElement != null)
            {
                addTarget(targetList, new Target(link, targetElement));
            }
        }
    }

    /**
     * The same as findPreviousLink, but it looks for the following element that has the same link.
     */
    private void findNextLink(List<Link> linkList, Document document,
                              URL currentDocURL, List<Target> targetList)
    {        
        for (Link link : linkList)
        {
            Element targetElement = LinkHandlers.findLinkAfter(link, startElement, 
                                                               true);
            if (targetElement != null)
            {
                addTarget(targetList, new Target(link, targetElement));
            }
        }
    }

    /**
     * Offers to run the current operation over the other members of the document set. Returns true
     * only if the search was actually run, whatever it found. It returns false when there is no
     * document set, when the user declines, or when the current document is not a member.
     */
    private boolean searchOtherDocs(DocumentView view, Document document,
                                    URL currentDocURL, String errorMsg, 
                                    List<Target> targetList)
    {
        Container anchorContainer = view.getPanel();

        DocumentSet docSet = (DocumentSet) 
            document.getProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

        if (docSet != null)
        {
            boolean reallySearchInOtherDocs = true;

            // stopConfirm is a one-element array, so the static dialog method can write the
            // checkbox state back. Once the user confirms with the box ticked, later searches by
            // this command instance skip the dialog.
            if (!stopConfirm[0])
            {
                String msg = errorMsg + "\n" + 
                             Msg.msg("SL.searchInOtherDocs");

                reallySearchInOtherDocs = confirmSearchInOtherDocs(anchorContainer, msg,
                                                                   stopConfirm);
            }

            if (reallySearchInOtherDocs)
            {
                URL[] memberURLs = docSet.getMemberURLs();
                                                           
                // Searching is limited to sets that list the current document. The next/previous
                // searches also rely on its position in the list.
                int i = ArrayUtil.indexOf(memberURLs, currentDocURL);
                if (i < 0)
                {
                    // Not a member of the current docset: do not search in
                    // docset.
                    memberURLs = null;
                }
  
                if (memberURLs != null)
                {
                    // The link type list is read again here without the "[type]" filter, but the
                    // start lists still hold only the values parsed under the filter.
                    LinkType[] linkTypes = LinkHandler.getLinkTypes(document);
                    
                    // Mirrors the operations in doExecute, but each search here reads member
                    // documents by URL and yields URL targets only.
                    switch (op)
                    {
                    case TARGET:
                        findAnchor(startLinkList, linkTypes,
                                   memberURLs, currentDocURL, targetList,
                                   anchorContainer);
                        break;
                    case SOURCE:
                        findLink(startAnchorList, linkTypes,
                                 memberURLs, currentDocURL, targetList,
                                 anchorContainer);
                        break;
                    case NEXT_SOURCE:
                        findNextLink(startLinkList, linkTypes,
                                     memberURLs, currentDocURL, targetList,
                                     anchorContainer);
                        break;
                    case PREVIOUS_SOURCE:
                        findPreviousLink(startLinkList, linkTypes,
                                         memberURLs, currentDocURL, targetList,
                                         anchorContainer);
                        break;
                    case OPPOSITE_END:
                        findAnchor(startLinkList, linkTypes,
                                   memberURLs, currentDocURL, targetList,
                                   anchorContainer);
                        findLink(startAnchorList, linkTypes,
                                 memberURLs, currentDocURL, targetList,
                                 anchorContainer);
                        break;
                    }

                    // Searched in other documents whether anything was found 
                    // or not!
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows an OK/Cancel dialog with the message and a "do not show again" checkbox. The checkbox
     * starts from the current flag. The flag is written back only on OK, so cancelling leaves it
     * unchanged.
     */
    private static boolean confirmSearchInOtherDocs(Component parentComponent, 
                                                    String msg, boolean[] stopConfirm)
    {
        JPanel inputPane = new JPanel(DialogUtil.pxBorderLayout(5, 5));

        MultiLineJLabel label = new MultiLineJLabel(msg);
        inputPane.add(label, BorderLayout.NORTH);

        JCheckBox stopConfirmCheckBox = new JCheckBox(Msg.msg("SL.doNotShowThisDialogAgain"));
        stopConfirmCheckBox.setSelected(stopConfirm[0]);
        inputPane.add(stopConfirmCheckBox, BorderLayout.SOUTH);

        // The dialog is placed relative to the anchor that DialogUtil derives from the given
        // component, not necessarily the component itself.
        parentComponent = DialogUtil.getDialogAnchor(parentComponent);

        int option = JOptionPane.showConfirmDialog(parentComponent, inputPane, 
                                                   Msg.msg("confirm"), 
                                                   JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE,
                                                   new IconResource(Alert.class, 
                                                                    "question.png"));

        if (option == JOptionPane.OK_OPTION)
        {
            stopConfirm[0] = stopConfirmCheckBox.isSelected();
            return true; 
        }
        else
        {
            return false;
        }
    }

    /**
     * Looks for the anchors named by the start links in each member except the current document,
     * and records matches as URLs into that member. Only links without a URL are tried.
     */
    private void findAnchor(List<Link> startLinkList, LinkType[] linkTypes,
                            URL[] memberURLs, URL currentDocURL, 
                            List<Target> targetList, Component anchorContainer)
    {
        // The copied array lets each link be resolved once. A matched slot is nulled so that later
        // members skip it, and the search stops as soon as every link has matched.
        int linksLeft = startLinkList.size();
        Link[] links = new Link[linksLeft];
        startLinkList.toArray(links);

        for (URL url : memberURLs)
        {
            if (!url.equals(currentDocURL))
            {
                ShowStatus.showStatus(anchorContainer,
                    Msg.msg("SL.searchingInOtherDoc", URLUtil.toLabel(url)));

                Anchors anchors = null;

                // A member that cannot be read yields no anchors and is skipped silently.
                try
                {
                    anchors = Anchors.getAnchors(url, linkTypes);
                }
                catch (IOException e)
                {
                }

                if (anchors != null)
                {
                    for (int i = 0; i < links.length; ++i)
                    {
                        Link link = links[i]; // May be null.

                        if (link != null && link.url == null)
                        {
                            Anchor anchor = new Anchor(link.type, link.ref);

                            if (anchors.contains(anchor))
                            {
                                URL targetURL = LinkXPointerScheme.getAnchorURL(url, anchor);

                                addTarget(targetList, new Target(anchor, targetURL));

                                // For example, with two links, member A may match the first (one
                                // left, slot 0 nulled) and member B the second (none left). The
                                // search then returns without reading further members.
                                if (--linksLeft == 0)
                                {
                                    return;
                                }
                                links[i] = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks in each member except the current document for links equivalent to ones pointing at a
     * start anchor, and records each match as a URL to that link inside the member.
     */
    private void findLink(List<Anchor> startAnchorList, LinkType[] linkTypes,
                          URL[] memberURLs, URL currentDocURL,
                          List<Target> targetList, Component anchorContainer)
    {
        URL url;
        
        // As in the local findLink, the search link names the included document when the start
        // element came from an inclusion.
        if (startElement.lookupInclusion() != null)
        {
            // The start element comes from an included document.
                
            url = startElement.getSourceURL();
        }
        else
        {
            url = currentDocURL;
        }

        if (url == null)
        {
            return;
        }

        // Each anchor is resolved in at most one member, and the search ends early once every
        // anchor has matched.
        int sourcesLeft = startAnchorList.size();
        Anchor[] sources = new Anchor[sourcesLeft];
        startAnchorList.toArray(sources);

        for (URL memberURL : memberURLs)
        {
            if (!memberURL.equals(currentDocURL))
            {
                ShowStatus.showStatus(anchorContainer, 
                    Msg.msg("SL.searchingInOtherDoc", URLUtil.toLabel(memberURL)));
                
                Links links = null;

                try
                {
                    links = Links.getLinks(memberURL, linkTypes);
                }
                catch (IOException e)
                {
                }

                if (links != null)
                {
                    for (int i = 0; i < sources.length; ++i)
                    {
                        Anchor anchor = sources[i];

                        if (anchor != null)
                        {
                            // The root anchor maps to a link without a ref, as in the local
                            // search, using the same identity test.
                            String linkRef = anchor.name == ROOT_ANCHOR_NAME ?
                                             null : anchor.name;
                            Link link = new Link(anchor.type, url, linkRef);     

                            if (links.containsEquivalentLink(link))
                            {
                                URL linkURL = LinkXPointerScheme.getLinkURL(memberURL, link);

                                addTarget(targetList, new Target(link, linkURL));

                                if (--sourcesLeft == 0)
                                {
                                    return;
                                }

                                sources[i] = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches only the members listed before the current document, nearest first; nothing is
     * searched when the current document comes first.
     */
    private void findPreviousLink(List<Link> startLinkList, LinkType[] linkTypes,
                                  URL[] memberURLs, URL currentDocURL, 
                                  List<Target> targetList, Component anchorContainer)
    {
        // indexOf returns a negative value for a URL that is not listed. The bounds i-1 and -1
        // make findOtherLink walk down to index 0.
        int i = ArrayUtil.indexOf(memberURLs, currentDocURL);

        if (i > 0)
        {
            findOtherLink(startLinkList, linkTypes, 
                          memberURLs, i-1, -1, 
                          targetList, anchorContainer);
        }
    }

    private void findNextLink(List<Link> startLinkList, LinkType[] linkTypes,
                              URL[] memberURLs, URL currentDocURL, 
                              List<Target> targetList, Component anchorContainer)
    {
        // Starts just after the current document and stops at the array length. If the current
        // document is last or not listed, nothing is searched.
        int i = ArrayUtil.indexOf(memberURLs, currentDocURL);

        if (i >= 0 && i+1 < memberURLs.length)
        {
            findOtherLink(startLinkList, linkTypes, 
                          memberURLs, i+1, memberURLs.length,
                          targetList, anchorContainer);
        }
    }

    /**
     * Searches members from begin towards end, end excluded (backwards if begin > end). Every link
     * is resolved at most once, in the first member in order that holds an equivalent link.
     */
    private void findOtherLink(List<Link> startLinkList, LinkType[] linkTypes,
                               URL[] memberURLs, int begin, int end, 
                               List<Target> targetList, Component anchorContainer)
    {
        // Links are used directly, with their own URLs, and are tested for an equivalent link in
        // each member. A matched slot is nulled so that no later member matches it again.
        int linksLeft = startLinkList.size();
        Link[] links = new Link[linksLeft];
        startLinkList.toArray(links);

        // The step is chosen by comparing begin and end: begin 2 and end -1 visit indexes 2, 1 and
        // 0. The current document lies outside this range, so it needs no skip test.
        for (int i = begin; i != end; i += (begin < end ? 1 : -1))
        {
            URL url = memberURLs[i];

            ShowStatus.showStatus(anchorContainer, 
                Msg.msg("SL.searchingInOtherDoc", URLUtil.toLabel(url)));

            Links docLinks = null;

            // An unreadable member is skipped, and the walk continues with the next one.
            try
            {
                docLinks = Links.getLinks(url, linkTypes);
            }
            catch (IOException e)
            {
            }
            
            if (docLinks != null)
            {
                for (int j = 0; j < links.length; ++j)
                {
                    Link link = links[j]; // may be null

                    if (link != null && docLinks.containsEquivalentLink(link))
                    {
                        URL linkURL = LinkXPointerScheme.getLinkURL(url, link);

                        addTarget(targetList, new Target(link, linkURL));

                        if (--linksLeft == 0)
                        {
                            // found them all
                            return;
                        }
                        
                        links[j] = null;
                    } 
                }             
            }
        }
    }

    // -----------------------------------------------------------------------
    // "Internal" classes
    // -----------------------------------------------------------------------

    private final static class Target
    {
        /**
         * Every Target has exactly one of link or anchor, which sets its icon and label in the
         * chooser, and exactly one of element or url, which sets how doExecute reaches it.
         */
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

        // To implement necessary equals() for removing duplicates.
        public boolean equals(Object object)
        {
            if (object == null || !(object instanceof Target))
            {
                return false;
            }

            Target target = (Target) object;

            // Targets match on the same element instance or on equal URLs, regardless of whether
            // they came from a link or an anchor. A link target and an anchor target that lead to
            // the same place are therefore merged.
            return (element != null && element == target.element) || 
                (url != null && url.equals(target.url));
        }

        public final Link link;
        public final Anchor anchor;
        public final Element element;
        public final URL url;
    }

    private final static class TargetChooser extends ItemChooserDialog
    {
        public TargetChooser(DocumentPane docPane, URL currentDocURL)
        {
            super(docPane, Msg.msg("SL.chooseDestination"), 
                  10, 60);

            // Switches the list to the plain style of its current font family and size, and sets
            // TargetRenderer to draw each Target.
            Font listFont = list.getFont();
            list.setFont(new Font(listFont.getFamily(),
                                  Font.PLAIN, listFont.getSize()));
            list.setCellRenderer(new TargetRenderer(currentDocURL));
            setSingleClick(true);
        }
    }

    /**
     * Draws each Target as an HTML label: an optional "[type]" prefix, then the link or anchor
     * text, then its location in smaller, tinted text.
     */
    private final static class TargetRenderer extends DefaultListCellRenderer
    {
        public TargetRenderer(URL docURL)
        {
            this.docURL = docURL;
            setIconTextGap(AWTUtil.px(2));
        }

        public Component getListCellRendererComponent(JList list, 
            Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            IconResource icon = null;

            // Icons and the tint are created once, on the first render, from the list's foreground
            // colour with its blue raised to at least 192. A black foreground, for example, gives
            // the colour (0, 0, 192).
            if (selectLinkIcon == null)
            {
                Color fg = list.getForeground();
                Color iconColor = new Color(fg.getRed(),
                                            fg.getGreen(),
                                            Math.max(192, fg.getBlue()));
                infoFg = AWTUtil.toHexString(iconColor);

                selectLinkIcon = new IconResource(TargetRenderer.class, 
                                                  "link.png", 
                                                  iconColor,
                                                  null);

                selectAnchorIcon = new IconResource(TargetRenderer.class,
                                                    "anchor.png",
                                                    iconColor,
                                                    null);
            }

            if (value instanceof Target)
            {
                Target target = (Target) value;
                StringBuilder buf = new StringBuilder(64);
                buf.append("<html>");
                String linkTypeName;
                
                if (target.link != null)
                {
                    icon = selectLinkIcon;
                    linkTypeName = target.link.type.getName();
                }
                else
                {
                    icon = selectAnchorIcon;
                    linkTypeName = target.anchor.type.getName();
                }

                // The link type named "default" gets no prefix, so only other types are marked.
                if (!linkTypeName.equals("default"))
                {
                    // Prepend [link type name].

                    buf.append("<span style=\"font-size: ");
                    buf.append(90); // %
                    buf.append("%; color: ");
                    buf.append(infoFg);
                    buf.append(";\">[");
                    XMLText.escapeXML(linkTypeName, buf);
                    buf.append("]</span> ");
                }

                if (target.link != null)
                {
                    Link link = target.link;
                    
                    // A link into another document starts with its path relative to this document.
                    // The '#' is written only when a URL precedes the ref; a local link with ref
                    // "s1" shows just "s1".
                    if (link.url != null && !link.url.equals(docURL))
                    {
                        String path = URLUtil.getRawRelativePath(link.url, 
                                                                 docURL);
                        XMLText.escapeXML(path, buf);
                    }

                    if (link.ref != null)
                    {
                        if (link.url != null)
                        {
                            buf.append('#');
                        }
                        
                        XMLText.escapeXML(link.ref, buf);
                    }
                }
                else
                {
                    XMLText.escapeXML(target.anchor.name, buf);
                }
                
                buf.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                buf.append("<span style=\"font-size: ");
                buf.append(90); // %
                buf.append("%; color: ");
                buf.append(infoFg);
                buf.append(";\">");
                
                // A URL target shows its relative path without the fragment. An element target
                // shows its tag name in angle brackets and then its description, if there is one.
                if (target.url != null)
                {
                    String path = URLUtil.getRawRelativePath(target.url,
                                                             docURL);
                    path = URIComponent.setFragment(path, null);
                    XMLText.escapeXML(path, buf);
                }
                else
                {
                    Element element = target.element;

                    // The angle brackets and all text are escaped, because the label is parsed as
                    // HTML.
                    buf.append("&lt;");
                    XMLText.escapeXML(
                        element.getName().format(false, element),
                        buf);
                    buf.append("&gt;");

                    String desc = element.getDescription(30);
                    if (desc != null)
                    {
                        XMLText.escapeXML(desc, buf);
                    }
                }

                buf.append("</span>");
                // The value is replaced by the HTML string, which JLabel renders as HTML because
                // it starts with "<html>".
                value = buf.toString();
            }

            Component comp = super.getListCellRendererComponent(list, 
                value, index, isSelected, cellHasFocus);

            // Icons are set only on Target cells; any other value is drawn as plain text by the
            // default renderer.
            if (icon != null)
            {
                JLabel label = (JLabel) comp;
                label.setIcon(icon);
            }

            return comp;
        }

        private final URL docURL;
        private IconResource selectLinkIcon;
        private IconResource selectAnchorIcon;
        private String infoFg;
    }

    private static enum Op 
    {
        TARGET, SOURCE, NEXT_SOURCE, PREVIOUS_SOURCE, OPPOSITE_END
    };

    /**
     * Cache key: the start element as an instance, compared with != in prepare. null means the
     * cache is empty.
     */
    private Element startElement;
    /**
     * The undo manager's state at parse time. -1 means unknown and forces a new parse on the next
     * prepare.
     */
    private int documentState = -1;
    /**
     * The "[type]" filter in force when the cache was built, or null when all link types were
     * parsed.
     */
    private String linkTypeName;
    
    private ArrayList<Link> startLinkList = new ArrayList<Link>();
    private ArrayList<Anchor> startAnchorList = new ArrayList<Anchor>();
    /**
     * Set only from the confirmation dialog, and kept for the life of this command instance.
     */
    private boolean[] stopConfirm = new boolean[1];
    private Op op;

    /**
     * Scratch buffers for parseLink. linkList alternates URLs and refs, anchorList holds anchor
     * names, and errorList collects messages that this class never reads.
     */
    private RefList linkList = new RefList();
    private StringList anchorList = new StringList();
    private StringList errorList = new StringList();

    /**
     * Loaded from the message resources, and compared by identity when root anchors are turned
     * into links with no ref.
     */
    private static final String ROOT_ANCHOR_NAME;

    static 
    {
        ROOT_ANCHOR_NAME = Msg.msg("SL.rootAnchorName");
    }
}
