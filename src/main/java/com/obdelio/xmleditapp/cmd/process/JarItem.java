/*
 * Builds a JAR archive. A manifest is assembled first, then the inherited zipFiles writes the file
 * sets through a JarOutputStream into the archive file. The manifest content comes either from the
 * listed attributes, each substituted separately, or from a manifest file. When both are set, the
 * attributes win and the file is ignored.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * <code>jar</code>.
 */
public final class JarItem extends ZipItem {
    /**
     * One main manifest attribute. Its name and value may both contain placeholders, which are
     * substituted on each execute.
     */
    public static final class ManifestAttribute {
        public String name;
        public String value;

        public ManifestAttribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private String manifestFile;
    private ManifestAttribute[] manifestAttributes;

    public JarItem(String archive, FileSet[] fileSets) {
        this(archive, fileSets, null, null);
    }

    public JarItem(String archive, FileSet[] fileSets, 
                   String manifestFile) {
        this(archive, fileSets, manifestFile, null);
    }

    public JarItem(String archive, FileSet[] fileSets,
                   ManifestAttribute[] manifestAttributes) {
        this(archive, fileSets, null, manifestAttributes);
    }

    /**
     * The public constructors pass at most one of manifestFile and manifestAttributes, the other
     * being null.
     */
    private JarItem(String archive, FileSet[] fileSets, 
                    String manifestFile, ManifestAttribute[] manifestAttributes) {
        super(archive, fileSets);

        this.manifestFile = manifestFile;
        this.manifestAttributes = manifestAttributes;
    }

    public String getManifestFile() { return manifestFile; }

    public ManifestAttribute[] getManifestAttributes() { return manifestAttributes; }

    public String execute(Document doc, File baseDir,
                          String[] args, String allArgs, 
                          String[] vars, Console console)
        throws IOException, ProcessCommandItemException {
        String archive0 = substitute(archive, args, allArgs,
                                     vars);

        console.showMessage(Msg.msg("creatingZipArchive", "jar", archive0),
                            Console.MessageType.INFO);

        File archiveFile = resolve(archive0, baseDir);

        Manifest manifest = new Manifest();
        Attributes attrs = manifest.getMainAttributes();
        // Set before the attributes or file are applied, so either of them can replace it.
        attrs.putValue("Manifest-Version", "1.0");

        if (manifestAttributes != null) {
            for (int i = 0; i < manifestAttributes.length; ++i) {
                ManifestAttribute attr = manifestAttributes[i];
                String attrName = substitute(attr.name, args, allArgs,
                                             vars);
                String attrValue = substitute(attr.value, args, allArgs,
                                              vars);

                try {
                    // putValue rejects invalid attribute names with IllegalArgumentException,
                    // which is reported with the name and value.
                    attrs.putValue(attrName, attrValue);
                } catch (IllegalArgumentException e) {
                    throw new ProcessCommandItemException(Msg.msg("cannotAddManifestAttribute",
                                                                  attrName, attrValue, ThrowableUtil.reason(e)));
                }
            }
        } else if (manifestFile != null) {
            String srcFile = substitute(manifestFile, args, allArgs,
                                        vars);
            File manifestF = resolve(srcFile, baseDir);

            FileInputStream fin = new FileInputStream(manifestF);

            try {
                // Manifest.read merges the file's entries into this manifest, so a version given
                // in the file replaces "1.0".
                manifest.read(fin);
            } finally {
                fin.close();
            }
        }

        FileOutputStream fout = new FileOutputStream(archiveFile);
        // The manifest is given to the stream at construction, before any file entries are added
        // by zipFiles.
        JarOutputStream jout = new JarOutputStream(fout, manifest);

        try {
            zipFiles(jout, archiveFile, baseDir,
                     args, allArgs, vars,
                     console);
        } finally {
            // The file stream is closed even when zipFiles fails.
            fout.close();
        }
        return null;
    }
}
