/*
 * Five outcomes a hook can report: unknown, vetoed, success, failed, canceled.
 */
package com.obdelio.xmleditapp.kit;

/**
 * Hook status.
 */
public enum HookStatus
{
    UNKNOWN,
    VETOED,
    SUCCESS,
    FAILED,
    CANCELED
}
