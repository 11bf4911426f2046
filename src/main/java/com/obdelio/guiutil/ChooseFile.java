package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Lets the user choose a local file or directory.
 * <p>
 * The <code>choose*</code> methods hand the choice to the {@link FileChooser}
 * registered using {@link #setFileChooser} (an application registers one to
 * add its own defaults, e.g. remembering the size of the dialog), or, if
 * none is registered, directly to {@link #chooseFile}.
 */
public final class ChooseFile {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ChooseFile() {}

    /**
     * The object actually used to choose files. In each method,
     * <code>file</code> (may be null) is the initial selection and
     * <code>options</code> may be null.
     */
    public interface FileChooser {
        File chooseOpenFile(Component parent, File file,
                            ChooseFileOptions options);

        File chooseSaveFile(Component parent, File file,
                            ChooseFileOptions options);

        File chooseOpenDirectory(Component parent, File dir,
                                 ChooseFileOptions options);

        File chooseSaveDirectory(Component parent, File dir,
                                 ChooseFileOptions options);
    }

    /**
     * Guarded by the class lock: read and written only through the two synchronized accessors
     * below.
     */
    private static FileChooser fileChooser;

    /**
     * Registers the file chooser used by the <code>choose*</code> methods;
     * <code>null</code> reverts to {@link #chooseFile}.
     */
    public static synchronized void setFileChooser(FileChooser chooser) {
        fileChooser = chooser;
    }

    private static synchronized FileChooser getFileChooser() {
        return fileChooser;
    }

    // ------------------------------------------------------------------------

    /**
     * Lets the user choose an existing file. Returns null if the user
     * canceled the dialog.
     */
    public static File chooseOpenFile(Component parent, File file,
                                      ChooseFileOptions options) {
        // Read once into a local, so a concurrent setFileChooser(null) cannot clear it between the
        // test and the call.
        FileChooser chooser = getFileChooser();
        return (chooser != null) ?
            chooser.chooseOpenFile(parent, file, options) :
            chooseFile(parent, file, false, false, options);
    }

    /**
     * Lets the user choose the file to be saved. Returns null if the user
     * canceled the dialog.
     */
    public static File chooseSaveFile(Component parent, File file,
                                      ChooseFileOptions options) {
        FileChooser chooser = getFileChooser();
        return (chooser != null) ?
            chooser.chooseSaveFile(parent, file, options) :
            chooseFile(parent, file, false, true, options);
    }

    public static File chooseOpenDirectory(Component parent, File dir,
                                           ChooseFileOptions options) {
        FileChooser chooser = getFileChooser();
        return (chooser != null) ?
            chooser.chooseOpenDirectory(parent, dir, options) :
            chooseFile(parent, dir, true, false, options);
    }

    public static File chooseSaveDirectory(Component parent, File dir,
                                           ChooseFileOptions options) {
        FileChooser chooser = getFileChooser();
        return (chooser != null) ?
            chooser.chooseSaveDirectory(parent, dir, options) :
            chooseFile(parent, dir, true, true, options);
    }

    // ------------------------------------------------------------------------

    /**
     * Returns the default title of a chooser dialog.
     */
    public static String getChooserTitle(boolean dirMode, boolean saveMode) {
        String key;
        if (dirMode) {
            key = saveMode ? "CF.saveDirectory" : "CF.openDirectory";
        } else {
            key = saveMode ? "CF.saveFile" : "CF.openFile";
        }
        return Msg.msg(key);
    }

    /**
     * Adds the specified filters (FileFilters; may be null) to the specified
     * chooser, after its "All files" filter, and selects
     * <code>activeFilter</code> (if not null; it need not be in the list).
     */
    public static void addFileFilters(JFileChooser chooser,
                                      @SuppressWarnings("rawtypes") List filters,
                                      FileFilter activeFilter) {
        // A null list leaves "All files" as the only filter.
        if (filters != null) {
            for (Object filter : filters) {
                // An element that is not a FileFilter throws ClassCastException here, after any
                // earlier elements were already added.
                chooser.addChoosableFileFilter((FileFilter) filter);
            }
        }

        // addChoosableFileFilter selects the filter it adds.
        chooser.setFileFilter((activeFilter != null) ?
                              activeFilter : chooser.getAcceptAllFileFilter());
    }

    /**
     * Lets the user choose a file or directory, using a
     * <code>JFileChooser</code> or, if the options ask for it (only for
     * files), the native file dialog.
     *
     * @param parent the component over which the dialog is displayed.
     * @param file the initial selection. May be null. If it is an existing
     * directory, the chooser starts in it (in directory mode, with it
     * selected). Otherwise, the chooser starts in its parent directory, with
     * it selected when saving or when it exists.
     * @param dirMode choose a directory rather than a file
     * @param saveMode choose something to be written rather than read
     * @param options may be null
     * @return the chosen file or directory, null if the user canceled the
     * dialog (or, unless <code>options.allowOverwrite</code>, refused to
     * overwrite an existing file).
     */
    public static File chooseFile(Component parent, File file,
                                  boolean dirMode, boolean saveMode,
                                  ChooseFileOptions options) {
        // Replaced by defaults so that the fields below can be read without null checks.
        if (options == null) {
            options = new ChooseFileOptions();
        }

        String title = (options.title != null) ?
            options.title : getChooserTitle(dirMode, saveMode);

        // start[0] is the starting directory and start[1] the initial selection; either may be
        // null.
        File[] start = getStart(file, dirMode, saveMode);
        File chosen;

        // A directory is always chosen with a JFileChooser, even when the options ask for the
        // native dialog.
        if (!dirMode && options.isNativeDialog()) {
            // The native dialog asks itself before overwriting a file.
            chosen = chooseNative(parent, title, start, saveMode);
        } else {
            chosen = chooseSwing(parent, title, start, dirMode, saveMode,
                                 options);

            // The overwrite confirmation applies only to the Swing path when saving a file, never
            // a directory.
            if (chosen != null && saveMode && !dirMode &&
                !options.allowOverwrite && chosen.exists() &&
                !Alert.confirm(parent, Msg.msg("CF.overwriteFile", chosen))) {
                chosen = null;
            }
        }

        return chosen;
    }

    /**
     * Returns the directory where a chooser starts (may be null: the
     * default one) and the file initially selected in it (may be null).
     */
    static File[] getStart(File file, boolean dirMode, boolean saveMode) {
        // No directory and no selection: the chooser starts in its default directory.
        if (file == null) {
            return new File[] { null, null };
        }

        // Made absolute so that getParentFile works for a bare name: for "a.txt" it would return
        // null, but for the absolute form it returns the current directory.
        file = file.getAbsoluteFile();
        if (file.isDirectory()) {
            // For a root directory getParentFile is null, so in directory mode the chooser starts
            // in its default directory with the root selected.
            return dirMode ?
                new File[] { file.getParentFile(), file } :
                new File[] { file, null };
        }

        File dir = file.getParentFile();
        // For example, with /a/b/c.txt where /a exists but /a/b does not, the chooser starts in /a
        // with nothing selected. If no ancestor exists, dir ends as null and the default directory
        // is used.
        if (dir != null && !dir.isDirectory()) {
            // Neither the file nor its directory exist: just start in the
            // nearest existing ancestor.
            while (dir != null && !dir.isDirectory()) {
                dir = dir.getParentFile();
            }
            return new File[] { dir, null };
        }

        // When opening, a missing file is not preselected; when saving, it is, so its name can be
        // offered.
        return new File[] { dir, (saveMode || file.exists()) ? file : null };
    }

    private static File chooseSwing(Component parent, String title,
                                    File[] start, boolean dirMode,
                                    boolean saveMode,
                                    ChooseFileOptions options) {
        // A one-element array, because the anonymous subclass can only capture effectively final
        // locals. It keeps the dialog built by createDialog so its size can be read once
        // show*Dialog returns.
        final JDialog[] dialog = new JDialog[1];
        // The same object as options.size, so updating it at the end also updates the caller's
        // Dimension.
        final Dimension size = options.size;

        JFileChooser chooser = new JFileChooser(start[0]) {
            protected JDialog createDialog(Component parent)
                throws HeadlessException {
                dialog[0] = super.createDialog(parent);
                // A null size or a non-positive width or height keeps the dialog's preferred size.
                // It is recentred after the resize because the size changed.
                if (size != null && size.width > 0 && size.height > 0) {
                    dialog[0].setSize(size);
                    dialog[0].setLocationRelativeTo(parent);
                }
                return dialog[0];
            }
        };

        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(dirMode ?
                                     JFileChooser.DIRECTORIES_ONLY :
                                     JFileChooser.FILES_ONLY);
        chooser.setFileHidingEnabled(!options.showHiddenFiles);
        // Filters apply only to files; in directory mode the default filter stays.
        if (!dirMode) {
            addFileFilters(chooser, options.filterList, options.activeFilter);
        }
        if (start[1] != null) {
            chooser.setSelectedFile(start[1]);
        }

        if (options.previewImages && !dirMode) {
            AsyncImagePreview preview = new AsyncImagePreview();
            chooser.setAccessory(preview);
            preview.setFileChooser(chooser);
        }

        Component anchor = AWTUtil.getDialogAnchor(parent);
        int answer = saveMode ?
            chooser.showSaveDialog(anchor) : chooser.showOpenDialog(anchor);

        // The size is saved even when the user cancels.
        if (size != null && dialog[0] != null) {
            size.setSize(dialog[0].getSize());
        }

        if (answer != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    private static File chooseNative(Component parent, String title,
                                     File[] start, boolean saveMode) {
        Window owner = AWTUtil.getDialogOwner(parent);
        int mode = saveMode ? FileDialog.SAVE : FileDialog.LOAD;

        FileDialog dialog;
        // FileDialog constructors take a Dialog or a Frame owner. Any other kind of Window, or
        // none, gives a null Frame, so the dialog has no owner.
        if (owner instanceof Dialog) {
            dialog = new FileDialog((Dialog) owner, title, mode);
        } else {
            dialog = new FileDialog((Frame) (owner instanceof Frame ? owner : null),
                                    title, mode);
        }

        if (start[0] != null) {
            // FileDialog takes strings: the directory is set here and only the bare name of the
            // selection below.
            dialog.setDirectory(start[0].getPath());
        }
        if (start[1] != null) {
            dialog.setFile(start[1].getName());
        }

        // Blocks until the user closes the dialog, because a FileDialog is modal by default.
        dialog.setVisible(true);

        // getFile returns null when the user canceled.
        String name = dialog.getFile();
        File chosen = null;
        if (name != null) {
            chosen = new File(dialog.getDirectory(), name);
        }
        // Disposed only after its results have been read.
        dialog.dispose();
        return chosen;
    }
}
