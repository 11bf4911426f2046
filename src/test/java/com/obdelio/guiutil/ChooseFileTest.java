package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests three parts of the file chooser support inside a temporary folder: ChooseFile.getStart,
 * which turns an initial file into the pair {start directory, selected file}; ChooseFileOptions,
 * which collects FilterByExtension filters and decides whether a native dialog is used; and
 * FilterByExtension, which matches files by extension ignoring case. Files are really created on
 * disk because getStart's answers depend on what exists.
 */
public class ChooseFileTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startDirectoryAndSelection() throws Exception {
        File dir = tmp.newFolder("dir");
        File existing = new File(dir, "a.xml");
        assertTrue(existing.createNewFile());
        // Never created: it stands for a new file given when saving.
        File missing = new File(dir, "new.xml");

        // No initial file: default directory, nothing selected.
        assertArrayEquals(new File[] { null, null },
                          ChooseFile.getStart(null, false, false));

        // A directory: start in it; in directory mode, select it.
        assertArrayEquals(new File[] { dir, null },
                          ChooseFile.getStart(dir, false, false));
        // In directory mode the directory itself is the selection, so the chooser starts in its
        // parent.
        assertArrayEquals(new File[] { dir.getParentFile(), dir },
                          ChooseFile.getStart(dir, true, false));

        // A file: start in its directory, select it if it exists or when saving.
        assertArrayEquals(new File[] { dir, existing },
                          ChooseFile.getStart(existing, false, false));
        assertArrayEquals(new File[] { dir, null },
                          ChooseFile.getStart(missing, false, false));
        assertArrayEquals(new File[] { dir, missing },
                          ChooseFile.getStart(missing, false, true));

        // Missing directories: start in the nearest existing ancestor.
        File deep = new File(dir, "x/y/z.xml");
        // Neither x nor x/y exists, so the start climbs to dir, and nothing is selected even when
        // saving.
        assertArrayEquals(new File[] { dir, null },
                          ChooseFile.getStart(deep, false, true));
    }

    @Test
    public void optionsFilters() {
        ChooseFileOptions options = new ChooseFileOptions();
        FilterByExtension ttf = options.addFilter("ttf", "ttc");
        // Extensions compare regardless of case and order, so "TTC","ttf" matches the filter made
        // from "ttf","ttc" and becomes active without a second entry.
        options.setActiveFilter("TTC", "ttf"); // Same filter: not added twice.
        assertEquals(1, options.filterList.size());
        assertSame(ttf, options.activeFilter);

        options.setActiveFilter("exe");
        assertEquals(2, options.filterList.size());
        // An unknown extension adds a new filter, compared by equals rather than identity.
        assertEquals(new FilterByExtension("exe"), options.activeFilter);

        // Any list of filters may be assigned.
        ArrayList<FilterByExtension> filters = new ArrayList<FilterByExtension>();
        filters.add(new FilterByExtension("xml"));
        options.filterList = filters;
        options.addFilter("dita");
        // addFilter appends to the assigned list itself, so the caller's ArrayList grows to 2.
        assertEquals(2, filters.size());

        assertFalse(options.isNativeDialog());
        options.nativeDialog = Boolean.TRUE;
        assertTrue(options.isNativeDialog());
        options.nativeDialog = Boolean.FALSE;
        // Even with nativeDialog FALSE, useNativeDialog true makes isNativeDialog return true.
        options.useNativeDialog = true;
        assertTrue(options.isNativeDialog());
    }

    @Test
    public void filterByExtension() throws Exception {
        FileFilter filter = new FilterByExtension("XML", "dita");
        assertTrue(filter.accept(new File("a.xml")));
        assertTrue(filter.accept(new File("B.DITA")));
        // Only the last extension counts: "a.xml.bak" ends in "bak".
        assertFalse(filter.accept(new File("a.xml.bak")));
        assertTrue(filter.accept(tmp.getRoot())); // Directories stay navigable.
        assertEquals(new FilterByExtension("dita", "xml"), filter);
        // The description shows the extensions upper-cased and sorted, "DITA,XML", although they
        // were given as "XML","dita".
        assertTrue(filter.getDescription().contains("DITA,XML"));

        // The extension is taken from the URL path; the "#f" fragment does not count.
        assertEquals(new FilterByExtension("svg"),
                     FilterByExtension.create(new URL("http://h/a/b.svg#f")));
        // A file name without an extension gives no filter.
        assertNull(FilterByExtension.create(new File("README")));
    }
}
