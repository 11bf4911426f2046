package com.obdelio.xmleditapp.kit;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;

import org.xml.sax.SAXParseException;

/**
 * A collection of user-supplied or user-modified configurations stored in a
 * single directory on disk.
 */
public class ConfigCustomizations
{
    protected File customizationDir;

    protected HashSet<String> customized;

    /**
     * A configuration customization file always has this name.
     */
    public static final String CUSTOMIZATION_BASE_NAME = "conf";

    // Initialization. --------------------------------------------------------

    /**
     * @param customizationDir a directory where customizations supplied
     * (and modified) by the user are stored
     *
     * @throws IllegalArgumentException if customizationDir is not a
     * readable and writable directory
     */
    public ConfigCustomizations(File customizationDir)
    {
        File dir;

        try {
            // Canonicalizing resolves links and relative paths. An IOException makes the directory
            // count as unusable.
            dir = customizationDir.getCanonicalFile();
        } catch (IOException e) {
            dir = null;
        }

        if (dir == null || !dir.isDirectory() ||
            !dir.canRead() || !dir.canWrite())
        {
            throw new IllegalArgumentException(
                "'" + dir + "', unusable customizationDir"); //NLS
        }

        this.customizationDir = dir;
        this.customized = new HashSet<String>();
    }

    /**
     * @throws IOException if the customization file cannot be loaded or
     * contains errors
     */
    public void customize(Configuration config)
        throws IOException
    {
        String name = config.getName();
        if (name == null)
            throw new IllegalArgumentException("config has no name"); //NLS
        // Each name is processed at most once until reset. Repeated calls, even after a failure,
        // return without reloading.
        if (!customized.add(name))
            return;

        File file = getCustomizationFile(name);
        if (!file.exists())
            return;

        DocumentLoader loader = new DocumentLoader();
        // The meaning of option value 3 is not shown here.
        loader.setOptions(3);

        PrefixPreferences prefs = new PrefixPreferences();
        ArrayList errors = new ArrayList();
        try {
            config.load(loader.load(file), prefs, errors);
        } catch (Exception e) {
            throw new IOException(
                Msg.msg("cannotLoadConfigCustomization", 
                    name, file, reason(e)));
        }

        int nerrors = errors.size();
        if (nerrors > 0)
        {
            // Only the first error is quoted in the message, along with the total count.
            LoadError error = (LoadError) errors.get(0);

            throw new IOException(
                Msg.msg("configCustomizationHasErrors", 
                    name, 
                    Integer.valueOf(nerrors), 
                    error.getMessageWithLocation()));
        }
    }

    private static final String reason(Exception e)
    {
        if (e instanceof SAXParseException)
            return DocumentLoader.format((SAXParseException) e);

        return ThrowableUtil.reason(e);
    }

    /**
     * @return true if the named configuration has already been processed by
     * a previous call to {@code customize}; false otherwise
     */
    public boolean isCustomized(String name)
    {
        return customized.contains(name);
    }

    /**
     * Forget all calls to {@code customize}.
     */
    public void reset()
    {
        customized.clear();
    }

    // File storage. ----------------------------------------------------------

    /**
     * Returns the file where the customization of the named configuration
     * is stored.
     */
    public File getCustomizationFile(String name) 
    {
        // Each configuration has its own subdirectory, named by toBaseName, that contains a file
        // named "conf".
        return new File(customizationDir, toBaseName(name) + File.separatorChar + CUSTOMIZATION_BASE_NAME);
    }

