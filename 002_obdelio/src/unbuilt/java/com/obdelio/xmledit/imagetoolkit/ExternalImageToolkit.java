package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveDocument;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
  An external image toolkit is controlled by a configuration
  file. It uses some third-party program (<em>converter</em>)
  for creating images from
  pdf, svg, tex, eps, wmf, emf, etc. files. In other words, a converter
  converts such a file to a jpg, png or gif image. Thus an external
  image toolkit does not create images "in-memory" (as does the
  built-in image toolkit). It creates temporary files instead.
*/
public class ExternalImageToolkit implements ImageToolkit
{
   /**
     Format handled by a converter.
   */
   public static final class Format
   {
      /**
        Array of file extensions (those without dot) associated to this 
        format. Must contain at least one extension (without dot) typically 
        used for files of this format. The order of extensions is not 
        important. Must not be null.
      */
      private String[] extensions;
      
      /**
        Array of zero or more byte arrays each containing the magic numbers
        (aka file signature) associated to this format.
      */
      private byte[][] magicNumbers;
      
      /**
        Array of expanded names identifying, in arbitrary order, zero or
        more possible roots -- document or fragment root -- of XML
        representations of this format.
      */
      private Name[] rootNames;
      
      /**
        Constructor.
      */
      public Format(
         String[] extensions, byte[][] magicNumbers, Name[] rootNames)
      {
         // At least one extension is required because the byte-array and element lookups use
         // extensions[0] as the suffix of the temporary input file.
         if (extensions == null || extensions.length == 0) {
            throw new IllegalArgumentException(
               "at least one extension must be specified");
         }
         // Null is normalized to an empty array so the lookup loops can iterate without null
         // checks.
         if (magicNumbers == null) {
            magicNumbers = new byte[][] {};
         }
         if (rootNames == null) {
            rootNames = new Name[] {};
         }
         
         this.extensions = extensions;
         this.magicNumbers = magicNumbers;
         this.rootNames = rootNames;
      }
      
      public String[] getExtensions()
      {
         return extensions;
      }

      public byte[][] getMagicNumbers()
      {
         return magicNumbers;
      }

      public Name[] getRootNames()
      {
         return rootNames;
      }
   }

   /**
     A converter is a command able to produce an image file given another
     file of a certain format.
   */
   public static final class Converter
   {
      /**
        The format handled by this converter.
      */
      private Format inputFormat;
      
      /**
        The format produced by this converter.
      */
      private Format outputFormat;
      
      /**
        Template for the command used to execute the converter.
        Variables substituted in the template:
        
        <pre>${I} = input file name.
${O} = output file name.
${A} = converter options: each option name followed, if its value is
       not empty, by this value enclosed in double quotes (&quot;).
${S} = / or \
${C} = directory of the configuration file in OS-native form or empty
${c} = directory of the configuration file in URL form or empty
</pre> 
      */
      private String commandTemplate;
      
      /**
        Constructor.
      */
      public Converter(Format inputFormat, Format outputFormat, 
         String commandTemplate)
      {
         this.inputFormat = inputFormat;
         this.outputFormat = outputFormat;
         this.commandTemplate = commandTemplate;
      }

      public Format getInputFormat()
      {
         return inputFormat;
      }

      public Format getOutputFormat()
      {
         return outputFormat;
      }

      public String getCommandTemplate()
      {
         return commandTemplate;
      }
   }

   /**
     Toolkit name.
   */
   private String name;
   
   /**
     Toolkit description.
   */
   private String description;
   
   /**
     Converters declared by this toolkit, resulting from the parsing of the
     configuration file.
   */
   private Converter[] converters;

   /**
     URL of the configuration file. Used for resolving relative file
     paths in converter command templates.
   */
   private URL configURL;
   
   /**
     Constructor.
   */
   public ExternalImageToolkit(String name, String description, 
      Converter[] converters, URL configURL)
   {
      this.name = name;
      this.description = description;
      this.converters = converters;
      this.configURL = configURL;
   }
   
