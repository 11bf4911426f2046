/*
 * Parses a one-line search-and-replace specification into positional fields and writes it back as
 * text. fromString splits the string into arguments, and each argument index feeds one field
 * through a matching parse helper, where an unquoted - leaves that field null, or false for
 * searchText. Regex patterns are compiled at parse time when the operator is MATCHES. toString
 * emits the 7 search fields on one line and, only when isReplace() is true, the 8 replace fields
 * on a second line, in the same order as the argument indexes 0 to 14.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchReplaceInfo
{
   public NameMatcher searchName;
   public NameMatcher searchAttrName;
   public SearchOp searchAttrOp;
   public String searchAttrValue;
   /**
    * Set only when searchAttrOp is MATCHES; it is created against the empty string, so matching
    * other input needs Matcher.reset(CharSequence).
    */
   public Matcher searchAttrMatcher;
   public boolean searchText;
   public SearchOp searchTextOp;
   public String searchTextValue;
   public Matcher searchTextMatcher;

   // ---

   public Name replaceName;
   /**
    * Read from args[8] together with replaceAttrValue from args[9]; both stay null unless at least
    * 10 arguments are given.
    */
   public ReplaceOp replaceAttrOp;
   public String replaceAttrValue;
   public Name editAttrName;
   public EditOp editAttrOp;
   public String editAttrValue;
   public ReplaceOp replaceTextOp;
   public String replaceTextValue;

   // ---

   public static final SearchReplaceInfo[] EMPTY_LIST = new SearchReplaceInfo[0];

   // ---

   public static SearchReplaceInfo fromString(String str)
      throws RuntimeException
   {
      /*
       * A quoted "-" or '-' stands for a literal "-" string, whereas an
       * unquoted - stands for "unspecified". Replace the quoted form by
       * \uEDCB so that it survives argument splitting.
       */
      if (str.indexOf("\"-\"") >= 0)
      {
         str = StringUtil.replaceAll(str, "\"-\"", "\uEDCB");
      }

      if (str.indexOf("'-'") >= 0)
      {
         str = StringUtil.replaceAll(str, "'-'", "\uEDCB");
      }

      // The substitution above must run before this split, because the quotes are gone once the
      // arguments are split and the literal dash could no longer be told apart from "unspecified".
      String[] args = StringUtil.splitArguments(str);
      if (args.length == 0)
      {
         throw new IllegalArgumentException("empty specification");
      }

      SearchReplaceInfo info = new SearchReplaceInfo();
      info.searchName = parseNameMatcher(args[0]);
      if (args.length > 1)
      {
         info.searchAttrName = parseNameMatcher(args[1]);
      }
      // Operator and value are parsed only as a pair: with exactly 3 arguments, args[2] is
      // silently ignored. The same pairing rule applies to the thresholds 6, 9, 12 and 14 below.
      if (args.length > 3)
      {
         info.searchAttrOp = parseSearchOp(args[2]);
         info.searchAttrValue = parseString(args[3]);
         info.searchAttrMatcher = toMatcher(info.searchAttrOp, info.searchAttrValue);
      }
      if (args.length > 4)
      {
         info.searchText = parseSearchText(args[4]);
      }
      if (args.length > 6)
      {
         info.searchTextOp = parseSearchOp(args[5]);
         info.searchTextValue = parseString(args[6]);
         info.searchTextMatcher = toMatcher(info.searchTextOp, info.searchTextValue);
      }
      if (args.length > 7)
      {
         info.replaceName = parseName(args[7]);
      }
      if (args.length > 9)
      {
         info.replaceAttrOp = parseReplaceOp(args[8]);
         info.replaceAttrValue = parseString(args[9]);
      }
      // The edit triple needs 13 arguments, so 11 or 12 arguments leave args[10] and args[11]
      // unused.
      if (args.length > 12)
      {
         info.editAttrName = parseName(args[10]);
         info.editAttrOp = parseEditOp(args[11]);
         info.editAttrValue = parseString(args[12]);
      }
      if (args.length > 14)
      {
         info.replaceTextOp = parseReplaceOp(args[13]);
         info.replaceTextValue = parseString(args[14]);
      }

      return info;
   }

   /**
    * A result of null means unspecified, while any text that NameMatcher.fromString rejects raises
    * an exception instead of being dropped.
    */
   private static NameMatcher parseNameMatcher(String str)
      throws IllegalArgumentException
   {
      if ("-".equals(str))
      {
         return null;
      }

      NameMatcher matcher = NameMatcher.fromString(str);

      if (matcher == null)
      {
         throw new IllegalArgumentException("'" + str + "', not a NameMatcher");
      }

      return matcher;
   }

   private static SearchOp parseSearchOp(String str)
      throws IllegalArgumentException
   {
      if ("-".equals(str))
      {
         return null;
      }

      SearchOp op = SearchOp.fromString(str);

      if (op == null)
      {
         throw new IllegalArgumentException("'" + str + "', not a SearchOp");
      }

      return op;
   }

   private static String parseString(String str)
      throws IllegalArgumentException
   {
      if ("-".equals(str))
      {
         return null;
      }
      else if ("\uEDCB".equals(str))
      {
         // Undo "-" to \uEDCB substitution (see fromString()).
         str = "-";
      }

      return str;
   }

   /**
    * Other operators compare against the plain string value, so no Matcher is built for them. An
    * invalid regex throws PatternSyntaxException, which is itself an IllegalArgumentException.
    */
   private static Matcher toMatcher(SearchOp op, String pattern)
      throws RuntimeException
   {
      if (op != SearchOp.MATCHES)
      {
         return null;
      }

      // A "-" value parses to null, so the combination MATCHES - is rejected here.
      if (pattern == null) // NPE
      {
         throw new IllegalArgumentException(
            "null regular expression pattern");
      }

      return Pattern.compile(pattern).matcher("");
   }

   /**
    * Only "-" and "#text" are accepted; any other word, even a plausible name, is an error.
    */
   private static boolean parseSearchText(String str)
      throws IllegalArgumentException
   {
      if ("-".equals(str))
      {
         return false;
      }
      else if ("#text".equals(str))
      {
         return true;
      }
      else
      {
         throw new IllegalArgumentException(str);
      }
   }

   private static Name parseName(String str)
      throws IllegalArgumentException
   {
      if ("-".equals(str))
      {
         return null;
      }

      Name name = Name.fromString(str);

      if (name == null)
      {
         throw new IllegalArgumentException("'" + str + "', not a Name");
      }

      return name;
   }

   private static ReplaceOp parseReplaceOp(String str)
      throws IllegalArgumentException
   {
      if ("-".equals(str))
      {
         return null;
      }

      ReplaceOp op = ReplaceOp.fromString(str);

      if (op == null)
      {
         throw new IllegalArgumentException("'" + str + "', not a ReplaceOp");
      }

      return op;
   }

   private static EditOp parseEditOp(String str)
      throws IllegalArgumentException
   {
      if ("-".equals(str))
      {
         return null;
      }

      EditOp op = EditOp.fromString(str);

      if (op == null)
      {
         throw new IllegalArgumentException("'" + str + "', not a EditOp");
      }

      return op;
   }

   // ---

   public boolean isEmpty()
   {
      // Operators and values are not checked, because they cannot take effect without the name,
      // flag or op fields listed here.
      return searchName == null &&
             searchAttrName == null &&
             searchText == false &&
             replaceName == null &&
             replaceAttrOp == null &&
             editAttrName == null &&
             replaceTextOp == null;
   }

   public boolean isReplace()
   {
      // True when any replace-side field is set. toString uses it to decide whether to print the
      // second line.
      return replaceName != null ||
             replaceAttrOp != null ||
             editAttrName != null ||
             replaceTextOp != null;
   }

   /**
    * Equality covers the parsed values only, so two instances parsed from the same text compare
    * equal even though their Matcher objects differ.
    */
   public boolean equals(Object other)
   {
      if (other == null || !(other instanceof SearchReplaceInfo))
      {
         return false;
      }

      SearchReplaceInfo oi = (SearchReplaceInfo) other;

      // Ignore *Matcher fields.

      return ObjectUtil.equals(searchName, oi.searchName) &&
             ObjectUtil.equals(searchAttrName, oi.searchAttrName) &&
             searchAttrOp == oi.searchAttrOp &&
             ObjectUtil.equals(searchAttrValue, oi.searchAttrValue) &&
             searchText == oi.searchText &&
             searchTextOp == oi.searchTextOp &&
             ObjectUtil.equals(searchTextValue, oi.searchTextValue) &&
             replaceName == oi.replaceName &&
             replaceAttrOp == oi.replaceAttrOp &&
             ObjectUtil.equals(replaceAttrValue, oi.replaceAttrValue) &&
             editAttrName == oi.editAttrName &&
             editAttrOp == oi.editAttrOp &&
             ObjectUtil.equals(editAttrValue, oi.editAttrValue) &&
             replaceTextOp == oi.replaceTextOp &&
             ObjectUtil.equals(replaceTextValue, oi.replaceTextValue);
   }

   /**
    * Each token is either a bare - for null or a quoted form of the value. For example, searchName
    * set and everything else unset prints the name followed by six "-" tokens.
    */
   public String toString()
   {
      StringBuilder buf = new StringBuilder();

      // col 1
      Object[] col1 =
      {
         searchName,
         searchAttrName,
         searchAttrOp,
         searchAttrValue,
         searchText ? "#text" : null,
         searchTextOp,
         searchTextValue
      };

      // Tokens are separated by single spaces, so each field keeps its position and reads back at
      // the same argument index.
      for (int i = 0; i < col1.length; ++i)
      {
         if (i > 0)
         {
            buf.append(' ');
         }

         toString(col1[i], buf);
      }

      // Without any replace field the output is a single line, which avoids a trailing line of
      // eight dashes.
      if (isReplace())
      {
         buf.append('\n');

         // col 2
         Object[] col2 =
         {
            replaceName,
            replaceAttrOp,
            replaceAttrValue,
            editAttrName,
            editAttrOp,
            editAttrValue,
            replaceTextOp,
            replaceTextValue
         };

         for (int i = 0; i < col2.length; ++i)
         {
            if (i > 0)
            {
               buf.append(' ');
            }

            toString(col2[i], buf);
         }
      }

      return buf.toString();
   }

   /**
    * Appends one field token to buf, writing a null field as an unquoted dash.
    */
   private static void toString(Object obj, StringBuilder buf)
   {
      if (obj == null)
      {
         buf.append('-');
         return;
      }

      String str = obj.toString();
      // A value equal to "-" reaches this point only if it came from a quoted literal, so it must
      // be written quoted as well.
      if ("-".equals(str))
      {
         // Quoted so that fromString() reads it back as a String composed
         // of a single "-" rather than as null.
         buf.append("\"-\"");
      }
      else
      {
         // StringUtil.quoteArgument handles spaces and quotes so that the value stays a single
         // argument.
         buf.append(StringUtil.quoteArgument(str));
      }
   }
}
