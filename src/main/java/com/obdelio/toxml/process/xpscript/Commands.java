/*
 * Registry from command name to Entry, where each entry holds the argument count limits and the
 * class implementing the command. A static initializer loads the predefined table. register adds
 * an entry or replaces one of the same name. get looks entries up by exact, case-sensitive name,
 * and on the first lookup it creates the command by reflection and stores it in the entry, so
 * every later caller shares that instance. Both methods lock nameToEntry.
 */
package com.obdelio.toxml.process.xpscript;

import java.util.HashMap;

/**
 * The collection of all known commands.
 */
final class Commands
{
   /**
    * A command entry.
    */
   public static final class Entry
   {
      /**
       * Key in nameToEntry; lookups on it are case-sensitive.
       */
      public final String name;
      /**
       * Fully qualified class name, used by get only while command is null.
       */
      public final String className;

      /**
       * Number of arguments allowed by the command.
       */
      public final int minArgCount;
      /**
       * Integer.MAX_VALUE marks an unbounded count, as for error, message, warning and invoke.
       * CommandAction.resolveCommands checks the limits before execution.
       */
      public final int maxArgCount;

      /**
       * Created from className on first use when null.
       */
      public Command command;

      /**
       * Pass a ready Command to skip reflection, or null with a class name so get creates the
       * command on first use.
       */
      public Entry(String name,
                   int minArgCount, int maxArgCount,
                   String className,
                   Command command)
      {
         this.name = name;

         this.minArgCount = minArgCount;
         this.maxArgCount = maxArgCount;

         this.className = className;
         this.command = command;
      }
   }

   /**
    * The 27 predefined entries all start with a null command, so each is created on its first
    * lookup. group and invoke come from com.obdelio.xml.xed; the rest come from this package.
    */
   private static final Entry[] PREDEFINED_ENTRIES =
   {
      new Entry("break", 0, 0,
                "com.obdelio.toxml.process.xpscript.BreakCmd",
                null),

      new Entry("continue", 0, 0,
                "com.obdelio.toxml.process.xpscript.ContinueCmd",
                null),

      new Entry("delete", 0, 1,
                "com.obdelio.toxml.process.xpscript.DeleteCmd",
                null),

      new Entry("delete-text", 1, 3,
                "com.obdelio.toxml.process.xpscript.DeleteTextCmd",
                null),

      new Entry("delete-key", 1, 2,
                "com.obdelio.toxml.process.xpscript.DeleteKeyCmd",
                null),

      new Entry("error", 1, Integer.MAX_VALUE,
                "com.obdelio.toxml.process.xpscript.ErrorCmd",
                null),

      new Entry("group", 0, 1,
                "com.obdelio.xml.xed.GroupCmd",
                null),

      new Entry("insert-after", 1, 2,
                "com.obdelio.toxml.process.xpscript.InsertAfterCmd",
                null),

      new Entry("insert-before", 1, 2,
                "com.obdelio.toxml.process.xpscript.InsertBeforeCmd",
                null),

      new Entry("insert-into", 1, 3,
                "com.obdelio.toxml.process.xpscript.InsertIntoCmd",
                null),

      new Entry("invoke", 1, Integer.MAX_VALUE,
                "com.obdelio.xml.xed.InvokeCmd",
                null),

      new Entry("message", 1, Integer.MAX_VALUE,
                "com.obdelio.toxml.process.xpscript.MessageCmd",
                null),

      new Entry("replace", 1, 2,
                "com.obdelio.toxml.process.xpscript.ReplaceCmd",
                null),

      new Entry("remove-attribute", 1, 2,
                "com.obdelio.toxml.process.xpscript.RemoveAttributeCmd",
                null),

      new Entry("remove-property", 1, 2,
                "com.obdelio.toxml.process.xpscript.RemovePropertyCmd",
                null),

      new Entry("save-document", 1, 2,
                "com.obdelio.toxml.process.xpscript.SaveDocumentCmd",
                null),

      new Entry("set-attribute", 2, 3,
                "com.obdelio.toxml.process.xpscript.SetAttributeCmd",
                null),

      new Entry("set-doctype", 4, 4,
                "com.obdelio.toxml.process.xpscript.SetDoctypeCmd",
                null),

      new Entry("set-element-name", 1, 2,
                "com.obdelio.toxml.process.xpscript.SetElementNameCmd",
                null),

      new Entry("set-property", 2, 3,
                "com.obdelio.toxml.process.xpscript.SetPropertyCmd",
                null),

      new Entry("set-variable", 2, 2,
                "com.obdelio.toxml.process.xpscript.SetVariableCmd",
                null),

      new Entry("translate-chars", 2, 3,
                "com.obdelio.toxml.process.xpscript.TranslateCharsCmd",
                null),

      new Entry("update-key", 2, 3,
                "com.obdelio.toxml.process.xpscript.UpdateKeyCmd",
                null),

      new Entry("unwrap-element", 0, 1,
                "com.obdelio.toxml.process.xpscript.UnwrapElementCmd",
                null),

      new Entry("variable", 2, 2,
                "com.obdelio.toxml.process.xpscript.VariableCmd",
                null),

      new Entry("warning", 1, Integer.MAX_VALUE,
                "com.obdelio.toxml.process.xpscript.WarningCmd",
                null),

      new Entry("wrap-element", 1, 2,
                "com.obdelio.toxml.process.xpscript.WrapElementCmd",
                null)
   };

   /**
    * Filled by the static initializer before any caller can reach it, and changed afterwards only
    * by register.
    */
   private static final HashMap<String,Entry> nameToEntry =
      new HashMap<String,Entry>();

   static {
      // The names in the table are distinct, so no predefined entry overwrites another.
      for (Entry entry : PREDEFINED_ENTRIES) {
         nameToEntry.put(entry.name, entry);
      }
   }

   /**
    * Only static members; never instantiated.
    */
   private Commands() {}

   /**
    * Register a custom command.
    */
   public static void register(Entry entry)
   {
      // Replacing an entry does not affect CommandActions that already hold the old command.
      synchronized (nameToEntry) {
         nameToEntry.put(entry.name, entry);
      }
   }

   /**
    * Returns a command by name.
    */
   public static Entry get(String name)
   {
      synchronized (nameToEntry) {
         Entry entry = nameToEntry.get(name);
         if (entry == null) {
            return null;
         }

         // newInstance needs an accessible no-argument constructor, and the cast needs a Command
         // subclass. On any failure the stack trace is printed and the entry is returned with a
         // null command, and the next get tries again.
         if (entry.command == null) {
            // Resolve now.
            try {
               entry.command = (Command)
                  Class.forName(entry.className).newInstance();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         return entry;
      }
   }
}
