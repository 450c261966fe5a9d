package utils.loggingframework.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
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
import javax.swing.border.Border;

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
import utils.swing.layout.GbPanel;

/**
 * Wizard. The user is guided through the process of maping a set of events to
 * a target, e.g. a logtype
 *
 */
public abstract class LogMappingWizard implements ActionListener {
    /**
     * The root component, a panel with multiple cards. The display components
     * are in the Cards
     */
    private JComponent rootComponent = new JPanel();

    /**
     * Layout for the Card panel
     */
    private CardLayout rootCardLayout = new CardLayout();

    /**
     * Select target card. The select target panel
     */
    private JPanel selectTargetPanel;

    /**
     * Select events card.The select event panel
     */
    private JPanel selectEventsPanel;


    /**
     * Set filters card
     */
    private JPanel specifyFiltersPanel;


    /**
     * Resource bundle for language specific strings
     */
    private ResourceBundle bundle;

    /**
     * Button for advancing to the select target step
     */
    private JButton nextToTargetsButton;

    /**
     * Button for advancing to the set filters step
     */
    private JButton nextToFiltersButton;

    /**
     * Button for finish the wizard
     */
    private JButton doneButton;

    /**
     * Name of the log event/target/filter mapping
     */
    private JTextField nameField = new JTextField();

    /**
     * Table with all known log events
     */
    private SelectEventTable eventsTable;

    /**
     * Component for selecting the log event target
     */
    private SelectTargetComponent targetSelectComponent;

    /**
     * Swing style to use
     */
    private SwingStyleInterface style;

    /**
     * Prior loaded mapping
     */
    private LogMapping loadedMapping;

    /**
     * UI for setup of filter
     */
    private SpecifyFiltersUI filterUI;


    /**
     * Receives a newly built LogMappingImpl when Done is pressed. The wizard does not hide or
     * close itself here; that is left to the implementation.
     */
    public abstract void done(LogMapping mapping);

    /**
     * Called by the Cancel button on each of the three cards. No wizard state is reset before the
     * call.
     */
    public abstract void cancelled();


    /**
     * Constructor for creating a new mapping or editing an existing one
     *
     * @param bundle  Resource bundle for language specific strings
     * @param style   Swing Style interface
     * @param mapping the mapping to edit, or null for a new mapping
     */
    public LogMappingWizard(ResourceBundle bundle, SwingStyleInterface style, LogMapping mapping) {
        this.bundle = bundle;
        this.style = style;
        initUI(mapping);
    }

    /**
     * Returns the root component. The root component is a panel with multiple cards.
     *
     * @return the root component. A panel with MULTIPLE cards, chosen by the card layout
     */
    public Component getRootComponent() {
        return rootComponent;
    }

    protected Border getBorder(String title) {
        return SHBorderFactory.createTitledBorder(style.getBorder(), title);
    }

    private void initUI(LogMapping mapping) {
        this.loadedMapping = mapping;

        // Root component is a panel with multiple cards
        rootComponent.setLayout(rootCardLayout);

        // The filter panel must be built before the events panel. In edit mode,
        // initSelectEventsPanel calls checkEventsEnabled, which reads filterUI and
        // nextToTargetsButton.
        if (mapping == null) {
            // Create a new mapping. Wizard
            initSelectTargetPanel(null);
            initSpecifyFilterPanel();
            initSelectEventsPanel(null, null);
        } else {
            // Edit an existing mapping
            initSelectTargetPanel(mapping.getTarget());
            initSpecifyFilterPanel();
            initSelectEventsPanel(mapping.getLogMappingDescription(), mapping.getLogEventIDs());
        }

        // Add all the cards into the root panel
        rootComponent.add(selectEventsPanel, "EVENT");
        // The EVENT card was added first, so CardLayout shows it when the wizard opens. FILTER and
        // TARGET are reached only through show() in actionPerformed.
        rootComponent.add(specifyFiltersPanel, "FILTER");
        rootComponent.add(selectTargetPanel, "TARGET");
    }

