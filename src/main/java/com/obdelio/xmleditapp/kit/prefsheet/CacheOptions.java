/*
 * Preferences sheet with one row per cache the app reports, each holding a control and a Clear
 * button. createPane builds the rows and three arrays indexed like app.getCachePreferences(),
 * holding null where a row has no checkbox or spinner. fillPane, validatePane, toggleCache and
 * focusPane all read those arrays, so createPane must run before them. A shared listener turns the
 * action commands "toggleN" and "clearN" back into row indexes; fillPane loads values from
 * preferences, validatePane writes them back, and applyPreferences passes the stored values to
 * each cache.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;
import com.obdelio.xmleditapp.kit.CachePreference;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class CacheOptions extends AppPreferencesSheet {
    /**
     * Per-row checkbox; null for capacity caches whose minimum capacity is above 0 and for caches
     * with neither capacity nor state.
     */
    private JCheckBox[] stateToggles;
    /**
     * Per-row capacity spinner; null unless the cache has a capacity.
     */
    private JSpinner[] capacityFields;
    /**
     * Per-row Clear button; every row has one, so its length is the row count.
     */
    private JButton[] clearButtons;

    public CacheOptions() {
        super("cache", Msg.msg("cache.title"));
    }

    // PreferencesSheet ------------------------------------------------------
 
    @Override
    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane = new PreferencesSheetPane(
                new GridBagLayout());

        ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    String cmd = ev.getActionCommand();
                    int index = -1;
                    boolean toggle = false;

                    try {
                        // "toggle12" yields index 12 from the text after the 6-letter prefix; a
                        // command without a valid number leaves index at -1 and is ignored.
                        if (cmd.startsWith("toggle")) {
                            index = Integer.parseInt(cmd.substring(6));
                            toggle = true;
                        } else if (cmd.startsWith("clear")) {
                            index = Integer.parseInt(cmd.substring(5));
                        }
                    } catch (NumberFormatException nfe) {
                        // nothing
                    }

                    if (index < 0) {
                        return;
                    }

                    if (toggle) {
                        toggleCache(index);
                    } else {
                        clearCache(index);
                    }
                }
            };

        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;

        CachePreference[] caches = app.getCachePreferences();
        int n = caches.length;
        stateToggles = new JCheckBox[n];
        capacityFields = new JSpinner[n];
        clearButtons = new JButton[n];

        for (int i = 0; i < n; ++i) {
            CachePreference cache = caches[i];
            JComponent c;

            if (cache.hasCapacity) {
                JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

                int minCapacity = cache.minCapacity;
                // A minimum capacity of 0 or less means the cache can be turned off, so such rows
                // get a checkbox instead of a plain label.
                boolean toggle = (minCapacity <= 0);

                if (toggle) {
                    JCheckBox toggleButton = new JCheckBox(cache.label);
                    stateToggles[i] = toggleButton;
                    toggleButton.addActionListener(listener);
                    toggleButton.setActionCommand("toggle" + i);
                    panel.add(toggleButton);
                } else {
                    panel.add(new JLabel(cache.label));
                }

                panel.add(new JLabel(Msg.msg("cache.capacity")));

                if (toggle) {
                    // The spinner itself never offers 0 or less; off is expressed by the unticked
                    // box.
                    minCapacity = 1;
                }

                int maxCapacity = cache.maxCapacity;
                int step = -1;

                // The step is 1/100 of the power of ten at or below the maximum, applied once the
                // maximum reaches 1000: a max of 50000 gives floor(log10) 4 and step 100, a max of
                // 800 gives step 1.
                if (maxCapacity > minCapacity) {
                    double x = Math.floor(Math.log10(maxCapacity));

                    if (x > 2.0) {
                        step = (int) Math.pow(10.0, x - 2.0);
                    }
                }
                if (step <= 0) {
                    step = 1;
                }

                // The spinner starts at the minimum; fillPane sets the real value.
                SpinnerNumberModel model = new SpinnerNumberModel(
                        minCapacity, minCapacity, maxCapacity, step);
                JSpinner spinner = new JSpinner(model);
                capacityFields[i] = spinner;
                panel.add(spinner);

                c = panel;
                // Capacity rows are a FlowLayout panel with its own 5-pixel gaps, so no left inset
                // is added; checkbox and label rows get 5.
                gc.insets.left = 0;
            } else if (cache.hasState) {
                JCheckBox toggleButton = new JCheckBox(cache.label);
                stateToggles[i] = toggleButton;
                toggleButton.addActionListener(listener);
                toggleButton.setActionCommand("toggle" + i);

                c = toggleButton;
                gc.insets.left = 5;
            } else {
                c = new JLabel(cache.label);
                gc.insets.left = 5;
            }

            gc.gridx = 0;

            // The first row sits 5 pixels from the top and each later row 20 below the previous
            // one; only the last gets a 5-pixel bottom inset, and the button goes in column 1 of
            // the same row.
            if (i == 0) {
                gc.gridy = 0;
                gc.insets.top = 5;
            } else {
                gc.gridy += 1;
                gc.insets.top = 20;
            }

            if (i == n - 1) {
                gc.insets.bottom = 5;
            }

            pane.add(c, gc);

            JButton clearButton = new JButton(Msg.msg("cache.clear"));
            clearButtons[i] = clearButton;
            clearButton.addActionListener(listener);
            clearButton.setActionCommand("clear" + i);

            gc.gridx += 1;
            gc.insets.left = 20;
            gc.insets.right = 5;
            pane.add(clearButton, gc);
        }

        return pane;
    }

    /**
     * Enables the spinner and Clear button only while the row's checkbox is ticked; rows without a
     * checkbox are left alone.
     */
    private void toggleCache(int index) {
        if (index < 0 || index >= clearButtons.length) {
            return;
        }

        JCheckBox toggle = stateToggles[index];
        JSpinner capacity = capacityFields[index];
        JButton button = clearButtons[index];

        if (toggle != null) {
            boolean state = toggle.isSelected();

            if (capacity != null) {
                capacity.setEnabled(state);
            }

            button.setEnabled(state);
        }
    }

    /**
     * Clears the cache at once, without waiting for validatePane, and reports success on the
     * status line or failure in an error alert.
     */
    private void clearCache(int index) {
        CachePreference[] caches = app.getCachePreferences();

        if (index < 0 || index >= caches.length) {
            return;
        }

        CachePreference cache = caches[index];

        if (cache.clear()) {
            app.showStatus(cache.clearedMessage());
        } else {
            Alert.showError(app.getDialogParent(), cache.cannotClearMessage());
        }
    }

    @Override
    public void focusPane() {
        // Focuses the first row's first control, preferring checkbox, then spinner, then Clear
        // button; every row has a button, so the loop stops at row 0 whenever there is a row.
        for (int i = 0; i < clearButtons.length; ++i) {
            JComponent c = stateToggles[i];

            if (c == null) {
                c = capacityFields[i];

                if (c == null) {
                    c = clearButtons[i];
                }
            }

            if (c != null) {
                c.requestFocus();
                break;
            }
        }
    }

    @Override
    public void fillPane(Preferences prefs) {
        CachePreference[] caches = app.getCachePreferences();

        for (int i = 0; i < caches.length; ++i) {
            CachePreference cache = caches[i];
            JCheckBox selectedState = stateToggles[i];
            JSpinner capacity = capacityFields[i];
            JButton button = clearButtons[i];

            if (cache.hasCapacity) {
                int c = cache.getCapacity(prefs);
                boolean hasCache;

                // A stored capacity of 0 or less means the cache is off: the box is unticked and
                // the disabled spinner shows the default capacity raised to at least the minimum
                // (itself at least 1); e.g. default 0 with minimum -1 shows 1.
                if (c <= 0) {
                    hasCache = false;

                    int minC = cache.minCapacity;
                    if (minC <= 0) {
                        minC = 1;
                    }

                    c = cache.defaultCapacity;
                    if (c < minC) {
                        c = minC;
                    }
                } else {
                    hasCache = true;
                }

                if (selectedState != null) {
                    selectedState.setSelected(hasCache);
                }
                capacity.setValue(Integer.valueOf(c));
                capacity.setEnabled(hasCache);
                button.setEnabled(hasCache);
            } else if (cache.hasState) {
                boolean hasCache = cache.getState(prefs);
                // Rows with state but no capacity always got a checkbox in createPane, so
                // selectedState is non-null here.
                selectedState.setSelected(hasCache);
                button.setEnabled(hasCache);
            }
        }
    }

    @Override
    public boolean validatePane(Preferences prefs) {
        CachePreference[] caches = app.getCachePreferences();

        for (int i = 0; i < caches.length; ++i) {
            CachePreference cache = caches[i];
            JCheckBox selectedState = stateToggles[i];
            JSpinner capacity = capacityFields[i];

            if (cache.hasCapacity) {
                int c;

                // An unticked box stores the cache's minimum capacity, which is 0 or less for
                // every row that has a box, marking the cache as off; otherwise the spinner value
                // is stored.
                if (selectedState != null && !selectedState.isSelected()) {
                    c = cache.minCapacity;
                    assert(c <= 0);
                } else {
                    c = ((Integer) capacity.getValue()).intValue();
                }

                cache.setCapacity(c, prefs);
            } else if (cache.hasState) {
                cache.setState(selectedState.isSelected(), prefs);
            }
        }

        // Never rejects input: each value comes from a bounded spinner or a checkbox.
        return true;
    }

    // AppPreferencesSheet ---------------------------------------------------

    @Override
    public void applyPreferences(Preferences prefs) {
        // Hands every cache, including rows with neither capacity nor state, its stored settings.
        CachePreference[] caches = app.getCachePreferences();

        for (CachePreference cache : caches) {
            cache.apply(prefs);
        }
    }
}
