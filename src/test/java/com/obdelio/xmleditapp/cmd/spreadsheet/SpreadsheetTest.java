/*
 * Computes formulas held in xxe-formula processing instructions of documents written to temporary
 * files and loaded. Documents with tables are shown in a styled view laid out with a small
 * stylesheet, because cell references find their cells through the table's view. SpreadsheetHelper
 * attaches a Spreadsheet as a document property. recalc writes each computed value as a text node
 * right after its processing instruction, and value reads it back. Parser tests check parsed trees
 * and where parse errors are reported; the others cover configuration functions and the column and
 * row labels toggle.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmleditapp.cmd.helper.Fail;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.SpreadsheetFunctionsInfo;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The formulas of a table, as the spreadsheet commands compute them: SetFormula attaches a
 * Spreadsheet to the document with SpreadsheetHelper, the "spreadsheet recalc" command
 * (SpreadsheetControl) recalculates it.
 */
public class SpreadsheetTest
{
    /**
     * Minimal stylesheet giving sheet and p block layout, and table, row and cell table layout.
     */
    private static final String CSS =
        "sheet, p { display: block; }\n" +
        "table { display: table; }\n" +
        "row { display: table-row; }\n" +
        "cell { display: table-cell; }\n";

    private static String formula(String formula)
    {
        // The formula is placed in a single-quoted pseudo-attribute, so it must not contain a
        // single quote; callers write & and > as entities.
        return "<?xxe-formula formula='" + formula + "'?>";
    }

    private static File write(String xml) throws Exception
    {
        File file = File.createTempFile("sheet", ".xml");
        // Deleted when the JVM exits; the tests do not remove these files themselves.
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file;
    }

    private static Document load(String xml) throws Exception
    {
        return new DocumentLoader().load(write(xml));
    }

    /**
     * Shows the document in a styled view laid out at a given width, as the editor does: cell
     * references find their cells through the table's view.
     */
    private static StyledDocumentView show(Document doc) throws Exception
    {
        // Registers the commands on every call; tests that build no view rely on their own
        // registration or none.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();

        StyledDocumentView view = DocumentViews.styledView(
            doc, new StyleSheetLoader().load(CSS, new URL("file:/tmp/sheet.css"), null));
        // Laid out at width 800 before any recalculation, since references are resolved through
        // the table's view.
        view.layout(800, -1);
        return view;
    }

    private static Spreadsheet spreadsheet(Document doc)
    {
        // Null until SpreadsheetHelper.setSpreadsheet has run on the document.
        return (Spreadsheet) doc.getProperty(Constants.SPREADSHEET_PROPERTY);
    }

    /**
     * The value the spreadsheet wrote after the formula PI of this element.
     */
    private static String value(Element element)
    {
        // The formula PI must be the first child. The value is the next sibling when that is text,
        // otherwise null, as it is for a formula that failed to parse.
        Node pi = element.getFirstChild();
        assertTrue(pi instanceof ProcessingInstruction);
        Node text = pi.getNextSibling();
        return (text instanceof Text) ? ((Text) text).getText() : null;
    }

