package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class CommentLineNode extends ExpressionNode {
    public String line;

    public CommentLineNode(String line) {
        super(ExpressionNode.Type.COMMENT_LINE);
        this.line = line;
    }

    public void toString(
        boolean compact, CellRef base, StringBuilder buf) {

        buf.append(line);
    }

    public void translate(
        HashMap<String, Object[]> symbols, boolean[] haveForEach,
        StringBuilder buf) {

        // The line is written as an XML comment, so text containing "--" would produce a malformed
        // comment.
        buf.append("<!--");
        buf.append(line);
        buf.append("-->");
    }

    public Object check(Checker checker) {
        return checker.check(this);
    }
}
