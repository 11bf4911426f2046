/*
 * Converts a compiled RELAX NG schema from the com.thaiopensource implementation into this
 * package's Pattern tree, starting at the schema's start pattern. The recursive pattern walk
 * caches each source pattern by identity in translated, so shared and recursive definitions map to
 * one translated object. Along the way it fills sources with the system IDs of element and
 * attribute declarations and prefixes with a preferred "ns" prefix per namespace. Element fields
 * are completed afterwards in two passes. If any attribute declares a default value, those
 * defaults are then checked and all problems are reported together in one
 * DTDCompatibilityException. translate(Schema, Builder) must run before getSourceURLs or
 * getPreferredPrefixes, since they read the state it resets and fills.
 */
package com.obdelio.xml.rng.validate;

import com.thaiopensource.relaxng.impl.AttributePattern;
import com.thaiopensource.relaxng.impl.ElementPattern;
import com.thaiopensource.relaxng.impl.NameClass;
import com.thaiopensource.relaxng.impl.NullNameClass;
import com.thaiopensource.relaxng.impl.PatternSchema;
import com.thaiopensource.relaxng.impl.RefPattern;
import com.thaiopensource.relaxng.impl.SimpleNameClass;
import com.thaiopensource.relaxng.impl.StringDatatype;
import com.thaiopensource.relaxng.impl.TokenDatatype;
import com.thaiopensource.validate.Schema;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.rng.datatype.TypeImpl;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.StringValue;
import com.obdelio.xml.wxs.datatype.TokenType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.relaxng.datatype.Datatype;
import org.xml.sax.Locator;

/**
 * @exclude
 */
final class Translator
{
    /**
     * Set per call of translate(Schema, Builder) and handed to every AttributeField and
     * ElementField created during that call.
     */
    private Builder builder;
    // IdentityHashMap<com.thaiopensource.relaxng.impl.Pattern, Pattern>
    private IdentityHashMap translated = new IdentityHashMap();
    /**
     * System ID strings of the declarations met during the walk; as a set, repeated documents
     * collapse to one entry.
     */
    private HashSet sources = new HashSet();
    /**
     * Namespaces seen in name classes, each offered the prefix "ns"; exposed through
     * getPreferredPrefixes.
     */
    private PrefixPreferences prefixes = new PrefixPreferences();

    /**
     * Turns true as soon as one translated attribute has a non-null default value, and gates the
     * final default-value check.
     */
    private boolean checkAttributeDefaultValues;

    /**
     * All working state is reset at the start of each translate(Schema, Builder) call, so one
     * instance can be reused across schemas.
     */
    public Translator()
    {
    }

    /**
     * Order matters: reset state, walk the pattern graph, complete the ElementFields, then check
     * defaults, which reads fields that initElementFields has filled in.
     */
    public Pattern translate(Schema schema, Builder builder)
	throws TranslatorException
    {
	com.thaiopensource.relaxng.impl.Pattern pattern =
	    findStartPattern(schema);

	// Reached when the schema is not a PatternSchema or has no start pattern; state from any
	// earlier call is left untouched because the reset comes after this.
	if (pattern == null)
	    throw new TranslatorException("cannot find start pattern");

	this.builder = builder;

	// Without this reset, cached translations from a previous schema would be returned for
	// identical source objects and sources or prefixes would accumulate.
	translated.clear();
	sources.clear();
	prefixes.clear();
	checkAttributeDefaultValues = false;

	Pattern fcm = translate(pattern);
	// Runs only after the whole graph is translated, because each ElementField needs its content's
	// translation, which may include elements reached later in the walk.
	initElementFields();

	if (checkAttributeDefaultValues)
	    checkAttributeDefaultValues();

	return fcm;
    }

    /**
     * Converts each recorded system ID to a URL; strings that do not parse are dropped, so with
     * three IDs and one malformed the result has length 2. Order follows HashSet iteration and is
     * unspecified.
     */
    public URL[] getSourceURLs()
    {
	URL[] sourceURLs = new URL[sources.size()];
	int count = 0;

	for (Iterator i = sources.iterator(); i.hasNext(); ) {
	    String s = (String) i.next();
	    URL url;

	    try {
		url = new URL(s);
		sourceURLs[count++] = url;
	    } catch (MalformedURLException e) {
		// ignore
	    }
	}

	// Trims the array when some IDs were dropped so that no null slots are returned.
	if (count != sourceURLs.length) {
	    URL[] all = new URL[count];
	    System.arraycopy(sourceURLs, 0, all, 0, count);
	    sourceURLs = all;
	}

	return sourceURLs;
    }

