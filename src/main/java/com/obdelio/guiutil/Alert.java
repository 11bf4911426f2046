package com.obdelio.guiutil;

import com.obdelio.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * A collection of static methods for showing error, warning, information and
 * confirmation dialogs.
 * 
 * <p>The methods of this class call the methods of <code>JOptionPane</code>.
 * But, first the passed message is autowrapped so that is does not occupy the
 * full width of screen.

 * <p>And if the hosting application sets the console app mode by calling
 * <code>Alert.setConsoleApp(true)</code>, the methods of this class degrade to
 * printing on the standard error or output.
 * 
 * <p>The hosting application should eventually use the shortcuts for the most
 * common labels. Here are some examples: 
 * <blockquote><pre><code>
 * JOptionPane.showMessageDialog(owner, message, Msg.msg("error"), JOptionPane.ERROR_MESSAGE);
 * </code></pre></blockquote>
 * can be replaced by public static void showError(Component owner, String message):
 * <blockquote><pre><code>
 * Alert.showError(owner, message);
 * </code></pre></blockquote>
 */
public final class Alert {
    /**
     * Label for a {@link javax.swing.JOptionPane#ERROR_MESSAGE} dialog.
     * "Error" in English.
     */
    public static final String ERROR_LABEL =
    Msg.msg("error");

    /**
     * Label for a {@link javax.swing.JOptionPane#WARNING_MESSAGE} dialog.
     * "Warning" in English.
     */
    public static final String WARNING_LABEL =
    Msg.msg("warning");

    /**
     * Label for a {@link javax.swing.JOptionPane#INFORMATION_MESSAGE} dialog.
     * "Info" in English.
     */
    public static final String INFO_LABEL =
    Msg.msg("info");

    /**
     * Label for a confirmation dialog. "Confirm" in English.
     */
    public static final String CONFIRM_LABEL =
    Msg.msg("confirm");

    //------------------------------------------------------------------------
    
    private static boolean isConsoleApp;
    
    /**
     * The message is wrapped and truncated before it is shown.
     */
    public static void showError(Component owner, String message) {
        showAlert(owner, message, JOptionPane.ERROR_MESSAGE);
    }
    
    public static void showWarning(Component owner, String message) {
        showAlert(owner, message, JOptionPane.WARNING_MESSAGE);
    }
    
    public static void showInfo(Component owner, String message) {
        showAlert(owner, message, JOptionPane.INFORMATION_MESSAGE);
    }
    
    private static void showAlert(Component owner, String message,
                                  int messageType) {
        message = checkMessage(message, MAX_LINE_LENGTH, MAX_NR_LINES);
        showAlert(owner, (Object) message, messageType);
    }

    /**
     * Limits applied to every plain-text message this class shows.
     */
    private static final int MAX_LINE_LENGTH = 128;
    private static final int MAX_NR_LINES = 50;
    
    /**
     * Wraps the lines of the specified message which are longer than
     * <code>maxLineLength</code> and truncates the message after
     * <code>maxNrLines</code> lines.
     */
    public static String checkMessage(String message,
                                      int maxLineLength, int maxNrLines) {
        StringBuilder buf = new StringBuilder();

        int nrLines = 0;
        
        // Splits only on '\n'; a line with no space is kept whole even when longer than
        // maxLineLength.
        String[] lines = StringUtil.split(message, '\n');
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            
            if (i > 0)
                buf.append('\n');
                  
            if (line.length() > maxLineLength &&
                // Some lines cannot be split.
                line.indexOf(' ') >= 0) {
                
                int column = 0;
                
                // Runs of spaces collapse because empty tokens are skipped. A single token longer
                // than the limit still goes on its own line, unbroken.
                StringTokenizer st = new StringTokenizer(line, " ");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    
                    int len = token.length();
                    // A token that would overflow starts a new line, and each completed line
                    // counts toward maxNrLines. For example, with a limit of 10, "aaaa bbbb cccc"
                    // becomes "aaaa bbbb" and "cccc".
                    if (column + len > maxLineLength) {
                        if (column > 0) {
                            buf.append('\n');
                            column = 0;
                            ++nrLines;
                            // When the limit is reached in mid-line, the remaining tokens and
                            // lines are dropped without any marker.
                            if (nrLines >= maxNrLines)
                                break;
                        }
                    } else {
                        if (column > 0) {
                            buf.append(' ');
                            ++column;
                        }
                    }
                    
                    buf.append(token);
                    column += len;
                }

                if (column > 0)
                    ++nrLines;
            } else {
                buf.append(line);
                ++nrLines;
            }
            
