/*
 * Shows modal Swing option panes for errors, warnings, information and confirmations, titled with
 * localized labels and parented by AWTUtil.getDialogAnchor. Plain text messages first pass through
 * checkMessage, which wraps them at 128 columns and cuts them at 50 lines. The detailed and HTML
 * variants build a two-element message: a MultiLineJLabel above a scrollable, read-only text or
 * HTML pane. Every show method ends in the private showAlert(Component, Object, int), which picks
 * the title from the message type.
 */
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

public final class Alert {
    /**
     * The labels are looked up through Msg once, when the class initializes.
     */
    public static final String ERROR_LABEL = Msg.msg("error");
    public static final String WARNING_LABEL = Msg.msg("warning");
    public static final String INFO_LABEL = Msg.msg("info");
    public static final String CONFIRM_LABEL = Msg.msg("confirm");

    public static void showError(Component comp, String msg) {
        showAlert(comp, msg, JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component comp, String msg) {
        showAlert(comp, msg, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component comp, String msg) {
        showAlert(comp, msg, JOptionPane.INFORMATION_MESSAGE);
    }

    private static void showAlert(Component comp, String msg, int type) {
        msg = checkMessage(msg, 128, 50);
        // The cast selects the Object overload; without it this method would call itself forever.
        showAlert(comp, (Object) msg, type);
    }

    /**
     * Lines longer than lineLength that contain a space are rewrapped at spaces. Other lines are
     * kept whole, and a single word longer than lineLength still gets its own line. Runs of spaces
     * collapse to one, because StringTokenizer skips empty tokens. Output stops once maxLines
     * lines have been counted.
     */
    public static String checkMessage(String msg, int lineLength, int maxLines) {
        StringBuilder buf = new StringBuilder();

        int nlines = 0;

        String[] lines = StringUtil.split(msg, '\n');
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];

            if (i > 0) {
                buf.append('\n');
            }

            if (line.length() > lineLength && line.indexOf(' ') >= 0) {
                int col = 0;

                StringTokenizer st = new StringTokenizer(line, " ");
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken();

                    int len = tok.length();
	            // A token that would overflow starts a new line. At column 0 it is appended whole
	            // even if it is too long.
	            if (col + len > lineLength) {
                        if (col > 0) {
                            buf.append('\n');
                            col = 0;
                            // Example with lineLength 10 and "aaaa bbbb cccc": "aaaa bbbb" reaches
                            // column 9, then 9+4 > 10 breaks the line, so the result is "aaaa
                            // bbbb\ncccc" with nlines 2.
                            if (++nlines >= maxLines) {
                                break;
                            }
                        }
                    } else if (col > 0) { // col + len <= lineLength
                        buf.append(' ');
                        ++col;
                    }

                    buf.append(tok);
                    col += len;
                }
                if (col > 0) {
                    ++nlines;
                }
            } else {
                buf.append(line);
                ++nlines;
            }

            // This also leaves the outer loop, so any later input lines are dropped.
            if (nlines >= maxLines) {
                break;
            }
        }