    /**
     * Returns null rather than an empty array when no namespace was recorded.
     */
    public PrefixEntry[] getPreferredPrefixes()
    {
	if (prefixes.size() == 0)
	    return null;
	else
	    return prefixes.getAll();
    }


    //////////////////////////////////////////////////////////////////////
    // Finding start pattern.
    //////////////////////////////////////////////////////////////////////

    private com.thaiopensource.relaxng.impl.Pattern
	findStartPattern(Schema schema)
    {
	// Only PatternSchema exposes a start pattern; any other Schema yields null.
	if (schema instanceof PatternSchema) {
	    PatternSchema s = (PatternSchema) schema;
	    return s.getStartPattern();
	}

	return null;
    }


    //////////////////////////////////////////////////////////////////////
    // Translation.
    //////////////////////////////////////////////////////////////////////

    private Pattern translate(com.thaiopensource.relaxng.impl.Pattern pattern)
	throws TranslatorException
    {
	// A hit here returns the shared translation, and for elements it also stops the walk from
	// recursing forever, since elements are cached before their content is visited.
	Pattern translation = (Pattern) translated.get(pattern);
	if (translation != null)
	    return translation;

	if (pattern instanceof com.thaiopensource.relaxng.impl.GroupPattern) {
	    com.thaiopensource.relaxng.impl.GroupPattern p =
		(com.thaiopensource.relaxng.impl.GroupPattern) pattern;

	    Pattern p1 = translate(p.getOperand1());
	    Pattern p2 = translate(p.getOperand2());

	    // A group that contains a not-allowed operand can never match, so the whole group
	    // collapses to the singleton; tested by identity with NotAllowedPattern.INSTANCE.
	    if (p1 == NotAllowedPattern.INSTANCE ||
		p2 == NotAllowedPattern.INSTANCE)
		translation = NotAllowedPattern.INSTANCE;
	    else
		translation = new GroupPattern(p1, p2);
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.ChoicePattern) {
	    com.thaiopensource.relaxng.impl.ChoicePattern p =
		(com.thaiopensource.relaxng.impl.ChoicePattern) pattern;

	    Pattern p1 = translate(p.getOperand1());
	    Pattern p2 = translate(p.getOperand2());

	    // A not-allowed branch of a choice is dropped; choice(notAllowed, text) becomes
	    // TextPattern.INSTANCE, and if both are not allowed p2, the singleton, is returned.
	    if (p1 == NotAllowedPattern.INSTANCE)
		translation = p2;
	    else if (p2 == NotAllowedPattern.INSTANCE)
		translation = p1;
	    else
		translation = new ChoicePattern(p1, p2);
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.EmptyPattern) {
	    translation = EmptyPattern.INSTANCE;
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.OneOrMorePattern) {
	    com.thaiopensource.relaxng.impl.OneOrMorePattern p =
		(com.thaiopensource.relaxng.impl.OneOrMorePattern) pattern;

	    Pattern p1 = translate(p.getOperand());

	    // One or more of a pattern that never matches also never matches.
	    if (p1 == NotAllowedPattern.INSTANCE)
		translation = NotAllowedPattern.INSTANCE;
	    else
		translation = new OneOrMorePattern(p1);
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.RefPattern) {
	    // No need to translated and put in cache.

	    com.thaiopensource.relaxng.impl.RefPattern p =
		(com.thaiopensource.relaxng.impl.RefPattern) pattern;

	    // The reference itself is not cached; its target's translation is returned and cached
	    // under the target.
	    return translate(p.getPattern());
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.ElementPattern) {
	    // A few things must be done specially in the case of
	    // ElementPattern.

	    com.thaiopensource.relaxng.impl.ElementPattern p =
		(com.thaiopensource.relaxng.impl.ElementPattern) pattern;
	
	    // Records where this element is declared so that getSourceURLs can report it.
	    sources.add(p.getLocator().getSystemId());

	    NameClass nameClass = p.getNameClass();

	    // A null name class matches no name. The result is not cached because of the
	    // ElementPattern test at the end, and content is not walked, so initElementFields never
	    // meets this element.
	    if (nameClass instanceof NullNameClass) {
		translation = NotAllowedPattern.INSTANCE;
	    } else {
		// Non-null only for a choice made purely of simple names, in which case one ElementField
		// per name is built in a right-nested chain of choices.
		SimpleNameClass[] choiceOfSimpleNameClass =
		    getChoiceOfSimpleNameClass(nameClass);

		if (choiceOfSimpleNameClass != null) {
		    // Create a ChoicePattern of ElementFields.
		    translation =
			makeChoiceOfElements(choiceOfSimpleNameClass, 0);

		    // Cached before the content is walked so that a recursive reference back to this
		    // element finds the same chain.
		    translated.put(pattern, translation);
		} else {
		    // Left uninitialized here; initElementFields later supplies its name class and content
		    // through init1.
		    translation = new ElementField();

		    // Put this in translated *now* else ElementFields for
		    // recursive elements won't be unique.
		    translated.put(pattern, translation);
		}

		// Don't forget to actually translate content too.
		translate(p.getContent());
	    }
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.AttributePattern) {
	    com.thaiopensource.relaxng.impl.AttributePattern p =
		(com.thaiopensource.relaxng.impl.AttributePattern) pattern;
	
	    // Records where this attribute is declared so that getSourceURLs can report it.
	    sources.add(p.getLocator().getSystemId());

	    NameClass nameClass = p.getNameClass();

	    if (nameClass instanceof NullNameClass) {
		translation = NotAllowedPattern.INSTANCE;
	    } else {
		// Any non-null default switches on the final default-value check.
		String defaultValue = p.getDefaultValue();
		if (!checkAttributeDefaultValues && defaultValue != null)
		    checkAttributeDefaultValues = true;

		SimpleNameClass[] choiceOfSimpleNameClass =
		    getChoiceOfSimpleNameClass(nameClass);

		// Translated once and shared by every AttributeField built for a choice of names.
		Pattern content = translate(p.getContent());

		if (choiceOfSimpleNameClass != null) {
		    // Create a ChoicePattern of AttributeFields.
		    translation = makeChoiceOfAttributes(choiceOfSimpleNameClass, 0,
							 content, defaultValue,
							 builder);
		} else {
		    // Used for a single simple name or for a name class with wildcards, which is
		    // translated as a whole.
		    translation = new AttributeField(translate(nameClass),
						     content,
						     defaultValue, builder);
		}
	    }
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.TextPattern) {
	    translation = TextPattern.INSTANCE;
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.InterleavePattern) {
	    com.thaiopensource.relaxng.impl.InterleavePattern p =
		(com.thaiopensource.relaxng.impl.InterleavePattern) pattern;

	    Pattern p1 = translate(p.getOperand1());
	    Pattern p2 = translate(p.getOperand2());

	    if (p1 == NotAllowedPattern.INSTANCE ||
		p2 == NotAllowedPattern.INSTANCE)
		translation = NotAllowedPattern.INSTANCE;
	    else
		translation = new InterleavePattern(p1, p2);
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.ValuePattern) {
	    com.thaiopensource.relaxng.impl.ValuePattern p =
		(com.thaiopensource.relaxng.impl.ValuePattern) pattern;

	    // The value is converted using the same datatype that is translated for the pattern.
	    translation = new ValuePattern(translate(p.getValue(), p.getDatatype()),
					   translate(p.getDatatype()));
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.DataPattern) {
	    com.thaiopensource.relaxng.impl.DataPattern p =
		(com.thaiopensource.relaxng.impl.DataPattern) pattern;

	    translation = new DataPattern(translate(p.getDatatype()));
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.ListPattern) {
	    com.thaiopensource.relaxng.impl.ListPattern p =
		(com.thaiopensource.relaxng.impl.ListPattern) pattern;

	    translation = new ListPattern(translate(p.getOperand()));
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.DataExceptPattern) {
	    com.thaiopensource.relaxng.impl.DataExceptPattern p =
		(com.thaiopensource.relaxng.impl.DataExceptPattern) pattern;

	    translation = new DataExceptPattern(translate(p.getDatatype()),
						translate(p.getExcept()));
	}

	else if (pattern instanceof com.thaiopensource.relaxng.impl.NotAllowedPattern) {
	    translation = NotAllowedPattern.INSTANCE;
	}

	else {
	    // This includes at least:
	    //     com.thaiopensource.relaxng.impl.ErrorPattern

	    throw new TranslatorException("unexpected " + 
					  pattern.getClass().getName());
	}

	// Elements were already cached above, before their content was walked, or deliberately left
	// out when their name class is null.
	if (!(pattern instanceof com.thaiopensource.relaxng.impl.ElementPattern))
	    translated.put(pattern, translation);

	return translation;
    }

