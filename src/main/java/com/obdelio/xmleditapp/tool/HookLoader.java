/*
 * Reads a GUI configuration XML document from a URL and registers an OpenedDocumentHook on the App
 * for each openedDocumentHook element. The public load opens the stream, builds a StAX reader with
 * external entities disabled, and hands off to the private load. Afterwards it closes the reader
 * and then the stream. The private load requires a gui root in GUI_NS. Each openedDocumentHook
 * child needs a non-blank name attribute and a single class child with non-blank text, and that
 * class is instantiated through its no-argument constructor. Other children are skipped with all
 * their content. A malformed entry or an uninstantiable class ends loading with an
 * XMLStreamException carrying the reader's location.
 */
package com.obdelio.xmleditapp.tool;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;

import java.io.InputStream;
import java.net.URL;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class HookLoader {
    private static final String GUI_NS = 
        "http://www.obdelio.com/xmleditor/schema/gui";

    private HookLoader() {
    }

    public static void load(URL url, App app) 
        throws Exception
    {
        InputStream in = URLUtil.openStreamNoCache(url);
        try {
            XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
            xmlFactory.setProperty(
                XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader xml = 
                xmlFactory.createXMLStreamReader(url.toExternalForm(), in);
            try {
                load(xml, app);
            } finally {
                // The reader is closed before the stream it reads from, and both are closed even
                // when parsing throws.
                xml.close();
            }
        } finally {
            in.close();
        }
    }

    private static void load(XMLStreamReader xml, App app) 
        throws Exception
    {
        // nextTag skips whitespace, comments and processing instructions. The require then throws
        // unless the root is gui in GUI_NS.
        xml.nextTag();
        xml.require(
            XMLStreamConstants.START_ELEMENT, GUI_NS, "gui");

        loop:
        while (true) {
            switch (xml.nextTag()) {
            // nextTag returns only START_ELEMENT or END_ELEMENT, or throws, so default handles
            // exactly the start tags.
            default: // XMLStreamConstants.START_ELEMENT
                if ("openedDocumentHook".equals(xml.getLocalName()) &&
                    GUI_NS.equals(xml.getNamespaceURI()))
                {
                    String name = xml.getAttributeValue("", "name");
                    String className = null;

                    xml.nextTag();
                    xml.require(
                        XMLStreamConstants.START_ELEMENT, GUI_NS, "class");

                    // getElementText accepts only text content and leaves the reader on the class
                    // end tag, which the next require checks.
                    className = xml.getElementText();

                    xml.require(
                        XMLStreamConstants.END_ELEMENT, GUI_NS, "class");

                    // The trims happen in place as part of the test, so the hook gets the trimmed
                    // name and class name.
                    if (name != null &&
                        (name = name.trim()).length() != 0 &&
                        className != null &&
                        (className = className.trim()).length() != 0)
                    {
                        addOpenedDocumentHook(name, className, app, xml);

                        // Anything after the class element other than the closing
                        // openedDocumentHook tag is rejected.
                        xml.nextTag();
                        xml.require(
                            XMLStreamConstants.END_ELEMENT, 
                            GUI_NS, 
                            "openedDocumentHook");
                    } else {
                        if (name == null) {
                            name = "";
                        }
                        if (className == null) {
                            className = "";
                        }

                        throw new XMLStreamException(
                            "invalid <openedDocumentHook name=\"" + name + 
                            "\"><class>" + className + 
                            "</class><openedDocumentHook>", 
                            xml.getLocation());
                    }
                } else {
                    // Anything else. Just skip.
                    int level = 1;

                    // level is the depth inside the skipped element. For <x><y/></x>, the start of
                    // y gives 2, the end of y gives 1, and the end of x gives 0, which resumes the
                    // outer loop.
                    while (xml.hasNext()) {
                        switch (xml.next()) {
                        case XMLStreamConstants.START_ELEMENT:
                            ++level;
                            break;

                        case XMLStreamConstants.END_ELEMENT:
                            --level;
                            if (level == 0) {
                                continue loop;
                            }
                            break;
                        }
                    }
                }
                break;

            case XMLStreamConstants.END_ELEMENT:
                // At this depth the only end tag is the one closing gui.
                break loop;
            }
        }

        xml.require(
            XMLStreamConstants.END_ELEMENT, GUI_NS, "gui");
    }

    private static void addOpenedDocumentHook(
        String name, String className, 
        App app, XMLStreamReader xml)
        throws XMLStreamException
    {
        try {
            // Class.forName resolves through HookLoader's own class loader. Any failure, including
            // a class that is not an OpenedDocumentHook, is rethrown as an XMLStreamException.
            OpenedDocumentHook hook = 
                (OpenedDocumentHook)Class.forName(className).newInstance();
            app.addOpenedDocumentHook(hook);
        } catch (Throwable t) {
            throw new XMLStreamException(
                "cannot create instance of class \"" + className + 
                "\": " + ThrowableUtil.reason(t),
                xml.getLocation());
        }
    }
}
