/*
 * Holds a greater-than comparison and writes it as a parenthesized a > b both in formula text and
 * in the translation, so grouping is kept without any operator priority logic.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class GreaterThanNode extends ExpressionNode {
   public GreaterThanNode(ExpressionNode operand1, ExpressionNode operand2) {
      super(Type.GREATER_THAN);
      this.operand1 = operand1;
      this.operand2 = operand2;
   }

   public void toString(boolean pretty, CellRef reference, StringBuilder sb) {
      sb.append('(');
      operand1.toString(pretty, reference, sb);
      sb.append(" > ");
      operand2.toString(pretty, reference, sb);
      sb.append(')');
   }

   public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder xp) {
      xp.append('(');
      operand1.translate(cellToVar, dynamic, xp);
      xp.append(" > ");
      operand2.translate(cellToVar, dynamic, xp);
      xp.append(')');
   }

   /**
    * Checks operand1, then operand2, then the node itself, and returns the first non-null result.
    */
   public Object check(Checker checker) {
      Object o = operand1.check(checker);

      if(o != null) {
         return o;
      }

      o = operand2.check(checker);

      if(o != null) {
         return o;
      }

      return checker.check(this);
   }

   public ExpressionNode operand1;
   public ExpressionNode operand2;
}
