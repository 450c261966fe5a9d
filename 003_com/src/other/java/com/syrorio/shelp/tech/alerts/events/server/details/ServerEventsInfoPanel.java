/*
 * Shows one server event for editing: an icon, an editable title, a description and a table for
 * choosing log events. The components are built lazily by initUI on the first initPanelWith call,
 * guarded by the first flag. Each initPanelWith call then replaces the current event and refreshes
 * the icon, title and table selection from it. Releasing the mouse on the table writes the
 * selected log event IDs back into the current event, and both that and a title edit call
 * alertModified on the details panel when one was given.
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
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerEventsInfoPanel extends GbPanel implements JEditableLabel.EditListener
{
	private JEditableLabel title = new JEditableLabel(true);

	private ServerEvent alert;
	private JLabel alertIconLabel;
	
	/**
	 * Text cursor shown while the pointer is over the title, hinting that it can be edited.
	 */
	private Cursor iBeam = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

	private ServerEventsDetailsPanel detailsPanel;
	
	private JPanel selectEventsPanel;
	private SelectEventTable eventsTable;

	/**
	 * The constructor sets this to true; the first initPanelWith clears it so the UI is built
	 * exactly once.
	 */
	private boolean first = false;

	public void setTechClient(TechClient techClient){}
	
	public void setMachineTreeModel(MachineTreeModel model){}
	
	/**
	 * detailsPanel may be null, and every use checks for that; no components exist until
	 * initPanelWith runs, so getSelectedEvents needs it to have been called first.
	 */
	public ServerEventsInfoPanel(ServerEventsDetailsPanel detailsPanel)
	{
		super(new ScaledInsets(0, 0, 0, 0));

		this.detailsPanel = detailsPanel;

		first = true;
	}

	/**
	 * Lays out three grid rows: row 0 holds the icon in column 0 and the title across columns 1 to
	 * 3, row 1 the description across all four, and row 2 the table view.
	 */
	private void initUI(){
		QuaneVikEventRepository.getRepository().getAllEventInstances();

		int Y = 0;
		eventsTable = new SelectEventTable();
		// The listener reads the alert field; initUI runs from inside initPanelWith, so the field
		// is set before any user can release the mouse on the table.
		eventsTable.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				alert.setLogEventIDs(eventsTable.getSelectedEventIDs());
				if (detailsPanel != null)
					detailsPanel.alertModified();
			}
		});

		// Adds the view inside the table's scroll pane rather than the scroll pane itself, with
		// its border removed; the cast requires getScrollPaneComponent to return a JScrollPane.
		JComponent componentInScrollPane = (JComponent) 
			((JScrollPane) eventsTable.getScrollPaneComponent()).getViewport().getView();
		componentInScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		
		title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));

		alertIconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));

		JLabel descriptionLabel = new JWrapLabel(Language.get("LOGGING_UI_SELECT_EVENTS_DESC"));

		add(alertIconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 3));
		// The post-increment places the title on row 0, the same row as the icon added with the
		// unchanged Y, and moves Y to 1.
		add(title, 1, Y++, 3, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 0, 3, 3));
		add(descriptionLabel, 0, Y++, 4, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 8, 0, 3));
		add(componentInScrollPane, 0, Y++, 4, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

		// Both the details panel and this panel listen to the title, so a title edit reaches the
		// details panel through each of them.
		if (detailsPanel != null){
			title.addListener(detailsPanel);		
		}
		title.addListener(this);

		title.setFont(SHStyle.largeFont);
		title.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent e) { }

			public void mousePressed(MouseEvent e) { }

			public void mouseReleased(MouseEvent e) { }

			public void mouseEntered(MouseEvent e)
			{
				title.setCursor(iBeam);
			}

			// Keeps the text cursor when the exit point still lies within the title's bounds.
			public void mouseExited(MouseEvent e)
			{
				if (title.getBounds().contains(e.getPoint()))
				{
					return;
				}

				title.setCursor(null);
			}
		});
	}


	public void initPanelWith(ServerEvent alert)
	{
		if (first){
			first = false;
			initUI();
		}


		this.alert = alert;
		alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));
		alertIconLabel.repaint();
		
		// The html prefix makes the label render the name as HTML; the event's name must be
		// non-null here.
		title.setText("<html>" + alert.getName().getName());

		eventsTable.setSelectedEvents(alert.getLogEventIDs());
		
		repaint();
	}

	
	/**
	 * The new text is ignored; only the modification is reported.
	 */
	public void editableLabelValueSet(String newValue)
	{
		if (detailsPanel != null)
			detailsPanel.alertModified();
	}

	public void editableLabelStartEdit()
	{
	}

	public LogEvent[] getSelectedEvents(){
		return eventsTable.getSelectedEventInstances();
	}
}
