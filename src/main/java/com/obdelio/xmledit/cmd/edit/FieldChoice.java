/*
 * Builds the sorted list of choices offered when inserting content into an element being edited.
 * The list can hold a text choice, one choice per named or wildcard field, choices for selectable
 * element templates, and one grouped entry for fields hidden by element visibility. list runs four
 * passes over the parent's fields. It labels each field, then separates duplicate labels by
 * turning some into template choices or numbering the rest. It then adds template choices found
 * through checkTemplate and findField, and finally moves hidden named fields into a
 * HiddenFieldChoices entry. The static notUsed Structure is shared as the scratch argument to
 * every getStructure call.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One completion entry with mutable public fields. list rewrites label and may swap name for
 * template after construction, and isPossibleChoice reports wildcard entries as not selectable.
 */
public final class FieldChoice
    implements Cloneable, Comparable<FieldChoice>,
               AutoCompletion.PossibleChoice
{
    /**
     * Display text and secondary sort key; list may replace it with a template label or a ".N"
     * suffixed copy.
     */
    public String label;
    public boolean text;
    public Field field; // null for the text choice

    /**
     * True only for the Name constructor given a field whose getFieldName is null; the template
     * constructor always sets it false.
     */
    public boolean wildcard;

    // Name contained by field.
    public Name name;

    // May be used to create a new child element.
    public ElementTemplate template;

    /* PUBLIC */ public FieldChoice()
    {
	// Parenthesised message text.
	label = '(' + Msg.msg("FC.textLabel") + ')';
	text = true;

	field = null;
	wildcard = false;

	name = null;
	template = null;
    }

    /* PUBLIC */ public FieldChoice(String label, Field field, Name name)
    {
	this.label = label;
	text = false;

	this.field = field;
	// Derived from the field, not from the name argument, so a named field paired with a null name
	// is still not a wildcard.
	wildcard = (field != null && field.getFieldName() == null);

	this.name = name;
	this.template = null;
    }

    /* PUBLIC */ public FieldChoice(String label, Field field,
	ElementTemplate template)
    {
	this.label = label;
	text = false;

	this.field = field;
	wildcard = false;

	this.name = null;
	this.template = template;
    }

    /* PUBLIC */ public FieldChoice copy()
    {
	try {
	    // Shallow copy sharing field, name and template; the class implements Cloneable, so the
	    // catch is not reached.
	    return (FieldChoice) clone();
	} catch (CloneNotSupportedException e) {
	    return null;
	}
    }

    /* PUBLIC */ public boolean isPossibleChoice()
    {
	return !wildcard;
    }

    /* PUBLIC */ public String toString()
    {
	return label;
    }

    /* PUBLIC */ public int compareTo(FieldChoice fc)
    {
	// Ranks: 0 for a non-text choice without a field, 1 for text, 2 for a non-wildcard field
	// (template choices included), 3 for a wildcard. Lower ranks come first and ties fall back to
	// String.compareTo on labels.
	int type1;

	if (text) {
	    type1 = 1;
	} else if (field != null) {
	    if (!wildcard) {
		type1 = 2;
	    } else {
		type1 = 3;
	    }
	} else {
	    type1 = 0;
	}

	int type2;

	if (fc.text) {
	    type2 = 1;
	} else if (fc.field != null) {
	    if (!fc.wildcard) {
		type2 = 2;
	    } else {
		type2 = 3;
	    }
	} else {
	    type2 = 0;
	}

	if (type1 != type2) {
	    // Ranks are 0 to 3, so the difference cannot overflow.
	    return type1 - type2;
	}

	return label.compareTo(fc.label);
    }

    /**
       @param includeText Whether the text choice is added.

       @param includeWildcard Whether wildcard fields are added.

       @param includeTemplates Whether the selectable element templates
       are added.

       @param parent Element being edited.
    **/
    /* PUBLIC */ public static FieldChoice[]
    list(Field[] fields, boolean includeText, boolean includeWildcard,
	 boolean includeTemplates, Element parent)
    {
	// TEXT_CHOICE is a shared instance and never enters dupmap, so later label rewriting never
	// touches it.
	ArrayList list = new ArrayList();

	if (includeText) {
	    list.add(TEXT_CHOICE);
	}

	boolean possibleDupLabels = false;
	// Maps each label to a single FieldChoice or, once repeated, to an array of all choices with
	// that label in field order.
	HashMap dupmap = new HashMap();

	// 1st pass.

	for (int i = 0; i < fields.length; ++i) {
	    Field field = fields[i];
	    // Passes false for the flag that compareFieldsByName calls attributes.
	    String fieldLabel = field.getFieldLabel(false, parent);
	    Name name = field.getFieldName();

	    FieldChoice fc;

	    if (name == null) {
		// Excluded wildcards never reach dupmap or the result.
		if (!includeWildcard) {
		    continue;
		}

		if (fieldLabel == null) {
		    fieldLabel = Msg.msg("FC.wildcardLabel");
		}

		fc = new FieldChoice(fieldLabel, field, name);
	    } else {
		if (fieldLabel == null) {
		    fieldLabel = name.format(false, parent);
		}

		fc = new FieldChoice(fieldLabel, field, name);
	    }

	    list.add(fc);

	    // Example: three fields labelled "para" store fc, then {fc0, fc}, then an array of length
	    // 3.
	    Object value = dupmap.get(fieldLabel);
	    if (value == null) {
		value = fc;
	    } else {
		possibleDupLabels = true;

		if (value instanceof FieldChoice) {
		    FieldChoice fc0 = (FieldChoice) value;
		    value = new FieldChoice[] {fc0, fc};
		} else {
		    FieldChoice[] field_choices = (FieldChoice[]) value;
		    int k = field_choices.length;
		    FieldChoice[] a = new FieldChoice[k + 1];
		    System.arraycopy(field_choices, 0, a, 0, k);
		    a[k] = fc;
		    value = a;
		}
	    }

	    dupmap.put(fieldLabel, value);
	}

	ElementType pet = null;
	Comparator comparator = null;
	ElementTemplates document_templates = null;

	// 2nd pass.

	if (possibleDupLabels) {
	    // pet and the document's templates are fetched once for all duplicate groups; with either
	    // missing, no template matching happens.
	    pet = DocumentTypeUtil.getElementType(parent);
	    boolean comparator_created = false;

	    document_templates = (ElementTemplates)
		parent.getDocument().getProperty(
		    Constants.ELEMENT_TEMPLATES_PROPERTY);

	    Collection values = dupmap.values();
	    Iterator iter = values.iterator();

	    while (iter.hasNext()) {
		Object object = iter.next();
		if (object instanceof FieldChoice) {
		    continue;
		}

		FieldChoice[] field_choices = (FieldChoice[]) object;
		int n = field_choices.length;

		if (document_templates != null && pet != null) {
		    // matchTemplates nulls each entry it turned into a template choice and returns how
		    // many remain; converted entries keep their template label and are left out of
		    // numbering.
		    n = matchTemplates(field_choices, parent,
			pet, document_templates);
		}

		// Zero or one remaining entry means the clash is resolved.
		if (n <= 1) {
		    continue;
		}

		if (n != field_choices.length) {
		    // Compacts the non-null entries, keeping their order.
		    FieldChoice[] a = new FieldChoice[n];

		    for (int k = 0, j = 0; k < field_choices.length; ++k) {
			if (field_choices[k] != null) {
			    a[j++] = field_choices[k];
			}
		    }

		    field_choices = a;
		}

		if (!comparator_created) {
		    // The comparator is built at most once per call, even when it comes back null because
		    // pet is missing.
		    comparator_created = true;
		    comparator = createComparator(parent, pet);
		}

		if (comparator != null) {
		    Arrays.sort(field_choices, comparator);
		}

		// Example: three "para" choices after sorting become "para", "para.2" and "para.3".
		String prefix = field_choices[0].label;

		for (int i = 1; i < field_choices.length; ++i) {
		    FieldChoice fc = field_choices[i];

		    StringBuilder buf = new StringBuilder(prefix);
		    buf.append('.');
		    buf.append(Integer.toString(1 + i));
		    fc.label = buf.toString();
		}
	    }
	}

	// 3rd pass.

	if (includeTemplates) {
	    ElementTemplate[] all = null;

	    if (document_templates == null) {
		document_templates = (ElementTemplates)
		    parent.getDocument().getProperty(
			Constants.ELEMENT_TEMPLATES_PROPERTY);
	    }

	    if (document_templates != null) {
		// Template choices are added after duplicate handling, so their labels are never numbered.
		all = document_templates.getAllSelectable();
	    }

	    if (all != null) {
		for (int i = 0; i < all.length; ++i) {
		    ElementTemplate template = all[i];

		    // Null when no field fits the template or the template's parent XPath rejects parent.
		    Field field = checkTemplate(
			template, fields, parent, document_templates);

		    if (field != null) {
			list.add(new FieldChoice(
			    templateLabel(template, parent), field, template));
		    }
		}
	    }
	}

	// 4th pass.

	ElementVisibility ev = ElementVisibility.getElementVisibility(parent);

	if (ev != null) {
	    ArrayList hidden_list = new ArrayList();

	    // Walks backwards so remove(i) never shifts an index still to be visited.
	    for (int i = list.size() - 1; i >= 0; --i) {
		FieldChoice fc = (FieldChoice) list.get(i);
		Field field = (fc.field == null ? null : fc.field);
		Name name = (field == null ? null : field.getFieldName());
		if (name == null) {
		    // Text, template, wildcard.
		    continue;
		}

		// Hidden choices collect in reverse list order.
		if (!ev.isVisible(name, parent)) {
		    list.remove(i);
		    hidden_list.add(fc);
		}
	    }

	    // Without includeWildcard, hidden named fields are dropped rather than grouped.
	    if (includeWildcard && hidden_list.size() > 0) {
		HiddenFieldChoices hfc = new HiddenFieldChoices(hidden_list);
		// The (Name) cast selects the name constructor over the template constructor.
		list.add(new FieldChoice(hfc.getFieldLabel(false, parent),
		    hfc, (Name) null));
	    }
	}

	FieldChoice[] a = new FieldChoice[list.size()];
	list.toArray(a);

	if (a.length > 1) {
	    // Final order follows compareTo.
	    Arrays.sort(a);
	}

	return a;
    }

    /**
     * Orders choices that share a label. Named choices come before unnamed ones and different
     * names use Name.compareTo, with names compared by identity. For the same name, the child
     * element types of the two fields are compared.
     */
    private static Comparator<FieldChoice>
    createComparator(final Element parent,
	final ElementType pet)
    {
	if (pet == null) {
	    return null;
	}

	return new Comparator<FieldChoice>()
	{
	    public int compare(FieldChoice c1, FieldChoice c2)
	    {
		Name n1 = c1.name;
		Name n2 = c2.name;

		if (n1 == null) {
		    if (n2 == null) {
			return 0;
		    } else {
			// Extreme values are returned as the sign directly, never subtracted.
			return Integer.MAX_VALUE;
		    }
		} else if (n2 == null) {
		    return Integer.MIN_VALUE;
		}

		if (n1 != n2) {
		    return n1.compareTo(n2);
		}

		ElementType t1 = pet.getChildElementType(c1.field, n1);
		ElementType t2 = pet.getChildElementType(c2.field, n2);

		if (t1 == null) {
		    if (t2 == null) {
			return 0;
		    } else {
			return Integer.MAX_VALUE;
		    }
		} else if (t2 == null) {
		    return Integer.MIN_VALUE;
		}

		return compareTypes(t1, t2);
	    }

	    private int compareTypes(ElementType t1, ElementType t2)
	    {
		// Order: content type weight, then fewer child element fields, then fewer attribute
		// fields, then the name hash sums.
		ContentType ct1 = t1.getElementContentType();
		ContentType ct2 = t2.getElementContentType();

		if (ct1 != ct2) {
		    // The weight table is indexed by ordinal; the constant at ordinal 4 has weight 0 and
		    // sorts first.
		    return (CONTENT_TYPE_WEIGHT[ct1.ordinal()] -
                        CONTENT_TYPE_WEIGHT[ct2.ordinal()]);
		}

		Field[] cefs1 = t1.getChildElementFields();
		Field[] cefs2 = t2.getChildElementFields();

		if (cefs1.length != cefs2.length) {
		    return cefs1.length - cefs2.length;
		}

		Field[] afs1 = t1.getAttributeFields();
		Field[] afs2 = t2.getAttributeFields();

		if (afs1.length != afs2.length) {
		    return afs1.length - afs2.length;
		}

		int r = compareFieldsByName(cefs1, cefs2, false);

		if (r == 0) {
		    r = compareFieldsByName(afs1, afs2, true);
		}

		return r;
	    }

	    // Called only with arrays of equal length, as checked in compareTypes. A named field adds
	    // localPart.hashCode() % 1000, which lies between -999 and 999. A wildcard adds 10000 plus
	    // its label hash % 10000, or just 10000 without a label.
	    private int compareFieldsByName(Field[] fields1, Field[] fields2,
		boolean attributes)
	    {
		int sum1 = 0;
		int sum2 = 0;

		for (int i = 0, n = fields1.length; i < n; ++i) {
		    Field field1 = fields1[i];
		    Field field2 = fields2[i];

		    Name name1 = field1.getFieldName();
		    if (name1 == null) {
			// Add a large number so that wildcards ends
			// with larger sums and therefore gets sorted
			// _after_ named fields.

			String label =
			    field1.getFieldLabel(attributes, parent);

			if (label != null) {
			    sum1 += 10000 + label.hashCode() % 10000;
			} else {
			    sum1 += 10000;
			}
		    } else {
			sum1 += name1.localPart.hashCode() % 1000;
		    }

		    name1 = field2.getFieldName();
		    if (name1 == null) {
			// Add a large number so that wildcards ends
			// with larger sums and therefore gets sorted
			// _after_ named fields.

			String label =
			    field2.getFieldLabel(attributes, parent);

			if (label != null) {
			    sum2 += 10000 + label.hashCode() % 10000;
			} else {
			    sum2 += 10000;
			}
		    } else {
			sum2 += name1.localPart.hashCode() % 1000;
		    }
		}

		return sum1 - sum2;
	    }
	};
    }

    /**
     * Sort weight per ContentType ordinal.
     */
    private static final int[] CONTENT_TYPE_WEIGHT = new int[] {
	1, 2, 3, 4, 0, 5
    };

    // MatchTemplate helpers.

    private static Structure notUsed = new Structure();

    /**
     * Every entry shares one label; the name comes from the first entry that has one. Each
     * override template whose parent XPath matches is tried against every remaining choice's child
     * type, skipping null and AnyElementType. When exactly one type accepts the template's stub,
     * that choice becomes a template choice and the template is consumed. If a template fit
     * several choices, a second pass retries the leftover templates against the reduced set.
     */
    private static final int matchTemplates(FieldChoice[] a, Element parent,
	ElementType pet, ElementTemplates templates)
    {
	Name name = null;
	int n = a.length;

	for (int i = 0; i < n; ++i) {
	    name = a[i].name;

	    if (name != null) {
		break;
	    }
	}

	if (name == null) {
	    return n;
	}

	ElementTemplate[] et = templates.getOverride(name);

	if (et == null) {
	    return n;
	}

	// Array clone, so nulling entries below affects only this copy.
	et = et.clone();
	boolean multiple = false;

	for (int i = 0; i < et.length; ++i) {
	    ElementTemplate te = et[i];

	    XPath xpath = te.getParentXPath();
	    if (xpath != null && !xpath.match(parent)) {
		et[i] = null;
		continue;
	    }

	    Element stub = te.getElement(templates);
	    int q = -1;

	    for (int j = 0; j < a.length; ++j) {
		FieldChoice fc = a[j];
		if (fc == null) {
		    continue;
		}

		ElementType ct = pet.getChildElementType(fc.field, name);
		if (ct == null ||
		    (ct instanceof AnyElementType)) {
		    continue;
		}

		if (ct.getStructure(stub, true, notUsed)) {
		    if (q >= 0) {
			multiple = true;
			// Ambiguous: this template claims no choice in this pass.
			q = -1;
			break;
		    }

		    q = j;
		}
	    }

	    if (q >= 0) {
		--n;

		et[i] = null;

		FieldChoice fc = a[q];
		a[q] = null;

		fc.label = templateLabel(te, parent);

		// Clears the name so the entry carries the template instead of an element name.
		fc.name = null;
		fc.template = te;
	    }
	}

	// The retry runs only after an ambiguity and while choices remain.
	if (n <= 0 || !multiple) {
	    return n;
	}

	for (int i = 0; i < et.length; ++i) {
	    ElementTemplate te = et[i];
	    if (te == null) {
		continue;
	    }

	    Element stub = te.getElement(templates);
	    int q = -1;

	    for (int j = 0; j < a.length; ++j) {
		FieldChoice fc = a[j];
		if (fc == null) {
		    continue;
		}

		ElementType ct = pet.getChildElementType(fc.field, name);
		if (ct == null ||
		    (ct instanceof AnyElementType)) {
		    continue;
		}

		if (ct.getStructure(stub, true, notUsed)) {
		    if (q >= 0) {
			// Still ambiguous; the template stays unused.
			q = -1;
			break;
		    }

		    q = j;
		}
	    }

	    if (q >= 0) {
		--n;

		FieldChoice fc = a[q];
		a[q] = null;

		fc.label = templateLabel(te, parent);

		fc.name = null;
		fc.template = te;
	    }
	}

	return n;
    }

    /**
       Returns the field which may be used to configure the specified
       ElementTemplate.

       @return null if template does not apply to parent or is not
       configurable by any of specified fields.
    **/
    /* PUBLIC */ public static final Field
    checkTemplate(ElementTemplate template, Field[] fields, Element parent,
	ElementTemplates templates)
    {
	Field field = findField(fields, template, parent, templates);
	if (field == null) {
	    return null;
	}

	// The field is looked up before the XPath test, so a template no field accepts returns null
	// without evaluating the XPath.
	XPath xpath = template.getParentXPath();
	if (xpath != null && !xpath.match(parent)) {
	    return null;
	}

	return field;
    }

    /**
       In case, there are more than one field which can be used to
       configure the specified element template, this method returns
       that field which "statistically" seems to be the best one.
    **/
    /* PUBLIC */ public static final Field
    findField(Field[] fields, ElementTemplate template, Element parent,
	ElementTemplates templates)
    {
	// Names are compared by identity. A single exact named field beats any wildcard, and the
	// wildcard kept is the last whose name class contains the name.
	Name name = template.getElementName();
	int n = fields.length;

	Field wildcard = null;
	Field single = null;
	boolean multiple = false;

	for (int i = 0; i < n; ++i) {
	    Field field = fields[i];
	    Name type_name = field.getFieldName();

	    if (type_name == null) {
		if (field.getFieldNameClass().containsName(name)) {
		    // Keep last match.
		    wildcard = field;
		}
		continue;
	    }

	    if (type_name == name) {
		if (single != null) {
		    multiple = true;
		    // Stops at the second match; the loop below rescans every field anyway.
		    break;
		}

		single = field;
	    }
	}

	if (single == null) {
	    return wildcard;
	}

	if (!multiple) {
	    return single;
	}

	single = null;

	// With two or more exact matches, the first whose child type accepts the template's stub wins;
	// otherwise null is returned, not the wildcard.
	ElementType pet = DocumentTypeUtil.getElementType(parent);
	if (pet != null) {
	    Element stub = template.getElement(templates);

	    for (int i = 0; i < n; ++i) {
		Field field = fields[i];
		if (field.getFieldName() != name) {
		    continue;
		}

		ElementType ct = pet.getChildElementType(field, name);
		if (ct == null) {
		    continue;
		}

		if (ct.getStructure(stub, true, notUsed)) {
		    return field;
		}
	    }
	}

	return single;
    }

    private static final String templateLabel(ElementTemplate et,
	Element parent)
    {
	StringBuilder buf = new StringBuilder();
	// Example: name "section" and title "Intro" give "section(Intro)".
	buf.append(et.getElementName().format(false, parent));
	buf.append('(');
	buf.append(et.getTitle());
	buf.append(')');

	return buf.toString();
    }

    // Choice.

    public static final FieldChoice TEXT_CHOICE;

    static {
	// Created once; every list call with includeText adds this same instance.
	TEXT_CHOICE = new FieldChoice();
    }
}
