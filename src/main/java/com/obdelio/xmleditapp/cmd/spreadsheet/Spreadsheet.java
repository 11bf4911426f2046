/*
 * Keeps a model of the formula processing instructions of one document and recomputes their
 * values. Document, undo and context events feed two traversals. One parses "xxe-formula" PIs into
 * active or inactive fields, and the other drops them. The active fields live in an array ordered
 * first by document order and later by the iteration at which each last changed. A recalculation
 * runs directly or through a scheduled job, re-evaluates fields until nothing changes or the
 * iteration cap is hit, writes changed values inside one edit and tags the resulting undo action
 * with field snapshots. Undo and redo restore those snapshots while the recalculating flag makes
 * the document callbacks ignore the replayed changes.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;
import com.obdelio.xmledit.edit.ApplyChangesEvent;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.UndoEvent;
import com.obdelio.xmledit.edit.UndoListener;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledview.PseudoElementCustomView;
import com.obdelio.xmledit.styledview.TableBodyVP;

import java.text.Format;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Stack;

/**
 * Manages the evaluation of the spreadsheet formulas of a document
 * ("Recalc" and "Auto Recalc").
 *
 * @see ParsedPIData
 * @see TranslatedFormula
 * @see FormulaFunctions
 */
public final class Spreadsheet
    implements DocumentListener, UndoListener, ContextChangeListener, Runnable
{
    /**
     * Life-cycle state of a field. PARSE_ERROR and DISABLED fields are stored only as inactive
     * fields and are never evaluated. ACTIVE and EVAL_ERROR are switched by each evaluation of an
     * active field.
     */
    public enum Status {
        UNKNOWN,
        PARSE_ERROR,
        DISABLED,
        ACTIVE,
        EVAL_ERROR
    };

    /**
     * A spreadsheet field.
     */
    public static class Field
    {
        /**
         * parseStatusLine is one of two things: the last parsed statement as an ExpressionNode, or
         * a String message for a parse error. getStatusLine relies on that split.
         */
        public Field(ProcessingInstruction pi, Status status,
                     Object parseStatusLine)
        {
            this.pi = pi;
            this.status = status;
            this.parseStatusLine = parseStatusLine;
        }

        public Status getStatus()
        {
            return status;
        }

        /**
         * Returns the status line for the corresponding spreadsheet field:
         * the evaluation error message if any, otherwise {@code "="}
         * followed by the formula when the formula has been parsed,
         * otherwise the parse error message.
         */
        public String getStatusLine()
        {
            // An evaluation error wins over the parse status line. recalcFields resets
            // evalStatusLine to null on each successful evaluation, so only a failing latest
            // evaluation shows here.
            if (evalStatusLine != null) {
                return evalStatusLine;
            }

            // A parsed formula is printed back from its expression tree. When the parent element
            // has a row and column, they are passed as an absolute CellRef so that toString can
            // render the expression relative to that cell.
            if (parseStatusLine instanceof ExpressionNode) {
                CellRef ref = null;
                Element parentElement = pi.getParentElement();

                if ((parentElement != null) &&
                    (parentElement.getDocument() != null)) {
                    // Note: parentElement can be detached.

                    TableBodyVP.RowColumn rc =
                        TableBodyVP.findRowColumn(parentElement);

                    // When no row and column are found, ref stays null and toString receives no
                    // cell reference.
                    if (rc != null) {
                        ref = new CellRef(rc.row, CellRef.Type.ABSOLUTE,
                                          rc.column, CellRef.Type.ABSOLUTE);
                    }
                }

                ExpressionNode expr = (ExpressionNode) parseStatusLine;
                return "=" + expr.toString(true, ref);
            } else {
                // In the shown code only PARSE_ERROR fields carry a String here: the message built
                // by AddFields.processPI.
                return (String) parseStatusLine;
            }
        }

        /**
         * Two fields are equal only when they wrap the very same PI object, matching the identity
         * maps that index fields by PI.
         */
        @Override
        public boolean equals(Object other)
        {
            if (other != null && other instanceof Field) {
                return (pi == ((Field) other).pi);
            } else {
                return false;
            }
        }

        // Instance variables.......................................

        protected ProcessingInstruction pi;

        /**
         * For active fields this is rewritten by recalcFields and restored by undoActionPerformed.
         */
        protected Status status;

        /**
         * Immutable.
         */
        protected Object parseStatusLine;

        /**
         * EVAL_ERROR status-line: immutable.
         * ACTIVE: null.
         */
        protected String evalStatusLine;
    }

    /**
     * Convenience constructor that creates its own JobSchedulerImpl to run automatic
     * recalculations.
     */
    public Spreadsheet(Console console)
    {
        this(new JobSchedulerImpl(), console);
    }

    /**
     * A null jobScheduler is accepted. scheduleRecalc then never creates a job, so values only
     * change through recalc() or an ApplyChangesEvent.
     */
    public Spreadsheet(JobScheduler jobScheduler, Console console)
    {
        this.jobScheduler = jobScheduler;
        this.console = console;

        // Starts at 20 iterations. setMaxIterations clamps later values into 2..1000.
        maxIterations = DEFAULT_ITERATION_COUNT;

        piToInactiveField = new IdentityHashMap<ProcessingInstruction, Field>();
        piToActiveField = new IdentityHashMap<ProcessingInstruction, Field>();
        // Empty until a document is traversed. FieldProcessor.traverse rebuilds it whenever
        // piToActiveField changes size.
        activeFields = new ActiveField[0];

        // Must have one slot per active field, so it is replaced together with activeFields.
        undoState = new UndoState(0);
        evalContext = new EvalContext();
        removeFields = new RemoveFields();
        addFields = new AddFields();
        markingReadOnly = false;
    }

    public JobScheduler getJobScheduler()
    {
        return jobScheduler;
    }

    public Console getConsole()
    {
        return console;
    }

    public void setTrace(boolean trace)
    {
        this.trace = trace;
    }

    public boolean getTrace()
    {
        return trace;
    }

    public void setAutoRecalc(boolean on)
    {
        // Returning early when the mode is unchanged avoids a second listener registration and a
        // redundant notification.
        if (autoRecalc == on) {
            return;
        }

        autoRecalc = on;

        MarkManager markManager = null;

        // Without a document only the flag changes. setDocument later registers the context
        // listener if the flag is then on.
        if (document != null) {
            markManager = (MarkManager)
                document.getProperty(com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY);

            // Notify the "Auto Recalc" UI command.

            document.notifyDocumentListeners(new SpreadsheetEvent
                (this, (on ? SpreadsheetEvent.Change.AUTO_RECALC_ON :
                              SpreadsheetEvent.Change.AUTO_RECALC_OFF)));
        }

        // Turning auto mode on catches up on pending changes at once, unless an edit is open. In
        // that case editCompleted schedules the recalc because autoRecalc is now true.
        if (on) {
            if (!editSequence && needRecalc) {
                scheduleRecalc();
            }

            if (markManager != null) {
                // From now on contextChanged can schedule recalcs.
                markManager.addContextChangeListener(this);
            }
        } else {
            // A queued job is cancelled so that no recalc runs after auto mode is switched off.
            disposeRecalcJob();

            if (markManager != null) {
                markManager.removeContextChangeListener(this);
            }
        }
    }

    public boolean isAutoRecalc()
    {
        return autoRecalc;
    }

    /**
     * Sets and adjusts the maximum number of iterations performed by the
     * recalculation algorithm.
     * @param maxIterations Defaults to DEFAULT_ITERATION_COUNT.
     * Will be adjusted to fit within
     * [MIN_ITERATION_COUNT..MAX_ITERATION_COUNT] interval.
     * @see #DEFAULT_ITERATION_COUNT
     * @see #MIN_ITERATION_COUNT
     * @see #MAX_ITERATION_COUNT
     */
    public void setMaxIterations(int maxIterations)
    {
        // For example 0 becomes 2, 5000 becomes 1000, and 50 is kept as is.
        if (maxIterations < MIN_ITERATION_COUNT) {
            maxIterations = MIN_ITERATION_COUNT;
        } else if (maxIterations > MAX_ITERATION_COUNT) {
            maxIterations = MAX_ITERATION_COUNT;
        }

        this.maxIterations = maxIterations;
    }

    public int getMaxIterations()
    {
        return maxIterations;
    }

    /**
     * Setting a document causes this document to be walked for parsing
     * spreadsheet formulas and building the data model for the
     * spreadsheet.
     */
    public void setDocument(Document document)
    {
        // The previous document is detached first. The pending job is cancelled, every listener
        // this object registered is removed, and all per-document state is reset before the new
        // document is scanned.
        if (this.document != null) {
            disposeRecalcJob();

            if (autoRecalc) {
                MarkManager markManager = (MarkManager)
                    this.document.getProperty(com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY);
                if (markManager != null) {
                    markManager.removeContextChangeListener(this);
                }
            }

            UndoManager undoManager = (UndoManager)
                this.document.getProperty(com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY);
            if (undoManager != null) {
                undoManager.removeUndoListener(this);
            }
            
            // Sent while this object is still registered on the old document.
            this.document.notifyDocumentListeners(new SpreadsheetEvent
                (this, SpreadsheetEvent.Change.SPREADSHEET_REMOVED));

            this.document.removeDocumentListener(this);
            this.document = null;

            // Defaults that the spell-check options of the next document may override.
            languageAttribute = Name.XML_LANG;
            defaultLanguage = null;

            newFormulas = false;

            editSequence = false;
            recalculating = false;
            needRecalc = false;
            markingReadOnly = false;

            piToInactiveField.clear();
            piToActiveField.clear();
            activeFields = new ActiveField[0];
            undoState = new UndoState(0);

            evalContext = new EvalContext();
        }

        // A null argument only detaches. recalc() then throws IllegalStateException until a
        // document is set again.
        if (document != null) {
            this.document = document;
            this.document.addDocumentListener(this, false);

            // Only the first configured language attribute is used. attributeChanged compares
            // event names with it by identity.
            SpellCheckOptions spellCheckOptions = (SpellCheckOptions)
                document.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
            if (spellCheckOptions != null) {
                if (spellCheckOptions.languageAttributes != null &&
                    spellCheckOptions.languageAttributes.length > 0) {
                    languageAttribute = spellCheckOptions.languageAttributes[0];
                }
                defaultLanguage = spellCheckOptions.defaultLanguage;
            }

            UndoManager undoManager = (UndoManager)
                this.document.getProperty(com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY);
            if (undoManager != null) {
                // Needed so that undoActionPerformed can restore the field states that doRecalc
                // attached to undo actions.
                undoManager.addUndoListener(this);
            }

            if (autoRecalc) {
                MarkManager markManager = (MarkManager)
                    this.document.getProperty(com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY);
                if (markManager != null) {
                    markManager.addContextChangeListener(this);
                }
            }

            // Scans the whole tree once, filling both maps and the sorted activeFields array. No
            // recalculation is started here, and needRecalc stays false.
            addFields.traverse(document.getRootElement());

            this.document.notifyDocumentListeners(new SpreadsheetEvent
                (this, SpreadsheetEvent.Change.SPREADSHEET_ADDED));
        }
    }

    public Document getDocument()
    {
        return document;
    }

    public Name getLanguageAttribute()
    {
        return languageAttribute;
    }

    public String getDefaultLanguage()
    {
        return defaultLanguage;
    }

    /**
     * Returns null when no field is associated with specified PI.
     */
    public Field getField(ProcessingInstruction pi)
    {
        // Active fields are looked up first, then inactive ones.
        Field field = piToActiveField.get(pi);
        if (field == null) {
            field = piToInactiveField.get(pi);
        }

        return field;
    }

    /**
     * Evaluates all active spreadsheet fields and replaces the field values
     * which have changed with the newly calculated values.
     * @see #setAutoRecalc
     */
    public void recalc()
    {
        // Forces doStatic, so every non-static field and each new static field is evaluated,
        // whatever the auto mode.
        recalc(true);
    }

    /**
     * With force false, as from the scheduled job, doRecalc evaluates all fields only in auto
     * mode. Otherwise it evaluates just the fields registered since the last pass.
     */
    private void recalc(boolean force)
    {
        // Any queued job is cancelled so it does not run a second pass right after this one.
        disposeRecalcJob();

        if (document == null) {
            throw new IllegalStateException("no document");
        }
        // Re-entry is refused because doRecalc edits the document, and the listener callbacks rely
        // on this flag to ignore those edits.
        if (recalculating) {
            throw new IllegalStateException("already recalculating");
        }
        recalculating = true;

        // The finally block clears the flag even when evaluation throws. Otherwise every later
        // document event would be ignored.
        try {
            doRecalc(force || autoRecalc);
        } finally {
            recalculating = false;
        }
    }

    private void disposeRecalcJob()
    {
        if (recalcJob != null) {
            recalcJob.cancel();
            recalcJob = null;
        }
    }

    /**
     * At most one job is pending. Further requests are absorbed until disposeRecalcJob clears
     * recalcJob, which recalc does first when the job runs.
     */
    private void scheduleRecalc()
    {
        if (recalcJob == null) {
            if (jobScheduler != null) {
                recalcJob = jobScheduler.schedule(this);
            }
        }
    }

    /**
     * Job entry point. It is not forced, so outside auto mode only newly added fields are
     * evaluated.
     */
    public void run()
    {
        recalc(false);
    }

    // DocumentListener.........................................................

    // All DocumentListener methods ignore the changes made while
    // recalculating or while undoing / redoing a recalculation.

    public void editStarted(EditEvent e, int listener)
    {
        if (recalculating) {
            return;
        }

        // Scheduling is deferred to editCompleted. newFormulas starts collecting whether any
        // active field is added during this edit.
        editSequence = true;
        newFormulas = false;
    }

    public void editCompleted(EditEvent e, int listener)
    {
        if (recalculating) {
            return;
        }

        editSequence = false;
        // At the end of an edit a recalc is scheduled when needRecalc is set and either auto mode
        // is on or the edit added active fields. The latter case lets a newly inserted formula get
        // its value even in manual mode.
        boolean doRecalc = newFormulas;
        newFormulas = false;

        if (needRecalc && (autoRecalc || doRecalc)) {
            scheduleRecalc();
        }
    }

    public void inclusionUpdated(InclusionUpdatedEvent e, int listener)
    {
        if (recalculating) {
            return;
        }

        if (e.getElementSource() == null) {
            return;
        }

        // Old children are unregistered before new ones are added, so nsave counts only surviving
        // fields. Example: with 5 active fields of which 2 lie in the old children, nsave is 3. If
        // the new children bring 4 formulas, nadd is 7 and doRecalc is true.
        Node[] children = e.getOldChildren();
        for (int i = 0; i < children.length; i++) {
            removeFields.traverse(children[i]);
        }

        int nsave = activeFields.length;

        children = e.getNewChildren();
        for (int i = 0; i < children.length; i++) {
            addFields.traverse(children[i]);
        }

        int nadd = activeFields.length;
        // Any remaining active field may depend on the replaced content, so a recalc is needed
        // whenever at least one exists.
        if (nadd > 0) {
            needRecalc = true;
        }

        boolean doRecalc = (nadd > nsave);

        // Inside an edit only newFormulas is updated, and editCompleted decides on scheduling.
        if (editSequence) {
            newFormulas = (newFormulas || doRecalc);
        } else if (needRecalc && (autoRecalc || doRecalc)) {
            scheduleRecalc();
        }
    }

    public void treeChanged(TreeEvent e, int listener)
    {
        if (recalculating) {
            return;
        }

        if (e.getElementSource() == null) {
            return;
        }

        // Same bookkeeping as inclusionUpdated for one replaced child. Either side may be null for
        // a plain insertion or removal.
        Node old = e.getOldChild();
        if (old != null) {
            removeFields.traverse(old);
        }

        int nsave = activeFields.length;

        Node niew = e.getNewChild();
        if (niew != null) {
            addFields.traverse(niew);
        }

        int nadd = activeFields.length;
        if (nadd > 0) {
            needRecalc = true;
        }

        boolean doRecalc = (nadd > nsave);

        if (editSequence) {
            newFormulas = (newFormulas || doRecalc);
        } else if (needRecalc && (autoRecalc || doRecalc)) {
            scheduleRecalc();
        }
    }

    // A change of the language attribute causes the fields found in
    // the element to be parsed again.
    public void attributeChanged(AttributeEvent e, int listener)
    {
        if (recalculating) {
            return;
        }

        boolean doRecalc = false;

        // With no active fields nothing is marked or re-parsed, even when the language attribute
        // changes.
        if (activeFields.length > 0) {
            needRecalc = true;

            // Rebuilding the element's fields re-runs ParsedPIData and TranslatedFormula with the
            // new attribute value in place. doRecalc is true only if more active fields exist
            // afterwards.
            if (e.getName() == languageAttribute) {
                Element elementSource = e.getElementSource();
                removeFields.traverse(elementSource);
                int nsave = activeFields.length;
                addFields.traverse(elementSource);
                doRecalc = (activeFields.length > nsave);
            }
        }

        if (editSequence) {
            newFormulas = (newFormulas || doRecalc);
        } else if (needRecalc && (autoRecalc || doRecalc)) {
            scheduleRecalc();
        }
    }

    public void processingInstructionChanged(ProcessingInstructionEvent e,
                                             int listener)
    {
        if (recalculating) {
            return;
        }

        // A PI change marks the sheet dirty but never counts as adding formulas, so in manual mode
        // nothing is scheduled.
        if (activeFields.length > 0) {
            needRecalc = true;
        }

        if (!editSequence && needRecalc && autoRecalc) {
            scheduleRecalc();
        }
    }

    public void elementNameChanged(ElementNameEvent e, int listener)
    {
        if (recalculating) {
            return;
        }

        // Only marks the sheet dirty. A later edit end, context change or explicit recalc decides
        // when evaluation runs.
        if (activeFields.length > 0) {
            needRecalc = true;
        }
    }

    public void textChanged(TextEvent e, int listener)
    {
        if (recalculating) {
            return;
        }

        // Text changes, including edits of field values, only set needRecalc and schedule nothing
        // by themselves.
        if (activeFields.length > 0) {
            needRecalc = true;
        }
    }

    /*
     * An ApplyChangesEvent causes a full recalculation when needed.
     * A change of the read-only property of a node causes the fields
     * found in this node to be parsed again.
     */
    public void eventHappened(DocumentEvent e, int listener)
    {
        if (recalculating) {
            return;
        }

        // An ApplyChangesEvent recalculates synchronously and forced instead of scheduling a job,
        // and does nothing when no change is pending.
        if (e instanceof ApplyChangesEvent) {
            if (needRecalc) {
                recalc(true);
            }
        } else if (e instanceof PropertyEvent) {
            // Skips the PropertyEvent that markReadOnly fires while AddFields registers a field.
            if (markingReadOnly) {
                return;
            }

            PropertyEvent pe = (PropertyEvent) e;
            // Property names are compared by identity. An event whose new value is the same object
            // as the old one is ignored.
            if (pe.getName() != com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY ||
                pe.getNewValue() == pe.getOldValue()) {
                return;
            }

            // The node's fields are rebuilt because AddFields skips formulas inside read-only
            // elements. Locking a node therefore drops its fields, and unlocking it registers them
            // again.
            needRecalc = true;

            Node nodeSource = pe.getNodeSource();
            removeFields.traverse(nodeSource);
            int nsave = activeFields.length;
            addFields.traverse(nodeSource);

            boolean doRecalc = (activeFields.length > nsave);

            if (editSequence) {
                newFormulas = (newFormulas || doRecalc);
            } else if (needRecalc && (autoRecalc || doRecalc)) {
                scheduleRecalc();
            }
        }
    }

    // ContextChangeListener...................................................

    public void contextChanged(ContextChangeEvent e)
    {
        if (recalculating) {
            return;
        }

        // This listener is registered only while auto mode is on. A pending recalc is scheduled on
        // each context change, but never while an edit is open.
        if (!editSequence && needRecalc) {
            scheduleRecalc();
        }
    }

    // UndoListener............................................................

    public void performingUndoAction(UndoEvent e)
    {
        // Only actions tagged by doRecalc carry an UndoState. For those, recalculating is raised
        // so that the document callbacks ignore the changes being replayed.
        UndoState undoState = getUndoState(e);

        if (undoState != null) {
            recalculating = true;
        }
    }

    private static UndoState getUndoState(UndoEvent e)
    {
        Object data = e.getAction().getProperty(UNDO_STATE_PROPERTY);

        if (data != null && data instanceof UndoState) {
            return (UndoState) data;
        } else {
            return null;
        }
    }

    public void undoActionPerformed(UndoEvent e)
    {
        UndoState undoState = getUndoState(e);

        // Lowers the flag and restores needRecalc plus each field's flags, status and error line
        // from the snapshot matching the direction. Document values are not touched here.
        if (undoState != null) {
            recalculating = false;
            UndoFieldState[] fieldStates;

            if (e.isRedo()) {
                needRecalc = undoState.needRecalcAfter;
                fieldStates = undoState.fieldStatesAfter;
            } else {
                needRecalc = undoState.needRecalcBefore;
                fieldStates = undoState.fieldStatesBefore;
            }

            // fieldStates has one slot per active field at snapshot time, and each slot points to
            // its field object.
            for (int i = 0; i < fieldStates.length; ++i) {
                UndoFieldState fieldState = fieldStates[i];

                ActiveField field = fieldState.field;
                field.flags = fieldState.flags;
                field.status = fieldState.status;
                field.evalStatusLine = fieldState.evalStatusLine;

                refreshFieldViews(field);
            }
        }
    }

    // Internal stuff...........................................................

    private static final class ActiveField
        extends Field implements Comparable<ActiveField>
    {
        /**
         * Each new field carries NEW_FIELD_FLAG so the next recalc evaluates it even when not
         * forced. A static formula also gets STATIC_FIELD_FLAG and is then evaluated only once.
         */
        public ActiveField(ProcessingInstruction pi, Element parentElement,
                            Status status, Object parseStatusLine,
                            TranslatedFormula formula,
                            Name attributeName,
                            String format_prefix,
                            Format format,
                            String format_suffix)
        {
            super(pi, status, parseStatusLine);

            this.parentElement = parentElement;
            this.formula = formula;

            this.attributeName = attributeName;

            this.formatPrefix = format_prefix;
            this.format = format;
            this.formatSuffix = format_suffix;

            flags = NEW_FIELD_FLAG;

            if (formula.isStatic()) {
                flags |= STATIC_FIELD_FLAG;
            }
        }

        /**
         * Sort by recalculation order.
         */
        @Override
        public int compareTo(ActiveField other) // null not permitted
        {
            // Ascending by updatedAtIteration, whose values lie between -1 and maxIterations-1, so
            // the subtraction cannot overflow. Fields that did not change come first, then those
            // last changed at iteration 0, 1 and so on.
            return updatedAtIteration - other.updatedAtIteration;
        }

        // Instance variables.......................................

        public Element parentElement;

        /**
         * Evaluated against parentElement by recalcFields. Its variables are cleared at the end of
         * each recalc.
         */
        public TranslatedFormula formula;

        /**
         * Name of the attribute which holds the value of this field or null
         * (this field's value is the text node following the PI).
         */
        public Name attributeName;

        /**
         * Formatting instructions extracted from the "xxe-formula" PI.
         */
        public String formatPrefix;

        /**
         * FormatUtil.format combines it with formatPrefix and formatSuffix to turn the evaluation
         * result into the stored string.
         */
        public Format format;

        public String formatSuffix;

        /**
         * Bit set of STATIC_FIELD_FLAG and NEW_FIELD_FLAG, saved and restored with the undo
         * snapshots.
         */
        public byte flags;

        /**
         * State of this field before its latest evaluation.
         * Used by recalcFields().
         */
        public Status prevStatus;
        public String prevValue;
        public String prevEvalStatusLine;

        /**
         * Computed value.
         */
        public String value;

        /**
         * Iteration of the latest recalc at which this field changed, or -1 if it did not change
         * then. It is also the sort key of compareTo.
         */
        public int updatedAtIteration;
    }

    /**
     * Shared traversal base. After walking a region it rebuilds activeFields when the active count
     * changed, and orders the array with compare, which delegates to the PIs' compareTo.
     */
    private class FieldProcessor
        extends Traversal.HandlerBase implements Comparator<Field>
    {
        public FieldProcessor()
        {
        }

        public void traverse(Node region)
        {
            // Comparing the map size before and after the walk tells whether active fields were
            // added or removed. Only then is the array rebuilt.
            int nsave = piToActiveField.size();
            doTraverse(region);
            int nadd = piToActiveField.size();

            if (nadd != nsave) {
                // The array is refilled from the map values, so any recalculation order from
                // earlier passes is replaced by the PI ordering.
                activeFields = new ActiveField[nadd];
                piToActiveField.values().toArray(activeFields);

                // Sort by document order.
                Arrays.sort(activeFields, this);

                // A fresh UndoState of matching size is required because doRecalc fills its slots
                // by the same indexes as activeFields.
                undoState = new UndoState(nadd);
            }
        }

        protected void doTraverse(Node region)
        {
            // RemoveFields uses this plain walk. AddFields overrides it to seed its read-only
            // stack.
            Traversal.traverse(region, this);
        }

        // Comparator...........................................................

        public int compare(Field field, Field other)
        {
            return field.pi.compareTo(other.pi);
        }
    }

    // Fields found in read-only nodes or in inclusions are ignored.
    private final class AddFields extends FieldProcessor
    {
        private AddFields()
        {
            readOnlyStack = new Stack<Boolean>();
        }

        @Override
        protected void doTraverse(Node region)
        {
            // The stack is reset for each region and seeded with the editability of the region's
            // parent, so a region inside a non-editable tree is treated as locked.
            readOnlyStack.clear();

            Tree parent = region.getParent();

            if (parent == null) {
                readOnlyStack.push(Boolean.FALSE);
            } else {
                readOnlyStack.push(parent.isEditable() ? Boolean.FALSE
                                                       : Boolean.TRUE);
            }

            Traversal.traverse(region, this);
        }

        @Override
        public Object enterElement(Element element)
        {
            // An element's own READ_ONLY_PROPERTY overrides the inherited state. Without one, the
            // state on top of the stack is pushed again, keeping one entry per open element for
            // leaveElement to pop.
            Boolean locked = (Boolean)
                element.getProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY);

            if (locked == null) {
                locked = readOnlyStack.peek();
            }

            readOnlyStack.push(locked);
            return null;
        }

        @Override
        public Object leaveElement(Element element)
        {
            readOnlyStack.pop();
            return null;
        }

        @Override
        public Object processPI(ProcessingInstruction pi)
        {
            if (!"xxe-formula".equals(pi.getTarget())) {
                return null;
            }

            // Formulas under a locked element or coming from an inclusion are not registered at
            // all, neither as active nor as inactive fields.
            if (readOnlyStack.peek() == Boolean.TRUE ||
                pi.getInclusion() != null) { // read-only or included
                return null;
            }

            Element parentElement = (Element) pi.getParent();

            ParsedPIData cooked;

            try {
                // The PI text is parsed against its parent element. Malformed text throws
                // IllegalArgumentException and turns the PI into an inactive PARSE_ERROR field.
                cooked = ParsedPIData.fromString(pi.getText(), parentElement);
            } catch (IllegalArgumentException e) {
                String message = XMLText.collapseWhiteSpace(e.getMessage());

                Field field =
                    new Field(pi, Status.PARSE_ERROR, 
                              Msg.msg("ignoringInvalidPI", message));

                // Each registered formula PI is locked, whether it is valid or not. markReadOnly
                // keeps the resulting property event from re-entering eventHappened.
                markReadOnly(pi);

                piToInactiveField.put(pi, field);
                refreshFieldViews(field);

                if (trace) {
                    trace("PARSE_ERROR in \"" + field.pi.getText() + "\": " +
                             field.parseStatusLine.toString());
                }

                return null;
            }

            // The function table is read from the document property for each PI, so the formulas
            // parsed at that moment use whatever table is set.
            FormulaFunctions fns = (FormulaFunctions)
                document.getProperty(Constants.FORMULA_FUNCTIONS_PROPERTY);

            TranslatedFormula translated = null;

            // Any exception from translation, not only IllegalArgumentException, becomes a
            // PARSE_ERROR field whose message comes from ThrowableUtil.reason.
            try {
                translated =
                    TranslatedFormula.translate(cooked.formula, parentElement,
                                                fns);
            } catch (Exception e) {
                Field field =
                    new Field(pi, Status.PARSE_ERROR,
                              Msg.msg("ignoringInvalidFormula", 
                                      ThrowableUtil.reason(e)));

                markReadOnly(pi);

                piToInactiveField.put(pi, field);
                refreshFieldViews(field);

                if (trace) {
                    trace("PARSE_ERROR in \"" + field.pi.getText() + "\": " +
                          field.parseStatusLine.toString());
                }

                return null;
            }

            // The last statement stands for the whole formula in the status line, where
            // getStatusLine prints it after a leading "=".
            ExpressionNode[] statements = cooked.formula.statements;
                // "=..." status-line.

            ExpressionNode statusLine =
                statements[statements.length-1]; // Immutable.

            // Disabled formulas keep their parsed expression, so their status line still shows the
            // formula.
            if (cooked.disabled) {
                Field field =
                    new Field(pi, Status.DISABLED, statusLine);

                markReadOnly(pi);

                piToInactiveField.put(pi, field);
                refreshFieldViews(field);

                if (trace) {
                    trace("DISABLED \"" + field.pi.getText() + "\": " +
                             field.parseStatusLine.toString());
                }

                return null;
            }

            // Enabled formulas that translate become active. The activeFields array picks the new
            // entry up only when traverse returns.
            ActiveField field = 
            new ActiveField(pi, parentElement, Status.ACTIVE, statusLine,
                            translated,                        
                            cooked.attributeName,
                            cooked.formatPrefix,
                            cooked.format,
                            cooked.formatSuffix);

            markReadOnly(pi);

            piToActiveField.put(pi, field);
            refreshFieldViews(field);

            return null;
        }

        private void markReadOnly(ProcessingInstruction pi)
        {
            // Prevent the resulting PropertyEvent from being handled
            // in eventHappened().
            markingReadOnly = true;
            pi.putProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY,
                           Boolean.TRUE);
            markingReadOnly = false;
        }

        // Instance variables...................................

        private Stack<Boolean> readOnlyStack;
    }

    /**
     * Unregisters each formula PI of a region from whichever map holds it, and ignores PIs in
     * neither map. The read-only property set by markReadOnly stays on the PI.
     */
    private final class RemoveFields extends FieldProcessor
    {
        private RemoveFields()
        {
        }

        @Override
        public Object processPI(ProcessingInstruction pi)
        {
            if ("xxe-formula".equals(pi.getTarget())) {
                Field field = piToActiveField.remove(pi);
                if (field == null) {
                    piToInactiveField.remove(pi);
                }
            }

            return null;
        }
    }

    /**
     * Snapshot of the mutable evaluation state of one active field. The computed value string is
     * not part of it.
     */
    private static final class UndoFieldState implements Cloneable
    {
        /**
         * Refills this slot in place, so the working UndoState is reused by every recalc until
         * copy() detaches a frozen version.
         */
        public void set(ActiveField field)
        {
            this.field = field;

            flags = field.flags;
            status = field.status;
            evalStatusLine = field.evalStatusLine;
        }

        /**
         * Object.clone is shallow, so the copy points to the same ActiveField whose state it can
         * later restore.
         */
        public UndoFieldState copy()
        {
            try {
                return (UndoFieldState) clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Instance variables...................................        

        public ActiveField field;

        public byte flags;
        public Status status;

        public String evalStatusLine;
    }

    /**
     * Two parallel snapshot arrays indexed like activeFields, plus the needRecalc value before and
     * after a recalc.
     */
    private static final class UndoState implements Cloneable
    {
        public UndoState(int nfields)
        {
            fieldStatesBefore = new UndoFieldState[nfields];
            fieldStatesAfter = new UndoFieldState[nfields];

            for (int i = 0; i < nfields; ++i) {
                fieldStatesBefore[i] = new UndoFieldState();
                fieldStatesAfter[i] = new UndoFieldState();
            }
        }

        /**
         * Gives the undo action its own arrays and slot objects while sharing the ActiveField
         * references. A copy is needed because doRecalc keeps overwriting the working UndoState.
         */
        public UndoState copy()
        {
            try {
                UndoState state = (UndoState) clone();
                state.fieldStatesBefore =
                    new UndoFieldState[fieldStatesBefore.length];
                state.fieldStatesAfter =
                    new UndoFieldState[fieldStatesAfter.length];

                // Both arrays always have the same length by construction, so one loop copies
                // both.
                for (int i = 0; i < fieldStatesBefore.length; ++i) {
                    state.fieldStatesBefore[i] = fieldStatesBefore[i].copy();
                    state.fieldStatesAfter[i] = fieldStatesAfter[i].copy();
                }

                return state;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Instance variables...................................

        public UndoFieldState[] fieldStatesBefore;
        public boolean needRecalcBefore;

        public UndoFieldState[] fieldStatesAfter;
        public boolean needRecalcAfter;
    }

    private void doRecalc(boolean doStatic)
    {
        // A non-editable document is left untouched, and needRecalc keeps its value.
        if (!document.isEditable()) {
            return;
        }

        final int nfields = activeFields.length;

        // Set up for undo support.
        for (int i = 0; i < nfields; ++i) {
            ActiveField field = activeFields[i];
            // -1 means "not changed in this recalc". It must be reset before any iteration because
            // the counting, refreshing and sorting below rely on it.
            field.updatedAtIteration = -1;

            // Slot i belongs to activeFields[i]. The UndoState was sized for exactly this many
            // fields.
            undoState.fieldStatesBefore[i].set(field);
        }
        undoState.needRecalcBefore = needRecalc;

        // Perform successive iterations until no field changes anymore.
        //
        // Circular dependencies are resolved by breaking the loop
        // after maxIterations.
        final boolean[] resultPair = new boolean[2];
        // resultPair[0] reports whether an iteration changed nothing, and resultPair[1] whether an
        // edit was opened. The latter persists across iterations, so beginEdit is called at most
        // once. Two fields that keep changing each other with the default cap run 20 iterations
        // and leave ni at 20.
        int ni = 0;
        for (; ni < maxIterations; ++ni) {
            if (trace) {
                trace("doRecalc: iteration #" + (1+ni));
            }

            resultPair[0] = false; // done
            recalcFields(doStatic, ni, resultPair);

            if (resultPair[0]) {
                break;
            }
        }

        // Counts the fields that changed at some iteration and captures the after-state for undo.
        int nchanged = 0;
        for (int i = 0; i < nfields; ++i) {
            ActiveField field = activeFields[i];
            if (field.updatedAtIteration >= 0) {
                ++nchanged;
            }

            undoState.fieldStatesAfter[i].set(field);
        }

        if (trace) {
            trace("doRecalc: updated fields " + nchanged + " / " + nfields);
        }

        // needRecalc is cleared after a forced pass, or when each active field changed and so was
        // evaluated. With zero fields, 0 == 0 also clears it.
        if (doStatic || nchanged == nfields) {
            needRecalc = false;
        }
        undoState.needRecalcAfter = needRecalc;

        // Only a recalc that wrote a value ends an edit and yields an undo action. The top action
        // receives a description and a snapshot copy unless it already has them, so undoing it
        // restores field states through undoActionPerformed.
        if (resultPair[1]) {
            // Edit was started in recalcFields().
            document.endEdit();

            UndoManager undoManager = (UndoManager)
                document.getProperty(com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY);

            if (undoManager != null) {
                UndoManager.Action action = undoManager.getTopUndoAction();
                if (action != null) {
                    if (action.getDescription() == null) {
                        action.setDescription(Msg.msg("recalc"));
                    }
                    if (!action.hasProperty(UNDO_STATE_PROPERTY)) {
                        action.putProperty(UNDO_STATE_PROPERTY, undoState.copy());
                    }
                }
            }
        }

        if (trace) {
            trace("doRecalc: done after " + (1+ni) + " iterations");
        }

        evalContext.reset();

        boolean sorted = true;
        int prevIteration = -1;

        for (int i = 0; i < nfields; ++i) {
            ActiveField field = activeFields[i];

            // Clearing NEW_FIELD_FLAG here means the next unforced recalc evaluates only fields
            // registered after this one.
            field.formula.clearVariables();
            field.flags &= ~NEW_FIELD_FLAG;

            int fieldIteration = field.updatedAtIteration;

            // Only fields that changed in this pass get their views refreshed.
            if (fieldIteration >= 0) {
                refreshFieldViews(field);
            }

            // Already sorted by recalculation order? Avoids a useless
            // call to Arrays.sort().
            if (sorted) {
                // Iterations -1, 0, 0, 2 keep sorted true, while 0 followed by -1 sets it to false
                // and triggers the sort below.
                if (fieldIteration < prevIteration) {
                    sorted = false;
                }

                prevIteration = fieldIteration;
            }
        }

        if (sorted == false) {
            if (trace) {
                trace("doRecalc: sorting " + activeFields.length + " fields");
            }

            // The next recalc visits fields in this order, with those that did not change first.
            Arrays.sort(activeFields); // by recalculation order
        }

        // ni reaches maxIterations only when no iteration ended without changes, that is when the
        // values did not settle.
        if (ni == maxIterations) {
            showMessage(Msg.msg("reachedMaxIterations", 
                                new Integer(maxIterations)),
                        Console.MessageType.ERROR);
        }
    }

    /**
     * Messages are dropped when no console was given.
     */
    private void showMessage(String message, Console.MessageType type)
    {
        if (console != null) {
            console.showMessage(message, type);
        }
    }

    private void refreshFieldViews(Field field)
    {
        // Each document listener may have attached data to the PI. For each
        // PseudoElementCustomView among them, only the first FormulaTVP child is refreshed.
        int listenerData, listenerCount =
            document.getDocumentListenerCount(true);

        for (listenerData = 0; listenerData < listenerCount; ++listenerData) {
            Object data = field.pi.getDocumentListenerData(listenerData);

            if (data != null && data instanceof PseudoElementCustomView) {
                Gadget[] children =
                    ((PseudoElementCustomView)data).getChildren();

                for (int ci = 0; ci < children.length; ++ci) {
                    Gadget child = children[ci];

                    if (child instanceof FormulaTVP) {
                        ((FormulaTVP)child).refresh();
                        break;
                    }
                }
            }
        }
    }

    private void recalcFields(boolean doStatic, int iteration,
                              final boolean[] resultPair)
    {
        int nchanged = 0;
        int nfields = activeFields.length;

        for (int i = 0; i < nfields; ++i) {
            ActiveField field = activeFields[i];

            boolean newField = (field.flags & NEW_FIELD_FLAG) != 0;

            if (!doStatic && !newField) {
                // Unless doStatic, only new fields are evaluated.
                continue;
            }

            if ((field.flags & STATIC_FIELD_FLAG) != 0) {
                if (!newField) {
                    // A static field is evaluated only once.
                    continue;
                } else {
                    // The NEW flag is dropped at once, so later iterations of the same recalc skip
                    // this static field and its single evaluation is final.
                    field.flags &= ~NEW_FIELD_FLAG;
                }
            }

            // The previous state is read from the document only on the first iteration. Later
            // iterations compare with what the preceding iteration produced.
            if (iteration == 0) {
                field.prevStatus = field.status;
                field.prevValue = getFieldValue(field);
                field.prevEvalStatusLine = field.evalStatusLine;
            }

            Variant result = null;

            try {
                // Any exception from evaluation or formatting turns the field into EVAL_ERROR with
                // a null value, and the document value is then left as it was.
                result = field.formula.doEval(field.parentElement, evalContext);

                field.value = FormatUtil.format(field.formatPrefix,
                                                field.format, field.formatSuffix, 
                                                result);

                field.status = Status.ACTIVE;
                field.evalStatusLine = null;

                if (trace) {
                    trace("ACTIVE \"" + field.pi.getText() + "\" = \"" + field.value + "\""); 
                }
            } catch (Exception e) {
                field.value = null;
                field.status = Status.EVAL_ERROR;
                field.evalStatusLine = ThrowableUtil.reason(e);

                if (trace) {
                  trace("EVAL_ERROR in \"" + field.pi.getText() + "\": " +
                           field.evalStatusLine);
                }
            }

            // A field counts as changed when its status, its non-null value or its non-null error
            // message differs from the previous state. For example, a field going from ACTIVE "3"
            // to an error changes status, but its document text stays "3" because a null value is
            // never written.
            if (// status changed, or
                (field.status != field.prevStatus) ||
                // value changed, or
                (field.value != null && !field.value.equals(field.prevValue)) ||
                // error message changed
                (field.evalStatusLine != null && !field.evalStatusLine.equals(field.prevEvalStatusLine))) {

                // Only a changed value touches the document. The first such write opens a single
                // edit for the whole recalc, which doRecalc closes.
                if (field.value != null && !field.value.equals(field.prevValue)) {
                    if (!resultPair[1]) {
                        document.beginEdit();
                        resultPair[1] = true;
                    }

                    applyFieldValue(field);
                }

                field.prevStatus = field.status;
                field.prevValue = field.value;
                field.prevEvalStatusLine = field.evalStatusLine;
                // Recording the iteration lets doRecalc count, refresh and reorder this field.
                field.updatedAtIteration = iteration;

                ++nchanged;
            }
        }

        // The loop in doRecalc stops as soon as an iteration changes nothing.
        resultPair[0] = (nchanged == 0);
    }

    private static String getFieldValue(ActiveField field)
    {
        // Reads from where applyFieldValue writes: the named attribute, or the text node right
        // after the PI. Returns null when that text node is absent.
        if (field.attributeName != null) {
            return field.parentElement.getAttribute(field.attributeName);
        } else {
            Node next = field.pi.getNextSibling();
            
            if (next != null && next instanceof Text) {
                return ((Text)next).getText();
            } else {
                return null;
            }
        }
    }

    private static void applyFieldValue(ActiveField field)
    {
        // putAttribute stores the value on the parent element under the configured attribute name.
        if (field.attributeName != null) {
            field.parentElement.putAttribute(field.attributeName, field.value);
        } else {
            Node next = field.pi.getNextSibling();
            
            if (next != null && next instanceof Text) {
                Text text = (Text) next;

                // A read-only text node is not overwritten.
                if (!text.isReadOnly()) { 
                    text.setText(field.value);
                }
            } else {
                // No text node follows the PI: insert one.
                field.parentElement.insertChild(next, new Text(field.value));
            }
        }
    }

    /**
     * Writes to standard error. Callers test the trace flag first, so no message is built unless
     * tracing is on.
     */
    private static final void trace(String message)
    {
        System.err.println(message);
    }

    // Instance variables......................................................

    private JobScheduler jobScheduler;

    private Console console;

    private Document document;
    /**
     * Set from the spell-check options when they provide one, and reset to Name.XML_LANG when a
     * document is detached.
     */
    private Name languageAttribute;
    private String defaultLanguage;

    private boolean autoRecalc;
    private boolean trace;

    private int maxIterations;

    /**
     * Maps inactive "xxe-formula" PI's (disabled, parse error)
     * to their field.
     */
    private IdentityHashMap<ProcessingInstruction, Field> piToInactiveField;

    /**
     * Maps active "xxe-formula" PI's to their field.
     */
    private IdentityHashMap<ProcessingInstruction, Field> piToActiveField;

    /**
     * Sorted by document order or by recalculation order
     * (<i>i.e.</i> {@code activeFields[i].updatedAtIteration <= activeFields[i+1].updatedAtIteration}).
     */
    private ActiveField[] activeFields;

    /**
     * Working snapshot reused by every recalc and replaced whenever activeFields changes size.
     * Undo actions only receive copies of it.
     */
    private UndoState undoState;

    /**
     * Shared by the evaluations of a recalc and reset at its end.
     */
    private EvalContext evalContext;
    private RemoveFields removeFields;
    private AddFields addFields;

    /**
     * True only during the putProperty call inside AddFields.markReadOnly.
     */
    private boolean markingReadOnly;

    /**
     * The pending scheduled recalc, or null. At most one exists at a time.
     */
    private Job recalcJob;

    /**
     * Indicates that recalculation is necessary.
     */
    private boolean needRecalc;

    /**
     * Recalculating or undoing / redoing a recalculation.
     */
    private boolean recalculating;

    /**
     * Between editStarted() and editCompleted().
     */
    private boolean editSequence;

    /**
     * New formulas added during the current edit sequence.
     * Reset by editStarted() and editCompleted().
     */
    private boolean newFormulas;

    /**
     * Type: UndoState.
     */
    private static final String UNDO_STATE_PROPERTY = 
        "com.obdelio.xmleditapp.cmd.spreadsheet.Spreadsheet.undoState";

    /**
     * Field whose formula is static.
     */
    private static final byte STATIC_FIELD_FLAG = 1;

    /**
     * Set on fields that have not been evaluated since registration. It is cleared at the end of
     * each recalc, and at once for static fields.
     */
    private static final byte NEW_FIELD_FLAG = 2;

    /**
     * Bounds and default value of the maximum number of iterations
     * performed by the recalculation algorithm.
     * @see #setMaxIterations
     */
    public static final int MIN_ITERATION_COUNT = 2;
    public static final int MAX_ITERATION_COUNT = 1000;
    public static final int DEFAULT_ITERATION_COUNT = 20;
}
