/*
 * Swing editor for an email log target. It has a recipient field whose + menu appends ${key}
 * placeholders shared by every event, and a per-event subject and body editor with a variable
 * picker. Templates are edited as clones kept in a local list. The clones come from the target in
 * initWithTarget, or from the repository (or are newly built) on first use. Edits reach the target
 * only when populateTarget copies that list into it. Each key release in the subject or body saves
 * into the selected event's template right away and notifies listeners.
 */
package utils.loggingframework.targets.email;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.JComboBoxFixer;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class EmailTargetUI extends AbstractTargetUI implements ActionListener, FocusListener {
	
	private GbPanel rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
	private JLabel toAddressLabel = new JLabel();
	private JTextField toAddressField = new JTextField();
	private JLabel subjectLabel = new JLabel();
	private JLabel eventLabel = new JLabel();
	private JLabel variablesLabel = new JLabel();
	private JComboBox eventsBox = new SHComboBox();
	private JComboBox variablesBox = new SHComboBox();
	private JTextField subject = new JTextField();
	private JTextArea content = new JTextArea();
	private JButton insertButton = new JButton();
	private JButton addButton = new JButton();
	
	/**
	 * Working templates edited by this panel; populateTarget copies the whole list, in order, into
	 * the target.
	 */
	private ArrayList<EventEmailTemplate> eventTemplates = new ArrayList<EventEmailTemplate>();
	
	/**
	 * Returns the first working template that matches the event. Failing that, it takes a clone of
	 * the repository's template, or a new template built from the event, and appends it to the
	 * working list. Later edits and lookups then reach that same object.
	 */
	private EventEmailTemplate getTemplateForEvent(LogEvent event) {
		//First look to current stored templates.
		for (int i=0; i<eventTemplates.size(); i++) {
			EventEmailTemplate template = eventTemplates.get(i);
			if (template.isForEvent(event)) {
				return template;
			}
		}
		//Second, consult the EventRepository
		EventEmailTemplate template = EventRepository.INSTANCE.getEmailTemplate(event);
		if (template == null) {
			template = new EventEmailTemplate(event);
		}
		else {
			//Clone the template -- we do not want changes to edited templates to immediately persist
			template = (EventEmailTemplate)template.clone();
		}
		//We always add retrieved templates to edit
		eventTemplates.add(template);
		return template;
	}
	
	/**
	 * Runs on every key release in the subject or body and after each insert, so the working
	 * template always matches the fields.
	 */
	private void saveTemplateChange() {
		LogEvent selectedEvent = (LogEvent)eventsBox.getSelectedItem();
		EventEmailTemplate templateForEvent = getTemplateForEvent(selectedEvent);
		templateForEvent.setContent(subject.getText(), content.getText());
		notifyChanged();
	}
	
	protected KeyListener saveListener = new KeyAdapter() {
		public void keyReleased(KeyEvent event) {
			saveTemplateChange();
		}
	};
	
	/**
	 * Splits the trimmed address text on commas without trimming each piece, so "a@x, b@y" gives
	 * "a@x" and " b@y". The new array holds the same template objects as the working list.
	 */
	public void populateTarget(AbstractTarget target) {
		if (target instanceof EmailTarget) {
			final EmailTarget emailTarget = (EmailTarget)target;
			emailTarget.toEmailAddresses = toAddressField.getText().trim().split("\\,");
			emailTarget.storedEmailTemplates = new EventEmailTemplate[eventTemplates.size()];
			eventTemplates.toArray(emailTarget.storedEmailTemplates);
		}
	}
	
	/**
	 * Keys found in every current event's address map, offered by the + menu; an empty array
	 * disables that button.
	 */
	private String[] emailAddressKeys;
	
	/**
	 * A call with an array that is element-by-element equal to the current one returns early, so
	 * edits and the selection survive. The event chooser and its label are shown only when there
	 * is more than one event.
	 */
	public void setEventsToTarget(LogEvent[] events) {
		//Do not reset if we are passed the same events.
		if (Arrays.equals(events, this.events))
			return;
		super.setEventsToTarget(events);
		if (events != null) {
			eventsBox.setModel(new DefaultComboBoxModel<>(events));
			if (events.length > 0)
				eventsBox.setSelectedIndex(0);
			eventsBox.setVisible(events.length > 1);
			eventLabel.setVisible(events.length > 1);
		}
		emailAddressKeys = getEmailAddressesCommonToAllEvents(events);
		if (emailAddressKeys == null || emailAddressKeys.length == 0)
			addButton.setEnabled(false);
		else
			addButton.setEnabled(true);
		//Prefetch all the templates for the user settings.
		if (events != null) {
			// Each lookup adds a working template if its event has none, so populateTarget saves a
			// template for every event even if the user never selects it.
			for (int i=0; i<events.length; i++) {
				getTemplateForEvent(events[i]);
			}
		}
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	/**
	 * Only the address field follows the enabled state; the template editor stays editable.
	 */
	public void setEnabled(boolean b) {
		toAddressField.setEnabled(b);
	}

	public void notifyIfComplete() {
		String text = toAddressField.getText();
		if (text.length() > 0 && (text.indexOf('@') > 0 || text.indexOf('$') >= 0)) {
			notifyComplete();
		}
		else {
			notifyIncomplete();
		}
	}

	protected void initUI() {
		toAddressLabel.setText(bundle.getString("TARGET_UI_EMAIL_TOADDRESS"));
		subjectLabel.setText(bundle.getString("TARGET_UI_EMAIL_SUBJECT"));
		eventLabel.setText(bundle.getString("TARGET_UI_EMAIL_EVENTS"));
		variablesLabel.setText(bundle.getString("TARGET_UI_EMAIL_VARIABLES"));
		insertButton.setText(bundle.getString("TARGET_UI_EMAIL_INSERT"));
		addButton.setText("+");
		rootComponent.add(toAddressLabel,			0,0,	1,1, 0,1,	GridBagConstraints.EAST,		GridBagConstraints.VERTICAL);
		rootComponent.add(toAddressField,			1,0,	1,1, 1,1,	GridBagConstraints.WEST, 		GridBagConstraints.BOTH, new Insets(3,3,0,0));
		rootComponent.add(addButton, 				2,0,	1,1, 1,1,	GridBagConstraints.WEST, 		GridBagConstraints.VERTICAL, new Insets(3,0,0,3));
		SwingUtil.setHeight(addButton, toAddressField.getPreferredSize().height);
		GbPanel configureTemplatesPanel = new GbPanel();
		configureTemplatesPanel.setBackground(style.getInnerBorderColor());
		configureTemplatesPanel.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, style.getBorderColor()));
		// Holds the body editor at least 150 scaled pixels tall for both preferred and minimum
		// size, so the layout cannot squeeze it.
		JScrollPane sp = new JScrollPane(content) {
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				if (dim.height < QuaneVikLookAndFeel.scale(150))
					dim.height = QuaneVikLookAndFeel.scale(150);
				return dim;
			}
			public Dimension getMinimumSize() {
				Dimension dim = super.getMinimumSize();
				if (dim.height < QuaneVikLookAndFeel.scale(150))
					dim.height = QuaneVikLookAndFeel.scale(150);
				return dim;
			}
		};
		SwingUtil.setHeight(sp, QuaneVikLookAndFeel.scale(150));
		content.setBackground(Color.WHITE);
		sp.setBackground(Color.WHITE);
		GbPanel variablesPanel = new GbPanel(new ScaledInsets(3,3,3,3));
		variablesPanel.setBackground(style.getInnerBorderColor());
		variablesPanel.add(variablesLabel, 0,0, 1,1, 1,1, GridBagConstraints.EAST, 0);
		variablesPanel.add(variablesBox, 1,0, 1,1, 1,1, GridBagConstraints.WEST, 0);
		variablesPanel.add(insertButton, 2,0, 1,1, 0,1, GridBagConstraints.WEST, 0);
		configureTemplatesPanel.add(eventLabel,	0,0, 1,1, 1,1, GridBagConstraints.EAST, 0, new Insets(3,0,3,3));
		configureTemplatesPanel.add(eventsBox,	1,0, 1,1, 100,1, GridBagConstraints.WEST, 0, new Insets(3,3,3,0));
		configureTemplatesPanel.add(subjectLabel,0,1, 1,1, 1,1, GridBagConstraints.EAST, 0, new Insets(3,0,3,3));
		configureTemplatesPanel.add(subject,	1,1, 1,1, 100,1, GridBagConstraints.WEST, 0, new Insets(3,3,3,0));
		configureTemplatesPanel.add(sp,			0,2, 2,1, 1,100, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		configureTemplatesPanel.add(variablesPanel,0,3, 2,1, 100,1, GridBagConstraints.EAST, 0);
		rootComponent.add(configureTemplatesPanel,					0,1,	3,1, 1,1000,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,3,3,3));
		// Address edits go to the inherited changedAllListener, while subject and body edits go
		// through saveListener, which also stores the template.
		toAddressField.addKeyListener(changedAllListener);
		SwingUtil.setWidth(toAddressField, 300);
		SwingUtil.setWidth(subject, 400);
		eventsBox.addActionListener(this);
		insertButton.addActionListener(this);
		addButton.addActionListener(this);
		content.addFocusListener(this);
		subject.addFocusListener(this);
		subject.addKeyListener(saveListener);
		content.addKeyListener(saveListener);
		// Variable picking stays disabled until the subject or body first gains focus.
		variablesBox.setEnabled(false);
		insertButton.setEnabled(false);
		SwingUtil.setHeight(addButton, toAddressField.getPreferredSize().height);
		SHButtonUI.makeButtonSegmentedRight(addButton);
		rootComponent.setBackground(style.getInnerBorderColor());
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == eventsBox) {
			LogEvent selectedEvent = (LogEvent)eventsBox.getSelectedItem();
			loadSelectedEvent(selectedEvent);
		}
		else if (event.getSource() == insertButton) {
			// A selected variable such as user becomes the text "${user}".
			String selectedVariable = "${"+variablesBox.getSelectedItem()+"}";
			if (contentWasLastFocused) {
				content.insert(selectedVariable, content.getCaretPosition());
				content.requestFocusInWindow();
			}
			else {
				// Splices the text in at the caret and moves the caret past it. For example, caret
				// 3 in "abcdef" with "${x}" gives "abc${x}def" with the caret at 7.
				int pos = subject.getCaretPosition();
				subject.setText(subject.getText().substring(0,pos)+selectedVariable+subject.getText().substring(pos));
				subject.setCaretPosition(pos+selectedVariable.length());
			}
			// Inserting changes the text without a key release, so the template is saved
			// explicitly here.
			saveTemplateChange();
		}
		else if (event.getSource() == addButton) {
			JPopupMenu menu = getAddEmailAddressMenu();
			Rectangle bounds = addButton.getBounds();
			menu.show(addButton, -1, bounds.y+bounds.height);
		}
	}
	
	/**
	 * Fills the subject, body and variable list from the event's working template, and clears all
	 * three when the event is null. The lookup may create and store a working template.
	 */
	private void loadSelectedEvent(LogEvent selectedEvent) {
		System.out.println("Loading " + selectedEvent);
		if (selectedEvent != null) {
			EventEmailTemplate templateForEvent = getTemplateForEvent(selectedEvent);
			subject.setText(templateForEvent.getSubject());
			content.setText(templateForEvent.getBody());
			variablesBox.setModel(new DefaultComboBoxModel<>(selectedEvent.getVariables()));
		}
		else {
			subject.setText("");
			content.setText("");
			variablesBox.setModel(new DefaultComboBoxModel<>());
		}
	}
	
	/**
	 * Builds one item per common key, each appending that key as a placeholder to the address
	 * field.
	 */
	private JPopupMenu getAddEmailAddressMenu() {
		JPopupMenu emailAddressMenu = new JPopupMenu();
		JComboBoxFixer.fix(emailAddressMenu);
		for (int i=0; i<emailAddressKeys.length; i++) {
			JMenuItem item = new JMenuItem(new InsertEmailAddressAction(emailAddressKeys[i]));
			emailAddressMenu.add(item);
		}
		return emailAddressMenu;
	}
	
	/**
	 * Decides where Insert places a variable; it starts true, so the body is the default.
	 */
	boolean contentWasLastFocused = true;
	
	/**
	 * Either editor gaining focus enables variable insertion, and no shown code disables it again.
	 */
	public void focusGained(FocusEvent event) {
		variablesBox.setEnabled(true);
		insertButton.setEnabled(true);
	}

	/**
	 * Clicking Insert takes focus from the editor, so the editor that last lost focus is the one
	 * that receives the variable.
	 */
	public void focusLost(FocusEvent event) {
		if (event.getSource() == content)
			contentWasLastFocused = true;
		else
			contentWasLastFocused = false;
	}

	/**
	 * Joins the target's addresses with ", " and replaces the working templates. It then reloads
	 * the editors for the currently selected event.
	 */
	public void initWithTarget(AbstractTarget target) {
		if (!(target instanceof EmailTarget))
			return;
		EmailTarget et = (EmailTarget)target;
		StringBuffer toAddresses = new StringBuffer();
		if (et != null && et.toEmailAddresses != null) {
			for (int i=0; i<et.toEmailAddresses.length; i++) {
				if (i>0)
					toAddresses.append(", ");
				toAddresses.append(et.toEmailAddresses[i]);
			}
		}
		toAddressField.setText(toAddresses.toString());
		// Replaces the edited templates with clones of the target's templates, so edits reach
		// the target only through populateTarget.
		eventTemplates.clear();
		EventEmailTemplate[] targetsTemplates = et.storedEmailTemplates;
		if (targetsTemplates != null) {
			for (int i=0; i<targetsTemplates.length; i++) {
				eventTemplates.add((EventEmailTemplate)targetsTemplates[i].clone());
			}
		}
		LogEvent selectedEvent = (LogEvent)eventsBox.getSelectedItem();
		loadSelectedEvent(selectedEvent);
	}
	
	/**
	 * Appends ", ${key}" when the field already has text, or sets it to "${key}" when blank.
	 * Because of the '$', the completeness check then passes.
	 */
	class InsertEmailAddressAction extends AbstractAction {
		private String key;
		public InsertEmailAddressAction(String key) {
			super(key);
			this.key = key;
		}
		public void actionPerformed(ActionEvent e) {
			boolean existingAddress = (toAddressField.getText().trim().length() > 0);
			if (existingAddress) {
				toAddressField.setText(toAddressField.getText()+", ${"+key+"}");
			}
			else
				toAddressField.setText("${"+key+"}");
			notifyIfComplete();
		}
	}
	
	/**
	 * Intersects address keys across events, keeping the first event's key order. It starts from
	 * event 0's keys and drops any key a later event lacks, stopping once none remain. For
	 * example, [owner, admin] and [admin, ops] give [admin]. A null or empty array, or a checked
	 * event with no map, gives an empty array.
	 */
	public static String[] getEmailAddressesCommonToAllEvents(LogEvent events[]) {
		ArrayList list = new ArrayList();
		if (events != null && events.length != 0) {
			EmailAddressMap possibleEmailAddressesInEvent = events[0].getPossibleEmailAddressesInEvent();
			if (possibleEmailAddressesInEvent == null)
				return new String[0];
			String firstEventKeys[] = possibleEmailAddressesInEvent.getAllEmailKeys();
			Collections.addAll(list, firstEventKeys);
			for (int i=1; i<events.length && list.size() != 0; i++) {
				EmailAddressMap addressMap = events[i].getPossibleEmailAddressesInEvent();
				if (addressMap == null)
					return new String[0];
				String[] nextEventKeys = addressMap.getAllEmailKeys();
				List nextEventKeysList = Arrays.asList(nextEventKeys);
				// Walks backward so removing by index does not skip the following entry.
				for (int j=list.size()-1; j>=0; j--) {
					if (!nextEventKeysList.contains(list.get(j)))
						list.remove(j);
				}
			}
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		}
		else
			return new String[0];
	}

}