    /**
     * Keeps digits, lowercase letters, '_', '-' and '.'; encodes every
     * other character as '~' followed by the hex of each of its UTF-8 bytes.
     */
    public static final String toBaseName(String name)
    {
        StringBuilder sb = new StringBuilder();
        int len = name.length();

        for (int i = 0; i < len; ++i)
        {
            char c = name.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') ||
                c == '_' || c == '-' || c == '.')
            {
                sb.append(c);
            }
            else
            {
                byte[] utf8;

                try {
                    // Each char is encoded alone, so the two halves of a surrogate pair each map
                    // to replacement bytes rather than to the code point's real UTF-8 form.
                    utf8 = Character.toString(c).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    utf8 = new byte[0];
                }

                for (int j = 0; j < utf8.length; ++j)
                {
                    // Masking with 0xFF avoids sign extension. A one-digit hex value is padded, so
                    // the byte 0x41 for 'A' gives "~41".
                    String hex = Integer.toHexString(utf8[j] & 0xFF);

                    sb.append('~');
                    if (hex.length() == 1)
                        sb.append('0');
                    sb.append(hex);
                }
            }
        }

        return sb.toString();
    }

    // ------------------------------------------------------------------------

    /**
     * @param name name of the configuration
     *
     * @return either a newly created {@code Configuration} whose
     * {@code name} is set to name; or the configuration stored in the
     * customization directory
     *
     * @throws IOException if an I/O error occurs
     */
    public Configuration get(String name) throws IOException
    {
        File file = getCustomizationFile(name);
        return (!file.exists()) ? create(name) : load(name);
    }

    public Configuration create(String name)
    {
        Configuration config = new Configuration();
        config.setName(name);
        config.setURL(FileUtil.fileToURL(getCustomizationFile(name)));

        return config;
    }

    public Configuration load(String name) throws IOException
    {
        Configuration config = null;

        File file = getCustomizationFile(name);
        Loader loader = new Loader();

        try {
            config = loader.load(file);
        } catch (Exception e) {
            throw new IOException(
                Msg.msg("cannotLoadConfigCustomization",
                    name, file, reason(e)));
        }

        LoadError[] errors = loader.getErrors();
        if (errors.length > 0)
        {
            throw new IOException(
                Msg.msg("configCustomizationHasErrors",
                    name,
                    Integer.valueOf(errors.length),
                    errors[0].getMessageWithLocation()));
        }

        return config;
    }

    /**
     * Saves a configuration within the customization directory. The file is
     * named according to the configuration {@code name}.
     *
     * <P>If the configuration is empty, it actually gets deleted.
     *
     * <P>Previous content of the file is silently overwritten.
     *
     * @param config configuration to save
     * @param commonPrefixes optional pre-defined prefixes
     *
     * @throws IllegalArgumentException if config has no name
     * @throws IOException
     */
    public void store(Configuration config, PrefixEntry[] commonPrefixes)
        throws IOException
    {
        String name = config.getName();
        if (name == null)
            throw new IllegalArgumentException("config has no name"); //NLS

        if (config.isEmpty())
            delete(name);
        else
            save(config, commonPrefixes);
    }

    public void save(Configuration config, PrefixEntry[] commonPrefixes)
        throws IOException
    {
        String name = config.getName();
        if (name == null)
            throw new IllegalArgumentException("config has no name"); //NLS

        File file = getCustomizationFile(name);

        File configDir = file.getParentFile();
        // mkdir creates only the last level. This works because the constructor checked that
        // customizationDir exists.
        if (!configDir.isDirectory() && !configDir.mkdir())
        {
            throw new IOException(
                Msg.msg("cannotCreateCustomizationDir", 
                    configDir, name));
        }

        config.setURL(FileUtil.fileToURL(file));

        try {
            config.save(commonPrefixes, "UTF-8", file);
        } catch (IOException e) {
            throw new IOException(
                Msg.msg("cannotSaveConfigCustomization", 
                    name, file, ThrowableUtil.reason(e)));
        }
    }

    /**
     * Delete a configuration stored in the customization directory.
     *
     * @param name name of configuration to delete
     *
     * @throws IOException if the configuration exists but cannot be deleted
     */
    public void delete(String name) throws IOException
    {
        File configDir = getCustomizationFile(name).getParentFile();
        if (!configDir.exists())
            return;

        // The directory is emptied first because File.delete fails on a non-empty directory.
        if (!FileUtil.doEmptyDir(configDir) || !configDir.delete())
        {
            throw new IOException(
                Msg.msg("cannotDeleteCustomizationDir", 
                    configDir, name));
        }
    }
}
