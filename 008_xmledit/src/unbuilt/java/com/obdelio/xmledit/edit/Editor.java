/*
 * Builds new child elements for an editor and turns clipboard text into pastable nodes. A new
 * element comes either from a document type or from element templates stored in the document's
 * "ELEMENT_TEMPLATES" property. createInstance uses the first override template whose parent XPath
 * is absent or matches the parent; otherwise it asks the ElementType for a fresh instance. Either
 * result then has nested templates applied and is trimmed against its type and parent. Override
 * matching inside a detached new element climbs its ancestors and, past its top, continues at the
 * real parent, so paths can reach into the surrounding document. setDocumentType keeps the
 * document type, clipboard support and trimmer in step.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Path;
import com.obdelio.xmledit.doc.Step;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * Abstract, so instances exist only through subclasses, which reach the shared state through the
 * protected fields and methods below.
 */
public abstract class Editor {
    public static final int NO = 0;
    public static final int YES = 1;
    public static final int YES_INCLUDING_TEXT = 2;

    // Options passed to ElementType.createInstance(Name, int).
    protected int createInstanceOptions = 29;

    /**
     * Never null after construction, because the constructor goes through setDocumentType, which
     * substitutes UnconstrainedDocumentType for null.
     */
    protected DocumentType documentType;
    protected ClipboardSupport clipboardSupport;
    protected Trimmer trimmer;

    protected Editor(DocumentType doctype) {
        setDocumentType(doctype);
    }

