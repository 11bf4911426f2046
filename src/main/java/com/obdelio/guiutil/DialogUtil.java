package com.obdelio.guiutil;

import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.lang.reflect.Method;

import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * Various static methods useful when buliding dialog windows.
 */
@SuppressWarnings({ "rawtypes" })
public final class DialogUtil {
    /**
     * Constant indicating that a button, a label or a help hyperlink has no
     * mnemonic.
     */
    public static final char NO_MNEMONIC = '\0';

    // Mnemonics are off by default on Mac OS and on elsewhere; this one static flag governs every
    // label, button and tab in the process.
    private static boolean addMnemonics = !SystemUtil.IS_MAC_OS;

    /**
     * Determines whether mnemonics will be added to buttons, labels and
     * help hyperlinks or not.
     * 
     * @param b
     *            If {@code true}, enables the addition of mnemonics.
     */
    public static void setAddingMnemonics(boolean b) {
        addMnemonics = b;
    }

    /**
     * Returns a boolean indicating whether mnemonics should be added to
     * buttons, labels and help hyperlinks or not.
     */
    public static boolean isAddingMnemonics() {
        return addMnemonics;
    }

    /**
     * Given a button label, a menu item label or a tab label, removes '_'
     * characters used to indicate mnemonic characters.
     */
    public static String buttonLabel(String label) {
        // Only the first '_' is removed; a second underscore stays in the displayed text.
        int i = label.indexOf('_');
        if (i >= 0) {
            label = new StringBuilder(label).deleteCharAt(i).toString();
        }
        return label;
    }

    /**
     * Given a message, returns the corresponding dialog window title.
     * Typically, the '.', ':' or '...' ending strings are removed.
     */
    public static String dialogTitle(String key) {
        String title = buttonLabel(key);

        // A title that ends in "..." also ends in ".", so the three-character case must be checked
        // inside this branch; "Save as..." becomes "Save as" and "Name:" becomes "Name".
        if (title.endsWith(".") || title.endsWith(":")) {
            if (title.endsWith("...")) {
                title = title.substring(0, title.length() - 3);
            } else {
                title = title.substring(0, title.length() - 1);
            }
        }

        return title;
    }

    /**
     * Returns the mnemonic character of the specified button label, or the
     * specified menu item label, or the specified tab label. Mnemonic
     * characters are indicated by '_'. If no character is indicated, or if
     * mnemonic characters are not enabled, {@link #NO_MNEMONIC} is returned.
     */
    public static char buttonMnemonic(String label) {
        if (!addMnemonics) {
            return NO_MNEMONIC;
        }

        int i = label.indexOf('_');
        if (i >= 0) {
            // A trailing '_' with nothing after it throws StringIndexOutOfBoundsException here.
            return label.charAt(i + 1);
        } else {
            return NO_MNEMONIC;
        }
    }

    /**
     * Returns the character index <em>just before</em> the mnemonic character
     * of the specified button label, or the specified menu item label, or the
     * specified tab label. Mnemonic characters are indicated by '_'. If no
     * character is indicated, or if mnemonic characters are not enabled, -1 is
     * returned.
     */
    public static int buttonMnemonicIndex(String label) {
        if (!addMnemonics) {
            return -1;
        }

        int i = label.indexOf('_');
        if (i >= 0) {
            // The index of '_' in the raw label equals the index of the mnemonic character once
            // buttonLabel has removed that underscore, so this value can be passed as a displayed
            // mnemonic index without adjustment.
            return i;
        } else {
            return -1;
        }
    }

    /**
     * Sets the mnemonic character as well as the mnemonic character's
     * underlining for the specified button or the specified menu item.
     * 
     * @param label
     *            Button or menu item label whose mnemonic character is
     *            indicated by '_'.
     */
    public static void setMnemonic(AbstractButton button, String label) {
        char c = buttonMnemonic(label);
        if (c != NO_MNEMONIC) {
            button.setMnemonic(c);
            button.setDisplayedMnemonicIndex(buttonMnemonicIndex(label));
        }
    }