    /**
     * Enables or disables the next buttons. Checks if events are selected and a
     * name is given, and if the filters are complete
     */
    private void checkEventsEnabled() {
        // Advancing to filters needs a non-empty name and at least one checked event. A name made
        // only of spaces passes this check.
        if (this.eventsTable.getSelectedEventIDs() == null || this.eventsTable.getSelectedEventIDs().length == 0 || this.nameField.getText().length() == 0) {
            this.nextToFiltersButton.setEnabled(false);
        } else {
            this.nextToFiltersButton.setEnabled(true);
        }

        // The filter step's Next button follows the filter UI's completeness only, not the event
        // selection.
        this.nextToTargetsButton.setEnabled(filterUI.isComplete());

    }

    private void initSpecifyFilterPanel() {
        specifyFiltersPanel = new JPanel(new BorderLayout());

        // The filter UI calls back on changes, and each callback re-evaluates both Next buttons.
        this.filterUI = new SpecifyFiltersUI(bundle, style, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkEventsEnabled();
            }
        });

        GbPanel headerPanel = new GbPanel();

        JLabel nameLabel = new JLabel(bundle.getString("LOGGING_UI_FILTER_EVENTS_DESC"));
        nameLabel.setIcon(style.getImageIcon(LoggingIcons.LOG_FILTER_LARGE));
        nameLabel.setIconTextGap(8);
        headerPanel.add(nameLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 3, 10, 3));
        headerPanel.add(filterUI.getRootComponent(), 0, 2, 2, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3));


        GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 10, 2, 10));

        nextToTargetsButton = new JButton(bundle.getString("NEXT"));
        // Starts disabled until checkEventsEnabled finds the filter UI complete.
        nextToTargetsButton.setEnabled(false);
        SwingUtil.makeButtonBlue(nextToTargetsButton);

        JButton cancelButton = new JButton(bundle.getString("CANCEL"));

        JPanel buttonWidthPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        buttonWidthPanel.add(cancelButton);
        buttonWidthPanel.add(nextToTargetsButton);

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelled();
            }
        });

        buttonsPanel.add(buttonWidthPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

        nextToTargetsButton.addActionListener(this);

        specifyFiltersPanel.add(headerPanel, BorderLayout.CENTER);
        specifyFiltersPanel.add(buttonsPanel, BorderLayout.SOUTH);
    }

    private void initSelectEventsPanel(String name, String[] eventIDs) {
        selectEventsPanel = new JPanel();
        selectEventsPanel.setLayout(new BorderLayout());

        eventsTable = new SelectEventTable(bundle);
        // Clicks in any group table may toggle a checkbox, so the Next state is recomputed on
        // every mouse release.
        eventsTable.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                    checkEventsEnabled();
            }
        });


        GbPanel tablePanel = new GbPanel();

        JLabel description = new JLabel(bundle.getString("LOGGING_UI_SELECT_EVENTS_DESC"));

        JLabel nameLabel = new JLabel(bundle.getString("LOGGING_UI_LOG_SET_NAME"));
        nameLabel.setIcon(style.getImageIcon(LoggingIcons.LOG_SET_LARGE));
        nameLabel.setIconTextGap(8);
        tablePanel.add(nameLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 3, 10, 3));
        tablePanel.add(nameField, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 3, 10, 3));
        tablePanel.add(description, 0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3));
        tablePanel.add(eventsTable.getScrollPaneComponent(), 0, 2, 2, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3));

        // Re-evaluated on every key release, so Next follows the name as it is typed.
        nameField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                checkEventsEnabled();
            }
        });
        SwingUtil.setWidth(nameField, 300);


        GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 10, 2, 10));

        nextToFiltersButton = new JButton(bundle.getString("NEXT"));
        nextToFiltersButton.setEnabled(false);

        SwingUtil.makeButtonBlue(nextToFiltersButton);

        JButton cancelButton = new JButton(bundle.getString("CANCEL"));

        JPanel buttonWidthPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        buttonWidthPanel.add(cancelButton);
        buttonWidthPanel.add(nextToFiltersButton);

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelled();
            }
        });

        buttonsPanel.add(buttonWidthPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

        nextToFiltersButton.addActionListener(this);

        selectEventsPanel.add(tablePanel, BorderLayout.CENTER);
        selectEventsPanel.add(buttonsPanel, BorderLayout.SOUTH);

        // Preloading needs both a name and event IDs. checkEventsEnabled then enables Next if the
        // loaded selection qualifies.
        if (eventIDs != null && name != null) {
            // Edit mode. load previous mapping from log set
            nameField.setText(name);
            eventsTable.setSelectedEvents(eventIDs);

            checkEventsEnabled();

        }
    }


    /**
     * Created by a field initializer, so it already exists when the constructor runs initUI and
     * passes it to SelectTargetComponent. The null checks skip calls that arrive while doneButton
     * is still unassigned.
     */
    TargetUIListener canFinishListener = new TargetUIListener() {
        @Override
        public void targetUIComplete() {
            if (doneButton != null) {
                doneButton.setEnabled(true);
            }
        }

        @Override
        public void targetUIIncomplete() {
            if (doneButton != null) {
                doneButton.setEnabled(false);
            }
        }

        @Override
        public void targetChanged() {

        }
    };

    private void initSelectTargetPanel(AbstractTarget target) {
        doneButton = new JButton(bundle.getString("DONE"));
        // Done is enabled only through canFinishListener, when the target UI reports itself
        // complete.
        doneButton.setEnabled(false);
        SwingUtil.makeButtonBlue(doneButton);

        selectTargetPanel = new JPanel();
        selectTargetPanel.setLayout(new BorderLayout());

        targetSelectComponent = new SelectTargetComponent(bundle, canFinishListener, style, false);
        this.targetSelectComponent.load(target);

        GbPanel targetsPanel = new GbPanel();

        JLabel desc = new JLabel(bundle.getString("LOGGING_UI_SELECT_TARGET_DESC"));
        desc.setIcon(style.getImageIcon(LoggingIcons.LOG_TARGET_LARGE));
        desc.setIconTextGap(8);
        targetsPanel.add(desc, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 3, 10, 3));
        targetsPanel.add(targetSelectComponent.getComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3));

        GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 10, 2, 10));

        JButton cancelButton = new JButton(bundle.getString("CANCEL"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelled();
            }
        });

        JPanel buttonWidthPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        buttonWidthPanel.add(cancelButton);
        buttonWidthPanel.add(doneButton);

        buttonsPanel.add(buttonWidthPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

        doneButton.addActionListener(this);

        selectTargetPanel.add(targetsPanel, BorderLayout.CENTER);
        selectTargetPanel.add(buttonsPanel, BorderLayout.SOUTH);
    }


    /**
     * Event handler. Called when advanced to the next step or when the wizard is finished.
     *
     * @param e the event that characterizes the action
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == nextToFiltersButton) {
            LogEvent[] events = this.eventsTable.getSelectedEventInstances();
            if (this.loadedMapping == null) {
                // NEW MAPPING: Pass events to log filter ui
                this.filterUI.setEvents(events);
            } else {
                // In edit mode the stored filters are loaded after the events are set. This
                // happens again on every press of this Next button.
                this.filterUI.setEvents(events);
                this.filterUI.loadFromExistingFilters(this.loadedMapping.getFilters());
            }
            // Refreshes the filter step's Next button now that the filter UI holds the newly set
            // events.
            checkEventsEnabled();

            rootCardLayout.show(rootComponent, "FILTER");
        } else if (e.getSource() == nextToTargetsButton) {
            // The target step gets the event instances as they are checked at this moment.
            this.targetSelectComponent.setLogEventsToTarget(this.eventsTable.getSelectedEventInstances());

            rootCardLayout.show(rootComponent, "TARGET");
        } else if (e.getSource() == doneButton) {
            // The mapping stores event IDs rather than instances, and keeps the name exactly as
            // typed.
            String[] events = this.eventsTable.getSelectedEventIDs();
            AbstractTarget target = this.targetSelectComponent.getSelectedAbstractTarget();

            LogFilter[] filters = this.filterUI.getFilters();

            LogMapping mapping = new LogMappingImpl(this.nameField.getText(), events, target, filters);
            done(mapping);
        }

    }
}