    @Test
    public void formulasOfATableAreComputed() throws Exception
    {
        // The Personal edition keeps the commands' names for Fail.
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
        // Both names resolve to Fail commands, so the test drives SpreadsheetHelper and
        // SpreadsheetControl directly.
        assertTrue(Commands.getCommand("setFormula") instanceof Fail);
        assertTrue(Commands.getCommand("spreadsheet") instanceof Fail);

        // Cells: A1=1, B1=2, A2=3, B2=4. C2 = 1+2+3+4 = 10, and C1 = C2 + 1 = 11. A3 = round(4, 0)
        // & "x" = 4x. B3 counts nine cell elements. C3 compares C1 = 11 with limit = 10, giving
        // big. The p outside doubles C1: 22.
        Document doc = load(
            "<sheet><table xml:id='prices'>" +
            "<row><cell>1</cell><cell>2</cell><cell>" + formula("=C2 + 1") + "</cell></row>" +
            "<row><cell>3</cell><cell>4</cell><cell>" + formula("=sum(A1:B2)") + "</cell></row>" +
            "<row><cell>" + formula("=round(sqrt(16), 0) &amp; \"x\"") + "</cell>" +
            "<cell>" + formula("=`count(//cell)`") + "</cell>" +
            "<cell>" + formula("# a comment line\nlimit = 10\n=if(C1 &gt; limit, \"big\", \"small\")") +
            "</cell></row>" +
            "</table><p>" + formula("=\"prices\"!$C$1 * 2") + "</p></sheet>");
        StyledDocumentView view = show(doc);

        // A view panel is passed here; the other tests pass null and call recalc on the
        // Spreadsheet directly.
        SpreadsheetHelper.setSpreadsheet(doc, view.getPanel());
        SpreadsheetControl control = new SpreadsheetControl();
        // prepare must accept recalc before execute is called.
        assertTrue(control.prepare(view, "recalc", -1, -1));
        control.execute(view, "recalc", -1, -1);

        Element table = doc.getRootElement().getChildElement(0);
        Element c1 = table.getChildElement(0).getChildElement(2);
        Element c2 = table.getChildElement(1).getChildElement(2);
        Element[] row3 = table.getChildElement(2).getChildElements();

        // C1 refers to C2, which comes after it: the recalculation goes on until nothing changes.
        assertEquals("10", value(c2));
        assertEquals("11", value(c1));
        assertEquals("4x", value(row3[0]));
        assertEquals("9", value(row3[1]));
        assertEquals("big", value(row3[2]));
        // Outside the table, a reference names the table by its ID.
        assertEquals("22", value(doc.getRootElement().getChildElement(1)));

        // Fields are looked up by their processing instruction; a computed field is ACTIVE and its
        // status line is its formula text.
        Spreadsheet.Field field = spreadsheet(doc).getField(
            (ProcessingInstruction) c2.getFirstChild());
        assertEquals(Spreadsheet.Status.ACTIVE, field.getStatus());
        assertEquals("=sum(A1:B2)", field.getStatusLine());

        // A changed cell is taken into account by the next recalculation.
        ((Text) table.getChildElement(0).getChildElement(0).getFirstChild()).setText("5");
        // With A1 now 5: C2 = 5+2+3+4 = 14, C1 = 15, and the outside p = 30.
        control.execute(view, "recalc", -1, -1);
        assertEquals("14", value(c2));
        assertEquals("30", value(doc.getRootElement().getChildElement(1)));
    }

    /**
     * Printed trees show the grouping with parentheses; % follows its operand as a postfix, as in
     * ((4 ^ 2))%.
     */
    @Test
    public void operatorsGroupByPrecedence() throws Exception
    {
        // Comparisons bind loosest, then "&", "+" "-", "*" "/", "%", "^", unary minus.
        assertEquals("=((1 & (2 + (3 * ((4 ^ 2))%))) = -5)",
                     Parser.parse("=1 & 2 + 3 * 4 ^ 2 % = -5").toString());
        // Binary operators group from left to right; "-" before a number binds tighter than "^".
        assertEquals("=((8 - 2) - (1 / (-2 ^ 2)))",
                     Parser.parse("=8-2-1/(-2^2)").toString());
    }

