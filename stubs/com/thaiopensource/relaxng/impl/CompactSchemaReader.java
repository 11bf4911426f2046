/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.relaxng.parse.compact.CompactParseable;
import com.thaiopensource.resolver.xml.sax.SAX;
import com.thaiopensource.resolver.xml.sax.SAXResolver;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.validate.AbstractSchemaReader;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.Option;
import com.thaiopensource.validate.ResolverFactory;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;

import java.io.IOException;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.SAXException;

/**
 * Reads a RELAX NG schema in the compact syntax into a {@link PatternSchema}.
 */
public class CompactSchemaReader extends AbstractSchemaReader
{
    private static final CompactSchemaReader INSTANCE =
        new CompactSchemaReader();

    public static SchemaReader getInstance()
    {
        return INSTANCE;
    }

    private static final SchemaReader JING =
        com.thaiopensource.validate.rng.CompactSchemaReader.getInstance();

    public Schema createSchema(SAXSource source, PropertyMap properties)
        throws IOException, SAXException, IncorrectSchemaException
    {
        Schema schema = JING.createSchema(source, properties);
        SAXResolver resolver = ResolverFactory.createResolver(properties);
        Pattern start = SchemaBuilderImpl.parse(
            new CompactParseable<Pattern, NameClass, org.xml.sax.Locator, Object,
                SchemaBuilderImpl.CommentListImpl,
                SchemaBuilderImpl.AnnotationsImpl>(
                SAX.createInput(source.getInputSource()), resolver.getResolver(),
                SchemaBuilderImpl.getErrorHandler(properties)),
            properties);
        return new PatternSchema(schema, start);
    }

    public Option getOption(String uri)
    {
        return JING.getOption(uri);
    }
}
