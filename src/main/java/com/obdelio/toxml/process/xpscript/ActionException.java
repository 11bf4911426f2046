package com.obdelio.toxml.process.xpscript;

import java.net.URL;

/**
 * Exception related to a specific action.
 */
class ActionException extends Exception
{
   /**
    * Name of the action.
    */
   public final String actionName;

   /**
    * Location of the action within the script being executed.
    */
   public final URL scriptURL;
   public final int lineNumber;
   public final int columnNumber;

   /**
    * Detailed message.
    */
   public final String message;

   public ActionException(String actionName,
                          URL scriptURL, int lineNumber, int columnNumber,
                          String message)
   {
      // The superclass message carries the script location and the action name, while the message
      // field below keeps only the bare detail passed in.
      super(ScriptLoadException.joinMessage(
               scriptURL, lineNumber, columnNumber,
               Msg.msg("actionError", actionName, message)));

      this.actionName = actionName;
      this.scriptURL = scriptURL;
      this.lineNumber = lineNumber;
      this.columnNumber = columnNumber;

      this.message = message;
   }
}
