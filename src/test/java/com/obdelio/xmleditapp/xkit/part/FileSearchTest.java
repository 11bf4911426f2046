/*
 * Builds a temporary folder of three XML files, opens it as a drive through Drives, runs a
 * FileSearch for "tomatoes" and records each Hit as its file path and detail tag. The expected
 * list shows that the match ignores case ("Tomatoes" in b.xml is a hit) and that a word found only
 * as an attribute name (c.xml) gives no hit.
 */
package com.obdelio.xmleditapp.xkit.part;

import static org.junit.Assert.assertEquals;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The search of the Search Files pane, in a folder of the file drive.
 */
public class FileSearchTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void everyFileContainingTheTextIsAHit() throws Exception
    {
        XMLCatalogs.set(XMLCatalogs.get()); // As every start does (App.initXMLCatalogs).
        File folder = tmp.newFolder("docs");
        FileUtil.saveString("<doc><para>We grow tomatoes here.</para></doc>",
                            new File(folder, "a.xml"), "UTF-8");
        FileUtil.saveString("<doc>\n  <para>Red <b>Tomatoes</b>.</para>\n</doc>",
                            new File(folder, "b.xml"), "UTF-8");
        FileUtil.saveString("<doc><para tomatoes=\"no\">Potatoes.</para></doc>",
                            new File(folder, "c.xml"), "UTF-8");

        // One-element array used as an out-parameter: Drives.get writes the folder's path within
        // the drive into path[0], which FileSearch then takes as its starting folder.
        String[] path = new String[1];
        Drive drive = Drives.get(folder.toURI().toURL(), path);
        FileSearch search = new FileSearch(drive, path[0], false, null,
                                           FileSearch.Query.parse("tomatoes", true), null);
        List<String> hits = new ArrayList<String>();
        // findFirst starts the walk and findNext continues it until it returns null; candidates
        // that are not Hit instances are skipped.
        for (FileSearch.Candidate c = search.findFirst(null); c != null; c = search.findNext()) {
            if (c instanceof FileSearch.Hit) {
                hits.add(c.filePath + " " + ((FileSearch.Hit) c).detailTag);
            }
        }
        // Matches the Drives.get above, so each get is paired with a release.
        Drives.release(drive);

        // Hits come in file order, a.xml then b.xml, each tagged with the element holding the
        // text; c.xml is absent because "tomatoes" appears there only as an attribute name.
        assertEquals("[a.xml para, b.xml b]", hits.toString());
    }
}