   /**
     @return Toolkit name.
   */
   public String getName()
   {
      return name;
   }
   
   /**
     @return Toolkit description.
   */
   public String getDescription()
   {
      return description;
   }
   
   /**
     Returns the converters declared in the configuration file of this
     toolkit.
   */
   public Converter[] getConverters()
   {
      return converters;
   }
   
   /**
     @return URL of the configuration file associated to this toolkit.
   */
   public URL getConfigurationURL()
   {
      return configURL;
   }
   
   /**
    * Converters are tried in declaration order, and the first one accepting the URL's extension
    * decides. If that converter does not produce PNG, JPG, JPEG or GIF, the search moves on to the
    * next converter. Only those outputs qualify because the built-in toolkit must read the
    * converter's output file.
    */
   public ImageRenderer getImageRenderer(URL url)
   {
      String baseExtension = URLUtil.getExtension(url);
      // A URL without an extension can never match, so no renderer is returned.
      if (baseExtension == null) {
         return null;
      }

      Converter done = null;
      String producedExtension = null;
      
      for (int i = 0; i < converters.length; ++i) {
         String[] extensions = converters[i].inputFormat.extensions;
         for (int j = 0; j < extensions.length; ++j) {
            if (extensions[j].equalsIgnoreCase(baseExtension)) {
               String[] outExtensions = converters[i].outputFormat.extensions;
               for (int k = 0; k < outExtensions.length; ++k) {
                  String ext = outExtensions[k];
                  if ("png".equalsIgnoreCase(ext) || 
                      "jpg".equalsIgnoreCase(ext) || 
                      "jpeg".equalsIgnoreCase(ext) || 
                      "gif".equalsIgnoreCase(ext)) {
                     done = converters[i];
                     producedExtension = ext;
                     break;
                  }
               }
               
               // Once one input extension matches, this converter's other input extensions are not
               // examined.
               break;
            }
         }
         if (done != null) {
            break;
         }
      }
      
      if (done == null) {
         return null;
      }
      
      return new ImageRendererWrapper(
         done.commandTemplate, configURL, baseExtension, producedExtension);
   }

   public ImageRenderer getImageRenderer(byte[] bytes)
   {
      Converter done = null;
      String baseExtension = null;
      String producedExtension = null;

      for (int i = 0; i < converters.length; ++i) {
         Format baseFormat = converters[i].inputFormat;
         byte[][] magicNumbers = baseFormat.magicNumbers;
         for (int j = 0; j < magicNumbers.length; ++j) {
            if (ImageToolkitUtil.match(magicNumbers[j], bytes)) {
               String[] outExtensions = converters[i].outputFormat.extensions;
               for (int k = 0; k < outExtensions.length; ++k) {
                  String ext = outExtensions[k];
                  if ("png".equalsIgnoreCase(ext) || 
                      "jpg".equalsIgnoreCase(ext) || 
                      "jpeg".equalsIgnoreCase(ext) || 
                      "gif".equalsIgnoreCase(ext)) {
                     done = converters[i];
                     // Bytes carry no file name, so the first declared extension of the matched
                     // format names the temporary input file.
                     baseExtension = baseFormat.extensions[0];
                     producedExtension = ext;
                     break;
                  }
               }
               
               break;
            }
         }
         if (done != null) {
            break;
         }
      }
      
      if (done == null) {
         return null;
      }
      
      return new ImageRendererWrapper(
         done.commandTemplate, configURL, baseExtension, producedExtension);
   }

