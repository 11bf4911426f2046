package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A command item which transforms an XML file into some other file type
 * in accordance with an XSLT style sheet.
 *
 * <p>A command may have more than one <code>transform</code> item.
 * Each <code>transform</code> item has an index equal to the number of
 * <code>transform</code> items defined before it. The style sheet of
 * an item may be overridden by a system property whose name is the
 * command name followed by ".transform" and, if the index is &gt; 0,
 * by '.' and the index + 1.</p>
 */
public final class TransformItem extends ProcessCommandItem
   implements ErrorListener
{
   /**
    * These run once, when the class loads. They set JVM-wide JAXP defaults only where no value is
    * already set, so a value given on the command line wins.
    */
   static
   {
      if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null)
      {
	 System.setProperty("javax.xml.parsers.SAXParserFactory",
			    "com.jclark.xml.jaxp.SAXParserFactoryImpl");
      }

      if (System.getProperty("javax.xml.transform.TransformerFactory") == null)
      {
	 System.setProperty("javax.xml.transform.TransformerFactory",
			    "com.icl.saxon.TransformerFactoryImpl");
      }
   }

   private String styleSheet;
   private boolean isCustomStyleSheet;
   private boolean cacheStyleSheet;
   private String input;
   private String output;
   private String[] parameters;
   private String label;
   private String documentation;

   private String styleSheetProperty;
   private int styleSheetIndex;

   /**
    * Non-null only while execute runs, so that the ErrorListener callbacks have a console to
    * report to.
    */
   private Console console = null;

   /**
    * Constructs a <code>TransformItem</code> object.
    */
   public TransformItem(String styleSheet, boolean cacheStyleSheet,
                        String input, String output, String[] parameters,
                        String label, String documentation)
   {
      this.styleSheet = styleSheet;
      this.isCustomStyleSheet = false;

      this.cacheStyleSheet = cacheStyleSheet;
      this.input = input;
      this.output = output;
      this.parameters = parameters;

      this.label = label;
      this.documentation = documentation;

      styleSheetIndex = -1;
      styleSheetProperty = null;
   }

   /**
    * styleSheetIndex is the number of TransformItems before this one. For items [shell, transform,
    * zip, transform], the second transform gets 1. If this item is not found, it stays -1 and no
    * property override is looked up.
    */
   void setProcessCommand(ProcessCommand processCommand)
   {
      super.setProcessCommand(processCommand);

      int index = 0;

      ProcessCommandItem[] items = processCommand.getItems();
      for (int i=0; i<items.length; ++i)
      {
	 ProcessCommandItem item = items[i];
	 if (item == this)
	 {
	    this.styleSheetIndex = index;
	    break;
	 }
	 else if (item instanceof TransformItem)
	 {
	    ++index;
	 }
      }
   }

   /**
    * Returns the style sheet.
    */
   public String getStyleSheet()
   {
      return styleSheet;
   }

   /**
    * Sets a custom style sheet to use instead of the default one.
    */
   public void setStyleSheet(String url)
   {
      // Setting the same URL again does not mark the style sheet as custom. Once it is custom, the
      // system-property override is no longer consulted.
      if (!url.equals(styleSheet))
      {
         styleSheet = url;
         isCustomStyleSheet = true;
      }
   }

   /**
    * Tells wheter style sheets should be cached (kept in memory) across
    * successive uses of this command.
    */
   public boolean isStyleSheetCached()
   {
      return cacheStyleSheet;
   }

   /**
    * Returns the input file of this conversion operation.
    */
   public String getInput()
   {
      return input;
   }

   /**
    * Returns the output file of this conversion operation.
    */
   public String getOutput()
   {
      return output;
   }

   /**
    * Returns the style sheet parameters as an array of name/value pairs.
    */
   public String[] getParameters()
   {
      return parameters;
   }

   /**
    * Sets the style sheet parameters as an array of name/value pairs.
    */
   public void setParameters(String[] parameters)
   {
      this.parameters = parameters;
   }

   /**
    * Returns the label of this item.
    */
   public String getLabel()
   {
      return label;
   }

   /**
    * Sets the label of this item.
    */
   public void setLabel(String label)
   {
      this.label = label;
   }

   /**
    * Returns the documentation of this item.
    */
   public String getDocumentation()
   {
      return documentation;
   }

   public String execute(Document document,
			 File processDirectory,
			 String[] arguments,
			 String[] properties,
			 Console console)
      throws Exception
   {
      this.console = console;
      try
      {
         doExecute(document, processDirectory, arguments, properties);
      }
      finally
      {
         // Cleared even on failure, so a later callback cannot write to a console from an earlier
         // run.
         this.console = null;
      }

      return null;
   }

   // Workhorse.
   //
   private void doExecute(Document document,
			  File processDirectory,
			  String[] arguments,
			  String[] properties)
      throws Exception
   {
      String substitutedStyleSheet = null;
      URL customURL = null;

      // A style sheet set through setStyleSheet takes precedence over the system property.
      if (!isCustomStyleSheet)
      {
         // Take custom property into account.
         customURL = getCustomStyleSheet(document);
         if (customURL != null)
         {
            // This text is used only in the progress message. The style sheet actually loaded is
            // customURL.
            StringBuffer sb = new StringBuffer();
            sb.append("<property name=\"");
            sb.append(styleSheetProperty);
            sb.append("\">");
            substitutedStyleSheet = sb.toString();
         }
      }

      if (substitutedStyleSheet == null)
      {
         substitutedStyleSheet =
            substitute(styleSheet, arguments, properties);
      }

      String substitutedInput =
	 substitute(input, arguments, properties);
      String substitutedOutput =
	 substitute(output, arguments, properties);

      console.showMessage(
         Msg.msg("transformingXML",
                 substitutedInput, substitutedOutput, substitutedStyleSheet),
         0);

      File inputFile =
	 resolve(substitutedInput, processDirectory);
      if (!inputFile.isFile())
      {
	 throw new ProcessCommandItemException(
            Msg.msg("notAFile", inputFile));
      }

      File outputFile =
	 resolve(substitutedOutput, processDirectory);
      // When the output names a directory, the result is written inside it under the input file's
      // name.
      if (outputFile.isDirectory())
      {
	 outputFile = new File(outputFile, inputFile.getName());
      }

      // A relative style sheet name is resolved through the XML catalogs against the command's
      // configuration URL.
      URL styleSheetURL =
         (customURL != null) ?
            customURL :
            XMLCatalogs.resolveURI(
               substitutedStyleSheet, processCommand.getConfigurationURL());

      console.showMessage(
         Msg.msg("compilingStyleSheet",
                 URLUtil.toDisplayForm(styleSheetURL)),
         0);

      // Compile style sheet.

      TransformerFactory factory = TransformerFactory.newInstance();
      factory.setErrorListener(this);

      URIResolver resolver = XMLCatalogs.getURIResolver();
      factory.setURIResolver(resolver);

      Transformer transformer;
      if (cacheStyleSheet)
      {
	 transformer = StyleSheetCache.newTransformer(factory, styleSheetURL);
      }
      else
      {
         transformer =
	    factory.newTransformer(
               new StreamSource(styleSheetURL.toExternalForm()));
      }

      // Cancellation is checked after compiling and before the output file is created, so a cancel
      // leaves no output file behind.
      if (ProcessThread.canceled())
      {
	 return;
      }

      console.showMessage(
         Msg.msg("processingXML", inputFile), 0);

      // Transform.

      transformer.setErrorListener(this);

      if (parameters != null)
      {
	 // The result is read as name/value pairs. An odd count would fail on params[i+1].
	 String[] params = substituteParameters(parameters, arguments,
                                                properties, document);

	 for (int i=0; i<params.length; i += 2)
	 {
	    transformer.setParameter(params[i], params[i+1]);
	 }
      }

      SAXParserFactory saxFactory = SAXParserFactory.newInstance();
      javax.xml.parsers.SAXParser saxParser = saxFactory.newSAXParser();

      XMLReader xmlReader = saxParser.getXMLReader();

      EntityResolver entityResolver = XMLCatalogs.getEntityResolver();
      // The catalog entity resolver makes DTDs and external entities of the input resolve through
      // the XML catalogs.
      xmlReader.setEntityResolver(entityResolver);

      SAXSource in =
	 new SAXSource(
            xmlReader,
            new InputSource(FileUtil.fileToURL(inputFile).toExternalForm()));

      // The factory's resolver serves includes and imports at compile time. The transformer needs
      // its own for URIs resolved during the transformation.
      transformer.setURIResolver(resolver);

      // The output file is created, or truncated, before transforming. A failed transformation
      // leaves whatever was written so far.
      FileOutputStream fos = new FileOutputStream(outputFile);
      StreamResult out = new StreamResult(fos);
      // Gives the processor the output location for resolving URIs relative to the output.
      out.setSystemId(FileUtil.fileToURL(outputFile).toExternalForm());

      try
      {
	 transformer.transform(in, out);
      }
      finally
      {
	 fos.close();
      }
   }

   /**
    * Property name: the command name plus ".transform", plus "." and index + 1 when the index is
    * above 0. For a command named toHTML, index 0 gives toHTML.transform and index 2 gives
    * toHTML.transform.3.
    */
   private URL getCustomStyleSheet(Document document)
   {
      // The name is computed once and kept. While the command has no name, it is tried again on
      // every call.
      if (styleSheetProperty == null && styleSheetIndex >= 0)
      {
         // Construct from command name.

         String commandName = Commands.getName(processCommand);
         if (commandName != null)
         {
            StringBuffer sb = new StringBuffer();
            sb.append(commandName);
            sb.append(".transform");

            if (styleSheetIndex > 0)
            {
               sb.append('.');
               sb.append(styleSheetIndex + 1);
            }

            styleSheetProperty = sb.toString();
         }
      }

      if (styleSheetProperty == null)
      {
         return null;
      }

      URL customURL = null;

      // Fall back to the property prefixed with the configuration name
      // of the document.

      String s = System.getProperty(styleSheetProperty);
      if (s == null)
      {
         String configName = (String)
            document.getProperty("CONFIGURATION_NAME");

         if (configName != null)
         {
            // For example, configuration name cfg gives cfg.toHTML.transform.
            s = System.getProperty(configName + '.' + styleSheetProperty);
         }
      }

      if (s != null)
      {
         // We do not support here the case where customURL is a
         // relative URL.

         try
         {
            // A value without a protocol, such as a relative path, throws here and is ignored. The
            // default style sheet is then used.
            customURL = new URL(s);
         }
         catch (MalformedURLException e)
         {}
      }

      return customURL;
   }

   public void warning(TransformerException e)
      throws TransformerException
   {
      console.showMessage(
         Msg.msg("transformWarning", e.getMessage()), 1);
   }

   /**
    * Non-fatal errors are only reported, and the transformation goes on.
    */
   public void error(TransformerException e)
      throws TransformerException
   {
      console.showMessage(
         Msg.msg("transformError", e.getMessage()), 2);
   }

   public void fatalError(TransformerException e)
      throws TransformerException
   {
      console.showMessage(
         Msg.msg("transformFatalError", e.getMessage()), 2);
      // Rethrowing aborts the transformation and fails the item.
      throw e;
   }
}
