/*
 * Holds a formula made of several statements whose last one gives the result. It renders each
 * statement on its own line and marks the last with '=' in source text or "return " in the
 * translation. Checking visits every statement before the node itself.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class FormulaNode extends ExpressionNode {
   public FormulaNode(ExpressionNode[] statements) {
      super(Type.FORMULA);
      this.statements = statements;
   }

   public void toString(boolean pretty, CellRef reference, StringBuilder sb) {
      // For statements a and b this produces "a", a newline, then "=b".
      int n = statements.length-1;

      for(int i = 0; i <= n; ++i) {
         if(i == n) {
            sb.append('=');
         }

         statements[i].toString(pretty, reference, sb);

         if(i != n) {
            sb.append('\n');
         }
      }
   }

   public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder xp) {
      int n = statements.length-1;

      for(int i = 0; i <= n; ++i) {
         if(i == n) {
            xp.append("return ");
         }

         statements[i].translate(cellToVar, dynamic, xp);

         if(i != n) {
            xp.append('\n');
         }
      }
   }

   /**
    * Stops at the first statement whose check returns non-null and passes that result up
    * unchanged.
    */
   public Object check(Checker checker) {
      for(int i = 0; i < statements.length; ++i) {
         Object o = statements[i].check(checker);

         if(o != null) {
            return o;
         }
      }

      return checker.check(this);
   }

   public ExpressionNode[] statements;
}
