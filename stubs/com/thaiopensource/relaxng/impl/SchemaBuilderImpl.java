/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.datatype.DatatypeLibraryLoader;
import com.thaiopensource.relaxng.parse.Annotations;
import com.thaiopensource.relaxng.parse.BuildException;
import com.thaiopensource.relaxng.parse.CommentList;
import com.thaiopensource.relaxng.parse.Context;
import com.thaiopensource.relaxng.parse.DataPatternBuilder;
import com.thaiopensource.relaxng.parse.Div;
import com.thaiopensource.relaxng.parse.ElementAnnotationBuilder;
import com.thaiopensource.relaxng.parse.Grammar;
import com.thaiopensource.relaxng.parse.GrammarSection;
import com.thaiopensource.relaxng.parse.GrammarSection.Combine;
import com.thaiopensource.relaxng.parse.IllegalSchemaException;
import com.thaiopensource.relaxng.parse.Include;
import com.thaiopensource.relaxng.parse.IncludedGrammar;
import com.thaiopensource.relaxng.parse.Parseable;
import com.thaiopensource.relaxng.parse.SchemaBuilder;
import com.thaiopensource.relaxng.parse.Scope;
import com.thaiopensource.relaxng.parse.SubParser;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.prop.rng.RngProperty;
import com.thaiopensource.xml.sax.DraconianErrorHandler;
import com.thaiopensource.xml.util.Name;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;
import org.relaxng.datatype.DatatypeLibraryFactory;
import org.relaxng.datatype.ValidationContext;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Builds the pattern tree of a schema from the served Jing parsers (XML and compact syntax):
 * resolves <tt>include</tt>, <tt>externalRef</tt>, <tt>grammar</tt>, <tt>define</tt> (with
 * <tt>combine</tt>), <tt>ref</tt> and <tt>parentRef</tt>. The schema has already been checked
 * by the served Jing, so this builder does not check it again.
 */
