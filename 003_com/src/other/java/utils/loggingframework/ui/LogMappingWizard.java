/*
 * Steps the user through building a log mapping on three cards of one CardLayout panel: a name and
 * event selection, then filters for those events, then one target. Both Next buttons and Done
 * route to actionPerformed. It passes the selected events on to the filter and target components
 * before switching card, and on Done it assembles a LogMappingImpl for the abstract done method,
 * while every Cancel calls cancelled. checkEventsEnabled recomputes both Next buttons from the
 * shared name field, event table and filter UI whenever one of them changes. Given an existing
 * mapping, the cards start filled from it.
 */
package utils.loggingframework.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.logmapping.LogMappingImpl;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUIListener;
import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

/**
 * Subclasses supply cancelled and done; the class is its own listener for the two Next buttons and
 * Done, telling them apart by event source.
 */
public abstract class LogMappingWizard implements ActionListener
{


	private JComponent rootComponent = new JPanel();
	private CardLayout rootCardLayout = new CardLayout();
	
	private JPanel selectTargetPanel;

	private JPanel selectEventsPanel;

	private JPanel specifyFiltersPanel;
		
	private ResourceBundle	bundle;	
	private JButton	nextToTargetsButton;

	private JButton	nextToFiltersButton;
	private JButton	doneButton;
		
	private JTextField nameField = new JTextField();

	private SelectEventTable eventsTable;	

	private SelectTargetComponent targetSelectComponent;

	private SwingStyleInterface style;

	/**
	 * Mapping passed to the constructor, or null for a new one; when set, its filters are reloaded
	 * into filterUI each time the events card is left.
	 */
	private LogMapping loadedMapping;

	private SpecifyFiltersUI filterUI;
	
	/**
	 * Called when the wizard has been cancelled by the user
	 */
	public abstract void cancelled();
	
	/**
	 * Called when the wizard is finished with a valid mapping
	 */
	public abstract void done(LogMapping mapping);
	

	/**
	 * bundle and style are stored before initUI because every panel builder reads labels and icons
	 * from them; a null mapping starts an empty wizard.
	 */
	public LogMappingWizard(ResourceBundle bundle, SwingStyleInterface style, LogMapping mapping)
	{
		this.bundle = bundle;
		this.style = style;
		initUI(mapping);
	}
		
	public Component getRootComponent()
	{
		return rootComponent;
	}		
	
		
	private void initUI(LogMapping mapping)
	{
		
		this.loadedMapping = mapping;
		
		rootComponent.setLayout(rootCardLayout);
			
		if(mapping == null)
		{
			initSelectTargetPanel(null);
			// The filter panel is built before the events panel because initSelectEventsPanel may
			// call checkEventsEnabled, which reads filterUI and nextToTargetsButton; the reverse
			// order would reach those fields while still null when a mapping is loaded.
			initSpecifyFilterPanel();
			initSelectEventsPanel(null, null);			
		}
		else
		{	
			// Only the first of the mapping's targets is loaded, so its target array must have at
			// least one element; Done likewise rebuilds the mapping with a single target.
			initSelectTargetPanel(mapping.getTargets()[0]);
			initSpecifyFilterPanel();			
			initSelectEventsPanel(mapping.getLogMappingDescription(), mapping.getLogEventIDs());
		}
			
		// CardLayout shows the first card added, so adding EVENT first makes the event step the
		// opening page; these names are the ones actionPerformed passes to show.
		rootComponent.add(selectEventsPanel, "EVENT");
		rootComponent.add(specifyFiltersPanel, "FILTER");
		rootComponent.add(selectTargetPanel, "TARGET");
		
		
		
	}
	

	
	
	/**
	 * Next on the events card needs a non-empty name and at least one selected event, so name "A"
	 * with zero events stays disabled; Next on the filter card follows filterUI.isComplete. Both
	 * are recalculated together, so any caller reacting to one input refreshes both buttons.
	 */
	private void checkEventsEnabled()
	{
		
		if(eventsTable.getSelectedEventIDs() == null || eventsTable.getSelectedEventIDs().length ==0
			  || nameField.getText().length() == 0)
		{
			nextToFiltersButton.setEnabled(false);
		}
		else
		{
			nextToFiltersButton.setEnabled(true);
		}
		
		nextToTargetsButton.setEnabled(filterUI.isComplete());
		
	}
	
