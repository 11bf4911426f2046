/*
 * Renders the filename-field gadget as a text field with a browse button. setParameters reads four
 * boolean modes from the style parameters, and activateButton wires the button so that a click
 * runs selectFile; a chosen name replaces the field text and is committed. The modes feed
 * equality, which keeps renderers with different modes apart, and they also decide how selectFile
 * turns the field text into a starting URL for the chooser.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.BrowseButton;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** 
 * @exclude Used internally.
 */
public final class FileNameFieldRenderer
    extends EnhancedFieldRenderer
{
    private boolean absoluteMode = false;
    private boolean directoryMode = false;
    private boolean saveMode = false;
    /**
     * URL mode is on unless the style sets url to false; the other three modes start off.
     */
    private boolean urlMode = true;

    private static ImageIcon icon = null;

    public FileNameFieldRenderer() {
        super("file-name-field");
    }
    
    public void setParameters(
        StyleValue[] parameters, Style style,
        StyledViewFactory factory, Element context,
        Name property)
    {
        super.setParameters(parameters, style, factory, context, property);
        
        
        // Parameters come as name/value pairs, and an odd trailing entry is dropped, so 5 entries
        // give n = 4. The first pair whose name is not an identifier ends parsing and leaves later
        // modes at their current values.
        int n = (parameters.length/2)*2;

        for (int i = 0; i < n; i += 2) {
            StyleValue name = parameters[i];
            
            if (name.type != StyleValue.Type.IDENTIFIER) {
                return;
            }

            String prop = name.string;
            StyleValue value = parameters[i + 1];

            if ("absolute".equals(prop)) {
                absoluteMode = value.booleanValue(context, false);
            } else if ("directory".equals(prop)) {
                directoryMode = value.booleanValue(context, false);
            } else if ("save".equals(prop)) {
                saveMode = value.booleanValue(context, false);
            } else if ("url".equals(prop)) {
                urlMode = value.booleanValue(context, false);
            }
        }
    }
    
    /**
     * Each true mode flips the lowest bit of the inherited hash. Since equals compares all four
     * modes after the inherited check, equal renderers still get equal codes.
     */
    public int hashCode() {
	int code = super.hashCode();

	if (absoluteMode) {
	    code ^= 1;
	}

	if (directoryMode) {
	    code ^= 1;
	}

	if (saveMode) {
	    code ^= 1;
	}

	if (urlMode) {
	    code ^= 1;
	}

	return code;
    }

    public boolean equals(Object obj) {
	if (obj == null || !(obj instanceof FileNameFieldRenderer)) {
	    return false;
	}

	if (!super.equals(obj)) {
	    return false;
	}

	FileNameFieldRenderer r = (FileNameFieldRenderer) obj;

	return
	    absoluteMode == r.absoluteMode &&
	    directoryMode == r.directoryMode &&
	    saveMode == r.saveMode &&
	    urlMode == r.urlMode;
    }

    protected int getColumns() {
        // Any column count of zero or less is replaced by 40.
        return (columns <= 0) ? 40 : columns;
    }

    /*------------------------------------------------------------*/

    protected Icon getButtonIcon() {
        // The icon is shared by all instances and is loaded from browse.png, resolved relative to
        // this class, on first use.
        if (icon == null) {
            icon = new ImageIcon(getClass().getResource("browse.png"));
        }
        return icon;
    }

    protected void activateButton(
        final ValueEditorVP editor, final JPanel panel,
        final JTextField textField, JButton button)
    {
        // Only a non-null result from selectFile replaces the text and is committed, so a null
        // return leaves both the field and the document unchanged.
        button.setToolTipText(Msg.msg("FNFR.browse"));

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                String fileName = selectFile(editor, textField);

                if (fileName != null) {
                    textField.setText(fileName);
                    commit(editor, panel, true);
                }
            }
        });
    }

    /**
     * Builds the chooser's starting location from the trimmed field text, resolved against the
     * element's base URL unless absolute mode is set. In URL mode the text is parsed as a URL. In
     * file mode an absolute value becomes a file URL, while a relative one first has platform
     * separators turned into '/' (docs\a.xml becomes docs/a.xml on Windows) and is then quoted.
     * Empty or malformed text leaves current[0] null.
     */
    private String selectFile(ValueEditorVP editor, JTextField textField) {
        URL base =
            editor.getElementView().getElement().getBaseURL();

        URL current[] = new URL[1];
        current[0] = null;

        String value = textField.getText().trim();

        if (value.length() > 0) {
            if (urlMode) {
                if (absoluteMode) {
                    // current = <value>
                    
                    try {
                        current[0] = new URL(value);
                    } catch (MalformedURLException ex) {
                    }
                } else {
                    // current = URL(base, value)
                    
                    try {
                        current[0] = new URL(base, value);
                    } catch (MalformedURLException ex) {
                    }
                }
            } else { // fileMode
                if (absoluteMode) {
                    // current = <value>

                    current[0] = FileUtil.fileToURL(new File(value));
                } else {
                    // Normalize value.
                    //
                    if (File.separatorChar != '/') {
                        value = value.replace(File.separatorChar, '/');
                    }
                        
                    // Quote value and get a filesystem friendly relative URI.
                    //
                    value = URIComponent.quoteFullPath(value);
                    
                    // current = URL(base, value)
                        
                    try {
                        current[0] = new URL(base, value);
                    } catch (MalformedURLException ex) {
                    }
                }
            }
        }
        
        // All four modes and the base URL go to the chooser, together with the one-element array
        // holding the starting URL.
        return BrowseButton.selectFile(
            editor.getPanel(),
            absoluteMode, directoryMode, saveMode, urlMode, base,
            current);
    }
}
