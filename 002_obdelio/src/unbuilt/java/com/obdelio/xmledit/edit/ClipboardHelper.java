package com.obdelio.xmledit.edit;

import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.SpaceNormalizer;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;

/**
 * <p>
A helper class providing two methods
{@link #getPastableNodes getPastableNodes()} and
{@link #trimPastedNodes trimPastedNodes()}.


 *
 * <p>
A ClipboardHelper object converts a pastable string into an array of
Node objects using {@link ClipboardFormat}, and normalizes white space
inside pasted elements.


 *
 * <p>
<code>getPastableNodes()</code> is fast when called several times
with the same argument (its value is internally cached).

 *
 */
public final class ClipboardHelper
{
    /**
     * Dummy array of Node's which is used to denote "plain text".
     */
    public static final Node[] PLAIN_TEXT = {
	new Text("#text")
    };

    /** DocumentType of documents to which this helper applies. */
    private DocumentType documentType;

    /** SpaceNormalizer useful for modifying space inside nodes. */
    private SpaceNormalizer spaceNormalizer;

    // Cache.
    private String pastableString = null;
    private Node[] pastableNodes = null;

    /**
     * Creates a ClipboardHelper object.
     *
     * @param documentType the DocumentType of documents to which this
     *      object applies.  A null value means AnyDocumentType.
     */
    public ClipboardHelper(DocumentType documentType)
    {
	this(documentType, null);
    }

    /**
     * Creates a ClipboardHelper object.
     *
     * @param documentType the DocumentType of documents to which this
     *      object applies.  A null value means AnyDocumentType.
     * @param spaceNormalizer a SpaceNormalizer object that will be
     *      used to modifying space inside nodes.  Specify null in
     *      which case a <i>default</i> SpaceNormalizer is created for
     *      <i>documentType</i>.
     */
    public ClipboardHelper(DocumentType documentType,
			   SpaceNormalizer spaceNormalizer)
    {
	if (documentType == null) {
	    documentType = AnyDocumentType.INSTANCE;
	}

	this.documentType = documentType;

	if (spaceNormalizer == null) {
	    spaceNormalizer = new SpaceNormalizer(documentType);
	}

	this.spaceNormalizer = spaceNormalizer;
    }

    /**
     * Translates a pastable string into an array of Node objects.
     * The result is cached, so calling this method again with the
     * same string returns the same array.
     *
     * @param pastableString the string to be converted.
     *
     * @return the parsed nodes or
     *      {@link #PLAIN_TEXT PLAIN_TEXT} when the string does not
     *      contain structured content.
     *
     * @see #trimPastedNodes trimPastedNodes()
     * @see #copyPastableNodes copyPastableNodes()
     */
    public Node[] getPastableNodes(String pastableString)
    {
	// The identity test comes first so a repeated call with the same string object skips equals. A
	// null argument throws NullPointerException unless it matches a cached null.
	if (pastableString != this.pastableString &&
	    !pastableString.equals(this.pastableString)) {
	    // The cache holds only the last string, so alternating between two strings reparses every
	    // time.
	    pastableNodes = copyPastableNodes(pastableString);
	    this.pastableString = pastableString;
	}

	// The returned array is shared with the cache, so callers that modify it also change what
	// later calls return.
	return pastableNodes;
    }

    /**
     * Translates a pastable string into an array of Node objects,
     * without caching.
     *
     * @param pastableString the string to be parsed by
     *      {@link ClipboardFormat#parse ClipboardFormat.parse()}.
     *
     * @return the parsed nodes or
     *      {@link #PLAIN_TEXT PLAIN_TEXT} when the string does not
     *      contain structured content.
     *
     * @see #trimPastedNodes trimPastedNodes()
     */
    public Node[] copyPastableNodes(String pastableString)
    {
	Node[] nodes;

	// A null result means the string holds no structured content, so it is mapped to the
	// PLAIN_TEXT marker.
	nodes = ClipboardFormat.parse(pastableString);

	if (nodes == null) {
	    // Callers should test for identity with PLAIN_TEXT, since its single Text node is only a
	    // marker.
	    nodes = PLAIN_TEXT;
	}

	return nodes;
    }

    /**
     * Normalizes white space inside each element of <i>nodes</i>
     * which is not read-only and belongs to a document, using the
     * SpaceNormalizer of this helper.
     */
    public void trimPastedNodes(Node[] nodes)
    {
	for (int i = 0; i < nodes.length; ++i) {
	    Node node = nodes[i];

	    // Read-only elements and elements detached from any document are left untouched.
	    if (node.getType() == Node.Type.ELEMENT && !node.isReadOnly() && node.getDocument() != null) {
		Element element = (Element) node;
		spaceNormalizer.processSpace(element);
	    }
	}
    }
}
