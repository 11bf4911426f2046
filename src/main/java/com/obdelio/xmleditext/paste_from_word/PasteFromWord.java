/*
 * Takes HTML from the system clipboard, converts it to an XML document on a worker thread with a
 * configurable conversion engine, and pastes the result near the caret or the selected node.
 * prepare records that near node, and doExecute consumes it, so the two must be called in that
 * order on one instance. doExecute works through these steps in turn: resolve the parameter, which
 * system properties may override; strip leading bracketed options into afterList and prefixMap;
 * expand templates into engine arguments; run the import; normalize spaces; copy local image files
 * beside the document and rewrite their references; serialize the result into a paste parameter
 * for a delegated PasteCmd. When that paste cannot be prepared, the converted markup is put on the
 * XML clipboard instead.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.guiutil.ThreadMonitorDialog2;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.toxml.process.xpscript.Templates;
import com.obdelio.xml.xpath.BooleanVariant;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.edit.PasteCmd;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;
import com.obdelio.xmleditext.paste_from_word.engine.Engine;
import com.obdelio.toxml.process.HTMLElements;
import com.obdelio.toxml.process.UnknownFileFormatException;

import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Instance fields carry state from prepare to doExecute, and from parseParameter to the later
 * template expansion and adjustPasteParameter steps.
 */
public final class PasteFromWord extends RecordableCommand 
{
    public PasteFromWord()
    {
    }
    
// Abstract command
//-------------------------------------------------------------------------
    
    public boolean prepare(DocumentView docView,
        String parameter, int x, int y)
    {
        // Cleared first so that a failed prepare never leaves a stale node for doExecute.
        nearNode = null;

        Document document = docView.getDocument();
        if(document == null || !document.isEditable())
            return false;

        // The command stays disabled when the clipboard offers no HTML content.
        if(!ClipboardUtil.hasHTML())
            return false;

        nearNode = getNearNode(docView);
        // The command is enabled only when a near node exists. doExecute dereferences this node
        // without checking it for null.
        return (nearNode != null);
    }    
    
    /**
     * Prefers the selected node; otherwise it uses the text node holding the caret. Returns null
     * when there is no mark manager, or when there is neither a selection nor a caret location.
     */
    private static Node getNearNode(DocumentView docView)
    {
        Node node = null;

        MarkManager markMgr = docView.getMarkManager();
        if(markMgr != null)
        {
            NodeMark mark = markMgr.getSelected();
            if(mark != null)
            {
                node = mark.getNode();
            }
            else
            {
                TextLocation textLoc = markMgr.getDot();
                
                if(textLoc != null)
                    node = textLoc.getTextNode();
            }
        }
        
        return node;
    }    
        
    protected Object doExecute(DocumentView docView, 
        String parameter, int x, int y)
    {
        // One-element array used as an out parameter, so getParameter can return both the
        // parameter string and an optional base URL for the engine configuration.
        URL[] configBaseURL = new URL[1];
        String pasteParameter = getParameter(docView, parameter, configBaseURL);

        // The node is taken and the field cleared, so each prepare serves exactly one execution.
        Node nearNode = this.nearNode; 
        this.nearNode = null;
        // A near node without a parent element, such as the root element, sets insert. The
        // converted root then replaces it in "to" mode, and the template variable pasting-root
        // becomes true.
        boolean insert = (nearNode.getParentElement() == null);

        String[] engineArgs;

        // Errors from option parsing, name parsing or template expansion all end the command with
        // one alert that shows the parameter and the cause.
        try {
            pasteParameter = parseParameter(pasteParameter);
            engineArgs = evalEngineArgs(pasteParameter, nearNode, insert);
        } catch(Exception e) {
            Alert.showError(docView.getPanel(), 
                Msg.msg("unusableParameter", pasteParameter, 
                    ThrowableUtil.reason(e)));
            return EXECUTION_FAILED;
        }

        // Blocks until the conversion ends or is canceled. A null result means the error has
        // already been shown to the user.
        Document pastable = getPastable(docView, engineArgs, configBaseURL[0]);
        if(pastable == null)
            return EXECUTION_FAILED;

        // Give the original document's space status to the pastable document
        // and let the editor normalize the spaces of the pastable document.
        Object preserved = docView.getDocument().getProperty(
            Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
        if(preserved != null)
        {
            pastable.putProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY,
                preserved);
        }

        docView.getElementEditor().getSpaceNormalizer().processSpace(pastable);

        // Must run before serialization below, because it rewrites image references inside
        // pastable. False means the user canceled the folder choice or the copy failed.
        if(!copyImages(docView, pastable))
            return EXECUTION_FAILED;

        // Produces "<mode> <markup>", for example "toOrAdd <p>...</p>", where the mode word tells
        // PasteCmd how to place the markup.
        pasteParameter = toPasteParameter(docView, insert, pastable.getRootElement());
        // Retargeting through afterList relies on a caret position, so it only applies when
        // pasting into the document rather than replacing its root.
        if(!insert)
            pasteParameter = adjustPasteParameter(docView, pasteParameter);

        // When PasteCmd refuses the parameter, the converted markup is not lost: copyPastable
        // leaves it on the XML clipboard.
        if(!pasteCmd.prepare(docView, pasteParameter, x, y))
        {
            Alert.showError(docView.getPanel(), Msg.msg("cannotPaste"));
            copyPastable(docView, pasteParameter);
            return EXECUTION_FAILED;
        }

        // PasteCmd.prepare above must succeed before this call, since doExecute follows the same
        // prepare-then-execute protocol.
        pasteCmd.doExecute(docView, pasteParameter, x, y);
        return null; // OK
    }
        
// Private
//-------------------------------------------------------------------------
    
