/*
 * Records where an original and a revised document differ by placing named marks through each
 * document's MarkManager, and keeps their ids so the difference can later be accepted or rejected.
 * Subclasses call the protected mark methods while building a change. Each call looks up the
 * manager of the node's document, makes a fresh id from a counter shared by all changes, and
 * appends it to the original-side or revised-side id list. Accepting only deletes the recorded
 * marks from both documents. Rejecting is left to subclasses, which use the throw helpers to
 * report a document whose marks are gone or an element that can't be edited.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.MarkManager;

/**
 * Base class for all the "marked" changes.
 */
public abstract class MarkedChange implements MarkConstants {
    /**
     * Original and revised <code>Element</code>s like
     * the encapsulating {@link Change}.
     */
    public final Element originalElement;
    public final Element revisedElement;

    /**
     * Array of all the mark IDs (stored in original and revised documents)
     * associated with this change.
     *
     * @see #getOriginalMarkIds
     * @see #getRevisedMarkIds
     */
    protected String[] oriMarkIds;
    /**
     * Both arrays grow by two entries per mark call: a start id, then either an end id or null
     * when the mark is a single position or a node. MarkedContentChange.reject reads them in these
     * pairs.
     */
    protected String[] revMarkIds;

    protected MarkedChange(Element originalElement, Element revisedElement) {
        this.originalElement = originalElement;
        this.revisedElement = revisedElement;

        this.oriMarkIds = StringUtil.EMPTY_LIST;
        this.revMarkIds = StringUtil.EMPTY_LIST;
    }

    /**
     * Places one text-position mark at offset and records it with a null end slot. Nothing is
     * marked or recorded when the text's document has no mark manager.
     */
    protected void mark(boolean original, String prefix,
                        Text text, int offset) {
        MarkManager manager = getMarkManager(text);
        if (manager != null) {
            String id = getMarkId(prefix);

            manager.add(id, text, offset, false);

            if (original) {
                oriMarkIds = addMarkId(oriMarkIds, id, null);
            } else {
                revMarkIds = addMarkId(revMarkIds, id, null);
            }
        }
    }

    protected void mark(boolean original, String prefix,
                        Text text, int startOffset, int endOffset) {
        MarkManager manager = getMarkManager(text);
        if (manager != null) {
            String id0 = getMarkId(prefix);
            // The end mark reuses the start id with a suffix, so start id "diff_cd.a" gets the end
            // id "diff_cd.a-2", and the two are recorded as one pair.
            String id1 = id0 + "-2";

            manager.add(id0, text, startOffset, false);
            manager.add(id1, text, endOffset, false);

            if (original) {
                oriMarkIds = addMarkId(oriMarkIds, id0, id1);
            } else {
                revMarkIds = addMarkId(revMarkIds, id0, id1);
            }
        }
    }

    /**
     * Marks a whole node rather than a text position, and records it like a single-position mark
     * with a null end slot.
     */
    protected void mark(boolean original, String prefix, Node node) {
        MarkManager manager = getMarkManager(node);
        if (manager != null) {
            String id = getMarkId(prefix);

            manager.add(id, node);

            if (original) {
                oriMarkIds = addMarkId(oriMarkIds, id, null);
            } else {
                revMarkIds = addMarkId(revMarkIds, id, null);
            }
        }
    }

    /**
     * Returns null both for a detached node and for a document that has nothing stored under
     * MARK_MANAGER_PROPERTY, so callers treat either case as "cannot mark".
     */
    protected static final MarkManager getMarkManager(Node node) {
        MarkManager manager = null;

        // This node might have just been removed from its containing
        // Document.
        Document document = node.getDocument();

        if (document != null) {
            manager = (MarkManager) document.getProperty(
                Constants.MARK_MANAGER_PROPERTY);
        }

        return manager;
    }

    /**
     * Shared by every change, so each id made in this class takes a new counter value.
     */
    private static long markCounter;

    /**
     * Appends the counter in base 36 to the prefix: the 35th id with prefix "diff_cd." is
     * "diff_cd.z" and the 36th is "diff_cd.10".
     */
    private static final String getMarkId(String prefix) {
        return prefix + Long.toString(++markCounter, 36);
    }

    /**
     * Builds a new array two entries longer rather than growing in place, so an array already
     * returned by getOriginalMarkIds or getRevisedMarkIds keeps its old contents.
     */
    private static final String[] addMarkId(
        String[] oldIds, String id0, String id1) {
        int length = oldIds.length;

        String[] newIds = new String[length + 2];
        if (length > 0) {
            System.arraycopy(oldIds, 0, newIds, 0, length);
        }

        newIds[length++] = id0;
        newIds[length++] = id1;

        return newIds;
    }

    public String[] getOriginalMarkIds() {
        return oriMarkIds;
    }

    public String[] getRevisedMarkIds() {
        return revMarkIds;
    }

    /**
     * Accepts the change.
     */
    public void accept(Document oridoc, Document revdoc) {
        // Accepting keeps both documents' content as it is and only drops the marks this change
        // placed.
        removeMarks(oridoc, oriMarkIds);
        removeMarks(revdoc, revMarkIds);
    }

    /**
     * Removes the listed marks that still exist, skipping null end slots and ids the manager no
     * longer contains, and returns how many were removed. The beginMark/endMark bracket is opened
     * only at the first actual removal, so a call that removes nothing leaves the manager
     * untouched. A document without a manager returns 0.
     */
    protected static final int removeMarks(Document document, String[] markIds) {
        int count = 0;

        MarkManager manager = (MarkManager) document.getProperty(
            Constants.MARK_MANAGER_PROPERTY);

        if (manager != null) {
            for (String id : markIds) {
                if (id != null && manager.contains(id)) {
                    if (count == 0) {
                        manager.beginMark();
                    }

                    manager.remove(id);
                    ++count;
                }
            }

            if (count > 0) {
                manager.endMark();
            }
        }

        return count;
    }

    /**
     * Rejects the change.
     *
     * @throws DiffException "oriDocModified", "revDocModified"
     *     or "revElementReadOnly"
     */
    public abstract void reject(Document oridoc, Document revdoc)
        throws DiffException;

    /**
     * Labels the document by its source URL in the message. Like the other two helpers, this
     * method never returns normally.
     */
    protected static final void throwOriDocModified(Document document)
        throws DiffException {
        throw new DiffException(
            Msg.msg("oriDocModified", URLUtil.toLabel(document.getSourceURL())));
    }

    protected static final void throwRevDocModified(Document document)
        throws DiffException {
        throw new DiffException(
            Msg.msg("revDocModified", URLUtil.toLabel(document.getSourceURL())));
    }

    /**
     * Names the element as its name formats itself, together with the source label of the document
     * holding it.
     */
    protected static final void throwRevElementReadOnly(Element element)
        throws DiffException {
        throw new DiffException(
            Msg.msg("revElementReadOnly",
                    element.getName().format(false, element),
                    URLUtil.toLabel(element.getDocument().getSourceURL())));
    }
}
