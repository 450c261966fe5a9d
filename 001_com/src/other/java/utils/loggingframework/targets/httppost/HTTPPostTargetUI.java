/*
 * Edits an HTTP post target: the URL, one of four body modes, and, for the custom mode, a content
 * type and body template for each log event assigned to the target. Templates live in
 * eventTemplates, one per event type, and each is created on first use. The event combo box
 * chooses which template the content fields show, and each key release or variable insertion
 * writes the fields back into that template. The loading flag mutes actionPerformed while code
 * changes the combo boxes, so only user actions trigger reloads and change notices.
 */
package utils.loggingframework.targets.httppost;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.SHComboBox;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class HTTPPostTargetUI extends AbstractTargetUI implements ActionListener {

	private ColorPropagatingGBPanel rootComponent = new ColorPropagatingGBPanel();
	private JLabel postURLLabel = new JLabel();	
	private JLabel contentTypeLabel = new JLabel();
	private JLabel postModeLabel = new JLabel();
	private JLabel variablesLabel = new JLabel();
	private JLabel eventLabel = new JLabel();
	
	private JTextField postURLField = new JTextField();
	private JTextField contentTypeField = new JTextField();
	private SHComboBox<LogEvent> eventsBox = new SHComboBox<LogEvent>();
	private JComboBox<String> postMode = new JComboBox<String>();
	private JComboBox<LogEvent.LogEventVariable> variablesBox = new SHComboBox<LogEvent.LogEventVariable>();
	
	private JTextArea content = new SHDebugTextArea();
	private JButton insertButton = new JButton();
	private JScrollPane sp;
	private ColorPropagatingGBPanel variablesPanel;

	@Override
	public void notifyIfComplete() {
		// Only the URL is required, whatever the mode.
		if (postURLField.getText().length() > 0) {
			notifyComplete();
		} else {
			notifyIncomplete();
		}
	}

	@Override
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * The editor callbacks and populateTarget share this list, and initWithTarget replaces its
	 * contents.
	 */
	private ArrayList<HTTPPostTemplate> eventTemplates = new ArrayList<HTTPPostTemplate>();
	
	/**
	 * A linear search by event type; a miss creates and keeps a new empty template, so merely
	 * viewing an event adds an entry that custom mode later saves.
	 */
	private HTTPPostTemplate getTemplateForEvent(LogEvent event) {
		for (HTTPPostTemplate template: eventTemplates) {
			if (template.isForEvent(event)) {
				return template;
			}
		}
		HTTPPostTemplate template = new HTTPPostTemplate(event);
		this.eventTemplates.add(template);
		return template;
	}

	@Override
	protected void initUI() {
		
		variablesLabel.setText(bundle.getString("TARGET_UI_EMAIL_VARIABLES"));
		eventLabel.setText(bundle.getString("TARGET_UI_EMAIL_EVENTS"));
		postModeLabel.setText(bundle.getString("TARGET_UI_HTTPPOST_MODE"));
		postURLLabel.setText(bundle.getString("TARGET_UI_HTTPPOST_URL"));		
		insertButton.setText(bundle.getString("TARGET_UI_EMAIL_INSERT"));		
		contentTypeLabel.setText(bundle.getString("TARGET_UI_MIME"));

		// The item order defines the mode indices 0 JSON, 1 XML, 2 encoded and 3 custom, which
		// populateTarget, initWithTarget and updateEnabled rely on; reordering these items changes
		// which mode each index selects.
		postMode.setModel(new DefaultComboBoxModel<>(new String[] {
				bundle.getString("TARGET_UI_HTTPPOST_JSON"),
				bundle.getString("TARGET_UI_HTTPPOST_XML"),
				bundle.getString("TARGET_UI_HTTPPOST_ENCODED"),
				bundle.getString("TARGET_UI_HTTPPOST_CUST")
		}));
		SwingUtil.setSizesToWidest(postMode, contentTypeField);

		postMode.setSelectedIndex(0);
		
		postMode.addActionListener(this);
		eventsBox.addActionListener(this);
		insertButton.addActionListener(this);

		PostKeyListener keyListener = new PostKeyListener();
		
		postURLField.addKeyListener(keyListener);
		contentTypeField.addKeyListener(keyListener);
		content.addKeyListener(keyListener);

		// Y counts rows, and only calls with Y++ advance it, so a label and its field share a row.
		int Y=0;		
		rootComponent.add(postURLLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));		
		rootComponent.add(postURLField, 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		
		rootComponent.add(postModeLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));		
		rootComponent.add(postMode, 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		
		rootComponent.add(eventsBox, 0, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		
		
		rootComponent.add(contentTypeLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));		
		rootComponent.add(contentTypeField, 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,3,3,3));
		
		sp = new JScrollPane(content);
		
		
		SwingUtil.setHeight(sp, QuaneVikLookAndFeel.scale(150));

		variablesPanel = new ColorPropagatingGBPanel(new ScaledInsets(5, 5, 5, 5));

		variablesPanel.add(variablesLabel, 0, 0, 1, 1, 0, 1,GridBagConstraints.EAST, GridBagConstraints.NONE);
		variablesPanel.add(variablesBox,   1, 0, 1, 1, 1, 1,GridBagConstraints.WEST, GridBagConstraints.BOTH);
		variablesPanel.add(insertButton,   2, 0, 1, 1, 0, 1,GridBagConstraints.WEST, GridBagConstraints.VERTICAL);

		// The scroll pane spans both columns and takes weight 100 against 0 for the variables row,
		// so extra height goes to the body editor.
		rootComponent.add(sp,            0, Y++, 2, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5,0,5,0));
		rootComponent.add(variablesPanel,0, Y++, 2, 1, 1,   0, GridBagConstraints.EAST, GridBagConstraints.NONE);

		int widest = QuaneVikLookAndFeel.scale(350);

		SwingUtil.setWidth(postURLField, widest);	
		
	}

	@Override
	public void populateTarget(AbstractTarget target) {		
		if (!(target instanceof HTTPPostTarget)) {
			return;
		}
		HTTPPostTarget postTarget = (HTTPPostTarget) target;
		
		// Indices map to modes as listed in initUI, and each setter clears the other flags, so the
		// target ends up with one mode.
		switch (postMode.getSelectedIndex()) {
		case 0:
			postTarget.setPostAsJSON();
			break;
		case 1:
			postTarget.setPostAsXML();
			break;
		case 2:
			postTarget.setPostAsEncoded();
			break;
		case 3:
			// Every template collected so far is passed, including ones for events the user only
			// viewed.
			postTarget.setPostAsCustom(eventTemplates.toArray(new HTTPPostTemplate[0]));
			break;
		default:
			break;		
		}
		
		postTarget.postURL = postURLField.getText();
	}
	
	@Override
	public void setEventsToTarget(LogEvent[] events) {
		
		// Arrays.equals treats two nulls, or arrays with equal elements, as the same, so
		// reassigning the same events keeps the current selection and template.
		if (Arrays.equals(events, this.events))
			return;
		
		// Setting the model and index fires action events on eventsBox; the flag stops
		// actionPerformed from handling them, and reloadTemplate is called directly instead.
		loading  = true;
		try{
			super.setEventsToTarget(events);
			if (events != null) {

				eventsBox.setModel(new DefaultComboBoxModel<LogEvent>(events));

				if (events.length > 0) {
					eventsBox.setSelectedIndex(0);
					reloadTemplate();
				}


				// With a single event the choice is implicit, so the selector and its label are
				// hidden.
				eventsBox.setVisible(events.length > 1);
				eventLabel.setVisible(events.length > 1);

			}


		} finally {
			loading = false;
		}

	}

	private boolean loading = false;


	@Override
	public void initWithTarget(AbstractTarget target) {

		// The flag is set before the type check, so the finally block clears it even on the early
		// return.
		loading = true;

		try {

			if (!(target instanceof HTTPPostTarget)) {
				return;
			}
			
			HTTPPostTarget et = (HTTPPostTarget) target;
			postURLField.setText(et.postURL);
			
			
			// The flags are tested in this order, so a target with more than one flag set shows
			// the first match; with none set it selects encoded at index 2.
			if (et.postAsJSON) {
				postMode.setSelectedIndex(0);
			} else if (et.postAsXML) {
				postMode.setSelectedIndex(1);
			} else if (et.postCustom) {
				postMode.setSelectedIndex(3);
			} else {
				postMode.setSelectedIndex(2);
			}
			
			// The target's templates replace the editor's list, and the list holds the same
			// objects as the target's array, so edits change them in place.
			this.eventTemplates.clear();			
			this.eventTemplates.addAll(Arrays.asList(((HTTPPostTarget) target).postTemplates));

			LogEvent selectedEvent = (LogEvent) eventsBox.getSelectedItem();
			
			if (null != selectedEvent){
				variablesBox.setModel(new DefaultComboBoxModel<LogEvent.LogEventVariable>(selectedEvent.getVariables()));
			}
			
			reloadTemplate();

			// The postMode listener is muted while loading, so visibility must be updated here.
			updateEnabled();

		} finally {
			loading = false;
		}
	}

	private void reloadTemplate() {

		// Shows the template for the selected event, creating an empty one if no template matches.
		LogEvent event = (LogEvent) eventsBox.getSelectedItem();

		HTTPPostTemplate templateForEvent = getTemplateForEvent(event);

		contentTypeField.setText(templateForEvent.contentType);
		content.setText(templateForEvent.content);

	}

	private void updateEnabled() {
		
		// The content type, body editor and variables row are shown only in custom mode; the
		// repaint refreshes the panel after the visibility change.
		boolean custom = postMode.getSelectedIndex() == 3;
		
		contentTypeLabel.setVisible(custom);
		contentTypeField.setVisible(custom);
		sp.setVisible(custom);
		variablesPanel.setVisible(custom);
		
		rootComponent.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		// Ignores events raised while code is filling the fields.
		if (loading) {
			return;
		}

		if (event.getSource() == eventsBox) {


			LogEvent selectedEvent = (LogEvent) eventsBox.getSelectedItem();
			if (null != selectedEvent){
				// The variables list follows the selected event, so only that event's variables
				// are offered.
				variablesBox.setModel(new DefaultComboBoxModel<LogEvent.LogEventVariable>(selectedEvent.getVariables()));			
			}

			reloadTemplate();

		} else if (event.getSource() == postMode) {			
			updateEnabled();
			notifyIfComplete();
		} else if (event.getSource() == insertButton) {
			// Example: a variable whose text is host is inserted as ${host} at the caret, and the
			// template is saved at once because no key release follows the click.
			String selectedVariable = "${" + variablesBox.getSelectedItem() + "}";
			content.insert(selectedVariable, content.getCaretPosition());
			content.requestFocusInWindow();
			saveTemplateChange();
		}


	}

	/**
	 * Writes both content fields into the selected event's template and reports a change; it runs
	 * on every key release in the URL, content type and body fields.
	 */
	private void saveTemplateChange() {

		LogEvent selectedEvent = (LogEvent) eventsBox.getSelectedItem();

		HTTPPostTemplate templateForEvent = getTemplateForEvent(selectedEvent);
		templateForEvent.setContent(contentTypeField.getText(), content.getText());		

		notifyChanged();
	}

	/**
	 * One instance serves the URL, content type and body fields.
	 */
	class PostKeyListener extends KeyAdapter {

		@Override
		public void keyReleased(KeyEvent e) {
			saveTemplateChange();
		}



	}

}
