/*
 * Builds a preferences pane with one row per cache the app reports. Each row holds an enable
 * checkbox or a label, an optional capacity spinner, and a clear button, kept in three parallel
 * arrays indexed by cache position. createPane must run before focusPane, fillPane, validatePane
 * and toggleCache, because those methods read the arrays it fills. fillPane copies the stored
 * capacity or state into the widgets, validatePane writes them back, and applyPreferences has each
 * cache apply the stored values. A shared listener turns "toggleN" and "clearN" commands into
 * enabling row N's widgets or clearing cache N.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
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

/**
 * The "Cache" preferences sheet.
 */
public final class CacheOptions extends AppPreferencesSheet {
    // PRIVATE
    private JCheckBox[] stateToggles;
    /**
     * Entries in this array and in stateToggles stay null for rows without that widget, so every
     * reader checks for null before use.
     */
    private JSpinner[] capacityFields;
    /**
     * Every row gets a clear button, so this array's length is the row count that focusPane and
     * toggleCache loop over.
     */
    private JButton[] clearButtons;

    // CONSTRUCTOR
    public CacheOptions() {
	super("cache", Msg.msg("cache.title"));
    }

    // IMPLEMENTATION OF PreferencesSheet
    @Override
    protected PreferencesSheetPane createPane() {
	PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());

	// A command such as "toggle3" gives index 3 as a toggle, and "clear3" gives index 3 as a
	// clear. A command whose suffix is not a number leaves index at -1, so it is ignored.
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    String cmd = e.getActionCommand();
		    int index = -1;
		    boolean isToggle = false;
		    
		    try {
			if (cmd.startsWith("toggle")) {
			    // The substring starts at 6, the length of "toggle", so only the digits are
			    // parsed.
			    index = Integer.parseInt(cmd.substring(6));
			    isToggle = true;
			} else if (cmd.startsWith("clear")) {
			    // The substring starts at 5, the length of "clear".
			    index = Integer.parseInt(cmd.substring(5));
			}
		    } catch (NumberFormatException x) {
		    }

