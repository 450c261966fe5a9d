/*
 * Builds a Swing panel that runs a service action over a set of machines, with an optional machine
 * password field, username and password fields, a progress bar and a status line. Subclasses
 * supply the texts and, per machine, the AbstractServiceUtil that does the work. Per-machine
 * outcomes live in wrappers keyed by machine ID; a background thread walks the machines, passes
 * the entered values to doUpdate, records the result flags and reports to the listener. Each time
 * selection or status changes, checkUpdateButtonState recounts the selected machines by what they
 * still need, and enableUpdateButtons applies those counts to the fields and action button on the
 * event thread.
 */
package com.syrorio.shelp.tech.access.service;

import com.syrorio.sgateway.common.AbstractServiceUtil;
import com.syrorio.sgateway.common.SGServiceUpdateUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

/**
 * One instance listens for its own field edits, tree selection changes and both buttons; the host
 * must register it on its tree and supply the selection through setSelectedMachines, because
 * valueChanged ignores the event's contents.
 */
public abstract class AbstractSGServiceUI implements AbstractField.ChangeListener, TreeSelectionListener, ActionListener
{
	public static boolean SIMULATE_SG_SERVICE_ACTIONS = false;
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private GbPanel rootComponent = new GbPanel();
	/**
	 * Filled once by initUI during construction with the config panel above the buttons row.
	 */
	public GbPanel getRootComponent() {return this.rootComponent;}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private ActionMachinesThread actionThread = null;
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private JButton closeButton, actionButton;
	/**
	 * The full set passed to the constructor; startAction processes all of it, and the close path
	 * clears UI metadata on each of these machines.
	 */
	private Machine[] allMachines;
	
	private JLabel statusLabel = new JLabel();
	private ArrowedProgressBar progressBar = new ArrowedProgressBar();
	
	private JLabel machinePasswordLabel, usernameLabel, passwordLabel;
	/**
	 * Each field gets this instance as its change listener, so any edit re-runs
	 * enableUpdateButtons.
	 */
	private TextField machinePasswordField = new TextField(null, this, 7),
					  usernameField = new TextField(null, this, 0),
					  passwordField = new TextField(null, this, 7);
	private JLabel machinePasswordCountLabel = new JLabel(), credentialsCountLabel = new JLabel();
	
	// Message about the status/current selection
	private JLabel errorLabel = new JLabel(" ");
	
	/**
	 * Filled once in the constructor, so every machine later passed as a selection must come from
	 * allMachines; an unknown ID gives a null wrapper and the next field access throws
	 * NullPointerException.
	 */
	private HashMap<String, GeneralInfoWrapper> map = new HashMap<>();
	