    private static String getParameter(DocumentView docView, 
        String parameter, URL[] configBaseURL)
    {
        // Without a document there is no configuration name, so the action parameter is used
        // unchanged.
        Document document = docView.getDocument();
        if(document == null)
            return parameter;

        // Configuration name is best suited for getting system
        // properties which take precedence over action's
        // parameter. 
        
        String config = (String)document.getProperty(
            Constants.CONFIGURATION_NAME_PROPERTY);
        
        // For a configuration named "cfg", a non-blank property "cfg.pasteFromWord.parameter"
        // replaces the action parameter. The property "cfg.pasteFromWord.parameter.base" gives the
        // base URL used to configure the engine; both values are trimmed.
        if(config != null)
        {
            String key = config + ".pasteFromWord.parameter";
            
            String s = System.getProperty(key);
            
            if(s != null && (s = s.trim()).length() > 0)
            {
                parameter = s;    
            }
            
            s = System.getProperty(key + ".base");
            
            if(s != null && (s = s.trim()).length() > 0)
            {
                // A malformed base URL is ignored, leaving configBaseURL[0] null.
                try	 {
                    configBaseURL[0] = URLUtil.createURL(s);
                } catch(MalformedURLException e) {
                }
            }
        }
        
        return parameter;
    }    

    /**
     * Consumes leading options, each in square brackets, and returns the rest. For "[after p] -x":
     * ob=0, cb=8, option "after p", startPos=9; the next scan hits '-' and stops, so " -x" is
     * returned. Both collections are cleared first so options from an earlier run do not carry
     * over. Options are read in order, so an xmlns option must come before an after option that
     * uses its prefix.
     */
    private String parseParameter(String parameter)
        throws IllegalArgumentException
    {
        afterList.clear();
        prefixMap.clear();

        if(parameter == null)
            return parameter;

        int startPos = 0;
        
        while(true)
        {
            int ob = optionStart(parameter, startPos);
                
            if(ob < 0)
                break;
                
            // An opening bracket with no closing bracket ends option parsing, and the text from
            // that bracket on is kept as part of the parameter.
            int cb = parameter.indexOf(']', ob + 1);
            if(cb < 0)
                break;
            
            startPos = cb + 1;
            
            String option = parameter.substring(ob + 1, cb);

            if(option.startsWith("after"))
            {
                // substring(5) drops the word "after". Each remaining token is parsed against the
                // prefixes declared so far, and a token that is not a name aborts the whole
                // command.
                for(String qOrRQName : StringUtil.split(option.substring(5)))
                {
                    Name name = Name.parse(qOrRQName, true, prefixMap);
                    if(name == null)
                    {
                        throw new IllegalArgumentException(
                            Msg.msg("notAName", qOrRQName));
                    }
                    
                    afterList.add(name);
                }   
            }
            else if(option.startsWith("xmlns"))
            {
                // The whole option text, for example "xmlns:h=...", is handed to prefixMap. It is
                // used for the after names and again later for template expansion.
                prefixMap.add(option);
            }
            else
            {
                throw new IllegalArgumentException(
                    Msg.msg("unknownOption", option));
            }
        }
         
        // startPos is positive only when at least one complete option was consumed.
        if(startPos > 0)
            parameter = parameter.substring(startPos);
            
        return parameter;
    }
    
    /**
     * Skips whitespace from fromIndex and returns the index of '[' only if it comes first. Any
     * other character gives -1, so brackets later in the engine arguments are never taken for
     * options.
     */
    private static int optionStart(String parameter, int fromIndex)
    {
        int len = parameter.length();
        int index = fromIndex;
        
        while(index < len)
        {
            char c = parameter.charAt(index);
            
            if(Character.isWhitespace(c))
            {   
                ++index;
            }
            else if(c == '[')
            {
                return index;
            }
            else
            {
                break;
            }
        }
        
        return -1;
    }
    
