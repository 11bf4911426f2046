/*
 * Describes a side pane of the application window. On its own top-level "pane" start tag it reads
 * a mandatory label and icon URL and an optional help id, on top of the attributes the superclass
 * reads. createPane later turns the spec into a live AppPane, and translate swaps the label
 * through a message map.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.Component;
import java.awt.MediaTracker;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;

import org.xml.sax.Attributes;

final class PaneSpec extends ToolSpec
{
    // Attributes set when startElement() is called on "pane" element.
    // --------------------------------------------------------------------

    // localName="pane", attribute="label", mandatory.
    public String label;

    // localName="pane", attribute="icon", url, mandatory.
    public URL icon;

    // --------------------------------------------------------------------

    public PaneSpec()
    {
        super("pane");
    }

    /**
     * Overridden so pane specs are stored in, and looked up from, the pane set that
     * Panes.createPanes reads by name.
     */
    protected Map<String, GUIItemSpec> getPartSet(GUISpec spec)
    {
        return spec.paneSet;
    }

    public void startElement(String localName, Attributes attributes,
        GUISpec spec)
    {
        // Evaluated before the superclass call so the test sees systemId as it was on entry, which
        // tells this spec's own start tag apart from a nested one.
        boolean topPane = "pane".equals(localName) && systemId == null;

        super.startElement(localName, attributes, spec);

        if (topPane) {
            // The icon URL is resolved against the URL of the document being parsed, so relative
            // paths work.
            icon = getURL(attributes, "icon", spec.getLocatorURL(), null);
            if (icon == null) {
                missingOrInvalidAttribute("icon", spec);
                name = null; // Invalidate.
            }

            label = getNonEmptyToken(attributes, "label", null);
            if (label == null) {
                missingOrInvalidAttribute("label", spec);
                name = null; // Invalidate.
            }

            helpId = getNMTOKEN(attributes, "helpId", null);
        }
    }

    public void translate(Map<String,String> messages)
    {
        // The label acts as a message key; it is replaced only when the map holds a translation,
        // otherwise the literal label stays.
        String _label = messages.get(label);
        if (_label != null) {
            this.label = _label;
        }
    }

    protected void doListAttributes(PrintWriter out)
    {
        super.doListAttributes(out);
        out.print(" label="); out.print(label);
        out.print(" icon="); out.print(icon);
    }

    public AppPane createPane(GUISpec spec)
    {
        AppPane pane;

        // Lock.
        boolean addingMnemonics = DialogUtil.isAddingMnemonics();
        // Mnemonic adding is switched off while the pane class is constructed; the finally block
        // restores the saved flag whether construction succeeds or fails.
        DialogUtil.setAddingMnemonics(false);

        try {
            pane = (AppPane) Class.forName(className).newInstance();
        } catch (Throwable e) {
            cannotInstantiate(className, e, spec);
            return null;
        } finally {
            // Unlock.
            DialogUtil.setAddingMnemonics(addingMnemonics);
        }

        pane.setLabel(label);

        ImageIcon _icon = new ImageIcon(icon);
        // An icon that does not finish loading is recorded as an error and no pane is returned.
        if (_icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
            spec.errorList.add(new GUISpec.Error(this, Msg.msg("badIcon", icon)));
            return null;
        }
        pane.setIcon(_icon);

        setBeanProperties(pane, spec);

        if (!addPart(pane, name, spec))
            return null;

        if (helpId != null)
            spec.app.setHelpId((Component) pane, this.helpId);

        return pane;
    }
}
