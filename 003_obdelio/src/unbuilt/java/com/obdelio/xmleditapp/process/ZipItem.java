/*
 * Builds a ZIP archive at a substituted path from one or more file sets, each a glob pattern
 * resolved against its own base directory. execute opens the output file and delegates to the
 * protected zipFiles, which globs each set and adds every match through ZipUtil.Archive with the
 * set's base directory. zipFiles also descends into matched directories through addAll. A shared
 * set of canonical files lets each file enter the archive at most once.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipOutputStream;

/**
 * A command item which zips a set of files and compresses them into
 * a ZIP archive file.
 */
public class ZipItem extends ProcessCommandItem
{
   protected String archive;
   protected FileSet[] fileSets;

   /**
    * Specifies a set of files to be processed.
    */
   public static final class FileSet
   {
      /**
       * Both strings go through substitute: baseDir is resolved against the process directory and
       * files against that base directory.
       */
      public String files;
      public String baseDir;

      public FileSet(String files, String baseDir)
      {
	 this.files = files;
	 this.baseDir = baseDir;
      }
   }

   /**
    * Constructs a <code>ZipItem</code> object.
    */
   public ZipItem(String archive, FileSet[] fileSets)
   {
      this.archive = archive;
      this.fileSets = fileSets;
   }

   /**
    * Returns the file pattern for the ZIP archive being generated.
    */
   public String getArchive()
   {
      return archive;
   }

   /**
    * Returns the file sets for this command item.
    */
   public FileSet[] getFileSets()
   {
      return fileSets;
   }

   public String execute(Document document,
			 File processDirectory,
			 String[] arguments,
			 String[] properties,
			 Console console)
      throws IOException, ProcessCommandItemException
   {
      String substitutedArchive =
	 substitute(archive, arguments, properties);

      // Fixed to "zip" and used only in the console message.
      String compressionMethod = "zip";
      console.showMessage(
         Msg.msg("creatingZipArchive", compressionMethod, substitutedArchive),
         0);

      File archiveFile = resolve(substitutedArchive, processDirectory);

      // The archive file is created or truncated before any file set is checked, so a later
      // failure leaves a partial archive behind.
      FileOutputStream fileOutput = new FileOutputStream(archiveFile);
      ZipOutputStream zipOutput = new ZipOutputStream(fileOutput);

      try {
         zipFiles(zipOutput, archiveFile, processDirectory,
                  arguments, properties, console);
      } finally {
         // This close runs on every path; on the normal path zipFiles has already closed the
         // archive wrapper.
         fileOutput.close();
      }

      return null;
   }

   // Actual implementation of zipping.

   protected void zipFiles(ZipOutputStream zipOutput,
                           File archiveFile, File processDirectory,
                           String[] arguments, String[] properties,
                           Console console)
      throws IOException, ProcessCommandItemException
   {
      ZipUtil.Archive archive = new ZipUtil.Archive(zipOutput);

      // Seeded with the archive file so a glob match with the same path is not added to the
      // archive itself.
      HashSet seen = new HashSet();
      seen.add(archiveFile);

      // Zip each fileset.

      for (int iFileSet=0; iFileSet<fileSets.length; ++iFileSet)
      {
	 FileSet fileSet = fileSets[iFileSet];

	 String substitutedBaseDir = substitute(fileSet.baseDir,
                                                arguments, properties);
	 File baseDir = resolve(substitutedBaseDir, processDirectory);
	 // The base directory must exist, because patterns are resolved against it and it is passed to
	 // Archive.add for every file.
	 if (!baseDir.isDirectory())
	 {
	    throw new ProcessCommandItemException(Msg.msg("notADir", baseDir));
	 }

	 String substitutedFiles = substitute(fileSet.files, arguments, properties);
	 File[] files = glob(resolve(substitutedFiles, baseDir));
	 for (int i=0; i<files.length; ++i)
	 {
	    // The canonical form makes two patterns that reach one file by different paths, such as
	    // "a/../b.xml" and "b.xml", count as one entry.
	    File file = files[i].getCanonicalFile();

	    if (seen.add(file))
	    {
	       console.showMessage(
                  Msg.msg("addingToZip", file, archiveFile),
                  0);

	       try
	       {
		  // Any IllegalArgumentException from Archive.add is rewrapped with the file, base
		  // directory, archive and reason in the message.
		  archive.add(file, baseDir);
	       }
	       catch (IllegalArgumentException e)
	       {
		  throw new ProcessCommandItemException(
                     Msg.msg("cannotAddToZip",
                             file, baseDir, archiveFile, MiscUtil.reason(e)));
	       }

	       // A directory is added as its own entry first, then its contents are added recursively
	       // with the same base directory.
	       if (file.isDirectory())
	       {
		  addAll(file, baseDir, archiveFile, archive, seen, console);
	       }
	    }
	 }
      }

      // Reached only when every file set succeeded; any exception skips this and leaves closing to
      // execute's finally.
      archive.close();
   }

   /**
    * Recursively adds a directory's contents with the same base directory and seen set; unlike
    * UploadItem, an unlistable directory raises IOException instead of being skipped.
    */
   private void addAll(File directory, File baseDir,
		       File archiveFile,
		       ZipUtil.Archive archive,
		       HashSet seen,
		       Console console)
      throws IOException, ProcessCommandItemException
   {
      File[] children = directory.listFiles();
      if (children == null)
      {
         throw new IOException("cannot list directory '" + directory + "'");
      }

      for (int i=0; i<children.length; ++i)
      {
	 File file = children[i].getCanonicalFile();

	 // Each directory is in seen before its children are listed, so a link that resolves back to
	 // an ancestor is skipped instead of recursing forever.
	 if (seen.add(file))
	 {
	    console.showMessage(Msg.msg("addingToZip", file, archiveFile),
				    0);

	    try
	    {
	       archive.add(file, baseDir);
	    }
	    catch (IllegalArgumentException e)
	    {
	       throw new ProcessCommandItemException(
                  Msg.msg("cannotAddToZip",
                          file, baseDir, archiveFile, MiscUtil.reason(e)));
	    }

	    if (file.isDirectory())
	    {
	       addAll(file, baseDir, archiveFile, archive, seen, console);
	    }
	 }
      }
   }
}
