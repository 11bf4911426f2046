/*
 * Static helper that looks up localized messages through a single Localizer built for this class,
 * given a key and zero to five arguments.
 */
package com.obdelio.xmleditapp.upload;

import com.obdelio.util.Localizer;

final class Msg
{
   /**
    * msgClass has no initializer of its own and is still null when this runs, so the class is
    * looked up by name and cached before the Localizer is built.
    */
   private static Localizer localizer = new Localizer(Msg.msgClass!=null?Msg.msgClass:(Msg.msgClass=classForName("com.obdelio.xmleditapp.upload.Msg")));

   // Cached class object, filled on first use.
   static Class msgClass;

   // ---------------------------------------------------------------------
   // Methods
   // ---------------------------------------------------------------------

   public static String msg(String key)
   {
      return localizer.msg(key);
   }

   public static String msg(String key, Object arg0)
   {
      return localizer.msg(key, arg0);
   }

   public static String msg(String key, Object arg0, Object arg1)
   {
      return localizer.msg(key, arg0, arg1);
   }

   public static String msg(String key, Object arg0, Object arg1, Object arg2)
   {
      return localizer.msg(key, arg0, arg1, arg2);
   }

   public static String msg(String key, Object arg0, Object arg1, 
                            Object arg2, Object arg3)
   {
      return localizer.msg(key, arg0, arg1, arg2, arg3);
   }

   public static String msg(String key, Object arg0, Object arg1, 
                            Object arg2, Object arg3, Object arg4)
   {
      return localizer.msg(key, arg0, arg1, arg2, arg3, arg4);
   }
   
   // Loads a class by name, turning a missing class into an error.
   static Class classForName(String className)
   {
      try 
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         // Rethrown as an unchecked error with the same message, so a static initializer can call
         // this without a try block.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
