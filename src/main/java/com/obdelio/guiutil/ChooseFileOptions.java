package com.obdelio.guiutil;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Options of the file choosers of {@link ChooseFile} and {@link ChooseURL}.
 * All the fields may be left to their defaults.
 */
public final class ChooseFileOptions {
    /**
     * The title of the chooser dialog. <code>null</code> means: a title
     * suited to the kind of choice (see {@link ChooseFile#getChooserTitle}).
     */
    public String title;

    /**
     * The file filters offered in addition to "All files". A raw list
     * holding {@link FileFilter}s (often {@link FilterByExtension}s), so
     * that a list of any kind of filter may be assigned to it.
     */
    @SuppressWarnings("rawtypes")
    public List filterList;

    /**
     * The filter initially selected; <code>null</code> means "All files".
     */
    public FileFilter activeFilter;

    /**
     * If true, the chooser shows a preview of the selected image file.
     */
    public boolean previewImages;

    /**
     * If true, the chooser shows hidden files.
     */
    public boolean showHiddenFiles;

    /**
     * If false, choosing an existing file when saving requires the user to
     * confirm that it may be overwritten. If true, no confirmation is asked
     * (typically because the caller asks for it).
     */
    public boolean allowOverwrite;

    /**
     * Whether to use the native file dialog of the platform
     * (<code>java.awt.FileDialog</code>, only used to choose files, not
     * directories) rather than a <code>JFileChooser</code>.
     * <code>null</code> means: let the registered
     * {@link ChooseFile.FileChooser} decide (not native if there is none).
     */
    public Boolean nativeDialog;

    /**
     * If true, forces the native file dialog, whatever {@link #nativeDialog}.
     */
    public boolean useNativeDialog;

    /**
     * The size of the chooser dialog; <code>null</code> or a non-positive
     * width or height means: its preferred size. When the chooser (not
     * native) is closed, this Dimension object is updated with the size left
     * by the user.
     */
    public Dimension size;

    /**
     * Adds a filter keeping the files having one of the specified extensions
     * to {@link #filterList}, unless an equal filter is already there.
     * Returns the filter found or added.
     */
    @SuppressWarnings("unchecked")
    public FilterByExtension addFilter(String... extensions) {
        // indexOf compares using this new filter's equals, so an equal filter already in the list
        // is reused instead of added twice.
        FilterByExtension filter = new FilterByExtension(extensions);

        if (filterList == null) {
            // Created only when the first filter is added. A list the caller assigned is appended
            // to in place.
            filterList = new ArrayList<FileFilter>();
        }

        int index = filterList.indexOf(filter);
        // The instanceof test is needed because the raw list may also hold other kinds of
        // FileFilter, and the cast below needs a FilterByExtension.
        if (index >= 0 && filterList.get(index) instanceof FilterByExtension) {
            return (FilterByExtension) filterList.get(index);
        }

        filterList.add(filter);
        return filter;
    }

    /**
     * Same as {@link #addFilter} but also makes the filter the active one.
     */
    public void setActiveFilter(String... extensions) {
        // Because it goes through addFilter, the active filter is always in filterList as well.
        activeFilter = addFilter(extensions);
    }

    /**
     * Returns true if a native file dialog is to be used.
     */
    boolean isNativeDialog() {
        // useNativeDialog wins. A nativeDialog of null or FALSE both count as not native here.
        return useNativeDialog || Boolean.TRUE.equals(nativeDialog);
    }
}