    /**
     * Applies only to the toOrAdd mode with a non-empty afterList, and only when there is a bare
     * caret, with neither a selected node nor a mark. It walks up from the caret's parent element
     * to the nearest ancestor-or-self whose name is listed, selects that element and switches the
     * mode to "add".
     */
    private String adjustPasteParameter(DocumentView docView, String pasteParameter)
        throws IllegalArgumentException
    {
        if(pasteParameter == null || !pasteParameter.startsWith("toOrAdd") || afterList.size() == 0) 
            return pasteParameter;
        
        MarkManager markMgr = docView.getMarkManager();
        if(markMgr.getSelected() != null || markMgr.getMark() != null)
            return pasteParameter;
        
        TextLocation textLoc = markMgr.getDot();
        if(textLoc == null)
            return pasteParameter;
        
        Element element = textLoc.getTextNode().getParentElement();
        while(element != null)
        {
            if(contains(afterList, element.getName()))
            {
                docView.selectNode(element);
                // substring(7) skips the seven letters of "toOrAdd", so "toOrAdd <p/>" becomes
                // "add <p/>".
                pasteParameter = "add" + pasteParameter.substring(7); // toOrAdd
                break;
            }
            else
            {
                element = element.getParentElement();
            }
        }
        
        return pasteParameter;
    }
    
