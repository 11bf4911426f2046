package com.obdelio.xmleditapp.kit;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.LoadContext;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;

import org.xml.sax.SAXParseException;

/**
  A collection of configuration customization files.
   <p>
  A customization hierarchy contains a subdirectory for each customized
  configuration. The name of this subdirectory is the configuration name
  encoded by {@link #toBaseName toBaseName()}, and it contains
  a customization file called <span class="path">conf</span>.
*/

public class ConfigCustomizations
{
    protected File customizationDir;
    protected HashSet<String> customized;

    /**
      The name of the customization file within a customization directory.
    */
    public static final String CUSTOMIZATION_BASE_NAME = "conf";

    /**
      Constructor.
      Initializes a customization hierarchy rooted at dir.
      @param dir a readable and writable directory
             hosting this customization hierarchy.
      @exception IllegalArgumentException if dir is not a usable directory.
    */
    public ConfigCustomizations(File dir)
    {
	// Canonicalizing resolves relative paths and links so the stored root is stable. An
	// IOException leaves d null, which leads to the IllegalArgumentException below.
	File d;
	try
	{
	    d = dir.getCanonicalFile();
	}
	catch (IOException io)
	{
	    d = null;
	}

	if (d != null && d.isDirectory() && d.canRead() && d.canWrite())
	{
	    customizationDir = d;
	    customized = new HashSet<String>();
	}
	else
	    throw new IllegalArgumentException("'" + d + "', unusable customizationDir");
    }

    /**
      Applies the customization file of a configuration to this
      configuration.
      This is done only once per configuration name. If no customization
      file exists for this configuration, nothing is loaded.
      @param config the configuration to be customized. Must have a name.
      @exception IOException if the customization file cannot be loaded
        or contains errors.
      @see #isCustomized isCustomized()
    */
    public void customize(Configuration config) throws IOException
    {
	String name = config.getName();
	if (name == null)
	    throw new IllegalArgumentException("config has no name");

	// add returns false for a name already seen, so each name is loaded at most once until reset.
	// The name is recorded before loading, so even a failed load is not tried again.
	if (customized.add(name))
	{
	    // Not previously customized.
	    File file = getCustomizationFile(name);
	    if (file.exists())
	    {
		DocumentLoader loader = new DocumentLoader();
		// 3 is a DocumentLoader options bit mask passed on unchanged.
		loader.setOptions(3);

		LoadContext context = new LoadContext(config, null);
		ArrayList errors = new ArrayList();

		try
		{
		    config.load(loader.load(file), context, errors);
		}
		catch (Exception e)
		{
		    throw new IOException(
			Msg.msg("cannotLoadConfigCustomization", 
			name, file, reason(e)));
		}

		// Load errors are collected rather than thrown. Any error at all rejects the
		// customization; only the first one is reported, along with the total count.
		int n = errors.size();
		if (n > 0)
		{
		    LoadError e = (LoadError) errors.get(0);
		    throw new IOException(
			Msg.msg("configCustomizationHasErrors",  
			name, Integer.valueOf(n), e.getMessageWithLocation()));
		}
	    }
	}
    }

    private static final String reason(Exception e)
    {
	if (e instanceof SAXParseException)
	    return DocumentLoader.format((SAXParseException) e);
	else
	    return ThrowableUtil.reason(e);
    }
    
    /**
      Checks if "customize" has already been called on
      a configuration object named name.
      @param name the name of a configuration.
      @see #customize customize()
    */
    public boolean isCustomized(String name)
    {
	return customized.contains(name);
    }

    /**
      Resets this collection of configuration customization files to its
      initial state.
    */
    public void reset()
    {
	customized.clear();
    }

    /**
      Returns the customization file associated with a configuration named
      name.
      @param name the name of a configuration.
      @return the returned <tt>File</tt> may exist or not.
    */
    public File getCustomizationFile(String name)
    {
	// This gives encoded-name/conf under customizationDir, for example "operator~20console/conf".
	StringBuilder itemName = new StringBuilder();
	itemName.append(toBaseName(name));
	itemName.append(File.separatorChar);
	itemName.append(CUSTOMIZATION_BASE_NAME);

        return new File(customizationDir, itemName.toString());
    }

