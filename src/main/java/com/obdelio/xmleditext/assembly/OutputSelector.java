/*
 * A modal-style dialog that lets the user pick one structure element of a document and type one or
 * more output formats that structure supports. selectOutput stores the prior selection and
 * document, shows the dialog, and starts a one-shot timer whose updateForm action scans the root's
 * structure children into structIdToInfo and fills both combos. Picking another structure
 * refreshes the format list through structIdSelected. ok checks every typed format against the
 * chosen structure before storing result, while cancel clears result.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class OutputSelector extends DialogBase implements Constants 
{
    /**
     * Pairs a structure key with the formats collected from that structure element; an empty id
     * marks the entry for the first structure.
     */
    private static final class StructInfo 
    {
        public final String id;
        public final String[] formats;

        public StructInfo(String id, String[] formats)
        {
            this.id = id;
            this.formats = formats;
        }
    }

    /**
     * Set while doUpdateForm rebuilds the structure combo, so the action events that rebuild fires
     * do not make structIdSelected reset the format combo.
     */
    private boolean selectingStructId;
    private DefaultComboBoxModel structIdComboModel;
    private JComboBox structIdCombo;
    private DefaultComboBoxModel formatComboModel;
    private JComboBox formatCombo;
 
    /**
     * Previous choice as {structure id, output format}; either entry may be null, and a null id
     * means the first structure.
     */
    private String[] selection;
    
    private Document document;

    // key: StructInfo.id;
    // value: StructInfo
    private HashMap<String,StructInfo> structIdToInfo;
   
    /**
     * Holds {structure id, output format} after ok, or null after cancel or when the dialog closes
     * without ok.
     */
    private String[] result;

    public OutputSelector(Component dialogAnchor)
    {
        super(dialogAnchor, DialogUtil.dialogTitle(Msg.msg("OS.title")),
              91);

        setHelpId("assembly_menu");
        initGlassPane();
    }
    
    @Override
    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.left = 5;
      
        String captionText = Msg.msg("OS.structId");
        JLabel caption = new JLabel(DialogUtil.buttonLabel(captionText));
        DialogUtil.setDisplayedMnemonic(caption, captionText);
        
        c.gridx = 0;
        c.gridy = 0;
        form.add(caption, DialogUtil.px(c));

        structIdComboModel = new DefaultComboBoxModel();
        structIdCombo = new JComboBox(structIdComboModel);
        structIdCombo.setActionCommand("structIdSelected");
        structIdCombo.addActionListener(this);
 
        c.gridx++;       
        c.insets.right = 5;
        form.add(structIdCombo, DialogUtil.px(c));
        
        caption.setLabelFor(structIdCombo);

        captionText = Msg.msg("OS.format");
        caption = new JLabel(DialogUtil.buttonLabel(captionText));
        DialogUtil.setDisplayedMnemonic(caption, captionText);
        
        c.gridx = 0;
        c.gridy++;
        c.insets.top = 20;
        c.insets.right = 0;
        form.add(caption, DialogUtil.px(c));
        
        formatComboModel = new DefaultComboBoxModel();
        formatCombo = new JComboBox(formatComboModel);
        // Editable so the user can type several formats separated by ';', which ok splits and
        // checks one by one.
        formatCombo.setEditable(true);

        c.insets.right = 5;
        c.gridx++;
        form.add(formatCombo, DialogUtil.px(c));
        
        caption.setLabelFor(formatCombo);

        HintLabel hint = new HintLabel(Msg.msg("OS.formatHint"));

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.insets.top = 1;
        c.insets.bottom = 5;
        form.add(hint, DialogUtil.px(c));

        return form;
    }

    /**
     * Clears the format text and reloads the formats of the newly chosen structure, except during
     * a programmatic rebuild.
     */
    public void structIdSelected()
    {
        if( ! selectingStructId ) {
            updateFormatCombo(null);
        }
    }

    @Override
    public void ok()
    {
        final String structId = getSelectedStructId();
        final String[] structFormats = getStructFormats(structId);
        
        String outputFormat = null;        
        // The editor text, not the selected list item, is read, because the field may hold a ';'
        // list that matches no single item.
        String text = DialogUtil.getTextField(formatCombo).getText().trim();
        if( text.length() > 0 ) {
            StringBuilder sb = new StringBuilder();
            
            // For example " html ; ;pdf " splits into "html", "", "pdf"; blanks are skipped and,
            // if both names are supported, the value becomes "html;pdf".
            String[] formats = StringUtil.split(text, ';');
            for(String f : formats) {
                f = f.trim();

                if( f.length() > 0 ) {
                    // A structure with no recorded formats yields an empty list, so any typed
                    // format is rejected for it.
                    if( ! StringList.contains(structFormats, f) ) {
                        Alert.showError(
                            this, 
                            Msg.msg("OS.unsupportedFormat", f, 
                            (structId == null ? 
                             Msg.msg("OS.firstStruct") :
                             structId))); 
                        
                        DialogUtil.badField(DialogUtil.getTextField(formatCombo));
                        return;
                    }

                    if( sb.length() > 0 ) {
                        sb.append(';');
                    }
                    sb.append(f);
                }
            }
            
            // Text made only of separators and spaces, such as " ; ", leaves outputFormat null.
            if( sb.length() > 0 ) {
                outputFormat = sb.toString();
            }
        }
        
        result = new String[] {structId, outputFormat};
        
        setVisible(false);
        dispose();
    }

    private String getSelectedStructId()
    {
        String id = null;
        LabeledValue lv = (LabeledValue) structIdCombo.getSelectedItem();
        if( lv != null ) {
            id = (String) lv.value;
        }
        return id;
    }

    /**
     * Maps a null id to the empty key used for the first structure; an unknown id gives an empty
     * list. It reads structIdToInfo, which doUpdateForm fills.
     */
    private String[] getStructFormats(String id)
    {
        String[] formats = StringUtil.EMPTY_LIST;

        StructInfo structInfo = structIdToInfo.get((id == null ? "" : id));
        if( structInfo != null ) {
            formats = structInfo.formats;
        }
        
        return formats;
    }
    
    @Override
    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    public String[] selectOutput(String[] selection, Document document)
    {
        this.selection = selection;
        this.document = document;
        
        getRootPane().setDefaultButton(dialogButtons[0]);
        
        pack();
        setLocationRelativeTo(dialogAnchor);

        updateFormLater();
        
        // Reset before showing so that only ok can leave a non-null value to return.
        result = null;
        setVisible(true); 

        return result;
    }

    /**
     * Defers the scan of the document by 250 ms with a non-repeating timer whose action command
     * names updateForm.
     */
    private void updateFormLater()
    {
        Timer timer = new Timer(250, this);
        timer.setRepeats(false);
        timer.setActionCommand("updateForm");
        timer.start();
    }
    
    public void updateForm()
    {
        waitCursor(true);
        try {
            doUpdateForm();

            // Focus goes to the structure combo only after it has been filled.
            structIdCombo.requestFocus();
        } finally {            
            waitCursor(false);
        }
    }
    
    private void doUpdateForm()
    {
        structIdToInfo = new HashMap<String,StructInfo>();
        collectStructs(document.getRootElement(), structIdToInfo);
        
        // Sorting puts the empty key first, so keys {"b", "", "a"} become "", "a", "b" and the
        // first-structure entry heads the list.
        String[] ids = structIdToInfo.keySet().toArray(StringUtil.EMPTY_LIST);
        if( ids.length > 1 ) {
            Arrays.sort(ids);
        }

        selectingStructId = true;
        
        structIdComboModel.removeAllElements();
        
        int selectionIndex = -1;
        for(int i = 0; i < ids.length; ++i) {
            String id = ids[i];
            
            LabeledValue lv;
            if( id.length() == 0 ) {
                lv = new LabeledValue(Msg.msg("OS.firstStruct"), null);
                // The label entry carries a null value, which lets it match a null selection[0].
                id = null;
            } else {
                lv = new LabeledValue(id, id);
            }
        
            structIdComboModel.addElement(lv);

            if( ObjectUtil.equals(id, selection[0]) ) {
                selectionIndex = i;
            }
        }

        // With no matching id the first entry is chosen; with no structures at all the index stays
        // -1 and nothing is selected.
        if( selectionIndex < 0 && ids.length > 0 ) {
            selectionIndex = 0;
        }
        
        structIdCombo.setSelectedIndex(selectionIndex);
        selectingStructId = false;

        // Called explicitly because the guard suppressed the refresh during the rebuild, and to
        // restore the earlier format text.
        updateFormatCombo(selection[1]);
    }

    /**
     * Only direct element children of the given element are examined, and their names are compared
     * by reference with STRUCTURE_ELEM.
     */
    private static void collectStructs(Element element, 
                                       Map<String,StructInfo> map)
    {
        boolean first = true;

        for(Node child = element.getFirstChild();
            child !=  null; 
            child = child.getNextSibling()) 
        {
            if( child.getType() != Node.Type.ELEMENT ) {
                continue;
            }
            
            Element e = (Element) child;
            if( e.getName() != STRUCTURE_ELEM ) {
                continue;
            }

            String[] formats = FormatChoicesFactory.collectFormats(e);
            
            String id = e.getAttribute(Name.XML_ID);
            // An id is stored in trimmed form and only if it is a valid NCName; a later structure
            // with the same id replaces the earlier one.
            if( id != null && XMLText.isNCName(id = id.trim()) ) {
                map.put(id, new StructInfo(id, formats));
            }
            
            // The empty key stands for the first structure.
            if( first ) {
                first = false;
                // The first structure is recorded under the empty key even if it also has an id,
                // so it may appear twice in the combo.
                map.put("", new StructInfo("", formats));
            }
        }
    }
    
    private void updateFormatCombo(String outputFormat)
    {
        String[] formats = getStructFormats(getSelectedStructId());

        formatComboModel.removeAllElements();
        
        int selectionIndex = -1;
        for(int i = 0; i < formats.length; ++i) {
            String f = formats[i];
            formatComboModel.addElement(f);
            // Only an exact single-format match is highlighted; a ';' list such as "html;pdf"
            // selects nothing but still appears in the editor below.
            if( f.equals(outputFormat) ) {
                selectionIndex = i;
            }
        }
        
        formatCombo.setSelectedIndex(selectionIndex);
        // Setting the text after the selection makes the editor show outputFormat itself, and a
        // null argument clears it.
        DialogUtil.getTextField(formatCombo).setText(outputFormat == null ? 
                                                     "" : outputFormat);
    }
}