    /**
     * Sets the mnemonic character as well as the mnemonic character's
     * underlining for the specified component.
     * 
     * @param label
     *            Label of the specified component. The label's mnemonic
     *            character is indicated by '_'.
     */
    public static void setDisplayedMnemonic(JLabel component, String label) {
        char c = buttonMnemonic(label);
        if (c != NO_MNEMONIC) {
            component.setDisplayedMnemonic(c);
            component.setDisplayedMnemonicIndex(buttonMnemonicIndex(label));
        }
    }

    /**
     * Sets the mnemonic character as well as the mnemonic character's
     * underlining for the specified tab.
     * 
     * @param label
     *            Label of the specified tab. The label's mnemonic character is
     *            indicated by '_'.
     */
    public static void setDisplayedMnemonic(JTabbedPane tabbedPane, int tab, String label) {
        char c = buttonMnemonic(label);
        if (c != NO_MNEMONIC) {
            // Tab mnemonics take a key code, and the key codes for letters match the uppercase
            // characters, so a lowercase mnemonic has to be uppercased first.
            tabbedPane.setMnemonicAt(tab, Character.toUpperCase(c));
            tabbedPane.setDisplayedMnemonicIndexAt(tab, buttonMnemonicIndex(label));
        }
    }

    /**
     * Converts a multi-line string into an html document suitable for JLabel.
     */
    public static String multiLineToHTML(String s) {
        StringBuilder sb = new StringBuilder("<html>");
        XMLText.escapeXML(s, sb);
        // Newlines are replaced after escaping so the inserted "<br>" tags are not escaped
        // themselves.
        return sb.toString().replace("\n", "<br>");
    }

    /**
     * Appends a string to a StringBuilder. The string can contain minimal html
     * tags for formating and highlighting JLabel text. This method takes care
     * of correctly escaping the "normal" part of the string and leaving its
     * "real" html tags intact.
     * 
     * @param s
     *            Input string. These html tags are recognized:
     *            <ul>
     *            <li>&lt;b&gt;, &lt;/b&gt; : bold<li>
     *            <li>&lt;i&gt;, &lt;/i&gt; : italic<li>
     *            <li>&lt;u&gt;, &lt;/u&gt; : underlined<li>
     *            <li>&lt;tt&gt;, &lt;/tt&gt; : monospaced<li>
     *            <li>&lt;small&gt;, &lt;/small&gt; : small</li>
     *            <li>&lt;br&gt; : line break</li>
     *            </ul>
     */
    public static void appendHTML(String s, StringBuilder out) {
        // Tags and placeholders alternate in pairs. Each placeholder is made of private-use
        // characters that escapeXML is expected to leave alone, so the tag can be restored after
        // escaping. The pairs are processed in order, and a later tag must not contain an earlier
        // one.
        String safe[] = { "<b>", "\uE0010", "</b>", "\uE0011", "<i>", "\uE0020", "</i>",
                "\uE0021", "<tt>", "\uE0030", "</tt>", "\uE0031", "<small>", "\uE0040", "</small>",
                "\uE0041", "<u>", "\uE0050", "</u>", "\uE0051", "<br>", "\uE0060" };
        int n = safe.length;
        boolean replaced = false;

        for (int i = 0; i < n; i += 2) {
            final String tag = safe[i];
            final String entityRef = safe[i + 1];
            if (s.indexOf(tag) >= 0) {
                s = s.replace(tag, entityRef);
                replaced = true;
            }
        }

        // When no known tag was found, the whole string is simply escaped straight into the output
        // buffer.
        if (!replaced) {
            XMLText.escapeXML(s, out);
        } else {
            String escaped = XMLText.escapeXML(s);
            for (int i = 0; i < n; i += 2) {
                final String tag = safe[i];
                final String entityRef = safe[i + 1];
                if (escaped.indexOf(entityRef) >= 0) {
                    // This reverses the substitution made in the first loop, so only the
                    // recognized tags come back as real markup; any other '<' in the text stays
                    // escaped.
                    escaped = escaped.replace(entityRef, tag);
                }
            }
            out.append(escaped);
        }
    }

