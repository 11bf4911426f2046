/*
 * Provides the shared base for editing operations that check and build content against a
 * DocumentType: it keeps the type, a SpaceNormalizer derived from it, element-creation option
 * flags, and reusable scratch buffers. Its static helpers decide whether clipboard nodes carrying
 * entity references or XIncludes can be pasted into a document, filter typed text, and check that
 * a node range doesn't split an inclusion. New elements come from ElementTemplates when the
 * document has them: overrides are picked by validity against the element type and by a parent
 * XPath matched bottom-up, treating detached content as if it sat under the context element.
 * copyAttributes and checkPossibleField validate candidate attributes or children through the
 * shared Structure and attribute buffer, so their results are only valid until the next such call.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.Entities;
import com.obdelio.xml.load.EntityDecl;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.SpaceNormalizer;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.Path;
import com.obdelio.xml.sxpath.Step;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;

import java.util.Iterator;

public abstract class Editor {
    /**
     * Never null once constructed, because setDocumentType replaces null with
     * AnyDocumentType.INSTANCE.
     */
    protected DocumentType documentType;
    /**
     * Rebuilt on every setDocumentType call, so normalization always follows the current document
     * type.
     */
    protected SpaceNormalizer spaceNormalizer;
    /**
     * Bit flags handed to ElementType.createInstance whenever an element is created without a
     * template.
     */
    protected int createInstanceOptions;

    /**
     * Scratch output of the getAttributeStructure and getStructure calls in copyAttributes and
     * checkPossibleField; its arrays describe only the most recent check.
     */
    protected Structure structure = new Structure();
    /**
     * Growable scratch buffers handed out by the getXxxList methods below; they start empty and
     * are only replaced, never shrunk.
     */
    protected Node[] nodeList = new Node[0];
    protected Node[] nodeList2 = new Node[0];
    protected Item[] itemList = new Item[0];
    protected Attribute[] attributeList = new Attribute[0];
    /**
     * Empty attribute list used when only the content of an element is checked, with no
     * attributes.
     */
    protected static final Attribute[] attributes0 = new Attribute[0];

    protected Editor(DocumentType documentType) {
        // Sets both the type and its SpaceNormalizer; the creation options below do not depend on
        // it.
        setDocumentType(documentType);

        // Default bitwise OR of element creation options.
        createInstanceOptions = ElementType.OPTION_ADD_ATTRIBUTES |
            ElementType.OPTION_ADD_CHILD_ELEMENTS | ElementType.OPTION_MAKE_CHOICES |
            ElementType.OPTION_FAVOR_SIMPLEST_CHOICE;
    }

    /**
     * Sets the DocumentType associated with this editor.
     * When null, AnyDocumentType.INSTANCE is used.
     */
    public void setDocumentType(DocumentType documentType) {
        if (documentType == null) 
            documentType = AnyDocumentType.INSTANCE;

        this.documentType = documentType;
        // A new normalizer is needed because it is built from the type; keeping the old one would
        // normalize space against the previous type.
        this.spaceNormalizer = new SpaceNormalizer(documentType);
    }

    /**
     * Gets the DocumentType associated with this editor.
     */
    public DocumentType getDocumentType() {return documentType;}

    /**
     * Sets the options used when creating new element instances.
     *
     * @see #getCreateInstanceOptions
     */
    public void setCreateInstanceOptions(int options) {
        createInstanceOptions = options;
    }

    /**
     * Gets the options used when creating new element instances.
     *
     * @see #setCreateInstanceOptions
     */
    public int getCreateInstanceOptions() {return createInstanceOptions;}

    /**
     * Gets the SpaceNormalizer set on this editor.
     */
    public SpaceNormalizer getSpaceNormalizer() {return spaceNormalizer;}

    /**
     * Only elements that are writable and attached to a document are space-normalized; text nodes,
     * read-only nodes and detached nodes are left exactly as pasted.
     */
    public void trimPastedNodes(Node[] clipboardNodes) {
        for (Node node : clipboardNodes) {
            if (node.getType() == Node.Type.ELEMENT && 
                !node.isReadOnly() && 
                node.getDocument() != null) {
                spaceNormalizer.processSpace((Element) node);
            }
        }
    }

    //-----------------------------------------------------------------------

    protected static final String filterText(String text, Node node) {
	// Text is first passed through XMLText.filterText, then compressed only when it spans several
	// lines.
	text = XMLText.filterText(text);

	// Multi-line text is whitespace-compressed unless its context
	// element preserves space.
	if (text.indexOf('\n') >= 0 && node != null) {
	    Element element = null;

	    // The context element is the parent of a text node or the element itself; any other node
	    // type leaves it null, which skips compression.
	    switch (node.getType()) {
	    case TEXT:
		element = node.getParentElement();
		break;

	    case ELEMENT:
		element = (Element) node;
		break;

	    default:
		break;
	    }

	    // For example, "a\n  b" typed into a text node whose parent does not preserve space goes
	    // through XMLText.compressWhiteSpace, while the same text under an element with preserved
	    // space is kept as is.
	    if (element != null && !DocumentTypeUtil.hasPreserveSpace(element)) 
		text = XMLText.compressWhiteSpace(text);
	}

	return text;
    }

    //-----------------------------------------------------------------------

    protected static final boolean canReplaceRange(Node start, Node end) {
        // The range start..end is replaceable only when Node.sameInclusion is false both for start
        // and its previous sibling and for end and its next sibling, so the range does not cut
        // into an inclusion that continues outside it.
        Node before = start.getPreviousSibling();
        Node after = end.getNextSibling();

        return (!Node.sameInclusion(start, before) && 
                !Node.sameInclusion(end, after));
    }

    protected static final boolean canPasteInclusions(Document document,
                                                      Node[] clipboardNodes) {
        // Plain text carries no inclusions, so it can always be pasted.
        if (XMLClipboard.isPlainText(clipboardNodes)) 
            return true;

        // The document's declared entities and XInclude schemes come from document properties;
        // when either is absent, isCompatibleInclusion rejects inclusions of that kind.
        Entities definedEntities = (Entities) 
            document.getProperty(com.obdelio.xml.doc.Constants.ENTITIES_PROPERTY);

        XInclusionScheme[] schemes = (XInclusionScheme[]) 
            document.getProperty(com.obdelio.xml.doc.Constants.XINCLUSION_SCHEMES_PROPERTY);
        Inclusion inclusion;

        int n = clipboardNodes.length;
        Node node;
        int end;

        // Consecutive clipboard nodes that share the same Inclusion object form one inclusion,
        // which is checked once; the subtree of a node inside an inclusion is not examined.
        for (int i = 0; i < n; ++i) {
            node = clipboardNodes[i];

            if ((inclusion = node.getInclusion()) != null) {
                if (!isCompatibleInclusion(inclusion, definedEntities, schemes))
                    return false;

                // Example: for nodes [a(X), b(X), c(none)] at i=0, end scans to 2, i becomes 1,
                // and the loop increment moves on to c.
                end = i+1;
                while (end < n && clipboardNodes[end].getInclusion() == inclusion)
                    ++end;
                i = end-1; // Will be incremented by for loop

            } else if (node.getType() == Node.Type.ELEMENT) {
                // Elements that are not part of an inclusion are searched recursively for
                // inclusions among their descendants.
                if (!canPasteInclusions((Element) node, definedEntities, schemes))
                    return false;
            }
        }

        return true;
    }

    private static final boolean isCompatibleInclusion(Inclusion inclusion,
                                                       Entities definedEntities,
                                                       XInclusionScheme[] schemes) {
        // An EntityRef is compatible when the document declares an entity with the same name and
        // the same origin. An XInclusion is compatible when its scheme name equals the name of one
        // of the document's schemes. Any other kind of inclusion falls through to false.
        if (!(inclusion instanceof EntityRef)) {
            if (inclusion instanceof XInclusion) {
                if (schemes == null) 
                    return false;

                XInclusion xinclusion = (XInclusion) inclusion;
                String schemeName = xinclusion.getSchemeName();

                boolean ok = false;

                for (int i = 0; i < schemes.length; ++i) {
                    XInclusionScheme scheme = schemes[i];
                    if (schemeName.equals(scheme.getSchemeName())) {
                        ok = true;
                        break;
                    }
                }

                if (!ok)
                    return false;

                return true;
            }

        } else {
            if (definedEntities == null) 
                return false;

            EntityRef ref = (EntityRef) inclusion;
            // A same-named entity whose origin differs is rejected, so a reference is never
            // rebound to a different declaration.
            EntityDecl def = definedEntities.get(ref.name);
            if (def == null || !def.origin.equals(ref.origin))
                return false;

            return true;
        }

        return false;
    }

    protected static final boolean canPasteInclusions(Element element,
                                                      Entities definedEntities,
                                                      XInclusionScheme[] schemes) {
        // This is the recursive tree form of the array check: a run of siblings sharing one
        // Inclusion is skipped as a whole after a single compatibility check, and only children
        // outside inclusions are descended into.
        Node child = element.getFirstChild();
        Node next;
        Inclusion inclusion;

        while (child != null) {
            next = child.getNextSibling();
            
            if ((inclusion = child.getInclusion()) != null) {
                // next is moved past every sibling of the same inclusion before the check, so the
                // loop resumes after the whole run.
                while (next != null && next.getInclusion() == inclusion)
                    next = next.getNextSibling();

                if (!isCompatibleInclusion(inclusion, definedEntities, schemes))
                    return false;

            } else if (child.getType() == Node.Type.ELEMENT) {
                if (!canPasteInclusions((Element) child, definedEntities, schemes))
                    return false;
            }

            child = next;
        }

        return true;
    }

    //-----------------------------------------------------------------------

    protected Element createInstance(Element context,
                                     ElementType contextType, Field field,
                                     ElementTemplate template) {
        // The child type is looked up for the field and the template's element name, with
        // AnyElementType as the fallback, and the template is then copied as-is rather than
        // searched for overrides.
        Name name = template.getElementName();
        ElementType type = contextType.getChildElementType(field, name);
        if (type == null) 
            type = AnyElementType.INSTANCE;

        return copyTemplate(template, type, context, getElementTemplates(context));
    }

    protected Element copyTemplate(ElementTemplate template, ElementType type,
                                   Element context, 
                                   ElementTemplates templates) {
        Element copy = template.copyElement(templates);
        // Space is normalized on the copy against its type, with context as the enclosing element.
        spaceNormalizer.processSpace(copy, type, context);
        return copy;
    }

    protected static final ElementTemplates getElementTemplates(Element element) {
	// Returns null when the document has no templates property; the element must belong to a
	// document, since getDocument() is dereferenced.
	return (ElementTemplates) 
	    element.getDocument().getProperty(Constants.ELEMENT_TEMPLATES_PROPERTY);
    }

    /**
     * Uses ElementTemplate when possible/available.
     */
    protected Element createInstance(Element context,
                                     ElementType contextType, Field field,
                                     Name name) {
        // Resolves the child type the same way as the template overload, then defers to
        // createInstance(Element, ElementType, Name).
        ElementType type = contextType.getChildElementType(field, name);
        if (type == null) 
            type = AnyElementType.INSTANCE;

        return createInstance(context, type, name);
    }

    /**
     * Uses ElementTemplate when possible/available.
     */
    protected Element createInstance(Element context, ElementType type, Name name) {
        ElementTemplates templates = getElementTemplates(context);
        // Without templates, the type builds the element directly from createInstanceOptions and
        // no override or normalization step runs.
        if (templates == null) 
            return type.createInstance(name, createInstanceOptions);

        // context serves as both the XPath ancestor and the root, so override parent paths are
        // matched against the context element itself.
        ElementTemplate template = 
            getOverride(type, name, false, context, context, templates);

        Element content;

        if (template != null)
            content = copyTemplate(template, type, context, templates);
        else { 
            content = type.createInstance(name, createInstanceOptions);
            // A freshly built instance may still hold descendants for which templates provide
            // overrides; processInstance swaps those in.
            processInstance(content, type, context, templates);
        }

        return content;
    }

    /**
     * Discard output for getStructure calls in getOverride whose result structure is never read;
     * it is static, so it is shared by all editors and threads.
     */
    private static Structure notUsed = new Structure();

    private static final ElementTemplate getOverride(ElementType elementType,
                                                     Name elementName,
                                                     boolean requireAttributes,
                                                     Element ancestor,
                                                     Element root,
                                                     ElementTemplates templates) {
        // Overrides come from templates.getOverride for the element name; no list means no
        // override.
        ElementTemplate[] overrides = templates.getOverride(elementName);
        if (overrides == null)
            return null;

        // An AnyElementType cannot validate candidates, so no override is chosen for it.
        if (elementType == null || (elementType instanceof AnyElementType)) 
            return null;

        ElementTemplate tpl;
        Element candidate;
        XPath xpath;
        boolean containsXsiTypeAttribute = false;
        
        for (int i = 0; i < overrides.length; ++i) {
            tpl = overrides[i];
            candidate = tpl.getElement(templates);

            // checkPossibleField asks for candidates with attributes only, because it wants their
            // attributes.
            if (requireAttributes && candidate.getAttributeCount() == 0) 
                continue;

            xpath = tpl.getParentXPath();
            // A template with a parent XPath applies only where that path matches the ancestor,
            // evaluated by the match helpers below.
            if (xpath != null && !match(xpath, ancestor, root)) 
                continue;

            // The first candidate that is valid for the element type wins, in override order.
            if (elementType.getStructure(candidate, true, notUsed)) 
                return tpl;
            
            // Records whether any path-matching candidate carries xsi:type, so the second pass
            // runs only when it can find something.
            if (!containsXsiTypeAttribute) {
                containsXsiTypeAttribute =
                    candidate.hasAttribute(Name.XSI_TYPE);
            }
        }
        
        // Candidate may fail to match ElementType because of the 
        // xsi:type="foo" attribute. Try to use it.
        
        if (containsXsiTypeAttribute) {
            // The second pass returns the first path-matching candidate carrying xsi:type even
            // though it failed validation; such a candidate has at least that attribute, so
            // requireAttributes is still satisfied.
            for (int i = 0; i < overrides.length; ++i) {
                tpl = overrides[i];

                xpath = tpl.getParentXPath();
                if (xpath != null && !match(xpath, ancestor, root)) 
                    continue;

                candidate = tpl.getElement(templates);
                if (candidate.hasAttribute(Name.XSI_TYPE)) 
                    return tpl;
            }
        }

        return null;
    }

    /**
     * Like SpaceNormalizer.processSpace but uses ElementTemplates when
     * possible.
     */
    private void processInstance(Element target, ElementType elementType, 
                                 Element root, ElementTemplates templates) {
        // Space is normalized only when at least one descendant was replaced by a template copy;
        // otherwise the instance is returned untouched.
        if (processInstance1(target, elementType, root, templates)) 
            spaceNormalizer.processSpace(target, elementType, root);
    }

    private static final boolean processInstance1(Element target, 
                                                  ElementType elementType, 
                                                  Element root,
                                                  ElementTemplates templates) {
        // A local Structure is required because the recursive calls below compute their own
        // structures while this level still reads s.childNodeItems.
        Structure s = new Structure();
        // If the element does not match its type, no child fields can be resolved, so nothing is
        // replaced.
        if (!elementType.getStructure(target, true, s)) {
            return false;
        }
        
        boolean modified = false;
        Node child = target.getFirstChild();
        Node next;
        
        // i counts every child node, text included, because s.childNodeItems is indexed by child
        // position; next is captured first because processInstance2 may replace child.
        for (int i = 0; child != null; child = next, ++i) {
            next = child.getNextSibling();

            if (child instanceof Element) {
                Element childElement = (Element) child;
                Name childName = childElement.getName();
                
                // The item for an element child is used as its Field to find the child's type,
                // with AnyElementType as fallback.
                ElementType childType = 
                    elementType.getChildElementType((Field) s.childNodeItems[i], 
                                                    childName);
                if (childType == null) 
                    childType = AnyElementType.INSTANCE;
                
                if (processInstance2(childElement, childType, target, root, templates)) 
                    modified = true;
            }
        }
        
        return modified;
    }

    private static final boolean processInstance2(Element target, 
                                                  ElementType elementType, 
                                                  Element parent,
                                                  Element root,
                                                  ElementTemplates templates) {
        Name elementName = target.getName();
        // The parent is passed as the XPath ancestor while root stays the original context
        // element.
        ElementTemplate tpl = 
            getOverride(elementType, elementName, false, parent, root, templates);
        
        if (tpl != null) {
            Element copy = tpl.copyElement(templates);
            // The copy replaces the child in place and its own descendants are not examined for
            // further overrides.
            parent.replaceChild(target, copy);
            return true;
        }

        // Without an override, the search descends into this element's children.
        return processInstance1(target, elementType, root, templates);
    }

    /**
     * At the root, XPath.match is used directly. Below it, each path is matched bottom-up by the
     * step matcher, which continues with root after passing the top of the detached tree, so newly
     * built content is matched as if it were already inserted under the context element.
     */
    private static final boolean match(XPath xpath, Element element, Element root) {
        if (element == root)
            return xpath.match(element);

        Path[] paths = xpath.getPaths();
        int n = paths.length;
        
        for (int i = 0; i < n; ++i) {
            if (match(paths[i], element, root)) 
                return true;
        }
        
        return false;
    }

    private static final boolean match(Path path, Element element, Element root) {
        Step[] steps = path.getSteps();
        // Steps are consumed right to left, starting from the element the path must end on.
        return match(steps, steps.length, path.isAbsolute(), element, root);
    }

    private static final boolean match(Step[] steps, int numSteps, boolean isAbsolute,
                                       Node node, Element root) {
        // i indexes the step being tested; node moves upward as CHILD steps are consumed.
        int i = numSteps-1;
        
        Step step;
        
        while (i >= 0) {
            step = steps[i];
            
            switch (step.getAxis()) {
            // A SELF step tests the current node without moving.
            case SELF:
                if (node == null || !match(step, node))
                    return false;

                break;

            case CHILD:
                if (node == null || !match(step, node))
                    return false;

                // After a CHILD step succeeds, matching continues from the parent; past the top of
                // the detached tree, root takes over once and is then cleared, so it is never
                // reused.
                node = node.getParent();
                if (node == null && root != null) {
                    node = root;
                    root = null;
                }

                if (step.isDescendant()) {
                    // For a step preceded by '//', the remaining steps are tried from the parent
                    // and then from each ancestor until they match or the top is passed.
                    for (;;) {
                        // Tries the remaining steps 0..i-1 from the current node before climbing
                        // one more level.
                        if (match(steps, i, isAbsolute, node, root)) 
                            return true;

                        // A null node means every ancestor, root included, was tried without a
                        // match.
                        if (node == null) 
                            return false;

                        node = node.getParent();
                    
                        // Once past the top of the detached tree, continue
                        // with root.
                        if (node == null && root != null) {
                            node = root;
                            root = null;
                        }
                    }
                }
                break;

            case ATTRIBUTE:
                // Attribute steps never match because only elements are tested here.
                return false;

            default:
                throw new RuntimeException("unknown Step axis " + step.getAxis());
            }
            
            i--;
        }
        
        // An absolute path must end exactly at the Document node. Example: "/a/b" on b under a
        // under the document tests b, moves to a, tests a, and moves to the document, so it
        // matches; a relative "a/b" skips this test.
        if (isAbsolute && (node == null || !(node instanceof Document)))
            return false;

        return true;
    }

    private static final boolean match(Step step, Node node) {
        switch (step.getTest()) {
        case NODE:
            return true;

        case ANY_NAME:
            return (node instanceof Element);

        case TEXT:
            return (node instanceof Text);

        case NAME:
            // A NAME test matches only an element whose Name is the tested Name object.
            if (!(node instanceof Element))
                return false;

            // Names are compared by identity, so this relies on Name objects being shared
            // instances.
            if (((Element) node).getName() != step.getTestedName())
                return false;

            break;

        default:
            throw new RuntimeException("unknown Step test " + step.getTest());
        }

        return true;
    }

    //-----------------------------------------------------------------------

    /**
     * @param keepIds when true, source attributes of type ID are kept
     * unchanged. When false, they are replaced by an automatically
     * generated identifier if required, and dropped otherwise.
     */
    protected final boolean copyAttributes(Element source, Element target,
                                           ElementType targetType,
                                           boolean keepIds) {
        // Returns false only when a structurally valid source attribute has no attribute type;
        // otherwise it returns true even when some source attributes were dropped.
        int attributeCount = source.getAttributeCount();
        if (attributeCount == 0)
            return true;

        int targetAttributeCount = target.getAttributeCount();
        // tmp holds the target's attributes followed by the accepted source attributes; i is their
        // count. Each source attribute is appended and checked together with the earlier entries,
        // and it is removed again with --i when rejected, so later checks never include rejected
        // attributes.
        Attribute[] tmp = getAttributeList(attributeCount+targetAttributeCount);

        // The target attributes are put first in the list, so each
        // source attribute is checked together with them.

        int i = 0;

        if (targetAttributeCount > 0) {
            Iterator targetAttributes = target.getAttributes();
            while (targetAttributes.hasNext()) {
                Attribute attribute = (Attribute) targetAttributes.next();
		// Names and values are copied into the editor's reusable Attribute objects, so the
		// target's own attributes are never placed in the scratch list.
		Attribute tmpAttribute = tmp[i++];
		tmpAttribute.name = attribute.name;
		tmpAttribute.value = attribute.value;
            }
        }

        Node[] childNodes = target.getChildren();
        int childNodeCount = childNodes.length;

        Data data;
        DataType dataType;
        Data fixedValue;

        Iterator sourceAttributes = source.getAttributes();
        while (sourceAttributes.hasNext()) {
            Attribute attribute = (Attribute) sourceAttributes.next();
            // An attribute already present on the target wins and is never overwritten.
            if (target.hasAttribute(attribute.name)) 
                continue;

	    Attribute tmpAttribute = tmp[i++];
	    tmpAttribute.name = attribute.name;
	    tmpAttribute.value = attribute.value;

            // On success, the structure describes the first i entries, so the newest attribute's
            // name and field are at index i-1.
            if (targetType.getAttributeStructure(tmp, i,
                                                 childNodes, childNodeCount,
                                                 false, structure)) {
                assert attribute.name.equals(structure.attributeNames[i-1]);
                Field field = structure.attributeFields[i-1];

                AttributeType attributeType = 
                    targetType.getAttributeType(field, attribute.name);
                if (attributeType == null)
                    return false;

                String value = attribute.value;
                dataType = attributeType.getAttributeDataType();

                // Without keepIds, an ID attribute gets a fresh identifier from
                // DocumentTypeUtil.generateUniqueId when it is required; otherwise it is dropped
                // and removed from the list.
                if (dataType instanceof IDDataType && !keepIds) {
                    if (targetType.isRequiredAttribute(field)) 
                        value = DocumentTypeUtil.generateUniqueId();
                    else {
                        value = null;
                        --i;
                    }
                }

                if (value != null) {
                    data = null;

		    // A value the data type cannot parse leaves data null, which rejects the attribute
		    // below.
		    try {
			data = dataType.parseData(value, target, 
						  UncheckedUnparsedEntities.INSTANCE);
		    } catch (DataFormatException e) {
                        /*Ignored*/
		    }

                    // The attribute is also rejected when the type has a fixed value that differs
                    // from the parsed value.
                    if (data == null || 
                        ((fixedValue = attributeType.getAttributeFixedValue()) != null &&
                         !fixedValue.equals(data))) {
                        --i;
                        continue;
                    }

                    target.putAttribute(attribute.name, value);
                }
            } else
                --i;
        }

        return true;
    }

    //-----------------------------------------------------------------------

    /**
     *
     * @param contextType ElementType of ancestor
     *
     */
    protected final boolean checkPossibleField(Element ancestor, ElementType contextType,
                                         Field field, Node[] childNodes, int numChildNodes,
                                         ElementTemplates templates) {
        // Fields with no name are rejected.
        Name name = field.getFieldName();
        if (name == null)
            return false;

        ElementType elementType = contextType.getChildElementType(field, name);
        if (elementType == null)
            elementType = AnyElementType.INSTANCE;

        // Elements with data content are rejected here; the overload that takes text is the one
        // that accepts them.
        if (elementType.getElementContentType() == ContentType.DATA)
            return false;

        if (elementType.canCheckAttributeStructure()) {
            // When the type can check attributes separately, only the proposed children are
            // checked, with no attributes.
            return elementType.getElementStructure(attributes0, 0, 
                                                   childNodes, numChildNodes,
                                                   false, structure);
        }

        // Otherwise a minimal attribute set is built: each required attribute field with a name
        // gets an empty value, and the element is checked with those attributes plus the children.
        Field[] attributeFields = elementType.getAttributeFields();
        int numAttributeFields = attributeFields.length;
        Attribute[] attributes = getAttributeList(numAttributeFields); 

        int na = 0;
        Field attributeField;
        Name attributeName;

        for (int i = 0; i < numAttributeFields; ++i) {
            attributeField = attributeFields[i];

            if (elementType.isRequiredAttribute(attributeField) && 
                (attributeName = attributeField.getFieldName()) != null) {
                // Entries of the reusable list are overwritten in place and detached from any
                // element.
                Attribute attribute = attributes[na++];

                attribute.element = null;
                attribute.name = attributeName;
                attribute.value = "";
            }
        }

        boolean ok = elementType.getStructure(attributes, na, 
                                              childNodes, numChildNodes, 
                                              false, structure);
        // The fallback runs only when no attribute is required, the type declares attribute fields
        // and templates exist; it then borrows the attributes of an override that has some.
        if (!ok && na <= 0 && numAttributeFields != 0 && templates != null) {
            // No required attributes: try the attributes of a matching
            // template element instead.

            ElementTemplate tpl = getOverride(elementType, name, 
                                              true, ancestor, ancestor,
                                              templates);
            if (tpl == null)
                return false;

            Element tplElement = tpl.getElement(templates);
            // This may return the same array used above, which is no longer needed because na is
            // 0.
            Attribute[] tplAttributes = 
                getAttributeList(tplElement.getAttributeCount());

            int i = 0;

            Iterator elementAttributes = tplElement.getAttributes();
            while (elementAttributes.hasNext()) {
                Attribute attribute = (Attribute) elementAttributes.next();
                Attribute tplAttribute = tplAttributes[i++];
                tplAttribute.name = attribute.name;
                tplAttribute.value = attribute.value;
            }

            return elementType.getStructure(tplAttributes, i, 
                                            childNodes, numChildNodes,
                                            false, structure);
        }

        return ok;
    }

    /**
     * Same as {@link #checkPossibleField(Element, ElementType, Field, Node[], int,
     * ElementTemplates)}, except that an element having data content may contain
     * <code>text</code> when <code>text</code> is a valid value of its data type.
     *
     * @param text the text of <code>childNodes</code> when they are a single text node;
     * <code>null</code> otherwise
     */
    protected final boolean checkPossibleField(Element ancestor, ElementType contextType,
                                         Field field, Node[] childNodes, int numChildNodes,
                                         String text, ElementTemplates templates) {
        Name name = field.getFieldName();
        // Applies only when text is given and the field's type has data content; every other case
        // goes to the plain overload, which uses AnyElementType when the type is null.
        if (name != null && text != null) {
            ElementType elementType = contextType.getChildElementType(field, name);

            if (elementType != null && 
                elementType.getElementContentType() == ContentType.DATA) {
                Data data;
                try {
                    // text is parsed in the context of ancestor, and any DataFormatException
                    // rejects the field.
                    data = elementType.getElementDataType().parseData(
                        text, ancestor, UncheckedUnparsedEntities.INSTANCE);
                } catch (DataFormatException e) {
                    return false;
                }

                Object fixedValue = elementType.getElementFixedValue();
                // A type with no fixed value accepts any parsed value; otherwise the parsed value
                // must equal the fixed one.
                return (fixedValue == null || fixedValue.equals(data));
            }
        }

        return checkPossibleField(ancestor, contextType, field, childNodes, numChildNodes,
                                  templates);
    }
        
    //-----------------------------------------------------------------------
    
    protected final Node[] getNodeList(int minLength) {
        // The buffer grows to the larger of minLength and twice its length without keeping old
        // contents. Example: from 0, a request for 3 gives 3; a later request for 4 gives 6. The
        // same array is returned each time, so a caller must not keep it across another call.
        if (minLength > nodeList.length)
            nodeList = new Node[Math.max(minLength, 2*nodeList.length)]; 

        return nodeList;
    }

    /**
     * A second independent node buffer, so two node lists can be used at the same time.
     */
    protected final Node[] getNodeList2(int minLength) {
        if (minLength > nodeList2.length)
            nodeList2 = new Node[Math.max(minLength, 2*nodeList2.length)]; 

        return nodeList2;
    }

    protected final Item[] getItemList(int minLength) {
        if (minLength > itemList.length)
            itemList = new Item[Math.max(minLength, 2*itemList.length)]; 

        return itemList;
    }

    /**
     * Unlike the other buffers, growth keeps the existing Attribute objects and fills every new
     * slot with a fresh Attribute, so each entry is non-null and callers overwrite name and value
     * in place.
     */
    protected final Attribute[] getAttributeList(int minLength) {
        if (minLength > attributeList.length) {
            Attribute[] tmp = 
                new Attribute[Math.max(minLength, 2*attributeList.length)];

            System.arraycopy(attributeList, 0, tmp, 0, attributeList.length);

            for (int i = attributeList.length; i < tmp.length; ++i) 
                tmp[i] = new Attribute();

            attributeList = tmp;
        }

        return attributeList;
    }
}
