/*
 * Edits a single server-event alert through three views that toggle buttons switch between: an
 * info panel, a filter editor and an action-target selector. initUI creates the three content
 * panels, wraps each in a scroll pane and pairs them with their buttons before the base
 * initialisation runs. When an alert is shown, initUIForSingleAlert loads it into the info panel,
 * passes the chosen events to the filter and target editors, and restores the stored target and
 * filters. Filter actions and target changes both lead to alertModified, which writes the current
 * filters and target back into the ServerEvent before the base handling runs. setTechClient hides
 * the editing controls when the user lacks the permission to manage server events.
 */
package com.syrorio.shelp.tech.alerts.events.server;

import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.targets.runtool.RunToolTarget;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.AbstractAlertsDetailsPanel;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.events.server.details.ServerEventsInfoPanel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUIListener;
import utils.loggingframework.ui.SelectTargetComponent;
import utils.loggingframework.ui.SpecifyFiltersUI;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerEventsDetailsPanel
        extends AbstractAlertsDetailsPanel
        implements SimpleMachineGroupList.ButtonClickListener, TargetUIListener
{

    @Override public void setTechClient( TechClient techClient )
    {
        // infoPanel is only created in initUI, so this method depends on initUI having run first;
        // if it has not, the next line fails on a null reference.
        super.setTechClient( techClient );
        infoPanel.setTechClient( techClient );
        infoPanel.setMachineTreeModel( super.machineModel );

        // A single permission flag decides whether the delete, save and active controls are shown.
        // Without that permission the panel can still be viewed but offers no way to change the
        // alert.
        final boolean canManageAlerts = techClient.getPermissions().canManageServerEvents();
        deleteButton.setVisible( canManageAlerts );
        saveButton.setVisible( canManageAlerts );
        activeButton.setVisible( canManageAlerts );
        activeLabel.setVisible( canManageAlerts );
    }

    private JComponent[] viewPanels;

    private GbPanel filtersPanel;
    private GbPanel actionsPanel;
    private JScrollPane infoPanelScrollPane;
    private JScrollPane filtersScrollPane;
    private JScrollPane actionsScrollPane;

    JToggleButton infoViewButton;
    JToggleButton filterButton;
    JToggleButton actionButton;

    private ServerEventsInfoPanel infoPanel;
    private SpecifyFiltersUI filterUI;
    private SelectTargetComponent targetUI;


    public ServerEventsDetailsPanel( final MachineTreeModel machineModel,
                                     final AlertPanelListener alertPanelListener )
    {
        super( machineModel, alertPanelListener );
    }

    @Override public void initUI()
    {
        // The three content panels must exist before they are wrapped in scroll panes below;
        // otherwise each JScrollPane would get a null view.
        initInfoPanel();
        initFiltersPane();
        initActionsPanel();

        infoViewButton = new JToggleButton( ImageLoader.getImageIcon( "images/svg/general/spanner-dark.svg,16" ) );
        filterButton = new JToggleButton( ImageLoader.getImageIcon( "images/svg/general/funnel.svg,16" ) );
        actionButton = new JToggleButton( ImageLoader.getImageIcon( "images/svg/users/runner.svg,16" ) );

        infoViewButton.setToolTipText( Language.get( "SERVER_EVENT_VIEW_TOOLTIP" ) );
        filterButton.setToolTipText( Language.get( "SERVER_EVENT_FILTER_TOOLTIP" ) );
        actionButton.setToolTipText( Language.get( "SERVER_EVENT_ACTION_TOOLTIP" ) );

        infoPanelScrollPane = new JScrollPane( infoPanel );
        infoPanelScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        infoPanelScrollPane.setBorder( SHBorderFactory.createEmptyBorder() );

        filtersScrollPane = new JScrollPane( filtersPanel );
        filtersScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        filtersScrollPane.setBorder( SHBorderFactory.createEmptyBorder() );


        actionsScrollPane = new JScrollPane( actionsPanel );
        actionsScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        actionsScrollPane.setBorder( SHBorderFactory.createEmptyBorder() );

        // All three views scroll vertically by the same unit and block steps, so switching views
        // keeps the scrolling behaviour the same.
        infoPanelScrollPane.getVerticalScrollBar().setUnitIncrement( SHStyle.SCROLL_UNIT_INCREMENT );
        infoPanelScrollPane.getVerticalScrollBar().setBlockIncrement( SHStyle.SCROLL_BLOCK_INCREMENT );
        filtersScrollPane.getVerticalScrollBar().setUnitIncrement( SHStyle.SCROLL_UNIT_INCREMENT );
        filtersScrollPane.getVerticalScrollBar().setBlockIncrement( SHStyle.SCROLL_BLOCK_INCREMENT );
        actionsScrollPane.getVerticalScrollBar().setUnitIncrement( SHStyle.SCROLL_UNIT_INCREMENT );
        actionsScrollPane.getVerticalScrollBar().setBlockIncrement( SHStyle.SCROLL_BLOCK_INCREMENT );

        // Buttons and panes are paired by position in these arrays: infoViewButton shows the info
        // pane, filterButton the filters pane and actionButton the actions pane. Reordering one
        // array without the other mismatches them.
        setViewButtons( new AbstractButton[] {
                        infoViewButton,
                        filterButton,
                        actionButton },
                        new JComponent[] { infoPanelScrollPane,
                                        filtersScrollPane,
                                        actionsScrollPane } );

        // The base initialisation runs last, after the view buttons and their panes have been
        // registered.
        super.initUI();
    }

    @Override public void alertModified()
    {
        // The filter and target editors are first given the info panel's current event selection.
        // Only then are the filters and the target read, so the values stored match that
        // selection.
        filterUI.setEvents( infoPanel.getSelectedEvents() );
        targetUI.setLogEventsToTarget( infoPanel.getSelectedEvents() );

        // Expects the displayed alert to be a ServerEvent; any other alert type would throw a
        // ClassCastException here.
        final ServerEvent se = (ServerEvent) alert;
        se.setFilters( filterUI.getFilters() );
        se.setTarget( targetUI.getSelectedAbstractTarget() );

        super.alertModified();
    }

    private void initFiltersPane()
    {
        filtersPanel = new GbPanel();
        // Every filter action calls alertModified, so the alert is updated after each individual
        // filter edit rather than only on save.
        filterUI = new SpecifyFiltersUI( Language.DEFLANG, SHStyle.INSTANCE, new ActionListener() {
            @Override public void actionPerformed( final ActionEvent e )
            {
                alertModified();
            }
        } );

        // Info + Description
        JLabel nameLabel = new JLabel( Language.get( "LOGGING_UI_FILTER_EVENTS_DESC" ) );
        nameLabel.setIcon( ImageLoader.getImageIcon( "images/svg/general/funnel.svg,16" ) );
        nameLabel.setIconTextGap( 8 );

        // The description label keeps its natural size (fill NONE), while the filter editor below
        // it is added with fill BOTH and takes up the remaining space.
        filtersPanel.add( nameLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets( 10, 3, 10, 3 ) );

        filtersPanel.add( filterUI.getRootComponent(), 0, 2, 2, 1, 1,
                        100, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 3, 3, 3, 3 ) );

    }

    private void initInfoPanel(
                    )
    {
        infoPanel = new ServerEventsInfoPanel( this );
    }

    private void initActionsPanel(
                                   )
    {
        // This panel is registered as the TargetUIListener, so a target change calls targetChanged
        // and, through it, alertModified.
        targetUI = new SelectTargetComponent( Language.DEFLANG, this, SHStyle.INSTANCE,
                        false ) {
            // Removes RunToolTarget instances from the offered targets and keeps the order of the
            // rest; for example [A, RunToolTarget, B] becomes [A, B].
            @Override protected AbstractTarget[] filterTargetInstances( final AbstractTarget[] instances )
            {
                ArrayList<AbstractTarget> finalList = new ArrayList<>();
                for ( AbstractTarget target : instances )
                {
                    if ( !( target instanceof RunToolTarget ) )
                    {
                        finalList.add( target );
                    }
                }
                return finalList.toArray( new AbstractTarget[ 0 ] );
            }
        };

        actionsPanel = new GbPanel();
        JLabel desc = new JLabel( Language.get( "LOGGING_UI_SELECT_TARGET_DESC" ) );
        desc.setIcon( ImageLoader.getImageIcon( "images/svg/users/runner.svg,16" ) );
        desc.setIconTextGap( 8 );

        actionsPanel.add( desc, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets( 10, 3, 10, 3 ) );

        actionsPanel.add( targetUI.getComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ) );
    }

    /**
     * Alerts that are not ServerEvents get only the base initialisation; the event-specific views
     * are left as they were.
     */
    @Override protected void initUIForSingleAlert( final ResourceContainer alert )
    {
        super.initUIForSingleAlert( alert );
        if ( alert instanceof ServerEvent )
        {
            // The info panel must be loaded first, because the next two calls read its selected
            // events. The events are handed over before the stored target and filters are loaded
            // into the editors.
            infoPanel.initPanelWith( (ServerEvent) alert );
            filterUI.setEvents(  infoPanel.getSelectedEvents() );
            targetUI.setLogEventsToTarget( infoPanel.getSelectedEvents() );
            targetUI.load( ( (ServerEvent) alert ).getTarget() );
            filterUI.loadFromExistingFilters( ( (ServerEvent) alert ).getFilters() );
        }
    }

    @Override public void buttonClicked( Object comp )
    {
        // The clicked component is expected to be a String; any other type throws a
        // ClassCastException.
        alertPanelListener.showMachineInUI( (String) comp );
    }

    /**
     * Whether the target choice is complete has no effect on this panel; only targetChanged
     * triggers an update.
     */
    @Override public void targetUIComplete()
    {
    }

    @Override public void targetUIIncomplete()
    {
    }

    @Override public void targetChanged()
    {
        // A target change is saved to the alert in the same way as a filter edit, through
        // alertModified.
        alertModified();
    }

    /**
     * Group structure changes cause no action in this details panel.
     */
    @Override public void groupsChanged( ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren,
                                         int[] insertedIndices )
    {
    }
}
