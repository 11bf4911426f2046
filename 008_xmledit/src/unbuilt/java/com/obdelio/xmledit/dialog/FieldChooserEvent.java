/*
 * Event carrying the Info chosen in a FieldChooser, or null when the user cancelled.
 */
package com.obdelio.xmledit.dialog;

import java.util.EventObject;

public class FieldChooserEvent extends EventObject
{
   private FieldChooser.Info info;

   public FieldChooserEvent(FieldChooser source, FieldChooser.Info info)
   {
      super(source);
      this.info = info;
   }

   public FieldChooser getFieldChooser()
   {
      return (FieldChooser)source;
   }

   public FieldChooser.Info getInfo()
   {
      return info;
   }

}