	private void initSpecifyFilterPanel() 
	{

		specifyFiltersPanel = new JPanel(new BorderLayout());
		
		// The filter UI's callback feeds back into checkEventsEnabled, so the filter card's Next
		// tracks the filters' completeness as they are edited.
		filterUI = new SpecifyFiltersUI(bundle, style, new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				checkEventsEnabled();			
			}		
		});
		 
		GbPanel headerPanel = new GbPanel();
		
		JLabel nameLabel = new JLabel(bundle.getString("LOGGING_UI_FILTER_EVENTS_DESC"));
		nameLabel.setIcon(style.getImageIcon(LoggingIcons.LOG_FILTER_LARGE));
		nameLabel.setIconTextGap(8);		

		headerPanel.add(nameLabel, 0,0,1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(10,3,10,3));
		
		headerPanel.add(filterUI.getRootComponent(), 0,2,2,1,1,100d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(3,3,3,3));
				
		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2,10,2,10));

		
		// Next button
		nextToTargetsButton = new JButton(bundle.getString("NEXT"));
		// Starts disabled; only checkEventsEnabled turns it on.
		nextToTargetsButton.setEnabled(false);
		
		SwingUtil.makeButtonBlue(nextToTargetsButton);
		
		JButton cancelButton = new JButton(bundle.getString("CANCEL"));

		// A GridLayout of one row and two columns gives Cancel and Next the same width, separated
		// by a scaled 10-pixel gap.
		JPanel buttonWidthPanel = new JPanel(new GridLayout(1,2,QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10)));

		buttonWidthPanel.add(cancelButton);
		buttonWidthPanel.add(nextToTargetsButton);
		
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				cancelled();
			}
		});		



		buttonsPanel.add(buttonWidthPanel, 0,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Handled by this class's actionPerformed, which moves to the TARGET card.
		nextToTargetsButton.addActionListener(this);
		
		specifyFiltersPanel.add(headerPanel, BorderLayout.CENTER);
		specifyFiltersPanel.add(buttonsPanel, BorderLayout.SOUTH);
	
	}

	private void initSelectEventsPanel(String name, String[] eventIDs) 
	{
		
		// Add a panel to select which events to use
		selectEventsPanel = new JPanel();		
		selectEventsPanel.setLayout(new BorderLayout());
		
		eventsTable = new SelectEventTable();
		// Rechecks the Next button after each mouse release over the table, when a click may have
		// changed the selection.
		eventsTable.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				checkEventsEnabled();
			};			
		});		
		 
		GbPanel tablePanel = new GbPanel();
		
		JLabel description = new JLabel(bundle.getString("LOGGING_UI_SELECT_EVENTS_DESC"));
		JLabel nameLabel = new JLabel(bundle.getString("LOGGING_UI_LOG_SET_NAME"));
		nameLabel.setIcon(style.getImageIcon(LoggingIcons.LOG_SET_LARGE));
		nameLabel.setIconTextGap(8);
				
		
		tablePanel.add(nameLabel, 0,0,1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(10,3,10,3));
		tablePanel.add(nameField, 1,0,1,1,0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10,3,10,3));
		tablePanel.add(description, 0,1,2,1,1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3,3,3,3));		
		tablePanel.add(eventsTable.getScrollPaneComponent(), 0,2,2,1,1,1d, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(3,3,3,3));
				
		// Rechecks on every key release so Next follows whether the name field is empty as the
		// user types.
		nameField.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent event)
			{
				checkEventsEnabled();
			}				
		});

		SwingUtil.setWidth(nameField, QuaneVikLookAndFeel.scale(300));
		

		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2,10,2,10));

		
		// Next button
		nextToFiltersButton = new JButton(bundle.getString("NEXT"));
		
		// Starts disabled until a name and at least one event are present.
		nextToFiltersButton.setEnabled(false);
		
		SwingUtil.makeButtonBlue(nextToFiltersButton);
		
		JButton cancelButton = new JButton(bundle.getString("CANCEL"));

		JPanel buttonWidthPanel = new JPanel(new GridLayout(1,2,QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10)));

		buttonWidthPanel.add(cancelButton);
		buttonWidthPanel.add(nextToFiltersButton);
		
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				cancelled();
			}
		});		



		buttonsPanel.add(buttonWidthPanel, 0,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

		nextToFiltersButton.addActionListener(this);
		
		selectEventsPanel.add(tablePanel, BorderLayout.CENTER);
		selectEventsPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		// Set the enabled state
		if(eventIDs != null && name != null)
		{
			
			nameField.setText(name);
			eventsTable.setSelectedEvents(eventIDs);
			checkEventsEnabled();
		}
	}
	
	/**
	 * Handed to SelectTargetComponent, which reports through it whether the target settings are
	 * complete; Done is enabled only while they are. The null checks cover any call made before
	 * initSelectTargetPanel has created doneButton.
	 */
	TargetUIListener canFinishListener = new TargetUIListener() {
		public void targetUIComplete() 
		{
			if(doneButton != null)
				doneButton.setEnabled(true);
		};

		public void targetUIIncomplete() 
		{
			if(doneButton != null)
				doneButton.setEnabled(false);
		};
	
		public void targetChanged() { };
	};
	
	// Add a panel to select which targets to use
	private void initSelectTargetPanel(AbstractTarget target)
	{		
		// Created before the target component that receives canFinishListener, so any report made
		// during load reaches the button.
		doneButton = new JButton(bundle.getString("DONE"));
		doneButton.setEnabled(false);
		SwingUtil.makeButtonBlue(doneButton);

		selectTargetPanel = new JPanel();		
		selectTargetPanel.setLayout(new BorderLayout());

		// Load a target
		targetSelectComponent = new SelectTargetComponent(bundle, canFinishListener, style, false, null);
		// A null target, as for a new mapping, is passed straight to load.
		targetSelectComponent.load(target);
		
		
		GbPanel targetsPanel = new GbPanel();
		
		JLabel desc = new JLabel(bundle.getString("LOGGING_UI_SELECT_TARGET_DESC"));
		desc.setIcon(style.getImageIcon(LoggingIcons.LOG_TARGET_LARGE));
		desc.setIconTextGap(8);
		

		targetsPanel.add(desc, 0,0,1,1,0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10,3,10,3));
		targetsPanel.add(targetSelectComponent.getComponent(), 0,1,1,1,1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(3,3,3,3));
					
		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2,10,2,10));
		
		JButton cancelButton = new JButton(bundle.getString("CANCEL"));
		
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				cancelled();
			}
		});			
		
		JPanel buttonWidthPanel = new JPanel(new GridLayout(1,2,QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10)));

		buttonWidthPanel.add(cancelButton);
		buttonWidthPanel.add(doneButton);
		

		buttonsPanel.add(buttonWidthPanel, 0,0,1,1,1,1,GridBagConstraints.EAST, GridBagConstraints.NONE);
		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		doneButton.addActionListener(this);

		selectTargetPanel.add(targetsPanel, BorderLayout.CENTER);
		selectTargetPanel.add(buttonsPanel, BorderLayout.SOUTH);		
	}

	
	/**
	 * Dispatches on the source button; these three branches are the wizard's only forward moves,
	 * and none returns to an earlier card.
	 */
	public void actionPerformed(ActionEvent e) 
	{

		if(e.getSource() == nextToFiltersButton)
		{
			
			LogEvent[] events = eventsTable.getSelectedEventInstances();
			
			if(loadedMapping == null)
				filterUI.setEvents(events);
			else
			{
				// Events are set before the existing filters are loaded, so those filters are laid
				// over the current event choice; when editing, this reload runs on every pass
				// through this step.
				filterUI.setEvents(events);
				filterUI.loadFromExistingFilters(loadedMapping.getFilters());
			}
			

			// Rechecks once the filter UI has its events, so the filter card's Next reflects the
			// new state before the card is shown.
			checkEventsEnabled();
			rootCardLayout.show(rootComponent, "FILTER");
		}
		else if(e.getSource() == nextToTargetsButton)
		{
			// Passes event instances rather than IDs, so the target component works with the same
			// selection the filters were built for.
			targetSelectComponent.setLogEventsToTarget(eventsTable.getSelectedEventInstances());
			rootCardLayout.show(rootComponent, "TARGET");
		}
		else if(e.getSource() == doneButton)
		{
			// Create the mapping and hand it over

			String[] events = eventsTable.getSelectedEventIDs();
			AbstractTarget target = targetSelectComponent.getSelectedAbstractTarget();
			LogFilter[] filters = filterUI.getFilters();
			// The mapping stores the typed name, the selected event IDs, the single chosen target
			// and the filters from filterUI.
			LogMapping mapping = new LogMappingImpl(nameField.getText(), events, new AbstractTarget[]{target}, filters);

			done(mapping);		
		}
		
	}	

}
