/*
 * Copies a batch of source URLs to local files as one transaction. doUpload walks the
 * source/target pairs, lets mkdirs create missing parent directories, and copies each source into
 * a sibling temporary file named with a session suffix. Every created directory and temporary file
 * is recorded as a CopyAction. If every pair succeeds, each action's commit puts its file in place
 * by renaming; otherwise the recorded actions are undone in reverse order, files before
 * directories.
 */
package com.obdelio.xmleditapp.upload;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FileUpload extends Upload
{
   // ---------------------------------------------------------------------
   // Fields
   // ---------------------------------------------------------------------   
   
   // This actually lists the actions that
   // - have effectively been performed so far or
   // - that we need to perform in order to commit the upload or
   // - that we need to perform when the upload fails en route
   //   (the corresponding files or directories need to be deleted).
   private static final class CopyAction
   {
      /**
       * Set by whichever constructor built the action, and it decides which of commit,
       * undoCreateTmpFile and undoMkdir act on it.
       */
      public boolean isTmpFile;
      public File file;
      public File file2;

      // A directory creation.
      public CopyAction(File directory)
      {
         this.isTmpFile = false;
         this.file = directory;
         this.file2 = null;
      }

      // An upload of remote, not yet finalized resource.
      public CopyAction(File tmpFile, File file)
      {
         this.isTmpFile = true;
         this.file = tmpFile;
         this.file2 = file;
      }

      /**
       * Acts only on temporary files; the result of File.delete is ignored.
       */
      public void undoCreateTmpFile()
      {
         if (isTmpFile)
         {
            file.delete();
         }
      }

      public void undoMkdir()
      {
         if (!isTmpFile)
         {
            // This will fail if some other objects were created in the
            // directory. Doesn't matter.
            file.delete();
         }         
      }

      /**
       * Deletes an existing target first, since File.renameTo may fail when the destination
       * exists, then renames. False means the target could not be removed or the rename failed.
       * Directory actions always return true.
       */
      public boolean commit()
      {
         if (isTmpFile)
         {
            if (file2.exists() && !file2.delete())
               return false;

            // Won't work if file and file2 are on different volumes.
            return file.renameTo(file2);
         }

         return true;
      }
   };

   // ---------------------------------------------------------------------
   // Creation/initialization
   // ---------------------------------------------------------------------

   public FileUpload()
   {
   }

   // ---------------------------------------------------------------------
   // Uploading
   // ---------------------------------------------------------------------

   protected String doUpload(URL[] urls, boolean ignoreMissingSources)
   {
      // This is only used internally by this method.
      ArrayList copyActions = new ArrayList();
      
      // Base-36 millisecond time appended to each target's path, so the temporary file sits in the
      // same directory as its target.
      String sessionId = Long.toString(System.currentTimeMillis(), 36);
      int i;
      // One-slot holder for copy's error message, since copy's return value only says whether
      // something was copied.
      String[] msg = new String[1];
      String error = null;
      
      for (i = 0; i < urls.length; i += 2)
      {
         URL sourceUrl = urls[i];
         URL targetUrl = urls[i + 1];

         error = uploading(sourceUrl, targetUrl, i/2, urls.length/2);
         if (error != null)
            break;

         File targetFile = FileUtil.urlToFile(targetUrl);
         // An existing directory at the target is refused before anything is created for this
         // pair.
         if (targetFile.isDirectory())
         {
            error = Msg.msg("willNotOverwriteDirectory",
                            URLUtil.toLabel(targetUrl),
                            URLUtil.toLabel(sourceUrl));
            break;
         }
         
         // Missing parents are created and recorded before the copy, so a later failure removes
         // them too.
         error = mkdirs(targetFile, copyActions);
         if (error != null)
            break;
         
         File tmpFile = new File(targetFile.getPath() + sessionId);
         boolean copied = copy(sourceUrl, tmpFile, ignoreMissingSources, msg);
         // A null error with copied false means the source could not be opened and
         // ignoreMissingSources was set; the invoker then decides whether to go on.
         error = msg[0];
         if (error != null)
         {
            // Copy error.
            break;
         }
         else if (copied)
         {
            copyActions.add(new CopyAction(tmpFile, targetFile));            
         }
         else 
         {
            // No error, missing source, interrupted by user.
            error = missingSource(sourceUrl);
            if (error != null)
               break;
         }
      }

      // ---
      
      // Number of copying actions to commit, or undo.      
      int n = copyActions.size();

      // Temporary files go first so that directories may be empty when deleted. Both passes run
      // backwards because mkdirs records parents before children, so children are removed first.
      if (error != null)
      {
         // Cleanup on error.

         // First delete copied files.
         for (int k = n-1; k >= 0 ; --k)       
            ((CopyAction)copyActions.get(k)).undoCreateTmpFile();
         
         // Then delete directories.
         for (int k = n-1; k >= 0 ; --k)
            ((CopyAction)copyActions.get(k)).undoMkdir();
      }
      else 
      {
         // Commit upload.
         
         for (i = 0; i < n; ++i)
         {
            CopyAction action = (CopyAction)copyActions.get(i);
            // Commit stops at the first failure; files renamed before it stay in place.
            if (!action.commit())
            {
               error = Msg.msg("cannotRenameFile", action.file, action.file2);
               break;
            }
         }
         
         // Deletes the temporary files from the failed action onward; created directories are
         // kept.
         if (error != null)
         {
            // Minimal cleanup.

            for (; i < n; ++i)
            {
               CopyAction action = (CopyAction)copyActions.get(i);
               action.undoCreateTmpFile();
            }
         }
      }
      
      // ---

      return error;
   }

   /**
    * Climbs from the target's parent to the first existing ancestor, inserting each missing one at
    * the front so the list runs outermost first; for example, /a/b/c/f.xml with only /a present
    * gives [/a/b, /a/b/c]. An existing ancestor that is not a directory is an error. Each
    * directory is recorded as soon as it is made, so if a later mkdir fails the caller's cleanup
    * still removes the earlier ones.
    */
   private String mkdirs(File targetFile, ArrayList copyActions)
   {
      ArrayList directories = null;

      // Search existing parent directories.
      File parent = targetFile.getParentFile();
      while (parent != null)
      {
         if (parent.exists())
         {
            if (!parent.isDirectory())
               return Msg.msg("invalidFilePath", targetFile, parent);
            
            break;
         }
            
         if (directories == null)
            directories = new ArrayList();

         directories.add(0, parent);
         parent = parent.getParentFile();
      }
      
      if (directories != null)
      {
         // Create missing local directories.

         int n = directories.size();
         for (int i = 0; i < n; ++i)
         {
            File directory = (File)directories.get(i);
            if (directory.mkdir())
            {
               copyActions.add(new CopyAction(directory));
            }
            else
            {
               return Msg.msg("cannotCreateDirectory",  directory);
            }
         }
      }
      
      return null;
   }

   /**
    * Returns true once the whole source is in tmpFile. If the source cannot be opened and
    * ignoreMissingSources is set, it returns false with no message. Other failures put a localized
    * message in errorHolder[0] and return false.
    */
   private boolean copy(URL sourceUrl, File tmpFile, 
                        boolean ignoreMissingSources, String[] errorHolder)
   {
      errorHolder[0] = null;
      String msg = null;

      InputStream source = null;

      try 
      {
         URLConnection conn = sourceUrl.openConnection();
         conn.setAllowUserInteraction(interactive);
         conn.setUseCaches(false);
         conn.setIfModifiedSince(0);
         source = conn.getInputStream();
      }
      catch (IOException e) 
      {
         if (ignoreMissingSources)
            return false;

         msg = MiscUtil.reason(e);
      }

      if (source != null)
      {
         try 
         {
            doCopy(source, tmpFile);
         }
         catch (IOException e)
         {
            msg = MiscUtil.reason(e);
         }

         try 
         {
            source.close();
         }
         catch (IOException e) 
         {
         }
      }
      
      if (msg != null)
      {
         errorHolder[0] = Msg.msg("cannotCopyFile2", 
                                  URLUtil.toLabel(sourceUrl), tmpFile, msg);
         return false;
      }

      return true;
   }

   /**
    * Streams in 8192-byte chunks until read returns -1. The output is closed even when reading or
    * writing throws, and the exception passes on to copy. The source stream is left for the caller
    * to close.
    */
   private static final void doCopy(InputStream source, File tmpFile)
      throws IOException
   {
      FileOutputStream out = new FileOutputStream(tmpFile);

      byte[] buffer = new byte[8192];
      int n;

      try 
      {
         while ((n = source.read(buffer)) != -1)
            out.write(buffer, 0, n);
         
         out.flush();
      }
      finally
      {
         out.close();
      }
   }
}