    /**
     * Compares with ==, as the other Name checks in this class do, so only the identical Name
     * instance matches.
     */
    private static boolean contains(List<Name> list, Name name)
    {
        for(Name n : list)
        {
            if(n == name)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A null parameter yields no arguments. A parameter containing '{' is first expanded as a
     * template, with near as the context node, prefixMap for prefixes and pasting-root bound to
     * insert. The result is then split into separate arguments.
     */
    private String[] evalEngineArgs(
        String pasteParameter, Node near, boolean insert)
        throws ParseException, EvalException
    {
        String[] engineArgs;
        
        if(pasteParameter == null)
        {
            engineArgs = StringUtil.EMPTY_LIST;
        }
        else 
        {
            if(pasteParameter.indexOf('{') >= 0)
            {
                ExprContextImpl context = new ExprContextImpl();
                context.setGlobalVariable(PASTING_ROOT_VAR, 
                    new BooleanVariant(insert));
                pasteParameter = Templates.expand(pasteParameter, 
                    prefixMap, near, context);
            }
                
            engineArgs = StringUtil.splitArguments(pasteParameter);
        }    

        return engineArgs;
    }    
    
    /**
     * Runs the engine on a worker thread and waits. Returns the converted document, or null after
     * an error or a cancellation has been reported.
     */
    private static Document getPastable(DocumentView docView,
        String[] engineArgs, URL configBaseURL)
    {
        String html = ClipboardUtil.getHTML();
        if(html == null)
            return null;

        // Drops anything in front of the first "<html", so the engine receives markup starting at
        // the html tag.
        int html_a = html.indexOf("<html");
        if(html_a > 0)
            html = html.substring(html_a);

        // Stays empty until the progress dialog exists. The worker thread's monitor reads it to
        // learn when it may update the dialog, and buffers messages until then.
        AtomicReference<ThreadMonitorDialog> monitorDialogRef = 
            new AtomicReference<ThreadMonitorDialog>();
        
        String logName = Msg.msg("pasteFromWord");
        
        App app = App.getApp(docView);
        if(app != null)
        {
            logName = app.getAppLogName(logName);
        }
        
        ImportHTMLMonitor monitor = new ImportHTMLMonitor(logName, monitorDialogRef);
        ImportHTMLThread thread = new ImportHTMLThread(
            html, engineArgs, configBaseURL, monitor);
        thread.start();

        // 1/2 second which allows small work to get done without having to
        // show a startled progress dialog.
        try {
            // An interruption is ignored, and the alive check below decides what happens next.
            thread.join(500); 
        } catch(InterruptedException ie) {
        }
        // A conversion that finishes within the wait returns without any dialog being shown.
        if(!thread.isAlive())
        {
            return getPastable(docView, thread);
        }

        String displayName = Msg.msg("pasteFromWord");
        String message = displayName + ". " + Msg.msg("wait");
        ThreadMonitorDialog dialog = 
            new ThreadMonitorDialog2(docView.getPanel(), displayName, message, 10, 80, true);
        dialog.setCancelMaxDuration(10000);
        monitorDialogRef.set(dialog);
        
        // attachThread returns false on cancellation. Setting error then discards any document the
        // thread produced.
        boolean canceled = !dialog.attachThread(thread);
        if(canceled)
        {
            thread.error = Msg.msg("canceledByUser");
        }
        
        return getPastable(docView, thread);
    }
    
    /**
     * Shows and logs the thread's error, if any, and returns null in that case. Otherwise returns
     * the document the thread produced.
     */
    private static Document getPastable(DocumentView docView, ImportHTMLThread thread)
    {
        if(thread.error != null)
        {
            Alert.showError(docView.getPanel(), thread.error);
            
            // The error is also written to the application log that the monitor used during the
            // import.
            if(thread.monitor.messageLog != null)
            {
                Log.getLog(thread.monitor.messageLog).log(
                    Log.Level.ERROR, thread.error);
            }
            
            return null;
        }
        
        return thread.document;
    }
    
    /**
     * An html root means the engine produced XHTML. Any other root is treated as generic XML that
     * marks its body with pfw- processing instructions.
     */
    private static String toPasteParameter(DocumentView docView,
        boolean insert, Element rootElement)
    {
        if(rootElement.getName() == Name.HTML)
        {
            return toPasteXHTMLParameter(docView, insert, rootElement);
        }
        else
        {
            return toPasteXMLParameter(docView, insert, rootElement);
        }
    }
    
    /**
     * In insert mode the whole html element is pasted with "to". Otherwise the body's children are
     * pasted. A lone p marked as an inline wrapper contributes its children with "toOrInto". A
     * body whose element children are all inline uses "toOrInto". Anything else uses "toOrAdd",
     * with the wrapper marks removed. Without a body, the root is formatted with no mode word in
     * front.
     */
    private static String toPasteXHTMLParameter(DocumentView docView,
        boolean insert, Element rootElement)
    {
        StringBuilder sb = new StringBuilder();
        Node[] nodes = null;
        
        if(insert)
        {
            unmarkInlineWrapper(rootElement);

            sb.append("to ");
            nodes = new Node[]{ rootElement };
        }
        else
        {
            Element body = rootElement.getChildElement(1); // [0]=head
            if(body == null)
            {
                nodes = new Node[]{ rootElement };
            }
            else
            {
                // Only a body with exactly one child node, which must be the wrapper p, counts as
                // a wrapped inline fragment. Surrounding text or other nodes rule that out.
                if(body.getChildCount() == 1)
                {
                    Node node = body.getFirstChild();
                    if(node.getType() == Node.Type.ELEMENT)
                    {
                        Element pElem = (Element)node;
                        if(pElem.getName() == P_ELEM && 
                            isInlineWrapper(pElem))
                        {
                            sb.append("toOrInto ");
                            nodes = pElem.getChildren();
                        }
                    }
                }
    
                if(nodes == null)
                {
                    nodes = body.getChildren();
                    
                    // Only element children are checked, so a body holding only text, or nothing
                    // at all, counts as inline.
                    if(containsInlines(body))
                    {
                        sb.append("toOrInto ");
                    }
                    else
                    {
                        // Strips the marker class from wrapper paragraphs, so they are pasted as
                        // ordinary paragraphs.
                        unmarkInlineWrapper(rootElement);
                        sb.append("toOrAdd ");
                    }
                }
            }
        }
        
        sb.append(formatNodes(docView, nodes));
        
        return sb.toString();
    }
    
    /**
     * Descends through non-p elements only. At a p it just removes the marker class, and it does
     * not look inside that paragraph.
     */
    private static void unmarkInlineWrapper(Element element)
    {
        if(element.getName() == P_ELEM)
        {
            if(isInlineWrapper(element))
            {
                element.removeAttribute(CLASS_ATTR);
            }
        }
        else
        {
            Node node = element.getFirstChild();
            while(node != null)
            {
                if(node.getType() == Node.Type.ELEMENT)
                {
                    unmarkInlineWrapper((Element)node);
                }
                
                node = node.getNextSibling();
            }
        }
    }
    
    private static boolean isInlineWrapper(Element pElem)
    {
        String classValue = pElem.getAttribute(CLASS_ATTR);
        return (classValue != null && "role-inline-wrapper".equals(classValue));
    }    
    
    /**
     * True unless some element child is not an inline HTML element. Text nodes and other
     * non-element nodes never make it false.
     */
    private static boolean containsInlines(Element bodyElem)
    {
        boolean allInlines = true;
        
        Node node = bodyElem.getFirstChild();
        while(node != null)
        {
            if(node.getType() == Node.Type.ELEMENT &&
                !HTMLElements.isInline(((Element)node).getName()))
            {
                allInlines = false;
                break;
            }
           
            node = node.getNextSibling();
        }
        
        return allInlines;
    }
    
    /**
     * Serializes the nodes into clipboard markup, using the target document's preferred namespace
     * prefixes.
     */
    private static String formatNodes(DocumentView docView, Node[] nodes)
    {
        PrefixEntry[] prefixTable = 
            docView.getDocument().getPrefixPreferences(true);
        
        return ClipboardFormat.format(nodes, nodes.length, 
            prefixTable, false);
    }
    
    /**
     * Outside insert mode, the nodes between <?pfw-begin-body?> and <?pfw-end-body?> are pasted. A
     * single collected element whose first child is <?pfw-inline-wrapper?> loses that instruction
     * and contributes its children with "toOrInto". Any other content is pasted with "toOrAdd". If
     * nothing is collected, the method falls back to pasting the whole root with "to".
     */
    private static String toPasteXMLParameter(DocumentView docView,
        boolean insert, Element rootElement)
    {
        StringBuilder sb = new StringBuilder();
        Node[] nodes = null;
        
        if(!insert)
        {
            ArrayList<Node> bodyContentList = new ArrayList<Node>();
            
            try {
                // Marker errors are swallowed. With a missing end marker, the nodes after the
                // begin marker are already in the list and are still pasted. With a second begin
                // marker, the first body is kept.
                collectBodyContent(rootElement, bodyContentList);
            } catch(RuntimeException e) {
                // Eat it.
            }

            int len = bodyContentList.size();
            if(len > 0)
            {
                if(len == 1 && bodyContentList.get(0).getType() == Node.Type.ELEMENT)
                {
                    Element elem = (Element)bodyContentList.get(0);
                    Node node = elem.getFirstChild();

                    if(node != null && node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
                        "pfw-inline-wrapper".equals(((ProcessingInstruction)node).getTarget()))
                    {
                        sb.append("toOrInto ");

                        elem.removeChild(node);
                        nodes = elem.getChildren();
                    }
                }
                
                if(nodes == null)
                {
                    sb.append("toOrAdd ");
                    
                    nodes = new Node[len];
                    bodyContentList.toArray(nodes);
                }
            }
        }
        
        // No body content, or insert mode, means the whole root replaces the near node.
        if(nodes == null)
            insert = true;

        // Runs on the whole tree before serialization. The collected nodes are still in that tree,
        // so pfw- instructions nested inside them disappear as well.
        removePIs(rootElement);
        
        if(insert)
        {
            sb.append("to ");
            nodes = new Node[]{ rootElement };
        }

        sb.append(formatNodes(docView, nodes));
        
        return sb.toString();
    }

    /**
     * A depth-first walk that finds a <?pfw-begin-body?> marker and collects its following
     * siblings up to the matching end marker. The walk then resumes at that end marker, so any
     * later begin marker still causes an error whenever the list is not empty.
     */
    private static void collectBodyContent(Element rootElement, List<Node> bodyContentList)
        throws RuntimeException
    {
        Node node = rootElement.getFirstChild();
        while(node != null)
        {
            // The next sibling is saved before the node is handled. After a body has been
            // collected, it is replaced by the end marker, so the scan continues from there.
            Node nextNode = node.getNextSibling();
            
            switch(node.getType())
            {
            case ELEMENT:
                collectBodyContent((Element)node, bodyContentList);
                break;
                
            case PROCESSING_INSTRUCTION:
                if("pfw-begin-body".equals(((ProcessingInstruction)node).getTarget()))
                {
                    if(bodyContentList.size() > 0)
                    {
                        throw new RuntimeException("several <?pfw-begin-body?>");
                    }
                    
                    nextNode = doCollectBodyContent(nextNode, bodyContentList);
                    if(nextNode == null)
                    {
                        throw new RuntimeException("missing <?pfw-end-body?>");
                    }
                }
                break;

            default:
                break;
            }
            
            node = nextNode;
        }        
    }
    
    /**
     * Adds siblings, starting from node, until an end marker is found, and returns that marker
     * without adding it. Returns null when the siblings run out.
     */
    private static Node doCollectBodyContent(Node node, List<Node> bodyContentList)
    {
        while(node != null)
        {
            if(node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
                "pfw-end-body".equals(((ProcessingInstruction)node).getTarget()))
            {
                return node;
            }
            
            bodyContentList.add(node);
            
            node = node.getNextSibling();
        }
        
        return null;
    }
    
    private static void removePIs(Element element)
    {
        Node node = element.getFirstChild();
        while(node != null)
        {
            // Saved before any removal, so removing the current instruction does not end the walk.
            Node nextNode = node.getNextSibling();
            
            switch(node.getType())
            {
            case ELEMENT:
                removePIs((Element)node);
                break;
                
            case PROCESSING_INSTRUCTION:
                {
                    ProcessingInstruction pi = (ProcessingInstruction)node;
                    if(pi.getTarget().startsWith("pfw-"))
                    {
                        element.removeChild(pi);
                    }
                }
                break;

            default:
                break;
            }
            
            node = nextNode;
        }        
    }
    
    /**
     * Copies local images only when the target document declares resource selectors. Each distinct
     * file: URL found in pastable is copied once into a folder the user confirms, and afterwards
     * every reference to it is rewritten. False means cancellation or a copy error, and the paste
     * is then abandoned.
     */
    private static boolean copyImages(DocumentView docView, Document pastable)
    {
        Document document = docView.getDocument();

        ResourceSelector[] selectors = (ResourceSelector[])document.getProperty(
            Constants.DOCUMENT_RESOURCES_PROPERTY);
        
        if(selectors == null)
            return true;
        
        HashMap<URL, Transfer> tmap = new HashMap<URL, Transfer>();

        collectImages(pastable, selectors, tmap);
        if(tmap.size() == 0)
            return true;
        
        String dir = imageFolderPath(document, selectors);
        URL baseURL = document.getSourceURL();
        dir = chooseImageFolderPath(docView, dir, baseURL);
        if(dir == null)
            return false;
        
        // createFileTransfer joins folder and file name directly, so the folder is either "." or
        // ends with a slash.
        assert(".".equals(dir) || dir.endsWith("/"));
        
        FileTransfer fileTransfer = createFileTransfer(tmap, dir, baseURL);
        if(fileTransfer == null)
            return false;

        String logName = Msg.msg("pasteFromWord");
        
        App app = App.getApp(docView);
        if(app != null)
        {
            logName = app.getAppLogName(logName);
        }
        
        Container panel = docView.getPanel();
        String error = fileTransfer.execute(panel, 1000, logName);

        if(error != null)
        {
            Alert.showError(panel, error);
            return false;
        }
        
        // References are rewritten only once all the images have been copied.
        
        applyTransfers(tmap, pastable);
        
        return true;
    }    
    
    /**
     * For each node that any selector picks in pastable, takes the trimmed attribute value or
     * element text when it starts with "file:/". Nodes naming the same URL share one Transfer: two
     * img elements pointing at one file give a single Transfer holding both nodes. Other node
     * kinds yield no URI and are skipped.
     */
    private static void collectImages(Document pastable, ResourceSelector[] selectors,
        Map<URL, Transfer> tmap)
    {
        for(ResourceSelector selector : selectors)
        {
            for(XNode xnode : selector.selectResource(pastable))
            {
                XNode node = null;
                String uri = null;
                
                if(xnode instanceof Attribute)
                {   
                    node = (Attribute)xnode;
                    uri = ((Attribute)xnode).value;
                }
                else if(xnode instanceof Element)
                {
                    node = (Element)xnode;
                    uri = ((Element)xnode).getText();
                }
                
                if(uri != null)
                    uri = uri.trim();
                
                if(uri != null && uri.startsWith("file:/"))
                {
                    URL url = null;
                    try {
                        url = URLUtil.createURL(uri);
                    } catch(MalformedURLException e) {
                    }
                    
                    if(url != null)
                    {
                        Transfer transfer = tmap.get(url);
                        if(transfer == null)
                        {
                            tmap.put(url, new Transfer(url, node));
                        }
                        else
                        {
                            transfer.addNode(node);
                        }
                    }
                }
            }
        }
    }

    /**
     * Derives a default folder from the first reference in the existing document that is relative,
     * resolves against its base, and has a parent path. That parent path is returned. Blank
     * values, "???" and fragment-only references are ignored. The fallback "." makes
     * createFileTransfer use the bare file name, which lands beside the document.
     */
    private static String imageFolderPath(Document document, ResourceSelector[] selectors)
    {
        URL sourceURL = document.getSourceURL();
        
        for(ResourceSelector selector : selectors)
        {
            for(XNode xnode : selector.selectResource(document))
            {
                URL baseURL = null;
                String uri = null;
                
                if(xnode instanceof Attribute)
                {
                    Attribute attr = (Attribute)xnode;
                    
                    uri = attr.value;
                    
                    baseURL = attr.element.getBaseURL();
                    if(baseURL == null)
                        baseURL = sourceURL;
                }
                else if(xnode instanceof Element)
                {
                    Element elem = (Element)xnode;
                    
                    uri = elem.getText();
                    
                    baseURL = elem.getBaseURL();
                    if(baseURL == null)
                        baseURL = sourceURL;
                }
                
                if(uri != null)
                {
                    uri = uri.trim();
                    
                    if(uri.length() == 0 || uri.equals("???"))
                        uri = null;
                }
                
                if(uri != null && !uri.startsWith("#"))
                {
                    try {
                        // resolveURI throwing MalformedURLException is the test that the reference
                        // is not absolute. Absolute references never provide a folder.
                        XMLCatalogs.resolveURI(uri, null);
                    } catch(MalformedURLException e1) { // uri not absolute
                        try {
                            // The resolved URL is discarded; the call only checks that the
                            // relative reference resolves against its base.
                            URLUtil.createURL(baseURL, uri);

                            uri = URIComponent.getRawParentPath(uri, true);
                            if(uri != null)
                                return uri;
                        } catch(MalformedURLException e2) {
                        }
                    }
                }
            }
        }

        return "."; 
    } 
    
    
    /**
     * Returns the folder the user picked, starting from dir. A null result makes copyImages fail.
     */
    private static String chooseImageFolderPath(DocumentView docView, String dir, URL baseURL)
    {
        ImageFolderChooser dlg = new ImageFolderChooser(docView.getPanel());
        return dlg.chooseFolder(dir, baseURL);
    }
    
    /**
     * Names each copy as the source base name, an underscore, the milliseconds since epoch in base
     * 36, and the lowercased extension. For example, "image001.JPG" in folder "images/" with
     * suffix "_10" becomes "images/image001_10.jpg", with type image/jpeg. dstURLs interleaves
     * pairs, with the source at 2k and the destination at 2k+1 matching contentTypes[k]. A
     * destination URL that cannot be built cancels the whole copy.
     */
    private static FileTransfer createFileTransfer(Map<URL, Transfer> tmap,
        String folder, URL baseURL)
    {
        // Computed lazily once and shared by all instances, because the field is static.
        if(epoch <= 0)
        {
            Calendar c = Calendar.getInstance();
            c.clear();
            
            // 2013-06-01, 00:00:00 in the default time zone.
            c.set(2013, Calendar.JUNE, 1, 0, 0, 0);
            epoch = c.getTimeInMillis();
        }

        // Base 36 keeps the suffix short: 36 ms elapsed gives "_10". Every file in one paste gets
        // the same suffix.
        String suffix = "_" + Long.toString(System.currentTimeMillis() - epoch, 36);

        int len = tmap.size();
        String[] contentTypes = new String[len];
        URL[] dstURLs = new URL[2 * contentTypes.length];
        
        int i = 0;
        int j = 0;
        
        for(Transfer transfer : tmap.values())
        {
            URL srcURL = transfer.srcURL;
            String rawName = URLUtil.getRawBaseName(srcURL);
            String ext = URIComponent.getRawExtension(rawName);
            if(ext != null)
                rawName = URIComponent.setRawExtension(rawName, null);
        
            String n = rawName + suffix;
            String contentType;
            
            if(ext != null)
            {
                ext = ext.toLowerCase(); // turn .JPG to .jpg
                n += "." + ext;
                
                contentType = contentType(ext);
            }
            else
            {
                contentType = "application/octet-stream";                
            }
            
            String dstPath;
            if(".".equals(folder))
                dstPath = n;
            else
                dstPath = folder + n;
            
            URL dstURL = null;
            
            try {
                dstURL = URLUtil.createURL(baseURL, dstPath);
            } catch(MalformedURLException e) {
                return null;
            }
            
            transfer.dstPath = dstPath;
            transfer.dstURL = dstURL;
            
            dstURLs[j++] = srcURL;
            dstURLs[j++] = dstURL;
            contentTypes[i++] = contentType;
        }
        
        return new FileTransfer(dstURLs, contentTypes, 
            0, FileTransfer.Label.COPY);
    }
    
    /**
     * Expects an already lowercased extension. Unknown extensions map to application/octet-stream.
     */
    private static String contentType(String ext)
    {
        if("gif".equals(ext))
            return "image/gif";
        
        if("jpg".equals(ext) || "jpeg".equals(ext))
            return "image/jpeg";
        
        if("png".equals(ext))
            return "image/png";
        
        if("wmf".equals(ext))
            return "image/x-wmf";
        
        if("emf".equals(ext))
            return "image/x-emf";
        
        if("tiff".equals(ext) || "tif".equals(ext))
            return "image/tiff";
        
        if("bmp".equals(ext))
            return "image/x-ms-bmp";
        
        if("ico".equals(ext))
            return "image/x-icon";
        
        return "application/octet-stream";
    }    
    
    /**
     * Writes dstPath, the folder-relative path, into each recorded attribute or element. The
     * rewritten reference therefore resolves against the document's base rather than naming an
     * absolute URL.
     */
    private static void applyTransfers(Map<URL, Transfer> tmap, Document pastable)
    {
        for(Transfer transfer : tmap.values())
        {
            String dstPath = transfer.dstPath;
            
            for(XNode node : transfer.nodes)
            {
                if(node instanceof Attribute)
                {
                    Attribute attr = (Attribute)node;
                    attr.element.putAttribute(attr.name, dstPath);      
                }
                else
                {
                    ((Element)node).setText(dstPath);
                }
            }
        }
    }
    
    // Puts what could not be pasted into the XML clipboard.
    private static void copyPastable(DocumentView docView, String pasteParameter)
    {
        // Drops the leading mode word, so "toOrAdd <p>x</p>" becomes "<p>x</p>". A string without
        // a space is stored as it is.
        int space = pasteParameter.indexOf(' ');
        if(space >= 0)
            pasteParameter = pasteParameter.substring(space+1).trim();
        
        XMLClipboard.getInstance().set(pasteParameter);
        docView.notifyContextChangeListeners();
    }
    
// Work
//-------------------------------------------------------------------------

    // null -> not set
    private Node nearNode;
    
    /**
     * Performs the actual paste once doExecute has built its parameter.
     */
    private final PasteCmd pasteCmd = new PasteCmd();

    // Optional list of Name's specifying possible targets of toOrAdd
    private final ArrayList<Name> afterList = new ArrayList<Name>();
    
    /**
     * Filled from xmlns options. It resolves prefixes both for after names and for template
     * expansion.
     */
    private final PrefixHelper prefixMap = new PrefixHelper();
    
// Constants
//-------------------------------------------------------------------------

    private static long epoch;
    
    private static final Name P_ELEM = 
        Name.get(Namespace.XHTML, "p");

    private static final Name CLASS_ATTR = 
        Name.get(Namespace.NONE, "class");

    private static final Name PASTING_ROOT_VAR = 
        Name.get(Namespace.NONE, "pasting-root");


     /**
      * Receives the engine's callbacks on the worker thread. Each callback returns false once the
      * dialog reports cancellation. Messages are logged and buffered, and the buffer is replayed
      * the first time the dialog becomes visible to this monitor.
      */
     private static final class ImportHTMLMonitor implements ProgressMonitor
     {
        public final String messageLog;
         
        public final AtomicReference<ThreadMonitorDialog> monitorDialogRef;
        
        /**
         * Cached once monitorDialogRef yields a non-null dialog. The AtomicReference hands the
         * dialog created on the calling thread over to the worker thread.
         */
        private ThreadMonitorDialog threadMonitorDialog;
        
        private int stepCount;
        private int step;
        
        // A replay buffer: message, type, message, type, ...
        
        private ArrayList<Object> messages;
        
        // Slowdown: adds a delay after each call of step() or message().
        
        private boolean slowdown;        
         
        public ImportHTMLMonitor(String messageLog, 
            AtomicReference<ThreadMonitorDialog> monitorDialogRef)
        {
            this.messageLog = messageLog;
            this.monitorDialogRef = monitorDialogRef;
            
            this.messages = new ArrayList<Object>();
        }

        public void start()
        {
            // The named log is emptied at the start of each conversion, so it holds only this
            // run's messages.
            Log.getLog(messageLog).clear();
        }
        
        public void stop()
        {
        }
        
        /**
         * The dialog is looked up here too, so cancellation is noticed even before any step is
         * reported.
         */
        public boolean stepCount(int stepCount)
        {
            this.stepCount = stepCount;
            
            boolean canceled = false;
            
            ThreadMonitorDialog threadMonitorDialog = getThreadMonitorDialog();

            if(threadMonitorDialog != null)
            {
                canceled = threadMonitorDialog.isCanceled();
            }
            
            return !canceled;
        }
        
        private ThreadMonitorDialog getThreadMonitorDialog()
        {
            if(threadMonitorDialog == null)
                threadMonitorDialog = monitorDialogRef.get();
            
            return threadMonitorDialog;
        }
        
        public boolean step(int step)
        {
            this.step = step;
            
            if(slowdown)
            {
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ie) {
                }
            }
            
            boolean canceled = false;
            
            ThreadMonitorDialog threadMonitorDialog = getThreadMonitorDialog();
            if(threadMonitorDialog != null)
            {
                // Progress is shown only after a positive step count has been given, for example
                // step 3 of 12.
                if(stepCount > 0)
                {
                    threadMonitorDialog.setProgress(step, stepCount);
                }
                
                canceled = threadMonitorDialog.isCanceled();
            }            
            
            return !canceled;
        }        
        
        public boolean message(String message, Console.MessageType msgType)
        {
            messages.add(message);
            messages.add(msgType);

            Log.Level level = ThreadMonitorDialog.toLogLevel(msgType);
            
            if(messageLog != null)
            {
                Log.getLog(messageLog).log(level, message);
            }
            
            if(slowdown)
            {
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ie) {
                }
            }
            
            boolean canceled = false;

            // The first time the dialog is available, replay the buffer.
            boolean first = (threadMonitorDialog == null);
            
            // first was computed before this lookup fills the cached field. It is therefore true
            // exactly once with a dialog present, and at that point the whole buffer, including
            // the current message, is sent. Later messages are appended one at a time.
            ThreadMonitorDialog threadMonitorDialog = getThreadMonitorDialog();
            if(threadMonitorDialog != null)
            {
                if(first)
                {
                    int len = messages.size();
                    if(len > 0)
                    {
                        threadMonitorDialog.setMessage(
                            (String)messages.get(0), 
                            ThreadMonitorDialog.toLogLevel((Console.MessageType)messages.get(1)));
                            
                        // Steps by two because the buffer alternates message and type.
                        for(int i = 2; i < len; i += 2)
                        {
                            threadMonitorDialog.appendMessage(
                                (String)messages.get(i), 
                                ThreadMonitorDialog.toLogLevel((Console.MessageType)messages.get(i+1)));
                        }
                    }
                }
                else
                {
                    threadMonitorDialog.appendMessage(message, level);
                }    
                
                canceled = threadMonitorDialog.isCanceled();
            }
            
            return !canceled;
        }
    }
     
