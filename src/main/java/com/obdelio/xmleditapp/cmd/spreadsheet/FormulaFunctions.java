/*
 * Holds formula functions by name, exposes them as a SimpleFunctionTable, and builds them from an
 * XML functions file. Loading runs a SAX pass in which FunctionLoader checks the element structure
 * and fills one FunctionRecord per function. Each record then becomes a FormulaFunction backed by
 * a reflected Java method, by a MacroFunction, or by neither. Lookups read the functions map
 * directly. The sorted category and name arrays are caches that are built on first request and
 * dropped by every change to the map. A lazily created shared registry holds the predefined
 * functions read from a locale-specific help file.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.SimpleFunction;
import com.obdelio.xml.xpath.SimpleFunctionTable;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
   Table of formula functions.

   Functions having the same name as a predefined function cannot be
   registered into this table.

   @exclude
*/
public class FormulaFunctions implements SimpleFunctionTable {
   /**
    * Starts empty. categories and functionNames stay null until the first query, and
    * categoryToFunctions is one map that is cleared rather than replaced.
    */
   public FormulaFunctions() {
      functions = new HashMap<>();

      categories = null;
      functionNames = null;
      categoryToFunctions = new HashMap<>();
   }

   /**
      Registers a formula function into this table.
      @param function function to register.

      @exception IllegalArgumentException if an attempt is made to register
      a function having the same name as a predefined function.
   */
   public void register(FormulaFunction function) throws IllegalArgumentException {
      String name = function.getName();

      // A new name, or a name held by a non-predefined function, passes this test, and put then
      // simply replaces the old entry.
      FormulaFunction ee = functions.get(name);
      if(ee != null && ee.isPredefined()) {
         throw new IllegalArgumentException(
            Msg.msg("predefinedFormulaFunction", name));
      }

      functions.put(name, function);

      // Every change to functions drops the three caches, so the next getCategories or
      // getFunctions call rebuilds them.
      categories = null;
      functionNames = null;
      categoryToFunctions.clear();
   }

   /**
      Returns the function having the specified name.
      @return null if not found or function is not registered.
   */
   public FormulaFunction get(String name) {
      return functions.get(name);
   }

   /**
      Returns the number of functions in this table.
   */
   public int size() {
      return functions.size();
   }

   /**
      Returns an Iterator allowing to visit all formula functions in this table.
   */
   public Iterator<FormulaFunction> iterator() {
      return functions.values().iterator();
   }

   /**
      Unregisters all non-predefined functions from the function
      table.
   */
   public void unregisterAllNonPredefined() {
      // Builds a new map holding only the predefined entries and swaps it in, instead of removing
      // entries while iterating over the old map's values.
      HashMap functions2 = new HashMap();

      for(Iterator it = iterator(); it.hasNext(); ) {
         FormulaFunction ff = (FormulaFunction) it.next();
         if(ff.isPredefined()) {
            functions2.put(ff.getName(), ff);
         }
      }

      functions = functions2;

      categories = null;
      functionNames = null;
      categoryToFunctions.clear();
   }

   /**
      Returns sorted list of categories of this table.
      @return returned array must <b>not</b> be modified.
   */
   public String[] getCategories() {
      // A null categories is the only sign that all three caches are stale, because initCategories
      // sets all three together and every change clears all three together.
      if(categories == null) {
         initCategories();
      }
      return categories;
   }

   /**
      Returns sorted list of functions in this table.
      @return returned array must <b>not</b> be modified.
   */
   public String[] getFunctions() {
      // Tests categories, not functionNames, and relies on initCategories setting both.
      if(categories == null) {
         initCategories();
      }
      return functionNames;
   }

   /**
      Returns sorted list of functions in the specified category.
      @return returned array must <b>not</b> be modified.
   */
   public String[] getFunctions(String category) {
      if(categories == null) {
         initCategories();
      }
      // Gives null for a category that no function uses.
      return categoryToFunctions.get(category);
   }

