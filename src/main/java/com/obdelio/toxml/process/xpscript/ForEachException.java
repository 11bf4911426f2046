/*
 * Signals break or continue from a nested command to the enclosing for-each loop; the flag picks
 * which, and the action name "break" or "continue" also serves as the message.
 */
package com.obdelio.toxml.process.xpscript;

final class ForEachException extends ActionException
{
    public final boolean breakForEach;
    // !breakForEach means continue.

    public ForEachException(boolean breakForEach)
    {
        super(actionName(breakForEach), null, -1, -1,
              actionName(breakForEach));
        this.breakForEach = breakForEach;
     }

    private static final String actionName(boolean breakForEach)
    {
        return (breakForEach ? "break" : "continue");
    }
}
