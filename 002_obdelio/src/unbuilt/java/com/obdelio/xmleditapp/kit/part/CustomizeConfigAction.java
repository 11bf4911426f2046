/*
 * Shared base for actions that edit the active document's configuration. They are enabled only
 * when the app has a customization store and the active document has a configuration. Subclasses
 * load the customized version through the store or reload the unmodified one from its URL, then
 * write changes back through storeCustomConfiguration or saveCustomConfiguration. The load helpers
 * throw IllegalStateException when there is no named active configuration, which enablement is
 * meant to exclude.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.ConfigCustomizations;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXParseException;

/**
 * Base class of the actions which customize the active configuration.
 */
public abstract class CustomizeConfigAction extends LengthyAction
{
    public void updateEnabled()
    {
         setEnabled(canCustomizeConfig());
    }

    protected boolean canCustomizeConfig()
    {
        return app.getConfigCustomizations() != null && 
               getActiveConfiguration() != null;
    }

    protected Configuration getActiveConfiguration()
    {
        OpenedDocument openedDocument = app.getActiveOpenedDocument();
        if (openedDocument == null) {
            return null;
        } else {
            return openedDocument.getConfiguration();
        }
    }

    /**
     * Needs an active configuration with a name and returns whatever the store yields for that
     * name.
     */
    protected Configuration loadCustomConfiguration()
        throws IOException
    {
        Configuration config = getActiveConfiguration();
        Configuration customConfig = null;

        if (config != null) {
            String configName = config.getName();

            if (configName != null) {
                ConfigCustomizations configCustomizations =
                    app.getConfigCustomizations();

                if (configCustomizations == null) {
                    // Should not occur.
                    throw new IllegalStateException("no ConfigCustomizations");
                }

                app.showStatus(Msg.msg("CC.loadingCustomConfig", configName));

                try {
                    customConfig = configCustomizations.get(configName);
                } finally {
                    // The status message is cleared even when the store throws.
                    app.showStatus("");
                }

                return customConfig;
            }
        }

        // Should not occur.
        throw new IllegalStateException("no usable active configuration");
    }

    /**
     * Reparses the configuration from its URL with a fresh Loader, so in-memory customizations of
     * the active one are not included. Parse failures and recorded load errors both surface as
     * IOException; only the first error's message is quoted, together with the count.
     */
    protected Configuration loadOriginalConfiguration()
        throws IOException
    {
        Configuration config = getActiveConfiguration();

        if (config != null) {
            String configName = config.getName();

            if (configName != null) {
                URL configURL = config.getURL();

                if (configURL != null) {
                    app.showStatus(Msg.msg("CC.loadingOriginalConfig",
                                           configName));

                    Loader loader = new Loader();

                    try {
                        config = loader.load(configURL);
                    } catch (Exception e) {
                        throw new IOException(
                            Msg.msg("CC.cannotLoadOriginalConfig",
                                    configName, configURL, reason(e)));
                    } finally {
                        app.showStatus("");
                    }

                    LoadError[] errors = loader.getErrors();

                    if (errors.length > 0) {
                        throw new IOException(
                            Msg.msg("CC.originalConfigHasErrors",
                                    configName, new Integer(errors.length),
                                    errors[0].getMessageWithLocation()));
                    }

                    // Runs only on a configuration that loaded without errors, before it is handed
                    // to the caller.
                    config.translate();
                    return config;
                }
            }
        }

        // Should not occur.
        throw new IllegalStateException("no usable active configuration");
    }

    private static final String reason(Exception e)
    {
        String reason;

        // Parse errors are formatted by DocumentLoader; any other exception uses the generic
        // reason text.
        if (e instanceof SAXParseException) {
            reason = DocumentLoader.format((SAXParseException) e);
        } else {
            reason = ThrowableUtil.reason(e);
        }

        return reason;
    }

    protected void storeCustomConfiguration(Configuration config)
        throws IOException
    {
        storeCustomConfiguration(app, config);
    }

    /**
     * Static so that callers holding only an App can store; it needs both a customization store
     * and an active document, whose prefix preferences are passed along with the configuration.
     */
    static void storeCustomConfiguration(App app, Configuration config)
        throws IOException
    {
        ConfigCustomizations configCustomizations =
            app.getConfigCustomizations();

        if (configCustomizations == null) {
            // Should not occur.
            throw new IllegalStateException("no ConfigCustomizations");
        }

        Document document = app.getActiveDocument();
        if (document == null) {
            // Should not occur.
            throw new IllegalStateException("no opened documents");
        }

        configCustomizations.store(config, document.getPrefixPreferences(false));
    }

    /**
     * Turns an IOException into an error alert and a false return; an IllegalStateException from
     * the store step is not caught here.
     */
    protected boolean saveCustomConfiguration(Configuration config)
    {
        app.showStatus(Msg.msg("CC.savingCustomConfig", config.getName()));

        try {
            storeCustomConfiguration(config);
            app.showStatus(Msg.msg("CC.customConfigSaved", config.getName()));

            return true;
        } catch (IOException e) {
            app.showStatus("");

            Alert.showError(app.getDialogParent(),
                            Msg.msg("CC.cannotSaveCustomConfig",
                                    config.getName(),
                                    ThrowableUtil.reason(e)));
            return false;
        }
    }
}
