package com.obdelio.guiutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * A FileFilter used in a filechooser which only shows files having a given
 * extension.
 * 
 */
public final class FilterByExtension extends FileFilter {
    /**
     * Utility method which creates a FileFilter that keeps files having the
     * specified URL's extension. Returns {@code null} if the URL has no
     * extension.
     */
    public static FilterByExtension create(URL url) {
        String extension = URLUtil.getExtension(url);

        if (extension != null && extension.length() > 0) {
            return new FilterByExtension(extension);
        } else {
            return null;
        }
    }

    /**
     * Utility method which creates a FileFilter that keeps files having the
     * specified file's extension. Returns {@code null} if the file has no
     * extension.
     */
    public static FilterByExtension create(File file) {
        String extension = FileUtil.getExtension(file.getPath());

        if (extension != null && extension.length() > 0) {
            return new FilterByExtension(extension);
        } else {
            return null;
        }
    }

    // ------------------------------------------------------------------------

    private String[] suffixes;

    /**
     * Creates a FileFilter which keeps files having one of the specified file
     * extensions.
     * 
     * @param extensions
     *            File extensions to keep. These extensions should not start
     *            with a dot.
     */
    private String description;

    public FilterByExtension(String... extensions) {
        int n = extensions.length;

        suffixes = new String[n];

        for (int i = 0; i < n; ++i) {
            String extension = extensions[i];
            // Suffixes are stored lowercase with a leading dot, so accept can compare them to a
            // lowercased file name with endsWith.
            suffixes[i] = "." + extension.toLowerCase();
        }

        // Sorting makes equals and hashCode independent of argument order, and it also decides
        // which suffix getFileNameSuffix returns.
        Arrays.sort(suffixes);
    }

    public String getFileNameSuffix() {
        // A filter built with no extensions makes this method and hashCode throw
        // ArrayIndexOutOfBoundsException.
        return suffixes[0];
    }

    public String[] getFileNameSuffixes() {
        return suffixes;
    }

    public boolean acceptsExtension(String extension) {
        String suffix = (extension.startsWith(".") ? extension : "." + extension);

        for (String aSuffix : suffixes) {
            if (aSuffix.equalsIgnoreCase(suffix)) {
                return true;
            }
        }

        return false;
    }

    // ---------------------------------------------------------------------
    // methods of super FileFilter
    // ---------------------------------------------------------------------

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            // Directories are always accepted so the user can still navigate in the file chooser.
            return true;
        } else {
            String name = file.getName().toLowerCase();

            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Replaces the description made from the extensions; null restores it.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        if (description != null) {
            return description;
        }

        String[] names = new String[suffixes.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = suffixes[i].substring(1).toUpperCase();
        }

        return Msg.msg("FBE.fileWithExtension", StringUtil.join(',', names));
    }

    @Override
    public String toString() {
        return getDescription();
    }

    @Override
    public int hashCode() {
        // XOR of the element hashes depends only on which suffixes are present, which stays
        // consistent with Arrays.equals on the sorted arrays.
        int hashCode = suffixes[0].hashCode();
        for (int i = 1, n = suffixes.length; i < n; ++i) {
            hashCode ^= suffixes[i].hashCode();
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof FilterByExtension)) {
            return false;
        }

        FilterByExtension other = (FilterByExtension) o;
        return Arrays.equals(this.suffixes, other.suffixes);
    }
}
