/*
 * Shows a modal dialog that asks for the location of a document to include and, optionally, an
 * element inside it, then returns the answer as an Info, or null if the dialog is cancelled.
 * chooseInclusion stores the including document's URL, fills the combo box from recently chosen
 * URLs and blocks on setVisible until ok() or cancel() hides the dialog. ok() and listIDs both
 * turn the typed text into a URL through getDocumentURL: first as an absolute URL, then relative
 * to the including document. lastChosenURLs lives as long as the dialog, so the recent-URL history
 * carries over from one call to the next.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.dialog.LoaderUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.ElementXPointer;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

// Note that in this dialog, when dialog is cancelled, the result is null.

public class InclusionChooserDialog extends JDialog implements ActionListener 
{
    /**
     * Result of one accepted dialog, built by ok(), and also used by listIDs as a scratch holder
     * for URL checking.
     */
    public static final class Info
    {
        /**
         * Trimmed text exactly as typed in the location field.
         */
        public String includedDocLocation;
        
        /**
         * True only when the text did not parse as an absolute URL and was resolved against
         * includingDocURL instead.
         */
        public boolean isRelativeLocation;
        
        public URL includingDocURL;
        public URL includedDocURL;
        
        // Will be null if user clicked on "Whole Document".
        public ElementXPointer xpointer;
 
        public Info()
        {
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            
            sb.append("[includedDocLocation=");
            sb.append(includedDocLocation);
            sb.append(",isRelativeLocation=");
            sb.append(isRelativeLocation);
            sb.append(",includingDocURL=");
            sb.append(includingDocURL);
            sb.append(",includedDocURL=");
            sb.append(includedDocURL);
            sb.append(",xpointer=");
            if (xpointer != null)
                sb.append(xpointer);
            sb.append(']');
            
            return sb.toString();
        }
    }
    
    public InclusionChooserDialog(Frame parent)
    {
        // The dialog is modal, which is what makes setVisible in chooseInclusion wait until ok()
        // or cancel() closes it.
        super(parent, "", true);
	frame = parent;
	
	// Closing the window cancels the dialog.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        // UI creation.
                
        JPanel panel = (JPanel) getContentPane();
        panel.setLayout(new GridBagLayout());
        
        // Escape goes through actionPerformed with the "cancel" command, so it clears result just
        // like the Cancel button.
        panel.registerKeyboardAction(this, "cancel", 
                                     KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                     JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints cst = new GridBagConstraints();
        cst.anchor = GridBagConstraints.WEST;
        
        // "Location: _____________"
        
        String s = Msg.msg("ICD.docURL");
        JLabel dummyLabel = new JLabel(DialogUtil.buttonLabel(s));
	DialogUtil.setDisplayedMnemonic(dummyLabel, s);
        cst.gridx = 0; 
        cst.gridy = 0;
        cst.gridwidth = 2;
	cst.insets.top = 5;
	cst.insets.left = 5;
        panel.add(dummyLabel, cst);
        
	docURLCombo = new JComboBox();
	docURLCombo.setEditable(true);

        cst.gridy++;
        cst.gridwidth = 1;
        cst.fill = GridBagConstraints.HORIZONTAL;
        cst.weightx = 1;
	cst.insets.top = 1;
        panel.add(docURLCombo, cst);
	dummyLabel.setLabelFor(docURLCombo);
	
	// The text is always read from the combo's editor field, not from the selected item, so
	// whatever the user types takes priority over a list entry.
	docURLField = (JTextField) (docURLCombo.getEditor().getEditorComponent());
	docURLField.setFont(getFont());
	docURLField.setColumns(40);
	
	ImageIcon icon = new ImageIcon(InclusionChooserDialog.class.getResource("browsecombo.gif"));
	String browseChooseURL = Msg.msg("ICD.browseToolTip");
	JButton browseButton = new JButton(icon);
	DialogUtil.setIconic(browseButton);
	browseButton.setToolTipText(browseChooseURL);
	browseButton.setActionCommand("browse");
	browseButton.addActionListener(this);
        cst.gridx++;
	cst.fill = GridBagConstraints.NONE;
	cst.weightx = 0;
	cst.insets.left = 1;
	cst.insets.right = 5;
	panel.add(browseButton, cst);
	
	// Popup menu of the "Browse" button.
	
	browseButton.addMouseListener(new MouseAdapter() {
	    public void mousePressed(MouseEvent event)
	    {
	        showMenu(event);
	    }
	    
	    public void mouseReleased(MouseEvent event)
	    {
	        showMenu(event);
	    }
	    
	    // Both press and release are checked because the popup trigger comes on different events
	    // on different platforms.
	    public void showMenu(MouseEvent event)
	    {
	        if (event.isPopupTrigger()) {
		    DialogUtil.showMenu(getBrowseOptionMenu(), 
					(JButton) event.getSource());
		}
	    }
	});
	
        // Placeholder with an empty argument; chooseInclusion sets the real directory text on each
        // call.
        helpLabel = MultiLineLabelUtil.newHelpLabel(Msg.msg("ICD.isRelativeURL", ""));

        cst.gridx = 0; 
	cst.gridy++;
	cst.gridwidth = 2;
	cst.insets.left = 5;
        panel.add(helpLabel, cst);

        // Border.
        
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(new EtchedBorder());
                    
        cst.gridy++;
        cst.fill = GridBagConstraints.HORIZONTAL;
        cst.weightx = 1;
	cst.insets.top = 20;
        panel.add(pane, cst);        
        
        GridBagConstraints pcst = new GridBagConstraints();
        pcst.anchor = GridBagConstraints.WEST;
              
        // "Whole Document"
        
        s = Msg.msg("ICD.wholeDocument");
        wholeDocumentToggle = new JRadioButton(DialogUtil.buttonLabel(s));
	DialogUtil.setMnemonic(wholeDocumentToggle, s);
	wholeDocumentToggle.setActionCommand("toggleXPointer");
        wholeDocumentToggle.addActionListener(this);
        pcst.gridx = 0; 
        pcst.gridy = 0;
        pcst.gridwidth = 3;
	pcst.insets.top = 5;
	pcst.insets.left = 5;
	pcst.insets.right = 5;
        pane.add(wholeDocumentToggle, pcst);
        
        // "Element"
        
        s = Msg.msg("ICD.element");
        elementToggle = new JRadioButton(DialogUtil.buttonLabel(s));
	elementToggle.setActionCommand("toggleXPointer");
        elementToggle.addActionListener(this);
	DialogUtil.setMnemonic(elementToggle, s);
        pcst.gridy++;
        pane.add(elementToggle, pcst);
        
        xpointerGroup = new ButtonGroup();
        xpointerGroup.add(wholeDocumentToggle);
        xpointerGroup.add(elementToggle);
                    
        s = Msg.msg("ICD.xpointer");
        dummyLabel = new JLabel(DialogUtil.buttonLabel(s));
	DialogUtil.setDisplayedMnemonic(dummyLabel, s);
        pcst.gridwidth = 1;
        pcst.gridy++;
	pcst.insets.left = 40;
	pcst.insets.right = 0;
	pcst.insets.bottom = 5;
        pane.add(dummyLabel, pcst);
        
        xpointerField = new JTextField(30);
        pcst.gridx++;
        pcst.fill = GridBagConstraints.HORIZONTAL;
        pcst.weightx = 1;
	pcst.insets.left = 1;
        pane.add(xpointerField, pcst);
	dummyLabel.setLabelFor(xpointerField);
	
	icon = new ImageIcon(InclusionChooserDialog.class.getResource("list.gif"));
	String listAllIDs = Msg.msg("ICD.listToolTip");
	listIDsButton = new JButton(icon);
	DialogUtil.setIconic(listIDsButton);
	listIDsButton.setToolTipText(listAllIDs);
        listIDsButton.setActionCommand("listIDs");
        listIDsButton.addActionListener(this);
        pcst.gridx++;
        pcst.fill = GridBagConstraints.NONE;
        pcst.weightx = 0;
	pcst.insets.right = 5;
        pane.add(listIDsButton, pcst);
	        
        // "OK" "Cancel"
        
        pane = new JPanel(new GridLayout(1, 2, 10, 0));
        
        cst.gridy++;
        cst.fill = GridBagConstraints.NONE;
        cst.weightx = 0;
	cst.insets.top = 20;
	cst.insets.bottom = 5;
        cst.anchor = GridBagConstraints.CENTER;
        panel.add(pane, cst);      
                        
        s = Msg.msg("ok");
        okButton = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(okButton, s);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        pane.add(okButton);
        
        s = Msg.msg("cancel");
        JButton button = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(button, s);
        button.setActionCommand("cancel");
        button.addActionListener(this);
        pane.add(button);
        
	// Shared by every call: most recent first, at most 10 entries, no duplicates.
	lastChosenURLs = new ArrayList();
		
        // Show
        
        pack();
        setResizable(true);
    }
    
    /**
     * Returns the result that ok() or cancel() stored while the modal dialog was showing; a null
     * title keeps the previous title.
     */
    public Info chooseInclusion(String title, URL includingDocURL)
    {
        if (title != null) {
            setTitle(title);
        }
                
	this.includingDocURL = includingDocURL;

	// Must come after includingDocURL is set, because the list is filtered and made relative
	// against it.
	fillDocURLCombo();

	// Clears the selection so each call starts with an empty location field.
	docURLCombo.setSelectedItem(null);

	helpLabel.setText(Msg.msg("ICD.isRelativeURL", 
                                  URLUtil.toDisplayForm(URLUtil.getDirectory(includingDocURL))));

	// Each call starts in whole-document mode; toggleXPointer then empties and disables the
	// XPointer controls.
	wholeDocumentToggle.setSelected(true);
	toggleXPointer();
	
	getRootPane().setDefaultButton(okButton);

        setLocationRelativeTo(frame);
	// Packed again because the help label's text, and therefore its size, changes with
	// includingDocURL.
	pack();
        setVisible(true);
        return result;
    }

    // Private

    private Frame frame;

    private JComboBox docURLCombo;
    private JTextField docURLField;
    private MultiLineLabel helpLabel;

    private JRadioButton wholeDocumentToggle;
    private JRadioButton elementToggle;
    private ButtonGroup xpointerGroup;
    private JTextField xpointerField;
    private JButton listIDsButton;
    
    private JButton okButton;

    // true means "Browse" fills in a relative URL when possible, false
    // means it always fills in an absolute URL.
    private boolean selectRelativeURL = true;
    /**
     * Built lazily by getBrowseOptionMenu on the first popup request.
     */
    private JPopupMenu browseOptionMenu = null;
    private ButtonGroup browseOptionGroup = null;
            
    private ArrayList lastChosenURLs;
        
    private Info result;
    private URL includingDocURL;
    
    /**
     * Rebuilds the combo list from lastChosenURLs. It leaves out the including document itself and
     * any URL whose root differs from that document's root, and shows the rest as paths relative
     * to it. Example: three stored URLs, where one is on another root and one gets a null relative
     * path, give a one-entry list.
     */
    private void fillDocURLCombo()
    {
	ArrayList tmpLastChosenURLs = new ArrayList();
	tmpLastChosenURLs.addAll(lastChosenURLs);
	tmpLastChosenURLs.remove(includingDocURL);

	URL urls[] = new URL[tmpLastChosenURLs.size()];
	tmpLastChosenURLs.toArray(urls);
	      
        String s[] = new String[urls.length];
	int size = 0;
	      
	URL root = URLUtil.getRoot(includingDocURL, true);

	// Add only the last URLs belonging to the same volume as
	// includingDocURL.
	for (int i = 0; i < urls.length; ++i) {
	    URL url = urls[i];
	    if (!URLUtil.getRoot(url, true).equals(root)) {
		continue;
	    }
	            
	    // A null relative path leaves size unchanged, so the next candidate overwrites this slot.
	    s[size] = URLUtil.getRelativeRawPath(url, includingDocURL);
	    if (s[size] != null) {
		++size;
	    }
	}
	      
        // Cuts off the unused tail so the model holds no null entries.
        if (s.length != size) {
            String t[] = new String[size];
            System.arraycopy(s, 0, t, 0, size);
            s = t;	            
        }
	      
	DefaultComboBoxModel model = new DefaultComboBoxModel(s);
	docURLCombo.setModel(model);
    }
    
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();
        if (command.equals("ok")) {
            ok();
        } else if (command.equals("cancel")) {
            cancel();
        } else if (command.equals("browse")) {
	    browse();
	} else if (command.equals("toggleXPointer")) {
            toggleXPointer();
        } else if (command.equals("listIDs")) {
            listIDs();
	} else if (command.equals("selectAbsoluteURL")) { 
	    selectRelativeURL = false;
	} else if (command.equals("selectRelativeURL")) { 
	    selectRelativeURL = true;
	}
    }

    /**
     * On any failed check, result is reset to null and the method returns without hiding the
     * dialog, so the user can correct the field and press OK again.
     */
    private void ok()
    {
        result = new Info();

        if (!getDocumentURL(result)) {
            result = null;
            return;
        }

        // Element mode needs non-empty text that ElementXPointer.parse accepts; whole-document
        // mode leaves xpointer null.
        if (elementToggle.isSelected()) {
            String s = xpointerField.getText().trim();
            if (s.length() == 0) {
                DialogUtil.badField(xpointerField);
                result = null;
                return;
            }
            result.xpointer = ElementXPointer.parse(s);
            if (result.xpointer == null) {
                DialogUtil.badField(xpointerField);
                result = null;
                return;
            }
        }

	// Update lastChosenURLs.
	
	if (lastChosenURLs.size() == 10) {
	    lastChosenURLs.remove(9);
	}
	
	lastChosenURLs.remove(result.includedDocURL);
	lastChosenURLs.add(0, result.includedDocURL);

        setVisible(false);
        dispose();
    }

    /**
     * Fills the location fields of result and returns false, after flagging the location field,
     * when the text is empty, cannot be resolved or points to the including document itself.
     * Example: "chap2.xml" fails as an absolute URL, then resolves against file:/docs/book.xml to
     * file:/docs/chap2.xml with isRelativeLocation set to true.
     */
    private boolean getDocumentURL(Info result)
    {
	result.includedDocLocation = docURLField.getText().trim();
	if (result.includedDocLocation.length() == 0) {
            DialogUtil.badField(docURLField);
	    return false;
	}

        result.includingDocURL = includingDocURL;
        result.isRelativeLocation = false;

	try {
            result.includedDocURL = new URL(result.includedDocLocation);
	} catch (MalformedURLException xx) {
	}

	if (result.includedDocURL == null) {
	    try {
                result.includedDocURL = new URL(result.includingDocURL, result.includedDocLocation);
                result.isRelativeLocation = true;
	    } catch (MalformedURLException xx) {
	    }
	}
	
	// Refusing a URL equal to includingDocURL stops a document from including itself.
	if (result.includedDocURL == null 
                || result.includedDocURL.equals(result.includingDocURL)) {
            DialogUtil.badField(docURLField);
	    return false;
	}

        return true;
    }
    
    final void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }
           
    /**
     * Opens the file chooser. It starts from the typed URL (absolute or relative), otherwise from
     * the most recently chosen URL, otherwise from the including document. It then writes the
     * chosen file back into the field.
     */
    private void browse()
    {
	URL url = null;
	String s = docURLField.getText().trim();
	if (s.length() > 0) {
	    try {
	        url = new URL(s);
	    } catch (MalformedURLException xx) {
	    }
	    
	    if (url == null) {
		try {
		    url = new URL(includingDocURL, s);
	        } catch (MalformedURLException xx) {
		}
	    }
	}
	
	if (url == null && lastChosenURLs.size() > 0) {
	    url = (URL) lastChosenURLs.get(0);
	}
	
	if (url == null) {
	    url = includingDocURL;
	}

	url = CommonDialog.chooseOpenFileURL(this, url);
	if (url == null) {
	    return;
	}

	s = null;
	    
	// A relative path is used only when the flag is set and both URLs share a root. Otherwise, or
	// when no relative path is available, the absolute external form is written.
	if (selectRelativeURL) {
	    URL root = URLUtil.getRoot(url, true);
	    if (root.equals(URLUtil.getRoot(includingDocURL, true))) {
		s = URLUtil.getRelativeRawPath(url, includingDocURL);
	    }
	}
	    
	if (s == null) {
	    s = url.toExternalForm();
	}

	docURLField.setText(s);
    }   

    /**
     * Builds the menu only once; its initial radio selection mirrors selectRelativeURL at that
     * moment, and the button group tracks later choices.
     */
    final JPopupMenu getBrowseOptionMenu()
    {
	if (browseOptionMenu == null) {
	    browseOptionMenu = new JPopupMenu();
	    browseOptionGroup = new ButtonGroup();
	    
	    JRadioButtonMenuItem item = new JRadioButtonMenuItem(Msg.msg("ICD.relativeURL"));
	    item.setSelected(selectRelativeURL);
	    item.addActionListener(this);
	    item.setActionCommand("selectRelativeURL");
	    browseOptionMenu.add(item);
	    browseOptionGroup.add(item);

	    item = new JRadioButtonMenuItem(Msg.msg("ICD.absoluteURL"));
	    item.setSelected(!selectRelativeURL);
	    item.addActionListener(this);
	    item.setActionCommand("selectAbsoluteURL");
	    browseOptionMenu.add(item);
	    browseOptionGroup.add(item);
	}

	return browseOptionMenu;
    }
        
    /**
     * Any click on either radio button clears the XPointer text, and the field and list button are
     * enabled only in element mode.
     */
    private void toggleXPointer()
    {
        boolean b = elementToggle.isSelected();
        xpointerField.setText("");
        xpointerField.setEnabled(b);
        listIDsButton.setEnabled(b);
    }
    
    /**
     * Checks the location the same way ok() does, but into a throwaway Info. It loads the
     * document, and for a constrained document type lets the user pick one of its IDs, which is
     * then put in the XPointer field. An unloadable or unconstrained document makes it return
     * without a message.
     */
    private void listIDs()
    {
        Info info = new Info();
        if (!getDocumentURL(info)) {
            return;
        }
        
        String label = URLUtil.toLabel(info.includedDocURL);

        CommonDialog.showStatus(Msg.msg("I.loadingDocument", label));
        Document doc = LoaderUtil.loadDocument(info.includedDocURL, this);
        CommonDialog.showStatus("");
        if (doc == null) {
            return;
        }

        DocumentType dt = (DocumentType) doc.getProperty("DOCUMENT_TYPE");
        if (!DocumentTypeUtil.isConstrainedDocumentType(dt)) {
            return;
        }
        
        String s[] = DocumentTypeUtil.getIds(doc, dt);
        if (s.length == 0) {
            CommonDialog.showInfo(this, Msg.msg("ICD.documentHasNoIDs", label));
            return;
        }
        
        String title = Msg.msg("ICD.listToolTip");
        // The dialog title reuses the tooltip text with its trailing "..." removed.
        if (title.endsWith("...")) {
            title = title.substring(0, title.length() - 3);
        }
        
        String id = CommonDialog.selectItem(this, title, s, false, null);
        if (id != null) {
            xpointerField.setText(id);
        }
    }
}
