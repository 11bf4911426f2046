/*
 * Inserts one character, named by an entity, at the view's insertion point. prepareCommand must
 * run first, because it sets the charEnts and charName fields that executeCommand reads. The
 * parameter may start with "[DocBook]" to use the DocBook entity table instead of the document's
 * own table. When no name is given, the user picks one from a list, and the chosen name is saved
 * in the command history so a replay needs no dialog.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.CharEntities;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Frame;

public class InsertCharByName implements Command
{
    public InsertCharByName()
    {
    }
    
    /**
     * Returns false when the view cannot take text, when no entity table is found, or when a given
     * name is unknown. Example: "[DocBook] eacute" selects the DocBook table and sets charName to
     * "eacute".
     */
    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
        charEnts = null;
        charName = null;
        
        DocumentView view = (DocumentView) gadget;
        if (!view.canInsertString()) {
            return false;
        }
        
        if (parameter != null && parameter.startsWith("[DocBook]")) {
            charEnts = CharEntities.getDocBookInstance();
        } else {
            Document doc = view.getDocument();
            charEnts = (CharEntities) doc.getProperty("CHAR_ENTITIES");
        }
        if (charEnts == null) {
            return false;
        }
        
        if (parameter != null) {
            // Text after the first ']' is the name, whatever the bracketed prefix; with no ']' the
            // whole trimmed parameter is used.
            int i = parameter.indexOf(']');
            if (i < 0) {
                charName = parameter.trim();
            } else {
                charName = parameter.substring(i + 1).trim();
            }
            
            if (charName.length() == 0) {
                charName = null;
            }
            
            // A negative getChar result marks an unknown name, which disables the command.
            if (charName != null && charEnts.getChar(charName) < 0) {
                return false;
            }
        }
                
        return true;
    }    
    
    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        String title = Msg.msg("ICN.title");

        // A null name means the parameter gave none, so the user picks from every entry of the
        // table.
        if (charName == null) {
            CharEntities.Entry entries[] = charEnts.getAll();

            String items[] = new String[entries.length];
            for (int i = 0; i < items.length; ++i) {
                items[i] = entries[i].getName();
            }

            Frame frame = AWTUtil.getFrame(view.getPanel());
            charName = CommonDialog.selectItem(frame, title, items, false, null);
            if (charName == null) {
                return null;
            }
        }

        view.insertString(Character.toString((char) charEnts.getChar(charName)));
        
        // The rebuilt parameter keeps the DocBook prefix and adds the chosen name, so replaying
        // from history resolves directly in prepareCommand.
        String savedParam = makeParameter(parameter, charName);
        view.addToCommandHistory(this, savedParam, title);
        
        return null;
    }
    
    private CharEntities charEnts;
    private String charName;
    
    private static final String makeParameter(String parameter, String charName)
    {
        StringBuffer sb = new StringBuffer();
        if (parameter != null && parameter.startsWith("[DocBook]")) {
            sb.append("[DocBook] ");
        }
        sb.append(charName);
        
        return sb.toString();
    }
}
