/*
 * Checks the schema loader end to end: each test writes schema text to files in a temporary
 * folder, loads them through WXSLoaderImpl, and inspects the result along with the errors and
 * warnings the loader keeps from its latest load. A load with errors returns null, while an
 * unresolved reference is only a warning. Error texts carry a line number and a bracketed
 * constraint code, which the tests compare through format. JUnit creates a new test object per
 * test, so each test starts with a fresh loader.
 */
package com.obdelio.xml.wxs.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WXSLoaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all loads within one test; getLoadErrors and getLoadWarnings are read right after
     * the load they describe, since a later load replaces them.
     */
    private WXSLoaderImpl loader = new WXSLoaderImpl();

    private File write(String name, String content)
        throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        // The writer must be closed before loading so the whole text is on disk in UTF-8.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(content);
        out.close();
        return file;
    }

    private SubDocumentType load(String body)
        throws Exception
    {
        File file = write("main.xsd",
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'\n" +
            "           targetNamespace='urn:t' xmlns='urn:t'>\n" +
            body + "\n</xs:schema>\n");
        return loader.loadSubDocumentType(new NamespaceURLPair[] {
            new NamespaceURLPair(null, file.toURI().toURL())
        }, null);
    }

    private static String format(LoadError e)
    {
        // Gives "line: message", the form the expected strings below are written in.
        return e.getErrorLineNumber() + ": " + e.getErrorMessage();
    }

    @Test
    public void errorsDiscardTheSchema()
        throws Exception
    {
        assertNull(load(
            "<xs:element name='a'><xs:complexType><xs:sequence>\n" +
            "  <xs:element name='b' minOccurs='3' maxOccurs='2'/>\n" +
            "</xs:sequence></xs:complexType></xs:element>"));
        assertEquals(1, loader.getLoadErrors().length);
        LoadError error = loader.getLoadErrors()[0];
        assertEquals("4: minOccurs (3) is greater than maxOccurs (2)" +
                     " [p-props-correct.2.1]", format(error));
        // The error points to the schema element in error.
        assertEquals("element", LoadErrorImpl.getElementInError(error)
                     .getLocalName());

        assertNull(load("<xs:simpleType name='t'>" +
                        "<xs:restriction base='xs:int'/></xs:simpleType>\n" +
                        "<xs:complexType name='t'/>"));
        assertEquals("4: type \"t\" is defined more than once" +
                     " [sch-props-correct.2]",
                     format(loader.getLoadErrors()[0]));
    }

    /**
     * The timeout makes a hang in substitution group resolution fail the test instead of blocking
     * the run.
     */
    @Test(timeout = 10000)
    public void badDeclarations()
        throws Exception
    {
        // A reference to a fixed attribute may give its value only as fixed.
        assertNull(load("<xs:attribute name='a' fixed='x'/>\n<xs:complexType name='t'>" +
                        "<xs:attribute ref='a' default='x'/></xs:complexType>"));
        // Only the constraint code is checked here, not the message wording.
        assertTrue(format(loader.getLoadErrors()[0]).endsWith("[au-props-correct.2]"));

        // Heads naming each other do not hang the loading.
        load("<xs:element name='a' substitutionGroup='b'/>\n" +
             "<xs:element name='b' substitutionGroup='a'/>\n" +
             "<xs:element name='c' substitutionGroup='a'/>");
    }

    @Test
    public void undeclaredComponentIsAWarning()
        throws Exception
    {
        // A reference to an undeclared type still yields a schema, with one warning and no error.
        assertNotNull(load("<xs:element name='a' type='missing'/>"));
        assertEquals(0, loader.getLoadErrors().length);
        assertEquals(1, loader.getLoadWarnings().length);
        assertTrue(loader.getLoadWarnings()[0].getErrorMessage(),
                   loader.getLoadWarnings()[0].getErrorMessage().contains(
                       "\"missing\" is not declared [e-props-correct.1]"));
    }

    @Test
    public void importsAndIncludes()
        throws Exception
    {
        // other.xsd declares urn:o, while part.xsd has no target namespace, so it takes on urn:t
        // when included.
        write("other.xsd",
              "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'" +
              " targetNamespace='urn:o'>" +
              "<xs:simpleType name='code'><xs:restriction base='xs:token'>" +
              "<xs:length value='2'/></xs:restriction></xs:simpleType>" +
              "</xs:schema>");
        write("part.xsd",
              "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
              "<xs:element name='p' type='xs:string'/></xs:schema>");

        // The included schema takes on the namespace of the including one.
        assertNotNull(load(
            "<xs:import namespace='urn:o' schemaLocation='other.xsd'/>\n" +
            "<xs:include schemaLocation='part.xsd'/>\n" +
            "<xs:element name='a' type='o:code' xmlns:o='urn:o'/>"));
        assertEquals(0, loader.getLoadErrors().length);
        assertEquals(0, loader.getLoadWarnings().length);

        assertNull(load(
            "<xs:import namespace='urn:x' schemaLocation='other.xsd'/>\n" +
            "<xs:import namespace='urn:y' schemaLocation='none.xsd'/>"));
        LoadError[] errors = loader.getLoadErrors();
        assertEquals(2, errors.length);
        assertTrue(format(errors[0]), format(errors[0]).startsWith(
                       "3: the target namespace of schema"));
        assertTrue(format(errors[0]).endsWith("[src-import.3]"));
        assertTrue(format(errors[1]), format(errors[1]).startsWith(
                       "4: cannot load schema"));
        assertTrue(format(errors[1]).endsWith("[x-src-import.1]"));
    }
}
