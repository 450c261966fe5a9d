/*
 * Swing editor for an EmailTarget: a recipient field, plus a subject and body editor for each
 * selected log event with a list of variables that can be inserted as ${name}. Templates are
 * edited in a working list, seeded from the target's templates in initWithTarget or from
 * repository defaults, and saved on each key release; populateTarget then copies the recipient
 * list and the working templates back into the target. setEventsToTarget has to run before
 * initWithTarget for the event selector to have an item to load. The + button offers only the
 * address keys that every selected event can supply.
 */
package utils.loggingframework.targets.email;

import java.awt.GridBagConstraints;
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
import javax.swing.SwingConstants;

import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.JComboBoxFixer;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class EmailTargetUI extends AbstractTargetUI implements ActionListener, FocusListener
{
	private GbPanel rootComponent;
	
	private JLabel toAddressLabel;
	private JTextField toAddressField;
	private JLabel subjectLabel;
	
	private JLabel eventLabel;
	private JLabel variablesLabel;
	private JComboBox eventsBox;
	private JComboBox variablesBox;
	private JTextField subject;
	private JTextArea content;
	private JButton insertButton;
	private JButton addButton;
	
	/**
	 * Working copies of the templates being edited; they reach the target only when populateTarget
	 * runs.
	 */
	private ArrayList<EventEmailTemplate> eventTemplates;
	
	/**
	 * Returns the cached template for the event, creating one on first use: a clone of the
	 * repository's default template if there is one, otherwise a new template for the event. The
	 * new one is added to the working list, so later calls and populateTarget see the same
	 * instance.
	 */
	private EventEmailTemplate getTemplateForEvent(LogEvent event)
	{
		for (int i = 0; i < eventTemplates.size(); i++)
		{
			EventEmailTemplate t = eventTemplates.get(i);
			if (t.isForEvent(event))
			{
				return t;
			}
		}
		
		EventEmailTemplate template = EventRepository.INSTANCE.getEmailTemplate(event);
		if (template == null)
		{
			template = new EventEmailTemplate(event);
		}
		else
		{
			template = (EventEmailTemplate)template.clone();
		}
		eventTemplates.add(template);
		
		return template;
	}
	
	/**
	 * Writes the current subject and body into the selected event's template and signals a change;
	 * it runs on every key release in either field.
	 */
	private void saveTemplateChange()
	{
		LogEvent selectedEvent = (LogEvent) eventsBox.getSelectedItem();
		EventEmailTemplate t = getTemplateForEvent(selectedEvent);
		t.setContent(subject.getText(), content.getText());
		
		notifyChanged();
	}
	
	protected KeyListener saveListener = new KeyAdapter()
	{
		@Override
		public void keyReleased(KeyEvent event)
		{
			saveTemplateChange();
		}
	};
	
	public EmailTargetUI()
	{
		rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
		eventTemplates = new ArrayList<>();
		
		toAddressLabel = new JLabel();
		toAddressField = new JTextField();
		subjectLabel = new JLabel();
		eventLabel = new JLabel();
		variablesLabel = new JLabel();
		eventsBox = new SHComboBox();
		variablesBox = new SHComboBox();
		subject = new JTextField();
		content = new JTextArea();
		insertButton = new JButton();
		addButton = new JButton();
	}
	
	@Override
	public void populateTarget(AbstractTarget target)
	{
		if (target instanceof EmailTarget)
		{
			EmailTarget emailTarget = (EmailTarget) target;
			emailTarget.toEmailAddresses = toAddressField.getText().trim().split("\\,");
			emailTarget.storedEmailTemplates = new EventEmailTemplate[eventTemplates.size()];
			eventTemplates.toArray(emailTarget.storedEmailTemplates);
		}
	}
	
	
	/**
	 * Keys shared by all current events; these fill the + button's menu.
	 */
	private String[] emailAddressKeys;
	
	@Override
	public void setEventsToTarget(LogEvent[] events)
	{
		// Returning early for an equal event array keeps the existing selection and editor
		// contents intact when the same events are set again.
		if (Arrays.equals(events, this.events))
		{
			return;
		}
		
		super.setEventsToTarget(events);
		
		if (events != null)
		{
			eventsBox.setModel( new DefaultComboBoxModel<LogEvent>(events) );
			
			if (events.length > 0)
			{
				eventsBox.setSelectedIndex(0);
			}
			
			// The event selector is shown only when there is more than one event to choose
			// between.
			eventsBox.setVisible(events.length > 1);
			eventLabel.setVisible(events.length > 1);
		}
		
		emailAddressKeys = getEmailAddressesCommonToAllEvents(events);
		if (emailAddressKeys == null || emailAddressKeys.length == 0)
		{
			addButton.setEnabled(false);
		}
		else
		{
			addButton.setEnabled(true);
		}
		
		// Creates a template for every event up front, so each event is stored on the target even
		// if the user never selects it.
		if (events != null)
		{
			for (int i = 0; i < events.length; i++)
			{
				getTemplateForEvent(events[i]);
			}
		}
	}

	@Override
	public JComponent getRootComponent()
	{
		return rootComponent;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		toAddressField.setEnabled(enabled);
	}
	
	@Override
	public void notifyIfComplete()
	{
		String text = toAddressField.getText();
		// The '@' must come after the first character, or a '$' must appear anywhere. For example,
		// "ops@site" and "${owner}" count as complete, while "@site" does not.
		if (  text.length() > 0 &&
			  (
					  text.indexOf( '@' ) > 0 || text.indexOf('$') >= 0
			  )
			)
		{
			notifyComplete();
		}
		else
		{
			notifyIncomplete();
		}
	}

	@Override
	protected void initUI()
	{
		toAddressLabel.setText(bundle.getString("TARGET_UI_EMAIL_TOADDRESS"));
		subjectLabel.setText(bundle.getString("TARGET_UI_EMAIL_SUBJECT"));
		eventLabel.setText(bundle.getString("TARGET_UI_EMAIL_EVENTS"));
		variablesLabel.setText(bundle.getString("TARGET_UI_EMAIL_VARIABLES"));
		insertButton.setText(bundle.getString("TARGET_UI_EMAIL_INSERT"));
		addButton.setText( "+" );
		
		toAddressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		eventLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		subjectLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		SwingUtil.setSizesToWidest(new JComponent[]{subjectLabel, toAddressLabel, eventLabel});
	
		rootComponent.add(toAddressLabel,      0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		rootComponent.add(toAddressField,      1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5,5,0,0));
		rootComponent.add(addButton,      2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(5,0,0,5));
		
		SwingUtil.setHeight(addButton, toAddressField.getPreferredSize().height);
		
		
		GbPanel configureTemplatesPanel = new ColorPropagatingGBPanel();
		
		JScrollPane sp = new JScrollPane(content);
		SwingUtil.setHeight(sp, QuaneVikLookAndFeel.scale(150));

		GbPanel variablesPanel = new ColorPropagatingGBPanel(new ScaledInsets(5,5,5,5));
		variablesPanel.add(variablesLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		variablesPanel.add(variablesBox, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		variablesPanel.add(insertButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			
		configureTemplatesPanel.add(eventLabel,     0, 0, 1, 1, 0,   0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(5,0,5,5));
		configureTemplatesPanel.add(eventsBox,      1, 0, 1, 1, 1,   0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5,5,5,0));
		configureTemplatesPanel.add(subjectLabel,   0, 1, 1, 1, 0,   0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(5,0,5,5));
		configureTemplatesPanel.add(subject,        1, 1, 1, 1, 0,   0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5,5,5,0));
		configureTemplatesPanel.add(  sp,           0, 2, 2, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5,0,5,0));
		configureTemplatesPanel.add(variablesPanel, 0, 5, 2, 1, 1,   1, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		
		rootComponent.add(configureTemplatesPanel, 0, 1, 3, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(5,0,5,0));
		
		toAddressField.addKeyListener(changedAllListener);
		
		SwingUtil.setWidth(toAddressField, QuaneVikLookAndFeel.scale(300));
		SwingUtil.setWidth(subject, QuaneVikLookAndFeel.scale(300));
		
		eventsBox.addActionListener(this);
		insertButton.addActionListener(this);
		addButton.addActionListener(this);
		
		content.addFocusListener(this);
		subject.addFocusListener(this);
		
		subject.addKeyListener(saveListener);
		content.addKeyListener(saveListener);
		
		// Stay disabled until the subject or body first gains focus, since until then there is no
		// field to insert into.
		variablesBox.setEnabled(false);
		insertButton.setEnabled(false);
		
		
		SwingUtil.setHeight(addButton, toAddressField.getPreferredSize().height);
		SHButtonUI.makeButtonSegmentedRight(addButton);
	}
	
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == eventsBox)
		{
			LogEvent selectedEvent = (LogEvent) eventsBox.getSelectedItem();
			loadSelectedEvent(selectedEvent);			
		}
		else
		if (event.getSource() == insertButton)
		{
			// Variables are inserted in the same ${name} form that the template substitution
			// reads.
			String selectedVariable = "${" + variablesBox.getSelectedItem() + "}";
			if (contentWasLastFocused)
			{
				content.insert(selectedVariable, content.getCaretPosition());
				content.requestFocusInWindow();
			}
			else
			{
				// JTextField has no insert method, so the text is spliced around the caret. For
				// example, caret 3 in "Hi Bob" with "${name}" gives "Hi ${name}Bob" and a caret at
				// 10.
				int pos = subject.getCaretPosition();
				subject.setText(
						subject.getText().substring(0, pos) + 
						selectedVariable +
						subject.getText().substring(pos)
						);
				
				subject.setCaretPosition(pos + selectedVariable.length());
			}
			
			// Saves explicitly, because inserting text this way fires no key event for
			// saveListener.
			saveTemplateChange();
		}
		else
		if (event.getSource() == addButton)
		{
			JPopupMenu menu = getAddEmailAddressMenu();
			Rectangle bounds = addButton.getBounds();
			// The menu opens just below the button, slightly left of its edge.
			menu.show(addButton, -1, bounds.y + bounds.height);
		}
	}

	private void loadSelectedEvent(LogEvent selectedEvent)
	{
		if (selectedEvent != null)
		{
			EventEmailTemplate t = getTemplateForEvent(selectedEvent);
			
			subject.setText( t.getSubject() );
			content.setText( t.getBody() );
			// The variable list comes from the chosen event, so each event offers only its own
			// variables.
			variablesBox.setModel( new DefaultComboBoxModel<>(selectedEvent.getVariables()) );
		}
		else
		{
			subject.setText( "" );
			content.setText( "" );
			variablesBox.setModel( new DefaultComboBoxModel<>());
		}
	}
	
	private JPopupMenu getAddEmailAddressMenu()
	{
		JPopupMenu emailAddressMenu = new JPopupMenu();
		
		JComboBoxFixer.fix(emailAddressMenu);
		
		for (int i = 0; i < emailAddressKeys.length; i++)
		{
			JMenuItem item = new JMenuItem(new InsertEmailAddressAction(emailAddressKeys[i]));
			emailAddressMenu.add(item);
		}
		
		return emailAddressMenu;
	}

	/**
	 * Records whether the body or the subject was being edited last. Pressing the insert button
	 * takes focus from that field, and focusLost sets this flag before the click arrives. It
	 * starts true, so the body is the default.
	 */
	boolean contentWasLastFocused = true;
	
	//--------------------------------------------
	// Focus Listener
	//--------------------------------------------
	public void focusGained(FocusEvent event)
	{
		variablesBox.setEnabled(true);
		insertButton.setEnabled(true);		
	}

	public void focusLost(FocusEvent event)
	{
		if (event.getSource() == content)
		{
			contentWasLastFocused = true;
		}
		else
		{
			contentWasLastFocused = false;
		}
	}

	@Override
	public void initWithTarget(AbstractTarget target)
	{
		if (!(target instanceof EmailTarget))
		{
			return;
		}
		
		EmailTarget et = (EmailTarget) target;
		
		StringBuffer toAddresses = new StringBuffer();
		
		if (et != null && et.toEmailAddresses != null)
		{
			for (int i = 0; i < et.toEmailAddresses.length; i++)
			{
				if (i > 0)
				{
					toAddresses.append(", ");
				}
				toAddresses.append( et.toEmailAddresses[i] );
			}
		}
		
		toAddressField.setText(toAddresses.toString());
		// Discards earlier edits and works on clones of the target's templates, so the target is
		// changed only through populateTarget.
		eventTemplates.clear();
		
		EventEmailTemplate[] targetsTemplates = et.storedEmailTemplates;
		if (targetsTemplates != null)
		{
			for (int i = 0; i < targetsTemplates.length; i++)
			{
				eventTemplates.add((EventEmailTemplate)targetsTemplates[i].clone());
			}
		}
		
		// Relies on setEventsToTarget having filled the selector; with no selection the subject,
		// body and variables are cleared.
		LogEvent selectedEvent = (LogEvent) eventsBox.getSelectedItem();
		loadSelectedEvent(selectedEvent);
	}
	
	/**
	 * Keeps only the keys present in every event's address map. For example, keys [to, cc] and
	 * [cc, bcc] give [cc]. Any event without a map makes the result empty, and the loop stops
	 * early once no keys remain.
	 */
	public static String[] getEmailAddressesCommonToAllEvents(LogEvent[] events)
	{
		ArrayList list = new ArrayList<String>();
		
		if (events != null && events.length != 0)
		{
			EmailAddressMap possibleEmailAddressesInEvent = events[0].getPossibleEmailAddressesInEvent();
			if (possibleEmailAddressesInEvent == null)
			{
				return new String[0];
			}
			String[] firstEventKeys = possibleEmailAddressesInEvent.getAllEmailKeys();
			
			Collections.addAll(list, firstEventKeys);
			
			for (int i = 1; i < events.length && list.size() != 0; i++)
			{
				EmailAddressMap addressMap = events[i].getPossibleEmailAddressesInEvent();
				if (addressMap == null)
				{
					return new String[0];
				}
				String[] nextEventKeys = addressMap.getAllEmailKeys();
				List nextEventKeysList = Arrays.asList(nextEventKeys);
				
				// Iterates backwards so that removing an index does not shift entries that have
				// not been checked yet.
				for (int j = list.size() - 1; j >= 0; j--)
				{
					if (!nextEventKeysList.contains((list.get(j))))
					{
						list.remove(j);
					}
				}
			}
			
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		}
		else
		{
			return new String[0];
		}
	}
	
	class InsertEmailAddressAction extends AbstractAction
	{
		private String key;

		/**
		 * Creates an action with the specified key
		 * @param key
		 */
		public InsertEmailAddressAction(String key)
		{
			super(key);
			this.key = key;
		}
		
		/**
		 * Inserts the email address key at the end of the to address field
		 */
		public void actionPerformed(ActionEvent e)
		{
			boolean existingAddress = toAddressField.getText().trim().length() > 0; 
			if (existingAddress)
			{
				toAddressField.setText(toAddressField.getText() + ", ${"+key+"}");
			}
			else
			{
				toAddressField.setText("${"+key+"}");
			}
			
			// Rechecks completeness because setText fires no key event for changedAllListener.
			notifyIfComplete();
		}
		
	}

	
}
