package com.obdelio.xmleditapp.app;

import com.obdelio.xmleditapp.kit.OpenedDocument;

/**
 * Compare Revisions action.
 */
public interface CompareRevisionsAction
{
    /**
     * Part identifier: <b>"compareAction"</b>.
     */
    public static final String PART_ID = "compareAction";

    /**
     * Returns true if the two specified documents can be compared.
     *
     * @param odoc1
     * the first document to compare.
     *
     * @param odoc2
     * the second document to compare.
     *
     * @return
     * true if this action is allowed for <code>odoc1</code> and/or
     * <code>odoc2</code>.
     */
    public abstract boolean canCompareRevisions(OpenedDocument odoc1,
                                                OpenedDocument odoc2);

    /**
     * Compares the two specified documents.
     *
     * @param odoc1
     * the first document to compare.
     *
     * @param odoc2
     * the second document to compare.
     *
     * @param interactive
     * true if the user may be asked for parameters.
     *
     * @return
     * true if this action succeeded.
     */
    public abstract boolean compareRevisions(OpenedDocument odoc1,
                                             OpenedDocument odoc2,
                                             boolean interactive);
}
