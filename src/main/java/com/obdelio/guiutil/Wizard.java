package com.obdelio.guiutil;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Wizards are built using Wizard's protected constructors,
 * initialize(int), addAllScreens(), whichNextScreen(int),
 * showingScreen(int, int) as well as other services offered
 * by Wizard.
 *
 * <p>Note that a Wizard dialog is modal.
 */

public abstract class Wizard extends JDialog
    implements ActionListener
{
    /**
     * Use smaller margins.
     */
    protected static final int STYLE_COMPACT = 1;

    /**
     * Add a help button. For proper operation, Ensure you call
     * DialogUtil.setHelpBroker() first.
     */
    protected static final int STYLE_HELP_BUTTON = 2;

    // Attributes.
    private JPanel headerPane;
    private JPanel formPane;
    private JButton backButton;
    private JButton nextButton;
    private JButton cancelButton;
    private int margin;

    // Attributes used to control wizard appearance.
    private Screen[] screens; // non-null
    private String headerDefaultTitle;
    private Icon headerDefaultIcon;
    private Font headerFont;
    private Color headerForeground;
    private Color headerBackground;

    // Processing state.
    private State state;
    private Stack<Integer> backStack;
    private int currentScreen;

    /**
     * Return value of start().
     */
    public enum Status {
        DONE,
        CANCELED,
        ABORTED,
        FAILED,
        UNKNOWN
    }

    private Status status = Status.UNKNOWN;
    private Thread performTaskThread;
    private Timer waitPerformTimer;

    /**
     * Wizard processing state.
     */
    private enum State {
        /** User enters information concerning the operation to
            be performed into the screen sequence. */
        PREPARING,

        /** Operation is being performed. */
        PERFORMING,

        /** Operation completed either successfully or not. */
        FINISHING
    }

    /**
     * Initialize this dialog as a modal dialog.
     *
     * @param owner owner of this Wizard dialog. May be null.
     * @param title dialog title.
     */
    protected Wizard(Dialog owner, String title)
    {
        this(owner);
        setTitle(title);
        initialize(0);
    }

    /**
     * Same as Wizard(Dialog owner, String title) but using the specified
     * style.
     *
     * @param style style of this dialog. May be either one of the
     * predefined STYLE_XXX constants or a binary combination of
     * multiple STYLE_XXX constants.
     */
    protected Wizard(Dialog owner, String title, int style)
    {
        this(owner);
        setTitle(title);
        initialize(style);
    }

    /**
     * Initialize this dialog as a modal dialog.
     *
     * @param owner owner of this Wizard dialog. May be null.
     * @param title dialog title.
     */
    protected Wizard(Frame owner, String title)
    {
        this(owner);
        setTitle(title);
        initialize(0);
    }

    /**
     * Same as Wizard(Frame owner, String title) but using the specified
     * style.
     *
     * @param style style of this dialog. May be either one of the
     * predefined STYLE_XXX constants or a binary combination of
     * multiple STYLE_XXX constants.
     */
    protected Wizard(Frame owner, String title, int style)
    {
        this(owner);
        setTitle(title);
        initialize(style);
    }

    /**
     * Create a modal JDialog.
     *
     * @param owner owner of this Wizard dialog. May be null.
     */
    protected Wizard(Dialog owner)
    {
        // All those dialogs are initially invisible.
        super(owner, true);
    }

    /**
     * Create a modal JDialog.
     *
     * @param owner owner of this Wizard dialog.
     */
    protected Wizard(Frame owner)
    {
        // All those dialogs are initially invisible.
        super(owner, true);
    }

    /**
     * Initialize this dialog.
     *
     * @param style style of this dialog. May be either one of the
     * predefined STYLE_XXX constants or a binary combination of
     * multiple STYLE_XXX constants. A commonly used value is
     * (STYLE_COMPACT | STYLE_HELP_BUTTON).
     */
    protected void initialize(int style)
    {
        // STYLE_COMPACT halves the margins from 10 to 5 pixels.
        this.margin = ((style & STYLE_COMPACT) != 0) ? 5 : 10;

        this.screens = new Screen[0];
        this.headerDefaultTitle = null;

        this.headerDefaultIcon =
            new ImageIcon(Wizard.class.getResource("wizard.png"));

        Font font = UIManager.getFont("Panel.font");
        // The header font is the panel font, bold and 2 points larger: 12 gives 14.
        this.headerFont = new Font(font.getFamily(),
                                   Font.BOLD,
                                   font.getSize() + 2);

        this.headerForeground = Color.black;
        this.headerBackground = Color.white;

        setDefaultCloseOperation(
            javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE, the window close box goes through cancelButtonClicked(), so
        // closing while the task runs aborts it instead of disposing the dialog.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) {
                    cancelButtonClicked();
                }
            });


        // Layout.

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        // The matte border uses the header background so the header and its margin appear as one
        // solid band.
        headerPane = new JPanel(new CardLayout());
        // add a solid colored border only.
        headerPane.setBorder(
            BorderFactory.createMatteBorder(margin, margin,
                                            margin, margin,
                                            headerBackground));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        contentPane.add(headerPane, gbc);

        JSeparator separator = new JSeparator();
        gbc.gridy = 1;
        contentPane.add(separator, gbc);

        // show(ith Component) used to show/hide individual wizard screens.

        formPane = new JPanel(new CardLayout());
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets.top = margin;
        gbc.insets.bottom = margin;
        gbc.insets.left = margin;
        gbc.insets.right = margin;
        contentPane.add(formPane, gbc);

        // The same constraints are reused, so insets are reset to 0 to let this separator span the
        // full width.
        separator = new JSeparator();
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0;
        gbc.insets.top = 0;
        gbc.insets.bottom = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        contentPane.add(separator, gbc);

        JPanel buttonPane;
        buttonPane = new JPanel(new GridBagLayout());
        gbc.gridy = 4;
        gbc.insets.top = margin;
        gbc.insets.bottom = margin;
        gbc.insets.left = margin;
        gbc.insets.right = margin;
        contentPane.add(buttonPane, gbc);

        GridBagConstraints buttonGbc = new GridBagConstraints();
        // Starting at -1 and pre-incrementing puts the first component in column 0 whether or not
        // a help button is present.
        buttonGbc.gridx = -1;
        buttonGbc.gridy = 0;

        JButton button;

        // Without a help broker the button is still shown but disabled.
        if ((style & STYLE_HELP_BUTTON) != 0) {
            button = new JButton(HELP_BUTTON_TEXT);

            if (DialogUtil.getHelpBroker() == null) {
                button.setEnabled(false);
            } else {
                button.addActionListener(this);
                button.setActionCommand("helpButtonClicked");
            }

            ++buttonGbc.gridx;
            buttonPane.add(button, buttonGbc);
        }

        // The spacer takes all extra width, pushing back/next/cancel to the right.
        JPanel spacer = new JPanel();
        ++buttonGbc.gridx;
        buttonGbc.fill = GridBagConstraints.HORIZONTAL;
        buttonGbc.weightx = 1;
        buttonPane.add(spacer, buttonGbc);

        backButton = new JButton(BACK_BUTTON_TEXT);
        backButton.addActionListener(this);
        backButton.setActionCommand("backButtonClicked");

        ++buttonGbc.gridx;
        buttonGbc.fill = GridBagConstraints.NONE;
        buttonGbc.weightx = 0;
        buttonPane.add(backButton, buttonGbc);

        nextButton = new JButton(NEXT_BUTTON_TEXT);
        nextButton.addActionListener(this);
        nextButton.setActionCommand("nextButtonClicked");

        ++buttonGbc.gridx;
        buttonGbc.insets.left = 5; // layout likes to join buttons together
        buttonPane.add(nextButton, buttonGbc);

        cancelButton = new JButton(CANCEL_BUTTON_TEXT);
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("cancelButtonClicked");

        ++buttonGbc.gridx;
        buttonGbc.insets.left = 10; // layout likes to join buttons together
        buttonPane.add(cancelButton, buttonGbc);

        // Screens are added once the wizard style is known.

        addAllScreens();

        for (int i = 0; i < screens.length; ++i) {
            Screen screen = screens[i];
            String name = Integer.toString(i);

            headerPane.add(screen.getHeader(), name);
            formPane.add(screen.form, name);
        }
    }

    private static final String HELP_BUTTON_TEXT = Msg.msg("W.help");
    private static final String BACK_BUTTON_TEXT = "< " + Msg.msg("W.back");
    private static final String NEXT_BUTTON_TEXT = Msg.msg("W.next") + " >";
    private static final String FINISH_BUTTON_TEXT = Msg.msg("W.finish");
    private static final String CANCEL_BUTTON_TEXT = Msg.msg("W.cancel");

    private static final Class[] NO_PARAMETER_TYPES = new Class[0];
    private static final Object[] NO_ARGUMENTS = new Object[0];

    /**
     * Each button's action command is the name of a public no-argument method of this class,
     * looked up by reflection. Overrides of helpButtonClicked() and the other handlers must
     * therefore stay public. Any failure, including an exception thrown by the handler itself, is
     * only printed to System.err.
     */
    public void actionPerformed(ActionEvent event)
    {
        String cmd = event.getActionCommand();
        if (cmd != null && cmd.length() > 0) {
            try {
                // No parameters.
                Method method = getClass().getMethod(cmd, NO_PARAMETER_TYPES);
                method.invoke(this, NO_ARGUMENTS);

            } catch (Exception e) {
                Throwable t = e;
                if (e instanceof InvocationTargetException) {
                    // Report the handler's own exception rather than the reflective wrapper.
                    t = ((InvocationTargetException) e).getCause();
                }

                System.err.println("Wizard " + getClass().getName() + ": " +
                                   "cannot invoke command '" + cmd + "':");
                System.err.println("Caught " + ThrowableUtil.detailedReason(t));
            }
        }
    }

    /**
     * Override this if needed.
     */
    public void helpButtonClicked()
    {
        HelpBroker broker = DialogUtil.getHelpBroker();

        if (broker != null) {
            broker.setDisplayed(true);

            Screen screen = screens[currentScreen];

            String id = screen.getHelpId();

            // If the screen has no help ID, or the ID is unknown to the broker, the wizard's class
            // name is tried instead.
            if (id != null) {
                try {
                    broker.setCurrentID(id);
                    return;
                } catch (BadIDException e) {
                }
            }

            // Refer to wizard as a whole.
            id = getClass().getName();

            // Nested class names contain '$'. For example "a.B$C" becomes the help ID "a.B.C".
            if (id.indexOf('$') >= 0) {
                id = id.replace('$', '.');
            }

            try {
                broker.setCurrentID(id);
            } catch (BadIDException e) {
                // No help at all.
            }
        }
    }

    /**
     * Override if needed.
     */
    public void backButtonClicked()
    {
        if (backStack.empty()) {
            // Unexpected request.
            return;
        }

        // Returns to the exact screen that was left, even when whichNextScreen() skipped some.
        int nextIndex = backStack.pop().intValue();
        showScreen(nextIndex, currentScreen);
    }

    private void showScreen(int nextScreen, int prevScreen)
    {
        currentScreen = nextScreen;

        if (nextScreen == 0) {
            // startScreen.

            showButton(backButton, false);

            nextButton.setText(NEXT_BUTTON_TEXT);
            showButton(nextButton, true);

            showButton(cancelButton, true);

        } else if (nextScreen == screens.length - 3) {
            // performScreen.

            showButton(backButton, true);

            nextButton.setText(performButtonText());
            showButton(nextButton, true);

            showButton(cancelButton, true);

        } else if (nextScreen == screens.length - 2) {
            // Screen shown while the task is being performed.

            showButton(backButton, false);

            nextButton.setText(FINISH_BUTTON_TEXT);
            showButton(nextButton, false);

            // Allows to abort the task.
            showButton(cancelButton, true);

        } else if (nextScreen == screens.length - 1) {
            // finishScreen.

            showButton(backButton, false);

            nextButton.setText(FINISH_BUTTON_TEXT);
            showButton(nextButton, true);

            showButton(cancelButton, false);

        } else {
            // some screen.

            showButton(backButton, true);

            nextButton.setText(NEXT_BUTTON_TEXT);
            showButton(nextButton, true);

            showButton(cancelButton, true);
        }

        CardLayout cardMgr;
        String nextName = Integer.toString(nextScreen);

        cardMgr = (CardLayout) headerPane.getLayout();
        cardMgr.show(headerPane, nextName);

        cardMgr = (CardLayout) formPane.getLayout();
        cardMgr.show(formPane, nextName);

        // showingScreen() runs after the buttons and cards are updated and before focus is set, so
        // a subclass can change both.
        showingScreen(nextScreen, prevScreen);

        if (nextScreen == screens.length - 2) {
            // Screen shown while the task is being performed.
            cancelButton.requestFocus();
        } else if (nextScreen == screens.length - 1) {
            // finishScreen.
            nextButton.requestFocus();
        } else if (! requestFocus(screens[nextScreen].form)) {
            // Fallback when the form has no focusable default component.
            nextButton.requestFocus();
        }
    }

    /**
     * Returns false unless c is a focus cycle root whose policy yields a default component. Screen
     * makes JPanel forms cycle roots for this purpose.
     */
    private static final boolean requestFocus(Component c)
    {
        if (c instanceof Container) {
            Container cont = (Container) c;
            if (cont.isFocusCycleRoot()) {
                FocusTraversalPolicy policy = cont.getFocusTraversalPolicy();
                if (policy != null) {
                    Component comp = policy.getDefaultComponent(cont);
                    if (comp != null) {
                        comp.requestFocus();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Despite the name, this toggles the enabled state. The buttons always stay visible.
     */
    private static final void showButton(JButton button, boolean visible)
    {
        if (visible != button.isEnabled()) {
            if (visible) {
                button.setEnabled(true);
            } else {
                button.setEnabled(false);
            }
        }
    }

    /**
     * Override if needed.
     */
    public void nextButtonClicked()
    {
        // In the finish state the next button reads "Finish". closingWizard() sees the status
        // returned by performTask() before the dialog is hidden, which lets start() return.
        if (state == State.FINISHING) {
            closingWizard(status);

            setVisible(false);
            dispose();
            return;
        }

        int nextScreen;

        // currentScreen is -1 only on the call made by start(), which shows screen 0.
        if (currentScreen < 0) {
            // startScreen.
            nextScreen = 0;

        } else if (currentScreen == screens.length - 3) {
            // performScreen.

            nextScreen = currentScreen + 1;

            // The state changes before the guard below. Since nextScreen is currentScreen+1 here,
            // the guard always passes.
            state = State.PERFORMING;

        } else {
            nextScreen = whichNextScreen(currentScreen);
        }

        // whichNextScreen() must return an index greater than the current one. Any other value
        // leaves the wizard where it is.
        if (nextScreen <= currentScreen) {
            // Unexpected request.
            return;
        }

        if (state == State.PERFORMING) {
            final int performScreen = screens.length - 3;

            backStack.push(new Integer(performScreen));
            showScreen(performScreen+1, performScreen);

            // The task is performed in a separate thread and a Swing timer
            // polls its completion on the event-dispatching thread.

            performTaskThread = new Thread("Wizard.performTaskThread") {
                    public void run() {
                        status = performTask();
                    }
                };

            waitPerformTimer = new Timer(250, new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // Once isAlive() returns false, the language guarantees that the worker's
                        // write to status is visible here.
                        if (! performTaskThread.isAlive()) {
                            waitPerformTimer.stop();

                            performTaskThread = null;
                            waitPerformTimer = null;

                            state = State.FINISHING;

                            // The progress screen is pushed so the back stack stays consistent,
                            // although the back button is disabled on the finish screen.
                            backStack.push(new Integer(performScreen+1));
                            showScreen(performScreen+2, performScreen+1);
                        }
                    }
                });
            waitPerformTimer.setRepeats(true);
            // If the event-dispatching thread is busy, pending ticks are merged into one instead
            // of queuing up.
            waitPerformTimer.setCoalesce(true);

            performTaskThread.start();

            // This is only a scheduling hint. Correctness does not depend on the worker having
            // started before the timer fires.
            Thread.yield();

            waitPerformTimer.start();

        } else {
            backStack.push(new Integer(currentScreen));
            showScreen(nextScreen, currentScreen);
        }
    }

    /**
     * Override if needed.
     */
    public void cancelButtonClicked()
    {
        // During the task the dialog is not closed: the thread is interrupted and abortTask() is
        // called. The wizard still waits for performTask() to return, then shows the finish screen
        // with whatever status it returned.
        if (state == State.PERFORMING) {
            cancelButton.setEnabled(false);
            performTaskThread.interrupt();
            abortTask();
        } else {
            if (state != State.FINISHING) {
                status = Status.CANCELED;
            }
            closingWizard(status);

            setVisible(false);
            dispose();
        }
    }


    //
    // Wizard screen
    // -------------

    protected final class Screen
    {
        public final Component form;
        public final String title;
        public final Icon icon;

        private JPanel header;
        private String helpId;

	public Screen(Component form, String title, Icon icon)
	{
	    this.form = form;

            this.title = title; // may be null
            this.icon = icon;   // may be null

            initHeader();

            if (form instanceof JPanel) {
                Container cont = (Container) form;
                cont.setFocusCycleRoot(true);
                cont.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
            }
	}

        public void initHeader()
        {
            header = new JPanel(new BorderLayout(5, 0));

            if (headerFont != null) {
                header.setFont(headerFont);
            }

            if (headerForeground != null) {
                header.setForeground(headerForeground);
            }

            if (headerBackground != null) {
                header.setBackground(headerBackground);
            }

            String t = (title != null) ? title : headerDefaultTitle;
            if (t != null) {
                JComponent titleLabel =
                    multiLineText(t, headerFont, headerForeground, headerBackground);
                header.add(titleLabel, BorderLayout.CENTER);
            }

            Icon i = (icon != null) ? icon : headerDefaultIcon;
            if (i != null) {
                JLabel iconLabel = new JLabel(i);
                header.add(iconLabel, BorderLayout.EAST);
            }
        }

        public JPanel getHeader()
        {
            return header;
        }

        public void setHelpId(String id)
        {
            helpId = id;
        }

        public String getHelpId()
        {
            return helpId;
        }
    }

    protected boolean addScreen(Screen s)
    {
        return addScreen(screens.length, s);
    }

    /**
     * index ranges from 0 to getScreenCount(). A screen already present, compared by identity, is
     * rejected with false. Inserting X at 1 into [A,B] gives [A,X,B].
     */
    protected boolean addScreen(int index, Screen s)
    {
        if (indexOfScreen(s) >= 0) {
            return false;
        }

        Screen[] newScreens = new Screen[screens.length + 1];

        if (index > 0) {
            System.arraycopy(screens, 0, newScreens, 0, index);
        }

        int last = screens.length - index;
        if (last > 0) {
            System.arraycopy(screens, index,
                             newScreens, index + 1,
                             last);
        }

        newScreens[index] = s;

        screens = newScreens;
        return true;
    }

    protected boolean removeScreen(Screen s)
    {
        int index = indexOfScreen(s);
        if (index < 0) {
            return false;
        }

        removeScreen(index);
        return true;
    }

    protected int indexOfScreen(Screen s)
    {
        for (int i = 0; i < screens.length; ++i) {
            if (screens[i] == s) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An index outside the array throws ArrayIndexOutOfBoundsException. Removing index 1 from
     * [A,X,B] gives [A,B].
     */
    protected Screen removeScreen(int index)
    {
        Screen s = screens[index];

        Screen[] newScreens = new Screen[screens.length - 1];

        if (index > 0) {
            System.arraycopy(screens, 0, newScreens, 0, index);
        }

        int first = index + 1;
        int last = screens.length - first;
        if (last > 0) {
            System.arraycopy(screens, first,
                             newScreens, index,
                             last);
        }

        screens = newScreens;
        return s;
    }

    /**
     * This is the live array, so writes to its elements change the wizard's screens.
     */
    protected Screen[] getAllScreens()
    {
        return screens;
    }

    protected int getScreenCount()
    {
        return screens.length;
    }

    protected Screen getScreen(int index)
    {
        return screens[index];
    }


    // Wizard appearance
    // -----------------

    /**
     * Change default header icon. Note that changing this affects not only
     * subsequent screens but also already created ones. Warning: do not
     * specify a huge icon or there won't be any space left for the header
     * title.
     *
     * @param icon icon that will be displayed in the header panel of each
     * screen not having an icon specified in its Screen constructor.
     */
    public void setHeaderDefaultIcon(Icon icon)
    {
        headerDefaultIcon = icon;
        resetHeaderPane();
    }

    public Icon getHeaderDefaultIcon()
    {
        return headerDefaultIcon;
    }

    /**
     * Note that changing this affects not only subsequent screens but
     * also already created ones.
     *
     * @param title default title that will be displayed in the header panel
     * of each screen not having a title specified in its Screen constructor.
     */
    public void setHeaderDefaultTitle(String title)
    {
        headerDefaultTitle = title;
        resetHeaderPane();
    }

    /**
     * Every header panel is rebuilt from the current defaults and re-added under its index name.
     * This is why the setters below also affect screens created earlier.
     */
    private void resetHeaderPane()
    {
        headerPane.removeAll();

        for (int i = 0; i < screens.length; ++i) {
            Screen screen = screens[i];

            screen.initHeader();

            headerPane.add(screen.getHeader(), Integer.toString(i));
        }
    }

    public String getHeaderDefaultTitle()
    {
        return headerDefaultTitle;
    }

    /**
     * Note that changing this affects not only subsequent screens but
     * also already created ones.
     */
    public void setHeaderFont(Font font)
    {
        headerFont = font;
        resetHeaderPane();
    }

    public Font getHeaderFont()
    {
        return headerFont;
    }

    public void setHeaderForeground(Color c)
    {
        headerForeground = c;
        resetHeaderPane();
    }

    public Color getHeaderForeground()
    {
        return headerForeground;
    }

    public void setHeaderBackground(Color c)
    {
        headerBackground = c;

        // The border captured the old color, so it must be rebuilt as well.
        headerPane.setBorder(
            BorderFactory.createMatteBorder(margin, margin,
                                            margin, margin,
                                            headerBackground));
        resetHeaderPane();
    }

    public Color getHeaderBackground()
    {
        return headerBackground;
    }


    // Convenience methods for making screens
    // --------------------------------------

    protected static final JComponent multiLineText(String text)
    {
        return multiLineText(text, null, null, null);
    }

    /**
     * text must not be null. HTML text and text without '\n' give one label. Otherwise there is
     * one label per line, stacked vertically and left-aligned. A null font or color keeps the
     * label's default.
     */
    protected static final JComponent multiLineText(String text,
                                                    Font font,
                                                    Color foreground,
                                                    Color background)
    {
        JComponent comp;

        if (text.startsWith("<html>") ||
            text.indexOf('\n') < 0) {

            comp = createLabel(text, font, foreground, background);
            return comp;
        }

        String[] lines = StringUtil.split(text, '\n');

        JPanel p = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST; // left
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        for (int i = 0; i < lines.length; ++i) {
            gbc.gridy = i;

            comp = createLabel(lines[i], font, foreground, background);
            p.add(comp, gbc);
        }

        return p;
    }

    private static final JLabel createLabel(String text,
                                            Font font,
                                            Color foreground,
                                            Color background)
    {
        JLabel label = new JLabel(text);

        if (font != null) {
            label.setFont(font);
        }

        if (foreground != null) {
            label.setForeground(foreground);
        }

        if (background != null) {
            label.setBackground(background);
        }

        return label;
    }


    // Wizard outline
    // --------------

    protected abstract void addAllScreens();

    protected abstract int whichNextScreen(int currentScreen);

    protected abstract void showingScreen(int currentScreen, int prevScreen);

    /**
     * Label used by the next button on the perform screen.
     */
    protected abstract String performButtonText();

    /**
     * Its return value becomes the result of start().
     */
    protected abstract Status performTask(); // runs in a separate thread

    protected abstract void abortTask();

    protected abstract void closingWizard(Status status);

    /**
     * The last three screens have fixed roles: length-3 is the screen holding the perform button,
     * length-2 is shown while performTask() runs, and length-1 is the finish screen. With 5
     * screens, 0 is the start screen, 1 an ordinary screen, 2 the perform screen, 3 the progress
     * screen and 4 the finish screen. Fewer than 4 would make the start screen coincide with one
     * of these.
     */
    public Status start()
    {
        if (screens.length < 4) {
            throw new IllegalStateException("less than 4 screens");
        }

        // State is reset here, so each start() begins from screen 0 with an empty back stack.
        state = State.PREPARING;
        backStack = new Stack<Integer>();
        currentScreen = -1;
        status = Status.UNKNOWN;

        // Show start screen.
        nextButtonClicked();

        // Enter triggers nextButton.
        getRootPane().setDefaultButton(nextButton);

        pack();
        setLocationRelativeTo(getOwner());

        nextButton.requestFocus();

        // Process user interaction.
        // This won't return before the modal wizard dialog is dismissed.
        setVisible(true);

        // DONE and the other results come from performTask(). CANCELED is set when the user
        // cancels before the task starts.
        return status;
    }
}