final class SchemaBuilderImpl
    implements SchemaBuilder<Pattern, NameClass, Locator, Object,
                             SchemaBuilderImpl.CommentListImpl,
                             SchemaBuilderImpl.AnnotationsImpl>
{
    private static final String COMPATIBILITY_ANNOTATIONS =
        "http://relaxng.org/ns/compatibility/annotations/1.0";
    private static final String COMPATIBILITY_DATATYPES =
        "http://relaxng.org/ns/compatibility/datatypes/1.0";
    private static final String XSD_DATATYPES =
        "http://www.w3.org/2001/XMLSchema-datatypes";

    private final SubParser<Pattern, NameClass, Locator, Object,
                            CommentListImpl, AnnotationsImpl> subParser;
    private final DatatypeLibraryFactory datatypeLibraryFactory;
    private final ErrorHandler errorHandler;
    private final String inheritNs;

    private SchemaBuilderImpl(
        SubParser<Pattern, NameClass, Locator, Object,
                  CommentListImpl, AnnotationsImpl> subParser,
        DatatypeLibraryFactory datatypeLibraryFactory,
        ErrorHandler errorHandler, String inheritNs)
    {
        this.subParser = subParser;
        this.datatypeLibraryFactory = datatypeLibraryFactory;
        this.errorHandler = errorHandler;
        this.inheritNs = inheritNs;
    }

    /**
     * Returns the builder of the schema referenced by <tt>externalRef</tt> or
     * <tt>include</tt>, whose names inherit namespace <tt>ns</tt>.
     */
    private SchemaBuilderImpl makeSubBuilder(String ns)
    {
        return new SchemaBuilderImpl(subParser, datatypeLibraryFactory,
                                     errorHandler, resolveInherit(ns));
    }

    static ErrorHandler getErrorHandler(PropertyMap properties)
    {
        ErrorHandler eh = properties.get(ValidateProperty.ERROR_HANDLER);
        return (eh != null)? eh : new DraconianErrorHandler();
    }

    /**
     * Parses specified schema and returns its start pattern.
     */
    static Pattern parse(Parseable<Pattern, NameClass, Locator, Object,
                                   CommentListImpl, AnnotationsImpl> parseable,
                         PropertyMap properties)
        throws IOException, SAXException, IncorrectSchemaException
    {
        DatatypeLibraryFactory factory =
            properties.get(RngProperty.DATATYPE_LIBRARY_FACTORY);
        if (factory == null) {
            factory = new DatatypeLibraryLoader();
        }

        SchemaBuilderImpl builder = new SchemaBuilderImpl(
            parseable, factory, getErrorHandler(properties), "");
        try {
            return parseable.parse(builder, null);
        } catch (IllegalSchemaException e) {
            throw new IncorrectSchemaException();
        } catch (BuildException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SAXException) {
                throw (SAXException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw e;
        }
    }

    private String resolveInherit(String ns)
    {
        return (ns == INHERIT_NS)? inheritNs : ns;
    }

    /**
     * Reports specified error to the error handler, then throws it.
     */
    private BuildException error(String message, Locator location)
    {
        SAXParseException e = new SAXParseException(message, location);
        try {
            errorHandler.error(e);
        } catch (SAXException e2) {
            return BuildException.fromSAXException(e2);
        }
        return BuildException.fromSAXException(e);
    }

    // -----------------------------------------------------------------------
    // Patterns
    // -----------------------------------------------------------------------

    public Pattern makeChoice(List<Pattern> patterns, Locator loc,
                              AnnotationsImpl anno)
    {
        // Operands are nested to the left with no simplification or sharing: patterns A, B and C
        // give choice(choice(A, B), C), and a notAllowed operand stays in the tree. Jing's own
        // pattern builder instead simplifies a choice that has a notAllowed operand.
        Pattern result = patterns.get(0);
        for (int i = 1; i < patterns.size(); ++i) {
            result = new ChoicePattern(result, patterns.get(i));
        }
        return result;
    }

    public Pattern makeInterleave(List<Pattern> patterns, Locator loc,
                                  AnnotationsImpl anno)
    {
        Pattern result = patterns.get(0);
        for (int i = 1; i < patterns.size(); ++i) {
            result = new InterleavePattern(result, patterns.get(i));
        }
        return result;
    }

    public Pattern makeGroup(List<Pattern> patterns, Locator loc,
                             AnnotationsImpl anno)
    {
        Pattern result = patterns.get(0);
        for (int i = 1; i < patterns.size(); ++i) {
            result = new GroupPattern(result, patterns.get(i));
        }
        return result;
    }

    public Pattern makeOneOrMore(Pattern p, Locator loc, AnnotationsImpl anno)
    {
        return new OneOrMorePattern(p);
    }

    public Pattern makeZeroOrMore(Pattern p, Locator loc, AnnotationsImpl anno)
    {
        return new ChoicePattern(new OneOrMorePattern(p),
                                 EmptyPattern.INSTANCE);
    }

    public Pattern makeOptional(Pattern p, Locator loc, AnnotationsImpl anno)
    {
        return new ChoicePattern(p, EmptyPattern.INSTANCE);
    }

    public Pattern makeList(Pattern p, Locator loc, AnnotationsImpl anno)
    {
        return new ListPattern(p);
    }

    public Pattern makeMixed(Pattern p, Locator loc, AnnotationsImpl anno)
    {
        return new InterleavePattern(p, TextPattern.INSTANCE);
    }

    public Pattern makeEmpty(Locator loc, AnnotationsImpl anno)
    {
        return EmptyPattern.INSTANCE;
    }

    public Pattern makeNotAllowed(Locator loc, AnnotationsImpl anno)
    {
        return NotAllowedPattern.INSTANCE;
    }

    public Pattern makeText(Locator loc, AnnotationsImpl anno)
    {
        return TextPattern.INSTANCE;
    }

    public Pattern makeErrorPattern()
    {
        // An erroneous pattern becomes notAllowed in this stub, whereas Jing's builder makes a
        // distinct error pattern for it.
        return NotAllowedPattern.INSTANCE;
    }

    public Pattern makeAttribute(NameClass nc, Pattern p, Locator loc,
                                 AnnotationsImpl anno)
    {
        return new AttributePattern(nc, p, loc,
                                    (anno == null)? null : anno.defaultValue);
    }

    public Pattern makeElement(NameClass nc, Pattern p, Locator loc,
                               AnnotationsImpl anno)
    {
        return new ElementPattern(nc, p, loc);
    }

    public DataPatternBuilder<Pattern, Locator, Object, CommentListImpl,
                              AnnotationsImpl>
        makeDataPatternBuilder(String datatypeLibrary, String type,
                               Locator loc)
    {
        final DatatypeBuilder builder =
            getDatatypeBuilder(datatypeLibrary, type, loc);

        return new DataPatternBuilder<Pattern, Locator, Object,
                                      CommentListImpl, AnnotationsImpl>() {
            public void addParam(String name, String value, Context context,
                                 String ns, Locator loc, AnnotationsImpl anno)
            {
                try {
                    builder.addParameter(name, value, context);
                } catch (DatatypeException e) {
                    throw error(e.getMessage(), loc);
                }
            }

            public void annotation(Object ea)
            {
            }

            public Pattern makePattern(Locator loc, AnnotationsImpl anno)
            {
                return new DataPattern(createDatatype(builder, loc));
            }

            public Pattern makePattern(Pattern except, Locator loc,
                                       AnnotationsImpl anno)
            {
                return new DataExceptPattern(createDatatype(builder, loc),
                                             except);
            }
        };
    }

    public Pattern makeValue(String datatypeLibrary, String type, String value,
                             Context context, String ns, Locator loc,
                             AnnotationsImpl anno)
    {
        Datatype datatype = createDatatype(
            getDatatypeBuilder(datatypeLibrary, type, loc), loc);
        Object object = datatype.createValue(value, context);
        if (object == null) {
            throw error("invalid value \"" + value + "\" for datatype \"" +
                        type + "\"", loc);
        }
        return new ValuePattern(datatype, object);
    }

    /**
     * Returns the builder of datatype <tt>type</tt> of specified library. The ID, IDREF and
     * IDREFS datatypes of the compatibility library are those of XML Schema.
     */
    private DatatypeBuilder getDatatypeBuilder(String datatypeLibrary,
                                               final String type, Locator loc)
    {
        if (datatypeLibrary.length() == 0) {
            return new DatatypeBuilder() {
                public void addParameter(String name, String value,
                                         ValidationContext context)
                    throws DatatypeException
                {
                    throw new DatatypeException(
                        "built-in datatypes have no parameters");
                }

                public Datatype createDatatype()
                {
                    // Any type name other than "string" gives the token datatype in this stub.
                    // Jing's built-in library instead rejects type names other than string and
                    // token.
                    return "string".equals(type)?
                        StringDatatype.INSTANCE : TokenDatatype.INSTANCE;
                }
            };
        }

        if (COMPATIBILITY_DATATYPES.equals(datatypeLibrary)) {
            datatypeLibrary = XSD_DATATYPES;
        }

        DatatypeLibrary library =
            datatypeLibraryFactory.createDatatypeLibrary(datatypeLibrary);
        if (library == null) {
            throw error("datatype library \"" + datatypeLibrary +
                        "\" not recognized", loc);
        }
        try {
            return library.createDatatypeBuilder(type);
        } catch (DatatypeException e) {
            throw error(e.getMessage(), loc);
        }
    }

    private Datatype createDatatype(DatatypeBuilder builder, Locator loc)
    {
        try {
            return builder.createDatatype();
        } catch (DatatypeException e) {
            throw error(e.getMessage(), loc);
        }
    }

    public Pattern makeExternalRef(String href, String base, String ns,
        Scope<Pattern, Locator, Object, CommentListImpl, AnnotationsImpl> scope,
        Locator loc, AnnotationsImpl anno)
        throws IllegalSchemaException
    {
        return subParser.createSubParseable(href, base).parse(
            makeSubBuilder(ns), scope);
    }

    public Grammar<Pattern, Locator, Object, CommentListImpl, AnnotationsImpl>
        makeGrammar(Scope<Pattern, Locator, Object, CommentListImpl,
                          AnnotationsImpl> parent)
    {
        return new GrammarImpl(parent);
    }

    // -----------------------------------------------------------------------
    // Name classes
    // -----------------------------------------------------------------------

    public NameClass makeNameClassChoice(List<NameClass> nameClasses,
                                         Locator loc, AnnotationsImpl anno)
    {
        NameClass result = nameClasses.get(0);
        for (int i = 1; i < nameClasses.size(); ++i) {
            result = new ChoiceNameClass(result, nameClasses.get(i));
        }
        return result;
    }

    public NameClass makeName(String ns, String localName, String prefix,
                              Locator loc, AnnotationsImpl anno)
    {
        return new SimpleNameClass(new Name(resolveInherit(ns), localName));
    }

    public NameClass makeNsName(String ns, Locator loc, AnnotationsImpl anno)
    {
        return new NsNameClass(resolveInherit(ns));
    }

    public NameClass makeNsName(String ns, NameClass except, Locator loc,
                                AnnotationsImpl anno)
    {
        return new NsNameExceptNameClass(resolveInherit(ns), except);
    }

    public NameClass makeAnyName(Locator loc, AnnotationsImpl anno)
    {
        return new AnyNameClass();
    }

    public NameClass makeAnyName(NameClass except, Locator loc,
                                 AnnotationsImpl anno)
    {
        return new AnyNameExceptNameClass(except);
    }

    public NameClass makeErrorNameClass()
    {
        return new NullNameClass();
    }

    // -----------------------------------------------------------------------
    // Annotations, comments and locations
    // -----------------------------------------------------------------------

    /**
     * Records the <tt>a:defaultValue</tt> annotation of an <tt>attribute</tt> pattern; other
     * annotations are ignored.
     */
    static final class AnnotationsImpl
        implements ElementAnnotationBuilder<Locator, Object, CommentListImpl>
    {
        String defaultValue;

        public void addAttribute(String ns, String localName, String prefix,
                                 String value, Locator loc)
        {
            if (COMPATIBILITY_ANNOTATIONS.equals(ns) &&
                "defaultValue".equals(localName)) {
                defaultValue = value;
            }
        }

        public void addElement(Object ea)
        {
        }

        public void addComment(CommentListImpl comments)
        {
        }

        public void addLeadingComment(CommentListImpl comments)
        {
        }

        public void addText(String value, Locator loc,
                            CommentListImpl comments)
        {
        }

        public Object makeElementAnnotation()
        {
            return this;
        }
    }

    /**
     * Comments are not kept.
     */
    static final class CommentListImpl implements CommentList<Locator>
    {
        public void addComment(String value, Locator loc)
        {
        }
    }

    public Locator makeLocation(String systemId, int lineNumber,
                                int columnNumber)
    {
        LocatorImpl loc = new LocatorImpl();
        loc.setSystemId(systemId);
        loc.setLineNumber(lineNumber);
        loc.setColumnNumber(columnNumber);
        return loc;
    }

    public AnnotationsImpl makeAnnotations(CommentListImpl comments,
                                          Context context)
    {
        return new AnnotationsImpl();
    }

    public ElementAnnotationBuilder<Locator, Object, CommentListImpl>
        makeElementAnnotationBuilder(String ns, String localName,
                                     String prefix, Locator loc,
                                     CommentListImpl comments,
                                     Context context)
    {
        return new AnnotationsImpl();
    }

    public CommentListImpl makeCommentList()
    {
        return new CommentListImpl();
    }

    public boolean usesComments()
    {
        return false;
    }

    /**
     * In the compact syntax, the annotations of an attribute pattern come here.
     */
    public Pattern annotatePattern(Pattern p, AnnotationsImpl anno)
    {
        if (p instanceof AttributePattern && anno != null &&
            anno.defaultValue != null) {
            ((AttributePattern) p).defaultValue = anno.defaultValue;
        }
        return p;
    }

    public NameClass annotateNameClass(NameClass nc, AnnotationsImpl anno)
    {
        return nc;
    }

    public Pattern annotateAfterPattern(Pattern p, Object ea)
    {
        return p;
    }

    public NameClass annotateAfterNameClass(NameClass nc, Object ea)
    {
        return nc;
    }

    public Pattern commentAfterPattern(Pattern p, CommentListImpl comments)
    {
        return p;
    }

    public NameClass commentAfterNameClass(NameClass nc,
                                           CommentListImpl comments)
    {
        return nc;
    }

    // -----------------------------------------------------------------------
    // Grammars
    // -----------------------------------------------------------------------

    /**
     * Where definitions go: a grammar, or a <tt>div</tt>, an <tt>include</tt> or an included
     * grammar, which hand them on.
     */
    private abstract class Section
        implements GrammarSection<Pattern, Locator, Object, CommentListImpl,
                                  AnnotationsImpl>
    {
        /**
         * The grammar in which the <tt>ref</tt>s of this section are resolved.
         */
        abstract GrammarImpl getGrammar();

        public void topLevelAnnotation(Object ea)
        {
        }

        public void topLevelComment(CommentListImpl comments)
        {
        }

        public Div<Pattern, Locator, Object, CommentListImpl, AnnotationsImpl>
            makeDiv()
        {
            return new DivImpl(this);
        }

        public Include<Pattern, Locator, Object, CommentListImpl,
                       AnnotationsImpl> makeInclude()
        {
            return new IncludeImpl(this);
        }
    }

    /**
     * Definitions by name, each combined with the earlier ones of the same name.
     */
    private static final class Definitions
    {
        final Map<String, Pattern> patterns =
            new LinkedHashMap<String, Pattern>();
        final Map<String, Combine> combines = new HashMap<String, Combine>();

        void define(String name, Combine combine, Pattern p)
        {
            Pattern old = patterns.get(name);
            if (combine == null) {
                combine = combines.get(name);
            } else {
                combines.put(name, combine);
            }

            // A repeated definition with no combine recorded for its name is joined by choice in
            // this stub, where Jing reports a duplicate definition. A later combine value also
            // replaces an earlier, different one here, where Jing reports the conflict.
            if (old != null) {
                if (combine == GrammarSection.COMBINE_INTERLEAVE) {
                    p = new InterleavePattern(old, p);
                } else {
                    p = new ChoicePattern(old, p);
                }
            }
            patterns.put(name, p);
        }
    }

    private final class GrammarImpl extends Section
        implements Grammar<Pattern, Locator, Object, CommentListImpl,
                           AnnotationsImpl>
    {
        private final Scope<Pattern, Locator, Object, CommentListImpl,
                            AnnotationsImpl> parent;
        private final Definitions definitions = new Definitions();
        private final List<RefPattern> refs = new ArrayList<RefPattern>();

        GrammarImpl(Scope<Pattern, Locator, Object, CommentListImpl,
                          AnnotationsImpl> parent)
        {
            this.parent = parent;
        }

        GrammarImpl getGrammar()
        {
            return this;
        }

        public void define(String name, Combine combine, Pattern p,
                           Locator loc, AnnotationsImpl anno)
        {
            definitions.define(name, combine, p);
        }

        public Pattern makeRef(String name, Locator loc, AnnotationsImpl anno)
        {
            RefPattern ref = new RefPattern(name);
            refs.add(ref);
            return ref;
        }

        public Pattern makeParentRef(String name, Locator loc,
                                     AnnotationsImpl anno)
        {
            return parent.makeRef(name, loc, anno);
        }

        public Pattern endGrammar(Locator loc, AnnotationsImpl anno)
        {
            for (RefPattern ref : refs) {
                Pattern p = definitions.patterns.get(ref.name);
                if (p == null) {
                    throw error("reference to undefined pattern \"" +
                                ref.name + "\"", loc);
                }
                ref.setPattern(p);
            }
            Pattern start = definitions.patterns.get(START);
            if (start == null) {
                throw error("no start pattern", loc);
            }
            return start;
        }
    }

    private final class DivImpl extends Section
        implements Div<Pattern, Locator, Object, CommentListImpl,
                       AnnotationsImpl>
    {
        private final Section parent;

        DivImpl(Section parent)
        {
            this.parent = parent;
        }

        GrammarImpl getGrammar()
        {
            return parent.getGrammar();
        }

        public void define(String name, Combine combine, Pattern p,
                           Locator loc, AnnotationsImpl anno)
        {
            parent.define(name, combine, p, loc, anno);
        }

        public void endDiv(Locator loc, AnnotationsImpl anno)
        {
        }
    }

    /**
     * The definitions in an <tt>include</tt> element replace those of the same name in the
     * included grammar.
     */
    private final class IncludeImpl extends Section
        implements Include<Pattern, Locator, Object, CommentListImpl,
                           AnnotationsImpl>
    {
        private final Section parent;
        private final Definitions definitions = new Definitions();

        IncludeImpl(Section parent)
        {
            this.parent = parent;
        }

        GrammarImpl getGrammar()
        {
            return parent.getGrammar();
        }

        public void define(String name, Combine combine, Pattern p,
                           Locator loc, AnnotationsImpl anno)
        {
            definitions.define(name, combine, p);
        }

        public void endInclude(String href, String base, String ns,
                               Locator loc, AnnotationsImpl anno)
            throws IllegalSchemaException
        {
            subParser.createSubParseable(href, base).parseAsInclude(
                makeSubBuilder(ns),
                new IncludedGrammarImpl(parent,
                                        definitions.patterns.keySet()));

            for (Map.Entry<String, Pattern> e :
                     definitions.patterns.entrySet()) {
                String name = e.getKey();
                parent.define(name, definitions.combines.get(name),
                              e.getValue(), loc, anno);
            }
        }
    }

    private final class IncludedGrammarImpl extends Section
        implements IncludedGrammar<Pattern, Locator, Object, CommentListImpl,
                                   AnnotationsImpl>
    {
        private final Section parent;
        private final Set<String> overridden;

        IncludedGrammarImpl(Section parent, Set<String> overridden)
        {
            this.parent = parent;
            this.overridden = overridden;
        }

        GrammarImpl getGrammar()
        {
            return parent.getGrammar();
        }

        public void define(String name, Combine combine, Pattern p,
                           Locator loc, AnnotationsImpl anno)
        {
            if (!overridden.contains(name)) {
                parent.define(name, combine, p, loc, anno);
            }
        }

        public Pattern makeRef(String name, Locator loc, AnnotationsImpl anno)
        {
            return getGrammar().makeRef(name, loc, anno);
        }

        public Pattern makeParentRef(String name, Locator loc,
                                     AnnotationsImpl anno)
        {
            return getGrammar().makeParentRef(name, loc, anno);
        }

        public Pattern endIncludedGrammar(Locator loc, AnnotationsImpl anno)
        {
            return null;
        }
    }
}
