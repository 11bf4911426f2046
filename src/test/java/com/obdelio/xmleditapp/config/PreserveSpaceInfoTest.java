package com.obdelio.xmleditapp.config;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.sxpath.ElementMatcher;

import java.io.File;

import org.junit.Test;

/**
 * The elements whose spaces the loader keeps, as a configuration names them: an unprefixed name
 * is in no namespace, a prefixed one in the namespace of its prefix.
 */
public class PreserveSpaceInfoTest
{
    private static ElementMatcher matcher(String configuration) throws Exception
    {
        // The path is relative to the working directory, and the file must have a preserveSpace
        // element.
        Configuration conf = new Loader().load(new File(configuration));
        return ((PreserveSpaceInfo) conf.get("preserveSpace")).getElementMatcher();
    }

    @Test
    public void listingsOfDocBook4And5KeepTheirSpaces() throws Exception
    {
        ElementMatcher docbook4 = matcher("src/main/addon/docbook/docbook.xxe");
        // DocBook 4 elements are in no namespace.
        assertTrue(docbook4.match(new Element(Name.get("programlisting"))));
        assertFalse(docbook4.match(new Element(Name.get("para"))));

        ElementMatcher docbook5 = matcher("src/main/addon/docbook/docbook5.xxe");
        assertTrue(docbook5.match(new Element(Name.get(Namespace.DOCBOOK, "screen"))));
        // Only the DocBook namespace matches, so the same local name in no namespace does not.
        assertFalse(docbook5.match(new Element(Name.get("screen"))));
    }
}