        return buf.toString();
    }

    private static void showAlert(Component comp, Object msg, int type) {
        String title;
        // Unknown message types get the error title.
        switch (type) {
        case JOptionPane.INFORMATION_MESSAGE:
            title = INFO_LABEL;
            break;
        case JOptionPane.WARNING_MESSAGE:
            title = WARNING_LABEL;
            break;
        case JOptionPane.ERROR_MESSAGE:
        default:
            title = ERROR_LABEL;
            break;
        }

        JOptionPane.showMessageDialog(AWTUtil.getDialogAnchor(comp), msg, title, type);
    }

    // ---

    public static boolean confirm(Component comp, String msg) {
        return confirm(comp, msg, false);
    }

    public static boolean approve(Component comp, String msg) {
        return confirm(comp, msg, true);
    }

    private static boolean confirm(Component comp, String msg, boolean approve) {
        msg = checkMessage(msg, 128, 50);

        // approve asks Yes/No and confirm asks OK/Cancel. YES_OPTION and OK_OPTION are both 0, so
        // one comparison covers both. Closing the dialog returns false.
        int n = JOptionPane.showConfirmDialog(AWTUtil.getDialogAnchor(comp), msg, CONFIRM_LABEL,
                                              (approve ? JOptionPane.YES_NO_OPTION : JOptionPane.OK_CANCEL_OPTION));

        if (approve) {
            return (n == JOptionPane.YES_OPTION);
        } else {
            return (n == JOptionPane.YES_OPTION);
        }
    }

    // ---

    public static void showError(Component comp, String message, String[] details) {
        // Uses a proportional font and a 25-row, 80-column text area.
        showError(comp, message, concatLines(details), true, 25, 80);
    }

    public static void showWarning(Component comp, String message, String[] details) {
        showWarning(comp, message, concatLines(details), true, 25, 80);
    }

    public static void showInfo(Component comp, String message, String[] details) {
        showInfo(comp, message, concatLines(details), true, 25, 80);
    }

    /**
     * Every detail is followed by a blank line, including the last: {"a","b"} gives "a\n\nb\n\n",
     * and an empty array gives "".
     */
    public static final String concatLines(String[] details) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < details.length; ++i) {
            buf.append(details[i]);
            // Some empty lines.
            buf.append('\n');
            buf.append('\n');
        }
        return buf.toString();
    }

    public static void showError(Component comp, String message, String details,
                                 boolean proportionalFont, int rows, int columns) {
        Object[] components = createTextContent(message, details, proportionalFont,
                                                rows, columns);
        showAlert(comp, components, JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component comp, String message, String details,
                                   boolean proportionalFont, int rows, int columns) {
        Object[] components = createTextContent(message, details, proportionalFont,
                                                rows, columns);
        showAlert(comp, components, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component comp, String message, String details,
                                boolean proportionalFont, int rows, int columns) {
        Object[] components = createTextContent(message, details, proportionalFont,
                                                rows, columns);
        showAlert(comp, components, JOptionPane.INFORMATION_MESSAGE);
    }

    public static Object[] createTextContent(String message, String details,
                                             boolean proportionalFont, int rows, int columns) {
        message = checkMessage(message, 128, 50);

        JTextArea ta = new JTextArea(details, rows, columns);

        // Adjust font.
        Font ff = ta.getFont();
        String fontFamily = (proportionalFont ?
                             ff.getFamily() : "Monospaced");
        // The font is two points smaller than the default but never below 12: 13 gives 12 and 16
        // gives 14.
        ta.setFont(new Font(fontFamily, Font.PLAIN,
                            Math.max(12, (ff.getSize()-2))));

        ta.setEditable(false);

        // Only proportional text wraps at words. Monospaced text keeps its lines and scrolls
        // sideways.
        if (proportionalFont) {
            ta.setLineWrap(true);
            ta.setWrapStyleWord(true);
        }

        JScrollPane sp = new JScrollPane(ta);

        // JOptionPane stacks the elements of an array message vertically, with the label above the
        // scroll pane.
        Object[] components = new Object[2];

        MultiLineJLabel ml = new MultiLineJLabel(message);
        components[0] = ml;
        components[1] = sp;

        return components;
    }

    // ---

    // No need to escape <html>, etc. The string should contain valid HTML markup
    // and is used as is.
    public static void showErrorHTML(Component comp, String message, String htmlString,
                                     int width, int height) {
        Object[] components = createHTMLContent(message, htmlString, width, height);
        showAlert(comp, components, JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarningHTML(Component comp, String message, String htmlString,
                                       int width, int height) {
        Object[] components = createHTMLContent(message, htmlString, width, height);
        showAlert(comp, components, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfoHTML(Component comp, String message, String htmlString,
                                    int width, int height) {
        Object[] components = createHTMLContent(message, htmlString, width, height);
        showAlert(comp, components, JOptionPane.INFORMATION_MESSAGE);
    }

    public static Object[] createHTMLContent(String message, String htmlString,
                                             int width, int height) {
        message = checkMessage(message, 128, 50);

        JEditorPane ep = new JEditorPane();
        HTMLEditorKit htmlKit = (HTMLEditorKit) ep.getEditorKitForContentType("text/html");
        // Sets a 12pt sans-serif font for body text before the HTML is read.
        htmlKit.getStyleSheet().addRule("body { font-family: sans-serif; font-size: 12pt; }");
        ep.setEditorKit(htmlKit);
        ep.setEditable(false);

        try {
            // A read failure is ignored, and the pane shows whatever was loaded.
            ep.read(new StringReader(htmlString), null);
        } catch (IOException ex) {
        }

        JScrollPane sp = new JScrollPane(ep);
        // The scroll pane's preferred size of width by height pixels sets the size of the dialog's
        // content area.
        sp.setPreferredSize(new Dimension(width, height));
        Rectangle r = new Rectangle(0, 0, 10, 10);
        // Scrolls to the top-left corner so that long content is shown from its start.
        ep.scrollRectToVisible(r);

        Object[] components = new Object[2];

        MultiLineJLabel ml = new MultiLineJLabel(message);
        components[0] = ml;
        components[1] = sp;

        return components;
    }
}
