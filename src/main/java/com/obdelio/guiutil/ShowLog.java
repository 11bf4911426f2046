/*
 * Builds and shows a modal dialog in which the user picks one of the logs known to Log and reads
 * its recent items. toLabels splits names of the form "{category}value", applies the optional
 * pairs of category and name filters, and the survivors are sorted by label into a combo box.
 * setLog renders the chosen log into a freshly built styled document, colouring each line by its
 * level and alternating two shades per level so adjacent lines stand apart. Picking another entry
 * rebuilds the text and scrolls to its end.
 */
package com.obdelio.guiutil;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
  Shows internal logs.

  <p>Use the {@link com.obdelio.util.Log} class for logging messages.

  @see com.obdelio.util.Log
*/
public final class ShowLog
{
  private ShowLog()
  {
  }

  /**
    Shows all internal logs.

    @param parent Component for dialog anchoring.

    @see com.obdelio.util.Log
    @see #showLog(Component,String,String[],int)
  */
  public static void showLog(Component parent)
  {
    // Passing null for both filter and selection shows every log, at most 1000 items each.
    showLog(parent, null, null, 1000);
  }

  /**
    Shows some internal logs.

    @param parent Component for dialog anchoring.

    @param selectedCategoryName Name of the category which should initially 
    be selected, e.g. "{category}". Can be null. Can be without "{}".

    @param categoryNameFilters List of categories (and names, see Log.getNames())
    which should be displayed.        
    If {@code categoryNameFilters==null}, all categories and names are displayed.
    If {@code categoryNameFilters[i+1]==null}, all categories having
    category {@code categoryNameFilters[i]} are displayed.

    @param capacity each Log displays at most {@code capacity} Log.Items.           
  */
  public static void showLog(final Component parent, 
    String selectedCategoryName, String[] categoryNameFilters, 
    int capacity)
  {
    JPanel form = new JPanel(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridx = 0;
    constraints.gridy = 0;

    String s = Msg.msg("category");
    final JLabel categoryLabel = new JLabel(DialogUtil.buttonLabel(s));
    DialogUtil.setDisplayedMnemonic(categoryLabel, s);
    form.add(categoryLabel, DialogUtil.px(constraints));

    ++constraints.gridx;
    // Each entry's value is the string later handed to Log.getLog through setLog.
    LabeledValue[] items = toLabels(Log.getNames(), categoryNameFilters);
    if (items.length > 1)
      Arrays.sort(items, LabeledValue.compareByLabel);
    final JComboBox logNameCombo = new JComboBox(items);
    constraints.insets.left = 5;
    form.add(logNameCombo, DialogUtil.px(constraints));

    ++constraints.gridy;
    constraints.gridx = 0;
    categoryLabel.setLabelFor(logNameCombo);

    final JTextPane messages = new JTextPane();
    Font font = messages.getFont();
    // SansSerif, one point smaller than the text pane's default font size.
    font = new Font("SansSerif", Font.PLAIN, font.getSize() - 1);
    messages.setFont(font);
    messages.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(messages);
    
    FontMetrics fontMetrics = messages.getFontMetrics(font);
    // Sized to about 85 'x' widths by 26 lines; for example, a 7-pixel 'x' and 16-pixel lines give
    // 595 by 416 pixels.
    scrollPane.setPreferredSize(new Dimension(
        fontMetrics.charWidth('x')*85, fontMetrics.getHeight()*26));
    
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0f;
    constraints.weighty = 1.0f;
    constraints.insets.top = 5;
    constraints.insets.left = 0;
    form.add(scrollPane, DialogUtil.px(constraints));

    if (items.length > 0)
    {
      LabeledValue selectedItem = null;

      if (selectedCategoryName != null)
      {
	// A name "{}x" is stored by toLabels under the bare value "x", because its category is empty,
	// so the prefix is stripped to let it match.
	if (selectedCategoryName.startsWith("{}"))
	  selectedCategoryName = selectedCategoryName.substring(2);

	int i = LabeledValue.indexOfValue(items, selectedCategoryName);
	if (i >= 0)
	  selectedItem = items[i];
      }

      // Falls back to the first sorted entry when no name was given or it was not found.
      if (selectedItem == null)
	selectedItem = items[0];

      logNameCombo.setSelectedItem(selectedItem);
      setLog(messages, (String) selectedItem.value, capacity);

      // The parameter is not final, so it is copied into a final local that the anonymous listener
      // can capture.
      final int maxCount = capacity;

      logNameCombo.addActionListener(new ActionListener()
      {
	public void actionPerformed(ActionEvent e)
	{
	  LabeledValue selectedItem = (LabeledValue) logNameCombo.getSelectedItem();

	  if (selectedItem != null)
	  {
	    setLog(messages, (String) selectedItem.value, maxCount);
	    scrollToEnd(messages);
	  }
	}
      });
    }
    else
    {
      // With no logs left after filtering, the combo is disabled and the text pane stays empty.
      logNameCombo.setEnabled(false);
    }

    JOptionPane pane = new JOptionPane(form, JOptionPane.PLAIN_MESSAGE);
    String dialogTitle = Msg.msg("messageLog");

    JDialog dialog = pane.createDialog(
	DialogUtil.getDialogAnchor(parent), dialogTitle);
    // createDialog returns a modal dialog, so setVisible blocks until the dialog is closed;
    // scrolling has to happen before that.
    scrollToEnd(messages);
    dialog.setVisible(true);
  }

  private static LabeledValue[] toLabels(String[] names, String[] filters)
  {
    // Filters are read in pairs, so an odd trailing element is ignored; a length of 3 gives 2.
    int filterLength = filters == null ? 0 : (filters.length / 2) * 2;

    LabeledValue[] values = new LabeledValue[names.length];
    int n = 0;

    for (String name : names)
    {
      String category;
      boolean displayed = true;
      String value;

      if (name.startsWith("{"))
      {
	// lastIndexOf lets the category contain '}': "{a}b}c" gives category "a}b" and value "c". A
	// name with "{" but no "}" gets index -1 and is treated as uncategorized.
	int index = name.lastIndexOf('}');
	if (index >= 1)
	{
	  category = name.substring(1, index);
	  value = name.substring(index + 1);
	}
	else
	{
	  category = "";
	  value = name;
	}
      }
      else
      {
	category = "";
	value = name;
      }

      if (filterLength != 0)
      {
	displayed = false;

	for (int i = 0; i < filterLength; i += 2)
	{
	  String fcat = filters[i];
	  String fval = filters[i+1];

	  // A null in either half of a pair matches anything: {"net", null} keeps every "{net}..."
	  // name, and since uncategorized names have category "", the pair {"", "x"} matches a plain
	  // "x".
	  if ((fcat == null || fcat.equals(category)) &&
              (fval == null || fval.equals(value)))
	  {
	    displayed = true;
	    break;
	  }
	}
      }

      if (displayed)
      {
	// Uncategorized entries use the bare value in both places, so "{}x" is later looked up as "x";
	// categorized entries keep the full original name.
	LabeledValue lv = new LabeledValue(value, (category.length()==0 ? value : name));
	values[n++] = lv;
      }
    }
    
    if (n != values.length)
    {
      // Runs only when filtering dropped names, leaving no null slots behind.
      values = ArrayUtil.trimToSize(values, n);
    }

    return values;
  }


  private static void setLog(JTextPane textPane, String name, int maxCount)
  {
    // The style arrays are indexed by level ordinal, covering ordinals 0 through DEBUG's.
    int nLevels = Log.Level.DEBUG.ordinal() + 1;

    SimpleAttributeSet[] evenAttrs = new SimpleAttributeSet[nLevels];
    SimpleAttributeSet[] oddAttrs = new SimpleAttributeSet[nLevels];

    // Text is black at every level; only the five named levels below get background shades.
    for (int i = 0; i < nLevels; ++i)
    {
      evenAttrs[i] = new SimpleAttributeSet();
      StyleConstants.setForeground(evenAttrs[i], Color.black);
      oddAttrs[i] = new SimpleAttributeSet();
      StyleConstants.setForeground(oddAttrs[i], Color.black);
    }

    int error = Log.Level.ERROR.ordinal();
    // Each level gets two related backgrounds, one for items at even positions and one for odd, so
    // neighbouring lines of the same level stay distinguishable.
    Color background16 = new Color(0xFF, 0xC0, 0xC0);
    StyleConstants.setBackground(evenAttrs[error], background16);
    Color background17 = new Color(0xFF, 0xE0, 0xE0);
    StyleConstants.setBackground(oddAttrs[error], background17);

    int warn = Log.Level.WARNING.ordinal();
    Color background26 = new Color(0xFF, 0xF0, 0xC0);
    StyleConstants.setBackground(evenAttrs[warn], background26);
    Color background27 = new Color(0xFF, 0xF0, 0xE0);
    StyleConstants.setBackground(oddAttrs[warn], background27);

    int info = Log.Level.INFO.ordinal();
    Color background36 = new Color(0xFF, 0xFF, 0xF0);
    StyleConstants.setBackground(evenAttrs[info], background36);
    Color background37 = new Color(0xFF, 0xFF, 0xC0);
    StyleConstants.setBackground(oddAttrs[info], background37);

    int verbose = Log.Level.VERBOSE.ordinal();
    Color background46 = new Color(0xE0, 0xE0, 0xFF);
    StyleConstants.setBackground(evenAttrs[verbose], background46);
    Color background47 = new Color(0xF0, 0xF0, 0xFF);
    StyleConstants.setBackground(oddAttrs[verbose], background47);

    int debug = Log.Level.DEBUG.ordinal();
    Color background56 = new Color(0xE0, 0xE0, 0xE0);
    StyleConstants.setBackground(evenAttrs[debug], background56);
    Color background57 = new Color(0xF0, 0xF0, 0xF0);
    StyleConstants.setBackground(oddAttrs[debug], background57);

    // A new document is filled off-screen and swapped in at the end, replacing the previous log's
    // content completely.
    Document document = textPane.getEditorKit().createDefaultDocument();
    Log.Item[] items = Log.getLog(name).get(maxCount);

    int count = items.length;

    for (int i = 0; i < count; ++i)
    {
      Log.Item item = items[i];
      SimpleAttributeSet attrs;

      // Parity follows the item's position, not its level, so a run of equal-level items
      // alternates shades.
      if (i % 2 == 0)
	attrs = evenAttrs[item.level.ordinal()];
      else
	attrs = oddAttrs[item.level.ordinal()];

      try
      {
	// Inserting at getLength appends; if the exception is thrown it is ignored, and that item is
	// simply missing from the text.
	document.insertString(document.getLength(), item.message+'\n', attrs);
      }
      catch (BadLocationException ex)
      {
      }
    }

    textPane.setDocument(document);
  }

  private static void scrollToEnd(JTextPane textPane)
  {
    Dimension size = textPane.getPreferredSize();
    // A 1x1 rectangle at the bottom of the preferred height makes the enclosing scroll pane move
    // to the last line.
    textPane.scrollRectToVisible(new Rectangle(0, size.height, 1, 1));
  }
}
