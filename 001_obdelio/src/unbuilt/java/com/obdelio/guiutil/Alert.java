/*
 * Shows error, warning, information and confirmation dialogs through JOptionPane, and can print to
 * the console instead when no dialog anchor is found. Plain string messages first pass through
 * checkMessage, which wraps long lines and caps the line count. They then go to a private
 * showAlert, which picks the title and icon from the message type, resolves an anchor through
 * DialogUtil, and either opens a dialog or prints the text. Longer content is built as an Object[]
 * holding a title label and a scroll pane, around either a read-only text area or an HTML editor
 * pane, and shown through the same path. The static isConsoleApp flag is shared by every call and
 * only matters when the anchor comes back null.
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
    //-----------------------------------------------------------------------------
    // message dialogs

    public static final String ERROR_LABEL = Msg.msg( "error" );
    /**
     * These labels, like ERROR_LABEL above, are evaluated once at class initialization; showAlert
     * and confirm use them as dialog titles.
     */
    public static final String WARNING_LABEL = Msg.msg( "warning" );
    public static final String INFO_LABEL = Msg.msg( "info" );
    public static final String CONFIRM_LABEL = Msg.msg( "confirm" );

    public static void showError( Component parent, String message ) {
        showAlert( parent, message, JOptionPane.ERROR_MESSAGE );
    } // showError

    public static void showWarning( Component parent, String message ) {
        showAlert( parent, message, JOptionPane.WARNING_MESSAGE );
    } // showWarning

    public static void showInfo( Component parent, String message ) {
        showAlert( parent, message, JOptionPane.INFORMATION_MESSAGE );
    } // showInfo

    private static void showAlert( Component parent, String message,
                                   int messageType ) {
        // Plain messages are limited to lines of about 128 characters and at most 50 lines; the
        // cast to Object selects the other showAlert overload instead of calling this one again.
        message = checkMessage( message, 128, 50 );
        showAlert( parent, (Object) message, messageType );
    } // showAlert

    //--

    // Wraps lines longer than maxLen at spaces and keeps at most maxLen_
    // lines.
    public static String checkMessage( String message, int maxLen, int maxLen_ ) {
        StringBuilder buf = new StringBuilder();
        int len_ = 0;

        // Each input line is handled on its own, and the newline appended before every line after
        // the first keeps the original breaks; len_ counts output lines across the whole message,
        // so the cap applies to the total.
        String[] lines = StringUtil.split( message, '\n' );
        for( int l = 0; l < lines.length; ++l ) {
            String line = lines[ l ];

            if( l > 0 ) {
                buf.append( '\n' );
            }

            // Only a line that is too long and contains a space is wrapped; an overlong line
            // without spaces is copied whole and counts as one line.
            if( line.length() > maxLen && line.indexOf( ' ' ) >= 0 ) {
                // Wrapping.
                int len = 0;
                StringTokenizer st = new StringTokenizer( line, " " );
                while( st.hasMoreTokens() ) {
                    String word = st.nextToken();
                    int wlen = word.length();

                    // A word that does not fit starts a new output line unless it is first on the
                    // current line, so a single word longer than maxLen stays whole on its own
                    // line. Example with maxLen 10 and "aaaa bbbb cccc": aaaa and bbbb share a
                    // line of length 9, cccc does not fit and goes on the next, giving two output
                    // lines.
                    if( len + wlen > maxLen ) {
                        if( len > 0 ) {
                            buf.append( '\n' ); 
                            len = 0;
                            // Reaching the cap inside a wrapped line stops the word loop; the
                            // check after the if then ends the outer loop as well, so the
                            // remaining text is dropped.
                            if( ++len_ >= maxLen_ ) {
                                break;
                            }
                        } 
                    } else if( len > 0 ) {
                        buf.append( ' ' );
                        ++len;
                    }
                    buf.append( word );
                    len += wlen;
                }
                // Inside the loop only line breaks are counted, so the last, partly filled line of
                // the wrapped block is counted here.
                if( len > 0 ) {
                    ++len_;
                }
            } else {
                buf.append( line );
                ++len_;
            }

            if( len_ >= maxLen_ ) {
                break;
            }
        }

        message = buf.toString();
        return message;
    } // checkMessage

    //--

    // Purpose is to allow using Alert on applications without gui.

    private static boolean isConsoleApp;

    /**
     * The flag only has an effect when DialogUtil.getDialogAnchor returns null for the given
     * parent.
     */
    public static void setConsoleApp( boolean b ) {
        isConsoleApp = b;
    } // setConsoleApp

    public static boolean isConsoleApp() {
        return isConsoleApp;
    } // isConsoleApp

    //--

    private static void showAlert( Component parent, Object message,
                                   int messageType ) {
        String title;
        IconResource icon;
        // Unknown message types fall through the default label into the error case and get the
        // error title and icon.
        switch( messageType ) {
        default:
        case JOptionPane.ERROR_MESSAGE: 
            title = ERROR_LABEL;
            icon = new IconResource( Alert.class, "error.png" ); 
            break;
        case JOptionPane.WARNING_MESSAGE: 
            title = WARNING_LABEL;
            icon = new IconResource( Alert.class, "warning.png" ); 
            break;
        case JOptionPane.INFORMATION_MESSAGE: 
            title = INFO_LABEL;
            icon = new IconResource( Alert.class, "information.png" ); 
            break;
        }

        parent = DialogUtil.getDialogAnchor( parent );
        // With no anchor in console mode, the text is printed: information to standard output,
        // errors and warnings to standard error. Otherwise a dialog is shown, with a null parent
        // when no anchor was found.
        if( parent == null && isConsoleApp ) {
            if( messageType == JOptionPane.INFORMATION_MESSAGE ) {
                System.out.println( message.toString() );
            } else {
                System.err.println( message.toString() );
            }
        } else {
            JOptionPane.showMessageDialog( parent, message, 
                                           title, messageType, icon );
        }
    } // showAlert

    //-----------------------------------------------------------------------------

    public static boolean confirm( Component parent, String message ) {
        // JOptionPane defines OK_OPTION and YES_OPTION as the same value, 0, so comparing with
        // YES_OPTION detects OK in an OK/Cancel dialog; Cancel or closing the dialog gives false.
        return confirm( parent, message, JOptionPane.OK_CANCEL_OPTION ) ==
            JOptionPane.YES_OPTION;
    } // confirm

    public static boolean approve( Component parent, String message ) {
            return confirm( parent, message, JOptionPane.YES_NO_OPTION ) ==
                JOptionPane.YES_OPTION;
    } // approve

    /**
     * The int argument goes to showConfirmDialog as the option type, such as OK_CANCEL_OPTION or
     * YES_NO_OPTION, while the message type is always QUESTION_MESSAGE; the raw JOptionPane result
     * is returned.
     */
    public static int confirm( Component parent, 
                               String message, int messageType ) {
        message = checkMessage( message, 128, 50 );
        IconResource icon = new IconResource( Alert.class, "question.png" ); 
        parent = DialogUtil.getDialogAnchor( parent );
        return JOptionPane.showConfirmDialog( parent, message, CONFIRM_LABEL,
                                              messageType, 
                                              JOptionPane.QUESTION_MESSAGE, 
                                              icon );
    } // confirm

    //-----------------------------------------------------------------------------

    public static void showError( Component parent,
                                  String title, String[] message ) {
        // The array variants join the paragraphs and show them in a wrapping text area of 25 rows
        // by 80 columns.
        String text = concatLines( message );
        showError( parent, title, text, true, 25, 80 );
    } // showError

    public static void showWarning( Component parent,
                                    String title, String[] message ) {
        String text = concatLines( message );
        showWarning( parent, title, text, true, 25, 80 );
    } // showWarning

    public static void showInfo( Component parent,
                                 String title, String[] message ) {
        String text = concatLines( message );
        showInfo( parent, title, text, true, 25, 80 );
    } // showInfo

    /**
     * Every entry, the last included, is followed by a blank line: {"a", "b"} gives "a\n\nb\n\n".
     */
    public static final String concatLines( String[] lines ) {
        StringBuilder buf = new StringBuilder();

        for( String s : lines ) {
            buf.append( s );
            buf.append( "\n\n" );
        }

        return buf.toString();
    } // concatLines

    //--

    // When lines are not wrapped, the text is displayed using a
    // monospaced font.

    public static void showError( Component parent, 
                                  String title, String text,
                                  boolean wrapTextLines,
                                  int rows, int columns ) {
        Object message[] = 
            createTextContent( title, text, wrapTextLines, rows, columns );
        showAlert( parent, message, JOptionPane.ERROR_MESSAGE );
    } // showError

    public static void showWarning( Component parent,
                                    String title, String text,
                                    boolean wrapTextLines,
                                    int rows, int columns ) {
        Object message[] = 
            createTextContent( title, text, wrapTextLines, rows, columns );
        showAlert( parent, message, JOptionPane.WARNING_MESSAGE );
    } // showWarning

    public static void showInfo( Component parent,
                                 String title, String text,
                                 boolean wrapTextLines,
                                 int rows, int columns ) {
        Object message[] = 
            createTextContent( title, text, wrapTextLines, rows, columns );
        showAlert( parent, message, JOptionPane.INFORMATION_MESSAGE );
    } // showInfo

    public static Object[] createTextContent( String title, String text,
                                              boolean wrapTextLines,
                                              int rows, int columns ) {
        // Only the title is limited by checkMessage; the body text is kept whole and scrolls
        // inside the text area.
        title = checkMessage( title, 128, 50 );

        JTextArea textArea = new JTextArea( text, rows, columns );

        Font font = textArea.getFont();
        // The font keeps its size but loses any bold or italic style; the family switches to
        // Monospaced only when wrapping is off.
        String family = wrapTextLines ? font.getFamily() : "Monospaced"; 
        font =  new Font( family, Font.PLAIN, font.getSize() );
        textArea.setFont( font );

        textArea.setEditable( false );
        textArea.setLineWrap( wrapTextLines );
        textArea.setWrapStyleWord( wrapTextLines );

        // JOptionPane stacks the elements of an Object[] message vertically, so the title sits
        // above the scrolling text.
        Object[] message = new Object[] { 
            new MultiLineJLabel( title ),
            new JScrollPane( textArea )
        };

        return message;
    } // createTextContent

    //-----------------------------------------------------------------------------

    public static void showErrorHTML( Component parent,
                                      String title, String html, Dimension size ) {
        Object message[] = createHTMLContent( title, html, size );
        showAlert( parent, message, JOptionPane.ERROR_MESSAGE );
    } // showErrorHTML

    public static void showWarningHTML( Component parent,
                                        String title, String html, Dimension size ) {
        Object message[] = createHTMLContent( title, html, size );
        showAlert( parent, message, JOptionPane.WARNING_MESSAGE );
    } // showWarningHTML

    public static void showInfoHTML( Component parent,
                                     String title, String html, Dimension size ) {
        Object message[] = createHTMLContent( title, html, size );
        showAlert( parent, message, JOptionPane.INFORMATION_MESSAGE );
    } // showInfoHTML

    public static Object[] createHTMLContent( String title, String html, Dimension size ) {
        title = checkMessage( title, 128, 50 );

        JEditorPane editorPane = new JEditorPane();

        // The HTML kit must be installed before read, so that the string is parsed as HTML instead
        // of being loaded as plain text.
        editorPane.setEditorKit( (HTMLEditorKit)
                                 editorPane.getEditorKitForContentType( "text/html" ) );
        editorPane.setEditable( false );
        try {
            editorPane.read( new StringReader( html ), null );
        } catch( IOException e ) {
            // Cannot happen with a StringReader.
        }
        JScrollPane scrollPane = new JScrollPane( editorPane );
        // The given size becomes the scroll pane's preferred size, which the dialog uses to size
        // its content area.
        scrollPane.setPreferredSize( size );

        // Show the beginning of the document.
        editorPane.scrollRectToVisible( new Rectangle( 0, 0, 10, 10 ) );

        Object[] message = new Object[] {
            new MultiLineJLabel( title ), 
            scrollPane,
        };

        return message;
    } // createHTMLContent
}
