package com.obdelio.xml.save;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;

/**
 * Finds in a document the attributes and elements which reference external
 * resources (images, etc). Such references are adjusted when the document is
 * saved in another directory and are used to copy the resources along with
 * the document.
 * <p>
 * The ResourceSelectors of a document are stored as its
 * {@link com.obdelio.xml.doc.Constants#DOCUMENT_RESOURCES_PROPERTY}
 * property.
 */
public interface ResourceSelector
{
    /**
     * Returns the kind of the resources selected by this selector
     * (for example, "image"), or <code>null</code> if not specified.
     */
    String getResourceKind();

    /**
     * Returns the {@link com.obdelio.xml.doc.Attribute Attributes} and
     * {@link com.obdelio.xml.doc.Element Elements} of <var>doc</var> whose
     * value (attribute value or element text) references a resource.
     *
     * @return a non-null, possibly empty, array.
     */
    XNode[] selectResource(Document doc);
}
