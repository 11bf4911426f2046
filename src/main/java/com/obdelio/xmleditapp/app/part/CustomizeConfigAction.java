/*
 * An abstract base for actions that apply only to a CustomizableConfig: the action is enabled
 * exactly when the active configuration is one. Subclasses reuse the check to get it typed.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.LengthyAction;

public abstract class CustomizeConfigAction extends LengthyAction {
	@Override
	public void updateEnabled() {
		setEnabled(checkActiveCustomizableConfig() != null);
	}

	protected CustomizableConfig checkActiveCustomizableConfig() {
		Configuration config = app.checkActiveConfiguration();
		if (config == null || !(config instanceof CustomizableConfig)) {
			return null;
		}

		return (CustomizableConfig) config;
	}
}
