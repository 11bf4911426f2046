package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes the inclusion directives of a document using a list of
 * {@link XInclusionScheme}s: each directive detected by a scheme is
 * replaced by the nodes it includes, which get the corresponding
 * {@link XInclusion} as their inclusion property and are made read-only.
 * A directive which cannot be processed is left as is and an error is
 * reported; it never stops the processing of the other directives.
 */
public class XIncluder
{
    private final XInclusionScheme[] schemes;

    // State of a process or update call.
    private XInclusionContext context;
    private List<Object> included;
    private Console console;
    private List<LoadError> errors;
    private boolean changed;
    private final Node[] directive = new Node[2];
    private final XInclusion[] detected = new XInclusion[1];

    public XIncluder(XInclusionScheme[] schemes)
    {
        this.schemes = schemes;
    }

    /**
     * Processes the directives found in specified node: the node itself if
     * it is a directive, else its descendants. Only the inclusions of
     * {@link SimpleInclusion}s are performed.
     *
     * @param node a Document or an Element
     * @param included if not null, receives, for each performed
     *   inclusion, the XInclusion followed by the array of the included
     *   nodes
     * @param console the Console used to report errors when
     *   <code>errors</code> is null; may be null
     * @param errors receives the errors; may be null
     * @param warnings receives the warnings; may be null
     * @return true if at least one inclusion has been performed
     */
    public boolean process(Node node, List<Object> included, Console console,
                           List<LoadError> errors, List<LoadError> warnings)
    {
        Document doc = node.getDocument();
        begin(new XInclusionContextImpl(true, doc), included, console, errors);
        try {
            processNode(node);
        } finally {
            end();
        }
        return changed;
    }

    /**
     * Performs once again the inclusions marked for update (see
     * {@link XInclusion#setMarkedForUpdate}) found in specified documents.
     * The specified documents are used as the source documents having the
     * same URL, instead of loading them.
     *
     * @return true if at least one inclusion has been updated
     */
    public boolean update(Document[] documents, Console console,
                          List<LoadError> errors, List<LoadError> warnings)
    {
        begin(new XInclusionContextImpl(true, documents), null, console,
              errors);
        try {
            for (Document doc : documents) {
                // The inclusions are collected first, as updating an
                // inclusion changes the tree.
                final ArrayList<Node[]> marked = new ArrayList<Node[]>();
                InclusionTraversal.traverse(doc, new InclusionTraversal.Handler() {
                    public Object processInclusion(Inclusion inclusion,
                                                   Node first, Node last) {
                        if (inclusion instanceof SimpleInclusion &&
                            ((XInclusion) inclusion).isMarkedForUpdate()) {
                            marked.add(new Node[] { first, last });
                        }
                        return null;
                    }
                });

                for (Node[] range : marked) {
                    SimpleInclusion inclusion =
                        (SimpleInclusion) range[0].getInclusion();
                    include(inclusion, range[0], range[1]);
                    inclusion.setMarkedForUpdate(false);
                }
            }
        } finally {
            end();
        }
        return changed;
    }

    // -----------------------------------------------------------------------

    private void begin(XInclusionContextImpl context, List<Object> included,
                       Console console, List<LoadError> errors)
    {
        context.schemes = schemes;
        context.errors = errors;
        this.context = context;
        this.included = included;
        this.console = console;
        this.errors = errors;
        changed = false;
    }

    private void end()
    {
        context = null;
        included = null;
        console = null;
        errors = null;
        directive[0] = directive[1] = null;
        detected[0] = null;
    }

    private void processNode(Node node)
    {
        switch (node.getType()) {
        case DOCUMENT:
            processChildren((Tree) node);
            break;
        case ELEMENT:
            if (!processDirective(node)) {
                processChildren((Tree) node);
            }
            break;
        default:
            break;
        }
    }

    private void processChildren(Tree tree)
    {
        Node child = tree.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();

            // The content of an inclusion has already been processed.
            if (child.getInclusion() == null) {
                switch (child.getType()) {
                case ELEMENT:
                    if (!processDirective(child)) {
                        processChildren((Tree) child);
                    }
                    break;
                case PROCESSING_INSTRUCTION:
                    processDirective(child);
                    break;
                default:
                    break;
                }
            }

            child = next;
        }
    }

    /**
     * Returns true if the node is a directive of one of the schemes (even
     * if it could not be processed).
     */
    private boolean processDirective(Node node)
    {
        boolean element = (node.getType() == Node.Type.ELEMENT);
        directive[0] = directive[1] = node;

        for (XInclusionScheme scheme : schemes) {
            detected[0] = null;
            try {
                if (!scheme.detectXInclusion(directive, element, detected)) {
                    continue;
                }
            } catch (InclusionException e) {
                reportError(node, ThrowableUtil.reason(e));
                return true;
            }

            XInclusion inclusion = detected[0];
            if (inclusion instanceof SimpleInclusion) {
                include((SimpleInclusion) inclusion, node, node);
            }
            return true;
        }

        return false;
    }

    /**
     * Replaces the nodes <code>first</code> to <code>last</code> by the
     * nodes included by <code>inclusion</code>.
     */
    private void include(SimpleInclusion inclusion, Node first, Node last)
    {
        Node[] nodes;
        try {
            nodes = inclusion.include(first, last, false, context);
        } catch (InclusionException e) {
            reportError(first, ThrowableUtil.reason(e));
            return;
        }

        if (nodes == null || nodes.length == 0) {
            reportError(first, Msg.msg("nothingIncluded", inclusion));
            return;
        }

        for (Node n : nodes) {
            n.putProperty(Constants.INCLUSION_PROPERTY, inclusion);
            n.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
        }

        Tree parent = first.getParent();
        parent.updateInclusion(first, last, nodes);
        changed = true;

        if (included != null) {
            included.add(inclusion);
            included.add(nodes);
        }
    }

    private void reportError(Node node, String message)
    {
        Element element = (node.getType() == Node.Type.ELEMENT) ?
            (Element) node : node.getParentElement();
        LoadError error = (element != null) ?
            new LoadErrorImpl(element, message) :
            new LoadErrorImpl(node.getSourceURL(), -1, -1, message);

        // An error is reported once: the caller reports the errors of its list.
        if (errors != null) {
            errors.add(error);
        } else if (console != null) {
            console.showMessage(LoadErrorImpl.format(error, false),
                                Console.MessageType.ERROR);
        }
    }
}