   /**
    * Rebuilds all caches in one pass over the functions: categories2 serves as a set of distinct
    * categories, and each category's name array grows through StringList.append. For example, sum
    * and avg in math plus concat in text give categories [math, text], functionNames [avg, concat,
    * sum], and math mapped to [avg, sum] once the arrays are sorted below.
    */
   private void initCategories() {
      HashMap categories2 = new HashMap();
      ArrayList functions2 = new ArrayList();

      // Clearing first keeps arrays from an earlier build from being appended to a second time.
      categoryToFunctions.clear();

      for(FormulaFunction ff : functions.values()) {
         String functionName = ff.getName();
         String category = ff.getCategory();

         categories2.put(category, category);
         functions2.add(functionName);

         String[] a = categoryToFunctions.get(category);
         if(a == null) {
            a = new String[]{functionName};
         } else {
            a = StringList.append(a, functionName);
         }
         categoryToFunctions.put(category, a);
      }

      categories = new String[categories2.size()];
      categories2.values().toArray(categories);
      if(categories.length > 1) {
         Arrays.sort(categories);
      }

      functionNames = new String[functions2.size()];
      functions2.toArray(functionNames);
      if(functionNames.length > 1) {
         Arrays.sort(functionNames);
      }

      for(String[] a : categoryToFunctions.values()) {
         if(a.length > 1) {
            Arrays.sort(a);
         }
      }
   }

   /**
    * Keyed by FormulaFunction.getName(); initRegistry also writes to it directly.
    */
   private HashMap<String, FormulaFunction> functions;

   private String[] categories;
   private String[] functionNames;
   /**
    * Maps each category to its sorted function names; the map is empty, never null, while the
    * caches are stale.
    */
   private HashMap<String, String[]> categoryToFunctions;

   /**
      Implementation of SimpleFunctionTable.
   */
   public SimpleFunction getSimpleFunction(String name) {
      // Same lookup as get, so formula evaluation can resolve functions by name through the
      // SimpleFunctionTable interface.
      return functions.get(name);
   }

   /**
    * Loads user functions: because predefined is false, any record marked intrinsic or runtime is
    * rejected.
    */
   public static FormulaFunction[] load(URL functionsFile) throws IOException {
      return load(functionsFile, false);
   }

   //--------------------------------------------------------------------------
   // Loading a table of formula functions
   //--------------------------------------------------------------------------

   private static FormulaFunction[] load(URL functionsFile,
      boolean predefined) throws IOException
   {
      SAXParser parser;

      // A failure to set up the parser, including installing the catalog entity resolver, is
      // reported as IOException before any parsing starts.
      try {
         parser = XMLUtil.newSAXParser();
         parser.getXMLReader().setEntityResolver(
            XMLCatalogs.getEntityResolver());
      } catch(Exception e) {
         throw new IOException(Msg.msg("cannotCreateXMLParser",
            ThrowableUtil.reason(e)));
      }

      // FunctionLoader adds one FunctionRecord for each function that passes validation; pp
      // collects every namespace prefix declared in the file, for later use by macros.
      ArrayList loadedFunctions = new ArrayList();
      PrefixPreferences pp = new PrefixPreferences();
      String failure = null;

      try {
         parser.parse(functionsFile.toString(),
            new FunctionLoader(loadedFunctions,  pp));
      } catch(SAXParseException e) {
         // FunctionLoader also reports structure errors as SAXParseException, so the line and
         // column here are those of the start of the function being read.
         failure = Msg.msg("syntaxErrorInFunctionsFile",
            new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()),
            e.getMessage());
      } catch(Exception e) {
         failure = ThrowableUtil.reason(e);
      }

      // Any parse failure aborts the whole load, and no partial list is returned.
      if(failure != null) {
         throw new IOException(Msg.msg("cannotLoadFunctionsFile",
            functionsFile, failure));
      }

      int n = loadedFunctions.size();
      FormulaFunction[] results = new FormulaFunction[n];

