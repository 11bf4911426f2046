/*
 * Runs the automatic spell checker end to end. A spell checker factory is loaded from the XSC
 * add-on classes together with a one-entry dictionary built on the fly. A styled pane then shows a
 * one-paragraph document holding a misspelled word, and synthetic right clicks are dispatched to
 * it. A pane subclass captures the menu it would pop up instead of showing it, so the test can
 * check it: over the marked word the first item is the suggestion, over a selection it is the
 * plain contextual menu. Running the suggestion's command must replace the word. The global
 * SpellCheckEnv factory and language are saved and restored around each test.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.edit.ContextualMenu;
import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.spellchecker.SpellCheckerFactory;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmleditext.xsc_spellchecker.XSCFactory;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A right click on a word that the automatic spell checker marks runs the contextual menu
 * (command contextualMenu), which first offers the commands of its group "contextualMenu": the
 * spell checker's menu, whose suggestion replaces the word. It is not offered for a selection.
 */
public class AutoSpellMenuTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Field initializers run when JUnit creates the instance, before the test installs its own
     * factory, so these capture the previous global settings for restoreSpellCheckEnv.
     */
    private final SpellCheckerFactory savedFactory = SpellCheckEnv.getSpellCheckerFactory();
    private final String savedLanguage = SpellCheckEnv.getLastSelectedLanguage();

    @After
    public void restoreSpellCheckEnv()
    {
        SpellCheckEnv.setSpellCheckerFactory(savedFactory);
        SpellCheckEnv.setLastSelectedLanguage(savedLanguage);
    }

    /**
     * The XSC spell checker add-on as the editor registers it: its classes and the engine's
     * loaded with the dictionary en.dar (a word list at en/default), then its preferences set.
     */
    private SpellCheckerFactory englishFactory() throws Exception
    {
        // The dictionary archive holds the single entry en/default, whose word list contains
        // First; against it Frst is flagged, and the test expects First as its first suggestion.
        File dar = tmp.newFile("en.dar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dar))) {
            out.putNextEntry(new ZipEntry("en/default"));
            out.write("First\nparagraph\n".getBytes("UTF-8"));
        }
        URL classes = XSCFactory.class.getProtectionDomain().getCodeSource().getLocation();
        // Child-first class loader: the add-on's and the spell checking engine's classes are
        // defined by this loader, whose class path also holds the dictionary archive. Every other
        // class, including SpellCheckerFactory, comes from the parent, which keeps the cast below
        // valid.
        ClassLoader addOns = new URLClassLoader(new URL[] { classes, dar.toURI().toURL() },
                                                getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve)
                throws ClassNotFoundException
            {
                if (!name.startsWith("com.obdelio.xmleditext.xsc_spellchecker.")
                    && !name.startsWith("com.obdelio.spellcheck."))
                    return super.loadClass(name, resolve);
                // Takes the same lock and does the same already-loaded check as the default
                // loadClass, so a class requested twice is defined only once.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return (c != null) ? c : findClass(name);
                }
            }
        };
        // Built reflectively through the add-on loader, so the object is an instance of the
        // XSCFactory class that loader defines, not of the one the test's import names.
        SpellCheckerFactory factory = (SpellCheckerFactory) Class.forName(
            XSCFactory.class.getName(), true, addOns).getDeclaredConstructor().newInstance();
        factory.setPreferences(new Preferences());
        return factory;
    }

    @Test
    public void rightClickOnAMisspelledWordOffersTheSuggestionThatReplacesIt()
        throws Exception
    {
        // Fills both command registries: the editor's commands, which the view's bindings name,
        // and the application's.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
        SpellCheckEnv.setSpellCheckerFactory(englishFactory());
        SpellCheckEnv.setLastSelectedLanguage("en");

        // The pane keeps the menu it would pop up.
        MenuSpec[] shown = new MenuSpec[1];
        // showMenu stores the menu in shown[0] instead of popping it up. The one-element array
        // lets the anonymous class write to a local of the test.
        StyledDocumentPane pane = new StyledDocumentPane() {
            @Override
            protected RootGadget createRootGadget()
            {
                return new StyledDocumentView(this) {
                    @Override
                    protected EventDispatcher createEventDispatcher()
                    {
                        return new EventDispatcher(this);
                    }

                    @Override
                    public void showMenu(MenuSpec menu, int x, int y)
                    {
                        shown[0] = menu;
                    }
                };
            }
        };
        // Gives the pane a size so that layout yields real bounds for the highlights read below.
        pane.setSize(600, 400);
        StyledDocumentView view = pane.getStyledDocumentView();
        // As OpenedDocument opens it: its mark manager, then the checker on.
        Document doc = undoable(load("<doc><p>Frst paragraph</p></doc>", "file:/tmp/spell.xml"));
        doc.putProperty(Constants.MARK_MANAGER_PROPERTY, new MarkManager(doc));
        view.setDocument(doc);
        File css = tmp.newFile("doc.css");
        Files.write(css.toPath(), "p { display: block }".getBytes("UTF-8"));
        view.getStyledViewFactory().setStyleSheet(
            new StyleSheetLoader().load(css.toURI().toURL(), StyleSheetLoader.SCREEN));
        assertTrue(AutoSpellCheckerControl.setActive(doc, true));
        // The checker marks the words later, on the event thread.
        SwingUtilities.invokeAndWait(() -> {});

        // Keeps the bounds of the last misspelled-word highlight; with one wrong word there is
        // one. If none exists, word stays null and building the event fails.
        Rectangle word = null;
        for (Highlight highlight : view.getAllHighlights())
            if (highlight instanceof MisspelledTextHighlight)
                word = highlight.getBounds();
        // A press with button 3 and the popup trigger flag set, at the center of the marked word's
        // bounds, so the pane sees a right click on that word.
        MouseEvent rightClick = new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0,
                                               MouseEvent.BUTTON3_DOWN_MASK,
                                               word.x + word.width / 2, word.y + word.height / 2,
                                               1, true, MouseEvent.BUTTON3);

        pane.dispatchEvent(rightClick);
        MenuItemSpec first = shown[0].items[0];
        assertEquals("First", first.label);

        // On a selection: the editing menu (the contextualMenuItems group), no suggestion.
        Element p = doc.getRootElement().getChildElement(0);
        view.selectNode(p);
        // Cleared so that the following assertNotNull proves this second click built a menu of its
        // own.
        shown[0] = null;
        pane.dispatchEvent(rightClick);
        assertNotNull(shown[0]);
        // Equality with a menu freshly built by ContextualMenu at the word's corner shows that the
        // suggestion menu was not offered for a selection.
        assertEquals(ContextualMenu.buildMenuSpec(view, word.x, word.y), shown[0]);

        // Running the suggestion item's own command and parameter replaces the misspelled word
        // even though p is now selected.
        assertTrue(run(first.command, view, first.parameter));
        assertEquals("First paragraph", p.getText());
    }
}
