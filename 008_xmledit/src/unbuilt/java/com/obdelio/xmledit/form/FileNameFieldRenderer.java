/*
 * Renders a form field that holds a file name or URL and adds a browse button that opens a chooser
 * through BrowseButton.selectFile. setParameters reads the absolute, directory, save and url flags
 * from the style's name/value parameter pairs. These flags shape the chooser and also take part in
 * hashCode and equals. When the button is pressed, a chosen value is written into the text field
 * and committed through the editor.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.BrowseButton;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Field renderer for holding a file name.
 *
 * <p>FileName field renderers support following settings, specified as
 * style property "field-renderer" items:
 *
 * <ul>
 * <li>absolute
 * <li>directory
 * <li>save
 * <li>url
 * </ul>
 */
public final class FileNameFieldRenderer extends EnhancedFieldRenderer
{
    private boolean absoluteMode = false;
    private boolean directoryMode = false;
    private boolean saveMode = false;
    /**
     * Unlike the other flags this one starts true. An explicit url parameter replaces it, and a
     * value that yields no boolean falls back to false, not true.
     */
    private boolean urlMode = true;

    private static ImageIcon icon = null;
    /**
     * A single-slot array shared by every instance and passed to BrowseButton.selectFile on each
     * browse; its one slot starts as null.
     */
    private static URL[] lastSelectedURL = new URL[1]; // i.e., null

    public FileNameFieldRenderer()
    {
    }

    public void setParameters(StyleValue[] params, Style style,
        StyledViewFactory factory, Element element, Name defaultAttribute)
    {
        super.setParameters(params, style, factory, element, defaultAttribute);

        // Rounded down to an even count so each name has a value; with five parameters only the
        // first four are read.
        int length = (params.length/2)*2; // length, should be, even.

        for (int i = 0; i < length; i += 2) {
            StyleValue param = params[i]; // Parameter name.

            // A name that is not of type 2 ends the scan, so later pairs are not applied, while
            // flags set before it are kept.
            if (param.type != 2) {
                return;
            }

            String name = param.string;
            StyleValue value = params[i+1];

            if ("absolute".equals(name)) {
                absoluteMode = value.booleanValue(element, false);
            } else if ("directory".equals(name)) {
                directoryMode = value.booleanValue(element, false);
            } else if ("save".equals(name)) {
                saveMode = value.booleanValue(element, false);
            } else if ("url".equals(name)) {
                // By default file names are assumed to be URLs.
                urlMode = value.booleanValue(element, false);
            }
        }
    }

    public int hashCode()
    {
        return super.hashCode() ^
            (absoluteMode ? 1 : 0) ^
            (directoryMode ? 1 : 0) ^
            (saveMode ? 1 : 0) ^
            (urlMode ? 1 : 0);
    }

    public boolean equals(Object object)
    {
        if (object == null || object instanceof FileNameFieldRenderer == false) {
            return false;
        }

        if (! super.equals(object)) {
            return false;
        }

        FileNameFieldRenderer other = (FileNameFieldRenderer) object;
        return
            this.absoluteMode == other.absoluteMode &&
            this.directoryMode == other.directoryMode &&
            this.saveMode == other.saveMode &&
            this.urlMode == other.urlMode;
    }

    protected Icon getButtonIcon()
    {
        // Loaded once and cached in a static shared by all instances.
        if (icon == null) {
            icon = new ImageIcon(
                ImageResource.get(this.getClass(), "browse.gif"));
        }
        return icon;
    }

    protected void activateButton(final ValueEditorVP editor,
        final JPanel field, final JTextField textField, final JButton button)
    {
        button.setToolTipText(Msg.msg("browseToolTip"));

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                String value = selectFile(editor);
                // A null selection leaves both the text field and the stored value unchanged.
                if (value != null) {
                    textField.setText(value);
                    commit(editor, field, true);
                }
            }
        });
    }

    private String selectFile(ValueEditorVP editor)
    {
        Frame parent = AWTUtil.getFrame(editor.getPanel());
        // The chooser's starting URL comes from the element being edited, not from the field's
        // current text.
        URL defaultURL = editor.getElementView().getElement().getLocation();

        return BrowseButton.selectFile(
            parent, absoluteMode, directoryMode, saveMode, urlMode,
            defaultURL, lastSelectedURL);
    }
}
