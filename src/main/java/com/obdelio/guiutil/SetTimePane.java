/*
 * A Swing panel that edits only the hour, minute and second fields of a Calendar, using three
 * spinners and two buttons that set those fields to zero or to the current clock time. When a
 * spinner changes, its value is written straight into the calendar. When a button is pressed, the
 * calendar is written first and refresh() then copies the values back into the spinners. The
 * refreshing flag makes the listeners ignore the spinner events that refresh() itself causes.
 * After each user edit, every registered ChangeListener gets one event whose source is this pane.
 */
package com.obdelio.guiutil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
  Pane for editing a time.

  The time is kept in a java.util.Calendar which can be retrieved by
  calling getCalendar().

  <p>Listeners may be added with addChangeListener().
*/
public class SetTimePane extends JPanel
  implements ChangeListener, ActionListener
{
  /**
   * Held by reference and not copied, so edits change the caller's object, and getCalendar hands
   * back this same instance.
   */
  protected Calendar calendar;
  protected EventListenerList listenerList;
  protected JButton midnightButton;
  protected JButton nowButton;
  protected JSpinner hourField;
  protected JSpinner minuteField;
  protected JSpinner secondField;
  /**
   * True only while refresh() is pushing calendar values into the spinners, so the stateChanged
   * calls that setValue triggers are ignored.
   */
  protected boolean refreshing;

  /**
    Creates an editor for the current time.
  */
  public SetTimePane()
  {
    // Calendar.getInstance() supplies the current moment in the default time zone and locale.
    this(Calendar.getInstance());
  }

  /**
    Creates an editor for the specified time.
  */
  public SetTimePane(Calendar calendar)
  {
    setLayout(new GridBagLayout());

    this.calendar = calendar;
    listenerList = new EventListenerList();

    // One constraints object is reused for every component: gridx is stepped before each add, and
    // an inset stays in force for later components until it is changed again.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets.top = 2;
    gridBagConstraints.insets.left = 2;

    // The range 0..23 matches HOUR_OF_DAY, the 24-hour field, not the 12-hour HOUR field.
    SpinnerNumberModel spinnerModel =
      new SpinnerNumberModel(0, 0, 23, 1 /*stepSize*/);
    hourField = new JSpinner(spinnerModel);
      // The "00" pattern pads to two digits, so 7 is shown as 07.
      hourField.setEditor(new JSpinner.NumberEditor(hourField, "00"));
      hourField.addChangeListener(this);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    JSpinner spinner = hourField;
    add(spinner, DialogUtil.px(gridBagConstraints));

    JLabel label = new JLabel(":");
    ++gridBagConstraints.gridx;
    // This left inset of 8 also applies to the minute spinner, the second colon and the second
    // spinner, until it is widened to 16 before the buttons.
    gridBagConstraints.insets.left = 8;
    add(label, DialogUtil.px(gridBagConstraints));

    spinnerModel = new SpinnerNumberModel(0, 0, 59, 1 /*stepSize*/);
    minuteField = new JSpinner(spinnerModel);
      minuteField.setEditor(new JSpinner.NumberEditor(minuteField, "00"));
      minuteField.addChangeListener(this);
    ++gridBagConstraints.gridx;
    spinner = minuteField;
    add(spinner, DialogUtil.px(gridBagConstraints));

    label = new JLabel(":");
    ++gridBagConstraints.gridx;
    add(label, DialogUtil.px(gridBagConstraints));

    spinnerModel = new SpinnerNumberModel(0, 0, 59, 1 /*stepSize*/);
    secondField = new JSpinner(spinnerModel);
      secondField.setEditor(new JSpinner.NumberEditor(secondField, "00"));
      secondField.addChangeListener(this);
    ++gridBagConstraints.gridx;
    spinner = secondField;
    add(spinner, DialogUtil.px(gridBagConstraints));

    IconResource icon = new IconResource(SetTimePane.class, "midnight.png");
    midnightButton = new JButton(icon);
      // Reusing the same image as the disabled icon keeps Swing from deriving a greyed version.
      midnightButton.setDisabledIcon(icon);
      DialogUtil.setIconic(midnightButton);
      midnightButton.setToolTipText(Msg.msg("STP.midnight"));
      midnightButton.addActionListener(this);
      // These command strings are what actionPerformed compares to choose its branch.
      midnightButton.setActionCommand("midnight");
    ++gridBagConstraints.gridx;
    gridBagConstraints.insets.left = 16;
    add(midnightButton, DialogUtil.px(gridBagConstraints));

    icon = new IconResource(SetTimePane.class, "now.png");
    nowButton = new JButton(icon);
      nowButton.setDisabledIcon(icon);
      DialogUtil.setIconic(nowButton);
      nowButton.setToolTipText(Msg.msg("STP.now"));
      nowButton.addActionListener(this);
      nowButton.setActionCommand("now");
    ++gridBagConstraints.gridx;
    gridBagConstraints.insets.left = 2;
    gridBagConstraints.insets.right = 2;
    add(nowButton, DialogUtil.px(gridBagConstraints));

    // The spinners start at 0; this loads the calendar's real time into them without notifying any
    // listener.
    refresh();
  }

// Form
//------------------------------------------------------------------------

  public void actionPerformed(ActionEvent e)
  {
    if (refreshing)
      return;

    String command = e.getActionCommand();

    if ("midnight".equals(command))
    {
      // MILLISECOND is left as it was.
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
    }
    else if ("now".equals(command))
    {
      now();
    }

    // The calendar was changed directly, so the spinners must be brought up to date; refresh keeps
    // their change events from adding extra notifications beyond the one below.
    refresh();
    notifyChangeListeners();
  }

  protected void now()
  {
    // Cloning keeps the edited calendar's time zone, so the fields read below are the current time
    // in that zone; for example, a UTC calendar receives the current UTC hour, and its date stays
    // untouched.
    Calendar nowCalendar = (Calendar) calendar.clone();
    nowCalendar.setTimeInMillis(System.currentTimeMillis());

    calendar.set(Calendar.HOUR_OF_DAY,
		 nowCalendar.get(Calendar.HOUR_OF_DAY));
    calendar.set(Calendar.MINUTE,
		 nowCalendar.get(Calendar.MINUTE));
    calendar.set(Calendar.SECOND,
		 nowCalendar.get(Calendar.SECOND));
  }

// Change events
//------------------------------------------------------------------------

  public void stateChanged(ChangeEvent e)
  {
    if (refreshing)
      return;

    Object source = e.getSource();

    if (source == hourField)
    {
      // The spinner models are SpinnerNumberModels built from int values, so getValue yields an
      // Integer and this cast holds.
      calendar.set(Calendar.HOUR_OF_DAY, ((Integer) hourField.getValue()).intValue());
    }
    else if (source == minuteField)
    {
      calendar.set(Calendar.MINUTE, ((Integer) minuteField.getValue()).intValue());
    }
    else if (source == secondField)
    {
      calendar.set(Calendar.SECOND, ((Integer) secondField.getValue()).intValue());
    }

    notifyChangeListeners();
  }

  public void addChangeListener(ChangeListener listener)
  {
    listenerList.add(ChangeListener.class, listener);
  }

  public void removeChangeListener(ChangeListener listener)
  {
    listenerList.remove(ChangeListener.class, listener);
  }

  protected void notifyChangeListeners()
  {
    ChangeEvent event = null;
    Object[] listeners = listenerList.getListenerList();

    // Iterate over all registered listeners.
    for (int i = listeners.length-2; i >= 0; i -= 2)
    {
      if (listeners[i] == ChangeListener.class)
      {
	if (event == null)
	  event = new ChangeEvent(this);

	((ChangeListener) listeners[i+1]).stateChanged(event);
      }
    }
  }

//------------------------------------------------------------------------

  /**
    Sets focus on the most important field of this form.
  */
  public void focusForm()
  {
    hourField.requestFocus();
  }

  public Calendar getCalendar()
  {
    return calendar;
  }

  public void refresh()
  {
    // Set before the setValue calls because they fire stateChanged at once whenever a value
    // actually differs.
    refreshing = true;

    // Hour.
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    hourField.setValue(new Integer(hour));

    // Minute.
    int minute = calendar.get(Calendar.MINUTE);
    minuteField.setValue(new Integer(minute));

    // Second.
    int second = calendar.get(Calendar.SECOND);
    secondField.setValue(new Integer(second));

    refreshing = false;
  }

  public void setCalendar(Calendar calendar)
  {
    // Only the reference is swapped and the spinners reloaded; no change listener is notified.
    this.calendar = calendar;
    refresh();
  }
}