    /**
     * Sets the text of the specified button to "OK" (or the translation of "OK"
     * in the default locale of the Java virtual machine) and sets the
     * corresponding mnemonic.
     */
    public static void setOKText(AbstractButton button) {
        setButtonText(button, "ok");
    }

    /**
     * Sets the text of the specified button to "Help" (or the translation of
     * "Help" in the default locale of the Java virtual machine) and sets the
     * corresponding mnemonic.
     */
    public static void setHelpText(AbstractButton button) {
        setButtonText(button, "help");
    }

    /**
     * Sets the text of the specified button to "Cancel" (or the translation of
     * "Cancel" in the default locale of the Java virtual machine) and sets the
     * corresponding mnemonic.
     */
    public static void setCancelText(AbstractButton button) {
        setButtonText(button, "cancel");
    }

    /**
     * Sets the text of the specified button to "Close" (or the translation of
     * "Close" in the default locale of the Java virtual machine) and sets the
     * corresponding mnemonic.
     */
    public static void setCloseText(AbstractButton button) {
        setButtonText(button, "close");
    }

    private static void setButtonText(AbstractButton button, String key) {
        // The translated message keeps its '_' so that setMnemonic can still find it; only the
        // text shown on the button is stripped.
        String title = Msg.msg(key);
        String buttonLabel = buttonLabel(title);
        button.setText(buttonLabel);
        setMnemonic(button, title);
    }

    // ---------------------------------------------------------------------
    // 
    // ---------------------------------------------------------------------

    public static final Insets INSETS0 = new Insets(0, 0, 0, 0);
    public static final Insets INSETS1 = new Insets(1, 1, 1, 1);

    /**
     * Make this button just a little more "iconic" by reducing its margin to 1
     * pixel (does nothing on Mac OS).
     */
    public static void setIconic(AbstractButton b) {
        if (!SystemUtil.IS_MAC_OS) {
            b.setMargin(INSETS1);
        }
    }

    /**
     * Returns the margin given to a button by {@link #setIconic}: a new
     * Insets instance, empty on Mac OS.
     */
    public static Insets getIconicInsets() {
        return SystemUtil.IS_MAC_OS ? new Insets(0, 0, 0, 0) : new Insets(1, 1, 1, 1);
    }

    public static void configureToolBar(JToolBar toolbar) {
        // Toolbar items are made non-focusable so that clicking them leaves keyboard focus in the
        // document or form.
        toolbar.setFocusable(false);
        toolbar.setFloatable(false);
        toolbar.setRollover(true);

        if (!SystemUtil.IS_MAC_OS) {
            toolbar.setMargin(INSETS0);
        }

        int n = toolbar.getComponentCount();
        for (int i = 0; i < n; ++i) {
            Component c = toolbar.getComponentAtIndex(i);
            if (c instanceof AbstractButton) {
                configureToolBarButton((AbstractButton) c);
            } else {
                c.setFocusable(false);
            }
        }
    }

    public static void configureToolBarButton(AbstractButton button) {
        button.setFocusable(false);
        // Text and mnemonic are cleared so the button shows only its icon. This must run after any
        // setMnemonic call.
        button.setText(null);
        button.setMnemonic(0);

        if (!SystemUtil.IS_MAC_OS) {
            button.setMargin(INSETS0);
        }
    }

    // Pops up the menu right-aligned just below the button.
    public static void showMenu(JPopupMenu menu, AbstractButton fromButton) {
        Dimension size = menu.getPreferredSize();
        // A negative x shifts the menu left so that its right edge lines up with the button's
        // right edge.
        menu.show(fromButton, fromButton.getWidth() - size.width, fromButton.getHeight());
    }

    // ---------------------------------------------------------------------
    // help buttons
    // ---------------------------------------------------------------------

    private static HelpBroker helpBroker = null;

    public static void setHelpBroker(HelpBroker hb) {
        helpBroker = hb;
    }

    public static HelpBroker getHelpBroker() {
        return helpBroker;
    }

