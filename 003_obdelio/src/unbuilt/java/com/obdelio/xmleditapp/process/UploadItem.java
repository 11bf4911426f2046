/*
 * Uploads local files to a remote directory reached through a virtual-drive protocol. execute
 * substitutes the base URL and turns each CopyAction into source/destination URL pairs kept flat
 * in one list. Single files are added directly, while glob matches go through the recursive
 * addAll. The method then checks that every destination shares the base URL's root and that the
 * protocol is registered. Finally it hands the whole array to Upload.upload, which reports
 * progress through an anonymous UploadInvoker. An empty pair list ends the step without uploading,
 * and an error string from Upload becomes a ProcessCommandItemException.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.dialog.Upload;
import com.obdelio.xmleditapp.vdrive.dialog.UploadInvoker;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A command item that copies (uploads) files to a Virtual Drive.
 */
public final class UploadItem extends ProcessCommandItem
{
   /**
    * After substitution this must parse as an absolute URL, because every destination is resolved
    * against it.
    */
   private String base;
   private CopyAction[] copyActions;

   /**
    * Specifies a copy action: copy file(s) to target directory.
    */
   public static final class CopyAction
   {
      private String pattern;
      private String destination;
      /**
       * When true, pattern names one file and destination is its full remote name; when false,
       * pattern is globbed and destination is treated as a directory.
       */
      private boolean singleFile;

      public CopyAction(String pattern, String destination, boolean singleFile)
      {
         this.pattern = pattern;
         this.destination = destination;
         this.singleFile = singleFile;
      }

      /**
       * Returns the full name of the source file or file pattern of
       * source files.
       */
      public String getPattern()
      {
	 return pattern;
      }

      /**
       * Returns the remote directory onto which file(s) must be
       * copied.
       */
      public String getDestination()
      {
         return destination;
      }

      /**
       * Tells if the pattern specifies a single file.
       */
      public boolean isSingleFile()
      {
         return singleFile;
      }
   }

   /**
    * Constructs a <code>UploadItem</code> object.
    */
   public UploadItem(String base, CopyAction[] copyActions)
   {
      this.base = base;
      this.copyActions = copyActions;
   }

   /**
    * Returns the base (URL) of the remote directory to which uploads
    * are performed.
    */
   public String getBase()
   {
      return base;
   }

   /**
    * Returns the copy actions.
    */
   public CopyAction[] getCopyActions()
   {
      return copyActions;
   }

   public String execute(Document document,
			 File processDirectory,
			 String[] arguments,
			 String[] properties,
			 final Console console)
      throws Exception
   {
      String substitutedBase = substitute(base, arguments, properties);
      if (substitutedBase.endsWith("//") && substitutedBase.length() > 2)
      {
         substitutedBase =
            substitutedBase.substring(0, substitutedBase.length() - 1);
      }
      URL baseURL = new URL(substitutedBase);

      console.showMessage(
         Msg.msg("uploadingFilesTo", URLUtil.toDisplayForm(baseURL)),
         0);

      // Entries alternate: even indexes hold source file URLs and odd indexes hold destination
      // URLs, and the root check below relies on this order.
      ArrayList pairs = new ArrayList();

      for (int i=0; i<copyActions.length; ++i)
      {
         CopyAction action = copyActions[i];

         if (action.singleFile)
         {
            String substitutedSource =
               substitute(action.pattern, arguments, properties);
            File file = resolve(substitutedSource, processDirectory);
            // A missing single file is a hard error, whereas a pattern may match nothing.
            if (!file.isFile())
            {
               throw new ProcessCommandItemException(
                  Msg.msg("notAFile", file));
            }
            pairs.add(FileUtil.fileToURL(file));

            String substitutedDestination =
               substitute(action.destination, arguments, properties);
            // The destination is resolved relative to baseURL, so a relative name such as
            // "index.html" lands inside the base directory.
            pairs.add(new URL(baseURL, substitutedDestination));
         }
         else
         {
            String substitutedSource =
               substitute(action.pattern, arguments, properties);
            File files[] = glob(resolve(substitutedSource, processDirectory));

            String substitutedDestination =
               substitute(action.destination, arguments, properties);
            if (!substitutedDestination.endsWith("/"))// "URL is a URI" hence
            {                                         // must use '/' (not
               substitutedDestination += '/';         // File.separatorChar).
            }

            addAll(files, new URL(baseURL, substitutedDestination), pairs);
         }
      }

      int size = pairs.size();
      if (size == 0)
      {
         return null;
      }

      URL[] sourceAndDest = new URL[size];
      pairs.toArray(sourceAndDest);

      // Make sure base has same root as all destination files.

      URL baseRoot = URLUtil.getRoot(baseURL, true);

      // Starting at 1 and stepping by 2 visits only the destination URLs.
      for (int i=1; i<sourceAndDest.length; i+=2)
      {
         URL root = URLUtil.getRoot(sourceAndDest[i], true);
         // Every destination must share the base URL's root; otherwise the user is told to split
         // the work over several upload items.
         if (!root.equals(baseRoot))
         {
            throw new ProcessCommandItemException(
               Msg.msg("useMultipleUploadItems",
                       URLUtil.toDisplayForm(sourceAndDest[i])));
         }
      }

      // It is guaranteed that a real upload will be performed.

      String protocol = baseURL.getProtocol();
      if (!DriveFactories.isRegisteredProtocol(protocol))
      {
         throw new ProcessCommandItemException(
             Msg.msg("uploadProtocolNotSupported", protocol));
      }

      // Each callback writes its message to the console and returns false once the process thread
      // is canceled; a missing source is reported, not thrown.
      String error = Upload.upload(
         sourceAndDest, true,
         new UploadInvoker() {
            public void beginUpload()
            {
            }

            public void endUpload()
            {
            }

            public boolean uploading(
               URL src, URL dest, int current, int count)
            {
               console.showMessage(
                  Upload.uploadingMessage(src, dest, current, count),
                  0);
               return !ProcessThread.canceled();
            }

            public boolean missingSource(URL src)
            {
               console.showMessage(
                  Upload.missingSourceMessage(src),
                  0);
               return !ProcessThread.canceled();
            }
         });

      if (error != null)
      {
         throw new ProcessCommandItemException(error);
      }

      return null;
   }

   /**
    * Recursively expands files into pairs. A plain file maps to baseURL plus its URI-quoted name,
    * and a directory recurses with the quoted name plus "/" as its new base. For example,
    * directory "docs" holding "a.txt" under base ".../up/" yields destination ".../up/docs/a.txt".
    */
   private static final void addAll(
      File[] files, URL baseURL, ArrayList pairs)
      throws MalformedURLException
   {
      for (int i=0; i<files.length; ++i)
      {
         File file = files[i];

         // Quote the special characters of the file name for use in a URL.
         String quotedName = URIComponent.quotePath(file.getName());

         if (file.isDirectory())
         {
            File[] children = file.listFiles();

            // An empty directory and one that listFiles cannot read (null) both add no pairs, so
            // no remote entry is produced for them.
            if (children != null && children.length > 0)
            {
               if (!quotedName.endsWith("/"))
               {
                  quotedName += '/';
               }

               addAll(children, new URL(baseURL, quotedName), pairs);
            }
         }
         else
         {
            pairs.add(FileUtil.fileToURL(file));
            pairs.add(new URL(baseURL, quotedName));
         }
      }
   }
}
