package com.obdelio.xmleditapp.dochook;

/**
 * Some constants used as status codes by methods of interface
 * DocumentHook.
 *
 * @see DocumentHook
 */
public interface Status
{
    /**
     * The status is unknown.
     */
    public static final int STATUS_UNKNOWN = 0;

    /**
     * The request has been vetoed.
     */
    public static final int STATUS_VETOED = 1;

    /**
     * The request succeeded.
     */
    public static final int STATUS_SUCCESS = 2;

    /**
     * The request failed due to error.
     */
    public static final int STATUS_FAILED = 3;

    /**
     * The request has been canceled by user.
     */
    public static final int STATUS_CANCELED = 4;
}
