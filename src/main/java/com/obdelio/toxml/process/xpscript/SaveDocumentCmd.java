/*
 * Script command save-document: writes the document that owns the context node to the named file,
 * indented unless the second argument is false.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.toxml.process.SaveDocument;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

import java.io.File;
import java.io.IOException;

final
class SaveDocumentCmd extends Command {
    private static final String[] ARG_SPEC = new String[] {
        "file_name", "String", null,
        "indented", "Boolean", "true"
    };

    public void executeCommand(Object[] args,
                               XNode contextNode, ExprContext contextEnv,
                               NamespacePrefixMap nspmap, Console console)
        throws IllegalArgumentException, IOException {

        Object[] a = parseArguments(args, ARG_SPEC, "save-document",
                                    contextNode, contextEnv, nspmap);
        String fileName = (String) a[0];
        // dup holds the indented flag, which defaults to true when the argument is omitted.
        Boolean dup = (Boolean) a[1];

        Document doc = (Document) contextNode.document();
        // A context node with no document makes the command a no-op, and no file is written.
        if (doc == null) {
            return;
        }

        // Failures while saving propagate as the IOException that executeCommand declares.
        SaveDocument.save(doc, dup.booleanValue(), new File(fileName));
    }
}