   public ImageRenderer getImageRenderer(Element element)
   {
      Name rootName = element.getName();
      Converter done = null;
      String baseExtension = null;
      String producedExtension = null;
      
      for (int i = 0; i < converters.length; ++i) {
         Name[] rootNames = converters[i].inputFormat.rootNames;
         for (int j = 0; j < rootNames.length; ++j) {
            // Names are compared by reference, so only the same Name instance matches.
            if (rootNames[j] == rootName) {
               String[] outExtensions = converters[i].outputFormat.extensions;
               for (int k = 0; k < outExtensions.length; ++k) {
                  String ext = outExtensions[k];
                  if ("png".equalsIgnoreCase(ext) || 
                      "jpg".equalsIgnoreCase(ext) || 
                      "jpeg".equalsIgnoreCase(ext) ||
                      "gif".equalsIgnoreCase(ext)) {
                     done = converters[i];
                     baseExtension = converters[i].inputFormat.extensions[0];
                     producedExtension = ext;
                     break;
                  }
               }
               
               break;
            }
         }
         if (done != null) {
            break;
         }
      }
      
      if (done == null) {
         return null;
      }
      
      return new ImageRendererWrapper(
         done.commandTemplate, configURL, baseExtension, producedExtension);
   }

   /**
    * The input and output extensions must both be declared by the same converter. Unlike the
    * renderers, any output extension is accepted here.
    */
   public ImageConverter getImageConverter(File infile, File outfile)
   {
      String outext;
      String inext = FileUtil.getExtension(infile.getPath());
      if (inext == null) {
         return null;
      }

      outext = FileUtil.getExtension(outfile.getPath());
      if (outext == null) {
         return null;
      }
      
      Converter done = null;

      for (int i = 0; i < converters.length; ++i) {
         String[] extensions = converters[i].inputFormat.extensions;
         for (int j = 0; j < extensions.length; ++j) {
            if (extensions[j].equalsIgnoreCase(inext)) {
               String[] outextensions = converters[i].outputFormat.extensions;
               for (int k = 0; k < outextensions.length; ++k) {
                  if (outextensions[k].equalsIgnoreCase(outext)) {
                     done = converters[i];
                     break;
                  }
               }
               break;
            }
         }
         if (done != null) {
            break;
         }
      }
      
      if (done == null) {
         return null;
      }
      
      final String commandTemplate = done.commandTemplate;
      
      // The files passed to convertImage are the ones converted. The files given to
      // getImageConverter only select the converter.
      return new ImageConverter()
      {
         public void convertImage(File infile, File outfile,
            String[] opts, Console console)
            throws Exception
         {
            executeCommand(commandTemplate, configURL, 
               infile, outfile, opts, console);
         }
      };
   }

