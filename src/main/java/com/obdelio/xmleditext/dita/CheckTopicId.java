/*
 * Runs as a validate hook on save and save-as. It gives a new id to each editable element whose
 * trimmed id is not an NMTOKEN and whose id attribute is declared with type ID. It acts only when
 * the document type resolves to a Schema. A schema-aware traversal collects the valid ids already
 * in use and the elements to fix. The fixed ids are built from the target file name and written
 * inside one edit, labelled for undo.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.MultiDocumentType;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.ElementHandler;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHookBase;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public final class CheckTopicId extends ValidateHookBase {
    /**
     * One checker is reused for every save; its collections are cleared at the start and end of
     * each run.
     */
    private IdChecker idChecker;

    public CheckTopicId() {
        idChecker = new IdChecker();
    }

    // Overrides ValidateHookBase ---------------------------------------

    public void checkingDocument(Document doc, Reason reason,
                                 URL saveAsDocURL) {
        // A null reason, or any reason other than SAVE and SAVE_AS, leaves the document untouched.
        // For save-as the id base comes from the new location, not the current source URL.
        if (reason == null) {
            return;
        }

        URL docURL = null;
        switch (reason) {
        case SAVE:
            docURL = doc.getSourceURL();
            break;
        case SAVE_AS:
            docURL = saveAsDocURL;
            break;
        default:
            return;
        }

        idChecker.run(doc, docURL);
    }

    // -----------------------------------------------------------------

    private static final class IdChecker extends ElementHandler {
        // Not thread-safe.

        private HashSet<String> existingIds;
        private ArrayList<Element> invalidTopics;

        public IdChecker() {
            existingIds = new HashSet<String>();
            invalidTopics = new ArrayList<Element>();
        }

        /**
         * Only the sub type of a single document type, or the main type of a multi document type,
         * is used, and only if it is a Schema. The traversal then fills existingIds and
         * invalidTopics through handleElement.
         */
        public void run(Document doc, URL docURL) {
            Schema schema = null;
            DocumentType docType = DocumentTypeUtil.getDocumentType(doc);
            if (docType != null) {
                SubDocumentType subDocType = null;
                if (docType instanceof SingleDocumentType) {
                    subDocType = ((SingleDocumentType) docType).subDocumentType;
                } else if (docType instanceof MultiDocumentType) {
                    subDocType = ((MultiDocumentType) docType).mainDocumentType;
                }

                if (subDocType != null) {
                    if (subDocType instanceof Schema) {
                        schema = (Schema) subDocType;
                    }
                }
            }

            if (schema == null) {
                // The document's document type is not a schema-based
                // document type.
                return; // Nothing to do.
            }

            setSchema(schema);

            existingIds.clear();
            invalidTopics.clear();

            Element root = doc.getRootElement();
            super.traverse(root, root);

            if (invalidTopics.size() > 0) {
                // assert:
                // all topics have a bad id attribute value.

                String idBase = idBase(docURL);

                // beginEdit and endEdit wrap all the attribute changes so that describeUndo can
                // label them together.
                doc.beginEdit();

                // Each element gets idBase, or else idBase-2, idBase-3 and so on until unused; for
                // example, with doc and doc-2 taken, base doc yields doc-3. Adding each new id to
                // existingIds keeps two fixed elements from sharing one.
                for (Element topic : invalidTopics) {
                    int k = 2;
                    String id = idBase;

                    while (existingIds.contains(id)) {
                        StringBuilder buf = new StringBuilder(idBase);
                        buf.append('-');
                        buf.append(Integer.toString(k++));
                        id = buf.toString();
                    }

                    existingIds.add(id);
                    topic.putAttribute(Constants.ID_NAME, id);
                }

                doc.endEdit();

                UndoManager.describeUndo(doc, Msg.msg("fixTopicId"));
            }

            // Clearing again drops references to this document's elements between saves.
            existingIds.clear();
            invalidTopics.clear();
        }

        protected Object handleElement(Element elem,
                                       ElementDeclaration elemDecl,
                                       Type type) {
            // assert: (elem != null)

            String id = elem.getAttribute(Constants.ID_NAME);
            // Elements with no id attribute are skipped. Ids are trimmed before the NMTOKEN test,
            // and valid ones are recorded so generated ids avoid them.
            if (id != null) {
                id = id.trim();

                if (!XMLText.isNmtoken(id)) {
                    // Bad id.
                    ComplexType complexType = (ComplexType) type;
                    AttributeDeclaration idAttrDecl = null;

                    // The declaration is looked up only when the element's complex type has an id
                    // attribute field.
                    if (complexType.containsAttributeField(Constants.ID_NAME)) {
                        // Local or inherited id attribute.

                        idAttrDecl =
                            complexType.getAttributeDeclaration(Constants.ID_NAME);

                        if (idAttrDecl == null) {
                            // Global attribute declaration.
                            idAttrDecl =
                                schema.getAttributeDeclaration(Constants.ID_NAME);
                        }
                    }

                    DataType dataType;
                    // Only a bad id declared with type ID on an editable element is queued. A bad
                    // id of another type, or one on a read-only element, is left as it is.
                    if (idAttrDecl != null && (dataType = idAttrDecl.dataType) instanceof IDType) {
                        // Attribute declaration exists (sic) and is of
                        // type xsd:ID. This smells bad.

                        if (elem.isEditable()) {
                            invalidTopics.add(elem);
                        }
                    }
                } else {
                    // Hope that it's not empty (sic).
                    existingIds.add(id);
                }
            }

            // Returns null for every element; all results are kept in the two collections.
            return null;
        }

        // -------------------------------------------------------------

        private static final String idBase(URL docURL) {
            // The base is the document's base name without its extension, with disallowed
            // characters replaced; for example, my file.dita gives my_file. A missing or empty
            // result falls back to topic. A base that is still not an NCName, such as 2nd, gets a
            // t prefix and becomes t2nd.
            String idBase = null;

            if (docURL != null) {
                idBase = URLUtil.getBaseName(docURL);
                if (idBase != null) {
                    idBase = URIComponent.setExtension(idBase, null);
                    idBase = filterIdChars(idBase);
                }
            }

            if (idBase == null || idBase.length() == 0) {
                idBase = "topic";
            }

            if (!XMLText.isNCName(idBase)) {
                idBase = "t" + idBase;
            }

            return idBase;
        }

        private static final String filterIdChars(String uri) {
            StringBuilder filteredBuf = new StringBuilder();

            // prev holds the last character appended, so a run of disallowed characters becomes a
            // single underscore. A disallowed character right after an underscore adds nothing: a
            // &b gives a_b, and a_ b also gives a_b.
            char prev = 0;
            int k = 0;
            int len = uri.length();
            for (; k < len; ++k) {
                char c = uri.charAt(k);

                if (XMLText.isNCNameChar(c)) {
                    filteredBuf.append(c);
                    prev = c;
                } else {
                    if (prev != '_') {
                        filteredBuf.append('_');
                        prev = '_';
                    }
                }
            }

            return filteredBuf.toString();
        }
    }
}