		    if (index >= 0) {
			if (isToggle) {
			    toggleCache(index);
			} else {
			    clearCache(index);
			}
		    }
		}	
	    };
	
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.WEST;
	
	// The arrays are sized from this call. The other methods call it again and assume the same
	// caches come back in the same order.
	CachePreference[] caches = app.getCachePreferences();
	int count = caches.length;
	
	stateToggles = new JCheckBox[count];
	capacityFields = new JSpinner[count];
	clearButtons = new JButton[count];

	for (int i = 0; i < count; ++i) {
	    CachePreference cache = caches[i];
	    
	    JComponent widget;
	    int min, max, step;

	    // Cache description
	    if (cache.hasCapacity) {
		JPanel subpane = new JPanel(DialogUtil.pxFlowLayout(
						FlowLayout.LEFT,
						5, 5));

		min = cache.minCapacity;
		// A minimum of zero or less means the cache may be switched off. validatePane stores that
		// minimum when the box is unchecked, so only then does the row get a checkbox.
		if (min <= 0) {
		    // State toggle and label
		    JCheckBox st = new JCheckBox(cache.label);
		    stateToggles[i] = st;

		    st.addActionListener(listener);
		    st.setActionCommand("toggle" + i);
		    
		    subpane.add(st);
		} else {
		    // Capacity label
		    subpane.add(new JLabel(cache.label));
		}

		// Capacity field
		subpane.add(new JLabel(Msg.msg("cache.capacity")));

		// Values of zero or less stand for "off", not for a size, so the spinner's floor is raised
		// to 1.
		if (min <= 0) {
		    min = 1;
		}
		max = cache.maxCapacity;

		// Step is about 1/100th of the max capacity, at least 1
		step = -1;
		if (max > min) {
		    // For example, max 50000 gives floor(4.69) = 4, so step = 10^2 = 100. A max of 500
		    // gives n = 2, which is not above 2, so the step falls back to 1.
		    double n = Math.floor(Math.log10(max));
		    if (n > 2.0) {
			step = (int) Math.pow(10.0, n - 2.0);
		    }
		}
		if (step <= 0) {
		    step = 1;
		}
		
		// The spinner starts at min, and fillPane later sets the real value.
		SpinnerNumberModel model =
		    new SpinnerNumberModel(min, min, max, step);
		JSpinner capacityField = new JSpinner(model);
		capacityFields[i] = capacityField;
		
		subpane.add(capacityField);
		widget = subpane;
		
		// The left inset is zero because the flow-layout subpane already adds its own 5-pixel gap.
		gbc.insets.left = 0;
	    } else if (cache.hasState) {
		JCheckBox st = new JCheckBox(cache.label);
		stateToggles[i] = st;

		st.addActionListener(listener);
		st.setActionCommand("toggle" + i);
		    
		widget = st;
		gbc.insets.left = 5;
	    } else {
		widget = new JLabel(cache.label);
		gbc.insets.left = 5;
	    }
	    
	    gbc.gridx = 0;
	    // gridy carries over from the previous iteration. Later rows get a 20-pixel gap above
	    // them, and only the first row gets 5.
	    if (i == 0) {
		gbc.gridy = 0;
		gbc.insets.top = 5;
	    } else {
		++gbc.gridy;
		gbc.insets.top = 20;
	    }
	    if (i == count - 1) {
		gbc.insets.bottom = 5;
	    }
	    
	    pane.add(widget, DialogUtil.px(gbc));

	    // Clear button
	    JButton clear = new JButton(Msg.msg("cache.clear"));
	    clearButtons[i] = clear;

	    clear.addActionListener(listener);
	    clear.setActionCommand("clear" + i);
	    
	    // These insets carry over to the next row's widget. Each branch above resets left, but
	    // right stays at 5.
	    ++gbc.gridx;
	    gbc.insets.left = 20;
	    gbc.insets.right = 5;
	    pane.add(clear, DialogUtil.px(gbc));
	}
	
	return pane;
    }
	
    @Override
    public void focusPane() {
	// Within a row, the checkbox is preferred, then the spinner, then the clear button. Every row
	// has a clear button, so the first row always supplies the target when any cache exists.
	for (int i = 0; i < clearButtons.length; ++i) {
	    JComponent focusComponent;
	    
	    focusComponent = stateToggles[i];
	    if (focusComponent == null) {
		focusComponent = capacityFields[i];
		if (focusComponent == null) {
		    focusComponent = clearButtons[i];
		}
	    }

	    if (focusComponent != null) {
		focusComponent.requestFocus();
		break;
	    }
	}
    }
    
    @Override
    public void fillPane(Preferences prefs) {
	CachePreference[] caches = app.getCachePreferences();
	
	for (int i = 0; i < caches.length; ++i) {
	    CachePreference cache = caches[i];
	    
	    JCheckBox st = stateToggles[i];
	    JSpinner spinner = capacityFields[i];
	    JButton clear = clearButtons[i];
	                    
	    if (cache.hasCapacity) {
		int capacity = cache.getCapacity(prefs);

		boolean state;
		// A stored capacity of zero or less means the cache is disabled. The spinner then shows
		// the default, raised to at least max(min, 1); for example, default 0 with min -1 shows 1.
		if (capacity <= 0) {
		    state = false;
		    int min = cache.minCapacity;
		    if (min <= 0) {
			min = 1;
		    }
		    capacity = cache.defaultCapacity;
		    if (capacity < min) {
			capacity = min;
		    }
		} else {
		    state = true;
		}
		
		// st is null when the minimum is positive, and then the state comes only from the stored
		// capacity.
		if (st != null) {
		    st.setSelected(state);
		}
		spinner.setValue(new Integer(capacity));
		spinner.setEnabled(state);
		clear.setEnabled(state);
	    } else if (cache.hasState) {
		boolean state = cache.getState(prefs);
		
		// Rows that have state but no capacity always received a checkbox in createPane.
		st.setSelected(state);
		clear.setEnabled(state);
	    }
	}
    }
    
    @Override
    public boolean validatePane(Preferences prefs) {
	CachePreference[] caches = app.getCachePreferences();
	
	for (int i = 0; i < caches.length; ++i) {
	    CachePreference cache = caches[i];
	    
	    JCheckBox st = stateToggles[i];
	    JSpinner spinner = capacityFields[i];

	    if (cache.hasCapacity) {
		int n;

		// With no checkbox, the capacity is always in force. When the box is unchecked,
		// minCapacity (zero or less here) is stored, and fillPane reads that back as disabled.
		if (st == null || st.isSelected()) {
		    n = ((Integer) spinner.getValue()).intValue();
		} else {
		    n = cache.minCapacity;
		    assert(n <= 0);
		}

		cache.setCapacity(n, prefs);
	    } else if (cache.hasState) {
		cache.setState(st.isSelected(), prefs);
	    }
	}
	
	// Spinner values are bounded by their model, so this sheet never rejects input.
	return true;
    }

    @Override
    public void applyPreferences(Preferences prefs) {
	CachePreference[] caches = app.getCachePreferences();
	for (CachePreference cache : caches) {
	    cache.apply(prefs);
	}
    }
    
    // PRIVATE
    private void toggleCache(int index) {
	// An index outside the rows built by createPane is ignored.
	if (index < 0 || index >= clearButtons.length) {
	    return;
	}

	JCheckBox st = stateToggles[index];
	JSpinner spinner = capacityFields[index];
	JButton clear = clearButtons[index];

	// Rows without a checkbox have nothing to toggle. Their spinner and clear button keep the
	// state fillPane gave them.
	if (st != null) {
	    boolean state = st.isSelected();
	    if (spinner != null) {
		spinner.setEnabled(state);
	    }
	    clear.setEnabled(state);
	}
    }
    
    private void clearCache(int index) {
	CachePreference[] caches = app.getCachePreferences();
	if (index < 0 || index >= caches.length) {
	    return;
	}
	
	CachePreference cache = caches[index];
	
	// clear() reports success, which is shown as a status message; failure shows an error dialog
	// over this pane.
	if (cache.clear()) {
	    app.showStatus(cache.clearedMessage());
	} else {
	    Alert.showError(getPane(), cache.cannotClearMessage());
	}
    }
}
