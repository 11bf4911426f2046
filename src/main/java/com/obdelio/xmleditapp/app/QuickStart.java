/*
 * Entry point whose app specs come from StandAloneAppSpecs.quickCreateFromFiles.
 */
package com.obdelio.xmleditapp.app;

import java.util.Map;

public final class QuickStart extends Start
{
   public static void main(String[] args)
   {
      new QuickStart().start(args);
   }

   protected Map<String, Object> createAppSpecs() 
   {
      return StandAloneAppSpecs.quickCreateFromFiles();
   }
}
