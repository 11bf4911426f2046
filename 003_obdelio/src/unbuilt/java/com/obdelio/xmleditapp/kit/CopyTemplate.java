/*
 * Copies a template document to a target URL, refusing to overwrite the template itself and
 * checking first that the target can be written. A plain template is copied as one file. A
 * composite (zip) template is first unpacked to a temporary directory, and its files are listed as
 * (input, output) URL pairs. The main file comes first, paired with the target URL, and every
 * other file is placed under the target's parent directory at the same relative path. All pairs go
 * to Upload.upload in one call, and the temporary directory is deleted afterwards.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.Zip;
import com.obdelio.xmleditapp.vdrive.DriveFactories;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

public final class CopyTemplate
{
   private CopyTemplate() {}

   /**
    * A template counts as composite only when its URL extension is "zip", compared without regard
    * to case; for example, "report.ZIP" is composite and "report.xml" is not.
    */
   public static boolean copy(App app, URL templateURL, URL targetURL)
   {
      boolean composite = "zip".equalsIgnoreCase(
         URLUtil.getExtension(templateURL));
      return copy(app, templateURL, composite, targetURL);
   }
   
   public static boolean copy(
      App app, URL templateURL, boolean composite, URL targetURL)
   {
      // Checked before anything else so that the template can never be replaced by its own copy.
      if (targetURL.equals(templateURL)) {
         Alert.showError(app.getDialogParent(), 
            Msg.msg("willNotOverwriteTemplate", 
               URLUtil.toLabel(templateURL)));
         return false;
      }

      boolean success = true;
      
      String protocol = targetURL.getProtocol();

      // For a local file, only an existing file that cannot be written is refused; a target that
      // does not exist yet passes. Any other protocol must be one registered with DriveFactories.
      if ("file".equals(protocol)) {
         File targetFile = URLUtil.urlToFile(targetURL);

         if (targetFile != null && targetFile.exists() && !targetFile.canWrite()) {
            Alert.showError(app.getDialogParent(), 
               Msg.msg("templateCopyNotWriteable", 
                  targetFile));
            success = false;
         }
      } else if (!DriveFactories.isRegisteredProtocol(protocol)) {
         Alert.showError(app.getDialogParent(), 
            Msg.msg("templateCopyNotPossible", 
               URLUtil.toLabel(targetURL)));
         success = false;
      }

      if (!success) {
         return false;
      }

      // Holds URLs in pairs, each input followed by its output, so the list length is always even.
      ArrayList<URL> urlList = new ArrayList<URL>();
      File templateDir = null;

      if (composite) {
         try {
            templateDir = unzipTemplate(templateURL);
            listCompositeTemplate(templateDir, templateURL, targetURL, 
               urlList);
         } catch (Exception e) {
            Alert.showError(app.getDialogParent(), 
               Msg.msg("cannotCopyCompositeTemplate", 
                  URLUtil.toLabel(templateURL), 
                  ThrowableUtil.reason(e)));
            success = false;
         }
      } else {
         urlList.add(templateURL);
         urlList.add(targetURL);
      }  

      if (success && urlList.size() >= 2) {
         URL[] urls = new URL[urlList.size()];
         urlList.toArray(urls);

         // There is one slot per pair; only the first, which is the main template file, gets a
         // content type, and the remaining slots stay null.
         String[] contentTypes = new String[urls.length/2];
         contentTypes[0] = "application/xml";
         success = Upload.upload(app, urls, contentTypes, 
            false, true, true);
      }

      // Runs whether or not the upload succeeded, so an unpacked template does not stay in the
      // temp directory.
      if (templateDir != null) {
         FileUtil.doDeleteFileOrDir(templateDir);
      }

      return success;
   }

   private static File unzipTemplate(URL templateURL) 
      throws IOException
   {
      // createTempFile reserves a unique name; the file is then deleted and recreated as a
      // directory under that name.
      File templateDir = File.createTempFile("template", "");

      templateDir.delete();
      FileUtil.checkedMkdir(templateDir);

      ZipInputStream zis = new ZipInputStream(templateURL.openStream());
      try {
         Zip.unzip(zis, templateDir);
      } finally {
         // Closed in finally so the template stream is released even if unzipping fails.
         zis.close();
      }

      return templateDir;
   }

   private static void listCompositeTemplate(
      File templateDir, URL templateURL, URL targetURL, 
      ArrayList<URL> result) 
      throws IllegalArgumentException, IOException, MalformedURLException
   {
      // The main template file is the one whose name, without extension,
      // matches the name of the template archive, without extension.
      String templateHomeName = URLUtil.getBaseName(templateURL);
      if (templateHomeName == null) {
         throw new IllegalArgumentException(templateURL.toString());
      }
      
      // For example, a template named "report.zip" gives templateName "report", so a top-level
      // "report.xml" becomes the main file.
      String templateName = URIComponent.setExtension(
         templateHomeName, null);
      File templateHomeFile = null;
      
      String templateDirPath = templateDir.getPath();
      // A trailing separator makes the prefix length also cover the separator, so substring()
      // yields a relative path such as "css/a.css" with no leading slash.
      if (!templateDirPath.endsWith(File.separator)) {
         templateDirPath += File.separator;
      }
      int templateDirPathLen = templateDirPath.length();
      
      URL targetDirURL = URLUtil.getParent(targetURL);
      if (targetDirURL == null) {
         throw new IllegalArgumentException(targetURL.toString());
      }
      
      File[] files = FileUtil.checkedListFiles(templateDir);

      for (int i = 0; i < files.length; ++i) {
         File file = files[i];

         if (file.isDirectory()) {
            // Subdirectories are copied as they are; only files at the top level can be the main
            // file.
            listCompositeTemplate(file, templateDirPathLen, targetDirURL,
               result);
         } else {
            String fileName = FileUtil.setExtension(file.getName(), null);
            if (fileName.equals(templateName)) {
               // A second top-level file with the template's base name makes the main file
               // ambiguous; clearing it causes the IOException below.
               if (templateHomeFile != null) {
                  // Two <templateName>.* files in the template.
                  templateHomeFile = null;
                  break;
               }
               
               templateHomeFile = file;
            } else {
               URL out = FileUtil.fileToURL(file); // input

               result.add(out);
               String targetFileName = file.getPath().substring(
                  templateDirPathLen);
               // Relative URL resolution needs '/' separators; for example, "css\\a.css" on
               // Windows becomes "css/a.css", which resolves against targetDirURL.
               if (File.separatorChar != '/') {
                  targetFileName = 
                     targetFileName.replace(File.separatorChar, '/');
               }
               result.add(new URL(targetDirURL, targetFileName)); // output
            }
         }
      }

      if (templateHomeFile == null) {
         throw new IOException(
            Msg.msg("badCompositeTemplate",
               URLUtil.toLabel(templateURL),
               templateName));
      }
      
      // The main pair is inserted at the front, output first and then input, so the list starts as
      // [mainInput, targetURL, ...], and contentTypes[0] applies to it.
      result.add(0, targetURL);

      URL out = FileUtil.fileToURL(templateHomeFile); // input
      result.add(0, out);
   }

   /**
    * Recursive helper that keeps the length of the top-level directory path, so each output keeps
    * its full relative path, for example "img/icons/x.png".
    */
   private static void listCompositeTemplate(
      File templateDir, int templateDirPathLen,
      URL targetDirURL, ArrayList<URL> result) 
      throws IOException, MalformedURLException
   {
      File[] files = FileUtil.checkedListFiles(templateDir);

      for (int i = 0; i < files.length; ++i) {
         File file = files[i];

         if (file.isDirectory()) {
            listCompositeTemplate(file, templateDirPathLen, targetDirURL, 
               result);
         } else {
            URL out = FileUtil.fileToURL(file); // input

            result.add(out);
            String targetFileName = file.getPath().substring(
               templateDirPathLen);
            if (File.separatorChar != '/') {
               targetFileName = 
                  targetFileName.replace(File.separatorChar, '/');
            }
            result.add(new URL(targetDirURL, targetFileName)); // output
         }
      }
   }
}
