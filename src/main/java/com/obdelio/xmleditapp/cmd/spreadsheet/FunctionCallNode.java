/*
 * Holds a formula function call and renders it back as source text or translates it into XPath
 * text. Translation turns union, and and or into infix operators between parenthesized arguments,
 * and maps a few names to same-named functions. A name starting with an underscore becomes an
 * unprefixed hyphenated name, and every other function is placed in the xxefunc prefix.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class FunctionCallNode extends ExpressionNode {
   public FunctionCallNode(String name, ExpressionNode[] arguments) {
      super(Type.FUNCTION_CALL);

      // The name is lowercased once, so all matching below ignores how the name was cased in the
      // source text.
      this.name = name.toLowerCase();
      this.arguments = arguments;
   }

   public void toString(boolean pretty, CellRef reference, StringBuilder sb) {
      sb.append(name);
      sb.append('(');

      for(int i = 0; i < arguments.length; ++i) {
         if(i > 0) {
            sb.append(", ");
         }
         arguments[i].toString(pretty, reference, sb);
      }

      sb.append(')');
   }

   //--------------------------------------------------------------------------
   // Translation
   //--------------------------------------------------------------------------

   // Formula functions translated to XPath infix operators.
   private static final String[] FORMULA_FUNC_TO_XPATH_OP = {
      "union",       "|",
      "and",         "and",
      "or",          "or"
   };

   private static final String[] FORMULA_FUNC_TO_XPATH_FUNC = {
      "intersection", "intersection",
      "difference",   "difference",
      "not",          "not",

      "if",           "if"
   };

   public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder xp) {
      // Any function call marks the whole translation as dynamic, whatever the function is.
      dynamic[0] = true;

      // For and(a, b, c) this gives ((a) and (b) and (c)); with no arguments it gives ().
      for(int i = 0; i < FORMULA_FUNC_TO_XPATH_OP.length; i += 2) {
         if(name.equals(FORMULA_FUNC_TO_XPATH_OP[i])) {
            xp.append('(');

            for(int k = 0; k < arguments.length; ++k) {
               if(k > 0) {
                  xp.append(' ');
                  xp.append(FORMULA_FUNC_TO_XPATH_OP[i+1]);
                  xp.append(' ');
               }

               xp.append('(');
               arguments[k].translate(cellToVar, dynamic, xp);
               xp.append(')');
            }

            xp.append(')');
            return;
         }
      }

      // The lookup map is built on the first call that is not an operator and is then shared by
      // all nodes.
      if(formulaFuncToXPathFunc == null) {
         formulaFuncToXPathFunc = new HashMap<>();

         for(int i = 0; i < FORMULA_FUNC_TO_XPATH_FUNC.length; i += 2) {
            formulaFuncToXPathFunc.put(FORMULA_FUNC_TO_XPATH_FUNC[i],
                                       FORMULA_FUNC_TO_XPATH_FUNC[i+1]);
         }
      }

      String xpn = formulaFuncToXPathFunc.get(name);
      if(xpn == null) {
         // For example, _string_length becomes string-length, while a name made of a lone
         // underscore falls through to the prefixed form.
         if(name.startsWith("_") && name.length() > 1) {
            xp.append(name.substring(1).replace('_', '-'));
         } else {
            xp.append("xxefunc");
            xp.append(':');
            xp.append(name);
         }
      } else {
         xp.append(xpn);
      }

      xp.append('(');

      for(int i = 0; i < arguments.length; ++i) {
         if(i > 0) {
            xp.append(", ");
         }
         arguments[i].translate(cellToVar, dynamic, xp);
      }

      xp.append(')');
   }

   public Object check(Checker checker) {
      for(int i = 0; i < arguments.length; ++i) {
         Object o = arguments[i].check(checker);

         if(o != null) {
            return o;
         }
      }

      return checker.check(this);
   }

   //---

   public String name;
   public ExpressionNode[] arguments;

   static private HashMap<String, String> formulaFuncToXPathFunc = null;
}
