/*
 * A Swing panel that lays out a two-column grid of labeled controls for preprocessing options:
 * language, where the table of contents and the figure, table, example and index lists go,
 * resource path, chunking, media and verbosity. setOptions copies a PreProcessOptions into the
 * controls and disables the ones named in a bit mask. getOptions reads the controls back into a
 * new PreProcessOptions, or returns null when the language is invalid. The combo choice arrays are
 * static: the first constructor call builds them and every later panel shares them. Front and back
 * matter travel as int arrays of bit flags: 1 toc, 2 figurelist, 4 tablelist, 8 examplelist, 32
 * indexlist.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.Console;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PreProcessOptionsPane extends JPanel
{
    /**
     * Bits of the lockFlags mask passed to setOptions, and they can be ORed together; for example
     * LOCK_LANG | LOCK_MEDIA = 17 disables the language field and the media combo.
     */
    public final static int LOCK_LANG = 1 << 0;
    /**
     * One bit locks all five front/back matter combos at once.
     */
    public final static int LOCK_FRONT_BACK_MATTER = 1 << 1;
    public final static int LOCK_RESOURCE_PATH = 1 << 2;
    public final static int LOCK_CHUNKING = 1 << 3;
    public final static int LOCK_MEDIA = 1 << 4;
    public final static int LOCK_VERBOSITY = 1 << 5;

    /**
     * A single GridBagConstraints is reused for every row. Each row resets gridx to 0 for the
     * label and increments it for the control. Any inset, fill or weight set for one row carries
     * into the rows after it unless it is reset.
     */
    public PreProcessOptionsPane()
    {
        super(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 5;
        c.insets.left = 5;

        // --------------------------------------------------------------------
        // Row 1.

        String key = Msg.msg("PPOP.lang");
        JLabel label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy = 0;
        add(label, DialogUtil.px(c));

        langField = new JTextField(6); 

        c.gridx++;
        // Only the control column gets a right inset, so each following row sets it back to 0
        // before adding its label.
        c.insets.right = 5;
        add(langField, DialogUtil.px(c));    

        label.setLabelFor(langField);

        // --------------------------------------------------------------------
        // Row 2.

        if(frontBackMatterValues == null)
            frontBackMatterValues = frontBackMatterValues();

        // The five front/back matter combos all use the one shared array built just above, so
        // index 0 none, 1 front, 2 back means the same for each of them; setOptions and getOptions
        // both rely on that order.
        key = Msg.msg("PPOP.toc");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        // A top inset of 10 opens a new visual group. The list rows below drop it to 2 so they sit
        // close under this one.
        c.insets.top = 10;
        c.insets.left = 5;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        tocCombo = new JComboBox(frontBackMatterValues); 

        c.gridx++;
        c.insets.right = 5;
        add(tocCombo, DialogUtil.px(c));    

        label.setLabelFor(tocCombo);

        // --------------------------------------------------------------------
        // Row 3.

        key = Msg.msg("PPOP.figurelist");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        // The top inset of 2 is left unchanged through rows 4 to 6, which keeps the whole list
        // group tight.
        c.insets.top = 2;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        figurelistCombo = new JComboBox(frontBackMatterValues); 

        c.gridx++;
        c.insets.right = 5;
        add(figurelistCombo, DialogUtil.px(c));    

        label.setLabelFor(figurelistCombo);

        // --------------------------------------------------------------------
        // Row 4.

        key = Msg.msg("PPOP.tablelist");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        tablelistCombo = new JComboBox(frontBackMatterValues); 

        c.gridx++;
        c.insets.right = 5;
        add(tablelistCombo, DialogUtil.px(c));    

        label.setLabelFor(tablelistCombo);

        // --------------------------------------------------------------------
        // Row 5.

        key = Msg.msg("PPOP.examplelist");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        examplelistCombo = new JComboBox(frontBackMatterValues); 

        c.gridx++;
        c.insets.right = 5;
        add(examplelistCombo, DialogUtil.px(c));    

        label.setLabelFor(examplelistCombo);

        // --------------------------------------------------------------------
        // Row 6.

        key = Msg.msg("PPOP.indexlist");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        indexlistCombo = new JComboBox(frontBackMatterValues); 

        c.gridx++;
        c.insets.right = 5;
        add(indexlistCombo, DialogUtil.px(c));    

        label.setLabelFor(indexlistCombo);

        // --------------------------------------------------------------------
        // Row 7.

        key = Msg.msg("PPOP.resourcePath");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        c.insets.top = 10;
        c.insets.left = 5;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        resourcePathField = new JTextField(20); 

        c.gridx++;
        // Horizontal fill with weightx 1 lets the resource path field take up any extra width the
        // panel is given.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.;
        c.insets.right = 5;
        add(resourcePathField, DialogUtil.px(c));    

        label.setLabelFor(resourcePathField);

        // --------------------------------------------------------------------
        // Row 8.

        key = Msg.msg("PPOP.chunking");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        // Fill and weight are reset here; otherwise the chunking combo and every row after it
        // would stretch as well.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.top = 10;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        // The chunking, media and verbosity arrays are built once, by the first constructor call.
        // setOptions later looks up the same arrays, so it must not run before a panel has been
        // constructed.
        if(chunkingValues == null)
            chunkingValues = chunkingValues();

        chunkingCombo = new JComboBox(chunkingValues); 

        c.gridx++;
        c.insets.right = 5;
        add(chunkingCombo, DialogUtil.px(c));    

        label.setLabelFor(chunkingCombo);

        // --------------------------------------------------------------------
        // Row 9.

        key = Msg.msg("PPOP.media");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        c.insets.top = 10;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        if(mediaValues == null)
            mediaValues = mediaValues();

        mediaCombo = new JComboBox(mediaValues); 

        c.gridx++;
        c.insets.right = 5;
        add(mediaCombo, DialogUtil.px(c));    

        label.setLabelFor(mediaCombo);

        // --------------------------------------------------------------------
        // Row 10.

        key = Msg.msg("PPOP.verbosity");
        label = new JLabel(DialogUtil.buttonLabel(key));
        DialogUtil.setDisplayedMnemonic(label, key);

        c.gridx = 0;
        c.gridy++;
        c.insets.top = 10;
        c.insets.right = 0;
        add(label, DialogUtil.px(c));

        if(verbosityValues == null)
            verbosityValues = verbosityValues();

        verbosityCombo = new JComboBox(verbosityValues); 

        c.gridx++;
        c.insets.right = 5;
        // The bottom inset is set only on the last control, which gives the panel a bottom margin
        // without spacing the other rows apart.
        c.insets.bottom = 5;
        add(verbosityCombo, DialogUtil.px(c));    

        label.setLabelFor(verbosityCombo);
    }

    /**
     * The ints 0, 1 and 2 serve two purposes: getOptions switches on them, and
     * indexOfFrontBackMatter returns them as combo indexes. Position and value must therefore stay
     * the same.
     */
    private static LabeledValue[] frontBackMatterValues()
    {
        LabeledValue[] values = new LabeledValue[] {
            new LabeledValue(Msg.msg("PPOP.frontBackMatter.none"), 0),
            new LabeledValue(Msg.msg("PPOP.frontBackMatter.front"), 1),
            new LabeledValue(Msg.msg("PPOP.frontBackMatter.back"), 2)
        };

        return values;
    }

    /**
     * getOptions casts the selected value back to Chunking, so every entry here has to hold a
     * Chunking constant.
     */
    private static LabeledValue[] chunkingValues()
    {
        LabeledValue[] values = new LabeledValue[] {
            new LabeledValue(Msg.msg("PPOP.chunking.auto"), Chunking.AUTO),
            new LabeledValue(Msg.msg("PPOP.chunking.single"), Chunking.SINGLE),
            new LabeledValue(Msg.msg("PPOP.chunking.none"), Chunking.NONE)
        };

        return values;
    }

    private static LabeledValue[] mediaValues()
    {
        LabeledValue[] values = new LabeledValue[] {
            new LabeledValue(Msg.msg("PPOP.media.screen"), Media.SCREEN),
            new LabeledValue(Msg.msg("PPOP.media.print"), Media.PRINT)
        };

        return values;
    }

    /**
     * The "quiet" entry maps to WARNING, the same mapping PreProcessUtil.parseVerbosity uses. When
     * setOptions finds no match it falls back to index 0, so quiet is the default.
     */
    private static LabeledValue[] verbosityValues()
    {
        LabeledValue[] values = new LabeledValue[] {
            new LabeledValue(Msg.msg("PPOP.verbosity.quiet"),
                Console.MessageType.WARNING),
            new LabeledValue(Msg.msg("PPOP.verbosity.info"),
                Console.MessageType.INFO),
            new LabeledValue(Msg.msg("PPOP.verbosity.verbose"),
                Console.MessageType.VERBOSE),
            new LabeledValue(Msg.msg("PPOP.verbosity.debug"),
                Console.MessageType.DEBUG)
        };

        return values;
    }

    /**
     * Null lang or resourcePath is shown as empty text. Locking only ever calls setEnabled(false),
     * so a control disabled by an earlier call stays disabled even if a later call passes fewer
     * flags.
     */
    public void setOptions(PreProcessOptions options, int lockFlags)
    {
        langField.setText(options.lang == null ? "" : options.lang);
        if((lockFlags & LOCK_LANG) != 0)
            langField.setEnabled(false);

        // Flags: 1 toc, 2 figurelist, 4 tablelist, 8 examplelist,
        // 32 indexlist.
        tocCombo.setSelectedIndex(
            indexOfFrontBackMatter(options, 1));
        figurelistCombo.setSelectedIndex(
            indexOfFrontBackMatter(options, 2));
        tablelistCombo.setSelectedIndex(
            indexOfFrontBackMatter(options, 4));
        examplelistCombo.setSelectedIndex(
            indexOfFrontBackMatter(options, 8));
        indexlistCombo.setSelectedIndex(
            indexOfFrontBackMatter(options, 32));
        if((lockFlags & LOCK_FRONT_BACK_MATTER) != 0) {
            tocCombo.setEnabled(false);
            figurelistCombo.setEnabled(false);
            tablelistCombo.setEnabled(false);
            examplelistCombo.setEnabled(false);
            indexlistCombo.setEnabled(false);
        }

        resourcePathField.setText(options.resourcePath == null ? "" :
            options.resourcePath);
        if((lockFlags & LOCK_RESOURCE_PATH) != 0)
            resourcePathField.setEnabled(false);

        // A negative result means no entry matched options.chunking, and the selection then falls
        // back to the first entry. The media and verbosity lookups below follow the same pattern.
        int index = LabeledValue.indexOfValue(chunkingValues, options.chunking);
        if(index < 0)
            index = 0;
        chunkingCombo.setSelectedIndex(index);
        if((lockFlags & LOCK_CHUNKING) != 0)
            chunkingCombo.setEnabled(false);

        index = LabeledValue.indexOfValue(mediaValues, options.media);
        if(index < 0)
            index = 0;
        mediaCombo.setSelectedIndex(index);
        if((lockFlags & LOCK_MEDIA) != 0)
            mediaCombo.setEnabled(false);

        index = LabeledValue.indexOfValue(verbosityValues, options.verbosity);
        if(index < 0)
            index = 0;
        verbosityCombo.setSelectedIndex(index);
        if((lockFlags & LOCK_VERBOSITY) != 0)
            verbosityCombo.setEnabled(false);
    }

    /**
     * Returns the combo index for one flag: 1 if any frontmatter element has that bit, otherwise 2
     * if any backmatter element has it, otherwise 0. Front wins when the bit appears in both. For
     * example, with frontmatter {3} and backmatter {4}: flag 2 gives 1, flag 4 gives 2, flag 8
     * gives 0.
     */
    private static int indexOfFrontBackMatter(PreProcessOptions options,
                                              int flag)
    {
        if(options.frontmatter != null &&
           findFrontBackMatter(options.frontmatter, flag))
            return 1;

        if(options.backmatter != null &&
           findFrontBackMatter(options.backmatter, flag))
            return 2;
        
        return 0;
    }

    /**
     * True as soon as any element shares a bit with flag, so a combined element such as 3 (toc and
     * figurelist) matches both 1 and 2. An empty array gives false.
     */
    private static boolean findFrontBackMatter(int[] values, int flag)
    {
        for(int i = 0; i < values.length; i++) {
            if((values[i] & flag) != 0)
                return true;
        }

        return false;
    }

    public void setFocus()
    {
        // Puts keyboard focus on the first row, the language field.
        langField.requestFocus();
    }

    /**
     * Each field of the result is set only when its control holds something: blank text or a
     * "none" choice leaves that field unset. Callers must check for null, which comes back after
     * the error has already been shown and the language field marked.
     */
    public PreProcessOptions getOptions()
    {
        PreProcessOptions options = new PreProcessOptions();

        String s = langField.getText().trim();
        if(s.length() > 0) {
            // Accepts two letters, optionally followed by a hyphen and two more letters, in any
            // case. "en" and "en-US" pass; "eng" and "en_US" fail.
            if(!s.matches("[a-zA-Z][a-zA-Z](-[a-zA-Z][a-zA-Z])?")) {
                Alert.showError(this, 
                    Msg.msg("PPOP.invalidLang", s));
                DialogUtil.badField(langField);
                return null;
            }

            options.lang = s;
        }

        // A choice of 1 appends the flag to frontmatter, 2 appends it to backmatter and 0 adds
        // nothing. Each list becomes its own array element rather than being ORed into one. For
        // example, toc front, figurelist front and indexlist back give frontmatter {1, 2} and
        // backmatter {32}, which indexOfFrontBackMatter reads back correctly because it tests each
        // element.
        LabeledValue item = (LabeledValue) tocCombo.getSelectedItem();
        if(item != null) {
            switch(item.intValue()) {
                case 1:
                    options.frontmatter = addInt(options.frontmatter, 1);
                    break;
                case 2:
                    options.backmatter = addInt(options.backmatter, 1);
                    break;
            }
        }

        item = (LabeledValue) figurelistCombo.getSelectedItem();
        if(item != null) {
            switch(item.intValue()) {
                case 1:
                    options.frontmatter = addInt(options.frontmatter, 2);
                    break;
                case 2:
                    options.backmatter = addInt(options.backmatter, 2);
                    break;
            }
        }

        item = (LabeledValue) tablelistCombo.getSelectedItem();
        if(item != null) {
            switch(item.intValue()) {
                case 1:
                    options.frontmatter = addInt(options.frontmatter, 4);
                    break;
                case 2:
                    options.backmatter = addInt(options.backmatter, 4);
                    break;
            }
        }

        item = (LabeledValue) examplelistCombo.getSelectedItem();
        if(item != null) {
            switch(item.intValue()) {
                case 1:
                    options.frontmatter = addInt(options.frontmatter, 8);
                    break;
                case 2:
                    options.backmatter = addInt(options.backmatter, 8);
                    break;
            }
        }

        item = (LabeledValue) indexlistCombo.getSelectedItem();
        if(item != null) {
            switch(item.intValue()) {
                case 1:
                    options.frontmatter = addInt(options.frontmatter, 32);
                    break;
                case 2:
                    options.backmatter = addInt(options.backmatter, 32);
                    break;
            }
        }

        s = resourcePathField.getText().trim();
        if(s.length() > 0) {
            options.resourcePath = s;
        }

        // These casts hold only as long as the static value arrays store Chunking, Media and
        // Console.MessageType values.
        item = (LabeledValue) chunkingCombo.getSelectedItem();
        if(item != null) {
            options.chunking = (Chunking) item.value;
        }

        item = (LabeledValue) mediaCombo.getSelectedItem();
        if(item != null) {
            options.media = (Media) item.value;
        }

        item = (LabeledValue) verbosityCombo.getSelectedItem();
        if(item != null) {
            options.verbosity = (Console.MessageType) item.value;
        }

        return options;
    }

    /**
     * Returns a new array one element longer, with value at the end. A null input counts as empty,
     * and the input array itself is left unchanged; for example {1} plus 2 gives {1, 2}.
     */
    private static int[] addInt(int[] values, int value) 
    {
        if(values == null) {
            return new int[] { value };
        } else {
            int oldLength = values.length;
            int[] newValues = new int[oldLength + 1];
            System.arraycopy(values, 0, newValues, 0, oldLength);
            newValues[oldLength] = value;
            return newValues;
        }
    }

    // -----------------------------------------------------------------------
    // Private stuff.
    // -----------------------------------------------------------------------

    private JTextField langField;

    /**
     * Static and shared by every panel instance, filled lazily by the constructor; the combos and
     * getOptions cast against the element types these arrays hold.
     */
    private static LabeledValue[] frontBackMatterValues;
    private JComboBox tocCombo;
    private JComboBox figurelistCombo;
    private JComboBox tablelistCombo;
    private JComboBox examplelistCombo;
    private JComboBox indexlistCombo;

    private JTextField resourcePathField;

    private static LabeledValue[] chunkingValues;
    private JComboBox chunkingCombo;

    private static LabeledValue[] mediaValues;
    private JComboBox mediaCombo;

    private static LabeledValue[] verbosityValues;
    private JComboBox verbosityCombo;
}
