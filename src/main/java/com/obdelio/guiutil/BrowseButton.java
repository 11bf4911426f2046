/*
 * Provides an icon button whose popup menu lets the user switch four independent choices: save or
 * open, directory or file, absolute or relative, and URL or file name. getOptionMenu builds the
 * menu lazily from the current flags. Each setter stores its flag and whether that flag is fixed,
 * then drops the menu so the next popup rebuilds it with the new state. getSelection passes the
 * four flags and a one-slot array holding the last chosen URL to selectFile. selectFile opens the
 * matching ChooseURL chooser and turns the chosen URL into the string it returns.
 */
package com.obdelio.guiutil;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.io.File;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class BrowseButton extends JButton
{
    private boolean absoluteMode = false;
    private boolean directoryMode = false;
    private boolean saveMode = false;
    /**
     * URL mode is the only choice on by default, so a new button opens files and returns URLs,
     * relative to the document when possible.
     */
    private boolean urlMode = true;

    // Modes which the user cannot change using the option menu.
    private boolean absoluteFixed, directoryFixed, saveFixed, urlFixed;

    // Alt or right-button click

    private JPopupMenu optionMenu = null;
    /**
     * Each pair of radio items shares one group, so exactly one item of the pair is selected at a
     * time.
     */
    private ButtonGroup saveGroup = null;
    private ButtonGroup directoryGroup = null;
    private ButtonGroup absoluteGroup = null;
    private ButtonGroup urlGroup = null;

    /**
     * A one-element array, so that the static selectFile can update the remembered URL in place.
     */
    private URL lastSelectedURL[] = new URL[1];

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public BrowseButton()
    {
        // The icon is looked up relative to this class, which is loaded once by name and cached in
        // browseButtonClass.
        setIcon(new ImageIcon(
                    ImageResource.get(browseButtonClass == null
                        ? (browseButtonClass = loadClass("com.obdelio.guiutil.BrowseButton"))
                        : browseButtonClass,
                        "browsecombo.gif")
                ));
        DialogUtil.setIconic(this);
        setToolTipText(Msg.msg("BB.browseToolTip"));

        // Both press and release are checked, because platforms differ in which of the two reports
        // the popup trigger.
        addMouseListener(
            new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    showMenu(evt);
                }

                public void mouseReleased(MouseEvent evt) {
                    showMenu(evt);
                }

                public void showMenu(MouseEvent evt) {
                    // Test for popup trigger.

                    if (evt.isPopupTrigger()) {
                        DialogUtil.showMenu(getOptionMenu(), BrowseButton.this);
                    }
                }
            }
        );
    }
    
    final JPopupMenu getOptionMenu()
    {
        // Built on first request and kept until a mode setter clears it.
        if (optionMenu == null) {
            optionMenu = new JPopupMenu();

            // One listener serves all eight items, setting or clearing the flag named by the
            // item's action command; the menu is not rebuilt, since the radio groups already show
            // the new choice.
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    String command = evt.getActionCommand();
                    if (command.equals("save")) {
                        saveMode = true;
                    } else if (command.equals("open")) {
                        saveMode = false;
                    } else if (command.equals("directory")) {
                        directoryMode = true;
                    } else if (command.equals("file")) {
                        directoryMode = false;
                    } else if (command.equals("absolute")) {
                        absoluteMode = true;
                    } else if (command.equals("relative")) {
                        absoluteMode = false;
                    } else if (command.equals("url")) {
                        urlMode = true;
                    } else if (command.equals("fileName")) {
                        urlMode = false;
                    }
                }
            };

            JRadioButtonMenuItem item;
            
            saveGroup = new ButtonGroup();
            directoryGroup = new ButtonGroup();
            absoluteGroup = new ButtonGroup();
            urlGroup = new ButtonGroup();

            // Each item of a pair starts selected according to the current flag and is disabled
            // when that mode is fixed.
            item = new JRadioButtonMenuItem(Msg.msg("BB.save"));
            item.setSelected(saveMode);
            item.setEnabled(!saveFixed);
            item.addActionListener(listener);
            item.setActionCommand("save");
            optionMenu.add(item);
            saveGroup.add(item);

            item = new JRadioButtonMenuItem(Msg.msg("BB.open"));
            item.setSelected(!saveMode);
            item.setEnabled(!saveFixed);
            item.addActionListener(listener);
            item.setActionCommand("open");
            optionMenu.add(item);
            saveGroup.add(item);

            // Separators split the menu into the four pairs.
            optionMenu.addSeparator();

            item = new JRadioButtonMenuItem(Msg.msg("BB.directory"));
            item.setSelected(directoryMode);
            item.setEnabled(!directoryFixed);
            item.addActionListener(listener);
            item.setActionCommand("directory");
            optionMenu.add(item);
            directoryGroup.add(item);

            item = new JRadioButtonMenuItem(Msg.msg("BB.file"));
            item.setSelected(!directoryMode);
            item.setEnabled(!directoryFixed);
            item.addActionListener(listener);
            item.setActionCommand("file");
            optionMenu.add(item);
            directoryGroup.add(item);

            optionMenu.addSeparator();

            item = new JRadioButtonMenuItem(Msg.msg("BB.absolute"));
            item.setSelected(absoluteMode);
            item.setEnabled(!absoluteFixed);
            item.addActionListener(listener);
            item.setActionCommand("absolute");
            optionMenu.add(item);
            absoluteGroup.add(item);

            item = new JRadioButtonMenuItem(Msg.msg("BB.relative"));
            item.setSelected(!absoluteMode);
            item.setEnabled(!absoluteFixed);
            item.addActionListener(listener);
            item.setActionCommand("relative");
            optionMenu.add(item);
            absoluteGroup.add(item);

            optionMenu.addSeparator();

            item = new JRadioButtonMenuItem(Msg.msg("BB.url"));
            item.setSelected(urlMode);
            item.setEnabled(!urlFixed);
            item.addActionListener(listener);
            item.setActionCommand("url");
            optionMenu.add(item);
            urlGroup.add(item);

            item = new JRadioButtonMenuItem(Msg.msg("BB.fileName"));
            item.setSelected(!urlMode);
            item.setEnabled(!urlFixed);
            item.addActionListener(listener);
            item.setActionCommand("fileName");
            optionMenu.add(item);
            urlGroup.add(item);
        }
        
        return optionMenu;
    }

    // ------------------------------------------------------------------------
    // Modes
    // ------------------------------------------------------------------------

    /**
     * Each mode may be set <em>fixed</em>: the user then cannot change it
     * using the option menu.
     */
    public void setSaveMode(boolean saveMode, boolean fixed)
    {
        this.saveMode = saveMode;
        saveFixed = fixed;
        optionMenu = null; // Rebuilt with the new modes.
    }

    public boolean getSaveMode()
    {
        return saveMode;
    }

    /**
     * Like setSaveMode, each setter also discards the menu, so a later popup shows the new mode
     * and fixed state.
     */
    public void setDirectoryMode(boolean directoryMode, boolean fixed)
    {
        this.directoryMode = directoryMode;
        directoryFixed = fixed;
        optionMenu = null;
    }

    public boolean getDirectoryMode()
    {
        return directoryMode;
    }

    public void setAbsoluteMode(boolean absoluteMode, boolean fixed)
    {
        this.absoluteMode = absoluteMode;
        absoluteFixed = fixed;
        optionMenu = null;
    }

    public boolean getAbsoluteMode()
    {
        return absoluteMode;
    }

    public void setURLMode(boolean urlMode, boolean fixed)
    {
        this.urlMode = urlMode;
        urlFixed = fixed;
        optionMenu = null;
    }

    public boolean getURLMode()
    {
        return urlMode;
    }

    // ------------------------------------------------------------------------
    // getSelection
    // ------------------------------------------------------------------------

    public String getSelection(Component parentComponent, URL documentURL)
    {
        // Uses this button's modes and its own remembered URL; returns null when the user cancels
        // the chooser.
        return selectFile(parentComponent,
                          absoluteMode, directoryMode, saveMode, urlMode,
                          documentURL, lastSelectedURL);
    }

    public final static String selectFile(Component parentComponent,
                                          boolean absoluteMode,
                                          boolean directoryMode,
                                          boolean saveMode,
                                          boolean urlMode,
                                          URL documentURL,
                                          URL lastSelectedURL[])
    {
        URL selectedURL;

        // The chooser starts at the last selected URL, else at documentURL; either may be null.
        URL url = lastSelectedURL[0];
        if (url == null) {
            url = documentURL;
        }

        // The directory and save flags pick one of four chooser kinds; URL mode calls the choose
        // methods and file-name mode calls the default ones, giving eight calls in all.
        if (directoryMode) {
            if (saveMode) {
                if (urlMode) {
                    selectedURL = ChooseURL.chooseSaveDirectoryURL(parentComponent, url, null);
                } else {
                    selectedURL = ChooseURL.defaultChooseSaveDirectoryURL(parentComponent, url, null);
                }
            } else {
                if (urlMode) {
                    selectedURL = ChooseURL.chooseOpenDirectoryURL(parentComponent, url, null);
                } else {
                    selectedURL = ChooseURL.defaultChooseOpenDirectoryURL(parentComponent, url, null);
                }
            }
        } else {
            if (saveMode) {
                if (urlMode) {
                    selectedURL = ChooseURL.chooseSaveFileURL(parentComponent, url, null);
                } else {
                    selectedURL = ChooseURL.defaultChooseSaveFileURL(parentComponent, url, null);
                }
            } else {
                if (urlMode) {
                    selectedURL = ChooseURL.chooseOpenFileURL(parentComponent, url, null);
                } else {
                    selectedURL = ChooseURL.defaultChooseOpenFileURL(parentComponent, url, null);
                }
            }
        }

        // Cancelling the chooser leaves the remembered URL unchanged.
        if (selectedURL == null) {
            return null;
        }

        lastSelectedURL[0] = selectedURL;

        String selection = null;

        // A relative path is tried only in relative mode, with a document URL and a selection
        // sharing its root; in file-name mode the selection must also be a file URL.
        if (!absoluteMode) {
            if (urlMode) {
                if (documentURL != null && // If a document is being edited...
                    URLUtil.sameRoot(selectedURL, documentURL)) {
                    // ...if selected document is within the document's root.

                    // Relative to documentURL.

                    selection = URLUtil.getRawRelativePath(selectedURL, documentURL);
                }
            } else {
                // The relative path is decoded and its slashes are replaced by the platform
                // separator, so on Windows img/a.png becomes img\a.png.
                if (documentURL != null && // If a document is being edited...
                    URLUtil.sameRoot(selectedURL, documentURL) &&
                    selectedURL.getProtocol().equals("file")) {
                    // ...if selected document is within the document's root.

                    // Relative to documentURL.

                    selection = URIComponent.decode(
                        URLUtil.getRawRelativePath(selectedURL, documentURL)).
                        replace('/', File.separatorChar);
                }
            }
        }

        // When no relative form was produced, in absolute mode or not, the result falls back to
        // the full URL string or, in file-name mode, to the path of the file URLUtil.urlToFile
        // gives; a selection on another root therefore comes back absolute.
        if (selection == null) {
            if (urlMode) {
                selection = selectedURL.toExternalForm();
            } else {
                selection = URLUtil.urlToFile(selectedURL).getPath();
            }
        }

        return selection;
    }

    // --------------------------------------------------------------------
    // Reflection helper
    // --------------------------------------------------------------------

    static Class browseButtonClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the icon lookup in
     * the constructor needs no catch clause.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
