/*
 * Uploads a batch of source URLs to an FTP server as one transaction. Each source is first stored
 * under its target path plus a per-session suffix, and the temporary files are renamed to their
 * final names only when every pair succeeds. doUpload opens one connection, walks the
 * source/target pairs, uses checkDirs to create missing directories and put to store each file,
 * and records every created directory and temporary file as a CopyAction. On failure those actions
 * are undone in reverse order; on success they are committed in order. The ftpClient field holds
 * the connection from connect to disconnect, so every helper must run between those two calls.
 */
package com.obdelio.xmleditapp.upload;

import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FTPUpload extends Upload
{
   // ---------------------------------------------------------------------
   // Fields
   // ---------------------------------------------------------------------
   
   private FTPClient ftpClient;

   // This actually lists the actions that
   // - have effectively been performed so far or
   // - that we need to perform in order to commit the upload or
   // - that we need to perform when the upload fails en route
   //   (the corresponding files or directories need to be deleted).
   private static final class CopyAction
   {
      /**
       * True for a temporary file awaiting its rename; false for a directory created by checkDirs,
       * which commit skips and cleanup removes after all files.
       */
      public boolean isTmpFile;
      /**
       * Absolute server path of the created directory, or of the temporary file.
       */
      public String path;
      /**
       * Decoded final path that the temporary file is renamed to on commit; null for a directory.
       */
      public String path2;

      // A directory creation.
      public CopyAction(String path)
      {
         this.isTmpFile = false;
         this.path = path;
         this.path2 = null;
      }

      // An upload of remote, not yet finalized resource.
      public CopyAction(String tmpPath, String path)
      {
         this.isTmpFile = true;
         this.path = tmpPath;
         this.path2 = path;
      }
   };

   // ---------------------------------------------------------------------
   // Creation/initialization
   // ---------------------------------------------------------------------

   public FTPUpload()
   {
   }

   // ---------------------------------------------------------------------
   // Uploading
   // ---------------------------------------------------------------------

   protected String doUpload(URL[] urls, boolean ignoreMissingSources)
   {
      // Only the first target's host, port and credentials are used; every later target is reached
      // on this same connection by its path alone. A connection failure returns before anything
      // changes on the server.
      String error = connect(urls[1]);
      if (error != null)
         return error;

      // This is only used internally by this method.
      ArrayList copyActions = new ArrayList();
      
      // Base-36 form of the current millisecond time, appended to each target path to name its
      // temporary file; for example, a time of 36 ms yields "10", so "/a/b.xml" is first stored as
      // "/a/b.xml10".
      String sessionId = Long.toString(System.currentTimeMillis(), 36);
      int i;
      // One-slot holder through which put reports its error message, since put's return value only
      // says whether something was stored.
      String[] sourcePath = new String[1];
      // Target directory, relative to FTP server's root.
      String[] currentDir = ROOT;
      
      // urls alternates source and target, so the loop steps by two, and the invoker sees pair
      // number i/2 out of urls.length/2.
      for (i = 0; i < urls.length; i += 2)
      {
         URL sourceUrl = urls[i];
         URL targetUrl = urls[i + 1];

         // Gives the invoker a chance to show progress or stop; a non-null result ends the loop
         // and leads to cleanup.
         error = uploading(sourceUrl, targetUrl, i/2, urls.length/2);
         if (error != null)
            break;

         String path = targetUrl.getPath(); // Not unescaped.
         String path2 = URIComponent.decode(path); // Unescaped.
         String targetFile = path2 + sessionId; // We upload to this file first.
         
         // ---

         // Directory possibly used as target directory 
         // (relative to FTP server's root).
         String[] dir = ROOT;

         // path = /new/collection1/folder/file-name
         // dir = {"new", "collection1", "folder"}.
         String[] dirs = StringUtil.split(path, '/');
         // With two or fewer elements the file sits at the server root and dir stays ROOT.
         // Otherwise the first and last elements are dropped; for example, five elements give k =
         // 1..3 and three decoded directory names.
         if (dirs.length > 2)
         {
            dir = new String[dirs.length - 2];

            int j = 0;
            // dirs[0] is really a ROOT, not a directory.
            for (int k = 1; k < dirs.length-1; ++k)
               dir[j++] = URIComponent.decode(dirs[k]);
         }

         // ---

         if (!sameDir(dir, currentDir))
         {
            // Directories are checked only when they differ from the previous file's, so
            // consecutive files in one folder cost a single walk. Root-level files never trigger a
            // check, because currentDir starts as ROOT.
            error = checkDirs(dir, copyActions);
            if (error != null)
               break;

            // Updated only after a successful check, so a failed check is never treated as done.
            currentDir = dir;
         }

         // ---

         trace("put '" + sourceUrl + "' '" + targetFile + "'");

         // A false return with no error in sourcePath means the source could not be opened and
         // ignoreMissingSources was set.
         boolean copied = put(sourceUrl, targetFile, 
                              ignoreMissingSources, sourcePath);

         error = sourcePath[0];

         if (error != null)
         {
            // Copy error.
            break;
         }
         else if (copied)
         {
            // Recorded only after a successful store, so cleanup and commit touch only files that
            // exist on the server.
            copyActions.add(new CopyAction(targetFile, path2));            
         }
         else 
         {
            // No error, missing source, interrupted by user.
            error = missingSource(sourceUrl);
            // The invoker decides whether a missing source is skipped or stops the whole upload.
            if (error != null)
               break;
         }
      }
      
      // ---
      
      // Number of copying actions to commit, or undo.      
      int n = copyActions.size();

      // Any error, including a user interruption, undoes everything recorded so far.
      if (error != null)
      {
         // Cleanup on error.

         trace("cleanup on error '" + error + "'");
         
         String msg2 = null;

         // First delete copied files.
         for (int k = n-1; k >= 0 ; --k)       
         {
            // Files are removed before directories so that the directories are empty when their
            // turn comes. Reverse order removes deeper directories before the parents created
            // earlier.
            CopyAction action = (CopyAction)copyActions.get(k);
            if (action.isTmpFile)
            {
               trace("delete (cleanup) '" + action.path + "'");
               // The first failed delete stops all further cleanup, including the directory pass.
               // The original error, not the cleanup message, is what gets returned.
               msg2 = delete(action.path);
               if (msg2 != null)
               {
                  // Could not delete file. No need to go further.
                  break;
               }
            }
         }
         
         if (msg2 == null)
         {
            // Then delete directories.
            for (int k = n-1; k >= 0 ; --k)
            {
               CopyAction action = (CopyAction)copyActions.get(k);
               if (!action.isTmpFile)
               {
                  trace("delete (cleanup) '" + action.path + "'");
                  msg2 = delete(action.path);
                  if (msg2 != null)
                  {
                     break;
                  }
               }
            }            
         }
      }
      else 
      {
         // Commit upload.
         
         // In FTP, replacing a file requires delete + rename of the
         // new file to its final name.
         
         for (i = 0; i < n; ++i)
         {
            // Commit runs in recording order; directory actions need nothing more.
            CopyAction action = (CopyAction)copyActions.get(i);
            if (action.isTmpFile)
            {
               trace("delete (move) '" + action.path2 + "'");
               // Replacing a file on FTP needs the old file gone before the rename. A failure here
               // is ignored, and any real problem surfaces through the rename.
               delete(action.path2); // Ignore error (e.g., file does not exist). 
               
               trace("rename (move) '" + action.path + 
                        "' to '" + action.path2 + "'");
               
               error = rename(action.path, action.path2);
               if (error != null)
               {
                  // Could not rename file.
                  break;
               }
            }
         } // for
         
         // Renames before index i are already final and stay in place. From i onward, the
         // temporary file of the failed rename and of each later file is deleted, while created
         // directories remain.
         if (error != null)
         {
            // Minimal cleanup.

            for (; i < n; ++i)
            {
               CopyAction action = (CopyAction)copyActions.get(i);
               if (action.isTmpFile)
               {
                  trace("delete (minimal cleanup) '" + action.path + "'");
                  delete(action.path); // Ignore error.
               }
            }
         }
      }
      
      // ---
      
      disconnect();

      // Null on success; otherwise the first localized error met.
      return error;
   }

   /**
    * Empty path meaning the server root; used as the starting currentDir and as dir for root-level
    * targets.
    */
   private static final String[] ROOT = new String[0];

   private static final void trace(String message)
   {
      // For debugging purposes.
   }

   /**
    * Lists match only when they have the same length and equal names in the same order.
    */
   private static final boolean sameDir(String[] a, String[] b)
   {
      if (a.length != b.length)
         return false;

      for (int i = 0; i < a.length; ++i)
      {
         if (!a[i].equals(b[i]))
            return false;
      }

      return true;
   }

   /**
    * Builds the client from the URL's host, port and percent-decoded user name and password,
    * either of which may be null. On failure it resets the connection state and returns a message
    * naming the server root.
    */
   private String connect(URL remoteUrl)
   {
      String host = remoteUrl.getHost();
      // java.net.URL returns -1 here when the URL has no explicit port; the value is passed on
      // unchanged.
      int port = remoteUrl.getPort();
      String user= URLUtil.getRawUserName(remoteUrl);
      if (user != null)
         user = URIComponent.decode(user);
      String password = URLUtil.getRawUserPassword(remoteUrl);
      if (password != null)
         password = URIComponent.decode(password);

      String msg = null;
      try
      {
         ftpClient = new FTPClient(host, port, user, password);
      }
      catch (Exception e)
      {
         msg = MiscUtil.reason(e);
      }

      if (msg != null)
      {
         disconnect();

         return Msg.msg("cannotConnectToServer", 
                        URLUtil.toLabel(URLUtil.getRoot(remoteUrl)), 
                        msg);
      }

      return null;
   }

   /**
    * Errors from quit are ignored so that the field is always cleared and a later connect starts
    * fresh.
    */
   private void disconnect()
   {
      if (ftpClient != null)
      {
         try 
         {
            ftpClient.quit();
         }
         catch (Exception e) 
         {
         }

         ftpClient = null;
      }
   }

   /**
    * Walks down from the server root one level at a time, creating and recording each level that
    * cannot be entered before descending into it, and ends back at the root. Any failure returns a
    * message naming the full path. Directories made before the failure stay recorded, so the
    * caller's cleanup still removes them.
    */
   private String checkDirs(String[] remoteDirs, ArrayList copyActions)
   {
      String msg = null;

      try 
      {
         ftpClient.chdir("/"); // Start from the root.

         for (int i = 0; i < remoteDirs.length; ++i)
         {
            boolean exists = true;
            try 
            {
               // A failed change of directory is taken to mean the directory does not exist.
               ftpClient.chdir(remoteDirs[i]);
            }
            catch (Exception e) 
            {
               exists = false;
            }

            if (!exists)
            {
               ftpClient.mkdir(remoteDirs[i]);

               // Path up to and including level i; for example, i = 1 of {"new", "collection1",
               // "folder"} gives "/new/collection1".
               String path = toPath(remoteDirs, i);
               copyActions.add(new CopyAction(path));
               trace("mkdir '" + path + "'");

               ftpClient.chdir(remoteDirs[i]); // Add 1 level of depth. 
            }
         }

         // Back to the root.
         ftpClient.chdir("/");
      }
      catch (Exception e)
      {
         msg = MiscUtil.reason(e);
      }

      if (msg != null)
      {
         return Msg.msg("cannotChangeWorkingDirectory2", 
                        toPath(remoteDirs, remoteDirs.length-1), 
                        msg);
      }

      return null;
   }

   /**
    * Joins the first lastDir + 1 names, each preceded by a slash; a lastDir of -1 yields the empty
    * string.
    */
   private static final String toPath(String[] parentDirs, int lastDir)
   {
      // parentDirs = {"new", "collection1", "folder"}.
      
      // "/new/collection1/folder".
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i <= lastDir; ++i)
      {
         buffer.append('/');
         buffer.append(parentDirs[i]);
      }

      return buffer.toString();
   }
   
   /**
    * Opens the source with the caller's interactivity setting and streams it to the server path
    * targetUrl. Returns true only when the file was stored. On failure it returns false with
    * errorHolder[0] set; if the source cannot be opened and ignoreMissingSources is true, it
    * returns false with errorHolder[0] left null.
    */
   private boolean put(URL sourceUrl, String targetUrl,
                       boolean ignoreMissingSources, String[] errorHolder)
   {
      errorHolder[0] = null;
      String msg = null;

      InputStream in = null;
      try 
      {
         URLConnection conn = sourceUrl.openConnection();
         conn.setAllowUserInteraction(interactive);
         conn.setUseCaches(false);
         // Together with setUseCaches(false), an if-modified-since of 0 asks for the full current
         // content.
         conn.setIfModifiedSince(0);

         in = conn.getInputStream();
      }
      catch (Exception e) 
      {
         if (ignoreMissingSources)
            return false;

         msg = MiscUtil.reason(e);
      }

      if (in != null)
      {
         try 
         {
            ftpClient.put(in, targetUrl);
         }
         catch (Exception e)
         {
            msg = MiscUtil.reason(e);
         }

         try 
         {
            // Closed whether or not the store succeeded; a failure to close is ignored.
            in.close();
         }
         catch (Exception e) 
         {
         }
      }

      if (msg != null)
      {
         errorHolder[0] = Msg.msg("cannotCopyFile2",
                                  sourceUrl, targetUrl, msg);
         return false;
      }

      return true;
   }

   /**
    * Turns an FTPClient exception into a localized message and returns null on success; rename
    * below follows the same pattern.
    */
   private String delete(String targetUrl)
   {
      String msg = null;

      try 
      {
         ftpClient.delete(targetUrl);
      }
      catch (Exception e)
      {
         msg = MiscUtil.reason(e);
      }

      if (msg != null)
      {
         return Msg.msg("cannotDeleteFile2", targetUrl, msg);
      }
      
      return null;
   }
   
   private String rename(String oldUrl, String newUrl)
   {
      String msg = null;

      try 
      {
         ftpClient.rename(oldUrl, newUrl);
      }
      catch (Exception e)
      {
         msg = MiscUtil.reason(e);
      }

      if (msg != null)
      {
         return Msg.msg("cannotRenameFile2", 
                        oldUrl, newUrl, msg);
      }
      
      return null;
   }
}