    /**
     * Rebuilds clipboardSupport and trimmer from the new type so neither keeps working against a
     * previous one; a null argument selects UnconstrainedDocumentType.
     */
    public void setDocumentType(DocumentType doctype) {
	if (doctype == null)
	    doctype = UnconstrainedDocumentType.INSTANCE;

        documentType = doctype;
        clipboardSupport = new ClipboardSupport(doctype);
        trimmer = new Trimmer(doctype);
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setCreateInstanceOptions(int options) {
        createInstanceOptions = options;
    }

    public int getCreateInstanceOptions() {
        return createInstanceOptions;
    }

    // ---

    // Returns the pastable nodes or null if the data is plain text.
    public Node[] getPastableNodes(String transferableData) {
        Node[] nodes = clipboardSupport.getPastableNodes(transferableData);

        // ClipboardSupport signals plain text with its PLAIN_TEXT sentinel array, compared here by
        // reference; mapping it to null spares callers from knowing that constant.
        if (nodes == ClipboardSupport.PLAIN_TEXT)
            nodes = null; // no pastable nodes!

        return nodes;
    }
    
    // ---

    // ElementTemplate support.
    private static final Name TEMPLATE_ATTRIBUTE = 
        Name.get(Namespace.CONFIGURATION, "template");

    /**
     * Instantiates a template as a child of parentElement. The child's type is looked up by the
     * template root's name within field of parentType, then copyTemplate applies nested templates
     * and trims the copy.
     */
    protected Element createInstance(Element parentElement, 
                                     ElementType parentType,
                                     Field field,
                                     ElementTemplate template) {
        Name columnName = template.getTemplateName();
        ElementType columnType =
            parentType.getChildElementType(field, columnName);

        // A name the parent type doesn't declare falls back to the unconstrained type, so trimming
        // still has a type to work with.
        if (columnType == null)
            columnType = UnconstrainedElementType.INSTANCE;
        
        return copyTemplate(template, columnType, parentElement,
                            getElementTemplates(parentElement));
    }
    
    /**
     * Copies the template root, resolves template attributes on its descendants and trims the
     * copy; parentType is the type of the new element itself, as both callers pass it.
     */
    private Element copyTemplate(ElementTemplate template, 
                                 ElementType parentType,
                                 Element parentElement,
                                 ElementTemplates elementTemplates) {
        Element element = template.copyTemplate();
        
        // Process (apply) nested templates.
        
        Node n = element.getFirstChild();
        // The next sibling is read before processing because processTemplate may replace n in its
        // parent, after which walking on from n would go wrong.
        while (n != null) {
            Node nextn = n.getNextSibling();
            
            if (n instanceof Element)
                processTemplate((Element) n, elementTemplates);
            
            n = nextn;
        }
        
        trimmer.trim(element, parentType, parentElement);

        return element;
    }

    /**
     * Recursively resolves the configuration "template" attribute. If a template is registered for
     * the element's name and the whitespace-collapsed attribute value, the element is replaced by
     * a fresh copy of it; otherwise only the attribute is removed. Recursion then continues into
     * whichever element now sits in that place.
     */
    private static final void processTemplate(Element element,
                                              ElementTemplates elementTemplates) {
        String contextInfo = element.getAttribute(TEMPLATE_ATTRIBUTE);
        
        if (contextInfo != null) {
            ElementTemplate template;

            // Without templates in the document no lookup is possible, so the attribute is simply
            // dropped below.
            if (elementTemplates == null)
                template = null;
            else {
                // Collapsing makes values such as " a  b " and "a b" select the same template.
                contextInfo = XMLUtil.collapseWhiteSpace(contextInfo);
        
                template = elementTemplates.get(element.getName(), contextInfo);
            }

            if (template == null)
                element.removeAttribute(TEMPLATE_ATTRIBUTE);
            else {
                Element e = template.copyTemplate();

                // Replace old element with new one.
                element.getParent().replaceChild(element, e);

                // Continuing with the replacement means template attributes inside the copied
                // template are resolved as well.
                element = e;
            }
        }

        // Process (apply) nested templates.

        Node n = element.getFirstChild();

        while (n != null) {
            Node nextn = n.getNextSibling();
                
            if (n instanceof Element)
                processTemplate((Element) n, elementTemplates);
                
            n = nextn;
        }
    }

    /**
     * Returns null when the document has no "ELEMENT_TEMPLATES" property; every caller either
     * checks for that or passes it on to processTemplate, which handles it.
     */
    private static final ElementTemplates getElementTemplates(Element element) {
        return (ElementTemplates) element.getDocument().getProperty("ELEMENT_TEMPLATES");
    }

    // ---

    // Could return a copy of an ElementTemplate if one has been registered
    // for columnName.
    protected Element createInstance(Element parentElement, 
                                     ElementType parentType,
                                     Field field,
                                     Name columnName) {
        // Looks up the child type for columnName within field; an undeclared name falls back to
        // the unconstrained type before the override lookup.
        ElementType columnType =
            parentType.getChildElementType(field, columnName);
        if (columnType == null)
            columnType = UnconstrainedElementType.INSTANCE;

        return createInstance(parentElement, columnType,
                              columnName);
    }

    /**
     * Returns an override template's copy when one applies, else a type-generated instance.
     * Templates are tried in array order and the first whose parent XPath is null or matches
     * parentElement wins, so a template without an XPath placed early hides every later one for
     * that name.
     */
    protected Element createInstance(Element parentElement, 
                                     ElementType columnType,
                                     Name columnName) {
        ElementTemplates elementTemplates = getElementTemplates(parentElement);
        
        ElementTemplate selected = null;
        if (elementTemplates != null) {
            ElementTemplate[] templates = elementTemplates.getOverride(columnName);

            if (templates != null) {
                for (int j = 0; j < templates.length; ++j) {
                    ElementTemplate t = templates[j];
                    XPath parentXPath = t.getParentXPath();

                    if (parentXPath == null ||
                        parentXPath.match(parentElement)) {
                        selected = t;
                        break;
                    }
                }
            }
        }

        if (selected == null) {
            Element element = 
                columnType.createInstance(columnName, createInstanceOptions);
            
            // Only a document that has templates can override parts of the generated instance.
            if (elementTemplates != null)
                processInstance(element, columnType, parentElement, elementTemplates);
            
            return element;
        } else
            return copyTemplate(selected, columnType, 
                                parentElement, elementTemplates);
    }

    /**
     * Replaces descendants of a freshly generated element with override templates, then applies
     * template attributes and trims. The second pass and the trim run only when the first pass
     * substituted something, so an untouched instance is returned exactly as the ElementType built
     * it.
     */
    private void processInstance(Element element, 
                                 ElementType columnType,
                                 Element parentElement,
                                 ElementTemplates elementTemplates) {
        // First pass.

        boolean substitutionOccured = false;

        Node n = element.getFirstChild();

        while (n != null) {
            Node nextn = n.getNextSibling();
            
            // element acts as the parent of each child, and parentElement as the context where
            // matching continues once the detached tree runs out.
            if (n instanceof Element &&
                doProcessInstance((Element) n, 
                                  element, // parent
                                  parentElement, // context
                                  elementTemplates))
                substitutionOccured = true;
            
            n = nextn;
        }
        
        if (!substitutionOccured)
            return;

        // Second pass.

        n = element.getFirstChild();

        // Template attributes are resolved only after all substitutions, so those carried inside
        // the inserted copies are handled too.
        while (n != null) {
            Node nextn = n.getNextSibling();
            
            if (n instanceof Element)
                processTemplate((Element) n, elementTemplates);
            
            n = nextn;
        }
        
        // Trims against the same type and parent that copyTemplate uses for whole-template
        // instances.
        trimmer.trim(element, columnType, parentElement);
    }

    // elementTemplates could be assumed non null.
    private static final boolean doProcessInstance(
        Element element,
        Element parent,
        Element context,
        ElementTemplates elementTemplates) {
        // Depth-first: an element with a matching override is replaced whole and its children are
        // not visited, otherwise its children are searched. The result is true if any replacement
        // happened at or below element.
        ElementTemplate selected = null;

        ElementTemplate[] templates =
            elementTemplates.getOverride(element.getName());

        if (templates != null) {
            for (int j = 0; j < templates.length; ++j) {
                ElementTemplate t = templates[j];
                XPath parentXPath = t.getParentXPath();
                    
                if (parentXPath == null ||
                    match(parentXPath, parent, context)) {
                    selected = t;
                    break;
                }
            }
        }

        if (selected == null) {
            boolean substitutionOccured = false;

            Node n = element.getFirstChild();

            while (n != null) {
                Node nextn = n.getNextSibling();
            
                if (n instanceof Element &&
                    doProcessInstance((Element) n, element, context, elementTemplates))
                    substitutionOccured = true;
            
                n = nextn;
            }

            return substitutionOccured; 
        } else {
            // The replaced element's subtree is discarded, so overrides nested inside it are never
            // considered.
            parent.replaceChild(element, selected.copyTemplate());
            return true;
        }
    }
    
    /**
     * A multi-path XPath matches when any of its paths does, tried in order.
     */
    private static final boolean match(XPath xpath, Element parent, Element context) {
        Path[] paths = xpath.getPaths();

        for (int i = 0; i < paths.length; ++i) {
            if (match(paths[i], parent, context))
                return true;
        }

        return false;
    }

    /**
     * Matching starts at parent and works from the last step towards the first.
     */
    private static final boolean match(Path path, Element parent, Element context) {
        Step[] steps = path.getSteps();
        return match(steps, steps.length, path.isAbsolute(), parent, context);
    }

    // Steps are matched from last to first. When the top of the detached
    // tree is reached, matching continues with context.
    private static final boolean match(Step[] steps, int nSteps, boolean absolute,
                                       Node n, Element context) {
        // Example: steps named b then a, each using the test-and-move-up behaviour, against a
        // parent named a whose parent is named b. i=1 tests a and moves up to b; i=0 tests b and
        // moves up once more. A relative path then matches, and an absolute one only if that final
        // node is the Document.
        for (int i = nSteps-1; i >= 0; --i) {
            Step step = steps[i];

            switch (step.getAxis()) {
            case 0:
                // The current node itself must match; stay on it.
                if (n == null || !match(step, n))
                    return false;
                break;

            // Tests the current node, then succeeds if steps [0,i) match at that node or at any
            // ancestor, crossing into context once; the result is decided here and the outer loop
            // ends.
            case 1:
                if (n == null || !match(step, n))
                    return false;

                for (;;) {
                    // Maybe steps [0,i) match starting at n or some
                    // of its ancestors.

                    while (n != null && !match(steps, i, absolute, n, context)) {
                        n = n.getParent();
                        // The switch into context happens only once: clearing context makes the
                        // next null parent end the search.
                        if (n == null && context != null) {
                            n = context;
                            context = null;
                        }
                    }

                    // Case where match(steps, i, absolute, n, context)
                    // returned false.
                    if (n == null)
                        return false;
                    
                    // Case where match(steps, i, absolute, n, context)
                    // returned true.
                    return true;
                }

            // Tests the node and moves to its parent for the next earlier step.
            case 2:
                if (n == null || !match(step, n))
                    return false;

                // For the next iteration of the outer for loop.
                n = n.getParent();
                if (n == null && context != null) {
                    n = context;
                    context = null; // break the next iteration.
                }
                break;

            // Steps with this axis never match.
            case 3:
                return false;

            default:
                throw new RuntimeException("unknown Step axis " +
                                           step.getAxis());
            }
        }

        // Once all steps are used, a relative path matches wherever it stopped, while an absolute
        // one must have climbed to the Document node. A detached tree can therefore satisfy
        // absolute paths only through context.
        if (!absolute || (n != null && n instanceof Document))
            return true;

        return false;
    }

    /**
     * Test kinds 0 and 1 accept any node; kinds 2 and 3 accept only elements whose name or
     * namespace is the very object held by the step, since the comparison is by reference.
     */
    private static final boolean match(Step step, Node n) {
        switch (step.getTest()) {
        case 0:
        case 1:
            // Nothing to do.
            break;

        case 2:
            // Name test.
            if (n instanceof Element) {
                Element e = (Element) n;
                if (e.getName() != step.getTestedName())
                    return false;
            } else
                return false;
            break;

        case 3:
            // Namespace test.
            if (n instanceof Element) {
                Element e = (Element) n;
                if (e.getNamespace() != step.getTestedNamespace())
                    return false;
            } else
                return false;
            break;

        default:
            throw new RuntimeException("unknown Step test " + step.getTest());
        }

        return true;
    }
}