    /**
     * Runs the engine and leaves either document or error set. The caller reads both only after
     * the thread has ended, or after attachThread returns.
     */
    private static final class ImportHTMLThread extends Thread 
    {
        public final String html;
        public final String[] engineArgs;
        public final URL baseURL;
        public final ImportHTMLMonitor monitor;
        
        public Document document;
        public String error;
        
        public ImportHTMLThread(String html, String[] engineArgs, URL baseURL,
            ImportHTMLMonitor monitor)
        {
            super("PasteFromWord.ImportHTMLThread");
            
            this.html = html;
            this.engineArgs = engineArgs;
            this.baseURL = baseURL;
            
            this.monitor = monitor;
        }
        
        public void run()
        {
            try {
                Engine engine = new Engine();
                engine.configure(engineArgs, baseURL);
                document = engine.process(html, null, null, monitor);
            } catch(UnknownFileFormatException e) {
                // Unrecognized input gets its own message. Every other failure is reported with
                // the engine arguments and the cause.
                error = Msg.msg("notMSWordHTML");
            } catch(Exception e) {
                error = Msg.msg("cannotImportHTML", StringUtil.joinArguments(engineArgs), 
                    ThrowableUtil.reason(e));
            }
        }
    }
    
    /**
     * One source file together with every node that references it. createFileTransfer fills in
     * dstPath and dstURL, and applyTransfers then writes dstPath into the nodes.
     */
    private static final class Transfer
    {
        public final URL srcURL;
        public XNode[] nodes;
        public String dstPath;
        public URL dstURL;

        public Transfer(URL srcURL, XNode node)
        {
            this.srcURL = srcURL;
            this.nodes = new XNode[]{ node };
        }
        
        public void addNode(XNode node)
        {
            // The array grows by one element for each additional reference to the same file.
            this.nodes = ArrayUtil.append(this.nodes, node);
        }
    }
}
