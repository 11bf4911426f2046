/*
 * Shows a dialog for editing a name and value pair: editParameter fills the name field and
 * monospaced value area, shows the dialog, and once setVisible returns, hands back the result left
 * by ok (name and value) or cancel (null). ok rejects a blank name and offers to trim surrounding
 * whitespace from the value. A browse button can replace the value with a selection, and its save,
 * directory, absolute and URL modes live in static fields, so they carry from one dialog to the
 * next.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.FileUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ConversionParameterEditor extends DialogBase
{
    public ConversionParameterEditor( Component dialogAnchor )
    {
        super( dialogAnchor, "", 27 );
    }

    // -- GUI builder ---------------------------------------------------------

    private JTextField nameField;
    private JTextArea valueArea;
    private BrowseButton browseButton;

    protected Component createForm()
    {
        JPanel g = new JPanel( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();

        // The label and name field rows span both columns; the value label row later splits into
        // the label and the browse button.
        c.gridwidth = 2;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        String label = Msg.msg( "CPE.parameterNameHeader" ) + ":";
        JLabel l = new JLabel( DialogUtil.buttonLabel( label ) );
        DialogUtil.setDisplayedMnemonic( l, label );
        c.gridx = 0;
        c.gridy = 0;
        g.add( l, DialogUtil.px( c ) );

        nameField = new JTextField( 20 );
        // Pressing Enter in the name field sends the "ok" action command to this dialog.
        nameField.addActionListener( this );
        nameField.setActionCommand( "ok" );
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets.top = 1;
        g.add( nameField, DialogUtil.px( c ) );

        // Ties the label's mnemonic to the name field.
        l.setLabelFor( nameField );

        label = Msg.msg( "CPE.parameterValueHeader" ) + ":";
        l = new JLabel( DialogUtil.buttonLabel( label ) );
        DialogUtil.setDisplayedMnemonic( l, label );
        c.gridy++;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.right = 0;
        c.insets.top = 5;
        g.add( l, DialogUtil.px( c ) );

        browseButton = new BrowseButton();
        browseButton.setActionCommand( BROWSE_COMMAND );
        browseButton.addActionListener( this );
        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        c.insets.right = 5;
        g.add( browseButton, DialogUtil.px( c ) );

        valueArea = new JTextArea( 5, 40 );
        Font font = valueArea.getFont();
        font = new Font( "Monospaced", Font.PLAIN, font.getSize() );
        valueArea.setFont( font );
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;

        // The label sits beside the browse button but its mnemonic targets the value area below.
        l.setLabelFor( valueArea );

        JScrollPane sp = new JScrollPane( valueArea );
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 1;
        c.insets.bottom = 5;
        g.add( sp, DialogUtil.px( c ) );

        // make space for 40x5 chars

        FontMetrics m = valueArea.getFontMetrics( font );
        // The scroll pane is sized from font metrics plus padding per character: if 'x' is 7
        // pixels wide and delta is 2, the width is 40*(7+2) = 360 pixels.
        int delta = AWTUtil.px( 2 );
        Dimension size = new Dimension(
            40*(m.charWidth( 'x' )+delta), 5*(m.getHeight()+delta) );
        sp.setMinimumSize( size );
        sp.setPreferredSize( size );

        return g;
    }

    private static final String BROWSE_COMMAND = "browse";
    /**
     * Static so the browse modes chosen in one dialog are restored in the next; editParameter
     * reads them back after each dialog closes.
     */
    private static boolean saveMode = false;
    private static boolean directoryMode = false;
    private static boolean absoluteMode = true;
    private static boolean urlMode = true;

    private URL baseURL;

    public void browse()
    {
        // Set once on the first browse and reused afterwards.
        if( baseURL == null )
            baseURL = FileUtil.fileToURL( new File( "any" ) );

        String value = browseButton.getSelection( this, baseURL );

        // A null selection leaves the current value untouched.
        if( value != null )
            valueArea.setText( value );
    }

    public void ok()
    {
        String name = nameField.getText().trim();
        // A blank or whitespace-only name keeps the dialog open.
        if( name.length() == 0 )
        {
            DialogUtil.badField( nameField );
            return;
        }

        String value= valueArea.getText();

        String trimmedValue = value.trim();
        // Only asks when trimming would actually change the value.
        if( ! trimmedValue.equals( value ) )
        {
            // Answer 0 trims the value, 1 keeps it as typed, and any other answer returns to
            // editing with the value selected.
            switch( Alert.confirm(
                this, Msg.msg( "CPE.confirmTrimValue", name ),
                1 ) )
            {
            case 0 :
                value = trimmedValue;
                break;

            case 1 :
                break;

            default :
                valueArea.selectAll();
                valueArea.requestFocus();
                return;
            }
        }

        // Read by editParameter once setVisible returns.
        result = new String [] { name, value };

        setVisible( false );
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible( false );
        dispose();
    }

    private String[] result;

    public String[] editParameter(
        String title, boolean nameIsEditable, String name, String value )
    {
        setTitle( title );

        // Restores the modes saved when the previous dialog closed.
        browseButton.setSaveMode( saveMode, false );
        browseButton.setDirectoryMode( directoryMode, false );
        browseButton.setAbsoluteMode( absoluteMode, false );
        browseButton.setURLMode( urlMode, false );

        // Null name or value is shown as an empty field.
        if( name == null )
            name = "";
        nameField.setText( name );

        if( value == null )
            value = "";
        valueArea.setText( value );

        // Makes the first dialog button the default so Enter activates it.
        getRootPane().setDefaultButton( dialogButtons[ 0 ] );
        pack();
        setLocationRelativeTo( dialogAnchor );

        // Chooses which field receives initial focus with its text selected.
        if( nameIsEditable )
        {
            nameField.requestFocus();
            nameField.selectAll();
        }
        else
        {
            valueArea.requestFocus();
            valueArea.selectAll();
        }

        // Cleared before showing so a result from an earlier use is never returned.
        result = null;
        // To be returned by ok() or cancel()
        setVisible( true );

        // Saves any mode changes made while browsing for the next dialog.
        saveMode = browseButton.getSaveMode();
        directoryMode = browseButton.getDirectoryMode();
        absoluteMode = browseButton.getAbsoluteMode();
        urlMode = browseButton.getURLMode();
        return result;
    }
}
