/*
 * Declares a service that checks whether two opened documents can be compared and compares them,
 * with a flag for a vertical split.
 */
package com.obdelio.xmleditapp.kit;

public interface CompareRevisionsService
{
    public static final String PART_ID = "compareAction";

    boolean
    canCompareRevisions( OpenedDocument oldDoc,
        OpenedDocument newDoc );

    boolean
    compareRevisions( OpenedDocument oldDoc, OpenedDocument newDoc,
        boolean verticalSplit );
}
