package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FontChooserDialog;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmledit.edit.XMLClipboard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * A character chooser.
 */
public class CharacterChooser extends JPanel
    implements ActionListener, MouseListener {

    //
    // Swing controls.
    //

    protected JButton previousRangeButton;
    protected JComboBox rangeCombo;
    protected JButton nextRangeButton;
    protected Font defaultCharacterFont;
    protected CharacterTable characterTable;

    //
    // Other members;
    //

    protected char[] favorites;
    protected boolean showFavorites;
    protected JPopupMenu popupMenu;
    protected char pickedChar;

    protected static class Range {
        public String name;
        public char start;

        public Range(String name, char start) {
            this.name = name;
            this.start = start;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            toHexString(start, sb);
            sb.append(" (");
            sb.append(name);
            sb.append(')');
            return sb.toString();
        }
    }

    protected static final String favoritesLabel =
        Msg.msg("CC.favorites");

    protected static final class FavoritesRange extends Range {
        public FavoritesRange() {
            super(favoritesLabel, '\ue000');
        }

        public String toString() {
            return name;
        }
    }

    protected static final Range[] RANGES = {
        new Range("Basic Latin",                 '\u0000'),
        new Range("Latin-1 Supplement",          '\u0080'),
        new Range("Latin Extended-A",            '\u0100'),
        new Range("Latin Extended-B",            '\u0180'),
        new Range("IPA Extensions",              '\u0250'),
        new Range("Spacing Modifier Letters",    '\u02b0'),
        new Range("Combining Diacritical Marks", '\u0300'),
        new Range("Greek",                       '\u0370'),
        new Range("Cyrillic",                    '\u0400'),
        new Range("Armenian",                    '\u0530'),
        new Range("Hebrew",                      '\u0590'),
        new Range("Arabic",                      '\u0600'),

        new Range("Latin Extended Additional",   '\u1e00'),
        new Range("Greek Extended",              '\u1f00'),

        new Range("General Punctuation",            '\u2000'),
        new Range("Superscripts and Subscripts",    '\u2070'),
        new Range("Currency Symbols",               '\u20a0'),
        new Range("Combining Marks for Symbols",    '\u20d0'),
        new Range("Letterlike Symbols",             '\u2100'),
        new Range("Number Forms",                   '\u2150'),
        new Range("Arrows",                         '\u2190'),
        new Range("Mathematical Operators",         '\u2200'),
        new Range("Miscellaneous Technical",        '\u2300'),

        new Range("Enclosed Alphanumerics",      '\u2460'),
        new Range("Box Drawing",                 '\u2500'),
        new Range("Block Elements",              '\u2580'),
        new Range("Geometric Shapes",            '\u25a0'),
        new Range("Miscellaneous Symbols",       '\u2600'),
        new Range("Dingbats",                    '\u2700')
    };

    protected static final FavoritesRange FAVORITES_RANGE =
        new FavoritesRange();

    //
    // Constructor.
    //

    public CharacterChooser() {
        super(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 2;
        c.insets.left = 2;

        IconResource icon = new IconResource(CharacterChooser.class,
                                             "prevrange.png");
        previousRangeButton = new JButton(icon);
        previousRangeButton.setDisabledIcon(icon);
        DialogUtil.setIconic(previousRangeButton);
        previousRangeButton.setToolTipText(
            Msg.msg("CC.previousRangeToolTip"));
        previousRangeButton.setActionCommand("previousRange");
        previousRangeButton.addActionListener(this);

        c.gridx = 0; c.gridy = 0;
        add(previousRangeButton, DialogUtil.px(c));

        rangeCombo = new JComboBox(RANGES);

        Dimension d = rangeCombo.getPreferredSize();
        d.width = 50;
        rangeCombo.setMinimumSize(d);

        rangeCombo.setEditable(true);
        rangeCombo.setActionCommand("changeRange");
        rangeCombo.addActionListener(this);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        add(rangeCombo, DialogUtil.px(c));

        icon = new IconResource(CharacterChooser.class,
                                "nextrange.png");
        nextRangeButton = new JButton(icon);
        nextRangeButton.setDisabledIcon(icon);
        DialogUtil.setIconic(nextRangeButton);
        nextRangeButton.setToolTipText(
            Msg.msg("CC.nextRangeToolTip"));
        nextRangeButton.setActionCommand("nextRange");
        nextRangeButton.addActionListener(this);

        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.right = 2;

        add(nextRangeButton, DialogUtil.px(c));

        characterTable = new CharacterTable();

        setCharacterFont(null);

        // Create grid and use colors tinted from the background color.
        Color bg = getBackground();
        characterTable.setGridColor(bg.darker());

        characterTable.setTableColor(bg.brighter());

        Color puaColor =
            new Color(bg.getRed(), bg.getGreen(), Math.min(0xa0, bg.getBlue()));
        characterTable.setPrivateUseAreaColor(puaColor);

        characterTable.addMouseListener(this);

        JScrollPane scrollPane = new JScrollPane(characterTable);

        c.gridx = 0; c.gridy++; c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets.bottom = 2;

        add(scrollPane, DialogUtil.px(c));

        updateButtonState();
    }

    protected void updateButtonState() {
        char fc = characterTable.getFirstDisplayedChar();

        int first = fc - 256;
        if (first < 0)
            first = 0;

        previousRangeButton.setEnabled(first != fc);

        int last = fc + 256;
        if (last > 65279)
            last = 65279;

        nextRangeButton.setEnabled(last != fc);
    }

    //
    // Getters and setters.
    //

    public JComboBox getRangeComboBox() {
        return rangeCombo;
    }

    public CharacterTable getCharacterTable() {
        return characterTable;
    }

    /**
     * Sets font used for displaying characters.
     */
    public void setCharacterFont(Font font) {
        if (font == null)
            font = getDefaultCharacterFont();

        characterTable.setFont(font);
    }

    /**
     * Returns font used for displaying characters.
     */
    public Font getCharacterFont() {
        return characterTable.getFont();
    }

    /**
     * Returns font used by a brand new CharacterChooser for displaying
     * characters.
     */
    public Font getDefaultCharacterFont() {
        if (defaultCharacterFont == null) {
            int size = getFont().getSize();
            int size2 = AWTUtil.px(14);
            if (size < size2) size = size2;

            defaultCharacterFont = new Font("Serif", Font.PLAIN, size);
        }

        return defaultCharacterFont;
    }

    public void setFirstDisplayedChar(char firstChar) {
        characterTable.setFirstDisplayedChar(firstChar);

        firstChar = characterTable.getFirstDisplayedChar();

        Object item = null;
        ComboBoxModel m = rangeCombo.getModel();
        for (int i = 0, n = m.getSize(); i < n; ++i) {
            Object tryItem = m.getElementAt(i);

            if (tryItem instanceof Range) {
                Range range = (Range) tryItem;
                if (range.start == firstChar) {
                    item = tryItem;
                    break;
                }
            }
        }

        if (item == null)
            item = toHexString(firstChar);

        rangeCombo.setSelectedItem(item);

        updateButtonState();
    }

    public char getFirstDisplayedChar() {
        return characterTable.getFirstDisplayedChar();
    }

    public void setShowingFavorites(boolean show) {
        if (showFavorites != show) {
            showFavorites = show;

            popupMenu = null; // recreate popup menu.

            // Remove or restore mapping for the "favorite" characters.
            characterTable.remapPrivateUseArea(favorites);

            DefaultComboBoxModel m =
                new DefaultComboBoxModel(RANGES);
            if (show)
                m.addElement(FAVORITES_RANGE);
            rangeCombo.setModel(m);

            rangeCombo.setSelectedIndex(0);
        }
    }

    public boolean isShowingFavorites() {
        return showFavorites;
    }

    public void setFavorites(char[] favorites) {
        // Do not make a copies. Just store the reference.
        this.favorites = favorites;

        if (showFavorites)
            characterTable.remapPrivateUseArea(favorites);
    }

    public char[] getFavorites() {
        return favorites;
    }

    /**
     * Adds a character table listener.
     */
    public void addCharacterTableListener(CharacterTableListener listener) {
        characterTable.addCharacterTableListener(listener);
    }

    /**
     * Removes a character table listener.
     */
    public void removeCharacterTableListener(CharacterTableListener listener) {
        characterTable.removeCharacterTableListener(listener);
    }

    //
    // ActionListener.
    //

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("previousRange".equals(cmd))
            previousRange();
        else if ("nextRange".equals(cmd))
            nextRange();
        else if ("changeRange".equals(cmd))
            changeRange();
        else if ("copyToClipboard".equals(cmd))
            copyToClipboard();
        else if ("addToFavorites".equals(cmd))
            addToFavorites();
        else if ("removeFromFavorites".equals(cmd))
            removeFromFavorites();
        else if ("showFavorites".equals(cmd))
            showFavorites();
        else if ("chooseFont".equals(cmd))
            chooseFont();
        else if ("resetFont".equals(cmd))
            resetFont();
    }

    //
    // MouseListener.
    //

    // The popup trigger may come with either mouse pressed or mouse released
    // depending on the platform, so both are checked.

    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger())
            popupMenu(e);
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger())
            popupMenu(e);
    }

    public void mouseClicked(MouseEvent e) {
        // Ignored.
    }

    public void mouseEntered(MouseEvent e) {
        // Ignored.
    }

    public void mouseExited(MouseEvent e) {
        // Ignored.
    }

    //
    //
    //

    protected void popupMenu(MouseEvent e) {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            JMenuItem menuItem =
                popupMenu.add(Msg.msg("CC.copyToClipboard"));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("copyToClipboard");

            if (showFavorites) {
                popupMenu.addSeparator(); // ---

                menuItem = popupMenu.add(Msg.msg("CC.addToFavorites"));
                menuItem.addActionListener(this);
                menuItem.setActionCommand("addToFavorites");

                menuItem = popupMenu.add(Msg.msg("CC.removeFromFavorites"));
                menuItem.addActionListener(this);
                menuItem.setActionCommand("removeFromFavorites");

                popupMenu.addSeparator(); // ---

                menuItem = popupMenu.add(Msg.msg("CC.showFavorites"));
                menuItem.addActionListener(this);
                menuItem.setActionCommand("showFavorites");
            }

            popupMenu.addSeparator(); // ---

            menuItem = popupMenu.add(Msg.msg("CC.chooseFont"));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("chooseFont");

            menuItem = popupMenu.add(Msg.msg("CC.resetFont"));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("resetFont");
        }

        pickedChar = characterTable.pickChar(e.getX(), e.getY(),
                                             false);

        if (showFavorites) {
            boolean addToFavoritesEnabled      = false;
            boolean removeFromFavoritesEnabled = false;
            boolean showFavoritesEnabled       = false;

            if (characterTable.getFirstDisplayedChar() == '\ue000') {

                if (characterTable.isMappedChar(pickedChar)) {
                    pickedChar = characterTable.getMappedChar(pickedChar);
                    removeFromFavoritesEnabled = true;
                } else
                    addToFavoritesEnabled = true;

                showFavoritesEnabled = false;
            } else {
                addToFavoritesEnabled = true;
                removeFromFavoritesEnabled = false;
                showFavoritesEnabled = true;
            }

            ((JMenuItem) popupMenu.getComponent(2)).setEnabled(
                addToFavoritesEnabled);
            ((JMenuItem) popupMenu.getComponent(3)).setEnabled(
                removeFromFavoritesEnabled);

            ((JMenuItem) popupMenu.getComponent(5)).setEnabled(
                showFavoritesEnabled);
        }

        popupMenu.show(characterTable, e.getX(), e.getY());
    }

    //
    //
    //

    protected void previousRange() {
        char fc = characterTable.getFirstDisplayedChar();

        int first = fc - 256;
        if (first < 0)
            first = 0;

        doChangeRange((char) first);
    }

    protected void doChangeRange(char firstChar) {
        setFirstDisplayedChar(firstChar);
    }

    protected void nextRange() {
        char fc = characterTable.getFirstDisplayedChar();

        int last = fc + 256;
        if (last > 65279)
            last = 65279;

        doChangeRange((char) last);
    }

    protected void changeRange() {
        Object item = rangeCombo.getSelectedItem();
        if (item == null)
            return;

        if (item instanceof Range)
            setFirstDisplayedChar(((Range) item).start);
        else if (item instanceof String) {
            String s = ((String) item).trim();

            // User may have typed something like "0xNNNN (custom)".
            int i = s.indexOf(' ');
            if (i > 0)
                s = s.substring(0, i);

            int code;
            if (showFavorites && favoritesLabel.equals(s))
                code = '\ue000';
            else
                code = InsertCharSequence.parseChar(s);

            if (code < 0) {
                getToolkit().beep();
                rangeCombo.requestFocus();
            } else
                doChangeRange((char) code);
        }
    }

    protected static final String toHexString(char ch) {
        StringBuilder sb = new StringBuilder();
        toHexString(ch, sb);
        return sb.toString();
    }

    protected static final void toHexString(char ch, StringBuilder sb) {
        sb.append("0x");

        String hexStr = Integer.toString(ch, 16);
        for (int i = hexStr.length(); i < 4; ++i)
            sb.append('0'); // pad to 4 digits.

        sb.append(hexStr);
    }

    protected void copyToClipboard() {
        XMLClipboard clip = XMLClipboard.getInstance();
        clip.set(Character.toString(pickedChar));
    }

    protected void addToFavorites() {
        if (favorites == null)
            favorites = new char[] { pickedChar };
        else {
            if (indexOfFavorite(pickedChar) >= 0)
                return; // Already a favorite.

            char[] newFavorites = new char[favorites.length + 1];
            System.arraycopy(favorites, 0, newFavorites, 0, favorites.length);
            newFavorites[favorites.length] = pickedChar;

            favorites = newFavorites;
        }

        doSetFavorites(favorites);
    }

    // Simple linear search.
    private int indexOfFavorite(char ch) {
        if (favorites != null) {
            for (int i = 0; i < favorites.length; ++i) {
                if (favorites[i] == ch)
                    return i;
            }
        }

        return -1;
    }

    protected void doSetFavorites(char[] favorites) {
        characterTable.remapPrivateUseArea(favorites);
    }

    protected void removeFromFavorites() {
        int i = indexOfFavorite(pickedChar);
        if (i < 0)
            return; // Not a favorite.

        if (favorites.length == 1)
            favorites = null;
        else {
            char[] newFavorites = new char[favorites.length - 1];

            if (i > 0)
                System.arraycopy(favorites, 0, newFavorites, 0, i);

            int k = i+1;
            int n = favorites.length - k;
            if (n > 0)
                System.arraycopy(favorites, k, newFavorites, i, n);

            favorites = newFavorites;
        }

        doSetFavorites(favorites);
    }

    protected void showFavorites() {
        setFirstDisplayedChar('\ue000');
        // Will result in changeRange() being called.
    }

    protected void chooseFont() {
        String title = Msg.msg("CC.chooseFont");
        if (title.endsWith("...")) {
            title = title.substring(0, title.length()-3);
        }

        FontChooserDialog fontDialog = new FontChooserDialog(this,
            title, 4, 12, 48);

        Font font = fontDialog.chooseFont(getCharacterFont());

        if (font == null) return;
        doChooseFont(font);
    }

    protected void doChooseFont(Font font) {
        setCharacterFont(font);
    }

    protected void resetFont() {
        doChooseFont(null);
    }
}