    @Test
    public void referencesAndNames() throws Exception
    {
        // One formula with each reference form: ranges with $ on absolute parts, whole columns,
        // whole rows, the $[row,column] offset form, a cell qualified by a table ID, a function
        // call and a plain name.
        FormulaNode formula = Parser.parse(
            "=sum(A1:$B$2, C:$D, 2:3, $[,-1]:$[,+1], \"t\"!A1, log10(x1), total)");
        ExpressionNode[] args = ((FunctionCallNode) formula.statements[0]).arguments;

        CellsReferenceNode range = (CellsReferenceNode) args[0];
        assertEquals(CellRef.Type.RELATIVE, range.ref1.rowType);
        assertEquals(CellRef.Type.ABSOLUTE, range.ref2.columnType);
        // Rows and columns count from 1: B is column 2 and D column 4.
        assertEquals(2, range.ref2.row);
        assertEquals(CellRef.Type.UNSPECIFIED, ((CellsReferenceNode) args[1]).ref1.rowType);
        assertEquals(4, ((CellsReferenceNode) args[1]).ref2.column);
        assertEquals(CellRef.Type.UNSPECIFIED, ((CellsReferenceNode) args[2]).ref2.columnType);
        assertEquals(CellRef.Type.OFFSET, ((CellsReferenceNode) args[3]).ref1.columnType);
        // In $[,-1] the row part is empty and the column offset is -1.
        assertEquals(-1, ((CellsReferenceNode) args[3]).ref1.column);
        assertEquals("t", ((CellsReferenceNode) args[4]).tableID);

        // A word which is also a cell is one, unless it calls a function.
        FunctionCallNode log = (FunctionCallNode) args[5];
        assertEquals("log10", log.name);
        assertTrue(log.arguments[0] instanceof CellsReferenceNode);
        assertTrue(args[6] instanceof VariableReferenceNode);

        // The form written back with a base cell parses to the same formula.
        CellRef base = new CellRef(3, CellRef.Type.ABSOLUTE, 3, CellRef.Type.ABSOLUTE);
        String written = formula.toString(false, base);
        assertEquals(written, Parser.parse(written).toString(false, base));
    }