    public static void setHelpButton(AbstractButton button, String helpTarget) {
        // Without a help broker, the help button is disabled instead of being wired to nothing.
        if (helpBroker == null) {
            button.setEnabled(false);
        } else {
            helpBroker.enableHelpOnButton(button, helpTarget, null);
        }
    }

    // ---------------------------------------------------------------------
    // 
    // ---------------------------------------------------------------------

    public static void badField(JTextComponent field) {
        // Selecting all the text lets the user retype the invalid value straight away.
        field.getToolkit().beep();
        field.selectAll();
        field.requestFocus();
    }

    public static JTextField getTextField(JComboBox comboBox) {
        // This assumes the combo box uses an editor whose component is a JTextField; any other
        // editor fails with ClassCastException.
        return (JTextField) comboBox.getEditor().getEditorComponent();
    }

    // -------------------------------------------------------------------------
    // WAIT CURSOR
    // -------------------------------------------------------------------------

    /**
     * Sets up the glass pane of the specified RootPaneContainer so that, once
     * made visible by {@link #waitCursor}, it displays the wait cursor and
     * swallows mouse and key events.
     */
    public static void initGlassPane(RootPaneContainer rootPaneContainer) {
        Component glassPane = rootPaneContainer.getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The empty listeners exist only so the visible glass pane consumes mouse and key events,
        // which keeps them from reaching the components underneath.
        glassPane.addMouseListener(new MouseAdapter() {
        });
        glassPane.addMouseMotionListener(new MouseMotionAdapter() {
        });
        glassPane.addKeyListener(new KeyAdapter() {
        });

        // A mutable one-element array lets waitCursor change the nesting depth in place without
        // putting the property again.
        rootPaneContainer.getRootPane().putClientProperty(WAIT_CURSOR_LEVEL_PROP, new int[1]);
    }

    private static final String WAIT_CURSOR_LEVEL_PROP = "com.obdelio.guiutil.DialogUtil.waitCursorLevel";

    /**
     * Can be used to turn wait cursor on/off. Lets callers nest
     * waitCursor(true) and waitCursor(false).
     */
    public static void waitCursor(RootPaneContainer rootPaneContainer, boolean on) {
        int[] level = (int[]) rootPaneContainer.getRootPane().getClientProperty(WAIT_CURSOR_LEVEL_PROP);
        if (level == null) {
            // One should call initGlassPane() first.
            System.err.println("com.obdelio.guiutil.DialogUtil.waitCursor FAILURE");
            return;
        }

        Component glassPane = rootPaneContainer.getGlassPane();

        if (on) {
            ++level[0];
            // Only the outermost "on" shows the glass pane, and only the matching last "off" hides
            // it.
            if (level[0] == 1) {
                glassPane.setVisible(true);
            }
        } else {
            // Extra "off" calls are ignored so the counter never drops below zero.
            if (level[0] > 0) {
                --level[0];
                if (level[0] == 0) {
                    glassPane.setVisible(false);
                }
            }
        }
    }

    // -------------------------------------------------------------------------

    private static Boolean fetchSetModalityTypeMethod = Boolean.TRUE;
    private static Object documentModalEnum;
    private static Method setModalityTypeMethod;

