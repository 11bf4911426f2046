/*
 * Builds a JAR archive from file sets. Its manifest comes either from attribute name/value pairs
 * or from a manifest file, never both. execute substitutes the archive path and assembles the
 * Manifest. It then passes a JarOutputStream carrying that manifest to zipFiles, inherited from
 * ZipItem.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

/**
 * Command item which JAR-compresses a set of files into a JAR archive. 
 */
public final class JarItem extends ZipItem
{
    /**
     * One main manifest attribute. Its name and value are substituted at execute time.
     */
    public static final class ManifestAttribute
    {
	public String name; // Unsubstituted.
	public String value;// Idem.

	public ManifestAttribute(String name, String value)
	{
	    this.name = name;
	    this.value = value;
	}
    }

    // File to use as manifest file. Unsubstituted. Null if not
    // specified at all.
    private String manifestFile;
    
    // If not null, it specifies the attributes that will be written in
    // manifest file (takes precedence over manifestFile). If
    // manifestAttributes is null, no attributes other than
    // Manifest-Version are added.
    private ManifestAttribute[] manifestAttributes;

    public JarItem(String archive, FileSet[] fileSets)
    {
	this(archive, fileSets, null, null);
    }

    public JarItem(String archive, FileSet[] fileSets, String manifestFile)
    {
	this(archive, fileSets, manifestFile, null);
    }

    public JarItem(String archive, FileSet[] fileSets, 
		   ManifestAttribute[] manifestAttributes) 
    {
	this(archive, fileSets, null, manifestAttributes);
    }

    /**
     * All public constructors funnel here, and each passes at most one of manifestFile and
     * manifestAttributes.
     */
    private JarItem(String archive, FileSet[] fileSets, String manifestFile,
		   ManifestAttribute[] manifestAttributes) 
    {
	super(archive, fileSets);

	this.manifestFile = manifestFile;
	this.manifestAttributes = manifestAttributes;
    }

    public String getManifestFile()
    {
	return manifestFile;
    }

    public ManifestAttribute[] getManifestAttributes()
    {
	return manifestAttributes;
    }

    public String execute(Document document, File directory, 
			  String[] name, String[] value,
			  Console console)
	throws IOException, ProcessCommandItemException
    {
	String archive = substitute(super.archive, name, value); 

	console.showMessage(
		Msg.msg("creatingZipArchive", "jar", archive),
		0);

	File file = resolve(archive, directory);

	Manifest mf = new Manifest();
	Attributes atts = mf.getMainAttributes();
	// Set first so a manifest built from attributes always has a version. An attribute or manifest
	// file read afterwards that names Manifest-Version can replace it.
	atts.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");

	if (manifestAttributes != null) {
	    for (int i = 0; i < manifestAttributes.length; ++i) {
		ManifestAttribute att = manifestAttributes[i];

		String key = substitute(att.name, name, value); 
		String val = substitute(att.value, name, value); 

		try {
		    // putValue rejects invalid attribute names with IllegalArgumentException, which is
		    // reported as a command failure naming the key and value.
		    atts.putValue(key, val);
		} catch (IllegalArgumentException e) {
		    throw new ProcessCommandItemException(
			    Msg.msg("cannotAddManifestAttribute",
				key, val, MiscUtil.reason(e)));
		}
	    }
	} else if (manifestFile != null) {
	    String child = substitute(manifestFile, name, value);

	    File mfFile = resolve(child, directory);

	    // The manifest file is resolved against directory like the archive path. Its stream is
	    // closed even if parsing fails.
	    FileInputStream fin = new FileInputStream(mfFile);
	    try {
		mf.read(fin);
	    } finally {
		fin.close();
	    }
	}

	FileOutputStream fout = new FileOutputStream(file);
	// JarOutputStream writes the manifest as the archive's first entry, before zipFiles adds the
	// files.
	ZipOutputStream zos = new JarOutputStream(fout, mf);
	zipFiles(zos, file, directory, name, value, console);

	return null;
    }
}