            if (nrLines >= maxNrLines)
                break;
        }
        
        return buf.toString();
    }

    //------------------------------------------------------------------------

    /**
     * Specifies if this application is a console app.
     *
     * <p>When this application is a console app, the methods of this class
     * degrade to printing on the standard error or output. The default is
     * false.
     */
    public static void setConsoleApp(boolean value) {
        Alert.isConsoleApp = value;
    }

    /**
     * Returns <code>true</code> when <code>setConsoleApp(true)</code> has been
     * previously called.
     */
    public static boolean isConsoleApp() {
        return isConsoleApp;
    }
    
    //------------------------------------------------------------------------

    /**
     * Finds an anchor component for the alert dialog and calls
     * JOptionPane.showMessageDialog(), or prints the message when there is
     * no anchor and this is a console app.
     */
    private static void showAlert(Component owner, Object message,
                                  int messageType) {
        // Any type other than information or warning is titled as an error.
        String title =
            (messageType == JOptionPane.INFORMATION_MESSAGE ? INFO_LABEL :
             messageType == JOptionPane.WARNING_MESSAGE ? WARNING_LABEL :
             ERROR_LABEL);
        
        // A dialog can be attached either to an Applet or to another Dialog or
        // to a Frame.
        Component anchor = AWTUtil.getDialogAnchor(owner);            

        // Printing replaces the dialog only when no anchor is found and console mode is on.
        // Otherwise the dialog is shown, with a null parent if no anchor was found. Information
        // goes to stdout and the other types to stderr.
        if (anchor == null && isConsoleApp) {
            if (messageType == JOptionPane.INFORMATION_MESSAGE)
                System.out.println(message.toString());
            else
                System.err.println(message.toString());
        } else {
            JOptionPane.showMessageDialog(anchor, message,
                                          title, messageType);
        }
    }

    //------------------------------------------------------------------------
    
    public static boolean confirm(Component owner, String message) {
        return confirm(owner, message, false);
    }
    
    public static boolean approve(Component owner, String message) {
        return confirm(owner, message, true);
    }

    /**
     * An approval uses Yes/No and a confirmation uses OK/Cancel. Closing the dialog returns false
     * in both cases.
     */
    private static boolean confirm(Component owner, String message,
                                   boolean isApprove) {
        message = checkMessage(message, MAX_LINE_LENGTH, MAX_NR_LINES);
        
        int rv = JOptionPane.showConfirmDialog(
            AWTUtil.getDialogAnchor(owner),
            message, CONFIRM_LABEL,
            (isApprove ?
             JOptionPane.YES_NO_OPTION :
             JOptionPane.OK_CANCEL_OPTION));
        
        if (isApprove)
            return (rv == JOptionPane.YES_OPTION);
        else
            return (rv == JOptionPane.OK_OPTION);
    }

    /**
     * Shows a confirm dialog having the specified content (e.g. made by
     * createTextContent) and option type (a JOptionPane option type such
     * as YES_NO_OPTION). Returns JOptionPane's answer.
     */
    public static int showConfirm(Component owner, Object message,
                                  int optionType) {
        return JOptionPane.showConfirmDialog(AWTUtil.getDialogAnchor(owner),
                                             message, CONFIRM_LABEL,
                                             optionType);
    }

    /**
     * Shows a confirm dialog displaying the specified message and having the
     * specified option type (a JOptionPane option type such as
     * YES_NO_CANCEL_OPTION). Returns JOptionPane's answer.
     */
    public static int confirm(Component owner, String message,
                              int optionType) {
        message = checkMessage(message, MAX_LINE_LENGTH, MAX_NR_LINES);
        return showConfirm(owner, message, optionType);
    }

    //------------------------------------------------------------------------

    /**
     * Shows an error dialog whose content is a text composed of multiple
     * paragraphs separated by blank lines.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param pars an array of string representing the paragraphs in the bottom
     * part of this dialog.
     */
    public static void showError(Component owner,
                                 String message,
                                 String[] pars) {
        // The paragraphs are shown wrapped, in a 25 by 80 text area.
        String text = concatLines(pars);
        showError(owner, message, text, true, 25, 80);
    }

    /**
     * Shows a warning dialog whose content is a text composed of multiple
     * paragraphs separated by blank lines.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param pars an array of string representing the paragraphs in the bottom
     * part of this dialog.
     */
    public static void showWarning(Component owner,
                                   String message,
                                   String[] pars) {
        String text = concatLines(pars);
        showWarning(owner, message, text, true, 25, 80);
    }

    /**
     * Shows an information dialog whose content is a text composed of multiple
     * paragraphs separated by blank lines.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param pars an array of string representing the paragraphs in the bottom
     * part of this dialog.
     */
    public static void showInfo(Component owner,
                                String message,
                                String[] pars) {
        String text = concatLines(pars);
        showInfo(owner, message, text, true, 25, 80);
    }

    /**
     * Each text is followed by a blank line, the last one included. For example, {"a","b"} gives
     * "a\n\nb\n\n".
     */
    public static final String concatLines(String[] texts) {
        StringBuilder buf = new StringBuilder();
    	for (String text: texts) {
    		buf.append(text);
    		buf.append("\n\n");    		
    	}
    	
    	return buf.toString();
    }

    //------------------------------------------------------------------------

    /**
     * Shows an error dialog whose content is a text contained in a scrolling
     * JTextArea.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param text used in the bottom part (the detail part) of this dialog.
     * @param wrapText if the detail <code>text</code> must be wrapped in the
     * JTextArea.
     * @param rows initial number of text rows visible in the JTextArea.
     * @param columns initial number of text columns visible in the JTextArea.
     */
    public static void showError(Component owner,
                                 String message,
                                 String text,
                                 boolean wrapText,
                                 int rows, int columns) {

        Object[] components = createTextContent(
            message, text, wrapText, rows, columns);
        showAlert(owner, components, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a warning dialog whose content is a text contained in a scrolling
     * JTextArea.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param text used in the bottom part (the detail part) of this dialog.
     * @param wrapText if the detail <code>text</code> must be wrapped in the
     * JTextArea.
     * @param rows initial number of text rows visible in the JTextArea.
     * @param columns initial number of text columns visible in the JTextArea.
     */
    public static void showWarning(Component owner,
                                   String message,
                                   String text,
                                   boolean wrapText,
                                   int rows, int columns) {

        Object[] components = createTextContent(
            message, text, wrapText, rows, columns);
        showAlert(owner, components, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shows an information dialog whose content is a text contained in a
     * scrolling JTextArea.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param text used in the bottom part (the detail part) of this dialog.
     * @param wrapText if the detail <code>text</code> must be wrapped in the
     * JTextArea.
     * @param rows initial number of text rows visible in the JTextArea.
     * @param columns initial number of text columns visible in the JTextArea.
     */
    public static void showInfo(Component owner,
                                String message,
                                String text,
                                boolean wrapText,
                                int rows, int columns) {

        Object[] components = createTextContent(
            message, text, wrapText, rows, columns);
        showAlert(owner, components, JOptionPane.INFORMATION_MESSAGE);
    }

    public static Object[] createTextContent(
        String message, String text, boolean wrapText, int rows, int columns) {

        // Only the top message is limited; the detail text is shown in full in the scrolling area.
        message = checkMessage(message, MAX_LINE_LENGTH, MAX_NR_LINES);

        JTextArea ta = new JTextArea(text, rows, columns);

        Font f = ta.getFont();
        // Unwrapped text uses a monospaced font so that column layout is preserved. The size is
        // two points below the default, but never under 12.
        String name = (wrapText ? f.getFamily() : Font.MONOSPACED);
        ta.setFont(new Font(name, Font.PLAIN, Math.max(12, f.getSize()-2)));
        
        ta.setEditable(false);
        ta.setLineWrap(wrapText);
        ta.setWrapStyleWord(wrapText);

        MultiLineJLabel label = new MultiLineJLabel(message);

        JScrollPane scrollPane = new JScrollPane(ta);

        return new Object[] { label, scrollPane };
    }

    //------------------------------------------------------------------------

    /**
     * Shows an error dialog whose content is an HTML document contained in a
     * scrolling JEditorPane.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param html HTML document used in the bottom part (the detail part) of
     * this dialog.
     * @param width initial width of the scrolling JEditorPane.
     * @param height initial height of the scrolling JEditorPane.
     */
    public static void showErrorHTML(Component owner,
                                     String message,
                                     String html,
                                     int width, int height) {
        Object[] components = createHTMLContent(message, html, width, height);
        showAlert(owner, components, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a warning dialog whose content is an HTML document contained in a
     * scrolling JEditorPane.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param html HTML document used in the bottom part (the detail part) of
     * this dialog.
     * @param width initial width of the scrolling JEditorPane.
     * @param height initial height of the scrolling JEditorPane.
     */
    public static void showWarningHTML(Component owner,
                                       String message,
                                       String html,
                                       int width, int height) {
        Object[] components = createHTMLContent(message, html, width, height);
        showAlert(owner, components, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shows an information dialog whose content is an HTML document contained
     * in a scrolling JEditorPane.
     *
     * @param owner AWT component owning this dialog.
     * @param message used in the top part of this dialog.
     * @param html HTML document used in the bottom part (the detail part) of
     * this dialog.
     * @param width initial width of the scrolling JEditorPane.
     * @param height initial height of the scrolling JEditorPane.
     */
    public static void showInfoHTML(Component owner,
                                    String message,
                                    String html,
                                    int width, int height) {
        Object[] components = createHTMLContent(message, html, width, height);
        showAlert(owner, components, JOptionPane.INFORMATION_MESSAGE);
    }

    public static Object[] createHTMLContent(String message, String html,
                                             Dimension size) {
        return createHTMLContent(message, html, size.width, size.height);
    }

    public static Object[] createHTMLContent(String message, String html,
                                             int width, int height) {
        message = checkMessage(message, MAX_LINE_LENGTH, MAX_NR_LINES);
        
        JEditorPane ep = new JEditorPane();

        // The stylesheet is fetched from the pane's own HTML kit, so the body font rule applies to
        // the content read below.
        HTMLEditorKit kit = (HTMLEditorKit)
        ep.getEditorKitForContentType("text/html");
        StyleSheet css = kit.getStyleSheet();
        css.addRule("body { font-family: sans-serif; font-size: 12pt; }");
        ep.setEditorKit(kit);

        ep.setEditable(false);
        try {
            // A read failure is ignored and leaves the pane empty.
            ep.read(new StringReader(html), null);
        } catch (IOException e) {
        }

        JScrollPane scrollPane = new JScrollPane(ep);
        scrollPane.setPreferredSize(new Dimension(width, height));

        // Requests the top of the document so the scroll pane opens at its start rather than its
        // end.
        ep.scrollRectToVisible(new Rectangle(0, 0, 10, 10));

        MultiLineJLabel label = new MultiLineJLabel(message);

        return new Object[] { label, scrollPane };
    }
}
