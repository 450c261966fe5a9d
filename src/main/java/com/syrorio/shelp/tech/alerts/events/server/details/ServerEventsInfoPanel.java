/*
 * Shows and edits a single ServerEvent: a flag icon, an editable title, a description and a table
 * for choosing log events. The widgets are built lazily on the first initPanelWith call, and each
 * call then loads the event's name and its stored log event IDs into them. Releasing the mouse on
 * the table writes the chosen IDs back into the event. Both that and a finished title edit call
 * alertModified on the optional details panel. The TechClient and MachineTreeModel setters have
 * empty bodies.
 */
package com.syrorio.shelp.tech.alerts.events.server.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.events.server.ServerEventsDetailsPanel;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.ui.SelectEventTable;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

@SuppressWarnings("serial")
public class ServerEventsInfoPanel extends GbPanel implements JEditableLabel.EditListener {
	
	
	private JEditableLabel		title = new JEditableLabel(true);		
	
	private ServerEvent	alert;
	
	private JLabel					alertIconLabel;
	private Cursor					iBeam = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
	
	private ServerEventsDetailsPanel 		detailsPanel; // may be null
	private JPanel					selectEventsPanel;
	private SelectEventTable 		eventsTable;	
	
	/**
	 * Set true by the constructor so that initUI runs only once, inside the first initPanelWith.
	 */
	private boolean						first = false;
	
	
	public void setTechClient(TechClient client) {
		
	}
	
	
	public void setMachineTreeModel(MachineTreeModel machines) {
		
	}
	
	
	public ServerEventsInfoPanel(ServerEventsDetailsPanel detailsPanel) {
		super(new Insets(0,0,0,0));
		
		this.detailsPanel = detailsPanel;
		first = true;
	}
	
	
	private void initUI() {
		
		QuaneVikEventRepository.getRepository().getAllEventInstances();
		// Row counter: the icon and title share row 0, the description takes row 1 and the events
		// table takes row 2.
		int Y = 0;
		eventsTable = new SelectEventTable(Language.DEFLANG);
		
		eventsTable.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// The event shown at this moment receives the table's selection; initPanelWith
				// sets the alert before the table can be clicked.
				alert.setLogEventIDs(eventsTable.getSelectedEventIDs());
				if (detailsPanel != null) {
					detailsPanel.alertModified();
				}
			}
		});
		
		// The table's view is taken out of its scroll pane and added to this panel directly.
		JComponent c = (JComponent) ((JScrollPane) eventsTable.getScrollPaneComponent()).getViewport().getView();
		c.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
		
		title.setBorder(SHBorderFactory.createEmptyBorder(3,0,3,3));
		
		String tag = "images/svg/alert-flags/blue-down.svg,24";
		alertIconLabel = new JLabel(ImageLoader.getImageIcon(tag));
		
		JLabel descriptionLabel = new JWrapLabel(Language.get("LOGGING_UI_SELECT_EVENTS_DESC"));		
		
		
		add(alertIconLabel, 	0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, 	GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
		add(title, 		1, Y++, 3, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(3,0,3,3));
		add(descriptionLabel,0, Y++, 4, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
		add(c, 	0,	Y++,4,1,1,1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);		
		if (detailsPanel != null) {
			// The details panel is registered before this panel, so both hear title edits.
			title.addListener(detailsPanel);
		}
		title.addListener(this);
		title.setFont(SHStyle.largeFont);
		
		
		
		title.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) { }

			@Override
			public void mousePressed(MouseEvent e) { }

			@Override
			public void mouseReleased(MouseEvent e) { }

			@Override
			public void mouseEntered(MouseEvent e) {
				title.setCursor(iBeam);
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// No cursor reset happens if the exit point still lies inside the title's bounds.
				if (title.getBounds().contains(e.getPoint()))
					return; 
				
				// A null cursor makes the label use its parent's cursor again.
				title.setCursor(null);
				
			}
			
		});
	}
	
	
	public void initPanelWith(ServerEvent alert) {
		// Only the first call builds the UI; later calls just refill it.
		if (this.first) { // first init
			first = false;
			initUI();
		}
		
		this.alert = alert;
		String tag = "images/svg/alert-flags/blue-down.svg,24";
		
		alertIconLabel.setIcon(ImageLoader.getImageIcon(tag));
		alertIconLabel.repaint();
		
		// The "<html>" prefix makes the label render the name as HTML.
		this.title.setText("<html>"+alert.getName().getName());
		
		// The table's selection is replaced by the IDs stored on the new event.
		eventsTable.setSelectedEvents(alert.getLogEventIDs());
		
		repaint();
	}
	
	
	@Override
	public void editableLabelValueSet(String newValue) {
		if (this.detailsPanel != null) {
			this.detailsPanel.alertModified();
		}
	}

	@Override
	public void editableLabelStartEdit() {
	}


	/**
	 * Requires initPanelWith to have run at least once, because the table is created there.
	 */
	public LogEvent[] getSelectedEvents() {
		return this.eventsTable.getSelectedEventInstances();
	}
}
