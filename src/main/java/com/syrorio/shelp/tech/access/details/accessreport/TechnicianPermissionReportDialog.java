/*
 * Shows a read-only table of which technicians and technician groups can reach one machine, and
 * with which permissions. The constructor builds the UI, then fetches the report on the REPORTING
 * pool, sorts it and hands it to the SimpleList. The FilterWrapper feeds that list to the table
 * model. The NoContentsInfoPanel shows a progress message until the fetch succeeds. Filtering
 * combines the search text with a toggle that hides rows without machine access. Two renderers
 * draw column 0 as a name with an icon and columns 1 to 5 as check icons, and both take their
 * tooltips from getTooltipText.
 */
package com.syrorio.shelp.tech.access.details.accessreport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.TechThreadPool;
import com.syrorio.shelp.util.progress.SHProgressIcons;
import com.syrorio.shelp.util.swing.ShSearchTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHJTable;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class TechnicianPermissionReportDialog extends OKCancelDialogPanel implements MessageFieldHandler.FilterListener {

    private final AbstractGlassDialog dialog;
    /**
     * When false, rows whose canAccessMachine is false are hidden. The filter reads it on every
     * inclusion check.
     */
    private boolean showNoAccessUsers = false;

    private NoContentsInfoPanel contentsInfoPanel;
    private SHJTable table;
    
    private SimpleList<AccessRow> simpleList = new SimpleList<>();
    /**
     * Rejects no-access rows unless the toggle is on, then defers to the base text filter. After
     * showNoAccessUsers changes, setFilterText must be called again for the visible rows to
     * update.
     */
    private FilterWrapper<AccessRow> filterWrapper  = new FilterWrapper<AccessRow>(simpleList) {
        @Override
        protected boolean isIncluded(AccessRow object) {
            if (!TechnicianPermissionReportDialog.this.showNoAccessUsers && !(object.canAccessMachine())) {
                return false;
            }
            return super.isIncluded(object);
        }        
    };
    
    private ShSearchTextField filterField;
    /**
     * Assigned on the pool thread after the fetch, and stays null if the fetch throws.
     */
    private ArrayList<AccessRow> accessReportDetails;
    
    public TechnicianPermissionReportDialog(RootPaneContainer rpc, TechClient techClient, Machine machine) {
        super(Language.get("CLOSE"));
        // Runs before the background task is started, so contentsInfoPanel and the list model
        // exist when the task uses them.
        initUI();

        // The fetch runs off the calling thread. On any exception only the stack trace is printed,
        // setHasContents(true) is never reached, and the panel keeps showing its progress message.
        TechThreadPool.REPORTING.runImmediately(() -> {
            try {
                accessReportDetails = techClient.getAccessReportDetails(machine.getMachineID());
                // Sorting uses AccessRow.compareTo, so groups are listed first, then technicians,
                // each alphabetically ignoring case.
                Collections.sort(accessReportDetails);
                simpleList.setListContents(accessReportDetails);
                contentsInfoPanel.setHasContents(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        dialog = new AbstractGlassDialog(rpc, 600, this);
        dialog.setTitle(Language.get("ACCESS_REPORT_TITLE"));
        dialog.setVisible(true);
    }

    private void initUI() {
        FixedWidthPanel rootPanel = new FixedWidthPanel(new GridLayout(1, 1));
        rootPanel.setPreferredSize(new Dimension(QuaneVikLookAndFeel.scale(600), SHLF.scale(400)));

        contentsInfoPanel = new NoContentsInfoPanel(Language.get("ACCESS_REPORT_GOING"), SHProgressIcons.getCircularInfinite(SHProgressIcons.SIZE_24), false);

        table = new SHJTable();
        table.setRowHeight(SHStyle.ROW_HEIGHT);
        // Six columns: the name, then view, control, must-request-connection, must-request-screen
        // and must-request-control. The renderers cast each cell value to AccessRow and choose
        // what to draw from the column index.
        TableStructure<AccessRow> tableStructure = TableStructure.createIdentityTable(AccessRow.class, 6);
        int width = SHLF.scale(30);
        // The five permission columns get the same scaled width as both minimum and maximum, which
        // pins them at that width. The name column gets -1 in both arrays.
        tableStructure.setScaledMinWidths(new int[]{-1, width, width, width, width, width});
        tableStructure.setScaledMaxWidths(new int[]{-1, width, width, width, width, width});
        // Only the name column gets a non-zero alignment value; the permission columns use 0.
        tableStructure.setAlignment(new int[]{2, 0, 0, 0, 0, 0});
        SimpleTableModel<AccessRow> leftTableModel = new SimpleTableModel<>(filterWrapper, tableStructure);
        leftTableModel.assignToTable(table);

        BorderedTableCellRendererWrapper cellRenderer = new BorderedTableCellRendererWrapper(new AccessRowRenderer(), SHBorderFactory.createEmptyBorder(0, 2, 0, 2));
        // The same wrapped renderer is registered for AccessRow, String and Object, so it is
        // picked whatever column class the model reports.
        table.setDefaultRenderer(AccessRow.class, cellRenderer);
        table.setDefaultRenderer(String.class, cellRenderer);
        table.setDefaultRenderer(Object.class, cellRenderer);

        BorderedTableCellRendererWrapper headerRenderer = new BorderedTableCellRendererWrapper(new AccessHeaderRenderer(), SHBorderFactory.createEmptyBorder(0, 2, 0, 2));
        table.getTableHeader().setDefaultRenderer(headerRenderer);

        JToggleButton includeNoAccessButton = new JToggleButton(ImageLoader.getOverlayedIcon(ImageLoader.getImageIconDisabled(ClientSharedIcons.TECHNICIAN), ImageLoader.getImageIcon(TechnicianIcons.NO_ACCESS)));
        includeNoAccessButton.setToolTipText(Language.get("ACCESS_REPORT_SHOW_ALL"));
        // The toggle forwards its selected state, which refilters with the current search text.
        includeNoAccessButton.addActionListener(e -> setIncludeNoAccessUsers(includeNoAccessButton.isSelected()));

        filterField = new ShSearchTextField(Language.get("SEARCH_TREE_TEXT"));
        filterField.setFilterListener(this);

        JPanel filterPanel = new JPanel(new BorderLayout(SHLF.scale(16), 0));
        filterPanel.setBorder(SHBorderFactory.createCompoundBorder(
                SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR_LIGHT),
                SHBorderFactory.createEmptyBorder(0, 0, 10, 0)
        ));
        filterPanel.add(filterField, BorderLayout.CENTER);
        filterPanel.add(includeNoAccessButton, BorderLayout.EAST);
        SwingUtil.setHeight(filterField, QuaneVikLookAndFeel.scale(26));

        //   main table
        JScrollPane pane = new JScrollPane(table);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(filterPanel, BorderLayout.NORTH);
        panel.add(pane, BorderLayout.CENTER);

        // The table panel is wrapped by the info panel, which shows the progress message until the
        // fetch calls setHasContents(true).
        contentsInfoPanel.setContentsPanel(panel);
        rootPanel.add(contentsInfoPanel);

        setContent(rootPanel);
    }

    /**
     * Hands the unchanged search text back to the wrapper so that it filters again under the new
     * flag.
     */
    private void setIncludeNoAccessUsers(boolean showNoAccessUsers) {
        this.showNoAccessUsers = showNoAccessUsers;
        filterWrapper.setFilterText(filterField.getText());
    }

    @Override
    public void setFilter(String filter, boolean immediately) {
        filterWrapper.setFilterText(filter);
    }

    /**
     * Header cells for columns 1 to 5 get a centred permission icon and a tooltip; column 0 keeps
     * its text, left aligned.
     */
    private class AccessHeaderRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The single renderer instance is reused for every header cell, so the icon is cleared
            // first or the previous column's icon would stay on column 0.
            setIcon(null);
            if (column > 0) {
                setHorizontalAlignment(SwingConstants.CENTER);
                setToolTipText(getTooltipText(column));
                switch (column) {
                    case 1:
                        setIcon(ImageLoader.getImageIcon(TechnicianIcons.PERMISSION_VIEW));
                        break;
                    case 2:
                        setIcon(ImageLoader.getImageIcon(TechnicianIcons.PERMISSION_CONTROL2));
                        break;
                    case 3:
                        setIcon(ImageLoader.getImageIcon(TechnicianIcons.PERMISSION_CONNECT));
                        break;
                    case 4:
                        setIcon(ImageLoader.getImageIcon(TechnicianIcons.PERMISSION_SCREEN));
                        break;
                    case 5:
                        setIcon(ImageLoader.getImageIcon(TechnicianIcons.PERMISSION_CONTROL));
                        break;

                }
            } else {
                setHorizontalAlignment(SwingConstants.LEFT);
            }

            return component;
        }

    }
    
    /**
     * Shared by both renderers. Returns null for column 0 and for any index outside 1 to 5, which
     * removes the tooltip on those cells.
     */
    private String getTooltipText(int col) {
        switch (col) {
                    case 1:
                        return Language.get("MACHINE_VISIBLE");
                    case 2:
                        return Language.get("ADMIN_GROUP_CAN_CONTROL");
                    case 3:
                        return Language.get("ADMIN_GROUP_MUST_REQUEST_CONNECTION");
                    case 4:
                        return Language.get("ADMIN_GROUP_MUST_REQUEST_SCREEN");
                    case 5:
                        return Language.get("ADMIN_GROUP_MUST_REQUEST_CONTROL");

                }
        return null;
    }
    
    /**
     * Draws every body cell from the row's AccessRow. Column 0 gets a name and a type icon; the
     * other columns get only an icon.
     */
    private class AccessRowRenderer extends DefaultTableCellRenderer {

        /**
         * Sets an icon only when the row has machine access and on is true. Columns 1 and 2 use
         * the normal check icon; columns 3 to 5 use a greyed one. Each has a lighter variant for
         * selected rows. For example, an unselected granted row whose mustRequestScreen is true
         * shows the disabled OK icon in column 4.
         */
        private void getIconForPermission(AccessRow accessRow, boolean on, boolean isSelected, int col) {
            if (!(accessRow.canAccessMachine())) {
                setIcon(null);
            } else {
                if (on) {
                    if (col <= 2) { //view and control
                        if (isSelected) {
                            setIcon(ImageLoader.getImageIcon(ClientSharedIcons.OK_LIGHT));
                        } else {
                            setIcon(ImageLoader.getImageIcon(ClientSharedIcons.OK));
                        }
                    } else {
                        if (isSelected) {
                            setIcon(ImageLoader.getImageIconLightGrey(ClientSharedIcons.OK));
                        } else {
                            setIcon(ImageLoader.getImageIconDisabled(ClientSharedIcons.OK));
                        }
                    }
                } else {
                    setIcon(null);
                }
            }
            // Centres the shared label; column 0 must reset this itself.
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The superclass has set the text to the value's string form, so text and icon are
            // cleared. Permission columns show no text, and stale state from the reused label is
            // removed.
            setIcon(null);
            setText(null);

            setToolTipText(getTooltipText(column));
            AccessRow accessRow = (AccessRow) value;
            // A null cell returns the blank label, and the foreground logic below is skipped.
            if (accessRow == null) {
                return component;
            }
            switch (column) {
                case 0:
                    component.setText(accessRow.getName());

                    // Rows without machine access get the disabled variant of the technician or
                    // group icon.
                    if (accessRow.canAccessMachine()) {
                        if (accessRow.isTechnician()) {
                            setIcon(ImageLoader.getImageIcon(ClientSharedIcons.TECHNICIAN));
                        } else {
                            setIcon(ImageLoader.getImageIcon(TechnicianIcons.TECHNICIAN_GROUP));
                        }
                    } else {
                        if (accessRow.isTechnician()) {
                            setIcon(ImageLoader.getImageIconDisabled(ClientSharedIcons.TECHNICIAN));
                        } else {
                            setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.TECHNICIAN_GROUP));
                        }

                    }
                    // Set explicitly because getIconForPermission centres the same label when it
                    // draws other columns.
                    component.setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 1:
                    // The view column is on exactly when the row can access the machine.
                    getIconForPermission(accessRow, accessRow.canAccessMachine(), isSelected, column);
                    break;
                case 2:
                    // Permissions are null for no-access rows, so each flag check treats null as
                    // off; getIconForPermission would blank those cells anyway.
                    getIconForPermission(accessRow, (accessRow.getPermissions() != null && accessRow.getPermissions().canControlSessions()), isSelected, column);
                    break;
                case 3:
                    getIconForPermission(accessRow, (accessRow.getPermissions() != null && accessRow.getPermissions().mustRequestConnection()), isSelected, column);
                    break;
                case 4:
                    getIconForPermission(accessRow, (accessRow.getPermissions() != null &&  accessRow.getPermissions().mustRequestScreen()), isSelected, column);
                    break;
                case 5:
                    getIconForPermission(accessRow, (accessRow.getPermissions() != null &&  accessRow.getPermissions().mustRequestControl()), isSelected, column);
                    break;

            }

            // Selected rows always take the selection foreground. Unselected no-access rows are
            // drawn in the light example colour, and the rest in the normal table foreground.
            if (isSelected) {
                component.setForeground(UIManager.getColor("Table.selectionForeground"));
            } else {
                if (!accessRow.canAccessMachine()) {
                    component.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
                } else {
                    component.setForeground(UIManager.getColor("Table.foreground"));
                }
            }
            return component;
        }

    }
}
