package com.obdelio.xmleditapp.embed;

import static org.junit.Assert.*;

import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.xkit.AppBase;
import com.obdelio.xmleditapp.xkit.AppSpecs;
import com.obdelio.xmleditapp.xkit.MultiDocApp;
import com.obdelio.xmleditapp.xkit.SingleDocApp;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;

/**
 * The apps of the embedding classes find and load their GUI specs (xxe-gui:EmbeddedApp.xxe_gui,
 * XMLPanel2's xxe-gui:SingleDocApp2.xxe_gui, XMLFrame's MultiDocApp.xxe_gui) as they do when
 * initialized in the host program's window (laid out, they need a display).
 */
public class XMLPanelTest
{
    private static InitErrors loadGUISpec(AppBase app) throws Exception
    {
        // loadGUISpec is called through reflection with a new InitErrors, so each app's errors are
        // collected on their own. Empty means the spec loaded.
        Method load = AppBase.class.getDeclaredMethod("loadGUISpec", InitErrors.class);
        load.setAccessible(true);
        InitErrors errors = new InitErrors("GUI");
        load.invoke(app, errors);
        return errors;
    }

    @Test
    public void embeddingAppsLoadTheirGUISpecs() throws Exception
    {
        assertTrue(loadGUISpec(new EmbeddedApp(AppSpecs.createFromResources())).isEmpty());
        assertTrue(loadGUISpec(new MultiDocApp(AppSpecs.createFromResources())).isEmpty());

        // The app that XMLPanel2() creates.
        Method create = XMLPanel2.class.getDeclaredMethod("createDefaultApp");
        // createDefaultApp is static, hence invoke(null).
        create.setAccessible(true);
        assertTrue(loadGUISpec((AppBase) create.invoke(null)).isEmpty());

        // What the check rests on: a spec that no resource holds is reported.
        Map<String, Object> specs = AppSpecs.createFromResources();
        // A location that no resource holds, to show that a missing spec does give an error.
        specs.put("guiSpecLocation", "xxe-gui:NoSuchApp.xxe_gui");
        assertTrue(loadGUISpec(new SingleDocApp(specs)).toString().contains("NoSuchApp.xxe_gui"));
    }
}
