package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class CommentLineNode extends ExpressionNode {
    public String line;

    public CommentLineNode(String line) {
        super(ExpressionNode.Type.COMMENT_LINE);
        this.line = line;
    }

    public void toString(
        boolean pretty, CellRef reference, StringBuilder buf) {

        buf.append(line);
    }

    public void translate(
        HashMap<String, Object[]> cellToVar, boolean[] dynamic,
        StringBuilder buf) {

        // The line is written as an XML comment, where "--" or a final '-' is malformed, so a space
        // follows each '-' that precedes another '-' or ends the line.
        buf.append("<!--");
        buf.append(line.replaceAll("-(?=-|$)", "- "));
        buf.append("-->");
    }

    public Object check(Checker checker) {
        return checker.check(this);
    }
}