	/**
	 * Per-machine state written by the worker thread and read by the counting code. Within this
	 * class actionedOk, requiresMachinePassword and requiresCredentials are only ever set to true,
	 * while error and explanation are reset at the start of each pass over the machine.
	 */
	class GeneralInfoWrapper
	{ 
		boolean busyActioning;
		Machine info;
		boolean actionedOk = false, requiresMachinePassword = false, requiresCredentials = false;
		public boolean error = false;
		public String explanation = null;
		/**
		 * Hashes by machine ID while equality defers to Machine.equals, so the two agree only if
		 * equal machines share an ID.
		 */
		public int hashCode() {return this.info.getMachineID().hashCode();}
		public boolean equals(Object o)
		{
			if(!(o instanceof GeneralInfoWrapper))return false;
			GeneralInfoWrapper wrapper = (GeneralInfoWrapper) o;
			return wrapper.info.equals(this.info);
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private int needUpdatingCount;
	/**
	 * Recomputed on each checkUpdateButtonState; every selected machine not yet actioned OK lands
	 * in exactly one of these four buckets.
	 */
	private int countNeedPassword, countNeedCredentials, countNeedBoth, countNeedNone;
	private int countAlreadyUpdating;

	// ---------------------------------------------------------------------------------------------------------------------------------------
	public AbstractSGServiceUI(TechClient client, Machine[] allMachines, ServiceUIListener listener)

	{
		this.listener = listener;
		this.allMachines = allMachines;
		this.client = client;
	
		// Machines sharing an ID collapse to one wrapper, the later array entry winning.
		for(int i=0; i < allMachines.length; i++)
		{
			GeneralInfoWrapper wrapper = new GeneralInfoWrapper();
			wrapper.info = allMachines[i];
			map.put(allMachines[i].getMachineID(), wrapper);
		}
		// Runs the abstract text getters from the constructor, so subclass overrides execute
		// before subclass fields are initialised and must not depend on them.
		initUI();
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	abstract public String getMessageError();

	abstract public String getMessageBusy();
	
	abstract public String getMessageDone();
	
	abstract public String getActionButtonText();
	
	abstract public String getDialogTitle();
	
	abstract public String getDescriptionText();
	
	abstract public String getStatusText();

	/**
	 * Called once per machine on the worker thread, just before doUpdate.
	 */
	abstract public AbstractServiceUtil getUpdateUtilFor(TechClient client, Machine machine);
	// ---------------------------------------------------------------------------------------------------------------------------------------
	
	private JLabel descriptionLabel;
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private void initUI()
	{
		errorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
		
		machinePasswordCountLabel.setFont(SHStyle.smallFont);
		credentialsCountLabel.setFont(SHStyle.smallFont);
		
		machinePasswordCountLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		credentialsCountLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		
		closeButton = new JButton(Language.get("FINISH"));
		actionButton = new JButton(getActionButtonText());
		
		// Stays off until a selection yields something that can be actioned.
		actionButton.setEnabled(false);
		
		actionButton.addActionListener(this);
		closeButton.addActionListener(this);
		
		/* Set up the Status Label */
		this.statusLabel.setFont(this.statusLabel.getFont().deriveFont(SHStyle.EXAMPLE_TEXT_FONT_SIZE));
		
		/* Set up the Buttons Panel */
		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		
		// Incremented after each add so the progress bar, status label, action button and close
		// button occupy consecutive columns of one row.
		int X = 0;
		SHButtonUI.makeButtonBlue(this.actionButton);
		buttonsPanel.add(this.progressBar.getRootComponent(), X++, 0,   1,1,  0,   0,  13,  3);
		buttonsPanel.add(this.statusLabel, X++, 0,  1,1,  100, 0,  17,  3);		
		buttonsPanel.add(this.actionButton, X++, 0,  1,1,  0, 0,  13,  3);		
		buttonsPanel.add(this.closeButton, X++, 0,  1,1,  0, 0,  13,  3);
		
		SwingUtil.setSizesToWidest(this.closeButton, this.actionButton);
		
		/* Set up the Configuration / Options Panel */
		JPanel configPanel = initConfigPanel();
	
		/* Add to Root */
		this.descriptionLabel = new JWrapLabel("<html>" + getDescriptionText() + "</html>");
		
		
		int Y = 0;
		// Y places the config panel in row 0 and the buttons panel in row 1.
		this.rootComponent.add(configPanel, 0, Y++,  1,1,  1, 1,  10,  1);
		this.rootComponent.add(buttonsPanel, 0, Y++,  1,1,  1, 0,  10,  1);
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	/**Whether we need to ask the user to input the machine password into the UI*/
	protected abstract boolean askForMachinePassword();

	// ---------------------------------------------------------------------------------------------------------------------------------------
	private JPanel initConfigPanel()
	{
		JPanel configPanel = new JPanel();
		GbPanelWrapper config = new GbPanelWrapper(configPanel, new Insets(3, 3, 3, 3));
		
		this.errorLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		this.machinePasswordLabel = new JLabel(Language.get("UPDATE_SERVICE_MACHINE_PASSWORD"));
		this.usernameLabel = new JLabel(Language.get("UPDATE_SERVICE_USERNAME"));
		this.passwordLabel = new JLabel(Language.get("UPDATE_SERVICE_PASSWORD"));
		
		SwingUtil.setWidth(machinePasswordField.getComponent(), 200);
		SwingUtil.setWidth(usernameField.getComponent(), 200);
		SwingUtil.setWidth(passwordField.getComponent(), 200);
		
		// Every input starts disabled; enableUpdateButtons turns on only what the counts of the
		// current selection require.
		this.usernameField.getComponent().setEnabled(false);
		this.passwordField.getComponent().setEnabled(false);
		this.machinePasswordField.getComponent().setEnabled(false);
		this.actionButton.setEnabled(false);
		this.usernameLabel.setEnabled(false);
		this.passwordLabel.setEnabled(false);
		this.machinePasswordLabel.setEnabled(false);
		
		int Y = 0;
	
		
		/* Error label */
		config.add(this.errorLabel, 0, Y++,  3,1,  1, 0,  13,  2);
		
		/* Machine Password */
		if(askForMachinePassword())
		{
			// This row is added only when askForMachinePassword is true, but the field exists
			// either way and its value is still read and passed to doUpdate.
			config.add(this.machinePasswordLabel, 	 0, Y,  1,1,  0, 0,  13,  0);
			config.add(this.machinePasswordField.getComponent(), 1, Y,  1,1,  0, 0,  17,  2);
			config.add(this.machinePasswordCountLabel, 2, Y++,  1,1,  1, 0,  17,  2);
		}
		/* Username */
		config.add(this.usernameLabel, 0, Y,  1,1,  0, 0,  13,  0);
		config.add(this.usernameField.getComponent(), 1, Y,  1,1,  0, 0,  17,  2);
		config.add(this.credentialsCountLabel, 2, Y++,  1,1,  1, 0,  17,  2);
	
		/* Password */
		config.add(this.passwordLabel, 0, Y,  1,1,  0, 0,  13,  0);
		config.add(this.passwordField.getComponent(), 1, Y++,  1,1,  0, 0,  17,  2);
	
		/* For Formatting */
		config.add(new JPanel(), 0, Y++,  1,1,  0, 1,  17,  1);
		
		return configPanel;
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	class ActionMachinesThread extends Thread
	{
		private Machine[] items;
		/**
		 * Checked only before each machine starts, so a machine already in doUpdate runs to
		 * completion and still gets its endedProcessing call.
		 */
		private boolean die;
		public ActionMachinesThread(Machine[] items) {this.items = items;}
		public void die() {this.die = true;}
		public void run()
		{
			try
			{
				// Read once per run, so edits made while the thread runs do not reach machines
				// processed later in the same run.
				String machinePassword = machinePasswordField.getTextFieldValue();
				String username = usernameField.getTextFieldValue();
				String password = passwordField.getTextFieldValue();
				
				progressBar.on();
				
				for(int i=0; i <  this.items.length; i++)
				{
					// Returning here still runs the outer finally, which clears the status, stops
					// the progress bar and recounts.
					if(this.die)return;
					
					Machine machine = this.items[i];
					int index = i+1;
					
					System.out.println("[AbstractSGServiceUtil] Processing " + machine);
				
					// For a five-machine run the second step shows the status text followed by "
					// 2/5: " and that machine's name.
					setStatusText(getStatusText() + " " + index + "/" + this.items.length + ": " + machine.getMachineName());
				
					GeneralInfoWrapper wrapper = map.get(machine.getMachineID());
						
					wrapper.error = false;
					wrapper.explanation = null;
					// Marks the machine busy so a single selection of it shows the busy message
					// and counts as already updating.
					wrapper.busyActioning = true;
					
					/* Tell the Parent UI we have started processing the machine */
					listener.startedProcessing(machine);
					
					// Starts as RESULT_ERROR so that if getUpdateUtilFor or doUpdate throws, the
					// finally still reports an error result to the listener before the exception
					// ends the loop.
					int result = SGServiceUpdateUtil.RESULT_ERROR;
					
					try
					{
						AbstractServiceUtil updateUtil = getUpdateUtilFor(client, machine);
						result = updateUtil.doUpdate(machinePassword, username, password);
					
						wrapper.busyActioning = false;
						
						// At most one flag is set per result; any result other than these four
						// leaves the flags unchanged.
						if(result == SGServiceUpdateUtil.RESULT_OK) 
							wrapper.actionedOk = true;
						else if(result == SGServiceUpdateUtil.RESULT_MACHINE_PASSWORD) 
							wrapper.requiresMachinePassword = true;
						else if(result == SGServiceUpdateUtil.RESULT_CREDENTIALS) 
							wrapper.requiresCredentials = true;
						else if(result == SGServiceUpdateUtil.RESULT_ERROR)
						{
							wrapper.explanation = updateUtil.getErrorExplanation();
							wrapper.error = true;
						}
					}
					finally
					{
						/* Tell the Parent UI we have ended processing */
						listener.endedProcessing(machine, result);
					}
				}
			}
			finally
			{
				setStatusText("");
				progressBar.off();
				
				// Recounts from the worker thread; the label and button changes it causes are
				// posted to the event thread.
				checkUpdateButtonState();
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private TechClient client;
	private Machine[] selectedMachines;
	private ServiceUIListener listener;

	// ---------------------------------------------------------------------------------------------------------------------------------------
	public void startAction()
	{
		this.actionButton.setEnabled(false);
		this.machinePasswordField.getComponent().setEnabled(false);
		this.usernameField.getComponent().setEnabled(false);
		this.passwordField.getComponent().setEnabled(false);
		
		// Stopping is cooperative, so the old thread may still finish its current machine while
		// the new one starts.
		if(this.actionThread != null)this.actionThread.die();
		// Processes every machine, whereas the action button processes only the current selection.
		this.actionThread = new ActionMachinesThread(this.allMachines);
		this.actionThread.start();
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private void enableUpdateButtons()
	{
		// Reads the count fields when the runnable executes, which may be after a later recount
		// has replaced the ones current at posting time.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				machinePasswordField.getComponent().setEnabled(true);
				usernameField.getComponent().setEnabled(true);
				passwordField.getComponent().setEnabled(true);
				
				// Example: a selection with one machine needing only a password, one needing both
				// and one needing nothing gives a password total of 2 (plural text) and a
				// credentials total of 1 (singular text), and the button is enabled because
				// countNeedNone is 1.
				boolean machinePasswordRequired = countNeedPassword > 0 || countNeedBoth > 0;
			
				machinePasswordField.getComponent().setEnabled(machinePasswordRequired);
				
				machinePasswordLabel.setEnabled(machinePasswordRequired);
				
				if(machinePasswordRequired)
				{
					int total = countNeedPassword+countNeedBoth;
					
					machinePasswordField.setExampleValue(Language.get("REQUIRED"));
					
					if(total == 1)
						machinePasswordCountLabel.setText(total + " " + Language.get("PASSWORD_REQUIRED_BY"));	
					else
						machinePasswordCountLabel.setText(total + " " + Language.get("PASSWORD_REQUIRED_BY_MULTIPLE"));	
				}
				else {machinePasswordCountLabel.setText("");machinePasswordField.setExampleValue("");}
				
				
				boolean credentialsRequired = countNeedCredentials > 0 || countNeedBoth > 0;
				
				usernameField.getComponent().setEnabled(credentialsRequired);
				passwordField.getComponent().setEnabled(credentialsRequired);
				usernameLabel.setEnabled(credentialsRequired);
				passwordLabel.setEnabled(credentialsRequired);
				
				if(credentialsRequired)
				{
					int total = countNeedCredentials+countNeedBoth;
					
					if(total == 1)
						credentialsCountLabel.setText(total + " " + Language.get("CREDENTIALS_REQUIRED_BY"));	
					else
						credentialsCountLabel.setText(total + " " + Language.get("CREDENTIALS_REQUIRED_BY_MULTIPLE"));	
					
					usernameField.setExampleValue(Language.get("REQUIRED"));
				}
				else {credentialsCountLabel.setText("");usernameField.setExampleValue("");passwordField.setExampleValue("");}
				
				// Zero when every selected machine is actioned OK, when the selection is empty, or
				// when one busy machine is selected, because countAlreadyUpdating is only counted
				// for single selections.
				if(needUpdatingCount - countAlreadyUpdating  == 0) /* All are either actioned or in actioning */
				{
					actionButton.setEnabled(false);
				}
				else
				{
					boolean canUpdateSome = countNeedNone > 0; /* If any can be updated with no creds at all we will enable it */
					
					/* Check Password Fields */
					if(!canUpdateSome)
					{	
						if(countNeedPassword > 0) /* If any NEED a machine password we enable if they enter one */
						{
							// Password-only machines enable the button once any machine password
							// text is present; its correctness is only known after doUpdate.
							canUpdateSome = machinePasswordField.getTextFieldValue().length() != 0; /*Enable if they have entered machine password*/
						}
						
						if(!canUpdateSome && countNeedCredentials > 0)
						{
							// Only the username is checked; an empty password still enables the
							// button for credential-only machines.
							canUpdateSome = usernameField.getTextFieldValue().length() > 0; /* If any NEED credentials, we enable only if they enter a username */
						}
					
						if(!canUpdateSome && countNeedBoth > 0)
						{
							/* If all NEED both, enable only if they enter it */
							canUpdateSome = machinePasswordField.getTextFieldValue().length() != 0 &&
											usernameField.getTextFieldValue().length() > 0;
							
						}
					}
						
					actionButton.setEnabled(canUpdateSome);
				}
			}
		});
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	public void setSelectedMachines(Machine[] machines)
	{
		// A null selection clears the message and skips enableUpdateButtons, leaving the controls
		// as they were.
		selectedMachines = machines;
		checkUpdateButtonState();
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	/**
	 *Called whenever the selection of machines changes and the statuses of the machines change.
	 */
	private void checkUpdateButtonState()
	{
		needUpdatingCount = 0;
		countNeedPassword = 0;
		countNeedCredentials = 0;
		countNeedBoth = 0;
		countNeedNone = 0;
		
		countAlreadyUpdating = 0;
		
		// Counts were just zeroed, so nothing reads stale values after this early return.
		if(selectedMachines == null) {setMessageLabel("", false);return;}
		
		// Only a single selection gets a status message, chosen in the order error, busy, needs
		// input, done; a machine with no flags set gets no new message.
		if(this.selectedMachines.length == 1)
		{
			Machine info = this.selectedMachines[0];
			GeneralInfoWrapper wrapper = map.get(info.getMachineID());
			
			if(wrapper.error)
			{
				if(wrapper.explanation != null)
					setMessageLabel(getMessageError() + ": " + wrapper.explanation, true);
				else setMessageLabel(getMessageError() + ".", true);
			}
			else if(wrapper.busyActioning)
			{
				setMessageLabel(getMessageBusy(), false);
				
				countAlreadyUpdating++;
			}
			else if(wrapper.requiresCredentials || wrapper.requiresMachinePassword)
			{
				setMessageLabel(Language.get("UPDATE_UI_NEED_CREDENTIALS"), false);
			}
			else if(wrapper.actionedOk)
			{
				setMessageLabel(getMessageDone(), false);
			}
		}
		else
		{
			// A single space keeps the label visible with blank text, whereas the empty string
			// used for a null selection hides it.
			setMessageLabel(" ", false);
		}
				
		for(int i=0; i<this.selectedMachines.length; i++)
		{
			GeneralInfoWrapper wrapper = map.get(selectedMachines[i].getMachineID());
			
			// Actioned machines are excluded from every count, so they never affect which inputs
			// are enabled.
			if(!wrapper.actionedOk) 
			{
				needUpdatingCount++;
				
				if(wrapper.requiresCredentials && !wrapper.requiresMachinePassword)countNeedCredentials++;
				if(wrapper.requiresMachinePassword && !wrapper.requiresCredentials)countNeedPassword++;
				if(!wrapper.requiresCredentials && !wrapper.requiresMachinePassword)countNeedNone++;		   
				if(wrapper.requiresCredentials && wrapper.requiresMachinePassword)countNeedBoth++;
			}
		}
		
		enableUpdateButtons();
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private void setMessageLabel(String string, boolean error)
	{
		// The string must not be null, since its length is read; an empty string hides the label.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if(error)errorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
				else errorLabel.setForeground(UIManager.getColor("TextField.foreground"));
				
				if(string.length() == 0) errorLabel.setVisible(false);
				else errorLabel.setVisible(true);
				
				errorLabel.setText(string);
				errorLabel.repaint();
			}
		});
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	private void setStatusText(final String s)
	{
		// Posted to the event thread because the worker thread calls this.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				statusLabel.setText(s);
			}
		});
	}
	
	// ------------------------------------------------------------------------
	@Override
	public void changed(AbstractField source)
	{
		// Re-evaluates enablement from the stored counts without recounting, which is enough since
		// typing changes no machine state.
		enableUpdateButtons();
	}
	
	// ------------------------------------------------------------------------
	@Override
	public void valueChanged(TreeSelectionEvent e) 
	{
		// Recounts from selectedMachines rather than from the event, so a new selection must first
		// be set through setSelectedMachines.
		checkUpdateButtonState();
	}
	
	// ------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Unlike startAction, this path does not disable the inputs before starting the thread.
		if(e.getSource() == this.actionButton)
		{
			if(this.actionThread != null)this.actionThread.die();
			
			this.actionThread = new ActionMachinesThread(this.selectedMachines);
			this.actionThread.start();
		}
		else
		{
			// Any source other than the action button is treated as the close button: the run is
			// stopped, UI metadata on every machine is cleared and the listener is told to finish.
			if(this.actionThread != null)this.actionThread.die();
			this.actionThread = null;
			
			for(Machine m : allMachines)
			{
				m.setUIMetadata(null);
			}
			
			this.listener.finish();
		}
	}
}