    /**
     * Brings together all the gory details for converting dialogs that are
     * modal because setModal(true) was called into dialogs modal because
     * setModalityType(ModalityType.DOCUMENT_MODAL) was called.
     */
    public static void setDocumentModal(Dialog dialog) {
        // Don't call Dialog.setModal(true).
        synchronized (fetchSetModalityTypeMethod) {
            // The reflective lookup is tried once per process. If it fails, the flag stays false
            // and later calls do nothing.
            if (fetchSetModalityTypeMethod) {
                fetchSetModalityTypeMethod = Boolean.FALSE;

                try {
                    Class modalityTypeClass = Class.forName("java.awt.Dialog$ModalityType");
                    Enum[] enumConstants = (Enum[]) modalityTypeClass.getEnumConstants();
                    // This relies on the declared order of Dialog.ModalityType constants, where
                    // index 1 is DOCUMENT_MODAL.
                    documentModalEnum = enumConstants[1]; // DOCUMENT_MODAL

                    setModalityTypeMethod = Dialog.class.getMethod("setModalityType", modalityTypeClass);

                } catch (Exception ignored) {
                }
            }

            // The dialog's modality is left unchanged when the method could not be found.
            if (setModalityTypeMethod != null) {
                try {
                    setModalityTypeMethod.invoke(dialog, documentModalEnum);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Display scaling (see AWTUtil.px)
    // -------------------------------------------------------------------------

    /**
     * Returns a copy of the specified constraints having its insets and
     * internal padding scaled. A copy, because callers keep modifying and
     * reusing the same constraints for the next cells.
     */
    public static GridBagConstraints px(GridBagConstraints constraints) {
        GridBagConstraints scaled = (GridBagConstraints) constraints.clone();
        Insets insets = constraints.insets;
        scaled.insets = new Insets(AWTUtil.px(insets.top), AWTUtil.px(insets.left),
                                   AWTUtil.px(insets.bottom), AWTUtil.px(insets.right));
        scaled.ipadx = AWTUtil.px(constraints.ipadx);
        scaled.ipady = AWTUtil.px(constraints.ipady);
        return scaled;
    }

    public static Border pxEmptyBorder(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(AWTUtil.px(top), AWTUtil.px(left),
                                               AWTUtil.px(bottom), AWTUtil.px(right));
    }

    public static Border pxLineBorder(Color color, int thickness) {
        return BorderFactory.createLineBorder(color, AWTUtil.px(thickness));
    }

    public static BorderLayout pxBorderLayout(int hgap, int vgap) {
        return new BorderLayout(AWTUtil.px(hgap), AWTUtil.px(vgap));
    }

    public static FlowLayout pxFlowLayout(int align, int hgap, int vgap) {
        return new FlowLayout(align, AWTUtil.px(hgap), AWTUtil.px(vgap));
    }

    public static GridLayout pxGridLayout(int rows, int cols, int hgap, int vgap) {
        return new GridLayout(rows, cols, AWTUtil.px(hgap), AWTUtil.px(vgap));
    }

    public static Dimension pxDimension(int width, int height) {
        return new Dimension(AWTUtil.px(width), AWTUtil.px(height));
    }

    public static Component pxHorizontalStrut(int width) {
        return Box.createHorizontalStrut(AWTUtil.px(width));
    }

    /**
     * Gives the rows of the specified table the height of a line of its
     * font, or <code>minHeight</code> (e.g. the height of the icons it
     * displays) if larger, plus 2 scaled pixels.
     */
    public static void adjustRowHeight(JTable table, int minHeight) {
        int height = table.getFontMetrics(table.getFont()).getHeight();
        table.setRowHeight(Math.max(height, minHeight) + AWTUtil.px(2));
    }

    /**
     * Same as {@link #adjustRowHeight(JTable, int)}, for the rows of a tree.
     */
    public static void adjustRowHeight(JTree tree, int minHeight) {
        int height = tree.getFontMetrics(tree.getFont()).getHeight();
        tree.setRowHeight(Math.max(height, minHeight) + AWTUtil.px(2));
    }

    /**
     * Returns a scroll pane for the specified view. A view which is not
     * {@link Scrollable} scrolls by scaled steps of 16 pixels.
     */
    public static JScrollPane createScrollPane(Component view) {
        JScrollPane scrollPane = new JScrollPane(view);
        if (!(view instanceof Scrollable)) {
            scrollPane.getVerticalScrollBar().setUnitIncrement(AWTUtil.px(16));
            scrollPane.getHorizontalScrollBar().setUnitIncrement(AWTUtil.px(16));
        }
        return scrollPane;
    }

    // -------------------------------------------------------------------------

    /**
     * Same as {@link AWTUtil#getDialogAnchor}.
     */
    public static Component getDialogAnchor(Component component) {
        return AWTUtil.getDialogAnchor(component);
    }

    /**
     * Same as {@link AWTUtil#getDialogOwner}.
     */
    public static Window getDialogOwner(Component component) {
        return AWTUtil.getDialogOwner(component);
    }
}
