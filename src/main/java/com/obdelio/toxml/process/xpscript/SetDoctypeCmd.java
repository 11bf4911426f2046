/*
 * Implements set-doctype. It removes every document type declaration from the node's document and,
 * when a non-empty name is given, adds a new one built from the four string arguments, where an
 * empty string stands for an absent part.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final class SetDoctypeCmd extends Command {
    @Override
    public void
    executeCommand(Object[] arguments, XNode node, ExprContext context,
            NamespacePrefixMap prefixMap, Console errorConsole)
        throws IllegalArgumentException
    {
        Object[] args = parseArguments(arguments, ARG_SPEC, "set-doctype", node,
            context, prefixMap);

        String docName = (String)args[0];
        // An empty doc_name becomes null, which later makes the command only remove declarations;
        // a non-empty one must pass XMLText.isName.
        if (docName.length() == 0) {
            docName = null;
        } else if (!XMLText.isName(docName)) {
            illegalArgument("set-doctype", "doc_name",
                Msg.msg("notAName", docName));
        }
        String publicId = (String)args[1];
        // Empty identifiers and an empty subset reach the declaration as null rather than as empty
        // strings.
        if (publicId.length() == 0) {
            publicId = null;
        }
        String systemId = (String)args[2];
        if (systemId.length() == 0) {
            systemId = null;
        }
        String intSubset = (String)args[3];
        if (intSubset.length() == 0) {
            intSubset = null;
        }

        Document document = (Document)node.document();
        // A node with no document leaves nothing to change, so the command returns after checking
        // its arguments.
        if (document == null) {
            return;
        }

        // remove any doctype decl.
        Node current = document.getFirstChild();
        while (current != null) {
            // The next sibling is read before any removal, so the walk goes on past a declaration
            // that gets detached.
            Node next = current.getNextSibling();

            if (current.getType() == Node.Type.DOCUMENT_TYPE_DECLARATION) {
                document.removeChild(current);
            }

            current = next;
        }

        if (docName == null) {
            return;
        }

        DocumentTypeDeclaration doctype = new DocumentTypeDeclaration(docName, publicId, systemId,
                intSubset);
        // The root element is passed as the anchor for the new declaration.
        document.insertChild(document.getRootElement(), doctype);
    }

    ///

    private static final String[] ARG_SPEC = {
        "doc_name", "String", null,
        "public_id", "String", null,
        "system_id", "String", null,
        "internal_subset", "String", null
    };
}
