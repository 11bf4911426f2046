/*
 * Parses a pane element on top of the tool parsing done by ToolSpec, which also requires an icon
 * URL and a label, and stores parsed specs in the spec's pane map through getPartSet. createPane
 * instantiates the named class as an AppPane, sets its label and icon, applies bean properties,
 * registers it through addPart and, when given, sets its help id. Each failure is reported and
 * makes createPane return null.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.Component;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;

/**
* &lt;pane&gt;+.
*/
final class PaneSpec extends ToolSpec
{
	public String label; // translatable

	public URL icon;

	public PaneSpec()
	{
		super("pane");
	}

	@Override
	protected Map<String, GUIItemSpec> getPartSet(GUISpec spec)
	{
		return spec.paneSet;
	}

	@Override
	public void startElement(String localName, Attributes attrs, GUISpec spec)
	{
		// This is evaluated before the superclass handles the element, so the test sees systemId
		// as it was when the event arrived.
		boolean recording = "pane".equals(localName) && systemId == null;

		super.startElement(localName, attrs, spec);

		if (recording)
		{
			icon = getURL(attrs, "icon", spec.getLocatorURL(), null);
			if (icon == null)
			{
				missingOrInvalidAttribute("icon", spec);
				// A missing icon or label also clears name, so the pane is marked unusable as well
				// as reported.
				name = null;
			}

			label = getNonEmptyToken(attrs, "label", null);
			if (label == null)
			{
				missingOrInvalidAttribute("label", spec);
				name = null;
			}

			helpId = getNMTOKEN(attrs, "helpId", null);
		}
	}

	// For use by i18n.
	@Override
	public void translate(Map<String, String> messages)
	{
		String localizedLabel = messages.get(label);
		if (localizedLabel != null)
		{
			label = localizedLabel;
		}
	}

	@Override
	protected void doListAttributes(PrintWriter out)
	{
		super.doListAttributes(out);

		out.print(" label=");
		out.print(label);
		out.print(" icon=");
		out.print(icon);
	}

	//--------------------------------------------------------------------

	public AppPane createPane(GUISpec spec, App app)
	{
		AppPane pane = null;

		boolean wasAddingMnemonics = DialogUtil.isAddingMnemonics();

		// Mnemonics are disabled while the pane is instantiated.
		DialogUtil.setAddingMnemonics(false);
		try
		{
			Class<?> clazz = Class.forName(className);
			pane = (AppPane) clazz.newInstance();
		}
		catch (Throwable exc)
		{
			cannotInstantiate(className, exc, spec);
			return null;
		}
		finally
		{
			// Restoring in finally brings the earlier mnemonic setting back even when
			// instantiation throws.
			DialogUtil.setAddingMnemonics(wasAddingMnemonics);
		}

		pane.setLabel(label);

		IconResource iconResource = new IconResource(icon);
		// An icon whose image could not be loaded is reported as badIcon, and the pane is dropped
		// before it is registered.
		if (iconResource.image == null)
		{
			spec.errorList.add( new GUISpec.Error(
				this, Msg.msg("badIcon", icon)) );
			return null;
		}

		pane.setIcon(iconResource);

		setBeanProperties(pane, spec);

		if (! addPart(pane, name, spec, app))
		{
			return null;
		}

		if (helpId != null)
		{
			pane.setHelpId(helpId);
			app.setHelpId((Component) pane, helpId);
		}

		return pane;
	}
}