    /**
     * Returns the simple-name leaves of a choice, left to right, when every leaf is a
     * SimpleNameClass, otherwise null; choice(choice(a, b), c) gives [a, b, c]. A bare
     * SimpleNameClass gives null, so any array returned has at least two entries.
     */
    private static SimpleNameClass[] getChoiceOfSimpleNameClass(
        NameClass nameClass)
    {
        if (!(nameClass instanceof com.thaiopensource.relaxng.impl.ChoiceNameClass))
            return null;

        ArrayList snc = new ArrayList();

        if (getChoiceOfSimpleNameClass(nameClass, snc) == false)
            return null;

        SimpleNameClass[] ary = new SimpleNameClass[snc.size()];
        snc.toArray(ary);
        return ary;
    }

    /**
     * Appends leaves depth-first and returns false at the first leaf that is not a simple name;
     * the caller then discards the partly filled list.
     */
    private static boolean getChoiceOfSimpleNameClass(NameClass nameClass,
        ArrayList snc)
    {
        if (nameClass instanceof SimpleNameClass) {
            snc.add(nameClass);
            return true;
        }

        if (nameClass instanceof com.thaiopensource.relaxng.impl.ChoiceNameClass) {
            com.thaiopensource.relaxng.impl.ChoiceNameClass choice =
                (com.thaiopensource.relaxng.impl.ChoiceNameClass) nameClass;

            if (getChoiceOfSimpleNameClass(choice.getOperand1(), snc) == true &&
                getChoiceOfSimpleNameClass(choice.getOperand2(), snc) == true)
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * Builds one ElementField per name as a right-nested chain; for three names it returns
     * Choice(EF, Choice(EF, EF)). Only the array's length is used here, and initElementFields
     * later walks the chain in this same order.
     */
    private static Pattern makeChoiceOfElements(NameClass[] nameClasses, int i)
        throws TranslatorException
    {
        if (i + 1 == nameClasses.length)
            return new ElementField();
        else
            return new ChoicePattern(new ElementField(),
                                     makeChoiceOfElements(nameClasses, i + 1));
    }

    /**
     * Same right-nested shape as makeChoiceOfElements, but the names are applied now: [a, b] gives
     * Choice(AF(a), AF(b)), every field sharing content, default value and builder.
     */
    private Pattern makeChoiceOfAttributes(NameClass[] nameClasses, int i,
                                           Pattern content, String defaultValue,
                                           Builder builder)
        throws TranslatorException
    {
        if (i + 1 == nameClasses.length)
            return new AttributeField(translate(nameClasses[i]), content,
                                      defaultValue, builder);
        else
            return new ChoicePattern(new AttributeField(
                                            translate(nameClasses[i]),
                                            content, defaultValue, builder),
                                     makeChoiceOfAttributes(nameClasses, i + 1,
                                                   content, defaultValue,
                                                   builder));
    }


    //////////////////////////////////////////////////////////////////////
    // Misc.
    //////////////////////////////////////////////////////////////////////

    private NameClassBase translate(NameClass nameClass)
	throws TranslatorException
    {
	// A simple name becomes a SingleNameClass over this package's Name for the same namespace URI
	// and local name.
	if (nameClass instanceof SimpleNameClass) {
	    com.thaiopensource.xml.util.Name cname = 
		((SimpleNameClass) nameClass).getName();

	    // Every non-empty, non-XML namespace is given the candidate prefix "ns" in the
	    // PrefixPreferences registry.
	    Namespace namespace = Namespace.get(cname.getNamespaceUri());

	    // No preferred prefix is registered for the empty namespace
	    // and for the XML namespace.
	    if (namespace != Namespace.NONE && namespace != Namespace.XML)
		prefixes.add(namespace, "ns");

	    Name dname =
		Name.get(namespace,
		    cname.getLocalName());

	    return new SingleNameClass(dname);
	}

	else if (nameClass instanceof com.thaiopensource.relaxng.impl.AnyNameClass) {
	    return new AnyNameClass();
	}

	else if (nameClass instanceof com.thaiopensource.relaxng.impl.AnyNameExceptNameClass) {
	    com.thaiopensource.relaxng.impl.AnyNameExceptNameClass anync =
		(com.thaiopensource.relaxng.impl.AnyNameExceptNameClass) 
		nameClass;

	    NameClassBase dexcept = translate(anync.getExcept());

	    return new AnyNameExceptNameClass(dexcept);
	}

	else if (nameClass instanceof com.thaiopensource.relaxng.impl.NsNameClass) {
	    com.thaiopensource.relaxng.impl.NsNameClass nnc =
		(com.thaiopensource.relaxng.impl.NsNameClass) nameClass;

	    // An nsName class keeps only its namespace and, like the other namespace cases, registers
	    // the "ns" prefix unless the namespace is none or XML.
	    Namespace namespace = Namespace.get(nnc.getNamespace());

	    if (namespace != Namespace.NONE && namespace != Namespace.XML)
		prefixes.add(namespace, "ns");

	    return new NsNameClass(namespace);
	}

	else if (nameClass instanceof com.thaiopensource.relaxng.impl.NsNameExceptNameClass) {
	    com.thaiopensource.relaxng.impl.NsNameExceptNameClass nenc =
		(com.thaiopensource.relaxng.impl.NsNameExceptNameClass) 
		nameClass;

	    Namespace namespace = Namespace.get(nenc.getNamespace());

	    if (namespace != Namespace.NONE && namespace != Namespace.XML)
		prefixes.add(namespace, "ns");

	    // The excepted names are translated recursively, so any prefixes they use are registered
	    // as well.
	    NameClassBase dexcept = translate(nenc.getExcept());

	    return new NsNameExceptNameClass(namespace, dexcept);
	}

	else if (nameClass instanceof com.thaiopensource.relaxng.impl.ChoiceNameClass) {
	    com.thaiopensource.relaxng.impl.ChoiceNameClass cnc =
		(com.thaiopensource.relaxng.impl.ChoiceNameClass) nameClass;

	    NameClassBase dnc1 = translate(cnc.getOperand1());
	    NameClassBase dnc2 = translate(cnc.getOperand2());

	    return new ChoiceNameClass(dnc1, dnc2);
	}

	// Any name class type not handled above stops translation.
	throw new TranslatorException("unexpected " + 
				      nameClass.getClass().getName());
    }


    //////////////////////////////////////////////////////////////////////
    // Datatypes.
    //////////////////////////////////////////////////////////////////////

    private static DataType translate(Datatype datatype)
	throws TranslatorException
    {
	// Built-in token and string datatypes map to the BASE types of the XML Schema datatype
	// package; TypeImpl datatypes already wrap this package's DataType.
	if (datatype instanceof TokenDatatype)
	    return TokenType.BASE; // not clean
	else if (datatype instanceof StringDatatype)
	    return StringType.BASE;
	else if (datatype instanceof TypeImpl)
	    return ((TypeImpl) datatype).getDataType();
	else
	    throw new TranslatorException("datatype not supported " + 
					  datatype.getClass().getName());
    }

    private static Data translate(Object value, Datatype datatype)
	throws TranslatorException
    {
	// For built-in token and string datatypes the value is taken as a String and wrapped; TypeImpl
	// values are expected to already be Data.
	if (datatype instanceof TokenDatatype ||
	    datatype instanceof StringDatatype)
	    return new StringValue((String) value); // not clean
	else if (datatype instanceof TypeImpl)
	    return (Data) value;
	else
	    throw new TranslatorException("datatype not supported " + 
					  datatype.getClass().getName());
    }

    //////////////////////////////////////////////////////////////////////
    // ElementField(s).
    //////////////////////////////////////////////////////////////////////

    private void initElementFields()
	throws TranslatorException
    {
	// First pass: init1 gives every ElementField in the cache its name class and content. A chain
	// built by makeChoiceOfElements is walked left to right, the c-th field receiving the c-th
	// simple name, until the right operand is a plain ElementField.
	for (Iterator i = (translated.entrySet()).iterator(); i.hasNext(); ) {
	    Map.Entry e = (Map.Entry) i.next();
	    com.thaiopensource.relaxng.impl.Pattern pattern1 =
		(com.thaiopensource.relaxng.impl.Pattern) e.getKey();
	    Pattern pattern2 = (Pattern) e.getValue();

	    if (pattern1 instanceof com.thaiopensource.relaxng.impl.ElementPattern) {
		com.thaiopensource.relaxng.impl.ElementPattern ep =
		    (com.thaiopensource.relaxng.impl.ElementPattern) pattern1;

		// The content was translated during the walk, so this returns the cached translation
		// rather than building new objects.
		Pattern content = translate(ep.getContent());

		if (pattern2 instanceof ChoicePattern) {
		    ChoicePattern p2 = (ChoicePattern) pattern2;
		    SimpleNameClass[] choiceOfSimpleNameClass = getChoiceOfSimpleNameClass(ep.getNameClass());
		    int c = 0;

		    while (true) {
			((ElementField) p2.pattern1).init1(translate(choiceOfSimpleNameClass[c++]),
							      content, builder);

			if (p2.pattern2 instanceof ElementField) {
			    ((ElementField) p2.pattern2).init1(translate(choiceOfSimpleNameClass[c++]),
			    				      content, builder);
			    break;
			} else
			    p2 = (ChoicePattern) p2.pattern2;
		    }
		}
                else
			((ElementField) pattern2).init1(translate(ep.getNameClass()), content, builder);
	    }
	}

	// Second pass: init2 runs only once every ElementField has been through init1.
	for (Iterator i = (translated.entrySet()).iterator(); i.hasNext(); ) {
	    Map.Entry e = (Map.Entry) i.next();
	    com.thaiopensource.relaxng.impl.Pattern pattern1 =
		(com.thaiopensource.relaxng.impl.Pattern) e.getKey();
	    Pattern pattern2 = (Pattern) e.getValue();

	    if (pattern1 instanceof com.thaiopensource.relaxng.impl.ElementPattern) {
		if (pattern2 instanceof ChoicePattern) {
		    ChoicePattern p2 = (ChoicePattern) pattern2;

		    while (true) {
			((ElementField) p2.pattern1).init2();

			if (p2.pattern2 instanceof ElementField) {
			    ((ElementField) p2.pattern2).init2();
			    break;
			} else
			    p2 = (ChoicePattern) p2.pattern2;
		    }
		}
                else
			((ElementField) pattern2).init2();
	    }
	}
    }


    //////////////////////////////////////////////////////////////////////

    /**
     * Checks attribute default values. Build the DTDCompatibilityException
     * object if at least one error is detected. 
     *<p>
     * If at least one AttributeField has a non-null defaultValue and
     * defaultValueAnnotation, defaultValue can be considered as the
     * value (of a known datatype) corresponding to the string
     * defaultValueAnnotation if:
     * <ul>
     * <li>The AttributeField's defined name is not wildcarded (ie. not
     *     null).
     * <li>The AttributeField's attribute type is not context-dependent
     *     (ie. not ENTITY, ENTITIES, QNAME or NOTATION).
     * <li>The AttributeField's attribute is not required.
     * <li>AttributeFields having the same defined name and defining the
     *     same data, have equivalent default values.
     * <li>ElementFields having the same defined name and defining the
     *     same data either all have at least one AttributeField having
     *     the described default values or all have no AttributeField
     *     with default values.
     *</ul>
     */
    private void checkAttributeDefaultValues()
	throws TranslatorException
    {
	// Collects every problem found, so that all of them can be reported together at the end.
	DTDCompatibilityException e = new DTDCompatibilityException();
	// Maps a field Name to a flat array of (ElementPattern, ElementField) pairs; keys are compared
	// by identity.
	IdentityHashMap names = new IdentityHashMap();

	// Flattened list of alternating source pattern and translated leaf field; choice chains are
	// expanded so each AttributeField or ElementField gets its own pair with the same key.
	ArrayList pairs = new ArrayList();
	for (Iterator i = translated.entrySet().iterator(); i.hasNext(); ) {
	    Map.Entry me = (Map.Entry) i.next();
	    addFields(me.getKey(), (Pattern) me.getValue(), pairs);
	}

	for (int i = 0; i < pairs.size(); i += 2) {
	    Object key = pairs.get(i);
	    Object val = pairs.get(i + 1);
	
	    if (key instanceof com.thaiopensource.relaxng.impl.AttributePattern) {
		com.thaiopensource.relaxng.impl.AttributePattern ap =
		    (com.thaiopensource.relaxng.impl.AttributePattern) key;
		AttributeField af = (AttributeField) val;

		// Only attributes that carry a default annotation are checked.
		if (af.defaultValueAnnotation == null)
		    continue;

		Name fieldName = af.getFieldName();

		// A null field name means the attribute's name class is a wildcard, which cannot have a
		// single default.
		if (fieldName == null) {
		    addError(ap.getLocator(), af,
			Msg.msg("defaultValueForWildcard"), e);
		    continue;
		}
		
		// Context-dependent types are rejected because their values cannot be read from the
		// annotation alone.
		if (af.dataType.isContextDependentDataType()) {
		    addError(ap.getLocator(), af,
			Msg.msg("defaultValueForContextDependentDataType",
				af.dataType.getDataTypeLabel(null)), e);
		    continue;
		}

		// An annotation without a parsed default value means the string did not yield a value of
		// the attribute's datatype.
		if (af.defaultValue == null) {
		    addError(ap.getLocator(), af,
			Msg.msg("invalidAttributeDefaultValue",
			    af.defaultValueAnnotation), e);
		    continue;
		}

		// All in order.

	    } else if (key instanceof com.thaiopensource.relaxng.impl.ElementPattern) {
		com.thaiopensource.relaxng.impl.ElementPattern ep =
		    (com.thaiopensource.relaxng.impl.ElementPattern) key;
		ElementField ef = (ElementField) val;

		Name fieldName = ef.getFieldName();

		// A wildcard element cannot carry defaults, and any attribute with a default must not be
		// required; the flags in attributeIsRequired line up index for index with attributeFields.
		if (ef.hasAttributeDefaultValues) {
		    if (fieldName == null) {
			addError(ep.getLocator(), ef,
			    Msg.msg("wildcardHasAttributeDefaultValues"), e);
		    } else {
			AttributeField[] attributeFields = ef.attributeFields;
			boolean[] attributeIsRequired = ef.attributeIsRequired;

			for (int j = 0; j < attributeFields.length; ++j) {
			    AttributeField af = attributeFields[j];
			    if (af.defaultValueAnnotation != null &&
				attributeIsRequired[j] == true) {

				addError(ep.getLocator(), ef,
				    Msg.msg("defaultValueForRequiredAttribute",
					    af.nameClass), e);
			    } // if
			} // for
		    } // if
		} // if

		// Save ElementField having the same name.
		if (fieldName != null) {
		    // Groups same-named elements: two ElementFields named x end up as [ep1, ef1, ep2,
		    // ef2].
		    Object[] ary = (Object[]) names.get(fieldName);
		    if (ary == null) {
			ary = new Object[] {ep, ef};
		    } else {
			Object[] ary2 = new Object[ary.length + 2];
			System.arraycopy(ary, 0, ary2, 0, ary.length);
			ary2[ary.length] = ep;
			ary2[ary.length+1] = ef;

			ary = ary2;
		    }

		    names.put(fieldName, ary);
		} // if
	    } 
	} // for


	// Now, all ElementField(s) having the same name are located
	// in names. Only entries containing at least two ElementField(s)
	// are checked.
	//
	// See: checkConsistency().

	if (e.getErrorCount() == 0) {
	    // Cross-element consistency is only checked when the per-field checks above found no
	    // errors.
	    for (Iterator i = names.values().iterator(); i.hasNext(); ) {
		Object[] ary = (Object[]) i.next();

		// A length of 2 is a single element, so there is nothing to compare it with.
		if (ary.length <= 2)
		    continue;

		// ary[i]   = ElementPattern
		// ary[i+1] = ElementField

		for (int j = 0; j < ary.length; j += 2) {
		    // Elements without defaults are skipped as the starting point, but checkConsistency
		    // still fails if another element in the group lacks defaults.
		    ElementField ef = (ElementField) ary[j+1];
		    if (!ef.hasAttributeDefaultValues)
			continue;

		    com.thaiopensource.relaxng.impl.ElementPattern ep =
			(com.thaiopensource.relaxng.impl.ElementPattern) ary[j];

		    // Go through all AttributeFields of ef and search
		    // for default values.

		    AttributeField[] attributeFields = ef.attributeFields;

		    for (int k = 0; k < attributeFields.length; ++k) {
			AttributeField af = attributeFields[k];
			if (af.defaultValue != null) {
			    // An error is reported for each default on ef that some other same-named element
			    // does not repeat; the message includes the group size ary.length/2.
			    if (!checkConsistency(ary, af, ef)) {
				addError(ep.getLocator(), ef,
				    Msg.msg("inconsistentAttributeDefaultValue",
					    new Integer(ary.length/2),
					    ef.nameClass, af.nameClass,
					    af.defaultValueAnnotation), e);
			    }
			} // if
		    } // for
		} // for
	    } // for
	} // if

	// All collected errors are thrown together in one exception.
	if (e.getErrorCount() > 0)
	    throw e;
    }

    /**
     * Returns true only if every other ElementField in the group has defaults and an
     * AttributeField with the same field name, compared by reference, and an equal default value.
     * Group [x1, x2] with a="1" on x1 passes only if x2 also has a="1".
     */
    private final static boolean checkConsistency(Object[] ary, AttributeField af,
						  ElementField orig)
    {
	Name fieldName = af.getFieldName();

	// The "orig" ElementField is consistent but we must
	// nevertheless check the others.

	for (int j = 0; j < ary.length; j += 2) {
	    ElementField ef2 = (ElementField) ary[j+1];
	    // The field being checked is skipped, since it trivially matches itself.
	    if (ef2 == orig)
		continue;

	    // A same-named element without any defaults is inconsistent with one that has them.
	    if (!ef2.hasAttributeDefaultValues)
		return false;

	    // Go through all AttributeFields of ef2 and search for
	    // an AttributeField that has the same defined name and
	    // has the same default value than the one described by
	    // af.

	    AttributeField[] af2s = ef2.attributeFields;
	    boolean found = false;

	    for (int k = 0; k < af2s.length; ++k) {
		AttributeField af2 = af2s[k];
		// af.defaultValue is non-null here because the caller only passes fields with a default,
		// so equals is safe to call.
		if (fieldName == af2.getFieldName() &&
		    af.defaultValue.equals(af2.defaultValue)) {
		    found = true;
		    break;
		}
	    }

	    if (!found)
		return false;
	}

	return true;
    }

    /**
     * Expands a ChoicePattern into its leaves recursively and records each leaf with the same key,
     * so pairs always alternates key and field.
     */
    private static void addFields(Object key, Pattern p, ArrayList pairs)
    {
	if (p instanceof ChoicePattern) {
	    addFields(key, ((ChoicePattern) p).pattern1, pairs);
	    addFields(key, ((ChoicePattern) p).pattern2, pairs);
	} else {
	    pairs.add(key);
	    pairs.add(p);
	}
    }

    /**
     * Builds the message as the localized word "attribute" or "element", the quoted name class,
     * then msg, and attaches the locator's system ID, line and column.
     */
    private final static void addError(Locator locator,
	FieldBase field, String msg, DTDCompatibilityException e)
    {
        StringBuffer buf = new StringBuffer();

	if (field instanceof AttributeField)
	    buf.append(Msg.msg("attribute"));
	else
	    buf.append(Msg.msg("element"));

        buf.append(" \"");
        buf.append(field.nameClass);
        buf.append("\"");
        buf.append(": ");
        buf.append(msg);

	DTDCompatibilityException.Error err =
	    new DTDCompatibilityException.Error(locator.getSystemId(),
	        locator.getLineNumber(), locator.getColumnNumber(),
	        buf.toString());

	e.addError(err);
    }
}