   /**
    * The create methods keep per-call state in fields, so a wrapper must serve only one
    * createImage call at a time.
    */
   private static final class ImageRendererWrapper extends
      ImageRendererAdapter
   {
      private String commandTemplate;
      private URL configURL;

      /**
        Extension of the base image (= file to be converted to an image)
        converted to PNG, JPG or GIF by a converter.
      */
      private String inExtension;
      
      /**
        Extension of the outfile created by a converter. Our choice: 
        PNG, JPG or GIF.
      */
      private String outExtension;

      /**
        Used as the output of a converter.
        <p>
        According to outExtension, we know the kind of image this file
        contains.
      */
      private File outFile;
      
      /**
        URL of outFile.
      */
      private URL outURL;

      /**
        Used for creating an image from the output file of a converter.
      */
      private ImageRenderer renderer;

      /**
        The base image file given to the converter: either the local file
        of the base image or a temporary copy of it.
      */
      private File inFile;
      
      /**
        True when inFile is a temporary file.
      */
      private boolean inFileIsTemp;

      public ImageRendererWrapper(String commandTemplate, URL configURL, 
         String inExtension, String outExtension)
      {
         this.commandTemplate = commandTemplate;
         this.configURL = configURL;
         // Lowercased because these strings become the suffixes of temporary file names.
         this.inExtension = inExtension.toLowerCase();
         this.outExtension = outExtension.toLowerCase();
      }
      
      public Image createImage(URL inURL, 
         double width, SizeType widthType,
         double height, SizeType heightType, 
         boolean keepAspectRatio, boolean smooth, double imgres)
         throws Exception
      {
         // The output file is created first, so a missing built-in renderer fails before any input
         // temporary file exists.
         createOutFile();
         
         inFileIsTemp = false;
         // Null means the URL is not a local file, so its contents are copied to a temporary file
         // that the converter can read.
         inFile = URLUtil.urlToFile(inURL);
         
         if (inFile == null) {
            // Base image is a remote resource.

            inFile = File.createTempFile("tmp", "." + inExtension);
            // The canonical path is what gets substituted for ${I} in the command.
            inFile = inFile.getCanonicalFile(); // Needed.

            inFileIsTemp = true;

            try {
               copyFile(inURL, inFile);
            } catch (Exception ex) {
               // createImage(width, ...) is not reached on this path, so its finally block cannot
               // remove these files. Both are deleted here.
               inFile.delete();
               outFile.delete();
               throw ex;
            }
         }

         return createImage(width, widthType, height, heightType, 
            keepAspectRatio, smooth, imgres);
      }
      
      /**
        Create this temporary output file and obtain its URL.
      */
      private void createOutFile()
         throws IOException, RuntimeException
      {
         outFile = File.createTempFile("tmp", "." + outExtension);
         outFile = outFile.getCanonicalFile(); // Needed.
         
         outURL = FileUtil.fileToURL(outFile);

         // The renderer is chosen from the output file's extension, which is always PNG, JPG, JPEG
         // or GIF.
         renderer = ImageToolkits.getBuiltin().getImageRenderer(outURL);
         if (renderer == null) {
            outFile.delete();

            // Should not occur because image extensions/formats recognized by 
            // the built-in image toolkit are fixed hence known ahead of time.
            throw new RuntimeException(
               "internal error: built-in image toolkit does not have " +
               "an ImageRenderer for '" + 
               URLUtil.toDisplayForm(outURL) + "'");
         }
      }

      /**
        Copies the resource referenced by url to file.
        @param url URL of the resource to be copied.
        @param file File where the copy is stored.
      */
      private void copyFile(URL url, File file) throws IOException
      {
         InputStream is = url.openStream();
         try {
            FileUtil.copyFile(is, file);
         } finally {
            is.close();
         }
      }
      
      /**
        Runs the converter, then creates an actual image from outURL.
      */
      private Image createImage(
         double width, SizeType widthType,
         double height, SizeType heightType,
         boolean keepAspectRatio, boolean smooth, double imgres)
         throws Exception
      {
         try {
            executeCommand(commandTemplate, configURL, 
               inFile, outFile, null, null);
   
            // Scaling and resolution handling are left to the built-in renderer reading the
            // converter's output.
            return renderer.createImage(outURL, 
               width, widthType, height, heightType, keepAspectRatio, 
               smooth, imgres);
         } finally {
            // Runs on success and failure alike. A local base image file is never deleted, only
            // temporary copies.
            if (inFileIsTemp) {
               inFile.delete();
            }
            outFile.delete();
         }
      }

      public Image createImage(byte[] bytes, URL url,
         double width, SizeType widthType,
         double height, SizeType heightType, 
         boolean keepAspectRatio, boolean smooth, double imgres)
         throws Exception
      {
         createOutFile();

         inFile = File.createTempFile("tmp", "." + inExtension);
         inFile = inFile.getCanonicalFile(); // Needed.
         inFileIsTemp = true;

         try {
            FileUtil.saveBytes(bytes, inFile);
         } catch (Exception ex) {
            inFile.delete();
            outFile.delete();
            throw ex;
         }

         return createImage(width, widthType, height, heightType, 
            keepAspectRatio, smooth, imgres);
      }

      public Image createImage(Element element, 
         double width, SizeType widthType,
         double height, SizeType heightType, 
         boolean keepAspectRatio, boolean smooth, double imgres)
         throws Exception
      {
         createOutFile();

         inFile = File.createTempFile("tmp", "." + inExtension);
         inFile = inFile.getCanonicalFile(); // Needed.
         inFileIsTemp = true;

         try {
            SaveDocument.save(element, inFile);
         } catch (Exception ex) {
            // Same cleanup as in the URL variant, because the shared createImage is not reached.
            inFile.delete();
            outFile.delete();
            throw ex;
         }

         return createImage(width, widthType, height, heightType, 
            keepAspectRatio, smooth, imgres);
      }
   }

