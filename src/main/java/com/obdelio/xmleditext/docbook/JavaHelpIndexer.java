package com.obdelio.xmleditext.docbook;

import com.sun.java.help.search.Indexer;

import java.io.File;
import java.util.ArrayList;

/**
 * The step that follows toJavaHelpStep1 in the DocBook conversions to JavaHelp: JavaHelp's indexer
 * makes the search database (JavaHelpSearch/) of the pages that the transform wrote. Run by the
 * configurations' process commands, <code>&lt;invoke method="...JavaHelpIndexer.index"&gt;</code>.
 */
public final class JavaHelpIndexer
{
    /**
     * args[0] is the folder of the pages, relative to the working directory of the command. The
     * indexer reads the pages by names relative to that folder (its -sourcepath), which the
     * search database keeps.
     */
    public static void index(String[] args, File workingDir)
        throws Exception
    {
        File dir = new File(workingDir, args[0]);
        ArrayList<String> indexerArgs = new ArrayList<String>();
        indexerArgs.add("-db");
        indexerArgs.add(new File(dir, "JavaHelpSearch").getPath());
        indexerArgs.add("-sourcepath");
        // The trailing separator makes the source path a folder prefix for the bare file names
        // added below.
        indexerArgs.add(dir.getPath() + File.separator);
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                // Only .html files directly in dir are passed. The test is case-sensitive, so
                // .HTML and .htm files are skipped.
                if (name.endsWith(".html")) {
                    indexerArgs.add(name);
                }
            }
        }

        new Indexer().compile(indexerArgs.toArray(new String[0]));
    }
}