    @Test
    public void errorsTellWhere() throws Exception
    {
        ParseException e = parseError("x = 1\n=sum(A1:B2");
        assertEquals(2, ParserUtil.getLine(e));
        assertEquals(11, ParserUtil.getColumn(e));
        assertTrue(e.getMessage(), e.getMessage().contains("\")\""));

        // An operator without its operand, and a formula without its final "=" line.
        e = parseError("=1 +");
        // =1 + has four characters, so column 5 is the end of input.
        assertEquals(5, ParserUtil.getColumn(e));
        e = parseError("# only a comment");
        // Only a comment, so the parser reaches the end while still expecting a formula line, and
        // the next token is EOF.
        assertEquals("<EOF>", e.tokenImage[e.currentToken.next.kind]);

        // A reference to no cell is reported where it stands.
        e = parseError("=1 + A0");
        // A0 starts at column 6; rows count from 1, so row 0 is no cell.
        assertEquals(6, ParserUtil.getColumn(e));

        try {
            // @ is not a token, so the token manager fails rather than the parser, and it reports
            // column 4.
            Parser.parse("=1 @ 2");
            fail();
        } catch (TokenMgrError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("column 4"));
        }
        try {
            // An unterminated string also fails in the token manager.
            Parser.parse("=\"abc");
            fail();
        } catch (TokenMgrError expected) {
        }
    }

    private static ParseException parseError(String formula)
    {
        try {
            Parser.parse(formula);
        } catch (ParseException e) {
            return e;
        }
        // Reached only when the formula parsed; fail throws, so the null return is never used.
        fail(formula);
        return null;
    }

    @Test
    public void badFormulasAreReportedOnTheirField() throws Exception
    {
        // No tables here: =A1 fails during evaluation, =nosuch(1) fails at parse time, and sqrt of
        // a string fails during evaluation.
        Document doc = load(
            "<sheet><p>" + formula("=sum(1, 2") + "</p>" +
            "<p>" + formula("=sqrt(\"abc\")") + "</p>" +
            "<p>" + formula("=nosuch(1)") + "</p>" +
            "<p>" + formula("=A1") + "</p>" +
            "<p>" + formula("=1 + 1") + "</p></sheet>");
        // No view is passed; the document has no table for references to go through.
        SpreadsheetHelper.setSpreadsheet(doc, null);
        Spreadsheet spreadsheet = spreadsheet(doc);
        spreadsheet.recalc();

        Element[] p = doc.getRootElement().getChildElements();
        Spreadsheet.Field syntax = field(spreadsheet, p[0]);
        assertEquals(Spreadsheet.Status.PARSE_ERROR, syntax.getStatus());
        // =sum(1, 2 has nine characters, so column 10 is the end of input.
        assertTrue(syntax.getStatusLine(),
                   syntax.getStatusLine().contains("line 1, column 10"));

        Spreadsheet.Field notANumber = field(spreadsheet, p[1]);
        assertEquals(Spreadsheet.Status.EVAL_ERROR, notANumber.getStatus());
        assertTrue(notANumber.getStatusLine(), notANumber.getStatusLine().contains("abc"));

        assertEquals(Spreadsheet.Status.PARSE_ERROR, field(spreadsheet, p[2]).getStatus());

        // A cell reference needs a table around the formula.
        Spreadsheet.Field outside = field(spreadsheet, p[3]);
        assertEquals(Spreadsheet.Status.EVAL_ERROR, outside.getStatus());
        assertTrue(outside.getStatusLine(), outside.getStatusLine().contains("\"A1\""));

        // The other formulas are computed all the same.
        assertEquals("2", value(p[4]));
        // A field that failed to parse gets no value text after its PI.
        assertNull(value(p[0]));
    }

    private static Spreadsheet.Field field(Spreadsheet spreadsheet, Element element)
    {
        return spreadsheet.getField((ProcessingInstruction) element.getFirstChild());
    }

    @Test
    public void functionsOfAConfigurationAreCalled() throws Exception
    {
        String function =
            "<function><name>twice</name><parameters>n</parameters>" +
            "<category>Mine</category><description>Twice n.</description>" +
            "<macro>=n * 2</macro></function>";
        // The definitions are read from a file at a Location; twice takes parameter n, and its
        // body is a formula macro.
        SpreadsheetFunctionsInfo info = new SpreadsheetFunctionsInfo(new Location[] {
            new Location(write("<functions>" + function + "</functions>").toURI().toURL())
        });
        // Compiled functions, or null when the definitions were rejected, as the check at the end
        // shows.
        FormulaFunctions functions = info.getFormulaFunctions();
        assertEquals(0, info.getFormulaFunctionsErrors().length);

        // As the editor does for a document of this configuration.
        Document doc = load("<sheet><p>" + formula("=twice(sum(1, 2)) &amp; \"!\"") + "</p></sheet>");
        // sum(1, 2) = 3, twice gives 6, and & appends !, giving 6!.
        doc.putProperty(Constants.FORMULA_FUNCTIONS_PROPERTY, functions);
        SpreadsheetHelper.setSpreadsheet(doc, null);
        spreadsheet(doc).recalc();
        assertEquals("6!", value(doc.getRootElement().getChildElement(0)));

        // Only the predefined functions may run Java code of the editor.
        info = new SpreadsheetFunctionsInfo(new Location[] {
            new Location(write("<functions>" + function.replace(
                "<macro>=n * 2</macro>", "<runtime/>") + "</functions>").toURI().toURL())
        });
        // A definition with runtime in place of macro is refused: there are no functions and
        // exactly one error.
        assertNull(info.getFormulaFunctions());
        assertEquals(1, info.getFormulaFunctionsErrors().length);
    }

    @Test
    public void columnRowLabelsTurnedOnStayOn() throws Exception
    {
        StyledDocumentView view = show(load("<sheet><table><row><cell>1</cell></row></table></sheet>"));
        ShowColumnRowLabels labels = new ShowColumnRowLabels();
        // on turns the labels on. A null parameter then returns the current state, and toggle
        // returns the new one.
        labels.execute(view, "on", -1, -1);
        assertEquals(Boolean.TRUE, labels.execute(view, null, -1, -1));
        assertEquals(Boolean.FALSE, labels.execute(view, "toggle", -1, -1));
    }
}
