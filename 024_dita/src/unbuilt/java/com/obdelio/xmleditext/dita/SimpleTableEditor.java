package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.GenericTableEditor;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;
import com.obdelio.xmledit.cmd.table.Role;
import com.obdelio.xmledit.edit.ClipboardHelper;

/**
 * Helper implementation of GenericTableEditor
 * which implements policy regarding consistency of head rows
 * of simpletables.
 */
public class SimpleTableEditor extends GenericTableEditor
{
   public SimpleTableEditor(GenericTableSpec tableSpec)
   {
      super(tableSpec);
   }

   /**
    * Checks if this new row would be inserted inside either
    * a header row or a body row of the table.
    *
    * <p>Disallows inserting a row if it would be inserted in an head
    * row.
    *
    * Additionally, the normal GenericTableEditor checks
    * are performed.</p>
    */
   @Override
   public boolean canInsertRow(boolean insertBefore, Element inTree)
   {
      // The inherited checks run first, so a row the generic editor refuses stays refused even
      // outside any head row.
      boolean insertable = super.canInsertRow(insertBefore, inTree);

      if(insertable==false)
         return false;

      // do not allow inserting a new row inside header row
      return (isHeadRowSelected(inTree) == false);
   }

   /**
    * Checks whether a row saved in a clipboard can be pasted here.
    *
    * <p>Disallows pasting a row if it would be inserted in an head
    * row.
    *
    * Additionally, the normal GenericTableEditor checks
    * are performed.</p>
    */
   @Override
   public boolean canPasteRow(boolean pasteBefore, Element inTree,
                              String clipboard, ClipboardHelper helper)
   {
      // The inherited clipboard checks run first; the head row test only narrows what they allow.
      boolean pasteable = super.canPasteRow(pasteBefore, inTree,
                                            clipboard, helper);
      if(pasteable == false)
         return false;

      // do not allow pasting a new row inside header row
      return (isHeadRowSelected(inTree) == false);
   }

   /**
    * Returns whether the nearest row containing <code>inTree</code>
    * (or <code>inTree</code> itself) is a head row.
    */
   private boolean isHeadRowSelected (Element inTree)
   {
      Element elem = inTree;
      // Climbs from the selection through its ancestors; a null start, or reaching the root
      // without finding a row, counts as no head row.
      while (elem != null)
      {
         // The first ancestor with a row role decides; a body row above a header, or vice versa,
         // is never reached.
         Role role = tableSpec.getRowRole(elem);
         if (role != null)
            return (role == Role.HEADER) ? true : false;
         elem = elem.getParentElement();
      }
      return false;
   }
}
