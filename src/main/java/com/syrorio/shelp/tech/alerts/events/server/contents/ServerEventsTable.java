/*
 * Shows the alerts of one group in a single-column JTable, whose SimpleTableModel is built over
 * the group's element list. Clicks and select-all in the table are also routed through the
 * selection model of the shared groups list, so selections made across several group tables stay
 * consistent. Once a selection change has finished adjusting, the groups list is notified.
 * Dragging exports the selected server events together with their owning group as an
 * AlertTransferable that supports only the move action. The model-change callbacks are empty, so
 * they do not refresh this table.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.dnd.AlertTransferable;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class ServerEventsTable
                implements AlertModelChangeListener
{

    private SimpleTableModel model;

    private SHJTable table;

    private AlertPanelListener accessPanelListener;

    private ResourceContainerGroup group;

    /**
     * Table rows are looked up in this list by index in getSelectedAlerts and select, so a row
     * number is used as a position in this list.
     */
    private SimpleList<ResourceContainer> alertList;

    private ServerEventsGroupPanel tableGroupPanel;

    public ServerEventsTable(ServerEventsTreeModel model, ResourceContainerGroup group,
                             AlertPanelListener accessPanelListener,
                             ServerEventsGroupPanel tableGroupPanel)
    {
        this.accessPanelListener = accessPanelListener;
        this.alertList = group.getElements();
        this.tableGroupPanel = tableGroupPanel;
        this.group = group;
        // initUI creates the table, so it must run before drag support is set up on that table
        // below.
        initUI();

        table.setDragEnabled( true );
        table.setTransferHandler( new AlertTableTransferHandler() );
    }

    public SHJTable getRootComponent()
    {
        return table;
    }

    private void initUI()
    {
        // Describes one column over Alert, with an empty property name and a localized name
        // heading.
        TableStructure ts = TableStructure.createTableStructure( Alert.class, new String[] { "" },
                        new String[] { Language.get( "ALERT_NAME" ) } );

        model = new SimpleTableModel( alertList, ts );
        table = new SHJTable( model )
        {
            @Override public void changeSelection( int rowIndex, int columnIndex, boolean toggle, boolean extend )
            {
                // The shared selection model is updated first, with this panel as the source, so
                // it can decide whether to add to or replace the selection in other groups. Only
                // then does the table apply the change to its own rows.
                SelectionUtil<ResourceContainerGroup, ResourceContainer> model = tableGroupPanel.getGroupsList()
                                .getSelectionModel();
                // This bit of code involves the tricky logic of deciding whether we are
                // adding to current selection or overriding it!
                model.changeSelection( tableGroupPanel, rowIndex, toggle, extend );

                super.changeSelection( rowIndex, columnIndex, toggle, extend );
            }

            @Override protected boolean processKeyBinding( final KeyStroke ks, final KeyEvent e, final int condition,
                                                           final boolean pressed )
            {
                // Extra handling runs only when the key was actually consumed by a binding.
                boolean result = super.processKeyBinding( ks, e, condition, pressed );
                if ( result )
                {
                    InputMap map = getInputMap( condition );
                    ActionMap am = getActionMap();

                    if ( map != null && am != null && isEnabled() )
                    {
                        Object binding = map.get( ks );
                        // When the handled key is bound to "selectAll", the groups list also
                        // selects the rows in every other group panel, so select-all covers all
                        // the tables and not just this one.
                        if ( binding.equals( "selectAll" ) )
                        {
                            tableGroupPanel.getGroupsList().selectAllExceptIn( tableGroupPanel );
                        }
                    }
                }
                return result;
            }
        };
        table.getSelectionModel().addListSelectionListener( new AlertSelectionListener() );

        // The base height of 26 is scaled by the look and feel so that rows grow with the display
        // scale.
        table.setRowHeight( QuaneVikLookAndFeel.scale( 26 ) );

        table.setDefaultRenderer( Object.class, new ServerEventsTableRenderer( tableGroupPanel ) );
    }

    class AlertSelectionListener
                    implements ListSelectionListener
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void valueChanged( ListSelectionEvent e )
        {
            // Intermediate events, for example while the mouse drags a selection, are skipped, so
            // the groups list is notified once when the selection settles.
            if ( e.getValueIsAdjusting() )
                return;
            tableGroupPanel.getGroupsList().notifySelectionChange();
        }
    }

    /**
     * The change callbacks in this class do nothing, and the table is not refreshed through them.
     */
    @Override public void groupsRemoved( ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren,
                                         int[] removedIndices )
    {
    }

    @Override public void groupsAdded( ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren,
                                       int[] insertedIndices )
    {
    }

    @Override public void groupsChanged( ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren,
                                         int[] insertedIndices )
    {
    }

    @Override public void machinesChanged( ResourceContainerGroup parent, ResourceContainer[] inserted,
                                           ResourceContainer[] removed, ResourceContainer[] updated,
                                           Machine.MachineChanges updateResults )
    {
    }

    public boolean isEmpty()
    {
        return alertList.size() == 0;
    }

    /**
     * Reads column 0 of each selected row through the table and keeps only Alert values. For
     * example, if rows {0, 2} are selected and row 2 holds a non-Alert, the result has one entry.
     */
    public static Alert[] getSelectedAlerts( JTable table )
    {
        int[] selectedRows = table.getSelectedRows();

        ArrayList<Alert> selectedAlerts = new ArrayList<Alert>();
        for ( int i = 0; i < selectedRows.length; i++ )
        {
            Object selection = table.getValueAt( selectedRows[ i ], 0 );
            if ( selection instanceof Alert )
            {
                selectedAlerts.add( (Alert) selection );
            }
        }

        return selectedAlerts.toArray( new Alert[] {} );
    }

    /**
     * Reads each selected row from alertList by position and skips rows beyond the list size, for
     * example row 4 when the list holds 3 items. Entries that are not ServerEvents are also
     * skipped. The result may therefore be shorter than the selection, or empty.
     */
    public ResourceContainer[] getSelectedAlerts()
    {
        int[] selectedRows = table.getSelectedRows();

        ArrayList<ResourceContainer> selectedAlerts = new ArrayList<ResourceContainer>();
        for ( int i = 0; i < selectedRows.length; i++ )
        {
            if ( i < selectedRows.length )
            {
                int size = alertList.size();
                if ( selectedRows[ i ] < size )
                {
                    Object selection = alertList.get( selectedRows[ i ] );
                    if ( selection instanceof ServerEvent )
                    {
                        selectedAlerts.add( (ServerEvent) selection );
                    }
                }
            }

        }
        return selectedAlerts.toArray( new ResourceContainer[] {} );
    }

    @Override public void filterProcessorChanged()
    {
    }

    public void select( ResourceContainer alert )
    {
        // Replaces the current selection with the single row at the alert's position in alertList.
        int index = alertList.indexOf( alert );
        table.getSelectionModel().setSelectionInterval( index, index );
    }

    class AlertTableTransferHandler
                    extends TransferHandler
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public int getSourceActions( JComponent c )
        {
            // Only move is offered as a drag action, so copy drags are not started from this
            // table.
            return TransferHandler.MOVE;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings( "unchecked" )
        @Override
        public Transferable createTransferable( JComponent c )
        {
            // The payload is built from the selection at the moment the drag starts and is tagged
            // with this table's group as the source.
            ResourceContainer[] selectedAlerts = getSelectedAlerts();
            TransferEntry<ResourceContainerGroup, ResourceContainer> entry = new TransferEntry<ResourceContainerGroup, ResourceContainer>(
                            group, selectedAlerts );

            return new AlertTransferable( new TransferEntry[] { entry } );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void exportDone( JComponent c, Transferable t, int action )
        {
        }
    }
}
