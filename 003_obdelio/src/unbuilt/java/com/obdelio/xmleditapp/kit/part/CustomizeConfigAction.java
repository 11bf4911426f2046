/*
 * Base class for actions that edit a customized copy of the configuration of the active opened
 * document. Each operation has a static form taking an App and a protected instance form that
 * passes the inherited app field. The load methods read two things: the original configuration
 * from its URL, rejected if the loader reported errors, and the custom configuration from the
 * app's ConfigCustomizations by name. The store and save methods write an edited configuration
 * back. Status-bar messages are shown around each load and save and cleared afterwards, whether
 * the call succeeds or fails.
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

public abstract class CustomizeConfigAction extends LengthyAction
{
    @Override
    public void updateEnabled()
    {
        // The enabled state is recomputed from canCustomizeConfig each time the action is updated.
        setEnabled(canCustomizeConfig());
    }

    // ------------------------------------------------------------------------

    public static final boolean canCustomizeConfig(App app_)
    {
        // Both parts are required: the app must have a customizations store, and the active opened
        // document must have a configuration. Either missing disables every subclass.
        return ((app_.getConfigCustomizations() != null) &&
            (checkActiveConfiguration(app_) != null));
    }

    protected boolean canCustomizeConfig()
    {
        return canCustomizeConfig(app);
    }

    // ------------------------------------------------------------------------

    public static final Configuration checkActiveConfiguration(App app_)
    {
        // Yields null in two cases: no opened document is active, or the active one returns no
        // configuration.
        OpenedDocument doc = app_.checkActiveOpenedDocument();
        return (doc != null) ? doc.getConfiguration() : null;
    }

    protected Configuration checkActiveConfiguration()
    {
        return checkActiveConfiguration(app);
    }

    // ------------------------------------------------------------------------

    public static final Configuration loadCustomConfiguration(App app_)
        throws IOException
    {
        Configuration config = checkActiveConfiguration(app_);
        String name = null;

        // The name is required because custom configurations are looked up by configuration name.
        // A missing configuration or name throws IllegalStateException rather than the declared
        // IOException.
        if (config != null && (name = config.getName()) != null) {
            // Okay.
        } else {
            throw new IllegalStateException("no usable active configuration");
        }

        ConfigCustomizations configCustomizations = 
            app_.getConfigCustomizations();
        if (configCustomizations == null) {
            throw new IllegalStateException("no ConfigCustomizations");
        }

        app_.showStatus(Msg.msg("CC.loadingCustomConfig", name));

        // The finally block clears the status line even when the lookup throws, so a failed load
        // leaves no stale "loading" message.
        try {
            return configCustomizations.get(name);
        } finally {
            app_.showStatus("");
        }
    }

    protected Configuration loadCustomConfiguration()
        throws IOException
    {
        return loadCustomConfiguration(app);
    }

    // ------------------------------------------------------------------------

    public static final Configuration loadOriginalConfiguration(App app_)
        throws IOException
    {
        Configuration config = checkActiveConfiguration(app_);
        String name = null;
        java.net.URL url = null;

        // The original configuration is reloaded from its URL, so the URL is required here as well
        // as the name.
        if (config != null &&
            (name = config.getName()) != null &&
            (url = config.getURL()) != null) {
            // Okay.
        } else {
            throw new IllegalStateException("no usable active configuration");
        }

        app_.showStatus(Msg.msg("CC.loadingOriginalConfig", name));

        // A new Loader is created for each call, so getErrors below reports only the errors of
        // this load.
        Loader loader = new Loader();
        Configuration originalConfig;

        try {
            originalConfig = loader.load(url);
        } catch (Exception e) {
            throw new IOException(
                Msg.msg("CC.cannotLoadOriginalConfig", name, url, reason(e)));
        } finally {
            app_.showStatus("");
        }

        LoadError[] errors = loader.getErrors();
        // The loader can finish yet record errors. In that case only the count and the first
        // message are reported; for example, 3 errors give a message with 3 and the location of
        // the first.
        if (errors.length > 0) {
            // Don't spit-out all the messages. One should be enough.
            throw new IOException(
                Msg.msg("CC.originalConfigHasErrors", name, 
                    new Integer(errors.length),
                    errors[0].getMessageWithLocation()));
        }

        // translate is called only on a configuration that loaded without errors.
        originalConfig.translate();
        return originalConfig;
    }

    private static final String reason(Exception e)
    {
        // SAX parse errors are formatted by DocumentLoader.format, and any other exception by
        // ThrowableUtil.reason.
        return (e instanceof org.xml.sax.SAXParseException) ?
            DocumentLoader.format((org.xml.sax.SAXParseException)e) :
            ThrowableUtil.reason(e);
    }

    protected Configuration loadOriginalConfiguration()
        throws IOException
    {
        return loadOriginalConfiguration(app);
    }

    // ------------------------------------------------------------------------

    public static final void storeCustomConfiguration(App app_, 
        Configuration config)
        throws IOException
    {
        ConfigCustomizations configCustomizations = 
            app_.getConfigCustomizations();
        if (configCustomizations == null) {
            throw new IllegalStateException("no ConfigCustomizations");
        }

        Document doc = app_.getActiveDocument();
        if (doc == null) {
            throw new IllegalStateException("no opened documents");
        }

        // The active document's prefix preferences are stored together with the configuration.
        configCustomizations.store(config, doc.getPrefixPreferences(false));
    }

    protected void storeCustomConfiguration(Configuration config)
        throws IOException
    {
        storeCustomConfiguration(app, config);
    }

    // ------------------------------------------------------------------------

    public static final boolean saveCustomConfiguration(App app_,
        Configuration config)
    {
        // This wraps storeCustomConfiguration for callers that want no exception. On success the
        // status shows "saved" and true is returned. On failure the status is cleared, an error
        // dialog is shown and false is returned.
        app_.showStatus(Msg.msg("CC.savingCustomConfig", config.getName()));

        try {
            storeCustomConfiguration(app_, config);
            app_.showStatus(Msg.msg("CC.customConfigSaved", config.getName()));
            return true;
        } catch (IOException e) {
            app_.showStatus("");
            Alert.showError(app_.getDialogParent(),
                Msg.msg("CC.cannotSaveCustomConfig", config.getName(),
                    ThrowableUtil.reason(e)));
            return false;
        }
    }

    protected boolean saveCustomConfiguration(Configuration config)
    {
        return saveCustomConfiguration(app, config);
    }
}