   /**
     Note: Path(s) contained in template must follow directory conventions
     of the system.
   */
   private static final void executeCommand(
      String commandTemplate, URL configURL, 
      File infile, File outfile,
      String[] opts, Console console)
      throws RuntimeException
   {
      // opts holds name/value pairs, so its length must be even and no value may be null. For
      // example, {"-density", "300"} gives A = -density "300", while an empty value leaves just
      // the name.
      String A = "";
      if (opts != null && opts.length > 0) {
         StringBuilder sb = new StringBuilder();
         
         for (int i = 0; i < opts.length; i += 2) {
            String name = opts[i];
            String value = opts[i + 1];

            if (i > 0) {
               sb.append(' ');
            }
            sb.append(name);
            if (value.length() > 0) {
               sb.append(" \"");
               sb.append(value);
               sb.append('"');
            }
         }

         A = sb.toString();
      }
      
      String C = "";      
      String c = "";
      if (configURL != null) {
         File dir = URLUtil.urlToFile(configURL);
         if (dir != null) {
            // ${C} is the parent directory of the configuration file. It stays empty when the
            // configuration is not a local file.
            C = dir.getParent();
         }

         URL parent = URLUtil.getParent(configURL);
         if (parent != null) {
            c = dirToExternalForm(parent);
         }
      }
      
      // Paths are substituted as plain strings, so the template itself must quote them if they may
      // contain spaces.
      String cmd = StringUtil.substituteVars(commandTemplate, 
         new char[]{'I', 'O', 'A', 'S', 'C', 'c'}, 
         new String[]{
            infile.getPath(), outfile.getPath(), A, File.separator, C, c});
            
      String[] outputs = new String[2];
      int status;
      try {
         // outputs[0] is reported as information and outputs[1] as an error.
         status = SystemUtil.shellExec(cmd, outputs);
      } catch (Exception ex) {
         throw new RuntimeException("cannot execute command \"" + cmd + 
            "\": " + ThrowableUtil.reason(ex));
      } 

      if (console != null) {
         if (outputs[0] != null && outputs[0].length() > 0) {
            console.showMessage(outputs[0], Console.MessageType.INFO);
         }
         if (outputs[1] != null && outputs[1].length() > 0) {
            console.showMessage(outputs[1], Console.MessageType.ERROR);
         }
      }

      if (status != 0) {
         StringBuilder sb = new StringBuilder();

         sb.append("command \""); 
         sb.append(cmd);
         sb.append("\" exited abnormally (status = ");
         sb.append(status);
         sb.append(')');

         // Without a console the command output would otherwise be lost, so it is appended to the
         // exception message.
         if (console == null) {
            if (outputs[0] != null && outputs[0].length() > 0) {
               sb.append('\n');
               sb.append(outputs[0]);
            }
            if (outputs[1] != null && outputs[1].length() > 0) {
               sb.append('\n');
               sb.append(outputs[1]);
            }
         }
            
         throw new RuntimeException(sb.toString());
      }
   }

   /**
     Returns the external form of dir, with its trailing / dropped,
     if any, unless path=/.
   */
   private static final String dirToExternalForm(URL dir)
   {
      String urlString = dir.toExternalForm();
      
      // For example, "file:/opt/cfg/" becomes "file:/opt/cfg", but a URL whose path is "/" keeps
      // its slash.
      if (!urlString.endsWith("/") || "/".equals(dir.getPath())) {
         return urlString;
      }

      return urlString.substring(0, urlString.length() - 1);
   }
}
