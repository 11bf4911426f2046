package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentTrimmer;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.util.Console;

import java.io.IOException;
import java.util.HashMap;

/**
 * Internal.
 *
 * Loader adds some properties (STYLE_SHEET_INFO, MARK_MANAGER,
 * UNDO_MANAGER, COMMAND_HISTORY, XXE_PROCESSING_INSTRUCTIONS)
 * to each loaded document, optionally processes its XInclusions
 * and trims it.
 */
public final class Loader extends LoaderBase {

    /**
     * Creates a new document loader.
     */
    public Loader()
    {
        // Created in the constructor, so the setters below can always forward to it.
        xincluder = new XIncluder();
        docTrimmer = new DocumentTrimmer();
        // The unconstrained type is only a placeholder; annotateInstance sets the real type before
        // trimming.
        trimmer = new Trimmer(UnconstrainedDocumentType.INSTANCE);
    }

    /**
     * Sets the DocumentTypeCache, also used by the XIncluder.
     */
    public void setDocumentTypeCache(DocumentTypeCache docTypeCache)
    {
        super.setDocumentTypeCache(docTypeCache);
        xincluder.setDocumentTypeCache(docTypeCache);
    }

    /**
     * Sets the DocumentTypeDetector, also used by the XIncluder.
     */
    public void setDocumentTypeDetector(DocumentTypeDetector docDetect)
    {
        super.setDocumentTypeDetector(docDetect);
        xincluder.setDocumentTypeDetector(docDetect);
    }

    // ----------------------------------------------------------

    private boolean
        addXXEProcessingInstructions = false,
        addInclusionInfo = false,
        addStyleSheetInfo = true,
        addMarkManager = true,
        addUndoManager = true,
        addCommandHistory = true;

    /**
     * Sets the properties to add when a document is loaded,
     * as a combination of bit flags.
     */
    public void setAddedProperties(int props)
    {
        // Each flag is rebuilt from props, so a bit left out turns its property off. Example:
        // 0x280 keeps only the style sheet info and the mark manager.
        addXXEProcessingInstructions = (props & 0x8000) != 0;
        addInclusionInfo = (props & 0x8) != 0;
        addStyleSheetInfo = (props & 0x200) != 0;
        addMarkManager = (props & 0x80) != 0;
        addUndoManager = (props & 0x100) != 0;
        addCommandHistory = (props & 0x800) != 0;

        // Implementation detail: pass this property to
        // super and to xincluder.
        super.setAddingInclusionInfo(addInclusionInfo);
        // Keeps the loader and the XIncluder consistent about inclusion info.
        xincluder.setAddingInclusionInfo(addInclusionInfo);
    }

    public int getAddedProperties()
    {
        // Reverse of setAddedProperties; unknown bits passed to the setter are not kept.
        int props = 0;

        if (addXXEProcessingInstructions) {
            props |= 0x8000;
        }
        if (addInclusionInfo) {
            props |= 0x8;
        }
        if (addStyleSheetInfo) {
            props |= 0x200;
        }
        if (addMarkManager) {
            props |= 0x80;
        }
        if (addUndoManager) {
            props |= 0x100;
        }
        if (addCommandHistory) {
            props |= 0x800;
        }

        return props;
    }

    // ----------------------------------------------------------

    private XIncluder xincluder;
    private DocumentTrimmer docTrimmer;
    private Trimmer trimmer;

    private boolean
        xincludeAware = false,
        markInclusionsAsReadOnly = false,
        guessIgnorableWhitespace = true;

    /**
     * Specifies whether included documents must be processed.
     * By default, inclusions are NOT processed.
     */
    public void setXIncludeAware(boolean xincludeAware)
    {
        this.xincludeAware = xincludeAware;
    }

    public boolean isXIncludeAware()
    {
        return xincludeAware;
    }

    /**
     * Specifies whether inclusions should be marked as read-only.
     * By default, inclusions are NOT marked as read-only.
     */
    public void setMarkingInclusionsAsReadOnly(boolean markInclusionsAsReadOnly)
    {
        this.markInclusionsAsReadOnly = markInclusionsAsReadOnly;
    }

    public boolean isMarkingInclusionsAsReadOnly()
    {
        return markInclusionsAsReadOnly;
    }

    /**
     * Specifies whether loaded documents must be trimmed so that most
     * ignorable white-space is NOT part of their associated DOM tree.
     * See DocumentTrimmer.
     * By default, documents ARE trimmed.
     */
    public void setGuessingIgnorableWhitespace(boolean guess)
    {
        guessIgnorableWhitespace = guess;
    }

    public boolean isGuessingIgnorableWhitespace()
    {
        return guessIgnorableWhitespace;
    }

    /**
     * Sets the size of the cache of included documents.
     */
    public void setCacheIncludedDocuments(int size)
    {
        xincluder.setDocumentCacheSize(size);
    }

    public int getCacheIncludedDocuments()
    {
        return xincluder.getDocumentCacheSize();
    }

    // ----------------------------------------------------------

    private XIncludeError[] xincludeErrors = null;

    private static final XIncludeError[] NO_XINCLUDE_ERRORS
        = new XIncludeError[0];