      for(int i = 0; i < n; ++i) {
         FunctionRecord fr = (FunctionRecord) loadedFunctions.get(i);

         // This check runs per record after parsing, so a single intrinsic or runtime entry in a
         // user file fails the whole file.
         if((fr.intrinsic || fr.runtime) && !predefined) {
            throw new IOException(
               Msg.msg("predefinedFunctionNotAllowed", fr.name));
         }

         try {
            Method method = null;
            MacroFunction macro = null;

            // There are four record kinds. runtime looks the name up in FunctionLibrary, method
            // resolves a class.method reference, and macro builds a MacroFunction with the file's
            // prefixes. intrinsic leaves both method and macro null for the FormulaFunction
            // constructor.
            if(fr.runtime) {
               method = loadMethod(FunctionLibrary.class, fr.name);
            } else if(fr.method != null) {
               method = loadMethod(fr.method);
            } else if(fr.macro != null) {
               macro = new MacroFunction(fr.name,
                  fr.parameters, fr.macro, pp);
            }

            if(macro != null) {
               results[i] = new FormulaFunction(macro,
                  fr.category, fr.description, predefined);
            } else {
               results[i] = new FormulaFunction(method,
                  fr.name, fr.parameters, fr.category, fr.description,
                  predefined);
            }
         } catch(IllegalArgumentException e) {
            // A constructor rejection becomes an IOException naming the function, which again
            // stops the whole load.
            throw new IOException(
               Msg.msg("cannotLoadFunction", fr.name, e.getMessage()));
         }
      }

