/*
 * Represents one element pattern of the schema and also serves as the ElementType describing that
 * element's content. Construction runs init1 and then init2. init1 scans the content pattern for
 * attributes and direct child elements and classifies the content type. init2 then records which
 * same-named or overlapping fields are ambiguous, along with how each ambiguous one can still be
 * told apart. The ambiguity map is handed to Matcher and consulted by elementDeriv when real
 * elements are matched. Sample instances are built by expand, which flattens the pattern into an
 * item list, and initElement, which turns that list into elements.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.CommentItem;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.IDType;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Because scanMix tests patterns with instanceof ElementField, this class is itself a node inside
 * content patterns, as well as the type describing its own content.
 */
final class ElementField extends FieldBase
    implements ElementType
{
    /**
     * Holds one of the CONTENT_TYPE_ constants. getElementContentType uses it as an index into
     * ContentType.values(), so the constants must follow the enum's order.
     */
    public int contentType;
    /**
     * Parallel to attributeIsRequired: entry i of each describes the same attribute. The order
     * comes from IdentityHashMap iteration and so is unspecified.
     */
    public AttributeField[] attributeFields;
    public boolean[] attributeIsRequired;
    /**
     * Only child elements reached directly from this element's content are listed, because a
     * nested ElementField's scan registers itself without descending into its own pattern.
     */
    public ElementField[] childElementFields;
    boolean hasAttributeDefaultValues;

    /**
     * Created lazily and left null while nothing is ambiguous. Each value is Boolean.FALSE (cannot
     * be told apart), Boolean.TRUE (told apart by its fixed value) or a QuickMatcher (told apart
     * by distinctive attribute or child names).
     */
    private IdentityHashMap ambiguousFields;

    /**
     * init2 must run after init1 because it reads the arrays that init1 allocates.
     */
    public ElementField(NameClassBase nameClass, Pattern pattern,
        Builder builder) 
    {
        init1(nameClass, pattern, builder);
        init2();
    }

    /**
     * Leaves every array null. init2 would fail on attributeFields.length until init1 has filled
     * the fields.
     */
    ElementField()
    {
    }

    void init1(NameClassBase nameClass, Pattern pattern, Builder builder)
    {
        init0(nameClass, pattern, builder);

        // The scan fills attrs with AttributeField to Boolean required, and childElems with each
        // directly reachable child field mapped to itself.
        PatternStack stack = new PatternStack();
        IdentityHashMap attrs = new IdentityHashMap();
        IdentityHashMap childElems = new IdentityHashMap();
        contentType = pattern.scan(stack, attrs, childElems);

        // An empty attrs map still yields zero-length arrays, never null, so later loops over
        // attributeFields need no null check.
        int n = attrs.size();
        attributeFields = new AttributeField[n];
        attributeIsRequired = new boolean[n];

        hasAttributeDefaultValues = false;

        if(n > 0) {
            int i = 0;
            Iterator iter = attrs.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                AttributeField field = (AttributeField) entry.getKey();
                boolean isRequired = ((Boolean) entry.getValue()).
                    booleanValue();

                attributeFields[i] = field;
                Name name = field.getFieldName();

                // A wildcard attribute has a null field name and is never recorded as required,
                // even when the pattern demands it. One named by a single name keeps the flag from
                // the scan.
                attributeIsRequired[i] = isRequired && (name != null);
                ++i;

                // Set once any attribute declares a default value; further attributes cannot clear
                // it.
                if(!hasAttributeDefaultValues && 
                   (field.defaultValueAnnotation != null)) {
                    hasAttributeDefaultValues = true;
                }
            }
        }

        // toArray fills the presized array in place, so its return value can be ignored.
        childElementFields = new ElementField[childElems.size()];
        childElems.values().toArray(childElementFields);

        // Data content gets its data type here. The provisional MIXED1 result is narrowed to
        // MIXED2 or OTHER by looking at what the content allows once attributes are removed.
        switch(contentType) {
        case CONTENT_TYPE_DATA:
            initDataType();
            break;

        case CONTENT_TYPE_MIXED1:
            contentType = getMixedContentType();
            break;

        default:
            break;
        }
    }

    // ------------------------------------------------------------------
    // Overriding FieldBase
    // ------------------------------------------------------------------

    protected int scan(PatternStack ancestors, IdentityHashMap attrs,
        IdentityHashMap childElems) 
    {
        // The element puts itself in childElems and stops there, so the parent's scan never enters
        // this element's content and sees it only as element-only content.
        childElems.put(this, this);
        return CONTENT_TYPE_ELEMENT_ONLY;
    }

    /**
     * Strips the attributes from the pattern by derivation. It then accepts the content as mixed
     * only if every remaining part is empty, text, or suitably repeated elements or
     * text-or-element choices, and at least one part allows text.
     */
    private int getMixedContentType()
    {
        // Substitute all attribute fields by empty pattern.
        Pattern p = pattern;
        // Removing every attribute leaves only the content part. An attribute that excludes one
        // removed before (a choice of attributes, as linkend or xlink:href) is already gone.
        for(int i = 0; i < attributeFields.length; ++i) {
            // A derivative equal to NotAllowedPattern means the attribute cannot appear at this
            // point. The previous pattern is then kept, so one failed derivation does not discard
            // the whole content.
            Pattern q = p.attributeDeriv(attributeFields[i], builder);
            if(q != NotAllowedPattern.INSTANCE)
                p = q;
        }

        // Returns 4 when the content is mixed, 5 otherwise.

        if(!p.nullable)
            return CONTENT_TYPE_OTHER;

        // Patterns are compared by identity with the shared singletons, so only the canonical text
        // instance matches here.
        if(p == TextPattern.INSTANCE)
            return CONTENT_TYPE_MIXED2;

        // Simplification is needed only when derivation left attribute fields behind. It can then
        // turn the rest into plain text or show that it is no longer nullable.
        if(p.findAttributeField() != null) {
            // Some attribute fields remain: simplify the pattern.

            p = p.simplify(builder);
            if(!p.nullable)
                return CONTENT_TYPE_OTHER;
            if(p == TextPattern.INSTANCE)
                return CONTENT_TYPE_MIXED2;
        }

        // Every interleaved part must be empty, text, or repeated elements
        // (possibly mixed with text), and some text must be allowed.

        PatternList l = new PatternList();
        // Occurrence.which unwraps any repetition around p: o.pattern is the inner pattern and
        // o.occurrence the kind of repetition found.
        Occurrence o = Occurrence.which(p);
        // The interleave test uses the unwrapped pattern, but the group test uses p itself, so a
        // repeated group is not split and goes through scanMix as one part.
        if(o.pattern instanceof InterleavePattern) {
            ((InterleavePattern) o.pattern).getInterleaved(l);
        } else if(p instanceof GroupPattern) {
            // An optional element before mixed content (the info of a DocBook 5 para).
            l.add(((GroupPattern) p).pattern1);
            l.add(((GroupPattern) p).pattern2);
        } else {
            l.add(p);
        }

        // The result needs both conditions: no part rejected and at least one part with text.
        // Example: an interleave of text and a repeated element x whose occurrence is accepted
        // yields MIX_TEXT and then MIX_ELEMENT_ONLY, so i reaches l.size with hasText set and
        // MIXED2 is returned.
        boolean hasText = false;
        int i;

// Every break loop leaves i below l.size, which is what later sends the result to
// CONTENT_TYPE_OTHER.
loop:
        for(i = 0; i < l.size; ++i) {
            Pattern oi = l.list[i];
            switch(scanMix(oi)) {
            case MIX_EMPTY: // empty
                break;

            case MIX_TEXT: // text
                hasText = true;
                break;

            case MIX_ELEMENT_ONLY: // element
                o = Occurrence.which(oi);
                // A single element part is accepted only with occurrence 1 or 2, or occurrence 3
                // over a nullable pattern. A (text|element) part accepts either occurrence.
                if(!((o.occurrence == 1) || (o.occurrence == 2) ||
                     ((o.occurrence == 3) && o.pattern.nullable)))
                {
                    break loop;
                }
                break;

            case MIX_MIXED: // (text|element)+
                o = Occurrence.which(oi);
                if(!((o.occurrence == 2) ||
                     (o.occurrence == 3)))
                {
                    break loop;
                }
                hasText = true;
                break;

            default:
                break loop;
            }
        }

        if(hasText && (i == l.size))
            return CONTENT_TYPE_MIXED2;

        return CONTENT_TYPE_OTHER;
    }

    /**
     * These are ordered so that Math.max in scanMix keeps the broader class for a choice, with
     * MIX_OTHER highest.
     */
    private static final int  MIX_EMPTY        = 0;
    private static final int  MIX_TEXT         = 1;
    private static final int  MIX_ELEMENT_ONLY = 2;
    private static final int  MIX_MIXED        = 3;
    private static final int  MIX_OTHER        = 4;

    /**
     * Classifies a content part. Example: choice(empty, text) gives max(0, 1) = MIX_TEXT.
     * choice(x, y) of two elements gives MIX_ELEMENT_ONLY. choice(text, choice(x, y)) pairs TEXT
     * with ELEMENT_ONLY and gives MIX_MIXED. choice(empty, x) gives MIX_ELEMENT_ONLY.
     */
    private static final int scanMix(Pattern p)
    {
        if(p == EmptyPattern.INSTANCE) {
            return MIX_EMPTY;
        } else if(p == TextPattern.INSTANCE) {
            return MIX_TEXT;
        } else if(p instanceof ElementField) {
            return MIX_ELEMENT_ONLY;
        } else if(p instanceof OneOrMorePattern) {
            // A one-or-more wrapper is transparent here; its repetition is judged separately
            // through Occurrence.which in getMixedContentType.
            return scanMix(((OneOrMorePattern) p).pattern);
        } else if(p instanceof ChoicePattern) {
            ChoicePattern c = (ChoicePattern) p;
            int left = scanMix(c.pattern1);
            int right = scanMix(c.pattern2);
            if(((left == MIX_TEXT) && (right == MIX_ELEMENT_ONLY)) ||
               ((left == MIX_ELEMENT_ONLY) && (right == MIX_TEXT))) 
            {
                return MIX_MIXED;
            }
            return Math.max(left, right);
        }

        return MIX_OTHER;
    }
    
    /**
     * Each kind is checked on its own, so an attribute and a child element with the same name
     * never make each other ambiguous.
     */
    void init2()
    {
        if(attributeFields.length > 0)
            checkAmbiguity(attributeFields, true);
        if(childElementFields.length > 0)
            checkAmbiguity(childElementFields, false);
    }

    /**
     * Named fields are grouped by Name and each group with more than one member is resolved by
     * kind. Afterwards every wildcard field is compared with each other wildcard and with every
     * named group. The wildcard pass runs last, so its Boolean.FALSE entries overwrite any TRUE or
     * QuickMatcher recorded for a named group it covers.
     */
    private void checkAmbiguity(Field[] fields, boolean isAttribute)
    {
        IdentityHashMap namedFields = new IdentityHashMap();

        Field[] unnamedFields = null;
        int sizeUnnamed = 0;
        for(int i = 0; i < fields.length; ++i) {
            Field f = fields[i];
            Name name = f.getFieldName();
            if(name != null) {
                // IdentityHashMap groups names by identity, matching the == comparisons of Name
                // used throughout this class.
                FieldList l = (FieldList) namedFields.get(name);
                if(l == null) {
                    l = new FieldList();
                    namedFields.put(name, l);
                }
                l.add(f);
            } else {
                // Sized for the case where every field is a wildcard.
                if(unnamedFields == null) 
                    unnamedFields = new Field[fields.length];
                unnamedFields[sizeUnnamed++] = f;
            }
        }

        Iterator iter = namedFields.values().iterator();
        while(iter.hasNext()) {
            FieldList l = (FieldList) iter.next();
            // A name used by a single field needs no entry unless a wildcard field covers it
            // later.
            if(l.size > 1) {
                if(isAttribute) {
                    checkAttributeAmbiguity(l);
                } else {
                    checkElementAmbiguity(l);
                }
            }
        }
        
        // Each overlapping pair is found twice, as (i, j) and (j, i). Both visits store the same
        // FALSE value, so the repetition has no effect.
        for(int i = 0; i < sizeUnnamed; ++i) {
            Field fi = unnamedFields[i];
            NameClass nci = fi.getFieldNameClass();

            if(sizeUnnamed > 1) {
                for(int j = 0; j < sizeUnnamed; ++j) {
                    if(j != i) {
                        Field fj = unnamedFields[j];
                        NameClass ncj = fj.getFieldNameClass();
                        // The casts require every wildcard field's name class to be a
                        // NameClassBase.
                        if(OverlapDetector.overlap((NameClassBase) nci,
                                                   (NameClassBase) ncj)) {
                            addAmbiguousField(fi, Boolean.FALSE);
                            addAmbiguousField(fj, Boolean.FALSE);
                        } 
                    }
                }
            }

            iter = namedFields.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Name name = (Name) entry.getKey();

                // When a wildcard can also match a named group's name, neither can be told apart,
                // so the wildcard and that whole group are marked FALSE.
                if(nci.containsName(name)) {
                    addAmbiguousField(fi, Boolean.FALSE);
                    addAmbiguousFields((FieldList) entry.getValue(), 
                                       Boolean.FALSE);
                }
            } 
        }
    }

    /**
     * A field with a fixed value is distinguishable (TRUE) only if every other field of the same
     * name has a different, non-null fixed value. Example: a fixed at "1" beside a fixed at "2"
     * gives both TRUE. a fixed at "1" beside an a with no fixed value gives FALSE to both.
     */
    private void checkAttributeAmbiguity(FieldList fields)
    {
        int n = fields.size;
        Field[] list = fields.list;

        for(int i = 0; i < n; ++i) {
            AttributeField attrField = (AttributeField) list[i];
            if(attrField.fixedValue != null) {
                boolean ambiguous = false;
                for(int j = 0; j < n; ++j) {
                    if(j != i) {
                        AttributeField fj = (AttributeField) list[j];
                        // Fixed values are compared with equals on the parsed data, not on their
                        // text.
                        if((fj.fixedValue == null) ||
                           fj.fixedValue.equals(attrField.fixedValue)) 
                        {
                            ambiguous = true;
                            break;
                        }
                    }
                }
                addAmbiguousField(attrField, ambiguous ? Boolean.FALSE :
                                  Boolean.TRUE);
            } else {
                addAmbiguousField(attrField, Boolean.FALSE);
            }
        }
    }

    /**
     * A single shared instance, so isAmbiguousField can recognise "no distinguishing names" by
     * identity and report it as AMBIGUOUS.
     */
    private static final QuickMatcher EMPTY_QUICK_MATCHER = new QuickMatcher();

    /**
     * Fixed values are handled as for attributes. Otherwise a QuickMatcher collects the attribute
     * and child-element names that no other same-named field can accept. Example: two item
     * elements, one allowing attribute id and the other ref, get matchers {id} and {ref}.
     */
    private void checkElementAmbiguity(FieldList fields)
    {
        int n = fields.size;
        Field[] list = fields.list;

        for(int i = 0; i < n; ++i) {
            ElementField elemField = (ElementField) list[i];
            if(elemField.fixedValue != null) {
                boolean ambiguous = false;
                for(int j = 0; j < n; ++j) {
                    if(j != i) {
                        ElementField fj = (ElementField) list[j];
                        if((fj.fixedValue == null) ||
                           fj.fixedValue.equals(elemField.fixedValue)) 
                        {
                            ambiguous = true;
                            break;
                        }
                    }
                }
                addAmbiguousField(elemField, ambiguous ? Boolean.FALSE :
                                  Boolean.TRUE);
            } else {
                QuickMatcher quickMatcher = null;

                AttributeField[] fieldAttrs = elemField.attributeFields;
                for(int m = 0; m < fieldAttrs.length; ++m) {
                    AttributeField fieldAttr = fieldAttrs[m];
                    Name attrName = fieldAttr.getFieldName();
                    // Wildcard attributes of this variant carry no single name, so they cannot
                    // help tell the variants apart.
                    if(attrName != null) {
                        boolean attrAmbiguous = false;
                        for(int j = 0; j < n; ++j) {
                            if(j != i) {
                                AttributeField[] fj = ((ElementField) list[j]).
                                    attributeFields;
                                for(int k = 0; k < fj.length; ++k) {
                                    // containsName is tested on the other variant's name class, so
                                    // a wildcard attribute there covers the name and makes it
                                    // non-distinctive.
                                    if(fj[k].nameClass.containsName(attrName)) {
                                        attrAmbiguous = true;
                                        break;
                                    }
                                }
                                if(attrAmbiguous)
                                    break;
                            }
                        }
                        if(!attrAmbiguous) {
                            if(quickMatcher == null) {
                                quickMatcher = new QuickMatcher();
                            }
                            quickMatcher.addAttribute(attrName);
                        }
                    }
                }

                // Same test as for attributes, applied to this variant's direct child elements.
                ElementField[] fieldElems = elemField.childElementFields;
                for(int m = 0; m < fieldElems.length; ++m) {
                    Name elemName = fieldElems[m].getFieldName();
                    if(elemName != null) {
                        boolean elemAmbiguous = false;
                        for(int j = 0; j < n; ++j) {
                            if(j != i) {
                                ElementField[] fj = ((ElementField) list[j]).
                                    childElementFields;
                                for(int k = 0; k < fj.length; ++k) {
                                    if(fj[k].nameClass.containsName(elemName)) {
                                        elemAmbiguous = true;
                                        break;
                                    }
                                }
                                if(elemAmbiguous)
                                    break;
                            }
                        }
                        if(!elemAmbiguous) {
                            if(quickMatcher == null) {
                                quickMatcher = new QuickMatcher();
                            }
                            quickMatcher.addChildElement(elemName);
                        }
                    }
                }

                // With no distinctive names, the shared empty matcher is stored. Its match always
                // returns false, so elementDeriv rejects this field.
                if(quickMatcher == null) {
                    quickMatcher = EMPTY_QUICK_MATCHER;
                }

                addAmbiguousField(elemField, quickMatcher);
            }
        }
    }

    /**
     * Each put replaces any earlier value for the same field, so the last classification wins.
     */
    private void addAmbiguousField(Field field, Object ambiguity)
    {
        if(ambiguousFields == null) {
            ambiguousFields = new IdentityHashMap();
        }

        ambiguousFields.put(field, ambiguity);
    }

    private void addAmbiguousFields(FieldList fields, Object ambiguity)
    {
        if(ambiguousFields == null) {
            ambiguousFields = new IdentityHashMap();
        }

        for(int i = 0; i < fields.size; ++i) {
            ambiguousFields.put(fields.list[i], ambiguity);
        }
    }

    /**
     * Holds the names that single out one of several same-named element fields. Each add grows its
     * array by one copy.
     */
    private static final class QuickMatcher
    {
        private Name[] attributeNames = null;
        private Name[] childElementNames = null;

        public void addAttribute(Name name)
        {
            if(attributeNames == null) {
                attributeNames = new Name[] { name };
            } else {
                Name[] tmp = new Name[attributeNames.length+1];
                System.arraycopy(attributeNames, 0, tmp, 0,
                    attributeNames.length);
                tmp[attributeNames.length] = name;
                attributeNames = tmp;
            }
        }

        public void addChildElement(Name name)
        {
            if(childElementNames == null) {
                childElementNames = new Name[] { name };
            } else {
                Name[] tmp = new Name[childElementNames.length+1];
                System.arraycopy(childElementNames, 0, tmp, 0,
                    childElementNames.length);
                tmp[childElementNames.length] = name;
                childElementNames = tmp;
            }
        }

        /**
         * Returns true on the first listed attribute present on the element, or the first direct
         * child element whose name is identical to a listed name. Text and deeper descendants are
         * not examined.
         */
        public boolean match(Element element)
        {
            if(attributeNames != null) {
                for(int i = 0; i < attributeNames.length; ++i) {
                    if(element.hasAttribute(attributeNames[i]))
                        return true;
                }
            }

            if(childElementNames != null) {
                for(Node node = element.getFirstChild(); node != null; 
                    node = node.getNextSibling()) 
                {
                    if(node instanceof Element) {
                        Name name = ((Element) node).getName();
                        for(int i = 0; i < childElementNames.length; ++i) {
                            if(name == childElementNames[i]) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Stays consistent with equals, which requires equal name classes and the same pattern object.
     */
    public int hashCode()
    {
        // Enough to differentiate between different ElementField's.
        return nameClass.hashCode() ^ System.identityHashCode(pattern);
    }

    public boolean equals(Object that)
    {
        if((that == null) || !(that instanceof ElementField)) {
            return false;
        }

        ElementField field = (ElementField) that;
        return nameClass.equals(field.nameClass) &&
               (pattern == field.pattern);
    }

    /**
     * Only the outermost call, which starts with an empty buffer, prints the content. Nested
     * elements print "..." with indentation turned off, so recursive element patterns cannot
     * recurse forever. Example: a top-level call prints "element name {", a newline, the content
     * indented by two, and "}".
     */
    public void toString(int indent, NamespaceToPrefixes n2p, StringBuffer buff)
    {
        boolean toplevel = (buff.length() == 0);
        if(!toplevel)
            indent = -1;

        buff.append(("element "));

        nameClass.toLabel(false, n2p, buff);
        buff.append(" {");

        if(indent >= 0) {
            buff.append('\n');
            Pattern.indent(indent+2, buff);
        }

        if(toplevel) {
            pattern.toString(indent >= 0 ? indent+2 : -1, n2p, buff);
        } else {
            buff.append("...");
        }

        if(indent >= 0) {
            buff.append('\n');
            Pattern.indent(indent, buff);
        }

        buff.append("}");
    }

    // ------------------------------------------------------------------
    // ElementType implementation
    // ------------------------------------------------------------------

    // Flag set when creating test instances: text nodes get "#text".
    static final int TEST_CREATE_INSTANCE = (1<<30);

    /**
     * The three results of isAmbiguousField.
     */
    public static final int NOT_AMBIGUOUS = 0;
    public static final int MAY_BE_AMBIGUOUS = 1;
    public static final int AMBIGUOUS = 2;

    /**
     * Deriving by a field rather than a real element: only this exact object is consumed, leaving
     * the empty pattern.
     */
    public Pattern elementDeriv(ElementField field, Builder builder)
    {
        return (field == this) ? EmptyPattern.INSTANCE : 
            NotAllowedPattern.INSTANCE;
    }

    /**
     * matchingField is an out parameter, and its first slot receives this field when the element
     * is accepted. An ambiguous field is accepted only if its ambiguity entry allows it: FALSE
     * always rejects, TRUE needs the parsed text to equal the fixed value, and a QuickMatcher must
     * match the element.
     */
    public Pattern elementDeriv(Element element, IdentityHashMap ambiguities, 
        FieldBase[] matchingField, Builder builder)
    {
        if(nameClass.containsName(element.getName())) {
            if(ambiguities != null) {
                Object ambiguity = ambiguities.get(this);
                if(ambiguity == Boolean.FALSE) {
                    return NotAllowedPattern.INSTANCE;
                } else if(ambiguity == Boolean.TRUE) {
                    // Logical fixed value (data type + fixed value).

                    Data data = null;
                    // With no text, or text the data type cannot parse, data stays null.
                    // fixedValue.equals(null) is then false, so the element is rejected.
                    String value = element.getText();
                    if(value != null) {
                        try {
                            // Parsing uses the UncheckedUnparsedEntities instance, so entity names
                            // in the value are not looked up during the comparison.
                            data = dataType.parseData(value, element, 
                                UncheckedUnparsedEntities.INSTANCE);
                        } catch(DataFormatException e) {
                        }
                    }

                    if(!fixedValue.equals(data)) {
                        return NotAllowedPattern.INSTANCE;
                    }
                } else if((ambiguity != null) && (ambiguity instanceof
                                                  QuickMatcher))
                {
                    // Ambiguous element: accepted only if the quick matcher
                    // matches.
                    if(!((QuickMatcher) ambiguity).match(element)) {
                        return NotAllowedPattern.INSTANCE;
                    }
                }
            }

            // Reached both when no ambiguity map is given and when the field has no entry in it.
            matchingField[0] = this;
            return EmptyPattern.INSTANCE;
        }

        return NotAllowedPattern.INSTANCE;
    }

    public ContentType getElementContentType()
    {
        // Throws ArrayIndexOutOfBounds if contentType is not a valid ContentType ordinal.
        return ContentType.values()[contentType];
    }

    public DataType getElementDataType()
    {
        return dataType;
    }

    public Object getElementFixedValue()
    {
        return fixedValue;
    }

    /**
     * This pattern form offers no element default value, so callers always get null.
     */
    public Object getElementDefaultValue()
    {
        return null;
    }

    public Field[] getAttributeFields()
    {
        return attributeFields;
    }

    /**
     * The result list is cleared first. Named fields match by Name identity and wildcard fields
     * through containsName, so one name can yield several fields when they are ambiguous.
     */
    public void getAttributeFields(Name name, java.util.List result)
    {
        result.clear();

        for(int i = 0; i < attributeFields.length; ++i) {
            Field f = attributeFields[i];
            Name fieldName = f.getFieldName();
            if(fieldName == null) {
                if(f.getFieldNameClass().containsName(name)) {
                    result.add(f);
                }
            } else {
                if(name == fieldName) {
                    result.add(f);
                }
            }
        }
    }

    /**
     * Searches by identity. A field that does not belong to this element gives false.
     */
    public boolean isRequiredAttribute(Field field)
    {
        for(int i = 0; i < attributeFields.length; ++i) {
            if(attributeFields[i] == field)
                return attributeIsRequired[i];
        }

        return false;
    }

    /**
     * Compares name with each field's name by identity and returns the first match's default.
     * Wildcard fields have a null name, so they match only when name is null too.
     */
    public Data getAttributeDefaultValue(Name name)
    {
        for(int i = 0; i < attributeFields.length; ++i) {
            AttributeField af = attributeFields[i];
            if(name == af.getFieldName()) {
                return af.getAttributeDefaultValue();
            }
        }

        return null;
    }

    public Field[] getChildElementFields()
    {
        return childElementFields;
    }

    public void getChildElementFields(Name name, java.util.List result)
    {
        result.clear();

        for(int i = 0; i < childElementFields.length; ++i) {
            Field f = childElementFields[i];
            Name fieldName = f.getFieldName();
            if(fieldName == null) {
                if(f.getFieldNameClass().containsName(name)) {
                    result.add(f);
                }
            } else {
                if(name == fieldName) {
                    result.add(f);
                }
            }
        }
    }

    /**
     * Attribute-only checks are not supported separately; checkAttributeStructure below runs the
     * full structure check instead.
     */
    public boolean canCheckAttributeStructure()
    {
        return false;
    }

    /**
     * Matches field items against the whole content pattern, so attributes and children are
     * checked together in one pass.
     */
    public boolean checkStructure(Field[] attributeFields, int attributeCount,
        Item[] items, int itemCount)
    {
        return Matcher.match(pattern, attributeFields, attributeCount,
            items, itemCount, builder);
    }

    public boolean checkAttributeStructure(Field[] attributeFields,
        int attributeCount, Item[] items, int itemCount)
    {
        return checkStructure(attributeFields, attributeCount, items,
            itemCount);
    }

    public boolean checkElementStructure(Field[] fields, int fieldCount, 
        Item[] items, int itemCount)
    {
        return checkStructure(fields, fieldCount, items, itemCount);
    }

    /**
     * Passes ambiguousFields so the matcher can resolve same-named fields with the same ambiguity
     * entries that elementDeriv uses.
     */
    public boolean getStructure(Attribute[] attributes, int attributeCount,
        Node[] content, int contentCount, boolean ignoreSpace, Structure st)
    {
        return Matcher.match(pattern, ambiguousFields,
            attributes, attributeCount, content, contentCount, ignoreSpace,
            st, builder);
    }

    public boolean getStructure(Element element, boolean ignoreSpace, Structure st)
    {
        return Matcher.match(pattern, ambiguousFields, element, 
            ignoreSpace, st, builder);
    }

    /**
     * The attribute and element variants below all delegate to the same full match, because this
     * type cannot check attributes separately.
     */
    public boolean getAttributeStructure(Attribute[] attributes, 
        int attributeCount, Node[] content, int contentCount, boolean ignoreSpace,
        Structure st)
    {
        return getStructure(attributes, attributeCount, content,
            contentCount, ignoreSpace, st);
    }

    public boolean getAttributeStructure(Element element, boolean ignoreSpace, 
        Structure st)
    {
        return getStructure(element, ignoreSpace, st);
    }

    public boolean getElementStructure(Attribute[] attributes,
        int attributeCount, Node[] content, int contentCount, boolean ignoreSpace, 
        Structure st)
    {
        return getStructure(attributes, attributeCount, content,
            contentCount, ignoreSpace, st);
    }
    
    public boolean getElementStructure(Element element, boolean ignoreSpace, 
        Structure st)
    {
        return getStructure(element, ignoreSpace, st);
    }

    /**
     * The field must already be an AttributeField (or, below, an ElementField), since it is simply
     * cast. The name and element arguments are ignored.
     */
    public AttributeType getAttributeType(Field field, Name attrName)
    {
        return (AttributeField) field;
    }

    public ElementType getChildElementType(Field field, Name elemName)
    {
        return (ElementField) field;
    }

    public ElementType getChildElementType(Field field, Element element)
    {
        return (ElementField) field;
    }

    // ------------------------------------------------------------------
    // ElementType factory
    // ------------------------------------------------------------------

    public Element createInstance(Name forName, int option)
    {
        // The new element takes the name given by the caller, not one from this field's name
        // class.
        Element element = new Element(forName);

        ItemList items = new ItemList();
        // If expansion fails, the element is returned without attributes or content.
        if(!expand(option, items)) {
            return element;
        }

        // Starts at 1 because expand put this field itself at index 0.
        initElement(option, items.list, 1, items.size,
            element);

        // The fixed value is written only into a single existing text node, which initElement may
        // have just created.
        if(fixedValue != null) {
            initFixedValue(this, element);
        }

        // Text or data content with nothing added so far gets one text node, so a valid instance
        // is not left empty.
        addText(option, contentType, element);
        return element;
    }

    /**
     * Adds a text node only when the element has no content of any kind. The minimal parameter
     * carries the option flags, whose TEST_CREATE_INSTANCE bit fills the text with "#text".
     */
    private static void addText(int minimal, int contentType, Element element)
    {
        switch(contentType) {
        case CONTENT_TYPE_DATA:
        case CONTENT_TYPE_MIXED2:
            if(element.hasNoContent()) {
                Text text = new Text();
                if((minimal & TEST_CREATE_INSTANCE) != 0) {
                    text.setText("#text");
                }
                element.appendChild(text);
            }
            break;
        }
    }

    /**
     * Walks the flat item list from start and returns the index of the CommentItem closing this
     * element, or end. The caller's ++i then steps past it. Example: with [E0, A, E1, T, C, C] and
     * start 1: A becomes an attribute, E1 recurses from 3, T becomes text, and the recursion
     * returns 4. The outer ++i moves to 5, which is the closing C.
     */
    private int initElement(int minimal, Item[] items, int start, int end, 
        Element element)
    {
        int i = start;

        while(i < end) {
            Item item = items[i];
            if(item == CommentItem.INSTANCE) {
                // End of the current element's items.
                break; 
            }

            if(item == TextItem.INSTANCE) {
                Text text = new Text();
                if((minimal & TEST_CREATE_INSTANCE) != 0)
                    text.setText("#text");
                element.appendChild(text);
            } else if(item instanceof AttributeField) {
                AttributeField f = (AttributeField) item;

                Name name = f.nameClass.getInstance();
                String value = null;

                // With bit 0x20 every attribute value is empty. Otherwise bit 2 gives attributes
                // of ID type a generated unique id.
                if((minimal & 0x20) != 0) {
                    value = "";
                } else {
                    if((minimal & 2) != 0) {
                        if(f.dataType instanceof IDType) {
                            value = DocumentTypeUtil.generateUniqueId();
                        }
                    }
                }

                // Remaining attributes take their formatted fixed value, or the placeholder "???"
                // if they have none.
                if(value == null) {
                    if(f.fixedValue != null) {
                        value = f.fixedValue.formatData(null);
                    } else {
                        value = "???";
                    }
                }

                // A name class with no instance name leaves the attribute out.
                if(name != null)
                    element.putAttribute(name, value);
            } else {
                ElementField f = (ElementField) item;

                Name name = f.nameClass.getInstance();
                // A child with no instance name is still built under a placeholder name so its
                // items are consumed and i stays aligned, but it is never appended.
                Element child = new Element((name != null) ? name : Name.get("x"));
                i = initElement(minimal, items, i+1, end, child);

                if(name != null) {
                    if(f.fixedValue != null) {
                        initFixedValue(f, child);
                    }
                    // As for the top-level element, a child of text or mixed content gets its
                    // text node.
                    addText(minimal, f.contentType, child);

                    element.appendChild(child);
                }
            }

            ++i;
        }

        return i;
    }

    /**
     * The fixed value is written only when exactly one text node is a direct child. With none, or
     * with several, the element is left as it is.
     */
    private static final void initFixedValue(ElementField field, Element element)
    {
        Text text = null;

        for(Node node = element.getFirstChild(); node != null;
            node = node.getNextSibling()) 
        {
            if(node instanceof Text) {
                if(text != null) {
                    // > 1 text node.
                    text = null;
                    break;
                }

                text = (Text) node;
            }
        }

        if(text != null) {
            text.setText(field.fixedValue.formatData(null));
        }
    }

    // ------------------------------------------------------------------
    // FieldBase implementation
    // ------------------------------------------------------------------

    protected int getComplexity(boolean resolvePattern)
    {
        // Example: an element with the single name para and resolvePattern false scores 200 + 4 =
        // 204. Any other name class adds 1000 instead of the name length.
        int complexity = 200;

        if(nameClass instanceof SingleNameClass) {
            complexity += ((SingleNameClass) nameClass).name.localPart.
                length();
        } else {
            complexity += 1000;
        }

        if(resolvePattern) {
            complexity += pattern.getComplexity(false);
        }

        return complexity;
    }

    /**
     * On success this field, the items of its content and a closing CommentItem are appended to
     * items. When this is a nested element and flag 4 is clear, nothing is added and true is
     * returned.
     */
    protected boolean expand(int flags, ItemList items)
    {
        // Nested elements are expanded only when flag 4 is set;
        // the top-level element is always expanded.

        if(((flags & 4) 
            != 0) || (items.size == 0))
        {
            // Refuses to expand an element inside its own open expansion, which would otherwise
            // never end.
            if(!checkRecursion(items, this))
                return false;

            int n = items.size;

            items.add(this);

            // On failure the list is cut back to its earlier size, so no partial element remains.
            if(!pattern.expand(flags, items)) {
                items.setSize(n);
                return false;
            }

            items.add(CommentItem.INSTANCE);
        }

        return true;
    }

    /**
     * Walks backward through items. Each CommentItem marks one element whose expansion is
     * complete, so the next ElementField going back is that closed element and is skipped. An
     * ElementField with no pending marker is still open. Example: in [Ea, Eb, x, C], the search
     * skips Eb because of C, and Ea is compared with field.
     */
    private static boolean checkRecursion(ItemList items, ElementField field)
    {
        int interleave = 0;

        for(int i = items.size-1; i >= 0; --i) {
            Item item = items.list[i];
            if(item == CommentItem.INSTANCE) {
                ++interleave;
                continue;
            } else if(item instanceof ElementField) {
                if(interleave > 0) {
                    --interleave;
                    continue;
                } else {
                    if(item == field)
                        return false;
                } 
            }
        }

        return true;
    }

    /**
     * FALSE, or the shared empty matcher, means the field can never be told apart (AMBIGUOUS).
     * TRUE, or a matcher holding names, means it sometimes can (MAY_BE_AMBIGUOUS). A field with no
     * entry is NOT_AMBIGUOUS.
     */
    public int isAmbiguousField(Field field)
    {
        if(ambiguousFields == null) {
            return NOT_AMBIGUOUS;
        }

        Object ambiguity = ambiguousFields.get(field);
        if(ambiguity == null) {
            return NOT_AMBIGUOUS;
        }

        if(ambiguity != Boolean.FALSE && ambiguity != EMPTY_QUICK_MATCHER) {
            return MAY_BE_AMBIGUOUS;
        } else {
            return AMBIGUOUS;
        }
    }

    /**
     * True as soon as init2 recorded any entry, since the map is created only then.
     */
    public boolean hasAmbiguousFields()
    {
        return ambiguousFields != null;
    }
}