    /**
     * Returns the XInclusion errors of the last loaded document;
     * an empty array if XInclusions were not processed.
     */
    public XIncludeError[] getXIncludeErrors()
    {
        // Null until a document has been annotated.
        return xincludeErrors;
    }

    // ----------------------------------------------------------

    protected void annotateInstance(Document doc)
        throws IOException
    {
        super.annotateInstance(doc);

        DocumentType docType = 
            (DocumentType) doc.getProperty("DOCUMENT_TYPE");

        if (addStyleSheetInfo) {
            StyleSheetInfo[] infos = 
                StyleSheetInfo.loadStyleSheetPI(doc);
            if (infos != null && infos.length > 0) {
                // The property is absent when there is no style sheet processing instruction.
                doc.putProperty("STYLE_SHEET_INFO", infos);
            }
        }                                

        Console console = getConsole();

        if (xincludeAware) {
            if (console != null) {
                console.showMessage(
                    Msg.msg("L.processingXIncludes", doc.getLocation()),
                    0);
            }
            // Inclusions are resolved before processProperties, so included elements can be
            // recognised by INCLUSION_INFO.
            xincluder.processDocument(doc);

            xincludeErrors = xincluder.getErrors();
        } else {
            xincludeErrors = NO_XINCLUDE_ERRORS;
        }

        // ----------------------------------------------------------
        // Removes unneeded properties and collects the targets of
        // XXE processing-instructions.
        // ----------------------------------------------------------

        processProperties(doc);

        // ----------------------------------------------------------

        if (!DocumentTypeUtil.isConstrainedDocumentType(docType)) {
            // Without a constrained type, whitespace can only be guessed, and only if enabled.
            if (guessIgnorableWhitespace) {
                if (console != null) {
                    console.showMessage(
                        Msg.msg("L.trimmingDocument", doc.getLocation()),
                        0);
                }
                docTrimmer.trim(doc);
            }
        } else {
            if (console != null) {
                console.showMessage(
                    Msg.msg("L.trimmingDocument", doc.getLocation()),
                    0);
            }
            // A constrained type is always trimmed, whatever guessIgnorableWhitespace says.
            trimmer.setDocumentType(docType);
            trimmer.trim(doc);
        }

        if (addMarkManager) {
            // Managers are created after trimming, so they start from the final tree.
            MarkManager marks = new MarkManager(doc);
            doc.putProperty("MARK_MANAGER", marks);
        }

        if (addUndoManager) {
            UndoManager undo = new UndoManager(doc);
            doc.putProperty("UNDO_MANAGER", undo);
        }

        if (addCommandHistory) {
            CommandHistoryImpl history = new CommandHistoryImpl();
            doc.putProperty("COMMAND_HISTORY", history);
        }
    }

    // ----------------------------------------------------------

    private void processProperties(Document doc)
    {
        doc.removeProperty("DTD");

        PropertyProcessor traverser = new PropertyProcessor();
        traverser.traverse(doc.getRootElement());

        // Now that properties have been removed, save the XXE_PROCESSING_INSTRUCTIONS.

        if (addXXEProcessingInstructions) {
            String[] xxePITargets = traverser.getXXEPITargets();
            if (xxePITargets != null) {
                doc.putProperty("XXE_PROCESSING_INSTRUCTIONS", xxePITargets);
            }
        }
    }

    private final class PropertyProcessor
        extends Traversal.HandlerBase {

        private Element rootElement;
        private HashMap xxePITargets;

        public void traverse(Element rootElement)
        {
            this.rootElement = rootElement;
            this.xxePITargets = null;
            Traversal.traverse(rootElement, this);
        }

        // ----------------------------------------------------------

        public String[] getXXEPITargets()
        {
            // Null rather than empty when no matching target was found, so the property is then
            // left unset.
            if (xxePITargets == null) {
                return null;
            }

            String[] result = new String[xxePITargets.size()];
            xxePITargets.values().toArray(result);

            return result;
        }

        public Object processPI(ProcessingInstruction pi)
        {
            // Save XXE processing-instruction when adding
            // XXE_PROCESSING_INSTRUCTIONS property.

            if (addXXEProcessingInstructions) {
                String target = pi.getTarget();
                if (target.startsWith("xxe-")) {
                    if (xxePITargets == null) {
                        xxePITargets = new HashMap();
                    }

                    // A map keyed by target, so each target is listed once.
                    xxePITargets.put(target, target);
                }
            }

            return null;
        }

        public Object enterElement(Element elem)
        {
            if (addInclusionInfo && elem.hasProperty("INCLUSION_INFO")) {
                // Do not descend into inclusions.
                if (markInclusionsAsReadOnly) {
                    // Only the inclusion root is marked; what this does to descendants depends on
                    // setReadOnly.
                    elem.setReadOnly(true);
                }

                // Skips the inclusion's subtree, so its LOCATION_INFO and processing instructions
                // are left untouched.
                return Traversal.LEAVE_ELEMENT;
            } else {
                // Only the root element keeps its LOCATION_INFO.

                if (elem != rootElement) {
                    elem.removeProperty("LOCATION_INFO");
                }
            }

            return null;
        }
    }
}
