/*
 * Shows and edits one server event chosen elsewhere: an icon, an editable title holding the
 * event's name, a short description and a table for picking log events. The widgets are built
 * lazily by the first initPanelWith call, so setEnabled and getSelectedEvents need that call to
 * have happened. Releasing the mouse on the event table writes the selected event IDs back into
 * the current event. Both that and a title edit notify the details panel through alertModified.
 * Title and table editability come from the permission read in setTechClient, which must run
 * before the first initPanelWith or be followed by another setEnabled call.
 */
package com.syrorio.shelp.tech.alerts.events.server.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.events.server.ServerEventsDetailsPanel;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.ui.SelectEventTable;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Displays basic alert attributes for a particular alert (as selected in the main table).
 */
public class ServerEventsInfoPanel extends GbPanel implements JEditableLabel.EditListener {
  /**
   * Shows the event's name; this panel and, when present, the details panel listen to its edits.
   */
  private JEditableLabel title = new JEditableLabel(true);

  private ServerEvent alert;

  private JLabel alertIconLabel;

  private Cursor iBeam = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

  private ServerEventsDetailsPanel detailsPanel;

  private SelectEventTable eventsTable;

  /**
   * True until the first initPanelWith builds the widgets, so initUI runs once.
   */
  private boolean first;

  /**
   * Stays false unless setTechClient grants the permission, leaving the title and table read-only.
   */
  private boolean canManageAlerts = false;

  public void setTechClient(TechClient techClient) {
    canManageAlerts = techClient.getPermissions().canManageServerEvents();
  }

  public void setMachineTreeModel(MachineTreeModel machineTree) {}

  public ServerEventsInfoPanel(ServerEventsDetailsPanel detailPanel) {
    super(new ScaledInsets(0, 0, 0, 0));

    detailsPanel = detailPanel;
    first = true;
  }

  private void initUI() {
    int Y = 0;

    QuaneVikEventRepository eventIDRepository = QuaneVikEventRepository.getRepository();

    eventIDRepository.getAllEventInstances();

    eventsTable = new SelectEventTable();

    // Copies the table's whole selection into the current event on each mouse release, then tells
    // the details panel the event changed.
    eventsTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent eve) {
        alert.setLogEventIDs(eventsTable.getSelectedEventIDs());
        if (detailsPanel != null)
          detailsPanel.alertModified();
      }
    });

    // Adds the view inside the table's scroll pane to the layout, not the scroll pane, after
    // clearing the view's border.
    JComponent scroller = (JComponent) ((JScrollPane) eventsTable.getScrollPaneComponent()).getViewport()
      .getView();
    scroller.setBorder(SHBorderFactory.createEmptyBorder());

    title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
    alertIconLabel = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.ALERT_NAME_RESET_YELLOW));

    JWrapLabel desc = new JWrapLabel(Language.get("LOGGING_UI_SELECT_EVENTS_DESC"));

    // Row 0 holds the icon and a title spanning three columns. Row 1 holds the description and row
    // 2 the table view, each across all four columns. The description and view both have weight 1,
    // so they share spare height.
    add(alertIconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 3));
    add(title, 1, Y++, 3, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 0, 3, 3));
    add(desc, 0, Y++, 4, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 8, 0, 3));
    add(scroller, 0, Y++, 4, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

    if (detailsPanel != null)
      title.addListener(detailsPanel);

    title.addListener(this);

    title.setFont(SHStyle.largeFont);

    // Show a text cursor while hovering over the title:
    title.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent eve) {}

      public void mousePressed(MouseEvent eve) {}

      public void mouseReleased(MouseEvent eve) {}

      public void mouseEntered(MouseEvent e) {
        title.setCursor(iBeam);
      }

      public void mouseExited(MouseEvent eve) {
        if (title.getBounds().contains(eve.getPoint()))
          return;

        title.setCursor(null);
      }
    });

    // Applies the permission from setTechClient to the widgets just built.
    setEnabled(canManageAlerts);
  }

  /**
   * Uses eventsTable, so it needs the widgets from the first initPanelWith.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    title.setIsEditable(canManageAlerts);
    eventsTable.setEnabled(canManageAlerts);
  }

  public void initPanelWith(ServerEvent alert) {
    // Builds the widgets on first use only; later calls just load the new event.
    if (first) {
      first = false;
      initUI();
    }

    this.alert = alert;
    alertIconLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ALERT_NAME_RESET_YELLOW));

    alertIconLabel.repaint();

    // Requires a non-null event with a non-null name, since neither is checked here, unlike in the
    // table renderer.
    title.setText("<html>" + alert.getName().getName());

    // Loads the event's stored IDs into the table, the reverse of the copy made on mouse release.
    eventsTable.setSelectedEvents(alert.getLogEventIDs());
    repaint();
  }

  // ----------------------------- EditListener Methods ------------------------

  public void editableLabelStartEdit() {}

  /**
   * Only signals alertModified; the new title text is not written into the event here.
   */
  public void editableLabelValueSet(String newText) {
    if (detailsPanel != null)
      detailsPanel.alertModified();
  }

  /**
   * Returns the LogEvent instances currently selected in the table.
   */
  public LogEvent[] getSelectedEvents() {
    return eventsTable.getSelectedEventInstances();
  }
}
