package com.obdelio.guiutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.io.File;
import java.net.URL;

/**
 * Lets the user choose the URL of a file or directory.
 * <p>
 * The <code>choose*URL</code> methods hand the choice to the
 * {@link URLChooser} registered using {@link #setURLChooser} (an application
 * may register one able to browse remote drives), or, if none is
 * registered, to the <code>defaultChoose*URL</code> methods, which let the
 * user choose a local file using {@link ChooseFile#chooseFile}.
 */
public final class ChooseURL {
    private ChooseURL() {}

    /**
     * The object actually used to choose URLs. In each method,
     * <code>url</code> (may be null) is the initial selection and
     * <code>options</code> may be null.
     */
    public interface URLChooser {
        URL chooseOpenFileURL(Component parent, URL url,
                              ChooseFileOptions options);

        URL chooseSaveFileURL(Component parent, URL url,
                              ChooseFileOptions options);

        URL chooseOpenDirectoryURL(Component parent, URL url,
                                   ChooseFileOptions options);

        URL chooseSaveDirectoryURL(Component parent, URL url,
                                   ChooseFileOptions options);
    }

    /**
     * Guarded by the class lock: read and written only through the two synchronized accessors
     * below.
     */
    private static URLChooser urlChooser;

    /**
     * Registers the URL chooser used by the <code>choose*URL</code>
     * methods; <code>null</code> reverts to the <code>defaultChoose*URL</code>
     * methods.
     */
    public static synchronized void setURLChooser(URLChooser chooser) {
        urlChooser = chooser;
    }

    private static synchronized URLChooser getURLChooser() {
        return urlChooser;
    }

    // ------------------------------------------------------------------------

    /**
     * Lets the user choose an existing file. Returns null if the user
     * canceled the dialog.
     */
    public static URL chooseOpenFileURL(Component parent, URL url,
                                        ChooseFileOptions options) {
        // Read once into a local, so a concurrent setURLChooser(null) cannot clear it between the
        // test and the call.
        URLChooser chooser = getURLChooser();
        return (chooser != null) ?
            chooser.chooseOpenFileURL(parent, url, options) :
            defaultChooseOpenFileURL(parent, url, options);
    }

    public static URL chooseSaveFileURL(Component parent, URL url,
                                        ChooseFileOptions options) {
        URLChooser chooser = getURLChooser();
        return (chooser != null) ?
            chooser.chooseSaveFileURL(parent, url, options) :
            defaultChooseSaveFileURL(parent, url, options);
    }

    public static URL chooseOpenDirectoryURL(Component parent, URL url,
                                             ChooseFileOptions options) {
        URLChooser chooser = getURLChooser();
        return (chooser != null) ?
            chooser.chooseOpenDirectoryURL(parent, url, options) :
            defaultChooseOpenDirectoryURL(parent, url, options);
    }

    public static URL chooseSaveDirectoryURL(Component parent, URL url,
                                             ChooseFileOptions options) {
        URLChooser chooser = getURLChooser();
        return (chooser != null) ?
            chooser.chooseSaveDirectoryURL(parent, url, options) :
            defaultChooseSaveDirectoryURL(parent, url, options);
    }

    // ------------------------------------------------------------------------

    public static URL defaultChooseOpenFileURL(Component parent, URL url,
                                               ChooseFileOptions options) {
        // The default methods never consult the registered URLChooser, so a registered chooser may
        // call them to fall back to a local file without looping back into itself.
        return chooseURL(parent, url, false, false, options);
    }

    public static URL defaultChooseSaveFileURL(Component parent, URL url,
                                               ChooseFileOptions options) {
        return chooseURL(parent, url, false, true, options);
    }

    public static URL defaultChooseOpenDirectoryURL(Component parent, URL url,
                                                    ChooseFileOptions options) {
        return chooseURL(parent, url, true, false, options);
    }

    public static URL defaultChooseSaveDirectoryURL(Component parent, URL url,
                                                    ChooseFileOptions options) {
        return chooseURL(parent, url, true, true, options);
    }

    /**
     * Lets the user choose a local file or directory using
     * {@link ChooseFile#chooseFile} and returns its <tt>file:</tt> URL, or
     * null if the user canceled the dialog. The initial selection is
     * <code>url</code> when it is a <tt>file:</tt> URL; any other URL (or
     * null) gives the default start directory of the chooser.
     */
    public static URL chooseURL(Component parent, URL url,
                                boolean dirMode, boolean saveMode,
                                ChooseFileOptions options) {
        // Any URL that is not a file: URL is ignored, and the chooser then starts in its default
        // directory with nothing selected.
        File file = (url != null && URLUtil.isFileURL(url)) ?
            URLUtil.urlToFile(url) : null;

        // Calls chooseFile directly, not through the FileChooser registered in ChooseFile, so the
        // defaults added by a registered FileChooser do not apply here.
        File chosen = ChooseFile.chooseFile(parent, file, dirMode, saveMode,
                                            options);

        // With the default methods, the result is always a file: URL or null.
        return (chosen == null) ? null : FileUtil.fileToURL(chosen);
    }
}
