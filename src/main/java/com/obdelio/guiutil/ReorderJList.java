package com.obdelio.guiutil;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Lets the user reorder the items of a JList by drag and drop. The list model must be a
 * DefaultListModel.
 */
public final class ReorderJList {
    private ReorderJList() {}

    /**
     * Enables dragging the selected items of the list and dropping them between two other items
     * of the same list. Nothing may be dropped from elsewhere.
     */
    public static void initDnD(JList<?> list) {
        list.setDragEnabled(true);
        list.setDropMode(DropMode.INSERT);
        // Each list gets its own handler, because the handler keeps the state of the drag in
        // progress.
        list.setTransferHandler(new ReorderHandler());
    }

    /**
     * Moves the items at <code>indices</code> (ascending) so that they are inserted, in the same
     * order, before the item which was at <code>dropIndex</code> (or at the end when
     * <code>dropIndex</code> is the size of the model). For example, moving {0, 2} of
     * [a,b,c,d] to 4 gives [b,d,a,c].
     *
     * @return the new indices of the moved items.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int[] moveItems(DefaultListModel model, int[] indices, int dropIndex) {
        Object[] moved = new Object[indices.length];

        // Remove from the last one so that the other indices stay valid. Each removed item
        // before the drop index shifts the insertion point up by one.
        int insertIndex = dropIndex;
        // Worked through the example above: removing c (index 2 < 4) brings insertIndex to 3, and
        // removing a (index 0) brings it to 2, leaving [b,d]. a and c then go in at 2 and 3.
        for (int i = indices.length - 1; i >= 0; --i) {
            // moved[i] keeps the items in their original top-to-bottom order although they are
            // removed bottom-up.
            moved[i] = model.remove(indices[i]);
            // Items at or after the drop point leave the insertion point where it is.
            if (indices[i] < dropIndex) {
                --insertIndex;
            }
        }

        int[] newIndices = new int[moved.length];
        for (int i = 0; i < moved.length; ++i) {
            model.add(insertIndex + i, moved[i]);
            newIndices[i] = insertIndex + i;
        }
        return newIndices;
    }

    @SuppressWarnings("serial")
    private static final class ReorderHandler extends TransferHandler {
        // Set while items of the list are dragged.
        private JList<?> source;
        private int[] draggedIndices;

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Recorded at drag start. canImport accepts a drop only while this is set, and only
            // onto this same list.
            source = (JList<?>) c;
            draggedIndices = source.getSelectedIndices();

            StringBuilder text = new StringBuilder();
            for (Object item : source.getSelectedValuesList()) {
                text.append(item).append('\n');
            }
            // The string form is what other drop targets receive; importData ignores it and moves
            // the model items themselves.
            return new StringSelection(text.toString());
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDrop() && source != null &&
                support.getComponent() == source;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }

            // In INSERT mode the index may equal the model size, which moves the items to the end.
            int dropIndex = ((JList.DropLocation) support.getDropLocation()).getIndex();
            // The model must be a DefaultListModel; any other model fails this cast.
            int[] newIndices = moveItems((DefaultListModel<?>) source.getModel(),
                                         draggedIndices, dropIndex);
            // Keeps the moved items selected at their new positions.
            source.setSelectedIndices(newIndices);
            return true;
        }

        @Override
        protected void exportDone(JComponent c, Transferable data, int action) {
            // The items have already been moved by importData.
            source = null;
            // Runs after every drag, dropped or cancelled, so a stale source never lets a later
            // drop through.
            draggedIndices = null;
        }
    }
}
