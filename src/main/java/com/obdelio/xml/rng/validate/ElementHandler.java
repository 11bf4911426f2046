package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.AnyElementType;

import java.util.Stack;

/**
 * Traverses an element tree, passing each element together with its
 * element type and structure to {@link #handleElement}.
 */
abstract class ElementHandler extends Traversal.HandlerBase
{
    private static final class StackItem
    {
        public Element      element;
        public ElementType  elementType;
        public Structure    structure;

        public StackItem(Element element, 
                         ElementType elementType,
                         Structure structure)
        {
            this.element = element;
            this.elementType = elementType;
            this.structure = structure;
        }
    }

    private Stack stack = new Stack();

    /**
     * The type of the element where the traversal starts; null if unknown.
     */
    private ElementType rootType;

    /**
     * Empties the stack on both normal and exceptional exit, so a later traverse starts again at
     * the root. On any Throwable every StackItem is popped before the exception is rethrown.
     */
    protected Object traverse(Element element, ElementType elementType)
    {
        Object result;

        rootType = elementType;

        try {
            result = Traversal.traverse(element, this);
        } catch (Throwable e) {
            while (true) {
                if (stack.empty()) {
                    throw e;
                } else {
                    stack.pop(); // StackItem
                }
            }
        }

        while (! stack.empty()) {
            stack.pop(); // StackItem
        }

        return result;
    }

    protected abstract Object handleElement(Element element, 
                                            ElementType elementType,
                                            Structure structure);

    // HandlerBase.

    public Object enterElement(Element element)
    {
        ElementType elementType = null;

        // An empty stack means this is the traversal root, whose type is given to traverse.
        if (stack.empty()) {
            elementType = rootType;
        } else {
            StackItem elementItem = (StackItem) stack.peek();
            // The child's field is taken from the parent's structure at the child's node index, so
            // childNodeItems must be indexed like the parent's child nodes.
            int childIndex = elementItem.element.indexOfChild(element);
            Field field = (Field) elementItem.structure.childNodeItems[childIndex];

            elementType = elementItem.elementType.getChildElementType(
                                        field, element.getName());
        }

        // Every element gets a type: one with no known type is handled as unconstrained.
        if (elementType == null) {
            elementType = AnyElementType.INSTANCE;
        } 

        Structure structure = new Structure();
        // If the element does not fit its type, the type is wrapped in LaxElementType and
        // the structure is computed again, so structure is always filled for handleElement.
        if (! elementType.getStructure(element, false, structure)) {
            elementType = new LaxElementType(elementType);
            elementType.getStructure(element, false, structure); 
        }

        // A non-null result is returned without pushing the element. leaveElement pops
        // unconditionally, so this relies on a non-null result ending the traversal.
        Object result = handleElement(element, elementType, structure);
        if (result != null) {
            return result;
        }

        stack.push(new StackItem(element, elementType, structure));
        return null;
    }

    public Object leaveElement(Element element)
    {
        stack.pop(); // StackItem.
        return null;
    }
}
