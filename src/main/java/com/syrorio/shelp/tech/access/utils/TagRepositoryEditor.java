/*
 * Provides a table editor for a TagRepository, with one row per tag: a colour-circle column and an
 * editable name column, ordered by each tag's index. Renames, colour picks, drag-and-drop
 * reordering, creation and removal change the tags locally. Those changes are then sent to the
 * TechClient on a one-worker thread pool, except creation, which calls the client on the calling
 * thread. A null client skips every permission check; otherwise canManageTags gates each change
 * path. loadRepository sets ignoreChanges while it refills the list, so saves raised during a
 * reload are not sent. Selection changes reach notifyTagSelected, an empty hook for subclasses.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import utils.progtools.OnDemandThreadPool;
import utils.swing.SwingUtil;
import utils.swing.color.colorpicker.ColorPicker;
import utils.swing.components.SHJTable;
import utils.swing.components.tags.Tag;
import utils.swing.components.tags.TagIndexComparator;
import utils.swing.components.tags.TagRepository;
import utils.swing.components.tags.ui.TagPainter;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.EditableTableStructure;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TypedSupplier;
import utils.swing.simplelist.wrapper.SortWrapper;

public class TagRepositoryEditor extends MouseAdapter implements ListSelectionListener {
    /**
     * Client calls run on this pool, so a slow server does not block the table.
     */
    private final OnDemandThreadPool odtp = new OnDemandThreadPool("TegRepositoryEditor", 1, 100, 5);

    private final TagRepository repository;
    private final TechClient client;

    private final JPanel rootComponent = new JPanel();
    private SHJTable table = new SHJTable();
    private final SimpleList<Tag> tagList = new SimpleList<>();
    /**
     * The table model reads this sorted view rather than tagList, so table row numbers are
     * positions in index order.
     */
    private final SortWrapper<Tag> sortedList = new SortWrapper<>(tagList, new TagIndexComparator());

    private SimpleTableModel<Tag> listModel;
    /**
     * True only while loadRepository runs; save and saveAll return before sending while it is set.
     */
    private boolean ignoreChanges;
    private TagEditorCellRenderer tagRenderer;


    public TagRepositoryEditor(TagRepository repository, TechClient client) {
        this.repository = repository;
        this.client = client;
        initUI();
        loadRepository(repository);
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    public void reload() {
        loadRepository(repository);
    }

    private void loadRepository(TagRepository repository) {
        ignoreChanges = true;
        // The finally block clears the flag even if getTags or the sort throws, otherwise every
        // later save would be dropped.
        try {
            Tag[] tags = repository.getTags();
            tagList.setListContents(tags);
            sortedList.doFullSort();
        } finally {
            ignoreChanges = false;
        }
    }

    /**
     * The constructor calls this before the first load; it builds the model on sortedList, which
     * is still empty at that point.
     */
    public void initUI() {
        // Set up table structure
        EditableTableStructure<Tag> ts = new EditableTableStructure<>(Arrays.asList(new TypedSupplier[]{
                new IdentityTypedSupplier<>(Tag.class),
                new TypedSupplier<>(Tag::getTagName, String.class)
        }), null);

        boolean editable;
        // The same rule as everywhere else: with no client, tags are editable.
        if (client == null) {
            editable = true;
        } else {
            editable = client.getPermissions().canManageTags();
        }

        // Column 0 holds the Tag itself, drawn as a colour circle, and is never edited in place;
        // column 1 edits "tagName" when that is allowed.
        ts.setEditable(Tag.class, new boolean[]{false, editable}, new String[]{"", "tagName"});

        listModel = new SimpleTableModel<Tag>(sortedList, ts) {
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                // The parent stores the new value first, so save sends the tag with its new name.
                super.setValueAt(aValue, rowIndex, columnIndex);
                // The saved tag is the edited row's, which need not be the first selected one.
                Tag tag = getRow(rowIndex);
                if (tag != null) {
                    save(tag);
                    tag.notifyNameChangeListener();
                }
            }
        };
        table = new SHJTable(listModel) {
        };
        // Reordering by drag-and-drop is installed only for users who may manage tags.
        if (client == null || client.getPermissions().canManageTags()) {
            table.setDragEnabled(true);
            table.setDropMode(DropMode.INSERT_ROWS);
            table.setTransferHandler(new TableRowTransferHandler(table));
        }
        table.setRowHeight(SHStyle.ROW_HEIGHT);
        table.getSelectionModel().addListSelectionListener(this);

        tagRenderer = new TagEditorCellRenderer();
        BorderedTableCellRendererWrapper wrapper = new BorderedTableCellRendererWrapper(
                tagRenderer, SHBorderFactory.createEmptyBorder(0, 7, 0, 0));
        // Both column classes share one wrapped renderer that adds an empty left border of 7.
        table.setDefaultRenderer(Object.class, wrapper);
        table.setDefaultRenderer(String.class, wrapper);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSurrendersFocusOnKeystroke(false);
        table.setDefaultEditorBorder(Object.class);
        table.setDefaultEditorBorder(String.class);
        table.addMouseListener(this);

        // Width, minimum and maximum are all the same scaled 32, which pins the colour column.
        ts.setWidths(new int[]{SHLF.scale(32), -1});
        ts.setScaledMaxWidths(new int[]{SHLF.scale(32), -1});
        ts.setScaledMinWidths(new int[]{SHLF.scale(32), -1});
        ts.initTableDimensions(table);

        // A 1x1 GridLayout makes the table fill the whole panel.
        rootComponent.setLayout(new GridLayout(1, 1));
        rootComponent.add(table);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (client != null && !client.getPermissions().canManageTags()) {
            return; // Not allowed to edit tags. Ignore.
        }
        int row = table.rowAtPoint(e.getPoint());
        int col = table.columnAtPoint(e.getPoint());
        // Only a release over column 0 of a real row opens the picker; the tag is taken from the
        // current selection.
        if (row != -1 && col == 0) {
            Tag tag = getSelectedTag();
            if (tag != null) {
                ColorPicker picker = new ColorPicker(Language.getBundle());
                picker.setColor(tag.getColor());
                picker.setPreferredSize(QuaneVikLookAndFeel.scaledDimension(500, 270));
                picker.setExpertControlsVisible(true);
                picker.setHSBControlsVisible(false);
                // The colour is applied and saved only when the dialog returns true; Cancel leaves
                // the tag unchanged.
                if (SHGlassOptionPane.showOkCancelPanelDialog(SwingUtil.getRootPaneContainer(rootComponent), picker,
                        Language.get("PICK_COLOUR"), Language.get("SELECT"), Language.get("CANCEL"))) {
                    Color newColor = picker.getColor();
                    tag.setColor(newColor);
                    save(tag);
                }
            }
        }
    }

    /**
     * Checks permission, logs, drops the save while reloading, and otherwise sends tagSet on the
     * pool; an exception is printed and the local change stays.
     */
    private void save(Tag tag) {
        if (client != null && !client.getPermissions().canManageTags()) {
            return;
        }
        System.out.println("[TagRepositoryEditor] Saving " + tag);
        // Logging comes before this check, so suppressed saves still show in the output.
        if (ignoreChanges) {
            return;
        }
        odtp.runAsync(() -> {
            try {
                client.tagSet(tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends the whole repository, because a reorder can change the index of every tag.
     */
    private void saveAll() {
        if (client != null && !client.getPermissions().canManageTags()) {
            return;
        }
        System.out.println("[TagRepositoryEditor] Saving all");
        printRepository();
        if (ignoreChanges) {
            return;
        }
        odtp.runAsync(() -> {
            try {
                client.setTagRepository(repository);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Tag getSelectedTag() {
        int row = table.getSelectedRow();
        if (row == -1) {
            return null;
        }
        // The selected row indexes sortedList directly, because that list backs the model.
        return sortedList.get(row);
    }

    /**
     * Clears the selection and makes a tag with the default name and background at index 0. It
     * reports the tag to the client synchronously, then adds it to the repository. If tagCreated
     * fails, the error is printed and the tag is still added locally.
     */
    public void createNewTag() {
        if (client != null && !client.getPermissions().canManageTags()) {
            return;
        }
        table.getSelectionModel().clearSelection();
        Tag tag = new Tag(Language.get("NEW_TAG"), TagPainter.getDefaultTagBackground());
        tag.setIndex(0);
        try {
            client.tagCreated(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        repository.updateTag(tag);

        // Row 0 is selected because the new tag was given index 0.
        table.getSelectionModel().setSelectionInterval(0, 0);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            // Skips intermediate events while the selection is still being dragged, so the hook
            // gets one call per settled selection.
            return;
        }
        Tag tag = getSelectedTag();
        if (tag != null) {
            notifyTagSelected(tag);
        }
    }

    /**
     * Empty by default; subclasses override it to react to a selected tag.
     */
    protected void notifyTagSelected(Tag tag) {

    }

    private void printRepository() {
        System.out.println();
        for (Tag tag : repository.getTags()) {
            System.out.println(tag);
        }
    }

    public void removeTag(Tag selectedTag) {
        if (client != null && !client.getPermissions().canManageTags()) {
            return;
        }
        // The local removal happens at once and is not held back by ignoreChanges; the client is
        // told asynchronously afterwards.
        repository.removeTag(selectedTag);
        printRepository();
        odtp.runAsync(() -> {
            try {
                client.tagDeleted(selectedTag);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Column 0 returns one shared ColorCircle that is repainted for each cell. It takes the
     * label's background, so the selection highlight still shows. Other columns return the label
     * with its border cleared.
     */
    static class TagEditorCellRenderer extends DefaultTableCellRenderer {
        final ColorCircle colorPainter = new ColorCircle();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setBorder(SHBorderFactory.createEmptyBorder());
            if (column == 0) {
                // The cast holds because column 0 uses an identity supplier, so its cell value is
                // the Tag itself.
                Tag tag = (Tag) value;
                colorPainter.color = tag.getColor();
                colorPainter.setBackground(label.getBackground());
                return colorPainter;
            }
            return label;
        }
    }

    public static class ColorCircle extends JPanel {
        public Color color;

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            int w = getWidth();
            int h = getHeight();

            int size = SHLF.scale(16);
            g.setColor(color);
            // Centres the circle; for example, a 32x24 cell with size 16 puts the origin at (8,
            // 4). The darker outline is then drawn over the same bounds.
            g.fillArc((w - size) / 2, (h - size) / 2, size, size, 0, 360);
            g.setColor(color.darker());
            g.drawArc((w - size) / 2, (h - size) / 2, size, size, 0, 360);
        }
    }

    /**
     * Carries only the dragged row number; getTransferData returns it whatever flavour is asked
     * for.
     */
    static class RowTransferable implements Transferable {
        private final int row;
        private final DataFlavor flavor;

        public RowTransferable(int row, DataFlavor flavor) {
            this.row = row;
            this.flavor = flavor;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{flavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(this.flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) {
            return row;
        }
    }

    public class TableRowTransferHandler extends TransferHandler {
        /**
         * canImport accepts only drops onto this same table carrying this flavour, so drags from
         * elsewhere are refused.
         */
        private final DataFlavor localObjectFlavor = new DataFlavor(Integer.class, "Integer Row Index");
        private JTable table = null;

        public TableRowTransferHandler(JTable table) {
            this.table = table;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            assert (c == table);
            // Only the first selected row travels in the transferable; importData reads the full
            // selection from the table itself.
            return new RowTransferable(table.getSelectedRow(), localObjectFlavor);
        }

        @Override
        public boolean canImport(TransferSupport info) {
            boolean b = info.getComponent() == table
                    && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
            // Cursor feedback is updated on every canImport call during the drag.
            table.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
            return b;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        public boolean importData(TransferSupport info) {
            JTable target = (JTable) info.getComponent();
            JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
            int index = dl.getRow();
            int max = table.getModel().getRowCount();
            // A drop row that is out of range is clamped to the end of the table.
            if (index < 0 || index > max) {
                index = max;
            }

            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            try {
                int rowFrom = (int) info.getTransferable().getTransferData(localObjectFlavor);
                // -1 means nothing was selected when the drag started; dropping a row onto its own
                // position changes nothing.
                if (rowFrom == -1 || rowFrom == index) {
                    return false;
                }

                // Selected rows are moved one at a time. For a row above the drop point, index is
                // lowered first because that row leaves the rows above it. row - iter allows for
                // earlier rows that have already moved away. For example, rows 1 and 2 dropped at
                // 5 give reorder(1, 4) and then reorder(1, 4).
                int[] rows = table.getSelectedRows();
                int iter = 0;
                for (int row : rows) {
                    if (index > row) {
                        index--;
                        listModel.reorder(row - iter, index);
                    } else {
                        listModel.reorder(row, index);
                    }

                    index++;
                    iter++;
                }

                // Pulls index back inside the row count before selecting it.
                while (index >= listModel.getRowCount()) {
                    index--;
                }
                target.getSelectionModel().addSelectionInterval(index, index);

                // Renumbers every tag from its position in the backing list. The new index is
                // written to the repository's instance, found by UUID. The list is then re-sorted
                // and the whole repository is saved.
                index = 0;
                for (Tag tag : listModel.getBackingList()) {
                    repository.getTagByUUID(tag.getTagUUID()).setIndex(index++);
                }
                sortedList.doFullSort();
                saveAll();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void exportDone(JComponent c, Transferable t, int act) {
            // The cursor is reset here only after a move; importData resets it on the drop side.
            if (act == TransferHandler.MOVE) {
                table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }
}