    /**
      Converts an arbitrary configuration name into a plain ASCII identifier.
      Digits, lower case letters a-z and the characters "_", "-" and "."
      are kept as is. Any other character is replaced by its
      UTF-8 bytes, each byte written as "~" followed by two hexadecimal
      digits.
      <p>
      For example, the encoded version of "operator console" is
      "operator~20console".
      @param name the name of a configuration.
      @return an identifier containing only plain ASCII characters.
    */
    public static final String toBaseName(String name)
    {
	StringBuilder id = new StringBuilder();

	int n = name.length();
	for (int i = 0; i < n; ++i)
	{
	    char c = name.charAt(i);

	    // Upper case letters are encoded too, so names that differ only in case get different
	    // directories even on file systems that ignore case.
	    if ((c >= '0' && c <= '9') ||	// digit
		(c >= 'a' && c <= 'z') ||	// lower case char
		c == '_' || c == '-' || c == '.')
	    {
		id.append(c);
	    }
	    else
	    {
		// Arbitrary character => to UTF-8.
		byte[] utf8 = null;
		try
		{
		    // A surrogate char on its own cannot be encoded, so each half of a supplementary
		    // character is encoded separately rather than as one code point.
		    utf8 = Character.toString(c).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		    e.printStackTrace();
		    utf8 = new byte[0];
		}

		for (int j = 0; j < utf8.length; ++j)
		{
		    // Masking with 0xFF keeps bytes of 0x80 and up from showing as negative values. A
		    // leading zero is added so each byte is always exactly two digits, for example ' '
		    // (0x20) becomes "~20" and '\n' becomes "~0a".
		    String s = Integer.toHexString(utf8[j] & 0xFF);
		    id.append('~');
		    if (s.length() == 1)
			id.append('0');
		    id.append(s);
		}
	    }
	}

	return id.toString();
    }

    /**
      Returns a Configuration object whose name is name.
      <p>
      If no customization file exists, a new Configuration object is
      created and its "URL" property is set to the URL of
      getCustomizationFile(name). Otherwise, the customization file is loaded.
      @param name the name of a configuration.
      @return the requested <tt>Configuration</tt> object.
      @exception IOException if the customization file cannot be loaded
        or contains errors.
    */
    public Configuration get(String name) throws IOException
    {
	if (!getCustomizationFile(name).exists())
	{
	    Configuration config =  create(name);
	    return config;
	}

	return load(name);
    }

    /**
      Builds an empty in-memory configuration object named name.
      @param name the name of a configuration.
    */
    public Configuration create(String name)
    {
	Configuration config = new Configuration();
	config.setName(name);
	File file = getCustomizationFile(name);
	config.setURL(FileUtil.fileToURL(file));
	
	return config;
    }

    /**
      Loads a configuration customization file corresponding to a
      configuration named name.
      @param name the name of a configuration.
      @exception IOException if the file cannot be loaded
        or contains errors.
    */
    public Configuration load(String name) throws IOException
    {
	Configuration config = null;

	File file = getCustomizationFile(name);
	Loader loader = new Loader();
	try
	{
	    config = loader.load(file);
	}
	catch (Exception e)
	{
	    throw new IOException(
		Msg.msg("cannotLoadConfigCustomization", 
		name, file, reason(e)));
	}

	LoadError[] errors = loader.getErrors();
	if (errors.length > 0)
	{
	    throw new IOException(
		Msg.msg("configCustomizationHasErrors",  
		name, Integer.valueOf(errors.length), 
		errors[0].getMessageWithLocation()));	
	}

	return config;
    }

    /**
      Saves the in-memory image of a configuration customization file in
      UTF-8 to
      <tt>this.getCustomizationFile(config.getName())</tt>
      if the configuration object is not empty. Otherwise the customization
      directory is deleted.
      @exception IOException if an I/O error occurs.
    */
    public void store(Configuration config,
	PrefixEntry[] externalPrefixTable) throws IOException
    {
	String name = config.getName();
	if (name == null)
	    throw new IllegalArgumentException("config has no name");

	if (config.isEmpty())
	    delete(name);
	else
	    save(config, externalPrefixTable);
    }
    
    /**
      Saves the in-memory image of a configuration customization file in
      UTF-8 to
      <tt>this.getCustomizationFile(config.getName())</tt>.
      @exception IOException if an I/O error occurs.
    */
    public void save(Configuration config,
	PrefixEntry[] externalPrefixTable) throws IOException
    {
	String name = config.getName();
	if (name == null)
	    throw new IllegalArgumentException("config has no name");

	File file = getCustomizationFile(name);
	File dir = file.getParentFile();

	// mkdir creates only the last level, because customizationDir was checked to exist when this
	// object was built.
	if (!dir.isDirectory() && !dir.mkdir())
	{
	    throw new IOException(
		Msg.msg("cannotCreateCustomizationDir", dir, name));
	}
	
	// The URL is set before saving, so the saved configuration refers to its own file.
	config.setURL(FileUtil.fileToURL(file));

	try
	{
	    config.save(externalPrefixTable, "UTF-8", file);
	}
	catch (IOException e)
	{
	    throw new IOException(
		Msg.msg("cannotSaveConfigCustomization", 
		name, file, ThrowableUtil.reason(e)));
	}
    }

    /**
      Deletes a configuration customization, i.e., deletes the directory
      <tt>this.getCustomizationFile(name).getParentFile()</tt>.
      @exception IOException if an I/O error occurs.
    */
    public void delete(String name) throws IOException
    {
	File dir = getCustomizationFile(name).getParentFile();
	// A directory that does not exist counts as already deleted. The directory has to be emptied
	// first because File.delete fails on a directory that is not empty.
	if (dir.exists() && (!FileUtil.doEmptyDir(dir) || !dir.delete()))
	{
	    throw new IOException(
		Msg.msg("cannotDeleteCustomizationDir", dir, name));
	}
    }
}
