/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.Validator;

/**
 * A RELAX NG schema: the pattern tree starting at its <tt>start</tt> pattern, and the schema
 * that the served Jing built from the same source, which validates documents.
 */
public class PatternSchema implements Schema
{
    private final Schema schema;
    private final Pattern start;

    PatternSchema(Schema schema, Pattern start)
    {
        this.schema = schema;
        this.start = start;
    }

    public Pattern getStartPattern()
    {
        return start;
    }

    /**
     * Validators come from the wrapped Jing schema, not from the start pattern.
     */
    public Validator createValidator(PropertyMap properties)
    {
        return schema.createValidator(properties);
    }

    public PropertyMap getProperties()
    {
        return schema.getProperties();
    }
}