      return results;
   }

   /**
    * Splits at the last dot, so "a.b.Lib.sum" gives class a.b.Lib and method sum. A reference
    * without a dot, or with an empty side after trimming, is rejected.
    */
   private static Method loadMethod(String methodRef) throws IOException {
      String className = null;
      String methodName = null;

      int dot = methodRef.lastIndexOf('.');
      if(dot >= 0) {
         className = methodRef.substring(0, dot).trim();
         methodName = methodRef.substring(dot+1).trim();
      }

      if(className == null || className.length() == 0 ||
         methodName == null || methodName.length() == 0)
      {
         throw new IOException(Msg.msg("invalidMethodName", methodRef));
      }

      Class c;
      try {
         // Catches Throwable, so errors raised while linking or initializing the class are also
         // reported as IOException.
         c = Class.forName(className);
      } catch(Throwable e) {
         throw new IOException(Msg.msg("dontFindClass", className, 
            ThrowableUtil.reason(e)));
      }

      return loadMethod(c, methodName);
   }

   /**
    * Looks up a public method taking SimpleFunction.METHOD_PARAMETER_TYPES, first under the plain
    * name and then with a leading underscore, so a function named not may be found as _not. Only
    * the failure of the second lookup is reported.
    */
   private static Method loadMethod(Class<?> clazz, String methodName)
      throws IOException
   {
      Method method = null;

      try {
         method = clazz.getMethod(methodName, SimpleFunction.METHOD_PARAMETER_TYPES);
      } catch(Exception e) {
      }

      if(method == null) {
         try {
            method = clazz.getMethod('_' + methodName, SimpleFunction.METHOD_PARAMETER_TYPES);
         } catch(Exception e) {
            throw new IOException(Msg.msg("dontFindMethod",
               clazz.getName() + ".[_]" + methodName,
               ThrowableUtil.reason(e)));
         }
      }

      return method;
   }

   //---

   static private final class FunctionRecord {
      /**
       * FunctionLoader fills these fields one by one. It keeps a record only if, at the end of its
       * function element, name, parameters, category and description are set and exactly one of
       * intrinsic, runtime, method and macro is present.
       */
      public String         name;
      public String[]       parameters;
      public String         category;
      public String         description;
      public boolean        intrinsic;
      public boolean        runtime;
      public String         method;
      public String         macro;
   }

   /**
    * A SAX handler that works as a small state machine. record is non-null inside a function
    * element and buffer is non-null inside a text field. html is true inside a description, where
    * nested elements are copied into the buffer as markup instead of being interpreted.
    */
   static private final class FunctionLoader extends DefaultHandler {
      public FunctionLoader(ArrayList<FunctionRecord> loadedFunctions, PrefixPreferences pp) {
         record = null;
         buffer = null;
         html = false;

         this.loadedFunctions = loadedFunctions;
         prefixPrefs = pp;
      }

      /**
       * SAX supplies the locator before any document event; its system id and positions go into
       * every error raised here.
       */
      public void setDocumentLocator(Locator l) {
         locator = l;
         systemId = locator.getSystemId();
      }

      /**
       * Records every namespace declaration in the file, wherever it appears, into the shared
       * PrefixPreferences.
       */
      public void startPrefixMapping(String prefix, String uri) throws SAXException {
         prefixPrefs.add(Namespace.get(uri), prefix);
      }

      public void startElement(String uri, String localName, String qName,
         Attributes atts) throws SAXException
      {
         // Inside a description any element is accepted and written out under its local name with
         // quoted attribute values, so namespace prefixes are dropped.
         if(html) {
            buffer.append('<');
            buffer.append(localName);

            for(int i = 0, n = atts.getLength(); i < n; ++i) {
               buffer.append(' ');
               buffer.append(atts.getLocalName(i));
               buffer.append('=');
               buffer.append(XMLText.quoteXML(atts.getValue(i)));
            }

            buffer.append('>');
         } else if(
            "name".equals(localName) ||
            "parameters".equals(localName) ||
            "category".equals(localName) ||
            "description".equals(localName) ||
            "method".equals(localName) ||
            "macro".equals(localName))
         {
            // A field element must sit directly inside a function and not inside another field.
            if(record == null || buffer != null || html) {
               throwException();
            }

            buffer = new StringBuilder();

            if("description".equals(localName)) {
               html = true;
            }
         } else if("intrinsic".equals(localName) || "runtime".equals(localName)) {
            // intrinsic and runtime are empty markers; their flags are set at the end tag.
            if(record == null || buffer != null || html) {
               throwException();
            }
         } else if("function".equals(localName) || "functions".equals(localName)) {
            // Both elements are rejected inside a function, so a function cannot contain another
            // function.
            if(record != null || buffer != null || html) {
               throwException();
            }

            if("function".equals(localName)) {
               // The start position is kept and used for every error raised up to the matching end
               // tag.
               line = locator.getLineNumber();
               column = locator.getColumnNumber();
               record = new FunctionRecord();
            }
         } else {
            // Any other element outside a description makes the file invalid.
            throwException();
         }
      }

      public void endElement(String uri, String localName, String qName)
         throws SAXException
      {
         if(html && !("description".equals(localName))) {
            // <description> could look like:
            // <description><table>...</table></description>
            buffer.append("</");
            buffer.append(localName);
            buffer.append('>');
         } else if("function".equals(localName)) {
            // Counts the alternative implementations. A record with both method and macro counts 2
            // and is rejected, and so is a record with none.
            int nbActions = 0;

            if(record.intrinsic) {
               ++nbActions;
            }
            if(record.runtime) {
               ++nbActions;
            }
            if(record.method != null) {
               ++nbActions;
            }
            if(record.macro != null) {        
               ++nbActions;
            }

            if(record.name == null || record.parameters == null ||
               record.category == null || record.description == null ||
               nbActions != 1)
            {
               throwException();
            }

            // Only records that passed these checks reach the shared list.
            loadedFunctions.add(record);
            record = null;
         } else if(
            "name".equals(localName) ||
            "parameters".equals(localName) ||
            "category".equals(localName) ||
            "description".equals(localName) ||
            "method".equals(localName) ||
            "macro".equals(localName))
         {
            // The content is trimmed, and only parameters may be left empty.
            String string = buffer.toString().trim();
            if(string.length() == 0 && !"parameters".equals(localName)) {
               throwException();
            }

            if("name".equals(localName)) {
               record.name = string;
            } else if("parameters".equals(localName)) {
               // XMLText.splitList turns the text into the array of parameter names.
               record.parameters = XMLText.splitList(string);
            } else if("category".equals(localName)) {
               record.category = string;
            } else if("description".equals(localName)) {
               record.description = string;
            } else if("method".equals(localName)) {
               record.method = string;
            } else if("macro".equals(localName)) {
               record.macro = string;
            }

            // Resetting both lets the next field element start; description is the only field that
            // sets html, so clearing it here ends the copying mode.
            buffer = null;
            html = false;
         } else if("intrinsic".equals(localName)) {
            record.intrinsic = true;
         } else if("runtime".equals(localName)) {
            record.runtime = true;
         }
      }

      /**
       * Reports the position saved at the start of the current function, or 0:0 before the first
       * function, rather than the position of the faulty element.
       */
      private void throwException() throws SAXParseException {
         throw new SAXParseException(Msg.msg("invalidFunctionsFile"),
            null, systemId, line, column);
      }

      public void characters(char[] ch, int start, int length)
         throws SAXException
      {
         // Text outside field elements, such as whitespace between elements, is ignored. Inside a
         // field, SAX may deliver one run of text in several calls, which is why text is appended
         // to the buffer.
         if(buffer != null) {
            if(html) {
               // Description text is escaped so it stays well-formed next to the copied tags:
               // "a<b" becomes "a&lt;b".
               XMLText.escapeXML(ch, start, length, buffer);
            } else {
               buffer.append(ch, start, length);
            }
         }
      }

      private Locator locator;
      private String systemId;
      private PrefixPreferences prefixPrefs;
      private FunctionRecord record;
      private StringBuilder buffer;
      private boolean html;
      private int line;
      private int column;
      private ArrayList<FunctionRecord> loadedFunctions;
   }

   //--------------------------------------------------------------------------
   // Merged table of predefined formula functions
   //--------------------------------------------------------------------------

   private static FormulaFunctions registry = null;

   /**
      Gets the table of predefined formula functions.
   */
   public static FormulaFunctions getRegistry() {
      // Created on the first call. If initRegistry fails, it reports on System.err and the
      // registry stays empty; later calls do not retry, because registry is already non-null.
      if(registry == null) {
         registry = new FormulaFunctions();
         initRegistry();
      }
      return registry;
   }

   private static void initRegistry() {
      URL helpFile = getHelpURL();
      if(helpFile == null) {
         System.err.println("cannot find help.xml file");
         return;
      }

      FormulaFunction[] functions;
      try {
         functions = FormulaFunctions.load(helpFile, true);
      } catch(Exception e) {
         System.err.println("cannot load help.xml file:" +
            ThrowableUtil.reason(e));
         return;
      }

      // Fills the map directly rather than through register; no cache reset is needed, because a
      // fresh table has no caches built yet.
      HashMap t = registry.functions;
      for(int i = 0; i < functions.length; ++i) {
         FormulaFunction fun = functions[i];
         t.put(fun.getName(), fun);
      }
   }

   /**
    * Tries the most specific locale resource first. With language fr, country CA and no variant,
    * the empty variant is skipped, then help_fr_CA.xml and help_fr.xml are tried before falling
    * back to help.xml. Names resolve relative to this class's package.
    */
   private static URL getHelpURL() {
      Locale l = Locale.getDefault();
      String[] segments = new String[3];
      segments[0] = l.getLanguage();
      segments[1] = l.getCountry();
      segments[2] = l.getVariant();

      URL u = null;

      for(int i = segments.length-1; i >= 0; --i) {
         if(segments[i] != null && segments[i].length() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("help");
            for(int k = 0; k <= i; ++k) {
               sb.append('_');
               sb.append(segments[k]);
            }
            sb.append(".xml");

            String s = sb.toString();
            u = FormulaFunctions.class.getResource(s);

            if(u != null) {
               break;
            }
         }
      }

      if(u == null) {
         u = FormulaFunctions.class.getResource("help.xml");
      }

      return u;
   }
}
